/*
 * Application subclass that installs MultiDex on attach. On create it passes itself to a
 * reflectively held static method; onCreateInternal is the start-up body that such a method, like
 * SafeDkApplicationHook.onCreate, runs. That body first runs the framework onCreate, gives WebView
 * a per-process data directory and publishes the application to ContextConstantUtils. It then runs
 * the CGSdk set-up and starts an ANRWatchDog when a stored flag enables one. AnrInterceptor and
 * AnrListener read duration_anr_error back from this instance while the watchdog runs.
 */
package com.caltanix.sdk;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.anrwatchdog.ANRWatchDog;

import hooks.reflect.MethodHooks;

public class CGSDKApplication extends MultiDexApplication implements Proguard {

    public static final String TAG = "CGSDKApplication";

    /**
     * In seconds; AnrInterceptor multiplies it by 1000. It defaults to 5 and is replaced from
     * local storage only when the watchdog is enabled.
     */
    public int duration_anr_error    = 5;
    /**
     * In seconds; multiplied by 1000 before it is passed to the ANRWatchDog constructor, so the
     * default 1 becomes 1000.
     */
    public int timeoutInterval       = 1;
    public boolean isOpenAnrWatchDog = false;
    /**
     * Kept so that a repeated onCreateInternal call reuses a live watchdog instead of starting a
     * second one.
     */
    public ANRWatchDog anrWatchDog   = null;

    public static void onCreateInternal(CGSDKApplication application) {
        // Must come first: onCreate never calls super itself, so the framework's
        // Application.onCreate runs only through this call.
        application.superOnCreate();

        // From API 28, processes of one app may not share a WebView data directory. Any process
        // whose name differs from the package name therefore gets its own suffix, set before
        // WebView is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = Application.getProcessName();
            String packageName = application.getPackageName();
            if (!packageName.equals(processName)) {
                WebView.setDataDirectorySuffix(processName);
            }
        }

        ContextConstantUtils.setApplication(application);
        ContextConstantUtils.setCurrentContext(application);

        CGSdk.setBaseParam();
        CGSdk.preInit(application);

        try {
            // The watchdog stays off unless the stored boolean is true. Duration and interval fall
            // back to 5 and 1 when nothing is stored.
            application.isOpenAnrWatchDog = LocalStorageUtils.retrieveBoolean(application.getApplicationContext(), ANRWatchDog.KEY_ISOPENANRWATCHDOG, false);
            if (application.isOpenAnrWatchDog) {

                application.duration_anr_error = LocalStorageUtils.retrieveInt(application.getApplicationContext(), ANRWatchDog.KEY_DURATION, 5);
                application.timeoutInterval = LocalStorageUtils.retrieveInt(application.getApplicationContext(), ANRWatchDog.KEY_TIMEOUTINTERVAL, 1);

                // A new thread is built and started only when there is none yet or the previous
                // one has finished.
                if (application.anrWatchDog == null || !application.anrWatchDog.isAlive()) {
                    application.anrWatchDog = new ANRWatchDog(application.timeoutInterval * 1000)
                            .setANRListener(new AnrListener(application))
                            .setANRInterceptor(new AnrInterceptor(application));
                    application.anrWatchDog.start();
                }
            }
        } catch (Exception e) {

            // Any exception while reading the settings or starting the watchdog becomes a rum
            // error log, and start-up goes on.
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, "ANR")
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.e)
                    .methodName("ANRWatchDog")
                    .eTag("ANRWatchDog install Error")
                    .eventParams("ANRWatchDog")
                    .logs(Log.getStackTraceString(e))
                    .build());
        }
    }

    @Override
    protected void attachBaseContext(Context base) {

        super.attachBaseContext(base);
        // MultiDex has to be installed here, before any class in a secondary dex file is loaded.
        adoptMultiDex(base);

    }

    private void adoptMultiDex(final Context base) {

        MultiDex.install(base);
    }

    @Override
    public void onCreate() {
        // The actual start-up work is dispatched through a reflectively held method
        try {
            Object[] args = {this};
            // The null receiver means the held method must be static and take this application as
            // its single argument.
            MethodHooks.onCreateMethod.invoke(null, args);
        } catch (Throwable thrown) {
            // Whatever invoke throws, including its InvocationTargetException wrapper, is rethrown
            // unchanged without being declared.
            throw sneakyRethrow(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
        // The cast to T is erased, so any Throwable, checked or not, is thrown as it is. The
        // RuntimeException return type only lets callers write throw in front of the call.
        throw (T) thrown;
    }

    /**
     * Lets the static onCreateInternal reach this instance's inherited Application.onCreate.
     */
    private void superOnCreate() {
        super.onCreate();
    }
}
