/*
 * Holds SDK and app identity values as public fields, each tagged through @JsonFieldName with the
 * JSON key it maps to. All ten fields, is_china among them, are strings and start out null until
 * something fills them.
 */
package com.caltanix.sdk.social.daldazo.model;

import com.caltanix.sdk.proguardkeep.Proguard;

import serialization.JsonFieldName;

public class CGSIDSDKInfo implements Proguard {
    public CGSIDSDKInfo() {
    }

    @JsonFieldName("sdk_version")
    public String sdkVersion;
    @JsonFieldName("game_id")
    public String gameId;
    @JsonFieldName("os")
    public String os;
    @JsonFieldName("app_version")
    public String appVersion;
    @JsonFieldName("sdk_distinct_id")
    public String sdkDistinctId;
    @JsonFieldName("environment")
    public String environment;
    @JsonFieldName("is_china")
    public String isChina;
    @JsonFieldName("app_name")
    public String appName;
    @JsonFieldName("bundle_id")
    public String bundleId;
    @JsonFieldName("fpid")
    public String fpid;
}
