/*
 * Loads, caches and shows AdMob rewarded ads, and passes their lifecycle events to the delegates
 * held by CGAdmobHelper. There are two paths: loadAd fetches one ad per unit ID into adCache with
 * an expiry deadline, and showAd shows that cached ad; preloadAd starts RewardedAdPreloader with
 * preloadCallback, and showPreAd polls a buffered ad from it. isAdLoaded and hasPreAdLoaded are
 * the readiness checks, and each show method expects its matching load call to have succeeded
 * first, otherwise it reports a show failure. After an ad is loaded or polled, a paid-event
 * listener converts its revenue from micros and sends it to BI, TGA and, through reflection, an
 * Adjust helper class. The private constructor and holder class mean the whole SDK shares one
 * instance, which owns the cache.
 */
package com.caltanix.sdk.advertising.admob;

import android.app.Activity;
import android.os.SystemClock;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.advertising.CGAdInfo;
import com.caltanix.sdk.advertising.CGAdvertising;
import com.caltanix.sdk.advertising.AdOperations;
import com.caltanix.sdk.advertising.admob.bean.AdvertBean;
import com.caltanix.sdk.advertising.PreAdOperations;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.ThreadPool.ThreadPoolUtils;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.preload.PreloadCallbackV2;
import com.google.android.gms.ads.preload.PreloadConfiguration;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAdPreloader;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Admob Reward Function
 */

class AdmobRewardFunction implements AdOperations, PreAdOperations {
    // Current Reward AD cache
    private ConcurrentHashMap<String, AdvertBean> adCache;
    /**
     * TAG is read through getLogTag inside the anonymous callbacks and directly in the outer
     * methods; both give the same string.
     */
    private static final String TAG = "AdmobRewardFunction";

    static String getLogTag() {
        return TAG;
    }

    /**
     * The constructor is private, so InstanceHolder creates the only instance.
     */
    private AdmobRewardFunction() { }

    /**
     * Builds the info object that the preload callbacks hand to the preload delegate, with the
     * preload ID placed in the adUnitId slot. The load and show paths build the same fields inline
     * instead of calling this.
     */
    private CGAdInfo buildAdInfo(String adUnitId) {
        return CGAdInfo.builder()
                .advertisingType(CGAdvertising.CGAdvertisingType.AdmobAd)
                .advertisingDuty(CGAdvertising.CGAdvertisingDuty.RewardAd)
                .adUnitId(adUnitId)
                .build();
    }

    /**
     * Holder idiom: the JVM initializes InstanceHolder, and so creates INSTANCE, on the first
     * getInstance call, and class initialization rules make that creation happen once even when
     * several threads call at the same time.
     */
    private static class InstanceHolder {
        private static final AdmobRewardFunction INSTANCE = new AdmobRewardFunction();
    }

    public static AdmobRewardFunction getInstance() {
         return InstanceHolder.INSTANCE;
    }

    /**
     * Divides pars1 by pars2 with BigDecimal and rounds half-up to accuracy decimal places. For
     * example, getdiv(2, 3, 2) gives 0.67 and getdiv(10, 4, 1) gives 2.5.
     */
    public double getdiv(double pars1, double pars2, int accuracy) {
        double result;
        try {
            // Double.toString gives the shortest decimal form, so 0.1 becomes exactly 0.1 rather
            // than the binary expansion that new BigDecimal(double) would produce.
            BigDecimal b1 = new BigDecimal(Double.toString(pars1));
            BigDecimal b2 = new BigDecimal(Double.toString(pars2));
            // A zero divisor throws ArithmeticException, and NaN or infinite inputs make the
            // BigDecimal constructor throw NumberFormatException; the catch below turns both cases
            // into 0.0.
            result = b1.divide(b2, accuracy, RoundingMode.HALF_UP).doubleValue();
        } catch (Exception e) {
            e.printStackTrace();
            result = 0.0D;
        }
        return result;
    }

