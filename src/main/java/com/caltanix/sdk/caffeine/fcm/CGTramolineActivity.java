/*
 * Handles a push notification tap. onCreate passes all work to TramolineIntentHandler, which calls
 * back into the static helpers here for intent and JSON access, log building, launching and timer
 * scheduling. Most helpers wrap a single call. launchMainActivity finds the package's launcher
 * activity and starts it in a new task. onCreate and the getJsonString methods pass checked
 * exceptions through rethrow, and callSuperOnCreate reaches the framework onCreate through
 * superOnCreate. The activity is not finished inside onCreate; a timer task finishes it about one
 * second later.
 */
package com.caltanix.sdk.caffeine.fcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.caltanix.sdk.caffeine.CGCaffeine;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.safedk.android.utils.Logger;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 处理透传数据和从系统通知栏点击的跳转的中转page
 */
public class CGTramolineActivity extends Activity {
    /**
     * Tag passed to every report log builder in TramolineIntentHandler; it is public and not
     * final, so other code can reassign it.
     */
    public static String LOG_TAG = "CGTramolineActivity";

    /**
     * All creation logic runs in TramolineIntentHandler.onCreate, called statically with this
     * activity and the saved state. Anything it throws, checked or not, propagates unchanged
     * through rethrow.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            TramolineIntentHandler.onCreate(this, savedInstanceState);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * 启动入口 Activity
     *
     * @param context Context
     */
    private void launchMainActivity(Context context) {
        // resolveLauncherActivity returns null when the package declares no launcher activity, and
        // that null is passed here as the class name.
        ComponentName launcherComponentName = new ComponentName(context.getPackageName(),
                resolveLauncherActivity(context.getPackageName(), context));
        Intent mainIntent = new Intent(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        mainIntent.setComponent(launcherComponentName);
        // setFlags replaces any existing flags instead of adding to them, so NEW_TASK is the only
        // flag this intent carries.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Goes through safedkStartActivity, which logs before starting and skips a null intent.
        safedkStartActivity(context, mainIntent);
    }

    /**
     * 解析有 launcher category 的 Activity
     *
     * @param packageName 包名
     * @param context     Context
     * @return 返回应用的入口 Activity 类名
     */
    private String resolveLauncherActivity(String packageName, Context context) {
        Intent resolveIntent = new Intent(Intent.ACTION_MAIN);
        resolveIntent.setPackage(packageName);
        resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        PackageManager pm = context.getPackageManager();
        // Flags 0 adds no extra match filtering; when several launcher activities match, the first
        // entry in the returned list is used.
        List<ResolveInfo> apps = pm.queryIntentActivities(resolveIntent, 0);
        // An empty result gives null, which is returned below in place of a class name.
        ResolveInfo app = apps.isEmpty() ? null : apps.get(0);
        if (app != null) {
            return app.activityInfo.name;
        }
        return null;
    }

    /**
     * Both launch entry points behave the same; the handler uses this one when the intent has no
     * notification extra, and launchForNotification after it has processed one.
     */
    public static void launchForEmptyNotification(CGTramolineActivity activity, Context context) {
        activity.launchMainActivity(context);
    }

    public static void launchForNotification(CGTramolineActivity activity, Context context) {
        activity.launchMainActivity(context);
    }

    public static StringBuilder appendReceiveListenerPrefix(StringBuilder builder, String s) {
        return builder.append(s);
    }

    public static StringBuilder appendSavePrefix(StringBuilder builder, String s) {
        return builder.append(s);
    }

    public static StringBuilder appendPackageName(StringBuilder builder, String s) {
        return builder.append(s);
    }

    public static StringBuilder appendPushSuffix(StringBuilder builder, String s) {
        return builder.append(s);
    }

    public static StringBuilder appendDispatchPrefix(StringBuilder builder, String s) {
        return builder.append(s);
    }

    public static StringBuilder appendPayload(StringBuilder builder, String s) {
        return builder.append(s);
    }

    public static StringBuilder appendPushKey(StringBuilder builder, String s) {
        return builder.append(s);
    }

    public static StringBuilder appendObject(StringBuilder builder, Object o) {
        return builder.append(o);
    }

    public static StringBuilder appendPackageKey(StringBuilder builder, String s) {
        return builder.append(s);
    }

    public static CGNormalReportLog buildDispatch(CGNormalReportLog.Builder builder) {
        return builder.build();
    }

    public static CGNormalReportLog buildReceive(CGNormalReportLog.Builder builder) {
        return builder.build();
    }

    public static CGNormalReportLog buildSave(CGNormalReportLog.Builder builder) {
        return builder.build();
    }

    /**
     * Throws NullPointerException when s is null, so the handler checks packageName for null
     * before calling this.
     */
    public static boolean stringEquals(String s, Object o) {
        return s.equals(o);
    }

    public static Intent getActivityIntent(Activity activity) {
        return activity.getIntent();
    }

    public static String getContextPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * getString throws a checked JSONException for a missing key. rethrow lets it escape
     * undeclared, so the handler's JSONException catch still receives it. The same holds for the
     * other three getJsonString methods, and the handler calls each one only after the matching
     * has check.
     */
    public static String getJsonStringPackage(JSONObject object, String s) {
        try {
            return object.getString(s);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public static String getJsonStringPayload(JSONObject object, String s) {
        try {
            return object.getString(s);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public static String getJsonStringCampaign(JSONObject object, String s) {
        try {
            return object.getString(s);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public static String getJsonStringPushId(JSONObject object, String s) {
        try {
            return object.getString(s);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public static String getIntentStringExtra(Intent intent, String s) {
        return intent.getStringExtra(s);
    }

    public static boolean hasPushId(JSONObject object, String s) {
        return object.has(s);
    }

    public static boolean hasPayload(JSONObject object, String s) {
        return object.has(s);
    }

    public static boolean hasPackageName(JSONObject object, String s) {
        return object.has(s);
    }

    public static boolean hasCampaignId(JSONObject object, String s) {
        return object.has(s);
    }

    public static CGNormalReportLog.Builder setLogLevelSave(CGNormalReportLog.Builder builder, CGLog.LogLevel level) {
        return builder.logLevel(level);
    }

    public static CGNormalReportLog.Builder setLogLevelDispatch(CGNormalReportLog.Builder builder, CGLog.LogLevel level) {
        return builder.logLevel(level);
    }

    public static CGNormalReportLog.Builder setLogLevelReceive(CGNormalReportLog.Builder builder, CGLog.LogLevel level) {
        return builder.logLevel(level);
    }

    public static CGNormalReportLog.Builder setLogsDispatch(CGNormalReportLog.Builder builder, String s) {
        return builder.logs(s);
    }

    public static CGNormalReportLog.Builder setLogsReceive(CGNormalReportLog.Builder builder, String s) {
        return builder.logs(s);
    }

    public static CGNormalReportLog.Builder setLogsSave(CGNormalReportLog.Builder builder, String s) {
        return builder.logs(s);
    }

    /**
     * The cast throws ClassCastException for any activity that is not a CGTramolineActivity. The
     * static handler cannot call super.onCreate itself, so it reaches it through the instance
     * method superOnCreate.
     */
    public static void callSuperOnCreate(Activity activity, Bundle bundle) {
        ((CGTramolineActivity) activity).superOnCreate(bundle);
    }

    public static void notifyReceivePushNotification(CGCaffeine.OnReceivePushNotificationListener listener,
            String s, boolean z, String s1) {
        // Arguments are forwarded unchanged: the handler passes a fixed source string, the
        // foreground flag and the payload.
        listener.onReceivePushNotification(s, z, s1);
    }

    public static void logStackTrace(Throwable e) {
        e.printStackTrace();
    }

    public static void safedkStartActivity(Context context, Intent intent) {
        // Logs a fixed debug line on every call, even when the intent is null and nothing is
        // started.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    public static void scheduleReport(Timer timer, TimerTask task, long l) {
        // The delay is in milliseconds; the task runs once on the timer's own background thread,
        // not on the main thread.
        timer.schedule(task, l);
    }

    public static void scheduleFinish(Timer timer, TimerTask task, long l) {
        timer.schedule(task, l);
    }

    public static String toStringSave(StringBuilder builder) {
        return builder.toString();
    }

    public static String toStringDispatch(StringBuilder builder) {
        return builder.toString();
    }

    public static String toStringReceive(StringBuilder builder) {
        return builder.toString();
    }

    public static String toStringPushKey(StringBuilder builder) {
        return builder.toString();
    }

    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so it never fails at run time. T is inferred as
        // RuntimeException at each call site, which lets checked exceptions escape without being
        // declared. The RuntimeException return type lets callers write throw rethrow(...) so the
        // compiler treats that path as ending there.
        throw (T) thrown;
    }

    private void superOnCreate(Bundle savedInstanceState) {
        // Android requires the framework onCreate to run before the activity goes further, which
        // is why the handler calls this first.
        super.onCreate(savedInstanceState);
    }
}
