/* Stand-in for AppLovin MAX: only the members the SDK calls. */
package com.applovin.mediation.ads;

import android.app.Activity;

public class MaxInterstitialAd extends StandInMaxFullscreenAd {
    public MaxInterstitialAd(String adUnitId, Activity activity) {
        super(adUnitId, "interstitial", 0.012);
    }
}
