/*
 * Receives the outcome of an achievement load, either the converted achievement list or a CGError
 * describing the failure.
 */
package com.caltanix.sdk.social.googlepgs;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.social.googlepgs.model.CGAchievement;

import java.util.List;

public interface AchievementsCallback {
    void onSuccess(List<CGAchievement> googlePlayGamesAchievementList);
    void onError(CGError error);
}
