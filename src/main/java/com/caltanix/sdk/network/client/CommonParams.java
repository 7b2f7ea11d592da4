package com.caltanix.sdk.network.client;

/**
 * The fields every gateway request carries beside its own, merged into its JSON body.
 */
final class CommonParams {
    String platform;
    String gameId;
    String userId;
    String androidId;
    String environment;
    String region;
    String deviceParamsJson;

    static final class DeviceParams {
        String sdkVersion;
        String gameVersion;
        String packageName;
        String osVersion;
        String deviceName;
        String timeZone;
        String language;
    }
}
