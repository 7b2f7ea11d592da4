/*
 * Defines the JSON key names, the request URL and the parameter object that every short-link
 * config carries, along with the contract each config type fills in. Subclass builders write into
 * mJsonObject and mRequestUrl, and getters read back from them. isAvailable uses isEmpty to decide
 * which required fields are missing.
 */
package com.caltanix.sdk.shortlink.config;

import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.shortlink.CGBuildShortLinkType;
import com.google.gson.JsonObject;

public abstract class CGShortLinkBaseConfig implements Proguard {
    /**
     * Several values differ from the constant names, such as BASELINK written as deep_link and
     * DOMAIN as host, so search by value when matching the serialized JSON.
     */
    public static final String APP_ID = "app_id";
    public static final String BASELINK = "deep_link";
    public static final String DOMAIN = "host";
    public static final String IOS_BUNDLE_ID = "ios_bundle_id";
    public static final String DATA_VERSION = "data_version";
    public static final String GAME_ID = "game_id";
    public static final String APP_STORE_ID = "app_store_id";
    public static final String ANDROID_PACKAGE_NAME = "package_name";
    public static final String PAYLOAD = "payload";
    public static final String SENDER_ID = "sender_id";

    /**
     * Null until a builder sets it. It is kept outside the JSON object, so it is not part of
     * getParamsJson.
     */
    protected String mRequestUrl = null;
    /**
     * Public and mutable, so code outside the builders can add or replace entries.
     */
    public JsonObject mJsonObject = null;

    public abstract String getDomain();
    public abstract String getBaseLink();
    public abstract String getRequestUrl();
    public abstract String getIosBundleId();
    public abstract String getAppleAppStoreId();
    public abstract String getAndroidPackageName();
    public abstract String getPayLoad();
    public abstract String getSenderId();
    public abstract CGBuildShortLinkType getType();
    public abstract String getParamsJson();

    /**
     * Returns false when any required field is empty; implementations append the names of the
     * missing fields to sb, comma separated.
     */
    public abstract boolean isAvailable(StringBuilder sb);

    /**
     * Only null and "" count as empty, so whitespace such as " " passes as a value.
     */
    protected boolean isEmpty(String value) {
        return null == value || "".equals(value);
    }
}
