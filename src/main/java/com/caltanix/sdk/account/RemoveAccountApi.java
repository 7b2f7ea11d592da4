/*
 * Forwards each call, with its arguments unchanged, to one method of the CGRemoveAccountManager
 * instance from getInstance, and keeps no state of its own. getAccountRemovalDetailInfo is the
 * only method returning a value: the RemovalTiming from the manager's getDetailInfo.
 * showRevokeAccountView bypasses the manager and opens RevokeAccountDialog directly.
 */
package com.caltanix.sdk.account;

import accountremoval.AccountRemoveCallback;
import accountremoval.EmailCodeInfo;
import accountremoval.IdentityInfo;
import accountremoval.RemovalTiming;
import accountremoval.RevokeAccountDialog;
import account.DeleteAccountResponse;
import account.VerifyCallback;
import com.caltanix.sdk.account.bean.CGSUserCenterConfig;
import com.caltanix.sdk.account.removal.global.CGRemoveAccountManager;

import java.util.List;

/**
 * Static facade over the CGRemoveAccountManager singleton, under the names the Unity wrapper calls.
 */
public class RemoveAccountApi {

    /**
     * This and verifyUserIdentity both take an EmailCodeInfo but call different manager methods.
     */
    public static void requestDeleteAccountEmailVerificationCode(EmailCodeInfo callback) {
        CGRemoveAccountManager.getInstance().requestEmailVerificationCode(callback);
    }

    public static void revokeAccountRemoval() {
        CGRemoveAccountManager.getInstance().revokeAccountRemoval();
    }

    /**
     * The false argument is fixed here, so callers of this method cannot choose it.
     */
    public static void showRevokeAccountView() {
        RevokeAccountDialog.showRevokeAccountView(false);
    }

    public static void requestAccountRemovalStatus() {
        CGRemoveAccountManager.getInstance().requestAccountRemovalStatus();
    }

    public static RemovalTiming getAccountRemovalDetailInfo() {
        return CGRemoveAccountManager.getInstance().getDetailInfo();
    }

    public static void setRemoveAccountDelegate(AccountRemoveCallback checker) {
        CGRemoveAccountManager.getInstance().setCallback(checker);
    }

    public static void setRemoveProcessObserver(VerifyCallback listener) {
        CGRemoveAccountManager.getInstance().setVerifyCallback(listener);
    }

    public static void verifyUserIdentity(EmailCodeInfo callback) {
        CGRemoveAccountManager.getInstance().verifyUserIdentity(callback);
    }

    public static void removeAccount(IdentityInfo listener) {
        CGRemoveAccountManager.getInstance().removeAccount(listener);
    }

    public static void requestAvailableSocialList(List<CGAccountType> accountTypes) {
        CGRemoveAccountManager.getInstance().requestAvailableSocialList(accountTypes);
    }

    public static void setupUserCenterConfig(CGSUserCenterConfig config) {
        CGRemoveAccountManager.getInstance().setUserCenterConfig(config);
    }

    public static void continueDeleteAccountProcess(DeleteAccountResponse observer) {
        CGRemoveAccountManager.getInstance().continueDeleteAccountProcess(observer);
    }
}
