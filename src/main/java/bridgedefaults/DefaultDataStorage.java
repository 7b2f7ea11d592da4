/*
 * Stores, reads and deletes string values for the web page's bridge calls, each request body
 * arriving as JSON text. Saving goes through SharedPreferencesUtil. Reading checks that a key is
 * present in the CGSWebSP preferences file before fetching it through SharedPreferencesUtil, and
 * removal edits that file directly. Parse errors and bad keys reach the caller as exceptions.
 */
package bridgedefaults;

import android.content.Context;
import android.content.SharedPreferences;

import com.caltanix.sdk.webviewutil.JsonUtils;
import com.caltanix.sdk.webviewutil.SharedPreferencesUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import bridgeprotocol.BridgeDataStorageProtocol;

/**
 * Keeps the page's key-value pairs in the web view's preferences (SharedPreferencesUtil). Saving
 * takes an object of pairs; reading and removing take an array of keys, and a read gives an object
 * holding the keys that are kept.
 */
public class DefaultDataStorage implements BridgeDataStorageProtocol {
    private static final String SP_NAME = "CGSWebSP";

    @Override
    public void saveKeyValuePairs(Context context, String data) throws Exception {
        JsonObject pairs = JsonUtils.parseJsonObject(data);
        for (Map.Entry<String, JsonElement> pair : pairs.entrySet()) {
            JsonElement value = pair.getValue();
            // Primitives are kept as their plain string and anything else as JSON text:
            // {"a":1,"b":{"c":2}} stores "1" under a and {"c":2} under b.
            SharedPreferencesUtil.put(context, pair.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
        }
    }

    @Override
    public JsonObject getKeyValuePairs(Context context, String data) throws Exception {
        JsonArray keys = JsonUtils.parseJsonArray(data);
        SharedPreferences kept = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        JsonObject pairs = new JsonObject();
        for (JsonElement key : keys) {
            // Keys absent from the file are left out of the result, so ["a","x"] with only a kept
            // gives {"a":"1"}. Every value comes back as a string.
            if (kept.contains(key.getAsString())) {
                pairs.addProperty(key.getAsString(), (String) SharedPreferencesUtil.get(context, key.getAsString(), ""));
            }
        }
        return pairs;
    }

    @Override
    public void removeKeyValuePairs(Context context, String data) throws Exception {
        JsonArray keys = JsonUtils.parseJsonArray(data);
        SharedPreferences.Editor editor = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit();
        for (JsonElement key : keys) {
            editor.remove(key.getAsString());
        }
        // One editor serves all keys and is applied once. Removing a key that is not kept does
        // nothing, and a bad array throws before anything is removed.
        editor.apply();
    }
}
