package com.caltanix.sdk.account;

import strings.table.StringTable;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.CGResultCallback;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.bean.CountryCallingCodeBean;
import com.caltanix.sdk.account.bean.MobileLoginBean;
import com.caltanix.sdk.account.bean.SessionSocialDetail;
import com.caltanix.sdk.account.cgid.CGIDCommonUtils;
import com.caltanix.sdk.account.cgid.CGIDRequest;
import com.caltanix.sdk.account.cgid.CGIdHelper;
import com.caltanix.sdk.account.cgid.bean.CGIDInfoBean;
import com.caltanix.sdk.account.removal.global.CGRemoveAccountManager;
import com.caltanix.sdk.account.webshop.CGWebShopManager;
import com.caltanix.sdk.api.CGMinorPrivacyService;
import com.caltanix.sdk.domain.CGDomainConnectivityChecker;
import com.caltanix.sdk.dynamicproxy.ApiAnnotation;
import com.caltanix.sdk.internal.JobQueue;
import com.caltanix.sdk.shortlink.CGBuildShortLinkType;
import com.caltanix.sdk.unity3d.CGAccountWrapper;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LanguageResourceUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.PermissionUtil;
import com.caltanix.sdk.utils.ResourceUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.utils.VerificationTool.VerificationUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import app.netconfig.DomainCheckCallback;
import app.netconfig.DomainCheckRequest;
import daldazo.DaldazoCodeResponse;
import sdk.session.SdkSessionApi;
import sessionimpl.SdkSessionService;
import modules.ModuleRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only one instance exists: the private constructor is called once, from the static block, and
 * callers reach it through getInstance.
 */
public class CGAccountGlobalPresenter implements AccountController {

  private static final String TAG = "CGAccountGlobalPresenter";
  private static final String SDK_VERSION = String.format("%s.%s", "0.0.1", Integer.valueOf(1));
  /**
   * Assigned in the static block further down. Static initializers run in source order, so
   * jobQueue and showLogo are already set when the constructor runs, and permissionListener's null
   * initializer runs after it.
   */
  private static final CGAccountGlobalPresenter instance;
  private static final JobQueue jobQueue = new JobQueue();
  /**
   * Static and public, so the value initialize reads from show_logo is held by the class rather
   * than by the instance.
   */
  public static boolean showLogo = true;
  /**
   * Created with a reference to this presenter before the constructor body runs. It is public and
   * non-final, and several methods test it for null before use.
   */
  public AccountGateway accountService = new CGAccountPresenter(this);

  /**
   * Receives login, bind, logout and switch outcomes. Many paths call it without a null check, so
   * setDelegate has to come before them.
   */
  private CGAccount.Delegate delegate;
  private boolean welcomeEnabled = true;
  private boolean forceBindingEnabled = false;
  /**
   * 72 hours in milliseconds: 1000 * 60 * 60 * 72 = 259,200,000. The 1000L literal keeps the
   * product in long arithmetic. initialize can replace it with force_binding_after_seconds times
   * 1000.
   */
  private long forceBindingDelayMillis = 1000L * 60 * 60 * 72;
  private boolean bindAccountEnabled = true;
  private boolean switchAccountEnabled = true;
  private boolean logoutEnabled = true;
  private boolean changePasswordEnabled = true;
  private boolean fanpageEnabled = false;
  private boolean checkSessionEnabled = true;
  /**
   * True only between resumeLogin opening the forced bind window and the bind outcome; both
   * outcome handlers reset it to false.
   */
  private boolean loginPending;
  private String fanpageUrl;
  public boolean showEmail = true;
  public boolean showGuest = true;
  public boolean oauthFlag = false;
  /**
   * Filled by initialize with optString, so a missing config key leaves an empty string rather
   * than null.
   */
  public String vipMallDomain = "";
  public String vipMallSessionPath = "";
  /**
   * Null until a login call records a type. openAccountCenter records null, and with null here
   * resumeLogin opens the account center instead of replaying a login.
   */
  private CGAccountType loginAccountType;
  private Map<String, String> extraLoginParams = null;

  /**
   * Holds passport_client_new_api_endpoint from the config. When non-empty it takes precedence
   * over the first mobile_domain_list entry in initialize.
   */
  public String passportEndpoint = null;
  public String lastDomain = null;

  /**
   * initialize starts CGID through CGIdHelper.onLogin only when both of these URLs are non-empty.
   */
  private String cgidResourceUrl;
  private String cgidServerUrl;

  /**
   * Runs once, from the static block, so the session service is registered in ModuleRegistry when
   * the class is first initialised and before any caller can reach getInstance.
   */
  private CGAccountGlobalPresenter() {
    ModuleRegistry.register(SdkSessionApi.class, new SdkSessionService());
  }

  /**
   * Stores one static listener. Each call replaces the previous one, and onPermissionResult
   * forwards REQUEST_JS_CODE results to it.
   */
  public static void setPermissionListener(PermissionUtil.OnRequestPermissionListener permissionListener) {
    CGAccountGlobalPresenter.permissionListener = permissionListener;
  }

  /**
   * First step of the email code flow. It queries the account state for the email and goes on to
   * sendEmailCode with the returned captcha token. A null gateway fails with CGModuleNotInstall
   * and an empty email with CGParamsMissing; neither sends a request.
   */
  private void requestEmailCaptcha(String email, int codeLength, CGResultCallback<Void> callback) {
    if (accountService == null) {
      callback.onFailed(CGError.CGModuleNotInstall);
      return;
    }

    if (TextUtils.isEmpty(email)) {
      callback.onFailed(CGError.CGParamsMissing);
      return;
    }

    accountService.queryAccountState(email, new CGResultCallback<JSONObject>() {
      @Override
      public void onFailed(CGError error) {
        callback.onFailed(error);
      }

      @Override
      public void onSuccess(JSONObject result) {
        // optString gives "" for a missing key, so a reply lacking action or captcha_token takes
        // the parse-failure branch instead of throwing.
        String action = result.optString("action");
        String captchaToken = result.optString("captcha_token");
        if (!TextUtils.isEmpty(action) && !TextUtils.isEmpty(captchaToken)) {
          sendEmailCode(email, codeLength, captchaToken, callback);
        } else {
          callback.onFailed(CGError.FailedToParseAccountResponse);
        }
      }
    });
  }

  /**
   * Second step: asks the gateway to send the code using the captcha token from the state query.
   * The response body is dropped and success is reported as null.
   */
  private void sendEmailCode(String email, int codeLength, String captchaToken, CGResultCallback<Void> callback) {
    accountService.sendSecurityCodeWithCaptcha(captchaToken, email, codeLength, new CGResultCallback<JSONObject>() {
      @Override
      public void onFailed(CGError error) {
        callback.onFailed(error);
      }

      @Override
      public void onSuccess(JSONObject result) {
        callback.onSuccess(null);
      }
    });
  }

  static {
    instance = new CGAccountGlobalPresenter();
  }

  public static CGAccountGlobalPresenter getInstance() {
    return instance;
  }

