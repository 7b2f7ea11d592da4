/*
 * Processes a notification tap inside CGTramolineActivity. It reads the "notification" string
 * extra and, when one is present, parses it as JSON for package_name, payload, campaign_id and
 * push_id. If CGCaffeine has a listener registered, the payload is forwarded only when the package
 * matches; otherwise a reopen flag is set and the payload is cached under a per-package key.
 * Either way the launcher activity is started and debug logs go through LogUtil.terminal. A timer
 * task then finishes the activity one second later, after reporting the open event in the
 * notification case.
 */
package com.caltanix.sdk.caffeine.fcm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.caffeine.CGCaffeine;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 该类为所有从通知栏点击进来的跳转的处理类。包含一些跟caffeine相关的字段提取和上报
 */
public abstract class TramolineIntentHandler extends Activity {
    public static void onCreate(CGTramolineActivity tramolineActivity, Bundle savedInstanceState) {
        // Must run first, because it calls the framework onCreate that Android requires.
        CGTramolineActivity.callSuperOnCreate(tramolineActivity, savedInstanceState);
        Intent intent = CGTramolineActivity.getActivityIntent(tramolineActivity);
        String messageStr = CGTramolineActivity.getIntentStringExtra(intent, "notification");
        // no notification data: just open the launcher activity
        if(TextUtils.isEmpty(messageStr)){
            // TextUtils.isEmpty treats a missing extra (null) and an empty string the same, so
            // both reach this launch.
            CGTramolineActivity.launchForEmptyNotification(tramolineActivity, tramolineActivity);
            // Only this path schedules TramolineFinishTask; on the notification path,
            // TramolineReportTask finishes the activity instead.
            CGTramolineActivity.scheduleFinish(new Timer(), new TramolineFinishTask(tramolineActivity), 1000L);
            return;
        } else {
            // check partner uses customized push notification
            CGCaffeine.OnReceivePushNotificationListener mListener = CGCaffeine.getNotificationListener();
            // Every builder in this method uses level d. The logged text only says whether a
            // listener exists, never the listener itself.
            CGNormalReportLog.Builder receiveLogBuilder = CGTramolineActivity.setLogLevelReceive(
                    new CGNormalReportLog.Builder(CGTramolineActivity.LOG_TAG, CGBaseLogBean.CAFFEINE_MODULE), CGLog.LogLevel.d);
            StringBuilder receiveLog = new StringBuilder();
            CGTramolineActivity.appendReceiveListenerPrefix(receiveLog, "receive notification listener is: ");
            CGTramolineActivity.appendObject(receiveLog, mListener == null ? "null" : "not null");
            LogUtil.terminal(CGTramolineActivity.buildReceive(CGTramolineActivity.setLogsReceive(receiveLogBuilder,
                    CGTramolineActivity.toStringReceive(receiveLog))));

            // Used only to compare against the message's package_name.
            Activity activity = ContextConstantUtils.getCurrentActivity();
            // With no current activity the trampoline's own package is used.
            String currentPackageName = CGTramolineActivity.getContextPackageName(activity != null ? activity : tramolineActivity);
            // payload defaults to an empty string while the other three fields default to null, so
            // a message without a payload still passes a non-null string to the listener and to
            // storage.
            String payload = "";
            String packageName = null;
            String campaignId = null;
            String pushId = null;
            try {
                // Invalid JSON throws here and leaves all four fields at their defaults. A failure
                // after some keys were read keeps the values already set. Each key is read only
                // when present, so an absent key leaves its default.
                JSONObject jsonObject = new JSONObject(messageStr);
                if (CGTramolineActivity.hasPackageName(jsonObject, "package_name")) {
                    packageName = CGTramolineActivity.getJsonStringPackage(jsonObject, "package_name");
                }
                if (CGTramolineActivity.hasPayload(jsonObject, "payload")) {
                    payload = CGTramolineActivity.getJsonStringPayload(jsonObject, "payload");
                }
                if (CGTramolineActivity.hasCampaignId(jsonObject, "campaign_id")) {
                    campaignId = CGTramolineActivity.getJsonStringCampaign(jsonObject, "campaign_id");
                }
                if (CGTramolineActivity.hasPushId(jsonObject, "push_id")) {
                    pushId = CGTramolineActivity.getJsonStringPushId(jsonObject, "push_id");
                }

            } catch (JSONException e) {
                CGTramolineActivity.logStackTrace(e);
            }
            if (mListener != null) {
                // with a customized listener, only forward notifications addressed to the current package
                if (packageName != null && CGTramolineActivity.stringEquals(packageName, currentPackageName)) {
                    // Passes the fixed source string "google", whether the app is in the
                    // foreground, and the payload; nothing is stored in this branch.
                    CGTramolineActivity.notifyReceivePushNotification(mListener, "google", ContextConstantUtils.getIsAppInForeground(), payload);
                }
            } else {
                // no customized listener: save message to cache
                LocalStorageUtils.save(tramolineActivity, "push_reback_open", true);

                // The key is packageName plus "_push": "com.example.app" gives
                // "com.example.app_push". StringBuilder appends a null packageName as "null",
                // giving "null_push".
                String savedPayloadStr = CGTramolineActivity.toStringPushKey(CGTramolineActivity.appendPushKey(CGTramolineActivity.appendPackageKey(new StringBuilder(), packageName), "_push"));
                LocalStorageUtils.save(tramolineActivity, savedPayloadStr , payload);
                CGNormalReportLog.Builder saveLogBuilder = CGTramolineActivity.setLogLevelSave(
                        new CGNormalReportLog.Builder(CGTramolineActivity.LOG_TAG, CGBaseLogBean.CAFFEINE_MODULE), CGLog.LogLevel.d);
                StringBuilder saveLog = new StringBuilder();
                // The log text repeats the storage key after the "save notification: " prefix.
                CGTramolineActivity.appendSavePrefix(saveLog, "save notification: ");
                CGTramolineActivity.appendPackageName(saveLog, packageName);
                CGTramolineActivity.appendPushSuffix(saveLog, "_push");
                LogUtil.terminal(CGTramolineActivity.buildSave(CGTramolineActivity.setLogsSave(saveLogBuilder,
                        CGTramolineActivity.toStringSave(saveLog))));

            }
            // Runs in both listener branches, so the app opens whether the message was forwarded,
            // cached or skipped for a package mismatch.
            CGTramolineActivity.launchForNotification(tramolineActivity, tramolineActivity);

            // Logs the raw notification string, not the parsed fields.
            LogUtil.terminal(CGTramolineActivity.buildDispatch(CGTramolineActivity.setLogsDispatch(
                    CGTramolineActivity.setLogLevelDispatch(
                            new CGNormalReportLog.Builder(CGTramolineActivity.LOG_TAG, CGBaseLogBean.CAFFEINE_MODULE), CGLog.LogLevel.d),
                    CGTramolineActivity.toStringDispatch(
                            CGTramolineActivity.appendPayload(
                                    CGTramolineActivity.appendDispatchPrefix(new StringBuilder(), "dispatch notification: "), messageStr))
            )));
            // The same activity is passed as both activity and context. campaignId and pushId may
            // be null when the keys are absent or parsing failed. The report task finishes the
            // activity, so no TramolineFinishTask is scheduled here.
            CGTramolineActivity.scheduleReport(new Timer(), new TramolineReportTask(tramolineActivity, campaignId, tramolineActivity, pushId), 1000L);
        }
    }
}
