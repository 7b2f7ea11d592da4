package com.caltanix.sdk.support.talviza.presenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.internal.ResultCallback;
import com.caltanix.sdk.internal.UrlRequestUtils;
import com.caltanix.sdk.support.CGShowHelpViewInterface;
import com.caltanix.sdk.support.talviza.CGTalvizaHelper;
import com.caltanix.sdk.support.talviza.view.TalvizaActivity;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LanguageResourceUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.SystemUtil;
import com.caltanix.sdk.utils.language.LanguageResourceDownloadUtils;
import com.caltanix.sdk.utils.language.model.TalvizaLanguageModel;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.data.HelpConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The Talviza help desk, from its base config (the CDN's talviza/base_config/&lt;env&gt;/&lt;game&gt;.json:
 * faq_url, web_chat_url, background_color, language_url, unread_url, unread_poll_seconds). It
 * opens the help page in TalvizaActivity, reports the view's result and close to the delegate,
 * and asks the unread count, also every unread_poll_seconds while no help page is open.
 */
public class TalvizaPresenter implements CGShowHelpViewInterface {

    private static final String LOG_TAG = "TalvizaPresenter";
    private static final TalvizaPresenter instance = new TalvizaPresenter();

    private JSONObject config;
    private HelpConfig helpConfig;
    private TalvizaLanguageModel languageModel;
    private JsonObject customTags = new JsonObject();
    private HelpViewDelegate delegate;
    /** Whether the open help page already reported its result (shown, or failed). */
    private boolean triggered = true;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            requestUnreadMessageCount();
            schedulePoll();
        }
    };

    private TalvizaPresenter() {
    }

    public static TalvizaPresenter getInstance() {
        return instance;
    }

    public static String getDeviceGuid() {
        return DeviceUtils.retrieveOrCreateGuid(ContextConstantUtils.getCurrentActivity());
    }

    @Override
    public void initialize(JSONObject config) {
        this.config = config;
        helpConfig = new HelpConfig(config);
        loadLanguage();
        schedulePoll();
    }

    public HelpConfig getConfig() {
        return helpConfig;
    }

    public TalvizaLanguageModel getLanguageModel() {
        return languageModel;
    }

    public JsonElement getCustomTags() {
        return customTags;
    }

    /** The base config, as the help page reads it (talviza_config). */
    public JsonElement getCsInfoJson() {
        return config == null ? new JsonObject() : JsonParser.parseString(config.toString());
    }

    @Override
    public void onUserLogin(String customId) {
    }

    @Override
    public void onUserLogout() {
    }

    @Override
    public void onGameLanguageChange(SystemUtil.CGLanguage language) {
        loadLanguage();
    }

    @Override
    public void showHelpView(CGTalviZaViewType type) {
        String url = helpConfig == null ? null
                : CGTalviZaViewType.FAQ.equals(type) ? helpConfig.faqUrl : helpConfig.webChatUrl;
        if (type == null || TextUtils.isEmpty(url)) {
            if (delegate != null) {
                delegate.onShowHelpViewCallback(CGError.CGModuleNotInstall);
            }
            return;
        }
        triggered = false;
        Activity activity = ContextConstantUtils.getCurrentActivity();
        activity.startActivity(new Intent(activity, TalvizaActivity.class)
                .putExtra("smart_help_web_url", url)
                .putExtra("smart_help_is_faq", type));
    }

    /** The page showed: the delegate hears it once. */
    public void sendTriggeredSuccess(CGTalviZaViewType viewType) {
        if (!triggered) {
            triggered = true;
            log("help view shown: " + viewType);
            if (delegate != null) {
                delegate.onShowHelpViewCallback(null);
            }
        }
    }

    /** The view closed before its page showed: the delegate hears that it failed. */
    public void sendTriggeredFailedDefault(CGTalviZaViewType viewType) {
        if (!triggered) {
            triggered = true;
            log("help view closed before it showed: " + viewType);
            if (delegate != null) {
                CGError error = CGError.FailedToConnectToAccountServer;
                error.setExtra("the help page did not load");
                delegate.onShowHelpViewCallback(error);
            }
        }
    }

    public void closeView() {
        if (delegate != null) {
            delegate.onCloseCSView(null);
        }
        schedulePoll();
    }

    @Override
    public void setCustomTags(JsonObject tags) {
        customTags = tags == null ? new JsonObject() : tags;
    }

    @Override
    public void setDelegate(HelpViewDelegate delegate) {
        this.delegate = delegate;
    }

    /** Asks the unread_url for the user's unread count ({"status":1,"data":{"unread_count":n}}). */
    @Override
    public void requestUnreadMessageCount() {
        String url = config == null ? null : config.optString("unread_url");
        if (TextUtils.isEmpty(url)) {
            if (delegate != null) {
                delegate.onReceiveCSMessage(0, CGError.CGModuleNotInstall);
            }
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("game_id", ContextConstantUtils.getGameId());
        params.put("fpid", String.valueOf(CGTalvizaHelper.getInstance().mUid));
        params.put("device_id", getDeviceGuid());
        UrlRequestUtils.sendRequest(10, url, params, new ResultCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                if (delegate != null) {
                    delegate.onReceiveCSMessage(result.optInt("unread_count"), null);
                }
            }

            @Override
            public void onFail(CGError error) {
                if (delegate != null) {
                    delegate.onReceiveCSMessage(0, error);
                }
            }
        });
    }

    public void cancelPoll() {
        handler.removeCallbacks(poll);
    }

    private void schedulePoll() {
        cancelPoll();
        int seconds = config == null ? 0 : config.optInt("unread_poll_seconds");
        if (seconds > 0) {
            handler.postDelayed(poll, seconds * 1000L);
        }
    }

    private void loadLanguage() {
        String url = config == null ? null : config.optString("language_url");
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // before the game names its language, the device's
        String game = LanguageResourceUtils.getGameLanguageCode();
        String code = CGTalvizaHelper.getGameLang(TextUtils.isEmpty(game) ? SystemUtil.getLanguageCode() : game);
        LanguageResourceDownloadUtils.requestResourceMd5(url, code, "talviza",
                TalvizaLanguageModel.class, model -> {
                    if (model != null) {
                        languageModel = model;
                    }
                });
    }

    @Override
    public void netWorkConnection(boolean isAvailable) {
    }

    @Override
    public void destroy() {
        cancelPoll();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private static void log(String message) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.TALVIZA_MODULE)
                .logLevel(CGLog.LogLevel.d).logs(message).build());
    }
}
