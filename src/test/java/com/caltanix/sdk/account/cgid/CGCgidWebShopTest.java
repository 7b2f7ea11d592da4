/*
 * Drives the CGID and web shop wrappers through GameHost the way the game would, with each test
 * starting from a fresh sandbox install followed by a guest login. GameHost.RECEIVED collects
 * every callback message as JSON text. The play helper records the list size before a call, idles
 * the host, and searches only the newer messages for the callback named. Tests then read
 * Robolectric shadows of dialogs, WebViews and started activities to check what the SDK put on
 * screen. tearDown drops the wrapper delegates, closes the CGID dialog and stops the backend, so
 * nothing carries over into the next test.
 */
package com.caltanix.sdk.account.cgid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.caltanix.sdk.account.CGLoginSession;

import host.GameHost;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;

import com.caltanix.sdk.account.AccountErrors;
import com.caltanix.sdk.unity3d.CGCgidWrapper;
import com.caltanix.sdk.unity3d.CGWebShopWrapper;

import java.io.File;
import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** CGID (CGCgidWrapper) and the web shop (CGWebShopWrapper) as the game calls them, after a guest login. */
@RunWith(RobolectricTestRunner.class)
public class CGCgidWebShopTest {

    /**
     * JUnit builds a new instance for each test method, so each test gets its own host and
     * backend.
     */
    private final GameHost host = new GameHost();

    @Before
    public void setUp() throws Exception {
        // RECEIVED is static: it is emptied along with the SDK reset before the host starts, so
        // messages from an earlier test's install are never matched.
        GameHost.resetSdk();
        GameHost.RECEIVED.clear();
        host.start();
        // the session singleton outlives a test: start each one logged out
        Method clear = CGLoginSession.class.getDeclaredMethod("clear");
        // clear is not public, so reflection has to open it before it can be invoked on the shared
        // session.
        clear.setAccessible(true);
        clear.invoke(CGLoginSession.getInstance());
        // CGIdHelper keeps the CGID info apart from the login session, so it is cleared as well,
        // or isLogin could start out true.
        CGIdHelper.getInstance().clearCgidInfo();
        host.play("CGSdkWrapper.setDelegate");
        // The install must follow setDelegate so its result reaches the game, and the 1500 ms idle
        // lets its requests finish before the login below.
        host.play("CGSdkWrapper.install sandbox");
        host.idle(1500);
        host.play("CGAccountWrapper.setDelegate");
        // Login type 0 is the guest login, whose fpid the CGID tests compare against later.
        host.play("CGAccountWrapper.login 0");
        host.idle(1000);
    }

    @After
    public void tearDown() {
        // the wrappers' delegates outlive a test: later tests' game hears nothing from them
        CGCgidWrapper.setDelegate(null);
        CGWebShopWrapper.setDelegate(null);
        CGIdHelper.getInstance().dismissWebViewDialog();
        host.backend.stop();
    }

    /** Plays the line, waits for the answers, and returns the last message named name. */
    private JSONObject play(String line, String name) throws Exception {
        // Only messages added after this index count, so an answer left from an earlier call
        // cannot satisfy this one.
        int from = GameHost.RECEIVED.size();
        host.play(line);
        host.idle(1000);
        JSONObject found = null;
        // found is overwritten on each match, so when the same callback arrives twice the last one
        // is returned.
        for (String message : GameHost.RECEIVED.subList(from, GameHost.RECEIVED.size())) {
            JSONObject json = new JSONObject(message);
            if (name.equals(json.getString("callback_function_name"))) {
                found = json;
            }
        }
        // The failure text lists every new message, showing what arrived instead of the expected
        // callback.
        assertNotNull(line + " gave no " + name + ": " + GameHost.RECEIVED.subList(from, GameHost.RECEIVED.size()), found);
        return found;
    }

    @Test
    public void cgidLoginInfoAndLogout() throws Exception {
        play("CGCgidWrapper.setDelegate", "CaltaNixCgidInited");
        // A guest session alone does not count as a CGID login.
        assertFalse((Boolean) host.play("CGCgidWrapper.isLogin"));
        String fpid = CGLoginSession.getInstance().getFpid();
        // The index is taken before loginWithCgid so that the info and unread-count callbacks it
        // triggers can be found in the scan below.
        int from = GameHost.RECEIVED.size();
        JSONObject bound = play("CGCgidWrapper.loginWithCgid 7700123 cgid-token", "OnBindOrLoginSuccess");
        // Binding keeps the guest's account: the session in the success message carries the same
        // fpid as before.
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
        // An account logout also ends the CGID login and reports the guest's fpid in
        // CaltaNixCgidLogout.
        assertEquals(fpid, play("CGAccountWrapper.logout", "CaltaNixCgidLogout").getString("fpid"));
        assertFalse((Boolean) host.play("CGCgidWrapper.isLogin"));
        // After logout the user data is an empty string, not null.
        assertEquals("", host.play("CGCgidWrapper.getCgidUserData"));
    }

