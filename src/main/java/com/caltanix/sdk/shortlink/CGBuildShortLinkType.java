package com.caltanix.sdk.shortlink;

import com.caltanix.sdk.proguardkeep.Proguard;

/**
 * Which service a short link is built with, or which feature its payload is for.
 */
public enum CGBuildShortLinkType implements Proguard {
    CGBuildShortLinkTypeAdjust,
    CGBuildShortLinkTypeFacebook,
    CGBuildShortLinkTypeFirebase,
    CGBuildShortLinkTypeVipMall,
    CGBuildShortLinkTypeWebShop,
    CGBuildShortLinkTypeWebShopCN
}
