package backend;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Stand-in routes of the payment server, one address (the payment module's payment_server_url)
 * that tells its services apart by the form's service_name:
 * <ul>
 * <li>cdkey-exchange-request: redeems a CD key. The Authorization is "FP id:" + HMAC-SHA256 (hex,
 * game key) of the form's "k=v" pairs sorted by key and joined with '&amp;'. A key of
 * {@link #CD_KEYS} is redeemed once per player (uid): status 1; an unknown key, one the player has
 * used, or a bad signature gives another status and a reason.</li>
 * <li>upload-through-cargo (signed the same way): records an order of product_id with its
 * through_cargo for the player and answers its provider_order_id, the one sent if the game named
 * one (refused when another player's order has it), else a new one.</li>
 * <li>no service_name: verifies a Google Play purchase. signature must be the Base64 HMAC-SHA256 of
 * signed_data keyed by the app's Play license key (the license_key of the Play Store stand-in's
 * file, which the publisher copies from the Play Console); signed_data must be a purchased
 * (purchaseState 0) product_id of the app (appid = its packageName), and a provider_order_id must be
 * this player's order of that product. A purchase token is this player's once verified: verifying it
 * again answers the same data. status 1 with data {is_test, real_amount, real_currency,
 * transaction_id, orderId, product_id, through_cargo}, else another status and a reason.</li>
 * </ul>
 */
public class PaymentRoutes {

    public static final String PATH = "/payment/server";
    public static final String PLAY_STORE_FILE = "stubs/billing/play_store.json";

    /** The CD keys the game's campaign handed out, with the reward each gives. */
    public static final Map<String, String> CD_KEYS = Map.of("COURIER2026", "gems_100", "WELCOMEBOX", "starter_pack");

    /** uid + '/' + key for every key a player has redeemed. */
    private final Map<String, String> redeemed = new HashMap<>();
    /** The orders by provider order id: {uid, product_id, through_cargo}. */
    private final Map<String, JSONObject> orders = new HashMap<>();
    /** The verified purchases by purchase token: {uid, data}. */
    private final Map<String, JSONObject> verified = new HashMap<>();

    public static void register(BackendStandIn backend) {
        PaymentRoutes routes = new PaymentRoutes();
        backend.route(PATH, request -> routes.answer(backend, request));
    }

    private synchronized BackendStandIn.Answer answer(BackendStandIn backend, BackendStandIn.Received request) throws Exception {
        Map<String, String> params = BackendStandIn.form(request.body);
        String service = params.get("service_name");
        if (service == null) {
            return verify(params);
        }
        String gameId = params.get("game_id");
        String key = backend.gameKey(gameId);
        String authorization = request.headers.get("authorization");
        if (key == null || authorization == null || !authorization.equals("FP " + gameId + ":" + UtilsRoutes.hmac(params, key))) {
            return refuse(-1, "invalid signature");
        }
        switch (service) {
            case "cdkey-exchange-request":
                return exchange(params);
            case "upload-through-cargo":
                return order(params);
            default:
                return refuse(-2, "unknown service " + service);
        }
    }

    private BackendStandIn.Answer order(Map<String, String> params) throws Exception {
        String id = params.get("provider_order_id");
        if (id == null || id.isEmpty()) {
            id = "PO" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        } else if (orders.containsKey(id) && !orders.get(id).getString("uid").equals(params.get("uid"))) {
            return refuse(2001, "provider order id belongs to another player");
        }
        orders.put(id, new JSONObject().put("uid", params.get("uid")).put("product_id", params.get("product_id"))
                .put("through_cargo", params.get("through_cargo")));
        return new BackendStandIn.Answer(200, new JSONObject().put("status", 1)
                .put("data", new JSONObject().put("provider_order_id", id)).toString());
    }

    private BackendStandIn.Answer verify(Map<String, String> params) throws Exception {
        String signedData = params.get("signed_data");
        if (signedData == null || params.get("signature") == null) {
            return refuse(3001, "missing purchase");
        }
        JSONObject store = new JSONObject(new String(Files.readAllBytes(Paths.get(PLAY_STORE_FILE)), StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(store.getString("license_key").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String expected = Base64.getEncoder().encodeToString(mac.doFinal(signedData.getBytes(StandardCharsets.UTF_8)));
        if (!expected.equals(params.get("signature"))) {
            return refuse(3002, "invalid purchase signature");
        }
        JSONObject purchase = new JSONObject(signedData);
        String uid = params.get("uid");
        if (!purchase.optString("packageName").equals(params.get("appid"))
                || !purchase.optString("productId").equals(params.get("product_id"))
                || purchase.optInt("purchaseState", -1) != 0) {
            return refuse(3003, "purchase does not match the app, the product or a paid state");
        }
        String token = purchase.getString("purchaseToken");
        JSONObject done = verified.get(token);
        if (done != null) {
            return done.getString("uid").equals(uid) ? new BackendStandIn.Answer(200, new JSONObject().put("status", 1)
                    .put("data", done.getJSONObject("data")).toString()) : refuse(3004, "purchase belongs to another player");
        }
        String orderId = params.get("provider_order_id");
        String cargo = params.get("through_cargo");
        if (orderId != null) {
            JSONObject order = orders.get(orderId);
            if (order == null || !order.getString("uid").equals(uid) || !order.getString("product_id").equals(params.get("product_id"))) {
                return refuse(3005, "unknown provider order");
            }
            cargo = order.optString("through_cargo", cargo);
        }
        JSONObject data = new JSONObject()
                .put("is_test", 0)
                .put("real_amount", params.get("amount"))
                .put("real_currency", params.get("currency_code"))
                .put("transaction_id", purchase.optString("orderId"))
                .put("orderId", orderId == null ? "" : orderId)
                .put("product_id", params.get("product_id"))
                .put("through_cargo", cargo == null ? "" : cargo);
        verified.put(token, new JSONObject().put("uid", uid).put("data", data));
        return new BackendStandIn.Answer(200, new JSONObject().put("status", 1).put("data", data).toString());
    }

    private BackendStandIn.Answer exchange(Map<String, String> params) throws Exception {
        String cdkey = params.get("cdkey");
        String reward = cdkey == null ? null : CD_KEYS.get(cdkey.toUpperCase());
        if (reward == null) {
            return refuse(1001, "invalid cdkey");
        }
        String use = params.get("uid") + "/" + cdkey.toUpperCase();
        if (redeemed.containsKey(use)) {
            return refuse(1002, "cdkey already used");
        }
        redeemed.put(use, reward);
        JSONObject data = new JSONObject()
                .put("cdkey", cdkey)
                .put("reward", reward)
                .put("through_cargo", params.get("through_cargo"));
        return new BackendStandIn.Answer(200, new JSONObject().put("status", 1).put("data", data).toString());
    }

    private static BackendStandIn.Answer refuse(int status, String reason) throws Exception {
        return new BackendStandIn.Answer(200, new JSONObject().put("status", status).put("reason", reason).toString());
    }
}
