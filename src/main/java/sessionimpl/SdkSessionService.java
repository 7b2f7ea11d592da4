/*
 * Implements the session API by delegating each call to the account presenter singleton. Callbacks
 * pass through unchanged, except in the bind check. That check reuses the account-info query and
 * reduces its result to a boolean.
 */
package sessionimpl;

import android.text.TextUtils;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.CGResultCallback;
import com.caltanix.sdk.account.CGAccountGlobalPresenter;

import daldazo.DaldazoCodeResponse;

import org.json.JSONObject;

import sdk.session.SdkSessionApi;

/**
 * The account module's session service for other modules (Daldazo): its code, its bind state and
 * login or bind with a Daldazo token, all through the account presenter.
 */
public class SdkSessionService implements SdkSessionApi {

    @Override
    public void fetchDaldazoCode(CGResultCallback<DaldazoCodeResponse> callback) {
        // Hands the caller's callback straight to the same query that checkDaldazoBound wraps.
        CGAccountGlobalPresenter.getInstance().queryAccountInfo(callback);
    }

    @Override
    public void loginWithDaldazoToken(String uid, String accessToken, CGResultCallback<JSONObject> callback) {
        CGAccountGlobalPresenter.getInstance().loginWithDaldazoToken(uid, accessToken, callback);
    }

    @Override
    public void checkDaldazoBound(final CGResultCallback<Boolean> callback) {
        CGAccountGlobalPresenter.getInstance().queryAccountInfo(new CGResultCallback<DaldazoCodeResponse>() {
            @Override
            public void onSuccess(DaldazoCodeResponse result) {
                // Bound means the result carries a non-empty cgsSocialId. A null result, or a null
                // or empty id, reports false rather than a failure.
                callback.onSuccess(result != null && !TextUtils.isEmpty(result.cgsSocialId));
            }

            @Override
            public void onFailed(CGError error) {
                // Query errors pass straight through, so false is only reported after a successful
                // query.
                callback.onFailed(error);
            }
        });
    }

    @Override
    public void bindWithDaldazoToken(String uid, String accessToken, CGResultCallback<JSONObject> callback) {
        CGAccountGlobalPresenter.getInstance().bindWithDaldazoToken(uid, accessToken, callback);
    }
}
