/*
 * Builds the core login event, adding install_channelid only on China builds.
 */
package com.caltanix.sdk.bi.events;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.proguardkeep.Proguard;

public class BiKpiLoginEvent extends BiBaseEvent implements Proguard {
    public BiKpiLoginEvent(){
        super("login", EventTag.Core);
        if (ContextConstantUtils.IS_CHINA) {
            try {
                Object data = ContextConstantUtils.getNormalKV("install_channelid");
                // A missing value is sent as an empty string; any other object is sent as its
                // string form, e.g. 7 becomes "7".
                String dataString = (data != null) ? ("" + data) : "";
                this.properties.addProperty("install_channelid", dataString);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
