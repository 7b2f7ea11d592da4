package backend;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;

/**
 * Stand-in for the publisher's RUM collector (the "rum" module's log_server_url): POST
 * ?tag=T&amp;timestamp=TS&amp;num=N&amp;signature=S with newline-separated JSON events. The
 * signature is md5(T + TS + key), lower-case hex, keyed with the app key that the config set
 * (config_set.json, "rum") gives for the tag. 200 for a good signature, each event printed; 403
 * otherwise. The backend stand-in records every request.
 */
public class RumCollector implements BackendStandIn.Route {

    public static final String PATH = "/rum";

    @Override
    public BackendStandIn.Answer answer(BackendStandIn.Received request) throws Exception {
        String tag = request.query.get("tag");
        String timestamp = request.query.get("timestamp");
        String signature = request.query.get("signature");
        String key = appKey(tag);
        if (key == null || timestamp == null || !BackendStandIn.md5(tag + timestamp + key).equals(signature)) {
            return new BackendStandIn.Answer(403, new JSONObject().put("status", 0).put("message", "invalid signature").toString());
        }
        int count = 0;
        for (String line : request.body.split("\n")) {
            if (!line.trim().isEmpty()) {
                JSONObject event = new JSONObject(line);
                System.out.println("[backend] rum " + tag + " " + event.optString("event") + " " + event.optJSONObject("properties"));
                count++;
            }
        }
        return new BackendStandIn.Answer(200, new JSONObject().put("status", 1).put("received", count).toString());
    }

    /** The app key of the RUM tag that the config set (config_set.json, "rum") names. */
    private static String appKey(String tag) throws Exception {
        JSONObject rum = new JSONObject(new String(Files.readAllBytes(Paths.get(BackendStandIn.CONFIG_SET_FILE)), StandardCharsets.UTF_8))
                .optJSONObject("rum");
        if (rum == null || tag == null || !tag.equals(rum.optString("rum_app_tag"))) {
            return null;
        }
        return rum.optString("rum_app_key", null);
    }
}
