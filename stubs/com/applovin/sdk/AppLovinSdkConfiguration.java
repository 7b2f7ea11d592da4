/* Stand-in for AppLovin MAX: only the members the SDK calls. */
package com.applovin.sdk;

public interface AppLovinSdkConfiguration {
}
