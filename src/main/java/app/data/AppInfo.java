/*
 * Holds application and reporting identity as plain public fields with no logic; every value,
 * flags included, is a String.
 */
package app.data;

public class AppInfo {
    public String bi_app_id;
    public String bi_app_key;
    public String bundle_id;
    public String os;
    public String app_version;
    public String sdk_version;
    public String device_id;
    public String game_id;
    public String app_name;
    public String bi_serverurl;
    public String bi_data_version;
    public String sdk_distinct_id;
    public String environment;
    /**
     * A String rather than a boolean.
     */
    public String is_china;
    public String fpid;
}
