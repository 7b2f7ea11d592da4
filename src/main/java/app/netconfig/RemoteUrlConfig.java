/*
 * Parses a JSON document of service URLs with Gson and copies each value into static fields, which
 * the getters then expose. load also forwards the config endpoint to RuntimeConstantsUtils. Every
 * getter returns null until a load succeeds.
 */
package app.netconfig;

import android.text.TextUtils;

import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.google.gson.Gson;

public class RemoteUrlConfig {
    private static String privacyPolicyUrl;
    private static String termsOfServiceUrl;
    private static String languageResourceUrl;
    private static String csLanguageResourceUrl;
    private static String countryCodeMappingUrl;
    private static String fpcsDomainUrl;
    private static String fpcsBackupDomainUrl;
    private static String fpcsConfigUrl;
    private static String pushEventReportUrl;
    private static String currentTimestampRequestUrl;
    private static String androidScheme;

    public static String getCsLanguageResourceUrl() {
        return csLanguageResourceUrl;
    }

    public static String getCurrentTimestampRequestUrl() {
        return currentTimestampRequestUrl;
    }

    public static String getFpcsBackupDomainUrl() {
        return fpcsBackupDomainUrl;
    }

    public static String getFpcsDomainUrl() {
        return fpcsDomainUrl;
    }

    public static String getLanguageResourceUrl() {
        return languageResourceUrl;
    }

    public static String getPushEventReportUrl() {
        return pushEventReportUrl;
    }

    /**
     * 当前时间戳请求url
     */
    public static boolean isCurrentTimestampUrl(String url) {
        if (TextUtils.isEmpty(url)) return false;
        return url.equals(currentTimestampRequestUrl);
    }

    public static void load(String configJson) {
        // Null or empty input returns early and keeps the values from any earlier load. Malformed
        // JSON is not caught, so the Gson exception reaches the caller.
        if (configJson == null || configJson.isEmpty()) return;

        Gson gson = new Gson();
        RemoteUrlConfigData configData = gson.fromJson(configJson, RemoteUrlConfigData.class);

        // Gson yields null for input such as the JSON literal null or whitespace only; in that
        // case earlier values are also kept.
        if (configData == null) return;

        // Every field is overwritten, even when its key is absent from the JSON. For example,
        // {"fpcsDomainUrl":"a"} sets fpcsDomainUrl to "a" and resets every other URL to null.
        privacyPolicyUrl = configData.privacyPolicyUrl;
        termsOfServiceUrl = configData.termsOfServiceUrl;
        languageResourceUrl = configData.languageResourceUrl;
        csLanguageResourceUrl = configData.csLanguageResourceUrl;
        countryCodeMappingUrl = configData.countryCodeMappingUrl;
        fpcsDomainUrl = configData.fpcsDomainUrl;
        fpcsBackupDomainUrl = configData.fpcsBackupDomainUrl;
        pushEventReportUrl = configData.pushEventReportUrl;
        currentTimestampRequestUrl = configData.currentTimestampRequestUrl;
        androidScheme = configData.androidScheme;

        fpcsConfigUrl = configData.fpcsConfigUrl;
        RuntimeConstantsUtils.setConfigEndpoint(configData.fpcsConfigUrl);
    }

    /**
     * Gson maps JSON keys to these fields by their exact names, so renaming a field changes which
     * key it reads.
     */
    public static class RemoteUrlConfigData {
        public String privacyPolicyUrl;
        public String termsOfServiceUrl;
        public String languageResourceUrl;
        public String csLanguageResourceUrl;
        public String countryCodeMappingUrl;
        public String fpcsDomainUrl;
        public String fpcsBackupDomainUrl;
        public String pushEventReportUrl;
        public String currentTimestampRequestUrl;
        public String fpcsConfigUrl;
        public String androidScheme;
    }
}
