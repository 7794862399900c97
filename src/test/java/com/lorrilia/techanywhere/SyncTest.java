package com.lorrilia.techanywhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyncTest extends StandInSession {

	static int count(String sql) {
		// value returns the first column as a string; COUNT(*) always returns one row, so there is
		// always a number to parse.
		return Integer.parseInt(value(sql));
	}

	private void queueStatusChange() {
		// Writes one untransmitted status change for this session's technician; the tests below
		// expect quickSync to queue it under 'status' and send it.
		TechAnywhereDroid.getDatabase(RuntimeEnvironment.getApplication()).execSQL("INSERT INTO wo_status_change_list ([Work Order Id], [Technician Id], [Date Scheduled], [Old Status], Status, Transmitted, DateTimeChanged, RN)"
				+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?)", new String[]{"WO-1", techId, "2026-01-05", "open", "travel", "n", "2026-01-05 08:00:00:00", "1"});
	}

	@Test
	public void syncLogsInAndFillsTheWorkOrderList() throws Exception {
		// the office lists one schedule twice
		server.query("SELECT * FROM FINAL TABLE (INSERT INTO wo_list SELECT * FROM wo_list WHERE \"Work Order Id\" = '10001')");
		Sync sync = Robolectric.buildActivity(Sync.class, new Intent().putExtra("type", "full").putExtra("showLaunchMessage", true)).setup().get();
		Intent loginIntent = shadowOf(sync).getNextStartedActivityForResult().intent;
		assertEquals(Login.class.getName(), loginIntent.getComponent().getClassName());

		Login login = Robolectric.buildActivity(Login.class, loginIntent).setup().get();
		((EditText) login.findViewById(R.id.edtHost)).setText("127.0.0.1:" + server.httpPort());
		((EditText) login.findViewById(R.id.edtUser)).setText(techId);
		((EditText) login.findViewById(R.id.edtPass)).setText(password);
		login.findViewById(R.id.btnLogin).performClick();
		waitFor(login::isFinishing);

		// Hands Login's result code to Sync as its activity result, which lets the sync go on.
		shadowOf(sync).receiveResult(loginIntent, shadowOf(login).getResultCode(), null);
		waitFor(sync::isFinishing);
		assertEquals(1, shadowOf(sync).getResultCode());
		assertTrue(count("SELECT COUNT(*) FROM wo_list") > 0);
		// The schedule the server sends twice is stored only once.
		assertEquals(1, count("SELECT COUNT(*) FROM wo_list WHERE [Work Order Id] = '10001'"));
		assertTrue(count("SELECT COUNT(*) FROM rmteaccssqry WHERE rmteaccssqry_dtst_nme = 'config'") == 1);
	}

	@Test
	public void quickSyncSendsAQueuedStatusChange() throws Exception {
		// Authenticates directly and sets the session fields, so quickSync has a logged-in
		// technician without any Sync screen.
		TechAnywhereDroid.setHost("127.0.0.1:" + server.httpPort(), RuntimeEnvironment.getApplication());
		assertTrue(new dbxchangeRequests(RuntimeEnvironment.getApplication()).authenticateTech(techId, password).getSuccessfulLogin());
		TechAnywhereDroid.TechnicianId = techId;
		TechAnywhereDroid.TechnicianPassword = password;
		queueStatusChange();

		Sync.quickSync(Robolectric.buildActivity(Activity.class).setup().get(), new int[]{0}, 0, null, null);
		// An empty queue after quickSync, together with the server's received_message row, shows
		// the message was sent.
		assertEquals(0, count("SELECT COUNT(*) FROM message_queue"));
		assertTrue(server.query("SELECT * FROM received_message").toString().contains("StatusChanges"));
	}

	@Test
	public void quickSyncWithoutPasswordKeepsTheMessageAndAsksForLogin() throws Exception {
		queueStatusChange();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// No password is held in this session, so quickSync keeps the message queued and starts
		// Login for a result.
		Sync.quickSync(activity, new int[]{0}, 0, null, null);

		assertEquals(1, count("SELECT COUNT(*) FROM message_queue WHERE QueueName = 'status'"));
		org.robolectric.shadows.ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Login.class.getName(), login.intent.getComponent().getClassName());
		// quickSync asks for Login with request code 2.
		assertEquals(2, login.requestCode);
	}

	@Test
	public void fleetOnlyLoginIsPassedBack() throws Exception {
		Sync sync = Robolectric.buildActivity(Sync.class).setup().get();
		// The Login result is faked with the fleet-only code; Sync finishes and passes the same
		// code back.
		shadowOf(sync).receiveResult(shadowOf(sync).getNextStartedActivityForResult().intent, Login.DBFLEET_LOGIN_RESULT, null);
		assertTrue(sync.isFinishing());
		assertEquals(Login.DBFLEET_LOGIN_RESULT, shadowOf(sync).getResultCode());
	}
}
