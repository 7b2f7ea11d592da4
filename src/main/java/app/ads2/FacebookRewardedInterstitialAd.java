/*
 * Specializes the shared rewarded-ad base so the ad it handles uses the rewarded interstitial
 * experience; the configuration, load callback and factory pass unchanged to the base constructor.
 */
package app.ads2;

import com.facebook.ads.AdExperienceType;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;

public class FacebookRewardedInterstitialAd extends FacebookRewardedAdBase {

    public FacebookRewardedInterstitialAd(
            MediationRewardedAdConfiguration mediationRewardedAdConfiguration,
            MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>
                    mediationAdLoadCallback,
            AdViewFactory adViewFactory) {
        super(mediationRewardedAdConfiguration, mediationAdLoadCallback, adViewFactory);
    }

    /**
     * Overrides the base hook for the ad experience type; this subclass always answers rewarded
     * interstitial.
     */
    @Override
    AdExperienceType getAdExperienceType() {
        return AdExperienceType.AD_EXPERIENCE_TYPE_REWARDED_INTERSTITIAL;
    }
}
