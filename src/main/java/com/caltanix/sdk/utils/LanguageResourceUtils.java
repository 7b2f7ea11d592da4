package com.caltanix.sdk.utils;

import android.content.Context;
import android.text.TextUtils;

import app.netconfig.RemoteUrlConfig;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.language.LanguageResourceDownloadUtils;
import com.caltanix.sdk.utils.language.model.StringBean;

import java.util.Locale;

/**
 * The game language and the SDK strings in it. The strings start as the app's string resources
 * (setDefaultResource) and are replaced by the language pack of the game language once it is
 * downloaded (requestResourceMd5).
 */
public class LanguageResourceUtils {
    private static final String LOG_TAG = "LanguageResourceUtils";
    /**
     * Module name the SDK string pack is stored under in the local database.
     */
    private static final String STRING_MODULE = CGBaseLogBean.CORE_MODULE;

    private static volatile String gameLanguageCode;
    private static volatile StringBean stringBean = new StringBean();
    private static volatile boolean resourceRequested = false;

    /**
     * Records the language the game runs in. Once the language pack has been asked for, a new
     * language asks for its own pack.
     */
    public static void setGameLanguage(SystemUtil.CGLanguage language) {
        String code = language == null ? null : language.toString();
        boolean changed = !TextUtils.equals(code, gameLanguageCode);
        gameLanguageCode = code;
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.TOOLS_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("setGameLanguage:" + code)
                .build());
        if (changed && resourceRequested) {
            requestResourceMd5();
        }
    }

    /**
     * The game language code, or the device's language code while the game has not set one.
     */
    public static String getGameLanguageCode() {
        String code = gameLanguageCode;
        return TextUtils.isEmpty(code) ? SystemUtil.getLanguageCode() : code;
    }

    /**
     * The device locale as a BCP 47 tag, e.g. "en-US".
     */
    public static String getDeviceLanguageTag() {
        return Locale.getDefault().toLanguageTag();
    }

    /**
     * The game language as a BCP 47 tag ("zh_TW" gives "zh-TW"); the device's while the game has
     * not set one.
     */
    public static String getGameLanguageTag() {
        String code = gameLanguageCode;
        if (TextUtils.isEmpty(code)) {
            return getDeviceLanguageTag();
        }
        return Locale.forLanguageTag(code.replace('_', '-')).toLanguageTag();
    }

    /**
     * A language code in the naming the game's languages use: Chinese as "zh-Hans" / "zh-Hant",
     * Indonesian's old code "in" as "id"; any other code as it is.
     */
    public static String getGameLang(String lang) {
        if (TextUtils.isEmpty(lang)) {
            return lang;
        }
        if (lang.equals("zh_CN") || lang.equals("zh-CN") || lang.contains("zh-Hans")) {
            return "zh-Hans";
        }
        if (lang.equals("zh_TW") || lang.equals("zh-TW") || lang.contains("zh-Hant")) {
            return "zh-Hant";
        }
        if (lang.equals("in")) {
            return "id";
        }
        return lang;
    }

    /**
     * Loads the default strings from the app's string resources.
     */
    public static void setDefaultResource() {
        Context context = ContextConstantUtils.getActiveContext();
        StringBean bean = new StringBean();
        bean.fp__account_login_welcome = ResourceUtils.getString(context, "fp__account_login_welcome");
        bean.setModel(STRING_MODULE);
        stringBean = bean;
    }

    /**
     * Asks for the string pack of the game language (the device language while the game has set
     * none) and uses it once it arrives. The base URL is the "languageResourceUrl" entry of the
     * URL config (RemoteUrlConfig, whose getter for that field is getLanguageResourceUrl).
     */
    public static void requestResourceMd5() {
        String baseUrl = RemoteUrlConfig.getLanguageResourceUrl();
        if (TextUtils.isEmpty(baseUrl)) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.TOOLS_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("requestResourceMd5: no language resource url")
                    .build());
            return;
        }
        resourceRequested = true;
        final String languageCode = getResourceLanguageCode();
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.TOOLS_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("requestResourceMd5:" + languageCode)
                .build());
        LanguageResourceDownloadUtils.requestResourceMd5(baseUrl, languageCode, STRING_MODULE, StringBean.class,
                new LanguageResourceDownloadUtils.LanguageCallback<StringBean>() {
                    @Override
                    public void callback(StringBean languageModel) {
                        if (languageModel == null) {
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.TOOLS_MODULE)
                                    .logLevel(CGLog.LogLevel.e)
                                    .logs("language pack of " + languageCode + " not loaded, keeping the current strings")
                                    .build());
                            return;
                        }
                        // a pack that arrives after the game switched language is not used
                        if (!TextUtils.equals(languageCode, getResourceLanguageCode())) {
                            return;
                        }
                        stringBean = languageModel;
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.TOOLS_MODULE)
                                .logLevel(CGLog.LogLevel.d)
                                .logs("language pack of " + languageCode + " in use")
                                .build());
                    }
                });
    }

    public static StringBean getStringBean() {
        return stringBean;
    }

    private static String getResourceLanguageCode() {
        String code = gameLanguageCode;
        if (TextUtils.isEmpty(code)) {
            code = SystemUtil.getLanguageCode();
        }
        return getGameLang(code);
    }
}
