/*
 * Turns a WebViewRequestBean into a network request queued through NetworkUtils: a JSON request, a
 * file download through FileDownLoad, or a multipart image upload. Results return through
 * bean.callback, with success payloads as Gson JSON elements and failures as CGError JSON strings
 * or, for downloads, plain text. Each method returns without doing anything when the bean is null.
 */
package com.caltanix.sdk.account.cgid.protocol.network;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.account.cgid.protocol.network.internal.CGSWebJsonRequest;
import com.caltanix.sdk.internal.download.FileDownLoad;
import com.caltanix.sdk.internal.file.FileUploadEntity;
import com.caltanix.sdk.internal.file.FileUploadRequest;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.webviewutil.MediaFileResolver;
import com.google.gson.JsonObject;
import com.google.gson.JsonElement;

import java.io.File;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CGSWebViewBridgeRequest {
    public void sendRequest(WebViewRequestBean bean) {
        if (bean == null) {
            return;
        }
        LogUtil.terminal(LogUtil.LogType.d, null, "CGSWebViewBridgeRequest", String.format("Request URL: %s \n Request parameters: %s", bean.url, bean.parameters));

        final String url = bean.url;
        // Only an exact "GET" maps to Volley's Method.GET (0); any other value, "get" and "PUT"
        // included, becomes POST (1).
        int method = "GET".equals(bean.method) ? 0 : 1;

        // Parameters are resolved before the request body and the signature are built, so the
        // signature covers the resolved values.
        bean.parameters = MediaFileResolver.resolveParameters(bean.parameters);

        CGSWebJsonRequest jsonRequest = new CGSWebJsonRequest(method, bean.url, bean.parameters, new Response.Listener<JsonElement>() {
            @Override
            public void onResponse(JsonElement response) {

                LogUtil.terminal(LogUtil.LogType.d, null, "CGSWebViewBridgeRequest", String.format("apiRequestString URL: %s  \n Request success：%s", url, response.toString()));
                // The callback may be null on this path; the response is then only logged.
                if(bean.callback!=null){
                    bean.callback.onSuccess(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                LogUtil.terminal(LogUtil.LogType.d, null, "CGSWebViewBridgeRequest", String.format("Request URL: %s \n Request fail：%s", url, error.toString()));
                if(bean.callback != null){
                    // Every transport or HTTP error is reported as FailedToConnectToAccountServer,
                    // with the Volley error text as extra.
                    CGError err = CGError.FailedToConnectToAccountServer;
                    err.setExtra(error.toString());
                    bean.callback.onFailure(err.toJsonString());
                }
            }
        });

        if (bean.sign) {
            // Only signed requests get the V3 signature of the resolved parameter map passed to
            // setAuth.
            jsonRequest.setAuth(EncryptionUtils.makeSignatureV3(bean.parameters));
        }
        // The timeout is in seconds: 20 gives a first attempt of 20000 ms, and with one retry and
        // a backoff of 1.0 Volley raises the retry's timeout to 40000 ms.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(bean.timeout * 1000, 1, 1.0f));
        //上传或者请求数据，添加头文件
        if (!bean.headers.isEmpty()) {
            for (Map.Entry<String, String> entry : bean.headers.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                try {
                    // If getHeaders throws AuthFailureError, that header is skipped after printing
                    // and the remaining headers are still tried.
                    jsonRequest.getHeaders().put(key, value);
                } catch (AuthFailureError e) {
                    e.printStackTrace();
                }
            }
        }
        NetworkUtils.add(jsonRequest);
    }

    public void downloadFile(String path, String fileName, WebViewRequestBean bean) {
        if (bean == null) {
            return;
        }
        // The timeout is converted to milliseconds, and the bean's string form of the parameters
        // is passed on as it stands.
        FileDownLoad fd = new FileDownLoad(bean.url, path, fileName, bean.method, bean.timeout * 1000, bean.headers, bean.parametersStr, new FileDownLoad.Callback() {
            @Override
            public void fail() {
                LogUtil.terminal(new CGNormalReportLog.Builder("CGSWebViewBridgeRequest", CGBaseLogBean.ACCOUNT_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.e)
                        .logs("download file fail")
                        .build());
                // A failure is reported as plain text here, not as a CGError JSON string.
                bean.callback.onFailure("download file fail");
            }

            @Override
            public void success(String filePath) {
                LogUtil.terminal(new CGNormalReportLog.Builder("CGSWebViewBridgeRequest", CGBaseLogBean.ACCOUNT_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .logs("download file success:" + filePath)
                        .build());

                JsonObject dataObj = new JsonObject();
                dataObj.addProperty("filePath", filePath);

                // The success payload is {"filePath": <saved path>}, with the path reported by
                // FileDownLoad.
                bean.callback.onSuccess(dataObj);
            }
        });
        fd.start();
    }

    public void uploadFile(String filePath, WebViewRequestBean bean) {
        if (bean == null) {
            return;
        }
        // The same exact-"GET" rule as sendRequest; anything else is POST.
        int method = "GET".equals(bean.method) ? 0 : 1;
        //获取上传图片

        File file = new File(filePath);
        LogUtil.terminal(LogUtil.LogType.d, null, "CGSWebViewBridgeRequest", String.format("uploadImage Request URL: %s \n Request parameters: %s", bean.url, "null"));

        FileUploadRequest fileUploadRequest = new FileUploadRequest(method, bean.url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Status 1 means success: {"status":1,"data":"x"} becomes {"serverPath":"x"};
                    // status 9 maps to IpStateLocked, and any other code goes through
                    // CGError.fromCode.
                    int status = response.getInt("status");
                    if (status == 1) {
                        LogUtil.terminal(LogUtil.LogType.d, null, "CGSWebViewBridgeRequest", "json request callback response = " + response.toString());

                        String dataObj = response.getString("data");
                        JsonObject jsonObject = new JsonObject();
                        jsonObject.addProperty("serverPath", dataObj);
                        bean.callback.onSuccess(jsonObject);
                    } else if (status == 9) {
                        bean.callback.onFailure(CGError.IpStateLocked.toJsonString());
                    } else {
                        bean.callback.onFailure(CGError.fromCode(status).toJsonString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A response lacking status, or lacking data on success, lands here and is
                    // reported as FacebookException carrying the parse message.
                    CGError err = CGError.FacebookException;
                    err.setExtra(e.getLocalizedMessage());
                    bean.callback.onFailure(err.toJsonString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // Network and HTTP errors on upload use the same FacebookException code, with the
                // Volley message as extra.
                CGError err = CGError.FacebookException;
                err.setExtra(error.getLocalizedMessage());
                bean.callback.onFailure(err.toJsonString());
            }
        });
        fileUploadRequest.setRetryPolicy(new DefaultRetryPolicy(bean.timeout * 1000, 1, 1.0f));

        FileUploadEntity mFileUploadEntity = new FileUploadEntity();
        // The file is attached under the image type whatever its actual content.
        mFileUploadEntity.addFile(FileUploadEntity.IMG_TYPE, file);

        fileUploadRequest.setmFileUploadEntity(mFileUploadEntity);

        //上传或者请求数据，添加头文件
        if (!bean.headers.isEmpty()) {
            for (Map.Entry<String, String> entry : bean.headers.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                // addHeader on the upload request throws no checked exception, so unlike
                // sendRequest no catch is needed.
                fileUploadRequest.addHeader(key, value);
            }
        }
        NetworkUtils.add(fileUploadRequest);
    }
}
