/*
 * Builds one analytics event as two Gson objects and then sends it. The first holds top-level
 * attributes: event name, app id, timestamp, session id and user id. The second holds properties:
 * device, user, install and attribution fields. The constructor reads the current user, stored
 * values and device info once, so each event is a snapshot taken when it is created. toString
 * nests properties inside attributes, and trace logs that JSON, forwards Core-tagged events to
 * VerificationUtils and hands the event to CGBi. A session_end event can only be built after CGBi
 * reports a started session.
 */
package com.caltanix.sdk.bi.events;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.bi.CGSDKBiSession;
import com.caltanix.sdk.bi.biException.UnRunSessionStartExcption;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.rum.events.RumTraceNormalEvent;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.StringUtils;
import com.caltanix.sdk.utils.SystemUtil;
import com.caltanix.sdk.utils.VerificationTool.VerificationUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import device.PrivacyDeviceInfo;

import java.util.Locale;

public class BiBaseEvent {

    private static final String LOG_TAG = BiBaseEvent.class.getSimpleName()+" [BI_FUN_TAG]";
    private static CGLogUtil mLogUtil = new CGLogUtil("bi", LOG_TAG);

    private long eventTimestamp = 0;

    protected String eventName;
    protected EventTag eventTag;

    // serializable json data
    protected JsonObject attributes;

    // json data
    protected JsonObject properties;

