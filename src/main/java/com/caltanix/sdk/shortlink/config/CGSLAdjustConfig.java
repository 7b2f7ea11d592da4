/*
 * Holds the request parameters for an Adjust-type short link as a Gson JsonObject plus a separate
 * request URL. The nested builder seeds the object with os and type entries, and each of its
 * setters adds one key only when the value is non-empty, so null and "" both leave the key out.
 * Getters read the keys back and return "" for missing ones. getParamsJson serializes the whole
 * object, and isAvailable reports which of five required fields are empty and logs them as an
 * error.
 */
package com.caltanix.sdk.shortlink.config;

import strings.decode.StringTable;

import android.text.TextUtils;

import com.caltanix.sdk.shortlink.CGBuildShortLinkType;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.google.gson.JsonObject;

public class CGSLAdjustConfig extends CGShortLinkBaseConfig {
    /**
     * JSON keys written by the builder and read by the matching getters; they become field names
     * in the getParamsJson output.
     */
    public static final String TRACKING_CODE_ANDROID = "adjust_trace_code_android";
    public static final String TRACKING_CODE_IOS = "adjust_trace_code_ios";
    public static final String ADGROUP = "adgroup";
    public static final String CAMPAIGN = "campaign";
    public static final String CREATIVE = "creative";
    public static final String SCENE = "scene";

    /**
     * Tag passed to the error log that isAvailable writes when required fields are missing.
     */
    protected static final String LOG_TAG = "CGSLAdjustConfig";

    /**
     * Private, so instances come only from AdjustConfigBuilder, whose constructor always installs
     * a JsonObject before any getter can run.
     */
    private CGSLAdjustConfig() {}

    public static class AdjustConfigBuilder {
        /**
         * One config per builder. build returns this same instance, not a copy, so setter calls
         * made after build still change the returned config.
         */
        private CGSLAdjustConfig config = new CGSLAdjustConfig();

        /**
         * The url goes to mRequestUrl, not into the JSON, so it never appears in getParamsJson. A
         * null url is accepted here and is caught only by isAvailable.
         */
        public AdjustConfigBuilder(String url) {
            config.mJsonObject = new JsonObject();
            config.mJsonObject.addProperty("os", "android");
            config.mJsonObject.addProperty("type", "adjust");
            config.mRequestUrl = url;
        }

        /**
         * Each setter skips null and empty values through TextUtils.isEmpty, so a call with ""
         * keeps any earlier value. A repeat call with a new non-empty value replaces the old one,
         * because addProperty overwrites an existing key.
         */
        public AdjustConfigBuilder setAdgroup(String adgroup) {
            if (!TextUtils.isEmpty(adgroup)) {
                config.mJsonObject.addProperty(CGSLAdjustConfig.ADGROUP, adgroup);
            }
            return this;
        }

        public AdjustConfigBuilder setAppId(String appId) {
            if (!TextUtils.isEmpty(appId)) {
                config.mJsonObject.addProperty(APP_ID, appId);
            }
            return this;
        }

        public AdjustConfigBuilder setCampaign(String campaign) {
            if (!TextUtils.isEmpty(campaign)) {
                config.mJsonObject.addProperty(CGSLAdjustConfig.CAMPAIGN, campaign);
            }
            return this;
        }

        public AdjustConfigBuilder setCreative(String creative) {
            if (!TextUtils.isEmpty(creative)) {
                config.mJsonObject.addProperty(CGSLAdjustConfig.CREATIVE, creative);
            }
            return this;
        }

        public AdjustConfigBuilder setDataVersion(String dataVersion) {
            if (!TextUtils.isEmpty(dataVersion)) {
                config.mJsonObject.addProperty(DATA_VERSION, dataVersion);
            }
            return this;
        }

        public AdjustConfigBuilder setGameId(String gameId) {
            if (!TextUtils.isEmpty(gameId)) {
                config.mJsonObject.addProperty(GAME_ID, gameId);
            }
            return this;
        }

        public AdjustConfigBuilder setPayload(String payload) {
            if (!TextUtils.isEmpty(payload)) {
                config.mJsonObject.addProperty(PAYLOAD, config.isEmpty(payload) ? "" : payload);
            }
            return this;
        }

        public AdjustConfigBuilder setScene(String scene) {
            if (!TextUtils.isEmpty(scene)) {
                config.mJsonObject.addProperty(CGSLAdjustConfig.SCENE, scene);
            }
            return this;
        }

        public AdjustConfigBuilder setSenderId(String senderId) {
            if (!TextUtils.isEmpty(senderId)) {
                config.mJsonObject.addProperty(SENDER_ID, senderId);
            }
            return this;
        }

        /**
         * Android and iOS tracker codes use separate keys, so both can appear together in the
         * serialized parameters.
         */
        public AdjustConfigBuilder setTrackerAndroid(String tracker) {
            if (!TextUtils.isEmpty(tracker)) {
                config.mJsonObject.addProperty(CGSLAdjustConfig.TRACKING_CODE_ANDROID, tracker);
            }
            return this;
        }

        public AdjustConfigBuilder setTrackerIOS(String tracker) {
            if (!TextUtils.isEmpty(tracker)) {
                config.mJsonObject.addProperty(CGSLAdjustConfig.TRACKING_CODE_IOS, tracker);
            }
            return this;
        }

        public CGSLAdjustConfig build() {
            return config;
        }
    }

    /**
     * The builder never stores null, so the Adjust getters call getAsString without a JsonNull
     * check; a missing key yields "".
     */
    private String getGameId() {
        if (mJsonObject.has(GAME_ID)) {
            return mJsonObject.get(GAME_ID).getAsString();
        }
        return "";
    }

