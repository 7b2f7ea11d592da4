/*
 * Immutable result of an HTTP call holding the status code, body bytes and a read-only header map.
 */
package app.http;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class HttpResponse2 {
    public final int statusCode;
    public final byte[] body;
    public final Map<String,String> headers;

    public HttpResponse2(int code, byte[] body, Map<String,String> headers) {
        this.statusCode = code;
        // Null becomes an empty array here and an empty map below, so readers need no null checks.
        this.body = (body == null) ? new byte[0] : body;
        this.headers = (headers == null || headers.isEmpty())
                ? Collections.emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(headers));
    }
}
