/*
 * Immutable holder for four strings describing a work order; WorkOrderAdapter shows only the id in
 * its closed view and all four in each drop-down row. Values are stored as given, so a null
 * reaches setText unchanged.
 */
package com.lorrilia.adapters;

/**
 * Wrapper class for holding work order search information
 */
public class WorkOrderSearch {

    private final String workOrderId;

    private final String workOrderName;

    private final String siteName;

    private final String address;

    public WorkOrderSearch(String workOrderId, String workOrderName, String siteName,
                           String address) {
        this.workOrderId = workOrderId;
        this.workOrderName = workOrderName;
        this.siteName = siteName;
        this.address = address;
    }

    public String getWorkOrderId() {
        return workOrderId;
    }

    public String getWorkOrderName() {
        return workOrderName;
    }

    public String getSiteName() {
        return siteName;
    }

    public String getAddress() {
        return address;
    }
}
