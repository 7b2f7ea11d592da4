/*
 * Measures the display the web page is shown on. Pixel size and density come from the resources of
 * the activity or, without one, of the active context, while orientation and safe area need a real
 * activity. With a null activity the orientation is ORIENTATION_UNDEFINED and the safe area is a
 * new empty SafeArea.
 */
package webinfo;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.social.daldazo.model.DALDAZOScreenInfo;

import display.notch.NotchUtils2;
import screen.SafeArea;

/**
 * The screen the Daldazo page is shown on (getScreenInfo): its size in pixels, density,
 * orientation and safe area.
 */
public final class ScreenInfoProvider {

    private ScreenInfoProvider() {
    }

    public static DALDAZOScreenInfo get(Activity activity) {
        DisplayMetrics metrics = (activity != null ? activity : ContextConstantUtils.getActiveContext()).getResources().getDisplayMetrics();
        DALDAZOScreenInfo info = new DALDAZOScreenInfo();
        info.screenWidth = metrics.widthPixels;
        info.screenHeight = metrics.heightPixels;
        // density is the scale against a 160 dpi baseline, so a 480 dpi screen gives 3.0.
        info.pixelRatio = metrics.density;
        info.orientation = activity != null ? activity.getResources().getConfiguration().orientation : Configuration.ORIENTATION_UNDEFINED;
        // The safe area is derived from the notch info read from the activity's window.
        info.safeArea = activity != null ? SafeArea.from(NotchUtils2.getNotchInfo(activity)) : new SafeArea();
        return info;
    }
}
