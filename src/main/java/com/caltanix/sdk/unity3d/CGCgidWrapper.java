/*
 * Relays CGIdHelper account events to Unity. setDelegate stores the Unity callback, remembers the
 * current Activity weakly, and installs cgidHelperDelegate as the helper's listener. Each listener
 * method turns its event into a small JSON object whose CALLBACK_FUNCTION_NAME entry names the
 * Unity handler, then hands the string to UnitSendMessage, which delivers it on the main thread.
 * Until setDelegate has run, events find callBack null and are only logged. The remaining static
 * methods forward Unity requests (login, showing the UI, state queries) to CGIdHelper or
 * CGAccount.
 */
package com.caltanix.sdk.unity3d;

import android.app.Activity;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.CGAccount;
import com.caltanix.sdk.account.cgid.CGIdHelper;
import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.utils.LogUtil;
import com.google.gson.JsonObject;

import java.lang.ref.WeakReference;

public class CGCgidWrapper {

    private static String LOG_TAG = CGCgidWrapper.class.getSimpleName();

    // unity 通过此回调获取所有 android 侧返回结果
    private static CGSDKUnityCallBack callBack;
    /**
     * Held weakly so the bridge does not keep a finished Activity in memory. It stays null until
     * setDelegate runs, and in that case loginWithCgid falls back to runInMain.
     */
    private static WeakReference<Activity> activityWeakReference;

    /**
     * One listener object is shared by every setDelegate call. For example, CaltaNixUIClose(2)
     * becomes {CALLBACK_FUNCTION_NAME: "CaltaNixUIClose", "type": 2}, and Unity receives it as a
     * string.
     */
    private static CGIdHelper.CGIdCallback cgidHelperDelegate = new CGIdHelper.CGIdCallback() {
        @Override
        public void CaltaNixCgidInfo(String s) {
            // The JSON is built only when a Unity receiver exists. Otherwise the event is dropped
            // after an error log and is not replayed later.
            if (null != callBack) {
                JsonObject json = new JsonObject();
                json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "CaltaNixCgidInfo");
                json.addProperty("user_info", s);
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("CaltaNixCgidInfo success :%s", json.toString()));
                UnitSendMessage(json.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "CaltaNixCgidInfo success ,but callback is null");
            }
        }

        @Override
        public void CaltaNixCgidInited() {
            if (null != callBack) {
                JsonObject json = new JsonObject();
                json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "CaltaNixCgidInited");
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("CaltaNixCgidInited success :%s", json.toString()));
                UnitSendMessage(json.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "CaltaNixCgidInited success ,but callback is null");
            }
        }

        @Override
        public void CaltaNixCgidLogout(String s) {
            if (null != callBack) {
                JsonObject json = new JsonObject();
                json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "CaltaNixCgidLogout");
                // The logout payload carries its value under the key "fpid", not "user_info".
                json.addProperty("fpid", s);
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("CaltaNixCgidLogout success :%s", json.toString()));
                UnitSendMessage(json.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "CaltaNixCgidLogout success ,but callback is null");
            }
        }

        // A switch is sent with the same function name and "user_info" key as CaltaNixCgidInfo,
        // so on the Unity side it arrives as an info update.
        @Override
        public void CaltaNixCgidSwitch(String s) {
            if (null != callBack) {
                JsonObject json = new JsonObject();
                json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "CaltaNixCgidInfo");
                json.addProperty("user_info", s);
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("CaltaNixCgidInfo success :%s", json.toString()));
                UnitSendMessage(json.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "CaltaNixCgidInfo success ,but callback is null");
            }
        }

        @Override
        public void CaltaNixCgidUnreadCountRefreshed(int noticeUnreadCount, int vipChatUnreadCount) {
            if (null != callBack) {
                JsonObject json = new JsonObject();
                json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "CaltaNixCgidUnreadCountRefreshed");
                // Both counts go out as JSON numbers, so a refresh with 3 notices and 0 VIP chats
                // sends notice_unread_count 3 and vipchat_unread_count 0.
                json.addProperty("notice_unread_count", noticeUnreadCount);
                json.addProperty("vipchat_unread_count", vipChatUnreadCount);
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("CaltaNixCgidUnreadCountRefreshed success :%s", json.toString()));
                UnitSendMessage(json.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "CaltaNixCgidUnreadCountRefreshed success ,but callback is null");
            }
        }

        @Override
        public void CaltaNixUIClose(int type) {
            if (null != callBack) {
                JsonObject json = new JsonObject();
                json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "CaltaNixUIClose");
                json.addProperty("type", type);
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("CaltaNixUIClose success :%s", json.toString()));
                UnitSendMessage(json.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "CaltaNixUIClose success ,but callback is null");
            }
        }

        @Override
        public void CaltaNixUIShow(CGError cgError) {
            if (null != callBack) {
                JsonObject json = new JsonObject();
                json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "CaltaNixUIShow");
                // With a null cgError the message holds only the function name, so Unity can tell
                // the two cases apart only by whether the error field is present. The error itself
                // is embedded as a JSON string.
                if (cgError != null) {
                    json.addProperty(CGWrapperUtils.ERROR, cgError.toJsonString());
                }
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("CaltaNixUIShow success :%s", json.toString()));
                UnitSendMessage(json.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "CaltaNixUIShow success ,but callback is null");
            }
        }
    };

    public static void UnitSendMessage(final String result) {
        // Delivery is posted through runInMain, so the listener methods return before Unity sees
        // the message, and messages reach Unity on the main thread.
        CGWrapperUtils.runInMain(new Runnable() {
            @Override
            public void run() {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("unity UnitSendMessage:%s ,currentThread:%s", result, Thread.currentThread().getName()));
                // callBack is read again here because setDelegate can replace it between posting
                // and running. If it is null at this point, the message is dropped.
                if (null != callBack)
                    callBack.onCommonResult(result);
            }
        });
    }

    public static String getCgidUserData() {
        // Reads the helper's current info on each call; nothing is cached in this class.
        return CGIdHelper.getInstance().getCgidInfoOrEmpty().getUserData();
    }

    public static boolean isLogin() {
        return CGIdHelper.getInstance().isLoggedIn();
    }

    /**
     * The bind-or-login call runs on the UI thread of the Activity captured by setDelegate while
     * it is still alive; otherwise it is posted through runInMain.
     */
    public static void loginWithCgid(final String uid, final String accessToken) {
        Runnable loginRunnable = new Runnable() {
            @Override
            public void run() {
                CGAccount.getInstance().tryBindElseLoginCgid(uid, accessToken);
            }
        };
        // get() returns null once the Activity has been collected, which routes the login to
        // runInMain.
        Activity activity = activityWeakReference != null ? activityWeakReference.get() : null;
        if (activity != null) {
            activity.runOnUiThread(loginRunnable);
        } else {
            CGWrapperUtils.runInMain(loginRunnable);
        }
    }

    public static void setDelegate(CGSDKUnityCallBack unityCallBack) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("unity setDelegate unityCallBack:%s", unityCallBack != null ? "non-null" : "null"));
        // The Activity is captured when setDelegate is called, so a later login runs on the
        // Activity that was current then, not the one current when loginWithCgid runs.
        activityWeakReference = new WeakReference<>(ContextConstantUtils.getCurrentActivity());
        callBack = unityCallBack;
        // Registering after callBack is assigned means events raised right after registration
        // already find a receiver.
        CGIdHelper.getInstance().setListener(cgidHelperDelegate);
    }

    public static void startCgUI() {
        CGIdHelper.getInstance().showCgidUi();
    }
}
