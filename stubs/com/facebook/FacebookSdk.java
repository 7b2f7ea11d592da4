package com.facebook;

/**
 * Stand-in for the Facebook SDK's FacebookSdk (see AccessToken).
 */
public final class FacebookSdk {

    private static volatile boolean initialized;

    private FacebookSdk() {
    }

    public static void fullyInitialize() {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * A fixed string, where the Facebook SDK reports its own release.
     */
    public static String getSdkVersion() {
        return "16.3.0-standin";
    }
}
