/*
 * Plays the account wrapper calls as the game would and checks the callback messages and the
 * requests the passport backend recorded, across guest, email, email-code, mobile, social, token
 * and VIP-mall logins, binding, bind conflicts, session storage and expiry, and account-type
 * codes. setUp resets SDK statics, the received messages and the session singleton, installs
 * sandbox and then registers the account delegate. play sends one line, waits 700 ms and returns
 * the last new message of the wanted name, failing when none came; session and errorCode parse the
 * JSON text nested in a message.
 */
package com.caltanix.sdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import backend.PassportStandIn;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.unity3d.CGAccountWrapper;
import com.caltanix.sdk.utils.LocalStorageUtils;

import host.GameHost;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The account jobs through the wrapper, as the game calls them, against the passport stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * JUnit makes a new test instance per test, so each test gets its own GameHost.
     */
    private final GameHost host = new GameHost();

    /** A social module for these tests: its sign-in completes for a local account of the platform. */
    public static class SocialSignIn extends BaseModule {
        String uid = "u-1";

        @Override
        public void initialize(JSONObject config) {
        }

        @Override
        public void onSocialLogin(String socialType, CGCallback callback) {
            // JSONObject.put declares the checked JSONException, so a failure there answers the
            // callback with ErrorUnspecific rather than leaving it unanswered.
            try {
                callback.onSuccess(new JSONObject().put("uid", socialType + "-" + uid)
                        .put("access_token", "token-" + uid).put("name", "Player " + uid).put("email", ""));
            } catch (Exception e) {
                callback.onError(CGError.ErrorUnspecific);
            }
        }

        @Override
        public void onSocialUserUpdate(String socialType, CGCallback callback) {
            // A user update reuses the sign-in, so both report the same platform account for the
            // current uid.
            onSocialLogin(socialType, callback);
        }
    }

    @Before
    public void setUp() throws Exception {
        // SDK statics and received messages are cleared before the host starts, so nothing from an
        // earlier test is seen as an answer here.
        GameHost.resetSdk();
        GameHost.RECEIVED.clear();
        host.start();
        // the session singleton outlives a test: start each one logged out
        CGLoginSession.getInstance().clear();
        host.play("CGSdkWrapper.setDelegate");
        // The install gets 1.5 s to finish with the sandbox config before the account delegate is
        // registered.
        host.play("CGSdkWrapper.install sandbox");
        host.idle(1500);
        host.play("CGAccountWrapper.setDelegate");
    }

    @After
    public void tearDown() {
        host.backend.stop();
    }

    /** Plays the line, waits for the answers, and returns the last message named name. */
    private JSONObject play(String line, String name) throws Exception {
        // Messages before this index belong to earlier steps, so only those after it are searched,
        // and when two messages share the name the later one is returned.
        int from = GameHost.RECEIVED.size();
        host.play(line);
        host.idle(700);
        JSONObject found = null;
        for (String message : GameHost.RECEIVED.subList(from, GameHost.RECEIVED.size())) {
            JSONObject json = new JSONObject(message);
            if (name.equals(json.getString("callback_function_name"))) {
                found = json;
            }
        }
        // The failure text lists the new messages so the log shows what arrived instead.
        assertNotNull(line + " gave no " + name + ": " + GameHost.RECEIVED.subList(from, GameHost.RECEIVED.size()), found);
        return found;
    }

    /**
     * Counts every recorded get_account_info request since the backend started, so callers compare
     * counts taken before and after a step.
     */
    private int accountInfoRequests() {
        int count = 0;
        for (backend.BackendStandIn.Received received : host.backend.received()) {
            if (received.body.contains("method=get_account_info")) count++;
        }
        return count;
    }

    /**
     * The session field holds JSON text, so it is parsed a second time.
     */
    private static JSONObject session(JSONObject message) throws Exception {
        return new JSONObject(message.getString("session"));
    }

    private static int errorCode(JSONObject message) throws Exception {
        return new JSONObject(message.getString("error")).getInt("errorCode");
    }

    @Test
    public void guestLogin() throws Exception {
        // A login without an account type, and with no session cached yet, answers
        // UnknownAccountType; type 0 then logs in a guest.
        assertEquals(CGError.UnknownAccountType.getErrCode(), errorCode(play("CGAccountWrapper.login", "OnLoginError")));
        String fpid = session(play("CGAccountWrapper.login 0", "OnLoginSuccess")).getString("fpid");
        assertTrue((Boolean) host.play("CGAccountWrapper.isUserLoggedIn"));
        // a cached session logs in again after the passport confirms it
        assertEquals(fpid, session(play("CGAccountWrapper.login", "OnLoginSuccess")).getString("fpid"));
        host.play("CGAccountWrapper.logout");
        // the activity that setDelegate saw is gone, as after a recreation: the calls still run
        Field activity = CGAccountWrapper.class.getDeclaredField("activityWeakReference");
        activity.setAccessible(true);
        ((java.lang.ref.WeakReference<?>) activity.get(null)).clear();
        // A new express account has a different fpid from the guest created above.
        String newFpid = session(play("CGAccountWrapper.createNewExpressAccount", "OnLoginSuccess")).getString("fpid");
        assertNotEquals(fpid, newFpid);
        host.play("CGAccountWrapper.logout");
        play("CGAccountWrapper.loginGuestWithCustomGUID guest-42", "OnLoginSuccess");
        // The custom GUID reaches the backend as the guid parameter of express_signin.
        BackendLog last = BackendLog.last(host, "express_signin");
        assertEquals("guest-42", last.params.getString("guid"));
    }

    @Test
    public void accountInfoAndLogout() throws Exception {
        String fpid = session(play("CGAccountWrapper.login 0", "OnLoginSuccess")).getString("fpid");
        // The message field holds JSON text, parsed again to read fpid.
        JSONObject info = new JSONObject(play("CGAccountWrapper.getAccountInfo", "OnAccountInfoCallback").getString("message"));
        assertEquals(fpid, info.getString("fpid"));
        assertEquals(fpid, play("CGAccountWrapper.getBindSocialInfo", "OnGetBindInfoSuccess").getString("fpid"));
        play("CGAccountWrapper.logout", "OnLogout");
        assertFalse((Boolean) host.play("CGAccountWrapper.isUserLoggedIn"));
        // the logout holds at the next start: nothing is left to restore
        assertEquals("", LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "account_session", ""));
    }

    @Test
    public void emailAccount() throws Exception {
        // An address without a valid form is refused before the password is checked.
        assertEquals(CGError.EmailInvalid.getErrCode(), errorCode(play("CGAccountWrapper.registerWithEmail not-an-email secret123", "OnLoginError")));
        // The three-character password "123" is refused, while "secret123" below is accepted.
        assertEquals(CGError.PasswordLength.getErrCode(), errorCode(play("CGAccountWrapper.registerWithEmail ann@example.com 123", "OnLoginError")));
        String ann = session(play("CGAccountWrapper.registerWithEmail ann@example.com secret123", "OnLoginSuccess")).getString("fpid");
        host.play("CGAccountWrapper.logout");
        // Any login error is enough here; the wrong password must not log in.
        play("CGAccountWrapper.loginWithEmail ann@example.com wrong", "OnLoginError");
        assertEquals(ann, session(play("CGAccountWrapper.loginWithEmail ann@example.com secret123", "OnLoginSuccess")).getString("fpid"));
        host.play("CGAccountWrapper.logout");
        String guest = session(play("CGAccountWrapper.login 0", "OnLoginSuccess")).getString("fpid");
        // Binding an unused address keeps the guest's fpid.
        assertEquals(guest, session(play("CGAccountWrapper.bindEmail bob@example.com secret456", "OnBindAccountSuccess")).getString("fpid"));
        // ann's address already belongs to ann's account, so binding it to the guest gives
        // AccountBoundToOther.
        assertEquals(CGError.AccountBoundToOther.getErrCode(), errorCode(play("CGAccountWrapper.bindEmail ann@example.com secret456", "OnBindAccountError")));
        // The reset answers with the fpid of the account that owns the address.
        assertEquals(ann, play("CGAccountWrapper.resetPassword ann@example.com", "OnResetPasswordSuccess").getString("fpid"));
    }

    @Test
    public void emailCode() throws Exception {
        play("CGAccountWrapper.requestLoginEmailVerificationCode cat@example.com 6", "OnRequestLoginEmailVerificationCodeSuccess");
        // "000000" is not the issued code, so the login is refused.
        play("CGAccountWrapper.loginWithEmailCode cat@example.com 000000", "OnLoginError");
        // PassportStandIn.codeFor returns the code issued for that address.
        JSONObject cat = session(play("CGAccountWrapper.loginWithEmailCode cat@example.com " + PassportStandIn.codeFor("cat@example.com"), "OnLoginSuccess"));
        assertEquals("Email_Social", cat.getString("account_type"));
        host.play("CGAccountWrapper.logout");
        String guest = session(play("CGAccountWrapper.login 0", "OnLoginSuccess")).getString("fpid");
        play("CGAccountWrapper.requestBindEmailVerificationCode dan@example.com 6", "OnRequestBindEmailVerificationCodeSuccess");
        assertEquals(guest, session(play("CGAccountWrapper.bindWithEmailCode dan@example.com " + PassportStandIn.codeFor("dan@example.com"), "OnBindAccountSuccess")).getString("fpid"));
        play("CGAccountWrapper.requestBindOrLoginEmailVerificationCode eve@example.com 6", "OnRequestBindOrLoginEmailVerificationCodeSuccess");
        JSONObject bound = play("CGAccountWrapper.bindOrLoginWithEmailCode eve@example.com " + PassportStandIn.codeFor("eve@example.com"), "OnBindOrLoginSuccess");
        // eve's address had no account, so it is bound to the guest (isbind true) and the fpid
        // stays the guest's.
        assertTrue(bound.getBoolean("isbind"));
        assertEquals(guest, session(bound).getString("fpid"));
    }

    /** Binding an address that has its own account asks the game first; confirming switches to it. */
    @Test
    public void bindOrLoginConflictAsksBeforeSwitching() throws Exception {
        play("CGAccountWrapper.requestLoginEmailVerificationCode cat@example.com 6", "OnRequestLoginEmailVerificationCodeSuccess");
        String cat = session(play("CGAccountWrapper.loginWithEmailCode cat@example.com " + PassportStandIn.codeFor("cat@example.com"), "OnLoginSuccess")).getString("fpid");
        host.play("CGAccountWrapper.logout");
        String guest = session(play("CGAccountWrapper.login 0", "OnLoginSuccess")).getString("fpid");
        play("CGAccountWrapper.requestBindOrLoginEmailVerificationCode cat@example.com 6", "OnRequestBindOrLoginEmailVerificationCodeSuccess");
        // The address belongs to cat's account, so the game is asked first and the question
        // carries cat's fpid.
        JSONObject ask = play("CGAccountWrapper.bindOrLoginWithAgainConfirmLoginEmailCode cat@example.com " + PassportStandIn.codeFor("cat@example.com"), "OnBindOrLoginWithAgainConfirmEmail");
        assertEquals(cat, ask.getString("fpid"));
        // until the game confirms, the guest stays logged in
        assertEquals(guest, CGLoginSession.getInstance().getFpid());
        // Confirming with true switches to cat's account: isbind is false because this was a
        // login.
        JSONObject switched = play("CGAccountWrapper.emailAgainConfirmLogin true", "OnBindOrLoginSuccess");
        assertFalse(switched.getBoolean("isbind"));
        assertEquals(cat, session(switched).getString("fpid"));
    }

    @Test
    public void mobile() throws Exception {
        // The calling-code list reaches the game as JSON text that includes csc "82".
        assertTrue(play("CGAccountWrapper.countryCallingCode", "OnCountryCallingCodeSuccess").getString("message").contains("\"csc\":\"82\""));
        // The third argument is 0 here, before a register, and 1 below, before a password reset.
        play("CGAccountWrapper.sendSmsCode 5550100 1 0", "OnSendSmsCodeSuccess");
        // Issued SMS codes are keyed by calling code and number, such as "1-5550100".
        String code = PassportStandIn.codeFor("1-5550100");
        String fpid = session(play("CGAccountWrapper.registerMobile {\"mobile\":\"5550100\",\"csc\":\"1\",\"code\":\"" + code + "\",\"password\":\"pass1234\"}", "OnLoginSuccess")).getString("fpid");
        host.play("CGAccountWrapper.logout");
        play("CGAccountWrapper.sendSmsCode 5550100 1 1", "OnSendSmsCodeSuccess");
        // a wrong code reaches the game as the reset-mobile error with the passport's code
        JSONObject refused = play("CGAccountWrapper.resetMobilePassword {\"mobile\":\"5550100\",\"csc\":\"1\",\"code\":\"111111\",\"password\":\"newpass99\"}", "OnResetMobilePasswordError");
        assertEquals(1116, errorCode(refused));
        // The issued code resets the password and answers with the same fpid; the new password
        // then logs in.
        assertEquals(fpid, play("CGAccountWrapper.resetMobilePassword {\"mobile\":\"5550100\",\"csc\":\"1\",\"code\":\"" + code + "\",\"password\":\"newpass99\"}", "OnResetMobilePasswordSuccess").getString("fpid"));
        assertEquals(fpid, session(play("CGAccountWrapper.loginWithMobile 5550100 1 newpass99", "OnLoginSuccess")).getString("fpid"));
        host.play("CGAccountWrapper.logout");
        String guest = session(play("CGAccountWrapper.login 0", "OnLoginSuccess")).getString("fpid");
        play("CGAccountWrapper.sendSmsCode 1012345678 82 0", "OnSendSmsCodeSuccess");
        // Binding a number under calling code 82 keeps the guest's fpid.
        assertEquals(guest, session(play("CGAccountWrapper.bindMobile {\"mobile\":\"1012345678\",\"csc\":\"82\",\"code\":\"" + PassportStandIn.codeFor("82-1012345678") + "\",\"password\":\"pw123456\"}", "OnBindAccountSuccess")).getString("fpid"));
    }

    @Test
    public void socialLoginAndBind() throws Exception {
        SocialSignIn social = new SocialSignIn();
        // Enabling the module under "social" gives social sign-ins (login 2 below) something to
        // call.
        CGDataControl.putEnabledModule("social", social);
        // Account type 2 logs in with account_type "Facebook".
        JSONObject facebook = session(play("CGAccountWrapper.login 2", "OnLoginSuccess"));
        assertEquals("Facebook", facebook.getString("account_type"));
        assertEquals("fb:facebook-u-1", BackendLog.last(host, "login_with_sns").params.getString("platform_id"));
        host.play("CGAccountWrapper.logout");
        String guest = session(play("CGAccountWrapper.login 0", "OnLoginSuccess")).getString("fpid");
        // uid "u-2" is a platform account nobody owns yet, so bind 10 attaches it to the guest.
        social.uid = "u-2";
        assertEquals(guest, session(play("CGAccountWrapper.bind 10", "OnBindAccountSuccess")).getString("fpid"));
        // the Facebook account has its own fpid: the game is asked, and confirming switches to it
        social.uid = "u-1";
        String owner = facebook.getString("fpid");
        assertEquals(owner, play("CGAccountWrapper.BindOrLoginWithAgainConfirmLogin 2", "OnBindOrLoginWithAgainConfirm").getString("fpid"));
        // Until the game confirms, the guest stays logged in.
        assertEquals(guest, CGLoginSession.getInstance().getFpid());
        // The count is taken just before the confirmation so the check below sees only its
        // requests.
        int infoRequests = accountInfoRequests();
        assertEquals(owner, session(play("CGAccountWrapper.AgainConfirmLogin true", "OnBindOrLoginSuccess")).getString("fpid"));
        // the login that the bind falls back to fetches the account info once
        assertEquals(infoRequests + 1, accountInfoRequests());
        // The message is JSON text whose isVerify is true for the account now logged in.
        JSONObject verified = new JSONObject(play("CGAccountWrapper.verifyLoginAccountSocialBinding 2", "OnVerifyLoginAccountSocialBindingSuccess").getString("message"));
        assertTrue(verified.getBoolean("isVerify"));
        host.play("CGAccountWrapper.logout");
        // A PGS login with a custom GUID reports account_type "Googlepgs".
        assertEquals("Googlepgs", session(play("CGAccountWrapper.loginPGSWithCustomGUID g-7", "OnLoginSuccess")).getString("account_type"));
    }

    @Test
    public void tokenLoginAndVipMall() throws Exception {
        String fpid = session(play("CGAccountWrapper.loginWithToken hw-token-77 15", "OnLoginSuccess")).getString("fpid");
        JSONObject authorized = play("CGAccountWrapper.authorizeVipMallUser vm-session-5", "OnAuthorizeVipMallUserCallback");
        // A callback without an error field means the authorization succeeded.
        assertFalse(authorized.has("error"));
        // The set_session_info request carried the fpid of the token login.
        assertEquals(fpid, BackendLog.last(host, "/vipmall/set_session_info").params.getString("fpid"));
        host.play("CGAccountWrapper.logout");
        JSONObject refused = play("CGAccountWrapper.authorizeVipMallUser vm-session-5", "OnAuthorizeVipMallUserCallback");
        // After logout the same call answers UserNotLoggedIn.
        assertEquals(CGError.UserNotLoggedIn.getErrCode(), errorCode(refused));
    }

    /** An expired session is not a logged-in one; the stored session restores fpid, key and type. */
    @Test
    public void sessionExpiryAndRestore() throws Exception {
        JSONObject login = session(play("CGAccountWrapper.login 0", "OnLoginSuccess"));
        // The login writes the session as JSON text under "account_session".
        String stored = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "account_session", "");
        JSONObject storedJson = new JSONObject(stored);
        assertEquals(login.getString("fpid"), storedJson.getString("fpid"));
        // expire_on is in seconds, so milliseconds are divided by 1000 (5500 ms gives 5 s) before
        // comparing.
        assertTrue(storedJson.getLong("expire_on") > System.currentTimeMillis() / 1000L);

        // what the class does with the stored text at the next start (then the running session
        // is put back: the account code holds it)
        CGLoginSession running = CGLoginSession.getInstance();
        // Reflection reaches the private singleton field and jsonConvertObject, which replaces the
        // instance with one built from the stored text.
        Field instance = CGLoginSession.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Method restore = CGLoginSession.class.getDeclaredMethod("jsonConvertObject", String.class);
        restore.setAccessible(true);
        try {
            restore.invoke(null, stored);
            CGLoginSession restored = CGLoginSession.getInstance();
            assertEquals(login.getString("fpid"), restored.getFpid());
            assertEquals(login.getString("session_key"), restored.getSessionKey());
            assertEquals(CGAccountType.Express, restored.getAccountType());
            assertEquals(storedJson.getLong("expire_on"), restored.getExpireOn());
        } finally {
            // The running session goes back into the singleton even when a check fails, so the
            // checks below and the wrapper still see it.
            instance.set(null, running);
        }

        assertTrue((Boolean) host.play("CGAccountWrapper.isUserLoggedIn"));
        // An expiry one second in the past makes isUserLoggedIn false although the session object
        // is still held.
        running.setExpireOn(System.currentTimeMillis() / 1000L - 1);
        assertFalse((Boolean) host.play("CGAccountWrapper.isUserLoggedIn"));
    }

    /** The game's account-type codes name the same types as CGAccountType's own codes. */
    @Test
    public void accountTypeCodesAgree() {
        // Codes 0 to 26 are tried; those with no type, and Cache, are skipped.
        for (int code = 0; code <= 26; code++) {
            CGAccountType type = CGAccountType.fromAccountTypeInt(code);
            if (type == null || type == CGAccountType.Cache) {
                continue;
            }
            // Each code must map to the same type through the wrapper's string and back to the
            // same code.
            assertEquals("code " + code, type, CGAccountType.fromString(CGAccountWrapper.getAccountTypeFromInt(code)));
            assertEquals("code " + code, code, CGAccountType.fromAccountTypeInt(type));
        }
    }

    /** What the backend received last for a passport method or a path. */
    static class BackendLog {
        JSONObject params;

        /**
         * Parses each recorded body as a form, splitting pairs at the first '=' only, so
         * "guid=a=b" gives "a=b"; pairs with nothing before '=' are dropped. A request matches
         * when its path or its method parameter equals the argument; later matches overwrite
         * earlier ones, so the last request wins, and no match fails the test.
         */
        static BackendLog last(GameHost host, String methodOrPath) throws Exception {
            BackendLog log = null;
            for (backend.BackendStandIn.Received received : host.backend.received()) {
                JSONObject params = new JSONObject();
                for (String pair : received.body.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        params.put(java.net.URLDecoder.decode(pair.substring(0, eq), "UTF-8"), java.net.URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    }
                }
                if (methodOrPath.equals(received.path) || methodOrPath.equals(params.optString("method"))) {
                    log = new BackendLog();
                    log.params = params;
                }
            }
            assertNotNull("no request " + methodOrPath, log);
            return log;
        }
    }
}
