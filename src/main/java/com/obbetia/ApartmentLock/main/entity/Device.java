/*
 * A device of a room: lock (type 108), electric meter (119) or water meter (121). ieee is the
 * decimal lock address, channel "2" or "3" selects the BLE protocol, useUserId and mainPwd are the
 * lock user and admin password; the use*DeviceData fields are raw meter readings.
 */
package com.obbetia.ApartmentLock.main.entity;

import java.io.Serializable;
import java.util.List;

public class Device implements Serializable {
    private String id;
    private int deviceType;
    private String ieee;
    private String channel;
    private int onlineStatus;
    private String gatewaySnid;
    private String createTime;
    private String batteryCapacity;
    private String mainPwd;
    private List<String> blacklist;
    private String useUserId;
    private int useDeviceData;
    private int useTotalDeviceData;

    public String getId() { return id; }
    public int getDeviceType() { return deviceType; }
    public String getIeee() { return ieee; }
    public String getChannel() { return channel; }
    public int getOnlineStatus() { return onlineStatus; }
    public String getGatewaySnid() { return gatewaySnid; }
    public String getCreateTime() { return createTime; }
    public String getBatteryCapacity() { return batteryCapacity; }
    public String getMainPwd() { return mainPwd; }
    public List<String> getBlacklist() { return blacklist; }
    public String getUseUserId() { return useUserId; }
    public int getUseDeviceData() { return useDeviceData; }
    public int getUseTotalDeviceData() { return useTotalDeviceData; }
}
