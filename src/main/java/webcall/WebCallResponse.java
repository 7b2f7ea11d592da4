package webcall;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

/**
 * The answer to a WebCallRequest, in the bridge's reply form: success "1" with a result, or "0"
 * with an error.
 */
public class WebCallResponse {
    private static final Gson GSON = new Gson();

    public String success;
    public JsonElement result;
    public JsonElement error;

    /**
     * Text that is not such an object gives null.
     */
    public static WebCallResponse fromJson(String json) {
        try {
            return GSON.fromJson(json, WebCallResponse.class);
        } catch (Exception e) {
            return null;
        }
    }

    public String toJsonString() {
        return GSON.toJson(this);
    }
}
