/*
 * Loads and shows one full-screen interstitial ad through the MAX mediation library, behind the
 * shared AdOperations interface. A single instance holds one ad object, and each loadAd call
 * replaces it with a new one bound to the current activity. Before loading, loadAd attaches two
 * listeners. The first turns each load, show, click and close event into a lifecycle log line and
 * a call on the CGMaxHelper delegate. The second sends each paid-revenue event to the BI, TGA and
 * reflective reporting paths. showAd depends on an earlier successful loadAd, because it checks
 * isAdLoaded against that same shared ad object before it shows anything.
 */
package com.caltanix.sdk.advertising.max;

import a1.b2.c3_2;

import android.app.Activity;
import android.text.TextUtils;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.sdk.AppLovinSdk;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.advertising.CGAdInfo;
import com.caltanix.sdk.advertising.CGAdvertising;
import com.caltanix.sdk.advertising.AdOperations;
import com.caltanix.sdk.advertising.bean.BiEventBean;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ReflectionUtils;

/**
 * Only one instance exists, so the ad object and its listeners are shared by every caller and
 * every ad unit id.
 */
public class MaxInterstitialFunction implements AdOperations {

    /**
     * Null until the first loadAd that finds a current activity, and replaced on every later such
     * call, so it always refers to the most recently requested ad.
     */
    private MaxInterstitialAd interstitialAd;
    /**
     * Set to a fresh UUID at the start of each loadAd call, before the activity check, so a load
     * that fails early still changes it.
     */
    private String requestId = "";

    /**
     * Holder-class idiom: the JVM initializes this nested class, and so creates the instance, only
     * on the first getInstance call, and class initialization runs once.
     */
    private static class SingletonHolder{
        private static MaxInterstitialFunction instance = new MaxInterstitialFunction();
    }

    /**
     * The private constructor leaves getInstance as the only way to reach the object.
     */
    private MaxInterstitialFunction(){
    }

    public static MaxInterstitialFunction getInstance(){
        return MaxInterstitialFunction.SingletonHolder.instance;}

    @Override
    public boolean isAdLoaded(String adUnitId) {
        // True only when there is a current activity, an ad object exists, the id is non-empty and
        // the ad reports ready; the && order keeps interstitialAd.isReady() from running on null.
        // The adUnitId argument is only tested for emptiness and is not compared with the unit the
        // stored ad was created for, so a ready ad from any unit passes.
        return ContextConstantUtils.getCurrentActivity() != null && interstitialAd != null && !TextUtils.isEmpty(adUnitId)&& interstitialAd.isReady();}

