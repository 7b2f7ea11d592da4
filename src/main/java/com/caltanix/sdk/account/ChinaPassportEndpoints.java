/*
 * Picks the China passport client or server URL for a domain type. It returns the default from
 * RuntimeConstantsUtils unless the type is listed in customDomains and customBaseUrl is non-empty;
 * in that case it appends a path to the custom base. getRegionCode only forwards to
 * RegionProvider.
 */
package com.caltanix.sdk.account;

import android.text.TextUtils;

import netconfig.RegionProvider;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;

import java.util.ArrayList;
import java.util.List;

public class ChinaPassportEndpoints {

    private static List<String> customDomains = new ArrayList<>();
    private static String customBaseUrl = "";

    public static String getClientEndpoint(String domainType) {
        String defaultUrl = RuntimeConstantsUtils.getChinaPassportClientEndpoint();
        if (!isCustomDomain(domainType) || TextUtils.isEmpty(customBaseUrl)) {
            return defaultUrl;
        }
        // With base B the client URL is B + "/client_api.php?ver=" + chinaPassportVersion; the
        // server URL below gets no version query.
        return customBaseUrl + "/client_api.php?ver=" + RuntimeConstantsUtils.chinaPassportVersion;
    }

    public static String getServerEndpoint(String domainType) {
        String defaultUrl = RuntimeConstantsUtils.getChinaPassportServerEndpoint();
        if (!isCustomDomain(domainType) || TextUtils.isEmpty(customBaseUrl)) {
            return defaultUrl;
        }
        return customBaseUrl + "/server_api.php";
    }

    public static String getEndpoint(boolean server, String domainType) {
        return server ? getServerEndpoint(domainType) : getClientEndpoint(domainType);
    }

    public static String getRegionCode() {
        return RegionProvider.getRegionCode();
    }

    /**
     * A null or empty type, or a null or empty domain list, yields false, so the default URLs are
     * used.
     */
    public static boolean isCustomDomain(String domainType) {
        if (TextUtils.isEmpty(domainType)) {
            return false;
        }
        if (customDomains != null && customDomains.size() > 0) {
            return customDomains.contains(domainType);
        }
        return false;
    }
}
