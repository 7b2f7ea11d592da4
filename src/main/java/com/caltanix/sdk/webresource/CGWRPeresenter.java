/*
 * Keeps downloadable web app bundles up to date and resolves which index.html a caller should
 * load. updateWebResource takes a baseline version from the bundled asset config or the stored
 * version, asks the server's web/version_info service for the latest, and on a newer version with
 * the same first character, downloads and unzips the zip on a background thread.
 * getWebResourcePath prefers the unzipped copy for the stored version and falls back to the
 * bundled asset page. The per-app stored version key ties these steps together. The in-memory maps
 * track the last resolved version and whether a download is in progress for each app.
 */
package com.caltanix.sdk.webresource;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.internal.CGJsonRequest;
import com.caltanix.sdk.internal.NetworkExtendedParams;
import com.caltanix.sdk.internal.download.FileDownLoad;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.FileUtil;
import com.caltanix.sdk.utils.LibIOUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.utils.ZipUtils;

import device.PrivacyDeviceInfo;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CGWRPeresenter {
    /**
     * Logs from this class are tagged with the facade's simple name, so they appear under
     * "WebResourceFacade".
     */
    private static final String TAG = WebResourceFacade.class.getSimpleName();

    /**
     * Holds the "web_config" object from the tools config, or stays null. requestVersionInfo reads
     * web_resource.<appName>.online_update from it.
     */
    private JSONObject webConfig = null;
    /**
     * Maps an app name to the version getWebResourcePath last found in storage. downloadZip uses
     * it as the fallback when no version is stored.
     */
    private ConcurrentHashMap<String, String> currentVersions = null;
    /**
     * Maps an app name to TRUE while a download for it is in flight. The success and fail
     * callbacks set it back to FALSE.
     */
    private ConcurrentHashMap<String, Boolean> downloading = null;

    static String getTag() {
        return TAG;
    }

    private CGWRPeresenter() {
        try {
            JSONObject fpcsConfig = ContextConstantUtils.getFpcsToolsConfig();
            if (fpcsConfig != null && fpcsConfig.has("web_config")) {
                webConfig = fpcsConfig.getJSONObject("web_config");
            }
            currentVersions = new ConcurrentHashMap<>(5);
            downloading = new ConcurrentHashMap<>(5);
        } catch (JSONException e) {
            e.printStackTrace();
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.TOOLS_MODULE).logLevel(CGLog.LogLevel.e).
                    methodName("CGInnerPeresenter").
                    logs("CGInnerPeresenter Construction error：" + e.getMessage()).build()
            );
        }
    }

    /**
     * Holder idiom: the class loader creates INSTANCE on the first getInstance call, so the
     * constructor runs once without explicit locking.
     */
    private static class InstanceHolder {
        private static final CGWRPeresenter INSTANCE = new CGWRPeresenter();
    }
    public static CGWRPeresenter getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private boolean hasFile(String pathName){
        LogUtil.terminal(LogUtil.LogType.d, null, TAG, "hasFile path:" + pathName);
        File file = new File(pathName);
        return file.exists();
    }

    private void downloadZip(final String sdkWebVersion, final String appName, final String url, final WebResourceFacade.WebResourceCallback callback){
        // put returns the previous flag in one atomic map step, so of two racing calls only one
        // sees null or FALSE and proceeds.
        Boolean wasDownloading = downloading.put(appName, Boolean.TRUE);
        if (wasDownloading != null && wasDownloading){
            LogUtil.terminal(LogUtil.LogType.e, null, TAG, String.format("[downloadZip] return, %s is downloading. ", appName));
            callback.onResult(appName, CGError.CGFunctionExecuting);
            return ;
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final Context context = ContextConstantUtils.getCurrentActivity();
                // Every version of an app lives under <filesDir>/WebResource/<appName>/. The new
                // version is extracted into a subfolder named after sdkWebVersion.
                final String webResourceRootPath = String.format(context.getFilesDir() + "/WebResource/%s/", appName);
                final String webResoucePath = String.format(webResourceRootPath + "/%s/", sdkWebVersion);

                // Reads the stored version, using the in-memory entry as the default.
                // FileUtil.deleteDirectory then gets the app root and that version before the new
                // download starts.
                String currentVersion = LocalStorageUtils.retrieve(context, String.format("web_%s_current_version", appName), currentVersions.get(appName));
                FileUtil.deleteDirectory(new File(webResourceRootPath), currentVersion);

                downloading.put(appName, new Boolean(true));

                FileDownLoad fileDownLoad = new FileDownLoad(url, webResoucePath, appName, new FileDownLoad.Callback() {
                    @Override
                    public void success(String filePath) {
                        String msg = "cgid download file success:" + filePath;
                        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.TOOLS_MODULE).
                                logType(CGLog.LogType.rum).
                                logLevel(CGLog.LogLevel.d).
                                logs(msg).build()
                        );
                        File file = new File(filePath);
                        try{
                            // The new version is saved only after the unzip succeeds. If the zip
                            // fails to extract, the stored key still names the previous version
                            // and getCurrentHtmlPath does not point at the new folder.
                            ZipUtils.upZipFile(file, webResoucePath);
                            LocalStorageUtils.save(context,String.format("web_%s_current_version", appName),sdkWebVersion);
                            callback.onResult(appName, null);
                        }catch(Exception e){
                            e.printStackTrace();
                            String msg2 = "cgid unzip error:" + e.getMessage();
                            CGError error = CGError.createUnKnowError(1361, e.getMessage());
                            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.TOOLS_MODULE).
                                    logType(CGLog.LogType.rum).
                                    errorCode(error.getErrCode()).
                                    logLevel(CGLog.LogLevel.e).
                                    logs(msg2).build()
                            );
                            callback.onResult(appName, error);
                        }

                        // Clears the in-progress flag after both the success and the unzip-error
                        // paths, so a later update for this app can start again.
                        downloading.put(appName, new Boolean(false));
                    }

                    @Override
                    public void fail() {
                        String msg1 = "cgid download file fail";
                        CGError error = CGError.createUnKnowError(1362, msg1);
                        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.TOOLS_MODULE).
                                logType(CGLog.LogType.rum).
                                errorCode(error.getErrCode()).
                                logLevel(CGLog.LogLevel.e).
                                logs(msg1).build()
                        );
                        callback.onResult(appName, error);

                        // The flag is cleared here too, so a failed download does not block the
                        // next attempt.
                        downloading.put(appName, new Boolean(false));
                    }
                });
                fileDownLoad.start();
            }
        });
        thread.start();
    }

    /**
     * A null callback throws at once, because every outcome is reported only through it. An empty
     * app name is reported as error 1361 without any request.
     */
    void updateWebResource(final String appName, final WebResourceFacade.WebResourceCallback callback) {

        if (callback == null) {
            throw new RuntimeException("updateWebResourceWithWebAppName callback is null!");
        }else if (TextUtils.isEmpty(appName)) {
            String msg = "[error] appname is null.";
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.TOOLS_MODULE).
                    logLevel(CGLog.LogLevel.e).
                    methodName("updateWebResourceWithWebAppName").
                    logs(msg).build());
            callback.onResult(appName, CGError.createUnKnowError(1361, msg));
            return;
        }

        // The baseline is the sdk_version in the bundled assets. A non-empty stored version
        // overrides it. For example, asset "1.0.0" with stored "1.2.0" sends "1.2.0" to the
        // server.
        String originalVersion = getAssetSdkVersion(ContextConstantUtils.getActiveContext(), appName);
        String currentAppNameVersion = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), String.format("web_%s_current_version", appName), "");
        if (!TextUtils.isEmpty(currentAppNameVersion)) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.TOOLS_MODULE).logLevel(CGLog.LogLevel.d).
                    methodName("updateWebResourceWithWebAppName").logs(String.format("currentAppNameVersion:%s", currentAppNameVersion)).build());
            originalVersion = currentAppNameVersion;
        }

        requestVersionInfo(appName, originalVersion, callback);
    }

    // 向服务端查询最新版本信息，有新版本时下载
    private void requestVersionInfo(final String appName, final String nowOriginalVersion, final WebResourceFacade.WebResourceCallback callback) {

        // 判断是否需要执行 更新页面 代码的逻辑
        String gameId = ContextConstantUtils.getGameId();

        // Updating stays allowed unless the config says otherwise. If online_update is missing or
        // not a boolean, getBoolean throws before the assignment, so canUpdate remains true.
        boolean canUpdate = true;
        if (webConfig != null && webConfig.has("web_resource")) {
            try {
                JSONObject webResourceConfig = webConfig.getJSONObject("web_resource");
                if (webResourceConfig.has(appName)) {
                    JSONObject appConfig = webResourceConfig.getJSONObject(appName);
                    if (appConfig != null) {
                        canUpdate = appConfig.getBoolean("online_update");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

         if(!canUpdate){
            // 不需要更新
            callback.onResult(appName, CGError.createUnKnowError(1361, "[error] fpcs config :canUpdate false ."));
            return;
        }

        // Starts as "production". It is replaced only when the common web config array has an
        // entry for this app that has env_info. A parse error leaves "production".
        String env_info = "production";
        try{
            JSONObject webConfig = findWebConfigByName(appName, ContextConstantUtils.getDdcommonWebConfig());
            if (webConfig != null && webConfig.has("env_info")) {
                env_info = webConfig.optString("env_info", RuntimeConstantsUtils.getEnvironment());
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        String serviceName = "web/version_info";
        // The service URL takes the config endpoint for the current environment, removes every
        // "config" substring (String.replace replaces all occurrences), and appends
        // "web/version_info".
        String requestUrl = String.format("%s"+serviceName, RuntimeConstantsUtils.getConfigEndpoint(RuntimeConstantsUtils.getEnvironment()).replace("config", ""));
        LogUtil.terminal(LogUtil.LogType.d, null, TAG, "updateWebResourceWithWebAppName requestUrl:" + requestUrl);

        final String webEnvironment = env_info;
        final String android_id = PrivacyDeviceInfo.getInstance().getAndroidID();
        final String currentVersion = nowOriginalVersion;

        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("game_id", gameId);
        requestParams.put("sdk_web_version", nowOriginalVersion);
        requestParams.put("web_app_name", appName);
        requestParams.put("web_environment", webEnvironment);
        requestParams.put("service_name", serviceName);
        requestParams.put("device_id", android_id);

        // The listener decides among several outcomes. Status 0 is a server error (1362). Invalid
        // data is 1362. The same version succeeds without a download. A different app name is
        // 1361. A different first version character is 1361. Anything else starts downloadZip.
        CGJsonRequest request = new CGJsonRequest(requestUrl, requestParams, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response == null) {
                    callback.onResult(appName, CGError.createUnKnowError(1362, "[error] NullResponse."));
                    return;
                }

                LogUtil.terminal(LogUtil.LogType.d, null, TAG, "updateWebResourceWithWebAppName response:" + response.toString());
                try {
                    int status = response.getInt("status");
                    if (status == 0) {
                        callback.onResult(appName, CGError.createUnKnowError(1362, response.optString("msg", "UnknownError!")));
                        return;
                    } else {

                        JSONObject data = response.optJSONObject("data");
                        boolean isValidData = isValidData(data);
                        if (isValidData) {

                            String web_app_name = data.getString("web_app_name");
                            String sdk_web_version = data.getString("sdk_web_version");
                            String web_cdn_url = data.getString("web_cdn_url");

                            // The equality check runs before the app-name check, so a matching
                            // version returns success even if the server's app name differs.
                            if (sdk_web_version.equals(nowOriginalVersion)) {
                                callback.onResult(appName, null);
                                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.TOOLS_MODULE).
                                        logType(CGLog.LogType.rum).
                                        logLevel(CGLog.LogLevel.d).
                                        logs(String.format("request web version equal local version:%s", sdk_web_version)).build()
                                );
                                return;
                            } else if (!web_app_name.equals(appName)) {
                                CGError error = CGError.createUnKnowError(1361, String.format("updateWebResourceWithWebAppName appname incorrect error, server app name:%s != local appName:%s", web_app_name, appName));
                                callback.onResult(appName, error);
                                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.TOOLS_MODULE).
                                        logType(CGLog.LogType.rum).
                                        logLevel(CGLog.LogLevel.e).
                                        logs(error.toJsonString()).build()
                                );
                                return;
                            } else {
                                //如果请求到的版本序号和请求携带的版本序号不一致，则返回回调错误
                                String originalBeginVersion = currentVersion.substring(0, 1);
                                String upBeginversion = sdk_web_version.substring(0, 1);
                                if (!upBeginversion.equals(originalBeginVersion)) {
                                    CGError error = CGError.createUnKnowError(1361, String.format("updateWebResourceWithWebAppName upBeginversion:%s != originalBeginVersion:%s", upBeginversion, originalBeginVersion));
                                    callback.onResult(appName, error);
                                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.TOOLS_MODULE).
                                            logType(CGLog.LogType.rum).
                                            logLevel(CGLog.LogLevel.e).
                                            errorCode(error.getErrCode()).
                                            logs(error.toJsonString()).build()
                                    );
                                    return;
                                }

                                downloadZip(sdk_web_version, appName, web_cdn_url, callback);
                            }
                        } else {
                            CGError error = CGError.createUnKnowError(1362, data != null ? data.toString() : "[error] NullData.");
                            callback.onResult(appName, error);
                            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.TOOLS_MODULE).
                                    logType(CGLog.LogType.rum).
                                    logLevel(CGLog.LogLevel.e).
                                    errorCode(error.getErrCode()).
                                    logs(error.toJsonString()).build()
                            );
                            return;
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    CGError error = CGError.createUnKnowError(1361, e.getMessage());
                    callback.onResult(appName, error);
                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.TOOLS_MODULE).
                            logType(CGLog.LogType.rum).
                            logLevel(CGLog.LogLevel.e).
                            errorCode(error.getErrCode()).
                            logs(error.toJsonString()).build()
                    );
                    return;
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                CGError error1 = CGError.createUnKnowError(1362, error.getMessage());
                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.TOOLS_MODULE).
                        logType(CGLog.LogType.rum).
                        logLevel(CGLog.LogLevel.e).
                        logs(error1.toJsonString()).
                        errorCode(error1.getErrCode()).build()
                );
                callback.onResult(appName, error1);
            }
        });

        NetworkExtendedParams requestADParams = new NetworkExtendedParams();
        requestADParams.module = CGBaseLogBean.TOOLS_MODULE;
        request.setNetworkExtendedParameters(requestADParams);
        // The signature is computed over the same map sent as parameters. Every put must happen
        // before this call, or the server receives values the signature does not cover.
        request.setAuth(EncryptionUtils.makeSignatureV3(requestParams));
        // Uses a 20000 ms timeout, one retry and a backoff multiplier of 1.0, so the retry keeps
        // the same timeout.
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(20000, 1, 1.0F);
        request.setRetryPolicy(retryPolicy);

        NetworkUtils.add(request);
    }

    // 判断Fpcs返回数据是否有效
    public boolean isValidData(JSONObject data) {
        if (data == null) {
            return false;
        }

        String web_app_name = data.optString("web_app_name", null);
        String sdk_web_version = data.optString("sdk_web_version", null);
        String web_cdn_url = data.optString("web_cdn_url", null);

        return (!TextUtils.isEmpty(web_app_name) && !TextUtils.isEmpty(sdk_web_version) && !TextUtils.isEmpty(web_cdn_url));
    }

    // 查看本地阅读配置信息
    String getCurrentHtmlPath(String appName) {
        // Returns null when no version is stored or when anything throws. Otherwise it returns
        // <filesDir>/WebResource/<app>/<version>/dist/index.html, without checking that the file
        // exists.
        String currentHtmlPath = null;

        try {
            Context context = ContextConstantUtils.getActiveContext();
            String currentAppNameVersion = LocalStorageUtils.retrieve(context,String.format("web_%s_current_version", appName),"");
            if (!TextUtils.isEmpty(currentAppNameVersion)) {
                currentHtmlPath = String.format("%s/WebResource/%s/%s/dist/index.html", context.getFilesDir(), appName, currentAppNameVersion);
                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.TOOLS_MODULE).logLevel(CGLog.LogLevel.d).
                        methodName("getWebResourcePathWithWebAppName").logs("currentHtmlPath :" + currentHtmlPath).build()
                );
            }
        }catch (Exception e){
            e.printStackTrace();
        }


        return currentHtmlPath;
    }

    String getAssetSdkVersion(Context context, String appName) {
        // Reads <appName>/dist/config.json from the APK assets. It returns null if the asset is
        // missing, the JSON is malformed, or sdk_version is absent.
        String assetSdkVersion = null;

        String assetPath =String.format("%s/dist/config.json", appName);
        try {
            String conf = LibIOUtils.toString(context.getAssets().open(assetPath), "UTF-8");
            if (!TextUtils.isEmpty(conf)) {
                JSONObject confJson = new JSONObject(conf);
                if (confJson.has("sdk_version")) {
                    assetSdkVersion = confJson.optString("sdk_version");
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return assetSdkVersion;
    }

    //从json中找到web_app_name匹配的配置
    public JSONObject findWebConfigByName(String targetAppName, String webConfig) throws JSONException {
        JSONObject result = null;
        JSONArray configArray = new JSONArray(webConfig);
        int configArrayLength = configArray.length();
        for (int i=0; i< configArrayLength; i++){
            JSONObject json = (JSONObject) configArray.get(i);

            if (json.has("web_app_name") && targetAppName.equals(json.optString("web_app_name"))){
                result = json;
                break;
            }
        }
        return result;
    }

    protected String getWebResourcePath(String appName) {
        LogUtil.terminal(LogUtil.LogType.d, null, TAG, "getWebResourcePathWithWebAppName");

        if (TextUtils.isEmpty(appName)) {
            String msg1 = "[error] appName is null or empty string!";
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.TOOLS_MODULE).logLevel(CGLog.LogLevel.e).
                    methodName("getWebResourcePathWithWebAppName").
                    logs(msg1).build()
            );
            return null;
        }

        // The bundled asset page is the fallback whenever no usable downloaded copy exists.
        String defaultPath = String.format("file:///android_asset/%s/dist/index.html", appName);
        try {
            LogUtil.terminal(LogUtil.LogType.d, null, TAG, "getWebResourcePathWithWebAppName defaultPath:" + defaultPath);
            Context context = ContextConstantUtils.getActiveContext();

            String currentHtmlPath = getCurrentHtmlPath(appName);
            String currentVersion = LocalStorageUtils.retrieve(context,String.format("web_%s_current_version", appName),"");

            if(!TextUtils.isEmpty(currentHtmlPath)){
                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.TOOLS_MODULE).logLevel(CGLog.LogLevel.d).
                        methodName("getWebResourcePathWithWebAppName").logs("currentHtmlPath :" + currentHtmlPath).build()
                );

                // Caches the stored version in memory before checking the file. This gives
                // downloadZip a fallback even if storage is later wiped.
                currentVersions.put(appName,currentVersion);

                // A stored version with no index.html on disk is treated as broken. Both the
                // memory entry and the stored key are dropped, so the next update compares against
                // the asset version.
                if(!hasFile(currentHtmlPath)){
                    currentVersions.remove(appName);
                    LocalStorageUtils.wipe(context,String.format("web_%s_current_version", appName));
                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.TOOLS_MODULE).logLevel(CGLog.LogLevel.e).
                            methodName("getWebResourcePathWithWebAppName").logs(String.format("[error] %s currentversion(%s) not has index.html,clear version storage.", appName, currentVersion)).build()
                    );
                }else{
                    defaultPath = currentHtmlPath;
                }
            }else{
                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.TOOLS_MODULE).logLevel(CGLog.LogLevel.d).
                        methodName("getWebResourcePathWithWebAppName").logs(String.format("[error] %s use default path(%s).", appName, defaultPath)).build()
                );
            }

        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.terminal(LogUtil.LogType.d, null, TAG, "getWebResourcePathWithWebAppName return null");
            // defaultPath is reassigned only after the file check succeeds, so an exception
            // returns either the asset URL or a verified downloaded path.
            return defaultPath;
        }

        return defaultPath;
    }

}
