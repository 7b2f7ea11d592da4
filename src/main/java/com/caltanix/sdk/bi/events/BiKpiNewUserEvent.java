/*
 * Builds the core new_user event, whose properties CGBiDataMsg.getBiProperties reuses.
 */
package com.caltanix.sdk.bi.events;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.proguardkeep.Proguard;

public class BiKpiNewUserEvent extends BiBaseEvent implements Proguard {
    public BiKpiNewUserEvent() {
        super("new_user", EventTag.Core);

        if (ContextConstantUtils.IS_CHINA) {
            try {
                Object data = ContextConstantUtils.getNormalKV("install_channelid");
                // A null channel value becomes an empty string, so China builds always send
                // install_channelid unless the lookup throws.
                String dataString = (data != null) ? ("" + data) : "";
                this.properties.addProperty("install_channelid", dataString);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
