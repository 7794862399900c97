/*
 * Shows a "Creating New Database" progress dialog on its first run and cancels it on its second
 * run, so the same instance must be run in that order.
 */
package com.lorrilia.techanywhere;

import android.app.Activity;
import android.app.ProgressDialog;

public class DBRunnable implements Runnable {
    private final Activity activity;
    private ProgressDialog dialog;
    private int count = 0;

    public DBRunnable(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (count == 0) {
            dialog = ProgressDialog.show(activity, "", "Creating New Database", true);
        } else if (count == 1) {
            dialog.cancel();
        }

        count++;
    }
}
