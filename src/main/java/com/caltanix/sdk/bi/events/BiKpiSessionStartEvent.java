/*
 * Builds the core session_start event, adding install_channelid on China builds.
 */
package com.caltanix.sdk.bi.events;

import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.proguardkeep.Proguard;

public class BiKpiSessionStartEvent extends BiBaseEvent implements Proguard {
    public BiKpiSessionStartEvent() {
        super("session_start", EventTag.Core);

        if (ContextConstantUtils.IS_CHINA) {
            try {
                Object data = ContextConstantUtils.getNormalKV("install_channelid");
                String dataString = (data != null) ? ("" + data) : "";
                this.properties.addProperty("install_channelid", dataString);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Runs last and outside the try, after the properties are filled; an exception from it
        // escapes the constructor.
        CGDataControl.onSessionStart();
    }
}
