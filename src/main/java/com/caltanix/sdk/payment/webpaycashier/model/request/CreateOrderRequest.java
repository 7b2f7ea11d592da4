/*
 * Describes the create-order call to the base network request: action names the remote operation,
 * requestData hands back the request object itself as the payload, and responseType tells the base
 * class to decode the reply into a CreateOrderResponse. The constructor fills only the five core
 * order fields. The device, language, role, tracing and other fields stay null until the caller
 * assigns them directly before the request is sent.
 */
package com.caltanix.sdk.payment.webpaycashier.model.request;

import com.caltanix.sdk.network.client.BaseNetworkRequest;
import com.caltanix.sdk.payment.webpaycashier.model.response.CreateOrderResponse;
import com.caltanix.sdk.proguardkeep.Proguard;

import serialization.JsonFieldName;

public class CreateOrderRequest extends BaseNetworkRequest<CreateOrderResponse> implements Proguard {
    public static final String ACTION_CREATE_ORDER = "payment.common.create_provider_order";

    @JsonFieldName("appid")
    public String appid;
    @JsonFieldName("uid")
    public String uid;
    @JsonFieldName("product_id")
    public String productId;
    @JsonFieldName("currency")
    public String currency;
    @JsonFieldName("amount")
    public String amount;
    @JsonFieldName("game_id")
    public String gameId;
    @JsonFieldName("country_code")
    public String countryCode;
    @JsonFieldName("device_id")
    public String deviceId;
    @JsonFieldName("device_language")
    public String deviceLanguage;
    @JsonFieldName("game_language")
    public String gameLanguage;
    @JsonFieldName("tga_appid")
    public String tgaAppid;
    @JsonFieldName("bi_data")
    public String biData;
    @JsonFieldName("extra_info")
    public String extraInfo;

    @JsonFieldName("game_name")
    public String gameName;
    @JsonFieldName("product_icon")
    public String productIcon;
    @JsonFieldName("product_name")
    public String productName;
    @JsonFieldName("fake_id")
    public String fakeId;
    @JsonFieldName("real_role_id")
    public String realRoleId;
    @JsonFieldName("appservid")
    public String appservid;
    @JsonFieldName("through_cargo")
    public String throughCargo;
    @JsonFieldName("project")
    public String project;
    @JsonFieldName("rum_parent_span_id")
    public String rumParentSpanId;
    @JsonFieldName("rum_span_id")
    public String rumSpanId;

    /**
     * Amount is taken as a String, so no numeric check or formatting happens here; whatever text
     * the caller passes is what the field holds.
     */
    public CreateOrderRequest(String appid, String uid, String productId,
                              String currency, String amount) {
        this.appid = appid;
        this.uid = uid;
        this.productId = productId;
        this.currency = currency;
        this.amount = amount;
    }

    @Override
    protected String action() {
        return ACTION_CREATE_ORDER;
    }

    @Override
    protected Object requestData() {
        // Returning this means the payload carries the field values at the moment the base class
        // reads it, not the values at construction.
        return this;
    }

    @Override
    protected Class<CreateOrderResponse> responseType() {
        return CreateOrderResponse.class;
    }
}
