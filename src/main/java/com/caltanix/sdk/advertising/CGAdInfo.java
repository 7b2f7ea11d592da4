/*
 * Carries the data of one ad event as a serializable value: platform, duty, unit id, revenue,
 * network and placement details, and reward amount and name. Instances come only from the nested
 * builder. The builder writes straight into one private instance, and build returns that same
 * instance, so setter calls made after build still change it. toJSONObject turns the fields into a
 * Gson object, skipping null references but always writing the two doubles, and toString prints
 * that object.
 */
package com.caltanix.sdk.advertising;

import com.caltanix.sdk.proguardkeep.Proguard;
import com.google.gson.JsonObject;

import java.io.Serializable;

public class CGAdInfo implements Serializable, Proguard {

    /**
     * Fixed so that serialized copies stay compatible as long as the field layout does not change.
     */
    private static final long serialVersionUID = 1L;
    // -- 广告数据
    private CGAdvertising.CGAdvertisingType platform;
    private CGAdvertising.CGAdvertisingDuty adFormat;
    private String adUnitId;
    /**
     * Primitive doubles default to 0.0 when never set, and toJSONObject always writes them, so an
     * unset revenue or amount appears as 0.0 rather than being left out.
     */
    private double revenue;
    private String networkName;
    private String networkPlacement;
    private String placement;
    private String creativeIdentifier;
    // -- 奖励视频
    private double amount;
    private String rewardName;

    /**
     * Private, so that instances come only from the builder.
     */
    private CGAdInfo() {

    }

    public static CGAdInfoBuilder builder() {
        return new CGAdInfoBuilder();
    }

    public CGAdvertising.CGAdvertisingDuty getAdFormat() {
        return this.adFormat;
    }

    public String getAdUnitId() {
        return this.adUnitId;
    }

    public double getAmount() {
        return this.amount;
    }

    public String getCreativeIdentifier() {
        return this.creativeIdentifier;
    }

    public String getNetworkName() {
        return this.networkName;
    }

    public String getNetworkPlacement() {
        return this.networkPlacement;
    }

    public String getPlacement() {
        return this.placement;
    }

    public CGAdvertising.CGAdvertisingType getPlatform() {
        return this.platform;
    }

    public double getRevenue() {
        return this.revenue;
    }

    public String getRewardName() {
        return this.rewardName;
    }

    /**
     * Keys are snake_case except adunitId. The duty is written twice, as its enum name under
     * ad_duty and as its getType value under ad_duty_type, while the platform adds only its
     * getType value. For example, an instance built with only an ad unit id yields adunitId,
     * revenue 0.0 and amount 0.0.
     */
    public JsonObject toJSONObject() {
        JsonObject adInfo = new JsonObject();
        if (platform != null) {
            adInfo.addProperty("ad_platform_type", platform.getType());
        }
        if (adFormat != null) {
            adInfo.addProperty("ad_duty", adFormat.name());
            adInfo.addProperty("ad_duty_type", adFormat.getType());
        }
        if (adUnitId != null) {
            adInfo.addProperty("adunitId", adUnitId);
        }
        adInfo.addProperty("revenue", revenue);
        if (networkName != null) {
            adInfo.addProperty("network_name", networkName);
        }
        if (networkPlacement != null) {
            adInfo.addProperty("network_placement", networkPlacement);
        }
        if (placement != null) {
            adInfo.addProperty("placement", placement);
        }
        if (creativeIdentifier != null) {
            adInfo.addProperty("creative_identifier", creativeIdentifier);
        }
        adInfo.addProperty("amount", amount);
        if (rewardName != null) {
            // The reward name goes under the key name, not reward_name.
            adInfo.addProperty("name", rewardName);
        }
        return adInfo;
    }

    @Override
    public String toString() {
        return toJSONObject().toString();
    }

    public static class CGAdInfoBuilder {
        /**
         * A single instance shared by all setters and handed out by build without copying, so a
         * builder reused after build keeps editing the object already returned.
         */
        private final CGAdInfo adInfo;

        public CGAdInfoBuilder() {
            adInfo = new CGAdInfo();
        }

        public CGAdInfoBuilder setAdFormat(CGAdvertising.CGAdvertisingDuty duty) {
            adInfo.adFormat = duty;
            return this;
        }

        public CGAdInfoBuilder setAdUnitId(String adUnitId) {
            adInfo.adUnitId = adUnitId;
            return this;
        }

        public CGAdInfoBuilder setAmount(double amount) {
            adInfo.amount = amount;
            return this;
        }

        /**
         * Returns the live instance, so calling build twice gives the same object, not two.
         */
        public CGAdInfo build() {
            return adInfo;
        }

        public CGAdInfoBuilder setCreativeIdentifier(String creativeIdentifier) {
            adInfo.creativeIdentifier = creativeIdentifier;
            return this;
        }

        public CGAdInfoBuilder setNetworkName(String networkName) {
            adInfo.networkName = networkName;
            return this;
        }

        public CGAdInfoBuilder setNetworkPlacement(String networkPlacement) {
            adInfo.networkPlacement = networkPlacement;
            return this;
        }

        public CGAdInfoBuilder setPlacement(String placement) {
            adInfo.placement = placement;
            return this;
        }

        public CGAdInfoBuilder setPlatform(CGAdvertising.CGAdvertisingType platform) {
            adInfo.platform = platform;
            return this;
        }

        public CGAdInfoBuilder setRevenue(double revenue) {
            adInfo.revenue = revenue;
            return this;
        }

        public CGAdInfoBuilder setRewardName(String rewardName) {
            adInfo.rewardName = rewardName;
            return this;
        }

        // The AdMob and core files name these setters by short names.
        public CGAdInfoBuilder type(CGAdvertising.CGAdvertisingType platform) { return setPlatform(platform); }
        /**
         * These forward to the setters above. The three platform forms all write one field, and
         * the three duty forms all write another, so for each field the last call wins.
         */
        public CGAdInfoBuilder advertisingType(CGAdvertising.CGAdvertisingType platform) { return setPlatform(platform); }
        public CGAdInfoBuilder adType(CGAdvertising.CGAdvertisingType platform) { return setPlatform(platform); }
        public CGAdInfoBuilder duty(CGAdvertising.CGAdvertisingDuty duty) { return setAdFormat(duty); }
        public CGAdInfoBuilder advertisingDuty(CGAdvertising.CGAdvertisingDuty duty) { return setAdFormat(duty); }
        public CGAdInfoBuilder adDuty(CGAdvertising.CGAdvertisingDuty duty) { return setAdFormat(duty); }
        public CGAdInfoBuilder adUnitId(String adUnitId) { return setAdUnitId(adUnitId); }
        public CGAdInfoBuilder rewardAmount(double amount) { return setAmount(amount); }
        public CGAdInfoBuilder rewardType(String rewardName) { return setRewardName(rewardName); }
    }
}
