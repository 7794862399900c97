/*
 * One spinner choice: its label, the path it leads to (FOLLOW_UP or CHECK_OUT), and an optional
 * follow-up message.
 */
package com.lorrilia.helpers;

public class TargetSpinnerOption
{
    // required
    private String option;
    private TARGET_PATH path;

    // optional
    private String followUpMessage;

    public TargetSpinnerOption(String option, TARGET_PATH path, String followUpMessage)
    {
        this.option = option;
        this.path = path;
        this.followUpMessage = followUpMessage;
    }

    public String getOption(){ return this.option; }
    public TARGET_PATH getPath(){ return this.path; }
    public String getFollowUpMessage(){ return this.followUpMessage; }

    /**
     * Returns only the label, so an adapter that displays items via toString shows the option
     * text.
     */
    @Override
    public String toString()
    {
        return this.option;
    }

    public enum TARGET_PATH
    {
        FOLLOW_UP,
        CHECK_OUT
    }
}
