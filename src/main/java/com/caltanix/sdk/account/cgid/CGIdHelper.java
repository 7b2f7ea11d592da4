package com.caltanix.sdk.account.cgid;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.CGLoginSession;
import com.caltanix.sdk.account.cgid.bean.CGIDInfoBean;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.google.gson.Gson;

import org.json.JSONObject;

/**
 * CGID: where the CGID web resources and server are (onLogin), the CGID info of the logged-in
 * account (kept in local storage), the CGID web UI (CGIdWebViewDialog) and the game's listener,
 * which hears about the info, the UI, logouts and unread counts.
 */
public class CGIdHelper {
    private static final String TAG = "CGIdHelper";
    private static final String CGID_INFO_KEY = "cgid_info";
    private static final CGIdHelper instance = new CGIdHelper();

    /** What the game hears about CGID (CGCgidWrapper turns each into a message). */
    public interface CGIdCallback {
        void CaltaNixCgidInfo(String userInfo);

        void CaltaNixCgidInited();

        void CaltaNixCgidLogout(String fpid);

        void CaltaNixCgidSwitch(String userInfo);

        void CaltaNixCgidUnreadCountRefreshed(int noticeUnreadCount, int vipChatUnreadCount);

        void CaltaNixUIClose(int type);

        void CaltaNixUIShow(CGError cgError);
    }

    private String resourceUrl;
    private String serverUrl;
    private CGIdCallback listener;
    private CGIDInfoBean pendingCgidInfo;
    /** The account the stored CGID info belongs to (the session is gone when onLogout runs). */
    private String cgidFpid;
    private int loadFailCount;
    private CGIdWebViewDialog dialog;

    public static CGIdHelper getInstance() {
        return instance;
    }

    public void setListener(CGIdCallback listener) {
        this.listener = listener;
        if (listener != null && isInited()) {
            listener.CaltaNixCgidInited();
        }
    }

    /**
     * Called by the account module's initialize with the CGID web resources (the page the UI
     * loads) and the CGID server.
     */
    public void onLogin(String resourceUrl, String serverUrl) {
        this.resourceUrl = resourceUrl;
        this.serverUrl = serverUrl;
        log("onLogin", "resource " + resourceUrl + ", server " + serverUrl);
        if (listener != null) {
            listener.CaltaNixCgidInited();
        }
    }

    private boolean isInited() {
        return !TextUtils.isEmpty(resourceUrl) && !TextUtils.isEmpty(serverUrl);
    }

    /**
     * The CGID server URL that onLogin was given.
     */
    public String getLoginSessionKey() {
        return serverUrl;
    }

    /**
     * The CGID web resource (CDN) URL that onLogin was given.
     */
    public String getLoginUserId() {
        return resourceUrl;
    }

