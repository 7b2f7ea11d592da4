/*
 * Holds purchase parameters decoded from JSON: parse runs the shared Gson instance over the text,
 * Gson fills the private fields by reflection, and the getters expose them read-only. There are no
 * setters, so parse is the only way values arrive, and keys missing from the JSON leave their
 * fields null.
 */
package com.caltanix.sdk.payment.webpaycashier.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import serialization.JsonFieldName;

public class CGWebPayBuyParams {
    /**
     * Gson binds each field to the JSON key chosen by the JsonFieldName strategy instead of its
     * default field naming.
     */
    private static final Gson GSON = new GsonBuilder().setFieldNamingStrategy(JsonFieldName.NAMING).create();
    @JsonFieldName("game_name")
    private String gameName;
    @JsonFieldName("product_icon")
    private String productIcon;
    @JsonFieldName("product_id")
    private String productId;
    @JsonFieldName("product_name")
    private String productName;
    @JsonFieldName("fake_id")
    private String fakeId;
    @JsonFieldName("real_role_id")
    private String realRoleId;
    @JsonFieldName("server_id")
    private String serverId;
    @JsonFieldName("extra_info")
    private String extraInfo;
    @JsonFieldName("through_cargo")
    private String throughCargo;

    public static CGWebPayBuyParams parse(String json) {
        try {
            // Malformed input makes Gson throw, and the exception is swallowed here, so the caller
            // gets null and must check for it before using any getter.
            return GSON.fromJson(json, CGWebPayBuyParams.class);
        } catch (Exception e) {
            //没解析出来
            return null;
        }
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public String getFakeId() {
        return fakeId;
    }

    public String getGameName() {
        return gameName;
    }

    public String getProductIcon() {
        return productIcon;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    public String getRealRoleId() {
        return realRoleId;
    }

    public String getServerId() {
        return serverId;
    }

    public String getThroughCargo() {
        return throughCargo;
    }
}
