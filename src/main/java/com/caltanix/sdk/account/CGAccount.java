/*
 * Singleton front door for the account module: building its single instance loads one of two
 * presenter classes by reflection, picked by the region flag, and keeps it in a public field.
 * Nearly every public method forwards its arguments unchanged to one presenter method, and the
 * public method and presenter method often have different names. setDelegate hands the callback
 * sink to that presenter, and initialize passes along the module config. When the presenter field
 * is null, each forwarding method logs an error and stops: getSession returns null, isUserLoggedIn
 * returns false, and loginWithToken fails its callback. getCachedAccountInfo and
 * authorizeVipMallUser never touch the presenter.
 */
package com.caltanix.sdk.account;

import android.content.Intent;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.CGResultCallback;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.bean.CGAccountInfo;
import com.caltanix.sdk.account.bean.CountryCallingCodeBean;
import com.caltanix.sdk.account.bean.MobileLoginBean;
import com.caltanix.sdk.dynamicproxy.ApiAnnotation;
import com.caltanix.sdk.utils.CGMainThreadUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ReflectionUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import vipmall.VipMallAuthManager;
import vipmall.VipMallAuthorization;

/**
 * Extends BaseModule. The lifecycle, permission and activity-result hooks below are overridden
 * only to pass each event on to the presenter, with the same null guard as the other entry points.
 */
