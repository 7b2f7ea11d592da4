package com.helpshift.analytics;

/** Stand-in for the Helpshift SDK's analytics event types that the rating dialog reports. */
public enum AnalyticsEventType {
    REVIEWED_APP
}
