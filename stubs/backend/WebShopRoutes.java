package backend;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the publisher's web shop server (the account module's {@code mobile_webshop_*}
 * paths): create session (a shop session for the game's user, answered with the shop's
 * {@code jump_link}), set session status (a login session of the shop's own QR login page:
 * 1 scanned, 3 canceled) and set session fpid (authorizes a scanned session for a user). Every
 * request is signed with the game key; answers are {@code {"code":1,"data":…}} or an error code.
 */
public class WebShopRoutes {
    private static final int SCANNED = 1;
    private static final int CANCELED = 3;
    private static final int AUTHORIZED = 4;

    private final BackendStandIn backend;
    /** session id → status; shop sessions also keep their user. */
    private final Map<String, Integer> statuses = new LinkedHashMap<>();
    private final Map<String, String> users = new LinkedHashMap<>();
    private int nextSession = 1;

    public WebShopRoutes(BackendStandIn backend) {
        this.backend = backend;
        backend.route("/webshop/create_session", request -> createSession(request));
        backend.route("/webshop/set_session_status", request -> setStatus(request));
        backend.route("/webshop/set_session_fpid", request -> setFpid(request));
    }

    private synchronized BackendStandIn.Answer createSession(BackendStandIn.Received request) throws Exception {
        Map<String, String> p = BackendStandIn.form(request.body);
        if (!signed(p, request.headers.get("authorization"))) {
            return error(401, "invalid signature");
        }
        // the user's field has a hidden name in the SDK: it is the one field besides these
        String user = null;
        for (Map.Entry<String, String> field : p.entrySet()) {
            if (!field.getKey().equals("game_id") && !field.getKey().equals("country_code") && !field.getKey().equals("sdk_data")) {
                user = field.getValue();
            }
        }
        if (user == null || user.isEmpty()) {
            return error(402, "user missing");
        }
        String session = "shop-" + nextSession++;
        statuses.put(session, AUTHORIZED);
        users.put(session, user);
        System.out.println("[backend] webshop session " + session + " for " + user);
        return ok(new JSONObject().put("session_id", session)
                .put("jump_link", backend.baseUrl() + "/webshop/shop?session=" + session + "&country=" + p.get("country_code")));
    }

    private synchronized BackendStandIn.Answer setStatus(BackendStandIn.Received request) throws Exception {
        Map<String, String> p = BackendStandIn.form(request.body);
        if (!signed(p, request.headers.get("authorization"))) {
            return error(401, "invalid signature");
        }
        String session = p.get("session_id");
        int status = Integer.parseInt(p.get("status"));
        Integer now = statuses.get(session);
        if (status == CANCELED && (now == null || now != SCANNED)) {
            return error(404, "no scanned session " + session);
        }
        if (status != SCANNED && status != CANCELED) {
            return error(403, "status " + status + " is not set by the app");
        }
        if (status == SCANNED && now != null) {
            return error(405, "session " + session + " was used already");
        }
        // a login session of the shop's QR login page: the app reports it scanned or canceled
        statuses.put(session, status);
        System.out.println("[backend] webshop session " + session + " status " + status);
        return ok(new JSONObject().put("session_id", session).put("status", status));
    }

    private synchronized BackendStandIn.Answer setFpid(BackendStandIn.Received request) throws Exception {
        Map<String, String> p = BackendStandIn.form(request.body);
        if (!signed(p, request.headers.get("authorization"))) {
            return error(401, "invalid signature");
        }
        String session = p.get("session_id");
        Integer now = statuses.get(session);
        if (now == null || now != SCANNED) {
            return error(404, "no scanned session " + session);
        }
        statuses.put(session, AUTHORIZED);
        users.put(session, p.get("fpid"));
        System.out.println("[backend] webshop session " + session + " authorized for " + p.get("fpid"));
        return ok(new JSONObject().put("session_id", session).put("fpid", p.get("fpid")));
    }

    private boolean signed(Map<String, String> params, String authorization) throws Exception {
        String gameId = params.get("game_id");
        String key = backend.gameKey(gameId);
        if (key == null || authorization == null) {
            return false;
        }
        StringBuilder joined = new StringBuilder();
        for (String name : new TreeSet<>(params.keySet())) {
            if (joined.length() > 0) {
                joined.append('&');
            }
            joined.append(name).append('=').append(params.get(name));
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(joined.toString().getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return authorization.equals("FP " + gameId + ":" + hex);
    }

    private static BackendStandIn.Answer ok(JSONObject data) throws Exception {
        return new BackendStandIn.Answer(200, new JSONObject().put("code", 1).put("data", data).toString());
    }

    private static BackendStandIn.Answer error(int code, String message) throws Exception {
        return new BackendStandIn.Answer(200, new JSONObject().put("code", code).put("msg", message).toString());
    }
}
