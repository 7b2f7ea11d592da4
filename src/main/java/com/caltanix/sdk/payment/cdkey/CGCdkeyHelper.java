/*
 * Redeems a CD key against the payment server for the current user. initialize must run first: it
 * reads the payment server URL, may swap it for a backup after a reachability ping, and marks the
 * helper initialized. exchange validates its inputs, builds a parameter map from the current user
 * and the call arguments, signs it and queues a JSON request. The success and error listeners
 * report the outcome to the caller's callback, send a service-monitoring trace and clear the
 * static busy flag that blocks overlapping exchanges.
 */
package com.caltanix.sdk.payment.cdkey;

import text.table.StringTable;

import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.dynamicproxy.ApiAnnotation;
import com.caltanix.sdk.internal.CGJsonRequest;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.payment.BasePaymentHelper;
import com.caltanix.sdk.rum.CGRum;
import com.caltanix.sdk.rum.events.RumEventModel;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.utils.SystemUtil;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CGCdkeyHelper extends BasePaymentHelper {
    private static final String LOG_TAG = "CGCdkeyHelper";
    /**
     * Evaluates to "8.5.6.0.0" and is printed by initialize.
     */
    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "8.5.6.0", 0);
    private static CGLogUtil mLogUtil = new CGLogUtil("payment", CGCdkeyHelper.class.getSimpleName());
    private static String throughCargo = null;
    private boolean mHelperStarted = false;
    private String mPaymentServerUrl = null;
    /**
     * Static busy flag: set just before the request is built and cleared in both listeners, so a
     * call made while a request is pending returns early.
     */
    private static boolean mIsRuning = false;

    private static final CGCdkeyHelper instance = new CGCdkeyHelper();

    public static CGCdkeyHelper getInstance() {
        return instance;
    }


    /**
     * onCdkeySuccess receives the original cdkey and through-cargo value; onCdkeyError receives a
     * CGError carrying both as its payment error.
     */
    public interface CdkeyCallback {
        void onCdkeyError(CGError error);

        void onCdkeySuccess(String cdkey, String throughCargo);
    }

    private static RumEventModel rumEventModel = new RumEventModel();

    @Override
    protected JsonObject createBaseDateToBiPayment(String orderGUID, Object extension) {
        return null;
    }


    /**
     * Reports whether initialize has completed; it does not reflect the result of the backup-URL
     * ping.
     */
    @Override
    public boolean canMakePurchases() {
        return helperInitialized;
    }

    /**
     * Checks run in order: a null delegate throws, an uninitialized helper reports
     * InitCdKeyFailed, and an empty cdkey reports CdKeyIsEmptyFailed. All three come before the
     * busy check, so these errors reach the callback even while another exchange is pending.
     */
    @ApiAnnotation(clazz = "CGCdkeyHelper")
    public void exchange(final String cdkey, final String channel, final String section, final String throughCargo_business, final String appServId, final boolean useGameUserUid, final CdkeyCallback delegate) {
        if (delegate == null) {
            throw new IllegalArgumentException("place call buy function before，set delegate by CGCdkeyHelper.getInstance().setDelegate(this);");
        } else if (!helperInitialized) {
            CGError.PaymentError e = new CGError.PaymentError(cdkey, throughCargo_business);
            CGError error = CGError.InitCdKeyFailed;
            error.setPaymentError(e);
            delegate.onCdkeyError(error);
            return;
        } else if (TextUtils.isEmpty(cdkey)) {
            CGError.PaymentError e = new CGError.PaymentError(cdkey, throughCargo_business);
            CGError error =
                    CGError.CdKeyIsEmptyFailed;
            error.setPaymentError(e);
            delegate.onCdkeyError(error);
            return;
        }
        // A second call during a pending request is only logged; its callback is never invoked.
        if (mIsRuning == true) {
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, new StringBuilder("exchange function is runing").toString());
            return;
        }
        UserInfo userInfo = ContextConstantUtils.getCurrentUser();
        LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, new StringBuilder("sendRequest throughcargo:").append(throughCargo_business).toString());
        final HashMap params = new HashMap();
        params.put("game_id", ContextConstantUtils.getGameId());
        // With useGameUserUid the uid field carries the game user id; fpid always carries the SDK
        // uid.
        params.put("uid", useGameUserUid ? userInfo.getGameUserId() : userInfo.getUid());
        params.put("fpid", userInfo.getUid());
        mIsRuning = true;

        params.put("l", DeviceUtils.getLanguage(Locale.getDefault()));
        params.put("platform", "android");
        params.put("cdkey", cdkey);
        // Optional arguments are sent as empty strings instead of being left out, unlike appservid
        // below, which is only added when non-empty.
        params.put("channel", (TextUtils.isEmpty(channel) ? "" : channel));
        params.put("through_cargo", TextUtils.isEmpty(throughCargo_business) ? "" : throughCargo_business);
        params.put("section", TextUtils.isEmpty(section) ? "" : section);
        params.put("service_name", "cdkey-exchange-request");

        if (!TextUtils.isEmpty(appServId)) {
            params.put("appservid", appServId);
        }
        mLogUtil.logToTerminal(mLogUtil.setBuilder()
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName("sendRequest")
                .eTag("payment-server-to-sdk-callback-exchange")
                .logs(StringTable.get(1397) + params.toString())
                .build());
        mLogUtil.logToTerminal(mLogUtil.setBuilder()
                .logLevel(CGLog.LogLevel.d)
                .methodName("sendRequest")
                .logs("mPaymentServerUrl = " + mPaymentServerUrl)
                .build());
        // The URL is captured at call time, so a later change of mPaymentServerUrl by the ping
        // callback does not affect this request or its trace.
        String serviceUrl = mPaymentServerUrl;
        String serviceName = "cdkey-exchange-request";
        final String requestId = DeviceUtils.createUuid();
        // Start time in milliseconds; both listeners subtract it from their stop time to get the
        // latency they trace.
        final long start = System.currentTimeMillis();
        String url = mPaymentServerUrl;
        Response.Listener successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try { // Success callback
                    // A status of 1 means the key was redeemed. Any other value becomes an error
                    // carrying the status, the server's reason and the full response as extra. A
                    // missing status or reason field throws JSONException and falls to the catch
                    // below.
                    int resCode = jsonObject.getInt("status");
                    if (resCode == 1)
                        delegate.onCdkeySuccess(cdkey, throughCargo_business);
                    else {
                        CGError.PaymentError e = new CGError.PaymentError(cdkey, throughCargo_business);
                        CGError error = CGError.createUnKnowError(resCode, jsonObject.getString("reason"));
                        error.setPaymentError(e);
                        error.setExtra(jsonObject.toString());
                        delegate.onCdkeyError(error);
                    }
                } catch (JSONException e) {
                    mLogUtil.logToTerminal(mLogUtil.setBuilder()
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.e)
                            .methodName("sendRequest")
                            .eTag("payment-server-to-sdk-callback-cdkey")
                            .eventParams(params.toString())
                            .logs("Send request failed, try to re-send:" + e.getMessage())
                            .build());
                    e.printStackTrace();
                    CGError.PaymentError error1 = new CGError.PaymentError(cdkey, throughCargo_business);
                    // Unparseable responses are reported with the same error as transport
                    // failures, with the exception message as extra.
                    CGError error = CGError.CdKeyGameSendProductsFailed;
                    error.setPaymentError(error1);
                    error.setExtra(e.getMessage());
                    delegate.onCdkeyError(error);
                } finally {
                    // Runs after either branch, so the trace is sent and the busy flag cleared
                    // whichever callback ran. receivedSize is the number of top-level keys from
                    // JSONObject.length, not a byte count.
                    final long stop = System.currentTimeMillis();
                    int latency = (int) (stop - start);
                    int receivedSize = jsonObject.length();
                    CGRum.getInstance().traceServiceMonitoring(serviceName, serviceUrl, "success", latency, 0, receivedSize, "",requestId ,"sdk",start,stop, jsonObject.toString());
                    mIsRuning = false;
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Failure callback
                volleyError.printStackTrace();
                mLogUtil.logToTerminal(mLogUtil.setBuilder()
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.m)
                        .methodName("sendRequest")
                        .eTag("payment-server-to-sdk-callback-cdkey")
                        .eventParams(params.toString())
                        .logs("Send request failed, try to re-send\n,detail:" + volleyError.getMessage())
                        .build());
                // Latency example: a request started at 1000 ms that fails at 1350 ms is traced as
                // 350, with zero received size and the error text as response data.
                final long stop = System.currentTimeMillis();
                int latency = (int) (stop - start);
                CGRum.getInstance().traceServiceMonitoring(serviceName, serviceUrl, "failure", latency, 0, 0, "",requestId ,"sdk",start,stop, String.format("failure:%s",volleyError.toString()));
                CGError.PaymentError error1 = new CGError.PaymentError(cdkey, throughCargo_business);
                CGError error = CGError.CdKeyGameSendProductsFailed;
                error.setPaymentError(error1);
                error.setExtra(volleyError.getMessage());
                delegate.onCdkeyError(error);
                // Cleared last, after the delegate returns, so a retry started from inside
                // onCdkeyError is still rejected as running.
                mIsRuning = false;
            }
        };
        CGJsonRequest payRequest = new CGJsonRequest(url, params, successListener, errorListener);
        // The signature covers the finished params map, so every field must be added before this
        // call; it is attached as auth before the request is queued.
        String strSign = EncryptionUtils.makeSignatureV3(params);
        payRequest.setAuth(strSign);
        NetworkUtils.add(payRequest);
    }

    /**
     * Convenience overload that passes a null appServId, so the appservid field is omitted.
     */
    @ApiAnnotation(clazz = "CGCdkeyHelper")
    public void exchange(String cdkey, String channel, String section, String throughCargo_business, boolean useGameUserUid, CdkeyCallback callback) {
        exchange(cdkey,  channel,  section,  throughCargo_business,  null,  useGameUserUid,  callback);
    }
    /**
     * Synchronized, so concurrent initializations do not interleave. A missing payment_server_url
     * makes getString throw JSONException, which propagates and leaves helperInitialized
     * unchanged; payment_server_url_backup is optional.
     */
    @Override
    public synchronized void initialize(JSONObject config) throws Exception {
        mLogUtil.logToTerminal(
                mLogUtil.setTerminalBuilder()
                        .logLevel(CGLog.LogLevel.d)
                        .logs(String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION))
                        .build()
        );

        mPaymentServerUrl = config.getString("payment_server_url");
        String backupUrl = null;
        if (config.has("payment_server_url_backup")) {
            backupUrl = config.getString("payment_server_url_backup");
        }

        if (!TextUtils.isEmpty(RuntimeConstantsUtils.getConfigEndpointBackup())) {
            String[] paymentList = mPaymentServerUrl.split("/");
            if (paymentList.length > 0) {
                String finalBackupUrl = backupUrl;
                // switch to the backup url when the payment host is unreachable
                SystemUtil.ping(new SystemUtil.pingCallBack() {
                    @Override
                    public void connect(boolean isConnect) {
                        // The URL is swapped only when the ping reports no connection and a
                        // non-empty backup was configured.
                        if (!isConnect && !TextUtils.isEmpty(finalBackupUrl)) {
                            mPaymentServerUrl = finalBackupUrl;
                        }
                    }
                }, paymentList[2]);
            }
        }
        // Set whatever the ping reports, so purchases are allowed once the primary URL has been
        // read.
        helperInitialized = true;
    }


}
