package com.caltanix.sdk.account;

import android.content.Intent;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.CGResultCallback;
import com.caltanix.sdk.account.bean.MobileLoginBean;

import java.util.Map;

import org.json.JSONObject;

/**
 * Contract for an account implementation. Default methods are optional hooks whose bodies do
 * nothing, so implementers override only what they support.
 */
public interface AccountController {

    /**
     * Can throw any Exception, so callers must handle failure of initialization themselves.
     */
    void initialize(JSONObject initParams) throws Exception;

    CGSessionBase getSession();

    boolean isLoggedIn();

    void logout();

    void clearLoginState();

    void refreshSession();

    void loginWith(CGAccountType accountType);

    void bindAccount(String fpid, String thirdPartyOpenId);

    void bindMobile(MobileLoginBean bean);

    void bindSocialAccount(String idToken, String openId, String type);

    void unbindAccount(CGAccountType accountType);

    void saveCredentials(String fpid, String accessToken);

    void loginWithToken(String openId, String nonce, String timestamp);

    void loginWithSocial(CGAccountType accountType, CGCallback callback);

    void loginWithMobile(MobileLoginBean bean);

    /**
     * Unless overridden, the three send*Code methods never invoke the callback, so a caller
     * waiting on it gets no result at all.
     */
    default void sendVerifyCode(String sdkToken, int codeType, CGResultCallback<Void> callback) {}

    default void sendBindCode(String sdkToken, int codeType, CGResultCallback<Void> callback) {}

    default void sendUnbindCode(String sdkToken, int codeType, CGResultCallback<Void> callback) {}

    void registerMobile(MobileLoginBean bean);

    void fetchAccountInfo(CGAccount.AccountInfoCallback callback);

    void refreshAccountInfo(CGAccount.AccountInfoCallback callback);

    void openAccountCenter();

    void closeAccountCenter();

    void recoverAccount(String type);

    void handleValue(String value);

    void clearLoginStatusAllDevices(CGAccount.ClearLoginStatusAllDevicesCallback callback);

    void setDelegate(CGAccount.Delegate delegate);

    void clearCache();

    void setLoginPanelVisible(boolean visible);

    void setLogEnabled(boolean enabled);

    void checkAccountType(CGAccountType accountType);

    void handleAccountType(CGAccountType accountType);

    void reset();

    /**
     * These setters are ignored unless the implementation overrides them.
     */
    default void setChannel(String channel) {}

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

    void reportLoginEvent(CGAccountType accountType, Map<String, String> params);

    void reportBindEvent(CGAccountType accountType, Map<String, String> params);

    // ── Default no-op hooks ────────────────────────────────────────────────────

    default void notifyLoginState(String state, String detail) {}

    default void notifyStatus(String status, String detail) {}

    default void notifyError(String error, String detail) {}

    default void onAccountSwitched(String from, String to) {}

    /**
     * By default this fails with UnknownAccountType. A null callback is tolerated and the failure
     * is simply dropped.
     */
    default void handleUnknownAccountType(String type, CGAccountType accountType, SessionCallback callback) {
        if (callback != null) {
            callback.onFailed(CGError.UnknownAccountType);
        }
    }
}
