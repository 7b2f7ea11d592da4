/*
 * Exposes the daldazo feature to CGSocial and to callers outside it by forwarding each call.
 * Profile, login state and lifecycle calls go to the CGDaldazoPresenter singleton, while web call
 * requests and responses go straight to the DaldazoWebBridge singleton. Both the helper and the
 * presenter are holder singletons built on first use, and the presenter is fetched once in the
 * constructor.
 */
package com.caltanix.sdk.social.daldazo;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.social.BaseSocialHelper;
import com.caltanix.sdk.social.daldazo.model.DALDAZOUserInfo;

import daldazo.DaldazoWebBridge;

import org.json.JSONObject;

import listener.AccountKeyEventListener;
import listener.CGSIDInfoUpdatedListener;
import listener.CGSIDWebCallback;
import listener.CallGameCallback;
import listener.CgsidInfoRequestCallback;
import listener.OpenWebPageCallback;

import webcall.WebCallRequest;
import webcall.WebCallResponse;

/**
 * Adapter that forwards to CGDaldazoPresenter. CGSocial reaches it through its name rule and
 * reflective getInstance, so the class name and the static getInstance must stay as they are.
 */
public class CGDaldazoHelper extends BaseSocialHelper {

    public static final String LOG_TAG = CGDaldazoHelper.class.getSimpleName();

    /**
     * The holder class defers construction until the first getInstance call, and that construction
     * also builds the presenter.
     */
    private static class HelperHolder {
        private static final CGDaldazoHelper INSTANCE = new CGDaldazoHelper();
    }

    public static CGDaldazoHelper getInstance() {
        return HelperHolder.INSTANCE;
    }

    /**
     * Public and final, so callers can reach the presenter directly; it is the same object that
     * CGDaldazoPresenter.getInstance returns.
     */
    public final CGDaldazoPresenter presenter;

    private CGDaldazoHelper() {
        presenter = CGDaldazoPresenter.getInstance();
    }

    @Override
    public String getPlatformName() {
        return "daldazo";
    }

    @Override
    public void initialize(JSONObject config) throws Exception {
        presenter.initialize(config);
    }

    @Override
    public boolean isUserLoggedIn() {
        // Reports only whether a daldazo is stored locally, not whether a server session is live.
        return presenter.isBound();
    }

    public void openDALDAZOWebPage(final OpenWebPageCallback listener) {
        presenter.openDALDAZOWebPage(listener);
    }
    public void closeDALDAZOWebPage() {
        presenter.closeWebPage();
    }

    @Override
    public void login(CGCallback callback) {

    }

    @Override
    public void logout() {
        // Logout from CGSocial and the SDK-wide onUserLogout both end in presenter.logout, which
        // dismisses the page and clears local daldazo data.
        presenter.logout();
    }

    public void registerDALDAZOInfoUpdatedListener(CGSIDInfoUpdatedListener listener) {
        presenter.registerInfoListener(listener);
    }
    public DALDAZOUserInfo getDALDAZOInfo() {
        return presenter.getDALDAZOInfo();
    }

    /**
     * 调用此方法，调用web的方法
     * @param request 请求参数
     * @param callback 请求回调
     */
    public void callDALDAZOWeb(WebCallRequest request, CGSIDWebCallback callback){
        // Goes straight to the bridge singleton without consulting the presenter.
        DaldazoWebBridge.getInstance().callWeb(request,callback);
    };

    /**
     * 处理web调用sdk的回调
     * @param webName web端方法名称
     * @param response webName响应对象
     */
    public void handleWebCallResponseCallback(String webName,WebCallResponse response){
        DaldazoWebBridge.getInstance().handleWebCallResponse(webName,response);
    };
    public void setCallGameCallback(CallGameCallback callback){
        DaldazoWebBridge.getInstance().setCallGameCallback(callback);
    };

    @Override
    public void onAccountInfoUpdatedAfterLogin(JSONObject userJson) {
        presenter.onAccountInfoUpdatedAfterLogin(userJson);
    }

    @Override
    public void userUpdate(CGCallback callback) {
    }

    @Override
    public void onResume() {
        presenter.onResume();
    }

    @Override
    public void onDestroy() {
        presenter.onDestroy();
    }

    @Override
    public void onUserLogout() {
        presenter.logout();
    }

    public void requestDALDAZOInfo(CgsidInfoRequestCallback callback) {
        presenter.requestInfo(callback);
    }

    public void setAccountKeyEventUpdated(AccountKeyEventListener eventListener) {
        // The presenter keeps one account key listener and one info listener, so a later
        // registration replaces the earlier one.
        presenter.setAccountKeyListener(eventListener);
    }
}
