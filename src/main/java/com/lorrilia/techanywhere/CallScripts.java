/*
 * Lists the call-script questions and responses for one work order, read-only. onCreate takes the
 * work order id and site name from the launching intent's extras and sets the title and custom
 * action bar. getData then queries wo_call_script_list and hands the question and response
 * columns, as two parallel arrays, to an OverUnderAdapter. The technician id and configs held in
 * TechAnywhereDroid's static fields go into the saved-instance bundle and are read back from it.
 */
package com.lorrilia.techanywhere;

import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.lorrilia.helpers.CustomBarParams;
import com.lorrilia.helpers.XOi;

public class CallScripts extends BaseListActivity {
	private String currentWOId = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		currentWOId = extras.getString("wo_id");

		String siteName = extras.getString("siteName");
		setTitle("Call Scripts\nWO: " + currentWOId + " (" + siteName + ")");

		TechAnywhereDroid.setupCustomActionBarForActivity(this, currentWOId, new CustomBarParams(false, null));

		getData(currentWOId);
	}

	// region Save / Restore State
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The static TechAnywhereDroid values are copied into the bundle so onRestoreInstanceState
		// can put them back when the activity is recreated.
		savedInstanceState.putString("TechId", TechAnywhereDroid.TechnicianId);
		savedInstanceState.putString("configs", TechAnywhereDroid.configs.toString());
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restore UI state from the savedInstanceState.
		// This bundle has also been passed to onCreate.
		TechAnywhereDroid.TechnicianId = savedInstanceState.getString("TechId");
		TechAnywhereDroid.restoreConfigsFromString(savedInstanceState.getString("configs"));
	}
	// endregion

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.homemenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.aedhome:
				setResult(TechAnywhereDroid.homeResult);
				CallScripts.this.finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	public void getData(String wo_id) {

		// Sorting by length(Ln) before Ln orders numeric line strings naturally: "2" comes before
		// "10", whereas a plain text sort would put "10" first.
		Cursor c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT Question, Response FROM wo_call_script_list " + "WHERE [Work Order Id] = ? "
				+ "ORDER BY length(Ln), Ln", new String[] {wo_id});

		String[] call_scripts = new String[c.getCount()], second_column_values = new String[c.getCount()];

		boolean isDeeplink = false;
		if (c.moveToFirst()) {
			while (!c.isAfterLast()) {
				// A question mentioning "XOi" only decides whether the action-bar button is shown
				// below.
				if (c.getString(0).contains("XOi"))
					isDeeplink = true;
				// The cursor position indexes both arrays, so question i and response i stay
				// paired.
				call_scripts[c.getPosition()] = c.getString(0);
				second_column_values[c.getPosition()] = c.getString(1);
				c.moveToNext();
			}
		}

		c.close();

		OverUnderAdapter adapter = new OverUnderAdapter(this, call_scripts, second_column_values);
		setListAdapter(adapter);
		ListView listView = getListView();
		int backgroundColor = TechAnywhereDroid.getTopBarColor(this);
		// All three gradient stops are the same colour, so the divider is a solid 1-pixel line in
		// the top bar's colour.
		GradientDrawable divider = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { backgroundColor, backgroundColor,
				backgroundColor });
		listView.setDivider(divider);
		listView.setDividerHeight(1);
		listView.setScrollingCacheEnabled(false);

		if (XOi.isDeeplinkIntegrationOn() && isDeeplink)
			TechAnywhereDroid.toggleXOiActionBarButtonVisibility(this, View.VISIBLE);
	}
}
