/*
 * Tests the deletion rule for quote material lines on a database reopened before each test. One
 * part is seeded, and quote lines are inserted with SQL. checkMaterialQuoteLineForDeletion is
 * called directly, and then the screen's delete button must refuse a transmitted line with the
 * resource message and leave both rows in place.
 */
package com.lorrilia.techanywhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MaterialEditQuoteTest {
	/**
	 * The app's own database handle, obtained through TechAnywhereDroid.getDatabase.
	 */
	private SQLiteDatabase db;

	@Before
	public void openDatabase() {
		// The static handle is cleared first, so the handle getDatabase returns belongs to this
		// test's application.
		TechAnywhereDroid.database = null;
		db = TechAnywhereDroid.getDatabase(RuntimeEnvironment.getApplication());
		// PartNumberRN 77 is the value the quote lines below store in PartNumber.
		db.execSQL("INSERT INTO static_part_list ([Part Number], Description, [Unit Price], [Unit Cost], PartNumberRN, UnitofMeasurement, Markup)"
				+ " VALUES ('FLT-20', 'Filter', '12.50', '6.00', '77', 'EA', 'n')");
	}

	private MaterialEditQuote open(String rn) {
		// The quote extra 5 matches the lines' QuoteScopeRN, and rn picks which line the screen
		// edits.
		Intent intent = new Intent().putExtra("wo_id", "W1").putExtra("equip_id", "RTU-1").putExtra("quote", "5")
				.putExtra("editable", true).putExtra("rn", rn).putExtra("index", 3).putExtra("quoteNumber", 1);
		return Robolectric.buildActivity(MaterialEditQuote.class, intent).setup().get();
	}

	/**
	 * Reads the first column of the first row as text; the query must return at least one row,
	 * since moveToFirst's result is not checked.
	 */
	private String count(String sql) {
		Cursor c = db.rawQuery(sql, null);
		c.moveToFirst();
		String value = c.getString(0);
		c.close();
		return value;
	}

	@Test
	public void transmittedLineIsNotDeleted() {
		// Two lines in quote 5 that differ only in Transmitted: RN 41 is 'y' and RN 42 is 'n'.
		db.execSQL("INSERT INTO wo_quote_material_list ([Work Order Id], Quantity, PartNumber, Transmitted, QuoteScopeRN, RN)"
				+ " VALUES ('W1', '1', '77', 'y', '5', '41'), ('W1', '1', '77', 'n', '5', '42')");
		assertFalse(MaterialEditQuote.checkMaterialQuoteLineForDeletion(RuntimeEnvironment.getApplication(), "41"));
		assertTrue(MaterialEditQuote.checkMaterialQuoteLineForDeletion(RuntimeEnvironment.getApplication(), "42"));

		MaterialEditQuote screen = open("41");
		// btnRight is pressed on the transmitted line's screen; the refusal dialog, not a delete,
		// is expected.
		screen.getWindow().getDecorView().findViewWithTag("btnRight").performClick();
		// Runs the posted work so the dialog exists before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog refusal = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.MaterialQuoteLineCannotBeDeletedTransmitted), shadowOf(refusal).getMessage().toString());
		assertFalse(screen.isFinishing());
		// Still two rows, so the refused delete removed nothing.
		assertEquals("2", count("SELECT COUNT(*) FROM wo_quote_material_list"));
	}
}
