package bridgeprotocol;

import android.app.Activity;

import com.caltanix.sdk.webviewutil.CGSWebError;
import com.google.gson.JsonObject;

/** The device facts and device actions the page asks for (device_*). */
public interface DeviceInfoProvider {
    JsonObject getDeviceInfo(Activity activity);

    JsonObject getScreenInfo(Activity activity);

    /** Opens the app the page names; null when it opened, else the error. */
    CGSWebError openApp(Activity activity, String data);

    /** Opens the page's URL in the browser; null when it opened, else the error. */
    CGSWebError openWebBrowser(Activity activity, String data);
}
