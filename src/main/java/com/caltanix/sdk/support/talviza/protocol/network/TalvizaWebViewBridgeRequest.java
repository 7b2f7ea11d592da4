/*
 * Turns a WebViewRequestBean into one of four network operations: a JSON API call, a file
 * download, a multipart image upload, or a raw binary upload. Each method returns early on a null
 * bean. It then builds the matching request from the bean's url, method, timeout and headers.
 * Requests go to NetworkUtils.add, and downloads start themselves. Results arrive later through
 * bean.callback: successes as Gson JSON (null for binary upload), failures as a CGError JSON
 * string or a plain message. The response listeners read the same bean object when they fire.
 */
package com.caltanix.sdk.support.talviza.protocol.network;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.internal.CGSGsonRequest;
import com.caltanix.sdk.internal.download.FileDownLoad;
import com.caltanix.sdk.internal.file.FileBinaryRequest;
import com.caltanix.sdk.internal.file.FileUploadEntity;
import com.caltanix.sdk.internal.file.FileUploadRequest;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.webviewutil.MediaFileResolver;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Common request in SmartCGS System
 */
public class TalvizaWebViewBridgeRequest {
    public static void sendRequest(final WebViewRequestBean bean) {
        if (bean == null) {
            return;
        }
        LogUtil.terminal(LogUtil.LogType.d, null, "CGSWebViewBridgeRequest",
                String.format("Request URL: %s \n Request parameters: %s", bean.url, bean.parameters));
        // Kept final so the anonymous listeners below can log it after the request finishes.
        final String url =bean.url;
        // Only the exact string "GET" gives 0, which is Volley's GET code. Anything else,
        // including null or "get", gives 1, which is POST.
        int methodCode = !"GET".equals(bean.method) ? 1 : 0;
        // The parameters are replaced before signing and sending. The signature computed below
        // therefore covers the resolved values, not the ones the caller passed.
        bean.parameters = MediaFileResolver.resolveParameters(bean.parameters);

        CGSGsonRequest  apiRequestString = new CGSGsonRequest(
                methodCode,  bean.url, bean.parameters, new Response.Listener<JsonElement>() {
            @Override public void onResponse(JsonElement response) {
                LogUtil.terminal(LogUtil.LogType.d, null, "CGSWebViewBridgeRequest",
                        String.format("apiRequestString URL: %s  \n Request success：%s", url, response.toString()));
                if (bean.callback != null) {
                    bean.callback.onSuccess(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                LogUtil.terminal(LogUtil.LogType.d, null, "CGSWebViewBridgeRequest",
                        String.format("Request URL: %s \n Request fail：%s", url, error.toString()));
                if (bean.callback != null) {
                    // Every Volley failure (timeout, HTTP error status, no connection) is reported
                    // as this one CGError. The Volley error text is carried in its extra.
                    CGError cgError = CGError.FailedToConnectToAccountServer;
                    cgError.setExtra(error.toString());
                    bean.callback.onFailure(cgError.toJsonString());
                }
            }
        });

        // The signature is computed over the parameter map and passed to setAuth.
        if (bean.sign) {
            String sign = EncryptionUtils.makeSignatureV3(bean.parameters);
            apiRequestString.setAuth(sign);
        }

        // The timeout is in seconds, so the default 10 gives 10000 ms. One retry is allowed, and
        // Volley adds timeout times the 1.0 multiplier, so the retry waits 20000 ms.
        apiRequestString.setRetryPolicy(new DefaultRetryPolicy(
                bean.timeout * 1000, 1, 1.0f));
        Map<String, String> headers = bean.headers;
        if(headers != null && !headers.isEmpty()) {
            for (Map.Entry<String, String> entry : bean.headers.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                try {
                    // Each header is written into the map returned by getHeaders. Volley declares
                    // AuthFailureError on that method; here it is only printed, and the loop moves
                    // on to the next entry.
                    apiRequestString.getHeaders().put(key, value);
                } catch (AuthFailureError e) {
                    e.printStackTrace();
                }
            }
        }

        // Queues the request. The listeners above run when the response or error comes back.
        NetworkUtils.add(apiRequestString);
    }

    /**
     * Download file
     */
    public static void downloadFile(String path, String fileName, final WebViewRequestBean bean) {
        if (bean == null) {
            return;
        }
        // The download gets the timeout in milliseconds and the raw parametersStr body, not the
        // parameters map used by sendRequest.
        FileDownLoad downLoad = new FileDownLoad(bean.url, path, fileName, bean.method, bean.timeout * 1000, bean.headers, bean.parametersStr, new FileDownLoad.Callback() {
            @Override
            public void fail() {
                LogUtil.terminal(new CGNormalReportLog.Builder("CGSWebViewBridgeRequest", CGBaseLogBean.ACCOUNT_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.e)
                        .logs("download file fail")
                        .build());

                // Failure is reported as a plain message string, not as CGError JSON.
                bean.callback.onFailure("download file fail");
            }

            @Override
            public void success(String filePath) {
                LogUtil.terminal(new CGNormalReportLog.Builder("CGSWebViewBridgeRequest", CGBaseLogBean.ACCOUNT_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .logs("download file success:" + filePath)
                        .build());

                // The success payload has the shape {"filePath": "<saved path>"}.
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("filePath", filePath);
                bean.callback.onSuccess(jsonObject);
            }
        });
        downLoad.start();
    }

    /**
     * 图片上传到自己的服务器
     */
    public static void uploadImage(String filePath, final WebViewRequestBean bean) {
        if (bean == null) {
            return;
        }

        // Only an exact "GET" or "POST" changes methodCode. Any other value keeps the bean's
        // current code, which is POST by default.
        if("GET".equals(bean.method) ){
            bean.methodCode = Request.Method.GET;
        }else if("POST".equals(bean.method)){
            bean.methodCode = Request.Method.POST;
        }

        File file = new File(filePath);

        LogUtil.terminal(LogUtil.LogType.d, null, "CGSWebViewBridgeRequest",
                String.format("uploadImage Request URL: %s \n Request parameters: %s", bean.url, "null"));

        FileUploadRequest fileUploadRequest =  new FileUploadRequest(
                bean.methodCode, bean.url, new Response.Listener<JSONObject>() {


            @Override
            public void onResponse(JSONObject response) {

                    try {
                        // The server reply carries an int "status". A value of 1 means success,
                        // with the stored path in "data". A value of 9 maps to IpStateLocked, and
                        // any other value goes through CGError.fromCode.
                        int statusCode = response.getInt("status");
                        if (statusCode == 1) {
                            LogUtil.terminal(LogUtil.LogType.d, null, "CGSWebViewBridgeRequest","json request callback response = " + response.toString());
                            String serverPath = response.getString("data");
                            JsonObject jsonObject = new JsonObject();
                            jsonObject.addProperty("serverPath", serverPath);
                            bean.callback.onSuccess(jsonObject);
                        } else if (statusCode == 9) {
                            bean.callback.onFailure(CGError.IpStateLocked.toJsonString());
                        } else {
                            bean.callback.onFailure(CGError.fromCode(statusCode).toJsonString());
                        }
                    }catch ( JSONException E) {
                        // Reached when "status" or "data" is missing or has the wrong type. The
                        // parse message is sent as the extra of CGError.FacebookException.
                        E.printStackTrace();
                        CGError cgError = CGError.FacebookException;
                        cgError.setExtra(E.getLocalizedMessage());
                        bean.callback.onFailure(cgError.toJsonString());
                    }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // Transport and HTTP failures use the same CGError as parse failures. Only the
                // extra text tells them apart.
                CGError cgError = CGError.FacebookException;
                cgError.setExtra(error.getLocalizedMessage());
                bean.callback.onFailure(cgError.toJsonString());
            }
        });


        fileUploadRequest.setRetryPolicy(new DefaultRetryPolicy(
                bean.timeout * 1000, 1, 1.0f));

        FileUploadEntity fileUploadEntity = new FileUploadEntity();
        // The single file is attached under the IMG_TYPE part name.
        fileUploadEntity.addFile(FileUploadEntity.IMG_TYPE, file);
        fileUploadRequest.setmFileUploadEntity(fileUploadEntity);

        Map<String, String> headers = bean.headers;
        if(headers != null && !headers.isEmpty()) {
            for (Map.Entry<String, String> entry : bean.headers.entrySet()) {
                // Headers go through addHeader here, unlike sendRequest, which writes into
                // getHeaders.
                fileUploadRequest.addHeader(entry.getKey(), entry.getValue());
            }
        }
        NetworkUtils.add(fileUploadRequest);
    }

    /**
     * 把文件使用octet-stream方式上传到AWS S3
     *
     * @param file 被上传的文件
     */
    public static void uploadOctetStream(File file, final WebViewRequestBean bean) {
        if (bean == null) {
            return;
        }

        LogUtil.terminal(LogUtil.LogType.d, null, "CGSWebViewBridgeRequest",
                String.format("FileUploadS3EntityOctetStream Request URL: %s \n Request parameters: %s", bean.url, "null"));

        // Here bean.methodCode is used as it stands, with no mapping from bean.method. No retry
        // policy or headers are set, and the response body is discarded, so success is reported as
        // a null payload.
        NetworkUtils.add(new FileBinaryRequest(bean.methodCode, bean.url, file.getAbsolutePath(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        bean.callback.onSuccess(null);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                CGError cgError = CGError.FailedToConnectToAccountServer;
                cgError.setExtra(error.getMessage());
                bean.callback.onFailure(cgError.toJsonString());
            }
        }));
    }
}
