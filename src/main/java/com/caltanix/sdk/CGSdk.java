package com.caltanix.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;

import app.netconfig.RemoteUrlConfig;

import com.caltanix.sdk.domain.CGDomainConnectivityChecker;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.mediachannel.bean.GameUserData;
import com.caltanix.sdk.network.support.NetworkMonitor;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.ConfigUtils;
import com.caltanix.sdk.utils.LanguageResourceUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.RumLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.PhotoUtil;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.utils.SystemUtil;
import com.google.gson.JsonParser;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The SDK's static entry: start-up (application and launch activity), install against the config
 * server, and the game's events, which go on to the enabled modules through CGDataControl.
 */
public class CGSdk implements Proguard {

    public static final String LOG_TAG = "CGSdk";
    /**
     * Config version used when the settings give none. "4.0" asks the server for an encrypted
     * config_set.
     */
    public static final String DEFAULT_CONFIG_VERSION = "4.0";

    private static volatile boolean sdkInstalled;
    private static boolean installing;
    private static int cnMediaChannelId;
    private static GameUserData gameUserData;
    private static NetworkChangeReceiver networkChangeReceiver;

    public interface OnInstallSdkListener {
        void onSuccess();

        void onError(CGError cgError);
    }

    /**
     * Reads the packaged options (CGOptions string resources) into the process-wide state: the
     * region flags, the remote URL settings and the fallback ip list of the domain checker.
     */
    public static void setBaseParam() {
        CGOptions options = CGOptions.getInstance();
        ContextConstantUtils.IS_CHINA = Boolean.parseBoolean(options.getIsChina());
        ContextConstantUtils.IS_OFFLINE_GAMES = Boolean.parseBoolean(options.getIs_offline_games());
        ContextConstantUtils.TGA_ENCRYPTION_INFO = options.getTgaEncryptionInfo();
        RemoteUrlConfig.load(options.getConstants());
        if (!TextUtils.isEmpty(options.getIPInfo())) {
            try {
                CGDomainConnectivityChecker.getInstance().registerIpList(JsonParser.parseString(options.getIPInfo()).getAsJsonObject());
            } catch (Exception e) {
                logError("setBaseParam", "ip_info is not valid: " + e.getMessage());
            }
        }
    }

    /**
     * Runs in Application.onCreate: notes the process, follows the activities so that the current
     * one and the foreground state are known, and listens to network changes.
     */
    public static void preInit(Application application) {
        String processName = Application.getProcessName();
        ContextConstantUtils.setProcessName(processName);
        ContextConstantUtils.setMainProcess(application.getPackageName().equals(processName));
        ContextConstantUtils.setIsAppInForeground(false);
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                CGDataControl.onStart();
            }

            @Override
            public void onActivityResumed(Activity activity) {
                ContextConstantUtils.setCurrentActivity(activity);
                ContextConstantUtils.setIsAppInForeground(true);
                CGDataControl.onResume();
            }

            @Override
            public void onActivityPaused(Activity activity) {
                ContextConstantUtils.setIsAppInForeground(false);
                CGDataControl.onPause();
            }

