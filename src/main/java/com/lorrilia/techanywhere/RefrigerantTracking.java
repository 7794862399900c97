/*
 * Lists the refrigerant tracking lines stored for one work order and equipment pair, and lets the
 * user add, open, delete or submit them. Each time the window regains focus, the list is rebuilt
 * from wo_refrigerant_tracking_list, along with two lists (uid, editable) that stay index-aligned
 * with the adapter rows. Click handlers use those lists to find a row's RN and whether it was
 * transmitted. Adding and opening both reuse the shared _extras bundle to start
 * RefrigerantTrackingEdit, whose result codes either close back to home or optionally prompt to
 * submit the saved entry. Submission runs on a background thread that builds a message and sends
 * it directly or through Sync, with a wait dialog shown meanwhile.
 */
package com.lorrilia.techanywhere;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

public class RefrigerantTracking extends BaseListActivity
{
	/**
	 * Held so the anonymous listeners below can pass the activity as a Context or dialog owner,
	 * since this inside them refers to the listener.
	 */
	private ListActivity refrigerantTrackingActivity = this;
	
	/**
	 * Intent extras reused as the bundle for every edit launch; rn and editable are overwritten in
	 * place before each launch, so other keys carry through unchanged.
	 */
	private Bundle _extras;
	/**
	 * RN of each listed row in cursor order, so index n is the RN of list position n; replaced on
	 * every getData call.
	 */
	private ArrayList<String> uid;
	/**
	 * Parallel to uid: false when the row's Transmitted value is y in any case, true otherwise;
	 * passed to the edit screen as editable.
	 */
	private ArrayList<Boolean> editable;

    private String _equipId;
    private String _woId;
    
    /**
     * Result code the edit screen returns after saving; onActivityResult then may offer to submit
     * just that entry.
     */
    public final static int NEW_ENTRY_SAVED = 1000;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		refrigerantTrackingActivity = this;
		
		// Get extras
		_extras = getIntent().getExtras();
		// Both ids scope every query in getData; the equipment id also fills the title.
		_woId = _extras.getString("wo_id");
		_equipId = _extras.getString("equip_id");
		
		setTitle(getString(R.string.refrigerantTrackingTitle, _equipId));
		
		setContentView(R.layout.listview_add);
		
