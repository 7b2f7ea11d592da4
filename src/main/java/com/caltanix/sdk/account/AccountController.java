/*
 * Declares the account operations an SDK backend must supply. These cover session queries, login,
 * logout and binding by account type, phone, email or token, and verification-code sending. They
 * also cover account-center screens and forwarding of the host Activity's lifecycle and permission
 * callbacks. Most methods return void, and those that yield a result take a callback parameter
 * instead. The defaults at the end let an implementation leave out the region, auto-login, tag and
 * account-switch hooks.
 */
package com.caltanix.sdk.account;

import android.content.Intent;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.CGResultCallback;
import com.caltanix.sdk.account.bean.MobileLoginBean;

import java.util.Map;

import org.json.JSONObject;

public interface AccountController {

    void initialize(JSONObject initParams) throws Exception;

    CGSessionBase getSession();

    boolean isLoggedIn();

    void logout();

    void clearLoginState();

    void refreshSession();

    void loginWith(CGAccountType accountType);

    void bindAccount(String fpid, String thirdPartyOpenId);

    void bindMobile(MobileLoginBean bean);

    void sendSmsCode(String mobile, String csc, String type);

    void unbindAccount(CGAccountType accountType);

    void saveCredentials(String fpid, String accessToken);

    void loginWithToken(String openId, String nonce, String timestamp);

    void loginWithSocial(CGAccountType accountType, CGCallback callback);

    void tryLoginWithPhone(MobileLoginBean bean);

    /**
     * Unless overridden, sendVerifyCode never invokes the callback, so a caller waiting on it gets
     * no result at all.
     */
    default void sendVerifyCode(String sdkToken, int codeType, CGResultCallback<Void> callback) {}

    void sendBindEmailCode(String email, int codeLength, CGResultCallback<Void> callback);

    void sendEmail(String email, int codeLength, CGResultCallback<Void> callback);

    void bindWithPhone(MobileLoginBean bean);

    void fetchAccountInfo(CGAccount.AccountInfoCallback callback);

    void refreshAccountInfo(CGAccount.AccountInfoCallback callback);

    void openAccountCenter();

    void closeAccountCenter();

    void recoverAccount(String type);

    void checkLoginStatusAllDevices(CGAccount.ClearLoginStatusAllDevicesCallback callback);

    void setDelegate(CGAccount.Delegate delegate);

    void clearCache();

    void setLoginPanelVisible(boolean visible);

    void setLogEnabled(boolean enabled);

    void tryBindElseLogin(CGAccountType accountType);

    void openBindAccount();

    void resetPassword(String email);


    /**
     * These three setters default to doing nothing, so calling them on an implementation that does
     * not override them has no effect and raises no error.
     */
    default void setRegion(String region) {}

    default void setAutoLoginEnabled(boolean enabled) {}

    default void setAccountTag(String tag) {}

    // ── Activity lifecycle ────────────────────────────────────────────────────

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onPermissionResult(int requestCode, String[] permissions, int[] grantResults);

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void bindWithParams(CGAccountType accountType, Map<String, String> params);

    void loginWithParams(CGAccountType accountType, Map<String, String> params);

    void logoutWith(CGAccountType accountType);

    void tryLoginWithEmailCode(String email, String emailCode);

    void bindWithEmail(String email, String emailCode);

    void loginWithEmail(String email, String captchaCode);

    // ── Default no-op hooks ────────────────────────────────────────────────────

    default void onAccountSwitched(String from, String to) {}

    /**
     * By default the request fails at once with CGError.UnknownAccountType and neither type
     * argument is read; a null callback turns the call into a no-op.
     */
    default void handleUnknownAccountType(String type, CGAccountType accountType, SessionCallback callback) {
        if (callback != null) {
            callback.onFailed(CGError.UnknownAccountType);
        }
    }
}
