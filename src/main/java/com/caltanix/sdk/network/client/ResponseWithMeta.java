/*
 * Pairs a decoded response value with the server request id, timestamp, headers and a JSON
 * metadata object. All fields are final and set once in the constructor.
 */
package com.caltanix.sdk.network.client;

import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.Map;

/**
 * Response wrapper that carries the decoded body plus server metadata.
 */
public final class ResponseWithMeta<T> {

    public final T value;
    public final String requestId;
    public final long timestampMillis;
    public final Map<String, Object> headers;
    public final JsonObject metadata;

    public ResponseWithMeta(T value, String requestId, long timestampMillis, Map<String, Object> headers, JsonObject metadata) {
        this.value = value;
        this.requestId = requestId;
        this.timestampMillis = timestampMillis;
        // Null headers become an empty, unmodifiable map, so readers can iterate without a null
        // check. A non-null map is stored as passed.
        this.headers = headers == null ? Collections.emptyMap() : headers;
        this.metadata = metadata;
    }
}
