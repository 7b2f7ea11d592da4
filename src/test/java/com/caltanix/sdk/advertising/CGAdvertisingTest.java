/*
 * Plays the advertising wrapper's install, load, show, preload, app-open and debug-screen calls
 * against an SDK installed in sandbox mode. Results are checked through the callback names and
 * their order in GameHost.RECEIVED, and through the BI posts the backend received. The class
 * resets the SDK's static state itself through reflection, moves the process lifecycle to
 * ON_CREATE, points the config at this run's port, and then installs the SDK and the advertising
 * module. messages keeps only advertising callbacks, those with ad_platform or ad_duty, and names
 * and last both read from that filtered list. Platform codes 2 and 4 are installed; other codes
 * are refused.
 */
package com.caltanix.sdk.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import backend.BackendStandIn;

import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.CGSdk;
import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.bi.CGSDKBiSession;

import host.GameHost;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The advertising jobs as the game plays them through CGAdvertisingUnityWrapper (2 AdMob, 4 MAX). */
@RunWith(RobolectricTestRunner.class)
public class CGAdvertisingTest {

    /**
     * Ad unit ids played in the load, preload, show and app-open lines; each test passes the same
     * id to its load, check and show calls.
     */
    private static final String ADMOB_INTERSTITIAL = "ca-app-pub-3940256099942544/1033173712";
    private static final String ADMOB_REWARDED = "ca-app-pub-3940256099942544/5224354917";
    private static final String ADMOB_OPEN = "ca-app-pub-3940256099942544/9257395921";
    private static final String MAX_REWARDED = "0f1e2d3c4b5a6978";

    private final GameHost host = new GameHost();

    /** CGSdk, CGDataControl and CGBi keep their state in statics, which outlive a Robolectric test. */
    private static void resetSdk() throws Exception {
        // Fields are named as strings, so a renamed field fails here with NoSuchFieldException
        // rather than at compile time.
        setStatic(CGSdk.class, "sdkInstalled", false);
        setStatic(CGSdk.class, "installing", false);
        setStatic(CGBi.class, "sendBiManager", null);
        setStatic(CGBi.class, "isSessionStarted", false);
        CGSDKBiSession.clearSessionId();
        CGDataControl.getEnabledModules().clear();
        CGDataControl.getPendingModules().clear();
        // RECEIVED is cleared with the rest so that messages(0) only sees this test's callbacks.
        GameHost.RECEIVED.clear();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared on the class itself, not inherited ones.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // The target is null because every field set here is static.
        field.set(null, value);
    }

    @Before
    public void setUp() throws Exception {
        resetSdk();
        // the process reaches ON_CREATE, as androidx.startup's provider makes it in an app (Robolectric
        // leaves ProcessLifecycleOwner unattached)
        if (ProcessLifecycleOwner.get().getLifecycle().getCurrentState() == Lifecycle.State.INITIALIZED) {
            // init is a static, non-public method taking a Context, so it is reached by
            // reflection.
            Method init = ProcessLifecycleOwner.class.getDeclaredMethod("init", Context.class);
            init.setAccessible(true);
            init.invoke(null, RuntimeEnvironment.getApplication());
        }
        host.start();
        // config_set.json with its stand-in URLs on this run's port
        String text = new String(Files.readAllBytes(Paths.get(BackendStandIn.CONFIG_SET_FILE)), StandardCharsets.UTF_8);
        host.backend.setConfigSet(new JSONObject(text.replaceAll("http://127\\.0\\.0\\.1:\\d+", host.backend.baseUrl())));
        host.play("CGSdkWrapper.setDelegate");
        host.play("CGSdkWrapper.install sandbox");
        host.idle(1500);
        host.play("CGAdvertisingUnityWrapper.setDelegate");
        // The install with no platform code sets up the configured adapters, which report
        // onAdvertisingInited; the idle lets them finish.
        host.play("CGAdvertisingUnityWrapper.install");
        host.idle(500);
    }

    @After
    public void tearDown() {
        host.backend.stop();
    }

    /** The messages the game's advertising callback got, from the given index on. */
    private List<JSONObject> messages(int from) throws Exception {
        List<JSONObject> messages = new ArrayList<>();
        // The loop walks a copy of RECEIVED rather than the live list.
        for (String text : new ArrayList<>(GameHost.RECEIVED).subList(from, GameHost.RECEIVED.size())) {
            JSONObject message = new JSONObject(text);
            // Only messages carrying ad_platform or ad_duty are advertising callbacks; the SDK's
            // other messages are dropped.
            if (message.has("ad_platform") || message.has("ad_duty")) messages.add(message);
        }
        return messages;
    }

    private List<String> names(int from) throws Exception {
        List<String> names = new ArrayList<>();
        for (JSONObject message : messages(from)) names.add(message.getString("callback_function_name"));
        return names;
    }

