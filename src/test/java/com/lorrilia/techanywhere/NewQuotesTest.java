package com.lorrilia.techanywhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NewQuotesTest {

	/** OpenMain's page bundle reaches NewQuoteFragment under the names the fragment reads. */
	@Test
	public void hostsNewQuoteFragmentWithTheWorkOrder() {
		TechAnywhereDroid.database = null;
		TechAnywhereDroid.getDatabase(RuntimeEnvironment.getApplication());
		Intent page = new Intent().putExtra("wo_id", "W1").putExtra("wo_date", "2026-12-17").putExtra("wo_time", "08:00")
				.putExtra("wo_tech_rn", "9").putExtra("woTechRn", "9").putExtra("wo_cod", true).putExtra("siteName", "Main St");
		NewQuotes screen = Robolectric.buildActivity(NewQuotes.class, page).setup().get();
		NewQuoteFragment fragment = (NewQuoteFragment) screen.getSupportFragmentManager().findFragmentById(android.R.id.content);
		assertTrue(fragment.isResumed());
		Bundle args = fragment.getArguments();
		assertEquals("W1", args.getString("workOrderId"));
		assertEquals("2026-12-17", args.getString("workOrderDateScheduled"));
		assertEquals("08:00", args.getString("workOrderTimeScheduled"));
		assertEquals("9", args.getString("woTechRn"));
		assertTrue(args.getBoolean("isCOD"));
		assertEquals("Main St", args.getString("siteName"));
	}
}
