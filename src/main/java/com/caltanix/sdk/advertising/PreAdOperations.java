/*
 * Declares preloading, checking and showing of ads, each keyed by a preload id.
 */
package com.caltanix.sdk.advertising;

public interface PreAdOperations {
  void preloadAd(String preloadId, int amount);

  boolean hasPreAdLoaded(String preloadId);

  void showPreAd(String preloadId);

}
