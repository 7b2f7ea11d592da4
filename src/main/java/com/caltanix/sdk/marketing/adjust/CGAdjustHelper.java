/*
 * Wraps the Adjust attribution SDK as a marketing helper singleton. initialize reads a JSON
 * config, builds an AdjustConfig with URL strategy, Facebook app id, default tracker and result
 * listeners, and then starts Adjust. Lifecycle, network and user callbacks from the base helper
 * are forwarded to Adjust. Game events, ad revenue and consent choices go out as Adjust events
 * carrying the user, role and device ids held in static fields. Attribution results are cached in
 * fields and local storage by saveAdjustAttribution, and the request methods answer from that
 * cache before asking Adjust. Deep link and link sharing work is handed to a presenter, and log
 * output is gated by the config's enable flag.
 */
package com.caltanix.sdk.marketing.adjust;

import strings.lookup.StringTable;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import app.adjust.AdjustApi;
import app.adjust.AdjustPresenter;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustDeeplink;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustEventFailure;
import com.adjust.sdk.AdjustEventSuccess;
import com.adjust.sdk.AdjustSessionFailure;
import com.adjust.sdk.AdjustSessionSuccess;
import com.adjust.sdk.AdjustThirdPartySharing;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAdidReadListener;
import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.OnAttributionReadListener;
import com.adjust.sdk.OnDeferredDeeplinkResponseListener;
import com.adjust.sdk.OnEventTrackingFailedListener;
import com.adjust.sdk.OnEventTrackingSucceededListener;
import com.adjust.sdk.OnSdkVersionReadListener;
import com.adjust.sdk.OnSessionTrackingFailedListener;
import com.adjust.sdk.OnSessionTrackingSucceededListener;
import com.adjust.sdk.oaid.AdjustOaid;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.dynamicproxy.ApiAnnotation;
import com.caltanix.sdk.dynamicproxy.aop.AopInvocationHandler;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.marketing.BaseMarketingHelper;
import com.caltanix.sdk.marketing.adjust.deeplink.ShortDynamicLinkBean;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.ChannelUtil;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.utils.SystemUtil;
import com.caltanix.sdk.utils.VerificationTool.VerificationUtils;

import device.PrivacyDeviceInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Eager singleton reached through getInstance. The uid, role id, click label and marketing
 * listener are static, so SDK callbacks, login and user info updates all read and write the same
 * values.
 */
public class CGAdjustHelper extends BaseMarketingHelper {

    /**
     * TAG
     */
    private static final String LOG_TAG = "CGAdjustHelper";

