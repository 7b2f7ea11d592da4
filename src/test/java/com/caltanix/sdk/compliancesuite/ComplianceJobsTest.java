/*
 * Drives the consent and age-compliance wrappers through GameHost with text lines, as a game
 * would. It checks the JSON messages they send back and what they leave in local storage. setUp
 * resets SDK statics and the received list, starts the host and clears the login session by
 * reflection. It then installs in sandbox and logs in as a guest, idling so background work
 * finishes before the next call. The private play helper notes the size of GameHost.RECEIVED
 * before a line, so it only looks at messages that line produced. errorCode reads the code nested
 * inside a message's error string.
 */
package com.caltanix.sdk.compliancesuite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.CGLoginSession;
import com.caltanix.sdk.compliancesuite.customcmp.model.CustomCMPStatus;
import com.caltanix.sdk.utils.LocalStorageUtils;


import host.GameHost;


import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The compliance jobs through the wrappers, as the game calls them, after install and a guest login. */
@RunWith(RobolectricTestRunner.class)
public class ComplianceJobsTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own host, but
     * GameHost.RECEIVED is static and has to be cleared in setUp.
     */
    private final GameHost host = new GameHost();

    @Before
    public void setUp() throws Exception {
        // Runs before anything starts, so SDK state kept in statics by an earlier test in the same
        // run does not carry into this one.
        GameHost.resetSdk();
        GameHost.RECEIVED.clear();
        host.start();
        // the session singleton outlives a test: start each one logged out
        java.lang.reflect.Method clear = CGLoginSession.class.getDeclaredMethod("clear");
        // clear is not public, so it must be made accessible before invoke; it is called on the
        // singleton instance.
        clear.setAccessible(true);
        clear.invoke(CGLoginSession.getInstance());
        host.play("CGSdkWrapper.setDelegate");
        host.play("CGSdkWrapper.install sandbox");
        // Gives the install's background work time to finish before the account wrapper is used;
        // the login below likewise gets 1000 before any test runs.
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
        // Index of the first message this line can produce, so the install and login answers and
        // earlier calls are never matched.
        int from = GameHost.RECEIVED.size();
        host.play(line);
        host.idle(700);
        JSONObject found = null;
        // found is overwritten on each match, so when a line yields two messages with the name,
        // the later one is returned; a message without callback_function_name makes getString
        // throw.
        for (String message : GameHost.RECEIVED.subList(from, GameHost.RECEIVED.size())) {
            JSONObject json = new JSONObject(message);
            if (name.equals(json.getString("callback_function_name"))) {
                found = json;
            }
        }
        // The failure text lists everything received since from, so a missing answer shows what
        // came instead.
        assertNotNull(line + " gave no " + name + ": " + GameHost.RECEIVED.subList(from, GameHost.RECEIVED.size()), found);
        return found;
    }

    private static int errorCode(JSONObject message) throws Exception {
        // error holds JSON as a string and is parsed a second time, e.g.
        // {"error":"{\"errorCode\":5}"} gives 5.
        return new JSONObject(message.getString("error")).getInt("errorCode");
    }

    @Test
    public void customConsent() throws Exception {
        host.play("CGCustomCMPWrapper.setDelegate");
        // The first setup of eu_v1.0 after the fresh login reports nothing shown yet, and its
        // uiDict, itself a JSON string, lists three purposes.
        JSONObject init = play("CGCustomCMPWrapper.setupCustomCMP eu_v1.0", "OnCustomCMPInitialize");
        assertEquals(CustomCMPStatus.NotDisplayed.getStatus(), init.getInt("status"));
        assertEquals(3, new JSONObject(init.getString("uiDict")).getJSONArray("purpose").length());
        // p2 on: vendor v1 needs p1 and p2, so it turns on with it
        JSONObject elements = new JSONObject((String) host.play("CGCustomCMPWrapper.updateElement p2 true"));
        assertEquals("1", elements.getString("v1"));
        elements = new JSONObject((String) host.play("CGCustomCMPWrapper.updateElement p3 false"));
        assertEquals("0", elements.getString("v2"));
        // Commit returns the consent it stores: the rule version and the como map, whose entries
        // follow the choices made above.
        JSONObject consent = new JSONObject((String) host.play("CGCustomCMPWrapper.commitCustomCMPConsent 2"));
        assertEquals("eu_v1.0", consent.getString("version"));
        assertEquals("1", consent.getJSONObject("como").getString("ad_personalization"));
        assertEquals("0", consent.getJSONObject("como").getString("analytics_storage"));
        // The commit also writes SP_FIREBASE_STATUS, whose flags mirror those choices: ad user
        // data on, analytics storage off.
        JSONObject stored = new JSONObject(LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "SP_FIREBASE_STATUS", null));
        assertTrue(stored.getBoolean("adUserDataBool"));
        assertFalse(stored.getBoolean("analyticsStorageBool"));
        // the committed consent is kept: the same rule comes back as already displayed, with the choices
        init = play("CGCustomCMPWrapper.setupCustomCMP eu_v1.0", "OnCustomCMPInitialize");
        assertEquals(CustomCMPStatus.AlreadyDisplay.getStatus(), init.getInt("status"));
        // Matches the exact serialized vendor entry, so key order and spacing in uiDict matter to
        // this assertion.
        assertTrue(init.getString("uiDict").contains("\"vendor_id\":\"v2\",\"vendor_name\":\"Analytics provider\",\"value\":\"0\""));
        init = play("CGCustomCMPWrapper.setupCustomCMP no_such_rule", "OnCustomCMPInitialize");
        assertEquals(CustomCMPStatus.Error.getStatus(), init.getInt("status"));
        assertEquals(CGError.CGParamsError.getErrCode(), errorCode(init));
    }

    @Test
    public void minorPrivacy() throws Exception {
        host.play("CGMinorprivacyWrapper.setDelegate");
        // countryCode goes in lower case, and the URL ends in DE.json, so the country is
        // upper-cased in the file name.
        JSONObject url = play("CGMinorprivacyWrapper.requestAgeRuleDataUrl {\"countryCode\":\"de\",\"version\":\"1.0\"}", "OnRequestAgeRuleDataUrlSuccess");
        assertTrue(url.getString("ageRuleURL"), url.getString("ageRuleURL").endsWith("/cdn/age_compliance/sandbox/1001/1.0/DE.json"));
        JSONObject custom = play("CGMinorprivacyWrapper.setCustomRuleAgeInfo {\"ageTag\":1,\"ageRuleInfo\":{\"countryCode\":\"DE\",\"version\":\"1.0\"}}", "OnSetCustomRuleAgeInfoSuccess");
        assertFalse(custom.getBoolean("adultTag"));
        // Once the custom rule has set an age tag, a later setAgeInfo is refused with
        // SetAgeTagAlreadySet.
        assertEquals(CGError.SetAgeTagAlreadySet.getErrCode(), errorCode(play("CGMinorprivacyWrapper.setAgeInfo {\"ageTag\":2}", "OnSetAgeInfoCallback")));
        // An address without an @ fails with WrongEmail, while a well-formed one answers with no
        // error key.
        assertEquals(CGError.WrongEmail.getErrCode(), errorCode(play("CGMinorprivacyWrapper.sendAccreditEmail parent-at-example", "OnSendAccreditEmailCallback")));
        assertFalse(play("CGMinorprivacyWrapper.sendAccreditEmail parent@example.com", "OnSendAccreditEmailCallback").has("error"));
    }

    @Test
    public void ump() throws Exception {
        host.play("CGUMPWrapper.setDelegate");
        assertFalse(play("CGUMPWrapper.install", "OnUMPInitializeDelegate").has("error"));
        assertFalse(play("CGUMPWrapper.loadAndPresentUMPFormIfRequired", "OnLoadAndPresentUMPFormIfRequiredDelegate").has("error"));
        // The load-and-present step stores 1 under CGSDK_ump_display_status; 0 is the default when
        // the key is absent.
        assertEquals(1, LocalStorageUtils.retrieveInt(ContextConstantUtils.getActiveContext(), "CGSDK_ump_display_status", 0));
        assertFalse(play("CGUMPWrapper.showPrivacyOptionsForm", "OnUMPFormDisplayCompletedResult").has("error"));
    }
}
