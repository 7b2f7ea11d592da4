/*
 * Contract for RUM reporting backends. CGRumProxy implements it and forwards each call to another
 * implementation. RumType tells the backend which kind of event it is receiving.
 */
package com.caltanix.sdk.rumproxy;

import com.caltanix.sdk.utils.LogUtils.bean.CGServiceMonitoringLog;
import com.google.gson.JsonObject;

/**
 * rum統計方法接口
 */
public interface CGRumImpl {

    /**
     * Report category; events built from RumBaseEvent default to RUM_NORMAL.
     */
    public enum RumType {
        RUM_NORMAL,//普通事件统计
        RUM_PAYMENT,//充值事件统计
        RUM_ANR,
        RUM_ALARM//报警
    }

    /**
     * 普通事件统计
     */
    public void traceEvent(String eventName, JsonObject jsonObject, RumType mType);

    /**
     * 充值事件统计
     */
    public void tracePaymentEvent(JsonObject jsonObject);

    /**
     * Json事件统计
     */
    public void traceJosnEvent(String eventName, JsonObject jsonObject, RumType mType);

    /**
     * 上报报警数据
     */
    public void reportAlarmData(StatisticsAlarmsParams params);

    /**
     * 服务器监控
     */
    public void traceServiceMonitoring(CGServiceMonitoringLog cgServerAbnormal);
}
