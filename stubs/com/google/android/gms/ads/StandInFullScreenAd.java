/*
 * Stand-in for Google Mobile Ads (AdMob): the shared part of its full-screen ads (interstitial,
 * rewarded, app open). Not a class of the real SDK.
 */
package com.google.android.gms.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.rewarded.RewardItem;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * A load is answered on the main thread: an ad unit id shaped like AdMob's
 * (ca-app-pub-&lt;16 digits&gt;/&lt;10 digits&gt;) fills, any other is an invalid request (code 1).
 * Showing puts a plain placeholder on screen (printed), reports the paid value, the reward for a
 * rewarded ad, then the placeholder is dismissed on the main thread. An ad shows once.
 */
public abstract class StandInFullScreenAd {
    private static final Pattern UNIT_ID = Pattern.compile("ca-app-pub-\\d{16}/\\d{10}");
    private static final Set<String> LOADED_UNITS = new LinkedHashSet<>();

    private final String adUnitId;
    private final String format;
    private final long valueMicros;
    private final ResponseInfo responseInfo = new ResponseInfo(null);
    private FullScreenContentCallback fullScreenContentCallback;
    private OnPaidEventListener onPaidEventListener;
    private boolean shown;

    protected StandInFullScreenAd(String adUnitId, String format, long valueMicros) {
        this.adUnitId = adUnitId;
        this.format = format;
        this.valueMicros = valueMicros;
    }

    static synchronized Set<String> loadedUnits() {
        return new LinkedHashSet<>(LOADED_UNITS);
    }

    /** Null when the unit id fills, else the load error. */
    protected static LoadAdError checkUnitId(String adUnitId) {
        if (adUnitId == null || !UNIT_ID.matcher(adUnitId).matches()) {
            return new LoadAdError(1, "Invalid request: malformed ad unit id " + adUnitId, "com.google.android.gms.ads");
        }
        synchronized (StandInFullScreenAd.class) {
            LOADED_UNITS.add(adUnitId);
        }
        return null;
    }

    protected static void onMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public String getAdUnitId() { return adUnitId; }

    public ResponseInfo getResponseInfo() { return responseInfo; }

    public void setOnPaidEventListener(OnPaidEventListener listener) { onPaidEventListener = listener; }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) { fullScreenContentCallback = callback; }

    protected void present(Activity activity, final RewardItem reward, final OnUserEarnedRewardListener rewardListener) {
        final FullScreenContentCallback callback = fullScreenContentCallback;
        if (shown || activity == null) {
            if (callback != null) {
                callback.onAdFailedToShowFullScreenContent(new AdError(shown ? 1 : 0,
                        shown ? "The ad has already been shown." : "No activity to show the ad in.", "com.google.android.gms.ads"));
            }
            return;
        }
        shown = true;
        System.out.println("[admob] " + format + " placeholder on screen: " + adUnitId);
        if (callback != null) {
            callback.onAdShowedFullScreenContent();
        }
        if (onPaidEventListener != null) {
            onPaidEventListener.onPaidEvent(new AdValue(1, "USD", valueMicros));
        }
        if (reward != null && rewardListener != null) {
            rewardListener.onUserEarnedReward(reward);
        }
        onMain(new Runnable() {
            @Override
            public void run() {
                System.out.println("[admob] " + format + " placeholder dismissed: " + adUnitId);
                if (callback != null) {
                    callback.onAdDismissedFullScreenContent();
                }
            }
        });
    }
}
