/*
 * Holds the product-list reply: a currency list and a map from string keys to CGProduct lists,
 * each of which can be passed to CGProduct.toJsonArray. toString prints both through the
 * collections' own toString.
 */
package com.caltanix.sdk.payment.webpaycashier.model.response;

import com.caltanix.sdk.proguardkeep.Proguard;

import serialization.JsonFieldName;

import java.util.List;
import java.util.Map;

public class GetProductListResponse implements Proguard {
    @JsonFieldName("currency_list")
    public List<String> currencyList;
    @JsonFieldName("products")
    public Map<String, List<CGProduct>> products;

    // toString 方法
    @Override
    public String toString() {
        return "GetProductListResponse{" +
                "currencyList=" + currencyList +
                ", products=" + products +
                '}';
    }
}
