/*
 * Robolectric tests for the numbered rows of EquipmentMain, where row 1 opens PM tasks, 2 PM
 * parts, 3 metrics, 4 labor, 5 material, 6 miscellaneous charges, 7 work performed, 8
 * recommendations, 9 required resources and 10 flat rates. Each test opens a row with row(menu,
 * n), acts on the screen it starts, and asserts on the local tables or on what the office server
 * received or stored. Submitting tests confirm a dialog and then wait for asynchronous sending
 * before checking Transmitted or SignedOff flags. shown and find locate a view by its exact text
 * inside the latest alert dialog, for screens whose dialogs have no ids to search by.
 */
package com.lorrilia.techanywhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rows of EquipmentMain: each opens its screen and saves its line, and the submit reaches the office. */
@RunWith(RobolectricTestRunner.class)
public class EquipmentMainJobsTest extends EquipmentSession {

	@Test
	public void tickedPmTasksGoIntoWorkPerformed() throws Exception {
		Activity tasks = row(equipmentMenu("10002"), 1);
		clickRow(tasks, 1);
		tasks.findViewById(R.id.btnAddToWP).performClick();
		// The ticked task is appended after a newline, so only the end of Work Performed is
		// checked.
		assertTrue(value("SELECT [Work Performed] FROM wo_equipment_list WHERE [Work Order Id] = '10002' AND [Equipment Id] = 'RTU-1'").endsWith("\nCheck belts"));
	}

	@Test
	public void pmPartGoesIntoMaterial() throws Exception {
		Activity parts = row(equipmentMenu("10002"), 2);
		clickRow(parts, 0);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("2", value("SELECT Quantity FROM wo_material_list WHERE [Work Order Id] = '10002' AND [Part Number] = 'F-1620'"));
	}

	@Test
	public void defaultPmTasksAreLoadedBesideThePmPartsAlreadyThere() throws Exception {
		firstSync();
		TechAnywhereDroid.getDatabase(context).execSQL("UPDATE wo_equipment_list SET Specified = 'y' WHERE [Work Order Id] = '10002' AND [Equipment Id] = 'RTU-2'");
		// A PM part for RTU-2 already exists before the defaults load, so the test checks the
		// tasks still arrive beside it.
		TechAnywhereDroid.getDatabase(context).execSQL("INSERT INTO wo_pm_parts_list VALUES ('10002', 'RTU-2', '2', 'F-1620', 'Filter 16x20x1', '1', 'y')");
		// After RTU-2 is marked, it is the second row of the list; row 1 of its menu is then the
		// PM task row.
		Activity menu = row(openList("10002"), 1);
		clickRow(menu, 1);
		answer(DialogInterface.BUTTON_POSITIVE);
		// Three tasks is the same count the add-existing test expects, so the existing part did
		// not block or change the load.
		waitFor(() -> "3".equals(value("SELECT COUNT(*) FROM wo_pm_tasks_list WHERE [Work Order Id] = '10002' AND [Equipment Id] = 'RTU-2'")));
	}

	@Test
	public void metricReadingsAreSavedAndSubmittedToTheOffice() throws Exception {
		EquipmentMain menu = equipmentMenu("10002");
		Activity metrics = row(menu, 3);
		// The readings are typed into the first cell of table rows 1 and 3 of the metrics form.
		TableLayout table = (TableLayout) ((LinearLayout) metrics.findViewById(R.id.content)).getChildAt(0);
		((EditText) ((TableRow) table.getChildAt(1)).getChildAt(0)).setText("55");
		((EditText) ((TableRow) table.getChildAt(3)).getChildAt(0)).setText("71");
		metrics.findViewById(R.id.btnSave).performClick();
		assertEquals("55", value("SELECT MetricsMeasurement FROM wo_metrics_list WHERE WOTechRn = '5002' AND Description = 'Supply air temperature'"));
		// The metrics row is reopened so the submit runs from a new screen over the saved
		// readings.
		Activity again = row(menu, 3);
		shadowOf(again).clickMenuItem(R.id.submit);
		answer(DialogInterface.BUTTON_POSITIVE);
		// The dialog shown after confirming is taken as the progress dialog, and its closing marks
		// the end of the send.
		android.app.Dialog progress = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		waitFor(() -> !progress.isShowing());
		// ORDER BY 1 fixes the row order, so the server rows read as "55" then "71".
		assertEquals("[[\"55\"],[\"71\"]]", server.query("SELECT \"Metrics Measurement\" FROM completed_wo_metrics WHERE \"Work Order Id\" = '10002' ORDER BY 1").toString());
		assertEquals("2", value("SELECT COUNT(*) FROM wo_metrics_list WHERE WOTechRn = '5002' AND Transmitted = 'y'"));
	}

