package com.caltanix.sdk.db.bean;

/**
 * An order of a Google Play purchase as CGDBInstance keeps it until the purchase is verified: the
 * product, the game's cargo and server id, the provider order id the payment server gave it, and
 * the purchase token once Google reports the purchase. id is 0 until the row is stored.
 */
public class PayThroughCargo {
    private long id;
    private String sku_id;
    private String through_cargo;
    private String server_id;
    private String provider_order_id;
    private String purchase_token;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getSku_id() {
        return sku_id;
    }

    public void setSku_id(String sku_id) {
        this.sku_id = sku_id;
    }

    public String getThrough_cargo() {
        return through_cargo;
    }

    public void setThrough_cargo(String through_cargo) {
        this.through_cargo = through_cargo;
    }

    public String getServer_id() {
        return server_id;
    }

    public void setServer_id(String server_id) {
        this.server_id = server_id;
    }

    public String getProvider_order_id() {
        return provider_order_id;
    }

    public void setProvider_order_id(String provider_order_id) {
        this.provider_order_id = provider_order_id;
    }

    public String getPurchase_token() {
        return purchase_token;
    }

    public void setPurchase_token(String purchase_token) {
        this.purchase_token = purchase_token;
    }

    @Override
    public String toString() {
        return "PayThroughCargo{id=" + id + ", sku_id='" + sku_id + "', through_cargo='" + through_cargo
                + "', server_id='" + server_id + "', provider_order_id='" + provider_order_id
                + "', purchase_token='" + purchase_token + "'}";
    }
}
