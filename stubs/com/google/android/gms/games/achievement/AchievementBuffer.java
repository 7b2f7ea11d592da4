/*
 * Copies the list; once released, getCount gives 0 and get throws.
 */
package com.google.android.gms.games.achievement;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Play Games' AchievementBuffer: a list of loaded achievements, unusable once released. */
public class AchievementBuffer {

    private List<Achievement> achievements;

    public AchievementBuffer(List<Achievement> achievements) {
        this.achievements = new ArrayList<>(achievements);
    }

    public int getCount() {
        return achievements == null ? 0 : achievements.size();
    }

    public Achievement get(int index) {
        if (achievements == null) {
            throw new IllegalStateException("buffer released");
        }
        return achievements.get(index);
    }

    public void release() {
        achievements = null;
    }
}
