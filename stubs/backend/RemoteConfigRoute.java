package backend;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;

/**
 * GET /remote_config: the game's remote config values, a JSON object of key to value (the file
 * beside this class, read at each request), which the Firebase Remote Config stand-in fetches.
 */
public class RemoteConfigRoute implements BackendStandIn.Route {

    public static final String VALUES_FILE = "stubs/backend/remote_config.json";

    @Override
    public BackendStandIn.Answer answer(BackendStandIn.Received request) throws Exception {
        JSONObject values = new JSONObject(new String(Files.readAllBytes(Paths.get(VALUES_FILE)), StandardCharsets.UTF_8));
        return new BackendStandIn.Answer(200, values.toString());
    }
}
