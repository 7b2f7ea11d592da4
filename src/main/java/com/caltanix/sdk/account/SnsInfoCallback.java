/*
 * Handles a social platform login result for the presenter. When the "<platform>:<uid>" id matches
 * the session's stored sns id, it sends a login request built from the platform data. Otherwise it
 * stores the new id, access token and name on the session and sends nothing. Any exception or
 * platform error resumes the login with false.
 */
package com.caltanix.sdk.account;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGError;

import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

class SnsInfoCallback implements CGCallback {
    final CGAccountPresenter presenter;
    final CGAccountType accountType;

    SnsInfoCallback(CGAccountPresenter presenter, CGAccountType accountType) {
        this.presenter = presenter;
        this.accountType = accountType;
    }

    @Override // com.caltanix.sdk.CGCallback
    public void onSuccess(JSONObject data) {
        try {
            String type = this.accountType.getSocialPlatform();
            String uid = data.getString("uid");
            String snsId = String.format(Locale.getDefault(), "%s:%s", type, uid);
            String token = data.getString("access_token");
            String snsName = data.has("name") ? data.getString("name") : null;
            // For platform "fb" and uid "123", the id is "fb:123". A null stored id never matches.
            // The name is null when the data has no name key.
            if (snsId.equals(this.presenter.getSession().getSnsId())) {
                Map<String, String> params = this.presenter.buildLoginParams(this.accountType, data);
                this.presenter.dataStore.onLoginRequest(this.accountType, params);
            } else {
                CGSessionBase session = this.presenter.getSession();
                session.setSnsId(snsId);
                session.setSnsAccessToken(token);
                session.setSnsName(snsName);
            }
            String type2 = this.accountType.getSocialType();
            // The social_type tag is added after the branch, so it reaches neither the request map
            // nor the session.
            data.put("social_type", type2.toLowerCase(Locale.ROOT));
        } catch (Exception e) {
            e.printStackTrace();
            this.presenter.globalPresenter.resumeLogin(false);
        }
    }

    @Override // com.caltanix.sdk.CGCallback
    public void onError(CGError error) {
        this.presenter.globalPresenter.resumeLogin(false);
    }
}
