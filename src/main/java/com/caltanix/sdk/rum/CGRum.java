package com.caltanix.sdk.rum;

import android.text.TextUtils;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.CGSdk;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.rum.events.RumBaseEvent;
import com.caltanix.sdk.rum.events.RumTraceNormalEvent;
import com.caltanix.sdk.rumproxy.CGRumImpl;
import com.caltanix.sdk.rumproxy.CGRumProxy;
import com.caltanix.sdk.rumproxy.StatisticsAlarmsParams;
import com.caltanix.sdk.utils.ContextUtils;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGServiceMonitoringLog;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.utils.SystemUtil;
import com.caltanix.sdk.utils.VerificationTool.VerificationUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The "rum" module: collects RUM events (the game's own, the SDK's log lines and service
 * monitoring) into RumStorageSmart, which posts them to the RUM collector (log_server_url). Once
 * initialized it is CGRumProxy's delegate, so the SDK's logging and network code reach it.
 */
public class CGRum extends BaseModule implements CGRumImpl, Proguard {

    private static final String LOG_TAG = CGRum.class.getSimpleName();

    /**
     * Event names sent in the payload.
     */
    private static final String SERVICE_MONITORING_EVENT = "service_monitorin";
    private static final String NETWORK_EVENT = "network_switch";
    private static final String FOREGROUND_EVENT = "app_foreground";
    private static final String BACKGROUND_EVENT = "app_background";
    private static final String PAYMENT_EVENT = "payment";

    private static final CGRum instance = new CGRum();

    public static CGRum getInstance() {
        return instance;
    }

    private String appId;
    private String appKey;
    private String appTag;
    private String appVersion;
    private String endpoint;
    private String endPointBackUp;
    private String oldNetWorkState;
    private List<String> log_levels;
    private RumStorageSmart storageSmart;

    private CGRum() {
    }

