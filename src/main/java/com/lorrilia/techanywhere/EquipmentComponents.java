/*
 * Lists the components of one piece of equipment, fetched from the server, and shows the full
 * details of a component when its row is tapped. onCreate reads the work order and equipment ids
 * and caches a color and pixel sizes for the detail rows. It then either starts Login with request
 * code 1 or calls retrieveResults straight away. retrieveResults works on a background thread: it
 * looks up the site id locally, sends a retrieve_equipment_components query, stores the parsed
 * array in components, and posts buildScreen or a dialog to the UI thread. Error dialogs offer a
 * retry that calls retrieveResults again, and onActivityResult resumes after login.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EquipmentComponents extends BaseListActivity {
	private String workOrderId, equipmentId;
	/**
	 * Written on the background thread in retrieveResults before buildScreen is posted, then read
	 * on the UI thread by buildScreen and by the item click handler.
	 */
	private JSONArray components;
	/**
	 * Pixel sizes for 3 dp and 5 dp, computed once in onCreate and used as padding in
	 * buildTableRow.
	 */
	private int secondaryColor, threeDip, fiveDip;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        workOrderId = extras.getString("wo_id");
        equipmentId = extras.getString("equip_id");
        
        this.setTitle("Equipment Components for Equip Id: " + equipmentId);
        secondaryColor = TechAnywhereDroid.getSecondaryColor(this);
        threeDip = (int)TechAnywhereDroid.dipToPixels(this, 3);
        fiveDip = (int)TechAnywhereDroid.dipToPixels(this, 5);
        
        // A null password sends the user to Login first; onActivityResult then decides whether to
        // load the list.
        if(TechAnywhereDroid.TechnicianPassword == null)
			startActivityForResult(new Intent(EquipmentComponents.this, Login.class), 1);
		else
			retrieveResults();
	}
	
	private void retrieveResults() {
		final ProgressDialog dialog = ProgressDialog.show(this, "Please Wait", "Retrieving component list for equipment..", true);
		new Thread() {
			public void run() {
				// Reads the local database on the background thread; if the work order is not
				// found, siteId is an empty string and the request is still sent.
				Cursor woCursor = TechAnywhereDroid.getDatabase(EquipmentComponents.this).rawQuery("SELECT SiteId FROM wo_list WHERE [Work Order Id] = ?", new String[] {workOrderId});
				String siteId;
				if(woCursor.moveToFirst())
					siteId = woCursor.getString(0);
				else
					siteId = "";
				woCursor.close();
				
				final String queryResult;
				try {
					String[] queryNames = {"retrieve_equipment_components"};
					JSONObject params = new JSONObject();
					params.put("clntste_id", siteId);
					params.put("clntsteeqpmnt_id", equipmentId);
					JSONObject[] queryParams = {params};
					
					// Blocking network call, which is why this method runs off the UI thread.
					queryResult = dbxchangeRequests.sendMultipleRunQueriesRequest(queryNames, queryParams, false, TechAnywhereDroid.getDBXchangePath(EquipmentComponents.this));
					
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					buildSendErrorDialog(dialog);
					return;
				} catch (JSONException e) {
					e.printStackTrace();
					buildSendErrorDialog(dialog);
					return;
				} catch (Exception e) {
					e.printStackTrace();
					buildSendErrorDialog(dialog);
					return;
				}
				
				try {
					JSONObject queryResults = new JSONObject(queryResult);
					// The expected shape is
					// {"with":{"run_queries":{"retrieve_equipment_components":[[...],...]}}}.
					components = queryResults.getJSONObject("with").getJSONObject("run_queries").getJSONArray("retrieve_equipment_components");
				} catch (JSONException e) {
					e.printStackTrace();
					buildProcessErrorDialog(dialog);
					return;
				}
				
				// An empty list shows an info dialog that closes the screen, instead of showing an
				// empty table.
				if(components.length() == 0) {
					EquipmentComponents.this.runOnUiThread(new Runnable() {public void run() {
						new AlertDialog.Builder(EquipmentComponents.this).setIconAttribute(android.R.attr.alertDialogIcon).setTitle("Info")
										.setMessage("No components found for equipment.")
										.setNeutralButton("OK", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												EquipmentComponents.this.finish();
											}
									}).setCancelable(false).show();
						dialog.cancel();
					}});
				} else {
					EquipmentComponents.this.runOnUiThread(new Runnable(){ public void run() {
						buildScreen(dialog);
					}});
				}
			}
		}.start();
	}
	
	/**
	 * Called from the background thread, so the dialog is built inside runOnUiThread; YES starts a
	 * full new retrieveResults with its own progress dialog.
	 */
	private void buildSendErrorDialog(final ProgressDialog dialog) {
		EquipmentComponents.this.runOnUiThread(new Runnable() {public void run() {
			new AlertDialog.Builder(EquipmentComponents.this).setIconAttribute(android.R.attr.alertDialogIcon).setTitle("Error")
							.setMessage("An error occurred while sending request for equipment's component list. Would you like to retry?")
							.setPositiveButton("YES", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									retrieveResults();
								}
							}).setNegativeButton("NO", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									EquipmentComponents.this.finish();
								}
							}).setCancelable(false).show();
			dialog.cancel();
		}});
	}
	
	/**
	 * Used both from the background thread and from buildScreen on the UI thread; posting through
	 * runOnUiThread covers both cases.
	 */
	private void buildProcessErrorDialog(final ProgressDialog dialog) {
		EquipmentComponents.this.runOnUiThread(new Runnable() {public void run() {
			new AlertDialog.Builder(EquipmentComponents.this).setIconAttribute(android.R.attr.alertDialogIcon).setTitle("Error")
							.setMessage("An error occurred while processing request for equipment's component list. Would you like to retry?")
							.setPositiveButton("YES", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									retrieveResults();
								}
							}).setNegativeButton("NO", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									EquipmentComponents.this.finish();
								}
							}).setCancelable(false).show();
			dialog.cancel();
		}});
	}
	
	/**
	 * Builds the four-column list from indexes 1 to 4 of each component; index 0 and indexes 5 to
	 * 12 appear only in the detail dialog.
	 */
	private void buildScreen(final ProgressDialog dialog) {
		List<String[]> tableData = new LinkedList<String []>();
		try {
			for(int i = 0; i < components.length(); i++) {
				JSONArray component = components.getJSONArray(i);
				String inventoryId = component.getString(1);
				String name = component.getString(2);
				String manufacturer = component.getString(3);
				String model = component.getString(4);
				tableData.add(new String[] {inventoryId, name, manufacturer, model});
			}
		} catch (JSONException e) {
			e.printStackTrace();
			buildProcessErrorDialog(dialog);
			// Returns after the error dialog has cancelled the progress dialog, so the list is
			// never set up.
			return;
		}
		String[] tableHeaders = {"Inventory Id", "Name", "Manufacturer", "Model"};
		setListAdapter(new ListTableAdapter(this, tableHeaders, tableData, new int[] {0, 0, 0, 0}));
		ListView list = getListView();
		
		int barColor = TechAnywhereDroid.getTopBarColor(this);
		int[] colors = new int[] {barColor, barColor, barColor};
		list.setDivider(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors));
		
		list.setDividerHeight(1);
		list.setTextFilterEnabled(true);
		list.setFastScrollEnabled(true);
		list.setScrollingCacheEnabled(false);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				LinearLayout.LayoutParams matchParent = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				LinearLayout dialogLayout = new LinearLayout(EquipmentComponents.this);
				dialogLayout.setPadding(10, 10, 10, 10);
				
				TableLayout.LayoutParams rowLayout = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
				TableLayout table = new TableLayout(EquipmentComponents.this);
				table.setColumnStretchable(1, true);
				try {
					// The click position indexes components directly, so it relies on the list
					// rows being in the same order as the array.
					JSONArray componentDetails = components.getJSONArray(position);
					
					table.addView(buildTableRow(new String[]{"Quantity", componentDetails.getString(0)}), rowLayout);
					table.addView(buildTableRow(new String[]{"Inventory ID", componentDetails.getString(1)}), rowLayout);
					table.addView(buildTableRow(new String[]{"Name", componentDetails.getString(2)}), rowLayout);
					table.addView(buildTableRow(new String[]{"Manufacturer", componentDetails.getString(3)}), rowLayout);
					table.addView(buildTableRow(new String[]{"Model", componentDetails.getString(4)}), rowLayout);
					table.addView(buildTableRow(new String[]{"Serial Number", componentDetails.getString(5)}), rowLayout);
					table.addView(buildTableRow(new String[]{"Size", componentDetails.getString(6)}), rowLayout);
					table.addView(buildTableRow(new String[]{"Installed Date", componentDetails.getString(7)}));
					// Each warranty row joins a start and an end value, so "x" and "y" display as
					// "x - y".
					table.addView(buildTableRow(new String[]{"Warranty 1 Range", componentDetails.getString(8) + " - " + componentDetails.getString(9)}), rowLayout);
					table.addView(buildTableRow(new String[]{"Warranty 2 Range", componentDetails.getString(10) + " - " + componentDetails.getString(11)}), rowLayout);
					table.addView(buildTableRow(new String[]{"Notes", componentDetails.getString(12)}), rowLayout);
				} catch (JSONException e) {
					// If any of the thirteen fields is missing, the tap does nothing and no dialog
					// is shown.
					return;
				}
				
				dialogLayout.addView(table, matchParent);
				
				new AlertDialog.Builder(EquipmentComponents.this).setIconAttribute(android.R.attr.alertDialogIcon).setTitle("Component Details")
								.setView(dialogLayout).setCancelable(false).setNeutralButton("OK", null).show();
			}
		});
		
		// The progress dialog is cancelled only after the adapter and click listener are in place.
		EquipmentComponents.this.runOnUiThread(new Runnable(){ public void run() {dialog.cancel();}});
	}
	
	/**
	 * Builds one detail row. The first cell is the label, padded by 3 dp vertically and 10 dp on
	 * the right. Each later cell uses the secondary color and a width of 0, so the stretchable
	 * column 1 set in the click handler takes up the remaining width.
	 */
	private TableRow buildTableRow(String[] data) {
		TableRow newRow = new TableRow(this);
		for(int i = 0; i < data.length; i++) {
			TableRow.LayoutParams wrapContent = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
			TextView newView = new TextView(this);
			newView.setText(data[i]);
			
			if(i == 0)
				newView.setPadding(0, threeDip, 2 * fiveDip, threeDip);
			else {
				newView.setTextColor(secondaryColor);
				newView.setWidth(0);
			}
			
			newRow.addView(newView, wrapContent);
		}
		
		return newRow;
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
       	// Saves the static technician id and configs, which onRestoreInstanceState puts back if
       	// the process was recreated.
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
            // Returns homeResult so the caller can react to the home menu item.
            setResult(TechAnywhereDroid.homeResult);
            finish(); 
            return true;
        default:
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 1, the Login started in onCreate, is handled; a result code of 1 loads
		// the list and any other result closes the screen.
		switch(requestCode) {
			case 1:
				if(resultCode == 1)
					retrieveResults();
				else
					finish();
		}
	}

}
