/*
 * Manages the daldazo binding. It keeps the local daldazo and social id in DaldazoStore, drives
 * polling and key requests through DaldazoPoller and DaldazoService, launches and tracks the web
 * page through DaldazoPageController, and reaches the account backend through the SdkSessionApi
 * found in ModuleRegistry. After login, onAccountInfoUpdatedAfterLogin compares the server's
 * social id with the stored one. It either resumes polling, or clears local data and fetches a new
 * code that goes to the service. The page, account key and info listeners are single public slots,
 * each replaced by a later setter call.
 */
package com.caltanix.sdk.social.daldazo;

import android.text.TextUtils;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.CGResultCallback;
import com.caltanix.sdk.CGResultCallbackV2;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.error.CGSDKError;
import com.caltanix.sdk.error.DALDAZOErrorCode;
import com.caltanix.sdk.social.daldazo.api.DALDAZOAccountKey;
import com.caltanix.sdk.social.daldazo.model.DALDAZOUserInfo;
import com.caltanix.sdk.social.daldazo.ui.DALDAZOActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import daldazo.ActivityHolder;
import daldazo.DaldazoEventLogger;
import daldazo.DaldazoPageController;
import daldazo.DaldazoPoller;
import daldazo.DaldazoService;
import daldazo.DaldazoStore;

import java.util.Objects;

import logging.Logger2;

import org.json.JSONArray;
import org.json.JSONObject;

import listener.AccountKeyEventListener;
import listener.CGSIDInfoUpdatedListener;
import listener.CgsidInfoRequestCallback;
import listener.OnCloseCallback;
import listener.OpenWebPageCallback;

import registry.ModuleRegistry;

import sdk.session.SdkSessionApi;

import daldazo.DaldazoCodeResponse;

public class CGDaldazoPresenter {
    public static final String LOG_TAG = CGDaldazoPresenter.class.getSimpleName();
    private static class PresenterHolder {
        private static final CGDaldazoPresenter INSTANCE = new CGDaldazoPresenter();
    }

    public static CGDaldazoPresenter getInstance() {
        return PresenterHolder.INSTANCE;
    }

    private final DaldazoPageController webPageController;
    private final DaldazoStore daldazoDataStore;
    private final DaldazoService accountKeyRequester;
    private final DaldazoPoller daldazoSyncManager;

    /**
     * The store is built before the poller and service that hold it, and the poller before the
     * service that takes it. The service is registered so other code can look it up by
     * DaldazoService.class.
     */
    private CGDaldazoPresenter() {
        webPageController = new DaldazoPageController();
        daldazoDataStore = new DaldazoStore();
        daldazoSyncManager = new DaldazoPoller(this, daldazoDataStore);
        accountKeyRequester = new DaldazoService(daldazoDataStore, daldazoSyncManager);
        ModuleRegistry.register(DaldazoService.class, accountKeyRequester);
    }

    private static SdkSessionApi getAccountModule() {
        return ModuleRegistry.getModule(SdkSessionApi.class);
    }

    /**
     * One listener per slot. openDALDAZOWebPage overwrites webPageListener on every call, so only
     * the latest caller hears the open result.
     */
    public OpenWebPageCallback webPageListener;
    public AccountKeyEventListener accountKeyListener;
    public CGSIDInfoUpdatedListener daldazoInfoListener;

    public void setAccountKeyListener(AccountKeyEventListener listener) {
        accountKeyListener = listener;
    }

    /**
     * The visible flag drives the relaunch in onResume, the finishing in onDestroy and the
     * already-open check in openDALDAZOWebPage.
     */
    public void setWebViewFlag(boolean isShowing) {
        webPageController.setVisible(isShowing);
    }

    public void setWebListener(OnCloseCallback listener) {
        webPageController.setCallback(listener);
    }

    public void saveDaldazoData(String daldazo, String socialId) {
        accountKeyRequester.saveLogin(daldazo, socialId);
    }

