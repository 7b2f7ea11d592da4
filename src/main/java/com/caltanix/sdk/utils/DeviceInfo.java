package com.caltanix.sdk.utils;

import com.caltanix.sdk.proguardkeep.Proguard;

import org.json.JSONObject;

/**
 * The device fields the game sends for a device-level query, sent on as they are.
 */
public class DeviceInfo implements Proguard {

    private final JSONObject fields;

    public DeviceInfo(JSONObject fields) {
        this.fields = fields;
    }

    public JSONObject toJSONObject() {
        return fields;
    }
}
