package com.caltanix.sdk.compliancesuite.minorprivacy.ageinfo;

import com.caltanix.sdk.CGError;

/**
 * Answer to setAgeInfo; a null error means the age was reported.
 */
public interface SetAgeInfoDelegate {

    void onSetAgeInfoDelegate(CGError error);
}
