/*
 * A single shared instance whose authorize call first checks login state and the required inputs.
 * It then posts the verification code as session_id, the current session's fpid and session key,
 * and the game id to the presenter's VIP mall URL. Each outcome in this class goes through
 * notifyResult, whether a precondition failure, a request error or success. notifyResult logs the
 * outcome and forwards it to the account delegate, with null meaning success.
 */
package vipmall;

import android.text.TextUtils;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.AccountErrors;
import com.caltanix.sdk.account.CGAccount;
import com.caltanix.sdk.account.CGAccountGlobalPresenter;
import com.caltanix.sdk.account.PassportRequests;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Authorizes the logged-in account for a VIP mall session: it sets the session's account on the
 * mall's server (mobile_vip_mall_domain + mobile_vip_mall_set_session_info_path) and tells the
 * delegate through onAuthorizeVipMallUserCallback (no error on success).
 */
public class VipMallAuthManager {
    private static final String TAG = "VipMallAuthManager";
    private static final VipMallAuthManager instance = new VipMallAuthManager();

    public static VipMallAuthManager getInstance() {
        return instance;
    }

    public void authorize(VipMallAuthorization authorization) {
        CGAccountGlobalPresenter presenter = CGAccountGlobalPresenter.getInstance();
        // Login is checked before the inputs, so a logged-out user gets UserNotLoggedIn even when
        // the authorization is also null.
        if (!CGAccount.getInstance().isUserLoggedIn()) {
            notifyResult(CGError.UserNotLoggedIn);
            return;
        }
        // An empty verification code, or an unset mall domain or path, stops here before any
        // request is sent and is answered with the missing-session error.
        if (authorization == null || TextUtils.isEmpty(authorization.getVerificationCode())
                || TextUtils.isEmpty(presenter.vipMallDomain) || TextUtils.isEmpty(presenter.vipMallSessionPath)) {
            notifyResult(AccountErrors.missingVipMallSession());
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("session_id", authorization.getVerificationCode());
        params.put("fpid", CGAccount.getInstance().getSession().getFpid());
        params.put("session_key", CGAccount.getInstance().getSession().getSessionKey());
        params.put("game_id", ContextConstantUtils.getGameId());
        // Domain and path are joined exactly as they are, with no separator added. Domain "d" and
        // path "/p" give "d/p", so one of the two must supply the slash.
        PassportRequests.sendRequestToUrl(params, presenter.vipMallDomain + presenter.vipMallSessionPath, new PassportRequests.PassportCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                // The response body is not inspected; any success callback counts as authorized.
                notifyResult(null);
            }

            @Override
            public void onError(CGError error) {
                notifyResult(error);
            }
        });
    }

    /**
     * Logs at debug level with the error's JSON or "ok", then calls the delegate if one is set.
     * With no delegate, the result is only logged.
     */
    private void notifyResult(CGError error) {
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.ACCOUNT_MODULE).logLevel(CGLog.LogLevel.d)
                .methodName("authorize").logs("authorize vip mall user: " + (error == null ? "ok" : error.toJsonString())).build());
        CGAccount.Delegate delegate = CGAccountGlobalPresenter.getInstance().getDelegate();
        if (delegate != null) {
            delegate.onAuthorizeVipMallUserCallback(error);
        }
    }
}