    /**
     * Builds every field in the constructor. A failure inside the main try block is printed and
     * swallowed, so an event can end up with only the fields added before the failing call.
     */
    public BiBaseEvent(String eventName, EventTag eventTag){
        this.eventName = eventName;
        this.eventTag = eventTag;

        // The session check runs before any field is built, so a session_end without a started
        // session throws UnRunSessionStartExcption and no event object exists.
        if("session_end".equals(eventName)){
            //判断是否进行过 session start
            if (CGBi.isIsSessionStarted() == false){
                throw new UnRunSessionStartExcption();
            }
        }

        Context context = ContextConstantUtils.getActiveContext();
        UserInfo user = ContextConstantUtils.getCurrentUser();
        // With no current user, uid, server id, level, VIP level and game user id all stay null.
        // The later fields then fall back to stored values or pass through convertNullToEmpty.
        String uid = user == null? null: user.getUid();
        String gameServerId = user == null? null: user.getGameServerId();
        String level = user == null? null: user.getLevel();
        String vipLevel = user == null? null: user.getVipLevel();
        String gameUserId = user == null? null: user.getGameUserId();
        String versionName = DeviceUtils.getGameVersionName(context);
        long createdTs = 0;

        // app_version joins the version name and version code with a dot, e.g. name 2.1 and code
        // 45 give 2.1.45.
        String appVersion = versionName + "." + DeviceUtils.getGameVersionCode(context);

        this.attributes = new JsonObject();
        this.properties = new JsonObject();

        try {

            this.attributes.addProperty("event",eventName);
            this.attributes.addProperty("app_id", CGBi.getAppTag());
            this.attributes.addProperty("data_version", CGBi.getDataVersion());

            // The value from SystemUtil.getAppLiveTime is used when positive; zero or negative
            // falls back to the wall clock. The result is stored as a string in ts and also in
            // eventTimestamp.
            long ts = SystemUtil.getAppLiveTime();
            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                    .logLevel(CGLog.LogLevel.d).logs(new StringBuilder().append("bi ts :").append(ts).toString()).build());

            if (ts <= 0) {
                ts = System.currentTimeMillis();
            }
            this.attributes.addProperty("ts", String.valueOf(ts));

            this.eventTimestamp = ts;

            String sessionId = CGSDKBiSession.getSessionId();

            this.attributes.addProperty("session_id", StringUtils.convertNullToEmpty(sessionId));
            this.attributes.addProperty("user_id", StringUtils.convertNullToEmpty(uid));
            this.properties.addProperty("android_id", PrivacyDeviceInfo.getInstance().getAndroidID());
            // The IS_CHINA flag picks the regional fields: fb_anon_id and gaid are added only
            // outside it, and oaid is read from a different storage key on each side.
            if (!ContextConstantUtils.IS_CHINA) {
                this.properties.addProperty("fb_anon_id", StringUtils.convertNullToEmpty(PrivacyDeviceInfo.getInstance().getFacebookAnonymousId()));
            }
            this.properties.addProperty("device", PrivacyDeviceInfo.getInstance().getDeviceName());
            this.properties.addProperty("sdk_version", ContextConstantUtils.getSdkVersion());
            this.properties.addProperty("data_from", "android_phone");
            String email = LocalStorageUtils.retrieve(context, "account_email", (String)null);
            this.properties.addProperty("email", StringUtils.convertNullToEmpty(email));

            String oaid = "";
            // oaid starts as an empty string, but a missing stored value replaces it with null
            // before it passes through convertNullToEmpty.
            if(ContextConstantUtils.IS_CHINA){
                oaid = LocalStorageUtils.retrieve(context, "dd_oaid_tag", (String)null);
            }else {
                oaid = LocalStorageUtils.retrieve(context, "huawei_oaid", (String)null);
                String gaid = PrivacyDeviceInfo.getInstance().getGoogleAdId();
                this.properties.addProperty("gaid", StringUtils.convertNullToEmpty(gaid));
            }

            this.properties.addProperty("oaid", StringUtils.convertNullToEmpty(oaid));

            //  serviceId persistence start
            String serverId = gameServerId;
            // Server id, level and VIP level each prefer the current user's value and fall back to
            // the last stored value when that is null or empty. For example, a user with no level
            // uses CONTEXT_UTILS_RECENTLY_LEVEL.
            if(TextUtils.isEmpty(serverId)){
                serverId = LocalStorageUtils.retrieve(context, "CONTEXT_UTILS_RECENTLY_SERVERID", null);
            }
            this.properties.addProperty("gameserver_id", StringUtils.convertNullToEmpty(serverId));
            // level persistence start
            String currentLevel = level;
            if (TextUtils.isEmpty(currentLevel)){
                currentLevel = LocalStorageUtils.retrieve(context, "CONTEXT_UTILS_RECENTLY_LEVEL", null);
            }
            this.properties.addProperty("level", StringUtils.convertNullToEmpty(currentLevel));
            // vipLevel persistence start
            String currentVip = vipLevel;
            if (TextUtils.isEmpty(currentVip)){
                currentVip = LocalStorageUtils.retrieve(context, "CONTEXT_UTILS_RECENTLY_VIPLEVEL", null);
            }
            this.properties.addProperty("vip_level", StringUtils.convertNullToEmpty(currentVip));
            // app_version
            this.properties.addProperty("app_version", appVersion);
            this.properties.addProperty("os", DeviceUtils.getOsName());
            this.properties.addProperty("os_version", PrivacyDeviceInfo.getInstance().getOsVersion());
            this.properties.addProperty("lang", DeviceUtils.getLanguage(Locale.getDefault()));

            // Install source follows the same rule: CGBi's value first, then the stored
            // install_source_network.
            String installSource = CGBi.getInstance().getInstallSource();
            if (TextUtils.isEmpty(installSource)) {
                installSource = LocalStorageUtils.retrieve(context, "install_source_network", null);
            }
            this.properties.addProperty("install_source", StringUtils.convertNullToEmpty(installSource));
            this.properties.addProperty("game_user_id", StringUtils.convertNullToEmpty(gameUserId));
            // install time
            this.properties.addProperty("app_install_ts", SystemUtil.getFirstInstallTime(context));
            long firstInstallTime = SystemUtil.getFirstInstallTime(context);
            // created_ts holds a JSON object with fpid and created_ts. install_ts uses that
            // created_ts only when fpid equals the current uid, otherwise the package's first
            // install time, and with nothing stored, the first-launch time.
            String createdTsInfo = LocalStorageUtils.retrieve(context, "created_ts", "");
            if(!TextUtils.isEmpty(createdTsInfo)){
                JsonObject infoMaps = new JsonParser().parse(createdTsInfo).getAsJsonObject();
                // A null uid never matches, so events without a user take the first-install
                // branch. A stored object lacking fpid throws here and ends property filling
                // through the outer catch.
                boolean isMatched = uid != null && uid.equals(infoMaps.get("fpid").getAsString());
                if(isMatched){
                    createdTs = infoMaps.get("created_ts").getAsLong();
                    mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                            .logLevel(CGLog.LogLevel.d).logs(new StringBuilder().append("userIdCreateTs:").append(createdTs).toString()).build());

                    // Offline new_user events take the earlier of the stored creation time and
                    // first launch, e.g. stored 5000 and first launch 3000 give install_ts 3000.
                    if(ContextConstantUtils.isOffLineMode() && eventName.equals("new_user")){
                        long firstLaunch = LocalStorageUtils.getFirstLaunchTs(context);
                        createdTs = Math.min(createdTs,firstLaunch);
                    }
                    this.properties.addProperty("install_ts", String.valueOf(createdTs));
                }else {
                    if(firstInstallTime <= 0){
                        firstInstallTime = System.currentTimeMillis();
                    }
                    this.properties.addProperty("install_ts", String.valueOf(firstInstallTime));
                }
            }else {
                long firstLaunchTs = LocalStorageUtils.getFirstLaunchTs(context);
                // Here install_ts is added as a number, whereas the other two branches add it as a
                // string.
                this.properties.addProperty("install_ts", firstLaunchTs);
            }

