/*
 * One charge item of a bill with its billing period.
 */
package com.obbetia.ApartmentLock.main.entity;

import java.io.Serializable;

public class BillDetailData implements Serializable {
    private String chargeItemName;
    private String price;
    private String startTime;
    private String endTime;

    public String getChargeItemName() { return chargeItemName; }
    public String getPrice() { return price; }
    public String getStartTime() { return startTime; }
    public String getEndTime() { return endTime; }
}
