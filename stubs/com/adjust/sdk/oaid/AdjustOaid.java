package com.adjust.sdk.oaid;

import android.content.Context;

/**
 * Stand-in for Adjust's OAID plugin (adjust-android-oaid; reads the device's OAID on Chinese
 * devices): it only keeps whether reading was asked for. No OAID provider exists here.
 */
public class AdjustOaid {
    public static boolean readOaid;

    public static void readOaid(Context context) {
        readOaid = true;
    }

    public static void doNotReadOaid() {
        readOaid = false;
    }
}
