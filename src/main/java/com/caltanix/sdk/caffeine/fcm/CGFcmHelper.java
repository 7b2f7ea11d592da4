/*
 * Handles Firebase Cloud Messaging for the SDK: initialize loads a saved queue of campaign ids and
 * fetches the FCM token in the background, keeping it in a static field. On user login the token
 * is posted with signed device and user fields to the register URL, and the campaign queue starts
 * draining. Draining is a chain: sendCustomQueueFirst reports the head id as an open event, and
 * that report's success callback removes the head, saves the queue and calls sendCustomQueueFirst
 * again. Ids therefore go out one per request, oldest first, and the queue file FcmCustomIds is
 * rewritten after every change.
 */
package com.caltanix.sdk.caffeine.fcm;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.caffeine.BaseCaffeineHelper;
import com.caltanix.sdk.caffeine.CGCaffeine;
import com.caltanix.sdk.domain.CGDomainConnectivityChecker;
import com.caltanix.sdk.internal.CGStringRequest;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.typecollection.BiSingleEventName;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.utils.ObjectStorageUtils;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.utils.VerificationTool.VerificationUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonObject;

import device.PrivacyDeviceInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Eagerly built singleton whose queue and token state are shared by every caller through instance
 * or getInstance.
 */
public class CGFcmHelper extends BaseCaffeineHelper {
    public static final String tag = CGFcmHelper.class.getSimpleName();

    public static final String sdkVersion = String.format("%s.%s", "8.5.6.0", Integer.valueOf(0));

    public static final CGFcmHelper instance = new CGFcmHelper();

    public static CGFcmHelper getInstance() {
        return instance;
    }

    /**
     * Static, so it outlives any instance; it stays null until the token task in initialize
     * succeeds, and onUserLogin reads it to decide whether to register.
     */
    public static String pushToken;

    public static String getPushToken(){
        return pushToken;
    }

    /**
     * FIFO of campaign ids waiting to be reported; the deque object is the lock for
     * writeCustomQueue, sendCustomQueueFirst and removeSentCustomIdFrom, and getCustomQueue can
     * replace it with a freshly read copy.
     */
    public Deque<String> customQueue;

