/*
 * Loads the SDK's configuration set from one of three sources: a local cache keyed by an MD5 meta
 * ID, a JSON string the caller passes in, or a remote config server. It reports the outcome
 * through OnLoadConfigListener. The remote path first fetches a CDN document through
 * requestProConfig. Its candidate hosts go to a domain connectivity checker, and the chosen
 * endpoint is then queried by loadRemoteConfig with a signed POST. When a backup endpoint is
 * configured, the calling thread pings the primary host and waits on the class monitor until the
 * ping callback notifies it; a failed ping switches later requests to the backup URL. The static
 * fields configSet, configMetaID, accJson and acc are shared by all these paths, and a main-looper
 * handler re-requests server time every five minutes once a version 3.0 or 4.0 config response has
 * been parsed.
 */
package com.caltanix.sdk.utils;

import resources.strings.StringTable;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import app.netconfig.DomainCheckCallback;
import app.netconfig.DomainCheckRequest;
import app.netconfig.RemoteUrlConfig;
import config.ConfigManager;
import device.PrivacyDeviceInfo;
import gateway.UmbraGatewayManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.CGOptions;
import com.caltanix.sdk.CGSdk;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.domain.CGDomainConnectivityChecker;
import com.caltanix.sdk.internal.CGJsonRequest;
import com.caltanix.sdk.internal.NetworkExtendedParams;
import com.caltanix.sdk.internal.networkutils.LaunchTimeoutNetworkUtils;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utils for loading config set from server
 */

public class ConfigUtils {
    private static final String LOG_TAG = "ConfigUtils";

    /**
     * Receives the result of a config load; on the remote paths most callbacks fire only while
     * CGSdk.isSdkInstalled() is false, so after installation a refresh updates configSet silently.
     */
    public static interface OnLoadConfigListener {
        void onSuccess(JSONObject result);

        void onError(CGError error);
    }


    /**
     * Storage key for the cached config JSON; it is written together with KEY_CONFIG_META_ID in
     * loadRemoteConfig, so a cached set is reused only when the stored meta ID equals the one
     * computed for the current game, environment and versions.
     */
    private static final String KEY_CONFIG = "config_set";
    private static final String KEY_CONFIG_META_ID = "config_meta_id";
    /**
     * 5 * 60 * 1000 = 300000 ms, i.e. five minutes between server time calibration requests.
     */
    private static final long CALIBRATE_INTERVAL = 5 * 60 * 1000;
    /**
     * Appended to the CDN "source" value before MD5 hashing, forming both the stored cg_seid value
     * and the cg-seid request header.
     */
    private static final String SALT = "SALT_PLACEHOLDER";

    /**
     * Last loaded config; null until a load succeeds, then replaced by whichever source answered
     * last (cache, supplied string, server, or the stored copy used after a network error).
     */
    private static JSONObject configSet;
    /**
     * Recomputed on every loadConfig call; loadRemoteConfig saves it next to the fetched config,
     * so loadConfig must run before a remote response for the cache pairing to be correct.
     */
    private static String configMetaID;

    /**
     * Bound to the main looper, so calibration starts on the UI thread; a pending message with
     * what 0 marks that the next calibration is already scheduled.
     */
    private static TimerHandler mTimerHandler = new TimerHandler(Looper.getMainLooper());

