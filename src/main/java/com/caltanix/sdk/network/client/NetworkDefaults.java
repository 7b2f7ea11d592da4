/*
 * Shared constants: a 20-second request timeout, a JSON UTF-8 content type, and API version "1.0".
 */
package com.caltanix.sdk.network.client;

/**
 * Default values for network setup.
 */
public final class NetworkDefaults {

    public static final double REQUEST_TIMEOUT_SECONDS = 20;
    public static final String DEFAULT_CONTENT_TYPE = "application/json; charset=utf-8";
    public static final String DEFAULT_API_VERSION = "1.0";
}
