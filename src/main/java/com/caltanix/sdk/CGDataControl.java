/*
 * Static registry and dispatcher for SDK modules. Enabled modules live in the shared
 * EnabledModules map, and configs for modules not yet created wait in pendingModules. onUserLogin
 * builds each pending module by reflection, initializes it on the UI thread and moves it into the
 * enabled map. Lifecycle, user, payment and tracing events are forwarded to the enabled modules,
 * and callApi invokes one module's method by name. All state is static and shared by every caller.
 */
package com.caltanix.sdk;

import text.pool.StringTable;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.caltanix.sdk.dynamicproxy.ApiAnnotation;
import com.caltanix.sdk.internal.EnabledModules;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.PermissionUtil;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.SystemUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import deeplink.ShortLinkManager2;

public class CGDataControl implements Proguard {

    public static final String LOG_TAG = "CGDataControl";
    public static List<String> SocialBindList = new ArrayList();
    public static List<String> chinaBindDetailList = new ArrayList();
    /**
     * The map is looked up by exact key, while callApi lowercases the module part of its name
     * first. An entry stored under a mixed-case key can therefore never be reached through
     * callApi.
     */
    public static EnabledModules enabledModules = new EnabledModules();
    /**
     * Holds module name to config until login. onUserLogin creates one module per key and then
     * clears the map.
     */
    public static Map<String, JSONObject> pendingModules = new HashMap();
    public static List<String> verifiableSocialTypeList = new ArrayList();
    public static List<String> SocialTypeList = new ArrayList();
    public static List<String> recommendList = new ArrayList();

