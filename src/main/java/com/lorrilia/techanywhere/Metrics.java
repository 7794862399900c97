/*
 * Shows the metric readings for one work-order technician and piece of equipment, lets the
 * technician edit them, stores them in the local wo_metrics_list table, and can send the unsent
 * ones on a background thread. onCreate reads the three ids from the intent, then getData fills
 * four parallel arrays ordered by RN, and buildScreen turns each entry into a label row and an
 * edit row. Each EditText is tagged with its RN, so saveData and onBackPressed find the fields by
 * tag and not by position. saveData writes every field back and then either finishes or hands the
 * unsent rows to submitMetrics, which reloads and rebuilds the screen from the database once the
 * attempt ends.
 */
package com.lorrilia.techanywhere;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lorrilia.helpers.CustomBarParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class Metrics extends BaseActivity {
	/**
	 * These four arrays are parallel and indexed by cursor position, so index i in each describes
	 * the same row; values keeps the loaded measurements as the baseline that onBackPressed
	 * compares against.
	 */
	private String[] labels;
	private String[] values;
	private String[] transmitted;
	private String[] RNs;
	/**
	 * Set by the Save button so a second tap does nothing until saveData clears it again on
	 * success, on the pipe error's OK button, or after an exception.
	 */
	private Boolean hasClicked = false;
	private String currentWOTechRn = "";
	private String currentEquipId = "";
	private String currentWOId = "";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listview_overunder_edit);

	    Bundle localBundle = getIntent().getExtras();
	    // getExtras is used without a null check, so the caller must always supply these extras.
	    currentWOTechRn = localBundle.getString("wo_tech_rn");
	    currentEquipId = localBundle.getString("equip_id");
	    currentWOId = localBundle.getString("wo_id");
	    setTitle(getString(R.string.metricsTitle) + currentEquipId);
	    
	    TechAnywhereDroid.setupCustomActionBarForActivity(this, currentWOId, new CustomBarParams(false, null));
	    
		// getData must run first because buildScreen loops over the arrays it allocates.
		getData();
		buildScreen();
	        
		((Button) findViewById(R.id.btnSave)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!hasClicked) {
					hasClicked = true;
					saveData(false);
				}
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Stores the static technician id and configs so that onRestoreInstanceState can put them
		// back into TechAnywhereDroid's static fields.
		savedInstanceState.putString("TechId", TechAnywhereDroid.TechnicianId);
		savedInstanceState.putString("configs", TechAnywhereDroid.configs.toString());
	}
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	    TechAnywhereDroid.TechnicianId = savedInstanceState.getString("TechId");
	    TechAnywhereDroid.restoreConfigsFromString(savedInstanceState.getString("configs"));
	 }
	    
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.metricmenu, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	Intent intent;
    	Bundle b;
		// Handle item selection
		    switch (item.getItemId()) {
		    case R.id.aedhome:
		    	// Returns homeResult so that onActivityResult in the calling activity can keep
		    	// unwinding back to the home screen.
		    	setResult(TechAnywhereDroid.homeResult);
		    	finish();			    	
		    	return true;
		    case R.id.menuMetricHistory:
    			intent = new Intent(this, MetricHistory.class);
    		    b = new Bundle();
    		    b.putString("equip_id", currentEquipId);
    		    b.putString("wo_id", currentWOId);
    		    intent.putExtras(b);
    		    startActivityForResult(intent, 0);
		    	return true;
		    case R.id.submit:
		    	new AlertDialog.Builder(this)
		    	.setIconAttribute(android.R.attr.alertDialogIcon)
		    	.setTitle(R.string.Confirm)
		    	.setMessage(R.string.SubmitMetricsQuestion)
		    	.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int whichButton)
		    	{
		    		// Saves every field first, so the rows being submitted hold the current
		    		// on-screen values.
		    		saveData(true);
		    	}
		    	}
		    	)
		    	.setNegativeButton(R.string.NO, null)
		    	.setCancelable(false)
		    	.show();

		    	return true;
		    default:
		        return super.onOptionsItemSelected(item);
		    }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // See which child activity is calling us back.
    	if (resultCode == TechAnywhereDroid.homeResult) {
    		setResult(TechAnywhereDroid.homeResult);
    		finish();
    	}
    }

	public void getData() {

		// The order must match the two placeholders: WOTechRn first, then EquipmentId.
		String[] valuesToFind = {currentWOTechRn, currentEquipId};
		SQLiteDatabase db = TechAnywhereDroid.getDatabase(this);
		//                                                                                              0            1                   2              3
		Cursor theData = db.rawQuery("SELECT Description, MetricsMeasurement, Transmitted, RN FROM wo_metrics_list WHERE WOTechRn = ? AND EquipmentId = ? ORDER BY RN", valuesToFind);
		
		// Each array is sized from the row count; with zero rows they are empty, the screen shows
		// no fields, and saving updates nothing.
		labels = new String[theData.getCount()];
		values = new String[theData.getCount()];
		transmitted = new String[theData.getCount()];
		RNs = new String[theData.getCount()];
		
		if (theData.moveToFirst()) {
			while (!theData.isAfterLast()) {
				labels[theData.getPosition()] = theData.getString(0);
				values[theData.getPosition()] = theData.getString(1);
				transmitted[theData.getPosition()] = theData.getString(2);
				RNs[theData.getPosition()] = theData.getString(3);
				theData.moveToNext();
			}
		}

		
		theData.close();

	}
	
	private void buildScreen() {
		LinearLayout content;
        LinearLayout.LayoutParams lparams;
		TableLayout table;
		TableLayout.LayoutParams tableLayoutParams;

		// A 5dp margin is used under each edit field, and twice that (10dp) around the table.
		int margin = (int) TechAnywhereDroid.dipToPixels(this, 5);
		content = ((LinearLayout) findViewById(R.id.content));
		lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		lparams.setMargins(margin*2,margin*2,margin*2,margin*2);

		tableLayoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.WRAP_CONTENT);
		table = new TableLayout(this);
		// Each row has one cell, so stretching column 0 lets that cell take the full width.
		table.setColumnStretchable(0, true);
		TypedValue tv = new TypedValue();
	    getTheme().resolveAttribute(android.R.attr.textColorSecondary, tv, true);
	    int disabledTextColor = tv.data;

		// Adds two rows per metric, a label and then its field, so three metrics give six table
		// rows.
		for (int i = 0; i < values.length; i++) {
			table.addView(getTableRow(labels[i], this), tableLayoutParams);
			table.addView(getTableEditRow(values[i], transmitted[i], RNs[i], this, disabledTextColor, margin), tableLayoutParams);
		}
		content.addView(table, lparams);

	}

	private TableRow getTableRow(String theLabel, Context context) {
        TableRow row = new TableRow(context);
        TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.WRAP_CONTENT);
        TextView label = new TextView(context);
        label.setTextSize(14);
        label.setText(theLabel);
        row.addView(label, lp);
        return row;
	}
	
	private TableRow getTableEditRow(String theValue, String theTransmitted, String theRN, Context context, int disabledTextColor, int margin) {
        TableRow row = new TableRow(context);
        TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, margin);
        
        EditText label = new EditText(context);
        
        // The RN tag is how saveData and onBackPressed find this field; findViewWithTag returns
        // the first match, so RNs need to be distinct.
        label.setTag(theRN);
        label.setText(theValue);
        // Puts the cursor at the end of the existing text.
        label.setSelection(theValue.length());
        // A zero width lets the stretched column set the real width.
        label.setWidth(0);
        InputFilter[] filterArray = new InputFilter[2];
        filterArray[0] = new InputFilter.LengthFilter(400);
        filterArray[1] = TechAnywhereDroid.buildBlockingInputFilter("|");
        label.setFilters(filterArray); //sets the length limit and prevents use of the pipe character in any txt input
	    // Only an exact lowercase "y" locks the field, while the submit query matches 'n' in any
	    // case, so a "Y" row stays editable.
	    if (theTransmitted.equals("y")) {
	    	label.setEnabled(false);
	        label.setFocusable(false);
	        label.setFocusableInTouchMode(false);
	    } else {
	    	label.setEnabled(true);
	    }
        row.addView(label, lp);
        return row;
	}
	
	private void saveData(boolean submitMetrics) {
		// Holds the RN being processed, used as the tag to look up that row's field.
		String nextRow = "";
		try {
			Calendar c = Calendar.getInstance();
		    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		    String formattedDate = df.format(c.getTime());
			LinearLayout content = (LinearLayout) findViewById(R.id.content);
			SQLiteDatabase db;
			
			for (int i = 0; i<values.length; i++) {
				nextRow = RNs[i];
				EditText metricValue = (EditText) content.findViewWithTag(nextRow);
				String newValue = metricValue.getText().toString();
				// The field is still checked for a pipe here; the error names the 1-based row
				// (i+1) and returns, and rows before it have already been written because each
				// UPDATE runs on its own.
				if (newValue.contains("|")) {
			    	new AlertDialog.Builder(this)
			    	.setIconAttribute(android.R.attr.alertDialogIcon)
			    	.setTitle(R.string.Error)
			    	.setMessage(getString(R.string.InvalidRowNumber, i+1))
			    	.setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
			    	public void onClick(DialogInterface dialog, int whichButton)
			    	{
			    		hasClicked = false;
			    	}
			    	})
			    	.setCancelable(false)
			    	.show();
			    	return;

				}
				
				// Every row is rewritten with today's date, including locked transmitted rows,
				// whose value stays unchanged.
				String[] updateSqlAndParams = {newValue, formattedDate, RNs[i]};
				db = TechAnywhereDroid.getDatabase(this);
				db.execSQL("UPDATE wo_metrics_list SET MetricsMeasurement = ?, MetricsDate = ? WHERE RN = ?", updateSqlAndParams);
			}
		} catch (Exception e) {	
			e.printStackTrace();
			hasClicked = false;
	    	new AlertDialog.Builder(this)
	    	.setIconAttribute(android.R.attr.alertDialogIcon)
	    	.setTitle(R.string.Error)
	    	.setMessage(e.toString())
	    	.setNeutralButton(R.string.OK, null)
	    	.show();
	    	return;
		}
		hasClicked = false;
		// Submitting does not finish the activity; submitMetrics rebuilds the screen afterwards
		// instead.
		if (submitMetrics) {
			// collect the untransmitted, non-empty rows; MessageBuilder sends them and marks them
			// transmitted. Only 'n' rows (any case) with a non-empty measurement are sent.
			ArrayList<String> rowsToTransmit = new ArrayList<String>();
			Cursor c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT RN FROM wo_metrics_list WHERE WOTechRn = ? AND EquipmentId = ? AND lower(Transmitted) = 'n' AND MetricsMeasurement != ''", new String[]{currentWOTechRn, currentEquipId});
			if (c.moveToFirst()) {
				while (!c.isAfterLast()) {
					rowsToTransmit.add(c.getString(0));
					c.moveToNext();
				}
			}
			c.close();
			// The RN list goes inside an outer list, one entry alongside the single table name
			// that submitMetrics passes to MessageBuilder.
			ArrayList<ArrayList<String>> sqlsAndParams = new ArrayList<ArrayList<String>>();
			sqlsAndParams.add(rowsToTransmit);
			submitMetrics(sqlsAndParams);
		} else {
			finish();
		}
	}


