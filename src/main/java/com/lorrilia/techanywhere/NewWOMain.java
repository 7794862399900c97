/*
 * Activity that steers the creation of a new work order through a five-row menu. The first four
 * rows open editor screens, and the last row validates the draft and then builds and sends it. If
 * no technician password is held, Login runs first; otherwise setupNewWOMain loads the site on a
 * background thread into site_info_temp and then sets the per-row enabled and required flags. The
 * draft lives in wo_new_call, wo_call_script_list and site_info_temp under the key rn, and is
 * deleted on home, on back and after a successful send. rn and currentBundle are set only by
 * setupNewWOMain, and the child screens receive them through currentBundle.
 */
package com.lorrilia.techanywhere;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewWOMain extends BaseListActivity {
	/**
	 * Row labels, filled in onCreate with one entry per image, so index i here matches index i of
	 * images, pages, enabled and required.
	 */
	private String[] options;
	/**
	 * One icon per row; its length fixes the number of rows in the list.
	 */
	private final Integer[] images;
	/**
	 * A row can be opened when its enabled or required flag is true; only index 3 is changed after
	 * construction, by setRequiredFields.
	 */
	private final boolean[] enabled;
	/**
	 * Marks rows that still need input and is passed to the adapter; index 4 stays true, so the
	 * create row is always clickable.
	 */
	private final boolean[] required;
	/**
	 * Screen to open for each row; the last entry is null because the create row builds and sends
	 * instead of opening a screen.
	 */
	private final Class<?>[] pages;
	/**
	 * Key of the draft row in wo_new_call, shared with child screens through currentBundle.
	 */
	private String rn;
	/**
	 * True until the first background site load finishes; it stops onWindowFocusChanged from
	 * checking tables that are not filled yet.
	 */
	private boolean first;
	
	/**
	 * The launching intent's extras, extended with rn and newWO and handed on to every child
	 * screen.
	 */
	private Bundle currentBundle; 
	
	/**
	 * Arrays are built here so they exist before onCreate sizes options from images.
	 */
	public NewWOMain() {
		images = new Integer[] { R.drawable.site_info, R.drawable.wo_info, R.drawable.work_requested, R.drawable.callscript, R.drawable.create_wo };
		pages = new Class<?>[]{NewWOSiteInfo.class, NewWOInfo.class, WorkRequested.class, ClosingCallScripts.class, null};
		enabled = new boolean[]{true, true, true, true, true};
		required = new boolean[]{false, false, false, false, true};
		first = true;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        options = new String[images.length];
		options[0] = getString(R.string.SiteInformation);
		options[1] = getString(R.string.WOInformation);
		options[2] = getString(R.string.WorkRequested);
		options[3] = getString(R.string.OpeningCallScripts);
		options[4] = getString(R.string.CreateWorkOrder);
        // A null password means no login yet, so Login is started with request code 2 and setup
        // waits for its result in onActivityResult.
        if ( TechAnywhereDroid.TechnicianPassword == null ) {
			Intent intent = new Intent(this,Login.class);
			startActivityForResult(intent, 2);
		} else {
			setupNewWOMain();
		}
    }
	
	// Inflates the home menu for this screen
	//
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.homemenu, menu);
		return true;
	}
	
	// behaviours for when certain menu items are selected. Based on
	// item ID values
	//
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		// Home clears all three draft tables so the next new work order starts empty, and returns
		// homeResult so the caller can unwind to home as well.
		case R.id.aedhome:
			TechAnywhereDroid.getDatabase(NewWOMain.this).execSQL("DELETE FROM wo_new_call");
			TechAnywhereDroid.getDatabase(NewWOMain.this).execSQL("DELETE FROM wo_call_script_list WHERE [Work Order Id] = 'NEW WO - EQUIPMENT'" +
			" OR [Work Order Id] = 'NEW WO - WORK CODE' OR [Work Order Id] = 'NEW WO'");
			TechAnywhereDroid.getDatabase(NewWOMain.this).execSQL("DELETE FROM site_info_temp");
			setResult(TechAnywhereDroid.homeResult);
			setResult(TechAnywhereDroid.homeResult);
			finish();
			return true; 
		}
		return(super.onOptionsItemSelected(item));
	}
	
	/**
	 * homeResult from any child screen is passed up after clearing the drafts; for the login
	 * request (code 2), result 1 continues setup and any other result finishes with 99.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		
		if(resultCode == TechAnywhereDroid.homeResult) {
			TechAnywhereDroid.getDatabase(NewWOMain.this).execSQL("DELETE FROM wo_new_call");
			TechAnywhereDroid.getDatabase(NewWOMain.this).execSQL("DELETE FROM wo_call_script_list WHERE [Work Order Id] = 'NEW WO - EQUIPMENT'" +
			" OR [Work Order Id] = 'NEW WO - WORK CODE' OR [Work Order Id] = 'NEW WO'");
			TechAnywhereDroid.getDatabase(NewWOMain.this).execSQL("DELETE FROM site_info_temp");
			setResult(TechAnywhereDroid.homeResult);
			finish();
		}
		else {
			if(requestCode == 2) {
				if ( resultCode == 1 )  {
					setupNewWOMain();
				} else {
					setResult(99);
					finish();
				}			
			}
		}
	}

	/**
	 * Requires the launching intent to carry extras, with siteId used for the site lookup.
	 */
	public void setupNewWOMain() {
		currentBundle = getIntent().getExtras();
		
		// A caller-supplied rn is reused; otherwise today's date in yyyy-MM-dd form is used and
		// written back so child screens see the same key.
		if(currentBundle.containsKey("rn"))
			rn = currentBundle.getString("rn");
		else {
			Calendar c = Calendar.getInstance();
	    	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
	    	rn = df.format(c.getTime());
	    	currentBundle.putString("rn", rn);
		}
		
		setTitle(R.string.newWOMainTitle);
		
		final ProgressDialog dialog;
		// Indeterminate dialog that stays up until the UI runnable at the end of the thread
		// cancels it.
		dialog = ProgressDialog.show(this, getString(R.string.PleaseWait), getString(R.string.RetrievingInformationOnSelectedSiteDotDotDot), true);
		// The network request and database insert run off the UI thread.
		Thread thread = new Thread() {
			public void run(){
				String siteId = currentBundle.getString("siteId");
				dbxchangeRequests dbReqs = new dbxchangeRequests(NewWOMain.this);
								
				try {
					String response = dbReqs.getSiteInformation(siteId);
					
					JSONObject responseObject = new JSONObject(response);
					// Walks with, run_queries, site_listing_all_1 and then takes the first
					// element; any missing key throws JSONException and leads to the error dialog.
					JSONArray table = responseObject.getJSONObject("with").getJSONObject("run_queries").getJSONArray("site_listing_all_1").getJSONArray(0);
					
					// Builds a one-row table from source indices 0, 2 to 9, 20, 10 and 21, which
					// gives twelve values; this order is the order handed to
					// buildSpecialInsertSQL, so reordering changes what each position carries.
					JSONArray tableToInsert = new JSONArray();
					JSONArray rowToInsert = new JSONArray();
					
					// column 1 is not copied
					rowToInsert.put(table.get(0));
					for(int i = 2; i < 10; i++)
						rowToInsert.put(table.get(i));
					
					rowToInsert.put(table.get(20));
					rowToInsert.put(table.get(10));
					rowToInsert.put(table.get(21));
					
					tableToInsert.put(rowToInsert);
					
					SQLiteConnection.buildSpecialInsertSQL(TechAnywhereDroid.getDatabase(NewWOMain.this), "site_info_temp", null, tableToInsert);
					
				}catch (JSONException je) {
		    		je.printStackTrace();
		    		buildSiteRetrievalError();
				}catch (UnsupportedEncodingException uee) {
		    		uee.printStackTrace();
		    		buildSiteRetrievalError();
		    	}
				catch (Exception e) {
					e.printStackTrace();
					buildSiteRetrievalError();
				}	
				
				// Back on the UI thread, the flags are set and first is cleared so that later
				// focus changes refresh the list. The dialog is cancelled only while the activity
				// is not finishing.
				runOnUiThread(new Runnable() {
					public void run() {
						try {
							setRequiredFields();
						} catch (JSONException e) {
							e.printStackTrace();
							Log.d("TA: Errors", "Error in attempting to set required fields.");
						}
						
						first = false;
						
						if ( !isFinishing() )
							dialog.cancel();
					}
				});
			}
		};
		thread.start();

	}	
	
	/**
	 * Closes each given cursor and returns false, so a failing branch in checkWOInformation can
	 * release its cursors and exit in one statement.
	 */
	private boolean closeAndFail(Cursor... cursors) {
		for(Cursor c : cursors)
			c.close();
		return false;
	}
	
	/**
	 * Non-cancelable alert whose OK runs onBackPressed, which deletes the drafts and finishes.
	 */
	private void buildSiteRetrievalError() {
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder errorMessageBuilder = null;
				
				errorMessageBuilder = new AlertDialog.Builder(NewWOMain.this)
				.setIconAttribute(android.R.attr.alertDialogIcon)
				.setTitle(R.string.Error)
				.setMessage(R.string.ErrorBuildingNewOrderMessage)
				.setNeutralButton(R.string.OK, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						NewWOMain.this.onBackPressed();
					}
				});
				errorMessageBuilder.setCancelable(false).show();
			}
		});
	}
	
	/**
	 * Technician id and configs are static fields of TechAnywhereDroid; they are saved here so
	 * onRestoreInstanceState can put them back when the activity is recreated.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState); 
		outState.putString("TechId", TechAnywhereDroid.TechnicianId);
		outState.putString("configs", TechAnywhereDroid.configs.toString());
	}
	
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		TechAnywhereDroid.TechnicianId = savedInstanceState.getString("TechId");
		TechAnywhereDroid.restoreConfigsFromString(savedInstanceState.getString("configs")); 
	}
	
	/**
	 * Whenever focus returns, for example after a child screen closes, the flags are recomputed
	 * and a new adapter is set, so edits show in the list; this is skipped until the first load
	 * completes.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		if(hasFocus && first == false) {
			try {
				setRequiredFields();
			} catch (JSONException e) {
				e.printStackTrace();
				Log.d("TA: Errors", "Error in attempting to set required fields.");
			}
			ImageListAdapter imageListAdapter = new ImageListAdapter(NewWOMain.this, options, images, enabled, required, true);
			setListAdapter(imageListAdapter);
		}
		// Runs on every focus change and registers the divider and click listener again each time.
		setupList();
	}
	
	/**
	 * Row 1 is required when checkWOInformation fails. Row 2 is required when there is no draft
	 * row or WorkRequested is blank. Row 3 depends on the call scripts.
	 */
	private void setRequiredFields() throws JSONException {
		try {
			if(checkWOInformation())
				required[1] = false;
			else
				required[1] = true;
		}
		catch (JSONException ex) {
			ex.printStackTrace();
		}
		
		String[] args = {rn};
		Cursor tempCursor = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT WorkRequested FROM wo_new_call WHERE RN = ?", args);
		// Example: a WorkRequested of three spaces trims to empty, so required[2] becomes true.
		if(tempCursor.moveToFirst())
			if(tempCursor.getString(0).trim().equals(""))
				required[2] = true;
			else
				required[2] = false;
		else
			required[2] = true;
		
		tempCursor.close();
		
		// With no equipment or work-code scripts there is nothing to answer, so row 3 is neither
		// required nor enabled and cannot be clicked.
		tempCursor = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT COUNT(*) FROM wo_call_script_list WHERE [Work Order Id] = 'NEW WO - EQUIPMENT' OR " +
				"[Work Order Id] = 'NEW WO - WORK CODE'", null);
		tempCursor.moveToFirst();
		if(tempCursor.getString(0).equals("0")) {
			required[3] = false;
			enabled[3] = false;
		}
		else {
			tempCursor.close();
			tempCursor = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT COUNT(*) FROM wo_call_script_list WHERE TRIM(Response) = '' AND " +
					"([Work Order Id] = 'NEW WO - EQUIPMENT' OR [Work Order Id] = 'NEW WO - WORK CODE')", null);
			tempCursor.moveToFirst();
			// If every script has a non-blank response, row 3 is enabled but not required. If any
			// response is blank, the row is required, and it is enabled only when
			// configEnforceOpeningCallScriptCheck is true; since required alone allows a click,
			// the row opens either way.
			if(tempCursor.getString(0).equals("0")) {
				required[3] = false;
				enabled[3] = true;
			} else {
				if(TechAnywhereDroid.configs.getBoolean("configEnforceOpeningCallScriptCheck")) {
					required[3] = true;
					enabled[3] = true;
				} else {
					required[3] = true;
					enabled[3] = false;
				}
			}
		}
		
		tempCursor.close();
	}
	
	/**
	 * The same color three times makes the gradient a solid line, drawn one pixel high between
	 * rows.
	 */
	private void setupList() {
		int topBarColor = TechAnywhereDroid.getTopBarColor(this);
		int colors[] = new int[]{topBarColor, topBarColor, topBarColor};
		
		final ListView lv = getListView();
        lv.setDivider(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors));
        lv.setDividerHeight(1);
        lv.setTextFilterEnabled(true);
        lv.setScrollingCacheEnabled(false);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		// Clicks on rows that are neither enabled nor required are ignored.
        		if(NewWOMain.this.enabled[position] || NewWOMain.this.required[position]) {
	        		if(position == options.length - 1) {
	        			try {
		        			// Building and sending starts only after every validation passes;
		        			// otherwise checkNewWORequirements has already shown the problems.
		        			if(checkNewWORequirements()) {
		        				final ProgressDialog dialog = ProgressDialog.show(NewWOMain.this, getString(R.string.PleaseWait), getString(R.string.BuildingAndSendingNewWorkOrderMessage), true);
								Thread thread = new Thread() {
									public void run(){
										
										boolean	success;
										MessageBuilder mb;
										int[] iRequests = new int[1];
										
										// message type 2 is the new work order message
										mb = new MessageBuilder();
										success = mb.build(2, NewWOMain.this);
										// Sending happens only when the message was built; request
										// type 2 is passed to processMessagesTables.
										if(success) {
											dbxchangeRequests dbReqs = new dbxchangeRequests(NewWOMain.this);
											iRequests[0] = 2;
											try {
												dbReqs.processMessagesTables( iRequests );
											} catch (Exception e) {
												runOnUiThread(new Runnable() {
													public void run() {
														Toast.makeText(NewWOMain.this, getString(R.string.FailureToBuildAndSendNewWorkOrderMessage), Toast.LENGTH_LONG).show();
														dialog.cancel();
													}
												});
												
												e.printStackTrace();
												return;
											}
											// The drafts are deleted only after a successful send;
											// OK in the confirmation then returns 99 to the caller
											// and finishes.
											TechAnywhereDroid.getDatabase(NewWOMain.this).execSQL("DELETE FROM wo_new_call");
											TechAnywhereDroid.getDatabase(NewWOMain.this).execSQL("DELETE FROM wo_call_script_list WHERE [Work Order Id] = " +
													"'NEW WO - EQUIPMENT' OR [Work Order Id] = 'NEW WO - WORK CODE' OR [Work Order Id] = 'NEW WO'");
											TechAnywhereDroid.getDatabase(NewWOMain.this).execSQL("DELETE FROM site_info_temp");
											runOnUiThread(new Runnable() {
												public void run() {
													new AlertDialog.Builder(NewWOMain.this)
													.setIconAttribute(android.R.attr.alertDialogIcon)
													.setTitle(R.string.NewWOInfo)
													.setMessage(R.string.NewWorkOrderSuccessfullySubmittedToSAMProMessage)
													.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener(){
														public void onClick(DialogInterface dialog, int which ) {
															setResult(99);
															finish();
														}
													}).setCancelable(false).show();
													// This is the progress dialog from the outer scope,
													// not the click listener's parameter, which exists
													// only inside onClick.
													dialog.cancel();
												}
											});
										}
										else {
											runOnUiThread(new Runnable() {
												public void run() {
													new AlertDialog.Builder(NewWOMain.this)
													.setIconAttribute(android.R.attr.alertDialogIcon)
													.setTitle(R.string.Error)
													.setMessage(R.string.ErrorBuildingNewOrderMessage)
													.setNeutralButton(R.string.OK, new DialogInterface.OnClickListener(){
														public void onClick(DialogInterface dialog, int which ) {
															// A failed build ends like a site-load error: back
															// clears the drafts and leaves the screen.
															onBackPressed();
														}
													}).setCancelable(false).show();
													dialog.cancel();
												}
											});
										}
										
									}
								};
								thread.start();
		        			}
	        			} catch(Exception e) {
	        				e.printStackTrace();
	        				Toast.makeText(NewWOMain.this, R.string.ErrorSendingMessage, Toast.LENGTH_SHORT).show();
	        			}
	        		}
	        		else {
		        		// Positions 0 to 3 open their screen with request code 0; newWO tells the
		        		// child it is editing a new order.
		        		Intent intent = new Intent(view.getContext(), pages[position]);
		        		currentBundle.putBoolean("newWO", true);
		        		intent.putExtras(currentBundle);
		        		startActivityForResult(intent, 0);
	        		}
        		}
        	}
        });
	}

	/**
	 * Returns false at the first unmet condition and true if all pass. It checks PO, caller, date,
	 * time, equipment and work code, but not call scripts or WorkRequested, and it shows no
	 * message. A missing draft row fails every check on wo_new_call.
	 */
	private boolean checkWOInformation() throws JSONException {
		String[] args = {rn};
		// Only the first row of site_info_temp is read; if it is empty, the PO check is skipped.
		Cursor tempCursor = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT RequiresPO FROM site_info_temp", null);
		if(tempCursor.moveToFirst()) {
			// RequiresPO is compared case-insensitively, so "y" also demands a PO.
			if(tempCursor.getString(0).toUpperCase(Locale.getDefault()).equals("Y")) {
				Cursor poCursor = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT PO FROM wo_new_call WHERE RN = ?", args);
				if(poCursor.moveToFirst()) {
					if(poCursor.getString(0).trim().equals(""))
						return closeAndFail(poCursor, tempCursor);
					poCursor.close();
				}
				else
					return closeAndFail(poCursor, tempCursor);
			}
		}
		
		tempCursor.close();
		
		// The caller check applies only when configEnforceOriginalCallerCheck is true.
		if(TechAnywhereDroid.configs.getBoolean("configEnforceOriginalCallerCheck")) {
			tempCursor = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT Caller FROM wo_new_call WHERE RN = ?", args);
			if(tempCursor.moveToFirst()) {
				if(tempCursor.getString(0).trim().equals(""))
					return closeAndFail(tempCursor);
				tempCursor.close();
			}
			else
				return closeAndFail(tempCursor);
		}
		
		tempCursor = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT DateScheduled FROM wo_new_call WHERE RN = ?", args);
		if(tempCursor.moveToFirst()) {
			// A value equal to the placeholder text counts as unset; the comparison is exact and
			// does not trim.
			if(tempCursor.getString(0).equals("Select Date Scheduled"))
				return closeAndFail(tempCursor);
			
			tempCursor.close();
		}
		else
			return closeAndFail(tempCursor);
		
		tempCursor = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT TimeScheduled FROM wo_new_call WHERE RN = ?", args);
		if(tempCursor.moveToFirst()) {
			if(tempCursor.getString(0).equals("Select Time Scheduled"))
				return closeAndFail(tempCursor);
			
			tempCursor.close();
		}
		else
			return closeAndFail(tempCursor);
		
		tempCursor = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT EquipmentId FROM wo_new_call WHERE RN = ?", args);
		if(tempCursor.moveToFirst()) {
			if(tempCursor.getString(0).equals("Search Equipment"))
				return closeAndFail(tempCursor);
			
			tempCursor.close();
		}
		else
			return closeAndFail(tempCursor);
		
		tempCursor = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT WorkCode FROM wo_new_call WHERE RN = ?", args);
		if(tempCursor.moveToFirst()) {
			if(tempCursor.getString(0).trim().equals(""))
				return closeAndFail(tempCursor);
		}
		else
			return closeAndFail(tempCursor);
		
		tempCursor.close();
		return true;
		
	}
	
	/**
	 * Runs every check without stopping and adds one message for each failure, in check order. It
	 * returns true only when there is no message; otherwise all messages appear in one alert and
	 * it returns false.
	 */
	private boolean checkNewWORequirements() throws JSONException {
		ArrayList<String> errorArray = new ArrayList<String>();
		
		String[] args = {rn};
		Cursor tempCursor = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT RequiresPO FROM site_info_temp", null);
		if(tempCursor.moveToFirst()) {
			if(tempCursor.getString(0).toUpperCase(Locale.getDefault()).equals("Y")) {
				Cursor poCursor = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT PO FROM wo_new_call WHERE RN = ?", args);
				if(poCursor.moveToFirst()) {
					if(poCursor.getString(0).trim().equals(""))
						errorArray.add(getString(R.string.PONumberRequiredForWorkOrderForSite));
				}
				else
					errorArray.add(getString(R.string.PONumberRequiredForWorkOrderForSite));
				
				poCursor.close();
			}
		}
		
		tempCursor.close();
		
		if(TechAnywhereDroid.configs.getBoolean("configEnforceOriginalCallerCheck")) {
			tempCursor = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT Caller FROM wo_new_call WHERE RN = ?", args);
			if(tempCursor.moveToFirst()) {
				if(tempCursor.getString(0).trim().equals(""))
					errorArray.add(getString(R.string.OriginalCallerMustBeFilledOut));
			}
			else
				errorArray.add(getString(R.string.OriginalCallerMustBeFilledOut));
			
			tempCursor.close();
		}
		// The call-script check only runs when configEnforceOpeningCallScriptCheck is true. It
		// fails when scripts exist and at least one response is blank after trimming.
		if(TechAnywhereDroid.configs.getBoolean("configEnforceOpeningCallScriptCheck")) {
			tempCursor = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT COUNT(*) FROM wo_call_script_list WHERE [Work Order Id] = 'NEW WO - EQUIPMENT' OR " +
					"[Work Order Id] = 'NEW WO - WORK CODE'", null);
			tempCursor.moveToFirst();
			if(!tempCursor.getString(0).equals("0")) {
				Cursor responseCursor = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT COUNT(*) FROM wo_call_script_list WHERE TRIM(Response) = '' AND " +
						"([Work Order Id] = 'NEW WO - EQUIPMENT' OR [Work Order Id] = 'NEW WO - WORK CODE')", null);
				responseCursor.moveToFirst();
				if(!responseCursor.getString(0).equals("0"))
					errorArray.add(getString(R.string.AllOpeningCallScriptsMustBeFilledOut));
				
				responseCursor.close();
			}
			
			tempCursor.close();
		}
		
		tempCursor = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT DateScheduled FROM wo_new_call WHERE RN = ?", args);
		if(tempCursor.moveToFirst()) {
			if(tempCursor.getString(0).equals("Select Date Scheduled"))
				errorArray.add(getString(R.string.DateScheduledMustBeFilledOut));
		}
		else
			errorArray.add(getString(R.string.DateScheduledMustBeFilledOut));
		
		tempCursor.close();
		
		tempCursor = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT TimeScheduled FROM wo_new_call WHERE RN = ?", args);
		if(tempCursor.moveToFirst()) {
			if(tempCursor.getString(0).equals("Select Time Scheduled"))
				errorArray.add(getString(R.string.TimeScheduledMustBeFilledOut));
		}
		else
			errorArray.add(getString(R.string.TimeScheduledMustBeFilledOut));
		
		tempCursor.close();
		
		tempCursor = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT EquipmentId FROM wo_new_call WHERE RN = ?", args);
		if(tempCursor.moveToFirst()) {
			if(tempCursor.getString(0).equals("Search Equipment"))
				errorArray.add(getString(R.string.MustSelectPieceOfEquipment));
		}
		else {
			errorArray.add(getString(R.string.MustSelectPieceOfEquipment));
		}
		
		tempCursor.close();
		
		tempCursor = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT WorkCode FROM wo_new_call WHERE RN = ?", args);
		if(tempCursor.moveToFirst()) {
			if(tempCursor.getString(0).trim().equals(""))
				errorArray.add(getString(R.string.BlankWorkCodeCannotBeSelected));
		}
		else
			errorArray.add(getString(R.string.BlankWorkCodeCannotBeSelected));
		
		tempCursor.close();
		
		tempCursor = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT WorkRequested FROM wo_new_call WHERE RN = ?", args);
		if(tempCursor.moveToFirst()) {
			if(tempCursor.getString(0).trim().equals(""))
				errorArray.add(getString(R.string.WorkRequestedMayNotBeBlank));
		}
		else
			errorArray.add(getString(R.string.WorkRequestedMayNotBeBlank));
		
		tempCursor.close();
		
		String errors = "";
		
		// Example with two errors A and B: the header is followed by "-A", two newlines and then
		// "-B", with no trailing blank lines after the last entry.
		if(errorArray.size() > 0) {
			errors = getString(R.string.PleaseCorrectFollowingErrors);
			for(int i = 0; i < errorArray.size(); i++) {
				if(i == errorArray.size() - 1)
					errors += "-" + errorArray.get(i);
				else
					errors += "-" + errorArray.get(i) + "\n\n";
			}
			
			new AlertDialog.Builder(this)
			.setIconAttribute(android.R.attr.alertDialogIcon)
			.setTitle(R.string.CannotGenerateNewWO)
			.setMessage(errors)
			.setNeutralButton(R.string.OK, null).setCancelable(false).show();
			
			return false;
		}
		else
			return true;
	}
	
	/**
	 * Deletes the same draft rows as the home action, then finishes without setting a result, so
	 * the caller gets the default cancelled result.
	 */
	public void onBackPressed() {
		TechAnywhereDroid.getDatabase(NewWOMain.this).execSQL("DELETE FROM wo_new_call");
		TechAnywhereDroid.getDatabase(NewWOMain.this).execSQL("DELETE FROM wo_call_script_list WHERE [Work Order Id] = 'NEW WO - EQUIPMENT'" +
		" OR [Work Order Id] = 'NEW WO - WORK CODE' OR [Work Order Id] = 'NEW WO'");
		TechAnywhereDroid.getDatabase(NewWOMain.this).execSQL("DELETE FROM site_info_temp");
		finish();
	}
}
