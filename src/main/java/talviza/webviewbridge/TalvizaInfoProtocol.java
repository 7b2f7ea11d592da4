/*
 * Collects device, app and SDK, current-player and (when ContextConstantUtils.IS_CHINA is false)
 * minor-privacy values into a TalviZaInfo, then serializes it to a Gson JsonObject for the web
 * view bridge. registerMethod logs and delegates to getInfo, which does all the work in one try
 * block. After serialization, getInfo appends two presenter-supplied members. Any exception during
 * gathering discards everything collected so far and returns an empty JsonObject, so the caller
 * gets either the full object or an empty one.
 */
package talviza.webviewbridge;

import android.content.Context;
import android.os.Build;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.support.talviza.CGTalvizaHelper;
import com.caltanix.sdk.support.talviza.info.TalviZaInfo;
import com.caltanix.sdk.support.talviza.presenter.TalvizaPresenter;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LanguageResourceUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.utils.SystemUtil;
import com.caltanix.sdk.webviewutil.JsonUtils;
import com.google.gson.JsonObject;

import app.data.AppInfo;
import app.data.DeviceInfo2;
import app.data.PrivacyInfo;
import app.data.UserInfo2;
import device.PrivacyDeviceInfo;
import bidata.BiDataInfo;
import bridgeprotocol.BridgeApplicationProtocol;

public class TalvizaInfoProtocol implements BridgeApplicationProtocol {

    @Override
    public JsonObject registerMethod() {
        LogUtil.terminal(new CGNormalReportLog.Builder("CGSWebViewBridgeApplicationProtocolImpl", CGBaseLogBean.ADVERTISING_MODULE)
                .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("registerMethod").logs("registerMethod: start registerMethod ").build());
        return getInfo();
    }