            @Override
            public void onActivityStopped(Activity activity) {
                CGDataControl.onStop();
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (activity == ContextConstantUtils.getCurrentActivity()) {
                    CGDataControl.onDestroy();
                }
            }
        });
        NetworkMonitor.getInstance().register(application);
        networkChangeReceiver = new NetworkChangeReceiver();
        application.registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Runs after the launch activity's own onCreate: it becomes the current activity, and the game
     * id and key come from the packaged options (the sandbox key until install picks one).
     */
    public static void onCreate(Activity activity, Bundle savedInstanceState) {
        CGOptions options = CGOptions.getInstance();
        ContextConstantUtils.initialize(activity, options.getSecret_android_game(), options.getSecret_android_sandbox());
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CORE_MODULE)
                .logLevel(CGLog.LogLevel.d).methodName("onCreate")
                .logs("onCreate activity:" + activity.getClass().getSimpleName()).build());
    }

    /**
     * Loads the config set for the given settings and builds a module for each of its module
     * entries. The listener hears once: onSuccess when the modules are built, or onError.
     */
    public static void install(CGSettings settings, final OnInstallSdkListener listener) {
        if (sdkInstalled) {
            listener.onSuccess();
            return;
        }
        if (installing) {
            listener.onError(CGError.CGFunctionExecuting);
            return;
        }
        CGSettings.EnviromentType enviroment = settings.getEnviroment() != null ? settings.getEnviroment() : CGSettings.EnviromentType.Sandbox;
        RuntimeConstantsUtils.setEnvironment(enviroment.name().toLowerCase(Locale.ROOT));
        RuntimeConstantsUtils.setConfigVersion(TextUtils.isEmpty(settings.getConfigVersion()) ? DEFAULT_CONFIG_VERSION : settings.getConfigVersion());
        if (!TextUtils.isEmpty(settings.getPassprotVersion())) {
            RuntimeConstantsUtils.setPassportVersion(settings.getPassprotVersion());
        }
        if (settings.getPlatformType() != null) {
            RuntimeConstantsUtils.setPlatform(settings.getPlatformType().name());
        }
        if (!TextUtils.isEmpty(settings.getConfigEndpoint())) {
            RuntimeConstantsUtils.setConfigEndpoint(settings.getConfigEndpoint());
        }
        CGOptions options = CGOptions.getInstance();
        ContextConstantUtils.gameKey = enviroment == CGSettings.EnviromentType.Production
                ? options.getSecret_android_production() : options.getSecret_android_sandbox();

        installing = true;
        ConfigUtils.loadConfig(new ConfigUtils.OnLoadConfigListener() {
            @Override
            public void onSuccess(JSONObject result) {
                if (sdkInstalled) {
                    return;
                }
                buildModules(result);
                installing = false;
                sdkInstalled = true;
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CORE_MODULE)
                        .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("install")
                        .logs("install success, enabled modules: " + CGDataControl.getEnabledModules().keySet()
                                + ", pending modules: " + CGDataControl.getPendingModules().keySet()).build());
                listener.onSuccess();
            }

            @Override
            public void onError(CGError error) {
                installing = false;
                logError("install", "install failed: " + error.toJsonString());
                listener.onError(error);
            }
        });
    }

    /**
     * Each key of the config set whose value is an object names a module (CGDataControl's
     * naming rule). A module that needs a logged-in user waits in the pending modules until
     * CGDataControl.onUserLogin; the others are initialized now. Keys without a module class are
     * skipped.
     */
    private static void buildModules(JSONObject configSet) {
        Iterator<String> keys = configSet.keys();
        while (keys.hasNext()) {
            String name = keys.next();
            JSONObject moduleConfig = configSet.optJSONObject(name);
            if (moduleConfig == null) {
                continue;
            }
            String moduleName = name.toLowerCase(Locale.ROOT);
            BaseModule module;
            try {
                module = CGDataControl.getModuleByName(moduleName);
            } catch (Exception e) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CORE_MODULE)
                        .logLevel(CGLog.LogLevel.d).logs("no module for config key: " + name).build());
                continue;
            }
            if (module == null) {
                continue;
            }
            if (module.isUserLoginRequired()) {
                CGDataControl.putPendingModules(moduleName, moduleConfig);
                continue;
            }
            try {
                module.initialize(moduleConfig);
                CGDataControl.putEnabledModule(moduleName, module);
            } catch (Exception e) {
                logError("buildModules", "module " + moduleName + " failed to initialize: " + e);
            }
        }
    }

    public static boolean isSdkInstalled() {
        return sdkInstalled;
    }

    public static void logNewUser(String uid) {
        CGDataControl.logNewUser(uid);
    }

    public static void logUserLogin(String uid) {
        CGDataControl.logUserLogin(uid);
    }

    public static void logUserLogout() {
        CGDataControl.logUserLogout();
    }

    public static void logUserInfoUpdate(UserInfo info) {
        CGDataControl.logUserInfoUpdate(info);
    }

    public static void traceData(String eventName, JSONObject data, int type) {
        CGDataControl.traceData(eventName, data, type);
    }

    /**
     * The game has entered its server: a new session starts for every module. With BI enabled, BI
     * starts it (CGBi.startGameServer: the session id, then session_start, whose event tells every
     * module through CGDataControl.onSessionStart).
     */
    public static void startGameServer() {
        if (CGDataControl.isModuleEnabled("bi")) {
            ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.bi.CGBi", "startGameServer", (Class[]) null);
        } else {
            CGDataControl.onSessionStart();
        }
    }

    public static void setGameLanguage(SystemUtil.CGLanguage language) {
        LanguageResourceUtils.setGameLanguage(language);
        CGDataControl.onGameLanguageChange(language);
    }

    public static void setGameUserData(GameUserData userData) {
        gameUserData = userData;
    }

    public static int getCnMediaChannelId() {
        return cnMediaChannelId;
    }

    /**
     * Only CN media channels show an exit screen; elsewhere the caller hears that none exists.
     */
    public static void callMediaExitUI(CGCallback callback) {
        callback.onError(CGError.CGMethodNotImplemented);
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        CGDataControl.onActivityResult(requestCode, resultCode, data);
        PhotoUtil.getInstance().onActivityResult(activity, requestCode, resultCode, data);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        CGDataControl.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public static void onNetworkChanged(Context context) {
        boolean connected = SystemUtil.isNetworkConnected();
        SystemUtil.isNetWorkAvailable = connected;
        CGDataControl.onNetWorkConnect(connected);
        if (connected) {
            CGDomainConnectivityChecker.getInstance().onNetworkSwitched();
        }
    }

    /**
     * Crashlytics is reached by reflection, as in CGDataControl.logUserLogin; without it the
     * exception is only logged.
     */
    public static void reportExceptionToCrashlytics(Exception exception) {
        logError("reportExceptionToCrashlytics", String.valueOf(exception));
        Object crashlytics = ReflectionUtils.invokeStaticMethod("com.google.firebase.crashlytics.FirebaseCrashlytics", "getInstance", (Class[]) null);
        if (crashlytics != null) {
            ReflectionUtils.invokeInstanceMethod(crashlytics, "recordException", new Class[]{Throwable.class}, exception);
        }
    }

    public static void setConfigEndpointBackup(String url) {
        RuntimeConstantsUtils.setConfigEndpointBackup(url);
    }

    public static void setDebug(boolean isDebug) {
        LogUtil.setLOG(isDebug);
        RumLog.getInstance().setLog(isDebug);
    }

    private static void logError(String method, String message) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CORE_MODULE)
                .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName(method)
                .logs(message).build());
    }
}
