/*
 * Declares the Adjust deep-link operations a game calls: asking for the payload, building a short
 * link or sharing one to Messenger, setting the result delegate, parsing a delayed deep link,
 * setup from a plugin config, and passing on activity results. Every method carries the same
 * logTag and moduleName in its CGApiAnnotation. Only requestPayload and onActivityResult set
 * needRumReport to false.
 */
package app.adjust;

import android.content.Intent;
import android.net.Uri;

import com.caltanix.sdk.dynamicproxy.aop.CGApiAnnotation;
import com.caltanix.sdk.marketing.adjust.CGAdjustHelper;
import com.caltanix.sdk.marketing.adjust.deeplink.ShortDynamicLinkBean;

import org.json.JSONException;
import org.json.JSONObject;

public interface AdjustApi {

    @CGApiAnnotation(
            logTag = "CGAdjustHelper",
            moduleName = "adjust",
            needRumReport = false
    )
    void requestPayload();

    @CGApiAnnotation(
            logTag = "CGAdjustHelper",
            moduleName = "adjust",
            needRumReport = true
    )
    void shareToMessenger(ShortDynamicLinkBean bean);

    @CGApiAnnotation(
            logTag = "CGAdjustHelper",
            moduleName = "adjust",
            needRumReport = true
    )
    void setDelegate(CGAdjustHelper.AdjustDeepLinkDelegate mInstance_adjustDeeplinkDelegate);

    @CGApiAnnotation(
            logTag = "CGAdjustHelper",
            moduleName = "adjust",
            needRumReport = true
    )
    void parseDelayDeeplinkPayload(Uri deeplink);

    @CGApiAnnotation(
            logTag = "CGAdjustHelper",
            moduleName = "adjust",
            needRumReport = true
    )
    void buildShortDynamicLink(ShortDynamicLinkBean bean);

    /**
     * In AdjustPresenter this reads an optional deeplink key and returns true whether or not the
     * key is present.
     */
    @CGApiAnnotation(
            logTag = "CGAdjustHelper",
            moduleName = "adjust",
            needRumReport = true
    )
    boolean initialize(JSONObject pluginConfig) throws JSONException;

    @CGApiAnnotation(
            logTag = "CGAdjustHelper",
            moduleName = "adjust",
            needRumReport = false
    )
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
