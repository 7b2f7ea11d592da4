package protocol;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * A gateway reply read from its JSON envelope {code, msg, data}: metadata is the whole envelope,
 * extras the raw data object.
 */
public final class ParsedResponse {
    public final int code;
    public final String message;
    public final JsonElement data;
    public final String requestId;
    public final long timestampMillis;
    public final Map<String, Object> headers;
    public final JsonObject metadata;
    public final JsonObject extras;

    public ParsedResponse(int code, String message, JsonElement data, String requestId, long timestampMillis,
                          Map<String, Object> headers, JsonObject metadata, JsonObject extras) {
        this.code = code;
        this.message = message;
        this.data = data;
        this.requestId = requestId;
        this.timestampMillis = timestampMillis;
        this.headers = headers;
        this.metadata = metadata;
        this.extras = extras;
    }
}
