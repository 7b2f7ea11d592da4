/*
 * Abstract base for session handlers. Subclasses implement hooks for login, binding, token login,
 * session reset and credential or session saving, and share the last request parameters and
 * response through two public fields. TokenLoginHandler calls onTokenRequest before it sends a
 * token request, then calls onTokenLogin with the response and relies on the tryBind callback it
 * passes for the outcome.
 */
package com.caltanix.sdk.account;

import com.caltanix.sdk.CGResultCallback;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AccountHandlerBase {

    /**
     * These two fields are public and have no accessors, so any holder of the handler can read or
     * replace them.
     */
    public Map<String, String> requestParams;
    public JSONObject responseJson;

    public abstract void clearSession();

    protected abstract void onLoginRequest(CGAccountType accountType, Map<String, String> params);
    protected abstract void onBindRequest(CGAccountType accountType, Map<String, String> params, CGAccount.tryBind callback, boolean isBind);
    protected abstract void onBindCallback(CGAccountType accountType, Map<String, String> params, CGAccount.tryBind callback);
    protected abstract void onLoginResponse(CGAccountType accountType, Map<String, String> params, JSONObject result, CGAccount.tryBind callback);
    protected abstract void onTokenRequest(Map<String, String> params, CGAccountType accountType);
    /**
     * Unlike the other hooks it may throw JSONException, which TokenLoginHandler turns into
     * FailedToParseAccountResponse.
     */
    protected abstract void onTokenLogin(JSONObject content, CGAccountType accountType, Map<String, String> params, CGAccount.tryBind callback) throws JSONException;
    protected abstract void onRequestResult(boolean finished, CGAccountType accountType, Map<String, String> params, CGResultCallback<JSONObject> callback);
    protected abstract void onSessionReset();
    protected abstract void onCredentialsSaved(String fpid, String passportId, String sessionToken);
    protected abstract void onSessionSaved(JSONObject response);

}
