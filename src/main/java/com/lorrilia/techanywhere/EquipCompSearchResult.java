/*
 * Shows the result of an equipment-component search as a table and lets the technician add one
 * row's equipment to the current work order. onCreate reads the work order id, the technician RN
 * and the search parameters from the intent extras, then hands the query results JSON to
 * setupEquipCompSearchResult. That method fills the table and keeps equipmentRNs and equipmentIds
 * parallel to its rows, so a clicked position maps back to both lists. If parsing fails,
 * retryRequest re-runs the search on a background thread with the saved parameters and passes the
 * reply back to setupEquipCompSearchResult on the UI thread. Adding a row marks it in
 * wo_equipment_list through specifyEquipment, which reports failure through the specifyFailed
 * field, and then calls Equipment.buildMetrics.
 */
package com.lorrilia.techanywhere;

import android.app.AlertDialog;
import android.app.ProgressDialog;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EquipCompSearchResult extends BaseListActivity {
	/**
	 * Hidden first column of each result row, one entry per table row in the same order, used to
	 * look up the clicked row's RN.
	 */
	private final ArrayList<String> equipmentRNs = new ArrayList<String>();
	/**
	 * Second column of each result row (also shown as "Equipment Id"), kept parallel to
	 * equipmentRNs for the confirmation message and for buildMetrics.
	 */
	private final ArrayList<String> equipmentIds = new ArrayList<String>();
	private String currentWOId, currentWOTechRn;
	/**
	 * Set by specifyEquipment so the click handler can tell whether the database update threw.
	 */
	private boolean specifyFailed;
	
	/**
	 * Defaults to empty strings, so a retry still sends a request when the params JSON is missing
	 * a key; fields read before the failing key keep their parsed values.
	 */
	private String siteId = "", desc = "", model = "", serialNumber = "", manufacturer = "", inventoryItemId = "";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The params are kept only so retryRequest can resend the same search.
        Bundle extras = getIntent().getExtras();
        currentWOTechRn = extras.getString("wo_tech_rn");
        currentWOId = extras.getString("wo_id");
        
        try {
        	JSONObject params = new JSONObject(extras.getString("dbxchangeParams"));
        	siteId = params.getString("siteId");
        	desc = params.getString("desc");
        	model = params.getString("model");
        	serialNumber = params.getString("serialNumber");
        	manufacturer = params.getString("manufacturer");
        	inventoryItemId = params.getString("inventoryItemId");
        }
        catch (Exception ex) {
        	ex.printStackTrace();
        }
        
        setupEquipCompSearchResult(extras.getString("queryResults"));
	}
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
       	// The technician id and configs live in static fields on TechAnywhereDroid, so they are
       	// saved here and put back in onRestoreInstanceState if the process was recreated.
       	outState.putString("TechId", TechAnywhereDroid.TechnicianId);
    	outState.putString("configs", TechAnywhereDroid.configs.toString());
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
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
			case R.id.aedhome:
				// Returns homeResult instead of a normal result so the caller can react to the
				// home menu item.
				setResult(TechAnywhereDroid.homeResult);
				finish(); 
				return true;
			default:
				
        }
        return super.onOptionsItemSelected(item);
    }
    
    private void setupEquipCompSearchResult(String queryResults) {
    	JSONArray searchResults;
    	try {
    		// The expected shape is
    		// {"with":{"run_queries":{"equipment_component_search":[[...],...]}}}, with one inner
    		// array per result row.
    		JSONObject withResults = new JSONObject(queryResults).getJSONObject("with");
    		// An array in place of the run_queries object means the server response is malformed
    		if (withResults.get("run_queries").getClass() == JSONArray.class) {
    			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
    			dialog.setTitle("Error").setIconAttribute(android.R.attr.alertDialogIcon)
    				  .setMessage("There was an error in the server response. Please contact technical support with this error.")
    				  .setNeutralButton("OK", new DialogInterface.OnClickListener() {
    					  public void onClick(DialogInterface dialog, int which) {
    						  EquipCompSearchResult.this.finish();
    					  }
    				  }).setCancelable(false).show();
    			return;
    		}
    		searchResults = withResults.getJSONObject("run_queries").getJSONArray("equipment_component_search");
    	}
    	catch (JSONException ex) {
    		ex.printStackTrace();
    		
    		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        	dialog.setTitle("Error").setIconAttribute(android.R.attr.alertDialogIcon)
        		  .setMessage("There was an error processing the server response. Would you like to try again?")
        		  .setPositiveButton("YES", new DialogInterface.OnClickListener() {
        			  public void onClick(DialogInterface dialog, int which) {
        				  retryRequest();
        			  }
        		  }).setNegativeButton("NO", new DialogInterface.OnClickListener() {
        			  public void onClick(DialogInterface dialog, int which) {
        				  EquipCompSearchResult.this.finish();
        			  }
        		  }).setCancelable(false).show();
    		return;
    	}
    	
    	String[] tableHeaders = {"Equipment Id", "Equipment Name", "Component Name", "Component Manufacturer", "Component Model", "Component Serial", "Component Installed", "Warranty End"};
    	// One entry per header, in the same order, passed unchanged to ListTableAdapter.
    	int[] colSpan = {16, 16, 0, 0, 0, 0, 0, 0};
    	List<String[]> tableData = new LinkedList<String[]>();
    	try {
			// An empty result closes the screen once OK is pressed, so the item click handler is
			// never installed.
			if (searchResults.length() == 0) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setTitle("Info").setIconAttribute(android.R.attr.alertDialogIcon)
					  .setMessage("No results found.")
					  .setNeutralButton("OK", new DialogInterface.OnClickListener() {
					      public void onClick(DialogInterface dialog, int which) {
					    	  EquipCompSearchResult.this.finish();
					      }
					  }).setCancelable(false).show();
				return;
			}
    		// Cleared because a retry calls this method again, and stale entries would break the
    		// match between list positions and row indexes.
    		equipmentRNs.clear();
    		equipmentIds.clear();
    		for (int i = 0; i < searchResults.length(); i++) {
    			JSONArray componentDetails = searchResults.getJSONArray(i);
    			// The row drops index 0, the RN, so it is one shorter than the source array; for
    			// example, 9 source values give the RN plus 8 cells, one for each header.
    			String[] rowData = new String[componentDetails.length() - 1];
    			for (int j = 0; j < componentDetails.length(); j++) {
    				if (j == 0)
    					equipmentRNs.add(componentDetails.getString(j));
    				else
    					rowData[j - 1] = componentDetails.getString(j);
    				// Index 1 goes into both the visible row and equipmentIds.
    				if (j == 1)
    					equipmentIds.add(componentDetails.getString(j));
    				
    			}
    			tableData.add(rowData);
    		}
    	}
    	catch (JSONException ex) {
    		ex.printStackTrace();
    		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        	dialog.setTitle("Error").setIconAttribute(android.R.attr.alertDialogIcon)
        		  .setMessage("There was an error processing the server response. Would you like to try again?")
        		  .setPositiveButton("YES", new DialogInterface.OnClickListener() {
        			  public void onClick(DialogInterface dialog, int which) {
        				  retryRequest();
        			  }
        		  }).setNegativeButton("NO", new DialogInterface.OnClickListener() {
        			  public void onClick(DialogInterface dialog, int which) {
        				  EquipCompSearchResult.this.finish();
        			  }
        		  }).setCancelable(false).show();
    		return;
    	}

    	this.setTitle("Filtering Equipment Components Result");
    	
    	ListTableAdapter adapter = new ListTableAdapter(this, tableHeaders, tableData, colSpan);
    	setListAdapter(adapter);

    	final ListView listView = getListView();
    	int barColor = TechAnywhereDroid.getTopBarColor(this);
    	int colors[] = {barColor, barColor, barColor};
    	GradientDrawable divider = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
    	listView.setDivider(divider);
    	listView.setDividerHeight(1);
    	listView.setScrollingCacheEnabled(false);
    	listView.setTextFilterEnabled(true);
    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    	      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	    	  // The click position is used directly as an index into the parallel lists filled
    	    	  // above.
    	    	  final String equipRN = equipmentRNs.get(position);
    	    	  final String equipId = equipmentIds.get(position);
    	    	  
    	    	  AlertDialog.Builder dialog = new AlertDialog.Builder(EquipCompSearchResult.this);
    	    	  dialog.setTitle("Confirm").setIconAttribute(android.R.attr.alertDialogIcon)
    	    	  	  .setMessage("Do you wish to add equipment: " + equipId)
    	    	  	  .setPositiveButton("YES", new DialogInterface.OnClickListener() {
    	    	  		  public void onClick(DialogInterface dialog, int which) {
    	    	  			  String[] params = {equipRN, currentWOId};
    	    	  			  // Checks whether this equipment is already specified on the work
    	    	  			  // order before updating anything.
    	    	  			  Cursor specifiedCheck = TechAnywhereDroid.getDatabase(EquipCompSearchResult.this).rawQuery("SELECT Specified FROM wo_equipment_list WHERE RN = ? AND [Work Order Id] = ?", params);
    	    	  	    	  // If there is no matching row, or Specified is not "y", the code
    	    	  	    	  // falls through to the update below.
    	    	  	    	  if (specifiedCheck.moveToFirst()) {
    	    	  	    		  // Already-specified equipment skips the update and buildMetrics,
    	    	  	    		  // and returns the RN with EQUIPMENT_ADDED.
    	    	  	    		  if (specifiedCheck.getString(0).equals("y")) {
    	    		  	    		  specifiedCheck.close();
    	    		  	    		  
    	    	  	    			  AlertDialog.Builder successDialog = new AlertDialog.Builder(EquipCompSearchResult.this);
    	    	  	    			  successDialog.setIconAttribute(android.R.attr.alertDialogIcon).setTitle("Success").setMessage("The equipment was added successfully.")
    	    	  	    			  		.setNeutralButton("OK", new DialogInterface.OnClickListener() {
    	    	  	    			  			public void onClick(DialogInterface dialog, int which) {
    	    	  	    			  				Intent i = new Intent();
    	    	  	    			  				i.putExtra("equipRN", equipRN);
    	    	  	    			  				setResult(Equipment.EQUIPMENT_ADDED, i);
    	    	  	    			  				EquipCompSearchResult.this.finish();
    	    	  	    			  			}
    	    	  	    			  		}).show();
    	    		  	    		 return;
    	    	  	    		  }
    	    	  	    	  }
    	    	  			  
    	    	  	    	  // Closes the cursor on the fall-through path; the already-specified
    	    	  	    	  // branch closes it before returning.
    	    	  	    	  specifiedCheck.close();
    	    	  			  
    	    	  			  // Runs synchronously, so specifyFailed is up to date when it is
    	    	  			  // checked on the next line.
    	    	  			  specifyEquipment(equipRN);
    	    	  			  if (specifyFailed)
    	    	  				  return;
    	    	  			  
    	    	  			  // A JSONException from buildMetrics is only logged, so the success
    	    	  			  // dialog still appears.
    	    	  			  try {
							Equipment.buildMetrics(EquipCompSearchResult.this, currentWOTechRn, equipRN, equipId, currentWOId);
							} catch (JSONException e) {
								e.printStackTrace();
							}
    	    	  			  
    	    	  			  AlertDialog.Builder successDialog = new AlertDialog.Builder(EquipCompSearchResult.this);
    	    	  			  successDialog.setIconAttribute(android.R.attr.alertDialogIcon).setTitle("Success").setMessage("The equipment was added successfully.")
    	    	  			  		.setNeutralButton("OK", new DialogInterface.OnClickListener() {
    	    	  			  			public void onClick(DialogInterface dialog, int which) {
    	    	  			  				// Unlike the already-specified branch, this path
    	    	  			  				// finishes with result code 99 and no equipRN extra.
    	    	  			  				setResult(99);
    	    	  			  				EquipCompSearchResult.this.finish();
    	    	  			  			}
    	    	  			  		}).setCancelable(false).show();
    	    	  		  }
    	    	  	  }).setNegativeButton("NO", null).setCancelable(false).show();
    	      }
    	});
    }
    
    /**
     * Sends the network request off the UI thread while a progress dialog is shown.
     */
    private void retryRequest() {
		final ProgressDialog dialog = ProgressDialog.show(this, "Please Wait", "Retrying server request...");
		new Thread() {
			public void run() {
				try {
					dbxchangeRequests sender = new dbxchangeRequests(EquipCompSearchResult.this);
					// Reuses the search parameters parsed in onCreate.
					final String data = sender.getEquipmentListFromComponentSearch(siteId, desc, model, serialNumber, manufacturer, inventoryItemId);
					EquipCompSearchResult.this.runOnUiThread(new Runnable() {
						public void run() {
							EquipCompSearchResult.this.setupEquipCompSearchResult(data);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					EquipCompSearchResult.this.runOnUiThread(new Runnable() {
						public void run() {
							// Passing an empty string makes setupEquipCompSearchResult fail to
							// parse it and show the retry dialog again.
							EquipCompSearchResult.this.setupEquipCompSearchResult("");
						}});
				} finally {
					// Posted after the success or failure runnable, so the progress dialog is
					// cancelled after the results or the error dialog have been set up.
					EquipCompSearchResult.this.runOnUiThread(new Runnable() {
						public void run() {
							dialog.cancel();
						}});
				}
			}
		}.start();
	}
    
    /**
     * Marks the equipment as specified and sets Transmitted back to "n" for this work order,
     * showing an error dialog if execSQL throws.
     */
    private void specifyEquipment(String equipmentRN) {
    	specifyFailed = false;
    	try {
    		// The parameter order matches the placeholders: work order id first, then RN.
    		String[] params = {currentWOId, equipmentRN};
    		TechAnywhereDroid.getDatabase(this).execSQL("UPDATE wo_equipment_list SET Specified = 'y', Transmitted = 'n' WHERE [Work Order Id] = ? AND RN = ?", params);
    	}
    	catch (Exception ex) {
    		// Set before the dialog is shown, so the caller stops right after this method returns
    		// without building metrics.
    		specifyFailed = true;
    		new AlertDialog.Builder(this).setIconAttribute(android.R.attr.alertDialogIcon).setTitle("Error")
    									 .setMessage("There was an error adding the equipment. Please try again or contact technical support.")
    									 .setNeutralButton("OK", new DialogInterface.OnClickListener() {
    										 public void onClick(DialogInterface dialog, int which) { }
    									 }).setCancelable(false).show();
    	}
    }
}