    /**
     * Acts only when "enable" is true. Otherwise the helper stays uninitialized and every
     * isModuleInitialized guard returns early or fails.
     */
    public void initialize(JSONObject config) throws Exception {
        Logger2.debug(LOG_TAG, "initialize","initialize:" + config);
        // A missing key gives false, so the module stays off unless enable is set.
        boolean isRegister = config.optBoolean("enable");
        if(isRegister) {
            CGDaldazoHelper.getInstance().setModuleInitialized(true);
            // The null callback requests the base config with no one waiting for the result.
            fetchAccountKey(null);
            JsonObject lemonJsonObject = new JsonObject();
            try {
                // Re-parses the org.json config into a Gson object for the event logger; if that
                // fails, the event still goes out with an empty object.
                lemonJsonObject = JsonParser.parseString(config.toString()).getAsJsonObject();
            }catch (Exception e) {
                Logger2.info(LOG_TAG, "initialize","initialize:" + config);
            }
            DaldazoEventLogger.getInstance().logEvent("MODULE_INSTALLED", lemonJsonObject);
        }
    }

    public void openDALDAZOWebPage(final OpenWebPageCallback listener) {
        // Stored before the checks so that onOpenFailed can report each failure below to this
        // listener.
        webPageListener = listener;
        final String daldazo = daldazoDataStore.getDaldazo();
        // The entrance click is reported before any check, so failed attempts are counted too.
        DaldazoEventLogger.getInstance().reportEntranceClick(daldazo);
        // Checks run in order: module enabled, SDK user logged in, page not already visible. The
        // first one that fails is reported and nothing is launched.
        if(!isModuleInitialized()) {
            CGSDKError tmpError = CGSDKError.createError(DALDAZOErrorCode.DALDAZO_MODULE_NOT_INSTALLED);
            Logger2.error(LOG_TAG, "openDALDAZOWebPage", "onOpenDALDAZOWebPageFailed", tmpError);
            onOpenFailed(tmpError);
            return;
        }
        String userId = ContextConstantUtils.getUserId();
        if(TextUtils.isEmpty(userId)) {
            CGSDKError tmpError = CGSDKError.createError(DALDAZOErrorCode.DALDAZO_USER_NOT_LOGIN);
            Logger2.error(LOG_TAG, "openDALDAZOWebPage", "onOpenDALDAZOWebPageFailed", tmpError);
            onOpenFailed(tmpError);
            return;
        }
        if(webPageController.isVisible()) {
            CGSDKError tmpError = CGSDKError.createError(DALDAZOErrorCode.DALDAZO_WEBVIEW_ALREADY_OPEN);
            Logger2.error(LOG_TAG, "openDALDAZOWebPage", "onOpenDALDAZOWebPageFailed", tmpError);
            onOpenFailed(tmpError);
            return;
        }
        // Launches from the activity that ContextConstantUtils reports as current.
        webPageController.launch(ContextConstantUtils.getCurrentActivity());
    }

    public boolean isBound() {
        // Null and empty both count as unbound.
        return !TextUtils.isEmpty(daldazoDataStore.getDaldazo());
    }

    public DALDAZOUserInfo getDALDAZOInfo() {
        return daldazoDataStore.getUserInfo();
    }

    public void logout() {
        Logger2.debug(LOG_TAG, "logout","logout");
        // Dismisses the page first, then stops polling and clears data, and logs the event last.
        webPageController.dismiss();
        release();
        DaldazoEventLogger.getInstance().logEvent("LOGOUT_DALDAZO", new JsonObject());
    }

