/*
 * Receives the three outcomes of showing a refund page: shown, closed, or failed with an error.
 */
package com.caltanix.sdk.mediachannel.protocal;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.proguardkeep.Proguard;

public interface CGRefundCallback extends Proguard {
    void onRefundPageClosed();

    void onRefundPageFail(CGError cgError);

    void onRefundPageShown();
}
