/*
 * Checks how the RUM sender queues, retries and orders events by routing the collector path
 * through a handler that counts attempts on game events and answers 500 to the first failures of
 * them. The SDK's own events skip the count, so they neither use up the failures nor show up in
 * accepted. setUp installs only after the route is in place and saves the device's network info,
 * which connected uses to go offline and back; tearDown reconnects before stopping the backend.
 * Retry delays run on the main looper, so tests advance Robolectric's clock with idleFor.
 */
package com.caltanix.sdk.rum;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import backend.BackendStandIn;
import backend.RumCollector;

import com.caltanix.sdk.unity3d.CGRumWrapper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RumStorageSmartTest {

    private final RumHost rum = new RumHost();
    /** Events the collector accepted, in order; the first `failures` requests are answered 500. */
    private final List<String> accepted = Collections.synchronizedList(new ArrayList<>());
    /**
     * Counts every game-event request, failed ones included.
     */
    private final AtomicInteger attempts = new AtomicInteger();
    /**
     * volatile because the route handler reads it while tests change it mid-test.
     */
    private volatile int failures;
    private NetworkInfo online;

    @Before
    public void setUp() throws Exception {
        rum.start();
        RumCollector collector = new RumCollector();
        rum.host.backend.route(RumCollector.PATH, request -> {
            // The whole body is parsed as one JSON object, so this route expects a single event
            // per request.
            String event = new JSONObject(request.body).getString("event");
            // the SDK's own events (its log lines and requests) go through untouched
            if (event.equals("server_log") || event.equals("service_monitorin") || event.equals("app_foreground")) {
                return collector.answer(request);
            }
            // With failures = 2, the first two game-event requests get 500 and the third onward go
            // to the collector.
            if (attempts.incrementAndGet() <= failures) {
                return new BackendStandIn.Answer(500, "{}");
            }
            BackendStandIn.Answer answer = collector.answer(request);
            // Only events the collector answered with 200 count as accepted.
            if (answer.status == 200) {
                accepted.add(event);
            }
            return answer;
        });
        rum.install("sandbox");
        // Saved before any test disconnects, so connected(true) can restore exactly this network
        // info.
        online = manager().getActiveNetworkInfo();
    }

    @After
    public void tearDown() {
        connected(true);
        rum.stop();
    }

    private static ConnectivityManager manager() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private void connected(boolean connected) {
        // A null active network info is what puts the device offline for the SDK.
        shadowOf(manager()).setActiveNetworkInfo(connected ? online : null);
    }

    /** Lets the quick retries run: the sender posts each one 0.1 s later on the main looper. */
    private void idleThroughQuickRetries() {
        // Six rounds of 0.1 s of looper time plus a real wait cover the first send and five quick
        // retries.
        for (int i = 0; i < 6; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            rum.host.idle(300);
        }
    }

    @Test
    public void aFailedSendIsRetriedAndTheQueueKeepsItsOrder() throws Exception {
        failures = 2;
        rum.host.play("CGRumWrapper.trackEvent first");
        rum.host.play("CGRumWrapper.trackEvent second");
        idleThroughQuickRetries();

        // first fails twice and then succeeds, which is three attempts, and second takes one more,
        // 4 in all; second waits behind first, so the order holds.
        assertEquals(Arrays.asList("first", "second"), accepted);
        assertEquals(4, attempts.get());
    }

    @Test
    public void eventsTracedBackToBackAreAllSentInTheirOrder() throws Exception {
        List<String> traced = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            traced.add("burst_" + i);
            // Called directly with no wait in between, so the ten events queue up back to back.
            CGRumWrapper.trackEvent("burst_" + i);
        }
        rum.host.idle(1500);

        assertEquals(traced, accepted);
    }

    @Test
    public void afterFiveQuickRetriesTheSenderWaitsFiveMinutes() throws Exception {
        failures = Integer.MAX_VALUE;
        rum.host.play("CGRumWrapper.trackEvent lost_for_now");
        idleThroughQuickRetries();
        // One first send plus five quick retries, all answered 500, makes 6.
        assertEquals(6, attempts.get());

        failures = 0;
        // Four minutes of looper time bring no new attempt; the fifth minute below does.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        rum.host.idle(500);
        assertEquals(6, attempts.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        rum.host.idle(1000);
        assertEquals(Collections.singletonList("lost_for_now"), accepted);
    }

    @Test
    public void eventsTracedOfflineAreKeptAndSentFirstOnceOnline() throws Exception {
        connected(false);
        rum.host.play("CGRumWrapper.trackEvent offline_one");
        rum.host.play("CGRumWrapper.trackEvent offline_two");
        rum.host.idle(500);
        // While offline nothing was posted at all.
        assertEquals(0, attempts.get());

        connected(true);
        // The first event tracked once online goes out behind the two kept events, in the order
        // they were tracked.
        rum.host.play("CGRumWrapper.trackEvent online");
        rum.host.idle(1000);
        assertEquals(Arrays.asList("offline_one", "offline_two", "online"), accepted);
    }
}