    @Test
    public void cgidUiOpensThePageAndClosesWhenThePageAsks() throws Exception {
        host.play("CGCgidWrapper.setDelegate");
        // A CaltaNixUIShow without an error field means the page was opened.
        assertFalse(play("CGCgidWrapper.startCgUI", "CaltaNixUIShow").has("error"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CGIdWebViewDialog && dialog.isShowing());
        // The WebView id is looked up by resource name at run time, so the test follows whatever
        // id the app's resources assign.
        WebView web = dialog.findViewById(RuntimeEnvironment.getApplication().getResources()
                .getIdentifier("web_view", "id", RuntimeEnvironment.getApplication().getPackageName()));
        // The page URL is built on the backend's base URL, so it carries this run's port.
        assertEquals(host.backend.baseUrl() + "/cgid/index.html", shadowOf(web).getLastLoadedUrl());
        // A bridge line plays a call from the page's script; close_type 1 comes back to the game
        // as type 1, and the dialog is dismissed.
        assertEquals(1, play("bridge cgid_UIClose {\"close_type\":1}", "CaltaNixUIClose").getInt("type"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void thePageAsksTheSdkForTheCgidInfo() throws Exception {
        host.play("CGCgidWrapper.setDelegate");
        // Waiting for CaltaNixCgidInfo ensures the CGID info is stored before the page asks for
        // it.
        play("CGCgidWrapper.loginWithCgid 7700123 cgid-token", "CaltaNixCgidInfo");
        host.play("CGCgidWrapper.startCgUI");
        // The bridge answers synchronously with JSON text, whose success flag is the string "1",
        // not a number.
        JSONObject answer = new JSONObject((String) host.play("bridge cgid_inquireInfo"));
        assertEquals("1", answer.getString("success"));
        assertEquals("courier_7700123", answer.getJSONObject("result").getString("nick_name"));
    }

    private static int errorCode(JSONObject message) throws Exception {
        // The error field holds JSON as text, so it is parsed a second time to read errorCode.
        return new JSONObject(message.getString("error")).getInt("errorCode");
    }

    @Test
    public void webShopAndQrLogin() throws Exception {
        host.play("CGWebShopWrapper.setDelegate");
        int before = GameHost.RECEIVED.size();
        // openWebShop is called on the wrapper directly rather than through a played line.
        CGWebShopWrapper.openWebShop("{\"item\":\"gems_500\"}");
        host.idle(1000);
        // Exactly one message is expected, carrying only the callback name and no error.
        assertEquals("[{\"callback_function_name\":\"OnOpenWebshopResult\"}]", GameHost.RECEIVED.subList(before, GameHost.RECEIVED.size()).toString());
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The shop opens outside the app through a view intent whose URL carries the session as a
        // query parameter.
        assertTrue(opened.getDataString().contains("/webshop/shop?session="));
        host.play("CGSdkUtilsWrapper.requestPermissions android.permission.CAMERA");
        // The camera permission is requested and granted before the scanner is opened, since
        // scanning follows it.
        host.play("permission grant");
        // the shop's login code: scanned, then authorized for the user; the session is used up
        host.play("CGWebShopWrapper.openQRCodeScanner");
        int from = GameHost.RECEIVED.size();
        // The camera line feeds this image file to the scanner as the captured picture; its path
        // is resolved against the working directory.
        host.play("camera " + new File("examples/webshop/login-qr.png").getAbsolutePath());
        assertEquals("[{\"callback_function_name\":\"OnOpenQRCodeScannerResult\"}]", GameHost.RECEIVED.subList(from, GameHost.RECEIVED.size()).toString());
        assertFalse(play("CGWebShopWrapper.authorizeUserWithParam {\"from\":\"qr\"}", "OnAuthorizeUserResult").has("error"));
        // A second authorize fails because the scanned code's session was already used by the
        // first one.
        assertTrue(play("CGWebShopWrapper.authorizeUser", "OnAuthorizeUserResult").has("error"));
        // a code of another action is refused
        host.play("CGWebShopWrapper.openQRCodeScanner");
        JSONObject refused = play("camera " + new File("examples/webshop/other-qr.png").getAbsolutePath(), "OnOpenQRCodeScannerResult");
        // The expected code comes from AccountErrors itself, so the assertion follows that value
        // if it changes.
        assertEquals(AccountErrors.notWebShopQrCode().getErrCode(), errorCode(refused));
    }
}
