/*
 * Shows the technician's work orders whose status is "unacknowledged", read from the local wo_list
 * table and ordered by a sort option stored in persistent_dictionary. The options menu opens a
 * dialog of radio buttons; picking a different option saves it and rebuilds the list through
 * setListAdapter. Each row copies its id, date, time and site name into four parallel lists by
 * cursor position, and the click listener reads them back to open Information through the host
 * activity. handleActivityResult either finishes the host activity or reloads the list.
 */
package com.lorrilia.techanywhere;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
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
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;

public class PendingTab extends Fragment {

	/**
	 * 1 = work order id, 2 = date/time, 3 = site name, 4 = date plus call sequence, 5 = call
	 * sequence; 0 means nothing was checked and leaves the date/time order.
	 */
	private int sortOption;

	//An array list to hold Work Order ids
	private final ArrayList<String> woid;
	//An array list to hold the Work Order dates
	private final ArrayList<String> dateid;
	//An array list to hold the Work Order times
	private final ArrayList<String> times;
	//An array list to hold site names
	private final ArrayList<String> siteNames;

	public PendingTab() {
		// This default only holds until setListAdapter finds a stored value in
		// persistent_dictionary.
		sortOption = 2; //2 = Sort by date scheduled/time scheduled ascending
		woid = new ArrayList<>();
		dateid = new ArrayList<>();
		times = new ArrayList<>();
		siteNames = new ArrayList<>();
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container,
							  Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is never called and the sort dialog cannot be opened.
		setHasOptionsMenu(true);
		return getData();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// configs is a JSON object, so it is saved in its string form.
		outState.putString("TechId", TechAnywhereDroid.TechnicianId);
		outState.putString("configs", TechAnywhereDroid.configs.toString());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.settingsmenu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.aedsettings:
				View customView = View.inflate(getActivity(), R.layout.workorder_sort_settings, null);
				// The list query always filters on one status, so sorting by status is hidden.
				customView.findViewById(R.id.statusRB).setVisibility(View.GONE);
				RadioButton workOrderRB = (RadioButton) customView.findViewById(R.id.workOrderIdRB);
				RadioButton dateScheduledRB = (RadioButton) customView.findViewById(R.id.dateRB);
				RadioButton siteNameRB = (RadioButton) customView.findViewById(R.id.siteNameRB);
				RadioButton callSequenceRB = (RadioButton) customView.findViewById(R.id.callSequenceRB);
				RadioButton sequenceOnlyRB = (RadioButton) customView.findViewById(R.id.sequenceOnlyRB);
				// Pre-checks the button for the current option; any value outside 1 to 5 leaves
				// all of them unchecked.
				switch(this.sortOption) {
					case 1: workOrderRB.setChecked(true);
						break;
					case 2: dateScheduledRB.setChecked(true);
						break;
					case 3: siteNameRB.setChecked(true);
						break;
					case 4: callSequenceRB.setChecked(true);
						break;
					case 5: sequenceOnlyRB.setChecked(true);
						break;
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setView(customView);
				builder.setTitle(R.string.WorkOrderSettings);
				builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Stays 0 when no button is checked, which setListAdapter treats as the
						// default date/time order.
						int newSortOption = 0;
						if(workOrderRB.isChecked())
							newSortOption = 1;
						else if(dateScheduledRB.isChecked())
							newSortOption = 2;
						else if(siteNameRB.isChecked())
							newSortOption = 3;
						else if(callSequenceRB.isChecked())
							newSortOption = 4;
						else if(sequenceOnlyRB.isChecked())
							newSortOption = 5;

						// Saves and reloads only on a change. The delete-then-insert acts as an
						// upsert, so the key holds one row; the value is stored as text and read
						// back with getInt.
						if(sortOption != newSortOption) {
							sortOption = newSortOption;
							TechAnywhereDroid.getDatabase(getContext()).execSQL("DELETE FROM persistent_dictionary WHERE key = ?",
									new String[]{"sort_pending_work_orders_by"});
							TechAnywhereDroid.getDatabase(getContext()).execSQL("INSERT INTO persistent_dictionary VALUES (?, ?)",
									new String[]{"sort_pending_work_orders_by", sortOption + ""});
							// Passing null makes setListAdapter use getView(), which is valid here
							// because the fragment's view already exists.
							setListAdapter(null);
						}
					}
				});
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private void setListAdapter(View view) {
		if(view == null)
			view = getView();

		int themeId = TechAnywhereDroid.getTheme(getContext());

		Cursor cursor = TechAnywhereDroid.getDatabase(getContext()).rawQuery("SELECT value FROM persistent_dictionary WHERE key = ?",
				new String[]{"sort_pending_work_orders_by"});
		// When no sort value is stored, the field keeps its current value.
		if(cursor.moveToFirst()) {
			this.sortOption = cursor.getInt(0);
		}
		cursor.close();

		String[] selectionArgs = new String[]{"unacknowledged"};
		boolean configDisplayWOName = false;
		// A missing or non-boolean key leaves the flag false, so that column is hidden.
		try {
			configDisplayWOName = TechAnywhereDroid.configs.getBoolean("configDisplayWOName");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		boolean configDisplayWOAddress = false;
		try {
			configDisplayWOAddress = TechAnywhereDroid.configs.getBoolean("configDisplayWOAddress");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		String orderByClause = " ORDER BY [Date Scheduled], [Time Scheduled]";
		switch(this.sortOption) {
			case 0:
				break;
			case 1: //Sort by work order id
				orderByClause = " ORDER BY [Work Order Id]";
				break;
			case 2: //Date and time ascending
				orderByClause = " ORDER BY [Date Scheduled], [Time Scheduled]";
				break;
			case 3: //Site name
				orderByClause = " ORDER BY [Site Name]";
				break;
			case 4: //Call seq and date/time scheduled
				orderByClause = " ORDER BY [Date Scheduled], CAST([Call Seq] AS REAL)";
				break;
			case 5: //Call seq
				orderByClause = " ORDER BY CAST([Call Seq] AS REAL)";
				break;
		}
		// Date and time are appended as tie-breakers, e.g. option 3 gives " ORDER BY [Site Name],
		// [Date Scheduled], [Time Scheduled]".
		if(this.sortOption != 2) {
			orderByClause += ", [Date Scheduled], [Time Scheduled]";
		}

		if(this.sortOption == 1) {
			// The id-sorted query below joins wo_sorting on "id|date|time" and orders by JoinRank,
			// so this table must be built first.
			OpenTab.createTempTableForSorting(TechAnywhereDroid.getDatabase(getContext()), this.sortOption);
		}

		Cursor cur = null;
		// Index of [Work Code]: 10 in the 11-column id-sorted query, 7 in the 8-column query; COD
		// (7 vs 5) and address (9 vs 6) shift the same way.
		int rightViewColumn = 10;
		if(this.sortOption == 1) {
			cur = TechAnywhereDroid.getDatabase(getContext()).rawQuery("SELECT [Work Order Id], WorkOrderName AS [Work Order Name], [Site Name], [Date Scheduled], [Time Scheduled], ServerStatus AS [Server Status], " +
							"WOTechRn, lower(COD), Status, Street || ', ' || City || ', ' || State || ' ' || Zip, [Work Code]" +
							" FROM wo_list JOIN wo_sorting ON wo_list.[Work Order Id] || '|' || wo_list.[Date Scheduled] || '|' || wo_list.[Time Scheduled] = wo_sorting.JoinValue WHERE Status= ? ORDER BY JoinRank", selectionArgs);
		} else {
			cur = TechAnywhereDroid.getDatabase(getContext()).rawQuery("SELECT [Work Order Id],  WorkOrderName AS [WO Name], [Site Name], [Date Scheduled], [Time Scheduled], lower(COD), Street || ', ' || City || ', ' || State || ' ' || Zip, [Work Code]" +
					" FROM wo_list WHERE Status = ?" + orderByClause, selectionArgs);
			rightViewColumn = 7;
		}
		ArrayList<Boolean> codList = new ArrayList<>();
		List<String[]> items = new LinkedList<>();
		String[] headers = new String[] {getString(R.string.WorkOrderId), getString(R.string.WoName), getString(R.string.SiteName),
				getString(R.string.Address), getString(R.string.DateScheduled)};
		int[] weights = new int[] {16,0,0,0,0};

		if(cur.moveToFirst()) {
			while(cur.isAfterLast() == false) {
				// Converts the stored 24-hour "HH:MM" time to 12-hour form: "13:05" gives 1:05 PM,
				// "00:30" gives 12:30 AM, "12:00" stays 12:00 PM; only the hour is changed.
				String[] time = cur.getString(4).split(":");
				int lHour = Integer.parseInt(time[0]);
				String ampm = "";
				if (lHour >= 12) {
					if( lHour != 12) { //Don't subtract 12 from 12, if 12 it's 12pm
						lHour -= 12;
					}
					ampm = "PM";
				} else {
					if( lHour == 0) { //Don't show 0, it's 12AM
						lHour = 12;
					}
					ampm = "AM";
				}
				String[] row = {cur.getString(0), cur.getString(1), cur.getString(2), cur.getString(this.sortOption == 1 ? 9 : 6),
						cur.getString(3) + "\t\t" + lHour + ":" + time[1] + " " + ampm};
				// add(index, …) inserts at the cursor position, so on a reload the new rows fill
				// indices 0 to n-1 ahead of older entries, keeping click positions aligned with
				// the shown rows.
				this.woid.add(cur.getPosition(), cur.getString(0));
				this.dateid.add(cur.getPosition(), cur.getString(3));
				this.times.add(cur.getPosition(), cur.getString(4));
				this.siteNames.add(cur.getPosition(), cur.getString(2));

				// COD is lower-cased in SQL, so both "Y" and "y" mark the order as COD.
				if(cur.getString(this.sortOption == 1 ? 7 : 5).equals("y")) {
					row[0] += " (COD)";
					codList.add(true);
				} else {
					codList.add(false);
				}

				// The work code is appended to the first cell after a "| " separator, and the
				// adapter is given a right-text map.
				row[0] += "| " + cur.getString(rightViewColumn);
				items.add(row);
				cur.moveToNext();
			}
		}
		// Indices refer to headers: 1 is the work order name, 3 the address.
		ArrayList<Integer> cols_to_hide = new ArrayList<>();
		if(configDisplayWOName == false) {
			cols_to_hide.add(1);
		}
		if(configDisplayWOAddress == false) {
			cols_to_hide.add(3);
		}
		((ListView) view.findViewById(android.R.id.list)).setAdapter(new ListTableAdapter(this.getActivity(), headers, items, weights, true, cols_to_hide,
			TechAnywhereDroid.buildRightTextMap(getContext(), themeId)));
		// Closed only after every row has been copied into items and the parallel lists.
		cur.close();
	}
	
	private View getData() {
		View view = View.inflate(getActivity(), R.layout.listview, null);
		ListView lv1=(ListView) view.findViewById(android.R.id.list);
		
		// The inflated view is passed in because getView() still returns null while onCreateView
		// is running.
		setListAdapter(view);

		//Modify divider color to match top bar color
		int topBarColor = TechAnywhereDroid.getTopBarColor(getActivity());
		// Three stops of the same color give a solid one-pixel divider in the top bar color.
		int[] colors = {topBarColor, topBarColor, topBarColor};

		GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
		lv1.setDivider(gradient);
		lv1.setDividerHeight(1);

		//Enable text filter to search the list
		lv1.setTextFilterEnabled(true);
		lv1.setScrollingCacheEnabled(false);
		        
        /**
         * On Click event for Single Work Order Row
         * */
		lv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// position indexes the parallel lists filled in setListAdapter.
			public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
				Bundle extras = new Bundle();

				// Tells Information that the order comes from the unacknowledged list.
				extras.putBoolean("unacknowledged", true);
				extras.putString("wo_id",  PendingTab.this.woid.get(position));
				extras.putString("wo_date", PendingTab.this.dateid.get(position));
				extras.putString("wo_time", PendingTab.this.times.get(position));
				extras.putString("siteName", PendingTab.this.siteNames.get(position));
							
				// Started from the host activity with request code 1, so the result is delivered
				// to that activity rather than to this fragment.
				Intent in = new Intent(parent.getContext(), Information.class);
				in.putExtras(extras);

				//use 1 as the request code
				PendingTab.this.getActivity().startActivityForResult(in, 1);
			}
		});

		return view;
	}
    
    /**
     * requestCode and data are ignored. A homeResult is passed up and closes the host activity;
     * any other result reloads the list so changes made in Information appear.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    	if (resultCode == TechAnywhereDroid.homeResult) {
			this.getActivity().setResult(TechAnywhereDroid.homeResult); 
			this.getActivity().finish();
		} else {
			setListAdapter(null);
		}
    }
}
