/*
 * Wraps three DALDAZO requests. The base-config fetch sets the shared web URL, the social-id login
 * checks a code and saves the returned daldazo, and the info request checks local state before
 * fetching and storing user info. toSdkError turns network failures into SDK errors. Login
 * failures are only logged, while the other two requests report to their callbacks.
 */
package daldazo;

import android.text.TextUtils;

import com.caltanix.sdk.CGResultCallbackV2;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.error.CGSDKError;
import com.caltanix.sdk.error.DALDAZOErrorCode;
import com.caltanix.sdk.network.client.NetworkError;
import com.caltanix.sdk.network.client.ResponseCallback;
import com.caltanix.sdk.network.client.ResponseWithMeta;
import com.caltanix.sdk.social.daldazo.CGDaldazoPresenter;
import com.caltanix.sdk.social.daldazo.DALDAZOConstants;
import com.caltanix.sdk.social.daldazo.model.DALDAZOUserInfo;
import com.caltanix.sdk.social.daldazo.model.request.CheckCodeRequest;
import com.caltanix.sdk.social.daldazo.model.request.GetBaseConfigRequest;
import com.caltanix.sdk.social.daldazo.model.request.GetDALDAZOAbstractRequest;
import com.caltanix.sdk.social.daldazo.model.response.CheckCodeResponse;
import com.caltanix.sdk.social.daldazo.model.response.GetBaseConfigResponse;
import com.google.gson.JsonObject;

import logging.CgsidLogger;
import listener.CgsidInfoRequestCallback;

/**
 * Calls the DALDAZO endpoints and keeps the store and the poller in step with the results.
 */
public class DaldazoService {
    public static final String TAG = "a";

    private final DaldazoStore store;
    private final DaldazoPoller poller;

    public DaldazoService(DaldazoStore store, DaldazoPoller poller) {
        this.store = store;
        this.poller = poller;
    }

    /**
     * A null network error becomes a request-failed error marked with context; otherwise the error
     * converts itself, given the request-failed code.
     */
    private CGSDKError toSdkError(NetworkError networkError) {
        if (networkError == null) {
            CGSDKError error = CGSDKError.createError(DALDAZOErrorCode.DALDAZO_NETWORK_REQUEST_FAILED);
            error.setUniContext("NetworkError is null");
            return error;
        }
        return networkError.toCGSDKError(DALDAZOErrorCode.DALDAZO_NETWORK_REQUEST_FAILED);
    }

    /**
     * The callback may be null; then only the URL update and logging take effect.
     */
    public void fetchBaseConfig(final CGResultCallbackV2<Void> cgResultCallback) {
        GetBaseConfigRequest getBaseConfigRequest = new GetBaseConfigRequest();
        getBaseConfigRequest.post(new ResponseCallback<GetBaseConfigResponse>() {
            @Override
            public void onSuccess(GetBaseConfigResponse response) {
                // A null response and an empty web_url fail with different codes: invalid response
                // versus invalid response key.
                if (response == null) {
                    CGSDKError cgsdkError = CGSDKError.createError(DALDAZOErrorCode.DALDAZO_INVALID_SERVER_RESPONSE);
                    CgsidLogger.logError(TAG, "getBaseConfigRequest", "data is empty:", cgsdkError);
                    if (cgResultCallback != null) cgResultCallback.onFailed(cgsdkError);
                    return;
                }
                if (TextUtils.isEmpty(response.web_url)) {
                    CGSDKError cgsdkError = CGSDKError.createError(DALDAZOErrorCode.DALDAZO_INVALID_SERVER_RESPONSE_KEY);
                    CgsidLogger.logError(TAG, "getBaseConfigRequest", "web_url is empty:", cgsdkError);
                    if (cgResultCallback != null) cgResultCallback.onFailed(cgsdkError);
                    return;
                }
                // A static field, so any code reading DALDAZOConstants.webUrl after this point
                // sees the new URL.
                DALDAZOConstants.webUrl = response.web_url;
                JsonObject cgParams = new JsonObject();
                cgParams.addProperty("webUrl", DALDAZOConstants.webUrl);
                DaldazoEventLogger.getInstance().logEvent("REQUEST_DALDAZO_WEBURL", cgParams);
                // Void result, so success carries null.
                if (cgResultCallback != null) cgResultCallback.onSuccess(null);
            }

            @Override
            public void onError(NetworkError networkError) {
                CGSDKError cgsdkError = toSdkError(networkError);
                CgsidLogger.logError(TAG, "getBaseConfigRequest", "onFailure:", cgsdkError);
                if (cgResultCallback != null) cgResultCallback.onFailed(cgsdkError);
            }
        });
    }

    public void startPolling() {
        // The store may fall back to local storage for the daldazo, so this also works after a
        // restart with nothing cached in memory.
        poller.startPolling(store.getDaldazo());
    }

