package com.helpshift.util;

import com.helpshift.analytics.AnalyticsEventType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Helpshift SDK's internal context, as the rating dialog reaches it: the SDK
 * configuration that install was given (e.g. "reviewUrl") and the analytics events it records.
 */
public final class HelpshiftContext {

    private static final CoreApi CORE_API = new CoreApi();

    private HelpshiftContext() {
    }

    public static CoreApi getCoreApi() {
        return CORE_API;
    }

    public static final class CoreApi {
        private final SDKConfigurationDM configuration = new SDKConfigurationDM();
        private final AnalyticsEventDM analytics = new AnalyticsEventDM();

        public SDKConfigurationDM getSDKConfigurationDM() {
            return configuration;
        }

        public AnalyticsEventDM getAnalyticsEventDM() {
            return analytics;
        }
    }

    public static final class SDKConfigurationDM {
        private final Map<String, Object> values = new HashMap<>();

        public void putAll(Map<String, Object> config) {
            values.putAll(config);
        }

        public String getString(String key) {
            Object value = values.get(key);
            return value == null ? "" : value.toString();
        }
    }

    public static final class AnalyticsEventDM {
        private final List<String> events = Collections.synchronizedList(new ArrayList<>());

        public void pushEvent(AnalyticsEventType type, Map<String, Object> data) {
            String event = type + " " + data;
            events.add(event);
            System.out.println("[helpshift] analytics " + event);
        }

        public List<String> getEvents() {
            return new ArrayList<>(events);
        }
    }
}