    private JSONObject last(String name) throws Exception {
        JSONObject found = null;
        // Searches from index 0, keeps the last match, and returns null when there is none.
        for (JSONObject message : messages(0)) if (message.getString("callback_function_name").equals(name)) found = message;
        return found;
    }

    @Test
    public void installReportsEachAdapterAndRefusesAPlatformWithoutModule() throws Exception {
        List<JSONObject> inited = new ArrayList<>();
        for (JSONObject message : messages(0)) if (message.getString("callback_function_name").equals("onAdvertisingInited")) inited.add(message);
        assertTrue(inited.stream().anyMatch(m -> m.optString("ad_platform").equals("AdmobAd")));
        assertTrue(inited.stream().anyMatch(m -> m.optString("ad_platform").equals("MaxAd")));
        assertTrue((Boolean) host.play("CGAdvertisingUnityWrapper.isModuleInstalled 2"));
        assertTrue((Boolean) host.play("CGAdvertisingUnityWrapper.isModuleInstalled 4"));
        // Platform code 3 has no module installed.
        assertFalse((Boolean) host.play("CGAdvertisingUnityWrapper.isModuleInstalled 3"));

        // Installing code 3 explicitly fails with platform ToponAd and error 3100.
        host.play("CGAdvertisingUnityWrapper.install 3");
        host.idle(300);
        JSONObject fail = last("onAdvertisingFail");
        assertEquals("ToponAd", fail.getString("ad_platform"));
        assertEquals(3100, new JSONObject(fail.getString("error")).getInt("errorCode"));
    }

    @Test
    public void adsLoadThenShowOnlyAfterLoginWithRewardAndRevenueToBi() throws Exception {
        // Arguments are platform, ad type and unit id; type 1 goes with the interstitial unit and
        // type 0 with the rewarded units.
        host.play("CGAdvertisingUnityWrapper.loadAd 2 1 " + ADMOB_INTERSTITIAL);
        host.play("CGAdvertisingUnityWrapper.loadAd 4 0 " + MAX_REWARDED);
        host.play("CGAdvertisingUnityWrapper.loadAd 2 0 not-an-admob-unit");
        host.play("CGAdvertisingUnityWrapper.loadAd 9 1 " + ADMOB_INTERSTITIAL);
        host.idle(300);
        // a unit id the service refuses (3107), an unknown platform code (3101)
        List<Integer> loadErrors = new ArrayList<>();
        for (JSONObject message : messages(0)) {
            if (message.getString("callback_function_name").equals("onAdFailedToLoad")) loadErrors.add(new JSONObject(message.getString("error")).getInt("errorCode"));
        }
        // Exactly two load failures are expected, so the two good loads must not have failed.
        assertTrue(loadErrors.toString(), loadErrors.containsAll(List.of(3107, 3101)) && loadErrors.size() == 2);
        assertTrue((Boolean) host.play("CGAdvertisingUnityWrapper.isAdLoaded 2 1 " + ADMOB_INTERSTITIAL));
        assertTrue((Boolean) host.play("CGAdvertisingUnityWrapper.isAdLoaded 4 0 " + MAX_REWARDED));
        // A unit whose load was refused does not count as loaded.
        assertFalse((Boolean) host.play("CGAdvertisingUnityWrapper.isAdLoaded 2 0 not-an-admob-unit"));

        // before a login the show is refused
        host.play("CGAdvertisingUnityWrapper.showAd 2 1 " + ADMOB_INTERSTITIAL);
        assertEquals(3110, new JSONObject(last("onAdFailedToShow").getString("error")).getInt("errorCode"));

        // The user login and game server start that the show requires; the 500 ms idle lets both
        // settle.
        host.play("CGSdkWrapper.logUserLogin u1");
        host.play("CGSdkWrapper.startGameServer");
        host.idle(500);
        int from = GameHost.RECEIVED.size();
        host.play("CGAdvertisingUnityWrapper.showAd 2 1 " + ADMOB_INTERSTITIAL);
        host.idle(300);
        // An interstitial shows and closes with no reward callback in between.
        assertEquals(List.of("onAdShown", "onAdClosed"), names(from));

        from = GameHost.RECEIVED.size();
        host.play("CGAdvertisingUnityWrapper.showAd 4 0 " + MAX_REWARDED);
        host.idle(300);
        assertEquals(List.of("onAdShown", "onRewarded", "onAdClosed"), names(from));
        // Index 1 is the onRewarded message, per the order just asserted.
        JSONObject rewarded = messages(from).get(1);
        assertEquals(10.0, rewarded.getDouble("amount"), 0);
        assertEquals("coins", rewarded.getString("name"));

        // shown once: showing again before a new load is refused
        from = GameHost.RECEIVED.size();
        host.play("CGAdvertisingUnityWrapper.showAd 4 0 " + MAX_REWARDED);
        host.idle(300);
        // The MAX ad was consumed by its show, so without a new load only a failure comes back.
        assertEquals(List.of("onAdFailedToShow"), names(from));

        // the deprecated rewarded calls
        host.play("CGAdvertisingUnityWrapper.loadAd 2 0 " + ADMOB_REWARDED);
        host.idle(300);
        assertTrue((Boolean) host.play("CGAdvertisingUnityWrapper.isRewardAdLoaded 2 " + ADMOB_REWARDED));
        from = GameHost.RECEIVED.size();
        // A longer idle is given here for the whole show, reward and close sequence to arrive.
        host.play("CGAdvertisingUnityWrapper.showRewardAd 2 " + ADMOB_REWARDED);
        host.idle(1500);
        assertEquals(List.of("onAdShown", "onRewarded", "onAdClosed"), names(from));

        // each paid show reached BI as ad_revdata
        long revenueEvents = host.backend.received().stream()
                .filter(r -> r.path.equals("/log") && r.body.contains("ad_revdata")).count();
        assertTrue("ad_revdata posts: " + revenueEvents, revenueEvents >= 3);
    }

