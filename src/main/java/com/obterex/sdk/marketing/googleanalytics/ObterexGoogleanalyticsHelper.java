/*
 * Forwards game analytics to Firebase Analytics through one shared instance. inited reads a stored
 * on/off flag and, unless it is off, calls initialize, which creates the FirebaseAnalytics handle
 * once and marks the module ready. onTraceData filters events by a channel bit mask and passes
 * them to traceEvent, which copies JSON fields into a Bundle before logging the event. onUserLogin
 * and setUserPropertis push the user id and user properties. Until initialize has created the
 * handle, these calls only log or do nothing.
 */
package com.obterex.sdk.marketing.googleanalytics;

import android.content.Context;
import android.os.Bundle;

import com.obterex.sdk.marketing.BaseMarketingHelper;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.LogUtils.CGLog;
import com.obterex.sdk.utils.LogUtils.CGLogUtil;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ObterexGoogleanalyticsHelper extends BaseMarketingHelper {
	/**
	 * Storage key for the on/off flag: initialize writes it and inited reads it with a default of
	 * true, so the module runs unless it was saved as false.
	 */
	public static final String KEY_ANALYTICS_ENABLE = "KEY_ANALYTICS_ENABLE";
	/**
	 * Evaluates to "3.3.2.7.0" and is only printed in the initialize log line.
	 */
	private static final String SUB_MODULE_VERSION = String.format("%s.%s", "3.3.2.7", Integer.valueOf(0));
    private static final String LOG_TAG = ObterexGoogleanalyticsHelper.class.getSimpleName();
	/**
	 * Eagerly created shared instance returned by getInstance.
	 */
	private static final ObterexGoogleanalyticsHelper instance = new ObterexGoogleanalyticsHelper();
	/**
	 * Null until initialize succeeds; every forwarding method checks it before use.
	 */
	private FirebaseAnalytics mFirebaseAnalytics;
	private static CGLogUtil mLogUtil = new CGLogUtil("marketing",LOG_TAG);

	/**
	 * A missing flag does not block start-up because the default is true, and a failed read is
	 * logged before initialization goes ahead.
	 */
	public void inited(Context mCurrentActivity){
		try{
			boolean analytics_enable = LocalStorageUtils.retrieveBoolean(mCurrentActivity, KEY_ANALYTICS_ENABLE,true);
			if (!analytics_enable) {
				mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("google analytics close").build());
				return;
			}
		}catch(Exception e){
			e.printStackTrace();
			mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.e).logs(e.getMessage()).build());
		}
		try{
			// Empty params carry no "enable" key, so this call never rewrites the stored flag.
			JSONObject initParams = new JSONObject();
			this.initialize(initParams);
			mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.e).logs("google analytics opened").build());
		}catch(Exception e){
			e.printStackTrace();
			mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.e).logs(e.getMessage()).build());
		}
	}

	@Override
	public void initialize(JSONObject params) throws Exception {
	    mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs(String.format("Module:%s,Version:%s",LOG_TAG,SUB_MODULE_VERSION)).build());
		// The saved value only affects later inited calls; this call still goes on to create the
		// handle.
		if (params.has("enable")) {
			LocalStorageUtils.save(ContextUtils.getCurrentActivity(), KEY_ANALYTICS_ENABLE, params.getBoolean("enable"));
		}
		// Created once; later initialize calls reuse the existing handle.
		if (mFirebaseAnalytics == null) {
			mFirebaseAnalytics = FirebaseAnalytics.getInstance(ContextUtils.getCurrentActivity());
		}
		moduleInitialized = mFirebaseAnalytics==null?false:true;
		mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.e).logs("google analytics opened:"+moduleInitialized).build());
	}

    @Override
    public void onUserLogin(String gameUid) {
		// Logins that arrive before initialize are dropped, not queued.
		if (mFirebaseAnalytics != null) {
			mFirebaseAnalytics.setUserId(gameUid);
		}
    }

	@Override
	public boolean isModuleInitialized() {
		return moduleInitialized;
	}

	public static ObterexGoogleanalyticsHelper getInstance() {
		return instance;
	}

	@Override
	public void onTraceData(String eventName, JSONObject eventParams,int whichDataChannel){
		// Example: channel 0x21 gives 0x21 & 0x20 = 0x20, so the event is sent; 0x01 gives 0 and
		// is skipped; -1 has every bit set and passes either test.
		mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs(String.format("[century game] google analytics onTraceData whichDataChannel:%d, whichDataChannel & ObterexDataChannelType.ADJUST:%d", whichDataChannel, whichDataChannel & 0x20)).build());
		// -1 means all channels, 0x20 is the Adjust channel bit
		if(whichDataChannel == -1
				|| (whichDataChannel & 0x20) != 0){
			this.traceEvent(eventName,eventParams);
		}
	}

	public void setUserPropertis(JSONObject userPropertis){
		if (mFirebaseAnalytics == null) {
			mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("setUserPropertis").eTag("marketing-call-init").eventParams(userPropertis!=null ? userPropertis.toString() : null).logs("[caltanix] GoogleAnalytics setUserPropertis fail:mFirebaseAnalytics ==null").build());
			return;
		}else{
			// Each value is turned into text with String.valueOf, so 42 becomes "42" and true
			// becomes "true". A key that fails to read is skipped and the rest still go through.
			Iterator<String> keys = userPropertis.keys();
			while(keys.hasNext()){
				String key = keys.next();
				try {
					mFirebaseAnalytics.setUserProperty(key, String.valueOf(userPropertis.get(key)));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}
	}

	public void traceEvent(String eventName, JSONObject eventParams) {
		if (mFirebaseAnalytics == null) {
		    mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("traceEvent").eTag("marketing-call-init").eventParams(eventName).logs("[caltanix] GoogleAnalytics setUserPropertis fail:mFirebaseAnalytics ==null").build());
            return;
        }
		Bundle bundle = new Bundle();
		// A null params object still logs the event, with an empty Bundle.
		if (eventParams == null) {
			mFirebaseAnalytics.logEvent(eventName, bundle);
			mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs(String.format("google analytics trace data eventname:%s , eventParams:%s",eventName,"null")).build());
			return;
		}
		Iterator<String> keys = eventParams.keys();
		while(keys.hasNext()){
			String key = keys.next();
			Object value = null;
			try {
				value = eventParams.get(key);
				// Only String, Long, Integer, Boolean and Float values are copied. Any other type,
				// such as Double, a nested object or an array, is left out of the Bundle with no
				// log entry.
				if (value instanceof String) {
					bundle.putString(key, (String)value);
				}else if(value instanceof Long){
					bundle.putLong(key, (Long)value);
				}else if(value instanceof Integer){
					bundle.putInt(key, (Integer)value);
				}else if(value instanceof Boolean){
					bundle.putBoolean(key, (Boolean)value);
				}else if(value instanceof Float){
					bundle.putFloat(key, (Float)value);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		mFirebaseAnalytics.logEvent(eventName, bundle);
		mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs(String.format("google analytics trace data eventname:%s , eventParams:%s",eventName,eventParams.toString())).build());
	}
}
