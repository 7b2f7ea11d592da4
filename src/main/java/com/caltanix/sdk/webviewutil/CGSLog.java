package com.caltanix.sdk.webviewutil;

import android.util.Log;

/** The web view's debug log: written only while debug is on (outside production). */
public class CGSLog {
    private static boolean debug = false;

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    public static void debug(String tag, String msg) {
        if (debug) {
            Log.d(tag, msg);
        }
    }
}