public class CGAccount extends BaseModule {
    private static final String LOG_TAG = "CGAccount";
    private static final String MODULE_TAG = "ACCOUNT";
    public static final String LOGIN_PARAMS = "login_params";
    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "0.0.1", Integer.valueOf(1));
    /**
     * Holds the last delegate given to setDelegate. The presenter gets the same reference in that
     * method, so both point at one object.
     */
    private Delegate delegate;

    /**
     * Built eagerly in a static initializer, so the presenter below is chosen by reflection once,
     * when CGAccount is first loaded. Whatever the region flag holds at that moment decides which
     * presenter the singleton keeps.
     */
    private static final CGAccount instance = new CGAccount();

    // The region-specific presenter is loaded by reflection so only the bundled one needs to be present.
    public AccountController cgAccountInterface = (AccountController) ReflectionUtils.invokeStaticMethod(
            ContextConstantUtils.IS_CHINA ? "com.caltanix.sdk.account.cn.CGAccountCNPresenter" : "com.caltanix.sdk.account.CGAccountGlobalPresenter","getInstance",null);

    /**
     * Callback sink for results the presenter reports. Most outcomes come in success/error pairs:
     * login, bind, bind-or-login, calling codes, SMS codes, password resets. Extra entries cover
     * confirmation URLs, account-switch status, logout, channel logout and user-center events. A
     * caller must implement every method, because the interface gives no defaults.
     */
    public interface Delegate {

        void onLoginSuccess(CGSessionBase cgSessionBase);

        void onLoginError(CGError cgError);

        void onBindAccountSuccess(CGSessionBase cgSessionBase);

        void onBindAccountError(CGError cgError);

        /**
         * Reports both the session and a flag. The flag lets one callback serve both the
         * new-account case and the existing-account case of a bind-or-login attempt.
         */
        void onBindOrLoginSuccess(boolean isNewUserAccount,CGSessionBase cgSessionBase);

        void onBindOrLoginError(CGError cgError);

        void onLogout();

        void onBindOrLoginWithConfirm(String url);

        void onBindOrLoginWithAgainConfirmEmail(String url);

        /**
         * Gives the switch status, the current account type, a logout flag and two URL strings in
         * one call. The receiver gets everything it needs without querying the presenter again.
         */
        void onSwitchPGSAccountStatus(CGSwitchAccountStatus cgSwitchAccountStatus, CGAccountType currentAccountType, boolean logout, String fromUrl, String toUrl);

        void onCountryCallingCodeSuccess(List<CountryCallingCodeBean> countryCallingCodeBeans);

        void onCountryCallingCodeError(CGError cgError);

        void onBindSocialInfo(boolean isSuc, JSONArray jsonArray);

        void onSendSmsCodeError(CGError cgError);

        void onSendSmsCodeSuccess(String resultJson);

        void onResetPasswordError(CGError cgError);

        void onResetPasswordPending(String jsonObject);

        void onResetMobilePasswordError(CGError cgError);

        void onResetMobilePasswordSuccess(String resultJson);

        void onAuthorizeVipMallUserCallback(CGError error);

        void onNeedVIPMAllAuthorization();

        /**
         * Receives the uid, token and region as separate plain strings rather than as a session
         * object.
         */
        void onCgIdAutoLogin(String uid, String token, String region);

        void onChannelLogout(CGChannelLogoutReason cgChannelLogoutReason, String error);

        void onUserCenterOpenFailed();

        void onCloseUserCenter();
    }

    /**
     * Stores the delegate first, then forwards it. The local field is set even when the presenter
     * is missing, and only the null case produces the error log.
     */
    @ApiAnnotation(clazz = "CGAccount")
    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
        if(null != cgAccountInterface){
            cgAccountInterface.setDelegate(delegate);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGBaseLogBean.ACCOUNT_MODULE)
                    .module(CGBaseLogBean.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: setDelegate(Delegate delegate)")
                    .build());
        }
    }

    /**
     * Private so that getInstance is the only way to reach the object, and the reflective
     * presenter lookup runs once.
     */
    private CGAccount() {

    }

    /**
     * Returns the eagerly built instance. No locking is needed, because the JVM finishes the
     * static initializer before any caller sees the class.
     */
    public static CGAccount getInstance() {
        return instance;
    }

    /**
     * Protected two-outcome callback: a login session on success or a CGError on failure.
     */
    protected interface tryBind {
        void tryBindSuccess(CGLoginSession session);

        void tryBindError(CGError cgError);
    }

    /**
     * Passes the uid and access token to the presenter's saveCredentials and returns nothing. Any
     * result must reach the caller through the presenter, for example through the delegate.
     */
    @ApiAnnotation(clazz = "CGAccount")
    public void tryBindElseLoginCgid(String uid, String accessToken){
        if(null != cgAccountInterface){
            cgAccountInterface.saveCredentials(uid, accessToken);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGBaseLogBean.ACCOUNT_MODULE)
                    .module(CGBaseLogBean.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: tryBindElseLoginCgid(String uid, String accessToken)")
                    .build());
        }
    }

    @Override
    public void initialize(JSONObject moduleConfig) throws Exception {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGBaseLogBean.ACCOUNT_MODULE)
                .module(CGBaseLogBean.ACCOUNT_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(String.format("Module:%s,Version:%s",LOG_TAG,SUB_MODULE_VERSION))
                .build());
        // The config is stored before the presenter call. If the presenter's initialize throws,
        // the exception propagates out of this method with moduleConfig already set, and the
        // initialized flag below is never set.
        this.moduleConfig = moduleConfig;
        // Like the other entry points, a missing presenter is only logged as an error here.
        if(null != cgAccountInterface){
            cgAccountInterface.initialize(moduleConfig);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGBaseLogBean.ACCOUNT_MODULE)
                    .module(CGBaseLogBean.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: initialize(JSONObject moduleConfig)")
                    .build());
        }
        // Set whether or not a presenter exists, because the null branch only logs. A module with
        // no presenter still reports itself as initialized.
        moduleInitialized = true;
    }

    @ApiAnnotation(clazz = "CGAccount")
    public void showUserCenter() {
        if(null != cgAccountInterface){
            cgAccountInterface.refreshSession();
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGBaseLogBean.ACCOUNT_MODULE)
                    .module(CGBaseLogBean.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: showUserCenter()")
                    .build());
        }
    }

    /**
     * Logs a debug line on every call, then hands the boolean to the presenter's
     * setLoginPanelVisible.
     */
    public void confirmLogin(boolean enable){
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGBaseLogBean.ACCOUNT_MODULE)
                .module(CGBaseLogBean.ACCOUNT_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(LOG_TAG +".confirmLogin:")
                .build());
        if(null != cgAccountInterface){
            cgAccountInterface.setLoginPanelVisible(enable);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGBaseLogBean.ACCOUNT_MODULE)
                    .module(CGBaseLogBean.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: showUserCenter()")
                    .build());

        }
    }

    /**
     * Passes the code and password, in that order, to the presenter's onAccountSwitched.
     */
    public void bindOrLoginWithAgainConfirmLoginEmailCode(String code, String password){
        if(null != cgAccountInterface){
            cgAccountInterface.onAccountSwitched(code, password);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGBaseLogBean.ACCOUNT_MODULE)
                    .module(CGBaseLogBean.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: bindOrLoginWithAgainConfirmLoginEmailCode()")
                    .build());

        }
    }

    /**
     * Both this method and getAccountInfo log the same ".getAccountInfo:" debug text. This one
     * calls the presenter's fetchAccountInfo, and getAccountInfo calls refreshAccountInfo. With no
     * presenter, cb is never invoked.
     */
    public void setAccountInfoCallback(final AccountInfoCallback cb){
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGBaseLogBean.ACCOUNT_MODULE)
                .module(CGBaseLogBean.ACCOUNT_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(LOG_TAG +".getAccountInfo:")
                .build());
        if(null != cgAccountInterface){
            cgAccountInterface.fetchAccountInfo(cb);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGBaseLogBean.ACCOUNT_MODULE)
                    .module(CGBaseLogBean.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: getAccountInfo()")
                    .build());
        }
    }

    /**
     * Hands cb to the presenter's refreshAccountInfo. If the presenter is null, only the error is
     * logged and cb is never called back, so a caller waiting on it gets nothing.
     */
    public void getAccountInfo(final AccountInfoCallback cb){
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGBaseLogBean.ACCOUNT_MODULE)
                .module(CGBaseLogBean.ACCOUNT_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(LOG_TAG +".getAccountInfo:")
                .build());
        if(null != cgAccountInterface){
            cgAccountInterface.refreshAccountInfo(cb);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGBaseLogBean.ACCOUNT_MODULE)
                    .module(CGBaseLogBean.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: getAccountInfo()")
                    .build());
        }
    }

    /**
     * Reads straight from AccountInfoHolder without the presenter and without logging. It still
     * answers when the presenter failed to load, returning whatever the holder currently has.
     */
    public CGAccountInfo getCachedAccountInfo() {
        return AccountInfoHolder.get();
    }

    @ApiAnnotation(clazz = "CGAccount")
    public void login(){
        if(null != cgAccountInterface){
            cgAccountInterface.openAccountCenter();
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGBaseLogBean.ACCOUNT_MODULE)
                    .module(CGBaseLogBean.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: login()")
                    .build());
        }
    }

    @ApiAnnotation(clazz = "CGAccount")
    public void countryCallingCode(){
        if(null != cgAccountInterface){
            cgAccountInterface.closeAccountCenter();
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGBaseLogBean.ACCOUNT_MODULE)
                    .module(CGBaseLogBean.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: countryCallingCode()")
                    .build());
        }
    }

    @ApiAnnotation(clazz = "CGAccount")
    public void bindSocialInfo(final boolean bindChannel){
        if(null != cgAccountInterface){
            cgAccountInterface.setLogEnabled(bindChannel);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGBaseLogBean.ACCOUNT_MODULE)
                    .module(CGBaseLogBean.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: bindSocialInfo(final boolean isCallback)")
                    .build());
        }
    }

    @ApiAnnotation(clazz = "CGAccount")
    public void sendSmsCode(final String phoneNumber, final String csc, final String type){
        if(null != cgAccountInterface){
            cgAccountInterface.sendSmsCode(phoneNumber,csc,type);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGBaseLogBean.ACCOUNT_MODULE)
                    .module(CGBaseLogBean.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: sendSmsCode(phoneNumber,csc,type)")
                    .build());
        }
    }

    @ApiAnnotation(clazz = "CGAccount")
    public void resetPassword(String newPassword){
        if(null != cgAccountInterface){
            cgAccountInterface.resetPassword(newPassword);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGBaseLogBean.ACCOUNT_MODULE)
                    .module(CGBaseLogBean.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: changePassword(oldPassword,newPassword)")
                    .build());
        }
    }

    @ApiAnnotation(clazz = "CGAccount")
    public void logout() {
        if(null != cgAccountInterface){
            cgAccountInterface.logout();
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGBaseLogBean.ACCOUNT_MODULE)
                    .module(CGBaseLogBean.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null:logout()")
                    .build());
        }
    }

    @ApiAnnotation(clazz = "CGAccount")
    public void createNewExpressAccount() {
        if(null != cgAccountInterface){
            cgAccountInterface.clearLoginState();
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGBaseLogBean.ACCOUNT_MODULE)
                    .module(CGBaseLogBean.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null:createNewExpressAccount()")
                    .build());
        }
    }

    /**
     * The three bind overloads route to three different presenter calls: openBindAccount,
     * logoutWith and bindWithParams.
     */
    @ApiAnnotation(clazz = "CGAccount")
    public void bind() {
        // Opens the presenter's bind-account flow with no account type given.
        if(null != cgAccountInterface){
            cgAccountInterface.openBindAccount();
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGBaseLogBean.ACCOUNT_MODULE)
                    .module(CGBaseLogBean.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: bind() ")
                    .build());
        }
    }

    @ApiAnnotation(clazz = "CGAccount")
    public void bind(final CGAccountType accountType) {
        // Forwards only the account type, to the presenter's logoutWith.
        if(null != cgAccountInterface){
            cgAccountInterface.logoutWith(accountType);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGBaseLogBean.ACCOUNT_MODULE)
                    .module(CGBaseLogBean.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: bind(CGAccountType accountType) ")
                    .build());
        }
    }

    @ApiAnnotation(clazz = "CGAccount")
    public void bind(final CGAccountType accountType, Map<String, String> parameters) {
        // The parameter map is passed by reference, not copied here. Changes the caller makes to
        // it after this call could be seen by the presenter.
        if(null != cgAccountInterface){
            cgAccountInterface.bindWithParams(accountType, parameters);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGBaseLogBean.ACCOUNT_MODULE)
                    .module(CGBaseLogBean.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: bindMobile(final CGAccountType accountType, Map<String, String> parameters)")
                    .build());
        }
    }

    @ApiAnnotation(clazz = "CGAccount")
    public void tryBindElseLogin(final CGAccountType type) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGBaseLogBean.ACCOUNT_MODULE)
                .module(CGBaseLogBean.ACCOUNT_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName("tryBindElseLogin")
                .logs("tryBindElseLogin:"+type)
                .build());
        if(null != cgAccountInterface){
            cgAccountInterface.tryBindElseLogin(type);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGBaseLogBean.ACCOUNT_MODULE)
                    .module(CGBaseLogBean.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: tryBindElseLogin(final CGAccountType accountType)")
                    .build());
        }
    }


    @ApiAnnotation(clazz = "CGAccount")
    public void login(final CGAccountType type) {
        if(null != cgAccountInterface){
            cgAccountInterface.loginWith(type);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGBaseLogBean.ACCOUNT_MODULE)
                    .module(CGBaseLogBean.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: login(final CGAccountType accountType)")
                    .build());
        }
    }

    /**
     * Logs a debug line, then passes the type and the map by reference to the presenter's
     * loginWithParams.
     */
    public void login(final CGAccountType type, Map<String, String> parameters) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGBaseLogBean.ACCOUNT_MODULE)
                .module(CGBaseLogBean.ACCOUNT_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(LOG_TAG +".login:")
                .build());
        if(null != cgAccountInterface){
            cgAccountInterface.loginWithParams(type, parameters);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGBaseLogBean.ACCOUNT_MODULE)
                    .module(CGBaseLogBean.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null:login(final CGAccountType accountType, Map<String, String> parameters) ")
                    .build());
        }
    }


    @ApiAnnotation(clazz = "CGAccount")
    public void register(String email, String password) {
        if(null != cgAccountInterface){
            cgAccountInterface.bindAccount(email,password);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGBaseLogBean.ACCOUNT_MODULE)
                    .module(CGBaseLogBean.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null:register(String email, String password)")
                    .build());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(null != cgAccountInterface){
            cgAccountInterface.onActivityResult(requestCode, resultCode, data);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGBaseLogBean.ACCOUNT_MODULE)
                    .module(CGBaseLogBean.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: onActivityResult()")
                    .build());

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The base class handles the permission result first, then the presenter receives the same
        // three arrays.
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        if(null != cgAccountInterface){
            cgAccountInterface.onPermissionResult(requestCode,permissions,grantResults);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGBaseLogBean.ACCOUNT_MODULE)
                    .module(CGBaseLogBean.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: onRequestPermissionsResult(requestCode,permissions,grantResults)")
                    .build());
        }
    }

    @Override
    public void onDestroy() {
        if(null != cgAccountInterface){
            cgAccountInterface.onDestroy();
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGBaseLogBean.ACCOUNT_MODULE)
                    .module(CGBaseLogBean.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: onDestroy()")
                    .build());
        }
    }

    @Override
    public void onStart() {
        if(null != cgAccountInterface){
            cgAccountInterface.onStart();
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGBaseLogBean.ACCOUNT_MODULE)
                    .module(CGBaseLogBean.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: onStart()")
                    .build());
        }
    }

    @Override
    public void onPause() {
        if(null != cgAccountInterface){
            cgAccountInterface.onPause();
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGBaseLogBean.ACCOUNT_MODULE)
                    .module(CGBaseLogBean.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: onPause()")
                    .build());
        }
    }

    @Override
    public void onStop() {
        if(null != cgAccountInterface){
            cgAccountInterface.onStop();
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGBaseLogBean.ACCOUNT_MODULE)
                    .module(CGBaseLogBean.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: onStop()")
                    .build());
        }
    }

    @Override
    public void onResume() {
        if(null != cgAccountInterface){
            cgAccountInterface.onResume();
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGBaseLogBean.ACCOUNT_MODULE)
                    .module(CGBaseLogBean.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: onResume()")
                    .build());
        }
    }

    @ApiAnnotation(clazz = "CGAccount")
    public void loginMobile(String phoneNumber,String csc,String password){
        if(null != cgAccountInterface){
            cgAccountInterface.loginWithToken(phoneNumber, csc, password);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGBaseLogBean.ACCOUNT_MODULE)
                    .module(CGBaseLogBean.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: loginMobile(String phoneNumber, String csc, String password)")
                    .build());
        }
    }

    @ApiAnnotation(clazz = "CGAccount")
    public void registerMobile(final MobileLoginBean mobileLoginBean){
        if(null != cgAccountInterface){
            cgAccountInterface.tryLoginWithPhone(mobileLoginBean);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGBaseLogBean.ACCOUNT_MODULE)
                    .module(CGBaseLogBean.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null:registerMobile(final MobileLoginBean mobileLoginBean)")
                    .build());
        }

    }


    @ApiAnnotation(clazz = "CGAccount")
    public void bindMobile(MobileLoginBean bindMobileLoginBean){
        if(null != cgAccountInterface){
            cgAccountInterface.bindWithPhone(bindMobileLoginBean);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGBaseLogBean.ACCOUNT_MODULE)
                    .module(CGBaseLogBean.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: bindMobile(final MobileLoginBean bean)")
                    .build());
        }
    }

    @ApiAnnotation(clazz = "CGAccount")
    public void resetMobilePassword(MobileLoginBean bindMobileLoginBean){
        if(null != cgAccountInterface){
            cgAccountInterface.bindMobile(bindMobileLoginBean);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGBaseLogBean.ACCOUNT_MODULE)
                    .module(CGBaseLogBean.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: resetMobilePassword(mobileLoginBean)")
                    .build());
        }
    }

    /**
     * The email, retry count and callback go to the presenter's sendBindEmailCode. With no
     * presenter, the callback is never completed, only the error is logged.
     */
    public void requestBindEmailVerificationCode(String email,int retryNum,CGResultCallback<Void> callback){
        if(null != cgAccountInterface){
            cgAccountInterface.sendBindEmailCode( email,retryNum,callback);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGBaseLogBean.ACCOUNT_MODULE)
                    .module(CGBaseLogBean.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: requestBindEmailVerificationCode()")
                    .build());

        }
    }

    /**
     * Email and code go to the presenter's bindWithEmail.
     */
    public void bindWithEmailCode(String email,String code){
        if(null != cgAccountInterface){
            cgAccountInterface.bindWithEmail( email,code);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGBaseLogBean.ACCOUNT_MODULE)
                    .module(CGBaseLogBean.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: bindWithEmailCode()")
                    .build());

        }
    }

    /**
     * The single string goes to the presenter's setAccountTag.
     */
    public void loginPGSPriorWithCustomGUID(String input){
        if(null != cgAccountInterface){
            cgAccountInterface.setAccountTag( input);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGBaseLogBean.ACCOUNT_MODULE)
                    .module(CGBaseLogBean.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: loginPGSPriorWithCustomGUID()")
                    .build());

        }
    }

    /**
     * Calls the presenter's clearCache with no arguments.
     */
    public void loginWithPGSPrior(){
        if(null != cgAccountInterface){
            cgAccountInterface.clearCache();
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGBaseLogBean.ACCOUNT_MODULE)
                    .module(CGBaseLogBean.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: loginWithPGSPrior()")
                    .build());

        }
    }

    /**
     * The single string goes to the presenter's setRegion.
     */
    public void loginPGSWithCustomGUID(String input){
        if(null != cgAccountInterface){
            cgAccountInterface.setRegion( input);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGBaseLogBean.ACCOUNT_MODULE)
                    .module(CGBaseLogBean.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: loginPGSWithCustomGUID()")
                    .build());

        }
    }

    /**
     * Email and code go to the presenter's loginWithEmail.
     */
    public void loginWithEmailCode(String email,String code){
        if(null != cgAccountInterface){
            cgAccountInterface.loginWithEmail( email,code);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGBaseLogBean.ACCOUNT_MODULE)
                    .module(CGBaseLogBean.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: loginWithEmailCode()")
                    .build());

        }
    }

    /**
     * The boolean goes to the presenter's setAutoLoginEnabled.
     */
    public void emailAgainConfirmLogin(boolean b){
        if(null != cgAccountInterface){
            cgAccountInterface.setAutoLoginEnabled(b);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGBaseLogBean.ACCOUNT_MODULE)
                    .module(CGBaseLogBean.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: emailAgainConfirmLogin()")
                    .build());
        }
    }

    /**
     * The email, scene integer and callback go to the presenter's sendVerifyCode. As with the
     * other callback-taking email requests, no presenter means the callback is not called.
     */
    public void requestBindOrLoginEmailVerificationCode(String email,int scene,CGResultCallback<Void> callback){
        if(null != cgAccountInterface){
            cgAccountInterface.sendVerifyCode( email,scene,callback);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGBaseLogBean.ACCOUNT_MODULE)
                    .module(CGBaseLogBean.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: requestBindOrLoginEmailVerificationCode()")
                    .build());

        }
    }

    /**
     * Same shape as the request above, but routed to the presenter's sendEmail. The scene value is
     * passed through without checking.
     */
    public void requestLoginEmailVerificationCode(String email,int scene,CGResultCallback<Void> callback){
        if(null != cgAccountInterface){
            cgAccountInterface.sendEmail( email,scene,callback);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGBaseLogBean.ACCOUNT_MODULE)
                    .module(CGBaseLogBean.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: requestLoginEmailVerificationCode()")
                    .build());

        }
    }

    /**
     * Returns the presenter's session as is. Without a presenter, it logs and returns null, so
     * callers must null-check the result.
     */
    public CGSessionBase getSession() {
        if(null != cgAccountInterface){
            return cgAccountInterface.getSession();
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGBaseLogBean.ACCOUNT_MODULE)
                    .module(CGBaseLogBean.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: getSession()")
                    .build());
            return null;
        }
    }


    /**
     * Asks the presenter's isLoggedIn. Without a presenter, it logs and reports false, so a
     * missing module looks like a logged-out user.
     */
    public boolean isUserLoggedIn(){
        if(null != cgAccountInterface){
            return cgAccountInterface.isLoggedIn();
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGBaseLogBean.ACCOUNT_MODULE)
                    .module(CGBaseLogBean.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: isUserLoggedIn()")
                    .build());
            return false;
        }
    }

    /**
     * Routes to the presenter's handleUnknownAccountType. This is the only forwarding method that
     * completes its callback when the presenter is missing, calling onFailed with
     * CGError.SdkNotInstall. A null cb is skipped rather than dereferenced.
     */
    public void loginWithToken(String token, CGAccountType cgAccountType, SessionCallback cb) {
        if(null != cgAccountInterface){
            cgAccountInterface.handleUnknownAccountType(token, cgAccountType, cb);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGBaseLogBean.ACCOUNT_MODULE)
                    .module(CGBaseLogBean.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: loginWithToken()")
                    .build());
            if(null != cb){
                cb.onFailed(CGError.SdkNotInstall);
            }
        }
    }

    /**
     * Bypasses the presenter and hands the authorization parameters to the VipMallAuthManager
     * singleton. It runs even when the presenter failed to load, and it writes no log.
     */
    public void authorizeVipMallUser(VipMallAuthorization params) {
        VipMallAuthManager.getInstance().authorize(params);
    }

    /**
     * Posts its work to the UI thread and returns at once, so the presenter call and any callback
     * from it happen later on that thread.
     */
    public void showClearLoginStatusAllDevices(final ClearLoginStatusAllDevicesCallback callback){
        CGMainThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The null check runs inside the Runnable, so it sees the field as it is when the
                // post executes, not at call time. With no presenter, callback is never invoked.
                if (null != cgAccountInterface) {
                    cgAccountInterface.checkLoginStatusAllDevices(callback);
                } else {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.ACCOUNT_MODULE)
                            .module(CGBaseLogBean.ACCOUNT_MODULE)
                            .logLevel(CGLog.LogLevel.e)
                            .logs("cgAccountInterface is null: showClearLoginStatusAllDevices()")
                            .build());
                }
            }
        });
    }

    /**
     * The account type and callback go to the presenter's loginWithSocial. With no presenter, only
     * the error is logged and the callback is never called.
     */
    public void verifyLoginAccountSocialBinding(CGAccountType cgAccountType,CGCallback callback){
        if(null != cgAccountInterface){
            cgAccountInterface.loginWithSocial(cgAccountType, callback);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGBaseLogBean.ACCOUNT_MODULE)
                    .module(CGBaseLogBean.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: verifyLoginAccountSocialBinding()")
                    .build());
        }
    }


    /**
     * Email and the second string go to the presenter's tryLoginWithEmailCode in that order.
     */
    public void bindOrLoginWithEmailCode(String email,String password){
        if(null != cgAccountInterface){
            cgAccountInterface.tryLoginWithEmailCode( email,password);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGBaseLogBean.ACCOUNT_MODULE)
                    .module(CGBaseLogBean.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: bindOrLoginWithEmailCode()")
                    .build());
        }
    }


    @ApiAnnotation(clazz = "CGAccount")
    public void bindOrLoginWithConfirm(final CGAccountType accountType){
        if(null != cgAccountInterface){
            cgAccountInterface.unbindAccount( accountType);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGBaseLogBean.ACCOUNT_MODULE)
                    .module(CGBaseLogBean.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: bindOrLoginWithConfirm(final CGAccountType accountType)")
                    .build());

        }
    }


    /**
     * Single-method result for showClearLoginStatusAllDevices. All outcomes are reported through
     * one CGError parameter.
     */
    public interface ClearLoginStatusAllDevicesCallback {
        void onResult(CGError cgError);
    }


    @ApiAnnotation(clazz = "CGAccount")
    public void loginGuestWithCustomGUID(String custromGuid){
        if(null != cgAccountInterface){
            cgAccountInterface.recoverAccount( custromGuid);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGBaseLogBean.ACCOUNT_MODULE)
                    .module(CGBaseLogBean.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null:loginGuestWithCustomGUID()")
                    .build());

        }
    }

    /**
     * Success carries a message string, and failure carries a CGError.
     */
    public interface ResetMobilePasswordListener {
        void onSuccess(String message);
        void onError(CGError snGError);
    }

    /**
     * Same two-outcome shape as the listener above, for SMS code requests: a result string or a
     * CGError.
     */
    public interface SendSmsCodeListener {
        void onError(CGError cgError);
        void onSuccess(String result);
    }

    /**
     * Both values arrive in one call. The receiver tells success from failure by which argument is
     * set. getAccountInfo and setAccountInfoCallback pass it on to the presenter.
     */
    public interface AccountInfoCallback {
        public void onAccountInfoCallback(CGAccountInfo accountInfo, CGError error);
    }

    /**
     * A successful result is delivered as a Set, so the account types it contains are distinct.
     */
    public interface OnGetAccountTypesListener {
        void onError(CGError cgError);

        void onSuccess(Set<CGAccountType> cgAccountTypes);
    }

    /**
     * A successful result is delivered as a List of CountryCallingCodeBean, the same element type
     * the Delegate's onCountryCallingCodeSuccess receives.
     */
    public interface CountryCallingCodeListener {
        void onError(CGError cgError);

        void onSuccess(List<CountryCallingCodeBean> countryCallingCodeBeans);
    }

    /**
     * Kept as Strings, "0" and "1", rather than ints, the same type as sendSmsCode's type
     * parameter.
     */
    public static final String SEND_SMS_CODE_TYPE_UNREGISTERED = "0";
    public static final String SEND_SMS_CODE_TYPE_REGISTERED = "1";
}
