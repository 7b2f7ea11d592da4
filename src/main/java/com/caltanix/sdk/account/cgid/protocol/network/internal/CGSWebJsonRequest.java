/*
 * Sends a parameter map as a URL-encoded form body through Volley and parses the reply into a Gson
 * JsonElement for the listener. Each constructor copies the global request headers and sets a
 * retry policy, and setAuth can add an Authorization header afterwards. On a reply,
 * parseNetworkResponse records the latency and builds a service-monitoring entry for the RUM
 * proxy, except for the region-code URL, which is only logged. Network errors and any exception
 * while parsing both go through sendFailureServiceMonitoring, which reports a failure entry before
 * Volley delivers the error.
 */
package com.caltanix.sdk.account.cgid.protocol.network.internal;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.ChinaPassportEndpoints;
import com.caltanix.sdk.internal.ErrorCodeParser;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.rumproxy.CGRumProxy;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.bean.CGServiceMonitoringLog;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CGSWebJsonRequest extends Request<JsonElement> implements Proguard {
    private static final String TAG = CGSWebJsonRequest.class.getSimpleName();

    /**
     * Stays 0 until parseNetworkResponse stores Volley's timing, so failure reports from
     * parseNetworkError carry a latency of 0.
     */
    private long netWorkTimeMs = 0L; //网络请求耗时
    /**
     * Taken when the request object is built, not when it is sent, so the reported request time
     * includes any time spent waiting in the queue.
     */
    private long requestStartTs = 0L; //请求发出的时间戳

    private Response.Listener<JsonElement> listener;
    /**
     * Holds the caller's map itself, not a copy, so later changes to that map change the body and
     * the monitoring data.
     */
    private Map<String, String> parameters;
    private Map<String, String> headers;

    /**
     * POST with a 10 second timeout per attempt.
     */
    public CGSWebJsonRequest(String url, Map<String, String> params, Response.Listener<JsonElement> listener,
                             Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        requestStartTs = System.currentTimeMillis();
        this.listener = listener;
        if (params != null) {
            parameters = params;
        } else {
            parameters = new HashMap<String, String>();
        }

        //初始化header
        headers = new HashMap<String, String>();
        HashMap<String, String> globalHeader = ContextConstantUtils.getRequestHeader();
        if (globalHeader != null && globalHeader.size() > 0) {
            headers.putAll(globalHeader);
        }

        //设置重试策略
        setRetryPolicy(new DefaultRetryPolicy(10 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    /**
     * POST with a timeout chosen by the caller; the setup is otherwise the same as the first
     * constructor.
     */
    public CGSWebJsonRequest(String url, int timeoutMs, Map<String, String> params, Response.Listener<JsonElement> listener,
                             Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        requestStartTs = System.currentTimeMillis();
        this.listener = listener;
        if (params != null) {
            parameters = params;
        } else {
            parameters = new HashMap<String, String>();
        }

        //初始化header
        headers = new HashMap<String, String>();
        HashMap<String, String> globalHeader = ContextConstantUtils.getRequestHeader();
        if (globalHeader != null && globalHeader.size() > 0) {
            headers.putAll(globalHeader);
        }

        //设置重试策略
        setRetryPolicy(new DefaultRetryPolicy(timeoutMs, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    /**
     * Any HTTP method, with a 20 second timeout per attempt.
     */
    public CGSWebJsonRequest(int method, String url, Map<String, String> params, Response.Listener<JsonElement> listener,
                             Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        requestStartTs = System.currentTimeMillis();
        this.listener = listener;
        if (params != null) {
            parameters = params;
        } else {
            parameters = new HashMap<String, String>();
        }

        //初始化header
        headers = new HashMap<String, String>();
        HashMap<String, String> globalHeader = ContextConstantUtils.getRequestHeader();
        if (globalHeader != null && globalHeader.size() > 0) {
            headers.putAll(globalHeader);
        }

        //设置重试策略
        setRetryPolicy(new DefaultRetryPolicy(20 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    /**
     * Runs only for successful parses; a null listener silently drops the result.
     */
    @Override
    protected void deliverResponse(JsonElement response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    /**
     * Joins the pairs in the map's iteration order as key=value separated by '&', each side
     * URL-encoded as UTF-8, so {a: "x y"} becomes "a=x+y" and an empty map gives an empty body.
     * Keys and values must not be null, since URLEncoder.encode does not accept null. The encoded
     * text is ASCII, so the default-charset getBytes gives the same bytes as UTF-8. Null is
     * returned only if UTF-8 encoding is reported as unsupported.
     */
    @Override
    public byte[] getBody() throws AuthFailureError {
        StringBuilder encodedParams = new StringBuilder();

        try {
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                if (encodedParams.length() > 0) {
                    encodedParams.append('&');
                }
                encodedParams.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                encodedParams.append('=');
                encodedParams.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
            LogUtil.terminal(LogUtil.LogType.d, null, TAG, String.format("report getBody:%s", encodedParams.toString()));
            return encodedParams.toString().getBytes();
        } catch (UnsupportedEncodingException uee) {
            uee.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the live map, so a setAuth call still takes effect if it is made before Volley reads
     * the headers.
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return parameters;
    }

    /**
     * Volley calls this for transport and HTTP failures; the failure is reported first and the
     * error is then passed on unchanged.
     */
    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        volleyError.printStackTrace();
        sendFailureServiceMonitoring(volleyError);
        return super.parseNetworkError(volleyError);
    }

    @Override
    protected Response<JsonElement> parseNetworkResponse(NetworkResponse response) {
        try {
            netWorkTimeMs = response.networkTimeMs; //记录请求耗时

            // Uses the charset from the Content-Type header and falls back to UTF-8 when none is
            // given.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));


            // For the region-code URL the body is only logged and no monitoring entry is sent.
            if (ChinaPassportEndpoints.getRegionCode() != null && ChinaPassportEndpoints.getRegionCode().equals(getUrl())) {
                LogUtil.terminal(LogUtil.LogType.d, null, TAG, String.format("report original data:%s", !TextUtils.isEmpty(jsonString) ? jsonString : "null"));
            } else {
                try {
                    String serviceName = "";
                    // Falls back to an empty service name here, while the failure path uses
                    // "unknown".
                    if (getParams().containsKey("service_name")) {
                        serviceName = getParams().get("service_name");
                    }

                    // The request size is the length of the parameters written as JSON, not the
                    // length of the form body that was actually sent.
                    JSONObject reqJson = new JSONObject(getParams());
                    LogUtil.terminal(LogUtil.LogType.d, null, TAG, String.format("report original data:%s", !TextUtils.isEmpty(jsonString) ? jsonString : "null"));

                    CGServiceMonitoringLog.Builder builder = new CGServiceMonitoringLog.Builder()
                            .setServiceName(serviceName)
                            .setHttpUrl(getUrl())
                            .setHttpStatus(response.statusCode == 200 ? "success" : "failure")
                            .setHttpLatency((int) netWorkTimeMs)
                            .setRequestSize(reqJson.toString().length())
                            .setResponseSize(jsonString.length())
                            .setTargetUserId("")
                            .setRequestId(DeviceUtils.createUuid())
                            .setGameserverId("sdk")
                            .setRequestTs(requestStartTs)
                            .setReceivedTs(System.currentTimeMillis())
                            .setResponseData(jsonString);

                    // Codes 1, 200 to 299 and 304 count as success and leave the entry without an
                    // error code. Because && binds tighter than ||, 304 passes through the inner
                    // test: 304 is skipped, while 404 or 500 is recorded.
                    int errorCode = ErrorCodeParser.parseErrorCodeFromString(jsonString, response.statusCode);
                    if (errorCode == 1 || errorCode >= 200 && (errorCode < 300 || errorCode == 304)) {
                        //do not things
                    } else {
                        builder.errorCode(errorCode);
                    }

                    CGServiceMonitoringLog serviceMonitoringLog = builder.build();
                    CGRumProxy.getInstance().traceServiceMonitoring(serviceMonitoringLog);
                } catch (AuthFailureError e) {
                    e.printStackTrace();
                }
            }

            // JsonParser throws on malformed text, which the outer catch turns into a ParseError
            // with its own failure report.
            return Response.success(
                    JsonParser.parseString(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            e.printStackTrace();
            sendFailureServiceMonitoring(e);
            return Response.error(new ParseError(e));
        }
    }

    /**
     * Builds a failure entry with a response size of 0 and the exception message as its data, then
     * hands it to the RUM proxy.
     */
    private void sendFailureServiceMonitoring(Exception e) {
        String serviceName = "unknown";
        try {
            JSONObject reqJson = new JSONObject(getParams());
            if (reqJson.has("service_name")) {
                serviceName = getParams().get("service_name");
            }

            int errorCode = 0;
            // A VolleyError that carries a response reports its HTTP status. A NoConnectionError
            // without one maps to the SDK's account-server connection code. Anything else, such as
            // a parse exception or a timeout, stays 0.
            if (e instanceof VolleyError && ((VolleyError) e).networkResponse != null) {
                errorCode = ((VolleyError) e).networkResponse.statusCode;
            } else if (e instanceof NoConnectionError) {
                errorCode = CGError.FailedToConnectToAccountServer.getErrCode();
            }

            CGServiceMonitoringLog.Builder builder = new CGServiceMonitoringLog.Builder()
                    .setServiceName(serviceName)
                    .setHttpUrl(getUrl())
                    .setHttpStatus("failure")
                    .setHttpLatency((int) netWorkTimeMs)
                    .setRequestSize(reqJson.toString().length())
                    .setResponseSize(0)
                    .setTargetUserId("")
                    .setRequestId(DeviceUtils.createUuid())
                    .setGameserverId("sdk")
                    .setRequestTs(requestStartTs)
                    .setReceivedTs(System.currentTimeMillis())
                    .setResponseData(String.format("parseNetworkError data:%s", e.getMessage()));
            // Set even when the code is 0, unlike the success path, which omits it.
            builder.errorCode(errorCode);

            CGServiceMonitoringLog serviceMonitoringLog = builder.build();
            CGRumProxy.getInstance().traceServiceMonitoring(serviceMonitoringLog);
            LogUtil.terminal(LogUtil.LogType.d, null, TAG, String.format("service_name: %s,parseNetworkError data:%s", serviceName, e.toString()));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Replaces any Authorization value copied from the global headers.
     */
    public void setAuth(String code) {
        headers.put("Authorization", code);
    }
}
