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
 * Reads the gateway's JSON envelope {code, msg, data}: code 0 is success, any other code is the
 * server's error. Data is decoded with each field under its JsonFieldName key.
 */
public final class ResponseParser {

    private static final Gson GSON = new GsonBuilder().setFieldNamingStrategy(JsonFieldName.NAMING).create();

    private ResponseParser() {
    }

    public static ParsedResponse parse(RequestOptions options, byte[] body, ResponseMeta meta) throws NetworkError {
        JsonObject envelope;
        try {
            envelope = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            throw NetworkError.decodingFailed(e);
        }
        int code = envelope.has("code") ? envelope.get("code").getAsInt() : 0;
        String message = envelope.has("msg") && !envelope.get("msg").isJsonNull() ? envelope.get("msg").getAsString() : "";
        JsonElement data = envelope.get("data");
        Map<String, Object> headers = new LinkedHashMap<String, Object>(meta.headers);
        return new ParsedResponse(code, message, data, meta.requestId, System.currentTimeMillis(), headers, envelope,
                data != null && data.isJsonObject() ? data.getAsJsonObject() : null);
    }

    public static void validate(ParsedResponse parsed) throws NetworkError {
        if (parsed.code != 0) {
            throw NetworkError.businessError(parsed.code, parsed.message, parsed.requestId);
        }
    }

    public static <T> T decode(ParsedResponse parsed, Class<T> type) throws NetworkError {
        if (parsed.data == null || parsed.data.isJsonNull()) {
            return null;
        }
        try {
            return GSON.fromJson(parsed.data, type);
        } catch (Exception e) {
            throw NetworkError.decodingFailed(e);
        }
    }
}
