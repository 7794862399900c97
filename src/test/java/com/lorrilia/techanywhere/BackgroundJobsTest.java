/*
 * Drives whole background flows under Robolectric against the server held by StandInSession. The
 * flows are a fleet-only login routed to fleet integration, GPS fixes stored locally and sent to
 * the fleet API, a push message turned into a notification, failed uploads and work-order field
 * sends retried from their notifications, and the vision and Marketplace hand-offs. Failures are
 * produced by pointing a host at an address that refuses connections, then restoring the real host
 * before the retry. Helpers find notifications by title, run the upload and retry services on the
 * intents the app saved, and read work-order extras from the local database, while waitFor polls
 * until asynchronous work lands.
 */
package com.lorrilia.techanywhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.EditText;
import android.widget.TextView;

import com.lorrilia.helpers.XOi;

import com.google.firebase.messaging.RemoteMessage;
import com.lorrilia.database.Collateral;
import com.lorrilia.firebase.NewDBFirebaseId;
import com.lorrilia.services.FtpUploadService;
import com.lorrilia.services.RetryService;
import com.lorrilia.services.TrueGpsService;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/** The background jobs: fleet tracking, push messages, retried sends and the XOi and Marketplace links. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest extends StandInSession {

	/**
	 * The Robolectric application, used both for system services and for reading back which
	 * activities and services the app started.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** The fleet-only account as the stand-in seeds it. */
	private void useDriver() throws Exception {
		// Reads the fleet-only technician's id and then that id's password from the server's
		// technician table into the inherited techId and password fields, which the login steps
		// then type or send.
		techId = server.query("SELECT tech_id FROM technician WHERE fleet_only = 'y'").getJSONArray(0).getString(0);
		password = server.query("SELECT password FROM technician WHERE tech_id = ?", techId).getJSONArray(0).getString(0);
	}

	/**
	 * Scans every notification posted so far and returns the first whose title extra equals the
	 * given title, or null when none does; tests use the null result to wait for a notification to
	 * appear or vanish.
	 */
	private Notification notification(String title) {
		for (Notification n : shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getAllNotifications())
			if (title.equals(n.extras.getString(Notification.EXTRA_TITLE)))
				return n;
		return null;
	}

	/**
	 * Follows the real start-up chain: the main menu starts Sync for a result, Sync starts Login,
	 * and each result is fed back by hand, since Robolectric does not deliver results between
	 * activities by itself.
	 */
	@Test
	public void fleetOnlyAccountLogsInToFleetIntegrationAlone() throws Exception {
		useDriver();
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		// The menu's request for Sync may not be made yet when setup returns, so the test polls
		// for it before taking it.
		waitFor(() -> shadowOf(menu).peekNextStartedActivityForResult() != null);
		IntentForResult toSync = shadowOf(menu).getNextStartedActivityForResult();
		Sync sync = Robolectric.buildActivity(Sync.class, toSync.intent).setup().get();
		Intent toLogin = shadowOf(sync).getNextStartedActivityForResult().intent;
		Login login = Robolectric.buildActivity(Login.class, toLogin).setup().get();
		((EditText) login.findViewById(R.id.edtUser)).setText(techId);
		((EditText) login.findViewById(R.id.edtPass)).setText(password);
		login.findViewById(R.id.btnLogin).performClick();
		// Login finishes only after the server accepts the credentials, so its result code is read
		// only once it is finishing.
		waitFor(login::isFinishing);
		// Results travel back in the reverse order of the starts, Login's to Sync and then Sync's
		// to the menu, and the menu's next step follows from that last result.
		shadowOf(sync).receiveResult(toLogin, shadowOf(login).getResultCode(), null);
		shadowOf(menu).receiveResult(toSync.intent, shadowOf(sync).getResultCode(), null);

		// A fleet-only login ends the menu, opens FleetIntegration with dbFleetOnly set, starts
		// the GPS service, schedules exactly one job and stores the flag as the text true.
		assertTrue(menu.isFinishing());
		Intent fleet = shadowOf(menu).getNextStartedActivity();
		assertEquals(FleetIntegration.class.getName(), fleet.getComponent().getClassName());
		assertTrue(fleet.getBooleanExtra("dbFleetOnly", false));
		assertEquals(TrueGpsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(1, ((JobScheduler) app.getSystemService(JobScheduler.class)).getAllPendingJobs().size());
		assertEquals("true", value("SELECT value FROM persistent_dictionary WHERE key = ?", Login.DBFLEET_ONLY_PERSISTENT_KEY));
	}

	@Test
	public void recordedLocationsReachTheFleetApiAndTheScreenShowsThemSent() throws Exception {
		useDriver();
		// Authenticating directly and setting the static password sets up the session without
		// going through the login screens.
		assertTrue(new dbxchangeRequests(context).authenticateTech(techId, password).getSuccessfulLogin());
		TechAnywhereDroid.TechnicianPassword = password;
		LocationManager locations = app.getSystemService(LocationManager.class);
		// GPS is switched on before the recorder service is created, so the simulated fix below
		// arrives through an enabled provider.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Robolectric.buildService(TrueGpsService.class).create();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.96);
		fix.setLongitude(-83.0);
		// setSpeed takes metres per second; 10 m/s is about 22.37 miles per hour, the figure the
		// fleet API row is expected to hold.
		fix.setSpeed(10);
		fix.setTime(System.currentTimeMillis());
		shadowOf(locations).simulateLocation(fix);
		// The stored row starts with Sent as 0, queued but not yet sent; polling waits for the
		// service to write it.
		waitFor(() -> "0".equals(value("SELECT Sent FROM dbfleet_location_history")));

		// The fleet screen stores the push token, passes its checks and sends what is queued.
		FleetIntegration screen = Robolectric.buildActivity(FleetIntegration.class, new Intent().putExtra("dbFleetOnly", true)).setup().get();
		TextView queued = screen.findViewById(R.id.queuedText);
		// The label's text is the only sign that the send has finished, so only after it reads
		// Alldatasent are the local Sent flag and the server row checked.
		waitFor(() -> screen.getString(R.string.Alldatasent).equals(queued.getText().toString()));
		assertEquals("1", value("SELECT Sent FROM dbfleet_location_history"));
		assertEquals(View.GONE, screen.findViewById(R.id.btnFixIssues).getVisibility());
		// LEFT(Speed, 5) trims the stored speed so the comparison does not depend on extra decimal
		// places.
		assertEquals("[[\"303\",\"39.96\",\"22.37\"]]", server.query("SELECT TechRn, Latitude, LEFT(Speed, 5) FROM fleet_location").toString());
	}

	@Test
	public void officePushMessageBecomesANotification() {
		// The service is built directly and its handler called, as Firebase would call it on
		// delivery of a data message.
		NewDBFirebaseId service = Robolectric.buildService(NewDBFirebaseId.class).create().get();
		// The data map carries action, title and message; the title becomes the notification title
		// that notification() looks up, and the message its big text.
		service.onMessageReceived(new RemoteMessage(Map.of("action", "show_message", "title", "Office", "message", "Call the office before noon.")));
		assertEquals("Call the office before noon.", notification("Office").extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		// Only show_message is shown; a message without that action is dropped.
		service.onMessageReceived(new RemoteMessage(Map.of("title", "Silent")));
		// Counting every notification, not only by title, shows that the second message posted
		// nothing.
		assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());
	}

	/** Runs the upload service on the start request that the app sent last. */
	private void runUploadService() throws Exception {
		// The app starts FtpUploadService by intent, which Robolectric only records, so the test
		// waits for that intent and then creates and starts the service on it itself, with flags 0
		// and start id 1.
		waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		Robolectric.buildService(FtpUploadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
	}

	@Test
	public void failedUploadIsRetriedFromItsNotification() throws Exception {
		loginAndSync();
		String wo = "10004";
		// The photo is written into the collateral folder on external storage, and both tables
		// point at it: wo_collateral_list for the list entry with RN C1, and collateral_uploads
		// for the pending upload.
		File photo = new File(Environment.getExternalStorageDirectory(), "lorrilia/TechAnywhere/Collateral/wo10004-photo.jpg");
		photo.getParentFile().mkdirs();
		Files.write(photo.toPath(), "a photo of the air handler".getBytes());
		TechAnywhereDroid.getDatabase(context).execSQL("INSERT INTO wo_collateral_list ([Work Order Id], File, [Collateral Description], RN) VALUES (?, ?, ?, ?)",
				new String[]{wo, photo.getName(), "Air handler", "C1"});
		TechAnywhereDroid.getDatabase(context).execSQL("INSERT INTO collateral_uploads (WorkOrderId, File) VALUES (?, ?)", new String[]{wo, photo.getName()});

		// The first send meets a dead connection.
		String ftpHost = TechAnywhereDroid.configs.getString("configDBExchangeFTPHost");
		// configs is shared static state, so the real host is kept and put back before the retry;
		// otherwise the retry would meet the same refused connection.
		TechAnywhereDroid.configs.put("configDBExchangeFTPHost", "127.0.0.1:1");
		DocumentUploads.sendFileNow(context, wo, photo.getName(), "C1");
		runUploadService();
		// The results notification is posted once the service gives up, so its arrival is polled.
		waitFor(() -> notification("WO#" + wo + " Upload Results") != null);
		Notification failed = notification("WO#" + wo + " Upload Results");
		// The big text counts the failed attempts: one failed send gives 1.
		assertEquals("1 failed attempt(s).", failed.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

		// Its notification opens the results, where the user retries the file.
		TechAnywhereDroid.configs.put("configDBExchangeFTPHost", ftpHost);
		// The notification's content intent is a PendingIntent; the intent saved in it is what a
		// tap would start, so building the activity on it opens the results as the user would.
		FtpUploadResults results = Robolectric.buildActivity(FtpUploadResults.class, shadowOf(failed.contentIntent).getSavedIntent()).setup().get();
		ListView list = results.findViewById(R.id.listView);
		// Clicking the first row asks whether to retry that file, and the positive button confirms
		// it, which starts the upload service again.
		list.performItemClick(null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		runUploadService();
		// The adapter's Collateral item is polled until it reports uploaded; then the pending row
		// in collateral_uploads must be gone, which value reports as null.
		waitFor(() -> ((Collateral) list.getAdapter().getItem(0)).isUploaded());
		assertEquals(null, value("SELECT File FROM collateral_uploads"));
	}

	/** Taps the notification's action of that title, as RetryService receives it. */
	private void tap(Notification notification, String action) {
		// Only actions whose title matches are run: each one's PendingIntent holds the
		// RetryService start intent, which is delivered by starting the service directly; a title
		// not found among the actions runs nothing.
		for (Notification.Action a : notification.actions)
			if (a.title.toString().equals(action))
				Robolectric.buildService(RetryService.class, shadowOf(a.actionIntent).getSavedIntent()).create().startCommand(0, 1);
	}

	@Test
	public void failedWorkOrderFieldsAreResentFromTheirNotification() throws Exception {
		loginAndSync();
		// The memory data pairs the heading wrkordr_usr1 with the value Gate code 4411 under the
		// update keys, and build then writes the message to the local queue.
		MessageBuilder fields = new MessageBuilder();
		fields.setMemoryData(new JSONArray().put(new JSONObject().put("heading_key", "update_wo_usr_headings").put("value_key", "update_wo_usr_list")
				.put("headings", new JSONArray().put("wrkordr_usr1")).put("values", new JSONArray().put(new JSONArray().put("Gate code 4411")))));
		fields.build(8, context);
		// Every send now goes to a host that refuses connections, so the first retry is sure to
		// fail.
		TechAnywhereDroid.setHost("127.0.0.1:1", context);
		AdditionalWorkOrderFields.buildFailedNotification(context, 77);

		// Retried while the office can't be reached: the failure stands, with its RETRY again.
		tap(notification("Error saving additional work order data."), "RETRY");
		// Both conditions are needed, the resending notification gone and the error one back, so
		// the failed retry has fully ended before the host is restored.
		waitFor(() -> notification("Resending additional work order data...") == null && notification("Error saving additional work order data.") != null);
		TechAnywhereDroid.setHost("127.0.0.1:" + server.httpPort(), context);
		tap(notification("Error saving additional work order data."), "RETRY");
		// After the successful retry the queued row is removed and the server's received messages
		// hold the field value.
		waitFor(() -> notification("Additional work order data successfully sent.") != null);
		assertEquals(null, value("SELECT RN FROM message_queue"));
		assertTrue(server.query("SELECT * FROM received_message").toString().contains("Gate code 4411"));
	}

	/** The work order's extras, as OpenMain hands them to its tabs. */
	private Intent workOrder(String wo) {
		// Reads the scheduled date and time of the work order from the local wo_list, so the
		// screen sees the same values as when opened from the list.
		return new Intent().putExtra("wo_id", wo).putExtra("wo_date", value("SELECT [Date Scheduled] FROM wo_list WHERE [Work Order Id] = ?", wo))
				.putExtra("wo_time", value("SELECT [Time Scheduled] FROM wo_list WHERE [Work Order Id] = ?", wo));
	}

	@Test
	public void visionJobIsCreatedOnTheStandInAndItsLinkOpensTheXOiApp() throws Exception {
		loginAndSync();
		// Turns on the deep-link integration in the shared configuration, so the action bar's link
		// button creates and opens vision jobs.
		TechAnywhereDroid.configs.put("configEnableDeeplinkXOiIntegration", true);
		String wo = "10003";
		Intent intent = workOrder(wo).putExtra("siteName", "Dublin Dental").putExtra("unacknowledged", false);
		Information information = Robolectric.buildActivity(Information.class, intent).setup().get();
		// With no job yet for the work order, the first click asks to create one; the positive
		// button confirms, and the job id is stored locally once the server answers, hence the
		// poll.
		information.getActionBar().getCustomView().findViewById(R.id.btnXOiLink).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> XOi.getVisionJobIdForWorkOrderId(context, wo) != null);
		// The id stored locally must equal the server's vision_job_list row for the same work
		// order.
		assertEquals(server.query("SELECT VisionJobId FROM vision_job_list WHERE \"Work Order Id\" = ?", wo).getJSONArray(0).getString(0),
				XOi.getVisionJobIdForWorkOrderId(context, wo));

		// Without the XOi app the link offers it; once it is installed, the link opens it on that job.
		information.getActionBar().getCustomView().findViewById(R.id.btnXOiLink).performClick();
		// While nothing handles the xoi-vision scheme, the second click shows the not-installed
		// message instead of opening anything.
		assertEquals(information.getString(R.string.VisionNotInstalled), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		android.content.ComponentName xoiApp = new android.content.ComponentName("io.xoi.vision", "io.xoi.vision.Main");
		IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
		links.addDataScheme("xoi-vision");
		// Registering an activity with a VIEW filter for the xoi-vision scheme lets the package
		// manager resolve the link, so the third click starts it.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(xoiApp);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(xoiApp, links);
		information.getActionBar().getCustomView().findViewById(R.id.btnXOiLink).performClick();
		Uri opened = shadowOf(information).getNextStartedActivity().getData();
		assertEquals("xoi-vision", opened.getScheme());
		// The payload query parameter is JSON holding the vision job id and the work order number.
		JSONObject payload = new JSONObject(opened.getQueryParameter("payload"));
		assertEquals(XOi.getVisionJobIdForWorkOrderId(context, wo), payload.getString("jobId"));
		assertEquals(wo, payload.getString("workOrderNumber"));
	}

	@Test
	public void marketplaceIntentCarriesTheEquipment() throws Exception {
		loginAndSync();
		// Marketplace is reached only with this config set.
		TechAnywhereDroid.configs.put("configEnableMarketplace", true);
		String wo = "10004";
		// The equip_id extra picks the equipment, and its name and serial number come from the
		// synced data for AHU-1.
		WorkPerformed screen = Robolectric.buildActivity(WorkPerformed.class, workOrder(wo).putExtra("equip_id", "AHU-1")).setup().get();
		((EditText) screen.findViewById(R.id.newWork)).setText("Replaced the blower motor bearings.");
		screen.findViewById(R.id.btnStartMarketplace).performClick();

		Intent marketplace = shadowOf(screen).getNextStartedActivity();
		assertEquals("com.daynnite.marketplace.activity.WorkOrder", marketplace.getComponent().getClassName());
		assertEquals("AHU-1", marketplace.getStringExtra("EquipmentId"));
		assertEquals("Air handler", marketplace.getStringExtra("EquipmentName"));
		assertEquals("LN4004", marketplace.getStringExtra("SerialNum"));
		assertEquals(wo, marketplace.getStringExtra("WorkOrderId"));
		// Only the start is compared, so anything the screen appends after the typed text does not
		// matter.
		assertTrue(marketplace.getStringExtra("WorkPerformed").startsWith("Replaced the blower motor bearings."));
	}
}
