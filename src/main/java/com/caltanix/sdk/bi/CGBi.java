/*
 * Routes analytics events from the host app into a shared queue-backed sender, and posts a few SDK
 * events straight to the log endpoint over HTTP. initialize reads the module config and picks the
 * endpoint: log_agent_url if present, otherwise the first mobile_domain_list entry plus the log
 * path, later replaced by whatever domain the connectivity checker reports back. It then builds or
 * reconfigures the single BiEventSender through initSendManager. Most report methods turn an event
 * into its tag or event name followed by its JSON, enqueue that string, and flush when the network
 * is up. Before a sender exists, sendJson, sendJsonObject and managerAddQueue park strings in
 * uninstallQueue, and initSendManager drains that queue. Login, logout, new-user and lifecycle
 * callbacks drive the session flag and session id, which are held in static state.
 */
package com.caltanix.sdk.bi;

import resources.strings.StringTable;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import app.netconfig.DomainCheckCallback;
import app.netconfig.DomainCheckRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.bi.data.CGBiDataMsg;
import com.caltanix.sdk.bi.events.BiBaseEvent;
import com.caltanix.sdk.bi.events.BiCustomEvent;
import com.caltanix.sdk.bi.events.BiKpiNewUserEvent;
import com.caltanix.sdk.bi.events.BiKpiPaymentEvent;
import com.caltanix.sdk.bi.events.BiKpiSessionEndEvent;
import com.caltanix.sdk.bi.events.BiKpiSessionStartEvent;
import com.caltanix.sdk.bi.events.BiPaymentFailCustomEvent;
import com.caltanix.sdk.bi.events.EventTag;
import com.caltanix.sdk.domain.CGDomainConnectivityChecker;
import com.caltanix.sdk.internal.CGStringRequest;
import com.caltanix.sdk.internal.ResultCallback;
import com.caltanix.sdk.internal.UrlRequestUtils;
import com.caltanix.sdk.typecollection.BiSingleEventName;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.LanguageResourceUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.utils.StringUtils;
import com.caltanix.sdk.utils.SystemUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import bidata.BiDataInfo;
import device.PrivacyDeviceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All configuration lives in static fields, so every caller shares appTag, appKey, endpoint,
 * dataVersion and the sender, and the single eager instance is only a handle for the instance
 * methods.
 */
public class CGBi extends BaseModule {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. This fits in int before it is
     * widened to long.
     */
    private final static long ONE_DAY_MINSECONDS = 24 * 60 * 60 * 1000;
    /**
     * 300,000 milliseconds, which is five minutes.
     */
    private static final long DOMAIN_CONNECTIVITY_INTERVAL = 300000L;
    public static final String FUNCTION_TAG_QA="[BI_FUN_TAG]";
    protected static final String LOG_TAG = CGBi.class.getSimpleName()+" "+FUNCTION_TAG_QA;
    private static final String URL_PATH = "log";
    /**
     * Formats to "8.5.6.0.0". It is only written to the log line at the start of initialize.
     */
    private static final String SUB_MODULE_VERSION = String.format(Locale.getDefault(), "%s.%s", "8.5.6.0", 0);
    /**
     * Storage key for the advertising id. The fetch thread writes it, and getGooglePlayAdId reads
     * it back when the in-memory value is still null.
     */
    public static final String KEY_GOOGLE_PLAY_AD_ID = "CG_BI_GOOGLE_PLAY_AD_ID";
    private String installSource; // 激活来源
    private String CORE_DEFAULT_TIME_STEMP = "2419200000"; // 核心数默认的时间戳
    /**
     * Defaults to 14. The offline_timeout key overwrites it, then offline_custom_timeout does, so
     * the second key wins when both are present.
     */
    private int offlineTimeOut =14 ;
    /**
     * Defaults to 28. Only the offline_kpi_timeout config key changes it.
     */
    private int offlineKpiTimeOut =28 ;
    /**
     * Set true only by startGameServer and cleared only by onUserLogout. onStart, onStop and
     * onDestroy emit session events only while it is true.
     */
    private static boolean isSessionStarted = false;
    /**
     * Taken from the config key "debug" during initialize.
     */
    protected static boolean isTraceBiToRum = false;
    /**
     * Stays null until initSendManager first runs, then is reused and only reconfigured. While it
     * is null, traceEvent(BiBaseEvent), sdkSingleEventReport and sdkSelfAttributionEventReport
     * drop their event, whereas the sendJson family parks it in uninstallQueue.
     */
    private static BiEventSender sendBiManager;
    /**
     * Holds the uid passed to onUserLogin; onUserLogout resets it to an empty string.
     */
    protected static String mUid = "";
    /**
     * Unbounded queue of fully formatted event strings (prefix plus JSON) waiting for a sender;
     * sendUninstallEvent empties it.
     */
    private static LinkedBlockingQueue<String> uninstallQueue=new LinkedBlockingQueue<String>();//用于缓存数据
    private static final int OFFLINE_PACKAGE_COUNT =20 ;
    private static final CGBi instance = new CGBi();
    public static CGBi getInstance(){
        return instance;
    }
    private static String appTag;
    private static String appKey;
    public static String getAppTag() {
        return appTag;
    }
    /**
     * Full URL that sdkInnerEventReport posts to and that goes into the sender config. The
     * domain-check callback may replace it at any time after initialize.
     */
    private static String endpoint;
    public String getEndpoint() {
        return endpoint;
    }
    private static String dataVersion;
    public static String getDataVersion() {
        return dataVersion;
    }
    /**
     * Host and path for sdkReportDot, joined with no separator. optString stores an empty string
     * when the key is absent.
     */
    private static String dotReportHost;
    private static String dotReportPath;

