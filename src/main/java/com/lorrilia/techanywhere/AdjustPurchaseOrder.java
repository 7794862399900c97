/*
 * Lets a technician change the quantities and equipment of a purchase order's unreceived lines and
 * submit them as a receipt. If no technician password is held, onCreate starts Login (request 1)
 * and fetches only after a result of 1; otherwise it fetches at once. The order is fetched as JSON
 * on a background thread, then buildPurchaseOrderDetails lays out one row per material line
 * followed by one row per other line. The Submit handler validates the rows, and submit() reads
 * them back by their "row"+i tags, builds a receive request through MessageBuilder and processes
 * queued messages of type 7. The shared spinner adapter, originalEquipmentId and the static
 * hasClicked flag link building, adding equipment, validating and submitting.
 */
package com.lorrilia.techanywhere;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdjustPurchaseOrder extends BaseActivity{

	/**
	 * Written by the fetch thread and read on the UI thread by buildPurchaseOrderDetails, which is
	 * posted only after the fetch succeeded.
	 */
	private JSONObject purchaseOrder;
	/**
	 * A single adapter backs every row's spinner, so an id appended for one row, or for newly
	 * added equipment, appears in every row's list.
	 */
	private ArrayAdapter<String> adapterForEquipSpinner;
	private String po;
	private String workOrderId;
	private boolean partRunner;

	/**
	 * Equipment id each row started with, added in row order; submit() compares the current choice
	 * against it to decide whether to send a change.
	 */
	private ArrayList<String> originalEquipmentId;

	/**
	 * Static, so it outlives the activity instance; true means a submit is in progress or an error
	 * dialog is still open.
	 */
	private static boolean hasClicked = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Cleared here because a previous instance, for example one that finished after a
		// successful submit, can leave it true.
		hasClicked = false;

		Bundle extras = getIntent().getExtras(); 
		// The extras must be present; "po" selects the order to retrieve and fills the PO# column
		// of every submitted row.
		po = extras.getString("po");
		workOrderId = extras.getString("workOrderId");
		// Part runners get no equipment query, fixed equipment text on every row and no
		// add-equipment button.
		partRunner = extras.getBoolean("partRunner");

		// The login result arrives in onActivityResult under request code 1.
		if (TechAnywhereDroid.TechnicianPassword == null) {			
			//Login first
			Intent intent = new Intent(this, Login.class);
			startActivityForResult(intent, 1);
		}
		else{			
			requestPurchaseOrder();
		}
	}

	/**
	 * Runs the network fetch off the UI thread behind a non-cancelable spinner dialog; any failure
	 * goes to the retry prompt, whose YES calls this method again.
	 */
	private void requestPurchaseOrder(){

		//get purchase order details
		final ProgressDialog dialog = ProgressDialog.show(
				AdjustPurchaseOrder.this, "Please Wait", "Retrieving purchase order...", true);
		Thread t = new Thread(){

			public void run(){
				try {
					// The whole response is parsed as one JSONObject, so a malformed reply ends in
					// the JSONException branch and the retry prompt.
					purchaseOrder = new JSONObject(dbxchangeRequests.retrievePurchaseOrder(po, TechAnywhereDroid.getDBXchangePath(AdjustPurchaseOrder.this)));
				}
				catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					buildErrorMessage(e.toString());
					return;
				}
				catch (JSONException e) {
					e.printStackTrace();
					buildErrorMessage(e.toString());
					return;
				}
				catch (Exception e) {
					e.printStackTrace();
					buildErrorMessage(e.toString());
					return;
				} 

				finally { 
					// dimisses the progress dialog 
					runOnUiThread(new Runnable(){
						public void run(){ 
							dialog.cancel();
						}
					});
				}

				// Reached only when no catch returned; because both runnables are posted to the UI
				// thread in order, the dialog is cancelled before the rows are built.
				runOnUiThread(new Runnable(){
					public void run(){
						buildPurchaseOrderDetails();
					}					
				});
			}

		};

		t.start();
	}

	/**
	 * Builds the whole screen from purchaseOrder: orientation, the equipment list, one row per
	 * line, and the Submit and add-equipment handlers. It must run on the UI thread after a
	 * successful fetch.
	 */
	private void buildPurchaseOrderDetails(){
		
		//check the device size 
		DisplayMetrics dm = new DisplayMetrics();
		// Diagonal in inches from pixels and dpi, e.g. 1080x1920 px at 420 dpi gives sqrt(2.571² +
		// 4.571²) ≈ 5.24 inches, which is below 6.
		getWindowManager().getDefaultDisplay().getMetrics(dm);		

		// formula for determining the screen size, in inches
		double screenInches = Math.sqrt(Math.pow(dm.widthPixels / dm.xdpi, 2) + Math.pow(dm.heightPixels / dm.ydpi, 2));

		//caclulate the display width in dp
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		float density  = getResources().getDisplayMetrics().density;
		float dpHeight = outMetrics.heightPixels / density;
		float dpWidth  = outMetrics.widthPixels / density;

		// E.g. density 2.625 on 1080x1920 gives about 411 x 731 dp, so the lower dimension is 411
		// and landscape is forced.
		float dpLowerDimension = Math.min(dpHeight, dpWidth);  
		
		//If the device is less than 6 inches or less than 600 dp in the lower dimension
		//force the app to display in landscape mode
		if(screenInches < 6 || dpLowerDimension < 600){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		//Create the master layout
		LinearLayout layout = new LinearLayout(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		layout.setOrientation(LinearLayout.VERTICAL);
		// With a non-null root, View.inflate attaches adjust_po to layout and returns that root,
		// so linearLayout is the outer vertical layout.
		LinearLayout linearLayout = (LinearLayout)View.inflate(this, R.layout.adjust_po, layout);

		final LinearLayout headerLayout = (LinearLayout)linearLayout.findViewById(R.id.headerLayout);

		ScrollView scrollView = new ScrollView(this);
		LinearLayout linlay = new LinearLayout(this); 
		linlay.setOrientation(LinearLayout.VERTICAL);
		// The header takes its content width and the full parent height, so the scroll view added
		// to it can fill the remaining space.
		headerLayout.setLayoutParams(params);

		adapterForEquipSpinner = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		adapterForEquipSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);		

		Cursor cursor;
		
		String[] equipIds = new String[]{};
		
		if(!partRunner){						
			// Only this work order's equipment flagged specified and not inactive, sorted
			// case-insensitively; only column 0, the id, is read.
			cursor = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT [Equipment Id] as [Equip/Service Id], [Equipment Name] as Name, UnderContract AS [Under Contract], WarrantyEnd AS [Warranty End], RN FROM wo_equipment_list WHERE" +
					" [Work Order Id] = ? AND lower(specified) = 'y' AND lower(inactive) = 'n' ORDER BY lower([Equipment Id])", 
					new String[] {workOrderId});

			// Because the adapter starts empty and receives the ids in the same order, equipIds[k]
			// equals adapter position k at this point, which lets getEquipmentPosition return a
			// spinner position directly.
			equipIds = new String[cursor.getCount()];
			if(cursor.moveToFirst()){
				while(!cursor.isAfterLast()){
					equipIds[cursor.getPosition()] = cursor.getString(0);

					adapterForEquipSpinner.add(cursor .getString(0));
					cursor.moveToNext();
				}
			}
			cursor.close();
		}

		final JSONArray materials, others;
		try {
			// Each array holds one inner array per line, read by column index; if either key is
			// missing the build stops and the retrieve error prompt offers a refetch.
			materials = purchaseOrder.getJSONObject("with").getJSONObject("run_queries").getJSONArray("retrieve_unreceived_purchase_order_material");
			others = purchaseOrder.getJSONObject("with").getJSONObject("run_queries").getJSONArray("retrieve_unreceived_purchase_order_other");
		} catch (JSONException e) {
			e.printStackTrace();
			buildErrorMessage(e.toString());
			return;
		}

		// Both theme attributes are read in one pass; getResourceId returns 0 when an attribute is
		// not set.
		int [] baackgroundDrawables = new int[] {R.attr.altBackgroundDrawable, R.attr.standardBackgrondDrawable};
		TypedArray a = obtainStyledAttributes(baackgroundDrawables);
		int altBackgroundDrawable = a.getResourceId(0, 0);
		int standardBackgrondDrawable = a.getResourceId(1, 0);
		a.recycle();

		//secondary text color, used for equipment ids that can't be changed
		final TypedValue value = new TypedValue ();
		getTheme().resolveAttribute (android.R.attr.textColorSecondary, value, true);
		int greyColor = value.data;

		//One big array for both material and other -- material will be first and other will be appended to the end
		final String[] originalQty = new String[materials.length() + others.length()];

		//Keep track of fixed locations so we don't have to set them altogether 
		final boolean[] fixedEquipmentLocations = new boolean[materials.length() + others.length()];

		// Rebuilt on each build so its indices line up with the row numbers of this layout.
		originalEquipmentId = new ArrayList<String>();

		// Sized for material lines only; other lines are never treated as serialized.
		final boolean[] isSerialPart = new boolean[materials.length()];

		//If there are no materials or misc to receive, there is nothing to continue with
		if(materials.length() + others.length() == 0){
			// With nothing to receive, OK finishes the activity; the loop below does nothing and
			// an empty list is shown behind the dialog.
			new AlertDialog.Builder(this)
			.setTitle("Info")
			.setIconAttribute(android.R.attr.alertDialogIcon)
			.setMessage("No materials or miscellaneous found to receive.")			
			.setNeutralButton("OK", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}				
			}).setCancelable(false).show();				
		}

		//add on all materials first
		for(int i=0;i<materials.length() + others.length();i++){			
			try {

				// Index i covers materials first and then others, e.g. 3 materials and 2 others
				// give rows 0-2 from materials and rows 3-4 from others[0] and others[1].
				LinearLayout itemLayout = (LinearLayout)View.inflate (AdjustPurchaseOrder.this, R.layout.unreceived_po_item, null);

				// This tag is how the Submit handler and submit() find each row again.
				itemLayout.setTag("row" + i);
				EditText quantity = (EditText)itemLayout.findViewById(R.id.unreceivedPOQty);
				TextView purchaseOrderId = (TextView)itemLayout.findViewById(R.id.unreceivedPOId);
				TextView description = (TextView)itemLayout.findViewById(R.id.unreceivedPODesc);
				final Spinner equipment = (Spinner)itemLayout.findViewById(R.id.unreceivedPOEquip);
				//whether this it's a part number or misc.
				TextView idHeader = (TextView)itemLayout.findViewById(R.id.unreceivedPOIdHeader);

				// Decimal input is allowed; no signed flag is set, so the keyboard offers no minus
				// sign.
				quantity.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

				equipment.setAdapter(adapterForEquipSpinner);

				//resets the red error highlight back to grey once an item is selected
				equipment.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
							// Restores the grey tint after validation has painted an empty choice
							// red.
							equipment.getBackground().setColorFilter(Color.LTGRAY, PorterDuff.Mode.MULTIPLY);						
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

				JSONArray obj;
				boolean isSerialized = false;

				// Columns used: 1 id, 2 description, 3 equipment id, 4 quantity, 5 the numeric
				// value that decides whether equipment can change, 6 the serial flag.
				if(i < materials.length()){
					obj = materials.getJSONArray(i);

					// Only an exact lowercase "y" marks a material as serialized.
					if(obj.getString(6).equals("y")){
						isSerialPart[i] = true;
					}
					else{
						isSerialPart[i] = false;
					}

					isSerialized = isSerialPart[i];
				}
				else{
					obj = others.getJSONArray(i - materials.length());
					// Other lines reuse the material row layout, so only the id header is
					// relabelled.
					idHeader.setText("Other Rate Id");
				}

				purchaseOrderId.setText(obj.getString(1));
				description.setText(obj.getString(2));
				quantity.setText(obj.getString(4));
				originalQty[i] = obj.getString(4);

				//The equipment can only be changed for non-serialized items with a zero value in column 5
				//when not a part runner; otherwise it is shown as fixed text
				if(!isSerialized && !partRunner && Double.parseDouble(obj.getString(5)) == 0){
					// Looks first in the query ids, then in ids appended by earlier rows; e.g.
					// with equipIds ["A","B"] a row whose id is "Z" misses both, so "Z" is
					// appended at position 2 and selected, and a later row with "Z" finds position
					// 2 through the adapter.
					int position = getEquipmentPosition(equipIds, obj.getString(3));
					if(position == -1) position = adapterForEquipSpinner.getPosition(obj.getString(3));

					//If position = -1, it means it's not there. Add it to the list
					if(position == -1){						
						// Inserting at count appends, which keeps the query's sorted order for the
						// first positions.
						adapterForEquipSpinner.insert(obj.getString(3), adapterForEquipSpinner.getCount()); 
						position = adapterForEquipSpinner.getCount() - 1;
					}

					equipment.setSelection(position);
				}
				else{
					// Fixed rows are skipped by the equipment check, and submit() reads their id
					// from the TextView tagged "equipmentTV"+i instead of from a spinner.
					fixedEquipmentLocations[i] = true;

					TableRow tr = (TableRow)itemLayout.findViewById(R.id.unreceivedPOTableRow0);
					TextView equipmentLocation = new TextView(this);
					equipmentLocation.setTag("equipmentTV" + i);
					equipmentLocation.setGravity(Gravity.CENTER_VERTICAL);
					equipmentLocation.setTextColor(greyColor);
					equipmentLocation.setText(obj.getString(3));
					// Swaps the child at index 3 of the first table row for the read-only text,
					// keeping its column position.
					tr.removeViewAt(3);	 
					tr.addView(equipmentLocation, 3);
				}

				//need to disable the quantity for serial parts
				if(isSerialized){

					// Serialized quantities are shown as read-only text in the same way, at index
					// 3 of the second table row.
					TableRow tr = (TableRow)itemLayout.findViewById(R.id.unreceivedPOTableRow1);

					TextView quantityTV = new TextView(this);
					quantityTV.setGravity(Gravity.CENTER_VERTICAL);
					quantityTV.setTextColor(TechAnywhereDroid.getSecondaryColor(this));
					quantityTV.setText(obj.getString(4));
					tr.removeViewAt(3);	 
					tr.addView(quantityTV, 3);												
				}

				// Even rows get the standard background and odd rows the alternate one.
				if (i % 2 == 0) {
					itemLayout.setBackgroundResource(standardBackgrondDrawable);
				}
				else {
					itemLayout.setBackgroundResource(altBackgroundDrawable);
				}

				// Recorded for every built row, fixed or not, so index i matches the row tag.
				originalEquipmentId.add(obj.getString(3));

				//add the row to the list
				linlay.addView(itemLayout);

			} catch (JSONException e) {
				// A row with a bad column is left out while the loop carries on with the rest;
				// buildErrorMessage posts its dialog to the UI thread.
				e.printStackTrace();
				buildErrorMessage(e.toString());
			}
		}
		scrollView.addView(linlay);
		headerLayout.addView(scrollView);

		//set the main content (the above linear layout) as the initial view
		setContentView(linearLayout);
		// The content is set only after all rows are built, replacing the layout that was on
		// screen while the fetch ran.
		setTitle("Purchase Order: " + po);

		//Buttons for the submit to work
		Button submit = (Button)linearLayout.findViewById(R.id.btnSubmit);

		// Validates each row, collects the messages and either shows them or calls submit();
		// hasClicked blocks a second click while this is in progress.
		submit.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {

				//to prevent double click
				if(hasClicked == false){

					// Set before validation, so a quick second tap is ignored until an error
					// dialog or the retry prompt clears it.
					hasClicked = true;

					ArrayList<String> errors = new ArrayList<String>();
					boolean quantityOverBound = false;

					//verify the input
					for(int i=0;i<materials.length() + others.length();i++){			

						// Rows are found by tag under headerLayout rather than by keeping view
						// references.
						LinearLayout row = (LinearLayout)headerLayout.findViewWithTag("row" + i);
						EditText quantity = (EditText)row.findViewById(R.id.unreceivedPOQty);
						TextView purchaseOrderId = (TextView)row.findViewById(R.id.unreceivedPOId);
						TextView description = (TextView)row.findViewById(R.id.unreceivedPODesc);

						//whether it's a part number or misc
						String partOrMisc;
						boolean serialized;

						//for serial parts, quantity can't be modified
						if(i < materials.length()){
							partOrMisc = "part number " + purchaseOrderId.getText().toString();
							serialized = isSerialPart[i];
						}
						else{
							partOrMisc = "miscellaneous " + description.getText().toString();
							serialized = false;
						}

						//only check numeric for inputs here, no serial parts
						if(!serialized){			

							// Blank is tested first so that the later parseDouble calls never
							// receive an empty string.
							if(quantity.getText().toString().equals("")){
								errors.add("The quantity for " + partOrMisc + " cannot be blank.");
								quantity.setError("Quantity cannot be blank.");							
							}
							else if(!isDecimal(quantity.getText().toString())){
								quantityOverBound = true;
								quantity.setError("Quantity must be less than 100,000 and contain only 3 decimal places.");
							}
							else if(Double.parseDouble(quantity.getText().toString()) > Double.parseDouble(originalQty[i])){
								errors.add("The quantity for " + partOrMisc + " exceeds the original quantity (" + originalQty[i] + ").");
								quantity.setError("Inputted quantity exceeds the original quantity of " + originalQty[i]);							
							}
							else if(!TechAnywhereDroid.checkNumbericField(quantity.getText().toString(), new BigDecimal(100000), 3, true)){
								quantityOverBound = true;
								quantity.setError("Quantity must be less than 100,000 and contain only 3 decimal places.");																					
							}
							
							// The equipment check runs only for non-serialized rows whose spinner
							// was kept; a blank or space-only id adds a message and tints the
							// spinner red.
							if(fixedEquipmentLocations[i] == false){
								Spinner equipId = (Spinner)row.findViewById(R.id.unreceivedPOEquip);

								String equip = (String)equipId.getSelectedItem();

								//a blank equipment id is highlighted in red
								if(equip.trim().equals("")){
									errors.add("Please specify the equipment id for " + partOrMisc);
									equipId.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
								}
							}
						}								
					}

					//the quantity format error is reported once for all rows
					if(quantityOverBound)
						errors.add("Quantity must be less than 100,000 and contain only 3 decimal places.");

					// Messages are joined with a "-" prefix and a blank line between them, e.g.
					// two errors give "Please correct the following issues:\n\n-A\n\n-B".
					if(errors.size() > 0){		

						String message = "Please correct the following issues:\n\n";

						//go through string array, add each error. 
						for(int counter = 0; counter < errors.size(); counter++){
							message += "-" + errors.get(counter);

							//formating
							if(counter < errors.size() - 1){
								message += "\n\n";
							}
						}						

						//Show the message
						new AlertDialog.Builder(AdjustPurchaseOrder.this)
						.setTitle("Error")
						.setIconAttribute(android.R.attr.alertDialogIcon)
						.setMessage(message)
						.setNeutralButton("OK", new DialogInterface.OnClickListener(){
							// Clearing the flag both on OK and on dismiss means any way of closing
							// the dialog makes Submit usable again.
							@Override
							public void onClick(DialogInterface dialog, int which) { 
								hasClicked = false;
							}
						}).show().setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								hasClicked = false;
							}							
						});

						//force the scroll view to the top so the end user can start editing at the first error
						TextView textView = (TextView)headerLayout.findViewWithTag("row0").findViewById(R.id.unreceivedPOId);
						// row0 always exists here, because an error can only come from a row.
						textView.setFocusable(true);
						textView.setFocusableInTouchMode(true);
						textView.requestFocus();
					}
					else{
						//If there are no errors, accept the input and build the message ready for sending out
						submit(materials, others, isSerialPart, fixedEquipmentLocations, headerLayout);
					}
				}
			}		
		});

		boolean enableExisting = true;
		try{
			// Stays true when the config has no such key, since getBoolean then throws and the
			// exception is only printed.
			enableExisting = TechAnywhereDroid.configs.getBoolean("configEnableExistingEquip");
		}
		catch(JSONException e){
			e.printStackTrace();
		}

		//Button for adding unspecified equipment
		Button addEquip = (Button)linearLayout.findViewById(R.id.btnAddEquip);

		if(partRunner || !enableExisting){
			addEquip.setVisibility(View.GONE);
		}
		else{
			addEquip.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {

					//look up the tech RN of this work order
					Cursor cursor = TechAnywhereDroid.getDatabase(AdjustPurchaseOrder.this).rawQuery("SELECT WOTechRN FROM wo_list WHERE [Work Order Id] = ?", 
							new String[] {workOrderId});
					// Left empty when the work order has no row in wo_list.
					String woTechRN = "";
					if(cursor.moveToFirst()){
						woTechRN = cursor.getString(0);
					}
					cursor.close();

					Bundle bundle = new Bundle();
					bundle.putString("wo_id", workOrderId);
					bundle.putString("wo_tech_rn", woTechRN);

					Intent intent = new Intent(AdjustPurchaseOrder.this, EquipmentUnspecified.class);
					intent.putExtras(bundle);
					// The new equipment comes back through onActivityResult under request code 2.
					startActivityForResult(intent, 2);

				}			
			});
		}
	}

	/**
	 * Builds a fields/values table from the on-screen rows and sends it on a background thread;
	 * the arguments are passed on unchanged to buildErrorSubmitting so that a retry rebuilds the
	 * same table.
	 */
	private void submit(final JSONArray materials, final JSONArray other, final boolean [] isSerialPart, final boolean [] fixedEquipmentLocations, final LinearLayout headerLayout){
		//display prgress dialog
		final ProgressDialog dialog = ProgressDialog.show(
				AdjustPurchaseOrder.this, "Please Wait", "Submitting data...");
		Thread t = new Thread(){

			public void run(){
				try {
					String[] fields = new String[]{
							"PO#", "Quantity", "Equip Id", "Part Number", "Description", "Serial Number"	
					};
					
					// One slot per row; slots for serialized materials are never filled and stay
					// null.
					String[][] values = new String[materials.length() + other.length()][6];

					for(int i=0; i<materials.length() + other.length(); i++){

						//serialized parts are left out
						if((i < materials.length()) ? !isSerialPart[i] : true){							
							LinearLayout row = (LinearLayout)headerLayout.findViewWithTag("row" + i);
							TextView poIdTV = (TextView)row.findViewById(R.id.unreceivedPOId);
							TextView poDescTV = (TextView)row.findViewById(R.id.unreceivedPODesc);
							EditText quantityET = (EditText)row.findViewById(R.id.unreceivedPOQty);

							String equipId;
							if(fixedEquipmentLocations[i]){
								TextView field = (TextView)row.findViewWithTag("equipmentTV" + i);
								equipId = field.getText().toString();
							}
							else{
								Spinner equipIdSpinner = (Spinner)row.findViewById(R.id.unreceivedPOEquip);
								equipId = (String)equipIdSpinner.getSelectedItem();
							}

							String [] messages = new String[6];
							messages[0] = po;
							messages[1] = quantityET.getText().toString();

							String origEquip = originalEquipmentId.get(i);

							//if the original equipment id is the same with what's been selected in the Spinner, don't send it out
							//otherwise, it's an equipment id change
							messages[2] = origEquip.equals(equipId) ? "" : equipId;

							// Materials send their part number in column 3 and others their
							// description in column 4; the serial number column is always blank.
							if(i < materials.length()){
								messages[3] = poIdTV.getText().toString();
								messages[4] = "";
							}
							else{								
								messages[3] = "";
								messages[4] = poDescTV.getText().toString();
							}							
							messages[5] = "";

							values[i] = messages;
						}
					}									

					MessageBuilder msg = new MessageBuilder();
					try {
						msg.buildReceivePORequest(AdjustPurchaseOrder.this, fields, values);
					} catch (UnsupportedEncodingException e) {
						buildErrorSubmitting(materials, other, isSerialPart, fixedEquipmentLocations, headerLayout);
						e.printStackTrace();
						return;
					} catch (JSONException e) {
						buildErrorSubmitting(materials, other, isSerialPart, fixedEquipmentLocations, headerLayout);
						e.printStackTrace();
						return;
					}

					//process the queued receive purchase order message (type 7)
					dbxchangeRequests dbx = new dbxchangeRequests(AdjustPurchaseOrder.this);
					try {
						// A processing failure is only logged, so the success dialog still
						// appears; the receipt is queued by the message builder before this step.
						dbx.processMessagesTables(new int[]{7});
					} catch (Exception e) {
						Log.d("TA Error", "Failed to process message tables.");
						e.printStackTrace();
					}					

					runOnUiThread(new Runnable(){
						public void run(){
							new AlertDialog.Builder(AdjustPurchaseOrder.this)
							.setIconAttribute(android.R.attr.alertDialogIcon)       			
							.setTitle("Receive Purchase Order Info")
							.setMessage("Your purchase order receipt has successfully been submitted to SAM Pro. Please wait a few minutes for the purchase order to be updated, then perform a synchronization to pull down the purchase order items.")
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {         
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Result 1 tells the caller that a receipt was submitted.
									setResult(1);
									finish();
								}
							}).setCancelable(false)  
							.show();			
						}					
					});
				} catch (Exception e) {
					// the progress dialog is dismissed below
					e.printStackTrace();
					// Any other failure offers a retry; the finally block still cancels the
					// progress dialog.
					runOnUiThread(new Runnable(){
						public void run(){
							buildErrorSubmitting(materials, other, isSerialPart, fixedEquipmentLocations, headerLayout);
						}
					});
				} finally { 
					// dimisses the progress dialog 
					runOnUiThread(new Runnable(){
						public void run(){ 
							dialog.cancel();
						}
					});
				}		
			}		
		};

		t.start();
	}

	/**
	 * Double.parseDouble also accepts forms such as "1e3" or "NaN", so those pass here and reach
	 * the later checks.
	 */
	private boolean isDecimal(String text){
		try{
			Double.parseDouble(text);
			return true;
		}
		catch(NumberFormatException e){
			return false;
		}
	}

	/**
	 * Offers to resend; YES calls submit() again with the same arrays and rows, and NO clears
	 * hasClicked so Submit can be pressed again.
	 */
	private void buildErrorSubmitting(final JSONArray materials, final JSONArray other, final boolean [] isSerialPart, final boolean [] fixedEquipmentLocations, final LinearLayout headerLayout){
		//If there's an error, ask the user whether she wants to try again
		new AlertDialog.Builder(AdjustPurchaseOrder.this)
		.setTitle("Error")
		.setIconAttribute(android.R.attr.alertDialogIcon)
		.setMessage("There was an error while building message. Would you like to retry?")
		.setPositiveButton("YES", new DialogInterface.OnClickListener() {         
			@Override
			public void onClick(DialogInterface dialog, int which) {
				submit(materials, other, isSerialPart, fixedEquipmentLocations, headerLayout);
			}
		})
		.setNegativeButton("NO", new DialogInterface.OnClickListener() {         
			@Override
			public void onClick(DialogInterface dialog, int which) {
				hasClicked = false;
			}
		})
		.show();
	}

	/**
	 * Linear search returning the first index whose id equals the target, or -1 when it is absent
	 * or the array is empty.
	 */
	private int getEquipmentPosition(String[] equipments, String targetEquipment){
		for(int i=0;i<equipments.length;i++){
			if(equipments[i].equals(targetEquipment)){
				return i;
			}
		}
		return -1;		
	}

	/**
	 * Handles login (request 1), added equipment (request 2), and the home result coming back from
	 * any other request.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {			

		//Login intent requested
		if(requestCode == 1){
			if(resultCode == 1){
				requestPurchaseOrder();
			}
			else{
				finish();
			}
		}
		//equipment unspecified requested
		else if(requestCode == 2){
			// The returned RN is used to look up the new equipment id, which is appended to the
			// shared adapter so that every spinner can choose it.
			if(resultCode == Equipment.EQUIPMENT_ADDED){					
				Bundle extras = result.getExtras();

				//retrieve the rn
				String equipRN = extras.getString("equipRN");

				//retrieve the single newly added location
				Cursor cursor = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT [Equipment Id] FROM wo_equipment_list WHERE RN = ?", new String[] {equipRN});

				//insert into the spinner
				if(cursor.moveToFirst()){
					//append this to the bottom to bypass the sort
					adapterForEquipSpinner.insert(cursor.getString(0), adapterForEquipSpinner.getCount());

					//do not reset the current selection, since the adapter here is shared with other spinners
					//Resetting the selection would move the location to the actual position, which we don't want to do
				}

				cursor.close();
			}
		}

		//finish was called - we can get out from this too
		else if(resultCode == TechAnywhereDroid.homeResult){
			setResult(TechAnywhereDroid.homeResult);
			finish();
		}	
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		super.onSaveInstanceState(savedInstanceState);		

		// The technician id and configs live in static fields of TechAnywhereDroid, so they are
		// saved here and put back in onRestoreInstanceState.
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
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		// Home closes this screen and passes homeResult to the caller, which can close in turn.
		case R.id.aedhome:
			setResult(TechAnywhereDroid.homeResult);		
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);

		}
	}

	/**
	 * Safe to call from the fetch thread because it posts to the UI thread; YES refetches the
	 * whole order, NO finishes, and the dialog cannot be dismissed any other way.
	 */
	private void buildErrorMessage(final String message){
		runOnUiThread(new Runnable(){
			public void run(){
				//Prompt the user if she wants to retry
				new AlertDialog.Builder(AdjustPurchaseOrder.this)
				.setTitle("Error")
				.setIconAttribute(android.R.attr.alertDialogIcon)	 
				.setMessage("The following error occurred while trying to retrieve purchase order:\n\n" + message + "\n\nWould you like to retry?")
				.setPositiveButton("YES", new DialogInterface.OnClickListener() {         
					@Override
					public void onClick(DialogInterface dialog, int which) {
						requestPurchaseOrder();
					}
				})
				.setNegativeButton("NO", new DialogInterface.OnClickListener() {         
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).setCancelable(false)
				.show();
			}
		});
	}
}
