/*
 * Loads social login helpers from a configuration object and passes SDK calls on to them.
 * initialize reads the adapter names, builds each helper by reflection through getHelper,
 * initializes it with its own config block and keeps it in socialHelpers under its lowercase name.
 * It then hands the resulting name lists to CGDataControl. The API methods find one helper by the
 * bundle's social_type, while the lifecycle and event callbacks forward to every stored helper.
 * The instance is an eagerly built singleton, and initialize must run before any lookup can find a
 * helper.
 */
package com.caltanix.sdk.social;

import android.content.Intent;
import android.os.Bundle;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ReflectionUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

//[CGSDK:SOCIAL_MODULE] CGSocial Module
public class CGSocial extends BaseModule {
    private static final String LOG_TAG = "CGSocial";

    /**
     * Joins the base version and the sub number with a dot, giving "8.5.6.0.0"; it is only written
     * to the log at the start of initialize.
     */
    private static final String SUB_MODULE_VERSION =
            String.format("%s.%s", "8.5.6.0", 0);


    /**
     * social 模块名称
     */
    public static final String SOCIAL_MODULE = "social";

    /**
     * 渠道是否显示在界面的配置
     */
    public static final String SHOW_UI = "enable_show_ui";


    /**
     * 渠道 helper 管理器，如果渠道初始化成功，则会添加到该数组中，参照值为渠道的 mapName
     */
    private Map<String, BaseSocialHelper> socialHelpers = new HashMap<>();

    /**
     * Builds the helper class name from the lowercased map name and calls its static getInstance
     * reflectively. For example, "daldazo" becomes com.caltanix.sdk.social.daldazo.CGDaldazoHelper.
     * An unknown name throws ClassNotFoundException, and an empty name throws at nameArray[0].
     */
    private BaseSocialHelper getHelper(String mapName)
            throws ClassNotFoundException, NoSuchMethodException,
            IllegalAccessException, InvocationTargetException {
        // Locale.ROOT keeps the conversion independent of the device locale, so a name containing
        // "I" maps to the same package segment on a Turkish-locale device as anywhere else.
        String socialName = mapName.toLowerCase(Locale.ROOT);
        char[] nameArray = socialName.toCharArray();

        String className = String.format("com.caltanix.sdk.social.%s.CG%c%sHelper",
                socialName, Character.toUpperCase(nameArray[0]),
                socialName.substring(1));

        // The null argument list calls the no-argument getInstance. A return value that is not a
        // BaseSocialHelper throws ClassCastException here, and initialize catches it like any
        // other failure for that entry.
        return (BaseSocialHelper) ReflectionUtils.invokeStaticMethod(className, "getInstance", null);
    }

    /**
     * Built when the class loads, so every caller of getInstance shares one socialHelpers map.
     */
    private static final CGSocial instance = new CGSocial();

    public static CGSocial getInstance() {
        return instance;
    }

