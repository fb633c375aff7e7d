/*
 * A lock password of a room. type is 1 timed, 2 periodic, 4 admin; times are
 * "yyyy-MM-dd HH:mm:ss"; deviceUserId is the user slot in the lock.
 */
package com.obbetia.ApartmentLock.main.entity;

import java.io.Serializable;

public class Password implements Serializable {
    private String id;
    private String deviceId;
    private int deviceUserId;
    private String username;
    private String password;
    private String startTime;
    private String endTime;
    private String createBy;
    private String realStatus;
    private int status;
    private int type;
    private int weekMask;//周期密码的星期, bit0 周一 .. bit6 周日

    public String getId() { return id; }
    public String getDeviceId() { return deviceId; }
    public int getDeviceUserId() { return deviceUserId; }
    public String getUsername() { return username; }
    public String getPassword() { return password; }
    public String getStartTime() { return startTime; }
    public String getEndTime() { return endTime; }
    public String getCreateBy() { return createBy; }
    public String getRealStatus() { return realStatus; }
    public int getStatus() { return status; }
    public int getType() { return type; }
    public int getWeekMask() { return weekMask; }
}
