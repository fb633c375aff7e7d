/*
 * Serializable record of one payment: ids, channel, subject, price, prepay, creation time, trade
 * type, status, expiration time, reconciliation info and terminal IP. Every field is a String set
 * and read through plain getters and setters. There is no validation or conversion, so amounts and
 * times keep whatever text format they were given, and unset fields read as null.
 */
package com.obbetia.ApartmentLock.main.entity;

import java.io.Serializable;

public class PayData implements Serializable {

    private String id;

    /**
     * Kept separate from id; nothing in this class links the two.
     */
    private String paymentId;

    private String channel;

    private String subject;

    /**
     * Price is text, not a number; arithmetic needs parsing and a null check first.
     */
    private String price;

    private String prepay;

    private String createTime;

    private String tradeType;

    /**
     * Status is free text; this class enforces no set of allowed values.
     */
    private String status;

    private String expirationTime;//超时时间
    private String reconciliation;//对账信息
    private String spbillCreateIp;//终端Ip

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setPaymentId(String paymentId) {
        this.paymentId = paymentId;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getChannel() { return channel; }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getSubject() {
        return subject;
    }

    public void setPrice(String price) {this.price = price;}

    public String getPrice() { return price; }

    public void setPrepay(String prepay) {this.prepay = prepay;}

    public String getPrepay() { return prepay; }

    public void setCreateTime(String createTime) {this.createTime = createTime;}

    public String getCreateTime() { return createTime; }

    public void setTradeType(String tradeType) { this.tradeType = tradeType; }

    public String getTradeType() { return tradeType; }

    public void setStatus(String status) { this.status = status; }

    public String getStatus() { return status; }

    public void setExpirationTime(String expirationTime) { this.expirationTime = expirationTime; }

    public String getExpirationTime() { return expirationTime; }

    public void setReconciliation(String reconciliation) { this.reconciliation = reconciliation; }

    public String getReconciliation() { return reconciliation; }

    public void setSpbillCreateIp(String spbillCreateIp) { this.spbillCreateIp = spbillCreateIp; }

    public String getSpbillCreateIp() { return spbillCreateIp; }
}
