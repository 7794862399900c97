/*
 * Pairs the text view and progress bar that show queued state, so both can be passed around
 * together; neither reference changes after construction.
 */
package com.lorrilia.helpers;

import android.widget.ProgressBar;
import android.widget.TextView;

public class FleetIntegrationViews
{
    private final TextView queuedText;
    private final ProgressBar queuedBar;

    public FleetIntegrationViews(TextView queuedText, ProgressBar queuedBar)
    {
        this.queuedText = queuedText;
        this.queuedBar = queuedBar;
    }

    public TextView getQueuedText(){ return this.queuedText; }
    public ProgressBar getQueuedBar(){ return this.queuedBar; }
}
