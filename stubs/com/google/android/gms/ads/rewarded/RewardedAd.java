/* Stand-in for Google Mobile Ads (AdMob): only the members the SDK calls. */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.StandInFullScreenAd;

/** The reward is the ad unit's: 10 "coins". */
public class RewardedAd extends StandInFullScreenAd {
    private static final RewardItem REWARD = new RewardItem() {
        @Override
        public int getAmount() { return 10; }

        @Override
        public String getType() { return "coins"; }
    };

    RewardedAd(String adUnitId) {
        super(adUnitId, "rewarded", 25000L);
    }

    /** Null when the unit id fills, else the load error; used by the preloader too. */
    static LoadAdError check(String adUnitId) {
        return checkUnitId(adUnitId);
    }

    public static void load(Context context, final String adUnitId, AdRequest request, final RewardedAdLoadCallback callback) {
        onMain(new Runnable() {
            @Override
            public void run() {
                LoadAdError error = checkUnitId(adUnitId);
                if (error != null) {
                    callback.onAdFailedToLoad(error);
                } else {
                    callback.onAdLoaded(new RewardedAd(adUnitId));
                }
            }
        });
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        present(activity, REWARD, listener);
    }
}