@Override
public void onBackPressed() {
	LinearLayout content = (LinearLayout) findViewById(R.id.content);
	EditText editText;
	String fromView;
	Boolean hasChanges = false;
	
	// Compares each field with the value getData loaded and stops at the first difference; after a
	// submit the rebuild reloads values, so the baseline is current.
	for (int i = 0; i <values.length; i++) {
		editText = (EditText) content.findViewWithTag(RNs[i]);
		fromView = editText.getText().toString();
		if (!fromView.equals(values[i])) {
			hasChanges = true;
			break;
		}
	}

	if (hasChanges) {
    	new AlertDialog.Builder(this)
    	.setIconAttribute(android.R.attr.alertDialogIcon)
    	.setTitle(R.string.Warning)
    	.setMessage(R.string.SaveChangesQuestion)
    	.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
    	public void onClick(DialogInterface dialog, int whichButton)
    	{
    		// saveData(false) calls finish itself once every row is saved, and stays open on the
    		// pipe error or an exception.
    		saveData(false);
    	}
    	}
    	)
    	.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
    	public void onClick(DialogInterface dialog, int whichButton)
    	{
    		// Leaves without writing, and the edits are discarded.
    		finish();	
    	}
    	})
    	.setCancelable(false)
    	.show();
	} else {
		finish();
	}
}
	
    private void submitMetrics(final ArrayList<ArrayList<String>> untransmittedMetrics) {
          	// The progress dialog is shown on the UI thread before the worker starts, and the
          	// finally block cancels it whether or not the submit fails.
          	final ProgressDialog dialog = ProgressDialog.show(Metrics.this, getString(R.string.PleaseWait), getString(R.string.SubmittingDataDotDotDot));
          	Thread thread = new Thread() {
          	public void run() {
          		try {
          			// The worker first builds type-1 messages from the given RNs of
          			// wo_metrics_list, then processes message tables of type 1; any exception from
          			// either call goes to the catch.
          			MessageBuilder builder = new MessageBuilder();
            		builder.build(1, Metrics.this, new String[]{"wo_metrics_list"}, untransmittedMetrics);
                    dbxchangeRequests dbx = new dbxchangeRequests(Metrics.this);
                    dbx.processMessagesTables(new int[]{1});            		
            	} catch (Exception e){
            		e.printStackTrace();
            		// The dialog must be built on the UI thread, so it is posted with
            		// runOnUiThread instead of being shown from the worker.
            		runOnUiThread(new Runnable() {
            			public void run() {
            		    	new AlertDialog.Builder(Metrics.this)
            		    	.setIconAttribute(android.R.attr.alertDialogIcon)
            		    	.setTitle(R.string.Error)
            		    	.setMessage(R.string.ErrorSubmittingMetricsWithRetry)
            		    	.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
            		    	public void onClick(DialogInterface dialog, int whichButton)
            		    	{
            		    		// Retries with the same RN list; rows already sent are 'y' and skipped.
            		    		submitMetrics(untransmittedMetrics);
            		    	}
            		    	}
            		    	)
            		    	.setNegativeButton(R.string.NO, null)
            		    	.setCancelable(false)
            		    	.show();
            			}
            		});
            	} finally {
                    // Runs after success and failure alike; when an error occurs, the error dialog
                    // is queued first, then this rebuild.
                    runOnUiThread(new Runnable() {
                        public void run() {
                        	((LinearLayout) findViewById(R.id.content)).removeAllViews();
                    		// The old views are removed before rebuilding, otherwise a second
                    		// table would be appended; reloading makes newly transmitted rows show
                    		// as locked.
                    		getData();
                    		buildScreen();
                        	dialog.cancel();
                        }
                    });
            	}
                
            }
		};
		// The database and messaging work runs on this thread so the UI thread stays free while
		// the progress dialog is up.
		thread.start();		
    }

    
}
