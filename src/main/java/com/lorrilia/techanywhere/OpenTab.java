/*
 * Shows the technician's open work orders as a table read from the local SQLite wo_list table,
 * leaving out rows whose Status is unacknowledged, completed or cancelled. onCreateView loads the
 * saved sort choice, then getData inflates the list and setListAdapter runs the query from
 * getOpenTabSQL. That query fills per-row lists (ids, dates, times, sites, WOTechRn, COD) which
 * the item click handler indexes by position to open OpenMain. For the status and work-order-id
 * sorts, getOpenTabSQL first rebuilds a temporary wo_sorting table of rank/value pairs that the
 * query joins on. The settings menu persists a new sort choice and reloads the list, and
 * handleActivityResult either reloads or finishes the activity.
 */
package com.lorrilia.techanywhere;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class OpenTab extends Fragment {
	/**
	 * Per-row values are held in lists indexed like the displayed rows, so the click handler can
	 * read entry pos for the tapped row.
	 */
	private ArrayList<String> woid = new ArrayList<String>();
	private ArrayList<String> dateid = new ArrayList<String>();
	private final ArrayList<String> times = new ArrayList<String>();
	private ArrayList<String> WOTechRn = new ArrayList<String>(); 
	private ArrayList<Boolean> COD = new ArrayList<Boolean>();
	private ArrayList<String> sites = new ArrayList<String>();
	/**
	 * Sort choices: 0 status, 1 work order id, 2 date and time scheduled, 3 site name, 4 date then
	 * call sequence, 5 call sequence only.
	 */
	private int sortOption = 0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
        
        // The sort option must be loaded before getData, because the list query is built from it.
        setupScreenVariables();

		return getData();
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        // Stores the technician id and the configs JSON as strings under "TechId" and "configs".
        outState.putString("TechId", TechAnywhereDroid.TechnicianId);
        outState.putString("configs", TechAnywhereDroid.configs.toString());
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.settingsmenu, menu);
    }
    @Override public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
	    	case R.id.aedsettings:
	    		// Builds the sort dialog, with the radio button for the current sortOption
	    		// pre-checked.
	    		View view = View.inflate(getActivity(), R.layout.workorder_sort_settings, null);
	    		
	    		final RadioButton statusRB = view.findViewById(R.id.statusRB);
	    		final RadioButton workOrderRB = view.findViewById(R.id.workOrderIdRB);
	    		final RadioButton dateScheduledRB = view.findViewById(R.id.dateRB);
	    		final RadioButton siteNameRB = view.findViewById(R.id.siteNameRB);
	    		final RadioButton callSequenceRB = view.findViewById(R.id.callSequenceRB);
	    		final RadioButton sequenceOnlyRB = view.findViewById(R.id.sequenceOnlyRB);
	    		switch (sortOption) {
		    		case 0: statusRB.setChecked(true); break;
		    		case 1: workOrderRB.setChecked(true); break;
		    		case 2: dateScheduledRB.setChecked(true); break;
		    		case 3: siteNameRB.setChecked(true); break;
		    		case 4: callSequenceRB.setChecked(true); break;
		    		case 5: sequenceOnlyRB.setChecked(true); break;
	    		}
	    		
	    		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    		builder.setView(view);
	    		builder.setTitle(R.string.WorkOrderSettings);
	    		builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
	    		    public void onClick(DialogInterface dialog, int which) {
	    		    	// Stays 0 (status sort) if no button is checked.
	    		    	int newSortOption = 0;
	    		    	if (statusRB.isChecked()) {
	    		    		newSortOption = 0;
	    		    	} else if (workOrderRB.isChecked()) {
	    		    		newSortOption = 1;
	    		    	} else if (dateScheduledRB.isChecked()) {
	    		    		newSortOption = 2;
	    		    	} else if (siteNameRB.isChecked()) {
	    		    		newSortOption = 3;
	    		    	} else if (callSequenceRB.isChecked()) {
	    		    		newSortOption = 4;
	    		    	} else if (sequenceOnlyRB.isChecked()) {
	    		    		newSortOption = 5;
	    		    	}
	    		    	// Only a changed choice is saved, by deleting and then inserting so the
	    		    	// dictionary keeps one row for the key. The list is then reloaded through
	    		    	// getView(), since view is null.
	    		    	if (sortOption != newSortOption) {
	    		    		sortOption = newSortOption;
	    		    		TechAnywhereDroid.getDatabase(getContext()).execSQL("DELETE FROM persistent_dictionary WHERE key = ?", new String[] { "sort_work_orders_by" });
	    		    		TechAnywhereDroid.getDatabase(getContext()).execSQL("INSERT INTO persistent_dictionary VALUES (?, ?)", new String[] { "sort_work_orders_by", sortOption + "" });
	    		    		
	    		    		setListAdapter(null);
	    		    	}
	    		    }
	    		});
	    		builder.create().show();
    			return true;
			default:
	            return super.onOptionsItemSelected(item);
    	}
    }
    
    /**
     * Returns 0 (status sort) when no value has been stored; getInt converts the stored text value
     * to a number.
     */
    public static int getSortOption(Context context) {
    	Cursor cursor = TechAnywhereDroid.getDatabase(context).rawQuery("SELECT value FROM persistent_dictionary WHERE key = ?", new String[] { "sort_work_orders_by" });
    	int sortOption = 0;
    	if (cursor.moveToFirst()) {
    		sortOption = cursor.getInt(0);
    	}
    	cursor.close();
    	
    	return sortOption;
    }
    
    /**
     * Every variant binds three Status parameters. For example, option 3 gives " ORDER BY [Site
     * Name], [Date Scheduled], [Time Scheduled]", while option 2 adds nothing because it already
     * orders by date and time.
     */
    public static String getOpenTabSQL(Context context, int sortOption) {
    	String orderBy = " ORDER BY Status";
    	if (sortOption == 1) {
    		orderBy = " ORDER BY [Work Order Id]";
    	} else if (sortOption == 2) {
    		orderBy = " ORDER BY [Date Scheduled], [Time Scheduled]";
    	} else if (sortOption == 3) {
    		orderBy = " ORDER BY [Site Name]";
    	} else if (sortOption == 4) {
    		orderBy = " ORDER BY " + "[Date Scheduled], CAST([Call Seq] AS REAL)";
    	} else if (sortOption == 5) {
    		orderBy = " ORDER BY CAST([Call Seq] AS REAL)";
    	}
    	if (sortOption != 2) {
    		orderBy += ", [Date Scheduled], [Time Scheduled]";
    	}
    	
    	// Side effect: this rebuilds the temporary wo_sorting table before the SQL is returned.
    	// The returned query must therefore run afterward on the same database connection, because
    	// SQLite temp tables are per connection.
    	if (sortOption == 0 || sortOption == 1) {
    		createTempTableForSorting(TechAnywhereDroid.getDatabase(context), sortOption);
    	}
    	
    	// Joining Status to JoinValue and ordering by JoinRank puts configured statuses first, in
    	// configured order. Statuses that are not configured share the last rank and fall back to
    	// Status, then date and time.
    	if (sortOption == 0) {
    		return "SELECT [Work Order Id], [Work Code], WorkOrderName AS [Work Order Name], [Site Name]," +
    			" [Date Scheduled], [Time Scheduled], ServerStatus AS [Server Status], WOTechRn, lower(COD), Status," +
    			" Street || ', ' || City || ', ' || State || ' ' || Zip" +
    			" FROM wo_list JOIN wo_sorting ON wo_list.Status = wo_sorting.JoinValue" +
    			" WHERE Status!= ? and Status!= ? and Status!= ?" +
    			" ORDER BY JoinRank, Status, [Date Scheduled], [Time Scheduled]";
    	} else if (sortOption == 1) {
    		// The join key is "id|date|time", the same string createTempTableForSorting stores, so
    		// JoinRank alone gives the numeric id order.
    		return "SELECT [Work Order Id], [Work Code], WorkOrderName AS [Work Order Name], [Site Name]," +
			" [Date Scheduled], [Time Scheduled], ServerStatus AS [Server Status], WOTechRn, lower(COD), Status," +
			" Street || ', ' || City || ', ' || State || ' ' || Zip" +
			" FROM wo_list JOIN wo_sorting ON wo_list.[Work Order Id] || '|' || wo_list.[Date Scheduled] || '|' || wo_list.[Time Scheduled] = wo_sorting.JoinValue" +
			" WHERE Status!= ? and Status!= ? and Status!= ?" +
			" ORDER BY JoinRank";
    	} else {
    		return "SELECT [Work Order Id], [Work Code], WorkOrderName AS [Work Order Name], [Site Name]," +
			" [Date Scheduled], [Time Scheduled], ServerStatus AS [Server Status], WOTechRn, lower(COD), Status," +
			" Street || ', ' || City || ', ' || State || ' ' || Zip" +
			" FROM wo_list WHERE Status!= ? and Status!= ? and Status!= ?" +
			orderBy;
    	}
    }
    
    private void setupScreenVariables() {
    	sortOption = getSortOption(getActivity());
    }

	/**
	 * A null view means reuse the fragment's current view, which is the reload path.
	 */
	private void setListAdapter(View view) {
		if (view == null) {
			view = getView();
		}
		
		int theme = TechAnywhereDroid.getTheme(getContext());

		String[] listParams = {
			"unacknowledged",
			"completed",
			"cancelled"
		};
		
		// A missing or unreadable config flag keeps the column hidden (false).
		boolean displayWOName = false;
		try {
			displayWOName = TechAnywhereDroid.configs.getBoolean("configDisplayWOName");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		boolean displayWOAddress = false;
		try {
			displayWOAddress = TechAnywhereDroid.configs.getBoolean("configDisplayWOAddress");
		} catch (JSONException e2) {
			e2.printStackTrace();
		}

		woid = new ArrayList<String>();
		dateid = new ArrayList<String>();
		WOTechRn = new ArrayList<String>();
		COD = new ArrayList<Boolean>();
		sites = new ArrayList<String>();

		Cursor cursor = TechAnywhereDroid.getDatabase(getContext()).rawQuery(getOpenTabSQL(getContext(), sortOption), listParams);

		// load list with objects
		List<String[]> items = new LinkedList<String[]>();

		// load table header
		String [] tableheader = {"Work Order Id", "WO Name", "Site Name", "Address", "Date Scheduled", "Local / Server Status"};
		
		int[] tableColumnSizes = {16, 0, 0, 0, 0, 0};

		// Query columns used: 0 id, 1 code, 2 name, 3 site, 4 date, 5 time, 6 server status, 7
		// WOTechRn, 8 lower(COD), 9 Status, 10 address.
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				String [] work = new String[6];
				
				for (int j=0; j < work.length; j++) {
					if (j==0) {
						// Only "n" marks a non-COD order; any other value is treated as COD. For
						// example, "W12" with code "PM" becomes "W12| PM" or "W12 (COD)| PM".
						if(cursor.getString(8).equals("n")){
							work[j] = cursor.getString(0) + "| " + cursor.getString(1);
						} else {
							work[j] = cursor.getString(0) + " (COD)| " + cursor.getString(1);
						}
					} else if (j==1) {
						work[1] = cursor.getString(2);
					} else if (j==2) {
						work[2] = cursor.getString(3);
					} else if (j==3) {
						work[3] = cursor.getString(10);
					} else if (j==4) {
						// convert the 24-hour scheduled time to 12-hour with AM/PM
						String [] time1 = cursor.getString(5).split(":");
						// The time must be "H:MM"-style text with a colon. For example, "13:05"
						// becomes "1:05 PM", "00:30" becomes "12:30 AM" and "12:00" stays "12:00
						// PM".
						int hour = Integer.parseInt(time1[0]);
						String amPm;
						if (hour >= 12) {
							if (hour != 12) {
								hour -= 12;
							}
							amPm = "PM";
						} else {
							amPm = "AM";
							if (hour == 0) {
								hour = 12;
							}
						}
						work[4] = cursor.getString(4) + "\t\t" + hour + ":" + time1[1] + " " + amPm;
					} else if (j==5){
						work[5] = cursor.getString(9)+" / "+cursor.getString(6); // local status / server status
					}
				}
				
				// Each value is inserted at the cursor's row position, so list index pos matches
				// list row pos for the click handler.
				woid.add(cursor.getPosition(), cursor.getString(0));
				sites.add(cursor.getPosition(), cursor.getString(3));
				dateid.add(cursor.getPosition(), cursor.getString(4));
				times.add(cursor.getPosition(), cursor.getString(5));
				WOTechRn.add(cursor.getPosition(), cursor.getString(7));

				if (cursor.getString(8).equals("n")) {
					COD.add(false);
					} else {
					COD.add(true);
				}

				items.add(work);
				cursor.moveToNext();
			}
		}
		
		// Indices 1 (WO Name) and 3 (Address) are passed to the adapter as hidden columns when
		// their config flags are off.
		ArrayList<Integer> hiddenFields = new ArrayList<Integer>();
		if (!displayWOName) {
			hiddenFields.add(1);
		}
		if (!displayWOAddress) {
			hiddenFields.add(3);
		}
		((ListView) view.findViewById(android.R.id.list)).setAdapter(new ListTableAdapter(getActivity(), tableheader, items, tableColumnSizes, true, hiddenFields, TechAnywhereDroid.buildRightTextMap(getContext(), theme)));
		
		cursor.close();
	}

	/**
	 * The adapter is attached before the list is styled and wired. Dividers are 1px and use the
	 * top bar color as a uniform gradient.
	 */
	private View getData() {
		View view = View.inflate(getActivity(), R.layout.listview, null);
		
		ListView list = (ListView) view.findViewById(android.R.id.list);

		setListAdapter(view);

		int darkBlueColor = TechAnywhereDroid.getTopBarColor(getActivity());
		int [] colors = { darkBlueColor, darkBlueColor, darkBlueColor };
		list.setDivider(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors));
		list.setDividerHeight(1);
		list.setTextFilterEnabled(true);
		list.setScrollingCacheEnabled(false);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// Passes the tapped row's stored values to OpenMain with request code 1;
			// handleActivityResult reacts to its result.
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				Bundle bundle = new Bundle();
				bundle.putString("wo_id", woid.get(pos));
				bundle.putString("wo_date", dateid.get(pos));
				bundle.putString("wo_time", times.get(pos));
				bundle.putString("wo_tech_rn", WOTechRn.get(pos));
				bundle.putBoolean("wo_cod", COD.get(pos));
				bundle.putString("siteName", sites.get(pos));

				Intent woe = new Intent(parent.getContext(), OpenMain.class);
				woe.putExtras(bundle);
				startActivityForResult(woe, 1);
			}
		});

		return view;
	}
	
	/**
	 * Collects [rank, value] pairs into a JSONArray, recreates wo_sorting, and hands the pairs to
	 * SQLiteConnection.buildSpecialInsertSQL to fill it.
	 */
	public static void createTempTableForSorting(SQLiteDatabase database, int sortOption) {
		try {
			JSONArray joinValues = new JSONArray();
			
			if (sortOption == 0) {
				// "travel,onsite" is the default when the config has no wo_status_sort. For
				// example, "Travel, OnSite" yields [0,"travel"] and [1,"onsite"].
				String statuses = "travel,onsite";
				try {
					statuses = TechAnywhereDroid.configs.getString("wo_status_sort");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				String[] statusSorting = statuses.split(",");
				
				ArrayList<String> checkedStatuses = new ArrayList<String>();
				for (int i=0; i<statusSorting.length; i++) {
					String status = statusSorting[i].toLowerCase(Locale.getDefault()).trim();
					JSONArray joinValue = new JSONArray();
					joinValue.put(i);
					joinValue.put(status);
					joinValues.put(joinValue);

					checkedStatuses.add(status);
				}
				
				// Statuses in wo_list that are not listed all get rank statusSorting.length,
				// placing them after every configured status.
				Cursor cursor = database.rawQuery("SELECT DISTINCT Status FROM wo_list", null);
				if (cursor.moveToFirst()) {
					while (!cursor.isAfterLast()) {
						String status = cursor.getString(0);
						if (!checkedStatuses.contains(status)) {
							JSONArray joinValue = new JSONArray();
							joinValue.put(statusSorting.length);
							joinValue.put(status);
							joinValues.put(joinValue);
						}
						cursor.moveToNext();
					}
				}
				cursor.close();
			} else if (sortOption == 1) {
				// Rows come in date and time order, so each id's group keeps that order. Ids are
				// keyed by their digits, so "WO-0042" maps to 42.
				Cursor cursor = database.rawQuery("SELECT [Work Order Id], [Date Scheduled], [Time Scheduled] FROM wo_list ORDER BY [Date Scheduled], [Time Scheduled]", null);
				HashMap<Integer, ArrayList<String>> workOrderMapping = new HashMap<Integer, ArrayList<String>>();
				int[] sortedWorkOrderIds = new int[cursor.getCount()];
				if (cursor.moveToFirst()) {
					while (!cursor.isAfterLast()) {
						int workOrderId = Integer.parseInt(cursor.getString(0).replaceAll("[^\\d.]", ""));
						sortedWorkOrderIds[cursor.getPosition()] = workOrderId;
						if (!workOrderMapping.containsKey(workOrderId)) {
							workOrderMapping.put(workOrderId, new ArrayList<String>());
						}
						workOrderMapping.get(workOrderId).add(cursor.getString(0) + "|" + cursor.getString(1) + "|" + cursor.getString(2));
						cursor.moveToNext();
					}
				}
				cursor.close();
				// Duplicate numbers stay adjacent after sorting, and lastWorkOderId makes each
				// group emit once. For example, numbers 2, 10, 10 give rank 0 to the "…2" row,
				// then ranks 1 and 2 to both id-10 rows in date order.
				Arrays.sort(sortedWorkOrderIds);

				int lastWorkOderId = -1;
				int index = 0;
				for (int i=0; i<sortedWorkOrderIds.length; i++) {
					if (lastWorkOderId != sortedWorkOrderIds[i]) {
						lastWorkOderId = sortedWorkOrderIds[i];
						ArrayList<String> workOrders = workOrderMapping.get(sortedWorkOrderIds[i]);
						for (int j=0; j<workOrders.size(); j++) {
							JSONArray joinValue = new JSONArray();
							joinValue.put(index);
							joinValue.put(workOrders.get(j));
							joinValues.put(joinValue);

							index++;
						}
					}
				}
			}

			// Dropping first means each call starts from an empty table and holds only the current
			// ranking.
			database.execSQL("DROP TABLE IF EXISTS wo_sorting");
			database.execSQL("CREATE TEMP TABLE wo_sorting (JoinRank INTEGER, JoinValue TEXT)");
			SQLiteConnection.buildSpecialInsertSQL(database, "wo_sorting", null, joinValues);
			
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * The home result closes the host activity; any other result reloads the list so changes made
	 * in OpenMain appear.
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent i) { 
		if (resultCode == TechAnywhereDroid.homeResult) {
			getActivity().finish();
		} else {
			setListAdapter(null);
		}
	}
	
}
