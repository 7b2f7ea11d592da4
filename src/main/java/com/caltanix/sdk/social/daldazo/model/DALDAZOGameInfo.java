/*
 * Holds the player's in-game role details under the JSON keys named in @JsonFieldName. level,
 * vipLevel and isPaidUser are ints that default to 0, and the rest are strings that start null.
 */
package com.caltanix.sdk.social.daldazo.model;

import com.caltanix.sdk.proguardkeep.Proguard;

import serialization.JsonFieldName;

public class DALDAZOGameInfo implements Proguard {
    public DALDAZOGameInfo() {
    }

    @JsonFieldName("roleId")
    public String roleId;
    @JsonFieldName("level")
    public int level;
    @JsonFieldName("vipLevel")
    public int vipLevel;
    @JsonFieldName("userName")
    public String userName;
    @JsonFieldName("serverId")
    public String serverId;
    @JsonFieldName("language")
    public String language;
    @JsonFieldName("isPaidUser")
    public int isPaidUser;
}
