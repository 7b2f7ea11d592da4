/*
 * Compliance helper for a custom consent flow. initialize first reports the stored consent status
 * to CGAdjustHelper by reflection, then passes the config_url value to the CustomCMPManager
 * singleton and marks the module initialized. The public setup, commit and update methods delegate
 * straight to that same manager, and setup's result comes back through
 * CustomCMPInitializeListener.
 */
package com.caltanix.sdk.compliancesuite.customcmp;

import android.text.TextUtils;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.compliancesuite.BaseComplianceSuiteHelper;
import com.caltanix.sdk.compliancesuite.customcmp.model.CustomCMPCommitAction;
import com.caltanix.sdk.compliancesuite.customcmp.model.CustomCMPStatus;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ReflectionUtils;

import org.json.JSONObject;

public class CGCustomcmpHelper extends BaseComplianceSuiteHelper {
    private static class InstanceHolder {
        private static final CGCustomcmpHelper instance = new CGCustomcmpHelper();
    }

    public static CGCustomcmpHelper getInstance() {
        return CGCustomcmpHelper.InstanceHolder.instance;
    }

    // log tag
    private static final String LOG_TAG = CGCustomcmpHelper.class.getSimpleName();

    private static final String CMP_CONFIG_PATH_KEY = "config_url";

    private CGCustomcmpHelper() {
    }

    @Override
    public void initialize(JSONObject configData) throws Exception {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.COMPLIANCESUITE_MODULE).logLevel(CGLog.LogLevel.d).logs(LOG_TAG+".initialize "+configData).build());

        // Status reporting runs before the config URL is set, and again on every initialize.
        installStatusReportAdjust();

        // optString gives "" when config_url is absent, so the manager receives an empty string
        // rather than null.
        String cmpUrl = configData.optString(CMP_CONFIG_PATH_KEY);
        CustomCMPManager.getInstance().setConfigUrl(cmpUrl);

        // Set even when status reporting failed, because installStatusReportAdjust catches its own
        // exceptions.
        moduleInitialized = true;
    }

    /**
     * The first boolean sent is whether CountryInfo's cmp region equals "1"; the other two are
     * passed through. The Class array must match the target method's three boolean parameters.
     */
    private void cmpStatusReportAdjust(boolean isInitDone, boolean adPersonalizationBool, boolean isOpenUserData) {
        ReflectionUtils.invokeInstanceMethod("com.caltanix.sdk.marketing.adjust.CGAdjustHelper", "cmpStatusReportAdjust",
                new Class[]{boolean.class, boolean.class,boolean.class},
                new Object[]{"1".equals(com.caltanix.sdk.utils.CountryInfo.getInstance().getCmpRegion()),adPersonalizationBool,isOpenUserData});
    }

    public void installStatusReportAdjust() {
        String retrieve = null;
        try {
            // Reads the consent JSON saved under SP_FIREBASE_STATUS using the active context.
            retrieve = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "SP_FIREBASE_STATUS", null);
            if (TextUtils.isEmpty(retrieve)) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, " comoStatus is null ,set default values to adjust.");
                // With no stored status, both consent flags are reported as on.
                cmpStatusReportAdjust(false, true, true);
            } else {
                // Both keys are required: getBoolean throws when one is missing or not a boolean,
                // and the catch below then skips the report. For example,
                // {"adPersonalizationBool":false,"adUserDataBool":true} reports (region flag,
                // false, true).
                JSONObject jsonObject = new JSONObject(retrieve);
                boolean adPersonalizationBool = jsonObject.getBoolean("adPersonalizationBool");
                boolean isOpenUserData = jsonObject.getBoolean("adUserDataBool");
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format(" comoStatus is notnull ,set default values to adjust. adPersonalizationBool:%b,isOpenUserData%b", adPersonalizationBool, isOpenUserData));
                cmpStatusReportAdjust(true, adPersonalizationBool, isOpenUserData);
            }
        } catch (Exception e) {
            // Any failure is only printed, and initialize continues.
            e.printStackTrace();
        }
    }

    public void setupCustomCMP(String url, CustomCMPInitializeListener listener) {
        CustomCMPManager.getInstance().initCustomCmp(url, listener);
    }

    public JSONObject commitCustomCMPConsent(CustomCMPCommitAction action) {
        return CustomCMPManager.getInstance().commitConsent(action);
    }

    public JSONObject updateElement(String id, boolean isOpen) {
        return CustomCMPManager.getInstance().updateElement(id, isOpen);
    }

    /**
     * Callback for setupCustomCMP, carrying the resulting status, a JSON result and an error
     * value.
     */
    public interface CustomCMPInitializeListener {
        void onCustomCMPInitialize(CustomCMPStatus status, JSONObject result, CGError error);
    }

}
