package com.helpshift;

import java.util.Map;

/** Stand-in for the Helpshift SDK's events listener (see Helpshift). */
public interface HelpshiftEventsListener {
    void onEventOccurred(String eventName, Map<String, Object> data);
}
