/*
 * Routes ad requests from game code to per-platform helper objects that are found by reflection
 * and kept in a map keyed by lowercase helper name. initialize stores the config and the global
 * flags first. After that, install adds the helper for one platform, or initSubMoudle adds every
 * helper listed under "adapters"; both run on the UI or main thread. loadAd and showAd check their
 * arguments, log a lifecycle event and hand off to invokeMethodWrapper. That method picks the
 * helper from the map and a per-duty function object by reflection, then calls load or show on the
 * main thread. Failures reach the delegate as CGError callbacks instead of being thrown, and
 * lifecycle and revenue events are logged through LogUtil with a per-ad-unit UUID.
 */
package com.caltanix.sdk.advertising;

import text.strings.StringTable;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.dynamicproxy.ApiAnnotation;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ReflectionUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends BaseModule, which supplies the moduleInitialized flag and the lifecycle callbacks below;
 * each callback is forwarded to every helper stored in adHelpers.
 */
public class CGAdvertising extends BaseModule{
    private static final String LOG_TAG = CGAdvertising.class.getSimpleName();
    /**
     * Created eagerly when the class loads; the constructor is private, so getInstance is the only
     * way to reach it.
     */
    private static final CGAdvertising instance = new CGAdvertising();

    /**
     * AD_ADMOB, AD_MOPUB and AD_MAX are helper keys: each one names a sub-object in the config, a
     * key in adHelpers and the package segment that getHelper and getFunction build class names
     * from.
     */
    public static final String AD_ADMOB = "admob";
    public static final String AD_MOPUB = "mopub";
    public static final String AD_TOPON_KEYWORDS = "ad_topon_keywords";
    public static final String AD_MAX = "max";

    /**
     * MINUTE is in milliseconds. EXPIRATION_INTERVAL defaults to 60 * 60000 = 3,600,000 ms. A
     * config value ad_expiration_interval of 30 gives 30 * 60000 = 1,800,000 ms, computed in long
     * arithmetic because MINUTE is long.
     */
    public static long MINUTE = 60*1000L;
    public static long EXPIRATION_INTERVAL = 60 * MINUTE;

    /**
     * Set once in initialize when still empty and used as primaryId in getReportId, so report ids
     * logged before initialize carry an empty primaryId.
     */
    public static String InstallId = "";
    /**
     * When false, reportLifeCycleLog drops every lifecycle log; initialize overwrites it from
     * is_send_life_cycle.
     */
    public static boolean IS_SEND_LIFE_CYCLE = true;
    private static final String AD_TEST_UMP_DEVICE_LIST = "ad_test_ump_device_list";
    /**
     * Static and public, so other classes can read it; initialize sets it from
     * disauto_initialization_enable.
     */
    public static boolean DISAUTO_INITIALIZATION_ENABLE = false;
    /**
     * Receives load, show and init failures. notifyAdFailedToLoad and notifyAdFailedToShow
     * dereference it directly, so their callers test it for null first.
     */
    private CGAdDelegate delegate = null;
    /**
     * Handed to helpers by setPreLoadAdDelegate and when a helper is first initialized;
     * notifyAdFailedToPreload dereferences it, and preloadAd checks for null before calling that.
     */
    private CGPreLoadAdDelegate preLoadAdDelegate = null;
    /** gdpr 测试设备列表 */
    private JSONArray gdprDeviceTestJSONArray = null;
    private static final String IS_DEBUG = "is_debug";
    /**
     * Overwritten from the is_debug config key in initialize and read through the static
     * isDebug().
     */
    public static boolean isDebug = false;
    /**
     * Gates sendDataToTGA; initialize sets it from a config key whose name comes from the string
     * table.
     */
    public static boolean IS_AD_INCOME = false; //广告收益开关
    public static final String AD_TAG_EVENT_NAME = "cgsdk_ads_ilrd";
    /**
     * Maps an ad unit id to the UUID created on its latest loadAd; a second load of the same unit
     * overwrites the first UUID, and removeReportId clears the entry.
     */
    private HashMap<String, String> loadUuid = new HashMap<>();    //三方广告统一定制日志通道

    public static final String SUB_MODULE_VERSION = String.format(Locale.getDefault(), "%s.%s", "8.5.6.0", 0);

    /**
     * Numeric codes 0 to 4 for each platform; getHelperName maps each constant to its helper key.
     */
    public enum CGAdvertisingType {
        HuaweiAd(0), MopubAd(1), AdmobAd(2), ToponAd(3), MaxAd(4) ;
        int type;

