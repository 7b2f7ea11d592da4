package com.caltanix.sdk.account.cgid;

import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.account.PassportRequests;
import com.caltanix.sdk.internal.CGJsonRequest;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CGIDRequest{
    /**
     * Sends a signed request to the account server.
     *
     * @param path     request path
     * @param params   request parameters
     * @param callback receives the response, or an error JSON on failure
     */
    public static void sendRequest(final String path, final Map<String, String> params, final CGIDRequest.ResponseCallback callback) {

        String url = CGIdHelper.getInstance().getLoginSessionKey();
        if (TextUtils.isEmpty(url)) {
            url = String.format(url, getEnvironmentName());
        }
        final String requestUrl = url + "/" + path;

        String newUrl = requestUrl;
        if (!TextUtils.isEmpty(CGIdHelper.getInstance().getLoginSessionKey())) {
            newUrl =  CGIdHelper.getInstance().getLoginSessionKey()+path;
        }
        final String finalUrl = newUrl;
        LogUtil.terminal(LogUtil.LogType.d,
                null,
                "CGIDRequest",
                String.format("Request URL: %s \n Request parameters: %s", newUrl, params));
        CGJsonRequest request = new CGJsonRequest(
                newUrl,
                params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        LogUtil.terminal(LogUtil.LogType.d,
                                null,
                                "CGIDRequest",
                                String.format("Request URL: %s \n Request parameters: %s \n Request success：%s", finalUrl, params, response.toString()));
                        if (callback != null) {
                            callback.onResult(response.toString());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        LogUtil.terminal(LogUtil.LogType.d,
                                null,
                                "CGIDRequest",
                                String.format("Request URL: %s \n Request parameters: %s \n Request fail：%s", finalUrl, params, error.toString()));
                        if (callback != null) {
                            CGError errcode= CGError.FailedToConnectToAccountServer;
                            errcode.setExtra(error.toString());
                            callback.onResult(buildErrorJson(errcode).toString());
                        }
                    }
                }
        );
        request.setNetworkExtendedParameters(PassportRequests.createNetworkParams());
        request.setAuth(EncryptionUtils.makeSignatureV3(params));
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
        NetworkUtils.add(request);
    }


    public static void checkCode(HashMap<String, String> params, final ResponseCallback callback) {
        sendRequest("/api/check/code", params, new ResponseCallback() {
            @Override
            public void onResult(String response) {

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    JSONObject accountData = new JSONObject();

                    if (jsonObject.has("status") && "1".equals(jsonObject.getString("status"))) {
                        if (jsonObject.has("data")) {
                            accountData = jsonObject.getJSONObject("data");
                            if (callback != null) {
                                callback.onResult(accountData.toString());
                            }
                        }
                    }
                    LogUtil.terminal(new CGNormalReportLog.Builder("CGIDRequest", CGBaseLogBean.ACCOUNT_MODULE)
                            .module(CGBaseLogBean.ACCOUNT_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.d)
                            .logs("checkCode:" + response)
                            .build());

                } catch (JSONException e) {
                    e.printStackTrace();
                    LogUtil.terminal(new CGNormalReportLog.Builder("CGIDRequest", CGBaseLogBean.ACCOUNT_MODULE)
                            .module(CGBaseLogBean.ACCOUNT_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.d)
                            .logs("checkCode fail:" + e.toString())
                            .build());
                    if (callback != null) {
                        callback.onResult(response);
                    }
                }
            }
        });
    }

    public interface ResponseCallback {
        void onResult(String response);
    }

    public static String getEnvironmentName() {
        String url;
        if (!RuntimeConstantsUtils.getEnvironment().equals("sandbox")) {
            url = "prod";
        } else {
            url = "sandbox";
        }
        return url;
    }

    public static JSONObject buildErrorJson(CGError errCode) {
        JSONObject oJson = new JSONObject();
        JSONObject oData = new JSONObject();
        try {
            oData.put("code", errCode.getErrCode());
            oData.put("msg", errCode.getExtra());
            oJson.put("data", oData);
            oJson.put("status", "0");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return oJson;
    }

    public static void getUnreadMessage(String cgid, final ResponseCallback callback) {
        if (TextUtils.isEmpty(cgid)) {
            return;
        }

        Map<String, String> map = new HashMap<>();
        map.put("cgid", cgid);
        sendRequest("/api/account/unread_message", map, callback);
    }

}
