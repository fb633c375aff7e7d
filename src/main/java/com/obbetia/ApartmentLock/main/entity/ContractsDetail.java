/*
 * One contract: estate, room, rent status "1".."12" and room type "A"/"B".
 */
package com.obbetia.ApartmentLock.main.entity;

public class ContractsDetail {
    private String estate;
    private String rentStatus;
    private String roomType;
    private String roomName;

    public String getEstate() { return estate; }
    public String getRentStatus() { return rentStatus; }
    public String getRoomType() { return roomType; }
    public String getRoomName() { return roomName; }
}
