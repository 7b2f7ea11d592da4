/*
 * Builds, signs and queues passport account requests, then turns their JSON replies into callback
 * results. Most entry points fill the caller's parameter map in place with device and game fields
 * and a service_name. They then pick an endpoint by region and by the server or client choice,
 * sign the finished map, and hand a CGJsonRequest to one of two Volley queues chosen by whether
 * the method name matches the timeout list. Replies with status 1 pass their data object to
 * onSuccess, and other replies are mapped to a CGError. Transport failures trigger a domain
 * connectivity recheck before the caller is told. The map passed in is mutated, so callers should
 * not expect its original contents afterwards.
 */
package com.caltanix.sdk.account;

import android.app.Activity;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.domain.CGDomainConnectivityChecker;
import com.caltanix.sdk.internal.CGJsonRequest;
import com.caltanix.sdk.internal.ErrorCodeParser;
import com.caltanix.sdk.internal.NetworkExtendedParams;
import com.caltanix.sdk.internal.networkutils.PassportTimeoutNetworkUtils;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import device.PrivacyDeviceInfo;

import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PassportRequests {
    private static final String TAG = "k";
    /**
     * Requests for these methods go to the separate timeout queue. Matching is by substring, so a
     * service name such as "get_account_info_v2" also matches "get_account_info".
     */
    private static final String[] TIMEOUT_METHODS = new String[]{"express_signin",
            "login_with_sns", "login_with_cg_token", "loginWithPhoneCode", "sendCaptcha",
            "get_account_info"};

    /**
     * Gives the anonymous response listeners below the same log tag that the outer methods use.
     */
    static String getTag() {
        return TAG;
    }

    // mutate params to add common fields
    private static void addCommonParams(Map<String, String> params) {
        // Only the language key respects a value the caller already supplied. The origin_address,
        // android_id, guid and game_id entries overwrite any caller values.
        Activity activity = ContextConstantUtils.getCurrentActivity();

        if (!params.containsKey("l")) {
            params.put("l", DeviceUtils.getLanguage(Locale.getDefault()));
        }

        String androidId = DeviceUtils.getAndroidId(activity);
        String macAddress = DeviceUtils.getMacAddress(activity);
        // An identifier that resolves to null leaves its key out of the map rather than mapping it
        // to null.
        if (macAddress != null) {
            params.put("origin_address", macAddress);
        }
        // The DeviceUtils value only decides whether the key is added; the value actually sent
        // comes from PrivacyDeviceInfo.
        if (androidId != null) {
            params.put("android_id", PrivacyDeviceInfo.getInstance().getAndroidID());
        }

        String guid = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "CG_custom_guid", "");

        // With a stored custom GUID, guid carries that custom value and cg_guid carries the device
        // GUID. For example, a stored "abc" gives guid=abc plus cg_guid=<device guid>. With no
        // stored GUID (empty string), only guid is sent, holding the device GUID.
        if (!TextUtils.isEmpty(guid)) {
            params.put("cg_guid", DeviceUtils.retrieveOrCreateGuid(activity));
        } else {
            guid = DeviceUtils.retrieveOrCreateGuid(activity);
        }

        params.put("guid", guid);

        params.put("game_id", ContextConstantUtils.getGameId());
    }

    /**
     * Prefers data.msg, falls back to the top-level msg, and returns "" when neither exists or
     * when data is not an object. For example, {"msg":"bad","data":{"msg":""}} yields "bad",
     * because an empty nested message is skipped.
     */
    public static String getErrorMessage(final JSONObject response) {
        JSONObject errorData = response.optJSONObject("data");

        String errorMsg = "";

        if (null != errorData) {
            errorMsg = errorData.optString("msg", "");
        }

        if (TextUtils.isEmpty(errorMsg)) {
            errorMsg = response.optString("msg", "");
        }

        return errorMsg;
    }

    /**
     * Tags each request with the account module and a region marker chosen by IS_CHINA, for the
     * network layer's reporting.
     */
    public static NetworkExtendedParams createNetworkParams() {
        NetworkExtendedParams params = new NetworkExtendedParams();
        params.module = CGBaseLogBean.ACCOUNT_MODULE;
        params.extraData = ContextConstantUtils.IS_CHINA ? CGBaseLogBean.CN_MODULE : CGBaseLogBean.GLOBAL_MODULE;

        return params;
    }

    /**
     * Linear scan over TIMEOUT_METHODS; the first substring hit returns true and no hit returns
     * false.
     */
    private static boolean isTimeoutMethod(String key) {
        for (String method : TIMEOUT_METHODS) {
            if (key.contains(method)) return true;
        }

        return false;
    }

    /**
     * Shortcut for the client endpoint.
     */
    public static void requestPassport(Map<String, String> queryParams, PassportCallback callback) {
        requestPassportWithEndpoint(queryParams, false, callback);
    }

    /**
     * In China mode, ChinaPassportEndpoints picks the endpoint per method; elsewhere the runtime
     * constants supply the server or client URL. The map is not touched here, because sendRequest
     * adds the common fields.
     */
    public static void requestPassportWithEndpoint(Map<String, String> queryParams, boolean shouldUseServer, PassportCallback callback) {
        String endpoint;
        if (ContextConstantUtils.IS_CHINA) {
            endpoint = ChinaPassportEndpoints.getEndpoint(shouldUseServer, queryParams.get("method"));
        } else {
            endpoint = shouldUseServer ? RuntimeConstantsUtils.getPassportServerEndpoint() : RuntimeConstantsUtils.getPassportClientEndpoint();
        }
        sendRequest(queryParams, endpoint, callback);
    }

    /**
     * Uses the given endpoint as is, completes the map, logs it, signs it and queues the request;
     * the outcome arrives later through the callback.
     */
    public static void sendRequest(Map<String, String> queryParams, String endpoint, PassportCallback callback) {
        addCommonParams(queryParams);

        LogUtil.terminal(LogUtil.LogType.d, null, TAG,
                String.format("Request URL: %s \n Request parameters: %s", endpoint, queryParams));

        // service_name falls back to "passport-request" when no method key exists. The same name
        // later picks the queue.
        String serviceName;
        if (queryParams.containsKey("method")) {
            serviceName = queryParams.get("method");
        } else {
            serviceName = "passport-request";
        }

        queryParams.put("service_name", serviceName);

        // A reply whose status is missing or not an integer throws JSONException and is reported
        // as FailedToParseAccountResponse. On status 1, data may be null if absent, because
        // optJSONObject is used.
        CGJsonRequest request = new CGJsonRequest(endpoint, queryParams, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // SUCCESS
                    if (response.getInt("status") == 1) {
                        LogUtil.terminal(LogUtil.LogType.d, null, getTag(), "json request callback response = " + response.toString());
                        JSONObject success = response.optJSONObject("data");
                        callback.onSuccess(success);

                    }
                    // ERROR
                    else {
                        int errorCode;
                        // An explicit error field wins. Otherwise ErrorCodeParser pulls a code
                        // from the body, with 0 as its default.
                        if (response.has("error")) {
                            errorCode = response.getInt("error");
                        } else {
                            errorCode = ErrorCodeParser.parseErrorCodeFromJson(response, 0);
                        }

                        // IP locked
                        if (errorCode == 9) {
                            callback.onError(CGError.IpStateLocked);
                            return;
                        }

                        // Any other code becomes a generic error carrying the server message
                        // chosen by getErrorMessage.
                        CGError error = CGError.createUnKnowError(errorCode, getErrorMessage(response));
                        callback.onError(error);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    callback.onError(CGError.FailedToParseAccountResponse);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // A transport-level failure such as a timeout or an HTTP error asks the
                // connectivity checker to retry before the caller sees
                // FailedToConnectToAccountServer.
                CGDomainConnectivityChecker.getInstance().retryCheck(CGBaseLogBean.ACCOUNT_MODULE);
                callback.onError(CGError.FailedToConnectToAccountServer);
            }
        });

        request.setNetworkExtendedParameters(createNetworkParams());
        // The signature is computed last, after the common fields and service_name are in the map,
        // so it covers every field sent. A parameter added after this line would fall outside the
        // signature.
        request.setAuth(EncryptionUtils.makeSignatureV3(queryParams));
        // Volley policy: 20000 ms initial timeout, one retry, backoff multiplier 1, so the retry
        // gets the same 20 s budget.
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1));

        // Login, captcha and account-info methods use PassportTimeoutNetworkUtils; all others use
        // the general NetworkUtils queue.
        if (isTimeoutMethod(serviceName)) {
            PassportTimeoutNetworkUtils.add(request);
        } else {
            NetworkUtils.add(request);
        }

    }


    /**
     * Same pipeline as sendRequest, but it resolves the endpoint after adding the common fields.
     * Failures go through ExtendedCallback, so callers can inspect the server's data object.
     */
    public static void sendRequestExtended(Map<String, String> queryParams, boolean shouldUseServer, ExtendedCallback callback) {
        addCommonParams(queryParams);

        String serviceName;
        if (queryParams.containsKey("method")) {
            serviceName = queryParams.get("method");
        } else {
            serviceName = "passport-request";
        }

        queryParams.put("service_name", serviceName);

        String endpoint;
        if (ContextConstantUtils.IS_CHINA) {
            endpoint = ChinaPassportEndpoints.getEndpoint(shouldUseServer, queryParams.get("method"));
        } else {
            endpoint = shouldUseServer ? RuntimeConstantsUtils.getPassportServerEndpoint() : RuntimeConstantsUtils.getPassportClientEndpoint();
        }

        LogUtil.terminal(LogUtil.LogType.d, null, TAG,
                String.format("Request URL: %s \n Request parameters: %s", endpoint, queryParams));

        CGJsonRequest request = new CGJsonRequest(endpoint, queryParams, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // SUCCESS
                    if (response.getInt("status") == 1) {
                        LogUtil.terminal(LogUtil.LogType.d, null, getTag(), "json request callback response = " + response.toString());
                        // Here data is required: getJSONObject throws when it is absent, so a
                        // status-1 reply without data is reported as FailedToParseAccountResponse
                        // rather than onSuccess(null).
                        JSONObject success = response.getJSONObject("data");
                        callback.onSuccess(success);

                    }
                    // ERROR
                    else {
                        // The code is read only from "error", with no ErrorCodeParser fallback. A
                        // reply without that field ends as a parse failure with null data.
                        int errorCode = response.getInt("error");

                        // IP locked
                        if (errorCode == 9) {
                            callback.onErrorWithData(CGError.IpStateLocked, null);
                            return;
                        }

                        CGError error = CGError.createUnKnowError(errorCode, getErrorMessage(response));
                        // May be null when the error reply has no data object.
                        JSONObject errorData = response.optJSONObject("data");

                        callback.onErrorWithData(error, errorData);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onErrorWithData(CGError.FailedToParseAccountResponse, null);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                CGDomainConnectivityChecker.getInstance().retryCheck(CGBaseLogBean.ACCOUNT_MODULE);
                callback.onErrorWithData(CGError.FailedToConnectToAccountServer, null);
            }
        });

        request.setNetworkExtendedParameters(createNetworkParams());
        request.setAuth(EncryptionUtils.makeSignatureV3(queryParams));
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1));

        if (isTimeoutMethod(serviceName)) {
            PassportTimeoutNetworkUtils.add(request);
        } else {
            NetworkUtils.add(request);
        }

    }

    /**
     * Posts to the caller's URL without common fields or service_name and always uses the general
     * queue. Success is keyed on "code" rather than "status", the error code always comes from
     * ErrorCodeParser, and code 9 gets no special case.
     */
    public static void sendRequestToUrl(Map<String, String> queryParams, String specificUrl, PassportCallback callback) {
        CGJsonRequest request = new CGJsonRequest(specificUrl, queryParams, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // SUCCESS
                    if (response.getInt("code") == 1) {
                        LogUtil.terminal(LogUtil.LogType.d, null, getTag(), "json request callback response = " + response.toString());
                        JSONObject success = response.optJSONObject("data");
                        callback.onSuccess(success);

                    }
                    // ERROR
                    else {
                        CGError error = CGError.createUnKnowError(ErrorCodeParser.parseErrorCodeFromJson(response, 0), getErrorMessage(response));
                        callback.onError(error);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    callback.onError(CGError.FailedToParseAccountResponse);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                CGDomainConnectivityChecker.getInstance().retryCheck(CGBaseLogBean.ACCOUNT_MODULE);
                callback.onError(CGError.FailedToConnectToAccountServer);
            }
        });

        request.setNetworkExtendedParameters(createNetworkParams());
        request.setAuth(EncryptionUtils.makeSignatureV3(queryParams));
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1));

        NetworkUtils.add(request);

    }


    /**
     * Like sendRequest but skips addCommonParams, so only the caller's fields plus service_name
     * are sent and signed. China mode uses the per-method client endpoint; otherwise the global
     * client endpoint is used.
     */
    public static void requestChinaPassport(Map<String, String> queryParams, PassportCallback callback) {
        String serviceName;
        if (queryParams.containsKey("method")) {
            serviceName = queryParams.get("method");
        } else {
            serviceName = "passport-request";
        }

        queryParams.put("service_name", serviceName);

        String endpoint;
        if (ContextConstantUtils.IS_CHINA) {
            endpoint = ChinaPassportEndpoints.getClientEndpoint(queryParams.get("method"));
        } else {
            endpoint = RuntimeConstantsUtils.getPassportClientEndpoint();
        }

        LogUtil.terminal(LogUtil.LogType.d, null, TAG,
                String.format("Request URL: %s \n Request parameters: %s", endpoint, queryParams));

        CGJsonRequest request = new CGJsonRequest(endpoint, queryParams, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // SUCCESS
                    if (response.getInt("status") == 1) {
                        LogUtil.terminal(LogUtil.LogType.d, null, getTag(), "json request callback response = " + response.toString());
                        JSONObject success = response.optJSONObject("data");
                        callback.onSuccess(success);

                    }
                    // ERROR
                    else {
                        int errorCode;
                        if (response.has("error")) {
                            errorCode = response.getInt("error");
                        } else {
                            errorCode = ErrorCodeParser.parseErrorCodeFromJson(response, 0);
                        }

                        // IP locked
                        if (errorCode == 9) {
                            callback.onError(CGError.IpStateLocked);
                            return;
                        }

                        CGError error = CGError.createUnKnowError(errorCode, getErrorMessage(response));
                        callback.onError(error);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    callback.onError(CGError.FailedToParseAccountResponse);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                CGDomainConnectivityChecker.getInstance().retryCheck(CGBaseLogBean.ACCOUNT_MODULE);
                callback.onError(CGError.FailedToConnectToAccountServer);
            }
        });

        request.setNetworkExtendedParameters(createNetworkParams());
        request.setAuth(EncryptionUtils.makeSignatureV3(queryParams));
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1));

        if (isTimeoutMethod(serviceName)) {
            PassportTimeoutNetworkUtils.add(request);
        } else {
            NetworkUtils.add(request);
        }

    }

    /**
     * Each response path below makes one call to one of these two methods.
     */
    public static interface PassportCallback {
        void onSuccess(JSONObject result);

        void onError(CGError error);
    }

    /**
     * errorData is the reply's data object. It is null for the IP lock case, parse failures and
     * transport failures.
     */
    public static interface ExtendedCallback {
        void onSuccess(JSONObject result);

        void onErrorWithData(CGError error, JSONObject errorData);
    }

}
