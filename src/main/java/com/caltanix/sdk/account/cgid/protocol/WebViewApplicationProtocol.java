/*
 * Answers the web bridge's registration call with a snapshot of app, SDK, game, user, analytics
 * and CGID login settings, converted to a Gson JsonObject. A new ApplicationInfo is filled from
 * the SDK's static helpers on every call, so the result reflects runtime state at that moment and
 * nothing is cached between calls. The call also logs its start.
 */
package com.caltanix.sdk.account.cgid.protocol;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.cgid.CGIdHelper;
import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LanguageResourceUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.webviewutil.JsonUtils;
import com.caltanix.sdk.webviewutil.MediaFileResolver;
import com.google.gson.JsonObject;

import bridgeprotocol.BridgeApplicationProtocol;

public class WebViewApplicationProtocol implements BridgeApplicationProtocol {

    @Override
    public JsonObject registerMethod() {
        ApplicationInfo app = new ApplicationInfo();
        // Both device lookups here take the current activity as their context.
        app.app_version = DeviceUtils.getGameVersionName(ContextConstantUtils.getCurrentActivity());
        app.sdk_version = ContextConstantUtils.getSdkVersion();
        app.bridge_version = MediaFileResolver.getBridgeVersion();
        app.environment = RuntimeConstantsUtils.getEnvironment();
        app.game_id = ContextConstantUtils.getGameId();
        app.game_key = ContextConstantUtils.getGameKey();
        app.fpid = ContextConstantUtils.getUserId();
        app.sdk_distinct_id = DeviceUtils.getDistinctId(ContextConstantUtils.getCurrentActivity());
        app.bi_app_id = CGBi.getAppTag();
        app.bi_app_key = CGBi.getAppKey();
        app.bi_data_version = CGBi.getDataVersion();
        app.bi_serverurl = CGBi.getBiServerUrl();
        app.language = LanguageResourceUtils.getGameLanguageCode();
        // The only constant value; every other field is read from a helper.
        app.os = "android";
        // cgid_url carries the login session key and cgid_cdn_url the login user id, both taken
        // from the CGIdHelper singleton.
        app.cgid_url = CGIdHelper.getInstance().getLoginSessionKey();
        app.cgid_cdn_url = CGIdHelper.getInstance().getLoginUserId();

        LogUtil.terminal(new CGNormalReportLog.Builder("CGSWebViewBridgeApplicationProtocolImpl", CGBaseLogBean.ADVERTISING_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName("registerMethod")
                .logs("registerMethod: start registerMethod ")
                .build());
        return JsonUtils.toJsonObject(app);
    }

    /**
     * Plain string holder for the payload; because it is an inner, non-static class, each instance
     * is bound to an enclosing WebViewApplicationProtocol instance.
     */
    public class ApplicationInfo {
        public String app_version;
        public String sdk_version;
        public String bridge_version;
        public String environment;
        public String game_id;
        public String game_key;
        public String fpid;
        public String sdk_distinct_id;
        public String bi_app_id;
        public String bi_app_key;
        public String bi_data_version;
        public String bi_serverurl;
        public String language;
        public String os;
        public String cgid_url;
        public String cgid_cdn_url;

    }

}
