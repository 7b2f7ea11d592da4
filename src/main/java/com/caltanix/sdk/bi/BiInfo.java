/*
 * Holds the BI app tag, app key and endpoint, readable through getters and set only through the
 * nested builder.
 */
package com.caltanix.sdk.bi;

public class BiInfo {
    private String appTag;
    private String appKey;
    private String endpoint;

    public String getAppTag() {
        return appTag;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public static class BiInfoBuilder {
        /**
         * The builder fills one instance and build returns that same object, so setters called
         * after build still change the BiInfo already returned.
         */
        private BiInfo biInfo = new BiInfo();

        public BiInfoBuilder setAppTag(String appTag) {
            biInfo.appTag = appTag;
            return this;
        }

        public BiInfoBuilder setAppKey(String appKey) {
            biInfo.appKey = appKey;
            return this;
        }

        public BiInfoBuilder setEndpoint(String endpoint) {
            biInfo.endpoint = endpoint;
            return this;
        }

        public BiInfo build() {
            return biInfo;
        }
    }
}
