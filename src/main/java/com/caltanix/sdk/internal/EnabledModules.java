/*
 * Holds the enabled SDK modules in a concurrent map keyed by name and passes each app, lifecycle,
 * account and payment event on to them. Most methods call the same-named hook on every registered
 * module, in the map's iteration order, which no code here fixes. The two social methods call only
 * the module whose key, in lower case, is "social". Only onAccountInfoUpdatedAfterLogin catches
 * errors for each module; elsewhere an exception from one module stops delivery to the rest.
 * ConcurrentHashMap iteration is weakly consistent, so a module added or removed during a
 * broadcast may or may not receive that event.
 */
package com.caltanix.sdk.internal;

import android.content.Context;
import android.content.Intent;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.SystemUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class EnabledModules extends ConcurrentHashMap<String, BaseModule> implements Proguard {

    /**
     * Each module receives the same parameter map instance, so a module that changes it affects
     * the modules after it.
     */
    public void logCommonEvent(String event, Map<String, String> parameter) {
        for (Map.Entry<String, BaseModule> entry : EnabledModules.this.entrySet()) {
            entry.getValue().logCommonEvent(event, parameter);
        }
    }

    public void onAccountInfoUpdatedAfterLogin(JSONObject accountInfo) {
        // A null account object is ignored entirely; no module is called.
        if (accountInfo == null) return;
        // Iterates over a snapshot of the values, so modules added or removed while it runs do not
        // affect this pass.
        List<BaseModule> baseModules = new ArrayList<>(this.values());
        for (BaseModule bm : baseModules) {
            if(bm == null) continue;
            // Failures are logged for each module, so one failing module does not keep the rest
            // from the update.
            try {
                bm.onAccountInfoUpdatedAfterLogin(accountInfo);
            } catch (Exception e) {
                LogUtil.terminal(new CGNormalReportLog.Builder("EnabledModules", "base")
                        .logLevel(CGLog.LogLevel.e).logType(CGLog.LogType.rum).logs("onAccountInfoUpdatedAfterLogin error: " + e.getMessage()).build()
                );
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (Map.Entry<String, BaseModule> entry : EnabledModules.this.entrySet()) {
            entry.getValue().onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onDestroy() {
        for (Map.Entry<String, BaseModule> entry : EnabledModules.this.entrySet()) {
            entry.getValue().onDestroy();
        }
    }

    /**
     * Passes the language to every module in turn, with no error isolation.
     */
    public void onGameLanguageChange(SystemUtil.CGLanguage language) {
        for (Map.Entry<String, BaseModule> entry : EnabledModules.this.entrySet()) {
            entry.getValue().onGameLanguageChange(language);
        }
    }

    /**
     * Passes the receiver context and referral intent to every module unchanged.
     */
    public void onInstallReferrerReceiver(Context context, Intent intent) {
        for (Map.Entry<String, BaseModule> entry : EnabledModules.this.entrySet()) {
            entry.getValue().onInstallReferrerReceiver(context, intent);
        }
    }

    /**
     * Each module receives this through its netWorkConnection hook.
     */
    public void onNetWorkConnect(boolean isConnect) {
        for (Map.Entry<String, BaseModule> entry : EnabledModules.this.entrySet()) {
            entry.getValue().netWorkConnection(isConnect);
        }
    }

    public void onNewUser(String uid) {
        for (Map.Entry<String, BaseModule> entry : EnabledModules.this.entrySet()) {
            entry.getValue().onNewUser(uid);
        }
    }

    public void onPause() {
        for (Map.Entry<String, BaseModule> entry : EnabledModules.this.entrySet()) {
            entry.getValue().onPause();
        }
    }

    /**
     * Price is passed as a string exactly as given; no module-side parsing happens here.
     */
    public void onPayment(String currency, String price, String productId, JSONObject productInfo, JSONObject additionalInfo) {
        for (Map.Entry<String, BaseModule> entry : EnabledModules.this.entrySet()) {
            entry.getValue().onPayment(currency, price, productId, productInfo, additionalInfo);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (Map.Entry<String, BaseModule> entry : EnabledModules.this.entrySet()) {
            entry.getValue().onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onResume() {
        for (Map.Entry<String, BaseModule> entry : EnabledModules.this.entrySet()) {
            entry.getValue().onResume();
        }
    }

    /**
     * Each module receives this through its onSesseionEnd hook.
     */
    public void onSessionEnd() {
        for (Map.Entry<String, BaseModule> entry : EnabledModules.this.entrySet()) {
            entry.getValue().onSesseionEnd();
        }
    }

    public void onSessionStart() {
        for (Map.Entry<String, BaseModule> entry : EnabledModules.this.entrySet()) {
            entry.getValue().onSessionStart();
        }
    }

    /**
     * Matches the key case-insensitively, so "Social" or "SOCIAL" also qualifies. Only the first
     * match is called. With no such key the callback is never invoked.
     */
    public void onSocialLogin(String platform, CGCallback callback) {
        for (Map.Entry<String, BaseModule> entry : EnabledModules.this.entrySet()) {
            String key = entry.getKey().toLowerCase(Locale.ROOT);
            if (key.equals("social")) {
                entry.getValue().onSocialLogin(platform, callback);
                break;
            }
        }
    }

    /**
     * Uses the same case-insensitive, first-match-only routing to the "social" module as
     * onSocialLogin; without one the callback never fires.
     */
    public void onSocialUserUpdate(String type, CGCallback callback) {
        for (Map.Entry<String, BaseModule> entry : EnabledModules.this.entrySet()) {
            String key = entry.getKey().toLowerCase(Locale.ROOT);
            if (key.equals("social")) {
                entry.getValue().onSocialUserUpdate(type, callback);
                break;
            }
        }
    }

    public void onStart() {
        for (Map.Entry<String, BaseModule> entry : EnabledModules.this.entrySet()) {
            entry.getValue().onStart();
        }
    }

    public void onStop() {
        for (Map.Entry<String, BaseModule> entry : EnabledModules.this.entrySet()) {
            entry.getValue().onStop();
        }
    }

    /**
     * The retry count is passed through unchanged; no retrying happens here.
     */
    public void onTraceData(String name, JSONObject traceData, int retryCount) {
        for (Map.Entry<String, BaseModule> entry : EnabledModules.this.entrySet()) {
            entry.getValue().onTraceData(name, traceData, retryCount);
        }
    }

    public void onUserInfoUpdate(UserInfo userInfo) {
        for (Map.Entry<String, BaseModule> entry : EnabledModules.this.entrySet()) {
            entry.getValue().onUserInfoUpdate(userInfo);
        }
    }

    public void onUserLogin(String uid) {
        for (Map.Entry<String, BaseModule> entry : EnabledModules.this.entrySet()) {
            entry.getValue().onUserLogin(uid);
        }
    }

    public void onUserLogout() {
        for (Map.Entry<String, BaseModule> entry : EnabledModules.this.entrySet()) {
            entry.getValue().onUserLogout();
        }
    }
}
