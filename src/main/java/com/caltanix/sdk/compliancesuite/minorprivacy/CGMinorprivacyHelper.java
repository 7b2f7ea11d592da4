/*
 * Gates device identifiers behind minor-privacy rules and forwards age-info calls to
 * CGAgeInfoManager. initialize reads an enable flag and a list of blocked keys from the config,
 * restores saved age info, and sets this object as the delegate of PrivacyDeviceInfo. Each
 * identifier getter passes its key to isAllowed, which combines the enable flag, the blocked list
 * and the manager's adult, age-tag and parents-authorized values as they stand at call time. A
 * denied getter returns an empty string. The age-info methods keep no state here and only forward
 * to the manager singleton.
 */
package com.caltanix.sdk.compliancesuite.minorprivacy;

import strings.table.StringTable;

import android.text.TextUtils;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.api.CGMinorPrivacyService;
import com.caltanix.sdk.compliancesuite.BaseComplianceSuiteHelper;
import com.caltanix.sdk.compliancesuite.minorprivacy.ageinfo.CGAgeInfoManager;
import com.caltanix.sdk.compliancesuite.minorprivacy.ageinfo.CGUserAgeInfo;
import com.caltanix.sdk.compliancesuite.minorprivacy.ageinfo.CGUserAgeRuleInfo;
import com.caltanix.sdk.compliancesuite.minorprivacy.ageinfo.RequestAgeRuleDataUrlListener;
import com.caltanix.sdk.compliancesuite.minorprivacy.ageinfo.SetAgeInfoDelegate;
import com.caltanix.sdk.compliancesuite.minorprivacy.ageinfo.SetCustomRuleAgeInfoListener;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.SystemUtil;

