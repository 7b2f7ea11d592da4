/*
 * Connects Unity to the Helpshift support helper. Display calls pass straight through, while
 * unread-count results come back asynchronously and are turned into JSON messages for the Unity
 * receiver. setDelegate stores the receiver and registers the one static UnreadCountDelegate with
 * the helper; this class registers it nowhere else, so unread counts reach Unity through it only
 * after setDelegate. Cached and server counts are sent under the same handler name and key, so the
 * receiver cannot tell which source produced a count. Every callback here checks the stored
 * receiver and, when it is null, logs an error instead of sending.
 */
package com.caltanix.sdk.unity3d;

import android.text.TextUtils;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.support.helpshift.CGHelpshiftHelper;
import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.utils.LogUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;

import org.json.JSONObject;

public class CGHelpshiftWrapper {
    private static String LOG_TAG = "CGHelpshiftWrapper";
    /**
     * Receiver shared by the count delegate and the web-view callback; it is null until
     * setDelegate runs.
     */
    private static CGSDKUnityCallBack callBack;
    /**
     * Created once at class load and reused, so each setDelegate call hands the helper this same
     * object.
     */
    private static CGHelpshiftHelper.UnreadCountDelegate delegate = new CGHelpshiftHelper.UnreadCountDelegate() {
        @Override
        public void unreadCacheCount(int hsCacheCount) {
            if (callBack != null) {
                JsonObject callbackObj = new JsonObject();
                callbackObj.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "fpDidReceiveUnreadMessagesCount");
                callbackObj.addProperty("hsMessagesCount", hsCacheCount);
                LogUtil.terminal(
                        LogUtil.LogType.d,
                        null,
                        LOG_TAG,
                        String.format("fpDidReceiveUnreadMessagesCount success :%s", callbackObj.toString())
                );
                CGWrapperUtils.UnitSendMessage(callBack ,callbackObj.toString());
            } else {
                LogUtil.terminal(
                        LogUtil.LogType.e,
                        null,
                        LOG_TAG,
                        "fpDidReceiveUnreadMessagesCount success ,but callback is null"
                );
            }

        }

