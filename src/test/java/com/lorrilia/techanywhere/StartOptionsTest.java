/*
 * Exercises the Toolbox and Advanced Options screens of a logged-in, synced app. It covers the
 * queue count, the buttons that start Sync, the store page and other screens, sending files to a
 * support FTP, clearing, backing up and restoring the local database, training mode, theme changes
 * and the hidden test options. Most tests go through openAdvancedOptions, click setting rows and
 * buttons, and confirm dialogs with press. They then wait for progress or result dialogs, because
 * long work posts its results to the main looper, before checking the database or the static
 * session fields.
 */
package com.lorrilia.techanywhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIn;

/** The Toolbox and Advanced options rows, logged in and synced, started from the main menu. */
@RunWith(RobolectricTestRunner.class)
public class StartOptionsTest extends StandInSession {

	/** The app as the user has it: logged in, synced, the main menu open (it makes the storage folders). */
	private AdvancedOptions openAdvancedOptions() throws Exception {
		// The order matters: MainMenu needs the synced login, and AdvancedOptions needs the
		// folders that MainMenu makes.
		loginAndSync();
		Robolectric.buildActivity(MainMenu.class).setup();
		return Robolectric.buildActivity(AdvancedOptions.class).setup().get();
	}

	/**
	 * Assumes the latest dialog is the progress dialog opened by the last click; the cast throws
	 * otherwise, and the wait ends when that dialog is dismissed.
	 */
	private static void waitForProgress() throws Exception {
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		waitFor(() -> !progress.isShowing());
	}

