/*
 * Lists the sign-in account types. Each one is tied to a Group, which chooses the login API name,
 * and to a platform string used as its wire code. Static helpers convert between the enum and
 * three outside forms: a code string, a numeric code and a free-form name. The two
 * fromAccountTypeInt overloads form one two-way table and must be kept in step. fromString accepts
 * both the platform aliases and the constants' own names.
 */
package com.caltanix.sdk.account;

import java.util.Locale;

public enum CGAccountType {
    Express(Group.Express),
    Email(Group.Email),
    Email_Social(Group.Email_Social, "email_social"),
    Mobile(Group.Mobile),
    Cgid(Group.Social, "cgid"),
    Daldazo(Group.Social_Daldazo, "daldazo"),
    Facebook(Group.Social, "fb"),
    Naver(Group.Social, "naver"),
    Google(Group.Social, "google"),
    Googlepgs(Group.Social, "google-pgs"),
    GameCenter(Group.Social, "gamecenter"),
    Apple(Group.Social, "apple"),
    Twitter(Group.Social, "twitter"),
    Cache(Group.Cache, "cache"),
    Huawei(Group.Social, "huawei"),
    Platform(Group.Platform, "platform"),
    WeChat(Group.Social, "wx"),
    TapTap(Group.Social,"taptap"),
    QQ(Group.Social,"qq"),
    CNMedia(Group.CNMEDIA,"cn-media"),
    DouYin(Group.Social,"tt"),
    Alipay(Group.Social,"alipay");

    /**
     * Decides what getApi returns and whether getSocialType returns a name.
     */
    private final Group group;
    /**
     * Wire code for the type; every constant built with the one-argument constructor shares "fp".
     */
    private final String platform;

    /**
     * Used by Express, Email and Mobile, whose platform string is therefore "fp" rather than their
     * own name.
     */
    CGAccountType(Group group) {
        this.group = group;
        this.platform = "fp";
    }

    CGAccountType(Group group, String socialPlatform) {
        this.group = group;
        this.platform = socialPlatform;
    }

    /**
     * Returns the code string for a type. Express, Email and Mobile give their lowercased name
     * (Email gives "email"); the others give their platform string (Facebook gives "fb", Googlepgs
     * gives "google-pgs"). Cache has no case and falls through to null, as does a null argument.
     */
    public static String fromAccountType(CGAccountType accountType) {
        if (accountType == null) return null;
        switch (accountType) {
            case Express:
                return CGAccountType.Express.name().toLowerCase(Locale.ROOT);
            case Email:
                return CGAccountType.Email.name().toLowerCase(Locale.ROOT);
            case Mobile:
                return CGAccountType.Mobile.name().toLowerCase(Locale.ROOT);
            case Naver:
                return CGAccountType.Naver.getSocialPlatform();
            case Google:
                return CGAccountType.Google.getSocialPlatform();
            case Googlepgs:
                return CGAccountType.Googlepgs.getSocialPlatform();
            case Twitter:
                return Twitter.getSocialPlatform();
            case Facebook:
                return Facebook.getSocialPlatform();
            case GameCenter:
                return GameCenter.getSocialPlatform();
            case Apple:
                return Apple.getSocialPlatform();
            case Platform:
                return Platform.getSocialPlatform();
            case Huawei:
                return Huawei.getSocialPlatform();
            case Cgid:
                return Cgid.getSocialPlatform();
            case WeChat:
                return WeChat.getSocialPlatform();
            case QQ:
                return QQ.getSocialPlatform();
            case TapTap:
                return TapTap.getSocialPlatform();
            case CNMedia:
                return CNMedia.getSocialPlatform();
            case DouYin:
                return DouYin.getSocialPlatform();
            case Alipay:
                return Alipay.getSocialPlatform();
            case Email_Social:
                // Equivalent to Email_Social.getSocialPlatform(), which is "email_social".
                return accountType.getSocialPlatform();
            case Daldazo:
                return Daldazo.getSocialPlatform();
        }
        return null;
    }

    /**
     * Numeric code for a type. The argument must not be null, because a switch on a null enum
     * throws NullPointerException. Every current constant has a case, so the trailing -1 only
     * applies to a constant added later without one.
     */
    public static int fromAccountTypeInt(CGAccountType accountType) {
        switch (accountType) {
            case Express:
                return 0;
            case Email:
                return 1;
            case Mobile:
                return 8;
            case Naver:
                return 9;
            case Google:
                return 10;
            case Googlepgs:
                return 17;
            case Twitter:
                return 13;
            case Facebook:
                return 2;
            case GameCenter:
                return 6;
            case Apple:
                return 12;
            case Platform:
                return 14;
            case Huawei:
                return 15;
            case Cgid:
                return 16;
            case WeChat:
                return 4;
            case QQ:
                return 18;
            case TapTap:
                return 19;
            case CNMedia:
                return 20;
            case DouYin:
                return 21;
            case Alipay:
                return 23;
            case Email_Social:
                return 25;
            case Daldazo:
                return 26;
            case Cache:
                return 11;
        }
        return  -1;

    }

