package backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in routes of the support services (Helpshift's server, the web chat, Talviza's CDN and
 * server; not rebuilt here). Each user has a conversation that starts with the agent's greeting;
 * an agent message the user has not read since is unread.
 * <ul>
 * <li>GET /helpshift/unread_count?platform_id&amp;user_id: {"unread_count": n};</li>
 * <li>POST /helpshift/conversation?platform_id&amp;user_id (body: the custom issue fields): the
 * messages, which are then read;</li>
 * <li>GET /helpshift/faqs: the FAQ titles;</li>
 * <li>GET /helpshift/webchat: the web chat page; POST /helpshift/webchat/unread_count (game_id,
 * platform_id, user_id, signed as /api/location/ is): {"status":1,"data":{"unread_count": n}};</li>
 * <li>GET /cdn/fpcs also names the Talviza CDN host (cs_cdn_host, /cs);</li>
 * <li>GET /cs/talviza/base_config/ENV/GAME.json: the game's Talviza config (404 for an unknown
 * game), whose URLs point here;</li>
 * <li>GET /cs/talviza/language/ENV/config.json: {"resource": the language pack's md5}, and
 * /cs/talviza/language/ENV/MD5/android/LANG/language_code.json: the help screen's strings;</li>
 * <li>GET /cs/talviza/help/faq.html and chat.html: the help pages;</li>
 * <li>POST /talviza/unread_count (game_id, fpid, device_id, signed): {"status":1,"data":{"unread_count": n}};
 * POST /talviza/api/messages (game_id, fpid; the page's network_request): the messages, which
 * are then read.</li>
 * </ul>
 */
public class SupportRoutes {

    private static final JSONObject STRINGS = new JSONObject(Map.of("retry", "Retry", "network_error", "Network error, please try again."));

    /** user key to the conversation's agent messages, and how many the user has read. */
    private final Map<String, List<String>> conversations = new HashMap<>();
    private final Map<String, Integer> read = new HashMap<>();

    public static void register(BackendStandIn backend, BackendStandIn.Route fpcs) {
        SupportRoutes support = new SupportRoutes();
        backend.route("/cdn/fpcs", request -> {
            BackendStandIn.Answer bootstrap = fpcs.answer(request);
            return new BackendStandIn.Answer(bootstrap.status, new JSONObject(bootstrap.body)
                    .put("cs_cdn_host", new JSONArray().put(backend.baseUrl() + "/cs")).toString());
        });
        backend.route("/helpshift/unread_count", request -> json(new JSONObject().put("unread_count",
                support.unread("helpshift/" + request.query.get("platform_id"), request.query.get("user_id")))));
        backend.route("/helpshift/conversation", request -> json(support.readAll("helpshift/" + request.query.get("platform_id"),
                request.query.get("user_id"))));
        backend.route("/helpshift/faqs", request -> json(new JSONObject().put("faqs", new JSONArray()
                .put("How do I restore my progress?").put("Where are my purchases?").put("How do I contact support?"))));
        backend.route("/helpshift/webchat", request -> page("Helpshift web chat"));
        backend.route("/helpshift/webchat/unread_count", request -> signed(backend, request, params -> new JSONObject()
                .put("unread_count", support.unread("helpshift/" + params.get("platform_id"), params.get("user_id")))));
        backend.route("/cs/talviza/base_config/", request -> baseConfig(backend, request.path));
        backend.route("/cs/talviza/language/", request -> request.path.endsWith("/config.json")
                ? json(new JSONObject().put("resource", BackendStandIn.md5(STRINGS.toString())))
                : json(STRINGS));
        backend.route("/cs/talviza/help/faq.html", request -> page("Talviza FAQ"));
        backend.route("/cs/talviza/help/chat.html", request -> page("Talviza conversation"));
        backend.route("/talviza/unread_count", request -> signed(backend, request, params -> new JSONObject()
                .put("unread_count", support.unread("talviza/" + params.get("game_id"), params.get("fpid")))));
        backend.route("/talviza/api/messages", request -> {
            Map<String, String> params = BackendStandIn.form(request.body);
            return json(new JSONObject().put("status", 1).put("data", support.readAll("talviza/" + params.get("game_id"), params.get("fpid"))));
        });
    }

    private interface Data {
        JSONObject of(Map<String, String> params) throws Exception;
    }

    /** status 1 with the data when the form is signed with the game's key ("FP id:" + HMAC-SHA256). */
    private static BackendStandIn.Answer signed(BackendStandIn backend, BackendStandIn.Received request, Data data) throws Exception {
        Map<String, String> params = BackendStandIn.form(request.body);
        String key = backend.gameKey(params.get("game_id"));
        String authorization = request.headers.get("authorization");
        if (key == null || authorization == null || !authorization.equals("FP " + params.get("game_id") + ":" + UtilsRoutes.hmac(params, key))) {
            return json(new JSONObject().put("status", 0).put("msg", "invalid signature"));
        }
        return json(new JSONObject().put("status", 1).put("data", data.of(params)));
    }

    private static BackendStandIn.Answer baseConfig(BackendStandIn backend, String path) throws Exception {
        String[] parts = path.substring("/cs/talviza/base_config/".length()).split("/");
        String gameId = parts.length == 2 && parts[1].endsWith(".json") ? parts[1].substring(0, parts[1].length() - 5) : null;
        if (backend.gameKey(gameId) == null) {
            return new BackendStandIn.Answer(404, "{}");
        }
        String base = backend.baseUrl();
        return json(new JSONObject()
                .put("cs_type", "talviza")
                .put("gradual_rollout", 0)
                .put("faq_url", base + "/cs/talviza/help/faq.html")
                .put("web_chat_url", base + "/cs/talviza/help/chat.html")
                .put("background_color", "#1886FB")
                .put("language_url", base + "/cs/talviza/language")
                .put("unread_url", base + "/talviza/unread_count")
                .put("unread_poll_seconds", 60));
    }

    private synchronized List<String> messages(String service, String userId) {
        return conversations.computeIfAbsent(service + "/" + userId, k -> new ArrayList<>(List.of(
                "Hi! This is Idle Courier support. How can we help?")));
    }

    private synchronized int unread(String service, String userId) {
        if (userId == null || userId.isEmpty() || "null".equals(userId)) {
            return 0;
        }
        return messages(service, userId).size() - read.getOrDefault(service + "/" + userId, 0);
    }

    private synchronized JSONObject readAll(String service, String userId) throws Exception {
        JSONArray shown = new JSONArray();
        for (String text : messages(service, userId)) {
            shown.put(new JSONObject().put("from", "Agent").put("text", text));
        }
        read.put(service + "/" + userId, messages(service, userId).size());
        return new JSONObject().put("user_id", userId).put("messages", shown);
    }

    private static BackendStandIn.Answer page(String title) {
        return new BackendStandIn.Answer(200, "<html><body><h1>" + title + "</h1></body></html>");
    }

    private static BackendStandIn.Answer json(JSONObject body) {
        return new BackendStandIn.Answer(200, body.toString());
    }
}