        CGAdvertisingType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }

    /**
     * getFunction uses the part of the constant name before "Ad" to build the function class name,
     * for example Interstitial from InterstitialAd.
     */
    public enum CGAdvertisingDuty {
        OpenAd(2), InterstitialAd(1), RewardAd(0);
        int type;

        CGAdvertisingDuty(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }

    /**
     * Whole config object from initialize; its "adapters" array and per-helper sub-objects drive
     * init and install. It stays null until initialize succeeds, and both init paths check it.
     */
    private static JSONObject adConfig = null;
    /**
     * Holds only helpers whose initialize returned without throwing, in init or install; every
     * dispatch and lifecycle forward reads it.
     */
    private Map<String, BaseAdvertisingHelper> adHelpers = new HashMap<>();

    private CGAdvertising() {
    }



    /**
     * Builds the CGAdInfo passed to delegate failure callbacks; type or duty may be null when the
     * call was rejected for a null argument.
     */
    private CGAdInfo createAdInfo(CGAdvertisingType type, CGAdvertisingDuty duty, String adUnitId) {
        return CGAdInfo.builder().type(type).duty(duty).adUnitId(adUnitId).build();
    }

    /**
     * Builds the function class by reflection from the duty name and the helper name. For RewardAd
     * and "admob", the prefix is "Reward" and the class is
     * com.caltanix.sdk.advertising.admob.AdmobRewardFunction. helperName must not be empty, or
     * charAt(0) throws. Returns whatever the static getInstance returns.
     */
    private AdOperations getFunction(CGAdvertisingDuty duty, String helperName) {
        // split on "Ad" gives "Reward", "Interstitial" or "Open" for the three duties; the empty
        // check would only trigger for a name starting with "Ad", which none of the three
        // constants does.
        String dutyPrefix = duty.name().split("Ad")[0];
        if (TextUtils.isEmpty(dutyPrefix)) {
            return null;
        }

        // Unlike getHelper, the name is not lowercased here; callers pass keys from getHelperName,
        // which are already lowercase.
        String funcClassName = String.format(Locale.getDefault(), "com.caltanix.sdk.advertising.%s.%c%s%sFunction", helperName,
                Character.toUpperCase(helperName.charAt(0)), helperName.substring(1), dutyPrefix);
        return (AdOperations)ReflectionUtils.invokeStaticMethod(funcClassName, "getInstance", null);
    }

    /**
     * Lowercases the name and builds the CG...Helper class path. For example, "topon" gives
     * com.caltanix.sdk.advertising.topon.CGToponHelper and "huaweiad" gives
     * com.caltanix.sdk.advertising.huaweiad.CGHuaweiadHelper. Reflection failures propagate to
     * the caller.
     */
    private BaseAdvertisingHelper getHelper(String helperName) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        String helperLogName = helperName.toLowerCase(Locale.ROOT);
        String classPath = String.format(Locale.getDefault(),
                "com.caltanix.sdk.advertising.%s.CG%c%sHelper", helperLogName,
                Character.toUpperCase(helperLogName.charAt(0)), helperLogName.substring(1));
        // A returned object that is not a BaseAdvertisingHelper raises ClassCastException, which
        // both callers catch along with the reflection exceptions.
        return (BaseAdvertisingHelper) ReflectionUtils.invokeStaticMethod(classPath, "getInstance", null);
    }

    /**
     * Returns "" for null. No helper is normally stored under "", so adHelpers.get("") yields null
     * and callers take their not-installed branch.
     */
    private String getHelperName(CGAdvertisingType type) {
        String helperName = "";
        if (type == null) {
            return helperName;
        }
        switch (type) {
            case MopubAd:
                helperName = AD_MOPUB;
                break;
            case AdmobAd:
                helperName = AD_ADMOB;
                break;
            case MaxAd:
                helperName = AD_MAX;
                break;
            case HuaweiAd:
                helperName = "huaweiad";
                break;
            case ToponAd:
                helperName = "topon";
                break;
            default:
                break;
        }
        return helperName;
    }

    public static CGAdvertising getInstance() {
        return instance;
    }

