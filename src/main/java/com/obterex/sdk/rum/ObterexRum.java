/*
 * Collects RUM tracking events for the SDK through one shared module instance. initialize reads
 * app credentials, server URLs, sampling and log-level settings from a JSON config, then creates a
 * RumStorageSmart queue, possibly only after a ping chooses between the main and backup server.
 * Lifecycle, network-change, crash and service-monitoring hooks build RumTraceNormalEvent objects
 * and call trace on them. traceEvent and onTraceData filter events by sampling, data channel and
 * log level before handing their string form to the queue. Until the queue exists, traceEvent
 * drops events.
 */
package com.obterex.sdk.rum;

import android.text.TextUtils;

import com.obterex.sdk.BaseModule;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.proguardkeep.Proguard;
import com.obterex.sdk.rum.events.RumBaseEvent;
import com.obterex.sdk.rum.events.RumTraceNormalEvent;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LogUtils.CGLog;
import com.obterex.sdk.utils.LogUtils.CGLogUtil;
import com.obterex.sdk.utils.RuntimeConstantsUtils;
import com.obterex.sdk.utils.SystemUtil;
import com.obterex.sdk.utils.VerificationTool.VerificationUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 数据跟踪采集
 *
 */
public class ObterexRum extends BaseModule implements Proguard {

    private static final String LOG_TAG = ObterexRum.class.getSimpleName();

    private static CGLogUtil mLogUtil = new CGLogUtil("rum", LOG_TAG);
    
    
    /**
     * Eagerly created shared instance returned by getInstance.
     */
    private static final ObterexRum instance = new ObterexRum();

    public static ObterexRum getInstance() {
        return instance;
    }

    private String appId;
    private String appKey;
    private String appTag;
    private String appVersion;
    private String endpoint;
    /**
     * Optional backup server URL; stays null unless the config has log_server_url_backup.
     */
    private String endPointBackUp = null;
    /**
     * Network type seen at the last check, used as the source state of the next network_switch
     * event.
     */
    private String oldNetWorkState = null;
    /**
     * Log levels allowed in production; null when the config has no log_levels array.
     */
    private List<String> log_levels;

    /**
     * The required keys are read with getString, which throws when any of them is missing. That
     * exception is caught and logged, leaving storageSmart unset so events are dropped. The queue
     * is created either directly or inside the ping callback, so moduleInitialized may become true
     * only after this method returns.
     */
    @Override
    public synchronized void initialize(JSONObject rumConfig) throws Exception {
        try {
            String rumConfigAppId = rumConfig.getString("rum_app_id");
            String rumConfigAppTag = rumConfig.getString("rum_app_tag");
            String rumConfigAppKey = rumConfig.getString("rum_app_key");
            String rumConfigVersion = rumConfig.getString("rum_version");
            String rumConfigEndpoint = rumConfig.getString("log_server_url");


            appId = rumConfigAppId;
            appVersion = rumConfigVersion;
            appTag = rumConfigAppTag;
            appKey = rumConfigAppKey;
            endpoint = rumConfigEndpoint;

            if (rumConfig.has("log_server_url_backup")) {
                endPointBackUp = rumConfig.getString("log_server_url_backup");
            }

            if (rumConfig.has("cache_threshold")) {
                rumConfig.getInt("cache_threshold");
            }

            JSONObject samplingConfig = rumConfig.optJSONObject("sampling");

            RumSampler.getInstance().initialize(samplingConfig);
            if (!TextUtils.isEmpty(RuntimeConstantsUtils.getConfigEndpointBackup())) {
                String[] arr = endpoint.split("/");
                if (arr.length > 0) {
                    SystemUtil.ping(new SystemUtil.pingCallBack() {
                        @Override
                        public void connect(boolean connect) {
                            // On a failed ping the backup URL replaces endpoint; with no
                            // log_server_url_backup in the config it becomes null, and
                            // RumStorageSmart then skips sending.
                            if (!connect) {
                                endpoint = endPointBackUp;
                            }
                            storageSmart = new RumStorageSmart(ContextUtils.getCurrentActivity(), rumConfigAppTag,
                                    rumConfigAppKey, endpoint);
                            moduleInitialized = true;
                        }
                    }, arr[2]);
                }

            } else {
                storageSmart = new RumStorageSmart(ContextUtils.getCurrentActivity(), rumConfigAppTag, rumConfigAppKey,
                        endpoint);
                moduleInitialized = true;
            }
            // Set synchronously, so log-level filtering already works while the ping is still
            // pending.
            log_levels = getJsonList(rumConfig.optJSONArray("log_levels"));
            oldNetWorkState = SystemUtil.getNetworkType(ContextUtils.getCurrentActivity());

        } catch (Exception e) {
            e.printStackTrace();
            mLogUtil.logToTerminal(
                    mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("RUM module initialize failed").build());

        }
    }

