package com.caltanix.sdk.utils;

import android.net.Uri;
import android.text.TextUtils;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.proguardkeep.Proguard;

import bidata.BiDataInfo;

/**
 * What install decided for this run: the environment, the platform, the config endpoint (the
 * packaged RemoteUrlConfig value, then the host the CDN bootstrap chose), its backup from the game,
 * and the config and passport versions.
 */
public class RuntimeConstantsUtils implements Proguard {

    public static final String ENVIRONMENT_PRODUCTION = "production";
    public static final String ENVIRONMENT_SANDBOX = "sandbox";

    private static String environment = ENVIRONMENT_SANDBOX;
    private static String platform = ContextConstantUtils.PLATFORM;
    private static String configVersion;
    private static String passportVersion;
    private static String configEndpoint;
    private static String configEndpointBackup;
    private static boolean useBackup;
    private static String passportClientEndpoint;
    private static BiDataInfo biDataInfo;
    public static String chinaPassportVersion;

    public static String getEnvironment() {
        return environment;
    }

    public static void setEnvironment(String environment) {
        RuntimeConstantsUtils.environment = environment;
    }

    public static boolean isProduction() {
        return ENVIRONMENT_PRODUCTION.equals(environment);
    }

    public static String getPlatform() {
        return platform;
    }

    public static void setPlatform(String platform) {
        RuntimeConstantsUtils.platform = platform;
    }

    public static String getConfigVersion() {
        return configVersion;
    }

    public static void setConfigVersion(String configVersion) {
        RuntimeConstantsUtils.configVersion = configVersion;
    }

    public static void setPassportVersion(String passportVersion) {
        RuntimeConstantsUtils.passportVersion = passportVersion;
        RuntimeConstantsUtils.chinaPassportVersion = passportVersion;
    }

    /**
     * The config endpoint of the run; the environment it was chosen for is the current one.
     */
    public static String getConfigEndpoint(String environment) {
        return configEndpoint;
    }

    public static void setConfigEndpoint(String configEndpoint) {
        RuntimeConstantsUtils.configEndpoint = configEndpoint;
    }

    public static String getConfigEndpointBackup() {
        return configEndpointBackup;
    }

    public static void setConfigEndpointBackup(String configEndpointBackup) {
        RuntimeConstantsUtils.configEndpointBackup = configEndpointBackup;
    }

    public static boolean isUseBackup() {
        return useBackup;
    }

    public static void setUseBackup(boolean useBackup) {
        RuntimeConstantsUtils.useBackup = useBackup;
    }

    /**
     * The root ("scheme://host/") of the config endpoint in use, or "" before there is one.
     */
    public static String getConfigFPCSDomain() {
        String endpoint = useBackup ? configEndpointBackup : configEndpoint;
        if (TextUtils.isEmpty(endpoint)) {
            return "";
        }
        Uri uri = Uri.parse(endpoint);
        return uri.getScheme() + "://" + uri.getEncodedAuthority() + "/";
    }

    public static String getPassportClientEndpoint() {
        return passportClientEndpoint;
    }

    public static void setPassportClientEndpoint(String passportClientEndpoint) {
        RuntimeConstantsUtils.passportClientEndpoint = passportClientEndpoint;
    }

    /**
     * The config names one passport address (passport_client_new_api_endpoint or the first of
     * mobile_domain_list); server-side calls such as check_session go there too.
     */
    public static String getPassportServerEndpoint() {
        return passportClientEndpoint;
    }

    public static String getChinaPassportClientEndpoint() {
        return passportClientEndpoint;
    }

    public static String getChinaPassportServerEndpoint() {
        return passportClientEndpoint;
    }

    public static String getLanguageCode() {
        return SystemUtil.getLanguageCode();
    }

    /**
     * The BI module's settings of the run (tag, key, data version, collector), or null before the
     * module is initialized.
     */
    public static BiDataInfo getBiDataInfo() {
        return biDataInfo;
    }

    public static void setBiDataInfo(BiDataInfo biDataInfo) {
        RuntimeConstantsUtils.biDataInfo = biDataInfo;
    }
}
