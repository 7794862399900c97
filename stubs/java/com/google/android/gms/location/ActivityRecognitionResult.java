/*
 * Stand-in for Google Play services' ActivityRecognitionResult: the activities detected at one
 * moment, carried in an Intent extra named EXTRA_RESULT.
 */
package com.google.android.gms.location;

import android.content.Intent;

import java.io.Serializable;
import java.util.List;

public class ActivityRecognitionResult implements Serializable {

	public static final String EXTRA_RESULT = "com.google.android.gms.location.ActivityRecognitionResult";

	private final List<DetectedActivity> probableActivities;

	public ActivityRecognitionResult(List<DetectedActivity> probableActivities) {
		this.probableActivities = probableActivities;
	}

	/** Returns null when the intent carries no result. */
	public static ActivityRecognitionResult extractResult(Intent intent) {
		Object result = intent == null ? null : intent.getSerializableExtra(EXTRA_RESULT);
		return result instanceof ActivityRecognitionResult ? (ActivityRecognitionResult) result : null;
	}

	public List<DetectedActivity> getProbableActivities() {
		return probableActivities;
	}
}
