package com.caltanix.sdk.account.bean;

import com.caltanix.sdk.proguardkeep.Proguard;

/**
 * How the user center shows account removal; the removal manager starts from the defaults. No
 * caller reads a setting of it yet, so the game's string is not kept.
 */
public class CGSUserCenterConfig implements Proguard {

    public static CGSUserCenterConfig strToCGSUserCenterConfig(String config) {
        return new CGSUserCenterConfig();
    }
}
