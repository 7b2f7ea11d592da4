package bidata;

/**
 * The BI settings of the run, as the BI module read them from its config: app tag, app key, data
 * version and the collector endpoint.
 */
public class BiDataInfo {

    public final String appId;
    public final String appKey;
    public final String dataVersion;
    public final String serverUrl;

    public BiDataInfo(String appId, String appKey, String dataVersion, String serverUrl) {
        this.appId = appId;
        this.appKey = appKey;
        this.dataVersion = dataVersion;
        this.serverUrl = serverUrl;
    }
}