    /**
     * Relies on initialize having set adConfig; initSubMoudle checks that before calling this. The
     * work is posted to the current activity's UI thread, so helpers are added after this method
     * returns.
     */
    private void init() {
        Activity currentTopActivity = ContextConstantUtils.getCurrentActivity();
        currentTopActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A missing or non-array "adapters" entry throws JSONException to the outer
                    // catch, and no helper is loaded.
                    JSONArray adapters = adConfig.getJSONArray("adapters");

                    for (int i = 0; i < adapters.length(); i ++) {
                        String helperName = "";
                        // Each adapter has its own try, so a bad entry, such as one with no config
                        // object or a class that cannot be found, is logged and the loop moves on
                        // to the next.
                        try {
                            helperName = adapters.getString(i).toLowerCase(Locale.ROOT);

                            // getJSONObject throws when the adapter has no sub-object of that
                            // name, so the helper is never created for it.
                            JSONObject config = adConfig.getJSONObject(helperName);
                            BaseAdvertisingHelper helper = getHelper(helperName);
                            // Delegates are passed only to a helper that is not yet initialized;
                            // initialize is still called again on one that already is.
                            if(!helper.isModuleInitialized()){
                                if (delegate != null) {
                                    helper.setDelegate(delegate);
                                }
                                if (preLoadAdDelegate != null) {
                                    helper.setPreLoadAdDelegate(preLoadAdDelegate);
                                }
                            }

                            helper.initialize(config);
                            // Reached only when initialize returned normally; a duplicate adapter
                            // name replaces the earlier entry with the same instance.
                            adHelpers.put(helperName, helper);
                        } catch (Exception e) {
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.ADVERTISING_MODULE).logLevel(CGLog.LogLevel.d).logType(CGLog.LogType.rum).logs("AD helpers parsing failed: config error, please check !!!").build());
                            e.printStackTrace();
                        }
                    }

                    // Set after the loop even when some adapters failed, so this flag does not
                    // mean every helper loaded.
                    CGAdvertising.this.moduleInitialized = true;
                } catch (JSONException e) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.ADVERTISING_MODULE).logLevel(CGLog.LogLevel.d).logType(CGLog.LogType.rum).logs("AD adapter parsing failed: config error, please check !!!").build());
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Creates a fresh UUID per load so logs for that load share one secondaryId; an empty id is
     * not stored, and getReportId then returns an empty secondaryId.
     */
    private void putReportUuid(final String adUnitId) {
        try {
            String uuid = DeviceUtils.createUuid();
            if (loadUuid != null && !TextUtils.isEmpty(adUnitId)) {
                loadUuid.put(adUnitId, uuid);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.ADVERTISING_MODULE)
                    .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).logs("putReportUuid Error:" + e.getMessage()).build());
        }
    }

    /**
     * Shared path for load and show. A null type reports AdUnsupportedMediationType; otherwise a
     * null duty reports AdUnsupportedAdType. Example: (RewardAd, null) gives
     * AdUnsupportedMediationType.
     */
    private void invokeMethodWrapper(final String methodName, final CGAdvertisingDuty duty, final CGAdvertisingType type, final String adUnitId) {
        if (duty == null || type == null) {
            CGError error = type == null ? CGError.AdUnsupportedMediationType : CGError.AdUnsupportedAdType;
            if (delegate != null && "load".equals(methodName)) notifyAdFailedToLoad(type, duty, adUnitId, error);
            if (delegate != null && "show".equals(methodName)) notifyAdFailedToShow(type, duty, adUnitId, error);
            return;
        }
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.ADVERTISING_MODULE).logLevel(CGLog.LogLevel.d).logs(String.format("invoke method: %s, adFuncType: %s, adPlatformType: %s, adUnitId: %s", methodName, duty.name(), type.name(), adUnitId)).build());
        // The real work is posted to the main looper, so the caller returns before any helper or
        // delegate call happens.
        runInMain(new Runnable() {
            @Override
            public void run() {
                // An empty id fails early for every platform except HuaweiAd, which goes on to the
                // helper with the empty id. Each of the other four types has a case, so error is
                // always set here.
                if (TextUtils.isEmpty(adUnitId) && (type != CGAdvertisingType.HuaweiAd)) {
                    CGError error = null;
                    switch (type) {
                        case AdmobAd:
                            {
                                error = CGError.AdmobIdNullError;
                                break;
                            }
                        case MopubAd:
                            {
                                error = CGError.MopubIdNullError;
                                break;
                            }
                        case MaxAd:
                            {
                                error = CGError.MaxIdNullError;
                                break;
                            }
                        case ToponAd:
                            {
                                error = CGAdErrors.createEmptyAdIdError();
                                break;
                            }
                        default:
                            break;
                    }
                    // Only "load" and "show" produce a callback and a log; any other method name
                    // with an empty id returns silently.
                    if (error != null && delegate != null) {
                        if ("load".equals(methodName)) {
                            reportLifeCycleLog(LOG_TAG, adUnitId, type.name(), "invokeMethodWrapper", "ad-loaded-fail", String.format("LoadTag,invoke method: %s, adFuncType: %s, adPlatformType: %s, adUnitId: %s, Error: %s", methodName, duty.name(), type.name(), adUnitId, error.toJsonString()));
                            notifyAdFailedToLoad(type, duty, adUnitId, error);
                        } else if ("show".equals(methodName)) {
                            reportLifeCycleLog(LOG_TAG, adUnitId, type.name(), "invokeMethodWrapper", "ad-show-fail", String.format("LoadTag,invoke method: %s, adFuncType: %s, adPlatformType: %s, adUnitId: %s, Error: %s", methodName, duty.name(), type.name(), adUnitId, error.toJsonString()));
                            notifyAdFailedToShow(type, duty, adUnitId, error);
                        }
                    }
                    return;
                }

                // A missing helper (install never run or it failed) or a missing function class
                // falls through to AdInitError below.
                String helperName = getHelperName(type);
                BaseAdvertisingHelper helper = adHelpers.get(helperName);
                if (helper != null) {
                    AdOperations function = getFunction(duty, helperName);
                    if (function != null) {
                        // Method names other than "load" and "show" match no case and return
                        // without calling the helper.
                        switch (methodName) {
                            case "load":
                                helper.loadAd(function, adUnitId);
                                break;
                            case "show":
                                helper.showAd(function, adUnitId);
                                break;
                        }
                        return;
                    }
                }

                CGError error = CGError.AdInitError;
                if (delegate != null) {
                    // The tag defaults to the load-failure tag and switches for show; the log is
                    // written only when a delegate is set.
                    String mReportTag = "ad-loaded-fail";
                    if ("load".equals(methodName)) {
                        notifyAdFailedToLoad(type, duty, adUnitId, error);
                    } else if ("show".equals(methodName)) {
                        notifyAdFailedToShow(type, duty, adUnitId, error);
                        mReportTag = "ad-show-fail";
                    }
                    reportLifeCycleLog(LOG_TAG, adUnitId, type.name(), "invokeMethodWrapper", mReportTag, String.format("invoke method: %s, adFuncType: %s, adPlatformType: %s, adUnitId: %s, Error: %s", methodName, duty.name(), type.name(), adUnitId, error.toJsonString()));
                }
            }
        });
    }

    /**
     * Runs synchronously on the caller's thread and returns false when the helper is missing, the
     * function class is missing or the method name is unknown. The "isModuleInitialized" branch
     * never uses duty, so null is accepted there.
     */
    private boolean invokeReturnMethodWrapper(final String methodName, final CGAdvertisingDuty duty, final CGAdvertisingType type, final String adUnitId) {
        boolean result = false;

        String helperName = getHelperName(type);
        BaseAdvertisingHelper helper = adHelpers.get(helperName);
        if (helper != null) {
            switch (methodName) {
                case "isAdLoaded":
                    AdOperations function = getFunction(duty, helperName);
                    if (function != null) {
                        result = helper.isAdLoaded(function, adUnitId);
                    }
                    break;
                case "isModuleInitialized":
                    result = helper.isModuleInitialized();
                    break;
            }
        }

        return result;
    }

    public static boolean isDebug() { return isDebug; }

    /**
     * No null check here; every caller tests delegate first.
     */
    private void notifyAdFailedToLoad(CGAdvertisingType type, CGAdvertisingDuty duty, String adUnitId, CGError error) {
        delegate.onAdFailedToLoad(createAdInfo(type, duty, adUnitId), error);
    }

    private void notifyAdFailedToPreload(CGAdvertisingType type, CGAdvertisingDuty duty, String adUnitId, CGError error) {
        preLoadAdDelegate.onAdFailedToPreload(createAdInfo(type, duty, adUnitId), error);


    }

    private void notifyAdFailedToShow(CGAdvertisingType type, CGAdvertisingDuty duty, String adUnitId, CGError error) {
        delegate.onAdFailedToShow(createAdInfo(type, duty, adUnitId), error);
    }

    /**
     * The extra text is logged at error level even when no delegate is set, then attached to the
     * error passed to onAdvertisingInitFail.
     */
    private void notifyAdvertisingInitFailure(CGAdvertisingType type, CGError error, String extra) {
        error.setExtra(extra);
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.ADVERTISING_MODULE).logLevel(CGLog.LogLevel.e).logType(CGLog.LogType.rum).logs(extra).build());
        if (delegate == null) return;
        delegate.onAdvertisingInitFail(CGAdInfo.builder().type(type).build(), error);
    }

    /**
     * A new main-looper Handler is made on each call; posting happens even from the main thread,
     * so the runnable runs after the current message.
     */
    private void runInMain(Runnable runnable) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(runnable);
    }

    /**
     * Fetches the helper singleton by reflection, then calls its public no-argument
     * ShowMaxDebuggerTool; reflection failures are only printed.
     */
    public void ShowMaxDebuggerTool() {
        String classPath = "com.caltanix.sdk.advertising.max.CGMaxHelper";
        Object obj = ReflectionUtils.invokeStaticMethod(classPath, "getInstance", null);
        Class<?> aClass;
        try {
            aClass = Class.forName(classPath);
            Method show_myAd_tool = aClass.getMethod("ShowMaxDebuggerTool");
            show_myAd_tool.invoke(obj);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * typeName "MopubAd" gets a plain builder; every other value, including the "" from the
     * five-argument reportLifeCycleLog, adds the report-id JSON and currentState.
     */
    public CGNormalReportLog.Builder createReportlog(String TAG, String adUnitId, String typeName) {

         if (typeName.equals("MopubAd")) {
            return new CGNormalReportLog.Builder(TAG, CGBaseLogBean.ADVERTISING_MODULE)
                     .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m);

        } else {
            return new CGNormalReportLog.Builder(TAG, CGBaseLogBean.ADVERTISING_MODULE)
                    .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m)
                    .eventParams(getReportId(adUnitId)).currentState("advertising-for-server");
        }
    }

    /**
     * Example: InstallId "abc" and no stored UUID give { "primaryId": "abc","secondaryId": "" }.
     */
    private String getReportId(String adUnitId) {
        String uuid = "";
        if (loadUuid != null && loadUuid.get(adUnitId) != null) {
            uuid = loadUuid.get(adUnitId);
        }

        return String.format("{ \"primaryId\": \"%s\",\"secondaryId\": \"%s\" }", InstallId, uuid);
    }

    public CGAdDelegate getDelegate() {
        return delegate;
    }

    public JSONArray getGdprDeviceTestJSONArray() {
        return gdprDeviceTestJSONArray;
    }

    //========================================================================预加载广告接口===========================================================================
    public CGPreLoadAdDelegate getPreLoadAdDelegate() {
        return preLoadAdDelegate;
    }

    /**
     * Synchronous; returns false when the platform's helper is not installed.
     */
    public boolean hasPreAdLoaded(CGAdvertisingType type, CGAdvertisingDuty duty, String adUnitId) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.ADVERTISING_MODULE)
                .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).logs("hasPreAdLoaded start").build());
         boolean result = false;
        String helperName = getHelperName(type);
        BaseAdvertisingHelper helper = adHelpers.get(helperName);
        if (helper != null) {
            result = helper.hasPreAdLoaded(duty, adUnitId);
        }

        return result;
    }

    /**
     * Needs initialize first, since that sets both moduleInitialized and adConfig; otherwise
     * SdkNotInstall goes to the delegate with a null type.
     */
    public void initSubMoudle() {
        if (this.moduleInitialized && adConfig != null){
            init();
        }else{
            CGError error = CGError.SdkNotInstall;
            error.setExtra("AD init failed: CGSDK not initialized");
            if (delegate != null) {
                delegate.onAdvertisingInitFail(CGAdInfo.builder().type(null).build(), error);
            }
        }
    }

    @Override
    public void initialize(JSONObject config) throws Exception {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.ADVERTISING_MODULE)
                .logLevel(CGLog.LogLevel.m).methodName("initialize")
                .logs("CGAdvertising start initialize:" + "Version" + SUB_MODULE_VERSION).build());

        // InstallId is static, so it is created once per process and kept across repeated
        // initialize calls.
        if (TextUtils.isEmpty(InstallId)) {
            InstallId = DeviceUtils.createUuid();
        }

        if (config.has("ad_expiration_interval")) {
            int expiration_time = config.getInt("ad_expiration_interval");
            EXPIRATION_INTERVAL = expiration_time * MINUTE;
        }
        if (config.has("is_send_life_cycle")) {
            boolean val = config.getBoolean("is_send_life_cycle");
            IS_SEND_LIFE_CYCLE = val;
        }
        String adIncomeKey = StringTable.get(937);
        if (config.has(adIncomeKey)) {
            boolean is_ad_income =  config.getBoolean(adIncomeKey);
            IS_AD_INCOME = is_ad_income;
        }
        if (config.has("disauto_initialization_enable")){
            DISAUTO_INITIALIZATION_ENABLE = config.getBoolean("disauto_initialization_enable");
        }

        if (config.has(IS_DEBUG)) {
            isDebug = config.getBoolean(IS_DEBUG);
        }

        if (config.has(AD_TEST_UMP_DEVICE_LIST)) {
            gdprDeviceTestJSONArray = config.getJSONArray(AD_TEST_UMP_DEVICE_LIST);
        }

        // adConfig is stored only after every key was read. The helper list logged next shows only
        // what adHelpers holds now; on a first call it is empty, because helpers are added later
        // by install or init.
        adConfig = config;
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.ADVERTISING_MODULE).logLevel(CGLog.LogLevel.d).logs("Enabled helpers: " + adHelpers.keySet()).build());
        moduleInitialized = true;
    }

    @ApiAnnotation(clazz = "CGAdvertising")
    public void install(CGAdvertisingType type) {
        runInMain(new Runnable() {
            @Override
            public void run() {
                if (type == null) {
                    notifyAdvertisingInitFailure(null, CGError.AdUnsupportedMediationType, "AD Install failed: advertising type is null");
                    return;
                }
                if (moduleInitialized && adConfig != null) {
                    BaseAdvertisingHelper helper = null;

                    String helperName = getHelperName(type);
                    if (TextUtils.isEmpty(helperName)) {
                        notifyAdvertisingInitFailure(type, CGError.AdUnsupportedMediationType, "AD Install failed: unsupported advertising type: " + type.name());
                        return;
                    }

                    // optJSONObject returns null rather than throwing, which gives the no-config
                    // message.
                    JSONObject config = adConfig.optJSONObject(helperName);
                    if (config == null) {
                        notifyAdvertisingInitFailure(type, CGError.AdInitError, "AD Install failed: no config for " + helperName);
                        return;
                    }

                    try {
                        // An installed helper is reused, so a second install calls initialize
                        // again on the same instance.
                        helper = adHelpers.get(helperName);
                        if (helper == null) {
                            helper = getHelper(helperName);
                        }

                        if (!helper.isModuleInitialized()) {
                            if (delegate != null) {
                                helper.setDelegate(delegate);
                            }

                            if (preLoadAdDelegate != null) {
                                helper.setPreLoadAdDelegate(preLoadAdDelegate);
                            }
                        }
                        helper.initialize(config);
                        adHelpers.put(helperName, helper);
                    } catch (Exception | LinkageError e) {
                        String errMsg = e.getClass().getSimpleName();
                        if (!TextUtils.isEmpty(e.getMessage())) {
                            errMsg += ": " + e.getMessage();
                        }
                        String extra = String.format(Locale.getDefault(), "AD Install failed for %s: %s", helperName, errMsg);
                        notifyAdvertisingInitFailure(type, CGError.AdInitError, extra);
                    }
                } else {
                    notifyAdvertisingInitFailure(type, CGError.SdkNotInstall, "AD Install failed: CGSDK not initialized");
                }
            }
        });
    }

    @ApiAnnotation(clazz = "CGAdvertising")
    public boolean isAdLoaded(CGAdvertisingDuty duty, CGAdvertisingType type, String adUnitId) {
        if (duty == null || type == null) return false;
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.ADVERTISING_MODULE).logLevel(CGLog.LogLevel.d)
                .logs(String.format(Locale.getDefault(), "invoke method: isAdLoaded, invoke function: %s, type: %s, id: %s", duty.name(), type.name(), adUnitId)).build());
         return invokeReturnMethodWrapper("isAdLoaded", duty, type, adUnitId);
    }

    @ApiAnnotation(clazz = "CGAdvertising")
    public boolean isModuleInstalled(CGAdvertisingType type) {
        if (type == null) return false;
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.ADVERTISING_MODULE).logLevel(CGLog.LogLevel.d)
                .logs(String.format(Locale.getDefault(), "invoke method: isModuleInstalled, invoke type: %s", type.name())).build());
        return invokeReturnMethodWrapper("isModuleInitialized", null, type, null);
    }

    @Override
    public boolean isUserLoginRequired() {
        return false;
    }

    @ApiAnnotation(
            clazz = "CGAdvertising"
    )
    public void loadAd(CGAdvertisingDuty duty, CGAdvertisingType type, String id) {
        // An unknown platform or format code arrives as null: reported, not thrown.
        if (duty == null || type == null) {
            if (delegate != null) notifyAdFailedToLoad(type, duty, id, type == null ? CGError.AdUnsupportedMediationType : CGError.AdUnsupportedAdType);
            return;
        }
        // The UUID is stored before the lifecycle log because createReportlog reads it through
        // getReportId for the secondaryId.
        putReportUuid(id);
        reportLifeCycleLog(LOG_TAG, id, type.name(), "loadAd", "ad-load", String.format("LoadTag,ad-load, adFuncType: %s, adPlatformType: %s, adUnitId: %s", duty.name(), type.name(), id));
        invokeMethodWrapper("load", duty, type, id);
    }

    @Override
    public void netWorkConnection(boolean isConnected) {
        super.netWorkConnection(isConnected);
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.ADVERTISING_MODULE)
                .logLevel(CGLog.LogLevel.d).logs("onNetWorkConnect-payment:" + isConnected).build());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Set<String> keys = adHelpers.keySet();
        Iterator<String> iterator = keys.iterator();
        while (iterator.hasNext()) {
            adHelpers.get(iterator.next()).onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        Set<String> keys = adHelpers.keySet();
        Iterator<String> iterator = keys.iterator();
        while (iterator.hasNext()) {
            adHelpers.get(iterator.next()).onDestroy();
        }
    }

    @Override
    public void onPause() {
        Set<String> keys = adHelpers.keySet();
        Iterator<String> iterator = keys.iterator();
        while (iterator.hasNext()) {
            adHelpers.get(iterator.next()).onPause();
        }
    }

    @Override
    public void onResume() {
        Set<String> keys = adHelpers.keySet();
        Iterator<String> iterator = keys.iterator();
        while (iterator.hasNext()) {
            adHelpers.get(iterator.next()).onResume();
        }
    }

    @Override
    public void onUserLogin(String uid) {
        Set<String> keys = adHelpers.keySet();
        Iterator<String> iterator = keys.iterator();
        while (iterator.hasNext()) {
            adHelpers.get(iterator.next()).onUserLogin(uid);
        }
    }

    @Override
    public void onUserLogout() {
        Set<String> keys = adHelpers.keySet();
        Iterator<String> iterator = keys.iterator();
        while (iterator.hasNext()) {
            adHelpers.get(iterator.next()).onUserLogout();
        }
    }
    //========================================================================预加载广告接口===========================================================================
    /**
     * 预加载广告
     * @param type 平台类型
     * @param duty 广告功能
     * @param adUnitId 广告id
     *
     * @param count 预加载广告数量
     */
    public void preloadAd(CGAdvertisingType type, CGAdvertisingDuty duty, String adUnitId, int count) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.ADVERTISING_MODULE)
                .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).logs("preloadAd start").build());
        String helperName = getHelperName(type);
        BaseAdvertisingHelper helper = adHelpers.get(helperName);
        if (helper != null) {
            helper.preloadAd(duty, adUnitId, count);
        } else  {

            if (preLoadAdDelegate != null) {
                notifyAdFailedToPreload(type, duty, adUnitId, CGError.AdInitError);
            }
        }
    }


    @ApiAnnotation(
            clazz = "CGAdvertising"
    )
    @Deprecated
    public boolean isRewardAdLoaded(CGAdvertisingType type, String id) {
        return invokeReturnMethodWrapper("isAdLoaded", CGAdvertisingDuty.RewardAd, type, id);
    }

    /**
     * After removal, logs for that unit carry an empty secondaryId until the next loadAd.
     */
    public void removeReportId(String adUnitId) {
        if (loadUuid != null) {
            loadUuid.remove(adUnitId);
        }
    }

    /**
     * Passes "" as the type name, so the report includes the report-id JSON.
     */
    public void reportLifeCycleLog(String tag, String adUnitId, String methodName, String logTag, String logData) {
        reportLifeCycleLog(tag, adUnitId, "", methodName, logTag, logData);
    }

    /**
     * All lifecycle logs pass through here and are dropped when IS_SEND_LIFE_CYCLE is false.
     */
    public void reportLifeCycleLog(String tag, String adUnitId, String name, String methodName, String logTag, String logData) {
        if (IS_SEND_LIFE_CYCLE) {
            CGNormalReportLog.Builder builder = createReportlog(tag, adUnitId, name);

            LogUtil.terminal(builder
                    .methodName(methodName)
                    .eTag(logTag)
                    .logs(logData)
                    .build());
        }
    }

    /**
     * Sends nothing unless IS_AD_INCOME is on and data is present; exceptions from toJSONObject or
     * traceData are logged, not thrown.
     */
    public void sendDataToTGA(CGAdRevenueData cgRevenueData) {
        try {
            if (IS_AD_INCOME && cgRevenueData != null) {
                JSONObject dicData = cgRevenueData.toJSONObject();
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.ADVERTISING_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("sendDataToTGA")
                        .eTag("send-data-to-tga").logs("ad revenue data:" + dicData).build());
                CGDataControl.traceData(AD_TAG_EVENT_NAME, dicData, 2);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.ADVERTISING_MODULE)
                    .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m)
                    .logs("sendDataToTGA Error:" + e.getMessage()).build());
        }
    }

    /**
     * Pushes the delegate to every installed helper; helpers installed later receive it at their
     * first initialization in init or install.
     */
    public void setDelegate(CGAdDelegate delegate) {
        if (this.delegate != null) {
            this.delegate = null;
        }

        this.delegate = delegate;
        Set<String> keys = adHelpers.keySet();
        Iterator<String> iterator = keys.iterator();
        while (iterator.hasNext()) {
            adHelpers.get(iterator.next()).setDelegate(delegate);
        }
    }


    //========================================================================预加载广告接口===========================================================================
    public void setPreLoadAdDelegate(CGPreLoadAdDelegate preLoadAdDelegate) {
        this.preLoadAdDelegate = preLoadAdDelegate;
        Set<String> keys = adHelpers.keySet();
        Iterator<String> iterator = keys.iterator();
        while (iterator.hasNext()) {
            BaseAdvertisingHelper baseAdvertisingHelper = adHelpers.get(iterator.next());
            if (baseAdvertisingHelper != null) {
                baseAdvertisingHelper.setPreLoadAdDelegate(preLoadAdDelegate);
            }
        }
    }


    @ApiAnnotation(
            clazz = "CGAdvertising"
    )
    public void showAd(CGAdvertisingDuty duty, CGAdvertisingType type, String id) {
        // An unknown platform or format code arrives as null: reported, not thrown.
        if (duty == null || type == null) {
            if (delegate != null) notifyAdFailedToShow(type, duty, id, type == null ? CGError.AdUnsupportedMediationType : CGError.AdUnsupportedAdType);
            return;
        }
        reportLifeCycleLog(LOG_TAG, id, type.name(), "showAd", "ad-show", String.format("ShowTag,ad-show, adFuncType: %s, adPlatformType: %s, adUnitId: %s", duty.name(), type.name(), id));

        boolean isNotLogin = ContextConstantUtils.getCurrentUser() == null || TextUtils.isEmpty(ContextConstantUtils.getCurrentUser().getUid());

        if ((isNotLogin && !CGAdvertisingType.HuaweiAd.equals(type))) {
            if (delegate != null) {
                notifyAdFailedToShow(type, duty, id, CGError.AdmobShowAdFailNotLogin);
            }

            // This failure log is written whether or not a delegate is set.
            reportLifeCycleLog(LOG_TAG, id, type.name(), "showAd", "ad-show-fail", "show Error:" + CGError.AdmobShowAdFailNotLogin);
            return;
        }

        invokeMethodWrapper("show", duty, type, id);
    }



    //========================================================================展示预加载广告===========================================================================
    /**
     * 展示具有预加载能力的广告
     * @param type 平台类型
     * @param duty 广告功能
     * @param adUnitId 广告id
     */
    public void showPreAd(CGAdvertisingType type, CGAdvertisingDuty duty, String adUnitId) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.ADVERTISING_MODULE)
                .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).logs("showPreAd start").build());
        runInMain(new Runnable() {
            @Override
            public void run() {
                String helperName = getHelperName(type);
                BaseAdvertisingHelper helper = adHelpers.get(helperName);
                if (helper != null) {
                    helper.showPreAd(duty, adUnitId);
                }else if (delegate != null) {
                    CGError error = CGError.AdInitError;
                    notifyAdFailedToShow(type, duty, adUnitId, error);
                }
            }
        });
    }


    @ApiAnnotation(clazz = "CGAdvertising")
    @Deprecated
    public void loadRewardAd(CGAdvertisingType type, String id) {
        invokeMethodWrapper(StringTable.get(112), CGAdvertisingDuty.RewardAd, type, id);
    }

    @ApiAnnotation(clazz = "CGAdvertising")
    @Deprecated
    public void showRewardAd(CGAdvertisingType type, String id) {
        invokeMethodWrapper("show", CGAdvertisingDuty.RewardAd, type, id);
    }

}
