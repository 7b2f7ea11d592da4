/*
 * Wraps Google's User Messaging Platform consent flow in a singleton compliance helper. initialize
 * reads a config switch and marks the module initialized; init then fetches the current activity,
 * stores its ConsentInformation and requests a consent info update, reporting the result through
 * InitializeCallback. The two form methods need that stored ConsentInformation and the initialized
 * flag. They show a form on the UI thread, and after an error-free dismissal they persist a
 * display status and time, then call reportCommitData. reportCommitData turns the IAB TCF purpose
 * consent string into four consent flags and forwards them by reflection to a BI module, a Google
 * Analytics helper and, when the switch is on, an Adjust helper.
 */
package com.caltanix.sdk.compliancesuite.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.compliancesuite.BaseComplianceSuiteHelper;
import com.caltanix.sdk.compliancesuite.ComplianceErrors;
import com.caltanix.sdk.compliancesuite.ump.model.CGUMPDisplayStatus;
import com.caltanix.sdk.utils.CGMainThreadUtils;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.gson.JsonObject;

import org.json.JSONObject;

public class CGUmpHelper extends BaseComplianceSuiteHelper {
    private static final String LOG_TAG = "CGUmpHelper";
    /**
     * Stays null until gatherConsent passes its callback, initialization and activity checks. It
     * is assigned before the update request is sent, so its non-null state does not show whether
     * that update succeeded.
     */
    private ConsentInformation consentInformation;
    private static final long UMP_EXPIRE_INTERVAL = 390L * 24 * 60 * 60 * 1000;
    private static final long ONE_DAY = 24 * 60 * 60 * 1000;

    // Gdpr/Ccpa switch string start
    private static final String ENABLE_ADJUST_REPORT_GOOGLE_DMA_KEY =
            "enable_adjust_report_google_dma";
    /**
     * Static and read by reportCommitData; it stays false until initialize reads a true value from
     * the config.
     */
    private static boolean enableAdjustReportGoogleDma = false;
    // Gdpr/Ccpa switch string end

    private CGUmpHelper(){}

    /**
     * Holder idiom: JVM class initialization creates the single instance the first time
     * getInstance touches this class.
     */
    private static class InstanceHolder{
        private static final CGUmpHelper instance = new CGUmpHelper();
    }

    public static CGUmpHelper getInstance() {
        return CGUmpHelper.InstanceHolder.instance;
    }

    /**
     * config must be non-null, since optBoolean is called on it. optBoolean yields false when the
     * key is absent, so the Adjust report stays off unless the config turns it on.
     * moduleInitialized is set last and gates every later consent call.
     */
    @Override
    public void initialize(JSONObject config) throws Exception {
        CGNormalReportLog.Builder normalLogBuilder =
                new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.COMPLIANCESUITE_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs(LOG_TAG + ".initialize " + config);
        LogUtil.terminal(normalLogBuilder.build());

        // read Gdpr/Ccpa switch start
        enableAdjustReportGoogleDma = config.optBoolean(ENABLE_ADJUST_REPORT_GOOGLE_DMA_KEY);
        // read Gdpr/Ccpa switch end

        moduleInitialized = true;
    }

