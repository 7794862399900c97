/*
 * Checks, under Robolectric, that broadcasting the create-vision-job intent while no technician
 * password is held starts the login screen instead, with the work order id and technician record
 * number passed along as extras. The intent is built by Information.buildCreateVisionJobIntent,
 * and the receiver runs only once the main looper is drained.
 */
package com.lorrilia.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.lorrilia.techanywhere.Information;
import com.lorrilia.techanywhere.LoginWrapper;
import com.lorrilia.techanywhere.TechAnywhereDroid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CreateVisionJobReceiverTest {

	/** The RETRY action of a failed vision-job notification, tapped while logged out, opens the login. */
	@Test
	public void retryWhileLoggedOutOpensLoginWrapper() {
		Application app = RuntimeEnvironment.getApplication();
		// Clearing the static password puts the app in the logged-out state this test needs.
		TechAnywhereDroid.TechnicianPassword = null;
		app.sendBroadcast(Information.buildCreateVisionJobIntent(app, "WO1", "7", 3));
		// The broadcast is delivered on the main looper; until it is idled, no activity has been
		// started and getNextStartedActivity would return null.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(LoginWrapper.class.getName(), started.getComponent().getClassName());
		assertEquals("WO1", started.getStringExtra("workOrderId"));
		assertEquals("7", started.getStringExtra("woTechRn"));
	}
}
