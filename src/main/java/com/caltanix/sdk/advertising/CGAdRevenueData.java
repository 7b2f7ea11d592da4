/*
 * Holds one ad revenue record as a serializable value with final fields, built through its nested
 * builder. The builder collects values in its own mutable fields, and each build copies them into
 * a new instance, turning every null string into an empty string. As a result, the getters and
 * toJSONObject never yield null for the text fields. toJSONObject writes all eight values to an
 * org.json object under snake_case keys.
 */
package com.caltanix.sdk.advertising;

import com.caltanix.sdk.proguardkeep.Proguard;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public final class CGAdRevenueData implements Serializable, Proguard {
    private static final long serialVersionUID = 1L;
    private final String mediation;
    private final String adUnitId;
    private final String creativeId;
    private final String adUnitFormat;
    private final String networkName;
    /**
     * Not normalized; a builder that never sets revenue leaves it at 0.0.
     */
    private final double publisherRevenue;
    private final String currency;
    private final String mediationVersion;

    /**
     * Each string passes through normalize once, here, so the null-to-empty rule holds for the
     * record's whole life. The builder's own fields keep any nulls.
     */
    private CGAdRevenueData(CGAdRevenueDataBuilder builder) {
        this.mediation = normalize(builder.mediation);
        this.adUnitId = normalize(builder.adUnitId);
        this.creativeId = normalize(builder.creativeId);
        this.adUnitFormat = normalize(builder.adUnitFormat);
        this.networkName = normalize(builder.networkName);
        this.publisherRevenue = builder.publisherRevenue;
        this.currency = normalize(builder.currency);
        this.mediationVersion = normalize(builder.mediationVersion);
    }

    /**
     * Maps null to the empty string and returns every other value unchanged, including one that is
     * already empty.
     */
    private static String normalize(String value) {
        return value != null ? value : "";
    }

    public static CGAdRevenueDataBuilder builder() {
        return new CGAdRevenueDataBuilder();
    }

    public String getAdUnitFormat() {
        return this.adUnitFormat;
    }

    public String getAdUnitId() {
        return this.adUnitId;
    }

    public String getCreativeId() {
        return this.creativeId;
    }

    public String getCurrency() {
        return this.currency;
    }

    public String getMediation() {
        return this.mediation;
    }

    public String getMediationVersion() {
        return this.mediationVersion;
    }

    public String getNetworkName() {
        return this.networkName;
    }

    public double getPublisherRevenue() {
        return this.publisherRevenue;
    }

    /**
     * Every key is always present because no text field can be null. For example, a record built
     * with only revenue 1.5 gives publisher_revenue 1.5 and the empty string for the other seven
     * keys. It declares JSONException because the org.json put rejects a non-finite double such as
     * NaN.
     */
    public JSONObject toJSONObject() throws JSONException {
        return new JSONObject()
                .put("adunit_format", this.adUnitFormat)
                .put("publisher_revenue", this.publisherRevenue)
                .put("adunit_id", this.adUnitId)
                .put("currency", this.currency)
                .put("network_name", this.networkName)
                .put("mediation", this.mediation)
                .put("mediation_version", this.mediationVersion)
                .put("creative_id", this.creativeId);
    }

    /**
     * Holds nulls until build and can be reused, since build reads these fields without resetting
     * them.
     */
    public static final class CGAdRevenueDataBuilder {
        private String mediation;
        private String adUnitId;
        private String creativeId;
        private String adUnitFormat;
        private String networkName;
        private double publisherRevenue;
        private String currency;
        private String mediationVersion;

        public CGAdRevenueDataBuilder setAdUnitFormat(String adUnitFormat) {
            this.adUnitFormat = adUnitFormat;
            return this;
        }

        public CGAdRevenueDataBuilder setAdUnitId(String adUnitId) {
            this.adUnitId = adUnitId;
            return this;
        }

        /**
         * Each call makes a new record, so two builds from one builder give distinct objects that
         * hold the values current at each call.
         */
        public CGAdRevenueData build() {
            return new CGAdRevenueData(this);
        }

        public CGAdRevenueDataBuilder setCreativeId(String creativeId) {
            this.creativeId = creativeId;
            return this;
        }

        public CGAdRevenueDataBuilder setCurrency(String currency) {
            this.currency = currency;
            return this;
        }

        public CGAdRevenueDataBuilder setMediation(String mediation) {
            this.mediation = mediation;
            return this;
        }

        public CGAdRevenueDataBuilder setMediationVersion(String mediationVersion) {
            this.mediationVersion = mediationVersion;
            return this;
        }

        public CGAdRevenueDataBuilder setNetworkName(String networkName) {
            this.networkName = networkName;
            return this;
        }

        public CGAdRevenueDataBuilder setPublisherRevenue(double publisherRevenue) {
            this.publisherRevenue = publisherRevenue;
            return this;
        }

        // CGAdmobHelper names these setters by short names.
        public CGAdRevenueDataBuilder adFormat(String adUnitFormat) { return setAdUnitFormat(adUnitFormat); }
        /**
         * These forward to the matching setters: adPlatform sets mediation and adSdkVersion sets
         * mediationVersion. Output keys therefore follow the field names, not these method names.
         */
        public CGAdRevenueDataBuilder revenue(double publisherRevenue) { return setPublisherRevenue(publisherRevenue); }
        public CGAdRevenueDataBuilder adUnitId(String adUnitId) { return setAdUnitId(adUnitId); }
        public CGAdRevenueDataBuilder currency(String currency) { return setCurrency(currency); }
        public CGAdRevenueDataBuilder networkName(String networkName) { return setNetworkName(networkName); }
        public CGAdRevenueDataBuilder adPlatform(String mediation) { return setMediation(mediation); }
        public CGAdRevenueDataBuilder adSdkVersion(String mediationVersion) { return setMediationVersion(mediationVersion); }
        /** This record has no request id; the value is not kept. */
        public CGAdRevenueDataBuilder requestId(String requestId) { return this; }
    }
}