    /**
     * 处理登录逻辑，对比socialid并处理数据
     *
     */
    public void onAccountInfoUpdatedAfterLogin(JSONObject userJson) {
        if(!isModuleInitialized()) {
            return;
        }
        if(userJson == null) {
            return;
        }
        Logger2.debug(LOG_TAG, "onAccountInfoUpdatedAfterLogin","start");
        // social_detail is optional; a missing array gives a null social id and therefore release.
        final JSONArray socialDetailJson = userJson.optJSONArray("social_detail");
        final String remoteSocialId = findDaldazoSocialId(socialDetailJson);
        // No daldazo entry in social_detail means the account has no binding, so local data is
        // dropped.
        if(remoteSocialId == null) {
            release();
            Logger2.info(LOG_TAG, "onAccountInfoUpdatedAfterLogin","socialId is null");
            return;
        }
        // For example, with no local daldazo a fresh code is fetched. Local social id "a" against
        // remote "b" also clears and fetches. Local "b" against remote "b" keeps the cached
        // daldazo.
        if (!isBound()) {
            Logger2.info(LOG_TAG, "onAccountInfoUpdatedAfterLogin","daldazo is null");
            resetAndFetchCode();
        } else {
            final String localSocialId = daldazoDataStore.getSocialId();
            // Objects.equals treats a null local id as different, since the remote id is non-null
            // at this point.
            if(!Objects.equals(localSocialId, remoteSocialId)) {
                Logger2.info(LOG_TAG, "onAccountInfoUpdatedAfterLogin","Objects.equals(localSocialId, remoteSocialId):false");
                resetAndFetchCode();
                return;
            }
            // The binding matches, so polling resumes with the cached daldazo.
            accountKeyRequester.startPolling();
            JsonObject params = new JsonObject();
            params.addProperty("daldazo", daldazoDataStore.getDaldazo());
            DaldazoEventLogger.getInstance().logEvent("CACHE_LOGINED",  params);
        }
    }
    /***
     * 从social_detail jsonarray获取social_id
     *
     */
    private String findDaldazoSocialId(JSONArray socialDetailJson) {
        // Returns the social_id of the first entry that has a "daldazo" object. If that object lacks
        // social_id the result is null, and later entries are not checked.
        if(socialDetailJson == null) {
            return null;
        }
        for(int index = 0;index < socialDetailJson.length();index++) {
            JSONObject socialJson = socialDetailJson.optJSONObject(index);
            if(socialJson == null) {
                continue;
            }
            JSONObject daldazoJson = socialJson.optJSONObject("daldazo");
            if(daldazoJson == null) {
                continue;
            }
            return daldazoJson.optString("social_id", null);
        }
        return null;
    }


    /**
     * The flag lives on the helper singleton and is set by initialize, so the presenter and the
     * helper share one state.
     */
    public boolean isModuleInitialized() {
        return CGDaldazoHelper.getInstance().isModuleInitialized();
    }

    public void onDestroy() {
        if(webPageController != null){
            if(webPageController.isVisible()) {
                // A destroy callback finishes the activity held by ActivityHolder only while the
                // page is flagged visible.
                ActivityHolder.finishCurrentActivity();
            }
        }
    }

    public void onResume() {
        if(webPageController != null){
            // Relaunches the page on resume if it was flagged visible, unless the page itself is
            // what resumed (every activity's resume reaches here).
            if(webPageController.isVisible() && !(ContextConstantUtils.getCurrentActivity() instanceof DALDAZOActivity)) {
                webPageController.launch(ContextConstantUtils.getCurrentActivity());
            }
        }
    }

    public void closeWebPage() {
        // Logs before dismissing. Unlike logout, stored data and polling are kept.
        DaldazoEventLogger.getInstance().logEvent("CLOSE_WEB_PAGE", new JsonObject());
        webPageController.dismiss();
    }

    public void onUnbound() {
        // Unbinding and deletion share the same cleanup and differ only in the logged event name.
        release();
        DaldazoEventLogger.getInstance().logEvent("UNBINDED_DALDAZO", new JsonObject());
    }

    public void onDeleted() {
        release();
        DaldazoEventLogger.getInstance().logEvent("DELETED_DALDAZO", new JsonObject());
    }

    // 1010611014: 已解绑，其他（1010611013）: 已删除
    private void handleErrorCode(long errorCode) {
        if(errorCode == 1010611014L) {
            onUnbound();
        } else {
            onDeleted();
        }
    }

