/*
 * One rented room with its lease range ("yyyy-MM-dd HH:mm:ss"), lock passwords, recent door logs
 * and devices.
 */
package com.obbetia.ApartmentLock.main.entity;

import java.io.Serializable;
import java.util.List;

/**
 * Read-only room snapshot passed whole between screens. Being Serializable works because its list
 * elements Password, DoorOpenLog and Device are Serializable too.
 */
public class RoomData implements Serializable {
    private Long roomId;
    private String estate;
    private String roomName;
    /**
     * The lease bounds stay as strings; a caller can compare them with RegularUtil.isDate2Bigger,
     * which returns false when either one fails to parse.
     */
    private String startTime;
    private String endTime;
    private List<Password> passwords;
    private List<DoorOpenLog> logs;
    private List<Device> devices;

    public Long getRoomId() { return roomId; }
    public String getEstate() { return estate; }
    public String getRoomName() { return roomName; }
    public String getStartTime() { return startTime; }
    public String getEndTime() { return endTime; }
    public List<Password> getPasswords() { return passwords; }
    public List<DoorOpenLog> getLogs() { return logs; }
    public List<Device> getDevices() { return devices; }
}