    /**
     * Any message triggers handleCalibrate, which schedules the next what-0 message, so one
     * delivered message keeps a repeating five-minute loop alive.
     */
    static class TimerHandler extends Handler {
        public TimerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            handleCalibrate();
        }
    }

    /**
     * Optionally pings the primary config host and then always calls loadRemoteConfig. The wait()
     * call releases the class monitor, which lets the ping callback enter its synchronized block
     * and call notifyAll; until then the calling thread stays blocked.
     */
    private static synchronized void remoteConfigtrybackup(OnLoadConfigListener listener){
        String backup = RuntimeConstantsUtils.getConfigEndpointBackup();
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CORE_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("configbackup:"+backup)
                .build());

        // Without a backup endpoint there is nothing to switch to, so the ping is skipped and
        // loadRemoteConfig uses whatever isUseBackup already holds.
        if (!TextUtils.isEmpty(backup)) {
            String url2address = RuntimeConstantsUtils.getConfigEndpoint(RuntimeConstantsUtils.getEnvironment());
            String[] address = url2address.split("/");
            // Fewer than three parts means there is no host segment, so no ping is sent and no
            // wait happens.
            if (address.length > 2) {
                SystemUtil.pingCallBack callback = new SystemUtil.pingCallBack() {
                    @Override
                    public void connect(boolean isconnect) {
                        if (!isconnect) {
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CORE_MODULE)
                                    .logLevel(CGLog.LogLevel.d)
                                    .logs("connect:"+isconnect)
                                    .build());
                            // Makes loadRemoteConfig pick getConfigEndpointBackup; nothing in this
                            // class sets it back to false.
                            RuntimeConstantsUtils.setUseBackup(true);
                        }
                        // notifyAll must be called while holding the same monitor the waiter uses,
                        // otherwise it throws IllegalMonitorStateException.
                        synchronized (ConfigUtils.class) {
                            ConfigUtils.class.notifyAll();
                        }
                    }
                };
                SystemUtil.ping(callback, address[2]);

                try {
                    // The wait has no timeout; it returns only when a notify on ConfigUtils.class
                    // arrives or the thread is interrupted.
                    synchronized (ConfigUtils.class) {
                        ConfigUtils.class.wait();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached whether the ping succeeded, failed or the wait was interrupted.
        loadRemoteConfig(listener);

    }

    /**
     * On a cache hit the listener gets onSuccess immediately, but the CDN request and remote fetch
     * still run afterwards; their listener callbacks are mostly limited to the pre-install state.
     * The CDN request starts with the primary URL (isbackup false); a failure or an empty host
     * list falls back to remoteConfigtrybackup, and a host list goes through the domain
     * connectivity checker before loadRemoteConfig.
     */
    public static synchronized void loadConfig(final OnLoadConfigListener listener) {
        JSONObject configJsonObject = null;
        try {
            String storedConfigMetaID = LocalStorageUtils.retrieve(ContextConstantUtils.getCurrentActivity(),
                    KEY_CONFIG_META_ID, null);
            String storedConfigSet = LocalStorageUtils.retrieve(ContextConstantUtils.getCurrentActivity(),
                    KEY_CONFIG, null);

            configMetaID = getConfigMetaID(ContextConstantUtils.getGameId(), RuntimeConstantsUtils.getEnvironment(),
                    RuntimeConstantsUtils.getConfigVersion(), DeviceUtils.getGameVersionName(ContextConstantUtils.getCurrentActivity()));
            // All three values must be non-null and the IDs equal; a change in game id,
            // environment, config version or game version gives a different MD5 and forces a cache
            // miss.
            if (configMetaID != null && storedConfigMetaID != null && storedConfigSet != null
                    && configMetaID.equals(storedConfigMetaID)) {
                configSet = configJsonObject = new JSONObject(storedConfigSet);
                SystemUtil.saveApkOpenTime(System.currentTimeMillis()); // just for app upgrade case
                listener.onSuccess(configJsonObject);
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CORE_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs("load config from cache success")
                        .build());
            } else {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CORE_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs("loadRemoteConfig")
                        .build());

            }
            // Skipped when parsing the cached set throws, because that jumps straight to the catch
            // block.
            final String webConfig = CGOptions.getInstance().getWeb();
            if (!TextUtils.isEmpty(webConfig)) {
                ContextConstantUtils.setDdcommonWebConfig(webConfig);
            }
        } catch (JSONException e) {
            // A corrupt cached set is only printed; no error reaches the listener here and loading
            // continues with the CDN request.
            e.printStackTrace();
        }
        LanguageResourceUtils.setDefaultResource(); //加载默认语言包

        requestProConfig(new ProConfigListener() {
            @Override
            public void failure() {
                remoteConfigtrybackup(listener);
            }

            @Override
            public void success(JSONArray hostArray) {
                // A null or empty host array is treated like a CDN failure.
                if (hostArray!=null&&hostArray.length()>0){
                    List<String> servers = new ArrayList<>();
                    int length = hostArray.length();
                    for (int i=0;i<length;i++){
                        servers.add(hostArray.optString(i,""));
                    }
                    // The checker gets every candidate host plus the "fpcs" label and later
                    // reports either an error or one endpoint.
                    DomainCheckRequest domainCheckRequest = new DomainCheckRequest(servers, "fpcs", new DomainCheckCallback() {
                        @Override
                        public void domainConnectivityCheckCallback(final CGError error, final String endpoint, String reason) {
                            // Callback handling is posted to the UI thread, which needs a current
                            // activity at callback time.
                            ContextConstantUtils.getCurrentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (error != null) {
                                        String msg = error.toJsonString();
                                        LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "Fpcs DomainConnectivityCheck error:" + msg);
                                        // After installation a failed host check is only logged.
                                        if (!CGSdk.isSdkInstalled()) {
                                            listener.onError(CGError.FailedToConnectToConfigServer);
                                        }
                                    } else {
                                        // No error and an empty endpoint leads to no listener
                                        // callback at all.
                                        if (!TextUtils.isEmpty(endpoint)){
                                            // The chosen endpoint is stored before
                                            // loadRemoteConfig builds its URL; this path does not
                                            // ping or switch to the backup endpoint.
                                            RuntimeConstantsUtils.setConfigEndpoint(endpoint);
                                            ConfigUtils.loadRemoteConfig(listener);
                                        }
                                    }

                                }
                            });
                        }
                    });
                    // Registering the request is what starts the connectivity check.
                    CGDomainConnectivityChecker.getInstance().registerDomainInfo(domainCheckRequest);
                }else {
                    remoteConfigtrybackup(listener);
                }

            }
        },false);
    }

    /**
     * Uses the cache or the supplied JSON string and never fetches the config over the network.
     * When a backup endpoint exists, the thread first pings and blocks exactly as
     * remoteConfigtrybackup does. A cache hit puts sdk_inited true into the result and the
     * supplied string puts false. Any exception, such as invalid JSON or a null string on a cache
     * miss, is reported as ProConfigEmptyError.
     */
    public static synchronized void loadConfig(final String proconfigstring, final OnLoadConfigListener listener) {
        JSONObject configJsonObject = null;
        try {
            LanguageResourceUtils.setDefaultResource(); //加载默认语言包
            String storedConfigMetaID = LocalStorageUtils.retrieve(ContextConstantUtils.getCurrentActivity(),
                    KEY_CONFIG_META_ID, null);
            String storedConfigSet = LocalStorageUtils.retrieve(ContextConstantUtils.getCurrentActivity(),
                    KEY_CONFIG, null);
            configMetaID = getConfigMetaID(ContextConstantUtils.getGameId(), RuntimeConstantsUtils.getEnvironment(),
                    RuntimeConstantsUtils.getConfigVersion(), DeviceUtils.getGameVersionName(ContextConstantUtils.getCurrentActivity()));
            // The ping runs before the cache check, so even a cache hit waits for the ping
            // callback.
            if (!TextUtils.isEmpty(RuntimeConstantsUtils.getConfigEndpointBackup())){
                    String url2address = RuntimeConstantsUtils.getConfigEndpoint(RuntimeConstantsUtils.getEnvironment());
                    String[] address = url2address.split("/");
                if (address.length>2){
                    SystemUtil.pingCallBack callback = new SystemUtil.pingCallBack() {
                        @Override
                        public void connect(boolean isconnect) {
                            if (!isconnect){
                                RuntimeConstantsUtils.setUseBackup(true);
                               LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CORE_MODULE)
                                       .logType(CGLog.LogType.rum)
                                       .logLevel(CGLog.LogLevel.e)
                                       .methodName("loadConfig")
                                       .eTag("install-fpcs-use-backupurl")
                                       .errorCode(com.caltanix.sdk.CGError.FailedToConnectToConfigServer.getErrCode())
                                       .eventParams(url2address)
                                       .logs("use backup url as for net is unavailable")
                                       .build());
                            }
                            synchronized (ConfigUtils.class) {
                                ConfigUtils.class.notifyAll();
                            }
                        }
                    };
                    // Same host extraction as in remoteConfigtrybackup: index 2 of the "/"-split
                    // endpoint.
                    SystemUtil.ping(callback, address[2]);
                    try{
                        synchronized (ConfigUtils.class){
                            ConfigUtils.class.wait();
                        }
                    }catch (InterruptedException e){
                        e.printStackTrace();

                    }
                }
            }



            if (configMetaID != null && storedConfigMetaID != null && storedConfigSet != null
                    && configMetaID.equals(storedConfigMetaID)) {
                configSet = configJsonObject = new JSONObject(storedConfigSet);
                // Changes only the in-memory configSet and not the stored string; true marks the
                // cached source, false the supplied string.
                configSet.put("sdk_inited", true);
                SystemUtil.saveApkOpenTime(System.currentTimeMillis()); // just for app upgrade case
                listener.onSuccess(configJsonObject);
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CORE_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs("load config from cache success")
                        .build());
            } else {/***********   local config start     ***********/
                // The check is a plain substring test, so "sandbox" appearing anywhere in the
                // string, including inside a value, rejects it in production; the sandbox check
                // below mirrors this with "production".
                if (RuntimeConstantsUtils.getEnvironment().equals("production")&&proconfigstring.contains("sandbox")){
                    CGError error = CGError.ProConfigWrongEnviroment;
                    listener.onError(error);
                    return;
                }
                if (RuntimeConstantsUtils.getEnvironment().equals("sandbox")&&proconfigstring.contains("production")){
                    CGError error = CGError.ProConfigWrongEnviroment;
                    listener.onError(error);
                    return;
                }
                // A malformed string throws JSONException here and ends in ProConfigEmptyError; on
                // success the parsed set is not written to storage, so the next call misses the
                // cache again unless a remote load saved one.
                configSet = configJsonObject = new JSONObject(proconfigstring);
                configSet.put("sdk_inited", false);
                SystemUtil.saveApkOpenTime(System.currentTimeMillis());
                listener.onSuccess(configJsonObject);
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CORE_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs("load pro config from success")
                        .build());
            }

           /***********   local config end     ***********/
        } catch (Exception e) {
            e.printStackTrace();
            CGError error = CGError.ProConfigEmptyError;
            listener.onError(error);
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CORE_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs(LogUtil.getJsonFormate(error.toJsonString(),"ProConfigEmptyError:"))
                    .build());
        }

    }

    /**
     * For example, "g1", "production", "4.0" and "1.2.3" are joined into "g1-production-4.0-1.2.3"
     * and then MD5-hashed; String.format writes a null part as "null".
     */
    private static String getConfigMetaID(String gameID, String environment, String version, String gameVersion) {
        String format = "%s-%s-%s-%s";
        String metaID = String.format(format, gameID, environment, version, gameVersion);
        return DeviceUtils.md5(metaID);
    }

    /**
     * Fetches the CDN document with a GET. Its "fpcs" section yields the seid header and the host
     * list for the listener, "acc" feeds setAcc, "umbra_gateway" initialises the gateway, and the
     * whole document goes to ContextConstantUtils and ConfigManager. A network error or a parse
     * exception before hosts were delivered retries once with the backup URL; on the backup
     * attempt it calls failure instead.
     */
    public static void requestProConfig(final ProConfigListener listener, final boolean isbackup) {
        final String url = getFPCSCdnUrl(isbackup);
        final HashMap params = new HashMap();
        params.put("service_name", "cdn_request");
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CORE_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("requestProConfig start")
                .build());
        CGJsonRequest proConfigRequest = new CGJsonRequest(Request.Method.GET, url,params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject data) {
                        // A null body reports failure directly, with no backup retry.
                        if (data==null){
                            listener.failure();
                            return;
                        }
                        LogUtil.terminal(LogUtil.LogType.d,null,LOG_TAG,data.toString());
                        boolean hostDelivered = false;
                        try {
                            if (data.has("fpcs")){
                                JSONObject fpcs = data.getJSONObject("fpcs");
                                if (fpcs.has("source")){
                                    // The same salted MD5 is both persisted under cg_seid and
                                    // installed as the cg-seid header for later requests.
                                    String seid = fpcs.getString("source");
                                    LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(),"cg_seid"
                                            , DeviceUtils.md5(String.format("%s%s",seid,SALT)));
                                    HashMap<String, String> headerHm = new HashMap<String, String>();
                                    headerHm.put("cg-seid",DeviceUtils.md5(String.format("%s%s",seid,SALT)));
                                    ContextConstantUtils.setRequestHeaderHM(headerHm);
                                }
                                if (fpcs.has("host")){
                                    // Set before calling success, so any later exception,
                                    // including one thrown from success itself, cannot also
                                    // trigger a retry or failure.
                                    hostDelivered = true;
                                    listener.success(fpcs.getJSONArray("host"));
                                }
                            }
                            // Without an exception exactly one of success or failure is called;
                            // after failure the rest of the document (acc, gateway, language and
                            // shared config) is still processed.
                            if (!data.has("fpcs") || !data.getJSONObject("fpcs").has("host")) {
                                listener.failure();
                            }
                            // setAcc does nothing until this is set.
                            if (data.has("acc")){
                                accJson = data.getJSONObject("acc");
                            }

                            if (data.has("umbra_gateway")) {
                                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CORE_MODULE)
                                        .logLevel(CGLog.LogLevel.d)
                                        .logs("requestProConfig umbra_gateway")
                                        .build());
                                // The raw gateway string is persisted and also handed to
                                // setUmbraGatewayHost, which decrypts the option-side gateway
                                // JSON.
                                LocalStorageUtils.save(ContextConstantUtils.getActiveContext(),"CGSDK_gateway_config", data.optString("umbra_gateway"));
                                setUmbraGatewayHost(data.optString("umbra_gateway"));
                            }
                            LanguageResourceUtils.requestResourceMd5();

                            String type = "core_fpcs_cdn_config";
                            ContextConstantUtils.setNormalKV(type,data);
                            ConfigManager.getInstance().setConfig(data);
                        }catch (Exception e){
                            e.printStackTrace();
                            // Hosts already reached the listener, so the exception is only printed
                            // to avoid a second callback.
                            if (hostDelivered){
                                return;
                            }
                            // An exception before host delivery retries once against the backup
                            // URL; on the backup call it reports failure.
                            if (!isbackup){
                                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CORE_MODULE)
                                        .logLevel(CGLog.LogLevel.d)
                                        .logs("requestProConfig backup:")
                                        .build());
                                requestProConfig(listener,true);
                            }else {
                                listener.failure();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CORE_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs("requestProConfig error:"+error.getMessage())
                        .build());
                // Network errors follow the same primary-then-backup rule, so each call chain ends
                // in at most one failure.
                if (!isbackup){
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CORE_MODULE)
                            .logLevel(CGLog.LogLevel.d)
                            .logs("requestProConfig backup:")
                            .build());
                    requestProConfig(listener,true);
                }else {
                    listener.failure();
                }
            }
        });
        NetworkExtendedParams params1 = new NetworkExtendedParams();
        params1.module = CGBaseLogBean.CORE_MODULE;
        proConfigRequest.setNetworkExtendedParameters(params1);
        // Each attempt times out after 2500 ms, with 2 retries and a backoff multiplier of 1.0, so
        // there are up to three attempts per URL.
        proConfigRequest.setRetryPolicy(new DefaultRetryPolicy(
                2500,
                2,1.0f));
        LaunchTimeoutNetworkUtils.add(proConfigRequest);
    }
    /**
     * Reads the gateway option as JSON keyed by environment name, decrypts that entry with the
     * device AES key and parses the plaintext as JSON. An empty option returns an empty object;
     * bad JSON or a failed decryption throws to the caller.
     */
    public static JSONObject getGatewayJson() throws Exception {
        String gateway = CGOptions.getInstance().getUmbraGateway();
        JSONObject umbra_gateway = new JSONObject();
        if (!TextUtils.isEmpty(gateway)) {
            String key = DeviceUtils.getAESSecretKey(ContextConstantUtils.getActiveContext());
            JSONObject gatewayObject = new JSONObject(gateway);
            String gatewayCiphertext = gatewayObject.optString(RuntimeConstantsUtils.getEnvironment());
            String decryption = DeviceUtils.decryptAES(gatewayCiphertext, key);
            umbra_gateway = new JSONObject(decryption);
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                    "getGatewayJson is :" + umbra_gateway);
        } else {
            // Logs a fixed string from the string table at error level and keeps the empty object.
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CORE_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs(StringTable.get(69))
                    .build());
        }
        return umbra_gateway;
    }
    /**
     * Picks the entry for the country code, or the "default" entry when that country is absent.
     * For example, with {"US":"X","default":"Y"} the code "FR" gives "Y". If neither key exists,
     * the JSONException is printed and acc keeps its previous value.
     */
    private static void setAcc(String countrycode){
        if (accJson!=null){
            try {
                acc=accJson.has(countrycode)?accJson.getString(countrycode):accJson.getString("default");
                ContextConstantUtils.setAcc(acc);
            }catch (JSONException e){
                e.printStackTrace();
            }
        }

    }
    /**
     * An empty string is logged and ignored; otherwise the raw string and the decrypted option
     * JSON initialise UmbraGatewayManager, and any exception, including from getGatewayJson, is
     * only logged.
     */
    public static void setUmbraGatewayHost(String umbraGatewayStr) {
        try {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CORE_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logType(CGLog.LogType.rum)
                    .methodName("setUmbraGatewayHost")
                    .logs("setUmbraGatewayHost :"+ umbraGatewayStr)
                    .build());
            if (TextUtils.isEmpty(umbraGatewayStr)) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CORE_MODULE)
                        .logLevel(CGLog.LogLevel.e)
                        .logType(CGLog.LogType.rum)
                        .methodName("setUmbraGatewayHost")
                        .logs("umbraGatewayStr == null")
                        .build());
                return;
            }
            JSONObject json = getGatewayJson();
            UmbraGatewayManager.init(ContextConstantUtils.getActiveContext(), umbraGatewayStr, json, LogUtil.isLOG());
        } catch (Exception e) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CORE_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logType(CGLog.LogType.rum)
                    .methodName("setUmbraGatewayHost")
                    .logs("setUmbraGatewayHost Exception:" + e.getMessage())
                    .build());
        }

    }
    /**
     * Null until one of the load paths has produced a config.
     */
    public static JSONObject getConfigSet() {
        return configSet;
    }

    /**
     * Filled from the CDN "acc" object; acc keeps "APA" until setAcc finds a matching or default
     * entry.
     */
    private static JSONObject accJson = null;
    private static String acc = "APA";
    public static String getAcc() {
        return acc;
    }

    public static String getFPCSCdnUrl(boolean isbackup){
        String fpcsUrl = "";
        if (isbackup){
            fpcsUrl = RemoteUrlConfig.getFpcsBackupDomainUrl();
        }else {
            fpcsUrl = RemoteUrlConfig.getFpcsDomainUrl();
        }
        return fpcsUrl;
    }

    /**
     * Sorts the keys with a TreeSet, appends each value followed by "#", then the game key, and
     * MD5-hashes the result. For example, {b:"2", a:"1"} hashes "1#2#" followed by the game key,
     * and the header reads "FP " + game id + ":" + hash. A null value is appended as "null".
     */
    public static String makeSignature(Map<String, String> params) {
        StringBuilder signatureElements = new StringBuilder();
        TreeSet<String> paramKeys = new TreeSet<>(params.keySet());
        for (String keys : paramKeys) {
            signatureElements.append(params.get(keys)).append("#");
        }
        signatureElements.append(ContextConstantUtils.getGameKey());
        return "FP " + ContextConstantUtils.getGameId() + ":" + DeviceUtils.md5(signatureElements.toString());
    }

    /**
     * Posts the signed game, version, environment and device parameters to the primary endpoint,
     * or to the backup endpoint after a failed ping. A status 1 response becomes configSet and is
     * cached together with configMetaID; a network error falls back to the stored config. Listener
     * callbacks happen only while the SDK is not installed.
     */
    private static void loadRemoteConfig(final OnLoadConfigListener listener) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CORE_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("loadRemoteConfig start")
                .build());
        final Activity activity = ContextConstantUtils.getCurrentActivity();
        final String version = RuntimeConstantsUtils.getConfigVersion();
        /* build request parameters */
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("game_id", ContextConstantUtils.getGameId());
        params.put("version", version);
        params.put("environment", RuntimeConstantsUtils.getEnvironment());
        String gameVersionName = DeviceUtils.getGameVersionName(activity);
        // A missing version name, or one rejected by LibStringUtil.isMoreDigitVersion, is sent as
        // "0.0.1".
        if (TextUtils.isEmpty(gameVersionName) || !LibStringUtil.isMoreDigitVersion(gameVersionName)) {
            gameVersionName = "0.0.1";
        }
        params.put("game_version", gameVersionName);
        // android_id and device_id both carry the Android ID.
        params.put("android_id", PrivacyDeviceInfo.getInstance().getAndroidID());
        params.put("device", RuntimeConstantsUtils.getPlatform());
        params.put("service_name", "request_config");
        params.put("device_id", PrivacyDeviceInfo.getInstance().getAndroidID());
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CORE_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .methodName("loadRemoteConfig")
                .eTag("install-fpcs-request")
                .eventParams(params.toString())
                .logs(LogUtil.getJsonFormate(params.toString(),"Request for game config, parameters: "))
                .build());

        String url = "";
        // isUseBackup is set by a failed ping in remoteConfigtrybackup or in the string-based
        // loadConfig.
        if (RuntimeConstantsUtils.isUseBackup()) {
            url = RuntimeConstantsUtils.getConfigEndpointBackup();
        } else {
            url = RuntimeConstantsUtils.getConfigEndpoint(RuntimeConstantsUtils.getEnvironment());



        }

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CORE_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("Request for game config, url: " + url)
                .build());
        CGJsonRequest request = new CGJsonRequest(
                Request.Method.POST, url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject data) {
                try {
                    // A missing status throws and is reported as FailedToParseConfig.
                    int status = data.getInt("status");
                    if (data.has("country_code")) {
                        String country_code = data.getString("country_code");
                        // When country_code is present, ip is required; a missing ip throws and
                        // turns the whole response into a parse failure.
                        String ip = data.getString("ip");
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CORE_MODULE)
                                .logLevel(CGLog.LogLevel.d)
                                .logs(String.format(Locale.getDefault(), "[fetchCountryCode] Fpcs response, country_code = %s", country_code))
                                .build());
                        ContextConstantUtils.country_code = country_code;
                        CountryInfo.getInstance().setIp(ip);
                        ConfigUtils.setAcc(country_code);
                    }
                    // country_code may still hold a value from an earlier response, so this logs
                    // only when no code is known at all.
                    if (TextUtils.isEmpty(ContextConstantUtils.country_code)) {
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CORE_MODULE)
                                .logLevel(CGLog.LogLevel.d)
                                .logType(CGLog.LogType.rum)
                                .logs("[fetchCountryCode] Fpcs hasn't counturyCode info")
                                .build());
                    }
                    // Called even when the code is empty, so waiters always get a result.
                    CountryInfo.getInstance().onFetchCountryCodeResult(ContextConstantUtils.country_code);

                    if (status == 1) /* data from remote config server is valid */ {
                        // Versions "3.0" and "4.0" receive config_set as an encrypted string; any
                        // other version receives a plain JSON object.
                        if ("4.0".equals(version) || "3.0".equals(version)) {
                            String encrypted = data.getString("config_set");
                            ContextConstantUtils.fpcsFileName = data.has("idx") ? data.getString("idx") : "";
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CORE_MODULE)
                                    .logLevel(CGLog.LogLevel.d)
                                    .logs("idx:"+ ContextConstantUtils.fpcsFileName)
                                    .build());
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CORE_MODULE)
                                    .logLevel(CGLog.LogLevel.d)
                                    .logs("cipher:"+encrypted)
                                    .build());
                            // ts is required here; a value of 0 or below saves the local time
                            // instead and skips the reflective calibration call.
                            long ts = data.getLong("ts");
                            SystemUtil.saveApkOpenTime(ts > 0 ? ts : System.currentTimeMillis());
                            if (ts > 0) {
                                ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.marketing.thinkinggame.CGThinkinggameHelper",
                                        "calibrateTime", new Class[]{long.class}, ts);
                            }
                            // Starts the calibration loop only when no what-0 message is pending,
                            // so repeated loads do not stack timers.
                            if (mTimerHandler != null && !mTimerHandler.hasMessages(0)) {
                                mTimerHandler.sendEmptyMessageDelayed(0, CALIBRATE_INTERVAL);
                            }
                            // The config cipher text is decrypted with the game key, and the
                            // plaintext must be valid JSON.
                            String decrypted = DeviceUtils.decryptAES(encrypted, ContextConstantUtils.getGameKey());
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CORE_MODULE)
                                    .logLevel(CGLog.LogLevel.d)
                                    .methodName("loadRemoteConfig")
                                    .eTag("install-fpcs-request")
                                    .eventParams(params.toString())
                                    .logs("config response"+decrypted)
                                    .build());
                            configSet = new JSONObject(decrypted);
                        } else {
                            configSet = data.getJSONObject("config_set");
                        }

                        // The "tool" section is forwarded to ContextConstantUtils before the
                        // config is cached.
                        if (configSet!=null){
                            if (configSet.has("tool")){
                                JSONObject toolObject = configSet.getJSONObject("tool");
                                if (toolObject!=null){
                                    ContextConstantUtils.setFpcsToolsConfig(toolObject);
                                }
                            }
                        }
                        // Config and meta ID are saved together, so the next loadConfig finds a
                        // cache hit only for the same game, environment and versions.
                        LocalStorageUtils.save(activity, KEY_CONFIG, configSet.toString());
                        LocalStorageUtils.save(activity, KEY_CONFIG_META_ID, configMetaID);
                        // Because this call is inside the try block, an exception thrown from
                        // onSuccess is caught below and also triggers onError.
                        if (!CGSdk.isSdkInstalled()) {
                            // listening to the response of loading configuration
                            listener.onSuccess(configSet);
                        }
                        // Splash caching is best effort; its failures are printed and do not
                        // affect the result already delivered.
                        try {
                            String splashUrl = optLottieSplashUrl(configSet);
                            if (!TextUtils.isEmpty(splashUrl)) {
                                // The splash helper is looked up by reflection, and the method is
                                // invoked only when getInstance returns an object.
                                Object lottieHelp = ReflectionUtils.invokeStaticMethod("com.caltanix.lottie.LottieHelp",
                                        "getInstance", null);
                                if (lottieHelp != null) {
                                    ReflectionUtils.invokeInstanceMethod(lottieHelp, "cacheLottieSplash", new Class[]{String.class}, splashUrl);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        /* data from remote config server is invalid */
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CORE_MODULE)
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.d)
                                .methodName("loadRemoteConfig")
                                .eTag("install-fpcs-request")
                                .eventParams(params.toString())
                                .errorCode(CGError.InvalidConfigRequestData.getErrCode())
                                .logs(LogUtil.getJsonFormate(data.toString(),"Invalid configuration response: "))
                                .build());

                        // A status other than 1 yields InvalidConfigRequestData before
                        // installation; configSet and the cache stay unchanged.
                        if (!CGSdk.isSdkInstalled()) {
                            CGError error = CGError.InvalidConfigRequestData;
                            listener.onError(error);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CORE_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.e)
                            .methodName("loadRemoteConfig")
                            .eTag("sdk-exception")
                            .eventParams(params.toString())
                            .errorCode(CGError.FailedToParseConfig.getErrCode())
                            .logs("configuration request exception: "+e.getMessage())
                            .build());
                    if (!CGSdk.isSdkInstalled()) {
                        CGError error = CGError.FailedToParseConfig;
                        listener.onError(error);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CORE_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("loadRemoteConfig")
                        .logs("loadRemoteConfig exception: "+error.getMessage())
                        .build());
                // The stored copy is used without comparing meta IDs, so a set saved for other
                // versions still answers after a network error.
                String storedConfigSet = LocalStorageUtils.retrieve(activity, KEY_CONFIG, null);
                if (storedConfigSet != null) {
                    try {
                        configSet = new JSONObject(storedConfigSet);
                        if (!CGSdk.isSdkInstalled()) {
                            listener.onSuccess(configSet);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CORE_MODULE)
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.e)
                                .methodName("loadRemoteConfig")
                                .eTag("sdk-exception")
                                .eventParams(params.toString())
                                .errorCode(CGError.FailedToParseConfig.getErrCode())
                                .logs("load config from local cache"+storedConfigSet)
                                .build());
                        if (!CGSdk.isSdkInstalled()) {
                            CGError errorConvert = CGError.FailedToParseConfig;
                            listener.onError(errorConvert);
                        }
                    }
                } else {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CORE_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.e)
                            .methodName("loadRemoteConfig")
                            .eTag("sdk-exception")
                            .eventParams(params.toString())
                            .errorCode(CGError.FailedToConnectToConfigServer.getErrCode())
                            .logs("Can neither load config from server nor load config from local cache")
                            .build());
                    if (!CGSdk.isSdkInstalled()) {
                        CGError errorConvert = CGError.FailedToConnectToConfigServer;
                        listener.onError(errorConvert);
                    }
                }
            }
        });
        NetworkExtendedParams params1 = new NetworkExtendedParams();
        params1.module = CGBaseLogBean.CORE_MODULE;
        request.setNetworkExtendedParameters(params1);
        // The signature covers exactly the params sent in the body.
        request.setAuth(ConfigUtils.makeSignature(params));
        // 20000 ms timeout with 1 retry, so there are at most two attempts.
        request.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                1,
                1.0f));
        LaunchTimeoutNetworkUtils.add(request);
    }

    /**
     * Returns config.config.lottie_splash_all_url, or "" when the object, the inner "config"
     * object or a non-empty URL is missing.
     */
    private static String optLottieSplashUrl(JSONObject config) {
        if (config == null) {
            return "";
        }
        if (config.has("config")) {
            JSONObject js = config.optJSONObject("config");
            if (js == null) {
                return "";
            }
            if (js.has("lottie_splash_all_url")) {
                String url = js.optString("lottie_splash_all_url", "");
                if (!TextUtils.isEmpty(url)) {
                    return url;
                }
            }
        }
        return "";
    }

    /**
     * Runs on the main looper when triggered by the handler. It requests the server timestamp,
     * saves it (or local time when ts is 0 or less), and passes positive values to the reflective
     * calibrateTime. The request goes through NetworkUtils, not the launch-timeout queue.
     */
    public static void handleCalibrate() {
        final String finalCalibrate_url = RemoteUrlConfig.getCurrentTimestampRequestUrl();
        CGJsonRequest request = new CGJsonRequest(Request.Method.GET, finalCalibrate_url,
                null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    long ts = response.getLong("ts");
                    SystemUtil.saveApkOpenTime(ts > 0 ? ts : System.currentTimeMillis());
                    if (ts > 0) {
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CORE_MODULE)
                                .logLevel(CGLog.LogLevel.d)
                                .logs(String.format("current calibrate Url: %s ;current calibrate time: %s", finalCalibrate_url, ts))
                                .build());

                        ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.marketing.thinkinggame.CGThinkinggameHelper",
                                "calibrateTime", new Class[]{long.class}, ts);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CORE_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs("time calibrate error!")
                        .build());

            }
        });
        // Each attempt times out after 2500 ms, with 2 retries, so there are up to three attempts.
        request.setRetryPolicy(new DefaultRetryPolicy(
                2500,
                2,
                1.0f));
        NetworkUtils.add(request);

        // Rescheduling happens right after queuing, not in the response; the message now being
        // handled has already left the queue, so hasMessages(0) is false and the loop continues
        // even when requests fail.
        if (mTimerHandler != null && !mTimerHandler.hasMessages(0)) {
            mTimerHandler.sendEmptyMessageDelayed(0, CALIBRATE_INTERVAL);
        }
    }
    /**
     * success receives the CDN "fpcs.host" array; failure means no usable host list arrived.
     */
    public interface ProConfigListener{
        public void success(JSONArray hostArray);
        public void failure();
    }
}
