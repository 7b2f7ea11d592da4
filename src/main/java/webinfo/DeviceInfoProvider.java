/*
 * Builds the device record the web page asks for, one new DALDAZODeviceInfo per call, from the
 * SDK's utility helpers and Build. The given activity serves as the Context, and the SDK's active
 * context is used when the activity is null. Disk figures are byte counts added over both storage
 * kinds and returned as decimal text.
 */
package webinfo;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.social.daldazo.model.DALDAZODeviceInfo;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.SystemUtil;

/**
 * The device facts the Daldazo page asks for (getDeviceInfo); disk space sums internal and
 * external storage.
 */
public final class DeviceInfoProvider {

    private DeviceInfoProvider() {
    }

    public static DALDAZODeviceInfo get(Activity activity) {
        Context context = activity != null ? activity : ContextConstantUtils.getActiveContext();
        DALDAZODeviceInfo info = new DALDAZODeviceInfo();
        info.model = DeviceUtils.getDeviceName();
        info.systemLanguage = SystemUtil.getLanguageCode();
        info.carrier = SystemUtil.getCarryName();
        // Each helper is called once with true and once with false, and the two counts are added
        // before being turned into text; for example 32000000000 and 8000000000 give
        // "40000000000".
        info.totalDiskSpace = String.valueOf(DeviceUtils.getTotalDiskSpaceBytes(context, true) + DeviceUtils.getTotalDiskSpaceBytes(context, false));
        info.freeDiskSpace = String.valueOf(DeviceUtils.getFreeDiskSpaceBytes(context, true) + DeviceUtils.getFreeDiskSpaceBytes(context, false));
        info.batteryLevel = (float) SystemUtil.getBatteryStatus();
        // Only two states are sent: any state where isCharging is false reads "Discharging".
        info.batteryStatus = SystemUtil.isCharging() ? "Charging" : "Discharging";
        info.osVersion = DeviceUtils.getOsVersion();
        info.brand = Build.BRAND;
        info.networkType = SystemUtil.getNetworkType(context);
        info.platform = DeviceUtils.getOsName();
        return info;
    }
}
