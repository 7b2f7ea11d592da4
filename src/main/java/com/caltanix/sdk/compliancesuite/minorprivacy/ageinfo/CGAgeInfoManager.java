/*
 * Keeps the SDK's minor-privacy state (adult status, age tag, parental consent) in one
 * process-wide instance, mirrored in local storage under three keys so restoreFromLocal can
 * rebuild the in-memory fields. setAgeInfo and setCustomRuleAgeInfo validate their input, the
 * login and whether an age tag is already stored, then share requestReportingAge. That method
 * sends a reporting_age request and, on success, saves the server's three values through
 * setMinorPrivacyInfo before calling back. sendAccreditEmail sends a guardian email only when the
 * stored state passes its check. requestAgeRuleDataUrl builds a rule-data URL from cached config
 * without making any request.
 */
package com.caltanix.sdk.compliancesuite.minorprivacy.ageinfo;

import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.api.CGMinorPrivacyService;
import com.caltanix.sdk.compliancesuite.minorprivacy.MinorprivacyRequestHelper;
import com.caltanix.sdk.utils.LanguageResourceUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements CGMinorPrivacyService. The constructor is private, so getInstance returns the only
 * instance.
 */
public class CGAgeInfoManager implements CGMinorPrivacyService {
    /**
     * Fallback adult status when nothing is stored or a server reply lacks adult_status.
     * sendAccreditEmail treats -1 together with age tag 1 the same as an adult status of 0.
     */
    public static final int DEFAULT_ADULT = -1;

    /**
     * An age tag of 0 means no tag is stored. Both report methods refuse to send once the stored
     * tag is greater than this value.
     */
    public static final int DEFAULT_AGE_TAG = 0;

    /**
     * Consent defaults to 1, which is also the value that makes sendAccreditEmail refuse, so a
     * user with nothing stored cannot trigger a guardian email.
     */
    public static final int DEFAULT_PARENTS_AUTHORIZED = 1;

    /**
     * 本地存储的sdk adult status
     */
    private volatile int adult = DEFAULT_ADULT;

    /**
     * 本地存储的age tag
     */
    private volatile int ageTag = DEFAULT_AGE_TAG;

    /**
     * 本地存储的parent is authorise
     */
    private volatile int parentsAuthorized = DEFAULT_PARENTS_AUTHORIZED;

    /**
     * Lets the two public report methods map the shared reporting_age result onto their own
     * listener types. onReported receives the values after they have already been stored.
     */
    private interface AgeReportCallback {
        void onReported(int adultStatus, int agePhase, int consentStatus);
        void onError(CGError error);
    }

    private static final String TAG = "CGAgeInfoManager";

    /**
     * Request parameter names. requestReportingAge adds the country code and age version only when
     * they are present and well formed.
     */
    private static final String KEY_COUNTRY_CODE = "country_code";

    private static final String KEY_AGE_VERSION = "age_version";

    private static final String KEY_LANGUAGE_CODE = "language_code";
    private static final String KEY_GUARDIAN_EMAIL = "guardian_email";
    private static final String KEY_AGE = "age";

    /**
     * Private so that the holder below is the only place that creates an instance.
     */
    private CGAgeInfoManager() {}

    /**
     * Holder idiom: the JVM creates the instance on first access to InstanceHolder, and class
     * initialization makes this thread-safe without a lock.
     */
    private static class InstanceHolder {
        private static final CGAgeInfoManager instance = new CGAgeInfoManager();
    }

    public static CGAgeInfoManager getInstance() {
        return InstanceHolder.instance;
    }

    public int getAdult() {
        return adult;
    }

    public int getAgeTag() {
        return ageTag;
    }

    public int getParentsAuthorized() {
        return parentsAuthorized;
    }

    /**
     * Login is judged only by a non-empty user id, and the same id is sent as fpid in both
     * requests.
     */
    private static boolean isUserLoggedIn() {
        return !TextUtils.isEmpty(ContextConstantUtils.getUserId());
    }

    /**
     * Version check shared by all methods: any string with a dot passes, so "1.0" and even "."
     * pass, while "1" or null fail.
     */
    private static boolean containsDot(final String version) {
        return version != null && version.contains(".");
    }

