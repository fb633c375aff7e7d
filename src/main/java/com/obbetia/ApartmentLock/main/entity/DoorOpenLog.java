/*
 * One door-open record: pattern is the open method, type 7 an alarm with alarmCode "1".."4".
 */
package com.obbetia.ApartmentLock.main.entity;

import java.io.Serializable;

public class DoorOpenLog implements Serializable {
    private int pattern;
    private String createTime;
    private int type;
    private String alarmCode;
    private String name;

    public int getPattern() { return pattern; }
    public String getCreateTime() { return createTime; }
    public int getType() { return type; }
    public String getAlarmCode() { return alarmCode; }
    public String getName() { return name; }
}
