package protocol;

import app.crypto.CryptoHelper;
import app.crypto.PublicKeyStore;
import app.http.HttpRequest;

import com.caltanix.sdk.network.client.HttpMethod;
import com.caltanix.sdk.network.client.NetworkConfigBuilder;
import com.caltanix.sdk.network.client.NetworkError;
import com.caltanix.sdk.network.client.NetworkUrl;
import com.caltanix.sdk.network.client.RequestOptions;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Encodes a request for the gateway and builds its HTTP request. The body (the request's JSON) is
 * AES-encrypted with a key made for this request alone; that key is RSA-encrypted with the
 * gateway's public key (PublicKeyStore), so only the gateway can read the body. The gateway finds
 * the action in the URL's query and in the fields.
 */
public final class RequestBuilder {

    private static final Gson GSON = new Gson();

    private RequestBuilder() {
    }

    public static EncodedRequest encode(byte[] requestBytes, String action, NetworkConfigBuilder config) throws NetworkError {
        Map<String, String> fields = new LinkedHashMap<>();
        String requestId = UUID.randomUUID().toString();
        fields.put("action", action);
        fields.put("request_id", requestId);
        fields.put("api_version", config.apiVersion);
        try {
            CryptoHelper crypto = CryptoHelper.getInstance();
            byte[] aesKey = crypto.generateAesKey();
            fields.put("key", crypto.rsaEncrypt(aesKey, PublicKeyStore.getInstance().getPublicKey()));
            fields.put("data", crypto.aesEncrypt(requestBytes, aesKey));
        } catch (Exception e) {
            throw NetworkError.encryptionFailed(e);
        }
        return new EncodedRequest(action, requestId, fields);
    }

    /** POST and PUT carry the fields as a JSON body; GET and DELETE carry them in the query. */
    public static HttpRequest build(EncodedRequest encoded, NetworkUrl endpoint, HttpMethod method, double timeoutSeconds,
                                    RequestOptions options) {
        boolean hasBody = method == HttpMethod.POST || method == HttpMethod.PUT;
        NetworkUrl.UrlBuilder url = endpoint.newBuilder().addQueryParameter("action", encoded.action);
        if (!hasBody) {
            for (Map.Entry<String, String> field : encoded.fields.entrySet()) {
                url.addQueryParameter(field.getKey(), field.getValue());
            }
        }
        HttpRequest.HttpRequestBuilder builder = start(encoded, url.build(), (long) (timeoutSeconds * 1000.0), options)
                .setMethod(method.getRawValue());
        if (hasBody) {
            builder.setBody(GSON.toJson(encoded.fields).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        }
        return builder.build();
    }

    /** The request of a multipart upload: the fields go as form fields (headersOf), beside the files. */
    public static HttpRequest buildForUrl(EncodedRequest encoded, NetworkUrl url, long timeoutMillis, RequestOptions options) {
        return start(encoded, url.newBuilder().addQueryParameter("action", encoded.action).build(), timeoutMillis, options)
                .setMethod(HttpMethod.POST.getRawValue())
                .build();
    }

    public static Map<String, String> headersOf(EncodedRequest encoded) {
        return encoded.fields;
    }

    /** The per-request options' timeout, headers, cookies and cache control, and the request id. */
    private static HttpRequest.HttpRequestBuilder start(EncodedRequest encoded, NetworkUrl url, long timeoutMillis, RequestOptions options) {
        HttpRequest.HttpRequestBuilder builder = HttpRequest.builder().setUrlFrom(url)
                .putHeader("X-Request-Id", encoded.requestId);
        long timeout = timeoutMillis;
        if (options != null) {
            if (options.timeoutMillis != null) {
                timeout = options.timeoutMillis;
            }
            for (Map.Entry<String, String> header : options.headers.entrySet()) {
                builder.putHeader(header.getKey(), header.getValue());
            }
            if (!options.cookies.isEmpty()) {
                StringBuilder cookie = new StringBuilder();
                for (Map.Entry<String, String> entry : options.cookies.entrySet()) {
                    cookie.append(cookie.length() == 0 ? "" : "; ").append(entry.getKey()).append('=').append(entry.getValue());
                }
                builder.putHeader("Cookie", cookie.toString());
            }
            builder.putHeader("Cache-Control", options.cacheControl);
        }
        return builder.setTimeoutMillis(timeout);
    }
}
