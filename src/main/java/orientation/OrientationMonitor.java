/*
 * Turns raw sensor angles into rotation changes. Each sensor callback reads the display's current
 * rotation and tells the listener only when it differs from the last one seen, so angles within
 * one rotation stay silent. The listener is optional and may be set or replaced at any time.
 */
package orientation;

import android.app.Activity;
import android.view.OrientationEventListener;

/**
 * Hears the device's orientation sensor and reports the screen's rotation (Surface.ROTATION_0 to
 * ROTATION_270, as 0 to 3) each time it changes.
 */
public class OrientationMonitor extends OrientationEventListener {

    public interface OrientationChangeListener {
        void onScreenRotated(int orientation);
    }

    private final Activity activity;
    private OrientationChangeListener listener;
    /**
     * -1 matches no rotation value, so the first known reading is always treated as a change.
     */
    private int lastRotation = -1;

    public OrientationMonitor(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    public void setOrientationChangeListener(OrientationChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onOrientationChanged(int degrees) {
        // Unknown readings, such as a device lying flat, are ignored and leave lastRotation as it
        // is.
        if (degrees == ORIENTATION_UNKNOWN) {
            return;
        }
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        if (rotation != lastRotation) {
            // Updated even when no listener is set, so a listener attached later hears only the
            // next change.
            lastRotation = rotation;
            if (listener != null) {
                listener.onScreenRotated(rotation);
            }
        }
    }
}
