package com.android.billingclient.api;

/** Stand-in for Play Billing's GetBillingConfigParams (see BillingClient): it carries nothing. */
public class GetBillingConfigParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        public GetBillingConfigParams build() {
            return new GetBillingConfigParams();
        }
    }
}