            //adjust token
            String adjust_id = "";

            // time_zone
            String timeZone = DeviceUtils.getCurrentTimeZone();
            this.properties.addProperty("time_zone", timeZone);

            // The Adjust id has its own try, so a missing Adjust module only logs and leaves adid
            // empty instead of aborting the remaining properties.
            try {
                //.adjust token
                adjust_id = PrivacyDeviceInfo.getInstance().getAdjustId();
            } catch (Exception e){

                mLogUtil.logToTerminal(mLogUtil.setBuilder()
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("BiBaseEvent")
                        .eTag("bi-data-send-sucess")
                        .logs(String.format("ADJUST module not support(%s)",e.getLocalizedMessage()))
                        .build());

            }

            this.properties.addProperty("adid", StringUtils.convertNullToEmpty(adjust_id));

            //os number
            int osNumber = Build.VERSION.SDK_INT;
            this.properties.addProperty("os_sdk_number", osNumber);

            String sha_1 = DeviceUtils.getSHA1Signature(context);
            this.properties.addProperty("sha-1", sha_1);

            String install_id= DeviceUtils.getDistinctId(context);
            this.properties.addProperty("sdk_distinct_id", install_id);

            this.properties.addProperty("ip", "");
            this.properties.addProperty("ua", PrivacyDeviceInfo.getInstance().getUserAgent());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // new_user events also send a RUM trace of created_ts and uid; created_ts stays 0 unless
        // the stored fpid matched the uid.
        if (eventName.equals("new_user")){
            JsonObject map = new JsonObject();
            map.addProperty("created_ts", createdTs);
            map.addProperty("fpid", uid);
            RumTraceNormalEvent event = new RumTraceNormalEvent(eventName,map);
            event.trace();
        }

    }

    public JsonObject getAttributes(){
        return this.attributes;
    }

    public EventTag getEventTag(){
        return this.eventTag;
    }

    public JsonObject getProperties(){
        return this.properties;
    }

    @Override
    public String toString() {
        // Adds properties under the key properties of attributes itself, so every call changes
        // attributes. Gson replaces the existing member, so repeated calls give the same nesting.
        String result = "";
        try {
            this.attributes.add("properties", this.properties);
            result = this.attributes.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * toString is built twice, once for the log and once for verification, before CGBi.traceEvent
     * receives the event object. Only EventTag.Core events go to VerificationUtils.BiSendToPc.
     */
    public void trace(){
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d)
                .logs(LogUtil.getJsonFormate(toString(),"BI Trace event")).build());
        if (eventTag.equals(EventTag.Core)) {
            VerificationUtils.BiSendToPc(this.eventName, toString(), 1);
        }
        CGBi.getInstance().traceEvent(this);

    }


}
