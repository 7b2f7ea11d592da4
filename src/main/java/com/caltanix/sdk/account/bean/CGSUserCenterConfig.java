package com.caltanix.sdk.account.bean;

import com.caltanix.sdk.proguardkeep.Proguard;

/**
 * How the user center shows account removal; the removal manager starts from the defaults.
 */
public class CGSUserCenterConfig implements Proguard {
}
