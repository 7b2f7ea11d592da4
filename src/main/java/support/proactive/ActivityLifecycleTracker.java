/*
 * Counts activity starts and stops to tell when the app has no started activities left. The first
 * start adds this object as a listener on the ActivityMonitor. Each resume asks the controller to
 * schedule a show, passing along whether the last stop was a configuration change. A stop that
 * leaves starts equal to stops, and that is not a configuration change, removes the listener and
 * schedules a dismiss. The monitor's foreground and background callbacks are passed to the
 * controller as session reports.
 */
package support.proactive;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import monitor.ActivityMonitor;
import monitor.LifecycleListener;

/**
 * Listens to Android activity lifecycle events and shows and dismisses
 * proactive messages based on activity state.
 */
public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks, LifecycleListener {
    /**
     * Set on every stop, read by the next resume, and then cleared. This lets a resume after
     * rotation be told apart from a fresh one.
     */
    private boolean pendingConfigChange = false;

    /**
     * Neither counter is decremented; equal counts mean every started activity has since stopped.
     */
    private int startedCount = 0;
    private int stoppedCount = 0;

    private final ProactiveController controller;

    /**
     * Guards against adding the listener again while activities are still started.
     */
    private boolean registered = false;

    private final ActivityMonitor monitor;

    public ActivityLifecycleTracker(final ProactiveController controller, final ActivityMonitor monitor) {
        this.controller = controller;
        this.monitor = monitor;
    }

    private void onResumed(Activity activity, boolean changingConfig) {
        controller.scheduleShow(activity, changingConfig);
    }

    private void scheduleDismiss() {
        controller.scheduleDismiss();
    }

    /**
     * Unregistering first keeps repeated calls from registering the callbacks twice.
     */
    public void register(Application application) {
        application.unregisterActivityLifecycleCallbacks(this);
        application.registerActivityLifecycleCallbacks(this);
    }

    // region ActivityLifecycleCallbacks implementation

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The flag must be passed on before it is reset, or every show would see false.
        onResumed(activity, pendingConfigChange);
        pendingConfigChange = false;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
        if (!registered) {
            monitor.addListener(activity.getApplicationContext(), this);
        }

        registered = true;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        stoppedCount++;
        // The early return keeps the listener during a configuration change. It also keeps it
        // while other activities remain started: for example, with A and B started and then A
        // stopped, the counts are 2 and 1, so the method returns.
        pendingConfigChange = activity.isChangingConfigurations();
        if (pendingConfigChange || startedCount != stoppedCount) {
            return;
        }

        registered = false;
        monitor.removeListener(this);
        scheduleDismiss();
    }

    // endregion

    @Override
    public void onForeground() {
        controller.reportSession(false);
    }

    @Override
    public void onBackground() {
        controller.reportSession(true);
    }
}
