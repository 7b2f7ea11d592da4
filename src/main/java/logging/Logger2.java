/*
 * Every public method ends in write, which builds one CGNormalReportLog tagged with the Daldazo
 * module as both module and sub-module and hands it to LogUtil.terminal. debug and log write level
 * d, info writes m, error and logError write e. log and logError only forward to debug and error.
 */
package logging;

import com.caltanix.sdk.error.CGSDKError;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

/**
 * The Daldazo module's log: each entry names its class tag and method, and an error entry carries
 * the error's code and JSON.
 */
public final class Logger2 {

    private Logger2() {
    }

    public static void debug(String tag, String methodName, String msg) {
        write(tag, methodName, msg, CGLog.LogLevel.d, null);
    }

    public static void info(String tag, String methodName, String msg) {
        write(tag, methodName, msg, CGLog.LogLevel.m, null);
    }

    public static void log(String tag, String methodName, String msg) {
        debug(tag, methodName, msg);
    }

    public static void error(String tag, String methodName, String msg, CGSDKError error) {
        write(tag, methodName, msg, CGLog.LogLevel.e, error);
    }

    public static void logError(String tag, String methodName, String msg, CGSDKError error) {
        error(tag, methodName, msg, error);
    }

    private static void write(String tag, String methodName, String msg, CGLog.LogLevel level, CGSDKError error) {
        CGNormalReportLog.Builder builder = new CGNormalReportLog.Builder(tag, CGBaseLogBean.DALDAZO_MODULE)
                .subModule(CGBaseLogBean.DALDAZO_MODULE)
                .logLevel(level)
                .methodName(methodName);
        // The entry gets the error's unified code, and the message gains a space plus the error's
        // JSON, e.g. "bind failed {...}".
        if (error != null) {
            builder.errorCode(error.getUniCode());
            msg = msg + " " + error.toJsonString();
        }
        LogUtil.terminal(builder.logs(msg).build());
    }
}
