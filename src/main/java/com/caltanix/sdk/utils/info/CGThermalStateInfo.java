/*
 * Enumerates seven thermal severity levels, each tied to an integer code from 0 to 6, and converts
 * a code back into its level.
 */
package com.caltanix.sdk.utils.info;

public enum CGThermalStateInfo {
    THERMAL_STATUS_NONE(0),
    THERMAL_STATUS_LIGHT(1),
    THERMAL_STATUS_MODERATE(2),
    THERMAL_STATUS_SEVERE(3),
    THERMAL_STATUS_CRITICAL(4),
    THERMAL_STATUS_EMERGENCY(5),
    THERMAL_STATUS_SHUTDOWN(6),
    ;

    int status;

    CGThermalStateInfo(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Codes 1 to 6 map to their own level. 0 and any other value, such as -1 or 7, fall back to
     * THERMAL_STATUS_NONE instead of failing.
     */
    public static CGThermalStateInfo parseThermalStateInfo(int status) {
        switch (status) {
            case 1:
                return CGThermalStateInfo.THERMAL_STATUS_LIGHT;
            case 2:
                return CGThermalStateInfo.THERMAL_STATUS_MODERATE;
            case 3:
                return CGThermalStateInfo.THERMAL_STATUS_SEVERE;
            case 4:
                return CGThermalStateInfo.THERMAL_STATUS_CRITICAL;
            case 5:
                return CGThermalStateInfo.THERMAL_STATUS_EMERGENCY;
            case 6:
                return CGThermalStateInfo.THERMAL_STATUS_SHUTDOWN;
            default:
                return CGThermalStateInfo.THERMAL_STATUS_NONE;
        }
    }
}
