/*
 * Base class for SDK modules. Subclasses implement initialize with their JSON config and override
 * only the no-op callbacks they need, such as lifecycle, login, payment, tracing and permissions.
 * The module name comes from the simple class name, and the config and initialized flag are public
 * fields that can be read directly or through getters. Helper checks and the login requirement
 * default to false.
 */
package com.caltanix.sdk;

import android.content.Context;
import android.content.Intent;

import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.SystemUtil;

import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public abstract class BaseModule implements Proguard {

    /**
     * This class never assigns the field, so it stays null unless a subclass or caller sets it.
     */
    public JSONObject moduleConfig;
    public boolean moduleInitialized;

    public BaseModule() {
    }

    public JSONObject getModuleConfig() {
        return moduleConfig;
    }

    /**
     * The lowercased simple class name in the root locale: a class named CGAdjust yields
     * "cgadjust".
     */
    public String getModuleName() {
        // replaceAll reads its first argument as a regex. A class name without that literal text
        // passes through unchanged before lowercasing.
        String previousName = this.getClass().getSimpleName().replaceAll("Sample Studio", "");
        return previousName.toLowerCase(Locale.ROOT);
    }

    /**
     * Exceptions propagate to the caller. CGDataControl.onUserLogin prints them and then leaves
     * the module out of the enabled map.
     */
    public abstract void initialize(JSONObject config) throws Exception;

    /**
     * Because of this default, CGDataControl.isModuleHelperEnabled reports false for every helper
     * unless a subclass overrides the method.
     */
    public boolean isHelperEnabled(String helperName) {
        return false;
    }

    public boolean isModuleInitialized() {
        return moduleInitialized;
    }

    public boolean isUserLoginRequired() {
        return false;
    }

    public void logCommonEvent(String eventName, Map<String, String> params) {
    }

    public void netWorkConnection(boolean isConnected) {
    }

    public void onAccountInfoUpdatedAfterLogin(JSONObject accountInfo) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onDestroy() {
    }

    public void onGameLanguageChange(SystemUtil.CGLanguage language) {
    }

    public void onInstallReferrerReceiver(Context context, Intent intent) {
    }

    public void onNewUser(String account) {
    }

    public void onPause() {
    }

    public void onPayment(String sourceId, String productName, String type, JSONObject paymentData, JSONObject extraData) {
    }

    public void onRequestPermissionsResult(int i, String[] strings, int[] ints) {
    }

    public void onResume() {
    }

    public void onSesseionEnd() {
    }

    public void onSessionStart() {
    }

    public void onSocialLogin(String socialType, CGCallback cgCallback) {
    }

    public void onSocialUserUpdate(String socialType, CGCallback cgCallback) {
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onTraceData(String peid, JSONObject data, int dataCode) {
    }

    public void onUserInfoUpdate(UserInfo info) {
    }

    public void onUserLogin(String uid) {
    }

    public void onUserLogout() {
    }

    /**
     * initialize does not set this flag in this class, so isModuleInitialized returns only what
     * was last passed here, or false by default.
     */
    public void setModuleInitialized(boolean moduleInitialized) {
        this.moduleInitialized = moduleInitialized;
    }
}
