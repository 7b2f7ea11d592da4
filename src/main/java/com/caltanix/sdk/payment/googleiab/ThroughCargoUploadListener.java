/*
 * Receives the result of uploading through cargo for one Google Play purchase, using the product
 * and role details captured at construction. Each outcome reports a process event through the
 * helper. Only success continues the purchase: it stores the returned data as the static
 * providerId, tells the delegate the order ID is ready, then queues a LaunchPurchaseTask with that
 * same data.
 */
package com.caltanix.sdk.payment.googleiab;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.payment.CGPayment;

class ThroughCargoUploadListener implements CGPayment.ThroughCargoUploadCallback {
    final CGGoogleiabHelper helper;
    final String productId;
    final String productName;
    final String roleId;
    final String serverId;

    ThroughCargoUploadListener(CGGoogleiabHelper helper, String productId, String productName, String roleId, String serverId) {
        this.helper = helper;
        this.productId = productId;
        this.productName = productName;
        this.roleId = roleId;
        this.serverId = serverId;
    }

    @Override
    public void fail(CGError aErrCode) {
        // Failure sends an empty string in the data slot and stops here, so no purchase task is
        // queued.
        this.helper.sendProcessParams("payment-upload_throughCargo-fail", this.productId, this.productName, "", this.roleId, this.serverId, CGPayment.PaymentClickType.normal, "", null);
    }

    @Override
    public void success(String data) {
        this.helper.sendProcessParams("payment-upload_throughCargo-succ", this.productId, this.productName, data, this.roleId, this.serverId, CGPayment.PaymentClickType.normal, "", null);
        // This is set before the task is queued, so the task can read the new provider ID.
        CGGoogleiabHelper.providerId = data;
        this.helper.mCGPayment.sendResultToDelegate(CGPayment.ResultType.ONCREATEORDERIDCOMPLETE, this.productId, data, this.productName);
        this.helper.mCGPayment.addThreadPool(new LaunchPurchaseTask(this, data));
    }
}
