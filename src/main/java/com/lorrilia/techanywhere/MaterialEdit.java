/*
 * Adds or edits one material line of a work order's equipment in the wo_material_list table of the
 * app's SQLite database. A material RN of "0" means a new line; any other RN means the existing
 * row is edited. onCreate calls getData and then getDefaults to build the form through
 * AddEditAdapter, and every row view is later found by its tag. The part number button opens
 * MaterialLookup, and onActivityResult fills in the chosen part and shows or hides the serial
 * number spinner. Saving checks the quantity and the required fields, then insertData or
 * updateData writes the row and finishes. The fromPO, serialPart, transmitted and location arrays
 * are shared state that getData sets and the later steps read, so getData must run first.
 */
package com.lorrilia.techanywhere;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;

public class MaterialEdit extends BaseActivity implements View.OnClickListener {

    /**
     * Read from the intent extras: work order id, equipment id, material row RN ("0" for a new
     * line) and the tech RN passed on when inserting or deleting.
     */
    private String currentWOId;
    private String currentEquipId;
    private String currentMaterialRn;
    private String currentWOTechRn;
    /**
     * True when TechAnywhereDroid.materialFromPO reports that the line came from a PO; part,
     * location and serial are then shown as plain text and keep their stored values.
     */
    private boolean fromPO;
    /**
     * Root view built by AddEditAdapter; every row is found in it with findViewWithTag using the
     * rowIDs values.
     */
    private View mainView;
    
    /**
     * Row labels, kept parallel to rowIDs.
     */
    private String[] rowDisplayFields;
    /**
     * Parallel arrays filled by getData from static_location_list (only when not fromPO): spinner
     * position i shows displayedLocations[i] and saves locationIds[i].
     */
    private String[] displayedLocations;
    private String[] locationIds;
    /**
     * Blocks a second save while one is in progress or its error dialog is open; it is reset when
     * a dialog is dismissed or a database write fails.
     */
    private Boolean hasClicked = false;
    
    //#Array of the ids of the rows in the layout - must be in order, one per row
    private final String[] rowIDs = {"quantity", "part_number", "description", "unit_of_measure",
    		"location_id", "serial_number", "po", "bill_qty"}; 
    
    //#Array of the types of rows in the layout, one per row, for adding and for editing
    private final int[] rowAddTypes = {AddEditAdapter.edit, AddEditAdapter.button, AddEditAdapter.text, AddEditAdapter.text, AddEditAdapter.spinner, AddEditAdapter.spinner, AddEditAdapter.none, AddEditAdapter.none};
    /**
     * onCreate changes entries of both type arrays (index 7 for showBillable, indexes 1, 4 and 5
     * for PO lines) before the adapter is built.
     */
    private final int[] rowEditTypes = {AddEditAdapter.edit, AddEditAdapter.button, AddEditAdapter.text, AddEditAdapter.text, AddEditAdapter.spinner, AddEditAdapter.spinner, AddEditAdapter.text, AddEditAdapter.none};
    
    //#Whether the bill quantity should always be shown and editable
    private boolean showBillable = false;
    /**
     * True for serialized parts. It is set by getData and onActivityResult, locks the quantity
     * field, and makes save read and check a serial number.
     */
    private boolean serialPart = false;
    /**
     * Lets the location listener skip the selection the spinner fires when it is first laid out.
     */
    private boolean first = true;
    /**
     * Set by getData when the stored row is marked Transmitted or SignedOff, which makes the
     * adapter use transmittedMode.
     */
    private boolean transmitted = false;
    
    /**
     * Builds the form for add or edit mode, then wires buttons, focus, input types, bill quantity
     * mirroring, serial visibility and the location listener, all by view tag.
     */
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	//#Build the displayed row labels from the resources
    	rowDisplayFields = new String[rowIDs.length];
    	rowDisplayFields[0] = getString(R.string.Quantity);
		rowDisplayFields[1] = getString(R.string.PartNumber);
		rowDisplayFields[2] = getString(R.string.Description);
		rowDisplayFields[3] = getString(R.string.UnitofMeasure);
		rowDisplayFields[4] = getString(R.string.location);
		rowDisplayFields[5] = getString(R.string.SerialNumber);
		rowDisplayFields[6] = getString(R.string.poPoundSign);
		rowDisplayFields[7] = getString(R.string.BillQty);
    	    	
    	// Assumes the caller always supplies extras; a material_rn of "0" selects add mode
    	// throughout the class.
    	Bundle extras = getIntent().getExtras();
    	currentWOId = extras.getString("wo_id");
    	currentEquipId = extras.getString("equip_id");
    	currentMaterialRn = extras.getString("material_rn");
    	currentWOTechRn = extras.getString("woTechRn");
    	setTitle(getString(R.string.materialEditTitle) + currentEquipId);

    	// This must be known before getData, because it decides which queries run and what kind of
    	// value goes into the location and serial rows.
    	fromPO = TechAnywhereDroid.materialFromPO(currentMaterialRn, true, getBaseContext());
    	