    /**
     * Opens the CGID web UI: CGIdWebViewDialog, whose CGSWebView loads the CGID page (the resource
     * URL); the dialog tells the game it is showing. Before onLogin the game hears CaltaNixUIShow
     * with the error.
     */
    public void showCgidUi() {
        log("showCgidUi", "page " + resourceUrl);
        final Activity activity = ContextConstantUtils.getCurrentActivity();
        if (!isInited() || activity == null) {
            CGError error = CGError.CGModuleNotInstall;
            error.setExtra("cgid is not initialized");
            notifyUiShow(error);
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissWebViewDialog();
                dialog = new CGIdWebViewDialog(activity, resourceUrl);
                dialog.show();
            }
        });
    }

    /** Closes the CGID web UI (the page asked to close: cgid_UIClose). */
    public void dismissWebViewDialog() {
        CGIdWebViewDialog showing = dialog;
        dialog = null;
        if (showing != null && showing.isShowing()) {
            showing.dismiss();
        }
    }

    public void notifyUiShow() {
        notifyUiShow(null);
    }

    private void notifyUiShow(CGError error) {
        if (listener != null) {
            listener.CaltaNixUIShow(error);
        }
    }

    public void notifyUiClose(int type) {
        if (listener != null) {
            listener.CaltaNixUIClose(type);
        }
    }

    /** The page logged the CGID out of the current account. */
    public void notifyLogout() {
        if (listener != null) {
            listener.CaltaNixCgidLogout(currentFpid());
        }
    }

    public void notifySwitch(String infoJson) {
        if (listener != null) {
            listener.CaltaNixCgidSwitch(infoJson);
        }
    }

    /** The account logged out: a CGID logged in with it is logged out, the game hears of it. */
    public void onLogout() {
        log("onLogout", "cgid " + getCgid());
        if (dialog != null && dialog.isShowing()) {
            // the open page hears that the account logged out
            dialog.fipdLogout();
        }
        String fpid = cgidFpid != null ? cgidFpid : currentFpid();
        if (isLoggedIn() && listener != null) {
            listener.CaltaNixCgidLogout(fpid);
        }
    }

    /** The result of the account switch the page asked for (a CGID login), handed back to the page. */
    public void onSwitchCallback(String status, CGError error) {
        log("onSwitchCallback", status + (error == null ? "" : " " + error.toJsonString()));
        if ("1".equals(status) && pendingCgidInfo != null) {
            saveLocalCgidInfo(pendingCgidInfo);
            pendingCgidInfo = null;
        }
        if (dialog != null) {
            // the page waits for the switch it asked for (cgid_cgidSwitch)
            dialog.cgidSwitchCallback(status, error);
        }
    }

    public void setPendingCgidInfo(CGIDInfoBean info) {
        this.pendingCgidInfo = info;
    }

    public void saveLocalCgidInfo(CGIDInfoBean info) {
        if (info == null) {
            return;
        }
        LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), CGID_INFO_KEY, info.toJsonString());
        cgidFpid = currentFpid();
        if (listener != null) {
            listener.CaltaNixCgidInfo(info.toJsonString());
        }
    }

    /** The stored CGID info, or null. */
    public CGIDInfoBean getCachedCgidInfo() {
        String stored = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), CGID_INFO_KEY, "");
        if (TextUtils.isEmpty(stored)) {
            return null;
        }
        try {
            return new Gson().fromJson(stored, CGIDInfoBean.class);
        } catch (Exception e) {
            return null;
        }
    }

    public CGIDInfoBean getCgidInfoOrEmpty() {
        CGIDInfoBean info = getCachedCgidInfo();
        return info == null ? new CGIDInfoBean() : info;
    }

    public String getCgid() {
        CGIDInfoBean info = getCachedCgidInfo();
        return info == null || info.cgid == null ? "" : info.cgid;
    }

    public boolean isLoggedIn() {
        return !TextUtils.isEmpty(getCgid());
    }

    public void clearCgidInfo() {
        LocalStorageUtils.wipe(ContextConstantUtils.getActiveContext(), CGID_INFO_KEY);
        cgidFpid = null;
    }

    /** Asks the CGID server for the account's unread counts and hands them to the game. */
    public void refreshUnreadMessage() {
        String cgid = getCgid();
        log("refreshUnreadMessage", "server " + serverUrl + ", cgid " + cgid);
        if (!isInited()) {
            return;
        }
        CGIDRequest.getUnreadMessage(cgid, new CGIDRequest.ResponseCallback() {
            @Override
            public void onResult(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    if (!"1".equals(json.optString("status"))) {
                        log("refreshUnreadMessage", "failed: " + response);
                        return;
                    }
                    JSONObject data = json.optJSONObject("data");
                    if (data != null && listener != null) {
                        listener.CaltaNixCgidUnreadCountRefreshed(data.optInt("notice_unread_count"),
                                data.optInt("vipchat_unread_count"));
                    }
                } catch (Exception e) {
                    log("refreshUnreadMessage", "bad answer: " + response);
                }
            }
        });
    }

    /** The UI is open: the page shows the counts itself, nothing is waiting to refresh them. */
    public void cancelPolling() {
        log("cancelPolling", "cgid " + getCgid());
    }

    public void clearLoadFailCount() {
        loadFailCount = 0;
    }

    public void notifyAppStatusChange(boolean foreground) {
        log("notifyAppStatusChange", String.valueOf(foreground));
        if (dialog != null) {
            dialog.appStatusChange(foreground);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        log("onActivityResult", requestCode + "/" + resultCode);
        if (dialog != null) {
            dialog.onActivityResult(requestCode, resultCode, data);
        }
    }

    private static String currentFpid() {
        String fpid = CGLoginSession.getInstance().getFpid();
        return fpid == null ? "" : fpid;
    }

    private void log(String method, String detail) {
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.ACCOUNT_MODULE).logLevel(CGLog.LogLevel.d)
                .methodName(method).logs(method + ": " + detail).build());
    }
}
