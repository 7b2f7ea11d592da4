package com.caltanix.sdk.utils;

import android.os.Handler;
import android.os.Looper;

import com.caltanix.sdk.proguardkeep.Proguard;

public class CGMainThreadUtils implements Proguard {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Runs the task now on the main thread, or queues it there from any other thread.
     */
    public static void runOnUiThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            MAIN.post(task);
        }
    }
}
