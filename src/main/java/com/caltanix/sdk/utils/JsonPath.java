package com.caltanix.sdk.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads a value out of a JSON config by a dotted path ("a.b.0.c": keys, or indexes into arrays).
 */
public final class JsonPath {

    private JsonPath() {
    }

    /**
     * Null when a step of the path finds nothing.
     */
    public static Object get(JSONObject root, String path) {
        Object current = root;
        for (String step : path.split("\\.")) {
            if (current instanceof JSONObject) {
                current = ((JSONObject) current).opt(step);
            } else if (current instanceof JSONArray) {
                int index;
                try {
                    index = Integer.parseInt(step);
                } catch (NumberFormatException e) {
                    return null;
                }
                current = ((JSONArray) current).opt(index);
            } else {
                return null;
            }
            if (current == null || current == JSONObject.NULL) {
                return null;
            }
        }
        return current;
    }

    /**
     * The Gson form of a value get returned (an object, array, string, number or boolean).
     */
    public static JsonElement toJsonElement(Object value) {
        if (value instanceof JSONObject || value instanceof JSONArray) {
            return JsonParser.parseString(value.toString());
        }
        if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        }
        if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        }
        return new JsonPrimitive(String.valueOf(value));
    }
}
