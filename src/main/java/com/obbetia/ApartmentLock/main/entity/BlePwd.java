/*
 * A password to add to or delete from a lock over Bluetooth, posted as event data to the lock
 * services with the lock's admin password (mainPwd).
 */
package com.obbetia.ApartmentLock.main.entity;

/**
 * Plain mutable holder that the caller fills through the setters before sending it on. The Long
 * fields and Strings stay null until set, while deviceUserId is a primitive int and reads as 0
 * when never set. createBy has a setter but no getter here, so only serialization of the object
 * can read it.
 */
public class BlePwd {
    private Long deviceId;
    private int deviceUserId;
    private Long pwdId;
    private String username;
    private String password;
    private String startTime;
    private String endTime;
    private String mainPwd;
    private Long createBy;

    public Long getDeviceId() { return deviceId; }
    public void setDeviceId(Long deviceId) { this.deviceId = deviceId; }
    /**
     * A primitive int, so the lock user slot can never be null, unlike deviceId and pwdId.
     */
    public int getDeviceUserId() { return deviceUserId; }
    public void setDeviceUserId(int deviceUserId) { this.deviceUserId = deviceUserId; }
    public Long getPwdId() { return pwdId; }
    public void setPwdId(Long pwdId) { this.pwdId = pwdId; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getStartTime() { return startTime; }
    public void setStartTime(String startTime) { this.startTime = startTime; }
    public String getEndTime() { return endTime; }
    public void setEndTime(String endTime) { this.endTime = endTime; }
    public String getMainPwd() { return mainPwd; }
    public void setMainPwd(String mainPwd) { this.mainPwd = mainPwd; }
    public void setCreateBy(Long createBy) { this.createBy = createBy; }
}
