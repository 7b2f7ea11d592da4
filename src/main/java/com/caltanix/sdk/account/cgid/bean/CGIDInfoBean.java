/*
 * Holds a CGID user's profile fields and turns them into a flat JSON string, writing "" in place
 * of any null string so each key is present even for unset fields. getUserData hands out that
 * string only once a non-empty cgid is set.
 */
package com.caltanix.sdk.account.cgid.bean;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class CGIDInfoBean implements Serializable {

    public String cgid;
    public String nick_name;
    public String avatar_id;
    public boolean is_vip;
    public String email;
    public String background_id;

    public String toJsonString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cgid", cgid == null ? "" : cgid);
            jsonObject.put("nick_name", nick_name == null ? "" : nick_name);
            jsonObject.put("avatar_id", avatar_id == null ? "" : avatar_id);
            // is_vip is a primitive, so it is written as true or false and never needs a null
            // substitute.
            jsonObject.put("is_vip", is_vip);
            jsonObject.put("email", email == null ? "" : email);
            jsonObject.put("background_id", background_id == null ? "" : background_id);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return jsonObject.toString();
    }

    /** The info as the game reads it (CGCgidWrapper.getCgidUserData): "" while there is no CGID. */
    public String getUserData() {
        return cgid == null || cgid.isEmpty() ? "" : toJsonString();
    }
}
