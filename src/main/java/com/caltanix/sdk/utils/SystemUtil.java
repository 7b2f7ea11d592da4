package com.caltanix.sdk.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Locale;

/**
 * System-level helpers: network state and reachability, the server-calibrated clock, app and
 * device facts, and a few screens of the system (share sheet, store page, web dialog).
 */
public class SystemUtil {
    private static final String LOG_TAG = "SystemUtil";

    /**
     * Whether the device has a network; kept up to date by the SDK's network-change handling.
     */
    public static boolean isNetWorkAvailable = true;

    /**
     * Port and timeout of {@link #ping}: a host given without a port is probed on 443, as the
     * domain checks do.
     */
    private static final int PING_DEFAULT_PORT = 443;
    private static final long PING_TIMEOUT_MS = 5000;

    /**
     * Server time (ms) saved by {@link #saveApkOpenTime} and the elapsed-realtime it was saved at.
     */
    private static volatile long serverTimeMs = 0;
    private static volatile long serverTimeElapsed = 0;

    /**
     * Languages the game can set, in the order of Unity's SystemLanguage: the game passes the
     * ordinal. toString() gives the language code the SDK uses ("en", "zh_CN", "zh_TW", ...);
     * Unknown has no code, so the device language is used.
     */
    public enum CGLanguage {
        Afrikaans("af"),
        Arabic("ar"),
        Basque("eu"),
        Belarusian("be"),
        Bulgarian("bg"),
        Catalan("ca"),
        Chinese("zh_CN"),
        Czech("cs"),
        Danish("da"),
        Dutch("nl"),
        English("en"),
        Estonian("et"),
        Faroese("fo"),
        Finnish("fi"),
        French("fr"),
        German("de"),
        Greek("el"),
        Hebrew("he"),
        Hungarian("hu"),
        Icelandic("is"),
        Indonesian("in"),
        Italian("it"),
        Japanese("ja"),
        Korean("ko"),
        Latvian("lv"),
        Lithuanian("lt"),
        Norwegian("no"),
        Polish("pl"),
        Portuguese("pt"),
        Romanian("ro"),
        Russian("ru"),
        SerboCroatian("sh"),
        Slovak("sk"),
        Slovenian("sl"),
        Spanish("es"),
        Swedish("sv"),
        Thai("th"),
        Turkish("tr"),
        Ukrainian("uk"),
        Vietnamese("vi"),
        ChineseSimplified("zh_CN"),
        ChineseTraditional("zh_TW"),
        Unknown(""),
        Hindi("hi");

        private final String code;

        CGLanguage(String code) {
            this.code = code;
        }

        @Override
        public String toString() {
            return code;
        }
    }

    public interface pingCallBack {
        void connect(boolean isConnect);
    }

    // ---------------------------------------------------------------- network

