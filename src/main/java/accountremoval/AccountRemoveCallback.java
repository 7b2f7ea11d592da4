/*
 * Declares the listener through which each step of the account removal flow reports back. The
 * steps are identity verification, removal, revoking a removal, status queries, the list of usable
 * social account types, the deletion UI process and the deletion email code request. Every method
 * receives its result together with a CGError.
 */
package accountremoval;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.account.CGAccountType;
import com.caltanix.sdk.account.removal.CGAccountRemoveGeneralStatus;

import java.util.List;

public interface AccountRemoveCallback {

    void onVerifyUserIdentityCallback(IdentityInfo result , CGError error);


    /**
     * These three status callbacks take the same four values a RemovalResult holds: fpid, general
     * status, int status code and error.
     */
    void onRemoveAccountCallback(String fpid ,
                                 CGAccountRemoveGeneralStatus removeGeneralStatus,
                                 int accountRemoveStatus, CGError error);


    void onRevokeAccountRemovalCallback(String fpid ,
                                        CGAccountRemoveGeneralStatus removeGeneralStatus,
                                        int accountRemoveStatus, CGError error);

    void onRequestAccountRemovalStatusCallback(String fpid,
                                               CGAccountRemoveGeneralStatus removeGeneralStatus,
                                               int accountRemoveStatus, CGError error);


    void onRequestValidSocialListCallback(List<CGAccountType> result, CGError error);

    void onUserAccountDeleteProcessUICallback(CGError error, String probableUseCase);

    void onRequestDeleteAccountEmailVerificationCodeCallback(IdentityInfo result , CGError error);
}
