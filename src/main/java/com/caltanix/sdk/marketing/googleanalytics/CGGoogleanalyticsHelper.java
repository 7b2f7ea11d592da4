/*
 * Firebase Analytics helper singleton that the marketing module loads and sends events to.
 * initialize saves the config's "enable" flag under KEY_ANALYTICS_ENABLE, obtains the
 * FirebaseAnalytics instance, then fetches the app instance id asynchronously. inited reads the
 * stored flag and runs initialize with an empty config unless the flag reads false. onTraceData
 * filters by channel bit and hands events to traceEvent, which converts JSON parameters to a
 * Bundle. Event, user-property and consent calls only log when the instance is still null, while
 * setAnalyticsCollectionEnabled initializes first.
 */
package com.caltanix.sdk.marketing.googleanalytics;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.marketing.BaseMarketingHelper;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CGGoogleanalyticsHelper extends BaseMarketingHelper {

    /**
     * Shared storage key: initialize and setAnalyticsCollectionEnabled write it, and inited reads
     * it with true as the default.
     */
    public static final String KEY_ANALYTICS_ENABLE = "KEY_ANALYTICS_ENABLE";

    private static final String LOG_TAG = CGGoogleanalyticsHelper.class.getSimpleName();

    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "8.5.6.0", 0);

    private static final CGGoogleanalyticsHelper instance = new CGGoogleanalyticsHelper();
    private static CGLogUtil mLogUtil = new CGLogUtil("marketing", LOG_TAG);

    /**
     * Null until initialize obtains it; once set it is reused and never replaced.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    public static CGGoogleanalyticsHelper getInstance() { return instance; }

    /**
     * Decides at startup from the stored flag. A stored false returns early without creating the
     * Firebase instance. If reading the flag throws, isopen stays true and initialization goes
     * ahead.
     */
    public void inited(Context context){
        boolean isopen = true;
        try {
            isopen = LocalStorageUtils.retrieveBoolean(context,KEY_ANALYTICS_ENABLE,true);
            if(!isopen){
                traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.MARKETING_MODULE).logLevel(CGLog.LogLevel.d).logs("google analytics close").build());
                return;
            }
        }catch (Exception e){
            e.printStackTrace();
            traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.MARKETING_MODULE).logLevel(CGLog.LogLevel.e).logs(e.getMessage()).build());
        }
        try {
            if(isopen){
                // The empty config has no "enable" key, so this call leaves the stored flag as it
                // is.
                initialize(new JSONObject());
                traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.MARKETING_MODULE).logLevel(CGLog.LogLevel.d).logs("google analytics opened").build());
            }
        }catch (Exception e){
            e.printStackTrace();
            traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.MARKETING_MODULE).logLevel(CGLog.LogLevel.e).logs(e.getMessage()).build());
        }
    }

    @Override
    public void initialize(JSONObject config) throws Exception {
        traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.MARKETING_MODULE).logLevel(CGLog.LogLevel.d).logs(String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION)).build());

        //把config中的enable属性保存到本地，inited时据此决定是否加载google analytics模块
        boolean isopen = true;
        // Only a present key is saved. The flag does not stop the steps below; it takes effect on
        // a later inited call. A value that is neither a boolean nor the text "true" or "false"
        // makes getBoolean throw JSONException out of initialize before the instance is obtained.
        if(config.has("enable")){
            isopen = config.getBoolean("enable");
            LocalStorageUtils.save(ContextConstantUtils.getCurrentContext(),KEY_ANALYTICS_ENABLE,isopen);
        }
        if (mFirebaseAnalytics == null) mFirebaseAnalytics = FirebaseAnalytics.getInstance(ContextConstantUtils.getCurrentContext());
        // True whenever getInstance returned an instance; the app instance id below is not
        // awaited.
        moduleInitialized = (mFirebaseAnalytics != null);
        if (moduleInitialized) {
            // The listener runs later, so cg_faid may still be unset when initialize returns. A
            // failed task leaves it unset without logging.
            mFirebaseAnalytics.getAppInstanceId().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    if (task.isSuccessful()) {
                        // task.getResult() 获取成功
                        String appInstanceId = task.getResult();
                        // An empty or null id is only logged, so no cg_faid is written for it.
                        if (!TextUtils.isEmpty(appInstanceId)) {
                            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Scaffold-faid:"+appInstanceId);
                            ContextConstantUtils.setNormalKV("cg_faid", TextUtils.isEmpty(appInstanceId) ? "" : appInstanceId);

                        }else{
                            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "FirebaseAnalytics appInstanceId: null");
                        }
                    }
                }
            });
        }
        traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.MARKETING_MODULE).logLevel(CGLog.LogLevel.e).logs("google analytics opened:" + moduleInitialized).build());

    }

    @Override
    public boolean isModuleInitialized() {
        return moduleInitialized;
    }

    /**
     * Copies only String, Long, Integer, Boolean, Float and Double values; nested objects, arrays
     * and JSONObject.NULL are dropped without notice. For {"n":1,"s":"x","a":[1]}, the bundle gets
     * n as int 1 and s as "x", and a is missing. A null argument gives an empty bundle.
     */
    public Bundle jsonToBundle(JSONObject paramJson) {
        Bundle bundle = new Bundle();
        if(paramJson == null) return bundle;
        Iterator<String> iterator = paramJson.keys();
        while (iterator.hasNext()) {
            try {
                // next() runs before get, so a JSONException still advances the iterator and the
                // loop cannot repeat a key.
                String key = iterator.next();
                Object value = paramJson.get(key);
                if(value instanceof String) {
                    bundle.putString(key, (String)value);
                }else if(value instanceof Long) {
                    bundle.putLong(key, (Long)value);
                }else if(value instanceof Integer) {
                    bundle.putInt(key, (Integer)value);
                }else if(value instanceof Boolean) {
                    bundle.putBoolean(key, (Boolean)value);
                }else if(value instanceof Float) {
                    bundle.putFloat(key, (Float)value);
                }else if(value instanceof Double) {
                    bundle.putDouble(key, (Double)value);
                }
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return bundle;
    }

    @Override
    public void onTraceData(String eventName, JSONObject eventParams, int whichDataChannel) {
        traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.MARKETING_MODULE).logLevel(CGLog.LogLevel.d).logs(String.format("[century game] google analytics onTraceData whichDataChannel:%d, whichDataChannel & CGDataChannelType.ADJUST:%d", whichDataChannel, whichDataChannel & 0x20)).build());
        // -1 表示所有渠道，0x20 为 google analytics 渠道位
        if(whichDataChannel == -1 || (whichDataChannel & 0x20) != 0x0) {
            // For example, 0x21 passes (0x21 & 0x20 is 0x20), while 0x10 is skipped (0x10 & 0x20
            // is 0).
            traceEvent(eventName, eventParams);
        }
    }

    @Override
    public void onUserLogin(String uid) {
        // A login before initialize is dropped; the uid is not kept for later.
        if(mFirebaseAnalytics != null)
            mFirebaseAnalytics.setUserId(uid);
    }

    /**
     * Saves the flag before touching Firebase, so even when initialization fails a false value
     * still makes the next inited skip setup. If the instance is missing it initializes first. Any
     * exception, including one from a still-null instance, is caught and logged.
     */
    public void setAnalyticsCollectionEnabled(boolean enabled){
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.MARKETING_MODULE)
                .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("setAnalyticsCollectionEnabled")
                .logs(String.format("setAnalyticsCollectionEnabled start, enabled = %b", enabled))
                .build());
        try{
            LocalStorageUtils.save(ContextConstantUtils.getCurrentContext(),KEY_ANALYTICS_ENABLE,enabled);
            if(null == mFirebaseAnalytics){
                initialize(new JSONObject());
            }
            // This call applies to the current run, while the saved flag decides whether inited
            // sets up Firebase on the next start.
            mFirebaseAnalytics.setAnalyticsCollectionEnabled(enabled);
            traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.MARKETING_MODULE)
                    .logLevel(CGLog.LogLevel.d).logType(CGLog.LogType.rum).methodName("setAnalyticsCollectionEnabled")
                    .logs(String.format("google analytics set collection enabled success:%b", enabled)).build());
        }catch (Exception e){
            e.printStackTrace();
            traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.MARKETING_MODULE)
                    .logLevel(CGLog.LogLevel.e).logType(CGLog.LogType.rum).methodName("setAnalyticsCollectionEnabled")
                    .logs(String.format("google analytics set collection enabled failed:%s",Log.getStackTraceString(e))).build());

        }
    }

    public void traceEvent(String eventName, JSONObject eventParams) {
        if(mFirebaseAnalytics == null) {
            mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("traceEvent").eTag("marketing-call-init").eventParams(eventName).logs("[caltanix] GoogleAnalytics setUserPropertis fail:mFirebaseAnalytics ==null").build());
            return;
        }
        Bundle bundle = jsonToBundle(eventParams);
        // jsonToBundle already returned an empty bundle for null params, so both branches send the
        // same event and differ only in their log text.
        if(eventParams == null) {
            mFirebaseAnalytics.logEvent(eventName, bundle);
            traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.MARKETING_MODULE).logLevel(CGLog.LogLevel.d).logs(String.format("google analytics trace data eventname:%s , eventParams:null", eventName)).build());
        }else {
            mFirebaseAnalytics.logEvent(eventName, bundle);
            traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.MARKETING_MODULE).logLevel(CGLog.LogLevel.d).logs(String.format("google analytics trace data eventname:%s , eventParams:%s", eventName, bundle.toString())).build());
        }

    }


    /**
     * Each value becomes text through String.valueOf, so 3 is sent as "3" and true as "true".
     * eventParams must be non-null once the instance exists, since keys() is called on it
     * directly.
     */
    public void setUserPropertis(JSONObject eventParams) {
        if(mFirebaseAnalytics == null) {
            mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("setUserPropertis").eTag("marketing-call-init").eventParams(eventParams != null ? eventParams.toString() : null).logs("[caltanix] GoogleAnalytics setUserPropertis fail:mFirebaseAnalytics ==null").build());
            return;
        }
        Iterator<String> iterator = eventParams.keys();
        while (iterator.hasNext()) {
            try {
                String key = iterator.next();
                String value = String.valueOf(eventParams.get(key));
                mFirebaseAnalytics.setUserProperty(key, value);
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * 一次性调用设置consent
     * @param adStorage adStorage
     * @param adUserData adUserData
     * @param adPersonalization adPersonalization
     * @param analyticsStorage analyticsStorage
     */
    public void setConsentByInvoke(boolean adStorage, boolean adUserData, boolean adPersonalization, boolean analyticsStorage) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("[CG-CMP-FUNC] call [setConsentByInvoke] firebase setConsent adStorage(%b) adUserData(%b) adPersonalization(%b) analyticsStorage(%b)", adStorage, adUserData, adPersonalization, analyticsStorage));
        if(mFirebaseAnalytics != null) {
            // Each flag maps to GRANTED when true and DENIED when false, and all four consent
            // types are sent on every call. Before initialize the values are only logged, not
            // stored for later.
            Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consentSettings = new HashMap<>(4);
            consentSettings.put(FirebaseAnalytics.ConsentType.AD_STORAGE, adStorage ? FirebaseAnalytics.ConsentStatus.GRANTED : FirebaseAnalytics.ConsentStatus.DENIED);
            consentSettings.put(FirebaseAnalytics.ConsentType.AD_USER_DATA, adUserData ? FirebaseAnalytics.ConsentStatus.GRANTED : FirebaseAnalytics.ConsentStatus.DENIED);
            consentSettings.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, adPersonalization ? FirebaseAnalytics.ConsentStatus.GRANTED : FirebaseAnalytics.ConsentStatus.DENIED);
            consentSettings.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, analyticsStorage ? FirebaseAnalytics.ConsentStatus.GRANTED : FirebaseAnalytics.ConsentStatus.DENIED);
            mFirebaseAnalytics.setConsent(consentSettings);
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "[CG-CMP-FUNC] call setConsentByInvoke finish.");
        }
        else {
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "[CG-CMP-FUNC] call setConsentByInvoke. mFirebaseAnalytics==null");
            traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.MARKETING_MODULE).logLevel(CGLog.LogLevel.e).logs("[CG-CMP-FUNC] call setConsentByInvoke. mFirebaseAnalytics==null").build());
        }
    }

    @Override
    public void traceRum(CGNormalReportLog logBean) {
        if(logBean != null) {
            LogUtil.terminal(logBean);
        }
    }
}
