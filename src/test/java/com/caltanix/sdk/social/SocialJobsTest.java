package com.caltanix.sdk.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.CGSdk;
import com.caltanix.sdk.account.CGLoginSession;

import host.GameHost;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The social jobs through the wrappers, as the game plays them, against the backend and sign-in stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SocialJobsTest {

    private final GameHost host = new GameHost();

    @Before
    public void setUp() throws Exception {
        for (String name : new String[]{"sdkInstalled", "installing"}) {
            Field field = CGSdk.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, false);
        }
        CGDataControl.getEnabledModules().clear();
        CGDataControl.getPendingModules().clear();
        GameHost.RECEIVED.clear();
        host.start();
        java.lang.reflect.Method clear = CGLoginSession.class.getDeclaredMethod("clear");
        clear.setAccessible(true);
        clear.invoke(CGLoginSession.getInstance());
        host.play("CGSdkWrapper.setDelegate");
        host.play("CGSdkWrapper.install sandbox");
        host.idle(1500);
        host.play("CGAccountWrapper.setDelegate");
    }

    @After
    public void tearDown() {
        host.backend.stop();
    }

    /** Plays the lines, waits for the answers, and returns the last message named name. */
    private JSONObject play(String name, String... lines) throws Exception {
        int from = GameHost.RECEIVED.size();
        for (String line : lines) {
            host.play(line);
            host.idle(700);
        }
        JSONObject found = null;
        for (String message : GameHost.RECEIVED.subList(from, GameHost.RECEIVED.size())) {
            JSONObject json = new JSONObject(message);
            if (name.equals(json.getString("callback_function_name"))) {
                found = json;
            }
        }
        assertNotNull(String.join(" / ", lines) + " gave no " + name, found);
        return found;
    }

    private static JSONObject session(JSONObject message) throws Exception {
        return new JSONObject(message.getString("session"));
    }

    @Test
    public void loginBindAndBindOrLogin() throws Exception {
        // Play Games: the login signs the device's player in
        JSONObject pgs = session(play("OnLoginSuccess", "CGAccountWrapper.login 17"));
        assertEquals("Googlepgs", pgs.getString("account_type"));
        assertTrue((Boolean) host.play("CGAccountWrapper.canGoogleSilentLogin"));
        host.play("CGAccountWrapper.logout");

        // Google: backing out of the sign-in screen is an error, picking an account logs in with it
        JSONObject cancelled = play("OnLoginError", "CGAccountWrapper.login 10", "result 0");
        assertEquals(CGError.GoogleSignInUserCancel.getErrCode(), new JSONObject(cancelled.getString("error")).getInt("errorCode"));
        JSONObject google = session(play("OnLoginSuccess", "CGAccountWrapper.login 10", "result -1 examples/social/google_account.json"));
        assertEquals("Google", google.getString("account_type"));
        assertEquals("104857392017465538291", google.getString("sns_id"));
        host.play("CGAccountWrapper.logout");

        // a guest binds a Google account of its own; Play Games' player belongs to another fpid:
        // bind-or-login asks, and confirming switches to it
        String guest = session(play("OnLoginSuccess", "CGAccountWrapper.login 0")).getString("fpid");
        assertEquals(guest, session(play("OnBindAccountSuccess", "CGAccountWrapper.bind 10", "result -1 examples/social/google_account_2.json")).getString("fpid"));
        assertEquals(pgs.getString("fpid"), play("OnBindOrLoginWithAgainConfirm", "CGAccountWrapper.BindOrLoginWithAgainConfirmLogin 17").getString("fpid"));
        assertEquals(pgs.getString("fpid"), session(play("OnBindOrLoginSuccess", "CGAccountWrapper.AgainConfirmLogin true")).getString("fpid"));
    }

    @Test
    public void achievements() throws Exception {
        play("OnLoginSuccess", "CGAccountWrapper.login 17");
        host.play("CGGoogleAchievementsWrapper.setDelegate");
        play("OnUnlockAchievementsImmediateSuccess", "CGGoogleAchievementsWrapper.unlockAchievementsImmediate CgkIvN3a_first_delivery");
        play("OnUnlockAchievementsImmediateFailed", "CGGoogleAchievementsWrapper.unlockAchievementsImmediate CgkIvN3a_no_such");
        play("OnIncrementAchievementsImmediateFailed", "CGGoogleAchievementsWrapper.incrementAchievementsImmediate CgkIvN3a_first_delivery 1");
        play("OnRevealAchievementsImmediateSuccess", "CGGoogleAchievementsWrapper.revealAchievementsImmediate CgkIvN3a_secret_route");
        assertTrue(play("OnSetStepsAchievementsImmediateSuccess", "CGGoogleAchievementsWrapper.setStepsAchievementsImmediate CgkIvN3a_hundred_parcels 100").getBoolean("lockState"));
        org.json.JSONArray loaded = new org.json.JSONArray(play("OnLoadAchievementsSuccess", "CGGoogleAchievementsWrapper.loadAchievements").getString("achievements"));
        assertEquals(3, loaded.length());
        JSONObject parcels = loaded.getJSONObject(1);
        assertEquals("CgkIvN3a_hundred_parcels", parcels.getString("achievementId"));
        assertEquals(100, parcels.getInt("currentSteps"));
        assertEquals(1.0, parcels.getDouble("progress"), 0.0);
        assertEquals("g08310557201448312345", parcels.getJSONObject("player").getString("playerId"));
        assertEquals(1, loaded.getJSONObject(2).getInt("state"));
        play("OnShowAchievementsSuccess", "CGGoogleAchievementsWrapper.showAchievements");
    }
}