        @Override
        public void unreadServerCount(int hsCardCount) {
            if (callBack != null) {
                JsonObject callbackObj = new JsonObject();
                callbackObj.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "fpDidReceiveUnreadMessagesCount");
                callbackObj.addProperty("hsMessagesCount", hsCardCount);
                LogUtil.terminal(
                        LogUtil.LogType.d,
                        null,
                        LOG_TAG,
                        String.format("fpDidReceiveUnreadMessagesCount success :%s", callbackObj.toString())
                );
                CGWrapperUtils.UnitSendMessage(callBack ,callbackObj.toString());
            } else {
                LogUtil.terminal(
                        LogUtil.LogType.e,
                        null,
                        LOG_TAG,
                        "fpDidReceiveUnreadMessagesCount success ,but callback is null"
                );
            }
        }
    };

    /**
     * The flag is passed unchanged to the helper; any count comes back through the registered
     * delegate, not as a return value.
     */
    public static void RequestUnreadMessageCount(boolean serverReturn) {
        LogUtil.terminal(
                LogUtil.LogType.d,
                null,
                LOG_TAG,
                String.format("unity RequestUnreadMessageCount unityCallBack")
        );
        CGHelpshiftHelper.getInstance().RequestUnreadMessageCount(serverReturn);
    }


    public static void requestUnreadMessageCountWithWebView() {
        LogUtil.terminal(
                LogUtil.LogType.d,
                null,
                LOG_TAG,
                String.format("unity requestUnreadMessageCountWithWebView unityCallBack")
        );
        // This result has its own handler name, shared by success and failure; the receiver tells
        // the two apart by whether the message field or the error field is present.
        CGHelpshiftHelper.getInstance().requestUnreadMessageCountWithWebView(new CGCallback() {
            @Override
            public void onSuccess(JSONObject param) {
                if (callBack != null) {
                    JsonObject callbackObj = new JsonObject();
                    callbackObj.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnRequestUnreadMessageCountWithWebView");
                    // The helper's JSONObject is embedded as text, so the receiver must parse the
                    // message field again.
                    callbackObj.addProperty(CGWrapperUtils.MESSAGE, param.toString());
                    LogUtil.terminal(
                            LogUtil.LogType.d,
                            null,
                            LOG_TAG,
                            String.format("fpDidReceiveUnreadMessagesCount success :%s", callbackObj.toString())
                    );
                    CGWrapperUtils.UnitSendMessage(callBack ,callbackObj.toString());
                } else {
                    LogUtil.terminal(
                            LogUtil.LogType.e,
                            null,
                            LOG_TAG,
                            "fpDidReceiveUnreadMessagesCount success ,but callback is null"
                    );
                }
            }

            @Override
            public void onError(CGError error) {
                if (callBack != null) {
                    JsonObject callbackObj = new JsonObject();
                    callbackObj.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnRequestUnreadMessageCountWithWebView");
                    callbackObj.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                    LogUtil.terminal(
                            LogUtil.LogType.d,
                            null,
                            LOG_TAG,
                            String.format("fpDidReceiveUnreadMessagesCount success :%s", callbackObj.toString())
                    );
                    CGWrapperUtils.UnitSendMessage(callBack ,callbackObj.toString());
                } else {
                    LogUtil.terminal(
                            LogUtil.LogType.e,
                            null,
                            LOG_TAG,
                            "fpDidReceiveUnreadMessagesCount success ,but callback is null"
                    );
                }
            }
        });
    }


    /**
     * Parses a JSON object string into a map from each top-level key to its Gson JsonElement, e.g.
     * {"vip":true,"level":5} becomes vip to JsonPrimitive(true) and level to JsonPrimitive(5);
     * values are not unwrapped into plain Java types.
     */
    public static void setCustomTags(String strTag) {
        HashMap<String, Object> tagMap = new HashMap<>();
        if (!TextUtils.isEmpty(strTag)) {
            LogUtil.terminal(
                    LogUtil.LogType.e,
                    null,
                    "CGHelpshiftWrapper",
                    "setCustomTags strTag" + strTag
            );

            // JsonParser throws JsonSyntaxException on malformed text, and getAsJsonObject throws
            // IllegalStateException when the top level is an array or primitive; neither is caught
            // here, so both propagate to the caller.
            JsonObject tagJsonObj = JsonParser.parseString(strTag).getAsJsonObject();
            for (String key : tagJsonObj.keySet()) {
                tagMap.put(key , tagJsonObj.get(key));
            }
            // An object without keys, such as "{}", leaves the map empty, so the helper is never
            // called with an empty map.
            if (!tagMap.isEmpty()) {
                CGHelpshiftHelper.getInstance().setCustomTags(tagMap);
            }

        } else {
            LogUtil.terminal(
                    LogUtil.LogType.e,
                    null,
                    "CGHelpshiftWrapper",
                    "setCustomTags has null strTag"
            );
        }
    }


    public static void setCustomTheme(String strTheme) {
        CGHelpshiftHelper.getInstance().setCustomTheme(strTheme);
    }


    public static void setDelegate(CGSDKUnityCallBack unityCallBack) {
        LogUtil.terminal(
                LogUtil.LogType.d,
                null,
                LOG_TAG,
                String.format("unity setDelegate unityCallBack:%s", unityCallBack != null ? "non-null" : "null")
        );
        callBack = unityCallBack;
        // Registers the same static delegate on every call; only the receiver swap above changes
        // where counts go.
        CGHelpshiftHelper.getInstance().setDelegate(delegate);
    }


    public static void showConversation() {
        CGHelpshiftHelper.getInstance().showConversation();
    }


    public static void showFAQs() {
        CGHelpshiftHelper.getInstance().showFAQs();
    }


    public static void showFaqsWithWebChat() {
        // The Unity-facing name differs from the helper method it invokes, showFaqsWithWebView.
        CGHelpshiftHelper.getInstance().showFaqsWithWebView();
    }
}
