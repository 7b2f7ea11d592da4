/*
 * Builds the core session_end event and records the session length as a string.
 */
package com.caltanix.sdk.bi.events;

import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.bi.CGSDKBiSession;
import com.caltanix.sdk.proguardkeep.Proguard;

public class BiKpiSessionEndEvent extends BiBaseEvent implements Proguard {
    public BiKpiSessionEndEvent() {
        super("session_end", EventTag.Core);
        // Runs before the length is read and outside the try, so an exception here escapes the
        // constructor.
        CGDataControl.onSessionEnd();
        try{
            properties.addProperty("session_length", String.valueOf(CGSDKBiSession.getSessionLength()));
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
}
