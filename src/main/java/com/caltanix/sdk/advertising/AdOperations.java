/*
 * Declares loading, showing and a loaded check for ads, each keyed by an ad unit id.
 */
package com.caltanix.sdk.advertising;

public interface AdOperations {
    void loadAd(String adUnitId);
    void showAd(String adUnitId);
    boolean isAdLoaded(String adUnitId);
}