    /**
     * 子模块版本号
     */
    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "8.5.6.0", 0);

    /**
     * Prefix put in front of most log messages from this helper, so its lines can be picked out of
     * the shared log.
     */
    protected static final String FUNC_TAG = "[CG-Adjust-FUNC]";

    /**
     * Local storage key holding the last non-empty Adjust id, which requestAdjustId falls back to
     * when Adjust returns none.
     */
    private static final String KEY_ADJUST_ID = "FP_MARKETING_ADJUST_ID";

    /**
     * Read from enable_resend_event. When true, onUserInfoUpdate sends the first launch event on
     * every call instead of only once per install.
     */
    private boolean isResendEventEnabled;
    private String appToken;
    /**
     * Event token sent by onUserInfoUpdate; it is required, because initialize reads it with
     * getString.
     */
    private String firstLaunchEventToken;
    /**
     * Optional token read under a string-table key. When it is absent or empty, onNewUser sends
     * nothing.
     */
    private String newUserEventToken;
    /**
     * Last non-null click label from an attribution change. It is static, so the value survives
     * until a uid is known and onUserLogin can deliver it.
     */
    private static String adjustClickLabel;
    /**
     * JSON text of the full attribution map, filled by saveAdjustAttribution or read back from
     * local storage by requestAdjustAttribution.
     */
    public String adjustAttributionAll = null;
    /**
     * Last non-empty campaign, or the install referrer when the network is unattributed.
     * requestIsHighQualityUserFromAds scans this value for its markers.
     */
    public String highQualityUserFromAdsAttribution = null;

    /**
     * The only registered listener; registering again replaces the previous one, and null switches
     * delivery off.
     */
    private static OnReceiveMarketingMessageListener marketingListener = null;

    /**
     * Set from the config's enable key; traceRum writes output only while this is true.
     */
    private boolean debug = false;

    /**
     * In-memory copy of the attribution tracker name, also stored under install_source.
     */
    private String installSource = null;
    /**
     * Latest Adjust id seen by requestAdjustId, or the stored copy when Adjust reported an empty
     * one.
     */
    public String adjustId = null;

    /**
     * Uid from the last onUserLogin. Events send an empty string while it is null or empty.
     */
    private static String mUid;
    private static String mRoleId;

    /**
     * Created when the class loads. The private constructor keeps this as the only instance.
     */
    private final static CGAdjustHelper instance = new CGAdjustHelper();

    private CGAdjustHelper() {
    }

    /**
     * Deep link presenter wrapped by AopInvocationHandler.newInstance. Every presenter call below
     * checks it for null and only logs when it is missing.
     */
    private AdjustApi mPresenter = AopInvocationHandler.newInstance(new AdjustPresenter());

    /**
     * The config must hold app_token and first_launch_event_token. getString throws JSONException
     * without them, which ends the method before Adjust.initSdk runs and before helperInitialized
     * is set. Every listener is attached to the config first, because the config is handed to
     * Adjust only at initSdk.
     */
    @Override
    public void initialize(JSONObject configData) throws Exception {

        // The version arrives through a callback, so this log line may be written after initialize
        // has returned.
        Adjust.getSdkVersion(new OnSdkVersionReadListener() {
            @Override
            public void onSdkVersionRead(String sdkVersion) {
                traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.MARKETING_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs(FUNC_TAG + "adjust helper init with config data, adjust library version = " + sdkVersion)
                        .build());
            }
        });

        traceRum( new CGNormalReportLog.Builder( LOG_TAG, CGBaseLogBean.MARKETING_MODULE )
                .logLevel(CGLog.LogLevel.d)
                .logs( FUNC_TAG + String.format( "Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION ) )
                .build() );

        appToken = configData.getString("app_token");
        firstLaunchEventToken = configData.getString("first_launch_event_token");
        // The key for the new user token comes from the string table. The token is optional, so
        // has() is checked before getString.
        String newUserKey = StringTable.get(16);
        if (configData.has(newUserKey)) {
            newUserEventToken = configData.getString(newUserKey);
        }
        if (configData.has("enable_resend_event")) {
            isResendEventEnabled = configData.getBoolean("enable_resend_event");
        }
        // OAID reading is turned on only when enable_open_oaid is present and true. In every other
        // case, including a missing key, it is explicitly turned off.
        if (configData.has("enable_open_oaid") && configData.getBoolean("enable_open_oaid")) {
            AdjustOaid.readOaid(ContextConstantUtils.getActiveContext());
        } else {
            AdjustOaid.doNotReadOaid();
        }
        if (configData.has("enable")) {
            debug = configData.getBoolean("enable");
        }

        // The presenter is initialized only when the config has a deeplink entry, and it receives
        // the whole config.
        if (configData.has("deeplink")) {
            if (mPresenter != null) {
                mPresenter.initialize(configData);
            }
        }

        // All five signature fields must be present and numeric. Otherwise getLong throws and
        // initialize stops here. Only the fact that a signature is configured is logged.
        if (configData.has("signature")) {
            JSONObject signatureObj = configData.getJSONObject("signature");
            signatureObj.getLong("secretId");
            signatureObj.getLong("info1");
            signatureObj.getLong("info2");
            signatureObj.getLong("info3");
            signatureObj.getLong("info4");
            // 签名信息属于密钥，不写入日志
            traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.MARKETING_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs(FUNC_TAG + "adjust signature: configured")
                    .build() );
        }
        // While the SDK verify check is running, the sandbox environment replaces the runtime
        // environment.
        String environment = RuntimeConstantsUtils.getEnvironment();
        if (VerificationUtils.isSdkVerifyCheckStart()) {
            environment = AdjustConfig.ENVIRONMENT_SANDBOX;
        }

        AdjustConfig config = new AdjustConfig(ContextConstantUtils.getActiveContext(), appToken, environment);
        config.setLogLevel(LogLevel.VERBOSE);
        config.enableSendingInBackground();

        // optJSONArray gives null and optBoolean gives false when a key is absent, so a config
        // without url_strategy yields an empty domain list.
        JSONArray domainsJson = configData.optJSONArray("url_strategy");
        boolean useSubdomains = configData.optBoolean("use_subdomains");
        boolean isDataResidency = configData.optBoolean("is_data_residency");
        List<String> domains = parseDomains(domainsJson);
        // A configured domain list takes priority. With no list, China builds use adjust.cn
        // followed by adjust.com with subdomains on, and other builds keep Adjust's default
        // strategy.
        if (!domains.isEmpty()) {
            config.setUrlStrategy(domains, useSubdomains, isDataResidency);
            traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.MARKETING_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs(FUNC_TAG + String.format("adjust setUrlStrategy domains:%s, useSubdomains:%s, isDataResidency:%s", domains, useSubdomains, isDataResidency))
                    .build());
        } else {
            //默认中国
            if (ContextConstantUtils.IS_CHINA) {
                config.setUrlStrategy(Arrays.asList("adjust.cn", "adjust.com"), true, false);
            }
        }


        String fbAppId = SystemUtil.getMetaData("com.facebook.sdk.ApplicationId");

        if (!TextUtils.isEmpty(fbAppId)) {
            // replace removes every "fb" in the meta-data value, so "fb123456" becomes "123456"
            // before it is passed to setFbAppId.
            fbAppId = fbAppId.replace("fb", "");
            traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.MARKETING_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs(FUNC_TAG + String.format("adjust setFbAppId : %s", fbAppId))
                    .build());
            config.setFbAppId(fbAppId);
        }

        // Deferred deep links go to the presenter for payload parsing, and then true is returned
        // so Adjust still opens the link itself.
        config.setOnDeferredDeeplinkResponseListener(new OnDeferredDeeplinkResponseListener() {
            @Override
            public boolean launchReceivedDeeplink(Uri deeplink) {

                traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.MARKETING_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs( FUNC_TAG + String.format("adjust setOnDeeplinkResponseListener deeplink: %s", deeplink))
                        .build());
                if (mPresenter != null) {
                    mPresenter.parseDelayDeeplinkPayload(deeplink);
                }
                return true;//SDK进行deeplike 处理，true
            }
        });

        // The four tracking listeners share one pattern: they log the server's JSON response and
        // pass it to VerificationUtils with 1 for success and 0 for failure.
        config.setOnEventTrackingSucceededListener(new OnEventTrackingSucceededListener() {
            @Override
            public void onEventTrackingSucceeded(AdjustEventSuccess eventSuccessResponseData) {
                traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.MARKETING_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs( FUNC_TAG + String.format("adjust EventTrackingSucceeded: %s", eventSuccessResponseData.jsonResponse))
                        .build());
                VerificationUtils.FunctionSendToPc("result",
                        String.format("adjust EventTrackingSucceeded: %s", eventSuccessResponseData.jsonResponse),
                        1);
            }
        });

        config.setOnEventTrackingFailedListener(new OnEventTrackingFailedListener() {
            @Override
            public void onEventTrackingFailed(AdjustEventFailure eventFailureResponseData) {
                traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.MARKETING_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs( FUNC_TAG + String.format("adjust EventTrackingFailed: %s", eventFailureResponseData.jsonResponse))
                        .build());
                VerificationUtils.FunctionSendToPc("result",
                        String.format("adjust EventTrackingFailed: %s", eventFailureResponseData.jsonResponse),
                        0);
            }
        });

        config.setOnSessionTrackingSucceededListener(new OnSessionTrackingSucceededListener() {
            @Override
            public void onSessionTrackingSucceeded(AdjustSessionSuccess sessionSuccessResponseData) {
                traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.MARKETING_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs( FUNC_TAG + String.format( "adjust OnSessionTrackingSucceeded: %s", sessionSuccessResponseData.jsonResponse))
                        .build());
                VerificationUtils.FunctionSendToPc("result",
                        String.format( "adjust OnSessionTrackingSucceeded: %s", sessionSuccessResponseData.jsonResponse),
                        1);
            }
        });

        config.setOnSessionTrackingFailedListener(new OnSessionTrackingFailedListener() {
            @Override
            public void onSessionTrackingFailed(AdjustSessionFailure sessionFailureResponseData) {
                traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.MARKETING_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs( FUNC_TAG + String.format( "adjust OnSessionTrackingFailed: %s", sessionFailureResponseData.jsonResponse))
                        .build());
                VerificationUtils.FunctionSendToPc("result",
                        String.format( "adjust OnSessionTrackingFailed: %s", sessionFailureResponseData.jsonResponse),
                        0);
            }
        });

        // A failing channel lookup only prints the stack trace, so initialization continues
        // without a default tracker.
        try {
            String track = ChannelUtil.getChannel(ContextConstantUtils.getActiveContext());
            if (!TextUtils.isEmpty(track)) {
                traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.MARKETING_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs( FUNC_TAG + String.format( "adjust track: %s", track))
                        .build());
                config.setDefaultTracker(track);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Cost data is requested inside attribution results, so the maps saved by
        // saveAdjustAttribution can carry cost fields.
        config.enableCostDataInAttribution();

        // On every attribution change the Adjust id is refreshed and stored, the click label is
        // kept and passed on, and the attribution is cached.
        config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
            @Override
            public void onAttributionChanged(AdjustAttribution attribution) {
                traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.MARKETING_MODULE)
                        .eTag("onReceiveMarketingMessage")
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .logs(FUNC_TAG + String.format("adjustAttribution = %s", attribution.toString()))
                        .build());
                // The callback only logs. The useful side effect is requestAdjustId updating
                // adjustId and its stored copy.
                requestAdjustId(new RequestADIDCallback() {
                    @Override
                    public void onRequestADID(String adid) {
                        LogUtil.terminal(new CGNormalReportLog.Builder( LOG_TAG, CGBaseLogBean.CORE_MODULE )
                                .logLevel(CGLog.LogLevel.d)
                                .logs( "Scaffold-adid:"+ adid)
                                .build() );

                    }
                });
                // When no uid is known yet, the label is only stored, and onUserLogin delivers it
                // later. Between the two paths, the listener hears of the label whichever of login
                // and attribution comes first.
                if (attribution.clickLabel != null) {
                    adjustClickLabel = attribution.clickLabel;
                    if (!TextUtils.isEmpty(mUid) && null != marketingListener) {
                        marketingListener.onReceiveMarketingMessage("adjust", adjustClickLabel, mUid);
                    }
                }

                saveAdjustAttribution(attribution);
            }
        });

        // From here on, Adjust runs with the config built above; later changes to config would not
        // reach it.
        Adjust.initSdk(config);

        // Offline mode is entered at start only when the build allows offline mode and no network
        // is available. netWorkConnection switches it back and forth afterwards.
        if (ContextConstantUtils.isOffLineMode() && !SystemUtil.isNetWorkAvailable) {
            Adjust.switchToOfflineMode();
        }

        // These two assignments come last, so a config that throws earlier never marks the helper
        // initialized.
        helperConfig = configData;
        helperInitialized = true;
    }

    @Override
    public void onUserLogin(String uid) {
        // The uid is stored even when it is null, which also clears the value that events send.
        mUid = uid;
        traceRum( new CGNormalReportLog.Builder( LOG_TAG, CGBaseLogBean.MARKETING_MODULE )
                .logLevel(CGLog.LogLevel.d)
                .logs( FUNC_TAG + "Adjust helper onUserLogin." + mUid )
                .build() );
        // Delivers a click label that arrived before login. Each later login with a non-null uid
        // delivers it again.
        if (uid != null &&  this.adjustClickLabel != null) {
            traceRum( new CGNormalReportLog.Builder( LOG_TAG, CGBaseLogBean.MARKETING_MODULE )
                    .logLevel(CGLog.LogLevel.d)
                    .logs( FUNC_TAG + String.format( "Adjust helper onReceiveMarketingMessage." ) )
                    .build() );

            if (null != CGAdjustHelper.marketingListener) {
            	CGAdjustHelper.marketingListener.onReceiveMarketingMessage( "adjust", this.adjustClickLabel, uid );
            }
        }
    }

    /**
     * Class.forName also initializes the class. Only ClassNotFoundException gives false; other
     * loading errors propagate to the caller.
     */
    public static boolean doesClassExist(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Builds an ad revenue record for the given source and attaches the same five callback
     * parameters that getAdjustEvent adds to events.
     */
    private AdjustAdRevenue getAdjustAdRevenue(String adtype) {
        AdjustAdRevenue adjustAdRevenue = new AdjustAdRevenue(adtype);
        final String distinctId = DeviceUtils.getDistinctId(ContextConstantUtils.getActiveContext());

        // fpid and user_id both carry the login uid. Null or empty ids become empty strings, so
        // each of the five keys is always present.
        adjustAdRevenue.addCallbackParameter("fpid", TextUtils.isEmpty(mUid) ? "" :mUid);
        adjustAdRevenue.addCallbackParameter("user_id", TextUtils.isEmpty(mUid)?"":mUid);
        adjustAdRevenue.addCallbackParameter("role_id", TextUtils.isEmpty(mRoleId)?"":mRoleId);
        String faid =  PrivacyDeviceInfo.getInstance().getFAID();
        adjustAdRevenue.addCallbackParameter("distinct_id", TextUtils.isEmpty(distinctId) ? "" : distinctId);
        adjustAdRevenue.addCallbackParameter("faid",  TextUtils.isEmpty(faid) ? "" : faid);
        return adjustAdRevenue;
    }

    /**
     * Shared by both adjustTrackEvent overloads, so every tracked event carries uid, role id,
     * distinct id and FAID as callback parameters.
     */
    private AdjustEvent getAdjustEvent(String eventToken) {
        AdjustEvent adjustEvent = new AdjustEvent(eventToken);

        final String distinctId = DeviceUtils.getDistinctId(ContextConstantUtils.getActiveContext());

        adjustEvent.addCallbackParameter("fpid", TextUtils.isEmpty(mUid) ? "" :mUid);
        adjustEvent.addCallbackParameter("user_id", TextUtils.isEmpty(mUid)?"":mUid);
        adjustEvent.addCallbackParameter("role_id", TextUtils.isEmpty(mRoleId)?"":mRoleId);
        String faid =  PrivacyDeviceInfo.getInstance().getFAID();
        adjustEvent.addCallbackParameter("distinct_id", TextUtils.isEmpty(distinctId) ? "" : distinctId);
        adjustEvent.addCallbackParameter("faid",  TextUtils.isEmpty(faid) ? "" : faid);
        return adjustEvent;
    }

    //用户信息回调
    @Override
    public void onUserInfoUpdate(UserInfo info) {
        // Sends the first launch event once per install, using a local storage flag, unless
        // resending is enabled. The role id is stored before tracking so that getAdjustEvent
        // includes it.
        traceRum( new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.MARKETING_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(FUNC_TAG + "UserInfo."+ info.toString() )
                .build() );


        // A missing flag reads as false, which is the state of a fresh install.
        boolean sendFirstOpenAdjust = LocalStorageUtils.retrieveBoolean(ContextConstantUtils.getActiveContext(), "ADJUST_FIRST_OPEN_SEND", false);

        if (!sendFirstOpenAdjust || isResendEventEnabled) {//用户第一次打开游戏
            HashMap<String, String> extra = new HashMap();
            mRoleId = info.getGameUserId();
                LogUtil.terminal(new CGNormalReportLog.Builder( LOG_TAG, CGBaseLogBean.BI_MODULE )
                        .logType(CGLog.LogType.rum)
                        .logLevel( CGLog.LogLevel.d )
                        .methodName( "firstLaunchEventToken" )
                        .logs( FUNC_TAG + "UserInfo."+ info  )
                        .build() );
            adjustTrackEvent(firstLaunchEventToken, extra);
            // The flag is saved only after the event has been queued with Adjust. A throw while
            // the event is being built leaves the flag unset, and the next update tries again.
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "ADJUST_FIRST_OPEN_SEND", Boolean.TRUE);
        }
    }

    /**
     * Routes a generic trace call to Adjust when the channel mask has the 0x10 bit. For example,
     * 0x11 & 0x10 is 16, so the event is tracked, while 0x01 & 0x10 is 0 and the call is ignored.
     */
    @Override
    public void onTraceData(String eventToken, JSONObject eventData, int whichDataChannel) {
        traceRum( new CGNormalReportLog.Builder( LOG_TAG, CGBaseLogBean.MARKETING_MODULE )
                .logLevel(CGLog.LogLevel.d)
                .logs( FUNC_TAG + String.format("[century game] adjust onTraceData whichDataChannel:%d, whichDataChannel & CGDataChannelType.ADJUST:%d", whichDataChannel, whichDataChannel & 0x10))
                .build() );

        // -1 has every bit set, so it would pass the mask test; this early return keeps it from
        // being tracked.
        if (whichDataChannel == -1) {
            return;
        }

        if ((whichDataChannel & 0x10) != 0) {
            if (eventData == null) {
                adjustTrackEvent(eventToken);
            } else {
                // Each value is read with getString. A key whose value getString rejects is
                // skipped after its stack trace is printed, and the remaining keys are still sent.
                Iterator<String> iterator = eventData.keys();
                HashMap<String, String> eventDataMap = new HashMap<>();

                while (iterator.hasNext()) {
                    String key = iterator.next();
                    try {
                        eventDataMap.put(key, eventData.getString(key));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                adjustTrackEvent(eventToken, eventDataMap);
            }
        }
    }

    @Override
    public void onNewUser(String uid) {
        // The uid argument is not read here; the event gets its user ids from mUid through
        // getAdjustEvent.
        if (!TextUtils.isEmpty(newUserEventToken)) {
            HashMap<String, String> extra = new HashMap();
            adjustTrackEvent(newUserEventToken, extra);
        }
    }



    /**
     * Resume and pause are passed to Adjust so that it can track sessions.
     */
    @Override
    public void onResume() {
        Adjust.onResume();
    }

    @Override
    public void onPause() {
        Adjust.onPause();
    }

    @Override
    public void netWorkConnection(boolean isConnect) {
        // Network changes switch Adjust's mode only when offline mode is allowed. Otherwise Adjust
        // is left as it is.
        if (ContextConstantUtils.isOffLineMode()) {
            if (isConnect) {
                Adjust.switchBackToOnlineMode();
            } else {
                Adjust.switchToOfflineMode();
            }
        }
    }

    @Override
    public void traceRum(CGNormalReportLog cgLog) {
        // Drops null logs and all logs while debug is false. Calls made before initialize reads
        // the enable key see the value from any earlier configuration.
        if (null != cgLog && this.debug) {
            LogUtil.terminal(cgLog);
        }
    }

    /**
     * Converts a JSON array to strings with optString, so missing entries become empty strings and
     * numbers become their text. A null or empty array gives an empty list.
     */
    private List<String> parseDomains(JSONArray domainsJson) {
            List<String> domainsList = new ArrayList<>();
            if (domainsJson != null && domainsJson.length() > 0) {
                for (int i = 0; i < domainsJson.length(); i++) {
                    domainsList.add(domainsJson.optString(i));
                }
            }
            return domainsList;
    }

    public static CGAdjustHelper getInstance() {
        return instance;
    }

    /**
     * Static, so a listener can be registered before the helper is initialized; the label is
     * delivered once both a uid and a click label exist.
     */
    public static void registerMarketingListener( OnReceiveMarketingMessageListener listener ) {
        CGAdjustHelper.marketingListener = listener;
    }

    public static OnReceiveMarketingMessageListener getMarketingListener() {
        return CGAdjustHelper.marketingListener;
    }

    /**
     * Hands an opened deep link to Adjust for attribution, using the active context.
     */
    public void appWillOpenUrl(Uri deeplink) {
        traceRum( new CGNormalReportLog.Builder( LOG_TAG, CGBaseLogBean.MARKETING_MODULE )
                .logLevel(CGLog.LogLevel.d)
                .logs( FUNC_TAG + "appWillOpenUrl deeplink is " + deeplink)
                .build() );
        AdjustDeeplink adjustDeeplink = new AdjustDeeplink(deeplink);
        Adjust.processDeeplink(adjustDeeplink, ContextConstantUtils.getActiveContext());
    }

    /**
     * Tracks an event with only the default callback parameters.
     */
    @ApiAnnotation(clazz=LOG_TAG)
    public void adjustTrackEvent(String eventId) {
        traceRum( new CGNormalReportLog.Builder( LOG_TAG, CGBaseLogBean.MARKETING_MODULE )
                .logLevel(CGLog.LogLevel.d)
                .logs( FUNC_TAG + "adjust helper trace event token = " + eventId)
                .build() );
        Adjust.trackEvent(getAdjustEvent(eventId));
    }

    /**
     * Extra pairs are added after the default parameters, and they are logged as "key:value,"
     * pairs. For example, {level=5} is logged as "level:5,". A null or empty map sends just the
     * defaults.
     */
    @ApiAnnotation(clazz=LOG_TAG)
    public void adjustTrackEvent(String eventId, HashMap<String, String> extra) {
        AdjustEvent adjustEvent =  getAdjustEvent(eventId);

        StringBuilder eventData = new StringBuilder();
        if (extra != null && extra.size() > 0) {
            for (String key : extra.keySet()) {
                eventData.append(key).append(":").append(extra.get(key)).append(",");
                adjustEvent.addCallbackParameter(key, extra.get(key));
            }
        }
        traceRum( new CGNormalReportLog.Builder( LOG_TAG, CGBaseLogBean.ADJUST_MODULE )
                .logLevel(CGLog.LogLevel.d)
                .methodName("adjustTrackEvent")
                .logs( FUNC_TAG + eventData.toString() )
                .build() );
        Adjust.trackEvent(adjustEvent);
    }

    /**
     * @param adType If you use admob, please use admob_sdk. if you use max, please use applovin_max_sdk
     */
    public void reportAdRevenueToAdjust(String adType, Double advervenue, String currency) {
        // advervenue is unboxed by the division below, so a null amount throws
        // NullPointerException there.
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format(FUNC_TAG + "reportAdRevenueToAdjust call: advervenuetype:%s, %s,%s", adType, String.valueOf(advervenue), currency));
        AdjustAdRevenue adjustAdRevenue = getAdjustAdRevenue(adType);

        // Scales the reported amount by one million before sending. For example, 2500000.0 is sent
        // as 2.5 in the given currency.
        advervenue = advervenue / 1e6;

        adjustAdRevenue.setRevenue(advervenue, currency);
        Adjust.trackAdRevenue(adjustAdRevenue);
    }

    /**
     *  admob 上报
    * */
    public void reportAdAdmobRevenueToAdjust(Double revenue, String currency, String adGroup, String adUnit) {
        // Unlike reportAdRevenueToAdjust, the AdMob amount is sent as given, with no scaling.
        AdjustAdRevenue adjustAdRevenue = getAdjustAdRevenue("admob_sdk");
        adjustAdRevenue.setRevenue(revenue, currency);
        adjustAdRevenue.setAdRevenueNetwork(adGroup);
        adjustAdRevenue.setAdRevenueUnit(adUnit);
        Adjust.trackAdRevenue(adjustAdRevenue);

    }

    /**
     * # max sdk的上报方式
    * */
    public void reportAdMaxRevenueToAdjust(Double revenue, String adGroup, String adUnit, String adPlacement){

        // MAX revenue is always reported in USD, and the amount is sent without scaling.
        AdjustAdRevenue adjustAdRevenue = getAdjustAdRevenue("applovin_max_sdk");
        adjustAdRevenue.setRevenue(revenue, "USD");
        adjustAdRevenue.setAdRevenueNetwork(adGroup);
        adjustAdRevenue.setAdRevenueUnit(adUnit);
        adjustAdRevenue.setAdRevenuePlacement(adPlacement);
        Adjust.trackAdRevenue(adjustAdRevenue);
    }

    /**
     * The delegate is stored by the presenter, which is the only object shown here that handles
     * link building, sharing and payload requests.
     */
    public void setAdjustDeepLinkDelegate(AdjustDeepLinkDelegate delegate) {
        if (mPresenter != null) {
            mPresenter.setDelegate(delegate);
        } else {
            traceRum( new CGNormalReportLog.Builder( LOG_TAG, CGBaseLogBean.MARKETING_MODULE )
                    .logLevel( CGLog.LogLevel.d )
                    .logs( FUNC_TAG + "setAdjustDeepLinkDelegate Presenter is null." )
                    .build() );
        }
    }

    //shareToMessenger
    public void shareToMessenger(ShortDynamicLinkBean bean) {
        // Work is done by the presenter. When it is missing, this call only writes a log line.
        if (mPresenter != null) {
            mPresenter.shareToMessenger(bean);
        } else {
            traceRum( new CGNormalReportLog.Builder( LOG_TAG, CGBaseLogBean.MARKETING_MODULE )
                    .logLevel( CGLog.LogLevel.d )
                    .logs( FUNC_TAG + "shareToMessenger Presenter is null." )
                    .build() );
        }
    }

    //buildShortDynamicLink
    public void buildShortDynamicLink(ShortDynamicLinkBean linkBean) {
        // The short link is built by the presenter. When the presenter is missing, only a log line
        // is written.
        if (mPresenter != null) {
            mPresenter.buildShortDynamicLink(linkBean);
        } else {
            traceRum( new CGNormalReportLog.Builder( LOG_TAG, CGBaseLogBean.MARKETING_MODULE )
                    .logLevel( CGLog.LogLevel.d )
                    .logs( FUNC_TAG + "buildShortDynamicLink Presenter is null." )
                    .build() );
        }
    }

    /********************************* Interface ************************************************/
    public void cmpStatusReportAdjust(boolean isEuropeEnable, boolean isOpenAdPersonalization, boolean isOpenAdUserData) {
        // Sends the three Google DMA consent choices as granular third-party sharing options, with
        // sharing enabled.
        LogUtil.terminal(LogUtil.LogType.d,null,LOG_TAG, String.format(FUNC_TAG + "cmpStatusReportAdjust call: isEuropeanArea:%b, isOpenAdPersonalization:%b,isOpenAdUserData:%b", isEuropeEnable, isOpenAdPersonalization, isOpenAdUserData));
        AdjustThirdPartySharing adjustThirdPartySharing = new AdjustThirdPartySharing(true);

        // A true flag sends the value from the string table and a false flag sends "0", so all
        // three options are always sent.
        String optionValue = StringTable.get(334);
        String euValue = isEuropeEnable ? optionValue : "0";
        String personalizationValue = isOpenAdPersonalization ? optionValue : "0";
        String userDataValue = isOpenAdUserData ? optionValue : "0";

        adjustThirdPartySharing.addGranularOption("google_dma", "eea", euValue);
        adjustThirdPartySharing.addGranularOption("google_dma", "ad_personalization", personalizationValue);
        adjustThirdPartySharing.addGranularOption("google_dma", "ad_user_data", userDataValue);

        Adjust.trackThirdPartySharing(adjustThirdPartySharing);
    }
    /****************************************************************************************/

    @Override
    public void onActivityResult(int code, int resultCode, Intent data) {
        // Activity results go to the presenter so that link or share flows can finish. Without it,
        // only a log line is written.
        if (mPresenter != null) {
            mPresenter.onActivityResult(code, resultCode, data);
        } else {
            traceRum( new CGNormalReportLog.Builder( LOG_TAG, CGBaseLogBean.MARKETING_MODULE )
                    .logLevel( CGLog.LogLevel.d )
                    .logs( FUNC_TAG + "onActivityResult Presenter is null." )
                    .build() );
        }
    }

    /**
     * Receives the channel name "adjust", the attribution click label and the uid once both are
     * known.
     */
    public interface OnReceiveMarketingMessageListener extends Proguard {
        void onReceiveMarketingMessage(String channel, String campaign, String uid);
    }

    public interface RequestCampaignCallback extends Proguard {
        void onRequestCampaign(String campaign);
    }

    public interface RequestIsHighQualityUserFromAds extends Proguard {
        void onRequestIsHighQualityUserFromAds(boolean isHighQualityUser);
    }

    public interface RequestADIDCallback extends Proguard {
        void onRequestADID(String adid);
    }

    public interface RequestAdjustAttributionCallback extends Proguard {
        void onRequestAdjustAttribution(String attributionJsonStr);
    }

    /**
     * Callbacks for presenter results. Each one carries a CGError next to the result.
     */
    public interface AdjustDeepLinkDelegate {
        void OnBuildShortLinkCallback(String shortLink, CGError cgError);
        void OnShareToMessengerCallback(CGError cgError);
        void OnRequestPayloadCallback(String payload, CGError cgError);
    }

    /**
     * Payload retrieval is left to the presenter, which uses the delegate set through
     * setAdjustDeepLinkDelegate.
     */
    public void requestPayload() {
        if (mPresenter != null) {
            mPresenter.requestPayload();
        } else {
            traceRum( new CGNormalReportLog.Builder( LOG_TAG, CGBaseLogBean.MARKETING_MODULE )
                    .logLevel( CGLog.LogLevel.d )
                    .logs( FUNC_TAG + "requestPayload Presenter is null." )
                    .build() );
        }
    }

    /**
     * 请求Campaign
     * @param callback 回调
     */
    public void requestCampaign(final RequestCampaignCallback callback) {
        // A null callback returns at once, without reading the cache or querying Adjust.
        if(callback == null) {
            return;
        }

        // The lookup order is the field, then local storage, then Adjust. Only the Adjust path
        // refreshes the stored attribution.
        if (TextUtils.isEmpty(installSource)) {
            installSource = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "install_source", null);
        }
        if (!TextUtils.isEmpty(installSource)) {
            callback.onRequestCampaign(installSource);
            return;
        }

        Adjust.getAttribution(new OnAttributionReadListener() {
            @Override
            public void onAttributionRead(AdjustAttribution adjustAttribution) {
                saveAdjustAttribution(adjustAttribution);
                // The callback receives the tracker name just saved. If the attribution was null
                // or had no tracker name, it gets the earlier value, which may be null.
                callback.onRequestCampaign(installSource);
            }
        });
    }

    /**
     * 是否是由广告投放带来的高质量用户
     * @param callback 回调
     */
    public void requestIsHighQualityUserFromAds(final RequestIsHighQualityUserFromAds callback) {
        if(callback == null) {
            return;
        }
        // Always asks Adjust for fresh attribution, so the answer reflects the latest campaign
        // rather than an earlier cached one.
        Adjust.getAttribution(new OnAttributionReadListener() {
            @Override
            public void onAttributionRead(AdjustAttribution adjustAttribution) {
                saveAdjustAttribution(adjustAttribution);
                traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.MARKETING_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs(FUNC_TAG + "isHighQualityUser = " + (TextUtils.isEmpty(highQualityUserFromAdsAttribution) ? "null" : highQualityUserFromAdsAttribution))
                        .build());
                // Case-insensitive marker test on the saved campaign. For example, "Spring_VO_US"
                // becomes "spring_vo_us", which contains "_vo_" and gives true, while an empty
                // campaign gives false.
                boolean isHighQualityUser = !TextUtils.isEmpty(highQualityUserFromAdsAttribution)
                        && (highQualityUserFromAdsAttribution.toLowerCase(Locale.ROOT).contains("_vo_")
                            || highQualityUserFromAdsAttribution.toLowerCase(Locale.ROOT).contains("_aeo_")
                            || highQualityUserFromAdsAttribution.toLowerCase(Locale.ROOT).contains("_2.5_")
                            || highQualityUserFromAdsAttribution.toLowerCase(Locale.ROOT).contains("_3.0_"));
                callback.onRequestIsHighQualityUserFromAds(isHighQualityUser);
            }
        });
    }

    /**
     * 获取AdId
     * @param callback 回调
     */
    public void requestAdjustId(final RequestADIDCallback callback) {
        if(callback == null) {
            return;
        }

        // Adjust supplies the id asynchronously. A non-empty id is stored for later, and an empty
        // one is replaced by the stored copy.
        Adjust.getAdid(new OnAdidReadListener() {
            @Override
            public void onAdidRead(String adid) {
                adjustId = adid;
                if (!TextUtils.isEmpty(adjustId)) {
                    LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), KEY_ADJUST_ID, adjustId);
                } else {
                    adjustId = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), KEY_ADJUST_ID, null);
                }
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CORE_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs("Scaffold-adid:"+ adjustId)
                        .build() );
                // The callback may receive null when Adjust has no id yet and none was stored
                // before.
                callback.onRequestADID(adjustId);
            }
        });
    }

    /**
     * 获取归因Json字符串
     * @param callback 回调
     */
    public void requestAdjustAttribution(final RequestAdjustAttributionCallback callback) {
        if(callback == null) {
            return;
        }

        // The lookup order is the field, then local storage under adjust_attribution_all, then
        // Adjust.
        if (TextUtils.isEmpty(adjustAttributionAll)) {
            adjustAttributionAll = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "adjust_attribution_all", null);
        }
        if (!TextUtils.isEmpty(adjustAttributionAll)) {
            callback.onRequestAdjustAttribution(adjustAttributionAll);
            return;
        }

        Adjust.getAttribution(new OnAttributionReadListener() {
            @Override
            public void onAttributionRead(AdjustAttribution adjustAttribution) {
                saveAdjustAttribution(adjustAttribution);
                // If Adjust returned null attribution, the callback gets the earlier value, which
                // may be null.
                callback.onRequestAdjustAttribution(adjustAttributionAll);
            }
        });
    }

    /**
     * Central cache for attribution. Each non-empty part is written both to a field and to local
     * storage, so later requests can answer without asking Adjust.
     */
    private void saveAdjustAttribution(AdjustAttribution adjustAttribution) {
        // A null attribution is only logged, which leaves all cached values as they were.
        if (adjustAttribution == null) {
            traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.MARKETING_MODULE)
                    .eTag("onReceiveMarketingMessage")
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.e)
                    .logs(FUNC_TAG + "saveAdjustAttribution is null")
                    .build());
            return;
        }

        traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.MARKETING_MODULE)
                .eTag("onReceiveMarketingMessage")
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .logs(FUNC_TAG + String.format("saveAdjustAttribution = %s", adjustAttribution.toString()))
                .build());
        String channel = adjustAttribution.network;
        String trackName = adjustAttribution.trackerName ;
        String attribution = adjustAttribution.campaign;
        String acquisitionSub2 = adjustAttribution.fbInstallReferrer;
        // An unattributed install that has an install referrer uses the referrer in place of the
        // campaign. The comparison ignores case, and a null network fails it.
        if ("unattributed".equalsIgnoreCase(channel) && !TextUtils.isEmpty(acquisitionSub2)) {
            traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.MARKETING_MODULE)
                    .eTag("onReceiveMarketingMessage")
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .logs(FUNC_TAG + String.format("fbInstallReferrer = %s", acquisitionSub2))
                    .build());
            attribution = acquisitionSub2;
        }

        // Empty values are skipped, so an empty field in a later attribution never wipes out a
        // stored one.
        if (!TextUtils.isEmpty(channel)) {
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "install_source_network", channel);
        }

        if (!TextUtils.isEmpty(trackName)) {
            this.installSource = trackName;
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "install_source", trackName);
        }

        if (!TextUtils.isEmpty(attribution)) {
            this.highQualityUserFromAdsAttribution = attribution;
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "adjust_attribution", attribution);
        }

        // The full map is always written, even when every field checked above was empty.
        JSONObject adjustAttributionObj = new JSONObject(adjustAttribution.toMap());
        this.adjustAttributionAll = adjustAttributionObj.toString();
        LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "adjust_attribution_all", adjustAttributionObj.toString());
    }

    public void setPushToken(String registerPushToken) {
        // Empty or null push tokens are ignored; any other token is passed to Adjust with the
        // active context.
        if (!TextUtils.isEmpty(registerPushToken)) {
            Adjust.setPushToken(registerPushToken, ContextConstantUtils.getActiveContext());
        }
    }
}
