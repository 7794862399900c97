/*
 * Drives the screen where a technician builds one purchase order for a work order and submits it.
 * It first confirms a login, then checks the work order against local rules: it needs specified
 * equipment and may not be an overhead job. A background request then gets the next PO number, the
 * closed date, the not-to-exceed limit and, optionally, the service-compute flag. Child screens
 * stage line items in wo_po_material_list and wo_po_other_list under po_number, and this screen
 * re-reads those tables to rebuild its list, running totals and submit button. Submitting inserts
 * the wo_po_list row, copies staged items into the work order tables and starts a full sync.
 */
package com.lorrilia.techanywhere;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrilia.adapters.DBArrayAdapter;
import com.lorrilia.helpers.CustomBarParams;
import com.lorrilia.helpers.VendorMailTo;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends BaseListActivity so that getListView and setListAdapter drive the table of staged items,
 * with a header view in position 0.
 */
public class PurchaseOrders extends BaseListActivity {
	
	/**
	 * The intent extras are reused as the extras for every child screen, so each child receives
	 * the work order keys plus the PO fields written into this bundle just before launch.
	 */
	private Bundle currentBundle;
	private String currentWOId;
	private String currentWOTechRn;
	/**
	 * Holds the RN of each displayed row in display order, material rows first and then
	 * miscellaneous rows, so list position minus one indexes into it.
	 */
	private ArrayList<String> rns = new ArrayList<>();
	/**
	 * hasClicked stops a second vendor dialog from being built while one is open, and the dialog's
	 * dismiss listener resets it; creating turns false only after the PO number loads
	 * successfully.
	 */
	private boolean creating = true, hasClicked = false;
	/**
	 * Holds the number of material rows in the current list; a row index below it is a material,
	 * and any index at or above it is a miscellaneous item.
	 */
	private int startingPosition;
	/**
	 * nte_limit comes from the server, and zero means no limit. old_existing_total sums the local
	 * PO items already on this work order that are not marked ServerPO. Both are set during the
	 * load in buildScreen and are read by every later limit check.
	 */
	private BigDecimal nte_limit, old_existing_total;
	/**
	 * Kept in step with the limit calculations; while it is true, both add buttons show the
	 * exceeded message instead of opening a child screen.
	 */
	private boolean exceeded = false;
	/**
	 * Read from tech_info_list on the worker thread; it begins every generated PO number and is
	 * sent with the last-PO-number query.
	 */
	private String techPrefix = "";
	
	/**
	 * Holds the vendor lookups currently shown in vendorLV, in the same order as its positions, so
	 * a click position indexes straight into it.
	 */
	private String[] vendorValues;
	private ListView vendorLV;
	private EditText vendorFilter;
	private Dialog alertDialog;

    /**
     * Set once in buildScreen; po_number is the key that ties staged rows in the wo_po_* tables to
     * this session.
     */
    private String po_number;
    private String po_date;
    private String po_locationID;
    
    /**
     * A one-shot 500 ms timer, per the CountDownTimer constructor, that debounces the vendor
     * filter; each keystroke restarts it, and the vendor query runs only when it finishes.
     */
    private final MyCount counter = new MyCount(500, 100);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//Setup extras
		currentBundle = this.getIntent().getExtras();
		// Every local query and server request on this screen is scoped by this work order id.
		currentWOId = currentBundle.getString("wo_id");
        currentWOTechRn = currentBundle.getString("woTechRn");
		
		//Set the title info
		String siteName = currentBundle.getString("siteName");
		this.setTitle(getString(R.string.purchaseOrderTitle, currentWOId, siteName));
		
		//Set the custom Action Bar
		TechAnywhereDroid.setupCustomActionBarForActivity(this, currentWOId, new CustomBarParams(false,null));

        // Without a cached password, the login screen runs first under request code 1, and
        // onActivityResult builds the screen only if that returns 1.
        if (TechAnywhereDroid.TechnicianPassword == null) {
            Intent intent = new Intent(this, Login.class);
            this.startActivityForResult(intent, 1);
        } else {
            buildScreen();
        }
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Technician id and configs live in static fields, so they are saved here as strings and
		// restored in onRestoreInstanceState to survive the activity being recreated.
		super.onSaveInstanceState(outState);
		
