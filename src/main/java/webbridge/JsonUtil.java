/*
 * Reads a string field from a Gson object.
 */
package webbridge;

import com.google.gson.JsonObject;

public class JsonUtil {

    public static String getJsonString(JsonObject json, String key) {
        // A null object, an absent key or a JSON null all give "".
        if (json != null && json.has(key) && !json.get(key).isJsonNull()) {
            return json.get(key).getAsString();
        }
        return "";
    }
}
