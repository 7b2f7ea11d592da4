package com.caltanix.sdk.shortlink;

import com.caltanix.sdk.proguardkeep.Proguard;

/**
 * The kinds of short link the manager keeps apart: each has its own payload callback, cached
 * payload, code and request URL. VipMall payloads ride on Adjust links; the web-shop types are
 * handled by delegates.
 */
public enum CGBuildShortLinkType implements Proguard {
    CGBuildShortLinkTypeAdjust,
    CGBuildShortLinkTypeFacebook,
    CGBuildShortLinkTypeFirebase,
    CGBuildShortLinkTypeVipMall,
    CGBuildShortLinkTypeWebShop,
    CGBuildShortLinkTypeWebShopCN
}
