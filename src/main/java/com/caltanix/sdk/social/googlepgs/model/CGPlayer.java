package com.caltanix.sdk.social.googlepgs.model;

import com.caltanix.sdk.proguardkeep.Proguard;

/** The Play Games player of an achievement, copied into plain values for Gson. */
public class CGPlayer implements Proguard {
    public String playerId;
    public String displayName;
    public String iconImageUrl;
    public String hiResImageUrl;
    public long retrievedTimestamp;
}
