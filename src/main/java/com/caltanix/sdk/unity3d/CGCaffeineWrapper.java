/*
 * Connects Unity to push notification features: clearing received notifications, checking or
 * opening notification permission settings, and relaying push events. setDelegate stores the
 * shared static callback and registers a listener that encodes each push event as a JSON message.
 * Each message goes to UnitSendMessage, which calls the callback directly on the current thread.
 * Permission state is sent as a number, 3 for enabled and 2 for not enabled, both in the query
 * result and in the listener event.
 */
package com.caltanix.sdk.unity3d;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.caffeine.CGCaffeine;
import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.google.gson.JsonObject;

import java.util.Locale;

public class CGCaffeineWrapper {
    private static final String LOG_TAG = "CGCaffeineWrapper";

    /** push notification delegate unity callback */
    public static CGSDKUnityCallBack internlUnityCallback;

    /**
     * Delivers on the caller's thread with no switch to the main thread. When the callback is
     * null, the message is logged and then discarded.
     */
    public static void UnitSendMessage(final CGSDKUnityCallBack cgunitycallBack,
                                       final String result) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                String.format(Locale.getDefault(), "unity UnitSendMessage:%s ,currentThread:%s",
                        result, Thread.currentThread().getName()));
        if (cgunitycallBack != null) {
            cgunitycallBack.onCommonResult(result);
        }
    }

    public static void clearAllReceivedNotifications() {
        CGCaffeine.clearAllReceivedNotifications(ContextConstantUtils.getActiveContext());
    }

    /**
     * Answers through the callback rather than a return value: enabled notifications give status 3
     * and disabled give 2, tagged OnGetNotificationAuthorizationStatus.
     */
    public static void getAppNotificationAuthorizationStatus() {
        JsonObject result = new JsonObject();
        int status = DeviceUtils.isNotificationEnabled(ContextConstantUtils.getCurrentActivity()) ? 3 : 2;
        result.addProperty("callback_function_name", "OnGetNotificationAuthorizationStatus");
        result.addProperty("status", status);
        UnitSendMessage(internlUnityCallback, result.toString());
    }

    /**
     * Performs the same permission check but returns the result directly as a boolean, for callers
     * that do not need a callback round trip.
     */
    public static boolean isNotificationStatus(){
        return DeviceUtils.isNotificationEnabled(ContextConstantUtils.getCurrentActivity());
    }

    public static void setDelegate(final CGSDKUnityCallBack unityCallBack) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                String.format(Locale.getDefault(), "unity setDelegate unityCallBack:%s",
                        unityCallBack != null ? "non-null" : "null"));
        // Each listener method reads this field when it fires, so the callback must be set before
        // events arrive.
        internlUnityCallback = unityCallBack;

        CGCaffeine.registerPushNotificationListener(new CGCaffeine.OnReceivePushNotificationListener() {
            @Override
            public void onNotificationAuthorizationStatus(boolean isAllow) {
                JsonObject result = new JsonObject();
                // Uses the same 3/2 mapping as getAppNotificationAuthorizationStatus, so Unity can
                // handle the query result and change events the same way.
                int status = isAllow ? 3 : 2;
                result.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnNotificationAuthorizationStatus");
                result.addProperty("status", status);
                UnitSendMessage(internlUnityCallback, result.toString());
            }

            @Override
            public void onPushNotificationClickBack(String notificationOpenedResult) {
                JsonObject result = new JsonObject();
                result.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnPushNotificationClickBack");
                result.addProperty("pushMessage", notificationOpenedResult);
                UnitSendMessage(internlUnityCallback, result.toString());
            }

            @Override
            public void onPushRegisterReady(boolean isReadyRegist, String pushToken) {
                JsonObject result = new JsonObject();
                result.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnSdkPushRegisterReadyMessage");
                // The readiness flag and push token are forwarded as received.
                result.addProperty("isRegister", isReadyRegist);
                result.addProperty("pushToken", pushToken);
                UnitSendMessage(internlUnityCallback, result.toString());
            }

            @Override
            public void onReceivePushNotification(String channel, boolean isAppActive, String message) {
                JsonObject result = new JsonObject();
                // The app state is 1 when the app was active when the message arrived, and 2
                // otherwise.
                int appState = isAppActive ? 1 : 2;
                result.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnSdkReceiveNotificationMessage");
                result.addProperty("channel", channel);
                result.addProperty("appState", appState);
                result.addProperty(CGWrapperUtils.MESSAGE, message);
                UnitSendMessage(internlUnityCallback, result.toString());
            }
        });
    }

    public static void showNotificationSettings() {
        // Requires a current activity in order to open the notification settings screen.
        DeviceUtils.gotoNotificationSetting(ContextConstantUtils.getCurrentActivity());
    }
}
