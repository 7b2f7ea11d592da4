package backend;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the publisher's API gateway and its web cashier (the payment server's web shop
 * side), which the SDK's network client (NetworkClient) talks to:
 * <ul>
 * <li>the CDN bootstrap (/cdn/fpcs) also names the gateway (umbra_gateway: host, public_key_url);</li>
 * <li>POST /gateway/public_key: the gateway's RSA public key (PEM text), made once per run;</li>
 * <li>POST /gateway?action=ACTION: a request whose body {action, request_id, key, data} holds the
 * request's JSON AES-encrypted (data) with a key that is RSA-encrypted (OAEP, SHA-1) with the
 * gateway's public key; answered {"error_code", "error_msg", "ts", "response_data": {"uni_code",
 * "uni_msg", "uni_data"}}. error_code 1 means the gateway read the request (2 when it cannot
 * decrypt it, 4 for an unknown action); uni_code 1 means the action succeeded.</li>
 * </ul>
 * Actions: payment.common.get_product_list (the web prices of the asked products in the asked
 * currency, from {@link #CATALOG}) and payment.common.create_provider_order (an order for a known
 * product at its web price, for a player; answers the order id and the cashier page's link).
 */
public class WebCashierRoutes {

    public static final String GATEWAY_PATH = "/gateway";
    public static final String PUBLIC_KEY_PATH = "/gateway/public_key";

    /** currency to (product id to web price); the label shown before a price. */
    static final Map<String, Map<String, String>> CATALOG = new LinkedHashMap<>();
    static final Map<String, String> LABELS = Map.of("USD", "$", "EUR", "€");

    static {
        CATALOG.put("USD", Map.of("gems_100", "0.99", "starter_pack", "4.99", "no_ads", "2.99"));
        CATALOG.put("EUR", Map.of("gems_100", "0.89", "starter_pack", "4.49", "no_ads", "2.69"));
    }

    static final Map<String, String> TITLES = Map.of("gems_100", "100 Gems", "starter_pack", "Starter Pack", "no_ads", "No Ads");

    /** One key pair for the whole run, so a client that keeps the fetched key stays understood. */
    private static final KeyPair KEYS = keyPair();

    private final BackendStandIn backend;
    private final Map<String, Action> actions = new LinkedHashMap<>();
    private int orders;

    /** Another service's action behind the same gateway (e.g. Daldazo's). */
    public interface Action {
        BackendStandIn.Answer answer(JSONObject params) throws Exception;
    }

    private WebCashierRoutes(BackendStandIn backend) {
        this.backend = backend;
    }

    public static WebCashierRoutes register(BackendStandIn backend, BackendStandIn.Route cdnBootstrap) {
        WebCashierRoutes routes = new WebCashierRoutes(backend);
        backend.route("/cdn/fpcs", request -> {
            BackendStandIn.Answer answer = cdnBootstrap.answer(request);
            JSONObject gateway = new JSONObject()
                    .put("host", backend.baseUrl() + GATEWAY_PATH)
                    .put("public_key_url", backend.baseUrl() + PUBLIC_KEY_PATH);
            return new BackendStandIn.Answer(answer.status, new JSONObject(answer.body).put("umbra_gateway", gateway.toString()).toString());
        });
        backend.route(PUBLIC_KEY_PATH, request -> new BackendStandIn.Answer(200, pem()));
        backend.route(GATEWAY_PATH, routes::gateway);
        return routes;
    }

    public void action(String name, Action action) {
        actions.put(name, action);
    }

    private BackendStandIn.Answer gateway(BackendStandIn.Received request) throws Exception {
        JSONObject body = new JSONObject(request.body);
        JSONObject params;
        try {
            Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
            rsa.init(Cipher.DECRYPT_MODE, KEYS.getPrivate());
            byte[] aesKey = rsa.doFinal(Base64.getDecoder().decode(body.getString("key")));
            Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"));
            params = new JSONObject(new String(aes.doFinal(Base64.getDecoder().decode(body.getString("data"))), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return envelope(2, "cannot decrypt the request: " + e, null);
        }
        System.out.println("[backend] gateway " + body.optString("action") + " " + params);
        switch (body.optString("action")) {
            case "payment.common.get_product_list":
                return productList(params);
            case "payment.common.create_provider_order":
                return createOrder(params);
            default:
                Action action = actions.get(body.optString("action"));
                return action != null ? action.answer(params) : envelope(4, "unknown action " + body.optString("action"), null);
        }
    }

    private BackendStandIn.Answer productList(JSONObject params) throws Exception {
        if (!knownApp(params.optString("appid"))) {
            return business(1001, "unknown appid");
        }
        String currency = params.optString("currency");
        Map<String, String> prices = CATALOG.get(currency);
        if (prices == null) {
            return business(1002, "currency not sold: " + currency);
        }
        JSONArray asked = new JSONArray(params.optString("product_ids", "[]"));
        JSONArray products = new JSONArray();
        for (int i = 0; i < asked.length(); i++) {
            String id = asked.optString(i);
            if (prices.containsKey(id)) {
                products.put(new JSONObject()
                        .put("product_id", id)
                        .put("title", TITLES.get(id))
                        .put("description", TITLES.get(id) + " (web)")
                        .put("type", "inapp")
                        .put("price", prices.get(id))
                        .put("price_currency_code", currency)
                        .put("currency_label", LABELS.get(currency)));
            }
        }
        JSONObject data = new JSONObject()
                .put("currency_list", new JSONArray(CATALOG.keySet()))
                .put("products", new JSONObject().put(currency, products));
        return envelope(1, "", data);
    }

    private synchronized BackendStandIn.Answer createOrder(JSONObject params) throws Exception {
        if (!knownApp(params.optString("appid"))) {
            return business(1001, "unknown appid");
        }
        if (params.optString("uid").isEmpty()) {
            return business(1003, "no player");
        }
        Map<String, String> prices = CATALOG.get(params.optString("currency"));
        String price = prices == null ? null : prices.get(params.optString("product_id"));
        if (price == null) {
            return business(1004, "product not sold in this currency");
        }
        if (!price.equals(params.optString("amount"))) {
            return business(1005, "amount " + params.optString("amount") + " is not the price " + price);
        }
        String orderId = String.format("wp%06d", ++orders);
        JSONObject data = new JSONObject()
                .put("provider_order_id", orderId)
                .put("cashier_link", backend.baseUrl() + "/cashier?order=" + orderId);
        return envelope(1, "", data);
    }

    /** The payment module's payment_app_id in the config set; any app id when it names none. */
    private static boolean knownApp(String appid) throws Exception {
        JSONObject payment = new JSONObject(new String(Files.readAllBytes(Paths.get(BackendStandIn.CONFIG_SET_FILE)), StandardCharsets.UTF_8))
                .optJSONObject("payment");
        String configured = payment == null ? "" : payment.optString("payment_app_id");
        return !appid.isEmpty() && (configured.isEmpty() || configured.equals(appid));
    }

    static BackendStandIn.Answer business(int code, String message) throws Exception {
        return new BackendStandIn.Answer(200, new JSONObject()
                .put("error_code", 1)
                .put("error_msg", "")
                .put("ts", System.currentTimeMillis())
                .put("response_data", new JSONObject().put("uni_code", code).put("uni_msg", message))
                .toString());
    }

    static BackendStandIn.Answer envelope(int errorCode, String message, JSONObject data) throws Exception {
        JSONObject answer = new JSONObject()
                .put("error_code", errorCode)
                .put("error_msg", message)
                .put("ts", System.currentTimeMillis());
        if (errorCode == 1) {
            answer.put("response_data", new JSONObject().put("uni_code", 1).put("uni_msg", "ok").put("uni_data", data));
        }
        return new BackendStandIn.Answer(200, answer.toString());
    }

    private static String pem() {
        String body = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(KEYS.getPublic().getEncoded());
        return "-----BEGIN PUBLIC KEY-----\n" + body + "\n-----END PUBLIC KEY-----";
    }

    private static KeyPair keyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
