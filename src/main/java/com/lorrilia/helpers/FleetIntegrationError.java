/*
 * Records one fleet integration error of a fixed type, plus a resolved flag that starts false and
 * changes only through setResolved.
 */
package com.lorrilia.helpers;

import com.lorrilia.techanywhere.FleetIntegration;

public class FleetIntegrationError
{
    private final FleetIntegration.FleetIntegrationErrorTypes errorType;
    private boolean resolved;

    public FleetIntegrationError(FleetIntegration.FleetIntegrationErrorTypes errorType)
    {
        this.errorType = errorType;
        this.resolved = false;
    }

    public FleetIntegration.FleetIntegrationErrorTypes getErrorType(){ return this.errorType; }
    public boolean isResolved(){ return this.resolved; }

    public void setResolved(boolean resolved){ this.resolved = resolved; }
}
