/*
 * Robolectric tests that drive a work order's equipment screens the way a technician does and
 * check the rules the app enforces on that input. Each test first logs in and runs the full sync,
 * either through equipmentMenu or by calling firstSync directly. Each next screen is built from
 * the intent the previous one started, using the helpers of EquipmentSession. Refusals are read
 * back with message(), and SQL counts then show what reached the local database.
 */
package com.lorrilia.techanywhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The checks that the equipment jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class EquipmentRulesTest extends EquipmentSession {

	/**
	 * Four forms are saved with required input empty or malformed, and each must show its refusal.
	 * The closing counts then show the refrigerant table empty and exactly one row in
	 * wo_other_list.
	 */
	@Test
	public void emptyRequiredFieldsAreRefused() throws Exception {
		// Opens work order 10002's Equipment list and taps its first row, so every row() call
		// below starts from that equipment's menu.
		EquipmentMain menu = equipmentMenu("10002");
		Activity misc = row(menu, 6);
		Activity miscEdit = add(misc);
		// btnLeft is the form's save button, the same one save() clicks; here it is pressed with
		// no quantity typed.
		form(miscEdit).findViewWithTag("btnLeft").performClick();
		// The expected text is compared with the app's string resource, so a wording change in the
		// resources does not break the test.
		assertEquals(context.getString(R.string.quantityCannotBeBlank), message());

		// work performed needs a refrigerant entry, or the box saying none is needed
		Activity work = row(menu, 7);
		((EditText) work.findViewById(R.id.newWork)).setText("Checked the unit.");
		work.findViewById(R.id.btnWorkPerformedSave).performClick();
		// The work text alone is not enough: saving needs a refrigerant tracking entry or the
		// checkbox ticked.
		assertEquals(context.getString(R.string.EnterRefTrackingOrCheckCheckbox), message());

		// a repaired leak needs its location, action, fault and check method
		work.findViewById(R.id.btnStartRefrigerantTracking).performClick();
		// started() builds the tracking list from the intent that btnStartRefrigerantTracking
		// queued, with its window focused.
		Activity tracking = started(work);
		Activity refrigerant = add(tracking);
		for (String tag : new String[] {"refrigerant_type", "leak_repaired"})
			((Spinner) form(refrigerant).findViewWithTag(tag)).setSelection(1);
		// Both spinners are at index 1. Leak location and first check method are never picked, so
		// those two errors must appear.
		type(refrigerant, "system_id", "SYS1");
		type(refrigerant, "system_name", "Rooftop circuit");
		// 12.55 has two decimal places, which triggers SystemCapacityLimitedToOneDecimalPlace.
		type(refrigerant, "system_capacity", "12.55");
		// A lone decimal point is typed as the amount added.
		type(refrigerant, "amount_added", ".");
		form(refrigerant).findViewWithTag("btnLeft").performClick();
		// All three errors appear in one message, so the form gathers its failures before showing
		// them; contains() lets other text in that message pass.
		for (int error : new int[] {R.string.PleaseSelectLeakLocation, R.string.PleaseSelectFirstLeakCheckMethod, R.string.SystemCapacityLimitedToOneDecimalPlace})
			assertTrue(message().contains(context.getString(error)));
		// The refused form stays open, so the technician can correct it.
		assertFalse(refrigerant.isFinishing());

		Activity details = row(menu, 0);
		// A single space is refused like an empty field, so the check treats whitespace-only text
		// as blank.
		type(details, "equipment_name", " ");
		form(details).findViewWithTag("btnLeft").performClick();
		assertEquals("Equipment Name is required and may not be blank.", message());
		// Zero tracking rows: the refused refrigerant form wrote nothing.
		assertRows(0, "SELECT COUNT(*) FROM wo_refrigerant_tracking_list");
		assertRows(1, "SELECT COUNT(*) FROM wo_other_list");
	}

	/**
	 * checkEquipLineForDeletion refuses equipment flagged Specified and equipment that still has
	 * material lines. It allows the row once its last material line is gone.
	 */
	@Test
	public void onlyEquipmentTheTechnicianAddedWithoutLinesIsRemoved() throws Exception {
		// firstSync is called directly because the synced rows are edited before the list screen
		// opens.
		firstSync();
		SQLiteDatabase db = TechAnywhereDroid.getDatabase(context);
		// The RTU-1 refusal below rests on this flag being 'y'.
		db.execSQL("UPDATE wo_equipment_list SET Specified = 'y' WHERE [Work Order Id] = '10002'");
		Equipment list = openList("10002");
		// A refusal returns false and shows a message naming the reason, which message() reads.
		assertFalse(Equipment.checkEquipLineForDeletion(list, "RTU-1", "801", true));
		assertTrue(message().contains("specified by the dispatcher"));
		// One untransmitted, unsigned material line for RTU-2. Its RN of 77 lets the DELETE below
		// remove exactly this line.
		db.execSQL("INSERT INTO wo_material_list ([Work Order Id], [Equipment Id], Quantity, RN, Transmitted, SignedOff) VALUES ('10002', 'RTU-2', '1', '77', 'n', 'n')");
		assertFalse(Equipment.checkEquipLineForDeletion(list, "RTU-2", "802", true));
		assertTrue(message().contains("until all material lines are removed"));
		db.execSQL("DELETE FROM wo_material_list WHERE RN = '77'");
		// With the material line removed, the same call on RTU-2 now passes.
		assertTrue(Equipment.checkEquipLineForDeletion(list, "RTU-2", "802", true));
	}

	/**
	 * The part lookup refuses a part marked inactive. Picking a part that has a SupersedingRN
	 * offers the superseding part, and accepting returns that part's number instead.
	 */
	@Test
	public void partLookupRefusesInactivePartsAndOffersTheSupersedingOne() throws Exception {
		firstSync();
		SQLiteDatabase db = TechAnywhereDroid.getDatabase(context);
		db.execSQL("UPDATE static_part_list SET Inactive = 'y' WHERE [Part Number] = 'C-35'");
		db.execSQL("UPDATE static_part_list SET SupersedingRN = '403' WHERE [Part Number] = 'F-1620'");
		// Built straight from an intent, not through an edit form, so the result is read from the
		// lookup's own result intent.
		Activity lookup = Robolectric.buildActivity(MaterialLookup.class, new Intent().putExtra("excludeSerial", false)).setup().get();
		((EditText) lookup.findViewById(R.id.filterValue)).setText("C-35");
		// Advances the main looper by 600 ms so the filtering set off by the text change has
		// refreshed the list before row 0 is clicked.
		idle(600);
		clickRow(lookup, 0);
		assertEquals(context.getString(R.string.SelectedPartHasBeenMarkedAsInactive), message());

		((EditText) lookup.findViewById(R.id.filterValue)).setText("F-1620");
		idle(600);
		clickRow(lookup, 0);
		// BUTTON_POSITIVE accepts the superseding part that the dialog offers.
		answer(DialogInterface.BUTTON_POSITIVE);
		// The returned "part" extra holds the superseding part's number, not the F-1620 that was
		// tapped.
		assertEquals("CMP-3T", shadowOf(lookup).getResultIntent().getStringExtra("part"));
	}

	/**
	 * The test expects work order 10003's lines to be priced when saved; openList passes wo_cod as
	 * true when the work order's COD column is anything but "n".
	 */
	@Test
	public void codWorkOrderLinesArePriced() throws Exception {
		EquipmentMain menu = equipmentMenu("10003");
		Activity labor = row(menu, 4);
		// Saves a labor line with the form's default labor type and hours.
		save(add(labor));
		Activity misc = row(menu, 6);
		Activity miscEdit = add(misc);
		type(miscEdit, "quantity", "2");
		save(miscEdit);
		// the labor type's rate times the hours picked
		assertEquals(new java.math.BigDecimal("95.00").multiply(new java.math.BigDecimal(value("SELECT Hours FROM wo_labor_list WHERE [Work Order Id] = '10003'"))).compareTo(
				new java.math.BigDecimal(value("SELECT Price FROM wo_labor_list WHERE [Work Order Id] = '10003'"))), 0);
		// The price is compared as text, so it must be stored with exactly two decimals; "90.0"
		// would fail.
		assertEquals("90.00", value("SELECT Price FROM wo_other_list WHERE [Work Order Id] = '10003'"));
	}
}
