/*
 * Session singleton that stores itself as a Java-serialized object under "session". The static
 * initializer loads that object once, on first use, and marks it Active only when fpid and session
 * key are both non-empty. save writes it back while it is active, and toJsonString produces the
 * JSON layout that CGLoginSession stores.
 */
package com.caltanix.sdk.account;

import android.text.TextUtils;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import org.json.JSONObject;

public class CGSession extends CGSessionBase {

    private static final String LOG_TAG = "CGSession";
    /**
     * Same value as CGSessionOld, which lets SessionObjectInputStream read CGSession data into
     * that class.
     */
    private static final long serialVersionUID = 7421096634182621219L;
    private static CGSession instance;

    static {
        String simpleName = CGSession.class.getSimpleName();
        // The entry is deserialized twice: the first read only checks the type, and the second
        // becomes the instance. Anything that is not a CGSession leaves instance null.
        Object oldSession = LocalStorageUtils.readObject(ContextConstantUtils.getCurrentActivity(), "session");
        if (oldSession != null && oldSession instanceof CGSession) {
            instance = (CGSession) LocalStorageUtils.readObject(ContextConstantUtils.getCurrentActivity(), "session");

        }
        // With no usable stored object, a new Closed session is created. A restored one is Active
        // only if fpid and session key are both set.
        if (instance == null) {
            instance = new CGSession();
            LogUtil.terminal(new CGNormalReportLog.Builder(simpleName, CGBaseLogBean.ACCOUNT_MODULE).module(CGBaseLogBean.ACCOUNT_MODULE).logLevel(CGLog.LogLevel.d).logs("instance =null").build());

        } else {
            instance.setFromCache(!TextUtils.isEmpty(instance.getFpid()) && !TextUtils.isEmpty(instance.getSessionKey()));
            instance.setState(instance.isFromCache() ? CGSessionBase.State.Active : CGSessionBase.State.Closed);
            LogUtil.terminal(new CGNormalReportLog.Builder(simpleName, CGBaseLogBean.ACCOUNT_MODULE).module(CGBaseLogBean.ACCOUNT_MODULE).logLevel(CGLog.LogLevel.d).logs("instance !=null " + instance.isFromCache()+";"+instance.getState()).build());

        }
    }

    private CGSession() {
        this.setFromCache(false);
        this.setState(CGSessionBase.State.Closed);
    }

    public static CGSession getInstance() {
        return instance;
    }

    @Override
    protected void clear() {
        super.clear();
    }

    /**
     * Only an active session is written; for an inactive one, the stored object is left as it was.
     */
    @Override
    protected void save() {
        if(this.isActive()){
            LocalStorageUtils.writeObject(ContextConstantUtils.getCurrentActivity(), "session", this);

        }

    }
    /**
     * Same JSON layout as CGLoginSession.toJsonString, including the second-segment rule for
     * sns_id and "UnKnown" for a null type.
     */
    @Override
    public String toJsonString() {

            try {
                JSONObject jso = new JSONObject();
                jso.put("fpid", this.getFpid());
                jso.put("session_key", this.getSessionKey());
                jso.put("email", this.getEmail());
                jso.put("expire_on", this.getExpireOn());
                jso.put("account_type",this.getAccountType()!=null?getAccountType().name():"UnKnown");
                jso.put("sns_platform", this.getSnsPlatform());
                if (this.getSnsId() != null) {
                    String[] snsSplit = this.getSnsId().split(":");
                    jso.put("sns_id", snsSplit.length > 1 ? snsSplit[1] : this.getSnsId());
                }
                jso.put("sns_name", this.getSnsName());
                if (this.getSnsAccessToken() != null) {
                    jso.put("sns_access_token", this.getSnsAccessToken());
                }
                return jso.toString();
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }

        }


}
