package com.caltanix.sdk.utils;

import com.caltanix.sdk.proguardkeep.Proguard;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class StringUtils implements Proguard {

    public static String convertNullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * The member as a string ("" when absent or null); a non-primitive member gives its JSON text.
     */
    public static String getStringFromJsonObject(JsonObject json, String key) {
        JsonElement element = json == null ? null : json.get(key);
        if (element == null || element.isJsonNull()) {
            return "";
        }
        return element.isJsonPrimitive() ? element.getAsString() : element.toString();
    }

    /**
     * Ends the URL with exactly one "/" added if it has none.
     */
    public static String supplementingSlash(String url) {
        if (url == null || url.endsWith("/")) {
            return url;
        }
        return url + "/";
    }

    public static String removeTrailingSlashes(String url) {
        if (url == null) {
            return null;
        }
        int end = url.length();
        while (end > 0 && url.charAt(end - 1) == '/') {
            end--;
        }
        return url.substring(0, end);
    }
}
