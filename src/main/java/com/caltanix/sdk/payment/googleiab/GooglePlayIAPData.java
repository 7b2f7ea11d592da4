/*
 * Parses a JSON string into a holder for a Google Play purchase: amount, currency code, signature
 * and the purchase info JSON, each kept as a string.
 */
package com.caltanix.sdk.payment.googleiab;

import com.caltanix.sdk.proguardkeep.Proguard;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonParseException;

public class GooglePlayIAPData implements Proguard {
    public String amount;
    public String currencyCode;
    public String signature;
    public String purchaseInfo;

    /**
     * Keys missing from the object leave the matching field null. A JsonParseException or
     * NullPointerException makes the method return null rather than a partly filled object.
     */
    public static GooglePlayIAPData strToObj(String json) {
        try {
            JsonObject jsonObject = JsonParser.parseString(json).getAsJsonObject();
            GooglePlayIAPData googlePlayIAPData = new GooglePlayIAPData();
            if (jsonObject.has("amount")) {
                googlePlayIAPData.amount = jsonObject.get("amount").getAsString();
            }
            if (jsonObject.has("currency_code")) {
                googlePlayIAPData.currencyCode = jsonObject.get("currency_code").getAsString();
            }
            if (jsonObject.has("signature")) {
                googlePlayIAPData.signature = jsonObject.get("signature").getAsString();
            }
            if (jsonObject.has("purchase_info_json")) {
                googlePlayIAPData.purchaseInfo = jsonObject.get("purchase_info_json").getAsString();
            }
            return googlePlayIAPData;
        } catch (JsonParseException | NullPointerException e) {
            return null;
        }
    }
}
