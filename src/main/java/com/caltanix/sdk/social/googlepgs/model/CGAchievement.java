package com.caltanix.sdk.social.googlepgs.model;

import com.caltanix.sdk.proguardkeep.Proguard;

/**
 * A Play Games achievement copied into plain values; Gson turns the field names into the keys the
 * game reads (OnLoadAchievementsSuccess).
 */
public class CGAchievement implements Proguard {
    public String achievementId;
    public String name;
    public String description;
    public int type;
    public int state;
    public int currentSteps;
    public int totalSteps;
    public float progress;
    public long xpValue;
    public long lastUpdatedTimestamp;
    public String revealedImageUrl;
    public String unlockedImageUrl;
    public boolean isStale;
    public CGPlayer player;
}
