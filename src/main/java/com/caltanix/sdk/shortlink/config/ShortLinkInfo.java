/*
 * Pairs a short-link type with a request URL. Instances come only from ShortLinkInfoBuilder
 * because the constructor is private, and build returns the builder's own instance.
 */
package com.caltanix.sdk.shortlink.config;

import com.caltanix.sdk.shortlink.CGBuildShortLinkType;

public class ShortLinkInfo {
    private CGBuildShortLinkType type;
    private String requestUrl;

    private ShortLinkInfo() {
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public CGBuildShortLinkType getType() {
        return type;
    }

    @Override
    public String toString() {
        // A type must be set through the builder first, because getType().name() throws
        // NullPointerException on null. A null URL prints as "null", e.g.
        // "type:CGBuildShortLinkTypeAdjust,requestUrl:null".
        StringBuilder sb = new StringBuilder();
        sb.append("type:");
        sb.append(getType().name());
        sb.append(",");
        sb.append("requestUrl:");
        sb.append(getRequestUrl());
        return sb.toString();
    }

    /**
     * Setters may be called in any order and repeated; the last value wins.
     */
    public static class ShortLinkInfoBuilder {
        private ShortLinkInfo info = new ShortLinkInfo();

        public ShortLinkInfoBuilder setRequestUrl(String url) {
            info.requestUrl = url;
            return this;
        }

        public ShortLinkInfoBuilder setType(CGBuildShortLinkType type) {
            info.type = type;
            return this;
        }

        public ShortLinkInfo build() {
            return info;
        }
    }
}
