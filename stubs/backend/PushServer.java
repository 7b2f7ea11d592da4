package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Stand-in for the publisher's push server (the "caffeine_server_url" of the "caffeine" module's
 * config): the SDK posts a device's push token as JSON. The field "s" must be the md5 of the other
 * fields' values in key order, joined with "#", plus "#" and the push salt; a good registration is
 * answered 200 and recorded and printed, a bad signature gets 403.
 */
public class PushServer implements BackendStandIn.Route {

    public static final String PATH = "/push/register";
    /** The salt the SDK's files sign with (CGFcmHelper). */
    static final String SALT = "YOUR_CAFFEINE_SALT";

    private final List<JSONObject> registrations = new ArrayList<>();

    public synchronized List<JSONObject> registrations() {
        return new ArrayList<>(registrations);
    }

    @Override
    public synchronized BackendStandIn.Answer answer(BackendStandIn.Received request) throws Exception {
        JSONObject body = new JSONObject(request.body);
        TreeMap<String, String> fields = new TreeMap<>();
        for (String key : body.keySet()) {
            if (!key.equals("s")) {
                fields.put(key, body.getString(key));
            }
        }
        String signature = BackendStandIn.md5(String.join("#", fields.values()) + "#" + SALT);
        if (!signature.equals(body.optString("s"))) {
            return new BackendStandIn.Answer(403, "{\"error\":\"invalid signature\"}");
        }
        registrations.add(body);
        System.out.println("[backend] push token registered for " + body.optString("obterex_id") + ": " + body.optString("push_token"));
        return new BackendStandIn.Answer(200, "{\"status\":1}");
    }
}
