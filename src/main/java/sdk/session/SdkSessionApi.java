/*
 * Callback contract for Daldazo account operations: fetching a code, logging in or binding with a
 * uid and access token, and checking whether the account is bound, with each result delivered
 * through a CGResultCallback.
 */
package sdk.session;

import com.caltanix.sdk.CGResultCallback;

import daldazo.DaldazoCodeResponse;

import org.json.JSONObject;

public interface SdkSessionApi {

    void fetchDaldazoCode(CGResultCallback<DaldazoCodeResponse> callback);

    void loginWithDaldazoToken(String uid,
                                             String accessToken,
                                             CGResultCallback<JSONObject> callback);

    /**
     * Whether the account is bound to Daldazo arrives as a Boolean through the callback.
     */
    void checkDaldazoBound(CGResultCallback<Boolean> callback);

    /**
     * Takes the same uid and token as loginWithDaldazoToken, but binds rather than logs in.
     */
    void bindWithDaldazoToken(String uid,
                                                 String accessToken,
                                                 CGResultCallback<JSONObject> callback);
}
