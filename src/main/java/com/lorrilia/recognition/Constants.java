package com.lorrilia.recognition;

import com.google.android.gms.location.DetectedActivity;

/**
 * Holds shared activity-recognition settings. The private constructor keeps the class from being
 * instantiated.
 */
public final class Constants {
    private Constants() { }
    /**
     * Interval passed to requestActivityUpdates. 60 * 1000 ms gives one detection request per
     * minute.
     */
    public static final long DETECTION_INTERVAL_IN_MILLISECONDS = 60 * 1000;

    /**
     * Prefix used to generate keys for activity recognition values.
     */
    private static final String PACKAGE_NAME = "com.google.android.gms.location.activityrecognition";

    /**
     * The key used when storing the set of {@link DetectedActivity}
     * elements in an Intent.
     */
    static final String KEY_DETECTED_ACTIVITIES = PACKAGE_NAME + ".DETECTED_ACTIVITIES";

    /**
     * The key used when storing the status of activity updates in an Intent.
     */
    static final String KEY_ACTIVITY_UPDATES_REQUESTED =
            PACKAGE_NAME + ".ACTIVITY_UPDATES_REQUESTED";


    /**
     * List of DetectedActivity types that are monitored.
     */
    static final int[] MONITORED_ACTIVITIES = {
            DetectedActivity.STILL,
            DetectedActivity.ON_FOOT,
            DetectedActivity.WALKING,
            DetectedActivity.RUNNING,
            DetectedActivity.ON_BICYCLE,
            DetectedActivity.IN_VEHICLE,
            DetectedActivity.TILTING,
            DetectedActivity.UNKNOWN
    };

}
