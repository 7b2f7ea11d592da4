/*
 * Checks that start-up hooks run the SDK's start-up on a Robolectric application and launch
 * activity. The application, which Robolectric builds from the manifest, must be a
 * CGSDKApplication recorded by both DexBridge and ContextConstantUtils; the built activity must be
 * the current one for UnityPlayer and for the SDK, with game id "1001" loaded.
 */
package com.caltanix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.caltanix.launchactivity.DDUnityLaunchActivity;
import com.safedk.android.internal.DexBridge;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void applicationAndLaunchActivityStartThroughTheirHooks() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof CGSDKApplication);
        // MethodHooks reached SafeDkApplicationHook.onCreate, which ran SafeDK's hook and then
        // the SDK's start-up.
        assertSame(app, DexBridge.lastApplication);
        assertSame(app, ContextConstantUtils.getApplication());

        // setup() takes the activity through create, start and resume, so the hooks have all run
        // by the time get() returns it.
        DDUnityLaunchActivity activity = Robolectric.buildActivity(DDUnityLaunchActivity.class).setup().get();
        // The hQWpA hook ran Unity's onCreate, then CGSdk.onCreate with the packaged game id.
        assertSame(activity, UnityPlayer.currentActivity);
        assertSame(activity, ContextConstantUtils.getCurrentActivity());
        // The game id is read during the activity's start-up, so it is checked after the activity
        // is built.
        assertEquals("1001", ContextConstantUtils.getGameId());
    }
}
