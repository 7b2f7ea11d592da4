/*
 * Immutable record of one paid-ad event that CGMaxHelper.sendDataToBi turns into a BI map. Keys
 * come from the getters, and AdUnit_format is the map key for the format.
 */
package com.caltanix.sdk.advertising.bean;

import com.caltanix.sdk.proguardkeep.Proguard;

public class BiEventBean implements Proguard {

    /**
     * ad_format : INTERSTITIAL
     * ad_source : admob
     * currency : USD
     * network_name : AppLovin
     * publisher_revenue : 1.505E-5
     */
    private String AdUnit_format;
    private String ad_source;
    private String id;
    private String currency;
    private String network_name;
    private double publisher_revenue;

    /**
     * Parameter order differs from field order: format, revenue, id, currency, network name, then
     * source. Callers passing positional strings must match this order or values land in the wrong
     * fields.
     */
    public BiEventBean(String ad_format, double publisher_revenue, String id, String currency, String network_name,String ad_source) {
        this.AdUnit_format = ad_format;
        this.publisher_revenue = publisher_revenue;
        this.id = id;
        this.currency = currency;
        this.network_name = network_name;
        this.ad_source = ad_source;
    }

    public String getAdUnit_format() {
        return AdUnit_format;
    }

    public String getAd_source() {
        return ad_source;
    }

    public String getCurrency() {
        return currency;
    }

    public String getId() {
        return id;
    }

    public String getNetwork_name() {
        return network_name;
    }

    public double getPublisher_revenue() {
        return publisher_revenue;
    }
}
