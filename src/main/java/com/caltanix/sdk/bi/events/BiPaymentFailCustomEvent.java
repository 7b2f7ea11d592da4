/*
 * Builds a payment_fail event tagged Custom rather than Core, carrying the same purchase fields as
 * the payment event plus the raw error text, without order_id or is_test.
 */
package com.caltanix.sdk.bi.events;

import com.caltanix.sdk.proguardkeep.Proguard;

public class BiPaymentFailCustomEvent extends BiBaseEvent implements Proguard{
    public BiPaymentFailCustomEvent(String amount, String currency, String iap_product_id, String iap_product_name
            , String iap_product_type, String transaction_id, String payment_processor, String d_currency_received_type
            , String m_currency_received, String c_items_received, String error_original) {
        super("payment_fail", EventTag.Custom);
        try {
            // Each argument is stored as given, so a null one becomes a JSON null property; if an
            // add throws, the remaining fields are skipped and the error is only printed.
            properties.addProperty("amount", amount);
            properties.addProperty("currency", currency);
            properties.addProperty("iap_product_id", iap_product_id);
            properties.addProperty("iap_product_name", iap_product_name);
            properties.addProperty("iap_product_type", iap_product_type);
            properties.addProperty("transaction_id", transaction_id);
            properties.addProperty("payment_processor", payment_processor);
            properties.addProperty("d_currency_received_type", d_currency_received_type);
            properties.addProperty("m_currency_received", m_currency_received);
            properties.addProperty("c_items_received", c_items_received);
            properties.addProperty("error_original", error_original);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
}
