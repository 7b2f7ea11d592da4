/*
 * Supplies device and advertising identifiers, OS version, carrier, device name, push token, user
 * agent and a privacy data list. Only the Facebook anonymous ID has a default, which returns an
 * empty string.
 */
package device;

import java.util.List;

public interface DeviceInfoSource {
    String getAdjustId();

    String getAndroidID();

    String getCarrier();

    String getDeviceName();

    String getFAID();

    default String getFacebookAnonymousId() {
        return "";
    }

    String getGoogleAdId();

    String getOsVersion();

    List<String> getPrivacyDataList();

    String getPushToken();

    String getUserAgent();
}
