/*
 * Marketing module singleton that loads the adapters named in its config and passes every later
 * callback on to them. initialize reads the "adapters" array and turns each name into a helper
 * class name. It gets that class's static getInstance through reflection, initializes the helper
 * with its own config section and stores it under its lower-cased name. An adapter that fails to
 * load or initialize is logged and skipped, so one bad entry does not stop the rest. Until
 * initialize has registered helpers, the forwarding callbacks loop over an empty map and do
 * nothing.
 */
package com.caltanix.sdk.marketing;

import common.strings.StringTable;

import android.content.Context;
import android.content.Intent;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.marketing.reportdata.CGReportDataToChannel;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.ReflectionUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CGMarketing extends BaseModule {

	private static final String LOG_TAG = CGMarketing.class.getSimpleName();
	private static final String SUB_MODULE_VERSION = String.format("%s.%s", "8.5.6.0", 0);
	private static final CGMarketing instance = new CGMarketing();
	private static CGLogUtil mLogUtil = new CGLogUtil("marketing", LOG_TAG);
	
	/**
	 * Keyed by lower-cased adapter name. A name listed twice is initialized twice but kept once,
	 * because the later put replaces the earlier entry. HashMap has no fixed order, so helpers
	 * receive each forwarded callback in an unspecified order.
	 */
	private Map<String, BaseMarketingHelper> marketingHelpers = new HashMap<>();
	
	public static CGMarketing getInstance() {
		return instance;
	}
	
	private CGMarketing() {}
	
	/**
	 * Any exception here propagates to initialize, which catches it per adapter. That includes a
	 * ClassCastException when the returned object is not a BaseMarketingHelper.
	 */
	private BaseMarketingHelper getHelper(String helperName) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		helperName = helperName.toLowerCase(Locale.ROOT);
		String formatHelperName;
		// Without an underscore, the name, its upper-cased first letter and the remainder fill a
		// format pattern. With one, "google_analytics" gives
		// com.caltanix.sdk.marketing.googleanalytics.CGGoogleanalyticsHelper.
		if(!helperName.contains("_")) {
			// An empty name reaches this branch because it has no underscore, and charAt(0) then
			// throws StringIndexOutOfBoundsException.
			formatHelperName = String.format(StringTable.get(846), helperName, Character.toUpperCase(helperName.charAt(0)), helperName.substring(1));
		}else {
			String result = toCamelCase(helperName);
			// Only the first camel-case word keeps its capital in the class name, because
			// everything after result.charAt(0) is lower-cased again.
			formatHelperName = String.format("com.caltanix.sdk.marketing.%s.CG%s%sHelper", result.toLowerCase(Locale.ROOT), result.charAt(0), result.substring(1).toLowerCase(Locale.ROOT));
		}
		BaseMarketingHelper helper = (BaseMarketingHelper) ReflectionUtils.invokeStaticMethod(formatHelperName, "getInstance", null);
		return helper;
	}
	
	/**
	 * Empty pieces from leading, trailing or doubled underscores are skipped. So "_ad__net_" gives
	 * "AdNet", and "__" gives an empty string.
	 */
	public static String toCamelCase(String inputString) {
		StringBuilder result = new StringBuilder();
		for(String word:inputString.split("_")) {
			if(!word.isEmpty()) {
				result.append(Character.toUpperCase(word.charAt(0)));
				result.append(word.substring(1).toLowerCase(Locale.ROOT));
			}
		}
		return result.toString();
	}
	
	@Override
	public void initialize(JSONObject config) throws Exception{
		mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs(String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION)).build());
		// optString yields an empty string when "custom_report" is absent, so setConfig never
		// receives null from here.
		String customReport = config.optString("custom_report");
		CGReportDataToChannel.getInstance().setConfig(customReport);
		// This is outside the per-adapter try. A missing or non-array "adapters" entry throws out
		// of initialize before moduleInitialized is set.
		JSONArray moduleArray = config.getJSONArray("adapters");
		for (int i = 0; i < moduleArray.length(); i++) {
			try {
				String helperName = moduleArray.getString(i).toLowerCase(Locale.ROOT);
				// Config keys must be the lower-cased adapter names. Apart from "survey", an
				// adapter without its own JSON object under that key throws here and is skipped.
				JSONObject usingHelperConfig = "survey".equals(helperName) ? new JSONObject() : config.getJSONObject(helperName);
				BaseMarketingHelper usingHelper = getHelper(helperName);
				if (usingHelper != null) {
					usingHelper.initialize(usingHelperConfig);
					// A helper is registered only after its own initialize returns normally, so
					// forwarded callbacks reach only adapters that started.
					marketingHelpers.put(helperName, usingHelper);
				}
			}catch (Exception e) {
				e.printStackTrace();
				mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("Marketing Module initialize failed："+e.getMessage()).build());
			}
		}
		mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("Enabled helpers: "+marketingHelpers.keySet()).build());
		// Set even when every adapter failed and the map is empty.
		moduleInitialized = true;
	}

	@Override
	public void logCommonEvent(String logId, Map<String, String> logInfo) {
		for(String key : marketingHelpers.keySet()) {
			BaseModule value = marketingHelpers.get(key);
			if(value != null) {
				value.logCommonEvent(logId, logInfo);
			}
		}
	}

	@Override
	public void netWorkConnection(boolean networkStats) {
		mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d)
				.logs("network_change:onNetWorkConnect-market").build());
		for (String key : marketingHelpers.keySet()){
			BaseMarketingHelper value= marketingHelpers.get(key);
			value.netWorkConnection(networkStats);
		}
	}

	/**
	 * This and every callback below pass their arguments unchanged to each registered helper. An
	 * exception from one helper ends the loop, so the helpers after it are not called.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		for (String key : marketingHelpers.keySet()){
			marketingHelpers.get(key).onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onDestroy() {
		for (String key : marketingHelpers.keySet()){
			marketingHelpers.get(key).onDestroy();
		}
	}

	@Override
	public void onInstallReferrerReceiver(Context context, Intent intent) {
		for (String key : marketingHelpers.keySet()){
			marketingHelpers.get(key).onInstallReferrerReceiver(context, intent);
		}
	}

	@Override
	public void onNewUser(String uid) {
		for (String key : marketingHelpers.keySet()){
			marketingHelpers.get(key).onNewUser(uid);
		}
	}

	@Override
	public void onPause() {
		for (String key : marketingHelpers.keySet()){
			marketingHelpers.get(key).onPause();
		}
	}

	@Override
	public void onResume() {
		for (String key : marketingHelpers.keySet()){
			marketingHelpers.get(key).onResume();
		}
	}

	@Override
	public void onSesseionEnd() {
		for (String key : marketingHelpers.keySet()){
			marketingHelpers.get(key).onSesseionEnd();
		}
	}

	@Override
	public void onSessionStart() {
		for (String key : marketingHelpers.keySet()){
			marketingHelpers.get(key).onSessionStart();
		}
	}

	@Override
	public void onStart() {
		for (String key : marketingHelpers.keySet()){
			marketingHelpers.get(key).onStart();
		}
	}

	@Override
	public void onStop() {
		for (String key : marketingHelpers.keySet()){
			marketingHelpers.get(key).onStop();
		}
	}

	@Override
	public void onTraceData(String event_name, JSONObject event_params, int whichDataChannel) {
		for (String key : marketingHelpers.keySet()){
			marketingHelpers.get(key).onTraceData(event_name, event_params, whichDataChannel);
		}
	}

	@Override
	public void onUserInfoUpdate(UserInfo userInfo) {
		for (String key : marketingHelpers.keySet()){
			marketingHelpers.get(key).onUserInfoUpdate(userInfo);
		}
	}

	@Override
	public void onUserLogin(String uid) {
		for (String key : marketingHelpers.keySet()){
			marketingHelpers.get(key).onUserLogin(uid);
		}
	}

	@Override
	public void onUserLogout() {
		for (String key : marketingHelpers.keySet()){
			marketingHelpers.get(key).onUserLogout();
		}
	}

}