    /**
     * Builds a throwaway custom event from the JSON text in params and adds data_version (falling
     * back to "2.0"), app_id, user_id (falling back to "unknown") and session_id (falling back to
     * an empty string) to its properties. It returns only the properties object as text, or null
     * when anything throws.
     */
    public String getBiBaseDataProperties(String params){
        String propertiesStr=null;
        try {
            JsonObject customArgs=null;
            if(TextUtils.isEmpty(params)){
                customArgs=new JsonObject();
            }else{
                // getAsJsonObject throws when params parses to an array or a primitive, for
                // example "[1]". The catch below then returns null.
                customArgs=JsonParser.parseString(params).getAsJsonObject();
            }
            BiBaseEvent event=new BiCustomEvent("", customArgs);
            event.getProperties().addProperty("data_version",TextUtils.isEmpty(getDataVersion())?"2.0":getDataVersion());
            event.getProperties().addProperty("app_id",appTag);
            String userId = ContextConstantUtils.getUserId();
            userId = TextUtils.isEmpty(userId) ? "unknown" : userId;
            event.getProperties().addProperty("user_id", userId);
            String sessionId = CGSDKBiSession.getSessionId();
            sessionId = TextUtils.isEmpty(sessionId) ? "" : sessionId;
            event.getProperties().addProperty("session_id", sessionId);
            propertiesStr = event.getProperties().toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return propertiesStr;
    }
    /**
     * Same input handling as getBiBaseDataProperties, but returns the event's attribute object
     * with data_version, app_id and user_id added and the properties nested under "properties". No
     * session_id is added here. Returns null on any exception.
     */
    public String getBiBaseData(String params){
        String allDataStr=null;
        try {
            JsonObject customArgs=null;
            if(TextUtils.isEmpty(params)){
                customArgs=new JsonObject();
            }else{
                customArgs=JsonParser.parseString(params).getAsJsonObject();
            }
            BiBaseEvent event=new BiCustomEvent("", customArgs);
            JsonObject allData = event.getAttributes();
            allData.addProperty("data_version",TextUtils.isEmpty(getDataVersion())?"2.0":getDataVersion());
            allData.addProperty("app_id",appTag);
            String userId = ContextConstantUtils.getUserId();
            userId = TextUtils.isEmpty(userId) ? "unknown" : userId;
            allData.addProperty("user_id", userId);
            allData.add("properties", event.getProperties());
            allDataStr = allData.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return allDataStr;
    }
    /**
     * Every read writes a debug log line, including the reads made by each lifecycle callback.
     */
    public static boolean isIsSessionStarted() {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE).module(CGBaseLogBean.BI_MODULE).logLevel(CGLog.LogLevel.d).logs("isIsSessionStarted:"+ isSessionStarted).build());
        return isSessionStarted;
    }

