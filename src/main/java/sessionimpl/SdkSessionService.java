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
    public void fetchSession(CGResultCallback<DaldazoCodeResponse> callback) {
        CGAccountGlobalPresenter.getInstance().queryAccountInfo(callback);
    }

    @Override
    public void requestWithParams(String type, String translate, CGResultCallback<JSONObject> callback) {
        CGAccountGlobalPresenter.getInstance().loginWithDaldazoToken(type, translate, callback);
    }

    @Override
    public void checkAvailable(final CGResultCallback<Boolean> callback) {
        CGAccountGlobalPresenter.getInstance().queryAccountInfo(new CGResultCallback<DaldazoCodeResponse>() {
            @Override
            public void onSuccess(DaldazoCodeResponse result) {
                callback.onSuccess(result != null && !TextUtils.isEmpty(result.cgsSocialId));
            }

            @Override
            public void onFailed(CGError error) {
                callback.onFailed(error);
            }
        });
    }

    @Override
    public void requestWithParamsAlt(String authHeader, String index, CGResultCallback<JSONObject> callback) {
        CGAccountGlobalPresenter.getInstance().bindWithDaldazoToken(authHeader, index, callback);
    }
}