    /**
     * Inverse of the enum overload: each code it returns maps back, for example Googlepgs gives 17
     * and 17 gives Googlepgs. Codes with no case, such as 3, 5, 7, 22, 24 or any negative value,
     * give null.
     */
    public static CGAccountType fromAccountTypeInt(int accountType) {
        switch (accountType) {
            case 0:
                return Express;
            case 1:
                return Email;
            case 2:
                return Facebook;
            case 4:
                return WeChat;
            case 6:
                return GameCenter;
            case 8:
                return Mobile;
            case 9:
                return Naver;
            case 10:
                return Google;
            case 11:
                return Cache;
            case 12:
                return Apple;
            case 13:
                return Twitter;
            case 14:
                return Platform;
            case 15:
                return Huawei;
            case 16:
                return Cgid;
            case 17:
                return Googlepgs;
            case 18:
                return QQ;
            case 19:
                return TapTap;
            case 20:
                return CNMedia;
            case 21:
                return DouYin;
            case 23:
                return Alipay;
            case 25:
                return Email_Social;
            case 26:
                return Daldazo;
        }
        return null;
    }

    /**
     * Case-insensitive parse: the input is lowercased with Locale.ROOT so the result does not
     * depend on the device locale, and "FB" becomes "fb" and gives Facebook. Both the platform
     * codes ("wx", "tt", "google-pgs") and each constant's lowercased name are accepted. A value
     * written with name(), such as "Googlepgs" or "Email_Social", therefore reads back as the same
     * constant. Unrecognised strings give null, including the "UnKnown" placeholder that the
     * session classes write for a missing type.
     */
    public static CGAccountType fromString(String accountType) {
        if (accountType == null) return null;
        accountType = accountType.toLowerCase(Locale.ROOT);
        switch (accountType) {
            case "express":
                return CGAccountType.Express;
            case "email_social":
                return CGAccountType.Email_Social;
            case "email":
                return CGAccountType.Email;
            case "mobile":
                return CGAccountType.Mobile;
            case "naver":
                return CGAccountType.Naver;
            case "cgid":
                return Cgid;
            case "google":
                return CGAccountType.Google;
            case "google-pgs":
            case "googlepgs":
                return CGAccountType.Googlepgs;
            case "twitter":
                return Twitter;
            case "daldazo":
                return Daldazo;
            case "fb":
            case "facebook":
                return Facebook;
            case "gamecenter":
            case "gc":
                return GameCenter;
            case "apple":
                return Apple;
            case "platform":
                return Platform;
            case "huawei":
                return Huawei;
            case "wx":
            case "wechat":
                return WeChat;
            case "qq":
                return QQ;
            case "taptap":
                return TapTap;
            case "cn-media":
            case "cnmedia":
                return CNMedia;
            case "douyin":
            case "tt":
                return DouYin;
            case "alipay":
                return Alipay;
            case "cache":
                return Cache;
            default:
        }
        return null;

    }

    public Group getGroup() {
        return group;
    }

    public String getSocialPlatform() {
        return this.platform;
    }

    /**
     * Only Group.Social constants give their name. Daldazo, Email_Social, CNMedia, Cache, Express,
     * Email, Mobile and Platform give null.
     */
    public String getSocialType() {
        if (this.group.equals(Group.Social)) return this.name();
        return null;
    }

    /**
     * Login API name taken from the group. Facebook is in Social and gives "login_with_sns"; Email
     * and Mobile share "signin", and Express and Platform share "express_signin".
     */
    public String getApi() {
        return this.group.api;
    }

    /**
     * Groups the types by the login API they call. Several groups share one API name; for example,
     * Cache uses the same one as Social.
     */
    public enum Group {
        Express("express_signin"),
        Email("signin"),
        Email_Social("loginWithEmail"),
        Mobile("signin"),
        Social("login_with_sns"),
        Social_Daldazo("login_with_daldazo"),
        Platform("express_signin"),
        CNMEDIA("login_with_channel"),

        Cache("login_with_sns");
        private final String api;

        Group(String api) {
            this.api = api;
        }

    }

}
