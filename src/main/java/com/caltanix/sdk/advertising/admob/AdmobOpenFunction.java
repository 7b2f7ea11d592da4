/*
 * Loads and shows AdMob app-open ads as one process-wide instance, keeping loaded ads per ad unit
 * id and passing each load, show, close, failure and paid event to the AdMob helper's delegate and
 * to the logs. The constructor registers for activity callbacks so the newest created activity
 * becomes the show target, starts MobileAds initialization, and observes the process lifecycle. On
 * process ON_CREATE it reads a stored config file; if that file asks for an open ad with a unit
 * id, it sets pendingShow and loads, and the load callback then shows the ad. Callers are expected
 * to call loadAd before showAd, because showAd on an id that is not in the map reports a show
 * failure at once.
 */
package com.caltanix.sdk.advertising.admob;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.advertising.CGAdInfo;
import com.caltanix.sdk.advertising.CGAdvertising;
import com.caltanix.sdk.advertising.AdOperations;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ObjectStorageUtils;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts as the app-open ad operations for one ad duty, as an activity-lifecycle callback that keeps
 * the last created activity, and as a process lifecycle observer that reacts only to ON_CREATE.
 */
class AdmobOpenFunction implements AdOperations, LifecycleObserver, Application.ActivityLifecycleCallbacks {

    /**
     * Held weakly so a finished activity can still be collected; getActivity then yields null, and
     * that null is what showAd passes to the ad.
     */
    private WeakReference<Activity> activityRef;
    // Loaded ads keyed by ad unit id.
    private ConcurrentHashMap<String, AppOpenAd> loadedAds;
    /**
     * Set only by onCreate when the stored state asks for an open ad. The next load callback
     * clears it, whether the load succeeds or fails, and a successful load with it set calls
     * showAd for that id.
     */
    private boolean pendingShow;
    /**
     * True from onAdShowedFullScreenContent until onAdDismissedFullScreenContent; while it is
     * true, showAd refuses and reports a show failure instead.
     */
    private boolean showing;
    /**
     * Filled only by restoreOpenState from the stored config, and read only by onCreate.
     */
    private String adUnitId;

    private static final String TAG = "AdmobOpenFunction";
    /**
     * Shared by all instances and callbacks, tagged with the "advertising" category and the
     * helper's log tag.
     */
    private static final CGLogUtil logger = new CGLogUtil("advertising", CGAdmobHelper.LOG_TAG);

    static String getTag() {
        return TAG;
    }

    /**
     * The JVM initializes this holder class lazily and under a lock, so INSTANCE is built once, on
     * the first getInstance call, with no explicit synchronization.
     */
    private static class InstanceHolder {
        private static final AdmobOpenFunction INSTANCE = new AdmobOpenFunction();
    }