    public void onErrorCode(long errorCode) {
        // Any other code is ignored here, so the else branch in handleErrorCode only ever sees
        // 1010611013.
        if(errorCode == 1010611014L ||
                errorCode == 1010611013L) {
            handleErrorCode(errorCode);
        }
    }

    public void onAccountKeyEvent(DALDAZOAccountKey event) {
        Logger2.info(LOG_TAG, "callbackAccountKeyEventUpdated","event:" + event);
        // The event is logged even when no listener is registered, and is then dropped.
        if (accountKeyListener == null) {
            return;
        }
        accountKeyListener.onDALDAZOAccountKeyEvent(event);
    }

    public void notifyInfoUpdated(DALDAZOUserInfo userInfo) {
        if (daldazoInfoListener == null) {
            return;
        }
        // A null info is dropped, so the listener is never called with null.
        if (userInfo == null) {
            return;
        }
        daldazoInfoListener.onDALDAZOInfoUpdated(userInfo);
    }

    /**
     * Reads the same store that getDALDAZOInfo reads.
     */
    public DALDAZOUserInfo getCachedInfo() {
        return daldazoDataStore.getUserInfo();
    }

    public void registerInfoListener(CGSIDInfoUpdatedListener listener) {
        daldazoInfoListener = listener;
    }

    //获取accountKey
    public void fetchAccountKey(final CGResultCallbackV2<Void> callback) {
        // The callback may be null, as it is when initialize calls this.
        accountKeyRequester.fetchBaseConfig(callback);
    }

    //获取cgsid code
    public void getDALDAZOCode() {
        Logger2.info(LOG_TAG,"getDALDAZOCode","getDALDAZOCode");
        // The account module may be absent from the registry; in that case the failure is only
        // logged and no code is requested.
        final SdkSessionApi accountModule = getAccountModule();
        if(accountModule != null) {
            accountModule.fetchDaldazoCode(new CGResultCallback<DaldazoCodeResponse>() {
                @Override
                public void onSuccess(final DaldazoCodeResponse data) {
                    // A null response is logged as an invalid server response and nothing further
                    // happens; there is no retry and no caller to notify.
                    if(data == null) {
                        CGSDKError cgsdkError = CGSDKError.createError(DALDAZOErrorCode.DALDAZO_INVALID_SERVER_RESPONSE);
                        Logger2.error(LOG_TAG, "getDALDAZOCode", "getDALDAZOCode data is null", cgsdkError);
                        return;
                    }
                    // The server's social id and code are handed to loginWithSocialId on the
                    // service.
                    accountKeyRequester.loginWithSocialId(data.cgsSocialId, data.cgsCode);
                }

                @Override
                public void onFailed(final CGError error) {
                    // A null error becomes a not-installed error with a context note, so the log
                    // still carries a code.
                    CGSDKError cgsdkError = error != null ? CGSDKError.createError(error) : CGSDKError.createError(DALDAZOErrorCode.DALDAZO_OTHER_MODULE_NOT_INSTALL);
                    if(error == null) {
                        cgsdkError.setUniContext("getDALDAZOCode error is null");
                    }
                    Logger2.error(LOG_TAG, "getDALDAZOCode","getDALDAZOCode", cgsdkError);
                }
            });
        } else {
            Logger2.error(LOG_TAG, "getDALDAZOCode", "getDALDAZOCode data is null", CGSDKError.createError(DALDAZOErrorCode.DALDAZO_OTHER_MODULE_NOT_INSTALL));
        }
    }


