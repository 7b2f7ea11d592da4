package com.caltanix.sdk.compliancesuite.minorprivacy.ageinfo;

import com.caltanix.sdk.CGError;

/**
 * Answer to setCustomRuleAgeInfo: whether the server judged the player an adult, or the error.
 */
public interface SetCustomRuleAgeInfoListener {

    void onSetCustomRuleAgeInfoSuccess(boolean isAdult);

    void onSetCustomRuleAgeInfoFailed(CGError error);
}