    /**
     * This callback is passed to RewardedAdPreloader.start in preloadAd. It sends the preloader's
     * three outcomes (failure, ad ready, buffer exhausted) to the preload delegate. Each call is
     * skipped when no preload delegate is registered, in which case only the log remains.
     */
    PreloadCallbackV2 preloadCallback = new PreloadCallbackV2() {
        @Override
        public void onAdFailedToPreload(String preloadId, AdError adError) {
            LogUtil.terminal(new CGNormalReportLog.Builder(getLogTag(), CGBaseLogBean.ADVERTISING_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .eTag("admob-onAdFailedToPreload")
                    .logs(String.format("AdmobRewardFunction onAdFailedToPreload, preloadId: %s，adError：%s", preloadId, adError)).build());
            // CGError.AdPreloadFailed is read from a static field, so setExtra writes the AdMob
            // message onto that shared object, which the delegate then receives.
            CGError preloadAdFailed = CGError.AdPreloadFailed;
            preloadAdFailed.setExtra(adError.getMessage());

            if (CGAdmobHelper.getInstance().getPreLoadAdDelegate() != null) {
                CGAdmobHelper.getInstance().getPreLoadAdDelegate().onAdFailedToPreload(buildAdInfo(preloadId), preloadAdFailed);
            }
        }

        // Called when the preloader has an ad ready for preloadId; a later hasPreAdLoaded call for
        // the same ID should then return true.
        @Override
        public void onAdPreloaded(String preloadId, ResponseInfo responseInfo) {
            LogUtil.terminal(new CGNormalReportLog.Builder(getLogTag(), CGBaseLogBean.ADVERTISING_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .eTag("admob-onAdPreloaded")
                    .logs(String.format("AdmobRewardFunction onAdPreloaded, preloadId: %s,responseInfo:%s", preloadId,(responseInfo != null ? responseInfo.toString() : "null"))).build());

            if (CGAdmobHelper.getInstance().getPreLoadAdDelegate() != null) {
                CGAdmobHelper.getInstance().getPreLoadAdDelegate().onAdPreloaded(buildAdInfo(preloadId));
            }
        }

        // Called when the preloader has no ads left for preloadId, so showPreAd will go to its
        // not-preloaded branch until more ads arrive.
        @Override
        public void onAdsExhausted(String preloadId) {
            LogUtil.terminal(new CGNormalReportLog.Builder(getLogTag(), CGBaseLogBean.ADVERTISING_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .eTag("admob-onAdsExhausted")
                    .logs(String.format("AdmobRewardFunction onAdsExhausted, preloadId: %s", preloadId)).build());

            if (CGAdmobHelper.getInstance().getPreLoadAdDelegate() != null) {
                CGAdmobHelper.getInstance().getPreLoadAdDelegate().onAdPreloadedExhausted(buildAdInfo(preloadId));
            }
        }
    };

    /**
     * Readiness check for the preload path. It logs the query and then asks RewardedAdPreloader
     * whether preloadId currently has a buffered ad; adCache is not involved.
     */
    @Override
    public boolean hasPreAdLoaded(String preloadId) {
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.ADVERTISING_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .eTag("admob-hasPreAdLoaded")
                .logs(String.format("AdmobRewardFunction hasPreAdLoaded, preloadId: %s", preloadId)).build());
        return RewardedAdPreloader.isAdAvailable(preloadId);
    }

    /**
     * Readiness check for the loadAd path. It answers from adCache alone, with no network call,
     * and it also evicts entries that fail the check, so calling it has a side effect.
     */
    @Override
    public boolean isAdLoaded(String adUnitId) {
        // 1. Checking whether the cache is empty or not
        if (adCache == null || adCache.size() == 0) {
            // A null cache means loadAd has never created it, and an empty cache holds nothing to
            // match; both cases skip the lookup.
            return false;
        }

        // 2. Checking whether the adUnitId has been cached
        AdvertBean advertBean = adCache.get(adUnitId);
        // An entry counts as loaded only while its stored deadline is not yet past on
        // SystemClock.elapsedRealtime() and it still holds an ad object. Elapsed realtime keeps
        // counting during deep sleep, so the expiry window includes time the device was asleep.
        if (advertBean != null && advertBean.getTimeStamp() >= SystemClock.elapsedRealtime() && advertBean.getAdvertBus() != null) {
            return true;
        }
        // This runs for a missing, expired or ad-less entry. Removing a key that is absent does
        // nothing, so a miss is harmless, while an expired entry is dropped here so it cannot be
        // shown.
        adCache.remove(adUnitId);
        return false;
    }

    /**
     * Starts an asynchronous load of one rewarded ad for adUnitId, or reports success right away
     * if a fresh ad is already cached. Results arrive through the delegate's onAdLoaded or
     * onAdFailedToLoad, not through a return value.
     */
    @Override
    public void loadAd(String adUnitId) {
        // The current Activity is the context for RewardedAd.load. With none, the method returns
        // without any log or delegate callback.
        Activity currentActivity = ContextConstantUtils.getCurrentActivity();
        if (currentActivity == null) {
            return;
        }

        // If the cache is missing, create it.
        if (adCache == null) {
            // The map is created lazily on the first load. isAdLoaded tolerates a null map, but
            // the put in onAdLoaded below needs it to exist.
            adCache = new ConcurrentHashMap<>();
        }
        // loadError points at the shared CGError.AdmobLoadingAdFail object; the failure paths
        // below write their message onto it with setExtra before passing it on.
        CGError loadError = CGError.AdmobLoadingAdFail;

        // A cached ad that has not expired is reused. The delegate is told it is loaded again and
        // no new request is sent, so calling loadAd twice does not fetch twice.
        if (isAdLoaded(adUnitId)) {
            if (CGAdmobHelper.getInstance().getDelegate() != null) {
                CGAdvertising.getInstance().reportLifeCycleLog(TAG, adUnitId, "loadAd", "ad-loaded-success", String.format("isAdLoaded is true. adFuncType: Reward, adPlatformType: Admob, adUnitId: %s,", adUnitId));
                CGAdmobHelper.getInstance().getDelegate().onAdLoaded(CGAdInfo.builder()
                        .advertisingType(CGAdvertising.CGAdvertisingType.AdmobAd)
                        .advertisingDuty(CGAdvertising.CGAdvertisingDuty.RewardAd)
                        .adUnitId(adUnitId)
                        .build());
            } else {
                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.ADVERTISING_MODULE)
                        .logLevel(CGLog.LogLevel.e)
                        .logs(String.format("CGAdmobHelper onRewardedAdLoadSuccess :%s,but delegate can not find", adUnitId)).build());

            }
            return;
        }

        //---------Loading Ad---------------------
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.ADVERTISING_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logType(CGLog.LogType.rum)
                .eTag("ad-start-loading")
                .logs(String.format("LoadTag,admob ad-start-loading,adFuncType: Reward, adPlatformType: admob, adUnitId: %s,", adUnitId)).build());

