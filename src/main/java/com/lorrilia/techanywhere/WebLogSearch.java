/*
 * Lists the web logs returned by the server and turns the one the technician picks into a draft
 * new work order. onCreate first starts the login screen (request 1) when no technician password
 * is held; otherwise, and after a successful login, retrieveWebLogs queries the server on a worker
 * thread and buildScreen fills the list on the UI thread. Tapping a row runs
 * retrieveSiteInformation, which on another worker thread fetches site details, equipment call
 * scripts and the web log's call script answers. It writes these into local tables, adds a
 * wo_new_call row and starts NewWOMain as request 2. When request 2 returns with anything but 99,
 * onActivityResult clears those draft tables, and failed fetches show dialogs offering a retry.
 */
package com.lorrilia.techanywhere;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebLogSearch extends BaseListActivity 
{	
	/**
	 * Server path, resolved once in onCreate and shared by the web log list query and the web log
	 * call script query.
	 */
	private String url;
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		url = TechAnywhereDroid.getDBXchangePath(WebLogSearch.this);
		// The login result returns as request code 1; onActivityResult loads the logs on result 1
		// and closes this screen on any other result.
		if (TechAnywhereDroid.TechnicianPassword == null)
			startActivityForResult(new Intent(this, Login.class), 1);
		else
			retrieveWebLogs();
	}

	private void retrieveWebLogs() 
	{
		setTitle(R.string.webLogSearchTitle);
		// Shown on the UI thread before the worker starts; the worker's finally block cancels it
		// through runOnUiThread.
		final ProgressDialog dialog = ProgressDialog.show(this, getString(R.string.PleaseWait), getString(R.string.RetrievingWebLogsDotDotDot));
		new Thread(){
			public void run() 
			{
				JSONArray results = null;
				try {
					String response = dbxchangeRequests.sendRunQueriesRequest("web_log_list", null, url);
					JSONObject jsonResults = new JSONObject(response);
					// The reply wraps its data in an envelope: a first "call" entry of "error"
					// means the server refused, and "with"[0] then holds its message.
					String call = jsonResults.getJSONArray("call").getString(0);
					if (call.equals("error")) {
						buildServerSideErrorWhenRetrievingWebLogs(jsonResults.getJSONArray("with").getString(0));
						return;
					} else {
						// On success each element of with.run_queries.web_log_list is one web log
						// row, read by column index in buildScreen.
						results = new JSONObject(response).getJSONObject("with").getJSONObject("run_queries").getJSONArray("web_log_list");
					}
				} catch (UnsupportedEncodingException uee) {
					uee.printStackTrace();
					buildClientSideErrorWhenRetrievingWebLogs();
					return;
				} catch (JSONException je) {
					je.printStackTrace();
					buildClientSideErrorWhenRetrievingWebLogs();
					return;
				} catch (Exception e) {
					e.printStackTrace();
					buildClientSideErrorWhenRetrievingWebLogs();
					return;
				} finally {
					runOnUiThread(new Runnable() {
						public void run() {
							dialog.cancel();
						}
					});
				}
				// results is assigned inside the try, so it is copied to a final local before the
				// UI thread runnable can capture it.
				final JSONArray finalResults = results;
				runOnUiThread(new Runnable() {
					public void run() {
						buildScreen(finalResults);
					}
				});
			}
		}.start();
	}

	/**
	 * Non-cancelable dialog: YES calls retrieveWebLogs again with a fresh progress dialog, NO
	 * closes the screen.
	 */
	private void buildClientSideErrorWhenRetrievingWebLogs() 
	{
		runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(WebLogSearch.this)
					.setTitle(R.string.Error)
					.setIconAttribute(android.R.attr.alertDialogIcon)
					.setMessage(R.string.ErrorRetrievingWebLogsWithRetry)
					.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// retry
							retrieveWebLogs();
						}
					})
					.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							finish();
						}
					})
					.setCancelable(false)
					.show();
			}
		});
	}

	/**
	 * The server's own message is formatted into the dialog text; the only button closes the
	 * screen, so no retry is offered.
	 */
	private void buildServerSideErrorWhenRetrievingWebLogs(final String error) 
	{
		runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(WebLogSearch.this)
					.setTitle(R.string.Error)
					.setIconAttribute(android.R.attr.alertDialogIcon)
					.setMessage(getString(R.string.RetrievingWebLogError, error))
					.setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							finish();
						}
					})
					.setCancelable(false)
					.show();
			}
		});
	}
	
	/**
	 * YES re-runs retrieveSiteInformation with the same list and position; NO just dismisses,
	 * leaving the list usable.
	 */
	private void buildClientSideErrorWhenRetrievingSiteInformation(final JSONArray results, final int position) 
	{
		runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(WebLogSearch.this)
					.setTitle(R.string.Error)
					.setIconAttribute(android.R.attr.alertDialogIcon)
					.setMessage(R.string.ErrorRetrievingSiteInformationWithRetry)
					.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// retry
							retrieveSiteInformation(results, position);
						}
					})
					.setNegativeButton(R.string.NO, null)
					.setCancelable(false)
					.show();
			}
		});
	}

	/**
	 * Maps each row to four columns: index 0 as the id, 8 as site name, 1 and 2 joined by a space
	 * as date/time, and 3 as work requested. A row whose columns cannot be read is skipped, and
	 * only kept rows go into shownResults, so list positions line up with it: if row 2 of 5 fails,
	 * list position 2 is source row 3.
	 */
	private void buildScreen(final JSONArray results) 
	{	
		List<String[]> data = new LinkedList<String[]>();
		final JSONArray shownResults = new JSONArray();
		for (int i = 0; i < results.length(); i++) {
			String[] row = new String[4];
			try {
				JSONArray resultsRow = results.getJSONArray(i);
				
				row[0] = resultsRow.getString(0);
				row[1] = resultsRow.getString(8);
				row[2] = resultsRow.getString(1) + " " + resultsRow.getString(2);					
				row[3] = resultsRow.getString(3);
				// Long text is cut for display only, e.g. 150 characters become the first 100; the
				// full row is still kept in shownResults.
				if (row[3].length() > 100)
					row[3] = row[3].substring(0, 100);
				data.add(row);
				shownResults.put(resultsRow);
			} catch (JSONException e) {
				e.printStackTrace();
				continue;	
			}
		}	
		String[] columnNames = new String[] {getString(R.string.WebLogId), getString(R.string.SiteName), getString(R.string.DateSlashTime), getString(R.string.WorkRequested)};
		
		int[] weightSum = {0, 0, 0, 0};
		// construct our list adapter
		ListTableAdapter lta = new ListTableAdapter(this, columnNames, data, weightSum);
		// set the list adapter (for data rows)
		setListAdapter(lta);
		
		// Only index 0 is read here: the resource id of the standard background drawable, or 0
		// when the theme does not set it.
		TypedArray styledAttributes = obtainStyledAttributes(new int[] { R.attr.standardBackgrondDrawable, R.attr.altBackgroundDrawable });
		int backgroundResource = styledAttributes.getResourceId(0, 0);
		styledAttributes.recycle();
		
		int topBarColor = TechAnywhereDroid.getTopBarColor(this);
		// Three identical colours make the gradient a solid line, drawn 1 pixel high as the
		// divider between rows.
		int[] colors = { topBarColor, topBarColor, topBarColor };
		GradientDrawable theGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);		
		ListView lv = getListView();
		lv.setDivider(theGradientDrawable);
		lv.setDividerHeight(1);
		lv.setTextFilterEnabled(true);
		lv.setScrollingCacheEnabled(false);
		// Background and selector are applied only above API 10.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			lv.setBackgroundResource(backgroundResource);
			lv.setSelector(TechAnywhereDroid.listSelectorDrawableTheme);
		}
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Uses shownResults, not results, so the tapped position matches the filtered rows
				// built above.
				retrieveSiteInformation(shownResults, position);
			}
		});
	}
	
	/**
	 * Blocks a second tap from starting another fetch while one is running; cleared in the
	 * worker's finally block or when the position cannot be read.
	 */
	private boolean hasClicked = false;
	private void retrieveSiteInformation(final JSONArray results, final int position) {
		if (hasClicked)
			return;
		hasClicked = true;
		
		// Columns used from this row: 0 web log id, 3 call title, 4 site id, 5 equipment, 6
		// problem, 7 phone.
		final JSONArray selectedRow;
		try {
			selectedRow = results.getJSONArray(position);
		} catch (JSONException e) {
			e.printStackTrace();
			hasClicked = false;
			return;
		}
		final ProgressDialog dialog = ProgressDialog.show(this, getString(R.string.PleaseWait), getString(R.string.RetrievingSiteInformationDotDotDot));
		new Thread() {
			public void run() {
				dbxchangeRequests requests = new dbxchangeRequests(WebLogSearch.this);
				try {
					String callTitle = selectedRow.getString(3);
					String siteId = selectedRow.getString(4);
					String problem = selectedRow.getString(6);
					String phone = selectedRow.getString(7);
					String response = requests.getSiteInformation(siteId);
					JSONObject jsonResults = new JSONObject(response);
					JSONArray resultsArray = jsonResults.getJSONObject("with").getJSONObject("run_queries").getJSONArray("site_listing_all_1").getJSONArray(0);
					JSONArray internalArray = new JSONArray();
					JSONArray internalRow = new JSONArray();
					// Takes the first site_listing_all_1 row and copies columns 0, 2 to 9, 20 and
					// 10 in that order into one row for site_info_temp; the put order is the order
					// handed to buildSpecialInsertSQL.
					internalRow.put(resultsArray.get(0));
					internalRow.put(resultsArray.get(2));
					internalRow.put(resultsArray.get(3));
					internalRow.put(resultsArray.get(4));
					internalRow.put(resultsArray.get(5));
					internalRow.put(resultsArray.get(6));
					internalRow.put(resultsArray.get(7));
					internalRow.put(resultsArray.get(8));
					internalRow.put(resultsArray.get(9));
					internalRow.put(resultsArray.get(20));
					internalRow.put(resultsArray.get(10));
					internalArray.put(internalRow);
					SQLiteConnection.buildSpecialInsertSQL(TechAnywhereDroid.getDatabase(WebLogSearch.this), "site_info_temp", null, internalArray);
					runOnUiThread(new Runnable() {
						public void run() {
							// The progress dialog is a UI object, so each stage's message change
							// is posted to the UI thread.
							dialog.setMessage(WebLogSearch.this.getString(R.string.RetrievingEquipmentCallScriptsDotDotDot));
						}
					});
					
					String equipment = selectedRow.getString(5);
					response = requests.getOpeningCallScripts(siteId, equipment);
					JSONObject jsonCallScriptResults = new JSONObject(response);
					JSONArray resultsCallScriptArray = jsonCallScriptResults.getJSONObject("with").getJSONObject("run_queries").getJSONArray("site_equipment_call_script_list");
					internalArray = new JSONArray();
					
					for (int x = 0; x < resultsCallScriptArray.length(); ++x) {
						JSONArray callScriptRow = resultsCallScriptArray.getJSONArray(x);
						internalRow = new JSONArray();
						// Each equipment call script row is stored under the marker work order id
						// "NEW WO - EQUIPMENT", followed by all of its server columns.
						internalRow.put("NEW WO - EQUIPMENT");
						for (int y = 0; y < callScriptRow.length(); ++y) {
							internalRow.put(callScriptRow.get(y));
						}
					    internalArray.put(internalRow);
					    TechAnywhereDroid.getDatabase(WebLogSearch.this).execSQL("DELETE FROM wo_call_script_list WHERE [Work Order Id] = 'NEW WO - EQUIPMENT' OR [Work Order Id] = 'NEW WO - WORK CODE' OR [Work Order Id] = 'NEW WO'");
						SQLiteConnection.buildSpecialInsertSQL(TechAnywhereDroid.getDatabase(WebLogSearch.this), "wo_call_script_list", null, internalArray);
					}
					runOnUiThread(new Runnable() {
						public void run() {
							dialog.setMessage(WebLogSearch.this.getString(R.string.RetrievingWebLogCallScriptsDotDotDot));
						}
					});
					
					String webLogId = selectedRow.getString(0);
					JSONObject parameters = new JSONObject();
					parameters.put("wblg_id", webLogId);
					response = dbxchangeRequests.sendRunQueriesRequest("web_log_call_script_list", parameters, url);
					JSONObject jsonWebLogCallScriptResults = new JSONObject(response);
					JSONArray resultsWebLogCallScriptArray = jsonWebLogCallScriptResults.getJSONObject("with").getJSONObject("run_queries").getJSONArray("web_log_call_script_list");
					// Merges the web log's answers into the 'NEW WO' rows: a question already
					// present gets its response updated, otherwise a row with question, response
					// and Ln is inserted, all values bound as parameters.
					for (int x = 0; x < resultsWebLogCallScriptArray.length(); ++x) {
						JSONArray callScriptRow = resultsWebLogCallScriptArray.getJSONArray(x);
						String question = callScriptRow.getString(0);
						String responseCallScriptRow = callScriptRow.getString(1);
						String ln = callScriptRow.getString(2);
						Cursor cursor = TechAnywhereDroid.getDatabase(WebLogSearch.this).rawQuery("SELECT * FROM wo_call_script_list WHERE [Work Order Id] = 'NEW WO' AND Question = ?", new String[] { question });
						if (cursor.getCount() > 0)
							TechAnywhereDroid.getDatabase(WebLogSearch.this).execSQL("UPDATE wo_call_script_list SET Response = ? WHERE [Work Order Id] = 'NEW WO' AND Question = ?", new String[] { responseCallScriptRow, question });
						else
							TechAnywhereDroid.getDatabase(WebLogSearch.this).execSQL("INSERT INTO wo_call_script_list ([Work Order Id], Question, Response, Ln) VALUES (?, ?, ?, ?)", new String[] { "NEW WO", question, responseCallScriptRow, ln });
						cursor.close();
					}
					
					// A blank or whitespace-only equipment value is replaced by the "Search
					// Equipment" prompt text.
					if (equipment.trim().equals(""))
						equipment = "Search Equipment";
					
					// Today's date in yyyy-MM-dd form, stored in the new call row and also passed
					// to NewWOMain as the "rn" extra.
					SimpleDateFormat spf=new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
					String date = spf.format(Calendar.getInstance().getTime());

					// Eleven positional values for wo_new_call: date, title, phone, two empty
					// fields, problem, two schedule prompts, equipment, technician id and web log
					// id.
					String[] values = { date, callTitle, phone, "", "", problem, "Select Date Scheduled", "Select Time Scheduled", equipment, TechAnywhereDroid.TechnicianId, webLogId };
					TechAnywhereDroid.getDatabase(WebLogSearch.this).execSQL("INSERT INTO wo_new_call VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", values);
					Bundle bundle = new Bundle();
					bundle.putString("rn", date);
					bundle.putString("siteId", siteId);
					Intent selectSite = new Intent(WebLogSearch.this, NewWOMain.class);
					selectSite.putExtras(bundle);
					// Started from the worker thread; its result comes back as request code 2.
					startActivityForResult(selectSite, 2);
					
				} catch (JSONException je) {
					je.printStackTrace();
					buildClientSideErrorWhenRetrievingSiteInformation(results, position);
				} catch (UnsupportedEncodingException uee) {
					uee.printStackTrace();
					buildClientSideErrorWhenRetrievingSiteInformation(results, position);
				} catch (Exception e) {
					e.printStackTrace();
					buildClientSideErrorWhenRetrievingSiteInformation(results, position);
				} finally {
					// Cleared after success or failure so a later tap can start a new fetch.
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
	
	/**
	 * homeResult is passed up so each screen on the way back closes. Request 2 with 99 passes 99
	 * to the caller and closes; any other result from request 2 wipes the draft rows so the next
	 * pick starts empty.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == TechAnywhereDroid.homeResult) {
			setResult(TechAnywhereDroid.homeResult);
			finish();
		}
		if (requestCode == 1) {
			if (resultCode == 1) {
				retrieveWebLogs();
			} else {
				finish();
			}
		} else if (requestCode == 2 && resultCode == 99) {
			setResult(99);
			finish();
		} else if (requestCode == 2) {
			TechAnywhereDroid.getDatabase(this).execSQL("DELETE FROM wo_new_call");
			TechAnywhereDroid.getDatabase(this).execSQL("DELETE FROM wo_call_script_list WHERE [Work Order Id] = 'NEW WO - EQUIPMENT' OR [Work Order Id] = 'NEW WO - WORK CODE' OR [Work Order Id] = 'NEW WO'");
			TechAnywhereDroid.getDatabase(this).execSQL("DELETE FROM site_info_temp");
		}
	}
	
	/**
	 * Technician id and configs live in static fields, so they are saved here and put back in
	 * onRestoreInstanceState when the activity is recreated.
	 */
	public void onSaveInstanceState(Bundle savedInstanceState) 
	{
		super.onSaveInstanceState(savedInstanceState);
		// Save UI state changes to the savedInstanceState.
		savedInstanceState.putString("TechId", TechAnywhereDroid.TechnicianId);
		savedInstanceState.putString("configs", TechAnywhereDroid.configs.toString());
	}
	
	public void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		super.onRestoreInstanceState(savedInstanceState);
		// Restore UI state from the savedInstanceState.
		// This bundle has also been passed to onCreate.
		TechAnywhereDroid.TechnicianId = savedInstanceState.getString("TechId");
		TechAnywhereDroid.restoreConfigsFromString(savedInstanceState.getString("configs"));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.homemenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    switch (item.getItemId()) {
	    // Returns homeResult so the calling screens also close on the way back to home.
	    case R.id.aedhome:
	    	setResult(TechAnywhereDroid.homeResult);
	    	finish();	
	        return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
}