import device.DeviceInfoSource;
import device.PrivacyDeviceInfo;
import accredit.AccreditCallback;
import registry.ModuleRegistry;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CGMinorprivacyHelper extends BaseComplianceSuiteHelper implements DeviceInfoSource {
    private final static String TAG = "CGMinorPrivacyHelper";
    /**
     * While false, isAllowed lets every key through. It is only changed by initialize.
     */
    private boolean enable = false;
    /**
     * Keys that are blocked for a minor without parental authorization. It stays null when
     * initialize finds no array, and null blocks nothing.
     */
    private List<String> privacyDataList = null;
    private final static String ANDROID_ID = "android_id";
    private final static String FB_ANON_ID = "fb_anon_id";
    private final static String DEVICE_NAME = "device";
    private final static String FAID = "faid";
    private final static String OS_VERSION = "os_version";
    private final static String USER_AGENT = "user_agent";
    private final static String CARRIER = "carrier";
    private final static String GAID = "gaid";
    private final static String PUSH_TOKEN = "push_token";
    private final static String ADJUST_ID = "adid";
    private final static String PRIVACY_DATA_LIST_KEY = "privacy_data_list";
    private final static String ENABLE_KEY = "enable";

    /**
     * Cached identifiers. Each getter fetches again while its cache is null or empty, so a
     * non-empty value is fetched only once.
     */
    private String facebookAnonymousId;
    private String googlePlayAdId;
    private String adjustId;

    /**
     * Holder-class idiom. The JVM creates the instance lazily and thread-safely on the first
     * getInstance call.
     */
    private static class SingletonHolder {
        private static final CGMinorprivacyHelper instance = new CGMinorprivacyHelper();
    }

    public static CGMinorprivacyHelper getInstance() {
        return SingletonHolder.instance;
    }

    private CGMinorprivacyHelper() {
    }

    /**
     * Parental authorization (1) allows every key. Otherwise a key is denied only if the blocked
     * list exists and contains it. For example, with visa 0 and list ["gaid"], "gaid" gives false
     * and "carrier" gives true.
     */
    private boolean baseAllowCheck(String key, int parentsVisa) {
        if (parentsVisa == 1) {
            return true;
        } else {
            return privacyDataList == null || !privacyDataList.contains(key);
        }
    }

    /**
     * The blocked-list check applies only when the age tag is 1. Any other tag allows the key.
     */
    private boolean isAllowedAgeTag(String key, int ageTag, int parentsVisa) {
        if (ageTag == 1) {
            return baseAllowCheck(key, parentsVisa);
        }
        return true;
    }

    /**
     * Decision order: a disabled module allows everything; adult 1 allows; adult 0 goes straight
     * to the blocked-list check; any other adult value falls back to the age tag. Example: adult
     * -1, tag 1, visa 0, list ["adid"] gives isAllowed("adid") false.
     */
    private boolean isAllowed(String key) {
        if (!enable) {
            return true;
        }
        CGAgeInfoManager manager = CGAgeInfoManager.getInstance();
        int adult = manager.getAdult();
        if (adult == 1) {
            return true;
        } else if (adult == 0) {
            int parentsVisa = manager.getParentsAuthorized();
            return baseAllowCheck(key, parentsVisa);
        } else {
            int ageTag = manager.getAgeTag();
            int parentsVisa = manager.getParentsAuthorized();
            return isAllowedAgeTag(key, ageTag, parentsVisa);
        }
    }

    @Override
    public void initialize(JSONObject jsonObject) throws Exception {
        // With a null config, enable keeps its current value and nothing below changes except the
        // service registration.
        if (jsonObject != null) {
            enable = jsonObject.optBoolean(ENABLE_KEY);
            if (enable) {
                // privacyDataList is replaced only when this array is present. Its entries are
                // compared as exact strings against the key constants above.
                JSONArray json_array = jsonObject.optJSONArray(StringTable.getString(427));
                if (json_array != null) {
                    privacyDataList = new ArrayList<>();
                    for (int i = 0; i < json_array.length(); i++) {
                        privacyDataList.add(json_array.getString(i));
                    }
                }

                // Loads saved age info before any getter can consult the manager.
                CGAgeInfoManager.getInstance().restoreFromLocal();

                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.COMPLIANCESUITE_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs("CGMinorPrivacyHelper.initialize enable=true, privacyDataList=" + privacyDataList)
                        .build());

                PrivacyDeviceInfo.getInstance().setDelegate(this);
            }
        }
        // Runs whether or not the module is enabled, so the age service is always reachable
        // through the registry.
        ModuleRegistry.register(CGMinorPrivacyService.class, CGAgeInfoManager.getInstance());
        // Marks the module initialized only when it is enabled.
        moduleInitialized = enable;
    }

    public void requestAgeRuleDataUrl(CGUserAgeRuleInfo ageRuleInfo,
                                      RequestAgeRuleDataUrlListener requestAgeRuleDataUrlListener) {
        CGAgeInfoManager.getInstance().requestAgeRuleDataUrl(ageRuleInfo, requestAgeRuleDataUrlListener);
    }

    public void setAgeInfo(CGUserAgeInfo ageInfo, SetAgeInfoDelegate setAgeInfoDelegate) {
        CGAgeInfoManager.getInstance().setAgeInfo(ageInfo, setAgeInfoDelegate);
    }

    public int getAdult() {
        return CGAgeInfoManager.getInstance().getAdult();
    }

    public void setAdult(int adult) {
        CGAgeInfoManager.getInstance().setAdult(adult);
    }

    public int getAgeTag() {
        return CGAgeInfoManager.getInstance().getAgeTag();
    }

    public void setAgeTag(int ageTag) {
        CGAgeInfoManager.getInstance().setAgeTag(ageTag);
    }

    public int getParentsAuthorized() {
        return CGAgeInfoManager.getInstance().getParentsAuthorized();
    }

    public void setParentsAuthorized(int visa) {
        CGAgeInfoManager.getInstance().setParentsAuthorized(visa);
    }

    public void sendAccreditEmail(String email, AccreditCallback callback) {
        CGAgeInfoManager.getInstance().sendAccreditEmail(email, callback);
    }

    public void setCustomRuleAgeInfo(CGUserAgeInfo ageInfo,
                                     SetCustomRuleAgeInfoListener setCustomRuleAgeInfoListener) {
        CGAgeInfoManager.getInstance().setCustomRuleAgeInfo(ageInfo, setCustomRuleAgeInfoListener);
    }

    @Override
    public String getAdjustId() {
        // Reads from local storage only while the cache is empty. A stored null is returned as
        // null, while a denied key returns "".
        if (isAllowed(ADJUST_ID)) {
            if (TextUtils.isEmpty(this.adjustId)) {
                this.adjustId = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(),
                        "FP_MARKETING_ADJUST_ID", null);
            }
            return this.adjustId;
        }
        return "";
    }

    @Override
    public String getAndroidID() {
        return isAllowed(ANDROID_ID) ? DeviceUtils.getAndroidId(ContextConstantUtils.getActiveContext()) : "";
    }

    @Override
    public String getCarrier() {
        return isAllowed(CARRIER) ? SystemUtil.getCarryName() : "";
    }

    @Override
    public String getDeviceName() {
        return isAllowed(DEVICE_NAME) ? DeviceUtils.getDeviceName() : "";
    }

    @Override
    public String getFAID() {
        // Returns whatever the shared key-value store holds under this key, cast to String. That
        // may be null.
        return isAllowed(FAID) ? (String) ContextConstantUtils.getNormalKV("cg_faid") : "";
    }

    @Override
    public String getFacebookAnonymousId() {
        if (!isAllowed(FB_ANON_ID)) {
            return "";
        }

        // A null reflection result is stored as "". Because the cache is still empty, the next
        // call tries reflection again.
        if (TextUtils.isEmpty(facebookAnonymousId)) {
            // Acquire through reflection
            facebookAnonymousId = (String) ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.social.facebook.FacebookAnonymousIdProvider",
                    "getAnonymousId", null);
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.TOOLS_MODULE)
                    .module(CGBaseLogBean.TOOLS_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("reflection result=" + (facebookAnonymousId == null ? "null" : facebookAnonymousId))
                    .build());
            facebookAnonymousId = facebookAnonymousId == null ? "" : facebookAnonymousId;
        }

        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.TOOLS_MODULE)
                .module(CGBaseLogBean.TOOLS_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("final facebookAnonymousId=" + facebookAnonymousId)
                .build());

        return facebookAnonymousId;
    }

    @Override
    public String getGoogleAdId() {
        if (isAllowed(GAID)) {
            if (TextUtils.isEmpty(this.googlePlayAdId)) {
                // Same caching rule as adjustId. A null or empty result means the next allowed
                // call invokes reflection again.
                this.googlePlayAdId = (String) ReflectionUtils.invokeInstanceMethod("com.caltanix.sdk.bi.CGBi", "getGooglePlayAdId", null, new Object[0]);
            }
            return this.googlePlayAdId;
        }
        return "";
    }

    @Override
    public String getOsVersion() {
        return isAllowed(OS_VERSION) ? DeviceUtils.getOsVersion() : "";
    }

    @Override
    public List<String> getPrivacyDataList() {
        // Returns the field itself rather than a copy. It is null unless initialize built a list.
        return privacyDataList;
    }

    @Override
    public String getPushToken() {
        if (isAllowed(PUSH_TOKEN)) {
            // Read fresh on each call with no caching, so a token stored later is picked up.
            return (String) ContextConstantUtils.getNormalKV("CGSDK_push_token");
        }
        return "";
    }

    @Override
    public String getUserAgent() {
        return isAllowed(USER_AGENT) ? SystemUtil.getWebAgent() : "";
    }
}
