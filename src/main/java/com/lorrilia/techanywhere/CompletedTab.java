/*
 * Loads the completed work orders from the local SQLite table wo_list, newest completion first,
 * and shows them in a ListView through ListTableAdapter. The "configDisplayWOName" and
 * "configDisplayWOAddress" settings decide whether the name and address columns are hidden. Three
 * parallel lists keep each row's work order id, scheduled date and scheduled time, so a tap can
 * open SignatureList for that row. handleActivityResult either passes the home result up by
 * finishing the host activity, or rebuilds the list after any result that was not a cancel.
 */
package com.lorrilia.techanywhere;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;

public class CompletedTab extends Fragment {
	/**
	 * These three lists are filled at the cursor's position, so index n matches list row n;
	 * onItemClick reads all three with the tapped position.
	 */
	private final ArrayList<String> woid = new ArrayList<>();
	private final ArrayList<String> dateid = new ArrayList<>();
	private final ArrayList<String> times = new ArrayList<>();
	
	@Override
	public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// The whole view, including the database query, is built synchronously before it is
		// returned.
		return getData();
	}
	
	@Override
	public void onSaveInstanceState(@NonNull final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the static technician id and configs as strings so they can be put back when the
		// activity is recreated.
		outState.putString("TechId", TechAnywhereDroid.TechnicianId);
		outState.putString("configs", TechAnywhereDroid.configs.toString());
	}
	
	@Override
	public void onCreateOptionsMenu(@NonNull final Menu menu, final MenuInflater inflater) {
		inflater.inflate(R.menu.homemenu, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(@NonNull final MenuItem item) {
		if (item.getItemId() == R.id.aedhome) {
			// The home item finishes the host activity; every other item falls through and is
			// still reported as handled.
			getActivity().finish();
		}

		return true;
	}
	
	private void setListAdapter(View mainView) {
		// setListAdapter(null) is called from handleActivityResult once the fragment already has a
		// view, so the current view is reused.
		if (mainView == null)
			mainView = getView();
		
		final int theme = TechAnywhereDroid.getTheme(getContext());
		final SQLiteDatabase db = TechAnywhereDroid.getDatabase(getContext());
		final String[] filter = {"completed"};
		// Result columns by index: 0 id, 1 site, 2 date completed, 3 WO name, 4 address, 5 work
		// code, 6 lowercased COD flag, 7 date scheduled, 8 time scheduled; in SQLite, || gives
		// NULL if any address part is NULL.
		final Cursor cursor = db.rawQuery("SELECT [Work Order Id], [Site Name], DateCompleted as [Date Completed], WorkOrderName AS [WO Name], Street || ', ' || City || ', ' || State || ' ' || Zip, [Work Code], lower(COD), [Date Scheduled], [Time Scheduled] FROM wo_list WHERE Status = ? ORDER BY DateCompleted DESC, TimeCompleted DESC", filter);
		final List<String[]> rows = new LinkedList<>();
		final String[] columnHeaders = {"Work Order Id", "WO Name", "Site Name", "Address", "Date Completed"};
		// Only the first column, the id cell, gets an explicit width of 16.
		final int[] columnWidths = {16, 0, 0, 0, 0};
		
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				// The cells follow the order of columnHeaders; for example, id 1234 with COD "y"
				// and code INST gives "1234 (COD)| INST", and any COD value other than "n" adds
				// the marker.
				final String[] row = {cursor.getString(0) + (cursor.getString(6).equals("n") ? "" : " (COD)") + "| " + cursor.getString(5), cursor.getString(3), cursor.getString(1), cursor.getString(4), cursor.getString(2)};
				woid.add(cursor.getPosition(), cursor.getString(0));
				dateid.add(cursor.getPosition(), cursor.getString(7));
				times.add(cursor.getPosition(), cursor.getString(8));
				rows.add(row);
					
				cursor.moveToNext();
			}
		}
		
		// Get custom configurations
		boolean configDisplayWOName = false;

		try {
			// A missing key throws JSONException and leaves the flag false, so that column ends up
			// hidden.
			configDisplayWOName = TechAnywhereDroid.configs.getBoolean("configDisplayWOName");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		boolean configDisplayWOAddress = false;

		try {
			configDisplayWOAddress = TechAnywhereDroid.configs.getBoolean("configDisplayWOAddress");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		final ArrayList<Integer> hiddenColumns = new ArrayList<>();
		
		// The hidden indexes refer to columnHeaders, where 1 is "WO Name" and 3 is "Address".
		if (!configDisplayWOName)
			hiddenColumns.add(1);
	
		if (!configDisplayWOAddress)
			hiddenColumns.add(3);
		
		((ListView) mainView.findViewById(android.R.id.list)).setAdapter(new ListTableAdapter(getActivity(), columnHeaders, rows, columnWidths, true, hiddenColumns, TechAnywhereDroid.buildRightTextMap(getContext(), theme)));
		
		// The cursor is closed only after every row has been copied into plain strings.
		cursor.close();
	}
	
	private View getData() {
		final View mainView = View.inflate(getActivity(), R.layout.listview, null);
		
		final ListView lv = mainView.findViewById(android.R.id.list);
		setListAdapter(mainView);
		
		// Change the color of the list divider
		final int topBarColor = TechAnywhereDroid.getTopBarColor(getActivity());
		// All three gradient stops use the same color, so the divider is a solid line in the top
		// bar color.
		final int[] colors = {topBarColor, topBarColor, topBarColor}; 
		final GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
		lv.setDivider(gradientDrawable);
		lv.setDividerHeight(1);
		
		lv.setTextFilterEnabled(true); 
		lv.setScrollingCacheEnabled(false);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				final Bundle bundle = new Bundle();
				bundle.putString("wo_id", woid.get(position));
				bundle.putString("wo_date", dateid.get(position));
				bundle.putString("wo_time", times.get(position));
				final Intent myIntent = new Intent(parent.getContext(), SignatureList.class);
				myIntent.putExtras(bundle);
				// The request code is 1; SignatureList's result code is what handleActivityResult
				// acts on.
				startActivityForResult(myIntent, 1);
			}
		});
		
		return mainView;
	}
	
	public void handleActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Setting the same home result before finishing lets the home action close each screen in
		// turn back to the start.
		if (resultCode == TechAnywhereDroid.homeResult) {
			getActivity().setResult(TechAnywhereDroid.homeResult);
			getActivity().finish();
		} else if (resultCode != Activity.RESULT_CANCELED) {
			setListAdapter(null);
		}
	}
}