    public static void setIsSessionStarted(boolean isSessionStarted) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE).module(CGBaseLogBean.BI_MODULE).logLevel(CGLog.LogLevel.d).logs("setIsSessionStarted:").build());
        CGBi.isSessionStarted = isSessionStarted;
    }
    /**
     * Fetches the advertising id on a background thread, because
     * AdvertisingIdClient.getAdvertisingIdInfo blocks and cannot run on the main thread. The fetch
     * starts only when no id is held in memory and the build is not the China variant. The client
     * is reached through reflection, and any exception is logged while googlePlayAdId keeps its
     * earlier value.
     */
    private void initializeGooglePlayAdId(){
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGBaseLogBean.BI_MODULE).module(CGBaseLogBean.BI_MODULE).logLevel(CGLog.LogLevel.d).logs("CGBi initializeGooglePlayAdId").build());
        if (googlePlayAdId == null && !ContextConstantUtils.IS_CHINA) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try{
                        Object advertisingIDClientInfo= ReflectionUtils.invokeStaticMethod("com.google.android.gms.ads.identifier.AdvertisingIdClient","getAdvertisingIdInfo",
                                new Class[]{Context.class},ContextConstantUtils.getActiveContext());
                        String id =(String) ReflectionUtils.invokeInstanceMethod(advertisingIDClientInfo,"getId",null);
                        // The field is assigned even when the id is null, but only a non-null id
                        // is persisted. A null therefore never overwrites an id stored by an
                        // earlier run.
                        googlePlayAdId = id;
                        if (id != null) {
                            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), KEY_GOOGLE_PLAY_AD_ID, googlePlayAdId);
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE).module(CGBaseLogBean.BI_MODULE).logLevel(CGLog.LogLevel.d).logs("Scaffold-gaid: " + googlePlayAdId).build());
                        }
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGBaseLogBean.BI_MODULE).module(CGBaseLogBean.BI_MODULE).logLevel(CGLog.LogLevel.d).logs("BI googlePlayAdId: "+googlePlayAdId).build());
                    }catch (Exception e){
                        e.printStackTrace();
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGBaseLogBean.BI_MODULE).module(CGBaseLogBean.BI_MODULE).logLevel(CGLog.LogLevel.e).logs("Failed to retrieve Google Play advertising ID").build());
                    }
                }}).start();
        }
    }
    private String googlePlayAdId;
    /**
     * Publishes the current tag, key, data version and endpoint to RuntimeConstantsUtils, then
     * creates the sender once or pushes the new config into the existing one. It marks the module
     * initialized and replays any parked events. The sender must exist before sendUninstallEvent
     * runs, otherwise the drain returns early and the queue keeps waiting.
     */
    private void initSendManager(){
        //update biInfo
        RuntimeConstantsUtils.setBiDataInfo(new BiDataInfo(appTag,appKey,dataVersion,endpoint));
        BiInfo.BiInfoBuilder builder = new BiInfo.BiInfoBuilder().setAppTag(appTag).setAppKey(appKey).setEndpoint(endpoint);
        if (null == sendBiManager) {
            sendBiManager = new BiEventSender(ContextConstantUtils.getActiveContext(),builder.build());
        } else {
            sendBiManager.setConfig(builder.build());
        }
        // traceEvent(String, JSONObject) rejects every event until this flag is set, so events
        // reported before the first initSendManager call are lost rather than queued.
        moduleInitialized = true;
        sendUninstallEvent();
    }
    @Override
    public void initialize(JSONObject moduleConfig) throws Exception {
        try {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE).module(CGBaseLogBean.BI_MODULE).logLevel(CGLog.LogLevel.d).logs(String.format(Locale.getDefault(), "Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION)).build());
            appTag = moduleConfig.getString("bi_app_tag");
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "bi_app_key", appTag);
            appKey = moduleConfig.getString("bi_app_key");
            dataVersion = moduleConfig.getString("data_version");
            // With an explicit log_agent_url the sender is built right away, before any domain
            // check, so events can flow immediately.
            if(moduleConfig.has("log_agent_url")) {
                endpoint = moduleConfig.getString("log_agent_url");
                initSendManager();
            }
            if (moduleConfig.has("offline_timeout")) {
                offlineTimeOut = moduleConfig.getInt("offline_timeout");
            }
            if (moduleConfig.has("debug")) {
                isTraceBiToRum = moduleConfig.getBoolean("debug");
            }
            if (moduleConfig.has("offline_custom_timeout")) {
                offlineTimeOut = moduleConfig.getInt("offline_custom_timeout");
            }
            if (moduleConfig.has("offline_kpi_timeout")) {
                offlineKpiTimeOut = moduleConfig.getInt("offline_kpi_timeout");
            }
            dotReportHost = moduleConfig.optString("dot_report_url");
            dotReportPath = moduleConfig.optString("dot_report_path");
            initializeGooglePlayAdId();
            // Each entry of mobile_domain_list is read with getString, so a non-string entry
            // throws and aborts the rest of initialization through the outer catch.
            JSONArray domains =null;
            if(moduleConfig.has("mobile_domain_list")){
                domains = moduleConfig.getJSONArray("mobile_domain_list");
            }
            if(null!=domains&&domains.length()>0) {
                List<String> domainList = new ArrayList<>();
                for (int i = 0; i < domains.length(); i++) {
                    String domain = domains.getString(i);
                    domainList.add(domain);
                }
                if (domainList.size() > 0) {
                    // Only when log_agent_url gave no endpoint is the first listed domain used
                    // provisionally. Its URL is passed through StringUtils.supplementingSlash and
                    // then has the log path appended, so the sender can start before the domain
                    // check answers.
                    if(TextUtils.isEmpty(endpoint)) {
                        endpoint = StringUtils.supplementingSlash(domainList.get(0)) + URL_PATH;
                        initSendManager();
                    }
                    DomainCheckRequest request = new DomainCheckRequest(domainList, CGBaseLogBean.BI_MODULE, new DomainCheckCallback() {
                        @Override
                        public void domainConnectivityCheckCallback(CGError error, String url, String requestId) {
                            if (error != null) {
                                String errorStr = error.toJsonString();
                                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "BI DomainConnectivityCheck error:" + errorStr);
                            } else {
                                if (!TextUtils.isEmpty(url)) {
                                    endpoint = StringUtils.supplementingSlash(url) + URL_PATH;
                                }
                            }
                            if (!TextUtils.isEmpty(endpoint)) {
                                initSendManager();
                            }
                        }
                    });
                    // 300 × 1000 = 300,000 ms, so the domain check is given five minutes.
                    request.setTimeoutMillis(300 * 1000);
                    CGDomainConnectivityChecker.getInstance().registerDomainInfo(request);
                }
            }else{
                // Without a domain list the sender is configured with whatever endpoint is
                // currently set, which is null when log_agent_url was also absent. When
                // log_agent_url was present this is a second call that changes nothing.
                initSendManager();
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE).module(CGBaseLogBean.BI_MODULE).logLevel(CGLog.LogLevel.d).logs("BI Module initialize failed").build());
        }
    }
    @Override
    public void netWorkConnection(boolean connected) {
        super.netWorkConnection(connected);
        if(sendBiManager!=null){
            sendBiManager.flush();
        }
    }
    @Override
    public void onTraceData(String eventId, JSONObject eventParams, int whichDataChannel) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGBaseLogBean.BI_MODULE).module(CGBaseLogBean.BI_MODULE).logLevel(CGLog.LogLevel.d).logs(String.format(Locale.getDefault(),
                "[century game] CGBi onTraceData whichDataChannel:%d, whichDataChannel & CGDataChannelType.THINKINGGAME:%d", whichDataChannel, whichDataChannel & 4)).build());
        // -1 means all channels, bit 4 is the BI channel
        if(whichDataChannel==-1||(whichDataChannel&4)!=0) {
            if (eventParams == null) {
                // traceEvent below calls eventParams.toString(), so a null map is replaced by an
                // empty one rather than raising a NullPointerException.
                eventParams = new JSONObject();
            }
            traceEvent(eventId, eventParams);
        }
        // 64 is the self attribution channel
        if(whichDataChannel==64){
            sdkSelfAttributionEventReport(eventId,BiSingleEventName.self_attribution_event,eventParams);
        }
    }
    /**
     * Queue string is the event tag name followed immediately by the event's JSON text. If the
     * sender is not yet built the event is dropped, not parked. When offline it stays enqueued
     * until a later flush, such as the one in netWorkConnection.
     */
    public void traceEvent(BiBaseEvent event) {
        if (sendBiManager != null) {
            sendBiManager.enqueueEvent(String.format(Locale.getDefault(), "%s%s", event.getEventTag().name(), event.toString()));
            if (SystemUtil.isNetworkConnected()) {
                sendBiManager.flush();
            }
        }
    }
    /**
     * Before the module is initialized, non-production builds show a toast on the UI thread and
     * production builds only log; in both cases the event is discarded. After initialization,
     * session_start, session_end and new_user ignore eventParams and build their KPI events,
     * payment is sent with the Core tag, and any other id is sent with the Custom tag.
     */
    public void traceEvent(String eventId, JSONObject eventParams) {
        if(!moduleInitialized){
            if(!RuntimeConstantsUtils.isProduction()){
                ContextConstantUtils.getCurrentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ContextConstantUtils.getCurrentActivity(),"[CaltaNix error] bi module has not initialed",Toast.LENGTH_LONG).show();
                    }
                });
            }else {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE).module(CGBaseLogBean.BI_MODULE).logLevel(CGLog.LogLevel.d).logs("[CaltaNix error] bi module has not initialed").build());
            }
            return;
        }
        // Converts the org.json map into a Gson object by round-tripping it through its text, so
        // eventParams must not be null here.
        JsonObject params = new JsonParser().parse(eventParams.toString()).getAsJsonObject();
        switch (eventId) {
            case "session_start":
                new BiKpiSessionStartEvent().trace();
                break;
            case "session_end":
                new BiKpiSessionEndEvent().trace();
                break;
            case "new_user":
                new BiKpiNewUserEvent().trace();
                break;
            case "payment":
                new BiCustomEvent(eventId, EventTag.Core, params).trace();
                break;
            default:
                new BiCustomEvent(eventId, EventTag.Custom, params).trace();
                break;
        }
    }
    /**
     * Nests the event's properties inside its attributes and hands the whole object to sendJson.
     * The queue prefix is therefore the given eventName, not the event's own tag.
     */
    public void sendBiCustomEvent(BiSingleEventName eventName,BiCustomEvent event){
        if(event==null){
            return;
        }
        JsonObject attributes = event.getAttributes();
        attributes.add("properties", event.getProperties());
        sendJson(eventName,attributes);
    }
    /**
     * Adds the current game language to the caller's arguments and sends the event through the
     * queued sender under sdk_collection. Malformed JSON in arguments throws out of this method,
     * because it has no catch.
     */
    public void sendEventToSDKCollection(String eventId,String arguments){
        JsonObject customArgs=null;
        if(TextUtils.isEmpty(arguments)){
            customArgs=new JsonObject();
        }else{
            customArgs=JsonParser.parseString(arguments).getAsJsonObject();
        }
        customArgs.addProperty("game_lang", LanguageResourceUtils.getGameLanguageCode());
        BiCustomEvent event=new BiCustomEvent(eventId, customArgs);
        sendBiCustomEvent(BiSingleEventName.sdk_collection,event);
    }
    /**
     * Posts directly instead of queuing. It returns quietly while no endpoint is known, because
     * sdkInnerEventReport builds its URL from the endpoint.
     */
    public void sendEventToCollection(String eventId,String arguments){
        if(TextUtils.isEmpty(endpoint)){
            return;
        }
        sdkInnerEventReport(eventId,BiSingleEventName.sdk_collection,arguments);
    }
    /**
     * Builds the attribution envelope from CGBiDataMsg for this event name, copies params into its
     * properties and adds sdk_distinct_id, then enqueues the result prefixed with the event name.
     * Without a sender the event is dropped, and any exception is only printed.
     */
    public void sdkSingleEventReport(BiSingleEventName biSingleEventName, HashMap<String, Object> params) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE).logLevel(CGLog.LogLevel.d).logs(String.format(Locale.getDefault(), " eventName:%s", biSingleEventName.name())).build());
        try {
            // 获取冷启动时间
            long ts = SystemUtil.getAppLiveTime();
            // A non-positive app live time is replaced by the current wall-clock time, so ts is
            // always positive.
            if (ts <= 0) {
                ts = System.currentTimeMillis();
            }
            JSONObject jsonObject=CGBiDataMsg.getBiAttributionData(biSingleEventName.name(),ts);
            Activity activity=ContextConstantUtils.getCurrentActivity();
            JSONObject properties=null;
            if(params==null){
                properties=new JSONObject();
            }else{
                properties=new JSONObject(params);
            }
            properties.put("sdk_distinct_id", DeviceUtils.getDistinctId(activity));
            jsonObject.put("properties",properties);
            String originalMessageStr = jsonObject.toString();
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE).logLevel(CGLog.LogLevel.d).logs("sdkCollectionEventReport = " + originalMessageStr).build());
            if (null != sendBiManager) {
                String jsonString = String.format(Locale.getDefault(), "%s%s", biSingleEventName.name(), originalMessageStr);
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE).logLevel(CGLog.LogLevel.d).logs(jsonString).build());
                sendBiManager.enqueueEvent(jsonString);
                if (SystemUtil.isNetworkConnected()) {
                    sendBiManager.flush();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Queued path for short-link events: it goes through sdkSingleEventReport and the sender. The
     * matching Inner methods below post the same event name directly instead.
     */
    public void installedFromShortLink(HashMap<String, Object> params) {
        sdkSingleEventReport(BiSingleEventName.installed_from_shortlink, params);
    }
    public void loginFromShortLink(HashMap<String, Object> params) {
        sdkSingleEventReport(BiSingleEventName.login_from_shortlink, params);
    }
    public void installedFromShortLinkInner(String arguments){
        sdkInnerEventReport(BiSingleEventName.installed_from_shortlink.name(),BiSingleEventName.installed_from_shortlink,arguments);
    }
    public void loginFromShortLinkInner(String arguments){
        sdkInnerEventReport(BiSingleEventName.login_from_shortlink.name(),BiSingleEventName.login_from_shortlink,arguments);
    }
    /**
     * Sends one event straight to the endpoint as its own request, without the sender or its
     * queue. Any failure in building the request is only printed, and the event is not retried or
     * parked.
     */
    public void sdkInnerEventReport(String eventId,BiSingleEventName eventName,String arguments) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE).logLevel(CGLog.LogLevel.e).logs(String.format(Locale.getDefault(), " eventName:%s", eventName.name())).build());
        try {
            JsonObject customArgs=null;
            if(TextUtils.isEmpty(arguments)){
                customArgs=new JsonObject();
            }else{
                customArgs=JsonParser.parseString(arguments).getAsJsonObject();
            }
            BiBaseEvent event=new BiCustomEvent(eventId, customArgs);
            JsonObject allData = event.getAttributes();
            allData.addProperty("data_version",TextUtils.isEmpty(getDataVersion())?"2.0":getDataVersion());
            allData.addProperty("app_id",appTag);

            //ts时间
            long ts = SystemUtil.getAppLiveTime();
            if (ts <= 0) {
                ts = System.currentTimeMillis();
            }
            allData.addProperty("ts", ts);

            allData.addProperty("event", eventId);
            String sessionId = CGSDKBiSession.getSessionId();
            // Here a missing session id becomes "unknown", while getBiBaseDataProperties uses an
            // empty string for the same case.
            sessionId = TextUtils.isEmpty(sessionId) ? "unknown" : sessionId;
            allData.addProperty("session_id",sessionId);
            // The user id is read from the last stored login record rather than from
            // ContextConstantUtils.getUserId, so it can be filled in even before the current login
            // completes.
            String userId = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "CONTEXT_UTILS_RECENTLY_USERID", null);
            userId = TextUtils.isEmpty(userId) ? "unknown" : userId;
            allData.addProperty("user_id", userId);

            JsonObject properties = event.getProperties();
            properties.addProperty("game_lang", LanguageResourceUtils.getGameLanguageCode());
            allData.add("properties", properties);
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGBaseLogBean.BI_MODULE).module(CGBaseLogBean.BI_MODULE).logLevel(CGLog.LogLevel.d).logs("sdkInnerEventReport = "+allData.toString()).build());

            // Each event-name constant carries its own signing tag and key, so the same payload
            // signed under another constant produces a different URL.
            String tag = eventName.mtag;
            String key = eventName.mkey;
            // The same ts goes into the signature and into the timestamp query parameter; changing
            // one without the other breaks the signature. Example:
            // "?tag=T&timestamp=1700000000000&num=1&signature=S". num is fixed at 1 and the body
            // is a single event object.
            String signature = EncryptionUtils.makeSignature(tag, String.valueOf(ts), key);
            String url = endpoint + "?tag=" + tag + "&timestamp=" + ts + "&num=1&signature=" + signature;
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE).module(CGBaseLogBean.BI_MODULE).logLevel(CGLog.LogLevel.d).logs("sdkInnerEventReport sdk_collection events params, request url = " + url + " message = : " + allData.toString()).build());
            CGStringRequest stringRequest = new CGStringRequest(url, allData.toString(), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE).module(CGBaseLogBean.BI_MODULE).logLevel(CGLog.LogLevel.d).logs("sdkInnerEventReport sdk_collection  events flushed success, request: " + response).build());
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A failed post asks the connectivity checker to re-check the BI domains. If
                    // that finds another domain, the callback in initialize replaces endpoint for
                    // later sends.
                    CGDomainConnectivityChecker.getInstance().retryCheck(CGBaseLogBean.BI_MODULE);
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE).module(CGBaseLogBean.BI_MODULE).logLevel(CGLog.LogLevel.d).logs("sdkInnerEventReport sdk_collection events flushed, error: " + error.toString()).build());
                }
            });
            NetworkUtils.add(stringRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Posts a form of fixed fields plus the serialized eventParams to dotReportHost +
     * dotReportPath. eventParams must not be null. report_type and service_name carry the same
     * value. An empty host and path leave the URL as an empty string.
     */
    public void sdkReportDot(String reportType, JsonObject eventParams) {
        HashMap<String, String> params = new HashMap<>();
        params.put("game_id", ContextConstantUtils.getGameId());
        params.put("fpid", ContextConstantUtils.getUserId());
        params.put("report_type", reportType);
        params.put("service_name", reportType);
        params.put("os", DeviceUtils.getOsName());
        params.put("sdk_version", ContextConstantUtils.getSdkVersion());
        params.put("data", eventParams.toString());
        String url = dotReportHost + dotReportPath;
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE).logLevel(CGLog.LogLevel.d).logs("[SDK-Report] request url = " + url + ", eventParams:" + eventParams).build());
        UrlRequestUtils.sendRequest(10, url, params, new ResultCallback() {
            @Override
            public void onFail(CGError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE).logLevel(CGLog.LogLevel.e).logs("[SDK-Report] request Error = " + error.toJsonString()).build());
            }

            @Override
            public void onSuccess(JSONObject response) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE).logLevel(CGLog.LogLevel.d).logs("[SDK-Report] request response = " + response).build());
            }
        });
    }
    /**
     * The JSON text is used both as the event constructor argument and, parsed, as the properties
     * object. Malformed text makes parseString throw out of this method. sendJsonObject then
     * overwrites "event" with accepted_privacy_v.
     */
    public void sendAcceptedPrivacyData(String estimatedCoversion) {
        BiBaseEvent event=new BiBaseEvent(estimatedCoversion, EventTag.Custom);
        JsonObject attributes = event.getAttributes();
        attributes.add("properties",JsonParser.parseString(estimatedCoversion));
        sendJsonObject(BiSingleEventName.accepted_privacy_v, attributes);
    }
    /**
     * Unlike the other consent senders, this one sets "event" to the caller's clickName and goes
     * through sendJson, which leaves that field untouched. Only the queue prefix uses the
     * button-click constant.
     */
    public void sendCGSIDDPClick(String clickName,String estimatedCoversion){
        BiBaseEvent event=new BiBaseEvent(estimatedCoversion, EventTag.Custom);
        JsonObject attributes = event.getAttributes();
        attributes.add("properties",JsonParser.parseString(estimatedCoversion));
        attributes.addProperty("event", clickName);
        sendJson(BiSingleEventName.daldazo_button_click, attributes);
    }
    /**
     * Same shape as sendAcceptedPrivacyData, but recorded under cmp_user_commit.
     */
    public void sendCMPData(String estimatedCoversion) {
        BiBaseEvent event=new BiBaseEvent(estimatedCoversion, EventTag.Custom);
        JsonObject attributes = event.getAttributes();
        attributes.add("properties",JsonParser.parseString(estimatedCoversion));
        sendJsonObject(BiSingleEventName.cmp_user_commit, attributes);
    }
    /**
     * Same shape as sendAcceptedPrivacyData, but recorded under ump_user_commit.
     */
    public void sendUMPData(String estimatedCoversion) {
        BiBaseEvent event=new BiBaseEvent(estimatedCoversion, EventTag.Custom);
        JsonObject attributes = event.getAttributes();
        attributes.add("properties",JsonParser.parseString(estimatedCoversion));
        sendJsonObject(BiSingleEventName.ump_user_commit, attributes);
    }
    /**
     * Prefixes the object with the Custom tag name and keeps whatever "event" field it already
     * has. reportReferrer relies on this to keep launched_gpstore as the event name.
     */
    public void sendJsonObject(JsonObject jsonObject){
        if(jsonObject==null){
            return;
        }
        managerAddQueue(String.format(Locale.getDefault(), "%s%s", EventTag.Custom.name(), jsonObject));
    }
    /**
     * Overwrites the object's "event" field with the enum name, mutating the caller's object, and
     * uses that name as the queue prefix. With no sender the string is parked in uninstallQueue
     * and replayed by the next initSendManager.
     */
    public void sendJsonObject(BiSingleEventName eventName, JsonObject jsonObject) {
        if(jsonObject==null){
            return;
        }
        try {
            jsonObject.addProperty("event", eventName.name());
            String jsonString = String.format(Locale.getDefault(), "%s%s", eventName.name(), jsonObject);
            if (null != sendBiManager) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE).logLevel(CGLog.LogLevel.d).logs("sendBiManager sendJsonObject = " + jsonString).build());
                sendBiManager.enqueueEvent(jsonString);
                if (SystemUtil.isNetworkConnected()) {
                    sendBiManager.flush();
                }
            } else {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE).logLevel(CGLog.LogLevel.d).logs("uninstallQueue sendJsonObject = " + jsonString).build());
                uninstallQueue.add(jsonString);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Same routing as the named sendJsonObject, but the object's own "event" field is left as the
     * caller set it.
     */
    public void sendJson(BiSingleEventName eventName, JsonObject jsonObject) {
        if(jsonObject==null){
            return;
        }
        try {
            String jsonString = String.format(Locale.getDefault(), "%s%s", eventName.name(), jsonObject);
            if (null != sendBiManager) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE).logLevel(CGLog.LogLevel.d).logs("sendBiManager sendJsonObject = " + jsonString).build());
                sendBiManager.enqueueEvent(jsonString);
                if (SystemUtil.isNetworkConnected()) {
                    sendBiManager.flush();
                }
            } else {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE).logLevel(CGLog.LogLevel.d).logs("uninstallQueue sendJsonObject = " + jsonString).build());
                uninstallQueue.add(jsonString);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Only event ids that CGBiDataMsg accepts are sent; others are logged as errors to RUM and
     * dropped. The envelope carries eventId as its event, while the queue prefix is the
     * self-attribution constant. Unlike the sendJson family, nothing is parked when the sender is
     * missing.
     */
    private void sdkSelfAttributionEventReport(String eventId, BiSingleEventName biSingleEventName, JSONObject eventParams){
        if(!CGBiDataMsg.isAvailableSelfAttributionEventName(eventId)){
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).logs(String.format(Locale.getDefault(), "[error] eventName:%s sdkSelfAttributionEventReport fail", eventId)).build());
            return;
        }
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE).logLevel(CGLog.LogLevel.d).logs(String.format(Locale.getDefault(), "sdkSelfAttributionEventReport eventName:%s", eventId)).build());
        try {
            // 获取冷启动时间
            long ts = SystemUtil.getAppLiveTime();
            if (ts <= 0) {
                ts = System.currentTimeMillis();
            }
            JSONObject jsonObject=CGBiDataMsg.getBiAttributionData(eventId,ts);
            JSONObject properties = new JSONObject();
            Activity activity=ContextConstantUtils.getCurrentActivity();
            properties.put("sdk_distinct_id", DeviceUtils.getDistinctId(activity));

            if (null != eventParams){
                JSONObject params = CGBiDataMsg.getAvailableParams(eventParams);
                // Fewer keys after filtering means some params were rejected. For example, with 3
                // params of which 2 are allowed, a warning goes to RUM and "param" holds the 2.
                // With none allowed, "param" is omitted entirely.
                if (eventParams.length() != params.length()){
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.w).logs(String.format(Locale.getDefault(), "[warning] eventName:%s sdkSelfAttributionEventReport lost some params. \n original params:%s.\n send params:%s", eventId, eventParams.toString(), params.toString())).build());
                }
                if (params.length() > 0) {
                    properties.put("param", params);
                }
            }
            String currentIp="";
            //sdk_collection currentIp add ip
            properties.put("ip", currentIp);
            properties.put("os", DeviceUtils.getOsName());
            properties.put("os_version", PrivacyDeviceInfo.getInstance().getOsVersion());
            long firstInstallTime = SystemUtil.getFirstInstallTime(ContextConstantUtils.getCurrentActivity());
            String created_ts_data = LocalStorageUtils.retrieve(activity, "created_ts", "");
            // The stored created_ts record is JSON whose "created_ts" value is a numeric string,
            // and the earlier of it and the package install time wins. For example, install 1,000
            // and stored 900 give install_ts 900. A malformed record throws into the catch, and
            // the event is not sent.
            if (!TextUtils.isEmpty(created_ts_data)) {
                String created_ts = new JSONObject(created_ts_data).getString("created_ts");
                long fromStorage = Long.parseLong(created_ts);
                firstInstallTime = Math.min(firstInstallTime, fromStorage);
                properties.put("install_ts", firstInstallTime);
            } else {
                properties.put("install_ts", firstInstallTime);
            }
            jsonObject.put("properties",properties);
            String originalMessageStr = jsonObject.toString();
            String jsonString=String.format(Locale.getDefault(), "%s%s", biSingleEventName.name(), originalMessageStr);
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE).logLevel(CGLog.LogLevel.d).logs("sdkCollectionEventReport = " + jsonString).build());
            if (null != sendBiManager) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE).logLevel(CGLog.LogLevel.d).logs(jsonString).build());
                sendBiManager.enqueueEvent(jsonString);
                if (SystemUtil.isNetworkConnected()) {
                    sendBiManager.flush();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Same send-or-park routing as sendJson, for a string that the caller has already prefixed.
     */
    private void managerAddQueue(String jsonString){
        if (null != sendBiManager) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE).logLevel(CGLog.LogLevel.d).logs("sendBiManager sendJsonObject = " + jsonString).build());
            sendBiManager.enqueueEvent(jsonString);
            if (SystemUtil.isNetworkConnected()) {
                sendBiManager.flush();
            }
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE).logLevel(CGLog.LogLevel.d).logs("uninstallQueue sendJsonObject = " + jsonString).build());
            uninstallQueue.add(jsonString);
        }
    }
    /**
     * Drains with poll until it returns null, so strings added during the drain are picked up too.
     * It flushes once at the end, and when offline the events stay in the sender's own queue.
     */
    private void sendUninstallEvent(){
        if(null==sendBiManager||uninstallQueue.isEmpty()){
            return;
        }
        while (true){
            String msg=uninstallQueue.poll();
            if(msg==null){
                break;
            }
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE).logLevel(CGLog.LogLevel.d).logs("sendBiManager sendJsonObject = " + msg).build());
            sendBiManager.enqueueEvent(msg);
        }
        if (SystemUtil.isNetworkConnected()) {
            sendBiManager.flush();
        }
    }
    @Override
    public boolean isUserLoginRequired() {
        return false;
    }
    @Override
    public void onUserLogout() {
        mUid = "";
        if (isIsSessionStarted()) { //logout
            new BiKpiSessionEndEvent().trace();
            setIsSessionStarted(false);
        }
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE).module(CGBaseLogBean.BI_MODULE).logLevel(CGLog.LogLevel.d).logs("Session ended").build());
        CGSDKBiSession.clearSessionId();
    }
    @Override
    public void onUserLogin(String uid) {
        mUid=uid;
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE).logLevel(CGLog.LogLevel.d).logs("onUserLogin cgbi session started").build());
        CGSDKBiSession.createSessionId("");
        String senderId = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "CONTEXT_UTILS_SENDER_ID", null);
        String token = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "CONTEXT_UTILS_TOKEN", null);
        if (!TextUtils.isEmpty(senderId) && !TextUtils.isEmpty(token)) {
            HashMap<String,Object> params=new HashMap<>();
            params.put("sender_id", senderId);
            params.put("token", token);
            params.put("receiver_id", ContextConstantUtils.getCurrentUser().getUid());
            // The new-user flag is read before it is cleared on the next line, so only the first
            // login that carries short-link data can report "1".
            params.put("new_user", ContextConstantUtils.getCurrentUser().isIsNewUser() ? "1" : "0");
            ContextConstantUtils.getCurrentUser().setIsNewUser(false);
            getInstance().sdkSingleEventReport(BiSingleEventName.login_from_shortlink, params);
            LocalStorageUtils.wipe(ContextConstantUtils.getActiveContext(), "CONTEXT_UTILS_SENDER_ID");
            LocalStorageUtils.wipe(ContextConstantUtils.getActiveContext(), "CONTEXT_UTILS_TOKEN");
        }
        String faid = PrivacyDeviceInfo.getInstance().getFAID();
        if (TextUtils.isEmpty(faid)) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE).module(CGBaseLogBean.BI_MODULE).logLevel(CGLog.LogLevel.d).logs("sdkCollectionEventReport fail,because faid is null ").build());
            return;
        }
        HashMap<String,Object> params=new HashMap<>();
        params.put(StringTable.get(284), faid);
        sdkSingleEventReport(BiSingleEventName.sdk_collection, params);
    }
    @Override
    public void onNewUser(String uid) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE).logLevel(CGLog.LogLevel.d).logs("onNewUser cgbi session started").build());
        CGSDKBiSession.createSessionId("");
        new BiKpiNewUserEvent().trace();
    }
    /**
     * Does nothing while a session is already started, so repeated calls emit only one
     * session_start. A missing session id is created first. The flag is set, the start event
     * traced and the referrer reported only once an id actually exists.
     */
    public static void startGameServer(){
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "startGameServer");
        if(isIsSessionStarted()) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("startGameServer return").build());
            return;
        }
        if(TextUtils.isEmpty(CGSDKBiSession.getSessionId())){
            CGSDKBiSession.createSessionId("");
        }
        if(!TextUtils.isEmpty(CGSDKBiSession.getSessionId())) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("startGameServer sessionid!=null").build());
            setIsSessionStarted(true);
            new BiKpiSessionStartEvent().trace();
            getInstance().reportReferrer();
        }
    }
    @Override
    public void onStart() {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "CaltaNix Bi onStart");
        if(null!=CGSDKBiSession.getSessionId()&&isIsSessionStarted()) {
            new BiKpiSessionStartEvent().trace();
        }
    }
    @Override
    public void onStop() {
        if(null!=CGSDKBiSession.getSessionId()&&isIsSessionStarted()) {
            new BiKpiSessionEndEvent().trace();
        }
    }
    @Override
    public void onPayment(String pid,String orderId,String receiptSign, JSONObject productDetails,JSONObject failInfo) {
        if (failInfo==null) {
            try {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("amount", productDetails.optString("real_amount", ""));
                jsonObject.addProperty("currency", productDetails.optString("real_currency", ""));
                jsonObject.addProperty("iap_product_id", pid);
                jsonObject.addProperty("iap_product_name", productDetails.optString("title", ""));
                jsonObject.addProperty("iap_product_type", productDetails.optString("product_type", ""));
                jsonObject.addProperty("transaction_id", orderId);
                if (productDetails.has("transaction_id")) {
                    jsonObject.addProperty("cg_transaction_id", productDetails.optString("transaction_id", ""));
                }
                if (productDetails.has("type")) {
                    jsonObject.addProperty("payment_processor", productDetails.optString("type", ""));
                }
                jsonObject.addProperty("d_currency_received_type", productDetails.has("virtual_currency") ? productDetails.optString("virtual_currency", "") : "");
                jsonObject.addProperty("m_currency_received", "");
                jsonObject.addProperty("c_items_received", "");

                jsonObject.addProperty("order_id", productDetails.has("orderId") ? productDetails.optString("orderId", "") : "");
                jsonObject.addProperty("is_test", productDetails.has("is_test") ? productDetails.optInt("is_test", 0) : 0);
                new BiKpiPaymentEvent(jsonObject).trace();
            } catch (Exception e) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE).module(CGBaseLogBean.BI_MODULE).logLevel(CGLog.LogLevel.d).logs("Failed to trace payment event").build());
                e.printStackTrace();
            }
        }else{
            String errorType=null;
            if(failInfo!=null){
                try {
                    // A missing "type" key throws JSONException, leaving errorType null. The
                    // failure event is still traced below with the full failInfo text as its last
                    // argument.
                    errorType = failInfo.getString("type");
                    String errorOriginal = failInfo.getString("error_original");
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
            new BiPaymentFailCustomEvent("","",pid,"","",orderId,errorType,"","","",failInfo.toString()).trace();
        }
    }
    @Override
    public void onDestroy() {
        if(null!=CGSDKBiSession.getSessionId()&&isIsSessionStarted()) {
            new BiKpiSessionEndEvent().trace();
        }
    }
    public static String getAppKey() {
        return appKey;
    }
    public static String getBiServerUrl() {
        return endpoint;
    }

    /**
     * Prefers the id held in memory. When none is held it starts the background fetch, which
     * usually has not finished when the next line runs, and falls back to the id persisted by an
     * earlier successful fetch. The result is null when neither exists.
     */
    public String getGooglePlayAdId() {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGBaseLogBean.BI_MODULE).module(CGBaseLogBean.BI_MODULE).logLevel(CGLog.LogLevel.d).logs("CGBi getGooglePlayAdId").build());
        if(googlePlayAdId == null){
            initializeGooglePlayAdId();
        }
        if(googlePlayAdId != null){
            return googlePlayAdId;
        }
        String localId = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), KEY_GOOGLE_PLAY_AD_ID, null);
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGBaseLogBean.BI_MODULE).module(CGBaseLogBean.BI_MODULE).logLevel(CGLog.LogLevel.d).logs("get google play ad id from local = "+localId).build());
        return localId;
    }
    /**
     * Builds flagged as media CN prefer a non-empty media_channel_name value from the context
     * key-value store. Otherwise, and when that value is empty, the value set through
     * setInstallSource is returned, which may be null.
     */
    public String getInstallSource() {
        if (ContextConstantUtils.IS_MEDIA_CN) {
            Object channelName = ContextConstantUtils.getNormalKV("media_channel_name");
            if (channelName != null && !TextUtils.isEmpty(String.valueOf(channelName))) {
                return String.valueOf(channelName);
            }
        }
        return installSource;
    }
    public void setInstallSource(String installSource) {
        this.installSource = installSource;
    }
    /**
     * 上报referrer的数据
     */
    public void reportReferrer() {
        Activity currActivity = ContextConstantUtils.getCurrentActivity();
        if (null == currActivity) {
            return;
        }
        // Activity.getReferrer is available from API level 22, and it returns null when the launch
        // carried no referrer, in which case nothing is reported.
        Uri uri = currActivity.getReferrer();
        if (null == uri) {
            return;
        }
        //get the referrer url
        String pushKey = uri.toString();
        String eventId = "launched_gpstore";
        JsonObject jsonObject = new JsonObject();
        // The payload is assembled by hand rather than through an event class, so it carries
        // exactly these top-level fields plus "properties".
        jsonObject.addProperty("data_version" ,TextUtils.isEmpty(getDataVersion())?"2.0":getDataVersion());
        String sessionId = CGSDKBiSession.getSessionId();
        jsonObject.addProperty("session_id", sessionId);
        jsonObject.addProperty("app_id", getAppTag());
        long ts = SystemUtil.getAppLiveTime();
        if (ts <= 0) {
            ts = System.currentTimeMillis();
        }
        jsonObject.addProperty("ts", ts);
        jsonObject.addProperty("event", eventId);
        String userId = ContextConstantUtils.getUserId();
        jsonObject.addProperty("user_id", userId);
        JsonObject properties = new JsonObject();
        properties.addProperty("android_id", PrivacyDeviceInfo.getInstance().getAndroidID());
        properties.addProperty("device", PrivacyDeviceInfo.getInstance().getDeviceName());
        properties.addProperty("sdk_version", ContextConstantUtils.getSdkVersion());
        properties.addProperty("data_from", "android_phone");
        properties.addProperty("gaid", StringUtils.convertNullToEmpty(PrivacyDeviceInfo.getInstance().getGoogleAdId()));
        properties.addProperty("app_version",DeviceUtils.getGameVersionName(currActivity) + "." + DeviceUtils.getGameVersionCode(currActivity));
        properties.addProperty("os", DeviceUtils.getOsName());
        properties.addProperty("os_version", PrivacyDeviceInfo.getInstance().getOsVersion());
        properties.addProperty("lang", DeviceUtils.getLanguage(Locale.getDefault()));
        long firstInstallTime = SystemUtil.getFirstInstallTime(currActivity);
        String created_ts_data = LocalStorageUtils.retrieve(currActivity, "created_ts", "");
        // install_ts is chosen in one of three ways. A stored created_ts record whose fpid matches
        // the current user supplies the server creation time. A record for another user falls back
        // to the package install time, or to now when that is not positive. No record at all uses
        // the locally stored first-launch timestamp.
        if (!TextUtils.isEmpty(created_ts_data)) {
            JsonObject created_ts_object = JsonParser.parseString(created_ts_data).getAsJsonObject();
            if (userId != null && userId.equals(created_ts_object.get("fpid").getAsString())) {
                properties.addProperty("install_ts", String.valueOf(created_ts_object.get("created_ts").getAsLong()));
            } else {
                String firstInstallTimeStr = firstInstallTime <= 0 ? String.valueOf(System.currentTimeMillis()):String.valueOf(firstInstallTime);
                //如果和服务器登录记录的fpid对应不上，install_ts就从手机上读数据
                properties.addProperty("install_ts", firstInstallTimeStr);
            }
        }else {
            properties.addProperty("install_ts", LocalStorageUtils.getFirstLaunchTs(currActivity));
        }
        properties.addProperty("sdk_distinct_id", DeviceUtils.getDistinctId(currActivity));
        properties.addProperty("log", pushKey);
        jsonObject.add("properties", properties);
        // Goes out with the Custom tag prefix, and the "event" field stays launched_gpstore.
        sendJsonObject(jsonObject);
    }
}
