package com.caltanix.sdk.support;

import android.content.Context;
import android.content.Intent;

import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.SystemUtil;

import org.json.JSONObject;

/**
 * A support service (Helpshift, Talviza, rating, the Messenger bot), as CGSupport drives it:
 * CGSupport finds each helper by its adapter name, initializes it with its own config object and
 * forwards the app's life cycle, user and network events to it. Each event does nothing unless the
 * helper overrides it.
 */
public abstract class BaseSupportHelper implements Proguard {

    public abstract void initialize(JSONObject config) throws Exception;

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onUserLogin(String userId) {
    }

    public void onUserLogout() {
    }

    public void onGameLanguageChange(SystemUtil.CGLanguage language) {
    }

    public void onUserInfoUpdate(UserInfo userInfo) {
    }

    public boolean isUserLoginRequired() {
        return false;
    }

    public void onInstallReferrerReceiver(Context context, Intent intent) {
    }

    public void onNewUser(String user) {
    }

    public void netWorkConnection(boolean isAvailable) {
    }
}
