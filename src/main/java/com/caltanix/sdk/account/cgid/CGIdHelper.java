package com.caltanix.sdk.account.cgid;

import android.content.Intent;
import android.text.TextUtils;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.cgid.bean.CGIDInfoBean;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import org.json.JSONObject;

/**
 * The account side of CGID: where the CGID web resources and server are (onLogin), and the CGID
 * info of the logged-in account, kept in local storage. Only the members the account code calls;
 * the CGID web UI and its game listener come with the CGID issue, so the notify calls are logged.
 */
public class CGIdHelper {
    private static final String TAG = "CGIdHelper";
    private static final String CGID_INFO_KEY = "cgid_info";
    private static final CGIdHelper instance = new CGIdHelper();

    private String resourceUrl;
    private String serverUrl;

    public static CGIdHelper getInstance() {
        return instance;
    }

    public void onLogin(String resourceUrl, String serverUrl) {
        this.resourceUrl = resourceUrl;
        this.serverUrl = serverUrl;
        log("onLogin", "resource " + resourceUrl + ", server " + serverUrl);
    }

    /**
     * The CGID server URL that onLogin was given.
     */
    public String getLoginSessionKey() {
        return serverUrl;
    }

    public void saveLocalCgidInfo(CGIDInfoBean info) {
        if (info == null) {
            return;
        }
        LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), CGID_INFO_KEY, info.toJsonString());
    }

    public String getCgid() {
        String stored = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), CGID_INFO_KEY, "");
        if (TextUtils.isEmpty(stored)) {
            return "";
        }
        try {
            return new JSONObject(stored).optString("cgid");
        } catch (Exception e) {
            return "";
        }
    }

    public void clearCgidInfo() {
        LocalStorageUtils.wipe(ContextConstantUtils.getActiveContext(), CGID_INFO_KEY);
    }

    public void onLogout() {
        log("onLogout", "cgid " + getCgid());
        clearCgidInfo();
    }

    public void notifySwitch(String infoJson) {
        log("notifySwitch", infoJson);
    }

    public void onSwitchCallback(String status, CGError error) {
        log("onSwitchCallback", status + (error == null ? "" : " " + error.toJsonString()));
    }

    public void refreshUnreadMessage() {
        log("refreshUnreadMessage", "server " + serverUrl + ", cgid " + getCgid());
    }

    public void notifyAppStatusChange(boolean foreground) {
        log("notifyAppStatusChange", String.valueOf(foreground));
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        log("onActivityResult", requestCode + "/" + resultCode);
    }

    private void log(String method, String detail) {
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.ACCOUNT_MODULE).logLevel(CGLog.LogLevel.d)
                .methodName(method).logs(method + ": " + detail).build());
    }
}
