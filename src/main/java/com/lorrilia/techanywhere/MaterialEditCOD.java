/*
 * Shows and saves one material line (a part used on a work order's equipment) in a form backed by
 * SQLite tables, in either add or edit mode. onCreate reads the work order, equipment, material RN
 * and work order tech RN from the intent extras; a material RN of "0" selects add mode. getData
 * and getDefaults query the database for twelve row values and defaults, AddEditAdapter builds the
 * view from them, and every field is then found by its tag. Text watchers keep bill quantity and
 * price in step, the part lookup returns through onActivityResult, and onClick validates the form
 * before insertData or updateData saves it and finishes. getData must run before getDefaults,
 * because it fills the location arrays that getDefaults indexes.
 */
package com.lorrilia.techanywhere;

import android.app.AlertDialog;
import android.content.Context;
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
import java.util.Locale;

import org.json.JSONException;

public class MaterialEditCOD extends BaseActivity implements View.OnClickListener{
	
	/**
	 * Work order id from the "wo_id" extra, used for the default tax lookup and for pricing
	 * through getUnitPrice.
	 */
	private String currentWOId;
	private String currentEquipId;
	/**
	 * "0" means a new line is being added; any other value is the RN of the wo_material_list row
	 * being edited, and every edit-mode query filters on it.
	 */
	private String currentMaterialRn;
	/**
	 * Work order technician RN, passed on to deletion and to the requirement table update after an
	 * insert.
	 */
	private String currentWOTechRn;
	/**
	 * Root view built by AddEditAdapter; all widgets are found in it by tag, using the rowIDs
	 * values plus "btnLeft", "btnRight" and the "_tv" labels.
	 */
	private View mainView;
	/**
	 * Save guard: set once a save passes the edit check, so a second tap does nothing; error
	 * dialogs, failed saves and the delete button reset it.
	 */
	private Boolean hasClicked = false;
	
	/**
	 * Parallel arrays: index i of the labels, rowIDs, rowAddTypes and rowEditTypes describes the
	 * same row, and getData and getDefaults return values in this same order (0 quantity through
	 * 11 quoteRN); onCreate replaces these labels with string resources.
	 */
	private String[] rowDisplayFields = new String[]{"Quantity", "Part Number", "Description", "Unit of Measure", 
			"Location", "Serial Number", "PO#", "Unit Price", "BillQty", "Price", "Taxable", "QuoteRN"};
	private final String[] rowIDs = new String[]{"quantity", "part_number", "description", "unit_of_measure", 
			"location_id", "serial_number", "po", "unit_price", "bill_qty", "price", "taxable", "quoteRN"}; 
	/**
	 * Widget kind per row in add mode; the PO# row gets no widget when adding.
	 */
	private final int[] rowAddTypes = new int[]{AddEditAdapter.edit, AddEditAdapter.button, AddEditAdapter.text, AddEditAdapter.text, AddEditAdapter.spinner, AddEditAdapter.spinner, AddEditAdapter.none, AddEditAdapter.edit, AddEditAdapter.edit, AddEditAdapter.text, AddEditAdapter.spinner, AddEditAdapter.text};
	/**
	 * Widget kind per row in edit mode; onCreate switches entries 1, 4 and 5 to plain text for
	 * lines that came from a purchase order, so part, location and serial are shown read-only.
	 */
	private final int[] rowEditTypes = new int[]{AddEditAdapter.edit, AddEditAdapter.button, AddEditAdapter.text, AddEditAdapter.text, AddEditAdapter.spinner, AddEditAdapter.spinner, AddEditAdapter.text, AddEditAdapter.edit, AddEditAdapter.edit, AddEditAdapter.text, AddEditAdapter.spinner, AddEditAdapter.text};
	/**
	 * True for lines from a purchase order; it decides between widget kinds and whether getData
	 * reads the location list at all.
	 */
	private boolean fromPO;
	/**
	 * locationIds and displayedLocations are filled together by getData when the line is not from
	 * a PO; spinner position i shows displayedLocations[i] ("id - description") and maps back to
	 * locationIds[i].
	 */
	private String[] locationIds;
	private String[] displayedLocations;
	/**
	 * True when the part is serialized; set by getData and onActivityResult, it shows the serial
	 * row, locks quantity and turns on the serial checks in onClick.
	 */
	private boolean serialPart = false;
	/**
	 * Lets the location listener skip its first call, which comes from the spinner taking its
	 * default selection.
	 */
	private boolean first = true;
	/**
	 * Set by getData when the stored line is transmitted or signed off; it selects transmittedMode
	 * for the adapter.
	 */
	private boolean transmitted = false;
	/**
	 * Pricing date in yyyy-MM-dd form: today in add mode, or the stored line's Date once
	 * getDefaults has run in edit mode.
	 */
	private String date = "";
	/**
	 * True when the line belongs to a quote; it disables bill quantity and stops the automatic
	 * price updates.
	 */
	private boolean fromQuote = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Sized from rowIDs so labels line up with tags; adding a row means extending every
		// parallel array and both value builders.
		rowDisplayFields = new String[rowIDs.length];
		rowDisplayFields[0] = getString(R.string.Quantity);
		rowDisplayFields[1] = getString(R.string.PartNumber);
		rowDisplayFields[2] = getString(R.string.Description);
		rowDisplayFields[3] = getString(R.string.UnitofMeasure);
		rowDisplayFields[4] = getString(R.string.location);
		rowDisplayFields[5] = getString(R.string.SerialNumber);
		rowDisplayFields[6] = getString(R.string.poPoundSign);
		rowDisplayFields[7] = getString(R.string.UnitPrice);
		rowDisplayFields[8] = getString(R.string.BillQty);
		rowDisplayFields[9] = getString(R.string.Price);
		rowDisplayFields[10] = getString(R.string.Taxable);
		rowDisplayFields[11] = getString(R.string.QuoteRN);
	
		//Get the current workorder id from the caller
		Bundle extras = getIntent().getExtras(); 
		// The material_rn extra must be present, since currentMaterialRn is dereferenced right
		// away to pick the mode.
		currentWOId = extras.getString("wo_id");
		currentEquipId = extras.getString("equip_id");
		currentMaterialRn = extras.getString("material_rn");
		currentWOTechRn = extras.getString("woTechRn");
		
