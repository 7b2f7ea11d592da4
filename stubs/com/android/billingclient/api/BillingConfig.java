package com.android.billingclient.api;

/** Stand-in for Play Billing's BillingConfig (see BillingClient): the Play account's country. */
public class BillingConfig {
    private final String countryCode;

    BillingConfig(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryCode() {
        return countryCode;
    }
}
