/*
 * Holds the parameters for a Facebook share short link as a Gson JsonObject plus a request URL.
 * FacebookConfigBuilder seeds os, type, a data version of 2.0 and empty title, content and
 * payload, and its setters then write values unconditionally. Getters treat a missing key and a
 * JSON null alike and return "". isAvailable checks thirteen fields, leaves title, content and
 * payload unchecked, and prints the list of empty ones to standard output.
 */
package com.caltanix.sdk.shortlink.config;

import com.caltanix.sdk.shortlink.CGBuildShortLinkType;
import com.google.gson.JsonObject;

public class CGSLFacebookConfig extends CGShortLinkBaseConfig {
    /**
     * Keys used only by the share link. Their JSON names differ from the constant names: for
     * example, IMAGE_URL is written as img_url and ANDROID_MAIN_ACTIVITY as android_class.
     */
    public static final String FACEBOOK_APP_ID = "facebook_app_id";
    public static final String CONTENT = "content";
    public static final String TITLE = "title";
    public static final String IMAGE_URL="img_url";
    public static final String ANDROID_MAIN_ACTIVITY="android_class";
    public static final String IOS_SCHEMA_URL="ios_url";

    /**
     * Setters store values as given, with no empty check, so an empty string replaces an earlier
     * value. A null value is stored as JSON null, which the getters read as "".
     */
    public static class FacebookConfigBuilder {
        /**
         * build returns this instance itself, so later setter calls still change a config that has
         * already been built.
         */
        private CGSLFacebookConfig config = new CGSLFacebookConfig();

        /**
         * Seeding DATA_VERSION with "2.0" lets isAvailable pass that check when setDataVersion is
         * never called; calling it with "" or null makes the check fail. Title, content and
         * payload start as "", so those keys appear in the JSON even if they are never set.
         */
        public FacebookConfigBuilder(String url) {
            config.mJsonObject = new JsonObject();
            config.mJsonObject.addProperty("os", "android");
            config.mJsonObject.addProperty("type", "fbshare");
            config.mJsonObject.addProperty(DATA_VERSION, "2.0");
            config.mJsonObject.addProperty(TITLE, "");
            config.mJsonObject.addProperty(CONTENT, "");
            config.mJsonObject.addProperty(PAYLOAD, "");

            config.mRequestUrl = url;
        }

        /**
         * A later call for the same key overwrites the earlier value, including the seeded ""
         * defaults.
         */
        public FacebookConfigBuilder setTitle(String title) {
            config.mJsonObject.addProperty(TITLE, title);
            return this;
        }

        public FacebookConfigBuilder setContent(String content) {
            config.mJsonObject.addProperty(CONTENT, content);
            return this;
        }

        public FacebookConfigBuilder setPayload(String payload) {
            config.mJsonObject.addProperty(PAYLOAD, payload);
            return this;
        }

        public FacebookConfigBuilder setSenderId(String senderId) {
            config.mJsonObject.addProperty(SENDER_ID, senderId);
            return this;
        }

        public FacebookConfigBuilder setAppId(String appId) {
            config.mJsonObject.addProperty(APP_ID, appId);
            return this;
        }

        public FacebookConfigBuilder setDataVersion(String dataVersion) {
            config.mJsonObject.addProperty(DATA_VERSION, dataVersion);
            return this;
        }

        public FacebookConfigBuilder setGameId(String gameId) {
            config.mJsonObject.addProperty(GAME_ID, gameId);
            return this;
        }

        public FacebookConfigBuilder setBaseLink(String baseLink) {
            config.mJsonObject.addProperty(BASELINK, baseLink);
            return this;
        }

        public FacebookConfigBuilder setDomain(String domain) {
            config.mJsonObject.addProperty(DOMAIN, domain);
            return this;
        }

        public FacebookConfigBuilder setIosBundleId(String iosBundleId) {
            config.mJsonObject.addProperty(IOS_BUNDLE_ID, iosBundleId);
            return this;
        }

