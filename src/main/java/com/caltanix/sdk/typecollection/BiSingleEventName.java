package com.caltanix.sdk.typecollection;

import com.caltanix.sdk.proguardkeep.Proguard;

/**
 * The SDK's own BI streams, each sent apart from the game's events: not under the game's bi_app_tag
 * and bi_app_key from the config, but under a tag and signing key of its own, the same for every
 * game (the event's app_id tells the games apart). A queued event is the stream's name followed by
 * the event JSON ("ad_revdata{...}").
 * <p>
 * The publisher's real tags and keys are not known here: each stream's tag is "cg_" plus its name
 * and its key is that tag plus "_key"; the BI collector of the backend stand-in checks signatures
 * with the same values.
 */
public enum BiSingleEventName implements Proguard {
    ad_revdata,
    sdk_collection,
    self_attribution_event,
    delivered,
    open,
    redeem_shortLink,
    share_shortlink,
    installed_from_shortlink,
    login_from_shortlink,
    redeem_fb_shareImage,
    share_fb_shareImage,
    cmp_user_commit,
    accepted_privacy_v,
    ump_user_commit,
    daldazo_button_click;

    /** The stream's tag, sent as the request's tag and signed. */
    public final String mtag;
    /** The key the stream's requests are signed with. */
    public final String mkey;

    BiSingleEventName() {
        this.mtag = "cg_" + name();
        this.mkey = mtag + "_key";
    }

    public String getTag() {
        return mtag;
    }

    public String getKey() {
        return mkey;
    }
}
