/*
 * Holds the single login session and stores it as a JSON string under "account_session", moving
 * over any older Java-serialized session found under "session". The static initializer runs once,
 * on first use of the class. It loads or migrates the stored data through jsonConvertObject, which
 * replaces the instance. It then uses the fpid and session key to decide whether the session
 * starts Active or Closed. save and toJsonString write JSON that jsonConvertObject can read back
 * on the next start.
 */
package com.caltanix.sdk.account;

import encoded.strings.StringTable;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

import org.json.JSONObject;

public class CGLoginSession extends CGSessionBase implements Proguard {
    private static final String LOG_TAG = "CGLoginSession";
    /**
     * Legacy session read from "session" during migration; the log lines after the conversion also
     * print it.
     */
    private static CGSession sessionTmp;
    private static CGSessionOld sessionOldTmp;
    private static CGLoginSession instance;
    /*
     * CGSession 存储迁移， account_session 替代 session， 迁移与使用位于初始类中
     */
    static {

        Context context = ContextConstantUtils.getActiveContext();
        String acSessionStr = LocalStorageUtils.retrieve(context, "account_session", "");

        // An existing account_session takes precedence: the "session" entry is wiped without being
        // read, so it cannot overwrite the newer data.
        if (!TextUtils.isEmpty(acSessionStr)) {
            // 数据存在，身份已登录 清除session，进行处理
            LocalStorageUtils.wipe(context, "session");
            jsonConvertObject(acSessionStr);
        }
        else
        {
            // Only a stored CGSession is migrated. Any other object, or none, leaves instance
            // null, and a fresh Closed session is built below.
            Object oldSession = LocalStorageUtils.readObject(context, "session");
            if (oldSession != null && oldSession instanceof CGSession) {
                try{
                    LogUtil.LogType d = LogUtil.LogType.d;
                    LogUtil.terminal(d, null, LOG_TAG, "get old CGSession true");
                    sessionTmp = (CGSession) oldSession;

                    String oldSessionStr = sessionTmp.toJsonString();
                    // Sessions without an fpid are re-read with the legacy class mapping
                    if (TextUtils.isEmpty(sessionTmp.getFpid())) {
                        // Re-reads the same entry through SessionObjectInputStream so its fields
                        // land in a CGSessionOld. If that read fails it returns null and the next
                        // line throws; the catch below then wipes the entry.
                        sessionOldTmp = (CGSessionOld) readObject(context, "session");
                        oldSessionStr = sessionOldTmp.toJsonString();
                    }

                    LogUtil.terminal(d, null, LOG_TAG, "get old CGSession :" + sessionTmp.toJsonString());
                    // jsonConvertObject assigns a new instance before it parses, so instance is
                    // non-null for the save below even if parsing stops part way.
                    jsonConvertObject(oldSessionStr);

                    // The wipe is followed by writing the JSON copy to account_session, so the
                    // next start takes the first branch and skips migration.
                    LocalStorageUtils.wipe(context, "session");

                    LogUtil.terminal(d, null, LOG_TAG, "get old CGSession :" + sessionTmp.toJsonString());
                    LocalStorageUtils.save(context, "account_session", instance.toJsonString());
                }
                catch (Exception ex)
                {
                    // 防止session异常问题
                    LocalStorageUtils.wipe(context, "session");
                }

            }

        }

        // instance is still null here only when nothing usable was stored. Otherwise the session
        // counts as restored, and is Active, only if both fpid and session key are non-empty.
        if (instance == null) {
            instance = new CGLoginSession();
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.ACCOUNT_MODULE).module(CGBaseLogBean.ACCOUNT_MODULE).logLevel(CGLog.LogLevel.d).logs("instance =null").build());

        } else {
            instance.setFromCache(!TextUtils.isEmpty(instance.getFpid()) && !TextUtils.isEmpty(instance.getSessionKey()));
            instance.setState(instance.isFromCache() ? CGSessionBase.State.Active : CGSessionBase.State.Closed);
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.ACCOUNT_MODULE).module(CGBaseLogBean.ACCOUNT_MODULE).logLevel(CGLog.LogLevel.d).logs("instance !=null " + instance.isFromCache()+";"+instance.getState()).build());

        }
    }

    /**
     * A new session starts Closed and is not marked as coming from the cache.
     */
    private CGLoginSession() {
        this.setFromCache(false);
        this.setState(CGSessionBase.State.Closed);
    }

    public static CGLoginSession getInstance() {
        return instance;
    }

    /**
     * Builds a fresh instance from JSON. account_type, fpid and session_key are read with
     * getString and must be present: a missing key throws JSONException, which is only logged, and
     * the fields set so far are kept. For example, a missing account_type leaves fpid empty, so
     * the session starts Closed. The other keys are optional, but a present mobile also requires
     * csc. An unrecognised account_type string gives a null type.
     */
    private static void jsonConvertObject(String s) {
        // Key taken from the string table; when the JSON has it, its value becomes the email.
        String fieldKey = StringTable.lookup(1395);
        try {

            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.ACCOUNT_MODULE).module(CGBaseLogBean.ACCOUNT_MODULE).logLevel(CGLog.LogLevel.d).logs("jsonConvertObject").build());
            instance = new CGLoginSession();
            JSONObject jo = new JSONObject(s);
            if (jo.has("expire_on"))
                instance.setExpireOn(jo.getLong("expire_on"));

            String oldSession=jo.getString("account_type");
            instance.setAccountType(CGAccountType.fromString(oldSession));
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.ACCOUNT_MODULE).module(CGBaseLogBean.ACCOUNT_MODULE).logLevel(CGLog.LogLevel.d).logs("oldSession:" + oldSession).build());
            instance.setFpid(jo.getString("fpid"));
            instance.setSessionKey(jo.getString("session_key"));
            if (jo.has(fieldKey))
                instance.setEmail(jo.getString(fieldKey));
            if (jo.has("mobile")) {
                instance.setMobile(jo.getString("mobile"));
                instance.setCsc(jo.getString("csc"));
            }
            if (jo.has("sns_id"))
                instance.setSnsId(jo.getString("sns_id"));
            if (jo.has("sns_platform"))
                instance.setSnsPlatform(jo.getString("sns_platform"));
            if (jo.has("sns_name"))
                instance.setSnsName(jo.getString("sns_name"));
            if (jo.has("sns_access_token"))
                instance.setSnsAccessToken(jo.getString("sns_access_token"));
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "jsonConvertObject error:" +  e.getMessage());

        }
    }

    /**
     * Base64-decodes the stored string and deserializes it through SessionObjectInputStream.
     * Returns null for a null context or a missing entry, and also on any failure, because
     * exceptions are caught and only printed.
     */
    private static Object readObject(Context context, final String fileName) {

        if (context == null) {
            return null;
        }

        Object ret = null;
        ObjectInputStream objectInputStream = null;
        try {
            String serializedObject = LocalStorageUtils.retrieve(context, fileName, null);
            if(serializedObject != null){
                byte[] buf = Base64.decode(serializedObject.getBytes(), Base64.DEFAULT);
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(buf);
                objectInputStream = new SessionObjectInputStream(byteArrayInputStream);
                ret = objectInputStream.readObject();
                objectInputStream.close();
                byteArrayInputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        return ret;
    }


    @Override
    protected void clear() {
        super.clear();
    }

    /**
     * Writes only an active session; for an inactive one, whatever account_session already holds
     * is left as it is.
     */
    @Override
    public void save() {
        LogUtil.LogType d = LogUtil.LogType.d;
        LogUtil.terminal(d, null, LOG_TAG, "save");
        if (this.isActive())
        {
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "account_session", this.toJsonString());
            LogUtil.terminal(d, null, LOG_TAG, "save isActive() true");
        }
        else {
            LogUtil.terminal(d, null, LOG_TAG, "save isActive() false");
        }
    }

    /**
     * org.json drops a key whose value is null, so a null email, platform or name is simply
     * absent. sns_id keeps the second colon-separated segment: "fb:123" is written as "123" and
     * "a:b:c" as "b". "fb:" splits into one segment and is kept whole. Returns an empty string if
     * building the JSON fails.
     */
    @Override
    public String toJsonString() {

        try {
            JSONObject jso = new JSONObject();
            jso.put("fpid", this.getFpid());
            jso.put("session_key", this.getSessionKey());
            jso.put("email", this.getEmail());
            jso.put("expire_on", this.getExpireOn());
            // A null type is written as "UnKnown", which fromString maps back to null.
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
    // Maps serialized CGSession data onto the legacy CGSessionOld layout
    static class SessionObjectInputStream extends ObjectInputStream {

        public SessionObjectInputStream(InputStream in) throws IOException {
            super(in);
        }


        @Override
        protected ObjectStreamClass readClassDescriptor()
                throws IOException, ClassNotFoundException {
            // The base class reads the descriptor first, and it is then swapped by class name, so
            // only CGSession entries are redirected.
            ObjectStreamClass resultClassDescriptor = super.readClassDescriptor();

            if (resultClassDescriptor.getName().equals("com.caltanix.sdk.account.CGSession")) {
                // The local CGSessionOld descriptor takes its place; this works because both
                // classes declare the same serialVersionUID.
                resultClassDescriptor = ObjectStreamClass.lookup(CGSessionOld.class);
            }

            return resultClassDescriptor;
        }
    }


}
