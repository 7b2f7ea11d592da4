/*
 * Exposes SDK utilities to a Unity game as static methods and turns asynchronous SDK events into
 * JSON messages for Unity. Most methods forward directly to an SDK helper. Where a context is
 * needed, they pass the current activity from ContextConstantUtils. Asynchronous results all take
 * one path: a listener builds a Gson JsonObject whose callback_function_name field names the
 * Unity-side handler, adds payload fields, and passes the string to UnitSendMessage, which
 * delivers it to the shared internlUnityCallback. Until setDelegate has stored a non-null
 * callback, those messages are only logged and then dropped.
 */
package com.caltanix.sdk.unity3d;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.internal.networkutils.LaunchTimeoutNetworkUtils;
import com.caltanix.sdk.internal.networkutils.PassportTimeoutNetworkUtils;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.utils.ChannelUtil;
import com.caltanix.sdk.utils.CountryInfo;
import com.caltanix.sdk.utils.DeviceInfo;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LanguageResourceUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.PermissionUtil;
import com.caltanix.sdk.utils.PhotoUtil;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.SystemUtil;
import com.caltanix.sdk.utils.compressedpicture.CompressedPictureBean;
import com.caltanix.sdk.utils.info.CGThermalStateInfo;
import com.caltanix.sdk.utils.info.DistributionConfig;
import com.caltanix.sdk.utils.photoview.ShowPictureBean;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members, so Unity calls every method on the class without creating an
 * instance. The only mutable state is the shared callback and the public key strings.
 */
public class CGSdkUtilsWrapper implements Proguard {
    private static final String LOG_TAG = CGSdkUtilsWrapper.class.getSimpleName();

    /**
     * Each listener reads this field when its event fires, not when it was registered. A later
     * setDelegate call therefore redirects messages from listeners that are already registered,
     * and setting it to null silences all of them.
     */
    public static CGSDKUnityCallBack internlUnityCallback = null;
    /**
     * These keys are public and not final, so changing one changes the keys of every message built
     * afterwards. A typical message looks like
     * {"callback_function_name":"clipPhotoPathSuccess","path":"..."}.
     */
    public static String CALLBACK_FUNCTION_NAME = "callback_function_name";
    public static String ERROR = "error";
    public static String MESSAGE = "message";

