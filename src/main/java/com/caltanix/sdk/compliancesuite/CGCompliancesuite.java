/*
 * Sets up compliance helpers for the suite names listed in the config's "adapters" array. Each
 * name is resolved by reflection to a helper class, initialized with the config object stored
 * under that same name, and kept in a map keyed by that name. onResume and onUserLogin then
 * forward to each stored helper. The module is a singleton created lazily through a holder class.
 */
package com.caltanix.sdk.compliancesuite;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ReflectionUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CGCompliancesuite extends BaseModule {
    /**
     * The instance is created on the first getInstance call, and class loading makes that creation
     * happen once.
     */
    private static class InstanceHolder {
        private static final CGCompliancesuite instance = new CGCompliancesuite();
    }

    public static CGCompliancesuite getInstance() {
        return InstanceHolder.instance;
    }

    // log tag
    private static final String LOG_TAG = CGCompliancesuite.class.getSimpleName();
    private static final String MINOR_PRIVACY_KEY = "minor_privacy";

    /**
     * Keyed by suite name as written in "adapters"; only initialize fills it.
     */
    private Map<String, BaseComplianceSuiteHelper> suiteHelperMap;

    private CGCompliancesuite() {
        suiteHelperMap = new HashMap<>();
    }

    /**
     * Maps a suite name to its helper class by convention. For example, "custom_cmp" becomes
     * "com.caltanix.sdk.compliancesuite.customcmp.CGCustomcmpHelper". An empty name throws on
     * charAt(0).
     */
    private BaseComplianceSuiteHelper getHelper(String suiteName) {
        String helperName = suiteName;
        helperName = helperName.replace("_", "");
        helperName = helperName.toLowerCase(Locale.ROOT);
        String type = helperName;
        // Lowercasing comes before the first letter is capitalised, so "Custom_CMP" and
        // "custom_cmp" both map to the same CGCustomcmpHelper class.
        Character first = type.charAt(0);
        first = Character.toUpperCase(first);
        String helperClassPath = String.format("com.caltanix.sdk.compliancesuite.%s.CG%c%sHelper", type, first, helperName.substring(1));
        // If the returned object is not a BaseComplianceSuiteHelper, the cast throws, and
        // initialize's per-entry catch logs it.
        BaseComplianceSuiteHelper helper = (BaseComplianceSuiteHelper) ReflectionUtils.invokeStaticMethod(helperClassPath, "getInstance", null);
        return helper;
    }

    @Override
    public void initialize(JSONObject configData) throws Exception {
        // optJSONArray gives null when the key is missing or is not an array; the map is then left
        // as it was.
        JSONArray adapters = configData.optJSONArray("adapters");
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "compliancesuite").logLevel(CGLog.LogLevel.d).logs(LOG_TAG+".initialize start adapters:"+adapters).build());

        if (adapters != null) {
            // Clearing only when adapters are present means each configured initialize replaces
            // the whole helper set.
            suiteHelperMap.clear();
            for (int i = 0; i < adapters.length(); i++) {
                // The try covers one entry at a time: a missing config object (getJSONObject
                // throws) or a failing helper is logged and the loop goes on. A helper is stored
                // only after its own initialize returns.
                try {
                    String suiteName = adapters.getString(i);
                    JSONObject suiteConfig = configData.getJSONObject(suiteName);
                    BaseComplianceSuiteHelper suiteHelper = getHelper(suiteName);
                    if (suiteHelper != null) {
                        suiteHelper.initialize(suiteConfig);
                        suiteHelperMap.put(suiteName, suiteHelper);
                    }
                } catch (Exception e) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "compliancesuite").logLevel(CGLog.LogLevel.e).logs(LOG_TAG+".initialize initialize helper error:"+e.getMessage()).build());
                }
            }
        }
    }

    @Override
    public void onResume() {
        if (suiteHelperMap == null) {
            return;
        }
        // Helpers are called in HashMap order, which follows no set sequence.
        for (String key : suiteHelperMap.keySet()) {
            BaseComplianceSuiteHelper suiteHelper = suiteHelperMap.get(key);
            if (suiteHelper != null) {
                suiteHelper.onResume();
            }
        }
    }

    @Override
    public void onUserLogin(String userId) {
        if (suiteHelperMap == null) {
            return;
        }
        // Passes the same userId to every stored helper, in HashMap order.
        for (String key : suiteHelperMap.keySet()) {
            BaseComplianceSuiteHelper suiteHelper = suiteHelperMap.get(key);
            if (suiteHelper != null) {
                suiteHelper.onUserLogin(userId);
            }
        }
    }
}