    /**
     * Calls a method on one enabled module by name. For example, "Adjust.track" looks up module
     * "adjust" and invokes track with parameterTypes and args. A malformed name, a module that is
     * not enabled, or a reflection failure logs or prints and returns null.
     */
    public static Object callApi(String apiName, Class[] parameterTypes, Object... args) {
        // split takes a regex, so the dot is escaped. "a.b.c" yields three parts and is rejected,
        // and "" yields one part.
        String[] parts = apiName.split("\\.");
        if (parts != null && parts.length == 2) {
            String moduleName = parts[0].toLowerCase(Locale.ROOT);
            final String methodName = parts[1];
            if (!isModuleEnabled(moduleName)) {
                StringBuilder message = new StringBuilder();
                message.append("Error in callApi(), module not enabled: ");
                message.append(moduleName);
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CORE_MODULE)
                        .logLevel(CGLog.LogLevel.d).logs(message.toString()).build());
            } else {
                try {
                    Object result = ReflectionUtils.invokeInstanceMethod(enabledModules.get(moduleName), methodName, parameterTypes, args);
                    return result;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return null;
        } else {
            StringBuilder message = new StringBuilder();
            message.append("Error in callApi(), invalid api name: ");
            message.append(parts);
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CORE_MODULE)
                    .logLevel(CGLog.LogLevel.d).logs(message.toString()).build());
            return null;
        }
    }

    /**
     * The target method must take (Bundle, CGCallback). Every failure path reports
     * CGError.ReflectionError through the callback instead of returning, and on success reporting
     * is left to the invoked method.
     */
    public static void callApi(String apiName, Bundle bundle, CGCallback callback) {
        String[] parts = apiName.split("\\.");
        if (parts != null && parts.length == 2) {
            String moduleName = parts[0].toLowerCase(Locale.ROOT);
            final String methodName = parts[1];
            if (!isModuleEnabled(moduleName)) {
                StringBuilder message = new StringBuilder();
                message.append("Error in callApi(), module not enabled: ");
                message.append(moduleName);
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CORE_MODULE)
                        .logLevel(CGLog.LogLevel.d).logs(message.toString()).build());
                callback.onError(CGError.ReflectionError);
            } else {
                try {
                    ReflectionUtils.invokeInstanceMethod(enabledModules.get(moduleName), methodName, new Class[]{Bundle.class, CGCallback.class}, bundle, callback);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(CGError.ReflectionError);
                }

            }
        } else {
            StringBuilder message = new StringBuilder();
            message.append("Error in callApi(), invalid api name: ");
            message.append(parts);
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CORE_MODULE)
                    .logLevel(CGLog.LogLevel.d).logs(message.toString()).build());
            callback.onError(CGError.ReflectionError);
        }
    }

    public static List<String> getChinaBindDetailList() {
        return chinaBindDetailList;
    }

    public static EnabledModules getEnabledModules() {
        return enabledModules;
    }

    /**
     * Builds the class name from the module name: "Adjust" becomes
     * com.caltanix.sdk.adjust.CGAdjust, and its static getInstance() is invoked. An empty name
     * throws StringIndexOutOfBoundsException at charAt(0).
     */
    public static BaseModule getModuleByName(String moduleName) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // Lowercasing first keeps the package segment lowercase and capitalises only the first
        // letter of the class name, so "ADJUST" and "adjust" both resolve to CGAdjust.
        moduleName = moduleName.toLowerCase(Locale.ROOT);
        StringBuilder className = new StringBuilder();
        className.append("com.caltanix.sdk.");
        className.append(moduleName);
        className.append(".CG");
        className.append(Character.toUpperCase(moduleName.charAt(0)));
        className.append(moduleName.substring(1));
        // The cast throws ClassCastException if getInstance returns something that is not a
        // BaseModule.
        return (BaseModule) ReflectionUtils.invokeStaticMethod(className.toString(), "getInstance", (Class[]) null);
    }

    public static Map<String, JSONObject> getPendingModules() {
        return pendingModules;
    }

    public static List<String> getRecommendList() {
        return recommendList;
    }

    public static List<String> getSocialBindList() {
        return SocialBindList;
    }

    public static List<String> getSocialTypeList() {
        return SocialTypeList;
    }

    public static List<String> getVerifiableSocialTypeList() {
        return verifiableSocialTypeList;
    }

    public static boolean isModuleEnabled(String moduleName) {
        // Matches only the exact key, so "Adjust" and "adjust" are different modules here.
        return enabledModules.containsKey(moduleName);
    }

    public static boolean isModuleHelperEnabled(String moduleName, String helperName) {
        // The containsKey check runs first, so get is never called for an absent module.
        return enabledModules.containsKey(moduleName) && enabledModules.get(moduleName).isHelperEnabled(helperName);
    }

    public static void logCommonEvent(String eventName, Map<String, String> params) {
        // Only some forwarders guard against a null map. Others, such as onPause or onResume,
        // dereference enabledModules directly.
        if (enabledModules != null) {
            enabledModules.logCommonEvent(eventName, params);
        }

    }

    @ApiAnnotation(
            clazz = "CGSdk"
    )
    public static void logNewUser(String uid) {
        onNewUser(uid);
    }

    public static void logPayment(String sourceId, String productName, String type, JSONObject paymentData, JSONObject extraData) {
        onPayment(sourceId, productName, type, paymentData, extraData);
    }

    @ApiAnnotation(
            clazz = "CGSdk"
    )
    public static void logUserInfoUpdate(UserInfo info) {
        onUserInfoUpdate(info);
    }

    @ApiAnnotation(
            clazz = "CGSdk"
    )
    public static void logUserLogin(String uid) {
        // The China flag picks the crash reporter: the Bugly helper, or otherwise Crashlytics,
        // both reached by reflection. Modules are notified through onUserLogin in both cases.
        if (ContextConstantUtils.IS_CHINA) {
            StringBuilder message = new StringBuilder();
            message.append("start reportUserId: ");
            message.append(uid);
            LogUtil.terminal(new CGNormalReportLog.Builder("CGDataControl", CGBaseLogBean.CORE_MODULE)
                    .logLevel(CGLog.LogLevel.e).logs(message.toString()).build());
            ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.bugly.CGBuglyHelper", "reportUserId", new Class[]{String.class}, uid);
        } else {
            Object crashlytics = ReflectionUtils.invokeStaticMethod("com.google.firebase.crashlytics.FirebaseCrashlytics", "getInstance", (Class[]) null);
            // Crash reporter setup is skipped when getInstance yields null. The module login below
            // still runs.
            if (crashlytics != null) {
                try {
                    ReflectionUtils.invokeInstanceMethod(crashlytics, "setUserId", new Class[]{String.class}, uid);
                    // Tags crash reports with the SDK version under the key cg_sdk_version.
                    ReflectionUtils.invokeInstanceMethod(crashlytics, "setCustomKey", new Class[]{String.class, String.class}, "cg_sdk_version", ContextConstantUtils.getSdkVersion());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        onUserLogin(uid);
    }

    @ApiAnnotation(
            clazz = "CGSdk"
    )
    public static void logUserLogout() {
        onUserLogout();
    }

    public static void loginSocial(String socialType, CGCallback callback) {
        if (enabledModules != null) {
            enabledModules.onSocialLogin(socialType, callback);
        }

    }

    public static void onAccountInfoUpdatedAfterLogin(JSONObject accountInfo) {
        enabledModules.onAccountInfoUpdatedAfterLogin(accountInfo);
    }

    @ApiAnnotation(
            clazz = "CGSdk"
    )
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        enabledModules.onActivityResult(requestCode, resultCode, data);
    }

    public static void onDestroy() {
        enabledModules.onDestroy();
        ShortLinkManager2.getInstance().onDestroy();
    }

    @ApiAnnotation(
            clazz = "CGSdk"
    )
    public static void onGameLanguageChange(SystemUtil.CGLanguage language) {
        enabledModules.onGameLanguageChange(language);
    }

    public static void onInstallReferrerReceiver(Context context, Intent intent) {
        StringBuilder message = new StringBuilder();
        message.append("onInstallReferrerReceiver()");
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CORE_MODULE)
                .logLevel(CGLog.LogLevel.d).logs(message.toString()).build());
        enabledModules.onInstallReferrerReceiver(context, intent);
    }

    public static void onNetWorkConnect(boolean isConnected) {
        enabledModules.onNetWorkConnect(isConnected);
    }

    public static void onNewUser(String uid) {
        // The current user is marked as new with this uid before modules are told, so modules that
        // read the current user see both values.
        ContextConstantUtils.getCurrentUser().setUid(uid);
        ContextConstantUtils.getCurrentUser().setIsNewUser(true);

        try {
            StringBuilder message = new StringBuilder();
            message.append("Enabled modules: ");
            message.append(enabledModules.keySet());
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CORE_MODULE)
                    .logLevel(CGLog.LogLevel.d).logs(message.toString()).build());
            // A module exception is printed and swallowed here, and onNewUser still returns
            // normally.
            enabledModules.onNewUser(uid);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void onPause() {
        enabledModules.onPause();
    }

    public static void onPayment(String sourceId, String productName, String type, JSONObject paymentData, JSONObject extraData) {
        enabledModules.onPayment(sourceId, productName, type, paymentData, extraData);
    }

    /**
     * Requests with PermissionUtil.REQUEST_CODE go only to PermissionUtil, as a
     * permission-to-result map such as {CAMERA: PERMISSION_GRANTED}. Any other code goes only to
     * the modules.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PermissionUtil.REQUEST_CODE) {
            HashMap<String, Integer> result = new HashMap<>();

            // The loop assumes grantResults is at least as long as permissions. If a permission
            // appears twice, its last result wins.
            for (int i = 0; i < permissions.length; ++i) {
                result.put(permissions[i], grantResults[i]);
            }

            PermissionUtil.onRequestPermissionsResult(result);
        } else {
            enabledModules.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    public static void onResume() {
        enabledModules.onResume();
        // ShortLinkManager2 is resumed after the modules, just as onDestroy destroys it after
        // them.
        ShortLinkManager2.getInstance().onResume();
    }

    @ApiAnnotation(
            clazz = "CGSdk"
    )
    public static void onSessionEnd() {
        enabledModules.onSessionEnd();
    }

    @ApiAnnotation(
            clazz = "CGSdk"
    )
    public static void onSessionStart() {
        enabledModules.onSessionStart();
    }

    public static void onStart() {
        enabledModules.onStart();
    }

    public static void onStop() {
        enabledModules.onStop();
    }

    public static void onUserInfoUpdate(UserInfo info) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CORE_MODULE)
                .logLevel(CGLog.LogLevel.d).logs(StringTable.get(1268)).build());
        // The shared current-user info is updated before modules are notified, so they read the
        // new values.
        ContextConstantUtils.onUserInfoUpdate(info);
        enabledModules.onUserInfoUpdate(info);
    }

    /**
     * Sets the uid, then queues one UI-thread task per pending module. Each task builds the module
     * by name, initializes it and registers it, and a module that fails is printed and left out.
     * runOnUiThread either runs a task at once or posts it in order, so the final task always runs
     * after every creation task. Newly registered modules therefore receive onUserLogin too.
     */
    public static void onUserLogin(final String uid) {
        ContextConstantUtils.getCurrentUser().setUid(uid);

        for (final String moduleName : pendingModules.keySet()) {
            ContextConstantUtils.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        BaseModule module = CGDataControl.getModuleByName(moduleName);
                        // The config is read when the task runs, and the map is cleared only by
                        // the final task that follows.
                        module.initialize(CGDataControl.pendingModules.get(moduleName));
                        CGDataControl.enabledModules.put(moduleName, module);
                        StringBuilder message = new StringBuilder();
                        message.append("Enabled modules: ");
                        message.append(moduleName);
                        LogUtil.terminal(new CGNormalReportLog.Builder("CGDataControl", CGBaseLogBean.CORE_MODULE)
                                .logLevel(CGLog.LogLevel.d).logs(message.toString()).build());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        }

        StringBuilder message = new StringBuilder();
        message.append("Enabled modules: ");
        message.append(enabledModules.keySet());
        // When called off the UI thread, this log runs before the queued tasks, so it may not list
        // the modules created above.
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CORE_MODULE)
                .logLevel(CGLog.LogLevel.d).logs(message.toString()).build());
        ContextConstantUtils.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CGDataControl.pendingModules.clear();
                CGDataControl.enabledModules.onUserLogin(uid);
            }
        });
    }

    public static void onUserLogout() {
        enabledModules.onUserLogout();
    }

    public static void putEnabledModule(String moduleName, BaseModule module) {
        // Recreates the map lazily if it was set to null. Other forwarders do not do this.
        if (enabledModules == null) {
            enabledModules = new EnabledModules();
        }

        enabledModules.put(moduleName, module);
    }

    public static void putPendingModules(String moduleName, JSONObject conf) {
        if (pendingModules == null) {
            pendingModules = new HashMap();
        }

        // HashMap.put replaces any earlier config stored under the same name.
        pendingModules.put(moduleName, conf);
    }

    public static void setChinaBindDetailList(List<String> list) {
        // Stores the caller's list object itself, so later changes the caller makes show through
        // getChinaBindDetailList. The other list setters below work the same way.
        chinaBindDetailList = list;
    }

    public static void setRecommendList(List<String> list) {
        recommendList = list;
    }

    public static void setSocialBindList(List<String> bindList) {
        SocialBindList = bindList;
    }

    public static void setTypeList(List<String> list) {
        SocialTypeList = list;
    }

    public static void setVerifiableSocialTypeList(List<String> list) {
        verifiableSocialTypeList = list;
    }

    public static void socialUserUpdate(String socialType, CGCallback callback) {
        if (enabledModules != null) {
            enabledModules.onSocialUserUpdate(socialType, callback);
        }

    }

    public static void traceData(String peid, JSONObject data, int dataCode) {
        if (enabledModules != null) {
            // Forwards trace data only when the map exists. The peid and dataCode are passed
            // through unchanged.
            enabledModules.onTraceData(peid, data, dataCode);
        }

    }
}
