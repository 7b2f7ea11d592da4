package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

/**
 * Stand-in for Google Play services' advertising id client (the device's Play services, not
 * rebuilt here): the device's advertising id, made on the first request and kept from then on, as
 * the device keeps it (for every app, whatever their own data).
 */
public class AdvertisingIdClient {

    private static String deviceId;

    /** The advertising id and its settings, as Play services hands them. */
    public static final class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    public static synchronized Info getAdvertisingIdInfo(Context context) {
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
        }
        return new Info(deviceId);
    }
}
