/*
 * Drives the Daldazo jobs end to end in Robolectric. Each test feeds script lines to a GameHost,
 * which calls the wrappers and stands in for the web page with bridge lines, and every callback
 * the game receives lands in the shared GameHost.RECEIVED list. setUp must reset the SDK, empty
 * that list, log the session out and release the presenter before installing, because these
 * singletons and statics outlive a single test. The play helper searches only the messages its own
 * line produced. bindOnPage chains login, page open and the page-side Daldazo sign-in that most
 * tests start from, while DaldazoRoutes on the test backend supplies tokens, points and deletions.
 */
package com.caltanix.sdk.social.daldazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import backend.DaldazoRoutes;

import com.caltanix.sdk.account.CGLoginSession;
import com.caltanix.sdk.error.DALDAZOErrorCode;

import host.GameHost;


import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Daldazo jobs through CGDaldazoWrapper, with the page played by bridge lines. */
@RunWith(RobolectricTestRunner.class)
public class DaldazoJobsTest {
    /**
     * The Daldazo id behind every binding here; DaldazoRoutes issues its token and holds its
     * points.
     */
    private static final String DALDAZO = "dz-7";

    /**
     * A fresh host per test instance; its backend is stopped in tearDown.
     */
    private final GameHost host = new GameHost();

    @Before
    public void setUp() throws Exception {
        GameHost.resetSdk();
        GameHost.RECEIVED.clear();
        host.start();
        // the session singleton outlives a test: start each one logged out
        java.lang.reflect.Method clear = CGLoginSession.class.getDeclaredMethod("clear");
        clear.setAccessible(true);
        clear.invoke(CGLoginSession.getInstance());
        // the presenter is a singleton: no page and no Daldazo account left from another test
        CGDaldazoPresenter.getInstance().release();
        CGDaldazoPresenter.getInstance().setWebViewFlag(false);
        host.play("CGSdkWrapper.setDelegate");
        host.play("CGSdkWrapper.install sandbox");
        // Install is given 1.5 s of idle time for its answers before the Daldazo and account
        // delegates are set.
        host.idle(1500);
        host.play("CGDaldazoWrapper.setDelegate");
        host.play("CGAccountWrapper.setDelegate");
    }

    @After
    public void tearDown() {
        CGDaldazoPresenter.getInstance().release();
        host.backend.stop();
    }

    /** Plays the line, waits ms for the answers, and returns the last message named name. */
    private JSONObject play(String line, String name, long ms) throws Exception {
        // Taking the list size before playing limits the search to messages this line produced, so
        // a same-named callback left by an earlier step is never returned.
        int from = GameHost.RECEIVED.size();
        host.play(line);
        host.idle(ms);
        // found is overwritten on each match, so the latest message of that name wins when a line
        // yields several.
        JSONObject found = null;
        for (String message : GameHost.RECEIVED.subList(from, GameHost.RECEIVED.size())) {
            JSONObject json = new JSONObject(message);
            if (name.equals(json.getString("callback_function_name"))) {
                found = json;
            }
        }
        // The failure text lists the new messages, which shows what arrived instead of the
        // expected callback.
        assertNotNull(line + " gave no " + name + ": " + GameHost.RECEIVED.subList(from, GameHost.RECEIVED.size()), found);
        return found;
    }

    private static int uniCode(JSONObject message) throws Exception {
        // The error field holds JSON as a string, so it is parsed a second time; a message without
        // error throws JSONException here.
        return new JSONObject(message.getString("error")).getInt("uniCode");
    }

    /** Logs in, opens the page (loaded) and signs in to Daldazo there, binding it to the account. */
    private void bindOnPage() throws Exception {
        // Login comes first because opening the page while logged out fails with
        // DALDAZO_USER_NOT_LOGIN, as pageOpensOnceAfterLogin shows.
        play("CGAccountWrapper.login 0", "OnLoginSuccess", 1000);
        host.play("CGDaldazoWrapper.openDALDAZOWebPage");
        host.idle(500);
        // Open success is reported only once the page sends closeLoading, so the page's loaded
        // signal is played after opening.
        play("bridge DALDAZO_Web_Sdk {\"action\":\"closeLoading\",\"params\":{}}", "OnOpenDALDAZOWebPageSuccess", 300);
        // The sign-in carries the token DaldazoRoutes issued for this id, and the binding is
        // expected to raise event_type 1.
        JSONObject event = play("bridge DALDAZO_Web_Sdk {\"action\":\"bindLoginDALDAZO\",\"params\":{\"daldazo\":\"" + DALDAZO
                + "\",\"access_token\":\"" + DaldazoRoutes.tokenFor(DALDAZO) + "\"}}", "OnDALDAZOAccountKeyEvent", 1000);
        assertEquals(1, event.getInt("event_type"));
    }

