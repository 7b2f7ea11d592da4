package com.caltanix.sdk.utils;

import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.LogParams;
import com.caltanix.sdk.utils.LogUtils.RumLog;
import com.caltanix.sdk.utils.LogUtils.RumSpanUtil;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGEventReportLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Entry point of SDK logging. Every line is turned into LogParams and written through RumLog,
 * which prints it with android.util.Log (errors always, other levels only while logging is on)
 * and reports rum-typed lines to CGRumProxy. Blacklist and debug switch live in RumLog too;
 * spans live in RumSpanUtil.
 */
public class LogUtil implements Proguard {

    /**
     * Levels of the plain terminal calls. Each maps to the CGLog.LogLevel of the same name.
     */
    public enum LogType {
        d,
        e,
        m,
        w
    }

    private static volatile boolean LOG = false;

    public static boolean isLOG() {
        return LOG;
    }

    /**
     * Switches terminal output for levels below error. RumLog keeps it forced on while the SDK
     * verify check runs.
     */
    public static void setLOG(boolean log) {
        LOG = log;
        RumLog.getInstance().setLog(log);
    }

    /**
     * Lines whose class name (the builder's first argument) equals key are still printed but no
     * longer reported to RUM.
     */
    public static void setRumBlackListKey(String key) {
        RumLog.getInstance().addDisabledReport(key);
    }

    public static void beginSpan(String key) {
        RumSpanUtil.beginSpan(key);
    }

    public static void endSpan(String key) {
        RumSpanUtil.endSpan(key);
    }

    /**
     * A log built with logType(rum) is also reported, unless it was built with isSend(false).
     */
    public static void terminal(CGNormalReportLog log) {
        RumLog.getInstance().logToTerminal(toParams(log, log.getLogs()));
    }

    /**
     * A plain terminal line; it is never reported to RUM.
     */
    public static void terminal(LogType type, String module, String tag, String msg) {
        LogParams params = new LogParams()
                .setClassName(tag)
                .setModule(module)
                .setLogLevel(type != null ? CGLog.LogLevel.valueOf(type.name()) : null)
                .setLog(String.valueOf(msg));
        RumLog.getInstance().logToTerminal(params);
    }

    public static void terminal(LogType type, String tag, String msg) {
        terminal(type, null, tag, msg);
    }

    /**
     * Stamps the event with the spans visible to its module, then logs its bracketed summary.
     */
    public static void traceEvent(CGEventReportLog log) {
        String module = log.getModule();
        String spanId = RumSpanUtil.currentSpanIdForModule(module);
        if (spanId != null) {
            log.setSpanId(spanId);
        }
        String parentSpanId = RumSpanUtil.currentParentSpanIdForModule(module);
        if (parentSpanId != null) {
            log.setParentSpanId(parentSpanId);
        }
        RumLog.getInstance().logToTerminal(toParams(log, log.getLogs()));
    }

    /**
     * head followed by the JSON indented over several lines. Text that is not a JSON object or
     * array is appended unchanged.
     */
    public static String getJsonFormate(String json, String head) {
        String message = json;
        try {
            Object value = new JSONTokener(json).nextValue();
            if (value instanceof JSONObject) {
                message = ((JSONObject) value).toString(4);
            } else if (value instanceof JSONArray) {
                message = ((JSONArray) value).toString(4);
            }
        } catch (Exception e) {
            // Not JSON: keep the text as it is.
        }
        return head + "\n" + message;
    }

    private static LogParams toParams(CGBaseLogBean log, String logs) {
        boolean rum = log.isSend() && CGLog.LogType.rum.name().equals(log.getType());
        return new LogParams()
                .setClassName(log.getTag())
                .setModule(log.getModule())
                .setMethod(log.getServiceName())
                .setTag(getString(log.mJsonObject, "config_etag"))
                .setEvent(getString(log.mJsonObject, "target_user_id"))
                .setState(getString(log.mJsonObject, "current_state"))
                .setErrorCode(log.getErrorCode())
                .setLog(logs)
                .setLogLevel(toLevel(log.getLogLevel()))
                .setLogType(rum ? CGLog.LogType.rum : null);
    }

    /**
     * A bean without a level, or with an unknown one, logs at d.
     */
    private static CGLog.LogLevel toLevel(String level) {
        for (CGLog.LogLevel value : CGLog.LogLevel.values()) {
            if (value.name().equals(level)) {
                return value;
            }
        }
        return CGLog.LogLevel.d;
    }

    private static String getString(JsonObject json, String key) {
        if (json == null || !json.has(key)) {
            return null;
        }
        JsonElement element = json.get(key);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }
}
