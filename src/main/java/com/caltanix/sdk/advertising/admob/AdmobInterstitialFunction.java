/*
 * Loads AdMob interstitial ads, caches them by ad unit id with an expiry deadline, and shows them
 * on request. Each load, show, close, failure and paid event is reported to the SDK lifecycle log
 * and forwarded to the delegate held by CGAdmobHelper. A single lazily created instance owns the
 * adverts map. loadAd fills the map, and isAdLoaded, showAd and the full-screen callbacks read it
 * and prune it. Callers are expected to call loadAd, wait for the delegate's onAdLoaded, then call
 * showAd. A dismissed or failed show drops the entry, so each display needs a fresh load.
 */
package com.caltanix.sdk.advertising.admob;

import strings.lookup.StringTable;

import android.app.Activity;
import android.os.SystemClock;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.advertising.AdOperations;
import com.caltanix.sdk.advertising.CGAdInfo;
import com.caltanix.sdk.advertising.CGAdvertising;
import com.caltanix.sdk.advertising.admob.bean.AdvertBean;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps at most one cached interstitial per ad unit id, in the adverts map; a second successful
 * load for the same id replaces the first.
 */
class AdmobInterstitialFunction implements AdOperations {
    private static final String logTag = "AdmobInterstitialFunction";
    /**
     * Null until the first loadAd call, which is why isAdLoaded and the show callbacks check for
     * null. ConcurrentHashMap rejects null keys, so a null adUnitId throws once the map has
     * entries.
     */
    private ConcurrentHashMap<String, AdvertBean> adverts;

    /**
     * Private so that SingletonHolder is the only creator, keeping one shared adverts map.
     */
    private AdmobInterstitialFunction() {
    }

    /**
     * The holder class is initialised on the first getInstance call, and JVM class initialisation
     * runs once, so the instance is created lazily and only once.
     */
    private static class SingletonHolder {
        private static final AdmobInterstitialFunction instance = new AdmobInterstitialFunction();
    }

    public static AdmobInterstitialFunction getInstance() {
        return AdmobInterstitialFunction.SingletonHolder.instance;
    }

    /**
     * Has a side effect: any entry that fails the check is removed, so an expired ad is evicted by
     * the query itself.
     */
    @Override
    public boolean isAdLoaded(String adUnitId) {
        // A null or empty map returns false at once without touching the map.
        if (null != adverts && adverts.size() != 0) {
            AdvertBean bean = adverts.get(adUnitId);
            // The stored timestamp is an expiry deadline on the elapsed-realtime clock, not a load
            // time, so time the device spends in deep sleep counts toward expiry.
            if (bean != null &&
                    bean.getTimeStamp() >= SystemClock.elapsedRealtime() &&
                    bean.getAdvertBus() != null) {
                return true;
            }
            // Reached for expired entries, entries whose ad is null, and missing ids; removing a
            // missing key does nothing.
            adverts.remove(adUnitId);
        }
        return false;
    }