    /**
     * Each listed adapter that loads becomes a helper, and the name lists from the same pass go to
     * CGDataControl. A failing adapter is logged and skipped, and the others still load.
     */
    @Override
    public void initialize(JSONObject mapTypeConfig) throws Exception {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, SOCIAL_MODULE)
                .logs( String.format("Module:%s,Version:%s",
                LOG_TAG,
                SUB_MODULE_VERSION))
                .logLevel(CGLog.LogLevel.d)
                .build());

        List<String> cgSocialArray = new ArrayList<>();
        List<String> socialArray = new ArrayList<>();

        JSONArray typeArray;
        // adapters_v2 wins when both keys exist. If neither exists, getJSONArray throws, the
        // exception leaves initialize, and moduleInitialized stays false.
        if (mapTypeConfig.has("adapters_v2")) {
            typeArray = mapTypeConfig.getJSONArray("adapters_v2");
        } else {
            typeArray = mapTypeConfig.getJSONArray("adapters");
        }

        for (int i = 0; i < typeArray.length(); i++) {
            String socialName = typeArray.getString(i).toLowerCase(Locale.ROOT);
            try {
                // The adapter's config block sits under the same lowercase name, so "Daldazo" in
                // the list reads the "daldazo" object; a missing block throws and skips the
                // adapter.
                JSONObject box = mapTypeConfig.getJSONObject(socialName);
                BaseSocialHelper helper = getHelper(socialName);
                helper.initialize(box);
                // The helper is stored only after its initialize returns normally, so a helper
                // that throws can never be reached through socialHelpers.
                socialHelpers.put(socialName, helper);

                // 解析是否显示在界面
                if (box.optBoolean(SHOW_UI, true)) {
                    // A block without enable_show_ui counts as shown. Only an explicit false keeps
                    // the name off the display list, and the name still goes into socialArray.
                    cgSocialArray.add(socialName);
                }

                socialArray.add(socialName);
            } catch (Exception e) {
                // The exception message is logged with the adapter name, and the loop moves on to
                // the next entry.
                e.printStackTrace();
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, SOCIAL_MODULE)
                        .logs(socialName + " module init fail，check config again" + " - Exception:" + e.getMessage())
                        .logLevel(CGLog.LogLevel.d)
                        .build());
            }
        }

        // 判断 SDK 是否有隐藏在后台的渠道
        if (mapTypeConfig.has("adapters_unloading")) {

            // These names enter both lists without any helper being created, so they appear in the
            // type lists while isHelperEnabled, login and the callbacks ignore them.
            JSONArray adapterUnloading = mapTypeConfig.getJSONArray("adapters_unloading");

            for (int i = 0; i < adapterUnloading.length(); i++) {

                String adapterName = adapterUnloading.getString(i).toLowerCase(Locale.ROOT);
                cgSocialArray.add(adapterName);
                socialArray.add(adapterName);
            }

        }

        // Set even when empty. For example, adapters ["Daldazo", "x"], where daldazo has
        // enable_show_ui false and x has no block, gives socialArray ["daldazo"] and an empty
        // cgSocialArray.
        CGDataControl.setVerifiableSocialTypeList(socialArray);

        // With that empty display list, setTypeList is not called, and this method leaves
        // CGDataControl's type list untouched.
        if (cgSocialArray.size() > 0) {
            CGDataControl.setTypeList(cgSocialArray);
        }


        List<String> recommendSocialArray = new ArrayList<>();
        if (mapTypeConfig.has("recommend_adapters")) {
            JSONArray recommendArray = mapTypeConfig.getJSONArray("recommend_adapters");
            for (int i = 0; i < recommendArray.length(); i++) {
                // Recommended names are only lowercased; they are not checked against the loaded
                // helpers.
                recommendSocialArray.add(recommendArray.getString(i).toLowerCase(Locale.ROOT));
            }
            if (recommendSocialArray.size() > 0) {
                CGDataControl.setRecommendList(recommendSocialArray);
            }
        }
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,SOCIAL_MODULE)
                .logs("Enabled helpers: " + socialHelpers.keySet())
                .logLevel(CGLog.LogLevel.d)
                .build());

        // Set last, so any exception thrown out of initialize earlier leaves the module reported
        // as uninitialized.
        moduleInitialized = true;
    }

    @Override
    public boolean isHelperEnabled(String mapType) {
        // Needs the exact stored key. The name is not lowercased here, so "Daldazo" returns false
        // even when the daldazo helper is loaded.
        return isModuleInitialized() && socialHelpers.containsKey(mapType) && socialHelpers.get(mapType).isHelperInitialized();
    }

    /**
     * [API]: 用户是否处于已授权的登录状态
     *
     * @param bundle key: social_type, value: register social type shown in CGAccount
     */
    public boolean isUserLoggedIn(Bundle bundle) {
        // The bundle must carry social_type. Its value is lowercased to match the keys initialize
        // stored, and an unknown type reports false.
        String mapName = bundle.getString("social_type").toLowerCase(Locale.ROOT);
        BaseSocialHelper helper = socialHelpers.get(mapName);
        return helper != null && helper.isUserLoggedIn();
    }

    /**
     * [API]: 触发渠道登录
     *
     * @param bundle key: social_type, value: 渠道 mapType name
     */
    public void login(Bundle bundle, CGCallback callback) {
        // An unknown or failed adapter name does nothing, and the callback is then never invoked.
        String mapName = bundle.getString("social_type").toLowerCase(Locale.ROOT);
        BaseSocialHelper helper = socialHelpers.get(mapName);
        if (helper != null) {
            helper.login(callback);
        }
    }

    /**
     * [API]: 触发渠道登出
     *
     * @param bundle key: social_type, value: 渠道 mapType name
     */
    public void logout(Bundle bundle) {
        String mapName = bundle.getString("social_type").toLowerCase(Locale.ROOT);
        BaseSocialHelper helper = socialHelpers.get(mapName);
        if (helper != null) {
            helper.logout();
        }
    }

    @Override
    public void onAccountInfoUpdatedAfterLogin(JSONObject userJson) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,SOCIAL_MODULE)
                .logs( "social onAccountInfoUpdatedAfterLogin ")
                .logLevel(CGLog.LogLevel.d)
                .logType(CGLog.LogType.rum)
                .build());

        // Every stored helper receives the same user JSON. The order among helpers follows HashMap
        // iteration and is not fixed.
        Set<String> mapNames = socialHelpers.keySet();
        for (String mapName : mapNames) {
            BaseSocialHelper helper = socialHelpers.get(mapName);
            if (helper != null) {
                helper.onAccountInfoUpdatedAfterLogin(userJson);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to every helper, not only to the one that started the request.
        Set<String> mapNames = socialHelpers.keySet();
        for (String mapName : mapNames) {
            BaseSocialHelper helper = socialHelpers.get(mapName);
            if (helper != null) {
                helper.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Lifecycle events reach only helpers that loaded, never names that came from
        // adapters_unloading.
        Set<String> mapNames = socialHelpers.keySet();
        for (String mapName : mapNames) {
            BaseSocialHelper helper = socialHelpers.get(mapName);
            if (helper != null) {
                helper.onDestroy();
            }
        }
    }

    @Override
    public void onPause() {
        Set<String> mapNames = socialHelpers.keySet();
        for (String mapName : mapNames) {
            BaseSocialHelper helper = socialHelpers.get(mapName);
            if (helper != null) {
                helper.onPause();
            }
        }
    }

    @Override
    public void onResume() {
        Set<String> mapNames = socialHelpers.keySet();
        for (String mapName : mapNames) {
            BaseSocialHelper helper = socialHelpers.get(mapName);
            if (helper != null) {
                helper.onResume();
            }
        }
    }

    @Override
    public void onSocialLogin(String mapName, CGCallback callback) {
        // Unlike login, mapName is used as passed, so it must already be lowercase to find a
        // helper.
        BaseSocialHelper helper = socialHelpers.get(mapName);
        if (helper != null) {
            helper.login(callback);
        }
    }

    @Override
    public void onSocialUserUpdate(String mapName, CGCallback callback) {
        // Also not lowercased; an unknown name drops the request without calling back.
        BaseSocialHelper helper = socialHelpers.get(mapName);
        if (helper != null) {
            helper.userUpdate(callback);
        }
    }

    @Override
    public void onTraceData(String eventName, JSONObject data, int whichDataChannel) {
        // A null data is printed as "null" in the log and is still passed on as null to each
        // helper.
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,SOCIAL_MODULE)
                .logs( String.format("social onTraceData eventName: %s , params :%s , whichDataChannel:%d",
                        eventName, data != null ? data.toString() : "null", whichDataChannel))
                .logLevel(CGLog.LogLevel.d)
                .build());
        Set<String> mapNames = socialHelpers.keySet();
        for (String mapName : mapNames) {
            BaseSocialHelper helper = socialHelpers.get(mapName);
            if (helper != null) {
                helper.onTraceData(eventName, data, whichDataChannel);
            }
        }
    }

    @Override
    public void onUserLogin(String uid) {
        // The uid is logged before the helpers are told about the login.
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,SOCIAL_MODULE)
                .logs( "social onUserLogin: " + uid)
                .logLevel(CGLog.LogLevel.d)
                .build());
        Set<String> mapNames = socialHelpers.keySet();
        for (String mapName : mapNames) {
            BaseSocialHelper helper = socialHelpers.get(mapName);
            if (helper != null) {
                helper.onUserLogin(uid);
            }
        }
    }

    @Override
    public void onUserLogout() {
        Set<String> mapNames = socialHelpers.keySet();
        for (String mapName : mapNames) {
            BaseSocialHelper helper = socialHelpers.get(mapName);
            if (helper != null) {
                helper.onUserLogout();
            }
        }
    }
}
