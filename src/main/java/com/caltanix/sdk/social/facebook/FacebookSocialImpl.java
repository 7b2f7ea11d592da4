/*
 * Connects the game SDK to the Facebook Android SDK: login and permission prompts, Graph queries
 * for the player and their friends, share and game-request dialogs, gaming media uploads,
 * app-event logging, and image sharing through generated short links. initialize copies optional
 * settings from a JSON object into fields and creates the CallbackManager that every login and
 * dialog callback registers with, so it must run first, and the host activity must forward results
 * to onActivityResult. An image share runs as size check, upload, short-link build, link share
 * dialog, and passes the short-link token to the success report through the shareToken field. A
 * friend lookup runs as Graph friend list, cached ids from CGDBInstance, a server request for the
 * ids not yet cached, then a rewrite of the cached rows. Results come back asynchronously through
 * the listener or callback each caller passes in.
 */
package com.caltanix.sdk.social.facebook;

import strings.table.StringTable;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.db.CGDBInstance;
import com.caltanix.sdk.db.bean.SocialUserBean;
import com.caltanix.sdk.internal.CGJsonRequest;
import com.caltanix.sdk.shortlink.CGBuildShortLinkType;
import com.caltanix.sdk.shortlink.config.CGSLFacebookConfig;
import com.caltanix.sdk.shortlink.config.ShortLinkInfo;
import com.caltanix.sdk.social.SocialUser;
import com.caltanix.sdk.social.facebook.listeners.FriendsFinderCallback;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookAskPermissionListener;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookGamingImageShareListener;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookGamingVideoShareListener;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookGetGameFriendsListener;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookGetUserDataListener;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookSendGameRequestListener;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookShareListener;
import com.caltanix.sdk.typecollection.BiSingleEventName;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.FileUtil;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.gamingservices.FriendFinderDialog;
import com.facebook.gamingservices.GamingImageUploader;
import com.facebook.gamingservices.GamingVideoUploader;
import com.facebook.internal.FacebookDialogBase;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import deeplink.ShortLinkManager2;
import callback.ShortLinkCallback;
import callback.ShortLinkCallback2;

/**
 * Implements ShortLinkCallback2 so that ShortLinkManager2 can hand Facebook payload results to
 * onPayload once initialize has registered this object. The protected constructor leaves creation
 * to this package and to subclasses.
 */
public class FacebookSocialImpl implements ShortLinkCallback2, FacebookPresenter {
    /**
     * The tag is taken from CGFacebookHelper, so log entries from this class carry the helper's
     * name instead of this class's name.
     */
    private static final String TAG = CGFacebookHelper.class.getSimpleName();
    /**
     * Whitelist for the configured default_permissions and the full set requested at login when no
     * valid defaults were configured. It holds six entries, one of them read from the string table
     * at class load.
     */
    private static final List<String> ALLOWED_PERMISSIONS = Arrays.asList("public_profile", "user_friends", "email", "user_link", "gaming_profile", StringTable.decode(287));
    /**
     * Null until initialize creates it. Every registerCallback call and onActivityResult go
     * through it, so those paths need initialize to have run.
     */
    private CallbackManager callbackManager;
    /**
     * Replaced on each successful getUserData; it keeps the access token string that was current
     * when the profile arrived.
     */
    private SocialUser currentUser;
    /**
     * Null when the config has no default_permissions key. It is empty when every configured entry
     * was rejected, and then login and the share fallback use ALLOWED_PERMISSIONS instead.
     */
    private List<String> defaultPermissions;
    /**
     * Receives Facebook payload results in onPayload; while it is null those results are dropped.
     */
    private CGFacebookHelper.Delegate delegate;
    /**
     * Friends whose id on the game side is known, gathered from the cache and from the server
     * reply. getFpUsersFromFbFriends resets it on each call and requestFpids adds to it.
     */
    private List<SocialUserBean> fpidUserBeans;
    /**
     * Every friend of the latest lookup in order, with or without a game-side id. It is returned
     * only when no server request was needed.
     */
    private JSONArray friendsJson;
    /**
     * Set by launchPicker and read when request code 995 comes back. A new picker launch replaces
     * it.
     */
    private CGFacebookHelper.LaunchPickerCallback pickerCallback;
    /**
     * Friend id to bean, holding only the friends whose game-side id was not cached, so
     * requestFpids can attach the ids the server returns.
     */
    private HashMap<String, SocialUserBean> socialUserBeanHashMap;
    /**
     * When true, login switches the shared LoginManager to web-only behavior before it starts.
     */
    private boolean useWebOnlyLogin;
    /**
     * These config strings default to empty, so a key missing from the initialize JSON reaches the
     * short-link builder as an empty value instead of null.
     */
    private String appId = "";
    private String appStoreId = "";
    private String baseLink = "";
    private String domain = "";
    private String shareLink = "";
    private String shareLinkParams = "";
    private String iosBundleId = "";
    private String androidMainActivity = "";
    private String androidPackageName = "";
    /**
     * Upload endpoint for local images; it stays empty unless upload_image_url was configured.
     */
    private String uploadImageUrl = "";
    /**
     * Last path segment of the short link built for an image share. It is reported with a
     * successful share and cleared on every share outcome so a later share cannot reuse it.
     */
    private String shareToken = "";
    /**
     * The game-side user id from onUserLogin. It is the owner key for cached friend rows and must
     * be set before getFpUsersFromFbFriends does anything.
     */
    private String currentUserId = null;

    protected FacebookSocialImpl() {
    }

