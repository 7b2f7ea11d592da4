package logging;

import com.caltanix.sdk.error.CGSDKError;

/**
 * The Daldazo service classes' name for the module's log (Logger2).
 */
public final class CgsidLogger {

    private CgsidLogger() {
    }

    public static void log(String tag, String methodName, String msg) {
        Logger2.log(tag, methodName, msg);
    }

    public static void logError(String tag, String methodName, String msg, CGSDKError error) {
        Logger2.logError(tag, methodName, msg, error);
    }
}
