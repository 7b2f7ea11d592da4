/*
 * Lazily created singleton that holds string resources read once, at construction. Each final
 * field is filled by looking up the string resource of that name in the active context
 * ContextConstantUtils reports when getInstance is first called. A missing context or resource
 * leaves the field null for the life of the process. The getters only return the stored fields.
 */
package com.caltanix.sdk;

import android.content.Context;

import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.ResourceUtils;

public class CGOptions implements Proguard {

    /**
     * Field initializers run in declaration order before the empty constructor body, and each one
     * calls getString.
     */
    public final String fpcs_url_backup = getString("fpcs_url_backup");
    public final String tga = getString("tga");
    public final String helpshift = getString("helpshift");
    public final String talviza = getString("talviza");
    public final String adjust = getString("adjust");
    public final String bugly_id = getString("bugly_id");
    public final String bugly_upload_url = getString("bugly_upload_url");
    public final String rum = getString("rum");
    /**
     * Some resource names differ from field names: IPInfo reads "ip_info", isChina reads "china"
     * and ddcommonPackageName reads "android_package_name".
     */
    public final String IPInfo = getString("ip_info");
    public final String is_offline_games = getString("is_offline_games");
    public final String secret_android_production = getString("secret_android_production");
    public final String secret_android_sandbox = getString("secret_android_sandbox");
    public final String secret_android_game = getString("secret_android_game");
    public final String minor_privacy = getString("minor_privacy");
    public final String isChina = getString("china");
    public final String ddcommonPackageName = getString("android_package_name");
    /**
     * web reads "web_config" and cmpCodeId reads "cmp_config".
     */
    public final String web = getString("web_config");
    public final String cmpCodeId = getString("cmp_config");
    public final String tgaEncryptionInfo = getString("tga_encryption_info");
    public final String constants = getString("constants");
    public final String umbraGateway = getString("umbra_gateway");

    /**
     * The constructor is public, so new CGOptions() also works and reads every resource again from
     * the context that is current at that time.
     */
    public CGOptions() {
    }

    public static CGOptions getInstance() {
        return CGOptions.CGOptionsHolder.instance;
    }

    /**
     * Returns null when there is no active context or when the id is 0, the value
     * Resources.getIdentifier uses for a name that is not found. Otherwise the id is resolved
     * through that context's resources.
     */
    private String getString(String stringName) {
        Context activeContext = ContextConstantUtils.getActiveContext();
        if (activeContext == null) {
            return null;
        } else {
            int id = ResourceUtils.getStringId(activeContext, stringName);
            return id != 0 ? activeContext.getResources().getString(id) : null;
        }
    }

    public String getAdjust() {
        return this.adjust;
    }

    public String getBugly_id() {
        return this.bugly_id;
    }

    public String getBugly_upload_url() {
        return this.bugly_upload_url;
    }

    public String getCmpCodeId() {
        return this.cmpCodeId;
    }

    public String getConstants() {
        return this.constants;
    }

    public String getFpcs_url_backup() {
        return this.fpcs_url_backup;
    }

    public String getHelpshift() {
        return this.helpshift;
    }

    public String getIPInfo() {
        return this.IPInfo;
    }

    public String getIsChina() {
        return this.isChina;
    }

    public String getIs_offline_games() {
        return this.is_offline_games;
    }

    public String getMinorPrivacy() {
        return this.minor_privacy;
    }

    public String getPackageName() {
        return this.ddcommonPackageName;
    }

    public String getRum() {
        return this.rum;
    }

    public String getSecret_android_game() {
        return this.secret_android_game;
    }

    public String getSecret_android_production() {
        return this.secret_android_production;
    }

    public String getSecret_android_sandbox() {
        return this.secret_android_sandbox;
    }

    public String getTalviza() {
        return this.talviza;
    }

    public String getTga() {
        return this.tga;
    }

    public String getTgaEncryptionInfo() {
        return this.tgaEncryptionInfo;
    }

    public String getUmbraGateway() {
        return this.umbraGateway;
    }

    public String getWeb() {
        return this.web;
    }

    /**
     * The JVM initializes this holder, and so builds the instance, on the first getInstance call.
     * Class initialization makes this happen once even across threads, and resource lookup is
     * delayed until then.
     */
    private static class CGOptionsHolder {
        public static final CGOptions instance = new CGOptions();

    }
}
