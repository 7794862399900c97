/*
 * Starts activity-recognition updates from Google Play services, asking for one detection every
 * DETECTION_INTERVAL_IN_MILLISECONDS (60 * 1000, one minute). Each result is routed through a
 * PendingIntent to DetectedActivitiesIntentService. The same request is made whether the job
 * scheduler runs this class as a job or it is started as a plain service.
 */
package com.lorrilia.services;

import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import com.lorrilia.recognition.Constants;
import com.google.android.gms.location.ActivityRecognition;

public class DetectActivityService extends JobService {

    private static final String TAG = "db_detect_activity_service";
    public DetectActivityService() {}
    public void onCreate() {
        super.onCreate();
    }
    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        ActivityRecognition.getClient(this)
                .requestActivityUpdates(
                        Constants.DETECTION_INTERVAL_IN_MILLISECONDS,
                        getActivityDetectionPendingIntent());
        // Returning false tells the scheduler the work is finished, because the update request
        // lives on with Play services rather than in this job.
        return false;
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        ActivityRecognition.getClient(this)
                .requestActivityUpdates(
                        Constants.DETECTION_INTERVAL_IN_MILLISECONDS,
                        getActivityDetectionPendingIntent());
        return START_NOT_STICKY;
    }
    private PendingIntent getActivityDetectionPendingIntent() {
        Intent intent = new Intent(this, DetectedActivitiesIntentService.class);
        // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent on every call, so
        // repeated requests reuse one target instead of creating new ones.
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    @Override
    public boolean onStopJob(JobParameters jobParameters) {return false;}
}
