/*
 * Handles a broadcast asking to create a vision job for a work order. When no technician password
 * is held in memory, it cancels the notification that sent the request and opens the login screen
 * with the same extras, so the request can carry on after login. Otherwise it passes the work
 * order id, woTechRn and notification id to Information.createVisionJob.
 */
package com.lorrilia.services;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lorrilia.techanywhere.Information;
import com.lorrilia.techanywhere.LoginWrapper;
import com.lorrilia.techanywhere.TechAnywhereDroid;

public class CreateVisionJobReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // User is not logged in.  Open Login Screen
        if (TechAnywhereDroid.TechnicianPassword == null) {
            // The id is read from the extras bundle, and -1 means none was supplied, so no
            // notification is cancelled in that case.
            int notificationId = intent.getExtras().getInt("notificationId", -1);
            if (notificationId != -1) {
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
            }
            Intent open_activity = new Intent(context, LoginWrapper.class);
            Bundle extras = intent.getExtras();
            open_activity.putExtras(extras);
            // FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an Activity
            // and cannot start one in an existing task.
            open_activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(open_activity);
        } else {
            int notificationId = intent.getIntExtra("notificationId", -1);
            String woID = intent.getStringExtra("workOrderId");
            String RN = intent.getStringExtra("woTechRn");
            Information.createVisionJob(context, woID, RN, notificationId, true);
        }
    }
}
