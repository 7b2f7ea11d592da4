/* Stand-in for AppLovin MAX: only the members the SDK calls. */
package com.applovin.mediation;

public interface MaxAdRevenueListener {
    void onAdRevenuePaid(MaxAd ad);
}
