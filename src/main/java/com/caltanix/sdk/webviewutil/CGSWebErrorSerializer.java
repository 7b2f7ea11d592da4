/*
 * Makes Gson write a CGSWebError as a JSON string holding its toJsonString text, not as a nested
 * object.
 */
package com.caltanix.sdk.webviewutil;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class CGSWebErrorSerializer implements JsonSerializer<CGSWebError> {
    @Override
    public JsonElement serialize(CGSWebError cgsWebError, Type type, JsonSerializationContext context) {
        return new JsonPrimitive(cgsWebError.toJsonString());
    }
}
