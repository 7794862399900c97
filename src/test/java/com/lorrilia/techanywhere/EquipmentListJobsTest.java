/*
 * Robolectric tests that drive the equipment list of a work order and the screens opened from it,
 * then check the outcome against the local database, the list adapter or the messages the office
 * server received. Each test starts from a session helper such as equipmentList, openList or
 * equipmentMenu and moves between activities through started, clickRow and answer. Results between
 * activities are handed back by hand with receiveResult, and asynchronous work is awaited with
 * waitFor or idle before asserting.
 */
package com.lorrilia.techanywhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The work order's equipment list, and the details of one piece of equipment. */
@RunWith(RobolectricTestRunner.class)
public class EquipmentListJobsTest extends EquipmentSession {

	@Test
	public void existingSiteEquipmentIsAddedWithItsDefaultPmLists() throws Exception {
		// Work order 10002 starts with a single equipment row, so the count of two after the add
		// proves exactly one row came back.
		Equipment list = equipmentList("10002");
		assertEquals(1, list.getListAdapter().getCount());
		list.findViewById(R.id.btnAddExisting).performClick();
		// peekNextStartedActivity leaves the intent queued, and this copy is kept so the same
		// request can be answered through receiveResult below.
		Intent request = shadowOf(list).peekNextStartedActivity();
		Activity siteEquipment = started(list);
		clickRow(siteEquipment, 0);
		answer(DialogInterface.BUTTON_POSITIVE);
		// The result code and intent only count once the screen is finishing, so they are read
		// after this wait.
		waitFor(siteEquipment::isFinishing);
		// Robolectric does not return activity results by itself; without this call the list would
		// never see the picked equipment.
		shadowOf(list).receiveResult(request, shadowOf(siteEquipment).getResultCode(), shadowOf(siteEquipment).getResultIntent());
		assertEquals(2, list.getListAdapter().getCount());
		// Three task rows for RTU-2 show its default PM lists were copied onto the work order
		// along with the equipment.
		assertRows(3, "SELECT COUNT(*) FROM wo_pm_tasks_list WHERE [Work Order Id] = '10002' AND [Equipment Id] = 'RTU-2'");
	}

	@Test
	public void newEquipmentIsSavedOnTheWorkOrder() throws Exception {
		Equipment list = equipmentList("10002");
		list.findViewById(R.id.btnAddNew).performClick();
		Activity details = started(list);
		type(details, "equipment_id", "EF-1");
		type(details, "equipment_name", "Exhaust fan");
		form(details).findViewWithTag("btnLeft").performClick();
		answer(DialogInterface.BUTTON_NEUTRAL);
		assertEquals(Equipment.EQUIPMENT_ADDED, shadowOf(details).getResultCode());
		// Specified 'y' is what puts the equipment on the work order; removal below sets it back
		// to 'n' instead of deleting the row.
		assertEquals("y", value("SELECT Specified FROM wo_equipment_list WHERE [Work Order Id] = '10002' AND [Equipment Id] = 'EF-1'"));
	}

