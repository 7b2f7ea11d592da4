/*
 * Process-wide static store for state shared across the SDK. It holds the application, the current
 * context and activity, game id and key, the current user, request headers, config parameters, a
 * generic key-value pool, flags such as offline mode and region, plus fixed keys, request codes
 * and URLs. Contexts and activities are kept through WeakReferences, so the store does not keep
 * them alive. Nothing is synchronised, and most fields are public and writable directly as well as
 * through setters. Some methods also persist values through LocalStorageUtils under the
 * KEY_RECENTLY_ constants, and getRequestHeader can refill headers from storage.
 */
package com.caltanix.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONObject;

public class ContextConstantUtils {

    /**
     * Created eagerly; setConfigParams rebuilds the map if the field has been set to null.
     */
    public static HashMap<String,String> configParams = new HashMap<>();

    /**
     * Stays null until setRequestHeaderHM gets a non-empty map or getRequestHeader loads one from
     * storage.
     */
    public static HashMap<String, String> requestHeaders;

    public static String gameId;
    public static String gameKey;
    public static boolean offLineMode;
    public static boolean isShowPrivacyWindow;

    public static String acc = "APA";
    public static String country_code = "";

    public static UserInfo currentUser;
    public static boolean idCardVerify;

    /**
     * Both references are weak: a referent can be collected, so the getters may return null even
     * after a set.
     */
    public static WeakReference<Activity> currentActivityRef;
    public static WeakReference<Context> currentContextRef;

    /**
     * A strong reference, set by CGSDKApplication.onCreateInternal. While it is null,
     * getApplication falls back to findApplication every time.
     */
    public static Application application;

    public static String externalIp;

    public static String ddcommonWebConfig;

    public static boolean IS_OFFLINE_GAMES;

    public static String unitySdkVersion;

    /**
     * Created lazily by setNormalKV; values are untyped, so callers cast what getNormalKV returns.
     */
    public static HashMap<String, Object> normalKVPool;
    public static Intent onNewIntent = null;

    public static final String PLATFORM="android";

    public static final String SHOW_PRIVACYPOLICY = "show_privacypolicy";

    /*get Service Name*/
    public static final String SERVICE_NAME = "service_name";

    /*get Action They need*/
    public static final String ACTION = "action";

    /*下面的常量请勿随意修改*/
    public static final int SHARE_TO_MESSENGER_REQUEST_CODE = 991;
    /**
     * The seven request codes 991 to 997 are all distinct; a new code must not reuse any of them,
     * or results matched by code would be confused.
     */
    public static final int SHARE_TO_MESSENGER_REQUEST_CODE_ADJUST = 997;

    public static final int IMAGE_PICKER_CODE = 992;

    public static final int IMAGE_CAMERA_CODE = 994;

    public static final int IMAGE_FACEBOOK_SHARE = 995;

    public static final int IMAGE_CROP_CODE = 993;

    public static final int OPEN_GALLERY = 996;

    /*
      (移动SDK支持区分中外版本 true表示大陆版本，false则表示国际版本)
     */
    public static boolean IS_CHINA;

    public static boolean IS_MEDIA_CN;

    public static final String AD_TOPON_GDT_CONTROLLER = "AD_TOPON_GDT_CONTROLLER";
    public static final String AD_TOPON_KS_CONTROLLER = "AD_TOPON_KS_CONTROLLER";
    public static final String AD_TOPON_CSJ_CONTROLLER = "AD_TOPON_CSJ_CONTROLLER";
    public static final String AD_TOPON_SIGMOB_CONTROLLER = "AD_TOPON_SIGMOB_CONTROLLER";

    public static final String DISABLE_B2B_AD_UNIT_IDS = "disable_b2b_ad_unit_ids";
    public static final String PROMOTION_APPLICABLE = "promotion_applicable";
    public static final String AD_MAX_KEYWORDS = "ad_max_keywords";

    //防缓存图片保存路径
    public static final String ANTI_CACHE_IMGPATH = "Anti_Cache_ImgPath";

    public static final String ANTI_NATIVE_IMGNAME = "Anti_Native_ImgName";