		setTitle(getString(R.string.materialEditCodTitle) + currentEquipId);
		
    	// Computed before getData, which branches on it to choose its queries.
    	fromPO = TechAnywhereDroid.materialFromPO(currentMaterialRn, true, getBaseContext());
		
		if (currentMaterialRn.equals("0")){ //if this is for add material
			// Today's date becomes the pricing date passed to getUnitPrice when a part is picked.
			date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Calendar.getInstance().getTime());
			// getData returns null after it has already shown the no-locations alert, so onCreate
			// stops without setting a content view.
			ArrayList<Object> dataArray = getData();
			if (dataArray == null)
				return;
			// Must follow getData, because it indexes locationIds and displayedLocations.
			String[] defaultValues = getDefaults();
			AddEditAdapter adapter = new AddEditAdapter(rowDisplayFields, rowIDs, rowAddTypes, dataArray, defaultValues, AddEditAdapter.addMode);
			mainView = adapter.buildView(this);
			setContentView(mainView);
		}else{ //if this is for edit material
			// PO lines show part, location and serial as text because those values come from the
			// purchase order.
			if(fromPO){
				rowEditTypes[1] = AddEditAdapter.text;
				rowEditTypes[4] = AddEditAdapter.text;
				rowEditTypes[5] = AddEditAdapter.text;
			}
			ArrayList<Object> dataArray = getData(); //data array
			if (dataArray == null)
				return;
			String[] defaultValues = getDefaults();
			// transmitted is only set inside getData, so the mode is chosen after that call.
			AddEditAdapter adapter = new AddEditAdapter(rowDisplayFields, rowIDs, rowEditTypes, dataArray, defaultValues, (transmitted? AddEditAdapter.transmittedMode : AddEditAdapter.editMode));
			mainView = adapter.buildView(this);
			setContentView(mainView);
		}
		
		// The quoteRN row holds the parent quote RN resolved by getData; any non-blank value marks
		// a quote line.
		if( !((TextView)mainView.findViewWithTag("quoteRN")).getText().toString().trim().equals("") ){
			fromQuote = true;
		}
		if(fromQuote){
			((EditText)mainView.findViewWithTag("bill_qty")).setEnabled(false);
		}else{
			// Non-quote lines hide the quote row and its label.
			mainView.findViewWithTag("quoteRN").setVisibility(View.GONE);
			mainView.findViewWithTag("quoteRN_tv").setVisibility(View.GONE);
		}
		
		// btnLeft is the save button, handled in onClick.
		View leftButton = mainView.findViewWithTag("btnLeft");
		leftButton.setOnClickListener(this);
		
		boolean enableManualEntry = true;
		// If the config flag cannot be read, the exception is logged and manual entry stays
		// enabled; a false flag hides the save button.
		try{ enableManualEntry = TechAnywhereDroid.configs.getBoolean("configEnableManualMaterialEntry"); }
		catch(Exception ex){ ex.printStackTrace(); }
		if(!enableManualEntry){ leftButton.setVisibility(View.GONE); }
		
		//Put the focus in the price field
		View priceField = mainView.findViewWithTag("price");
		// Touch-mode focusability is needed for requestFocus to take effect on touch screens.
		priceField.setFocusableInTouchMode(true);
		priceField.requestFocus();
		
		// Only non-PO lines have the part lookup button, so only they get the click listener.
		if(!fromPO){
			View partNo = mainView.findViewWithTag("part_number"); //the 'Search Parts' button 
			partNo.setOnClickListener(this);
		}
		
		EditText qtyEt = (EditText)mainView.findViewWithTag("quantity");
		// Decimal numeric keyboard without the signed flag.
		qtyEt.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
		
		//Add listener for the quantity field to make entry easier
		qtyEt.addTextChangedListener(new TextWatcher(){
			// Copies each quantity change into bill quantity, which in turn fires the bill
			// quantity watcher and recalculates price; it stops early under flat-rate billing or
			// on quote lines, and a missing config key makes it do nothing.
			public void afterTextChanged(Editable e) {
				try{
					if(TechAnywhereDroid.configs.getBoolean("configEnableFlatRateBilling") || fromQuote){ return; }
					EditText quantity = (EditText) mainView.findViewWithTag("quantity"); 
					// The two branches cast bill_qty differently but set the same text.
					if(fromPO){ 
						TextView bill_qty = (TextView) mainView.findViewWithTag("bill_qty");
						bill_qty.setText(quantity.getText().toString());
					}
					else{ 
						EditText bill_qty = (EditText) mainView.findViewWithTag("bill_qty");
						bill_qty.setText(quantity.getText().toString());
					}
				}catch(JSONException ex){ }
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		
		EditText unitPriceEt = (EditText)mainView.findViewWithTag("unit_price");
		unitPriceEt.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
		
		//Add listener to the unit price field so that price may be autocalculated based on unit price and quantity
		unitPriceEt.addTextChangedListener(new TextWatcher(){
			// Recomputes price as unit price times bill quantity, rounded up to two decimals with
			// ROUND_CEILING: 2.5 times 1.333 is 3.3325, shown as 3.34. Both inputs go through
			// returnTextForBigDecimalConversion first, and nothing changes while either is null or
			// empty.
			public void afterTextChanged(Editable e) { 
				if(!fromQuote){
					TextView priceTV = (TextView) mainView.findViewWithTag("price");
					String billQty = TechAnywhereDroid.returnTextForBigDecimalConversion(((EditText)mainView.findViewWithTag("bill_qty")).getText().toString()); 
					String unitPrice = TechAnywhereDroid.returnTextForBigDecimalConversion(((EditText)mainView.findViewWithTag("unit_price")).getText().toString());
					if (unitPrice != null && !unitPrice.equals("") && billQty != null && !billQty.equals("") ){
						BigDecimal unitPriceBD = new BigDecimal(unitPrice);
						BigDecimal billQtyBD = new BigDecimal(billQty);
						String field = unitPriceBD.multiply(billQtyBD).setScale(2, BigDecimal.ROUND_CEILING).toString();
						priceTV.setText(field);
					}
				}
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {	}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		
		EditText billings = (EditText) mainView.findViewWithTag("bill_qty");
		billings.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
		
		//Add listener to the bill quantity field so that price may be autocalculated based on unit price and bill quantity as it is entered
		billings.addTextChangedListener(new TextWatcher(){
			// Same price calculation when bill quantity changes, here without the quote check; a
			// lone "." becomes "0." so BigDecimal reads it as zero and the price shows 0.00.
			public void afterTextChanged(Editable e) {
				EditText unitPrice = (EditText) mainView.findViewWithTag("unit_price");
				TextView priceTV = (TextView) mainView.findViewWithTag("price");
				EditText bill_qty = (EditText) mainView.findViewWithTag("bill_qty"); 
				String unitPriceString = unitPrice.getText().toString();
				String bill_qtyString = bill_qty.getText().toString();
				if(unitPriceString.equals("."))
					unitPriceString = "0.";
				if(bill_qtyString.equals("."))
					bill_qtyString = "0.";
				if (unitPriceString != null && !unitPriceString.equals("") && bill_qtyString != null && !bill_qtyString.equals("") ){
					BigDecimal unitPriceBD = new BigDecimal(unitPriceString);
					BigDecimal billQtyBD = new BigDecimal(bill_qtyString);
					String field = unitPriceBD.multiply(billQtyBD).setScale(2, BigDecimal.ROUND_CEILING).toString();
					priceTV.setText(field);
				}
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		
		// Only an existing line can be deleted, so btnRight is wired only in edit mode.
		if ( !currentMaterialRn.equals("0") ){ 
			View delete = mainView.findViewWithTag("btnRight"); 
			delete.setOnClickListener(this); 
		}
		
		// Serialized parts lock the quantity instead.
		if( !serialPart ){
			// Non-serialized parts hide the serial row; serialized parts keep quantity fixed, at 1
			// once picked through the lookup.
			setSerialSpinnerVisibility(View.GONE);
		}else{
			qtyEt.setEnabled(false);
		}
		
		if(!fromPO){
			// Changing location reloads the serial list, because available serials depend on the
			// selected location.
			Spinner loc = (Spinner) mainView.findViewWithTag("location_id");
			loc.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View  view, int pos, long id) {
					if (first){/*Just built default setting for location spinner, so skip to avoid unnecessary work*/first = false;}
					else{
						//Recalculate the serial array for the new location
						SQLiteDatabase db = TechAnywhereDroid.getDatabase(MaterialEditCOD.this);
						Button partNumBut = (Button) mainView.findViewWithTag("part_number"); 
						String partNumber = partNumBut.getText().toString();
						// Maps the part number shown on the button to its PartNumberRN; partRn
						// stays "" when nothing matches, such as the "Search Parts" label.
						Cursor partCur = db.rawQuery("SELECT PartNumberRN FROM static_part_list WHERE [Part Number] = ?", new String[]{partNumber});
						String partRn = "";
						if (partCur.moveToFirst())
							partRn = partCur.getString(0);
						partCur.close();
						//end of getting part rn
						String[] serialArray = buildSerialNumberArray(TechAnywhereDroid.getDatabase(MaterialEditCOD.this), partRn);
		                ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(MaterialEditCOD.this, android.R.layout.simple_spinner_item, serialArray);
		                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		                adapter.notifyDataSetChanged();
		                //Set the new serial array
		                Spinner serialSpin = (Spinner) mainView.findViewWithTag("serial_number");
		                serialSpin.setAdapter(adapter);
					}
				}
				public void onNothingSelected(AdapterView<?> parent) {}
			});
		}
		
		boolean limitToTruckStock = false;
		try{ limitToTruckStock = TechAnywhereDroid.configs.getBoolean("configLimitToTruckStock"); }
		catch(JSONException ex){}
		// With truck stock limiting on, the location stays at its default, which getDefaults takes
		// from the technician's location.
		if(limitToTruckStock && !fromPO){ ((Spinner)mainView.findViewWithTag("location_id")).setEnabled(false); }
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Technician id and configs live in static fields of TechAnywhereDroid; saving them lets
		// onRestoreInstanceState put them back when the activity is recreated.
		savedInstanceState.putString("TechId", TechAnywhereDroid.TechnicianId);
		savedInstanceState.putString("configs", TechAnywhereDroid.configs.toString());
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);
		TechAnywhereDroid.TechnicianId = savedInstanceState.getString("TechId");
		TechAnywhereDroid.restoreConfigsFromString(savedInstanceState.getString("configs"));
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.homemenu, menu);
	    return true;
    }
	
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
	    switch (item.getItemId()) {
		    case R.id.aedhome:
		    	// Passing homeResult back lets each calling screen finish in turn until the home
		    	// screen is reached.
		    	setResult(TechAnywhereDroid.homeResult);
		    	finish();
		    	return true;
		    default:
		        return super.onOptionsItemSelected(item);
	    }
    }
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		String box_id = "";
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == TechAnywhereDroid.homeResult){
			//18097 signifies return to homescreen, a global result
			setResult(TechAnywhereDroid.homeResult);
			finish();
		}
		// Everything below depends on the lookup's "part" extra; if no Intent came back or a field
		// is missing, the exception is logged and the form stays as it was.
		try{
		//Select the variables from their form fields
		Bundle extras = data.getExtras(); 
		Button partnum_box = (Button) mainView.findViewWithTag("part_number"); //get the 'Search Parts' button box id
		TextView description_box = (TextView) mainView.findViewWithTag("description"); //get the description box id
		EditText unit_price_box = (EditText) mainView.findViewWithTag("unit_price"); //get the unit price box id
		TextView unit_of_measure_box = (TextView) mainView.findViewWithTag("unit_of_measure"); //get the unit of measure box id
		String part = extras.getString("part"); //the part number chosen in the lookup
		
		// An empty part leaves the text fields untouched, but the serial check below still runs.
		if (!part.equals("")){
			SQLiteDatabase db = TechAnywhereDroid.getDatabase(this);
			String details[] = getPartInfo(db, part);
	
			partnum_box.setText(part);
			description_box.setText(details[0]);
			// Setting the unit price fires the unit price watcher, so price updates at once if
			// bill quantity is filled.
			unit_price_box.setText(getUnitPrice(this, TechAnywhereDroid.getDatabase(this), part, currentWOId, date));
			unit_of_measure_box.setText(details[1]);
		}
		
		//End of data entry from lookup
		
		//Look up to see if part is serialized. 
		SQLiteDatabase db = TechAnywhereDroid.getDatabase(this);
		String partNum = "";
		// A SerializedFlag of "y" marks a serialized part; with no matching row, serialPart keeps
		// its previous value and partNum stays "".
		Cursor serialCur = db.rawQuery("SELECT PartNumberRN, SerializedFlag FROM static_part_list WHERE [Part Number] = ?", new String[]{part});
		if (serialCur.moveToFirst()){
			partNum = serialCur.getString(0);
			if (serialCur.getString(1).equals("y"))
				serialPart = true;
			else
				serialPart = false;
		}
		serialCur.close();
		// A non-null RN (even "") makes the serial list use the location currently selected in the
		// spinner.
		String serialArrayFinished[] = buildSerialNumberArray(TechAnywhereDroid.getDatabase(this), partNum);
		EditText quantity_box = (EditText)mainView.findViewWithTag("quantity");
		if (serialPart){
			setSerialSpinnerVisibility(View.VISIBLE);
            ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, serialArrayFinished);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            adapter.notifyDataSetChanged();
            Spinner sp = (Spinner)mainView.findViewWithTag("serial_number");
            sp.setAdapter(adapter);
            // A serialized part is billed one unit at a time; setting "1" also copies into bill
            // quantity through the quantity watcher.
            quantity_box.setText("1");
            quantity_box.setEnabled(false);
		}
		else{
			setSerialSpinnerVisibility(View.GONE);
			quantity_box.setEnabled(true);
		}
	}catch (Exception ex){
		//No action taken to prevent crashes when appropriate fields are not found.
		ex.printStackTrace();
	}
}

	/**
	 * Reads the part's list price, cost and markup and hands them, with the work order and pricing
	 * date, to Calculations.calculateUnitPriceForPartNumber; the result is rounded half-up to two
	 * decimals, so 12.345 becomes 12.35. Returns "" when the part is not in static_part_list, and
	 * needs both price columns to parse as BigDecimal.
	 */
	public static String getUnitPrice(Context context, SQLiteDatabase db, String partNumber, String woId, String woDate){
		Cursor cur = db.rawQuery("SELECT [Unit Price], [Unit Cost], Markup FROM static_part_list WHERE [Part Number] = ?", new String[]{partNumber});
		String returnee = "";
		if (cur.moveToFirst()){
			//Calculate the unit price here
			String markup = cur.getString(2);
			returnee  = Calculations.calculateUnitPriceForPartNumber(new BigDecimal(cur.getString(0)), new BigDecimal(cur.getString(1)), markup, context, db, woId, woDate);
			returnee = new BigDecimal(returnee).setScale(2, BigDecimal.ROUND_HALF_UP).toString();
		}
		cur.close();
		return returnee;
	}
	
	/**
	 * Looks up the PartNumberRN for a part number, or "" when there is no match.
	 */
	private String partRNForId(String partId){
		SQLiteDatabase db = TechAnywhereDroid.getDatabase(this);
		//Get the part RN		
		Cursor partNumberCur = db.rawQuery("SELECT PartNumberRN FROM static_part_list WHERE [Part Number] = ?", new String[]{partId});
		String partRN = "";
		if(partNumberCur.moveToFirst()){
			partRN = partNumberCur.getString(0);
		}
		partNumberCur.close();
		return partRN;
	}

	//Receive the data for the activity, passing this to the adapter; returns null if no locations exist
	private ArrayList<Object> getData() {
		// Builds the twelve row values in rowIDs order; entries 4, 5 and 10 are string arrays for
		// spinner rows, or plain strings where the row is text.
		ArrayList<Object> returnee = new ArrayList<Object>();
		
		
		// Stay "" on the PO path when the technician has no matching location row.
		Object locationList = "";
		Object serialArray = "";
		if (!fromPO){
			SQLiteDatabase db = TechAnywhereDroid.getDatabase(this);
			Cursor locationCursor = db.rawQuery("SELECT [Location Id], [Location Description] FROM static_location_list", null);
			// Both arrays are sized from the row count and filled by cursor position, so index i
			// matches spinner position i.
			locationIds = new String[locationCursor.getCount()];
			displayedLocations = new String[locationIds.length];
			if(locationCursor.moveToFirst()){
				while(!locationCursor.isAfterLast()){
					locationIds[locationCursor.getPosition()] = locationCursor.getString(0);
					displayedLocations[locationCursor.getPosition()] = locationCursor.getString(0) + " - " + locationCursor.getString(1);
					locationCursor.moveToNext();
				}
			}else{
				// With no locations a line cannot be saved, so an alert is shown and null tells
				// onCreate to stop.
				locationCursor.close();
				MaterialEdit.buildErrorAlertForNoLocations(this, currentMaterialRn);
				return null;
			}
			locationList = displayedLocations;
			locationCursor.close();
			
			// A null RN uses this line's stored part and location, and returns just [""] in add
			// mode; more than one entry means at least one serial is available, so the part counts
			// as serialized.
			String[] multipleSerialArray = buildSerialNumberArray(TechAnywhereDroid.getDatabase(this), null);
			serialArray = multipleSerialArray;
			if (multipleSerialArray.length > 1 ){ serialPart = true; }
		}else{
			SQLiteDatabase db = TechAnywhereDroid.getDatabase(this);
    		//Select the location of the technician
    		Cursor locationCursor = db.rawQuery("SELECT [Location Description], tech_location_id FROM tech_info_list, static_location_list WHERE tech_info_list.tech_location_id = static_location_list.[Location Id] AND tech_id = ?", new String[]{TechAnywhereDroid.TechnicianId});
    		if (locationCursor.moveToFirst()){
    			locationList = locationCursor.getString(1);
    		}
    		locationCursor.close();
    		
    		//Initialize the serial numbers if any
    		String serialNumber = ""; 
    		Cursor partInfo = db.rawQuery("SELECT Quantity, [Part Number], Description, [Location Id], [PO#], [Unit Price], BillQty, Price, Taxable, PartSerialNumber, Date, CASE WHEN QuoteRN != '' THEN (SELECT ParentRN FROM wo_quote_list WHERE QuoteScopeRN = QuoteRN) ELSE '' END AS QuoteRN, Transmitted, SignedOff FROM wo_material_list WHERE RN = ?", new String[]{currentMaterialRn});
    		if (partInfo.moveToFirst()){
    			// Column 9 is PartSerialNumber; a stored serial marks the PO line as serialized
    			// and is shown as text.
    			serialNumber = partInfo.getString(9);
	
    		}
    		if (!serialNumber.equals("")){
    			serialPart = true;
    		}
    		partInfo.close();
    		serialArray = serialNumber;
    		//No serial number array is needed for POs
	}
	// Choices for the taxable spinner; getDefaults picks which one is selected.
	String[] yes_no = new String[]{"Y", "N"};
		
		//If this is editing an existing material line
		if ( !currentMaterialRn.equals("0") ){
			//Retrieve supporting data
			SQLiteDatabase db = TechAnywhereDroid.getDatabase(this);
			// The CASE turns the stored QuoteRN (a quote scope RN) into its parent quote RN for
			// display, or "" when the line has no quote.
			Cursor partInfo = db.rawQuery("SELECT Quantity, [Part Number], Description, [Location Id], [PO#], [Unit Price], BillQty, Price, Taxable, PartSerialNumber, Date, CASE WHEN QuoteRN != '' THEN (SELECT ParentRN FROM wo_quote_list WHERE QuoteScopeRN = QuoteRN) ELSE '' END AS QuoteRN, Transmitted, SignedOff FROM wo_material_list WHERE RN = ?", new String[]{currentMaterialRn});
			if (partInfo.moveToFirst()){
				// Unit of measure is not stored on the line, so it comes from the part list, or ""
				// if the part is no longer there.
				Cursor measureCursor = db.rawQuery("SELECT UnitOfMeasurement FROM static_part_list WHERE [Part Number] = ?", new String[]{partInfo.getString(1)});
				returnee.add(0, partInfo.getString(0));
				returnee.add(1, partInfo.getString(1));
				returnee.add(2, partInfo.getString(2));
				if (measureCursor.moveToFirst()){
					returnee.add(3, measureCursor.getString(0));
				}else{
					returnee.add(3, "");
				}
				returnee.add(4, locationList);
				returnee.add(5, serialArray);
				returnee.add(6, partInfo.getString(4));
				returnee.add(7, partInfo.getString(5));
				returnee.add(8, partInfo.getString(6));
				returnee.add(9, partInfo.getString(7));
				returnee.add(10, yes_no);
				returnee.add(11, partInfo.getString(11));
				measureCursor.close();
				
				//Determine if this is transmitted for purposes of handling PO items
				String trans = partInfo.getString(12);
				// Either flag set to "y" puts the adapter into transmittedMode.
				if ( trans.trim().equals("y") || partInfo.getString(13).trim().equals("y") ){ transmitted = true; }
			}
			partInfo.close();
		}else{
			// Bill quantity starts at "0" under flat-rate billing, and blank otherwise or when the
			// config key is missing.
			String bq = "0";
			try{ 
				if(!TechAnywhereDroid.configs.getBoolean("configEnableFlatRateBilling")){ bq = ""; } }
			catch(JSONException ex){ bq = ""; }
			returnee.add(0, "");
			// The part button starts with this label; onClick treats it as no part chosen.
			returnee.add(1, "Search Parts");
			returnee.add(2, "");
			returnee.add(3, "");
			returnee.add(4, locationList);
			returnee.add(5, serialArray);
			returnee.add(6, "");
			returnee.add(7, "");
			returnee.add(8, bq);
			returnee.add(9, "0.00");
			returnee.add(10, yes_no);
			returnee.add(11, "");
		}
		return returnee; 
	}
	
	/**
	 * Returns description and unit of measure for a part; both stay null when it is not found.
	 */
	private String[] getPartInfo(SQLiteDatabase db, String part){
		String[] returnee = new String[2];
		Cursor c = db.rawQuery("SELECT Description, UnitOfMeasurement FROM static_part_list WHERE [Part Number] = ?", new String[]{part});
		if (c.moveToFirst()){
			returnee[0] = c.getString(0);
			returnee[1] = c.getString(1);
		}
		c.close();
		return returnee;
	}

	//Return defaults based on database contents
	private String[] getDefaults() {
		// Defaults in rowIDs order; only entries 1, 4, 5 and 10 are ever changed, and taxable
		// starts at "N".
		String[] returnee = new String[]{"", "", "", "", "", "", "", "", "", "", "N", ""};
		
		//Defaults for a new material line
		if( currentMaterialRn.equals("0") ){
			
			//Get the default location if and only if this is not a PO item
			if(!fromPO){
				SQLiteDatabase db = TechAnywhereDroid.getDatabase(this);
				Cursor techCur = db.rawQuery("SELECT * FROM tech_info_list WHERE tech_id = ?", new String[]{TechAnywhereDroid.TechnicianId});
				if(techCur.moveToFirst()){
					// Column 5 of SELECT * is read as the technician's location id, so this
					// depends on the column order of tech_info_list.
					String techLocationId = techCur.getString(5);
					// An unknown or missing location falls back to the first entry in the list.
					int locationIndex = Arrays.asList(locationIds).indexOf(techLocationId);
					if(locationIndex < 0){
						locationIndex = 0;
					}
					returnee[4] = displayedLocations[locationIndex];
				}
				techCur.close();
			}
			
			//Grab the default taxablility of this item
			SQLiteDatabase db = TechAnywhereDroid.getDatabase(this);
			// The default is 'N' when the work order is not taxable, otherwise the tax group's
			// TaxMaterial setting.
			Cursor taxGroupCursor = db.rawQuery("SELECT CASE WHEN wo_list.Taxable = 'N' THEN 'N' ELSE TaxMaterial END FROM static_tax_group_list, wo_list WHERE static_tax_group_list.TaxGroupRn = wo_list.TaxGroupRn AND wo_list.[Work Order Id] = ?", new String[]{currentWOId});
			if (taxGroupCursor.moveToFirst()){
				returnee[10] = taxGroupCursor.getString(0);
			}
			taxGroupCursor.close();
		}else{
			//Otherwise this is for editing an item in the table
			SQLiteDatabase db = TechAnywhereDroid.getDatabase(this);
			Cursor partCur = db.rawQuery("SELECT Quantity, [Part Number], Description, [Location Id], [PO#], [Unit Price], BillQty, Price, Taxable, PartSerialNumber, Date, CASE WHEN QuoteRN != '' THEN (SELECT ParentRN FROM wo_quote_list WHERE QuoteScopeRN = QuoteRN) ELSE '' END AS QuoteRN, Transmitted, SignedOff FROM wo_material_list WHERE RN = ?", new String[]{currentMaterialRn});
			if (partCur.moveToFirst()){
				int locationIndex = 0;
				if (!fromPO){
					locationIndex = Arrays.asList(locationIds).indexOf(partCur.getString(3));
					if(locationIndex < 0){
						locationIndex = 0;
					}
					returnee[4] = displayedLocations[locationIndex];
				}
				returnee[1] = partCur.getString(1);
				returnee[5] = partCur.getString(9);
				returnee[10] = partCur.getString(8);
				// The stored line date replaces today's date, so a new part picked while editing
				// is priced as of the line's date.
				date = partCur.getString(10);
			}
			partCur.close();
		}
		return returnee; //return default values for the other fields
	}
	
	public void onClick(View v){
		// Routes by view tag: btnLeft saves, btnRight deletes, part_number opens the lookup; any
		// other tag does nothing.
		String selectedTab = v.getTag().toString();
		int menuSelect = 0;
		if ( selectedTab.equals("btnLeft") ){ menuSelect = 1; }
		if ( selectedTab.equals("btnRight") ){ menuSelect = 2; }
		if ( selectedTab.equals("part_number") ){ menuSelect = 3; }
		switch(menuSelect){
			case 1: 
				if(hasClicked){ break; }
				//Check for edit
				if ( !Material.checkMaterialLineForEdit(MaterialEditCOD.this, currentEquipId, currentMaterialRn, true, "changed") ){ break; }
				hasClicked = true;
				//retrieve the values from the form
				EditText quantity_box = (EditText) mainView.findViewWithTag("quantity"); //get the quantity box id
				EditText bill_qty_box = (EditText) mainView.findViewWithTag("bill_qty"); //get the bill quantity box id
				EditText unit_price_box = (EditText) mainView.findViewWithTag("unit_price"); //get the unit price box id
				TextView price_box = (TextView) mainView.findViewWithTag("price"); //get the price box id
				Spinner taxable_box = (Spinner) mainView.findViewWithTag("taxable"); //get the taxable box id
				String quantity = quantity_box.getText().toString(); //get the entered quantity as a string
				String bill_qty = bill_qty_box.getText().toString(); //get the entered bill quantity as a string
				String taxable = (String) taxable_box.getSelectedItem(); //get the selected taxable item
				String unitPrice = unit_price_box.getText().toString(); //get the entered unit price as a string
				String price = price_box.getText().toString(); //get the calculated price as a string
				
				// Empty, sign-only or point-only input is rejected before parseDouble sees it;
				// zero quantity is allowed only on PO lines.
				if( quantity.length() == 0 || quantity.equals(".") || quantity.equals("-") || quantity.equals("-.") ){ buildErrorDialog(getString(R.string.emptyQuantityErrorMessage)); break; }
				if( Double.parseDouble(quantity) == 0d && !fromPO ){ buildErrorDialog(getString(R.string.zeroQuantityErrorMessage)); break; }
				// Limit and precision errors clear valid but let the later checks run, so several
				// dialogs can appear; missing-value errors stop at once with break.
				boolean valid = true;
				if(Double.parseDouble(quantity) >= 100000){
					buildErrorDialog(getString(R.string.lessThanHundredThousandQuantityErrorMessage));
					valid = false;
				}
				// Counts the digits after the point: "1.2345" has four and is rejected, "1.234"
				// passes.
				if( quantity.indexOf(".") > -1 && quantity.substring( quantity.indexOf(".") + 1 ).length() > 3 ){
					buildErrorDialog(getString(R.string.threeDecimalPointsQuantityErrorMessage));
					valid = false;
				}
				if(  unitPrice.length() == 0 || unitPrice.equals(".") ){ buildErrorDialog(getString(R.string.emptyUnitPriceErrorMessage)); break; }
				if(Double.parseDouble(unitPrice) >= 1000000){
					buildErrorDialog(getString(R.string.lessThanMillionUnitPriceErrorMessage));
					valid = false;
				}
				// Unit price allows two decimals, so "9.999" is rejected and "9.99" passes.
				if( unitPrice.indexOf(".") > -1 && unitPrice.substring( unitPrice.indexOf(".") + 1 ).length() > 2 ){
					buildErrorDialog(getString(R.string.twoDecimalUnitPriceErrorMessage));
					valid = false;
				}
				if( bill_qty.length() == 0 || bill_qty.equals(".") || bill_qty.equals("-") || bill_qty.equals("-.") ){ buildErrorDialog(getString(R.string.blankBillQuantityErrorMessage)); break; }
				if(Double.parseDouble(bill_qty) >= 100000){
					buildErrorDialog(getString(R.string.lessThanHundredThousandBillQuantityErrorMessage));
					valid = false;
				}
				if( bill_qty.indexOf(".") > -1 && bill_qty.substring( bill_qty.indexOf(".") + 1 ).length() > 3 ){
					buildErrorDialog(getString(R.string.threeDecimalPointsBillQuantityErrorMessage));
					valid = false;
				}
				
				SQLiteDatabase db = TechAnywhereDroid.getDatabase(this);
				if ( fromPO ){
					// PO lines may not use more than the ordered POQty: with POQty 5, a quantity
					// of 6 is rejected.
					Cursor POCur = db.rawQuery("SELECT POQty FROM wo_material_list WHERE RN = ?", new String[]{currentMaterialRn});
					if (POCur.moveToFirst()){
						BigDecimal POQty = new BigDecimal(POCur.getString(0));
						BigDecimal billedQty = new BigDecimal(quantity);
						if(billedQty.compareTo(POQty) > 0){
							buildErrorDialog(getString(R.string.quantityExceedingPurchaseOrderQuantityErrorMessage, POQty.toString()));
							valid = false;
						}
						
					}
					POCur.close();
				}
				
				String partNumber;
				String locationId;
				if(!fromPO){
					Button partNo = (Button) mainView.findViewWithTag("part_number"); //get the part number button
					partNumber = partNo.getText().toString(); //get the entered part number as a string
					
					Spinner loc = (Spinner) mainView.findViewWithTag("location_id"); //get the location spinner
					// Spinner position maps to the stored id through locationIds.
					locationId = locationIds[loc.getSelectedItemPosition()];
				}else{
					TextView partNo = (TextView) mainView.findViewWithTag("part_number"); //PO items show the part number as text
					partNumber = partNo.getText().toString(); //get the entered part number as a string
					
					TextView loc = (TextView) mainView.findViewWithTag("location_id"); //PO items show the location as text
					locationId = loc.getText().toString();
				}	
				// Empty when the part number is not in static_part_list.
				String RN = partRNForId(partNumber);
				TextView description = (TextView) mainView.findViewWithTag("description"); //get the description box id
				String descriptionText = description.getText().toString(); //get the entered description as a string
				
				//Get the entered serial number if any exists
				String serialNumber = "";
				if(serialPart){
					if ( fromPO){
						TextView serialNum = (TextView) mainView.findViewWithTag("serial_number"); //get the serial number text
						serialNumber = serialNum.getText().toString();
					}else{
						Spinner serial = (Spinner) mainView.findViewWithTag("serial_number"); //get the serial number spinner
						serialNumber = (String) serial.getSelectedItem(); //get the entered serial number as a string
					}
				}
				
				// The blank first serial entry counts as no selection.
				if( serialNumber.equals("") && serialPart ){
					buildErrorDialog(getString(R.string.pleaseSelectSerialNumberErrorMessage));
					break;
				} 
				
				//A serialized part may only be billed with a quantity of 0 or 1, and the bill quantity must be a number
				if(serialPart){
					try{
						String billQuantityFormatted = bill_qty.trim();
						// Accepts "0", "1" or "1.0"; "2" is rejected, and text that does not parse
						// gets its own message.
						double bq = Double.parseDouble(billQuantityFormatted);
						if(bq != 0 && bq != 1){ 
							buildErrorDialog(getString(R.string.serialNumerQuantityRestrictionErrorMessage));
							break; 
						}
					}catch(NumberFormatException nfEx){ 
						buildErrorDialog(getString(R.string.validNoblankBillQuantityErrorMessage));
						break; 
					}
				}
				
				//If all required fields are filled in
				if( !quantity.trim().equals("") && !partNumber.trim().equals("") && !partNumber.trim().equals("Search Parts") && !locationId.trim().equals("") 
						&& !unitPrice.trim().equals("") && !bill_qty.trim().equals("") && !price.trim().equals("") && !taxable.trim().equals("") ){
					if ( currentMaterialRn.equals("0") ){ //if the current material number is 0, insert; if not, update
						// Order must match the placeholders in insertData: Unit Cost is "0", RN is
						// a timestamp of the form yyMMddHHmmssS, and FlatRateRN and QuoteRN are
						// left blank.
						String values[] = new String[17];
						Calendar cal = Calendar.getInstance();
						values[0] = quantity;
						values[1] = "0";
						values[2] = partNumber;
						values[3] = descriptionText;
						values[4] = currentEquipId;
						values[5] = currentWOId;
						SimpleDateFormat smptGen = new SimpleDateFormat("yyMMddHHmmssS", Locale.getDefault());
						SimpleDateFormat isoDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
						values[6] = smptGen.format(cal.getTime());
						values[7] = isoDate.format(cal.getTime());
						values[8] = locationId;
						values[9] = TechAnywhereDroid.convertToTwoDecimalPlaces(unitPrice);
						values[10] = TechAnywhereDroid.convertToTwoDecimalPlaces(price);
						values[11] = taxable;
						values[12] = bill_qty;
						values[13] = RN;
						values[14] = serialNumber;
						values[15] = "";
						values[16] = "";
						if(valid){ insertData(values);}
					}else{
						// Order must match the SET columns in updateData, with the material RN
						// last for its WHERE clause.
						String values[] = new String[11];
						values[0] = quantity;
						values[1] = partNumber;
						values[2] = descriptionText;
						values[3] = locationId;
						values[4] = RN;
						values[5] = TechAnywhereDroid.convertToTwoDecimalPlaces(unitPrice);
						values[6] = TechAnywhereDroid.convertToTwoDecimalPlaces(price);
						values[7] = bill_qty;
						values[8] = taxable;
						values[9] = serialNumber;
						values[10] = currentMaterialRn;
						if(valid){ updateData(values); }
					}
				}else{
	
					//If any field is empty
					buildErrorDialog(getString(R.string.allFieldsRequiredErrorMessage));
				}
				break;
			case 2: // delete the current material line
				if (Material.checkMaterialLineForEdit(MaterialEditCOD.this, currentEquipId, currentMaterialRn, true, "deleted")){
					Material.confirmMaterialDeletion(MaterialEditCOD.this, currentEquipId, currentMaterialRn, true, currentWOTechRn);
				}
				// Reset here so a later save tap is not blocked.
				hasClicked = false;
				
				break;
			case 3:// open the part lookup
				// Opens the part lookup; its chosen "part" comes back through onActivityResult.
				Intent previous = new Intent(getBaseContext(), MaterialLookup.class);
				Bundle extras = new Bundle();
				extras.putBoolean("excludeSerial", false);
				extras.putBoolean("showTruckStockCheckbox", true);
				previous.putExtras(extras);
				startActivityForResult(previous, 0);
				break;
		}
	}
	
	//Update the existing material line
	private void updateData(String[] values) {
		// On failure the toast is shown and hasClicked reset so the user can retry; on success the
		// activity finishes.
		try{
			SQLiteDatabase db = TechAnywhereDroid.getDatabase(this);
			db.execSQL("UPDATE wo_material_list SET Quantity = ?, [Part Number] = ?, Description = ?, [Location Id] = ?, PartNumberRN = ?, [Unit Price] = ?, Price = ?, BillQty = ?, Taxable = ?, PartSerialNumber = ? WHERE RN = ?", values);
		}catch (Exception ex){ 
			Toast.makeText(this, R.string.failureToSaveMaterialToastMessage, Toast.LENGTH_SHORT).show(); //Put a toast on save error
			hasClicked = false;
			return;
		}
		Toast.makeText(this, R.string.savedSuccessfully, Toast.LENGTH_SHORT).show();
		finish(); //finish activity
	}

	//Insert the material with generated RN
	private void insertData(String[] values) {
		//Declared values will be: Quantity, Unit Cost, Part Number, Description, Equipment Id, PO#, Work Order Id, Transmitted, 
		//RN, Date, Location Id, Unit Price, Price, Taxable, BillQty, POQty, ServerPO, [-], PartNumberRN, SignedOff, PartSerialNumber, FlatRateRN, QuoteRN
		
		try{
			SQLiteDatabase db = TechAnywhereDroid.getDatabase(this);
			// PO#, POQty, ServerPO and [-] are written as empty strings, Transmitted and SignedOff
			// as 'n'; the seventeen values fill the remaining placeholders in order.
			db.execSQL("INSERT INTO wo_material_list (Quantity, [Unit Cost], [Part Number], Description, [Equipment Id], [PO#], [Work Order Id], Transmitted, RN, Date, [Location Id], [Unit Price], Price, Taxable, " +
					"BillQty, POQty, ServerPO, [-], PartNumberRN, SignedOff, PartSerialNumber, FlatRateRN, QuoteRN) VALUES(?,?,?,?,?,'',?,'n',?,?,?,?,?,?,?,'','','',?,'n',?,?,?)", values);
			
			//Record the inserted line against the work order technician
			TechAnywhereDroid.updateRequirementTableWithInsertion(this, currentWOTechRn, values[6], 1);
		}catch (Exception ex){ 
			Toast.makeText(this, R.string.failureToSaveMaterialToastMessage, Toast.LENGTH_SHORT).show();
			hasClicked = false;
			return;
		}
		Toast.makeText(this, R.string.savedSuccessfully, Toast.LENGTH_SHORT).show();
		finish();
	}
	
	/**
	 * Called from onCreate and onActivityResult to match the serial row to serialPart.
	 */
	private void setSerialSpinnerVisibility(int vis){
		//Show or hide the serial number field and its label
		View serialNumSpin = mainView.findViewWithTag("serial_number");
		serialNumSpin.setVisibility(vis);
		serialNumSpin = mainView.findViewWithTag("serial_number_tv");
		serialNumSpin.setVisibility(vis);
	}
	
	//Function to build the array based on serial number availability
	private String[] buildSerialNumberArray(SQLiteDatabase database, String partRN) {
		// Returns a blank entry followed by the serials of this part at the location that no other
		// material line for the same part uses, so this line's own serial stays selectable; three
		// matches give an array of length four. A null RN reads part and location from this stored
		// line (add mode returns just [""]); otherwise the location comes from the spinner.
		String returnee[] = new String[]{""};
		String currentLocation = "";
		if ( partRN == null ){
			if ( currentMaterialRn.equals("0") ){
				return returnee;
			}
			Cursor partNumberDetails = database.rawQuery("SELECT PartNumberRN, [Location Id] FROM wo_material_list WHERE RN = ?", new String[]{currentMaterialRn});
			if ( partNumberDetails.moveToFirst() ){
				partRN = partNumberDetails.getString(0);
				currentLocation = partNumberDetails.getString(1);
			}
			partNumberDetails.close();
		}else{
			// This branch needs the location spinner and locationIds, so it suits only non-PO
			// lines.
			Spinner locSpin = (Spinner) mainView.findViewWithTag("location_id"); //get the location spinner
			currentLocation = locationIds[locSpin.getSelectedItemPosition()]; //the serialized arrays use all serial numbers for this material line location
		}
		String x[] = new String[]{partRN, currentLocation, currentMaterialRn, partRN}; //the serialized arrays use all serial numbers for this material line location
		Cursor serialArray = database.rawQuery("SELECT s.SerialNumber FROM static_part_serial_list as s WHERE s.InventoryRN = ? AND s.LocationId = ? AND s.SerialNumber NOT IN (SELECT PartSerialNumber FROM wo_material_list WHERE RN != ? AND PartNumberRN = ?)", x);
		//cast into the returnee and create the array
		String finished[] = new String[serialArray.getCount() + 1];
		//the first entry is blank so that no serial number is selected by default
		finished[0] = "";
		if (serialArray.moveToFirst()){
			while(!serialArray.isAfterLast()){
				finished[serialArray.getPosition() + 1] = serialArray.getString(0);
				serialArray.moveToNext();
			}
		}
		serialArray.close();
		return finished;
	}
	
	/**
	 * Shows a modal, non-cancelable error; both the OK button and dismissal reset hasClicked so
	 * saving can be tried again.
	 */
	private void buildErrorDialog(String alertMessage){
		new AlertDialog.Builder(this)
    	.setIconAttribute(android.R.attr.alertDialogIcon)
    	.setTitle(R.string.Error)
    	.setMessage(alertMessage)
    	.setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int whichButton){hasClicked = false;}})
    	.setCancelable(false)
    	.show()
    	.setOnDismissListener(new DialogInterface.OnDismissListener(){
    		public void onDismiss(DialogInterface dialog){
    			hasClicked = false;
    		}
    	});
	}
	
}
