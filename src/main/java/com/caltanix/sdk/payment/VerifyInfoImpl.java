package com.caltanix.sdk.payment;

import android.text.TextUtils;

import java.util.List;

/**
 * Checks product ids before they are sent to a store or the payment server.
 */
public class VerifyInfoImpl {

    /**
     * Removes, in place, the ids that name no product: null, empty or blank entries (a JSON null in
     * the game's list arrives as a null entry). A null list is left as it is.
     */
    public static void filterProductIds(List<String> productIds) {
        if (productIds == null) {
            return;
        }
        for (int i = productIds.size() - 1; i >= 0; i--) {
            String id = productIds.get(i);
            if (id == null || TextUtils.isEmpty(id.trim())) {
                productIds.remove(i);
            }
        }
    }
}
