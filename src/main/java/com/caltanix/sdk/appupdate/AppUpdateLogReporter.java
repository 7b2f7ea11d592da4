/*
 * Builds RUM event-report log records for the app update flow and hands them to
 * LogUtil.traceEvent. The four package-private entry points each fix an event stage and a default
 * log level, then funnel into one private builder that adds optional JSON parameters and error
 * details. Exceptions thrown while building or sending a record are caught and written to the
 * terminal log as a warning, so a reporting failure does not interrupt the update flow.
 */
package com.caltanix.sdk.appupdate;

import android.util.Log;

import com.caltanix.sdk.error.CGSDKError;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGEventReportLog;
import com.google.gson.JsonObject;

final class AppUpdateLogReporter {

    /**
     * Any non-null error raises the level to e, whatever the stage's default, so reportRecord with
     * an error is logged at error level. Data is serialized with toString and attached only when
     * present.
     */
    private static void reportEvent(String eventName, String source, String method,
                                    JsonObject data, String message,
                                    CGLog.EventType stage, CGLog.LogLevel level, CGSDKError error) {
        try {
            CGEventReportLog.Builder builder = new CGEventReportLog.Builder(
                    source, CGBaseLogBean.CORE_MODULE, eventName)
                    .eventType(stage)
                    .methodName(method)
                    .logType(CGLog.LogType.rum)
                    .logLevel(error != null ? CGLog.LogLevel.e : level)
                    .logs(message);
            if (data != null) {
                builder.eventParams(data.toString());
            }
            if (error != null) {
                // The error travels twice: as its JSON string in errorCause and as its getUniCode
                // value in errorCode.
                builder.errorCause(error.toJsonString())
                        .errorCode(error.getUniCode());
            }
            LogUtil.traceEvent(builder.build());
        } catch (Exception e) {
            // The stack trace is logged under the caller's source tag at warning level instead of
            // being rethrown.
            LogUtil.terminal(LogUtil.LogType.w, source,
                    "reportEvent failed: " + Log.getStackTraceString(e));
        }
    }

    static void reportBegin(String eventName, String source, String method,
                            JsonObject data, String message) {
        reportEvent(eventName, source, method, data, message,
                CGLog.EventType.begin, CGLog.LogLevel.d, null);
    }

    static void reportRecord(String eventName, String source, String method,
                             JsonObject data, String message, CGSDKError error) {
        reportEvent(eventName, source, method, data, message,
                CGLog.EventType.record, CGLog.LogLevel.d, error);
    }

    static void reportFail(String eventName, String source, String method,
                           JsonObject data, String message, CGSDKError error) {
        // Failures default to level e, while begin, record and success default to d.
        reportEvent(eventName, source, method, data, message,
                CGLog.EventType.fail, CGLog.LogLevel.e, error);
    }

    static void reportSuccess(String eventName, String source, String method,
                              JsonObject data, String message) {
        reportEvent(eventName, source, method, data, message,
                CGLog.EventType.success, CGLog.LogLevel.d, null);
    }
}
