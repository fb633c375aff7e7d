/*
 * A bill of a room; id is the paymentId used to pay it.
 */
package com.obbetia.ApartmentLock.main.entity;

import java.io.Serializable;
import java.util.List;

public class BillData implements Serializable {
    private String id;
    private String totalPrice;
    private String apartmentName;
    private String roomName;
    private List<BillDetailData> paymentDetailList;

    public String getId() { return id; }
    public String getTotalPrice() { return totalPrice; }
    public String getApartmentName() { return apartmentName; }
    public String getRoomName() { return roomName; }
    public List<BillDetailData> getPaymentDetailList() { return paymentDetailList; }
}
