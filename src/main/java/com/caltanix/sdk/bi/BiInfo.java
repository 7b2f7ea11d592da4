package com.caltanix.sdk.bi;

public class BiInfo {
    private String key;
    private String value;
    private String tag;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public String getTag() {
        return tag;
    }

    /**
     * build returns the builder's single instance, so setters called afterwards change the BiInfo
     * already returned. Unset fields stay null.
     */
    public static class BiInfoBuilder {
        private BiInfo biInfo = new BiInfo();

        public BiInfoBuilder setKey(String key) {
            biInfo.key = key;
            return this;
        }

        public BiInfoBuilder setValue(String value) {
            biInfo.value = value;
            return this;
        }

        public BiInfoBuilder setTag(String tag) {
            biInfo.tag = tag;
            return this;
        }

        public BiInfo build() {
            return biInfo;
        }
    }
}