    public static boolean IS_VERSION_SIGNATURE;
    public static final String VERSION_SIGNATURE_KEY = "publishing_mode";

    /**
     * Non-final defaults, so they can be replaced at run time; USER_SERVER_PROTOCOL and
     * USER_PRIVACY_PROTOCOL are the matching config key names.
     */
    public static String USER_SERVER_PROTOCOL_URL = "https://www.publisher.example/terms-of-service/";

    public static String USER_PRIVACY_PROTOCOL_URL = "http://www.publisher.example/privacy-policy/";

    public static final String USER_SERVER_PROTOCOL = "terms_of_service_url";
    public static final String USER_PRIVACY_PROTOCOL = "privacy_policy_url";

    public static String TGA_SECRET_KEY;

    public static final String CN_TS_CALIBRATION = "https://ts.publisher-cn.example/ts";

    public static final String GLOBAL_TS_CALIBRATION = "https://devops-ts.publisher.example/ts";

    public static String TGA_ENCRYPTION_INFO;
    //是否在前台
    public static Boolean isAppInForeground;

    /**
     * A missing key gives null; "" comes back only when the map itself is null.
     */
    public static String getConfigParams(String key){

        if(configParams != null){
            return configParams.get(key);
        }
        return "";
    }

    public static void setConfigParams(String key,String value){
        if(configParams == null){
            configParams = new HashMap<>();
        }
        configParams.put(key,value);
    }

    /**
     * Returns null both when nothing was set and when the context has been collected.
     */
    public static Context getCurrentContext(){

        if(currentContextRef != null){

            return currentContextRef.get();
        }

        return null;
    }

    public static void setCurrentContext(Context context){

        ContextConstantUtils.currentContextRef = new WeakReference<>(context);
    }

    @Deprecated
    public static void setExternalIp(String externalIp) {
        ContextConstantUtils.externalIp = externalIp;
    }

    public static String getExternalIp() {
        return externalIp;
    }

    public static String getDdcommonWebConfig() {
        return ddcommonWebConfig;
    }

    public static void setDdcommonWebConfig(String ddcommonWebConfig) {
        ContextConstantUtils.ddcommonWebConfig = ddcommonWebConfig;
    }

    public static String getAcc() {
        return acc;
    }

    public static void setAcc(String acc) {
        ContextConstantUtils.acc = acc;
    }


    public static boolean isOffLineMode() {

        return offLineMode;
    }

    public static void setIsOffLineMode(boolean mode){

        ContextConstantUtils.offLineMode = mode;
    }

    public static Activity getCurrentActivity(){

        if(currentActivityRef != null) {
            return currentActivityRef.get();
        }
        return null;
    }

    /*根据当前context 类型返回 application 或activity*/
    public static Context getActiveContext() {

        // The application wins whenever getApplication finds one, even by reflection; only then
        // are the context and then the activity tried.
        if (getApplication() != null) {//如果当前application不为空
            return getApplication();
        } else {
            if (currentContextRef != null && currentContextRef.get() != null) {//如果当前context不为空
                return currentContextRef.get();
            } else if (getCurrentActivity() != null) {//返回前台activity
                return getCurrentActivity();
            }
        }
        return null;
    }

    /**
     * The reflective result is not stored, so while application is null each call repeats the
     * lookup.
     */
    public static Application getApplication() {
        if (application != null) {
            return application;
        } else {
            return findApplication();
        }
    }

    public static void setApplication(Application application) {
        ContextConstantUtils.application = application;
    }

