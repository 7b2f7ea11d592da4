/*
 * Builds the core payment event from purchase details, either as separate arguments or read from a
 * Gson object.
 */
package com.caltanix.sdk.bi.events;

import android.util.Log;

import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.StringUtils;
import com.google.gson.JsonObject;

public class BiKpiPaymentEvent extends BiBaseEvent implements Proguard
{
    /**
     * @param amount                payment price
     * @param currency              currency code
     * @param iapProductId          product id
     * @param iapProductName        product name
     * @param iapProductType        product type
     * @param transactionId         transaction id
     * @param paymentProcessor      payment processor
     * @param dcurrencyReceivedType received currency type
     * @param mcurrencyReceived     received currency amount
     * @param citemsReceived        received items
     * @param orderId               order id
     * @param isTest                test flag
     */
    public BiKpiPaymentEvent(String amount, String currency, String iapProductId, String iapProductName
            , String iapProductType, String transactionId, String paymentProcessor, String dcurrencyReceivedType
            , String mcurrencyReceived, String citemsReceived, String orderId, int isTest) {
        // All values except is_test are stored as strings exactly as the caller passes them, e.g.
        // amount "4.99" stays a string and is not parsed into a number.
        super("payment", EventTag.Core);
        try {
            properties.addProperty("amount", amount);
            properties.addProperty("currency", currency);
            properties.addProperty("iap_product_id", iapProductId);
            properties.addProperty("iap_product_name", iapProductName);
            properties.addProperty("iap_product_type", iapProductType);
            properties.addProperty("transaction_id", transactionId);
            properties.addProperty("payment_processor", paymentProcessor);
            properties.addProperty("d_currency_received_type", dcurrencyReceivedType);
            properties.addProperty("m_currency_received", mcurrencyReceived);
            properties.addProperty("c_items_received", citemsReceived);
            properties.addProperty("order_id",orderId);
            properties.addProperty("is_test", isTest);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reads each field by name through StringUtils and stores it right away, so a failure part way
     * keeps only the fields before it; unlike the argument form, this one also writes
     * cg_transaction_id.
     */
    public BiKpiPaymentEvent(JsonObject json) {
        super("payment", EventTag.Core);

        try {
            String sAmount = StringUtils.getStringFromJsonObject(json,"amount");
            properties.addProperty("amount", sAmount);

            String sCurrency = StringUtils.getStringFromJsonObject(json,"currency");
            properties.addProperty("currency", sCurrency);

            String sIap_product_id = StringUtils.getStringFromJsonObject(json,"iap_product_id");
            properties.addProperty("iap_product_id", sIap_product_id);

            String sIap_product_name = StringUtils.getStringFromJsonObject(json,"iap_product_name");
            properties.addProperty("iap_product_name", sIap_product_name);

            String sIap_product_type = StringUtils.getStringFromJsonObject(json,"iap_product_type");
            properties.addProperty("iap_product_type", sIap_product_type);

            String sPayment_processor = StringUtils.getStringFromJsonObject(json,"payment_processor");
            properties.addProperty("payment_processor", sPayment_processor);

            String sTransaction_id = StringUtils.getStringFromJsonObject(json,"transaction_id");
            properties.addProperty("transaction_id", sTransaction_id);

            String sCg_transaction_id = StringUtils.getStringFromJsonObject(json,"cg_transaction_id");
            properties.addProperty("cg_transaction_id", sCg_transaction_id);

            String sD_currency_received_type = StringUtils.getStringFromJsonObject(json,"d_currency_received_type");
            properties.addProperty("d_currency_received_type", sD_currency_received_type);

            String sM_currency_received = StringUtils.getStringFromJsonObject(json,"m_currency_received");
            properties.addProperty("m_currency_received", sM_currency_received);

            String sC_items_received = StringUtils.getStringFromJsonObject(json,"c_items_received");
            properties.addProperty("c_items_received", sC_items_received);

            String sOrder_id = StringUtils.getStringFromJsonObject(json,"order_id");
            properties.addProperty("order_id", sOrder_id);

            // is_test defaults to 0 when the key is absent; a present value that is not a number
            // makes getAsInt throw, which ends the reading at this point.
            int iIs_test = json.has("is_test") ? (json.get("is_test").getAsInt()) : 0;
            properties.addProperty("is_test", iIs_test);

        }
        catch (Exception e) {
          // Unlike the other events, failures here go to LogUtil with the full stack trace as text
          // instead of printStackTrace.
          String errorstack = Log.getStackTraceString(e);
            LogUtil.terminal(LogUtil.LogType.d, null,"BiKpiPaymentEvent",
                    String.format("BiKpiPaymentEvent Exception:%s;", errorstack));
        }
    }
}
