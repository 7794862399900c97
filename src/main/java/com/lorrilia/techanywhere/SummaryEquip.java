/*
 * Shows the history summary for one work order, built from a work-order JSON passed in the intent
 * and a history response fetched from the server. onCreate parses the intent, sets up the title
 * and action bar, then calls retrieveData, which fetches the response on a worker thread behind a
 * progress dialog. The response then goes to buildScreen or buildScreen_old, chosen by the
 * "configSummaryScreenStyle" setting. Both builders parse the response, sort history rows into
 * labor, material, other and subcontract lists, build the view tree, and post only setContentView
 * to the UI thread. The fields workOrderDetails, useEquipment and showPricingInformation are set
 * in onCreate and read by every later builder.
 */
package com.lorrilia.techanywhere;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrilia.helpers.CustomBarParams;
import com.lorrilia.helpers.XOi;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Initializes and displays the summary screen for equipment work orders
 */
public class SummaryEquip extends BaseActivity {
	/**
	 * Assigned once in onCreate from the "workOrderInfo" extra; both screen builders read the
	 * summary fields from it again.
	 */
	private JSONObject workOrderDetails;	//creates JSON object to hold work order details
	/**
	 * Overwritten in onCreate by the "useEquipment" extra. It picks the request overload, the JSON
	 * section names ("site_equipment_…" or "site_all_equipment_…") and buildTable versus
	 * buildWOTable.
	 */
	private boolean useEquipment = true;	//controls equipment functions
	/**
	 * Read from configuration in onCreate. It sets whether history rows hold 5 or 3 strings and
	 * which table layouts are inflated.
	 */
	private boolean showPricingInformation = false;	//controls pricing information

	
	/**
	 * Reads the config and the intent, parses the work order, and then starts the fetch. If the
	 * work-order JSON is malformed, the activity shows a toast and finishes before any request is
	 * made.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// If the config key is missing, the exception is only printed and pricing stays hidden,
		// because the field keeps its default of false.
		try {
			showPricingInformation = TechAnywhereDroid.configs.getBoolean("configShowSiteHistoryPricing");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Intent intent = getIntent(); 
		Bundle extras = intent.getExtras();
		String theInfo = extras.getString("workOrderInfo");  //intent extra with work order details
		
		// getBoolean returns false when the extra is absent, so the non-equipment path is used
		// unless the caller sets it.
		useEquipment = extras.getBoolean("useEquipment");
		
		final String siteName = extras.getString("siteName");
		final String siteId = extras.getString("siteId");
		
		String workOrderId, equipId, equipRn;
		try {
			
			// The required keys are "workOrderId" and, in equipment mode, "equipmentId" and
			// "equipmentRn". Any of them missing lands in the catch below.
			workOrderDetails = new JSONObject(theInfo);  //populate JSON object with  the values from intent extra
			workOrderId = workOrderDetails.getString("workOrderId");	//retrieve work order ID
			if(useEquipment) {	
				equipId = workOrderDetails.getString("equipmentId");
				equipRn = workOrderDetails.getString("equipmentRn");
			} else {
				// Empty strings keep the variables assigned on the non-equipment path.
				// retrieveData then calls the one-argument overload, so these values are never
				// sent.
				equipId = "";
				equipRn = "";
			}
		
		} catch (JSONException e1) {
			e1.printStackTrace();
			Toast.makeText(this, "Error in parsing work order details. Please try again, or, if the problem persists," +
					" then pleace contact technical support.", Toast.LENGTH_SHORT).show();
			// The return is needed after finish(), because finish() does not stop the rest of
			// onCreate from running.
			finish();
			return;
		}
		
		// The search button and its listener exist only when deeplink integration is on; otherwise
		// a null listener is passed to CustomBarParams.
		boolean showSearchButton = XOi.isDeeplinkIntegrationOn();
		View.OnClickListener searchButtonClickListener = null;
		if(showSearchButton){
			searchButtonClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Path parameters are passed in the order site ID, site name, work order ID.
					ArrayList<String> pathParams = new ArrayList<String>();
					pathParams.add(siteId);
					pathParams.add(siteName);
					pathParams.add(workOrderId);
					XOi.doSearch(SummaryEquip.this, pathParams);
				}
				
			};
		}
						
		// The "\n" puts the work order and site on a second line of the title.
		this.setTitle("History\nWO: " + workOrderId + " (" + siteName + ")");
		CustomBarParams cbp = new CustomBarParams(showSearchButton, searchButtonClickListener);
		TechAnywhereDroid.setupCustomActionBarForActivity(this, workOrderId, cbp);
		
		// Returns at once; the screen content appears later, when the worker thread posts
		// setContentView.
		retrieveData(workOrderId, equipId, equipRn, siteId, siteName);  //retrieve data from the server
		
	}
	
	/**
	 * Saves the static technician ID and the config JSON as a string, because static fields can be
	 * lost if the process is recreated.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("TechId", TechAnywhereDroid.TechnicianId);
		outState.putString("configs", TechAnywhereDroid.configs.toString());
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// Puts back the values saved in onSaveInstanceState. This must run before anything reads
		// TechAnywhereDroid.configs again.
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
        	// Sets the home result code so the calling activity can tell that the user asked to go
        	// home, then closes this screen.
        	this.setResult(TechAnywhereDroid.homeResult);
    		this.finish();
    		return true;
    		
        default:
            return super.onOptionsItemSelected(item);
        }
    }
	
        /**
         * Shows a modal progress dialog, then does the network request and the view building off
         * the UI thread. The dialog is cancelled in every case.
         */
        private void retrieveData(final String workOrderId, final String equipId, final String equipRn, final String siteId, final String siteName){
		final ProgressDialog dialog = ProgressDialog.show(this, "Please Wait",
				"Retrieving work order information...");
		
		// The worker thread runs the blocking request and builds the whole view tree; only
		// setContentView and toasts are posted back to the UI thread.
		Thread t = new Thread() {
			
			public void run(){
				try {
					dbxchangeRequests dbxcr = new dbxchangeRequests(SummaryEquip.this);
					String requestString;
					// Equipment mode sends the equipment ID and number as well; otherwise only the
					// work order ID is sent, for history across all equipment.
					if(useEquipment) {  //if equipment function is on
						requestString = dbxcr.getEquipmentHistoryForWorkOrder(workOrderId, equipId, equipRn);	//retrieve history for work order
					} else {
						requestString = dbxcr.getEquipmentHistoryForWorkOrder(workOrderId);
					}
					
					// Resolves the theme's secondary text color once, so it can be passed down to
					// every table row.
					TypedValue typedValue = new TypedValue();
					Theme theme = getTheme();
					theme.resolveAttribute(android.R.attr.textColorSecondary, typedValue, true);
					// typedValue.data holds the resolved color value because resolveAttribute
					// follows references when its last argument is true.
					int textColor = typedValue.data;
					
					// Any value other than "wide" selects the old layout. If the key is missing,
					// getString throws and the catch below runs, so nothing is built and the
					// screen stays empty.
					if(TechAnywhereDroid.configs.getString("configSummaryScreenStyle").equals("wide")){
						//Build and display the new style screen
						buildScreen(requestString, textColor, siteId, siteName);
					}else{
						//Build and display the old style screen
						buildScreen_old(requestString, textColor);
					}
				} catch (Exception e) {
					// Any failure here, network or parsing, is only printed. Parse errors inside
					// the builders show their own toast through showBuildError.
					e.printStackTrace();
				} finally {
					// The finally block dismisses the dialog after success or failure. It is
					// posted to the UI thread because dialogs must be changed there.
					runOnUiThread(new Runnable() {
						public void run() {
							if (dialog != null && dialog.isShowing()) {
								dialog.cancel();
							}
						}
					});
				}
				
			}
		};
		t.start();
	}
	
