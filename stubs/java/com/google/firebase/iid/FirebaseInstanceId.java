/*
 * Stand-in for Firebase's FirebaseInstanceId, part of a Google push service that is not rebuilt.
 * Its token is an id made on this device, once per process; no Google server issues it.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseInstanceId {

	private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
	private final String token = UUID.randomUUID().toString();

	public static FirebaseInstanceId getInstance() {
		return INSTANCE;
	}

	public Task<InstanceIdResult> getInstanceId() {
		return new Task<InstanceIdResult>(new InstanceIdResult() {
			public String getToken() { return token; }
		}, null);
	}
}