    /**
     * rum_app_id, rum_app_tag, rum_app_key, rum_version and log_server_url are required: a missing
     * one throws, and CGDataControl then leaves the module out. When a backup config endpoint is
     * in use, the collector's host is checked first and log_server_url_backup is used if it does
     * not answer.
     */
    @Override
    public synchronized void initialize(JSONObject rumConfig) throws Exception {
        moduleConfig = rumConfig;
        try {
            appId = rumConfig.getString("rum_app_id");
            appTag = rumConfig.getString("rum_app_tag");
            appKey = rumConfig.getString("rum_app_key");
            appVersion = rumConfig.getString("rum_version");
            endpoint = rumConfig.getString("log_server_url");
        } catch (Exception e) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.RUM_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("RUM module initialize failed: " + e.getMessage())
                    .build());
            throw e;
        }
        endPointBackUp = rumConfig.optString("log_server_url_backup", null);
        // A null list means only level "m" passes the production log-level filter in traceEvent.
        log_levels = getJsonList(rumConfig.optJSONArray("log_levels"));
        // Baseline used as source_state of the first network_switch event.
        oldNetWorkState = SystemUtil.getNetworkType(ContextUtils.getCurrentActivity());

        String[] parts = endpoint.split("/");
        if (!TextUtils.isEmpty(RuntimeConstantsUtils.getConfigEndpointBackup()) && !TextUtils.isEmpty(endPointBackUp) && parts.length > 2) {
            // The sender is made when the ping answers; events traced before are dropped.
            SystemUtil.ping(new SystemUtil.pingCallBack() {
                @Override
                public void connect(boolean connect) {
                    if (!connect) {
                        endpoint = endPointBackUp;
                    }
                    start();
                }
            }, parts[2]);
        } else {
            start();
        }
    }

    /**
     * Creates the sender and makes this module CGRumProxy's delegate.
     */
    private synchronized void start() {
        if (storageSmart != null) {
            storageSmart.release();
        }
        storageSmart = new RumStorageSmart(ContextUtils.getCurrentActivity(), appTag, appKey, endpoint);
        moduleInitialized = true;
        CGRumProxy.getInstance().setDelegate(this);
        CGRumProxy.enabled = true;
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.RUM_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("RUM collector: " + endpoint)
                .build());
    }

    /**
     * In production, an event carrying log_level is kept only when the level is "m" or listed in
     * log_levels; events without log_level are not filtered. The event is stored even when
     * offline; sending starts only when connected.
     */
    public void traceEvent(RumBaseEvent event) {
        RumStorageSmart storage = storageSmart;
        if (storage == null || event == null) {
            return;
        }
        JsonObject properties = event.getProperties();
        if (RuntimeConstantsUtils.isProduction() && properties != null && properties.has("log_level")
                && !properties.get("log_level").isJsonNull()) {
            String logLevel = properties.get("log_level").getAsString();
            boolean isContainLog = log_levels != null && log_levels.contains(logLevel);
            if (!"m".equals(logLevel) && !isContainLog) {
                return;
            }
        }
        storage.addQueue(event.toString());
        if (SystemUtil.isNetworkConnected()) {
            storage.sendQueueFirst();
        }
    }

    /**
     * Every type goes to the same collector.
     */
    public void traceEvent(RumBaseEvent event, RumType type) {
        traceEvent(event);
    }

    @Override
    public void traceEvent(String eventName, JsonObject jsonObject, RumType mType) {
        new RumTraceNormalEvent(eventName, jsonObject, mType).trace();
    }

    @Override
    public void traceJosnEvent(String eventName, JsonObject jsonObject, RumType mType) {
        // Not through trace(): its own log line would come back here when logs are reported.
        traceEvent(new RumTraceNormalEvent(eventName, jsonObject, mType), mType);
    }

    @Override
    public void tracePaymentEvent(JsonObject jsonObject) {
        traceEvent(new RumTraceNormalEvent(PAYMENT_EVENT, jsonObject, RumType.RUM_PAYMENT), RumType.RUM_PAYMENT);
    }

    /**
     * An alarm is sent as an event named after its type, its fields (StatisticsAlarmsParams.toJson)
     * as properties, completed with what the SDK knows.
     */
    @Override
    public void reportAlarmData(StatisticsAlarmsParams params) {
        if (params == null) {
            return;
        }
        params.environment = RuntimeConstantsUtils.getEnvironment();
        params.dataVersion = appVersion;
        params.gameId = ContextConstantUtils.getGameId();
        params.appVersion = DeviceUtils.getGameVersionName(ContextConstantUtils.getActiveContext());
        params.platform = RuntimeConstantsUtils.getPlatform();
        params.sdkVersion = ContextConstantUtils.getSdkVersion();
        if (params.eventTimestamp == 0) {
            params.eventTimestamp = System.currentTimeMillis();
        }
        JsonObject body = JsonParser.parseString(params.toJson()).getAsJsonObject();
        traceEvent(new RumTraceNormalEvent(params.eventType.name(), body, RumType.RUM_ALARM), RumType.RUM_ALARM);
    }

    /**
     * One request of the SDK's network code, as its CGServiceMonitoringLog describes it; a log
     * built with isSend(false) is not sent.
     */
    @Override
    public void traceServiceMonitoring(CGServiceMonitoringLog log) {
        if (log == null || !log.isSend() || log.mJsonObject == null) {
            return;
        }
        traceEvent(new RumTraceNormalEvent(SERVICE_MONITORING_EVENT, log.mJsonObject, RumType.RUM_NORMAL), RumType.RUM_NORMAL);
    }

    /**
     * One HTTP call: service, url, status ("success"/"failure"), latency and sizes, the user it was
     * made for, the request id, the server that answered, when it was sent and answered, and the
     * answer (log, added only when non-empty).
     */
    public void traceServiceMonitoring(String serviceName, String httpUrl, String httpStatus, int httpLatency,
                                       int requestSize, int responseSize, String target_user_id, String req_id,
                                       String gameserver_id, long requestTs, long receivedTs, String log) {
        JsonObject body = new JsonObject();
        body.addProperty("service_name", serviceName);
        body.addProperty("http_url", httpUrl);
        body.addProperty("http_status", httpStatus);
        body.addProperty("http_latency", httpLatency);
        body.addProperty("request_size", requestSize);
        body.addProperty("response_size", responseSize);
        body.addProperty("current_state", SystemUtil.getNetworkType(ContextUtils.getCurrentActivity()));
        body.addProperty("target_user_id", target_user_id);
        body.addProperty("req_id", req_id);
        body.addProperty("gameserver_id", gameserver_id);
        body.addProperty("request_ts", requestTs);
        body.addProperty("received_ts", receivedTs);
        if (!TextUtils.isEmpty(log)) {
            body.addProperty("log", log);
        }
        VerificationUtils.RequestUrlSendToPc(body.toString(), httpUrl, 1);
        new RumTraceNormalEvent(SERVICE_MONITORING_EVENT, body).trace();
    }

    /**
     * The game's monitoring of one of its own APIs, without network details.
     */
    public void traceServiceMonitoring(String moduleName, String serviceName, String apiName, int apiType,
                                       int bizCode, int bizSubCode) {
        traceApiMonitoring(moduleName, serviceName, apiName, apiType, bizCode, bizSubCode,
                null, null, null, -1, -1, null);
    }

    /**
     * The game's monitoring of one of its own APIs: module, service, api and its type, the business
     * code and sub-code, and where a request went (domain, uri, method) with its latency and
     * response size. Network details that are null (or negative) are left out, as is an empty log.
     */
    public void traceApiMonitoring(String moduleName, String serviceName, String apiName, int apiType,
                                   int bizCode, int bizSubCode, String domain, String uri, String method,
                                   long latency, long responseSize, String log) {
        JsonObject body = new JsonObject();
        body.addProperty("module", moduleName);
        body.addProperty("service_name", serviceName);
        body.addProperty("api_name", apiName);
        body.addProperty("api_type", apiType);
        body.addProperty("biz_code", bizCode);
        body.addProperty("biz_sub_code", bizSubCode);
        if (domain != null) {
            body.addProperty("domain", domain);
        }
        if (uri != null) {
            body.addProperty("uri", uri);
        }
        if (method != null) {
            body.addProperty("method", method);
        }
        if (latency >= 0) {
            body.addProperty("http_latency", latency);
        }
        if (responseSize >= 0) {
            body.addProperty("response_size", responseSize);
        }
        body.addProperty("current_state", SystemUtil.getNetworkType(ContextUtils.getCurrentActivity()));
        if (!TextUtils.isEmpty(log)) {
            body.addProperty("log", log);
        }
        new RumTraceNormalEvent(SERVICE_MONITORING_EVENT, body).trace();
    }

    /**
     * Only changes into a connected state are reported, and only once the SDK is installed.
     */
    @Override
    public void netWorkConnection(boolean isNetworkConnected) {
        if (isNetworkConnected && CGSdk.isSdkInstalled()) {
            String stateNetWork = SystemUtil.getNetworkType(ContextUtils.getCurrentActivity());
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.RUM_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("Network changed: " + oldNetWorkState + "-->" + stateNetWork)
                    .build());
            JsonObject body = new JsonObject();
            body.addProperty("source_state", oldNetWorkState);
            body.addProperty("current_state", stateNetWork);
            new RumTraceNormalEvent(NETWORK_EVENT, body).trace();
            oldNetWorkState = stateNetWork;
        }
    }

    @Override
    public void onPause() {
        new RumTraceNormalEvent(BACKGROUND_EVENT).trace();
    }

    @Override
    public void onResume() {
        new RumTraceNormalEvent(FOREGROUND_EVENT).trace();
    }

    @Override
    public void onDestroy() {
        if (null != storageSmart) {
            storageSmart.release();
        }
    }

    public String getAppId() {
        return appId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    /**
     * Null, not an empty list, when the array is absent.
     */
    private List<String> getJsonList(JSONArray array) {
        if (array == null) {
            return null;
        }
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); ++i) {
            String item = array.optString(i);
            if (item != null) {
                list.add(item);
            }
        }
        return list;
    }
}
