/*
 * Runs the support module as a single shared instance that turns the "adapters" list in its config
 * into working helpers and then relays app events to them. For each adapter, initialize looks up
 * that adapter's config section, finds the helper class by reflection and initializes it; only
 * helpers that succeed are stored in supportHelpers. Every lifecycle, user and network callback is
 * then passed on to each stored helper. isHelperEnabled is true only after initialize has
 * finished, and only for stored names.
 */
package com.caltanix.sdk.support;

import android.content.Context;
import android.content.Intent;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.SystemUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CGSupport extends BaseModule {

//---------------------------------------------------------------------------//
//  属性
//---------------------------------------------------------------------------//

    private static final String LOG_TAG = "CGSupport";
    /**
     * Formats to "8.5.6.0.0"; it is only printed in the startup log.
     */
    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "8.5.6.0", 0);

    private static final CGSupport instance = new CGSupport();

    private static CGLogUtil mLogUtil = new CGLogUtil("support", CGSupport.class.getSimpleName());

    /**
     * Keys are the lowercased names after the rate/bot renaming, such as "rating". The map is only
     * filled by initialize, and only for helpers whose initialize did not throw.
     */
    private Map<String, BaseSupportHelper> supportHelpers = new HashMap<>();


//---------------------------------------------------------------------------//
//  构造函数
//---------------------------------------------------------------------------//

    private CGSupport() {
    }

    public static CGSupport getInstance() {
        return instance;
    }


//---------------------------------------------------------------------------//
//  实现BaseModule方法
//---------------------------------------------------------------------------//

    @Override
    public void initialize(JSONObject config) throws Exception {

        //1.打印相关信息
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                .logLevel(CGLog.LogLevel.d)
                .logs(String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION))
                .build());

        //2.初始化相应helper
        JSONArray adapters = config.getJSONArray("adapters");

        // A missing "adapters" array or a missing section for a listed adapter makes the org.json
        // getter throw outside the try. That ends initialize early and leaves moduleInitialized
        // false.
        for (int i = 0; i < adapters.length(); i++) {

            String helperName = adapters.getString(i).toLowerCase(Locale.ROOT);
            // The section is read under the name before renaming. For example, adapter "Rate"
            // reads section "rate" but is loaded and stored as "rating", which selects class
            // com.caltanix.sdk.support.rating.CGRatingHelper.
            JSONObject helperConfig = config.getJSONObject(helperName);

            //特殊处理
            if ("rate".equals(helperName)){
                helperName = "rating";
            }
            if ("bot".equals(helperName)){
                helperName = "robot";
            }

            // A helper that fails to load or initialize is logged and skipped, so the rest still
            // load and it never enters supportHelpers.
            try {
                BaseSupportHelper helper = getHelper(helperName);
                helper.initialize(helperConfig);
                supportHelpers.put(helperName, helper);
            } catch (Exception e) {
                e.printStackTrace();
                mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d)
                        .logs("Support Module initialize failed").build());
            }
        }
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d)
                .logs("Enabled helpers: " + supportHelpers.keySet()).build());

        // Set even when no helper loaded, so isHelperEnabled can then be false for every name.
        moduleInitialized = true;
    }

    @Override
    public boolean isHelperEnabled(String HelperName) {
        // Callers must pass the stored name: "rating" matches, "rate" does not.
        return isModuleInitialized() && supportHelpers.containsKey(HelperName);
    }

    @Override
    public void netWorkConnection(boolean isAvailable) {
        for (String helperName : supportHelpers.keySet()) {
            BaseSupportHelper helper = supportHelpers.get(helperName);
            if (helper != null) {
                helper.netWorkConnection(isAvailable);
            }
        }
    }


//---------------------------------------------------------------------------//
//  实现BaseModule回调
//---------------------------------------------------------------------------//

    @Override
    public void onStart() {
        // Each forwarding loop calls helpers in HashMap order, which is not fixed. There is no try
        // here, so an exception from one helper skips the helpers after it.
        for (String helperName : supportHelpers.keySet()) {
            supportHelpers.get(helperName).onStart();
        }
    }

    @Override
    public void onResume() {
        for (String helperName : supportHelpers.keySet()) {
            supportHelpers.get(helperName).onResume();
        }
    }

    @Override
    public void onPause() {
        for (String helperName : supportHelpers.keySet()) {
            supportHelpers.get(helperName).onPause();
        }
    }

    @Override
    public void onStop() {
        for (String helperName : supportHelpers.keySet()) {
            supportHelpers.get(helperName).onStop();
        }
    }

    @Override
    public void onDestroy() {
        for (String helperName : supportHelpers.keySet()) {
            supportHelpers.get(helperName).onDestroy();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (String helperName : supportHelpers.keySet()) {
            supportHelpers.get(helperName).onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onUserLogin(String userId) {
        for (String helperName : supportHelpers.keySet()) {
            supportHelpers.get(helperName).onUserLogin(userId);
        }
    }

    @Override
    public void onUserLogout() {
        for (String helperName : supportHelpers.keySet()) {
            supportHelpers.get(helperName).onUserLogout();
        }
    }

    @Override
    public void onGameLanguageChange(SystemUtil.CGLanguage language) {
        for (String helperName : supportHelpers.keySet()) {
            BaseSupportHelper helper = supportHelpers.get(helperName);
            if (helper != null) {
                helper.onGameLanguageChange(language);
            }
        }
    }

    @Override
    public void onUserInfoUpdate(UserInfo userInfo) {
        for (String helperName : supportHelpers.keySet()) {
            supportHelpers.get(helperName).onUserInfoUpdate(userInfo);
        }
    }

    @Override
    public boolean isUserLoginRequired() {
        // Always false for this module.
        return false;
    }

    @Override
    public void onInstallReferrerReceiver(Context context, Intent intent) {
        for (String helperName : supportHelpers.keySet()) {
            supportHelpers.get(helperName).onInstallReferrerReceiver(context, intent);
        }
    }

    @Override
    public void onNewUser(String user) {
        for (String helperName : supportHelpers.keySet()) {
            supportHelpers.get(helperName).onNewUser(user);
        }
    }


//---------------------------------------------------------------------------//
//  私有方法
//---------------------------------------------------------------------------//

    private static BaseSupportHelper getHelper(String helperName) {
        // Example: "helpshift" resolves to
        // com.caltanix.sdk.support.helpshift.CGHelpshiftHelper, and its static getInstance() is
        // invoked. An empty name throws StringIndexOutOfBoundsException.
        String name = helperName.toLowerCase(Locale.ROOT);

        return (BaseSupportHelper) ReflectionUtils.invokeStaticMethod(
                String.format("com.caltanix.sdk.support.%s.CG%c%sHelper",
                        name, Character.toUpperCase(name.charAt(0)), name.substring(1)),
                "getInstance", null);
    }


//---------------------------------------------------------------------------//
//  OpenSupportMethod
//---------------------------------------------------------------------------//

    public static void openSupportMethod(String params, String methodName) {
        // Looks the helper up again by reflection, whether or not initialize registered it, and it
        // does not apply the rate/bot renaming. getMethod only finds a public method with no
        // parameters. Only the three checked reflection exceptions are caught; anything else
        // thrown here reaches the caller.
        Object instance = null;
        Class cls = null;
        try {
            instance = getHelper(params);
            cls = instance.getClass();
            Method method = cls.getMethod(methodName);
            method.invoke(instance);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

}
