/*
 * Queues proactive message show and dismiss requests onto a TaskExecutor, and records background
 * sessions to an AnalyticsSink.
 */
package support.proactive;

import android.app.Activity;

import com.helpshift.proactive.a_2;

import executor.TaskExecutor;
import stats.AnalyticsSink;

public class ProactiveController {
    private final a_2 proactiveManager;
    private final TaskExecutor scheduler;

    private final AnalyticsSink analytics;

    public ProactiveController(final AnalyticsSink analytics, final a_2 manager, final TaskExecutor scheduler) {
        this.proactiveManager = manager;
        this.scheduler = scheduler;
        this.analytics = analytics;
    }

    /**
     * Runs on the executor and forwards the activity and the configuration-change flag to the
     * manager.
     */
    private void showInActivity(Activity activity, boolean changingConfig) {
        proactiveManager.Y(activity, changingConfig);
    }

    private void dismissCurrent() {
        proactiveManager.Z();
    }

    /**
     * Captures the activity and flag now, but the work runs whenever the executor gets to it.
     */
    public void scheduleShow(Activity activity, boolean changingConfig) {
        scheduler.execute(() -> showInActivity(activity, changingConfig));
    }

    public void scheduleDismiss() {
        scheduler.execute(this::dismissCurrent);
    }

    /**
     * Records to the analytics sink only when {@code interregnum} is true.
     */
    public void reportSession(boolean interregnum) {
        // Only the background callback passes true, so foreground reports record nothing.
        if (!interregnum) {
            return;
        }

        analytics.record(true);
    }
}
