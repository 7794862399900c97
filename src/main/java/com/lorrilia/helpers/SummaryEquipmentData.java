/*
 * Holds an equipment summary's string array and whether work was requested; the getter returns
 * that same array, not a copy.
 */
package com.lorrilia.helpers;

public class SummaryEquipmentData
{
    private final String[] data;
    private final boolean hasWorkRequested;

    public SummaryEquipmentData(String[] data, boolean hasWorkRequested)
    {
        this.data = data;
        this.hasWorkRequested = hasWorkRequested;
    }

    public String[] getData(){ return data; }
    public boolean hasWorkRequested(){ return hasWorkRequested; }
}
