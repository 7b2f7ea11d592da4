package backend;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in routes of the payment server:
 * <ul>
 * <li>POST /payment/cdkey (service_name=cdkey-exchange-request): redeems a CD key. The
 * Authorization is "FP id:" + HMAC-SHA256 (hex, game key) of the form's "k=v" pairs sorted by key
 * and joined with '&amp;'. A key of {@link #CD_KEYS} is redeemed once per player (uid): status 1;
 * an unknown key, one the player has used, or a bad signature gives status 0 and a reason.</li>
 * </ul>
 */
public class PaymentRoutes {

    public static final String CDKEY_PATH = "/payment/cdkey";

    /** The CD keys the game's campaign handed out, with the reward each gives. */
    public static final Map<String, String> CD_KEYS = Map.of("COURIER2026", "gems_100", "WELCOMEBOX", "starter_pack");

    /** uid + '/' + key for every key a player has redeemed. */
    private final Map<String, String> redeemed = new HashMap<>();

    public static void register(BackendStandIn backend) {
        PaymentRoutes routes = new PaymentRoutes();
        backend.route(CDKEY_PATH, request -> routes.exchange(backend, request));
    }

    private synchronized BackendStandIn.Answer exchange(BackendStandIn backend, BackendStandIn.Received request) throws Exception {
        Map<String, String> params = BackendStandIn.form(request.body);
        String gameId = params.get("game_id");
        String key = backend.gameKey(gameId);
        String authorization = request.headers.get("authorization");
        if (key == null || authorization == null || !authorization.equals("FP " + gameId + ":" + UtilsRoutes.hmac(params, key))) {
            return refuse(-1, "invalid signature");
        }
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
