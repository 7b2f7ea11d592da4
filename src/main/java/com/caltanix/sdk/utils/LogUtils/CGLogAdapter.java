package com.caltanix.sdk.utils.LogUtils;

/**
 * Output end of a log line. RumLog is the adapter LogUtil writes to.
 */
public abstract class CGLogAdapter {

    public abstract void logToTerminal(LogParams params);

    public abstract void logToFile(LogParams params);
}
