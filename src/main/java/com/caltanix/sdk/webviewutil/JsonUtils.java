package com.caltanix.sdk.webviewutil;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import serialization.JsonFieldName;

public class JsonUtils {
    /**
     * True only when the key is present and its element is a JSON object. has() is checked first, so get()
     * is never reached for an absent key.
     */
    public static boolean hasMember(JsonObject obj, String key) {
        if (obj.has(key)) {
            JsonElement opt = obj.get(key);
            if (opt.isJsonObject()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Serializes any object to a Gson tree. Returns null when the tree is not a JSON object.
     */
    public static JsonObject toJsonObject(Object o) {
        JsonObject res = null;
        Gson gson = new GsonBuilder().setFieldNamingStrategy(JsonFieldName.NAMING).create();
        JsonElement jsonElement = gson.toJsonTree(o);
        if (jsonElement.isJsonObject()) {
            res = jsonElement.getAsJsonObject();
        }
        return res;
    }

    /**
     *
     * 解析json成jsonarray
     */
    public static JsonArray parseJsonArray(String json) throws Exception{
        // Throws if the text is malformed JSON or is not of the requested array or object type.
        JsonElement jsonElement = JsonParser.parseString(json);
        return jsonElement.getAsJsonArray();
    }

    /**
     *
     * 解析json成jsonobject
     */
    public static JsonObject parseJsonObject(String json) throws Exception {
        JsonElement jsonElement = JsonParser.parseString(json);
        return jsonElement.getAsJsonObject();
    }

}
