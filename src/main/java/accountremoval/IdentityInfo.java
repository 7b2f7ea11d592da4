/*
 * Carries the identity details used to verify a user before account deletion, and converts them
 * between JSON and fields. fromJson reads every key leniently with optInt and optString, so absent
 * keys become region 0, account_type 0 and empty strings. Only text that does not parse as a JSON
 * object yields null. toJson writes fpid unconditionally and the remaining strings only when
 * non-empty, so a parsed object whose keys were missing serialises back without them.
 */
package accountremoval;

import android.text.TextUtils;

import com.caltanix.sdk.account.CGAccountType;
import com.caltanix.sdk.account.removal.CGAccountRegion;
import com.google.gson.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

public class IdentityInfo {
    private String email;
    private String emailCode;
    private CGAccountRegion region;
    private CGAccountType accountType;
    private String name;
    private String idNumber;
    private String fpid;
    private String mobile;

    public static IdentityInfo fromJson(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            IdentityInfo info = new IdentityInfo();
            // A missing region falls back to 0 here, whereas EmailCodeInfo.fromJson requires
            // region and fails without it.
            info.setRegion(CGAccountRegion.getRegion(jsonObject.optInt("region",0)));
            info.setAccountType(CGAccountType.fromAccountTypeInt(jsonObject.optInt("account_type")));
            // optString returns an empty string for an absent key, never null, so these string
            // fields are non-null after a successful parse.
            info.setEmail(jsonObject.optString("email"));
            info.setEmailCode(jsonObject.optString("emailCode"));
            info.setFpid(jsonObject.optString("fpid"));
            // The JSON key idCardName maps to the field name and idCardNumber to idNumber; neither
            // field has a getter, so their values leave the object only through toJson.
            info.setName(jsonObject.optString("idCardName"));
            info.setMobile(jsonObject.optString("mobile"));
            info.setIdNumber(jsonObject.optString("idCardNumber"));
            return info;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public CGAccountType getAccountType() {
        return accountType;
    }

    public String getEmail() {
        return email;
    }

    public String getEmailCode() {
        return emailCode;
    }

    public String getFpid() {
        return this.fpid;
    }

    public void setAccountType(CGAccountType accountType) {
        this.accountType = accountType;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setEmailCode(String emailCode) {
        this.emailCode = emailCode;
    }

    public void setFpid(String fpid) {
        this.fpid = fpid;
    }

    public void setIdNumber(String idNumber) {
        this.idNumber = idNumber;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRegion(CGAccountRegion region) {
        this.region = region;
    }


    /**
     * accountType must be non-null, or this throws. It is written as the int code fromJson reads. fpid is always written. The other strings are written only
     * when non-empty.
     */
    public String toJson() {
        JsonObject reqJson = new JsonObject();
        reqJson.addProperty("region", CGAccountRegion.regionToInt(this.region));
        reqJson.addProperty("account_type", CGAccountType.fromAccountTypeInt(this.accountType));
        if(!TextUtils.isEmpty(this.email)) {
            reqJson.addProperty("email", this.email);
        }
        if(!TextUtils.isEmpty(this.emailCode)){
            reqJson.addProperty("emailCode", this.emailCode);
        }
        reqJson.addProperty("fpid", this.fpid);
        if(!TextUtils.isEmpty(this.name )){
            reqJson.addProperty("idCardName", this.name);
        }
        if(!TextUtils.isEmpty(this.idNumber)){
            reqJson.addProperty("idCardNumber", this.idNumber);
        }
        if(!TextUtils.isEmpty(this.mobile)){
            reqJson.addProperty("mobile", this.mobile);
        }
        return reqJson.toString();
    }
}
