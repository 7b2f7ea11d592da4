/*
 * A Volley request that sends a UTF-8 text body and hands the decoded response string to a
 * listener. Headers are copied from ContextConstantUtils on each request, the body is dropped for
 * GET, and the response charset comes from the Content-Type header, with UTF-8 as the fallback.
 */
package com.caltanix.sdk.internal;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.proguardkeep.Proguard;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A request that sends a text body (UTF-8) and delivers the response body as a string. Without a
 * method it is a POST. The shared request headers (cg-seid) go with it, as with CGJsonRequest.
 */
public class CGStringRequest extends Request<String> implements Proguard {

    private final Response.Listener<String> listener;
    private final String body;

    public CGStringRequest(String url, String body, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        this(Method.POST, url, body, listener, errorListener);
    }

    public CGStringRequest(int method, String url, String body, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
        this.body = body;
        // Ten-second first timeout and one retry; with multiplier 1.0 the retry's timeout grows to
        // 10 + 10 = 20 seconds, so a failing request may take about 30 seconds before the error
        // listener runs.
        setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 1, 1.0f));
    }

    @Override
    public Map<String, String> getHeaders() {
        // A new map on each call, so changes Volley makes to the headers do not reach the shared
        // header map.
        return new HashMap<>(ContextConstantUtils.getRequestHeader());
    }

    @Override
    public String getBodyContentType() {
        return "text/plain; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        // GET requests carry no body even when one was given, and a null body sends nothing.
        return body == null || getMethod() == Method.GET ? null : body.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        // Decoded with the charset named in Content-Type, or UTF-8 when the header names none.
        String text = new String(response.data, Charset.forName(HttpHeaderParser.parseCharset(response.headers, "UTF-8")));
        return Response.success(text, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        // With a null listener the response is dropped.
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