    /**
     * Builds one JSON event with header fields, nests referData plus fixed push fields under
     * properties, and posts it as a signed request; only the success path advances the campaign
     * queue.
     */
    public void caffeinePushEventReport(final BiSingleEventName eventName, final Map<String, Object> referData) {

        final Context activeContext = ContextConstantUtils.getActiveContext();
        LogUtil.terminal(new CGNormalReportLog.Builder(tag, CGBaseLogBean.CAFFEINE_MODULE).logLevel(CGLog.LogLevel.e).logs(String.format("caffeinePushEventReport %s", eventName.name())).build());

        try {
            // One timestamp feeds the ts header, the timestamp query parameter and the signature,
            // so all three agree for the server.
            String actionTime = "" + System.currentTimeMillis();
            JSONObject headers = new JSONObject();
            headers.put("data_version", "2.0");
            String recentGameId = LocalStorageUtils.retrieve(activeContext, "CONTEXT_UTILS_RECENTLY_GAMEID", null);
            String appKey = LocalStorageUtils.retrieve(activeContext, "bi_app_key", null);
            // The stored app key wins over the recent game id; with key "" and game id "g7" app_id
            // is "g7", and with both empty it is "never_install".
            if (TextUtils.isEmpty(appKey) && TextUtils.isEmpty(recentGameId)) {
                headers.put("app_id", "never_install");
            } else {
                headers.put("app_id", !TextUtils.isEmpty(appKey) ? appKey : recentGameId);
            }
            headers.put("ts", actionTime);
            headers.put("event", eventName.name());
            final String recentUserId = LocalStorageUtils.retrieve(activeContext, "CONTEXT_UTILS_RECENTLY_USERID", null);
            // The null check on the stored user id also decides later whether a successful send
            // removes the queue head.
            if (recentUserId != null) {
                headers.put("user_id", recentUserId);
            } else {
                headers.put("user_id", "never_login");
            }

            // Starts from the caller's entries; the fixed keys put below overwrite any same-named
            // entries from referData.
            JSONObject properties = new JSONObject(referData);
            properties.put("os", "fcm");
            String recentServerId = LocalStorageUtils.retrieve(activeContext, "CONTEXT_UTILS_RECENTLY_SERVERID", null);
            if (recentServerId != null) {
                properties.put("gameserver_id", recentServerId);
            } else {
                properties.put("gameserver_id", "never_update_user_info");
            }
            // The value must be a Boolean; any other type throws ClassCastException, which the
            // outer catch swallows, so nothing is sent and the queue is left as it was.
            if (referData.containsKey("app_focus")) {
                properties.put("app_focus", ((Boolean) referData.get("app_focus")).booleanValue());
            }
            properties.put("push_status", "ok");
            properties.put("fail_reason", "none");

            headers.put("properties", properties);

            LogUtil.terminal(new CGNormalReportLog.Builder(tag, CGBaseLogBean.CAFFEINE_MODULE).logLevel(CGLog.LogLevel.d).logs("caffeinePushEvent = " + headers.toString()).build());

            // This local shadows the class field tag, which is why the later log calls spell out
            // CGFcmHelper.tag.
            String tag = eventName.getTag();
            // The signature covers the event's tag, the shared timestamp and the event's key,
            // matching the tag and timestamp query parameters.
            String signature = EncryptionUtils.makeSignature(tag, actionTime, eventName.getKey());
            final String msg = headers.toString();

            // num is fixed at 1 because each call sends exactly one event.
            String url = CGCaffeine.getInstance().getPushEventReportUrl() + "?tag="
                    + tag + "&timestamp=" + actionTime + "&num=1"
                    + "&signature=" + signature;

            LogUtil.terminal(new CGNormalReportLog.Builder(CGFcmHelper.tag, CGBaseLogBean.CAFFEINE_MODULE).logLevel(CGLog.LogLevel.d).logs("caffeine adm events flushed, request url = " + url + " message = : " + msg).build());

            NetworkUtils.add(new CGStringRequest(
                    url,
                    msg,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // With no stored user id the head is never removed, so the chain stops
                            // after this one send and the same id is sent again next time.
                            if (recentUserId != null) {
                                removeSentCustomIdFrom(activeContext);
                            }
                            LogUtil.terminal(new CGNormalReportLog.Builder(CGFcmHelper.tag, CGBaseLogBean.CAFFEINE_MODULE).logLevel(CGLog.LogLevel.d).logs("caffeine fcm events flushed, request: " + response).build());
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A failed send leaves the queue untouched, so the head id is reported
                            // again on the next sendCustomQueueFirst, for example at the next
                            // login.
                            CGDomainConnectivityChecker.getInstance().retryCheck(CGBaseLogBean.BI_MODULE);
                            LogUtil.terminal(new CGNormalReportLog.Builder(CGFcmHelper.tag, CGBaseLogBean.CAFFEINE_MODULE).logLevel(CGLog.LogLevel.d).logs("caffeine adm events flushed, error: " + error.toString()).build());
                        }
                    }));
        } catch (Exception exception) {
            // Any failure while building the event drops the report without a callback and without
            // touching the queue.
            exception.printStackTrace();
        }
    }

    // drops the reported id from the queue and reports the next one
    private void removeSentCustomIdFrom(Context context) {
        if (customQueue != null) {
            synchronized (customQueue) {
                if (!customQueue.isEmpty()) {
                    // The head is taken to be the id just reported, since sendCustomQueueFirst
                    // only peeks and nothing else removes from the front in between.
                    customQueue.removeFirst();
                    try {
                        ObjectStorageUtils.writeState(customQueue, context, "FcmCustomIds");
                        LogUtil.terminal(new CGNormalReportLog.Builder(tag, CGBaseLogBean.CAFFEINE_MODULE).logLevel(CGLog.LogLevel.d).logs("sendCustomQueueNext: " + customQueue).build());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Continues the chain while still holding the lock, which is fine because Java
                    // monitors are reentrant; the next send is queued for the network, so no deep
                    // recursion builds up.
                    sendCustomQueueFirst();
                }
            }
        }
    }

    public void writeCustomQueue(Context context, String campaignId) {
        // Loads lazily in case initialize has not run yet. If the stored file exists but cannot be
        // read, the field stays null and the campaign id is not queued.
        if (customQueue == null) customQueue = getCustomQueue(context);
        if (customQueue != null) {
            synchronized (customQueue) {
                // Appended at the tail, so a new campaign id is reported only after every id
                // already queued.
                customQueue.add(campaignId);
                try {
                    ObjectStorageUtils.writeState(customQueue, context, "FcmCustomIds");
                    LogUtil.terminal(new CGNormalReportLog.Builder(tag, CGBaseLogBean.CAFFEINE_MODULE).logLevel(CGLog.LogLevel.d).logs("writeCustomQueue: " + customQueue).build());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void sendCustomQueueFirst() {
        if (customQueue != null) {
            synchronized (customQueue) {
                if (!customQueue.isEmpty()) {
                    HashMap<String, Object> eventData = new HashMap<>();
                    // peek leaves the id in place; it is removed only after the server answers
                    // successfully.
                    String id = customQueue.peek();

                    eventData.put("campaign_id", id);

                    LogUtil.terminal(new CGNormalReportLog.Builder(tag, CGBaseLogBean.CAFFEINE_MODULE).logLevel(CGLog.LogLevel.d).logs("sendCustomQueueFirst: " + customQueue + " id: " + id).build());
                    // Queued reports always carry app_focus false, which satisfies the Boolean
                    // cast in caffeinePushEventReport.
                    eventData.put("app_focus", false);
                    caffeinePushEventReport(BiSingleEventName.open, eventData);
                }
            }
        }
    }

    /**
     * Sets the field as well as returning it: a missing file gives a new empty
     * LinkedBlockingDeque, while a read failure leaves the field as it was, which may be null.
     */
    public synchronized Deque<String> getCustomQueue(Context context) {
        if (context.getFileStreamPath("FcmCustomIds").exists()) {
            try {
                customQueue = (Deque<String>) ObjectStorageUtils.readState(context, "FcmCustomIds");
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            customQueue = new LinkedBlockingDeque<>();
        }
        LogUtil.terminal(new CGNormalReportLog.Builder(tag, CGBaseLogBean.CAFFEINE_MODULE).logLevel(CGLog.LogLevel.d).logs("getCustomQueue: " + customQueue).build());
        return customQueue;
    }

    /**
     * Removes the first matching occurrence of id wherever it sits and saves the result; it locks
     * on this helper rather than on the deque.
     */
    public synchronized void deleteCustomQueue(Context context, String id) {
        if (customQueue != null) {
            try {
                customQueue.remove(id);
                ObjectStorageUtils.writeState(customQueue, context, "FcmCustomIds");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static String setPushToken(String token) {
        pushToken = token;
        return token;
    }

    private boolean setInitialized(boolean init){
        return initialized = init;
    }

    /**
     * Persist registration to the Caffeine server.
     */
    private void sendRegistrationTokenToCaffeine(final String token) {
        // The token is saved to key-value storage and passed by reflection to a support helper
        // before the registration request is built.
        ContextConstantUtils.setNormalKV("CGSDK_push_token", token);
        ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.support.helpshift.CGHelpshiftHelper", "registerDeviceToken", new Class[]{
                String.class
        }, token);
        final JSONObject param = new JSONObject();

        UserInfo user = ContextConstantUtils.getCurrentUser();
        Bundle bundle = new Bundle();
        bundle.putString("game_id", ContextConstantUtils.getGameId());
        bundle.putString("obterex_id", user.getUid());
        if (user.getGameUserId() != null) {
            bundle.putString("game_user_id", user.getGameUserId());
        }
        bundle.putString("push_type", "gcm");
        bundle.putString("os_type", "Android");
        bundle.putString("os_version", PrivacyDeviceInfo.getInstance().getOsVersion());
        bundle.putString("device_info", PrivacyDeviceInfo.getInstance().getDeviceName());
        bundle.putString("lang", RuntimeConstantsUtils.getLanguageCode());
        // This field comes from PrivacyDeviceInfo, not from the token argument; the argument is
        // used only for storage, reportParams and the listener.
        bundle.putString("push_token", PrivacyDeviceInfo.getInstance().getPushToken());
        bundle.putString("client_version", Integer.toString(DeviceUtils.getGameVersionCode(ContextConstantUtils.getCurrentActivity())));

        String timeZone = DeviceUtils.getCurrentTimeZone();
        if (timeZone != null) {
            bundle.putString("timezone", timeZone);
        }

        // sign the parameter values sorted by key
        List<String> keySet = new ArrayList<>(bundle.keySet());
        // Keys are sorted so the signature does not depend on Bundle order; keys game_id=g1 and
        // lang=en join as "g1#en#" followed by the salt before MD5.
        Collections.sort(keySet);
        List<String> valueList = new ArrayList<>();
        for (String key : keySet) {
            valueList.add(bundle.getString(key));
        }
        String valueConcat = TextUtils.join("#", valueList) + "#" + "YOUR_CAFFEINE_SALT";
        String regSign = DeviceUtils.md5(valueConcat);
        // The signature is added after hashing, so "s" is not part of its own input.
        bundle.putString("s", regSign);

        for (String key : bundle.keySet()) {
            try {
                param.put(key, bundle.getString(key));
            } catch (JSONException e) {
                e.printStackTrace();
                // If any field cannot be put into the JSON, no request is sent and the listener
                // never hears back.
                return;
            }
        }
        String reigsterUrl = CGCaffeine.getInstance().getRegisterUrl();
        LogUtil.terminal(new CGNormalReportLog.Builder(tag, CGBaseLogBean.CAFFEINE_MODULE)
                .logLevel(CGLog.LogLevel.d).logType(CGLog.LogType.rum)
                .methodName("sendRegistrationTokenToCaffeine")
                .logs("SendRegistrationTokenToCaffeine registerUrl = " + reigsterUrl + " params = " + bundle.toString())
                .build());
        // Used only for logs and the verification message; it is not part of the request body.
        final JsonObject reportParams = new JsonObject();
        reportParams.addProperty("push_token", token);
        reportParams.addProperty("obterex_id", user.getUid());
        // The listener is read once at send time, so one registered later does not receive this
        // result.
        final CGCaffeine.OnReceivePushNotificationListener pushNotificationListener = CGCaffeine.getNotificationListener();
        NetworkUtils.add(
                new JsonObjectRequest(
                        reigsterUrl,
                        param,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                reportParams.addProperty("status", Boolean.TRUE);
                                LogUtil.terminal(new CGNormalReportLog.Builder(tag, CGBaseLogBean.CAFFEINE_MODULE)
                                        .logLevel(CGLog.LogLevel.d).logType(CGLog.LogType.rum)
                                        .currentState("true").methodName("sendRegistrationTokenToCaffeine").eventParams(reportParams.toString())
                                        .build());
                                VerificationUtils.FunctionSendToPc("result","onPushRegisterReady:"+reportParams.toString(), 1);
                                if (pushNotificationListener != null) {
                                    pushNotificationListener.onPushRegisterReady(true, token);
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                error.printStackTrace();
                                reportParams.addProperty("status", Boolean.FALSE);
                                LogUtil.terminal(new CGNormalReportLog.Builder(tag, CGBaseLogBean.CAFFEINE_MODULE)
                                        .logLevel(CGLog.LogLevel.d).logType(CGLog.LogType.rum)
                                        .currentState("false").methodName("sendRegistrationTokenToCaffeine").eventParams(reportParams.toString())
                                        .logs("onErrorResponse:"+error.toString())
                                        .build());
                                LogUtil.terminal(new CGNormalReportLog.Builder(tag, CGBaseLogBean.CAFFEINE_MODULE).logLevel(CGLog.LogLevel.d).logs("Failed to send registration token to server").build());
                                VerificationUtils.FunctionSendToPc("result","onPushRegisterReady:"+reportParams.toString(), 1);
                                // Failure starts a connectivity check for this module but does not
                                // resend the registration; the next login sends it again.
                                CGDomainConnectivityChecker.getInstance().retryCheck(CGBaseLogBean.CAFFEINE_MODULE);
                                if (pushNotificationListener != null) {
                                    pushNotificationListener.onPushRegisterReady(false, token);
                                }
                            }
                        })
        );
    }

    @Override
    public void initialize(JSONObject args) {
        // The queue file is read from the current activity's file directory before the token fetch
        // starts.
        customQueue = getCustomQueue(ContextConstantUtils.getCurrentActivity());
        LogUtil.terminal(new CGNormalReportLog.Builder(tag, CGBaseLogBean.CAFFEINE_MODULE).logLevel(CGLog.LogLevel.d).logs(String.format("Module:%s,Version:%s", tag, sdkVersion)).build());

        try {
            // The token arrives asynchronously, so pushToken may still be null when onUserLogin
            // runs.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    if (task.isSuccessful()) {
                        // Stored before the emptiness check, so an empty result still overwrites
                        // any earlier token.
                        setPushToken(task.getResult());
                        if (TextUtils.isEmpty(getPushToken()))
                        {
                            return;
                        }

                        try {
                            ReflectionUtils.invokeInstanceMethod("com.caltanix.sdk.marketing.adjust.CGAdjustHelper", "setPushToken", new Class[]{
                                    String.class
                            },new Object[]{getPushToken()});
                            // initialized becomes true only if the reflective hand-off above did
                            // not throw.
                            setInitialized(true);
                            LogUtil.terminal(new CGNormalReportLog.Builder(tag, CGBaseLogBean.CAFFEINE_MODULE)
                                    .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d)
                                    .methodName("initialize").eTag("caffeine-fcm-init-callback")
                                    .currentState("success").logs("token:"+getPushToken())
                                    .build());
                        } catch (Exception e) {
                            LogUtil.terminal(new CGNormalReportLog.Builder(tag, CGBaseLogBean.CAFFEINE_MODULE)
                                    .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e)
                                    .methodName("initialize").eTag("caffeine-fcm-init-callback")
                                    .logs(String.format("tag:%s\n,%s",tag,e.getMessage()))
                                    .build());
                        }
                    }else {
                        LogUtil.terminal(new CGNormalReportLog.Builder(tag, CGBaseLogBean.CAFFEINE_MODULE)
                                .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e)
                                .methodName("initialize").eTag("caffeine-fcm-init-callback")
                                .logs("fcm fail")
                                .build());
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.terminal(new CGNormalReportLog.Builder(tag, CGBaseLogBean.CAFFEINE_MODULE)
                    .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e)
                    .methodName("initialize").eTag("caffeine-fcm-init-callback")
                    .logs("fcm fail")
                    .build());
        }

    }

    @Override
    public void onUserLogin(String uid) {
        LogUtil.terminal(new CGNormalReportLog.Builder(tag, CGBaseLogBean.CAFFEINE_MODULE).logLevel(CGLog.LogLevel.d).logs("FCM onUserLogin:" + uid).build());
        // An empty uid skips both registration and queue draining.
        if (TextUtils.isEmpty(uid)) return;
        // initialize never registers the token itself, so if login happens before the token
        // arrives, that login sends no registration.
        if (!TextUtils.isEmpty(pushToken)) {
            sendRegistrationTokenToCaffeine(pushToken);
        }
        // Starts the drain chain; it does nothing when the queue is empty or was never loaded.
        sendCustomQueueFirst();
    }

}
