/*
 * Serializable holder of three int values named for month, day and total, plus an update time kept
 * as a string. It only stores and returns values through getters and setters. Unset ints read as
 * zero and an unset time reads as null.
 */
package com.obbetia.ApartmentLock.main.entity;

import java.io.Serializable;

public class DeviceData  implements Serializable {

    private int deviceDataMonth;
    private int deviceDataDay;
    private int deviceDataTotal;

    /**
     * Kept as text; no parsing or format check is done here.
     */
    private String deviceDataUpdateTime;

    public void setDeviceDataDay(int deviceDataDay) {
        this.deviceDataDay = deviceDataDay;
    }
    public int getDeviceDataDay() {
        return deviceDataDay;
    }

    public void setDeviceDataMonth(int deviceDataMonth) {
        this.deviceDataMonth = deviceDataMonth;
    }
    public int getDeviceDataMonth() {
        return deviceDataMonth;
    }

    public void setDeviceDataTotal(int deviceDataTotal) {
        this.deviceDataTotal = deviceDataTotal;
    }
    public int getDeviceDataTotal() {
        return deviceDataTotal;
    }
    public void setDeviceDataUpdateTime(String deviceDataUpdateTime) {
        this.deviceDataUpdateTime = deviceDataUpdateTime;
    }
    public String getDeviceDataUpdateTime() {
        return deviceDataUpdateTime;
    }

}
