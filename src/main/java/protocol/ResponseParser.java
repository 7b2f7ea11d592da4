/*
 * Turns a gateway response body into typed data in three steps that callers run in order. parse
 * reads the JSON envelope into a ParsedResponse. validate throws on a failed gateway or business
 * code. decode maps uni_data onto the target class. A missing code reads as 0, so a response
 * without one fails validation rather than passing.
 */
package protocol;

import com.caltanix.sdk.network.client.NetworkError;
import com.caltanix.sdk.network.client.RequestOptions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import serialization.JsonFieldName;

/**
 * Reads the gateway's answer (parse), checks its two codes (validate) and turns its uni_data into
 * the request's response type (decode), with the keys that JsonFieldName names.
 */
public final class ResponseParser {

    /**
     * Response classes can name their keys with JsonFieldName; fields without the annotation match
     * by their Java name.
     */
    private static final Gson GSON = new GsonBuilder().setFieldNamingStrategy(JsonFieldName.NAMING).create();

    private ResponseParser() {
    }

    public static ParsedResponse parse(RequestOptions options, byte[] body, ResponseMeta meta) throws NetworkError {
        JsonObject root;
        try {
            // A body that is not JSON, or whose top level is not an object, ends in the catch as
            // decodingFailed.
            root = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            throw NetworkError.decodingFailed(e);
        }
        // The headers are copied into a fresh map, so the ParsedResponse does not hold meta's own
        // map.
        Map<String, Object> headers = new LinkedHashMap<>();
        if (meta.headers != null) {
            headers.putAll(meta.headers);
        }
        // A response_data that is missing or not an object becomes null. The business code then
        // reads as 0 and the business message as null.
        JsonObject responseData = root.has("response_data") && root.get("response_data").isJsonObject()
                ? root.getAsJsonObject("response_data") : null;
        // A missing ts falls back to the local clock at parse time.
        long ts = root.has("ts") ? root.get("ts").getAsLong() : System.currentTimeMillis();
        return new ParsedResponse(root, meta.requestId, ts, headers, responseData,
                intOf(root, "error_code"), stringOf(root, "error_msg"),
                intOf(responseData, "uni_code"), stringOf(responseData, "uni_msg"),
                responseData != null ? responseData.get("uni_data") : null);
    }

    /** A gateway code other than 1 is a gateway error, then a business code other than 1 a business error. */
    public static void validate(ParsedResponse parsed) throws NetworkError {
        // The gateway code is checked first. With error_code 5 and uni_code 7, the caller sees
        // only the gateway error for code 5.
        if (parsed.gatewayCode != 1) {
            throw NetworkError.gatewayError(parsed.gatewayCode, parsed.gatewayMessage, parsed.requestId);
        }
        if (parsed.businessCode != 1) {
            throw NetworkError.businessErrorWithContext(parsed.businessCode, parsed.businessMessage, parsed.requestId,
                    stringOf(parsed.extras, "uni_context"), stringOf(parsed.extras, "uni_cause"));
        }
    }

    public static <T> T decode(ParsedResponse parsed, Class<T> type) throws NetworkError {
        try {
            // A null data, meaning no uni_data, makes Gson return null rather than throw.
            return GSON.fromJson(parsed.data, type);
        } catch (Exception e) {
            throw NetworkError.decodingFailed(e);
        }
    }

    /** 0 when the key is missing or not a number. */
    private static int intOf(JsonObject object, String key) {
        try {
            // For example, "error_code": "abc" or a nested object falls into the catch and yields
            // 0, which validate then treats as a failure.
            return object != null && object.has(key) ? object.get(key).getAsInt() : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    private static String stringOf(JsonObject object, String key) {
        JsonElement value = object != null ? object.get(key) : null;
        // An absent key or a JSON null gives null rather than the text "null".
        return value != null && !value.isJsonNull() ? value.getAsString() : null;
    }
}
