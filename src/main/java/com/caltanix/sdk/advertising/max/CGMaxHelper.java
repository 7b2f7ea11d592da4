/*
 * Connects the shared advertising layer to the AppLovin MAX SDK through one lazily created
 * instance. initialize first copies options from a JSON config into fields, then initMaxSdk
 * applies them to the SDK settings and starts the SDK. The SDK's completion callback sets
 * moduleInitialized and notifies the delegate. Load, show and loaded checks are forwarded to the
 * AdOperations the caller passes in, and isAdLoaded answers false until that callback has run.
 * Preloading is rejected with AdUnsupportedMediationType, and paid-ad data is turned into BI and
 * revenue reports.
 */
package com.caltanix.sdk.advertising.max;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.advertising.AdOperations;
import com.caltanix.sdk.advertising.BaseAdvertisingHelper;
import com.caltanix.sdk.advertising.CGAdDelegate;
import com.caltanix.sdk.advertising.CGAdInfo;
import com.caltanix.sdk.advertising.CGAdRevenueData;
import com.caltanix.sdk.advertising.CGAdvertising;
import com.caltanix.sdk.advertising.bean.BiEventBean;
import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.typecollection.BiSingleEventName;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.facebook.ads.AdSettings;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class CGMaxHelper extends BaseAdvertisingHelper {

    public static final String ADJUST_EVENT = "max_sdk";
    public final static String CUSTOM_ADAPTER = "custom_adapter";
    public final static String DISABLE_AUTO_RETRY_AD_FORMATS = "disable_auto_retry_ad_formats";
    /**
     * Formats the two parts with a dot, so the reported version is "8.5.6.0.0".
     */
    private static final String SUB_MODULE_VERSION = String.format(Locale.getDefault(), "%s.%s", "8.5.6.0", 0);
    private static final String LOG_TAG = "CGMaxHelper";

    private String terms_of_service = "https://www.publisher.example/terms-of-service/";
    private String privacy_policy = "https://www.publisher.example/privacy-policy/";
    private boolean enable_rum_report = false;
    private boolean enable_gdpr = false;
    private boolean mute_module = false;
    private boolean isSendDataToBi = false;
    private boolean isLDUEnable = false;
    private boolean isAPPLIES = false;

    /**
     * Filled only by initialize, when the custom_adapter list names "amazon" and an app id plus at
     * least one slot id are configured; a missing slot id is stored as an empty string.
     */
    protected String mAmazonAppId = null;
    protected String mAmazonIntSlotId = null;
    protected String mAmazonRVSlotId = null;
    /**
     * Comma-joined ad format labels built in initialize; null means the key was absent, and an
     * empty string means no recognised format was listed.
     */
    private String disableAutoRetryAdFormats = null;
    private String AmazonAppId = null;

    /**
     * Falls back to CGAdvertising's delegate whenever it is still null at the moment it is needed.
     */
    public CGAdDelegate cgAdDelegate;

    /**
     * The holder class is loaded only on the first getInstance call, so the singleton is created
     * lazily and the JVM's class initialization makes that creation happen once.
     */
    private static class CGMaxHelperInstanceHolder {
        private static CGMaxHelper instance = new CGMaxHelper();
    }

    private CGMaxHelper() {
    }

    /**
     * Returns null either for a null context or when reading the label throws; callers must handle
     * both cases.
     */
    public static String getAppName(Context mContext) {
        if (null == mContext) {
            return null;
        }
        String apptName = null;
        try {
            PackageManager packageManager = mContext.getPackageManager();
            ApplicationInfo applicationInfo = mContext.getApplicationInfo();
            apptName = String.valueOf(packageManager.getApplicationLabel(applicationInfo));
        } catch (Throwable t) {
            t.printStackTrace();
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.ADVERTISING_MODULE).logLevel(CGLog.LogLevel.e).logs("getAppName fail!!!").build());
        }

        return apptName;
    }

    public static CGMaxHelper getInstance() {
        return CGMaxHelperInstanceHolder.instance;
    }

    /**
     * Must run after initialize has filled the fields, because every setting below is read from
     * them. A missing manifest entry surfaces as NameNotFoundException to the caller.
     */
    private void initMaxSdk() throws PackageManager.NameNotFoundException {

        Context mActivity = ContextConstantUtils.getActiveContext();
        // With no active context it returns without starting the SDK, so moduleInitialized stays
        // false and a later initialize call can try again.
        if (mActivity == null){
            return;
        }

        //init b2b-amazon-adapter
        try {
            // Adapter setup goes through reflection so the adapter class is needed only when an
            // app id was configured; any failure is caught and printed, and SDK start continues.
            if (!TextUtils.isEmpty(mAmazonAppId)) {
                //b2b-amazon-adapter
                Object amazon_adapter = ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.advertising.max.amazon.CGMaxAmazonAdapter", "getInstance", null);
                if (amazon_adapter != null) {
                    ReflectionUtils.invokeInstanceMethod(amazon_adapter, "initedAdapter", new Class<?>[]{String.class}, mAmazonAppId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //disable b2b ad unit ids
        String disable_b2b_ad_unit_ids = ContextConstantUtils.getConfigParams("disable_b2b_ad_unit_ids");
        // Passed to the SDK as an extra parameter only when the config value is non-empty.
        if (!TextUtils.isEmpty(disable_b2b_ad_unit_ids)) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.ADVERTISING_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).eTag("ad-set-disable_b2b_ad_unit_ids").logs("max disable_b2b_ad_unit_ids:" + disable_b2b_ad_unit_ids).build());
            AppLovinSdk.getInstance(mActivity).getSettings().setExtraParameter("disable_b2b_ad_unit_ids", disable_b2b_ad_unit_ids);
        }

        //Disable auto-retry for adFormats
        if (!TextUtils.isEmpty(disableAutoRetryAdFormats)) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.ADVERTISING_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).eTag("ad-set-DISABLE_AUTO_RETRY_AD_FORMATS").logs("max DISABLE_AUTO_RETRY_AD_FORMATS:" + disableAutoRetryAdFormats).build());
            AppLovinSdk.getInstance(mActivity).getSettings().setExtraParameter(DISABLE_AUTO_RETRY_AD_FORMATS, disableAutoRetryAdFormats);
        }

        //Set the log level
        AppLovinSdk.getInstance(mActivity).getSettings().setVerboseLogging(enable_rum_report);

        // set mute
        AppLovinSdk.getInstance(mActivity).getSettings().setMuted(mute_module);

        //sdk key is read from the manifest meta-data
        AppLovinSdkInitializationConfiguration initConfig = AppLovinSdkInitializationConfiguration.builder(mActivity.getPackageManager().getApplicationInfo(mActivity.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("applovin.sdk.key")).setMediationProvider("max").build();

        //Enable ldu when the user turns on the LDU switch
        if (isLDUEnable) {
            // The empty-array branch clears the data processing options, so turning LDU off takes
            // effect on the next start.
            AdSettings.setDataProcessingOptions(new String[]{"LDU"}, 1, 1000);
        } else {
            AdSettings.setDataProcessingOptions(new String[]{});
        }

        // Initialization is asynchronous. Everything that depends on moduleInitialized being true
        // happens inside this callback, not after this call returns.
        AppLovinSdk.getInstance(mActivity).initialize(initConfig, new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {

                // Reset before the success log, so that log always reports this value as false.
                isAPPLIES = false;

                if (cgAdDelegate == null) {
                    cgAdDelegate = CGAdvertising.getInstance().getDelegate();
                }
                if (cgAdDelegate != null) {
                    cgAdDelegate.onAdvertisingInited(CGAdInfo.builder().setPlatform(CGAdvertising.CGAdvertisingType.MaxAd).build());
                }

                // Set after the delegate is notified, so a delegate calling isAdLoaded from
                // onAdvertisingInited still gets false.
                moduleInitialized = true;

                CGAdvertising.getInstance().reportLifeCycleLog(LOG_TAG, "", "onSdkInitialized", "ad-initialize-success", "max initialize success: gdpr is " + isAPPLIES);
            }
        });
    }

    public void ShowMaxDebuggerTool() {
        AppLovinSdk.getInstance(ContextConstantUtils.getApplication()).showMediationDebugger();
    }

    @Override
    protected CGAdDelegate getDelegate() {
        if (cgAdDelegate == null) {
            cgAdDelegate = CGAdvertising.getInstance().getDelegate();
        }
        return cgAdDelegate;
    }

    /**
     * Always false, because this helper does no preloading.
     */
    @Override
    public boolean hasPreAdLoaded(CGAdvertising.CGAdvertisingDuty duty, String adUnitId) {
        return false;
    }

    @Override
    public void initialize(JSONObject config) throws Exception {
        // A repeat call re-sends the init callback to an existing delegate and returns without
        // re-reading the config.
        if (isModuleInitialized()) {
            if (cgAdDelegate != null) {
                cgAdDelegate.onAdvertisingInited(CGAdInfo.builder().setPlatform(CGAdvertising.CGAdvertisingType.MaxAd).build());
            }
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.ADVERTISING_MODULE).logLevel(CGLog.LogLevel.e).logType(CGLog.LogType.rum).logs("max already initialized").build());
            return;
        }

        CGAdvertising.getInstance().reportLifeCycleLog(LOG_TAG, "", "initialize", "ad-initialize", String.format("adPlatformType: Max,Max start initialize,Version:%s", SUB_MODULE_VERSION));

        // Bails out before reading any config, so none of the fields change when no current
        // activity exists.
        Context mContext = ContextConstantUtils.getCurrentActivity();
        if (mContext == null) {
            return;
        }

        if (config.has(CUSTOM_ADAPTER)) {
            JSONArray customAdapter = config.getJSONArray(CUSTOM_ADAPTER);

            // A non-string entry fails the cast and throws out of initialize, so nothing after
            // this loop is applied.
            for (int i = 0; i < customAdapter.length(); i++) {
                //b2b-amazon-adapter
                if (((String) customAdapter.get(i)).equals("amazon") && config.has("amazon")) {
                    JSONObject amazon = config.getJSONObject("amazon");
                    // The app id alone is not enough, and a second matching "amazon" entry
                    // overwrites the same values.
                    if (amazon.has("amazon_app_id") && (amazon.has("amazon_rv_slot_id") || amazon.has("amazon_int_slot_id"))) {
                        mAmazonAppId = amazon.getString("amazon_app_id");
                        mAmazonIntSlotId = amazon.has("amazon_int_slot_id") ? amazon.getString("amazon_int_slot_id") : "";
                        mAmazonRVSlotId = amazon.has("amazon_rv_slot_id") ? amazon.getString("amazon_rv_slot_id") : "";
                    }
                }
            }
        }

        //Whether to turn on debug log
        enable_rum_report = config.has("is_rum_report_enable") ? config.getBoolean("is_rum_report_enable") : enable_rum_report;
        //Whether to follow gdpr
        enable_gdpr = config.has("is_gdpr_enable") ? config.getBoolean("is_gdpr_enable") : enable_gdpr;
        //Whether to mute in max
        mute_module = config.has("is_mute_module") ? config.getBoolean("is_mute_module") : mute_module;
        //Send ad revenuedata to bi
        isSendDataToBi = config.has("is_send_revenue_to_bi") ? config.getBoolean("is_send_revenue_to_bi") : isSendDataToBi;
        //privacy
        isLDUEnable = config.has("is_ldu_enable") ? config.getBoolean("is_ldu_enable") : isLDUEnable;
        //Disable auto-retry for adFormats
        if (config.has(DISABLE_AUTO_RETRY_AD_FORMATS)) {
            JSONArray disable_auto_retry_ad_formats = config.getJSONArray(DISABLE_AUTO_RETRY_AD_FORMATS);
            // Example: ["interstitial", "foo", "rewarded"] yields the interstitial label, a comma,
            // then the rewarded label. The separator is chosen before the checks, so unknown
            // entries such as "foo" add nothing.
            disableAutoRetryAdFormats = "";
            for (int i = 0; i < disable_auto_retry_ad_formats.length(); i++) {
                String tag = "";
                if (!disableAutoRetryAdFormats.isEmpty()) {
                    tag = ",";
                }
                if ("interstitial".equals(disable_auto_retry_ad_formats.getString(i))) {
                    disableAutoRetryAdFormats = disableAutoRetryAdFormats + tag + MaxAdFormat.INTERSTITIAL.getLabel();
                }
                if ("rewarded".equals(disable_auto_retry_ad_formats.getString(i))) {
                    disableAutoRetryAdFormats = disableAutoRetryAdFormats + tag + MaxAdFormat.REWARDED.getLabel();
                }
            }
        }

        // Guards against a second SDK start while an earlier start's callback is still pending.
        if (!moduleInitialized) {
            initMaxSdk();
        }
    }

    @Override
    public boolean isAdLoaded(AdOperations operations, String adUnitId) {
        // Until the SDK callback has run, the operations object is not consulted and the result is
        // false.
        if (moduleInitialized) {
            return operations.isAdLoaded(adUnitId);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.ADVERTISING_MODULE).logLevel(CGLog.LogLevel.e).logs("CGMaxHelper hasn't init!!!").build());
            return false;
        }
    }

    @Override
    public boolean isModuleInitialized() {
        return moduleInitialized;
    }

    public boolean isSendDataToBi() {
        return isSendDataToBi;
    }

    /**
     * No initialization check here; the operations object decides what happens when the SDK is not
     * ready.
     */
    @Override
    public void loadAd(AdOperations operations, String adUnitId) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.ADVERTISING_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).eTag("max-helper-start-load-ad").logs("LoadTag, max helper start load ad").build());
        operations.loadAd(adUnitId);
    }

    @Override
    public void onUserLogin(String userNameOrUid) {
        Context mContext = ContextConstantUtils.getActiveContext();

        AppLovinSdk.getInstance(mContext).getSettings().setUserIdentifier(ContextConstantUtils.getCurrentUser().getUid());
    }

    @Override
    public void onUserLogout() {
        Context mContext = ContextConstantUtils.getActiveContext();

        // Clears the identifier by setting an empty string.
        AppLovinSdk.getInstance(mContext).getSettings().setUserIdentifier("");
    }

    @Override
    public void preloadAd(CGAdvertising.CGAdvertisingDuty duty, String adUnitId, int num) {
        if (CGAdvertising.getInstance().getPreLoadAdDelegate() != null) {
            CGError error = CGError.AdUnsupportedMediationType;
            CGAdvertising.getInstance().getPreLoadAdDelegate().onAdFailedToPreload(CGAdInfo.builder().setPlatform(CGAdvertising.CGAdvertisingType.MaxAd).setAdFormat(duty).setAdUnitId(adUnitId).build(), error);
        }
    }

    /**
     * Any exception, including one from a null bean, is caught and logged, so a failed report
     * never reaches the caller.
     */
    public void sendDataToBi(BiEventBean bean) {
        try {
            String network_name = bean.getNetwork_name();
            if (!TextUtils.isEmpty(network_name)) {
                // Spaces are removed only for the map; the log line below still shows the raw
                // name.
                network_name = network_name.replace(" ", "");
            }

            // Only the log uses this scaled value. For example, 2500000 is logged as 2.5, while
            // the map keeps the raw 2500000.
            double revenue = bean.getPublisher_revenue() / (1000.0 * 1000.0);
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.ADVERTISING_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).eTag("advert-earned").logs(String.format("Paid event of value %s AdUnit_format %s ad_source %s, in currency %s of precision %s%n from ad network %s.", revenue, bean.getAdUnit_format(), "max", bean.getCurrency(), bean.getNetwork_name(), bean.getNetwork_name())).build());

            // Keys mirror the BiEventBean fields, and the format goes in under "AdUnit_format".
            HashMap<String, Object> map = new HashMap<>();
            map.put("AdUnit_format", bean.getAdUnit_format());
            map.put("publisher_revenue", bean.getPublisher_revenue());
            map.put("id", bean.getId());
            map.put("currency", bean.getCurrency());
            map.put("network_name", network_name);
            map.put("ad_source", bean.getAd_source());

            CGBi.getInstance().sdkSingleEventReport(BiSingleEventName.ad_revdata, map);

        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.ADVERTISING_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).logs("max sendDataToBi Error:" + e.getMessage()).build());
        }
    }

    /**
     * The currency is fixed to USD whatever the ad reports, and the mediation version is the
     * linked SDK's VERSION constant.
     */
    public void sendDataToTGA(String adType, MaxAd ad) {
        //for tga adRevenue report
        String adCreativeId = ad.getCreativeId();

        CGAdRevenueData adRevenueData = CGAdRevenueData.builder()
                .setAdUnitFormat(adType)
                .setPublisherRevenue(ad.getRevenue())
                .setAdUnitId(ad.getAdUnitId())
                .setCurrency("USD")
                .setNetworkName(ad.getNetworkName())
                .setMediation("max")
                .setMediationVersion(AppLovinSdk.VERSION)
                .setCreativeId(adCreativeId)
                .build();
        CGAdvertising.getInstance().sendDataToTGA(adRevenueData);
    }

    @Override
    public void setDelegate(CGAdDelegate delegate) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.ADVERTISING_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).eTag("ad-set-delegate").logs("max setDelegate success").build());
        cgAdDelegate = delegate;
        if (moduleInitialized) {
            delegate.onAdvertisingInited(CGAdInfo.builder().setPlatform(CGAdvertising.CGAdvertisingType.MaxAd).build());
        }
    }

    @Override
    public void showAd(AdOperations operations, String adUnitId) {
        Context mContext = ContextConstantUtils.getActiveContext();
        // Refreshes the user identifier before every show, so the current user is attributed even
        // without an onUserLogin call.
        AppLovinSdk.getInstance(mContext).getSettings().setUserIdentifier(ContextConstantUtils.getCurrentUser().getUid());
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.ADVERTISING_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).eTag("max-helper-start-show-ad").logs("max helper start show ad").build());
        operations.showAd(adUnitId);
    }

    @Override
    public void showPreAd(CGAdvertising.CGAdvertisingDuty duty, String adUnitId) {
        if (cgAdDelegate != null) {
            CGError error = CGError.AdUnsupportedMediationType;
            CGAdInfo adInfo = CGAdInfo.builder().setPlatform(CGAdvertising.CGAdvertisingType.MaxAd).setAdFormat(duty).setAdUnitId(adUnitId).build();
            cgAdDelegate.onAdFailedToShow(adInfo, error);
        }
    }
}