    //检查绑定关系
    public void checkBindStatus(final CGResultCallback<Boolean> callback) {
        Logger2.info(LOG_TAG, "checkDALDAZOBindStatus","checkDALDAZOBindStatus");
        final SdkSessionApi accountModule = getAccountModule();
        if(accountModule != null) {
            // The callback must not be null. It goes to the account module, or it receives the
            // not-installed failure directly.
            accountModule.checkDaldazoBound(callback);
        } else {
            callback.onFailed(CGError.createUnKnowError(DALDAZOErrorCode.DALDAZO_OTHER_MODULE_NOT_INSTALL.getCode(),"ACCOUNT_MODULE_NOT_INSTALLED"));
        }
    }

    //获取数据同步cgsid信息
    public void requestInfo(final CgsidInfoRequestCallback callback) {
        accountKeyRequester.requestDaldazoInfo(callback);
    }
    //清除本地数据并重新获取code
    private void resetAndFetchCode() {
        // Local data is cleared first so the old daldazo is not used while the new code is pending.
        release();
        getDALDAZOCode();
    }

    //停止同步并清除本地cgsid数据
    public void release() {
        // Shared cleanup for logout, unbind, delete and a missing or mismatched server binding.
        Logger2.debug(LOG_TAG, "releaseDALDAZO", "releaseDALDAZO");
        daldazoSyncManager.stopPolling();
        daldazoDataStore.clearStoredData();
    }

    public void tryBindDALDAZO(
            String daldazo,
            String subType,
            CGResultCallback<JSONObject> callback
    ) {
        Logger2.info(LOG_TAG, "tryBindDALDAZO"," daldazo：" + daldazo);
        final SdkSessionApi accountModule = getAccountModule();
        if(accountModule != null) {
            // Binds the daldazo token to the current account, while changeDALDAZO logs in with it.
            // Both fail at once with the not-installed code when no account module is registered.
            accountModule.bindWithDaldazoToken(daldazo, subType, callback);
        } else {
            callback.onFailed(CGError.createUnKnowError(DALDAZOErrorCode.DALDAZO_OTHER_MODULE_NOT_INSTALL.getCode(),"ACCOUNT_MODULE_NOT_INSTALLED"));
        }
    }

    public void changeDALDAZO(
            String daldazo,
            String subType,
            CGResultCallback<JSONObject> callback
    ) {
        Logger2.info(LOG_TAG, "changeDALDAZO","changeDALDAZO daldazo：" + daldazo);
        final SdkSessionApi accountModule = getAccountModule();
        if(accountModule != null) {
            accountModule.loginWithDaldazoToken(daldazo, subType, callback);
        } else {
            callback.onFailed(CGError.createUnKnowError(DALDAZOErrorCode.DALDAZO_OTHER_MODULE_NOT_INSTALL.getCode(),"ACCOUNT_MODULE_NOT_INSTALLED"));
        }
    }

    //打开web页面失败
    public void onOpenFailed(CGSDKError error) {
        // A null error is replaced by a web-load-failed error. The failure is reported twice with
        // the current daldazo, once as a resource load error and once as an event, before the
        // listener is told.
        if(error == null) {
            error = CGSDKError.createError(DALDAZOErrorCode.DALDAZO_WEB_LOAD_FAILED);
            error.setUniContext("open daldazo web page error is null");
        }
        final String daldazo = daldazoDataStore.getDaldazo();
        DaldazoEventLogger.getInstance().reportResourceLoadError(daldazo, error.getUniCode());
        JsonObject extraData = new JsonObject();
        extraData.addProperty("daldazo", daldazo);
        DaldazoEventLogger.getInstance().logEventWithError("DALDAZO_SDK_RESOURCE_LOAD_ERROR", extraData, error);
        // Without a listener, the failure is still reported to the event logger.
        if(webPageListener != null) {
            webPageListener.onOpenDALDAZOWebPageFailed(error);
        }
    }

    //打开web页面成功
    public void onOpenSuccess() {
        Logger2.info(LOG_TAG, "onOpenDALDAZOWebPageSuccess", "web onOpenDALDAZOWebPageSuccess");
        // Only notifies the listener; no event is logged on success.
        if(webPageListener != null) {
            webPageListener.onOpenDALDAZOWebPageSuccess();
        }
    }
}
