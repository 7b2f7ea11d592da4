/*
 * Process-wide singleton that forwards each RUM call to a replaceable delegate and drops the call
 * while no delegate is set. Only alarm reporting also checks the static enabled flag.
 * Service-monitoring logs can raise a server-failure alarm first and are then forwarded as usual.
 */
package com.caltanix.sdk.rumproxy;

import com.caltanix.sdk.utils.LogUtils.bean.CGServiceMonitoringLog;
import com.google.gson.JsonObject;

/**
 * Rum代理器
 */
public class CGRumProxy implements CGRumImpl {
    private CGRumImpl delegate;
    /**
     * Gates only reportAlarmData, including alarms raised from traceServiceMonitoring; the other
     * trace methods ignore it.
     */
    public static boolean enabled = false;

    private static final CGRumProxy INSTANCE = new CGRumProxy();

    private CGRumProxy() {
    }

    public static CGRumProxy getInstance() {
        return INSTANCE;
    }

    /**
     * Passing null turns every forwarding method into a no-op until a delegate is set again.
     */
    public void setDelegate(CGRumImpl delegate) {
        this.delegate = delegate;
    }

    @Override
    public void reportAlarmData(StatisticsAlarmsParams params) {
        if (enabled && delegate != null)
            delegate.reportAlarmData(params);
    }

    @Override
    public void traceEvent(String eventName, JsonObject jsonObject, RumType mType) {
        if (delegate != null)
            delegate.traceEvent(eventName, jsonObject, mType);
    }

    @Override
    public void traceJosnEvent(String eventName, JsonObject jsonObject, RumType mType) {
        if (delegate != null)
            delegate.traceJosnEvent(eventName, jsonObject, mType);
    }

    @Override
    public void tracePaymentEvent(JsonObject jsonObject) {
        if (delegate != null)
            delegate.tracePaymentEvent(jsonObject);
    }

    @Override
    public void traceServiceMonitoring(CGServiceMonitoringLog log) {
        // Error codes above 1 raise an alarm: code 2 does, while 0 or 1 do not. The alarm's type
        // is forced to server failure whatever type the log carried.
        if (log != null && log.getErrorCode() > 1) {
            StatisticsAlarmsParams params = new StatisticsAlarmsParams(log);
            params.eventType = StatisticsAlarmsParams.EventType.cg__server_failure_event;
            reportAlarmData(params);
        }

        // The delegate receives the log whether or not an alarm was raised, and it also receives
        // null logs.
        if (delegate != null)
            delegate.traceServiceMonitoring(log);
    }

}