    	// If the config key is missing, the exception is printed and the bill quantity stays
    	// hidden.
    	try {
			showBillable = TechAnywhereDroid.configs.getBoolean("configMaterialBillableAlways");
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	// When bill quantity is always shown, that row becomes an editable field in both add and
    	// edit mode.
    	if (showBillable) {
    		rowAddTypes[7] = AddEditAdapter.edit;
    		rowEditTypes[7] = AddEditAdapter.edit;
    	}
    	
    	if (currentMaterialRn.equals("0"))//#Add material
    	{    		
    		// Get the data
    		ArrayList<Object> dataObjects = getData();
    		// Null means no locations exist; the alert already shown will finish the activity, so
    		// setup stops before mainView is used.
    		if (dataObjects == null) return;
    		String[] theDefaults = getDefaults();
    		
    		AddEditAdapter adapter = new AddEditAdapter(rowDisplayFields, rowIDs, rowAddTypes, dataObjects, theDefaults, AddEditAdapter.addMode);
            
    		View layout = adapter.buildView(this);
            
    		mainView = layout;
    		setContentView(layout);
    	}
    	else //#Edit material
    	{
    		// PO lines cannot change part, location or serial, so those rows are shown as text.
    		if (fromPO)
    		{
    			rowEditTypes[1] = AddEditAdapter.text;
    			rowEditTypes[4] = AddEditAdapter.text;
    			rowEditTypes[5] = AddEditAdapter.text;
    		}
    		
    		// Get the data
    		ArrayList<Object> dataObjects = getData();
    		if (dataObjects == null) return;
    		
    		String[] theDefaults = getDefaults();
    		
    		// Create the adapter
    		AddEditAdapter adapter;
    		// transmitted is set as a side effect of getData, so this test must come after that
    		// call.
    		if(transmitted){
    			adapter = new AddEditAdapter(rowDisplayFields, rowIDs, rowEditTypes, dataObjects, theDefaults, AddEditAdapter.transmittedMode);
    		} else {
    	        adapter = new AddEditAdapter(rowDisplayFields, rowIDs, rowEditTypes, dataObjects, theDefaults, AddEditAdapter.editMode);
    		
    		}
    			    		
    		View layout = adapter.buildView(this);
    		
    		mainView = layout;
    		setContentView(layout);    		
        }
    	
    	// Configure buttons
    	View leftButton = mainView.findViewWithTag("btnLeft");
    	
    	// btnLeft is the save button; it stays hidden when manual material entry is switched off.
    	leftButton.setOnClickListener(this);
    	// Defaults to allowing entry when the config lookup fails.
    	boolean manualMaterialEntry = true;
    	try{
    		manualMaterialEntry = TechAnywhereDroid.configs.getBoolean("configEnableManualMaterialEntry");
    	} catch (Exception e){
    		e.printStackTrace();
    	}
    	if (!manualMaterialEntry)
    	{
    		leftButton.setVisibility(View.GONE);
    	}
    	
    	// Give the description the initial focus
    	View tv = mainView.findViewWithTag("description");
    	// Making the description focusable in touch mode lets requestFocus take effect.
    	tv.setFocusableInTouchMode(true);
    	tv.requestFocus();    	
    	
    	// Set up part number button
    	if (!fromPO)
    	{
    		View pn = mainView.findViewWithTag("part_number");
        	pn.setOnClickListener(this);
    	}
    	
    	//Set up quantity text field for decimals
    	TextView qty = (TextView) mainView.findViewWithTag("quantity");
    	// Allows decimal quantities, which the save step limits to three decimal places.
    	qty.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    	
    	// Right button n/a on add
    	if(!currentMaterialRn.equals("0")){
    		View right = mainView.findViewWithTag("btnRight");
    		right.setOnClickListener(this);
    	}
    	
    	// And set up bill qty to mirror quantity
    	if (showBillable){
    		EditText billQty = (EditText) mainView.findViewWithTag("bill_qty");
    		billQty.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    		
        	qty.addTextChangedListener(new TextWatcher(){

    			@Override
    			public void afterTextChanged(Editable s) {
    				EditText quantity = (EditText) mainView.findViewWithTag("quantity");
    				
    				if (fromPO)
    				{
    					TextView bq = (TextView) mainView.findViewWithTag("bill_qty");
    					bq.setText(quantity.getText().toString());
    				}
    				else
    				{
    					EditText bq = (EditText) mainView.findViewWithTag("bill_qty");
    					bq.setText(quantity.getText().toString());
    				}
    			}

    			@Override
    			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    			@Override
    			public void onTextChanged(CharSequence s, int start, int before, int count) {}
        		
        	});
    	}
    	
    	// serialPart comes from getData here. Non-serialized lines hide the serial row, while
    	// serialized lines lock the quantity.
    	if (!serialPart)
    	{
    		setSerialSpinnerVisibility(View.GONE);
    	}
    	else
    	{
    		qty.setEnabled(false);
    	}
    	
    	//#Set up listener for the location_id spinner to update list of available serial numbers
    	if (!fromPO)
    	{
    		Spinner s = (Spinner) mainView.findViewWithTag("location_id");
    		
    		s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    		{
    			public void onItemSelected(AdapterView<?> parent, View view,
    					int pos, long id)
    			{
    				//#Skip the first selection, which is made when the layout is built
    				if (first)
    				{
    					first = false;
    				}
    				else
    				{				
    					//#First get the partNumberRN for the build serial number array method
    					Button b1 = (Button) mainView.findViewWithTag("part_number");
    					String partNumber = b1.getText().toString();
    					String partNumberRN = "";
    					String[] args = {partNumber};
    					SQLiteDatabase myDataBase = TechAnywhereDroid.getDatabase(MaterialEdit.this);
    					Cursor cursor1 = myDataBase.rawQuery("SELECT PartNumberRN FROM static_part_list WHERE [Part Number] = ?", args);
    					if (cursor1.moveToFirst()){
    						partNumberRN = cursor1.getString(0);
    					}
    					cursor1.close();
    					
    					// Passing a non-null RN makes buildSerialNumberArray use the spinner's
    					// current location rather than the stored row's.
    					String[] serialNumbers = buildSerialNumberArray(TechAnywhereDroid.getDatabase(MaterialEdit.this), partNumberRN);
    					ArrayAdapter<String> serialNumAdapter = new ArrayAdapter<String>(MaterialEdit.this,
    		                    android.R.layout.simple_spinner_item, serialNumbers);
    			        serialNumAdapter
    			                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    			        serialNumAdapter.notifyDataSetChanged();
    		            Spinner snSpinner = (Spinner) mainView.findViewWithTag("serial_number");
    			        snSpinner.setAdapter(serialNumAdapter);
    				}
    			}
    				
    			public void onNothingSelected(AdapterView<?> parent){}
    		});
    	}
    	
