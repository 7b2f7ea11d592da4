/*
 * Groups configuration key names into four public string arrays. The array references are final,
 * but any caller can still reassign their elements.
 */
package com.caltanix.sdk;

public class SdkKeyNames {

    public static final String[] rumKeyNames = {"rum_app_key", "rum_app_tag", "rum_payment_app_key", "rum_payment_app_tag"};

    public static final String[] helpshiftKeyNames = {"helpshift_app_id", "helpshift_app_key", "helpshift_domain"};

    public static final String[] tokenKeyNames = {"app_token", "first_launch_event_token"};

    public static final String[] trackingKeyNames = {"is_roleId_cover_accountId", "mobile_enable_chinese_time_zone", "ta_app_id", "ta_server_url"};

}
