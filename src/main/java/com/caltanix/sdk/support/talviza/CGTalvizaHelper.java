/*
 * Holds a single instance that picks, builds and keeps one help-view presenter behind
 * CGShowHelpViewInterface, then forwards lifecycle, language, network and show calls to it.
 * initialize must run first: it either builds the presenter from the local config or starts a
 * two-step fetch. That fetch reads a list of CDN hosts from RemoteUrlConfig's domains, then loads
 * a base config from those hosts. The fetch fills csType, mConfig and gradualRolloutTag, which,
 * with mUid and rolloutTag, decide the presenter type each time it is rebuilt. Show results come
 * back through onShowHelpViewCallback, which fires a one-shot callback and then the long-lived
 * delegate.
 */
package com.caltanix.sdk.support.talviza;

import android.content.Intent;
import android.text.TextUtils;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.internal.ResultCallback;
import com.caltanix.sdk.internal.UrlArrayRequest;
import com.caltanix.sdk.support.BaseSupportHelper;
import com.caltanix.sdk.support.CGShowHelpViewInterface;
import com.caltanix.sdk.support.CGShowHelpViewInterface.CGTalviZaViewType;
import com.caltanix.sdk.support.CGShowHelpViewInterface.HelpViewDelegate;
import com.caltanix.sdk.support.talviza.presenter.TalvizaPresenter;
import com.caltanix.sdk.support.talviza.presenter.TalvizaBannerListener;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.utils.SystemUtil;
import com.google.gson.JsonObject;

import app.netconfig.RemoteUrlConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Routes help views to either a Helpshift or a Talviza presenter. In China the choice comes from
 * the local config. Elsewhere it comes from a remote base config, with a per-user gradual rollout
 * that can move Helpshift users to Talviza.
 */
public class CGTalvizaHelper extends BaseSupportHelper {
	private static final String LOG_TAG = "CGTalvizaHelper";

	public static final String HELPSHIFT_KEY = "helpshift";
	public static final String TALVIZA_KEY = "talviza";


	/**
	 * Only the China path sets this, from the local config's "downgrade" key.
	 */
	public boolean downgrade = false; // talviza 过载（helpshift 降级）
	/**
	 * The game's opt-in for the rollout; it is restored from CGSDK_ROLLOUT_TAG at startup, saved
	 * by setGradualRolloutTag and wiped on logout.
	 */
	public boolean rolloutTag = false;
	/**
	 * Lets setGradualRolloutTag act only once per login session; onUserLogout clears it.
	 */
	public boolean isSetRolloutTag = false;
	/**
	 * True only when the fetched base config has gradual_rollout equal to 1.
	 */
	public boolean gradualRolloutTag = false;
	public JSONObject mConfig = null;
	public String mUid = null;
	public String csType = "";

	/**
	 * Read by setGradualRolloutTag, requestUnreadMessageCount and showHelpViewGlobal; while false,
	 * show requests report CGTalvizaModuleNotSupportedForUse and unread counts report 0 with that
	 * error.
	 */
	public boolean use = false;

	private CGShowHelpViewInterface presenter;
	private CGCallback mCGCallback;
	private HelpViewDelegate delegate;
	private TalvizaBannerListener talviZaBannerDelegate;
	/**
	 * Volatile because the network callbacks write it and the show and init paths read it.
	 */
	private volatile boolean moduleInitialized;
	/**
	 * Guards the fetch chain in initGlobal; compareAndSet lets only one caller start it.
	 */
	private AtomicBoolean isTry = new AtomicBoolean(false);

	private CGTalvizaHelper() {
	}

	private static class InstanceHolder {
		private static final CGTalvizaHelper instance = new CGTalvizaHelper();
	}

	public static CGTalvizaHelper getInstance() {
		return CGTalvizaHelper.InstanceHolder.instance;
	}

	/**
	 * Maps locale spellings to the forms this module uses: "zh_CN" or "zh-Hans-CN" give "zh-Hans",
	 * "zh-TW" or "zh-Hant-HK" give "zh-Hant", "in" gives "id", and e.g. "fr" is returned
	 * unchanged; a null lang throws NullPointerException.
	 */
	public static String getGameLang(String lang) {
		if (lang.equals("zh_CN") || lang.equals("zh-CN") || lang.contains("zh-Hans"))
			return "zh-Hans";
		if (lang.equals("zh_TW") || lang.equals("zh-TW") || lang.contains("zh-Hant"))
			return "zh-Hant";
		if (lang.equals("in"))
			return "id";
		return lang;
	}

