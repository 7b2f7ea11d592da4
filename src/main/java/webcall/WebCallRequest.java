package webcall;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * A call between the game and the Daldazo page: the action to run and its params
 * ({"action": "...", "params": {...}}).
 */
public class WebCallRequest {
    private static final Gson GSON = new Gson();

    public String action;
    public JsonObject params;

    /**
     * Text that is not such an object gives null.
     */
    public static WebCallRequest fromJson(String json) {
        try {
            return GSON.fromJson(json, WebCallRequest.class);
        } catch (Exception e) {
            return null;
        }
    }

    public String toJsonString() {
        return GSON.toJson(this);
    }
}
