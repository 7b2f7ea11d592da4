/*
 * Receives push messages and token updates from the Firebase messaging service and turns them into
 * SDK actions or system notifications. A new token is handed by reflection to a helper's
 * setPushToken method. Each incoming message is first reported as delivered, then routed by
 * payload: data messages whose origin is "helpshift" are copied into a Bundle and passed by
 * reflection to a handlePush method, other data messages are serialized to JSON and shown by
 * sendNotification, and notification-only messages are forwarded as title/body JSON to the SDK's
 * registered listener. Both notification builders post to a channel whose id is the package name,
 * which createChannelId creates on Android O and later.
 */
package com.obterex.sdk.caffeine.fcm;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.caffeine.R;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LogUtils.CGLog;
import com.obterex.sdk.utils.LogUtils.CGLogUtil;
import com.obterex.sdk.utils.ReflectionUtils;
import com.obterex.sdk.utils.ResourceUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class DDFirebaseMessagingService extends FirebaseMessagingService {
    private static String LOG_TAG = "DDFirebaseMessagingService";
    /**
     * Static, so every instance of the service shares one logger under the "caffeine" category;
     * all terminal logging in this class goes through it.
     */
    private static CGLogUtil mLogUtil = new CGLogUtil("caffeine",LOG_TAG);

    public DDFirebaseMessagingService() {
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Logged as a rum entry under the registerPushToken tag, unlike the plain terminal logs
        // used elsewhere in this class.
        mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("onNewToken").eTag("registerPushToken").logs("FCM onNewToken: " + token).build());
        // TextUtils.isEmpty is true for both null and "", so neither value is forwarded.
        if (!TextUtils.isEmpty(token)) {
            try {
                // The target class is named only by string, not imported; any exception from the
                // reflective call is caught below, printed and logged, and does not escape the
                // callback.
                ReflectionUtils.invokeInstanceMethod("com.obterex.sdk.marketing.adjust.ObterexAdjustHelper", "setPushToken", new Class[]{String.class}, new Object[]{token} );
            } catch (Exception e) {
                e.printStackTrace();
                mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.e).logs(String.format("tag:%s\n,%s",LOG_TAG, e.getMessage())).build());
            }
        }
    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("From: " + remoteMessage.getFrom()).build());
        try {
            // The delivered report is sent only while an activity is current and the SDK is
            // installed; a failure here is logged and does not stop the message from being
            // handled.
            if (ContextUtils.getCurrentActivity() != null && ObterexSdk.isSdkInstalled()) {
                ObterexFcmHelper.getInstance().caffeinePushEventReport("delivered");
            }
        } catch (Exception e) {
            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.e).logs(String.format("tag:%s\n,%s",LOG_TAG, e.getMessage())).build());
        }
        // An empty data map counts as no data, so such a message falls through to the
        // notification-only branch.
        Map<String, String> data = remoteMessage.getData();
        // Check if message contains a data payload.
        if (data != null && data.size() > 0) {
            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("receive data message:" + data.toString()).build());
            // Helpshift messages are handed to the Helpshift SDK, all others become a notification.
            String origin = data.get("origin");
            // The null check comes first, so a message without an origin key goes to the
            // notification path instead of throwing.
            if(origin != null && origin.equals("helpshift")){
                // Every data entry is copied as a string so the receiving handlePush gets the
                // payload unchanged as a Bundle.
                Bundle bundle = new Bundle();
                Set<String> dataKeySet = data.keySet();
                for (String key : dataKeySet) {
                    bundle.putString(key, data.get(key));
                }
                try {
                    Activity activity = ContextUtils.getCurrentActivity();
                    // If no activity is current or the SDK is not installed, this message is
                    // neither handed on nor shown as a notification.
                    if(activity != null && ObterexSdk.isSdkInstalled()){
                        ReflectionUtils.invokeInstanceMethod("com.helpshift.Core",
                                "handlePush",
                                new Class[]{Context.class, Bundle.class},
                                new Object[]{this, bundle});
                    }
                } catch (Exception e) {
                    mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.e).logs(String.format("tag:%s\n,%s",LOG_TAG, e.getMessage())).build());
                }
            }else {
                try {
                    // Each put has its own catch, so one failing entry is skipped without losing
                    // the rest; for example data {title=Hi, body=Yo} becomes
                    // {"title":"Hi","body":"Yo"}, which sendNotification then reads.
                    JSONObject extraJson = new JSONObject();
                    Set<String> keySet = data.keySet();
                    for (String key : keySet) {
                        try {
                            extraJson.put(key, data.get(key));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    sendNotification(extraJson.toString());
                    mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("sendNotification: " + extraJson.toString()).build());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (remoteMessage.getNotification() != null) {
            // Notification-only branch: a null title or body is stored as "" so the listener
            // always receives both keys.
            String title = remoteMessage.getNotification().getTitle();
            String body = remoteMessage.getNotification().getBody();
            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("receive notification message:, title: " + title + ";body:" + body).build());
            JSONObject extraJson = new JSONObject();
            try {
                extraJson.put("title", title == null? "" :title );
                extraJson.put("body", body == null? "" :body);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Activity activity = ContextUtils.getCurrentActivity();
            // The listener is called only when an activity is current and a listener is
            // registered, with source "google" and false as its first two arguments.
            if(activity != null) {
                ObterexSdk.OnReceivePushNotificationListener onReceivePushNotificationListener = ObterexSdk.getNotificationListener();
                if(onReceivePushNotificationListener != null) {
                    onReceivePushNotificationListener.onReceivePushNotification("google", false, extraJson.toString());
                }
            }
        }
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    /**
     * Builds a notification from a custom RemoteViews layout whose title, body, sound, icon and
     * background come from the JSON string in data.
     */
    private void sendCustomNotification(String data) {
        Activity activity = ContextUtils.getCurrentActivity();
        Context context;
        ComponentName componentName;
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // With no current activity the launcher activity of this package is targeted and the
        // service itself serves as context; otherwise the current activity is relaunched through
        // the application context.
        if(activity == null) {
            componentName = new ComponentName(getPackageName(), getLauncherClass(getPackageName()));
            context = this;
        } else {
            context = activity.getApplicationContext();
            componentName = activity.getComponentName();

        }
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(componentName);
        // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-activity
        // context, and CLEAR_TASK makes the tap clear the existing task before the activity
        // starts.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // The cast keeps only the low 32 bits of the millisecond clock, so a value of
        // 0x1_0000_0005 yields id 5; notifications posted in different milliseconds normally get
        // different ids and do not replace each other.
        final int notifyId = (int) Calendar.getInstance().getTimeInMillis();

        // FLAG_ONE_SHOT lets this PendingIntent be sent only once.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_ONE_SHOT);

        // One-element arrays let the download Runnable, which can capture only effectively final
        // locals, hand the decoded bitmaps back to this method.
        final Bitmap[] icon = {null};
        final Bitmap[] background = {null};
        Uri soundUri;
        soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), ResourceUtils.getLayoutId(context, "notification_layout"));
        try {
            final JSONObject notificationJson = new JSONObject(data);
            if (notificationJson.has("title")) {
                remoteViews.setTextViewText(ResourceUtils.getId(context, "notification_title"), notificationJson.getString("title"));
            }
            if (notificationJson.has("body")) {
                remoteViews.setTextViewText(ResourceUtils.getId(context, "notification_body"), notificationJson.getString("body"));
            }
            if(notificationJson.has("sound")) {
                // The sound value names a res/raw resource of the app; getIdentifier returns 0
                // when no such resource exists, so the default notification sound is kept.
                int resourceId = context.getResources().getIdentifier(notificationJson.getString("sound"), "raw", context.getPackageName());
                if (resourceId > 0) {
                    soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + resourceId);
                }
            }
            // Images are downloaded on a separate thread while this one sleeps 1000 ms; whatever
            // has not finished decoding by then is still null and is replaced by the bundled
            // fallback below.
            if (notificationJson.has("icon") || notificationJson.has("background")) {
                new Thread(new Runnable()    {
                    @Override
                    public void run() {
                        try {
                            if (notificationJson.has("icon")) {
                                URL iconUrl = new URL(notificationJson.getString("icon"));
                                URLConnection iconConnection = iconUrl.openConnection();
                                icon[0] = BitmapFactory.decodeStream(iconConnection.getInputStream());
                            }
                            if (notificationJson.has("background")) {
                                URL backgroundUrl = new URL(notificationJson.getString("background"));
                                URLConnection backgroundConnection = backgroundUrl.openConnection();
                                background[0] = BitmapFactory.decodeStream(backgroundConnection.getInputStream());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
                // Give the download thread a moment to fetch the images.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Fallback icon is the app's custom_icon mipmap.
            if (icon[0] == null) {
                icon[0] = BitmapFactory.decodeResource(context.getResources(),
                        context.getResources().getIdentifier("custom_icon", "mipmap", context.getPackageName()));
            }
            remoteViews.setImageViewBitmap(ResourceUtils.getId(context, "notification_icon"), icon[0]);

            if (background[0] == null) {
                int backgroundId = context.getResources().getIdentifier("dd_custom_background", "drawable", context.getPackageName());
                remoteViews.setInt(R.id.noti_layout, "setBackgroundResource", backgroundId);
            } else {
                remoteViews.setBitmap(R.id.noti_layout, "setBackground", background[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // The channel id is the package name, the same id createChannelId registers, so on Android
        // O and later the notification lands in that channel.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getPackageName())
                .setSmallIcon(context.getApplicationInfo().icon)
                .setCustomContentView(remoteViews)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setSound(soundUri)
                .setContentIntent(contentIntent);

        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O; a NameNotFoundException from the app label lookup is
        // caught here so the notify call still runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                createChannelId(mNotifyMgr,soundUri);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        mNotifyMgr.notify(notifyId, builder.build());
    }

    /**
     * Standard big-picture notification built from the JSON string produced by onMessageReceived;
     * any exception in the body is printed and logged, and then nothing is posted.
     */
    private void sendNotification(String data) {
        try {
            Activity activity = ContextUtils.getCurrentActivity();
            Context context;
            ComponentName componentName;
            Intent intent = new Intent(Intent.ACTION_MAIN);
            // Same target choice as in sendCustomNotification: the launcher activity when none is
            // current, else the current activity's component.
            if (activity == null) {
                componentName = new ComponentName(getPackageName(), getLauncherClass(getPackageName()));
                context = this;
            } else {
                context = activity.getApplicationContext();
                componentName = activity.getComponentName();

            }
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setComponent(componentName);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            final int notifyId = (int) Calendar.getInstance().getTimeInMillis();

            PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                    intent, PendingIntent.FLAG_ONE_SHOT);

            // The app's own launcher icon serves as the small icon.
            final int icon = context.getApplicationInfo().icon;
            final JSONObject notificationJson = new JSONObject(data);
            // Missing title or body keys leave an empty string rather than null in the
            // notification text.
            String title = "";
            if (notificationJson.has("title")) {
                title = notificationJson.getString("title");
            }
            String body = "";
            if (notificationJson.has("body")) {
                body = notificationJson.getString("body");
            }

            Uri soundUri;
            soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            if(notificationJson.has("sound")) {
                int resourceId = context.getResources().getIdentifier(notificationJson.getString("sound"), "raw", context.getPackageName());
                if (resourceId > 0) {
                    soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + resourceId);
                }
            }



            final Bitmap[] background = {null};
            // Only the background image is downloaded; the stream is closed by try-with-resources,
            // and this thread waits a fixed 2500 ms before reading whatever bitmap is present.
            if (notificationJson.has("background")) {
                new Thread(new Runnable()    {
                    @Override
                    public void run() {
                        try {
                            URL backgroundUrl = new URL(notificationJson.getString("background"));
                            URLConnection backgroundConnection = backgroundUrl.openConnection();
                            try (InputStream backgroundStream = backgroundConnection.getInputStream()) {
                                background[0] = BitmapFactory.decodeStream(backgroundStream);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
                // Give the download thread a moment to fetch the image.
                Thread.sleep(2500);
            }
            // When the download has not produced a bitmap, the app's dd_custom_background drawable
            // is decoded instead.
            if (background[0] == null) {
                background[0] = BitmapFactory.decodeResource(context.getResources(),context.getResources().getIdentifier("dd_custom_background", "drawable", context.getPackageName()));

            }

            // The same bitmap serves as large icon and big picture; bigLargeIcon(null) hides the
            // large icon while the notification is expanded.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getPackageName())
                    .setSmallIcon(icon)
                    .setLargeIcon(background[0])
                    .setContentTitle(title)
                    .setContentText(body)
                    .setStyle(new NotificationCompat.BigPictureStyle()
                            .bigPicture(background[0])
                            .bigLargeIcon(null))
                    .setAutoCancel(true)
                    .setSound(soundUri)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setContentIntent(contentIntent);

            final NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Unlike sendCustomNotification, a NameNotFoundException here reaches the outer
                // catch, so notify below is skipped.
                createChannelId(mNotifyMgr,soundUri);
            }
            mNotifyMgr.notify(notifyId, builder.build());
        } catch (Exception e) {
            e.printStackTrace();
            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.e).logs(String.format("tag:%s\n,%s",LOG_TAG, e.getMessage())).build());
        }
    }

    /**
     * Registers a channel whose id is the package name and whose user-visible name is the app
     * label.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createChannelId(NotificationManager mNotifyMgr,Uri soundUri) throws PackageManager.NameNotFoundException {
        Activity activity = ContextUtils.getCurrentActivity();
        Context context;
        // Uses the service itself as context when no activity is current.
        if (activity == null) {
            context = this;
        } else {
            context = activity.getApplicationContext();
        }
        String packageName = context.getPackageName();
        // labelRes is 0 when the label is not a string resource, so the label is then read through
        // getApplicationLabel instead.
        int labelId = context.getPackageManager().getPackageInfo(packageName, 0).applicationInfo.labelRes;
        String appName = labelId != 0 ? context.getResources().getString(labelId)
                : context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
        // On Android O and later the channel's IMPORTANCE_HIGH, not the builders' PRIORITY_LOW,
        // controls how the notification is presented.
        NotificationChannel channel = new NotificationChannel(packageName, appName, NotificationManager.IMPORTANCE_HIGH);
        // The sound is attached to the channel with notification usage, because from Android O the
        // channel's sound is used instead of the builder's.
        channel.setSound(soundUri,
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build());
        channel.setDescription("CaltaNix game");
        channel.enableLights(true);
        channel.enableVibration(true);
        // The platform reads this array as alternating off and on durations in milliseconds,
        // starting with a 100 ms delay before the first 200 ms buzz.
        channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
        mNotifyMgr.createNotificationChannel(channel);
    }

    /**
     * Queries activities in pkgName that handle MAIN with the LAUNCHER category and returns the
     * class name of the first one resolved; used to relaunch the app when no activity is current.
     */
    private String getLauncherClass(String pkgName) {
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.setPackage(pkgName);
        intent.addCategory("android.intent.category.LAUNCHER");
        ResolveInfo info = getPackageManager().queryIntentActivities(intent, 0).iterator().next();
        if (info != null) {
            return info.activityInfo.name;
        } else {
            return null;
        }
    }
}