	@Override
	public void initialize(JSONObject config) throws Exception {
		LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.TALVIZA_MODULE)
				.logLevel(CGLog.LogLevel.d)
				.className(LOG_TAG)
				.logs(String.format("Config:%s,Version:%s", config, ContextConstantUtils.unitySdkVersion)).build()
		);

		if (ContextConstantUtils.IS_CHINA) {
			initChina(config);
		} else {
			// When this is false, no presenter is built. Later show requests then report
			// CGTalvizaModuleNotSupportedForUse.
			use = config.optBoolean("talviza_in_use");
			if (!use) {
				LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.TALVIZA_MODULE)
						.logLevel(CGLog.LogLevel.d)
						.className(LOG_TAG)
						.logs(String.format("%s.talviza not use", LOG_TAG)).build()
				);
				return;
			}
			// Read before the fetch so the rollout rule in the success callback already sees the
			// stored opt-in.
			rolloutTag = LocalStorageUtils.retrieveBoolean(ContextConstantUtils.getActiveContext(), "CGSDK_ROLLOUT_TAG", false);
			mUid = ContextConstantUtils.getUserId();
			// If the current user id is empty, the last stored user id is used, so the rollout
			// rule can still pick Talviza before a login event arrives.
			if (TextUtils.isEmpty(mUid)) {
				mUid = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "CONTEXT_UTILS_RECENTLY_USERID", null);
			}
			initGlobal(new CGCallback() {
				@Override
				public void onSuccess(JSONObject result) {
					String type = csType;
					// Helpshift switches to Talviza only when all three hold: a known user,
					// gradual_rollout set to 1 on the server, and a rollout tag set by the game or
					// restored from storage. The same rule is repeated in setGradualRolloutTag and
					// showHelpViewGlobal, so keep all three in step.
					if (HELPSHIFT_KEY.equals(type) && !TextUtils.isEmpty(mUid) && gradualRolloutTag && rolloutTag) {
						type = TALVIZA_KEY;
					}
					// initPresenter destroys any earlier presenter before building the new one.
					initPresenter(type, mConfig);
				}

				@Override
				public void onError(CGError errStr) {
					moduleInitialized = false;
					LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "install error:" + errStr);
				}
			});
		}
	}

	@Override
	public void onUserLogin(String uid) {
		// Only stores the id and forwards it; the presenter type is not re-chosen here, so a
		// switch to Talviza after login goes through setGradualRolloutTag.
		mUid = uid;
		if (presenter != null) {
			presenter.onUserLogin(uid);
		}
	}

	@Override
	public void onUserLogout() {
		// The presenter must be rebuilt as csType before mUid is cleared, because the rollout
		// check reads mUid. This undoes a Talviza presenter chosen by the rollout, and the
		// onUserLogout below then reaches the new presenter.
		if (HELPSHIFT_KEY.equals(csType) && !TextUtils.isEmpty(mUid) && gradualRolloutTag && rolloutTag) {
			initPresenter(csType, mConfig);
		}
		// Clearing mUid after the rebuild keeps any later rollout check from picking Talviza until
		// a new login and a new setGradualRolloutTag call.
		mUid = "";
		isSetRolloutTag = false;
		rolloutTag = false;
		// Wiping the stored tag stops the next initialize from restoring this user's opt-in for
		// another user.
		LocalStorageUtils.wipe(ContextConstantUtils.getActiveContext(), "CGSDK_ROLLOUT_TAG");

		if (presenter != null) {
			presenter.onUserLogout();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (presenter != null) {
			presenter.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void netWorkConnection(boolean connection) {
		if (presenter != null) {
			presenter.netWorkConnection(connection);
		}
	}

	@Override
	public void onGameLanguageChange(SystemUtil.CGLanguage locale) {
		if (presenter != null) {
			presenter.onGameLanguageChange(locale);
		}
	}

	public void showHelpView(CGTalviZaViewType viewType) {
		LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, LOG_TAG + "-showHelpView :" + viewType);

		if (ContextConstantUtils.IS_CHINA) {
			showHelpViewChina(viewType);
		} else {
			showHelpViewGlobal(viewType);
		}
	}

	public void setCustomTags(JsonObject customTags) {
		LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, LOG_TAG + "-setCustomTags :" + customTags);

		if (presenter != null) {
			presenter.setCustomTags(customTags);
		}
	}

	public void requestUnreadMessageCount() {
		LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, LOG_TAG + "-requestUnreadMessageCount");

		// Unlike showHelpViewGlobal, this never starts a fetch; without a presenter it reports a
		// count of 0 with CGModuleNotInstall.
		if (!ContextConstantUtils.IS_CHINA && !this.use) {
			if (delegate != null) {
				delegate.onReceiveCSMessage(0, CGError.CGTalvizaModuleNotSupportedForUse);
			}
			return;
		}

		if (presenter != null) {
			presenter.requestUnreadMessageCount();
		} else {
			if (delegate != null) {
				delegate.onReceiveCSMessage(0, CGError.CGModuleNotInstall);
			}
		}
	}

	/**
	 * 设置helpshift，smarthelp的灰度标签
	 */
	public boolean setGradualRolloutTag(boolean strTag) {
		LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "setGradualRolloutTag strTag:" + strTag);

		if (ContextConstantUtils.IS_CHINA) {
			return false;
		}

		// 全局没开，则不沿用
		if (!use) {
			return false;
		}

		if (!HELPSHIFT_KEY.equals(csType)) {
			return false;
		}

		if (!gradualRolloutTag) {
			return false;
		}

		//没登录，则在用helpshift
		if (TextUtils.isEmpty(mUid)) {
			return false;
		}

		// 若上轮开启了，则本轮延续
		if (isSetRolloutTag) {
			return false;
		}
		// Set before the rebuild, so a second call in the same session returns false even if this
		// rebuild produced no presenter.
		isSetRolloutTag = true;

		rolloutTag = strTag;
		LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.TALVIZA_MODULE)
				.logLevel(CGLog.LogLevel.d).logType(CGLog.LogType.rum)
				.methodName("setGradualRolloutTag")
				.logs(LOG_TAG + ".setGradualRolloutTag : " + rolloutTag)
				.build());
		LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "CGSDK_ROLLOUT_TAG", strTag);
		String type = csType;
		if (HELPSHIFT_KEY.equals(type) && !TextUtils.isEmpty(mUid) && gradualRolloutTag && rolloutTag) {
			type = TALVIZA_KEY;
		}
		return initPresenter(type, mConfig);
	}

	public void setDelegate(HelpViewDelegate delegate) {
		// Kept in a field so initPresenter and initChina can attach it to presenters built later.
		this.delegate = delegate;
		setPresenterCallback(delegate);
	}

	public void setPresenterCallback(HelpViewDelegate delegate) {
		if (this.presenter != null) {
			presenter.setDelegate(delegate);
		}
	}

	public TalvizaBannerListener getTalviZaBannerDelegate() {
		return talviZaBannerDelegate;
	}

	public void setTalviZaBannerDelegate(TalvizaBannerListener talviZaBannerDelegate) {
		this.talviZaBannerDelegate = talviZaBannerDelegate;
	}

	public void showConversation(CGCallback callback) {
		// One-shot: onShowHelpViewCallback fires it once and clears it, and a second call before
		// the result replaces the first callback.
		this.mCGCallback = callback;
		showHelpView(CGTalviZaViewType.Conversation);
	}

	public void onShowHelpViewCallback(CGError err) {
		// Fires the one-shot callback before the delegate; a null err means success.
		LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, LOG_TAG + "-onShowHelpViewCallback :" + (err != null ? err.toJsonString() : ""));
		if (mCGCallback != null) {
			if (err != null) {
				mCGCallback.onError(err);
			} else {
				mCGCallback.onSuccess(null);
			}
			mCGCallback = null;
		}
		if (delegate != null) {
			delegate.onShowHelpViewCallback(err);
		}
	}

	/**
	 * Helpshift is reached by looking up its proxy class by name and calling its static
	 * getInstance; Talviza needs a non-null config and gets initialize(config). The returned flag
	 * also becomes moduleInitialized and the result of setGradualRolloutTag.
	 */
	private boolean initPresenter(String type, JSONObject config) {
		if (presenter != null) {
			presenter.destroy();
		}
		if (HELPSHIFT_KEY.equals(type)) {
			presenter = (CGShowHelpViewInterface) ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.support.helpshift.CGHelpshiftProxy", "getInstance", null);
		} else if (config != null && TALVIZA_KEY.equals(type)) {
			presenter = TalvizaPresenter.getInstance();
			presenter.initialize(config);
		}
		moduleInitialized = presenter != null;
		// Reattaches the stored delegate, since a freshly built presenter would not have it.
		setPresenterCallback(delegate);
		LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.TALVIZA_MODULE).logLevel(CGLog.LogLevel.d).className(LOG_TAG).logs(String.format("initPresenter,moduleInitialized is %s, type is %s，config is %s", moduleInitialized, type, config)).build());
		return moduleInitialized;
	}

	/**
	 * The China path makes no network request. The downgrade flag in the local config alone
	 * selects Helpshift over Talviza.
	 */
	private void initChina(final JSONObject config) throws Exception {
		downgrade = config.optBoolean("downgrade");
		if (downgrade) {
			presenter = (CGShowHelpViewInterface) ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.support.helpshift.CGHelpshiftProxy", "getInstance", null);
		} else {
			presenter = TalvizaPresenter.getInstance();
			presenter.initialize(config);
		}
		// The delegate may have been set before initialize, so it is attached here.
		setPresenterCallback(delegate);
		moduleInitialized = presenter != null;
		LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.TALVIZA_MODULE).logLevel(CGLog.LogLevel.d).className(LOG_TAG).logs(String.format("initPresenter,moduleInitialized is %s, config is %s", moduleInitialized, config)).build());
	}

	/**
	 * The isTry flag lets only one fetch run at a time. A concurrent caller gets
	 * CGTalvizaModuleInitializing instead of starting a second chain. Each outcome of the two
	 * requests clears the flag so a later call can retry. This method never sets moduleInitialized
	 * to true; only initPresenter and initChina do.
	 */
	private void initGlobal(final CGCallback callback) {
		// Once initialized, the callback succeeds at once with a null result; callers read csType
		// and mConfig instead of the result.
		if (moduleInitialized) {
			LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.TALVIZA_MODULE)
					.logLevel(CGLog.LogLevel.d)
					.className(LOG_TAG)
					.logs(String.format("%s.initGlobal already initialized", LOG_TAG)).build()
			);

			if (callback != null) {
				callback.onSuccess(null);
			}
			return;
		}

		LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.TALVIZA_MODULE)
				.logLevel(CGLog.LogLevel.d)
				.className(LOG_TAG)
				.logs(String.format("%s.initGlobal start：" + isTry.get(), LOG_TAG)).build()
		);

		if (!isTry.compareAndSet(false, true)) {
			if (callback != null) {
				callback.onError(CGError.CGTalvizaModuleInitializing);
			}
			return;
		}
		// Both domain URLs go into one request, the primary first and the backup second.
		JSONArray urls = new JSONArray();

		urls.put(RemoteUrlConfig.getFpcsDomainUrl());
		urls.put(RemoteUrlConfig.getFpcsBackupDomainUrl());
		Map<String, String> reportTags = new HashMap<>();
		reportTags.put("service_name", "cdn_request");
		new UrlArrayRequest(
				0,
				5,
				null,
				urls,
				new HashMap<String, String>(),
				new ResultCallback() {
					@Override
					public void onSuccess(JSONObject jsonObject) {
						// The cs_cdn_host array from the first response becomes the host list for
						// the second request; the flag stays set until that request finishes.
						JSONArray CS_CDN_HOST = jsonObject.optJSONArray("cs_cdn_host");
						requestCSCDN(CS_CDN_HOST, callback);
					}

					@Override
					public void onFail(CGError error) {
						LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.TALVIZA_MODULE)
								.logLevel(CGLog.LogLevel.e)
								.logType(CGLog.LogType.rum)
								.className(LOG_TAG)
								.logs(String.format("%s.initGlobal,onFail is %s", LOG_TAG, error.toJsonString())).build()
						);
						// The flag is cleared in both failure paths too; otherwise every later
						// call would get CGTalvizaModuleInitializing.
						isTry.set(false);
						moduleInitialized = false;
						if (callback != null) {
							callback.onError(CGError.CGModuleNotInstall);
						}
					}
				}).sendRequest();

	}

	public void requestCSCDN(JSONArray CS_CDN_HOST, final CGCallback callback) {
		LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.TALVIZA_MODULE)
				.logLevel(CGLog.LogLevel.d)
				.className(LOG_TAG)
				.logs(String.format("%s-initGlobal-requestCSCDN start", LOG_TAG)).build()
		);
		// Environment and game id choose which base config file is loaded.
		String env = RuntimeConstantsUtils.getEnvironment();
		String gameId = ContextConstantUtils.getGameId();
		// Builds the config path from environment and game id. For example, env "test" and game id
		// "1001" give "/talviza/base_config/test/1001.json", which is tried against each CDN
		// host.
		String urlPath = String.format("/talviza/base_config/%s/%s.json", env, gameId);
		new UrlArrayRequest(
				0,
				5,
				urlPath,
				CS_CDN_HOST,
				new HashMap<String, String>(),
				new ResultCallback() {
					@Override
					public void onSuccess(JSONObject jsonObject) {
						// Cleared first, so a call made from inside the callback chain can start a
						// new fetch.
						isTry.set(false);
						LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.TALVIZA_MODULE)
								.logLevel(CGLog.LogLevel.d)
								.className(LOG_TAG)
								.logs(String.format("%s-initGlobal-requestCSCDN onSuccess：%s", LOG_TAG, jsonObject)).build()
						);
						mConfig = jsonObject;
						// A missing cs_type gives "", which matches neither key, so initPresenter
						// builds nothing for it.
						csType = mConfig.optString("cs_type");
						// Any value other than 1, or a missing key, turns the rollout off.
						gradualRolloutTag = jsonObject.optInt("gradual_rollout") == 1;

						if (callback != null) {
							callback.onSuccess(jsonObject);
						}
					}

					@Override
					public void onFail(CGError error) {
						LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.TALVIZA_MODULE)
								.logLevel(CGLog.LogLevel.e).eTag("requestCSCDN")
								.logType(CGLog.LogType.rum)
								.logs(String.format("%s-initGlobal-requestCSCDN onFail：%s", LOG_TAG, error)).build()
						);
						isTry.set(false);
						moduleInitialized = false;
						if (callback != null) {
							callback.onError(CGError.CGModuleNotInstall);
						}
					}
				}).sendRequest();
	}

	public void showHelpViewGlobal(final CGTalviZaViewType viewType) {
		if (!use) {
			onShowHelpViewCallback(CGError.CGTalvizaModuleNotSupportedForUse);
			return;
		}

		// Fast path; otherwise the fetch runs now, so a failed fetch at startup is retried on the
		// next show request.
		if (presenter != null && moduleInitialized) {
			presenter.showHelpView(viewType);
			return;
		}

		initGlobal(new CGCallback() {
			public void onSuccess(JSONObject result) {
				String useType = csType;
				// Same three-part rollout rule as in initialize and setGradualRolloutTag.
				if (HELPSHIFT_KEY.equals(useType) && !TextUtils.isEmpty(mUid) && gradualRolloutTag && rolloutTag) {
					useType = TALVIZA_KEY;
				}
				initPresenter(useType, mConfig);
				if (presenter != null) {
					presenter.showHelpView(viewType);
				} else {
					onShowHelpViewCallback(CGError.CGModuleNotInstall);
				}
			}

			// Fetch errors reach the caller unchanged, including CGTalvizaModuleInitializing when
			// another fetch is running.
			public void onError(CGError errStr) {
				moduleInitialized = false;
				onShowHelpViewCallback(errStr);
			}
		});
	}

	public void showHelpViewChina(CGTalviZaViewType viewType) {
		// On this path only initialize sets the presenter, so a missing one is reported without
		// any retry.
		if (presenter != null) {
			presenter.showHelpView(viewType);
		} else {
			onShowHelpViewCallback(CGError.CGModuleNotInstall);
		}
	}
}