  @Override
  public void tryBindElseLogin(CGAccountType social) {
    // Logs the request and hands the social type to accountService.validateType.
    // handleLoginSuccess also routes Platform-group sessions here with the Google type.
    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.ACCOUNT_MODULE)
        .module(CGBaseLogBean.ACCOUNT_MODULE)
        .logType(CGLog.LogType.rum)
        .logLevel(CGLog.LogLevel.d)
        .methodName("tryBindElseLogin")
        .logs("tryBindElseLogin:" + social)
        .build());
    accountService.validateType(social);
  }

  /**
   * Set to true on the cache-fallback path of loginWithPGSPrior. The two flags below follow the
   * same pattern, and this class never resets these two fallback flags to false.
   */
  protected boolean cacheFallback = false;
  /**
   * Set to true when loginWithPGSPrior or loginWith falls back to an Express login.
   */
  protected boolean expressFallback = false;
  /**
   * When true, loginWithPGSPrior ignores one failed silent sign-in check and then sets it back to
   * false. This class never sets it to true.
   */
  protected boolean silentLoginSkipped = false;

  /**
   * Stores the fpid as the most recent user id and installs the session key only when one came
   * back; an empty key leaves the previous key in place. It then opens the login log span and
   * records the login. logoutInternal removes the stored id and closes the span.
   */
  private void saveLoginSession(CGLoginSession loginSession) {
    LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(),
        "CONTEXT_UTILS_RECENTLY_USERID",
        loginSession.getFpid());
    if (!TextUtils.isEmpty(loginSession.getSessionKey())) {
      ContextConstantUtils.setSessionKey(loginSession.getSessionKey());
    }
    startLoginSpan();
    CGDataControl.logUserLogin(loginSession.getFpid());
  }

  /**
   * Opens a traced login event and remembers its tag and method, so failPendingLogin or
   * succeedPendingLogin can close it later from an asynchronous callback. A second call before
   * that overwrites the pair, and only the latest event is then closed.
   */
  private void beginLoginLog(String eventTag, String methodName, String argKey, String argValue) {
    loginEventTag = eventTag;
    loginMethodName = methodName;
    JsonObject vOut = new JsonObject();
    vOut.addProperty(argKey, argValue);
    AccountLogger.traceBeginEvent(eventTag,
        TAG,
        methodName,
        vOut,
        eventTag + " begin");
  }

  /**
   * Non-social sessions go straight to setLoginMode(false, isLogin). Social sessions first fetch
   * fresh social user data for the lowercased social type. On success that type is added to the
   * result as social_type and saved, and setLoginMode runs after both success and error. A null
   * session does nothing.
   */
  private void updateSocialInfo(CGLoginSession loginSession, boolean isLogin) {
    if (loginSession == null) {
      return;
    }
    // Group is compared with equals on the enum, so a session whose type has no group would throw
    // here.
    if (!loginSession.getAccountType().getGroup().equals(CGAccountType.Group.Social)) {
      accountService.setLoginMode(false, isLogin);
    } else {
      CGDataControl.socialUserUpdate(loginSession.getAccountType().getSocialType().toLowerCase(Locale.ROOT), new CGCallback() {
        @Override
        public void onError(CGError error) {
          accountService.setLoginMode(false, isLogin);
        }

        @Override
        public void onSuccess(JSONObject result) {
          try {
            result.put("social_type", loginSession.getAccountType().getSocialType().toLowerCase(Locale.ROOT));
            accountService.saveSession(result);
            accountService.setLoginMode(false, isLogin);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      });
    }
  }

  /**
   * Clearing both fields ensures an event opened by beginLoginLog is closed at most once.
   */
  private void clearPendingLogin() {
    loginEventTag = null;
    loginMethodName = null;
  }

  /**
   * Removes the stored login_params object that setLoginPanelVisible(true) would otherwise replay.
   */
  private void clearLoginParams() {
    LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(),
        "login_params");
  }

  /**
   * Does nothing when no event is open. The tag and method are copied and the fields cleared
   * before tracing, so a later success or failure for the same event emits nothing. A null error
   * is traced as ErrorUnspecific.
   */
  private void failPendingLogin(CGError error) {
    if (TextUtils.isEmpty(loginEventTag)) {
      return;
    }
    String tag = loginEventTag;
    String method = loginMethodName;
    clearPendingLogin();
    AccountLogger.traceFailEvent(tag, TAG, method, null, tag + " fail", error == null ? CGError.ErrorUnspecific : error);
  }

  /**
   * Same close-once rule as failPendingLogin, traced with an empty JSON payload.
   */
  private void succeedPendingLogin() {
    if (TextUtils.isEmpty(loginEventTag)) {
      return;
    }
    String tag = loginEventTag;
    String method = loginMethodName;
    clearPendingLogin();
    JsonObject vOut = new JsonObject();
    AccountLogger.traceSuccessEvent(tag, TAG, method, vOut, tag + " success");
  }

  /**
   * Traces the token login failure under fixed event names and then calls the callback,
   * substituting ErrorUnspecific for null. The callback must be non-null.
   */
  private void failLoginWithToken(CGError error, SessionCallback cb) {
    if (error == null) {
      error = CGError.ErrorUnspecific;
    }
    AccountLogger.traceFailEvent("login_with_token", TAG, "loginWithToken", null, "login_with_token fail", error);
    cb.onFailed(error);
  }

  /**
   * Returns the first failed check, or null when the call may proceed. The checks run in order, so
   * an empty token is reported even if the type is also wrong. Example: a non-empty token with
   * CGAccountType.Express fails the third check with UnknownAccountType before module state is
   * looked at.
   */
  private CGError checkLoginWithTokenParams(String token, CGAccountType socialType) {
    if (TextUtils.isEmpty(token)) {
      return CGError.WrongLoginParams;
    }
    if (socialType == null) {
      return CGError.UnknownAccountType;
    }
    // Only these three types are accepted for token login; a null type has already been rejected
    // above, and identity comparison works because they are enum constants.
    if (socialType != CGAccountType.Huawei && socialType != CGAccountType.Googlepgs && socialType != CGAccountType.Facebook) {
      return CGError.UnknownAccountType;
    }
    if (!CGAccount.getInstance().isModuleInitialized()) {
      return CGError.SdkNotInstall;
    }
    if (isLoggedIn()) {
      return CGError.UserAlreadyLoggedIn;
    }
    return null;
  }

  /**
   * Shorthand that records the type with null parameters, which also clears any parameters left
   * from an earlier call.
   */
  private void loginWithType(CGAccountType accountType) {
    loginWithTypeAndParams(accountType, null);
  }

  /**
   * Login entry used by loginWithType, loginWithParams, recoverAccount and resumeLogin; loginWith,
   * openAccountCenter, loginWithToken, loginWithEmail and the PGS paths reach it through those.
   */
  private void loginWithTypeAndParams(CGAccountType accountType, Map<String, String> parameters) {
    // Recorded so resumeLogin can replay the same login when the session turns out invalid.
    loginAccountType = accountType;
    extraLoginParams = parameters;
    // Login requests are handed to reportBind; bindWithParams below uses reportLogin instead.
    accountService.reportBind(accountType, parameters);
  }

  /**
   * Tries the Googlepgs account first. After the module and silent sign-in checks it fetches the
   * player uid, looks up the account registered for "platform:uid", and compares that with the
   * current session to pick a CGSwitchAccountStatus for the delegate or to start a login. Lookup
   * failures fall back to the cached account or to Express.
   */
  private void loginWithPGSPrior() {

    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.ACCOUNT_MODULE).module(CGBaseLogBean.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("loginWithPGSPrior").logs(StringTable.decode(936)).build());

    // Without an initialised module the pending event fails and SdkNotInstall reaches the delegate
    // through failLogin.
    if (!CGAccount.getInstance().isModuleInitialized()) {
      LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.ACCOUNT_MODULE).logType(CGLog.LogType.rum).subModule(CGBaseLogBean.GLOBAL_MODULE).logLevel(CGLog.LogLevel.e).errorCode(CGError.SdkNotInstall.getErrCode()).methodName("loginWithPGSPrior").logs("loginWithPGSPrior:" + CGError.SdkNotInstall.toJsonString()).build());
      failLogin(CGError.SdkNotInstall);
      return;
    }

    boolean google_pgs_sign = CGAccountWrapper.canGoogleSilentLogin();
    // When silent sign-in is unavailable the login UI is requested, unless silentLoginSkipped is
    // set; that flag lets exactly one call continue to the social lookup and is then cleared.
    if (!google_pgs_sign) {
      LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.ACCOUNT_MODULE).module(CGBaseLogBean.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("loginWithPGSPrior").logs("canGooglePGSSign : false").build());
      if (!silentLoginSkipped) {
        notifySwitchPGSAccountStatus(CGSwitchAccountStatus.NEED_SHOW_LOGIN_UI, null, isLoggedIn(), null, null);
        return;
      } else {
        silentLoginSkipped = false;
      }
    }

    CGDataControl.loginSocial(CGAccountType.Googlepgs.getSocialType().toLowerCase(Locale.ROOT), new CGCallback() {
      @Override
      public void onSuccess(JSONObject result) {
        try {
          String uid = result.getString("uid");
          // The player id stored for the current account, under "<fpid>_pgs_id"; for fpid 123 the
          // key is "123_pgs_id", and a missing entry gives "". It is read before the lookup so
          // both callbacks below can use it.
          String pgs_id = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), String.format("%s_pgs_id", getSession().getFpid()), "");
          // Asks which account is registered for this player, keyed "<social platform>:<uid>".
          accountService.loginWithPassword(String.format("%s:%s", CGAccountType.Googlepgs.getSocialPlatform(), uid), new CGCallback() {
            @Override
            public void onSuccess(JSONObject result) {
              try {
                String fpid = result.getString("fpid");
                // Logged in: choose between keeping the current account and offering a switch. Not
                // logged in: start a plain Googlepgs login.
                if (isLoggedIn()) {
                  String currentFpid = getSession().getFpid();
                  LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.ACCOUNT_MODULE).module(CGBaseLogBean.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("loginWithPGSPrior").logs(String.format("User has already logged in, try to logout first.playerid(%s) has fpid(%s), currentFpid(%s)", uid, fpid, currentFpid)).build());
                  // The player id stored for the current account matches, so the cached account is
                  // kept and no logout is requested.
                  if (pgs_id.equals(uid)) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.ACCOUNT_MODULE).module(CGBaseLogBean.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("loginWithPGSPrior").logs(String.format("CGSwitchAccountStatus(%s)  needlogout(false), currentFpid(%s)", CGSwitchAccountStatus.SHOULD_LOGIN_CACHE.name(), currentFpid)).build());
                    notifySwitchPGSAccountStatus(CGSwitchAccountStatus.SHOULD_LOGIN_CACHE, CGAccountType.Cache, false, currentFpid, null);
                  } else {
                    // conflict_pgs_id remembers a player id already offered as a switch. On the
                    // first conflict the uid is stored and the user is asked to choose, with both
                    // fpids and a logout request.
                    String conflict_pgs_playerid = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "conflict_pgs_id", "");
                    if (TextUtils.isEmpty(conflict_pgs_playerid)) {
                      LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.ACCOUNT_MODULE).module(CGBaseLogBean.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("loginWithPGSPrior").logs(String.format("conflictPlayerId is null:CGSwitchAccountStatus(%s)  needlogout(false), currentFpid(%s)", CGSwitchAccountStatus.USER_CHOOSE_SWITCH_PGS.name(), currentFpid)).build());
                      LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "conflict_pgs_id", uid);
                      notifySwitchPGSAccountStatus(CGSwitchAccountStatus.USER_CHOOSE_SWITCH_PGS, CGAccountType.Googlepgs, true, currentFpid, fpid);
                      return;
                    }
                    // The same player is seen again after being offered once, so the current
                    // session's login is completed instead of asking again. loginWith(Googlepgs)
                    // wipes this key, so the prompt can come back after an explicit PGS login.
                    if (conflict_pgs_playerid.equals(uid)) {
                      LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.ACCOUNT_MODULE).module(CGBaseLogBean.ACCOUNT_MODULE).logLevel(CGLog.LogLevel.d).methodName("loginWithPGSPrior").logs(String.format("conflictPlayerId.equals(uid) (%s)", uid)).build());
                      completeLogin(getSession());
                    } else {
                      // A different player from the one last offered: the stored id is overwritten
                      // and the user is asked again.
                      LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.ACCOUNT_MODULE).module(CGBaseLogBean.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("loginWithPGSPrior").logs(String.format("conflictPlayerId != uid:CGSwitchAccountStatus(%s)  needlogout(false), currentFpid(%s) uid(%s)", CGSwitchAccountStatus.USER_CHOOSE_SWITCH_PGS.name(), currentFpid, uid)).build());
                      LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "conflict_pgs_id", uid);
                      notifySwitchPGSAccountStatus(CGSwitchAccountStatus.USER_CHOOSE_SWITCH_PGS, CGAccountType.Googlepgs, true, currentFpid, fpid);
                    }
                  }
                } else {
                  // No one is logged in, so the player's own account is logged in through the
                  // normal recorded path.
                  loginWithType(CGAccountType.Googlepgs);
                }
              } catch (JSONException e) {
                e.printStackTrace();
                failLogin(CGError.FailedToParseAccountResponse);
              }
            }

            @Override
            public void onError(CGError error) {
              LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.ACCOUNT_MODULE).logType(CGLog.LogType.rum).subModule(CGBaseLogBean.GLOBAL_MODULE).logLevel(CGLog.LogLevel.e).errorCode(error.getErrCode()).methodName("loginWithPGSPrior").logs(String.format("PGS loginSocial error(%s) ", error.toJsonString())).build());
              if (isLoggedIn()) {
                if (!TextUtils.isEmpty(pgs_id)) {
                  LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.ACCOUNT_MODULE).module(CGBaseLogBean.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("loginWithPGSPrior").logs(String.format("CGSwitchAccountStatus(%s)  needlogout(false), currentFpid(%s), playerId:(%s)", CGSwitchAccountStatus.PCG_CONFLICT_SHOULD_LOGIN_CACHE.name(), "", pgs_id)).build());
                  notifySwitchPGSAccountStatus(CGSwitchAccountStatus.PCG_CONFLICT_SHOULD_LOGIN_CACHE, CGAccountType.Cache, false, "", "");
                } else {
                  cacheFallback = true;
                  accountService.release();
                }
              } else {
                expressFallback = true;
                loginWithType(CGAccountType.Express);
              }
            }
          });
        } catch (Exception e) {
          e.printStackTrace();
          LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.ACCOUNT_MODULE).module(CGBaseLogBean.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("loginWithPGSPrior").logs(String.format("CGSwitchAccountStatus(%s)  needlogout(%s), currentFpid(%s)", CGSwitchAccountStatus.NEED_SHOW_LOGIN_UI.name(), isLoggedIn(), "")).build());
          notifySwitchPGSAccountStatus(CGSwitchAccountStatus.NEED_SHOW_LOGIN_UI, null, isLoggedIn(), null, null);
        }
      }

      @Override
      public void onError(CGError error) {
        // The pending event is closed as failed here, so the delegate is called directly;
        // notifySwitchPGSAccountStatus would find no event left to close.
        failPendingLogin(error);
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.ACCOUNT_MODULE).subModule(CGBaseLogBean.GLOBAL_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).errorCode(error.getErrCode()).methodName("loginWithPGSPrior").logs(String.format("loginWithPGSPrior error :CGSwitchAccountStatus(%s)  needlogout(%s), currentFpid(%s)", CGSwitchAccountStatus.NEED_SHOW_LOGIN_UI.name(), isLoggedIn(), "")).build());
        delegate.onSwitchPGSAccountStatus(CGSwitchAccountStatus.NEED_SHOW_LOGIN_UI, null, isLoggedIn(), null, null);
      }
    });
  }

  /**
   * Non-null only between beginLoginLog and the first succeedPendingLogin or failPendingLogin.
   */
  private String loginEventTag;
  private String loginMethodName;

  /**
   * Platform-group sessions are not announced here; they go on to tryBindElseLogin with Google.
   * Other sessions are reported to the delegate and their social info refreshed as a login.
   */
  private void handleLoginSuccess(CGLoginSession session) {
    CGAccountType accountType = session.getAccountType();
    if (accountType.getGroup().equals(CGAccountType.Group.Platform)) {
      tryBindElseLogin(CGAccountType.Google);
    } else {
      VerificationUtils.FunctionSendToPc("result", "onLoginSuccess:" + session.toJsonString(), 1);
      LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.ACCOUNT_MODULE)
          .logType(CGLog.LogType.rum)
          .logLevel(CGLog.LogLevel.w)
          .methodName("login-success")
          .eTag("login-success-global")
          .logs("login-success-global")
          .build());
      delegate.onLoginSuccess(session);
      updateSocialInfo(session, true);
      // The welcome runs 2000 ms later through a Handler on the main looper, so it reaches the UI
      // thread whichever thread delivered the session.
      if (welcomeEnabled) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            showLoginWelcome();
          }
        }, 2000L);
      }
    }
  }

  /**
   * Any switch status ends the pending login event and is traced as a success before the delegate
   * hears it.
   */
  private void notifySwitchPGSAccountStatus(CGSwitchAccountStatus status, CGAccountType accountType, boolean isOlogout, String currentFpid, String fpid) {
    succeedPendingLogin();
    delegate.onSwitchPGSAccountStatus(status, accountType, isOlogout, currentFpid, fpid);
  }

  /**
   * Closes the pending event as failed, then reports the error; the report is skipped when no
   * delegate is set.
   */
  public void failLogin(CGError error) {
    failPendingLogin(error);
    notifyLoginError(error);
  }

  /**
   * The trace is closed, the session persisted and the login span opened before handleLoginSuccess
   * informs the delegate.
   */
  protected void completeLogin(CGLoginSession session) {
    succeedPendingLogin();
    saveLoginSession(session);
    handleLoginSuccess(session);
  }

  /**
   * Reads the CGLoginSession singleton, so it reflects whatever session was last stored there
   * rather than a flag kept in this class.
   */
  @Override
  public boolean isLoggedIn() {
    return getSession().isActive();
  }

  /**
   * Bind-or-login code request. A begin event is traced and every exit closes it, including the
   * null-callback case, which ends as a failure with a null error before returning. The work
   * itself is done by requestEmailCaptcha.
   */
  @Override
  public void sendVerifyCode(String email, int codeLength, final CGResultCallback<Void> callback) {
    JsonObject vOut = new JsonObject();
    vOut.addProperty("email", email);
    vOut.addProperty("codeLength", codeLength);
    AccountLogger.traceBeginEvent("request_bind_login_code",
        TAG,
        "requestBindOrLoginEmailVerificationCode",
        vOut,
        "requestBindOrLoginEmailVerificationCode start:" + email);
    if (callback == null) {
      AccountLogger.traceFailEvent("request_bind_login_code",
          TAG,
          "requestBindOrLoginEmailVerificationCode",
          vOut,
          "requestBindOrLoginEmailVerificationCode callback == null",
          null);
      return;
    }
    requestEmailCaptcha(email, codeLength, new CGResultCallback<Void>() {

      @Override
      public void onFailed(CGError error) {
        AccountLogger.traceFailEvent("request_bind_login_code", TAG, "requestBindOrLoginEmailVerificationCode", vOut, "requestBindOrLoginEmailVerificationCode failed:" + email, error);
        callback.onFailed(error);
      }

      @Override
      public void onSuccess(Void value) {
        AccountLogger.traceSuccessEvent("request_bind_login_code", TAG, "requestBindOrLoginEmailVerificationCode", vOut, "requestBindOrLoginEmailVerificationCode success:" + email);
        callback.onSuccess(value);
      }
    });
  }

  /**
   * Social info is refreshed as a bind (isLogin false) before the outcome is reported.
   */
  protected void handleBindOrLoginSuccess(CGLoginSession session) {
    updateSocialInfo(session, false);
    // loginPending is set only by the forced-bind path in resumeLogin. It is consumed once,
    // and the bind result is reported as a login success.
    if (loginPending) {
      loginPending = false;
      VerificationUtils.FunctionSendToPc("result", "onLoginSuccess:" + session.toJsonString(), 1);
      delegate.onLoginSuccess(session);
    } else {
      VerificationUtils.FunctionSendToPc("result", "onBindAccountSuccess:" + session.toJsonString(), 1);
      delegate.onBindAccountSuccess(session);
    }
  }

  /**
   * Builds and shows a popup at the top of the current activity greeting the session's user. It
   * returns without showing anything when there is no current activity or window, the session is
   * not opened, it has no account type, or the localised template is null.
   */
  private void showLoginWelcome() {
    Activity currentActivity = ContextConstantUtils.getCurrentActivity();
    if (currentActivity == null) {
      return;
    }

    Window window = currentActivity.getWindow();
    if (null == window) {
      Log.w(TAG, "Could not get current active window.");
      return;
    }

    // Prepare the popup UI elements
    LayoutInflater layoutInflater = (LayoutInflater) currentActivity.getBaseContext()
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View popView = layoutInflater.inflate(ResourceUtils.getLayoutId(currentActivity, "fp__account_login_welcome"), null);
    // The template carries a "{}" placeholder that the switch below replaces with an identifier
    // chosen by account group.
    String welcomeMsg = LanguageResourceUtils.getStringBean().fp__account_login_welcome;

    CGSessionBase session = getSession();
    if (session.isOpened() && session.getAccountType() != null) {
      TextView textView = (TextView) popView.findViewById(ResourceUtils.getId(currentActivity, "fp__account_login_welcome_msg"));
      if (welcomeMsg != null) {

        switch (session.getAccountType().getGroup()) {
          case Social:
            String uid;
            // Without an SNS name the fpid is shown. With one, the name is followed by the type's
            // enum name in parentheses, e.g. "Sam (Email_Social)" shape. quoteReplacement keeps a
            // '$' or '\' in the name literal, since replaceAll would read them as group
            // references.
            if (session.getSnsName() == null) {
              uid = session.getFpid();
              welcomeMsg = welcomeMsg.replaceAll("\\{\\}", uid);
            } else {
              uid = session.getSnsName() + " (" + session.getAccountType().name() + ")";
              welcomeMsg = welcomeMsg.replaceAll("\\{\\}", java.util.regex.Matcher.quoteReplacement(uid));
            }
            break;
          case Email:
            // The email also goes through quoteReplacement, so special replacement characters in
            // it are kept literally.
            welcomeMsg = welcomeMsg.replaceAll("\\{\\}", java.util.regex.Matcher.quoteReplacement(session.getEmail()));
            break;
          case Mobile:
            welcomeMsg = welcomeMsg.replaceAll("\\{\\}", session.getMobile());
            break;
          case Express:
            welcomeMsg = welcomeMsg.replaceAll("\\{\\}", session.getFpid());
            break;
          default:
            // Unknown groups are logged as an error and greeted by fpid, the same as Express.
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.ACCOUNT_MODULE)
                .subModule(CGBaseLogBean.GLOBAL_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.e)
                .errorCode(CGError.UnknownAccountType.getErrCode())
                .methodName("showLoginWelcome")
                .eTag("get_available_account")
                .logs("Error in showLoginWelcome(): Unknown login type.")
                .build());
            welcomeMsg = welcomeMsg.replaceAll("\\{\\}", session.getFpid());
            break;
        }

        textView.setText(welcomeMsg);

        // Initialize the popup
        final PopupWindow popupWindow = new PopupWindow(popView);
        // Full width, 200 pixels tall, and allowed to extend past the screen edges.
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(200);
        popupWindow.setClippingEnabled(false);
        popupWindow.setAnimationStyle(ResourceUtils.getStyleId(currentActivity, "fp__account_login_welcome_popup_slide"));

        // Handler() binds to the calling thread's looper. This method runs from the main-looper
        // runnable posted by handleLoginSuccess, so the dismissal lands on the UI thread 3000 ms
        // later, and only if the popup is still showing.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

          @Override
          public void run() {
            if (popupWindow != null && popupWindow.isShowing()) {
              popupWindow.dismiss();
            }
          }
        }, 3000);

        // Perform some calculation to get the position of the content frame
        Rect rect = new Rect();
        // The visible display frame's top is the first row below the system decorations; it
        // becomes the y offset so the popup sits under them.
        window.getDecorView().getWindowVisibleDisplayFrame(rect);

        // A finishing activity gets no popup; the dismissal already posted then finds nothing
        // showing.
        if (currentActivity.isFinishing()) {
          LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.ACCOUNT_MODULE).module(CGBaseLogBean.ACCOUNT_MODULE).logLevel(CGLog.LogLevel.d).logs("show welcome error，activity is finishing.").build());
          return;
        }

        popupWindow.showAtLocation((View) currentActivity.getWindow().getDecorView().findViewById(android.R.id.content), Gravity.TOP, 0, rect.top);
      }
    }
  }

  @Override
  public void bindAccount(String email, String code) {
    if (isLoggedIn()) {
      LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.ACCOUNT_MODULE).module(CGBaseLogBean.ACCOUNT_MODULE).logLevel(CGLog.LogLevel.d).logs("User has already logged in, try to logout first.").build());
      return;
    }
    Map<String, String> parameters = new HashMap<>();
    parameters.put("method", "signup");
    parameters.put("email", email);
    parameters.put("password", code);
    accountService.updateLoginParams(CGAccountType.Email, parameters);
  }

  @Override
  @ApiAnnotation(clazz = "CGAccount")
  public void unbindAccount(CGAccountType accountType) {
    // Passes the type straight to accountService.unbindType with no local checks.
    accountService.unbindType(accountType);
  }

  /**
   * Without a delegate the error is dropped, including the FunctionSendToPc result.
   */
  public void notifyLoginError(CGError error) {
    if (delegate != null) {
      VerificationUtils.FunctionSendToPc("result", "onLoginError:" + error.toJsonString(), 0);
      delegate.onLoginError(error);
    }
  }

  /**
   * With a forced bind pending, a failed bind still ends the login: the current session is
   * reported as a login success and the flag is cleared. Otherwise the bind error goes to the
   * delegate.
   */
  protected void notifyBindOrLoginFailure(CGError error) {
    if (loginPending) {
      loginPending = false;
      VerificationUtils.FunctionSendToPc("result", "onLoginSuccess:" + getSession().toJsonString(), 1);
      delegate.onLoginSuccess(getSession());
    } else {
      VerificationUtils.FunctionSendToPc("result", "onBindAccountError:" + error.toJsonString(), 0);
      delegate.onBindAccountError(error);
    }
  }

  /**
   * Reset-password outcomes go to the delegate without a null check.
   */
  protected void notifyResetPasswordPending(String fpid) {
    VerificationUtils.FunctionSendToPc("result", "onResetPasswordPending:" + fpid, 1);
    delegate.onResetPasswordPending(fpid);
  }

  protected void notifyResetPasswordError(CGError error) {
    VerificationUtils.FunctionSendToPc("result", "onResetPasswordError:" + error.toJsonString(), 0);
    delegate.onResetPasswordError(error);
  }

  @Override
  public void clearLoginState() {
    Activity currentActivity = ContextConstantUtils.getCurrentActivity();
    LocalStorageUtils.save(currentActivity,
        "guid",
        DeviceUtils.md5(DeviceUtils.getAndroidId(currentActivity) + System.currentTimeMillis()));
    loginWith(CGAccountType.Express);
  }

  @Override
  public void loginWithToken(String token, String socialType, String bindOverride) {
    Map<String, String> parameters = new HashMap<>();
    parameters.put("mobile", token);
    parameters.put("password", bindOverride);
    parameters.put("csc", socialType);
    loginWithParams(CGAccountType.Mobile, parameters);
  }

  @Override
  @ApiAnnotation(clazz = "CGAccount")
  public void sendSmsCode(String mobile, String csc, String type) {
    CGAccount.SendSmsCodeListener listener = new CGAccount.SendSmsCodeListener() {

      @Override
      public void onSuccess(String fpid) {
        if (delegate != null) {
          delegate.onSendSmsCodeSuccess(fpid);
        }
      }

      @Override
      public void onError(CGError error) {
        if (delegate != null) {
          delegate.onSendSmsCodeError(error);
        }
      }
    };
    requestSmsCode(mobile, csc, type, listener);
  }

  @Override
  @ApiAnnotation(clazz = "CGAccount")
  public void bindMobile(MobileLoginBean mobileLoginBean) {
    resetMobilePassword(mobileLoginBean, new CGAccount.ResetMobilePasswordListener() {

      @Override
      public void onSuccess(String fpid) {
        if (delegate != null) {
          delegate.onResetMobilePasswordSuccess(fpid);
        }
      }

      @Override
      public void onError(CGError error) {
        if (delegate != null) {
          delegate.onResetMobilePasswordError(error);
        }
      }
    });
  }

  @Override
  public void tryLoginWithPhone(MobileLoginBean mobileLoginBean) {
    if (mobileLoginBean == null) {
      return;
    }
    if (isLoggedIn()) {
      LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.ACCOUNT_MODULE).module(CGBaseLogBean.ACCOUNT_MODULE).logLevel(CGLog.LogLevel.d).logs("User has already logged in, try to logout first.").build());
      return;
    }

    accountService.verifyMobileLogin(mobileLoginBean, "0", new AccountGateway.ResultListener() {

      @Override
      public void onToken(String token) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("method", "signup");
        parameters.put("mobile", mobileLoginBean.mobile);
        parameters.put("code", mobileLoginBean.code);
        parameters.put("csc", mobileLoginBean.csc);
        parameters.put("password", mobileLoginBean.password);
        parameters.put("token", token);
        accountService.updateLoginParams(CGAccountType.Mobile, parameters);
      }

      @Override
      public void onFailed(CGError error) {
        failLogin(error);
      }
    });
  }

  @Override
  public void bindWithPhone(MobileLoginBean mobileLoginBean) {
    accountService.verifyMobileLogin(mobileLoginBean, "0", new AccountGateway.ResultListener() {

      @Override
      public void onToken(String token) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("mobile", mobileLoginBean.mobile);
        parameters.put("csc", mobileLoginBean.csc);
        parameters.put("token", token);
        parameters.put("password", mobileLoginBean.password);
        bindWithParams(CGAccountType.Mobile, parameters);
      }

      @Override
      public void onFailed(CGError error) {
        notifyBindOrLoginFailure(error);
      }
    });
  }

  /**
   * This and the pass-throughs below call the delegate without a null check.
   */
  public void notifyBindOrLoginSuccess(boolean isLogin, CGLoginSession session) {
    delegate.onBindOrLoginSuccess(isLogin, session);
  }

  public void notifyBindOrLoginConfirm(String confirmUrl) {
    delegate.onBindOrLoginWithConfirm(confirmUrl);
  }

  public void notifyBindOrLoginConfirmEmail(String email) {
    delegate.onBindOrLoginWithAgainConfirmEmail(email);
  }

  /**
   * Nothing is sent to the delegate when notify is false.
   */
  public void notifyBindSocialInfo(boolean notify, boolean isBound, JSONArray socialInfo) {
    if (notify) {
      delegate.onBindSocialInfo(isBound, socialInfo);
    }
  }

  public void notifyLoginSuccess(CGLoginSession session) {
    delegate.onLoginSuccess(session);
  }

  public void notifyBindOrLoginError(CGError error) {
    delegate.onBindOrLoginError(error);
  }

  /**
   * Paired with endLoginSpan: saveLoginSession opens the "login" span for each stored session and
   * logoutInternal closes it.
   */
  public void startLoginSpan() {
    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("beforeLoginSuccess").eTag("before-login-success").logs("beforeLoginSuccess").build());
    LogUtil.beginSpan("login");
  }

  public void endLoginSpan() {
    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("beforeLogout").eTag("before-logout").logs("beforeLogout").build());
    LogUtil.endSpan("login");
  }

  /**
   * Asks for a code for the remove_user purpose and passes the raw response to the callback. A
   * null callback ends the request after an error log; a null gateway sends nothing.
   */
  public void requestDeleteAccountEmailCode(String email, int codeLength, CGResultCallback<JSONObject> callback) {
    AccountLogger.logRumDebug(TAG,
        "requestDeleteAccountEmailVerificationCode",
        "requestDeleteAccountEmailVerificationCode start:" + email);
    if (callback == null) {
      AccountLogger.logRumError(
          TAG,
          "requestDeleteAccountEmailVerificationCode",
          "callback is null",
          null);
      return;
    }
    if (accountService != null) {
      accountService.sendSecurityCode("remove_user", email, codeLength, new CGResultCallback<JSONObject>() {
        @Override
        public void onFailed(CGError error) {
          AccountLogger.logRumError(TAG, "requestDeleteAccountEmailVerificationCode", "requestDeleteAccountEmailVerificationCode onFailed：", error);
          callback.onFailed(error);
        }

        @Override
        public void onSuccess(JSONObject result) {
          callback.onSuccess(result);
        }
      });
    }
  }

  @Override
  public void onAccountSwitched(String email, String emailCode) {
    final JsonObject vOut = new JsonObject();
    vOut.addProperty("email", email);
    vOut.addProperty("captcha_code", emailCode);
    AccountLogger.traceBeginEvent("bind_login_with_again_confirm_login_email_code",
        TAG,
        "bindOrLoginWithAgainConfirmLoginEmailCode",
        vOut,
        null);

    if (accountService == null) {
      CGError fail = CGError.CGModuleNotInstall;
      AccountLogger.traceFailEvent("bind_login_with_again_confirm_login_email_code",
          TAG,
          "bindOrLoginWithAgainConfirmLoginEmailCode",
          vOut,
          "bindOrLoginWithAgainConfirmLoginEmailCode failed:" + email,
          fail);
      notifyBindOrLoginError(fail);
      return;
    }

    final boolean isLogin = isLoggedIn();

    accountService.loginWithAccount(email, emailCode, false, new CGResultCallback<CGLoginSession>() {
      @Override
      public void onFailed(CGError error) {
        // AccountBoundToOther is not treated as an error here; the delegate is asked to confirm
        // again with the value from accountService.getSessionId, and no failure is traced.
        if (CGError.AccountBoundToOther.getErrCode() == error.getErrCode()) {
          String confirmEmail = accountService.getSessionId();
          notifyBindOrLoginConfirmEmail(confirmEmail);
        } else {
          AccountLogger.traceFailEvent("bind_login_with_again_confirm_login_email_code",
              TAG,
              "bindOrLoginWithAgainConfirmLoginEmailCode",
              vOut,
              "bindOrLoginWithAgainConfirmLoginEmailCode failed:" + email,
              error);
          notifyBindOrLoginError(error);
        }
      }

      @Override
      public void onSuccess(CGLoginSession result) {
        AccountLogger.traceSuccessEvent("bind_login_with_again_confirm_login_email_code",
            TAG,
            "bindOrLoginWithAgainConfirmLoginEmailCode",
            vOut,
            "bindOrLoginWithAgainConfirmLoginEmailCode success:" + email);
        notifyBindOrLoginSuccess(isLogin, result);
      }
    });
  }

  @Override
  public void refreshAccountInfo(final CGAccount.AccountInfoCallback callback) {
    if (accountService != null) {
      accountService.syncAccountInfo(callback);
    }
  }

  @Override
  public void fetchAccountInfo(final CGAccount.AccountInfoCallback callback) {
    if (accountService != null) {
      accountService.getAccountInfo(callback);
    }
  }

  @Override
  @ApiAnnotation(clazz = "CGAccount")
  public void resetPassword(final String email) {
    Map<String, String> parameters = new HashMap<>();
    parameters.put("method", "reset_password");
    parameters.put("email", email);
    PassportRequests.requestPassport(parameters, new PassportRequests.PassportCallback() {

      @Override
      public void onSuccess(JSONObject rawData) {
        try {
          String fpid = rawData.getString("fpid");
          notifyResetPasswordPending(fpid);
        } catch (JSONException e) {
          e.printStackTrace();
          notifyResetPasswordError(CGError.FailedToParseAccountResponse);
        }
      }

      @Override
      public void onError(CGError error) {
        notifyResetPasswordError(error);
      }
    });
  }

  @Override
  public void logout() {
    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.ACCOUNT_MODULE).module(CGBaseLogBean.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("logout").logs("start logout").build());
    if (!isLoggedIn()) {
      Log.w(TAG, "User not logged in.");
      return;
    }
    clearAccountCache();
    CGIdHelper.getInstance().onLogout();
    CGIdHelper.getInstance().clearCgidInfo();
    CGMinorPrivacyService service = ModuleRegistry.get(CGMinorPrivacyService.class);
    if (service != null) {
      service.clearMinorPrivacyInfo();
    }
    CGRemoveAccountManager.getInstance().reset();
    AccountInfoHolder.clear();
    logoutInternal();
  }

  @Override
  public void setAccountTag(String tag) {
    beginLoginLog("login_pgs_prior_with_custom_guid", "loginPGSPriorWithCustomGUID", "guid", tag);

    if (TextUtils.isEmpty(tag)) {
      failLogin(CGError.WrongLoginParams);
      return;
    }
    LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "CG_custom_guid", tag);
    loginWithPGSPrior();
  }

  @Override
  public void setRegion(String region) {
    if (TextUtils.isEmpty(region)) {
      LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.ACCOUNT_MODULE).logType(CGLog.LogType.rum).subModule(CGBaseLogBean.GLOBAL_MODULE).logLevel(CGLog.LogLevel.e).methodName("loginPGSWithCustomGUID_error").eTag(region).logs("loginPGSWithCustomGUID_error:" + region).build());
      delegate.onLoginError(CGError.WrongLoginParams);
      return;
    }
    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.ACCOUNT_MODULE).logType(CGLog.LogType.rum).subModule(CGBaseLogBean.GLOBAL_MODULE).logLevel(CGLog.LogLevel.d).methodName("loginPGSWithCustomGUID_start").eTag(region).logs("loginPGSWithCustomGUID_start:" + region).build());
    LocalStorageUtils.save(ContextConstantUtils.getActiveContext(),
        "CG_custom_guid",
        region);
    CGAccountType accountType = CGAccountType.Googlepgs;
    loginWith(accountType);
  }

  @Override
  public void recoverAccount(String guid) {
    beginLoginLog("login_guest_with_custom_guid", "loginGuestWithCustomGUID", "custom_guid", guid);

    if (TextUtils.isEmpty(guid)) {
      failLogin(CGError.WrongLoginParams);
      return;
    }
    LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "CG_custom_guid", guid);
    CGAccountType accountType = CGAccountType.Express;
    loginWithTypeAndParams(accountType, null);
  }

  /**
   * Called with the result of a session check. A valid session is completed, or diverted to the
   * bind window when forced binding is on and the first login is older than the delay. Example
   * with the 72-hour default: a first login 80 hours ago gives 288,000,000 ms elapsed, above
   * 259,200,000, so the bind window opens. An invalid session replays the last recorded login, or
   * opens the account center when none was recorded.
   */
  protected void resumeLogin(boolean sessionValid) {
    if (sessionValid) {
      long elapsedMillis = System.currentTimeMillis() - getSession().getFirstLoginMillis();
      // Force the bind window once the account is older than the configured delay
      if (forceBindingEnabled && elapsedMillis > forceBindingDelayMillis) {
        loginPending = true;
        openBindAccount();
      } else {
        completeLogin(getSession());
      }
      return;
    }
    CGAccountType accountType = loginAccountType;
    if (accountType == null) {
      openAccountCenter();
      return;
    }
    loginWithTypeAndParams(accountType, extraLoginParams);
  }

  @Override
  public void checkLoginStatusAllDevices(final CGAccount.ClearLoginStatusAllDevicesCallback callback) {

  }

  @Override
  @ApiAnnotation(clazz = "CGAccount")
  public void refreshSession() {
    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.ACCOUNT_MODULE).module(CGBaseLogBean.ACCOUNT_MODULE).logLevel(CGLog.LogLevel.d).logs("The function is not implemented.").build());

  }

  @Override
  public void loginWithEmail(String email, String captchaCode) {
    if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(captchaCode)) {
      Map<String, String> parameters = new HashMap<>();
      parameters.put("email", email);
      parameters.put("captcha_code", captchaCode);
      CGAccountType accountType = CGAccountType.Email_Social;
      loginWithParams(accountType, parameters);
      return;
    }
    CGError fail = CGError.CGParamsMissing;
    AccountLogger.logRumError(TAG, "loginWithEmailCode", "loginWithEmailCode params is null", fail);
    failLogin(fail);
  }

  @Override
  public void sendEmail(String email, int codeLength, CGResultCallback<Void> callback) {
    AccountLogger.logRumDebug(TAG,
        "requestLoginEmailVerificationCode",
        "requestLoginEmailVerificationCode start:" + email);
    if (callback == null) {
      AccountLogger.logRumError(TAG,
          "requestLoginEmailVerificationCode",
          "callback is null",
          null);
      return;
    }
    if (isLoggedIn()) {
      CGError fail = CGError.UserAlreadyLoggedIn;
      AccountLogger.logRumError(TAG,
          "requestLoginEmailVerificationCode",
          "requestLoginEmailVerificationCode UserAlreadyLoggedIn:",
          fail);
      callback.onFailed(fail);
      return;
    }

    if (accountService == null) {
      return;
    }

    accountService.sendSecurityCode("login", email, codeLength, new CGResultCallback<JSONObject>() {
      @Override
      public void onFailed(CGError error) {
        AccountLogger.logRumError(TAG,
            "requestLoginEmailVerificationCode",
            "requestLoginEmailVerificationCode is error",
            error);
        callback.onFailed(error);
      }

      @Override
      public void onSuccess(JSONObject result) {
        callback.onSuccess(null);
      }
    });
  }

  @Override
  public void bindWithEmail(String email, String emailCode) {
    if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(emailCode)) {
      Map<String, String> parameters = new HashMap<>();
      parameters.put("email", email);
      parameters.put("captcha_code", emailCode);
      CGAccountType accountType = CGAccountType.Email_Social;
      bindWithParams(accountType, parameters);
      return;
    }
    CGError fail = CGError.CGParamsMissing;
    AccountLogger.logRumError(TAG, "loginWithEmailCode", "loginWithEmailCode params is null", fail);
    notifyBindOrLoginFailure(fail);
  }

  @Override
  public void sendBindEmailCode(String email, int codeLength, CGResultCallback<Void> callback) {
    AccountLogger.logRumDebug(TAG,
        "requestBindEmailVerificationCode",
        "requestBindEmailVerificationCode start:" + email);
    if (callback == null) {
      AccountLogger.logRumError(TAG,
          "requestBindEmailVerificationCode",
          "callback is null",
          null);
      return;
    }

    if (!isLoggedIn()) {
      CGError fail = CGError.UserNotLoggedIn;
      AccountLogger.logRumError(TAG,
          "requestBindEmailVerificationCode",
          "requestBindEmailVerificationCode UserNotLoggedIn:",
          fail);
      callback.onFailed(fail);
      return;
    }

    if (accountService == null) {
      return;
    }

    accountService.sendSecurityCode("bind", email, codeLength, new CGResultCallback<JSONObject>() {
      @Override
      public void onFailed(CGError error) {
        AccountLogger.logRumError(TAG,
            "requestBindEmailVerificationCode",
            "requestBindEmailVerificationCode is error",
            error);
        callback.onFailed(error);
      }

      @Override
      public void onSuccess(JSONObject value) {
        callback.onSuccess(null);
      }
    });
  }

  @Override
  public void handleUnknownAccountType(String token, CGAccountType accountType, SessionCallback cb) {
    if (cb == null) {
      LogUtil.terminal(LogUtil.LogType.e, null, TAG, "Token 登录失败：callback 为空");
      return;
    }

    JsonObject vOut = new JsonObject();
    vOut.addProperty("token", TextUtils.isEmpty(token) ? "" : "***");
    vOut.addProperty("social_type", accountType == null ? "" : accountType.getSocialPlatform());
    AccountLogger.traceBeginEvent("login_with_token", TAG, "loginWithToken", vOut, "login_with_token begin");

    CGError fail = checkLoginWithTokenParams(token, accountType);
    if (fail != null) {
      failLoginWithToken(fail, cb);
      return;
    }

    accountService.loginWithCode(token, accountType, new CGResultCallback<CGLoginSession>() {

      @Override
      public void onFailed(CGError error) {
        failLoginWithToken(error, cb);
      }

      @Override
      public void onSuccess(CGLoginSession result) {
        // A null session counts as a parse failure. Otherwise the requested type is written onto
        // the session before it is saved, and cb hears of success before social info is refreshed.
        if (result == null) {
          failLoginWithToken(CGError.FailedToParseAccountResponse, cb);
        } else {
          result.setAccountType(accountType);
          JsonObject vOut = new JsonObject();
          vOut.addProperty("account_status", accountType.name());
          AccountLogger.traceSuccessEvent("login_with_token", TAG, "loginWithToken", vOut, "login_with_token success");
          saveLoginSession(result);
          cb.onSuccess(result);
          updateSocialInfo(result, true);
        }
      }
    });
  }

  @Override
  public void loginWithSocial(final CGAccountType accountType, final CGCallback onLoginSocialListener) {
    if (onLoginSocialListener == null) {
      LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.ACCOUNT_MODULE).module(CGBaseLogBean.ACCOUNT_MODULE).logLevel(CGLog.LogLevel.d).logs("callback is null").build());
      return;
    }
    if (!isLoggedIn()) {
      LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.ACCOUNT_MODULE).module(CGBaseLogBean.ACCOUNT_MODULE).logLevel(CGLog.LogLevel.d).logs(String.format("verifyLoginAccountSocialBinding.error %s", CGError.UserNotLoggedIn.toJsonString())).build());
      onLoginSocialListener.onError(CGError.UserNotLoggedIn);
      return;
    }
    CGDataControl.loginSocial(accountType.getSocialType().toLowerCase(Locale.ROOT), new CGCallback() {
      @Override
      public void onError(CGError error) {
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.ACCOUNT_MODULE).module(CGBaseLogBean.ACCOUNT_MODULE).logLevel(CGLog.LogLevel.e).logType(CGLog.LogType.rum).methodName("verifyLoginAccountSocialBinding").logs(String.format("verifyLoginAccountSocialBinding onError: %s", error.toJsonString())).build());
        onLoginSocialListener.onError(error);
      }

      @Override
      public void onSuccess(JSONObject result3) {
        // A missing uid becomes "", so the lookup key becomes just "platform:".
        String uid = result3.optString("uid", "");
        accountService.loginWithPassword(String.format("%s:%s", accountType.getSocialPlatform(), uid), new CGCallback() {
          @Override
          public void onSuccess(JSONObject result) {
            String fpid = result.optString("fpid", "");
            String currentFpid = getSession().getFpid();
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.ACCOUNT_MODULE).module(CGBaseLogBean.ACCOUNT_MODULE).logLevel(CGLog.LogLevel.d).logs(String.format("verifyLoginAccountSocialBinding.uid id(%s) has fpid(%s), currentFpid(%s)", uid, fpid, currentFpid)).build());
            JSONObject resultObj = new JSONObject();
            try {
              resultObj.put("fpid", fpid);
              // True only when the looked-up fpid equals the current session's; a missing fpid is
              // "" and compares unequal to any non-empty current fpid.
              resultObj.put("isVerify", fpid.equals(currentFpid));
            } catch (JSONException e) {
            }

            onLoginSocialListener.onSuccess(resultObj);
          }

          @Override
          public void onError(CGError error2) {
            LogUtil.terminal(
                new CGNormalReportLog.Builder(TAG, CGBaseLogBean.ACCOUNT_MODULE).module(CGBaseLogBean.ACCOUNT_MODULE).logLevel(CGLog.LogLevel.e).logType(CGLog.LogType.rum).methodName("verifyLoginAccountSocialBinding").logs(String.format("verifyLoginAccountSocialBinding.checkSocialwithFpid onError: %s", error2.toJsonString())).build());
            onLoginSocialListener.onError(error2);
          }
        });
      }
    });
  }

  @Override
  public void onResume() {
    // Foreground changes go to CGIdHelper: onResume sends true and onPause sends false.
    CGIdHelper.getInstance().notifyAppStatusChange(true);
  }

  /**
   * Static, so it is shared through the class; set by setPermissionListener.
   */
  private static PermissionUtil.OnRequestPermissionListener permissionListener = null;

  @Override
  public void onStart() {
  }

  @Override
  public void onStop() {
  }

  @Override
  public void onDestroy() {
  }

  public CGAccount.Delegate getDelegate() {
    return delegate;
  }

  @Override
  public void onPause() {
    CGIdHelper.getInstance().notifyAppStatusChange(false);
  }

  @Override
  public void openAccountCenter() {
    boolean ret = CGAccount.getInstance().isModuleInitialized();
    if (!ret) {
      CGError error = CGError.SdkNotInstall;
      VerificationUtils.FunctionSendToPc("result", "onLoginError:" + error.toJsonString(), 0);
      delegate.onLoginError(error);
      return;
    }
    loginWithParams(null, null);
  }

  @Override
  @ApiAnnotation(clazz = "CGAccount")
  public void closeAccountCenter() {
    fetchCountryCallingCodes(new CGAccount.CountryCallingCodeListener() {
      @Override
      public void onError(CGError error) {
        if (delegate != null) {
          delegate.onCountryCallingCodeError(error);
        }
      }

      @Override
      public void onSuccess(List<CountryCallingCodeBean> countryCallingCodeBeans) {
        if (delegate != null) {
          delegate.onCountryCallingCodeSuccess(countryCallingCodeBeans);
        }
      }
    });
  }

  /**
   * Requests countryCallingCode with the current session key. The reply's "data" field is read as
   * a string and parsed by Gson into a list of CountryCallingCodeBean. A missing data field gives
   * FailedToParseAccountResponse; a null listener ends the request without a result.
   */
  public void fetchCountryCallingCodes(final CGAccount.CountryCallingCodeListener listener) {

    Map<String, String> parameters = new HashMap<>();
    parameters.put("method", "countryCallingCode");
    parameters.put("session_key", ContextConstantUtils.getSessionKey());
    PassportRequests.requestPassport(parameters, new PassportRequests.PassportCallback() {
      @Override
      public void onSuccess(JSONObject rawData) {
        try {
          if (listener == null) {
            return;
          }
          String dataObject = rawData.getString("data");
          Gson gson = new Gson();
          List<CountryCallingCodeBean> countryList = gson.fromJson(dataObject, new com.google.gson.reflect.TypeToken<List<CountryCallingCodeBean>>() {
          }.getType());
          listener.onSuccess(countryList);
        } catch (JSONException e) {
          e.printStackTrace();
          if (listener != null) {
            listener.onError(CGError.FailedToParseAccountResponse);
          }
        }
      }

      @Override
      public void onError(CGError error) {
        if (listener != null) {
          listener.onError(error);
        }
      }
    });
  }

  @Override
  public void tryLoginWithEmailCode(String email, String emailCode) {
    JsonObject vOut = new JsonObject();
    vOut.addProperty("email", email);
    vOut.addProperty("captcha_code", emailCode);
    AccountLogger.traceBeginEvent("bind_login_with_email_code",
        TAG,
        "bindOrLoginWithEmailCode",
        vOut,
        "bindOrLoginWithEmailCode start:");

    if (accountService == null) {
      CGError fail = CGError.CGModuleNotInstall;
      AccountLogger.traceFailEvent("bind_login_with_email_code",
          TAG,
          "bindOrLoginWithEmailCode",
          vOut,
          "bindOrLoginWithEmailCode failed:" + email,
          fail);
      notifyBindOrLoginError(fail);
      return;
    }

    final boolean isLogin = isLoggedIn();

    accountService.loginWithAccount(email, emailCode, true, new CGResultCallback<CGLoginSession>() {
      @Override
      public void onFailed(CGError error) {
        // An email bound to another account is not a failure here: setAutoLoginEnabled(true)
        // fetches the resulting session and reports it as a bind-or-login success with isLogin
        // false.
        if (CGError.AccountBoundToOther.getErrCode() == error.getErrCode()) {
          setAutoLoginEnabled(true);
        } else {
          AccountLogger.traceFailEvent("bind_login_with_email_code",
              TAG,
              "bindOrLoginWithEmailCode",
              vOut,
              "bindOrLoginWithEmailCode failed:" + email,
              error);
          notifyBindOrLoginError(error);
        }
      }

      @Override
      public void onSuccess(CGLoginSession result) {
        AccountLogger.traceSuccessEvent("bind_login_with_email_code",
            TAG,
            "bindOrLoginWithEmailCode",
            vOut,
            "bindOrLoginWithEmailCode success:" + email);
        notifyBindOrLoginSuccess(isLogin, result);
      }
    });
  }

  @Override
  public void setLoginPanelVisible(boolean v1) {
    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.ACCOUNT_MODULE).module(CGBaseLogBean.ACCOUNT_MODULE).logLevel(CGLog.LogLevel.e).logs("Login again is confirm, confirm status:" + v1).build());

    if (v1) {
      HashMap loginParameters = (HashMap) LocalStorageUtils.readObject(ContextConstantUtils.getCurrentActivity(), "login_params");
      if (loginParameters == null || loginParameters.size() == 0) {
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.ACCOUNT_MODULE).module(CGBaseLogBean.ACCOUNT_MODULE).logLevel(CGLog.LogLevel.e).logs("Login status is not existent").build());
        return;
      }
      // The stored map mixes the account type under login_type with String values under every
      // other key, so each is cast to its own type.
      CGAccountType accountType = (CGAccountType) loginParameters.get("login_type");
      if (accountType == null) {
        return;
      }

      try {
        HashMap<String, String> parameters = new HashMap<>();
        for (String k2 : (Set<String>) loginParameters.keySet()) {
          if ("login_type".equals(k2) || "fpid".equals(k2)) {
            continue;
          }
          parameters.put(k2, (String) loginParameters.get(k2));
        }
        accountService.unbindWithParams(accountType, parameters);
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      clearLoginParams();
      LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("confirmLogin").eTag("account-bindOrLogin-callback").logs("client give up switch account").build());
    }
  }

  @Override
  public void loginWith(CGAccountType accountType) {
    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.ACCOUNT_MODULE).module(CGBaseLogBean.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("login(CGAccountType accountType)").logs("Login:" + accountType).build());
    if (CGAccountType.Googlepgs.equals(accountType)) {
      LocalStorageUtils.wipe(ContextConstantUtils.getActiveContext(), "conflict_pgs_id");
    }
    if (CGAccountType.Googlepgs.equals(accountType)) {
      CGDataControl.loginSocial(accountType.getSocialType().toLowerCase(Locale.ROOT), new CGCallback() {

        @Override
        public void onSuccess(JSONObject result) {
          try {
            String uid = result.getString("uid");
            accountService.loginWithPassword(String.format("%s:%s", accountType.getSocialPlatform(), uid), new CGCallback() {

              @Override
              public void onSuccess(JSONObject result) {
                loginWithType(accountType);
              }

              @Override
              public void onError(CGError error) {
                expressFallback = true;
                loginWithType(CGAccountType.Express);
              }
            });
          } catch (Exception e) {
            e.printStackTrace();
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.ACCOUNT_MODULE).module(CGBaseLogBean.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("loginWithPGSPrior").logs(String.format("CGSwitchAccountStatus(%s)  needlogout(%s), currentFpid(%s)", CGSwitchAccountStatus.NEED_SHOW_LOGIN_UI.name(), isLoggedIn(), "")).build());
            notifySwitchPGSAccountStatus(CGSwitchAccountStatus.NEED_SHOW_LOGIN_UI, null, isLoggedIn(), null, null);
          }
        }

        @Override
        public void onError(CGError error) {
          LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.ACCOUNT_MODULE).subModule(CGBaseLogBean.GLOBAL_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).errorCode(error.getErrCode()).methodName("login(PGS)").logs(String.format("PGS get social info fail:(%s)", error.toJsonString())).build());
          // A failed social info fetch goes to the delegate without closing any pending traced
          // event.
          delegate.onLoginError(error);
        }
      });
    } else {
      loginWithType(accountType);
    }
  }

  @Override
  public void logoutWith(CGAccountType accountType) {
    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.ACCOUNT_MODULE).module(CGBaseLogBean.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("bind").logs("bind start").build());
    bindWithParams(accountType, null);
  }

  @Override
  public void setLogEnabled(boolean logFlag) {
    // Passes the flag to accountService.setAutoSync.
    accountService.setAutoSync(logFlag);
  }

  @Override
  public void bindWithParams(CGAccountType accountType, Map<String, String> parameters) {
    accountService.reportLogin(accountType, parameters);
  }

  @Override
  public void loginWithParams(CGAccountType accountType, Map<String, String> parameters) {
    loginWithTypeAndParams(accountType, parameters);
  }

  protected void retryPGSLogin() {
    // Restarts the PGS-first flow, as clearCache does.
    loginWithPGSPrior();
  }

  /**
   * Undoes saveLoginSession, wipes stored login parameters and resets the current user, all before
   * the delegate's onLogout.
   */
  protected void logoutInternal() {
    LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(),
        "CONTEXT_UTILS_RECENTLY_USERID");
    CGDataControl.logUserLogout();
    endLoginSpan();
    VerificationUtils.FunctionSendToPc("result", "onLogout", 1);
    clearLoginParams();
    ContextConstantUtils.getCurrentUser().reset();
    delegate.onLogout();
  }

  @Override
  public void initialize(JSONObject config) throws Exception {
    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.ACCOUNT_MODULE).module(CGBaseLogBean.ACCOUNT_MODULE).logLevel(CGLog.LogLevel.d).logs(String.format("Module:%s,Version:%s", TAG, SDK_VERSION)).build());

    // Endpoint precedence: a non-empty passport_client_new_api_endpoint is applied first;
    // otherwise the first mobile_domain_list entry. The connectivity check may later replace
    // either with the host it reports.
    if (config.has("passport_client_new_api_endpoint")) {
      passportEndpoint = config.getString("passport_client_new_api_endpoint");
      if (!TextUtils.isEmpty(passportEndpoint)) {
        RuntimeConstantsUtils.setPassportClientEndpoint(passportEndpoint);
      }
    }

    vipMallDomain = config.optString("mobile_vip_mall_domain");
    vipMallSessionPath = config.optString("mobile_vip_mall_set_session_info_path");

    if (config.has("mobile_domain_list")) {
      JSONArray urlArray = config.getJSONArray("mobile_domain_list");
      List<String> checkUrls = new ArrayList<String>();
      for (int i = 0; i < urlArray.length(); i++) {
        String url = urlArray.getString(i);
        checkUrls.add(url);
      }
      if (checkUrls.size() > 0) {
        if (TextUtils.isEmpty(passportEndpoint)) {
          RuntimeConstantsUtils.setPassportClientEndpoint(checkUrls.get(0));
        }
        DomainCheckRequest request = new DomainCheckRequest(checkUrls, CGBaseLogBean.ACCOUNT_MODULE, new DomainCheckCallback() {
          @Override
          public void domainConnectivityCheckCallback(CGError error, String hostURL, String errorMsg) {
            // An error is only logged, keeping the endpoint chosen above.
            if (error != null) {
              String err = error.toJsonString();
              LogUtil.terminal(LogUtil.LogType.e, null, TAG, "Account global DomainConnectivityCheck error:" + err);
            } else if (!TextUtils.isEmpty(hostURL)) {
              RuntimeConstantsUtils.setPassportClientEndpoint(hostURL);
            }
          }
        });
        CGDomainConnectivityChecker.getInstance().registerDomainInfo(request);
      }
    }

    // Without the key the welcome flag keeps its current value, true by default; only a log line
    // differs.
    if (config.has("enable_welcome_msg")) {
      welcomeEnabled = config.getBoolean("enable_welcome_msg");
      LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.ACCOUNT_MODULE).module(CGBaseLogBean.ACCOUNT_MODULE).logLevel(CGLog.LogLevel.d).logs("enable_welcome_msg:" + welcomeEnabled).build());
    } else {
      LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.ACCOUNT_MODULE).module(CGBaseLogBean.ACCOUNT_MODULE).logLevel(CGLog.LogLevel.d).logs("enable_welcome_msg not in ").build());
    }

    if (config.has("show_logo")) {
      showLogo = config.getBoolean("show_logo");
    }

    if (config.has("enable_force_binding_window")) {
      forceBindingEnabled = config.getBoolean("enable_force_binding_window");
      // Read only when enable_force_binding_window is present: 86400 seconds becomes 86,400,000
      // ms, computed in long because getLong returns long.
      if (config.has("force_binding_after_seconds")) {
        forceBindingDelayMillis = 1000 * config.getLong("force_binding_after_seconds");
      }
    }

    if (config.has("enable_bind_account")) {
      bindAccountEnabled = config.getBoolean("enable_bind_account");
    }

    if (config.has("enable_switch_account")) {
      switchAccountEnabled = config.getBoolean("enable_switch_account");
    }

    if (config.has("enable_change_password")) {
      changePasswordEnabled = config.getBoolean("enable_change_password");
    }

    if (config.has("enable_logout")) {
      logoutEnabled = config.getBoolean("enable_logout");
    }

    // Both keys are required; with only one present, the fanpage flag and URL keep their previous
    // values.
    if (config.has("enable_fanpage") && config.has("fanpage_url")) {
      fanpageEnabled = config.getBoolean("enable_fanpage");
      fanpageUrl = config.getString("fanpage_url");
    }

    if (config.has("enable_check_session")) {
      checkSessionEnabled = config.getBoolean("enable_check_session");
    }

    if (config.has("show_email")) {
      showEmail = config.getBoolean("show_email");
    }

    if (config.has("cgid_resource_url")) {
      cgidResourceUrl = config.getString("cgid_resource_url");
    }

    if (config.has("cgid_sever_url")) {
      cgidServerUrl = config.getString("cgid_sever_url");
    }

    // Starts CGID only when both URLs are non-empty. The fields are not reset here, so values from
    // an earlier call count too.
    if (!(TextUtils.isEmpty(cgidResourceUrl) || TextUtils.isEmpty(cgidServerUrl))) {
      CGIdHelper.getInstance().onLogin(cgidResourceUrl, cgidServerUrl);
    }

    if (config.has("show_guest")) {
      showGuest = config.getBoolean("show_guest");
    }

    // This key and custom_logo_enable are either saved or wiped, so a value from an earlier config
    // does not survive a config that omits the key.
    if (config.has("caltanix_id_alias")) {
      String accountId = config.getString("caltanix_id_alias");
      LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(), "caltanix_id_alias", accountId);
    } else {
      LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(), "caltanix_id_alias");
    }

    if (config.has("custom_logo_enable")) {
      boolean custom_logo_enable = config.getBoolean("custom_logo_enable");
      LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(), "custom_logo_enable", custom_logo_enable);
    } else {
      LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(), "custom_logo_enable");
    }

    // 初始化短链
    CGWebShopManager.getInstance().initShortLink(config, CGBuildShortLinkType.CGBuildShortLinkTypeWebShop);
  }

  /**
   * Verifies the phone with flag "1" where login and bind use "0", then sends resetPasswordMobile
   * with the token and the bean's mobile, code, password and csc. Success returns the reply's
   * fpid. With a null listener no result is delivered and errors are not logged either.
   */
  public void resetMobilePassword(final MobileLoginBean bean, final CGAccount.ResetMobilePasswordListener l) {
    accountService.verifyMobileLogin(bean, "1", new AccountGateway.ResultListener() {

      @Override
      public void onToken(String token) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("method", "resetPasswordMobile");
        parameters.put("mobile", bean.mobile);
        parameters.put("code", bean.code);
        parameters.put("password", bean.password);
        parameters.put("csc", bean.csc);
        parameters.put("token", token);

        PassportRequests.requestPassport(parameters, new PassportRequests.PassportCallback() {
          @Override
          public void onSuccess(JSONObject rawData) {
            if (l != null) {
              try {
                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.ACCOUNT_MODULE).module(CGBaseLogBean.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("resetPasswordMobile").eTag("resetPasswordMobile").eventParams("newPassword:***").currentState("success").logs("resetPasswordMobile success = " + rawData.toString()).build());
                // The success log is written before fpid is read, so it appears even when the
                // reply then fails to parse.
                String fpid = rawData.getString("fpid");
                l.onSuccess(fpid);
              } catch (JSONException e) {
                e.printStackTrace();
                l.onError(CGError.FailedToParseAccountResponse);
              }
            }
          }

          @Override
          public void onError(CGError error) {
            if (l != null) {
              l.onError(error);
              LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.ACCOUNT_MODULE).subModule(CGBaseLogBean.GLOBAL_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("resetPasswordMobile").eTag("resetPasswordMobile").eventParams("newPassword:***").errorCode(error.getErrCode()).logs("resetPasswordMobile error = " + error.toString()).build());
            }
          }
        });
      }

      @Override
      public void onFailed(CGError error) {
        if (l != null) {
          l.onError(error);
        }
      }
    });
  }

  public void requestSmsCode(String account, String smsType, String actionType, CGAccount.SendSmsCodeListener listener) {
    // Passes the account, both type strings and the listener to accountService.sendSmsCode
    // unchanged.
    accountService.sendSmsCode(account, smsType, actionType, listener);
  }

  public boolean isCheckSessionEnabled() {
    // Set from enable_check_session by initialize; true by default.
    return checkSessionEnabled;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Activity results are forwarded to CGIdHelper only.
    CGIdHelper.getInstance().onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
    if (requestCode == PermissionUtil.REQUEST_JS_CODE) {
      HashMap<String, Integer> map = new HashMap<String, Integer>();
      for (int i = 0; i < permissions.length; i++) {
        map.put(permissions[i], grantResults[i]);
      }
      permissionListener.onRequestPermissionResult(map);
    }
  }

  public void queryAccountInfo(CGResultCallback<DaldazoCodeResponse> listener) {
    // Forwards the listener to accountService.fetchConfig.
    accountService.fetchConfig(listener);
  }

  @Override
  public void setAutoLoginEnabled(boolean flag) {

    JsonObject vOut = new JsonObject();
    vOut.addProperty("isLogin", flag);
    AccountLogger.traceRecordEvent("email_again_confirm_login",
        TAG,
        "emailAgainConfirmLogin",
        vOut,
        "emailAgainConfirmLogin start :" + flag,
        null);
    if (!flag) {
      accountService.clearLocalAccount();
      AccountLogger.traceRecordEvent("email_again_confirm_login",
          TAG,
          "emailAgainConfirmLogin",
          vOut,
          "emailAgainConfirmLogin clear :" + false,
          null);
    } else {
      accountService.getLoginSession(new CGResultCallback<CGLoginSession>() {
        @Override
        public void onFailed(CGError error) {
          AccountLogger.traceRecordEvent("email_again_confirm_login",
              TAG,
              "emailAgainConfirmLogin",
              vOut,
              "emailAgainConfirmLogin failed:" + flag,
              error);
          notifyBindOrLoginError(error);
        }

        @Override
        public void onSuccess(CGLoginSession result) {
          AccountLogger.traceRecordEvent("email_again_confirm_login",
              TAG,
              "emailAgainConfirmLogin",
              vOut,
              "emailAgainConfirmLogin success:" + flag,
              null);
          notifyBindOrLoginSuccess(false, result);
        }
      });
    }
  }

  @Override
  public CGLoginSession getSession() {
    // Returns the CGLoginSession singleton; isLoggedIn and the session reads in this class go
    // through it.
    return CGLoginSession.getInstance();
  }

  /**
   * Clears local CGID info, then sends the cgid and code to CGIDRequest.checkCode. On a reply,
   * cgid_info is parsed; if a local cgid exists and differs from the cgid passed in, the parsed
   * info goes as JSON to notifySwitch. The info is then saved and unread messages refreshed. A
   * malformed reply is only printed.
   */
  protected void onCgidAutoLogin(String cgid, String cgCode, String account_id) {
    String debugLog = String.format("onCgidAutoLogin cgid:%s,cgcode:%s", cgid, cgCode);
    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.ACCOUNT_MODULE).module(CGBaseLogBean.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("onCgidAutoLogin").logs(debugLog).build());
    CGIdHelper.getInstance().clearCgidInfo();
    HashMap<String, String> map = new HashMap<String, String>();
    map.put("cg_code", cgCode);
    map.put("cg_social_id", cgid);
    CGIDRequest.checkCode(map, new CGIDRequest.ResponseCallback() {

      @Override
      public void onResult(String jsonString) {
        try {
          JSONObject jsonObject = new JSONObject(jsonString);
          JSONObject responseJson = jsonObject.getJSONObject("cgid_info");
          CGIDInfoBean info = CGIDCommonUtils.parseCgidInfo(responseJson);
          String localCgid = CGIdHelper.getInstance().getCgid();
          if (!TextUtils.isEmpty(localCgid)) {
            if (!cgid.equals(CGIdHelper.getInstance().getCgid())) {
              Gson gson = new Gson();
              String infoJson = gson.toJson(info);
              CGIdHelper.getInstance().notifySwitch(infoJson);
            }
          }
          CGIdHelper.getInstance().saveLocalCgidInfo(info);
          CGIdHelper.getInstance().refreshUnreadMessage();
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    });
  }

  @Override
  public void saveCredentials(String cgid, String cgcode) {
    // Stores the pair as Cgid credentials in the gateway.
    accountService.storeCredentials(CGAccountType.Cgid, cgid, cgcode);
  }

  public void clearAccountCache() {
    // Delegates to accountService.checkLoginState; logout calls it before clearing the rest of the
    // local state.
    accountService.checkLoginState();
  }

  @Override
  public void clearCache() {
    // Restarts the PGS-first login flow.
    loginWithPGSPrior();
  }

  @Override
  public void openBindAccount() {
    bindWithParams(null, null);
  }

  /**
   * Logs in with the uid and access token for CGAccountType.Daldazo through the gateway and, on
   * success, adds cgs_social_id to the reply before passing it on. With a null callback the
   * request still runs and only the result is dropped.
   */
  public void loginWithDaldazoToken(String uid, String access_token, CGResultCallback<JSONObject> callback) {
    Map<String, String> map = new HashMap<String, String>();
    map.put("uid", uid);
    map.put("access_token", access_token);
    accountService.loginWithParams(CGAccountType.Daldazo, map, new CGResultCallback<JSONObject>() {
      @Override
      public void onFailed(CGError error) {
        if (callback != null) {
          callback.onFailed(error);
        }
      }

      @Override
      public void onSuccess(JSONObject result) {
        try {
          // cgs_social_id is added to the response. It is "" when the response lists no Daldazo
          // platform.
          result.put("cgs_social_id", getCgsSocialId(result));
        } catch (JSONException e) {
          LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.ACCOUNT_MODULE).subModule(CGBaseLogBean.GLOBAL_MODULE).logLevel(CGLog.LogLevel.e).logs("cgs_social_id JSONException." + e.getMessage()).build());
        }
        if (callback != null) {
          callback.onSuccess(result);
        }
      }
    });
  }

  public String getCgsSocialId(JSONObject result) {
    // Built with parseSocialMap, so a null reply also yields "".
    Map<String, SessionSocialDetail> m = parseSocialMap(result);
    // Looks up the entry whose key equals the Daldazo social platform name. When there is no such
    // entry the caller gets "" rather than null.
    SessionSocialDetail dev = m.get(CGAccountType.Daldazo.getSocialPlatform());
    return dev != null ? dev.social_id : "";
  }

  /**
   * Bind counterpart of loginWithDaldazoToken: same parameters and the same cgs_social_id
   * enrichment, sent through bindOrLoginWithCallback.
   */
  public void bindWithDaldazoToken(String uid, String access_token, CGResultCallback<JSONObject> callback) {
    Map<String, String> map = new HashMap<String, String>();
    map.put("uid", uid);
    map.put("access_token", access_token);

    accountService.bindOrLoginWithCallback(CGAccountType.Daldazo, map, new CGResultCallback<JSONObject>() {
      @Override
      public void onFailed(CGError error) {
        if (callback != null) {
          callback.onFailed(error);
        }
      }

      @Override
      public void onSuccess(JSONObject result) {
        try {
          result.put("cgs_social_id", getCgsSocialId(result));
        } catch (JSONException e) {
          LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.ACCOUNT_MODULE).subModule(CGBaseLogBean.GLOBAL_MODULE).logLevel(CGLog.LogLevel.e).logs("cgs_social_id JSONException." + e.getMessage()).build());
        }
        if (callback != null) {
          callback.onSuccess(result);
        }
      }
    });
  }

  @Override
  public void setDelegate(CGAccount.Delegate delegate) {
    this.delegate = delegate;
  }

  /**
   * Reads entries shaped "platform:id". "fb:42" gives platform fb and id 42; "a:b:c" keeps only b
   * as the id; empty entries and entries without a colon are skipped. A later entry for the same
   * platform replaces the earlier one.
   */
  private void parseSocialPlatformIds(JSONArray platformIds, Map<String, SessionSocialDetail> map) {
    if (platformIds == null) {
      return;
    }
    for (int i = 0; i < platformIds.length(); i++) {
      String platformId = platformIds.optString(i);
      if (TextUtils.isEmpty(platformId)) {
        continue;
      }
      String platformIdArray[] = platformId.split(":");
      if (platformIdArray.length >= 2) {
        SessionSocialDetail detail = new SessionSocialDetail();
        detail.social_platform = platformIdArray[0];
        detail.social_id = platformIdArray[1];
        map.put(detail.social_platform, detail);
      }
    }
  }

  /**
   * Each element is an object whose key gives the platform and whose value holds nick_name and
   * social_id; e.g. {"fb":{"social_id":"42"}} maps fb to id 42 with an empty nick name. Only the
   * first key the iterator returns is read. Non-object elements, empty objects and non-object
   * values are skipped, and later duplicates win.
   */
  private void parseSocialDetails(JSONArray social_detail, Map<String, SessionSocialDetail> map) {
    if (social_detail == null) {
      return;
    }
    for (int i = 0; i < social_detail.length(); i++) {
      JSONObject socialDetailObj = social_detail.optJSONObject(i);
      if (socialDetailObj == null) {
        continue;
      }
      Iterator<String> keys = socialDetailObj.keys();
      if (!keys.hasNext()) {
        continue;
      }
      String social_platform = keys.next();

      JSONObject sub_detail = socialDetailObj.optJSONObject(social_platform);
      if (sub_detail == null) {
        continue;
      }
      SessionSocialDetail detail = new SessionSocialDetail();
      detail.social_platform = social_platform;
      detail.nick_name = sub_detail.optString("nick_name");
      detail.social_id = sub_detail.optString("social_id");
      if (TextUtils.isEmpty(detail.social_platform)) {
        continue;
      }
      map.put(detail.social_platform, detail);
    }
  }

  /**
   * Never returns null. social_detail wins whenever the key exists and platform_ids is read only
   * when it is absent; if social_detail exists but is not an array, optJSONArray yields null and
   * the map stays empty.
   */
  public Map<String, SessionSocialDetail> parseSocialMap(JSONObject data) {
    Map<String, SessionSocialDetail> socialMap = new HashMap<String, SessionSocialDetail>();
    if (data == null) {
      return socialMap;
    }
    // Sometimes it doesn't have social_detail data.
    if (data.has("social_detail")) {
      JSONArray social_detail = data.optJSONArray("social_detail");
      parseSocialDetails(social_detail, socialMap);
    } else {
      JSONArray platformIds = data.optJSONArray("platform_ids");
      parseSocialPlatformIds(platformIds, socialMap);
    }
    return socialMap;
  }
}
