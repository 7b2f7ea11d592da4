/*
 * Runs the passport login, bind, account-switch and session-check requests and writes each
 * accepted response into the shared static CGLoginSession. Each request method first adds BI
 * properties to the request map, sends it with PassportRequests, and in the success callback
 * compares the fpid captured before sending with the fpid the server returns. When the fpid
 * conflicts, the session is left alone and an error goes out; otherwise the session is cleared,
 * refilled from the request map and the response, saved, and mirrored into local storage, the BI
 * session id and the global session key. The outcome is then reported to CGAccountGlobalPresenter,
 * to a CGAccount.tryBind, or to a CGResultCallback. onSessionReset and checkSession decide at
 * restore time whether a stored session is still usable.
 */
package com.caltanix.sdk.account;

import support.strings.StringTable;

import android.os.BaseBundle;
import android.os.Bundle;
import android.text.TextUtils;

import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.CGResultCallback;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.bean.SessionSocialDetail;
import com.caltanix.sdk.account.cgid.CGIdHelper;
import com.caltanix.sdk.bi.CGSDKBiSession;
import com.caltanix.sdk.utils.LibStringUtil;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ClientCaller extends AccountHandlerBase{
    /**
     * Captured once when the class loads and shared by every instance and callback here. Each
     * entry point returns early when it is null, so no request is sent in that case.
     */
    private static CGLoginSession session = CGLoginSession.getInstance();
    private static final String logTag = ClientCaller.class.getSimpleName();

    /**
     * Copies the session key into ContextConstantUtils only when it is non-empty. A null or empty
     * key leaves whatever global key was there before. It runs after session.save() in the login,
     * bind, token-login and switch paths.
     */
    public void syncSessionKey(CGLoginSession session){
        if (session == null){
            return;
        }
        if (!TextUtils.isEmpty(session.getSessionKey())){
            ContextConstantUtils.setSessionKey(session.getSessionKey());
        }
    }

    /**
     * Starts a login for the given type and routes the result through CGAccountGlobalPresenter.
     * The routing depends on whether a session was already active before the request and on the
     * presenter flags cacheFallback and expressFallback.
     */
    @Override
    protected void onLoginRequest(final CGAccountType type, final Map<String, String> map) {
        if (session == null){
            return;
        }
        try{
            // BI properties are fetched by class and method name at run time. Any failure, such as
            // the class being absent, is only printed, and the request goes ahead without
            // "bi_data".
            JsonObject jsonObject = (JsonObject) ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.bi.data.CGBiDataMsg", "getBiProperties", null);
            if (jsonObject != null) {
                map.put("bi_data", jsonObject.toString());
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // Both values are read before the asynchronous request because the success callback clears
        // the session. Comparing against the live session after that point would always see an
        // empty fpid.
        final boolean isLoggedIn = session.isActive();
        final String previousFpid = session.getFpid();
        PassportRequests.requestPassport(map, new PassportRequests.PassportCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // The success log carries the whole request map as event parameters and the raw
                // response as text.
                LogUtil.terminal(new CGNormalReportLog.Builder(logTag, CGBaseLogBean.ACCOUNT_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("authenticate")
                        .eTag("account-login-callback")
                        .eventParams(new JSONObject(map).toString())
                        .currentState("success")
                        .logs("[caltanix] login:"+response.toString())
                        .build());
                try {
                    // Handle FPID conflict
                    if (isLoggedIn && response .has("fpid") ) {
                        final String curFpid = previousFpid;
                        final String newFpid = response.getString("fpid");
                        if (!curFpid.equals(newFpid)) {
                            // For social types, the social side is signed out by calling the
                            // "Social.logout" API through CGDataControl.callApi with the
                            // social_type, before the error is reported.
                            if (type.getGroup().equals(CGAccountType.Group.Social)) {
                                BaseBundle paramsLogout = new Bundle();
                                paramsLogout.putString("social_type", type.getSocialType());
                                CGDataControl.callApi("Social.logout", new Class[]{Bundle.class}, paramsLogout);
                            }
                            // The error extra is a JSON text holding the request's platform_id,
                            // when the map has one, and "bound_id" set to the conflicting fpid
                            // when it is non-empty.
                            JSONObject jsonObject = new JSONObject();
                            if (map.containsKey("platform_id")) {
                                jsonObject.put("platform_id", map.get("platform_id"));
                            }
                            if (!TextUtils.isEmpty(newFpid)) {
                                jsonObject.put("bound_id", newFpid);
                            }
                            CGError error;
                            // Three social types each get their own bound-to-other error. Every
                            // other type gets the generic AccountBoundToOther.
                            switch (type) {
                                case Facebook: {
                                    error = CGError.FacebookAccountBoundToOther;
                                }
                                break;
                                case Naver: {
                                    error = CGError.NaverAccountBoundToOther;
                                }
                                break;
                                case Google: {
                                    error = CGError.GoogleAccountBoundToOther;
                                }
                                break;
                                default: {
                                    error = CGError.AccountBoundToOther;
                                }
                                break;
                            }
                            error.setExtra(jsonObject.toString());
                            CGAccountGlobalPresenter.getInstance().notifyBindOrLoginFailure(error);
                            return;
                        }
                    }
                    // The session is cleared before any field is set, so values from a previous
                    // account, such as an sns id, cannot survive into the new session.
                    session.clear();
                    session.setAccountType(type);

                    // storeKey is later passed to getCurrentUser().update with the created_ts. It
                    // stays null for the Express, Platform and Mobile groups.
                    String storeKey = null;
                    // Which fields are filled depends on the group. Social and Email take them
                    // from the request map, Express and Platform from the response, and Mobile
                    // from the map. The Email_Social branch is tested last with equals, so it is
                    // reached only when the type's group matched none of the earlier checks.
                    if (type.getGroup().equals(CGAccountType.Group.Social)) {
                        session.setSnsId(map.get("platform_id"));
                        session.setSnsPlatform(type.name());
                        session.setSnsName(map.get("platform_name"));
                        session.setSnsAccessToken(map.get("access_token"));
                        session.setEmail(map.get("platform_email"));
                        storeKey = map.get("social_type");
                    } else if (type.getGroup().equals(CGAccountType.Group.Email)) {
                        session.setEmail(map.get("email"));
                        storeKey = "email";
                    } else if (type.getGroup().equals(CGAccountType.Group.Express) ||
                            type.getGroup().equals(CGAccountType.Group.Platform)) {
                        // An email from the response is taken only if the key is present, not JSON
                        // null and accepted by LibStringUtil.isEmail. Mobile and csc are taken
                        // only when their strings are non-empty.
                        if (response.has("email") && !response.isNull("email") &&
                                LibStringUtil.isEmail(response.getString("email"))) {
                            session.setEmail(response.getString("email"));
                        }
                        if (response.has("mobile") && !TextUtils.isEmpty(response.getString("mobile"))) {
                            session.setMobile(response.getString("mobile"));
                        }
                        if (response.has("csc") && !TextUtils.isEmpty(response.getString("csc"))) {
                            session.setCsc(response.getString("csc"));
                        }
                    } else if (type.getGroup().equals(CGAccountType.Group.Mobile)) {
                        session.setMobile(map.get("mobile"));
                        session.setCsc(map.get("csc"));
                    } else if (CGAccountType.Email_Social.equals(type)) {
                        storeKey = type.getSocialPlatform();
                        // For Email_Social, the social platform name is the key into the map built
                        // by getSocialDetails. If no entry matches, the sns id and name stay
                        // cleared.
                        Map<String, SessionSocialDetail> socialDetailList = getSocialDetails(response);
                        SessionSocialDetail socialDetail = socialDetailList.get(storeKey);
                        if (socialDetail != null) {
                            session.setSnsId(socialDetail.social_id);
                            session.setSnsName(socialDetail.nick_name);
                        }
                    }
                    // fpid, session_key and session_expire_in are required. If any is missing, a
                    // JSONException jumps to the catch below after the session has already been
                    // cleared, and nothing is saved.
                    final String fpid1 = response.getString("fpid");
                    session.setFpid(fpid1);
                    ContextConstantUtils.getCurrentUser().setUid(fpid1);
                    session.setSessionKey(response.getString("session_key"));
                    // The expiry is stored as absolute epoch seconds. For example,
                    // 1,000,000,000,500 ms divided by 1000 gives 1,000,000,000 s; adding a
                    // session_expire_in of 3600 stores 1,000,003,600.
                    session.setExpireOn(System.currentTimeMillis() / 1000L + response.getLong("session_expire_in"));
                    session.setState(CGSessionBase.State.Active);
                    // The locally stored "account_email" follows the response. It is saved when a
                    // non-null email is present and wiped otherwise, so an earlier account's email
                    // does not remain.
                    if (response.has("email") && !response.isNull("email")) {
                        LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(), "account_email", response.getString("email"));
                    } else {
                        LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(), "account_email");
                    }
                    // session.save() runs only after all session fields are set. The BI, storage
                    // and log side effects that follow do not change the session.
                    session.save();
                    // optString yields "" for a missing key. The extra check against the text
                    // "null" also rejects a JSON null rendered as text.
                    String sessionId = response.optString("bi_session_id");
                    if (!TextUtils.isEmpty(sessionId) && !sessionId.equals("null")) {
                        try {
                            // The BI session id is set by calling a private static method by name.
                            // A failure is only printed and does not stop the login.
                            ReflectionUtils.invokePrivateStaticMethod("com.caltanix.sdk.bi.CGSDKBiSession", "createSessionId", new Class[]{String.class}, sessionId);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        LogUtil.terminal(LogUtil.LogType.d, null, logTag, "sessionId:" + CGSDKBiSession.getSessionId());
                    }
                    // Each platform id containing "google-pgs:" has that prefix removed and is
                    // stored under the key "<fpid>_pgs_id". For example, fpid "A" and entry
                    // "google-pgs:123" store "123" under "A_pgs_id". clearSession wipes the same
                    // key.
                    if(response.has("platform_ids")) {
                        JSONArray platform_ids = response.getJSONArray("platform_ids");
                        for (int i = 0; i < platform_ids.length(); i++) {
                            String platformId = platform_ids.getString(i);
                            if (platformId.contains("google-pgs:")) {
                                String pgsId = platformId.replace("google-pgs:", "");
                                LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), String.format("%s_pgs_id", session.getFpid()), pgsId);
                            }
                        }
                    }

                    // created_ts is skipped when it is absent or "0". Otherwise the seconds string
                    // is parsed in base 10 and multiplied by 1000 before it is stored. For
                    // example, "1500" becomes 1,500,000 ms in the saved JSON next to the fpid.
                    if (response.has("created_ts") && !"0".equals(response.getString("created_ts"))) {
                        ContextConstantUtils.getCurrentUser().update(storeKey, session.getSnsId(), session.getEmail(), response.getString("created_ts"));
                        final JSONObject jsonObject1 = new JSONObject();
                        jsonObject1.put("fpid", session.getFpid());
                        jsonObject1.put("created_ts", Long.parseLong(response.getString("created_ts"), 10) * 1000L);
                        LogUtil.terminal(new CGNormalReportLog.Builder(logTag, CGBaseLogBean.ACCOUNT_MODULE)
                                .logLevel(CGLog.LogLevel.d)
                                .logs("created_ts:" + jsonObject1.toString())
                                .build());
                        LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(), "created_ts", jsonObject1.toString());
                    }
                    // isNew is kept past the log calls because the expressFallback branch below
                    // chooses its next step from it.
                    boolean isNew = false ;
                    if (response.has("is_new") && response.getBoolean("is_new")){
                        isNew = true ;
                        LogUtil.terminal(new CGNormalReportLog.Builder(logTag, CGBaseLogBean.ACCOUNT_MODULE)
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.d)
                                .methodName("new_user")
                                .eTag("new_user" + ContextConstantUtils.IS_CHINA)
                                .eventParams(type.getSocialType())
                                .currentState("success")
                                .logs("new_user fpid" + fpid1)
                                .build());
                        CGDataControl.logNewUser(fpid1);
                    } else {
                        LogUtil.terminal(new CGNormalReportLog.Builder(logTag, CGBaseLogBean.ACCOUNT_MODULE)
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.d)
                                .methodName("new_user")
                                .eTag("not_new_user"+ContextConstantUtils.IS_CHINA)
                                .eventParams(type.getSocialType())
                                .currentState("success")
                                .logs("not new_user fpid" + fpid1)
                                .build());
                    }
                    syncSessionKey(session);
                    // Result routing. A login that replaces an active session reports through
                    // completeLogin when cacheFallback is set, clearing the flag, and otherwise
                    // through handleBindOrLoginSuccess. A fresh login either completes normally
                    // or, when expressFallback is set, clears that flag and returns without
                    // completing.
                    if (isLoggedIn) {
                        if (CGAccountGlobalPresenter.getInstance().cacheFallback){
                            LogUtil.terminal(new CGNormalReportLog.Builder(logTag, CGBaseLogBean.ACCOUNT_MODULE)
                                    .logType(CGLog.LogType.rum)
                                    .logLevel(CGLog.LogLevel.d)
                                    .methodName("authenticate")
                                    .eTag("account-login-pgs-callback")
                                    .eventParams(type.getSocialType())
                                    .currentState("success")
                                    .logs("bindNeedLoginCallback onLoginSuccess:"+session.toJsonString())
                                    .build());
                            // This branch returns before the cg_code handling at the end of the
                            // callback, so a cgid auto-login is never started from it.
                            CGAccountGlobalPresenter.getInstance().completeLogin(session);
                            CGAccountGlobalPresenter.getInstance().cacheFallback = false;
                            return;
                        } else {
                            CGAccountGlobalPresenter.getInstance().handleBindOrLoginSuccess(session);
                        }
                    } else {
                        LogUtil.terminal(new CGNormalReportLog.Builder(logTag, CGBaseLogBean.ACCOUNT_MODULE)
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.d)
                                .methodName("authenticate")
                                .eTag("account-login-callback")
                                .eventParams(type.getSocialType())
                                .currentState("success")
                                .logs("login success session:"+session.toJsonString())
                                .build());
                        // With expressFallback set, a new user sets cacheFallback and logs out
                        // with the Googlepgs type. An existing user sets silentLoginSkipped and
                        // calls retryPGSLogin. cacheFallback set here is read and cleared by the
                        // logged-in branches of this method's callbacks.
                        if(CGAccountGlobalPresenter.getInstance().expressFallback){
                            CGAccountGlobalPresenter.getInstance().expressFallback = false;
                            if(isNew){
                                CGAccountGlobalPresenter.getInstance().cacheFallback = true;
                                CGAccountGlobalPresenter.getInstance().logoutWith(CGAccountType.Googlepgs);
                                return;
                            } else {
                                CGAccountGlobalPresenter.getInstance().silentLoginSkipped = true;
                                CGAccountGlobalPresenter.getInstance().retryPGSLogin();
                                return;
                            }
                        } else {
                            CGAccountGlobalPresenter.getInstance().completeLogin(session);
                        }
                    }
                    // When the response has cg_code, platform_ids must be present or a
                    // JSONException is thrown. The first entry containing "cgid:" gives the cgid
                    // with that text removed: ["email:x", "cgid:42"] yields "42". If no entry has
                    // it, null is passed to onCgidAutoLogin.
                    if(response.has("cg_code")){
                        String cg_code = response.getString("cg_code");
                        JSONArray platform_ids = response.getJSONArray("platform_ids");
                        String cgid = null;
                        for (int i = 0; i < platform_ids.length(); i++) {
                            String platformId = platform_ids.getString(i);
                            if (platformId.contains("cgid:")) {
                                cgid = platformId.replace("cgid:", "");
                                break;
                            }
                        }
                        CGAccountGlobalPresenter.getInstance().onCgidAutoLogin(cgid, cg_code, fpid1);
                        return;
                    }
                    return ;
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    LogUtil.terminal(new CGNormalReportLog.Builder(logTag, CGBaseLogBean.ACCOUNT_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.e)
                            .errorCode(CGError.FailedToParseAccountResponse.getErrCode())
                            .methodName("authenticate")
                            .eTag("account-login-callback")
                            .eventParams(type.getSocialType())
                            .logs( "onLoginError error ： " + e.getMessage())
                            .build());
                    if (!isLoggedIn){
                        CGAccountGlobalPresenter.getInstance().failLogin(CGError.FailedToParseAccountResponse);
                    } else {
                        if (CGAccountGlobalPresenter.getInstance().cacheFallback){
                            LogUtil.terminal(new CGNormalReportLog.Builder(logTag, CGBaseLogBean.ACCOUNT_MODULE)
                                    .logType(CGLog.LogType.rum)
                                    .logLevel(CGLog.LogLevel.e)
                                    .errorCode(CGError.FailedToParseAccountResponse.getErrCode())
                                    .methodName("authenticate")
                                    .eTag("account-login-pgs-callback")
                                    .eventParams(type.getSocialType())
                                    .logs( "bindNeedLoginCallback onLoginError error ： " + e.getMessage())
                                    .build());
                            CGAccountGlobalPresenter.getInstance().failLogin(CGError.FailedToParseAccountResponse);
                            CGAccountGlobalPresenter.getInstance().cacheFallback = false;
                        } else {
                            CGAccountGlobalPresenter.getInstance().notifyBindOrLoginFailure(CGError.FailedToParseAccountResponse);
                        }
                    }
                }
            }

            @Override
            public void onError(CGError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder(logTag, CGBaseLogBean.ACCOUNT_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.e)
                        .methodName("authenticate")
                        .eTag("account-login-callback")
                        .eventParams(type.getSocialType())
                        .logs("login error:"+error.toJsonString())
                        .build());
                if (!isLoggedIn){
                    CGAccountGlobalPresenter.getInstance().failLogin(error);
                } else {
                    if (CGAccountGlobalPresenter.getInstance().cacheFallback){
                        LogUtil.terminal(new CGNormalReportLog.Builder(logTag, CGBaseLogBean.ACCOUNT_MODULE)
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.e)
                                .errorCode(CGError.FailedToParseAccountResponse.getErrCode())
                                .methodName("authenticate")
                                .eTag("account-login-pgs-callback")
                                .eventParams(type.getSocialType())
                                .logs( "bindNeedLoginCallback onLoginError error ： " + error.toJsonString())
                                .build());
                        CGAccountGlobalPresenter.getInstance().failLogin(error);
                        CGAccountGlobalPresenter.getInstance().cacheFallback = false;
                        return;
                    } else {
                        CGAccountGlobalPresenter.getInstance().notifyBindOrLoginFailure(error);
                    }
                }
                // An InvalidPlatformToken error for CGAccountType.Google also logs out the whole
                // CGAccount, after the failure has been reported.
                if(CGError.InvalidPlatformToken.getErrCode() == error.getErrCode() && CGAccountType.Google.equals(type)){
                    CGAccount.getInstance().logout();
                }
            }
        });
    }

    /**
     * Binds a credential, or switches to it when isSwitch is true, and reports the outcome only
     * through bind. Before the request it captures whether a session was active and which fpid it
     * had, for the conflict check in the callback.
     */
    @Override
    protected void onBindRequest(final CGAccountType type, final Map<String, String> params,
                                 final CGAccount.tryBind bind, final boolean isSwitch) {
        if (session == null) {
            return;
        }
        final boolean logged = session.isActive();
        final String fpid = session.getFpid();
        try {
            JsonObject jsonObject = (JsonObject) ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.bi.data.CGBiDataMsg", "getBiProperties", null);
            if (jsonObject != null) {
                params.put("bi_data", jsonObject.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        PassportRequests.requestPassport(params, new PassportRequests.PassportCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                LogUtil.terminal(new CGNormalReportLog.Builder(logTag, CGBaseLogBean.ACCOUNT_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("authenticate")
                        .eTag("account-bind-callback")
                        .eventParams(type.getSocialType())
                        .currentState("success")
                        .logs("[caltanix] login:"+response.toString())
                        .build());
                try {
                    // A switch skips the fpid conflict check. It resets the current user, logs a
                    // user logout and ends the login span before the new session is written.
                    if (isSwitch) {
                        if (ContextConstantUtils.getCurrentUser() != null) {
                            ContextConstantUtils.getCurrentUser().reset();
                        }
                        CGDataControl.logUserLogout();
                        CGAccountGlobalPresenter.getInstance().endLoginSpan();
                    } else {
                        // Handle FPID conflict
                        if (logged && response.has("fpid") ) {
                            final String curFpid = fpid;
                            final String newFpid = response.getString("fpid");
                            if (!curFpid.equals(newFpid)) {
                                if (type.getGroup().equals(CGAccountType.Group.Social) && bind == null) {
                                    BaseBundle paramsLogout = new Bundle();
                                    paramsLogout.putString("social_type", type.getSocialType());
                                    CGDataControl.callApi("Social.logout", new Class[]{Bundle.class}, paramsLogout);
                                }
                                // Here the error extra is the bare platform_id, or null when the
                                // map lacks one, rather than the JSON text used in the login path.
                                String platformId = params.containsKey("platform_id") ? params.get("platform_id") : null;
                                CGError error;
                                // Four social types each get their own bound-to-other error here;
                                // every other type gets AccountBoundToOther.
                                switch (type) {
                                    case Facebook: {
                                        error = CGError.FacebookAccountBoundToOther;
                                    }
                                    break;
                                    case Naver: {
                                        error = CGError.NaverAccountBoundToOther;
                                    }
                                    break;
                                    case Google: {
                                        error = CGError.GoogleAccountBoundToOther;
                                    }
                                    break;
                                    case Twitter: {
                                        error = CGError.TwitterAccountBoundToOther;
                                    }
                                    break;
                                    default: {
                                        error = CGError.AccountBoundToOther;
                                    }
                                    break;
                                }
                                error.setExtra(platformId);
                                // The conflicting fpid is written back into the caller's params
                                // map, or "" when it is null. A caller holding the same map can
                                // read which account owns the credential after tryBindError.
                                if (newFpid != null) {
                                    params.put("fpid", newFpid);
                                } else {
                                    params.put("fpid", "");
                                }
                                bind.tryBindError(error);
                                return;
                            }
                        }
                    }
                    // From here the path matches the login success path, except that there is no
                    // Platform or Email_Social branch and no platform_ids storage. For those types
                    // only the common fields below are filled.
                    session.clear();
                    session.setAccountType(type);

                    String storeKey = null;
                    if(type.getGroup().equals(CGAccountType.Group.Social)) {
                        session.setSnsId(params.get("platform_id"));
                        session.setSnsPlatform(type.name());
                        session.setSnsName(params.get("platform_name"));
                        session.setSnsAccessToken(params.get("access_token"));
                        session.setEmail(params.get("platform_email"));
                        storeKey = params.get("social_type");
                    } else if(type.getGroup().equals(CGAccountType.Group.Email)) {
                        session.setEmail(params.get("email"));
                        storeKey = "email";
                    } else if(type.getGroup().equals(CGAccountType.Group.Express)) {
                        if(response.has("email") && !response.isNull("email") &&
                                LibStringUtil.isEmail(response.getString("email"))) {
                            session.setEmail(response.getString("email"));
                        }
                        // Mobile is skipped only when absent or JSON null; an empty string is
                        // still stored.
                        if(response.has("mobile") && !response.isNull("mobile")) {
                            session.setMobile(response.getString("mobile"));
                        }
                        if(response.has("csc") && !TextUtils.isEmpty(response.getString("csc"))) {
                            session.setCsc(response.getString("csc"));
                        }
                    } else if(type.getGroup().equals(CGAccountType.Group.Mobile)) {
                        session.setMobile(params.get("mobile"));
                        session.setCsc(params.get("csc"));
                    }

                    final String fpid1 = response.getString("fpid");
                    session.setFpid(fpid1);
                    ContextConstantUtils.getCurrentUser().setUid(fpid1);
                    session.setSessionKey(response.getString("session_key"));
                    session.setExpireOn(System.currentTimeMillis() / 1000L + response.getLong("session_expire_in"));
                    session.setState(CGSessionBase.State.Active);
                    if (response.has("email") && !response.isNull("email") ) {
                        LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(), "account_email", response.getString("email"));
                    } else {
                        LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(), "account_email");
                    }
                    session.save();
                    String sessionId = response.optString("bi_session_id");
                    if (!TextUtils.isEmpty(sessionId) && !sessionId.equals("null")) {
                        try {
                            ReflectionUtils.invokePrivateStaticMethod("com.caltanix.sdk.bi.CGSDKBiSession", "createSessionId", new Class[]{String.class}, sessionId);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        LogUtil.terminal(LogUtil.LogType.d, null, logTag, "sessionId:" + CGSDKBiSession.getSessionId());
                    }
                    if (response.has("created_ts") && !"0".equals(response.getString("created_ts"))) {
                        ContextConstantUtils.getCurrentUser().update(storeKey, session.getSnsId(), session.getEmail(),
                                response.getString("created_ts"));
                        final JSONObject jsonObject1 = new JSONObject();
                        jsonObject1.put("fpid", session.getFpid());
                        jsonObject1.put("created_ts", Long.parseLong(response.getString("created_ts"), 10) * 1000L);
                        LogUtil.terminal(new CGNormalReportLog.Builder(logTag, CGBaseLogBean.ACCOUNT_MODULE)
                                .logLevel(CGLog.LogLevel.d)
                                .logs("created_ts:" + jsonObject1.toString())
                                .build());
                        LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(), "created_ts", jsonObject1.toString());
                    }

                    if (response.has("is_new") && response.getBoolean("is_new") ){
                        LogUtil.terminal(new CGNormalReportLog.Builder(logTag, CGBaseLogBean.ACCOUNT_MODULE)
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.d)
                                .methodName("authenticate")
                                .eTag("account-bind-callback")
                                .eventParams(type.getSocialType())
                                .currentState("success")
                                .logs("new_user fpid :"+fpid1)
                                .build());
                        CGDataControl.logNewUser(fpid1);
                    } else {
                        LogUtil.terminal(new CGNormalReportLog.Builder(logTag, CGBaseLogBean.ACCOUNT_MODULE)
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.d)
                                .methodName("authenticate")
                                .eTag("account-bind-callback")
                                .eventParams(type.getSocialType())
                                .currentState("success")
                                .logs("not new_user fpid :" + fpid1)
                                .build());
                    }
                    syncSessionKey(session);
                    // tryBindSuccess is called before the cg_code step, so the bind handler sees
                    // the saved session before any cgid auto-login starts.
                    bind.tryBindSuccess(session);
                    if(response.has("cg_code")){
                        String cg_code = response.getString("cg_code");
                        JSONArray platform_ids = response.getJSONArray("platform_ids");
                        String cgid = null;
                        for (int i = 0; i < platform_ids.length(); i++) {
                            String platformId = platform_ids.getString(i);
                            if (platformId.contains("cgid:")) {
                                cgid = platformId.replace("cgid:", "");
                                break;
                            }
                        }
                        CGAccountGlobalPresenter.getInstance().onCgidAutoLogin(cgid, cg_code, fpid1);
                        return;
                    }
                    // Stored cgid info is cleared after a bind of any type other than Cgid, but
                    // only when the response had no cg_code.
                    if(!CGAccountType.Cgid.equals(type)) {
                        CGIdHelper.getInstance().clearCgidInfo();
                    }
                    return ;
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    LogUtil.terminal(new CGNormalReportLog.Builder(logTag, CGBaseLogBean.ACCOUNT_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.e)
                            .methodName("authenticate")
                            .eTag("account-bind-callback")
                            .eventParams(type.getSocialType())
                            .logs( "onLoginError error  =" + e.getMessage())
                            .errorCode(CGError.FailedToParseAccountResponse.getErrCode())
                            .build());
                    bind.tryBindError(CGError.FailedToParseAccountResponse);
                }
            }

            @Override
            public void onError(CGError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder(logTag, CGBaseLogBean.ACCOUNT_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.e)
                        .methodName("authenticate")
                        .eTag("account-bind-callback")
                        .eventParams(type.getSocialType())
                        .logs("login error:"+error.toJsonString())
                        .errorCode(error.getErrCode())
                        .build());
                // The bind handler always gets the error. An invalid platform token on
                // CGAccountType.Google then also resumes login as not logged in.
                bind.tryBindError(error);
                if(CGError.InvalidPlatformToken.getErrCode() == error.getErrCode() && CGAccountType.Google.equals(type)){
                    CGAccountGlobalPresenter.getInstance().resumeLogin(false);
                }
            }

        });
    }

    /**
     * A bind variant that keeps a conflicting result for later use. The inherited responseJson and
     * requestParams are nulled before each request and again on error, and set only on an fpid
     * conflict, so they hold at most the latest conflicting response and its map.
     */
    @Override
    protected void onBindCallback(final CGAccountType type, final Map<String, String> params,
                                  final CGAccount.tryBind bind) {
        if (session == null){
            return;
        }
        final boolean logged = session.isActive();
        final String fpid = session.getFpid();
        try{
            JsonObject jsonObject = (JsonObject) ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.bi.data.CGBiDataMsg", "getBiProperties", null);
            if (jsonObject != null) {
                params.put("bi_data", jsonObject.toString());
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        responseJson = null;
        requestParams = null;
        PassportRequests.requestPassport(params, new PassportRequests.PassportCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                LogUtil.terminal(new CGNormalReportLog.Builder(logTag, CGBaseLogBean.ACCOUNT_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("authenticate")
                        .eTag("account-bind-callback")
                        .eventParams(type.getSocialType())
                        .currentState("success")
                        .logs("[caltanix] login:"+response.toString())
                        .build());
                try {
                    // Handle FPID conflict
                    if (logged && response.has("fpid") ) {
                        final String curFpid = fpid;
                        final String newFpid = response.getString("fpid");
                        if (!curFpid.equals(newFpid)) {
                            responseJson = response;
                            requestParams = params;
                            if (type.getGroup().equals(CGAccountType.Group.Social) && bind == null) {
                                BaseBundle paramsLogout = new Bundle();
                                paramsLogout.putString("social_type", type.getSocialType());
                                CGDataControl.callApi("Social.logout", new Class[]{Bundle.class}, paramsLogout);
                            }
                            String platformId = params.containsKey("platform_id") ? params.get("platform_id") : null;
                            CGError error = CGError.AccountBoundToOther;
                            error.setExtra(platformId);
                            params.put("fpid", newFpid);
                            bind.tryBindError(error);
                            return;
                        }
                    }
                    // JSONExceptions thrown inside onTokenLogin land in the catch below and are
                    // reported as FailedToParseAccountResponse.
                    onTokenLogin(response, type, params, bind);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    LogUtil.terminal(new CGNormalReportLog.Builder(logTag, CGBaseLogBean.ACCOUNT_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.e)
                            .methodName("authenticate")
                            .eTag("account-bind-callback")
                            .eventParams(type.getSocialType())
                            .logs( "onLoginError error  =" + e.getMessage())
                            .errorCode(CGError.FailedToParseAccountResponse.getErrCode())
                            .build());
                    bind.tryBindError(CGError.FailedToParseAccountResponse);
                }
            }

            @Override
            public void onError(CGError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder(logTag, CGBaseLogBean.ACCOUNT_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.e)
                        .methodName("authenticate")
                        .eTag("account-bind-callback")
                        .eventParams(type.getSocialType())
                        .logs("login error:"+error.toJsonString())
                        .errorCode(error.getErrCode())
                        .build());
                responseJson = null;
                bind.tryBindError(error);
                if(CGError.InvalidPlatformToken.getErrCode() == error.getErrCode() && CGAccountType.Google.equals(type)){
                    CGAccountGlobalPresenter.getInstance().resumeLogin(false);
                }
            }
        });
    }

    /**
     * Switches to an account from an already-received response. It does nothing without a bind
     * handler and reports a parse error when the response or params are null. The current user is
     * reset, a logout is logged and the login span ends before onTokenLogin writes the new
     * session.
     */
    @Override
    protected void onLoginResponse(CGAccountType type, Map<String, String> params, JSONObject response, CGAccount.tryBind bind){
        if (bind == null){
            return;
        }
        if (response == null || params == null){
            bind.tryBindError(CGError.FailedToParseAccountResponse);
            return;
        }
        try {
            LogUtil.terminal(new CGNormalReportLog.Builder(logTag, CGBaseLogBean.ACCOUNT_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .methodName("changeSession")
                    .logs("changeSession start " + params)
                    .build());

            if (ContextConstantUtils.getCurrentUser() != null) {
                ContextConstantUtils.getCurrentUser().reset();
            }
            CGDataControl.logUserLogout();
            CGAccountGlobalPresenter.getInstance().endLoginSpan();

            onTokenLogin(response, type, params, bind);
        }
        catch (JSONException e) {
            e.printStackTrace();
            LogUtil.terminal(new CGNormalReportLog.Builder(logTag, CGBaseLogBean.ACCOUNT_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.e)
                    .methodName("changeSession")
                    .eventParams(type.getSocialType())
                    .logs( "onLoginError error  =" + e.getMessage())
                    .errorCode(CGError.FailedToParseAccountResponse.getErrCode())
                    .build());
            bind.tryBindError(CGError.FailedToParseAccountResponse);
        }
    }

    /**
     * Signs out a social provider when the session's type is social, wipes the stored pgs id,
     * "conflict_pgs_id" and "CG_custom_guid", then clears the session.
     */
    @Override
    public void clearSession() {
        if (session == null){
            return;
        }
        CGAccountType type = session.getAccountType();
        if (type.getGroup().equals(CGAccountType.Group.Social)) {
            BaseBundle paramsLogout = new Bundle();
            paramsLogout.putString("social_type", type.getSocialType());
            CGDataControl.callApi("Social.logout", new Class[] {Bundle.class}, paramsLogout);
        }
        // The "<fpid>_pgs_id" key must be wiped before session.clear(), because the fpid it is
        // built from is read from the session.
        LocalStorageUtils.wipe(ContextConstantUtils.getActiveContext(), String.format("%s_pgs_id",session.getFpid()));
        LocalStorageUtils.wipe(ContextConstantUtils.getActiveContext(), "conflict_pgs_id");
        LocalStorageUtils.wipe(ContextConstantUtils.getActiveContext(), "CG_custom_guid");
        session.clear();
    }

    /**
     * Adds "bi_data" to the request map. Unlike the other call sites, a failure is reported as an
     * error log tagged with the account type's social platform, and the map is left without the
     * key.
     */
    @Override
    public void onTokenRequest(Map<String, String> params, CGAccountType accountType) {
        try {
            JsonObject jsonObject = (JsonObject) ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.bi.data.CGBiDataMsg", "getBiProperties", null);
            if (jsonObject != null) {
                params.put("bi_data", jsonObject.toString());
            }
        } catch (Exception e) {
            LogUtil.terminal(new CGNormalReportLog.Builder(logTag, CGBaseLogBean.ACCOUNT_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.e)
                    .methodName("injectBiData")
                    .eventParams(accountType.getSocialPlatform())
                    .logs("bi inject error:"+e.getMessage())
                    .build());
        }

    }

    /**
     * Chooses how a stored session is resumed. An expiry of zero or less counts as no usable
     * session: the state becomes Opened and login resumes as not logged in, without a network
     * call. Otherwise the server is asked through checkSession when checking is enabled, or the
     * local isActive() value is trusted.
     */
    @Override
    protected void onSessionReset(){
        if (session == null){
            return;
        }
        if (session.getExpireOn() <= 0) {
            session.setState(CGSessionBase.State.Opened);
            CGAccountGlobalPresenter.getInstance().resumeLogin(false);
            return;
        }
        if (CGAccountGlobalPresenter.getInstance().isCheckSessionEnabled()){
            checkSession();
        }else{
            CGAccountGlobalPresenter.getInstance().resumeLogin(session.isActive());
        }
    }

    /**
     * Shared session writer for onBindCallback and onLoginResponse. It clears and refills the
     * session, saves it, updates storage and BI state, and then calls bind.tryBindSuccess. JSON
     * errors are thrown to the caller, which reports FailedToParseAccountResponse.
     */
    @Override
    protected void onTokenLogin(JSONObject response, CGAccountType type,
                                   Map<String, String> params,
                                   CGAccount.tryBind bind) throws JSONException {
        session.clear();
        session.setAccountType(type);

        String strKey = null;
        if(type.getGroup().equals(CGAccountType.Group.Social)) {
            session.setSnsId(params.get("platform_id"));
            session.setSnsPlatform(type.name());
            session.setSnsName(params.get("platform_name"));
            session.setSnsAccessToken(params.get("access_token"));
            session.setEmail(params.get("platform_email"));

            strKey = params.get("social_type");

        } else if(type.getGroup().equals(CGAccountType.Group.Email)) {
            session.setEmail(params.get("email"));
            strKey = "email";

        } else if(type.getGroup().equals(CGAccountType.Group.Express)) {
            if(response.has("email") && !response.isNull("email") &&
                    LibStringUtil.isEmail(response.getString("email"))) {
                session.setEmail(response.getString("email"));
            }
            if(response.has("mobile") && !response.isNull("mobile")) {
                session.setMobile(response.getString("mobile"));
            }
            if(response.has("csc") && !TextUtils.isEmpty(response.getString("csc"))) {
                session.setCsc(response.getString("csc"));
            }
        } else if(type.getGroup().equals(CGAccountType.Group.Mobile)) {
            session.setMobile(params.get("mobile"));
            session.setCsc(params.get("csc"));
        } else if (CGAccountType.Email_Social.equals(type)) {
            // For Email_Social, strKey is the social platform, used both to look up the social
            // detail and later as the key given to getCurrentUser().update.
            strKey = type.getSocialPlatform();
            Map<String, SessionSocialDetail> socialDetailList = getSocialDetails(response);
            SessionSocialDetail socialDetail = socialDetailList.get(strKey);
            if (socialDetail != null) {
                session.setSnsId(socialDetail.social_id);
                session.setSnsName(socialDetail.nick_name);
            }
        }

        // A missing fpid, session_key or session_expire_in throws after session.clear() has
        // already run, and the session is not saved.
        final String fpid = response.getString("fpid");
        session.setFpid(fpid);
        ContextConstantUtils.getCurrentUser().setUid(fpid);
        session.setSessionKey(response.getString("session_key"));
        session.setExpireOn(System.currentTimeMillis() / 1000L + response.getLong("session_expire_in"));
        session.setState(CGSessionBase.State.Active);

        if(response.has("email") && !response.isNull("email") ) {
            LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(), "account_email", response.getString("email"));
        } else {
            LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(), "account_email");
        }

        session.save();
        String sessionId = response.optString("bi_session_id");
        if (!TextUtils.isEmpty(sessionId) && !sessionId.equals("null")) {
            try {
                ReflectionUtils.invokePrivateStaticMethod("com.caltanix.sdk.bi.CGSDKBiSession", "createSessionId", new Class[]{String.class}, sessionId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            LogUtil.terminal(LogUtil.LogType.d, null, logTag, "sessionId:" + CGSDKBiSession.getSessionId());
        }
        if(response.has("created_ts") && !"0".equals(response.getString("created_ts"))) {
            ContextConstantUtils.getCurrentUser().update(strKey, session.getSnsId(), session.getEmail(), response.getString("created_ts"));
            final JSONObject jsonObject1 = new JSONObject();
            jsonObject1.put("fpid", session.getFpid());
            jsonObject1.put("created_ts", Long.parseLong(response.getString("created_ts"), 10) * 1000L);
            LogUtil.terminal(new CGNormalReportLog.Builder(logTag, CGBaseLogBean.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("created_ts:" + jsonObject1.toString())
                    .build());
            LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(), "created_ts", jsonObject1.toString());
        }
        if (response.has("is_new") && response.getBoolean("is_new") ) {
            LogUtil.terminal(new CGNormalReportLog.Builder(logTag, CGBaseLogBean.ACCOUNT_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .methodName("authenticate")
                    .eTag("account-bind-callback")
                    .eventParams(type.getSocialType())
                    .currentState("success")
                    .logs("new_user fpid :" + fpid)
                    .build());
            CGDataControl.logNewUser(fpid);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(logTag, CGBaseLogBean.ACCOUNT_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .methodName("authenticate")
                    .eTag("account-bind-callback")
                    .eventParams(type.getSocialType())
                    .currentState("success")
                    .logs("not new_user fpid :" + fpid)
                    .build());
        }
        syncSessionKey(session);
        bind.tryBindSuccess(session);
        // As in the other paths, cg_code requires platform_ids, and the first "cgid:" entry
        // becomes the cgid, or null if none exists.
        if(response.has("cg_code")){
            String cg_code = response.getString("cg_code");
            JSONArray platform_ids = response.getJSONArray("platform_ids");
            String cgid = null;
            for (int i = 0; i < platform_ids.length(); i++) {
                String platformId = platform_ids.getString(i);
                if (platformId.contains("cgid:")) {
                    cgid = platformId.replace("cgid:", "");
                    break;
                }
            }
            CGAccountGlobalPresenter.getInstance().onCgidAutoLogin(cgid, cg_code, fpid);
            return;
        }
        if(!CGAccountType.Cgid.equals(type)) {
            CGIdHelper.getInstance().clearCgidInfo();
        }
    }

    /**
     * Merges profile data from a social sign-in into the current session, but only when the
     * reported user matches the session's sns id. The email and name are changed in memory only;
     * there is no save call here.
     */
    @Override
    protected void onSessionSaved(JSONObject info){
        if (session == null){
            return;
        }
        CGAccountType accountType = session.getAccountType();
        LogUtil.terminal(new CGNormalReportLog.Builder(logTag, CGBaseLogBean.ACCOUNT_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName("login")
                .eTag("account-login-callback")
                .eventParams(accountType.getSocialType())
                .currentState("success")
                .logs("Social Login Success user.toJson = "+info.toString())
                .build());


        try {
            // The expected sns id is "<socialPlatform>:<uid>". For a platform "x" and uid "9" the
            // session's sns id must be exactly "x:9", or the method returns without changing
            // anything. A missing uid throws and is only logged.
            String platform_id = String.format("%s:%s", accountType.getSocialPlatform(), info.getString("uid"));
            if (!platform_id.equals(session.getSnsId())) return;

            if (info.has("email")) {
                session.setEmail(info.getString("email"));
            }
            if (info.has("name")) {
                session.setSnsName(info.getString("name"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            LogUtil.terminal(new CGNormalReportLog.Builder(logTag, CGBaseLogBean.ACCOUNT_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.m)
                    .methodName("login")
                    .eTag("account-login-callback")
                    .eventParams(accountType.getSocialType())
                    .errorCode(CGError.ErrorUnspecific.getErrCode())
                    .logs( "Social Login error ： " + e.getMessage())
                    .build());
        }
    }

    /**
     * Entry point for a bind or switch reported through a CGResultCallback. The active flag and
     * fpid are captured before the request, BI data is added through onTokenRequest, and the
     * passport result goes to handleAuthResult or handleLoginError.
     */
    @Override
    protected void onRequestResult(final boolean isSwitch, final CGAccountType type,
                                                 final Map<String, String> map,
                                                 final CGResultCallback<JSONObject> callback){
        if (session == null) {
            return;
        }
        final boolean logged = session.isActive();
        final String fpid = session.getFpid();
        onTokenRequest(map, type);
        LogUtil.terminal(new CGNormalReportLog.Builder(logTag, CGBaseLogBean.ACCOUNT_MODULE)
                .subModule(CGBaseLogBean.GLOBAL_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logType(CGLog.LogType.rum)
                .methodName("tryBindOrSwitchAccount")
                .logs(String.format("tryBindOrSwitchAccount isSwitch:%s, parameters:%s", isSwitch, map))
                .build());
        PassportRequests.requestPassport(map, new PassportRequests.PassportCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                handleAuthResult(isSwitch, type, map, callback, response, logged, fpid);
            }

            @Override
            public void onError(CGError error) {
                handleLoginError(type, callback, error);
            }
        });
    }

    /**
     * Sends a bindGooglePgs request with the player id, game id and the current session's fpid. A
     * null or empty nickname or email is sent as "". Success and failure are only logged and
     * change no session state.
     */
    @Override
    protected void onCredentialsSaved(String userId, String nickName, String snsEmail){
        LogUtil.terminal(new CGNormalReportLog.Builder(logTag, CGBaseLogBean.ACCOUNT_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName("login")
                .eTag("account-login-callback")
                .errorCode(CGError.ErrorUnspecific.getErrCode())
                .logs("Social updateGooglePGS  playerId： "+userId)
                .build());
        Map<String, String> map = new HashMap<String, String>();
        map.put("method", "bindGooglePgs");
        map.put("game_id", ContextConstantUtils.getGameId());
        map.put("player_id", userId);
        map.put("platform_name", TextUtils.isEmpty(nickName)? "" : nickName);
        map.put("platform_email", TextUtils.isEmpty(snsEmail)? "" : snsEmail);
        map.put("fpid", CGLoginSession.getInstance().getFpid());

        // The JSON copy of the map is made before sending; both callbacks log it as their event
        // parameters.
        final JSONObject mapJson = new JSONObject(map);
        PassportRequests.requestPassport(map, new PassportRequests.PassportCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                LogUtil.terminal(new CGNormalReportLog.Builder(logTag, CGBaseLogBean.ACCOUNT_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("login")
                        .eTag("account-login-callback")
                        .eventParams(mapJson.toString())
                        .logs("Social updateGooglePGS  onSuccess： "+response.toString())
                        .build());
            }

            @Override
            public void onError(CGError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder(logTag, CGBaseLogBean.ACCOUNT_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("login")
                        .eTag("account-login-callback")
                        .eventParams(mapJson.toString())
                        .errorCode(CGError.ErrorUnspecific.getErrCode())
                        .logs("Social updateGooglePGS  onError： " + error.toJsonString())
                        .build());
            }
        });
    }

    /**
     * Post-save steps for the switch path, in order: BI session id, created_ts, new-user log, then
     * session-key sync. It relies on applySession having run first, because saveCreatedTs reads
     * the session's account type, sns id, email and fpid.
     */
    private void afterLogin(JSONObject response, Map<String, String> params) throws JSONException {
        handleBiSessionId(response);
        saveCreatedTs(response, params);
        logNewUser(response);
        syncSessionKey(session);
    }

    /**
     * Gives the account key stored with created_ts. Social uses the request's social_type;
     * Social_Daldazo, Email, Express and Mobile use fixed keys; any other group uses the
     * lower-cased type name, so a type named Cgid yields "cgid". Locale.ROOT keeps that
     * lower-casing independent of the device locale.
     */
    private String resolveAccountKey(CGAccountType type, Map<String, String> map) {
        switch (type.getGroup()) {
            case Social:
                return map.get("social_type");
            case Social_Daldazo:
                return "daldazo";
            case Email:
                return "email";
            case Express:
                return "express";
            case Mobile:
                return "mobile";
            default:
                return type.name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Fills the session from params and the response, then saves it. It does not clear the session
     * first, so callers that need a clean session clear it themselves. Social_Daldazo is filled like
     * Social. Other groups get only the common fields.
     */
    private void applySession(CGAccountType type, Map<String, String> params,
                              JSONObject response) throws JSONException {
        switch (type.getGroup()) {
            case Social:
            case Social_Daldazo:
                applySocialFields(type, params);
                break;
            case Email:
                session.setEmail(params.get("email"));
                break;
            case Express:
                applyExpressFields(response);
                break;
            case Mobile:
                session.setMobile(params.get("mobile"));
                session.setCsc(params.get("csc"));
                break;
            default:
                break;
        }
        // Common fields are written after the group-specific ones. Here the uid on the current
        // user is set after the session state, in contrast with the inline login paths, which set
        // it before the session key.
        final String fpid = response.getString("fpid");
        session.setFpid(fpid);
        session.setSessionKey(response.getString("session_key"));
        session.setExpireOn(System.currentTimeMillis() / 1000L + response.getLong("session_expire_in"));
        session.setState(CGSessionBase.State.Active);
        ContextConstantUtils.getCurrentUser().setUid(fpid);

        if (response.has("email") && !response.isNull("email")) {
            LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(),
                    "account_email", response.getString("email"));
        } else {
            LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(), "account_email");
        }
        session.save();
    }

    private void applyExpressFields(JSONObject response) throws JSONException {
        // The email key comes from the string table. Its value is used only if it passes
        // LibStringUtil.isEmail.
        final String key = StringTable.get(15);
        if (response.has(key) && LibStringUtil.isEmail(response.getString(key))) {
            session.setEmail(response.getString(key));
        }
        // Mobile is stored whenever the key exists, with no empty or null check. csc still
        // requires a non-empty string.
        if (response.has("mobile")) {
            session.setMobile(response.getString("mobile"));
        }
        if (response.has("csc") && !TextUtils.isEmpty(response.getString("csc"))) {
            session.setCsc(response.getString("csc"));
        }
    }

    /**
     * Skipped when created_ts is absent or "0". Otherwise the account key from resolveAccountKey,
     * the sns id, the email and the raw timestamp go to the current user, and a JSON record of
     * fpid and created_ts in milliseconds (seconds × 1000) is saved locally under "created_ts".
     */
    private void saveCreatedTs(JSONObject response, Map<String, String> params) throws JSONException {
        if (!response.has("created_ts") || "0".equals(response.getString("created_ts"))) {
            return;
        }
        String strKey = resolveAccountKey(session.getAccountType(), params);
        ContextConstantUtils.getCurrentUser().update(strKey, session.getSnsId(),
                session.getEmail(), response.getString("created_ts"));
        final JSONObject jsonObject1 = new JSONObject();
        jsonObject1.put("fpid", session.getFpid());
        jsonObject1.put("created_ts", Long.parseLong(response.getString("created_ts"), 10) * 1000L);
        LogUtil.terminal(new CGNormalReportLog.Builder(logTag, CGBaseLogBean.ACCOUNT_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .logs("created_ts:" + jsonObject1.toString())
                .build());
        LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(), "created_ts", jsonObject1.toString());
    }

    /**
     * Builds social details from "platform:id" strings. "x:7" becomes platform "x" with id "7";
     * empty entries and entries without a colon are skipped. With extra colons, "x:7:8" keeps only
     * "7". A repeated platform overwrites the earlier entry, and nick_name is never set here.
     */
    private void parsePlatformIds(JSONArray array, Map<String, SessionSocialDetail> map) {
        if (array == null) return;
        for (int i = 0; i < array.length(); i++) {
            String platformId = array.optString(i);
            if (TextUtils.isEmpty(platformId)) continue;
            String[] split = platformId.split(":");
            if (split.length < 2) continue;
            SessionSocialDetail social = new SessionSocialDetail();
            social.social_platform = split[0];
            social.social_id = split[1];
            map.put(social.social_platform, social);
        }
    }

    /**
     * Each array element is expected to be an object with a platform key mapping to an object.
     * From {"x":{"nick_name":"N","social_id":"1"}}, only the first key the iterator returns is
     * read. Missing nick_name or social_id become "", and an empty platform key is not stored. A
     * later entry for the same platform overwrites an earlier one.
     */
    private void parseSocialDetails(JSONArray array, Map<String, SessionSocialDetail> map) {
        if (array == null) return;
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            if (obj == null) continue;
            Iterator<String> it = obj.keys();
            if (!it.hasNext()) continue;
            String key = it.next();
            JSONObject object = obj.optJSONObject(key);
            if (object == null) continue;
            SessionSocialDetail social = new SessionSocialDetail();
            social.social_platform = key;
            social.nick_name = object.optString("nick_name");
            social.social_id = object.optString("social_id");
            if (!TextUtils.isEmpty(social.social_platform)) {
                map.put(social.social_platform, social);
            }
        }
    }

    /**
     * Resets the current user if one exists, clears the session, then logs the user logout. It
     * does not call session.save().
     */
    private void logoutCurrentUser() {
        if (ContextConstantUtils.getCurrentUser() != null) {
            ContextConstantUtils.getCurrentUser().reset();
        }
        session.clear();
        CGDataControl.logUserLogout();
    }

    /**
     * Copies the sns id, name, access token and email from the request map and uses the account
     * type's enum name as the sns platform. Keys missing from the map set whatever the map returns
     * for them.
     */
    private void applySocialFields(CGAccountType type, Map<String, String> params) {
        session.setSnsId(params.get("platform_id"));
        session.setSnsPlatform(type.name());
        session.setSnsName(params.get("platform_name"));
        session.setSnsAccessToken(params.get("access_token"));
        session.setEmail(params.get("platform_email"));
    }

    /**
     * fpid is read before is_new is checked, so a response without fpid throws here even when it
     * has no is_new flag.
     */
    private void logNewUser(JSONObject response) throws JSONException {
        final String fpid = response.getString("fpid");
        if (response.has("is_new") && response.getBoolean("is_new")) {
            LogUtil.terminal(new CGNormalReportLog.Builder(logTag, CGBaseLogBean.ACCOUNT_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .methodName("handleNewUser")
                    .logs("new_user fpid :" + fpid)
                    .build());
            CGDataControl.logNewUser(fpid);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(logTag, CGBaseLogBean.ACCOUNT_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .methodName("handleNewUser")
                    .logs("not new_user fpid :" + fpid)
                    .build());
        }
    }

    /**
     * Returns early for an empty id or one equal to a fixed table string. Otherwise it sets the BI
     * session id through a private static method called by name, prints any failure, and logs the
     * resulting id either way.
     */
    private void handleBiSessionId(JSONObject response) {
        final String sessionId = response.optString("bi_session_id");
        if (TextUtils.isEmpty(sessionId) || sessionId.equals(StringTable.get(755))) {
            return;
        }
        try {
            ReflectionUtils.invokePrivateStaticMethod("com.caltanix.sdk.bi.CGSDKBiSession",
                    "createSessionId", new Class[]{String.class}, sessionId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtil.terminal(LogUtil.LogType.d, null, logTag, "sessionId:" + CGSDKBiSession.getSessionId());
    }

    /**
     * On a switch, the old user is logged out and the session cleared, the login span ended, and
     * the account type set before applySession. saveCreatedTs reads that type from the session,
     * and applySession does not set it. A non-switch goes to the bind-result check, and any
     * JSONException becomes a parse failure on the callback.
     */
    private void handleAuthResult(boolean isSwitch, CGAccountType type, Map<String, String> params,
                                  CGResultCallback<JSONObject> callback, JSONObject response,
                                  boolean logged, String fpid) {
        logLoginSuccess(type, response);
        try {
            if(isSwitch) {
                logoutCurrentUser();
                CGAccountGlobalPresenter.getInstance().endLoginSpan();
                session.setAccountType(type);
                applySession(type, params, response);
                afterLogin(response, params);
                // A cg_code in the response starts the cgid auto-login before callback.onSuccess
                // runs; without one, cgid info is cleared unless the type is Cgid.
                handleCgidBinding(type, response);
                callback.onSuccess(response);
            } else {
                handleTryBindResult(type, params, callback, response, logged, fpid);
            }
        } catch (JSONException e) {
            handleParseError(type, callback, e);
        }
    }

    private void logLoginSuccess(CGAccountType type, JSONObject response) {
        LogUtil.terminal(new CGNormalReportLog.Builder(logTag, CGBaseLogBean.ACCOUNT_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName("tryBind")
                .eTag("logSuccess")
                .eventParams(type.getSocialType())
                .currentState("success")
                .logs("[caltanix] login:"+response.toString())
                .build());
    }

    /**
     * Logs the parse failure with its message and reports FailedToParseAccountResponse to the
     * callback. The session is left in whatever state the failed step reached.
     */
    private void handleParseError(CGAccountType type, CGResultCallback<JSONObject> callback,
                                  JSONException e) {
        LogUtil.terminal(new CGNormalReportLog.Builder(logTag, CGBaseLogBean.ACCOUNT_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.e)
                .methodName("authenticate")
                .eventParams(type.getSocialType())
                .errorCode(CGError.FailedToParseAccountResponse.getErrCode())
                .logs("parse error:"+e.getMessage())
                .build());
        callback.onFailed(CGError.FailedToParseAccountResponse);
    }

    /**
     * The login-resume step for an invalid platform token on CGAccountType.Google runs before the
     * callback receives the error.
     */
    private void handleLoginError(CGAccountType type, CGResultCallback<JSONObject> callback, CGError error) {
        LogUtil.terminal(new CGNormalReportLog.Builder(logTag, CGBaseLogBean.ACCOUNT_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.e)
                .methodName("authenticate")
                .eventParams(type.getSocialType())
                .errorCode(error.getErrCode())
                .logs("login error:"+error.toJsonString())
                .build());
        if(CGError.InvalidPlatformToken.getErrCode() == error.getErrCode() && CGAccountType.Google.equals(type)){
            CGAccountGlobalPresenter.getInstance().resumeLogin(false);
        }
        callback.onFailed(error);
    }

    /**
     * Same cgid extraction as the inline paths, except the fpid is read from the session, so it
     * must run after applySession has stored it.
     */
    private void handleCgidBinding(CGAccountType type, JSONObject response) throws JSONException {
        if(response.has("cg_code")){
            String cg_code = response.getString("cg_code");
            JSONArray platform_ids = response.getJSONArray("platform_ids");
            String cgid = null;
            for (int i = 0; i < platform_ids.length(); i++) {
                String platformId = platform_ids.getString(i);
                if (platformId.contains("cgid:")) {
                    cgid = platformId.replace("cgid:", "");
                    break;
                }
            }
            CGAccountGlobalPresenter.getInstance().onCgidAutoLogin(cgid, cg_code, session.getFpid());
            return;
        }
        if(!CGAccountType.Cgid.equals(type)) {
            CGIdHelper.getInstance().clearCgidInfo();
        }
    }

    /**
     * A bind conflict, meaning an active session and a different returned fpid, yields
     * AccountBoundToOther carrying the platform_id and leaves the session untouched. Otherwise
     * applySession writes and saves the session and the callback gets the raw response. A null
     * callback is tolerated in both branches. No BI session, created_ts, new-user or session-key
     * step runs here.
     */
    private void handleTryBindResult(CGAccountType type, Map<String, String> params,
                                     CGResultCallback<JSONObject> callback,
                                     JSONObject response, boolean logged, String fpid) throws JSONException {
        if(logged && response.has("fpid") && !fpid.equals(response.getString("fpid"))) {
            String platformId = params.containsKey("platform_id") ? params.get("platform_id") : null;
            CGError error = CGError.AccountBoundToOther;
            error.setExtra(platformId);

            LogUtil.terminal(new CGNormalReportLog.Builder(logTag, CGBaseLogBean.ACCOUNT_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.e)
                    .methodName("tryBind")
                    .eTag("logError")
                    .errorCode(error.getErrCode())
                    .eventParams(type.getSocialType())
                    .currentState("error")
                    .logs("[caltanix] login AccountBoundToOther Error:"+response)
                    .build());
            if(callback != null) {
                callback.onFailed(error);
            }
            return;
        }
        LogUtil.terminal(new CGNormalReportLog.Builder(logTag, CGBaseLogBean.ACCOUNT_MODULE)
                .logType(CGLog.LogType.rum)
                .methodName("tryBind")
                .eventParams(type.getSocialType())
                .logs("[caltanix] login success :"+response.toString())
                .build());
        applySession(type, params, response);

        if(callback != null) {
            callback.onSuccess(response);
        }
    }

    /**
     * Never returns null. A null response gives an empty map. When "social_detail" is present it
     * is the only source, even if its array is empty or unreadable, and "platform_ids" is read
     * only when it is absent.
     */
    protected Map<String, SessionSocialDetail> getSocialDetails(JSONObject response) {
        Map<String, SessionSocialDetail> list = new HashMap<>();
        if (response == null){
            return list;
        }
        if (response.has("social_detail")) {
            parseSocialDetails(response.optJSONArray("social_detail"), list);
        } else {
            parsePlatformIds(response.optJSONArray("platform_ids"), list);
        }
        return list;
    }

    /**
     * Asks the passport endpoint to validate the stored session key. The session stays only if the
     * server returns the same fpid; a mismatch or missing fpid clears it, and a parse failure both
     * marks it Opened and clears it. A request error marks it Opened but keeps the stored data.
     * Each outcome ends in resumeLogin with whether the user counts as logged in.
     */
    protected void checkSession() {
        if (session == null) return;
        final Map<String, String> params = new HashMap<String, String>();
        params.put("method", "check_session");
        params.put("session_key", session.getSessionKey());
        final CGAccountType accountType = session.getAccountType();
        PassportRequests.requestPassportWithEndpoint(params, true, new PassportRequests.PassportCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                LogUtil.terminal(new CGNormalReportLog.Builder(logTag, CGBaseLogBean.ACCOUNT_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("checkSessionToNet")
                        .eTag("check_session")
                        .eventParams(accountType != null ? accountType.getSocialType() : null)
                        .logs("session check："+response.toString())
                        .build());
                try {
                    if (response.has("fpid") && response.getString("fpid").equals(session.getFpid())) {
                        // For social accounts a matching fpid is not enough. The social side is
                        // asked through "Social.isUserLoggedIn", and its boolean result decides
                        // Active with resumeLogin(true) or Opened with resumeLogin(false).
                        // Non-social accounts become Active directly.
                        if (accountType != null && CGAccountType.Group.Social.equals(accountType.getGroup())) {
                            BaseBundle paramsExpired = new Bundle();
                            paramsExpired.putString("social_type", accountType.getSocialType());
                            boolean loggedIn = (Boolean) CGDataControl.callApi("Social.isUserLoggedIn", new Class[]{Bundle.class}, paramsExpired);
                            if (loggedIn) {
                                session.setState(CGSessionBase.State.Active);
                                CGAccountGlobalPresenter.getInstance().resumeLogin(true);
                                return;
                            } else {
                                session.setState(CGSessionBase.State.Opened);
                                LogUtil.terminal(new CGNormalReportLog.Builder(logTag, CGBaseLogBean.ACCOUNT_MODULE)
                                        .logType(CGLog.LogType.rum)
                                        .logLevel(CGLog.LogLevel.d)
                                        .methodName("checkSessionToNet")
                                        .eTag("check_session")
                                        .eventParams(accountType != null ? accountType.getSocialType() : null)
                                        .logs("Social session expired")
                                        .build());
                                CGAccountGlobalPresenter.getInstance().resumeLogin(false);
                                return;
                            }
                        }
                        session.setState(CGSessionBase.State.Active);
                        CGAccountGlobalPresenter.getInstance().resumeLogin(true);
                        return;
                    }
                    // Reached when the response has no fpid or a different one: the stored session
                    // is discarded and login resumes as not logged in.
                    session.clear();
                    CGAccountGlobalPresenter.getInstance().resumeLogin(false);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    session.setState(CGSessionBase.State.Opened);
                    session.clear();
                    CGAccountGlobalPresenter.getInstance().resumeLogin(false);
                }
            }

            @Override
            public void onError(CGError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder(logTag, CGBaseLogBean.ACCOUNT_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.e)
                        .methodName("checkSessionToNet")
                        .eTag("check_session")
                        .errorCode(error.getErrCode())
                        .logs("session check error："+error.toJsonString())
                        .build());
                // On a request error the session is only marked Opened, not cleared, so its stored
                // fields remain for a later check.
                session.setState(CGSessionBase.State.Opened);
                CGAccountGlobalPresenter.getInstance().resumeLogin(false);
            }
        });
    }
}
