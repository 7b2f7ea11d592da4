/*
 * Logs in with a CG token by sending a login_with_cg_token request to the China passport service,
 * then hands the response to an AccountHandlerBase to build the session. loginWithToken builds the
 * parameters, lets the handler see them through onTokenRequest and sends the request. On a
 * non-null response it calls saveTokenSession, which runs onTokenLogin and passes its tryBind
 * outcome on to the CGResultCallback. Null responses and JSON parse failures both end in
 * FailedToParseAccountResponse, and request errors are forwarded unchanged.
 */
package com.caltanix.sdk.account;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.CGResultCallback;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.utils.LogUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class TokenLoginHandler {

    private static final String logTag = "h";

    private final AccountHandlerBase sessionHandler;

    TokenLoginHandler(AccountHandlerBase sessionHandler) {
        this.sessionHandler = sessionHandler;
    }

    /**
     * For token "t" the map holds method=login_with_cg_token, cg_token=t, require_bound_info set
     * to the string "true", and the current game id.
     */
    static Map<String, String> buildTokenLoginParams(String token) {
        Map<String, String> params = new HashMap<>();
        params.put("method", "login_with_cg_token");
        params.put("cg_token", token);
        params.put("require_bound_info", "true");
        params.put("game_id", ContextConstantUtils.getGameId());
        return params;
    }

    void loginWithToken(String token, final CGAccountType type, final CGResultCallback<CGLoginSession> resultCallback) {
        // Without a callback no request is sent, since the result would have nowhere to go.
        if (resultCallback == null) {
            LogUtil.terminal(LogUtil.LogType.e, null, logTag, "Token 登录失败：callback 为空");
            return;
        }

        LogUtil.terminal(LogUtil.LogType.d, null, logTag, "开始 Token 登录，accountType=" + type);
        Map<String, String> params = buildTokenLoginParams(token);
        // The handler gets the same map object that is then sent, so any entries it adds or
        // changes go out with the request.
        sessionHandler.onTokenRequest(params, type);
        PassportRequests.requestChinaPassport(params, new PassportRequests.PassportCallback() {

            @Override
            public void onSuccess(JSONObject data) {
                if (data == null) {
                    LogUtil.terminal(LogUtil.LogType.e, null, logTag, "Token 认证响应为空，accountType=" + type);
                    resultCallback.onFailed(CGError.FailedToParseAccountResponse);
                    return;
                }

                LogUtil.terminal(LogUtil.LogType.d, null, logTag, "Token 认证成功，开始保存会话，accountType=" + type);
                saveTokenSession(data, type, params, resultCallback);
            }

            @Override
            public void onError(CGError error) {
                LogUtil.terminal(LogUtil.LogType.e, null, logTag, "Token 认证失败，accountType=" + type
                        + "，errorCode=" + (error == null ? "" : error.getErrCode()));
                // A null error is logged with an empty code and still passed to onFailed as null.
                resultCallback.onFailed(error);
            }
        });
    }

    private void saveTokenSession(JSONObject data, final CGAccountType type,
                                  Map<String, String> params, final CGResultCallback<CGLoginSession> resultCallback) {
        if (sessionHandler == null) {
            LogUtil.terminal(LogUtil.LogType.e, null, logTag, "Token 登录会话保存失败：sessionContainer 为空");
            resultCallback.onFailed(CGError.ErrorUnspecific);
            return;
        }

        try {
            // Adapts the handler's tryBind result to CGResultCallback; a null session is logged
            // with an empty fpid but still reported as success.
            sessionHandler.onTokenLogin(data, type, params, new CGAccount.tryBind() {

                @Override
                public void tryBindSuccess(CGLoginSession session) {
                    LogUtil.terminal(LogUtil.LogType.d, null, logTag, "Token 登录会话保存成功，accountType=" + type
                            + "，fpid=" + (session == null ? "" : session.getFpid()));
                    resultCallback.onSuccess(session);
                }

                @Override
                public void tryBindError(CGError error) {
                    LogUtil.terminal(LogUtil.LogType.e, null, logTag, "Token 登录会话保存失败，accountType=" + type
                            + "，errorCode=" + (error == null ? "" : error.getErrCode()));
                    resultCallback.onFailed(error);
                }
            });
        } catch (JSONException e) {
            // Only a JSONException thrown synchronously by onTokenLogin is mapped here; other
            // exceptions propagate to whoever invoked onSuccess.
            LogUtil.terminal(LogUtil.LogType.e, null, logTag, "Token 登录会话解析失败，accountType=" + type
                    + "，message=" + e.getMessage());
            resultCallback.onFailed(CGError.FailedToParseAccountResponse);
        }
    }
}
