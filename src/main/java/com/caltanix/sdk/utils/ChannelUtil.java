package com.caltanix.sdk.utils;

import android.content.Context;
import android.text.TextUtils;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.info.DistributionConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The distribution package's channel, as the package was built: the sub-channel id (string
 * resource "cg_sub_channel_id", also Adjust's default tracker) and the distribution config (string
 * resource "cg_distribution_config", a JSON object with type, jointOperationChannelId,
 * attributionChannel and socialTypes).
 */
public class ChannelUtil implements Proguard {
    private static final String LOG_TAG = "ChannelUtil";
    private static final String SUB_CHANNEL_ID = "cg_sub_channel_id";
    private static final String DISTRIBUTION_CONFIG = "cg_distribution_config";

    /**
     * The sub-channel id of this package, or "" when the package names none.
     */
    public static String getChannel(Context context) {
        if (context == null) {
            return "";
        }
        String channel = ResourceUtils.getString(context, SUB_CHANNEL_ID);
        return channel == null ? "" : channel.trim();
    }

    /**
     * The distribution config of this package; an official one when the package names none or its
     * JSON cannot be read.
     */
    public static DistributionConfig getDistributionConfig() {
        Context context = ContextConstantUtils.getActiveContext();
        String json = context == null ? null : ResourceUtils.getString(context, DISTRIBUTION_CONFIG);
        if (TextUtils.isEmpty(json)) {
            return new DistributionConfig();
        }
        try {
            JSONObject config = new JSONObject(json);
            DistributionConfig.ChannelType type = DistributionConfig.ChannelType.OFFICIAL;
            String typeName = config.optString("type", "");
            if (!TextUtils.isEmpty(typeName)) {
                type = DistributionConfig.ChannelType.valueOf(typeName.trim().toUpperCase(Locale.ROOT));
            }
            List<String> socialTypes = new ArrayList<>();
            JSONArray social = config.optJSONArray("socialTypes");
            if (social != null) {
                for (int i = 0; i < social.length(); i++) {
                    socialTypes.add(social.optString(i));
                }
            }
            return new DistributionConfig(type, config.optString("jointOperationChannelId", ""),
                    config.optString("attributionChannel", ""), socialTypes);
        } catch (Exception e) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.TOOLS_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .methodName("getDistributionConfig")
                    .logs("unreadable distribution config: " + e)
                    .build());
            return new DistributionConfig();
        }
    }
}
