/*
 * Singleton log adapter that prints SDK log records to Android logcat and forwards records of type
 * rum to the RUM proxy as JSON events named server_log. logToTerminal decides both outputs from
 * each LogParams. Printing depends on the enable and whitelist flags and on the level. Reporting
 * depends on the type and on a list of class names whose reports are disabled. The flags, the
 * disabled list and the step counter are all static, so the instance setters change state shared
 * by every caller.
 */
package com.caltanix.sdk.utils.LogUtils;

import android.util.Log;

import com.caltanix.sdk.rumproxy.CGRumImpl;
import com.caltanix.sdk.rumproxy.CGRumProxy;
import com.caltanix.sdk.utils.VerificationTool.VerificationUtils;
import com.google.gson.JsonObject;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class RumLog extends CGLogAdapter {
    private static boolean enable = false;

    private static String EVENT_NAME = "server_log";
    private static String LOG_TAG = "🍺[demoSdk]🍺";
    /**
     * Global sequence number stamped on each report: getAndIncrement gives 0 to the first report
     * and 1 to the second, across all threads.
     */
    private static AtomicInteger STEP = new AtomicInteger(0);

    private static boolean IN_WHILE_LIST = false;
    public void setInWhileList(boolean use) {
        IN_WHILE_LIST = use;
    }

    /**
     * Class names whose rum reports are dropped; addIfAbsent keeps each name only once.
     */
    private static CopyOnWriteArrayList<String> mDisabledReports = new CopyOnWriteArrayList<>();
    public void addDisabledReport(String report) {
        mDisabledReports.addIfAbsent(report);
    }

    private static RumLog mInstance = new RumLog();
    public static RumLog getInstance() {
        return mInstance;
    }

    private RumLog() {

    }

    @Override
    public void logToTerminal(LogParams params) {
        CGLog.LogLevel level = params.getLogLevel();
        String className = params.getClassName();
        String logs = params.getLog();
        CGLog.LogType type = params.getLogType();
        // Nothing is printed unless logging is enabled, the whitelist flag is set, or the level is
        // e, so errors always reach logcat.
        if (enable || IN_WHILE_LIST || CGLog.LogLevel.e.equals(level)) {
            switch (level) {
                case v:
                    Log.v(getTag(className), logs);
                    break;
                case d:
                // With only the whitelist flag on, the d and m levels stay silent; they print only
                // when enable is true.
                case m:
                    if (enable) {
                        Log.d(getTag(className), logs);
                    }
                    break;
                case w:
                    Log.w(getTag(className), logs);
                    break;
                case e:
                    Log.e(getTag(className), logs);
                    break;
                default:
                    break;
            }
        }
        // Reporting is independent of the printing gate, so a rum record is sent even when nothing
        // was printed.
        if (CGLog.LogType.rum.equals(type) && !mDisabledReports.contains(className)) {
            toServer(params);
        }
    }

    @Override
    public void logToFile(LogParams params) {
        // File logging takes the same path, so it prints and reports exactly as logToTerminal
        // does.
        logToTerminal(params);

    }

    public void setLog(boolean value) {
        // While the SDK verify check runs, printing is forced on and value is ignored.
        if (VerificationUtils.isSdkVerifyCheckStart()) {
            enable = true;
        } else {
            enable = value;
        }
    }

    private String getTag(String className) {
        // className is passed as a format argument, so a class named Foo gives the tag prefix
        // followed by -Foo.
        return String.format(LOG_TAG + "-%s", className);
    }

    private void toServer(LogParams params) {
        JsonObject json = new JsonObject();
        json.addProperty("config_etag", params.getTag());
        json.addProperty("log_level", params.getLogLevel().name());
        json.addProperty("module", params.getModule());
        json.addProperty("call_stack_symbols", params.getClassName());
        json.addProperty("service_name", params.getMethod());
        // event, state and log are added only when non-null, and error_code only when non-zero, so
        // absent values are left out of the JSON.
        if (params.getEvent() != null) {
            json.addProperty("target_user_id", params.getEvent());
        }
        if (params.getState() != null) {
            json.addProperty("current_state", params.getState());
        }
        if (params.getErrorCode() != 0) {
            json.addProperty("error_code", params.getErrorCode());
        }
        if (params.getLog() != null) {
            json.addProperty("log", params.getLog());
        }

        json.addProperty("step", STEP.getAndIncrement());
        CGRumProxy.getInstance().traceJosnEvent(EVENT_NAME, json, CGRumImpl.RumType.RUM_NORMAL);
    }
}