	@Test
	public void laborLineIsSaved() throws Exception {
		Activity labor = row(equipmentMenu("10002"), 4);
		// The line is saved with its defaults; REG is the labor type it gets.
		save(add(labor));
		assertEquals("REG", value("SELECT [Labor Type Id] FROM wo_labor_list WHERE [Work Order Id] = '10002' AND [Equipment Id] = 'RTU-1'"));
	}

	@Test
	public void laborLineSavedAgainKeepsItsBillHours() throws Exception {
		EquipmentMain menu = equipmentMenu("10002");
		// The inserted line has BillHours 3.25 against Hours 2.5, so a value recomputed from Hours
		// on save would fail the check; techId is bound as the only parameter.
		TechAnywhereDroid.configs.put("configLaborBillableAlways", true);
		TechAnywhereDroid.getDatabase(context).execSQL("INSERT INTO wo_labor_list ([Work Order Id], [Technician Id], [Equipment Id], Hours, BillHours, [Labor Type Id], [Pay Type Id], Description, Date, Transmitted, SignedOff, RN)"
				+ " VALUES ('10002', ?, 'RTU-1', '2.5', '3.25', 'REG', 'HOURLY', 'Belts', date('now', 'localtime'), 'n', 'n', '901')", new String[]{techId});
		// The inner row opens the labor list, and its row 0 is the line inserted above.
		save(row(row(menu, 4), 0));
		assertEquals("3.25", value("SELECT BillHours FROM wo_labor_list WHERE RN = '901'"));
	}

	@Test
	public void materialLineIsPickedFromThePartsList() throws Exception {
		Activity material = row(equipmentMenu("10002"), 5);
		Activity edit = add(material);
		// Searching "16x20" picks part F-1620, whose description is Filter 16x20x1.
		lookUp(edit, "part_number", "16x20");
		type(edit, "quantity", "2");
		save(edit);
		assertEquals("2", value("SELECT Quantity FROM wo_material_list WHERE [Work Order Id] = '10002' AND [Part Number] = 'F-1620'"));
	}

	@Test
	public void partLookupShowsLiveStockAndOpensAPartDocument() throws Exception {
		Activity material = row(equipmentMenu("10002"), 5);
		Activity edit = add(material);
		form(edit).findViewWithTag("part_number").performClick();
		Activity lookup = started(edit);
		((EditText) lookup.findViewById(R.id.filterValue)).setText("CMP");
		// The typed filter is applied after a delay, so 600 ms pass before the parts list is read.
		idle(600);
		ListView parts = lookup.findViewById(android.R.id.list);
		shadowOf(parts).populateItems();
		// A long-click on the first part opens a dialog; "WAREHOUSE" appearing in it shows the
		// stock view is up.
		parts.getOnItemLongClickListener().onItemLongClick(parts, parts.getChildAt(0), 0, 0);
		waitFor(() -> shown("WAREHOUSE") != null);
		shown(context.getString(R.string.ViewDocumentsForPart)).performClick();
		waitFor(() -> shown("compressor-spec.txt") != null);
		android.view.ViewParent documents = shown("compressor-spec.txt").getParent();
		while (!(documents instanceof ListView)) documents = documents.getParent();
		((ListView) documents).performItemClick(((ListView) documents).getChildAt(0), 0, 0);
		waitFor(() -> shadowOf(lookup).peekNextStartedActivity() != null);
		// Opening a document must start an ACTION_VIEW intent.
		assertEquals(android.content.Intent.ACTION_VIEW, shadowOf(lookup).getNextStartedActivity().getAction());
	}

