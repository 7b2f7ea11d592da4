/*
 * Declares the Facebook operations that CGFacebookHelper forwards to through the object it builds
 * from a FacebookSocialImpl with AopInvocationHandler. Most methods return void and deliver
 * results through listener or callback arguments. Only initialize, hasPermission, isUserLoggedIn
 * and isHelperInitialized return values. Twenty methods carry CGApiAnnotation with logTag
 * CGFacebookHelper, module social and needRumReport true. isHelperInitialized carries it with
 * needRumReport false, and eight methods carry none.
 */
package com.caltanix.sdk.social.facebook;

import android.content.Intent;
import android.net.Uri;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.dynamicproxy.aop.CGApiAnnotation;
import com.caltanix.sdk.social.facebook.listeners.FriendsFinderCallback;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookAskPermissionListener;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookGamingImageShareListener;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookGamingVideoShareListener;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookGetGameFriendsListener;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookGetUserDataListener;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookSendGameRequestListener;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookShareListener;

import java.util.Collection;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public interface FacebookPresenter {
    /**
     * The returned boolean becomes the helper's initialized flag, and a JSONException thrown here
     * propagates out of CGFacebookHelper.initialize.
     */
    @CGApiAnnotation(logTag = "CGFacebookHelper", moduleName = "social", needRumReport = true)
    boolean initialize(JSONObject config) throws JSONException;

    @CGApiAnnotation(logTag = "CGFacebookHelper", moduleName = "social", needRumReport = true)
    boolean hasPermission(String permission);

    @CGApiAnnotation(logTag = "CGFacebookHelper", moduleName = "social", needRumReport = true)
    void askPermission(Collection<String> permissions, OnFacebookAskPermissionListener listener);

    /**
     * Backs the helper's deprecated shareOpenGraphStory and, unlike the share methods around it,
     * has no annotation.
     */
    void shareOpenGraphStory(String actionType, String objectType, String title, String description, String imageUrl, String url, String customId, OnFacebookShareListener listener);

    @CGApiAnnotation(logTag = "CGFacebookHelper", moduleName = "social", needRumReport = true)
    void shareLink(String url, OnFacebookShareListener listener);

    @CGApiAnnotation(logTag = "CGFacebookHelper", moduleName = "social", needRumReport = true)
    void shareImage(String imageUrl, OnFacebookShareListener listener);

    @CGApiAnnotation(logTag = "CGFacebookHelper", moduleName = "social", needRumReport = true)
    void shareVideo(String url, OnFacebookShareListener listener);

    @CGApiAnnotation(logTag = "CGFacebookHelper", moduleName = "social", needRumReport = true)
    void shareMultipleLink(int num, String imageUrl, String title, String description, String link, OnFacebookShareListener listener);

    @CGApiAnnotation(logTag = "CGFacebookHelper", moduleName = "social", needRumReport = true)
    void shareMultipleLinkUri(Uri photoUri, String imageUrl, String title, String description, OnFacebookShareListener listener);

    @CGApiAnnotation(logTag = "CGFacebookHelper", moduleName = "social", needRumReport = true)
    void sendGameRequest(String message, OnFacebookSendGameRequestListener listener);

    /**
     * Called both by the helper's logEvent with parameters and by onTraceData, which passes the
     * trace payload flattened to strings.
     */
    @CGApiAnnotation(logTag = "CGFacebookHelper", moduleName = "social", needRumReport = true)
    void logEventWithParams(String eventName, HashMap<String, String> parameters);

    /**
     * Also reached from onTraceData when the trace payload is null.
     */
    @CGApiAnnotation(logTag = "CGFacebookHelper", moduleName = "social", needRumReport = true)
    void logEvent2(String eventName);

    @CGApiAnnotation(logTag = "CGFacebookHelper", moduleName = "social", needRumReport = true)
    void logPurchase2(String price, String currencyType, HashMap<String, String> extra);

    /**
     * The helper calls this only after its own login check; the listener may be the adapter built
     * by userUpdate.
     */
    @CGApiAnnotation(logTag = "CGFacebookHelper", moduleName = "social", needRumReport = true)
    void getUserData(OnFacebookGetUserDataListener listener);

    void openFriendFinderDeepLink(FriendsFinderCallback callback);

    @CGApiAnnotation(logTag = "CGFacebookHelper", moduleName = "social", needRumReport = true)
    void getGameFriends(OnFacebookGetGameFriendsListener listener);

    /**
     * Receives every activity result the helper gets, with no request code filtering.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);

    @CGApiAnnotation(logTag = "CGFacebookHelper", moduleName = "social", needRumReport = true)
    void sendGameRequestWithData(String message, String requestData, OnFacebookSendGameRequestListener listener);

    void logout();

    void login(CGCallback callback);

    boolean isUserLoggedIn();

    /**
     * Takes no callback and returns nothing; the only payload result type the helper defines is
     * the Delegate passed to setDelegate.
     */
    @CGApiAnnotation(logTag = "CGFacebookHelper", moduleName = "social", needRumReport = true)
    void getPayload();

    @CGApiAnnotation(logTag = "CGFacebookHelper", moduleName = "social", needRumReport = true)
    void getFpUsersFromFbFriends(CGFacebookHelper.onFbFriendsGetFpids callback);

    @CGApiAnnotation(logTag = "CGFacebookHelper", moduleName = "social", needRumReport = true)
    void gamingShareUploadPhoto(String imageUrl, Uri photoUri, OnFacebookGamingImageShareListener listener);

    void onUserLogin(String deviceId);

    @CGApiAnnotation(logTag = "CGFacebookHelper", moduleName = "social", needRumReport = true)
    void gamingShareUploadVideo(String localUri, Uri videoUri, OnFacebookGamingVideoShareListener listener);

    void setDelegate(CGFacebookHelper.Delegate delegate);

    @CGApiAnnotation(logTag = "CGFacebookHelper", moduleName = "social", needRumReport = true)
    void launchPicker(CGFacebookHelper.LaunchPickerCallback callback);
    /**
     * The only annotated method with needRumReport false. The helper combines its answer with the
     * helper's own flag in isHelperInitialized.
     */
    @CGApiAnnotation(logTag = "CGFacebookHelper", moduleName = "social", needRumReport = false)
    boolean isHelperInitialized();
}