    /**
     * Fields whose source is absent, such as BI data or the current user, are left unset rather
     * than filled with placeholders.
     */
    public JsonObject getInfo() {

        TalviZaInfo info = new TalviZaInfo();
        info.device = new DeviceInfo2();
        JsonObject jsonObject;
        try {
            // One context is reused for every lookup below. If it is null, the getPackageName call
            // further down throws a NullPointerException, which the catch turns into an empty
            // result.
            Context activeContext = ContextConstantUtils.getActiveContext();
            info.device.brand = Build.BRAND;
            info.device.model = DeviceUtils.getDeviceName();
            info.device.os_version = DeviceUtils.getOsVersion();
            info.device.platform = DeviceUtils.getOsName();
            info.device.network_type = SystemUtil.getNetworkType(activeContext);
            info.device.system_lanauage = CGTalvizaHelper.getGameLang(SystemUtil.getLanguageCode());
            info.device.carrier = SystemUtil.getCarryName();
            // isCharging maps to exactly two strings, so "Discharging" also covers any state that
            // is not charging.
            info.device.battert_status = SystemUtil.isCharging() ? "Charging" : "Discharging";
            info.device.battery_level = String.valueOf(SystemUtil.getBatteryStatus());
            // Both free and total space add the true and false variants of the disk query, for
            // example 2000000000 + 30000000000 giving "32000000000". The sums are stored as
            // decimal strings.
            long sdfreeSpace = DeviceUtils.getFreeDiskSpaceBytes(activeContext, true) + DeviceUtils.getFreeDiskSpaceBytes(activeContext, false);
            long sdTotalSpace = DeviceUtils.getTotalDiskSpaceBytes(activeContext, true) + DeviceUtils.getTotalDiskSpaceBytes(activeContext, false);
            info.device.total_disk_space = String.valueOf(sdTotalSpace);
            info.device.free_disk_space = String.valueOf(sdfreeSpace);

            // sdk info
            info.sdk = new AppInfo();
            // When no BI data is configured, all four bi_ fields stay unset, but the rest of the
            // SDK block is still filled.
            BiDataInfo info1 = RuntimeConstantsUtils.getBiDataInfo();
            if (info1 != null) {
                info.sdk.bi_app_id = info1.appId;
                info.sdk.bi_app_key = info1.appKey;
                info.sdk.bi_data_version = info1.dataVersion;
                info.sdk.bi_serverurl = info1.serverUrl;
            }
            info.sdk.game_id = ContextConstantUtils.getGameId();
            info.sdk.bundle_id = activeContext.getPackageName();
            info.sdk.app_name = DeviceUtils.getAppName(activeContext);
            info.sdk.app_version = DeviceUtils.getGameVersionName(activeContext);
            info.sdk.fpid = CGTalvizaHelper.getInstance().mUid;
            info.sdk.device_id = TalvizaPresenter.getDeviceGuid();
            info.sdk.sdk_version = ContextConstantUtils.getSdkVersion();
            info.sdk.sdk_distinct_id = DeviceUtils.getDistinctId(activeContext);
            info.sdk.os = DeviceUtils.getOsName();
            info.sdk.environment = RuntimeConstantsUtils.getEnvironment();
            // Serialized as "1" or "0" rather than as a boolean.
            info.sdk.is_china = ContextConstantUtils.IS_CHINA ? "1" : "0";
            // game info
            info.game = new UserInfo2();
            // With no current user, every game field except language stays unset. Language is set
            // below regardless of login.
            UserInfo user = ContextConstantUtils.getCurrentUser();
            if (user != null) {
                info.game.roleId = user.getGameUserId();
                info.game.userName = user.getGameUserName();
                info.game.serverId = user.getGameServerId();
                info.game.vipLevel = user.getVipLevel();
                info.game.level = user.getLevel();
                info.game.isPaidUser = user.isPaidUser();
            }
            info.game.language = CGTalvizaHelper.getGameLang(LanguageResourceUtils.getGameLanguageCode());

            // The privacy block is built only outside China mode. Otherwise global_minor_privacy
            // is never assigned and presumably serializes as absent.
            if (!ContextConstantUtils.IS_CHINA) {
                PrivacyInfo privacyInfo = new PrivacyInfo();
                // If nothing is stored, the defaults are age 0, authorized 1 and adult -1, so a
                // fresh install reports "0", "1" and "-1".
                int age = LocalStorageUtils.retrieveInt(ContextConstantUtils.getActiveContext(), "CGSDK_age_tag", 0);
                int authorized = LocalStorageUtils.retrieveInt(ContextConstantUtils.getActiveContext(), "CGSDK_parents_authorized", 1);
                int adult = LocalStorageUtils.retrieveInt(ContextConstantUtils.getActiveContext(), "CGSDK_adult_tag", -1);
                privacyInfo.age_tag = String.valueOf(age);
                privacyInfo.auth_tag = String.valueOf(authorized);
                privacyInfo.adult_tag = String.valueOf(adult);
                privacyInfo.privacy_data_list = PrivacyDeviceInfo.getInstance().getPrivacyDataList();
                info.global_minor_privacy = privacyInfo;
            }
            // The two presenter members are added after serialization because they are not fields
            // of TalviZaInfo. JsonObject.add replaces any existing member with the same name.
            jsonObject = JsonUtils.toJsonObject(info);
            jsonObject.add("talviza_tag", TalvizaPresenter.getInstance().getCustomTags());
            jsonObject.add("talviza_config", TalvizaPresenter.getInstance().getCsInfoJson());
            // Logs the complete payload, including ids and BI keys, at debug level.
            LogUtil.terminal(new CGNormalReportLog.Builder("CGSWebViewBridgeApplicationProtocolImpl", CGBaseLogBean.TALVIZA_MODULE).logLevel(CGLog.LogLevel.d).logs("getInfo：" + jsonObject).build());
            return jsonObject;
        } catch (Exception e) {
            // Only the exception message is logged. The empty return means the caller cannot tell
            // a failure from a missing source.
            LogUtil.terminal(new CGNormalReportLog.Builder("CGSWebViewBridgeApplicationProtocolImpl", CGBaseLogBean.TALVIZA_MODULE).logLevel(CGLog.LogLevel.d).logs("getInfo error:" + e.getMessage()).build());
            return new JsonObject();
        }
    }
}
