package com.caltanix.sdk.utils.language.model;

/**
 * Strings of the Talviza help screen, from the Talviza language pack.
 */
public class TalvizaLanguageModel extends BaseLanguageModel {
    private String retry;
    private String network_error;

    public String getRetry() {
        return retry;
    }

    public String getNetworkError() {
        return network_error;
    }
}
