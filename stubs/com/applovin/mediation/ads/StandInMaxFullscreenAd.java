/*
 * Stand-in for AppLovin MAX: the shared part of its full-screen ads (interstitial, rewarded). Not
 * a class of the real SDK.
 */
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.sdk.AppLovinSdk;

import java.util.regex.Pattern;

/**
 * loadAd answers on the main thread: before the SDK is initialized, or for an ad unit id that is
 * not 16 hex digits (MAX's shape), the load fails; otherwise the ad is ready.
 * showAd on a ready ad puts a plain placeholder on screen (printed), reports the revenue and, for a
 * rewarded ad, the reward, then hides the placeholder on the main thread; the ad must be loaded
 * again before the next show.
 */
abstract class StandInMaxFullscreenAd {
    private static final Pattern UNIT_ID = Pattern.compile("[0-9a-fA-F]{16}");

    private final String adUnitId;
    private final String format;
    private final double revenue;
    private MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private boolean ready;

    StandInMaxFullscreenAd(String adUnitId, String format, double revenue) {
        this.adUnitId = adUnitId;
        this.format = format;
        this.revenue = revenue;
    }

    public void setListener(MaxAdListener listener) { this.listener = listener; }

    public void setRevenueListener(MaxAdRevenueListener listener) { this.revenueListener = listener; }

    public boolean isReady() { return ready; }

    public void destroy() {
        listener = null;
        revenueListener = null;
        ready = false;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                MaxError error = null;
                if (!AppLovinSdk.isStandInInitialized()) {
                    error = error("Ad failed to load: the AppLovin SDK is not initialized");
                } else if (adUnitId == null || !UNIT_ID.matcher(adUnitId).matches()) {
                    error = error("No fill for ad unit id " + adUnitId);
                }
                if (error != null) {
                    if (listener != null) listener.onAdLoadFailed(adUnitId, error);
                    return;
                }
                ready = true;
                if (listener != null) listener.onAdLoaded(ad());
            }
        });
    }

    public void showAd() {
        final MaxAd ad = ad();
        if (!ready) {
            if (listener != null) listener.onAdDisplayFailed(ad, error("Attempting to show ad that is not ready"));
            return;
        }
        ready = false;
        System.out.println("[max] " + format + " placeholder on screen: " + adUnitId);
        if (listener != null) listener.onAdDisplayed(ad);
        if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
        if (listener instanceof MaxRewardedAdListener) {
            ((MaxRewardedAdListener) listener).onUserRewarded(ad, new MaxReward() {
                @Override
                public String getLabel() { return "coins"; }

                @Override
                public int getAmount() { return 10; }
            });
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                System.out.println("[max] " + format + " placeholder hidden: " + adUnitId);
                if (listener != null) listener.onAdHidden(ad);
            }
        });
    }

    private static MaxError error(final String message) {
        return new MaxError() {
            @Override
            public String getMessage() { return message; }

            @Override
            public MaxAdWaterfallInfo getWaterfall() { return null; }
        };
    }

    private MaxAd ad() {
        return new MaxAd() {
            @Override
            public String getAdUnitId() { return adUnitId; }

            @Override
            public double getRevenue() { return revenue; }

            @Override
            public String getNetworkName() { return "AppLovin"; }

            @Override
            public String getNetworkPlacement() { return adUnitId; }

            @Override
            public String getPlacement() { return null; }

            @Override
            public String getCreativeId() { return "creative-" + adUnitId; }

            @Override
            public MaxAdWaterfallInfo getWaterfall() { return null; }
        };
    }
}
