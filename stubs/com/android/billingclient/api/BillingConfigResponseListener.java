package com.android.billingclient.api;

/** Stand-in for Play Billing's BillingConfigResponseListener (see BillingClient): the answer the store gives. */
public interface BillingConfigResponseListener {
    void onBillingConfigResponse(BillingResult billingResult, BillingConfig billingConfig);
}
