package com.caltanix.sdk.utils.LogUtils;

/**
 * One log line as an adapter sees it. LogUtil fills it from a log bean: className is the bean's
 * call_stack_symbols, tag its config_etag, method its service_name, event its target_user_id and
 * state its current_state.
 */
public class LogParams {
    private String className;
    private int errorCode;
    private String event;
    private String log;
    private CGLog.LogLevel logLevel = CGLog.LogLevel.d;
    private CGLog.LogType logType;
    private String method;
    private String module;
    private String state;
    private String tag;

    public String getClassName() {
        return className;
    }

    public LogParams setClassName(String className) {
        this.className = className;
        return this;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public LogParams setErrorCode(int errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    public String getEvent() {
        return event;
    }

    public LogParams setEvent(String event) {
        this.event = event;
        return this;
    }

    public String getLog() {
        return log;
    }

    public LogParams setLog(String log) {
        this.log = log;
        return this;
    }

    /**
     * Never null: a missing level is kept as d, because RumLog switches on it.
     */
    public CGLog.LogLevel getLogLevel() {
        return logLevel;
    }

    public LogParams setLogLevel(CGLog.LogLevel logLevel) {
        this.logLevel = logLevel != null ? logLevel : CGLog.LogLevel.d;
        return this;
    }

    /**
     * Null unless the line is to be reported to RUM.
     */
    public CGLog.LogType getLogType() {
        return logType;
    }

    public LogParams setLogType(CGLog.LogType logType) {
        this.logType = logType;
        return this;
    }

    public String getMethod() {
        return method;
    }

    public LogParams setMethod(String method) {
        this.method = method;
        return this;
    }

    public String getModule() {
        return module;
    }

    public LogParams setModule(String module) {
        this.module = module;
        return this;
    }

    public String getState() {
        return state;
    }

    public LogParams setState(String state) {
        this.state = state;
        return this;
    }

    public String getTag() {
        return tag;
    }

    public LogParams setTag(String tag) {
        this.tag = tag;
        return this;
    }
}