    @Test
    public void startUpAfterLoginChecksTheCodeAndPolls() throws Exception {
        bindOnPage();
        host.play("CGDaldazoWrapper.closeDALDAZOWebPage");
        // With the page closed, logout is expected to raise event_type 3, and logging in again
        // raises event_type 1 for the stored binding without the page.
        assertEquals(3, play("CGAccountWrapper.logout", "OnDALDAZOAccountKeyEvent", 300).getInt("event_type"));
        assertEquals(1, play("CGAccountWrapper.login 0", "OnDALDAZOAccountKeyEvent", 1500).getInt("event_type"));
        // (the gateway's check_code accepts only the code the passport issued for that Daldazo id)
        // the next poll brings the points that changed on Daldazo's side
        DaldazoRoutes.setPoints(DALDAZO, 40);
        // The line itself only waits; the 3 s idle gives the polling time to deliver
        // OnDALDAZOInfoUpdated with the new points.
        JSONObject updated = play("wait 100", "OnDALDAZOInfoUpdated", 3000);
        // data is itself a JSON string, and cgsPoints comes back as the string "40", not a number.
        assertEquals("40", new JSONObject(updated.getString("data")).getString("cgsPoints"));
    }

    @Test
    public void aDeletedDaldazoAccountIsReleasedAtTheNextPoll() throws Exception {
        bindOnPage();
        // The account is removed on the backend only, with no page action, so the polling alone
        // must notice it and raise event_type 5 within 3 s.
        DaldazoRoutes.delete(DALDAZO);
        assertEquals(5, play("wait 100", "OnDALDAZOAccountKeyEvent", 3000).getInt("event_type"));
        // getDALDAZOInfo returns its JSON string synchronously; after the release it has no
        // daldazo key.
        assertTrue(!new JSONObject((String) host.play("CGDaldazoWrapper.getDALDAZOInfo")).has("daldazo"));
    }

    @Test
    public void pageOpensOnceAfterLogin() throws Exception {
        // Before any login the open is refused at once with DALDAZO_USER_NOT_LOGIN.
        assertEquals(DALDAZOErrorCode.DALDAZO_USER_NOT_LOGIN.getCode(),
                uniCode(play("CGDaldazoWrapper.openDALDAZOWebPage", "OnOpenDALDAZOWebPageFailed", 300)));
        play("CGAccountWrapper.login 0", "OnLoginSuccess", 1000);
        host.play("CGDaldazoWrapper.openDALDAZOWebPage");
        host.idle(500);
        play("bridge DALDAZO_Web_Sdk {\"action\":\"closeLoading\",\"params\":{}}", "OnOpenDALDAZOWebPageSuccess", 300);
        // A second open while the first page is up is refused with DALDAZO_WEBVIEW_ALREADY_OPEN.
        assertEquals(DALDAZOErrorCode.DALDAZO_WEBVIEW_ALREADY_OPEN.getCode(),
                uniCode(play("CGDaldazoWrapper.openDALDAZOWebPage", "OnOpenDALDAZOWebPageFailed", 300)));
        host.play("CGDaldazoWrapper.closeDALDAZOWebPage");
        host.idle(300);
        // closed, it opens again
        host.play("CGDaldazoWrapper.openDALDAZOWebPage");
        host.idle(500);
        play("bridge DALDAZO_Web_Sdk {\"action\":\"closeLoading\",\"params\":{}}", "OnOpenDALDAZOWebPageSuccess", 300);
    }

