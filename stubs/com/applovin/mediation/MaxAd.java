/* Stand-in for AppLovin MAX: only the members the SDK calls. */
package com.applovin.mediation;

public interface MaxAd {
    String getAdUnitId();

    double getRevenue();

    String getNetworkName();

    String getNetworkPlacement();

    String getPlacement();

    String getCreativeId();

    MaxAdWaterfallInfo getWaterfall();
}
