/*
 * Collects the names shared by the DALDAZO web flow: dotted API action strings, camelCase bridge
 * action strings, one channel name per call direction between game, SDK and web, two numeric error
 * codes, and two mutable static fields. Some action strings are compared directly by handlers, as
 * CheckBindStatusHandler does with the delete and unbind actions. The static fields are
 * process-wide state: webUrl is read by RefreshWebUrlHandler after the account key is refetched,
 * and WEB_VERSION is reported to the web on request.
 */
package com.caltanix.sdk.social.daldazo;

import com.caltanix.sdk.proguardkeep.Proguard;

/**
 * Holds bridge action names, channel names and shared state for the DALDAZO web flow. It is not
 * instantiable.
 */
public final class DALDAZOConstants implements Proguard {
    private DALDAZOConstants() {
    }

    /**
     * The first three actions are dotted server-style API names; the rest, from
     * ACTION_SHOW_DALDAZO_WEB on, are camelCase bridge method names.
     */
    public static final String ACTION_GET_BASE_CONFIG = "daldazo.api.app_web.get_base_config";
    public static final String ACTION_CHECK_CODE = "daldazo.api.register.check_code";
    public static final String ACTION_GET_DALDAZO_ABSTRACT = "daldazo.api.account.get_daldazo_abstract";
    public static final String ACTION_SHOW_DALDAZO_WEB = "showDALDAZOWeb";
    public static final String ACTION_CLOSE_WEBVIEW = "closeWebView";
    public static final String ACTION_UNBINDED_DALDAZO = "unbindedDALDAZO";
    public static final String ACTION_DELETED_DALDAZO = "deletedDALDAZO";
    public static final String ACTION_REGISTER_DALDAZO = "registerDALDAZO";
    public static final String ACTION_LOGIN_DALDAZO = "loginDALDAZO";
    public static final String ACTION_CHANGE_DALDAZO = "changeDALDAZO";
    public static final String ACTION_BIND_LOGIN_DALDAZO = "bindLoginDALDAZO";
    public static final String ACTION_CLOSE_LOADING = "closeLoading";
    public static final String ACTION_GET_SDK_INFO = "getSDKInfo";
    public static final String ACTION_GET_DEVICE_INFO = "getDeviceInfo";
    public static final String ACTION_GET_GAME_INFO = "getGameInfo";
    public static final String ACTION_GET_SCREEN_INFO = "getScreenInfo";
    public static final String ACTION_GET_DALDAZO_INFO = "getDALDAZOInfo";
    public static final String ACTION_GET_WEB_PROTOCOL_INFO = "getWebProtocolInfo";
    public static final String ACTION_GET_FPCS = "getFpcs";
    public static final String ACTION_OPEN_URL = "openUrl";
    public static final String ACTION_REFRESH_WEB_URL = "refreshWebUrl";
    public static final String ACTION_DELETE_DALDAZO = "deleteDALDAZO";
    public static final String ACTION_UNBIND_DALDAZO = "unbindDALDAZO";

    /**
     * Each channel name encodes caller and callee, so game-to-web and web-to-game use distinct
     * channels; CG_WEB_CALL_SDK_CHANNEL is the only one without the DALDAZO prefix.
     */
    public static final String DALDAZO_GAME_CALL_WEB_CHANNEL = "DALDAZO_Game_Web";
    public static final String DALDAZO_WEB_CALL_GAME_CHANNEL = "DALDAZO_Web_Game";
    public static final String DALDAZO_SDK_CALL_WEB_CHANNEL = "DALDAZO_Sdk_Web";
    public static final String DALDAZO_WEB_CALL_SDK_CHANNEL = "DALDAZO_Web_Sdk";
    public static final String CG_WEB_CALL_SDK_CHANNEL = "CG_Web_Sdk";

    public static final long DELETE_DALDAZO_ERROR_CODE = 1010611013L;
    public static final long UNBIND_DALDAZO_ERROR_CODE = 1010611014L;

    /**
     * Null until assigned elsewhere; RefreshWebUrlHandler sends whatever value it holds at the
     * moment fetchAccountKey reports success.
     */
    public static String webUrl;

    /**
     * Not final. GetWebProtocolInfoHandler reports it as daldazo_web_protocol_version.
     */
    public static String WEB_VERSION = "1.0.0.0";
}
