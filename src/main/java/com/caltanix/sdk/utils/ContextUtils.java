package com.caltanix.sdk.utils;

import android.app.Activity;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.proguardkeep.Proguard;

/**
 * Short forms of ContextConstantUtils' current activity and of DeviceUtils' signature.
 */
public class ContextUtils implements Proguard {

    public static Activity getCurrentActivity() {
        return ContextConstantUtils.getCurrentActivity();
    }

    public static String makeSignature(String tag, String ts, String key) {
        return DeviceUtils.makeSignature(tag, ts, key);
    }
}
