/*
 * Holds the SDK settings: environment, config endpoint and version, passport version and platform
 * type. They can come from the fluent Build class, from the production or sandbox factories, or
 * from selfFactory directly, and every one of these routes ends in selfFactory copying the five
 * values into a new object. The public fields stay mutable after construction. toJsonString writes
 * only the values that are set, leaving out nulls and empty strings.
 */
package com.caltanix.sdk;

import android.text.TextUtils;

import com.caltanix.sdk.proguardkeep.Proguard;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CGSettings implements Proguard {

    /**
     * Written to JSON lowercased with Locale.ROOT, so Sandbox becomes sandbox whatever the device
     * locale is.
     */
    public enum EnviromentType implements Proguard {
        Sandbox,
        Production,
        ;
    }

    /**
     * Written to JSON by its declared name with no case change, so android and official appear
     * exactly as spelled.
     */
    public enum PlatformType implements Proguard {
        android,
        official,
    }

    /**
     * Each setter stores its value and returns this, so calls can be chained. Fields that are
     * never set stay null and reach selfFactory as null.
     */
    public static class Build implements Proguard {

        public EnviromentType mEnviroment   = null;
        public String mConfigEndpoint       = null;
        public String mPassprotVersion      = null;
        public String mConfigVersion        = null;
        public PlatformType mPlatformType   = null;

        public Build setConfigEndPoint(String configEndpoint) {
            mConfigEndpoint  = configEndpoint;
            return this;
        }

        public Build setConfigVersion(String configVersion) {
            mConfigVersion  = configVersion;
            return this;
        }

        public Build setEnviroment(EnviromentType enviroment) {
            mEnviroment = enviroment;
            return this;
        }

        public Build setPassportVersion(String version) {
            mPassprotVersion = version;
            return this;
        }

        public Build setPlatformType(PlatformType platformType) {
            mPlatformType = platformType;
            return this;
        }

        /**
         * Each call makes a fresh CGSettings from the current field values, so later setter calls
         * don't change settings that were already built.
         */
        public CGSettings builder() {

            return selfFactory(mEnviroment, mConfigVersion, mPassprotVersion, mConfigEndpoint, mPlatformType);
        }

    }

    public String getConfigEndpoint() {
        return mConfigEndpoint;
    }

    public String getConfigVersion() {
        return mConfigVersion;
    }

    public EnviromentType getEnviroment() {
        return mEnviroment;
    }

    public String getPassprotVersion() {
        return mPassprotVersion;
    }

    public PlatformType getPlatformType() {
        return mPlatformType;
    }

    public EnviromentType mEnviroment   = null;
    public String mConfigVersion        = null;
    public String mPassprotVersion      = null;
    public String mConfigEndpoint       = null;
    public PlatformType mPlatformType   = null;

    /**
     * 工厂方法，产品环境。
     */
    public static CGSettings productionFactory() {

        // Only the environment is set; the other four values stay null and are left out of
        // toJsonString.
        return CGSettings.selfFactory(EnviromentType.Production, null, null, null, null);
    }

    /**
     * 工厂方法，沙盒环境（测试）。
     */
    public static CGSettings sandboxFactory() {

        return CGSettings.selfFactory(EnviromentType.Sandbox, null, null, null, null);
    }

    /**
     * 工厂方法， 这个方法会根据传入的参数生成一个CGSettings对象。参数允许空。
     */
    public static CGSettings selfFactory(EnviromentType mEnviroment, String mConfigVersion,String mPassprotVersion, String configEndPoint,PlatformType platformType) {

        // A new instance on every call, with the arguments copied into its public fields as given.
        CGSettings settings = new CGSettings();

        settings.mEnviroment      = mEnviroment;
        settings.mConfigVersion   = mConfigVersion;
        settings.mPassprotVersion = mPassprotVersion;
        settings.mConfigEndpoint  = configEndPoint;
        settings.mPlatformType    = platformType;

        return settings;
    }

    /**
     * Example: Production with config version 2 and the rest null gives
     * {"enviroment":"production","config_version":"2"}; note the key is spelled enviroment.
     */
    public String toJsonString(){
        JSONObject jsonObject = new JSONObject();

        try{

            if (mEnviroment != null) {
                jsonObject.put("enviroment",mEnviroment.name().toLowerCase(Locale.ROOT));
            }
            // TextUtils.isEmpty rejects both null and "", so an empty string never becomes a key.
            if (!TextUtils.isEmpty(mConfigVersion)) {
                jsonObject.put("config_version", mConfigVersion);
            }

            if (!TextUtils.isEmpty(mPassprotVersion)) {
                jsonObject.put("passport_version", mPassprotVersion);
            }

            if (!TextUtils.isEmpty(mConfigEndpoint)) {
                jsonObject.put("config_endpoint", mConfigEndpoint);
            }

            if (mPlatformType != null) {
                jsonObject.put("platform_type",mPlatformType.name());
            }
        } catch (JSONException e) {
            // On a JSONException the object built so far is still serialised and returned.
            e.printStackTrace();
        }

        return jsonObject.toString();
    }
}
