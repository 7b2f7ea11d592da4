/*
 * Runs the account removal flow end to end through the game's wrapper calls: the status reported
 * after login, the list of social types usable for verification, identity checks, emailed removal
 * codes, removal, revoke, and the China edition's revoke dialog. setUp rewrites the loopback URLs
 * in config_set.json to this run's backend port, resets the login and removal singletons, and
 * installs the SDK; each test logs in itself. facebookWithList signs in through a registered
 * social module, then fetches bind info, removal status and the verifiable list, in that order.
 * removeFacebook builds on that state to request an email code and remove the account with it.
 * IS_CHINA is static and is restored in tearDown.
 */
package com.caltanix.sdk.account.removal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import backend.BackendStandIn;
import backend.PassportStandIn;

import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.AccountJobsTest;
import com.caltanix.sdk.account.CGLoginSession;
import com.caltanix.sdk.account.removal.global.CGRemoveAccountManager;
import com.caltanix.sdk.utils.ResourceUtils;

import host.GameHost;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The account removal jobs through CGRemoveAccountWrapper, as the game calls them, against the passport stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RemovalJobsTest {

    private final GameHost host = new GameHost();

    @Before
    public void setUp() throws Exception {
        GameHost.resetSdk();
        GameHost.RECEIVED.clear();
        host.start();
        // config_set.json's stand-in URLs on this run's port
        String configSet = new String(Files.readAllBytes(Paths.get(BackendStandIn.CONFIG_SET_FILE)), StandardCharsets.UTF_8);
        host.backend.setConfigSet(new JSONObject(configSet.replaceAll("http://127\\.0\\.0\\.1:\\d+", host.backend.baseUrl())));
        // the singletons outlive a test: start each one logged out, with no removal state
        Method clear = CGLoginSession.class.getDeclaredMethod("clear");
        clear.setAccessible(true);
        clear.invoke(CGLoginSession.getInstance());
        // The removal manager is a singleton too, so a removal left pending by one test would
        // otherwise change the statuses another test sees.
        CGRemoveAccountManager.getInstance().reset();
        host.play("CGSdkWrapper.setDelegate");
        host.play("CGSdkWrapper.install sandbox");
        host.idle(1500);
        host.play("CGAccountWrapper.setDelegate");
        // Both delegates are set but no login happens here, so statusAfterLoginAndOnRequest can
        // catch the status callback the login itself triggers.
        host.play("CGRemoveAccountWrapper.setRemoveAccountDelegate");
    }

    @After
    public void tearDown() {
        // The revoke test sets this static flag, so resetting it here keeps later tests off the
        // China edition even if that test fails midway.
        ContextConstantUtils.IS_CHINA = false;
        host.backend.stop();
    }

    /** Plays the line, waits for the answers, and returns the last message named name. */
    private JSONObject play(String line, String name) throws Exception {
        int from = GameHost.RECEIVED.size();
        host.play(line);
        host.idle(700);
        // last is shared with tests that act without play, such as the dialog click, which record
        // their own start index.
        return last(from, name);
    }

    private static JSONObject last(int from, String name) throws Exception {
        JSONObject found = null;
        for (String message : GameHost.RECEIVED.subList(from, GameHost.RECEIVED.size())) {
            JSONObject json = new JSONObject(message);
            if (name.equals(json.getString("callback_function_name"))) {
                found = json;
            }
        }
        assertNotNull("no " + name + ": " + GameHost.RECEIVED.subList(from, GameHost.RECEIVED.size()), found);
        return found;
    }

    private static int errorCode(JSONObject message) throws Exception {
        return new JSONObject(message.getString("error")).getInt("errorCode");
    }

    private String guestLogin() throws Exception {
        // The fpid is nested in the session field, which is JSON text inside the message.
        return new JSONObject(play("CGAccountWrapper.login 0", "OnLoginSuccess").getString("session")).getString("fpid");
    }

    /** A Facebook account (the social module signs in), with Facebook verifiable and in the list. */
    private String facebookWithList() throws Exception {
        // Registering SocialSignIn as the enabled social module gives login type 2 something to
        // sign in through.
        CGDataControl.putEnabledModule("social", new AccountJobsTest.SocialSignIn());
        // Only the types in this list can be used to verify a removal.
        CGDataControl.setVerifiableSocialTypeList(new ArrayList<>(Arrays.asList("facebook", "google")));
        String fpid = new JSONObject(play("CGAccountWrapper.login 2", "OnLoginSuccess").getString("session")).getString("fpid");
        // the bound list comes with the account's bind info
        play("CGAccountWrapper.getBindSocialInfo", "OnGetBindInfoSuccess");
        // a removal starts from the status the passport gave
        play("CGRemoveAccountWrapper.requestAccountRemovalStatus", "OnRequestAccountRemovalStatusCallback");
        // Of the two codes asked for, only Facebook comes back, as the display name inside a JSON
        // array string.
        JSONObject list = play("CGRemoveAccountWrapper.requestAvailableSocialList [2,10]", "OnRequestValidSocialListCallback");
        assertEquals("[\"Facebook\"]", list.getString("typeList"));
        return fpid;
    }

    /** Asks for a removal code to the address and removes the Facebook account with it. */
    private void removeFacebook(String fpid, String email) throws Exception {
        // The code is requested for the same address the removal then sends, since the code is
        // checked against that address.
        play("CGRemoveAccountWrapper.requestDeleteAccountEmailVerificationCode {\"region\":0,\"account_type\":2,\"email\":\"" + email + "\",\"codeLength\":6}",
                "OnRequestDeleteAccountEmailVerificationCodeCallback");
        // PassportStandIn.codeFor gives the code issued for this address, so the removal passes
        // the email check.
        JSONObject removed = play("CGRemoveAccountWrapper.removeAccount {\"region\":0,\"account_type\":2,\"fpid\":\"" + fpid + "\",\"email\":\"" + email
                + "\",\"emailCode\":\"" + PassportStandIn.codeFor(email) + "\"}", "OnRemoveAccountCallback");
        assertFalse(removed.toString(), removed.has("error"));
        // Status 2 follows a removal; it is 1 after a plain login.
        assertEquals(2, removed.getInt("accountRemoveGeneralStatus"));
    }

    @Test
    public void statusAfterLoginAndOnRequest() throws Exception {
        int from = GameHost.RECEIVED.size();
        String fpid = guestLogin();
        // No request is played: the status callback arrives on its own as part of the login.
        JSONObject afterLogin = last(from, "OnRequestAccountRemovalStatusCallback");
        assertEquals(fpid, afterLogin.getString("fpid"));
        assertEquals(1, afterLogin.getInt("accountRemoveGeneralStatus"));
        JSONObject asked = play("CGRemoveAccountWrapper.requestAccountRemovalStatus", "OnRequestAccountRemovalStatusCallback");
        assertFalse(asked.has("error"));
        assertEquals(1, asked.getInt("accountRemoveGeneralStatus"));
    }

    @Test
    public void availableSocialListKeepsVerifiableBoundTypes() throws Exception {
        facebookWithList();
        // without a verifiable type among those asked for, the list is refused
        assertEquals(3805, errorCode(play("CGRemoveAccountWrapper.requestAvailableSocialList [17]", "OnRequestValidSocialListCallback")));
    }

    @Test
    public void verifyThroughTheSocialLogin() throws Exception {
        String fpid = facebookWithList();
        // account_type 2 verifies through the social login set up above, with no email code.
        JSONObject verified = play("CGRemoveAccountWrapper.verifyUserIdentity {\"region\":0,\"account_type\":2}", "OnVerifyUserIdentityCallback");
        JSONObject info = new JSONObject(verified.getString("removalAccountInfo"));
        assertEquals(fpid, info.getString("fpid"));
        // the account type goes back as the code the game sends
        assertEquals(2, info.getInt("account_type"));
        // the request's info, as the verification writes it out, reads back as the same type
        assertEquals(2, new JSONObject(accountremoval.EmailCodeInfo.fromJson("{\"region\":0,\"account_type\":2}").toJson()).getInt("account_type"));
        // with a social type to verify with, a guest-style check is refused
        assertEquals(1230, errorCode(play("CGRemoveAccountWrapper.verifyUserIdentity {\"region\":0,\"account_type\":0}", "OnVerifyUserIdentityCallback")));
    }

    @Test
    public void emailCodeGoesToTheAddress() throws Exception {
        String fpid = facebookWithList();
        JSONObject sent = play("CGRemoveAccountWrapper.requestDeleteAccountEmailVerificationCode {\"region\":0,\"account_type\":2,\"email\":\"fay@example.com\",\"codeLength\":6}",
                "OnRequestDeleteAccountEmailVerificationCodeCallback");
        JSONObject info = new JSONObject(sent.getString("removalAccountInfo"));
        assertEquals("fay@example.com", info.getString("email"));
        assertEquals(fpid, info.getString("fpid"));
    }

    @Test
    public void removeAccountThenStatusAndTiming() throws Exception {
        String fpid = facebookWithList();
        // a removal for another account's fpid is refused before any request
        JSONObject other = play("CGRemoveAccountWrapper.removeAccount {\"region\":0,\"account_type\":2,\"fpid\":\"999999\",\"email\":\"fay@example.com\",\"emailCode\":\"1\"}", "OnRemoveAccountCallback");
        // 999999 is not the logged-in account's fpid, so the request is refused with 3806, and the
        // dummy code is never checked.
        assertEquals(3806, errorCode(other));
        removeFacebook(fpid, "fay@example.com");
        // The status read back after the removal agrees with the one the removal callback
        // reported.
        assertEquals(2, play("CGRemoveAccountWrapper.requestAccountRemovalStatus", "OnRequestAccountRemovalStatusCallback").getInt("accountRemoveGeneralStatus"));
        JSONObject timing = new JSONObject((String) host.play("CGRemoveAccountWrapper.GetAccountRemovalDetailInfo"));
        // Right after the removal the remaining time equals the full delay, both 15.
        assertEquals(15, timing.getInt("delayTime"));
        assertEquals(15, timing.getInt("surplusTime"));
    }

    @Test
    public void revokeAndTheRevokeDialog() throws Exception {
        String fpid = facebookWithList();
        removeFacebook(fpid, "fay@example.com");
        JSONObject revoked = play("CGRemoveAccountWrapper.revokeAccountRemoval", "OnRevokeAccountRemovalCallback");
        assertFalse(revoked.has("error"));
        // A revoke puts the status back to 1, as after a plain login.
        assertEquals(1, revoked.getInt("accountRemoveGeneralStatus"));
        // With nothing pending, a second revoke is refused with 3803.
        assertEquals(3803, errorCode(play("CGRemoveAccountWrapper.revokeAccountRemoval", "OnRevokeAccountRemovalCallback")));
        // the China edition's dialog: its revoke button withdraws a pending removal
        removeFacebook(fpid, "fay@example.com");
        // The flag must be set before ShowRevokeAccountView, which reads it to decide which view
        // to show.
        ContextConstantUtils.IS_CHINA = true;
        host.play("CGRemoveAccountWrapper.ShowRevokeAccountView");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        int from = GameHost.RECEIVED.size();
        // The button is found by its resource name through ResourceUtils, as the dialog's own
        // layout names it.
        TextView revoke = dialog.findViewById(ResourceUtils.getId(dialog.getContext(), "right_tv"));
        revoke.performClick();
        // The host idle lets the revoke request finish; idling the main looper then runs the
        // dismissal and toast posted to the UI thread.
        host.idle(700);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, last(from, "OnRevokeAccountRemovalCallback").getInt("accountRemoveGeneralStatus"));
        assertFalse(dialog.isShowing());
        assertEquals("账号注销已撤回!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void continueDeleteProcessIsNotImplemented() throws Exception {
        String fpid = guestLogin();
        host.play("CGRemoveAccountWrapper.setRemoveProcessObserver");
        host.play("CGRemoveAccountWrapper.setupUserCenterConfig {}");
        // Process step 0 is answered with the logged-in fpid and error 1202, not with a UI step.
        JSONObject answer = play("CGRemoveAccountWrapper.continueDeleteAccountProcess {\"deleteAccountProcess\":0}", "OnUserAccountDeleteProcessUICallback");
        assertEquals(fpid, answer.getString("fpid"));
        assertEquals(1202, errorCode(answer));
    }
}
