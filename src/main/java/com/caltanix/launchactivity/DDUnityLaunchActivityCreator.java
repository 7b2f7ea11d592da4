/*
 * Runs the real onCreate of a DDUnityLaunchActivity and then gives the same bundle to
 * CGSdk.onCreate, so the SDK receives an activity that is already created.
 */
package com.caltanix.launchactivity;

import android.os.Bundle;

import com.caltanix.sdk.CGSdk;
import com.unity3d.player.UnityPlayerActivity;

public abstract class DDUnityLaunchActivityCreator extends UnityPlayerActivity {
    public DDUnityLaunchActivityCreator() {
    }

    public static void onCreate(DDUnityLaunchActivity activity, Bundle savedInstanceState) {
        DDUnityLaunchActivity.callOnCreate(activity, savedInstanceState);
        CGSdk.onCreate(activity, savedInstanceState);
    }
}
