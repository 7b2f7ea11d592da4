package com.fyber.inneractive.sdk.player.exoplayer2.extractor.ogg.reflect;

import android.os.Bundle;

import com.caltanix.launchactivity.DDUnityLaunchActivity;
import com.caltanix.launchactivity.DDUnityLaunchActivityCreator;

import java.lang.reflect.Method;

/**
 * Holds the method that DDUnityLaunchActivity.onCreate dispatches to:
 * DDUnityLaunchActivityCreator.onCreate, which runs Unity's onCreate and then CGSdk.onCreate.
 */
public class hQWpA {

    public static Method LvmZtUXjQmnExDG;

    static {
        try {
            LvmZtUXjQmnExDG = DDUnityLaunchActivityCreator.class.getDeclaredMethod("onCreate", DDUnityLaunchActivity.class, Bundle.class);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
