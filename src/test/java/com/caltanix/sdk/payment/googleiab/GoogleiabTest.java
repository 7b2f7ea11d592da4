/*
 * Checks Google Play purchases through the billing wrapper: product setup, order creation, server
 * verification and consumption. The BillingClient class has static paid, owned and ownedType
 * fields that the tests set and clear, and the backend serves the payment path. setUp clears the
 * SDK's install flags, the database singleton, the helper's started flag and the module lists,
 * then installs in sandbox, logs in and sets the billing delegate. tearDown restores
 * BillingClient's statics and stops the backend. Tests call start to set up four product IDs, play
 * to collect every message a line produces, and verifications to find payment requests that carry
 * signed_data.
 */
package com.caltanix.sdk.payment.googleiab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import backend.BackendStandIn;
import backend.PaymentRoutes;

import com.android.billingclient.api.BillingClient;
import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.CGSdk;
import com.caltanix.sdk.db.CGDBInstance;

import host.GameHost;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Google Play purchases through CGGoogleiabWrapper, as the game calls it, against the Play Store and payment stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class GoogleiabTest {

    private final GameHost host = new GameHost();

    @Before
    public void setUp() throws Exception {
        // Both install flags go false so the install below runs again in this test.
        for (String name : new String[]{"sdkInstalled", "installing"}) {
            setStatic(CGSdk.class, name, false);
        }
        // Dropping the database singleton makes it be created again for this test.
        setStatic(CGDBInstance.class, "instance", null);
        // a fresh app: the helper (a singleton) has not started billing
        Field started = CGGoogleiabHelper.class.getDeclaredField("mHelperStarted");
        started.setAccessible(true);
        started.set(CGGoogleiabHelper.getInstance(), false);
        CGDataControl.getEnabledModules().clear();
        CGDataControl.getPendingModules().clear();
        GameHost.RECEIVED.clear();
        host.start();
        String text = new String(Files.readAllBytes(Paths.get(BackendStandIn.CONFIG_SET_FILE)), StandardCharsets.UTF_8);
        // Points the config set's local addresses at this run's backend port so payment requests
        // reach it.
        host.backend.setConfigSet(new JSONObject(text.replaceAll("http://127\\.0\\.0\\.1:\\d+", host.backend.baseUrl())));
        host.play("CGSdkWrapper.setDelegate");
        host.play("CGSdkWrapper.install sandbox");
        host.idle(1500);
        host.play("CGAccountWrapper.setDelegate");
        host.play("CGAccountWrapper.login 0");
        host.idle(1500);
        host.play("CGGoogleiabWrapper.setDelegate");
    }

    @After
    public void tearDown() throws Exception {
        // paid goes back to false, the value the tests that never set it rely on, since the static
        // outlives a test.
        setStatic(BillingClient.class, "paid", false);
        // owned and ownedType are static maps; clearing them keeps a non-consumable bought in one
        // test out of the next test's ongoing orders.
        for (String name : new String[]{"owned", "ownedType"}) {
            Field field = BillingClient.class.getDeclaredField(name);
            field.setAccessible(true);
            ((Map<?, ?>) field.get(null)).clear();
        }
        host.backend.stop();
    }

    /**
     * Passing null as the target only works for static fields; access checks are lifted first, so
     * private fields can be set.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Plays the line, waits for the answers, and returns the messages to the game. */
    private List<JSONObject> play(String line) throws Exception {
        int from = GameHost.RECEIVED.size();
        host.play(line);
        host.idle(1000);
        // a busy machine answers late: wait up to ten seconds for a first answer, then while answers still come
        for (int waited = 0, seen = -1; waited < 10000 && (GameHost.RECEIVED.size() == from || GameHost.RECEIVED.size() != seen); waited += 500) {
            // seen starts at -1 and the loop only runs while nothing has arrived or the count is
            // still moving. E.g. with from 5, a size of 5 loops (nothing yet), a size of 7 loops
            // (differs from seen 5), and 7 again stops.
            seen = GameHost.RECEIVED.size();
            host.idle(500);
        }
        List<JSONObject> answers = new ArrayList<>();
        // Returns every message in arrival order; callers pick one out by name with named.
        for (String message : GameHost.RECEIVED.subList(from, GameHost.RECEIVED.size())) {
            answers.add(new JSONObject(message));
        }
        return answers;
    }

    /**
     * Returns the first message with that name; with none, it throws an AssertionError listing all
     * answers.
     */
    private static JSONObject named(List<JSONObject> answers, String name) throws Exception {
        for (JSONObject answer : answers) {
            if (name.equals(answer.getString("callback_function_name"))) {
                return answer;
            }
        }
        throw new AssertionError("no " + name + " in " + answers);
    }

    private static int errorCode(JSONObject message) throws Exception {
        return new JSONObject(message.getString("error")).getInt("errorCode");
    }

    private void start() throws Exception {
        // Four IDs are asked for: the init success lists three, and gold_bar comes back alone as
        // unfetched.
        List<JSONObject> answers = play("CGGoogleiabWrapper.startHelper [\"gems_100\",\"no_ads\",\"vip_month\",\"gold_bar\"]");
        assertEquals(3, new JSONArray(named(answers, "OnPaymentInitializeSuccess").getString("message")).length());
        assertEquals("[\"gold_bar\"]", named(answers, "OnUnfetchedProductResponse").getString("message"));
    }

    private List<BackendStandIn.Received> verifications() {
        // Only payment-path requests whose body contains signed_data count; other payment
        // requests, such as the cargo upload, are left out.
        return host.backend.received().stream()
                .filter(r -> r.path.equals(PaymentRoutes.PATH) && r.body.contains("signed_data")).collect(Collectors.toList());
    }

    @Test
    public void setupRefusesAnEmptyListThenLoadsTheStoreProducts() throws Exception {
        // Before startHelper succeeds, canMakePurchases answers FALSE, and an empty product list
        // fails with InitGoogleIabFailed.
        assertEquals(Boolean.FALSE, host.play("CGGoogleiabWrapper.canMakePurchases"));
        assertEquals(CGError.InitGoogleIabFailed.getErrCode(), errorCode(named(play("CGGoogleiabWrapper.startHelper []"), "OnPaymentInitializeError")));
        start();
        assertEquals(Boolean.TRUE, host.play("CGGoogleiabWrapper.canMakePurchases"));
    }

    @Test
    public void anUnpaidPurchaseGetsItsOrderThenEndsCanceledUnverified() throws Exception {
        start();
        // With paid left false, the buy still gets its order answer with the given order and
        // cargo, then fails as user-canceled, and nothing is sent for verification.
        List<JSONObject> answers = play("CGGoogleiabWrapper.buy gems_100 order-7 cargo-7");
        JSONObject order = named(answers, "OnCreateOrderIdComplete");
        assertEquals("order-7", order.getString("provider_order_id"));
        assertEquals("cargo-7", order.getString("through_cargo"));
        assertEquals(CGError.GoogleIabUserCanceled.getErrCode(), errorCode(named(answers, "OnPaymentPurchaseError")));
        assertTrue(verifications().isEmpty());
        // gold_bar has no store details, so buying it fails with
        // GoogleBillingBuyingSKUNotInDetailList; this line passes no cargo.
        assertEquals(CGError.GoogleBillingBuyingSKUNotInDetailList.getErrCode(),
                errorCode(named(play("CGGoogleiabWrapper.buy gold_bar order-8"), "OnPaymentPurchaseError")));
    }

    @Test
    public void aPaidPurchaseIsVerifiedByTheServerThenConsumed() throws Exception {
        setStatic(BillingClient.class, "paid", true);
        // no_ads is set as non-consumable before start, so its purchase is treated differently
        // from gems_100.
        CGGoogleiabHelper.getInstance().setNonConsumpProductIds(Collections.singletonList("no_ads"));
        start();
        List<JSONObject> answers = play("CGGoogleiabWrapper.buy gems_100 order-9 cargo-9");
        JSONObject success = named(answers, "OnPaymentPurchaseSuccess");
        assertEquals("gems_100", success.getString("product_id"));
        assertEquals("cargo-9", success.getString("through_cargo"));
        assertEquals("order-9", named(answers, "OnPaymentPurchaseSuccessWithOrderId").getString("provider_order_id"));
        // Exactly one verification is sent, and it carries the order id given to buy.
        assertEquals(1, verifications().size());
        assertTrue(verifications().get(0).body.contains("provider_order_id=order-9"));
        // consumed: the account owns nothing, and the product can be bought again
        assertEquals("[]", named(play("CGGoogleiabWrapper.checkOngoingSubscripthonOrders"), "onCheckOnGoingSubScriptOrder").getString("message"));
        named(play("CGGoogleiabWrapper.buy gems_100 order-10 cargo-10"), "OnPaymentPurchaseSuccess");
        // a non-consumable is acknowledged, not consumed, and stays the account's
        named(play("CGGoogleiabWrapper.buy no_ads order-11"), "OnPaymentPurchaseSuccess");
        JSONArray ongoing = new JSONArray(named(play("CGGoogleiabWrapper.checkOngoingSubscripthonOrders"), "onCheckOnGoingSubScriptOrder").getString("message"));
        // After two gems_100 purchases and one no_ads purchase, only no_ads is still owned.
        assertEquals(1, ongoing.length());
        assertEquals("no_ads", ongoing.getJSONObject(0).getString("product_id"));
    }

    @Test
    public void aVerificationAnswerWithoutDataIsResentThreeTimesThenReported() throws Exception {
        setStatic(BillingClient.class, "paid", true);
        // Every payment-path request answers status 1, but only the cargo upload gets a data
        // object, so each verification answer lacks data.
        host.backend.route(PaymentRoutes.PATH, request -> new BackendStandIn.Answer(200, request.body.contains("service_name=upload-through-cargo")
                ? "{\"status\":1,\"data\":{\"provider_order_id\":\"order-12\"}}" : "{\"status\":1}"));
        start();
        List<JSONObject> answers = play("CGGoogleiabWrapper.buy gems_100 order-12 cargo-12");
        assertEquals(CGError.FailedToConnectPaymentServer.getErrCode(), errorCode(named(answers, "OnPaymentPurchaseError")));
        // Three verification requests are sent before FailedToConnectPaymentServer reaches the
        // game.
        assertEquals(3, verifications().size());
    }

    @Test
    public void ordersAnswerCargoCountryAndVerifyTheGamesOwnPurchaseData() throws Exception {
        start();
        // Stores cargo and product for order-5 without waiting for an answer; a lookup of order-5
        // returns them, while order-6 has nothing stored and errors.
        host.play("CGGoogleiabWrapper.setThroughCargoForOngoingPurchases order-5 cargo-5 gems_100");
        JSONObject cargo = named(play("CGGoogleiabWrapper.getThroughCargoWithProviderOrderId order-5"), "OnGetThroughCargoSuccess");
        assertEquals("cargo-5", cargo.getString("through_cargo"));
        assertEquals("gems_100", cargo.getString("product_id"));
        named(play("CGGoogleiabWrapper.getThroughCargoWithProviderOrderId order-6"), "OnGetThroughCargoError");
        assertEquals("US", named(play("CGGoogleiabWrapper.fetchStoreCountryCode"), "OnFetchStoreCountryCodeComplete").getString("country_code"));
        // A hand-built purchase in the shape the game passes to paymentServerApi, wrapped with
        // amount, currency and a signature the server refuses.
        String purchase = new JSONObject().put("orderId", "GPA.1").put("packageName", "com.teldavex.idlecourier")
                .put("productId", "gems_100").put("purchaseState", 0).put("purchaseToken", "t-1").toString();
        String data = new JSONObject().put("amount", "0.99").put("currency_code", "USD").put("signature", "Zm9yZ2Vk")
                .put("purchase_info_json", purchase).toString();
        JSONObject refused = named(play("CGGoogleiabWrapper.paymentServerApi " + data), "OnPaymentPurchaseError");
        // The server's refusal reaches the game as UnsuccessfulPaymentResponsedata, with the
        // server's message in the error text.
        assertEquals(CGError.UnsuccessfulPaymentResponsedata.getErrCode(), errorCode(refused));
        assertTrue(refused.getString("error").contains("invalid purchase signature"));
        assertEquals(1, verifications().size());
        // The game's own data is sent once for verification, without a provider_order_id, since no
        // buy created an order.
        assertFalse(verifications().get(0).body.contains("provider_order_id"));
    }
}
