/*
 * Tests Material.checkMaterialLineForEdit on four material lines of one equipment item. Each line
 * is set up to hit one rule: transmitted, signed off, carrying a purchase-order number, or none of
 * these. The last argument names the action, and the purchase-order line is refused only when it
 * is "deleted".
 */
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
		// The static handle is cleared so getDatabase returns one for this test's application.
		TechAnywhereDroid.database = null;
		TechAnywhereDroid.TechnicianId = "T1";
		db = TechAnywhereDroid.getDatabase(RuntimeEnvironment.getApplication());
	}

	@Test
	public void transmittedSignedOffAndPurchaseOrderLinesAreNotDeleted() {
		db.execSQL("INSERT INTO wo_material_list ([Work Order Id], [Equipment Id], RN, Transmitted, SignedOff, [PO#])"
				+ " VALUES ('W1','E','1','y','n',''), ('W1','E','2','n','y',''), ('W1','E','3','n','n','PO7'), ('W1','E','4','n','n','')");
		// The activity is built without setup(), so its onCreate never runs; it only serves as the
		// Activity argument of the static check.
		Material activity = Robolectric.buildActivity(Material.class, new Intent().putExtra("wo_id", "W1").putExtra("equip_id", "E")).get();
		for (String rn : new String[] {"1", "2", "3"})
			assertFalse(rn, Material.checkMaterialLineForEdit(activity, "E", rn, false, "deleted"));
		// a purchase-order line may still be changed, only not deleted
		assertTrue(Material.checkMaterialLineForEdit(activity, "E", "3", false, "changed"));
		// RN 4 has no transmitted flag, sign-off or PO number, so deleting it is allowed.
		assertTrue(Material.checkMaterialLineForEdit(activity, "E", "4", false, "deleted"));
	}
}