    @Override
    public void loadAd(String adUnitId) {
        requestId = DeviceUtils.createUuid();
        Activity activity = ContextConstantUtils.getCurrentActivity();
        // With no current activity, no new ad is created and the previous interstitialAd is left
        // in place; the failure goes to the delegate at once instead of through a listener
        // callback.
        if (activity == null){
            CGError error = CGError.MaxLoadingAdFail;
            error.setExtra("activity is null");
            if (CGMaxHelper.getInstance().getDelegate() != null){
                CGAdInfo adInfo = CGAdInfo.builder()
                        .setPlatform(CGAdvertising.CGAdvertisingType.MaxAd)
                        .setAdFormat(CGAdvertising.CGAdvertisingDuty.InterstitialAd)
                        .setAdUnitId(adUnitId)
                        .build();
                CGMaxHelper.getInstance().getDelegate().onAdFailedToLoad(adInfo,error);
            }
            // The failure is logged whether or not a delegate is registered.
            CGAdvertising.getInstance()
                    .reportLifeCycleLog(MaxInterstitialFunction.class.getSimpleName(),
                            adUnitId,
                            "loadAd",
                            "ad-loaded-fail",
                            String.format("LoadTag,MaxInterstitialFunction loadAd fail!adUnitId:%s, error:%s", adUnitId, error.toJsonString()));
            return;
        }
        // Each call replaces the shared instance, so only one interstitial is tracked at a time
        // across all ad unit ids. The previous ad object is destroyed before it is replaced.
        if (interstitialAd != null){
            interstitialAd.destroy();
        }
        // The ad is tied to the activity that was current when loading began, and showAd later
        // displays it on that activity.
        interstitialAd = new MaxInterstitialAd(adUnitId, activity);
        // The adapter step runs only when both helper strings are non-empty, and it must come
        // before loadAd so the adapter gets the ad object before any request. The adapter is found
        // by reflection through a static getInstance. If the lookup or call throws, the stack
        // trace is printed and loading goes on without it.
        try{
            //适配亚马逊
            if (!TextUtils.isEmpty(CGMaxHelper.getInstance().mAmazonAppId) && !TextUtils.isEmpty(CGMaxHelper.getInstance().mAmazonIntSlotId)){
                Object adapter = ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.advertising.max.amazon.CGMaxAmazonAdapter", "getInstance", null);
                if (adapter != null){
                    ReflectionUtils.invokeInstanceMethod(adapter,
                            "InterstitialLoaded",
                            new Class[]{String.class, MaxInterstitialAd.class},
                            CGMaxHelper.getInstance().mAmazonIntSlotId,
                            interstitialAd);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // Inside these callbacks, lifecycle logs use the adUnitId passed to loadAd, while the
        // delegate's CGAdInfo uses ad.getAdUnitId() from the mediation callback.
        interstitialAd.setListener(new MaxAdListener() {
            @Override
            public void onAdLoaded(MaxAd ad) {
                CGAdvertising.getInstance()
                        .reportLifeCycleLog(MaxInterstitialFunction.class.getSimpleName(),
                                adUnitId,
                                "loadAd",
                                "ad-loaded-success",
                                String.format("LoadTag,MaxInterstitialFunction:onAdLoaded. adFuncType: MaxInterstitial, adPlatformType: Max, adUnitId: %s,", ad.getAdUnitId()));
                if (CGMaxHelper.getInstance().getDelegate()!= null){
                    CGAdInfo adInfo = CGAdInfo.builder()
                            .setPlatform(CGAdvertising.CGAdvertisingType.MaxAd)
                            .setAdFormat(CGAdvertising.CGAdvertisingDuty.InterstitialAd)
                            .setAdUnitId(ad.getAdUnitId())
                            .setRevenue(ad.getRevenue())
                            .setNetworkName(ad.getNetworkName())
                            .setNetworkPlacement(ad.getNetworkPlacement())
                            .setPlacement(ad.getPlacement())
                            .setCreativeIdentifier(ad.getCreativeId())
                            .build();
                    CGMaxHelper.getInstance().getDelegate().onAdLoaded(adInfo);
                }

                // The waterfall may be absent, so the log line is written only when it is present;
                // it is logged at error level here and at debug level on load failure.
                if (ad.getWaterfall() != null){
                    LogUtil.terminal(new CGNormalReportLog
                            .Builder(MaxInterstitialFunction.class.getSimpleName(), CGBaseLogBean.ADVERTISING_MODULE)
                            .logLevel(CGLog.LogLevel.e)
                            .logType(CGLog.LogType.rum)
                            .logs("Waterfall Name: " + ad.getWaterfall().getName() + " and Test Name: " + ad.getWaterfall().getTestName())
                            .build());
                }

            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError error) {
                CGError adError = CGError.MaxLoadingAdFail;
                adError.setExtra(error.getMessage());
                CGAdvertising.getInstance()
                        .reportLifeCycleLog(MaxInterstitialFunction.class.getSimpleName(),
                                adUnitId,
                                "onAdFailedToLoad",
                                "ad-loaded-fail",
                                String.format("Load tag,MaxInterstitialFunction:onAdFailedToLoad.adFuncType: MaxInterstitial, adPlatformType: Max, adUnitId: %s,", adUnitId)
                                        + " Error:"
                                        + adError.toJsonString());
                if (CGMaxHelper.getInstance().getDelegate()!= null){
                    CGAdInfo adInfo = CGAdInfo.builder()
                            .setPlatform(CGAdvertising.CGAdvertisingType.MaxAd)
                            .setAdFormat(CGAdvertising.CGAdvertisingDuty.InterstitialAd)
                            .setAdUnitId(adUnitId)
                            .build();
                    CGMaxHelper.getInstance().getDelegate().onAdFailedToLoad(adInfo, adError);
                }
                // The waterfall name and test name are written only when the failed load carries
                // waterfall details.
                if (error.getWaterfall()!= null){
                    LogUtil.terminal(new CGNormalReportLog
                            .Builder(MaxInterstitialFunction.class.getSimpleName(), CGBaseLogBean.ADVERTISING_MODULE)
                            .logLevel(CGLog.LogLevel.d)
                            .logType(CGLog.LogType.rum)
                            .logs("Waterfall Name: " + error.getWaterfall().getName() + " and Test Name: " + error.getWaterfall().getTestName())
                            .build());
                }
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {
                CGAdvertising.getInstance()
                        .reportLifeCycleLog(MaxInterstitialFunction.class.getSimpleName(),
                                adUnitId,
                                "onAdOpened",
                                c3_2.d4(1435),
                                String.format("ShowTag,MaxInterstitialFunction:onAdOpened. adFuncType: MaxInterstitial, adPlatformType: Max, adUnitId: %s,", ad.getAdUnitId()));
                if (CGMaxHelper.getInstance().getDelegate() != null){
                    CGAdInfo adInfo = CGAdInfo.builder()
                            .setPlatform(CGAdvertising.CGAdvertisingType.MaxAd)
                            .setAdFormat(CGAdvertising.CGAdvertisingDuty.InterstitialAd)
                            .setAdUnitId(ad.getAdUnitId())
                            .build();
                    CGMaxHelper.getInstance().getDelegate().onAdShown(adInfo);
                }
            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                // The full error.toString() becomes the extra text, so the reported JSON holds the
                // whole MAX error description.
                CGError adError = CGError.MaxShowAdFail;
                adError.setExtra(error.toString());
                CGAdvertising.getInstance()
                        .reportLifeCycleLog(MaxInterstitialFunction.class.getSimpleName(),
                                adUnitId,
                                "onAdFailedToShow",
                                "ad-show-fail",
                                String.format("ShowTag,MaxInterstitialFunction:onAdFailedToShow. adFuncType: MaxInterstitial, adPlatformType: Max, adUnitId: %s,", ad.getAdUnitId())
                                        + " Error:"
                                        + adError.toJsonString());
                if (CGMaxHelper.getInstance().getDelegate()!= null){
                    CGAdInfo adInfo = CGAdInfo.builder()
                            .setPlatform(CGAdvertising.CGAdvertisingType.MaxAd)
                            .setAdFormat(CGAdvertising.CGAdvertisingDuty.InterstitialAd)
                            .setAdUnitId(ad.getAdUnitId())
                            .build();
                    CGMaxHelper.getInstance().getDelegate().onAdFailedToShow(adInfo,adError);
                }
            }

            @Override
            public void onAdClicked(MaxAd ad) {
                CGAdvertising.getInstance()
                        .reportLifeCycleLog(MaxInterstitialFunction.class.getSimpleName(),
                                adUnitId,
                                "onAdClicked",
                                "ad-clicked",
                                String.format("ShowTag,MaxInterstitialFunction:onAdClicked. adFuncType: MaxInterstitial, adPlatformType: Max, adUnitId: %s,", ad.getAdUnitId()));
                if (CGMaxHelper.getInstance().getDelegate() != null){
                    CGAdInfo adInfo = CGAdInfo.builder()
                            .setPlatform(CGAdvertising.CGAdvertisingType.MaxAd)
                            .setAdFormat(CGAdvertising.CGAdvertisingDuty.InterstitialAd)
                            .setAdUnitId(ad.getAdUnitId())
                            .build();
                    CGMaxHelper.getInstance().getDelegate().onAdClicked(adInfo);
                }
            }

            @Override
            public void onAdHidden(MaxAd ad) {
                CGAdvertising.getInstance()
                        .reportLifeCycleLog(MaxInterstitialFunction.class.getSimpleName(),
                                adUnitId,
                                "onAdClosed",
                                "ad-close",
                                String.format("ShowTag,MaxInterstitialFunction:onAdClosed. adFuncType: MaxInterstitial, adPlatformType: Max, adUnitId: %s,", ad.getAdUnitId()));
                if (CGMaxHelper.getInstance().getDelegate() != null){
                    CGAdInfo adInfo = CGAdInfo.builder()
                            .setPlatform(CGAdvertising.CGAdvertisingType.MaxAd)
                            .setAdFormat(CGAdvertising.CGAdvertisingDuty.InterstitialAd)
                            .setAdUnitId(ad.getAdUnitId())
                            .build();
                    CGMaxHelper.getInstance().getDelegate().onAdClosed(adInfo);
                }
                CGAdvertising.getInstance().removeReportId(adUnitId);
            }
        });
        interstitialAd.setRevenueListener(new MaxAdRevenueListener() {
            @Override
            public void onAdRevenuePaid(MaxAd ad) {
                // A new UUID is made for each revenue event and used in both the log line and the
                // BiEventBean, so those two records can be matched.
                String id = DeviceUtils.createUuid();
                CGAdvertising.getInstance()
                        .reportLifeCycleLog(MaxInterstitialFunction.class.getSimpleName(),
                                ad.getAdUnitId(),
                                "onAdRevenuePaid",
                                "ad-paid-event",
                                String.format(
                                        "ShowTag,MaxInterstitialFunction setRevenueListener: ad_source:%s rit_id:%s id:%s adunit_format:%s network_name:%s amount_usd:%s currency:%s ad_sdk_version:%s",
                                        "max",
                                        ad.getAdUnitId(),
                                        id,
                                        "INTERSTITIAL",
                                        ad.getNetworkName(),
                                        ad.getRevenue(),
                                        "USD",
                                        AppLovinSdk.VERSION
                                ));
                // The format "INTERSTITIAL", currency "USD" and source "max" are fixed; only
                // revenue and network name come from the ad.
                BiEventBean eventBean = new BiEventBean(
                        "INTERSTITIAL",
                        ad.getRevenue(),
                        id,
                        "USD",
                        ad.getNetworkName(),
                        "max");
                // BI reporting depends on the helper's isSendDataToBi flag, but sendDataToTGA
                // below runs on every revenue event.
                if (CGMaxHelper.getInstance().isSendDataToBi()){
                    CGMaxHelper.getInstance().sendDataToBi(eventBean);
                }
                CGMaxHelper.getInstance().sendDataToTGA("INTERSTITIAL", ad);
                // The revenue report method is called by class name through reflection with
                // revenue, network name, unit id and placement. When that module is not present,
                // the exception is caught and logged as not supported, and the callback ends
                // normally.
                try {
                    ReflectionUtils.invokeInstanceMethod("com.caltanix.sdk.marketing.adjust.CGAdjustHelper",
                            "reportAdMaxRevenueToAdjust",
                            new Class[]{Double.class, String.class, String.class, String.class},
                            new Object[]{ad.getRevenue(), ad.getNetworkName(), ad.getAdUnitId(), ad.getPlacement()});
                    LogUtil.terminal(new CGNormalReportLog
                            .Builder(MaxInterstitialFunction.class.getSimpleName(), CGBaseLogBean.ADVERTISING_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.d)
                            .methodName("reportAdMaxRevenueToAdjust")
                            .logs(String.format("%s detail, Revenue:%s, NetworkName:%s, AdUnitId:%s, Placement:%s ", "max_sdk", ad.getRevenue(), ad.getNetworkName(), ad.getAdUnitId(), ad.getPlacement()))
                            .build());
                }catch (Exception e){
                    LogUtil.terminal(new CGNormalReportLog
                            .Builder(MaxInterstitialFunction.class.getSimpleName(), CGBaseLogBean.ADVERTISING_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.e)
                            .methodName("reportAdMaxRevenueToAdjust")
                            .logs(String.format("CGAdjust module not support(%s)", e.fillInStackTrace()))
                            .build());
                }
            }
        });
        // The start-of-loading line is logged at error level with the ad-start-loading tag. Both
        // listeners are attached before loadAd so that no load, show or revenue callback arrives
        // without a receiver.
        LogUtil.terminal(new CGNormalReportLog
                .Builder(MaxInterstitialFunction.class.getSimpleName(), CGBaseLogBean.ADVERTISING_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.e)
                .eTag("ad-start-loading")
                .logs("LoadTag,MaxInterstitialFunction start loading ," +
                        " adFuncType: MaxInterstitial, adPlatformType: Max, adUnitId::"+adUnitId)
                .build());
        // The request runs asynchronously, and its result comes back only through onAdLoaded or
        // onAdLoadFailed above.
        interstitialAd.loadAd();
    }

    @Override
    public void showAd(String adUnitId) {
        // The failure path reports before anything is shown. A missing activity gives the extra
        // text "activity is null"; otherwise, for adUnitId "abc", the text is "InterstitialAd ,abc
        // unloading or loading fail."
        if (!isAdLoaded(adUnitId)){
            CGError error = CGError.MaxShowAdFail;
            String err = String.format("InterstitialAd ,%s unloading or loading fail.", adUnitId);
            error.setExtra(ContextConstantUtils.getCurrentActivity() == null? "activity is null" : err);
            CGAdvertising.getInstance()
                    .reportLifeCycleLog(MaxInterstitialFunction.class.getSimpleName(),
                            adUnitId,
                            "showAd",
                            "ad-show-fail",
                            String.format("ShowTag,Not Loaded. adFuncType: MaxInterstitial, adPlatformType: Max, adUnitId: %s,",
                                    adUnitId)
                                    + " Error:"
                                    + error.toJsonString());
            if (CGMaxHelper.getInstance().getDelegate() != null){
                CGAdInfo adInfo = CGAdInfo.builder()
                        .setPlatform(CGAdvertising.CGAdvertisingType.MaxAd)
                        .setAdFormat(CGAdvertising.CGAdvertisingDuty.InterstitialAd)
                        .setAdUnitId(adUnitId)
                        .build();
                // The delegate gets the same onAdFailedToShow call that a display failure from the
                // listener would produce, so callers handle both cases the same way.
                CGMaxHelper.getInstance().getDelegate().onAdFailedToShow(adInfo, error);
            }
            return;
        }
        LogUtil.terminal(new CGNormalReportLog
                .Builder(MaxInterstitialFunction.class.getSimpleName(), CGBaseLogBean.ADVERTISING_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.e)
                .eTag("ad-start-showing")
                .logs(String.format("ShowTag,MaxInterstitialFunction start showing," +
                        "adFuncType: MaxInterstitial, adPlatformType: Max, adUnitId: %s,", adUnitId))
                .build());
        // The outcome is reported through onAdDisplayed or onAdDisplayFailed on the listener
        // attached in loadAd, and closing later triggers onAdHidden.
        interstitialAd.showAd();
    }
}
