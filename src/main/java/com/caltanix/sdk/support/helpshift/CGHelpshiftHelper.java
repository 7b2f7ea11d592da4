package com.caltanix.sdk.support.helpshift;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.text.TextUtils;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.internal.ResultCallback;
import com.caltanix.sdk.internal.UrlRequestUtils;
import com.caltanix.sdk.support.BaseSupportHelper;
import com.caltanix.sdk.utils.LanguageResourceUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.SystemUtil;
import com.google.gson.JsonElement;
import com.helpshift.Helpshift;
import com.helpshift.HelpshiftEvent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The Helpshift adapter of the support module (config "helpshift": platform_id, domain,
 * web_chat_url, review_url). It installs the Helpshift SDK, logs the game's user in and out of it,
 * opens its FAQ and conversation screens with the game's custom tags and theme, and hands unread
 * counts to the delegate. The web chat is the Helpshift page in CGHSWebChatActivity.
 */
public class CGHelpshiftHelper extends BaseSupportHelper {

    private static final String LOG_TAG = "CGHelpshiftHelper";

    private static final CGHelpshiftHelper instance = new CGHelpshiftHelper();

    private boolean initialized;
    private String platformId;
    private String webChatUrl;
    private String customTheme;
    private final Map<String, Object> customTags = new HashMap<>();
    private UnreadCountDelegate delegate;

    public interface UnreadCountDelegate {
        void unreadCacheCount(int count);

        void unreadServerCount(int count);
    }

    private CGHelpshiftHelper() {
    }

    public static CGHelpshiftHelper getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject config) throws Exception {
        platformId = config.getString("platform_id");
        webChatUrl = config.optString("web_chat_url");
        Map<String, Object> installConfig = new HashMap<>();
        installConfig.put("reviewUrl", config.optString("review_url"));
        Application app = (Application) ContextConstantUtils.getActiveContext().getApplicationContext();
        Helpshift.install(app, platformId, config.getString("domain"), installConfig);
        Helpshift.setLanguage(LanguageResourceUtils.getGameLanguageCode());
        Helpshift.setHelpshiftEventsListener((eventName, data) -> {
            if (HelpshiftEvent.RECEIVED_UNREAD_MESSAGE_COUNT.equals(eventName) && delegate != null) {
                int count = (Integer) data.get(HelpshiftEvent.DATA_MESSAGE_COUNT);
                if (Boolean.TRUE.equals(data.get(HelpshiftEvent.DATA_MESSAGE_COUNT_FROM_CACHE))) {
                    delegate.unreadCacheCount(count);
                } else {
                    delegate.unreadServerCount(count);
                }
            }
        });
        String userId = ContextConstantUtils.getUserId();
        if (!TextUtils.isEmpty(userId)) {
            onUserLogin(userId);
        }
        initialized = true;
        log("initialize, platform " + platformId);
    }

    @Override
    public void onUserLogin(String userId) {
        Map<String, String> user = new HashMap<>();
        user.put("userId", userId);
        Helpshift.login(user);
    }

    @Override
    public void onUserLogout() {
        Helpshift.logout();
    }

    @Override
    public void onGameLanguageChange(SystemUtil.CGLanguage language) {
        Helpshift.setLanguage(language.toString());
    }

    public void setDelegate(UnreadCountDelegate delegate) {
        this.delegate = delegate;
    }

    /** The cached count comes first; with serverReturn, the server's count follows. */
    public void RequestUnreadMessageCount(boolean serverReturn) {
        if (!isReady("RequestUnreadMessageCount")) {
            return;
        }
        Helpshift.requestUnreadMessageCount(serverReturn);
    }

    /** The web chat's unread count, from the web chat's server ({"unread_count": n}). */
    public void requestUnreadMessageCountWithWebView(final CGCallback callback) {
        if (!initialized || TextUtils.isEmpty(webChatUrl)) {
            callback.onError(CGError.CGModuleNotInstall);
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("game_id", ContextConstantUtils.getGameId());
        params.put("platform_id", platformId);
        params.put("user_id", String.valueOf(ContextConstantUtils.getUserId()));
        UrlRequestUtils.sendRequest(10, webChatUrl + "/unread_count", params, new ResultCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                callback.onSuccess(result);
            }

            @Override
            public void onFail(CGError error) {
                callback.onError(error);
            }
        });
    }

    /** Each tag goes to the conversation as a custom issue field (values as text). */
    public void setCustomTags(HashMap<String, Object> tags) {
        customTags.clear();
        for (Map.Entry<String, Object> tag : tags.entrySet()) {
            Object value = tag.getValue();
            customTags.put(tag.getKey(), value instanceof JsonElement && ((JsonElement) value).isJsonPrimitive()
                    ? ((JsonElement) value).getAsString() : String.valueOf(value));
        }
    }

    /** A style name of the app; the Helpshift screens open with it. */
    public void setCustomTheme(String theme) {
        customTheme = theme;
    }

    public void showConversation() {
        if (isReady("showConversation")) {
            Helpshift.showConversation(ContextConstantUtils.getCurrentActivity(), screenConfig());
        }
    }

    public void showFAQs() {
        if (isReady("showFAQs")) {
            Helpshift.showFAQs(ContextConstantUtils.getCurrentActivity(), screenConfig());
        }
    }

    /** Opens the Helpshift web chat (FAQs and chat in one page) for the user. */
    public void showFaqsWithWebView() {
        if (!isReady("showFaqsWithWebView") || TextUtils.isEmpty(webChatUrl)) {
            return;
        }
        Activity activity = ContextConstantUtils.getCurrentActivity();
        String url = webChatUrl + "?platform_id=" + platformId + "&user_id=" + ContextConstantUtils.getUserId()
                + "&lang=" + LanguageResourceUtils.getGameLanguageCode();
        activity.startActivity(new Intent(activity, CGHSWebChatActivity.class).putExtra(CGHSWebChatActivity.EXTRA_URL, url));
    }

    /** Called by reflection when the push module gets its token. */
    public static void registerDeviceToken(String token) {
        Helpshift.registerPushToken(token);
    }

    /** Called by reflection for a push whose origin is helpshift. */
    public static void handlePush(Map data) {
        Helpshift.handlePush(data);
    }

    private Map<String, Object> screenConfig() {
        Map<String, Object> config = new HashMap<>();
        if (!customTags.isEmpty()) {
            config.put("cifs", new HashMap<>(customTags));
        }
        if (customTheme != null) {
            config.put("theme", customTheme);
        }
        return config;
    }

    private boolean isReady(String method) {
        if (!initialized) {
            log("[caltanix error]: helpshift module isn`t inited, " + method);
        }
        return initialized;
    }

    private static void log(String message) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "helpshift").logLevel(CGLog.LogLevel.d).logs(message).build());
    }
}
