/*
 * Serves the web bridge's network calls by parsing each JSON parameter string into a
 * WebViewRequestBean and passing it to one shared CGSWebViewBridgeRequest. The plain request, the
 * upload and both download entry points share buildRequestBean. The downloads go through
 * downloadToPath, which first checks that the requested file name stays inside its target folder.
 * Parse and validation errors are not thrown; they reach the web side as callback.onFailure with
 * the exception text.
 */
package com.caltanix.sdk.account.cgid.protocol;

import android.os.Environment;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.cgid.protocol.network.CGSWebViewBridgeRequest;
import com.caltanix.sdk.account.cgid.protocol.network.WebViewRequestBean;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.webviewutil.JsonUtils;
import com.caltanix.sdk.webviewutil.MediaFileResolver;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import bridgeprotocol.BridgeNetworkProtocol;
import bridgeprotocol.NetworkCallback;

public class WebViewBridgeNetwork implements BridgeNetworkProtocol {

    /**
     * One helper serves every call on this instance; since the field is public, replacing it
     * redirects every operation.
     */
    public CGSWebViewBridgeRequest bridgeRequest = new CGSWebViewBridgeRequest();

    @Override
    public void requestWithParamString(String paramString, NetworkCallback callback) {
        try {
            // 写日志
            LogUtil.terminal(new CGNormalReportLog.Builder(LogTag, CGBaseLogBean.ACCOUNT_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("requestWithParamString:" + paramString)
                    .build());
            // json 解析为 bean对象
            JsonObject parameterJson = JsonUtils.parseJsonObject(paramString);
            // A missing URLString or method makes get return null and getAsString throw, which the
            // catch below reports.
            WebViewRequestBean bean = buildRequestBean(parameterJson, callback);
            // 开始请求
            bridgeRequest.sendRequest(bean);
        } catch (Exception e) {
            e.printStackTrace();
            // json 解析异常回调
            callback.onFailure(e.toString());
        }
    }

    @Override
    public void uploadToPictures(String paramString, NetworkCallback callback) {
        // 写日志
        LogUtil.terminal(new CGNormalReportLog.Builder(LogTag, CGBaseLogBean.ACCOUNT_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .logs("uploadFileWithParamString:" + paramString)
                .build());
        // Hands the external storage Pictures folder to downloadToPath as the target, so the
        // fetched file is saved there.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Pictures";
        downloadToPath(path, paramString, callback);
    }

    @Override
    public void uploadFile(String paramString, NetworkCallback callback) {
        try {
            // 写日志
            LogUtil.terminal(new CGNormalReportLog.Builder(LogTag, CGBaseLogBean.ACCOUNT_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("uploadFileWithParamString:" + paramString)
                    .build());
            // json 解析为 bean对象
            JsonObject parameterJson = JsonUtils.parseJsonObject(paramString);
            // uploadFilePath is required and is read before the bean is built, so a request
            // without it fails before anything is sent.
            String filePath = parameterJson.get("uploadFilePath").getAsString();
            WebViewRequestBean bean = buildRequestBean(parameterJson, callback);
            // 开始请求
            bridgeRequest.uploadFile(filePath, bean);
        } catch (Exception e) {
            e.printStackTrace();
            // json 解析异常回调
            callback.onFailure(e.toString());
        }
    }

    @Override
    public void downloadFile(String paramString, NetworkCallback callback) {
        // 写日志
        LogUtil.terminal(new CGNormalReportLog.Builder(LogTag, CGBaseLogBean.ACCOUNT_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .logs("downloadFileWithParamString:" + paramString)
                .build());
        // This lookup is outside downloadToPath's try block, so an exception here propagates to
        // the caller instead of reaching the callback; the trailing slash is harmless because
        // isInsideFolder canonicalizes the base.
        String path = ContextConstantUtils.getCurrentActivity().getFilesDir().getAbsolutePath() + "/Download/";
        downloadToPath(path, paramString, callback);
    }

    /**
     * Validates downloadFileName against the base folder, then builds the bean and starts the
     * download; any failure along the way goes to callback.onFailure.
     */
    public void downloadToPath(String path, String paramString, NetworkCallback callback) {
        try {
            // json 解析为 bean对象
            JsonObject parameterJson = JsonUtils.parseJsonObject(paramString);
            String fileName = parameterJson.get("downloadFileName").getAsString();
            // Example: base "/data/files/Download/" with name "../secret" resolves to
            // "/data/files/secret" and is rejected; a name of "." resolves to the folder itself
            // and is rejected too.
            if (!isInsideFolder(path, fileName)) {
                throw new IllegalArgumentException("Invalid downloadFileName: " + fileName);
            }
            WebViewRequestBean bean = buildRequestBean(parameterJson, callback);
            bridgeRequest.downloadFile(path, fileName, bean);
        } catch (Exception e) {
            e.printStackTrace();
            // json 解析异常回调
            callback.onFailure(e.toString());
        }
    }

    /**
     * URLString and method are required; timeout defaults to 20 seconds and sign to false; an
     * absent param or header becomes an empty map, so later code can iterate headers without a
     * null check. parametersStr is never set here and stays null.
     */
    public WebViewRequestBean buildRequestBean(JsonObject parameterJson, NetworkCallback callback) throws Exception {
        // 读取第一层必传参数
        String url = parameterJson.get("URLString").getAsString();
        String method = parameterJson.get("method").getAsString();

        // 读取第一层可选参数
        int timeout;
        // A timeout that is present but not numeric throws here and ends in callback.onFailure.
        timeout = parameterJson.has("timeout") ? parameterJson.get("timeout").getAsInt() : 20;
        boolean needSign = parameterJson.has("sign") && parameterJson.get("sign").getAsBoolean();


        Map<String, String> param;
        Map<String, String> header;

        if (JsonUtils.hasMember(parameterJson, "param")) {
            param = MediaFileResolver.toMap(parameterJson.get("param").getAsJsonObject());
        } else {
            param = new HashMap<>();
        }

        if (JsonUtils.hasMember(parameterJson, "header")) {
            header = MediaFileResolver.toMap(parameterJson.get("header").getAsJsonObject());
        } else {
            header = new HashMap<>();
        }

        WebViewRequestBean bean = new WebViewRequestBean();
        bean.sign = needSign;
        bean.url = url;
        bean.method = method;
        bean.timeout = timeout;
        bean.headers = header;
        bean.parameters = param;
        bean.callback = callback;
        // 写日志
        LogUtil.terminal(new CGNormalReportLog.Builder(LogTag, CGBaseLogBean.ACCOUNT_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .logs("CGSWebViewRequestBean:" + bean.toString())
                .build());
        return bean;
    }

    /**
     * Canonical paths resolve "." and ".." segments and symbolic links, so the check compares real
     * locations; the appended separator stops a sibling such as "Download2" from matching the base
     * "Download".
     */
    private static boolean isInsideFolder(String base, String fileName) throws IOException {
        String basePath = new File(base).getCanonicalPath();
        String targetPath = new File(base, fileName).getCanonicalPath();
        return targetPath.startsWith(basePath + File.separator);
    }

    private static final String LogTag = "CGSWebViewBridgeNetwork";
}
