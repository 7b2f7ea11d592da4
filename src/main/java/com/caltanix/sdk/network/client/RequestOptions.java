/*
 * Holds per-request settings as mutable public fields that fluent methods update in place. Headers
 * and cookies keep insertion order. A put with a null key or value is ignored, and repeating a key
 * replaces its value. Dedup is on by default; interceptors, auth and retry are on unless the
 * toggles below turn them off.
 */
package com.caltanix.sdk.network.client;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Per-request options consumed by {@link NetworkClient}.
 */
public final class RequestOptions {

    public final Map<String, String> headers = new LinkedHashMap<>();
    public final Map<String, String> cookies = new LinkedHashMap<>();
    public boolean dedupEnabled = true;
    public boolean interceptorsDisabled;
    public boolean authDisabled;
    public boolean retryDisabled;
    public NetworkUrl baseUrl;
    public Long timeoutMillis;
    public String cacheControl;

    public RequestOptions() {
    }

    public RequestOptions putCookie(String key, String value) {
        if (key != null && value != null) {
            // The null check means a header or cookie cannot be removed by putting a null value;
            // the map entry stays as it was.
            cookies.put(key, value);
        }
        return this;
    }

    public RequestOptions putHeader(String key, String value) {
        if (key != null && value != null) {
            headers.put(key, value);
        }
        return this;
    }

    public RequestOptions setBaseUrl(NetworkUrl value) {
        this.baseUrl = value;
        return this;
    }

    /**
     * Set a per-request cache-control header.
     */
    public RequestOptions setCacheControl(String value) {
        this.cacheControl = value;
        return this;
    }

    // Fluent dedup / retry / interceptor toggles

    public RequestOptions skipAllInterceptors() {
        // Turns off auth as well as interceptors, so one call disables both.
        authDisabled = true;
        interceptorsDisabled = true;
        return this;
    }

    public RequestOptions skipDedup() {
        dedupEnabled = false;
        return this;
    }

    public RequestOptions skipRetry() {
        retryDisabled = true;
        return this;
    }

}
