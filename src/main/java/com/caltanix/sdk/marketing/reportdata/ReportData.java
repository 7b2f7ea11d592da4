/*
 * Parses one item of a report_data array into its report id, delivery delay, is_report flag,
 * provider order id and optional SendData. CGReportDataToChannel delivers an item only when
 * is_report is "1", waits delayTime seconds before handing the SendData to its callback, and then
 * posts reportId back as a result. Missing string keys parse to "" and a missing delay parses to
 * 0, so such an item is delivered at once.
 */
package com.caltanix.sdk.marketing.reportdata;

import org.json.JSONObject;

public class ReportData {
    private String reportId;
//    秒
    private int delayTime;
    /**
     * Compared with the string "1"; any other value, including "", means the item is skipped.
     */
    private String isReport;
    private String providerOrderId;
    private SendData sendData;
    /**
     * Without a send_data object, sendData stays null, and the delivery task then neither calls
     * the callback nor reports a result.
     */
    public static ReportData parseReportData(JSONObject jsonObject) {
        String reportId = jsonObject.optString("report_id");
        int delayTime = jsonObject.optInt("delay_time");
        String isReport = jsonObject.optString("is_report");
        String providerOrderId = jsonObject.optString("provider_order_id");
        ReportData reportData = new ReportData();
        reportData.setReportId(reportId);
        reportData.setDelayTime(delayTime);
        reportData.setIsReport(isReport);
        reportData.setProviderOrderId(providerOrderId);
        JSONObject sendJSONObj = jsonObject.optJSONObject("send_data");
        if (sendJSONObj != null) {
            // A missing amount becomes 0, and a missing pay_success becomes "".
            int amount = sendJSONObj.optInt("amount", 0);
            String paySuccess = sendJSONObj.optString("pay_success");
            SendData sendData = new SendData();
            sendData.setAmount(amount);
            sendData.setPaySuccess(paySuccess);
            reportData.setSendData(sendData);
        }
        return reportData;
    }

    public int getDelayTime() {
        return delayTime;
    }

    public String getIsReport() {
        return isReport;
    }

    public String getProviderOrderId() {
        return providerOrderId;
    }

    public String getReportId() {
        return reportId;
    }

    public SendData getSendData() {
        return sendData;
    }

    public void setDelayTime(int delayTime) {
        this.delayTime = delayTime;
    }

    public void setIsReport(String isReport) {
        this.isReport = isReport;
    }

    public void setProviderOrderId(String providerOrderId) {
        this.providerOrderId = providerOrderId;
    }

    public void setReportId(String reportId) {
        this.reportId = reportId;
    }

    public void setSendData(SendData sendData) {
        this.sendData = sendData;
    }

    @Override
    public String toString() {
        return "ReportData{" +
                "reportId=" + reportId +
                ", delayTime=" + delayTime +
                ", isReport=" + isReport +
                ", providerOrderId='" + providerOrderId + '\'' +
                ", sendData=" + sendData +
                '}';
    }
}
