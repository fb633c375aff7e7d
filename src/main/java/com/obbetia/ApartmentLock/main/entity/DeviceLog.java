/*
 * Plain record of one lock log entry: device id, unlock pattern, operation, user id, open time,
 * battery capacity and alarm code, all stored as strings. It has no logic; each field is read and
 * written through its own getter and setter, and unset fields stay null. Unlike the neighbouring
 * entity classes, it does not implement Serializable.
 */
package com.obbetia.ApartmentLock.main.entity;

public class DeviceLog {
    /**
     * Stored exactly as given, with no format check.
     */
    private String deviceId;

    //开锁方式
    private String pattern;

    private String operation;

    //用户ID
    private String deviceUserId;

    //开门时间
    private String openTime;

    //电池电量
    private String batteryCapacity;

    //告警代码
    private String alarmCode;


    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public String getPattern() {
        return pattern;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getOperation() {
        return operation;
    }

    public void setDeviceUserId(String deviceUserId) {
        this.deviceUserId = deviceUserId;
    }

    public String getDeviceUserId() {
        return deviceUserId;
    }

    /**
     * Open time stays as a string; nothing here parses it into a date.
     */
    public void setOpenTime(String openTime) { this.openTime = openTime; }

    public String getOpenTime() { return openTime; }


    /**
     * Battery capacity is text, so numeric use requires parsing it and handling null.
     */
    public void setBatteryCapacity(String batteryCapacity) {
        this.batteryCapacity = batteryCapacity;
    }

    public String getBatteryCapacity() {
        return batteryCapacity;
    }

    public void setAlarmCode(String alarmCode) {
        this.alarmCode = alarmCode;
    }

    public String getAlarmCode() {
        return alarmCode;
    }

}
