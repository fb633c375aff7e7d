/*
 * One page of the tenant's contracts with the total count (a numeric string).
 */
package com.obbetia.ApartmentLock.main.entity;

import java.util.List;

public class ContractsData {
    private String totalCount;
    private List<ContractsDetail> result;

    public String getTotalCount() { return totalCount; }
    public List<ContractsDetail> getResult() { return result; }
}
