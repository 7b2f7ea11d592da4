package com.caltanix.sdk.network.client;

import java.util.Map;

/**
 * Dynamic request context.
 */
public interface RequestContext {
    /**
     * The interface sets no null or format rule for these values.
     */
    String getEnvironment();
    String getGameId();
    String getUserId();
    String getLanguage();

    /**
     * Headers to apply.
     */
    Map<String, String> getHeaders();
}