    public void flush() {

    }

    public void traceEvent(RumBaseEvent event) {
        //判断当前采样是否符合采样规则，模块是否初始完整。
        boolean canSend = event.eventName.equals("server_log") || RumSampler.getInstance().isEventShouldBeSent(event);
        if (storageSmart != null && canSend) {
            // Log-level filtering applies only in the production environment and only to events
            // that carry a log_level property.
            if ("production".equals(RuntimeConstantsUtils.getEnvironment()) && event.getProperties() != null && event.getProperties().get("log_level") != null) {
                String logLevel = event.getProperties().get("log_level").getAsString();

                boolean isContainLog = log_levels != null && log_levels.contains(logLevel);
                // Level "m" always passes; other levels must appear in log_levels. Example: with
                // log_levels ["e","w"], a "d" event is dropped and an "e" event is queued; with no
                // log_levels array only "m" passes.
                if (!"m".equals(logLevel) && !isContainLog) {
                    return;
                }
            }
            // The event is queued first, and a send of the queue head is attempted only when the
            // network is connected; otherwise it waits in the queue.
            storageSmart.addQueue(event.toString());
            if (SystemUtil.isNetworkConnected()) {
                storageSmart.sendQueueFirst();
            }
        }
    }

    public void traceServiceMonitoring(String serviceName, String httpUrl, String httpStatus, int httpLatency,
                                       int requestSize, int responseSize) {
        JsonObject body = new JsonObject();
        body.addProperty("service_name", serviceName);
        body.addProperty("http_url", httpUrl);
        body.addProperty("http_status", httpStatus);
        body.addProperty("http_latency", httpLatency);
        body.addProperty("request_size", requestSize);
        body.addProperty("response_size", responseSize);

        // Records the network type at the moment of the call alongside the request metrics.
        String stateNetWork = SystemUtil.getNetworkType(ContextUtils.getCurrentActivity());
        body.addProperty("current_state", stateNetWork);
        RumTraceNormalEvent event = new RumTraceNormalEvent(RumType.SERVER_MONITORIN_EVENT, body);
        event.trace();
    }

    public void traceServiceMonitoring(String serviceName, String httpUrl, String httpStatus, int httpLatency,
                                       int requestSize, int responseSize, String target_user_id, String req_id, String gameserver_id, long requestTs, long receivedTs, String log) {
        JsonObject body = new JsonObject();
        body.addProperty("service_name", serviceName);
        body.addProperty("http_url", httpUrl);
        body.addProperty("http_status", httpStatus);
        body.addProperty("http_latency", httpLatency);
        body.addProperty("request_size", requestSize);
        body.addProperty("response_size", responseSize);

        String stateNetWork = SystemUtil.getNetworkType(ContextUtils.getCurrentActivity());
        body.addProperty("current_state", stateNetWork);
        //服务器监控要新增字段
        body.addProperty("target_user_id", target_user_id);
        body.addProperty("req_id", req_id);
        body.addProperty("gameserver_id", gameserver_id);
        body.addProperty("request_ts", requestTs);
        body.addProperty("received_ts", receivedTs);
        // The log field is omitted when it is null or empty.
        if (!TextUtils.isEmpty(log)) {
            body.addProperty("log", log);
        }
        //获取服务器日志信息并传递到pc
        String request = body.toString();
        VerificationUtils.RequestUrlSendToPc(request, httpUrl, 1);
        //服务器监控要新增字段End
        RumTraceNormalEvent event = new RumTraceNormalEvent(RumType.SERVER_MONITORIN_EVENT, body);
        event.trace();
    }

