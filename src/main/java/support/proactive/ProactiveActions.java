package support.proactive;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.safedk.android.utils.Logger;

import java.util.HashMap;
import java.util.Map;

import launcher.MessageLauncher;
import tracking.AnalyticsTracker;
import util.AppLauncher;
import util.JsonUtils;
import util.StringUtils2;

/**
 * Static helpers that route a proactive action to the matching screen, attaching the action
 * metadata to the config passed on.
 */
public class ProactiveActions {

    /**
     * Opens a URL by launching an {@code ACTION_VIEW} intent wrapping the
     * built config. Returns without launching anything if {@code url} is
     * null or empty.
     *
     * @param context       the host {@link Context}
     * @param tracker       optional analytics tracker; may be {@code null}
     * @param url           the URL to open
     * @param config        config map that receives the action metadata
     * @param actionMetaMap additional action metadata put into the config
     */
    public static void openUrl(Context context, AnalyticsTracker tracker, String url, Map<String, Object> config, Map<String, String> actionMetaMap) {
        // Runs before the empty-URL check, so tracking and the config change happen even when
        // nothing is launched.
        Map<String, Object> finalConfig = buildConfig(tracker, config, actionMetaMap);
        if (StringUtils2.isEmpty(url)) {
            return;
        }

        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // BROWSABLE limits matches to activities that declare they can be opened from a link.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copied into a HashMap because putExtra needs a Serializable value.
        intent.putExtra("config", new HashMap<>(finalConfig));
        startActivityWithLog(context, intent);
    }

    /**
     * An unrecognized or null type resolves to CHAT and opens chat. DISMISS reaches the default
     * case and does nothing.
     */
    public static void handleAction(Context context, AnalyticsTracker tracker, String config, Map<String, String> actionMetaMap, String type, String deepLinkUrl) {
        Map<String, Object> finalConfig = JsonUtils.parse(config);

        switch (ActionType.fromValue(type)) {
            // UNKNOWN is reached only by the literal value "unknown". It opens chat, the same as
            // CHAT.
            case UNKNOWN:
            case CHAT:
                openChat(context, tracker, finalConfig, actionMetaMap);
                break;
            case FAQS:
                openFaqs(context, tracker, finalConfig, actionMetaMap);
                break;
            case FAQ_SECTION:
                // Without a deep link there is no section to open, so the FAQ list is shown.
                if (StringUtils2.isEmpty(deepLinkUrl)) openFaqs(context, tracker, finalConfig, actionMetaMap);
                else openFaqSection(context, tracker, deepLinkUrl, finalConfig, actionMetaMap);
                break;
            case SINGLE_FAQ:
                if (StringUtils2.isEmpty(deepLinkUrl)) openFaqs(context, tracker, finalConfig, actionMetaMap);
                else openSingleFaq(context, tracker, deepLinkUrl, finalConfig, actionMetaMap);
                break;
            case DEEPLINK:
                // An empty deepLinkUrl launches nothing, though the config is still built.
                openUrl(context, tracker, deepLinkUrl, finalConfig, actionMetaMap);
                break;
            case OPEN_APP:
                AppLauncher.openApp(context);
                break;
            default:
                break;
        }
    }

    /**
     * Opens the chat conversation
     *
     * @param context       the host {@link Context}
     * @param tracker       optional analytics tracker; may be {@code null}
     * @param config        config map that receives the action metadata
     * @param actionMetaMap additional action metadata put into the config
     */
    public static void openChat(Context context, AnalyticsTracker tracker, Map<String, Object> config, Map<String, String> actionMetaMap) {
        MessageLauncher.showChat(context, buildConfig(tracker, config, actionMetaMap), true);
    }

    /**
     * Opens the FAQ list
     *
     * @param context       the host {@link Context}
     * @param tracker       optional analytics tracker; may be {@code null}
     * @param config        config map that receives the action metadata
     * @param actionMetaMap additional action metadata put into the config
     */
    public static void openFaqs(Context context, AnalyticsTracker tracker, Map<String, Object> config, Map<String, String> actionMetaMap) {
        MessageLauncher.showFaqs(context, buildConfig(tracker, config, actionMetaMap), true);
    }

    /**
     * Opens a specific FAQ section identified by {@code sectionId}.
     *
     * @param context       the host {@link Context}
     * @param tracker       optional analytics tracker; may be {@code null}
     * @param sectionId     the identifier of the FAQ section to open
     * @param config        config map that receives the action metadata
     * @param actionMetaMap additional action metadata put into the config
     */
    public static void openFaqSection(Context context, AnalyticsTracker tracker, String sectionId, Map<String, Object> config, Map<String, String> actionMetaMap) {
        MessageLauncher.showFaqSection(context, sectionId, buildConfig(tracker, config, actionMetaMap), true);
    }

    /**
     * Opens a single FAQ article identified by {@code faqId}.
     *
     * @param context       the host {@link Context}
     * @param tracker       optional analytics tracker; may be {@code null}
     * @param faqId         the identifier of the FAQ article to open
     * @param config        config map that receives the action metadata
     * @param actionMetaMap additional action metadata put into the config
     */
    public static void openSingleFaq(Context context, AnalyticsTracker tracker, String faqId, Map<String, Object> config, Map<String, String> actionMetaMap) {
        MessageLauncher.showSingleFaq(context, faqId, buildConfig(tracker, config, actionMetaMap), true);
    }

    /**
     * Changes and returns the caller's config, which must be non-null and mutable. Tracking uses
     * the separate map from MessageLauncher.getConfig(null), and only when that map is non-empty
     * and a tracker is given.
     */
    private static Map<String, Object> buildConfig(AnalyticsTracker tracker, Map<String, Object> config, Map<String, String> actionMetaMap) {
        Map<String, Object> finalConfig = MessageLauncher.getConfig(null);

        if (!StringUtils2.isEmptyMap(finalConfig) && tracker != null) {
            finalConfig.put("source", "api");
            tracker.track(finalConfig);
        }

        // Replaces any earlier value under this key.
        config.put("proactiveNotificationAnalyticsData", actionMetaMap);
        return config;
    }

    public static void startActivityWithLog(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        // The log line is written even when the intent is null and nothing starts.
        if (intent == null) {
            return;
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.d("SafeDK-Special|SafeDK: No activity found to handle intent");
        }
    }
}
