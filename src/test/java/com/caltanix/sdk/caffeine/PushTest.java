/*
 * Exercises the SDK's push handling: token registration with a PushServer after login, messages
 * that arrive in the foreground and in the background, taps on posted notifications, and the
 * notification settings calls. setUp resets the statics by reflection, including CGCaffeine's
 * notificationListener, routes a BiCollector and the PushServer on the host's backend, rewrites
 * the config set to this run's port, sets the SDK delegate and installs. The Caffeine delegate and
 * the login are left to each test, because some tests vary which comes first. Push tracking
 * reaches the collector as the BI events delivered and open, and callbacks to the game are read
 * from GameHost.RECEIVED.
 */
package com.caltanix.sdk.caffeine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.provider.Settings;

import backend.BackendStandIn;
import backend.BiCollector;
import backend.PushServer;

import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.CGSdk;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.bi.CGSDKBiSession;
import com.google.firebase.messaging.FirebaseMessaging;

import host.GameHost;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * A host push command followed by the message JSON; the payload is a JSON text escaped inside
     * that JSON, so the game receives {"reward":"coins"} as a plain string.
     */
    private static final String FOREGROUND_PUSH = "push {\"campaign_id\":\"c-1\",\"push_id\":\"p-1\",\"title\":\"Back\",\"body\":\"Collect\",\"payload\":\"{\\\"reward\\\":\\\"coins\\\"}\"}";
    /**
     * A message of type full_left with a plain-text payload; the background tests expect it to be
     * posted with the banner layout.
     */
    private static final String BANNER_PUSH = "push {\"campaign_id\":\"c-2\",\"type\":\"full_left\",\"title\":\"Rush\",\"body\":\"Double pay\",\"payload\":\"rush\"}";

    private final GameHost host = new GameHost();
    private BiCollector collector;
    private PushServer pushServer;

    /** CGSdk, CGDataControl, CGBi and CGCaffeine keep their state in statics, which outlive a test. */
    private static void resetSdk() throws Exception {
        setStatic(CGSdk.class, "sdkInstalled", false);
        setStatic(CGSdk.class, "installing", false);
        setStatic(CGBi.class, "sendBiManager", null);
        setStatic(CGBi.class, "isSessionStarted", false);
        // Clears the listener, so a delegate set in an earlier test cannot receive this test's
        // messages.
        setStatic(CGCaffeine.class, "notificationListener", null);
        CGSDKBiSession.clearSessionId();
        CGDataControl.getEnabledModules().clear();
        CGDataControl.getPendingModules().clear();
        GameHost.RECEIVED.clear();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Installs with the stand-in's config set (its URLs on this run's port) and logs u1 in. */
    @Before
    public void setUp() throws Exception {
        resetSdk();
        host.start();
        collector = new BiCollector();
        pushServer = new PushServer();
        host.backend.route(BiCollector.PATH, collector);
        host.backend.route(PushServer.PATH, pushServer);
        String text = new String(Files.readAllBytes(Paths.get(BackendStandIn.CONFIG_SET_FILE)), StandardCharsets.UTF_8);
        // Every loopback URL in the file is moved to this run's backend port, so the SDK's BI
        // posts and push registrations reach the routes set up above.
        host.backend.setConfigSet(new JSONObject(text.replaceAll("http://127\\.0\\.0\\.1:\\d+", host.backend.baseUrl())));
        host.play("CGSdkWrapper.setDelegate");
        host.play("CGSdkWrapper.install sandbox");
        host.idle(1500);
    }

    @After
    public void tearDown() {
        host.backend.stop();
    }

    private void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        // The 5 s deadline is wall-clock time; on timeout the loop ends quietly, and received() or
        // the assertions report the failure.
        while (!condition.call() && System.currentTimeMillis() < end) {
            host.idle(50);
        }
        // Extra idle time, so follow-up work such as BI posts can finish after the condition
        // holds.
        host.idle(300);
    }

    /**
     * Matches by event name only and returns the raw bodies; callers read campaign_id and
     * app_focus under properties.
     */
    private List<JSONObject> pushEvents(String name) {
        return collector.events().stream().filter(e -> e.name().equals(name)).map(e -> e.body).collect(Collectors.toList());
    }

    private JSONObject received(String callback) throws Exception {
        // Matches the quoted callback name anywhere in the message text, and returns the first
        // message that matches.
        await(() -> GameHost.RECEIVED.stream().anyMatch(m -> m.contains("\"" + callback + "\"")));
        for (String message : GameHost.RECEIVED) {
            if (message.contains("\"" + callback + "\"")) {
                return new JSONObject(message);
            }
        }
        // Reached only when await timed out; every callback received is listed to help find the
        // problem.
        throw new AssertionError(callback + " not received: " + GameHost.RECEIVED);
    }

    @Test
    public void afterLoginTheTokenIsRegisteredSignedAndTheGameIsTold() throws Exception {
        host.play("CGCaffeineWrapper.setDelegate");
        host.play("CGSdkWrapper.logUserLogin u1");

        JSONObject ready = received("OnSdkPushRegisterReadyMessage");
        // getResult needs the token task to be complete already; the SDK must have registered this
        // same token.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertTrue(ready.getBoolean("isRegister"));
        assertEquals(token, ready.getString("pushToken"));
        // the push server took it: its signature check passed
        assertEquals(1, pushServer.registrations().size());
        JSONObject registration = pushServer.registrations().get(0);
        // The registration carries the logged-in user id and names gcm as the push type.
        assertEquals("u1", registration.getString("obterex_id"));
        assertEquals(token, registration.getString("push_token"));
        assertEquals("gcm", registration.getString("push_type"));
    }

    @Test
    public void aForegroundMessageGoesToTheGameAndIsReportedDeliveredAndOpen() throws Exception {
        host.play("CGCaffeineWrapper.setDelegate");
        host.play("CGSdkWrapper.logUserLogin u1");
        host.play(FOREGROUND_PUSH);

        JSONObject message = received("OnSdkReceiveNotificationMessage");
        // appState is 1 for a message in the foreground and 2 for a tapped notification from the
        // background, as the later test checks.
        assertEquals(1, message.getInt("appState"));
        assertEquals("{\"reward\":\"coins\"}", message.getString("message"));
        await(() -> pushEvents("delivered").size() == 1 && pushEvents("open").size() == 1);
        JSONObject open = pushEvents("open").get(0).getJSONObject("properties");
        assertEquals("c-1", open.getString("campaign_id"));
        assertTrue(open.getBoolean("app_focus"));
        assertEquals("c-1", pushEvents("delivered").get(0).getJSONObject("properties").getString("campaign_id"));
        // A foreground message goes only to the game; no system notification is posted.
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void aBackgroundMessageIsPostedWithTheCustomLayout() throws Exception {
        host.play("CGCaffeineWrapper.setDelegate");
        // Puts the game in the background before the message arrives, so the SDK posts a
        // notification instead of calling the game.
        host.play("background");
        host.play(BANNER_PUSH);

        assertEquals(1, shadowOf(notifications()).size());
        android.app.Notification posted = shadowOf(notifications()).getAllNotifications().get(0);
        // The custom layout is identified by the resource entry name of the notification's content
        // view.
        assertEquals("notification_banner_layout", RuntimeEnvironment.getApplication().getResources().getResourceEntryName(posted.contentView.getLayoutId()));
        assertEquals("com.teldavex.idlecourier", posted.getChannelId());
        // The game is not told when a background message arrives, only when it is tapped.
        assertFalse(GameHost.RECEIVED.stream().anyMatch(m -> m.contains("OnSdkReceiveNotificationMessage")));
        await(() -> pushEvents("delivered").size() == 1);
        // delivered is reported on arrival, but open only after a tap.
        assertTrue(pushEvents("open").isEmpty());
    }

    @Test
    public void aTappedPayloadWithoutADelegateIsSavedForTheNextSetDelegate() throws Exception {
        // No Caffeine delegate is set yet, so the tap below has no listener to reach.
        host.play("CGSdkWrapper.logUserLogin u1");
        host.play("background");
        host.play(BANNER_PUSH);
        host.play("tap");
        assertFalse(GameHost.RECEIVED.stream().anyMatch(m -> m.contains("OnSdkReceiveNotificationMessage")));

        // Setting the delegate hands over the payload saved from the earlier tap.
        host.play("CGCaffeineWrapper.setDelegate");
        JSONObject message = received("OnSdkReceiveNotificationMessage");
        assertEquals("rush", message.getString("message"));
        assertEquals(2, message.getInt("appState"));
        await(() -> pushEvents("open").size() == 1);
        // The open event records that the app lacked focus when the notification was tapped.
        assertFalse(pushEvents("open").get(0).getJSONObject("properties").getBoolean("app_focus"));
    }

    /** A tap while no activity of the game is current still reaches the delegate. */
    @Test
    public void aTapWithNoCurrentActivityReachesTheDelegate() throws Exception {
        host.play("CGCaffeineWrapper.setDelegate");
        host.play("background");
        host.play(BANNER_PUSH);
        // Leaves the SDK without a current activity at the moment of the tap.
        ContextConstantUtils.setCurrentActivity(null);
        host.play("tap");

        assertEquals("rush", received("OnSdkReceiveNotificationMessage").getString("message"));
    }

    @Test
    public void notificationSettings() throws Exception {
        host.play("CGCaffeineWrapper.setDelegate");
        host.play("CGCaffeineWrapper.getAppNotificationAuthorizationStatus");
        assertEquals(3, received("OnGetNotificationAuthorizationStatus").getInt("status"));
        shadowOf(notifications()).setNotificationsEnabled(false);
        // play returns the wrapper call's result, here false after notifications were turned off
        // in the shadow manager.
        assertEquals(false, host.play("CGCaffeineWrapper.isNotificationStatus"));

        // the host prints what the call started
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // System.out is swapped so the host's printout can be captured; finally restores it even
        // when play throws.
        System.setOut(new PrintStream(printed, true));
        try {
            host.play("CGCaffeineWrapper.showNotificationSettings");
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString(), printed.toString().contains("[android] started Intent { act=" + Settings.ACTION_APP_NOTIFICATION_SETTINGS));

        host.play("background");
        host.play(BANNER_PUSH);
        assertEquals(1, shadowOf(notifications()).size());
        // Clearing removes the banner posted just before, leaving the shadow manager empty.
        host.play("CGCaffeineWrapper.clearAllReceivedNotifications");
        assertEquals(0, shadowOf(notifications()).size());
    }

    /**
     * Looked up on each call, so every check reads the application's current NotificationManager.
     */
    private static NotificationManager notifications() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }
}
