/*
 * Tests the SDK's BI pipeline end to end: the game calls CGBiWrapper and CGSdkWrapper through a
 * GameHost, a BiCollector routed on the host's backend takes the posts, and the test checks
 * accepted events, raw posts and the send queue the SDK stores. Each test resets the SDK's statics
 * by reflection, starts the host and routes the collector before any SDK call, then install()
 * feeds in a config set rewritten to this run's port and logs user u1 in. await alternates
 * condition checks with short host.idle calls, and Robolectric's looper clock is advanced directly
 * to reach the sender's retry delays without waiting in real time.
 */
package com.caltanix.sdk.bi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import backend.BackendStandIn;
import backend.BiCollector;

import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.CGSdk;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.bi.data.CGBiSendQueueBean;
import com.caltanix.sdk.utils.ObjectStorageUtils;

import host.GameHost;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BiTest {

    private final GameHost host = new GameHost();
    /**
     * Replaced in every setUp, so events from one test never show up in the next.
     */
    private BiCollector collector;

    /** CGSdk, CGDataControl and CGBi keep their state in statics, which outlive a Robolectric test. */
    private static void resetSdk() throws Exception {
        // Fields are looked up by their exact names; if a name does not match, getDeclaredField
        // throws and setUp fails before any test body runs.
        setStatic(CGSdk.class, "sdkInstalled", false);
        setStatic(CGSdk.class, "installing", false);
        setStatic(CGBi.class, "sendBiManager", null);
        setStatic(CGBi.class, "isSessionStarted", false);
        // Clears the session id, so a test that only logs in does not inherit a session from an
        // earlier test.
        CGSDKBiSession.clearSessionId();
        CGDataControl.getEnabledModules().clear();
        CGDataControl.getPendingModules().clear();
        GameHost.RECEIVED.clear();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // A null target works because each of these fields is static, and setAccessible lets the
        // test write private fields.
        field.set(null, value);
    }

    @Before
    public void setUp() throws Exception {
        resetSdk();
        host.start();
        collector = new BiCollector();
        // Routed before install and setDelegate, so even the SDK's first posts reach the
        // collector.
        host.backend.route(BiCollector.PATH, collector);
        host.play("CGSdkWrapper.setDelegate");
    }

    /** Installs with the stand-in's config set (its URLs on this run's port) and logs u1 in. */
    private void install(String biAppKey) throws Exception {
        String text = new String(Files.readAllBytes(Paths.get(BackendStandIn.CONFIG_SET_FILE)), StandardCharsets.UTF_8);
        JSONObject configSet = new JSONObject(text.replaceAll("http://127\\.0\\.0\\.1:\\d+", host.backend.baseUrl()));
        // With null the file's BI key is kept; any other key makes the SDK sign with a key the
        // collector does not know, which the 403 test relies on.
        if (biAppKey != null) {
            configSet.getJSONObject("bi").put("bi_app_key", biAppKey);
        }
        host.backend.setConfigSet(configSet);
        host.play("CGSdkWrapper.install sandbox");
        host.idle(1500);
        host.play("CGSdkWrapper.logUserLogin u1");
    }

    @After
    public void tearDown() {
        host.backend.stop();
    }

    /**
     * Runs the main looper until the condition holds (at most 5 s), then until the SDK has taken in
     * the answers.
     */
    private void await(Callable<Boolean> condition) throws Exception {
        // The 5 s deadline is wall-clock time; on timeout the loop just ends, and the caller's
        // assertions report the failure.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            host.idle(50);
        }
        // Runs 300 ms more even when the condition held at once, so the SDK can take in the
        // collector's answers before the test asserts.
        host.idle(300);
    }

    /** The game's and the session's events; the SDK's own sdk_collection stream is left aside. */
    private List<BiCollector.Event> events() {
        // Only accepted events are returned, because they come from the collector's list and not
        // from the raw posts.
        return collector.events().stream().filter(e -> !e.name().equals("sdk_collection")).collect(Collectors.toList());
    }

    private List<BiCollector.Event> awaitEvents(int n) throws Exception {
        await(() -> events().size() >= n);
        return events();
    }

    private List<String> names() {
        return events().stream().map(BiCollector.Event::name).collect(Collectors.toList());
    }

    private List<BackendStandIn.Received> posts() {
        // Counts every post to the BI path, refused and retried ones too, except those whose tag
        // ends in sdk_collection; a post without a tag counts as "" and is kept.
        return host.backend.received().stream().filter(r -> r.path.equals(BiCollector.PATH) && !r.query.getOrDefault("tag", "").endsWith("sdk_collection")).collect(Collectors.toList());
    }

    /** The event names of the posts the collector received, each once. */
    private List<String> postedNames() throws Exception {
        // Retries of the same event add no second entry, so the list keeps the order in which each
        // name was first posted.
        List<String> names = new ArrayList<>();
        for (BackendStandIn.Received post : posts()) {
            // optString yields "" for a body without an event field, so such posts add a single ""
            // entry.
            String name = new JSONObject(post.body).optString("event");
            if (!names.contains(name)) {
                names.add(name);
            }
        }
        return names;
    }

    @SuppressWarnings("unchecked")
    private List<String> storedQueue() throws Exception {
        List<String> elements = new ArrayList<>();
        // Reads the queue the SDK saved under "BiStorageQueue" and returns each bean's element
        // text, so the tests can inspect what survives a failed post.
        for (CGBiSendQueueBean bean : (Deque<CGBiSendQueueBean>) ObjectStorageUtils.readState(ContextConstantUtils.getActiveContext(), "BiStorageQueue")) {
            elements.add(bean.element);
        }
        return elements;
    }

    @Test
    public void traceEventPostsTheGamesEventSigned() throws Exception {
        install(null);
        host.play("CGBiWrapper.traceEvent level_up {\"level\": 3, \"outfit\": \"Custom Core\"}");
        BiCollector.Event event = awaitEvents(1).get(0);
        assertEquals("level_up", event.name());
        // The game's events go to the custom stream tag and not to the core one, which the session
        // test checks.
        assertEquals("idlecourier_custom", event.tag);
        assertEquals("u1", event.body.getString("user_id"));
        // the stream prefix is taken off the front only: the game's own text keeps its words
        assertEquals("Custom Core", event.body.getJSONObject("properties").getString("outfit"));
        assertEquals(3, event.body.getJSONObject("properties").getInt("level"));
    }

    @Test
    public void startGameServerStartsTheSessionAndReportsTheReferrer() throws Exception {
        install(null);
        host.play("CGSdkWrapper.startGameServer");
        List<BiCollector.Event> events = awaitEvents(2);
        assertEquals("session_start", events.get(0).name());
        assertEquals("idlecourier_core", events.get(0).tag);
        String sessionId = events.get(0).body.getString("session_id");
        // The message is the session id itself, so a failure shows the value that was received.
        assertTrue(sessionId, !sessionId.isEmpty());
        assertEquals("launched_gpstore", events.get(1).name());
        assertEquals(sessionId, events.get(1).body.getString("session_id"));
        // The launched_gpstore event carries the referrer of the activity the host launched, under
        // the log property.
        assertEquals(host.launch.get().getReferrer().toString(), events.get(1).body.getJSONObject("properties").getString("log"));
        assertTrue(CGBi.isIsSessionStarted());
    }

    @Test
    public void traceAdRevenueDateGoesToTheAdRevenueStream() throws Exception {
        install(null);
        host.play("CGBiWrapper.traceAdRevenueDate {\"AdUnit_format\": \"REWARDED\", \"publisher_revenue\": 0.0125, \"id\": \"ad-7\","
                + " \"currency\": \"USD\", \"network_name\": \"AppLovin\", \"ad_source\": \"max\"}");
        BiCollector.Event event = awaitEvents(1).get(0);
        assertEquals("ad_revdata", event.name());
        assertEquals("cg_ad_revdata", event.tag);
        JSONObject properties = event.body.getJSONObject("properties");
        assertEquals(0.0125, properties.getDouble("publisher_revenue"), 0);
        assertEquals("REWARDED", properties.getString("AdUnit_format"));
        assertEquals("AppLovin", properties.getString("network_name"));
    }

    @Test
    public void aMalformedJsonIsRefused() throws Exception {
        install(null);
        // the game gets no error back: the call returns, and nothing is queued or posted
        assertNull(host.play("CGBiWrapper.traceEvent level_up {\"level\": 3"));
        host.play("CGBiWrapper.traceEvent level_up {\"level\": 4}");
        awaitEvents(1);
        // A single post shows that the malformed event was neither sent nor retried.
        assertEquals(1, posts().size());
        assertEquals(4, events().get(0).body.getJSONObject("properties").getInt("level"));
        assertTrue(storedQueue().isEmpty());
    }

    @Test
    public void eventsArePostedOneAtATimeInTheOrderTheyCame() throws Exception {
        install(null);
        for (int i = 1; i <= 5; i++) {
            host.play("CGBiWrapper.traceEvent step_" + i + " {}");
        }
        awaitEvents(5);
        assertEquals(List.of("step_1", "step_2", "step_3", "step_4", "step_5"), names());
        assertTrue(storedQueue().isEmpty());
    }

    @Test
    public void aFailedEventIsKeptAndResentAheadOfLaterOnes() throws Exception {
        install(null);
        // The collector answers the next post with 500, so the first event fails.
        collector.answerNext(500);
        host.play("CGBiWrapper.traceEvent first {}");
        host.play("CGBiWrapper.traceEvent second {}");
        await(() -> !posts().isEmpty());
        // the collector failed: nothing accepted, both events kept in the stored queue, and the
        // second one waits behind the first
        assertTrue(events().isEmpty());
        // Only one post was made: the second event is not tried while the first one waits for a
        // retry.
        assertEquals(1, posts().size());
        List<String> stored = storedQueue();
        assertEquals(2, stored.size());
        // Stored elements are the text form of the queued events, for a game event beginning with
        // "Custom{" and holding the event name in quotes.
        assertTrue(stored.get(0), stored.get(0).startsWith("Custom{") && stored.get(0).contains("\"first\""));
        // the sender tries again 30 s later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        awaitEvents(2);
        assertEquals(List.of("first", "second"), names());
        assertTrue(storedQueue().isEmpty());
    }

    @Test
    public void anEventRefusedWith403IsDropped() throws Exception {
        // the game's key differs from the one the collector knows: every signature is refused
        install("another-key");
        host.play("CGBiWrapper.traceEvent first {}");
        host.play("CGBiWrapper.traceEvent second {}");
        // Waits until the second event has been tried and the queue is empty, which means both
        // refusals have been handled.
        await(() -> postedNames().contains("second") && storedQueue().isEmpty());
        // both were tried and refused; neither is kept, and neither is sent again
        assertEquals(List.of("first", "second"), postedNames());
        assertTrue(storedQueue().isEmpty());
        int tries = posts().size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        host.idle(500);
        // After the clock has moved on by 60 s, the post count has not changed, so a refused event
        // is never sent again.
        assertEquals(tries, posts().size());
        assertTrue(events().isEmpty());
    }

    @Test
    public void closingTheGameWithoutAStartedSessionSendsNoSessionEnd() throws Exception {
        install(null);
        // logged in (so a session id exists) but startGameServer never came
        host.launch.pause().stop().destroy();
        host.idle(500);
        host.play("CGBiWrapper.traceEvent after_close {}");
        awaitEvents(1);
        // Only after_close arrives, so closing without startGameServer sent no session event, and
        // sending still works after the close.
        assertEquals(List.of("after_close"), names());
    }
}
