/*
 * A plain holder whose public fields are written to JSON under the names in their JsonFieldName
 * annotations. No field here holds a DeviceParams, so its values travel only as the string in
 * device_params, not as a nested object.
 */
package com.caltanix.sdk.network.client;

import serialization.JsonFieldName;

/**
 * The parameters every request body carries (BaseNetworkRequest merges them under the request's
 * own keys).
 */
public class CommonParams {
    @JsonFieldName("platform")
    public String platform;
    @JsonFieldName("game_id")
    public String gameId;
    @JsonFieldName("user_id")
    public String userId;
    /**
     * The Android id is sent under the key "anid".
     */
    @JsonFieldName("anid")
    public String androidId;
    @JsonFieldName("environment")
    public String environment;
    @JsonFieldName("region")
    public String region;
    /** The device parameters as one JSON-encoded string. */
    @JsonFieldName("device_params")
    public String deviceParamsJson;

    /**
     * Its fields are named the same way as the outer class's, with snake_case keys.
     */
    public static class DeviceParams {
        @JsonFieldName("sdk_version")
        public String sdkVersion;
        @JsonFieldName("game_version")
        public String gameVersion;
        @JsonFieldName("package_name")
        public String packageName;
        @JsonFieldName("os_version")
        public String osVersion;
        @JsonFieldName("device_name")
        public String deviceName;
        @JsonFieldName("time_zone")
        public String timeZone;
        @JsonFieldName("language")
        public String language;
    }
}