    public void loginWithSocialId(String socialId, String cgsCode) {
        // Both values must be non-empty, e.g. socialId "abc" with cgsCode "" is logged as invalid
        // params and dropped, since there is no callback to report to.
        if (TextUtils.isEmpty(socialId) || TextUtils.isEmpty(cgsCode)) {
            CGSDKError cgsdkError = CGSDKError.createError(DALDAZOErrorCode.DALDAZO_INVALID_PARAMS);
            CgsidLogger.logError(TAG, "loginWithSocialId", "loginWithSocialId param is null", cgsdkError);
            return;
        }

        CheckCodeRequest checkCodeRequest = new CheckCodeRequest();
        checkCodeRequest.cgs_code = cgsCode;
        checkCodeRequest.cgs_social_id = socialId;

        checkCodeRequest.post(new ResponseCallback<CheckCodeResponse>() {
            @Override
            public void onSuccess(CheckCodeResponse response) {
                // A null response and an empty daldazo are treated alike: logged and dropped, and no
                // login is saved.
                if (response == null || TextUtils.isEmpty(response.daldazo)) {
                    CGSDKError cgsdkError = CGSDKError.createError(DALDAZOErrorCode.DALDAZO_INVALID_SERVER_RESPONSE_KEY);
                    CgsidLogger.logError(TAG, "loginWithSocialId", "onFailure daldazo is empty!", cgsdkError);
                    return;
                }

                // Saving also restarts polling with the new daldazo.
                DaldazoService.this.saveLogin(response.daldazo, socialId);

                JsonObject cgParams = new JsonObject();
                cgParams.addProperty("daldazo", response.daldazo);
                // Through the event logger this also sends the Logined account-key event to the
                // presenter.
                DaldazoEventLogger.getInstance().logEvent("AUTO_LOGINED", cgParams);
            }

            @Override
            public void onError(NetworkError networkError) {
                CGSDKError cgsdkError = toSdkError(networkError);
                // Only logged, so callers learn of a failed login only from the log.
                CgsidLogger.logError(TAG, "loginWithSocialId", "onFailure:" + networkError, cgsdkError);
            }
        });
    }

    /**
     * Order matters: the wipe drops the old info and social id first, then the new values are
     * saved. Polling starts last so it reads the new daldazo from the store.
     */
    public void saveLogin(String daldazo, String socialId) {
        store.clearStoredData();
        store.saveDaldazo(daldazo);
        store.saveSocialId(socialId);
        startPolling();
    }

    /**
     * Checks run in this order: callback present, module initialised, SDK user logged in, daldazo
     * stored. Each failure goes to the callback and ends the request. A null callback is only
     * logged.
     */
    public void requestDaldazoInfo(CgsidInfoRequestCallback callback) {
        if (callback == null) {
            CgsidLogger.logError(TAG, "requestDALDAZOInfo", "callback == null", null);
            return;
        }

        if (!CGDaldazoPresenter.getInstance().isModuleInitialized()) {
            CGSDKError cgsdkError = CGSDKError.createError(DALDAZOErrorCode.DALDAZO_MODULE_NOT_INSTALLED);
            CgsidLogger.logError(TAG, "requestDALDAZOInfo", "onRequestDALDAZOInfoFailed", cgsdkError);
            callback.onRequestDALDAZOInfoFailed(cgsdkError);
            return;
        }

        if (TextUtils.isEmpty(ContextConstantUtils.getUserId())) {
            CGSDKError cgsdkError = CGSDKError.createError(DALDAZOErrorCode.DALDAZO_USER_NOT_LOGIN);
            CgsidLogger.logError(TAG, "requestDALDAZOInfo", "onRequestDALDAZOInfoFailed", cgsdkError);
            callback.onRequestDALDAZOInfoFailed(cgsdkError);
            return;
        }

        String daldazo = store.getDaldazo();
        if (TextUtils.isEmpty(daldazo)) {
            CGSDKError cgsdkError = CGSDKError.createError(DALDAZOErrorCode.DALDAZO_INVALID_PARAMS);
            cgsdkError.setUniContext("daldazo is empty");
            CgsidLogger.logError(TAG, "requestDALDAZOInfo", "onRequestDALDAZOInfoFailed", cgsdkError);
            callback.onRequestDALDAZOInfoFailed(cgsdkError);
            return;
        }

        GetDALDAZOAbstractRequest request = new GetDALDAZOAbstractRequest(daldazo);

        request.postWithMeta(new ResponseCallback<ResponseWithMeta<DALDAZOUserInfo>>() {
            @Override
            public void onSuccess(ResponseWithMeta<DALDAZOUserInfo> response) {
                DALDAZOUserInfo userInfo = response != null ? response.value : null;
                if (userInfo == null) {
                    CGSDKError cgsdkError = CGSDKError.createError(DALDAZOErrorCode.DALDAZO_INVALID_SERVER_RESPONSE);
                    CgsidLogger.logError(TAG, "requestDALDAZOInfo", "onFailure:" + cgsdkError, cgsdkError);
                    callback.onRequestDALDAZOInfoFailed(cgsdkError);
                    return;
                }
                // Metadata is copied as in the poller, so info from either path carries the raw
                // response.
                userInfo.originResponseData = response.metadata;
                // Replaces the store's object, so later poll results compare their points with
                // this info and are dropped if unchanged.
                store.setUserInfo(userInfo);
                DaldazoEventLogger.getInstance().logEventJson("REQUEST_DALDAZO_INFO", userInfo.toJsonString());
                callback.onRequestDALDAZOInfoSuccess(userInfo);
            }

            @Override
            public void onError(NetworkError networkError) {
                CGSDKError cgsdkError = toSdkError(networkError);
                // The presenter gets a code only for a real NetworkError; a null error reaches
                // only the callback, as the generic error.
                if (networkError != null) {
                    CGDaldazoPresenter.getInstance().onErrorCode(networkError.getCode());
                }
                callback.onRequestDALDAZOInfoFailed(cgsdkError);
            }
        });
    }

}
