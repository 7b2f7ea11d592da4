package com.caltanix.sdk.bi.events;

import com.caltanix.sdk.proguardkeep.Proguard;

/**
 * The BI stream an event goes to. A queued event is its tag's name followed by the event JSON
 * ("Custom{...}"); the sender strips the name again and posts the event under the app tag plus the
 * tag's suffix (bi_app_tag "idle" gives "idle_core", "idle_custom", "idle_backend"), signed with
 * bi_app_key.
 */
public enum EventTag implements Proguard {
    Core("_core"),
    Custom("_custom"),
    Backend("_backend");

    private final String tagSuffix;

    EventTag(String tagSuffix) {
        this.tagSuffix = tagSuffix;
    }

    public String getTagSuffix() {
        return tagSuffix;
    }
}
