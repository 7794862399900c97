/*
 * Holds the settings for a custom bar's XOi button: whether to show it, whether it must be shown,
 * and its click handler. Values are set only in the constructors, and the getters just read them
 * back.
 */
package com.lorrilia.helpers;

import android.view.View;

public class CustomBarParams
{
    // required
    private boolean showXOiButton;
    private View.OnClickListener xoiClickListener;

    // optional
    private boolean mustShowXOiButton;

    /**
     * The two-argument form leaves mustShowXOiButton false.
     */
    public CustomBarParams(boolean showXOiButton, View.OnClickListener xoiClickListener)
    {
        this.showXOiButton = showXOiButton;
        this.mustShowXOiButton = false;
        this.xoiClickListener = xoiClickListener;
    }

    public CustomBarParams(boolean showXOiButton, boolean mustShowXOiButton, View.OnClickListener xoiClickListener)
    {
        this.showXOiButton = showXOiButton;
        this.mustShowXOiButton = mustShowXOiButton;
        this.xoiClickListener = xoiClickListener;
    }

    public boolean getShowXOiButton(){ return this.showXOiButton; }
    public boolean getMustShowXOiButton(){ return this.mustShowXOiButton; }
    public View.OnClickListener getXoiClickListener(){ return this.xoiClickListener; }
}
