/*
 * Runs a custom consent screen: it loads a rule, keeps its purposes and vendors as toggleable
 * elements, recomputes linked elements when one changes, and commits and reports the final
 * consent. initCustomCmp checks support, ruleKey and configUrl, then applies the rule from the
 * cached config under "ddsdk.cmp.config", or downloads it when absent. applyRuleConfig fills
 * elements, comoConfig and version, seeding values from the last committed consent under
 * "ddsdk.cmp.como". It then hands the listener a status and UI JSON. updateElement and
 * commitConsent only work after that, and commitConsent ends with reset, so a new init is needed
 * before the next round.
 */
package com.caltanix.sdk.compliancesuite.customcmp;

import encoded.strings.StringTable;

import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.compliancesuite.customcmp.model.CustomCMPCommitAction;
import com.caltanix.sdk.compliancesuite.customcmp.model.CustomCMPElementType;
import com.caltanix.sdk.compliancesuite.customcmp.model.CustomCMPStatus;
import com.caltanix.sdk.internal.CGJsonRequest;
import com.caltanix.sdk.utils.CountryInfo;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.SystemUtil;

import cmpdata.CmpElement;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomCMPManager {
    /**
     * Created lazily by getInstance. The state fields below live as long as this one object.
     */
    private static CustomCMPManager instance = null;
    private String version = null;
    /**
     * The rule's "como" section. Each key maps to an array of element ids, and commitConsent turns
     * each array into a "1"/"0" flag for that key.
     */
    private JSONObject comoConfig = null;
    /** mapping: elementID <--> CmpElement **/
    private HashMap<String, CmpElement> elements = null;
    /**
     * Set through setConfigUrl. initCustomCmp fails with CGUnConfiguredFPCS while it is empty, and
     * redownloadConfig fetches from it again.
     */
    private String configUrl;

    /**
     * Runs after a successful commit. The map is cleared rather than dropped, so elements stays
     * non-null but empty, and updateElement and commitConsent then report "not initialized".
     */
    private void reset() {
        if (elements != null) {
            elements.clear();
        }
        if (comoConfig != null) {
            comoConfig = null;
        }
        version = null;
    }

    /**
     * Builds {"purpose":[...],"vendor":[...]} from displayed elements only, and purposes also
     * carry their affect_vendor array as "vendors". Entries come out in HashMap order, not rule
     * order, and any element whose type is not Purpose lands in the vendor list.
     */
    private JSONObject buildUiJson() throws JSONException, NullPointerException {
        JSONObject ret = new JSONObject();
        JSONArray purpose = new JSONArray();
        JSONArray vendor = new JSONArray();

        Iterator it = elements.keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            CmpElement element = elements.get(key);
            // Hidden elements stay in the map because they still take part in propagation and in
            // the commit. They are only left out of the UI.
            if (element == null || !element.display) continue;

            JSONObject target = new JSONObject();
            boolean isPurpose = false;

            String idKey = null, nameKey = null;
            if (element.elementType.equals(CustomCMPElementType.Purpose)) {
                isPurpose = true;
                idKey = "purpose_id";
                nameKey = "purpose_name";
            } else {
                idKey = "vendor_id";
                nameKey = "vendor_name";
            }
            target.put(idKey, element.id);
            target.put(nameKey, element.name);
            target.put("value", element.value);

            if (isPurpose) {
                target.put("vendors", element.affectArray);
                purpose.put(target);
            } else {
                vendor.put(target);
            }
        }

        ret.put("purpose", purpose);
        ret.put("vendor", vendor);

        return ret;
    }

    public static CustomCMPManager getInstance() {
        if (instance == null) {
            instance = new CustomCMPManager();
        }
        return instance;
    }

    private CustomCMPManager() {

    }

    /**
     * Flat map of id to "1"/"0" for displayed elements only. updateElement returns it so the UI
     * can refresh every toggle that propagation changed.
     */
    private JSONObject buildStatusJson() throws JSONException {
        JSONObject statusJson = new JSONObject();
        Iterator it = elements.keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            CmpElement element = elements.get(key);
            if (element == null || !element.display) continue;

            statusJson.put(element.id, element.value);
        }
        return statusJson;
    }

    /**
     * Gives "1" only when every listed id names a known element whose value is "1". An unknown id
     * counts as disabled, and an empty array gives "1". Example: ["p1","p2"] with p1="1" and
     * p2="0" yields "0".
     */
    private String resolveAllEnabled(JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            String purposeId = array.optString(i);
            CmpElement element = elements.get(purposeId);
            if (element == null || !"1".equals(element.value)) {
                return "0";
            }
        }
        return "1";
    }

    /**
     * Hidden elements keep their stored value whatever the action. AcceptAll and RejectAll
     * override only what the user could see, and any other action keeps the user's choice.
     */
    private String resolveValueForAction(CustomCMPCommitAction action, String value, boolean display) {
        if (!display) {
            return value;
        }
        String target = null;
        switch (action) {
            case AcceptAll:
                target = "1";
                break;
            case RejectAll:
                target = "0";
                break;
            default:
                target = value; // depends on user selection, no force override
                break;
        }
        return target;
    }

    /**
     * Rebuilds state from one rule object plus the cached consent, then calls the listener with
     * the status and UI JSON. Any exception, such as a required key missing from the rule, ends in
     * CustomCMPStatus.Error with CGErrorCMPRuleParseFailed and a null UI JSON.
     */
    private void applyRuleConfig(final String ruleVersion, JSONObject rule, CGCustomcmpHelper.CustomCMPInitializeListener listener) {
        try {
            // A fresh map each call, so elements from an earlier rule never carry over.
            elements = new HashMap<>();
            String comoCache = CmpPreferences.getString(ContextConstantUtils.getActiveContext(), "ddsdk.cmp.como");
            JSONObject purposeMap = null;
            JSONObject vendorMap = null;
            String cachedVersion = null;
            // The cache is the JSON commitConsent stored: version plus purpose, vendor and como
            // maps. Its purpose and vendor maps seed element values below.
            if (!TextUtils.isEmpty(comoCache)) { // cached user consent options exist
                JSONObject comoCahceJson = new JSONObject(comoCache);
                purposeMap = comoCahceJson.optJSONObject("purpose");
                vendorMap = comoCahceJson.optJSONObject("vendor");
                cachedVersion = comoCahceJson.optString("version");
            }

            // getJSONObject and getBoolean throw when "config" or "update_display" is missing,
            // which sends the whole call to the catch block.
            boolean forceDisplay = rule.getJSONObject("config").getBoolean("update_display");

            // No cached version means nothing was committed yet, giving NotDisplayed. A cached
            // version that differs from ruleVersion gives ForcedDisplay only when update_display
            // is true. Otherwise, and when the versions match, the status is AlreadyDisplay.
            CustomCMPStatus status;
            if (TextUtils.isEmpty(cachedVersion)) {
                status = CustomCMPStatus.NotDisplayed;
            } else {
                if (!ruleVersion.equals(cachedVersion)) {
                    if (forceDisplay) {
                        status = CustomCMPStatus.ForcedDisplay;
                    } else {
                        status = CustomCMPStatus.AlreadyDisplay;
                    }
                } else {
                    status = CustomCMPStatus.AlreadyDisplay;
                }
            }

            // Purposes are parsed before vendors into the same map keyed by id, so a vendor
            // sharing an id with a purpose replaces it.
            parsePurposes(rule.getJSONArray("purpose"), purposeMap);
            parseVendors(rule.getJSONArray("vendor"), vendorMap);

            JSONObject uiInfo = buildUiJson();
            // comoConfig and version are assigned only after both parse steps and buildUiJson have
            // succeeded. ruleVersion is the rule key, which commitConsent later stores as the
            // cached version.
            comoConfig = rule.getJSONObject("como");
            version = ruleVersion;
            LogUtil.terminal(new CGNormalReportLog.Builder("CGCustomCMPManager", "customcmp")
                    .module("customcmp").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d)
                    .logs(String.format("[Custom-CMP-FUNC] local cmp rule config parse success! status:%s;version:%s;countryCode:%s;cmpRegion:%s;uiJson:%s", status,ruleVersion,CountryInfo.getInstance().getCountryCode(),CountryInfo.getInstance().getCmpRegion(), uiInfo))
                    .build());
            if (listener != null) {
                listener.onCustomCMPInitialize(status, uiInfo, null);
            }
        } catch (Exception e) {
            CGError err = CGError.CGErrorCMPRuleParseFailed;
            err.setExtra(e.getMessage());
            LogUtil.terminal(new CGNormalReportLog.Builder("CGCustomCMPManager", "customcmp")
                    .module("customcmp").logType(CGLog.LogType.rum).errorCode(err.getErrCode()).logLevel(CGLog.LogLevel.e)
                    .logs("[Custom-CMP-FUNC] local cmp rule config file invalid format: " + err.toJsonString())
                    .build());

            if (listener != null) {
                listener.onCustomCMPInitialize(CustomCMPStatus.Error, null, err);
            }
        }
    }

    /**
     * Runs after a user toggle. It recomputes each element listed in this element's affect list
     * from that element's own affected list. This goes one level only, because recalculated
     * elements do not propagate further.
     */
    private void propagateAffect(CmpElement element) {
        JSONArray affectArray = element.affectArray;
        if (affectArray == null) {
            LogUtil.terminal(LogUtil.LogType.e, null, "CGCustomCMPManager",
                    "parseAffect affectArray == null" + element.id);
            return;
        }

        for (int i = 0; i < affectArray.length(); i++) {
            String affectVendorId = affectArray.optString(i);
            recalcElement(affectVendorId);
        }
    }

    /**
     * Example: vendor v1 has affected_purpose [p1,p2], and p2's affect_vendor lists v1. Switching
     * p2 off sets v1 to "0", and switching p2 back on while p1 is "1" restores v1 to "1". Unknown
     * ids are ignored.
     */
    private void recalcElement(String id) {
        CmpElement element1 = elements.get(id);
        if (element1 == null) {
            return;
        }

        JSONArray affectedArray = element1.affectedArray;

        if (affectedArray == null) {
            LogUtil.terminal(LogUtil.LogType.e, null, "CGCustomCMPManager",
                    "parseAffected affectedArray == null" + element1.id);
            return;
        }

        element1.value = resolveAllEnabled(affectedArray);
    }

    /**
     * Each purpose must have display, purpose_id, affect_vendor, affected_vendor and purpose_name,
     * and also initial_value when no cached value exists. Any missing key throws and aborts the
     * whole rule.
     */
    private void parsePurposes(JSONArray purposeArray, JSONObject comoPurposeCache) throws JSONException, NullPointerException {
        int length = purposeArray.length();
        for (int i = 0; i < length; i++) {

            JSONObject purpose = purposeArray.getJSONObject(i);
            boolean display = purpose.getBoolean("display");
            String id = purpose.getString("purpose_id");
            JSONArray affectArray = purpose.getJSONArray("affect_vendor");
            JSONArray affectedArray = purpose.getJSONArray("affected_vendor");
            String value = null;
            // optString returns an empty string for an id that is not in the cache, so a new
            // element falls through to initial_value.
            if (comoPurposeCache != null) {
                value = comoPurposeCache.optString(id);
            }
            if (TextUtils.isEmpty(value)) {
                value = purpose.getBoolean("initial_value") ? "1" : "0";
            }
            CmpElement cmpElement = new CmpElement();
            cmpElement.elementType = CustomCMPElementType.Purpose;
            cmpElement.id = id;
            cmpElement.name = purpose.getString("purpose_name");
            cmpElement.display = display;
            cmpElement.value = value;
            cmpElement.affectArray = affectArray;
            cmpElement.affectedArray = affectedArray;

            elements.put(id, cmpElement);
        }
    }

    /**
     * Mirrors parsePurposes for vendors, whose links are named affect_purpose and
     * affected_purpose. The same required-key and cache-fallback rules apply.
     */
    private void parseVendors(JSONArray vendorArray, JSONObject comoVendorCache) throws JSONException, NullPointerException {
        int length = vendorArray.length();
        for (int i = 0; i < length; i++) {

            JSONObject vendor = vendorArray.getJSONObject(i);
            boolean display = vendor.getBoolean("display");
            String id = vendor.getString("vendor_id");
            JSONArray affectArray = vendor.getJSONArray("affect_purpose");
            JSONArray affectedArray = vendor.getJSONArray("affected_purpose");
            String value = null;
            if (comoVendorCache != null) {
                value = comoVendorCache.optString(id);
            }
            if (TextUtils.isEmpty(value)) {
                value = vendor.getBoolean("initial_value") ? "1" : "0";
            }


            CmpElement cmpElement = new CmpElement();
            cmpElement.elementType = CustomCMPElementType.Vendor;
            cmpElement.id = id;
            cmpElement.name = vendor.getString("vendor_name");
            cmpElement.display = display;
            cmpElement.value = value;
            cmpElement.affectArray = affectArray;
            cmpElement.affectedArray = affectedArray;

            elements.put(id, cmpElement);
        }
    }

    /**
     * Receives a dict of element and como ids mapped to booleans, and stamps it with a timestamp,
     * distinct id and country code. The dict goes as a string to the BI module's sendCMPData. Four
     * flags go to the analytics helper and are saved for Firebase, and the region plus two flags
     * go to the Adjust helper. Each module is reached by class name through ReflectionUtils.
     */
    private void reportConsent(JSONObject como) throws InvocationTargetException, NoSuchMethodException, IllegalAccessException, JSONException {
        LogUtil.terminal(new CGNormalReportLog.Builder("customcmp", "CGCustomCMPManager").logLevel(CGLog.LogLevel.d).logType(CGLog.LogType.rum).logs(String.format("[Custom-CMP-FUNC] report dict : %s",como)).build());
        // optBoolean yields false when a key is missing or not a boolean. These four therefore
        // depend on como keys with these names in the rule.
        boolean adStorageBool = como.optBoolean("ad_storage");
        boolean adUserDataBool = como.optBoolean("ad_user_data");
        boolean adPersonalizationBool = como.optBoolean("ad_personalization");
        boolean analyticsStorageBool = como.optBoolean("analytics_storage");
        long appLiveTime = SystemUtil.getAppLiveTime();
        // Falls back to wall-clock time when getAppLiveTime returns zero or less.
        como.put("ts", (appLiveTime <=0 ?System.currentTimeMillis():appLiveTime));
        como.put("sdk_distinct_id", DeviceUtils.getDistinctId(ContextConstantUtils.getActiveContext()));
        como.put("country_code", CountryInfo.getInstance().getCountryCode());

        ReflectionUtils.invokeInstanceMethod("com.caltanix.sdk.bi.CGBi",
                "sendCMPData",
                new Class[]{String.class},
                new Object[]{como.toString()});

        // setConsentByInvoke runs only when getInstance returned a non-null object.
        Object o = ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.marketing.googleanalytics.CGGoogleanalyticsHelper", "getInstance", null);
        if (o != null) {
            ReflectionUtils.invokeInstanceMethod(o, "setConsentByInvoke", new Class[]{boolean.class, boolean.class, boolean.class, boolean.class}, adStorageBool, adUserDataBool, adPersonalizationBool, analyticsStorageBool);
        }

        // Firebase
        JSONObject firebaseStatusReport = new JSONObject();
        firebaseStatusReport.put(StringTable.get(1079), adPersonalizationBool);
        firebaseStatusReport.put("adUserDataBool", adUserDataBool);
        firebaseStatusReport.put("adStorageBool", adStorageBool);
        firebaseStatusReport.put("analyticsStorageBool", analyticsStorageBool);
        LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "SP_FIREBASE_STATUS", firebaseStatusReport.toString());

        // Only the exact region string "1" sets isInEEA.
        boolean isInEEA = "1".equals(CountryInfo.getInstance().getCmpRegion());
        ReflectionUtils.invokeInstanceMethod("com.caltanix.sdk.marketing.adjust.CGAdjustHelper", "cmpStatusReportAdjust", new Class[]{boolean.class, boolean.class, boolean.class}, new Object[]{isInEEA, adPersonalizationBool, adUserDataBool});
    }

    /**
     * Fetches the whole config file. On success it caches the response and applies the entry for
     * ruleKey, or reports CGParamsError when that entry is absent. On a network error it reports
     * CGErrorUpdateFileFailed and then starts redownloadConfig.
     */
    private void downloadRuleConfig(final String url, final String ruleKey, final CGCustomcmpHelper.CustomCMPInitializeListener listener) {
        LogUtil.terminal(LogUtil.LogType.d, null, "CGCustomCMPManager", " [Custom-CMP-FUNC] parse rule from local rule failed, try network download");
        HashMap<String, String> cryptoParamMap = new HashMap<>();
        cryptoParamMap.put("service_name", "cmp_cdn_request");
        Request<JSONObject> jsonRequest = new CGJsonRequest(Request.Method.GET, url, cryptoParamMap, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response == null) {
                    if (listener != null) {
                        CGError err = CGError.CGErrorUpdateFileFailed;
                        listener.onCustomCMPInitialize(CustomCMPStatus.Error, null, err);
                    }
                    LogUtil.terminal(LogUtil.LogType.e, null, "CGCustomCMPManager", "response is null");
                    return;
                }
                LogUtil.terminal(LogUtil.LogType.d, null, "CGCustomCMPManager", "[Custom-CMP-FUNC] update rule config success!");
                // The full response is cached before ruleKey is checked, so it is kept even when
                // that key is missing.
                CmpPreferences.putString(ContextConstantUtils.getActiveContext(), StringTable.get(285), response.toString());
                if (response.has(ruleKey)) {
                    JSONObject rule = response.optJSONObject(ruleKey);
                    applyRuleConfig(ruleKey, rule, listener);
                } else {
                    if (listener != null) {
                        CGError err = CGError.CGParamsError;
                        LogUtil.terminal(LogUtil.LogType.e, null, "CGCustomCMPManager",
                                "[Custom-CMP-FUNC] update rule config failed. error:" + err.toJsonString());
                        listener.onCustomCMPInitialize(CustomCMPStatus.Error, null, err);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (listener != null) {
                    CGError err = CGError.CGErrorUpdateFileFailed;
                    err.setExtra(error.getMessage());
                    LogUtil.terminal(new CGNormalReportLog.Builder("CGCustomCMPManager", "customcmp").module("customcmp").logType(CGLog.LogType.rum).errorCode(err.getErrCode()).logLevel(CGLog.LogLevel.e).logs("[Custom-CMP-FUNC] update rule config failed. error:" + err.toJsonString()).build());
                    listener.onCustomCMPInitialize(CustomCMPStatus.Error, null, err);
                }
                // Runs whether or not a listener was given, so the background retry starts on
                // every network failure.
                redownloadConfig();
            }
        });

        // 5000 ms initial timeout with up to two retries.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 1.0F));
        NetworkUtils.add(jsonRequest);
    }

    /**
     * Background retry that stores the config under "ddsdk.cmp.config" for a later initCustomCmp
     * to read. It applies nothing and calls no listener, and it uses a 30000 ms initial timeout
     * with up to two retries.
     */
    private void redownloadConfig() {
        LogUtil.terminal(LogUtil.LogType.e, null, "CGCustomCMPManager", "[Custom-CMP-FUNC] download custom cmp config again!");
        HashMap<String, String> cryptoParamMap = new HashMap<>();
        cryptoParamMap.put("service_name", "cmp_cdn_request");
        Request<JSONObject> jsonRequest = new CGJsonRequest(Request.Method.GET, this.configUrl, cryptoParamMap, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response == null) {
                    LogUtil.terminal(LogUtil.LogType.e, null, "CGCustomCMPManager", "response is null");
                    return;
                }
                CmpPreferences.putString(ContextConstantUtils.getActiveContext(), "ddsdk.cmp.config", response.toString());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder("customcmp", "CGCustomCMPManager").logLevel(CGLog.LogLevel.e).logs("setupCustomCMP error:" + error.getMessage()).build());
            }
        });
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 2, 1.0F));
        NetworkUtils.add(jsonRequest);
    }

    /**
     * Returns {} when not initialized. Otherwise it returns version, purpose and vendor maps of
     * displayed elements, and como flags, and caches them as the consent record applyRuleConfig
     * reads later. On an exception it logs, and the returned object may be only partly filled.
     */
    public JSONObject commitConsent(CustomCMPCommitAction action) {
        JSONObject ret = new JSONObject();
        if (elements == null || elements.isEmpty()) {
            LogUtil.terminal(LogUtil.LogType.e, null, "CGCustomCMPManager", "[Custom-CMP-FUNC] commit custom cmp consent failed : custom cmp is not initialized");
            return ret;
        }
        try {
            ret.put("version", this.version);
            JSONObject $purpose = new JSONObject();
            JSONObject $vendor = new JSONObject();
            JSONObject $reportDict = new JSONObject();

            Iterator it = elements.keySet().iterator();
            while (it.hasNext()) {
                String key = (String) it.next();
                CmpElement element = elements.get(key);
                if (element == null) continue;

                // Every element, hidden ones included, gets its final value written back and a
                // boolean in the report dict. Only displayed elements appear in the returned
                // purpose and vendor maps.
                String value = resolveValueForAction(action, element.value, element.display);
                if (CustomCMPElementType.Purpose.equals(element.elementType)) {
                    if (element.display) {
                        $purpose.put(element.id, value);
                    }
                    $reportDict.put(element.id, "1".equals(value));
                } else {
                    if (element.display) {
                        $vendor.put(element.id, value);
                    }
                    $reportDict.put(element.id, "1".equals(value));
                }
                element.value = value;
            }


            ret.put("purpose", $purpose);
            ret.put("vendor", $vendor);


            //calculate como
            JSONObject $como = new JSONObject();
            if (comoConfig != null) {
                Iterator iterator = comoConfig.keys();
                while (iterator.hasNext()) {
                    String comoKey = (String) iterator.next();
                    JSONArray comoAffectedKeys = comoConfig.getJSONArray(comoKey);
                    String flag = resolveAllEnabled(comoAffectedKeys);
                    $como.put(comoKey, flag);
                    $reportDict.put(comoKey, "1".equals(flag));
                }
            }

            ret.put("como", $como);

            // cached comoJson object
            CmpPreferences.putString(ContextConstantUtils.getActiveContext(), "ddsdk.cmp.como", ret.toString());
            LogUtil.terminal(new CGNormalReportLog.Builder("customcmp", "CGCustomCMPManager").logLevel(CGLog.LogLevel.d).logType(CGLog.LogType.rum).logs(String.format("[Custom-CMP-FUNC] commit custom cmp consent result %s:%s", action.name(), ret)).build());

            reportConsent($reportDict);
            // Reached only when reporting finished without an exception. Otherwise the elements
            // stay loaded.
            reset();
        } catch (Exception e) {
            LogUtil.terminal(new CGNormalReportLog.Builder("customcmp", "CGCustomCMPManager").logLevel(CGLog.LogLevel.e).logs("[Custom-CMP-FUNC] error:" + e.getMessage()).build());
        }

        return ret;
    }

    public void setConfigUrl(String cfgUrl) {
        configUrl = cfgUrl;
    }

    /**
     * Fails with CGMethodNotImplemented when cmp_code_id holds a non-empty value or IS_CHINA is
     * set. It fails with CGParamsMissing for an empty ruleKey and with CGUnConfiguredFPCS for an
     * empty configUrl. The listener runs synchronously for a cached rule, or later from the
     * network response.
     */
    public void initCustomCmp(String ruleKey, CGCustomcmpHelper.CustomCMPInitializeListener listener) {
        Object cmpCodeId = ContextConstantUtils.getNormalKV("cmp_code_id");

        if ((cmpCodeId != null && !TextUtils.isEmpty(String.valueOf(cmpCodeId))) || ContextConstantUtils.IS_CHINA) {
            if (listener != null) {
                CGError err = CGError.CGMethodNotImplemented;
                LogUtil.terminal(LogUtil.LogType.e, null, "CGCustomCMPManager", "[Custom-CMP-FUNC] custom cmp api is not supported: " + err.toJsonString());
                listener.onCustomCMPInitialize(CustomCMPStatus.Error, null, err);
            }
            return;
        }
        LogUtil.terminal(LogUtil.LogType.d, null, "CGCustomCMPManager", "[Custom-CMP-FUNC] custom cmp api is supported");


        if (TextUtils.isEmpty(ruleKey)) {
            if (listener != null) {
                CGError err = CGError.CGParamsMissing;
                LogUtil.terminal(LogUtil.LogType.e, null, "CGCustomCMPManager", "[Custom-CMP-FUNC] custom CMP init failed , missing param: " + err.toJsonString());
                listener.onCustomCMPInitialize(CustomCMPStatus.Error, null, err);
            }
            return;
        }

        String ruleUrl = this.configUrl;
        if (TextUtils.isEmpty(ruleUrl)) {
            if (listener != null) {
                CGError err = CGError.CGUnConfiguredFPCS;
                listener.onCustomCMPInitialize(CustomCMPStatus.Error, null, err);
                LogUtil.terminal(LogUtil.LogType.e, null, "CGCustomCMPManager", "[Custom-CMP-FUNC] custom CMP CGUnConfiguredFPCS error:" + err.toJsonString());
            }
            return;
        }

        String ruleFile = CmpPreferences.getString(ContextConstantUtils.getActiveContext(), "ddsdk.cmp.config");
        if (!TextUtils.isEmpty(ruleFile)) {
            try {
                JSONObject jsonFile = new JSONObject(ruleFile);
                // A cached file that lacks ruleKey or fails to parse falls through to a network
                // download.
                if (jsonFile.has(ruleKey)) {
                    applyRuleConfig(ruleKey, jsonFile.optJSONObject(ruleKey), listener);
                    return;
                }
            } catch (JSONException e) {
                LogUtil.terminal(LogUtil.LogType.e, null, "CGCustomCMPManager", "[Custom-CMP-FUNC]  local cmp exception = " + e.getMessage());
            }
        }
        LogUtil.terminal(LogUtil.LogType.d, null, "CGCustomCMPManager", "[Custom-CMP-FUNC] local cmp rule config file not exist。");
        downloadRuleConfig(ruleUrl, ruleKey, listener);
    }

    /**
     * Sets one element to "1" or "0" and recomputes the elements it affects. It then returns the
     * displayed-status map, or null when not initialized or when building the map fails. An
     * unknown id changes nothing but still returns the current map.
     */
    public JSONObject updateElement(String elementID, boolean status) {
        if (elements == null || elements.isEmpty()) {
            LogUtil.terminal(LogUtil.LogType.e, null, "CGCustomCMPManager", "[Custom-CMP-FUNC] update custom cmp ui failed : custom cmp is not initialized");
            return null;
        }
        CmpElement element = this.elements.get(elementID);
        if (element != null) {
            String finalStatus = (status == true) ? "1" : "0";
            element.value = finalStatus;
            propagateAffect(element);
        } else {
            LogUtil.terminal(LogUtil.LogType.e, null, "CGCustomCMPManager", String.format("[Custom-CMP-FUNC] update cmp ui failed : invalid elementID : %s, status : %s", elementID, status));
        }
        try {
            JSONObject statusJson = buildStatusJson();
            LogUtil.terminal(new CGNormalReportLog.Builder("CGCustomCMPManager", "customcmp").module("customcmp").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).logs(String.format("[Custom-CMP-FUNC] updateElement result : %s",statusJson)).build());
            return statusJson;
        } catch (JSONException e) {
            return null;
        }
    }
}
