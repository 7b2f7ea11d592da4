package com.caltanix.sdk.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.CGOptions;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.internal.CGJsonRequest;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.info.CGThermalStateInfo;

import java.io.File;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Device and app facts, ids, hashing and the SDK's signatures, thermal state, and the device level
 * query.
 */
public class DeviceUtils {
    private static final String LOG_TAG = "DeviceUtils";

    private static final String KEY_DEVICE_GUID = "guid";
    private static final String KEY_DISTINCT_ID = "CG_sdk_distinct_id";

    public interface ThermalStatusChanged {
        void OnThermalStatusChanged(CGThermalStateInfo thermalState);
    }

    public interface OnQueryDeviceLevel {
        void onQuerySuccess(JSONObject result);

        void onQueryFail();
    }

    // ---------------------------------------------------------------- app info

    public static String getGameVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (Exception e) {
            return "";
        }
    }

    public static int getGameVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getAppName(Context context) {
        try {
            return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * SHA-1 of the app's signing certificate as colon-separated upper-case hex ("AB:CD:..."), or ""
     * when it cannot be read.
     */
    public static String getSHA1Signature(Context context) {
        return signatureDigest(context, "SHA-1", true);
    }

    /**
     * SHA-256 of the app's signing certificate, in the form of {@link #getSHA1Signature}.
     */
    public static String getSHA256Signature(Context context) {
        return signatureDigest(context, "SHA-256", true);
    }

    /**
     * MD5 of the app's signing certificate as lower-case hex without separators.
     */
    public static String getSignMd5Str(Context context) {
        return signatureDigest(context, "MD5", false);
    }

    private static String signatureDigest(Context context, String algorithm, boolean colonUpperCase) {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            byte[] digest = MessageDigest.getInstance(algorithm).digest(signatures[0].toByteArray());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                if (colonUpperCase && hex.length() > 0) {
                    hex.append(':');
                }
                hex.append(String.format(colonUpperCase ? "%02X" : "%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    // ---------------------------------------------------------------- device info

    public static String getOsName() {
        return "android";
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceName() {
        return Build.MODEL;
    }

    /**
     * The time zone id, e.g. "Europe/Berlin".
     */
    public static String getCurrentTimeZone() {
        return TimeZone.getDefault().getID();
    }

    /**
     * Language and country of a locale, e.g. "en_US"; the language alone when it has no country.
     */
    public static String getLanguage(Locale locale) {
        String country = locale.getCountry();
        return TextUtils.isEmpty(country) ? locale.getLanguage() : locale.getLanguage() + "_" + country;
    }

    public static String getCountry(Locale locale) {
        return locale.getCountry();
    }

    /**
     * A locale as the SDK's language code: "zh_CN" for simplified and "zh_TW" for traditional
     * Chinese, the bare language otherwise.
     */
    public static String formatLanguage(Locale locale) {
        String language = locale.getLanguage();
        if (!"zh".equals(language)) {
            return language;
        }
        String script = locale.getScript();
        String country = locale.getCountry();
        if ("Hant".equals(script) || "TW".equals(country) || "HK".equals(country) || "MO".equals(country)) {
            return "zh_TW";
        }
        return "zh_CN";
    }

    /**
     * A language code in any of the usual spellings ("zh-Hans", "zh-TW", "en-US", ...) brought to
     * the form of {@link #formatLanguage}.
     */
    public static String patternRules(String language) {
        if (TextUtils.isEmpty(language)) {
            return language;
        }
        return formatLanguage(Locale.forLanguageTag(language.replace('_', '-')));
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The id the SDK reports this install under: the Android id, or a stored random id when the
     * device has none.
     */
    public static String getDistinctId(Context context) {
        String androidId = getAndroidId(context);
        if (!TextUtils.isEmpty(androidId)) {
            return androidId;
        }
        String stored = LocalStorageUtils.retrieve(context, KEY_DISTINCT_ID, null);
        if (TextUtils.isEmpty(stored)) {
            stored = createUuid();
            LocalStorageUtils.save(context, KEY_DISTINCT_ID, stored);
        }
        return stored;
    }

    /**
     * The device guid kept in local storage, created on first use.
     */
    public static String retrieveOrCreateGuid(Activity activity) {
        String guid = LocalStorageUtils.retrieve(activity, KEY_DEVICE_GUID, null);
        if (TextUtils.isEmpty(guid)) {
            guid = createUuid();
            LocalStorageUtils.save(activity, KEY_DEVICE_GUID, guid);
        }
        return guid;
    }

    /**
     * The hardware address of the wifi interface as "aa:bb:...", or null when the system does not
     * give it.
     */
    public static String getMacAddress(Activity activity) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!"wlan0".equalsIgnoreCase(networkInterface.getName())) {
                    continue;
                }
                byte[] address = networkInterface.getHardwareAddress();
                if (address == null || address.length == 0) {
                    return null;
                }
                StringBuilder mac = new StringBuilder();
                for (byte b : address) {
                    if (mac.length() > 0) {
                        mac.append(':');
                    }
                    mac.append(String.format("%02x", b & 0xff));
                }
                return mac.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Total memory of the device in bytes.
     */
    public static String getTotalMemory(Context context) {
        return String.valueOf(getMemoryInfo(context).totalMem);
    }

    /**
     * Memory available to apps, in bytes.
     */
    public static String getAvailableMemory(Context context) {
        return String.valueOf(getMemoryInfo(context).availMem);
    }

    private static ActivityManager.MemoryInfo getMemoryInfo(Context context) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            manager.getMemoryInfo(info);
        }
        return info;
    }

    /**
     * Free bytes of the external (shared) storage or of the internal data storage.
     */
    public static long getFreeDiskSpaceBytes(Context context, boolean isExternalStorage) {
        File dir = storageDir(isExternalStorage);
        if (dir == null) {
            return 0;
        }
        try {
            return new StatFs(dir.getPath()).getAvailableBytes();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Size in bytes of the external (shared) storage or of the internal data storage.
     */
    public static long getTotalDiskSpaceBytes(Context context, boolean isExternalStorage) {
        File dir = storageDir(isExternalStorage);
        if (dir == null) {
            return 0;
        }
        try {
            return new StatFs(dir.getPath()).getTotalBytes();
        } catch (Exception e) {
            return 0;
        }
    }

    private static File storageDir(boolean isExternalStorage) {
        if (!isExternalStorage) {
            return Environment.getDataDirectory();
        }
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        return Environment.getExternalStorageDirectory();
    }

    /**
     * "tablet" for large and extra-large screens, "phone" otherwise.
     */
    public static String getDeviceType(Activity activity) {
        int size = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "tablet" : "phone";
    }

    /**
     * Where sound goes: 0 the speaker, 1 a wired headset, 2 a bluetooth device.
     */
    public static int getPLayAudioType(Activity activity) {
        AudioManager manager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        if (manager == null) {
            return 0;
        }
        if (manager.isWiredHeadsetOn()) {
            return 1;
        }
        if (manager.isBluetoothA2dpOn() || manager.isBluetoothScoOn()) {
            return 2;
        }
        return 0;
    }

    public static String getDisplayWidth(DisplayMetrics metrics) {
        return String.valueOf(metrics.widthPixels);
    }

    public static String getDisplayHeight(DisplayMetrics metrics) {
        return String.valueOf(metrics.heightPixels);
    }

    public static String getScreenDensity(DisplayMetrics metrics) {
        return String.valueOf(metrics.densityDpi);
    }

    /**
     * The orientation of the current activity: "portrait", "landscape" or "undefined". The mask
     * argument is not needed for it.
     */
    public static String getScreenOrientation(int mask) {
        Context context = currentContext();
        int orientation = context == null ? Configuration.ORIENTATION_UNDEFINED
                : context.getResources().getConfiguration().orientation;
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                return "portrait";
            case Configuration.ORIENTATION_LANDSCAPE:
                return "landscape";
            default:
                return "undefined";
        }
    }

    /**
     * The screen size class under mask (Configuration.SCREENLAYOUT_SIZE_MASK): "small", "normal",
     * "large", "xlarge" or "undefined".
     */
    public static String getScreenSize(int mask) {
        Context context = currentContext();
        int size = context == null ? Configuration.SCREENLAYOUT_SIZE_UNDEFINED
                : context.getResources().getConfiguration().screenLayout & mask;
        switch (size) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return "small";
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return "normal";
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return "large";
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return "xlarge";
            default:
                return "undefined";
        }
    }

    private static Context currentContext() {
        Activity activity = ContextConstantUtils.getCurrentActivity();
        return activity != null ? activity : ContextConstantUtils.getActiveContext();
    }

    // ---------------------------------------------------------------- ids, hashing, crypto

    public static String createUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Lower-case hex MD5 of the UTF-8 bytes of value.
     */
    public static String md5(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
            return toHex(digest);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lower-case hex HMAC-SHA256 of data under key (both UTF-8).
     */
    public static String encryptHmacSha256(String data, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return toHex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The signature of a collector request ("?tag=T&timestamp=TS&...&signature=S"): the MD5 hex of
     * tag, timestamp and key joined.
     */
    public static String makeSignature(String tag, String timestamp, String key) {
        return md5(tag + timestamp + key);
    }

    /**
     * Decrypts base64 text with {@link EncryptionUtils#decryptAES(byte[], String)} and reads the
     * result as UTF-8.
     */
    public static String decryptAES(String base64, String key) throws Exception {
        byte[] plain = EncryptionUtils.decryptAES(EncryptionUtils.base64Decode(base64), key);
        return new String(plain, StandardCharsets.UTF_8);
    }

    /**
     * The secret the packaged, encrypted options (the gateway config) are decrypted with: the game
     * key of the running environment.
     */
    public static String getAESSecretKey(Context context) {
        CGOptions options = CGOptions.getInstance();
        return RuntimeConstantsUtils.isProduction()
                ? options.getSecret_android_production() : options.getSecret_android_sandbox();
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    // ---------------------------------------------------------------- notifications and settings

    public static boolean isNotificationEnabled(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return manager != null && manager.areNotificationsEnabled();
    }

    /**
     * Opens the system page of this app's notification settings.
     */
    public static void gotoNotificationSetting(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        startSettings(activity, intent);
    }

    /**
     * Opens the system page of this app (permissions, storage, ...).
     */
    public static void openSystemSettingsApp(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        startSettings(activity, intent);
    }

    public static void openSystemSettingsHome(Activity activity) {
        startSettings(activity, new Intent(Settings.ACTION_SETTINGS));
    }

    public static void openSystemSettingsStorage(Activity activity) {
        startSettings(activity, new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS));
    }

    private static void startSettings(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.TOOLS_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .methodName("startSettings")
                    .logs("cannot open " + intent.getAction() + ": " + e.getMessage())
                    .build());
        }
    }

    // ---------------------------------------------------------------- thermal

    private static PowerManager powerManager() {
        Context context = ContextConstantUtils.getActiveContext();
        return context == null ? null : (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

    /**
     * Calls observer on the main thread each time the thermal status changes (Android 10 and up;
     * nothing happens below).
     */
    public static void addThermalStateChangeObserver(final ThermalStatusChanged observer) {
        PowerManager manager = powerManager();
        if (manager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.TOOLS_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .methodName("addThermalStateChangeObserver")
                    .logs("thermal status is not available on this device")
                    .build());
            return;
        }
        manager.addThermalStatusListener(new PowerManager.OnThermalStatusChangedListener() {
            @Override
            public void onThermalStatusChanged(int status) {
                observer.OnThermalStatusChanged(CGThermalStateInfo.parseThermalStateInfo(status));
            }
        });
    }

    public static CGThermalStateInfo getCurrentThermalStatus() {
        PowerManager manager = powerManager();
        if (manager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return CGThermalStateInfo.THERMAL_STATUS_NONE;
        }
        return CGThermalStateInfo.parseThermalStateInfo(manager.getCurrentThermalStatus());
    }

    /**
     * The forecast thermal headroom in forecastSeconds (1.0 is severe throttling), or NaN when the
     * device gives none (below Android 11 or unsupported).
     */
    public static float requestThermalHeadroom(int forecastSeconds) {
        PowerManager manager = powerManager();
        if (manager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return Float.NaN;
        }
        try {
            return manager.getThermalHeadroom(forecastSeconds);
        } catch (Exception e) {
            return Float.NaN;
        }
    }

    /**
     * The thermal status a headroom value stands for: the highest status whose threshold the
     * headroom reaches, from the device's thresholds (Android 15 and up); otherwise only the fixed
     * point that a headroom of 1.0 is severe.
     */
    public static CGThermalStateInfo requestThermalHeadroomStatus(float headroom) {
        if (Float.isNaN(headroom)) {
            return CGThermalStateInfo.THERMAL_STATUS_NONE;
        }
        PowerManager manager = powerManager();
        if (manager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            try {
                Map<Integer, Float> thresholds = manager.getThermalHeadroomThresholds();
                if (thresholds != null && !thresholds.isEmpty()) {
                    int status = PowerManager.THERMAL_STATUS_NONE;
                    for (Map.Entry<Integer, Float> entry : thresholds.entrySet()) {
                        if (entry.getValue() != null && headroom >= entry.getValue() && entry.getKey() > status) {
                            status = entry.getKey();
                        }
                    }
                    return CGThermalStateInfo.parseThermalStateInfo(status);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return headroom >= 1.0f ? CGThermalStateInfo.THERMAL_STATUS_SEVERE : CGThermalStateInfo.THERMAL_STATUS_NONE;
    }

    // ---------------------------------------------------------------- device level

    /**
     * Asks the config server which performance level this device has for gameName. The request is
     * a signed form POST (service_name "query_device_level") to the config endpoint carrying the
     * device fields the game sent; a reply with status 1 is success and hands over its "data"
     * object (the whole reply when there is none). Any other reply or a network error is a fail.
     */
    public static void queryDeviceLevel(String gameName, DeviceInfo deviceInfo, final OnQueryDeviceLevel callback) {
        String endpoint = RuntimeConstantsUtils.getConfigEndpoint(RuntimeConstantsUtils.getEnvironment());
        if (TextUtils.isEmpty(endpoint)) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.TOOLS_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .methodName("queryDeviceLevel")
                    .logs("no config endpoint")
                    .build());
            callback.onQueryFail();
            return;
        }
        final HashMap<String, String> params = new HashMap<>();
        JSONObject info = deviceInfo == null ? null : deviceInfo.toJSONObject();
        if (info != null) {
            Iterator<String> keys = info.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                params.put(key, info.optString(key));
            }
        }
        params.put("game_id", ContextConstantUtils.getGameId());
        params.put("game_name", gameName);
        params.put("service_name", "query_device_level");
        params.put("os", getOsName());
        params.put("os_version", getOsVersion());
        params.put("device", getDeviceName());
        params.put("brand", Build.BRAND);

        CGJsonRequest request = new CGJsonRequest(endpoint, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.TOOLS_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("queryDeviceLevel")
                        .logs("queryDeviceLevel response:" + response)
                        .build());
                if (response != null && response.optInt("status") == 1) {
                    JSONObject data = response.optJSONObject("data");
                    callback.onQuerySuccess(data != null ? data : response);
                } else {
                    callback.onQueryFail();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.TOOLS_MODULE)
                        .logLevel(CGLog.LogLevel.e)
                        .methodName("queryDeviceLevel")
                        .logs("queryDeviceLevel error:" + error)
                        .build());
                callback.onQueryFail();
            }
        });
        // signed after construction, so the fields the request adds are signed too
        request.setAuth(ConfigUtils.makeSignature(params));
        NetworkUtils.add(request);
    }
}
