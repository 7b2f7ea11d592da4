/*
 * Supplies the account module's fixed error values: each static method passes one hard-coded
 * numeric code and message to CGError.createUnKnowError and returns the result. The codes group
 * loosely by area: 12xx and 13xx cover CGID resources, session and parameters, 22xx cover QR
 * scanning and camera permission, and 38xx cover email checks and account deletion.
 */
package com.caltanix.sdk.account;

import com.caltanix.sdk.CGError;

public class AccountErrors {

    // 错误码
    public static CGError accountTypeError() {
        return CGError.createUnKnowError(1230, "Account type error");
    }

    public static CGError emptyAccountTypeList() {
        // 3804 is for an empty list of account types, separate from the 1230 that accountTypeError
        // gives for a wrong type.
        return CGError.createUnKnowError(3804, "CGAccountType list is empty");
    }

    public static CGError userCancelled() {
        return CGError.createUnKnowError(1214, "User cancels the operation");
    }

    public static CGError webResourceUrlNull() {
        return CGError.createUnKnowError(1225, "CGID get webResource url null error.");
    }

    public static CGError cgidNotInitialized() {
        return CGError.createUnKnowError(1224, "CGID not initialized or resource configuration error");
    }

    public static CGError missingParams() {
        return CGError.createUnKnowError(1219, "Missing params");
    }

    public static CGError accountNotDeleting() {
        return CGError.createUnKnowError(3803, "The current account status is not being deleted");
    }

    public static CGError invalidDeletionProcess() {
        return CGError.createUnKnowError(3806, "Incorrect deletion process");
    }

    /**
     * The QR and camera errors, 2230 to 2232, carry Chinese messages while the other methods here
     * use English, so any text shown from them differs in language.
     */
    public static CGError cancelQrScan() {
        return CGError.createUnKnowError(2232, "取消扫描二维码");
    }

    public static CGError cameraPermissionMissing() {
        return CGError.createUnKnowError(2230, "缺少相机权限");
    }

    public static CGError missingDeletionDetails() {
        return CGError.createUnKnowError(3807, "Missing deletion details");
    }

    public static CGError notWebShopQrCode() {
        return CGError.createUnKnowError(2231, "非 WebShop 二维码");
    }

    /**
     * 1363 is not the same as cgidNotInitialized's 1224: its message says a newer web resource is
     * being fetched while the old one can no longer be used.
     */
    public static CGError cgidResourceUpdating() {
        return CGError.createUnKnowError(1363, "CGID New WebResource updating，old WebResource unavailable error");
    }

    public static CGError missingVipMallSession() {
        return CGError.createUnKnowError(1355, "Missing vip mall session");
    }

    public static CGError emailNull() {
        return CGError.createUnKnowError(3801, "Email is null");
    }

    public static CGError invalidEmailFormat() {
        return CGError.createUnKnowError(3802, "Incorrect email address format");
    }

    public static CGError unmatchedSocialTypes() {
        return CGError.createUnKnowError(3805, "Unmatched social types");
    }

    // The names the revoke dialog uses: the first two are the codes above of the same meaning.
    public static CGError accountNotRemovingError() {
        return CGError.createUnKnowError(3803, "The current account status is not being deleted");
    }

    public static CGError removalTimingMissingError() {
        return CGError.createUnKnowError(3807, "Missing deletion details");
    }

    /**
     * 3808 is the only deletion code here with no twin under another name, and it reports a choice
     * the user made rather than a failed check.
     */
    public static CGError continueRemovalError() {
        return CGError.createUnKnowError(3808, "User chooses to continue the deletion");
    }
}