    /**
     * Stores the callback and then installs the permission, crop, compress, preview, gallery and
     * country-code listeners on their SDK singletons. Those six event kinds only reach Unity
     * through listeners installed here, so this method has to run before they fire.
     */
    public static void setDelegate(CGSDKUnityCallBack callback) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format(Locale.getDefault(),
            "unity setDelegate unityCallBack:%s",
            callback != null ? "non-null" : "null"));
        internlUnityCallback = callback;
        // 如果有权限申请的通知，需要在此处
        PermissionUtil.registerRequestPermissionListener(permissions -> {
            // The permission result is wrapped in an org.json JSONObject and added as a string
            // property. The permissions field is therefore JSON text nested inside the message,
            // and Unity has to parse it a second time.
            JSONObject result = new JSONObject(permissions);
            JsonObject json = new JsonObject();
            json.addProperty(CALLBACK_FUNCTION_NAME, "OnRequestPermissionResult");
            json.addProperty("permissions", result.toString());
            UnitSendMessage(internlUnityCallback, json.toString());
        });
        // 如果有裁剪图片的回调，需要在此处
        PhotoUtil.getInstance().setPhotoPathCallBack(new PhotoUtil.PhotoPathCallBack() {
            @Override
            public void clipPhotoPathSuccess(String path) {
                JsonObject json = new JsonObject();
                json.addProperty(CALLBACK_FUNCTION_NAME, "clipPhotoPathSuccess");
                json.addProperty("path", path);
                UnitSendMessage(internlUnityCallback, json.toString());
            }

            @Override
            public void clipPhotoPathFailed(CGError error) {
                JsonObject json = new JsonObject();
                json.addProperty(CALLBACK_FUNCTION_NAME, "clipPhotoPathFailed");
                // The error is embedded the same way, as its own JSON string, not as a nested
                // object.
                json.addProperty(ERROR, error.toJsonString());
                UnitSendMessage(internlUnityCallback, json.toString());
            }
        });

        // 如果有压缩图片的回调，需要在此处
        PhotoUtil.getInstance().setCompressListener(new PhotoUtil.CompressListener() {
            @Override
            public void compressListener(CGError error, String path, long size) {
                JsonObject json = new JsonObject();
                json.addProperty(CALLBACK_FUNCTION_NAME, "compressedPictureResult");
                // The error and the path are checked separately. A message can carry an error, a
                // path with its size, both of these, or neither; in the last case only the handler
                // name is sent.
                if (error != null){
                    json.addProperty(ERROR, error.toJsonString());
                }
                // The size is added only when the path is non-empty. If Unity finds no path, it
                // should ignore size, because size is absent rather than zero.
                if (!TextUtils.isEmpty(path)){
                    json.addProperty("size",size);
                    json.addProperty("path", path);
                }
                UnitSendMessage(internlUnityCallback, json.toString());
            }
        });
        //如果有预览图片的回调，需要在此处
        PhotoUtil.getInstance().setShowPictureCallBack(new PhotoUtil.ShowPictureCallBack() {
            @Override
            public void showPictureCallBack(CGError error) {
                JsonObject json = new JsonObject();
                json.addProperty(CALLBACK_FUNCTION_NAME, "showPictureCallback");
                if (error != null){
                    json.addProperty(ERROR, error.toJsonString());
                }
                UnitSendMessage(internlUnityCallback, json.toString());
            }
        });
        //如果有打开相册的回调，需要在此处
        PhotoUtil.getInstance().setOpenGalleryCallBack(new PhotoUtil.OpenGalleryCallBack() {
            @Override
            public void openGalleryCallBack(CGError error, String path) {
                JsonObject json = new JsonObject();
                json.addProperty(CALLBACK_FUNCTION_NAME, "openGalleryCallback");
                // Follows the compress pattern: an error and a path can each be present or missing
                // on their own.
                if (error != null){
                    json.addProperty(ERROR, error.toJsonString());
                }
                if (!TextUtils.isEmpty(path)){
                    json.addProperty("path", path);
                }
                UnitSendMessage(internlUnityCallback, json.toString());
            }
        });

        //如果有国家地区的回调，需要在此处
        CountryInfo.getInstance().setCountryCodeListener(new CountryInfo.CountryCodeListener() {
            @Override
            public void onFetchCountryCodeResult(String countryCode) {
                JsonObject json = new JsonObject();
                json.addProperty(CALLBACK_FUNCTION_NAME, "onFetchCountryCodeResult");
                json.addProperty("countryCode", countryCode);
                UnitSendMessage(internlUnityCallback, json.toString());
            }
        });
    }

    public static void setGameObject(String gameObject) {
    }

    /**
     * Logs the message and the name of the current thread, then calls the callback on that same
     * thread. No thread switch happens here, so Unity is called on whichever thread the SDK
     * listener ran. A null callback ends after the log line.
     */
    public static void UnitSendMessage(CGSDKUnityCallBack callback, String message) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format(Locale.getDefault(),
            "unity UnitSendMessage:%s ,currentThread:%s", message,
            Thread.currentThread().getName()));
        if (callback != null){
            callback.onCommonResult(message);
        }
    }

    /**
     * Passes the value through unchanged. The passport and launch timeouts are held by separate
     * network helpers, so setting one does not change the other.
     */
    public static void setPassportRequestTimeout(int timeout) {
        PassportTimeoutNetworkUtils.setConnectTimeOut(timeout);
    }

    public static void setLaunchRequestTimeout(int timeout) {
        LaunchTimeoutNetworkUtils.setConnectTimeOut(timeout);
    }

    public static void setConfigParams(String key, String value) {
        ContextConstantUtils.setConfigParams(key, value);
    }

    /**
     * Maps Unity's integer log level: 0 becomes error, 1 becomes warning, and every other value,
     * including negatives, becomes debug. For example, traceLog(1, "Net", "slow") logs a warning
     * under the tag Net, and traceLog(7, "Net", "x") logs at debug.
     */
    public static void traceLog(int log_level, String sub_tag, String msg) {
        LogUtil.LogType logType;
        switch (log_level) {
            case 0:
                logType = LogUtil.LogType.e;
                break;
            case 1:
                logType = LogUtil.LogType.w;
                break;
            default:
                logType = LogUtil.LogType.d;
                break;
        }
        LogUtil.terminal(logType, null, sub_tag, msg);
    }

    public static void exitGame() {
        SystemUtil.exitGame();
    }

    /**
     * Returns nothing. The code is delivered later to the CountryCodeListener set on CountryInfo,
     * which setDelegate replaces with one that forwards onFetchCountryCodeResult.
     */
    public static void fetchCountryCode() {
        CountryInfo.getInstance().fetchCountryCode();
    }

    public static String fetchClientIP() {
        return CountryInfo.getInstance().fetchClientIP();
    }

    /**
     * Each call registers a new callback object. Its result goes to the shared Unity callback as
     * OnFetchRegionInfo, with infoDict and error both as JSON text; either field may be missing.
     */
    public static void fetchRegionInfo(){
        CountryInfo.getInstance().fetchRegionInfo(new CountryInfo.CGFetchRegionInfoCallback() {
            @Override
            public void onFetchRegionInfo(JSONObject jsonObject, CGError cgError) {
                JsonObject json = new JsonObject();
                json.addProperty(CALLBACK_FUNCTION_NAME, "OnFetchRegionInfo");
                if(jsonObject != null){
                    json.addProperty("infoDict", jsonObject.toString());
                }
                if(cgError != null){
                    json.addProperty(ERROR, cgError.toJsonString());
                }
                UnitSendMessage(internlUnityCallback, json.toString());
            }
        });
    }

    public static boolean isAppInstalled(String appName) {
        return SystemUtil.isAppInstall(appName);
    }

    public static double GetBatteryLevel() {
        return SystemUtil.getBatteryStatus();
    }

    public static boolean GetBatteryStateCharging() {
        return SystemUtil.isCharging();
    }

    public static int GetNetworkType() {
        return SystemUtil.getNetworkState(ContextConstantUtils.getCurrentActivity());
    }

    /**
     * The value is narrowed from double to float before the helper receives it.
     */
    public static void SetBrightness(double brightness) {
        SystemUtil.setScreenBritness((float) brightness);
    }

    public static double GetBrightness() {
        return SystemUtil.getScreenBrightness();
    }

    public static void hideBottomUIMenu() {
        SystemUtil.hideBottomUIMenu(ContextConstantUtils.getCurrentActivity());
    }

    public static void ShowWebViewDialog(String url) {
        SystemUtil.showWebViewDialog(ContextConstantUtils.getCurrentActivity(), url);
    }

    public static String getSubChannelId() {
        return ChannelUtil.getChannel(ContextConstantUtils.getCurrentActivity());
    }

    /**
     * get acc info
     */
    public static String getAcc() {
        return ContextConstantUtils.getAcc();
    }

    /**
     * get cg seid
     */
    public static String getCGSeid() {
        // Reads the locally stored cg_seid entry. When nothing is stored, the empty-string default
        // is returned, not null.
        return LocalStorageUtils.retrieve(ContextConstantUtils.getCurrentActivity(),
            "cg_seid", "");
    }

    public static void addThermalStateChangeObserver() {
        // Each call adds a new observer. The thermal state is sent as the integer from
        // CGThermalStateInfo.getStatus, the same encoding that getCurrentThermalStatus returns
        // synchronously.
        DeviceUtils.addThermalStateChangeObserver(new DeviceUtils.ThermalStatusChanged() {
            @Override
            public void OnThermalStatusChanged(CGThermalStateInfo thermalState) {
                JsonObject json = new JsonObject();
                json.addProperty(CALLBACK_FUNCTION_NAME, "OnThermalStatusChanged");
                json.addProperty("thermalState",thermalState.getStatus());
                UnitSendMessage(internlUnityCallback, json.toString());
            }
        });
    }

    public static int getCurrentThermalStatus(){
        return DeviceUtils.getCurrentThermalStatus().getStatus();
    }

    public static float requestThermalHeadroom(int forecastSeconds){
        return DeviceUtils.requestThermalHeadroom(forecastSeconds);
    }

    /**
     * Turns a headroom value, such as one from requestThermalHeadroom, into the same integer
     * status encoding that the observer and getCurrentThermalStatus use.
     */
    public static int requestThermalHeadroomStatus(float headroom){
        return DeviceUtils.requestThermalHeadroomStatus(headroom).getStatus();
    }

    public static String getDistributionConfig() {
        DistributionConfig distributionConfig = ChannelUtil.getDistributionConfig();
        // Serialized with a new Gson instance, so Unity receives the config's fields as a JSON
        // object string. A null config comes back as the text "null".
        return new Gson().toJson(distributionConfig);
    }

    public static String getGAID() {
        // The null default separates a missing cache entry from a stored value, so only a missing
        // entry leads to the Play services lookup. Nothing in this method writes a fetched ID back
        // to this key.
        String googleAdId = LocalStorageUtils.retrieve(ContextConstantUtils.getCurrentActivity(),
            "CG_BI_GOOGLE_PLAY_AD_ID", null);
        if (googleAdId != null) {
            return googleAdId;
        }
        // Not cached: ask Google Play services for the ID via reflection
        try {
            // Calls AdvertisingIdClient.getAdvertisingIdInfo(context) and then getId() on its
            // result, both through reflection, so no compile-time reference to the Play services
            // classes is needed. Any exception from either step, including a missing class, is
            // caught below and yields null.
            googleAdId = (String) ReflectionUtils.invokeInstanceMethod(
                ReflectionUtils.invokeStaticMethod("com.google.android.gms.ads.identifier.AdvertisingIdClient",
                    "getAdvertisingIdInfo", new Class[]{Context.class}, ContextConstantUtils.getCurrentActivity()),
                "getId", null);
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                "Google Play advertising ID: " + googleAdId);
            return googleAdId;
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                "Failed to retrieve Google Play advertising ID");
            return null;
        }
    }

    public static String getAndroidID() {
        return DeviceUtils.getAndroidId(ContextConstantUtils.getCurrentActivity());
    }

    public static String getLanguage() {
        return DeviceUtils.getLanguage(Locale.getDefault());
    }

    /**
     * get current time zone
     */
    public static String getCurrentTimeZone() {
        return DeviceUtils.getCurrentTimeZone();
    }

    /**
     * get screen orientation
     */
    public static String getScreenOrientation() {
        // Passes a fixed Configuration mask constant rather than anything read from the activity.
        return DeviceUtils.getScreenOrientation(Configuration.SCREENLAYOUT_LONG_MASK);
    }

    /**
     * get display with
     */
    public static String getDisplayWidth() {
        // Width, height and density all read the DisplayMetrics of the current activity's
        // resources, and the helpers return each value as a String rather than a number.
        return DeviceUtils.getDisplayWidth(ContextConstantUtils.getCurrentActivity().getResources()
            .getDisplayMetrics());
    }

    /**
     * get display height
     */
    public static String getDisplayHeight() {
        return DeviceUtils.getDisplayHeight(ContextConstantUtils.getCurrentActivity()
            .getResources().getDisplayMetrics());
    }

    /**
     * get screen density
     */
    public static String getScreenDensity() {
        return DeviceUtils.getScreenDensity(ContextConstantUtils.getCurrentActivity()
            .getResources().getDisplayMetrics());
    }

    /**
     * get screen size
     */
    public static String getScreenSize() {
        // Passes a fixed Configuration mask constant to the helper, as getScreenOrientation does.
        return DeviceUtils.getScreenSize(Configuration.SCREENLAYOUT_SIZE_MASK);
    }

    public static String getOsName() {
        return DeviceUtils.getOsName();
    }

    /**
     * get current os version
     */
    public static String getOsVersion() {
        return DeviceUtils.getOsVersion();
    }

    /**
     * get current country
     */
    public static String getCountry() {
        return DeviceUtils.getCountry(Locale.getDefault());
    }

    /**
     * get current device name
     */
    public static String getDeviceName() {
        return DeviceUtils.getDeviceName();
    }

    /**
     * get current device type
     */
    public static String getDeviceType() {
        return DeviceUtils.getDeviceType(ContextConstantUtils.getCurrentActivity());
    }

    /**
     * get all memory
     */
    public static String getTotalMemory() {
        return DeviceUtils.getTotalMemory(ContextConstantUtils.getCurrentActivity());
    }

    /**
     * get available memory
     */
    public static String getAvailableMemory() {
        return DeviceUtils.getAvailableMemory(ContextConstantUtils.getCurrentActivity());
    }

    /**
     * The flag is passed through unchanged, together with the current activity, to select which
     * storage the helper measures. The result is a byte count.
     */
    public static long GetFreeDiskSpaceBytes(boolean isExternaStorage) {
        return DeviceUtils.getFreeDiskSpaceBytes(ContextConstantUtils.getCurrentActivity()
            , isExternaStorage);
    }

    public static int GetPLayAudioType() {
        return DeviceUtils.getPLayAudioType(ContextConstantUtils.getCurrentActivity());
    }

    public static void openGallery() {
        PhotoUtil.getInstance().openGallery();
    }

    /**
     * Forwards the four sizes unchanged to the same PhotoUtil singleton that launchPick and
     * launchCamera call.
     */
    public static void setCropParam(int w, int h, int showW, int showH) {
        PhotoUtil.getInstance().setCropParam(w, h, showW, showH);
    }

    public static void launchPick() {
        PhotoUtil.getInstance().launchPickCrop();
    }

    public static void launchCamera() {
        PhotoUtil.getInstance().launchCameraCrop();
    }

    public static void OpenSystemSettingsApp() {
        DeviceUtils.openSystemSettingsApp(ContextConstantUtils.getCurrentActivity());
    }

    public static void OpenSystemSettingsHome(){
        DeviceUtils.openSystemSettingsHome(ContextConstantUtils.getCurrentActivity());
    }

    public static void OpenSystemSettingsStorage(){
        DeviceUtils.openSystemSettingsStorage(ContextConstantUtils.getCurrentActivity());
    }

    public static void quaryDeviceLevel(String gameName) {
        try {
            // An empty string returns with no Unity message, so the receiver sees neither
            // success nor fail. Malformed JSON or a missing "gameName" is caught below and
            // reported as a fail.
            if(gameName.isEmpty()){
                return;
            }
            // The argument is a JSON object, not a bare name. gameName is read and then removed,
            // and the remaining fields become the DeviceInfo. For example,
            // {"gameName":"g1","gpu":"x"} queries g1 with a DeviceInfo built from {"gpu":"x"}.
            JSONObject deviceInfo = new JSONObject(gameName);
            String game_name = deviceInfo.getString("gameName");
            deviceInfo.remove("gameName");
            DeviceUtils.queryDeviceLevel(game_name, new DeviceInfo(deviceInfo),
                new DeviceUtils.OnQueryDeviceLevel() {
                    @Override
                    public void onQuerySuccess(JSONObject result) {
                        JsonObject json = new JsonObject();
                        // These messages take their key from
                        // CGWrapperUtils.CALLBACK_FUNCTION_NAME, not from this class's field,
                        // though they are still sent through UnitSendMessage to the shared
                        // callback.
                        json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnQueryDeviceLevelSuccess");
                        json.addProperty("query_result", result.toString());
                        UnitSendMessage(internlUnityCallback, json.toString());
                    }

                    @Override
                    public void onQueryFail() {
                        JsonObject json = new JsonObject();
                        json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnQueryDeviceLevelFail");
                        UnitSendMessage(internlUnityCallback, json.toString());
                    }
                });
        } catch (JSONException e) {
            e.printStackTrace();
            JsonObject json = new JsonObject();
            json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnQueryDeviceLevelFail");
            UnitSendMessage(internlUnityCallback, json.toString());
        }
    }

    public static String getMetaData(String key) {
        return SystemUtil.getMetaData(key);
    }

    public static String getStringResource(String key) {
        return LanguageResourceUtils.getStringBean().getResourceString(key);
    }

    public static void gotoGooglePlayStore() {
        // Logged through the CGNormalReportLog builder at error level, not through the debug
        // terminal calls used elsewhere in this class.
        LogUtil.terminal(new CGNormalReportLog.Builder()
            .logLevel(CGLog.LogLevel.e)
            .eTag(LOG_TAG)
            .logs("Unity CGSdkUtilsWrapper gotoGooglePlayStore call")
            .build());
        SystemUtil.gotoGooglePlay();
    }

    public static boolean shouldShowRequestPermissionRationale(String permission) {
        return PermissionUtil.shouldShowRequestPermissionRationale(ContextConstantUtils.getCurrentActivity(),
            permission);
    }

    public static boolean checkSelfPermission(String permission) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "checkSelfPermission = " + permission);
        return PermissionUtil.checkPermission(ContextConstantUtils.getCurrentActivity(), permission);
    }

    public static void requestPermissions(String permissions) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "requestPermissions = " + permissions);
        // Unity sends one comma-separated string, which is split exactly as given with no
        // trimming. For example, "a, b" yields "a" and " b", and an empty string yields a single
        // empty entry. Arrays.asList returns a fixed-size list backed by the split array.
        List<String> permisss = Arrays.asList(permissions.split(","));
        PermissionUtil.requestPermission(ContextConstantUtils.getCurrentActivity(), permisss);
    }

    public static void compressedPicture(String message) {
        LogUtil.terminal(new CGNormalReportLog.Builder()
            .logLevel(CGLog.LogLevel.e)
            .eTag(LOG_TAG)
            .logs("Unity CGSdkUtilsWrapper compressedPicture call："+message)
            .build());
        // Parsing the JSON message is left entirely to CompressedPictureBean.jsonToBean. The bean
        // is then passed to the same PhotoUtil singleton whose compress listener setDelegate
        // installs.
        CompressedPictureBean compressedPictureBean = CompressedPictureBean.jsonToBean(message);
        PhotoUtil.getInstance().compressedPicture(compressedPictureBean);
    }

    public static void showPicture(String message) {
        LogUtil.terminal(new CGNormalReportLog.Builder()
            .logLevel(CGLog.LogLevel.e)
            .eTag(LOG_TAG)
            .logs("Unity CGSdkUtilsWrapper showPicture call："+message)
            .build());
        // The message is parsed by ShowPictureBean.jsonToBean. Unlike compressedPicture, the
        // current activity is passed along, so the preview is shown from that activity.
        ShowPictureBean showPictureBean = ShowPictureBean.jsonToBean(message);
        PhotoUtil.getInstance().showPicture(ContextConstantUtils.getCurrentActivity(), showPictureBean);
    }
}