    	//Lock the location when material is limited to truck stock
    	boolean limitToTruck = false;
		try
		{
			limitToTruck = TechAnywhereDroid.configs.getBoolean("configLimitToTruckStock");
		}
		catch (JSONException e)
		{//ignored
		}
		if (limitToTruck && !fromPO)
		{
			Spinner spinner = (Spinner) mainView.findViewWithTag("location_id");
			spinner.setEnabled(false);
		}
    }
    
    /**
     * Saves the static technician id and configs JSON so that onRestoreInstanceState can put them
     * back if the process is recreated.
     */
    public void onSaveInstanceState(Bundle savedInstanceState){
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString("TechId", TechAnywhereDroid.TechnicianId);
		savedInstanceState.putString("configs", TechAnywhereDroid.configs.toString());
	}
	
	public void onRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);
		TechAnywhereDroid.TechnicianId = savedInstanceState.getString("TechId");
		TechAnywhereDroid.restoreConfigsFromString(savedInstanceState.getString("configs"));
	}	
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		//Create the menu from the xml
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.homemenu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		// Passes homeResult back so each activity below can also finish and return to home.
		case R.id.aedhome:
			setResult(TechAnywhereDroid.homeResult);
			finish();
			return true;
		 default:
        	return super.onOptionsItemSelected(item);		
		}
	}
    
    
	/**
	 * Handles the MaterialLookup result and also passes homeResult further down. Any exception in
	 * the body is swallowed, including one caused by a missing data intent.
	 */
	@Override
    protected void onActivityResult(int requestCode,int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == TechAnywhereDroid.homeResult) {
    		setResult(TechAnywhereDroid.homeResult);
    		finish();
    	}
        
        try
		{
	        Bundle extras = data.getExtras();
	
	        Button pn = (Button) mainView.findViewWithTag("part_number");
	        TextView descrip = (TextView) mainView.findViewWithTag("description");
	        TextView unitMeasure = (TextView) mainView.findViewWithTag("unit_of_measure");

	        // Find the part number chosen
	        String part_number = extras.getString("part");
	        String[] partInfo;
	        if (!extras.getString("part").equals(""))
	        {
		        partInfo = getPartInfo(part_number);
		        pn.setText(part_number);
		        descrip.setText(partInfo[0]);
		        unitMeasure.setText(partInfo[1]);
	        }
	        
	        //Check if serialnumber
			String partNumberRN = "";
			String[] args = {part_number};
			SQLiteDatabase myDataBase = TechAnywhereDroid.getDatabase(this);
			// SerializedFlag "y" marks a serialized part. If no row is found, serialPart keeps its
			// old value and partNumberRN stays "".
			Cursor cursor1 = myDataBase.rawQuery("SELECT PartNumberRN, SerializedFlag FROM static_part_list WHERE [Part Number] = ?", args);
			if (cursor1.moveToFirst()){
				partNumberRN = cursor1.getString(0);
				if(cursor1.getString(1).equals("y")){
					serialPart = true;
				} else {
					serialPart = false;
				}
			}
			cursor1.close();
			
			// A non-null RN makes the list use the currently selected location spinner entry.
			String[] serialNumbers = buildSerialNumberArray(TechAnywhereDroid.getDatabase(this), partNumberRN);
			EditText qty = (EditText) mainView.findViewWithTag("quantity");
			
			// A serialized part forces the quantity to "1" and locks it, because each line carries
			// exactly one serial. Otherwise the serial row is hidden and the quantity is editable
			// again.
			if(serialPart){
				setSerialSpinnerVisibility(View.VISIBLE);
				ArrayAdapter<String> serialNumAdapter = new ArrayAdapter<String>(this,
	                    android.R.layout.simple_spinner_item, serialNumbers);
		        serialNumAdapter
		                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		        serialNumAdapter.notifyDataSetChanged();
	            Spinner snSpinner = (Spinner) mainView.findViewWithTag("serial_number");
		        snSpinner.setAdapter(serialNumAdapter);
		        
		        qty.setText("1");
		        qty.setEnabled(false);
		        serialPart = true;
			} else {
				setSerialSpinnerVisibility(View.GONE);
				serialPart = false;
				qty.setEnabled(true);
			}
		}
        catch (Exception e){}
    }
    
    /**
     * Returns the PartNumberRN for a part number, or "" when static_part_list has no match.
     */
    private String partRNForId(String partId)
    {
    	String partNumberRN = "";
		String[] args = {partId};
		SQLiteDatabase myDataBase = TechAnywhereDroid.getDatabase(this);
		Cursor cursor1 = myDataBase.rawQuery("SELECT PartNumberRN FROM static_part_list WHERE [Part Number] = ?", args);
		if (cursor1.moveToFirst()){
			partNumberRN = cursor1.getString(0);
		}
		cursor1.close();
		return partNumberRN;
    }
    
    /**
     * Returns eight values in rowIDs order for AddEditAdapter. Index 4 is the location list, or in
     * PO mode the technician's default location id; index 5 is the serial list, or in PO mode the
     * stored serial. It also sets the location arrays, serialPart and transmitted, and returns
     * null when there are no locations.
     */
    private ArrayList<Object> getData()
    {
    	ArrayList<Object> objectArray = new ArrayList<Object>();
		SQLiteDatabase myDataBase = TechAnywhereDroid.getDatabase(this);
		Object locationObject;
		Object serialObject;
		
		if (!fromPO)
		{
			// Build the location list spinner
			Cursor cursor1 = myDataBase.rawQuery("SELECT [Location Id], [Location Description] FROM static_location_list", null);
			// Both arrays are indexed by cursor position so they stay parallel; for example, id
			// "5" with description "Van" is shown as "5 - Van".
			displayedLocations = new String[cursor1.getCount()];
			locationIds = new String[displayedLocations.length];
			if (cursor1.moveToFirst()){
				while(!cursor1.isAfterLast()){
					locationIds[cursor1.getPosition()] = cursor1.getString(0);
					displayedLocations[cursor1.getPosition()] = cursor1.getString(0) + " - " + cursor1.getString(1);
					cursor1.moveToNext();
				}
			} else {
				
				// Without locations the line cannot be saved, so the alert finishes the activity
				// and null tells onCreate to stop.
				buildErrorAlertForNoLocations(this, currentMaterialRn);
				return null;
				
			}
			locationObject = displayedLocations;
			cursor1.close();
			
			//Build the serial number spinner
			serialObject = buildSerialNumberArray(TechAnywhereDroid.getDatabase(this), null);
			if(((String[])serialObject).length > 1){
				serialPart = true;
			}
		}
		else
		{
			// Get the technician's default location
			String query_locations = "";
			String[] args = {TechAnywhereDroid.TechnicianId};
			Cursor cursor1 = myDataBase.rawQuery("SELECT [Location Description], tech_location_id FROM tech_info_list, static_location_list WHERE tech_info_list.tech_location_id = static_location_list.[Location Id] AND tech_id = ?", args);
			if (cursor1.moveToFirst()){
				query_locations = cursor1.getString(1);
			}
			locationObject = query_locations;
			cursor1.close();
			
			//Get the serial number of the material row
			String serial = "";
			String[] args1 = {currentMaterialRn};
			Cursor cursor2 = myDataBase.rawQuery("SELECT Quantity, [Part Number], Description, [Location Id], [PO#], BillQty, PartSerialNumber, Transmitted, SignedOff FROM wo_material_list WHERE RN = ?", args1);
			if (cursor2.moveToFirst()){
				serial = cursor2.getString(6);
            }
			serialObject = serial;
			if(!serial.equals("")){
				serialPart = true;
			}
			cursor2.close();
		}
		
		// Edit mode fills the eight values from the stored row. The unit of measure is looked up
		// by part number and is "" when the part is unknown.
		if (!currentMaterialRn.equals("0"))
		{// Get material details		
			String[] args1 = {currentMaterialRn};
			Cursor cursor2 = myDataBase.rawQuery("SELECT Quantity, [Part Number], Description, [Location Id], [PO#], BillQty, PartSerialNumber, Transmitted, SignedOff FROM wo_material_list WHERE RN = ?", args1);
			if (cursor2.moveToFirst()){
	        	String[] args 	= {cursor2.getString(1)};
				Cursor cursor1 = myDataBase.rawQuery("SELECT UnitOfMeasurement FROM static_part_list WHERE [Part Number] = ?", args);
				objectArray.add(0, cursor2.getString(0));
				objectArray.add(1, cursor2.getString(1));
				objectArray.add(2, cursor2.getString(2));
				if (cursor1.moveToFirst()) objectArray.add(3, cursor1.getString(0));
				else objectArray.add(3, "");
				objectArray.add(4, locationObject);
				objectArray.add(5, serialObject);
				objectArray.add(6, cursor2.getString(4));
				objectArray.add(7, cursor2.getString(5));
				cursor1.close();
				// The row counts as transmitted when either flag is "y", ignoring case and
				// surrounding spaces.
				if(cursor2.getString(7).trim().toLowerCase().equals("y")||
						cursor2.getString(8).trim().toLowerCase().equals("y")){
					transmitted = true;
				}
			}
			cursor2.close();
		} else { //Add material
			// Add mode starts blank, with "Search Parts" as the part button text; save rejects
			// that text as "no part chosen".
			objectArray.add(0, "");
			objectArray.add(1, "Search Parts");
			objectArray.add(2, "");
			objectArray.add(3, "");
			objectArray.add(4, locationObject);
			objectArray.add(5, serialObject);
			objectArray.add(6, "");
			objectArray.add(7, "");
		}
		
		return objectArray;
    }
    
    /**
     * Shows a non-cancelable alert whose only button finishes the given activity; the message says
     * "added" for RN "0" and "edited" otherwise.
     */
    public static void buildErrorAlertForNoLocations(final Activity activity, String currentMaterialRn){
    	String action = "";
    	if(currentMaterialRn.equals("0")){
    		action = "added";
    	} else {
    		action = "edited";
    	}
    	new AlertDialog.Builder(activity)
		.setIconAttribute(android.R.attr.alertDialogIcon)
		.setTitle("Error")
		.setMessage("Inventory cannot be " + action + " since there are no locations - please contact the back office with this message.")
		.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				activity.finish();
			}
		})
		.setCancelable(false)
		.show();

    	
    }
    
    /**
     * Returns {description, unit of measure} for a part number; both stay null when the part is
     * not found.
     */
    private String[] getPartInfo(String partId){
    	
    	String[] partInfo = new String[2];
    	SQLiteDatabase myDataBase = TechAnywhereDroid.getDatabase(this);
    	String[] args 	= {partId};
		Cursor cursor1 = myDataBase.rawQuery("SELECT Description, UnitOfMeasurement FROM static_part_list WHERE [Part Number] = ?", args);
		if (cursor1.moveToFirst()){
    		partInfo[0]	= cursor1.getString(0);
			partInfo[1] = cursor1.getString(1);
		}
		cursor1.close();
    	
    	return partInfo; //Description and unit of measure
    }
    
    /**
     * Returns eight default strings parallel to rowIDs, all "" unless set below. It reads the
     * location arrays, so getData must have run first.
     */
    private String[] getDefaults(){
    	String[] theDefaults = new String[8];
		theDefaults[0] = "";
		theDefaults[1] = "";
		theDefaults[2] = "";
		theDefaults[3] = "";
		theDefaults[4] = "";
		theDefaults[5] = "";
		theDefaults[6] = "";
		theDefaults[7] = "";

    	if (currentMaterialRn.equals("0")) //#Add material
    	{
    		if (!fromPO) //Default the location id
    		{
    			//#Make sure the technician id is set before looking up the default location
    			if(TechAnywhereDroid.TechnicianId == null){
    				TechAnywhereDroid.setTechId(this);
    			}
    		
    			
    			SQLiteDatabase myDataBase = TechAnywhereDroid.getDatabase(this);
    			String[] args = {TechAnywhereDroid.TechnicianId};
    			Cursor cursor1 = myDataBase.rawQuery("SELECT * FROM tech_info_list WHERE tech_id = ?", args);
    			if (cursor1.moveToFirst()){
    				// Column 5 of tech_info_list is matched against locationIds; for example, with
    				// ids {"A","B"} and tech location "B", index 1 is chosen and
    				// displayedLocations[1] becomes the default.
    				List<String> locationIdsList = Arrays.asList(locationIds);
    				int selection = locationIdsList.indexOf(cursor1.getString(5));
    				
    				// An unknown location falls back to the first entry, so the spinner always has
    				// a valid default.
    				if (selection < 0) selection = 0; //Fall back to the first location if not found
    				theDefaults[4] = displayedLocations[selection];
    			}
    			cursor1.close();
    		}
    	}
    	else
    	{
	    	// Get material details
    		SQLiteDatabase myDataBase = TechAnywhereDroid.getDatabase(this);
    		String[] args = {currentMaterialRn};
    		Cursor cursor1 = myDataBase.rawQuery("SELECT Quantity, [Part Number], Description, [Location Id], [PO#], BillQty, PartSerialNumber, Transmitted, SignedOff FROM wo_material_list WHERE RN = ?", args);
			if (cursor1.moveToFirst()){
				// PO rows show the location as text from getData, so only non-PO rows need a
				// spinner default.
				if (!fromPO) {
					List<String> locationIdsList = Arrays.asList(locationIds);
					int selection = locationIdsList.indexOf(cursor1.getString(3));
					
					if (selection < 0) selection = 0; //Fall back to the first location if not found
					theDefaults[4] = displayedLocations[selection];
				}
				// Part number and serial are taken from the stored row so the form opens on the
				// current values.
				theDefaults[1] = cursor1.getString(1);
				theDefaults[5] = cursor1.getString(6);
			}
			cursor1.close();
    	}
		
		return theDefaults;
	}

	/**
	 * Maps the clicked view's tag to an action: 1 saves (btnLeft), 2 deletes (btnRight), 3 opens
	 * the part lookup (part_number).
	 */
	public void onClick(View v) {
		//#Get the view clicked and act appropriately
		
		int option = 0;
		if (v.getTag().toString().equals("btnLeft"))
		{//#Save the line
			option = 1;
		}
		if (v.getTag().toString().equals("btnRight"))
		{//#Delete the line
			option = 2;
		}
		if (v.getTag().toString().equals("part_number"))
		{
			option = 3;
		}
		
		switch (option)
		{
		case 1://Save
		    // Ignores the save while hasClicked is set. If Material.checkMaterialLineForEdit
		    // refuses the change, nothing happens and hasClicked stays false.
		    if(!hasClicked){
			    Boolean allowPass;
		    	allowPass = Material.checkMaterialLineForEdit(this, currentEquipId, currentMaterialRn, true, "changed");
		    	
		    	
		    	if(allowPass){
		    		hasClicked = true;
				
			    	EditText quantity = (EditText) mainView.findViewWithTag("quantity");
			    	String qty = quantity.getText().toString();
					// Quantity checks run in order: blank or only a sign or point; zero (allowed
					// for PO lines); 100000 or more; more than three digits after the point (for
					// example, "1.2345" is rejected and "1.234" passes). Each error dialog clears
					// hasClicked when it closes.
					if(qty.length()==0 || qty.equals(".") || qty.equals("-") || qty.equals("-.")){
						allowPass = false;
						buildErrorDialog("The quantity cannot be blank.");
					} else if (Double.parseDouble(qty)==0&& !fromPO) {
						allowPass = false;
						buildErrorDialog(getString(R.string.zeroQuantityErrorMessage));
					} else if (Double.parseDouble(qty)>=100000) {
						allowPass = false;
						buildErrorDialog(getString(R.string.lessThanHundredThousandQuantityErrorMessage));
					} else if(qty.indexOf(".")>-1 && qty.substring(qty.indexOf(".")+1).length()>3){
						allowPass = false;
						buildErrorDialog(getString(R.string.threeDecimalPointsQuantityErrorMessage));
					} else {
						
						String[] args1 = {currentMaterialRn};
						
						if (fromPO) 
						{//Check this quantity number doesn't exceed the PO quantity
							SQLiteDatabase myDataBase = TechAnywhereDroid.getDatabase(this);
				        	Cursor cursor1 = myDataBase.rawQuery("SELECT POQty FROM wo_material_list WHERE RN = ?", args1);
				        	
				        	if(cursor1.moveToFirst()){
				        		BigDecimal poQty = new BigDecimal(cursor1.getString(0));
			        			
				    			if (new BigDecimal(qty).compareTo(poQty)>0){
			        				allowPass = false;
			        				buildErrorDialog(getString(R.string.quantityExceedingPurchaseOrderQuantityErrorMessage, poQty.toString()));
			        				return;
			        			}
				        	}
				        	cursor1.close();
				    	}
			
						// PO lines show the part as a TextView and others as a Button, so the view
						// is cast to match the mode.
						String part_id = "";
						if (!fromPO)
						{
							Button p = (Button) mainView.findViewWithTag("part_number");
							part_id = p.getText().toString();
						}
						else
						{
							TextView p = (TextView) mainView.findViewWithTag("part_number");
							part_id = p.getText().toString();
						}
		    			
		    			// "" when the part number is not in static_part_list.
		    			String part_rn = partRNForId(part_id);
		    			
		    			
						TextView d = (TextView) mainView.findViewWithTag("description");
						final String des = d.getText().toString();
			
						String locat_id = "";
						if (fromPO)
						{
							TextView l = (TextView) mainView.findViewWithTag("location_id");
							locat_id = l.getText().toString();
						}
						else
						{
							// The spinner position indexes the parallel locationIds array, giving
							// the id without the description.
							Spinner l = (Spinner) mainView.findViewWithTag("location_id");
							locat_id = locationIds[l.getSelectedItemPosition()];		
						}
						
						String bill_qty = qty; //#Default to the quantity when the bill quantity isn't shown
						if (showBillable)
						{
							EditText bq = (EditText) mainView.findViewWithTag("bill_qty");
							bill_qty 	= bq.getText().toString();
						}
						
						// A serial is only read for serialized parts; on non-PO lines it is the
						// spinner's selected string, and the first entry is "".
						String serial_num = "";
						if (serialPart)
						{
							if (fromPO)
							{
								TextView sn = (TextView) mainView.findViewWithTag("serial_number");
								serial_num = sn.getText().toString();
							}
							else
							{
								Spinner sn = (Spinner) mainView.findViewWithTag("serial_number");
								serial_num = (String) sn.getSelectedItem();
							}
						}
						
						// A non-PO serialized line must have a non-blank serial selected before it
						// can be saved.
						if (!serial_num.equals("") || !serialPart || fromPO)
						{
							// A serialized line's bill quantity must parse to 0 or 1; for example,
							// "2" is rejected, and a blank value fails parsing and shows the blank
							// bill quantity message.
							if(serialPart){
								try{
									double billQty = Double.parseDouble(bill_qty.trim());
									if(billQty!=0.0&&billQty!=1.0){
										buildErrorDialog(getString(R.string.serialNumerQuantityRestrictionErrorMessage));
										return;
									}
								} catch(NumberFormatException e){
									buildErrorDialog(getString(R.string.validNoblankBillQuantityErrorMessage));
									return;
								}
							}
							// PO lines take their location from the technician default, so an
							// empty value means the technician has none set.
							if(fromPO&&locat_id.trim().equals("")){
								buildErrorDialog(getString(R.string.techDefaultLocationMaterialLineErrorMessage));
							} else {
								// Every key field must be filled, and "Search Parts" means no part
								// was picked.
								if (!qty.trim().equals("") && !part_id.trim().equals("") && 
										!part_id.trim().equals("Search Parts") && !locat_id.trim().equals("") && !bill_qty.trim().equals(""))
								{
									if (currentMaterialRn.equals("0")){
										// The element order matches the 17 placeholders in
										// insertData's VALUES list, and the fixed columns are
										// filled in the SQL itself.
										String[] insArgs = new String[17];
										
										Calendar c = Calendar.getInstance(); 
								        // The new row's RN is the current time formatted down to
								        // milliseconds; insertData also passes it to the
								        // requirement table update.
								        String uniqueTime = new SimpleDateFormat("yyMMddHHmmssS").format(c.getTime()); 
								        
										insArgs[0] = qty;
										insArgs[1] = "";
										insArgs[2] = part_id;
										insArgs[3] = des;
										insArgs[4] = currentEquipId;
										insArgs[5] = currentWOId; 
										insArgs[6] = uniqueTime; //#rn
										insArgs[7] = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()); //#sys_date
										insArgs[8] = locat_id;
										insArgs[9] = "";
										insArgs[10] = "";
										insArgs[11] = "";
										insArgs[12] = bill_qty;
										insArgs[13] = part_rn;
										insArgs[14] = serial_num;
										insArgs[15] = "";
										insArgs[16] = "";
										if(allowPass){
											insertData(insArgs);
										}
									} else {
										Calendar c = Calendar.getInstance(); 
										// The order matches updateData's placeholders, with the RN
										// last for the WHERE clause.
										String[] updArgs = {qty, part_id, des, new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()), 
												locat_id, part_rn, bill_qty, serial_num, currentMaterialRn};
										if(allowPass){
											updateData(updArgs);
										}
									}
								} else {
									buildErrorDialog(getString(R.string.allFieldsRequiredErrorMessage));
								}
							}	
						} else {
							buildErrorDialog(getString(R.string.pleaseSelectSerialNumberErrorMessage));
						}
			    	}
		    	}
		    }
		    break;
		case 2://Delete
			// Deletion only goes ahead through the confirmation flow after the same edit check
			// used for saving.
			if (Material.checkMaterialLineForEdit(this, currentEquipId, currentMaterialRn, true, "deleted"))
			{
				Material.confirmMaterialDeletion(this, currentEquipId, currentMaterialRn, true, currentWOTechRn);
			}
			hasClicked = false;
	        break;
		case 3:
			// The lookup includes serialized parts and offers the truck stock checkbox; its result
			// comes back to onActivityResult with request code 0.
			Intent intent = new Intent(getBaseContext(),MaterialLookup.class);
			Bundle bundle = new Bundle();
			bundle.putBoolean("excludeSerial", false);
			bundle.putBoolean("showTruckStockCheckbox", true);
			intent.putExtras(bundle);
			startActivityForResult(intent, 0);
			break;
		}
    }
    
    //#Update the data
	private void updateData(final String[] updArgs){
		// Rewrites the editable columns of the row with this RN. On failure it shows a toast and
		// clears hasClicked so the user can retry; on success it finishes the activity.
		String update = "UPDATE wo_material_list SET Quantity = ? , [Part Number] = ? , Description = ? , " +
		"Date = ? , [Location Id] = ? , PartNumberRN = ?, BillQty = ?, PartSerialNumber = ? WHERE RN = ?";
		
		SQLiteDatabase myDataBase = TechAnywhereDroid.getDatabase(this);
    	
		try {
			myDataBase.execSQL(update, updArgs);
    	} catch (Exception e){
			Toast.makeText(MaterialEdit.this, R.string.failureToSaveMaterialToastMessage,
					Toast.LENGTH_SHORT).show();
			hasClicked = false;
    		return;
    	}
		
        Toast.makeText(MaterialEdit.this, R.string.savedSuccessfully,
				Toast.LENGTH_SHORT).show();
         
    	finish();  
	}
	
	// Insert the data
	private void insertData(final String[] insArgs){
		// The 17 placeholders map onto insArgs in order. PO#, POQty, ServerPO and [-] are written
		// as '', and Transmitted and SignedOff as 'n'.
		String insertStatement = "INSERT INTO wo_material_list (Quantity, [Unit Cost], [Part Number], Description, " +
    		"[Equipment Id], [PO#], [Work Order Id], Transmitted, RN, Date, [Location Id], [Unit Price], Price, Taxable, " +
    		"BillQty, POQty, ServerPO, [-], PartNumberRN, SignedOff, PartSerialNumber, FlatRateRN, QuoteRN) " +
    		"VALUES(?,?,?,?,?,'',?,'n',?,?,?,?,?,?,?,'','','',?,'n',?,?,?)";
		SQLiteDatabase myDataBase = TechAnywhereDroid.getDatabase(this);
    	
		try {
        	myDataBase.execSQL(insertStatement, insArgs);
        	// Records the new RN (insArgs[6]) with the requirement table, using the tech RN
        	// received from the intent.
        	TechAnywhereDroid.updateRequirementTableWithInsertion(this, currentWOTechRn, insArgs[6], 1);
    	} catch (Exception e) {
			Toast.makeText(MaterialEdit.this, R.string.failureToSaveMaterialToastMessage,
					Toast.LENGTH_SHORT).show();
			hasClicked = false;
			return;
    	}
		
       Toast.makeText(MaterialEdit.this, R.string.savedSuccessfully,
				Toast.LENGTH_SHORT).show();
        
		finish();
	}
	
	/**
	 * The serial spinner and its label (serial_number_tv) are always shown or hidden together.
	 */
	private void setSerialSpinnerVisibility(int visibility){
		mainView.findViewWithTag("serial_number").setVisibility(visibility);
		mainView.findViewWithTag("serial_number_tv").setVisibility(visibility);
	}
    
    /**
     * Returns the serial numbers still free for a part, with "" always first so that the spinner
     * can show no selection; for example, two matching serials give an array of length 3.
     */
    private String[] buildSerialNumberArray(SQLiteDatabase database, String partNumberRN)
    {
    	// Only the blank entry is offered when adding without a chosen part
    	String[] serialsStillInList = {""};
    	
    	String locationId = "";
    	// With a null RN, add mode returns {""} at once, and edit mode takes part and location
    	// from the stored row.
    	if (partNumberRN == null)
    	{	//Since the user has not selected a partNumber from the lookup we use details from material line - or if we are adding, we can't proceed
    		if (currentMaterialRn.equals("0")){
    			return serialsStillInList;
    		} else {
    			String[] queryArgs = {currentMaterialRn};
        		Cursor c = database.rawQuery("SELECT PartNumberRN, [Location Id] FROM wo_material_list WHERE RN = ?", queryArgs);
        		if(c.moveToFirst()){
        			partNumberRN = c.getString(0);
        			locationId = c.getString(1);
        		}
        		c.close();
    		}
    	} else { //#Get the user selected location id at this point
			// A non-null RN reads the location from the spinner, so this path needs the non-PO
			// spinner row.
			Spinner s = (Spinner) mainView.findViewWithTag("location_id");
			locationId = locationIds[s.getSelectedItemPosition()];
		}
    	
    	// Exclude serial numbers already used on other material lines for this part
    	String[] queryArgs = {partNumberRN, locationId, currentMaterialRn, partNumberRN};
		// Serials used on other lines for the same part are excluded; the RN != current condition
		// keeps this line's own serial selectable.
		Cursor c1 = database.rawQuery("SELECT s.SerialNumber FROM static_part_serial_list as s WHERE s.InventoryRN = ? " +
		"AND s.LocationId = ? AND s.SerialNumber NOT IN (SELECT PartSerialNumber FROM wo_material_list " +
		"WHERE RN != ? AND PartNumberRN = ?)", queryArgs);
		String[] serialNumbers = new String[c1.getCount() + 1];
		serialNumbers[0] = "";
		if (c1.moveToFirst()){
			while(!c1.isAfterLast()){
				serialNumbers[c1.getPosition() + 1] = c1.getString(0);
				c1.moveToNext();
			}
		}

		c1.close();
		
		return serialNumbers;
    }
	
	/**
	 * Shows a non-cancelable error dialog. Both the OK button and dismissal clear hasClicked, so a
	 * corrected save can be tried again.
	 */
	private void buildErrorDialog(String message){
		AlertDialog dialog = new AlertDialog.Builder(this)
		.setIconAttribute(android.R.attr.alertDialogIcon)
		.setTitle(R.string.Error)
		.setMessage(message)
		.setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				hasClicked = false;
			}
		})
		.setCancelable(false)
		.show();
		
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){

			@Override
			public void onDismiss(DialogInterface dialog) {
				hasClicked = false;
			}
			
		});
	}
}
