/*
 * Carries a device snapshot (storage, network, hardware, OS, language, battery) as public String
 * fields with no logic or validation.
 */
package app.data;

public class DeviceInfo2 {
    public String free_disk_space;
    public String total_disk_space;
    public String network_type;
    public String platform;
    public String carrier;
    public String brand;
    public String model;
    public String os_version;
    public String system_lanauage;
    public String battery_level;
    public String battert_status;
}
