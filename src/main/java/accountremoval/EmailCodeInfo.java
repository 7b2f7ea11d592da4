/*
 * Holds the fields for an account deletion email code and converts them to and from JSON. fromJson
 * reads region (required), account_type and the optional name, ID number, email and code length
 * with org.json, and toJson writes JSON with Gson. The two directions are not symmetric: name and
 * ID number are read but never written, and codeLength is always written, as 0 when it was never
 * set.
 */
package accountremoval;

import android.text.TextUtils;

import com.caltanix.sdk.account.CGAccountType;
import com.caltanix.sdk.account.removal.CGAccountRegion;
import com.google.gson.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailCodeInfo {
    private CGAccountRegion region;
    private CGAccountType accountType;
    private String name;
    private String email;
    private String  idNumber;
    private int codeLength;

    public static EmailCodeInfo fromJson(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            EmailCodeInfo emailCodeInfo = new EmailCodeInfo();
            // getInt throws when region is missing or not a number, so the whole parse then falls
            // to the catch and yields null; account_type uses optInt and defaults to 0 instead.
            emailCodeInfo.setRegion(CGAccountRegion.getRegion(jsonObject.getInt("region")));
            emailCodeInfo.setAccountType(CGAccountType.fromAccountTypeInt(jsonObject.optInt("account_type")));
            if(jsonObject.has("idCardName")){
                emailCodeInfo.setName(jsonObject.getString("idCardName"));
            }
            if(jsonObject.has("idCardNumber")){
                emailCodeInfo.setIdNumber(jsonObject.getString("idCardNumber"));
            }
            if(jsonObject.has("email")){
                emailCodeInfo.setEmail(jsonObject.getString("email"));
            }
            if(jsonObject.has("codeLength")){
                emailCodeInfo.setCodeLength(jsonObject.optInt("codeLength"));
            }
            return emailCodeInfo;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public CGAccountType getAccountType() {
        return accountType;
    }

    public int getCodeLength() {
        return codeLength;
    }

    public String getEmail() {
        return email;
    }

    public CGAccountRegion getRegion() {
        return region;
    }

    public void setAccountType(CGAccountType accountType) {
        this.accountType = accountType;
    }

    public void setCodeLength(int codeLength) {
        this.codeLength = codeLength;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIdNumber(String idNumber) {
        this.idNumber = idNumber;
    }

    public void setRegion(CGAccountRegion region) {
        this.region = region;
    }

    public String toJson() {
        JsonObject reqJson = new JsonObject();
        reqJson.addProperty("region", CGAccountRegion.regionToInt(this.region));
        // Unlike IdentityInfo.toJson, a null accountType is tolerated here and the key is simply
        // left out.
        if(null!=this.accountType){
            reqJson.addProperty("account_type", CGAccountType.fromAccountTypeInt(this.accountType));
        }
        if(!TextUtils.isEmpty(this.email)) {
            reqJson.addProperty("email", this.email);
        }
        reqJson.addProperty("codeLength", this.codeLength);
        return reqJson.toString();
    }
}