	@Test
	public void toolboxRowsCountTheQueueAndOpenSyncStoreAndOptions() throws Exception {
		loginAndSync();
		// One row in the status queue, which Toolbox must show as the count "1".
		TechAnywhereDroid.getDatabase(context).execSQL("INSERT INTO message_queue (QueueName) VALUES (?)", new String[]{"status"});
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		// The row at position 4 starts Toolbox, and the intent it starts is used to build that
		// screen.
		shadowOf(menu.getListView()).performItemClick(4);
		Toolbox toolbox = Robolectric.buildActivity(Toolbox.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		assertEquals("1", ((TextView) toolbox.findViewById(R.id.tvStatusCount)).getText().toString());

		((CheckBox) toolbox.findViewById(R.id.cbFlatRate)).setChecked(true);
		toolbox.findViewById(R.id.btnSync).performClick();
		Intent sync = shadowOf(toolbox).getNextStartedActivity();
		assertEquals(Sync.class.getName(), sync.getComponent().getClassName());
		assertTrue(sync.getBooleanExtra("retrieveFlatRates", false));
		toolbox.findViewById(R.id.btnUpdate).performClick();
		assertTrue(shadowOf(toolbox).getNextStartedActivity().getDataString().startsWith("market://details"));
		shadowOf(toolbox).clickMenuItem(R.id.menuToolboxPrivacyPolicy);
		assertEquals("https://www.company.example/privacy-policy/", shadowOf(toolbox).getNextStartedActivity().getDataString());
		toolbox.findViewById(R.id.btnAdvancedOptions).performClick();
		assertEquals(AdvancedOptions.class.getName(), shadowOf(toolbox).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void sendFilesUploadsTheDatabaseAndLogsToSupport() throws Exception {
		Path work = Files.createTempDirectory("vendor");
		// The company's support FTP, which the app reaches on port 21 of configFTPHost.
		StandIn vendor = StandIn.start(0, Paths.get("stubs/server/data"), work, 21);
		try {
			AdvancedOptions options = openAdvancedOptions();
			// With timestamping on, logMessage writes to the timestamping log, which gives the Log
			// option a file to send.
			TechAnywhereDroid.configs.put("log_timestamping", true);
			TechAnywhereDroid.logMessage(TechAnywhereDroid.timestampingLogFile, "status changed");
			options.findViewById(R.id.settingSendFiles).performClick();
			((CheckBox) options.findViewById(R.id.settingDBCB)).setChecked(true);
			((CheckBox) options.findViewById(R.id.settingLogCB)).setChecked(true);
			options.findViewById(R.id.btnSettingsSend).performClick();
			waitForProgress();
			// The uploaded names are joined into one string and checked by substrings ending in
			// the technician id and the file extension.
			try (Stream<Path> files = Files.list(work.resolve("vendor/Android_Uploads"))) {
				String names = files.map(Path::toString).reduce("", String::concat);
				assertTrue(names, names.contains("][100][" + techId + "].db"));
				assertTrue(names, names.contains(" timestamping.txt][100][" + techId + "].txt"));
			}
		} finally {
			vendor.stop();
		}
	}

	@Test
	public void clearDatabasesEmptiesTheLocalData() throws Exception {
		AdvancedOptions options = openAdvancedOptions();
		options.findViewById(R.id.settingClearData).performClick();
		((CheckBox) options.findViewById(R.id.settingDatabasesCB)).setChecked(true);
		options.findViewById(R.id.btnSettingsClear).performClick();
		// Clearing asks first: OK starts it, and Success is shown when it is done, after which the
		// work orders are gone and the password is forgotten.
		press(dialog("Warning"), AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> dialog("Success") != null);
		assertEquals("0", value("SELECT COUNT(*) FROM wo_list"));
		assertNull(TechAnywhereDroid.TechnicianPassword);
	}

	@Test
	public void trainingModeShowsOnLoginAndAThemeChangeRestartsTheScreens() throws Exception {
		AdvancedOptions options = openAdvancedOptions();
		// Records a forced-sync version, as a full login would, before Login is built after
		// logoff.
		TechAnywhereDroid.getDatabase(context).execSQL("INSERT INTO persistent_dictionary VALUES (?, ?)", new String[]{"last_forced_sync_version", "4.4.064.013"});
		((CheckBox) options.findViewById(R.id.settingTrainingCB)).setChecked(true);
		// Turning training mode on asks for confirmation before it takes effect.
		press(dialog("Please Confirm"), AlertDialog.BUTTON_POSITIVE);
		TechAnywhereDroid.logoff();
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		assertTrue(((TextView) login.findViewById(R.id.mustSyncTextView)).getText().toString().startsWith("You are currently in training mode"));

		Toolbox toolbox = Robolectric.buildActivity(Toolbox.class).setup().get();
		((Spinner) options.findViewById(R.id.themeSpinner)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		// The theme change restarts AdvancedOptions; the restarted screen, built from that intent,
		// sets a result when Back is pressed.
		AdvancedOptions restarted = Robolectric.buildActivity(AdvancedOptions.class, shadowOf(options).getNextStartedActivity()).setup().get();
		restarted.onBackPressed();
		// Toolbox receives that result as if it had started AdvancedOptions, then finishes and
		// starts itself again under the new theme.
		shadowOf(toolbox).receiveResult(new Intent(toolbox, AdvancedOptions.class), shadowOf(restarted).getResultCode(), null);
		assertEquals(R.style.dark, TechAnywhereDroid.getTheme(context));
		assertTrue(toolbox.isFinishing());
		assertEquals(Toolbox.class.getName(), shadowOf(toolbox).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backupThenRestoreBringsTheDatabaseBack() throws Exception {
		AdvancedOptions options = openAdvancedOptions();
		// Counted before the backup so the restore can be compared with it, kept as the query's
		// string.
		String workOrders = value("SELECT COUNT(*) FROM wo_list");
		options.findViewById(R.id.settingsUpdateData).performClick();
		options.findViewById(R.id.btnBackupDatabase).performClick();
		waitForProgress();
		// Emptying wo_list means only a restore can bring the count back.
		TechAnywhereDroid.getDatabase(context).execSQL("DELETE FROM wo_list");

		options.findViewById(R.id.btnRestoreDatabase).performClick();
		waitFor(() -> dialog("Database Backups") != null);
		ListView backups = (ListView) shadowOf(dialog("Database Backups")).getView();
		// There is exactly one backup, the one just made.
		assertEquals(1, backups.getCount());
		shadowOf(backups).performItemClick(0);
		press(dialog("Please Confirm"), AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> dialog("Success") != null);
		assertEquals(workOrders, value("SELECT COUNT(*) FROM wo_list"));
	}

	@Test
	public void backupRefusedByTheFtpLoginSaysSo() throws Exception {
		AdvancedOptions options = openAdvancedOptions();
		TechAnywhereDroid.configs.put("configDBExchangeFTPPassword", "expired");
		options.findViewById(R.id.settingsUpdateData).performClick();
		options.findViewById(R.id.btnBackupDatabase).performClick();
		waitFor(() -> dialog("Error") != null);
		assertEquals("Database backup failed.", String.valueOf(shadowOf(dialog("Error")).getMessage()));
	}

	@Test
	public void twentyMenuOpensUnlockTheTestOptionsWithTheFirebaseTopics() throws Exception {
		AdvancedOptions options = openAdvancedOptions();
		assertEquals(View.GONE, options.findViewById(R.id.debugOptionsLayout).getVisibility());
		// Each call counts one menu opening; after twenty, debug mode is on and stored in
		// persistent_dictionary.
		for (int i = 0; i < 20; i++)
			options.onMenuOpened(0, null);
		assertEquals(View.VISIBLE, options.findViewById(R.id.debugOptionsLayout).getVisibility());
		assertEquals("true", value("SELECT value FROM persistent_dictionary WHERE key = 'debugMode'"));
		View topics = options.findViewById(R.id.btnFirebaseTopics);
		// The topics button becomes visible only after further looper work, so it is waited for.
		waitFor(() -> topics.getVisibility() == View.VISIBLE);
		topics.performClick();
		ListView list = shadowOf(dialog("Subscribed Firebase Topics")).getView().findViewById(R.id.firebaseTopicListView);
		assertEquals("100", list.getAdapter().getItem(0));
	}
}
