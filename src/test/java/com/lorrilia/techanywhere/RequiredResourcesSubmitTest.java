package com.lorrilia.techanywhere;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class RequiredResourcesSubmitTest {

	@Test
	public void submitSendsTheEquipmentsRequestToTheOffice() throws Exception {
		StandIn office = StandIn.start(0, Paths.get("stubs/server/data"), null);
		try {
			TechAnywhereDroid.database = null;
			SQLiteDatabase db = TechAnywhereDroid.getDatabase(RuntimeEnvironment.getApplication());
			db.execSQL("INSERT INTO persistent_dictionary (key, value) VALUES ('url', ?)", new Object[] {StandIn.HOST + ":" + office.httpPort()});
			db.execSQL("INSERT INTO wo_rr_material_list VALUES ('2', 'FLT-20', 'Filter', 'RTU-1', 'W1', 'n', '51', '77')");
			Intent start = new Intent().putExtra("wo_id", "W1").putExtra("equip_id", "RTU-1").putExtra("woTechRn", "9");
			RequiredResources screen = Robolectric.buildActivity(RequiredResources.class, start).setup().get();
			RequiredResourcesSubmit tab = (RequiredResourcesSubmit) screen.getSupportFragmentManager().findFragmentByTag("Submit");
			View submit = tab.getView().findViewById(R.id.btnSubmit);
			submit.performClick();
			// the send runs on its own thread and enables the button again when it ends
			for (int wait = 0; wait < 200 && !submit.isEnabled(); wait++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals(true, screen.getEquipmentSent());
			Cursor row = db.rawQuery("SELECT Transmitted FROM wo_rr_material_list WHERE RN = '51'", null);
			row.moveToFirst();
			assertEquals("y", row.getString(0));
			row.close();
			assertEquals(1, office.query("SELECT mssge_id FROM received_message WHERE mssge_actn = 'RequiredResources'").length());
		} finally {
			office.stop();
		}
	}
}