    /**
     * Entry point after initialize. The activity is not checked here; a null activity is passed on
     * and reported by gatherConsent as CGActivityIsNull.
     */
    public void init(InitializeCallback callback) {
        LogUtil.terminal(
                new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.COMPLIANCESUITE_MODULE)
                      .logLevel(CGLog.LogLevel.d)
                      .logs(LOG_TAG + ".init start").build());
        Activity activity = ContextConstantUtils.getCurrentActivity();
        gatherConsent(activity, callback);
    }

    private void gatherConsent(final Activity activity, final InitializeCallback callback) {
        // With no callback the method returns at once, so consentInformation is not assigned and
        // the form calls keep failing with notInitializedError.
        if (callback == null) return;

        // Checks run in this order, so calling before initialize reports SdkNotInstall even when
        // the activity is also null.
        if (!moduleInitialized) {
            callback.onUMPInitializeListener(CGError.SdkNotInstall);
            return;
        }

        if (activity == null) {
            callback.onUMPInitializeListener(CGError.CGActivityIsNull);
            return;
        }

        // Assigned before the request so the form methods and the status getters can use it once
        // this point is reached.
        consentInformation = UserMessagingPlatform.getConsentInformation(activity);
        // Built from the activity with no test device or debug geography set here, so the request
        // carries default debug settings.
        ConsentDebugSettings debugSettings = new ConsentDebugSettings.Builder(activity).build();
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().setConsentDebugSettings(debugSettings).build();
        consentInformation.requestConsentInfoUpdate(
                activity,
                params,
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        LogUtil.terminal(
                                new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.COMPLIANCESUITE_MODULE)
                                        .logLevel(CGLog.LogLevel.d)
                                        .logs(LOG_TAG + ".gatherConsent onConsentInfoUpdateSuccess:").build());

                        // A null error tells the caller the consent info update succeeded.
                        callback.onUMPInitializeListener(null);
                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(FormError error) {
                        // The FormError code and message are copied into the CGError extra as a
                        // small JSON object, for example {"ErrorCode":2,"Message":"..."}, before
                        // the callback sees it.
                        CGError cgError = ComplianceErrors.consentInfoUpdateError();
                        JsonObject extraJson = new JsonObject();
                        extraJson.addProperty("ErrorCode", error.getErrorCode());
                        extraJson.addProperty("Message", error.getMessage());
                        cgError.setExtra(extraJson.toString());

                        LogUtil.terminal(
                                new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.COMPLIANCESUITE_MODULE)
                                        .logLevel(CGLog.LogLevel.d)
                                        .logs(LOG_TAG + ".gatherConsent onConsentInfoUpdateFailure:" + cgError.toJsonString()).build());

                        callback.onUMPInitializeListener(cgError);
                    }
                });
    }

    /**
     * If consentInformation is unset or the module is not initialized, notInitializedError is
     * delivered at once on the calling thread. Otherwise the callback fires later, from the form's
     * dismiss listener or from the null-activity check.
     */
    public void loadAndPresentUMPFormIfRequired(final LoadFormCallback callback) {
        if (callback == null) return;

        LogUtil.terminal(
                new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.COMPLIANCESUITE_MODULE)
                      .logLevel(CGLog.LogLevel.d)
                      .logs(LOG_TAG + ".loadAndPresentUMPFormIfRequired start").build());

        if (consentInformation != null && moduleInitialized) {
            // The form is shown on an activity, so the work is posted to the UI thread, and the
            // activity is looked up there at run time, not at call time.
            CGMainThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final Activity activity = ContextConstantUtils.getCurrentActivity();
                    if (activity == null) {
                        callback.onLoadAndPresentUMPFormIfRequiredDelegate(CGError.CGActivityIsNull);
                        return;
                    }
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                            activity,
                            new ConsentForm.OnConsentFormDismissedListener() {
                                @Override
                                public void onConsentFormDismissed(FormError formError) {
                                    CGError cgError = null;
                                    // A dismissal with an error stores nothing and skips
                                    // reporting; only the wrapped error reaches the callback.
                                    if (formError != null) {
                                        cgError = ComplianceErrors.formDismissError();
                                        JsonObject extraJson = new JsonObject();
                                        extraJson.addProperty("ErrorCode", formError.getErrorCode());
                                        extraJson.addProperty("Message", formError.getMessage());
                                        cgError.setExtra(extraJson.toString());

                                        LogUtil.terminal(
                                                new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.COMPLIANCESUITE_MODULE)
                                                        .logLevel(CGLog.LogLevel.d)
                                                        .logs(LOG_TAG + ".loadAndPresentUMPFormIfRequired onConsentFormDismissed error:" + cgError.toJsonString()).build());
                                    } else {
                                        LogUtil.terminal(
                                                new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.COMPLIANCESUITE_MODULE)
                                                        .logLevel(CGLog.LogLevel.d)
                                                        .logs(LOG_TAG + ".loadAndPresentUMPFormIfRequired onConsentFormDismissed success").build());

                                        // An error-free dismissal records AlreadyDisplayed and the
                                        // current epoch milliseconds under the same two keys that
                                        // showPrivacyOptionsForm writes. It then reports the
                                        // consent data before the callback runs.
                                        LocalStorageUtils.save(activity,
                                                "CGSDK_ump_display_status",
                                                CGUMPDisplayStatus.AlreadyDisplayed.getStatus());
                                        final long currentTimeMillis = System.currentTimeMillis();
                                        LocalStorageUtils.save(activity,
                                                "CGSDK_ump_display_time",
                                                currentTimeMillis
                                        );
                                        reportCommitData();
                                    }

                                    // cgError is still null on the success branch, so the callback
                                    // gets null for success.
                                    callback.onLoadAndPresentUMPFormIfRequiredDelegate(cgError);
                                }
                            });
                }
            });
        } else {
            CGError cgError = ComplianceErrors.notInitializedError();

            LogUtil.terminal(
                    new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.COMPLIANCESUITE_MODULE)
                            .logLevel(CGLog.LogLevel.e)
                            .logs(LOG_TAG + ".showPrivacyOptionsForm error:" + cgError.toJsonString()).build());

            callback.onLoadAndPresentUMPFormIfRequiredDelegate(cgError);
        }
    }

    /**
     * Shows the privacy options form on the current activity and reports the resulting consent.
     */
    public void showPrivacyOptionsForm(final ShowFormCallback callback) {
        if (callback == null) return;

        // Same precondition as loadAndPresentUMPFormIfRequired: init must have assigned
        // consentInformation after initialize ran.
        if (consentInformation == null || !moduleInitialized) {
            CGError cgError = ComplianceErrors.notInitializedError();

            LogUtil.terminal(
                    new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.COMPLIANCESUITE_MODULE)
                            .logLevel(CGLog.LogLevel.e)
                            .logs(LOG_TAG + ".showPrivacyOptionsForm error:" + cgError.toJsonString()).build());

            callback.onUMPFormDisplayCompletedResult(cgError);
        } else {
            LogUtil.terminal(
                    new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.COMPLIANCESUITE_MODULE)
                            .logLevel(CGLog.LogLevel.d)
                            .logs(LOG_TAG + ".showPrivacyOptionsForm start").build());

            // Runs on the UI thread and fetches the activity there; a null activity ends with
            // CGActivityIsNull and shows no form.
            CGMainThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final Activity activity = ContextConstantUtils.getCurrentActivity();
                    if (activity == null) {
                        callback.onUMPFormDisplayCompletedResult(CGError.CGActivityIsNull);
                        return;
                    }
                    UserMessagingPlatform.showPrivacyOptionsForm(
                            activity,
                            new ConsentForm.OnConsentFormDismissedListener() {
                                @Override
                                public void onConsentFormDismissed(FormError formError) {
                                    CGError cgError = null;
                                    // A form error is wrapped with its code and message as JSON in
                                    // the CGError extra, and nothing is stored or reported.
                                    if (formError != null) {
                                        cgError = ComplianceErrors.formDismissError();
                                        JsonObject extraJson = new JsonObject();
                                        extraJson.addProperty("ErrorCode", formError.getErrorCode());
                                        extraJson.addProperty("Message", formError.getMessage());
                                        cgError.setExtra(extraJson.toString());

                                        LogUtil.terminal(
                                                new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.COMPLIANCESUITE_MODULE)
                                                        .logLevel(CGLog.LogLevel.d)
                                                        .logs(LOG_TAG + ".showPrivacyOptionsForm onConsentFormDismissed error:" + cgError.toJsonString()).build());
                                    } else {
                                        LogUtil.terminal(
                                                new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.COMPLIANCESUITE_MODULE)
                                                        .logLevel(CGLog.LogLevel.d)
                                                        .logs(LOG_TAG + ".showPrivacyOptionsForm onConsentFormDismissed success").build());

                                        // An error-free dismissal updates the shared display
                                        // status and time keys, then runs reportCommitData, so
                                        // choices changed in the privacy options form are
                                        // forwarded again.
                                        LocalStorageUtils.save(activity,
                                                "CGSDK_ump_display_status",
                                                CGUMPDisplayStatus.AlreadyDisplayed.getStatus());
                                        final long currentTimeMillis = System.currentTimeMillis();
                                        LocalStorageUtils.save(activity,
                                                "CGSDK_ump_display_time",
                                                currentTimeMillis
                                        );
                                        reportCommitData();
                                    }

                                    // Null here means the form was dismissed without error.
                                    callback.onUMPFormDisplayCompletedResult(cgError);
                                }
                            }
                    );
                }
            });
        }
    }

    private boolean isExpireInterval(Context context) {
        final long lastCommitDataTime = LocalStorageUtils.retrieveLong(
                context,
                "CGSDK_ump_display_time",
                0L
        );

        long showInterval = 0;//ms
        if (lastCommitDataTime > 0) {
            showInterval = System.currentTimeMillis() - lastCommitDataTime;
        }

        return showInterval > UMP_EXPIRE_INTERVAL;
    }

    /**
     * 查看隐私选项表单是否必须(GDPR) true: 必须查看偏好设置界面
     * Check if the Privacy Options form is required (GDPR) true: Required to view the Preference Settings screen.
     */
    public boolean isPrivacyOptionsRequired() {
        // Dereferences consentInformation directly, so calling this before init has assigned it
        // throws NullPointerException.
        return consentInformation.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    /**
     * Check whether ads can be requested.
     * */
    public boolean canRequestAds() {
        // Same precondition as isPrivacyOptionsRequired: consentInformation must already be
        // assigned by init.
        return consentInformation.canRequestAds();
    }

    public interface InitializeCallback {
        /**
         * onUMPInitializeListener
         * @param cgError null on success, otherwise the error
         */
        void onUMPInitializeListener(CGError cgError);
    }

    /**
     * Receives null after an error-free dismissal, otherwise notInitializedError, CGActivityIsNull
     * or a wrapped form error.
     */
    public interface LoadFormCallback {
        void onLoadAndPresentUMPFormIfRequiredDelegate(CGError cgError);
    }

    /**
     * Receives null after an error-free dismissal of the privacy options form, otherwise the error
     * that stopped it.
     */
    public interface ShowFormCallback {
        void onUMPFormDisplayCompletedResult(CGError cgError);
    }

    /**
     * Reads the purpose consent string from the default SharedPreferences of the active context.
     * It builds one report object and hands that same object to the BI, Google Analytics and, when
     * enabled, Adjust forwarders, in that order.
     */
    private void reportCommitData() {
        Context activeContext = ContextConstantUtils.getActiveContext();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activeContext);
        // When the key is absent the default value is used. It is shorter than nine characters, so
        // createReportData leaves all four flags false and adds no purpose entries.
        final String purposeConsents = sharedPreferences.getString("IABTCF_PurposeConsents", "");
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.TOOLS_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(String.format(LOG_TAG + " reportCommitData purposeConsents : %s", purposeConsents)).build());

        JsonObject reportData = createReportData(purposeConsents, activeContext);
        sendBIData(reportData);
        setConsentByInvoke(reportData);
        // switch for report
        if (enableAdjustReportGoogleDma) {
            umpStatusReportAdjust(reportData);
        }
    }

    // for bi sdk
    private void sendBIData(JsonObject jsonObject) {
        // The BI module is reached by class and method name through ReflectionUtils, with the
        // whole report serialized to a JSON string.
        ReflectionUtils.invokeInstanceMethod(
                "com.caltanix.sdk.bi.CGBi",
                "sendUMPData",
                new Class[]{String.class},
                new Object[]{jsonObject.toString()}
        );
    }

    /**
     * Passes the consent flags to the Google Analytics marketing helper.
     */
    private void setConsentByInvoke(JsonObject reportData) {
        // These four keys are added by createReportData on every path, and their values are the
        // strings "true" or "false", so parseBoolean turns them back into booleans.
        final boolean isAdStorage = Boolean.parseBoolean(reportData.get("ad_storage").getAsString());
        final boolean isAdUserData = Boolean.parseBoolean(reportData.get("ad_user_data").getAsString());
        final boolean isAdPersonalization = Boolean.parseBoolean(reportData.get("ad_personalization").getAsString());
        final boolean isAnalyticsStorage = Boolean.parseBoolean(reportData.get("analytics_storage").getAsString());
        // Argument order matters for the reflective lookup: ad storage, ad user data, ad
        // personalization, analytics storage, matching the four boolean parameter types.
        ReflectionUtils.invokeInstanceMethod(
                "com.caltanix.sdk.marketing.googleanalytics.CGGoogleanalyticsHelper",
                "setConsentByInvoke",
                new Class[]{boolean.class, boolean.class, boolean.class, boolean.class},
                new Object[]{isAdStorage, isAdUserData, isAdPersonalization, isAnalyticsStorage}
        );
    }

    // for adjust DMA start
    private boolean isShouldShowConsentRevocation() {
        boolean isShow = false;

        // True only when the stored IABTCF_gdprApplies value is exactly 1; the default 0 from
        // getGdprApplies gives false.
        if (getGdprApplies() == 1) {
            isShow = true;
        }

        return isShow;
    }

    private int getGdprApplies() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ContextConstantUtils.getActiveContext());
        // Read as an int from the same default SharedPreferences that reportCommitData uses for
        // the purpose string.
        return prefs.getInt("IABTCF_gdprApplies", 0);
    }

    private void umpStatusReportAdjust(JsonObject reportData) {
        // The Adjust method takes the GDPR-applies flag first, then ad personalization, then ad
        // user data, which differs from the order in which the two flags are read here.
        final boolean isAdPersonalization = Boolean.parseBoolean(reportData.get("ad_personalization").getAsString());
        final boolean isAdUserData = Boolean.parseBoolean(reportData.get("ad_user_data").getAsString());
        ReflectionUtils.invokeInstanceMethod(
                "com.caltanix.sdk.marketing.adjust.CGAdjustHelper",
                "cmpStatusReportAdjust",
                new Class[]{boolean.class, boolean.class, boolean.class},
                new Object[]{isShouldShowConsentRevocation(), isAdPersonalization, isAdUserData}
        );
    }
    // for adjust DMA end

    private JsonObject createReportData(String purposeConsents, Context context) {
        JsonObject data = new JsonObject();
        boolean isAdPersonalization = false;
        boolean isAdUserData = false;
        boolean isAnalyticsStorage = false;
        boolean isAdStorage = false;
        // The length check guards the read of charAt(8). Index i holds purpose i+1, so the ad
        // flags need purposes 2, 3, 4 and 9, and analytics needs purposes 1 and 7. For example,
        // "101111111" has charAt(1)='0', so the three ad flags are false, while charAt(0) and
        // charAt(6) are '1', so analytics_storage is true.
        if (purposeConsents.length() >= 9) {
            isAdPersonalization =
                    (purposeConsents.charAt(1) == '1') && (purposeConsents.charAt(2) == '1')
                            && (purposeConsents.charAt(3) == '1') && (purposeConsents.charAt(8) == '1');
            // Ad user data and ad storage are not derived separately; both copy the ad
            // personalization result.
            isAdUserData = isAdPersonalization;
            isAnalyticsStorage = (purposeConsents.charAt(0) == '1') && (purposeConsents.charAt(6) == '1');
            isAdStorage = isAdPersonalization;
            // Adds one entry per character, so a ten-character string yields purpose_1 through
            // purpose_10. Any character other than '1' is stored as "false".
            for (int index = 0; index < purposeConsents.length(); index++) {
                data.addProperty("purpose_" + (index + 1), String.valueOf(purposeConsents.charAt(index) == '1'));
            }
        }
        // Flags are stored as strings rather than JSON booleans, which is why setConsentByInvoke
        // and umpStatusReportAdjust parse them with Boolean.parseBoolean.
        data.addProperty("ad_personalization", String.valueOf(isAdPersonalization));
        data.addProperty("ad_user_data", String.valueOf(isAdUserData));
        data.addProperty("analytics_storage", String.valueOf(isAnalyticsStorage));
        data.addProperty("ad_storage", String.valueOf(isAdStorage));
        // The distinct id is added to every report, including those where the purpose string was
        // too short to yield any purpose entries.
        data.addProperty("sdk_distinct_id", DeviceUtils.getDistinctId(context));
        return data;
    }
}
