/*
 * Runs as an Android started service that acts on one of two intent actions, each carrying a
 * notification id in the "db_notification_id" extra. SEND_MEMORY_MESSAGES posts a "resending"
 * notification and then, on a worker thread, processes the stored message table. It replaces that
 * notification with a success or failure notice under the same id. CANCEL_NOTIFICATION removes the
 * notification with the given id, which can clear whichever of those notices is showing.
 */
package com.lorrilia.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.lorrilia.techanywhere.AdditionalWorkOrderFields;
import com.lorrilia.techanywhere.MessageBuilder;
import com.lorrilia.techanywhere.R;
import com.lorrilia.techanywhere.dbxchangeRequests;

public class RetryService extends Service {

    public static final String SEND_MEMORY_MESSAGES="SEND_MEMORY_MESSAGES";
    public static final String CANCEL_NOTIFICACTION="CANCEL_NOTIFICATION";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system restart the service with a null intent after killing it, so
        // a null intent is skipped rather than dereferenced.
        if(intent!=null){
            if(intent.getAction().equals(SEND_MEMORY_MESSAGES)){
                // A missing extra yields -1, and that value is still used as the notification id.
                int db_notification_id=intent.getIntExtra("db_notification_id", -1);
                resendMemoryMessages(db_notification_id);
            } else if(intent.getAction().equals(CANCEL_NOTIFICACTION)){
                cancelNotification(intent.getIntExtra("db_notification_id", -1));
            }
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void cancelNotification(int db_notification_id) {
        NotificationManager notificationManager=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(db_notification_id);
    }

    private void resendMemoryMessages(final int db_notification_id){
        // Posted on the calling thread before the work starts, so the user sees progress at once;
        // later notices reuse db_notification_id and replace it.
        Notification notification=new NotificationCompat.Builder(this, "techanywhere_default_channel")
                .setSmallIcon(R.drawable.tech_notification)
                .setColor(getResources().getColor(R.color.LORRILIA_BLUE))
                .setContentTitle("Resending additional work order data...")
                .build();
        NotificationManager notificationManager=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(db_notification_id, notification);
        // onStartCommand runs on the main thread, so the message processing is moved to a separate
        // thread.
        new Thread(){
            public void run(){
                try {
                    MessageBuilder messageBuilder=new MessageBuilder();
                    dbxchangeRequests ent = new dbxchangeRequests(RetryService.this);
                    // A false result is turned into an exception so that it reaches the same catch
                    // block as thrown errors and produces the failure notification.
                    if (!ent.processMessagesTables(new int[]{ 8 })) throw new Exception("Additional work order data not sent.");
                    Notification notification=new NotificationCompat.Builder(RetryService.this, "techanywhere_default_channel")
                            .setSmallIcon(R.drawable.tech_notification)
                            .setColor(getResources().getColor(R.color.LORRILIA_BLUE))
                            .setContentTitle("Additional work order data successfully sent.")
                            .build();
                    NotificationManager notificationManager=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                    notificationManager.notify(db_notification_id, notification);
                } catch (Exception e) {
                    e.printStackTrace();
                    // The failure notice is built by AdditionalWorkOrderFields under the same id,
                    // replacing the "resending" notification.
                    AdditionalWorkOrderFields.buildFailedNotification(RetryService.this, db_notification_id);
                }
            }
        }.start();
    }

}
