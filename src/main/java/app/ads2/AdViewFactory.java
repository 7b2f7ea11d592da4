/*
 * Builds Facebook Audience Network ad objects through instance methods, so code that holds this
 * factory creates interstitial, rewarded, banner and media views without calling those
 * constructors itself.
 */
package app.ads2;

import android.content.Context;

import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.MediaView;
import com.facebook.ads.RewardedVideoAd;

public class AdViewFactory {

    public InterstitialAd createInterstitialAd(Context context, String placementID) {
        return new InterstitialAd(context, placementID);
    }

    public MediaView createMediaView(Context context) {
        return new MediaView(context);
    }

    /**
     * Declared to throw Exception, so every caller must catch or propagate it.
     */
    public AdView createAdView(Context context, String placementID, String adSize)
            throws Exception {
        return new AdView(context, placementID, adSize);
    }

    public RewardedVideoAd createRewardedVideoAd(Context context, String placementID) {
        return new RewardedVideoAd(context, placementID);
    }
}
