/*
 * Wraps Google Play Games achievement requests behind one shared instance and logs each call
 * through LogUtil. Every operation looks up the current activity from ContextConstantUtils, passes
 * it to g_2.a, and makes one request on the object returned. The plain variants drop the outcome.
 * The Immediate variants, loadAchievements and showAchievements attach task listeners that forward
 * either success or a CGError carrying the failure message to the caller's callback. Loaded
 * achievements are copied out of the AchievementBuffer into CGAchievement and CGPlayer objects by
 * toAchievement and toPlayer before the buffer is released, so the list handed to the callback
 * holds only copied values.
 */
package com.caltanix.sdk.social.googlepgs;

import android.app.Activity;
import android.content.Intent;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.social.googlepgs.model.CGAchievement;
import com.caltanix.sdk.social.googlepgs.model.CGPlayer;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.safedk.android.utils.Logger;

import eb.g_2;

import java.util.ArrayList;
import java.util.List;

public class AchievementsManager {
    /**
     * Volatile, so a thread that sees a non-null value in the unlocked first check of getInstance
     * also sees the fully constructed object.
     */
    private static volatile AchievementsManager instance = null;

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists. The inner
     * check stops two threads that both saw null from creating two instances.
     */
    public static AchievementsManager getInstance() {
        if (instance == null) {
            synchronized (AchievementsManager.class) {
                if (instance == null) {
                    instance = new AchievementsManager();
                }
            }
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only way to obtain the manager.
     */
    private AchievementsManager() {}

    /**
     * Increments the given number of steps of the achievement with the specified id,
     * without reporting the result.
     */
    public void incrementAchievements(String achievementID, int incrementStep) {
        LogUtil.terminal(new CGNormalReportLog.Builder("CGGoogleAchievements", CGBaseLogBean.SOCIAL_MODULE).logLevel(CGLog.LogLevel.d).logs("incrementAchievements： " + achievementID).build());
        // The activity is looked up on every call rather than cached, so the request uses
        // whichever activity is current at that moment. The returned value is discarded, so
        // neither success nor failure reaches the caller.
        g_2.a(ContextConstantUtils.getCurrentActivity()).i(achievementID, incrementStep);
    }

    /**
     * Increments the given number of steps of the achievement with the specified id
     * and reports the result to the callback.
     */
    public void incrementAchievementsImmediate(String achievementID, int incrementStep, GooglepgsBoolCallback googlepgsBoolCallback) {
        // Without a callback there is nowhere to report the result, so the method only logs and
        // returns before any increment request is issued.
        if (googlepgsBoolCallback == null) {
            LogUtil.terminal(new CGNormalReportLog.Builder("CGGoogleAchievements", CGBaseLogBean.SOCIAL_MODULE).logLevel(CGLog.LogLevel.d).logs("incrementAchievementsImmediate callback is null").build());
            return;
        }
        LogUtil.terminal(new CGNormalReportLog.Builder("CGGoogleAchievements", CGBaseLogBean.SOCIAL_MODULE).logLevel(CGLog.LogLevel.d).logs("incrementAchievementsImmediate： " + achievementID).build());
        // The task completes later and the listeners below run then, so this method returns before
        // the outcome is known.
        Task<Boolean> task = g_2.a(ContextConstantUtils.getCurrentActivity()).a(achievementID, incrementStep);
        task.addOnSuccessListener(new OnSuccessListener<Boolean>() {
            @Override
            public void onSuccess(Boolean ret) {
                LogUtil.terminal(new CGNormalReportLog.Builder("CGGoogleAchievements", CGBaseLogBean.SOCIAL_MODULE).logLevel(CGLog.LogLevel.d).logs("incrementAchievementsImmediate onSuccess: " + ret).build());
                // The Boolean produced by the task is passed to the caller unchanged.
                googlepgsBoolCallback.onSuccess(ret);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                LogUtil.terminal(new CGNormalReportLog.Builder("CGGoogleAchievements", CGBaseLogBean.SOCIAL_MODULE).logLevel(CGLog.LogLevel.e).logs("incrementAchievementsImmediate onFailure: " + e.getMessage()).build());
                // A failure is reported as IncrementAchievementFailed, with the exception message
                // stored as extra detail.
                CGError error = CGError.IncrementAchievementFailed;
                error.setExtra(e.getMessage());
                googlepgsBoolCallback.onError(error);
            }
        });
    }

    /**
     * Loads the list of achievements and passes it to the callback.
     *
     * @param forceReload passed on to the load request
     */
    public void loadAchievements(boolean forceReload, AchievementsCallback callback) {
        if (callback == null) {
            LogUtil.terminal(new CGNormalReportLog.Builder("CGGoogleAchievements", CGBaseLogBean.SOCIAL_MODULE).logLevel(CGLog.LogLevel.d).logs("loadAchievements callback is null").build());
            return;
        }
        LogUtil.terminal(new CGNormalReportLog.Builder("CGGoogleAchievements", CGBaseLogBean.SOCIAL_MODULE).logLevel(CGLog.LogLevel.d).logs("loadAchievements： " + forceReload).build());
        // forceReload goes straight into the request; the task result supplies both the buffer and
        // the staleness flag read below.
        Task<eb.b_2<AchievementBuffer>> task = g_2.a(ContextConstantUtils.getCurrentActivity()).b(forceReload);
        task.addOnSuccessListener(new OnSuccessListener<eb.b_2<AchievementBuffer>>() {
            @Override
            public void onSuccess(eb.b_2<AchievementBuffer> result) {
                // Declared outside the try so the finally block can release whatever buffer was
                // obtained, even when conversion throws partway through.
                AchievementBuffer achievementBuffer = null;
                List<CGAchievement> googlePlayGamesAchievements = new ArrayList<>();
                boolean isStale = false;
                try {
                    achievementBuffer = result.a();
                    isStale = result.b();
                    // A null buffer is not treated as an error: the loop is skipped and the
                    // callback receives an empty list.
                    if (achievementBuffer != null) {
                        for (int i = 0; i < achievementBuffer.getCount(); i++) {
                            Achievement achievement = achievementBuffer.get(i);
                            // Each entry is copied while the buffer is still open and tagged with
                            // the batch's staleness flag; for example, a buffer of three entries
                            // yields a three-element list.
                            googlePlayGamesAchievements.add(toAchievement(achievement, isStale));
                        }
                    }
                } catch (Exception e) {
                    // Any exception while reading the result or converting an entry, including one
                    // thrown inside toAchievement or toPlayer, ends here as
                    // LoadAchievementDataFailed, and onSuccess is not called.
                    CGError error = CGError.LoadAchievementDataFailed;
                    error.setExtra("loadAchievements parse error: " + e.getMessage());
                    callback.onError(error);
                    return;
                } finally {
                    // Runs on both the normal path and the catch path, because the return in catch
                    // still passes through finally. The list holds copies, so releasing the buffer
                    // before onSuccess does not change what the caller receives.
                    if (achievementBuffer != null) {
                        achievementBuffer.release();
                    }
                }
                // Reached only when conversion finished without an exception. The summary log
                // comes after the callback, so it is skipped if the callback throws.
                callback.onSuccess(googlePlayGamesAchievements);
                LogUtil.terminal(new CGNormalReportLog.Builder("CGGoogleAchievements", CGBaseLogBean.SOCIAL_MODULE).logLevel(CGLog.LogLevel.d).logs("loadAchievements success, count=" + googlePlayGamesAchievements.size() + ", stale=" + isStale).build());
            }
        }).addOnFailureListener(e -> {
            // Failures of the task itself, as opposed to the conversion failures handled above,
            // take this shared path.
            onLoadFailure(callback, e);
        });
    }

    /**
     * Logs at error level and reports LoadAchievementDataFailed with the exception's message as
     * extra detail.
     */
    private static void onLoadFailure(AchievementsCallback callback, Exception e) {
        LogUtil.terminal(new CGNormalReportLog.Builder("CGGoogleAchievements", CGBaseLogBean.SOCIAL_MODULE).logLevel(CGLog.LogLevel.e).logs("loadAchievements onFailure: " + e.getMessage()).build());
        CGError error = CGError.LoadAchievementDataFailed;
        error.setExtra(e.getMessage());
        callback.onError(error);
    }

    /**
     * Unlocks the achievement with the specified id, without reporting the result.
     */
    public void unlockAchievements(String achievementID) {
        LogUtil.terminal(new CGNormalReportLog.Builder("CGGoogleAchievements", CGBaseLogBean.SOCIAL_MODULE).logLevel(CGLog.LogLevel.d).logs("unlockAchievements： " + achievementID).build());
        // As in incrementAchievements, the returned value is ignored, so the caller learns nothing
        // of the outcome.
        g_2.a(ContextConstantUtils.getCurrentActivity()).j(achievementID);
    }


    /**
     * Unlocks the achievement with the specified id and reports the result to the callback.
     */
    public void unlockAchievementsImmediate(String achievementID, GooglepgsCallback googlepgsCallback) {
        // Returns before any unlock request is made when no callback is given.
        if (googlepgsCallback == null) {
            LogUtil.terminal(new CGNormalReportLog.Builder("CGGoogleAchievements", CGBaseLogBean.SOCIAL_MODULE).logLevel(CGLog.LogLevel.d).logs("unlockAchievementsImmediate callback is null").build());
            return;
        }
        LogUtil.terminal(new CGNormalReportLog.Builder("CGGoogleAchievements", CGBaseLogBean.SOCIAL_MODULE).logLevel(CGLog.LogLevel.d).logs("unlockAchievementsImmediate： " + achievementID).build());
        // The task carries no value on success, so the callback's no-argument onSuccess is used.
        Task<Void> task = g_2.a(ContextConstantUtils.getCurrentActivity()).e(achievementID);
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void unused) {
                LogUtil.terminal(new CGNormalReportLog.Builder("CGGoogleAchievements", CGBaseLogBean.SOCIAL_MODULE).logLevel(CGLog.LogLevel.d).logs("unlockAchievementsImmediate onSuccess").build());
                googlepgsCallback.onSuccess();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                LogUtil.terminal(new CGNormalReportLog.Builder("CGGoogleAchievements", CGBaseLogBean.SOCIAL_MODULE).logLevel(CGLog.LogLevel.e).logs("unlockAchievementsImmediate onFailure: " + e.getMessage()).build());
                // A failure is reported as UnlockAchievementFailed with the exception message
                // attached.
                CGError error = CGError.UnlockAchievementFailed;
                error.setExtra(e.getMessage());
                googlepgsCallback.onError(error);
            }
        });
    }

    /**
     * Opens the achievements UI from the current activity and reports to the callback
     * once it has been started.
     */
    public void showAchievements(GooglepgsCallback googlepgsCallback) {
        if (googlepgsCallback == null) {
            LogUtil.terminal(new CGNormalReportLog.Builder("CGGoogleAchievements", CGBaseLogBean.SOCIAL_MODULE).logLevel(CGLog.LogLevel.d).logs("showAchievements callback is null").build());
            return;
        }
        // Fetched once and reused both to make the request and to start the returned intent, so
        // both steps use the same activity even if another one becomes current while the task
        // runs.
        Activity currentActivity = ContextConstantUtils.getCurrentActivity();
        // This activity is needed again in the success listener to launch the UI. With no
        // activity, the callback gets OpenAchievementUIFailed and no request is made.
        if (currentActivity == null) {
            LogUtil.terminal(new CGNormalReportLog.Builder("CGGoogleAchievements", CGBaseLogBean.SOCIAL_MODULE).logLevel(CGLog.LogLevel.e).logs("showAchievements failed: current activity is null").build());
            CGError error = CGError.OpenAchievementUIFailed;
            error.setExtra("Current activity is null");
            googlepgsCallback.onError(error);
            return;
        }
        LogUtil.terminal(new CGNormalReportLog.Builder("CGGoogleAchievements", CGBaseLogBean.SOCIAL_MODULE).logLevel(CGLog.LogLevel.d).logs("showAchievements start ").build());
        Task<Intent> task = g_2.a(currentActivity).c();
        task.addOnSuccessListener(new OnSuccessListener<Intent>() {
            @Override
            public void onSuccess(Intent intent) {
                LogUtil.terminal(new CGNormalReportLog.Builder("CGGoogleAchievements", CGBaseLogBean.SOCIAL_MODULE).logLevel(CGLog.LogLevel.d).logs("showAchievements onSuccess: " + intent.toString()).build());
                // Launched for a result with request code 9003, which the activity's
                // onActivityResult receives when the UI closes. onSuccess follows the launch
                // attempt.
                startActivityForResultSafely(currentActivity, intent, 9003);
                googlepgsCallback.onSuccess();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                LogUtil.terminal(new CGNormalReportLog.Builder("CGGoogleAchievements", CGBaseLogBean.SOCIAL_MODULE).logLevel(CGLog.LogLevel.e).logs("showAchievements onFailure: " + e.getMessage()).build());
                // Failure to obtain the intent is reported as OpenAchievementUIFailed with the
                // exception message.
                CGError error = CGError.OpenAchievementUIFailed;
                error.setExtra(e.getMessage());
                googlepgsCallback.onError(error);
            }
        });
    }

    // Logs the call and starts the intent for a result; a null intent is ignored.
    private static void startActivityForResultSafely(Activity activity, Intent intent, int requestCode) {
        // The log line is written before the null check, so it appears even when nothing is
        // started.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Sets the number of steps taken towards the achievement with the specified id,
     * without reporting the result.
     * <p>
     * See {@link #setStepsAchievementsImmediate(String, int, GooglepgsBoolCallback)}
     * for a version that reports the result to a callback.
     */
    public void setStepsAchievements(String achievementID, int steps) {
        LogUtil.terminal(new CGNormalReportLog.Builder("CGGoogleAchievements", CGBaseLogBean.SOCIAL_MODULE).logLevel(CGLog.LogLevel.d).logs("setStepsAchievements： " + achievementID).build());
        // The returned value is not observed, so a failure here stays silent to the caller.
        g_2.a(ContextConstantUtils.getCurrentActivity()).f(achievementID, steps);
    }


    /**
     * Sets the number of steps taken towards the achievement with the specified id
     * and reports the result to the callback.
     */
    public void setStepsAchievementsImmediate(String achievementID, int steps, GooglepgsBoolCallback googlepgsBoolCallback) {
        // A null callback ends the call before any set-steps request is made.
        if (googlepgsBoolCallback == null) {
            LogUtil.terminal(new CGNormalReportLog.Builder("CGGoogleAchievements", CGBaseLogBean.SOCIAL_MODULE).logLevel(CGLog.LogLevel.d).logs("setStepsAchievementsImmediate callback is null").build());
            return;
        }
        LogUtil.terminal(new CGNormalReportLog.Builder("CGGoogleAchievements", CGBaseLogBean.SOCIAL_MODULE).logLevel(CGLog.LogLevel.d).logs("setStepsAchievementsImmediate： " + achievementID).build());
        Task<Boolean> task = g_2.a(ContextConstantUtils.getCurrentActivity()).g(achievementID, steps);
        task.addOnSuccessListener(new OnSuccessListener<Boolean>() {
            @Override
            public void onSuccess(Boolean ret) {
                LogUtil.terminal(new CGNormalReportLog.Builder("CGGoogleAchievements", CGBaseLogBean.SOCIAL_MODULE).logLevel(CGLog.LogLevel.d).logs("setStepsAchievementsImmediate onSuccess: " + ret).build());
                // The task's Boolean result goes to the caller unchanged.
                googlepgsBoolCallback.onSuccess(ret);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                LogUtil.terminal(new CGNormalReportLog.Builder("CGGoogleAchievements", CGBaseLogBean.SOCIAL_MODULE).logLevel(CGLog.LogLevel.e).logs("setStepsAchievementsImmediate onFailure: " + e.getMessage()).build());
                // A failure is reported as SetAchievementStepsFailed with the exception message as
                // extra detail.
                CGError error = CGError.SetAchievementStepsFailed;
                error.setExtra(e.getMessage());
                googlepgsBoolCallback.onError(error);
            }
        });
    }

    /**
     * Reveals the achievement with the specified ID, without reporting the result.
     */
    public void revealAchievements(String achievementID) {
        LogUtil.terminal(new CGNormalReportLog.Builder("CGGoogleAchievements", CGBaseLogBean.SOCIAL_MODULE).logLevel(CGLog.LogLevel.d).logs("revealAchievements： " + achievementID).build());
        // As with the other plain variants, the returned value is dropped.
        g_2.a(ContextConstantUtils.getCurrentActivity()).d(achievementID);
    }


    /**
     * Reveals the achievement with the specified ID and reports the result to the callback.
     */
    public void revealAchievementsImmediate(String achievementID, GooglepgsCallback googlepgsCallback) {
        // Returns before issuing the reveal request when no callback is given.
        if(googlepgsCallback == null) {
            LogUtil.terminal(new CGNormalReportLog.Builder("CGGoogleAchievements", CGBaseLogBean.SOCIAL_MODULE).logLevel(CGLog.LogLevel.d).logs("revealAchievementsImmediate callback is null").build());
            return;
        }
        LogUtil.terminal(new CGNormalReportLog.Builder("CGGoogleAchievements", CGBaseLogBean.SOCIAL_MODULE).logLevel(CGLog.LogLevel.d).logs("revealAchievementsImmediate： " + achievementID).build());
        Task<Void> task = g_2.a(ContextConstantUtils.getCurrentActivity()).h(achievementID);
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void unused) {
                LogUtil.terminal(new CGNormalReportLog.Builder("CGGoogleAchievements", CGBaseLogBean.SOCIAL_MODULE).logLevel(CGLog.LogLevel.d).logs("revealAchievementsImmediate onSuccess").build());
                googlepgsCallback.onSuccess();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                LogUtil.terminal(new CGNormalReportLog.Builder("CGGoogleAchievements", CGBaseLogBean.SOCIAL_MODULE).logLevel(CGLog.LogLevel.e).logs("revealAchievementsImmediate onFailure: " + e.getMessage()).build());
                // A failure is reported as RevealHiddenAchievementFailed with the exception
                // message.
                CGError error = CGError.RevealHiddenAchievementFailed;
                error.setExtra(e.getMessage());
                googlepgsCallback.onError(error);
            }
        });
    }

    /**
     * Called inside the load loop while the buffer is open. It copies the needed values into a
     * plain object so the result stays usable after the buffer is released; step counts and
     * progress depend on the achievement type.
     */
    private CGAchievement toAchievement(Achievement achievement, boolean isStale) {
        CGAchievement cgAchievement = new CGAchievement();
        cgAchievement.achievementId = achievement.getAchievementId();
        cgAchievement.name = achievement.getName();
        cgAchievement.description = achievement.getDescription();
        cgAchievement.type = achievement.getType();
        cgAchievement.state = achievement.getState();
        // Incremental achievements keep their real step counts, and progress is their ratio; for
        // example, currentSteps 3 and totalSteps 10 give 0.3.
        if (achievement.getType() == Achievement.TYPE_INCREMENTAL) {
            cgAchievement.currentSteps = achievement.getCurrentSteps();
            cgAchievement.totalSteps = achievement.getTotalSteps();
            // The float cast applies before the division, so 3 / 10 gives 0.3 rather than the
            // integer result 0. A totalSteps of zero or less yields 0 instead of being used as a
            // divisor.
            cgAchievement.progress = cgAchievement.totalSteps <= 0 ? 0 : (float) cgAchievement.currentSteps / cgAchievement.totalSteps;
        } else {
            // Non-incremental achievements have no steps, so both counts are 0 and progress is
            // all-or-nothing: 1 when unlocked, 0 in any other state.
            cgAchievement.currentSteps = 0;
            cgAchievement.totalSteps = 0;
            cgAchievement.progress = (cgAchievement.state == Achievement.STATE_UNLOCKED) ? 1 : 0;
        }
        cgAchievement.xpValue = achievement.getXpValue();
        cgAchievement.lastUpdatedTimestamp = achievement.getLastUpdatedTimestamp();
        // Image URIs can be null, so each is turned into a string only when present and otherwise
        // left null.
        cgAchievement.revealedImageUrl = (achievement.getRevealedImageUri() == null ? null : achievement.getRevealedImageUri().toString());
        cgAchievement.unlockedImageUrl = (achievement.getUnlockedImageUri() == null ? null : achievement.getUnlockedImageUri().toString());
        // Every achievement from one load gets the same flag, taken from the task result.
        cgAchievement.isStale = isStale;
        // Any exception thrown while converting the player propagates to the catch in
        // loadAchievements and becomes a load error.
        cgAchievement.player = toPlayer(achievement.getPlayer());
        return cgAchievement;
    }

    /**
     * Copies the player's id, name, image URIs (null-checked as for achievements) and retrieval
     * time, so the result keeps no reference to the Player object.
     */
    private CGPlayer toPlayer(Player player) {
        CGPlayer cgPlayer = new CGPlayer();
        cgPlayer.playerId = player.getPlayerId();
        cgPlayer.displayName = player.getDisplayName();
        cgPlayer.iconImageUrl = player.getIconImageUri() == null ? null : player.getIconImageUri().toString();
        cgPlayer.hiResImageUrl = player.getHiResImageUri() == null ? null : player.getHiResImageUri().toString();
        cgPlayer.retrievedTimestamp = player.getRetrievedTimestamp();
        return cgPlayer;
    }
}
