/*
 * Stand-in for Google Play services' Task (com.google.android.gms.tasks), which needs the Play
 * services app. Holds an operation that has already finished, with a result or an exception;
 * listeners bound to an Activity run on the main thread, as in the library.
 */
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<T> {

	private final T result;
	private final Exception exception;

	public Task(T result, Exception exception) {
		this.result = result;
		this.exception = exception;
	}

	public Task<T> addOnSuccessListener(Activity activity, final OnSuccessListener<? super T> listener) {
		if (exception == null)
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() { listener.onSuccess(result); }
			});
		return this;
	}

	public Task<T> addOnFailureListener(Activity activity, final OnFailureListener listener) {
		if (exception != null)
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() { listener.onFailure(exception); }
			});
		return this;
	}

	/** A finished task is never cancelled. */
	public Task<T> addOnCanceledListener(Activity activity, OnCanceledListener listener) {
		return this;
	}
}
