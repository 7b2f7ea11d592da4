/*
 * Holds the parameters for a Firebase-type short link as a Gson JsonObject plus a request URL. The
 * builder seeds os and type. It turns a null or empty payload or link field (base link, domain,
 * iOS bundle id, App Store id, Android package) into "", and stores the identity fields as given.
 * Getters return "" for absent keys, and isAvailable requires nine fields to be non-empty and
 * prints any missing ones to standard output.
 */
package com.caltanix.sdk.shortlink.config;

import com.caltanix.sdk.shortlink.CGBuildShortLinkType;
import com.google.gson.JsonObject;

public class CGSLFirebaseConfig extends CGShortLinkBaseConfig {
    protected static final String LOG_TAG = "CGSLFirebaseConfig";

    /**
     * Private, so every instance comes from FirebaseConfigBuilder and has a non-null JsonObject.
     */
    private CGSLFirebaseConfig() {}

    public static class FirebaseConfigBuilder {
        /**
         * build returns this same instance, so setter calls made after build still change it.
         */
        private CGSLFirebaseConfig config = new CGSLFirebaseConfig();

        /**
         * Only os and type are seeded. Unlike the Facebook builder, there is no data version
         * default, so setDataVersion must be called for isAvailable to pass.
         */
        public FirebaseConfigBuilder(String url) {
            config.mJsonObject = new JsonObject();
            config.mJsonObject.addProperty("os", "android");
            config.mJsonObject.addProperty("type", "firebase");
            config.mRequestUrl = url;
        }

        /**
         * Both null and "" become "", so the payload key always holds a string. This is why
         * getPayLoad reads it without a JsonNull check.
         */
        public FirebaseConfigBuilder setPayload(String payload) {
            config.mJsonObject.addProperty(PAYLOAD, config.isEmpty(payload) ? "" : payload);
            return this;
        }

        /**
         * Sender, app, data version and game id are stored as given. A null becomes JSON null,
         * which the getters read as "".
         */
        public FirebaseConfigBuilder setSenderId(String senderId) {
            config.mJsonObject.addProperty(SENDER_ID, senderId);
            return this;
        }

        public FirebaseConfigBuilder setAppId(String appId) {
            config.mJsonObject.addProperty(APP_ID, appId);
            return this;
        }

        public FirebaseConfigBuilder setDataVersion(String dataVersion) {
            config.mJsonObject.addProperty(DATA_VERSION, dataVersion);
            return this;
        }

        public FirebaseConfigBuilder setGameId(String gameId) {
            config.mJsonObject.addProperty(GAME_ID, gameId);
            return this;
        }

        /**
         * Turning null into "" keeps a string under the key. isAvailable still flags "" as empty,
         * so this changes the JSON value but not the validation result.
         */
        public FirebaseConfigBuilder setBaseLink(String baseLink) {
            config.mJsonObject.addProperty(BASELINK, config.isEmpty(baseLink) ? "" : baseLink);
            return this;
        }

        public FirebaseConfigBuilder setDomain(String domain) {
            config.mJsonObject.addProperty(DOMAIN, config.isEmpty(domain) ? "" : domain);
            return this;
        }

        public FirebaseConfigBuilder setIosBundleId(String iosBundleId) {
            config.mJsonObject.addProperty(IOS_BUNDLE_ID, config.isEmpty(iosBundleId) ? "" : iosBundleId);
            return this;
        }

        public FirebaseConfigBuilder setAppleAppStoreId(String appleAppId) {
            config.mJsonObject.addProperty(APP_STORE_ID, config.isEmpty(appleAppId) ? "" : appleAppId);
            return this;
        }

        public FirebaseConfigBuilder setAndroidPackageName(String androidPkg) {
            config.mJsonObject.addProperty(ANDROID_PACKAGE_NAME, config.isEmpty(androidPkg) ? "" : androidPkg);
            return this;
        }

        public CGSLFirebaseConfig build() {
            return config;
        }
    }

    /**
     * Getters for the fields stored as given check isJsonNull, because their setters can store
     * JSON null and getAsString would throw on it.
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

    @Override
    public String getBaseLink() {
        // No JsonNull check here because setBaseLink and the other link setters only ever store
        // strings.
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
        if (mJsonObject.has(SENDER_ID) && !mJsonObject.get(SENDER_ID).isJsonNull()) {
            return mJsonObject.get(SENDER_ID).getAsString();
        }
        return "";
    }

    @Override
    public CGBuildShortLinkType getType() {
        return CGBuildShortLinkType.CGBuildShortLinkTypeFirebase;
    }

    @Override
    public String getParamsJson() {
        // Serializes all entries. For example, after only setPayload(null) the result is
        // {"os":"android","type":"firebase","payload":""}.
        return mJsonObject.toString();
    }

    @Override
    public String getRequestUrl() {
        return mRequestUrl;
    }

    @Override
    public boolean isAvailable(StringBuilder sb) {
        // A null sb is replaced locally, so that caller gets only the boolean.
        if (null == sb) {
            sb = new StringBuilder();
        }
        // All nine checks run, so sb lists every empty field in order, each followed by a comma,
        // e.g. "AppId,GameId," before the suffix.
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

        // The suffix and output go to System.out, with no log tag or level.
        if (!result) {
            sb.append("are lost!");
            System.out.println(sb.toString());
        }
        return result;
    }
}
