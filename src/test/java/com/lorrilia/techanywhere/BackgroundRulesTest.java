/*
 * Tests the rules that fleet tracking and vision-job creation rest on, under Robolectric. It
 * covers the fleet screen's check-and-repair flow for a missing push token, a refused fleet key
 * keeping entries queued, the recorder following the most confident detected activity, a destroyed
 * recorder storing nothing, and the retries of work-order fields and vision jobs after a failed
 * send. The before-hook enables GPS for every test, and the helpers queue a location row, push a
 * GPS fix, feed activity-recognition results and open the fleet screen once its checks end.
 */
package com.lorrilia.techanywhere;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.lorrilia.database.DBFleetLocationHistory;
import com.lorrilia.helpers.XOi;
import com.lorrilia.services.DetectedActivitiesIntentService;
import com.lorrilia.services.TrueGpsService;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rules that fleet tracking and the vision job rest on. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundRulesTest extends StandInSession {

	/**
	 * The Robolectric location manager, set in the before-hook and used by moveTo.
	 */
	private LocationManager locations;

	@Before
	public void gpsOn() {
		locations = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	private void queueLocation() {
		// Inserts one unsent history row for the logged-in technician at a fixed latitude, so the
		// fleet screen has something to send; parseLong throws if no technician number is stored
		// yet, so this needs loginAndSync first.
		new DBFleetLocationHistory(-1, -1, -1, 39.9, -83.0, -1, 0, Long.parseLong(AdvancedOptions.getTechRn(context)), "2026-01-05 08:00:00 -05:00", false, 50)
				.insertRecordIntoDatabase(context);
	}

	private void moveTo(double latitude) throws Exception {
		// Simulates a GPS fix at the given latitude and drains the main looper, so the recorder's
		// listener has run before the test reads the table.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(-83.0);
		fix.setTime(System.currentTimeMillis());
		shadowOf(locations).simulateLocation(fix);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private void detect(DetectedActivity... activities) {
		// Wraps the activities in an ActivityRecognitionResult under its standard extra key, runs
		// the intent service on it directly, and drains the main looper so the recorder sees the
		// result.
		Intent result = new Intent().putExtra(ActivityRecognitionResult.EXTRA_RESULT, new ActivityRecognitionResult(new ArrayList<>(Arrays.asList(activities))));
		Robolectric.buildService(DetectedActivitiesIntentService.class, result).create().startCommand(0, 1);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private FleetIntegration openFleetScreen(Intent intent) throws Exception {
		FleetIntegration screen = Robolectric.buildActivity(FleetIntegration.class, intent).setup().get();
		// The progress bar is hidden when the screen's checks finish, so callers read the queue
		// text only after that.
		waitFor(() -> screen.findViewById(R.id.checkingProgressBar).getVisibility() == View.GONE);
		return screen;
	}

	@Test
	public void fleetScreenFixesAMissingPushTokenAndThenSendsTheQueue() throws Exception {
		loginAndSync();
		queueLocation();
		FleetIntegration screen = openFleetScreen(new Intent());
		TextView queued = screen.findViewById(R.id.queuedText);
		// With no push token stored after sync, the checks fail and the queue text says the data
		// cannot be sent.
		assertEquals(screen.getString(R.string.DataCannotBeSentWithErrors), queued.getText().toString());

		screen.findViewById(R.id.btnFixIssues).performClick();
		AlertDialog fixing = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.NO_FIREBASE_TOKEN_TITLE), ((TextView) fixing.findViewById(R.id.errorTitle)).getText().toString());
		// The repair button inside the dialog stores the token; its result text is polled because
		// the repair ends asynchronously.
		fixing.findViewById(R.id.btnActualFix).performClick();
		waitFor(() -> screen.getString(R.string.IssueSuccessfullyResolved).equals(((TextView) fixing.findViewById(R.id.resultText)).getText().toString()));

		// Finish closes the dialog and checks again; with nothing left to fix the queue goes out.
		fixing.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> screen.getString(R.string.Alldatasent).equals(queued.getText().toString()));
		// One server row means the single queued entry was sent once.
		assertEquals(1, server.query("SELECT * FROM fleet_location").length());
	}

	@Test
	public void fleetDataStaysQueuedWhenTheFleetApiRefusesTheKey() throws Exception {
		loginAndSync();
		// The stored fleet key is replaced with one the fleet API refuses, and a push token is
		// stored so the token check passes, leaving the key as the only failure.
		TechAnywhereDroid.getDatabase(context).execSQL("UPDATE rmteaccssqry SET rmteaccssqry_dtst_qry = ? WHERE rmteaccssqry_dtst_nme = ?", new String[]{"old-key", "dbfleetkey"});
		TechAnywhereDroid.getDatabase(context).execSQL("INSERT INTO persistent_dictionary VALUES (?, ?)", new String[]{"FirebaseToken", "token-1"});
		queueLocation();
		FleetIntegration screen = openFleetScreen(new Intent());
		TextView queued = screen.findViewById(R.id.queuedText);
		// The not-sent text is formatted with the count 1 for the single queued row, and that
		// row's Sent flag stays 0.
		waitFor(() -> screen.getString(R.string.Xnumberofentriesnotsent, 1).equals(queued.getText().toString()));
		assertEquals("0", value("SELECT Sent FROM dbfleet_location_history"));
	}

	@Test
	public void mostConfidentActivitySteersTheRecorderAndAnUnknownOneStopsIt() throws Exception {
		loginAndSync();
		Robolectric.buildService(TrueGpsService.class).create();
		// Of walking at 40 and in-vehicle at 55, the higher confidence wins, so the stored row
		// holds type 0, which is DetectedActivity.IN_VEHICLE, with confidence 55.
		detect(new DetectedActivity(DetectedActivity.WALKING, 40), new DetectedActivity(DetectedActivity.IN_VEHICLE, 55));
		moveTo(39.9);
		assertEquals("0/55", value("SELECT ActivityType || '/' || ActivityConfidence FROM dbfleet_location_history"));

		// A tilting result stops the recorder, so the fix at 40.2 adds no row and the count stays
		// at 1.
		detect(new DetectedActivity(DetectedActivity.TILTING, 90));
		moveTo(40.2);
		assertEquals("1", value("SELECT COUNT(*) FROM dbfleet_location_history"));
	}

	@Test
	public void stoppedRecorderStoresNoMoreFixes() throws Exception {
		loginAndSync();
		// The service is destroyed before any fix arrives, and the count of 0 shows the later fix
		// was not stored.
		Robolectric.buildService(TrueGpsService.class).create().destroy();
		moveTo(39.9);
		assertEquals("0", value("SELECT COUNT(*) FROM dbfleet_location_history"));
	}

	@Test
	public void workOrderFieldsThatFailToSendAreOfferedAgainAndSentOnRetry() throws Exception {
		loginAndSync();
		Intent intent = new Intent().putExtra("wo_id", "10001").putExtra("siteName", "Franklin Office Park");
		AdditionalWorkOrderFields screen = Robolectric.buildActivity(AdditionalWorkOrderFields.class, intent).setup().get();
		View content = screen.findViewById(android.R.id.content);
		// The form is built asynchronously and its views are found by tag, so the test waits for
		// the left button to exist.
		waitFor(() -> content.findViewWithTag("btnLeft") != null);
		((TextView) content.findViewWithTag("clientWorkOrderUserDefined2")).setText("Call ahead");
		TechAnywhereDroid.setHost("127.0.0.1:1", context);
		// With the host unreachable the save fails, and an alert offers to try again while the
		// screen stays open.
		content.findViewWithTag("btnLeft").performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(false, screen.isFinishing());

		TechAnywhereDroid.setHost("127.0.0.1:" + server.httpPort(), context);
		// The positive button retries against the restored host; the screen then finishes with
		// result code 1, and the server has the field value.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(screen::isFinishing);
		assertEquals(1, shadowOf(screen).getResultCode());
		assertEquals(true, server.query("SELECT * FROM received_message").toString().contains("Call ahead"));
	}

	@Test
	public void failedVisionJobIsCreatedFromItsRetryAction() throws Exception {
		loginAndSync();
		TechAnywhereDroid.setHost("127.0.0.1:1", context);
		// The job is created directly for work order 10003 with its technician row number from
		// wo_list; the failed attempt posts exactly one error notification.
		Information.createVisionJob(context, "10003", value("SELECT WOTechRN FROM wo_list WHERE [Work Order Id] = ?", "10003"), -1, true);
		NotificationManager manager = context.getSystemService(NotificationManager.class);
		waitFor(() -> shadowOf(manager).size() == 1);
		Notification failed = shadowOf(manager).getAllNotifications().get(0);
		assertEquals(context.getString(R.string.CreateVisionNotificationErrorTitle), failed.extras.getString(Notification.EXTRA_TITLE));

		TechAnywhereDroid.setHost("127.0.0.1:" + server.httpPort(), context);
		// The first action's saved intent is a broadcast, so sending it reaches the receiver as
		// tapping RETRY would.
		context.sendBroadcast(shadowOf(failed.actions[0].actionIntent).getSavedIntent());
		waitFor(() -> XOi.getVisionJobIdForWorkOrderId(context, "10003") != null);
	}
}
