package com.android.billingclient.api;

/** Stand-in for Play Billing's ConsumeResponseListener (see BillingClient): the answer the store gives. */
public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
