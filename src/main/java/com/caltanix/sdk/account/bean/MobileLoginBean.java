package com.caltanix.sdk.account.bean;

import com.caltanix.sdk.proguardkeep.Proguard;

/**
 * The game's mobile-login JSON as Gson reads it: number, country calling code, sms code and
 * password.
 */
public class MobileLoginBean implements Proguard {
    public String mobile;
    public String csc;
    public String code;
    public String password;
}
