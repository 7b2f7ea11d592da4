package com.caltanix.sdk.support.talviza.info;

import app.data.AppInfo;
import app.data.DeviceInfo2;
import app.data.PrivacyInfo;
import app.data.UserInfo2;

/**
 * What the Talviza help page is told about the app (app_getAppInfo): the device, the SDK and app,
 * the game's user and, outside China, the minor-privacy state. Serialized under these names.
 */
public class TalviZaInfo {
    public DeviceInfo2 device;
    public AppInfo sdk;
    public UserInfo2 game;
    public PrivacyInfo global_minor_privacy;
}
