/*
 * Tests that drive the time sheet, breaks, new-work-order and web-log screens in Robolectric,
 * opening most of them from a MainMenu row through fromMainMenu and clickRow. Most tests start
 * with loginAndSync. They seed rows into the app database with execSQL, then build each screen
 * from the intent that the previous screen started, found through the activity shadow. Results are
 * checked in three places: on adapters, toasts and dialogs; in the local tables through value; and
 * in the server's tables through server.query. Where a calling screen needs a child's result, the
 * child's result code and intent are handed back with receiveResult.
 */
package com.lorrilia.techanywhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Time review, breaks and new work orders, each started from its MainMenu row against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TimeAndNewWoJobsTest extends StandInSession {
	/**
	 * Today as yyyy-MM-dd in the US locale, the form of the Date column that seeded rows and
	 * expected strings use, so seeded lines fall on a day the screens show.
	 */
	private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());

	@Test
	public void timeSheetShowsThePeriodsLaborAndSendsIt() throws Exception {
		loginAndSync();
		// One untransmitted labor line (Transmitted 'n', RN 777) of 2.5 hours for today in period
		// P2, inserted before TimeSheet is built so its load sees it.
		TechAnywhereDroid.getDatabase(context).execSQL("INSERT INTO wo_labor_list ([Work Order Id], [Technician Id], [Equipment Id], Hours, [Labor Type Id],"
				+ " [Pay Type Id], Description, [Period Id], Date, Transmitted, RN) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				new String[]{"10004", techId, "AHU-1", "2.5", "REG", "HOURLY", "Fan motor", "P2", TODAY, "n", "777"});
		TimeSheet sheet = Robolectric.buildActivity(TimeSheet.class, fromMainMenu("Time Review")).setup().get();
		waitFor(() -> sheet.getExpandableListAdapter() != null);
		ExpandableListAdapter days = sheet.getExpandableListAdapter();
		// The sheet groups labor into seven day rows, and the test expects today at group index 3,
		// labelled with the day's total, here TODAY followed by "   2.5 hrs".
		assertEquals(7, days.getGroupCount());
		assertEquals(TODAY + "   2.5 hrs", days.getGroup(3));
		// The child is a String[]: site name, work order, hours, labor type and pay type; the
		// equipment and description columns of the seeded row are not part of it.
		assertEquals("Dublin Dental|10004|2.5|REG|HOURLY", String.join("|", (String[]) days.getChild(3, 0)));
		// The payroll total is shown with two decimals, so the 2.5 hours seeded above reads "2.50
		// hrs".
		assertEquals("2.50 hrs", ((TextView) sheet.findViewById(R.id.payrollTotal)).getText().toString());

		// Tapping the day's line starts LaborEdit for a result, carrying the line's RN as
		// labor_rn.
		days.getChildView(3, 0, true, null, sheet.getExpandableListView()).performClick();
		Intent edit = shadowOf(sheet).getNextStartedActivityForResult().intent;
		assertEquals(LaborEdit.class.getName(), edit.getComponent().getClassName());
		assertEquals("777", edit.getStringExtra("labor_rn"));
		// LaborEdit is only checked to set up from that intent; no result is fed back to the
		// sheet.
		Robolectric.buildActivity(LaborEdit.class, edit).setup();

		// Submit sends the period's labor; the button is disabled while sending, so its coming
		// back enabled marks the end of the send.
		sheet.findViewById(R.id.btnSubmitLabor).performClick();
		waitFor(() -> sheet.findViewById(R.id.btnSubmitLabor).isEnabled());
		assertEquals("2.5", server.query("SELECT Hours FROM wo_labor_list WHERE RN = '777'").getJSONArray(0).getString(0));
		// The local row is marked transmitted once the server holds it.
		assertEquals("y", value("SELECT Transmitted FROM wo_labor_list WHERE RN = '777'"));
	}

	@Test
	public void timeSheetLaborSwitchedToOtherEquipmentAddsLaborForTheTech() throws Exception {
		loginAndSync();
		// Two one-hour lines for the same work order on two pieces of equipment, RN 781 and 782.
		for (String[] line : new String[][]{{"AHU-1", "781"}, {"WH-1", "782"}})
			TechAnywhereDroid.getDatabase(context).execSQL("INSERT INTO wo_labor_list ([Work Order Id], [Technician Id], [Equipment Id], Hours, [Labor Type Id], [Pay Type Id], Date, Transmitted, RN)"
					+ " VALUES ('10004', ?, ?, '1', 'REG', 'HOURLY', ?, 'n', ?)", new String[]{techId, line[0], TODAY, line[1]});
		TimeSheet sheet = Robolectric.buildActivity(TimeSheet.class, fromMainMenu("Time Review")).setup().get();
		waitFor(() -> sheet.getExpandableListAdapter() != null);
		// Group 3 is today; tapping its first line opens the Labor screen, which
		// EquipmentSession.started picks up.
		sheet.getExpandableListAdapter().getChildView(3, 0, true, null, sheet.getExpandableListView()).performClick();
		Labor labor = (Labor) EquipmentSession.started(sheet);
		((Spinner) labor.findViewById(R.id.headingSpinner)).setSelection(1);
		idle();
		assertTrue(labor.isFinishing());
		// FLAG_ACTIVITY_FORWARD_RESULT makes the new screen answer the TimeSheet directly, since
		// the first Labor is finishing.
		assertTrue((shadowOf(labor).peekNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
		Labor other = (Labor) EquipmentSession.started(labor);
		// Adding and saving in the second screen makes one new WH-1 line; excluding RN 782 leaves
		// only that new row in the count.
		EquipmentSession.save(EquipmentSession.add(other));
		assertEquals("1", value("SELECT COUNT(*) FROM wo_labor_list WHERE [Equipment Id] = 'WH-1' AND RN != '782'"));
		// The requirement row of the work order assigned as WOTechRn 5004 is expected to end its
		// Labor value with "|" after the save.
		assertTrue(value("SELECT Labor FROM wo_requirement_list WHERE WOTechRn = '5004'").endsWith("|"));
	}

	@Test
	public void timeSheetLinesOfClosedWorkOrdersAndEmptyDaysOpenNothing() throws Exception {
		loginAndSync();
		// an hour left on work order 10005, which the office has completed since
		TechAnywhereDroid.getDatabase(context).execSQL("INSERT INTO wo_labor_list ([Work Order Id], [Technician Id], Hours, [Labor Type Id], [Pay Type Id], Date, RN)"
				+ " VALUES ('10005', ?, '1', 'REG', 'HOURLY', ?, '778')", new String[]{techId, TODAY});
		// Work order 10005 was synced as completed, so its labor line is read-only on the sheet.
		TimeSheet sheet = Robolectric.buildActivity(TimeSheet.class, fromMainMenu("Time Review")).setup().get();
		waitFor(() -> sheet.getExpandableListAdapter() != null);
		sheet.getExpandableListAdapter().getChildView(3, 0, true, null, sheet.getExpandableListView()).performClick();
		// Group 3 child 0 is the 10005 line, refused with a toast instead of opening an editor.
		assertEquals(sheet.getString(R.string.WorkOrderClosedAndCannotEditLabor), ShadowToast.getTextOfLatestToast());
		// Group 0 is a day with no labor; its child row only reports that.
		sheet.getExpandableListAdapter().getChildView(0, 0, true, null, sheet.getExpandableListView()).performClick();
		assertEquals(sheet.getString(R.string.NoLaborForDate), ShadowToast.getTextOfLatestToast());
		// Neither tap may start a screen.
		assertNull(shadowOf(sheet).getNextStartedActivity());
	}

	@Test
	public void aBreakIsRecordedAndSent() throws Exception {
		loginAndSync();
		Breaks breaks = Robolectric.buildActivity(Breaks.class, fromMainMenu("Breaks")).setup().get();
		// A 10:00 to 10:30 break, entered through the two time pickers.
		BreaksEdit edit = addBreak(breaks, 10, 0, 10, 30);
		((EditText) edit.getWindow().getDecorView().findViewWithTag("desc")).setText("Lunch");
		// btnLeft saves the break and closes the editor.
		edit.getWindow().getDecorView().findViewWithTag("btnLeft").performClick();
		assertTrue(edit.isFinishing());
		// The list reloads when the window regains focus, so the test triggers that by hand after
		// the editor closes.
		breaks.onWindowFocusChanged(true);
		// The list shows times in 12-hour form ("10:00 AM - 10:30 AM"), while the server receives
		// them as 24-hour HH:mm below.
		assertEquals(techId + "|" + TODAY + "|10:00 AM - 10:30 AM|Lunch", String.join("|", (String[]) breaks.getListAdapter().getItem(0)));

		// Upload disables its button while sending; it is enabled again when done.
		breaks.findViewById(R.id.btnUploadBreaks).performClick();
		waitFor(() -> breaks.findViewById(R.id.btnUploadBreaks).isEnabled());
		// The server row carries period P2 and the 24-hour start and stop times.
		assertEquals("[[\"P2\",\"" + TODAY + "\",\"10:00\",\"10:30\",\"Lunch\"]]",
				server.query("SELECT PeriodId, Date, StartTime, StopTime, Description FROM wo_break_list WHERE TechnicianId = ?", techId).toString());
		assertEquals("y", value("SELECT Transmitted FROM wo_break_list"));
	}

	@Test
	public void breakTimesAreCheckedAndSentBreaksAreKept() throws Exception {
		loginAndSync();
		Breaks breaks = Robolectric.buildActivity(Breaks.class, fromMainMenu("Breaks")).setup().get();
		breaks.findViewById(R.id.btnAdd).performClick();
		// The editor is built without picking any times.
		BreaksEdit edit = Robolectric.buildActivity(BreaksEdit.class, shadowOf(breaks).getNextStartedActivityForResult().intent).setup().get();
		edit.getWindow().getDecorView().findViewWithTag("btnLeft").performClick();
		// With no stop time, saving is refused with this message.
		assertEquals("Please enter a stop time.", message());

		// Start 12:30 and stop 00:15: the stop falls before the start on the same day, so it is
		// rejected.
		edit = addBreak(breaks, 12, 30, 0, 15);
		edit.getWindow().getDecorView().findViewWithTag("btnLeft").performClick();
		assertEquals("Stop time must be after start time.", message());
		// Neither refused entry reached the table.
		assertEquals("0", value("SELECT COUNT(*) FROM wo_break_list"));

		// A break already transmitted ('y', RN 5), inserted by position: technician, period, date,
		// start, stop, description, transmitted, RN.
		TechAnywhereDroid.getDatabase(context).execSQL("INSERT INTO wo_break_list VALUES (?, 'P2', ?, '12:00', '12:30', 'Lunch', 'y', '5')", new String[]{techId, TODAY});
		breaks.onWindowFocusChanged(true);
		// A long press on row 0 asks to delete that break; a transmitted entry is refused and
		// stays in the table.
		breaks.getListView().getOnItemLongClickListener().onItemLongClick(breaks.getListView(), null, 0, 0);
		assertEquals("This break entry cannot be deleted because the entry has already been transmitted.",
				message());
		assertEquals("1", value("SELECT COUNT(*) FROM wo_break_list"));
	}

	@Test
	public void newWorkOrderForAFoundSiteIsSubmittedAndListed() throws Exception {
		loginAndSync();
		NewWO find = Robolectric.buildActivity(NewWO.class, fromMainMenu("New Work Order")).setup().get();
		((EditText) find.findViewById(R.id.siteId)).setText("S-100");
		// Searching site id S-100 is expected to return exactly one site row.
		find.findViewById(R.id.btnFindSite).performClick();
		waitFor(() -> find.getListAdapter().getCount() == 1);
		// Tapping the site starts NewWOMain for a result; on setup it loads the site into
		// site_info_temp, which the test waits for.
		NewWOMain main = Robolectric.buildActivity(NewWOMain.class, clickRow(find, 0)).setup().get();
		waitFor(() -> "S-100".equals(value("SELECT SiteId FROM site_info_temp")));
		// NewWOMain refreshes its rows on focus.
		main.onWindowFocusChanged(true);

		// Row 1 is the work-order info form; its overlay is hidden once the form has loaded.
		NewWOInfo info = Robolectric.buildActivity(NewWOInfo.class, clickRow(main, 1)).setup().get();
		View form = info.getWindow().getDecorView();
		waitFor(() -> info.findViewById(R.id.overlay).getVisibility() == View.GONE);
		// The equipment button starts NewWOEquip for a result.
		form.findViewWithTag("equipId").performClick();
		Intent equipIntent = shadowOf(info).getNextStartedActivityForResult().intent;
		NewWOEquip equip = Robolectric.buildActivity(NewWOEquip.class, equipIntent).setup().get();
		clickRow(equip, 0);
		waitFor(equip::isFinishing);
		// The picker's result is handed back by hand, after which the button shows the chosen
		// equipment id.
		shadowOf(info).receiveResult(equipIntent, shadowOf(equip).getResultCode(), shadowOf(equip).getResultIntent());
		assertEquals("RTU-1", ((Button) form.findViewWithTag("equipId")).getText().toString());
		((Spinner) form.findViewWithTag("workCode")).setSelection(1);
		((EditText) form.findViewWithTag("caller")).setText("Pat Moore");
		// The date picker's positive button accepts the date it opened with.
		form.findViewWithTag("dateScheduled").performClick();
		((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs work posted to the main looper by the dialog click before the next pick.
		shadowOf(Looper.getMainLooper()).idle();
		// 14:00 here is what the server query later matches as '14:00'.
		pickTime(form, "timeScheduled", 14, 0);
		form.findViewWithTag("btnLeft").performClick();
		waitFor(info::isFinishing);
		main.onWindowFocusChanged(true);

		WorkRequested requested = Robolectric.buildActivity(WorkRequested.class, clickRow(main, 2)).setup().get();
		((EditText) requested.findViewById(R.id.workRequested)).append("Unit short cycling");
		// The server later shows "Repair a unit" on the first line of the work requested and the
		// typed text after a newline.
		requested.findViewById(R.id.btnWorkRequestedSave).performClick();
		main.onWindowFocusChanged(true);

		ClosingCallScripts scripts = Robolectric.buildActivity(ClosingCallScripts.class, clickRow(main, 3)).setup().get();
		// Every touchable view in the scripts' content is treated as an answer field and filled
		// with "Yes".
		for (View field : scripts.findViewById(R.id.content).getTouchables())
			((EditText) field).setText("Yes");
		scripts.findViewById(R.id.btnSave).performClick();
		main.onWindowFocusChanged(true);

		// Row 4 submits the new work order; the success message comes in a dialog titled with the
		// NewWOInfo string.
		clickRow(main, 4);
		waitFor(() -> shownMessages().contains(main.getString(R.string.NewWorkOrderSuccessfullySubmittedToSAMProMessage)));
		press(dialog(main.getString(R.string.NewWOInfo)), DialogInterface.BUTTON_POSITIVE);
		// After confirming, NewWOMain reports result code 99 to its caller.
		assertEquals(99, shadowOf(main).getResultCode());
		// The new order's id is read from the server by its work requested text, work code REPAIR
		// and 14:00 time.
		String id = server.query("SELECT \"Work Order Id\" FROM wo_list WHERE \"Work Requested\" = ? AND \"Work Code\" = 'REPAIR'"
				+ " AND \"Time Scheduled\" = '14:00'", "Repair a unit\nUnit short cycling").getJSONArray(0).getString(0);
		// A full sync brings the order back to the device, unacknowledged and with the site's
		// name.
		Sync sync = Robolectric.buildActivity(Sync.class, new Intent().putExtra("type", "full")).setup().get();
		waitFor(sync::isFinishing);
		assertEquals("Franklin Office Park|unacknowledged", value("SELECT [Site Name] || '|' || Status FROM wo_list WHERE [Work Order Id] = ?", id));
	}

	/** A phrase id typed near the 1200-character limit of the work requested expands as far as the limit allows. */
	@Test
	public void workRequestedPhraseNearTheLengthLimitIsCutThere() throws Exception {
		// A phrase row: id 'nh', short text, long text and the 'TA.WR' scope.
		TechAnywhereDroid.getDatabase(context).execSQL("INSERT INTO static_common_phrase_list VALUES ('nh', 'No heat', 'No heat in the building', 'TA.WR')");
		// Built without login, only an rn extra of "1".
		WorkRequested requested = Robolectric.buildActivity(WorkRequested.class, new Intent().putExtra("rn", "1")).setup().get();
		EditText text = requested.findViewById(R.id.workRequested);
		// Typing a newline after the phrase id expands it: 1190 x's plus a space leave 9 of 1200
		// characters, so "No heat" is cut to "No heat i" and the newline is not kept.
		text.append("x".repeat(1190) + " nh\n");
		assertEquals("x".repeat(1190) + " No heat i", text.getText().toString());
	}

	@Test
	public void siteSearchesWithoutMatchOrOnCreditHoldGoNoFurther() throws Exception {
		loginAndSync();
		NewWO find = Robolectric.buildActivity(NewWO.class, fromMainMenu("New Work Order")).setup().get();
		((EditText) find.findViewById(R.id.siteId)).setText("No such site");
		find.findViewById(R.id.btnFindSite).performClick();
		// No list row appears; a Nositesfound message is shown instead.
		waitFor(() -> shownMessages().contains(find.getString(R.string.Nositesfound)));

		find.onBackPressed();
		((EditText) find.findViewById(R.id.siteId)).setText("S-300");
		find.findViewById(R.id.btnFindSite).performClick();
		waitFor(() -> find.getListAdapter().getCount() == 1);
		// S-300 is on credit hold: tapping it starts no screen for a result, and the credit-hold
		// message is shown.
		assertNull(clickRow(find, 0));
		assertEquals(find.getString(R.string.NoWorkOrderWithCreditHold), message());
	}

	@Test
	public void creatingAnUnfinishedWorkOrderListsWhatIsMissingAndSendsNothing() throws Exception {
		loginAndSync();
		// NewWOMain is started directly with site S-200 as its extra, without the search screen.
		NewWOMain main = Robolectric.buildActivity(NewWOMain.class, new Intent().putExtra("siteId", "S-200")).setup().get();
		waitFor(() -> "S-200".equals(value("SELECT SiteId FROM site_info_temp")));
		main.onWindowFocusChanged(true);
		// Submitting with nothing filled in gathers every missing item into one message.
		clickRow(main, 4);
		String errors = message();
		for (int missing : new int[]{R.string.PONumberRequiredForWorkOrderForSite, R.string.OriginalCallerMustBeFilledOut, R.string.DateScheduledMustBeFilledOut,
				R.string.MustSelectPieceOfEquipment, R.string.BlankWorkCodeCannotBeSelected, R.string.WorkRequestedMayNotBeBlank})
			assertTrue(errors, errors.contains("-" + main.getString(missing)));
		// The refused order never reached the server as a NewWOs message.
		assertEquals(0, server.query("SELECT * FROM received_message WHERE mssge_actn = 'NewWOs'").length());
	}

	@Test
	public void aWebLogStagesItsSiteEquipmentAndAnswers() throws Exception {
		// logged out, a cancelled login closes the search
		WebLogSearch loggedOut = Robolectric.buildActivity(WebLogSearch.class).setup().get();
		// Logged out, WebLogSearch starts Login for a result as it sets up.
		Intent toLogin = shadowOf(loggedOut).getNextStartedActivityForResult().intent;
		Login login = Robolectric.buildActivity(Login.class, toLogin).setup().get();
		login.findViewById(R.id.btnCancel).performClick();
		// The cancel's result code comes back with no data intent, and the search finishes.
		shadowOf(loggedOut).receiveResult(toLogin, shadowOf(login).getResultCode(), null);
		assertTrue(loggedOut.isFinishing());

		loginAndSync();
		NewWO find = Robolectric.buildActivity(NewWO.class, fromMainMenu("New Work Order")).setup().get();
		find.findViewById(R.id.btnSearchWebLogs).performClick();
		// After login, the search is opened from NewWO's web-log button.
		WebLogSearch logs = Robolectric.buildActivity(WebLogSearch.class, shadowOf(find).getNextStartedActivityForResult().intent).setup().get();
		waitFor(() -> logs.getListAdapter() != null);
		// A row joins the log id, site name, date with time, and the description.
		assertEquals("WL-1|Franklin Office Park|" + TODAY + " 07:45|No heat in lobby", String.join("|", (String[]) logs.getListAdapter().getItem(0)));
		logs.getListView().performItemClick(logs.getListAdapter().getView(0, null, logs.getListView()), 0, 0);
		// Tapping a log stages its data and then starts NewWOMain for a result, which may come
		// after the click returns.
		waitFor(() -> shadowOf(logs).peekNextStartedActivityForResult() != null);
		assertEquals("S-100", shadowOf(logs).getNextStartedActivityForResult().intent.getStringExtra("siteId"));
		// The staged wo_new_call row, looked up with RN equal to the TODAY string, holds the log's
		// work requested, equipment and log id.
		assertEquals("No heat in lobby|RTU-1|WL-1", value("SELECT WorkRequested || '|' || EquipmentId || '|' || WebLogId FROM wo_new_call WHERE RN = ?", TODAY));
		// The log's call-script answer is staged under the 'NEW WO' work order id.
		assertEquals("Yes", value("SELECT Response FROM wo_call_script_list WHERE [Work Order Id] = 'NEW WO' AND Question = 'Is the thermostat on?'"));
	}

	/** Logs in from MainMenu's list: the screen that the row labelled label starts. */
	private Intent fromMainMenu(String label) {
		// A fresh MainMenu is built for each call; after loginAndSync the row leads straight into
		// the named screen.
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		// Rows are scanned from 0 until the adapter item equals label.
		int row = 0;
		while (!label.equals(menu.getListAdapter().getItem(row)))
			row++;
		return clickRow(menu, row);
	}

	/** Taps a list row; the screen that it starts for a result, if any. */
	private static Intent clickRow(android.app.ListActivity screen, int row) {
		ListView rows = screen.getListView();
		// Position and id are both passed as row.
		rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
		// Pops the plain started intent too, so this tap's start does not linger for a later
		// getNextStartedActivity check.
		shadowOf(screen).getNextStartedActivity();
		org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		// null when the tap started nothing for a result, as with a site on credit hold.
		return started == null ? null : started.intent;
	}

	/**
	 * Taps Add, builds the BreaksEdit it started, and sets start and stop through the pickers; the
	 * caller does the save.
	 */
	private static BreaksEdit addBreak(Breaks breaks, int startHour, int startMinute, int stopHour, int stopMinute) {
		breaks.findViewById(R.id.btnAdd).performClick();
		BreaksEdit edit = Robolectric.buildActivity(BreaksEdit.class, shadowOf(breaks).getNextStartedActivityForResult().intent).setup().get();
		pickTime(edit.getWindow().getDecorView(), "startTime", startHour, startMinute);
		pickTime(edit.getWindow().getDecorView(), "stopTime", stopHour, stopMinute);
		return edit;
	}

	private static void pickTime(View form, String tag, int hour, int minute) {
		// Tapping the time field opens a TimePickerDialog, taken as the latest dialog.
		form.findViewWithTag(tag).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// The time is set on the picker before its positive button applies it to the field.
		picker.updateTime(hour, minute);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}
}
