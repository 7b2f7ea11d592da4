package protocol;

import app.http.HttpRequest;

import com.caltanix.sdk.network.client.HttpMethod;
import com.caltanix.sdk.network.client.NetworkConfigBuilder;
import com.caltanix.sdk.network.client.NetworkUrl;
import com.caltanix.sdk.network.client.RequestOptions;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Builds gateway requests: the action is the path under the gateway's address (after the
 * configured path prefix), the body is the request's JSON.
 */
public final class RequestBuilder {

    private RequestBuilder() {
    }

    public static EncodedRequest encode(byte[] body, String action, NetworkConfigBuilder config) {
        String prefix = config.pathPrefix == null ? "" : config.pathPrefix;
        String requestId = UUID.randomUUID().toString();
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("X-Request-Id", requestId);
        headers.put("X-Api-Version", config.apiVersion);
        return new EncodedRequest(prefix + action, requestId, body, config.contentType, headers);
    }

    public static Map<String, String> headersOf(EncodedRequest encoded) {
        return new LinkedHashMap<>(encoded.headers);
    }

    public static HttpRequest build(EncodedRequest encoded, NetworkUrl endpoint, HttpMethod method, double timeoutSeconds,
                                    RequestOptions options) {
        long timeoutMillis = options != null && options.timeoutMillis != null ? options.timeoutMillis : (long) (timeoutSeconds * 1000.0);
        HttpRequest.HttpRequestBuilder builder = builderFor(encoded, endpoint, timeoutMillis, options).setMethod(method.name());
        if (method != HttpMethod.GET) {
            builder.setBody(encoded.body, encoded.contentType);
        }
        return builder.build();
    }

    public static HttpRequest buildForUrl(EncodedRequest encoded, NetworkUrl endpoint, long timeoutMillis, RequestOptions options) {
        return builderFor(encoded, endpoint, timeoutMillis, options).setMethod(HttpMethod.POST.name()).build();
    }

    private static HttpRequest.HttpRequestBuilder builderFor(EncodedRequest encoded, NetworkUrl endpoint, long timeoutMillis,
                                                             RequestOptions options) {
        String base = endpoint.toString();
        String url = base.endsWith("/") ? base + encoded.url : base + "/" + encoded.url;
        HttpRequest.HttpRequestBuilder builder = HttpRequest.builder().setUrl(url).setTimeoutMillis(timeoutMillis);
        for (Map.Entry<String, String> header : encoded.headers.entrySet()) {
            builder.putHeader(header.getKey(), header.getValue());
        }
        if (options != null) {
            for (Map.Entry<String, String> header : options.headers.entrySet()) {
                builder.putHeader(header.getKey(), header.getValue());
            }
            StringBuilder cookies = new StringBuilder();
            for (Map.Entry<String, String> cookie : options.cookies.entrySet()) {
                cookies.append(cookies.length() == 0 ? "" : "; ").append(cookie.getKey()).append('=').append(cookie.getValue());
            }
            if (cookies.length() > 0) {
                builder.putHeader("Cookie", cookies.toString());
            }
            builder.putHeader("Cache-Control", options.cacheControl);
        }
        return builder;
    }
}