	/** The view of the latest dialog that shows text, or null. */
	static View shown(String text) {
		// Only the decor view of the latest alert dialog is searched, so text in earlier dialogs
		// is never found.
		return find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), text);
	}

	/**
	 * Searches depth first and returns the first TextView whose whole text equals text, or null;
	 * since a Button is a TextView, a button label matches too.
	 */
	static View find(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
		// The instanceof test in the loop condition skips leaf views, which have no children to
		// visit.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	@Test
	public void miscellaneousChargeIsSaved() throws Exception {
		Activity misc = row(equipmentMenu("10002"), 6);
		Activity edit = add(misc);
		type(edit, "quantity", "2");
		save(edit);
		// The charge saved with only a quantity gets the other rate id TRIP.
		assertEquals("TRIP", value("SELECT [Other Rate Id] FROM wo_other_list WHERE [Work Order Id] = '10002' AND Quantity = '2'"));
	}

	@Test
	public void workPerformedTakesACommonPhrase() throws Exception {
		Activity work = row(equipmentMenu("10002"), 7);
		((Spinner) work.findViewById(R.id.commonPhraseSpinner)).setSelection(1);
		// The spinner's selection is handled after a short idle, which adds the phrase before the
		// checkbox is clicked and the form saved.
		idle(10);
		work.findViewById(R.id.refrigerantCheckbox).performClick();
		work.findViewById(R.id.btnWorkPerformedSave).performClick();
		// A successful save finishes the screen.
		assertTrue(work.isFinishing());
		assertTrue(value("SELECT [Work Performed] FROM wo_equipment_list WHERE [Work Order Id] = '10002' AND [Equipment Id] = 'RTU-1'").contains("Cleaned condenser and evaporator coils."));
	}

	@Test
	public void workPerformedHistoryOfTheEquipmentIsShown() throws Exception {
		Activity work = row(equipmentMenu("10002"), 7);
		work.findViewById(R.id.btnRetrieveWorkPerformed).performClick();
		Activity history = started(work);
		// Waiting for dateWorked1 makes sure at least two history rows exist; the first one reads
		// OPEN.
		waitFor(() -> form(history).findViewWithTag("dateWorked1") != null);
		assertEquals(context.getString(R.string.OPEN), ((TextView) form(history).findViewWithTag("dateWorked0")).getText().toString());
	}

	@Test
	public void recommendationIsSaved() throws Exception {
		Activity recommendations = row(equipmentMenu("10002"), 8);
		((Spinner) recommendations.findViewById(R.id.commonPhraseSpinner)).setSelection(1);
		idle(10);
		recommendations.findViewById(R.id.btnRecommendationsSave).performClick();
		assertTrue(value("SELECT Recommendation FROM wo_recommendation_list WHERE [Work Order Id] = '10002'").contains("Replace the belts at the next visit."));
	}

	@Test
	public void refrigerantEntryIsSaved() throws Exception {
		Activity work = row(equipmentMenu("10002"), 7);
		work.findViewById(R.id.btnStartRefrigerantTracking).performClick();
		Activity tracking = started(work);
		Activity edit = add(tracking);
		for (String tag : new String[] {"refrigerant_type", "leak_repaired", "leak_location", "leak_action", "leak_fault", "leak_check_method_1"})
			((Spinner) form(edit).findViewWithTag(tag)).setSelection(1);
		type(edit, "system_id", "SYS1");
		type(edit, "system_name", "Rooftop circuit");
		type(edit, "system_capacity", "12.5");
		save(edit);
		assertEquals("R-410A", value("SELECT RefrigerantType FROM wo_refrigerant_tracking_list WHERE [Work Order Id] = '10002' AND EquipmentId = 'RTU-1'"));
	}

	@Test
	public void requiredResourcesRequestReachesTheOffice() throws Exception {
		RequiredResources screen = (RequiredResources) row(equipmentMenu("10002"), 9);
		// The add and submit buttons live in the fragment tagged Submit, not in the activity's own
		// layout.
		View tab = screen.getSupportFragmentManager().findFragmentByTag("Submit").getView();
		tab.findViewById(R.id.btnAdd).performClick();
		// peekNextStartedActivityForResult keeps the request so it can be answered after the edit
		// screen saves; the answer carries no data.
		android.content.Intent request = shadowOf(screen).peekNextStartedActivityForResult().intent;
		Activity edit = started(screen);
		lookUp(edit, "part_number", "Capacitor");
		type(edit, "quantity", "1");
		save(edit);
		shadowOf(screen).receiveResult(request, shadowOf(edit).getResultCode(), null);
		View submit = tab.findViewById(R.id.btnSubmit);
		submit.performClick();
		// The submit button is treated as busy until it is enabled again, which is when the row
		// should read Transmitted 'y'.
		waitFor(submit::isEnabled);
		assertEquals("y", value("SELECT Transmitted FROM wo_rr_material_list WHERE [Work Order Id] = '10002' AND [Part Number] = 'C-35'"));
		assertTrue(received("RequiredResources").contains("C-35"));
	}

	@Test
	public void receivedPartGoesIntoMaterial() throws Exception {
		RequiredResources screen = (RequiredResources) row(equipmentMenu("10004"), 9);
		((androidx.fragment.app.FragmentTabHost) screen.findViewById(android.R.id.tabhost)).setCurrentTabByTag("Received");
		idle(10);
		ListView received = screen.getSupportFragmentManager().findFragmentByTag("Received").getView().findViewById(android.R.id.list);
		shadowOf(received).populateItems();
		received.performItemClick(received.getChildAt(0), 0, 0);
		answer(DialogInterface.BUTTON_POSITIVE);
		// The received part is added for AHU-1 with quantity 1.
		assertEquals("1", value("SELECT Quantity FROM wo_material_list WHERE [Work Order Id] = '10004' AND [Equipment Id] = 'AHU-1' AND [Part Number] = 'C-35'"));
	}

	@Test
	public void flatRateIsPickedWithItsMaterialsForACodWorkOrder() throws Exception {
		EquipmentMain menu = equipmentMenu("10003");
		// Work order 10003 is the COD case; the flag makes saving a flat rate open a materials
		// screen.
		TechAnywhereDroid.configs.put("configAddMaterialForFlatRate", true);
		Activity edit = add(row(menu, 10));
		lookUp(edit, "flat_rate", "tune");
		type(edit, "quantity", "1");
		form(edit).findViewWithTag("btnLeft").performClick();
		// Saving stores the flat rate at 129.00 before the materials screen is handled.
		assertEquals("129.00", value("SELECT Price FROM wo_flat_rate_list WHERE [Work Order Id] = '10003' AND [Flat Rate Id] = 'FR-TUNE'"));
		Activity materials = started(edit);
		waitFor(() -> form(materials).findViewWithTag("checkbox0") != null);
		form(materials).findViewWithTag("checkbox0").performClick();
		materials.findViewById(R.id.btnOK).performClick();
		// The picked material is tied to the flat rate by storing the flat rate line's RN in
		// FlatRateRN.
		assertEquals(value("SELECT RN FROM wo_flat_rate_list WHERE [Work Order Id] = '10003'"),
				value("SELECT FlatRateRN FROM wo_material_list WHERE [Work Order Id] = '10003' AND [Part Number] = 'F-1620'"));
	}

	@Test
	public void submittingTheEquipmentSendsItsLinesToTheOffice() throws Exception {
		EquipmentMain menu = equipmentMenu("10002");
		Activity misc = row(menu, 6);
		Activity edit = add(misc);
		type(edit, "quantity", "3");
		save(edit);
		// The RN of the saved charge identifies it in the office message and in the later
		// SignedOff check.
		String line = value("SELECT RN FROM wo_other_list WHERE [Work Order Id] = '10002'");
		shadowOf(menu).clickMenuItem(R.id.aedsubmit);
		answer(DialogInterface.BUTTON_POSITIVE);
		// The test waits until a CompletedWOs message containing that RN has reached the server.
		waitFor(() -> received("CompletedWOs").contains(line));
		assertEquals("y", value("SELECT SignedOff FROM wo_other_list WHERE RN = ?", line));
	}
}
