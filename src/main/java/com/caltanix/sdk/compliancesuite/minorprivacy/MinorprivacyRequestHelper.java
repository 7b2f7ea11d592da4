/*
 * Sends signed minor-privacy requests to the passport endpoint and reports the outcome through
 * RequestCallback. request fills the caller's parameter map with common fields, chooses a service
 * name, logs a copy with the session key masked, signs the finished map and queues a Volley
 * request. A network failure goes to the error listener, which reports a connection error. A
 * response body goes to handleResponse, which turns the status field into onSuccess with the
 * "data" object or onError with the server's code and message.
 */
package com.caltanix.sdk.compliancesuite.minorprivacy;

import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.internal.CGJsonRequest;
import com.caltanix.sdk.internal.NetworkExtendedParams;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class MinorprivacyRequestHelper {

    private static final String PASSPORT_REQUEST_SERVICE_NAME = "minorprivacy-request";

    /**
     * For a request that reaches a response or a network error, exactly one of these is called.
     * Neither is called when the callback is null.
     */
    public interface RequestCallback {
        void onSuccess(JSONObject result);

        void onError(CGError cgErr);
    }

    /**
     * Passport Request
     *
     * @param data     params
     * @param callback request callback
     */
    public static void request(Map<String, String> data, final RequestCallback callback) {
        // The caller's map is filled in place, so the caller sees the added common fields
        // afterwards.
        if (data == null) {
            data = new HashMap<>();
        }
        addCommonParams(data);

        String serviceName = PASSPORT_REQUEST_SERVICE_NAME;
        // A "method" entry overrides the default service name. The entry itself stays in the map
        // and is sent too.
        if (data.containsKey("method")) {
            serviceName = data.get("method");
        }
        data.put("service_name", serviceName);

        final String serviceNameWrap = serviceName;

        // Every Volley failure, including timeouts, becomes FailedToConnectToAccountServer. The
        // original error is only printed and logged.
        Response.ErrorListener errListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (null != error) {
                    error.printStackTrace();
                }
                CGError err = CGError.FailedToConnectToAccountServer;
                LogUtil.terminal(new CGNormalReportLog.Builder("CGMinorprivacyRequestHelper", CGBaseLogBean.COMPLIANCESUITE_MODULE)
                        .logLevel(CGLog.LogLevel.e)
                        .logType(CGLog.LogType.rum)
                        .eTag(serviceNameWrap)
                        .errorCode(err.getErrCode())
                       .logs("CGMinorprivacyRequestHelper.request method:" + serviceNameWrap + " network error:" + (error != null ? error.toString() : "null"))
                        .build());
                if (callback != null) {
                    callback.onError(err);
                }
            }
        };

        String url = getPassportEndpoint();
        // Keep the session key out of the log
        Map<String, String> logParams = new HashMap<>(data);
        if (logParams.containsKey("session_key")) {
            logParams.put("session_key", "***");
        }
        LogUtil.terminal(new CGNormalReportLog.Builder("CGMinorprivacyRequestHelper", CGBaseLogBean.COMPLIANCESUITE_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logType(CGLog.LogType.rum)
                .eTag(serviceName)
                .logs(String.format(Locale.getDefault(), "CGMinorprivacyRequestHelper.request method:%s url:%s params:%s", serviceName, url, logParams))
                .build());

        CGJsonRequest request = new CGJsonRequest(url, data, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject o) {
                handleResponse(serviceNameWrap, o, callback);
            }
        }, errListener);
        request.setNetworkExtendedParameters(createNetworkExtras());
        // The signature covers the map as it stands here, after the common and service-name fields
        // are added. A parameter put into data after this line would be left out of it.
        request.setAuth(EncryptionUtils.makeSignatureV3(data));
        int timeout = 20000;
        // 20000 ms initial timeout with one retry. With a multiplier of 1.0, Volley doubles the
        // timeout for the retry, so the attempts wait 20 s and then 40 s.
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(timeout, 1, 1.0f);
        request.setRetryPolicy(retryPolicy);
        NetworkUtils.add(request);
    }

    /**
     * Add common url params
     *
     * @param params params
     */
    private static void addCommonParams(Map<String, String> params) {
        // A caller-supplied language is kept. game_id, session_key and request_id are always
        // overwritten.
        if (!params.containsKey("l")) {
            params.put("l", DeviceUtils.getLanguage(Locale.getDefault()));
        }
        params.put("game_id", ContextConstantUtils.getGameId());
        String sessionKey = ContextConstantUtils.getSessionKey();
        // A missing session key is sent as an empty string, so the parameter is always present.
        params.put("session_key", sessionKey != null ? sessionKey : "");
        // A fresh UUID per call, so a resent request gets a different id.
        params.put("request_id", DeviceUtils.createUuid());
    }

    /**
     * Get Passport Endpoint
     *
     * @return passport endpoint
     */
    private static String getPassportEndpoint() {
        // The China flag alone chooses between the two endpoints.
        if (ContextConstantUtils.IS_CHINA) {
            return RuntimeConstantsUtils.getChinaPassportClientEndpoint();
        } else {
            return RuntimeConstantsUtils.getPassportClientEndpoint();
        }
    }

    private static NetworkExtendedParams createNetworkExtras() {
        NetworkExtendedParams networkExtras = new NetworkExtendedParams();
        networkExtras.module = CGBaseLogBean.COMPLIANCESUITE_MODULE;
        networkExtras.extraData = "minorprivacy";
        return networkExtras;
    }

    /**
     * Handle Passport Response
     *
     * @param jsonObject response data
     * @param callback   callback
     */
    private static void handleResponse(String serviceName, JSONObject jsonObject, RequestCallback callback) {
        // With no callback the response is dropped without logging.
        if (callback == null) {
            return;
        }
        if (jsonObject == null) {
            CGError err = CGError.FailedToParseAccountResponse;
            LogUtil.terminal(new CGNormalReportLog.Builder("CGMinorprivacyRequestHelper", CGBaseLogBean.COMPLIANCESUITE_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logType(CGLog.LogType.rum)
                    .eTag(serviceName)
                    .errorCode(err.getErrCode())
                    .logs("CGMinorprivacyRequestHelper.handleResponse method:" + serviceName + " empty response")
                    .build());
            callback.onError(err);
            return;
        }
        boolean success = false;
        JSONObject successData = null;
        try {
            // A missing status defaults to 0 and is treated as an error. Only 1 counts as success.
            int status = jsonObject.optInt("status", 0);
            if (status == 1) {
                LogUtil.terminal(new CGNormalReportLog.Builder("CGMinorprivacyRequestHelper", CGBaseLogBean.COMPLIANCESUITE_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logType(CGLog.LogType.rum)
                        .eTag(serviceName)
                        .logs("CGMinorprivacyRequestHelper.handleResponse method:" + serviceName + " success: " + jsonObject.toString())
                        .build());
                // On success this may still be null when the response has no "data" object.
                successData = jsonObject.optJSONObject("data");
                success = true;
            } else {
                // A missing "error" field is reported as code 0.
                int errorCode = jsonObject.optInt("error", 0);
                String msg = extractMessage(jsonObject);

                LogUtil.terminal(new CGNormalReportLog.Builder("CGMinorprivacyRequestHelper", CGBaseLogBean.COMPLIANCESUITE_MODULE)
                        .logLevel(CGLog.LogLevel.e)
                        .logType(CGLog.LogType.rum)
                        .eTag(serviceName)
                        .errorCode(errorCode)
                        .logs("CGMinorprivacyRequestHelper.handleResponse method:" + serviceName + " server error code:" + errorCode + " msg:" + msg)
                        .build());

                callback.onError(CGError.createUnKnowError(errorCode, msg));
            }
        } catch (Exception e) {
            e.printStackTrace();
            CGError err = CGError.FailedToParseAccountResponse;
            LogUtil.terminal(new CGNormalReportLog.Builder("CGMinorprivacyRequestHelper", CGBaseLogBean.COMPLIANCESUITE_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logType(CGLog.LogType.rum)
                    .eTag(serviceName)
                    .errorCode(err.getErrCode())
                    .logs("CGMinorprivacyRequestHelper.handleResponse method:" + serviceName + " parse exception:" + e)
                    .build());
            callback.onError(err);
        }
        // onSuccess runs outside the try, so an exception thrown by the callback propagates
        // instead of also being turned into onError.
        if (success) {
            callback.onSuccess(successData);
        }
    }

    /**
     * Prefers data.msg and falls back to the top-level msg. For example,
     * {"msg":"x","data":{"msg":""}} gives "x". If neither is present, or parsing fails, the result
     * is "".
     */
    private static String extractMessage(JSONObject jsonObject) {
        if (jsonObject == null) {
            return "";
        }
        String message;
        try {
            // Attempt  to get error message from data.msg
            JSONObject dataNode = jsonObject.optJSONObject("data");
            message = dataNode != null ? dataNode.optString("msg", "") : "";

            // message is empty, retrieve error message from msg
            if (TextUtils.isEmpty(message)) {
                message = jsonObject.optString("msg", "");
            }
        } catch (Exception ignore) {
            message = "";
        }
        return message;
    }
}
