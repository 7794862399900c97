package com.lorrilia.techanywhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MaterialTest {
	private SQLiteDatabase db;

	@Before
	public void openDatabase() {
		TechAnywhereDroid.database = null;
		TechAnywhereDroid.TechnicianId = "T1";
		db = TechAnywhereDroid.getDatabase(RuntimeEnvironment.getApplication());
	}

	@Test
	public void materialLineAddedThroughMaterialEditIsListed() {
		db.execSQL("INSERT INTO static_location_list VALUES ('TRUCK1', 'Truck one')");
		db.execSQL("INSERT INTO static_part_list ([Part Number], Description, [Unit Price], [Unit Cost], PartNumberRN, UnitofMeasurement, Markup, SerializedFlag)"
				+ " VALUES ('FLT-20', 'Filter', '10.00', '6.00', '77', 'EA', 'n', 'n')");
		Intent start = new Intent().putExtra("wo_id", "W1").putExtra("equip_id", "RTU-1").putExtra("woTechRn", "9")
				.putExtra("wo_date", "2026-12-17").putExtra("wo_time", "08:00").putExtra("wo_cod", false);
		Material material = Robolectric.buildActivity(Material.class, start).setup().get();
		material.onWindowFocusChanged(true);
		material.findViewById(R.id.btnAdd).performClick();

		MaterialEdit edit = Robolectric.buildActivity(MaterialEdit.class, shadowOf(material).getNextStartedActivity()).setup().get();
		View form = edit.getWindow().getDecorView();
		// the part that MaterialLookup hands back
		form.findViewWithTag("part_number").performClick();
		shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), 0, new Intent().putExtra("part", "FLT-20"));
		((EditText) form.findViewWithTag("quantity")).setText("2");
		form.findViewWithTag("btnLeft").performClick();
		assertTrue(edit.isFinishing());

		material.onWindowFocusChanged(true);
		assertEquals(1, material.getListAdapter().getCount());
		assertEquals("FLT-20", ((String[]) material.getListAdapter().getItem(0))[1]);
	}

	@Test
	public void transmittedSignedOffAndPurchaseOrderLinesAreNotDeleted() {
		db.execSQL("INSERT INTO wo_material_list ([Work Order Id], [Equipment Id], RN, Transmitted, SignedOff, [PO#])"
				+ " VALUES ('W1','E','1','y','n',''), ('W1','E','2','n','y',''), ('W1','E','3','n','n','PO7'), ('W1','E','4','n','n','')");
		Material activity = Robolectric.buildActivity(Material.class, new Intent().putExtra("wo_id", "W1").putExtra("equip_id", "E")).get();
		for (String rn : new String[] {"1", "2", "3"})
			assertFalse(rn, Material.checkMaterialLineForEdit(activity, "E", rn, false, "deleted"));
		// a purchase-order line may still be changed, only not deleted
		assertTrue(Material.checkMaterialLineForEdit(activity, "E", "3", false, "changed"));
		assertTrue(Material.checkMaterialLineForEdit(activity, "E", "4", false, "deleted"));
	}
}