        public FacebookConfigBuilder setAppleAppStoreId(String appleAppId) {
            config.mJsonObject.addProperty(APP_STORE_ID, appleAppId);
            return this;
        }

        public FacebookConfigBuilder setAndroidPackageName(String packageName) {
            config.mJsonObject.addProperty(ANDROID_PACKAGE_NAME, packageName);
            return this;
        }


        public FacebookConfigBuilder setImageUrl(String imageUrl) {
            config.mJsonObject.addProperty(IMAGE_URL, imageUrl);
            return this;
        }

        public FacebookConfigBuilder setAndroidMainActivity(String androidMainActivity) {
            config.mJsonObject.addProperty(ANDROID_MAIN_ACTIVITY, androidMainActivity);
            return this;
        }

        public FacebookConfigBuilder setFacebookAppId(String facebookId) {
            config.mJsonObject.addProperty(FACEBOOK_APP_ID, facebookId);
            return this;
        }

        public FacebookConfigBuilder setIosSchemaUrl(String iosUrl) {
            config.mJsonObject.addProperty(IOS_SCHEMA_URL, iosUrl);
            return this;
        }

        public CGSLFacebookConfig build() {
            return config;
        }
    }

    /**
     * These getters check isJsonNull because the setters can store JSON null, and getAsString
     * would throw UnsupportedOperationException on it. A null value and an absent key therefore
     * both give "".
     */
    private String getGameId() {
        if (mJsonObject.has(GAME_ID) && !mJsonObject.get(GAME_ID).isJsonNull()) {
            return mJsonObject.get(GAME_ID).getAsString();
        }
        return "";
    }

    private String getDataVersion() {
        if (mJsonObject.has(DATA_VERSION) && !mJsonObject.get(DATA_VERSION).isJsonNull()) {
            return mJsonObject.get(DATA_VERSION).getAsString();
        }
        return "";
    }

    private String getAppId() {
        if (mJsonObject.has(APP_ID) && !mJsonObject.get(APP_ID).isJsonNull()) {
            return mJsonObject.get(APP_ID).getAsString();
        }
        return "";
    }

    /**
     * Unlike the Adjust builder, this builder has setters for the link fields, so these values
     * come from caller input.
     */
    @Override
    public String getBaseLink() {
        if (mJsonObject.has(BASELINK) && !mJsonObject.get(BASELINK).isJsonNull()) {
            return mJsonObject.get(BASELINK).getAsString();
        }
        return "";
    }

    @Override
    public String getDomain() {
        if (mJsonObject.has(DOMAIN) && !mJsonObject.get(DOMAIN).isJsonNull()) {
            return mJsonObject.get(DOMAIN).getAsString();
        }
        return "";
    }

    @Override
    public String getIosBundleId() {
        if (mJsonObject.has(IOS_BUNDLE_ID) && !mJsonObject.get(IOS_BUNDLE_ID).isJsonNull()) {
            return mJsonObject.get(IOS_BUNDLE_ID).getAsString();
        }
        return "";
    }

    @Override
    public String getAppleAppStoreId() {
        if (mJsonObject.has(APP_STORE_ID) && !mJsonObject.get(APP_STORE_ID).isJsonNull()) {
            return mJsonObject.get(APP_STORE_ID).getAsString();
        }
        return "";
    }

    @Override
    public String getAndroidPackageName() {
        if (mJsonObject.has(ANDROID_PACKAGE_NAME) && !mJsonObject.get(ANDROID_PACKAGE_NAME).isJsonNull()) {
            return mJsonObject.get(ANDROID_PACKAGE_NAME).getAsString();
        }
        return "";
    }

    @Override
    public String getPayLoad() {
        if (mJsonObject.has(PAYLOAD) && !mJsonObject.get(PAYLOAD).isJsonNull()) {
            return mJsonObject.get(PAYLOAD).getAsString();
        }
        return "";
    }

