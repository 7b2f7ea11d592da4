/*
 * Holds one purchasable product as decoded from the product list. toJsonArray turns a list of
 * products back into an org.json array, copying seven fields per product. getPriceMicros reads the
 * price string exactly with BigDecimal and returns it in millionths.
 */
package com.caltanix.sdk.payment.webpaycashier.model.response;

import com.caltanix.sdk.proguardkeep.Proguard;

import serialization.JsonFieldName;

import java.math.BigDecimal;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CGProduct implements Proguard {
    @JsonFieldName("currency_label")
    public String currencyLabel;
    @JsonFieldName("product_id")
    public String productId;
    @JsonFieldName("title")
    public String title;
    @JsonFieldName("price_currency_code")
    public String priceCurrencyCode;
    @JsonFieldName("type")
    public String type;
    @JsonFieldName("price")
    public String price;
    @JsonFieldName("formatted_price")
    public String formattedPrice;
    @JsonFieldName("description")
    public String description;
    /**
     * Has no JsonFieldName annotation, is not written by toJsonArray and is not shown by toString.
     */
    public String originalPrice;

    public static JSONArray toJsonArray(List<CGProduct> products) {
        JSONArray arr = new JSONArray();
        // A null list gives an empty array rather than null.
        if (products == null) {
            return arr;
        }
        for (CGProduct product : products) {
            JSONObject productObj = new JSONObject();
            try {
                // Null text fields become empty strings, so their keys are still present.
                // formatted_price and price are put as they are, and org.json's put with a null
                // value removes the key instead of storing it.
                productObj.put("product_id", product.productId == null ? "" : product.productId);
                productObj.put("title", product.title == null ? "" : product.title);
                productObj.put("description", product.description == null ? "" : product.description);
                productObj.put("price_currency_code", product.priceCurrencyCode == null ? "" : product.priceCurrencyCode);
                productObj.put("formatted_price", product.formattedPrice);
                productObj.put("currency_label", product.currencyLabel == null ? "" : product.currencyLabel);
                productObj.put("price", product.price);
            } catch (JSONException ignored) {
            }
            // The object is appended even if a put threw, so a product can appear with only the
            // keys written before the failure.
            arr.put(productObj);
        }
        return arr;
    }

    /**
     * For example, price "4.99" gives 4990000. Price "1.2345678" gives 1234567.8, and longValue
     * drops the fraction, giving 1234567. Text that BigDecimal cannot parse returns 0, the same
     * result as null or empty.
     */
    public long getPriceMicros() {
        if (price == null || price.isEmpty()) {
            return 0L;
        }
        try {
            // 将price乘以1000000并转换为long
            return new BigDecimal(price)
                    .multiply(new BigDecimal("1000000"))
                    .longValue();
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    // toString 方法
    @Override
    public String toString() {
        return "Product{" +
                "currencyLabel='" + currencyLabel + '\'' +
                ", productId='" + productId + '\'' +
                ", title='" + title + '\'' +
                ", priceCurrencyCode='" + priceCurrencyCode + '\'' +
                ", type='" + type + '\'' +
                ", price='" + price + '\'' +
                ", formattedPrice='" + formattedPrice + '\'' +
                ", description='" + description + '\'' +
                '}';
    }
}
