/*
 * Keeps a weak reference to the current Activity, so the Activity is not held alive, and can later
 * finish it and remove its task. clearIfCurrent clears only when the given activity is still the
 * one held, so a late call from an older activity does not drop a newer one.
 */
package daldazo;

import android.app.Activity;

import java.lang.ref.WeakReference;

public final class ActivityHolder {

    private static WeakReference<Activity> activityRef;

    public static void setCurrentActivity(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    public static void clearIfCurrent(Activity activity) {
        Activity current = activityRef != null ? activityRef.get() : null;
        if (current == activity) {
            activityRef = null;
        }
    }

    public static void finishCurrentActivity() {
        Activity current = activityRef != null ? activityRef.get() : null;
        if (current == null) {
            return;
        }
        // finishAndRemoveTask is run through runOnUiThread, which runs it at once on the UI thread
        // or posts it there from any other thread.
        current.runOnUiThread(() -> finishActivity(current));
    }

    private static void finishActivity(Activity activity) {
        activity.finishAndRemoveTask();
    }

}
