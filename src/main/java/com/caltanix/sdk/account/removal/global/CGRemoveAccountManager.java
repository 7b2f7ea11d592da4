/*
 * Runs the account-removal flow for the signed-in user. It queries the removal status, narrows the
 * requested social account types to those that are both verifiable and bound, and verifies
 * identity, either directly for Express or by a social login followed by a checkSnsToken request.
 * It can also request an email code, submit removeUser, and cancel a pending removal with
 * cancelRemove. Removal state lives in static fields (statusCode, generalStatus, detailInfo) that
 * are mirrored to local storage under "remove_status_code" and "remove_status_code_general". Call
 * order matters: requestAvailableSocialList fills the list that the email-code and identity checks
 * consult, removeAccount needs a saved status of Normal, and revoke needs a saved status of
 * Removing.
 */
package com.caltanix.sdk.account.removal.global;

import common.strings.StringTable;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Patterns;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.CGResultCallback;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.AccountErrors;
import com.caltanix.sdk.account.PassportRequests;
import com.caltanix.sdk.account.CGAccount;
import com.caltanix.sdk.account.CGAccountGlobalPresenter;
import com.caltanix.sdk.account.CGAccountType;
import com.caltanix.sdk.account.CGSessionBase;
import com.caltanix.sdk.account.bean.CGSUserCenterConfig;
import com.caltanix.sdk.account.removal.CGAccountRemoveGeneralStatus;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

import accountremoval.AccountRemoveCallback;
import accountremoval.EmailCodeInfo;
import accountremoval.IdentityInfo;
import accountremoval.RemovalResult;
import accountremoval.RemovalTiming;
import account.DeleteAccountResponse;
import account.VerifyCallback;

/**
 * Singleton reached through getInstance; network results arrive on request callbacks and are
 * forwarded to the AccountRemoveCallback through notify methods that post to the main thread.
 */
public class CGRemoveAccountManager {

    /**
     * Static and shared by every caller. It is updated by saveRemoveStatus,
     * handleRemoveUserGlobal, saveRemoveUserStatus and resetStatus, and read back when building
     * callback results.
     */
    public static CGAccountRemoveGeneralStatus generalStatus = CGAccountRemoveGeneralStatus.Unknown;

    /**
     * The value -99 is paired with Unknown throughout this class whenever no server code is known,
     * including as the optInt fallback for missing keys.
     */
    public static int statusCode = -99;

    /**
     * Replaced by a new object in parseDetailInfo and updateDetailInfo, but reset in place by
     * clearDetailInfo, so a reference obtained earlier from getDetailInfo may or may not track
     * later changes.
     */
    public static RemovalTiming detailInfo = new RemovalTiming();

    /**
     * Bound to the main looper when the class loads, so every notify method delivers on the UI
     * thread whatever thread the network callback used.
     */
    public static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Each notify method reads this twice: once before posting and again inside the posted
     * runnable. Clearing it with setCallback(null) between the post and the run therefore
     * suppresses the call.
     */
    private AccountRemoveCallback callback;
    public VerifyCallback verifyCallback;

    /**
     * Starts empty and is replaced by requestAvailableSocialList and nulled by reset. While it is
     * null or empty, verifyUserIdentity accepts Express but rejects every other type, and
     * requestEmailVerificationCode rejects every request.
     */
    private List<CGAccountType> availableSocialList = new ArrayList<>();
    private CGSUserCenterConfig userCenterConfig = new CGSUserCenterConfig();

    /**
     * Private so the only instance is the one held by InstanceHolder.
     */
    private CGRemoveAccountManager() {
    }

    /**
     * Maps server type strings to enum values and keeps their order and any duplicates. Empty
     * strings and strings for which fromString returns null are skipped, and a null or empty input
     * yields a new empty list rather than null.
     */
    private List<CGAccountType> parseAccountTypes(List<String> types) {
        List<CGAccountType> accountTypes = new ArrayList<>();
        if (types == null || types.size() == 0) {
            return accountTypes;
        }

        for (String type : types) {
            if (TextUtils.isEmpty(type)) {
                continue;
            }
            CGAccountType accountType = CGAccountType.fromString(type);
            if (null != accountType) {
                accountTypes.add(accountType);
            }
        }
        return accountTypes;
    }

