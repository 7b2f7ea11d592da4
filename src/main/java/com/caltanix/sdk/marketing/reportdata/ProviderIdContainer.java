/*
 * Keeps up to maxSize distinct provider order ids in insertion order, evicting the oldest when
 * full, and renders them as a JSON array string. Every method except setMaxSize is synchronized on
 * the instance.
 */
package com.caltanix.sdk.marketing.reportdata;

import android.text.TextUtils;

import java.util.LinkedList;

import org.json.JSONArray;

public class ProviderIdContainer {

    private int maxSize = 5;
    private final LinkedList<String> providerIds = new LinkedList<>();

    public synchronized void addProviderId(String providerId) {
        if (TextUtils.isEmpty(providerId)) {
            return;
        }
        if (!providerIds.contains(providerId)) {
            // Eviction happens before append. For example, with maxSize 2 and [a, b], adding c
            // gives [b, c]. Re-adding b changes nothing and keeps its place.
            if (providerIds.size() >= maxSize) {
                providerIds.removeFirst();
            }
            providerIds.addLast(providerId);
        }
    }

    public synchronized void clear() {
        providerIds.clear();
    }

    public synchronized void removeProviderId(String providerId) {
        providerIds.remove(providerId);
    }

    /**
     * Not synchronized. Lowering the limit keeps the existing entries; each later new id evicts
     * one and appends one, so the count stays where it was.
     */
    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public synchronized int size() {
        return providerIds.size();
    }

    public synchronized String toJsonArrayString() {
        JSONArray array = new JSONArray();
        for (String id : providerIds) {
            array.put(id);
        }
        return array.toString();
    }
}
