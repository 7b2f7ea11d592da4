package com.caltanix.sdk.compliancesuite.minorprivacy.ageinfo;

import com.caltanix.sdk.CGError;

/**
 * Answer to requestAgeRuleDataUrl: the URL of the age rule file, or why none could be built.
 */
public interface RequestAgeRuleDataUrlListener {

    void onRequestAgeRuleDataUrlSuccess(String ageRuleDataUrl);

    void onRequestAgeRuleDataUrlFailed(CGError error);
}
