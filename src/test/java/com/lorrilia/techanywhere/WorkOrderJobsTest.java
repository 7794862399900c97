/*
 * Tests that drive the work-order screens in Robolectric: the tabs, OpenMain's status spinner and
 * menu, Information, signatures, site history, call scripts, notes and extra fields. SiteGeocoder
 * resolves every address name to SITE, or 0.1 degree north of it for names containing "Elm"; at()
 * sets the device's GPS fix, and together they decide distance checks and mileage. Screens are
 * built from workOrder, whose extras are read from wo_list after loginAndSync. Status tests chain
 * pick calls, with minutesLater between them backdating the newest status change so the elapsed
 * time becomes labor. Results are checked in the local tables through value and on the server
 * through server.query or office.
 */
package com.lorrilia.techanywhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentTabHost;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The work-order jobs, from the tabs and OpenMain's menu, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WorkOrderJobsTest.SiteGeocoder.class)
public class WorkOrderJobsTest extends StandInSession {

	/** The device's geocoder: every site address is at SITE (Robolectric's has no name look-up). */
	@Implements(Geocoder.class)
	public static class SiteGeocoder {
		/**
		 * Replaces Geocoder.getFromLocationName; max is ignored and exactly one Address is
		 * returned.
		 */
		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			Address site = new Address(Locale.US);
			// The technician's home (12 Elm St) lies 0.1 degree, about 6.9 miles, north of the sites.
			site.setLatitude(SITE[0] + (name.contains("Elm") ? 0.1 : 0));
			site.setLongitude(SITE[1]);
			return Arrays.asList(site);
		}
	}

	/**
	 * Latitude at index 0, longitude at index 1.
	 */
	static final double[] SITE = {39.96, -83.0};

	/** The device's location fix. */
	void at(double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		// The fix is stamped with the current time before the LocationManager shadow delivers it.
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
	}

	/**
	 * Renders each adapter row through texts and ends each with a newline, so tests can match row
	 * order with a regex.
	 */
	static String rows(ListView list) {
		StringBuilder all = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) all.append(texts(list.getAdapter().getView(i, null, list))).append('\n');
		return all.toString();
	}

	static void click(ListView list, int position) {
		// Position and id are both passed as position.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** Whether the stand-in's answer to sql holds text. */
	boolean office(String sql, String text) {
		// The checked exception of server.query becomes an AssertionError, so office can be used
		// inside waitFor lambdas.
		try {
			return server.query(sql).toString().contains(text);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The extras that the Open tab hands OpenMain, and OpenMain hands its pages. */
	Intent workOrder(Class<?> screen, String id) {
		// Each value is read from the synced wo_list row; the tech RN is put under both wo_tech_rn
		// and woTechRn with the same value.
		return new Intent(context, screen).putExtra("wo_id", id).putExtra("wo_date", value("SELECT [Date Scheduled] FROM wo_list WHERE [Work Order Id] = ?", id))
				.putExtra("wo_time", value("SELECT [Time Scheduled] FROM wo_list WHERE [Work Order Id] = ?", id))
				.putExtra("wo_tech_rn", value("SELECT WOTechRn FROM wo_list WHERE [Work Order Id] = ?", id))
				.putExtra("woTechRn", value("SELECT WOTechRn FROM wo_list WHERE [Work Order Id] = ?", id))
				.putExtra("siteName", value("SELECT [Site Name] FROM wo_list WHERE [Work Order Id] = ?", id));
	}

	/** Picks a status in OpenMain's spinner and waits until the work order has it. */
	static void pick(OpenMain screen, String status) throws Exception {
		Spinner spinner = screen.findViewById(R.id.statusSpinner);
		// Every item equal to status is selected, so with duplicates the last match wins.
		for (int i = 0; i < spinner.getCount(); i++) {
			if (spinner.getItemAtPosition(i).equals(status)) spinner.setSelection(i);
		}
		// The wait ends when the newest change (highest numeric RN) has the status, or as soon as
		// any message is shown, so a refused change returns without failing here.
		waitFor(() -> status.equals(value("SELECT Status FROM wo_status_change_list ORDER BY CAST(RN AS INTEGER) DESC")) || !shownMessages().isEmpty());
	}

	/** Moves the last status change back by the given minutes, as if that much time had passed. */
	static void minutesLater(int minutes) {
		// For 90 minutes: now minus 5,400,000 ms, formatted like DateTimeChanged; 60000L keeps the
		// product in long arithmetic.
		String then = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.getDefault()).format(new Date(System.currentTimeMillis() - minutes * 60000L));
		// Only the row with the highest numeric RN is moved back.
		TechAnywhereDroid.getDatabase(org.robolectric.RuntimeEnvironment.getApplication()).execSQL(
				"UPDATE wo_status_change_list SET DateTimeChanged = ? WHERE RN = (SELECT MAX(CAST(RN AS INTEGER)) FROM wo_status_change_list)", new String[]{then});
	}

	/** Logged in, onsite changes checked, the other work orders paused, at the site, on 10002's menu. */
	OpenMain checkedAtTheSite() throws Exception {
		loginAndSync();
		TechAnywhereDroid.configs.put("configCheckOnsiteChanges", true);
		// Onsite checks allow one work order underway, so any other travel or onsite order is
		// paused first.
		TechAnywhereDroid.getDatabase(context).execSQL("UPDATE wo_list SET Status = 'paused' WHERE Status IN ('travel', 'onsite')");
		// The fix is put at the site so the distance check passes.
		at(SITE[0], SITE[1]);
		return Robolectric.buildActivity(OpenMain.class, workOrder(OpenMain.class, "10002")).setup().get();
	}

	@Test
	public void tabsListTheWorkOrdersAndAcknowledgingOneMovesItToOpen() throws Exception {
		loginAndSync();
		at(SITE[0], SITE[1]);
		WorkOrderTabs tabs = Robolectric.buildActivity(WorkOrderTabs.class).setup().get();
		ListView dispatched = tabs.getSupportFragmentManager().findFragmentByTag("Dispatched").getView().findViewById(android.R.id.list);
		// Only 10001 is dispatched in the synced data.
		assertEquals(1, dispatched.getAdapter().getCount());
		assertTrue(rows(dispatched).contains("10001"));

		click(dispatched, 0);
		// Tapping the row starts Information for a result.
		Intent shown = shadowOf(tabs).getNextStartedActivityForResult().intent;
		Information information = Robolectric.buildActivity(Information.class, shown).setup().get();
		information.findViewById(R.id.btnAcknowledge).performClick();
		// Acknowledging sends a StatusChanges message to the server.
		waitFor(() -> office("SELECT mssge_actn FROM received_message", "StatusChanges"));
		assertEquals("waiting service", value("SELECT Status FROM wo_list WHERE [Work Order Id] = '10001'"));
		// The change records the fix, concatenated from the doubles as "39.96,-83.0".
		assertEquals(SITE[0] + "," + SITE[1], value("SELECT Latitude || ',' || Longitude FROM wo_status_change_list"));

		FragmentTabHost host = tabs.findViewById(android.R.id.tabhost);
		host.setCurrentTab(1);
		idle();
		// The tab refreshes in onActivityResult, called by hand since Information was never
		// finished into it.
		tabs.onActivityResult(1, 0, null);
		ListView open = tabs.getSupportFragmentManager().findFragmentByTag("Open").getView().findViewById(android.R.id.list);
		assertTrue(rows(open).contains("10001"));
		// The acknowledged 10001 joins 10002 on the Open tab; 10005, completed, does not.
		assertTrue(rows(open).contains("10002") && !rows(open).contains("10005"));
	}

	@Test
	public void travelThenOnsiteRecordsTheChangesAndTheTravelLabor() throws Exception {
		OpenMain screen = checkedAtTheSite();
		pick(screen, "travel");
		// Ninety minutes of travel before going onsite.
		minutesLater(90);
		pick(screen, "onsite");
		// The change to onsite is awaited on the server before the local checks.
		waitFor(() -> office("SELECT Status FROM wo_list WHERE \"Work Order Id\" = '10002'", "onsite"));

		assertEquals("onsite", value("SELECT Status FROM wo_list WHERE [Work Order Id] = '10002'"));
		// Summed and distinct: the app splits labor at midnight into a row for each day.
		assertEquals("TRAVEL 1.5", value("SELECT GROUP_CONCAT(DISTINCT [Labor Type Id]) || ' ' || ROUND(SUM(Hours), 1) FROM wo_labor_list WHERE [Work Order Id] = '10002'"));
		// Only travel labor reached the server for this work order.
		assertEquals("[[\"TRAVEL\"]]", server.query("SELECT DISTINCT \"Labor Type Id\" FROM wo_labor_list WHERE \"Work Order Id\" = '10002'").toString());
	}

	@Test
	public void statusHistoryShowsEachChangeAndTheTimeBetween() throws Exception {
		loginAndSync();
		at(SITE[0], SITE[1]);
		OpenMain screen = Robolectric.buildActivity(OpenMain.class, workOrder(OpenMain.class, "10002")).setup().get();
		pick(screen, "travel");
		minutesLater(90);
		pick(screen, "onsite");
		// The history dialog lists each change with the time to the next one.
		screen.findViewById(R.id.btnStatusHistory).performClick();
		String history = texts(shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getView());
		// Ninety minutes shows as "1 hr 30 min - 1.50 hrs", as hours and minutes and as decimal
		// hours.
		assertTrue(history, history.contains("travel") && history.contains("onsite") && history.contains("(1 hr 30 min - 1.50 hrs)"));
	}

	@Test
	public void reschedulingStatusSendsTheNewScheduleToTheOffice() throws Exception {
		loginAndSync();
		// With "paused" treated as rescheduled, picking it asks for a new date and time.
		TechAnywhereDroid.configs.put("configStatusTreatAsRescheduled", "paused");
		at(SITE[0], SITE[1]);
		OpenMain screen = Robolectric.buildActivity(OpenMain.class, workOrder(OpenMain.class, "10002")).setup().get();
		pick(screen, "paused");
		waitFor(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().equals("Reschedule Work Order"));
		AlertDialog reschedule = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		reschedule.findViewById(R.id.btnDate).performClick();
		// Accepts the date picker as opened; the time picker below is accepted the same way.
		press(DialogInterface.BUTTON_POSITIVE);
		reschedule.findViewById(R.id.btnTime).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		// The chosen date as the dialog's button shows it, compared with what the server stores.
		String date = ((TextView) reschedule.findViewById(R.id.btnDate)).getText().toString();
		reschedule.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// OK sends a Reschedule message; the server sets the new date and returns the order to
		// unacknowledged.
		waitFor(() -> office("SELECT mssge_actn FROM received_message", "Reschedule"));
		waitFor(() -> !reschedule.isShowing());
		assertEquals(date, server.query("SELECT \"Date Scheduled\" FROM wo_list WHERE \"Work Order Id\" = '10002' AND Status = 'unacknowledged'").getJSONArray(0).getString(0));
	}

	@Test
	public void informationShowsTheDetailsCallsTheSiteGivesDirectionsAndEditsComments() throws Exception {
		loginAndSync();
		Information screen = Robolectric.buildActivity(Information.class, workOrder(Information.class, "10001").putExtra("unacknowledged", false)).setup().get();
		String shown = texts(screen.getWindow().getDecorView());
		assertTrue(shown, shown.contains("Pat Moore") && shown.contains("RTU-2 blowing warm air") && shown.contains("PO-881"));

		// A resolver entry for ACTION_DIAL gives the phone tap an activity to start.
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_DIAL), new android.content.pm.ResolveInfo());
		screen.findViewById(R.id.phone).performClick();
		// The dial intent carries the site phone as a tel: URI.
		assertEquals("tel:614-555-0100", shadowOf(screen).getNextStartedActivity().getData().toString());
		screen.findViewById(R.id.GPSButton).performClick();
		// The directions intent leaves the start address empty and URL-encodes the site address as
		// the destination.
		assertEquals("http://maps.google.com/maps?saddr=&daddr=1+Main+St+Columbus%2C+OH+43215", shadowOf(screen).getNextStartedActivity().getData().toString());

		screen.findViewById(R.id.btnEditWOComments).performClick();
		// The edit dialog may show after the click returns, so its title is awaited.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "Edit WO Comments".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		EditText comments = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.editDialogField);
		assertEquals("Check in at the front desk", comments.getText().toString());
		comments.setText("Use the loading dock");
		press(DialogInterface.BUTTON_POSITIVE);
		// The edited comments are sent to the server's wo_list row.
		waitFor(() -> office("SELECT WOComments FROM wo_list WHERE \"Work Order Id\" = '10001'", "Use the loading dock"));
	}

	@Test
	public void completedTabOpensTheSignaturesOfTheWorkOrder() throws Exception {
		loginAndSync();
		// What a signed-off work order leaves behind: its status and the signature.
		TechAnywhereDroid.getDatabase(context).execSQL("UPDATE wo_list SET Status = 'completed', DateCompleted = [Date Scheduled] WHERE [Work Order Id] = '10004'");
		TechAnywhereDroid.getDatabase(context).execSQL("INSERT INTO wo_signature_list VALUES ('10004', '2026-01-05 16:00', 'sig', 'Lee', 'Park', 'n', '77')");
		// Two documents are listed, but only the receipt is written to disk below.
		TechAnywhereDroid.getDatabase(context).execSQL("INSERT INTO wo_collateral_list ([Work Order Id], File, RN) VALUES ('10004', '10004_photo.jpg', '76'), ('10004', '10004_receipt.pdf', '77')");
		// The receipt's file sits under Collateral in a folder named after the file.
		File receipt = new File(Environment.getExternalStorageDirectory(), "lorrilia/TechAnywhere/Collateral/10004_receipt/10004_receipt.pdf");
		receipt.getParentFile().mkdirs();
		Files.write(receipt.toPath(), "the receipt".getBytes());

		WorkOrderTabs tabs = Robolectric.buildActivity(WorkOrderTabs.class).setup().get();
		((FragmentTabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTab(2);
		idle();
		ListView completed = tabs.getSupportFragmentManager().findFragmentByTag("Completed").getView().findViewById(android.R.id.list);
		// The completed 10004 is the only row.
		assertEquals(1, completed.getAdapter().getCount());
		click(completed, 0);
		Intent signatures = shadowOf(tabs).getNextStartedActivityForResult().intent;
		// Tapping it starts the signature list for a result.
		SignatureList list = Robolectric.buildActivity(SignatureList.class, signatures).setup().get();
		list.onWindowFocusChanged(true);
		assertTrue(rows(list.getListView()).contains("Lee"));
		click(list.getListView(), 0);
		// Tapping a signature asks what to do with its file; the negative button e-mails it.
		assertTrue(shownMessages().contains(context.getString(R.string.PleaseActionForFile)));
		press(DialogInterface.BUTTON_NEGATIVE);
		// The e-mail intent is wrapped in a chooser under EXTRA_INTENT.
		Intent email = shadowOf(list).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, email.getAction());
		// The stream holds only the receipt's FileProvider URI, the one file on disk.
		assertEquals(Arrays.asList(FileProvider.getUriForFile(context, context.getPackageName() + ".provider", receipt)), email.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

		// The receipt removed on the Documents screen leaves its signature without a file: View shows nothing, the e-mail goes without it.
		TechAnywhereDroid.getDatabase(context).execSQL("DELETE FROM wo_collateral_list WHERE RN = '77'");
		click(list.getListView(), 0);
		// The positive button is View; with no file it starts nothing.
		press(DialogInterface.BUTTON_POSITIVE);
		click(list.getListView(), 0);
		press(DialogInterface.BUTTON_NEGATIVE);
		email = shadowOf(list).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
		// With the receipt's row gone, the e-mail carries no attachment.
		assertTrue(email.getParcelableArrayListExtra(Intent.EXTRA_STREAM).isEmpty());
	}

	@Test
	public void siteHistoryListsTheSitesWorkOrdersAndOpensOne() throws Exception {
		loginAndSync();
		// Two status rows 90 minutes apart, travel then onsite.
		TechAnywhereDroid.getDatabase(context).execSQL("INSERT INTO wo_status_change_list ([Work Order Id], Status, DateTimeChanged, TimeZone, DST)"
				+ " VALUES ('10002', 'travel', '2026-01-05 08:00', -5, 0), ('10002', 'onsite', '2026-01-05 09:30', -5, 0)");
		Information information = Robolectric.buildActivity(Information.class, workOrder(Information.class, "10002").putExtra("unacknowledged", false)).setup().get();
		information.findViewById(R.id.btnWorkOrderHistory).performClick();
		String log = texts(shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getView());
		// The same elapsed-time text as OpenMain's status history.
		assertTrue(log, log.contains("travel") && log.contains("onsite") && log.contains("(1 hr 30 min - 1.50 hrs)"));
		information.findViewById(R.id.btnSiteHistory).performClick();
		SiteHistoryList history = Robolectric.buildActivity(SiteHistoryList.class, shadowOf(information).getNextStartedActivityForResult().intent).setup().get();
		waitFor(() -> history.getListView().getAdapter() != null && history.getListView().getAdapter().getCount() > 0);
		String shown = rows(history.getListView());
		// Site history lists 10005 but not 10003.
		assertTrue(shown, shown.contains("10005") && !shown.contains("10003"));
		// Row 2 opens the equipment summary of that work order.
		click(history.getListView(), 2);
		SummaryEquip summary = Robolectric.buildActivity(SummaryEquip.class, shadowOf(history).getNextStartedActivityForResult().intent).setup().get();
		waitFor(() -> texts(summary.getWindow().getDecorView()).contains("Thermostat blank"));
		assertTrue(texts(summary.getWindow().getDecorView()).contains("10005 Recommendation\nReplace thermostat"));
		// The tall summary style lays each field out with its label, as in "Equipment Name Rooftop
		// unit 1 ".
		TechAnywhereDroid.configs.put("configSummaryScreenStyle", "tall");
		SummaryEquip old = Robolectric.buildActivity(SummaryEquip.class, summary.getIntent()).setup().get();
		waitFor(() -> texts(old.getWindow().getDecorView()).contains("Equipment Name Rooftop unit 1 "));
	}

	@Test
	public void additionalFieldsAreReadFromTheOfficeAndSaved() throws Exception {
		loginAndSync();
		OpenMain menu = Robolectric.buildActivity(OpenMain.class, workOrder(OpenMain.class, "10001")).setup().get();
		// Menu row 1 opens the additional fields for a result.
		click(menu.getListView(), 1);
		AdditionalWorkOrderFields screen = Robolectric.buildActivity(AdditionalWorkOrderFields.class, shadowOf(menu).getNextStartedActivityForResult().intent).setup().get();
		// The fields are filled from the office after setup, so a known value is awaited.
		waitFor(() -> texts(screen.getWindow().getDecorView()).contains("Gate 4521"));
		View form = screen.findViewById(android.R.id.content);
		// The first empty field is filled, the third on this form.
		EditText third = form.findViewWithTag(findTag(form, ""));
		third.setText("Ladder on site");
		((android.widget.Button) form.findViewWithTag("btnLeft")).performClick();
		// The save is sent as the third user field of update_wo_usr.
		waitFor(() -> office("SELECT wrkordr_usr3 FROM update_wo_usr WHERE wrkordr_id = '10001'", "Ladder on site"));
	}

	/** The tag of the first empty text field of a form. */
	static Object findTag(View view, String text) {
		// A text field ends the branch: its tag if its text equals text, otherwise null so the
		// search goes on.
		if (view instanceof EditText) return ((EditText) view).getText().toString().equals(text) ? view.getTag() : null;
		// Depth first over children; the first non-null tag is returned, so a matching field with
		// a null tag is skipped.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			Object tag = findTag(((ViewGroup) view).getChildAt(i), text);
			if (tag != null) return tag;
		}
		return null;
	}

	@Test
	public void callScriptsShowTheOpeningAnswersAndClosingScriptsAreAnswered() throws Exception {
		loginAndSync();
		CallScripts opening = Robolectric.buildActivity(CallScripts.class, workOrder(CallScripts.class, "10001")).setup().get();
		// The opening script lists each question with its answer.
		assertTrue(texts(opening.getWindow().getDecorView()).contains("Is the unit on? Yes"));

		ClosingCallScripts closing = Robolectric.buildActivity(ClosingCallScripts.class, workOrder(ClosingCallScripts.class, "10001")).setup().get();
		((EditText) closing.findViewById(R.id.content).findViewWithTag("9401")).setText("Yes, cooling again");
		closing.findViewById(R.id.btnSave).performClick();
		assertTrue(closing.isFinishing());
		// Saving keeps the answer locally with Transmitted 'n'.
		assertEquals("Yes, cooling again n", value("SELECT Response || ' ' || Transmitted FROM wo_closing_script_list WHERE RN = '9401'"));

		// An unanswered closing question is added as RN 9403.
		TechAnywhereDroid.getDatabase(context).execSQL("INSERT INTO wo_closing_script_list VALUES ('10001', 'Was the filter changed?', '', '9403', 'n')");
		ClosingCallScripts again = Robolectric.buildActivity(ClosingCallScripts.class, workOrder(ClosingCallScripts.class, "10001")).setup().get();
		((EditText) again.findViewById(R.id.content).findViewWithTag("9403")).setText("Filter changed");
		// The submit menu item asks for confirmation before sending.
		again.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.submit));
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> office("SELECT Response FROM wo_closing_script_list WHERE \"Work Order Id\" = '10001'", "Filter changed"));
		assertTrue(office("SELECT Response FROM wo_closing_script_list WHERE RN = '9401'", "Yes, cooling again"));
		// Both answers are sent and marked transmitted.
		assertEquals("y y", value("SELECT GROUP_CONCAT(Transmitted, ' ') FROM wo_closing_script_list WHERE [Work Order Id] = '10001'"));
	}

	@Test
	public void notesAreWrittenAndSubmitted() throws Exception {
		loginAndSync();
		org.robolectric.android.controller.ActivityController<Notes> controller = Robolectric.buildActivity(Notes.class, workOrder(Notes.class, "10001")).setup();
		Notes notes = controller.get();
		notes.onWindowFocusChanged(true);
		// The synced note with summary "Access" is listed.
		assertTrue(rows(notes.getListView()).contains("Access"));
		notes.findViewById(R.id.btnAdd).performClick();
		NotesEdit edit = Robolectric.buildActivity(NotesEdit.class, shadowOf(notes).getNextStartedActivityForResult().intent).setup().get();
		((EditText) edit.findViewById(R.id.summaryField)).setText("Parts");
		((EditText) edit.findViewById(R.id.noteField)).setText("Capacitor replaced");
		// The editor's add button saves the new note.
		edit.findViewById(R.id.btnAdd).performClick();

		notes.onWindowFocusChanged(true);
		// Submit sends the notes; the delete below runs with every row checked.
		notes.findViewById(R.id.btnSubmit).performClick();
		((android.widget.CheckBox) notes.findViewById(R.id.masterCB)).setChecked(true);
		notes.findViewById(R.id.btnDelete).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		// The new note is expected on the server.
		waitFor(() -> office("SELECT Note FROM wo_note_list WHERE \"Work Order Id\" = '10001'", "Capacitor replaced"));
	}

	// Rules that the status changes rest on (configCheckOnsiteChanges on).

	@Test
	public void onlyOneWorkOrderMayBeUnderwayAndOnsiteNeedsTheSiteNearby() throws Exception {
		loginAndSync();
		TechAnywhereDroid.configs.put("configCheckOnsiteChanges", true);
		// 0.1 degree north of the site, about 6.9 miles away.
		at(SITE[0] + 0.1, SITE[1]);
		OpenMain screen = Robolectric.buildActivity(OpenMain.class, workOrder(OpenMain.class, "10002")).setup().get();
		pick(screen, "onsite");
		// Another synced work order is still underway, so going onsite is refused.
		assertTrue(shownMessages(), shownMessages().contains("Only one work order is allowed"));
		press(DialogInterface.BUTTON_NEUTRAL);

		// With the others paused only the distance check is left.
		TechAnywhereDroid.getDatabase(context).execSQL("UPDATE wo_list SET Status = 'paused' WHERE Status IN ('travel', 'onsite')");
		// Clears recorded dialogs, so pick's wait is not ended at once by the earlier message.
		ShadowDialog.reset();
		pick(screen, "onsite");
		assertTrue(shownMessages(), shownMessages().contains("not within the approved distance"));
		press(DialogInterface.BUTTON_NEGATIVE);
		// Declining the distance warning keeps the synced status.
		assertEquals("Dispatched", value("SELECT Status FROM wo_list WHERE [Work Order Id] = '10002'"));

		ShadowDialog.reset();
		pick(screen, "onsite");
		// Accepting the warning overrides it, and the change is flagged as overridden by the
		// technician.
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> "onsite".equals(value("SELECT Status FROM wo_list WHERE [Work Order Id] = '10002'")));
		assertEquals("y", value("SELECT TechOverriden FROM wo_status_change_list WHERE Status = 'onsite'"));
	}

	@Test
	public void leavingOnsiteRecordsTheOnsiteLaborAndStartsTheNextWorkOrder() throws Exception {
		OpenMain screen = checkedAtTheSite();
		pick(screen, "travel");
		pick(screen, "onsite");
		// One hour onsite before pausing.
		minutesLater(60);
		pick(screen, "paused");
		// Leaving onsite offers to pick the next work order.
		waitFor(() -> shownMessages().contains("select your next work order"));
		// The hour onsite becomes 1.0 hours of REG labor.
		assertEquals("REG 1.0", value("SELECT [Labor Type Id] || ' ' || ROUND(SUM(Hours), 1) FROM wo_labor_list WHERE [Labor Type Id] = 'REG'"));

		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
		Intent search = shadowOf(screen).getNextStartedActivityForResult().intent;
		SearchWorkOrders next = Robolectric.buildActivity(SearchWorkOrders.class, search).setup().get();
		// The row holding 10003 is picked, whichever of the first two it is.
		int row = rows(next.getListView()).split("\n")[0].contains("10003") ? 0 : 1;
		click(next.getListView(), row);
		press(DialogInterface.BUTTON_POSITIVE);
		// Confirming returns result code 4, handed back to OpenMain, which starts travel on 10003.
		assertEquals(4, shadowOf(next).getResultCode());
		shadowOf(screen).receiveResult(search, 4, shadowOf(next).getResultIntent());
		waitFor(() -> "travel".equals(value("SELECT Status FROM wo_list WHERE [Work Order Id] = '10003'")));
	}

	@Test
	public void openTabPutsTheWorkUnderwayFirstAndSortsByTheChosenOrder() throws Exception {
		loginAndSync();
		WorkOrderTabs tabs = Robolectric.buildActivity(WorkOrderTabs.class).setup().get();
		((FragmentTabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		idle();
		OpenTab tab = (OpenTab) tabs.getSupportFragmentManager().findFragmentByTag("Open");
		ListView open = tab.getView().findViewById(android.R.id.list);
		// Default order: 10003, 10004, then 10002.
		assertTrue(rows(open), rows(open).matches("(?s).*10003.*\n.*10004.*\n.*10002.*"));

		tab.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.aedsettings));
		((android.widget.RadioButton) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.workOrderIdRB)).setChecked(true);
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(rows(open), rows(open).matches("(?s).*10002.*\n.*10003.*\n.*10004.*"));
		// The choice is kept in persistent_dictionary as "1".
		assertEquals("1", value("SELECT value FROM persistent_dictionary WHERE key = 'sort_work_orders_by'"));
		click(open, 0);
		// Row 0 now opens 10002.
		assertEquals("10002", shadowOf(tabs).getNextStartedActivityForResult().intent.getStringExtra("wo_id"));
	}

	@Test
	public void dispatchedTabSortedByIdShowsTheAddressAndTheCodMark() throws Exception {
		loginAndSync();
		TechAnywhereDroid.configs.put("configDisplayWOAddress", true);
		TechAnywhereDroid.getDatabase(context).execSQL("UPDATE wo_list SET COD = 'y' WHERE [Work Order Id] = '10001'");
		// The Dispatched tab reads its own sort key, preset to "1".
		TechAnywhereDroid.getDatabase(context).execSQL("INSERT INTO persistent_dictionary VALUES ('sort_pending_work_orders_by', '1')");
		WorkOrderTabs tabs = Robolectric.buildActivity(WorkOrderTabs.class).setup().get();
		String shown = rows(tabs.getSupportFragmentManager().findFragmentByTag("Dispatched").getView().findViewById(android.R.id.list));
		// COD orders are marked "(COD)" beside the id, and the address is shown.
		assertTrue(shown, shown.contains("10001 (COD)") && shown.contains("1 Main St, Columbus, OH 43215"));
	}

	@Test
	public void goingHomeAfterTheLastVisitClaimsTheMilesHome() throws Exception {
		OpenMain screen = checkedAtTheSite();
		TechAnywhereDroid.configs.put("configAutoTravelMiles", 30).put("configOtherRateIdForReimbursableTravel", "MILES");
		// Every other work order is completed, so leaving 10002 ends the day.
		TechAnywhereDroid.getDatabase(context).execSQL("UPDATE wo_list SET Status = 'completed' WHERE [Work Order Id] != '10002'");
		pick(screen, "travel");
		pick(screen, "onsite");
		pick(screen, "paused");
		// Pausing the last visit asks about checking out for the day.
		waitFor(() -> shownMessages().contains("checking out for the day"));
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> value("SELECT Quantity FROM wo_other_list WHERE [Other Rate Id] = 'MILES'") != null);
		// Home is 0.1 degree north, about 6.9 miles, claimed as MILES, within 0.1.
		assertEquals(6.9, Double.parseDouble(value("SELECT Quantity FROM wo_other_list WHERE [Other Rate Id] = 'MILES'")), 0.1);
	}

	@Test
	public void withGpsOffTheWorkOrderIsAcknowledgedWithoutALocation() throws Exception {
		loginAndSync();
		// GPS is turned off.
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Information screen = Robolectric.buildActivity(Information.class, workOrder(Information.class, "10001").putExtra("unacknowledged", true)).setup().get();
		// A GPS-disabled prompt appears during setup; the negative button declines it.
		waitFor(() -> shownMessages().contains("GPS is disabled"));
		press(DialogInterface.BUTTON_NEGATIVE);
		screen.findViewById(R.id.btnAcknowledge).performClick();
		// Acknowledging still works without GPS.
		assertEquals("waiting service", value("SELECT Status FROM wo_list WHERE [Work Order Id] = '10001'"));
		// The change is saved with an empty latitude.
		assertEquals("", value("SELECT Latitude FROM wo_status_change_list"));
	}
}
