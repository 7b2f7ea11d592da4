/*
 * Holds the profile and credential values that one social login returns and turns them into JSON.
 * The six constructor values are fixed. The mac key, kid and extra parameters are set afterwards
 * and only affect the JSON output. toJson builds the full record with credentials, and
 * toUserInfoJson builds a profile-only record, both on top of the extra parameters.
 */
package com.caltanix.sdk.social;

import android.text.TextUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialUser {

    private String uid;
    private String pic;
    private String name;
    private String gender;
    private String email;
    private String accessToken;
    private String macKey;
    private String kid;
    private HashMap<String, Object> extraParams;

    public SocialUser(String uid,
                      String pic,
                      String name,
                      String gender,
                      String email,
                      String accessToken) {
        this.uid = uid;
        this.pic = pic;
        this.name = name;
        this.gender = gender;
        this.email = email;
        this.accessToken = accessToken;
    }

    public String getUid() {
        return uid;
    }

    public String getPic() {
        return pic;
    }

    public String getName() {
        return name;
    }

    public String getGender() {
        return gender;
    }

    public String getEmail() {
        return email;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getMacKey() {
        return macKey;
    }

    public void setMacKey(String macKey) {
        this.macKey = macKey;
    }

    public void setKid(String kid) {
        this.kid = kid;
    }

    /**
     * A null map is ignored, so earlier extras stay in place.
     */
    public void setExtraParams(HashMap<String, Object> extra) {
        if (extra != null) {
            extraParams = extra;
        }
    }

    /**
     * Extras go in first and the fixed keys are put after them, so a fixed key overrides an extra
     * of the same name. With org.json a null value removes the key, so a null uid leaves no "uid"
     * entry even if the extras had one. Returns null if a put fails.
     */
    public JSONObject toJson() {
        try {
            JSONObject json;
            if (extraParams != null) {
                json = new JSONObject(extraParams);
            } else {
                json = new JSONObject();
            }
            json.put("uid", uid);
            json.put("pic", pic);
            json.put("name", name);
            json.put("gender", gender);
            json.put("email", email);
            json.put("access_token", accessToken);
            if (!TextUtils.isEmpty(macKey)) {
                json.put("mac_key", macKey);
            }
            if (!TextUtils.isEmpty(kid)) {
                json.put("kid", kid);
            }
            return json;
        } catch (JSONException e) {
            return null;
        }
    }

    public JSONObject toUserInfoJson() {
        try {
            JSONObject json;
            if (extraParams != null) {
                json = new JSONObject(extraParams);
            } else {
                json = new JSONObject();
            }
            json.put("pic", pic);
            json.put("name", name);
            json.put("gender", gender);
            return json;
        } catch (JSONException e) {
            return null;
        }
    }
}
