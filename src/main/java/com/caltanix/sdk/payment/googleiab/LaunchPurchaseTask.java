package com.caltanix.sdk.payment.googleiab;

/**
 * Queued by ThroughCargoUploadListener once the payment server has made the order: starts Google's
 * purchase flow for its product, carrying the provider order id.
 */
class LaunchPurchaseTask implements Runnable {
    final ThroughCargoUploadListener upload;
    final String providerOrderId;

    LaunchPurchaseTask(ThroughCargoUploadListener upload, String providerOrderId) {
        this.upload = upload;
        this.providerOrderId = providerOrderId;
    }

    @Override
    public void run() {
        upload.helper.launchPurchase(upload.productId, providerOrderId);
    }
}
