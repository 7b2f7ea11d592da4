package com.caltanix.sdk.payment.googleiab;

/**
 * Queued by CGGoogleiabHelper$9 once the payment server has made the order: starts Google's
 * purchase flow for its product, carrying the provider order id.
 */
class CGGoogleiabHelper$9$1 implements Runnable {
    final CGGoogleiabHelper$9 upload;
    final String providerOrderId;

    CGGoogleiabHelper$9$1(CGGoogleiabHelper$9 upload, String providerOrderId) {
        this.upload = upload;
        this.providerOrderId = providerOrderId;
    }

    @Override
    public void run() {
        upload.helper.launchPurchase(upload.productId, providerOrderId);
    }
}
