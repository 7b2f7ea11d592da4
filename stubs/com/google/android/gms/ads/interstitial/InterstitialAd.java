/* Stand-in for Google Mobile Ads (AdMob): only the members the SDK calls. */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.StandInFullScreenAd;

public class InterstitialAd extends StandInFullScreenAd {
    private InterstitialAd(String adUnitId) {
        // Each show reports a fixed paid value of 12000 micros in USD, not a real price.
        super(adUnitId, "interstitial", 12000L);
    }

    public static void load(Context context, final String adUnitId, AdRequest request, final InterstitialAdLoadCallback callback) {
        onMain(new Runnable() {
            @Override
            public void run() {
                LoadAdError error = checkUnitId(adUnitId);
                if (error != null) {
                    callback.onAdFailedToLoad(error);
                } else {
                    callback.onAdLoaded(new InterstitialAd(adUnitId));
                }
            }
        });
    }

    public void show(Activity activity) {
        present(activity, null, null);
    }
}
