/*
 * Describes the product-list call to the base network request: it names the action, returns itself
 * as the payload and asks for the reply as a GetProductListResponse.
 */
package com.caltanix.sdk.payment.webpaycashier.model.request;

import com.caltanix.sdk.network.client.BaseNetworkRequest;
import com.caltanix.sdk.payment.webpaycashier.model.response.GetProductListResponse;
import com.caltanix.sdk.proguardkeep.Proguard;

import serialization.JsonFieldName;

/**
 * There is only the default constructor, so every field starts null and must be assigned by the
 * caller before sending.
 */
public class GetProductListRequest extends BaseNetworkRequest<GetProductListResponse> implements Proguard {
    public static final String ACTION_GET_PRODUCT_LIST = "payment.common.get_product_list";

    @JsonFieldName("appid")
    public String appid;
    @JsonFieldName("product_ids")
    public String productIds;
    @JsonFieldName("game_id")
    public String gameId;
    @JsonFieldName("country")
    public String country;
    @JsonFieldName("currency")
    public String currency;

    @Override
    protected String action() {
        return ACTION_GET_PRODUCT_LIST;
    }

    @Override
    protected Object requestData() {
        return this;
    }

    @Override
    protected Class<GetProductListResponse> responseType() {
        return GetProductListResponse.class;
    }

}