    @Override
    public void loadAd(final String adUnitId) {
        // Fails fast before any request when no delegate is registered. The later delegate checks
        // only matter if the delegate is cleared while a load is in flight.
        if (CGAdmobHelper.getInstance().getDelegate() == null) {
            throw new IllegalArgumentException("AdLoadingDelegate is null error");
        }
        // The activity is read once here and captured for the load call; a NullPointerException
        // raised by that call is handled in the catch below.
        final Activity activity = ContextConstantUtils.getCurrentActivity();
        // Shared constant that both the failure callback and the catch block write their extra
        // text into before reporting.
        final CGError error = CGError.AdmobLoadingAdFail;
        // The map is created lazily on the first load, so isAdLoaded returns false until then.
        if (adverts == null) adverts = new ConcurrentHashMap<>();
        // A still-valid cached ad is reported as loaded without a new network request, so repeated
        // loadAd calls keep the existing ad and its original expiry.
        if (isAdLoaded(adUnitId)) {
            CGAdvertising.getInstance().reportLifeCycleLog(
                    logTag, adUnitId, "loadAd", "ad-loaded-success",
                    String.format("LoadTag,AdmobInterstitialFunction loadAd success!adUnitId:%s, ", adUnitId)
            );
            if (CGAdmobHelper.getInstance().getDelegate() != null) {
                CGAdmobHelper.getInstance().getDelegate().onAdLoaded(
                        CGAdInfo.builder()
                                .type(CGAdvertising.CGAdvertisingType.AdmobAd)
                                .duty(CGAdvertising.CGAdvertisingDuty.InterstitialAd)
                                .adUnitId(adUnitId)
                                .build()
                );
            }
        } else {
            // No targeting or extras are set on the request.
            AdRequest adRequest = new AdRequest.Builder().build();
            try {
                // Loading is asynchronous: loadAd returns right away, and one of the two callbacks
                // below runs later with the result.
                InterstitialAd.load(activity, adUnitId, adRequest, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(final InterstitialAd ad) {
                        // The delegate is checked again because it may have been cleared after
                        // loadAd passed its first check.
                        if (CGAdmobHelper.getInstance().getDelegate() != null) {
                            CGAdvertising.getInstance().reportLifeCycleLog(
                                    logTag,
                                    ad.getAdUnitId(),
                                    "onAdLoaded",
                                    "ad-loaded-success",
                                    String.format(
                                            "LoadTag,AdmobInterstitialFunction:onAdLoaded. adFuncType: AdmobInterstitial, adPlatformType: Admob, adUnitId: %s,",
                                            ad.getAdUnitId()
                                    )
                            );

                            // Registered before the ad is cached, so revenue from any paid
                            // impression of this ad is reported. The listener sends to BI first,
                            // then the lifecycle log, then TGA, then Adjust.
                            ad.setOnPaidEventListener(new OnPaidEventListener() {
                                @Override
                                public void onPaidEvent(AdValue adValue) {
                                    // Stays empty when the response names no mediation adapter;
                                    // otherwise it is the adapter class name in lower case.
                                    String networkName = "";
                                    if(ad.getResponseInfo().getMediationAdapterClassName()!=null){
                                        networkName = ad.getResponseInfo().getMediationAdapterClassName().toLowerCase();
                                    }
                                    // The id returned by the BI send is reused in the log line and
                                    // the TGA report, so all three records of one paid event carry
                                    // the same id.
                                    String id= CGAdmobHelper.getInstance().sendDataToBi("INTERSTITIAL",
                                            adValue,
                                            networkName);
                                    // Logs the raw micro-unit value, so a payment of 1.5 in the
                                    // ad's currency appears as 1500000.
                                    CGAdvertising.getInstance().reportLifeCycleLog( logTag,ad.getAdUnitId(), StringTable.get(622), "ad-paid-event",
                                            String.format("interstitial cg_ad_source:%s cg_rit_id:%s cg_id:%s cg_adunit_format:%s cg_network_name:%s cg_amount_usd:%s cg_currency:%s cg_ad_sdk_version:%s",
                                                    "admob",ad.getAdUnitId(),id,"INTERSTITIAL",networkName,adValue.getValueMicros(),adValue.getCurrencyCode(),MobileAds.getVersion())

                                    );

                                    // Receives the full response info, not just the network name
                                    // derived above.
                                    CGAdmobHelper.getInstance().sendDataToTGA("INTERSTITIAL",ad.getAdUnitId(),id,adValue,ad.getResponseInfo());

                                    // Adjust is reached by reflection, so this class compiles and
                                    // runs without the Adjust module. The amount is valueMicros
                                    // converted to double with no scaling, so 1500000 micros
                                    // arrives as 1500000.0.
                                    try{
                                        ReflectionUtils.invokeInstanceMethod("com.caltanix.sdk.marketing.adjust.CGAdjustHelper",
                                                "reportAdRevenueToAdjust",
                                                new Class[]{String.class,Double.class, String.class},
                                                new Object[]{"admob_sdk",new Long(adValue.getValueMicros()).doubleValue(),adValue.getCurrencyCode()});
                                        // Logged only after the reflective call returns normally.
                                        LogUtil.terminal(new CGNormalReportLog.Builder(CGAdmobHelper.LOG_TAG, CGBaseLogBean.ADVERTISING_MODULE)
                                                .logType(CGLog.LogType.rum)
                                                .logLevel(CGLog.LogLevel.d)
                                                .methodName(StringTable.get(1269))
                                                .logs(String.format(("%s detail, amount:%s, currency:%s "), "admob_sdk",
                                                        adValue.getValueMicros(),adValue.getCurrencyCode()))
                                                .build());
                                    }catch (Exception e){
                                        // Any exception, including a missing Adjust class, is
                                        // logged at error level and swallowed, so the paid event
                                        // never fails because of Adjust.
                                        LogUtil.terminal(new CGNormalReportLog.Builder(CGAdmobHelper.LOG_TAG, CGBaseLogBean.ADVERTISING_MODULE)
                                                .logType(CGLog.LogType.rum)
                                                .logLevel(CGLog.LogLevel.e)
                                                .methodName(StringTable.get(1269))
                                                .eTag("payment-sdk-to-game-callback-buy")
                                                .logs(String.format(("CGAdjust module not support(%s)"), e.fillInStackTrace()))
                                                .build());
                                    }
                                }
                            });

                            // The entry is cached only when a delegate exists at load time.
                            // Otherwise the loaded ad is dropped and isAdLoaded stays false. The
                            // expiry is now plus EXPIRATION_INTERVAL, so loading at elapsed time 10000
                            // with an interval of 3600000 gives an ad that is valid while elapsed
                            // time is at most 3610000.
                            AdvertBean bean = new AdvertBean(SystemClock.elapsedRealtime() + CGAdvertising.EXPIRATION_INTERVAL, ad);
                            // Replaces any earlier entry for this id.
                            adverts.put(adUnitId, bean);
                            // The delegate is notified only after the entry is stored, so an
                            // isAdLoaded call from inside onAdLoaded sees the ad.
                            CGAdmobHelper.getInstance().getDelegate().onAdLoaded(
                                    CGAdInfo.builder()
                                            .type(CGAdvertising.CGAdvertisingType.AdmobAd)
                                            .duty(CGAdvertising.CGAdvertisingDuty.InterstitialAd)
                                            .adUnitId(adUnitId)
                                            .build());
                        } else {
                            // The loaded ad is not stored, so a later showAd for this id reports a
                            // show failure.
                            LogUtil.terminal(new CGNormalReportLog.Builder(logTag, CGBaseLogBean.ADVERTISING_MODULE)
                                    .logLevel(CGLog.LogLevel.d)
                                    .logs(String.format("CGAdmobHelper onInterstitialAdLoadSuccess :%s,but delegate can not find", adUnitId))
                                    .build());
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Written whether or not a delegate exists; the branch below may overwrite
                        // it.
                        error.setExtra(loadAdError.toString());
                        if (CGAdmobHelper.getInstance().getDelegate() != null) {
                            // Reads the same shared object as error, so this setExtra replaces the
                            // text written just above with an "admob errMsg:" prefixed version.
                            CGError errCallback = CGError.AdmobLoadingAdFail;
                            errCallback.setExtra(String.format(Locale.getDefault(), "admob errMsg:%s", loadAdError.toString()));
                            CGAdvertising.getInstance().reportLifeCycleLog(
                                    logTag,
                                    adUnitId,
                                    "onAdFailedToLoad",
                                    "ad-loaded-fail",
                                    String.format(
                                            "Load tag,AdmobInterstitialFunction:onAdLoadFailed.adFuncType: AdmobInterstitial, adPlatformType: Admob, adUnitId: %s,",
                                            adUnitId) + " Error:" + errCallback.toJsonString()
                            );
                            // The failure is not cached; a previous entry for this id, if any, is
                            // left in place.
                            CGAdmobHelper.getInstance().getDelegate().onAdFailedToLoad(CGAdInfo.builder()
                                    .type(CGAdvertising.CGAdvertisingType.AdmobAd)
                                    .duty(CGAdvertising.CGAdvertisingDuty.InterstitialAd)
                                    .adUnitId(adUnitId)
                                    .build(), errCallback);
                        } else {
                            // Without a delegate, the failure is only logged at error level and
                            // nobody is called back.
                            LogUtil.terminal(new CGNormalReportLog.Builder(logTag, CGBaseLogBean.ADVERTISING_MODULE).logLevel(CGLog.LogLevel.e).logs(String.format(Locale.getDefault(), "CGAdmobHelper onInterstitialAdLoadFailure :%s,but delegate can not find", adUnitId)).build());
                        }
                    }
                });

            } catch (NullPointerException exception) {
                // Only a NullPointerException is caught; any other exception thrown by the load
                // call reaches the caller of loadAd.
                error.setExtra(exception.getMessage());
                CGAdvertising.getInstance().reportLifeCycleLog(
                        logTag,
                        adUnitId,
                        "onAdFailedToLoad",
                        "ad-loaded-fail",
                        String.format(Locale.getDefault(), "CGAdmobHelper NullPointerException onInterstitialAdLoadFailure :%s, errMsg:%s", adUnitId, error.toJsonString())
                );
                if (CGAdmobHelper.getInstance().getDelegate() != null) {
                    // Replaces the raw message set above with the "admob errMsg:" form before it
                    // goes to the delegate; the log line above used the raw message.
                    error.setExtra(String.format(Locale.getDefault(), "admob errMsg:%s", exception.getMessage()));
                    CGAdmobHelper.getInstance().getDelegate().onAdFailedToLoad(CGAdInfo.builder()
                            .type(CGAdvertising.CGAdvertisingType.AdmobAd)
                            .duty(CGAdvertising.CGAdvertisingDuty.InterstitialAd)
                            .adUnitId(adUnitId)
                            .build(), error);

                }
                // The stack trace is printed even after the delegate has been told about the
                // failure.
                exception.printStackTrace();
            }
        }
    }

