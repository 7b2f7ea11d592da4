/*
 * Plays the social jobs the way a game does: GameHost lines call the account, Facebook and
 * achievements wrappers, and "result" lines answer the sign-in, share or permission screen the SDK
 * opened, with the Android result codes -1 for success and 0 for a cancel, optionally naming an
 * account file. setUp resets the SDK statics, the Facebook helper's initialized flag, the device's
 * Facebook login and the saved login session before installing in sandbox, so each test starts
 * with nobody logged in. The play helper collects the callbacks that arrive after its lines and
 * returns the last one with the wanted name.
 */
package com.caltanix.sdk.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.social.BaseSocialHelper;
import com.caltanix.sdk.social.facebook.CGFacebookHelper;
import com.caltanix.sdk.account.CGLoginSession;

import com.facebook.Profile;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;

import host.GameHost;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The social jobs (Play Games, Google, Facebook) through the wrappers, as the game plays them, against the backend and sign-in stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SocialJobsTest {

    /**
     * Facebook user ids of the test accounts: ada.json logs in as ADA and ben.json as BEN, while
     * CLEO only receives a game request.
     */
    private static final String ADA = "10210000000000101";
    private static final String BEN = "10210000000000202";
    private static final String CLEO = "10210000000000303";

    private final GameHost host = new GameHost();

    @Before
    public void setUp() throws Exception {
        GameHost.resetSdk();
        GameHost.RECEIVED.clear();
        // the Facebook helper is a singleton that an earlier test's game may have set up: set up afresh, as in a new process
        Field facebookReady = BaseSocialHelper.class.getDeclaredField("helperInitialized");
        facebookReady.setAccessible(true);
        facebookReady.set(CGFacebookHelper.getInstance(), false);
        // no Facebook user is signed in on the device
        LoginManager.getInstance().logOut();
        host.start();
        // clear is private, so it is called by reflection to drop a session left by an earlier
        // test.
        java.lang.reflect.Method clear = CGLoginSession.class.getDeclaredMethod("clear");
        clear.setAccessible(true);
        clear.invoke(CGLoginSession.getInstance());
        host.play("CGSdkWrapper.setDelegate");
        host.play("CGSdkWrapper.install sandbox");
        host.idle(1500);
        host.play("CGAccountWrapper.setDelegate");
        host.play("CGFacebookWrapper.setDelegate");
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
            // Each line gets 700 ms, so a screen opened by one line is up before the result line
            // answers it.
            host.idle(700);
        }
        JSONObject found = null;
        // the answer may come late on a busy machine: wait up to ten seconds for it
        for (int waited = 0; found == null && waited < 10000; waited += 200) {
            // Everything since from is scanned again each round, so the last matching message
            // wins.
            for (String message : GameHost.RECEIVED.subList(from, GameHost.RECEIVED.size())) {
                JSONObject json = new JSONObject(message);
                if (name.equals(json.getString("callback_function_name"))) {
                    found = json;
                }
            }
            if (found == null) {
                host.idle(200);
            }
        }
        assertNotNull(String.join(" / ", lines) + " gave no " + name, found);
        return found;
    }

    private static JSONObject session(JSONObject message) throws Exception {
        // The session is a JSON string inside the message and is parsed again.
        return new JSONObject(message.getString("session"));
    }

    @Test
    public void loginBindAndBindOrLogin() throws Exception {
        // Play Games: the login signs the device's player in
        JSONObject pgs = session(play("OnLoginSuccess", "CGAccountWrapper.login 17"));
        assertEquals("Googlepgs", pgs.getString("account_type"));
        // For a synchronous wrapper call, host.play returns the wrapper's return value.
        assertTrue((Boolean) host.play("CGAccountWrapper.canGoogleSilentLogin"));
        host.play("CGAccountWrapper.logout");

        // Google: backing out of the sign-in screen is an error, picking an account logs in with it
        JSONObject cancelled = play("OnLoginError", "CGAccountWrapper.login 10", "result 0");
        // result 0 backs out of the sign-in screen, which comes back as GoogleSignInUserCancel.
        assertEquals(CGError.GoogleSignInUserCancel.getErrCode(), new JSONObject(cancelled.getString("error")).getInt("errorCode"));
        JSONObject google = session(play("OnLoginSuccess", "CGAccountWrapper.login 10", "result -1 examples/social/google_account.json"));
        assertEquals("Google", google.getString("account_type"));
        assertEquals("104857392017465538291", google.getString("sns_id"));
        host.play("CGAccountWrapper.logout");

        // a guest binds a Google account of its own; Play Games' player belongs to another fpid:
        // bind-or-login asks, and confirming switches to it
        String guest = session(play("OnLoginSuccess", "CGAccountWrapper.login 0")).getString("fpid");
        // Binding keeps the guest's fpid instead of switching accounts.
        assertEquals(guest, session(play("OnBindAccountSuccess", "CGAccountWrapper.bind 10", "result -1 examples/social/google_account_2.json")).getString("fpid"));
        // The Play Games player is already bound to the fpid from the first login, so the SDK asks
        // for confirmation and names that fpid.
        assertEquals(pgs.getString("fpid"), play("OnBindOrLoginWithAgainConfirm", "CGAccountWrapper.BindOrLoginWithAgainConfirmLogin 17").getString("fpid"));
        // Confirming with true logs in to that other fpid.
        assertEquals(pgs.getString("fpid"), session(play("OnBindOrLoginSuccess", "CGAccountWrapper.AgainConfirmLogin true")).getString("fpid"));
    }

    @Test
    public void achievements() throws Exception {
        // The achievement calls run against the Play Games player, so a type 17 login comes first.
        play("OnLoginSuccess", "CGAccountWrapper.login 17");
        host.play("CGGoogleAchievementsWrapper.setDelegate");
        play("OnUnlockAchievementsImmediateSuccess", "CGGoogleAchievementsWrapper.unlockAchievementsImmediate CgkIvN3a_first_delivery");
        // An unknown achievement id fails instead of being ignored.
        play("OnUnlockAchievementsImmediateFailed", "CGGoogleAchievementsWrapper.unlockAchievementsImmediate CgkIvN3a_no_such");
        play("OnIncrementAchievementsImmediateFailed", "CGGoogleAchievementsWrapper.incrementAchievementsImmediate CgkIvN3a_first_delivery 1");
        play("OnRevealAchievementsImmediateSuccess", "CGGoogleAchievementsWrapper.revealAchievementsImmediate CgkIvN3a_secret_route");
        assertTrue(play("OnSetStepsAchievementsImmediateSuccess", "CGGoogleAchievementsWrapper.setStepsAchievementsImmediate CgkIvN3a_hundred_parcels 100").getBoolean("lockState"));
        org.json.JSONArray loaded = new org.json.JSONArray(play("OnLoadAchievementsSuccess", "CGGoogleAchievementsWrapper.loadAchievements").getString("achievements"));
        assertEquals(3, loaded.length());
        // Achievements load in a fixed order; index 1 is hundred_parcels, which shows the 100
        // steps set above.
        JSONObject parcels = loaded.getJSONObject(1);
        assertEquals("CgkIvN3a_hundred_parcels", parcels.getString("achievementId"));
        assertEquals(100, parcels.getInt("currentSteps"));
        assertEquals(1.0, parcels.getDouble("progress"), 0.0);
        assertEquals("g08310557201448312345", parcels.getJSONObject("player").getString("playerId"));
        assertEquals(1, loaded.getJSONObject(2).getInt("state"));
        play("OnShowAchievementsSuccess", "CGGoogleAchievementsWrapper.showAchievements");
    }

    private JSONObject loginAs(String file) throws Exception {
        // Login type 2 is Facebook; the result line names the account file to sign in with.
        return new JSONObject(play("OnLoginSuccess", "CGAccountWrapper.login 2", "result -1 examples/facebook/" + file).getString("session"));
    }

    private static int errorCode(JSONObject message) throws Exception {
        // The error field is a JSON string and is parsed again to read errorCode.
        return new JSONObject(message.getString("error")).getInt("errorCode");
    }

    @Test
    public void facebookLogin() throws Exception {
        JSONObject session = loginAs("ada.json");
        assertEquals("Facebook", session.getString("account_type"));
        assertEquals(ADA, session.getString("sns_id"));
        host.play("CGAccountWrapper.logout");
        // Logging in again with the same Facebook account gives back the same fpid.
        assertEquals(session.getString("fpid"), loginAs("ada.json").getString("fpid"));
    }

    @Test
    public void facebookShare() throws Exception {
        loginAs("ada.json");
        // The post id starts with the poster's user id and an underscore.
        assertTrue(play("OnShareSuccess", "CGFacebookWrapper.shareLink https://share.example/idlecourier", "result -1").getString("post_id").startsWith(ADA + "_"));
        // a picture through the share-image host and a short link
        play("OnShareSuccess", "CGFacebookWrapper.shareMultipleLink 0 examples/facebook/parcel.png Title Content Payload", "result -1");
        // a friend opens that link from Facebook: its payload
        host.play("open https://share.example/lnkaaa?fbclid=IwAR0");
        // getPayload returns the payload given when that link was shared.
        assertEquals("Payload", play("onGetPayloadSuccess", "CGFacebookWrapper.getPayload").getString("payload"));
        File big = new File(RuntimeEnvironment.getApplication().getFilesDir(), "big.png");
        // 1048577 bytes is one byte over 1 MiB (1048576).
        Files.write(big.toPath(), new byte[1048577]);
        // No result line follows: the oversized image is refused with CGErrorUploadImgTooBig
        // without a share screen being answered.
        JSONObject refused = play("OnShareError", "CGFacebookWrapper.shareMultipleLink 0 " + big + " Title Content Payload");
        assertEquals(CGError.CGErrorUploadImgTooBig.getErrCode(), errorCode(refused));
    }

    @Test
    public void facebookUserDataAndFriends() throws Exception {
        // before any login the friends' fpids are refused as not logged in
        assertEquals(CGError.FacebookNotLoggedIn.getErrCode(), errorCode(play("OnGetFacebookGetGameFriendsFpidError", "CGFacebookWrapper.getFpUsersByFBFriends")));
        // BEN's account logs in first so that it has an fpid for the friends lookup later.
        String benFpid = loginAs("ben.json").getString("fpid");
        host.play("CGAccountWrapper.logout");
        loginAs("ada.json");
        JSONObject user = new JSONObject(play("OnGetUserDataSuccess", "CGFacebookWrapper.getUserData").getString("message"));
        assertEquals(ADA, user.getString("uid"));
        assertTrue(user.getString("pic").startsWith("https://pictures.example/ada.png"));
        // Of the two game friends, only BEN comes back from the fpid lookup, paired with the fpid
        // from BEN's earlier login.
        assertEquals(2, new JSONArray(play("OnGetGameFriendsSuccess", "CGFacebookWrapper.getGameFriends").getString("message")).length());
        JSONArray fpUsers = new JSONArray(play("OnGetFacebookGetGameFriendsFpid", "CGFacebookWrapper.getFpUsersByFBFriends").getString("message"));
        assertEquals(1, fpUsers.length());
        assertEquals(BEN, fpUsers.getJSONObject(0).getString("id"));
        assertEquals(benFpid, fpUsers.getJSONObject(0).getString("fpid"));
    }

    @Test
    public void facebookPictureWithoutProfile() throws Exception {
        loginAs("ada.json");
        // With no current Profile the picture URL still comes from the account; it must then equal
        // the bare picture URL, where the profile case above only checks a prefix.
        Profile.setCurrentProfile(null);
        JSONObject user = new JSONObject(play("OnGetUserDataSuccess", "CGFacebookWrapper.getUserData").getString("message"));
        assertEquals("https://pictures.example/ada.png", user.getString("pic"));
    }

    @Test
    public void facebookRequestsAndPermissions() throws Exception {
        loginAs("ada.json");
        // The message is quoted so that it stays one argument; the last argument is the
        // recipient's id, returned as a one-element platform_ids array.
        JSONObject sent = play("OnSendGameRequestSuccess", "CGFacebookWrapper.sendGameRequestWithPlatformId \"Your parcel is waiting\" " + CLEO, "result -1");
        assertEquals(new JSONArray().put(CLEO).toString(), sent.getString("platform_ids"));
        // user_link is not granted at login; asking for it and answering -1 grants it, so
        // hasPermission then returns true.
        assertFalse((Boolean) host.play("CGFacebookWrapper.hasPermission user_link"));
        assertEquals("user_link", play("OnFacebookAskPermissionSuccess", "CGFacebookWrapper.askPermission user_link", "result -1").getString("message"));
        assertTrue((Boolean) host.play("CGFacebookWrapper.hasPermission user_link"));
        // result 0 declines the permission, which gives the fail callback.
        play("OnFacebookAskPermissionFail", "CGFacebookWrapper.askPermission user_gender", "result 0");
    }

    @Test
    public void facebookEvents() throws Exception {
        // Counting from the current size of AppEventsLogger.events() leaves out events logged by
        // earlier tests.
        int from = AppEventsLogger.events().size();
        host.play("CGFacebookWrapper.logEvent level_up {\"level\":3}");
        host.play("CGFacebookWrapper.logPurchase 4.99 USD {\"sku\":\"gems_100\"}");
        List<String> logged = AppEventsLogger.events().subList(from, AppEventsLogger.events().size()).stream()
                .map(String::valueOf).collect(Collectors.toList());
        // logPurchase becomes fb_mobile_purchase with the amount in _valueToSum and the currency
        // in fb_currency, merged with the given parameters.
        assertEquals(List.of("level_up {level=3}", "fb_mobile_purchase {_valueToSum=4.99, fb_currency=USD, sku=gems_100}"), logged);
    }
}
