package com.lorrilia.techanywhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class TargetIntegrationTest {

	private StandIn server;
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		server = StandIn.start(0, Paths.get("stubs/server/data"), null);
		TechAnywhereDroid.connectToDatabase(context);
		TechAnywhereDroid.setDefaultConfigs();
		TechAnywhereDroid.configs.put("configTargetIntegrationTestURL", "http://127.0.0.1:" + server.httpPort() + "/target");
		TechAnywhereDroid.getDatabase(context).execSQL("INSERT INTO wo_list ([Work Order Id], [Date Scheduled], [Time Scheduled], Status, StoreNumber) VALUES (?, ?, ?, ?, ?)",
				new String[]{"WO-T", "2026-01-05", "08:00", "open", "T-1234"});
		// A second work order with an empty store number, which isTargetWorkOrder must reject.
		TechAnywhereDroid.getDatabase(context).execSQL("INSERT INTO wo_list ([Work Order Id], [Date Scheduled], [Time Scheduled], Status, StoreNumber) VALUES (?, ?, ?, ?, ?)",
				new String[]{"WO-N", "2026-01-05", "09:00", "open", ""});
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
	}

	private String lastStatus() {
		// Returns null when the work order has no visit yet.
		android.database.Cursor c = TechAnywhereDroid.getDatabase(context).rawQuery(Query.retrieveStatusOfLastVisit, new String[]{"WO-T"});
		String status = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return status;
	}

	@Test
	public void visitFollowsTheStatusChangesUntilCheckOut() {
		assertTrue(TargetIntegration.isTargetWorkOrder(context, "WO-T"));
		assertFalse(TargetIntegration.isTargetWorkOrder(context, "WO-N"));

		TargetIntegration.setEnrouteToVisit(context, "WO-T", "2026-01-05", "08:00", "Vendor", "77", false, "travel");
		int visitId = TargetIntegration.getVisitIdForWorkOrder(context, "WO-T");
		// -1 means there is no open visit, so any other id shows that setEnrouteToVisit opened
		// one.
		assertNotEquals(-1, visitId);
		assertEquals("En-route", lastStatus());

		TargetIntegration.setCheckin(context, "WO-T", "2026-01-05", "08:00", "Vendor", "77", "40.0", "-75.0", "onsite", false, true);
		assertEquals("Check-in", lastStatus());
		TargetIntegration.setCheckout(context, "WO-T", "2026-01-05", "08:00", "Vendor", "77", "40.0", "-75.0", false, "completed", false, null);
		assertEquals("Check-out", lastStatus());
		// Check-out closes the visit, so no open visit id remains.
		assertEquals(-1, TargetIntegration.getVisitIdForWorkOrder(context, "WO-T"));

		// A closed visit is not reopened by a follow-up that may not create one.
		TargetIntegration.createFollowUp(context, "WO-T", "2026-01-05", "08:00", "Vendor", "77", "", "", false, "Parts", "Additional Work", false, "completed");
		assertEquals("Check-out", lastStatus());
	}
}