    /**
     * Logs the call, then starts the activity for a result. A null intent returns without
     * launching; the activity itself must be non-null, which launchPicker checks before calling.
     */
    public static void safeStartActivityForResult(Activity activity, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Same pattern without a result code; the gaming upload callbacks use it to open the
     * media-asset link. A null intent is skipped.
     */
    private static void safeStartActivity(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    /**
     * Checks the local image, uploads it, then hands the returned URL to shareImageByShortLink.
     * Each failure reaches the listener once through onError and is then logged. caption becomes
     * the share title, uri the description and uri2 the short-link payload.
     */
    public void uploadAndShareImage(File file, String caption, String uri, String uri2, OnFacebookShareListener listener) {
        // The file must be non-null; a path that does not exist gives CGErrorUploadImgNotExists
        // before any size check.
        if (!file.exists()) {
            CGError err = CGError.CGErrorUploadImgNotExists;
            listener.onError(err);
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, "facebook").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).subModule(CGBaseLogBean.FACEBOOK_MODULE).methodName("shareMultipleLinkPath").eTag("upload-image-callback").eventParams("").logs("The picture file does not exist or too big:" + err.toJsonString()).build());
        } else if (file.length() > 1048576L) {
            CGError err2 = CGError.CGErrorUploadImgTooBig;
            listener.onError(err2);
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, "facebook").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).subModule(CGBaseLogBean.FACEBOOK_MODULE).methodName("shareMultipleLinkPath").eTag("upload-image-callback").eventParams("").logs("The picture file does not exist or too big:" + err2.toJsonString()).build());
        } else {
            // The upload goes to uploadImageUrl, which is empty unless initialize received
            // upload_image_url.
            FileUploader.uploadFile(file, this.uploadImageUrl, new FileUploader.UploadCallback() {
                @Override
                public void onSuccess(JSONObject json) {
                    try {
                        // The uploaded image's URL must be a string under "data"; if it is
                        // missing, the JSONException below turns into CGErrorUploadImgFail.
                        String url = json.getString("data");
                        LogUtil.terminal(new CGNormalReportLog.Builder(FacebookSocialImpl.TAG, "facebook").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("shareMultipleLinkPath").eTag("upload-image-callback").eventParams("imgNetUrl:" + url).logs("upload share link image success").build());
                        FacebookSocialImpl.this.shareImageByShortLink(url, caption, uri, uri2, listener);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        CGError err3 = CGError.CGErrorUploadImgFail;
                        listener.onError(err3);
                        LogUtil.terminal(new CGNormalReportLog.Builder(FacebookSocialImpl.TAG, "facebook").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).subModule(CGBaseLogBean.FACEBOOK_MODULE).methodName("shareMultipleLinkPath").eTag("upload-image-callback").eventParams("").logs("upload share link image error" + e.getLocalizedMessage()).build());
                    }
                }

                @Override
                public void onError(CGError err3) {
                    // Every upload failure is reported as CGErrorUploadImgFail; the error from the
                    // uploader appears only in the log.
                    listener.onError(CGError.CGErrorUploadImgFail);
                    LogUtil.terminal(new CGNormalReportLog.Builder(FacebookSocialImpl.TAG, "facebook").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).subModule(CGBaseLogBean.FACEBOOK_MODULE).methodName("shareMultipleLinkPath").eTag("upload-image-callback").eventParams("").logs("upload share link image error:" + err3.toJsonString()).build());
                }
            });
        }
    }

    /**
     * Wraps the SDK getter so that any exception it throws becomes null, leaving callers with a
     * single null check.
     */
    private AccessToken currentAccessToken() {
        AccessToken currentAccessToken;
        try {
            currentAccessToken = AccessToken.getCurrentAccessToken();
        } catch (Exception ex) {
            ex.fillInStackTrace();
            currentAccessToken = null;
        }
        return currentAccessToken;
    }

    @Override
    public void logout() {
        if (LoginManager.getInstance() != null) {
            LoginManager.getInstance().logOut();
        }
    }

    @Override
    public void askPermission(final Collection<String> permissions, final OnFacebookAskPermissionListener listener) {
        if (permissions == null || permissions.isEmpty()) {
            listener.onError(CGError.FacebookAskNullPermissionNullError);
            return;
        }
        boolean hasPermissions = false;
        AccessToken token = currentAccessToken();
        if (token != null) {
            // containsAll example: a token with public_profile and email, asked for email only,
            // succeeds without any UI; asked for email and user_friends, it goes on to the login
            // prompt.
            hasPermissions = token.getPermissions().containsAll(permissions);
        }
        if (token != null && hasPermissions) {
            listener.onSuccess();
            return;
        }
        // The callback is registered before the login starts so that the result routed through
        // onActivityResult and callbackManager reaches it.
        LoginManager.getInstance().registerCallback(this.callbackManager, new FacebookCallback<LoginResult>() {
            public void onSuccess(LoginResult loginResult) {
                // Only user_link needs the extra step: the granted link is read and forwarded
                // before success is reported.
                if (permissions.contains("user_link")) {
                    GraphRequest request = GraphRequest.newMeRequest(FacebookSocialImpl.this.currentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject object, GraphResponse response) {
                            if (response.getError() != null) {
                                CGError err = CGError.FacebookException;
                                err.setExtra(String.format("ask userlink fail,return error:%s", response.getError().getErrorMessage()));
                                LogUtil.terminal(new CGNormalReportLog.Builder(FacebookSocialImpl.TAG, CGBaseLogBean.SOCIAL_MODULE).subModule(CGBaseLogBean.FACEBOOK_MODULE).logType(CGLog.LogType.rum).errorCode(err.getErrCode()).logLevel(CGLog.LogLevel.e).subModule(CGBaseLogBean.FACEBOOK_MODULE).thirdSdkErrorCode(String.valueOf(response.getError().getErrorCode())).logs("facebook login fail:" + err.toJsonString()).build());
                                listener.onError(err);
                                return;
                            }
                            try {
                                // A missing or empty link still ends in onSuccess; only a present,
                                // non-empty link is forwarded.
                                String url = object.has("link") ? object.getString("link") : null;
                                if (!TextUtils.isEmpty(url)) {
                                    JSONObject customProperty = new JSONObject();
                                    customProperty.put("user_facebook_link_url", url);
                                    // The class and method are invoked by name through
                                    // ReflectionUtils, so this class has no compile-time reference
                                    // to them. The argument is the JSON text
                                    // {"user_facebook_link_url": url} together with 0.
                                    ReflectionUtils.invokeInstanceMethod("com.caltanix.sdk.marketing.thinkinggame.CGThinkinggameHelper", "TGUserSet", new Class[]{String.class, int.class}, new Object[]{customProperty.toString(), Integer.valueOf(0)});
                                    LogUtil.terminal(new CGNormalReportLog.Builder(FacebookSocialImpl.TAG, "social").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("askPermission").eTag("facebook-request-friends").eventParams("facebook").currentState("success").logs("link: " + url).build());
                                }
                                listener.onSuccess();
                            } catch (Exception ex) {
                                CGError err2 = CGError.FacebookException;
                                err2.setExtra(String.format("ask userlink parse json fail,return error:%s", ex.getMessage()));
                                listener.onError(err2);
                            }
                        }
                    });
                    // Only the link field is requested, which keeps the reply to the single value
                    // read above.
                    Bundle parameters = new Bundle();
                    parameters.putString("fields", "link");
                    request.setParameters(parameters);
                    request.executeAsync();
                    // Returning here keeps the plain onSuccess below from firing before the Graph
                    // reply, which would report success twice.
                    return;
                }
                listener.onSuccess();
            }

            public void onCancel() {
                listener.onError(CGError.FacebookUserCanceledAction);
            }

            public void onError(FacebookException error) {
                CGError err = CGError.FacebookException;
                err.setExtra(error.toString());
                listener.onError(err);
                LogUtil.terminal(new CGNormalReportLog.Builder(FacebookSocialImpl.TAG, CGBaseLogBean.SOCIAL_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).subModule(CGBaseLogBean.FACEBOOK_MODULE).errorCode(err.getErrCode()).logs("LoginManager.getInstance().registerCallback: " + err.toJsonString()).build());
            }
        });
        // The login runs on the current activity with exactly the requested permissions; its
        // result arrives only if the activity forwards onActivityResult.
        LoginManager.getInstance().logInWithReadPermissions(ContextConstantUtils.getCurrentActivity(), permissions);
    }

    @Override
    public void sendGameRequest(String message, OnFacebookSendGameRequestListener listener) {
        // Built with a message and no recipients, so the dialog lets the player choose whom to
        // invite.
        showGameRequestDialog(new GameRequestContent.Builder().setMessage(message).build(), listener);
    }

    @Override
    public void shareMultipleLink(int type, String content, String shareTitle, String shareDes, String thumbnail, OnFacebookShareListener listener) {
        // Type 1 means content is already an image URL and the upload is skipped. Any other value
        // treats content as a local file path, for example type 2 with a path on storage goes
        // through the size check and upload first.
        if (type == 1) {
            shareImageByShortLink(content, shareTitle, shareDes, thumbnail, listener);
        } else {
            uploadAndShareImage(new File(content), shareTitle, shareDes, thumbnail, listener);
        }
    }

    @Override
    public boolean isUserLoggedIn() {
        // Logged in means a token exists and has not expired. Each call fetches the token twice
        // through currentAccessToken.
        return (currentAccessToken() == null || currentAccessToken().isExpired()) ? false : true;
    }

    @Override
    public void getGameFriends(final OnFacebookGetGameFriendsListener listener) {
        // Without a valid token the listener fails with FacebookNotLoggedIn and no Graph request
        // is made.
        if (!isUserLoggedIn()) {
            listener.onError(CGError.FacebookNotLoggedIn);
            return;
        }
        GraphRequest request = GraphRequest.newMyFriendsRequest(currentAccessToken(), new GraphRequest.GraphJSONArrayCallback() {
            @Override
            public void onCompleted(JSONArray jsonArray, GraphResponse response) {
                // A Graph error is logged with the SDK error code, and the listener receives only
                // FacebookGetFriendsDataFailed.
                if (response.getError() != null) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(FacebookSocialImpl.TAG, CGBaseLogBean.SOCIAL_MODULE).subModule(CGBaseLogBean.FACEBOOK_MODULE).logType(CGLog.LogType.rum).errorCode(CGError.FacebookGetFriendsDataFailed.getErrCode()).logLevel(CGLog.LogLevel.e).subModule(CGBaseLogBean.FACEBOOK_MODULE).thirdSdkErrorCode(String.valueOf(response.getError().getErrorCode())).logs("facebook getGameFriends fail:" + response.getError().getErrorMessage()).build());
                    listener.onError(CGError.FacebookGetFriendsDataFailed);
                    return;
                }
                listener.onSuccess(jsonArray);
            }
        });
        Bundle parameters = new Bundle();
        // The listener gets only the single page this request returns, capped by limit at 1000
        // entries; no further pages are requested.
        parameters.putString("fields", "id,name,email,gender,picture,link");
        parameters.putString("limit", "1000");
        request.setParameters(parameters);
        request.executeAsync();
    }

    @Override
    public void shareVideo(String localVideoPath, OnFacebookShareListener listener) {
        if (!isFacebookAppInstalled()) {
            listener.onError(CGError.FacebookAppUnInstallError);
            return;
        }
        // localVideoPath is parsed as a Uri, so it must be a form Uri.parse and the share dialog
        // accept.
        ShareVideo video = new ShareVideo.Builder().setLocalUrl(Uri.parse(localVideoPath)).build();
        showShareDialog(new ShareVideoContent.Builder().setVideo(video).build(), listener);
    }

    @Override
    public void getPayload() {
        // The result comes back asynchronously to onPayload and then to the delegate. The handler
        // for this type is registered in initialize only when the config had fb_share_link_params.
        ShortLinkManager2.getInstance().getPayloadWithType(CGBuildShortLinkType.CGBuildShortLinkTypeFacebook);
    }

    @Override
    @Deprecated
    public void shareOpenGraphStory(String namespace, String action, String object, String imagePath, String imageDesc, String shareTitle, String shareDes, OnFacebookShareListener listener) {
    }

    @Override
    public void shareLink(String deepLink, OnFacebookShareListener listener) {
        // The link goes through showShareDialog, which may start a login first when the dialog
        // cannot show link content.
        showShareDialog(new ShareLinkContent.Builder().setContentUrl(Uri.parse(deepLink)).build(), listener);
    }

    @Override
    public boolean initialize(JSONObject params) throws JSONException {
        // The SDK is fully initialized before any config is read, and FacebookSdk.isInitialized
        // below reports the result of this call.
        FacebookSdk.fullyInitialize();
        if (params.has("is_use_web_only_login")) {
            this.useWebOnlyLogin = params.getBoolean("is_use_web_only_login");
        }
        if (params.has("default_permissions")) {
            JSONArray permissions = params.getJSONArray("default_permissions");
            // A new list replaces any earlier one, so calling initialize again drops permissions
            // from the previous config.
            this.defaultPermissions = new ArrayList<>();
            for (int i = 0; i < permissions.length(); i++) {
                // Filter example: a configured ["email", "foo_permission"] keeps only email and
                // logs one warning for the other entry; if every entry is rejected the list is
                // empty and login falls back to ALLOWED_PERMISSIONS.
                if (!ALLOWED_PERMISSIONS.contains(permissions.getString(i))) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, "social").logLevel(CGLog.LogLevel.d).logs("FacebookConfig Warning\uff1a Facebook default permission config error, please check!!!").build());
                } else {
                    this.defaultPermissions.add(permissions.getString(i));
                }
            }
        }
        if (params.has("app_id")) {
            this.appId = params.getString("app_id");
        }
        if (params.has("upload_image_url")) {
            this.uploadImageUrl = params.getString("upload_image_url");
        }
        if (params.has("fb_share_link")) {
            this.shareLink = params.getString("fb_share_link");
        }
        if (params.has("fb_share_link_params")) {
            this.shareLinkParams = params.getString("fb_share_link_params");
            // The request URL is the configured params string, or empty when that string is empty;
            // the type limits the handler to Facebook links.
            ShortLinkInfo info = new ShortLinkInfo.ShortLinkInfoBuilder().setRequestUrl(TextUtils.isEmpty(this.shareLinkParams) ? "" : this.shareLinkParams).setType(CGBuildShortLinkType.CGBuildShortLinkTypeFacebook).build();
            // Registers this object so that payload results for the Facebook type reach onPayload.
            ShortLinkManager2.getInstance().registerPayloadHandler(info, this);
        }
        if (params.has("baselink")) {
            this.baseLink = params.getString("baselink");
        }
        if (params.has("domain")) {
            this.domain = params.getString("domain");
        }
        if (params.has("ios_bundle_id")) {
            this.iosBundleId = params.getString("ios_bundle_id");
        }
        if (params.has("android_package_name")) {
            this.androidPackageName = params.getString("android_package_name");
        }
        if (params.has("android_main_activity")) {
            this.androidMainActivity = params.getString("android_main_activity");
        }
        if (params.has("app_store_id")) {
            this.appStoreId = params.getString("app_store_id");
        }
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, "social").logLevel(CGLog.LogLevel.e).subModule(CGBaseLogBean.FACEBOOK_MODULE).logs("Facebook sdk version:" + FacebookSdk.getSdkVersion()).build());
        // The manager is created last, after all fields are set; methods that register callbacks
        // or forward activity results depend on it.
        this.callbackManager = CallbackManager.Factory.create();
        return FacebookSdk.isInitialized();
    }

    @Override
    public void shareImage(String imagePath, OnFacebookShareListener listener) {
        try {
            if (imagePath.startsWith("https://") || imagePath.startsWith("http://")) {
                new ImageDownloadTask(listener).execute(imagePath);
            } else {
                shareBitmap(BitmapFactory.decodeFile(imagePath), listener);
            }
        } catch (Exception e) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, "facebook").logLevel(CGLog.LogLevel.d).logs("Facebook error = " + e.getLocalizedMessage()).build());
            CGError err = CGError.FacebookException;
            err.setExtra(e.getLocalizedMessage());
            listener.onError(err);
        }
    }

    @Override
    public void gamingShareUploadPhoto(String caption, Uri uri, final OnFacebookGamingImageShareListener imageListener) {
        final Activity activity = ContextConstantUtils.getCurrentActivity();
        GamingImageUploader uploader = new GamingImageUploader(activity);
        try {
            uploader.uploadToMediaLibrary(caption, uri, true, new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(FacebookSocialImpl.TAG, "facebook").logLevel(CGLog.LogLevel.d).logs("Facebook gamingShareUploadPhoto = " + response.toString()).build());
                    try {
                        JSONObject nodeObj = response.getJSONObject();
                        String id = nodeObj.getString("id");
                        // The returned id fills the %s placeholder of the media-asset URL, so id
                        // 123 gives that URL ending in /123.
                        String shareUrl = String.format("https://fb.gg/me/media_asset/%s", id);
                        LogUtil.terminal(new CGNormalReportLog.Builder(FacebookSocialImpl.TAG, "facebook").logLevel(CGLog.LogLevel.d).logs("Facebook gamingShareUploadPhoto url= " + shareUrl).build());
                        // newFacebookIntent always returns a VIEW intent for this URL, so the
                        // system picks the app that opens it.
                        safeStartActivity(activity, FacebookSocialImpl.this.newFacebookIntent(activity.getPackageManager(), shareUrl));
                    } catch (Exception e) {
                        // A reply without a JSON body or without an id ends up here, and nothing
                        // opens.
                        e.printStackTrace();
                    }
                    if (imageListener != null) {
                        imageListener.onImageUpLoadCompleted();
                    }
                }
            });
        } catch (FileNotFoundException e) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, "facebook").logLevel(CGLog.LogLevel.e).logs("Facebook gamingShareUploadPhoto error = " + e.getLocalizedMessage()).build());
            if (imageListener != null) {
                imageListener.onImageUpLoadCompleted();
            }
        }
    }

    @Override
    public void logEvent2(String eventName) {
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, "social").logLevel(CGLog.LogLevel.d).logs("Facebook Helper Log Event = " + eventName).build());
        Activity activity = ContextConstantUtils.getCurrentActivity();
        AppEventsLogger.newLogger(activity.getApplicationContext()).logEvent(eventName);
    }

    @Override
    public void onPayload(CGError error, String url, CGBuildShortLinkType type) {
        CGFacebookHelper.Delegate delegate = this.delegate;
        if (delegate != null && CGBuildShortLinkType.CGBuildShortLinkTypeFacebook == type) {
            if (error != null) {
                delegate.onGetPayloadFailed(error);
                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, "social").logLevel(CGLog.LogLevel.e).subModule(CGBaseLogBean.FACEBOOK_MODULE).methodName("OnPayLoadResult").logs(error.toJsonString()).build());
                return;
            }
            delegate.onGetPayloadSuccess(url);
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, "social").logLevel(CGLog.LogLevel.d).methodName("OnPayLoadResult").logs("onGetPayloadSuccess:" + url).build());
        }
    }

    @Override
    public void logPurchase2(String purchase, String currecy, HashMap<String, String> params) {
        Bundle bundle = new Bundle();
        if (params == null || params.size() <= 0) {
            Activity activity = ContextConstantUtils.getCurrentActivity();
            AppEventsLogger.newLogger(activity).logPurchase(new BigDecimal(purchase), Currency.getInstance(currecy));
            return;
        }
        // Each entry is copied as a string parameter into the bundle passed to the purchase event.
        for (String key : params.keySet()) {
            bundle.putString(key, params.get(key));
        }
        Activity activity2 = ContextConstantUtils.getCurrentActivity();
        AppEventsLogger.newLogger(activity2).logPurchase(new BigDecimal(purchase), Currency.getInstance(currecy), bundle);
    }

    @Override
    public boolean hasPermission(String permission) {
        AccessToken token = currentAccessToken();
        return token != null && token.getPermissions().contains(permission);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 995 is the request code used by launchPicker
        if (requestCode == 995) {
            try {
                if (this.pickerCallback != null) {
                    // When data is null, getData throws and the catch below reports
                    // FacebookSendRequestError to the picker callback. When no picker callback is
                    // set, the result is dropped on both paths.
                    this.pickerCallback.success(data.getData());
                }
                return;
            } catch (Exception e) {
                e.printStackTrace();
                if (this.pickerCallback != null) {
                    CGError err = CGError.FacebookSendRequestError;
                    err.setExtra(e.getMessage());
                    this.pickerCallback.failed(err);
                    return;
                }
                return;
            }
        }
        this.callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The Facebook app counts as installed when the package manager resolves com.facebook.katana;
     * a NameNotFoundException means it is absent. A null current activity throws out of this
     * method.
     */
    private boolean isFacebookAppInstalled() {
        boolean installed;
        try {
            Activity activity = ContextConstantUtils.getCurrentActivity();
            String str = "com.facebook.katana";
            activity.getPackageManager().getApplicationInfo(str, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException localNameNotFoundException) {
            installed = false;
        }
        return installed;
    }

    /**
     * The returned intent always views the parsed url, whether or not the Facebook app is found or
     * enabled; the enabled check only adds a log entry.
     */
    private Intent newFacebookIntent(PackageManager pm, String url) {
        String str = "com.facebook.katana";
        Uri uri = Uri.parse(url);
        try {
            ApplicationInfo applicationInfo = pm.getApplicationInfo(str, 0);
            if (applicationInfo.enabled) {
                uri = Uri.parse(url);
                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, "facebook").logLevel(CGLog.LogLevel.d).logs("Facebook newFacebookIntent uri= " + uri.toString()).build());
            }
        } catch (PackageManager.NameNotFoundException localNameNotFoundException) {
        }
        return new Intent("android.intent.action.VIEW", uri);
    }

    @Override
    public void onUserLogin(String userId) {
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, "social").logLevel(CGLog.LogLevel.d).logs("facebook onUserLogin: " + userId).build());
        this.currentUserId = userId;
    }

    /**
     * Needs a valid token; the callback is registered on callbackManager before the dialog shows
     * so the result can arrive through onActivityResult.
     */
    private void showGameRequestDialog(GameRequestContent content, final OnFacebookSendGameRequestListener listener) {
        if (!isUserLoggedIn()) {
            listener.onError(CGError.FacebookNotLoggedIn);
            return;
        }
        Activity activity = ContextConstantUtils.getCurrentActivity();
        FacebookDialogBase<GameRequestContent, GameRequestDialog.Result> gameRequestDialog = new GameRequestDialog(activity);
        gameRequestDialog.registerCallback(this.callbackManager, new FacebookCallback<GameRequestDialog.Result>() {
            public void onSuccess(GameRequestDialog.Result result) {
                // A result without a request id counts as a failure and reports FacebookException;
                // otherwise the id and its recipients are passed on.
                if (result.getRequestId() != null) {
                    listener.onSuccess(result.getRequestId(), result.getRequestRecipients());
                } else {
                    listener.onError(CGError.FacebookException);
                }
            }

            @Override
            public void onCancel() {
                listener.onError(CGError.FacebookUserCanceledAction);
            }

            @Override
            public void onError(FacebookException error) {
                CGError err = CGError.FacebookException;
                err.setExtra(error.getLocalizedMessage());
                listener.onError(err);
            }
        });
        gameRequestDialog.show(content);
    }

    /**
     * The share callback is registered first, then the dialog either shows right away or after a
     * login that makes it able to show.
     */
    private void showShareDialog(final ShareContent content, final OnFacebookShareListener listener) {
        final Activity activity = ContextConstantUtils.getCurrentActivity();
        final ShareDialog dialog = new ShareDialog(activity);
        FacebookCallback<Sharer.Result> callback = new FacebookCallback<Sharer.Result>() {
            // A non-empty shareToken marks a short-link image share: the redeem event carries it
            // before the listener gets the post id.
            public void onSuccess(Sharer.Result result) {
                if (!TextUtils.isEmpty(FacebookSocialImpl.this.shareToken)) {
                    HashMap<String, Object> data = new HashMap<>();
                    data.put("token", FacebookSocialImpl.this.shareToken);
                    CGBi.getInstance().sdkSingleEventReport(BiSingleEventName.redeem_fb_shareImage, data);
                }
                listener.onSuccess(result.getPostId());
                // The token is cleared after the listener call on success, cancel and error alike.
                FacebookSocialImpl.this.shareToken = "";
            }

            @Override
            public void onCancel() {
                listener.onError(CGError.FacebookUserCanceledAction);
                FacebookSocialImpl.this.shareToken = "";
            }

            @Override
            public void onError(FacebookException error) {
                CGError err = CGError.FacebookException;
                err.setExtra(error.getLocalizedMessage());
                listener.onError(err);
                FacebookSocialImpl.this.shareToken = "";
            }
        };
        dialog.registerCallback(this.callbackManager, callback);
        // Whether the dialog can show is decided by the content's class, for example link, photo
        // or video content.
        if (ShareDialog.canShow(content.getClass())) {
            dialog.show(content);
            return;
        }
        // Reached only when the dialog cannot show this content type. A login is started below,
        // with a callback that retries the dialog after login.
        {
            LoginManager.getInstance().registerCallback(this.callbackManager, new FacebookCallback<LoginResult>() {
                public void onSuccess(LoginResult loginResult) {
                    // After login the check is repeated; if the dialog still cannot show, the
                    // listener gets FacebookException with the login result text.
                    if (ShareDialog.canShow(content.getClass())) {
                        dialog.show(content);
                        return;
                    }
                    LogUtil.terminal(new CGNormalReportLog.Builder(FacebookSocialImpl.TAG, "facebook").logLevel(CGLog.LogLevel.d).logs("Facebook loginResult = " + loginResult.toString()).build());
                    CGError err = CGError.FacebookException;
                    err.setExtra(loginResult.toString());
                    listener.onError(err);
                }

                public void onCancel() {
                    listener.onError(CGError.FacebookUserCanceledAction);
                    LogUtil.terminal(new CGNormalReportLog.Builder(FacebookSocialImpl.TAG, "facebook").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).subModule(CGBaseLogBean.FACEBOOK_MODULE).methodName("share").eTag("social-share").eventParams("facebook").errorCode(CGError.FacebookUserCanceledAction.getErrCode()).logs("facebook login cancel").build());
                }

                public void onError(FacebookException error) {
                    CGError cgError = CGError.FacebookException;
                    cgError.setExtra(error.getLocalizedMessage());
                    listener.onError(cgError);
                    LogUtil.terminal(new CGNormalReportLog.Builder(FacebookSocialImpl.TAG, "facebook").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).subModule(CGBaseLogBean.FACEBOOK_MODULE).methodName("share").eTag("social-share").eventParams("facebook").errorCode(cgError.getErrCode()).logs(String.format("facebook login error:%s", cgError.toString())).build());
                }
            });
        }
        // Uses the configured default permissions when the list is non-empty, otherwise the full
        // ALLOWED_PERMISSIONS list.
        LoginManager.getInstance().logInWithReadPermissions(activity, this.defaultPermissions != null && !this.defaultPermissions.isEmpty() ? this.defaultPermissions : ALLOWED_PERMISSIONS);
    }

    /**
     * A null listener means nothing happens at all. An empty url fails with CGErrorUploadImgFail,
     * and a current user without a uid fails with UserNotLoggedIn. Otherwise a Facebook short-link
     * config is built and sent to ShortLinkManager2, and the link it returns is shared.
     */
    private void shareImageByShortLink(String url, String shareTitle, String shareDes, String thumbnail, final OnFacebookShareListener listener) {
        if (listener == null) {
            return;
        }
        if (TextUtils.isEmpty(url)) {
            listener.onError(CGError.CGErrorUploadImgFail);
            return;
        }
        // getCurrentUser must return a user here; only its uid is tested for emptiness.
        String userId = ContextConstantUtils.getCurrentUser().getUid();
        if (TextUtils.isEmpty(userId)) {
            listener.onError(CGError.UserNotLoggedIn);
        } else if (!TextUtils.isEmpty(url)) {
            // The package name comes from the current activity, not from the configured
            // androidPackageName. Null title, description and payload become empty strings, and
            // the iOS scheme is "fb" followed by appId, so appId 12345 gives fb12345.
            final CGSLFacebookConfig facebookConfig = new CGSLFacebookConfig.FacebookConfigBuilder(this.shareLink).setAndroidPackageName(ContextConstantUtils.getCurrentActivity().getPackageName()).setAppleAppStoreId(this.appStoreId).setBaseLink(this.baseLink).setIosBundleId(this.iosBundleId).setSenderId(userId).setDomain(this.domain).setPayload(thumbnail == null ? "" : thumbnail).setAppId(CGBi.getAppTag()).setDataVersion(CGBi.getDataVersion()).setGameId(ContextConstantUtils.getGameId()).setTitle(shareTitle == null ? "" : shareTitle).setContent(shareDes == null ? "" : shareDes).setImageUrl(url).setAndroidMainActivity(this.androidMainActivity).setFacebookAppId(this.appId).setIosSchemaUrl("fb" + this.appId).build();
            ShortLinkManager2.getInstance().requestBuildShortLink(facebookConfig, new ShortLinkCallback() {
                @Override
                public void onResult(CGError err, String shareUrl) {
                    if (err != null) {
                        listener.onError(err);
                        LogUtil.terminal(new CGNormalReportLog.Builder(FacebookSocialImpl.TAG, "facebook").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).subModule(CGBaseLogBean.FACEBOOK_MODULE).methodName("shareMultipleLinkNetUrl").eTag("OnBuildShortLinkResult").eventParams(facebookConfig.getParamsJson()).logs("BuildShortLinkResult error:" + err.toJsonString()).build());
                        return;
                    }
                    // the last path segment of the short link is the share token
                    String[] arr = shareUrl.split("/");
                    FacebookSocialImpl.this.shareToken = arr[arr.length - 1];
                    HashMap<String, Object> data = new HashMap<>();
                    // The share event is sent with an empty data map; only the later redeem event
                    // carries the token.
                    CGBi.getInstance().sdkSingleEventReport(BiSingleEventName.share_fb_shareImage, data);
                    // The short link is shared as a link, so the success report in showShareDialog
                    // sees the token stored just above.
                    FacebookSocialImpl.this.shareLink(shareUrl, listener);
                    LogUtil.terminal(new CGNormalReportLog.Builder(FacebookSocialImpl.TAG, "facebook").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).subModule(CGBaseLogBean.FACEBOOK_MODULE).methodName("shareMultipleLinkNetUrl").eTag("onSuccess").eventParams(facebookConfig.getParamsJson()).logs("get image short link success").build());
                }
            });
        }
    }

    /**
     * Wraps one bitmap as single-photo content for showShareDialog.
     */
    private void shareBitmap(Bitmap bitmap, OnFacebookShareListener listener) {
        SharePhoto photo = new SharePhoto.Builder().setBitmap(bitmap).build();
        SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(photo).build();
        showShareDialog(content, listener);
    }

    private String getFilePathFromUri(Context ctx, Uri uri) {
        if (uri == null) {
            return null;
        }
        String path = null;
        String scheme = uri.getScheme();
        if (scheme == null) {
            path = uri.getPath();
        } else if ("file".equals(scheme)) {
            path = uri.getPath();
        } else if ("content".equals(scheme)) {
            String[] projection = {"_data"};
            Cursor cursor = ctx.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String columnName = "_data";
                    int columnIndex = cursor.getColumnIndex(columnName);
                    if (columnIndex > -1) {
                        path = cursor.getString(columnIndex);
                    }
                }
                // The cursor is closed whenever the query returned one, including when it had no
                // rows.
                cursor.close();
            }
        }
        return path;
    }

    @Override
    public void launchPicker(CGFacebookHelper.LaunchPickerCallback callback) {
        this.pickerCallback = callback;
        Intent intent = new Intent("android.intent.action.PICK");
        intent.setType("image/*");
        intent.setFlags(524288);
        Activity activity = ContextConstantUtils.getCurrentActivity();
        if (activity != null) {
            safeStartActivityForResult(activity, intent, 995);
        }
    }

    @Override
    public void sendGameRequestWithData(String message, String userId, OnFacebookSendGameRequestListener listener) {
        showGameRequestDialog(new GameRequestContent.Builder().setRecipients(Arrays.asList(userId)).setMessage(message).build(), listener);
    }

    /**
     * Downloads one image off the main thread; onPostExecute then runs on the main thread and
     * hands the bitmap to the share dialog.
     */
    private class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {
        OnFacebookShareListener shareListener;

        public ImageDownloadTask(OnFacebookShareListener listener) {
            this.shareListener = listener;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            Bitmap bitmap;
            // Only the first URL is used; any others passed to execute are ignored.
            String imgUrl = urls[0];
            try {
                // The stream is closed by try-with-resources whether or not decoding succeeds.
                try (InputStream in = new URL(imgUrl).openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
            } catch (Exception e) {
                LogUtil.terminal(new CGNormalReportLog.Builder(FacebookSocialImpl.TAG, "facebook").logLevel(CGLog.LogLevel.d).logs("Facebook error = " + e.getLocalizedMessage()).build());
                e.printStackTrace();
                // Any download or decode failure is only logged, and a null bitmap is still passed
                // on to the share step.
                bitmap = null;
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            FacebookSocialImpl.this.shareDownloadedBitmap(result, this.shareListener);
        }
    }

    /**
     * Builds the same single-photo content as shareBitmap for the image that ImageDownloadTask
     * fetched.
     */
    private void shareDownloadedBitmap(Bitmap bitmap, OnFacebookShareListener listener) {
        SharePhoto photo = new SharePhoto.Builder().setBitmap(bitmap).build();
        SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(photo).build();
        showShareDialog(content, listener);
    }

    @Override
    public void gamingShareUploadVideo(String caption, Uri data, final OnFacebookGamingVideoShareListener videoListener) {
        final Activity activity = ContextConstantUtils.getCurrentActivity();
        GamingVideoUploader uploader = new GamingVideoUploader(activity);
        try {
            uploader.uploadToMediaLibrary(caption, data, new GraphRequest.OnProgressCallback() {
                @Override
                public void onProgress(long current, long max) {
                    // Progress example: 512 of 2048 bytes gives 0.25, times 100, rounded to 25.
                    int progress = (int) Math.round(((current * 1.0d) / max) * 100.0d);
                    LogUtil.terminal(new CGNormalReportLog.Builder(FacebookSocialImpl.TAG, "facebook").logLevel(CGLog.LogLevel.d).logs("Facebook uploadVideo = " + progress).build());
                    if (videoListener != null) {
                        videoListener.onProgress(progress);
                    }
                }

                @Override
                public void onCompleted(GraphResponse response) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(FacebookSocialImpl.TAG, "facebook").logLevel(CGLog.LogLevel.d).logs("Facebook uploadVideo onCompleted= " + response.toString()).build());
                    try {
                        JSONObject jsonObject = response.getJSONObject();
                        // The link opens only when success is true, and the id is read from
                        // video_id; a missing body or missing field falls to the catch and nothing
                        // opens.
                        if (jsonObject.getBoolean("success")) {
                            String id = jsonObject.getString("video_id");
                            String shareUrl = String.format("https://fb.gg/me/media_asset/%s", id);
                            LogUtil.terminal(new CGNormalReportLog.Builder(FacebookSocialImpl.TAG, "facebook").logLevel(CGLog.LogLevel.d).logs("Facebook uploadVideo url= " + shareUrl).build());
                            safeStartActivity(activity, FacebookSocialImpl.this.newFacebookIntent(activity.getPackageManager(), shareUrl));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (videoListener != null) {
                        videoListener.onVideoUpLoadCompleted();
                    }
                }
            });
        } catch (FileNotFoundException e) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, "facebook").logLevel(CGLog.LogLevel.e).logs("Facebook uploadVideo error = " + e.getLocalizedMessage()).build());
            if (videoListener != null) {
                videoListener.onVideoUpLoadCompleted();
            }
        }
    }

    @Override
    public void logEventWithParams(String eventName, HashMap<String, String> params) {
        Bundle bundle = new Bundle();
        if (params != null && params.size() > 0) {
            Set<String> keys = params.keySet();
            for (String keyStr : keys) {
                bundle.putString(keyStr, params.get(keyStr));
            }
        }
        Activity activity = ContextConstantUtils.getCurrentActivity();
        AppEventsLogger.newLogger(activity).logEvent(eventName, bundle);
    }

    @Override
    public void openFriendFinderDeepLink(final FriendsFinderCallback callback) {
        if (callback == null) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, "social").logLevel(CGLog.LogLevel.e).subModule(CGBaseLogBean.FACEBOOK_MODULE).logs("Player Finder FriendsFinderCallback is null error").build());
            return;
        }
        Activity activity = ContextConstantUtils.getCurrentActivity();
        FriendFinderDialog friendFinderDialog = new FriendFinderDialog(activity);
        friendFinderDialog.registerCallback(this.callbackManager, new FacebookCallback<FriendFinderDialog.Result>() {
            public void onSuccess(FriendFinderDialog.Result result) {
                LogUtil.terminal(new CGNormalReportLog.Builder(FacebookSocialImpl.TAG, "social").logLevel(CGLog.LogLevel.d).logs("Player Finder Dialog :" + result).build());
                callback.onSuccess();
            }

            @Override
            public void onCancel() {
                LogUtil.terminal(new CGNormalReportLog.Builder(FacebookSocialImpl.TAG, "social").logLevel(CGLog.LogLevel.d).logs("Player Finder Dialog cancel").build());
                callback.onCancel();
            }

            @Override
            public void onError(FacebookException error) {
                LogUtil.terminal(new CGNormalReportLog.Builder(FacebookSocialImpl.TAG, "social").logLevel(CGLog.LogLevel.d).logs("Player Finder Dialog exception:" + error.getMessage()).build());
                CGError err = CGError.FacebookSendRequestError;
                err.setExtra(error.getMessage());
                LogUtil.terminal(new CGNormalReportLog.Builder(FacebookSocialImpl.TAG, CGBaseLogBean.SOCIAL_MODULE).subModule(CGBaseLogBean.FACEBOOK_MODULE).logType(CGLog.LogType.rum).errorCode(err.getErrCode()).logLevel(CGLog.LogLevel.e).subModule(CGBaseLogBean.FACEBOOK_MODULE).logs("Player Finder Dialog exception:" + error.getMessage()).build());
                callback.onError(err);
            }
        });
        friendFinderDialog.show();
    }

    @Override
    public void getUserData(final OnFacebookGetUserDataListener listener) {
        if (!isUserLoggedIn()) {
            listener.onError(CGError.FacebookNotLoggedIn);
            return;
        }
        GraphRequest request = GraphRequest.newMeRequest(currentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                if (response.getError() != null) {
                    CGError err = CGError.FacebookException;
                    err.setExtra(response.getError().getErrorMessage());
                    listener.onError(err);
                    return;
                }
                LogUtil.terminal(new CGNormalReportLog.Builder(FacebookSocialImpl.TAG, "social").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("getUserData").eTag("social-login").eventParams("facebook").currentState("success").logs("getUserData: " + object).build());
                try {
                    // Each field is optional: has() guards the read, so an absent email leaves
                    // email null instead of failing the whole reply.
                    String fbUid = object.has("id") ? object.getString("id") : null;
                    String name = object.has("name") ? object.getString("name") : null;
                    String email = object.has("email") ? object.getString("email") : null;
                    String gender = object.has("gender") ? object.getString("gender") : null;
                    if (object.has("link")) {
                        String link = object.getString("link");
                        if (!TextUtils.isEmpty(link)) {
                            JSONObject customProperty = new JSONObject();
                            customProperty.put("user_facebook_link_url", link);
                            ReflectionUtils.invokeInstanceMethod("com.caltanix.sdk.marketing.thinkinggame.CGThinkinggameHelper", "TGUserSet", new Class[]{String.class, int.class}, new Object[]{customProperty.toString(), Integer.valueOf(0)});
                            LogUtil.terminal(new CGNormalReportLog.Builder(FacebookSocialImpl.TAG, "social").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("getUserData").eTag("social-login").eventParams("facebook").currentState("success").logs("link: " + link).build());
                        }
                    }
                    String avatarUrl = null;
                    try {
                        Profile profile = Profile.getCurrentProfile();
                        // The Graph picture URL is read first; without a current profile the
                        // next line throws and it stays. Otherwise it is replaced by the 256x256
                        // profile URI when one exists.
                        avatarUrl = object.getJSONObject("picture").getJSONObject("data").getString("url");
                        Uri pictureUri = profile.getProfilePictureUri(256, 256);
                        if (pictureUri != null) {
                            avatarUrl = pictureUri.toString();
                        }
                    } catch (Exception e) {
                    }
                    // The token is read again here. If it has gone missing since the check, the
                    // exception is caught below and FacebookGetUserDataFailed is reported.
                    FacebookSocialImpl.this.currentUser = new SocialUser(fbUid, avatarUrl, name, gender, email, FacebookSocialImpl.this.currentAccessToken().getToken());
                    listener.onSuccess(FacebookSocialImpl.this.currentUser);
                } catch (Exception e2) {
                    e2.printStackTrace();
                    listener.onError(CGError.FacebookGetUserDataFailed);
                }
            }
        });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,email,gender,picture,link");
        // The type value is sent together with the field list in the same parameter bundle.
        parameters.putString("type", "large");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Asks the passport endpoint to map the comma-separated friend ids to game-side ids, then
     * merges the answer with the friends already cached. The signature is computed from the
     * finished params map, so every entry must be added before setAuth.
     */
    private void requestFpids(final CGFacebookHelper.onFbFriendsGetFpids completeCallback, String socialIds) {
        String fbBusinessRequestUrl = RuntimeConstantsUtils.getPassportClientEndpoint();
        HashMap<String, String> params = new HashMap<>();
        params.put("game_id", ContextConstantUtils.getGameId());
        params.put("method", "social_to_fpid");
        params.put("social_type", "fb-business");
        params.put("social_ids", socialIds);
        params.put("service_name", "social_to_fpid");
        params.put("session_key", ContextConstantUtils.getSessionKey());
        CGJsonRequest fbBusinessRequest = new CGJsonRequest(fbBusinessRequestUrl, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    CGError error = CGError.FacebookGetFriendsDataFailed;
                    int status = response.getInt("status");
                    // Status 1 carries a social_ids object mapping friend id to game-side id; ids
                    // that are not in socialUserBeanHashMap are ignored.
                    if (status == 1) {
                        LogUtil.terminal(new CGNormalReportLog.Builder(FacebookSocialImpl.TAG, "social").logLevel(CGLog.LogLevel.d).logs("json request callback response = " + response.toString()).build());
                        JSONObject data = response.getJSONObject("data");
                        JSONObject socialIds = data.getJSONObject("social_ids");
                        Iterator<String> listIds = socialIds.keys();
                        while (listIds.hasNext()) {
                            String socialId = listIds.next();
                            String fpid = socialIds.getString(socialId);
                            LogUtil.terminal(new CGNormalReportLog.Builder(FacebookSocialImpl.TAG, "social").logLevel(CGLog.LogLevel.d).logs("Facebook socialid key= " + socialId + ":" + fpid).build());
                            SocialUserBean socialUserBean = FacebookSocialImpl.this.socialUserBeanHashMap.get(socialId);
                            if (socialUserBean != null) {
                                socialUserBean.setFpid(fpid);
                                FacebookSocialImpl.this.fpidUserBeans.add(socialUserBean);
                            }
                        }
                    } else {
                        // A reply with another status maps its error code to a CGError, which is
                        // reported only when no friends with ids were collected.
                        error = CGError.fromCode(response.getInt("error"));
                    }
                    // Friends cached earlier still give a success even when the server reply
                    // failed. The callback receives only friends with a game-side id, never the
                    // friends left unresolved.
                    if (FacebookSocialImpl.this.fpidUserBeans != null && FacebookSocialImpl.this.fpidUserBeans.size() > 0) {
                        // The cached fp_business rows of currentUserId are deleted and rewritten
                        // from the merged list, so friends no longer returned drop out of the
                        // cache.
                        CGDBInstance.getInstance().deleteSocialUser(FacebookSocialImpl.this.currentUserId, "fp_business");
                        if (FacebookSocialImpl.this.fpidUserBeans.size() > 0) {
                            CGDBInstance.getInstance().addSocialUsers(FacebookSocialImpl.this.fpidUserBeans);
                        }
                        JSONArray jsonArray = new JSONArray();
                        for (SocialUserBean item : FacebookSocialImpl.this.fpidUserBeans) {
                            jsonArray.put(item.toJsonObject());
                        }
                        completeCallback.onSuccess(jsonArray);
                        return;
                    }
                    completeCallback.onFail(error);
                } catch (JSONException e) {
                    e.printStackTrace();
                    completeCallback.onFail(CGError.FacebookGetFriendsDataFailed);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // A network-level failure reports FacebookGetFriendsDataFailed with the Volley
                // message.
                CGError err = CGError.FacebookGetFriendsDataFailed;
                err.setExtra(error.getMessage());
                completeCallback.onFail(err);
            }
        });
        fbBusinessRequest.setAuth(EncryptionUtils.makeSignatureV3(params));
        NetworkUtils.add(fbBusinessRequest);
    }

    @Override
    public void getFpUsersFromFbFriends(final CGFacebookHelper.onFbFriendsGetFpids completeCallback) {
        if (!isUserLoggedIn() || TextUtils.isEmpty(this.currentUserId)) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, "social").logLevel(CGLog.LogLevel.d).logs("facebook not login in: ").build());
            completeCallback.onFail(CGError.FacebookNotLoggedIn);
        } else if (!hasPermission("user_friends")) {
            if (completeCallback != null) {
                completeCallback.onFail(CGError.FacebookNeedUserFriendsPermission);
            }
        } else {
            this.friendsJson = new JSONArray();
            this.socialUserBeanHashMap = new HashMap<>();
            this.fpidUserBeans = new ArrayList<>();
            final StringBuilder idsBuilder = new StringBuilder();
            getGameFriends(new OnFacebookGetGameFriendsListener() {
                @Override
                public void onSuccess(JSONArray data) {
                    int count = data.length();
                    LogUtil.terminal(new CGNormalReportLog.Builder(FacebookSocialImpl.TAG, "social").logLevel(CGLog.LogLevel.d).logs("facebook get friends: " + data).build());
                    // No friends means success with the empty array and the cache is left
                    // untouched.
                    if (count == 0) {
                        completeCallback.onSuccess(data);
                        return;
                    }
                    try {
                        for (int i = 0; i < count; i++) {
                            JSONObject item = data.optJSONObject(i);
                            // The picture field arrives as JSON text and is parsed in two steps to
                            // reach data.url; a friend missing picture, id or name aborts the
                            // whole lookup with FacebookGetFriendsDataFailed.
                            String picStr = item.getString("picture");
                            String picData = new JSONObject(picStr).getString("data");
                            String picUrl = new JSONObject(picData).getString("url");
                            String socialId = item.getString("id");
                            SocialUserBean socialUserBean = new SocialUserBean();
                            socialUserBean.setCurrentFpid(FacebookSocialImpl.this.currentUserId);
                            socialUserBean.setSid(socialId);
                            socialUserBean.setPicUrl(picUrl);
                            socialUserBean.setSocialType("fp_business");
                            socialUserBean.setUserName(item.getString("name"));
                            SocialUserBean dbUserBean = CGDBInstance.getInstance().getSocialUserBySid(FacebookSocialImpl.this.currentUserId, socialId, "fp_business");
                            // A cached row without a game-side id counts as unresolved, the same
                            // as no row at all.
                            if (dbUserBean == null || TextUtils.isEmpty(dbUserBean.getFpid())) {
                                // fpid not cached yet, resolve it through the server
                                FacebookSocialImpl.this.socialUserBeanHashMap.put(socialId, socialUserBean);
                                FacebookSocialImpl.this.friendsJson.put(socialUserBean.toJsonObject());
                                // Each id is followed by a comma, so friends 11 and 22 give
                                // "11,22,", and the substring below trims that to "11,22".
                                idsBuilder.append(socialId + ",");
                            } else {
                                socialUserBean.setFpid(dbUserBean.getFpid());
                                FacebookSocialImpl.this.friendsJson.put(socialUserBean.toJsonObject());
                                FacebookSocialImpl.this.fpidUserBeans.add(socialUserBean);
                            }
                        }
                        if (!TextUtils.isEmpty(idsBuilder)) {
                            FacebookSocialImpl.this.requestFpids(completeCallback, idsBuilder.substring(0, idsBuilder.length() - 1));
                            return;
                        }
                        // Reached only when every friend was already cached: the rows are
                        // rewritten and friendsJson, which holds all friends, is returned.
                        CGDBInstance.getInstance().deleteSocialUser(FacebookSocialImpl.this.currentUserId, "fp_business");
                        if (FacebookSocialImpl.this.fpidUserBeans.size() > 0) {
                            CGDBInstance.getInstance().addSocialUsers(FacebookSocialImpl.this.fpidUserBeans);
                        }
                        LogUtil.terminal(new CGNormalReportLog.Builder(FacebookSocialImpl.TAG, "social").logLevel(CGLog.LogLevel.d).logs("facebook get friends callback: " + String.valueOf(FacebookSocialImpl.this.friendsJson)).build());
                        completeCallback.onSuccess(FacebookSocialImpl.this.friendsJson);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        completeCallback.onFail(CGError.FacebookGetFriendsDataFailed);
                    }
                }

                @Override
                public void onError(CGError error) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(FacebookSocialImpl.TAG, "social").logLevel(CGLog.LogLevel.d).logs("facebook get friends error: " + error.toJsonString()).build());
                    completeCallback.onFail(error);
                }
            });
        }
    }

    @Override
    public void setDelegate(CGFacebookHelper.Delegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean isHelperInitialized() {
        return FacebookSdk.isInitialized();
    }

    @Override
    public void shareMultipleLinkUri(Uri uri, String caption, String uri2, String uri3, OnFacebookShareListener listener) {
        try {
            File file = null;
            if (Build.VERSION.SDK_INT >= 29) {
                file = FileUtil.uriToFileApiQ(ContextConstantUtils.getCurrentActivity(), uri);
            } else {
                String path = getFilePathFromUri(ContextConstantUtils.getCurrentActivity(), uri);
                file = new File(path);
            }
            uploadAndShareImage(file, caption, uri2, uri3, listener);
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                CGError err = CGError.FacebookSendRequestError;
                err.setExtra(e.getMessage());
                listener.onError(err);
            }
        }
    }

    @Override
    public void login(final CGCallback callback) {
        if (isUserLoggedIn()) {
            getUserData(new OnFacebookGetUserDataListener() {
                @Override
                public void onSuccess(SocialUser user) {
                    callback.onSuccess(user.toJson());
                }

                @Override
                public void onError(CGError error) {
                    callback.onError(error);
                }
            });
            return;
        }
        if (this.useWebOnlyLogin) {
            // The behavior is set on the shared LoginManager and is not reset here, so later
            // logins in the same process keep web-only behavior.
            LoginManager.getInstance().setLoginBehavior(LoginBehavior.WEB_ONLY);
        }
        LoginManager.getInstance().registerCallback(this.callbackManager, new FacebookCallback<LoginResult>() {
            public void onSuccess(LoginResult loginResult) {
                FacebookSocialImpl.this.getUserData(new OnFacebookGetUserDataListener() {
                    @Override
                    public void onError(CGError error) {
                        callback.onError(error);
                        LogUtil.terminal(new CGNormalReportLog.Builder(FacebookSocialImpl.TAG, "social").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).subModule(CGBaseLogBean.FACEBOOK_MODULE).methodName("login").subModule(CGBaseLogBean.FACEBOOK_MODULE).eTag("social-login").errorCode(error.getErrCode()).eventParams("facebook").logs(String.format("facebook get userdata error :%s", error.toJsonString())).build());
                    }

                    @Override
                    public void onSuccess(SocialUser user) {
                        callback.onSuccess(user.toJson());
                    }
                });
            }

            public void onCancel() {
                callback.onError(CGError.FacebookUserCanceledAction);
                LogUtil.terminal(new CGNormalReportLog.Builder(FacebookSocialImpl.TAG, "social").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).subModule(CGBaseLogBean.FACEBOOK_MODULE).logs("facebook login cancel").build());
            }

            public void onError(FacebookException error) {
                // Only the fixed FacebookException code goes to the callback; the SDK's message
                // appears only in the log.
                callback.onError(CGError.FacebookException);
                LogUtil.terminal(new CGNormalReportLog.Builder(FacebookSocialImpl.TAG, CGBaseLogBean.SOCIAL_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).subModule(CGBaseLogBean.FACEBOOK_MODULE).methodName("login").eTag("social-login").eventParams("facebook").subModule(CGBaseLogBean.FACEBOOK_MODULE).errorCode(CGError.FacebookException.getErrCode()).logs(String.format("facebook login error:%s", error.toString())).build());
            }
        });
        // Configured defaults are used when the list is non-empty; otherwise the full
        // ALLOWED_PERMISSIONS list is requested.
        if (this.defaultPermissions != null && !this.defaultPermissions.isEmpty()) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, "social").logLevel(CGLog.LogLevel.e).subModule(CGBaseLogBean.FACEBOOK_MODULE).logs("facebook permission:" + new JSONArray(this.defaultPermissions)).build());
            LoginManager.getInstance().logInWithReadPermissions(ContextConstantUtils.getCurrentActivity(), this.defaultPermissions);
            return;
        }
        LoginManager.getInstance().logInWithReadPermissions(ContextConstantUtils.getCurrentActivity(), ALLOWED_PERMISSIONS);
    }
}
