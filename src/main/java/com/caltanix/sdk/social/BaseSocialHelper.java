package com.caltanix.sdk.social;

import android.content.Intent;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;

import org.json.JSONObject;

/**
 * A social platform's sign-in, as CGSocial drives it: CGSocial finds each helper by its adapter
 * name, initializes it with its own config object and forwards logins and the app's life cycle.
 */
public abstract class BaseSocialHelper implements Proguard {

    protected JSONObject helperConfig;
    protected boolean helperInitialized;
    protected CGLogUtil mLogUtil = new CGLogUtil(CGBaseLogBean.SOCIAL_MODULE, getClass().getSimpleName());

    public abstract String getPlatformName();

    public abstract void initialize(JSONObject config) throws Exception;

    /** Answers the platform's user (SocialUser JSON) or an error. */
    public abstract void login(CGCallback callback);

    public abstract void logout();

    /** Answers the signed-in user again, or an error when nobody is signed in. */
    public abstract void userUpdate(CGCallback callback);

    public abstract boolean isUserLoggedIn();

    public boolean isHelperInitialized() {
        return helperInitialized;
    }

    public boolean isModuleInitialized() {
        return helperInitialized;
    }

    public void setModuleInitialized(boolean initialized) {
        helperInitialized = initialized;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onTraceData(String eventName, JSONObject data, int whichDataChannel) {
    }

    public void onUserLogin(String uid) {
    }

    public void onUserLogout() {
    }

    public void onAccountInfoUpdatedAfterLogin(JSONObject userJson) {
    }
}
