/*
 * Stand-in for Google Play services' ActivityRecognition (com.google.android.gms.location), a
 * device service that needs the Play services app and the motion sensors.
 */
package com.google.android.gms.location;

import android.content.Context;

public class ActivityRecognition {

	public static ActivityRecognitionClient getClient(Context context) {
		return new ActivityRecognitionClient();
	}
}
