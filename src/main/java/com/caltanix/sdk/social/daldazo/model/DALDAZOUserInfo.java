/*
 * Holds the account summary for a DALDAZO lookup, with starting values for points, polling and
 * interval. clear() puts every field back to exactly those starting values, and toJsonString turns
 * the object into text with a plain Gson instance.
 */
package com.caltanix.sdk.social.daldazo.model;

import com.caltanix.sdk.proguardkeep.Proguard;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import serialization.JsonExpose;
import serialization.JsonFieldName;

public class DALDAZOUserInfo implements Proguard {
    public DALDAZOUserInfo() {
    }

    @JsonExpose
    @JsonFieldName("daldazo")
    public String daldazo;
    @JsonExpose
    @JsonFieldName("email")
    public String email;
    @JsonExpose
    @JsonFieldName("cgs_points_status")
    public int cgsPointsStatus = 0;
    @JsonExpose
    @JsonFieldName("cgs_points")
    public String cgsPoints = "0";
    @JsonExpose
    @JsonFieldName("whether_poll")
    public int whetherPoll = 1;
    @JsonExpose
    @JsonFieldName("interval")
    public int interval = 30;

    @JsonExpose
    @JsonFieldName("originResponseData")
    public JsonObject originResponseData;

    public void clear() {
        this.daldazo = null;
        this.email = null;
        this.cgsPointsStatus = 0;
        this.cgsPoints = "0";
        this.whetherPoll = 1;
        this.interval = 30;
        this.originResponseData = null;
    }

    public String toJsonString() {
        // A default Gson knows nothing of @JsonFieldName and skips null fields, so after clear()
        // the output has only the keys cgsPointsStatus, cgsPoints, whetherPoll and interval.
        return new Gson().toJson(this);
    }

    @Override
    public String toString() {
        // originResponseData is left out of this text.
        return "GetDALDAZOAbstractResponse{" +
                "daldazo='" + daldazo + '\'' +
                ", email='" + email + '\'' +
                ", cgsPointsStatus=" + cgsPointsStatus +
                ", cgsPoints='" + cgsPoints + '\'' +
                ", whetherPoll=" + whetherPoll +
                ", interval=" + interval +
                '}';
    }
}
