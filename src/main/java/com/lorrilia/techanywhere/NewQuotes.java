package com.lorrilia.techanywhere;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Quotes page of OpenMain for the newer quote method (configQuoteMethod other than "original").
 * It hosts NewQuoteFragment, handing it OpenMain's work order extras under the names the fragment
 * reads, and offers the fragment's remove-multiple and submit actions in its menu.
 */
public class NewQuotes extends BaseFragmentActivity {
	private NewQuoteFragment fragment;
	private boolean removing = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		setTitle("Quotes for WO: " + extras.getString("wo_id"));

		if (savedInstanceState == null) {
			Bundle args = new Bundle();
			args.putString("workOrderId", extras.getString("wo_id"));
			args.putString("workOrderDateScheduled", extras.getString("wo_date"));
			args.putString("workOrderTimeScheduled", extras.getString("wo_time"));
			// OpenMain is started with wo_tech_rn and adds woTechRn to the bundle it hands on.
			args.putString("woTechRn", extras.containsKey("woTechRn") ? extras.getString("woTechRn") : extras.getString("wo_tech_rn"));
			args.putBoolean("isCOD", extras.getBoolean("wo_cod"));
			args.putString("siteName", extras.getString("siteName"));
			fragment = new NewQuoteFragment();
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
		} else {
			fragment = (NewQuoteFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("TechId", TechAnywhereDroid.TechnicianId);
		outState.putString("configs", TechAnywhereDroid.configs.toString());
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		TechAnywhereDroid.TechnicianId = savedInstanceState.getString("TechId");
		TechAnywhereDroid.restoreConfigsFromString(savedInstanceState.getString("configs"));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.remove, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.aedhome:
			setResult(TechAnywhereDroid.homeResult);
			finish();
			return true;
		case R.id.removeMultiple:
			removing = true;
			fragment.buildMultipleRemoveScreen();
			return true;
		case R.id.submit:
			fragment.getView().findViewById(R.id.btnSubmitQuote).performClick();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Back leaves the checkbox list first, then the screen. */
	@Override
	public void onBackPressed() {
		if (removing) {
			removing = false;
			fragment.buildRegularScreen();
		} else {
			super.onBackPressed();
		}
	}
}
