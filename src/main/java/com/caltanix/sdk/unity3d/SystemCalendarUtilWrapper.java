/*
 * Lets Unity add a calendar event without user interaction: addEventSilent turns a JSON string
 * into an event bean, hands it to CGSystemCalendarUtils with the active context, and reports
 * success or failure back to Unity as JSON. The callback set by setDelegate is looked up only when
 * the result arrives.
 */
package com.caltanix.sdk.unity3d;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.error.CGSDKError;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.calendar.CGCalendarCallback;
import com.caltanix.sdk.utils.calendar.CGSSilentCalendarEventBean;
import com.caltanix.sdk.utils.calendar.CGSystemCalendarUtils;
import com.google.gson.JsonObject;

import java.util.Locale;

public class SystemCalendarUtilWrapper implements Proguard {

    private static final String LOG_TAG = "SystemCalendarUtilWrapper";

    /**
     * Read when a result arrives rather than when addEventSilent is called, so a callback set
     * after the call still receives results that come in later.
     */
    public static CGSDKUnityCallBack internlUnityCallback;
    /**
     * Local key names, separate from the CGWrapperUtils constants; Unity must read calendar
     * results using exactly these strings.
     */
    public static String CALLBACK_FUNCTION_NAME = "callback_function_name";
    public static String MESSAGE = "message";
    public static String ERROR = "error";

    /**
     * Takes the callback as a parameter, so the value it uses is the one stored at the moment the
     * message is sent.
     */
    public static void UnitSendMessage(CGSDKUnityCallBack callback, String value) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                String.format(Locale.getDefault(), "unity UnitSendMessage:%s ,currentThread:%s",
                        value, Thread.currentThread().getName()));
        if (callback != null) {
            callback.onCommonResult(value);
        }
    }

    public static void setDelegate(final CGSDKUnityCallBack callback) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                String.format(Locale.getDefault(), "unity setDelegate unityCallBack:%s", callback != null ? "non-null" : "null"));
        internlUnityCallback = callback;

    }


    public static void addEventSilent(final String content) {
        CGSSilentCalendarEventBean calendarEvent = CGSSilentCalendarEventBean.fromJson(content);
        CGSystemCalendarUtils.getInstance().addEventSilent(ContextConstantUtils.getActiveContext(), calendarEvent, new CGCalendarCallback() {
            @Override
            public void onError(CGSDKError sdkError) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CALLBACK_FUNCTION_NAME, "OnAddEventSilentFailed");
                // A failure with no error object sends only the OnAddEventSilentFailed name.
                if (sdkError != null) {
                    jsonObject.addProperty(ERROR, sdkError.toJsonString());
                }

                UnitSendMessage(internlUnityCallback, jsonObject.toString());
            }

            @Override
            public void onSuccess() {
                // Success carries no data beyond the function name.
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CALLBACK_FUNCTION_NAME, "OnAddEventSilentSucceeded");

                UnitSendMessage(internlUnityCallback, jsonObject.toString());
            }
        });
    }
}