    private String getDataVersion() {
        if (mJsonObject.has(DATA_VERSION)) {
            return mJsonObject.get(DATA_VERSION).getAsString();
        }
        return "";
    }

    private String getAppId() {
        if (mJsonObject.has(APP_ID)) {
            return mJsonObject.get(APP_ID).getAsString();
        }
        return "";
    }

    /**
     * No builder setter writes BASELINK, DOMAIN, IOS_BUNDLE_ID, APP_STORE_ID or
     * ANDROID_PACKAGE_NAME, so these overrides return "" unless the public mJsonObject is edited
     * directly.
     */
    @Override
    public String getBaseLink() {
        if (mJsonObject.has(BASELINK)) {
            return mJsonObject.get(BASELINK).getAsString();
        }
        return "";
    }

    @Override
    public String getDomain() {
        if (mJsonObject.has(DOMAIN)) {
            return mJsonObject.get(DOMAIN).getAsString();
        }
        return "";
    }

    @Override
    public String getIosBundleId() {
        if (mJsonObject.has(IOS_BUNDLE_ID)) {
            return mJsonObject.get(IOS_BUNDLE_ID).getAsString();
        }
        return "";
    }

    @Override
    public String getAppleAppStoreId() {
        if (mJsonObject.has(APP_STORE_ID)) {
            return mJsonObject.get(APP_STORE_ID).getAsString();
        }
        return "";
    }

    @Override
    public String getAndroidPackageName() {
        if (mJsonObject.has(ANDROID_PACKAGE_NAME)) {
            return mJsonObject.get(ANDROID_PACKAGE_NAME).getAsString();
        }
        return "";
    }

    @Override
    public String getPayLoad() {
        if (mJsonObject.has(PAYLOAD)) {
            return mJsonObject.get(PAYLOAD).getAsString();
        }
        return "";
    }

    @Override
    public String getSenderId() {
        if (mJsonObject.has(SENDER_ID)) {
            return mJsonObject.get(SENDER_ID).getAsString();
        }
        return "";
    }

    public String getTrackerAndroid() {
        if (mJsonObject.has(CGSLAdjustConfig.TRACKING_CODE_ANDROID)) {
            return mJsonObject.get(CGSLAdjustConfig.TRACKING_CODE_ANDROID).getAsString();
        }
        return "";
    }

    public String getTrackerIOS() {
        if (mJsonObject.has(CGSLAdjustConfig.TRACKING_CODE_IOS)) {
            return mJsonObject.get(CGSLAdjustConfig.TRACKING_CODE_IOS).getAsString();
        }
        return "";
    }

    public String getAdgroup() {
        if (mJsonObject.has(CGSLAdjustConfig.ADGROUP)) {
            return mJsonObject.get(CGSLAdjustConfig.ADGROUP).getAsString();
        }
        return "";
    }

    public String getCreative() {
        if (mJsonObject.has(CGSLAdjustConfig.CREATIVE)) {
            return mJsonObject.get(CGSLAdjustConfig.CREATIVE).getAsString();
        }
        return "";
    }

    public String getCampaign() {
        // The key comes from a StringTable lookup made on every call, not from the CAMPAIGN
        // constant.
        String key = StringTable.get(385);
        if (mJsonObject.has(key)) {
            return mJsonObject.get(key).getAsString();
        }
        return "";
    }

    public String getScene() {
        if (mJsonObject.has(CGSLAdjustConfig.SCENE)) {
            return mJsonObject.get(CGSLAdjustConfig.SCENE).getAsString();
        }
        return "";
    }

    @Override
    public CGBuildShortLinkType getType() {
        return CGBuildShortLinkType.CGBuildShortLinkTypeAdjust;
    }

    @Override
    public String getParamsJson() {
        // Serializes every stored entry, including the seeded os and type. For example, after only
        // setAppId("a1") the result is {"os":"android","type":"adjust","app_id":"a1"}.
        return mJsonObject.toString();
    }

    @Override
    public String getRequestUrl() {
        return mRequestUrl;
    }

    @Override
    public boolean isAvailable(StringBuilder sb) {
        // A null sb is replaced by a local builder, so that caller gets only the boolean and the
        // log line. A supplied sb receives the list of missing fields, appended after any text it
        // already holds.
        if (null == sb) {
            sb = new StringBuilder();
        }
        // All five checks run even after one fails, so the message lists every missing field, not
        // only the first.
        boolean result = true;

        // sdk信息
        if (isEmpty(getRequestUrl())) {
            sb.append("RequestUrl");
            sb.append(",");
            result = false;
        }
        if (isEmpty(getSenderId())) {
            sb.append("SenderId");
            sb.append(",");
            result = false;
        }
        if (isEmpty(getAppId())) {
            sb.append("AppId");
            sb.append(",");
            result = false;
        }
        if (isEmpty(getDataVersion())) {
            sb.append("DataVersion");
            sb.append(",");
            result = false;
        }
        if (isEmpty(getGameId())) {
            sb.append("GameId");
            sb.append(",");
            result = false;
        }

        // With SenderId and GameId missing, sb holds "SenderId,GameId,are lost!". The logged text
        // is then "Missing required parametersSenderId,GameId,are lost!", because the format
        // string adds no separator.
        if (!result) {
            sb.append("are lost!");
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.TOOLS_MODULE)
                    .methodName("isAvailable").logLevel(CGLog.LogLevel.e)
                    .logs(String.format("Missing required parameters%s", sb) ).build());
        }
        return result;
    }
}
