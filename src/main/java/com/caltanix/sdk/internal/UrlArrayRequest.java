/*
 * Sends one request to a list of alternative URLs in turn until one answers. Each attempt is a
 * CGJsonRequest queued through NetworkUtils. Its error listener advances retryCount and calls
 * sendRequest again for the next URL. The callback receives onSuccess from the first URL that
 * responds, or a single onFail once every URL has failed.
 */
package com.caltanix.sdk.internal;

import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.NetworkUtils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UrlArrayRequest {
    private static final String TAG = "g";
    private final JSONArray urls;
    private final Map<String, String> headers;
    private final ResultCallback resultCallback;
    private final int requestMethod;
    private final int timeoutSeconds;
    private NetworkExtendedParams extendedParameters;

    /**
     * 重试次数
     */
    private int retryCount = 0;
    /**
     * Holds the message of the most recent Volley error. It stays empty if urls is null, and keeps
     * the previous message when an error arrives as null.
     */
    private String errorMessage = "";
    /**
     * lastError holds a shared CGError constant. Once every URL has failed, setExtra writes this
     * request's last Volley message onto it just before onFail receives it.
     */
    private CGError lastError = CGError.FailedToConnectToAccountServer;

    /**
     * Appended to each url taken from the array when not empty.
     */
    private String urlSuffix;

    public UrlArrayRequest(int requestMethod, int timeoutSeconds, String urlSuffix, JSONArray urls, Map<String, String> headers, ResultCallback resultCallback) {
        this.headers = headers;
        this.urls = urls;
        this.requestMethod = requestMethod;
        this.timeoutSeconds = timeoutSeconds;
        this.resultCallback = resultCallback;
        this.urlSuffix = urlSuffix;
    }


    public void sendRequest() {
        // Example with three URLs: failures at indexes 0 and 1 raise retryCount to 2, so the third
        // URL is tried, and onFail only comes when retryCount reaches 3. A null array fails at
        // once.
        if (urls == null || retryCount >= urls.length()) {
            if (resultCallback != null) {
                this.lastError.setExtra(errorMessage);
                resultCallback.onFail(this.lastError);
            }
            return;
        }

        String url = urls.optString(retryCount);
        if (!TextUtils.isEmpty(urlSuffix)) {
            url += urlSuffix;
        }
        CGJsonRequest request = new CGJsonRequest(requestMethod, url, headers, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                LogUtil.terminal(LogUtil.LogType.d, null, TAG, "CGURLRequestUtils request callback response = " + response.toString());
                if (resultCallback != null) {
                    resultCallback.onSuccess(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null)
                    errorMessage = error.getMessage();
                LogUtil.terminal(LogUtil.LogType.e, null, TAG, "CGURLRequestUtils request callback VolleyError = " + error);
                retryCount++;
                sendRequest();
            }
        });
        request.setNetworkExtendedParameters(extendedParameters);

        // Volley makes zero retries here, so each URL gets exactly one attempt, limited to
        // timeoutSeconds converted to milliseconds.
        request.setRetryPolicy(new DefaultRetryPolicy(timeoutSeconds * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        NetworkUtils.addRequestWithRetryPolicy(request);
        try {
            // getHeaders is declared to throw AuthFailureError, hence the guard around this log
            // line.
            LogUtil.terminal(LogUtil.LogType.d, null, TAG, String.format("UrlArrayRequest url:%s,header:%s", url, request.getHeaders().toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static String getTag() {
        return TAG;
    }
}