        // A default request with no extra targeting.
        AdRequest adRequest = new AdRequest.Builder().build();

        try {
            // RewardedAd.load returns at once. The callback runs later, so adCache is filled only
            // after this method has returned.
            RewardedAd.load(currentActivity, adUnitId, adRequest, new RewardedAdLoadCallback() {
                @Override
                public void onAdLoaded(RewardedAd ad) {
                    // Ad is loaded successfully.
                    CGAdvertising.getInstance().reportLifeCycleLog(getLogTag(), ad.getAdUnitId(), "loadAd", "ad-loaded-success",
                            String.format("LoadTag,AdmobRewardFunction:onAdLoaded. adFuncType: Reward, adPlatformType: Admob, adUnitId: %s,", ad.getAdUnitId()));

                    // The paid listener is attached as soon as the ad loads, so revenue events
                    // fire whenever the ad is later shown through showAd.
                    ad.setOnPaidEventListener(new OnPaidEventListener() {
                        @Override
                        public void onPaidEvent(AdValue adValue) {

                            try {
                                // The network name is the mediation adapter class name in lower
                                // case, or an empty string when AdMob gives none.
                                String networkName ="";
                                if(ad.getResponseInfo().getMediationAdapterClassName()!= null){
                                    networkName = ad.getResponseInfo().getMediationAdapterClassName().toLowerCase();
                                }
                                // If getResponseInfo() returned null, the lookups above would
                                // throw, and the catch below would log it as an unsupported Adjust
                                // module.
                                CGAdvertising.getInstance().reportLifeCycleLog(getLogTag(), ad.getAdUnitId(), "onPaidEvent", "ad-paid-event",
                                        String.format("AdmobRewardFunction onPaidEvent: ad_source:%s rit_id:%s adunit_format:%s network_name:%s amount_usd:%s currency:%s ad_sdk_version:%s","admob",ad.getAdUnitId(),"REWARDED",networkName,adValue.getValueMicros(),adValue.getCurrencyCode(), MobileAds.getVersion())
                                        );

                                //TGA
                                String biEventId = CGAdmobHelper.getInstance().sendDataToBi("REWARDED",adValue,networkName);
                                // The event ID returned by sendDataToBi is passed to
                                // sendDataToTGA, which links the two revenue reports for the same
                                // paid event.
                                CGAdmobHelper.getInstance().sendDataToTGA("REWARDED",ad.getAdUnitId(),biEventId,adValue,ad.getResponseInfo());

                                //Adjust
                                double adRevenue = (double) adValue.getValueMicros() / 1E06;
                                // Revenue is micros divided by one million; for example, 1,250,000
                                // micros becomes 1.25 in adValue's currency. The Adjust helper is
                                // found by class name at run time, so if it is missing the call
                                // fails and the catch logs it without reaching the host app.
                                ReflectionUtils.invokeInstanceMethod("com.caltanix.sdk.marketing.adjust.CGAdjustHelper","reportAdAdmobRevenueToAdjust",new Class[]{Double.class,String.class,String.class,String.class},new Object[]{adRevenue, adValue.getCurrencyCode(),networkName,ad.getAdUnitId()});
                                LogUtil.terminal(new CGNormalReportLog.Builder(CGAdmobHelper.LOG_TAG, CGBaseLogBean.ADVERTISING_MODULE)
                                        .logType(CGLog.LogType.rum)
                                        .logLevel(CGLog.LogLevel.d)
                                        .methodName("reportAdAdmobRevenueToAdjust")
                                        .logs(String.format("%s detail, Revenue:%s,, CurrencyCode:%s NetworkName:%s, AdUnitId:%s ", "admob_sdk",adValue.getValueMicros(),adValue.getCurrencyCode(),networkName,ad.getAdUnitId())).build());
                            }catch (Exception exception){
                                LogUtil.terminal(new CGNormalReportLog.Builder(CGAdmobHelper.LOG_TAG, CGBaseLogBean.ADVERTISING_MODULE)
                                        .logType(CGLog.LogType.rum)
                                        .logLevel(CGLog.LogLevel.e)
                                        .methodName("reportAdAdmobRevenueToAdjust")
                                        .logs(String.format("CGAdjust module not support(%s)", exception.fillInStackTrace())).build());
                            }
                        }
                    });
                    // The loaded ad is stored and announced only while a delegate is registered.
                    // Without one, it is logged and not kept in adCache, so isAdLoaded stays false
                    // for this unit.
                    if (CGAdmobHelper.getInstance().getDelegate() != null) {
                        // The deadline is the load time plus CGAdvertising.EXPIRATION_INTERVAL in
                        // elapsed realtime milliseconds. For example, an ad loaded at 5,000 with an
                        // interval of 3,600,000 reads as loaded until 3,605,000.
                        AdvertBean advertBean = new AdvertBean(SystemClock.elapsedRealtime() + CGAdvertising.EXPIRATION_INTERVAL, ad);
                        // The key is the adUnitId that was requested, not ad.getAdUnitId(), so
                        // isAdLoaded and showAd find it under the same string the caller passed
                        // in.
                        adCache.put(adUnitId, advertBean);
                        CGAdmobHelper.getInstance().getDelegate().onAdLoaded(CGAdInfo.builder()
                                .advertisingType(CGAdvertising.CGAdvertisingType.AdmobAd)
                                .advertisingDuty(CGAdvertising.CGAdvertisingDuty.RewardAd)
                                .adUnitId(adUnitId)
                                .build());
                    } else {
                        LogUtil.terminal(new CGNormalReportLog.Builder(getLogTag(), CGBaseLogBean.ADVERTISING_MODULE)
                                .logLevel(CGLog.LogLevel.e)
                                .logs(String.format("CGAdmobHelper onRewardedAdLoadSuccess :%s,but delegate can not find", adUnitId)).build());

                    }
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    // The extra text is set before the lifecycle log, so loadError.toJsonString()
                    // in that log already contains the AdMob error.
                    loadError.setExtra(loadAdError.toString());
                    CGAdvertising.getInstance().reportLifeCycleLog(getLogTag(), adUnitId, "loadAd", "ad-loaded-fail",
                            String.format("LoadTag,AdmobRewardFunction:onAdFailedToLoad.adFuncType: AdmobReward, adPlatformType: Admob, adUnitId: %s,", adUnitId) + " Error:" + loadError.toJsonString());
                    if (CGAdmobHelper.getInstance().getDelegate() != null) {

                        // A failed load leaves adCache unchanged for this unit, so the caller can
                        // call loadAd again.
                        CGAdmobHelper.getInstance().getDelegate().onAdFailedToLoad(CGAdInfo.builder()
                                .advertisingType(CGAdvertising.CGAdvertisingType.AdmobAd)
                                .advertisingDuty(CGAdvertising.CGAdvertisingDuty.RewardAd)
                                .adUnitId(adUnitId)
                                .build(), loadError);
                    } else {
                        LogUtil.terminal(new CGNormalReportLog.Builder(getLogTag(), CGBaseLogBean.ADVERTISING_MODULE)
                                .logLevel(CGLog.LogLevel.e)
                                .logs(String.format("CGAdmobHelper onRewardedAdLoadFailure :%s,but delegate can not find", adUnitId)).build());

                    }
                }

            });
        } catch (NullPointerException exception) {
            // The catch covers only NullPointerException raised synchronously while starting the
            // load; failures reported by AdMob arrive through onAdFailedToLoad instead.
            loadError.setExtra(exception.getMessage());
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.ADVERTISING_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.e)
                    .eTag("ad-loaded-fail")
                    .errorCode(loadError.getErrCode())
                    .logs(String.format("CGAdmobHelper onRewardedAdLoadFailure :%s, errMsg:%s", adUnitId, loadError.toJsonString())).build());

            if (CGAdmobHelper.getInstance().getDelegate() != null) {

                // This replaces the extra set above with a version that has an "admob errMsg"
                // prefix, so the delegate gets the prefixed text while the log already sent the
                // plain message.
                loadError.setExtra(String.format("admob errMsg:%s", exception.getMessage()));

                CGAdmobHelper.getInstance().getDelegate().onAdFailedToLoad(CGAdInfo.builder()
                        .advertisingType(CGAdvertising.CGAdvertisingType.AdmobAd)
                        .advertisingDuty(CGAdvertising.CGAdvertisingDuty.RewardAd)
                        .adUnitId(adUnitId)
                        .build(), loadError);
            }
            exception.printStackTrace();
        }
    }

    /**
     * Starts preloading in the background and returns at once. Results come back through
     * preloadCallback, and bufferSize is passed to the preloader configuration as the number of
     * ads it should keep ready for preloadId.
     */
    @Override
    public void preloadAd(final String preloadId, final int bufferSize) {
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.ADVERTISING_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .eTag("admob-onAdPreloaded")
                .logs(String.format("AdmobRewardFunction preloadAd, preloadId: %s,bufferSize:%s", preloadId, bufferSize)).build());

        // The start call runs on the CPU pool, so preloadAd does not block the calling thread.
        ThreadPoolUtils.getPoolProxy(ThreadPoolUtils.PoolType.Cpu).submit(new Runnable() {
            @Override
            public void run() {
                PreloadConfiguration preloadConfiguration = new PreloadConfiguration.Builder(preloadId).setBufferSize(bufferSize).build();
                // preloadId is used both as the preloader key and as the ad unit in its
                // configuration, so hasPreAdLoaded and showPreAd must be given the same ID.
                RewardedAdPreloader.start(preloadId, preloadConfiguration, preloadCallback);
            }
        });
    }

    /**
     * Shows the ad cached by loadAd for adUnitId, or reports a show failure if none is ready or
     * there is no Activity. Each full-screen event removes or keeps the cache entry so that a
     * shown ad is not offered again.
     */
    @Override
    public void showAd(String adUnitId) {
        Activity currentActivity = ContextConstantUtils.getCurrentActivity();
        // showError is the shared CGError.AdmobShowAdFail object; both the not-loaded branch and
        // onAdFailedToShowFullScreenContent write onto it.
        CGError showError = CGError.AdmobShowAdFail;

        // isAdLoaded runs first and evicts expired entries. A loaded ad with no Activity goes to
        // the failure branch below and stays cached for a later call.
        if (isAdLoaded(adUnitId) && currentActivity != null) {
            AdvertBean advertBean = adCache.get(adUnitId);
            // The cast holds because loadAd is the only place that stores ads in adCache, and it
            // stores RewardedAd objects.
            RewardedAd rewardedAd = (RewardedAd) advertBean.getAdvertBus();

            rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdClicked() {
                    // A click drops the entry at once, so isAdLoaded turns false even before the
                    // ad is dismissed.
                    adCache.remove(adUnitId);

                    CGAdvertising.getInstance().reportLifeCycleLog(getLogTag(), adUnitId, "onAdClosed", "ad-close",
                            String.format("ShowTag,AdmobRewardFunction:onAdClicked. adFuncType: AdmobReward, adPlatformType: Admob, adUnitId: %s,", adUnitId));
                    // The report ID tied to this unit is cleared after the close-style lifecycle
                    // log, in both the click and the dismiss callbacks.
                    CGAdvertising.getInstance().removeReportId(adUnitId);
                    if (CGAdmobHelper.getInstance().getDelegate() != null) {
                        CGAdmobHelper.getInstance().getDelegate().onAdClicked(CGAdInfo.builder()
                                .advertisingType(CGAdvertising.CGAdvertisingType.AdmobAd)
                                .advertisingDuty(CGAdvertising.CGAdvertisingDuty.RewardAd)
                                .adUnitId(adUnitId)
                                .build());
                    } else {
                        LogUtil.terminal(new CGNormalReportLog.Builder(getLogTag(), CGBaseLogBean.ADVERTISING_MODULE)
                                .logLevel(CGLog.LogLevel.e)
                                .logs(String.format("CGAdmobHelper onAdClicked :%s,but delegate can not find", adUnitId)).build());

                    }
                }

                @Override
                public void onAdDismissedFullScreenContent() {

                    // Dismissal removes the entry if the click or shown callback has not already
                    // done so, so the next showAd needs a new loadAd.
                    if (adCache.containsKey(adUnitId)) {
                        adCache.remove(adUnitId);
                    }

                    // Called when ad is dismissed.

                    CGAdvertising.getInstance().reportLifeCycleLog(getLogTag(), adUnitId, "onAdClosed", "ad-close",
                            String.format("ShowTag,AdmobRewardFunction:onAdClosed. adFuncType: AdmobReward, adPlatformType: Admob, adUnitId: %s,", adUnitId));
                    CGAdvertising.getInstance().removeReportId(adUnitId);
                    if (CGAdmobHelper.getInstance().getDelegate() != null) {
                        CGAdmobHelper.getInstance().getDelegate().onAdClosed(CGAdInfo.builder()
                                .advertisingType(CGAdvertising.CGAdvertisingType.AdmobAd)
                                .advertisingDuty(CGAdvertising.CGAdvertisingDuty.RewardAd)
                                .adUnitId(adUnitId)
                                .build());
                    } else {
                        LogUtil.terminal(new CGNormalReportLog.Builder(getLogTag(), CGBaseLogBean.ADVERTISING_MODULE)
                                .logLevel(CGLog.LogLevel.e)
                                .logs(String.format("CGAdmobHelper onRewardedAdClosed :%s,but delegate can not find", adUnitId)).build());

                    }
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // A failed show also removes the entry, so that ad cannot be retried; the
                    // caller has to load again.
                    if (adCache.containsKey(adUnitId)) {
                        adCache.remove(adUnitId);
                    }

                    // Called when ad fails to show.
                    showError.setExtra(String.format("admob errCode:%d, errMsg:%s", adError.getCode(), adError.getMessage()));
                    CGAdvertising.getInstance().reportLifeCycleLog(getLogTag(), adUnitId, "onAdFailedToShow", "ad-show-fail",
                            String.format("ShowTag,AdmobRewardFunction:onAdFailedToShow. adFuncType: AdmobReward, adPlatformType: Admob, adUnitId: %s,", adUnitId) + " Error:" + showError.toJsonString());

                    if (CGAdmobHelper.getInstance().getDelegate() != null) {

                        // tempError reads the same static field as showError, so this setExtra
                        // replaces the formatted code-and-message text set just above. The
                        // delegate therefore receives only the AdMob message, while the log
                        // already carried the longer text.
                        CGError tempError = CGError.AdmobShowAdFail;
                        tempError.setExtra(adError.getMessage());

                        CGAdmobHelper.getInstance().getDelegate().onAdFailedToShow(CGAdInfo.builder()
                                .advertisingType(CGAdvertising.CGAdvertisingType.AdmobAd)
                                .advertisingDuty(CGAdvertising.CGAdvertisingDuty.RewardAd)
                                .adUnitId(adUnitId)
                                .build(), tempError);
                    } else {
                        LogUtil.terminal(new CGNormalReportLog.Builder(getLogTag(), CGBaseLogBean.ADVERTISING_MODULE)
                                .logLevel(CGLog.LogLevel.e)
                                .logs(String.format("CGAdmobHelper onRewardedAdFailedToShow :%s,but delegate can not find", adUnitId)).build());

                    }
                }

                // The shown event is where the delegate hears the ad is on screen; adCache is
                // cleared here only when a delegate exists, otherwise the entry waits for
                // dismissal or expiry.
                @Override
                public void onAdShowedFullScreenContent() {

                    // Called when ad is shown.
                    CGAdvertising.getInstance().reportLifeCycleLog(getLogTag(), adUnitId, "onAdOpened", "ad-show-success",
                            String.format("ShowTag,AdmobRewardFunction:onAdOpened. adFuncType: AdmobReward, adPlatformType: Admob, adUnitId: %s,", adUnitId));
                    if (CGAdmobHelper.getInstance().getDelegate() != null) {
                        CGAdmobHelper.getInstance().getDelegate().onAdShown(CGAdInfo.builder()
                                .advertisingType(CGAdvertising.CGAdvertisingType.AdmobAd)
                                .advertisingDuty(CGAdvertising.CGAdvertisingDuty.RewardAd)
                                .adUnitId(adUnitId)
                                .build());
                        adCache.remove(adUnitId);
                    } else {
                        LogUtil.terminal(new CGNormalReportLog.Builder(getLogTag(), CGBaseLogBean.ADVERTISING_MODULE)
                                .logLevel(CGLog.LogLevel.e)
                                .logs(String.format("CGAdmobHelper onRewardedAdOpened :%s,but delegate can not find", adUnitId)).build());

                    }
                }

            });

            // The full-screen callback is set before show is called so that no event fired during
            // showing is missed.
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.ADVERTISING_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.e)
                    .eTag("ad-start-showing")
                    .logs(String.format("ShowTag,AdmobRewardFunction start showing, adFuncType: AdmobReward, adPlatformType: Admob,adUnitId: %s,", adUnitId)).build());
            // The reward arrives through this listener, separately from the full-screen callbacks,
            // with AdMob's amount and type copied into the CGAdInfo.
            rewardedAd.show(currentActivity, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    // Handle the reward.
                    if (CGAdmobHelper.getInstance().getDelegate() != null) {

                        CGAdvertising.getInstance().reportLifeCycleLog(getLogTag(), adUnitId, "onUserEarnedReward", "ad-rewarded",
                                String.format("ShowTag,AdmobRewardFunction:onRewarded.adFuncType: AdmobReward, adPlatformType: Admob, adUnitId: %s,", adUnitId));

                        CGAdmobHelper.getInstance().getDelegate().onRewarded(CGAdInfo.builder()
                                .advertisingType(CGAdvertising.CGAdvertisingType.AdmobAd)
                                .advertisingDuty(CGAdvertising.CGAdvertisingDuty.RewardAd)
                                .adUnitId(adUnitId)
                                .rewardAmount(rewardItem.getAmount())
                                .rewardType(rewardItem.getType())
                                .build());
                    } else {
                        LogUtil.terminal(new CGNormalReportLog.Builder(getLogTag(), CGBaseLogBean.ADVERTISING_MODULE)
                                .logLevel(CGLog.LogLevel.e)
                                .logs(String.format("CGAdmobHelper onRewardedAdCompleted :%s,but delegate can not find", adUnitId)).build());

                    }
                }
            });

            // Returning here keeps a successful show from also reaching the not-loaded failure
            // report below.
            return;
        }

        // ad is not loaded.
        showError.setExtra(String.format("RewardAd, %s unloading or loading fail.", adUnitId));

        // This branch runs when the ad is not loaded, has expired, or there is no current
        // Activity.
        if (CGAdmobHelper.getInstance().getDelegate() != null) {
            CGAdmobHelper.getInstance().getDelegate().onAdFailedToShow(CGAdInfo.builder()
                    .advertisingType(CGAdvertising.CGAdvertisingType.AdmobAd)
                    .advertisingDuty(CGAdvertising.CGAdvertisingDuty.RewardAd)
                    .adUnitId(adUnitId)
                    .build(), showError);
        }

        // The failure log is sent whether or not a delegate exists, unlike the delegate callback
        // above.
        CGAdvertising.getInstance().reportLifeCycleLog(TAG, adUnitId, "showAd", "ad-show-fail",
                String.format("ShowTag,AdmobRewardFunction: Not Loaded, adFuncType: AdmobReward, adPlatformType: Admob, adUnitId: %s,", adUnitId) + " Error:" + showError.toJsonString());
    }

    /**
     * Shows one ad taken from the preloader buffer for preloadId. Events go to the main delegate,
     * not the preload delegate, and adCache is neither read nor changed.
     */
    @Override
    public void showPreAd(String preloadId) {

        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.ADVERTISING_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .eTag("admob-showPreAd")
                .logs(String.format("AdmobRewardFunction showPreAd, preloadId: %s", preloadId)).build());

        Activity currentActivity = ContextConstantUtils.getCurrentActivity();
        // Without a delegate the method stops before checking availability. That early return is
        // what lets the null-ad and not-preloaded branches below call the delegate without their
        // own null check.
        if (CGAdmobHelper.getInstance().getDelegate() == null){
            LogUtil.terminal(new CGNormalReportLog.Builder(CGAdmobHelper.LOG_TAG, CGBaseLogBean.ADVERTISING_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .methodName("onPaidEvent")
                    .logs("showPreAd Delegate is null").build());
            return;
        }
        // showError is the shared CGError.AdShowBeforeAdLoaded object, used when there is no ad to
        // show.
        CGError showError = CGError.AdShowBeforeAdLoaded;
        if (this.hasPreAdLoaded(preloadId) && currentActivity != null) {
            // pollAd takes the next buffered ad, or null, so an ad reported as available can still
            // be gone by this point; the null branch handles that.
            RewardedAd rewardedAd = RewardedAdPreloader.pollAd(preloadId);
            if (rewardedAd == null) {

                CGAdmobHelper.getInstance().getDelegate().onAdFailedToShow(CGAdInfo.builder()
                        .advertisingType(CGAdvertising.CGAdvertisingType.AdmobAd)
                        .advertisingDuty(CGAdvertising.CGAdvertisingDuty.RewardAd)
                        .adUnitId(preloadId)
                        .build(), showError);
                return;
            }

            // The paid listener matches the one in loadAd, except that it sends no lifecycle log
            // before the BI, TGA and Adjust reports.
            rewardedAd.setOnPaidEventListener(new OnPaidEventListener() {
                @Override
                public void onPaidEvent(AdValue adValue) {

                    try {
                        String networkName = "";
                        if (rewardedAd.getResponseInfo().getMediationAdapterClassName() != null) {
                            networkName = rewardedAd.getResponseInfo().getMediationAdapterClassName().toLowerCase();
                        }

                        //TGA
                        String biEventId = CGAdmobHelper.getInstance().sendDataToBi("REWARDED", adValue, networkName);
                        CGAdmobHelper.getInstance().sendDataToTGA("REWARDED", rewardedAd.getAdUnitId(), biEventId, adValue, rewardedAd.getResponseInfo());

                        //Adjust
                        double adRevenue = (double) adValue.getValueMicros() / 1E06;

                        // The Adjust helper is called through reflection, and any exception from
                        // this call or the steps above is caught and logged with the showPreAd
                        // prefix.
                        ReflectionUtils.invokeInstanceMethod("com.caltanix.sdk.marketing.adjust.CGAdjustHelper", "reportAdAdmobRevenueToAdjust", new Class[]{Double.class, String.class, String.class, String.class}, new Object[]{adRevenue, adValue.getCurrencyCode(), networkName, rewardedAd.getAdUnitId()});
                        LogUtil.terminal(new CGNormalReportLog.Builder(CGAdmobHelper.LOG_TAG, CGBaseLogBean.ADVERTISING_MODULE)
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.d)
                                .methodName("onPaidEvent")
                                .logs(String.format("CGAdmobHelper-showPreAd %s detail, Revenue:%s,, CurrencyCode:%s NetworkName:%s, AdUnitId:%s ", "admob_sdk", adValue.getValueMicros(), adValue.getCurrencyCode(), networkName, rewardedAd.getAdUnitId())).build());
                    } catch (Exception exception) {
                        LogUtil.terminal(new CGNormalReportLog.Builder(CGAdmobHelper.LOG_TAG, CGBaseLogBean.ADVERTISING_MODULE)
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.e)
                                .methodName("onPaidEvent")
                                .logs(String.format("CGAdmobHelper-showPreAd CGAdjust module not support(%s)", exception.fillInStackTrace())).build());
                    }
                }
            });

            // These callbacks only relay events to the delegate; because the ad was already taken
            // out of the buffer by pollAd, there is nothing to remove.
            rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdClicked() {
                    LogUtil.terminal(new CGNormalReportLog.Builder(getLogTag(), CGBaseLogBean.ADVERTISING_MODULE)
                            .logLevel(CGLog.LogLevel.d)
                            .logs(String.format("CGAdmobHelper-showPreAd onAdClicked :%s", preloadId)).build());
                    if (CGAdmobHelper.getInstance().getDelegate() != null) {
                        CGAdmobHelper.getInstance().getDelegate().onAdClicked(CGAdInfo.builder()
                                .advertisingType(CGAdvertising.CGAdvertisingType.AdmobAd)
                                .advertisingDuty(CGAdvertising.CGAdvertisingDuty.RewardAd)
                                .adUnitId(preloadId)
                                .build());
                    }
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    if (CGAdmobHelper.getInstance().getDelegate() != null) {
                        CGAdmobHelper.getInstance().getDelegate().onAdClosed(CGAdInfo.builder()
                                .advertisingType(CGAdvertising.CGAdvertisingType.AdmobAd)
                                .advertisingDuty(CGAdvertising.CGAdvertisingDuty.RewardAd)
                                .adUnitId(preloadId)
                                .build());
                    } else {
                        LogUtil.terminal(new CGNormalReportLog.Builder(getLogTag(), CGBaseLogBean.ADVERTISING_MODULE)
                                .logLevel(CGLog.LogLevel.e)
                                .logs(String.format("CGAdmobHelper-showPreAd onRewardedAdClosed :%s,but delegate can not find", preloadId)).build());
                    }
                }

                // showError here is AdShowBeforeAdLoaded while tempError is AdmobShowAdFail, two
                // different fields, so the delegate receives the AdMob message on AdmobShowAdFail.
                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    showError.setExtra(String.format("admob errCode:%s, errMsg:%s", adError.getCode(), adError.getMessage()));
                    if (CGAdmobHelper.getInstance().getDelegate() != null) {
                        CGError tempError = CGError.AdmobShowAdFail;
                        tempError.setExtra(adError.getMessage());
                        CGAdmobHelper.getInstance().getDelegate().onAdFailedToShow(CGAdInfo.builder()
                                .advertisingType(CGAdvertising.CGAdvertisingType.AdmobAd)
                                .advertisingDuty(CGAdvertising.CGAdvertisingDuty.RewardAd)
                                .adUnitId(preloadId)
                                .build(), tempError);
                    } else {
                        LogUtil.terminal(new CGNormalReportLog.Builder(getLogTag(), CGBaseLogBean.ADVERTISING_MODULE)
                                .logLevel(CGLog.LogLevel.e)
                                .logs(String.format("CGAdmobHelper-showPreAd onRewardedAdFailedToShow :%s,but delegate can not find", preloadId)).build());

                    }
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    if (CGAdmobHelper.getInstance().getDelegate() != null) {
                        CGAdmobHelper.getInstance().getDelegate().onAdShown(CGAdInfo.builder()
                                .advertisingType(CGAdvertising.CGAdvertisingType.AdmobAd)
                                .advertisingDuty(CGAdvertising.CGAdvertisingDuty.RewardAd)
                                .adUnitId(preloadId)
                                .build());
                    } else {
                        LogUtil.terminal(new CGNormalReportLog.Builder(getLogTag(), CGBaseLogBean.ADVERTISING_MODULE)
                                .logLevel(CGLog.LogLevel.e)
                                .logs(String.format("CGAdmobHelper-showPreAd onRewardedAdOpened :%s,but delegate can not find", preloadId)).build());

                    }
                }
            });

            // Once shown, the reward listener reports the amount and type with preloadId as the
            // unit ID.
            rewardedAd.show(currentActivity, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    // Handle the reward.
                    if (CGAdmobHelper.getInstance().getDelegate() != null) {
                        CGAdmobHelper.getInstance().getDelegate().onRewarded(CGAdInfo.builder()
                                .advertisingType(CGAdvertising.CGAdvertisingType.AdmobAd)
                                .advertisingDuty(CGAdvertising.CGAdvertisingDuty.RewardAd)
                                .adUnitId(preloadId)
                                .rewardAmount(rewardItem.getAmount())
                                .rewardType(rewardItem.getType())
                                .build());
                    } else {
                        LogUtil.terminal(new CGNormalReportLog.Builder(getLogTag(), CGBaseLogBean.ADVERTISING_MODULE)
                                .logLevel(CGLog.LogLevel.e)
                                .logs(String.format("CGAdmobHelper-showPreAd onRewardedAdCompleted :%s,but delegate can not find", preloadId)).build());

                    }
                }
            });

            // Returning here keeps a successful show from also reaching the not-preloaded report
            // below.
            return;
        }
        // ad is not preloaded.
        showError.setExtra(String.format("RewardAd, %s unloading or loading fail.", preloadId));
        // Reached when the preloader has no ad for preloadId or there is no Activity; the delegate
        // gets AdShowBeforeAdLoaded carrying the unit ID in its extra text.
        CGAdmobHelper.getInstance().getDelegate().onAdFailedToShow(CGAdInfo.builder()
                .advertisingType(CGAdvertising.CGAdvertisingType.AdmobAd)
                .advertisingDuty(CGAdvertising.CGAdvertisingDuty.RewardAd)
                .adUnitId(preloadId)
                .build(), showError);

    }
}
