/*
 * Describes the screen as integer sizes, a float pixelRatio, an int orientation and a SafeArea,
 * each under the JSON key set in @JsonFieldName. The numbers default to 0 and safeArea to null.
 */
package com.caltanix.sdk.social.daldazo.model;

import com.caltanix.sdk.proguardkeep.Proguard;

import serialization.JsonFieldName;

import screen.SafeArea;

public class DALDAZOScreenInfo implements Proguard {
    public DALDAZOScreenInfo() {
    }

    @JsonFieldName("screenWidth")
    public int screenWidth;
    @JsonFieldName("screenHeight")
    public int screenHeight;
    @JsonFieldName("pixelRatio")
    public float pixelRatio;
    @JsonFieldName("orientation")
    public int orientation;
    @JsonFieldName("safeArea")
    public SafeArea safeArea;
}
