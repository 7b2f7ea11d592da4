/*
 * Drives the web cashier the way a game does: it feeds text lines to a GameHost, reads the JSON
 * callbacks collected in GameHost.RECEIVED, and inspects the requests the local backend recorded.
 * setUp must keep its order: reset the SDK statics, start the host, serve the config set rewritten
 * to this run's port, install in sandbox, log in as a guest, start the billing helper, and only
 * then set the web cashier delegate. The play and last helpers note the size of RECEIVED before a
 * call, so only answers to that call are searched. lastGatewayRequest picks the newest request to
 * the gateway path.
 */
package com.caltanix.sdk.payment.webpaycashier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import backend.BackendStandIn;
import backend.WebCashierRoutes;

import com.caltanix.sdk.error.CGWebPayErrorCode;
import com.caltanix.sdk.unity3d.payment.CGGoogleiabWrapper;
import com.caltanix.sdk.unity3d.payment.CGWebPayCashierWrapper;

import host.GameHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The web cashier through CGWebPayCashierWrapper, as the game calls it, over the network client
 * (RSA key exchange, encrypted requests) against the gateway stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPayCashierTest {

    /**
     * A complete set of launch parameters for gems_100; through_cargo comes back in
     * OnCashierLaunched, and the refusal test swaps the product id to reach a product that was
     * never initialized for web pay.
     */
    private static final String GEMS = "{\"product_id\":\"gems_100\",\"product_name\":\"100 Gems\",\"game_name\":\"Idle Courier\","
            + "\"product_icon\":\"https://cdn.example/gems_100.png\",\"server_id\":\"s1\",\"through_cargo\":\"cargo-web\"}";

    private final GameHost host = new GameHost();

    @Before
    public void setUp() throws Exception {
        GameHost.resetSdk();
        // The cashier is a singleton whose initialized flag survives from one test to the next, so
        // it is cleared to make each test start uninitialized.
        CGWebPayCashier.getInstance().initialized = false;
        GameHost.RECEIVED.clear();
        host.start();
        String text = new String(Files.readAllBytes(Paths.get(BackendStandIn.CONFIG_SET_FILE)), StandardCharsets.UTF_8);
        // Every loopback URL in the file, whatever its port, is rewritten to this run's base URL,
        // so the SDK talks to the backend this host just started.
        host.backend.setConfigSet(new JSONObject(text.replaceAll("http://127\\.0\\.0\\.1:\\d+", host.backend.baseUrl())));
        host.play("CGSdkWrapper.setDelegate");
        host.play("CGSdkWrapper.install sandbox");
        // Install, login and the helper start answer asynchronously; each idle gives them time to
        // finish before the next step relies on their result.
        host.idle(1500);
        host.play("CGAccountWrapper.setDelegate");
        host.play("CGAccountWrapper.login 0");
        host.idle(1500);
        host.play("CGGoogleiabWrapper.setDelegate");
        host.play("CGGoogleiabWrapper.startHelper [\"gems_100\",\"starter_pack\",\"no_ads\"]");
        host.idle(1000);
        host.play("CGWebPayCashierWrapper.setDelegate");
    }

    @After
    public void tearDown() {
        // the wrappers' delegates outlive a test: later tests' game hears nothing from them
        CGWebPayCashierWrapper.setDelegate(null);
        CGGoogleiabWrapper.setDelegate(null);
        host.backend.stop();
    }

    /** Plays the line, waits for the answers, and returns the last message named name. */
    private JSONObject play(String line, String name) throws Exception {
        // Only messages after this index are searched, so callbacks left over from setUp or an
        // earlier play can't match.
        int from = GameHost.RECEIVED.size();
        host.play(line);
        return last(from, line, name);
    }

    private JSONObject last(int from, String line, String name) throws Exception {
        // A fixed one-second wait; an answer that comes later is missed and the assertNotNull
        // below fails.
        host.idle(1000);
        JSONObject found = null;
        for (String message : GameHost.RECEIVED.subList(from, GameHost.RECEIVED.size())) {
            JSONObject json = new JSONObject(message);
            // The loop keeps going after a match, so when a callback is sent more than once the
            // last one wins.
            if (name.equals(json.getString("callback_function_name"))) {
                found = json;
            }
        }
        assertNotNull(line + " gave no " + name + ": " + GameHost.RECEIVED.subList(from, GameHost.RECEIVED.size()), found);
        return found;
    }

    private static int uniCode(JSONObject message) throws Exception {
        // The error field is itself a JSON string, so it is parsed a second time to reach uniCode.
        return new JSONObject(message.getString("error")).getInt("uniCode");
    }

    private BackendStandIn.Received lastGatewayRequest() {
        // reduce((a, b) -> b) keeps the last matching request; get() throws NoSuchElementException
        // if the gateway was never called.
        return host.backend.received().stream().filter(r -> r.path.equals(WebCashierRoutes.GATEWAY_PATH)).reduce((a, b) -> b).get();
    }

    @Test
    public void initializeWebPayListsTheGatewaysWebPrices() throws Exception {
        // Three ids are asked for and two products come back, so an id without a web price is left
        // out of the list rather than failing the call.
        JSONObject success = play("CGWebPayCashierWrapper.initializeWebPay [\"gems_100\",\"starter_pack\",\"gold_bar\"]", "OnInitializeWebPaySuccess");
        JSONArray products = new JSONArray(success.getString("message"));
        assertEquals(2, products.length());
        JSONObject gems = products.getJSONObject(0);
        assertEquals("gems_100", gems.getString("product_id"));
        assertEquals("$0.99", gems.getString("formatted_price"));
        // The price is in millionths of the currency unit: 0.99 × 1,000,000 = 990000.
        assertEquals("990000", gems.getString("price"));
        // the body went out encrypted: neither the product ids nor the app id can be read in it
        String body = lastGatewayRequest().body;
        assertFalse(body, body.contains("gems_100") || body.contains("com.teldavex.idlecourier"));
    }

    @Test
    public void initializeWebPayRefusesAnEmptyListAndReportsTheGatewaysRefusal() throws Exception {
        // An empty id list gets the SDK's own PRODUCT_IDS_EMPTY code instead of a gateway answer.
        assertEquals(CGWebPayErrorCode.PRODUCT_IDS_EMPTY.code, uniCode(play("CGWebPayCashierWrapper.initializeWebPay []", "OnInitializeWebPayError")));
        // Setting the currency field directly makes the next request ask for JPY, which the
        // gateway refuses.
        CGWebPayCashier.getInstance().currency = "JPY";
        JSONObject error = new JSONObject(play("CGWebPayCashierWrapper.initializeWebPay [\"gems_100\"]", "OnInitializeWebPayError").getString("error"));
        // the gateway's business refusal (currency not sold) carried as the error's uni fields
        assertEquals(1002, error.getInt("uniCode"));
        assertTrue(error.toString(), error.getString("uniMsg").contains("JPY"));
    }

    @Test
    public void launchCashierCreatesTheOrderAndOpensItsCashierPage() throws Exception {
        play("CGWebPayCashierWrapper.initializeWebPay [\"gems_100\"]", "OnInitializeWebPaySuccess");
        // called directly, so that the host leaves the started browser to the test
        int from = GameHost.RECEIVED.size();
        CGWebPayCashierWrapper.launchCashier(GEMS);
        // last uses the launch parameters only as the label in its failure message.
        JSONObject launched = last(from, GEMS, "OnCashierLaunched");
        assertEquals("gems_100", launched.getString("product_id"));
        assertEquals("cargo-web", launched.getString("through_cargo"));
        // the stand-in took the order at the web price (it refuses another amount)
        assertTrue(lastGatewayRequest().query.get("action"), lastGatewayRequest().query.get("action").equals("payment.common.create_provider_order"));
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The cashier page opens as an ACTION_VIEW intent on the order's cashier URL, which the
        // backend built from the order id it issued.
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(host.backend.baseUrl() + "/cashier?order=wp000001", page.getDataString());
    }

    @Test
    public void launchCashierRefusesMissingParamsAndAProductNotInitialized() throws Exception {
        // These params lack product_name, game_name and the rest, and are refused for that even
        // though nothing is initialized yet.
        JSONObject refused = play("CGWebPayCashierWrapper.launchCashier {\"product_id\":\"gems_100\",\"through_cargo\":\"c\"}", "OnCashierLaunchFailed");
        assertEquals(CGWebPayErrorCode.MISSING_REQUIRED_PARAMS.code, uniCode(refused));
        play("CGWebPayCashierWrapper.initializeWebPay [\"gems_100\"]", "OnInitializeWebPaySuccess");
        String other = GEMS.replace("gems_100", "starter_pack");
        // Only gems_100 was initialized for web pay, so starter_pack gives PRODUCT_NOT_FOUND.
        assertEquals(CGWebPayErrorCode.PRODUCT_NOT_FOUND.code, uniCode(play("CGWebPayCashierWrapper.launchCashier " + other, "OnCashierLaunchFailed")));
        // Neither refusal reached the gateway: no create_provider_order request was recorded.
        assertFalse(host.backend.received().stream().anyMatch(r -> "payment.common.create_provider_order".equals(r.query.get("action"))));
    }
}
