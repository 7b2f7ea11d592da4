/* Stand-in for AppLovin MAX: only the members the SDK calls. */
package com.applovin.mediation;

public interface MaxError {
    String getMessage();

    MaxAdWaterfallInfo getWaterfall();
}
