package com.caltanix.sdk.compliancesuite.minorprivacy.ageinfo;

import org.json.JSONObject;

/**
 * The age rule a player's age is judged by: the rule's country and its version ("1.0").
 */
public class CGUserAgeRuleInfo {
    public String countryCode;
    public String version;

    /**
     * Reads {"countryCode":"DE","version":"1.0"}; null when the text is not a JSON object.
     */
    public static CGUserAgeRuleInfo parseString(String message) {
        try {
            return fromJson(new JSONObject(message));
        } catch (Exception e) {
            return null;
        }
    }

    static CGUserAgeRuleInfo fromJson(JSONObject json) {
        CGUserAgeRuleInfo info = new CGUserAgeRuleInfo();
        info.countryCode = json.optString("countryCode", null);
        info.version = json.optString("version", null);
        return info;
    }

    @Override
    public String toString() {
        return "{countryCode=" + countryCode + ", version=" + version + "}";
    }
}
