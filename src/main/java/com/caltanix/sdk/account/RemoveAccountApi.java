package com.caltanix.sdk.account;

import accountremoval.RemoveStatus;
import accountremoval.RemovalCallback;
import accountremoval.RemovalChecker;
import accountremoval.RemovalGuide;
import accountremoval.RemovalListener;
import removalcallback.RemovalObserver;
import removalcallback.RemovalResultListener;
import com.caltanix.sdk.account.bean.CGSUserCenterConfig;
import com.caltanix.sdk.account.removal.global.CGRemoveAccountManager;

import java.util.List;

/**
 * Static facade over the CGRemoveAccountManager singleton. The public method names differ from the
 * manager methods they call, and the called method is what decides behaviour, so check the target
 * before relying on a name.
 */
public class RemoveAccountApi {

    public static void setRemovalCallback(RemovalCallback callback) {
        CGRemoveAccountManager.getInstance().requestEmailVerificationCode(callback);
    }

    public static void confirmRemoval() {
        CGRemoveAccountManager.getInstance().revokeAccountRemoval();
    }

    /**
     * Passing false hides the revoke-account view.
     */
    public static void disableRemovalGuide() {
        RemovalGuide.showRevokeAccountView(false);
    }

    public static void cancelRemoval() {
        CGRemoveAccountManager.getInstance().requestAccountRemovalStatus();
    }

    /**
     * Returns whatever detail info the manager currently holds and makes no request.
     */
    public static RemoveStatus getRemoveStatus() {
        return CGRemoveAccountManager.getInstance().getDetailInfo();
    }

    public static void setRemovalChecker(RemovalChecker checker) {
        CGRemoveAccountManager.getInstance().setCallback(checker);
    }

    public static void setRemovalResultListener(RemovalResultListener listener) {
        CGRemoveAccountManager.getInstance().setVerifyCallback(listener);
    }

    public static void setRemovalFailureCallback(RemovalCallback callback) {
        CGRemoveAccountManager.getInstance().verifyUserIdentity(callback);
    }

    public static void registerRemovalListener(RemovalListener listener) {
        CGRemoveAccountManager.getInstance().removeAccount(listener);
    }

    public static void setSupportedAccountTypes(List<CGAccountType> accountTypes) {
        CGRemoveAccountManager.getInstance().requestAvailableSocialList(accountTypes);
    }

    public static void setRemovalConfig(CGSUserCenterConfig config) {
        CGRemoveAccountManager.getInstance().setUserCenterConfig(config);
    }

    public static void addRemoveCallback(RemovalObserver observer) {
        CGRemoveAccountManager.getInstance().continueDeleteAccountProcess(observer);
    }
}
