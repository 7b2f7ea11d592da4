/*
 * Decides when to schedule the rating notification, keeping the last prompt time in
 * PreferenceStore so that prompts come at least seven days apart.
 */
package util.prompt;

import notification.NotificationScheduler;

import storage.PreferenceStore;

public class RatingReminder {

    private final PreferenceStore prefs;
    private final String title;
    private final String body;

    public RatingReminder(PreferenceStore prefs, String title, String body) {
        this.prefs = prefs;
        this.title = title;
        this.body = body;
    }

    private void saveLastPromptTime(long currentTime) {
        prefs.setLastPromptTime(currentTime);
    }

    public void scheduleIfDue() {
        long currentTime = System.currentTimeMillis();
        long lastPromptTime = prefs.getLastPromptTime();

        // A stored zero means no earlier prompt, so the first call only records the time and
        // schedules nothing.
        if (lastPromptTime == 0L) {
            saveLastPromptTime(currentTime);
        } else {
            long elapsedTime = currentTime - lastPromptTime;
            // 7 days
            if (elapsedTime < 604800000L) return;

            // Saving before scheduling restarts the seven-day window.
            saveLastPromptTime(currentTime);
            // 30 days
            NotificationScheduler.schedule(title, body, 2592000000L);
        }
    }
}
