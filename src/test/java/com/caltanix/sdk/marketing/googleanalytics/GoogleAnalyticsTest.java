/*
 * Checks the Google Analytics wrapper against the FirebaseAnalytics instance for the Robolectric
 * application, covering the game's events, user properties and collection switch. setUp resets
 * CGSdk's install flags, the helper's Firebase reference, CGDataControl's module lists and the
 * received list, then installs in sandbox. Each test plays wrapper lines and reads what was
 * recorded straight from FirebaseAnalytics. The persisted collection choice is read back from
 * local storage.
 */
package com.caltanix.sdk.marketing.googleanalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.CGSdk;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.google.firebase.analytics.FirebaseAnalytics;

import host.GameHost;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GoogleAnalyticsTest {

    private final GameHost host = new GameHost();

    /** CGSdk and the helper keep their state in statics, which outlive a Robolectric test. */
    private static void resetSdk() throws Exception {
        // Both install flags go false so the install in setUp runs again instead of seeing an
        // earlier test's state.
        for (String name : new String[]{"sdkInstalled", "installing"}) {
            Field field = CGSdk.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, false);
        }
        // Clearing the helper's Firebase reference keeps this test's install from reusing the one
        // an earlier test left.
        Field analytics = CGGoogleanalyticsHelper.class.getDeclaredField("mFirebaseAnalytics");
        analytics.setAccessible(true);
        analytics.set(CGGoogleanalyticsHelper.getInstance(), null);
        // Emptying both module sets lets install load the adapters from the config again.
        CGDataControl.getEnabledModules().clear();
        CGDataControl.getPendingModules().clear();
        GameHost.RECEIVED.clear();
    }

    @Before
    public void setUp() throws Exception {
        resetSdk();
        host.start();
        host.play("CGSdkWrapper.setDelegate");
        host.play("CGSdkWrapper.install sandbox");
        host.idle(1500);
    }

    @After
    public void tearDown() {
        host.backend.stop();
    }

    /**
     * Looked up on each call; the tests read recorded events, user properties and the collection
     * flag from it.
     */
    private static FirebaseAnalytics firebase() {
        return FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void theGamesEventsAndUserPropertiesReachFirebase() throws Exception {
        host.play("CGGoogleAnalyticsWrapper.setUserProperties {\"vip_level\": 3, \"server\": \"s3\"}");
        host.play("CGGoogleAnalyticsWrapper.traceEvent level_up {\"level\": 4, \"hero\": \"knight\"}");

        // install loaded the google_analytics adapter from the config, so nothing was dropped
        List<FirebaseAnalytics.Event> events = firebase().getEvents();
        // Exactly one event, since the user-property call records none.
        assertEquals(1, events.size());
        assertEquals("level_up", events.get(0).name);
        // level was sent as a JSON number and reads back as an int from the params Bundle, while
        // vip_level 3 is stored as the string "3".
        assertEquals(4, events.get(0).params.getInt("level"));
        assertEquals("knight", events.get(0).params.getString("hero"));
        assertEquals("3", firebase().getUserProperties().get("vip_level"));
        assertEquals("s3", firebase().getUserProperties().get("server"));
        // the game hears nothing back but the install
        assertEquals(1, GameHost.RECEIVED.size());
    }

    @Test
    public void collectionTurnedOffStaysOff() throws Exception {
        host.play("CGGoogleAnalyticsWrapper.setAnalyticsCollectionEnabled false");
        // The event is played after collection is switched off, so it must not be recorded.
        host.play("CGGoogleAnalyticsWrapper.traceEvent shop_open {}");

        assertFalse(firebase().isCollectionEnabled());
        assertTrue(firebase().getEvents().isEmpty());
        // the choice kept for the next launch is the one the game made
        assertFalse(LocalStorageUtils.retrieveBoolean(RuntimeEnvironment.getApplication(), CGGoogleanalyticsHelper.KEY_ANALYTICS_ENABLE, true));

        host.play("CGGoogleAnalyticsWrapper.setAnalyticsCollectionEnabled true");
        host.play("CGGoogleAnalyticsWrapper.traceEvent shop_open {}");
        assertEquals(1, firebase().getEvents().size());
        // Read with default false, so this only passes if true was actually written, just as the
        // earlier read with default true needs a written false.
        assertTrue(LocalStorageUtils.retrieveBoolean(RuntimeEnvironment.getApplication(), CGGoogleanalyticsHelper.KEY_ANALYTICS_ENABLE, false));
    }
}
