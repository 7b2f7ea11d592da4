/*
 * Checks that callMediaExitUI, on a started host with no media channel, answers the game with
 * OnCallMediaExitUICallback carrying errorCode 1202.
 */
package com.caltanix.sdk.unity3d.core;

import static org.junit.Assert.assertEquals;

import host.GameHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaExitTest {

    private final GameHost host = new GameHost();

    @After
    public void tearDown() {
        host.backend.stop();
    }

    @Test
    public void withoutAMediaChannelTheGameHearsThereIsNoExitScreen() throws Exception {
        host.start();
        // Clearing after start makes index 0 the first message the call produced.
        GameHost.RECEIVED.clear();
        host.play("CGSdkMediaCNWrapper.callMediaExitUI");
        JSONObject answer = new JSONObject(GameHost.RECEIVED.get(0));
        assertEquals("OnCallMediaExitUICallback", answer.getString("callback_function_name"));
        assertEquals(1202, new JSONObject(answer.getString("error")).getInt("errorCode"));
    }
}
