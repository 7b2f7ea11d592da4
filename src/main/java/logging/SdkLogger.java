/*
 * Each public log method fixes an event type, a level and a message, then calls log. log formats
 * one line and sends it under module "sdk", with className as the entry's class tag. The trace
 * methods wrap RumSpanUtil with one fixed key, and the span-id getters read the current ids with a
 * null module.
 */
package logging;

import com.caltanix.sdk.error.CGSDKError;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.RumSpanUtil;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import serialization.JsonFieldName;

/**
 * The SDK's structured log of one operation: a request, its response, its failure or exception,
 * or a plain console line, each under the operation's tag, with its attributes as JSON. Goes to
 * LogUtil.terminal. startTrace and endTrace open and close a RUM span around an operation; its ids
 * go with the requests made inside it.
 */
public final class SdkLogger {

    private static final String MODULE = "sdk";
    private static final String TRACE_KEY = "sdk_logger_trace";
    /**
     * Gson names fields through JsonFieldName.NAMING, so attributes and extra are written under
     * those names rather than the Java field names.
     */
    private static final Gson GSON = new GsonBuilder().setFieldNamingStrategy(JsonFieldName.NAMING).create();

    private SdkLogger() {
    }

    public static void logConsole(String tag, String className, String method, Object attributes, String message,
                                  CGLog.EventType eventType, CGLog.LogLevel level, Object extra) {
        // A null level falls back to d. A null eventType is passed on, and log writes it as
        // "console".
        log(tag, className, method, attributes, message, eventType, level != null ? level : CGLog.LogLevel.d, extra);
    }

    public static void logRequest(String tag, String className, String method, Object attributes, Object extra) {
        log(tag, className, method, attributes, "request", CGLog.EventType.begin, CGLog.LogLevel.d, extra);
    }

    public static void logResponse(String tag, String className, String method, Object attributes, Object extra) {
        log(tag, className, method, attributes, "response", CGLog.EventType.success, CGLog.LogLevel.d, extra);
    }

    public static void logFailure(String tag, String className, String method, Object attributes, String message,
                                  CGSDKError error) {
        // Message "timeout" with a null error gives "timeout error:null". A null message leaves
        // only "error:" and the error's JSON.
        String text = (message != null ? message + " " : "") + "error:" + (error != null ? error.toJsonString() : "null");
        log(tag, className, method, attributes, text, CGLog.EventType.fail, CGLog.LogLevel.e, null);
    }

    public static void logException(String tag, String className, String method, Object attributes, String message,
                                    Object extra) {
        log(tag, className, method, attributes, message, CGLog.EventType.fail, CGLog.LogLevel.e, extra);
    }

    /**
     * startTrace and endTrace share TRACE_KEY, so endTrace closes the span that startTrace opened
     * under that key.
     */
    public static void startTrace() {
        RumSpanUtil.beginSpan(TRACE_KEY);
    }

    public static void endTrace() {
        RumSpanUtil.endSpan(TRACE_KEY);
    }

    public static String getSpanId() {
        return RumSpanUtil.currentSpanIdForModule(null);
    }

    public static String getParentSpanId() {
        return RumSpanUtil.currentParentSpanIdForModule(null);
    }

    private static void log(String tag, String className, String method, Object attributes, String message,
                            CGLog.EventType eventType, CGLog.LogLevel level, Object extra) {
        // Tag "Pay", event begin, message "request" and attributes {"a":1} give "[Pay] begin
        // request | attributes:{"a":1}". A null message, attributes or extra leaves its part out.
        StringBuilder text = new StringBuilder("[").append(tag).append("] ")
                .append(eventType != null ? eventType.name() : CGLog.EventType.console.name());
        if (message != null) {
            text.append(' ').append(message);
        }
        if (attributes != null) {
            text.append(" | attributes:").append(toJson(attributes));
        }
        if (extra != null) {
            text.append(" | extra:").append(toJson(extra));
        }
        LogUtil.terminal(new CGNormalReportLog.Builder(className, MODULE)
                .logLevel(level)
                .methodName(method)
                .logs(text.toString())
                .build());
    }

    /**
     * When Gson fails on a value, the value's String.valueOf form is logged instead, so a
     * serialization error does not stop the log line.
     */
    private static String toJson(Object value) {
        try {
            return GSON.toJson(value);
        } catch (Exception e) {
            return String.valueOf(value);
        }
    }
}