    /**
     * Shows the cached ad for the id if isAdLoaded accepts it; otherwise reports a show failure
     * without trying to load.
     */
    @Override
    public void showAd(final String adUnitId) {
        // This check also evicts an expired entry, so an ad past its deadline is dropped here
        // rather than shown.
        if (!isAdLoaded(adUnitId)) {
            // Shared constant; the extra text written here remains on it until another path
            // overwrites it.
            CGError errCallback = CGError.AdmobShowAdFail;
            errCallback.setExtra(String.format("InterstitialAd, %s unloading or loading fail.", adUnitId));
            CGAdvertising.getInstance().reportLifeCycleLog(
                    logTag,
                    adUnitId,
                    "showAd",
                    "ad-show-fail",
                    String.format(
                            "ShowTag,Not Loaded. adFuncType: AdmobInterstitial, adPlatformType: Admob, adUnitId: %s,",
                            adUnitId) + " Error:" + errCallback.toJsonString()
            );

            if (CGAdmobHelper.getInstance().getDelegate() != null) {
                CGAdmobHelper.getInstance().getDelegate().onAdFailedToShow(CGAdInfo.builder().
                        type(CGAdvertising.CGAdvertisingType.AdmobAd)
                        .duty(CGAdvertising.CGAdvertisingDuty.InterstitialAd)
                        .adUnitId(adUnitId)
                        .build(), errCallback);
            }
        } else {
            // The entry was just confirmed by isAdLoaded with a non-null ad, and loadAd stores
            // only InterstitialAd objects, so the cast matches what was stored.
            final InterstitialAd ad = (InterstitialAd) adverts.get(adUnitId).getAdvertBus();
            // Set before show so that no full-screen event is missed; it replaces any callback set
            // on this ad earlier.
            ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    // The map exists if an ad reached this point; the check only guards the
                    // callback in case it runs at another time.
                    if (adverts != null) {
                        adverts.remove(adUnitId);
                    }

                    // The close is logged whether or not a delegate is present.
                    CGAdvertising.getInstance().reportLifeCycleLog(
                            logTag,
                            adUnitId,
                            "showAd",
                            "ad-close",
                            String.format(
                                    "ShowTag,AdmobInterstitialFunction:onAdHidden. adFuncType: AdmobInterstitial, adPlatformType: Admob, adUnitId: %s,",
                                    adUnitId)
                    );

                    // Called on close before the delegate hears of it.
                    CGAdvertising.getInstance().removeReportId(adUnitId);
                    if (CGAdmobHelper.getInstance().getDelegate() != null) {
                        CGAdmobHelper.getInstance().getDelegate().onAdClosed(
                                CGAdInfo.builder()
                                        .type(CGAdvertising.CGAdvertisingType.AdmobAd)
                                        .duty(CGAdvertising.CGAdvertisingDuty.InterstitialAd)
                                        .adUnitId(adUnitId)
                                        .build());
                    } else {
                        LogUtil.terminal(new CGNormalReportLog.Builder(logTag, CGBaseLogBean.ADVERTISING_MODULE).logLevel(CGLog.LogLevel.e).logs(String.format(Locale.getDefault(), "CGAdmobHelper onInterstitialAdClosed :%s,but delegate can not find", adUnitId)).build());
                    }
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // A failed show also drops the entry, so retrying needs a new load.
                    if (adverts != null) {
                        adverts.remove(adUnitId);
                    }
                    if (CGAdmobHelper.getInstance().getDelegate() != null) {
                        CGError errCallback = CGError.AdmobShowAdFail;
                        // Both the AdMob error code and message go into the extra text, for
                        // example "admob errCode:1, errMsg:..." for code 1.
                        errCallback.setExtra(String.format(Locale.getDefault(), "admob errCode:%d, errMsg:%s", adError.getCode(), adError.getMessage()));
                        CGAdvertising.getInstance().reportLifeCycleLog(
                                logTag,
                                adUnitId,
                                "showAd",
                                "ad-show-fail",
                                String.format(
                                        "ShowTag,AdmobInterstitialFunction:onAdDisplayFailed. adFuncType: AdmobInterstitial, adPlatformType: Admob, adUnitId: %s,",
                                        adUnitId) + " Error:" + errCallback.toJsonString()
                        );

                        CGAdmobHelper.getInstance().getDelegate().onAdFailedToShow(CGAdInfo.builder()
                                .type(CGAdvertising.CGAdvertisingType.AdmobAd)
                                .duty(CGAdvertising.CGAdvertisingDuty.InterstitialAd)
                                .adUnitId(adUnitId)
                                .build(), errCallback);
                    } else {
                        LogUtil.terminal(new CGNormalReportLog.Builder(logTag, CGBaseLogBean.ADVERTISING_MODULE).logLevel(CGLog.LogLevel.e).logs(String.format("CGAdmobHelper onInterstitialAdFailedToShow :%s,but delegate can not find", adUnitId)).build());
                    }
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    // With no delegate the entry is not removed here; it is removed later on
                    // dismissal or a show failure.
                    if (CGAdmobHelper.getInstance().getDelegate() != null) {
                        CGAdvertising.getInstance().reportLifeCycleLog(
                                logTag,
                                adUnitId,
                                "showAd",
                                "ad-show-success",
                                String.format(
                                        "ShowTag,AdmobInterstitialFunction:onAdDisplayed. adFuncType: AdmobInterstitial, adPlatformType: Admob, adUnitId: %s,",
                                        adUnitId)
                        );
                        CGAdmobHelper.getInstance().getDelegate().onAdShown(CGAdInfo.builder()
                                .type(CGAdvertising.CGAdvertisingType.AdmobAd)
                                .duty(CGAdvertising.CGAdvertisingDuty.InterstitialAd)
                                .adUnitId(adUnitId)
                                .build());
                        // Removed after the delegate is notified of the display, so isAdLoaded is
                        // false for this id while the ad is still on screen.
                        adverts.remove(adUnitId);
                    } else {
                        LogUtil.terminal(new CGNormalReportLog.Builder(logTag, CGBaseLogBean.ADVERTISING_MODULE).logLevel(CGLog.LogLevel.e).logs(String.format(Locale.getDefault(), "CGAdmobHelper onInterstitialAdOpened :%s,but delegate can not find", adUnitId)).build());
                    }
                }
            });
            // Logged at error level with the rum type so the start of showing is recorded before
            // the ad appears.
            LogUtil.terminal(new CGNormalReportLog.Builder(logTag, CGBaseLogBean.ADVERTISING_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e)
                    .eTag("ad-start-showing")
                    .logs(String.format("ShowTag,AdmobInterstitialFunction start showing,adFuncType: AdmobInterstitial, adPlatformType: Admob,adUnitId: %s,", adUnitId))
                    .build());
            // Shows on the activity current at show time, which may differ from the one used when
            // the ad was loaded.
            ad.show(ContextConstantUtils.getCurrentActivity());
        }
    }
}
