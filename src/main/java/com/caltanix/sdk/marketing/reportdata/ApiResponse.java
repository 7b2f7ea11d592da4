/*
 * Mutable bean that pairs an integer status with a list of ReportData items, set and read only
 * through its getters and setters.
 */
package com.caltanix.sdk.marketing.reportdata;

import java.util.List;

public class ApiResponse {
    private List<ReportData> data;
    private int status;

    public List<ReportData> getData() {
        return data;
    }

    public int getStatus() {
        return status;
    }

    public void setData(List<ReportData> data) {
        this.data = data;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
