/*
 * Drives account login, binding and account-info refresh by turning social-platform results, email
 * codes and SMS codes into passport request maps, which go either to the shared dataStore handler
 * or straight to PassportRequests. Social flows first run CGDataControl.loginSocial, then build a
 * map with buildSocialBindParams or one of its wrappers, then call onLoginRequest, onBindRequest
 * or onRequestResult. A successful bind or login ends in refreshLoginSession, which fetches
 * account info through setLoginMode and passes the response to bindSocialInfo, and bindSocialInfo
 * rewrites the global social bind list. getSession returns the CGLoginSession singleton, so all
 * flows read one shared session, and outcomes are reported through globalPresenter.
 */
package com.caltanix.sdk.account;

import strings.table.StringTable;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import daldazo.DaldazoCodeResponse;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.CGResultCallback;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.bean.CGAccountInfo;
import com.caltanix.sdk.account.bean.MobileLoginBean;
import com.caltanix.sdk.account.cgid.CGIdHelper;
import com.caltanix.sdk.account.removal.global.CGRemoveAccountManager;
import com.caltanix.sdk.api.CGMinorPrivacyService;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LanguageResourceUtils;
import com.caltanix.sdk.utils.LibStringUtil;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.SystemUtil;
import com.caltanix.sdk.utils.VerificationTool.VerificationUtils;
import com.google.gson.JsonObject;

import device.PrivacyDeviceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import modules.ModuleRegistry;

/**
 * Implements AccountGateway. Every field except loginDispatcher can be reached outside the class,
 * and SnsInfoCallback reads getSession, dataStore and globalPresenter from it.
 */
public class CGAccountPresenter implements AccountGateway {
    /**
     * Only getAccountInfo sets this field. setLoginMode calls it with the parsed info after a
     * refresh that succeeds with dataModel false. It stays null until a caller registers one.
     */
    public CGAccount.AccountInfoCallback accountInfoCallback;
    /**
     * A ClientCaller created in the constructor. Its requestParams and responseJson are the cached
     * request and response that getLoginSession replays, getSessionId reads and clearLocalAccount
     * drops.
     */
    public AccountHandlerBase dataStore;
    /**
     * Built around the same dataStore instance, so token logins through loginWithCode go to the
     * same handler object as the other flows.
     */
    private final TokenLoginHandler loginDispatcher;
    /**
     * Receives the success, failure and confirm notifications raised by the social bind and login
     * flows below.
     */
    CGAccountGlobalPresenter globalPresenter;
    /**
     * Holds the platform data from the latest bind attempt that failed in loginSocialDirect,
     * storeCredentials or unbindType. Each new failure overwrites it.
     */
    JSONObject pendingSocialInfo;

    /**
     * The handler must exist before loginDispatcher is built, because the dispatcher is
     * constructed around it.
     */
    public CGAccountPresenter(CGAccountGlobalPresenter presenter) {
        this.globalPresenter = presenter;
        this.dataStore = new ClientCaller();
        this.loginDispatcher = new TokenLoginHandler(this.dataStore);
    }

    /**
     * Fills the caller's map in place for an Email_Social request from reportLogin, then sends it.
     * A null or empty session key is sent as an empty string, so the session_key entry is always
     * present.
     */
    private void fillSocialParams(CGAccountType type, Map<String, String> params) {
        params.put("method", type.getApi());
        params.put("fpid", getSession().getFpid());
        params.put("require_bound_info", "true");
        params.put("social_type", type.getSocialPlatform());
        String session = getSession().getSessionKey();
        params.put("session_key", TextUtils.isEmpty(session) ? "" : session);
        this.dataStore.onLoginRequest(type, params);
    }

    /**
     * Runs the platform's own social login, then sends a login request built from the returned
     * data plus the current fpid. loginAfterBind chooses how a failure is reported. When it is
     * true (from release), the login fails with FailedToParseAccountResponse. When it is false
     * (from reportLogin), FailedToBindWithSocialID goes to notifyBindOrLoginFailure.
     */
    private void bindSocialAccount(final CGAccountType accountType, final boolean loginAfterBind) {
        String socialId = accountType.getSocialType().toLowerCase(Locale.ROOT);
        CGDataControl.loginSocial(socialId, new CGCallback() {
            @Override // com.caltanix.sdk.CGCallback
            public void onSuccess(JSONObject data) {
                CGNormalReportLog log = new CGNormalReportLog.Builder("CGAccountPresenter", "account").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("bind").eTag("account-bind-callback").eventParams(accountType.getSocialType()).currentState("success").logs(LogUtil.getJsonFormate(data.toString(), "Social Login Success user.toJson = ")).build();
                LogUtil.terminal(log);
                try {
                    // Throws JSONException when the platform data has no uid or access_token, and
                    // the catch below turns that into the failure path.
                    Map<String, String> bindMap = CGAccountPresenter.this.buildLoginParams(accountType, data);
                    CGAccountPresenter.this.dataStore.onLoginRequest(accountType, bindMap);
                    String socialType = accountType.getSocialType();
                    // The lower-case social type is added to the platform data only after the
                    // request map has been built and sent, so the request does not carry this key.
                    data.put("social_type", socialType.toLowerCase(Locale.ROOT));
                } catch (Exception e) {
                    e.printStackTrace();
                    CGNormalReportLog.Builder builder = new CGNormalReportLog.Builder("CGAccountPresenter", "account").logType(CGLog.LogType.rum).subModule(CGBaseLogBean.GLOBAL_MODULE).logLevel(CGLog.LogLevel.e).methodName("bind").eTag("account-bind-callback").eventParams(accountType.getSocialType()).errorCode(CGError.FailedToBindWithSocialID.getErrCode());
                    CGError bindError = CGError.FailedToBindWithSocialID;
                    CGNormalReportLog errorBean = builder.logs(LogUtil.getJsonFormate(bindError.toJsonString(), "fail to bind because of json exception ")).build();
                    LogUtil.terminal(errorBean);
                    // The catch covers JSON errors and any exception thrown by onLoginRequest
                    // alike, and both get the same loginAfterBind choice of failure report.
                    if (loginAfterBind) {
                        CGAccountPresenter.this.globalPresenter.failLogin(CGError.FailedToParseAccountResponse);
                    } else {
                        CGAccountPresenter.this.globalPresenter.notifyBindOrLoginFailure(bindError);
                    }
                }
            }

            @Override // com.caltanix.sdk.CGCallback
            public void onError(CGError error) {
                // The log text uses FailedToBindWithSocialID, while errorCode carries the code of
                // the error the platform returned.
                CGNormalReportLog errorBean = new CGNormalReportLog.Builder("CGAccountPresenter", "account").logType(CGLog.LogType.rum).subModule(CGBaseLogBean.GLOBAL_MODULE).logLevel(CGLog.LogLevel.e).methodName("bind").eTag("account-bind-callback").eventParams(accountType.getSocialType()).errorCode(error.getErrCode()).logs(LogUtil.getJsonFormate(CGError.FailedToBindWithSocialID.toJsonString(), "fail to bind because of error ")).build();
                LogUtil.terminal(errorBean);
                CGError bindError = CGError.FailedToBindWithSocialID;
                if (loginAfterBind) {
                    CGAccountPresenter.this.globalPresenter.failLogin(CGError.FailedToParseAccountResponse);
                } else {
                    CGAccountPresenter.this.globalPresenter.notifyBindOrLoginFailure(bindError);
                }
            }
        });
    }

