/*
 * Receives activity-recognition results and picks the activity type with the highest confidence.
 * It stores that type and its confidence in the persistent_dictionary table under the keys
 * DetectedActivity and DetectedActivityProbability. When the picked type differs from the stored
 * one, it first broadcasts TRUE_GPS_CHANGE_LOCATION_LISTENER with the new type, so the stored row
 * must be read before it is overwritten. Creating the service renews the update request with a
 * PendingIntent that targets this class, and getCurrentActivityType lets other code read the last
 * stored type.
 */
package com.lorrilia.services;

import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.lorrilia.recognition.Constants;
import com.lorrilia.techanywhere.TechAnywhereDroid;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;

public class DetectedActivitiesIntentService extends JobService {

    public void onCreate() {
        super.onCreate();
        // The PendingIntent matches the one DetectActivityService builds, so renewing the request
        // here keeps results arriving at this class.
        ActivityRecognition.getClient(this)
                .requestActivityUpdates(
                        Constants.DETECTION_INTERVAL_IN_MILLISECONDS,
                        getActivityDetectionPendingIntent());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // extractResult gives null when the intent carries no result. The getProbableActivities
        // call below then throws, the catch absorbs it, and nothing is written.
        ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);

        // Get the list of the probable activities associated with the current state of the
        // device. Each activity is associated with a confidence level, which is an int between
        // 0 and 100.


        int greatestConfidence = 0;
        // The type stays -1 when the list is empty or every confidence is 0, since only a strictly
        // greater confidence replaces it. On a tie the earlier entry wins. Example: STILL 40,
        // WALKING 40, ON_FOOT 55 picks ON_FOOT with 55.
        int mostProbableActivity = -1;
        try {
            ArrayList<DetectedActivity> detectedActivities = (ArrayList) result.getProbableActivities();
            for (int i = 0; i < detectedActivities.size(); i++) {

                DetectedActivity da = detectedActivities.get(i);
                if (da.getConfidence() > greatestConfidence) {
                    greatestConfidence = da.getConfidence();
                    mostProbableActivity = da.getType();
                }
            }
            // This reads the previous detection, because the writes below have not run yet. An
            // empty table reads as -1, so any real pick counts as a change.
            if(mostProbableActivity != getCurrentActivityType(this))
            {
                Intent send_broadcast =  new Intent("TRUE_GPS_CHANGE_LOCATION_LISTENER");
                send_broadcast.putExtra("newActivity",mostProbableActivity);
                sendBroadcast(send_broadcast);
            }
            // Each key is deleted then inserted inside one transaction, so both keys change
            // together or neither does. The insert assumes a two-column key/value row.
            TechAnywhereDroid.getDatabase(this).beginTransaction();
            TechAnywhereDroid.getDatabase(this).execSQL("DELETE FROM persistent_dictionary WHERE key = ?", new String[]{"DetectedActivity"});
            TechAnywhereDroid.getDatabase(this).execSQL("INSERT INTO persistent_dictionary VALUES (?, ?)", new String[]{"DetectedActivity", "" + mostProbableActivity});
            TechAnywhereDroid.getDatabase(this).execSQL("DELETE FROM persistent_dictionary WHERE key = ?", new String[]{"DetectedActivityProbability"});
            TechAnywhereDroid.getDatabase(this).execSQL("INSERT INTO persistent_dictionary VALUES (?, ?)", new String[]{"DetectedActivityProbability", "" + greatestConfidence});
            TechAnywhereDroid.getDatabase(this).setTransactionSuccessful();
        } catch (Exception e){ e.printStackTrace();}
        finally {
            try {
                // Runs even after a failure. If setTransactionSuccessful was not reached, ending
                // the transaction rolls back all four statements.
                TechAnywhereDroid.getDatabase(this).endTransaction();
            } catch (Exception e ){e.printStackTrace();}
        }

        return START_NOT_STICKY;
    }

    /**
     * Returns the stored DetectedActivity value, or -1 when no row exists. The value is written as
     * text and read back with getInt.
     */
    public static int getCurrentActivityType(Context context) {
        Cursor cursor = TechAnywhereDroid.getDatabase(context).rawQuery("SELECT value FROM persistent_dictionary WHERE key = ?", new String[]{"DetectedActivity"});
        int ret = -1;
        if (cursor.moveToFirst()) {
            ret = cursor.getInt(0);
        }
        cursor.close();
        return ret;
    }
    private PendingIntent getActivityDetectionPendingIntent() {
        Intent intent = new Intent(this, DetectedActivitiesIntentService.class);
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return false;
    }

    /**
     * Gets a human readable string from each possible activity constant.
     * @param type An int representing the type of activity, from Google Play Services activity
     *             constants.
     * @return a String representing the activity, e.g. "walking"
     */
    private String getNameOfType(int type) {
        if(type == DetectedActivity.IN_VEHICLE) {
            return "driving";
        }
        else if(type == DetectedActivity.ON_BICYCLE) {
            return "biking";
        }
        else if(type == DetectedActivity.ON_FOOT) {
            return "on foot";
        }
        else if(type == DetectedActivity.TILTING) {
            return "tilting";
        }
        else if(type == DetectedActivity.STILL) {
            return "still";
        }
        else if(type == DetectedActivity.RUNNING) {
            return "running";
        }
        else if(type == DetectedActivity.UNKNOWN) {
            return "unknown";
        }
        else if(type == DetectedActivity.WALKING) {
            return "walking";
        }
        // Any type not matched above, such as the -1 used when nothing was detected, also maps to
        // "unknown".
        return "unknown";
    }
}
