/*
 * Answers the page's device queries with JSON objects built from Build, Locale and the activity's
 * display metrics, and opens a link on its behalf. openApp and openWebBrowser share openUrl, which
 * returns null on success and a CGSWebError on failure, so both behave the same.
 */
package bridgedefaults;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;

import com.caltanix.sdk.webview.CGSWebView;
import com.caltanix.sdk.webviewutil.CGSWebError;
import com.caltanix.sdk.webviewutil.JsonUtils;
import com.google.gson.JsonObject;

import java.util.Locale;

import bridgeprotocol.DeviceInfoProvider;

/**
 * The web view's own device facts and actions. openApp and openWebBrowser take {"url": …}: an
 * app's link or a web address, opened with ACTION_VIEW.
 */
public class DefaultDeviceInfoProvider implements DeviceInfoProvider {

    @Override
    public JsonObject getDeviceInfo(Activity activity) {
        JsonObject info = new JsonObject();
        info.addProperty("os", "android");
        info.addProperty("os_version", Build.VERSION.RELEASE);
        info.addProperty("brand", Build.BRAND);
        info.addProperty("model", Build.MODEL);
        // This is the BCP 47 tag of the default locale, for example "en-US". The activity argument
        // is not used by this method.
        info.addProperty("language", Locale.getDefault().toLanguageTag());
        return info;
    }

    @Override
    public JsonObject getScreenInfo(Activity activity) {
        JsonObject info = new JsonObject();
        // Without an activity there are no display metrics, so the page gets an empty object
        // rather than an error.
        if (activity == null) {
            return info;
        }
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        info.addProperty("width", metrics.widthPixels);
        info.addProperty("height", metrics.heightPixels);
        info.addProperty("density", metrics.density);
        // This is read from a static field of CGSWebView, so every web view reports the same
        // orientation value.
        info.addProperty("orientation", CGSWebView.screenOrientation);
        return info;
    }

    @Override
    public CGSWebError openApp(Activity activity, String data) {
        return openUrl(activity, data);
    }

    @Override
    public CGSWebError openWebBrowser(Activity activity, String data) {
        return openUrl(activity, data);
    }

    private CGSWebError openUrl(Activity activity, String data) {
        String url;
        try {
            // Malformed JSON, a missing "url" (get returns null, so getAsString throws) and a
            // non-primitive url all end here as ParamMissing.
            url = JsonUtils.parseJsonObject(data).get("url").getAsString();
        } catch (Exception e) {
            return CGSWebError.CGSWBErrorParamMissing;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK lets the target start in a task of its own rather than on top of this
            // activity's task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            return null;
        } catch (Exception e) {
            // Start failures come back as OpenAppOrURLFailed, for example when no app handles the
            // URI (ActivityNotFoundException) or the activity is null.
            return CGSWebError.CGSWBErrorOpenAppOrURLFailed;
        }
    }
}
