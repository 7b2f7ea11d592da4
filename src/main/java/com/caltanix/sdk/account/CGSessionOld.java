/*
 * Serializable holder of session fields. It is the target class when legacy "session" data is
 * deserialized through SessionObjectInputStream. toJsonString turns its fields into the JSON that
 * CGLoginSession.jsonConvertObject reads, and that JSON is then stored under account_session.
 */
package com.caltanix.sdk.account;

import android.text.TextUtils;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import java.io.Serializable;

import org.json.JSONObject;

public class CGSessionOld implements  Serializable {

    /**
     * Must equal CGSession's value, because the class-descriptor swap only deserializes when the
     * serialVersionUIDs match; otherwise an InvalidClassException is thrown.
     */
    private static final long serialVersionUID = 7421096634182621219L;
    private static CGSessionOld instance;

    /**
     * Set by the static initializer when fpid and session key are both non-empty.
     */
    private boolean isFromCache = false;
    enum State {
        Closed,
        Opened,
        Active
    }
    private CGAccountType accountType;

    private long expireOn;

    private long firstLoginMillis;
    private String fpid;
    private String sessionKey;
    private String email;
    private String csc;
    private String mobile;
    private String snsId;
    private String snsPlatform;
    private String snsName;
    private String snsAccessToken;

    static {
        String simpleName = CGSessionOld.class.getSimpleName();
        // Only a stored CGSessionOld is kept; otherwise a new empty instance is made.
        Object oldSession = LocalStorageUtils.readObject(ContextConstantUtils.getCurrentActivity(), "session");
        if (oldSession != null && oldSession instanceof CGSessionOld) {
            instance = (CGSessionOld) LocalStorageUtils.readObject(ContextConstantUtils.getCurrentActivity(), "session");

        }
        if (instance == null) {
            instance = new CGSessionOld();
            LogUtil.terminal(new CGNormalReportLog.Builder(simpleName, CGBaseLogBean.ACCOUNT_MODULE).module(CGBaseLogBean.ACCOUNT_MODULE).logLevel(CGLog.LogLevel.d).logs("instance =null").build());

        } else {
            instance.isFromCache = !TextUtils.isEmpty(instance.fpid) && !TextUtils.isEmpty(instance.sessionKey);
        }
    }

    /**
     * Same layout as the other session classes: a null type becomes "UnKnown", and sns_id keeps
     * the second colon-separated segment when there is one.
     */
    public String toJsonString() {

        try {
            JSONObject jso = new JSONObject();
            jso.put("fpid", this.fpid);
            jso.put("session_key", this.sessionKey);
            jso.put("email", this.email);
            jso.put("expire_on", this.expireOn);
            jso.put("account_type",this.accountType!=null?accountType.name():"UnKnown");
            jso.put("sns_platform", this.snsPlatform);
            if (this.snsId != null) {
                String[] snsSplit = this.snsId.split(":");
                jso.put("sns_id", snsSplit.length > 1 ? snsSplit[1] : this.snsId);
            }
            jso.put("sns_name", this.snsName);
            if (this.snsAccessToken != null) {
                jso.put("sns_access_token", this.snsAccessToken);
            }
            return jso.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

    }
    @Override
    public String toString() {
        // Lists only the fpid, the session key and the expiry.
        return String.format("{fpid=%s, session_key=%s, expires=%d}", this.fpid, this.sessionKey, this.expireOn);
    }
}
