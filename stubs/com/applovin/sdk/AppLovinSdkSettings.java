/* Stand-in for AppLovin MAX: only the members the SDK calls. */
package com.applovin.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class AppLovinSdkSettings {
    final Map<String, String> extraParameters = new LinkedHashMap<>();
    boolean verboseLogging;
    boolean muted;
    String userIdentifier = "";

    public void setExtraParameter(String key, String value) { extraParameters.put(key, value); }

    /**
     * The flag is only stored here; MAX would turn on verbose logging.
     */
    public void setVerboseLogging(boolean verbose) { verboseLogging = verbose; }

    public void setMuted(boolean muted) { this.muted = muted; }

    public void setUserIdentifier(String userIdentifier) { this.userIdentifier = userIdentifier; }
}
