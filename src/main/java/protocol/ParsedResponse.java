package protocol;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * The gateway's answer, read but not yet checked: {"error_code": gateway code, "error_msg",
 * "ts", "response_data": {"uni_code": business code, "uni_msg", "uni_context", "uni_cause",
 * "uni_data": the response}}. Code 1 means success at either level.
 */
public final class ParsedResponse {
    /** The whole answer. */
    public final JsonObject metadata;
    public final String requestId;
    public final long timestampMillis;
    public final Map<String, Object> headers;
    /** response_data, or null when the answer has none. */
    public final JsonObject extras;
    public final int gatewayCode;
    public final String gatewayMessage;
    public final int businessCode;
    public final String businessMessage;
    /** uni_data, or null. */
    public final JsonElement data;

    public ParsedResponse(JsonObject metadata, String requestId, long timestampMillis, Map<String, Object> headers,
                          JsonObject extras, int gatewayCode, String gatewayMessage, int businessCode,
                          String businessMessage, JsonElement data) {
        this.metadata = metadata;
        this.requestId = requestId;
        this.timestampMillis = timestampMillis;
        this.headers = headers;
        this.extras = extras;
        this.gatewayCode = gatewayCode;
        this.gatewayMessage = gatewayMessage;
        this.businessCode = businessCode;
        this.businessMessage = businessMessage;
        this.data = data;
    }
}