    /**
     * Opens a TCP connection to host:port and closes it; true when it connects within timeoutMs.
     * Blocks the calling thread.
     */
    public static boolean checkDomainConnectivity(String host, int port, long timeoutMs) {
        // A host taken from a URL may name its own port ("name:port"), which then wins.
        int colon = host.lastIndexOf(':');
        if (colon > 0 && host.indexOf(':') == colon) {
            try {
                port = Integer.parseInt(host.substring(colon + 1));
                host = host.substring(0, colon);
            } catch (NumberFormatException ignored) {
            }
        }
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), (int) timeoutMs);
            return true;
        } catch (Exception e) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.DOMAIN_CONNECTIVITY_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .methodName("checkDomainConnectivity")
                    .logs(String.format(Locale.getDefault(), "%s:%d not reachable: %s", host, port, e.getMessage()))
                    .build());
            return false;
        } finally {
            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Checks on a background thread whether host ("name" or "name:port", as taken from a URL) takes
     * a TCP connection, and answers on that thread.
     */
    public static void ping(final pingCallBack callBack, final String host) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean connected = !TextUtils.isEmpty(host) && checkDomainConnectivity(host, PING_DEFAULT_PORT, PING_TIMEOUT_MS);
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.DOMAIN_CONNECTIVITY_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("ping")
                        .logs("ping " + host + " : " + connected)
                        .build());
                if (callBack != null) {
                    callBack.connect(connected);
                }
            }
        }, "CGSdk-ping").start();
    }

    public static boolean isNetworkConnected() {
        NetworkInfo info = getActiveNetworkInfo(ContextConstantUtils.getActiveContext());
        return info != null && info.isConnected();
    }

    /**
     * Reachability in the numbering of Unity's NetworkReachability: 0 none, 1 mobile data, 2 wifi or
     * other local network.
     */
    public static int getNetworkState(Activity activity) {
        NetworkInfo info = getActiveNetworkInfo(activity);
        if (info == null || !info.isConnected()) {
            return 0;
        }
        return info.getType() == ConnectivityManager.TYPE_MOBILE ? 1 : 2;
    }

    /**
     * "wifi", "mobile", "ethernet", "other", or "none" when there is no connection.
     */
    public static String getNetworkType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            return "none";
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_MOBILE:
                return "mobile";
            case ConnectivityManager.TYPE_ETHERNET:
                return "ethernet";
            default:
                return "other";
        }
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    // ---------------------------------------------------------------- time and app info

    /**
     * Records a server timestamp (ms); {@link #getAppLiveTime} counts on from it.
     */
    public static void saveApkOpenTime(long timeMs) {
        serverTimeMs = timeMs;
        serverTimeElapsed = SystemClock.elapsedRealtime();
    }

    /**
     * The current time (ms) on the clock of the last saved server timestamp; the device clock while
     * none has been saved.
     */
    public static long getAppLiveTime() {
        if (serverTimeMs <= 0) {
            return System.currentTimeMillis();
        }
        return serverTimeMs + (SystemClock.elapsedRealtime() - serverTimeElapsed);
    }

    /**
     * When the app was first installed (ms), or 0 when unknown.
     */
    public static long getFirstInstallTime(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The device language as a code: "zh_CN" for simplified and "zh_TW" for traditional Chinese,
     * the bare language otherwise ("en", "ja", ...).
     */
    public static String getLanguageCode() {
        return DeviceUtils.formatLanguage(Locale.getDefault());
    }

    /**
     * A value of the app's manifest meta-data as a string, or null when it is absent.
     */
    public static String getMetaData(String key) {
        try {
            Context context = ContextConstantUtils.getActiveContext();
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData == null || !metaData.containsKey(key)) {
                return null;
            }
            Object value = metaData.get(key);
            return value == null ? null : String.valueOf(value);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The system web view's user agent, or the HTTP agent of the runtime when that is unavailable.
     */
    public static String getWebAgent() {
        try {
            return WebSettings.getDefaultUserAgent(ContextConstantUtils.getActiveContext());
        } catch (Exception e) {
            return System.getProperty("http.agent");
        }
    }

    /**
     * The name of the mobile network operator, or "" when unknown.
     */
    public static String getCarryName() {
        try {
            TelephonyManager manager = (TelephonyManager) ContextConstantUtils.getActiveContext()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            String name = manager == null ? null : manager.getNetworkOperatorName();
            return name == null ? "" : name;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * A system property (android.os.SystemProperties), or null when it cannot be read.
     */
    public static String getAdbProperty(String key) {
        Object value = ReflectionUtils.invokeStaticMethod("android.os.SystemProperties", "get",
                new Class[]{String.class}, key);
        return value == null ? null : value.toString();
    }

    /**
     * The version name of an installed package, or null when it is not installed.
     */
    public static String getAppVersion(String packageName) {
        try {
            PackageInfo info = ContextConstantUtils.getActiveContext().getPackageManager().getPackageInfo(packageName, 0);
            return info.versionName;
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isAppInstall(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            ContextConstantUtils.getActiveContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // ---------------------------------------------------------------- device and UI

    /**
     * The battery level from 0 to 1, or -1 when unknown.
     */
    public static double getBatteryStatus() {
        Intent battery = getBatteryIntent();
        if (battery == null) {
            return -1;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level < 0 || scale <= 0) {
            return -1;
        }
        return level / (double) scale;
    }

    /**
     * True while the battery is charging or full on the charger.
     */
    public static boolean isCharging() {
        Intent battery = getBatteryIntent();
        if (battery == null) {
            return false;
        }
        int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    private static Intent getBatteryIntent() {
        Context context = ContextConstantUtils.getActiveContext();
        if (context == null) {
            return null;
        }
        return context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * The brightness of the current activity's window from 0 to 1; the system brightness when the
     * window follows it.
     */
    public static double getScreenBrightness() {
        Activity activity = ContextConstantUtils.getCurrentActivity();
        if (activity != null) {
            float brightness = activity.getWindow().getAttributes().screenBrightness;
            if (brightness >= 0) {
                return brightness;
            }
        }
        Context context = activity != null ? activity : ContextConstantUtils.getActiveContext();
        int system = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
        return system / 255.0;
    }

    /**
     * Sets the brightness (0 to 1) of the current activity's window.
     */
    public static void setScreenBritness(final float brightness) {
        final Activity activity = ContextConstantUtils.getCurrentActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WindowManager.LayoutParams params = activity.getWindow().getAttributes();
                params.screenBrightness = brightness;
                activity.getWindow().setAttributes(params);
            }
        });
    }

    /**
     * Full-screen immersive mode: hides the navigation and status bars until the user swipes.
     */
    public static void hideBottomUIMenu(final Activity activity) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View decorView = activity.getWindow().getDecorView();
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        });
    }

    /**
     * Hides the navigation bar of the activity's window; a swipe shows it for a moment.
     */
    public static void hideNavigationBar(final Activity activity) {
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WindowInsetsController controller = activity.getWindow().getInsetsController();
                if (controller != null) {
                    controller.hide(WindowInsets.Type.navigationBars());
                    controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                }
            }
        });
    }

    /**
     * Shows url in a full-screen dialog holding a web view; back closes it.
     */
    public static void showWebViewDialog(final Activity activity, final String url) {
        if (activity == null || TextUtils.isEmpty(url)) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.TOOLS_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .methodName("showWebViewDialog")
                    .logs("no activity or url, url:" + url)
                    .build());
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final WebView webView = new WebView(activity);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setDomStorageEnabled(true);
                webView.setWebViewClient(new WebViewClient());
                Dialog dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
                dialog.setContentView(webView);
                dialog.setOnDismissListener(d -> webView.destroy());
                webView.loadUrl(url);
                dialog.show();
            }
        });
    }

    /**
     * Opens the game's page in the Play Store app, or in the browser when the store app is absent.
     */
    public static void gotoGooglePlay() {
        Activity activity = ContextConstantUtils.getCurrentActivity();
        Context context = activity != null ? activity : ContextConstantUtils.getActiveContext();
        String packageName = context.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.setPackage("com.android.vending");
        if (activity == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent web = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            if (activity == null) {
                web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(web);
        }
    }

    /**
     * Closes every activity of the game and ends its process.
     */
    public static void exitGame() {
        Activity activity = ContextConstantUtils.getCurrentActivity();
        if (activity != null) {
            activity.finishAffinity();
        }
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Opens the system share sheet for a file of the given MIME type. The file is handed over
     * through the app's FileProvider, authority "&lt;package&gt;.fileprovider".
     */
    public static void systemShare(Context context, File file, String type) {
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType(type);
        send.putExtra(Intent.EXTRA_STREAM, uri);
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(send, null);
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }
}
