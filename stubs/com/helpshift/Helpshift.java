package com.helpshift;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.helpshift.support.activities.ParentActivity;
import com.helpshift.util.HelpshiftContext;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the Helpshift support SDK (a support service, not rebuilt here): the members the
 * SDK's helper calls. The conversation lives on the service's server ("domain", here the backend
 * stand-in's /helpshift routes); the FAQ and conversation screens are the stand-in's plain
 * ParentActivity.
 */
public final class Helpshift {

    private static Application app;
    private static String platformId;
    private static String domain;
    private static String userId;
    private static String language = "en";
    private static String pushToken;
    private static int cachedUnreadCount;
    private static HelpshiftEventsListener eventsListener;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private Helpshift() {
    }

    public static void install(Application application, String platform, String domainName, Map<String, Object> config) {
        app = application;
        platformId = platform;
        domain = domainName;
        HelpshiftContext.getCoreApi().getSDKConfigurationDM().putAll(config);
    }

    public static boolean isInstalled() {
        return app != null;
    }

    public static void login(Map<String, String> userData) {
        userId = userData.get("userId");
        cachedUnreadCount = 0;
    }

    public static void logout() {
        userId = null;
        cachedUnreadCount = 0;
    }

    public static void setLanguage(String lang) {
        language = lang;
    }

    public static void setHelpshiftEventsListener(HelpshiftEventsListener listener) {
        eventsListener = listener;
    }

    public static void showConversation(Activity activity, Map<String, Object> config) {
        show(activity, ParentActivity.SUPPORT_MODE_CONVERSATION, config);
    }

    public static void showFAQs(Activity activity, Map<String, Object> config) {
        show(activity, ParentActivity.SUPPORT_MODE_FAQ, config);
    }

    private static void show(Activity activity, int mode, Map<String, Object> config) {
        Intent intent = new Intent(activity, ParentActivity.class).putExtra("support_mode", mode);
        Object theme = config.get("theme");
        if (theme != null) {
            intent.putExtra("theme", theme.toString());
        }
        Object fields = config.get("cifs");
        if (fields != null) {
            intent.putExtra("cifs", new JSONObject((Map<?, ?>) fields).toString());
        }
        activity.startActivity(intent);
    }

    /**
     * Answers the cached count at once; with fromServer, asks the server too and answers its count
     * (RECEIVED_UNREAD_MESSAGE_COUNT, data "count" and "fromCache").
     */
    public static void requestUnreadMessageCount(boolean fromServer) {
        sendUnreadCount(cachedUnreadCount, true);
        if (fromServer) {
            new Thread(() -> {
                try {
                    JSONObject answer = new JSONObject(call("/unread_count", null));
                    cachedUnreadCount = answer.getInt("unread_count");
                    sendUnreadCount(cachedUnreadCount, false);
                } catch (Exception e) {
                    System.out.println("[helpshift] unread count failed: " + e);
                }
            }).start();
        }
    }

    private static void sendUnreadCount(int count, boolean fromCache) {
        MAIN.post(() -> {
            if (eventsListener != null) {
                Map<String, Object> data = new HashMap<>();
                data.put(HelpshiftEvent.DATA_MESSAGE_COUNT, count);
                data.put(HelpshiftEvent.DATA_MESSAGE_COUNT_FROM_CACHE, fromCache);
                eventsListener.onEventOccurred(HelpshiftEvent.RECEIVED_UNREAD_MESSAGE_COUNT, data);
            }
        });
    }

    /**
     * The token is only stored and a line printed; nothing sends it to the server, unlike the
     * Helpshift SDK, which registers the token with its servers so they can push agent replies to
     * the device.
     */
    public static void registerPushToken(String token) {
        pushToken = token;
        System.out.println("[helpshift] push token registered");
    }

    /** A push of the service says an agent replied: the count is asked for again. */
    public static void handlePush(Map<String, String> data) {
        // Only prints the payload and asks for the unread count again; no notification is shown,
        // unlike the Helpshift SDK, which shows a notification for the push it is handed.
        System.out.println("[helpshift] push " + data);
        requestUnreadMessageCount(true);
    }

    /**
     * A call to the service's server for the logged-in user (GET, or POST with a body); answers the
     * body. Used by the screens too.
     */
    public static String call(String path, String body) throws Exception {
        String query = "?platform_id=" + URLEncoder.encode(platformId, "UTF-8")
                + "&user_id=" + URLEncoder.encode(userId == null ? "" : userId, "UTF-8")
                + "&lang=" + URLEncoder.encode(language == null ? "" : language, "UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + domain + path + query).openConnection();
        if (body != null) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.getBytes("UTF-8"));
        }
        if (connection.getResponseCode() != 200) {
            throw new IllegalStateException("HTTP " + connection.getResponseCode());
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
