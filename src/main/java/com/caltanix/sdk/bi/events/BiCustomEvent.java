/*
 * Wraps caller-supplied properties in a BI event, either with an explicit tag or the Custom tag by
 * default.
 */
package com.caltanix.sdk.bi.events;

import com.caltanix.sdk.proguardkeep.Proguard;
import com.google.gson.JsonObject;

import java.util.Set;

public class BiCustomEvent extends BiBaseEvent implements Proguard {
    /**
     * @param eventName  event name
     * @param eventTag   event tag
     * @param properties properties copied into the event
     */
    public BiCustomEvent(String eventName, EventTag eventTag,JsonObject properties)
    {
        super(eventName, eventTag);
        // Each top-level key is copied into the inherited properties, replacing any value already
        // under that key; a null properties argument throws before the loop, while a failing key
        // is logged and skipped.
        Set<String> ces = properties.keySet();
        for(String key : ces){
            try{
                this.properties.add(key,properties.get(key));
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    public BiCustomEvent(String eventName, JsonObject properties){
        super(eventName, EventTag.Custom);
        Set<String> ces = properties.keySet();
        for(String key : ces){
            try{
                this.properties.add(key,properties.get(key));
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
