package backend;

import com.caltanix.sdk.typecollection.BiSingleEventName;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the publisher's BI collector (the "log_agent_url" of the "bi" module's config): the
 * SDK posts one event a request, "?tag=T&timestamp=TS&num=1&signature=S" with the event JSON as the
 * body. S must be md5(T + TS + key) in lower-case hex, with the key of the tag's BI app: the game's
 * bi_app_key (config_set.json) for its bi_app_tag plus a stream suffix ("_core", "_custom",
 * "_backend"), and the SDK's own key for each of its streams ("cg_ad_revdata", …). A good request is
 * answered 200 and its event recorded and printed; a bad signature or an unknown tag gets 403.
 * Statuses given to answerNext are answered first, one a request, whatever the request holds.
 */
public class BiCollector implements BackendStandIn.Route {

    public static final String PATH = "/log";
    private static final String[] STREAM_SUFFIXES = {"_core", "_custom", "_backend"};

    /** One event the collector accepted, under the tag it was sent with. */
    public static class Event {
        public final String tag;
        public final JSONObject body;

        Event(String tag, JSONObject body) {
            this.tag = tag;
            this.body = body;
        }

        public String name() {
            return body.optString("event");
        }
    }

    private final Map<String, String> keys = new HashMap<>();
    private final List<Event> events = new ArrayList<>();
    private final Deque<Integer> nextStatuses = new ArrayDeque<>();

    /** Knows the BI app of config_set.json's "bi" module and the SDK's own streams. */
    public BiCollector() throws IOException, JSONException {
        JSONObject configSet = new JSONObject(new String(Files.readAllBytes(Paths.get(BackendStandIn.CONFIG_SET_FILE)), StandardCharsets.UTF_8));
        JSONObject bi = configSet.optJSONObject("bi");
        if (bi != null) {
            for (String suffix : STREAM_SUFFIXES) {
                keys.put(bi.getString("bi_app_tag") + suffix, bi.getString("bi_app_key"));
            }
        }
        for (BiSingleEventName stream : BiSingleEventName.values()) {
            keys.put(stream.getTag(), stream.getKey());
        }
    }

    /** The next requests get these statuses (one each) before the normal checks apply again. */
    public synchronized void answerNext(int... statuses) {
        for (int status : statuses) {
            nextStatuses.add(status);
        }
    }

    public synchronized List<Event> events() {
        return new ArrayList<>(events);
    }

    @Override
    public synchronized BackendStandIn.Answer answer(BackendStandIn.Received request) throws Exception {
        if (!nextStatuses.isEmpty()) {
            int status = nextStatuses.poll();
            return new BackendStandIn.Answer(status, "{\"status\":" + status + "}");
        }
        String tag = request.query.get("tag");
        String key = tag == null ? null : keys.get(tag);
        if (key == null) {
            return new BackendStandIn.Answer(403, "{\"error\":\"unknown tag\"}");
        }
        String signature = BackendStandIn.md5(tag + request.query.get("timestamp") + key);
        if (!signature.equals(request.query.get("signature"))) {
            return new BackendStandIn.Answer(403, "{\"error\":\"invalid signature\"}");
        }
        JSONObject body = new JSONObject(request.body);
        Event event = new Event(tag, body);
        events.add(event);
        System.out.println("[backend] BI event " + event.name() + " accepted, tag " + tag + ", user " + body.optString("user_id"));
        return new BackendStandIn.Answer(200, "{\"status\":1}");
    }
}
