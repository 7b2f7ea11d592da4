/*
 * Declares preload callbacks for success, failure and exhaustion, each keyed by a preload id or by
 * a CGAdInfo. Every default does nothing, so implementers override only the ones they need.
 */
package com.caltanix.sdk.advertising;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.proguardkeep.Proguard;

public interface CGPreLoadAdDelegate extends Proguard {


  default void onAdPreloaded(String preloadId) {
  }

  default void onAdPreloaded(CGAdInfo cgAdInfo) {
  }

  default void onAdFailedToPreload(String preloadId, CGError error) {
  }

  default void onAdFailedToPreload(CGAdInfo cgAdInfo, CGError error) {
  }

  default void onAdPreloadedExhaustedForPreloadID(String preloadId) {
  }

  default void onAdPreloadedExhausted(CGAdInfo cgAdInfo) {
  }


}