	/**
	 * Builds the "wide" screen. It parses the work order fields and the response sections into
	 * string arrays, then adds tables in a fixed order to historyNoteLayout: summary, one block
	 * per equipment row, the four cost tables, notes, and recommendations. historyNoteLayout is
	 * inside the inflated contentLayout.
	 */
	private void buildScreen(String theInfo, int secondaryTextColor, final String siteId, final String siteName){
		//Declare recurring fields
		final LinearLayout layout;
		LinearLayout.LayoutParams matchParams, wrapParams;
		TableLayout.LayoutParams tableParams;
		
		JSONArray workRequested;
		JSONObject workRequestedMap = new JSONObject();
		ArrayList<String[]> equipmentHistoryList;
		String[] equipmentHistoryLabels;	//creates string array to hold history labels
		String[] equipmentHistoryInformation;	//creates string array to hold history information
		ArrayList<String[]> laborHistoryList;		//Creates string array list to hold labor history
		ArrayList<String[]> materialHistoryList;	//Creates string array list to hold material history
		ArrayList<String[]> otherHistoryList;	//Creates string array list to hold other work history
		ArrayList<String[]> subcontractHistoryList;	//Creates string array list to hold subcontract work history
		
		final JSONArray workOrderNotesList;
		
		
		//Prepare the layout to display all items
		layout = new LinearLayout(this);
		ScrollView scroll = new ScrollView(this);
		// Inflated without a parent: the layout supplies the heading TextView (R.id.text) and the
		// LinearLayout (R.id.layout) that holds every section added below.
		final RelativeLayout contentLayout = (RelativeLayout) View.inflate(SummaryEquip.this, R.layout.relative_with_text_and_button, null);
		LinearLayout historyNoteLayout = (LinearLayout) contentLayout.findViewById(R.id.layout);
		
		matchParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		wrapParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		tableParams = new TableLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		equipmentHistoryList = new ArrayList<String[]>();	//creates new string array list object
		workOrderNotesList = new JSONArray();
		
		//Prepare strings to be used in later processes
		String workOrderId ;
		// The label order must match the equipmentHistoryInformation indices 0–5 filled in the try
		// block; the last entry is rendered as HTML.
		equipmentHistoryLabels = new String[] {"Date Scheduled", "Date Closed", "Status", "Contact", "Technician Name",
				"Work Requested"};
		equipmentHistoryInformation = new String[6];
		laborHistoryList = new ArrayList<String[]>();
		materialHistoryList = new ArrayList<String[]>();
		otherHistoryList = new ArrayList<String[]>();
		subcontractHistoryList = new ArrayList<String[]>();
		
		JSONArray jsonHistoryArray;
		try {
			
			//Retrieve work order information
			workOrderId = workOrderDetails.getString("workOrderId");	//retrieve work order ID from work order details
			equipmentHistoryInformation[0] = workOrderDetails.getString("dateScheduled");
			equipmentHistoryInformation[1] = workOrderDetails.getString("dateClosed");
			equipmentHistoryInformation[2] = workOrderDetails.getString("status");
			equipmentHistoryInformation[3] = workOrderDetails.getString("contact");
			equipmentHistoryInformation[4] = workOrderDetails.getString("techId");
			// Carriage returns become newlines before the text is turned into an HTML span.
			equipmentHistoryInformation[5] = workOrderDetails.getString("workRequested").replace("\r", "\n");
		
			//If equipment function is on
			if(useEquipment) {
				// Every section is read from response.with.run_queries; a missing level or section
				// throws a JSONException, which is handled at the end of this try block.
				JSONObject jsonobj = new JSONObject(theInfo).getJSONObject("with").getJSONObject("run_queries");  //grab the run_queries object from the response string
				
				jsonHistoryArray = jsonobj.getJSONArray("site_equipment_wo_history");  //grab section labeled site_equipment_wo_history and its contents
				
				jsonobj = new JSONObject(theInfo).getJSONObject("with").getJSONObject("run_queries");	//grab the run_queries object from the response string
				
				JSONArray workPerformedArray = jsonobj.getJSONArray("site_equipment_wo_wphistory"); //grab section labeled site_equipment_wo_wphistory and its contents
				
				JSONArray recommendations = jsonobj.getJSONArray("site_equipment_wo_recommendations");
				
				workRequested  = jsonobj.getJSONArray("retrieve_work_order_notes"); //grab section labeled retrieve_work_order_notes and its contents

				// The recommendation map is filled before the equipment rows, because each
				// equipment block looks up its recommendations by tempWPArray[3].
				buildRecommendationMap(recommendations, workRequestedMap);
				
				// In equipment mode, only the first work-performed row is used. The layout of
				// tempWPArray is [equipment ID from the work order, response column 2, response
				// column 0, response column 3 as the recommendation key].
				if(workPerformedArray.length() > 0){ //if there is information in workPerformedArray 
					String[] tempWPArray = new String[4];
					tempWPArray[0] = workOrderDetails.getString("equipmentId");	//get equipment ID
					tempWPArray[1] = workPerformedArray.getJSONArray(0)
							.getString(2);
					tempWPArray[2] = workPerformedArray.getJSONArray(0)
							.getString(0).replace("\r", "\n");
					tempWPArray[3] = workPerformedArray.getJSONArray(0).getString(3);
					equipmentHistoryList.add(tempWPArray);
				}	
			//if equipment function is off
			}else{
				JSONObject jsonobj = new JSONObject(theInfo).getJSONObject("with").getJSONObject("run_queries");  //grab the section labeled run_queries
				
				jsonHistoryArray = jsonobj.getJSONArray("site_all_equipment_wo_history"); //grab section labeled site_all_equipment_wo_history and its contents
	
				jsonobj = new JSONObject(theInfo).getJSONObject("with").getJSONObject("run_queries");  //grab the section labeled run_queries
				
				JSONArray workPerformedArray = jsonobj.getJSONArray("site_all_equipment_wo_wphistory");   //grab section labeled site_all_equipment_wo_wphistory and its contents
				
				JSONArray recommendations = jsonobj.getJSONArray("site_all_equipment_wo_recommendations");
				
				workRequested = jsonobj.getJSONArray("retrieve_work_order_notes");  //grab section labeled retrieve_work_order_notes and its contents
				
				buildRecommendationMap(recommendations, workRequestedMap);
				
				// This checks the cost-history array, not workPerformedArray, so with no cost rows
				// no equipment blocks are shown even if work-performed rows exist.
				if(jsonHistoryArray.length() > 0){ //if there is information in jsonHistoryArray
					for (int i = 0; i < workPerformedArray.length(); i++){  //begin loop and iterate through workPerformedArray
						// Here each row copies response columns 0–3 directly: [equipment ID, name,
						// work performed, recommendation key].
						String[] tempWPArray = new String[4];
						tempWPArray[0] = workPerformedArray.getJSONArray(i)
								.getString(0);	//get equipment ID
						tempWPArray[1] = workPerformedArray.getJSONArray(i)
								.getString(1);	
						tempWPArray[2] = workPerformedArray.getJSONArray(i)
								.getString(2).replace("\r", "\n");
						tempWPArray[3] = workPerformedArray.getJSONArray(i).getString(3);
						equipmentHistoryList.add(tempWPArray);
					}
				}
				
			}
			// Each history row becomes [column 5, column 4, column 1], and with pricing also
			// [column 6, column 7]. Column 3 holds the category that picks the list.
			for (int i = 0; i < jsonHistoryArray.length(); i++) { //start loop and iterate through jsonHistoryArray
				JSONArray historyArray = jsonHistoryArray.getJSONArray(i);
				
				String[] historyStringArray = new String[showPricingInformation ? 5 : 3];
				historyStringArray[0] = historyArray.getString(5);
				historyStringArray[1] = historyArray.getString(4);
				historyStringArray[2] = historyArray.getString(1);
				
				if (showPricingInformation) {
					historyStringArray[3] = historyArray.getString(6);
					historyStringArray[4] = historyArray.getString(7);
				}

				// The category must match exactly. Rows whose category is not Labor, Material,
				// Other or Subcontract are dropped.
				if (historyArray.getString(3).equals("Labor")) {  //if the historyItem is labor
					laborHistoryList.add(historyStringArray); //add the string aray to the labor array list
				} else if (historyArray.getString(3).equals("Material")) { //if the historyItem is material
					materialHistoryList.add(historyStringArray);	//add the string array to the material array list
				} else if(historyArray.getString(3).equals("Other")){ //if the historyItem is other information
					otherHistoryList.add(historyStringArray); //add the string array to the other work array list
				} else if(historyArray.getString(3).equals("Subcontract")){	//if the historyItem is subcontract information
					subcontractHistoryList.add(historyStringArray);	//add the string array to the subcontract array list
				}
			}
			
		} catch (JSONException e){
			e.printStackTrace();
			showBuildError();
			return;
		} catch (Exception e) {
			e.printStackTrace();
			showBuildError();
			return;
		}
	
		layout.setOrientation(LinearLayout.VERTICAL);
		
		//Set work order ID, which should always be displayed
		TextView textView = (TextView) contentLayout.findViewById(R.id.text);
		textView.setText("Work Order: " + workOrderId);
		
		/*--------------------------------------Summary and Equipment Table------------------------------------*/
		
		TableLayout summaryTable = new TableLayout(this);
		// Column 1 (the values) stretches to fill the width, and the labels keep their natural
		// width.
		summaryTable.setColumnStretchable(1, true);
		for (int x = 0; x < equipmentHistoryLabels.length; x++) {
			
			
			// Only the last row, Work Requested, goes through buildHtmlSpan. The other summary
			// values are shown as plain text.
			if(x == equipmentHistoryLabels.length-1) //Change if more information is added after work requested
				summaryTable.addView(getGenericTableRow(equipmentHistoryLabels[x], TechAnywhereDroid.buildHtmlSpan(equipmentHistoryInformation[x]), this, secondaryTextColor), tableParams);
			else
				summaryTable.addView(getGenericTableRow(equipmentHistoryLabels[x], equipmentHistoryInformation[x], this, secondaryTextColor), tableParams);

		}

		historyNoteLayout.addView(summaryTable, matchParams);

		// Adds one titled block per equipment entry: a heading with the ID, a name/work-performed
		// table, and its recommendations.
		for (int i = 0; i < equipmentHistoryList.size(); i++) {
			String[] equipmentData = equipmentHistoryList.get(i);
			LinearLayout sectionTitle = seperator(this, "Equipment: "+equipmentData[0]);
			historyNoteLayout.addView(sectionTitle);
			
			TableLayout equipmentTable = new TableLayout(this);
			equipmentTable.setColumnStretchable(1, true);
			String [] equipmentLabels = {"Equipment Name", "Work Performed"};
			
			for(int x = 0; x < 2; x ++){
				// Index x+1 skips the equipment ID at [0]. Name is [1] as plain text, and work
				// performed is [2] as HTML.
				if(x == 1)
					equipmentTable.addView(getGenericTableRow(equipmentLabels[x], TechAnywhereDroid.buildHtmlSpan(equipmentData[x+1]), this, secondaryTextColor), tableParams);
				else
					equipmentTable.addView(getGenericTableRow(equipmentLabels[x], equipmentData[x+1], this, secondaryTextColor), tableParams);
			}
			
			historyNoteLayout.addView(equipmentTable, matchParams);
			
			// equipmentData[3] is the item key into workRequestedMap. A key that is not in the map
			// shows "-".
			LinearLayout recommendationTable = getWorkRequestedTableRow("Recommendations", equipmentData[3], workRequestedMap, this, secondaryTextColor);
			historyNoteLayout.addView(recommendationTable, wrapParams);
		}
		
		/*-------------------------------Labor, Material, other Work Performed, Subcontract Work Performed Tables---------------------*/
		// displays labor, material, and other work on the screen
		
		if(useEquipment){
			// Only the first table shows its top divider line, because showHR is true just for
			// Labor.
			buildTable(historyNoteLayout, "Labor", laborHistoryList, true);
			buildTable(historyNoteLayout, "Material", materialHistoryList, false);
			buildTable(historyNoteLayout, "Miscellaneous", otherHistoryList, false);
			buildTable(historyNoteLayout, "Subcontract", subcontractHistoryList, false);
		}else{
			buildWOTable(historyNoteLayout, "Labor", laborHistoryList, true);
			buildWOTable(historyNoteLayout, "Material", materialHistoryList, false);
			buildWOTable(historyNoteLayout, "Miscellaneous", otherHistoryList, false);
			buildWOTable(historyNoteLayout, "Subcontract", subcontractHistoryList, false);
		}
		
		/*-------------------------------------------Work Order History Notes-----------------------------------------------------*/
		
		try {
			buildNoteHistory(historyNoteLayout, workRequested, secondaryTextColor);
		} catch(JSONException e) {
			
		}
		
		// Appends the general recommendations (map key "0") after the notes; its errors are
		// ignored like the notes' errors.
		try{
			buildRecommendationHistory(historyNoteLayout, workRequestedMap, secondaryTextColor);
		} catch(JSONException e){
			
		}
		
		scroll.addView(contentLayout);
		layout.addView(scroll);
		// Only this call touches the live window, so it is posted to the UI thread. The tree it
		// shows is complete by this point.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SummaryEquip.this.setContentView(layout);
			}
		});
		
	}
	
	/**
	 * This builds itemId → [[column 1, column 2], …] in input order, and duplicate item IDs
	 * append. Example: rows ["7","A","B"] and ["7","C","D"] give {"7": [["A","B"],["C","D"]]}.
	 */
	private void buildRecommendationMap(JSONArray recommendations, JSONObject workRequested) throws JSONException{
		// Each recommendation row must have at least three columns: item ID, work order ID,
		// description.
		for (int i = 0; i < recommendations.length(); i++){
			JSONArray recommendation = recommendations.getJSONArray(i);
			String itemId = recommendation.getString(0);
			String wordOrderId = recommendation.getString(1);
			String description = recommendation.getString(2);
			
			JSONArray descriptionPair = new JSONArray();
			descriptionPair.put(wordOrderId);
			descriptionPair.put(description);
			
			// The list for an item ID is created the first time the ID is seen, so later rows with
			// the same ID append to it.
			if(! workRequested.has(itemId)){
				 workRequested.put(itemId, new JSONArray());
			}
			workRequested.getJSONArray(itemId).put(descriptionPair);
		}
	}
	
	/**
	 * Inflates one titled history table into contentLayout and adds one inflated row per history
	 * entry, striping the rows. It then renames every tagged view it used, so the next call can
	 * find its own copies by the same tags.
	 */
	private void buildTable(ViewGroup contentLayout, String tableTitle, ArrayList<String[]> history, boolean showHR){
		
		// With a non-null root, inflate attaches the layout and returns the root, so this is
		// contentLayout itself. findViewWithTag then searches the whole container and returns the
		// first match.
		LinearLayout workPerformedTableLayout = (LinearLayout) LinearLayout.inflate(SummaryEquip.this,
				showPricingInformation ? R.layout.equip_history_table_with_pricing : R.layout.equip_history_table, 
						contentLayout);
		
		TableLayout historyTable = (TableLayout) workPerformedTableLayout
				.findViewWithTag("equipHistoryTable");
		// Retagging with the title is what lets the next call's findViewWithTag reach the newly
		// inflated table, not the earlier Labor table. Removing these setTag calls would make
		// every table write into the first one.
		historyTable.setTag("equipHistoryTable"+tableTitle);
		
		View horizontalLine = (View) workPerformedTableLayout.findViewWithTag("historyDivider");
		horizontalLine.setTag("historyDivider"+tableTitle);
		if(!showHR){
			horizontalLine.setVisibility(View.GONE);
		}
		
		TextView tableHeading = (TextView) historyTable
				.findViewWithTag("tableTitleHeading");
		tableHeading.setTag("tableTitleHeading"+tableTitle);
		tableHeading.setText(tableTitle);
		
		// Reads the two stripe backgrounds from the theme; if an attribute is missing its ID is 0,
		// and setBackgroundResource(0) removes the background.
		TypedArray a = obtainStyledAttributes(new int[]{R.attr.altBackgroundDrawable,R.attr.standardBackgrondDrawable});
		int altBackgroundResID = a.getResourceId(0, 0);
		int standardBackgroundResID = a.getResourceId(1, 0);
		a.recycle();
		
		for(int i = 0; i < history.size(); i++) {
			String[] historyData = history.get(i);
			
			// Attaches a new row to historyTable and returns the table. Earlier rows were
			// retagged, so the lookups below find only this row's views.
			View workPerformedTableRowLayout = TableRow.inflate(SummaryEquip.this, 
					showPricingInformation ? R.layout.equip_history_table_row_with_pricing : R.layout.equip_history_table_row, 
							historyTable);
			
			TextView qtyTV = (TextView) workPerformedTableRowLayout
					.findViewWithTag("equipHistoryColumn1");
			TextView unitTV = (TextView) workPerformedTableRowLayout
					.findViewWithTag("equipHistoryColumn2");
			TextView priceTV = null;
			TextView descTV = (TextView) workPerformedTableRowLayout
					.findViewWithTag("equipHistoryColumn3");
			TextView totalTV = (TextView) workPerformedTableRowLayout
					.findViewWithTag("equipHistoryColumn4");
			
			// The third slot is always null, so historyData[2] is never shown here. When all four
			// views exist, they get historyData[0], [1], [3] and [4] and tags numbered 1 to 4.
			TextView[] historyColumns = {qtyTV, unitTV, priceTV, descTV, totalTV};
			
			// c numbers the columns that are present, starting at 1
			int c = 1;
			for (int textViewIndex = 0; textViewIndex < historyColumns.length; textViewIndex++) {
				if (historyColumns[textViewIndex] != null) {
					historyColumns[textViewIndex]
							.setTag("equipHistoryColumn" + c + tableTitle + i);
					historyColumns[textViewIndex].setText(historyData[textViewIndex]);

					// Even rows use the alternate background, starting with row 0, and odd rows
					// use the standard one.
					if (i % 2 == 0) {
						historyColumns[textViewIndex]
								.setBackgroundResource(altBackgroundResID);
					} else {
						historyColumns[textViewIndex]
								.setBackgroundResource(standardBackgroundResID);
					}
					c++;
				}
			}
		}
		
		// With no entries, the column-heading row is hidden, and it is also retagged so the next
		// table's lookup does not hit it.
		if (history.size() == 0) {
			TableRow row = (TableRow) historyTable
					.findViewWithTag("equipHistoryTableColumnRow");
			row.setTag("equipHistoryTableColumnRow"+tableTitle);
			row.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Same inflate, retag and stripe scheme as buildTable, but with the all-equipment layouts that
	 * add an equipment column tagged "equipHistoryColumn0".
	 */
	private void buildWOTable(ViewGroup contentLayout, String tableTitle, ArrayList<String[]> history, boolean showHR){
		
		LinearLayout workPerformedTableLayout = (LinearLayout) LinearLayout.inflate(SummaryEquip.this, 
				showPricingInformation ? R.layout.all_equip_history_table_with_pricing : R.layout.all_equip_history_table, 
						contentLayout);
		
		TableLayout historyTable = (TableLayout) workPerformedTableLayout
				.findViewWithTag("equipHistoryTable");
		historyTable.setTag("equipHistoryTable"+tableTitle);
		
		View horizontalLine = (View) workPerformedTableLayout.findViewWithTag("historyDivider");
		horizontalLine.setTag("historyDivider"+tableTitle);
		if(!showHR){
			horizontalLine.setVisibility(View.GONE);
		}
		
		TextView tableHeading = (TextView) historyTable
				.findViewWithTag("tableTitleHeading");
		tableHeading.setTag("tableTitleHeading"+tableTitle);
		tableHeading.setText(tableTitle);
		
		TypedArray a = obtainStyledAttributes(new int[]{R.attr.altBackgroundDrawable,R.attr.standardBackgrondDrawable});
		int altBackgroundResID = a.getResourceId(0, 0);
		int standardBackgroundResID = a.getResourceId(1, 0);
		a.recycle();
		
		for(int i = 0; i < history.size(); i++) {
			String[] historyData = history.get(i);
			
			View workPerformedTableRowLayout = TableRow.inflate(SummaryEquip.this, 
					showPricingInformation ? R.layout.all_equip_history_table_row_with_pricing : R.layout.all_equip_history_table_row, 
							historyTable);
			
			TextView equipVIDTV = (TextView) workPerformedTableRowLayout
					.findViewWithTag("equipHistoryColumn0");
			TextView qtyTV = (TextView) workPerformedTableRowLayout
					.findViewWithTag("equipHistoryColumn1");
			TextView unitTV = (TextView) workPerformedTableRowLayout
					.findViewWithTag("equipHistoryColumn2");
			TextView descTV = (TextView) workPerformedTableRowLayout
					.findViewWithTag("equipHistoryColumn3");
			TextView totalTV = (TextView) workPerformedTableRowLayout
					.findViewWithTag("equipHistoryColumn4");
			
			// Here the equipment view takes slot 2, so historyData[2] (response column 1) fills
			// the equipment column. qty and unit take [0] and [1], desc [3], total [4].
			TextView[] historyColumns = {qtyTV, unitTV, equipVIDTV, descTV, totalTV};
			
			for(int textViewIndex = 0; textViewIndex < historyColumns.length; textViewIndex++){
				if (historyColumns[textViewIndex] != null) {
					// The new tag uses the array slot, not a running count, so the equipment view
					// becomes "equipHistoryColumn2"+title+row.
					historyColumns[textViewIndex].setTag("equipHistoryColumn"
							+ textViewIndex + tableTitle + i);
					historyColumns[textViewIndex].setText(historyData[textViewIndex]);
					
					if (i % 2 == 0) {
						historyColumns[textViewIndex].setBackgroundResource(altBackgroundResID);
					} else {
						historyColumns[textViewIndex].setBackgroundResource(standardBackgroundResID);
					}
				}
			}
		}
		
		if (history.size() == 0) {
			TableRow row = (TableRow) historyTable
					.findViewWithTag("equipHistoryTableColumnRow");
			row.setTag("equipHistoryTableColumnRow"+tableTitle);
			row.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Adds a heading, then one four-row table per note. A note row must have at least six columns,
	 * or getString throws and the rest are skipped.
	 */
	private void buildNoteHistory( ViewGroup contentLayout, JSONArray workOrderNotesList, int secondaryTextColor) throws JSONException {
		
		LinearLayout.inflate(SummaryEquip.this, 
				R.layout.note_history_heading, 
						contentLayout);

		TableLayout.LayoutParams centerParams = new TableLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams matchParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		for(int i = 0; i < workOrderNotesList.length(); i++){
			JSONArray note = workOrderNotesList.getJSONArray(i);
			
			// Column mapping: title 0, author 3, date 4 joined with time 5 by a space, note body
			// 1. Column 2 is not shown.
			String[] divisionLabels = {"Title", "Created By", "Date&Time", "Note"},
				divisionValues = {note.getString(0), note.getString(3), note.getString(4) + " " + note.getString(5), 
						note.getString(1)};
			
			TableLayout noteTable = new TableLayout(this);
			noteTable.setColumnStretchable(1, true);
			
			
			for(int x = 0; x < divisionLabels.length; x++){
				noteTable.addView(
						getGenericTableRow(divisionLabels[x],
								divisionValues[x], this,
								secondaryTextColor), centerParams);
			}
			
			contentLayout.addView(noteTable, matchParams);
			
			// Dividers go only between notes, so n notes get n−1 lines.
			if(i < workOrderNotesList.length()-1){
				LinearLayout.inflate(SummaryEquip.this, 
						R.layout.note_history_divider_line, 
								contentLayout);
			}
		}
	}
	
	/**
	 * Adds the recommendation heading, then the recommendation list for item key "0" inside the
	 * heading layout's container.
	 */
	private void buildRecommendationHistory( LinearLayout layout, JSONObject mapping, int secondaryTextColor) throws JSONException {
		//Add heading
		LinearLayout.inflate(SummaryEquip.this, 
				R.layout.recommend_history_heading, 
						layout);

		
		// The inflated heading layout must contain R.id.historyRecommendationLayout; findViewById
		// searches the whole screen tree and returns the first view with that ID.
		LinearLayout recommendationLayout = (LinearLayout) layout.findViewById(R.id.historyRecommendationLayout);
		
		//Add table row view
		LinearLayout recommendationTable = getWorkRequestedTableRow(null, "0", mapping, this, secondaryTextColor);
		recommendationLayout.addView(recommendationTable);
	}
	
	/**
	 * Builds the older, narrow layout: separator headings followed by label/value row pairs. It
	 * has no pricing columns, no recommendations and no notes section, and it uses the same parse
	 * and error flow as buildScreen.
	 */
	private void buildScreen_old(String theInfo, int secondaryTextColor){
		
		String workOrderId, equipId;
		ArrayList<String[]> equipmentHistoryList;
		String[] equipmentHistoryLabels, equipmentHistoryInformation,
				equipmentHistoryArray;
		ArrayList<String[]> laborHistoryList, materialHistoryList, otherHistoryList, subcontractHistoryList;
		LinearLayout layout;
		
		JSONArray workRequested, siteRecurringNotesList;
			
		
		layout = new LinearLayout(this);
		ScrollView scroll = new ScrollView(this);
		LinearLayout historyNoteLayout = new LinearLayout(this);
		
		LinearLayout.LayoutParams matchParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		TableLayout.LayoutParams tableParams = new TableLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		
		equipmentHistoryList = new ArrayList<String[]>();
		siteRecurringNotesList = new JSONArray();
		
		workOrderId = "";
		equipmentHistoryLabels = new String[] {"Date Scheduled", "Date Closed", "Status", "Contact", "Technician Name",
				"Work Requested"};
		equipmentHistoryInformation = new String[6];
		// One array is shared by every entry that is added, so the equipment table below shows
		// whatever it holds last. That is the first work-performed row in equipment mode, or the
		// last row written in non-equipment mode.
		equipmentHistoryArray = new String [3];
		equipId = "";
		laborHistoryList = new ArrayList<String[]>();
		materialHistoryList = new ArrayList<String[]>();
		otherHistoryList = new ArrayList<String[]>();
		subcontractHistoryList = new ArrayList<String[]>();
		
		JSONArray jsonHistoryArray;
		try {

			workOrderId = workOrderDetails.getString("workOrderId");
			equipmentHistoryInformation[0] = workOrderDetails.getString("dateScheduled");
			equipmentHistoryInformation[1] = workOrderDetails.getString("dateClosed");
			equipmentHistoryInformation[2] = workOrderDetails.getString("status");
			equipmentHistoryInformation[3] = workOrderDetails.getString("contact");
			equipmentHistoryInformation[4] = workOrderDetails.getString("techId");
			equipmentHistoryInformation[5] = workOrderDetails.getString("workRequested");
		
			if(useEquipment){
				JSONObject jsonobj = new JSONObject(theInfo).getJSONObject("with").getJSONObject("run_queries");
				
				jsonHistoryArray =
						jsonobj.getJSONArray("site_equipment_wo_history");
				
				jsonobj = new JSONObject(theInfo).getJSONObject("with").getJSONObject("run_queries");
				
				JSONArray workPerformedArray = jsonobj.getJSONArray("site_equipment_wo_wphistory");
				workRequested = jsonobj.getJSONArray("retrieve_work_order_notes");

				if(workPerformedArray.length() > 0){
					
					equipId = workOrderDetails.getString("equipmentId");
					equipmentHistoryArray[0] = equipId;
					equipmentHistoryArray[1] = workPerformedArray.getJSONArray(0)
							.getString(2);
					equipmentHistoryArray[2] = workPerformedArray.getJSONArray(0)
							.getString(0).replace("\r", "\n");
					equipmentHistoryList.add(equipmentHistoryArray);
				}	
			}else{
				JSONObject jsonobj = new JSONObject(theInfo).getJSONObject("with").getJSONObject("run_queries");
				
				jsonHistoryArray =
						jsonobj.getJSONArray("site_all_equipment_wo_history");

				jsonobj = new JSONObject(theInfo).getJSONObject("with").getJSONObject("run_queries");
				
				JSONArray workPerformedArray = jsonobj.getJSONArray("site_all_equipment_wo_wphistory");
				
				workRequested = jsonobj.getJSONArray("retrieve_work_order_notes");
				
				if(jsonHistoryArray.length() > 0){
					for (int i = 0; i < workPerformedArray.length(); i++){
						equipmentHistoryArray[0] = workPerformedArray.getJSONArray(i)
								.getString(0);
						equipmentHistoryArray[1] = workPerformedArray.getJSONArray(i)
								.getString(1);
						equipmentHistoryArray[2] = workPerformedArray.getJSONArray(i)
								.getString(2).replace("\r", "\n");
						equipmentHistoryList.add(equipmentHistoryArray);
					}
				}	
				
			}
			// Rows here are [column 4, column 5, column 1], shown under the labels Quantity and
			// Description; index 2 is never displayed in this layout.
			for (int i = 0; i < jsonHistoryArray.length(); i++) { //start loop and iterate through jsonHistoryArray
				JSONArray historyArray = jsonHistoryArray.getJSONArray(i);
				String[] historyStringArray = new String[3];
				historyStringArray[0] = historyArray.getString(4);
				historyStringArray[1] = historyArray.getString(5);
				historyStringArray[2] = historyArray.getString(1);

				if (historyArray.getString(3).equals("Labor")) {  //if the historyItem is labor
					laborHistoryList.add(historyStringArray); //add the string aray to the labor array list
				} else if (historyArray.getString(3).equals("Material")) { //if the historyItem is material
					materialHistoryList.add(historyStringArray);	//add the string array to the material array list
				} else if(historyArray.getString(3).equals("Other")){ //if the historyItem is other information
					otherHistoryList.add(historyStringArray); //add the string array to the other work array list
				} else if(historyArray.getString(3).equals("Subcontract")){
					subcontractHistoryList.add(historyStringArray);
				}
			}
			
		} catch (JSONException e){
			e.printStackTrace();
			showBuildError();
			return;
		} catch (Exception e) {
			e.printStackTrace();
			showBuildError();
			return;
		}

		layout.setOrientation(LinearLayout.VERTICAL);
		historyNoteLayout.setOrientation(LinearLayout.VERTICAL);
		
		// The old screen puts the work order ID in a separator heading, not in an inflated text
		// view.
		historyNoteLayout.addView(this.seperator(this, "Work Order: " + workOrderId));
		TableLayout summaryTable = new TableLayout(this);
		summaryTable.setColumnStretchable(1, true);
		for (int x = 0; x < equipmentHistoryLabels.length; x++) {
			
			
			if(x == equipmentHistoryLabels.length-1) //Change if more information is added after work requested
				summaryTable.addView(getGenericTableRow(equipmentHistoryLabels[x], TechAnywhereDroid.buildHtmlSpan(equipmentHistoryInformation[x]), this, secondaryTextColor), tableParams);
			else
				summaryTable.addView(getGenericTableRow(equipmentHistoryLabels[x], equipmentHistoryInformation[x], this, secondaryTextColor), tableParams);
		}

		historyNoteLayout.addView(summaryTable, matchParams);

		LinearLayout summaryAndEquipmentHeading = this.seperator(this, "Equipment: " + equipId);

		historyNoteLayout.addView(summaryAndEquipmentHeading);

		TableLayout equipmentTable = new TableLayout(this);
		equipmentTable.setColumnStretchable(1, true);
		String [] equipmentLabels = {"Equipment Name", "Work Performed"};
		
		for(int x = 0; x < equipmentLabels.length; x ++){
			// Shows slots 1 and 2 (name, work performed) as plain text. If no work-performed row
			// was read, they stay null.
			equipmentTable.addView(getGenericTableRow(equipmentLabels[x], equipmentHistoryArray[x+1], this, secondaryTextColor), tableParams);
		}

		historyNoteLayout.addView(equipmentTable, matchParams);

		// Tables added to historyNoteLayout after this point still appear, because
		// historyNoteLayout is already the scroll view's child.
		scroll.addView(historyNoteLayout);	//add the views that were declared above to scroll view
		layout.addView(scroll);	//add the scroll to the layout

		/*-------------------------------Labor, Material, other Work Performed, Subcontract Work Performed Tables---------------------*/
		// displays labor, material, and other work on the screen
		
		historyNoteLayout.addView(this.seperator(this, "\tLabor"));

		TableLayout laborTable = new TableLayout(this);
		laborTable.setColumnStretchable(1, true);
		
		String[] laborLabels = {"Quantity", "Description"};
		for(int i = 0; i < laborHistoryList.size(); i++){
			String[] laborData = laborHistoryList.get(i);
			
			for(int x = 0; x < laborLabels.length; x++){
				laborTable.addView(getGenericTableRow("\t" + laborLabels[x], laborData[x], this, secondaryTextColor), tableParams);
			}
			
			// An empty label/value row after each entry acts as spacing between entries.
			laborTable.addView(getGenericTableRow("", "", this, secondaryTextColor), tableParams);
		}
		
		historyNoteLayout.addView(laborTable, matchParams);
		
		historyNoteLayout.addView(this.seperator(this, "\tMaterial"));

		TableLayout materialTable = new TableLayout(this);
		materialTable.setColumnStretchable(1, true);
		String [] materialLabels = {"Quantity", "Description"};
		for(int i = 0; i < materialHistoryList.size(); i++){
			String[] materialData = materialHistoryList.get(i);
			
			for(int x = 0; x < materialLabels.length; x++){
				materialTable.addView(getGenericTableRow("\t" + materialLabels[x], materialData[x], this, secondaryTextColor), tableParams);
			}
			
			materialTable.addView(getGenericTableRow("", "", this, secondaryTextColor), tableParams);
		}
		
		historyNoteLayout.addView(materialTable, matchParams);
		
		historyNoteLayout.addView(this.seperator(this, "\tMiscellaneous"));	//displays other work performed

		TableLayout otherWorkTable = new TableLayout(this);
		otherWorkTable.setColumnStretchable(1, true);
		String[] otherWorkHistory = {"Quantity", "Description"};
		for(int i = 0; i < otherHistoryList.size(); i++) { //begin loop and iterate through otherHistoryList
			String[] otherWorkData = otherHistoryList.get(i); //grab data from otherHistoryList at index i
			
			
			for(int x = 0; x < otherWorkHistory.length; x++){
				otherWorkTable.addView(getGenericTableRow("\t" + otherWorkHistory[x], otherWorkData[x], this, secondaryTextColor), tableParams);
			}
			
			otherWorkTable.addView(getGenericTableRow("", "", this, secondaryTextColor), tableParams);
		}
			
		historyNoteLayout.addView(otherWorkTable, matchParams);
		
		historyNoteLayout.addView(this.seperator(this, "\tSubcontract"));	//displays subcontract work performed

		TableLayout subcontractTable = new TableLayout(this);
		subcontractTable.setColumnStretchable(1, true);
		String[] subcontractWorkHistory = {"Quantitiy", "Description"};
		for(int i = 0; i < subcontractHistoryList.size(); i++) { //begin loop and iterate through subcontractHistoryList
			String[] subcontractWorkData = subcontractHistoryList.get(i); //grab data from subcontractHistoryList at index i
			
			
			for(int x = 0; x < subcontractWorkHistory.length; x++){
				subcontractTable.addView(getGenericTableRow("\t" + subcontractWorkHistory[x], subcontractWorkData[x], this, secondaryTextColor), tableParams);
			}
			
			subcontractTable.addView(getGenericTableRow("", "", this, secondaryTextColor), tableParams);
		}

		historyNoteLayout.addView(subcontractTable, matchParams);

		// Posted to the UI thread like the new screen's final step; view construction above runs
		// on the worker thread.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SummaryEquip.this.setContentView(layout);
			}
		});
		
	}
	
	/**
	 * Builders run on the worker thread, so the toast is posted to the UI thread.
	 */
	private void showBuildError() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(SummaryEquip.this, "Error while building screen. Please try again, or, if the problem persists," +
						" then please contact technical support.", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Creates a one-line heading in the tertiary color, wrapped in its own LinearLayout so it can
	 * be added like any section view.
	 */
	private LinearLayout seperator(Context context, String data) {
		LinearLayout.LayoutParams seperatorParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		LinearLayout seperatorLayout = new LinearLayout(context);
		
		
		TextView dataTextView = new TextView(context);
		dataTextView.setPadding(3, 3, 3, 3);
		dataTextView.setTextSize(16);
		dataTextView.setTextColor(TechAnywhereDroid.getTertiaryColor(this));
		dataTextView.setText(data);
		seperatorLayout.addView(dataTextView, seperatorParams);
		
		return seperatorLayout;
    	
    }
	
	/**
	 * Overload for rich text: passing null as the plain string makes get_generic_table_row show
	 * the span.
	 */
	private TableRow getGenericTableRow(String section, Spanned data, Context c, int secondaryTextColor){
		return get_generic_table_row(section, null, c, secondaryTextColor, data);
	}
	
	private TableRow getGenericTableRow(String section, String data, Context c, int secondaryTextColor){
		return get_generic_table_row(section, data, c, secondaryTextColor, null);
	}
	
	/**
	 * Builds a two-cell row of label and value; the value is the plain string when it is non-null,
	 * otherwise the span.
	 */
	private TableRow get_generic_table_row(String section, String data, Context c, int secondaryTextColor, Spanned spannedData){
		TableRow eventRow = new TableRow(c);
		TableRow.LayoutParams dataParams = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		TextView sectionTextView = getGenericTableRowTextView(c, section);
		
		TextView dataTextView = new TextView(c);
		// A zero width lets the stretchable column size the value cell, so long text wraps instead
		// of widening the table.
		dataTextView.setWidth(0);
		dataTextView.setPadding(3, 3, 3, 3);
		dataTextView.setTextSize(12);
		dataTextView.setTextColor(secondaryTextColor);
		dataTextView.setText(data == null ? spannedData : data);
		// Makes links inside span values clickable; without it, links in HTML work-requested text
		// would not respond.
		dataTextView.setMovementMethod(LinkMovementMethod.getInstance());
		
		eventRow.addView(sectionTextView, dataParams);
		eventRow.addView(dataTextView, dataParams);
		
		return eventRow;
	}
	
	/**
	 * Builds a vertical block with an optional title and the recommendations stored under key in
	 * mapping. The first two are shown, and a Show More/Show Less toggle expands to the full list.
	 */
	private LinearLayout getWorkRequestedTableRow(String title, final String key, final JSONObject mapping, Context c, final int secondaryTextColor){
		LinearLayout.LayoutParams dataParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		LinearLayout recommendationLayout = new LinearLayout(c);
		recommendationLayout.setOrientation(LinearLayout.VERTICAL);
		if(title != null)
			recommendationLayout.addView(getGenericTableRowTextView(c, title), dataParams);
		
		LinearLayout valueLayout = new LinearLayout(c);
		valueLayout.setOrientation(LinearLayout.VERTICAL);
		
		String descriptionString = "";
		TextView showMoreTV = null;
		// A missing key shows "-". A key with an empty list shows an empty text, because the loop
		// adds nothing.
		if(mapping.has(key)){
			try {
				JSONArray descriptions = mapping.getJSONArray(key);
				// The count is capped at two; for example, 5 entries show indices 0 and 1 at
				// first.
				int descriptionsToShow = descriptions.length() > 2 ? 2 : descriptions.length();
				for(int i = 0; i < descriptionsToShow; i ++){
					descriptionString += getNextRecommendationText(descriptions.getJSONArray(i), i);
				}
				if(descriptions.length() > 2){
					showMoreTV = new TextView(c);
					// "<a href>" only gives link styling; the click is handled by the listener set
					// below, not by the link.
					showMoreTV.setText(Html.fromHtml("<a href>Show More</a>"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else{
			descriptionString = "-";
		}
		// The collapsed text is captured once, so collapsing can restore it without rebuilding the
		// list.
		final String finalWorkRequested = descriptionString;
		
		TextView dataTextView = new TextView(c);
		dataTextView.setWidth(0);
		dataTextView.setPadding(3, 3, 3, 3);
		dataTextView.setTextSize(12);
		dataTextView.setText(Html.fromHtml(descriptionString));
		dataTextView.setTextColor(secondaryTextColor);
		
		valueLayout.addView(dataTextView, dataParams);
		
		final TextView finalLinkTV = showMoreTV;
		final TextView workRequestedTV = dataTextView;
		
		if (showMoreTV != null) {
			showMoreTV.setOnClickListener(new View.OnClickListener() {
				// Per-view state that starts at true (collapsed). Each click flips it.
				private boolean showMore = true;
				
				@Override
				public void onClick(View v) {
					try{
						JSONArray descriptionsToShow = mapping.getJSONArray(key);
						String descriptions = finalWorkRequested;
						if(showMore){
							// When expanding, entries from index 2 onward are added to the
							// collapsed text; with 5 entries, indices 2, 3 and 4 are added. When
							// collapsing, nothing is added, so the text returns to the first two.
							for(int i = 2; i < descriptionsToShow.length(); i ++){
								descriptions += getNextRecommendationText(descriptionsToShow.getJSONArray(i), i);
							}
						}
						showMore = !showMore;	//toggle between the expanded and collapsed list
						// The label names the next action: after expanding it reads "Show Less",
						// after collapsing "Show More".
						String finalShowMoreText = "<a href>" + (showMore ? "Show More":"Show Less") + "</a>";
						finalLinkTV.setText(Html.fromHtml(finalShowMoreText));
						workRequestedTV.setText(Html.fromHtml(descriptions));
					} catch (JSONException e){
						e.printStackTrace();
					}
					
				}
			});
			
			valueLayout.addView(showMoreTV, dataParams);
		}
		
		
		recommendationLayout.addView(valueLayout, dataParams);
		
		return recommendationLayout;
	}
	
	/**
	 * Creates a label cell with the same padding and size as the value cells, but without setting
	 * a color.
	 */
	private TextView getGenericTableRowTextView(Context context, String section){
		TextView sectionTextView = new TextView(context);
		sectionTextView.setPadding(3, 3, 3, 3);
		sectionTextView.setTextSize(12);
		sectionTextView.setText(section);
		return sectionTextView;
	}
	
	/**
	 * Builds an HTML fragment for one [work order ID, description] pair. Each entry after the
	 * first starts with a blank line, and both \r and \n become <br>, so "a\r\nb" gives
	 * "a<br><br>b".
	 */
	private String getNextRecommendationText(JSONArray descriptionPair, int index) throws JSONException{
		return (index != 0 ?"<br><br>" : "") + "<b>" + descriptionPair.getString(0) + " Recommendation</b><br>" + descriptionPair.getString(1).replace("\r", "<br>").replace("\n", "<br>");
	}
}