    /**
     * Only reconnects are reported, and only once the SDK is installed; disconnects leave
     * oldNetWorkState unchanged.
     */
    @Override
    public void netWorkConnection(boolean isNetworkConnected) {
        if (isNetworkConnected && ObterexSdk.isSdkInstalled()) {
            String stateNetWork = SystemUtil.getNetworkType(ContextUtils.getCurrentActivity());

            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d)
                    .logs("Network changed: " + oldNetWorkState + "-->" + stateNetWork).build());
            JsonObject body = new JsonObject();
            body.addProperty("source_state", oldNetWorkState);
            body.addProperty("current_state", stateNetWork);
            RumTraceNormalEvent event = new RumTraceNormalEvent(RumType.NETWORK_EVENT, body);
            event.trace();
            // Updated after tracing so the next network_switch event reports this state as its
            // source.
            oldNetWorkState = stateNetWork;
        }
    }

    public void appForeGround() {
        RumTraceNormalEvent event = new RumTraceNormalEvent(RumType.FOREGRAOUND_EVENT);
        event.trace();
    }

    public void appBackGround() {
        RumTraceNormalEvent event = new RumTraceNormalEvent(RumType.BACKGRAOUND_EVENT);
        event.trace();
    }

    public void appCrashEvent(JsonObject body) {
        RumTraceNormalEvent event = new RumTraceNormalEvent(RumType.CRASH_EVENT, body);
        event.trace();
    }

    private RumStorageSmart storageSmart;

    @Override
    public void onStop() {

    }

    /**
     * Emits the same app_background event as appBackGround; onResume mirrors appForeGround.
     */
    @Override
    public void onPause() {
        RumTraceNormalEvent event = new RumTraceNormalEvent(RumType.BACKGRAOUND_EVENT);
        event.trace();
    }

    @Override
    public void onResume() {
        RumTraceNormalEvent event = new RumTraceNormalEvent(RumType.FOREGRAOUND_EVENT);
        event.trace();
    }

    /**
     * Shuts down the queue's executor and pending retries; the field stays set, so later
     * traceEvent calls still reach the queue but its submissions are skipped.
     */
    @Override
    public void onDestroy() {
        if (null != storageSmart) {
            storageSmart.release();
        }
    }

    /**
     * Event name constants for the events built in this class.
     */
    public class RumType {

        public static final String SERVER_MONITORIN_EVENT = "service_monitorin";
        public static final String NETWORK_EVENT = "network_switch";
        public static final String FOREGRAOUND_EVENT = "app_foreground";
        public static final String BACKGRAOUND_EVENT = "app_background";
        public static final String CRASH_EVENT = "app_crash_event";
    }

    @Override
    public void onTraceData(String eventId, JSONObject eventAttributes, int whichDataChannel) {
        // bit 8 selects the thinking game data channel
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).
                logs(String.format("[century game] thinking game onTraceData whichDataChannel:%d, whichDataChannel & ObterexDataChannelType.THINKINGGAME:%d", whichDataChannel, whichDataChannel & 8)).build());
        // -1 selects every channel. Example: whichDataChannel 9 (binary 1001) has the 8 bit set
        // and is traced; 4 (binary 100) is ignored.
        if (whichDataChannel == -1 || (whichDataChannel & 8) != 0) {
            if (eventAttributes == null) {
                RumTraceNormalEvent event = new RumTraceNormalEvent(eventId);
                this.traceEvent(event);
            } else {
                // Converts the org.json attributes to a Gson JsonObject by a string round-trip,
                // since RumTraceNormalEvent takes a Gson body.
                JsonObject body = new JsonParser().parse(eventAttributes.toString()).getAsJsonObject();
                RumTraceNormalEvent event = new RumTraceNormalEvent(eventId, body);
                this.traceEvent(event);
            }
        }
    }

    public String getAppId() {
        return appId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getAppTag() {
        return appTag;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getEndpoint() {
        return endpoint;
    }

    /**
     * Copies a JSON array into a list of strings; a null array yields null, which traceEvent
     * treats like an empty list.
     */
    private List<String> getJsonList(JSONArray array) {
        if (array != null) {
            List<String> tmpList = new ArrayList<>();

            for (int i = 0; i < array.length(); ++i) {
                String item = array.optString(i);

                if (item != null) {
                    tmpList.add(item);
                }
            }
            return tmpList;
        } else {
            return null;
        }
    }
}
