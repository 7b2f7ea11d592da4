/*
 * Carries device details as public fields under the JSON keys given in @JsonFieldName. Disk space
 * figures are kept as strings. batteryLevel is a float that reads 0 when never set, and every
 * other field is a string that starts null.
 */
package com.caltanix.sdk.social.daldazo.model;

import com.caltanix.sdk.proguardkeep.Proguard;

import serialization.JsonFieldName;

public class DALDAZODeviceInfo implements Proguard {
    public DALDAZODeviceInfo() {
    }

    @JsonFieldName("model")
    public String model;
    @JsonFieldName("system_lanauage")
    public String systemLanguage;
    @JsonFieldName("carrier")
    public String carrier;
    @JsonFieldName("total_disk_space")
    public String totalDiskSpace;
    @JsonFieldName("free_disk_space")
    public String freeDiskSpace;
    @JsonFieldName("battery_level")
    public float batteryLevel;
    @JsonFieldName("battery_status")
    public String batteryStatus;
    @JsonFieldName("os_version")
    public String osVersion;
    @JsonFieldName("brand")
    public String brand;
    @JsonFieldName("network_type")
    public String networkType;
    @JsonFieldName("platform")
    public String platform;
}
