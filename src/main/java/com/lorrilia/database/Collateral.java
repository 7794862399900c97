/*
 * Carries one collateral item tied to a work order. The file reference, description and rn are
 * fixed at construction, and only the uploaded flag can change afterwards, through setUploaded.
 */
package com.lorrilia.database;

public class Collateral {
    private final String workOrderId;
    private final String file;
    private final String collateralDescription;
    private final String rn;
    /**
     * The one mutable field, so a caller can mark the item uploaded without rebuilding it.
     */
    private boolean uploaded;

    public Collateral(String workOrderId, String file, String collateralDescription, String rn, boolean uploaded) {
        this.workOrderId = workOrderId;
        this.file = file;
        this.collateralDescription = collateralDescription;
        this.rn = rn;
        this.uploaded = uploaded;
    }

    public String getWorkOrderId() {
        return workOrderId;
    }

    public String getFile() {
        return file;
    }

    public String getCollateralDescription() {
        return collateralDescription;
    }

    public String getRn() {
        return rn;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }
}
