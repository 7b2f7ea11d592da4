/*
 * Push-notification module kept as a single instance that reads its config, picks a register URL
 * and loads one helper per configured adapter. initialize resolves the URL from
 * caffeine_server_url or the mobile domain list, then registers a domain check whose callback can
 * later replace it. It then builds each helper by reflection, initializes it and stores it under
 * its lowercase name, and onStart and onUserLogin are forwarded to the stored helpers. A static
 * listener receives push callbacks: registering it first delivers any push saved in local storage,
 * and onDestroy clears it.
 */
package com.caltanix.sdk.caffeine;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.domain.CGDomainConnectivityChecker;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.StringUtils;

import app.netconfig.DomainCheckCallback;
import app.netconfig.DomainCheckRequest;
import app.netconfig.RemoteUrlConfig;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CGCaffeine extends BaseModule {
    private static final String LOG_TAG = CGCaffeine.class.getSimpleName();
    /**
     * Formats to 8.5.6.0.0 and is only logged, by initialize.
     */
    private static final String SUB_MODULE_VERSION = String.format(Locale.getDefault(),"%s.%s","8.5.6.0",Integer.valueOf(0));
    /**
     * Static, so it outlives this module's lifecycle until onDestroy clears it or another
     * registration replaces it.
     */
    private static OnReceivePushNotificationListener notificationListener = null;
    private static final String URL_PATH = "register";

    private static final CGCaffeine instance;
    private String registerUrl;

    private static CGLogUtil mLogUtil = new CGLogUtil("caffeine",LOG_TAG);

    /**
     * Keyed by lowercased adapter name; filled in initialize and iterated by onStart and
     * onUserLogin in HashMap order, which is unspecified.
     */
    private Map<String, BaseCaffeineHelper> caffeineHelpers = new HashMap<>();

    private CGCaffeine(){

    }

    public static CGCaffeine getInstance() {
        return instance;
    }

    public static OnReceivePushNotificationListener getNotificationListener() {
        return notificationListener;
    }

    // basic func to clear all notifications
    public static void clearAllReceivedNotifications(Context context) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CAFFEINE_MODULE)
            .logLevel(CGLog.LogLevel.d)
            .logs("clearAllReceivedNotifications called").build());
        // A null context returns silently, and any failure from the notification service is logged
        // rather than thrown.
        if (null == context) {
            return;
        }
        try {
            NotificationManager manager = ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE));
            if (null != manager) {
                manager.cancelAll();
            }
        } catch (Exception e) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.SOCIAL_MODULE)
                    .subModule(CGBaseLogBean.CAFFEINE_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.e).eTag("clear_notifications_exception")
                    .logs("clearAllReceivedNotifications failed: " + Log.getStackTraceString(e)).build());
        }
    }

    static {
        // init instance
        instance = new CGCaffeine();
    }

    // basic func to register notification listener
    public static void registerPushNotificationListener(OnReceivePushNotificationListener listener) {
        // deliver a push saved in local storage to the new listener
        Context context = ContextConstantUtils.getCurrentActivity();
        // The saved push key is the package name followed by _push. A push stored under it is
        // delivered once, with platform google and foreground false, then wiped before the
        // listener is kept.
        String packageName = context.getPackageName();
        String SAVED_PUSH_KEY = new StringBuilder(packageName).append("_push").toString();
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGBaseLogBean.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("read notification: " + SAVED_PUSH_KEY).build());
        String savedPush = LocalStorageUtils.retrieve(context, SAVED_PUSH_KEY, null);
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGBaseLogBean.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("read saved_push: " + savedPush).build());
        if (savedPush != null) {
            listener.onReceivePushNotification("google", false, savedPush);
            LocalStorageUtils.wipe(context, SAVED_PUSH_KEY);
        }
        // Stored after the delivery, so the saved push goes only to the listener passed in, not to
        // any earlier one.
        notificationListener = listener;
    }

    /**
     * The BI endpoint takes priority. The remote URL config's push event report URL is used only
     * when the endpoint is empty.
     */
    public String getPushEventReportUrl() {
        String biEndpoint= CGBi.getInstance().getEndpoint();
        String remoteUrl = RemoteUrlConfig.getPushEventReportUrl();
        return TextUtils.isEmpty(biEndpoint)? remoteUrl:biEndpoint;
    }

    public String getRegisterUrl() {
        return registerUrl;
    }

    /**
     * The adapter name maps to a class by convention, e.g. "fcm" becomes
     * com.caltanix.sdk.caffeine.fcm.CGFcmHelper, resolved through its static getInstance. An
     * empty name throws on charAt(0).
     */
    private BaseCaffeineHelper getHelper(String name) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        name = name.toLowerCase(Locale.ROOT);
        String className = String.format(Locale.getDefault(), "com.caltanix.sdk.caffeine.%s.CG%c%sHelper", name, Character.toUpperCase(name.charAt(0)), name.substring(1));
        // The returned object is cast to BaseCaffeineHelper, so a class of another type fails with
        // ClassCastException.
        return (BaseCaffeineHelper) ReflectionUtils.invokeStaticMethod(className, "getInstance", null);
    }

    @Override
    public boolean isUserLoginRequired() {
        return false;
    }

    @Override
    public boolean isHelperEnabled(String name) {
        // Returns false for every name until initialize finishes without error, and names must be
        // lowercase to match the stored keys.
        return isModuleInitialized() && caffeineHelpers.containsKey(name);
    }

    @Override
    public void onUserLogin(String uid) {
        // Passes the uid to each stored helper; a helper whose initialize threw was never put in
        // the map.
        for (String key : caffeineHelpers.keySet()) {
            BaseCaffeineHelper helper = caffeineHelpers.get(key);
            helper.onUserLogin(uid);
        }
    }

    @Override
    public void onStart() {
        for (String key : caffeineHelpers.keySet()) {
            BaseCaffeineHelper helper = caffeineHelpers.get(key);
            helper.onStart();
        }
    }

    @Override
    public void initialize(JSONObject config) throws Exception{
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs(String.format(Locale.getDefault(),"Module:%s,Version:%s", LOG_TAG,SUB_MODULE_VERSION)).build());
        try {
            JSONArray helpers;

            // An explicit caffeine_server_url is used first, but a later successful domain check
            // still replaces it.
            if (config.has("caffeine_server_url")) {
                registerUrl = config.getString("caffeine_server_url");
            }

            //check connectivity of the configured domains
            if (config.has("mobile_domain_list")) {
                JSONArray domainInfos = config.getJSONArray("mobile_domain_list");
                List<String> domainList = new ArrayList<String>();
                for (int i = 0; i < domainInfos.length(); i++) {
                    domainList.add(domainInfos.getString(i));
                }
                if (domainList.size() > 0) {
                    // Without a configured URL, the first listed domain, passed through
                    // supplementingSlash, with register appended becomes the URL until the check
                    // answers.
                    if (TextUtils.isEmpty(registerUrl)){
                        //first url
                        registerUrl = StringUtils.supplementingSlash(domainList.get(0));
                        registerUrl+=URL_PATH;
                    }
                    DomainCheckRequest domainCheckRequest = new DomainCheckRequest(domainList, CGBaseLogBean.CAFFEINE_MODULE, new DomainCheckCallback() {
                        @Override
                        public void domainConnectivityCheckCallback(CGError cgError, String url, String registerDomainUrl) {
                            // An error keeps the current registerUrl. A success with a non-empty
                            // url replaces it with that url plus register, and an empty url also
                            // keeps it.
                            if (cgError != null){
                                //failed mark
                                String msg = cgError.toJsonString();
                                LogUtil.terminal(LogUtil.LogType.e,null,LOG_TAG,"Caffeine DomainConnectivityCheck error:"+msg);
                            }else {
                                if(!TextUtils.isEmpty(url)){
                                    registerUrl = StringUtils.supplementingSlash(url);
                                    registerUrl+=URL_PATH;
                                }
                            }
                        }
                    });
                    CGDomainConnectivityChecker.getInstance().registerDomainInfo(domainCheckRequest);
                }
            }

            // adapters is required: without it getJSONArray throws, the catch logs, and
            // moduleInitialized stays false.
            helpers = config.getJSONArray("adapters");
            // basic helper
            for (int j = 0; j < helpers.length(); j++) {
                String adapterName = helpers.getString(j).toLowerCase(Locale.ROOT);
                // Each adapter gets the config object stored under its lowercase name, or an empty
                // object if there is none.
                JSONObject helperConfig = new JSONObject();
                if (config.has(adapterName)) {
                    helperConfig = config.getJSONObject(adapterName);
                }
                // An adapter that fails to load or initialize ends the loop. Helpers stored before
                // it stay in the map and still get onStart and onUserLogin, but moduleInitialized
                // stays false, so isHelperEnabled returns false for them.
                BaseCaffeineHelper helper = getHelper(adapterName);
                helper.initialize(helperConfig);
                caffeineHelpers.put(adapterName, helper);
            }
            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("Enabled helpers: " + caffeineHelpers.keySet()).build());
            moduleInitialized = true;
        } catch (Exception e) {
            e.printStackTrace();
            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("Caffeine module initialize failed").build());
        }

    }

    /**
     * Callback contract for push events. Within this class, onReceivePushNotification is called
     * for a saved push and onNotificationAuthorizationStatus after request code 11334.
     */
    public interface OnReceivePushNotificationListener extends Proguard {
        void onNotificationAuthorizationStatus(boolean allowed);
        void onPushRegisterReady(boolean result, String error);
        void onReceivePushNotification(String typePlatform, boolean foreground, String notification);
        void onPushNotificationClickBack(String extra);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // result of the notification permission request
        if (requestCode == 11334 && notificationListener != null) {
            Context context = ContextConstantUtils.getCurrentActivity();
            boolean isAllowed = DeviceUtils.isNotificationEnabled(context);
            notificationListener.onNotificationAuthorizationStatus(isAllowed);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // getNotificationListener returns null from here until registerPushNotificationListener is
        // called again.
        notificationListener = null;
    }

}
