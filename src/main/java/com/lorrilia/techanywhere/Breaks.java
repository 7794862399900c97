/*
 * Lists a technician's break entries from wo_break_list for the pay period chosen in a spinner,
 * and lets the user add, open, delete and upload them. onCreate fills the spinner first,
 * preselecting the period that covers today, and only then calls getData. getData queries the
 * selected period and rebuilds the list adapter and click handlers; it also reruns on each window
 * focus gain and after a delete. Entries open in BreaksEdit with an "rn" extra. Uploads run on
 * worker threads and post their dialogs back to the UI thread. Static helpers convert between
 * 24-hour times, hour/minute pairs and 12-hour text.
 */
package com.lorrilia.techanywhere;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class Breaks extends BaseListActivity{
	/**
	 * Set while an upload runs, so the upload button ignores taps until the worker's finally block
	 * or an error dialog's OK button clears it.
	 */
	private boolean hasClicked = false;
	
	public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       
       setContentView(R.layout.break_list);
       setTitle("Break List");
       
       Button btnAdd = (Button) findViewById(R.id.btnAdd);
       btnAdd.setOnClickListener(new View.OnClickListener() {
           public void onClick(View v) {
           	Intent intent = new Intent(Breaks.this, BreaksEdit.class);               
               Bundle bundle = new Bundle();
               // A new entry is passed rn "-1", whereas list item clicks pass the row's RN; both
               // use request code 1.
               bundle.putString("rn", "-1");
               intent.putExtras(bundle);
               startActivityForResult(intent, 1);
           }
       });
       
       final Button submitButton = (Button) findViewById(R.id.btnUploadBreaks);
       submitButton.setOnClickListener(new View.OnClickListener() {
		   public void onClick(View v) {
            // The hasClicked check and the disabled button both keep a second tap from starting
            // another upload thread.
            if(!hasClicked){
                hasClicked = true;
                submitButton.setEnabled(false);
                final ProgressDialog dialog = ProgressDialog.show(Breaks.this, "Please Wait", "Building and sending break list message...", true);
                new Thread() {
                    public void run() {
                        try {
                            MessageBuilder messageBuilder = new MessageBuilder();
                            // quickSync runs on this worker thread with type 5 and the button, so
                            // the progress dialog stays up until the call returns or throws.
                            Sync.quickSync(Breaks.this, new int[]{5}, 0, submitButton, null);
                        } 
                        catch (Exception e) {
                            e.printStackTrace();
                            // The catch runs on the worker thread, so buildBreakBuildingError
                            // posts its dialog to the UI thread.
                            buildBreakBuildingError();
                        }
                        finally {
                            // Cleared in finally so a failed sync still allows another attempt;
                            // the dialog itself must be cancelled on the UI thread.
                            hasClicked = false;
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    dialog.cancel();
                                }
                            });
                        }
                    }
                }.start();
            }
       	}
       });
       
        // With no pay periods the activity closes with RESULT_OK before getData runs, since
        // getData needs a selected period.
        if(setPayPeriodListData()){
            getData();
        }
        else{
            setResult(RESULT_OK);
            finish();
        }
	}
	
	/**
	 * Shows a non-cancelable error dialog from any thread by posting to the UI thread; its OK
	 * button clears hasClicked.
	 */
	private void buildBreakBuildingError(){
		runOnUiThread(new Runnable() {
            public void run() {
		new AlertDialog.Builder(Breaks.this)
		    .setIconAttribute(android.R.attr.alertDialogIcon)
		    .setTitle("Error")
		    .setMessage("An error occurred when building break list message. Please try again, or, if the problem persists, then please contact technical support.")
		    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			    	hasClicked = false;
			    }
		    })
	        .setCancelable(false)
		    .show();
		}});
	}
	
	/**
	 * Runs processMessagesTables for table set {1} on a new thread, then shows either an error or
	 * a success dialog. The progress dialog passed in is cancelled by the finally block on both
	 * paths.
	 */
	private void sendBreakData(final ProgressDialog dialog){
		new Thread() {
            public void run() {
			    MessageBuilder messageBuilder = new MessageBuilder();
		    	dbxchangeRequests dbAlerts = new dbxchangeRequests(Breaks.this);
		    	try{
				    dbAlerts.processMessagesTables(new int[]{1});
			    }
			    catch (Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
			            public void run() {
					        new AlertDialog.Builder(Breaks.this)
				            	.setIconAttribute(android.R.attr.alertDialogIcon)
				           	    .setTitle("Error")
				           	    .setMessage("Failure to build and send break list message. Please contact technical support.")
				           	    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
					                public void onClick(DialogInterface dialog, int which) {
					                	hasClicked = false;		        
				                    }
				                })
				                .setCancelable(false)
					            .show();
					    }
					});
					// Returning here skips the success dialog, but the finally block below still
					// cancels the progress dialog.
					return;
			    }
			    finally{
			    	runOnUiThread(new Runnable() {
			            public void run() {
			                dialog.cancel();
			            }
			    	});
			    }
			    // Reached only when processMessagesTables returned without throwing.
			    runOnUiThread(new Runnable() {
		            public void run() {
				        new AlertDialog.Builder(Breaks.this)
			            	.setIconAttribute(android.R.attr.alertDialogIcon)
			           	    .setTitle("Success")
			           	    .setMessage("Break list message successfully sent.")
			           	    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int which) {
				                	hasClicked = false;		        
			                    }
			                })
			                .setCancelable(false)
				            .show();
				    }
				});
		    }
        }.start();
	}
	
	@Override 
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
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
	    inflater.inflate(R.menu.homemenu, menu);		    
	    return true;
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		// Refreshing on each focus gain reloads the list after BreaksEdit or a dialog closes, so
		// edits show up without their result being read.
		if(hasFocus)
			getData();	
	}
	
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// For request code 2, result code 1 sends the built message; any other result only reports
		// that it was built but not sent.
		if (requestCode == 2) {
            if(resultCode == 1){  
            	ProgressDialog dialog = ProgressDialog.show(Breaks.this, "Please Wait", "Sending breaks...", true);
        		sendBreakData(dialog);
            }
            else{
            	runOnUiThread(new Runnable() {
		            public void run() {
				        new AlertDialog.Builder(Breaks.this)
				            .setIconAttribute(android.R.attr.alertDialogIcon)
				            .setTitle("Success")
				            .setMessage("Break list message successfully built but not sent.")
				            .setNeutralButton("OK", new DialogInterface.OnClickListener() {
					            public void onClick(DialogInterface dialog, int which) {
					            	hasClicked = false;			        
					            }
					        })
			                .setCancelable(false)
				            .show();
				    }
				});
            }
		}
		// This check applies to every request code: a home result from a child is passed up and
		// this screen finishes too, so the activity chain unwinds to home.
		if( resultCode == TechAnywhereDroid.homeResult ) { //Home
			this.setResult(TechAnywhereDroid.homeResult);
			finish();
	    }
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	      switch (item.getItemId()) {
	          case R.id.aedhome:
	        	this.setResult(TechAnywhereDroid.homeResult);
	  			this.finish();
	  			return true;
	          default:
	              return super.onOptionsItemSelected(item);
	      }
	}
	
	public void getData(){
		Spinner payPeriodSpinner = (Spinner) findViewById(R.id.payPeriodSpinner);
		// The spinner must already have a selection, which setPayPeriodListData ensures before
		// onCreate calls this. Rows come sorted by date, then start time.
		Cursor breakData = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT * FROM wo_break_list WHERE [PeriodId] = ? ORDER BY Date, StartTime, Transmitted DESC", new String[]{payPeriodSpinner.getSelectedItem().toString()});
		List<String[]> rows = new LinkedList<String[]>();
		// Both arrays are indexed by cursor position, which matches the list row position because
		// rows are added in cursor order.
		final String[] rns = new String[breakData.getCount()];
		final boolean[] transmitted = new boolean[breakData.getCount()];
		
		if (breakData.moveToFirst()) {
			String[] columnData;
			while (breakData.isAfterLast() == false) {
				// Columns are read by position: 0 tech id, 2 date, 3 and 4 start and end times, 5
				// description, 6 transmitted flag, 7 RN. A flag of "y", ignoring case and spaces,
				// counts as transmitted.
				boolean hasBeenTransmitted = breakData.getString(6).toLowerCase(Locale.getDefault()).trim().equals("y");
				// Transmitted rows get "|useImage" appended to the tech-id cell; the adapter
				// receives this cell together with the ok icon array.
				if (hasBeenTransmitted)
					columnData = new String[] {breakData.getString(0)+"|useImage", breakData.getString(2), 
							convertTime(breakData.getString(3)) + " - " + convertTime(breakData.getString(4)), breakData.getString(5).trim()};
				else
					columnData = new String[] {breakData.getString(0), breakData.getString(2), 
							convertTime(breakData.getString(3)) + " - " + convertTime(breakData.getString(4)), breakData.getString(5).trim()};
				transmitted[breakData.getPosition()] = hasBeenTransmitted;
				rns[breakData.getPosition()] = breakData.getString(7);
				breakData.moveToNext();
				rows.add(columnData);
			}
		}
		
		String[] headers = new String[] {"Tech Id", "Date", "Time", "Description"};
		// All four alignment values are left at 0.
		int[] alignment = new int[4];
		// The icon is chosen from the theme id that BaseListActivity picked.
		int okIcon = TechAnywhereDroid.getOkDrawable(theme);
		setListAdapter(new ListTableAdapter(this, headers, rows, alignment, new int[] {okIcon}));
		TypedValue typedValue = new TypedValue();
		// The divider is a one-pixel line in the theme's topBarColor attribute.
		this.getTheme().resolveAttribute(R.attr.topBarColor, typedValue, true);
		int dividerBarColor = typedValue.data;
		ListView listView = getListView();
		listView.setDivider(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] {dividerBarColor,dividerBarColor,dividerBarColor}));
		listView.setDividerHeight(1);
		listView.setTextFilterEnabled(true);
		listView.setScrollingCacheEnabled(false);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
	        	Bundle bundle = new Bundle();
				bundle.putString("rn", rns[position]);
				bundle.putBoolean("transmitted", transmitted[position]);
			
				Intent intent = new Intent(Breaks.this, BreaksEdit.class);
				intent.putExtras(bundle);
				startActivityForResult(intent, 1);
        	}
	     });
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> a, View v, final int position, long id) {
				// Transmitted entries cannot be deleted; only untransmitted ones reach the confirm
				// dialog.
				if(transmitted[position]){
					new AlertDialog.Builder(Breaks.this)
					.setIconAttribute(android.R.attr.alertDialogIcon)
				    .setTitle("Error")
				    .setMessage("This break entry cannot be deleted because the entry has already been transmitted.")
			        .setNeutralButton("OK", null)
				    .show();		
				} 
				else {
					new AlertDialog.Builder(Breaks.this)
						.setIconAttribute(android.R.attr.alertDialogIcon)
						.setTitle("Please Confirm")
						.setMessage("Are you sure you want to delete this break entry?")
						.setPositiveButton("YES", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Deletes by RN, then getData re-queries so the arrays and adapter
								// match the table again.
								TechAnywhereDroid.getDatabase(Breaks.this).execSQL("DELETE FROM wo_break_list WHERE RN = ?", 
										new String[]{rns[position]});
								getData();
							}
						})
						.setNegativeButton("NO", null)
						.show();
				}
				return true;
			}
		});

		// The cursor can be closed here because the listeners read only the copied rns and
		// transmitted arrays.
		breakData.close();
	}

	/**
	 * Fills the spinner with every period id and returns false when the table has no rows, leaving
	 * the spinner without an adapter. The selection is the period matching
	 * findBestDefaultPeriodId, or position 0 when none matches, for example when that method
	 * returns an empty string.
	 */
	private boolean setPayPeriodListData(){
		Spinner payPeriodSpinner = (Spinner) findViewById(R.id.payPeriodSpinner);
		Cursor periodList = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT [Period Id], [Default Period] FROM static_labor_date_list", null);
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence> (this, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	
		int selectedPosition = 0;
		Calendar calendar = Calendar.getInstance();
		String defaultPeriod = findBestDefaultPeriodId(TechAnywhereDroid.getDatabase(this),calendar.getTime());
		if (periodList.moveToFirst()) {
			while (periodList.isAfterLast() == false) {
				adapter.add(periodList.getString(0));
				if (defaultPeriod.equals(periodList.getString(0)))
					selectedPosition = periodList.getPosition();
				periodList.moveToNext();
			}
			payPeriodSpinner.setAdapter(adapter);
			payPeriodSpinner.setSelection(selectedPosition);
			periodList.close();
			return true;
		}
		else {
			periodList.close();
			return false;
		}
	}
	
	/**
	 * Converts 24-hour values to 12-hour text: (0, 5) gives "12:05 AM", (12, 30) keeps 12 and
	 * gives "12:30 PM", and (15, 7) gives "3:07 PM".
	 */
	public static String convertTime(int hours, int minutes){
		boolean morning = true;
		if(hours > 11){
			if(hours != 12)
				hours = hours - 12;
			morning = false;
		}
		if(hours == 0) //midnight
			hours = 12;
		
		String minuteString;
		if(minutes > 9)
			minuteString = String.valueOf(minutes);
		else
			minuteString = "0" + String.valueOf(minutes);
		
		if(morning)
			return hours + ":" + minuteString + " AM";
		else
			return hours + ":" + minuteString + " PM";
	}
	
	/**
	 * Same conversion from an "H:mm" string. The minutes are copied as text, and parts after a
	 * second colon are dropped. "12:15" subtracts to 0, which becomes 12, giving "12:15 PM";
	 * "18:05" gives "6:05 PM".
	 */
	public static String convertTime(String time){
		String[] totalTime = time.split(":");
		int hours = Integer.parseInt(totalTime[0]);
		
		boolean morning = true;
		if(hours > 11){
			hours = hours - 12;
			morning = false;
		}
		if(hours == 0)
			hours = 12;
		
		if(morning)
			return hours + ":" + totalTime[1] + " AM";
		else
			return hours + ":" + totalTime[1] + " PM";
	}
	
	/**
	 * Inverse of convertTime for "h:mm AM" or "h:mm PM" text. Text without "AM" adds 12, then 12
	 * and 24 drop to 0 and 12. So "12:10 AM" gives {0, 10}, "12:10 PM" gives {12, 10} and "3:45
	 * PM" gives {15, 45}.
	 */
	public static int[] returnHoursAndMinutes(String time){
		int[] hoursAndMinutes  = new int[2];
		String[] totalTime = time.split(":");
		int hours;
		if(time.contains("AM"))
			hours = Integer.parseInt(totalTime[0].trim());
		else
			hours = Integer.parseInt(totalTime[0].trim()) + 12;
		
		if(hours == 12 || hours == 24)
			hours = hours - 12; //12 is 0
		
		// Drops the last two characters, the AM or PM marker, before parsing the minutes, so the
		// marker must end the string.
		int minutes = Integer.parseInt(totalTime[1].substring(0, totalTime[1].length()-2).trim());
		hoursAndMinutes[0] = hours;
		hoursAndMinutes[1] = minutes;
		
		return hoursAndMinutes;
	}
	
	/**
	 * Pads single digits, so 7 gives "07" and 12 gives "12".
	 */
	public static String addLeadingZero(final int i) {
		if (i <= 9) {
			return new StringBuilder().append("0").append(i).toString();
		} else {
			return new StringBuilder().append("").append(i).toString();
		}
	}
	
	/**
	 * Picks the period whose span, from its start date at 00:00:00 through its end date at
	 * 23:59:59, contains today, with both bounds included. A covering period flagged "y" as
	 * default wins at once; otherwise the last covering row in query order is kept. Returns an
	 * empty string when no period covers today, or the id found so far if a date fails to parse.
	 */
	public static String findBestDefaultPeriodId (SQLiteDatabase db, Date today) { 
		String defaultPeriodId = "";
	    Cursor periodIds = db.rawQuery("SELECT [Start Date], [End Date], [Period Id], [Default Period] FROM static_labor_date_list",null); 
	    if(periodIds.moveToFirst()){
	    	// Dates are read as yyyy-MM-dd, with a time appended so that the whole end day is
	    	// covered.
	    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
	    	while(periodIds.isAfterLast()==false){
	    		Date start, end;
	    		try {
	    			start = sdf.parse(periodIds.getString(0)+" 00:00:00");
	    			end = sdf.parse(periodIds.getString(1)+" 23:59:59");
	    		} catch (ParseException e) {
	    			e.printStackTrace();
	    			periodIds.close();
	    			return defaultPeriodId;
	    		}
	    		if (!today.before(start) && !today.after(end)){
	    			if(periodIds.getString(3).toLowerCase(Locale.getDefault()).equals("y")){
	    				defaultPeriodId = periodIds.getString(2);
	    				break;
	    			}
	    			defaultPeriodId = periodIds.getString(2);
	            }
	    		periodIds.moveToNext();
	    	}
	    }
	    periodIds.close();
	    return defaultPeriodId;
	}	
}
