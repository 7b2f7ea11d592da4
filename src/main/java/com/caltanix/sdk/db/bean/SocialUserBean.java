package com.caltanix.sdk.db.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A social friend of the signed-in user, with the fpid the friend plays under. Stored by
 * CGDBInstance per signed-in user (currentFpid) and social type.
 */
public class SocialUserBean {
    private String currentFpid;
    private String sid;
    private String fpid;
    private String socialType;
    private String userName;
    private String picUrl;

    public String getCurrentFpid() {
        return currentFpid;
    }

    public void setCurrentFpid(String currentFpid) {
        this.currentFpid = currentFpid;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getFpid() {
        return fpid;
    }

    public void setFpid(String fpid) {
        this.fpid = fpid;
    }

    public String getSocialType() {
        return socialType;
    }

    public void setSocialType(String socialType) {
        this.socialType = socialType;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    /**
     * The friend as the game receives it: {"id", "name", "pic"} as in the friend list, plus
     * "fpid" once known.
     */
    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", sid);
            json.put("name", userName);
            json.put("pic", picUrl);
            json.put("fpid", fpid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
