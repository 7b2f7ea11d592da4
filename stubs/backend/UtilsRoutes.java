package backend;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Stand-in routes of the backend for the SDK's tools (CGSdkUtilsWrapper):
 * <ul>
 * <li>POST /api/location/: the caller's region. The Authorization is
 * "FP id:" + HMAC-SHA256 (hex, game key) of the body's "k=v" pairs sorted by key and joined with
 * '&amp;'; the country is the one of the caller's address, and cmp_region is the consent region of
 * that country. The stand-in listens on 127.0.0.1 only, so every caller is this machine, whose
 * region is in the stand-in's table.</li>
 * <li>POST /config with service_name=query_device_level: the device level, from the memory (MB)
 * the game sent: 3 "high" from 8 GB, 2 "medium" from 4 GB, else 1 "low". Signed as the config
 * request is. Every other service_name goes on to the config route.</li>
 * </ul>
 */
public class UtilsRoutes {

    /** Where the callers' addresses are: this machine's loopback is in the US (California). */
    private static final Map<String, String[]> ADDRESS_REGIONS = Map.of("127.0.0.1", new String[]{"US", "CA"});

    /** The only address that reaches the stand-in, which listens on 127.0.0.1. */
    private static final String CALLER = "127.0.0.1";

    private static final List<String> EEA = Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR",
            "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS",
            "LI", "NO", "GB", "CH");

    /** Adds the routes; config is the backend's config route, which other services go on to. */
    public static void register(BackendStandIn backend, BackendStandIn.Route config) {
        backend.route("/api/location/", request -> location(backend, request));
        backend.route("/config", request -> {
            Map<String, String> params = BackendStandIn.form(request.body);
            if ("query_device_level".equals(params.get("service_name"))) {
                return deviceLevel(backend, params, request.headers.get("authorization"));
            }
            return config.answer(request);
        });
    }

    private static BackendStandIn.Answer location(BackendStandIn backend, BackendStandIn.Received request) throws Exception {
        Map<String, String> params = BackendStandIn.form(request.body);
        String gameId = params.get("game_id");
        String key = backend.gameKey(gameId);
        String authorization = request.headers.get("authorization");
        if (key == null || authorization == null || !authorization.equals("FP " + gameId + ":" + hmac(params, key))) {
            return new BackendStandIn.Answer(200, new JSONObject().put("status", 0).put("message", "invalid signature").toString());
        }
        String[] region = ADDRESS_REGIONS.get(CALLER);
        if (region == null) {
            return new BackendStandIn.Answer(200, new JSONObject().put("status", 0).put("message", "unknown address " + CALLER).toString());
        }
        String cmpRegion = EEA.contains(region[0]) ? "EEA" : "US".equals(region[0]) ? "US-" + region[1] : "OTHER";
        JSONObject data = new JSONObject()
                .put("ip", CALLER)
                .put("country_code", region[0])
                .put("region_code", region[1])
                .put("cmp_region", cmpRegion);
        return new BackendStandIn.Answer(200, new JSONObject().put("status", 1).put("data", data).toString());
    }

    private static BackendStandIn.Answer deviceLevel(BackendStandIn backend, Map<String, String> params, String authorization) throws Exception {
        String gameId = params.get("game_id");
        String key = backend.gameKey(gameId);
        if (key == null || authorization == null || !authorization.equals(BackendStandIn.signature(gameId, key, params))) {
            return new BackendStandIn.Answer(200, new JSONObject().put("status", 0).put("message", "invalid signature").toString());
        }
        long memory;
        try {
            memory = Long.parseLong(params.get("memory"));
        } catch (NumberFormatException e) {
            return new BackendStandIn.Answer(200, new JSONObject().put("status", 0).put("message", "no memory (MB) sent").toString());
        }
        int level = memory >= 8192 ? 3 : memory >= 4096 ? 2 : 1;
        JSONObject data = new JSONObject()
                .put("game_name", params.get("game_name"))
                .put("device", params.get("device"))
                .put("memory", memory)
                .put("level", level)
                .put("level_name", level == 3 ? "high" : level == 2 ? "medium" : "low");
        return new BackendStandIn.Answer(200, new JSONObject().put("status", 1).put("data", data).toString());
    }

    /** Lower-case hex HMAC-SHA256 of the sorted "k=v" pairs joined with '&amp;'. */
    static String hmac(Map<String, String> params, String key) throws Exception {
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
        return hex.toString();
    }
}