		final Button btnAdd = (Button) findViewById( R.id.btnAdd );			
		btnAdd.setOnClickListener(new View.OnClickListener()
		{	           	           
			// _____________________________________________________________________________________
			// Passes the extras with line number -1 to the RefrigerantTrackingEdit activity
			// to create a new line
			public void onClick(View view) {   

				Intent i = new Intent(refrigerantTrackingActivity, RefrigerantTrackingEdit.class);

				// Writing into the shared _extras replaces any rn and editable left from opening
				// an existing row.
				_extras.putString("rn", "-1");
				_extras.putBoolean("editable", true);
				i.putExtras(_extras);
				startActivityForResult(i, 0);
			}
		});
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {				
		
		// Reloads whenever focus returns, such as after the edit screen or a dialog closes, so the
		// rows, uid and editable reflect the current table.
		if (hasFocus) {
			getData();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

	    super.onSaveInstanceState(savedInstanceState);  
	    // Saves the static technician id and configs (as its string form) so
	    // onRestoreInstanceState can put them back after the process is recreated.
	    savedInstanceState.putString("TechId", TechAnywhereDroid.TechnicianId);
	    savedInstanceState.putString("configs", TechAnywhereDroid.configs.toString());
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState){
		
	    super.onRestoreInstanceState(savedInstanceState);
	    TechAnywhereDroid.TechnicianId = savedInstanceState.getString("TechId");
	    TechAnywhereDroid.restoreConfigsFromString(savedInstanceState.getString("configs"));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.homesubmitmenu, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    switch (item.getItemId()) 
	    {
	    case R.id.aedhome:
	    	setResult(TechAnywhereDroid.homeResult);
	        finish();
	        return true;
	    case R.id.aedsubmit:
	    	// uid holds every listed row, transmitted or not, so confirming submits all of them;
	    	// an empty list only shows a toast.
	    	if (uid.size() == 0)
			{
				Toast.makeText(this, R.string.NoRefrigerantLinesToSubmit, Toast.LENGTH_SHORT).show();
			}
			else
			{
				new AlertDialog.Builder(refrigerantTrackingActivity)
		        .setIconAttribute(android.R.attr.alertDialogIcon)
		        .setTitle(R.string.Confirm)
		        .setMessage(R.string.SubmitRefTrackingLinesQuestion)
		        .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {

		            	submitRefrigerantLines(refrigerantTrackingActivity, uid);
		            }
		        })
		        .setNegativeButton(R.string.NO, null)
		        .setCancelable(false)
		        .show();					
			}
			
			return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// If we need to close the activity
        if (resultCode == TechAnywhereDroid.homeResult)
        {
        	setResult(TechAnywhereDroid.homeResult);
        	finish();
        }
        else if (resultCode == NEW_ENTRY_SAVED)
        {
        	boolean showDialog = false;
        	try 
        	{
        		// A missing or non-boolean key throws JSONException, leaving showDialog false so
        		// no prompt appears.
        		showDialog = TechAnywhereDroid.configs.getBoolean("configShowRefTrackingSubmitDialog");
        	} catch (JSONException e) {
        		e.printStackTrace();
        	}
        	
        	if (showDialog)
        	{
	        	new AlertDialog.Builder(refrigerantTrackingActivity)
		        .setIconAttribute(android.R.attr.alertDialogIcon)
		        .setTitle(R.string.Confirm)
		        .setMessage(R.string.SubmitRefTrackingNowQuestion)
		        .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {

		            	ArrayList<String> singleId = new ArrayList<String>();
		            	// The edit screen's returned extras supply the saved row's rn, and only
		            	// that one row is submitted.
		            	singleId.add( data.getExtras().getString("rn") );
		            	submitRefrigerantLines(refrigerantTrackingActivity, singleId);
		            }
		        })
		        .setNegativeButton(R.string.NO, null)
		        .setCancelable(false)
		        .show();
        	}
        }
	}
	
	// __________________________________________________________________________________
	// This function gets all of the existing rows in wo_refrigerant_tracking_list
	private void getData()
	{
		// Fresh lists on each reload keep uid and editable aligned with the new adapter; the
		// listeners read these fields at click time, so they see the latest lists.
		uid = new ArrayList<String>();
		editable = new ArrayList<Boolean>();
		
		// Open database to send query to
		SQLiteDatabase db = TechAnywhereDroid.getDatabase( this );
           
        // Create the query string
        String sqlQueryString = "SELECT Date, RefrigerantType, LeakRepaired, SystemName, Transmitted, RN FROM wo_refrigerant_tracking_list WHERE [Work Order Id] = ? AND EquipmentId = ?";
        String[] selectionArgs = {_woId, _equipId};
        
        // Execute the query
        Cursor c = db.rawQuery(sqlQueryString, selectionArgs);
        
        List<String[]> countArray = new LinkedList<String[]>();			 	              
        String[] headers = {getString(R.string.Date), getString(R.string.RefrigerantType), getString(R.string.LeakRepaired), getString(R.string.SystemName)};        
        // The query returns six columns and the last two (Transmitted, RN) are hidden, so 6 - 2 =
        // 4 display columns, matching the four headers; gravity stays all zeros.
        int [] gravity = new int[c.getColumnCount() - 2];
        
        if( c.moveToFirst() )
        {
        	// Populate the arrays with the row data
            do{
            	// Copies columns 0 to 3, Date through SystemName, as the row's visible cells;
            	// column 4 (Transmitted) then decides editability, lowercased so Y and y both lock
            	// the row.
            	String[] temp = new String[c.getColumnCount() - 2];
            	for( int i = 0; i < c.getColumnCount() - 2; i++)
            		temp[i] = c.getString(i);
            	
            	// Determine if the row has been transmitted
            	if (c.getString(4).toLowerCase(Locale.getDefault()).equals("y"))
            		editable.add(false);
            	else
            		editable.add(true);
            	
            	// RN, column 5, is added in the same iteration as the row, keeping uid position n
            	// equal to list position n.
            	uid.add( c.getString(5) );
            	countArray.add(temp);
            }while( c.moveToNext() );
        }
        
        // Close the cursor
        c.close();
        
        setListAdapter(new ListTableAdapter(this, headers, countArray, gravity));		
		
		// -----------------------------------------------------------------------				
		// Listener: On ListView item short click
		// -----------------------------------------------------------------------
		ListView lstView = getListView();
		
		// Theme the ListView
		int topBarColor = TechAnywhereDroid.getTopBarColor(this);
		// Three identical color stops make the gradient a solid line in the top bar color, one
		// pixel high.
		lstView.setDivider(new GradientDrawable(Orientation.TOP_BOTTOM,
		new int[] {topBarColor,topBarColor,topBarColor}));
		lstView.setDividerHeight(1);
		
		// Other Styling
		lstView.setTextFilterEnabled(true);
		lstView.setScrollingCacheEnabled(false);
			
		
		// Define on click event behavior
		lstView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{				

			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{				
				// Rows whose RN is null are ignored, so tapping them opens nothing.
				if(uid.get(position) != null)
				{
					String rn = uid.get(position);
					// A transmitted row is opened with editable false, so the edit screen receives
					// it as read-only.
					_extras.putString("rn", rn);
					_extras.putBoolean("editable", editable.get(position));
					
					Intent i = new Intent(parent.getContext(), RefrigerantTrackingEdit.class);
					i.putExtras(_extras);
					startActivityForResult(i, 0);
				}
			}
		});
		
		// Define on long click event behavior
		lstView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			// Long press re-reads Transmitted from the database instead of using editable, and
			// either confirms deletion or shows an error for a transmitted row; returning true
			// consumes the press so no short click follows.
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				
				// Delete the line
				if ( canRefrigerantTrackingHistoryBeDeleted(refrigerantTrackingActivity, uid.get(position)) )
				{
					new AlertDialog.Builder(refrigerantTrackingActivity)
			        .setIconAttribute(android.R.attr.alertDialogIcon)
			        .setTitle(R.string.Confirm)
			        .setMessage(R.string.ConfirmRefTrackingLineDeletion)
			        .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {

			            	SQLiteDatabase db = TechAnywhereDroid.getDatabase(refrigerantTrackingActivity);
			        		String deleteSql = "DELETE FROM wo_refrigerant_tracking_list WHERE RN = ?";
			        		// Deletes by the RN at this position; the list refreshes through
			        		// onWindowFocusChanged once the dialog closes.
			        		db.execSQL(deleteSql, new String[] {uid.get(position)});
			            }
			        })
			        .setNegativeButton(R.string.NO, null)
			        .setCancelable(false)
			        .show();
				}
				else
				{
					new AlertDialog.Builder(refrigerantTrackingActivity)
			        .setIconAttribute(android.R.attr.alertDialogIcon)
			        .setTitle(R.string.Error)
			        .setMessage(R.string.TransmittedRefTrackingCannotBeDeleted)
			        .setNeutralButton(R.string.OK, null)
			        .setCancelable(false)
			        .show();
				}
				
				return true;
			}
		});
	}	
	
	// __________________________________________________________________________________
	// This function determines if a refrigerant tracking history line can be deleted,
	// which is only the case if it has not been transmitted
	public static boolean canRefrigerantTrackingHistoryBeDeleted(Context context, String rn)
	{
		// Returns false only when a row with this RN exists and its Transmitted value is y in any
		// case; no matching row gives true.
		SQLiteDatabase db = TechAnywhereDroid.getDatabase(context);
		Cursor c = db.rawQuery("SELECT Transmitted FROM wo_refrigerant_tracking_list WHERE RN = ?", new String[]{rn});
		if (c.moveToFirst())
		{
			if ( c.getString(0).toLowerCase(Locale.getDefault()).equals("y") )
			{
				c.close();
				return false;
			}
		}
		
		c.close();
		
		return true;
	}
	
	// __________________________________________________________________________________
	// This function submits the passed in refrigerant lines
	public static void submitRefrigerantLines(Activity activity, ArrayList<String> uid)
	{
		// One id gives the singular word; any other count, including zero, gives the plural.
		String entry = (uid.size() == 1 ? activity.getString(R.string.entry) : activity.getString(R.string.entries));
		
		// Show the please wait dialog
		final ProgressDialog pleaseWait = ProgressDialog.show(
                activity,
                activity.getString(R.string.PleaseWait),
                activity.getString(R.string.SubmittingRefrigerantDotDotDot, entry));

		// Building and sending run off the UI thread; every toast, dialog and dismissal inside is
		// posted back through runOnUiThread.
		Thread thread = new Thread(){
            public void run(){

            	try
				{					
					// Build the message
                    ArrayList<ArrayList<String>> ids = new ArrayList<ArrayList<String>>();
                    // ids holds one list per table named in the build call; the single table here
                    // gets all the passed RNs.
                    ids.add(uid);

                    MessageBuilder mb = new MessageBuilder();
            		// Sending only proceeds when build returns true; false goes straight to the
            		// error dialog.
            		if (mb.build(1, activity, new String[] {"wo_refrigerant_tracking_list"}, ids))
					{									
						// With a stored password the messages are sent here, and success shows a
						// toast while failure shows the error dialog; without one the work is
						// handed to Sync.quickSync, and this method shows no result of its own.
						int[] tablesToSync = { 1 };
						
						// If we have a password, process the request directly
						if (TechAnywhereDroid.TechnicianPassword != null)
						{
							dbxchangeRequests requests = new dbxchangeRequests(activity);
							if (requests.processMessagesTables(tablesToSync))
							{
			            		// Show the message
								activity.runOnUiThread(new Runnable() {
				                    public void run() {
				                    	Toast.makeText(activity, R.string.EntriesSuccessfullySent, Toast.LENGTH_SHORT).show();
				                    }
				                });

							}
							else
							{
								buildRefrigerantSubmissionError(activity);
							}
						}
						else
						{
	           				Sync.quickSync(activity, tablesToSync, 0, null, null);
						}
	           		
					}
					else
					{
						buildRefrigerantSubmissionError(activity);
					}
					
				}
				catch (final Exception e)
				{
					// Any exception while building or sending ends in the same error dialog as a
					// failed send.
					e.printStackTrace();
					buildRefrigerantSubmissionError(activity);
				}
            	finally{
            		// finally dismisses the wait dialog on the UI thread on every path, success,
            		// failure or exception.
            		activity.runOnUiThread(new Runnable()
           			{
           	            public void run()
           	            {
           	            	pleaseWait.cancel();
           	            }
           	        });
            	}
            }
        };
        
        thread.start();
	}
	
	// _____________________________________________________________________________________
	// Build an error dialog because an error occurred while submitting refrigerant tracking lines
	public static void buildRefrigerantSubmissionError(Activity activity)
	{
		// Posts to the UI thread so callers on the background submit thread can show the dialog.
		activity.runOnUiThread(new Runnable() {
			public void run() {
	        	new AlertDialog.Builder(activity)
	            .setIconAttribute(android.R.attr.alertDialogIcon)
	            .setTitle(R.string.Error)
	            .setMessage(R.string.RefTrackingLinesCouldNotBeSubmitted)
	            .setNeutralButton(R.string.OK, null)
	            .setCancelable(false)
	            .show();
			}
        });
	}
}
