/*
 * Holds process-wide static state for the ad code: the application context and cache directory
 * stored by init, an ea_2 value that is built lazily with defaults unless setAdConfig supplies
 * one, and a public initialized flag. When no directory was given, getCacheDirPath falls back to a
 * "ttad_dir" folder under the app's files directory.
 */
package app.ads;

import android.content.Context;
import android.text.TextUtils;

import com.bytedance.sdk.component.zb.ycx.ea_2;
import com.bytedance.sdk.openadsdk.oty.sya;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class AdGlobals {
    private static ea_2 adConfig;
    private static Context appContext;
    private static String cacheDirPath;
    public static boolean initialized;

    public static boolean isInitialized() {
        return initialized;
    }

    public static ea_2 getAdConfig() {
        // The default is built only on the first call, and only if setAdConfig has not stored a
        // value; each of the three chained calls is passed 10000 ms, which is 10 seconds.
        if (adConfig == null) {
            adConfig = new ea_2.ycx("v_config").ycx(10000L, TimeUnit.MILLISECONDS).zb(10000L, TimeUnit.MILLISECONDS).sya(10000L, TimeUnit.MILLISECONDS).ycx();
        }
        return adConfig;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static void init(Context context, String dirPath) {
        appContext = context;
        cacheDirPath = dirPath;
    }

    public static void setAdConfig(ea_2 config) {
        adConfig = config;
    }

    public static String getCacheDirPath() {
        // A null or empty path, including one passed to init as "", triggers the fallback. If init
        // never ran, getAppContext() returns null and the NullPointerException is caught below, so
        // the path stays unset and the next call tries again.
        if (TextUtils.isEmpty(cacheDirPath)) {
            try {
                File file = new File(getAppContext().getFilesDir(), "ttad_dir");
                if (!file.exists()) {
                    file.mkdirs();
                }
                cacheDirPath = file.getAbsolutePath();
            } catch (Throwable th) {
                sya.ycx(th, "", "", "", 40);
            }
        }
        return cacheDirPath;
    }
}