	@Test
	public void equipmentTheTechnicianAddedIsRemoved() throws Exception {
		firstSync();
		// Marking RTU-2 after the sync makes it the second row of the list, the one long-clicked
		// below.
		TechAnywhereDroid.getDatabase(context).execSQL("UPDATE wo_equipment_list SET Specified = 'y' WHERE [Work Order Id] = '10002' AND [Equipment Id] = 'RTU-2'");
		Equipment list = openList("10002");
		ListView rows = list.findViewById(android.R.id.list);
		// Child views of a ListView are not created under Robolectric until populateItems runs, so
		// getChildAt(1) would return null without it.
		shadowOf(rows).populateItems();
		rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(1), 1, 1);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("n", value("SELECT Specified FROM wo_equipment_list WHERE [Work Order Id] = '10002' AND [Equipment Id] = 'RTU-2'"));
	}

	@Test
	public void scannedBarcodeFromEitherScannerFiltersTheList() throws Exception {
		ResolveInfo scanner = new ResolveInfo();
		scanner.activityInfo = new ActivityInfo();
		scanner.activityInfo.packageName = "com.google.zxing.client.android";
		scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
		// Registering this ResolveInfo makes the package manager resolve the ZXing SCAN intent, so
		// the button can go to an external scanner.
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
		firstSync();
		TechAnywhereDroid.getDatabase(context).execSQL("UPDATE wo_equipment_list SET Specified = 'y' WHERE [Work Order Id] = '10001'");
		Equipment list = openList("10001");
		list.findViewById(R.id.btnBarCode).performClick();
		Intent scan = shadowOf(list).getNextStartedActivity();
		shadowOf(list).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "CR1001"));
		// The filter text is set from the scan result, and 600 ms gives the filtered list time to
		// update before the count is read.
		idle(600);
		assertEquals("CR1001", ((EditText) list.findViewById(R.id.equipmentFilter)).getText().toString());
		assertEquals(1, list.getListAdapter().getCount());
		// Each adapter item is a String array with the equipment id first; code CR1001 leaves only
		// RTU-1.
		assertEquals("RTU-1", ((String[]) list.getListAdapter().getItem(0))[0]);

		// the app's own scanner answers 101 with the code
		TechAnywhereDroid.configs.put("configAlwaysUseLorriLiaBarCodeScanner", true);
		// With the config flag set, the same button must start BarcodeActivity, as the next
		// assertion checks.
		list.findViewById(R.id.btnBarCode).performClick();
		Intent ownScanner = shadowOf(list).getNextStartedActivity();
		assertEquals(BarcodeActivity.class.getName(), ownScanner.getComponent().getClassName());
		shadowOf(list).receiveResult(ownScanner, 101, new Intent().putExtra("code", "TR2002"));
		idle(600);
		// Code TR2002 narrows the list to RTU-2 alone.
		assertEquals(1, list.getListAdapter().getCount());
		assertEquals("RTU-2", ((String[]) list.getListAdapter().getItem(0))[0]);
	}

	@Test
	public void componentSearchAddsTheEquipmentFound() throws Exception {
		Equipment list = equipmentList("10001");
		shadowOf(list).clickMenuItem(R.id.aedcompsearch);
		Activity search = started(list);
		((EditText) search.findViewById(R.id.compSearchDesc)).setText("Compressor");
		search.findViewById(R.id.btnFindEquipByComp).performClick();
		// The search screen starts its results activity asynchronously, so the test waits until an
		// intent is queued.
		waitFor(() -> shadowOf(search).peekNextStartedActivity() != null);
		Activity found = started(search);
		clickRow(found, 0);
		answer(DialogInterface.BUTTON_POSITIVE);
		// Two dialogs follow the pick and are answered in order, positive first and then neutral.
		answer(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(found.isFinishing());
		assertEquals("y", value("SELECT Specified FROM wo_equipment_list WHERE [Work Order Id] = '10001' AND [Equipment Id] = 'RTU-1'"));
	}

	@Test
	public void customFieldsOfTheEquipmentAreSentToTheOffice() throws Exception {
		Activity details = row(equipmentMenu("10002"), 0);
		details.findViewById(R.id.btnAdditionalEquipFields).performClick();
		Activity fields = started(details);
		// The custom fields are built asynchronously, so the field is read only once a view with
		// its tag exists.
		waitFor(() -> form(fields).findViewWithTag("clientEquipUserDefined1") != null);
		assertEquals("16x20x1", ((EditText) form(fields).findViewWithTag("clientEquipUserDefined1")).getText().toString());
		type(fields, "clientEquipUserDefined1", "20x20x2");
		form(fields).findViewWithTag("btnLeft").performClick();
		// The test passes once a RecordUpdate message carrying the edited value has reached the
		// server.
		waitFor(() -> received("RecordUpdate").contains("20x20x2"));
	}

	@Test
	public void componentsAndMetricHistoryOfTheEquipmentAreShown() throws Exception {
		Activity details = row(equipmentMenu("10002"), 0);
		details.findViewById(R.id.btnComponent).performClick();
		Activity components = started(details);
		// The adapter is attached later, so its count of two components is read only after it
		// appears.
		waitFor(() -> ((ListView) components.findViewById(android.R.id.list)).getAdapter() != null);
		assertEquals(2, ((ListView) components.findViewById(android.R.id.list)).getAdapter().getCount());
		details.findViewById(R.id.btnMetricHistory).performClick();
		Activity history = started(details);
		waitFor(() -> form(history).findViewWithTag("col0") != null);
		assertEquals("55", ((android.widget.TextView) form(history).findViewWithTag("col0")).getText().toString());
	}
}
