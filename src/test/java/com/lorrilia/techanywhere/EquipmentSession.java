package com.lorrilia.techanywhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Test helper for the equipment jobs: a technician after the first start's sync, walking from the
 * open work order's menu to its equipment and on, through the screens' own intents and views.
 */
public abstract class EquipmentSession extends StandInSession {

	/** Login and the first start's full sync, which also brings the parts and flat-rate lists. */
	void firstSync() throws Exception {
		assertTrue(new dbxchangeRequests(context).authenticateTech(techId, password).getSuccessfulLogin());
		TechAnywhereDroid.TechnicianId = techId;
		TechAnywhereDroid.TechnicianPassword = password;
		Sync sync = Robolectric.buildActivity(Sync.class, new Intent().putExtra("type", "full").putExtra("justCreatedDatabase", true)).setup().get();
		waitFor(sync::isFinishing);
	}

	/** The work order's Equipment/Service screen, opened from OpenMain as OpenTab starts it. */
	Equipment equipmentList(String woId) throws Exception {
		firstSync();
		return openList(woId);
	}

	static Equipment openList(String woId) throws Exception {
		String[] wo = {"Date Scheduled", "Time Scheduled", "WOTechRn", "COD", "Site Name"};
		for (int i = 0; i < wo.length; i++)
			wo[i] = value("SELECT [" + wo[i] + "] FROM wo_list WHERE [Work Order Id] = ?", woId);
		Intent start = new Intent().putExtra("wo_id", woId).putExtra("wo_date", wo[0]).putExtra("wo_time", wo[1])
				.putExtra("wo_tech_rn", wo[2]).putExtra("wo_cod", !wo[3].equals("n")).putExtra("siteName", wo[4]);
		OpenMain main = Robolectric.buildActivity(OpenMain.class, start).setup().get();
		main.onWindowFocusChanged(true);
		clickRow(main, 4);
		return (Equipment) started(main);
	}

	/** The menu of the work order's first equipment. */
	EquipmentMain equipmentMenu(String woId) throws Exception {
		Equipment list = equipmentList(woId);
		clickRow(list, 0);
		return (EquipmentMain) started(list);
	}

	/** The screen that the activity started last, built from that intent, with the window focused. */
	static Activity started(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		screen.onWindowFocusChanged(true);
		return screen;
	}

	static Activity row(Activity list, int position) throws Exception {
		clickRow(list, position);
		return started(list);
	}

	/** The edit screen of a new line, from the list's Add button. */
	static Activity add(Activity list) throws Exception {
		list.findViewById(R.id.btnAdd).performClick();
		return started(list);
	}

	static void clickRow(Activity activity, int position) {
		ListView list = activity.findViewById(android.R.id.list);
		shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(position), position, position);
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	static View form(Activity activity) {
		return activity.getWindow().getDecorView();
	}

	static void type(Activity activity, String tag, String text) {
		((EditText) form(activity).findViewWithTag(tag)).setText(text);
	}

	static void answer(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		idle(10);
	}

	/** Picks from MaterialLookup or FlatRateLookup as a user does: types part of a name, taps the first row, answers YES. */
	static void lookUp(Activity edit, String tag, String filter) throws Exception {
		form(edit).findViewWithTag(tag).performClick();
		Intent request = shadowOf(edit).peekNextStartedActivity();
		Activity lookup = started(edit);
		((EditText) lookup.findViewById(R.id.filterValue)).setText(filter);
		idle(600);
		clickRow(lookup, 0);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(lookup.isFinishing());
		shadowOf(edit).receiveResult(request, shadowOf(lookup).getResultCode(), shadowOf(lookup).getResultIntent());
	}

	static void save(Activity edit) {
		form(edit).findViewWithTag("btnLeft").performClick();
		assertTrue(message(), edit.isFinishing());
	}

	/** The messages of one action that the office has received. */
	String received(String action) {
		try {
			return server.query("SELECT message FROM received_message WHERE mssge_actn = '" + action + "'").toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static void assertRows(int rows, String sql, String... args) {
		assertEquals(String.valueOf(rows), value(sql, args));
	}
}