    /**
     * Reads an account-info response, rebuilds the global social bind list and returns the social
     * entries as a JSONArray of single-key objects. Two response shapes are accepted. One is a
     * social_detail array. The other is a platform_ids array, which is converted into the same
     * shape. It throws JSONException when neither array is present or an entry lacks its
     * social_id.
     */
    private JSONArray bindSocialInfo(JSONObject userAccountData, Map<String, String> params) throws JSONException {
        String gplayId;
        CGNormalReportLog log = new CGNormalReportLog.Builder("CGAccountPresenter", "account").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("bindSocialInfo").eTag("account-bind-callback").eventParams("").logs(" bindSocialInfo:" + userAccountData.toString()).build();
        LogUtil.terminal(log);
        List<String> bindedList = new ArrayList<>();
        JSONArray socialList = new JSONArray();
        // When social_detail is present, each element is an object whose first key names the
        // platform and whose value holds the social_id.
        boolean jsonIsV3 = userAccountData.has("social_detail");
        if (jsonIsV3) {
            socialList = userAccountData.getJSONArray("social_detail");
            // successFlag follows the order of the entries. A "google" entry sets it to 1 and a
            // later "google-pgs" entry resets it to 0. For [{google}, {google-pgs}] it ends at 0
            // and updatePgsid is skipped. For [{google-pgs}, {google}] it ends at 1 and
            // updatePgsid runs.
            int successFlag = 0;
            gplayId = "";
            for (int i = 0; i < socialList.length(); i++) {
                JSONObject jsonObject = socialList.getJSONObject(i);
                // Only the first key that keys() yields is read, so an element holding more than
                // one key contributes one platform.
                String platform = jsonObject.keys().next();
                if (platform.equals("google")) {
                    JSONObject googleObject = jsonObject.getJSONObject("google");
                    gplayId = googleObject.getString("social_id");
                    successFlag = 1;
                }
                if (platform.equals("google-pgs")) {
                    JSONObject googleObject2 = jsonObject.getJSONObject("google-pgs");
                    String dataGplayId = googleObject2.getString("social_id");
                    boolean check = !TextUtils.isEmpty(dataGplayId);
                    if (check) {
                        // A non-empty pgs social id is cached per user under the key
                        // "<fpid>_pgs_id", built from the current session's fpid.
                        LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), String.format("%s_pgs_id", getSession().getFpid()), dataGplayId);
                    }
                    successFlag = 0;
                }
                bindedList.add(platform);
            }
            // updatePgsid also needs a non-empty google id, so a "google" entry with an empty
            // social_id skips it even when the flag is 1.
            if (successFlag == 0 || TextUtils.isEmpty(gplayId)) {
                LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", "account").logLevel(CGLog.LogLevel.d).logs("bindSocialSuccess, updatePgsid: false").build());
            } else {
                LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", "account").logLevel(CGLog.LogLevel.d).logs("bindSocialSuccess, updatePgsid: true").build());
                updatePgsid(gplayId);
            }
        } else {
            // Each non-empty "platform:id" string becomes one bind-list entry plus a
            // social_detail-style object with an empty nick_name. For "fb:123", the list gains
            // "fb" and the array gains {"fb":{"social_id":"123","nick_name":""}}. Only the text
            // between the first and second colon is kept as the id.
            JSONArray platformIds = userAccountData.getJSONArray("platform_ids");
            for (int i2 = 0; i2 < platformIds.length(); i2++) {
                String item = platformIds.optString(i2);
                if (!TextUtils.isEmpty(item)) {
                    String[] itemSplit = item.split(":");
                    bindedList.add(itemSplit[0]);
                    JSONObject socialInfo = new JSONObject();
                    socialInfo.put("social_id", itemSplit[1]);
                    socialInfo.put("nick_name", "");
                    JSONObject socialDetail = new JSONObject();
                    socialDetail.put(itemSplit[0], socialInfo);
                    socialList.put(socialDetail);
                }
            }
        }
        // Email counts as bound only when it is non-empty and passes LibStringUtil.isEmail. Mobile
        // only needs to be non-empty.
        if (userAccountData.has("email")) {
            String email = userAccountData.getString("email");
            if (!TextUtils.isEmpty(email) && LibStringUtil.isEmail(email)) {
                bindedList.add("email");
            }
        }
        if (userAccountData.has("mobile")) {
            String mobile = userAccountData.getString("mobile");
            if (!TextUtils.isEmpty(mobile)) {
                bindedList.add("mobile");
            }
        }
        // A response with no "cgid" entry clears the cached cgid info, so that cache follows the
        // server's bind list.
        if (!bindedList.contains("cgid")) {
            CGIdHelper.getInstance().clearCgidInfo();
        }
        // The global list is cleared first and replaced only when something was found, so a
        // response with nothing bound leaves it empty.
        CGDataControl.getSocialBindList().clear();
        if (!bindedList.isEmpty()) {
            CGDataControl.setSocialBindList(bindedList);
        }
        // Compliance data is applied after the bind list is updated, and only when parsing got
        // this far without throwing.
        applyComplianceInfo(userAccountData);
        return socialList;
    }

    /**
     * Both cgid report helpers act only for the Cgid type. The switch callback gets "1" and null
     * on success, and "0" plus the error on failure.
     */
    private void reportCgidSuccess(CGAccountType accountType) {
        if (CGAccountType.Cgid.equals(accountType)) {
            CGIdHelper.getInstance().onSwitchCallback("1", null);
        }
    }

    private void reportCgidFailure(CGAccountType accountType, CGError error) {
        if (CGAccountType.Cgid.equals(accountType)) {
            CGIdHelper.getInstance().onSwitchCallback("0", error);
        }
    }

    /**
     * Fetches account info after a bind or login. For a Social-group session, it first refreshes
     * the platform user through socialUserUpdate, saves that data, then calls setLoginMode whether
     * the update succeeded or failed. Other groups, including a null group, call setLoginMode
     * straight away. fromLogin is passed through and decides whether the after-login hook runs.
     */
    final void refreshLoginSession(CGLoginSession session, final boolean fromLogin) {
        CGAccountType.Group group = getAccountGroup(session);
        if (CGAccountType.Group.Social.equals(group)) {
            CGAccountType accountType = getSession().getAccountType();
            // A Social-group session with no account type or no social type returns here without
            // any account-info refresh.
            if (accountType != null && accountType.getSocialType() != null) {
                String socialType = accountType.getSocialType().toLowerCase(Locale.ROOT);
                // socialUserUpdate gets the lower-case social type, the same form loginSocial
                // receives elsewhere in this class.
                CGDataControl.socialUserUpdate(socialType, new CGCallback() {
                    @Override // com.caltanix.sdk.CGCallback
                    public void onSuccess(JSONObject data) {
                        try {
                            String socialType2 = socialType;
                            // A failed put is ignored, and the data is then saved without the
                            // social_type tag.
                            data.put("social_type", socialType2);
                        } catch (JSONException e) {
                        }
                        // The refreshed platform data is saved before account info is fetched, so
                        // the fetch reads the updated session.
                        CGAccountPresenter.this.dataStore.onSessionSaved(data);
                        CGAccountPresenter.this.setLoginMode(false, fromLogin);
                    }

                    @Override // com.caltanix.sdk.CGCallback
                    public void onError(CGError error) {
                        CGAccountPresenter.this.setLoginMode(false, fromLogin);
                    }
                });
                return;
            }
            return;
        }
        setLoginMode(false, fromLogin);
    }

    /**
     * Builds the get_account_info request from the session singleton. For social sessions,
     * platform "fb" is sent as "fb-business" and any other platform as it is. platform_name is
     * added only when the session holds a non-empty sns name. The session key comes from
     * ContextConstantUtils, not from the session object.
     */
    private HashMap<String, String> buildAccountInfoParams() {
        HashMap<String, String> params = new HashMap<>();
        CGLoginSession session = getSession();
        params.put("game_id", ContextConstantUtils.getGameId());
        params.put("fpid", session.getFpid());
        params.put("method", "get_account_info");
        CGAccountType.Group group = getAccountGroup(session);
        if (CGAccountType.Group.Social.equals(group)) {
            String platform = session.getAccountType().getSocialPlatform();
            String socialType = platform.equals("fb") ? "fb-business" : platform;
            params.put("social_type", socialType);
            String name = getSession().getSnsName();
            if (!TextUtils.isEmpty(name)) {
                params.put("platform_name", name);
            }
        }
        params.put("session_key", ContextConstantUtils.getSessionKey());
        return params;
    }

    /**
     * Returns null for a null session or a session with no account type. Callers write
     * constant.equals(group), so a null group simply fails the match.
     */
    final CGAccountType.Group getAccountGroup(CGLoginSession session) {
        CGAccountType.Group group = null;
        if (session == null) {
            return null;
        }
        CGAccountType gameAccountType = session.getAccountType();
        if (gameAccountType != null) {
            group = gameAccountType.getGroup();
            return group;
        }
        return group;
    }

    /**
     * Builds the base map shared by social bind and login requests. With platform data,
     * platform_id is "<socialPlatform>:<uid>", for example "fb:123", and access_token is required.
     * A missing uid or access_token throws JSONException. Optional keys are copied only when
     * present, with email renamed to platform_email and name to platform_name. With null data,
     * only method, os, require_bound_info and session_key are set, as the email flows need.
     */
    private Map<String, String> buildSocialBindParams(CGAccountType gameAccountType, JSONObject socialData) throws JSONException {
        Map<String, String> map = new HashMap<>();
        String api = gameAccountType.getApi();
        map.put("method", api);
        if (socialData != null) {
            String socialType = gameAccountType.getSocialPlatform();
            // Formatting two %s values with the default locale does not change the text, so the id
            // is the platform and uid joined by a colon.
            String platformId = String.format(Locale.getDefault(), "%s:%s", socialType, socialData.getString("uid"));
            map.put("platform_id", platformId);
            String token = socialData.getString("access_token");
            map.put("access_token", token);
            if (socialData.has("player_id")) {
                String playerId = socialData.getString("player_id");
                map.put("player_id", playerId);
            }
            if (socialData.has("auth_code")) {
                String authCode = socialData.getString("auth_code");
                map.put("auth_code", authCode);
            }
            if (socialData.has("access_token_secret")) {
                String tokenSecret = socialData.getString("access_token_secret");
                map.put("access_token_secret", tokenSecret);
            }
            if (socialData.has("email")) {
                String email = socialData.getString("email");
                map.put("platform_email", email);
            }
            if (socialData.has("name")) {
                String username = socialData.getString("name");
                map.put("platform_name", username);
            }
        }
        // os and require_bound_info are set in both cases, so every caller's map already has
        // require_bound_info "true".
        map.put("os", "android");
        map.put("require_bound_info", "true");
        String session = getSession().getSessionKey();
        // A null or empty session key is sent as an empty string, so session_key is always
        // present.
        map.put("session_key", TextUtils.isEmpty(session) ? "" : session);
        return map;
    }

    /**
     * Rebuilds login params from the caller's uid and access_token only, and other caller keys are
     * not copied into the new map. If uid is absent, JSONObject.put with a null value leaves the
     * key out, buildSocialBindParams throws, and the caller's original map is returned unchanged,
     * so the request is still sent.
     */
    private Map<String, String> tryBindWithCallback(CGAccountType type, Map<String, String> params) {
        try {
            JSONObject socialInfo = new JSONObject();
            String socialUid = params.get("uid");
            socialInfo.put("uid", socialUid);
            String socialToken = params.get("access_token");
            socialInfo.put("access_token", socialToken);
            Map<String, String> params2 = buildLoginParams(type, socialInfo);
            // buildSocialBindParams has already set require_bound_info to "true", so this put
            // changes nothing.
            params2.put("require_bound_info", "true");
            return params2;
        } catch (JSONException e) {
            CGNormalReportLog errorBean = new CGNormalReportLog.Builder("CGAccountPresenter", "account").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("tryBindWithCallback").eventParams(type.getSocialType()).logs(String.format("tryBindWithCallback error loginParams = %s", params)).build();
            LogUtil.terminal(errorBean);
            return params;
        }
    }

    /**
     * Adds the current fpid when it is non-empty. Without an fpid it adds social_type instead, the
     * key that buildSocialLoginParams always sets. With null socialInfo it never throws on
     * platform fields, because those are only read when data is given.
     */
    final Map<String, String> buildLoginParams(CGAccountType accountType, JSONObject socialInfo) throws JSONException {
        Map<String, String> map = buildSocialBindParams(accountType, socialInfo);
        if (getSession() != null) {
            String fpid = getSession().getFpid();
            if (!TextUtils.isEmpty(fpid)) {
                map.put("fpid", fpid);
            } else {
                String socialPlatform = accountType.getSocialPlatform();
                map.put("social_type", socialPlatform);
            }
        }
        return map;
    }

    /**
     * Writes the email-captcha request fields into the caller's map. sendSecurityCode and
     * sendSecurityCodeWithCaptcha then add action or captcha_token and fpid. length is sent only
     * when it is positive, so 0 or a negative value leaves the key out. session_key is added only
     * when it is non-empty.
     */
    private void fillCaptchaParams(String email, int length, HashMap<String, String> parameters) {
        HashMap<String, String> parameters2 = parameters == null ? new HashMap<>() : parameters;
        parameters2.put("method", "sendCaptcha");
        parameters2.put("channel", "send_email");
        parameters2.put("game_id", ContextConstantUtils.getGameId());
        parameters2.put("email", email);
        if (length > 0) {
            parameters2.put("length", String.valueOf(length));
        }
        // The language sent as "l" is derived from the system language code through
        // LanguageResourceUtils.getGameLang.
        String lang = LanguageResourceUtils.getGameLang(SystemUtil.getLanguageCode());
        parameters2.put("l", lang);
        parameters2.put("sdk_version", ContextConstantUtils.getSdkVersion());
        String gameVersion = DeviceUtils.getGameVersionName(ContextConstantUtils.getActiveContext());
        parameters2.put("game_version", gameVersion);
        String sessionKey = getSession().getSessionKey();
        if (!TextUtils.isEmpty(sessionKey)) {
            parameters2.put("session_key", sessionKey);
        }
    }

    /**
     * Login variant of the base map: it always sets social_type and never adds fpid, unlike
     * buildLoginParams.
     */
    private Map<String, String> buildSocialLoginParams(CGAccountType type, JSONObject socialInfo) throws JSONException {
        Map<String, String> params = buildSocialBindParams(type, socialInfo);
        params.put("social_type", type.getSocialPlatform());
        return params;
    }

    /**
     * Used by reportBind for social types other than Cgid. It runs the platform login, then sends
     * a login request built from the returned data. Any exception while building or sending
     * becomes failLogin(ErrorUnspecific), and a platform error is passed to failLogin unchanged.
     */
    private void loginSocialWithCallback(final CGAccountType accountType) {
        String socialId = accountType.getSocialType().toLowerCase(Locale.ROOT);
        CGDataControl.loginSocial(socialId, new CGCallback() {
            @Override // com.caltanix.sdk.CGCallback
            public void onSuccess(JSONObject data) {
                CGNormalReportLog log = new CGNormalReportLog.Builder("CGAccountPresenter", "account").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("login").eTag("account-login-callback").eventParams(accountType.getSocialType()).currentState("success").logs(LogUtil.getJsonFormate(data.toString(), "Social Login Success user.toJson = ")).build();
                LogUtil.terminal(log);
                try {
                    Map<String, String> params = CGAccountPresenter.this.buildSocialLoginParams(accountType, data);
                    CGAccountPresenter.this.dataStore.onLoginRequest(accountType, params);
                    String type = accountType.getSocialType();
                    // The social_type tag is added to the platform data after the request is sent,
                    // so it is not part of the request map.
                    data.put("social_type", type.toLowerCase(Locale.ROOT));
                } catch (Exception e) {
                    e.printStackTrace();
                    CGNormalReportLog errorBean = new CGNormalReportLog.Builder("CGAccountPresenter", "account").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).methodName("login").eTag("account-login-callback").eventParams(accountType.getSocialType()).errorCode(CGError.ErrorUnspecific.getErrCode()).logs("Social Login error ： " + e.getMessage()).build();
                    LogUtil.terminal(errorBean);
                    CGAccountPresenter.this.globalPresenter.failLogin(CGError.ErrorUnspecific);
                }
            }

            @Override // com.caltanix.sdk.CGCallback
            public void onError(CGError error) {
                CGNormalReportLog errorBean = new CGNormalReportLog.Builder("CGAccountPresenter", "account").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).methodName("login").eTag("account-login-callback").eventParams(accountType.getSocialType()).errorCode(error.getErrCode()).logs(LogUtil.getJsonFormate(error.toJsonString(), "Social Login error ： ")).build();
                LogUtil.terminal(errorBean);
                CGAccountPresenter.this.globalPresenter.failLogin(error);
            }
        });
    }

    /**
     * Sends a bind request with the final flag set to true and handles the outcome. This is the
     * retry used by unbindWithParams, and the map it receives carries no fpid.
     */
    private void tryBindSocialLogin(final CGAccountType type, Map<String, String> params) {
        this.dataStore.onBindRequest(type, params, new CGAccount.tryBind() {
            @Override // com.caltanix.sdk.account.CGAccount.tryBind
            public void tryBindError(CGError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", "account").logLevel(CGLog.LogLevel.d).logs("tryLogin tryBindError").build());
                CGAccountType.Group group = CGAccountPresenter.this.getAccountGroup(CGAccountPresenter.this.getSession());
                // For a session in the Platform group, the failure is reported as a login success
                // with the current session, and the cgid failure report is skipped. This check
                // reads the current session, not the type being bound.
                if (CGAccountType.Platform.getGroup().equals(group)) {
                    VerificationUtils.FunctionSendToPc("result", "onLoginSuccess:" + CGAccountPresenter.this.getSession().toJsonString(), 1);
                    CGAccountPresenter.this.globalPresenter.notifyLoginSuccess(CGAccountPresenter.this.getSession());
                    return;
                }
                VerificationUtils.FunctionSendToPc("result", "onBindOrLoginError:" + CGAccountPresenter.this.getSession().toJsonString(), 0);
                CGAccountPresenter.this.globalPresenter.notifyBindOrLoginError(error);
                CGAccountPresenter.this.reportCgidFailure(type, error);
            }

            @Override // com.caltanix.sdk.account.CGAccount.tryBind
            public void tryBindSuccess(CGLoginSession session) {
                // The login span and login event come before the success notification.
                // refreshLoginSession runs last, with fromLogin true, and fetches the account info
                // once.
                CGAccountPresenter.this.globalPresenter.startLoginSpan();
                CGDataControl.logUserLogin(session.getFpid());
                VerificationUtils.FunctionSendToPc("result", "onBindOrLoginSuccess:" + session.toJsonString(), 1);
                CGAccountPresenter.this.globalPresenter.notifyBindOrLoginSuccess(false, session);
                CGAccountPresenter.this.reportCgidSuccess(type);
                LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", "account").logLevel(CGLog.LogLevel.d).logs("tryLogin tryBindSuccess:" + session.toJsonString()).build());
                CGAccountPresenter.this.refreshLoginSession(session, true);
            }
        }, true);
    }

    /**
     * Passes the compliance object to the minor-privacy service when both exist. Missing fields
     * default to adult_status -1, age_phase 0 and consent_status 1. With no compliance object or
     * no registered service, nothing changes.
     */
    private void applyComplianceInfo(JSONObject data) {
        JSONObject compliance = data.optJSONObject("compliance");
        if (compliance == null) {
            return;
        }
        CGMinorPrivacyService service = ModuleRegistry.getService(CGMinorPrivacyService.class);
        if (service != null) {
            service.setMinorPrivacyInfo(compliance.optInt("adult_status", -1), compliance.optInt("age_phase", 0), compliance.optInt("consent_status", 1));
        }
    }

    /**
     * Bind-else-login path used by validateType. It runs the platform login and tries to bind the
     * returned account to the current fpid. On bind failure it drops the fpid, keeps the platform
     * data in pendingSocialInfo and retries through unbindWithParams. A successful bind reports
     * with the first flag true and refreshes with fromLogin false, so the after-login hook does
     * not run.
     */
    private void loginSocialDirect(final CGAccountType type) {
        String socialId = type.getSocialType().toLowerCase(Locale.ROOT);
        CGDataControl.loginSocial(socialId, new CGCallback() {
            @Override // com.caltanix.sdk.CGCallback
            public void onSuccess(JSONObject data) {
                LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", "account").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("tryBindElseLogin").eTag("account-bindOrLogin-callback").eventParams(type.getSocialType()).currentState("success").logs(LogUtil.getJsonFormate(data.toString(), "Social Login Success user info = ")).build());
                try {
                    Map<String, String> params = CGAccountPresenter.this.buildLoginParams(type, data);
                    // buildSocialBindParams has already set this key to "true", so the put changes
                    // nothing.
                    params.put("require_bound_info", "true");
                    data.put("social_type", type.getSocialType().toLowerCase(Locale.ROOT));
                    CGAccountPresenter.this.dataStore.onBindRequest(type, params, new CGAccount.tryBind() {
                        @Override // com.caltanix.sdk.account.CGAccount.tryBind
                        public void tryBindError(CGError error) {
                            LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", "account").logLevel(CGLog.LogLevel.d).logs("tryBindError").build());
                            // The retry reuses this same map object, now without fpid, so
                            // tryBindSocialLogin sends the platform fields without naming the
                            // current user.
                            params.remove("fpid");
                            CGAccountPresenter.this.pendingSocialInfo = data;
                            CGAccountPresenter.this.unbindWithParams(type, params);
                        }

                        @Override // com.caltanix.sdk.account.CGAccount.tryBind
                        public void tryBindSuccess(CGLoginSession session) {
                            VerificationUtils.FunctionSendToPc("result", "onBindOrLoginSuccess:" + session.toJsonString(), 1);
                            // The first flag is true on this path and false when
                            // tryBindSocialLogin succeeds.
                            CGAccountPresenter.this.globalPresenter.notifyBindOrLoginSuccess(true, session);
                            CGAccountPresenter.this.refreshLoginSession(session, false);
                        }
                    }, false);
                } catch (Exception e) {
                    // A build failure still ends as a login success when the current session is in
                    // the Platform group. Otherwise it is reported as FailedToBindWithSocialID.
                    e.printStackTrace();
                    LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", "account").logLevel(CGLog.LogLevel.d).logs("JSONException:" + e.getMessage()).build());
                    CGAccountType.Group group = CGAccountPresenter.this.getAccountGroup(CGAccountPresenter.this.getSession());
                    if (CGAccountType.Platform.getGroup().equals(group)) {
                        LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", "account").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("tryBindElseLogin").eTag("account-bindOrLogin-callback").eventParams(type.getSocialType()).currentState("success").logs("Social Login Success account type group = " + CGAccountPresenter.this.getSession().getAccountType().getGroup()).build());
                        VerificationUtils.FunctionSendToPc("result", "onLoginSuccess:" + CGAccountPresenter.this.getSession().toJsonString(), 1);
                        CGAccountPresenter.this.globalPresenter.notifyLoginSuccess(CGAccountPresenter.this.getSession());
                        return;
                    }
                    CGNormalReportLog errorBean = new CGNormalReportLog.Builder("CGAccountPresenter", "account").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).subModule(CGBaseLogBean.GLOBAL_MODULE).methodName("tryBindElseLogin").eTag("account-bindOrLogin-callback").eventParams(type.getSocialType()).errorCode(CGError.FailedToBindWithSocialID.getErrCode()).logs("Social Login faile because of json exception info").build();
                    LogUtil.terminal(errorBean);
                    VerificationUtils.FunctionSendToPc("result", "onBindOrLoginError:" + CGError.FailedToBindWithSocialID.toJsonString(), 0);
                    CGAccountPresenter.this.globalPresenter.notifyBindOrLoginError(CGError.FailedToBindWithSocialID);
                }
            }

            @Override // com.caltanix.sdk.CGCallback
            public void onError(CGError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", "account").logLevel(CGLog.LogLevel.d).logs("onError:" + error.toJsonString()).build());
                // Same Platform-group rule as the catch above: a platform-login error is reported
                // as a login success for such sessions and as a bind-or-login error for all
                // others.
                CGAccountType.Group group = CGAccountPresenter.this.getAccountGroup(CGAccountPresenter.this.getSession());
                if (CGAccountType.Platform.getGroup().equals(group)) {
                    LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", "account").logLevel(CGLog.LogLevel.d).logs(CGAccountPresenter.this.getSession().getAccountType() + " in").build());
                    VerificationUtils.FunctionSendToPc("result", "onLoginSuccess:" + CGAccountPresenter.this.getSession().toJsonString(), 1);
                    CGAccountPresenter.this.globalPresenter.notifyLoginSuccess(CGAccountPresenter.this.getSession());
                    return;
                }
                VerificationUtils.FunctionSendToPc("result", "onBindOrLoginError:" + error.toJsonString(), 0);
                CGAccountPresenter.this.globalPresenter.notifyBindOrLoginError(error);
            }
        });
    }

    /**
     * Refreshes the Google social user and saves its player id, name and email through
     * onCredentialsSaved. This happens only when the returned uid equals the google id read from
     * the account info and a player_id is present. Name and email default to empty strings. A
     * mismatch or missing player_id saves nothing, and errors are only logged.
     */
    private void updatePgsid(final String googleid) {
        LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", "account").logLevel(CGLog.LogLevel.d).logs("updatePgsid googleid" + googleid).build());
        String socialType = CGAccountType.Google.getSocialType();
        CGDataControl.socialUserUpdate(socialType.toLowerCase(Locale.ROOT), new CGCallback() {
            @Override // com.caltanix.sdk.CGCallback
            public void onSuccess(JSONObject data) {
                try {
                    String uid = data.getString("uid");
                    if (googleid.equals(uid) && data.has("player_id")) {
                        String playId = data.getString("player_id");
                        String nickName = data.has("name") ? data.getString("name") : "";
                        String email = data.has("email") ? data.getString("email") : "";
                        CGAccountPresenter.this.dataStore.onCredentialsSaved(playId, nickName, email);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", "account").logLevel(CGLog.LogLevel.e).logs("updatePgsid exception:" + e.getLocalizedMessage()).build());
                }
            }

            @Override // com.caltanix.sdk.CGCallback
            public void onError(CGError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", "account").logLevel(CGLog.LogLevel.e).logs("updatePgsid onError:" + error.toJsonString()).build());
            }
        });
    }

    @Override // com.caltanix.sdk.account.AccountGateway
    public void loginWithCode(String platformToken, CGAccountType loginType, final CGResultCallback<CGLoginSession> callback) {
        this.loginDispatcher.loginWithToken(platformToken, loginType, callback);
    }

    @Override // com.caltanix.sdk.account.AccountGateway
    public void sendSecurityCode(String actionType, String email, int codeLength, final CGResultCallback<JSONObject> callback) {
        if (TextUtils.isEmpty(email)) {
            AccountLogger.logRumError("CGAccountPresenter", "requestEmailVerificationCode", "requestEmailVerificationCode: email is null", CGError.CGParamsMissing);
            callback.onFailed(CGError.CGParamsMissing);
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        fillCaptchaParams(email, codeLength, params);
        String fpid = getSession().getFpid();
        params.put("action", actionType);
        if (!"login".equals(actionType)) {
            params.put("fpid", TextUtils.isEmpty(fpid) ? "" : fpid);
        }
        sendAccountRequest(params, callback);
    }

    @Override // com.caltanix.sdk.account.AccountGateway
    public void sendSecurityCodeWithCaptcha(String captchaToken, String email, int codeLength, final CGResultCallback<JSONObject> callback) {
        if (TextUtils.isEmpty(email)) {
            AccountLogger.logRumError("CGAccountPresenter", "requestEmailVerificationCode", "requestEmailVerificationCode: email is null", CGError.CGParamsMissing);
            callback.onFailed(CGError.CGParamsMissing);
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        fillCaptchaParams(email, codeLength, params);
        String fpid = getSession().getFpid();
        params.put("captcha_token", captchaToken);
        params.put("fpid", TextUtils.isEmpty(fpid) ? "" : fpid);
        sendAccountRequest(params, callback);
    }

    @Override // com.caltanix.sdk.account.AccountGateway
    public void updateLoginParams(CGAccountType type, Map<String, String> params) {
        this.dataStore.onLoginRequest(type, params);
    }

    @Override // com.caltanix.sdk.account.AccountGateway
    public void getLoginSession(final CGResultCallback<CGLoginSession> callback) {
        AccountHandlerBase accountHandlerBase = this.dataStore;
        Map<String, String> map = accountHandlerBase.requestParams;
        JSONObject map2 = accountHandlerBase.responseJson;
        // Email_Social is passed as the type whichever flow filled the cache.
        accountHandlerBase.onLoginResponse(CGAccountType.Email_Social, map, map2, new CGAccount.tryBind() {
            @Override // com.caltanix.sdk.account.CGAccount.tryBind
            public void tryBindSuccess(CGLoginSession session) {
                CGAccountGlobalPresenter.getInstance().startLoginSpan();
                CGDataControl.logUserLogin(session.getFpid());
                CGResultCallback resultCallback = callback;
                if (resultCallback != null) {
                    resultCallback.onSuccess(session);
                }
                CGAccountPresenter.this.clearLocalAccount();
                CGAccountPresenter.this.refreshLoginSession(session, true);
            }

            @Override // com.caltanix.sdk.account.CGAccount.tryBind
            public void tryBindError(CGError error) {
                CGResultCallback resultCallback = callback;
                if (resultCallback != null) {
                    resultCallback.onFailed(error);
                }
                CGAccountPresenter.this.clearLocalAccount();
            }
        });
    }

    @Override // com.caltanix.sdk.account.AccountGateway
    public void clearLocalAccount() {
        this.dataStore.requestParams = null;
        this.dataStore.responseJson = null;
    }

    @Override // com.caltanix.sdk.account.AccountGateway
    public void saveSession(JSONObject responseJson) {
        this.dataStore.onSessionSaved(responseJson);
    }

    @Override // com.caltanix.sdk.account.AccountGateway
    public String getSessionId() {
        AccountHandlerBase accountHandlerBase = this.dataStore;
        if (accountHandlerBase != null) {
            Map<String, String> map = accountHandlerBase.requestParams;
            if (map == null) {
                return null;
            }
            String fpid = map.get("fpid");
            return fpid;
        }
        return null;
    }

    @Override // com.caltanix.sdk.account.AccountGateway
    public void checkLoginState() {
        this.dataStore.clearSession();
    }

    @Override // com.caltanix.sdk.account.AccountGateway
    public void getAccountInfo(CGAccount.AccountInfoCallback callback) {
        this.accountInfoCallback = callback;
    }

    @Override // com.caltanix.sdk.account.AccountGateway
    public void syncAccountInfo(final CGAccount.AccountInfoCallback callback) {
        boolean loggedIn = CGAccount.getInstance().isUserLoggedIn();
        if (!loggedIn) {
            if (callback != null) {
                CGError cgError = CGError.UserNotLoggedIn;
                callback.onAccountInfoCallback(null, cgError);
                return;
            }
            return;
        }
        final HashMap<String, String> params = buildAccountInfoParams();
        PassportRequests.requestPassportWithEndpoint(params, false, new PassportRequests.PassportCallback() {
            @Override // com.caltanix.sdk.account.PassportRequests.PassportCallback
            public void onSuccess(JSONObject data) {
                try {
                    CGAccountPresenter.this.bindSocialInfo(data, params);
                } catch (JSONException e) {
                    LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", "account").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("getAccountInfo").eTag("account-getAccountInfo").eventParams("").logs("getAccountInfo on error:" + e.getMessage()).build());
                }
                CGAccountInfo accountInfo = CGAccountInfo.parseAccountInfo(data);
                AccountInfoHolder.set(accountInfo);
                if (callback != null) {
                    callback.onAccountInfoCallback(accountInfo, null);
                }
            }

            @Override // com.caltanix.sdk.account.PassportRequests.PassportCallback
            public void onError(CGError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", "account").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("getAccountInfo").eTag("account-getAccountInfo").eventParams("").logs("getAccountInfo on error:" + error.toJsonString()).build());
                if (callback != null) {
                    callback.onAccountInfoCallback(null, error);
                }
            }
        });
    }

    @Override // com.caltanix.sdk.account.AccountGateway
    public void release() {
        boolean loggedIn = isLoggedIn();
        if (!loggedIn) {
            LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", "account").logLevel(CGLog.LogLevel.d).logs("User is not logged in.").build());
            this.globalPresenter.failLogin(CGError.UserNotLoggedIn);
        } else {
            bindSocialAccount(CGAccountType.Googlepgs, true);
        }
    }

    @Override // com.caltanix.sdk.account.AccountGateway
    public void validateType(CGAccountType type) {
        boolean loggedIn = isLoggedIn();
        if (!loggedIn || type == null || type.equals(CGAccountType.Express)) {
            LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", "account").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("tryBindElseLogin").eTag("account-bindOrLogin-callback").logs("User is not logged in or wrong account type").build());
            this.globalPresenter.notifyBindOrLoginError(CGError.FailedToBindWithSocialID);
            return;
        }
        if (type.getGroup().equals(CGAccountType.Group.Social)) {
            Bundle bundle = new Bundle();
            String socialType = type.getSocialType();
            bundle.putString("social_type", socialType);
            CGDataControl.callApi("Social.logout", new Class[]{Bundle.class}, bundle);
            loginSocialDirect(type);
        }
    }

    @Override // com.caltanix.sdk.account.AccountGateway
    public void reportLogin(CGAccountType account, Map<String, String> parameters) {
        boolean loggedIn = isLoggedIn();
        if (!loggedIn) {
            LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", "account").logLevel(CGLog.LogLevel.d).logs("User is not logged in.").build());
            this.globalPresenter.notifyBindOrLoginFailure(CGError.UserNotLoggedIn);
        } else if (account == null) {
            this.globalPresenter.notifyBindOrLoginFailure(CGError.UnknownAccountType);
        } else if (account.equals(CGAccountType.Express)) {
            this.globalPresenter.notifyBindOrLoginFailure(CGError.ErrorUnspecific);
        } else if (account.getGroup().equals(CGAccountType.Group.Social)) {
            bindSocialAccount(account, false);
        } else {
            Map<String, String> params = parameters == null ? new HashMap<>() : parameters;
            if (CGAccountType.Email_Social.equals(account)) {
                fillSocialParams(account, params);
                return;
            }
            params.put("method", "signup");
            params.put("fpid", getSession().getFpid());
            this.dataStore.onLoginRequest(account, params);
        }
    }

    @Override // com.caltanix.sdk.account.AccountGateway
    public void reportBind(CGAccountType accountType, Map<String, String> params) {
        boolean isModuleInited = CGAccount.getInstance().isModuleInitialized();
        if (!isModuleInited) {
            CGNormalReportLog errorBean2 = new CGNormalReportLog.Builder("CGAccountPresenter", "account").logType(CGLog.LogType.rum).errorCode(CGError.SdkNotInstall.getErrCode()).subModule(CGBaseLogBean.GLOBAL_MODULE).logLevel(CGLog.LogLevel.e).methodName("login").eTag("social-login").logs("[caltanix] sdk not install completely").build();
            LogUtil.terminal(errorBean2);
            this.globalPresenter.notifyLoginError(CGError.SdkNotInstall);
            return;
        }
        LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", CGBaseLogBean.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.w).methodName("login").eTag("login-start-global").logs("login-start：" + accountType).build());
        boolean loggedIn = isLoggedIn();
        if (loggedIn) {
            // An active session turns the call into a reset only, and accountType is not checked
            // in that case.
            this.dataStore.onSessionReset();
        } else if (accountType == null) {
            this.globalPresenter.failLogin(CGError.UnknownAccountType);
        } else if (!SystemUtil.isNetworkConnected()) {
            this.globalPresenter.failLogin(CGError.FailedToConnectToAccountServer);
        } else {
            boolean isSocialAccount = accountType.getGroup().equals(CGAccountType.Group.Social);
            if (isSocialAccount) {
                if (accountType.equals(CGAccountType.Cgid)) {
                    try {
                        JSONObject loginBean = new JSONObject();
                        // For Cgid, the caller's params are used as the platform data, so they
                        // must carry uid and access_token or buildSocialLoginParams throws. A null
                        // params map throws NullPointerException here. Both end in the catch below
                        // as ErrorUnspecific.
                        for (String key : params.keySet()) {
                            String value = params.get(key);
                            loginBean.put(key, value);
                        }
                        CGNormalReportLog log2 = new CGNormalReportLog.Builder("CGAccountPresenter", "account").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("login").eTag("account-login-callback").eventParams(accountType.getSocialType()).currentState("success").logs(LogUtil.getJsonFormate(loginBean.toString(), "Social Login Success user.toJson = ")).build();
                        LogUtil.terminal(log2);
                        Map<String, String> params2 = buildSocialLoginParams(accountType, loginBean);
                        this.dataStore.onLoginRequest(accountType, params2);
                        String socialType = accountType.getSocialType();
                        loginBean.put("social_type", socialType.toLowerCase(Locale.ROOT));
                    } catch (Exception e) {
                        e.printStackTrace();
                        CGNormalReportLog errorBean3 = new CGNormalReportLog.Builder("CGAccountPresenter", "account").logType(CGLog.LogType.rum).subModule(CGBaseLogBean.GLOBAL_MODULE).logLevel(CGLog.LogLevel.e).methodName("login").eTag("account-login-callback").eventParams(accountType.getSocialType()).errorCode(CGError.ErrorUnspecific.getErrCode()).logs("Social Login error ： " + e.getMessage()).build();
                        LogUtil.terminal(errorBean3);
                        this.globalPresenter.failLogin(CGError.ErrorUnspecific);
                    }
                    return;
                }
                loginSocialWithCallback(accountType);
                return;
            }
            if (params == null) {
                params = new HashMap<>();
            }
            boolean emailAccount = CGAccountType.Email_Social.equals(accountType);
            // Only Email_Social adds social_type. Other non-social types are sent with just method
            // and require_bound_info added to the caller's keys.
            if (emailAccount) {
                params.put("social_type", accountType.getSocialPlatform());
            }
            String api = accountType.getApi();
            params.put("method", api);
            params.put("require_bound_info", "true");
            this.dataStore.onLoginRequest(accountType, params);
        }
    }

    @Override // com.caltanix.sdk.account.AccountGateway
    public void loginWithAccount(String email, String captchaCode, boolean bindMode, final CGResultCallback<CGLoginSession> callback) {
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(captchaCode)) {
            CGError error = CGError.CGParamsMissing;
            if (callback != null) {
                callback.onFailed(error);
                return;
            }
            return;
        }
        Map<String, String> params = new HashMap<>();
        CGAccountType type = CGAccountType.Email_Social;
        try {
            // If buildLoginParams throws, params stays the empty map created above, and that empty
            // map is still sent.
            params = buildLoginParams(type, null);
            params.put("email", email);
            params.put("captcha_code", captchaCode);
            params.put("social_type", type.getSocialPlatform());
        } catch (JSONException e) {
            e.printStackTrace();
            LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", "account").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("tryBindElseLoginWithEmailCode").eTag("account-bindOrLogin-email-error").logs("tryBindElseLoginWithEmailCode getBindSocialMap error:" + Log.getStackTraceString(e)).build());
        }
        boolean loginBefore = isLoggedIn();
        this.dataStore.onBindCallback(type, params, new CGAccount.tryBind() {
            @Override // com.caltanix.sdk.account.CGAccount.tryBind
            public void tryBindError(CGError error2) {
                LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", "account").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("tryBindElseLoginWithEmailCode").eTag("account-bindOrLogin-callback").logs("tryBindElseLoginWithEmailCode tryBindError: " + error2.toJsonString()).build());
                if (callback != null) {
                    callback.onFailed(error2);
                }
            }

            @Override // com.caltanix.sdk.account.CGAccount.tryBind
            public void tryBindSuccess(CGLoginSession session) {
                LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", "account").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("tryBindElseLoginWithEmailCode").eTag("account-bindOrLogin-callback").logs("tryBindElseLoginWithEmailCode tryBindSuccess" + session.toJsonString()).build());
                if (callback != null) {
                    callback.onSuccess(session);
                }
                boolean bindBefore = !loginBefore;
                CGAccountPresenter.this.refreshLoginSession(session, bindBefore);
            }
        });
    }

    @Override // com.caltanix.sdk.account.AccountGateway
    public void storeCredentials(final CGAccountType gameAccountType, String uid, String token) {
        try {
            final JSONObject socialData = new JSONObject();
            socialData.put("uid", uid);
            socialData.put("access_token", token);
            LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", "account").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("tryBindElseLogin").eTag("account-bindOrLogin-callback").eventParams(gameAccountType.getSocialType()).currentState("success").logs(LogUtil.getJsonFormate(socialData.toString(), "Social Login Success user info = ")).build());
            final Map<String, String> loginParams = buildLoginParams(gameAccountType, socialData);
            // buildSocialBindParams has already set require_bound_info to "true", so this put
            // changes nothing.
            loginParams.put("require_bound_info", "true");
            socialData.put("social_type", gameAccountType.getSocialType().toLowerCase(Locale.ROOT));
            this.dataStore.onBindRequest(gameAccountType, loginParams, new CGAccount.tryBind() {
                @Override // com.caltanix.sdk.account.CGAccount.tryBind
                public void tryBindSuccess(CGLoginSession session) {
                    VerificationUtils.FunctionSendToPc("result", "onBindOrLoginSuccess:" + session.toJsonString(), 1);
                    CGAccountPresenter.this.globalPresenter.notifyBindOrLoginSuccess(true, session);
                    CGAccountPresenter.this.refreshLoginSession(session, false);
                    CGAccountPresenter.this.reportCgidSuccess(gameAccountType);
                }

                @Override // com.caltanix.sdk.account.CGAccount.tryBind
                public void tryBindError(CGError error) {
                    LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", "account").logLevel(CGLog.LogLevel.d).logs("tryBindError").build());
                    // The retry receives this same loginParams object, now without fpid.
                    loginParams.remove("fpid");
                    CGAccountPresenter.this.pendingSocialInfo = socialData;
                    CGAccountPresenter.this.unbindWithParams(gameAccountType, loginParams);
                }
            }, false);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", "account").logLevel(CGLog.LogLevel.d).logs("JSONException:" + e.getMessage()).build());
            CGAccountType.Group group = getAccountGroup(getSession());
            if (CGAccountType.Platform.getGroup().equals(group)) {
                LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", "account").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("tryBindElseLogin").eTag("account-bindOrLogin-callback").eventParams(gameAccountType.getSocialType()).currentState("success").logs("Social Login Success account type group = " + getSession().getAccountType().getGroup()).build());
                VerificationUtils.FunctionSendToPc("result", "onLoginSuccess:" + getSession().toJsonString(), 1);
                this.globalPresenter.notifyLoginSuccess(getSession());
                return;
            }
            CGNormalReportLog errorBean = new CGNormalReportLog.Builder("CGAccountPresenter", "account").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("tryBindElseLogin").eTag("account-bindOrLogin-callback").eventParams(gameAccountType.getSocialType()).errorCode(CGError.FailedToBindWithSocialID.getErrCode()).logs("Social Login faile because of json exception info").build();
            LogUtil.terminal(errorBean);
            VerificationUtils.FunctionSendToPc("result", "onBindOrLoginError:" + CGError.FailedToBindWithSocialID.toJsonString(), 0);
            this.globalPresenter.notifyBindOrLoginError(CGError.FailedToBindWithSocialID);
            reportCgidFailure(gameAccountType, CGError.FailedToBindWithSocialID);
        }
    }

    @Override // com.caltanix.sdk.account.AccountGateway
    public void fetchConfig(final CGResultCallback<DaldazoCodeResponse> cgResultCallback) {
        Map<String, String> params = new HashMap<>();
        params.put("method", "get_daldazo_code");
        params.put("game_id", ContextConstantUtils.getGameId());
        params.put("fpid", ContextConstantUtils.getUserId());
        params.put("os", "android");
        params.put("sdk_version", ContextConstantUtils.getSdkVersion());
        params.put("game_version", DeviceUtils.getGameVersionName(ContextConstantUtils.getActiveContext()));
        params.put("session_key", ContextConstantUtils.getSessionKey());
        PassportRequests.requestPassport(params, new PassportRequests.PassportCallback() {
            @Override // com.caltanix.sdk.account.PassportRequests.PassportCallback
            public void onSuccess(JSONObject data) {
                CGNormalReportLog logBean = new CGNormalReportLog.Builder("CGAccountPresenter", CGBaseLogBean.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("getDALDAZOCode").eTag("getDALDAZOCode").currentState("success").logs("getDALDAZOCode success = " + data.toString()).build();
                LogUtil.terminal(logBean);
                String fpid = data.optString("fpid");
                String cgSocialId = data.optString("cgs_social_id");
                String cgsCode = data.optString("cgs_code");
                if (cgResultCallback != null) {
                    DaldazoCodeResponse response = new DaldazoCodeResponse();
                    response.fpid = fpid;
                    response.cgsCode = cgsCode;
                    response.cgsSocialId = cgSocialId;
                    cgResultCallback.onSuccess(response);
                }
            }

            @Override // com.caltanix.sdk.account.PassportRequests.PassportCallback
            public void onError(CGError error) {
                CGNormalReportLog errorLog = new CGNormalReportLog.Builder("CGAccountPresenter", CGBaseLogBean.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("getDALDAZOCode").errorCode(error.getErrCode()).eTag("getDALDAZOCode").currentState("error").logs("getDALDAZOCode error = " + error.toJsonString()).build();
                LogUtil.terminal(errorLog);
                if (cgResultCallback != null) {
                    cgResultCallback.onFailed(error);
                }
            }
        });
    }

    @Override // com.caltanix.sdk.account.AccountGateway
    public void queryAccountState(String email, final CGResultCallback<JSONObject> callback) {
        Map<String, String> parameters = new HashMap<>();
        String msg = "checkEmailVerification start:" + email;
        String str = StringTable.lookup(66);
        AccountLogger.logDebug(str, "checkEmailVerification", msg);
        try {
            CGAccountType type = CGAccountType.Email_Social;
            parameters = buildLoginParams(type, null);
            com.google.gson.JsonElement data = (JsonObject) ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.bi.data.CGBiDataMsg", "getBiProperties", null);
            // bi_data is added only when the reflective call returns a non-null object, and its
            // toString form is what is sent.
            if (data != null) {
                final String strVal = data.toString();
                parameters.put("bi_data", strVal);
            }
            parameters.put("precheck", "1");
            parameters.put("email", email);
            String socialPlatform = type.getSocialPlatform();
            parameters.put("social_type", socialPlatform);
        } catch (Exception e) {
            AccountLogger.logRumError(str, "checkEmailVerification", "checkEmailVerification create parameters error:" + Log.getStackTraceString(e), null);
        }
        PassportRequests.requestPassport(parameters, new PassportRequests.PassportCallback() {
            @Override // com.caltanix.sdk.account.PassportRequests.PassportCallback
            public void onSuccess(JSONObject data2) {
                AccountLogger.logDebug("CGAccountPresenter", "checkEmailVerification", "checkEmailVerification onSuccess:" + data2);
                CGResultCallback resultCallback = callback;
                if (resultCallback != null) {
                    resultCallback.onSuccess(data2);
                }
            }

            @Override // com.caltanix.sdk.account.PassportRequests.PassportCallback
            public void onError(CGError error2) {
                AccountLogger.logDebug("CGAccountPresenter", "checkEmailVerification", "checkEmailVerification onError:" + error2.toJsonString());
                CGResultCallback resultCallback = callback;
                if (resultCallback != null) {
                    resultCallback.onFailed(error2);
                }
            }
        });
    }

    @Override // com.caltanix.sdk.account.AccountGateway
    public void setAutoSync(boolean modeSync) {
        setLoginMode(modeSync, false);
    }

    /**
     * Posts the map as it is and forwards the outcome. A null map becomes an empty one. callback
     * must be non-null, because both outcomes call it directly.
     */
    public void sendAccountRequest(Map<String, String> params, final CGResultCallback<JSONObject> callback) {
        params = params == null ? new HashMap<>() : params;
        String msg = "requestEmailVerificationCode:" + params.toString();
        AccountLogger.logDebug("CGAccountPresenter", "requestEmailVerificationCode", msg);
        PassportRequests.requestPassport(params, new PassportRequests.PassportCallback() {
            @Override // com.caltanix.sdk.account.PassportRequests.PassportCallback
            public void onSuccess(JSONObject data) {
                callback.onSuccess(data);
            }

            @Override // com.caltanix.sdk.account.PassportRequests.PassportCallback
            public void onError(CGError error) {
                callback.onFailed(error);
            }
        });
    }

    @Override // com.caltanix.sdk.account.AccountGateway
    public void sendSmsCode(String phone, String countryCode, String channel, final CGAccount.SendSmsCodeListener listener) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("method", "sendSmsCode");
        parameters.put("mobile", phone);
        parameters.put("csc", countryCode);
        parameters.put("type", channel);
        String deviceId = PrivacyDeviceInfo.getInstance().getAndroidID();
        parameters.put("device_id", deviceId);
        PassportRequests.requestPassport(parameters, new PassportRequests.PassportCallback() {
            @Override // com.caltanix.sdk.account.PassportRequests.PassportCallback
            public void onSuccess(JSONObject data) {
                CGNormalReportLog log = new CGNormalReportLog.Builder().logLevel(CGLog.LogLevel.d).methodName("sendSmsCode").eTag("sendSmsCode").eventParams("phoneNumber:" + phone).currentState("success").logs("sendSmsCode success = " + data.toString()).build();
                LogUtil.terminal(log);
                CGAccount.SendSmsCodeListener sendSmsCodeListener = listener;
                if (sendSmsCodeListener != null) {
                    try {
                        String result = data.getString("result");
                        sendSmsCodeListener.onSuccess(result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onError(CGError.FailedToParseAccountResponse);
                    }
                }
            }

            @Override // com.caltanix.sdk.account.PassportRequests.PassportCallback
            public void onError(CGError error) {
                CGNormalReportLog reportError = new CGNormalReportLog.Builder("CGAccountPresenter", CGBaseLogBean.ACCOUNT_MODULE).logLevel(CGLog.LogLevel.e).methodName("sendSmsCode").eTag("sendSmsCode").eventParams("phoneNumber:" + phone).logs("sendSmsCode error = " + error.toString()).build();
                LogUtil.terminal(reportError);
                CGAccount.SendSmsCodeListener sendSmsCodeListener = listener;
                if (sendSmsCodeListener != null) {
                    sendSmsCodeListener.onError(error);
                }
            }
        });
    }

    /**
     * Always returns the singleton, so every flow in this class reads and changes one session
     * object.
     */
    public CGLoginSession getSession() {
        return CGLoginSession.getInstance();
    }

    /**
     * Here, logged in means the session is active. syncAccountInfo and setLoginMode check
     * CGAccount.isUserLoggedIn instead.
     */
    public boolean isLoggedIn() {
        return getSession().isActive();
    }

    @Override // com.caltanix.sdk.account.AccountGateway
    public void verifyMobileLogin(final MobileLoginBean user, String type, final AccountGateway.ResultListener listener) {
        Map<String, String> params = new HashMap<>();
        params.put("method", "captchaValidation");
        params.put("mobile", user.mobile);
        params.put("csc", user.csc);
        params.put("code", user.code);
        params.put("type", type);
        PassportRequests.requestPassport(params, new PassportRequests.PassportCallback() {
            @Override // com.caltanix.sdk.account.PassportRequests.PassportCallback
            public void onSuccess(JSONObject data) {
                CGNormalReportLog log = new CGNormalReportLog.Builder("CGAccountPresenter", "account").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("captchaValidation").eTag("captchaValidation").eventParams("phoneNumber:" + user.mobile).currentState("success").logs("captchaValidation success = " + data.toString()).build();
                LogUtil.terminal(log);
                if (listener != null) {
                    try {
                        String token = data.getString("token");
                        listener.onToken(token);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onFailed(CGError.FailedToParseAccountResponse);
                    }
                }
            }

            @Override // com.caltanix.sdk.account.PassportRequests.PassportCallback
            public void onError(CGError error) {
                CGNormalReportLog log = new CGNormalReportLog.Builder("CGAccountPresenter", "account").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("captchaValidation").eTag("captchaValidation").eventParams("phoneNumber:" + user.mobile).logs("sendSmsCode error = " + error.toString()).build();
                LogUtil.terminal(log);
                AccountGateway.ResultListener resultListener = listener;
                if (resultListener != null) {
                    resultListener.onFailed(error);
                }
            }
        });
    }

    @Override // com.caltanix.sdk.account.AccountGateway
    public void loginWithPassword(String platformId, final CGCallback cgCallback) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("platform_id", platformId);
        parameters.put("method", "checkSocialBindInfo");
        parameters.put("game_id", ContextConstantUtils.getGameId());
        parameters.put("session_key", ContextConstantUtils.getSessionKey());
        PassportRequests.requestPassport(parameters, new PassportRequests.PassportCallback() {
            @Override // com.caltanix.sdk.account.PassportRequests.PassportCallback
            public void onSuccess(JSONObject data) {
                cgCallback.onSuccess(data);
            }

            @Override // com.caltanix.sdk.account.PassportRequests.PassportCallback
            public void onError(CGError error) {
                cgCallback.onError(error);
            }
        });
    }

    @Override // com.caltanix.sdk.account.AccountGateway
    public void loginWithParams(CGAccountType account, Map<String, String> params, final CGResultCallback<JSONObject> callback) {
        Map<String, String> params2 = params == null ? new HashMap<>() : params;
        JSONObject socialInfo = new JSONObject();
        try {
            socialInfo.put("uid", params2.get("uid"));
            socialInfo.put("access_token", params2.get("access_token"));
            params2 = buildSocialLoginParams(account, socialInfo);
        } catch (JSONException e) {
            LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", "account").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("tryBindWithCallback").eventParams(account.getSocialType()).logs(String.format("getLoginSocialMap error loginParams = %s", params2)).build());
            if (callback != null) {
                callback.onFailed(CGError.WrongLoginParams);
            }
            return;
        }
        this.dataStore.onRequestResult(true, account, params2, new CGResultCallback<JSONObject>() {
            @Override // com.caltanix.sdk.CGResultCallback
            public void onFailed(CGError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", "account").logLevel(CGLog.LogLevel.d).logs("tryLogin tryBindError").build());
                CGResultCallback resultCallback = callback;
                if (resultCallback != null) {
                    resultCallback.onFailed(error);
                }
            }

            @Override // com.caltanix.sdk.CGResultCallback
            public void onSuccess(JSONObject result) {
                LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", CGBaseLogBean.ACCOUNT_MODULE).logLevel(CGLog.LogLevel.d).logType(CGLog.LogType.rum).logs("tryBindOrSwitchAccount Success:" + result).build());
                CGAccountPresenter.this.globalPresenter.startLoginSpan();
                CGDataControl.logUserLogin(CGLoginSession.getInstance().getFpid());
                CGAccountPresenter.this.globalPresenter.notifyBindOrLoginSuccess(false, CGLoginSession.getInstance());
                CGAccountPresenter.this.refreshLoginSession(CGLoginSession.getInstance(), true);
                CGResultCallback resultCallback = callback;
                if (resultCallback != null) {
                    resultCallback.onSuccess(result);
                }
            }
        });
    }

    @Override // com.caltanix.sdk.account.AccountGateway
    public void bindOrLoginWithCallback(CGAccountType type, Map<String, String> params, final CGResultCallback<JSONObject> callback) {
        Map<String, String> bindParams = tryBindWithCallback(type, params == null ? new HashMap<>() : params);
        this.dataStore.onRequestResult(false, type, bindParams, new CGResultCallback<JSONObject>() {
            @Override // com.caltanix.sdk.CGResultCallback
            public void onFailed(CGError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", "account").logLevel(CGLog.LogLevel.d).logs("tryLogin tryBindError").build());
                CGResultCallback resultCallback = callback;
                if (resultCallback != null) {
                    resultCallback.onFailed(error);
                }
            }

            @Override // com.caltanix.sdk.CGResultCallback
            public void onSuccess(JSONObject result) {
                LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", CGBaseLogBean.ACCOUNT_MODULE).logLevel(CGLog.LogLevel.d).logType(CGLog.LogType.rum).logs("bindOrLoginWithCallback Success:" + result).build());
                CGResultCallback resultCallback = callback;
                if (resultCallback != null) {
                    resultCallback.onSuccess(result);
                }
            }
        });
    }

    @Override // com.caltanix.sdk.account.AccountGateway
    public void setLoginMode(final boolean dataModel, final boolean fromLogin) {
        boolean loggedIn = CGAccount.getInstance().isUserLoggedIn();
        if (!loggedIn) {
            return;
        }
        final HashMap<String, String> params = buildAccountInfoParams();
        PassportRequests.requestPassportWithEndpoint(params, false, new PassportRequests.PassportCallback() {
            @Override // com.caltanix.sdk.account.PassportRequests.PassportCallback
            public void onSuccess(JSONObject data) {
                JSONArray socialList;
                try {
                    socialList = CGAccountPresenter.this.bindSocialInfo(data, params);
                    // The notification is raised only after bindSocialInfo has rewritten the
                    // global bind list, so the list is already updated when it fires.
                    CGAccountPresenter.this.globalPresenter.notifyBindSocialInfo(dataModel, true, socialList);
                } catch (JSONException e) {
                    // A parse failure reports false with a null list but does not stop the
                    // account-info steps below.
                    CGAccountPresenter.this.globalPresenter.notifyBindSocialInfo(dataModel, false, null);
                }
                // Removal status is handled only on full refreshes, and only when a removal
                // callback has been registered.
                if (!dataModel && CGRemoveAccountManager.getInstance().getCallback() != null) {
                    CGRemoveAccountManager.getInstance().handleAccountRemovalStatus(data);
                    LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", CGBaseLogBean.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).eventParams("").logs("[RemoveAccount-QA] login success getAccountDeleteStatus:" + data).build());
                }
                // AccountInfoHolder is updated for both dataModel values, even after a
                // bindSocialInfo failure.
                CGAccountInfo accountInfo = CGAccountInfo.parseAccountInfo(data);
                AccountInfoHolder.set(accountInfo);
                if (!dataModel) {
                    PgsAuthCodeReporter.reportPgsAuthCode(data);
                }
                if (!dataModel && CGAccountPresenter.this.accountInfoCallback != null) {
                    CGAccountPresenter.this.accountInfoCallback.onAccountInfoCallback(accountInfo, null);
                }
                if (!dataModel && fromLogin) {
                    LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", CGBaseLogBean.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("account_onAccountInfoUpdatedAfterLogin").logs("account onAccountInfoUpdatedAfterLogin:" + data).build());
                    CGDataControl.onAccountInfoUpdatedAfterLogin(data);
                }
            }

            @Override // com.caltanix.sdk.account.PassportRequests.PassportCallback
            public void onError(CGError error) {
                CGNormalReportLog log = new CGNormalReportLog.Builder("CGAccountPresenter", "account").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("bindSocialInfo").eTag("account-bind-callback").eventParams("").logs("bindSocialInfo onerror:" + error.toJsonString()).build();
                LogUtil.terminal(log);
                CGAccountPresenter.this.globalPresenter.notifyBindSocialInfo(dataModel, false, null);
            }
        });
    }

    @Override // com.caltanix.sdk.account.AccountGateway
    public void unbindType(final CGAccountType type) {
        if (type == null) {
            this.globalPresenter.notifyBindOrLoginError(CGError.FailedToBindWithSocialID);
            LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", "account").logLevel(CGLog.LogLevel.d).logs("occur an error!account type is null!").build());
            return;
        }
        boolean isLogin = isLoggedIn();
        if (!isLogin || type.equals(CGAccountType.Express)) {
            this.globalPresenter.notifyBindOrLoginError(CGError.FailedToBindWithSocialID);
            LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", "account").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("tryBindElseLogin").eTag("account-bindOrLogin-callback").eventParams(type.getSocialType()).logs("User is not logged in or wrong account type").build());
            return;
        }
        CGAccountType.Group group = type.getGroup();
        if (group.equals(CGAccountType.Group.Social)) {
            Bundle bundle = new Bundle();
            String socialType = type.getSocialType();
            bundle.putString("social_type", socialType);
            CGDataControl.callApi("Social.logout", new Class[]{Bundle.class}, bundle);
            String socialId = type.getSocialType();
            // The platform login runs right after the logout call. The social type is lower-cased
            // for loginSocial but passed as it is to Social.logout.
            CGDataControl.loginSocial(socialId.toLowerCase(Locale.ROOT), new CGCallback() {
                @Override // com.caltanix.sdk.CGCallback
                public void onSuccess(JSONObject data) {
                    LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", "account").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("tryBindElseLogin").eTag("account-bindOrLogin-callback").eventParams(type.getSocialType()).currentState("success").logs("Social Login Success user info = " + data.toString()).build());
                    try {
                        Map<String, String> params = CGAccountPresenter.this.buildLoginParams(type, data);
                        String socialType2 = type.getSocialType();
                        data.put("social_type", socialType2.toLowerCase(Locale.ROOT));
                        CGAccountPresenter.this.dataStore.onBindRequest(type, params, new CGAccount.tryBind() {
                            @Override // com.caltanix.sdk.account.CGAccount.tryBind
                            public void tryBindError(CGError error) {
                                LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", "account").logLevel(CGLog.LogLevel.d).logs("tryBindError, error:" + error.toJsonString()).build());
                                // When the error code is 1109, the fpid is blanked, so both the
                                // saved params and the confirm notification carry an empty fpid.
                                if (1109 == error.getErrCode()) {
                                    params.put("fpid", "");
                                }
                                // The saved map holds the account type under login_type plus every
                                // request param, written to local storage under "login_params".
                                HashMap<String, Object> map = new HashMap<>();
                                map.put("login_type", type);
                                map.putAll(params);
                                LocalStorageUtils.writeObject(ContextConstantUtils.getCurrentActivity(), "login_params", map);
                                // The fpid sent here is the one buildLoginParams put: blank after
                                // error 1109, or null when the session had no fpid.
                                VerificationUtils.FunctionSendToPc("result", "onBindOrLoginWithConfirm:" + ((String) params.get("fpid")), 1);
                                CGAccountPresenter.this.pendingSocialInfo = data;
                                CGAccountPresenter.this.globalPresenter.notifyBindOrLoginConfirm((String) params.get("fpid"));
                            }

                            @Override // com.caltanix.sdk.account.CGAccount.tryBind
                            public void tryBindSuccess(CGLoginSession session) {
                                VerificationUtils.FunctionSendToPc("result", "onBindOrLoginSuccess:" + session.toJsonString(), 1);
                                CGAccountPresenter.this.globalPresenter.notifyBindOrLoginSuccess(true, session);
                                // Refreshes with fromLogin false, so the after-login hook does not
                                // run for this bind.
                                CGAccountPresenter.this.refreshLoginSession(session, false);
                            }
                        }, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", "account").logLevel(CGLog.LogLevel.d).logs("JSONException:" + e.getMessage()).build());
                        CGAccountType.Group group2 = CGAccountPresenter.this.getAccountGroup(CGAccountPresenter.this.getSession());
                        // A build failure is reported as a login success for a session in the
                        // Platform group, and as FailedToBindWithSocialID otherwise.
                        if (CGAccountType.Platform.getGroup().equals(group2)) {
                            LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", "account").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("tryBindElseLogin").eTag("account-bindOrLogin-callback").eventParams(type.getSocialType()).currentState("success").logs("Social Login Success account type group = " + CGAccountPresenter.this.getSession().getAccountType().getGroup()).build());
                            VerificationUtils.FunctionSendToPc("result", "onLoginSuccess:" + CGAccountPresenter.this.getSession().toJsonString(), 1);
                            CGAccountPresenter.this.globalPresenter.notifyLoginSuccess(CGAccountPresenter.this.getSession());
                            return;
                        }
                        CGNormalReportLog errorBean = new CGNormalReportLog.Builder("CGAccountPresenter", "account").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("tryBindElseLogin").eTag("account-bindOrLogin-callback").eventParams(type.getSocialType()).errorCode(CGError.FailedToBindWithSocialID.getErrCode()).logs("Social Login faile because of json exception info").build();
                        LogUtil.terminal(errorBean);
                        VerificationUtils.FunctionSendToPc("result", "onBindOrLoginError:" + CGError.FailedToBindWithSocialID.toJsonString(), 0);
                        CGAccountPresenter.this.globalPresenter.notifyBindOrLoginError(CGError.FailedToBindWithSocialID);
                    }
                }

                @Override // com.caltanix.sdk.CGCallback
                public void onError(CGError error) {
                    LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", "account").logLevel(CGLog.LogLevel.d).logs("onError:" + error.toJsonString()).build());
                    CGAccountType.Group group2 = CGAccountPresenter.this.getAccountGroup(CGAccountPresenter.this.getSession());
                    // As in the other flows, a platform-login error becomes a login success when
                    // the current session is in the Platform group.
                    if (CGAccountType.Platform.getGroup().equals(group2)) {
                        LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", "account").logLevel(CGLog.LogLevel.d).logs(CGAccountPresenter.this.getSession().getAccountType() + " in").build());
                        VerificationUtils.FunctionSendToPc("result", "onLoginSuccess:" + CGAccountPresenter.this.getSession().toJsonString(), 1);
                        CGAccountPresenter.this.globalPresenter.notifyLoginSuccess(CGAccountPresenter.this.getSession());
                        return;
                    }
                    VerificationUtils.FunctionSendToPc("result", "onBindOrLoginError:" + error.toJsonString(), 0);
                    CGAccountPresenter.this.globalPresenter.notifyBindOrLoginError(error);
                }
            });
        }
    }

    @Override // com.caltanix.sdk.account.AccountGateway
    public void unbindWithParams(CGAccountType type, Map<String, String> params) {
        LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", "account").logLevel(CGLog.LogLevel.d).logs("tryLogin").build());
        if (type.equals(CGAccountType.Googlepgs)) {
            String socialType = type.getSocialType();
            CGDataControl.loginSocial(socialType.toLowerCase(Locale.ROOT), new CGCallback() {
                @Override // com.caltanix.sdk.CGCallback
                public void onSuccess(JSONObject data) {
                    try {
                        // buildSocialLoginParams adds social_type and no fpid, so this retry does
                        // not name the current user either.
                        Map<String, String> params2 = CGAccountPresenter.this.buildSocialLoginParams(type, data);
                        params2.put("require_bound_info", "true");
                        CGAccountPresenter.this.tryBindSocialLogin(type, params2);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", "account").logLevel(CGLog.LogLevel.d).logs("JSONException:" + e.getMessage()).build());
                        CGAccountType.Group group = CGAccountPresenter.this.getAccountGroup(CGAccountPresenter.this.getSession());
                        if (CGAccountType.Platform.getGroup().equals(group)) {
                            LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", "account").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("tryBindElseLogin").eTag("account-bindOrLogin-callback").eventParams(type.getSocialType()).currentState("success").logs("Social Login Success account type group = " + CGAccountPresenter.this.getSession().getAccountType().getGroup()).build());
                            VerificationUtils.FunctionSendToPc("result", "onLoginSuccess:" + CGAccountPresenter.this.getSession().toJsonString(), 1);
                            CGAccountPresenter.this.globalPresenter.notifyLoginSuccess(CGAccountPresenter.this.getSession());
                            return;
                        }
                        CGNormalReportLog errorBean = new CGNormalReportLog.Builder("CGAccountPresenter", "account").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).subModule(CGBaseLogBean.GLOBAL_MODULE).methodName("tryBindElseLogin").eTag("account-bindOrLogin-callback").eventParams(type.getSocialType()).errorCode(CGError.FailedToBindWithSocialID.getErrCode()).logs("Social Login faile because of json exception info").build();
                        LogUtil.terminal(errorBean);
                        VerificationUtils.FunctionSendToPc("result", "onBindOrLoginError:" + CGError.FailedToBindWithSocialID.toJsonString(), 0);
                        CGAccountPresenter.this.globalPresenter.notifyBindOrLoginError(CGError.FailedToBindWithSocialID);
                    }
                }

                @Override // com.caltanix.sdk.CGCallback
                public void onError(CGError error) {
                    LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", "account").logLevel(CGLog.LogLevel.d).logs("onError:" + error.toJsonString()).build());
                    CGAccountType.Group group = CGAccountPresenter.this.getAccountGroup(CGAccountPresenter.this.getSession());
                    if (CGAccountType.Platform.getGroup().equals(group)) {
                        LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", "account").logLevel(CGLog.LogLevel.d).logs(CGAccountPresenter.this.getSession().getAccountType() + " in").build());
                        VerificationUtils.FunctionSendToPc("result", "onLoginSuccess:" + CGAccountPresenter.this.getSession().toJsonString(), 1);
                        CGAccountPresenter.this.globalPresenter.notifyLoginSuccess(CGAccountPresenter.this.getSession());
                        return;
                    }
                    VerificationUtils.FunctionSendToPc("result", "onBindOrLoginError:" + error.toJsonString(), 0);
                    CGAccountPresenter.this.globalPresenter.notifyBindOrLoginError(error);
                }
            });
            return;
        }
        // Other types go straight to tryBindSocialLogin with the map the caller prepared.
        // loginSocialDirect and storeCredentials pass that map without fpid.
        tryBindSocialLogin(type, params);
    }
}