    @Test
    public void preloadedRewardedAdsShowUntilTheBufferRunsOut() throws Exception {
        host.play("CGSdkWrapper.logUserLogin u1");
        int from = GameHost.RECEIVED.size();
        // The last argument is the buffer size. An empty unit id is refused with 3104 at once, so
        // no idle is needed before reading the failure.
        host.play("CGAdvertisingUnityWrapper.preloadAd 2 0 \"\" 2");
        assertEquals(3104, new JSONObject(last("onAdFailedToPreload").getString("error")).getInt("errorCode"));

        host.play("CGAdvertisingUnityWrapper.preloadAd 2 0 " + ADMOB_REWARDED + " 1");
        host.idle(300);
        // Names start from the earlier index, so the empty-id failure comes first, ahead of the
        // successful preload with buffer size 1.
        assertEquals(List.of("onAdFailedToPreload", "onAdPreloaded"), names(from));
        assertTrue((Boolean) host.play("CGAdvertisingUnityWrapper.hasPreAdLoaded 2 0 " + ADMOB_REWARDED));

        from = GameHost.RECEIVED.size();
        host.play("CGAdvertisingUnityWrapper.showPreAd 2 0 " + ADMOB_REWARDED);
        host.idle(300);
        // the only buffered ad is taken: the buffer reports it ran out, and refills
        assertEquals(List.of("onAdPreloadedExhaustedForPreloadID", "onAdShown", "onRewarded", "onAdPreloaded", "onAdClosed"), names(from));

        // MAX has no preloading
        host.play("CGAdvertisingUnityWrapper.preloadAd 4 0 " + MAX_REWARDED + " 2");
        // Platform 4 rejects preloading with 3101, the same code as an unknown platform.
        assertEquals(3101, new JSONObject(last("onAdFailedToPreload").getString("error")).getInt("errorCode"));
    }

    @Test
    public void theAppOpenAdChosenIsLoadedAndShownAtTheNextStart() throws Exception {
        host.play("CGSdkWrapper.logUserLogin u1");
        // useOpenAd only records the choice; nothing loads until the app-open function is built.
        host.play("CGAdvertisingUnityWrapper.useOpenAd true " + ADMOB_OPEN);
        // the next start: the process builds the app-open function afresh
        int from = GameHost.RECEIVED.size();
        // The constructor is not public; building the function through reflection plays the next
        // start, which loads and shows the chosen ad.
        Constructor<?> constructor = Class.forName("com.caltanix.sdk.advertising.admob.AdmobOpenFunction").getDeclaredConstructor();
        constructor.setAccessible(true);
        constructor.newInstance();
        host.idle(500);
        List<JSONObject> messages = messages(from);
        List<String> names = names(from);
        assertTrue(names.toString(), names.containsAll(List.of("onAdLoaded", "onAdShown", "onAdClosed")));
        assertEquals("OpenAd", messages.get(names.indexOf("onAdShown")).getString("ad_duty"));
        assertEquals(ADMOB_OPEN, messages.get(names.indexOf("onAdShown")).getString("adunitId"));
        // The app-open ad is shown exactly once per start.
        assertEquals(1, names.stream().filter("onAdShown"::equals).count());
    }

    @Test
    public void theAdServicesScreensOpen() throws Exception {
        // The debug screens are reported on standard output, so it is captured; finally restores
        // it even when a call throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            host.play("CGAdvertisingUnityWrapper.ShowMaxDebuggerTool");
            host.play("CGAdvertisingUnityWrapper.admobTestSuit");
            host.idle(300);
        } finally {
            System.setOut(out);
        }
        String screens = printed.toString();
        // Each platform prints its own screen line, so both must appear in the captured output.
        assertTrue(screens, screens.contains("[max] mediation debugger screen"));
        assertTrue(screens, screens.contains("[admob] ad inspector screen"));
    }
}
