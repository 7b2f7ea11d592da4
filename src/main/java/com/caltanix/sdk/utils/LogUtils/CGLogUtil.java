package com.caltanix.sdk.utils.LogUtils;

import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

/**
 * Per-class logger that remembers a module and a tag, so callers only add level, type and text.
 */
public class CGLogUtil implements Proguard {
    private final String module;
    private final String tag;

    public CGLogUtil(String module, String tag) {
        this.module = module;
        this.tag = tag;
    }

    /**
     * A builder preset with this logger's tag and module. Nothing else is preset: a line is
     * reported to RUM only if the caller adds logType(rum).
     */
    public CGNormalReportLog.Builder setTerminalBuilder() {
        return new CGNormalReportLog.Builder(tag, module);
    }

    /**
     * Same as setTerminalBuilder.
     */
    public CGNormalReportLog.Builder setBuilder() {
        return new CGNormalReportLog.Builder(tag, module);
    }

    public void logToTerminal(CGNormalReportLog log) {
        LogUtil.terminal(log);
    }
}
