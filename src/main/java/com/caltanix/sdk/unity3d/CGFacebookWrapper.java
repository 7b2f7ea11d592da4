/*
 * Bridges Unity game code to CGFacebookHelper's Facebook features: each public static method
 * forwards a request to the helper, and the listener it supplies turns the asynchronous outcome
 * into a JSON string passed to UnitSendMessage. Every message carries
 * CGWrapperUtils.CALLBACK_FUNCTION_NAME, which names the Unity-side handler, plus result fields.
 * Nested data such as errors, users and ID lists is embedded as already-serialized JSON strings
 * rather than as nested objects. setDelegate must run first: it stores the Unity receiver that
 * UnitSendMessage reads and registers the payload delegate, and without it every message is only
 * logged. The two friend-list methods parse on a worker thread and post their results back through
 * a main-looper Handler.
 */
package com.caltanix.sdk.unity3d;

import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.error.CGSDKError;
import com.caltanix.sdk.social.SocialUser;
import com.caltanix.sdk.social.facebook.CGFacebookHelper;
import com.caltanix.sdk.social.facebook.FacebookAnonymousIdProvider;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookAskPermissionListener;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookGetGameFriendsListener;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookGetUserDataListener;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookSendGameRequestListener;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookShareListener;
import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.utils.LogUtil;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CGFacebookWrapper {

    /**
     * Unity receiver for all outgoing messages; it stays null until setDelegate runs.
     * UnitSendMessage reads it when its posted task executes, not when the task is created, so a
     * replacement also applies to deliveries that have not yet run.
     */
    private static CGSDKUnityCallBack internlUnityCallback = null;

    private static String LOG_TAG = "CGFacebookWrapper";

    /**
     * Shares the image at path through the helper. Success reports OnShareSuccess with post_id,
     * and failure reports OnShareError with the error's JSON. shareLink, shareMultipleLink and
     * launchPicker use the same two handler names, so the message alone does not tell Unity which
     * share produced it.
     */
    public static void shareImage(String path) {

        CGFacebookHelper.getInstance().shareImage(path, new OnFacebookShareListener() {
            @Override
            public void onSuccess(String postId) {
                JsonObject json = new JsonObject();

                json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnShareSuccess");
                // postId is passed through as the helper gives it; Gson's addProperty stores a
                // null String as JSON null rather than omitting the key.
                json.addProperty("post_id", postId);

                UnitSendMessage(json.toString());
            }

            @Override
            public void onError(CGError cgError) {
                JsonObject json = new JsonObject();

                json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnShareError");
                // The error is added as a string property, so Unity receives it double-encoded
                // under the ERROR key and must parse that value a second time to read the error
                // fields.
                json.addProperty(CGWrapperUtils.ERROR, cgError.toJsonString());

                UnitSendMessage(json.toString());
            }
        });

    }

    /**
     * Shares a single url and reports through the same OnShareSuccess / OnShareError handlers as
     * shareImage.
     */
    public static void shareLink(String url) {

        CGFacebookHelper.getInstance().shareLink(url, new OnFacebookShareListener() {
            @Override
            public void onSuccess(String postId) {
                JsonObject json = new JsonObject();

                json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnShareSuccess");
                json.addProperty("post_id", postId);

                UnitSendMessage(json.toString());
            }

            @Override
            public void onError(CGError cgError) {
                JsonObject json = new JsonObject();

                json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnShareError");
                json.addProperty(CGWrapperUtils.ERROR, cgError.toJsonString());

                UnitSendMessage(json.toString());
            }
        });

    }

    /**
     * Forwards all five values unchanged; linkCount and the text fields are interpreted by the
     * helper, and this wrapper only maps the outcome onto OnShareSuccess / OnShareError.
     */
    public static void shareMultipleLink(int linkCount, String title, String payLoad, String content, String description) {
        CGFacebookHelper.getInstance().shareMultipleLink(linkCount, title, payLoad, content, description, new OnFacebookShareListener() {
            @Override
            public void onSuccess(String postId) {
                JsonObject json = new JsonObject();

                json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnShareSuccess");
                json.addProperty("post_id", postId);

                UnitSendMessage(json.toString());
            }

            @Override
            public void onError(CGError cgError) {
                JsonObject json = new JsonObject();

                json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnShareError");
                json.addProperty(CGWrapperUtils.ERROR, cgError.toJsonString());

                UnitSendMessage(json.toString());
            }
        });
    }

    /**
     * Unlike the other share methods, this one reports through its own handler names,
     * OnOpenGraphStoryShareSuccess and OnOpenGraphStoryShareError.
     */
    @Deprecated
    public static void shareOpenGraphStory(String appId, String imageUrl, String storyId, String previewPropertyName,
                                    String title, String description, String actionName) {

        CGFacebookHelper.getInstance().shareOpenGraphStory(appId,
                imageUrl,
                storyId,
                previewPropertyName,
                title,
                description, actionName, new OnFacebookShareListener() {
                    @Override
                    public void onSuccess(String postId) {
                        JsonObject json = new JsonObject();

                        json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnOpenGraphStoryShareSuccess");
                        json.addProperty("post_id", postId);

                        UnitSendMessage(json.toString());
                    }

                    @Override
                    public void onError(CGError cgError) {
                        JsonObject json = new JsonObject();

                        json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnOpenGraphStoryShareError");
                        json.addProperty(CGWrapperUtils.ERROR, cgError.toJsonString());

                        UnitSendMessage(json.toString());
                    }
                });

    }

    public static void getUserData() {

        CGFacebookHelper.getInstance().getUserData(new OnFacebookGetUserDataListener() {
            @Override
            public void onSuccess(SocialUser user) {

                JsonObject json = new JsonObject();

                json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnGetUserDataSuccess");

                // The user is serialized with its own toJson and then stored as a string in
                // MESSAGE, so Unity parses the MESSAGE value again to get the user fields.
                json.addProperty(CGWrapperUtils.MESSAGE, user.toJson().toString());

                UnitSendMessage(json.toString());
            }

            @Override
            public void onError(CGError cgError) {

                JsonObject json = new JsonObject();

                json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnGetUserDataError");
                json.addProperty(CGWrapperUtils.ERROR, cgError.toJsonString());

                UnitSendMessage(json.toString());
            }
        });

    }

    /**
     * Fire-and-forget call: the helper reports the payload only through the Delegate registered in
     * setDelegate. The result therefore reaches Unity as onGetPayloadSuccess or onGetPayloadFailed
     * only if setDelegate ran earlier.
     */
    public static void getPayload() {

        CGFacebookHelper.getInstance().getPayload();

    }

    public static void sendGameRequest(String payLoadFpid) {
        CGFacebookHelper.getInstance().sendGameRequest(payLoadFpid, new OnFacebookSendGameRequestListener() {
            @Override
            public void onSuccess(String requestId, List<String> platformIDs) {

                // Converts the returned IDs to a JSON array text. For example, the list 11, 22
                // becomes ["11","22"], stored under platform_ids as a string rather than as a
                // nested array.
                JSONArray jsonArray = new JSONArray(platformIDs);

                JsonObject json = new JsonObject();

                json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnSendGameRequestSuccess");

                json.addProperty("request_id", requestId);
                json.addProperty("platform_ids", jsonArray.toString());

                UnitSendMessage(json.toString());
            }

            @Override
            public void onError(CGError error) {
                JsonObject json = new JsonObject();
                json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnSendGameRequestError");
                json.addProperty(CGWrapperUtils.ERROR, error.toJsonString());

                UnitSendMessage(json.toString());

            }
        });
    }

    /**
     * Reports the same way as sendGameRequest, but also hands the helper the platformIDs string
     * given by Unity; the helper interprets its format.
     */
    public static void sendGameRequestWithPlatformId(String payLoadFpid, String platformIDs) {
        CGFacebookHelper.getInstance().sendGameRequest(payLoadFpid, platformIDs, new OnFacebookSendGameRequestListener() {
            // This parameter shadows the method's String platformIDs, so inside onSuccess the name
            // refers to the list the helper returns, not to the caller's input.
            @Override
            public void onSuccess(String requestId, List<String> platformIDs) {

                JSONArray jsonArray = new JSONArray(platformIDs);

                JsonObject json = new JsonObject();

                json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnSendGameRequestSuccess");

                json.addProperty("request_id", requestId);
                json.addProperty("platform_ids", jsonArray.toString());

                UnitSendMessage(json.toString());
            }

            @Override
            public void onError(CGError error) {
                JsonObject json = new JsonObject();
                json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnSendGameRequestError");
                json.addProperty(CGWrapperUtils.ERROR, error.toJsonString());

                UnitSendMessage(json.toString());

            }
        });
    }

    /**
     * Fetches the player's game friends and reduces each entry to id, name, pic and an optional
     * gender before sending OnGetGameFriendsSuccess. An empty list or a parse failure is sent as
     * OnGetGameFriendsError.
     */
    public static void getGameFriends() {
        CGFacebookHelper.getInstance().getGameFriends(new OnFacebookGetGameFriendsListener() {
            @Override
            public void onSuccess(final JSONArray friends) {

                // The Handler is built from the current activity's main looper before the worker
                // starts, so the worker can post each outcome back to the main thread.
                final Handler mainHandler = new Handler(ContextConstantUtils.getCurrentActivity().getMainLooper());

                // Parsing runs on a new thread for each call, so the listener's thread is not held
                // while every friend entry is re-parsed.
                Thread getFacebookFriendsThread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // An empty friend list is not reported as an empty success. It falls to
                        // the else branch and sends FacebookGetFriendsDataFailed.
                        if (friends.length() > 0) {

                            try {
                                final JSONArray friendsJsonArray = new JSONArray();

                                for (int i = 0; i < friends.length(); i++) {

                                    final JSONObject friendData = friends.optJSONObject(i);
                                    // The picture is read as text and re-parsed twice to reach
                                    // picture.data.url. Android's getString also accepts a nested
                                    // object by returning its JSON text, which new JSONObject then
                                    // parses.
                                    String friendDataPicture = friendData.getString("picture");
                                    String picture = new JSONObject(friendDataPicture).getString("data");
                                    // A missing id, name, picture, data or url key throws
                                    // JSONException and abandons the whole list, so one incomplete
                                    // friend turns the entire call into an error.
                                    String picUrl = new JSONObject(picture).getString("url");

                                    Map<String, String> jsonDataMap = new HashMap<String, String>();
                                    jsonDataMap.put("id", friendData.getString("id"));
                                    jsonDataMap.put("name", friendData.getString("name"));
                                    jsonDataMap.put("pic", picUrl);
                                    // gender is copied only when the key exists, so Unity must
                                    // accept entries that have only id, name and pic.
                                    if (friendData.has("gender")) {
                                        jsonDataMap.put("gender", friendData.getString("gender"));
                                    }

                                    JSONObject jsonData = new JSONObject(jsonDataMap);
                                    friendsJsonArray.put(jsonData);
                                }

                                // friendsJsonArray is fully built before this post and is not
                                // touched afterwards, so the main-thread runnable reads a finished
                                // array.
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        JsonObject json = new JsonObject();
                                        json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnGetGameFriendsSuccess");
                                        json.addProperty(CGWrapperUtils.MESSAGE, friendsJsonArray.toString());

                                        UnitSendMessage(json.toString());
                                    }
                                });

                            } catch (JSONException e) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        JsonObject json = new JsonObject();
                                        json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnGetGameFriendsError");
                                        // The JSONException detail is not forwarded; Unity
                                        // receives the fixed FacebookGetFriendsDataFailed error
                                        // here.
                                        json.addProperty(CGWrapperUtils.ERROR, CGError.FacebookGetFriendsDataFailed.toJsonString());

                                        UnitSendMessage(json.toString());
                                    }
                                });
                            }
                        } else {
                            // Same error message as a parse failure, so Unity cannot tell "no
                            // friends" from "unreadable friend data".
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {

                                    JsonObject json = new JsonObject();
                                    json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnGetGameFriendsError");
                                    json.addProperty(CGWrapperUtils.ERROR, CGError.FacebookGetFriendsDataFailed.toJsonString());

                                    UnitSendMessage(json.toString());
                                }
                            });
                        }
                    }
                });
                getFacebookFriendsThread.start();
            }

            @Override
            public void onError(CGError cgError) {

                JsonObject json = new JsonObject();
                json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnGetGameFriendsError");
                json.addProperty(CGWrapperUtils.ERROR, cgError.toJsonString());

                UnitSendMessage(json.toString());
            }
        });
    }

    /**
     * Follows the same flow as getGameFriends, using the OnGetGameInvitableFriends handler names
     * and printing the stack trace on a parse failure. The same empty-list and incomplete-entry
     * rules apply.
     */
    @Deprecated
    public static void getGameInvitableFriends() {
        CGFacebookHelper.getInstance().getGameInvitableFriends(new OnFacebookGetGameFriendsListener() {
            @Override
            public void onSuccess(final JSONArray friends) {
                final Handler mainHandler = new Handler(ContextConstantUtils.getCurrentActivity().getMainLooper());

                Thread getFacebookFriendsThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (friends.length() > 0) {
                            try {
                                final JSONArray friendsJsonArray = new JSONArray();

                                for (int i = 0; i < friends.length(); i++) {
                                    final JSONObject friendData = friends.optJSONObject(i);
                                    String friendDataPicture = friendData.getString("picture");
                                    String picture = new JSONObject(friendDataPicture).getString("data");
                                    String picUrl = new JSONObject(picture).getString("url");

                                    Map<String, String> jsonDataMap = new HashMap<String, String>();
                                    jsonDataMap.put("id", friendData.getString("id"));
                                    jsonDataMap.put("name", friendData.getString("name"));
                                    jsonDataMap.put("pic", picUrl);
                                    if (friendData.has("gender")) {
                                        jsonDataMap.put("gender", friendData.getString("gender"));
                                    }

                                    JSONObject jsonData = new JSONObject(jsonDataMap);
                                    friendsJsonArray.put(jsonData);
                                }

                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        JsonObject json = new JsonObject();
                                        json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnGetGameInvitableFriendsSuccess");
                                        json.addProperty(CGWrapperUtils.MESSAGE, friendsJsonArray.toString());
                                        UnitSendMessage(json.toString());
                                    }
                                });
                            } catch (JSONException e) {
                                e.printStackTrace();
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        JsonObject json = new JsonObject();
                                        json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnGetGameInvitableFriendsError");
                                        json.addProperty(CGWrapperUtils.ERROR, CGError.FacebookGetFriendsDataFailed.toJsonString());
                                        UnitSendMessage(json.toString());
                                    }
                                });
                            }
                        } else {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    JsonObject json = new JsonObject();
                                    json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnGetGameInvitableFriendsError");
                                    json.addProperty(CGWrapperUtils.ERROR, CGError.FacebookGetFriendsDataFailed.toJsonString());
                                    UnitSendMessage(json.toString());
                                }
                            });
                        }
                    }
                });
                getFacebookFriendsThread.start();
            }

            @Override
            public void onError(CGError cgError) {
                JsonObject json = new JsonObject();
                json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnGetGameInvitableFriendsError");
                json.addProperty(CGWrapperUtils.ERROR, cgError.toJsonString());
                UnitSendMessage(json.toString());
            }
        });
    }

    /**
     * Logs the name at debug level, then forwards the event with no parameters.
     */
    public static void logEvent(String eventName) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "" + eventName);
        CGFacebookHelper.getInstance().logEvent(eventName);
    }

    /**
     * Converts a flat JSON object string into a String map for the helper. A null or empty
     * paramJSON sends the event with a null map instead.
     */
    public static void logEvent(String eventName, String paramJSON) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "eventname:" + eventName + "paramJSON:" + paramJSON);
        if (TextUtils.isEmpty(paramJSON)) {
            CGFacebookHelper.getInstance().logEvent(eventName, null);

        } else {
            HashMap<String, String> param = new HashMap<String, String>();
            try {
                JSONObject jsonObject = new JSONObject(paramJSON);
                Iterator<String> it = jsonObject.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    // getString turns each value into text, so {"level":3,"win":true} becomes
                    // level="3" and win="true", and nested objects arrive as their JSON text.
                    String value = jsonObject.getString(key);
                    param.put(key, value);
                }
                CGFacebookHelper.getInstance().logEvent(eventName, param);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Uses the same parameter conversion as logEvent. totalMoney and currency pass through as
     * strings for the helper to interpret, and a parse failure drops the purchase the same way.
     */
    public static void logPurchase(String totalMoney, String currency, String paramJSON) {


        // An empty or null paramJSON still logs the purchase, with a null parameter map.
        if (TextUtils.isEmpty(paramJSON)) {

            CGFacebookHelper.getInstance().logPurchase(totalMoney, currency, null);
        } else {
            HashMap<String, String> param = new HashMap<String, String>();
            try {
                JSONObject jsonObject = new JSONObject(paramJSON);
                Iterator<String> it = jsonObject.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    String value = jsonObject.getString(key);
                    param.put(key, value);
                }
                CGFacebookHelper.getInstance().logPurchase(totalMoney, currency, param);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Requests a single permission by wrapping it in a one-element list. Both outcomes echo the
     * permission in MESSAGE, so Unity can tell which request finished when several are pending.
     */
    public static void askPermission(final String permission) {
        LogUtil.terminal(LogUtil.LogType.d, null, "", "askPermission:" + permission);
        CGFacebookHelper.getInstance().askPermission(Arrays.asList(permission), new OnFacebookAskPermissionListener() {
            @Override
            public void onSuccess() {
                JsonObject json = new JsonObject();
                json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnFacebookAskPermissionSuccess");
                json.addProperty(CGWrapperUtils.MESSAGE, permission);

                UnitSendMessage(json.toString());
            }

            @Override
            public void onError(CGError error) {
                JsonObject json = new JsonObject();

                json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnFacebookAskPermissionFail");
                json.addProperty(CGWrapperUtils.MESSAGE, permission);
                json.addProperty(CGWrapperUtils.ERROR, error.toJsonString());

                UnitSendMessage(json.toString());
            }
        });
    }

    /**
     * Looks up users linked to the player's Facebook friends and sends their JSON array text as
     * OnGetFacebookGetGameFriendsFpid, or the helper's error as
     * OnGetFacebookGetGameFriendsFpidError.
     */
    public static void getFpUsersByFBFriends() {

        CGFacebookHelper.getInstance().getFpUsersFromFbFriends(new CGFacebookHelper.onFbFriendsGetFpids() {
            @Override
            public void onFail(CGError cgError) {
                JsonObject json = new JsonObject();
                json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnGetFacebookGetGameFriendsFpidError");
                json.addProperty(CGWrapperUtils.ERROR, cgError.toJsonString());

                UnitSendMessage(json.toString());
            }

            @Override
            public void onSuccess(JSONArray fpJsonArray) {
                // A null result becomes an empty array, so Unity receives "[]" rather than a null
                // MESSAGE value.
                if (fpJsonArray == null) {
                    fpJsonArray = new JSONArray();
                }
                LogUtil.terminal(LogUtil.LogType.d, null, "OnGetFacebookGetGameFriendsFpid", "fpuser:" + fpJsonArray.toString());

                JsonObject json = new JsonObject();
                json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnGetFacebookGetGameFriendsFpid");
                json.addProperty(CGWrapperUtils.MESSAGE, fpJsonArray.toString());

                UnitSendMessage(json.toString());
            }
        });
    }

    /**
     * The one synchronous query in this class: it returns the helper's answer directly instead of
     * sending a message.
     */
    public static boolean hasPermission(String permission) {
        LogUtil.terminal(LogUtil.LogType.d, null, "", "hasPermission:" + permission);
        return CGFacebookHelper.getInstance().hasPermission(permission);

    }

    /**
     * Two-step share: the picker runs first, and only if it yields a context Uri is the multi-link
     * share sent to that context with title, content and payLoad.
     */
    public static void launchPicker(final String title, final String content, final String payLoad) {
        CGFacebookHelper.getInstance().launchPicker(new CGFacebookHelper.LaunchPickerCallback() {
            @Override
            public void success(Uri contextUri) {
                CGFacebookHelper.getInstance().shareMultipleLinkUri(contextUri, title, content, payLoad, new OnFacebookShareListener() {
                    @Override
                    public void onSuccess(String postId) {
                        JsonObject json = new JsonObject();

                        json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnShareSuccess");
                        json.addProperty("post_id", postId);

                        UnitSendMessage(json.toString());
                    }

                    @Override
                    public void onError(CGError cgError) {
                        JsonObject json = new JsonObject();

                        json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnShareError");
                        json.addProperty(CGWrapperUtils.ERROR, cgError.toJsonString());

                        UnitSendMessage(json.toString());
                    }
                });
            }

            // A picker failure uses the same OnShareError handler as a failed share, so Unity sees
            // a single error path for both stages.
            @Override
            public void failed(CGError cgError) {
                JsonObject json = new JsonObject();

                json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnShareError");
                json.addProperty(CGWrapperUtils.ERROR, cgError.toJsonString());

                UnitSendMessage(json.toString());
            }

        });


    }

    /**
     * Receives the outcome of getPayload and is registered with the helper only in setDelegate.
     * Its handler names start with a lowercase letter (onGetPayloadSuccess, onGetPayloadFailed),
     * unlike the other messages, and the Unity side must match them exactly.
     */
    private static CGFacebookHelper.Delegate delegate = new CGFacebookHelper.Delegate() {
        @Override
        public void onGetPayloadSuccess(String payLoad) {
            JsonObject json = new JsonObject();
            json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "onGetPayloadSuccess");
            json.addProperty("payload", payLoad);

            UnitSendMessage(json.toString());

        }

        @Override
        public void onGetPayloadFailed(CGError cgError) {

            JsonObject json = new JsonObject();
            json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "onGetPayloadFailed");
            json.addProperty(CGWrapperUtils.ERROR, cgError.toJsonString());

            UnitSendMessage(json.toString());

        }
    };

    private static OnFacebookShareListener shareListener = new OnFacebookShareListener() {
        @Override
        public void onSuccess(String postId) {
            JsonObject json = new JsonObject();

            json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnShareSuccess");
            json.addProperty("post_id", postId);

            UnitSendMessage(json.toString());
        }

        @Override
        public void onError(CGError cgError) {
            JsonObject json = new JsonObject();

            json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnShareError");
            json.addProperty(CGWrapperUtils.ERROR, cgError.toJsonString());

            UnitSendMessage(json.toString());
        }
    };

    /**
     * Call this before any method whose result Unity needs: it stores the receiver used by
     * UnitSendMessage and registers delegate with the helper. Calling it again replaces the
     * receiver, and passing null makes later messages only log an error.
     */
    public static void setDelegate(CGSDKUnityCallBack unityCallBack) {

        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG
                , String.format("unity setDelegate unityCallBack:%s"
                        , unityCallBack != null ? "non-null" : "null"));

        // The receiver is stored before the delegate is registered, so any payload result the
        // helper reports after registration already finds it set.
        internlUnityCallback = unityCallBack;
        CGFacebookHelper.getInstance().setDelegate(delegate);

    }

    /**
     * Asks FacebookAnonymousIdProvider for the anonymous ID. Its error type is CGSDKError rather
     * than CGError, but it is serialized the same way through toJsonString.
     */
    public static void requestAnonymousId() {
        FacebookAnonymousIdProvider.requestAnonymousId(new FacebookAnonymousIdProvider.AnonIdCallback() {
            @Override
            public void onRequestAnonymousIdCompleted(String anonymousId) {
                JsonObject json = new JsonObject();
                json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnRequestAnonymousIdCompleted");
                json.addProperty("anonymousId", anonymousId);
                UnitSendMessage(json.toString());
            }

            @Override
            public void onRequestAnonymousIdFailed(CGSDKError error) {
                JsonObject json = new JsonObject();
                json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnRequestAnonymousIdFailed");
                json.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                UnitSendMessage(json.toString());
            }
        });
    }


    /**
     * Single exit point for every message in this class. Delivery runs inside
     * CGWrapperUtils.runInMain, and the receiver field is checked only when that runnable
     * executes.
     */
    public static void UnitSendMessage(String result) {

        CGWrapperUtils.runInMain(new Runnable() {
            @Override
            public void run() {

                // The log line records the thread name, which shows where runInMain actually ran
                // the delivery.
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG
                        , String.format("unity UnitSendMessage:%s ,currentThread:%s"
                                , result, Thread.currentThread().getName()));

                if (internlUnityCallback != null) {
                    internlUnityCallback.onCommonResult(result);
                } else {
                    // With no receiver set, the message is logged at error level and dropped; it
                    // is not kept for later delivery.
                    LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG
                            , String.format("[CGError] callback is null,unity UnitSendMessage:%s ,currentThread:%s"
                                    , result, Thread.currentThread().getName()));
                }
            }
        });

    }

}
