/*
 * One page of door-open records.
 */
package com.obbetia.ApartmentLock.main.entity;

import java.util.List;

/**
 * Page wrapper. pageNo and result have getters; totalCount is filled but has no getter here.
 */
public class OpenLogData {
    private int pageNo;
    private int totalCount;
    private List<DoorOpenLog> result;

    public int getPageNo() { return pageNo; }
    public List<DoorOpenLog> getResult() { return result; }
}
