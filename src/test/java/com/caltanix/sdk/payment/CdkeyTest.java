/*
 * Checks CD key exchange, and that payment setup waits for a login, by playing wrapper lines
 * through GameHost against a local backend. The backend's config set is read from a file, with its
 * addresses pointed at this run's port. setUp resets SDK statics and the helper's started flag,
 * installs in sandbox and sets the CD key delegate, but does not log in; tests that need an
 * account call login first. play returns the last message of a given name produced by one line,
 * and errorCode reads the code nested in its error string.
 */
package com.caltanix.sdk.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import backend.BackendStandIn;
import backend.PaymentRoutes;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.payment.cdkey.CGCdkeyHelper;

import host.GameHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CD keys through CGCdkeyWrapper, as the game calls it, against the payment stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CdkeyTest {

    private final GameHost host = new GameHost();

    @Before
    public void setUp() throws Exception {
        GameHost.resetSdk();
        // the helper outlives a test: each one starts with the helper not started
        CGCdkeyHelper.getInstance().helperInitialized = false;
        GameHost.RECEIVED.clear();
        host.start();
        String text = new String(Files.readAllBytes(Paths.get(BackendStandIn.CONFIG_SET_FILE)), StandardCharsets.UTF_8);
        host.backend.setConfigSet(new JSONObject(text.replaceAll("http://127\\.0\\.0\\.1:\\d+", host.backend.baseUrl())));
        host.play("CGSdkWrapper.setDelegate");
        host.play("CGSdkWrapper.install sandbox");
        host.idle(1500);
        host.play("CGCdkeyWrapper.setDelegate");
    }

    private void login() throws Exception {
        host.play("CGAccountWrapper.setDelegate");
        host.play("CGAccountWrapper.login 0");
        // Waits for the login answer before any payment call is played.
        host.idle(1500);
    }

    @After
    public void tearDown() {
        host.backend.stop();
    }

    /** Plays the line, waits for the answers, and returns the last message named name. */
    private JSONObject play(String line, String name) throws Exception {
        int from = GameHost.RECEIVED.size();
        host.play(line);
        host.idle(800);
        JSONObject found = null;
        for (String message : GameHost.RECEIVED.subList(from, GameHost.RECEIVED.size())) {
            JSONObject json = new JSONObject(message);
            if (name.equals(json.getString("callback_function_name"))) {
                found = json;
            }
        }
        assertNotNull(line + " gave no " + name + ": " + GameHost.RECEIVED.subList(from, GameHost.RECEIVED.size()), found);
        return found;
    }

    private static int errorCode(JSONObject message) throws Exception {
        return new JSONObject(message.getString("error")).getInt("errorCode");
    }

    @Test
    public void paymentWaitsForTheLogin() throws Exception {
        // Without a login, exchange fails at setup with InitCdKeyFailed, and billing setup fails
        // with InitGoogleIabFailedUnLogin.
        assertEquals(CGError.InitCdKeyFailed.getErrCode(), errorCode(play("CGCdkeyWrapper.exchange WELCOMEBOX shop s1 c0 false", "OnExchangeError")));
        host.play("CGGoogleiabWrapper.setDelegate");
        assertEquals(CGError.InitGoogleIabFailedUnLogin.getErrCode(), errorCode(play("CGGoogleiabWrapper.startHelper [\"gems_100\"]", "OnPaymentInitializeError")));
        // Neither refused call sent any request to the payment path.
        assertTrue(host.backend.received().stream().noneMatch(r -> r.path.equals(PaymentRoutes.PATH)));
    }

    @Test
    public void exchangeRedeemsAKeyOnceAndRefusesAnEmptyOne() throws Exception {
        login();
        // cdKeyCanMakePurchases answers synchronously through host.play, TRUE once logged in.
        assertEquals(Boolean.TRUE, host.play("CGCdkeyWrapper.cdKeyCanMakePurchases"));
        // An empty key, written as "" in the line, is refused with CdKeyIsEmptyFailed.
        assertEquals(CGError.CdKeyIsEmptyFailed.getErrCode(), errorCode(play("CGCdkeyWrapper.exchange \"\" shop s1 c0 false", "OnExchangeError")));
        JSONObject success = play("CGCdkeyWrapper.exchange COURIER2026 shop s1 c1 false", "OnExchangeSuccess");
        assertEquals("COURIER2026", success.getString("cd_key"));
        assertEquals("c1", success.getString("through_cargo"));
        // reduce((a, b) -> b) keeps the last payment-path request, the one this exchange sent.
        BackendStandIn.Received request = host.backend.received().stream()
                .filter(r -> r.path.equals(PaymentRoutes.PATH)).reduce((a, b) -> b).get();
        assertTrue(request.body.contains("service_name=cdkey-exchange-request"));
        // the stand-in took the signature, and the key is now used: a second exchange is refused
        assertEquals(1002, errorCode(play("CGCdkeyWrapper.exchange COURIER2026 shop s1 c2 false", "OnExchangeError")));
    }
}
