/*
 * Polls a report server for per-order report data after a purchase or a login, hands each
 * deliverable item's send data to a registered callback after that item's own delay, and then
 * posts a result for it back to the server. The singleton owns two HandlerThreads: "GetData" runs
 * getReportData for what==1 messages, and "ReportData" runs the delayed delivery tasks. setConfig
 * must supply the host and both paths, and a user id must be set, or every poll returns early.
 * startExecuteGetReportData queues an order id and starts pay-call polling, which backs off
 * exponentially while ids stay pending and clears them once the retry limit is passed.
 * startLoginGetReportData sends one immediate poll that never retries.
 */
package com.caltanix.sdk.marketing.reportdata;

import encoded.strings.StringTable;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.internal.CGJsonRequest;
import com.caltanix.sdk.utils.ChannelUtil;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CGReportDataToChannel {
    public static interface CGReportDataToChannelCallback{
        void onReportDataToChannelCallback(SendData sendData);
    }
    private CGReportDataToChannelCallback callback;
    /**
     * User ids from the fpid_blacklist config. It stays null until a non-empty array is
     * configured, and it is only checked when the runtime is not production.
     */
    private List<String> blacklist;
    /**
     * Counts consecutive failed or incomplete pay-call polls. A new order or a response that
     * clears a pending id resets it to 0.
     */
    public AtomicInteger retryIndex=new AtomicInteger(0);
    /**
     * Both threads are started in the constructor and are never quit; removeAllHandleMessages only
     * empties their queues.
     */
    private HandlerThread dataThread;
    private HandlerThread reportThread;
    private Handler dataHandler;
    private Handler reportHandler;
    /**
     * These are empty until setConfig fills them. getReportData refuses to run while the host or
     * the data path is empty.
     */
    private String reportHost="",getReportDataPath="";
    private String reportResultPath="";

    /**
     * These are the defaults. setConfig clamps them to maxOrderCount 1..10, initialDelay 1..300 s,
     * basicDelay 1..60 s, delayIndex 2..5 and maxRetryCount 1..10.
     */
    private int maxOrderCount = 5, initialDelay = 30, basicDelay = 5, delayIndex = 2, maxRetryCount = 5;


    /**
     * Pending provider order ids, sent with pay-call polls until the server answers for them or
     * the retries run out.
     */
    private ProviderIdContainer providerIds;

    /**
     * Each thread is started before its looper is taken, because a HandlerThread has a looper only
     * once it runs.
     */
    private CGReportDataToChannel(){
        reportThread = new HandlerThread("ReportData");
        reportThread.start();
        dataThread = new HandlerThread("GetData");
        dataThread.start();
        providerIds=new ProviderIdContainer();
         reportHandler = new Handler(reportThread.getLooper());
        // Overriding dispatchMessage means a what==1 message runs getReportData with obj as the
        // isPayCall flag. Every other message, including a posted Runnable, is dropped.
        dataHandler = new Handler(dataThread.getLooper()) {
            @Override
            public void dispatchMessage(Message msg) {
                if (msg.what==1){
                    boolean isPayCall = (boolean) msg.obj;
                    getReportData(isPayCall);
                }
            }
        };
    }

    /**
     * Class initialisation creates the instance once, on the first getInstance call, and that call
     * also starts both threads.
     */
    private static class SingletonHelper {
        private static final CGReportDataToChannel INSTANCE = new CGReportDataToChannel();
    }

    public static CGReportDataToChannel getInstance() {
        return SingletonHelper.INSTANCE;
    }
    /**
     * Assumes min <= max. For example, clamp(12, 1, 10) gives 10 and clamp(0, 1, 10) gives 1.
     */
    public static int clamp(int val, int min, int max) {
        return Math.max(min, Math.min(max, val));
    }
    /**
     * Always queues a pay-call poll (obj=true), with delayTime in seconds. It does not remove
     * polls already queued; callers that need that call cancelScheduledGetReportData first.
     */
    private void scheduleGetReportData(int delayTime){
        LogUtil.terminal(LogUtil.LogType.d, null, "CGReportDataToChannel", String.format("executeGetReportData providerIds:%s time:%s retryIndex:%s", providerIds.toJsonArrayString(),delayTime,retryIndex));
        if (dataHandler!=null){
            Message message = Message.obtain();
            message.what=1;
            message.obj=true;
            dataHandler.sendMessageDelayed(message,delayTime*1000L);
        }
    }

    /**
     * Computes basicDelay * delayIndex^(retryIndex-1) seconds, capped at 600. With the defaults 5
     * and 2, retries 1 to 5 give 5, 10, 20, 40 and 80 s. With 60 and 5, retry 10 overflows the int
     * cast to Integer.MAX_VALUE and the cap returns 600.
     */
    private int computeRetryDelay(int basicDelay, int delayIndex,int retryIndex) {
        return Math.min((int) (basicDelay * Math.pow(delayIndex, retryIndex - 1)), 600);
    }
    /**
     * The delay is in seconds, and the task runs on the ReportData thread.
     */
    private void postReportTask(int delaySeconds,Runnable task) {
        if (reportHandler!=null){
            reportHandler.postDelayed(task, delaySeconds * 1000L);
        }
    }
    /**
     * Waits the item's delay_time on the ReportData thread. If both send data and a callback
     * exist, it either skips delivery for a blacklisted user or invokes the callback, and in both
     * cases it then reports the result. With no send data or no callback, nothing is delivered and
     * no result is posted.
     */
    private void handleReportData(ReportData reportData){
        LogUtil.terminal(new CGNormalReportLog.Builder("CGReportDataToChannel", CGBaseLogBean.PAYMENT_MODULE).logLevel(CGLog.LogLevel.d).logs(String.format("start setReportData")).build());
        if (reportData!=null){
            postReportTask(reportData.getDelayTime(), new Runnable() {
                @Override
                public void run() {
                    SendData sendData = reportData.getSendData();
                    if (sendData!=null&&callback!=null){
                        // The blacklist suppresses delivery only outside production; in production
                        // every user is delivered to.
                        if (blacklist != null && blacklist.contains(ContextConstantUtils.getUserId())&&!RuntimeConstantsUtils.isProduction()) {
                            LogUtil.terminal(new CGNormalReportLog.Builder("CGReportDataToChannel", CGBaseLogBean.PAYMENT_MODULE).logLevel(CGLog.LogLevel.d).logs("Blacklist:Do not send data to channel:" + reportData).build());
                        } else {
                            LogUtil.terminal(new CGNormalReportLog.Builder("CGReportDataToChannel", CGBaseLogBean.PAYMENT_MODULE).logLevel(CGLog.LogLevel.d).logs("send data to channel:" + reportData).build());
                            callback.onReportDataToChannelCallback(sendData);
                        }
                        // Runs for blacklisted users too, so the server sees the item as handled
                        // whether or not the callback fired.
                        reportResult(reportData.getReportId());
                    }
                }
            });

        }
    }


    /**
     * Removes only the queued polls (what==1); delivery tasks already on the ReportData handler
     * still run.
     */
    private void cancelScheduledGetReportData(){
        if (dataHandler!=null){
            dataHandler.removeMessages(1);
        }
    }

    /**
     * Posts report_id with a fixed result of "3". The response and any error are only logged, and
     * a failed post is not retried.
     */
    private void reportResult(final String reportId) {
        LogUtil.terminal(LogUtil.LogType.d, null, "CGReportDataToChannel", "reportResult start:" +reportId);
        HashMap<String, String> requestParams = new HashMap<String, String>();
        requestParams.put("report_id", reportId);
        requestParams.put("result", "3");
        String url = reportHost+reportResultPath;

        CGJsonRequest stringRequest = new CGJsonRequest(url, 5000, requestParams, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                LogUtil.terminal(LogUtil.LogType.d, null, "CGReportDataToChannel", "reportResult response:" +response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.terminal(LogUtil.LogType.d, null, "CGReportDataToChannel", "reportResult error:" + error.getMessage());
            }
        });
        // The signature is built from the finished parameter map, so every parameter is put before
        // this call.
        String auth = EncryptionUtils.makeSignatureV3(requestParams);
        stringRequest.setAuth(auth);
        NetworkUtils.add(stringRequest);
    }


    /**
     * Runs on the GetData thread. A login poll (isPayCall false) asks without order ids and never
     * reschedules. A pay-call poll reschedules through scheduleRetry on error, on a non-1 status,
     * on empty data, or while ids remain pending.
     */
    private void getReportData(boolean isPayCall) {
        LogUtil.terminal(LogUtil.LogType.d, null, "CGReportDataToChannel", "getReportData start:" + isPayCall);
        if (TextUtils.isEmpty(ContextConstantUtils.getUserId())) {
            LogUtil.terminal(LogUtil.LogType.d, null, "CGReportDataToChannel", "getReportData no login" + isPayCall);
            return;
        }else if (TextUtils.isEmpty(reportHost)||TextUtils.isEmpty(getReportDataPath)){
            LogUtil.terminal(LogUtil.LogType.d, null, "CGReportDataToChannel", "getReportData reportHost or getReportDataPath is null:" + isPayCall);
            return;
        }
        HashMap<String, String> requestParams = new HashMap<String, String>();
        requestParams.put("game_id", ContextConstantUtils.getGameId());
        requestParams.put("user_id", ContextConstantUtils.getUserId());
        // Only pay-call polls carry pending ids; login polls send just game, user, the encoded key
        // and tag.
        if (providerIds != null && providerIds.size() > 0 && isPayCall) {
            LogUtil.terminal(LogUtil.LogType.d, null, "CGReportDataToChannel", String.format("getReportData providerIdContainer :%s", providerIds.toJsonArrayString()));
            requestParams.put("provider_order_ids", providerIds.toJsonArrayString());
        }
        // parameter name comes from the encoded string table
        requestParams.put(StringTable.get(471), "2");
        // The channel name of the active context goes in as the tag.
        requestParams.put("tag", ChannelUtil.getChannel(ContextConstantUtils.getActiveContext()));
        CGJsonRequest stringRequest = new CGJsonRequest(reportHost+getReportDataPath, 5000, requestParams,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        LogUtil.terminal(LogUtil.LogType.d, null, "CGReportDataToChannel", String.format("response :%s", response));
                        // Any status other than 1, or a null response, is treated like an error.
                        if (response!=null&&response.optInt("status") == 1 ) {
                            JSONObject data = response.optJSONObject("data");
                            if (data != null && data.length() > 0) {
                                // A snapshot of the pending count, so progress in this response
                                // can be detected after the loop.
                                int pendingBefore = providerIds.size();
                                Iterator<String> keys = data.keys();
                                while (keys.hasNext()) {
                                    String key = keys.next();
                                    JSONObject jsonObject = data.optJSONObject(key);
                                    if (jsonObject != null) {
                                        // An is_delivery_data of "1" clears the id even when the
                                        // key has no report_data.
                                        if ("1".equals(jsonObject.optString("is_delivery_data"))) {
                                            providerIds.removeProviderId(key);
                                        }
                                        JSONArray reportArray = jsonObject.optJSONArray("report_data");
                                        if (reportArray!=null&&reportArray.length()>0){
                                            // A non-empty report_data also clears the id, whether
                                            // or not any item in it is deliverable.
                                            providerIds.removeProviderId(key);
                                            for (int i=0;i<reportArray.length();i++){
                                                JSONObject item = reportArray.optJSONObject(i);
                                                if (item!=null){
                                                    ReportData reportData = ReportData.parseReportData(item);
                                                    // Items whose is_report is not "1" are parsed and
                                                    // then dropped.
                                                    if ("1".equals(reportData.getIsReport())){
                                                        handleReportData(reportData);
                                                    }
                                                }
                                            }

                                        }
                                    }

                                }
                                // Progress resets the backoff. For example, with 2 ids pending and
                                // 1 cleared, retryIndex goes to 0, the retry below raises it to 1,
                                // and the next poll comes after basicDelay (5 s by default).
                                if (providerIds.size() < pendingBefore) {
                                    retryIndex.set(0);
                                }
                                // A pay call polls again only while ids remain; once every id has
                                // been cleared, polling stops.
                                if (isPayCall&&providerIds.size()>0){
                                    scheduleRetry();
                                }
                            } else {
                                if (isPayCall){
                                    scheduleRetry();
                                }
                            }
                        }else {
                            if (isPayCall){
                                scheduleRetry();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network or parse errors retry only for pay calls.
                        error.printStackTrace();
                        LogUtil.terminal(LogUtil.LogType.d, null, "CGReportDataToChannel", String.format("isPayCall:%s,getReportData error:%s", isPayCall,error.getMessage()));
                        if (isPayCall){
                            scheduleRetry();
                        }
                    }
                });
        String auth = EncryptionUtils.makeSignatureV3(requestParams);
        stringRequest.setAuth(auth);
        NetworkUtils.add(stringRequest);
    }

    /**
     * Increments before checking. With maxRetryCount 5, retries 1 to 5 are scheduled and the sixth
     * call drops every pending id instead. retryIndex is then left above the limit until
     * startExecuteGetReportData resets it.
     */
    private void scheduleRetry(){
        retryIndex.incrementAndGet();
        if (retryIndex.get() <= maxRetryCount){
            scheduleGetReportData(computeRetryDelay(basicDelay,delayIndex,retryIndex.get()));
        }else{
            providerIds.clear();
        }
    }

    /**
     * Drops queued polls and delivery tasks that have not run yet; a request already sent still
     * calls back.
     */
    public void removeAllHandleMessages(){
        if (dataHandler!=null){
            dataHandler.removeCallbacksAndMessages(null);
        }
        if (reportHandler != null) {
            reportHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * The callback is invoked on the ReportData thread. While it is null, items are neither
     * delivered nor reported as a result.
     */
    public void setCGReportDataToChannelCallback(CGReportDataToChannelCallback callback) {
        this.callback = callback;
    }

    /**
     * Missing numeric keys fall back to their defaults, and missing string keys become "", which
     * disables polling. Invalid JSON is caught and logged; if it fails at parse time no field
     * changes. The blacklist is replaced only by a non-empty array, so otherwise the previous one
     * is kept.
     */
    public void setConfig(String customConfig){
        LogUtil.terminal(LogUtil.LogType.d, null, "CGReportDataToChannel", String.format("custom_report:%s", customConfig));
        try {
            JSONObject jsonObject = new JSONObject(customConfig);
            reportHost=jsonObject.optString("android_report_host");
            getReportDataPath=jsonObject.optString("android_get_report_data");
            reportResultPath=jsonObject.optString("android_report_result");
            maxOrderCount = clamp(jsonObject.optInt("android_report_number_of_orders", 5), 1, 10);
            initialDelay = clamp(jsonObject.optInt("android_report_initial_delay", 30), 1, 300);
            basicDelay = clamp(jsonObject.optInt("android_report_basic_delay", 5), 1, 60);
            delayIndex = clamp(jsonObject.optInt("android_report_delay_index", 2), 2, 5);
            maxRetryCount = clamp(jsonObject.optInt("android_report_retry_count", 5), 1, 10);
            if (jsonObject.has("fpid_blacklist")) {
                JSONArray blacklistArray = jsonObject.optJSONArray("fpid_blacklist");
                if (blacklistArray != null && blacklistArray.length() > 0) {
                    blacklist = new ArrayList<>(blacklistArray.length());
                    for (int i = 0; i < blacklistArray.length(); i++) {
                        blacklist.add(blacklistArray.getString(i));
                    }
                }
            }
            // A smaller limit does not trim ids already held; it only affects later adds.
            if (providerIds!=null){
                providerIds.setMaxSize(maxOrderCount);
            }
        } catch (Exception e) {
            LogUtil.terminal(LogUtil.LogType.d, null, "CGReportDataToChannel", String.format("custom_reporting error:%s", e.getMessage()));
        }
    }

    /**
     * Restarts polling for a new order: it drops any queued poll, resets the backoff, adds the id,
     * and polls after initialDelay seconds. An empty id is not added, but the poll is still
     * scheduled.
     */
    public void startExecuteGetReportData(String providerOrderId) {
        LogUtil.terminal(LogUtil.LogType.d, null, "CGReportDataToChannel", "startExecuteGetReportData："+providerOrderId);
        cancelScheduledGetReportData();
        retryIndex.set(0);
        providerIds.addProviderId(providerOrderId);
        scheduleGetReportData(initialDelay);
    }

    /**
     * Cancels any queued pay-call poll, so pending-order retries stop until the next order starts
     * them again.
     */
    public void startLoginGetReportData(){
        LogUtil.terminal(LogUtil.LogType.d, null, "CGReportDataToChannel", String.format("startLoginGetReportData"));
        cancelScheduledGetReportData();
        if (dataHandler!=null){
                Message message = Message.obtain();
                message.what=1;
                message.obj=false;
                dataHandler.sendMessage(message);
        }
    }


}
