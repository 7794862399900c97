/*
 * Lets a technician pick the next work order from a table of the other open work orders and
 * returns the choice to the calling activity. onCreate reads the current work order's id and
 * scheduled date from the intent. When a different work order is already onsite or travelling, it
 * shows a blocking error dialog; either way it then builds the list through getData. getData fills
 * three parallel lists indexed by cursor position, so a tapped row position leads back to that
 * row's id, date and time. A tap confirms and returns result code 4 with those values; a long
 * press opens the Information screen and stays in this activity.
 */
package com.lorrilia.techanywhere;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SearchWorkOrders extends BaseListActivity {
	
	/**
	 * Kept so the anonymous listeners can build dialogs on this activity.
	 */
	private ListActivity searchWOActivity;
	/**
	 * Parallel lists appended once per row in getData, in cursor order, so index n holds the work
	 * order id, scheduled date and scheduled time of list row n.
	 */
	private final ArrayList<String> woid;
	private final ArrayList<String> dateid;
	private final ArrayList<String> times;
	
	public SearchWorkOrders(){
		woid = new ArrayList<String>();
		dateid = new ArrayList<String>();
		times = new ArrayList<String>();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Expects the extras "workOrderId" and "dateScheduled"; without any extras the bundle is
		// null and the next line throws.
		Bundle bundle = this.getIntent().getExtras();
		String currentWOId = bundle.getString("workOrderId");
		String currentWODateScheduled = bundle.getString("dateScheduled");
		
		setTitle(R.string.searchWorkOrdersTitle);
		searchWOActivity = this;
		
		// Matches any work order in an onsite, travel or end day travel status that differs from
		// the current one by id or by scheduled date, so the same id on another date still counts
		// as a different visit.
		Cursor cursor = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT [Work Order Id] FROM wo_list WHERE (LOWER(Status) = 'onsite' OR LOWER(Status) = 'travel' OR Lower(Status) = 'end day travel') AND ([Work Order Id] != ? OR [Date Scheduled] != ?)", new String[] {currentWOId, currentWODateScheduled});
		if (cursor.moveToFirst() && cursor.getCount() > 0) {
			// The dialog cannot be dismissed with back, and its only button cancels this activity,
			// so no pick is possible while another work order is active. getData still runs below
			// and builds the list behind the dialog.
			new AlertDialog.Builder(searchWOActivity).setIconAttribute(android.R.attr.alertDialogIcon) .setTitle(R.string.Error) .setMessage(R.string.NoTravelStatusAnotherWorkOrderOnsiteTravelOrEndDayTravel) .setNeutralButton(R.string.OK, new android.content.DialogInterface.OnClickListener() {
	    		@Override
	    		public void onClick(DialogInterface dialog, int which) {
	    			setResult(RESULT_CANCELED);
	    			finish();
	    		}
			}) .setCancelable(false).show();
			
		}
		cursor.close();
		
		getData(currentWOId);
	}
	
    @Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.
		super.onSaveInstanceState(savedInstanceState);
		// Technician id and configs live in static fields of TechAnywhereDroid; they are saved
		// here and written back in onRestoreInstanceState so they survive a process restart.
		savedInstanceState.putString("TechId", TechAnywhereDroid.TechnicianId);
		savedInstanceState.putString("configs", TechAnywhereDroid.configs.toString());
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// Restore UI state from the savedInstanceState.
		// This bundle has also been passed to onCreate.
		super.onRestoreInstanceState(savedInstanceState);
		TechAnywhereDroid.TechnicianId = savedInstanceState.getString("TechId");
		TechAnywhereDroid.restoreConfigsFromString(savedInstanceState.getString("configs"));
	}
	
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
			// Finishes with homeResult instead of RESULT_CANCELED or a picked work order.
			setResult(TechAnywhereDroid.homeResult);
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	
	private void getData(String currentWOId) {
		// Columns by index: 0 id, 1 work code, 2 name, 3 site, 4 date, 5 time, 6 joined address, 7
		// local and server status. Only the current id is excluded, so the current work order on
		// other dates is not listed; completed, cancelled and rescheduled ones are left out.
		Cursor cursor = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT [Work Order Id], [Work Code], WorkOrderName, [Site Name], [Date Scheduled], [Time Scheduled], Street || ' ' || City || ', ' || State || ' ' || Zip, Status || ' / ' || ServerStatus FROM wo_list WHERE [Work Order Id] != ? AND LOWER(Status) NOT IN ('completed', 'cancelled', 'rescheduled')", new String[] {currentWOId});
		List<String[]> scores = new LinkedList<String[]>();

		String[] headers = new String[] {
			getString(R.string.WorkOrderId),
			getString(R.string.WoName),
			getString(R.string.SiteName),
			getString(R.string.DateScheduled),
			getString(R.string.Address),
			getString(R.string.LocalSlashServerStatus)
		};
		// Its length also sets the row length: six display cells built from eight query columns.
		int[] widths = new int[] {
				16,0,0,0,0,0
		};
		
		if (cursor.moveToFirst()) {
			while (cursor.isAfterLast() == false) {
				String[] row = new String[widths.length];

				// Cell 0 joins id and work code. Cells 1 and 2 read query columns i+1 (name,
				// site). Cell 3 is column 4 plus the formatted time. Cells 4 and 5 read column i+2
				// (address, status), skipping the time column.
				for (int i = 0; i < widths.length; i++) {
					if (i == 0) {
						row[i] = cursor.getString(0) + "| " + cursor.getString(1);
					}
					else if (i == 3) {
						String time = cursor.getString(i + 2);
						// Turns 24-hour "HH:MM" into 12-hour form: "13:45" becomes 1:45 PM,
						// "12:05" stays 12:05 PM and "00:30" becomes 12:30 AM. Parts after the
						// minutes, such as seconds, are dropped, and a time without a colon fails
						// at timeParts[1].
						String[] timeParts = time.split(":");
						String ampm = "AM";
						int hour = Integer.parseInt(timeParts[0]);
						if (hour >= 12) {
							if (hour > 12)
								hour -= 12;
							ampm= "PM";
						}
						else if (hour == 0)
							hour = 12;
						row[i] = cursor.getString(i + 1) + "\t\t" + hour + ":" + timeParts[1] + " " + ampm;
					}
					else if (i > 3) {
						row[i] = cursor.getString(i + 2);
					}
					else {
						row[i] = cursor.getString(i + 1);
					}
				}

				// The cursor position equals the list position of this row, which keeps the three
				// lists aligned with the adapter rows.
				woid.add(cursor.getPosition(), cursor.getString(0));
				dateid.add(cursor.getPosition(), cursor.getString(4));
				times.add(cursor.getPosition(), cursor.getString(5));

				scores.add(row);
				cursor.moveToNext();
			}

		}
		
		
		
		ListTableAdapter wo = new ListTableAdapter(this, headers, scores, widths);
		this.setListAdapter(wo);
		
		ListView lv = getListView();
		int colorTop = TechAnywhereDroid.getTopBarColor(this);
		// Three copies of one color make the gradient a solid one-pixel divider in the top bar
		// color.
		int[] colors = {colorTop, colorTop, colorTop};
		GradientDrawable colorGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
		lv.setDivider(colorGradient);
		lv.setDividerHeight(1);
    	lv.setTextFilterEnabled(true);
    	lv.setScrollingCacheEnabled(false);
    	
    	
    	// A long press opens the work order's details without choosing it; unacknowledged is
    	// passed as false.
    	lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
	 			
			public boolean onItemLongClick(AdapterView<?> parent, final View view, final int woClicked, long id) {
				Intent myIntent = new Intent(SearchWorkOrders.this, Information.class);
    			Bundle bundle = new Bundle();
    			bundle.putBoolean("unacknowledged", false);
    			bundle.putString("wo_id", woid.get(woClicked));
    			bundle.putString("wo_date", dateid.get(woClicked));
    			bundle.putString("wo_time", times.get(woClicked));
    			myIntent.putExtras(bundle);
    			startActivity(myIntent);
    			return true;
			}
        });
    	
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			
			public void onItemClick(AdapterView<?> parent, final View view, final int woClicked, long id) {

	    		// A tap asks for confirmation; back cannot dismiss the dialog, and NO only closes
	    		// it.
	    		new AlertDialog.Builder(searchWOActivity)
	    		.setIconAttribute(android.R.attr.alertDialogIcon)
	    		.setTitle(R.string.PleaseConfirm)
	    		.setMessage(getString(R.string.ConfirmNextWorkOrder, woid.get(woClicked)))
	    		.setPositiveButton(R.string.YES, new android.content.DialogInterface.OnClickListener() {
    	    		@Override
    	    		public void onClick(DialogInterface dialog, int which) {
    	    			TechAnywhereDroid.logMessage("timestamping.txt", "User picked " + woid.get(woClicked) + " as next work order.");

    	    			Bundle result = new Bundle();
    	    	    	result.putString("workOrderId", woid.get(woClicked));
    	    	    	result.putString("dateScheduled", dateid.get(woClicked));
    	    	    	result.putString("timeScheduled", times.get(woClicked));
    	    	    	Intent Data = new Intent();
    	    	    	Data.putExtras(result);
    	    	        // Result code 4 carries the same keys onCreate reads, plus timeScheduled.
    	    	        setResult(4, Data);
    	    			finish();
    	    		}
    			}).setNegativeButton(R.string.NO, null).setCancelable(false).show();
			}
        });
		
		// The listeners read woid, dateid and times, not the cursor, so closing it after they are
		// set does not affect them.
		cursor.close();
	}

}
