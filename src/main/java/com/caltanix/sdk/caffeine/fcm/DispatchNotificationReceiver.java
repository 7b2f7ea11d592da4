/*
 * Handles a broadcast whose "notification" extra holds a JSON string, reading its package name,
 * payload, campaign id and push id. It then passes the payload to the push listener registered
 * with CGCaffeine, or stores it in local storage when no listener is set, and starts this app's
 * launcher activity. One second later, on a Timer thread, it either reports an open event through
 * CGFcmHelper or queues the campaign id, depending on whether a recent user id is stored. The
 * state it shares with the rest of the SDK is CGCaffeine's listener, ContextConstantUtils' current
 * activity and foreground flag, and the LocalStorageUtils keys used here.
 */
package com.caltanix.sdk.caffeine.fcm;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.caffeine.CGCaffeine;
import com.caltanix.sdk.typecollection.BiSingleEventName;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.safedk.android.utils.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class DispatchNotificationReceiver extends BroadcastReceiver {
    /**
     * Tag used for every log record built in this receiver.
     */
    public static String logTag = DispatchNotificationReceiver.class.getSimpleName();

    /**
     * Asks the PackageManager for activities in the given package that handle MAIN with the
     * LAUNCHER category, and returns the class name of the first match, or null when none resolve.
     */
    private String getLauncherActivity(String packageName, Context context) {
        Intent launchIntent = new Intent(Intent.ACTION_MAIN);
        launchIntent.setPackage(packageName);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentActivities(launchIntent, 0);
        if (resolveInfos == null || resolveInfos.isEmpty()) {
            return null;
        }
        // With several launcher activities, the order of the returned list decides which one is
        // used.
        ResolveInfo resolveInfo = resolveInfos.iterator().next();

        if (resolveInfo != null) {
            return resolveInfo.activityInfo.name;
        }
        return null;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Any field missing from this JSON keeps the default assigned below.
        String notification = intent.getStringExtra("notification");

        //client notification callback implement check.
        CGCaffeine.OnReceivePushNotificationListener notificationListener = CGCaffeine.getNotificationListener();
        LogUtil.terminal(new CGNormalReportLog.Builder(logTag, CGBaseLogBean.CAFFEINE_MODULE).logLevel(CGLog.LogLevel.d).logs("receive notification listener is: "+notificationListener).build());

        //get the package name of the current activity.
        String currentActivityName = context.getPackageName();
        // Falls back to the context's own package when no current activity is tracked; the result
        // is compared with the notification's package_name below.
        if (ContextConstantUtils.getCurrentActivity() != null) {
            currentActivityName = ContextConstantUtils.getCurrentActivity().getPackageName();
        }

        String packageName = null;
        String campaignId = null;
        // Defaults to an empty string, so an absent payload reaches the listener or storage as ""
        // rather than null.
        String payload = "";
        String pushId = null;

        // A parse failure is only printed; the four fields keep their defaults and dispatch goes
        // on.
        try {
            JSONObject notificationObj = new JSONObject(notification);
            if (notificationObj.has("package_name")) {
                packageName = notificationObj.getString("package_name");
            }
            if (notificationObj.has("payload")) {
                payload = notificationObj.getString("payload");
            }
            if (notificationObj.has("campaign_id")) {
                campaignId = notificationObj.getString("campaign_id");
            }
            if (notificationObj.has("push_id")) {
                pushId = notificationObj.getString("push_id");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //judge how to process receive push notification
        if (notificationListener != null) {
            // With a listener set, the payload is delivered only when package_name matches that
            // package; otherwise nothing is delivered or stored.
            if (packageName != null && packageName.equals(currentActivityName)) {
                notificationListener.onReceivePushNotification("google", ContextConstantUtils.getIsAppInForeground(), payload);
            }
        } else {
            // With no listener, sets the reopen flag and stores the payload under the package name
            // plus "_push", so a package_name of a.b gives the key a.b_push.
            LocalStorageUtils.save(context, "push_reback_open", Boolean.TRUE);
            LocalStorageUtils.save(context, packageName+"_push", payload);
            LogUtil.terminal(new CGNormalReportLog.Builder(logTag, CGBaseLogBean.CAFFEINE_MODULE).logLevel(CGLog.LogLevel.d).logs("save notification: "+packageName+"_push").build());
        }

        //start the launcher activity of this package.
        String launcherActivityName = getLauncherActivity(context.getPackageName(), context);
        // The launch runs in both branches above; FLAG_ACTIVITY_NEW_TASK is needed because a
        // receiver's context is not an activity.
        if (launcherActivityName != null) {
            ComponentName componentName = new ComponentName(context.getPackageName(), launcherActivityName);
            Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
            launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            launcherIntent.setComponent(componentName);
            launcherIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(context, launcherIntent);
        }

        LogUtil.terminal(new CGNormalReportLog.Builder(logTag, CGBaseLogBean.CAFFEINE_MODULE).logLevel(CGLog.LogLevel.d).logs("dispatch notification: "+notification).build());

        //After receiving the notification, report an open event if a user id is known, otherwise write it to the custom queue.
        final String finalCampaignId = campaignId;
        final String finalPushId = pushId;

        // Runs once, 1000 ms after scheduling, on the Timer's own background thread, not on the
        // receiver's thread.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Without a campaign id, nothing is reported or queued.
                if (finalCampaignId != null){
                    // A stored recent user id chooses between reporting the open event now and
                    // writing the campaign id to the custom queue.
                    if (LocalStorageUtils.retrieve(context, "CONTEXT_UTILS_RECENTLY_USERID", null) != null) {
                        Map<String, Object> context_map = new HashMap<String, Object>();
                        context_map.put("campaign_id", finalCampaignId);
                        context_map.put("app_focus", false);

                        // push_id is added only when it is neither null nor empty.
                        if (!TextUtils.isEmpty(finalPushId)) {
                            context_map.put("push_id", finalPushId);
                        }

                        CGFcmHelper.getInstance().caffeinePushEventReport(BiSingleEventName.open, context_map);
                    } else {
                        CGFcmHelper.getInstance().writeCustomQueue(context, finalCampaignId);
                    }
                }
                // Cancelling after the single run ends the Timer's thread.
                timer.cancel();
            }
        }, 1000);

    }

    /**
     * Logs the call through Logger.d, then starts the activity; a null intent returns without
     * starting anything.
     */
    public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null){ return; }
        context.startActivity(intent);
    }
}
