/*
 * Holds the create-order reply, made of the provider's order id and the cashier link, with keys
 * bound through JsonFieldName, and a toString that prints both values.
 */
package com.caltanix.sdk.payment.webpaycashier.model.response;

import com.caltanix.sdk.proguardkeep.Proguard;

import serialization.JsonFieldName;

public class CreateOrderResponse implements Proguard {
    @JsonFieldName("provider_order_id")
    public String providerOrderId;
    @JsonFieldName("cashier_link")
    public String cashierLink;

    // toString 方法
    @Override
    public String toString() {
        return "CreateOrderResponse{" +
                "providerOrderId=" + providerOrderId +
                ", cashierLink='" + cashierLink + '\'' +
                '}';
    }

}
