/*
 * Defines the payment side of a media channel: starting a payment from order params, querying
 * product details and unfinished orders, and supplying extra payment data. The refund page is
 * optional and off by default.
 */
package com.caltanix.sdk.mediachannel.protocal;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.mediachannel.bean.CGMediaChPayOrderParams;

import java.util.HashMap;
import java.util.List;

public abstract class CGAbstractMediaChPay {

    public abstract String mediaName();

    public abstract int mediaId();

    public abstract void payMedia(CGMediaChPayOrderParams params);

    public abstract void queryProductIdDetail(List<String> productId, CGCallback _callback);

    public abstract void queryIncompleteOrders(final CGCallback _callback);

    public abstract HashMap<String, String> payExtr();

    public abstract boolean hasInitialized();

    public boolean needShowRefundPage() {
        return false;
    }

    /**
     * Do not override this method if media channel does not support refund page.
     */
    public void showRefundPage(CGRefundCallback callback) {
        // Without an override, a non-null callback gets a not-implemented error carrying an
        // explanatory extra, and a null callback means nothing happens.
        if (null != callback) {
            CGError cgError = CGError.CGMethodNotImplemented;
            cgError.setExtra("current media channel not support refund page");
            callback.onRefundPageFail(cgError);
        }
    }
}
