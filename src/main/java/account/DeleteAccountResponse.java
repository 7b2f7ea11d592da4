package account;

import android.text.TextUtils;

import com.caltanix.sdk.account.removal.cn.CGSRemoveAccountProcess;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Delete Account  request response.
 */
public class DeleteAccountResponse {

    /**
     * account deletion process
     *
     * @see CGSRemoveAccountProcess
     */
    public CGSRemoveAccountProcess deleteProcess = CGSRemoveAccountProcess.continueDeleteFromShowingTerms;


    /**
     * Reason the account deletion is not allowed, if any.
     */
    public String deleteNotAllowedReason = "";

    public DeleteAccountResponse() { }

    /**
     * Create DeleteAccountInfo from json data.
     *
     * @param jsonData DeleteAccountInfo json data.
     * @return The DeleteAccountInfo
     */
    public static DeleteAccountResponse fromJson(String jsonData) {
        DeleteAccountResponse deleteAccountInfo = new DeleteAccountResponse();
        // Null or empty input yields the defaults: continueDeleteFromShowingTerms and an empty
        // reason.
        if (TextUtils.isEmpty(jsonData)) {
            return deleteAccountInfo;
        }
        JsonObject deleteAccountInfoItem = JsonParser.parseString(jsonData).getAsJsonObject();
        // deleteAccountProcess is required: when absent, get returns null and getAsInt throws
        // NullPointerException.
        deleteAccountInfo.deleteProcess = CGSRemoveAccountProcess.intToAccountProcess(deleteAccountInfoItem.get("deleteAccountProcess").getAsInt());
        // Optional field; when absent the empty-string default stays.
        if(deleteAccountInfoItem.has("deleteNotAllowedReason")){
            deleteAccountInfo.deleteNotAllowedReason = deleteAccountInfoItem.get("deleteNotAllowedReason").getAsString();
        }
        return deleteAccountInfo;
    }

}
