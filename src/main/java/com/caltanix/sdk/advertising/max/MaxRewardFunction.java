/*
 * Runs AppLovin MAX rewarded ads through a single process-wide instance that implements
 * AdOperations. loadAd finds the current Activity and may hand the ad to an adapter that it loads
 * by reflection. It then installs an event listener and a revenue listener, and only after that
 * asks MAX to load. isAdLoaded and showAd later reach the same MAX object for that ad unit id.
 * Every lifecycle event goes to CGAdvertising.reportLifeCycleLog and, when CGMaxHelper has a
 * delegate, to that delegate as a CGAdInfo tagged MaxAd and RewardAd. Paid-revenue events go to
 * BI, TGA and, by reflection, CGAdjustHelper.
 */
package com.caltanix.sdk.advertising.max;

import strings.lookup.StringTable;

import android.app.Activity;
import android.text.TextUtils;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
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
 * Stateless apart from what MAX and CGMaxHelper hold, so all callers share one instance and one
 * set of listeners per ad unit id.
 */
public class MaxRewardFunction implements AdOperations {
    private static final String TAG = "MaxRewardFunction";

    /**
     * Package-private so other classes in this package can log under the same tag.
     */
    static String getTag() {
        return TAG;
    }

    /**
     * Private so that the only instance is the one built by InstanceHolder.
     */
    private MaxRewardFunction() {
    }

    /**
     * MAX returns the same rewarded ad for the same ad unit id. That is why loadAd, isAdLoaded and
     * showAd can each call this again and still work on one shared ad object with the listeners
     * that loadAd installed.
     */
    private MaxRewardedAd getRewardedAd(String adUnitId, Activity activity) {
        return MaxRewardedAd.getInstance(adUnitId, activity);
    }

    /**
     * The holder class builds the instance on the first call, and class initialization makes that
     * happen only once even with several threads.
     */
    public static MaxRewardFunction getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    public boolean isAdLoaded(String adUnitId) {
        // Without a foreground Activity the MAX object can't be fetched, so a null activity means
        // "not loaded" rather than an error.
        Activity activity = ContextConstantUtils.getCurrentActivity();

        // A null or empty id also returns false, without touching MAX.
        if (activity != null && !TextUtils.isEmpty(adUnitId)) {
            return getRewardedAd(adUnitId, activity).isReady();
        }
        return false;
    }

