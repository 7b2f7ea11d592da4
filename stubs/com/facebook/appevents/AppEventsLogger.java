package com.facebook.appevents;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Stand-in for the Facebook SDK's AppEventsLogger (Facebook's service is not rebuilt here): it
 * records in memory each event the app logs and prints it as "[facebook] event NAME {params}". A
 * purchase is the event fb_mobile_purchase with its amount (_valueToSum) and fb_currency, as the
 * SDK sends it. The anonymous device id is made once and kept in the app's preferences.
 */
public class AppEventsLogger {

    public static final Companion Companion = new Companion();

    /** One logged event: its name and parameters. */
    public static final class Event {
        public final String name;
        public final TreeMap<String, String> params;

        Event(String name, TreeMap<String, String> params) {
            this.name = name;
            this.params = params;
        }

        @Override
        public String toString() {
            return name + " " + params;
        }
    }

    public static final class Companion {
        private Companion() {
        }
    }

    private static final List<Event> EVENTS = Collections.synchronizedList(new ArrayList<>());

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    /** What has been logged in this process. */
    public static List<Event> events() {
        return new ArrayList<>(EVENTS);
    }

    public static String getAnonymousAppDeviceGUID(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("com.facebook.sdk.appEventPreferences", Context.MODE_PRIVATE);
        String guid = preferences.getString("anonymousAppDeviceGUID", null);
        if (guid == null) {
            guid = "XZ" + UUID.randomUUID();
            preferences.edit().putString("anonymousAppDeviceGUID", guid).apply();
        }
        return guid;
    }

    public void logEvent(String eventName) {
        logEvent(eventName, null);
    }

    public void logEvent(String eventName, Bundle parameters) {
        TreeMap<String, String> params = new TreeMap<>();
        if (parameters != null) {
            for (String key : parameters.keySet()) {
                params.put(key, String.valueOf(parameters.get(key)));
            }
        }
        Event event = new Event(eventName, params);
        EVENTS.add(event);
        System.out.println("[facebook] event " + event);
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        logPurchase(purchaseAmount, currency, null);
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        Bundle bundle = parameters == null ? new Bundle() : new Bundle(parameters);
        bundle.putString("fb_currency", currency.getCurrencyCode());
        bundle.putString("_valueToSum", purchaseAmount.toPlainString());
        logEvent("fb_mobile_purchase", bundle);
    }
}