    /*反射获取当前application*/
    public static Application findApplication() {
        // Tries ActivityThread.currentApplication, then AppGlobals.getInitialApplication, both
        // reached by reflection. A null from the first moves on to the second, but an exception in
        // the first skips the second; any exception is printed and null is returned.
        Application application = null;
        try {
            Class<?> atClass = Class.forName("android.app.ActivityThread");
            Method method = atClass.getDeclaredMethod("currentApplication");
            method.setAccessible(true);
            application = (Application) method.invoke(null);
            if (application != null) return application;
            Class<?> appGlobalsClass = Class.forName("android.app.AppGlobals");
            method = appGlobalsClass.getDeclaredMethod("getInitialApplication");
            method.setAccessible(true);
            application = (Application) method.invoke(null);
            if (application != null) return application;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return application;
    }



    public static UserInfo getCurrentUser() {
        return currentUser;
    }

    public static void setCurrentUser(UserInfo currentUser) {
        ContextConstantUtils.currentUser = currentUser;
    }

    public static void setCurrentActivity(Activity activity){
        currentActivityRef = new WeakReference<Activity>(activity);
    }

    /** 初始化设置当前Activity的弱引用，以及游戏id和游戏key */
    public static void initialize(Activity activity,String id,String key){

        // Replaces any previous user with a fresh UserInfo, and saves the game id locally under
        // KEY_RECENTLY_GAMEID.
        ContextConstantUtils.currentUser = new UserInfo();
        ContextConstantUtils.currentActivityRef = new WeakReference<>(activity);

        ContextConstantUtils.gameId = id;
        ContextConstantUtils.gameKey = key;

        //将最新的gameId写入本地
        LocalStorageUtils.save(activity,KEY_RECENTLY_GAMEID,id);
    }


    public static boolean isIdCardVerify() {

        return idCardVerify;
    }

    public static void setIsIdCardVerify(boolean verify) {

        ContextConstantUtils.idCardVerify = verify;
    }

    public static String getGameId() {
        return gameId;
    }

    /**
     * Precondition: initialize or setCurrentUser has run, because getCurrentUser() is used with no
     * null check. The server id, level and VIP level are then saved with the current activity as
     * context, and a null userInfo does nothing.
     */
    public static void onUserInfoUpdate(UserInfo userInfo) {
        if (userInfo != null) {
            getCurrentUser().update(userInfo.getGameServerId(),
                    userInfo.getGameUserId(),
                    userInfo.getGameUserName(),
                    userInfo.getLevel(),
                    userInfo.getVipLevel(),
                    userInfo.isPaidUser()
            );
            //更新服务器ID和等级
            LocalStorageUtils.save(getCurrentActivity(),KEY_RECENTLY_SERVERID,getCurrentUser().getGameServerId());
            LocalStorageUtils.save(getCurrentActivity(),KEY_RECENTLY_LEVEL,getCurrentUser().getLevel());
            LocalStorageUtils.save(getCurrentActivity(),KEY_RECENTLY_VIPLEVEL,getCurrentUser().getVipLevel());
            LogUtil.terminal(new CGNormalReportLog.Builder("ContextConstantUtils", CGBaseLogBean.CORE_MODULE).logLevel(CGLog.LogLevel.d).logType(CGLog.LogType.rum).methodName("onUserInfoUpdate").logs("UserInfoUpdate:" + userInfo).build());
        }
    }

    public static String getGameKey() {
        return gameKey;
    }

    /**
     * When no headers are held, builds a one-entry cg-seid map from the stored cg_seid value; a
     * missing or empty stored value leaves headers unset, and a new empty map is returned.
     * Otherwise the live field itself is returned, so changes made by the caller show up in later
     * calls.
     */
    public static HashMap<String, String> getRequestHeader(){

        if (requestHeaders == null || requestHeaders.size()<=0){
            String seid = LocalStorageUtils.retrieve(getCurrentActivity(), "cg_seid", null);
            if (!TextUtils.isEmpty(seid)){
                HashMap<String,String> hashMap = new HashMap<>();
                hashMap.put("cg-seid", seid);
                setRequestHeaderHM(hashMap);
                LogUtil.terminal(LogUtil.LogType.d, null, "ContextConstantUtils", "getRequestHeader from local");
            }
        }
        if (requestHeaders == null){
            return new HashMap<>();
        }
        return requestHeaders;
    }

    /**
     * Null or empty maps are ignored, so this setter cannot clear headers once they are set.
     */
    public static void setRequestHeaderHM(HashMap<String, String> requestHeaders) {
        if (requestHeaders!=null && requestHeaders.size()>0){
            ContextConstantUtils.requestHeaders = requestHeaders;
        }
    }

    /**
     * Local storage keys: changing a value leaves data saved under the old key unreachable.
     */
    public static final String KEY_SENDER_ID                ="CONTEXT_UTILS_SENDER_ID";
    public static final String KEY_TOKEN                    = "CONTEXT_UTILS_TOKEN";
    public static final String KEY_RECENTLY_GAMEID          = "CONTEXT_UTILS_RECENTLY_GAMEID";
    public static final String KEY_RECENTLY_SERVERID        = "CONTEXT_UTILS_RECENTLY_SERVERID";
    public static final String KEY_RECENTLY_LEVEL           = "CONTEXT_UTILS_RECENTLY_LEVEL";
    public static final String KEY_RECENTLY_VIPLEVEL        = "CONTEXT_UTILS_RECENTLY_VIPLEVEL";
    public static final String KEY_RECENTLY_USERID          = "CONTEXT_UTILS_RECENTLY_USERID";


    /**
     * With unity version 1.2 set, this returns U1.2; an empty or null one makes it return the
     * fixed native version string.
     */
    public static String getSdkVersion() {
        if(!TextUtils.isEmpty(unitySdkVersion))
        return String.format("U%s",unitySdkVersion);
        else
        return "8.5.6.0";
    }

    public static void setUnitySdkVersion(String unitySdkVersion) {
        ContextConstantUtils.unitySdkVersion = unitySdkVersion;
    }

    /**
     * A null value is stored like any other. The second log reads the key back to show what was
     * stored.
     */
    public static void setNormalKV(String key, Object value) {

        if(normalKVPool == null){
            normalKVPool = new HashMap<String, Object>();
        }

        LogUtil.terminal(LogUtil.LogType.d,null,"ContextConstantUtils","[CG-BASE-FUNC] setNormalKV："+key+"--"+value);

        normalKVPool.put(key, value);

        LogUtil.terminal(LogUtil.LogType.d,null,"ContextConstantUtils","[CG-BASE-FUNC] setNormalKV commonParamsPool："+key+"--"+normalKVPool.get(key));
    }

    /**
     * Both a stored null and a missing key return null; the containsKey check only changes which
     * log line is written.
     */
    public static Object getNormalKV(String key) {

        if(normalKVPool != null && normalKVPool.containsKey(key)){

            Object result = normalKVPool.get(key);

            LogUtil.terminal(LogUtil.LogType.d,null,"ContextConstantUtils","[CG-BASE-FUNC] getNormalKV commonParamsPool："+key+"--"+result);
            return result;
        }
        LogUtil.terminal(LogUtil.LogType.d,null,"ContextConstantUtils","[CG-BASE-FUNC] getNormalKV commonParamsPool："+key+"-- null");
        return null;
    }

    public static String sessionKey = "";

    /**
     * 设置fpcs工具接口的json返回结果
     */
    public static JSONObject fpcsToolsConfig;
    public static String fpcsFileName = "";

    public static JSONObject getFpcsToolsConfig() {
        return fpcsToolsConfig;
    }

    public static void setFpcsToolsConfig(JSONObject fpcsToolsConfig) {
        ContextConstantUtils.fpcsToolsConfig = fpcsToolsConfig;
    }

    public static String getProcessName() {
        return processName;
    }

    public static void setProcessName(String processName) {
        ContextConstantUtils.processName = processName;
    }

    public static boolean isMainProcess() {
        return mainProcess;
    }

    public static void setMainProcess(boolean mainProcess) {
        ContextConstantUtils.mainProcess = mainProcess;
    }

    public static String processName;
    public static boolean mainProcess;

    /**
     * Boolean.TRUE.equals is false for null, so this reads false until the flag is first set.
     */
    public static boolean getIsAppInForeground() {
        return Boolean.TRUE.equals(isAppInForeground);
    }

    public static void setIsAppInForeground(boolean isAppInForeground) {
        ContextConstantUtils.isAppInForeground = isAppInForeground;
    }


    public static String getSessionKey() {
        return sessionKey;
    }

    public static void setSessionKey(String sessionKey) {
        ContextConstantUtils.sessionKey = sessionKey;
    }

    /**
     * Returns "" rather than null when there is no user or its uid is empty.
     */
    public static String getUserId() {
        if (getCurrentUser() == null
                || TextUtils.isEmpty(getCurrentUser().getUid())) return "";
        return getCurrentUser().getUid();
    }
}
