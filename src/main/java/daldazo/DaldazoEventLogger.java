/*
 * Routes DALDAZO events to a debug-level rum log record and, for login, change, logout, unbind and
 * delete events, to the presenter's account-key callback. It also sends BI analytics events by
 * invoking methods on a class looked up by name through reflection, and pairs each of those with a
 * local log line.
 */
package daldazo;

import strings.StringTable;

import android.text.TextUtils;

import com.caltanix.sdk.error.CGSDKError;
import com.caltanix.sdk.social.daldazo.CGDaldazoPresenter;
import com.caltanix.sdk.social.daldazo.DALDAZOConstants;
import com.caltanix.sdk.social.daldazo.api.DALDAZOAccountKey;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.StringUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import logging.CgsidLogger;

/**
 * DALDAZO 事件分发器。
 */
public class DaldazoEventLogger {
    /**
     * Used as the tag for every log record and log line written here.
     */
    public static final String TAG = "b";

    /**
     * Eager singleton built when the class loads; the private constructor keeps it the only
     * instance.
     */
    private static final DaldazoEventLogger INSTANCE = new DaldazoEventLogger();

    private DaldazoEventLogger() {}

    public static DaldazoEventLogger getInstance() {
        return INSTANCE;
    }

    /**
     * Logs first whatever the name, then maps the name to an account key, e.g. "WEB_LOGINED" gives
     * DALDAZOAccountKeyEventLogined; names not listed, such as "CGS_INFO_UPDATED", are only
     * logged.
     */
    private void dispatchEvent(String eventName, JsonObject eventData, CGSDKError error) {
        reportLog(eventName, eventData, error);

        if ("CACHE_LOGINED".equals(eventName) || "AUTO_LOGINED".equals(eventName) || "WEB_LOGINED".equals(eventName)) {
            CGDaldazoPresenter.getInstance().onAccountKeyEvent(DALDAZOAccountKey.DALDAZOAccountKeyEventLogined);
        } else if ("CHANGE_LOGINED".equals(eventName)) {
            CGDaldazoPresenter.getInstance().onAccountKeyEvent(DALDAZOAccountKey.DALDAZOAccountKeyEventChanged);
        } else if ("LOGOUT_DALDAZO".equals(eventName)) {
            CGDaldazoPresenter.getInstance().onAccountKeyEvent(DALDAZOAccountKey.DALDAZOAccountKeyEventLogout);
        } else if ("UNBINDED_DALDAZO".equals(eventName)) {
            CGDaldazoPresenter.getInstance().onAccountKeyEvent(DALDAZOAccountKey.DALDAZOAccountKeyEventUnbinded);
        } else if ("DELETED_DALDAZO".equals(eventName)) {
            CGDaldazoPresenter.getInstance().onAccountKeyEvent(DALDAZOAccountKey.DALDAZOAccountKeyEventDeleted);
        }
    }

    /**
     * Static, so other classes can log without the instance. Every record gets this tag, the
     * DALDAZO module as module and sub-module, type rum, level d, and the event name as method
     * name.
     */
    public static void reportLog(String methodName, JsonObject jsonObject, CGSDKError cgsdkError) {
        CGNormalReportLog.Builder builder = new CGNormalReportLog.Builder(TAG, CGBaseLogBean.DALDAZO_MODULE)
                .subModule(CGBaseLogBean.DALDAZO_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName(methodName);

        // A null body becomes an empty object, so the logged body is at least "{}".
        if (jsonObject == null) {
            jsonObject = new JsonObject();
        }

        if (cgsdkError != null) {
            builder.errorCode(cgsdkError.getUniCode());
            // Adds the error JSON to the caller's own object, since jsonObject is the same
            // reference that was passed in.
            jsonObject.addProperty(StringTable.lookup(136), cgsdkError.toJsonString());
        }

        builder.logs(jsonObject.toString());
        LogUtil.terminal(builder.build());
    }

    private void sendBiEvent(String activityShow, String jsonStr) {
        // The target class and method are found by name at call time through ReflectionUtils.
        ReflectionUtils.invokeInstanceMethod("com.caltanix.sdk.bi.CGBi",
                "sendEventToSDKCollection",
                new Class[]{String.class, String.class},
                new Object[]{activityShow, jsonStr});
    }

    private void sendClickEvent(String clickEvent, String extraDataStr) {
        ReflectionUtils.invokeInstanceMethod("com.caltanix.sdk.bi.CGBi",
                "sendCGSIDDPClick",
                new Class[]{String.class, String.class},
                new Object[]{clickEvent, extraDataStr});
    }

    public void logEvent(String eventName, JsonObject eventData) {
        dispatchEvent(eventName, eventData, null);
    }

    public void logEventWithError(String eventName, JsonObject eventData, CGSDKError cgsdkError) {
        dispatchEvent(eventName, eventData, cgsdkError);
    }

    /**
     * Any parse failure, including valid JSON that is not an object such as "[1]", falls back to
     * an empty object, so the event is still dispatched and logged.
     */
    public void logEventJson(String eventName, String jsonStr) {
        JsonObject json;
        try {
            json = JsonParser.parseString(jsonStr).getAsJsonObject();
        } catch (Exception e){
            json = new JsonObject();
        }
        dispatchEvent(eventName, json, null);
    }

    public void reportResourceLoadError(String daldazo, int errorCode) {
        JsonObject cgParams = new JsonObject();
        // Values are sent as strings, e.g. error code 404 becomes "404" and a non-empty daldazo
        // gives "true".
        cgParams.addProperty("error_code", String.valueOf(errorCode));
        cgParams.addProperty("daldazo_login_status", String.valueOf(!TextUtils.isEmpty(daldazo)));
        cgParams.addProperty("daldazo", StringUtils.convertNullToEmpty(daldazo));
        cgParams.addProperty("sdk_daldazo_version", DALDAZOConstants.WEB_VERSION);
        // Sends a single BI event; the CgsidLogger call only writes a local log line.
        sendBiEvent("daldazo_sdk_resource_load_error", cgParams.toString());
        CgsidLogger.log(TAG, "resourceLoadError", "daldazo open page button click");
    }

    /**
     * Sends two events for one click: a click event, then a BI entrance event that also carries
     * the web version. For a null or empty daldazo both report the login status as false.
     */
    public void reportEntranceClick(String daldazo) {
        JsonObject cgParams = new JsonObject();
        // Added as a JSON boolean (true), while the entrance event below sends the same status as
        // the string "true".
        cgParams.addProperty("daldazo_login_status", !TextUtils.isEmpty(daldazo));
        cgParams.addProperty("daldazo", StringUtils.convertNullToEmpty(daldazo));
        sendClickEvent("daldazo_button_click", cgParams.toString());

        JsonObject cgParams2 = new JsonObject();
        cgParams2.addProperty("daldazo_login_status", String.valueOf(!TextUtils.isEmpty(daldazo)));
        cgParams2.addProperty("daldazo", StringUtils.convertNullToEmpty(daldazo));
        cgParams2.addProperty("sdk_daldazo_version", DALDAZOConstants.WEB_VERSION);
        sendBiEvent("daldazo_sdk_entrance_click", cgParams2.toString());
        CgsidLogger.log(TAG, "sendOpenPageButtonClick", "daldazo open page button click");
    }
}
