/*
 * Opens a Messenger conversation with a configured page and carries the current user's identity in
 * the link's ref parameter. initialize reads optional settings (enable flag, app id, page id) and
 * marks the module ready. getMessengerBotState gates every open: it reports unavailable,
 * uninstalled or available. openFbMessengerApp builds a JSON payload of uid, nickname, app id,
 * language and product type. It Base64-encodes that payload into an m.me URL that openWebPage
 * launches, pinning the com.android.chrome package when it can handle the link.
 */
package com.caltanix.sdk.support.robot;

import common.strings.StringTable;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.dynamicproxy.ApiAnnotation;
import com.caltanix.sdk.support.BaseSupportHelper;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LanguageResourceUtils;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.SystemUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CGRobotHelper extends BaseSupportHelper {
    private static final String LOG_TAG = "CGRobotHelper";
    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "8.5.6.0", 0);
    private static final CGRobotHelper instance = new CGRobotHelper();
    private static CGLogUtil mLogUtil = new CGLogUtil("support", CGRobotHelper.class.getSimpleName());

    /**
     * The three values getMessengerBotState returns; only MESSENGER_STATE_AVAILABLE lets
     * openFbMessengerApp proceed.
     */
    private static final int MESSENGER_STATE_UNAVAILABLE = -1;
    private static final int MESSENGER_STATE_UNINSTALLED = 0;
    private static final int MESSENGER_STATE_AVAILABLE = 1;

    private boolean ismoduleInitialized = false;
    private boolean messengerEnable = false;
    /**
     * Absent config keys leave the defaults, 0 for messengerId and null for messengerPage.
     */
    private int messengerId;
    private String messengerPage;

    public static CGRobotHelper getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject info) throws Exception {
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d)
                .logs(String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION))
                .build());

        // Each key is optional, but a present value of the wrong type makes the getter throw and
        // leaves the module uninitialized.
        if (info.has("messenger_enable")) {
            messengerEnable = info.getBoolean("messenger_enable");
        }
        if (info.has("messenger_app_id")) {
            messengerId = info.getInt("messenger_app_id");
        }
        if (info.has("messenger_page_id")) {
            messengerPage = info.getString("messenger_page_id");
        }

        ismoduleInitialized = true;
    }

    @Override
    public boolean isUserLoginRequired() {
        // Login is required because openFbMessengerApp reads the current user's uid and name.
        return true;
    }

    public void openFbMessengerApp(String nickname) {
        // Defaults the product type to 1.
        openFbMessengerApp(nickname, 1);
    }

    @ApiAnnotation(clazz ="CGRobotHelper")
    public void openFbMessengerApp(String nickname, int userType) {
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d)
                .logs("fb messenger state: " + getMessengerBotState())
                .build());
        // The state is computed twice, once for the log and once here; anything other than 1
        // returns without opening anything.
        if (MESSENGER_STATE_AVAILABLE != getMessengerBotState()) {
            return;
        }

        String uid = ContextConstantUtils.getCurrentUser().getUid();

        // The game's chosen language wins, normalized by patternRules; without one the device
        // locale is formatted instead.
        String language = LanguageResourceUtils.getGameLanguageCode();
        if (language != null) {
            language = DeviceUtils.patternRules(language);
        } else {
            language = DeviceUtils.formatLanguage(Locale.getDefault());
        }

        // Empty or null nicknames fall back to the game user name, and a null from there is sent
        // as "".
        if (TextUtils.isEmpty(nickname)) {
            nickname = ContextConstantUtils.getCurrentUser().getGameUserName();
        }

        JSONObject params = new JSONObject();
        try {
            params.put("uid", uid);
            params.put("nickname", (nickname == null) ? "" : nickname);
            params.put("appid", messengerId);
            params.put("lang", language);
            params.put("product_type", userType);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d)
                .logs("fb messenger params: " + params.toString())
                .build());

        // Base64.DEFAULT wraps lines and adds a trailing newline, so those are stripped to a
        // single token. Uri.encode then escapes '+', '/' and '=', e.g. payload "ab" becomes "YWI="
        // and then "YWI%3D".
        String refer = Base64.encodeToString(params.toString().getBytes(), Base64.DEFAULT).replaceAll("\r|\n", "");
        String url = "https://m.me/" + messengerPage + "?ref=" + Uri.encode(refer);
        openWebPage(url);
    }

    private void openTest() {
        HashMap<String, String> map = new HashMap<>();
        map.put("uid", StringTable.get(847));
        map.put("nickname", "Alex");
        map.put("appid", "84");
        map.put("lang", StringTable.get(708));
        map.put("product_type", "1");

        JSONObject params = new JSONObject();
        try {
            params.put("uid", "123456");
            params.put("nickname", "tester");
            params.put("appid", 84);
            params.put("lang", "zh_CN");
            params.put("product_type", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String refer = Base64.encodeToString(params.toString().getBytes(), Base64.DEFAULT).replaceAll("\r|\n", "");
        openWebPage("https://m.me/YOUR_PAGE_ID?ref=" + refer);
    }

    private void openWebPage(String url) {
        Intent openInstalledBrowser = new Intent();
        openInstalledBrowser.setAction(Intent.ACTION_VIEW);
        openInstalledBrowser.setData(Uri.parse(url));

        Activity activity = ContextConstantUtils.getCurrentActivity();

        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d)
                .logs("fb messenger url: " + openInstalledBrowser.getData().toString())
                .build());

        // MATCH_DEFAULT_ONLY limits the list to activities that accept implicit VIEW intents.
        PackageManager pm = activity.getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(openInstalledBrowser,
                PackageManager.MATCH_DEFAULT_ONLY);
        ActivityInfo browser = null;
        for (ResolveInfo info : activities) {
            if (info.activityInfo.packageName.equals("com.android.chrome")) {
                browser = info.activityInfo;
                break;
            }
        }

        // When that package is not among the handlers the intent stays implicit and the system
        // picks a handler.
        if (browser != null) {
            ComponentName component = new ComponentName(
                    browser.packageName,
                    browser.name
            );

            openInstalledBrowser.setComponent(component);
        }

        activity.startActivity(openInstalledBrowser);
    }




    @ApiAnnotation(clazz ="CGRobotHelper")
    public int getMessengerBotState() {
        // Uninitialized or disabled is checked before installation, so a disabled module reports
        // -1 even when the app is installed.
        if (!ismoduleInitialized || !messengerEnable) {
            return MESSENGER_STATE_UNAVAILABLE;
        }
        if (!SystemUtil.isAppInstall(StringTable.get(472))) {
            return MESSENGER_STATE_UNINSTALLED;
        }
        return MESSENGER_STATE_AVAILABLE;
    }


}
