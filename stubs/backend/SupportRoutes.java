package backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in routes of the support services (Helpshift's server, the web chat; not rebuilt here).
 * Each user of a platform has a conversation that starts with the agent's greeting; an agent
 * message the user has not opened the conversation since is unread.
 * <ul>
 * <li>GET /helpshift/unread_count?platform_id&amp;user_id: {"unread_count": n};</li>
 * <li>POST /helpshift/conversation?platform_id&amp;user_id (body: the custom issue fields): the
 * messages, which are then read;</li>
 * <li>GET /helpshift/faqs?lang: the FAQ titles;</li>
 * <li>GET /helpshift/webchat: the web chat page; POST /helpshift/webchat/unread_count (game_id,
 * platform_id, user_id, signed as /api/location/ is): {"status":1,"data":{"unread_count": n}}.</li>
 * </ul>
 */
public class SupportRoutes {

    /** platform_id/user_id to the conversation: agent messages, and how many the user has read. */
    private final Map<String, List<String>> conversations = new HashMap<>();
    private final Map<String, Integer> read = new HashMap<>();

    public static void register(BackendStandIn backend) {
        SupportRoutes support = new SupportRoutes();
        backend.route("/helpshift/unread_count", request -> json(new JSONObject().put("unread_count",
                support.unread(request.query.get("platform_id"), request.query.get("user_id")))));
        backend.route("/helpshift/conversation", request -> support.conversation(request));
        backend.route("/helpshift/faqs", request -> json(new JSONObject().put("faqs", new JSONArray()
                .put("How do I restore my progress?").put("Where are my purchases?").put("How do I contact support?"))));
        backend.route("/helpshift/webchat", request -> new BackendStandIn.Answer(200,
                "<html><body><h1>Helpshift web chat</h1></body></html>"));
        backend.route("/helpshift/webchat/unread_count", request -> {
            Map<String, String> params = BackendStandIn.form(request.body);
            String key = backend.gameKey(params.get("game_id"));
            String authorization = request.headers.get("authorization");
            if (key == null || authorization == null || !authorization.equals("FP " + params.get("game_id") + ":" + UtilsRoutes.hmac(params, key))) {
                return json(new JSONObject().put("status", 0).put("msg", "invalid signature"));
            }
            return json(new JSONObject().put("status", 1).put("data", new JSONObject()
                    .put("unread_count", support.unread(params.get("platform_id"), params.get("user_id")))));
        });
    }

    private synchronized List<String> messages(String platformId, String userId) {
        return conversations.computeIfAbsent(platformId + "/" + userId, k -> new ArrayList<>(List.of(
                "Hi! This is Idle Courier support. How can we help?")));
    }

    private synchronized int unread(String platformId, String userId) {
        if (userId == null || userId.isEmpty() || "null".equals(userId)) {
            return 0;
        }
        return messages(platformId, userId).size() - read.getOrDefault(platformId + "/" + userId, 0);
    }

    private synchronized BackendStandIn.Answer conversation(BackendStandIn.Received request) throws Exception {
        String platformId = request.query.get("platform_id");
        String userId = request.query.get("user_id");
        JSONArray shown = new JSONArray();
        for (String text : messages(platformId, userId)) {
            shown.put(new JSONObject().put("from", "Agent").put("text", text));
        }
        read.put(platformId + "/" + userId, messages(platformId, userId).size());
        return json(new JSONObject().put("user_id", userId).put("messages", shown));
    }

    private static BackendStandIn.Answer json(JSONObject body) {
        return new BackendStandIn.Answer(200, body.toString());
    }
}
