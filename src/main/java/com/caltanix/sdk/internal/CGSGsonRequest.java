/*
 * Sends a Volley request whose parameters travel as a URL-encoded form body, parses the reply into
 * a Gson JsonElement, and reports each outcome to a service-monitoring trace. Each constructor
 * records a start timestamp, keeps the parameter map, copies the shared request headers and sets a
 * retry policy. Volley then calls getHeaders and getBody to send the request. On a reply,
 * parseNetworkResponse stores the latency, decodes the body, logs a monitoring record and parses
 * the JSON. Errors on either path go through sendFailureServiceMonitoring, which reads the same
 * latency and start-time fields.
 */
package com.caltanix.sdk.internal;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.rumproxy.CGRumProxy;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.bean.CGServiceMonitoringLog;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import app.netconfig.RemoteUrlConfig;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CGSGsonRequest extends Request<JsonElement> implements Proguard {
    private static final String TAG = CGSGsonRequest.class.getSimpleName();
    /**
     * May be null; deliverResponse then drops the parsed result without notice.
     */
    private Response.Listener<JsonElement> listener;
    /**
     * Holds the caller's map itself rather than a copy, so changes the caller makes before the
     * body is built show up in the sent body.
     */
    private Map<String, String> parameters;
    /**
     * A fresh map for each request, so setAuth changes only this request.
     */
    private Map<String, String> headers;

    /**
     * Set only in parseNetworkResponse; a network error that arrives without a parsed reply
     * reports 0 ms.
     */
    private long netWorkTimeMs = 0;
    /**
     * Wall-clock time at construction, not when Volley actually sends; reported as the request
     * timestamp.
     */
    private long requestStartTs = 0;

    /**
     * DefaultRetryPolicy grows the timeout by timeout × multiplier on each retry, so with
     * multiplier 1.0 the one retry waits 40000 ms after the first 20000 ms try.
     */
    public CGSGsonRequest(int method, String url, Map<String, String> params, Response.Listener<JsonElement> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);

        requestStartTs = System.currentTimeMillis();
        this.listener = listener;
        if (params != null) {
            this.parameters = params;
        } else {
            this.parameters = new HashMap<>();
        }
        this.headers = new HashMap<>();
        // A null or empty shared header map leaves the headers empty until setAuth is called.
        HashMap<String, String> reportHeader = ContextConstantUtils.getRequestHeader();
        if (reportHeader != null && reportHeader.size() > 0){
            headers.putAll(reportHeader);
        }

        int socketTimeout = 20000; //20秒
        RetryPolicy retryPolicy = new DefaultRetryPolicy(socketTimeout, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        setRetryPolicy(retryPolicy);
    }

    /**
     * Always POST; timeoutMS is used as given in milliseconds, so 5000 allows 5000 ms and then one
     * retry of 10000 ms.
     */
    public CGSGsonRequest(String url, int timeoutMS, Map<String, String> params, Response.Listener<JsonElement> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);

        requestStartTs = System.currentTimeMillis();
        this.listener = listener;
        if (params != null) {
            this.parameters = params;
        } else {
            this.parameters = new HashMap<>();
        }
        this.headers = new HashMap<>();
        HashMap<String, String> reportHeader = ContextConstantUtils.getRequestHeader();
        if (reportHeader != null && reportHeader.size() > 0){
            headers.putAll(reportHeader);
        }

        int socketTimeout = timeoutMS;
        RetryPolicy retryPolicy = new DefaultRetryPolicy(socketTimeout, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        setRetryPolicy(retryPolicy);
    }

    /**
     * Always POST with a 10000 ms first try and one retry.
     */
    public CGSGsonRequest(String url,Map<String, String> params,  Response.Listener<JsonElement> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);

        requestStartTs = System.currentTimeMillis();
        this.listener = listener;
        if (params != null) {
            this.parameters = params;
        } else {
            this.parameters = new HashMap<>();
        }
        this.headers = new HashMap<>();
        HashMap<String, String> reportHeader = ContextConstantUtils.getRequestHeader();
        if (reportHeader != null && reportHeader.size() > 0){
            headers.putAll(reportHeader);
        }

        int socketTimeout = 10000; //10秒
        RetryPolicy retryPolicy = new DefaultRetryPolicy(socketTimeout, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        setRetryPolicy(retryPolicy);
    }

    /**
     * Builds a failure record whose request size is the character length of the parameters as JSON
     * and whose response size is 0. The service name falls back to "unknown" when the parameters
     * lack it. Every exception is caught here, so a reporting failure never replaces the original
     * error.
     */
    private void sendFailureServiceMonitoring(Exception e) {
        try {
            JSONObject requestJson = new JSONObject(getParams());
            String service_name = "unknown";
            if (requestJson.has("service_name")){
                service_name = getParams().get("service_name");
            }
            CGServiceMonitoringLog.Builder builder = new CGServiceMonitoringLog.Builder()
                    .setServiceName(service_name)
                    .setHttpUrl(this.getUrl())
                    .setHttpStatus("failure")
                    .setHttpLatency((int) this.netWorkTimeMs)
                    .setRequestSize(requestJson.toString().length())
                    .setResponseSize(0)
                    .setTargetUserId("")
                    .setRequestId(DeviceUtils.createUuid())
                    .setGameserverId("sdk")
                    .setRequestTs(this.requestStartTs)
                    .setReceivedTs(System.currentTimeMillis())
                    .setResponseData(String.format("parseNetworkError data:%s",e.getMessage()));

            // NoConnectionError is itself a VolleyError, so the order matters: it reaches the
            // second branch only when no HTTP response is attached. Otherwise the HTTP status
            // wins.
            if (e instanceof VolleyError && ((VolleyError)e).networkResponse!=null) {
                builder.errorCode(((VolleyError)e).networkResponse.statusCode);
            } else if (e instanceof NoConnectionError){
                builder.errorCode(CGError.FailedToConnectToAccountServer.getErrCode());
            } else {
                builder.errorCode(0);
            }

            CGRumProxy.getInstance().traceServiceMonitoring(builder.build());

            LogUtil.terminal(LogUtil.LogType.d, null, TAG, String.format("service_name: %s,parseNetworkError data:%s",service_name,e.toString()));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void deliverResponse(JsonElement response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        StringBuilder encodedParams = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                if (encodedParams.length() > 0) {
                    encodedParams.append('&');
                }
                encodedParams.append(java.net.URLEncoder.encode(entry.getKey(), "UTF-8"));
                encodedParams.append('=');
                encodedParams.append(java.net.URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
            LogUtil.terminal(LogUtil.LogType.d, null, TAG,String.format("report getBody:%s",encodedParams.toString()));
            return encodedParams.toString().getBytes();
        } catch (UnsupportedEncodingException uee) {
            uee.printStackTrace();
        }
        return null;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Returns the live map, including any Authorization header set through setAuth.
        return headers;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return parameters;
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        volleyError.printStackTrace();

        sendFailureServiceMonitoring(volleyError);

        return super.parseNetworkError(volleyError);
    }

    //解析返回的数据
    @Override
    protected Response<JsonElement> parseNetworkResponse(NetworkResponse response) {
        try {
            // Stored first, so that the failure report in the catch below also carries the
            // measured latency.
            this.netWorkTimeMs = response.networkTimeMs;

            // Uses the charset from the Content-Type header, or UTF-8 when none is given.
            String requestOrigin = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, "UTF-8"));

            // Replies from the timestamp URL are only logged, with no monitoring record, though
            // they are still parsed below.
            if ( !RemoteUrlConfig.isCurrentTimestampUrl(this.getUrl()))
            {
                try {
                    JSONObject requestJson = new JSONObject(this.getParams());

                    String serviceName = "";
                    if (getParams().containsKey("service_name")){
                        serviceName = getParams().get("service_name");
                    }

                    LogUtil.terminal(LogUtil.LogType.d, null, TAG,String.format("report original data:%s",
                            !TextUtils.isEmpty(requestOrigin) ? requestOrigin : "null"));
                    CGServiceMonitoringLog.Builder logBuilder = new CGServiceMonitoringLog.Builder()
                            .setServiceName(serviceName)
                            .setHttpUrl(this.getUrl())
                            .setHttpStatus(response.statusCode==200 ? "success" : "failure")
                            .setHttpLatency((int) this.netWorkTimeMs)
                            .setRequestSize(requestJson.toString().length())
                            .setResponseSize(requestOrigin.length())
                            .setTargetUserId("")
                            .setRequestId(DeviceUtils.createUuid())
                            .setGameserverId("sdk")
                            .setRequestTs(this.requestStartTs)
                            .setReceivedTs(System.currentTimeMillis())
                            .setResponseData(requestOrigin);

                    // For example, parsed codes 1, 200 and 304 leave the error code unset, while
                    // 0, 150 and 500 record it.
                    int errorCode = ErrorCodeParser.parseErrorCodeFromString(requestOrigin,response.statusCode);
                    // codes other than 1, 2xx and 304 are reported as errors
                    if((errorCode != 1 && errorCode < 200)
                        || (errorCode >= 300 && errorCode != 304)){
                        logBuilder.errorCode(errorCode);
                    }

                    CGRumProxy.getInstance().traceServiceMonitoring(logBuilder.build());

                } catch (AuthFailureError authFailureError) {
                    authFailureError.printStackTrace();
                }
            }else {
                LogUtil.terminal(LogUtil.LogType.d, null, TAG,String.format("report original data:%s",
                        !TextUtils.isEmpty(requestOrigin) ? requestOrigin : "null"));
            }

            // A body that is not valid JSON makes the parser throw, which sends it to the catch
            // below as a ParseError.
            return Response.success(
                    JsonParser.parseString(requestOrigin),
                    HttpHeaderParser.parseCacheHeaders(response)
            );
        } catch (Exception e) {
            e.printStackTrace();
            sendFailureServiceMonitoring(e);
            return Response.error(new ParseError(e));
        }
    }

    /**
     * Replaces any Authorization value copied from the shared headers. It must be called before
     * Volley reads the headers to take effect.
     */
    public void setAuth(String txt) {
        headers.put("Authorization", txt);
    }
}
