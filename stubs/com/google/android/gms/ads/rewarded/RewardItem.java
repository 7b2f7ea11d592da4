/* Stand-in for Google Mobile Ads (AdMob): only the members the SDK calls. */
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
    int getAmount();

    String getType();
}