    /**
     * Reads the flat keys of a cancelRemove response. Only keys that are present update the static
     * field and its stored copy; an absent key leaves both the previous value in memory and the
     * previous stored value untouched.
     */
    private void saveRemoveStatus(JSONObject data) {
        if (data.has("remove_status_code")) {
            int code = data.optInt("remove_status_code", -99);
            statusCode = code;
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "remove_status_code", code);
        }
        if (data.has("remove_status_code_general")) {
            int codeGeneral = data.optInt("remove_status_code_general", -99);
            generalStatus = CGAccountRemoveGeneralStatus.getStatusFromInt(codeGeneral);
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "remove_status_code_general", codeGeneral);
        }
    }

    /**
     * Reads the nested "remove_user_global" object. When that object is missing, only the
     * in-memory fields drop to -99/Unknown; storage and detailInfo keep their old values, so the
     * status checks in removeAccount and revoke, which read storage, still see the earlier state.
     */
    private void handleRemoveUserGlobal(JSONObject json) {
        JSONObject removeUserObject = json.optJSONObject("remove_user_global");
        if (removeUserObject == null) {
            statusCode = -99;
            generalStatus = CGAccountRemoveGeneralStatus.Unknown;
            return;
        }
        // Each code falls back to -99 when its key is missing inside the object, and the fallback
        // is saved to storage like any other value.
        int code = removeUserObject.optInt("code", -99);
        statusCode = code;
        LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "remove_status_code", code);

        int codeGeneral = removeUserObject.optInt("code_general", -99);
        generalStatus = CGAccountRemoveGeneralStatus.getStatusFromInt(codeGeneral);
        LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "remove_status_code_general", codeGeneral);
        // Timing strings are stored exactly as sent, without the UTC-to-local conversion that
        // parseDetailInfo applies.
        updateDetailInfo(removeUserObject);
    }

    // Parses the time as UTC and formats it again in the default time zone
    public static String convertDateFormat(String inputTimeStr, String timeFormat) throws ParseException {
        // A null or empty time is returned unchanged instead of being parsed, so absent fields do
        // not throw.
        if (TextUtils.isEmpty(inputTimeStr)) {
            return inputTimeStr;
        }
        if (TextUtils.isEmpty(timeFormat)) {
            timeFormat = "yyyy-MM-dd HH:mm:ss";
        }

        // Both formatters use the same pattern and only the zone differs. For example, on a device
        // at UTC+2 an input hour of 10 is written back as 12.
        DateFormat utcFormat = new SimpleDateFormat(timeFormat, Locale.getDefault());
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Throws ParseException when the text does not fit the pattern; parseDetailInfo catches
        // it.
        Date inputDate = utcFormat.parse(inputTimeStr);

        // No zone is set here, so SimpleDateFormat uses the device default zone.
        DateFormat localFormat = new SimpleDateFormat(timeFormat, Locale.getDefault());
        return localFormat.format(inputDate);
    }

    /**
     * Confirms that the social login belongs to the current user. The token from the profile is
     * sent as checkSnsToken, and identity is accepted only when the fpid returned by the server
     * equals ContextConstantUtils.getUserId().
     */
    private void verifySnsToken(final EmailCodeInfo accountInfo, JSONObject userProfile) {
        String accessToken = userProfile.optString("access_token");
        String uid = userProfile.optString("uid");

        final HashMap<String, String> params = new HashMap<>();
        params.put("method", "checkSnsToken");
        params.put("game_id", ContextConstantUtils.getGameId());
        params.put("access_token", accessToken);
        // Sent as "<socialPlatform>:<uid>". If the profile has no uid, optString yields an empty
        // string and the value ends in a colon.
        params.put("platform_id", String.format("%s:%s", accountInfo.getAccountType().getSocialPlatform(), uid));
        params.put("os", "android");
        params.put("session_key", ContextConstantUtils.getSessionKey());

        // Optional profile fields are forwarded only when present; email and name are renamed to
        // platform_email and platform_name.
        if (userProfile.has("access_token_secret")) {
            params.put("access_token_secret", userProfile.optString("access_token_secret"));
        }
        if (userProfile.has("auth_code")) {
            params.put("auth_code", userProfile.optString("auth_code"));
        }
        if (userProfile.has("player_id")) {
            params.put("player_id", userProfile.optString("player_id"));
        }
        if (userProfile.has("email")) {
            String email = userProfile.optString("email");
            params.put("platform_email", email);

        }

        if (userProfile.has("name")) {
            String name = userProfile.optString("name");
            params.put("platform_name", name);
        }

        PassportRequests.sendRequestExtended(params, false, new PassportRequests.ExtendedCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                logEvent("checkSnsToken:" + json, params.toString(), null);
                String fpid = json.optString("fpid");
                CGError error = null;
                IdentityInfo identityInfo = null;
                // When the response has no fpid, optString returns an empty string, which fails
                // this comparison and produces an accountTypeError.
                if (ContextConstantUtils.getUserId().equals(fpid)) {
                    identityInfo = new BaseAccountRemoval();
                    identityInfo.setFpid(json.optString("fpid"));
                    identityInfo.setRegion(accountInfo.getRegion());
                    identityInfo.setAccountType(accountInfo.getAccountType());
                } else {
                    error = AccountErrors.accountTypeError();
                    error.setExtra("Login fpid is different from the current fpid");
                }
                // Exactly one of identityInfo and error is non-null at this point.
                notifyVerifyIdentity(identityInfo, error);
            }

            @Override
            public void onErrorWithData(CGError error, JSONObject data) {
                logEvent("checkSnsToken error:" + error.toJsonString(), params.toString(), error);
                notifyVerifyIdentity(null, error);
            }
        });
    }

    /**
     * Uses the holder idiom: the instance is created on the first call, and class initialisation
     * makes that creation thread-safe under the Java memory model.
     */
    public static CGRemoveAccountManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Resets the existing object instead of replacing it, so callers holding the reference from
     * getDetailInfo see the cleared values.
     */
    private void clearDetailInfo() {
        if (detailInfo != null) {
            detailInfo.reset();
        }
    }

    /**
     * Builds the removeUser request. captcha_code is added only when the identity carries a
     * non-empty email code, and social_type is added only for the Social and Email_Social groups,
     * passed through mapSocialType.
     */
    private HashMap<String, String> buildRemoveUserParams(IdentityInfo identityInfo, String email) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("method", "removeUser");
        params.put("game_id", ContextConstantUtils.getGameId());
        params.put("fpid", ContextConstantUtils.getUserId());
        params.put("os", "android");
        params.put("email", email);
        if (!TextUtils.isEmpty(identityInfo.getEmailCode())) {
            params.put("captcha_code", identityInfo.getEmailCode());
        }
        CGAccountType accountType = identityInfo.getAccountType();
        if (accountType != null) {
            CGAccountType.Group group = accountType.getGroup();
            if (CGAccountType.Group.Social.equals(group) || CGAccountType.Group.Email_Social.equals(group)) {
                params.put("social_type", mapSocialType(accountType.getSocialPlatform()));
            }
        }
        params.put("session_key", ContextConstantUtils.getSessionKey());
        return params;
    }

    /**
     * Only "fb" is rewritten, to "fb-business". Every other value, including null, is returned
     * unchanged.
     */
    private String mapSocialType(String socialType) {
        if ("fb".equals(socialType)) {
            return "fb-business";
        }
        return socialType;
    }

    /**
     * Used by every outcome of requestEmailVerificationCode.
     */
    private void notifyEmailCodeCallback(IdentityInfo identityInfo, CGError error) {
        if (callback != null) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onRequestDeleteAccountEmailVerificationCodeCallback(identityInfo, error);
                    }
                }
            });
        }
    }

    private void notifyValidSocialList(List<CGAccountType> list, CGError error) {
        if (callback != null) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onRequestValidSocialListCallback(list, error);
                    }
                }
            });
        }
    }

    /**
     * Used by every outcome of verifyUserIdentity and of verifySnsToken.
     */
    private void notifyVerifyIdentity(IdentityInfo identityInfo, CGError error) {
        if (callback != null) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onVerifyUserIdentityCallback(identityInfo, error);
                    }
                }
            });
        }
    }

    /**
     * Sends a terminal report log under the account module. Without an error the level is d. With
     * an error the level becomes e, the error code is attached, and the error JSON is appended
     * after StringTable.get(155). eventParams is attached only when it is non-empty.
     */
    public void logEvent(String message, String eventParams, CGError error) {
        String logs = "[RemoveAccount-QA] " + message;
        CGLog.LogLevel logLevel = CGLog.LogLevel.d;
        CGNormalReportLog.Builder builder = new CGNormalReportLog.Builder("CGRemoveAccountManager", CGBaseLogBean.ACCOUNT_MODULE)
                .logType(CGLog.LogType.rum);
        builder.subModule(CGBaseLogBean.GLOBAL_MODULE);
        if (ContextConstantUtils.IS_CHINA) {
            builder.subModule(CGBaseLogBean.CN_MODULE);
        }
        if(error!=null){
           logs =  logs + StringTable.get(155)+error.toJsonString();
           logLevel = CGLog.LogLevel.e;
           builder.errorCode(error.getErrCode());
        }

        if (!TextUtils.isEmpty(eventParams)) {
            builder.eventParams(eventParams);
        }
        builder.logLevel(logLevel)
                .logs(logs);

        LogUtil.terminal(builder.build());
    }

    /**
     * Shortcut for a debug-level logEvent with no params and no error.
     */
    public void log(String message) {
        logEvent(message, null, null);
    }
    /**
     * Requests get_account_info for the session fpid. Success passes the response to
     * handleAccountRemovalStatus, which updates state and notifies. Not being logged in, or a
     * failed request, is reported as Unknown with -99.
     */
    public void requestAccountRemovalStatus() {
        logEvent("requestAccountRemovalStatus start request", null, null);
        if (!CGAccount.getInstance().isUserLoggedIn()) {
            CGError error = CGError.UserNotLoggedIn;
            logEvent("requestAccountRemovalStatus error:" + error.toJsonString(), null, null);
            notifyRequestAccountRemovalStatus(ContextConstantUtils.getUserId(), CGAccountRemoveGeneralStatus.Unknown, -99, error);
            return;
        }

        CGSessionBase session = CGAccount.getInstance().getSession();
        final CGAccountType accountType = session.getAccountType();
        final String fpid = session.getFpid();

        final HashMap<String, String> params = new HashMap<>();
        params.put("game_id", ContextConstantUtils.getGameId());
        params.put("fpid", fpid);
        params.put("method", "get_account_info");

        // Only the Social group adds social_type here, whereas buildRemoveUserParams also covers
        // Email_Social.
        if (accountType != null && CGAccountType.Group.Social.equals(accountType.getGroup())) {
            String socialType = accountType.getSocialPlatform();
            // 兼容facebook Business
            if (socialType.equals("fb")) {
                socialType = "fb-business";
            }
            params.put("social_type", socialType);
            String snsName = session.getSnsName();
            if (!TextUtils.isEmpty(snsName)) {
                params.put("platform_name", snsName);
            }
        }
        params.put("session_key", ContextConstantUtils.getSessionKey());
        PassportRequests.sendRequestExtended(params, false, new PassportRequests.ExtendedCallback() {
            @Override
            public void onSuccess(JSONObject jsonData) {
                logEvent("requestAccountRemovalStatus:" + jsonData, params.toString(), null);
                handleAccountRemovalStatus(jsonData);
            }

            @Override
            public void onErrorWithData(CGError error, JSONObject jsonData) {
                logEvent("requestAccountRemovalStatus error:" + error.toJsonString(), params.toString(), error);
                notifyRequestAccountRemovalStatus(fpid, CGAccountRemoveGeneralStatus.Unknown, -99, error);
            }
        });
    }


    /**
     * Intersects the requested types with the verifiable types and then with the bound types.
     * Example: requested [A,B,C], verifiable [A,B] and bound [B] give [A,B] after the first step
     * and [B] after the second. An empty first result is reported as unmatchedSocialTypes, but an
     * empty second result is still reported as success with an empty list.
     */
    public void requestAvailableSocialList(List<CGAccountType> accountTypeList) {
        if (ContextConstantUtils.IS_CHINA) {
            CGError error = CGError.CGMethodNotImplemented;
            logEvent("requestAvailableSocialList start Request ,But the Chinese version does not support it :" + error.toJsonString(), null, CGError.ParamsError);
            notifyValidSocialList(null, error);
            return;
        }
        logEvent("requestAvailableSocialList start Request :" + accountTypeList, null, null);

        if (!CGAccount.getInstance().isUserLoggedIn()) {
            CGError error = CGError.UserNotLoggedIn;
            logEvent("requestAvailableSocialList error:" + error.toJsonString(), null, error);
            notifyValidSocialList(null, error);
            return;
        }

        if (accountTypeList != null && accountTypeList.size() != 0) {
            // Copies the input so that retainAll does not change the caller's list.
            List<CGAccountType> resultList = new ArrayList<>(accountTypeList);
            List<CGAccountType> verifyTypes = parseAccountTypes(CGDataControl.getVerifiableSocialTypeList());
            resultList.retainAll(verifyTypes);
            if (resultList.size() == 0) {
                CGError error = AccountErrors.unmatchedSocialTypes();
                logEvent("requestAvailableSocialList error:" + error.toJsonString(), null, error);
                notifyValidSocialList(null, error);
                return;
            }
            List<CGAccountType> loggedInTypes = parseAccountTypes(CGDataControl.getSocialBindList());
            resultList.retainAll(loggedInTypes);
            // This stored result is the list that requestEmailVerificationCode and
            // verifyUserIdentity check against.
            availableSocialList = resultList;
            logEvent("requestAvailableSocialList resultList:" + resultList, null, null);
            notifyValidSocialList(resultList, null);
        } else {
            // A null or empty request is reported as emptyAccountTypeList.
            CGError error = AccountErrors.emptyAccountTypeList();
            logEvent("requestAvailableSocialList error:" + error.toJsonString(), null, error);
            notifyValidSocialList(null, error);
        }
    }


    /**
     * Asks the presenter to send a deletion code to accountInfo's email, but only for a type found
     * in availableSocialList. On success the returned IdentityInfo carries the current user id,
     * region, type and email; no email code is set on it here.
     */
    public void requestEmailVerificationCode(final EmailCodeInfo accountInfo) {

        if (ContextConstantUtils.IS_CHINA) {
            CGError error = CGError.CGMethodNotImplemented;
            logEvent("onRequestDeleteAccountEmailVerificationCodeCallback start Request ,But the Chinese version does not support it :" + error.toJsonString(), null, error);
            notifyEmailCodeCallback(null, error);
            return;
        }

        if (accountInfo == null) {
            CGError error = AccountErrors.missingParams();
            logEvent("onRequestDeleteAccountEmailVerificationCodeCallback error:" + error.toJsonString(), null, error);
            notifyEmailCodeCallback(null, error);
            return;
        }
        if (availableSocialList == null || !availableSocialList.contains(accountInfo.getAccountType())) {
            CGError error = AccountErrors.accountTypeError();
            logEvent("onRequestDeleteAccountEmailVerificationCodeCallback mAvailableSocialList cannot contains " + accountInfo.getAccountType(), null, error);
            notifyEmailCodeCallback(null, error);
            return;
        }

        CGAccountGlobalPresenter.getInstance().requestDeleteAccountEmailCode(accountInfo.getEmail(), accountInfo.getCodeLength(), new CGResultCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                IdentityInfo identityInfo = new BaseAccountRemoval();
                identityInfo.setFpid(ContextConstantUtils.getUserId());
                identityInfo.setRegion(accountInfo.getRegion());
                identityInfo.setAccountType(accountInfo.getAccountType());
                identityInfo.setEmail(accountInfo.getEmail());
                notifyEmailCodeCallback(identityInfo, null);
            }

            @Override
            public void onFailed(CGError error) {
                notifyEmailCodeCallback(null, error);
            }
        });

    }

    /**
     * Keeps the IS_CHINA short-circuit, delegates to revokeAccountRemovalWithCallback, and
     * forwards its result through notifyRevokeAccountRemoval to the main thread.
     */
    public void revokeAccountRemoval() {
        if (ContextConstantUtils.IS_CHINA) {
            CGError error = CGError.CGMethodNotImplemented;
            logEvent("revokeAccountRemoval start Request ,But the Chinese version does not support it :" + error.toJsonString(), null, CGError.ParamsError);
            RemovalResult removalResult = new RemovalResult();
            removalResult.fpid = ContextConstantUtils.getUserId();
            removalResult.removeStatus = CGAccountRemoveGeneralStatus.Unknown;
            removalResult.removeCode = -99;
            removalResult.error = error;
            notifyRevokeAccountRemoval(removalResult);
            return;
        }
        logEvent("revokeAccountRemoval: start request", null, null);
        revokeAccountRemovalWithCallback(new RevokeCallback() {
            @Override
            public void onRevoked(RemovalResult result) {
                notifyRevokeAccountRemoval(result);
            }
        });

    }
    /**
     * Called on whatever thread produced the result. Early failures in
     * revokeAccountRemovalWithCallback call it synchronously on the caller's thread.
     */
    public interface RevokeCallback {
        void onRevoked(RemovalResult result);
    }

    /**
     * Sends cancelRemove, but only when the user is logged in and the saved general status maps to
     * Removing. Every outcome is passed to the given callback, which may be null.
     */
    public void revokeAccountRemovalWithCallback(final RevokeCallback callback) {
        logEvent("revokeAccountRemoval RemovalCallBack start request", null, null);
        if (!CGAccount.getInstance().isUserLoggedIn()) {
            CGError error = CGError.UserNotLoggedIn;
            logEvent("revokeAccountRemoval error:" + error.toJsonString(), null, error);
            RemovalResult removalResult = new RemovalResult();
            removalResult.fpid = ContextConstantUtils.getUserId();
            removalResult.removeStatus = CGAccountRemoveGeneralStatus.Unknown;
            removalResult.removeCode = -99;
            removalResult.error = error;
            if(callback!=null){
                callback.onRevoked(removalResult);
            }
            return;
        }

        // Reads the stored value rather than the static field. When nothing has been saved, the
        // default 2 is mapped through getStatusFromInt.
        int statusFromSaved = LocalStorageUtils.retrieveInt(ContextConstantUtils.getActiveContext(), "remove_status_code_general", 2);
        if (!CGAccountRemoveGeneralStatus.Removing.equals(CGAccountRemoveGeneralStatus.getStatusFromInt(statusFromSaved))) {
            CGError error = AccountErrors.accountNotDeleting();
            logEvent("revokeAccountRemoval error:" + error.toJsonString(), null, error);
            RemovalResult removalResult = new RemovalResult();
            removalResult.fpid = ContextConstantUtils.getUserId();
            removalResult.removeStatus = CGAccountRemoveGeneralStatus.Unknown;
            removalResult.removeCode = -99;
            removalResult.error = error;
            if(callback!=null){
                callback.onRevoked(removalResult);
            }
            return;
        }

        // The fpid comes from the session here, while the early failure results above use
        // ContextConstantUtils.getUserId().
        final String fpid = CGAccount.getInstance().getSession().getFpid();
        final HashMap<String, String> params = new HashMap<>();
        params.put("method", "cancelRemove");
        params.put("game_id", ContextConstantUtils.getGameId());
        params.put("fpid", fpid);
        params.put("os", "android");
        params.put("session_key", ContextConstantUtils.getSessionKey());
        PassportRequests.sendRequestExtended(params, false, new PassportRequests.ExtendedCallback() {
            @Override
            public void onSuccess(JSONObject jsonData) {
                logEvent("revokeAccountRemoval:" + jsonData, params.toString(), null);
                // The status is saved first so the result carries the fresh values. If the
                // response lacks a key, the previous static value is reported instead.
                saveRemoveStatus(jsonData);
                RemovalResult removalResult = new RemovalResult();
                removalResult.fpid = fpid;
                removalResult.removeStatus = generalStatus;
                removalResult.removeCode = statusCode;
                // Timing details are cleared after any successful response, whatever status the
                // server returned.
                clearDetailInfo();
                if(callback!=null){
                    callback.onRevoked(removalResult);
                }
            }

            @Override
            public void onErrorWithData(CGError error, JSONObject jsonData) {
                logEvent("revokeAccountRemoval error:" + error.toJsonString(), params.toString(), error);
                // Status sent alongside an error is still stored, even though the reported result
                // is Unknown/-99.
                if (jsonData != null) {
                    saveRemoveStatus(jsonData);
                }
                RemovalResult removalResult = new RemovalResult();
                removalResult.fpid = fpid;
                removalResult.removeStatus = CGAccountRemoveGeneralStatus.Unknown;
                removalResult.removeCode = -99;
                removalResult.error = error;
                if(callback!=null){
                    callback.onRevoked(removalResult);
                }
            }
        });
    }

    /**
     * Parses a status response in one of two shapes. With IS_CHINA it reads "remove_user", saves
     * the codes and converts the times, and it notifies from local variables that stay -99 when
     * the object is missing. Otherwise it delegates to handleRemoveUserGlobal and notifies from
     * the static fields.
     */
    public void handleAccountRemovalStatus(JSONObject json) {
        if (ContextConstantUtils.IS_CHINA) {
            int userStatus = -99;
            int accountStatus = -99;
            JSONObject userObject = json.optJSONObject("remove_user");
            if (userObject != null) {
                userStatus = userObject.optInt("code", -99);
                accountStatus = userObject.optInt("code_general", -99);
                saveRemoveUserStatus(userObject);
                parseDetailInfo(userObject);
            }
            logEvent(String.format("requestAccountRemovalStatus IS_CHINA：%s,userStatus:%s,accountStatus:%s", ContextConstantUtils.IS_CHINA, userStatus, accountStatus), null, null);
            notifyRequestAccountRemovalStatus(ContextConstantUtils.getUserId(), CGAccountRemoveGeneralStatus.getStatusFromInt(accountStatus), userStatus, null);
        }else {
            handleRemoveUserGlobal(json);
            logEvent(String.format("requestAccountRemovalStatus IS_CHINA：%s,userStatus:%s,accountStatus:%s", ContextConstantUtils.IS_CHINA, statusCode, generalStatus), null, null);
            notifyRequestAccountRemovalStatus(ContextConstantUtils.getUserId(), generalStatus, statusCode, null);
        }
    }

    public void init() {
    }

    /**
     * Told when the revoke dialog goes away, by any of its buttons.
     */
    public void onRevokeViewClosed() {
        log("showRevokeAccountView closed");
    }

    /**
     * Replaces the listener. A null value also stops runnables that have already been posted,
     * because each one checks the field again when it runs.
     */
    public void setCallback(AccountRemoveCallback callback) {
        this.callback = callback;
    }

    public void setVerifyCallback(VerifyCallback callback) {
        this.verifyCallback = callback;
    }

    public void setUserCenterConfig(CGSUserCenterConfig config) {
        this.userCenterConfig = config;
    }

    /**
     * Replaces detailInfo with a new object before parsing. application_time takes priority over
     * ts_date, which is parsed date-only, and both are converted from UTC to local time. A failed
     * conversion stops the remaining fields. For example, if application_time fails, delete_time,
     * surplus_time and delay_time keep their defaults, and only a debug log records the failure.
     */
    public void parseDetailInfo(JSONObject info) {
        if (info == null) {
            return;
        }
        detailInfo = new RemovalTiming();
        try {
            if (info.has("application_time")) {
                detailInfo.applicationTime = convertDateFormat(info.optString("application_time"), null);
            } else if (info.has("ts_date")) {
                detailInfo.applicationTime = convertDateFormat(info.optString("ts_date"), "yyyy-MM-dd");
            }
            if (info.has("delete_time")) {
                detailInfo.deleteTime = convertDateFormat(info.optString("delete_time"), null);
            }
            if (info.has("surplus_time")) {
                detailInfo.surplusTime = info.optInt("surplus_time");
            }
            if (info.has("delay_time")) {
                detailInfo.delayTime = info.optInt("delay_time");
            }
        } catch (Exception e) {
            LogUtil.terminal(LogUtil.LogType.d, null, "CGRemoveAccountManager", String.format("CGAccountRemovalDetailInfo createInfoFormString:%s", e.getMessage()));
        }
    }

    /**
     * Same pattern as saveRemoveStatus but with the keys "code" and "code_general"; a missing key
     * leaves the previous values in memory and in storage.
     */
    public void saveRemoveUserStatus(JSONObject info) {
        if (info == null) {
            return;
        }
        if (info.has("code")) {
            statusCode = info.optInt("code", -99);
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "remove_status_code", statusCode);
        }
        if (info.has("code_general")) {
            int generalCode = info.optInt("code_general", -99);
            generalStatus = CGAccountRemoveGeneralStatus.getStatusFromInt(generalCode);
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "remove_status_code_general", generalCode);
        }
    }

    /**
     * A null argument clears detailInfo in place. Otherwise a new object takes the raw strings,
     * with "0" for missing times, and the integers, with 0 for missing values as optInt returns.
     */
    public void updateDetailInfo(JSONObject detailData) {
        if (detailData == null) {
            clearDetailInfo();
            return;
        }
        detailInfo = new RemovalTiming();
        detailInfo.applicationTime = detailData.optString("application_time", "0");
        detailInfo.deleteTime = detailData.optString("delete_time", "0");
        detailInfo.surplusTime = detailData.optInt("surplus_time");
        detailInfo.delayTime = detailData.optInt("delay_time");
    }

    /**
     * Checks run in this order: IS_CHINA, null info, login state, then a null account type.
     * Express succeeds immediately only while availableSocialList is null or empty. Any other type
     * must be in that list, after which a social login runs and verifySnsToken makes the final
     * fpid comparison.
     */
    public void verifyUserIdentity(final EmailCodeInfo accountInfo) {
        if (ContextConstantUtils.IS_CHINA) {
            CGError error = CGError.CGMethodNotImplemented;
            logEvent("verifyUserIdentity start Request ,But the Chinese version does not support it :" + error.toJsonString(), null, error);
            notifyVerifyIdentity(null, error);
            return;
        }

        if (accountInfo == null) {
            CGError error = AccountErrors.missingParams();
            logEvent("verifyUserIdentity error:" + error.toJsonString(), null, error);
            notifyVerifyIdentity(null, error);
            return;
        }

        logEvent("verifyUserIdentity start request,accountType is " + accountInfo.toJson(), null, null);
        if (!CGAccount.getInstance().isUserLoggedIn()) {
            CGError error = CGError.UserNotLoggedIn;
            logEvent("verifyUserIdentity error:" + error.toJsonString(), null, error);
            notifyVerifyIdentity(null, error);
            return;
        }

        if (accountInfo.getAccountType() == null) {
            CGError error = AccountErrors.accountTypeError();
            logEvent("verifyUserIdentity accountType is null", null, error);
            notifyVerifyIdentity(null, error);
            return;
        }
        if (CGAccountType.Express.equals(accountInfo.getAccountType())) {
            if (availableSocialList != null && availableSocialList.size() > 0) {
                CGError error = AccountErrors.accountTypeError();
                logEvent("verifyUserIdentity-AccountType is Express but mAvailableSocialList is not null", null, error);
                notifyVerifyIdentity(null, error);
                return;
            }
            logEvent("verifyUserIdentity accountType is Express", null, null);
            IdentityInfo identityInfo = new BaseAccountRemoval();
            identityInfo.setFpid(ContextConstantUtils.getUserId());
            identityInfo.setRegion(accountInfo.getRegion());
            identityInfo.setAccountType(accountInfo.getAccountType());
            notifyVerifyIdentity(identityInfo, null);
        } else {
            if (availableSocialList == null || !availableSocialList.contains(accountInfo.getAccountType())) {
                CGError error = AccountErrors.accountTypeError();
                logEvent("verifyUserIdentity mAvailableSocialList cannot contains " + accountInfo.getAccountType(), null, error);
                notifyVerifyIdentity(null, error);
                return;
            }

            // Locale.ROOT keeps the lowercase conversion independent of the device language, for
            // example under Turkish dotted and dotless i rules.
            CGDataControl.loginSocial(accountInfo.getAccountType().getSocialType().toLowerCase(Locale.ROOT), new CGCallback() {
                @Override
                public void onSuccess(JSONObject userProfile) {
                    logEvent("verifyUserIdentity loginSocial, userProfile:" + userProfile, null, null);
                    verifySnsToken(accountInfo, userProfile);
                }

                @Override
                public void onError(CGError error) {
                    logEvent("verifyUserIdentity loginSocial fail,CGError:" + error.toJsonString(), null, error);
                    notifyVerifyIdentity(null, error);
                }
            });

        }
    }

    /**
     * Writes -99 to both keys, so later retrieveInt calls return -99 instead of the default 2. As
     * a result, removeAccount and revoke map -99 through getStatusFromInt rather than the default.
     */
    public void resetStatus() {
        LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "remove_status_code", Integer.valueOf(-99));
        LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "remove_status_code_general", Integer.valueOf(-99));
        statusCode = -99;
        generalStatus = CGAccountRemoveGeneralStatus.Unknown;
    }

    /**
     * Calls the callback directly on the caller's thread, without posting. Both branches report an
     * error: UserNotLoggedIn, or CGMethodNotImplemented when the user is logged in.
     */
    public void continueDeleteAccountProcess(DeleteAccountResponse deleteAccountResponse) {
        if (!CGAccount.getInstance().isUserLoggedIn()) {
            CGError error = CGError.UserNotLoggedIn;
            logEvent("continueDeleteAccountProcess error:" + error.toJsonString(), null, null);
            if (callback != null) {
                callback.onUserAccountDeleteProcessUICallback(error, ContextConstantUtils.getUserId());
            }
            return;
        }
        CGError error = CGError.CGMethodNotImplemented;
        if (callback != null) {
            callback.onUserAccountDeleteProcessUICallback(error, ContextConstantUtils.getUserId());
        }
    }

    /**
     * Submits removeUser after these checks, in order: IS_CHINA, login state, non-null identity,
     * an identity fpid equal to the current user, a saved status mapping to Normal, a non-empty
     * email, and then the email pattern. Each rejection is reported as Unknown/-99 with its own
     * error.
     */
    public void removeAccount(IdentityInfo identityInfo) {
        if (ContextConstantUtils.IS_CHINA) {
            CGError error = CGError.CGMethodNotImplemented;
            logEvent("removeAccount start Request ,But the Chinese version does not support it :" + error.toJsonString(), null, CGError.ParamsError);
            notifyRemoveAccount(ContextConstantUtils.getUserId(), CGAccountRemoveGeneralStatus.Unknown, -99, error);
            return;
        }
        if (!CGAccount.getInstance().isUserLoggedIn()) {
            CGError error = CGError.UserNotLoggedIn;
            logEvent("RemoveAccount error:" + error.toJsonString(), null, error);
            notifyRemoveAccount(ContextConstantUtils.getUserId(), CGAccountRemoveGeneralStatus.Unknown, -99, error);
            return;
        }

        if (identityInfo == null) {
            CGError error = AccountErrors.missingParams();
            logEvent("RemoveAccount error:" + error.toJsonString(), null, error);
            notifyRemoveAccount(ContextConstantUtils.getUserId(), CGAccountRemoveGeneralStatus.Unknown, -99, error);
            return;
        }
        logEvent("RemoveAccount start request", identityInfo.toJson(), null);


        // Reads storage, not the static field; when nothing has been saved, the default 2 is what
        // gets mapped to a status.
        int statusFromSaved = LocalStorageUtils.retrieveInt(ContextConstantUtils.getActiveContext(), "remove_status_code_general", 2);
        if (!ContextConstantUtils.getUserId().equals(identityInfo.getFpid())
                || !CGAccountRemoveGeneralStatus.Normal.equals(CGAccountRemoveGeneralStatus.getStatusFromInt(statusFromSaved))) {
            CGError error = AccountErrors.invalidDeletionProcess();
            logEvent("RemoveAccount error:" + error.toJsonString(), null, error);
            notifyRemoveAccount(ContextConstantUtils.getUserId(), CGAccountRemoveGeneralStatus.Unknown, -99, error);
            return;
        }

        String email = identityInfo.getEmail();
        if (TextUtils.isEmpty(email)) {
            CGError error = AccountErrors.emailNull();
            logEvent("RemoveAccount error:" + error.toJsonString(), null, error);
            notifyRemoveAccount(ContextConstantUtils.getUserId(), CGAccountRemoveGeneralStatus.Unknown, -99, error);
            return;
        }
        // For the Email_Social type the email is sent without checking it against
        // Patterns.EMAIL_ADDRESS.
        if (!CGAccountType.Email_Social.equals(identityInfo.getAccountType()) && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            CGError error = AccountErrors.invalidEmailFormat();
            logEvent("RemoveAccount error:" + error.toJsonString(), null, error);
            notifyRemoveAccount(ContextConstantUtils.getUserId(), CGAccountRemoveGeneralStatus.Unknown, -99, error);
            return;
        }
        final HashMap<String, String> params = buildRemoveUserParams(identityInfo, email);

        PassportRequests.sendRequestExtended(params, false, new PassportRequests.ExtendedCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                logEvent("RemoveAccount:" + data, params.toString(), null);
                handleRemoveUserGlobal(data);
                // On success the fpid is taken from the response and is an empty string when
                // missing, while the error path reports the current user id.
                notifyRemoveAccount(data.optString("fpid"), generalStatus, statusCode, null);
            }

            @Override
            public void onErrorWithData(CGError error, JSONObject data) {
                logEvent("RemoveAccount error:" + error.toJsonString(), params.toString(), error);
                if (data != null) {
                    // Status sent with an error still updates the statics and storage, but the
                    // notification says Unknown/-99.
                    handleRemoveUserGlobal(data);
                }
                notifyRemoveAccount(ContextConstantUtils.getUserId(), CGAccountRemoveGeneralStatus.Unknown, -99, error);
            }
        });
    }

    /**
     * Nulling the list, not emptying it, has the same gating effect. Express identity checks pass,
     * every other type is rejected, and email-code requests fail until requestAvailableSocialList
     * runs again.
     */
    public void reset() {
        availableSocialList = null;
        resetStatus();
        clearDetailInfo();
    }

    private static class InstanceHolder {
        private static final CGRemoveAccountManager INSTANCE = new CGRemoveAccountManager();
    }

    /**
     * Returns the current object; a later parseDetailInfo or updateDetailInfo replaces it rather
     * than updating it.
     */
    public RemovalTiming getDetailInfo() {
        return detailInfo;
    }

    public AccountRemoveCallback getCallback() {
        return callback;
    }

    /**
     * The parameters shadow the static fields of the same name, so the posted call uses the values
     * passed in, not the fields read at run time.
     */
    public void notifyRequestAccountRemovalStatus(final String fpid, final CGAccountRemoveGeneralStatus generalStatus, final int statusCode, final CGError error) {
        if (callback != null) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onRequestAccountRemovalStatusCallback(fpid, generalStatus, statusCode, error);
                    }
                }
            });
        }
    }

    public void notifyRemoveAccount(final String fpid, final CGAccountRemoveGeneralStatus generalStatus, final int removeCode, final CGError error) {
        if (callback != null) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onRemoveAccountCallback(fpid, generalStatus, removeCode, error);
                    }
                }
            });
        }
    }

    /**
     * A null result is dropped without calling the listener.
     */
    public void notifyRevokeAccountRemoval(final RemovalResult result) {
        if (callback != null && result != null) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onRevokeAccountRemovalCallback(result.fpid, result.removeStatus, result.removeCode, result.error);
                    }
                }
            });
        }
    }

    /**
     * Always posts, even when already on the main thread, so delivery is asynchronous and follows
     * anything already queued on that looper.
     */
    public static void runOnMainThread(Runnable runnable) {
        if (mainHandler != null) {
            mainHandler.post(runnable);
        }
    }
}
