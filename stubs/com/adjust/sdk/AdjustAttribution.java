package com.adjust.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

/* Stand-in for the Adjust SDK (attribution service, v5 API; not rebuilt here): see Adjust.java. */
public class AdjustAttribution {
    public String trackerToken;
    public String trackerName;
    public String network;
    public String campaign;
    public String adgroup;
    public String creative;
    public String clickLabel;
    public String fbInstallReferrer;

    /** The attribution's non-null fields under the names Adjust gives them. */
    public Map<String, String> toMap() {
        Map<String, String> map = new LinkedHashMap<>();
        put(map, "trackerToken", trackerToken);
        put(map, "trackerName", trackerName);
        put(map, "network", network);
        put(map, "campaign", campaign);
        put(map, "adgroup", adgroup);
        put(map, "creative", creative);
        put(map, "clickLabel", clickLabel);
        put(map, "fbInstallReferrer", fbInstallReferrer);
        return map;
    }

    private static void put(Map<String, String> map, String key, String value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    @Override
    public String toString() {
        return toMap().toString();
    }
}
