/*
 * Bundles the outcome of a removal or revoke request and renders it as JSON. removeStatus must be
 * set before toJson, which calls name() on it; error is embedded as a JSON string, not a nested
 * object, and omitted when null.
 */
package accountremoval;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.account.removal.CGAccountRemoveGeneralStatus;
import com.google.gson.JsonObject;

public class RemovalResult {
    public String fpid;
    public CGAccountRemoveGeneralStatus removeStatus;
    public int removeCode;
    public CGError error;

    public String toJson(){
        JsonObject obj = new JsonObject();
        obj.addProperty("fpid",fpid);
        obj.addProperty("accountRemoveGeneralStatus",removeStatus.name());
        obj.addProperty("accountRemoveStatus",removeCode);
        if(error!=null){
            obj.addProperty("error",error.toJsonString());
        }
        return obj.toString();
    }
}
