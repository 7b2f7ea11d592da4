/*
 * Holds the amount and pay_success value parsed from a report item's send_data object, and this
 * object is what the channel callback receives.
 */
package com.caltanix.sdk.marketing.reportdata;

public class SendData {
    private int amount;
    private String paySuccess;


    public int getAmount() {
        return amount;
    }

    public String getPaySuccess() {
        return paySuccess;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setPaySuccess(String paySuccess) {
        this.paySuccess = paySuccess;
    }

    /**
     * The amount is printed inside quotes even though it is an int.
     */
    @Override
    public String toString() {
        return "SendData{" +
                "amount='" + amount + '\'' +
                ", paySuccess=" + paySuccess +
                '}';
    }
}
