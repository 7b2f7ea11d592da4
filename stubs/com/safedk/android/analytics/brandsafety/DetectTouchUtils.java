package com.safedk.android.analytics.brandsafety;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for SafeDK's touch detection (not rebuilt here): writes each touch an SDK's view
 * receives to the Android log.
 */
public class DetectTouchUtils {

    public static void viewOnTouch(String sdkPackage, View view, MotionEvent event) {
        Log.d("SafeDK", sdkPackage + " touch " + MotionEvent.actionToString(event.getAction()) + " on " + view.getClass().getSimpleName());
    }
}
