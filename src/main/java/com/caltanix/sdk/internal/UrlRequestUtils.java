/*
 * Helpers that send a signed CGJsonRequest and turn its reply into success or failure on a
 * ResultCallback. Each request gets an Authorization header built from its parameters, a retry
 * policy with one retry, and is queued through NetworkUtils. The reply's unified error code
 * decides the path: code 1 passes the "data" object to onSuccess. Other codes become a CGError
 * carrying the message found by extractErrorMessage. Unparseable replies map to
 * FailedToParseAccountResponse and transport errors to FailedToConnectToAccountServer. A null
 * callback simply gets no notice.
 */
package com.caltanix.sdk.internal;

import common.strings.StringTable;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.NetworkUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UrlRequestUtils {
    /**
     * The timeout is given in seconds and converted to milliseconds. For example, 5 gives a 5000
     * ms first try and, with multiplier 1.0, a 10000 ms retry.
     */
    public static void sendRequest(final int timeoutSeconds, final String url, final Map<String, String> params, final ResultCallback callback) {
        CGJsonRequest cgJsonRequest = new CGJsonRequest(url, params, new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject response) {
                try {
                    int errCode = ErrorCodeParser.parseUniErrorCodeFromJson(response, -1);
                    // The default of -1 marks a reply with no error code, which is passed to
                    // onSuccess whole rather than as its "data" object.
                    if (errCode == -1) {
                        if (callback != null) {
                            callback.onSuccess(response);
                        }
                        return;
                    }
                    if (errCode == 1) {
                        LogUtil.terminal(LogUtil.LogType.d, null, "CGURLRequestUtils", "CGURLRequestUtils request callback response = " + response.toString());
                        // Throws JSONException when "data" is missing or not an object, which
                        // routes to the parse-failure path below.
                        JSONObject data = response.getJSONObject("data");
                        if (callback != null) {
                            callback.onSuccess(data);
                        }
                    } else {
                        CGError error = CGError.createUnKnowError(errCode, UrlRequestUtils.extractErrorMessage(response));
                        if (callback != null) {
                            callback.onFail(error);
                        }
                    }
                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                    CGError error = CGError.FailedToParseAccountResponse;
                    error.setExtra(e.getLocalizedMessage());
                    if (callback != null) {
                        callback.onFail(error);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // Unlike sendRequestWithExtParams, no Volley error message is attached as extra.
                CGError error2 = CGError.FailedToConnectToAccountServer;
                if (callback != null) {
                    callback.onFail(error2);
                }
            }
        });
        cgJsonRequest.setAuth(EncryptionUtils.makeSignatureV3(params));
        cgJsonRequest.setRetryPolicy(new DefaultRetryPolicy(timeoutSeconds * 1000, 1, 1.0f));
        NetworkUtils.add(cgJsonRequest);
    }

    /**
     * Missing error codes default to 0 here, so a reply without one fails with code 0 instead of
     * succeeding. The timeout is fixed at 20000 ms plus one retry of 40000 ms.
     */
    public static void sendRequestWithExtParams(final String url, final Map<String, String> params, final ResultCallback callback) {
        CGJsonRequest cgJsonRequest = new CGJsonRequest(url, params, new Response.Listener<JSONObject>() {

            public void onResponse(JSONObject response) {
                try {
                    int errCode = ErrorCodeParser.parseUniErrorCodeFromJson(response, 0);
                    if (errCode == 1) {
                        LogUtil.terminal(LogUtil.LogType.d, null, "CGURLRequestUtils", "CGURLRequestUtils request callback response = " + response.toString());
                        JSONObject data = response.getJSONObject("data");
                        if (callback != null) {
                            callback.onSuccess(data);
                        }
                    } else {
                        CGError error = CGError.createUnKnowError(errCode, UrlRequestUtils.extractErrorMessage(response));
                        if (callback != null) {
                            callback.onFail(error);
                        }
                    }
                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                    CGError error = CGError.FailedToParseAccountResponse;
                    error.setExtra(e.getLocalizedMessage());
                    if (callback != null) {
                        callback.onFail(error);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                CGError error2 = CGError.FailedToConnectToAccountServer;
                // Carries the Volley error message so callers can tell transport failures apart.
                error2.setExtra(error.getLocalizedMessage());
                if (callback != null) {
                    callback.onFail(error2);
                }
            }
        });
        NetworkExtendedParams extParams = new NetworkExtendedParams();
        // Only the module is set; extraData stays null.
        extParams.module = CGBaseLogBean.TOOLS_MODULE;
        cgJsonRequest.setNetworkExtendedParameters(extParams);
        // The signature is computed from the same parameter map that becomes the request body.
        cgJsonRequest.setAuth(EncryptionUtils.makeSignatureV3(params));
        cgJsonRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
        NetworkUtils.add(cgJsonRequest);
    }



    /**
     * Prefers "msg" inside the nested error object and falls back to a top-level "msg". If the
     * nested key exists but is not an object, the result is "" and the top-level "msg" is not
     * checked. For example, {"msg": "bad"} with no nested key gives "bad".
     */
    public static String extractErrorMessage(JSONObject object){
        String errorMsg = "";
        if (object.has(StringTable.get(67))) {
            JSONObject err = object.optJSONObject(StringTable.get(67));
            if (err != null) {
                errorMsg = err.optString("msg", "");
            }
        } else if (object.has("msg")) {
            errorMsg = object.optString("msg", "");
        }
        return errorMsg;
    }
}
