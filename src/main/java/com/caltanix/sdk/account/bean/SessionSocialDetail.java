package com.caltanix.sdk.account.bean;

import com.caltanix.sdk.proguardkeep.Proguard;

/**
 * One social account bound to an fpid, as the passport lists it in social_detail or platform_ids.
 */
public class SessionSocialDetail implements Proguard {
    public String social_platform;
    public String social_id;
    public String nick_name;
}
