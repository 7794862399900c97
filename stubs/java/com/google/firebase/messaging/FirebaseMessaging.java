/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging, a Google push service that is not
 * rebuilt: topic calls succeed at once, and no push message arrives from it.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

public class FirebaseMessaging {

	private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

	public static FirebaseMessaging getInstance() {
		return INSTANCE;
	}

	public Task<Void> subscribeToTopic(String topic) {
		return new Task<Void>(null, null);
	}

	public Task<Void> unsubscribeFromTopic(String topic) {
		return new Task<Void>(null, null);
	}
}