    @Test
    public void daldazoInfoFromTheGateway() throws Exception {
        play("CGAccountWrapper.login 0", "OnLoginSuccess", 1000);
        // Logged in but not yet bound, requestDALDAZOInfo fails with DALDAZO_INVALID_PARAMS.
        assertEquals(DALDAZOErrorCode.DALDAZO_INVALID_PARAMS.getCode(),
                uniCode(play("CGDaldazoWrapper.requestDALDAZOInfo", "OnRequestDALDAZOInfoFailed", 500)));
        bindOnPage();
        DaldazoRoutes.setPoints(DALDAZO, 25);
        JSONObject info = new JSONObject(play("CGDaldazoWrapper.requestDALDAZOInfo", "OnRequestDALDAZOInfoSuccess", 800).getString("data"));
        assertEquals(DALDAZO, info.getString("daldazo"));
        assertEquals("25", info.getString("cgsPoints"));
        // The synchronous getDALDAZOInfo reflects the points fetched by the request just before.
        assertEquals("25", new JSONObject((String) host.play("CGDaldazoWrapper.getDALDAZOInfo")).getString("cgsPoints"));
    }

    @Test
    public void gameAndPageCallEachOther() throws Exception {
        play("CGAccountWrapper.login 0", "OnLoginSuccess", 1000);
        host.play("CGDaldazoWrapper.openDALDAZOWebPage");
        host.idle(500);
        play("bridge DALDAZO_Web_Sdk {\"action\":\"closeLoading\",\"params\":{}}", "OnOpenDALDAZOWebPageSuccess", 300);
        host.play("CGDaldazoWrapper.callDALDAZOWeb {\"action\":\"showReward\",\"params\":{}}");
        // The bridge-answer line plays the page's reply to the game's showReward call, which
        // reaches the game as OnCallDALDAZOWebCallback with the raw response string.
        JSONObject answered = play("bridge-answer {\"success\":\"1\",\"result\":{\"shown\":true}}", "OnCallDALDAZOWebCallback", 300);
        assertTrue(answered.getString("response").contains("\"shown\":true"));
        // A page-to-game call on the DALDAZO_Web_Game channel reaches the game as OnDALDAZOWebCall
        // with the action inside its data string.
        JSONObject call = play("bridge DALDAZO_Web_Game {\"action\":\"getRole\",\"params\":{}}", "OnDALDAZOWebCall", 100);
        assertEquals("getRole", new JSONObject(call.getString("data")).getString("action"));
        // The game answers with the callbackId it was given; the answer goes back to the page as a
        // URL loaded into its web view, which must hold both the result value and responseId.
        host.play("CGDaldazoWrapper.handleWebCallResponseCallback " + call.getString("callbackId") + " {\"success\":\"1\",\"result\":{\"role\":\"courier\"}}");
        host.idle(300);
        String loaded = org.robolectric.Shadows.shadowOf(pageWebView()).getLastLoadedUrl();
        assertTrue(loaded, loaded.contains("courier") && loaded.contains("responseId"));
    }

    private static android.webkit.WebView pageWebView() {
        // The page activity is taken from WebSdkBridge, and its web_view id is resolved by name at
        // run time.
        android.app.Activity page = sdk.sidweb.WebSdkBridge.getActivity();
        return page.findViewById(page.getResources().getIdentifier("web_view", "id", page.getPackageName()));
    }

    @Test
    public void pageActionsReachTheirHandlers() throws Exception {
        bindOnPage();
        // the page reports the Daldazo account deleted: the binding is checked, then dropped (event 5)
        assertEquals(5, play("bridge CG_Web_Sdk {\"action\":\"deletedDALDAZO\",\"params\":{}}", "OnDALDAZOAccountKeyEvent", 500).getInt("event_type"));
        // With the binding dropped, requestDALDAZOInfo fails just as before any binding.
        assertEquals(DALDAZOErrorCode.DALDAZO_INVALID_PARAMS.getCode(),
                uniCode(play("CGDaldazoWrapper.requestDALDAZOInfo", "OnRequestDALDAZOInfoFailed", 500)));
        host.play("bridge DALDAZO_Web_Sdk {\"action\":\"closeWebView\",\"params\":{}}");
        // closeWebView from the page finishes the page activity itself.
        assertTrue(sdk.sidweb.WebSdkBridge.getActivity().isFinishing());
    }
}
