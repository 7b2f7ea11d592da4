/*
 * Imitates the Adjust SDK's static calls locally, keeping all state in static fields. initSdk
 * stores the config and posts the session and attribution callbacks to the main looper. Tracking
 * calls wait in a pending list until initSdk has run and while offline mode is on, and otherwise
 * go straight to the sent list.
 */
package com.adjust.sdk;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the Adjust SDK (an attribution service; its v5 API as the app calls it; the
 * service is not rebuilt here). It does locally what the service would answer:
 * - initSdk starts a session: the adid is computed for the device (from its Android id and the
 *   app token), the install is attributed to the default tracker (or "Organic"), and the session
 *   and attribution listeners are called on the main thread, as Adjust calls them after its
 *   server answered.
 * - trackEvent / trackAdRevenue / trackThirdPartySharing are recorded in memory and printed
 *   ("[adjust] …"); while offline they are held and sent when back online.
 * - processDeeplink with an Adjust tracker link (adj_t, with adj_label / adj_campaign /
 *   adj_adgroup / adj_creative) re-attributes the user to that tracker, as Adjust's server does.
 *   A tracker link opened before the SDK started (adj_t with deep_link) is answered after the
 *   start as a deferred deep link.
 */
public final class Adjust {

    /** One tracked package as the service received it. */
    public static final class Tracked {
        public final String kind;
        public final String token;
        public final Map<String, String> params;

        Tracked(String kind, String token, Map<String, String> params) {
            this.kind = kind;
            this.token = token;
            this.params = params;
        }
    }

    private static final String SDK_VERSION = "android5.0.0";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static AdjustConfig config;
    private static String adid;
    private static AdjustAttribution attribution;
    private static boolean offline;
    private static Uri pendingDeferredLink;
    private static final List<Tracked> pending = new ArrayList<>();
    private static final List<Tracked> sent = Collections.synchronizedList(new ArrayList<Tracked>());
    public static String pushToken;

    private Adjust() {
    }

    /** What the service received so far, oldest first. */
    public static List<Tracked> sent() {
        synchronized (sent) {
            return new ArrayList<>(sent);
        }
    }

    /** Forgets the session (a fresh install). */
    public static void reset() {
        config = null;
        adid = null;
        attribution = null;
        offline = false;
        pendingDeferredLink = null;
        pending.clear();
        sent.clear();
    }

    /**
     * This stub always answers the same fixed string, while Adjust reports the version of the SDK
     * that is actually linked.
     */
    public static void getSdkVersion(OnSdkVersionReadListener listener) {
        listener.onSdkVersionRead(SDK_VERSION);
    }

