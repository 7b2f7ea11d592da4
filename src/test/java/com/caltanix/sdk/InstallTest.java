/*
 * Runs the SDK install through GameHost against a local BackendStandIn and checks what the game is
 * told: success from a fetched config, an error when the config request is refused, how the
 * environment name is chosen, the cached-config fallback, crash-report output, module lookup by
 * callApi and a module held back until login. Each test starts from a reset SDK, because install
 * state lives in statics, with the delegate registered; install plays the wrapper call, waits 1.5
 * s and returns the newest message the game received.
 */
package com.caltanix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import backend.BackendStandIn;

import com.caltanix.sdk.probe.CGProbe;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;

import host.GameHost;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstallTest {

    private final GameHost host = new GameHost();

    /** CGSdk keeps its install state in statics, which outlive a Robolectric test. */
    private static void resetSdk() throws Exception {
        GameHost.resetSdk();
        // CGProbe is a singleton, so the needs-login flag set by aModuleThatNeedsLoginWaitsForIt
        // would otherwise carry into the next test.
        CGProbe.getInstance().setNeedsLogin(false);
        // install returns the last received message, so a leftover message from an earlier test
        // would be mistaken for this install's answer.
        GameHost.RECEIVED.clear();
    }

    @Before
    public void setUp() throws Exception {
        resetSdk();
        host.start();
        host.play("CGSdkWrapper.setDelegate");
    }

    @After
    public void tearDown() {
        // Only the backend is stopped; when aRefusedConfigReachesInstallError swaps in a new
        // backend, this stops whichever one host.backend then holds.
        host.backend.stop();
    }

    /**
     * Returns null when no message arrived within the wait; callers that pass it to new JSONObject
     * then throw and fail the test.
     */
    private String install(String environment) throws Exception {
        host.play("CGSdkWrapper.install " + environment);
        host.idle(1500);
        return GameHost.RECEIVED.isEmpty() ? null : GameHost.RECEIVED.get(GameHost.RECEIVED.size() - 1);
    }

    private List<String> configRequests() {
        // Bodies of all /config requests in arrival order, so get(0) is the first install's
        // request.
        return host.backend.received().stream().filter(r -> r.path.equals("/config")).map(r -> r.body).collect(Collectors.toList());
    }

    @Test
    public void installReachesSuccessFromTheStandInsConfig() throws Exception {
        String message = install("sandbox");
        assertEquals("OnSdkInstallSuccess", new JSONObject(message).getString("callback_function_name"));
        assertTrue((Boolean) host.play("CGSdkWrapper.isSdkInstalled"));
        // the config request was signed and asked for the sandbox config of game 1001
        String body = configRequests().get(0);
        assertTrue(body, body.contains("environment=sandbox") && body.contains("game_id=1001"));
        // the CDN bootstrap came first, and named the config host
        List<String> paths = host.backend.received().stream().map(r -> r.path).collect(Collectors.toList());
        // indexOf gives -1 for a missing path, so the first check proves the CDN request happened;
        // with paths [/cdn/fpcs, /config] the checks read 0 >= 0 and 0 < 1.
        assertTrue(paths.toString(), paths.indexOf("/cdn/fpcs") >= 0 && paths.indexOf("/cdn/fpcs") < paths.indexOf("/config"));
    }

    @Test
    public void aRefusedConfigReachesInstallError() throws Exception {
        // The new backend reuses the old port so the SDK's requests still reach it, but it holds a
        // different key for game 1001 in sandbox, so the signed config request is refused.
        int port = Uri.parse(host.backend.baseUrl()).getPort();
        host.backend.stop();
        host.backend = new BackendStandIn(port, Collections.singletonMap("sandbox", Collections.singletonMap("1001", "another-key"))).start();
        JSONObject message = new JSONObject(install("sandbox"));
        assertEquals("OnSdkInstallError", message.getString("callback_function_name"));
        // The error field is JSON text and is parsed again to compare its errorCode with
        // InvalidConfigRequestData.
        assertEquals(CGError.InvalidConfigRequestData.getErrCode(), new JSONObject(message.getString("error")).getInt("errorCode"));
        assertFalse((Boolean) host.play("CGSdkWrapper.isSdkInstalled"));
    }

    @Test
    public void onlyProductionInAnyCaseSelectsProduction() throws Exception {
        // answered by the backend, which checks the request with the production key
        assertEquals("OnSdkInstallSuccess", new JSONObject(install("PRODUCTION")).getString("callback_function_name"));
        assertEquals("production", RuntimeConstantsUtils.getEnvironment());
        assertTrue(configRequests().get(0).contains("environment=production"));
        // The environment is held in statics, so the SDK is reset before the second install;
        // "prod" is not the full word and falls back to sandbox.
        resetSdk();
        install("prod");
        assertEquals("sandbox", RuntimeConstantsUtils.getEnvironment());
    }

    @Test
    public void theLoginAndAReportedExceptionReachCrashlytics() throws Exception {
        install("sandbox");
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // System.out is captured with autoflush because the crash-report lines are printed there;
        // the finally puts the real stream back even when a call throws.
        System.setOut(new PrintStream(printed, true));
        try {
            host.play("CGSdkWrapper.logUserLogin u1");
            host.play("CGSdkWrapper.reportExceptionToCrashlytics NullReferenceException \"at Courier.Deliver ()\"");
        } finally {
            System.setOut(out);
        }
        String text = printed.toString();
        assertTrue(text, text.contains("[firebase] crashlytics user id u1"));
        assertTrue(text, text.contains("[firebase] crashlytics custom key cg_sdk_version = " + ContextConstantUtils.getSdkVersion()));
        // The reported exception name becomes the message of an Exception and the stack text
        // becomes a Throwable set as its cause.
        assertTrue(text, text.contains("[firebase] crashlytics non-fatal java.lang.Exception: NullReferenceException, caused by java.lang.Throwable: at Courier.Deliver ()"));
    }

    @Test
    public void aCachedConfigIsUsedWhenTheServerCannotBeReached() throws Exception {
        install("sandbox");
        // The test relies on the first install's stored config set surviving resetSdk, so the
        // second install can fall back to it once the backend stops.
        resetSdk();
        // the backend stops answering: the stored config set of the same game, environment and
        // version is used
        host.backend.stop();
        String message = install("sandbox");
        assertEquals("OnSdkInstallSuccess", new JSONObject(message).getString("callback_function_name"));
    }

    @Test
    public void callApiTakesExactlyModuleDotMethod() throws Exception {
        // A config set with a "probe" entry makes install enable the probe module.
        host.backend.setConfigSet(new JSONObject().put("probe", new JSONObject()));
        install("sandbox");
        // "Probe.ping" resolves although the module key is "probe", while a name with no dot, one
        // with two dots, or an unknown module gives null.
        assertEquals("pong", CGDataControl.callApi("Probe.ping", new Class[0]));
        assertNull(CGDataControl.callApi("probe", new Class[0]));
        assertNull(CGDataControl.callApi("probe.ping.again", new Class[0]));
        assertNull(CGDataControl.callApi("other.ping", new Class[0]));
    }

    @Test
    public void aModuleThatNeedsLoginWaitsForIt() throws Exception {
        host.backend.setConfigSet(new JSONObject().put("probe", new JSONObject()));
        // With needsLogin set, install parks the module among the pending ones instead of enabling
        // it.
        CGProbe.getInstance().setNeedsLogin(true);
        install("sandbox");
        assertTrue(CGDataControl.getPendingModules().containsKey("probe"));
        assertFalse(CGDataControl.isModuleEnabled("probe"));

        // The login enables the parked module, hands it the user id and empties the pending set.
        host.play("CGSdkWrapper.logUserLogin u1");
        assertTrue(CGDataControl.isModuleEnabled("probe"));
        assertEquals("u1", CGProbe.getInstance().loggedIn);
        assertTrue(CGDataControl.getPendingModules().isEmpty());
    }
}
