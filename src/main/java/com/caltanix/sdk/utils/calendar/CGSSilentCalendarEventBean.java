package com.caltanix.sdk.utils.calendar;

import com.caltanix.sdk.proguardkeep.Proguard;
import com.google.gson.Gson;

/**
 * An event the game writes to the system calendar without showing the calendar app:
 * {"title", "description", "location", "startTime", "endTime" (ms since the epoch),
 * "remindMinutes" (minutes before the start; absent for no reminder)}.
 */
public class CGSSilentCalendarEventBean implements Proguard {

    public String title;
    public String description;
    public String location;
    public long startTime;
    public long endTime;
    public Integer remindMinutes;

    /**
     * Null for empty or malformed JSON.
     */
    public static CGSSilentCalendarEventBean fromJson(String json) {
        try {
            return new Gson().fromJson(json, CGSSilentCalendarEventBean.class);
        } catch (Exception e) {
            return null;
        }
    }
}