    public static void initSdk(AdjustConfig adjustConfig) {
        config = adjustConfig;
        adid = computeAdid(adjustConfig.context, adjustConfig.appToken);
        final AdjustAttribution first = new AdjustAttribution();
        String tracker = adjustConfig.defaultTracker;
        first.trackerToken = tracker == null ? "organic" : tracker;
        first.trackerName = tracker == null ? "Organic" : tracker;
        first.network = tracker == null ? "Organic" : tracker;
        first.campaign = "";
        System.out.println("[adjust] start app_token=" + adjustConfig.appToken + " environment=" + adjustConfig.environment + " adid=" + adid);
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (config == null) {
                    return;
                }
                AdjustSessionSuccess success = new AdjustSessionSuccess();
                success.message = "Session tracked";
                success.jsonResponse = json("adid", adid);
                if (config.onSessionTrackingSucceededListener != null) {
                    config.onSessionTrackingSucceededListener.onSessionTrackingSucceeded(success);
                }
                if (attribution == null) {
                    changeAttribution(first);
                }
                if (pendingDeferredLink != null) {
                    Uri link = pendingDeferredLink;
                    pendingDeferredLink = null;
                    System.out.println("[adjust] deferred deep link " + link);
                    if (config.onDeferredDeeplinkResponseListener != null) {
                        config.onDeferredDeeplinkResponseListener.launchReceivedDeeplink(link);
                    }
                }
            }
        });
    }

    public static void switchToOfflineMode() {
        offline = true;
    }

    public static void switchBackToOnlineMode() {
        offline = false;
        List<Tracked> held = new ArrayList<>(pending);
        pending.clear();
        for (Tracked tracked : held) {
            send(tracked);
        }
    }

    /**
     * These bodies are empty here, while Adjust's own onResume and onPause tell it the app has
     * come to the foreground or gone to the background for its session tracking.
     */
    public static void onResume() {
    }

    public static void onPause() {
    }

    public static void processDeeplink(AdjustDeeplink deeplink, Context context) {
        Uri uri = deeplink == null ? null : deeplink.deeplink;
        if (uri == null || uri.getQueryParameter("adj_t") == null) {
            return;
        }
        System.out.println("[adjust] deep link " + uri);
        String deferred = uri.getQueryParameter("deep_link");
        if (config == null && deferred != null) {
            pendingDeferredLink = Uri.parse(deferred);
        }
        final AdjustAttribution reattributed = new AdjustAttribution();
        reattributed.trackerToken = uri.getQueryParameter("adj_t");
        reattributed.trackerName = uri.getQueryParameter("adj_t");
        reattributed.network = "Adjust Deeplink";
        reattributed.campaign = uri.getQueryParameter("adj_campaign");
        reattributed.adgroup = uri.getQueryParameter("adj_adgroup");
        reattributed.creative = uri.getQueryParameter("adj_creative");
        reattributed.clickLabel = uri.getQueryParameter("adj_label");
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                changeAttribution(reattributed);
            }
        });
    }

    public static void trackEvent(AdjustEvent event) {
        submit(new Tracked("event", event.eventToken, event.callbackParameters));
    }

    public static void trackAdRevenue(AdjustAdRevenue adRevenue) {
        Map<String, String> params = new java.util.LinkedHashMap<>(adRevenue.callbackParameters);
        params.put("revenue", String.valueOf(adRevenue.revenue));
        params.put("currency", String.valueOf(adRevenue.currency));
        submit(new Tracked("ad_revenue", adRevenue.source, params));
    }

    public static void trackThirdPartySharing(AdjustThirdPartySharing sharing) {
        Map<String, String> params = new java.util.LinkedHashMap<>();
        for (Map.Entry<String, Map<String, String>> partner : sharing.granularOptions.entrySet()) {
            for (Map.Entry<String, String> option : partner.getValue().entrySet()) {
                params.put(partner.getKey() + "." + option.getKey(), option.getValue());
            }
        }
        submit(new Tracked("third_party_sharing", String.valueOf(sharing.isEnabled), params));
    }

    public static void getAttribution(final OnAttributionReadListener listener) {
        listener.onAttributionRead(attribution);
    }

    /**
     * This stub answers at once and gives null before initSdk, while Adjust's callback waits until
     * its server has assigned an adid.
     */
    public static void getAdid(OnAdidReadListener listener) {
        listener.onAdidRead(adid);
    }

    /**
     * The token is only kept in a field here, while Adjust sends the push token on to its server.
     */
    public static void setPushToken(String token, Context context) {
        pushToken = token;
    }

    private static void submit(Tracked tracked) {
        if (config == null || offline) {
            pending.add(tracked);
            return;
        }
        send(tracked);
    }

    private static void send(Tracked tracked) {
        sent.add(tracked);
        System.out.println("[adjust] " + tracked.kind + " " + tracked.token + " " + tracked.params);
        if ("event".equals(tracked.kind)) {
            final AdjustEventSuccess success = new AdjustEventSuccess();
            success.message = "Event tracked";
            success.jsonResponse = json("event_token", tracked.token);
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    if (config != null && config.onEventTrackingSucceededListener != null) {
                        config.onEventTrackingSucceededListener.onEventTrackingSucceeded(success);
                    }
                }
            });
        }
    }

    private static void changeAttribution(AdjustAttribution changed) {
        attribution = changed;
        System.out.println("[adjust] attribution " + changed);
        if (config != null && config.onAttributionChangedListener != null) {
            config.onAttributionChangedListener.onAttributionChanged(changed);
        }
    }

    /**
     * Adjust's adid comes from its server, but here it is the MD5 hex of the Android id joined
     * with the app token, so one device and token always give the same adid.
     */
    private static String computeAdid(Context context, String appToken) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest((androidId + ":" + appToken).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject json(String key, String value) {
        JSONObject object = new JSONObject();
        try {
            object.put(key, value);
            object.put("adid", adid);
        } catch (Exception ignored) {
        }
        return object;
    }
}
