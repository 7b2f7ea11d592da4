/*
 * Collects SDK and app identity for the web page into a new CGSIDSDKInfo. SDK version, game id,
 * environment, the China flag and the user id come from SDK-wide statics, while app version, app
 * name, distinct id and package name are read through the activity or, when it is null, through
 * the active context.
 */
package webinfo;

import android.app.Activity;
import android.content.Context;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.social.daldazo.model.CGSIDSDKInfo;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;

/**
 * The SDK and app facts the Daldazo page asks for (getSDKInfo).
 */
public final class SdkInfoProvider {

    private SdkInfoProvider() {
    }

    public static CGSIDSDKInfo get(Activity activity) {
        Context context = activity != null ? activity : ContextConstantUtils.getActiveContext();
        CGSIDSDKInfo info = new CGSIDSDKInfo();
        info.sdkVersion = ContextConstantUtils.getSdkVersion();
        info.gameId = ContextConstantUtils.getGameId();
        info.os = DeviceUtils.getOsName();
        info.appVersion = DeviceUtils.getGameVersionName(context);
        info.sdkDistinctId = DeviceUtils.getDistinctId(context);
        info.environment = RuntimeConstantsUtils.getEnvironment();
        // The flag travels as the string "1" or "0", not as a boolean.
        info.isChina = ContextConstantUtils.IS_CHINA ? "1" : "0";
        info.appName = DeviceUtils.getAppName(context);
        // The bundle id is the Android package name of the context.
        info.bundleId = context.getPackageName();
        info.fpid = ContextConstantUtils.getUserId();
        return info;
    }
}
