/*
 * General-purpose RUM event: it holds the base fields, plus any caller JSON copied key by key into
 * properties, and optionally uses a non-default report type. Copied keys overwrite base properties
 * of the same name; for example, a caller "os" replaces the device OS. A failure on one key is
 * printed and the loop moves on to the next key.
 */
package com.caltanix.sdk.rum.events;

import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.rumproxy.CGRumImpl;
import com.google.gson.JsonObject;

import java.util.Iterator;

/**
 * rum应用日志统计
 */
public class RumTraceNormalEvent extends RumBaseEvent implements Proguard {

    public RumTraceNormalEvent(String eventName) {
        super(eventName);
    }

    public RumTraceNormalEvent(String eventName, JsonObject jsonObject) {
        super(eventName);
        // A null or empty caller object leaves the event exactly as the base constructor built it.
        if (jsonObject != null) {
            try {
                if (jsonObject.size() > 0) {
                    Iterator<String> iterator = jsonObject.keySet().iterator();
                    while (iterator.hasNext()) {
                        try {
                            String key = iterator.next();
                            properties.add(key, jsonObject.get(key));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public RumTraceNormalEvent(String eventName, JsonObject jsonObject, CGRumImpl.RumType mType) {
        super(eventName);
        // Set after super, which is fine because the base constructor never reads mType; trace()
        // uses this value.
        this.mType = mType;
        if (jsonObject != null) {
            try {
                if (jsonObject.size() > 0) {
                    Iterator<String> iterator = jsonObject.keySet().iterator();
                    while (iterator.hasNext()) {
                        try {
                            String key = iterator.next();
                            properties.add(key, jsonObject.get(key));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

}
