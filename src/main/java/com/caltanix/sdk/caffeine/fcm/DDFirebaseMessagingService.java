/*
 * Receives Firebase Cloud Messaging callbacks and turns data messages into local notifications or
 * in-app callbacks. onMessageReceived reports each data message as delivered. It then takes one of
 * three paths: it hands the message by reflection to a push handler, posts a notification when
 * there is no current activity or the app is in the background, or, when the app is in the
 * foreground, reports an open and notifies the registered listener. The JSON "type" field picks
 * the notification builder. showNotification fills custom RemoteViews layouts, with an extra
 * expanded card view, while showFullRightNotification uses the standard title/text template with a
 * big picture or big text style. Both builders share the static request-code counter, look up
 * resources by name, and create the channel before notifying on Android O and later. onNewToken
 * forwards each non-empty token by reflection.
 */
package com.caltanix.sdk.caffeine.fcm;

import app.text.StringTable;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.caffeine.CGCaffeine;
import com.caltanix.sdk.typecollection.BiSingleEventName;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.ResourceUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import device.PrivacyDeviceInfo;

import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class DDFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Tag attached to every log entry this service writes.
     */
    public static String logTag = "DDFirebaseMessagingService";

    // Unique request codes for the pending intents of the notifications.
    public static AtomicInteger notificationIdCounter = new AtomicInteger(100);

    /**
     * The channel id is the package name, which is the same id both builders pass to
     * NotificationCompat.Builder; the string resource is given as the channel's user-visible name.
     * Recreating a channel with an existing id does not change its sound or vibration on Android,
     * so the first soundUri registered for the channel is the one that sticks.
     */
    private void createNotificationChannel(NotificationManager notificationManager,Uri soundUri) throws PackageManager.NameNotFoundException {
        Activity currentActivity = ContextConstantUtils.getCurrentActivity();
        // Prefers the application context of the current activity and falls back to the service
        // itself when the app has no activity.
        Context context = currentActivity == null ? this : currentActivity.getApplicationContext();

        String package_name = context.getPackageName();
        String channel_id = ResourceUtils.getString(context, "cg_fcm_push_channel_id");

        NotificationChannel channel = new NotificationChannel(package_name, channel_id, NotificationManager.IMPORTANCE_DEFAULT);
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .build();
        channel.setSound(soundUri, audioAttributes);
        channel.setDescription("CaltaNix game");
        channel.enableLights(true);
        channel.enableVibration(true);
        // Alternating off/on durations in milliseconds: wait 100, vibrate 200, wait 300, and so
        // on.
        channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Asks the package manager for activities in the package that handle MAIN with the LAUNCHER
     * category, and returns the class name of the first match.
     */
    private String getLauncherActivityName(String packageName) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setPackage(packageName);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> l = getPackageManager().queryIntentActivities(intent, 0);
        ResolveInfo next = l.iterator().next();
        if (next != null) return next.activityInfo.name;
        return null;
    }

    /**
     * Builds and posts a notification from custom RemoteViews layouts using the JSON fields title,
     * title_color, body, body_color, sound, background, banner and icon. isUseCardType switches to
     * the banner layout and adds an expanded view that gets the same text and the background
     * drawable.
     */
    private void showNotification(String json_object, boolean isUseCardType) {
        Activity currentActivity = ContextConstantUtils.getCurrentActivity();
        ComponentName componentName = null;
        Context context = null;
        Intent launcher_intent = new Intent(Intent.ACTION_MAIN);

        // Without a current activity the service is its own context; otherwise the activity's
        // application context is used for intents and resource lookups.
        if (currentActivity == null) {
            context = this;
            componentName = new ComponentName(getPackageName(), getLauncherActivityName(getPackageName()));
        } else {
            context = currentActivity.getApplicationContext();
            componentName = currentActivity.getComponentName();
        }

        launcher_intent.addCategory(Intent.CATEGORY_LAUNCHER);
        launcher_intent.setComponent(componentName);
        launcher_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // intent fired when the notification is tapped
        PendingIntent pi;
        // On Android Q and later a tap starts CGTramolineActivity directly; on older versions it
        // sends a broadcast to DispatchNotificationReceiver. Both carry the raw JSON string under
        // the "notification" extra.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Intent intent = new Intent(context, CGTramolineActivity.class);
            intent.putExtra("notification", json_object);
            pi = PendingIntent.getActivity(context, notificationIdCounter.incrementAndGet(), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            Intent intent = new Intent(context,DispatchNotificationReceiver.class);
            intent.putExtra("notification", json_object);
            pi = PendingIntent.getBroadcast(context, notificationIdCounter.incrementAndGet(), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Milliseconds since the epoch, cast to int so only the low 32 bits are kept; the result
        // may be negative, which notify accepts. A new id per call means a new notification does
        // not replace an earlier one.
        int notify_id = (int) Calendar.getInstance().getTimeInMillis();
        // A one-element array lets the anonymous Runnable below store the downloaded bitmap in a
        // local that must be effectively final.
        final Bitmap[] icon_bitmap = new Bitmap[1];
        icon_bitmap[0] = null;
        Uri sound_uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Detects whether the app ships its own dd_notification_layout; a result of zero or less
        // is treated as absent.
        int custom_layout_view_id = ResourceUtils.getLayoutId(context, "dd_notification_layout");

        String layout_name = "dd_notification_layout";
        String package_name = context.getPackageName();
        // Layout choice: card mode uses notification_banner_layout, otherwise
        // dd_notification_layout if it exists, else notification_layout. The same three-way
        // decision picks the root view id whose background is set further down.
        if (isUseCardType) {
            // card style
            layout_name = "notification_banner_layout";
        } else if (custom_layout_view_id <= 0) {
            layout_name = "notification_layout";
        }

        RemoteViews customLayout = new RemoteViews(package_name, ResourceUtils.getLayoutId(context, layout_name));
        // Always inflated, but filled and attached only in card mode.
        RemoteViews customLayout2 = new RemoteViews(context.getPackageName(), ResourceUtils.getLayoutId(context, "notification_ex_layout"));

        String title = null, body = null;

        // Any JSON or resource error is printed here and the notification is still posted with
        // whatever was set so far. Only the empty title-and-body check below stops the post.
        try {
            final JSONObject json = new JSONObject(json_object);

            /* 1) process title */
            if (json.has("title")) {
                title = json.getString("title");
                final StringBuilder sb = new StringBuilder();

                if(json.has("title_color")) {
                    // With title_color "#ff0000" and title "Hi", the string becomes <font
                    // color='#ff0000'>Hi, which Html.fromHtml turns into styled text.
                    sb.append(String.format("<font color='%s'>", json.getString("title_color")));
                }

                sb.append(title);
                customLayout.setTextViewText(ResourceUtils.getId(context,"notification_title"), Html.fromHtml(sb.toString()));

                if (isUseCardType) {
                    customLayout2.setTextViewText(ResourceUtils.getId(context,"notification_title"), Html.fromHtml(sb.toString()));
                }
            }

            /* 2) process body*/
            if (json.has("body")) {
                body = json.getString("body");
                final StringBuilder sb = new StringBuilder();

                if (json.has("body_color")) {
                    sb.append(String.format("<font color='%s'>", json.getString("body_color")));
                }

                sb.append(body);
                customLayout.setTextViewText(ResourceUtils.getId(context,"notification_body"), Html.fromHtml(sb.toString()));

                if (isUseCardType) {
                    customLayout2.setTextViewText(ResourceUtils.getId(context,"notification_body"), Html.fromHtml(sb.toString()));
                }
            }

            // nothing to show without a title or a body
            if (TextUtils.isEmpty(title) && TextUtils.isEmpty(body)) {
                // title and body hold the raw field values, not the HTML, so a missing or empty
                // title together with a missing or empty body posts nothing.
                return;
            }

            /* 3) process sound */
            final Resources resources = context.getResources();

            if (json.has("sound")) {
                final int sound_name_id = resources.getIdentifier(json.getString("sound"), "raw", context.getPackageName());

                if (sound_name_id > 0) sound_uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + sound_name_id);
            }

            //background_image
            String background = "dd_custom_background";
            // Here background and banner are drawable names, not URLs. A name that has no matching
            // drawable falls back to the bundled default.
            if (json.has("background")) {
                background = json.getString("background");

                if(resources.getIdentifier(background, "drawable", context.getPackageName()) <= 0)
                    background = "dd_custom_background";
            }

            //banner_image
            String banner = "dd_custom_banner";
            if (json.has("banner")) {
                banner = json.getString("banner");

                if(resources.getIdentifier(banner, "drawable", context.getPackageName()) <= 0)
                    banner = "dd_custom_banner";
            }

            /* 4) process icon */
            if (json.has("icon")) {
                // The icon field is a URL fetched on a separate thread. This thread waits a fixed
                // 2.5 seconds and then reads whatever the slot holds; if the download has not
                // finished or has failed, the slot is still null and the bundled icon is used.
                final Runnable get_small_icon = new Runnable() {

                    @Override
                    public void run() {
                        try {
                            URL url = new URL(json.getString("icon"));
                            try (InputStream in = url.openConnection().getInputStream()) {
                                icon_bitmap[0] = BitmapFactory.decodeStream(in);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };

                final Thread pull_small_icon_thread = new Thread(get_small_icon);
                pull_small_icon_thread.start();

                try {
                    // give the icon download 2.5 seconds
                    Thread.sleep(2500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // use default icon
            if (icon_bitmap[0] == null) {
                // Falls back to the bundled dd_custom_icon drawable.
                int icon_resource = resources.getIdentifier("dd_custom_icon", "drawable", context.getPackageName());
                icon_bitmap[0] = BitmapFactory.decodeResource(resources, icon_resource);
            }

            customLayout.setImageViewBitmap(ResourceUtils.getId(context,"notification_icon"), icon_bitmap[0]);
            // The view id follows the layout chosen earlier: noti_ba_layout in card mode,
            // custom_layout for the app's own layout, noti_layout otherwise. Card mode paints it
            // with the banner drawable, and the other modes use the background drawable.
            customLayout.setInt(ResourceUtils.getId(context,isUseCardType ? "noti_ba_layout" : (custom_layout_view_id > 0 ? "custom_layout" : "noti_layout") ), "setBackgroundResource",
                resources.getIdentifier(isUseCardType ? banner : background, "drawable", context.getPackageName()));

            if (isUseCardType) {
                // The expanded card view gets the background drawable, while the collapsed view
                // above gets the banner.
                customLayout2.setInt(ResourceUtils.getId(context,"noti_ex_layout" ),"setBackgroundResource",
                                     resources.getIdentifier(background, "drawable", context.getPackageName()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Prefers the fp__gcm_icon drawable as the status bar icon; when it resolves to 0, the
        // app's own icon from ApplicationInfo is used instead.
        int cg_fcm_small_icon_name_id = ResourceUtils.getDrawableId(context, "fp__gcm_icon");
        LogUtil.terminal(new CGNormalReportLog.Builder(logTag, CGBaseLogBean.CAFFEINE_MODULE).logLevel(CGLog.LogLevel.d).
                                                                               logs("small icon id: " + cg_fcm_small_icon_name_id).
                                                                               build());

        if (cg_fcm_small_icon_name_id == 0) {
            ApplicationInfo info = context.getApplicationInfo();
            cg_fcm_small_icon_name_id =  info.icon;
        }

        NotificationCompat.Builder notificationBuilder;

        // Card mode adds the expanded view and DecoratedCustomViewStyle so the system frames both
        // custom views. PRIORITY_LOW applies only below Android O; from O on, the channel
        // importance governs.
        if(isUseCardType) {

            notificationBuilder = new NotificationCompat.Builder(
                    context,
                    context.getPackageName())
                    .setSmallIcon(cg_fcm_small_icon_name_id)
                    .setCustomContentView(customLayout)
                    .setCustomBigContentView(customLayout2)
                    .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setSound(sound_uri)
                    .setContentIntent(pi);

        }else {

            notificationBuilder = new NotificationCompat.Builder(
                    context,
                    context.getPackageName())
                    .setSmallIcon(cg_fcm_small_icon_name_id)
                    .setCustomContentView(customLayout)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setSound(sound_uri)
                    .setContentIntent(pi);

        }

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // On Android O and later a notification whose channel id has no registered channel is not
        // shown, so the channel is created (or refreshed) before every notify.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                createNotificationChannel(notificationManager, sound_uri);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        notificationManager.notify(notify_id, notificationBuilder.build());
    }

    /**
     * Posts a notification with the standard title/text template. It uses a downloaded large icon
     * and, when an image is available, a BigPictureStyle expanded view; otherwise it uses
     * BigTextStyle with the body. Everything runs inside one try, so a failure at any step prints
     * the exception and posts nothing.
     */
    private void showFullRightNotification(final String json_object)
    {

        try {

            Activity currentActivity = ContextConstantUtils.getCurrentActivity();
            ComponentName componentName = null;
            Context context = null;

            if (currentActivity == null) {
                context = this;
                componentName = new ComponentName(getPackageName(), getLauncherActivityName(getPackageName()));
            } else {
                context = currentActivity.getApplicationContext();
                componentName = currentActivity.getComponentName();
            }

            // intent fired when the notification is tapped
            PendingIntent pi;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Intent intent = new Intent(context, CGTramolineActivity.class);
                intent.putExtra("notification", json_object);
                pi = PendingIntent.getActivity(context, notificationIdCounter.incrementAndGet(), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                Intent intent = new Intent(context,DispatchNotificationReceiver.class);
                intent.putExtra("notification", json_object);
                pi = PendingIntent.getBroadcast(context, notificationIdCounter.incrementAndGet(), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            }

            // Same millisecond-based notification id as in showNotification.
            int notify_id = (int) Calendar.getInstance().getTimeInMillis();

            int cg_fcm_small_icon_name_id = ResourceUtils.getDrawableId(context, "fp__gcm_icon");
            LogUtil.terminal(new CGNormalReportLog.Builder(logTag, CGBaseLogBean.CAFFEINE_MODULE).logLevel(CGLog.LogLevel.d).
                                                                                   logs("small icon id: " + cg_fcm_small_icon_name_id).
                                                                                   build());
            if (cg_fcm_small_icon_name_id == 0) {
                ApplicationInfo info = context.getApplicationInfo();
                cg_fcm_small_icon_name_id =  info.icon;
            }

            final JSONObject json = new JSONObject(json_object);

            // Title and body default to an empty string. Unlike showNotification, a message with
            // neither field is still posted.
            String title = "";
            if (json.has("title")) {
                if (json.has("title_color")) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(String.format("<font color='%s'>", json.getString("title_color")));
                    sb.append(json.getString("title"));
                    title = sb.toString();
                } else {
                    title = json.getString("title");
                }
            }

            String body = "";
            if (json.has("body")) {
                if (json.has("body_color")) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(String.format("<font color='%s'>", json.getString("body_color")));
                    sb.append(json.getString("body"));
                    body = sb.toString();
                } else {
                    body = json.getString("body");
                }
            }

            // Same sound rule as showNotification: only a bundled raw resource replaces the
            // default notification sound.
            Uri sound_uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if(json.has("sound"))
            {
                final Resources resources = context.getResources();
                String sound = json.getString("sound");
                int sound_id = resources.getIdentifier(sound, "raw", context.getPackageName());
                if(sound_id > 0)
                    sound_uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + sound_id);
            }

            final Bitmap[] background_bitmap = new Bitmap[1];
            background_bitmap[0] = null;
            final Bitmap[] icon_bitmap = new Bitmap[1];
            icon_bitmap[0] = null;

            // Here both background and icon are URLs. One thread downloads the background first
            // and then the icon, so both must finish within the single 2.5-second wait to be used.
            // An exception on the background download also skips the icon.
            if (json.has("background") || json.has("icon")) {
                Runnable r = new Runnable() {
                    public void run() {
                        try
                        {

                            if (json.has("background"))
                            {
                                final URL url = new URL(json.getString("background"));
                                try (InputStream in = url.openConnection().getInputStream()) {
                                    background_bitmap[0] = BitmapFactory.decodeStream(in);
                                }
                            }

                            if (json.has("icon"))
                            {
                                final URL url = new URL(json.getString("icon"));
                                try (InputStream in = url.openConnection().getInputStream()) {
                                    icon_bitmap[0] = BitmapFactory.decodeStream(in);
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                new Thread(r).start();
                // An InterruptedException here goes to the outer catch, and no notification is
                // posted.
                Thread.sleep(2500);
            }

            // The missing background is replaced by the bundled dd_custom_background. If that also
            // decodes to null, the style below switches to BigTextStyle.
            if (background_bitmap[0] == null)
            {
                final Resources resources = context.getResources();
                int icon_resource = resources.getIdentifier("dd_custom_background", "drawable", context.getPackageName());
                background_bitmap[0] = BitmapFactory.decodeResource(context.getResources(), icon_resource);
            }

            if (icon_bitmap[0] == null)
            {
                final Resources resources = context.getResources();
                int icon_resource = resources.getIdentifier("dd_custom_icon", "drawable", context.getPackageName());
                icon_bitmap[0] = BitmapFactory.decodeResource(context.getResources(), icon_resource);
            }

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
                    context,
                    context.getPackageName())
                    .setSmallIcon(cg_fcm_small_icon_name_id)
                    .setLargeIcon(icon_bitmap[0])
                    .setContentTitle(Html.fromHtml(title))
                    .setContentText(Html.fromHtml(body))
                    .setStyle(background_bitmap[0] != null ?
                            new NotificationCompat.BigPictureStyle().bigPicture(background_bitmap[0]).bigLargeIcon(null) :
                            (new NotificationCompat.BigTextStyle().bigText(Html.fromHtml(body))))
                    .setAutoCancel(true)
                    .setSound(sound_uri)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setContentIntent(pi);

            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Unlike in showNotification, a failure here reaches the outer catch, so the
                // notification is not posted.
                createNotificationChannel(notificationManager, sound_uri);
            }

            notificationManager.notify(notify_id, notificationBuilder.build());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onDeletedMessages()
    {
        super.onDeletedMessages();
    }

    /**
     * Routes each incoming message. A non-empty data map takes the data path, and only a message
     * without data but with a notification part takes the second path.
     */
    @Override
    public void onMessageReceived(final RemoteMessage message)
    {
        // Stores the application for the helper classes, since this callback can run while the app
        // has no activity.
        ContextConstantUtils.setApplication(this.getApplication());

        // Logs the sender id, prefixed with a string from the string table.
        LogUtil.terminal(new CGNormalReportLog.Builder(logTag, CGBaseLogBean.CAFFEINE_MODULE).logLevel(CGLog.LogLevel.d).logs(StringTable.get(1164) + message.getFrom()).build());

        final Map data = message.getData();

        String notification = "";

        /*data payload can handle foreground and background*/
        if (data != null && data.size() > 0) {

            //report delivered to bi
            Map fcm_batch_id_receive_params = new HashMap();
            // Parameters for the delivered event. campaign_id is stored as null when the data has
            // no such key.
            fcm_batch_id_receive_params.put("campaign_id", data.get("campaign_id"));
            fcm_batch_id_receive_params.put("from", message.getFrom());

            JSONObject jo = new JSONObject();
            Set<String> deviceKeys = data.keySet();
            // Copies every data entry into jo. The value under "payload" is also kept as the
            // string later passed to the listener.
            for (String deviceKey : deviceKeys) {
                try {
                    if("payload".equals(deviceKey))
                        notification = (String)data.get(deviceKey);

                    jo.put(deviceKey, data.get(deviceKey));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            fcm_batch_id_receive_params.put("receive_data", jo.toString());

            if(data.containsKey("push_id")){
                fcm_batch_id_receive_params.put("push_id", data.get("push_id"));
            }

            String mAndroidID = PrivacyDeviceInfo.getInstance().getAndroidID();
            fcm_batch_id_receive_params.put("android_id",mAndroidID);

            // The delivered event is sent for every data message before routing, including
            // messages handed to the push handler.
            CGFcmHelper.getInstance().caffeinePushEventReport(BiSingleEventName.delivered, fcm_batch_id_receive_params);

            LogUtil.terminal(new CGNormalReportLog.Builder(logTag, CGBaseLogBean.CAFFEINE_MODULE).logLevel(CGLog.LogLevel.d).logs("receive data message:" + data.toString()).build());

            final String origin = (String) data.get("origin");

            //to Helpshift
            if(origin != null && origin.equals("helpshift")) {
                // Copies the data into a new map and calls the static handlePush(Map) method by
                // reflection. If the class or method is unavailable, the error is only logged, and
                // no notification or listener call follows.
                Map notification_data = new HashMap();
                Set<String> notification_keySet = data.keySet();
                for (String key : notification_keySet) {
                    String value = (String) data.get(key);
                    notification_data.put(key, value);
                }

                try {
                    final String helpshift_class = "com.caltanix.sdk.support.helpshift.CGHelpshiftHelper";
                    final Class[] parameterTypes = {Map.class};
                    final Object[] parameterValues = {notification_data};
                    ReflectionUtils.invokeStaticMethod(helpshift_class, "handlePush", parameterTypes, parameterValues);
                }
                catch (Exception e)
                {
                    LogUtil.terminal(new CGNormalReportLog.Builder(logTag, CGBaseLogBean.CAFFEINE_MODULE).
                                     logLevel(CGLog.LogLevel.e).
                                     logs(String.format("tag:%s\n,%s", logTag, e.getMessage())).
                                     build());
                }
            }
            else {
                try {

                    // A local notification is posted only when there is no current activity or the
                    // app is not in the foreground. package_name is added so the tap handler
                    // receives it with the JSON.
                    if (ContextConstantUtils.getCurrentActivity() == null || !ContextConstantUtils.getIsAppInForeground()) {
                        jo.put("package_name", this.getPackageName());
                        // type "left" uses the custom layout, "full_left" the card layout and
                        // "full_right" the standard template. A missing type is treated as "left",
                        // while any other type value posts nothing but is still logged.
                        if (jo.has("type")) {
                            final String style = jo.getString("type");
                            if ("left".equals(style)) {
                                showNotification(jo.toString(), false);
                            } else if ("full_left".equals(style)) {
                                showNotification(jo.toString(), true);
                            } else if ("full_right".equals(style)) {
                                showFullRightNotification(jo.toString());
                            }

                            LogUtil.terminal(new CGNormalReportLog.Builder(logTag, CGBaseLogBean.CAFFEINE_MODULE).logLevel(CGLog.LogLevel.d).
                                                                                                   logs("sendNotification: " + jo.toString()).
                                                                                                   build());
                        }
                        else
                            showNotification(jo.toString(), false);
                    }
                    else
                    {
                        // In the foreground no notification is shown. If a recent user id is
                        // stored, an open event with app_focus true is reported at once; otherwise
                        // the campaign id is queued through writeCustomQueue.
                        if(LocalStorageUtils.retrieve(ContextConstantUtils.getCurrentActivity(), "CONTEXT_UTILS_RECENTLY_USERID", null) != null) {
                            fcm_batch_id_receive_params.put("app_focus", true);
                            CGFcmHelper.getInstance().caffeinePushEventReport(BiSingleEventName.open, fcm_batch_id_receive_params);
                        }
                        else
                        {
                            CGFcmHelper.getInstance().writeCustomQueue(ContextConstantUtils.getCurrentActivity(), (String) data.get("campaign_id"));
                        }

                        final CGCaffeine.OnReceivePushNotificationListener listener = CGCaffeine.getNotificationListener();

                        LogUtil.terminal(new CGNormalReportLog.Builder(logTag, CGBaseLogBean.CAFFEINE_MODULE).logLevel(CGLog.LogLevel.d).
                                                                                               logs("receive notification listener is: " + listener).
                                                                                               build());
                        // The listener receives the provider name, true for foreground, and the
                        // payload string, which is empty when the data had no "payload" key.
                        if (listener != null) listener.onReceivePushNotification("google", true, notification);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

        } else if (message.getNotification() != null) { /*notification payload can handle only foreground*/

            final String title = message.getNotification().getTitle();
            final String body = message.getNotification().getBody();

            LogUtil.terminal(new CGNormalReportLog.Builder(logTag, CGBaseLogBean.CAFFEINE_MODULE).logLevel(CGLog.LogLevel.d).
                                                                                   logs("receive notification message:" + ", title: " + title + ";body:" + body).
                                                                                   build());

            final JSONObject jo = new JSONObject();
            try {
                jo.put("title", title == null? "":title);
                // On this path notification is still the empty string, so a null body becomes "".
                // No local notification is posted here; only the listener is called, and only when
                // an activity exists.
                jo.put("body", body != null? body : notification);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (ContextConstantUtils.getCurrentActivity() != null)
            {
                final CGCaffeine.OnReceivePushNotificationListener listener = CGCaffeine.getNotificationListener();
                if (listener != null) listener.onReceivePushNotification("google",
                                                                         ContextConstantUtils.getIsAppInForeground(),
                                                                         jo.toString());
            }
        }
    }

    /**
     * A null or empty token is only logged. Otherwise it is passed by reflection to setPushToken
     * on the helper class, and a reflection failure is printed and logged without retry.
     */
    @Override
    public void onNewToken(String token)
    {
        super.onNewToken(token);

        final String action = "registerPushToken";

        // Logged as a rum-type entry at error level, tagged with the registerPushToken action and
        // the method name.
        LogUtil.terminal(new CGNormalReportLog.Builder(logTag, CGBaseLogBean.CAFFEINE_MODULE).logType(CGLog.LogType.rum).
                                                                               logLevel(CGLog.LogLevel.e).
                                                                               methodName("onNewToken").
                                                                               eTag(action).
                                                                               logs("FCM onNewToken: " + token).
                                                                               build());

        if (!TextUtils.isEmpty(token)) {

            try {
                final String adjust_class = "com.caltanix.sdk.marketing.adjust.CGAdjustHelper";
                final Class[] parameterTypes = {String.class};
                final Object[] parameterValues = {token};
                ReflectionUtils.invokeInstanceMethod(adjust_class, "setPushToken", parameterTypes, parameterValues);
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.terminal(new CGNormalReportLog.Builder(logTag, CGBaseLogBean.CAFFEINE_MODULE).logLevel(CGLog.LogLevel.e).logs(String.format("tag:%s\n,%s", logTag, e.getMessage())).build());
            }
        }
    }

}
