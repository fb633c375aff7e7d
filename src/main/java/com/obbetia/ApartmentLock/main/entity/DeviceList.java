/*
 * One page of devices or meter records with the total count.
 */
package com.obbetia.ApartmentLock.main.entity;

import java.util.List;

public class DeviceList {
    private int totalCount;
    private List<Device> result;

    public int getTotalCount() { return totalCount; }
    public List<Device> getResult() { return result; }
}
