/*
 * Converts JSON parameter strings from the web view into WebViewRequestBean objects and hands them
 * to TalvizaWebViewBridgeRequest for a plain request, a file upload or a file download. Each entry
 * point parses the string and calls buildRequestBean to read the shared keys and attach the
 * callback, then calls the matching sender. The two download entry points differ only in the
 * destination directory. Both go through downloadToDirectory, which first checks that the
 * requested file name stays inside that directory. Parse errors, missing keys and a failed check
 * are caught and reported through callback.onFailure with the exception's toString.
 */
package talviza.webviewbridge;

import android.os.Environment;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.support.talviza.protocol.network.TalvizaWebViewBridgeRequest;
import com.caltanix.sdk.support.talviza.protocol.network.WebViewRequestBean;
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

public class TalvizaNetworkProtocol implements BridgeNetworkProtocol {

    @Override
    public void requestWithParamString(String param, NetworkCallback callback) {

        JsonObject paramObject;

        try {
            LogUtil.terminal(new CGNormalReportLog.Builder("CGSWebViewBridgeNetwork", CGBaseLogBean.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d)
                    .logs("requestWithParamString:" + param).build());
            // A missing required key makes get return null, and the following getAs call throws a
            // NullPointerException, which this catch reports as a failure.
            paramObject = JsonUtils.parseJsonObject(param);
            WebViewRequestBean request = buildRequestBean(paramObject, callback);
            TalvizaWebViewBridgeRequest.sendRequest(request);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onFailure(e.toString());
        }
    }


    @Override
    public void uploadToPictures(String param, NetworkCallback callback) {

        LogUtil.terminal(new CGNormalReportLog.Builder("CGSWebViewBridgeNetwork", CGBaseLogBean.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d)
                .logs("uploadFileWithParamString:" + param).build());
        // Despite the method name, this downloads into the shared Pictures folder under external
        // storage, using the same name check as downloadFile.
        String dstPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Pictures";
        downloadToDirectory(dstPath, param, callback);
    }

    @Override
    public void uploadFile(String param, NetworkCallback callback) {

        JsonObject paramObject;
        try {
            LogUtil.terminal(new CGNormalReportLog.Builder("CGSWebViewBridgeNetwork", CGBaseLogBean.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d)
                    .logs("uploadFileWithParamString:" + param).build());

            paramObject = JsonUtils.parseJsonObject(param);
            // uploadFilePath is required and is read before the bean is built, so its absence
            // fails first.
            String filePath = paramObject.get("uploadFilePath").getAsString();
            WebViewRequestBean request = buildRequestBean(paramObject, callback);
            TalvizaWebViewBridgeRequest.uploadImage(filePath, request);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onFailure(e.toString());
        }
    }

    @Override
    public void downloadFile(String param, NetworkCallback callback) {
        LogUtil.terminal(new CGNormalReportLog.Builder("CGSWebViewBridgeNetwork", CGBaseLogBean.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d)
                .logs("downloadFileWithParamString:" + param).build());
        // The destination is the app-private files directory plus "/Download/". This line runs
        // outside any try block, so a null activity here propagates to the caller instead of
        // reaching callback.onFailure.
        String dstPath = ContextConstantUtils.getCurrentActivity().getFilesDir().getAbsolutePath() + "/Download/";
        downloadToDirectory(dstPath, param, callback);
    }

    public void downloadToDirectory(String dstPath, String param, NetworkCallback callback) {
        JsonObject paramObject;
        try {
            paramObject = JsonUtils.parseJsonObject(param);
            String downloadFileName = paramObject.get("downloadFileName").getAsString();
            // Rejects names that would resolve outside dstPath before any request is built.
            if (!isInsideDirectory(dstPath, downloadFileName)) {
                throw new IllegalArgumentException("Invalid download file name: " + downloadFileName);
            }
            WebViewRequestBean request = buildRequestBean(paramObject, callback);
            TalvizaWebViewBridgeRequest.downloadFile(dstPath, downloadFileName, request);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onFailure(e.toString());
        }
    }

    /**
     * Canonical paths resolve "..", "." and symlinks. For example, dir "/d/Download/" with name
     * "../x" gives "/d/x", which lacks the prefix "/d/Download/" and returns false. The added
     * separator stops a sibling such as "/d/Download2" from matching. A name of "." resolves to
     * the base itself and also fails. An IOException from getCanonicalPath reaches the caller's
     * catch.
     */
    private static boolean isInsideDirectory(String dir, String name) throws IOException {
        if (name == null || name.isEmpty()) {
            return false;
        }
        String basePath = new File(dir).getCanonicalPath();
        String targetPath = new File(dir, name).getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.startsWith(prefix);
    }

    public WebViewRequestBean buildRequestBean(JsonObject paramObject, NetworkCallback callback) throws Exception {

        // URLString and method are required. timeout defaults to 20 and sign to false when absent,
        // and a non-numeric timeout throws from getAsInt.
        String url = paramObject.get("URLString").getAsString();
        String method = paramObject.get("method").getAsString();
        int timeout = paramObject.has("timeout") ? paramObject.get("timeout").getAsInt() : 20;
        boolean sign = paramObject.has("sign") ? paramObject.get("sign").getAsBoolean() : false;
        // Headers and params default to empty maps, so the bean never carries null for either,
        // even when the keys are absent.
        Map param = new HashMap<>();

        if (JsonUtils.hasMember(paramObject, "param")) {
            param = MediaFileResolver.toMap(paramObject.get("param").getAsJsonObject());
        }
        Map header = new HashMap<>();
        if (JsonUtils.hasMember(paramObject, "header")) {
            header = MediaFileResolver.toMap(paramObject.get("header").getAsJsonObject());
        }

        WebViewRequestBean request = new WebViewRequestBean();
        request.sign = sign;
        request.url = url;
        request.method = method;
        request.timeout = timeout;
        request.headers = header;
        request.parameters = param;
        request.callback = callback;

        // Logs the whole bean, including headers and parameters, at debug level before it is
        // returned.
        LogUtil.terminal(new CGNormalReportLog.Builder("CGSWebViewBridgeNetwork", CGBaseLogBean.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d)
                .logs("CGSWebViewRequestBean:" + request.toString()).build());
        return request;
    }

}