    @Override
    public String getSenderId() {
        if (mJsonObject.has(SENDER_ID) && !mJsonObject.get(SENDER_ID).isJsonNull()) {
            return mJsonObject.get(SENDER_ID).getAsString();
        }
        return "";
    }



    /**
     * The four share-only getters are private because only isAvailable reads them.
     */
    private String getImageUrl() {
        if (mJsonObject.has(IMAGE_URL) && !mJsonObject.get(IMAGE_URL).isJsonNull()) {
            return mJsonObject.get(IMAGE_URL).getAsString();
        }
        return "";
    }

    private String getAndroidMainActivity() {
        if (mJsonObject.has(ANDROID_MAIN_ACTIVITY) && !mJsonObject.get(ANDROID_MAIN_ACTIVITY).isJsonNull()) {
            return mJsonObject.get(ANDROID_MAIN_ACTIVITY).getAsString();
        }
        return "";
    }

    private String getFacebookAppId() {
        if (mJsonObject.has(FACEBOOK_APP_ID) && !mJsonObject.get(FACEBOOK_APP_ID).isJsonNull()) {
            return mJsonObject.get(FACEBOOK_APP_ID).getAsString();
        }
        return "";
    }

    private String getIosSchemaUrl() {
        if (mJsonObject.has(IOS_SCHEMA_URL) && !mJsonObject.get(IOS_SCHEMA_URL).isJsonNull()) {
            return mJsonObject.get(IOS_SCHEMA_URL).getAsString();
        }
        return "";
    }

    @Override
    public CGBuildShortLinkType getType() {
        return CGBuildShortLinkType.CGBuildShortLinkTypeFacebook;
    }

    @Override
    public String getParamsJson() {
        // Returns "" when mJsonObject is null, which is the case for an instance made with the
        // class's implicit public constructor instead of the builder.
        return null == mJsonObject ? "" : mJsonObject.toString();
    }

    @Override
    public String getRequestUrl() {
        return mRequestUrl;
    }

    @Override
    public boolean isAvailable(StringBuilder sb) {
        // A null sb is swapped for a local builder, so that caller learns only the boolean result.
        if (null == sb) {
            sb = new StringBuilder();
        }
        // Every check runs. sb names all empty fields in the order domain, BaseLink,
        // AppleAppStoreId, AndroidPackageName, IosBundleId, SenderId, AppId, DataVersion, GameId,
        // ImageUrl, AndroidMainActivity, FacebookAppId, IosSchemaUrl, each followed by a comma.
        boolean result = true;

        if (isEmpty(getDomain())) {
            sb.append("domain");
            sb.append(",");
            result = false;
        }
        if (isEmpty(getBaseLink())) {
            sb.append("BaseLink");
            sb.append(",");
            result = false;
        }
        if (isEmpty(getAppleAppStoreId())) {
            sb.append("AppleAppStoreId");
            sb.append(",");
            result = false;
        }
        if (isEmpty(getAndroidPackageName())) {
            sb.append("AndroidPackageName");
            sb.append(",");
            result = false;
        }
        if (isEmpty(getIosBundleId())) {
            sb.append("IosBundleId");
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

        // The share-specific fields are required too, so a config built without an image URL,
        // Android activity, Facebook app id or iOS schema URL fails.
        if (isEmpty(getImageUrl())) {
            sb.append("ImageUrl");
            sb.append(",");
            result = false;
        }
        if (isEmpty(getAndroidMainActivity())) {
            sb.append("AndroidMainActivity");
            sb.append(",");
            result = false;
        }
        if (isEmpty(getFacebookAppId())) {
            sb.append("FacebookAppId");
            sb.append(",");
            result = false;
        }
        if (isEmpty(getIosSchemaUrl())) {
            sb.append("IosSchemaUrl");
            sb.append(",");
            result = false;
        }

        // The list goes to System.out, not through LogUtil. For example, it prints
        // "ImageUrl,FacebookAppId,are lost!" when only those two are empty.
        if (!result) {
            sb.append("are lost!");
            System.out.println(sb.toString());
        }
        return result;
    }

}
