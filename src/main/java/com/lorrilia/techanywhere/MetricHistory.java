package com.lorrilia.techanywhere;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MetricHistory extends BaseActivity {
	private String equipmentId, workOrderId;
	private TableLayout table;
	private JSONObject metricHistory;
	private float mx, my;
	private ObservableScrollView osv, osvHeading;
	private ObservableHorizontalScrollView ohsv, ohsvHeading;
	private LinearLayout mainLayout, insideLayout;
	private ArrayList<String> dates, measurements;
	private int x=0, borderColor, standardBackgroundResource, altBackgroundResource;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Bundle extras = getIntent().getExtras();
    	equipmentId = extras.getString("equip_id");
    	workOrderId = extras.getString("wo_id");
    	
    	TypedValue tv = new TypedValue();
		getTheme().resolveAttribute(android.R.attr.textColorPrimary, tv, true);
    	// This colour fills row backgrounds and dividers, and it shows through as the grid lines.
    	borderColor = tv.data;
    	
    	// get the background resource from the attributes
		final int[] attrs = new int[] { R.attr.altBackgroundDrawable, R.attr.standardBackgrondDrawable};
		final TypedArray ta = obtainStyledAttributes(attrs);
		// A theme without these attributes yields 0, which leaves cells with no background
		// resource.
		altBackgroundResource = ta.getResourceId(0, 0);
		standardBackgroundResource = ta.getResourceId(1, 0);
		ta.recycle();

    	// With no password, Login runs first under request code 1. onActivityResult loads the
    	// history only when it returns result 1.
    	if(TechAnywhereDroid.TechnicianPassword == null) {
    		Intent iLogin = new Intent(this, Login.class);
    		startActivityForResult(iLogin, 1);
    	} else {
    		requestMetricHistory();
    	}
    }
    private void requestMetricHistory() {
    	// Show the user that something is going on
    	final ProgressDialog dialog = ProgressDialog.show(MetricHistory.this, getString(R.string.PleaseWait), getString(R.string.RetrievingMetricHistoryForEquipmentDotDotDot), true);

    	Thread dbThread = new Thread() {
    		public void run() {
    			try {
    				//Check to see if we have the "RN" number for the equipment, otherwise there will be no metric history
    				String rn = "";
    				Cursor cEquip = TechAnywhereDroid.getDatabase(MetricHistory.this).rawQuery("SELECT RN FROM wo_equipment_list WHERE [Equipment Id] = ? AND [Work Order Id] = ?", new String[]{equipmentId, workOrderId});
    				if(cEquip.moveToFirst()) {
    					rn = cEquip.getString(0);
    				}
    				cEquip.close();
    				
    				// An RN longer than 10 characters gets the NoMetricHistoryInSAMPro message and
    				// closes. A missing equipment row leaves rn empty, and the request is still
    				// sent with "".
    				if(rn.length() > 10) {
    					// An RN this long has no metric history on the server, inform the user, otherwise proceed as expected
    					runOnUiThread(new Runnable() {
							public void run() {
								new AlertDialog.Builder(MetricHistory.this)
									.setIconAttribute(android.R.attr.alertDialogIcon)
									.setTitle(R.string.Error)
									.setMessage(R.string.NoMetricHistoryInSAMPro)
									.setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
								   		public void onClick(DialogInterface dialog, int which) {
								   			finish();
								   		}
									})
									.setCancelable(false)
									.show();
							}
    					});
    				} else {
		    			// The request runs on the worker thread. Building the view must be posted
		    			// back to the UI thread because it creates views.
		    			metricHistory = new JSONObject(dbxchangeRequests.retrieveMetricHistory(rn, TechAnywhereDroid.getDBXchangePath(MetricHistory.this)));

		    			runOnUiThread(new Runnable() {
			    			public void run() {
			    				buildMetricHistory();
			    			}
			    		});
    				}
    			} 
    			catch (UnsupportedEncodingException e) {
    				e.printStackTrace();
	    			buildClientSideError();
	    		}
	    		catch (JSONException e) {
	    			e.printStackTrace();
	    			buildClientSideError();
	    		}
	    		catch (Exception e) {
	    			e.printStackTrace();
	    			buildClientSideError();
	    		}
	    		finally {
					// The progress dialog is cancelled on every path, including failures. A retry
					// from buildClientSideError opens a new dialog.
					runOnUiThread(new Runnable() {
						public void run() {
							dialog.cancel();
						}
					});
				}    			
    		}
    	};
    	dbThread.start();
    	
    	// The title is set right away while the worker thread is still running.
    	setTitle(getString(R.string.metricHistoryTitle) + equipmentId);
    }
    private void buildClientSideError() {
    	runOnUiThread(new Runnable() {
    		public void run() {
    			new AlertDialog.Builder(MetricHistory.this)
    				.setIconAttribute(android.R.attr.alertDialogIcon)
    				.setTitle(R.string.Error)
    				.setMessage(R.string.ErrorRetrievingMetricHistoryWithRetryMessage)
    				.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
    			   		public void onClick(DialogInterface dialog, int which) {
    			   			// YES retries the whole request. Each retry starts a new worker
    			   			// thread.
    			   			requestMetricHistory();
    			   		}
    				})
    				.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
   			   		public void onClick(DialogInterface dialog, int which) {
   			   			finish();
   			   		}
    			})
    			.setCancelable(false)
    			.show();
    		}
    	});
    }
    
    private void buildMetricHistory() {
    	try {
    		// A missing key at any level throws a JSONException and shows ErrorProcessingResponse.
    		JSONArray jaMetrics = metricHistory.getJSONObject("with").getJSONObject("run_queries").getJSONArray("retrieve_metric_history");
    		
    		if(jaMetrics.length() == 0) {
    			new AlertDialog.Builder(MetricHistory.this)
    				.setTitle(R.string.Information)
    				.setIconAttribute(android.R.attr.alertDialogIcon)
    				.setMessage(R.string.NoMetricHistoryForEquipment)
    				.setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
    			   		public void onClick(DialogInterface dialog, int which) {
    			   			finish();
    			   		}
    			   	}).setCancelable(false).show();
    		}
    		
    		HashMap<String, HashMap<String, String>> metrics = new HashMap<String, HashMap<String,String>>();
    		ArrayList<String> indexes = new ArrayList<String>();
    		dates = new ArrayList<String>();
    		
    		JSONArray JARow;
    		String date="";
    		for(int x=0; x < jaMetrics.length(); x++) {
    			JARow = jaMetrics.getJSONArray(x);
    			
    			// *****CREATE HASHMAP MATRIX*****
    			// Get the metric from the outer HashMap
    			HashMap<String, String> metricEntries = metrics.get(JARow.getString(2));
    			if(metricEntries == null) {
    				// If it doesn't exist, create a new inner HashMap
    				//JARow.getString(2) is the metric index, add the metric to the outer HashMap
    				metrics.put(JARow.getString(2), new HashMap<String,String>());
    				// add the newly created inner HashMap to our reference
    				metricEntries = metrics.get(JARow.getString(2));
    			}
    			// Add the dated value to the HashMap... the value of the dated column at this index with this value
    			// JARow.getString(1) is the date, JARow.getString(3) is the value
    			metricEntries.put(JARow.getString(1), JARow.getString(3));

    			//Populate the date index
    			if(!date.equals(JARow.getString(1))) {
    				//JARow.getString(1) is the date
    				dates.add(JARow.getString(1));
    				date = JARow.getString(1);
    			}
    			// Keep track of what metrics are included
    			if(!indexes.contains(JARow.getString(2))) {
    				indexes.add(JARow.getString(2));
    			}
    		}
    		
    		osv = new ObservableScrollView(this);

    		table = new TableLayout(this);

    		TableLayout.LayoutParams tableRowParams = new TableLayout.LayoutParams();
    		
    		// ***** START BUILDING HEADING ROW*****
    		TableRow headingRow = new TableRow(this);
    		headingRow.setBackgroundColor(borderColor);
    		headingRow.setTag("headingRow");

    		TextView top = new TextView(this);
    		top.setText("");
    		top.setTag("firstCell");
    		top.setBackgroundResource(standardBackgroundResource);
    		headingRow.addView(top);

    		for(int x = 0; x < dates.size(); x++) {
    			if(x == 0) {
    				// Add a dividing view
    				View divider = new View(this);
    				divider.setBackgroundColor(borderColor);
    				// addView(view, width, height) gives a 1px wide, full-height divider. Because
    				// the row background is borderColor, these gaps draw the grid lines.
    				headingRow.addView(divider, 1, LayoutParams.FILL_PARENT);
    			}

    			// Display the date as heading
    			TextView z = new TextView(this);
    			z.setText(dates.get(x));
    			z.setBackgroundResource(standardBackgroundResource);
    			z.setGravity(Gravity.CENTER);
    			z.setPadding(15, 0, 15, 0);
				z.setTag("headCol" + x);
				headingRow.addView(z);
				
    			// Dividers go between dates only, so n dates give n dividers including the one
    			// after the label cell.
    			if(x != dates.size()-1) {
    				// Add a dividing view
    				View divider = new View(this);
    				divider.setBackgroundColor(borderColor);
    				headingRow.addView(divider, 1, LayoutParams.FILL_PARENT);
    			}
    		}
    		table.addView(headingRow);
    		// ***** END BUILDING HEADING ROW*****
    		
    		// ***** START BUILDING ALL OTHER ROWS*****
    		measurements = new ArrayList<String>();
    		TextView firstHeadCol;
    		String value;
    		// 10dp is converted to pixels once and used both as the label padding and as the outer
    		// padding.
    		int rightMargin = (int)TechAnywhereDroid.dipToPixels(this, 10.0f);
    		// Loop all indexes and create a row for each
    		for(int x=0; x < indexes.size(); x++) {
    			String metric = indexes.get(x);
    			// Get the metric hashmap
    			HashMap<String, String> metricEntries = metrics.get(metric);
    			// Create a Textview for the label column
        		firstHeadCol = new TextView(this);
        		firstHeadCol.setText(metric);
        		// measurements.size() equals the index of the row being built, because the metric
        		// is added to it only after the row is finished.
        		firstHeadCol.setTag("rowHead" + measurements.size());
        		firstHeadCol.setPadding(0, 0, rightMargin, 0);
				// We are going to restart our alternating rows
        		if(measurements.size() % 2 == 0) {
        			firstHeadCol.setBackgroundResource(altBackgroundResource);
        		} else {
        			firstHeadCol.setBackgroundResource(standardBackgroundResource);
		    	}
        		
        		TableRow metricRow = new TableRow(this);
        		metricRow.addView(firstHeadCol);

        		metricRow.setLayoutParams(tableRowParams);
        		// Set the divider lines between the cells
        		metricRow.setBackgroundColor(borderColor);

    			// Display the value for each date if it exists
        		for(int y=0; y < dates.size(); y++) {
        			//Add our first divider
    				if(y==0) {
    					// Add a dividing view
    					View divider2 = new View(this);
    					divider2.setBackgroundColor(borderColor);
    					metricRow.addView(divider2, 1, LayoutParams.FILL_PARENT);
        			}
    				
        			// Get value
    				value = metricEntries.get(dates.get(y));
    				
    				TextView z = new TextView(this);
    				if(x % 2 == 0) {
    					z.setBackgroundResource(altBackgroundResource);
	    			} else {
		    			z.setBackgroundResource(standardBackgroundResource);
	    			}

    				if(value == null) {
    					//we do not have a value for the metric & date so make the view blank
						z.setText("");
					} 
					else {
						z.setText(value);
						z.setGravity(Gravity.CENTER);
		    			z.setPadding(15, 0, 15, 0);
					}
    				// only the cells of the first row are tagged, they are used to size the columns
    				if(measurements.size() == 0) z.setTag("col" + y);
    				metricRow.addView(z);
    				
        			
        			if(y != dates.size()-1) {
	    				// Add a dividing view
	    				View divider = new View(this);
	    				divider.setBackgroundColor(borderColor);
	    				
	        			metricRow.addView(divider, 1, LayoutParams.FILL_PARENT);
        			}
        		}
        		metricRow.setTag("row" + measurements.size());
        		measurements.add(metric);
        		table.addView(metricRow);
    		}
    		// ***** END BUILDING ALL OTHER ROWS*****

    		ohsv = new ObservableHorizontalScrollView(this);
    		TableLayout.LayoutParams horizontalParams = new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    		ohsv.addView(table, horizontalParams);
    		
    		osv.addView(ohsv);
    		
    		insideLayout = new LinearLayout(this);
    		insideLayout.setOrientation(LinearLayout.VERTICAL);
    		insideLayout.addView(osv);
    		
    		mainLayout = new LinearLayout(this);
    		mainLayout.setPadding(rightMargin, rightMargin, rightMargin, rightMargin);
    		mainLayout.addView(insideLayout);
    		
    		setContentView(mainLayout);
    	}
    	catch(JSONException e) {
    		e.printStackTrace();
    		
    		new AlertDialog.Builder(MetricHistory.this)
    			.setTitle(R.string.Error)
   				.setIconAttribute(android.R.attr.alertDialogIcon)
   				.setMessage(R.string.ErrorProcessingResponse)
    			.setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
    		   		public void onClick(DialogInterface dialog, int which) {
    		   			finish();
    		   		}
    		   	}).show();
    	}
    	catch(NullPointerException e) {
    		e.printStackTrace();
    		
    		new AlertDialog.Builder(MetricHistory.this)
    			.setTitle(R.string.Error)
    			.setIconAttribute(android.R.attr.alertDialogIcon)
    			.setMessage(R.string.ErrorProcessingResponseNoServerResponse)
    			.setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
    		   		public void onClick(DialogInterface dialog, int which) {
    		   			finish();
    		   		}
    		   	}).show();
    	}
    }
    private void createHeadingRow() {
    	// ***** START RE-ARRANGING HEADING ROW*****
		View headingRow = table.findViewWithTag("headingRow");
		// The heading row moves out of the body table into its own horizontal scroller. Its empty
		// first cell is hidden because the label column gets its own corner cell.
		table.removeView(headingRow);
		TableLayout headingSet = new TableLayout(MetricHistory.this);

		TextView firstCell = (TextView)headingRow.findViewWithTag("firstCell");
		firstCell.setVisibility(TextView.GONE);
		
		headingSet.addView(headingRow);
		ohsvHeading = new ObservableHorizontalScrollView(this);

		// Hide the horizontal scroll bar, so when we sync, it looks seamless
		ohsvHeading.setHorizontalScrollBarEnabled(false);

		ohsvHeading.addView(headingSet);
		
		// Put the heading above the scrolling table
		insideLayout.addView(ohsvHeading, 0);
		
		// ***** Resize all corresponding cells ****************
		int width;
		//Loop through the header first then, check the lower level
		for(int x=0; x < dates.size(); x++) {
			// Each heading cell is pinned to its measured width so the detached heading keeps the
			// column widths it had inside the table.
			width = headingRow.findViewWithTag("headCol" + x).getWidth();
			
			if(width == table.findViewWithTag("col" + x).getWidth()) {
				TextView lowerCol = (TextView) table.findViewWithTag("col" + x);
				lowerCol.setWidth(width);
			}
			
			TextView headCol = (TextView) headingRow.findViewWithTag("headCol" + x);
			headCol.setWidth(width);
		}
		
		// ***** END RE-ARRANGING HEADING ROW*****
		
		// ***** START RE-ARRANGING FIRST COLUMN*****
		//We have to create rows for each in order to make a vertical table
		TableLayout firstColumn = new TableLayout(MetricHistory.this);
		LinearLayout scroller = new LinearLayout(MetricHistory.this);
		scroller.setOrientation(LinearLayout.VERTICAL);

		TableLayout.LayoutParams params = new TableLayout.LayoutParams();
		
		//Loop through all the measurements
		TableRow row;
    	View rowHeading;
    	int firstColWidth = 0;
		for(int x=0; x < measurements.size(); x++) {
			rowHeading = table.findViewWithTag("rowHead" + x);
			// The corner cell takes the width of the first row label so the date headings start
			// after the label column. With no metrics it stays 0.
			if(x == 0) firstColWidth = rowHeading.getWidth();
			
			row = (TableRow) table.findViewWithTag("row" + x);
			// The label is removed from the body row before it is re-parented, because a view can
			// have only one parent.
			row.removeView(rowHeading);
			
			// Create an outer heading row for each time
			TableRow outerHRow = new TableRow(MetricHistory.this);
			outerHRow.setLayoutParams(params);
			outerHRow.setBackgroundColor(borderColor);
			outerHRow.addView(rowHeading);
			
			// Add this to the set that will fill our outer layout
    		firstColumn.addView(outerHRow);
		}
		TextView topLeftCorner = new TextView(this);
		topLeftCorner.setWidth(firstColWidth);
		topLeftCorner.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		LinearLayout verticalHeading = new LinearLayout(MetricHistory.this);
		verticalHeading.setOrientation(LinearLayout.VERTICAL);
		
		scroller.addView(firstColumn);
		
		osvHeading = new ObservableScrollView(this);
		osvHeading.addView(scroller);
		
		// Hide the vertical scroll bar of the heading column
		osvHeading.setVerticalScrollBarEnabled(false);
		
		verticalHeading.addView(topLeftCorner);
		verticalHeading.addView(osvHeading);
		// Index 0 places the label column before insideLayout. mainLayout has the default
		// horizontal orientation, so the column sits to the left.
		mainLayout.addView(verticalHeading, 0);
		// ***** END RE-ARRANGING FIRST COLUMN*****
    }
    @Override public boolean onTouchEvent(MotionEvent event) {
    	// osv stays null until buildMetricHistory has built the table; until then touches are not
    	// consumed and no heading split is attempted.
    	if(osv == null) return false;
    	
    	// iterate our local counter to detect how many times this has been called before the heading
    	// is created and before unbundling the table. This will only be called once, until the activity
    	// is re-created
    	if(x==0) {
    		createHeadingRow();
    	}
    	x++;

    	switch (event.getAction()) {
    		case MotionEvent.ACTION_DOWN : 
    			mx = event.getX();
    			my = event.getY();
    			break;
    		
    		case MotionEvent.ACTION_MOVE : 
    			// This local x hides the touch counter field x within the switch.
    			float x = event.getX();
    			float y = event.getY();
    			
    			// The delta is previous minus current, so a finger moving from y=100 to y=120
    			// gives scrollBy(0, -20) and the content follows the finger. Sharing one delta
    			// keeps the detached heading row and label column aligned with the body.
    			osv.scrollBy((int)(mx-x), (int)(my-y));
    			ohsv.scrollBy((int)(mx-x), (int)(my-y));
    			osvHeading.scrollBy((int)(mx-x), (int)(my-y));
    			ohsvHeading.scrollBy((int)(mx-x), (int)(my-y));
    			
    			// Store the current point so the next move applies only the new increment, not the
    			// whole drag.
    			mx = x;
    			my = y;
    			break;
    		
    		case MotionEvent.ACTION_UP: 
    			x = event.getX();
    			y = event.getY();

    			osv.scrollBy((int)(mx-x), (int)(my-y));
    			ohsv.scrollBy((int)(mx-x), (int)(my-y));
    			osvHeading.scrollBy((int)(mx-x), (int)(my-y));
    			ohsvHeading.scrollBy((int)(mx-x), (int)(my-y));
    			break;
    	}
    	return true;
    }
    @Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		// The technician id and configs are static fields, so they are saved here to survive the
		// process being recreated.
		savedInstanceState.putString("TechId", TechAnywhereDroid.TechnicianId);
		savedInstanceState.putString("configs", TechAnywhereDroid.configs.toString());
	}
    @Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		TechAnywhereDroid.TechnicianId = savedInstanceState.getString("TechId");
		TechAnywhereDroid.restoreConfigsFromString(savedInstanceState.getString("configs"));
	}
    @Override public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.homemenu, menu);
		return true;
	}
    @Override public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.aedhome: 
				// 18097 asks each activity below to finish as well. onActivityResult passes it on,
				// so the stack unwinds to home.
				setResult(TechAnywhereDroid.homeResult);
				finish();
				return true;
			default: return super.onOptionsItemSelected(item);
		}
	}
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		 if(requestCode == 1) {
			if (resultCode == 1) {
				requestMetricHistory();
				
			} else {
				finish();
			}
		}
		else if(resultCode == TechAnywhereDroid.homeResult) {
			setResult(TechAnywhereDroid.homeResult);
			finish();
		}
	}
}