		//Save config info
		outState.putString("TechId", TechAnywhereDroid.TechnicianId);
		outState.putString("configs", TechAnywhereDroid.configs.toString());
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		//Load config info
		TechAnywhereDroid.TechnicianId = savedInstanceState.getString("TechId");
		TechAnywhereDroid.restoreConfigsFromString(savedInstanceState.getString("configs"));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.homemenu, menu);
		return true;
	}
	
	/**
	 * The dialog cannot be cancelled, and its only button closes the activity, so the user cannot
	 * stay on a screen that was never built.
	 */
	private void buildNoInternetDialog() {
		new AlertDialog.Builder(this)
			.setTitle(R.string.Error)
			.setIconAttribute(android.R.attr.alertDialogIcon)
			.setMessage(R.string.NoInternetConnectivityPoMessage)
			.setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					PurchaseOrders.this.finish();
				}
			})
			.setCancelable(false)
			.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 1 is the login started from onCreate; result 1 means it succeeded, and any other
		// result ends in the no-internet dialog.
		if(requestCode == 1) {
			if(resultCode == 1) {
				buildScreen();
			} else {
				buildNoInternetDialog();
			}
		} else {
			// Result codes are checked before the request code, so a 2 that returns 18097 or
			// RESULT_OK does not refresh the screen.
			if(resultCode == TechAnywhereDroid.homeResult) {
				setResult(TechAnywhereDroid.homeResult);
				finish();
			} else if(resultCode == RESULT_OK) {
				// A RESULT_OK coming back from a child screen is reported to the user as an error
				// dialog rather than as success.
				new AlertDialog.Builder(this)
	            	.setIconAttribute(android.R.attr.alertDialogIcon)
	            	.setTitle(R.string.Error)
	            	.setMessage(R.string.NoOtherRatesInDatabase)
	            	.setNeutralButton(R.string.OK, null)
	            	.setCancelable(false)
	            	.show();
			} else if(requestCode == 2) {
		       //Rebuild screen
		       updateScreen();
			}
		}
	}
	
	/**
	 * The limit fields are refreshed first so exceeded is current; the list is rebuilt next, and
	 * the submit button state is decided last, which overrides the enable done inside
	 * buildListView.
	 */
	private void updateScreen() {
		//Update remaining limit
		updateNTELimitFields();
		
		//Rebuild list
		buildListView();
		
		//Enable or disable submit button
		findViewById(R.id.btnAddPO).setEnabled(this.isQuoteSubmittable(false));
	}
	
	private void updateNTELimitFields() {
    	// The running total is old_existing_total plus the staged material and other sums. For
    	// example, a limit of 500 with 120 existing and 80 staged shows "$200.00 / $300.00". A
    	// null SUM from an empty table adds nothing.
    	BigDecimal added_total = new BigDecimal(0);
    	String remaining_limit = "";
    	
    	Cursor materialQuery = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT SUM((Quantity*[Unit Cost])) FROM wo_po_material_list WHERE [PO#] = ?", new String[] { po_number });
	    if(materialQuery.moveToFirst() && materialQuery.getString(0) != null) 
	    	added_total = added_total.add(new BigDecimal(materialQuery.getString(0)));
	    
	    Cursor otherQuery = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT SUM((Quantity*[Unit Cost])) FROM wo_po_other_list WHERE [PO#] = ?", new String[] { po_number });
	    if(otherQuery.moveToFirst() && otherQuery.getString(0) != null) 
	    	added_total = added_total.add(new BigDecimal(otherQuery.getString(0)));
	    
	    // A zero limit means no limit, so only a dash is shown, and exceeded keeps whatever value
	    // it had before.
	    if(nte_limit.compareTo(new BigDecimal(0)) == 0) {
	    	remaining_limit = " - ";
	    } else {
	    	// The limit is exceeded only when the total is strictly above it; a total equal to the
	    	// limit still shows $0.00 remaining.
	    	if(old_existing_total.add(added_total).compareTo(nte_limit) > 0) {
	    		remaining_limit = getString(R.string.Exceeded);
	    		exceeded = true;
	    	} else {
	    		remaining_limit = "$" + nte_limit.subtract(old_existing_total).subtract(added_total).setScale(2, BigDecimal.ROUND_HALF_UP).toString();
	    		exceeded = false;
	    	}
	    }

	    ((TextView)findViewById(R.id.remainingLimit)).setText("$" + old_existing_total.add(added_total).setScale(2, BigDecimal.ROUND_HALF_UP).toString() + " / " + remaining_limit);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home item warns the user only when staged items exist, because leaving throws those
		// rows away.
		if(item.getItemId() == R.id.aedhome) {
			if(this.checkAnyMaterialorMiscAdded(false)) {
				new AlertDialog.Builder(this)
					.setIconAttribute(android.R.attr.alertDialogIcon)
					.setTitle(R.string.Confirm)
					.setMessage(R.string.LeavingPoWarningMessage)
					.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
										   		
										@Override
										public void onClick(DialogInterface dialog, int which) {
					    	
								    		// Both staged tables are cleared for this PO number
								    		// before leaving, so abandoned items do not remain
								    		// under a number that was never submitted.
								    		TechAnywhereDroid.getDatabase(PurchaseOrders.this).execSQL("DELETE FROM wo_po_material_list WHERE [PO#] = ?", new String[] { po_number });
								    		TechAnywhereDroid.getDatabase(PurchaseOrders.this).execSQL("DELETE FROM wo_po_other_list WHERE [PO#] = ?", new String[] { po_number });
								    		setResult(TechAnywhereDroid.homeResult);
								    		finish();
										}
									})
					.setNegativeButton(R.string.NO, null)
					.setCancelable(false)
					.show();
			} else {
				setResult(TechAnywhereDroid.homeResult);
				finish();
			}
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Shown when the add-material button is pressed while the selected vendor has the NoInventory
	 * flag.
	 */
	private void buildNoInventoryAllowedMessage() {
		new AlertDialog.Builder(PurchaseOrders.this)
            .setIconAttribute(android.R.attr.alertDialogIcon)
            .setTitle(R.string.Error)
            .setMessage(R.string.NotAllowedInventoryPurchasesForVendor)
            .setNeutralButton(R.string.OK, null)
            .setCancelable(false)
            .show();
	}
	
	/**
	 * Shown by both add buttons while exceeded is true, so no further items can be staged over the
	 * limit.
	 */
	private void buildExceededMessage() {
    	new AlertDialog.Builder(PurchaseOrders.this)
    	         .setIconAttribute(android.R.attr.alertDialogIcon)
    	         .setTitle(R.string.Error)
    	         .setMessage(R.string.PoNteLimitExceeded)
    	         .setNeutralButton(R.string.OK, null)
    	         .setCancelable(false)
    	         .show();
    }
	
	/**
	 * Wires the buttons, then applies the local gates (specified equipment, overhead rule,
	 * technician location). It loads vendors and starts the server request only after those pass;
	 * any failed gate finishes the activity before a PO number exists.
	 */
	private void buildScreen() {
		setContentView(R.layout.po);
		
		//Set up the listview
		getListView().addHeaderView(View.inflate(this, R.layout.po_header, null));
	
		((Button) findViewById(R.id.btnAddPOMaterial)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The vendor button's text holds the chosen vendor lookup, or the placeholder
				// label when no vendor has been picked yet.
				final String vendorLookup = ((Button) findViewById(R.id.btnVendorSelector)).getText().toString();
				// The NoInventory check comes before the limit check, so a vendor flagged this way
				// shows its own message even when the limit is also exceeded.
				if(checkNoInventoryFlag(vendorLookup)) {
					buildNoInventoryAllowedMessage();
				} else if(exceeded == true) {
					buildExceededMessage();
				} else {
					Intent intent = new Intent(PurchaseOrders.this, PurchaseOrderMaterial.class);
					// The fixed "0" stands in for material_rn on a new item, while list clicks
					// pass the real RN of the row being edited.
					currentBundle.putString("po_number", po_number);
					currentBundle.putString("po_date", po_date);
					currentBundle.putString("po_locationID", po_locationID);
					currentBundle.putString("material_rn", "0");
					intent.putExtras(currentBundle);
					// Request code 2 makes onActivityResult call updateScreen when the child
					// returns, unless a result code matched earlier.
					startActivityForResult(intent, 2);
				}
			}
		});
		
		((Button) findViewById(R.id.btnAddPOMiscellaneous)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(exceeded == true) {
					buildExceededMessage();
				} else {
					Intent intent = new Intent(PurchaseOrders.this, PurchaseOrderMisc.class);
					currentBundle.putString("po_number", po_number);
					currentBundle.putString("po_date", po_date);
					currentBundle.putString("po_locationID", po_locationID);
					currentBundle.putString("material_rn", "0");
					intent.putExtras(currentBundle);
					startActivityForResult(intent, 2);
				}	
			}
		});
		
		((Button) findViewById(R.id.btnAddPO)).setOnClickListener(new OnClickListener() {
		    
			@Override
			public void onClick(View v) {
				// Passing true makes the first failing check show its own alert before returning
				// false.
				if(isQuoteSubmittable(true)) {
					new AlertDialog.Builder(PurchaseOrders.this)
					.setIconAttribute(android.R.attr.alertDialogIcon)
					.setTitle(R.string.PleaseConfirm)
					.setMessage(R.string.ConfirmPoSubmission)
					.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
					    
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The wo_po_list row is written before the items are copied. The sync
							// starts only after all three writes, and finishing removes this
							// screen so it cannot be submitted twice.
							createPO();
							movePOMaterialsIntoWOMaterialList();
							movePOMiscIntoWOMiscList();
							Intent sync = new Intent(PurchaseOrders.this, Sync.class);
							Bundle info = new Bundle();
							info.putString("type", "full");
							sync.putExtras(info);
							startActivity(sync);
							finish();
						}
					})
					.setNegativeButton(R.string.NO, null)
					.setCancelable(false)
					.show();
				}
			}
		});
		
		((Spinner) findViewById(R.id.mailToSpinner)).setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// Picking a mail-to entry can change checkMailTo, so the submit state is
				// recomputed on every selection.
				findViewById(R.id.btnAddPO).setEnabled(isQuoteSubmittable(false));
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
			
		});
	    
	    //Need to check if there's any 'specified' equipment for this work order
	    //Get specified equipment rns with this wo_id
	    Cursor equipmentQuery = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT [Equipment Id] as [Equip/Service Id], [Equipment Name] as Name, UnderContract AS [Under Contract], WarrantyEnd AS [Warranty End], RN FROM wo_equipment_list WHERE [Work Order Id] = ? AND lower(specified) = 'y' AND lower(inactive) = 'n' ORDER BY lower([Equipment Id])", new String[] { currentWOId });
	    // A PO needs at least one active equipment row marked specified on this work order; with
	    // none, a dialog that cannot be cancelled closes the screen.
	    if(equipmentQuery.getCount() == 0) {
	    	//close screen and let user know
	    	new AlertDialog.Builder(this)
	    	         .setIconAttribute(android.R.attr.alertDialogIcon)
	    	         .setTitle(R.string.Error)
	    	         .setMessage(R.string.PoCannotBeGeneratedWithoutSpecifiedEquipment)
	    	         .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
	    	        	 public void onClick(DialogInterface dialog, int which) {
	    	        		 PurchaseOrders.this.finish();
	    	        	 }
	    	         })
	    	         .setCancelable(false)
	    	         .show().setCancelable(false);
			equipmentQuery.close();
	    	return;
	    }

		boolean configOverheadPO;
		// If configOverheadPO is missing or not a boolean, the JSON exception falls back to true,
		// which allows POs on overhead work orders.
		try {
			configOverheadPO = TechAnywhereDroid.configs.getBoolean("configOverheadPO");
		} catch (JSONException e) {
			configOverheadPO = true;
		}

		if(!configOverheadPO) {
			Cursor overheadQuery = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT Overhead FROM wo_list WHERE [Work Order Id] = ?", new String[] { currentWOId });
			// Only a trimmed, case-insensitive "y" in Overhead blocks the PO; a missing work order
			// row lets creation continue.
			if(overheadQuery.moveToFirst() && overheadQuery.getString(0).toLowerCase(Locale.getDefault()).trim().equals("y")) {
				//close screen and let user know
				new AlertDialog.Builder(this)
						.setIconAttribute(android.R.attr.alertDialogIcon)
						.setTitle(R.string.Error)
						.setMessage(R.string.NoPoForOverheadWo)
						.setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								PurchaseOrders.this.finish();
							}
						})
						.setCancelable(false)
						.show();
				overheadQuery.close();
				return;
			}
		}

		Calendar c = Calendar.getInstance(); 
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		// The PO date is today's date in yyyy-MM-dd form, taken from the device clock and shown in
		// the header.
		po_date = sdf.format(c.getTime());
		((TextView) findViewById(R.id.tvPO_date)).setText(po_date);
	    
	    // Joins the technician to a static location for the display name and the id saved on the
	    // PO. With no match the activity finishes with result code 3 and builds nothing more.
	    Cursor locationQuery = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT [Location Description], tech_location_id FROM tech_info_list, static_location_list WHERE tech_info_list.tech_location_id = static_location_list.[Location Id] AND tech_id = ?", new String[] { TechAnywhereDroid.TechnicianId });
	    if(locationQuery.moveToFirst()) {
	        ((TextView) findViewById(R.id.tvPO_locationID)).setText(locationQuery.getString(0));
	        po_locationID = locationQuery.getString(1);
	        locationQuery.close();
	    } else {
	    	setResult(3);
	    	finish();
	    	return;
	    }
	    
	    //Setup vendor data first - since that doesn't have an internet request
	    getVendorData();
	    
	    //Start loading dialog
	    final ProgressDialog progressDialog = ProgressDialog.show(this, getString(R.string.PleaseWait), getString(R.string.RetrievingNextPurchaseOrderNumberDotDotDot)); 
  		
  		// The server request runs on a worker thread. UI changes return through runOnUiThread, and
  		// the finally block closes the progress dialog on every path.
  		new Thread() {
  			@Override
		  	public void run() {
  		  		try {
  		  			//Get connection info
  		  			String connection = TechAnywhereDroid.getDBXchangePath(PurchaseOrders.this);
  		  			
  					//Fire request to get next po number
  		  			final String lastPONumberForTechRequest;
  		  			final String serviceComputeRequest;
  		  			final String closedDateRequest;
  		  			boolean onlyServiceComputePO;
  			  		
  			  		try {
						// A missing config key is treated as false, so the service-compute query
						// is then neither sent nor checked.
						onlyServiceComputePO = TechAnywhereDroid.configs.getBoolean("configOnlyServiceComputePO");
		  			} catch (Exception e) {
				  		e.printStackTrace();
				  		onlyServiceComputePO = false;
		  			}
  					
  					Cursor techInfoQuery = TechAnywhereDroid.getDatabase(PurchaseOrders.this).rawQuery("SELECT tech_prefix FROM tech_info_list WHERE tech_id = ?", new String[] { TechAnywhereDroid.TechnicianId });
  	    			// If the technician has no tech_info_list row, techPrefix keeps its initial
  	    			// value.
  	    			if(techInfoQuery.moveToFirst()) techPrefix = techInfoQuery.getString(0);
  	    			
  					JSONObject tech_info = new JSONObject();
  		  			JSONObject workorder_info_serviceCompute = new JSONObject();
  		  			JSONObject workorder_info_closedDate = new JSONObject();
  		  			JSONObject workorder_info_nteLimit = new JSONObject();
  		  			
  		  			tech_info.put("tech_prefix", techPrefix);
  		  			workorder_info_serviceCompute.put("wrkordr_id", currentWOId);
  		  			workorder_info_closedDate.put("wrkordr_id", currentWOId);
  		  			workorder_info_nteLimit.put("wrkordr_id", currentWOId);
  		  			
  		  			// The first object carries the tech prefix for the PO-number query; the other
  		  			// three each carry only the work order id.
  		  			JSONObject[] queryData = new JSONObject[] { tech_info, workorder_info_serviceCompute, workorder_info_closedDate, workorder_info_nteLimit };
  		  			
  		  			ArrayList<String> queries = new ArrayList<>();
  		  			queries.add("last_po_number");
  		  			queries.add("retrieve_wo_closed_date");
  		  			queries.add("retrieve_purchase_order_sub_nte_limit");

  		  			// The service-compute query is appended last and only when configured, so the
  		  			// request sends three or four queries.
  		  			if (onlyServiceComputePO) {
  		  				queries.add("retrieve_service_compute");
					}
  		  			
  		  			String[] queryList = new String[queries.size()];
  		  			queries.toArray(queryList);
  		  			
					String queryResultForTech = dbxchangeRequests.sendMultipleRunQueriesRequest(queryList, queryData, false, connection);
					JSONObject jobj = new JSONObject(queryResultForTech);

                    // Each query's answer is read as the first column of the first row under
                    // with.run_queries.<query name>; a missing key or an empty array throws, which
                    // lands in the JSONException handler.
                    JSONObject results = jobj.getJSONObject("with").getJSONObject("run_queries");
                    lastPONumberForTechRequest = results.getJSONArray("last_po_number").getJSONArray(0).getString(0);
                    closedDateRequest = results.getJSONArray("retrieve_wo_closed_date").getJSONArray(0).getString(0);
                    // The limit arrives as text and is parsed exactly with BigDecimal; text that
                    // is not numeric throws and ends in the processing error.
                    nte_limit = new BigDecimal(results.getJSONArray("retrieve_purchase_order_sub_nte_limit").getJSONArray(0).getString(0));

                    if(onlyServiceComputePO) {
                        serviceComputeRequest = results.getJSONArray("retrieve_service_compute").getJSONArray(0).getString(0).toLowerCase(Locale.getDefault());
                    } else {
                        // When the service-compute check is off, "y" is assumed so the check below
                        // passes.
                        serviceComputeRequest = "y";
                    }
  		  			
					// The closed-date query returns a fixed sentinel when the work order has no
					// closed date; any other value counts as closed and ends the screen.
					if(!closedDateRequest.equals("1900-01-01")) {
						//closed date is populated close screen and let user know
						PurchaseOrders.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								new AlertDialog.Builder(PurchaseOrders.this)
		    	   	        	         .setIconAttribute(android.R.attr.alertDialogIcon)
		    	   	        	         .setTitle(R.string.Error)
		    	   	        	         .setMessage(PurchaseOrders.this.getString(R.string.PoWorkOrderHasClosedDate))
		    	   	        	         .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
		    	   	        	        	 public void onClick(DialogInterface dialog, int which) {
		    	   	        	        		 PurchaseOrders.this.finish();
		    	   	        	        	 }
		    	   	        	         })
		    	   	        	         .setCancelable(false)
		    	   	        	         .show();
							}
						});
						techInfoQuery.close();
						return;
					} else if(!serviceComputeRequest.equals("y")) {
						//work order is not service compute, close screen and let user know
						PurchaseOrders.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								new AlertDialog.Builder(PurchaseOrders.this)
		    	   	        	         .setIconAttribute(android.R.attr.alertDialogIcon)
		    	   	        	         .setTitle(R.string.Error)
		    	   	        	         .setMessage(R.string.PoJobNotServiceCompute)
		    	   	        	         .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
		    	   	        	        	 public void onClick(DialogInterface dialog, int which) {
		    	   	        	        		 PurchaseOrders.this.finish();
		    	   	        	        	 }
		    	   	        	         })
		    	   	        	         .setCancelable(false)
		    	   	        	         .show();
							}
						});
						// The cursor is closed on both early returns as well as on the success
						// path below.
						techInfoQuery.close();
						return;	
					} else {
						//Passed both checks allow po creation
						//Build the po #
						int lastNumberAtServer = Integer.parseInt(lastPONumberForTechRequest.toLowerCase(Locale.getDefault()).split(techPrefix.toLowerCase(Locale.getDefault()))[1]);
						int nextPONumberForTech = lastNumberAtServer + 1;
						String potentialNextPo = techPrefix + nextPONumberForTech;
						po_number = potentialNextPo;
						
						
						//Check against local database to make sure it actually is the next increment
						Cursor getMaxPONumberLocally = TechAnywhereDroid.getDatabase(PurchaseOrders.this).rawQuery("SELECT MAX(CAST(substr([PO#]," + (techPrefix.length() + 1) + ",LENGTH([PO#]) - " + techPrefix.length() + ") as int)) as max FROM wo_po_list", null);
						if(getMaxPONumberLocally.moveToFirst() && getMaxPONumberLocally.getString(0) != null) {
							int lastNumberLocally = Integer.parseInt(getMaxPONumberLocally.getString(0));
							// A local number at or ahead of the server wins. For example, local 45
							// against server-next 42 gives 46 ≥ 42, so AB46 is used; otherwise the
							// server value stands.
							if(lastNumberLocally + 1 >= nextPONumberForTech) po_number = techPrefix + (lastNumberLocally + 1);
						} 
						getMaxPONumberLocally.close();
						
						//Update the form
						PurchaseOrders.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								((TextView) findViewById(R.id.tvPO_poNum)).setText(po_number);
								
				    			//Get current total
				    			old_existing_total = new BigDecimal(0);
								// Existing PO spending is the sum of work order items that carry a
								// PO number and are not marked ServerPO, from both the material
								// and other tables.
								Cursor getCurrentMaterialTotal = TechAnywhereDroid.getDatabase(PurchaseOrders.this).rawQuery("SELECT SUM((Quantity*[Unit Cost])) FROM wo_material_list WHERE [PO#] != '' AND ServerPO != 'y' AND [Work Order Id] = ?", new String[] { currentWOId });
							    if(getCurrentMaterialTotal.moveToFirst() && getCurrentMaterialTotal.getString(0) != null) 
							    	old_existing_total = new BigDecimal(getCurrentMaterialTotal.getString(0));
							    
							    Cursor getCurrentOtherTotal = TechAnywhereDroid.getDatabase(PurchaseOrders.this).rawQuery("SELECT SUM((Quantity*[Unit Cost])) FROM wo_other_list WHERE [PO#] != '' AND ServerPO != 'y' AND [Work Order Id]  = ?", new String[] { currentWOId });
							    if(getCurrentOtherTotal.moveToFirst() && getCurrentOtherTotal.getString(0) != null) 
							    	old_existing_total = old_existing_total.add(new BigDecimal(getCurrentOtherTotal.getString(0)));
								
							    //Apply info to UI
				    			TextView nteView = ((TextView) findViewById(R.id.nteLimit));
				    			String remaining_limit = "";
				    			// Same rule as updateNTELimitFields: zero means no limit, and the
				    			// limit counts as exceeded only when existing spending is strictly
				    			// above it.
				    			if(nte_limit.compareTo(new BigDecimal(0)) == 0) {
				    				nteView.setText(R.string.NoLimit);
				    				remaining_limit = "-";
				    			} else {				    				
				    				nteView.setText("$" + nte_limit.setScale(2, BigDecimal.ROUND_HALF_UP).toString());
				    				if(nte_limit.subtract(old_existing_total).compareTo(new BigDecimal(0)) < 0) {	
				    					remaining_limit = getString(R.string.Exceeded);
				    					exceeded = true;
				    				} else {
				    					remaining_limit = "$" + nte_limit.subtract(old_existing_total).setScale(2, BigDecimal.ROUND_HALF_UP).toString();
							    		exceeded = false;
				    				}
				    			}
							    ((TextView) findViewById(R.id.remainingLimit)).setText("$" + old_existing_total.setScale(2, BigDecimal.ROUND_HALF_UP).toString() + " / " + remaining_limit);
	
						    	// The list is first built here, on the UI thread after the totals,
						    	// because buildListView and the later checks read po_number and
						    	// the limit fields.
						    	buildListView();
							}
						});
						// Runs on the worker thread after the UI update is posted, so it may turn
						// false before that runnable executes.
						creating = false;
					}
  	    			
				} catch (UnsupportedEncodingException e) {
					// Every failure shows the same processing-error dialog, which finishes the
					// activity, so the screen is never left open without a PO number.
					e.printStackTrace();
					Log.d("TA: Errors", "Error: unsupportedEncodingException - lastPONumberForTechRequest");
					buildProcessingError();
					return;
				} catch (JSONException e) {
					e.printStackTrace();
					Log.d("TA: Errors", "Error: json exception - lastPONumberForTechRequest");
					buildProcessingError();
					return;
				} catch (Exception e) {
					e.printStackTrace();
					Log.d("TA: Errors", "Error: exception - lastPONumberForTechRequest");
					buildProcessingError();
					return;
				} finally {
					PurchaseOrders.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The dialog is cancelled only if the activity is not already
							// finishing, since the error and gate dialogs may have closed it.
							if(!isFinishing()) progressDialog.cancel();
						}
					});
				}
  		  	}
  		}.start();
	}
	
	/**
	 * Called from the worker thread, so the dialog is posted to the UI thread; its button finishes
	 * the activity.
	 */
	private void buildProcessingError() {

        PurchaseOrders.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(PurchaseOrders.this)
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .setTitle(R.string.Error)
                        .setMessage(R.string.PoErrorInResponseFromServer)
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                PurchaseOrders.this.finish();
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        });
	}
	
	/**
	 * Only attaches the click handler; the vendor list is queried and the dialog built on each
	 * click, not here.
	 */
	private void getVendorData() {
		final Button vendorButton = (Button) this.findViewById(R.id.btnVendorSelector);
		vendorButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // A second click while the dialog is open does nothing until the dismiss listener
                // resets hasClicked.
                if(hasClicked == false) {
                    hasClicked = true;

                    //Build the gradient
                    int color = TechAnywhereDroid.getTopBarColor(PurchaseOrders.this);
                    int[] colors = new int[]{color, color, color};

                    //Get the data
                    vendorValues = getVendorData("");

                    //Build the list view
                    vendorLV = new ListView(PurchaseOrders.this);
                    // The dialog opens unfiltered, since an empty filter matches every vendor in
                    // getVendorData(String).
                    vendorLV.setAdapter(new SimpleListAdapter(PurchaseOrders.this, vendorValues));
                    vendorLV.setFastScrollEnabled(true);
                    vendorLV.setDivider(new GradientDrawable(Orientation.TOP_BOTTOM, colors));
                    vendorLV.setDividerHeight(1);
                    vendorLV.setScrollingCacheEnabled(false);
                    vendorLV.setOnItemClickListener(new OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Choosing a NoInventory vendor while materials are already staged
                            // offers to delete them. The selection goes through either way, and
                            // the submit checks later block the conflict if the user declines.
                            if(checkNoInventoryFlag(vendorValues[position])) {
                                Cursor materialCountQuery = TechAnywhereDroid.getDatabase(PurchaseOrders.this).rawQuery("SELECT COUNT(*) FROM wo_po_material_list WHERE [PO#] = ?", new String[] { po_number });
                                if (materialCountQuery.moveToFirst() && materialCountQuery.getString(0) != null && materialCountQuery.getInt(0) > 0) {
                                    new AlertDialog.Builder(PurchaseOrders.this)
                                            .setIconAttribute(android.R.attr.alertDialogIcon)
                                            .setTitle(R.string.Info)
                                            .setMessage(R.string.VendorDoesAllowInventoryPurchasesDeleteExisting)
                                            .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    TechAnywhereDroid.getDatabase(PurchaseOrders.this).execSQL("DELETE FROM wo_po_material_list WHERE [PO#] = ?", new String[] { po_number });
                                                }
                                            })
                                            .setNegativeButton(R.string.NO, null)
                                            .setCancelable(false)
                                            .show();
                                }
                                materialCountQuery.close();
                            }
                            // The button text becomes the selection, and later vendor lookups read
                            // it back from there; add-material is disabled for NoInventory
                            // vendors.
                            vendorButton.setText(vendorValues[position]);
                            findViewById(R.id.btnAddPOMaterial).setEnabled(!checkNoInventoryFlag(vendorValues[position]));

							boolean configRequestVendorMailToList;
							try {
								// A missing or non-boolean config key means no mail-to list is
								// requested.
								configRequestVendorMailToList = TechAnywhereDroid.configs.getBoolean("configRequestVendorMailToList");
							} catch (Exception e) {
								e.printStackTrace();
								configRequestVendorMailToList = false;
							}
                            if (configRequestVendorMailToList) {
                                // retrieveMailToList sets the submit state itself once the list is
                                // loaded, so it is not computed here.
                                retrieveMailToList();
                            } else {
	                            //Enable submit if we have materials
	                            findViewById(R.id.btnAddPO).setEnabled(isQuoteSubmittable(false));
                            }
                            // Dismissing fires the dismiss listener, which resets hasClicked so
                            // the dialog can open again.
                            alertDialog.dismiss();
                        }
                    });

                    //Set padding
                    int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());

                    //Build the filter row
                    LinearLayout filterRow = new LinearLayout(PurchaseOrders.this);
                    filterRow.setOrientation(LinearLayout.HORIZONTAL);
                    TextView filterInfo = new TextView(PurchaseOrders.this);
                    filterInfo.setText(R.string.NoVendorMatchingFilter);
                    filterInfo.setTypeface(null, Typeface.ITALIC);
                    filterInfo.setVisibility(View.GONE);
                    filterInfo.setPadding(padding, padding * 2, padding, padding * 2);
                    TextView filterLabel = new TextView(PurchaseOrders.this);
                    filterLabel.setText(R.string.Filter);
                    filterLabel.setPadding(padding, 0, padding, 0);
                    TypedValue tv = new TypedValue();
                    getTheme().resolveAttribute(android.R.attr.textColorSecondary, tv, true);
                    int colorHint = tv.data;
                    vendorFilter = new EditText(PurchaseOrders.this);
                    // Each edit restarts the debounce timer, and MyCount.onFinish re-queries with
                    // the filter text.
                    vendorFilter.addTextChangedListener(filterTextWatcher);

                    //Build the main dialog
                    LinearLayout mainLayout = new LinearLayout(PurchaseOrders.this);
                    mainLayout.setOrientation(LinearLayout.VERTICAL);
                    mainLayout.setPadding(padding, padding, padding, padding);
                    LinearLayout.LayoutParams linlp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    labelParams.gravity = Gravity.CENTER_VERTICAL;
                    filterRow.addView(filterLabel, labelParams);
                    filterRow.addView(vendorFilter, linlp);
                    // filterInfo is shown in place of the list when the filter matches no vendor.
                    vendorLV.setEmptyView(filterInfo);
                    mainLayout.addView(filterRow, linlp);
                    mainLayout.addView(vendorLV, linlp);
                    mainLayout.addView(filterInfo, linlp);
                    alertDialog = new Dialog(PurchaseOrders.this);
                    alertDialog.setTitle(R.string.SelectVendor);
                    alertDialog.setContentView(mainLayout);

                    alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        public void onDismiss(DialogInterface arg0) {
                            // Resetting hasClicked here lets the next button click build a fresh
                            // dialog.
                            alertDialog.hide();
                            hasClicked = false;
                        }
                    });
                    alertDialog.show();
                }
            }
		});
	}
	
	/**
	 * Filters in memory with a case-insensitive substring match on each lookup, so an empty filter
	 * returns every vendor in table order.
	 */
	private String[] getVendorData(String filter) {
		Cursor vendorCursor = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT [Vendor Lookup] FROM static_vendor_list", null);
		ArrayList<String> vendorValues = new ArrayList<>();
		if(vendorCursor.moveToFirst()) {
			while(!vendorCursor.isAfterLast()) {
				if(vendorCursor.getString(0).toLowerCase(Locale.getDefault()).contains(filter.toLowerCase(Locale.getDefault()))) vendorValues.add(vendorCursor.getString(0));
				vendorCursor.moveToNext();
			}
		}
		vendorCursor.close();
		return vendorValues.toArray(new String[0]);
	}
	
	/**
	 * Materials are read first and misc items second into one list, with rns and startingPosition
	 * filled in the same order, so click positions can be mapped back to a table and RN.
	 */
	private void buildListView() {
		//Headers
		rns = new ArrayList<String>();
		String[] header_data = { getString(R.string.EquipId), getString(R.string.Quantity), getString(R.string.PartNumber), getString(R.string.Description), getString(R.string.UnitCost), getString(R.string.ExtdCost) };
		String[] header_data_other = { getString(R.string.EquipId), getString(R.string.Quantity), getString(R.string.OtherRate), getString(R.string.Description), getString(R.string.UnitCost), getString(R.string.ExtdCost) };
		
		//Column widths
		int[] col_width = new int[]{ 0, 0, 0, 0, 0, 0 };
	   	
		//Get PO materials
	    Cursor c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT [Equipment Id], Quantity, [Part Number], Description, [Unit Cost], RN FROM wo_po_material_list WHERE [PO#] = ?", new String[] { po_number });
	    List<String[]> results = new LinkedList<>();
	    
	    if(c.moveToFirst()) {
	    	while(!c.isAfterLast()) {
	    		// Columns 0–4 are copied, and the last slot, which held RN, is overwritten with
	    		// the extended cost while the RN goes into rns instead.
	    		String[] object = new String[c.getColumnCount()];
	    		for(int i = 0; i < object.length - 1; i ++) object[i] = c.getString(i);
	    		// Extended cost is quantity times unit cost rounded half-up to 2 places; for
	    		// example, 3 × 2.5 gives 7.50.
	    		object[object.length - 1] = new BigDecimal(c.getDouble(1)).multiply(new BigDecimal(c.getDouble(4))).setScale(2, BigDecimal.ROUND_HALF_UP).toString();
	    		rns.add(c.getString(c.getColumnCount() - 1));
	    		results.add(object);
	    		c.moveToNext();
	    	}
	    }
	    
	    // Recorded before misc rows are added, so it equals the number of material rows.
	    startingPosition = results.size();
	    
	    //Get Other materials
	    Cursor otherc = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT [Equipment Id], Quantity, [Other Rate Id] AS [Other Rate], [Other Rate Description], [Unit Cost], RN FROM wo_po_other_list WHERE [PO#] = ?", new String[] { po_number });
	    
	    if(otherc.moveToFirst()) {
	    	while(!otherc.isAfterLast()) {
	    		String[] object = new String[otherc.getColumnCount()];
	    		for(int i = 0; i < object.length - 1; i ++) object[i] = otherc.getString(i);
	    		object[object.length - 1] = new BigDecimal(otherc.getDouble(1)).multiply(new BigDecimal(otherc.getDouble(4))).setScale(2, BigDecimal.ROUND_HALF_UP).toString();
	    		rns.add(otherc.getString(otherc.getColumnCount() - 1));
	    		results.add(object);
	    		otherc.moveToNext();
	    	}
	    }
	    
	    // Enables submit whenever any rows exist; updateScreen overrides this right after with the
	    // full isQuoteSubmittable result.
	    if(results.size() > 0) findViewById(R.id.btnAddPO).setEnabled(true);
	    
		//Setup
    	ListView lv = getListView();

		//Build gradient
    	int color = TechAnywhereDroid.getTopBarColor(this);
      	int[] colors = new int[]{color, color, color};
    	
    	//Setup list view properties
    	lv.setDivider(new GradientDrawable(Orientation.TOP_BOTTOM, colors));
  	    lv.setDividerHeight(1);
  	    lv.setTextFilterEnabled(true);
  	    lv.setScrollingCacheEnabled(false);
  	    lv.setEmptyView(findViewById(R.id.blankListViewText));
  	    lv.setOnItemClickListener(new OnItemClickListener() {
		  	  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {	  
			  	  //Position 0 is the header view
			  	  if(position < 1) return;
			  	  //Go to Material or Misc
			  	  String rn = rns.get(position - 1);
			  	  currentBundle.putString("po_number", po_number);
		          currentBundle.putString("po_date", po_date);
		          currentBundle.putString("po_locationID", po_locationID);
		          currentBundle.putString("material_rn", rn);
		          Intent intent;
			      // With 2 materials and 1 misc item, positions 1–2 (indexes 0–1) open the
			      // material editor and position 3 (index 2 ≥ 2) opens the misc editor.
			      if(position - 1 < startingPosition) {
			      	  intent = new Intent(PurchaseOrders.this, PurchaseOrderMaterial.class);
			      } else {
			      	  intent = new Intent(PurchaseOrders.this, PurchaseOrderMisc.class);
			      }
			      intent.putExtras(currentBundle);
			      startActivityForResult(intent, 2);
		  	  }
  	    	});
  	    	
		  lv.setOnItemLongClickListener(new OnItemLongClickListener() {
			  @Override
			  public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				  //Position 0 is the header view
				  if(position < 1) return false;
				  new AlertDialog.Builder(PurchaseOrders.this)
				                 .setIconAttribute(android.R.attr.alertDialogIcon)
				                 .setTitle(R.string.Confirm)
				                 .setMessage(R.string.RemovePoEntryQuestion)
				                 .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
				                	 public void onClick(DialogInterface dialog, int which) {
											String[] params = new String[]{rns.get(position - 1)};
				                		 	// Uses the same index rule as a click to pick the
				                		 	// table, then deletes by RN only.
				                		 	if(position - 1 < startingPosition) {
				                		 		TechAnywhereDroid.getDatabase(PurchaseOrders.this).execSQL("DELETE FROM wo_po_material_list WHERE RN = ?", params);
				                		    } else {
				                		    	TechAnywhereDroid.getDatabase(PurchaseOrders.this).execSQL("DELETE FROM wo_po_other_list WHERE RN = ?", params);
				                		    }
				                		 	// Rebuilds the totals, list and submit state after the
				                		 	// delete.
				                		 	updateScreen();	
				                	 	}
				                 })
				                 .setNegativeButton(R.string.NO, null)
				                 .setCancelable(false)
				                 .show();
				  return true;
			  }
		  });

		  //Feed the data
	    ListTableAdapter ltAdapter = new ListTableAdapter(this, header_data, results, col_width, startingPosition, header_data_other, true);
	    setListAdapter(ltAdapter);
	    
	    //Check if there's anything
	    if(rns.size() == 0) findViewById(R.id.blankListViewText).setVisibility(View.VISIBLE);
	    else findViewById(R.id.blankListViewText).setVisibility(View.GONE);
	    otherc.close();
	}

	/**
	 * Caches each vendor's mail-to rows by vendor id, so reselecting a vendor skips the server
	 * request.
	 */
	private final HashMap<String, JSONArray> mailToMap = new HashMap<>();
	private void retrieveMailToList() {
		final String vendorId;
		String lookup = ((Button)findViewById(R.id.btnVendorSelector)).getText().toString();
		Cursor vendorQuery = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT [Vendor Id] FROM static_vendor_list WHERE [Vendor Lookup] = ?", new String[] { lookup });
		if(vendorQuery.moveToFirst()) {
			vendorId = vendorQuery.getString(0);
		} else {
			// An unknown lookup becomes the literal "|none|", and that id is both cached and sent
			// to the server.
			vendorId = "|none|";
		}
		vendorQuery.close();
		
		final DBArrayAdapter adapter = new DBArrayAdapter(PurchaseOrders.this, R.layout.db_item);

		// A cache hit builds the adapter on the UI thread; the cached path recomputes submit
		// directly instead of using the count rules of the network path.
		if(mailToMap.containsKey(vendorId)) {
            try {
                buildMailToAdapter(mailToMap.get(vendorId), adapter);
                //Set the adapter
                Spinner mailToSpinner = (Spinner)findViewById(R.id.mailToSpinner);
                mailToSpinner.setAdapter(adapter);
                //Check if the submit button needs to be enabled or not
                findViewById(R.id.btnAddPO).setEnabled(isQuoteSubmittable(false));
                //Hide or show row if we have data
                findViewById(R.id.mailToRow).setVisibility(adapter.getCount() > 0 ? View.VISIBLE :  View.GONE);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
		} else {
			// A cache miss loads the rows on a worker thread. On failure the finally block still
			// attaches the adapter, empty or partly filled, and hides the row when it has no
			// entries.
			final ProgressDialog progressDialog = ProgressDialog.show(this, "Please Wait", "Retrieving mail to list...");
			new Thread() {
		  		public void run() {
					try {
						JSONObject query_fields = new JSONObject();
						query_fields.put("vndr_id", vendorId);
                        String result = dbxchangeRequests.sendRunQueriesRequest("retrieve_vendor_mailto", query_fields, TechAnywhereDroid.getDBXchangePath(PurchaseOrders.this));
						JSONObject jObj = new JSONObject(result);
						JSONArray results = jObj.getJSONObject("with").getJSONObject("run_queries").getJSONArray("retrieve_vendor_mailto");
						//Build and attach the adapter
						buildMailToAdapter(results, adapter);
						// Cached only after the adapter is built, so a parse failure leaves no
						// cache entry and the next selection retries.
						mailToMap.put(vendorId, results);
					} catch(Exception ex) {
						ex.printStackTrace();
					} finally {
						PurchaseOrders.this.runOnUiThread(new Runnable() {
						     @Override
						    	public void run() {
						    		//Set the adapter
						    		Spinner mailToSpinner = (Spinner)findViewById(R.id.mailToSpinner);
						    		mailToSpinner.setAdapter(adapter);
						    		//Hide or show row if we have data
						    		findViewById(R.id.mailToRow).setVisibility(adapter.getCount() > 0 ? View.VISIBLE :  View.GONE);
						    		// Above one entry means a "(Please Select)" placeholder is
						    		// first and selected, so submit stays disabled until the user
						    		// picks a real row. With exactly one entry the button is left
						    		// as it was.
						    		if(adapter.getCount() > 1) {
						    			//Disable submit button
						    			findViewById(R.id.btnAddPO).setEnabled(false);
						    		} else if(adapter.getCount() == 0) {
						    			//Check if the submit button needs to be enabled or not
						    			findViewById(R.id.btnAddPO).setEnabled(isQuoteSubmittable(false));
						    		}
						    		progressDialog.cancel();
						    	}
						    });
					}
		  		}
			}.start();
		}
	}
	
	/**
	 * Adds a placeholder with an empty RN only when there are several rows; checkMailTo rejects an
	 * empty RN, which forces an explicit choice.
	 */
	private void buildMailToAdapter(JSONArray results, ArrayAdapter<VendorMailTo> adapter) throws JSONException {
		//Do we build in a blank row?
		if(results.length() > 1) adapter.add(new VendorMailTo("", "(Please Select)", "", "", "", "", "", ""));

		//Loop through the data
		for(int i = 0; i < results.length(); i++) {
			// Each row is read as an array of at least eight strings in the order the VendorMailTo
			// constructor takes them.
			JSONArray jsa = results.getJSONArray(i);
			adapter.add(new VendorMailTo(jsa.getString(0), jsa.getString(1), jsa.getString(2), jsa.getString(3), jsa.getString(4), jsa.getString(5), jsa.getString(6), jsa.getString(7)));
		}
	}
	
	/**
	 * Inserts the wo_po_list row for the chosen vendor; if the lookup matches no vendor, only a
	 * toast is shown and no row is inserted.
	 */
	private void createPO() {
		//Get vendor
		String lookup = ((Button)findViewById(R.id.btnVendorSelector)).getText().toString();
		
		Cursor vendorQuery = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT [Vendor Id] FROM static_vendor_list WHERE [Vendor Lookup] = ?", new String[] { lookup });
		if(vendorQuery.moveToFirst()) {
			String vendorId = vendorQuery.getString(0);
			
			//Create RN
	  		Calendar c = Calendar.getInstance(); 
		    // The RN is the current time down to the millisecond field, formatted yyMMddHHmmssS.
		    SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmssS", Locale.getDefault());
		    String rn = sdf.format(c.getTime());
      	
		    //get mail to row data
		    String mailToRn = "";
		    VendorMailTo selectedItem = ((VendorMailTo)((Spinner)findViewById(R.id.mailToSpinner)).getSelectedItem());
		    // With no mail-to selection, for example when the row is hidden, an empty mail-to RN
		    // is stored.
		    if(selectedItem != null) mailToRn = selectedItem.getRn();

		    //Build values
		    String[] values = new String[] { currentWOId, po_number, vendorId, po_date, rn, "n", po_locationID, mailToRn };
		      
		    //Execute insert
		    TechAnywhereDroid.getDatabase(PurchaseOrders.this).execSQL("INSERT INTO wo_po_list VALUES (?, ?, ?, ?, ?, ?, ?, ?)", values);
		} else {
			// Submission continues after this toast, because the caller copies items and syncs
			// regardless.
			Toast.makeText(this, R.string.ErrorInsertingPurchaseOrderRecord, Toast.LENGTH_LONG).show();
		}
		vendorQuery.close();
	}
	
	/**
	 * The checks run in this order and stop at the first false, so with alertUser true only one
	 * alert appears: items, vendor, mail-to, limit, then inventory.
	 */
	private boolean isQuoteSubmittable(boolean alertUser) {
		return checkAnyMaterialorMiscAdded(alertUser) 	//at least 1 material or misc has been added
		&& checkVendor(alertUser) 						//the vendor has been picked properly
		&& checkMailTo() 								//the mail to has been picked properly
		&& checkNTELimit(alertUser) 					//doesn't exceed NTE Limit
		&& checkNoInventoryFlag(alertUser);				//vendor that allows inventory
	}
	
	private boolean checkVendor(boolean alertUser) {
		String buttonText = ((Button) findViewById(R.id.btnVendorSelector)).getText().toString();
		// The button still shows the SelectVendor label until a vendor has been chosen.
		if(buttonText.equals(getString(R.string.SelectVendor))) {
			if(alertUser) {
				new AlertDialog.Builder(this)
		         .setIconAttribute(android.R.attr.alertDialogIcon)
		         .setTitle(R.string.Error)
		         .setMessage(R.string.PleaseSelectVendor)
		         .setNeutralButton(R.string.OK, null)
		         .setCancelable(false)
		         .show();
			}
			return false;
		} else {
			return true;
		}
	}
	
	private boolean checkMailTo() {
		// A hidden mail-to row means the vendor needs no choice, so the check passes.
		if(findViewById(R.id.mailToRow).getVisibility() == View.GONE) return true;
		VendorMailTo selectedItem = ((VendorMailTo)((Spinner)findViewById(R.id.mailToSpinner)).getSelectedItem());
		// Fails while the placeholder, whose RN is empty, or nothing at all is selected.
		return (selectedItem != null && !selectedItem.getRn().trim().equals(""));
	}
	
	/**
	 * Same total as updateNTELimitFields, but computed without touching exceeded; a zero limit
	 * passes at once.
	 */
	private boolean checkNTELimit(boolean alertUser) {
		//Quick check for no limit
		if(nte_limit.compareTo(new BigDecimal(0)) == 0) return true;
		
		//Check new total vs limit
		BigDecimal added_total = new BigDecimal(0);
	    Cursor materialQuery = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT SUM((Quantity*[Unit Cost])) FROM wo_po_material_list WHERE [PO#] = ?", new String[] { po_number });
	    if(materialQuery.moveToFirst() && materialQuery.getString(0) != null) {
	    	added_total = added_total.add(new BigDecimal(materialQuery.getString(0)));
	    }
	    
	    Cursor otherQuery = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT SUM((Quantity*[Unit Cost])) FROM wo_po_other_list WHERE [PO#] = ?", new String[] { po_number });
	    if(otherQuery.moveToFirst() && otherQuery.getString(0) != null) {
	    	added_total = added_total.add(new BigDecimal(otherQuery.getString(0)));
	    }
	    // The staged sums are added to old_existing_total, and the check fails only when the
	    // result is strictly above the limit.
	    added_total = added_total.add(old_existing_total);

	    otherQuery.close();
	    
	    //Exceeds message
	    if(added_total.compareTo(nte_limit) > 0) {
	    	if(alertUser) {
	    		new AlertDialog.Builder(this)
	            	.setIconAttribute(android.R.attr.alertDialogIcon)
	            	.setTitle(R.string.Error)
	            	.setMessage(R.string.PoTotalExceedsLimitAndLimitIs)
	            	.setNeutralButton(R.string.OK, null)
	            	.setCancelable(false)
	            	.show();
	    	}
	    	return false;
	    } else {
	    	return true;
	    }
	}
	
	/**
	 * Fails only when the selected vendor has the NoInventory flag and at least one material row
	 * is staged; misc rows are allowed either way.
	 */
	private boolean checkNoInventoryFlag(boolean alertUser) {
		if(checkNoInventoryFlag(((Button)findViewById(R.id.btnVendorSelector)).getText().toString())) {
			//Check if items
			Cursor materialCountQuery = TechAnywhereDroid.getDatabase(PurchaseOrders.this).rawQuery("SELECT COUNT(*) FROM wo_po_material_list WHERE [PO#] = ?", new String[] { po_number });
			if(materialCountQuery.moveToFirst() && materialCountQuery.getString(0) != null && materialCountQuery.getInt(0) > 0) {
				if(alertUser) {
					new AlertDialog.Builder(this)
		         		.setIconAttribute(android.R.attr.alertDialogIcon)
		         		.setTitle(R.string.Error)
		         		.setMessage(R.string.SelectedVendorDoesNotAllowInventoryToBePurchased)
		                .setNeutralButton(R.string.OK, null)
		                .setCancelable(false)
		                .show();
				}
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Counts staged materials first and queries misc items only when there are no materials;
	 * either count above zero passes.
	 */
	private boolean checkAnyMaterialorMiscAdded(boolean alertUser) {
		//Check for materials first
		String[] params = new String[] { po_number };
		
		Cursor materialCount = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT COUNT(*) FROM wo_po_material_list WHERE [PO#] = ?", params );
    	int matCount = 0;
    	if(materialCount.moveToFirst()) matCount = materialCount.getInt(0);

    	if(matCount == 0) {
    		Cursor miscCount = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT COUNT(*) FROM wo_po_other_list WHERE [PO#] = ?", params );
        	int miscrstcount = 0;
        	if(miscCount.moveToFirst()) miscrstcount = miscCount.getInt(0);
        	
        	if(miscrstcount == 0) {
        		//Alert and return false
        		if(alertUser) {
        			new AlertDialog.Builder(this)
    		        	.setIconAttribute(android.R.attr.alertDialogIcon)
    		        	.setTitle(R.string.Error)
    		        	.setMessage(R.string.NeedAtLeastOnePoItemToBeCreated)
    		        	.setNeutralButton(R.string.OK, null)
    		        	.setCancelable(false)
    		        	.show();
        		}
        		miscCount.close();
        		return false;
        	} else {
        		miscCount.close();
        		return true;
        	}
    	} else {
    		materialCount.close();
    		return true;
    	}
	}
	
	/**
	 * Copies each staged material row into wo_material_list with seven extra values appended after
	 * the source columns, then records each insertion in the requirement table with type 1.
	 */
	private void movePOMaterialsIntoWOMaterialList() {
		Cursor getPOMaterials = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT * FROM wo_po_material_list WHERE [PO#] = ?", new String[] { po_number });
	  	ArrayList<ArrayList<String>> wo_materials = new ArrayList<>();

	  	if(getPOMaterials.moveToFirst()) {
	  		while(!getPOMaterials.isAfterLast()) {
	  			ArrayList<String> values = new ArrayList<>();
	  			for(int i = 0; i < getPOMaterials.getColumnCount(); i++) {
	  				values.add(getPOMaterials.getString(i));
	  			}
	  			//Fill the extra wo_material_list columns
	  			values.add("");
	  			// The third source column is treated as the part number and resolved to its
	  			// PartNumberRN, or "" if unknown.
	  			values.add(partRNForId(getPOMaterials.getString(2)));
	  			values.add("n");
	  			values.add("");
	  			values.add("");
	  			values.add("");
	  			values.add("n");
	  			
	  			wo_materials.add(values);
	  			getPOMaterials.moveToNext();
	  		}
	  	}
	  	
	  	// buildInsertSQL is expected to return one statement per row in list order, since index i
	  	// is used for both the statement and its values.
	  	String[] inserts = SQLiteConnection.buildInsertSQL("wo_material_list", wo_materials);
	  	for(int i = 0; i < inserts.length; i++) {
			TechAnywhereDroid.getDatabase(this).execSQL(inserts[i]);
			// Column 8 of the combined row is passed as the RN of the inserted item.
			TechAnywhereDroid.updateRequirementTableWithInsertion(this, currentWOTechRn, wo_materials.get(i).get(8), 1);
	  	}
	  	getPOMaterials.close();
	}
	
	/**
	 * Same flow as the material copy, with three extra values and requirement type 2.
	 */
	private void movePOMiscIntoWOMiscList() {
		Cursor getPOMiscellaneous = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT * FROM wo_po_other_list WHERE [PO#] = ?", new String[] { po_number });
	  	ArrayList<ArrayList<String>> wo_miscellaneous = new ArrayList<>();
	  	
	  	if(getPOMiscellaneous.moveToFirst()) {
	  		while(!getPOMiscellaneous.isAfterLast()) {
	  			ArrayList<String> values = new ArrayList<String>();
	  			for(int i = 0; i < getPOMiscellaneous.getColumnCount(); i++) {
	  				values.add(getPOMiscellaneous.getString(i));
	  			}
	  			//Fill the extra wo_other_list columns
	  			values.add("n");
	  			values.add("");
	  			values.add("n");
	  			wo_miscellaneous.add(values);
	  			getPOMiscellaneous.moveToNext();
	  		}
	  	}
	  	
	  	String[] inserts = SQLiteConnection.buildInsertSQL("wo_other_list", wo_miscellaneous);
	  	for(int i = 0; i < inserts.length; i++) {
			TechAnywhereDroid.getDatabase(this).execSQL(inserts[i]);
			TechAnywhereDroid.updateRequirementTableWithInsertion(this, currentWOTechRn, wo_miscellaneous.get(i).get(8), 2);
	  	}
	  	getPOMiscellaneous.close();
	}
	  
	/**
	 * Returns the first matching PartNumberRN, or an empty string when the part number is not in
	 * static_part_list.
	 */
	private String partRNForId(String partId) {
		Cursor getPartRN = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT PartNumberRN FROM static_part_list WHERE [Part Number] = ?", new String[] { partId } );
		if(getPartRN.moveToFirst()) {
			return getPartRN.getString(0);
		}
		getPartRN.close();
		return "";
	}
	
	@Override
    public void onBackPressed() {
		// Back asks before leaving only when items are staged, and on YES it clears them like the
		// home action, but without setting homeResult.
		if(checkAnyMaterialorMiscAdded(false)) {
			new AlertDialog.Builder(this)
				.setIconAttribute(android.R.attr.alertDialogIcon)
				.setTitle(R.string.Confirm)
				.setMessage(R.string.ReturnBeforeCreatingPurchaseOrderMessage)
				.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
									   		
									@Override
									public void onClick(DialogInterface dialog, int which) {
					    	
							    		TechAnywhereDroid.getDatabase(PurchaseOrders.this).execSQL("DELETE FROM wo_po_material_list WHERE [PO#] = ?", new String[] { po_number });
							    		TechAnywhereDroid.getDatabase(PurchaseOrders.this).execSQL("DELETE FROM wo_po_other_list WHERE [PO#] = ?", new String[] { po_number });
							    		finish();
								}
							})
				.setNegativeButton(R.string.NO, null)
				.setCancelable(false)
				.show();
		} else {
			finish();
		}
	}
	
	/**
	 * The argument is the vendor lookup text, not an id. It is resolved to a Vendor Id first, then
	 * the NoInventory column is compared case-sensitively with "y".
	 */
	private boolean checkNoInventoryFlag(String vendorId) {
		Cursor vendorQuery = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT [Vendor Id] FROM static_vendor_list WHERE [Vendor Lookup] = ?", new String[] { vendorId });
		if(vendorQuery.moveToFirst()) {
			vendorId = vendorQuery.getString(0);
		} else {
			// An unmatched lookup makes the second query search for an empty Vendor Id.
			vendorId = "";
		}
		vendorQuery.close();
		
		Cursor vendorFlagQuery = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT NoInventory FROM static_vendor_list WHERE [Vendor Id] = ?", new String[] { vendorId });
		boolean flag = vendorFlagQuery.moveToFirst() && vendorFlagQuery.getString(0).equals("y");
		vendorFlagQuery.close();
		return flag;
	}
	
	/**
	 * The debounce timer for the vendor filter; only onFinish does work.
	 */
	public class MyCount extends CountDownTimer {
	     public MyCount(long millisInFuture, long countDownInterval) {
	         super(millisInFuture, countDownInterval);
	     }

	     @Override
	     public void onFinish() {
	    	 // Re-queries vendors with the filter text and swaps in a new adapter, so positions
	    	 // and vendorValues stay aligned.
	    	 vendorValues = getVendorData(vendorFilter.getText().toString());
			 vendorLV.setAdapter(new SimpleListAdapter(PurchaseOrders.this, vendorValues));
	     }

	     @Override
	     public void onTick(long millisUntilFinished) {}
	}
	
    private final TextWatcher filterTextWatcher = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Cancelling before restarting means only a pause of 500 ms after the last edit
            // triggers a vendor query.
            counter.cancel();
            counter.start();
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        public void afterTextChanged(Editable s) {}
    };
}
