package com.lorrilia.techanywhere;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.Map;
import java.util.function.BooleanSupplier;

import androidx.core.content.FileProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import standin.StandIn;

/**
 * Test helper for the job tests: the backend stand-in (stubs/server) started on a free port of
 * 127.0.0.1, the device as a user has it after the first start (storage mounted, permissions granted,
 * local database created, host typed in), and {@link #loginAndSync()} for a logged-in, synced app.
 */
public abstract class StandInSession {
	protected StandIn server;
	protected Context context;
	protected String techId, password;

	@Before
	public void startSession() throws Exception {
		context = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
		server = StandIn.start(0, Paths.get("stubs/server/data"), null);
		JSONArray tech = server.query("SELECT tech_id, password FROM technician WHERE fleet_only <> 'y' ORDER BY tech_id").getJSONArray(0);
		techId = tech.getString(0);
		password = tech.getString(1);
		TechAnywhereDroid.TechnicianId = null;
		TechAnywhereDroid.TechnicianPassword = null;
		// a fresh app process: no configs, and no FileProvider roots resolved for another test's storage folder
		TechAnywhereDroid.configs = new JSONObject();
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
		TechAnywhereDroid.connectToDatabase(context);
		TechAnywhereDroid.setDefaultConfigs();
		TechAnywhereDroid.setHost("127.0.0.1:" + server.httpPort(), context);
	}

	@After
	public void stopSession() throws Exception {
		server.stop();
	}

	/** The technician logs in and the full sync runs, as Sync does after Login. */
	protected void loginAndSync() throws Exception {
		assertTrue(new dbxchangeRequests(context).authenticateTech(techId, password).getSuccessfulLogin());
		TechAnywhereDroid.TechnicianId = techId;
		TechAnywhereDroid.TechnicianPassword = password;
		Sync sync = Robolectric.buildActivity(Sync.class, new Intent().putExtra("type", "full")).setup().get();
		waitFor(sync::isFinishing);
	}

	/** Runs the main looper until done holds (background threads post their results there). */
	public static void waitFor(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}

	/** The first column of the first row of a query on the app's local database, or null. */
	public static String value(String sql, String... args) {
		Cursor c = TechAnywhereDroid.getDatabase(RuntimeEnvironment.getApplication()).rawQuery(sql, args);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/** Runs what is due on the main looper. */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses a button of the latest dialog; its listener runs from the main looper. */
	static void press(int button) {
		press(ShadowAlertDialog.getLatestAlertDialog(), button);
	}

	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	/** The showing alert dialog with this title, or null. */
	static AlertDialog dialog(String title) {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
				return (AlertDialog) d;
		return null;
	}

	/** The messages of the alert dialogs showing, a line each. */
	static String shownMessages() {
		StringBuilder all = new StringBuilder();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && !(d instanceof android.app.ProgressDialog) && d.isShowing()) all.append(shadowOf((AlertDialog) d).getMessage()).append('\n');
		}
		return all.toString();
	}

	/** The latest dialog's message, or null when none was shown. */
	static String message() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	/** The texts of view and of the views in it, each followed by a space. */
	static String texts(View view) {
		if (view instanceof TextView) return ((TextView) view).getText() + " ";
		StringBuilder all = new StringBuilder();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
		return all.toString();
	}

	/** view, or the first view of that type in it; null if none. */
	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) return type.cast(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) return found;
		}
		return null;
	}
}
