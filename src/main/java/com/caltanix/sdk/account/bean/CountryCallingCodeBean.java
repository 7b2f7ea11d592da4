package com.caltanix.sdk.account.bean;

import com.caltanix.sdk.proguardkeep.Proguard;

/**
 * One entry of the passport's countryCallingCode list, read by Gson and handed to the game again
 * as JSON.
 */
public class CountryCallingCodeBean implements Proguard {
    public String country;
    public String csc;
}
