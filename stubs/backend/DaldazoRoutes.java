package backend;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for the Daldazo service: its accounts (a Daldazo id, its sign-in token and its
 * points), its actions behind the publisher's gateway (WebCashierRoutes: encrypted requests, the
 * business code in uni_code, 1 for success) and its web page. The gateway actions: get_base_config (the page's address for a
 * known game), check_code (a code the passport issued for the Daldazo id turns into that id's
 * daldazo) and get_daldazo_abstract (the account's points; 1010611013 for an unknown daldazo).
 */
public class DaldazoRoutes {
    static final int DELETED = 1010611013;
    private static final int INVALID = 1010600001;

    private static final Map<String, Integer> points = new LinkedHashMap<>();
    private final BackendStandIn backend;

    public static void register(BackendStandIn backend, WebCashierRoutes gateway) {
        DaldazoRoutes routes = new DaldazoRoutes(backend);
        gateway.action("daldazo.api.app_web.get_base_config", routes::baseConfig);
        gateway.action("daldazo.api.register.check_code", routes::checkCode);
        gateway.action("daldazo.api.account.get_daldazo_abstract", routes::abstractOf);
        backend.route("/daldazo/page", request -> new BackendStandIn.Answer(200,
                "<html><body><h1>DALDAZO</h1><script>WebViewJavascriptBridge.callHandler('DALDAZO_Web_Sdk',"
                        + "JSON.stringify({action:'closeLoading',params:{}}))</script></body></html>"));
    }

    private DaldazoRoutes(BackendStandIn backend) {
        this.backend = backend;
    }

    /** The token the Daldazo sign-in hands its page for a Daldazo id. */
    public static String tokenFor(String daldazoId) {
        try {
            return BackendStandIn.md5("daldazo-token:" + daldazoId).substring(0, 16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets a Daldazo account's points, as spending or earning them on Daldazo would. */
    public static synchronized void setPoints(String daldazoId, int value) {
        points.put(daldazoId, value);
    }

    /** Deletes a Daldazo account, as its owner would on Daldazo. */
    public static synchronized void delete(String daldazoId) {
        points.remove(daldazoId);
    }

    private BackendStandIn.Answer baseConfig(JSONObject body) throws Exception {
        if (backend.gameKey(body.optString("game_id")) == null) {
            return error(INVALID, "unknown game");
        }
        return ok(new JSONObject().put("web_url", backend.baseUrl() + "/daldazo/page"));
    }

    private BackendStandIn.Answer checkCode(JSONObject body) throws Exception {
        String socialId = body.optString("cgs_social_id");
        if (socialId.isEmpty() || !PassportStandIn.codeFor("daldazo:" + socialId).equals(body.optString("cgs_code"))) {
            return error(INVALID, "invalid code");
        }
        synchronized (DaldazoRoutes.class) {
            points.putIfAbsent(socialId, 0);
        }
        return ok(new JSONObject().put("daldazo", socialId));
    }

    private BackendStandIn.Answer abstractOf(JSONObject body) throws Exception {
        String daldazo = body.optString("daldazo");
        Integer balance;
        synchronized (DaldazoRoutes.class) {
            balance = points.get(daldazo);
        }
        if (balance == null) {
            return error(DELETED, "daldazo deleted");
        }
        return ok(new JSONObject().put("daldazo", daldazo).put("email", daldazo + "@daldazo.example")
                .put("cgs_points_status", 1).put("cgs_points", String.valueOf(balance))
                .put("whether_poll", 1).put("interval", 2));
    }

    /** Whether a sign-in token is the one Daldazo issued for the id (a new id starts with no points). */
    static synchronized boolean signIn(String daldazoId, String token) {
        if (daldazoId == null || daldazoId.isEmpty() || !tokenFor(daldazoId).equals(token)) {
            return false;
        }
        points.putIfAbsent(daldazoId, 0);
        return true;
    }

    private static BackendStandIn.Answer ok(JSONObject data) throws Exception {
        return WebCashierRoutes.envelope(1, "", data);
    }

    private static BackendStandIn.Answer error(int code, String msg) throws Exception {
        return WebCashierRoutes.business(code, msg);
    }
}
