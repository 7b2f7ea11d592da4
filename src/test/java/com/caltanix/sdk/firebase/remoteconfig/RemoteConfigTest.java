/*
 * Checks the remote config wrapper in three ways: template defaults set at install, template
 * overrides sent by the game, and fetched values that only show after activation. setUp resets SDK
 * statics and the received list, starts the host, installs in sandbox and sets the config
 * delegate. lastMessage idles, then reads the newest entry of GameHost.RECEIVED. getConfigParam
 * and getAllConfigParams return their values straight from host.play, not as messages.
 */
package com.caltanix.sdk.firebase.remoteconfig;

import static org.junit.Assert.assertEquals;

import backend.BackendStandIn;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.CGSdk;

import host.GameHost;


import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {

    private final GameHost host = new GameHost();

    /** CGSdk keeps its install state in statics, which outlive a Robolectric test. */
    private static void resetSdk() throws Exception {
        // Clearing the received list here means lastMessage never returns an answer from an
        // earlier test.
        GameHost.resetSdk();
        GameHost.RECEIVED.clear();
    }

    @Before
    public void setUp() throws Exception {
        resetSdk();
        host.start();
        host.play("CGSdkWrapper.setDelegate");
        host.play("CGSdkWrapper.install sandbox");
        // Lets the install finish before the config delegate is set and any test line is played.
        host.idle(1500);
        host.play("CGConfigUnityWrapper.setDelegate");
    }

    @After
    public void tearDown() {
        host.backend.stop();
    }

    /** The last message the game received, after background work has finished. */
    private JSONObject lastMessage() throws Exception {
        host.idle(500);
        // Only the newest message is read, so an answer sent earlier by the same call is not
        // checked; with an empty list, get(-1) throws.
        return new JSONObject(GameHost.RECEIVED.get(GameHost.RECEIVED.size() - 1));
    }

    @Test
    public void fetchAndActivateGivesTheGameTheServersValues() throws Exception {
        host.play("CGConfigUnityWrapper.fetchAndActivateConfig");
        assertEquals("onFetchAndActivateSuccessful", lastMessage().getString("callback_function_name"));

        assertEquals("Welcome back, courier!", host.play("CGConfigUnityWrapper.getConfigParam welcome_message"));
        // All params come back as one JSON string and are compared as strings, so daily_bonus
        // reads as "250".
        JSONObject all = new JSONObject((String) host.play("CGConfigUnityWrapper.getAllConfigParams"));
        assertEquals("250", all.getString("daily_bonus"));
        // a key the server does not send keeps its default from the XML template
        assertEquals("12", all.getString("max_parcels"));
    }

    @Test
    public void fetchedValuesTakeEffectOnlyWhenActivated() throws Exception {
        // the XML template's defaults, set at install
        assertEquals("Welcome, courier!", host.play("CGConfigUnityWrapper.getConfigParam welcome_message"));
        // A template set by the game replaces the install defaults at once, before any fetch.
        host.play("CGConfigUnityWrapper.setConfigTemplate {\"welcome_message\": \"Hello, courier!\", \"daily_bonus\": 120}");
        assertEquals("onConfigTemplateSuccessful", lastMessage().getString("callback_function_name"));
        assertEquals("Hello, courier!", host.play("CGConfigUnityWrapper.getConfigParam welcome_message"));

        host.play("CGConfigUnityWrapper.fetchConfig");
        assertEquals("onFetchSuccessful", lastMessage().getString("callback_function_name"));
        // A fetch alone leaves the values the game reads unchanged.
        assertEquals("Hello, courier!", host.play("CGConfigUnityWrapper.getConfigParam welcome_message"));

        host.play("CGConfigUnityWrapper.activateConfig");
        assertEquals("onActivateSuccessful", lastMessage().getString("callback_function_name"));
        // Activation applies the fetched values, replacing both template entries set above.
        assertEquals("Welcome back, courier!", host.play("CGConfigUnityWrapper.getConfigParam welcome_message"));
        assertEquals("250", host.play("CGConfigUnityWrapper.getConfigParam daily_bonus"));
    }

    @Test
    public void aFailedFetchReachesOnFetchFailAndKeepsTheValues() throws Exception {
        // For this test only, /remote_config answers 503 with an empty JSON body, so the fetch
        // fails.
        host.backend.route("/remote_config", request -> new BackendStandIn.Answer(503, "{}"));
        host.play("CGConfigUnityWrapper.fetchConfig");

        JSONObject message = lastMessage();
        assertEquals("onFetchFail", message.getString("callback_function_name"));
        assertEquals(CGError.RemoteConfigFetchFail.getErrCode(), new JSONObject(message.getString("error")).getInt("errorCode"));
        // Activating after the failed fetch has nothing new to apply, so the template default
        // stays.
        host.play("CGConfigUnityWrapper.activateConfig");
        assertEquals("Welcome, courier!", host.play("CGConfigUnityWrapper.getConfigParam welcome_message"));
    }
}