    public static AdmobOpenFunction getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Runs once through the holder, and its side effects (callback registration, SDK init,
     * lifecycle observer) happen at that first getInstance call.
     */
    private AdmobOpenFunction() {
        // With no application the activity callbacks are not registered, so activityRef keeps
        // whatever getCurrentActivity returned and is never updated afterwards.
        Application application = ContextConstantUtils.getApplication();
        if (application != null)
            application.registerActivityLifecycleCallbacks(this);
        // Built once the AdMob helper is initialized, after the game's activity was created.
        setActivity(ContextConstantUtils.getCurrentActivity());

        // Initialization completes asynchronously; the delegate then gets onAdvertisingInited
        // carrying only the ad type, with no duty or unit id.
        MobileAds.initialize(application, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                if (CGAdmobHelper.getInstance().getDelegate() != null) {
                    CGAdInfo info = CGAdInfo.builder()
                            .adType(CGAdvertising.CGAdvertisingType.AdmobAd)
                            .build();
                    CGAdmobHelper.getInstance().getDelegate().onAdvertisingInited(info);
                }
                logger.logToTerminal(logger.setTerminalBuilder()
                        .logLevel(CGLog.LogLevel.d)
                        .logs("AdmobOpenFunction onInitializationComplete")
                        .build());
            }
        });
        // A newly added androidx lifecycle observer is brought up to the owner's current state, so
        // onCreate below runs even when the process has already passed ON_CREATE.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    /**
     * True only when the map exists and holds an ad for the id; the map cannot store null values,
     * so any entry present is a real ad.
     */
    @Override
    public boolean isAdLoaded(String adId) {
        return loadedAds != null && loadedAds.get(adId) != null;
    }

    /**
     * If the id is already in the map, it reports a load success at once without a new request;
     * otherwise it starts an asynchronous AdMob load whose callback stores the ad and notifies the
     * delegate.
     */
    @Override
    public void loadAd(final String adId) {
        AdRequest request = new AdRequest.Builder().build();

        if (loadedAds == null) {
            loadedAds = new ConcurrentHashMap<>();
        }

        // This cached branch notifies the delegate again but neither reads nor clears pendingShow,
        // so a pending show stays set until some later load callback runs.
        if (loadedAds.containsKey(adId)) {
            CGAdvertising.getInstance().reportLifeCycleLog(TAG, adId, "onAdLoaded", "ad-loaded-success", String.format("LoadTag," + "AdmobOpenFunction:onAdLoaded. " + "adFuncType: Open, adPlatformType: Admob, adUnitId: %s,", adId));
            if (CGAdmobHelper.getInstance().getDelegate() != null) {
                CGAdInfo info = CGAdInfo.builder()
                        .adType(CGAdvertising.CGAdvertisingType.AdmobAd)
                        .adDuty(CGAdvertising.CGAdvertisingDuty.OpenAd)
                        .adUnitId(adId)
                        .build();
                CGAdmobHelper.getInstance().getDelegate().onAdLoaded(info);
            }
        } else {
            // Only a NullPointerException thrown while building the callback or starting the load
            // is caught here; failures reported later by the SDK arrive in onAdFailedToLoad
            // instead.
            try {
                logger.logToTerminal(logger.setTerminalBuilder()
                        .logLevel(CGLog.LogLevel.d)
                        .logType(CGLog.LogType.rum)
                        .eTag("ad-start-showing")
                        .logs(String.format("ShowTag," + "AdmobOpenFunction start showing, adFuncType: AdmobOpen, adPlatformType: Admob, adUnitId: %s,", adId))
                        .build());

                // The callback captures adId, so the map key and the delegate info always use the
                // requested id, while ad.getAdUnitId() is used only in the log text and the TGA
                // report.
                AppOpenAd.AppOpenAdLoadCallback loadCallback = new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(AppOpenAd ad) {
                        CGAdvertising.getInstance().reportLifeCycleLog(TAG, adId, "onAdLoaded", "ad-loaded-success", String.format("LoadTag," + "AdmobOpenFunction:onAdLoaded. " + "adFuncType: Open, adPlatformType: Admob, adUnitId: %s,", ad.getAdUnitId()));
                        // The ad is put in the map before the delegate hears onAdLoaded, so
                        // isAdLoaded(adId) and showAd(adId) work inside that callback. put replaces
                        // any ad already held for the same id.
                        loadedAds.put(adId, ad);
                        if (CGAdmobHelper.getInstance().getDelegate() != null) {
                            CGAdInfo info = CGAdInfo.builder()
                                    .adType(CGAdvertising.CGAdvertisingType.AdmobAd)
                                    .adDuty(CGAdvertising.CGAdvertisingDuty.OpenAd)
                                    .adUnitId(adId)
                                    .build();
                            CGAdmobHelper.getInstance().getDelegate().onAdLoaded(info);
                        }

                        logger.logToTerminal(logger.setBuilder()
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.m)
                                .eTag("advert-load-callback")
                                .logs(String.format(Locale.getDefault(), "CGAdmobHelper onOpenAdLoadSuccess :%s", adId))
                                .build());

                        // Attached per loaded ad, so every revenue event from this ad reaches the
                        // reports below, including events after the ad has left the map.
                        ad.setOnPaidEventListener(new OnPaidEventListener() {
                            @Override
                            public void onPaidEvent(AdValue adValue) {
                                // Stays empty when no mediation adapter class name is present;
                                // otherwise it is lower-cased with Locale.ROOT so the name does
                                // not depend on the device language.
                                String adPlatformName = "";
                                if (ad.getResponseInfo().getMediationAdapterClassName() != null) {
                                    adPlatformName = ad.getResponseInfo().getMediationAdapterClassName().toLowerCase(Locale.ROOT);
                                }

                                CGAdvertising.getInstance().reportLifeCycleLog(TAG, adId, "onPaidEvent", "ad-paid-event", String.format("CGAdmobHelper onPaidEvent :%s,ClassName:%s,valueMicros:%s", adId, adPlatformName, adValue.getValueMicros()));
                                // The BI call must come first because its return value is the
                                // BI event id passed to TGA as the request id.
                                String biEventId = CGAdmobHelper.getInstance().sendDataToBi("OPEN", adValue, adPlatformName);
                                CGAdmobHelper.getInstance().sendDataToTGA("OPEN", ad.getAdUnitId(), biEventId, adValue, ad.getResponseInfo());
                                try {
                                    // The helper class is looked up by name at run time, so if it
                                    // or its method is absent, or the call throws, control lands
                                    // in the catch and only an error is logged. Micros are passed
                                    // without scaling, so 1500000 micros arrive as 1500000.0.
                                    ReflectionUtils.invokeInstanceMethod("com.caltanix.sdk.marketing.adjust.CGAdjustHelper", "reportAdRevenueToAdjust", new Class<?>[]{String.class, Double.class, String.class}, new Object[]{"admob_sdk", (new Long(adValue.getValueMicros())).doubleValue(), adValue.getCurrencyCode()});
                                    LogUtil.terminal(new CGNormalReportLog.Builder(CGAdmobHelper.LOG_TAG, CGBaseLogBean.ADVERTISING_MODULE)
                                            .logType(CGLog.LogType.rum)
                                            .logLevel(CGLog.LogLevel.d)
                                            .methodName("sendPurchaseLogToFacebook")
                                            .logs(String.format(Locale.getDefault(),
                                                    "%s detail, amount:%s, currency:%s ",
                                                    "admob_sdk",
                                                    String.valueOf(adValue.getValueMicros()),
                                                    adValue.getCurrencyCode()))
                                            .build());
                                } catch (Exception e) {
                                    LogUtil.terminal(new CGNormalReportLog.Builder(CGAdmobHelper.LOG_TAG, CGBaseLogBean.ADVERTISING_MODULE)
                                            .logType(CGLog.LogType.rum)
                                            .logLevel(CGLog.LogLevel.e)
                                            .methodName("sendPurchaseLogToFacebook")
                                            .eTag("payment-sdk-to-game-callback-buy")
                                            .logs(String.format(Locale.getDefault(),
                                                    "CGAdjust module not support(%s)",
                                                    e.fillInStackTrace()))
                                            .build());
                                }
                            }
                        });
                        // Runs after the ad is in the map and the delegate has been told, so
                        // showAd finds it through isAdLoaded; the flag is then cleared whether or
                        // not a show was requested.
                        if (pendingShow) {
                            showAd(adId);
                        }
                        pendingShow = false;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Cleared before anything else so a later successful load does not show an
                        // ad that was asked for on this failed load.
                        pendingShow = false;
                        if (CGAdmobHelper.getInstance().getDelegate() != null) {
                            // The extra carries the SDK's LoadAdError text, which then shows up in
                            // both the lifecycle report and the delegate's error.
                            CGError error = CGError.AdmobLoadingAdFail;
                            error.setExtra(String.format(Locale.getDefault(), "admob errMsg:%s", loadAdError.toString()));
                            CGAdvertising.getInstance().reportLifeCycleLog(TAG, adId, "onAdFailedToLoad", "ad-loaded-fail", String.format("LoadTag," + "AdmobOpenFunction:onAdLoadFailed." + "adFuncType: AdmobOpen, adPlatformType: Admob, adUnitId: %s,", adId) + " Error:" + error.toJsonString());
                            logger.logToTerminal(logger.setTerminalBuilder()
                                    .logLevel(CGLog.LogLevel.e)
                                    .logs(String.format(Locale.getDefault(), "CGAdmobHelper onOpenedAdFailedToLoad :%s, errMsg:%s", adId, error.toJsonString()))
                                    .build());

                            CGAdInfo info = CGAdInfo.builder()
                                    .adType(CGAdvertising.CGAdvertisingType.AdmobAd)
                                    .adDuty(CGAdvertising.CGAdvertisingDuty.OpenAd)
                                    .adUnitId(adId)
                                    .build();
                            CGAdmobHelper.getInstance().getDelegate().onAdFailedToLoad(info, error);
                        } else {
                            logger.logToTerminal(logger.setTerminalBuilder()
                                    .logLevel(CGLog.LogLevel.e)
                                    .logs(String.format(Locale.getDefault(), "CGAdmobHelper onOpenedAdFailedToLoad :%s,but delegate can not find", adId))
                                    .build());
                        }
                    }
                };
                logger.logToTerminal(logger.setTerminalBuilder()
                        .logLevel(CGLog.LogLevel.e)
                        .eTag("ad-start-loading")
                        .logs(String.format("LoadTag," + "admob ad-start-loading," + "adFuncType: Open, adPlatformType: admob, adUnitId: %s,", adId))
                        .build());

                // Loads with the application context rather than an activity; the ad is shown
                // later on the activity held in activityRef.
                AppOpenAd.load(ContextConstantUtils.getApplication(), adId, request, loadCallback);
            } catch (NullPointerException e) {
                CGError error = CGError.AdmobLoadingAdFail;
                error.setExtra(e.getMessage());

                String msg = "LoadTag,NullPointerException " + "AdmobOpenFunction:onAdLoadFailed." + "adFuncType: AdmobOpen, adPlatformType: Admob, adUnitId:" + adId + " Error:" + error.toJsonString();
                CGAdvertising.getInstance().reportLifeCycleLog(TAG, adId, "onAdFailedToLoad", "ad-loaded-fail", msg);

                logger.logToTerminal(logger.setBuilder()
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.e)
                        .eTag("advert-load-callback")
                        .errorCode(error.getErrCode())
                        .logs(String.format(Locale.getDefault(), "CGAdmobHelper onOpenedAdFailedToLoad :%s, errMsg:%s", adId, error.toJsonString()))
                        .build());

                if (CGAdmobHelper.getInstance().getDelegate() != null) {
                    error.setExtra(String.format(Locale.getDefault(), "admob errMsg:%s", e.getMessage()));
                    CGAdInfo info = CGAdInfo.builder()
                            .adType(CGAdvertising.CGAdvertisingType.AdmobAd)
                            .adDuty(CGAdvertising.CGAdvertisingDuty.OpenAd)
                            .adUnitId(adId)
                            .build();
                    CGAdmobHelper.getInstance().getDelegate().onAdFailedToLoad(info, error);
                }
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true only when there is an active context, the file exists, and its stored "isOpen"
     * value is true; as a side effect it sets adUnitId from the stored map. For package a.b the
     * file name is "a.b_cg_ad_config".
     */
    private boolean restoreOpenState() {
        boolean state = false;
        Context activity = ContextConstantUtils.getActiveContext();
        if (activity == null) {
            return state;
        }

        String fileName = activity.getPackageName() + "_cg_ad_config";
        try {
            // getFileStreamPath resolves the name inside the app's private files directory, which
            // is the same place ObjectStorageUtils is given to read from.
            if (activity.getFileStreamPath(fileName).exists()) {
                // The stored object is expected to be a HashMap with a String under "adUnitId" and
                // a Boolean under "isOpen".
                HashMap<String, Object> stored = (HashMap<String, Object>) ObjectStorageUtils.readState(activity, fileName);
                adUnitId = (String) stored.get("adUnitId");
                state = (boolean) stored.get("isOpen");
            }
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        }
        return state;
    }

    /**
     * Shows only when the id is in the map and no other app-open ad is on screen; otherwise the
     * delegate and the lifecycle log get a show failure.
     */
    @Override
    public void showAd(String adId) {
        if (isAdLoaded(adId) && !showing) {
            // A new callback is made for each show and captures adId, so removal and delegate
            // calls target the id that was shown.
            FullScreenContentCallback fullScreenContentCallback =
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Called when fullscreen content is dismissed.
                            // Remove the cached ad so isAdLoaded() returns false.
                            if (loadedAds != null && loadedAds.containsKey(adId)) {
                                loadedAds.remove(adId);
                            }
                            // Reset here, and only here, so the next showAd call can go ahead once
                            // this ad has been closed.
                            showing = false;
                            if (CGAdmobHelper.getInstance().getDelegate() != null) {
                                CGAdvertising.getInstance().reportLifeCycleLog(TAG, adId, "onAdClosed", "ad-close", String.format("ShowTag," + "AdmobOpenFunction:onAdClosed. " + "adFuncType: AdmobOpen, adPlatformType: Admob, adUnitId: %s,", adId));
                                CGAdInfo info = CGAdInfo.builder()
                                        .adType(CGAdvertising.CGAdvertisingType.AdmobAd)
                                        .adDuty(CGAdvertising.CGAdvertisingDuty.OpenAd)
                                        .adUnitId(adId)
                                        .build();
                                CGAdmobHelper.getInstance().getDelegate().onAdClosed(info);
                            } else {
                                logger.logToTerminal(logger.setTerminalBuilder()
                                        .logLevel(CGLog.LogLevel.e)
                                        .logs(String.format("CGAdmobHelper onOpenAdClosed :%s,but delegate can not find", adId))
                                        .build());
                            }
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            // Called when fullscreen content failed to show.
                            // Remove the cached ad so isAdLoaded() returns false.
                            if (loadedAds != null && loadedAds.containsKey(adId)) {
                                loadedAds.remove(adId);
                            }
                            // The showing flag is left as it is on this path because it is set
                            // only by onAdShowedFullScreenContent.
                            if (CGAdmobHelper.getInstance().getDelegate() != null) {
                                String extra = String.format(Locale.getDefault(), "admob errCode:%d, errMsg:%s", adError.getCode(), adError.getMessage());
                                CGError error = CGError.AdmobShowAdFail;
                                error.setExtra(extra);

                                CGAdvertising.getInstance().reportLifeCycleLog(TAG, adId, "onAdFailedToShow", "ad-show-fail", String.format("ShowTag," + "AdmobOpenFunction:onAdFailedToShow. " + "adFuncType: AdmobOpen, adPlatformType: Admob, adUnitId: %s,", adId) + " Error:" + error.toJsonString());
                                CGAdInfo info = CGAdInfo.builder()
                                        .adType(CGAdvertising.CGAdvertisingType.AdmobAd)
                                        .adDuty(CGAdvertising.CGAdvertisingDuty.OpenAd)
                                        .adUnitId(adId)
                                        .build();
                                CGAdmobHelper.getInstance().getDelegate().onAdFailedToShow(info, error);
                            } else {
                                logger.logToTerminal(logger.setTerminalBuilder()
                                        .logLevel(CGLog.LogLevel.e)
                                        .logs(String.format(Locale.getDefault(), "CGAdmobHelper onOpenAdFailedToShow :%s,but delegate can not find", adId))
                                        .build());
                            }
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            // Called when fullscreen content is shown.
                            // Remove the cached ad so it isn't shown a second time.
                            showing = true;
                            if (loadedAds != null)
                                loadedAds.remove(adId);
                            if (CGAdmobHelper.getInstance().getDelegate() != null) {
                                CGAdvertising.getInstance().reportLifeCycleLog(TAG, adId, "onAdOpened", "ad-show-success", String.format("ShowTag," + "AdmobOpenFunction:onAdOpened. " + "adFuncType: AdmobOpen, adPlatformType: Admob, adUnitId: %s,", adId));
                                CGAdInfo info = CGAdInfo.builder()
                                        .adType(CGAdvertising.CGAdvertisingType.AdmobAd)
                                        .adDuty(CGAdvertising.CGAdvertisingDuty.OpenAd)
                                        .adUnitId(adId)
                                        .build();
                                CGAdmobHelper.getInstance().getDelegate().onAdShown(info);
                            } else {
                                logger.logToTerminal(logger.setTerminalBuilder()
                                        .logLevel(CGLog.LogLevel.e)
                                        .logs(String.format(Locale.getDefault(), "CGAdmobHelper onOpenAdOpened :%s,but delegate can not find", adId))
                                        .build());
                            }
                        }
                    };
            logger.logToTerminal(logger.setTerminalBuilder()
                    .logLevel(CGLog.LogLevel.e)
                    .logs(String.format("ShowTag," + "AdmobOpenFunction start showing, adFuncType: AdmobOpen, adPlatformType: Admob, adUnitId: %s,", adId))
                    .build());
            // The lookup happens right after isAdLoaded confirmed the entry, and the ad stays in
            // the map until one of the callbacks above removes it.
            AppOpenAd ad = loadedAds.get(adId);
            ad.setFullScreenContentCallback(fullScreenContentCallback);
            // The target is whatever activity was created last, or null if that activity has been
            // collected.
            ad.show(getActivity());
        } else {
            // The delegate receives the plain AdmobShowAdFail error with no extra set on this
            // path, and the lifecycle report says the ad was not loaded.
            if (CGAdmobHelper.getInstance().getDelegate() != null) {
                CGAdInfo info = CGAdInfo.builder()
                        .adType(CGAdvertising.CGAdvertisingType.AdmobAd)
                        .adDuty(CGAdvertising.CGAdvertisingDuty.OpenAd)
                        .adUnitId(adId)
                        .build();
                CGAdmobHelper.getInstance().getDelegate().onAdFailedToShow(info, CGError.AdmobShowAdFail);
            }
            CGError error = CGError.AdmobShowAdFail;

            CGAdvertising.getInstance().reportLifeCycleLog(TAG, adId, "showAd", "ad-show-fail", String.format("ShowTag," + "AdmobOpenFunction: Not Loaded, " + "adFuncType: AdmobOpen, adPlatformType: Admob, adUnitId: %s,", adId) + " Error:" + error.toJsonString());
        }
    }

    /**
     * Called on process ON_CREATE. pendingShow is set before loadAd so the asynchronous load
     * callback sees it; if the id is already cached, loadAd's cached branch does not show the ad.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onCreate() {
        if (restoreOpenState() && !TextUtils.isEmpty(adUnitId)) {
            pendingShow = true;
            loadAd(adUnitId);
        } else {
            // Both the stored id and the stored state are logged, so this branch also covers a
            // true state whose id is empty.
            logger.logToTerminal(logger.setTerminalBuilder()
                    .logLevel(CGLog.LogLevel.d)
                    .logs(String.format("current ad id: %s, state: %s", adUnitId, restoreOpenState()))
                    .build());
        }
    }

    /**
     * Replaces the reference every time; a null activity gives a reference whose get() returns
     * null.
     */
    private void setActivity(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    private Activity getActivity() {
        return this.activityRef != null ? this.activityRef.get() : null;
    }

    /**
     * Each newly created activity becomes the show target, whichever screen it belongs to.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        setActivity(activity);
    }

    /**
     * This and the following lifecycle callbacks are required by the interface and change no
     * state, so a stopped or destroyed activity is dropped only when garbage collection clears the
     * weak reference.
     */
    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
