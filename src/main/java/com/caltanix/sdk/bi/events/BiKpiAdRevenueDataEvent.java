/*
 * Builds the core ad_revdata event from six ad revenue fields, given either as arguments or read
 * from an org.json object.
 */
package com.caltanix.sdk.bi.events;

import com.caltanix.sdk.proguardkeep.Proguard;

import org.json.JSONObject;

public class BiKpiAdRevenueDataEvent extends BiBaseEvent implements Proguard {

    /**
     *
     * @param AdUnit_format 广告格式 如 interstitial , rewarded
     * @param publisher_revenue 预估收益
     * @param id 广告ID 广告ID 广告单元ID
     * @param currency 货币
     * @param network_name 广告代码位网络名称
     * @param ad_source 广告来源
     */
    public BiKpiAdRevenueDataEvent(String AdUnit_format, Double publisher_revenue, String id, String currency, String network_name, String ad_source){
        // Values are stored as given, so a null argument becomes a JSON null property instead of
        // being skipped.
        super("ad_revdata", EventTag.Core);
        try{
            properties.addProperty("AdUnit_format", AdUnit_format);
            properties.addProperty("publisher_revenue", publisher_revenue);
            properties.addProperty("id", id);
            properties.addProperty("currency", currency);
            properties.addProperty("network_name", network_name);
            properties.addProperty("ad_source", ad_source);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Fields are read in the order below, and getString or getDouble throws on a missing key; the
     * catch then leaves the earlier fields set and the later ones absent, e.g. a missing currency
     * keeps AdUnit_format, publisher_revenue and id only.
     */
    public BiKpiAdRevenueDataEvent(JSONObject json){
        super("ad_revdata", EventTag.Core);
        try{
            String AdUnit_format = json.getString("AdUnit_format");
            properties.addProperty("AdUnit_format", AdUnit_format);
            Double publisher_revenue = json.getDouble("publisher_revenue");
            properties.addProperty("publisher_revenue", publisher_revenue);
            String id = json.getString("id");
            properties.addProperty("id", id);
            String currency = json.getString("currency");
            properties.addProperty("currency", currency);
            String network_name = json.getString("network_name");
            properties.addProperty("network_name", network_name);
            String ad_source = json.getString("ad_source");
            properties.addProperty("ad_source", ad_source);

        }
        catch (Exception e){
            e.printStackTrace();
        }
    }


}
