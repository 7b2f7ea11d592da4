package com.helpshift.util;

import android.app.Activity;
import android.view.WindowManager;

/** Stand-in for the Helpshift SDK's activity helper that the rating dialog calls. */
public final class ActivityUtil {

    private ActivityUtil() {
    }

    public static boolean isFullScreen(Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }
}
