/*
 * Timer task that finishes the activity; the handler schedules it one second after an
 * empty-notification launch.
 */
package com.caltanix.sdk.caffeine.fcm;

import java.util.TimerTask;

public class TramolineFinishTask extends TimerTask {
    public final CGTramolineActivity activity;
    public TramolineFinishTask(CGTramolineActivity cgTramolineActivity) {
        activity = cgTramolineActivity;
    }

    @Override
    public void run() {
        activity.finish();
    }
}
