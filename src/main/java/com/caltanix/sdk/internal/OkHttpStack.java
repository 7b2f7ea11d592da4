/*
 * Lets Volley send its requests through OkHttp. executeRequest copies the shared client with the
 * request's timeout and builds an OkHttp request from the URL, both header maps and the method
 * chosen by applyRequestMethod. It runs the call synchronously on the calling thread, then
 * converts the status, headers and fully read body back into a Volley HttpResponse.
 */
package com.caltanix.sdk.internal;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HttpResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpStack extends BaseHttpStack {

    private final OkHttpClient client;

    public OkHttpStack(OkHttpClient client) {
        this.client = client;
    }

    /**
     * Wraps the request's body bytes with its declared content type, for the methods that carry a
     * body.
     */
    private RequestBody createRequestBody(Request<?> r) throws AuthFailureError {
        return RequestBody.create(
                r.getBody(), MediaType.parse(r.getBodyContentType()));
    }

    private void applyRequestMethod(okhttp3.Request.Builder builder, Request<?> request)
            throws IOException, AuthFailureError {
        switch (request.getMethod()) {
            case Request.Method.DEPRECATED_GET_OR_POST:
                // This is the deprecated way that needs to be handled for backwards compatibility.
                // If the request's post body is null, then the assumption is that the request is
                // GET.  Otherwise, it is assumed that the request is a POST.
                byte[] postBody = request.getBody();
                if (postBody != null) {
                    builder.post(
                            RequestBody.create(
                                    postBody, MediaType.parse(request.getBodyContentType())));
                }
                break;
            case Request.Method.GET:
                builder.get();
                break;
            case Request.Method.DELETE:
                builder.delete();
                break;
            case Request.Method.POST:
                builder.post(createRequestBody(request));
                break;
            case Request.Method.PUT:
                builder.put(createRequestBody(request));
                break;
            case Request.Method.HEAD:
                builder.head();
                break;
            case Request.Method.OPTIONS:
                // OPTIONS and TRACE go through the generic method call with no body.
                builder.method("OPTIONS", null);
                break;
            case Request.Method.TRACE:
                builder.method("TRACE", null);
                break;
            case Request.Method.PATCH:
                builder.patch(createRequestBody(request));
                break;
            default:
                throw new IllegalStateException("Unknown method type.");
        }
    }

    /**
     * Turns each header name and its value list into one Header per value, so a name sent twice,
     * such as two Set-Cookie lines, yields two entries. Entries with a null name are skipped. The
     * list starts sized by the name count and grows for extra values.
     */
    private static List<Header> convertHeaders(Map<String, List<String>> responseHeaders) {
        List<Header> headers = new ArrayList<>(responseHeaders.size());
        for (Map.Entry<String, List<String>> entry : responseHeaders.entrySet()) {
            if (entry.getKey() != null) {
                for (String value : entry.getValue()) {
                    headers.add(new Header(entry.getKey(), value));
                }
            }
        }
        return headers;
    }

    @Override
    public HttpResponse executeRequest(
            Request<?> request, Map<String, String> additionalHeaders) throws IOException, AuthFailureError {
        // newBuilder shares the connection pool and dispatcher of the original client, so
        // overriding the timeouts per request does not open a separate pool. Volley's timeout in
        // milliseconds is applied to connect, read and write alike.
        int timeoutMs = request.getTimeoutMs();
        OkHttpClient client = this.client.newBuilder()
                .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .build();
        okhttp3.Request.Builder okHttpRequestBuilder = new okhttp3.Request.Builder();
        okHttpRequestBuilder.url(request.getUrl());

        // Volley's additional headers, such as cache validators, are added before the request's
        // own headers. addHeader appends rather than replaces, so a name present in both maps is
        // sent twice.
        for (String name : additionalHeaders.keySet()) {
            okHttpRequestBuilder.addHeader(name, additionalHeaders.get(name));
        }
        for (String name : request.getHeaders().keySet()) {
            okHttpRequestBuilder.addHeader(name, request.getHeaders().get(name));
        }

        applyRequestMethod(okHttpRequestBuilder, request);

        okhttp3.Request okHttpRequest = okHttpRequestBuilder.build();
        Call okHttpCall = client.newCall(okHttpRequest);
        // Blocks until the response headers arrive; Volley calls this from its network thread, so
        // no callback is needed here.
        Response okHttpResponse = okHttpCall.execute();

        int statusCode = okHttpResponse.code();

        Headers responseHeaders = okHttpResponse.headers();
        Map<String, List<String>> responseHeaderMap = new HashMap<>();
        for (String name : responseHeaders.names()) {
            responseHeaderMap.put(name, responseHeaders.values(name));
        }
        // The whole body is read into memory here, and reading it this way also closes the OkHttp
        // response body.
        byte[] responseContents = okHttpResponse.body().bytes();

        return new HttpResponse(statusCode, convertHeaders(responseHeaderMap), responseContents);

    }

}
