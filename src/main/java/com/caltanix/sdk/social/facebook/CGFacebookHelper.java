/*
 * Singleton facade for Facebook features. Nearly every public method forwards to one presenter
 * object that AopInvocationHandler.newInstance builds from a new FacebookSocialImpl.
 * getGameInvitableFriends is the exception: it builds and sends its own Graph API request.
 * initialize must succeed before login is accepted, and readiness needs both the presenter's
 * answer and this helper's own flag. getUserData, userUpdate and getGameInvitableFriends check
 * login here before any work is done. onTraceData filters trace events by channel mask and turns
 * their JSON payloads into string maps for event logging.
 */
package com.caltanix.sdk.social.facebook;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.dynamicproxy.aop.AopInvocationHandler;
import com.caltanix.sdk.social.BaseSocialHelper;
import com.caltanix.sdk.social.SocialUser;
import com.caltanix.sdk.social.facebook.listeners.FriendsFinderCallback;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookAskPermissionListener;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookGamingImageShareListener;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookGamingVideoShareListener;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookGetGameFriendsListener;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookGetUserDataListener;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookSendGameRequestListener;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookShareListener;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CGFacebookHelper extends BaseSocialHelper {
    private final static String LOG_TAG = CGFacebookHelper.class.getSimpleName();
    public final static String PUBLISH_PERMISSION = "public_profile";
    public final static String FRIENDS_PERMISSION = "user_friends";
    public static final String USERLINK_PERMISSION = "user_link";
    /**
     * Formats to "8.5.6.0.0" and is only written into the module log line in initialize.
     */
    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "8.5.6.0", 0);

    /**
     * Created eagerly when the class loads; together with the private constructor it is the one
     * instance that getInstance returns.
     */
    private static final CGFacebookHelper instance = new CGFacebookHelper();

    /**
     * Target of almost every call below, including login, logging, sharing and activity results.
     * It is built once, per the single instance, from a new FacebookSocialImpl.
     */
    private FacebookPresenter mPeresenter = AopInvocationHandler.newInstance(new FacebookSocialImpl());

    private CGFacebookHelper() { }

    public static CGFacebookHelper getInstance() {
        return instance;
    }

    /**
     * Result pair that setDelegate hands to the presenter; getPayload itself takes no callback and
     * returns nothing.
     */
    public interface Delegate {
        void onGetPayloadSuccess(String payload);
        void onGetPayloadFailed(CGError cgError);
    }

    public interface LaunchPickerCallback {
        void success(Uri photoUri);
        void failed(CGError cgError);
    }

    public interface onFbFriendsGetFpids{
        void onSuccess(JSONArray data);
        void onFail(CGError error);
    }

    @Deprecated
    public void shareOpenGraphStory(String actionType, String objectType
            , String title, String description, String imageUrl, String url, String customId
            , OnFacebookShareListener listener) {
        mPeresenter.shareOpenGraphStory(actionType, objectType, title, description, imageUrl, url, customId, listener);
    }

    public void shareLink(String url, OnFacebookShareListener listener) {
        mPeresenter.shareLink(url, listener);
    }

    public void shareImage(String imageUrl, OnFacebookShareListener listener) {
        mPeresenter.shareImage(imageUrl, listener);
    }

    public void shareVideo(String url, final OnFacebookShareListener listener) {
        mPeresenter.shareVideo(url, listener);
    }

    public void shareMultipleLink(int num, String imageUrl, String title, String description, String link, OnFacebookShareListener listener) {
        mPeresenter.shareMultipleLink(num, imageUrl, title, description, link, listener);
    }

    public void logEvent(String eventName, HashMap<String, String> parameters) {
        mPeresenter.logEventWithParams(eventName, parameters);
    }

    public void logEvent(String eventName) {
        mPeresenter.logEvent2(eventName);
    }

    public void logPurchase(String price, String currencyType, HashMap<String, String> extra) {
        mPeresenter.logPurchase2( price, currencyType, extra);
    }

    public boolean hasPermission(String permission) {
        return mPeresenter.hasPermission(permission);
    }

    public void askPermission(Collection<String> permissions, final OnFacebookAskPermissionListener listener) {
        mPeresenter.askPermission(permissions, listener);
    }

    public void sendGameRequest(String message, final OnFacebookSendGameRequestListener listener) {
        mPeresenter.sendGameRequest(message, listener);
    }

    public void sendGameRequest(String message, String requestData, final OnFacebookSendGameRequestListener listener) {
        mPeresenter.sendGameRequestWithData(message, requestData, listener);
    }

    public void getGameFriends(OnFacebookGetGameFriendsListener listener){
        mPeresenter.getGameFriends(listener);
    }

    /**
     * Checks login before building the request, so a logged-out user gets FacebookNotLoggedIn at
     * once and no network call is made.
     */
    @Deprecated
    public void getGameInvitableFriends(final OnFacebookGetGameFriendsListener listener) {
        if (!isUserLoggedIn()) {
            listener.onError(CGError.FacebookNotLoggedIn);
            return;
        }

        Bundle parameters = new Bundle();
        // Asks for up to 1000 entries in a single request; no further pages are fetched.
        parameters.putString("limit", "1000");

        GraphRequest request = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/me/invitable_friends",
                parameters,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    // Runs after executeAsync completes. The listener gets onSuccess only when the
                    // response holds a JSON object with a "data" array. A null response, a null
                    // JSON object or a missing array all fall through to
                    // FacebookGetFriendsDataFailed.
                    public void onCompleted(GraphResponse response) {
                        if (response != null) {
                            try {
                                JSONArray friends = response.getJSONObject().getJSONArray("data");
                                listener.onSuccess(friends);
                                return;
                            } catch (Exception e) {

                            }
                        }
                        listener.onError(CGError.FacebookGetFriendsDataFailed);
                    }
                });
        request.executeAsync();
    }

    public void getPayload() {
        mPeresenter.getPayload();
    }

    public void setDelegate(Delegate delegate) {
        mPeresenter.setDelegate(delegate);
    }

    public void launchPicker(final LaunchPickerCallback callback) {
        mPeresenter.launchPicker(callback);
    }

    public void gamingShareUploadPhoto(String imageUrl, Uri photoUri, final OnFacebookGamingImageShareListener listener) {
        mPeresenter.gamingShareUploadPhoto(imageUrl, photoUri, listener);
    }

    public void gamingShareUploadVideo(String localUri, Uri v, final OnFacebookGamingVideoShareListener listener) {
        mPeresenter.gamingShareUploadVideo(localUri, v, listener);
    }

    /**
     * Logged-out users are rejected here with FacebookNotLoggedIn before the presenter is asked;
     * userUpdate goes through this same check.
     */
    public void getUserData(final OnFacebookGetUserDataListener listener) {
        if(!isUserLoggedIn()) {
            listener.onError(CGError.FacebookNotLoggedIn);
            return;
        }
        mPeresenter.getUserData(listener);
    }

    @Override
    public String getPlatformName() {
        return "fb";
    }

    @Override
    public void initialize(JSONObject config) throws Exception {
        // Logs the module name and version on every call, including repeat calls that return early
        // below.
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "facebook")
                .logLevel(CGLog.LogLevel.d)
                .logs(String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION))
                .build());

        // A repeat initialize after success is ignored, so the first config is kept.
        if (isHelperInitialized()) {
            return;
        }

        // Stored before the presenter runs, so it stays set even if presenter initialization
        // returns false or throws. A JSONException from the presenter propagates to the caller.
        helperConfig = config;

        // The flag takes the presenter's own result, so a false return leaves the helper
        // uninitialized and login keeps failing.
        helperInitialized = mPeresenter.initialize(config);
    }

    @Override
    public void login(CGCallback cgCallback) {
        // Without a successful initialize, the callback fails at once with FacebookSDKNotInited
        // and the presenter is not called.
        if(!isHelperInitialized()) {
            cgCallback.onError(CGError.FacebookSDKNotInited);
            return;
        }

        mPeresenter.login(cgCallback);
    }

    @Override
    public void userUpdate(final CGCallback callback) {
        // Any failure, including not being logged in, is reported as FacebookGetUserDataFailed, so
        // the original error code is not passed on. On success the callback gets the user
        // serialized by toJson.
        getUserData(new OnFacebookGetUserDataListener() {
            @Override
            public void onSuccess(SocialUser userData) {
                callback.onSuccess(userData.toJson());
            }

            @Override
            public void onError(CGError cgError) {
                callback.onError(CGError.FacebookGetUserDataFailed);
            }
        });
    }

    @Override
    public void logout() {
        mPeresenter.logout();
    }

    @Override
    public void onTraceData(String s, JSONObject jsonObject, int i) {

        // Logs the raw channel mask and its low bit before the mask is checked.
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "facebook")
                .logLevel(CGLog.LogLevel.d)
                .logs(String.format("[century game] Facebook onTraceData whichDataChannel:%d, whichDataChannel & CGDataChannelType.FACEBOOK:%d", i, i & 1))
                .build());

        // -1 means all channels; bit 1 is the Facebook channel
        if (i == -1
                || (i & 1) != 0) {

            // For example, a mask of 3 gives 3 & 1 = 1 and reaches this point, while a mask of 2
            // gives 0 and the event is dropped without a log. An event that reaches this point
            // before initialization is logged as an error and dropped.
            if (!isHelperInitialized()) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "facebook")
                        .logLevel(CGLog.LogLevel.e)
                        .logs(String.format("[century game] Facebook SDK not inited  whichDataChannel:%d, whichDataChannel & CGDataChannelType.FACEBOOK:%d", i, i & 1))
                        .build());
                return;
            }

            if (null != jsonObject) {
                // Copies each key into a string map through getString. A key whose value getString
                // rejects is printed and skipped, and the remaining keys are still sent as
                // parameters of event s.
                Iterator<String> iterator = jsonObject.keys();
                HashMap<String, String> having = new HashMap<>();
                while (iterator.hasNext()) {
                    String key = null;
                    try {
                        key = iterator.next();
                        having.put(key, jsonObject.getString(key));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                mPeresenter.logEventWithParams(s, having);
            } else {
                // A null payload sends only the event name.
                mPeresenter.logEvent2(s);
            }
        }
    }

    @Override
    public boolean isHelperInitialized() {
        // True only when the presenter reports ready and this helper's flag from initialize is
        // also set. If initialize was never called here, the result is false whatever the
        // presenter says.
        return mPeresenter.isHelperInitialized() && helperInitialized;
    }

    @Override
    public boolean isUserLoggedIn() {
        return mPeresenter.isUserLoggedIn();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result is passed on with no request code filtering here.
        mPeresenter.onActivityResult(requestCode, resultCode, data);
    }

    public void openFriendFinderDeepLink(final FriendsFinderCallback callback) {
        mPeresenter.openFriendFinderDeepLink(callback);

    }

    @Override
    public void onUserLogin(String deviceId) {
        mPeresenter.onUserLogin(deviceId);
    }


    public void shareMultipleLinkUri(Uri photoUri, String imageUrl, String title, String description, OnFacebookShareListener listener) {
        mPeresenter.shareMultipleLinkUri(photoUri, imageUrl, title, description, listener);
    }

    public void getFpUsersFromFbFriends(final onFbFriendsGetFpids callback){
        mPeresenter.getFpUsersFromFbFriends(callback);
    }
}
