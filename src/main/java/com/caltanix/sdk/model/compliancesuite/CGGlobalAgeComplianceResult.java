package com.caltanix.sdk.model.compliancesuite;

import com.caltanix.sdk.proguardkeep.Proguard;
import com.google.gson.Gson;

/**
 * Age compliance result, serialized with Gson.<br><br>
 * <b>lowerBound / upperBound</b> default to <b>-1</b> (unset); <b>signalSource</b> defaults to <b>google-play</b>.
 */
public class CGGlobalAgeComplianceResult implements Proguard {

    /** Age signals attached to this result. */
    private CGGlobalAgeSignals ageSignals;

    /** Lower age bound; <b>-1</b> when unset. */
    private int lowerBound = -1;

    /** Upper age bound; <b>-1</b> when unset. */
    private int upperBound = -1;

    /** Age-signal source tag; defaults to Google Play. */
    private String signalSource = "google-play";

    /**
     * All fields keep their defaults until a setter runs: bounds -1, source "google-play",
     * ageSignals null.
     */
    public CGGlobalAgeComplianceResult() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public CGGlobalAgeSignals getAgeSignals() {
        return ageSignals;
    }

    public void setAgeSignals(CGGlobalAgeSignals ageSignals) {
        this.ageSignals = ageSignals;
    }

    public int getLowerBound() {
        return lowerBound;
    }

    public void setLowerBound(int lowerBound) {
        this.lowerBound = lowerBound;
    }

    public int getUpperBound() {
        return upperBound;
    }

    public void setUpperBound(int upperBound) {
        this.upperBound = upperBound;
    }

    public String getSignalSource() {
        return signalSource;
    }

    public void setSignalSource(String signalSource) {
        this.signalSource = signalSource;
    }

    /**
     * Serializes this result to JSON with Gson.
     */
    public String toJsonString() {
        // Gson reads the fields by reflection, so field names become the JSON keys and renaming
        // one changes the output. By Gson's default a null ageSignals is left out, while unset
        // bounds still appear as -1.
        return new Gson().toJson(this);
    }

    @Override
    public String toString() {
        // ageSignals is printed through its own toString.
        return "CGGlobalAgeComplianceResult{" +
                "ageSignals=" + ageSignals +
                ", lowerBound=" + lowerBound +
                ", upperBound=" + upperBound +
                '}';
    }

    /**
     * Builder defaults use the same -1 as the result's unset values.
     */
    public static class Builder {
        private int lowerBound = -1;
        private int upperBound = -1;
        private int userStatus = -1;
    }
}
