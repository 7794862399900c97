package com.lorrilia.techanywhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** First start, server address, login prompts, log off and clock in/out. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest extends StandInSession {

	/** Login opened as Sync opens it, with the user's typing and a click on Log In. */
	Login logIn(String user, String pass) {
		// setup() runs the activity through create, start and resume, so its views exist before
		// the fields are filled.
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.edtUser)).setText(user);
		((EditText) login.findViewById(R.id.edtPass)).setText(pass);
		login.findViewById(R.id.btnLogin).performClick();
		// The login completes later, so callers wait on isFinishing or a dialog before checking
		// the outcome.
		return login;
	}

	static String rows(ListView list) {
		// Each adapter item's string form is followed by ';', so a whole list is compared in one
		// assertEquals; an empty list gives "".
		String texts = "";
		for (int i = 0; i < list.getCount(); i++)
			texts += list.getAdapter().getItem(i) + ";";
		return texts;
	}

	@Test
	public void firstStartBuildsTheDatabaseAndReachesLogin() throws Exception {
		// Closing and clearing the static handle and then deleting the file leaves the device as
		// on a first install, so MainMenu has to build the database itself.
		TechAnywhereDroid.database.close();
		TechAnywhereDroid.database = null;
		context.deleteDatabase(SQLiteConnection.DBNAME);

		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		// The start of Sync appears only after work the looper runs, so it is polled for rather
		// than read straight after setup.
		waitFor(() -> shadowOf(menu).peekNextStartedActivity() != null);
		Intent sync = shadowOf(menu).getNextStartedActivity();
		assertEquals(Sync.class.getName(), sync.getComponent().getClassName());
		assertTrue(sync.getBooleanExtra("justCreatedDatabase", false));
		assertEquals("064", value("SELECT value FROM persistent_dictionary WHERE key = 'current_datastore_version'"));
		waitFor(() -> menu.getListView().getCount() > 0);
		// No configs yet: the defaults leave Breaks and Receive Purchase Orders out.
		assertEquals("Manage Work Orders;Time Review;Toolbox;New Work Order;Logoff;", rows(menu.getListView()));

		Sync syncScreen = Robolectric.buildActivity(Sync.class, sync).setup().get();
		// Sync asks for Login with startActivityForResult, and that intent builds the Login
		// screen. On a first start this screen must force a sync, with Cancel disabled and the
		// host row shown.
		Login login = Robolectric.buildActivity(Login.class, shadowOf(syncScreen).getNextStartedActivityForResult().intent).setup().get();
		assertEquals(login.getString(R.string.mustSyncText), ((TextView) login.findViewById(R.id.mustSyncTextView)).getText().toString());
		assertFalse(login.findViewById(R.id.btnCancel).isEnabled());
		assertEquals(View.VISIBLE, login.findViewById(R.id.TableRowURL).getVisibility());
	}

	@Test
	public void anOutdatedDatabaseIsUpgradedAtStart() throws Exception {
		// Dropping a table and stepping the stored version back to 063 imitates an older database;
		// the start must recreate the table and store 064 again.
		TechAnywhereDroid.getDatabase(context).execSQL("DROP TABLE vision_job_list");
		TechAnywhereDroid.getDatabase(context).execSQL("UPDATE persistent_dictionary SET value = '063' WHERE key = 'current_datastore_version'");

		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		waitFor(() -> shadowOf(menu).peekNextStartedActivity() != null);
		assertEquals(Sync.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		assertTrue(TechAnywhereDroid.doesTableExist(context, "vision_job_list"));
		assertEquals("064", value("SELECT value FROM persistent_dictionary WHERE key = 'current_datastore_version'"));
	}

	@Test
	public void hostIsSetInToolboxAndRequiredOnLogin() throws Exception {
		Toolbox toolbox = Robolectric.buildActivity(Toolbox.class).setup().get();
		((EditText) toolbox.findViewById(R.id.edtHost)).setText("office.example:8181");
		toolbox.findViewById(R.id.btnUpdateHost).performClick();
		assertNotNull(dialog(toolbox.getString(R.string.Update)));
		// A host typed with a port but no scheme gives an https path under
		// /dbxchange/TechAnywhere, with the port kept.
		assertEquals("https://office.example:8181/dbxchange/TechAnywhere", TechAnywhereDroid.getDBXchangePath(context));
		// Without a scheme or port: http on 8080; with https and no port: 443.
		TechAnywhereDroid.setHost("office.example", context);
		assertEquals("http://office.example:8080", TechAnywhereDroid.getDBXchangePathForViewing(context));
		TechAnywhereDroid.setHost("https://office.example", context);
		assertEquals("https://office.example:443", TechAnywhereDroid.getDBXchangePathForViewing(context));

		// With an empty host, Login stops with a Host Error, so no password is ever stored.
		TechAnywhereDroid.setHost("", context);
		logIn(techId, password);
		waitFor(() -> dialog("Host Error") != null);
		assertNull(TechAnywhereDroid.TechnicianPassword);
	}

	@Test
	public void aWrongPasswordShowsTheServersMessage() throws Exception {
		logIn(techId, "wrong");
		waitFor(() -> dialog("Login Error") != null);
		assertEquals("Invalid technician id or password.", shadowOf(dialog("Login Error")).getMessage().toString());
		assertNull(TechAnywhereDroid.TechnicianPassword);
	}

	@Test
	public void aFullLoginEndsTheForcedSyncAndANewerVersionOffersTheUpdate() throws Exception {
		Login first = logIn(techId, password);
		waitFor(first::isFinishing);
		// Result code 1 is what Login hands back after a successful full login, and the
		// forced-sync version it records is checked next.
		assertEquals(1, shadowOf(first).getResultCode());
		assertEquals("4.4.064.013", value("SELECT value FROM persistent_dictionary WHERE key = 'last_forced_sync_version'"));

		// After logoff, a newer recommended version is stored as a one-item JSON array, so the
		// next Login shows a Warning that offers the store page.
		TechAnywhereDroid.logoff();
		TechAnywhereDroid.getDatabase(context).execSQL("INSERT INTO rmteaccssqry (rmteaccssqry_dtst_nme, rmteaccssqry_dtst_qry) VALUES (?, ?)",
				new String[]{"recommended_techanywhere_android_version", "[\"4.4.065.001\"]"});
		Login next = Robolectric.buildActivity(Login.class).setup().get();
		// Once a forced sync is recorded, Login hides the host row and enables Cancel.
		assertEquals(View.GONE, next.findViewById(R.id.TableRowURL).getVisibility());
		assertTrue(next.findViewById(R.id.btnCancel).isEnabled());
		press(dialog("Warning"), AlertDialog.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.lorrilia.techanywhere", shadowOf(next).getNextStartedActivity().getDataString());
	}

	@Test
	public void logoffForgetsThePassword() throws Exception {
		loginAndSync();
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		// The New Feature dialog appears only after looper work; ticking its box before OK stores
		// the acknowledgement.
		waitFor(() -> dialog("New Feature") != null);
		((CheckBox) dialog("New Feature").findViewById(R.id.newFeatureCB)).setChecked(true);
		press(dialog("New Feature"), AlertDialog.BUTTON_POSITIVE);
		assertEquals("acknowledged", value("SELECT value FROM persistent_dictionary WHERE key = ?", "feature4927"));
		ListView list = menu.getListView();
		// Logoff is the last row, so the click goes to count - 1.
		assertEquals("Logoff", list.getAdapter().getItem(list.getCount() - 1));
		shadowOf(list).performItemClick(list.getCount() - 1);
		assertNull(TechAnywhereDroid.TechnicianPassword);
		assertTrue(menu.isFinishing());
	}

	@Test
	public void clockInAndOutFromTheMainMenu() throws Exception {
		techId = "TECH2";
		password = "pass2";
		loginAndSync();
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		Button clock = menu.findViewById(R.id.btnActionBar);
		assertEquals("CLOCK IN", clock.getText().toString());
		clock.performClick();
		press(dialog("Please Confirm"), AlertDialog.BUTTON_POSITIVE);
		assertEquals("CLOCK OUT", clock.getText().toString());
		// Clocking in writes a break row that is not yet transmitted.
		assertEquals("Clock in", value("SELECT Description FROM wo_break_list WHERE Transmitted = 'n'"));

		// A second MainMenu still shows CLOCK OUT, so the clocked-in state outlives the first
		// screen.
		Button again = Robolectric.buildActivity(MainMenu.class).setup().get().findViewById(R.id.btnActionBar);
		assertEquals("CLOCK OUT", again.getText().toString());
		again.performClick();
		press(dialog("Please Confirm"), AlertDialog.BUTTON_POSITIVE);
		// RN's milliseconds are unpadded, so RN order is not time order: the rows are told apart by Description
		assertEquals("1", value("SELECT COUNT(*) FROM wo_break_list WHERE Description = 'Clock out' AND Transmitted = 'n'"));
	}
}
