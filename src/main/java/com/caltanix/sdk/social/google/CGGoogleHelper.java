/*
 * Connects the SDK's social-login contract to Google Sign-In through one shared instance.
 * initialize must run first: it reads the JSON config, checks Play services, builds the sign-in
 * options and client, and fills mAccount from the last signed-in account or an asynchronous silent
 * sign-in. login tries, in order, the cached account, then silentSignIn, then the interactive
 * sign-in activity, whose result the host activity must pass to onActivityResult. Every success
 * path ends in handleSignInResult, which turns mAccount into SocialUser JSON for the callback;
 * mAccount, mCanSilentLogin and loginCallback are the state shared between these steps.
 */
package com.caltanix.sdk.social.google;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.social.BaseSocialHelper;
import com.caltanix.sdk.social.SocialUser;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * One eager singleton holds the account, client and pending callback, so state from initialize,
 * login, onActivityResult and logout must all go through getInstance.
 */
public class CGGoogleHelper extends BaseSocialHelper {

    private static final String LOG_TAG = "CGGoogleHelper";
    /**
     * Evaluates to "8.5.6.0.0"; initialize logs it with the module tag on every call.
     */
    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "8.5.6.0", Integer.valueOf(0));

    private static final CGGoogleHelper instance = new CGGoogleHelper();
    public static CGGoogleHelper getInstance() {
        return instance;
    }

    /**
     * Built only in initialize; signInSilently reads it, so that method must not run before
     * initialization builds it.
     */
    private GoogleSignInOptions signInOptions = null;
    private String clientId;
    /**
     * Read from the optional config flag; in the shown code it only picks the label in
     * initialize's log line.
     */
    private boolean isUseGoogleSignIn = false;

    /**
     * Request code given to startActivityForResult in login; onActivityResult acts only on results
     * carrying this code.
     */
    private static final int RC_GET_TOKEN = 9002;
    private GoogleSignInClient mGoogleSignInClient;
    private GoogleSignInAccount mAccount;
    /**
     * Set true by the silent and cached sign-in paths, false when silent sign-in fails or sign-out
     * succeeds.
     */
    private boolean mCanSilentLogin = false;

    /**
     * Kept so the asynchronous silentSignIn listener and onActivityResult can report to whoever
     * last called login.
     */
    private CGCallback loginCallback;

    /**
     * A null callback returns at once. A null mAccount on entry fails with LoginFailed. Otherwise
     * mAccount is replaced by the last signed-in account of the current activity, so the user
     * built below reflects what GoogleSignIn has stored. If that is null, GoogleSignInUserCancel
     * is reported with an extra explaining why.
     */
    private void handleSignInResult(CGCallback callback) {
        if (null == callback) {return;}
        if (null == mAccount) {
            callback.onError(CGError.LoginFailed);
            return;
        }

        Activity act = ContextConstantUtils.getCurrentActivity();
        mAccount = GoogleSignIn.getLastSignedInAccount(act);
        if (null == mAccount) {
            mAccount = GoogleSignIn.getLastSignedInAccount(act);
        }

        if (null == mAccount) {
            CGError cancelErr = CGError.GoogleSignInUserCancel;
            cancelErr.setExtra("mAccount equal null");
            callback.onError(cancelErr);
            return;
        }

        // Each account value is read once into a local and then passed to the SocialUser
        // constructor by position below.
        String uid = mAccount.d1();
        String displayName = mAccount.k();
        String email = mAccount.c0();
        Uri photo = mAccount.getPhotoUrl();
        String idToken = mAccount.e1();
        HashMap<String, Object> extraMap = new HashMap<String, Object>();
        String authCode = mAccount.h1();
        // The code from h1() is forwarded under the "auth_code" key only when non-empty; both log
        // lines mask the token and the code as "***".
        if (!TextUtils.isEmpty(authCode)) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.SOCIAL_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("idToken:" + (idToken == null ? "null" : "***") + " display name:" + displayName + "authCode:" + "***")
                    .build());
            extraMap.put("auth_code",authCode);
        }
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.SOCIAL_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .logs("idToken:" + (idToken == null ? "null" : "***") + " display name:" + displayName)
                .build());

        // The photo Uri becomes its string form or null, and the fourth constructor argument is
        // always null here.
        SocialUser user = new SocialUser(uid, photo == null ? null : photo.toString(), displayName, null, email, idToken);
        // The extras map is attached only when an auth code was added, so a user without a code
        // carries no extra params.
        if (extraMap.size() > 0) {
            user.setExtraParams(extraMap);
        }
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.SOCIAL_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .methodName("handleSignInResult")
                .eTag("social-login")
                .eventParams("google")
                .currentState("success")
                .logs("Google Plus Login Success")
                .build());
        callback.onSuccess(user.toJson());
    }

    //automatic login
    private void signInSilently(Activity act) {
        // If the cached account passes hasPermissions against the options' b1() value, it is
        // adopted synchronously. Otherwise silentSignIn runs, and its listener, bound to act,
        // updates mAccount only on success.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(act);
        if (GoogleSignIn.hasPermissions(account, signInOptions.b1())) {
            mAccount = account;
            mCanSilentLogin = true;
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.SOCIAL_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("hasPermissions: yes")
                    .build());
        } else {
            // This completes asynchronously after initialize has already set helperInitialized, so
            // isUserLoggedIn can stay false until the task finishes.
            mGoogleSignInClient.silentSignIn()
                    .addOnCompleteListener(act, new OnCompleteListener<GoogleSignInAccount>() {
                                @Override
                                public void onComplete(Task<GoogleSignInAccount> task) {
                                    if (task.isSuccessful()) {
                                        mCanSilentLogin = true;
                                        mAccount = task.getResult();
                                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.SOCIAL_MODULE)
                                                .logLevel(CGLog.LogLevel.d)
                                                .logs("mCanSilentLogin: yes")
                                                .build());
                                    } else {
                                        // On failure mAccount is left as it was and the exception
                                        // is logged at error level.
                                        mCanSilentLogin = false;
                                        task.getException().printStackTrace();
                                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.SOCIAL_MODULE)
                                                .subModule(CGBaseLogBean.GOOGLE_MODULE)
                                                .logType(CGLog.LogType.rum)
                                                .logLevel(CGLog.LogLevel.e)
                                                .errorCode(CGError.LoginFailed.getErrCode())
                                                .logs("No CanSilentLogin:" + task.getException().toString())
                                                .build());
                                    }
                                }
                            }
                    );
        }
    }

    /**
     * Trims the ID and checks the suffix, for example "123-abc.apps.googleusercontent.com "
     * passes. A mismatch is only logged, and initialize still uses the untrimmed value.
     */
    private void validateServerClientID(String serverClientId) {
        String s = serverClientId.trim();
        String suffix = ".apps.googleusercontent.com";
        if (!s.endsWith(suffix)) {
            String message =
                    "Invalid server client ID in strings.xml, must end with " + suffix;
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.SOCIAL_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .logs(message)
                    .build());
        }
    }

    @Override
    public String getPlatformName() {
        return "google";
    }

    /**
     *{@code
     * {"client_id":“xxxxxxx”}           // Login use google signIn
     * {"client_id":“xxxxxxx”,"is_use_google_signin":true}           // Login use google signIn
     *}
     */
    @Override
    public void initialize(JSONObject helperConfig) throws Exception{
        // Logged before the initialized check, so the version line appears on every call,
        // including repeats.
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.SOCIAL_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .logs(String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION))
                .build());
        // Once initialized, a later call returns without replacing the stored config or client.
        if (isHelperInitialized()) {
            return;
        } else {
            this.helperConfig = helperConfig;
        }

        //check CGGoogle service support status
        boolean ret = (GoogleApiAvailability
                .getInstance()
                .isGooglePlayServicesAvailable(ContextConstantUtils.getCurrentActivity())
                == 0);
        // Zero is the library's success status. Any other status logs DeviceUnSupportGoogleService
        // and returns before any options or client are built, although helperConfig is already
        // stored.
        if (!ret) {
            mLogUtil.logToTerminal(mLogUtil.setBuilder()
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.e)
                    .methodName("initialize")
                    .eTag("social-init")
                    .errorCode(CGError.DeviceUnSupportGoogleService.getErrCode())
                    .logs(CGError.DeviceUnSupportGoogleService.toJsonString())
                    .build());

            helperInitialized = false;
            return;
        }

        //get config info
        if (helperConfig.has("is_use_google_signin")) {
            // The key is optional; when absent, the flag keeps its default of false.
            isUseGoogleSignIn = helperConfig.getBoolean("is_use_google_signin");
        }

        // getString throws JSONException when "client_id" is missing, which initialize propagates
        // through its throws clause.
        clientId = helperConfig.getString("client_id");
        validateServerClientID(clientId);
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.SOCIAL_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .logs(String.format("Google login type:%s", isUseGoogleSignIn ? "google signin":"google game sigin"))
                .build());
        //google signInOptions
        signInOptions = new GoogleSignInOptions
                .Builder(GoogleSignInOptions.l)
                .requestServerAuthCode(clientId, true)
                .d(clientId)
                .b()
                .build();

        //google signInClient
        mGoogleSignInClient = GoogleSignIn.getClient(ContextConstantUtils.getCurrentActivity(), signInOptions);

        //automatic login
        mAccount = GoogleSignIn.getLastSignedInAccount(ContextConstantUtils.getCurrentActivity());
        // An account already stored by GoogleSignIn marks the user logged in right away; otherwise
        // signInSilently tries to restore one in the background.
        if (null != mAccount) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.SOCIAL_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("cansilentSignIn: yes")
                    .build());
            mCanSilentLogin = true;
        }else {
            signInSilently(ContextConstantUtils.getCurrentActivity());
        }

        // Set only after the client exists, so the paths that use mGoogleSignInClient run on a
        // built client.
        helperInitialized = true;
    }

    @Override
    public boolean isUserLoggedIn() {
        // Checks only the in-memory account; login and userUpdate re-read GoogleSignIn before
        // trusting it.
        return null != mAccount;
    }

    /**
     * Use google signIn: login by silentSignIn or signInIntent by GoogleSignInClient.
     * The option to use the default RequestCode: RC_GET_TOKEN {@value RC_GET_TOKEN}
     * please Override onActivityForResult method in your Activity or callback the method of helper directly.
     * {@link #onActivityResult(int requestCode, int resultCode, Intent data)}
     * helperIntialized false --> onError
     */
    @Override
    public void login(CGCallback callback) {
        // Stored before the init check, so onActivityResult later reports to this latest callback.
        loginCallback = callback;
        if (!isHelperInitialized()) {
            loginCallback.onError(CGError.GoogleSignInModeUnInit);
            return;
        }
        // Fast path: the cached account is refreshed from GoogleSignIn, and if none remains,
        // control falls through to silent sign-in.
        if (isUserLoggedIn()) {
            mAccount = GoogleSignIn.getLastSignedInAccount(ContextConstantUtils.getCurrentActivity());
            if (null != mAccount) {
                handleSignInResult(loginCallback);
                return;
            }
        }
        // This listener is added without an activity, so it is not bound to any activity's
        // lifecycle, unlike the one in signInSilently.
        mGoogleSignInClient.silentSignIn()
                .addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(Task<GoogleSignInAccount> task) {
                        if (task.isSuccessful()) {
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.SOCIAL_MODULE)
                                    .logType(CGLog.LogType.rum)
                                    .logLevel(CGLog.LogLevel.d)
                                    .logs("silentSignIn: success")
                                    .build());
                            mCanSilentLogin = true;
                            //Succeed to get signIn info
                            mAccount = task.getResult();
                            handleSignInResult(loginCallback);
                        } else {
                            //Failed to get signIn info
                            mCanSilentLogin = false;
                            // Fallback to the interactive sign-in screen; its outcome reaches the
                            // caller only when the host activity forwards the RC_GET_TOKEN result
                            // to onActivityResult.
                            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                            if (signInIntent != null) {
                                ContextConstantUtils.getCurrentActivity().startActivityForResult(signInIntent, RC_GET_TOKEN);
                            }
                        }
                    }
                });
    }

    @Override
    public void logout() {
        // mAccount is cleared before the sign-out task finishes, so isUserLoggedIn is false at
        // once; mCanSilentLogin is reset only when that task succeeds.
        if (null != mGoogleSignInClient) {
            mAccount = null;
            mGoogleSignInClient.w()
                    .addOnCompleteListener(ContextConstantUtils.getCurrentActivity(), new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            boolean isSuccess = task.isSuccessful();
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.SOCIAL_MODULE)
                                    .logType(CGLog.LogType.rum)
                                    .logLevel(CGLog.LogLevel.d)
                                    .logs("signOut(): " + (isSuccess ? "success" : "failed"))
                                    .build());
                            if (isSuccess) {
                                mCanSilentLogin = false;
                            }
                        }
                    });
        } else {
            // Without a client (initialization never completed) there is nothing to sign out, so
            // only a log line is written.
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.SOCIAL_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("Google SignIn logout fail")
                    .build());
        }
    }


    //get signIn info for google login activity: callback "handleSignInResult"
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes are ignored and never reach loginCallback.
        if (requestCode == RC_GET_TOKEN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // getResult with an exception class rethrows a failure of that type, which the
                // catch below turns into an error callback.
                mAccount = task.getResult(ua.a_2.class);
                handleSignInResult(loginCallback);
            } catch (ua.a_2 e) {
                e.printStackTrace();
                // Any failure of that type reaches the caller as GoogleSignInUserCancel; the code
                // from e.g() goes only into the log.
                if (null != loginCallback) {loginCallback.onError(CGError.GoogleSignInUserCancel);}
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.SOCIAL_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("onActivityResult")
                        .eTag("social-login")
                        .eventParams("google")
                        .errorCode(e.g())
                        .logs(String.format("google signInResult:signInResult:failed msg=%s",e.getMessage()))
                        .build());
            }
        }
    }


    @Override
    public void userUpdate(CGCallback callback) {
        // Same refresh as login's fast path but with no silent or interactive fallback, and it
        // reports to the given callback rather than loginCallback.
        if (isUserLoggedIn()) {
            mAccount = GoogleSignIn.getLastSignedInAccount(ContextConstantUtils.getCurrentActivity());
            if (null != mAccount) {
                handleSignInResult(callback);
            } else {
                callback.onError(CGError.UserNotLoggedIn);
            }
        }else {
            callback.onError(CGError.UserNotLoggedIn);
        }
    }
}