    /**
     * Builds the reporting_age parameters and sends them. It does no validation of its own, so
     * callers must check ageTag and login first.
     */
    private void requestReportingAge(final CGUserAgeInfo info, final AgeReportCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("method", "reporting_age");
        params.put("game_id", ContextConstantUtils.getGameId());
        params.put("fpid", ContextConstantUtils.getUserId());
        // Sends the caller's ageTag as decimal text, so 3 becomes "3".
        params.put(KEY_AGE, String.valueOf(info.ageTag));
        // A null ageRuleInfo sends only the four base parameters. An empty country code or a
        // version without a dot is dropped here, not rejected.
        if (info.ageRuleInfo != null) {
            if (!TextUtils.isEmpty(info.ageRuleInfo.countryCode)) {
                params.put(KEY_COUNTRY_CODE, info.ageRuleInfo.countryCode);
            }
            if (containsDot(info.ageRuleInfo.version)) {
                params.put(KEY_AGE_VERSION, info.ageRuleInfo.version);
            }
        }
        MinorprivacyRequestHelper.request(params, new MinorprivacyRequestHelper.RequestCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                LogUtil.terminal(LogUtil.LogType.d, null, TAG, String.format("CGAgeInfoManager.requestReportingAge onSuccess %s", info.ageTag));
                // A null body or missing fields fall back to the defaults, so an empty reply
                // stores -1, 0 and 1 and still counts as success.
                int adult = jsonObject != null ? jsonObject.optInt("adult_status", DEFAULT_ADULT) : DEFAULT_ADULT;
                int ageTag = jsonObject != null ? jsonObject.optInt("age_phase", DEFAULT_AGE_TAG) : DEFAULT_AGE_TAG;
                int parentsAuthorized = jsonObject != null ? jsonObject.optInt("consent_status", DEFAULT_PARENTS_AUTHORIZED) : DEFAULT_PARENTS_AUTHORIZED;
                // State is saved before the callback runs, so a listener already sees the new
                // values through the getters.
                setMinorPrivacyInfo(adult, ageTag, parentsAuthorized);
                if (callback != null) {
                    callback.onReported(adult, ageTag, parentsAuthorized);
                }
            }

            @Override
            public void onError(CGError error) {
                // An error code of 0 carries no specific cause, so it is replaced by
                // SetAgeTagFailed before it is logged and passed on.
                if (error.getErrCode() == 0) {
                    error = CGError.SetAgeTagFailed;
                }
                LogUtil.terminal(LogUtil.LogType.d, null, TAG, String.format("CGAgeInfoManager.requestReportingAge onError:%s", error.toJsonString()));
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
    }

    /**
     * 向服务器同步本地年龄信息。
     */
    public void setAgeInfo(final CGUserAgeInfo info, final com.caltanix.sdk.compliancesuite.minorprivacy.ageinfo.SetAgeInfoDelegate ageInfoDelegate) {
        // Checks run in this order: invalid tag, not logged in, tag already stored. Each failure
        // calls the delegate once and returns without sending a request.
        LogUtil.terminal(LogUtil.LogType.d, null, TAG, String.format("CGAgeInfoManager.setAgeInfo start %s", info));
        // Tags below 1 are rejected, so 0 (the unset default) can never be reported.
        if (info == null || info.ageTag < 1) {
            CGError error = CGError.InvalidAgeTag;
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.COMPLIANCESUITE_MODULE)
                    .methodName("setAgeInfo").logLevel(CGLog.LogLevel.e).logType(CGLog.LogType.rum)
                    .logs("setAgeInfo error:" + error.toJsonString())
                    .build());
            if (ageInfoDelegate != null) {
                ageInfoDelegate.onSetAgeInfoDelegate(error);
            }
            return;
        }
        // Unlike the other failures in this method, this one writes no log.
        if (!isUserLoggedIn()) {
            CGError error = CGError.UserNotLoggedIn;
            if (ageInfoDelegate != null) {
                ageInfoDelegate.onSetAgeInfoDelegate(error);
            }
            return;
        }
        // Reads storage rather than the ageTag field, so a tag saved by setAgeTag or by an earlier
        // report blocks a second report even before restoreFromLocal has run.
        int localAgeTag = LocalStorageUtils.retrieveInt(ContextConstantUtils.getActiveContext(), "CGSDK_age_tag", DEFAULT_AGE_TAG);
        if (localAgeTag > DEFAULT_AGE_TAG) {
            CGError error = CGError.SetAgeTagAlreadySet;
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.COMPLIANCESUITE_MODULE)
                    .methodName("setAgeInfo").logLevel(CGLog.LogLevel.e).logType(CGLog.LogType.rum)
                    .logs("setAgeInfo error:" + error.toJsonString())
                    .build());
            if (ageInfoDelegate != null) {
                ageInfoDelegate.onSetAgeInfoDelegate(error);
            }
            return;
        }
        requestReportingAge(info, new AgeReportCallback() {
            @Override
            public void onReported(int adultStatus, int agePhase, int consentStatus) {
                // The server's three values are already stored by this point and are not passed to
                // the delegate.
                LogUtil.terminal(LogUtil.LogType.d, null, TAG, String.format("CGAgeInfoManager.setAgeInfo onSuccess %s", info.ageTag));
                if (ageInfoDelegate != null) {
                    // A null error tells the delegate that the report succeeded.
                    ageInfoDelegate.onSetAgeInfoDelegate(null);
                }
            }

            @Override
            public void onError(CGError error) {
                LogUtil.terminal(LogUtil.LogType.d, null, TAG, String.format("CGAgeInfoManager.setAgeInfo onError:%s", error.toJsonString()));
                if (ageInfoDelegate != null) {
                    ageInfoDelegate.onSetAgeInfoDelegate(error);
                }
            }
        });
    }

    /**
     * 存储本地，不需要上报服务器
     */
    public void setAgeTag(int ageTag) {
        // Writes storage and the field only, leaving adult status and consent unchanged. A
        // positive tag here makes later setAgeInfo and setCustomRuleAgeInfo calls fail with
        // SetAgeTagAlreadySet.
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.COMPLIANCESUITE_MODULE).logLevel(CGLog.LogLevel.d).logs(String.format("CGAgeInfoManager.setAgeTag ageTag:%s", ageTag)).build());
        Context context = ContextConstantUtils.getActiveContext();
        LocalStorageUtils.save(context, "CGSDK_age_tag", ageTag);
        this.ageTag = ageTag;
    }

    /**
     * 按自定义规则上报年龄信息。
     */
    public void setCustomRuleAgeInfo(final CGUserAgeInfo info, final SetCustomRuleAgeInfoListener callback) {
        // Same flow as setAgeInfo, but it checks the rule info strictly and reports the result
        // through separate success and failure methods.
        LogUtil.terminal(LogUtil.LogType.d, null, TAG, "CGAgeInfoManager.setCustomRuleAgeInfo start " + info);
        if (info == null || info.ageTag < 1) {
            CGError error = CGError.InvalidAgeTag;
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.COMPLIANCESUITE_MODULE)
                    .methodName("setCustomRuleAgeInfo").logLevel(CGLog.LogLevel.e).logType(CGLog.LogType.rum)
                    .logs("setCustomRuleAgeInfo error:" + error.toJsonString())
                    .build());
            if (callback != null) {
                callback.onSetCustomRuleAgeInfoFailed(error);
            }
            return;
        }
        // Rule info is optional. When it is given, an empty country code or a version without a
        // dot fails here, so requestReportingAge always sends both parameters.
        if (info.ageRuleInfo != null) {
            if (TextUtils.isEmpty(info.ageRuleInfo.countryCode)) {
                CGError error = CGError.InvalidCountryCode;
                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.COMPLIANCESUITE_MODULE)
                        .methodName("setCustomRuleAgeInfo").logLevel(CGLog.LogLevel.e).logType(CGLog.LogType.rum)
                        .logs("setCustomRuleAgeInfo error:" + error.toJsonString())
                        .build());
                if (callback != null) {
                    callback.onSetCustomRuleAgeInfoFailed(error);
                }
                return;
            }
            if (!containsDot(info.ageRuleInfo.version)) {
                CGError error = CGError.InvalidAgeRuleVersion;
                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.COMPLIANCESUITE_MODULE)
                        .methodName("setCustomRuleAgeInfo").logLevel(CGLog.LogLevel.e).logType(CGLog.LogType.rum)
                        .logs("setCustomRuleAgeInfo error:" + error.toJsonString())
                        .build());
                if (callback != null) {
                    callback.onSetCustomRuleAgeInfoFailed(error);
                }
                return;
            }
        }
        // Login is checked only after the input is valid, so bad input reports its own error even
        // when the user is logged out.
        if (!isUserLoggedIn()) {
            CGError error = CGError.UserNotLoggedIn;
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.COMPLIANCESUITE_MODULE)
                    .methodName("setCustomRuleAgeInfo").logLevel(CGLog.LogLevel.e).logType(CGLog.LogType.rum)
                    .logs("setCustomRuleAgeInfo error:" + error.toJsonString())
                    .build());
            if (callback != null) {
                callback.onSetCustomRuleAgeInfoFailed(error);
            }
            return;
        }
        // Reads the stored tag, as setAgeInfo does, so any positive value saved earlier blocks
        // this report.
        int localAgeTag = LocalStorageUtils.retrieveInt(ContextConstantUtils.getActiveContext(), "CGSDK_age_tag", DEFAULT_AGE_TAG);
        if (localAgeTag > DEFAULT_AGE_TAG) {
            CGError error = CGError.SetAgeTagAlreadySet;
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.COMPLIANCESUITE_MODULE)
                    .methodName("setCustomRuleAgeInfo").logLevel(CGLog.LogLevel.e).logType(CGLog.LogType.rum)
                    .logs("setCustomRuleAgeInfo error:" + error.toJsonString())
                    .build());
            if (callback != null) {
                callback.onSetCustomRuleAgeInfoFailed(error);
            }
            return;
        }
        requestReportingAge(info, new AgeReportCallback() {
            @Override
            public void onReported(int adultStatus, int agePhase, int consentStatus) {
                if (callback != null) {
                    // Only an adult_status of exactly 1 gives true. The -1 default from a reply
                    // without that field gives false.
                    callback.onSetCustomRuleAgeInfoSuccess(1 == adultStatus);
                }
            }

            @Override
            public void onError(CGError error) {
                if (callback != null) {
                    callback.onSetCustomRuleAgeInfoFailed(error);
                }
            }
        });
    }

    /**
     * Saves the three values to storage before updating the fields, so restoreFromLocal gives the
     * same state later. Reached from requestReportingAge on each successful report, and a positive
     * agePhase saved here blocks later reports.
     */
    @Override
    public void setMinorPrivacyInfo(int adultStatus, int agePhase, int consentStatus) {
        Context context = ContextConstantUtils.getActiveContext();
        LocalStorageUtils.save(context, "CGSDK_adult_tag", adultStatus);
        LocalStorageUtils.save(context, "CGSDK_age_tag", agePhase);
        LocalStorageUtils.save(context, "CGSDK_parents_authorized", consentStatus);

        this.adult = adultStatus;
        this.ageTag = agePhase;
        this.parentsAuthorized = consentStatus;
    }

    /**
     * Removes all three keys and resets the fields to their defaults, which also lifts the
     * SetAgeTagAlreadySet block on both report methods.
     */
    @Override
    public void clearMinorPrivacyInfo() {
        Context context = ContextConstantUtils.getActiveContext();
        LocalStorageUtils.wipe(context, "CGSDK_age_tag");
        LocalStorageUtils.wipe(context, "CGSDK_parents_authorized");
        LocalStorageUtils.wipe(context, "CGSDK_adult_tag");

        this.adult = DEFAULT_ADULT;
        this.ageTag = DEFAULT_AGE_TAG;
        this.parentsAuthorized = DEFAULT_PARENTS_AUTHORIZED;
    }

    /**
     * Loads the three stored values into the fields, using the defaults for any missing key.
     * Nothing in this class calls it, so the fields keep their defaults until it runs or a setter
     * writes them.
     */
    public void restoreFromLocal() {
        Context context = ContextConstantUtils.getActiveContext();
        this.ageTag = LocalStorageUtils.retrieveInt(context, "CGSDK_age_tag", DEFAULT_AGE_TAG);
        this.parentsAuthorized = LocalStorageUtils.retrieveInt(context, "CGSDK_parents_authorized", DEFAULT_PARENTS_AUTHORIZED);
        this.adult = LocalStorageUtils.retrieveInt(context, "CGSDK_adult_tag", DEFAULT_ADULT);
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.COMPLIANCESUITE_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(String.format("CGAgeInfoManager.restoreFromLocal ageTag:%s,parentsAuthorized:%s,adult:%s", this.ageTag, this.parentsAuthorized, this.adult))
                .build());
    }

    /**
     * Checks login, then the email format, then the stored state, and only then sends
     * send_accredit_email. Each path calls callbackWithError once, and null means the email was
     * sent.
     */
    public void sendAccreditEmail(final String email, final accredit.AccreditCallback callback) {
        LogUtil.terminal(LogUtil.LogType.d, null, TAG, String.format("CGAgeInfoManager.sendAccreditEmail start %s", email));
        if (!isUserLoggedIn()) {
            CGError error = CGError.UserNotLoggedIn;
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.COMPLIANCESUITE_MODULE)
                    .methodName("sendAccreditEmail").logLevel(CGLog.LogLevel.e).logType(CGLog.LogType.rum)
                    .logs("sendAccreditEmail error:" + error.toJsonString())
                    .build());
            if (callback != null) {
                callback.callbackWithError(error);
            }
            return;
        }
        // The format is checked with Android's Patterns.EMAIL_ADDRESS. A null email is rejected
        // before matching.
        if (email == null || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            CGError error = CGError.WrongEmail;
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.COMPLIANCESUITE_MODULE)
                    .methodName("sendAccreditEmail").logLevel(CGLog.LogLevel.e).logType(CGLog.LogType.rum)
                    .logs("sendAccreditEmail error:" + error.toJsonString())
                    .build());
            if (callback != null) {
                callback.callbackWithError(error);
            }
            return;
        }
        Context context = ContextConstantUtils.getActiveContext();
        // The state comes from storage, not from the fields, so it reflects whatever
        // setMinorPrivacyInfo or the setters last saved.
        int localAdult = LocalStorageUtils.retrieveInt(context, "CGSDK_adult_tag", DEFAULT_ADULT);
        int localAgeTag = LocalStorageUtils.retrieveInt(context, "CGSDK_age_tag", DEFAULT_AGE_TAG);
        int localParentsAuthorized = LocalStorageUtils.retrieveInt(context, "CGSDK_parents_authorized", DEFAULT_PARENTS_AUTHORIZED);
        // Eligible when the stored adult status is 0, or when it is still -1 and the age tag is 1.
        // For example, adult -1, tag 1 and consent 0 passes, while adult 1 or consent 1 is
        // refused.
        boolean isCurrentAdult = localAdult == 0 || (localAdult == DEFAULT_ADULT && localAgeTag == 1);
        if (!isCurrentAdult || localParentsAuthorized == 1) {
            CGError error = CGError.SendParentsAuthEmailNotAllowed;
            if (callback != null) {
                callback.callbackWithError(error);
            }
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("method", "send_accredit_email");
        params.put("game_id", ContextConstantUtils.getGameId());
        params.put("fpid", ContextConstantUtils.getUserId());
        // Sends the game's language code along with the guardian email.
        params.put(KEY_LANGUAGE_CODE, LanguageResourceUtils.getGameLanguageCode());
        params.put(KEY_GUARDIAN_EMAIL, email);
        MinorprivacyRequestHelper.request(params, new MinorprivacyRequestHelper.RequestCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                LogUtil.terminal(LogUtil.LogType.d, null, TAG, String.format("CGAgeInfoManager.sendAccreditEmail onSuccess %s", email));
                if (callback != null) {
                    callback.callbackWithError(null);
                }
            }

            @Override
            public void onError(CGError error) {
                // The error is logged before the 0 code is mapped, so the log shows the raw error.
                LogUtil.terminal(LogUtil.LogType.d, null, TAG, String.format("CGAgeInfoManager.sendAccreditEmail onError:%s", error.toJsonString()));
                // A code of 0 is mapped to SendParentsAuthEmailFailed, in the same way the age
                // report maps it to SetAgeTagFailed.
                if (error.getErrCode() == 0) {
                    error = CGError.SendParentsAuthEmailFailed;
                }
                if (callback != null) {
                    callback.callbackWithError(error);
                }
            }
        });
    }

    /**
     * Stores and caches the adult status alone, leaving the age tag and consent unchanged.
     */
    public void setAdult(int adult) {
        LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "CGSDK_adult_tag", adult);
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.COMPLIANCESUITE_MODULE).logLevel(CGLog.LogLevel.d).logs(String.format("CGAgeInfoManager.setAdult sdk_adult_status:%s", adult)).build());
        this.adult = adult;
    }

    /**
     * Stores and caches consent alone. Saving 1 here makes later sendAccreditEmail calls refuse.
     */
    public void setParentsAuthorized(int parentsAuthorized) {
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.COMPLIANCESUITE_MODULE).logLevel(CGLog.LogLevel.d).logs(String.format("CGAgeInfoManager.setParentsAuthorized parentsAuthorized:%s", parentsAuthorized)).build());
        LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "CGSDK_parents_authorized", parentsAuthorized);
        this.parentsAuthorized = parentsAuthorized;
    }

    /**
     * Builds the rule-data URL locally from cached config, with no network call. A null listener
     * makes it return at once, before any checks.
     */
    public void requestAgeRuleDataUrl(final CGUserAgeRuleInfo ruleInfo, final RequestAgeRuleDataUrlListener listener) {
        if (listener == null) {
            return;
        }

        // Unlike setCustomRuleAgeInfo, this method requires rule info: a null ruleInfo fails with
        // the same InvalidCountryCode as an empty code.
        if (ruleInfo == null || TextUtils.isEmpty(ruleInfo.countryCode)) {
            CGError error = CGError.InvalidCountryCode;
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.COMPLIANCESUITE_MODULE)
                    .methodName("requestAgeRuleDataUrl").logLevel(CGLog.LogLevel.e).logType(CGLog.LogType.rum)
                    .logs("requestAgeRuleDataUrl error:" + error.toJsonString())
                    .build());
            listener.onRequestAgeRuleDataUrlFailed(error);
            return;
        }
        if (!containsDot(ruleInfo.version)) {
            CGError error = CGError.InvalidAgeRuleVersion;
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.COMPLIANCESUITE_MODULE)
                    .methodName("requestAgeRuleDataUrl").logLevel(CGLog.LogLevel.e).logType(CGLog.LogType.rum)
                    .logs("requestAgeRuleDataUrl error:" + error.toJsonString())
                    .build());
            listener.onRequestAgeRuleDataUrlFailed(error);
            return;
        }
        // The config must be a JSONObject stored under core_fpcs_cdn_config. Any other type, or no
        // value at all, is treated as null and fails with InvalidAgeRuleInitialization.
        Object obj = ContextConstantUtils.getNormalKV("core_fpcs_cdn_config");
        JSONObject jsonObject = null;
        if (obj instanceof JSONObject) {
            jsonObject = (JSONObject) obj;
        }
        if (jsonObject == null) {
            CGError error = CGError.InvalidAgeRuleInitialization;
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.COMPLIANCESUITE_MODULE)
                    .methodName("requestAgeRuleDataUrl").logLevel(CGLog.LogLevel.e).logType(CGLog.LogType.rum)
                    .logs("requestAgeRuleDataUrl error, config is null :" + error.toJsonString())
                    .build());
            listener.onRequestAgeRuleDataUrlFailed(error);
            return;
        }
        // optString returns an empty string for a missing key, which takes the failure branch
        // below.
        String config = jsonObject.optString("age_compliance");
        if (TextUtils.isEmpty(config)) {
            CGError error = CGError.InvalidAgeRuleInitialization;
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.COMPLIANCESUITE_MODULE)
                    .methodName("requestAgeRuleDataUrl").logLevel(CGLog.LogLevel.e).logType(CGLog.LogType.rum)
                    .logs("requestAgeRuleDataUrl jsonObject is null:" + error.toJsonString())
                    .build());
            listener.onRequestAgeRuleDataUrlFailed(error);
        } else {
            // 利用配置表中的age_compliance拼接出ageRuleDataUrl
            String env = RuntimeConstantsUtils.getEnvironment();
            String gameId = ContextConstantUtils.getGameId();
            // The country code is upper-cased for the file name, using the default-locale
            // toUpperCase.
            String formattedCountryCode = ruleInfo.countryCode.toUpperCase();
            // For example, config "B", env "prod", game "12", version "1.0" and country "us" give
            // "B/age_compliance/prod/12/1.0/US.json".
            String url = String.format("%s/age_compliance/%s/%s/%s/%s.json", config, env, gameId, ruleInfo.version, formattedCountryCode);
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.COMPLIANCESUITE_MODULE)
                    .methodName("requestAgeRuleDataUrl").logLevel(CGLog.LogLevel.d).logType(CGLog.LogType.rum)
                    .logs("requestAgeRuleDataUrl url:" + url)
                    .build());
            listener.onRequestAgeRuleDataUrlSuccess(url);
        }
    }
}
