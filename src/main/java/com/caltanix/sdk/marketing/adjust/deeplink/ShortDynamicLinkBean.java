/*
 * Plain data holder for deep-link campaign attributes that serializes itself to JSON with Gson.
 */
package com.caltanix.sdk.marketing.adjust.deeplink;

import com.google.gson.Gson;

public class ShortDynamicLinkBean {
    // 广告系列广告参数
    private String campaign;
    // 广告系列组广告参数
    private String adgroup;
    // 创意广告参数
    private String creative;
    // adjust 附属广告追踪码
    private String trackingCodeIOS;
    private String trackingCodeAndroid;
    // 自定义的二次参数透传字段
    private String payload;
    /**
     * Only scene has a setter. Nothing in this class writes the other fields, so they stay null
     * unless filled by reflection, as Gson parsing does.
     */
    private String scene;

    public String getCampaign() {
        return campaign;
    }

    public String getAdgroup() {
        return adgroup;
    }

    public String getCreative() {
        return creative;
    }

    public String getTrackingCodeIOS() {
        return trackingCodeIOS;
    }

    public String getTrackingCodeAndroid() {
        return trackingCodeAndroid;
    }

    public String getPayload() {
        return payload;
    }

    public String getScene() {
        return scene;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

    /**
     * Gson reads the private fields by reflection. With a default Gson instance, fields that are
     * null are left out of the output.
     */
    public String toJsonString() {
        return new Gson().toJson(this);
    }
}
