package com.caltanix.sdk.compliancesuite.minorprivacy.ageinfo;

import org.json.JSONObject;

/**
 * The age group the game reports for the player (ageTag, 1 and up) and the rule it was judged by.
 */
public class CGUserAgeInfo {
    public int ageTag;
    public CGUserAgeRuleInfo ageRuleInfo;

    /**
     * Reads {"ageTag":2,"ageRuleInfo":{"countryCode":"DE","version":"1.0"}} (ageRuleInfo may be
     * left out); null when the text is not a JSON object.
     */
    public static CGUserAgeInfo fromMessage(String message) {
        try {
            JSONObject json = new JSONObject(message);
            CGUserAgeInfo info = new CGUserAgeInfo();
            info.ageTag = json.optInt("ageTag");
            JSONObject rule = json.optJSONObject("ageRuleInfo");
            if (rule != null) {
                info.ageRuleInfo = CGUserAgeRuleInfo.fromJson(rule);
            }
            return info;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return "{ageTag=" + ageTag + ", ageRuleInfo=" + ageRuleInfo + "}";
    }
}
