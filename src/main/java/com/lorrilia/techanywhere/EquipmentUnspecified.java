/*
 * Shows the work order's equipment rows that are still unspecified and active, lets the technician
 * narrow them by typed or scanned text, and marks a tapped row as specified on the work order.
 * Each load reads wo_equipment_list from SQLite, displays every selected column except the last,
 * and keeps that last column (RN) in uid by row position so that a click can be mapped back to its
 * record. A click may first warn about other work orders that use the same equipment.
 * specifyEquipment then updates the row, builds metrics, checks the warranty and may offer default
 * PM tasks and parts. createPMData fetches those on a background thread, sometimes after a login
 * round trip through onActivityResult, and the paths that complete an addition end in
 * finishActivity, which returns the RN to the caller.
 */
package com.lorrilia.techanywhere;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrilia.helpers.CustomBarParams;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EquipmentUnspecified extends BaseListActivity{
	/**
	 * Holds the RN of each displayed row, indexed by list position. Both loaders insert at the
	 * cursor position, so the first n entries always match the n rows currently shown.
	 */
	private final ArrayList<String> uid = new ArrayList<String>();
	/**
	 * The activity itself, kept so the anonymous listeners can pass it as a Context to dialogs,
	 * the scanner and the adapter.
	 */
	private ListActivity listActivity;
	/**
	 * The work order id and technician RN come from the launching intent. currentEquipRn holds the
	 * equipment chosen for PM data, so the login result and the retry dialogs can still reach it
	 * after the click handler has returned.
	 */
	private String currentWOId = "", currentWOTechRn = "", currentEquipRn = "";
	
	
	
	/**
	 * Reads the work order context from the intent extras and builds the list. getExtras is used
	 * without a null check, so the intent must carry extras. filterTextWatcher is already set by
	 * the time getData uses it, because field initializers run before onCreate.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.listview_search);

         //retrieve work order id from previous activity, if available
         String siteName;
         Bundle extras = getIntent().getExtras();
         currentWOId = extras.getString("wo_id");
         currentWOTechRn = extras.getString("wo_tech_rn");
         siteName = extras.getString("siteName");
         
         setTitle("Existing Equip/Service\nWO: " + currentWOId + " (" + siteName + ")");
        // The custom bar is set up for this work order before the list is loaded.
        TechAnywhereDroid.setupCustomActionBarForActivity(this, currentWOId, new CustomBarParams(false, null));
         listActivity = this;
         getData(currentWOId);
	}
	
	//save entered data in the event of screen rotation
   	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The technician id and the configs are static fields of TechAnywhereDroid, so they are
		// copied into the Bundle to survive re-creation of the process. configs is stored in its
		// JSON string form.
		outState.putString("TechId", TechAnywhereDroid.TechnicianId);
		outState.putString("configs", TechAnywhereDroid.configs.toString());
   	}
	
	//retrieve saved screen data
   	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restores those statics before any handler reads configs or TechnicianId.
		TechAnywhereDroid.TechnicianId = savedInstanceState.getString("TechId");
		TechAnywhereDroid.restoreConfigsFromString(savedInstanceState.getString("configs"));
	}
	
	//set up menu options
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.homemenu, menu);
		return true;
    }
	
	//handle menu options
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case R.id.aedhome:

            // Returns homeResult instead of an equipment result and closes without marking any
            // equipment.
            setResult(TechAnywhereDroid.homeResult);
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
    
    /**
     * Loads the unfiltered list for the work order: rows whose specified and inactive flags are
     * 'n' in either case, since both are compared through lower(). RN is selected last because the
     * loop below treats the final column as the row key, not as display data.
     */
    private void getData(String woId) {
        String[] args = { woId };
        Cursor c1 = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT [Equipment Id] as [Equip/Service Id], [Equipment Name] as Name, Manufacturer, Model, " +
        		"[Serial Number], UnderContract as [Under Contract], WarrantyEnd AS [Warranty End], BarCodeId AS [Bar Code], " +
        		"RN FROM wo_equipment_list WHERE [Work Order Id] = ? AND lower(specified) = 'n' AND lower(inactive) = 'n'", args);

        List<String[]> data = new LinkedList<String[]>();
        String[] tmp;
        String[] tableFields = c1.getColumnNames();
        int[] columnType = new int[c1.getColumnCount()];
        if (c1.moveToFirst()) {
            while (!c1.isAfterLast()) {
                // Each row array holds one entry fewer than the cursor has columns. For example,
                // the nine selected columns give eight displayed values.
                tmp = new String[c1.getColumnCount() - 1];
                for (int i = 0; i < c1.getColumnCount() - 1; i++) {
                    tmp[i] = c1.getString(i);
                }
                //the last column (RN) is kept apart from the displayed values
                uid.add(c1.getPosition(), c1.getString(c1.getColumnCount() - 1));
                data.add(tmp);
                c1.moveToNext();
            }
        }
        c1.close();
        // A new adapter with the header names, the display rows and columnType replaces the list
        // contents.
        ListTableAdapter adapter = new ListTableAdapter(this, tableFields, data, columnType);
        setListAdapter(adapter);
        ListView lv = getListView();
        int backColor = TechAnywhereDroid.getTopBarColor(this);
        // Three equal colour stops make the gradient a solid line in the top bar colour, drawn one
        // pixel high as the divider.
        int[] backColors = { backColor, backColor, backColor };
        GradientDrawable gradientFill = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, backColors);
        lv.setDivider(gradientFill);
        lv.setDividerHeight(1);
        // Turns on the ListView's own type-to-filter. The filtering this screen shows comes from
        // getFilteredData.
        lv.setTextFilterEnabled(true);
        lv.setScrollingCacheEnabled(false);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    	   @Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 
    			// A tap on a row whose RN is null does nothing.
    			if(uid.get(position) != null){
    				boolean specialConfirm = true, addPMData = true;
    				// Reads the displayed id from the row view by a tag made of the column alias
    				// and the position. findViewWithTag returns null when no view carries that
    				// tag, so the row must carry it.
    				TextView equipId = (TextView) view.findViewWithTag("Equip/Service Id"+position);
    				try{
    					// A missing configEnablePMsFromExistingEquipment leaves PM data on,
    					// because addPMData starts as true. The warning flag below defaults the
    					// other way.
    					addPMData = TechAnywhereDroid.configs.getBoolean("configEnablePMsFromExistingEquipment");
    				}
    				catch(JSONException jsonEx){
    					//PM data stays enabled when the config setting is missing
    				}
    				final String equipRn = uid.get(position), equipIdString = equipId.getText().toString();
    				final boolean finalAddPMData = addPMData;
    				// Resets the flag, so the warning stays off unless the config lookup below
    				// returns true.
    				specialConfirm = false;
    				String workOrdersEquipId = "";
	    			try{
	    				specialConfirm = TechAnywhereDroid.configs.getBoolean("configAddEquipmentWorkOrderWarning");
	    			}
	    			catch(JSONException jsonEx){
	    				jsonEx.printStackTrace();
	    				specialConfirm = false; //no warning unless the config setting is present and set to true
	    			}
	    			// Only when the warning is enabled does the code query for other work orders
	    			// that already have this RN specified. The current work order is left out by
	    			// the != condition.
	    			if (specialConfirm){
	    	    		//list other work orders on which this equipment is already specified
	    	    		Cursor c = TechAnywhereDroid.getDatabase(EquipmentUnspecified.this).rawQuery("SELECT DISTINCT [Work Order Id] FROM wo_equipment_list WHERe RN = ? AND " +
	    	    				"Specified = 'y' AND [Work Order Id] != ?", new String[] {equipRn, currentWOId});
	    	    		if (c.moveToFirst()){
	    	    			while(!c.isAfterLast()){
	    	    				// Each id is appended followed by ", ". For example, rows 101 and
	    	    				// 205 give "101, 205, ".
	    	    				workOrdersEquipId = workOrdersEquipId + c.getString(0) + ", ";
	    	    				c.moveToNext();
	    	    			}
	    	    		}
	    	    		// With no matches there is nothing to warn about, so the dialog is
	    	    		// skipped. Otherwise the trailing ", " is cut, turning "101, 205, " into
	    	    		// "101, 205".
	    	    		if (workOrdersEquipId.trim().equals(""))
	    	    			specialConfirm = false;
	    	    		else
	    	    			workOrdersEquipId = workOrdersEquipId.substring(0, workOrdersEquipId.length()-2);
	    	    		c.close();
	    			}
	    			if (specialConfirm){
	    				// NO only closes the dialog and leaves the row unspecified. The dialog
	    				// cannot be dismissed with the back button.
	    				new AlertDialog.Builder(listActivity)
	    		        .setIconAttribute(android.R.attr.alertDialogIcon)
	    		        .setTitle("Info")
	    		        .setMessage("This piece of equipment appears on the following work order(s):\n\n" + workOrdersEquipId + 
	    		        		"\n\nDo you still wish to add this equipment?")
	    		        .setPositiveButton("YES", new DialogInterface.OnClickListener()
	    		        {
	    		            @Override
							public void onClick(@SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int which)
	    		            {	    		            	
	    		            	// equipRn, the id text and the PM flag were copied into finals so
	    		            	// that this callback, which runs later, can use them.
	    		            	specifyEquipment(equipRn, equipIdString, finalAddPMData);	
	    		            }
	    		        })
	    		        .setNegativeButton("NO", null)
	    		        .setCancelable(false)
	    		        .show();
	    			}
	    			else
	    				specifyEquipment(equipRn, equipIdString, finalAddPMData);	
    			}
    		}
    	});
    	
    	// Every change to the filter box reloads the list through filterTextWatcher.
    	EditText filter = (EditText) findViewById(R.id.filterValue);
        filter.addTextChangedListener(filterTextWatcher);
    	ImageButton barcodeButton = (ImageButton) findViewById(R.id.barcodeButton);
		barcodeButton.setOnClickListener(new View.OnClickListener() {
    		   @Override
			public void onClick(@SuppressWarnings("unused") View v){
	    	        boolean forceCustomScanner = false;
	    	        try{
	    	        	// Only a true configAlwaysUseLorriLiaBarCodeScanner opens
	    	        	// BarcodeActivity. Any other value, or a missing setting, uses
	    	        	// IntentIntegrator.
	    	        	forceCustomScanner = TechAnywhereDroid.configs.getBoolean("configAlwaysUseLorriLiaBarCodeScanner");
	    			}
					catch(JSONException jsonEx){
						jsonEx.printStackTrace();
	    				//don't force custom scanner unless the config setting is present and set to true
					}
					// IntentIntegrator's result comes back under IntentIntegrator.REQUEST_CODE and
					// is handled in onActivityResult.
					if (!forceCustomScanner){
	    	    		//scan the barcode with the integrated scanner
	    	    		IntentIntegrator integrator = new IntentIntegrator(listActivity);
	    	    		integrator.initiateScan();
	    	        }
					else{
						// BarcodeActivity's result comes back with LORRILIA_BAR_CODE_REQUEST_CODE.
						Intent intent = new Intent(EquipmentUnspecified.this, BarcodeActivity.class);
			        	startActivityForResult(intent, TechAnywhereDroid.LORRILIA_BAR_CODE_REQUEST_CODE);
					}
			}
		});
    }
    
    /**
     * Handles three callers: the login started from the PM prompt, the in-app barcode screen and
     * the integrated scanner. Scan results only fill the filter box, and the text watcher then
     * runs the filtered query.
     */
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	// Request code 9 is the login started from the PM prompt in specifyEquipment. A resultCode
    	// of 1 continues to the PM download for currentEquipRn. Any other result skips the
    	// download but still returns the equipment as added.
    	if(requestCode == 9){
     		if (resultCode == 1){
     			createPMData(currentEquipRn);
    		}
    		else
    			finishActivity(currentEquipRn);
     	}

     	if(requestCode == TechAnywhereDroid.LORRILIA_BAR_CODE_REQUEST_CODE){
     		if(resultCode == BarcodeActivity.BARCODE_FOUND){
     			// Special parsing runs only when configEnableSpecialBarCodeParsing is true, with
     			// false passed in as the fallback.
     			boolean doSpecialParse = TechAnywhereDroid.returnBooleanConfig("configEnableSpecialBarCodeParsing", false);
        		String barcode =  intent.getStringExtra("code");
        		if(doSpecialParse)
        			barcode = TechAnywhereDroid.doSpecialBarCodeParsing(barcode);
    			EditText filter = (EditText) findViewById(R.id.filterValue);
    	        filter.setText(barcode);
    	        // Moves the cursor to the end of the inserted code, so further typing appends to
    	        // it.
    	        filter.setSelection(filter.getText().length());
    	        
    	        //don't need data refresh here because of filtering elsewhere
     		}
		}
    	
		//the integrated scanner returns the scan results (unparsed) to the following code
        else if(requestCode == IntentIntegrator.REQUEST_CODE){
	        // This else belongs to the BarcodeActivity check, so the branch runs only for
	        // IntentIntegrator's request code. A null result or null contents leaves the filter
	        // unchanged.
	        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
	        if (scanResult != null && scanResult.getContents() != null){
	        	boolean doSpecialParse = TechAnywhereDroid.returnBooleanConfig("configEnableSpecialBarCodeParsing", false);
	        	String barcode = scanResult.getContents();
	        	if(doSpecialParse)
	        		barcode = TechAnywhereDroid.doSpecialBarCodeParsing(barcode);
    			EditText filter = (EditText) findViewById(R.id.filterValue);
    	        filter.setText(barcode);
    	        filter.setSelection(filter.getText().length());
    	        
    	        //don't need data refresh here because of filtering elsewhere
	        }
        }
	 }

    /**
     * Runs the same query as getData with an added substring match, and replaces the adapter on
     * each call.
     */
    private void getFilteredData(){
	    	// The typed text is wrapped in % wildcards, so "abc" becomes "%abc%" and matches
	    	// anywhere in a column. An empty box gives "%%", which matches every row that has at
	    	// least one non-null searched column.
	    	String filterValue = (((EditText) findViewById(R.id.filterValue)).getText().toString()),
    			   queryValue = "%" + filterValue + "%";
	    
	    	List<String[]> data = new LinkedList<String[]>(); 
	    	// The work order id is bound first, then the pattern once for each of the six LIKE
	    	// placeholders, in the order they appear in the SQL.
	    	String[] args = { currentWOId, queryValue, queryValue, queryValue, queryValue, queryValue, queryValue };

	    	Cursor c1 = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT [Equipment Id] AS [Equip/Service Id], [Equipment Name] AS Name, Manufacturer, " +
	    			"Model, [Serial Number], UnderContract as [Under Contract], WarrantyEnd AS [Warranty End], " +
	    			"BarCodeId AS [Bar Code], RN FROM wo_equipment_list " +
	    			"WHERE [Work Order Id] = ? AND lower(specified) = 'n' AND lower(inactive) = 'n' " + 
	    			"AND ([Equipment Id] LIKE ? OR [Equipment Name] LIKE ? OR Manufacturer LIKE ? OR " +
	    			"Model LIKE ? OR [Serial Number] LIKE ? OR BarCodeId LIKE ?)", args);
	    	int[] columnType;
	    	String[] tmp;
	    	String[] tableFields = c1.getColumnNames();
	    	columnType = new int[c1.getColumnCount() - 1];
	    	if(c1.moveToFirst()){
	    		while(!c1.isAfterLast()){
	    			tmp = new String[c1.getColumnCount() - 1];
	    			for(int i=0; i<c1.getColumnCount() -1; i++)
	    				tmp[i] = c1.getString(i);
	    			// Uses the same position-indexed insertion as getData, so uid stays aligned
	    			// with the new list, which may be shorter.
	    			uid.add(c1.getPosition(), c1.getString(c1.getColumnCount() - 1));
	    			data.add(tmp);
	    			c1.moveToNext();
	    		}
	    	}
	    	c1.close();
	    	ListTableAdapter adapter = new ListTableAdapter(listActivity, tableFields, data, columnType);
	    	setListAdapter(adapter);
	}
    
    /**
     * Downloads the default PM parts and task lists for one equipment RN and stores them in
     * wo_pm_parts_list and wo_pm_tasks_list. The request and the inserts run on a new thread.
     * Dialog changes are posted with runOnUiThread, and each handled exit path cancels the
     * progress dialog.
     */
    private void createPMData(final String equipRn){
		//execute the WO PMParts and PMTasks webservice requests
		//and populate the PMParts and PMTasks tables accordingly
		final ProgressDialog dialog = ProgressDialog.show(EquipmentUnspecified.this, "Please Wait", "Retrieving PM tasks and PM parts...", true);
		new Thread() {
			@Override
			public void run() {
    			String response;
    			String dbxURL = TechAnywhereDroid.getDBXchangePath(EquipmentUnspecified.this);
    			String pmTaskRn = "", pmPartRn = "";
    			String[] args = { currentWOId, equipRn };
    		    // The list ids come from the equipment's own row on this work order. If that row
    		    // is missing, the activity finishes without fetching anything.
    		    Cursor c1 = TechAnywhereDroid.getDatabase(EquipmentUnspecified.this).rawQuery("SELECT DefaultTaskList, DefaultPartList FROM wo_equipment_list " +
    		    		"WHERE [Work Order Id] = ? AND RN = ?", args);
    		    if(c1.moveToFirst()){
    		    	pmTaskRn = c1.getString(0);
    		    	pmPartRn = c1.getString(1);
    		    }
    		    else{
    		    	//can't find appropriate PM task or part rn for selected equipment
    		    	c1.close();
    		    	runOnUiThread(new Runnable() {
								@Override
	    				public void run() {
								dialog.cancel();
	    	      			}
	    	      		});
    		    	finishActivity(equipRn);
    		    	return;
    		    }
    		    c1.close();
				try {
					JSONObject pmTaskRnObj = new JSONObject();
					pmTaskRnObj.put("pm_task_rn", pmTaskRn);
					JSONObject pmPartRnObj = new JSONObject();
					pmPartRnObj.put("pm_part_rn", pmPartRn);
					// A list id of "0" is not requested, so only the other query is sent. When
					// neither id is "0", both queries go in one request, parts first.
					// specifyEquipment does not offer this step when both ids are "0".
					if (pmTaskRn.equals("0")){
						response = dbxchangeRequests.sendMultipleRunQueriesRequest(
								new String[] {"retrieve_equipment_pm_part"},
	    							new JSONObject[] {pmPartRnObj}, false, dbxURL);
					}
					else if (pmPartRn.equals("0")){
						response = dbxchangeRequests.sendMultipleRunQueriesRequest(
								new String[] {"retrieve_equipment_pm_task"},
	    							new JSONObject[] {pmTaskRnObj}, false, dbxURL);
					}
					else {
						response = dbxchangeRequests.sendMultipleRunQueriesRequest(
				    		new String[] {"retrieve_equipment_pm_part", "retrieve_equipment_pm_task"},
				    		new JSONObject[] {pmPartRnObj, pmTaskRnObj}, false, dbxURL);
					}
				} catch (JSONException e) {
					// Any failure while building or sending the request goes to the retry dialog
					// and ends this thread.
					e.printStackTrace();
					//send error dialog to user with option to retry or stop and fix situation
					buildPMTaskSendError(dialog);
					return;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					//send error dialog to user with option to retry or stop and fix situation
					buildPMTaskSendError(dialog);
					return;
				} catch (Exception e) {
					e.printStackTrace();
					//send error dialog to user with option to retry or stop and fix situation
					buildPMTaskSendError(dialog);
					return;
				}
	    		//report progress back to user
    		    runOnUiThread(new Runnable() {
	      			@Override
					public void run() {
	          			dialog.setMessage("Processing PM tasks and PM parts...");
	      			}
	      		});
    		    JSONArray equipPMParts;
    		    JSONArray pmParts;
    		    JSONArray currentPMPart;
    		    JSONArray equipPMTasks;
    		    JSONArray pmTasks;
    		    JSONArray currentPMTask;
    		    
    		    JSONArray valuesArray;
    		
    		    //process the responses of the web service in the SQLite DB
   				try{
				  	// The response is read as each query's rows nested under with.run_queries and
				  	// keyed by query name. A query that is absent or null there is skipped.
				  	JSONObject result = new JSONObject(response); 
					JSONObject jsonResultsResultRunQueries = result.getJSONObject("with").getJSONObject("run_queries");
					String equipId = "";
					args = new String[] { equipRn };
					// The PM rows are stored against the displayed Equipment Id rather than the
					// RN, so that id is looked up first. If no row matches, equipId stays empty.
					c1 = TechAnywhereDroid.getDatabase(EquipmentUnspecified.this).rawQuery("SELECT [Equipment Id] FROM wo_equipment_list WHERE RN = ?", args);
    				if (c1.moveToFirst()){
    					equipId = c1.getString(0);
    				}
    				
					//insert equipment PM parts list
					if (jsonResultsResultRunQueries.isNull("retrieve_equipment_pm_part") == false){
						equipPMParts = jsonResultsResultRunQueries.getJSONArray("retrieve_equipment_pm_part");
						pmParts = new JSONArray();
						for (int j = 0; j < equipPMParts.length(); j++) {
							currentPMPart = equipPMParts.getJSONArray(j);
   							valuesArray = new JSONArray();
    						// Each returned part row is reordered into the table's column order:
    						// work order, equipment id, element 1, element 0, elements 2 and 3,
    						// then "n". For example, a row [a, b, c, d] is stored as WO, equipId,
    						// b, a, c, d, n.
    						valuesArray.put(currentWOId).put(equipId).put(currentPMPart.getString(1)).put(currentPMPart.getString(0))
							.put(currentPMPart.getString(2)).put(currentPMPart.getString(3)).put("n");
    						pmParts.put(valuesArray);
						}
						SQLiteConnection.buildSpecialInsertSQL(TechAnywhereDroid.getDatabase(EquipmentUnspecified.this), "wo_pm_parts_list", null, pmParts);
					}
    				
					//insert equipment PM tasks list
					if (jsonResultsResultRunQueries.isNull("retrieve_equipment_pm_task") == false){
						equipPMTasks = jsonResultsResultRunQueries.getJSONArray("retrieve_equipment_pm_task");
						pmTasks = new JSONArray();
						for (int j = 0; j < equipPMTasks.length(); j++) {
							currentPMTask = equipPMTasks.getJSONArray(j);
   							valuesArray = new JSONArray();
    						// Task rows keep their element order: [a, b] is stored as WO, equipId,
    						// a, b, n.
    						valuesArray.put(currentWOId).put(equipId).put(currentPMTask.getString(0)).put(currentPMTask.getString(1)).put("n");
    						pmTasks.put(valuesArray);
						}
						SQLiteConnection.buildSpecialInsertSQL(TechAnywhereDroid.getDatabase(EquipmentUnspecified.this), "wo_pm_tasks_list", null, pmTasks);
					}
				}catch(JSONException je){
					//send error dialog to user with option to retry or stop and fix situation
					je.printStackTrace();
					// A response that cannot be read offers to retry the whole download or to
					// finish without PM data. Both choices use currentEquipRn, which was set when
					// the technician accepted the PM prompt.
					runOnUiThread(new Runnable() {
			      			@Override
							public void run() {
								new AlertDialog.Builder(EquipmentUnspecified.this)
		    			        .setIconAttribute(android.R.attr.alertDialogIcon)
		    			        .setTitle("Error")
		    			        .setMessage("An error occurred while processing request for PM parts and tasks. Would you like to retry?")
		    			        .setPositiveButton("YES", new DialogInterface.OnClickListener()
		    			        {
		    			            @Override
									public void onClick(@SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int which)
		    			            {
		    			            	createPMData(currentEquipRn);	
		    			            }
		    			        })
		    			        .setNegativeButton("NO", new DialogInterface.OnClickListener()
		    			        {
		    			            @Override
									public void onClick(@SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int which)
		    			            {
		    			            	finishActivity(currentEquipRn);
		    			            }
		    			        })
		    			        .setCancelable(false)
		    			        .show();
	    			        	dialog.cancel();
		    			      }
			      		});
					c1.close();
					return;
				}
				c1.close();
				runOnUiThread(new Runnable() {
	      			@Override
					public void run() {
						dialog.cancel();
	      			}
	      		});
    			// On success the RN is returned as an added equipment and this screen closes.
    			finishActivity(equipRn);
			}
    	}.start();
    }
    
    /**
     * Shows the send-failure choice from any thread by posting it to the UI thread. YES restarts
     * createPMData for currentEquipRn. NO returns the equipment as added, without PM data.
     */
    private void buildPMTaskSendError(final ProgressDialog dialog){
	    	//send error dialog to user with option to retry or stop and fix situation
	    	runOnUiThread(new Runnable() {
  			@Override
			public void run() {
				new AlertDialog.Builder(EquipmentUnspecified.this)
		        .setIconAttribute(android.R.attr.alertDialogIcon)
		        .setTitle("Error")
		        .setMessage("An error occurred while sending request for PM parts and tasks. Would you like to retry?")
		        .setPositiveButton("YES", new DialogInterface.OnClickListener()
		        {
		            @Override
					public void onClick(@SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int which)
		            {
		            	createPMData(currentEquipRn);	
		            }
		        })
		        .setNegativeButton("NO", new DialogInterface.OnClickListener()
		        {
		            @Override
					public void onClick(@SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int which)
		            {
		            	finishActivity(currentEquipRn);
		            }
		        })
		        .setCancelable(false)
		        .show();
	        	dialog.cancel();
	        }
	    });
    }
    	
    /**
     * The common exit after an equipment has been marked. It sends the RN back in the extra
     * "equipRN" with Equipment.EQUIPMENT_ADDED and closes the activity.
     */
    private void finishActivity(String equipRn){
    	Intent intent = new Intent();
    	intent.putExtra("equipRN", equipRn);
    	setResult(Equipment.EQUIPMENT_ADDED, intent);
    	finish();
    }
    
    /**
     * Marks the equipment as specified on this work order and tells the technician the outcome.
     * Metrics are built first, and a JSON failure there only shows a toast. Any exception from the
     * update, the PM check or the warranty check shows an error dialog and returns without
     * finishing, even though the UPDATE may already have run.
     */
    private void specifyEquipment(final String equipRn, final String equipIdString, boolean addPMData){        	

    	try {
			Equipment.buildMetrics(EquipmentUnspecified.this, currentWOTechRn, equipRn, equipIdString, currentWOId);
		} catch (JSONException jsone) {
			Toast.makeText(EquipmentUnspecified.this, "Error in attempting to build Metrics", Toast.LENGTH_SHORT).show();
		}
    	
		int equipment_under_warranty = 0;
		String query, note = "";
        try{
			String[] args = { currentWOId, equipRn };
	        // Setting Specified to 'y' drops the row from this screen's queries, which select only
	        // 'n'.
	        TechAnywhereDroid.getDatabase(EquipmentUnspecified.this).execSQL("UPDATE wo_equipment_list SET Specified = 'y', Transmitted = 'n' WHERE [Work Order Id] = ? AND RN = ?", args);
	        if (addPMData){
	        	
	        	//check to make sure we have at least a PM task or
				  	//a PM part to retrieve
				  	String pmTaskRn = "", pmPartRn = "";
				    
				    // Reuses args, so the same work order and RN select the default list ids.
				    Cursor c1 = TechAnywhereDroid.getDatabase(EquipmentUnspecified.this).rawQuery("SELECT DefaultTaskList, DefaultPartList FROM wo_equipment_list " +
				    		"WHERE [Work Order Id] = ? AND RN = ?", args);
				    if(c1.moveToFirst()){
				    	pmTaskRn = c1.getString(0);
				    	pmPartRn = c1.getString(1);
				    }
				    // The PM prompt is dropped only when both ids are "0". If the row is missing,
				    // both stay empty and the prompt is still offered.
				    if ((pmTaskRn.equals("0")) && (pmPartRn.equals("0")))
				    	addPMData = false;
				    c1.close();
	        }
	        
	        //check if equipment is still under warranty
			query = "SELECT WarrantyEnd FROM wo_equipment_list WHERE [Work Order Id] = ? AND RN = ?";
			Cursor c1 = TechAnywhereDroid.getDatabase(EquipmentUnspecified.this).rawQuery(query, args);
	        try {
	        if (c1.moveToFirst()){
	        	//calculate time left on warranty
	        	String endDateString = c1.getString(0).trim();
	        	if (endDateString.trim().equals("") == false){
	        		Calendar c = Calendar.getInstance(Locale.getDefault());
	        		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
	        		Date endDate = formatter.parse(endDateString);
	        		// Formatting today and parsing it back drops the time of day, so both dates
	        		// hold midnight and are compared by day only.
	        		String todaysDate = formatter.format(c.getTime());
	        		Date today = formatter.parse(todaysDate);
	        		// An end date equal to today is not before today, so it still counts as under
	        		// warranty. A value whose start cannot be parsed as yyyy-MM-dd throws a
	        		// ParseException into the error dialog.
	        		if (endDate.before(today)){
	    				//equipment warranty date has expired
	    			}
	        		else{
	    				//equipment is still under warranty
	        			equipment_under_warranty = 1;
	    			}
	        	}
	        }
	        } finally {
	        	c1.close();
	        }
    			
        }
        catch (Exception ex){
        	new AlertDialog.Builder(EquipmentUnspecified.this)
			.setIconAttribute(android.R.attr.alertDialogIcon)
			.setTitle("Error")
			.setMessage("There was an error adding the equipment. Please try again or contact technical support.")
			.setNeutralButton("OK", null)
			.setCancelable(false)
			.show();
			return;
        }
        // The warranty note is added to both the PM prompt and the plain success message.
        if(equipment_under_warranty != 0)
        	note = " Equipment is under warranty.";
        String successMsg = "The equipment was added successfully." + note;
    	if (addPMData){
			new AlertDialog.Builder(EquipmentUnspecified.this)
	        .setIconAttribute(android.R.attr.alertDialogIcon)
	        .setTitle("Please Confirm")
	        .setMessage(successMsg + "\n\nWould you like to add the default PM tasks and PM parts for the specified equipment now?")
	        .setPositiveButton("YES", new DialogInterface.OnClickListener()
	        {
	            @Override
				public void onClick(@SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int which)
	            {	    		            	
					// Set before either branch, because the login path returns only through
					// onActivityResult, which reads currentEquipRn.
					currentEquipRn = equipRn;
	    			// When TechnicianPassword is null, the technician is sent to Login first, with
	    			// request code 9.
	    			if (TechAnywhereDroid.TechnicianPassword == null){
	    				//log in first; the PM data is created in onActivityResult
	    				Intent intent = new Intent(listActivity, Login.class);
	    		    	    startActivityForResult(intent, 9);
	    			}
	    			else
	    				createPMData(equipRn);
	            }
	        })
	        .setNegativeButton("NO", new DialogInterface.OnClickListener()
	        {
	            @Override
				public void onClick(@SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int which)
	            {
	            	// Declining PM data still returns the equipment as added.
	            	finishActivity(equipRn);
	            }
	        })
	        .setCancelable(false)
	        .show();
		}
        else{
    		// Without the PM option, OK is the only way out and it returns the equipment as added.
    		new AlertDialog.Builder(EquipmentUnspecified.this)
	        .setIconAttribute(android.R.attr.alertDialogIcon)
	        .setTitle("Success")
	        .setMessage(successMsg)
	        .setNeutralButton("OK", new DialogInterface.OnClickListener()
	        {
	           @Override
			public void onClick(@SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int which)
	           {
	        	   finishActivity(equipRn);
	           }
	           }).setCancelable(false).show();
        }
    }
    
    /**
     * Reloads only in afterTextChanged, so each edit runs one filtered query, including a scanned
     * code placed in the box. The other two callbacks are empty.
     */
    private final TextWatcher filterTextWatcher = new TextWatcher() {

	    @Override
	    public void beforeTextChanged(@SuppressWarnings("unused") CharSequence s, @SuppressWarnings("unused") int start, @SuppressWarnings("unused") int count, @SuppressWarnings("unused") int after) {
	        
	    }

	    @Override
	    public void onTextChanged(@SuppressWarnings("unused") CharSequence s, @SuppressWarnings("unused") int start, @SuppressWarnings("unused") int before, @SuppressWarnings("unused") int count) {
	        
	    }

	    @Override
	    public void afterTextChanged(@SuppressWarnings("unused") Editable s) {
	    	getFilteredData();
	    }

	};



}
