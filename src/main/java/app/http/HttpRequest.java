/*
 * Immutable HTTP request value made through a nested fluent builder, which defaults the method to
 * GET, requires a non-empty URL at build time and snapshots the headers into a read-only ordered
 * map.
 */
package app.http;

import com.caltanix.sdk.network.client.NetworkUrl;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class HttpRequest {
    private final String method;
    private final String url;
    private final Map<String,String> headers;
    private final byte[] body;
    private final String contentType;
    private final long timeoutMillis; // <=0 表示用 client 默认超时

    private HttpRequest(String method, String url, Map<String,String> headers,
                        byte[] body, String contentType, long timeoutMillis) {
        this.method = method;
        this.url = url;
        this.headers = headers;
        this.body = body;
        this.contentType = contentType;
        this.timeoutMillis = timeoutMillis;
    }

    public String getMethod() { return method; }
    public String getUrl() { return url; }
    public Map<String,String> getHeaders() { return headers; }
    public byte[] getBody() { return body; }
    public String getContentType() { return contentType; }
    public long getTimeoutMillis() { return timeoutMillis; }
    /**
     * True only when no body array was set; an empty array still counts as a body.
     */
    public boolean hasNoBody() { return body == null; }

    public static HttpRequestBuilder builder() { return new HttpRequestBuilder(); }

    public static final class HttpRequestBuilder {
        private String method = "GET";
        private String url;
        private final LinkedHashMap<String,String> headers = new LinkedHashMap<String,String>();
        private byte[] body;
        private String contentType;
        private long timeoutMillis = 0;

        public HttpRequestBuilder setMethod(String m) {
            // A null method is ignored, so the previous value, GET by default, stays.
            if (m != null) method = m;
            return this;
        }

        public HttpRequestBuilder setUrlFrom(NetworkUrl netUrl) {
            // A null NetworkUrl leaves the URL untouched, whereas setUrl(null) clears it and makes
            // build() fail.
            if (netUrl != null) url = netUrl.toString();
            return this;
        }
        public HttpRequestBuilder setUrl(String u) { url = u; return this; }
        /**
         * Pairs with a null key or value are dropped; repeating a key replaces its value but keeps
         * its first position.
         */
        public HttpRequestBuilder putHeader(String k, String v) { if (k != null && v != null) headers.put(k, v); return this; }
        public HttpRequestBuilder setBody(byte[] data, String mediaType) { body = data; contentType = mediaType; return this; }
        public HttpRequestBuilder setTimeoutMillis(long ms) { timeoutMillis = ms; return this; }

        public HttpRequest build() {
            // An empty string fails just like null, so setUrl("") followed by build() throws
            // IllegalStateException.
            if (url == null || url.isEmpty()) throw new IllegalStateException("url required");
            // Copying before wrapping means headers added to the builder after build() do not show
            // up in the built request.
            Map<String,String> h = Collections.unmodifiableMap(new LinkedHashMap<String,String>(headers));
            return new HttpRequest(method, url, h, body, contentType, timeoutMillis);
        }
    }
}
