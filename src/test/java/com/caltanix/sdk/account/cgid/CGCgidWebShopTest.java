package com.caltanix.sdk.account.cgid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.caltanix.sdk.CGDataControl;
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

/** CGID (CGCgidWrapper) and the web shop (CGWebShopWrapper) as the game calls them, after a guest login. */
@RunWith(RobolectricTestRunner.class)
public class CGCgidWebShopTest {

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
        CGLoginSession.getInstance().clear();
        CGIdHelper.getInstance().clearCgidInfo();
        host.play("CGSdkWrapper.setDelegate");
        host.play("CGSdkWrapper.install sandbox");
        host.idle(1500);
        host.play("CGAccountWrapper.setDelegate");
        host.play("CGAccountWrapper.login 0");
        host.idle(1000);
    }

    @After
    public void tearDown() {
        host.backend.stop();
    }

    /** Plays the line, waits for the answers, and returns the last message named name. */
    private JSONObject play(String line, String name) throws Exception {
        int from = GameHost.RECEIVED.size();
        host.play(line);
        host.idle(1000);
        JSONObject found = null;
        for (String message : GameHost.RECEIVED.subList(from, GameHost.RECEIVED.size())) {
            JSONObject json = new JSONObject(message);
            if (name.equals(json.getString("callback_function_name"))) {
                found = json;
            }
        }
        assertNotNull(line + " gave no " + name + ": " + GameHost.RECEIVED.subList(from, GameHost.RECEIVED.size()), found);
        return found;
    }

    @Test
    public void cgidLoginInfoAndLogout() throws Exception {
        play("CGCgidWrapper.setDelegate", "CaltaNixCgidInited");
        assertFalse((Boolean) host.play("CGCgidWrapper.isLogin"));
        String fpid = CGLoginSession.getInstance().getFpid();
        int from = GameHost.RECEIVED.size();
        JSONObject bound = play("CGCgidWrapper.loginWithCgid 7700123 cgid-token", "OnBindOrLoginSuccess");
        assertEquals(fpid, new JSONObject(bound.getString("session")).getString("fpid"));
        // the passport's cg_code, checked with the CGID server, gives the CGID's info and unread count
        String info = null;
        String unread = null;
        for (String message : GameHost.RECEIVED.subList(from, GameHost.RECEIVED.size())) {
            JSONObject json = new JSONObject(message);
            if ("CaltaNixCgidInfo".equals(json.getString("callback_function_name"))) {
                info = json.getString("user_info");
            } else if ("CaltaNixCgidUnreadCountRefreshed".equals(json.getString("callback_function_name"))) {
                unread = message;
            }
        }
        assertEquals("7700123", new JSONObject(info).getString("cgid"));
        assertEquals(1, new JSONObject(unread).getInt("notice_unread_count"));
        assertTrue((Boolean) host.play("CGCgidWrapper.isLogin"));
        assertEquals("courier_7700123", new JSONObject((String) host.play("CGCgidWrapper.getCgidUserData")).getString("nick_name"));
        assertEquals(fpid, play("CGAccountWrapper.logout", "CaltaNixCgidLogout").getString("fpid"));
        assertFalse((Boolean) host.play("CGCgidWrapper.isLogin"));
        assertEquals("", host.play("CGCgidWrapper.getCgidUserData"));
    }
}