    @Override
    public void loadAd(String adUnitId) {
        Activity activity = ContextConstantUtils.getCurrentActivity();

        // A failed load is reported through the same log line and delegate callback as an
        // asynchronous MAX failure, so callers see one failure path. The method then returns
        // before any listener is installed.
        if (activity == null) {
            CGError cgError = CGError.MaxLoadingAdFail;
            // The extra is set before the error is serialized by toJsonString, so the log text
            // includes the reason.
            cgError.setExtra("activity is null");
            CGAdvertising.getInstance().reportLifeCycleLog(TAG, adUnitId, "loadAd", "ad-loaded-fail",
                    String.format("LoadTag,MaxRewardFunction loadAd fail!adUnitId:%s, error:%s", adUnitId, cgError.toJsonString()));
            if (CGMaxHelper.getInstance().getDelegate() != null) {
                CGAdInfo cgAdInfo = CGAdInfo.builder()
                        .setPlatform(CGAdvertising.CGAdvertisingType.MaxAd)
                        .setAdFormat(CGAdvertising.CGAdvertisingDuty.RewardAd)
                        .setAdUnitId(adUnitId)
                        .build();
                CGMaxHelper.getInstance().getDelegate().onAdFailedToLoad(cgAdInfo, cgError);
            }
            return;
        }
        try {
            // Hand the rewarded ad to the Amazon adapter via reflection when Amazon is configured
            LogUtil.terminal(LogUtil.LogType.e, null, TAG, "loadAd max : amazon channel MaxRewardedAdLoad start");
            MaxRewardedAd rewardedAd = getRewardedAd(adUnitId, activity);
            // The adapter is used only when both mAmazonAppId and mAmazonRVSlotId are non-empty.
            // If either is missing, the MAX load goes ahead without it.
            if (!TextUtils.isEmpty(CGMaxHelper.getInstance().mAmazonAppId) && !TextUtils.isEmpty(CGMaxHelper.getInstance().mAmazonRVSlotId)) {
                // The adapter class is looked up by name, so the build still works when that
                // module is absent. A null result simply skips the hand-off.
                Object amazonAdapterObj = ReflectionUtils.invokeStaticMethod
                        ("com.caltanix.sdk.advertising.max.amazon.CGMaxAmazonAdapter", "getInstance", null);
                if (amazonAdapterObj != null) {
                    LogUtil.terminal(LogUtil.LogType.e, null, TAG, "loadAd max : amazon channel MaxRewardedAdLoad AmazonAdapter !=null");
                    ReflectionUtils.invokeInstanceMethod(amazonAdapterObj, "rewardVideoLoaded",
                            new Class[]{String.class, MaxRewardedAd.class}, CGMaxHelper.getInstance().mAmazonRVSlotId, rewardedAd);
                }

            }
        } catch (Exception e) {
            // Any reflection failure is caught and logged here, so the normal MAX load below still
            // runs.
            e.printStackTrace();
            LogUtil.terminal(LogUtil.LogType.e, null, TAG, "loadAd max error: amazon channel MaxRewardedAdLoad " + e.getMessage());
        }

        // setListener replaces any listener from an earlier loadAd on this ad unit, so each load
        // call leaves exactly one active listener for the unit.
        getRewardedAd(adUnitId, activity).setListener(new MaxRewardedAdListener() {
            @Override
            public void onAdLoaded(MaxAd ad) {
                CGAdvertising.getInstance().reportLifeCycleLog(TAG, ad.getAdUnitId(), "onAdLoaded", "ad-loaded-success",
                        String.format(StringTable.getString(1270), ad.getAdUnitId()));
                if (CGMaxHelper.getInstance().getDelegate() != null) {
                    CGAdInfo cgAdInfo = CGAdInfo.builder()
                            .setPlatform(CGAdvertising.CGAdvertisingType.MaxAd)
                            .setAdFormat(CGAdvertising.CGAdvertisingDuty.RewardAd)
                            .setAdUnitId(ad.getAdUnitId())
                            .setRevenue(ad.getRevenue())
                            .setNetworkName(ad.getNetworkName())
                            .setNetworkPlacement(ad.getNetworkPlacement())
                            .setPlacement(ad.getPlacement())
                            .setCreativeIdentifier(ad.getCreativeId())
                            .build();
                    CGMaxHelper.getInstance().getDelegate().onAdLoaded(cgAdInfo);
                }

                // The waterfall may be null, so the waterfall and test names are logged only when
                // MAX supplies them. Success is logged at debug level.
                if (ad.getWaterfall() != null) {
                    CGNormalReportLog cgNormalReportLog = new CGNormalReportLog.Builder(TAG, CGBaseLogBean.ADVERTISING_MODULE)
                            .logLevel(CGLog.LogLevel.d).logType(CGLog.LogType.rum)
                            .logs("Waterfall Name: " + ad.getWaterfall().getName() + " and Test Name: " + ad.getWaterfall().getTestName())
                            .build();
                    LogUtil.terminal(cgNormalReportLog);
                }
            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError error) {
                // Builds a delegate CGAdInfo that carries only the unit id, because no MaxAd
                // exists on failure. The MAX error text goes into the CGError extra.
                CGError cgError = CGError.MaxLoadingAdFail;
                cgError.setExtra(error.toString());
                CGAdvertising.getInstance().reportLifeCycleLog(TAG, adUnitId, "onAdFailedToLoad", "ad-loaded-fail",
                        String.format("LoadTag,MaxRewardFunction:onAdLoadFailed.adFuncType: MaxReward, adPlatformType: Max, adUnitId: %s,", adUnitId) + " Error:" + cgError.toJsonString());
                if (CGMaxHelper.getInstance().getDelegate() != null) {
                    CGAdInfo cgAdInfo = CGAdInfo.builder()
                            .setPlatform(CGAdvertising.CGAdvertisingType.MaxAd)
                            .setAdFormat(CGAdvertising.CGAdvertisingDuty.RewardAd)
                            .setAdUnitId(adUnitId)
                            .build();
                    CGMaxHelper.getInstance().getDelegate().onAdFailedToLoad(cgAdInfo, cgError);
                }
                // Same waterfall logging as onAdLoaded, but at error level.
                if (error.getWaterfall() != null) {
                    CGNormalReportLog cgNormalReportLog = new CGNormalReportLog.Builder(TAG, CGBaseLogBean.ADVERTISING_MODULE)
                            .logLevel(CGLog.LogLevel.e).logType(CGLog.LogType.rum)
                            .logs("Waterfall Name: " + error.getWaterfall().getName() + " and Test Name: " + error.getWaterfall().getTestName())
                            .build();
                    LogUtil.terminal(cgNormalReportLog);
                }
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {
                CGAdvertising.getInstance().reportLifeCycleLog(TAG, ad.getAdUnitId(), "onAdOpened", "ad-show-success",
                        String.format("ShowTag,MaxRewardFunction:onAdOpened. adFuncType: MaxReward, adPlatformType: Max, adUnitId: %s,", ad.getAdUnitId()));

                if (CGMaxHelper.getInstance().getDelegate() != null) {
                    CGAdInfo cgAdInfo = CGAdInfo.builder()
                            .setPlatform(CGAdvertising.CGAdvertisingType.MaxAd)
                            .setAdFormat(CGAdvertising.CGAdvertisingDuty.RewardAd)
                            .setAdUnitId(ad.getAdUnitId())
                            .build();
                    CGMaxHelper.getInstance().getDelegate().onAdShown(cgAdInfo);
                }
            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                CGError cgError = CGError.MaxShowAdFail;
                cgError.setExtra(error.toString());
                CGAdvertising.getInstance().reportLifeCycleLog(TAG, ad.getAdUnitId(), "onAdFailedToShow", "ad-show-fail",
                        String.format("ShowTag,MaxRewardFunction:onAdFailedToShow. adFuncType: MaxReward, adPlatformType: Max, adUnitId: %s,", ad.getAdUnitId()) + " Error:" + cgError.toJsonString());

                if (CGMaxHelper.getInstance().getDelegate() != null) {
                    CGAdInfo cgAdInfo = CGAdInfo.builder()
                            .setPlatform(CGAdvertising.CGAdvertisingType.MaxAd)
                            .setAdFormat(CGAdvertising.CGAdvertisingDuty.RewardAd)
                            .setAdUnitId(ad.getAdUnitId())
                            .build();
                    CGMaxHelper.getInstance().getDelegate().onAdFailedToShow(cgAdInfo, cgError);
                }
            }

            @Override
            public void onAdHidden(MaxAd ad) {
                // Closing is the only event here that clears state as well as reporting it.
                CGAdvertising.getInstance().reportLifeCycleLog(TAG, ad.getAdUnitId(), "loadAd", "ad-close",
                        String.format("ShowTag,MaxRewardFunction:onAdClosed. adFuncType: MaxReward, adPlatformType: Max, adUnitId: %s,", ad.getAdUnitId()));

                if (CGMaxHelper.getInstance().getDelegate() != null) {
                    CGAdInfo cgAdInfo = CGAdInfo.builder()
                            .setPlatform(CGAdvertising.CGAdvertisingType.MaxAd)
                            .setAdFormat(CGAdvertising.CGAdvertisingDuty.RewardAd)
                            .setAdUnitId(ad.getAdUnitId())
                            .build();
                    CGMaxHelper.getInstance().getDelegate().onAdClosed(cgAdInfo);
                }

                //清除Report缓存数据
                CGAdvertising.getInstance().removeReportId(adUnitId);
            }

            @Override
            public void onAdClicked(MaxAd ad) {
                CGAdvertising.getInstance().reportLifeCycleLog(TAG, ad.getAdUnitId(), "onAdClicked", "ad-clicked",
                        String.format("ShowTag,MaxRewardFunction:onAdClicked. adFuncType: MaxReward, adPlatformType: Max, adUnitId: %s,", ad.getAdUnitId()));

                if (CGMaxHelper.getInstance().getDelegate() != null) {
                    CGAdInfo cgAdInfo = CGAdInfo.builder()
                            .setPlatform(CGAdvertising.CGAdvertisingType.MaxAd)
                            .setAdFormat(CGAdvertising.CGAdvertisingDuty.RewardAd)
                            .setAdUnitId(ad.getAdUnitId())
                            .build();
                    CGMaxHelper.getInstance().getDelegate().onAdClicked(cgAdInfo);
                }
            }

            @Override
            public void onUserRewarded(MaxAd ad, MaxReward reward) {
                CGAdvertising.getInstance().reportLifeCycleLog(TAG, ad.getAdUnitId(), "onUserRewarded", "ad-rewarded",
                        String.format("ShowTag,MaxRewardFunction:onRewarded.adFuncType: MaxReward, adPlatformType: Max, adUnitId: %s,", ad.getAdUnitId()));

                // Only this callback fills amount and reward name, taking them from the MaxReward,
                // so the delegate can grant the reward from the CGAdInfo alone.
                if (CGMaxHelper.getInstance().getDelegate() != null) {
                    CGAdInfo cgAdInfo = CGAdInfo.builder()
                            .setPlatform(CGAdvertising.CGAdvertisingType.MaxAd)
                            .setAdFormat(CGAdvertising.CGAdvertisingDuty.RewardAd)
                            .setAdUnitId(ad.getAdUnitId())
                            .setAmount(reward.getAmount())
                            .setRewardName(reward.getLabel())
                            .build();
                    CGMaxHelper.getInstance().getDelegate().onRewarded(cgAdInfo);
                }
            }
        });

        // Like setListener, this replaces any revenue listener set by an earlier load of the same
        // unit.
        getRewardedAd(adUnitId, activity).setRevenueListener(new MaxAdRevenueListener() {
            @Override
            public void onAdRevenuePaid(MaxAd ad) {
                // A fresh UUID for each paid event, so every revenue report gets a distinct id
                // even when unit and network repeat.
                String eventId = DeviceUtils.createUuid();
                String adType = "REWARDED";
                // Currency is always reported as USD and the source path as "max", whatever the ad
                // reports.
                String currency = "USD";
                String placementId = ad.getAdUnitId();
                String path = "max";
                String networkName = ad.getNetworkName();
                double revenue = ad.getRevenue();
                CGAdvertising.getInstance().reportLifeCycleLog(TAG, ad.getAdUnitId(), "onAdRevenuePaid", "ad-paid-event", String
                        .format("ShowTag,MaxRewardFunction setRevenueListener: ad_source:%s rit_id:%s id:%s adunit_format:%s network_name:%s amount_usd:%s currency:%s ad_sdk_version:%s", path, placementId, eventId, adType, networkName, revenue, currency, AppLovinSdk.VERSION));
                //此处将ad数据传换成BI的实体类
                BiEventBean biEventBean = new BiEventBean(adType, revenue, eventId, currency, networkName, path);
                // BI receives the bean only when CGMaxHelper enables it, while TGA below is called
                // for every paid event.
                if (CGMaxHelper.getInstance().isSendDataToBi()) {
                    CGMaxHelper.getInstance().sendDataToBi(biEventBean);
                }
                CGMaxHelper.getInstance().sendDataToTGA(adType, ad);
                // CGAdjustHelper is called by reflection with boxed Double and String parameter
                // types, so the target signature must match exactly. If the class or method is
                // missing, the exception is caught and logged as an unsupported module, and the
                // other reports have already been sent.
                try {
                    ReflectionUtils.invokeInstanceMethod("com.caltanix.sdk.marketing.adjust.CGAdjustHelper",
                            "reportAdMaxRevenueToAdjust", new Class[]{Double.class, String.class, String.class, String.class},
                            new Object[]{ad.getRevenue(), ad.getNetworkName(), ad.getAdUnitId(), ad.getPlacement()});
                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.ADVERTISING_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.d)
                            .methodName("reportAdMaxRevenueToAdjust")
                            .logs(String.format("%s detail, Revenue:%s, NetworkName:%s, AdUnitId:%s, Placement:%s ", "max_sdk", ad.getRevenue(), ad.getNetworkName(), ad.getAdUnitId(), ad.getPlacement()))
                            .build());
                } catch (Exception e) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.ADVERTISING_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.e)
                            .methodName("reportAdMaxRevenueToAdjust")
                            .logs(String.format("CGAdjust module not support(%s)", e.fillInStackTrace())).build());
                }
            }
        });

        CGNormalReportLog cgNormalReportLog = new CGNormalReportLog.Builder(TAG, CGBaseLogBean.ADVERTISING_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.e)
                .eTag("ad-start-loading")
                .logs(String.format("LoadTag,MaxRewardFunction ad-start-loading,adFuncType: MaxReward, adPlatformType: Max, adUnitId: %s,", adUnitId))
                .build();
        LogUtil.terminal(cgNormalReportLog);
        // Loading starts last, after both listeners are set, so no callback from this load can
        // arrive before its listener exists.
        getRewardedAd(adUnitId, activity).loadAd();
    }

    @Override
    public void showAd(String adUnitId) {
        Activity activity = ContextConstantUtils.getCurrentActivity();

        // isAdLoaded fetches the Activity again and returns false when it is null, so this branch
        // covers both a missing Activity and an ad that has not loaded.
        if (!isAdLoaded(adUnitId)) {
            CGError cgError = CGError.MaxShowAdFail;
            String extra = String.format("RewardedAd,%s unloading or loading fail.", adUnitId);
            // Replaces the default text, for example "RewardedAd,unit123 unloading or loading
            // fail.", so a missing Activity can be told apart from an unready ad.
            if (activity == null) {
                extra = "activity is null";
            }
            CGAdvertising.getInstance().reportLifeCycleLog(TAG, adUnitId, "showAd", "ad-show-fail",
                    String.format("ShowTag,MaxRewardFunction: Not Loaded, adFuncType: MaxReward, adPlatformType: Max, adUnitId: %s,", adUnitId) + " Error:" + cgError.toJsonString());

            if (CGMaxHelper.getInstance().getDelegate() != null) {
                cgError.setExtra(extra);
                CGAdInfo cgAdInfo = CGAdInfo.builder()
                        .setPlatform(CGAdvertising.CGAdvertisingType.MaxAd)
                        .setAdFormat(CGAdvertising.CGAdvertisingDuty.RewardAd)
                        .setAdUnitId(adUnitId)
                        .build();
                CGMaxHelper.getInstance().getDelegate().onAdFailedToShow(cgAdInfo, cgError);
            }
            return;
        }


        CGNormalReportLog cgNormalReportLog = new CGNormalReportLog.Builder(TAG, CGBaseLogBean.ADVERTISING_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.e)
                .eTag("ad-start-showing")
                .logs(String.format("ShowTag,MaxRewardFunction start showing, adFuncType: MaxReward, adPlatformType: Max, adUnitId: %s,", adUnitId))
                .build();
        LogUtil.terminal(cgNormalReportLog);
        // Outcomes arrive asynchronously through the listener installed by loadAd, such as
        // onAdDisplayed, onAdDisplayFailed, onUserRewarded and onAdHidden.
        getRewardedAd(adUnitId, activity).showAd();
    }


    /**
     * Holder idiom: the nested class, and with it INSTANCE, is initialized only when getInstance
     * first reads it.
     */
    private static class InstanceHolder {
        private static MaxRewardFunction INSTANCE = new MaxRewardFunction();
    }
}
