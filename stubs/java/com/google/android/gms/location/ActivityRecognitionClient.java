/*
 * Stand-in for Google Play services' ActivityRecognitionClient. With no Play services and no
 * motion sensors, a request is accepted and no update is detected; a result reaches the app as an
 * Intent that carries an ActivityRecognitionResult.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.tasks.Task;

public class ActivityRecognitionClient {

	public Task<Void> requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
		return new Task<Void>(null, null);
	}
}
