package com.caltanix.sdk.utils.LogUtils;

import com.caltanix.sdk.proguardkeep.Proguard;

/**
 * Names shared by every log bean. The constant names are written into report JSON with name(),
 * so they must not be renamed.
 */
public class CGLog implements Proguard {

    /**
     * A log built with rum is printed and also reported through RumLog to the RUM collector.
     */
    public enum LogType {
        rum
    }

    public enum LogLevel {
        v,
        d,
        m,
        w,
        e
    }

    /**
     * Stage of a traced event (CGEventReportLog); its name is sent as config_etag.
     */
    public enum EventType {
        begin,
        console,
        fail,
        record,
        success
    }
}
