/*
 * Declares the lower-level account calls: login by account, code, password or parameters, binding
 * and unbinding, security and SMS code sending, session storage, account-state queries and login
 * or bind reporting. Results come back through CGResultCallback, CGCallback, AccountInfoCallback
 * or listener parameters. getSessionId is the only method that returns a value directly.
 */
package com.caltanix.sdk.account;

import daldazo.DaldazoCodeResponse;
import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.CGResultCallback;
import com.caltanix.sdk.account.bean.MobileLoginBean;

import java.util.Map;

import org.json.JSONObject;

public interface AccountGateway {

    void setLoginMode(boolean isWebStyle, boolean isOpenApi);

    void syncAccountInfo(CGAccount.AccountInfoCallback callback);

    void getLoginSession(CGResultCallback<CGLoginSession> callback);

    void loginWithAccount(String loginType, String nonce, boolean isBind, CGResultCallback<CGLoginSession> callback);

    void loginWithParams(CGAccountType accountType, Map<String, String> params, CGResultCallback<JSONObject> callback);

    void unbindWithParams(CGAccountType accountType, Map<String, String> params);

    void fetchConfig(CGResultCallback<DaldazoCodeResponse> callback);

    void loginWithCode(String code, CGAccountType accountType, CGResultCallback<CGLoginSession> callback);

    void unbindType(CGAccountType type);

    void updateLoginParams(CGAccountType accountType, Map<String, String> params);

    void bindOrLoginWithCallback(CGAccountType accountType, Map<String, String> params, CGResultCallback<JSONObject> callback);

    void storeCredentials(CGAccountType accountType, String userName, String token);

    void verifyMobileLogin(MobileLoginBean bean, String smsCode, ResultListener listener);

    void sendSecurityCode(String bindType, String accountNumber, int channel, CGResultCallback<JSONObject> callback);

    /**
     * This SMS sender reports through CGAccount.SendSmsCodeListener, not the nested ResultListener
     * or a CGResultCallback.
     */
    void sendSmsCode(String countryCode, String phoneNumber, String purpose, CGAccount.SendSmsCodeListener listener);

    void clearLocalAccount();

    void checkLoginState();

    void saveSession(JSONObject responseJson);

    void getAccountInfo(CGAccount.AccountInfoCallback callback);

    void validateType(CGAccountType type);

    void setAutoSync(boolean autoSync);

    void reportLogin(CGAccountType type, Map<String, String> params);

    void reportBind(CGAccountType type, Map<String, String> params);

    String getSessionId();

    void loginWithPassword(String loginName, CGCallback callback);

    void sendSecurityCodeWithCaptcha(String userId, String action, int verificationMethod, CGResultCallback<JSONObject> callback);

    void queryAccountState(String accountType, CGResultCallback<JSONObject> callback);

    /**
     * release takes no callback, so nothing in the interface signals when teardown has finished.
     */
    void release();

    /**
     * Only verifyMobileLogin takes this listener: onToken receives a string on success and
     * onFailed receives a CGError.
     */
    interface ResultListener {
        void onToken(String qrCodeUrl);

        void onFailed(CGError error);
    }
}
