/*
 * Lets a technician search for a site by id, address, city, state and zip, then pick one from a
 * result table to start a new work order. On creation the screen is set up directly, or the user
 * is first sent to Login when no technician password is held, and setup continues only on result
 * code 1. A search runs on a background thread, posts its results or error dialogs back to the UI
 * thread, and swaps the form for the list. The searching flag makes Back return to the form.
 * Picking a site whose credit status is OK opens NewWOMain under request code 2.
 */
package com.lorrilia.techanywhere;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewWO extends BaseListActivity{
	/**
	 * True while the result list replaces the search form; onBackPressed reads it to restore the
	 * form instead of closing, and restoreScreen clears it.
	 */
	private boolean searching = false;
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		// With no password held, setup waits until Login returns; see the request code 1 branch in
		// onActivityResult.
		if(TechAnywhereDroid.TechnicianPassword == null){
			Intent login = new Intent(NewWO.this, Login.class);
			startActivityForResult(login,1);			
		}else{
			setupNewWO();
		}
	}
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The technician id and the config JSON live in static fields of TechAnywhereDroid, so
		// they are written into the bundle as strings and put back in onRestoreInstanceState.
		savedInstanceState.putString("TechId", TechAnywhereDroid.TechnicianId);
		savedInstanceState.putString("configs", TechAnywhereDroid.configs.toString());
	}
	@Override
	public void onRestoreInstanceState(final Bundle savedInstanceState) {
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
	    	// Returns homeResult to the caller before closing; this class's own onActivityResult
	    	// treats that code as a signal to finish, so the same code coming back from a child
	    	// closes this screen too.
	    	setResult(TechAnywhereDroid.homeResult);
	    	finish();
	        return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Request 1 is the Login started from onCreate: result 1 builds the screen, and any other
		// result leaves.
		if(requestCode == 1){
			if(resultCode == 1){
				setupNewWO();
			}else{
				finish();
			}
		}
		// homeResult from any child closes this screen; request 2 covers both WebLogSearch and
		// NewWOMain, and result 99 from either also closes it.
		if(resultCode == TechAnywhereDroid.homeResult){
			finish();
		}else if(requestCode==2 && resultCode== 99){
			finish();
		}
	}
	private void setupNewWO(){
		// Clears leftovers from any earlier unfinished new work order: the pending call, call
		// scripts under the three NEW WO ids, and temporary site info.
		TechAnywhereDroid.getDatabase(this).execSQL("DELETE FROM wo_new_call");
		TechAnywhereDroid.getDatabase(this).execSQL("DELETE FROM wo_call_script_list WHERE [Work Order Id] = 'NEW WO - EQUIPMENT' OR [Work Order Id] = 'NEW WO - WORK CODE' OR [Work Order Id] = 'NEW WO'");
		TechAnywhereDroid.getDatabase(this).execSQL("DELETE FROM site_info_temp");
		setTitle(R.string.newWOTitle);
		// The layout must be set before the findViewById calls below.
		setContentView(R.layout.newwo);
		this.setListViewBlank();
		final Button searchButton = (Button) findViewById(R.id.btnFindSite);
		searchButton.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0){
				sendSiteRequest();
			}
		});
		boolean showWebLogsButton = false;
		// A missing or non-boolean configNewWOWebLogs raises JSONException, which is ignored, so
		// the web log section stays hidden.
		try{
			showWebLogsButton = TechAnywhereDroid.configs.getBoolean("configNewWOWebLogs");
		}catch(JSONException je){}

		if(showWebLogsButton){
			final Button weblogbutton = (Button) findViewById(R.id.btnSearchWebLogs);
			weblogbutton.setOnClickListener(new OnClickListener(){
				public void onClick(View arg0){
					Intent weblog = new Intent(NewWO.this,WebLogSearch.class);
					startActivityForResult(weblog,2);
				}
			});
		}else{
			View weblog_view = findViewById(R.id.webLogLayout);
			weblog_view.setVisibility(View.GONE);
		}
	}
	private void sendSiteRequest(){
		//Create a progress dialog.
		final ProgressDialog dialog = ProgressDialog.show(this, getString(R.string.PleaseWait), getString(R.string.RetrievingsitesDotDotDot), true);
		//Create a thread to send request to server
		new Thread(){
			public void run(){
				try{				
					// The form fields are read when the thread runs, so the search uses whatever
					// text they hold at that moment.
					EditText siteIdEditText = (EditText) findViewById(R.id.siteId);
					EditText siteAddrEditText = (EditText) findViewById(R.id.siteAddress);
					EditText siteCityEditText = (EditText) findViewById(R.id.siteCity);
					EditText siteStateEditText = (EditText) findViewById(R.id.siteState);
					EditText siteZipEditText = (EditText) findViewById(R.id.zipCode);
					CheckBox activesCheckBox = (CheckBox) findViewById(R.id.ActiveSitesCB);
					dbxchangeRequests requester = new dbxchangeRequests(NewWO.this);
					// Single quotes are doubled in every text field before sending, so O'Hare
					// becomes O''Hare; the checkbox state goes as the last argument.
					String response = requester.findSitesRequest(siteIdEditText.getText().toString().replaceAll("'","''"),siteAddrEditText.getText().toString().replaceAll("'","''"),siteCityEditText.getText().toString().replaceAll("'","''"),siteStateEditText.getText().toString().replaceAll("'","''"),siteZipEditText.getText().toString().replaceAll("'","''"),activesCheckBox.isChecked());
					JSONObject responseObject = new JSONObject(response);
					JSONArray call = responseObject.getJSONArray("call");
					// The reply's call array starts with "error" when the server failed, and then
					// "with" holds the message text; otherwise "with" holds
					// run_queries.site_listing_1, an array of row arrays.
					if(call.get(0).equals("error")){
						buildFindingSiteServerSideError(responseObject.getString("with"));
					}else{
						JSONArray sites = responseObject.getJSONObject("with").getJSONObject("run_queries").getJSONArray("site_listing_1");
						if(sites.length() == 0 ){
							runOnUiThread(new Runnable(){
								public void run(){
									AlertDialog.Builder dbuild = new AlertDialog.Builder(NewWO.this);
									dbuild.setIconAttribute(android.R.attr.alertDialogIcon).setTitle(R.string.Info).setMessage(R.string.Nositesfound).setNeutralButton(R.string.OK, null).setCancelable(false).show();
								}
							});	
						}else{
							runOnUiThread(new Runnable(){
								public void run(){
									// Exactly 1000 rows triggers the result-limit warning, and the
									// rows are still shown after it.
									if(sites.length()==1000){
										AlertDialog.Builder dbuild = new AlertDialog.Builder(NewWO.this);
										dbuild.setIconAttribute(android.R.attr.alertDialogIcon).setTitle(R.string.Warning).setMessage(R.string.newWOSearchResultLimit).setNeutralButton(R.string.OK, null).setCancelable(false).show();
									}
									setListViewData(sites);
								}
							});
						}
					}
					// Reached after any reply that parses, including a server error or an empty
					// list, so a later Back calls restoreScreen rather than finishing.
					searching = true;
				}catch(JSONException je){
					je.printStackTrace();
					buildFindingSiteClientSideError();
				}catch(UnsupportedEncodingException use){
					use.printStackTrace();
					buildFindingSiteClientSideError();
				}catch(Exception e){
					e.printStackTrace();
					buildFindingSiteClientSideError();
				}finally{
					// The dialog is cancelled on the UI thread whether the request succeeded or
					// threw.
					runOnUiThread(new Runnable(){
						public void run(){
							dialog.cancel();
						}
					});
				}
			}
		}.start();
	}
	/**
	 * The server's text is appended to a fixed prefix; posting to the UI thread lets the worker
	 * thread call this.
	 */
	private void buildFindingSiteServerSideError(final String err){
		runOnUiThread(new Runnable(){
			public void run(){
				AlertDialog.Builder dbuild = new AlertDialog.Builder(NewWO.this);
				dbuild.setTitle(R.string.Error).setIconAttribute(android.R.attr.alertDialogIcon)
				.setMessage(getString(R.string.FollowingErrorWhenRetrievingSites)+err)
				.setNeutralButton(R.string.OK, null).setCancelable(false).show();
			}
		});
	}
	/**
	 * Offers a retry: YES starts a fresh sendSiteRequest, which opens a new progress dialog and
	 * reads the form again.
	 */
	private void buildFindingSiteClientSideError(){
		runOnUiThread(new Runnable(){
			public void run(){
				AlertDialog.Builder dbuild = new AlertDialog.Builder(NewWO.this);
				dbuild.setTitle(R.string.Error).setIconAttribute(android.R.attr.alertDialogIcon).setMessage(R.string.ErrorRetrievingPossibleSitesWithRetryQuestion)
				.setPositiveButton(R.string.YES,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						sendSiteRequest();
					}
				}).setNegativeButton(R.string.NO, null).setCancelable(false).show();
			}
		});
	}
	
	/**
	 * An adapter with one blank heading and no rows leaves an empty table under the form; the
	 * width array holds a single zero.
	 */
	private void setListViewBlank(){
		String[] columns = {""};
		List<String[]> data = new LinkedList<String[]>();
		int[] maxColumnWidths = new int[1];
		ArrayAdapter<String> dataAdapter = new  ListTableAdapter(this, columns, data, maxColumnWidths);
		setListAdapter(dataAdapter);
		ListView lstView = getListView();
		lstView.setFastScrollEnabled(false);
		lstView.setScrollingCacheEnabled(false);
	}
	
	private void setListViewData(JSONArray sites){
		try{
			//Hide the Find fields
			View scrolledFields = findViewById(R.id.scrollView);
			scrolledFields.setVisibility(View.GONE);
			//Set the List view with the sites
			List<String[]> data = new LinkedList<String[]>();
			// Each server row loses its last two values, so a row of 10 keeps indexes 0 to 7,
			// matching the eight headings below in order.
			for(int s = 0; s < sites.length(); s++){
				JSONArray temp = sites.getJSONArray(s);
				String[] tempString = new String[temp.length()-2];
				for(int i = 0; i < temp.length()-2; i++){
					tempString[i] = temp.getString(i);
				}
				data.add(tempString);
			}
			String[] columns = {getString(R.string.SiteName),getString(R.string.StorePoundSign),getString(R.string.SiteId),getString(R.string.StreetAddress),getString(R.string.City),getString(R.string.State),getString(R.string.CreditStatus),getString(R.string.ClientName)};
			int[] maxColumnWidths = new int[8];
			ArrayAdapter<String> dataAdapter = new  ListTableAdapter(NewWO.this, columns, data, maxColumnWidths);
			setListAdapter(dataAdapter);
			ListView lstView = getListView();
			// The divider is a 1 pixel gradient whose three stops are all the top bar color, so it
			// draws as a solid line.
			int topBarColor = TechAnywhereDroid.getTopBarColor(NewWO.this);
			int[] colors = {topBarColor, topBarColor, topBarColor};
			GradientDrawable gd = new GradientDrawable(Orientation.TOP_BOTTOM, colors);
			lstView.setDivider(gd);
			lstView.setDividerHeight(1);
			lstView.setTextFilterEnabled(true);
			lstView.setFastScrollEnabled(true);
			lstView.setScrollingCacheEnabled(false);
			lstView.setOnItemClickListener(new OnListViewItemClick());
		}catch(Exception e){
			e.printStackTrace();
			// This is called from a UI-thread runnable, so the post runs at once on that thread.
			runOnUiThread(new Runnable(){
				public void run(){
					AlertDialog.Builder dbuild = new AlertDialog.Builder(NewWO.this);
					dbuild.setTitle(R.string.Error).setIconAttribute(android.R.attr.alertDialogIcon).setMessage(R.string.ErrorProcessingResponseMessage).setNeutralButton(R.string.OK, null).setCancelable(false).show();
				}
			});
		}
	}
	
	/**
	 * Brings back the search form and empties the list, undoing setListViewData.
	 */
	private void restoreScreen(){
		View scrolledFields = findViewById(R.id.scrollView);
		scrolledFields.setVisibility(View.VISIBLE);
		setListViewBlank();
		searching = false;
	}
	@Override
	public void onBackPressed(){
		if(searching){
			restoreScreen();
		}else{
			finish();
		}
	}
	private void siteSelected(String siteId,String creditStatus){
		// Credit status is compared to ok without regard to case, so OK or Ok pass; anything else,
		// including blank, shows the credit hold message.
		if(creditStatus.toLowerCase(Locale.getDefault()).equals("ok")){
			Bundle siteInfo = new Bundle();
			siteInfo.putString("siteId", siteId);
			// Request code 2 lets onActivityResult close this screen when NewWOMain returns 99 or
			// homeResult.
			Intent findEquip = new Intent(NewWO.this,NewWOMain.class);
			findEquip.putExtras(siteInfo);
			startActivityForResult(findEquip, 2);
		}else{
			new AlertDialog.Builder(NewWO.this)
					.setTitle(R.string.SiteIssue)
					.setMessage(R.string.NoWorkOrderWithCreditHold)
					.setNeutralButton(R.string.OK, null).show();
		}
	}
	private class OnListViewItemClick implements OnItemClickListener{
		public void onItemClick(AdapterView<?> listview, View v, int position, long id){			
			// Cells are found by tags made of "Site Id" or "Credit Status" followed by the row
			// position, so position 3 gives "Site Id3".
			String siteId = ((TextView) v.findViewWithTag("Site Id"+position)).getText().toString();
			String creditStatus = ((TextView) v.findViewWithTag("Credit Status"+position)).getText().toString();
			siteSelected(siteId, creditStatus);
		}
	}
}
