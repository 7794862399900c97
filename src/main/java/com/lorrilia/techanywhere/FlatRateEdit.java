/*
 * Screen for adding or editing one flat-rate line for a work order's equipment, kept in
 * wo_flat_rate_list in the local SQLite database. onCreate reads the work order, equipment and
 * line RN from the intent and checks wo_list for a fixed-fee order. It then builds the form with
 * AddEditAdapter and finds each field by its tag, adding price watchers for COD orders. The left
 * button checks the input, inserts or updates the line, and rewrites the equipment's Work
 * Performed text with the rate's Scope of Services before going on to materials or labor. The
 * right button deletes the line. Results from the lookup and materials screens come back through
 * onActivityResult.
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
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrilia.helpers.CustomBarParams;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;

/**
 * Implements OnClickListener itself, so one onClick serves the left (save), right (delete) and
 * flat_rate (lookup) views, told apart by tag.
 */
public class FlatRateEdit extends BaseActivity implements OnClickListener{

	/**
	 * Keys of the work order and equipment this line belongs to, copied from the intent extras in
	 * onCreate; currentFlatRateRn is "0" for a new line and the stored RN otherwise.
	 */
	private String currentWOId;
	private String currentEquipId;
	private String currentFlatRateRn;
	private String currentWOTechRn;
	/**
	 * Schedule date and time, together with the work order id, pick the wo_list row whose Price
	 * Level getFlatRateLevelForSite reads.
	 */
	private String currentWOTimeScheduled;
	private String currentWODateScheduled;
	/**
	 * Root view built by AddEditAdapter; every field is later found in it by the tag listed in
	 * rowIDs, so it must be set before any listener runs.
	 */
	private View mainView;
	/**
	 * Blocks a second save while one is in progress; rejected paths set it back to false, some at
	 * once and some when their dialog's OK is pressed.
	 */
	private java.lang.Boolean hasClicked = false;
	/**
	 * Flat rate id of the line as loaded; removeScopeOfService strips that rate's scope text, and
	 * it stays empty for a new line, so nothing is stripped then.
	 */
	private String origFlatRate = "";
	/**
	 * From the wo_cod extra; only COD orders show and validate the price level, unit price, price
	 * and taxable rows.
	 */
	private boolean isCOD = true;
	/**
	 * Spinner labels for levels 1 to 9, rebuilt by getData; for COD a level with a pretax row
	 * becomes, for example, "3 - $45.00". getDefaults indexes it with the stored level minus one.
	 */
	private String[] priceLevelArray;
	/**
	 * These four arrays run in parallel: index i gives one form row's label, view tag, and widget
	 * type in add and edit mode. onCreate rewrites entries 4 to 7 for non-COD orders, so getData
	 * and getDefaults must keep the same index order.
	 */
	private final String[] rowDisplayFields = {"Quantity", "Flat Rate", "Description", "Est Hours", "Price Level", "Unit Price", "Price", "Taxable", "QuoteRN"};
	private final String[] rowIDs = {"quantity","flat_rate","description","est_hours","price_level","unit_price","price","taxable","quoteRN"};
	private final int[] rowAddTypes = {AddEditAdapter.edit, AddEditAdapter.button, AddEditAdapter.text, AddEditAdapter.text, AddEditAdapter.spinner, AddEditAdapter.edit, AddEditAdapter.text, AddEditAdapter.spinner, AddEditAdapter.text};
	private final int[] rowEditTypes = {AddEditAdapter.edit, AddEditAdapter.button, AddEditAdapter.text, AddEditAdapter.text, AddEditAdapter.spinner, AddEditAdapter.edit, AddEditAdapter.text, AddEditAdapter.spinner, AddEditAdapter.text};
	/**
	 * Counts calls to updateFlatRateUnitPriceAndEstHours; the first call is skipped there.
	 */
	private int updateCallCount = 0;
	private Activity flatRateActivity;
	/**
	 * RN passed to FlatRateMaterial: the timestamp RN of a line just inserted, or "-1" when the
	 * materials button on an existing line is used.
	 */
	private String newFlatRateRN = "";
	/**
	 * True when wo_list.FixedFee is "y" in any case; fixed-fee orders keep the price level spinner
	 * even when not COD.
	 */
	private boolean isFixedFee = false;
	/**
	 * Set when the loaded line has a quote parent; when false the quote row is hidden, and when
	 * true the watchers do not recompute Price.
	 */
	private boolean fromQuote = false;
	/**
	 * Set by getData when the stored line is transmitted or signed off; onCreate then opens the
	 * form in transmittedMode.
	 */
	private boolean transmitted = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    flatRateActivity = this;
	    	    
	    Bundle bundle = this.getIntent().getExtras();
		currentWOId = bundle.getString("wo_id");
		currentWODateScheduled = bundle.getString("wo_date");
		currentWOTimeScheduled = bundle.getString("wo_time");
		currentEquipId = bundle.getString("equip_id");
		currentFlatRateRn = bundle.getString("flatrate_rn");
		currentWOTechRn = bundle.getString("woTechRn");
		isCOD = bundle.getBoolean("wo_cod");
		this.setTitle("Flat Rate Details"  + "\n" + "Equip/Service: " + currentEquipId);
		
		CustomBarParams params = new CustomBarParams(false, null);
		TechAnywhereDroid.setupCustomActionBarForActivity(this, currentWOId, params);	
		
		SQLiteDatabase woDb = TechAnywhereDroid.getDatabase(this);
		String[] args = { currentWOTechRn };
		Cursor rs = woDb.rawQuery("SELECT FixedFee FROM wo_list WHERE WOTechRN = ?", args);
		
		// An order with no wo_list row for this tech RN stays not fixed fee.
		if(rs.moveToFirst()){
			String fixedFee = rs.getString(0);
			if(fixedFee.toLowerCase(Locale.getDefault()).equals("y")){
				isFixedFee = true;
            }
		}
		
		rs.close();
		
		if(!isCOD) { //Not a COD: price level only for fixed fee, unit price, price and taxable turned off
			rowAddTypes[4] = isFixedFee ? AddEditAdapter.spinner : AddEditAdapter.none;
			rowEditTypes[4] = isFixedFee ? AddEditAdapter.spinner : AddEditAdapter.none;
			rowAddTypes[5] = AddEditAdapter.none;
			rowEditTypes[5] = AddEditAdapter.none;
			rowAddTypes[6] = AddEditAdapter.none;
			rowEditTypes[6] = AddEditAdapter.none;
			rowAddTypes[7] = AddEditAdapter.none;
			rowEditTypes[7] = AddEditAdapter.none;
		}
		
		// An RN of "0" marks a new line: the form opens in add mode without the materials button,
		// and the delete listener is never attached.
		if(currentFlatRateRn.equals("0")){
			ArrayList<Object> data = getData();
			String[] defaultValues = getDefaults();
			AddEditAdapter adapter = new AddEditAdapter(rowDisplayFields, rowIDs, rowAddTypes, data, defaultValues, AddEditAdapter.addMode);
			mainView = adapter.buildView(this);
			setContentView(mainView);
		} else {
			int[] characterLimits = {0,0,0,0,0,0,0,0};
			LinearLayout viewBelow = new LinearLayout(this);
			viewBelow.setPadding(0, 10, 0, 0);
			boolean placeButton = false;
			
			//Show the View Flat Rate Materials if configuration item is set to true
			try {
				// A missing config key is printed and leaves placeButton false, so the button is
				// not added.
				placeButton = TechAnywhereDroid.configs.getBoolean("configAddMaterialForFlatRate");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(placeButton){
				Button button = new Button(this);
				button.setText("View Flat Rate Materials");
				
				button.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v){
						Button flatRateButton = (Button) mainView.findViewWithTag("flat_rate");
						EditText quantityView = (EditText) mainView.findViewWithTag("quantity");
						String flatRate = flatRateButton.getText().toString();
						String quantity = quantityView.getText().toString();
						
						// The existing line opens materials with "-1"; a new insert sets its own
						// RN here before calling addMaterial.
						newFlatRateRN = "-1";
						addMaterial(flatRate, quantity);
					}
				});
				
				//Padding for button to space out buttons neatly
				int dpPadding = 5;
				// The left margin is twice the 5dp value converted to pixels for this screen.
				int marginPx = (int) TechAnywhereDroid.dipToPixels(this, dpPadding);
				
				LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(marginPx * 2, 0, 0, 0);
				
				viewBelow.addView(button, layoutParams);
			}
			
			// getData must run before getDefaults, which reads priceLevelArray, and before
			// picking the mode, which reads transmitted.
			ArrayList<Object> data = getData();
			String[] defaultValues = getDefaults();
			AddEditAdapter adapter;
			// A transmitted or signed-off line opens in transmittedMode, any other stored line in
			// editMode.
			int mode = transmitted ? AddEditAdapter.transmittedMode : AddEditAdapter.editMode;
			adapter = new AddEditAdapter(rowDisplayFields, rowIDs, rowEditTypes, data, defaultValues, mode, characterLimits, viewBelow);
			mainView = adapter.buildView(this);
			setContentView(mainView);
		}
		
		// The quoteRN field holds the quote's ParentRN from getData, or is empty when the line has
		// no QuoteRN; text of only spaces counts as empty.
		if( !((TextView)mainView.findViewWithTag("quoteRN")).getText().toString().trim().equals("") ){
			fromQuote = true;
		}
		
		if( fromQuote == false ){
			mainView.findViewWithTag("quoteRN").setVisibility(View.GONE);
			mainView.findViewWithTag("quoteRN_tv").setVisibility(View.GONE);
		}
		
		// btnLeft is the save button, handled as case 1 in onClick.
		View leftButton = mainView.findViewWithTag("btnLeft");
		leftButton.setOnClickListener(this);
		
		//Set focus on the estimated hours field
		View focusView = mainView.findViewWithTag("est_hours");
		focusView.setFocusableInTouchMode(true);
		focusView.requestFocus();
		
		Button flatRate = (Button) mainView.findViewWithTag("flat_rate");
		flatRate.setOnClickListener(this);
		
		EditText quantity = (EditText) mainView.findViewWithTag("quantity");
		// Decimal number input, so a lone "." can still be typed; the watchers and the save checks
		// both handle that case.
		quantity.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		
		//If COD, then need to allow Quantity and Unit Price to affect Price
		if(isCOD) {
			// Price = unit price × quantity, rounded up to cents: 10.50 × 1.333 = 13.9965 gives
			// 14.00. A lone "." becomes "0." so BigDecimal reads it as zero, and when either field
			// is empty Price keeps its last value.
			quantity.addTextChangedListener(new TextWatcher(){
				 public void afterTextChanged(Editable s) {
					 if(fromQuote == false){
						 EditText unitPriceView = (EditText) mainView.findViewWithTag("unit_price");
						 TextView priceView = (TextView) mainView.findViewWithTag("price");
						 EditText quantityView = (EditText) mainView.findViewWithTag("quantity");
						 //Recalculate Price whenever both Unit Price and Quantity are filled in
						 String unitPriceString = unitPriceView.getText().toString();
						 String quantityString = quantityView.getText().toString();
						 if ( quantityString.equals(".") ) { //Treat a lone decimal point as zero
							 quantityString = "0.";
						 }
						 if ( unitPriceString.equals(".") ) {
							 unitPriceString = "0.";
						 }
						 if( unitPriceString != null && !unitPriceString.equals("") && quantityString != null && !quantityString.equals("") ){
							 BigDecimal unitPrice = new BigDecimal(unitPriceString);
							 BigDecimal quantityValue = new BigDecimal(quantityString);
							 BigDecimal price = unitPrice.multiply(quantityValue).setScale(2, BigDecimal.ROUND_CEILING);
							 priceView.setText(price.toString());
						 }
					 }
				 }
				 public void beforeTextChanged(CharSequence s, int start,
				  int count, int after) {
				 }
				 public void onTextChanged(CharSequence s, int start,
				  int before, int count) {
				 }   
			});
			
			EditText unitPrice = (EditText) mainView.findViewWithTag("unit_price");
			unitPrice.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			// Same calculation as the quantity watcher, run when Unit Price changes, including
			// when updateFlatRateUnitPriceAndEstHours writes a new pretax price.
			unitPrice.addTextChangedListener(new TextWatcher(){
				 public void afterTextChanged(Editable s) {
					 if(fromQuote == false){
						 EditText unitPriceView = (EditText) mainView.findViewWithTag("unit_price");
						 TextView priceView = (TextView) mainView.findViewWithTag("price");
						 EditText quantityView = (EditText) mainView.findViewWithTag("quantity");
						 //Recalculate Price whenever both Unit Price and Quantity are filled in
						 String unitPriceString = unitPriceView.getText().toString();
						 String quantityString = quantityView.getText().toString();
						 if ( quantityString.equals(".") ) {
							 quantityString = "0.";
						 }
						 if ( unitPriceString.equals(".") ) {
							 unitPriceString = "0.";
						 }
						 if( unitPriceString != null && !unitPriceString.equals("") && quantityString != null && !quantityString.equals("") ){
							 BigDecimal unitPrice = new BigDecimal(unitPriceString);
							 BigDecimal quantityValue = new BigDecimal(quantityString);
							 BigDecimal price = unitPrice.multiply(quantityValue).setScale(2, BigDecimal.ROUND_CEILING);
							 priceView.setText(price.toString());
						 }
					 }
				 }
				 public void beforeTextChanged(CharSequence s, int start,
				  int count, int after) {
				 }
				 public void onTextChanged(CharSequence s, int start,
				  int before, int count) {
				 }   
			});
			
			Spinner priceLevel = (Spinner) mainView.findViewWithTag("price_level");
			// Spinner positions start at 0 and levels at 1, so position 2 asks for level 3; the
			// spinner's first report after layout is skipped inside
			// updateFlatRateUnitPriceAndEstHours.
			priceLevel.setOnItemSelectedListener(new OnItemSelectedListener() {
			        @Override
			        public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
			        	Button flatRateButton = (Button) mainView.findViewWithTag("flat_rate");
						String flatRate = flatRateButton.getText().toString();
			            String level = position + 1 + "";
			        	updateFlatRateUnitPriceAndEstHours(flatRate, level, false);
			        }

			        @Override
			        public void onNothingSelected(AdapterView<?> parent) { }
			});			
		}
		
		// Delete is only wired for a stored line; a new line has nothing to remove.
		if(!currentFlatRateRn.equals("0")) {
			View rightButton = mainView.findViewWithTag("btnRight");
			rightButton.setOnClickListener(this);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outstate) {
		super.onSaveInstanceState(outstate);
		outstate.putString("TechId", TechAnywhereDroid.TechnicianId);
		outstate.putString("configs", TechAnywhereDroid.configs.toString());
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	    TechAnywhereDroid.TechnicianId = savedInstanceState.getString("TechId");
	    TechAnywhereDroid.restoreConfigsFromString(savedInstanceState.getString("configs"));
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.homemenu, menu);
	    return true;
	}
	
	/**
	 * The home item ends this screen with homeResult; onActivityResult passes the same code up
	 * when a child screen returns it.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.aedhome:
			setResult(TechAnywhereDroid.homeResult);
			finish();
			return true;		
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		super.onActivityResult(requestCode, resultCode, resultIntent);
		if (requestCode == 100) { //handle if returning from flat rate material
			// RESULT_FIRST_USER from the materials screen carries the flat rate and quantity on to
			// addLabor; any other result leaves the form open.
			if(resultCode == RESULT_FIRST_USER){
				Bundle bundle = resultIntent.getExtras();
				String flatRateId = bundle.getString("flatRateId");
				String quantity = bundle.getString("quantity");
				addLabor(flatRateId, quantity);
			}
		} else {
			if (resultCode == TechAnywhereDroid.homeResult) {
				setResult(TechAnywhereDroid.homeResult);
				finish();
			}
			// Any exception in this branch, such as a result with no extras, is printed and the
			// form is left as it was.
			try {Bundle bundle = resultIntent.getExtras();
				Button flatRate = (Button) mainView.findViewWithTag("flat_rate");
				TextView description = (TextView) mainView.findViewWithTag("description");
				// An empty flatrate extra leaves the current rate, description and prices
				// untouched.
				if(!bundle.getString("flatrate").equals("")) {
					String flatRateId = bundle.getString("flatrate");
					flatRate.setText(flatRateId);
					description.setText(frDescriptionForId(bundle.getString("flatrate")));
					
					if(isCOD) {
						Spinner priceLevel = (Spinner) mainView.findViewWithTag("price_level");
						
						// The level is read before the spinner's adapter is replaced, so the call
						// at the end of this block prices the new rate at the level that was
						// selected before.
						String level = priceLevel.getSelectedItemPosition()+1+"";
						// Labels are rebuilt from priceLevelArray as it stands, so a level with no
						// pretax row for the new rate keeps its earlier label.
						for(int i=0;i<priceLevelArray.length;i++) {
							SQLiteDatabase woDb = TechAnywhereDroid.getDatabase(this);
							String unitPrice = "";
							Cursor rs = woDb.rawQuery(Query.getFlatRatePretax(i+1+""), new String[] { flatRateId });
							if(rs.moveToFirst()){
								unitPrice = rs.getString(0);
								priceLevelArray[i] = (i+1) + " - $" + unitPrice;
							}
							rs.close();
						}
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(flatRateActivity,android.R.layout.simple_spinner_item);
				        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				        for(int i=0;i<priceLevelArray.length;i++) {
				        	adapter.add(priceLevelArray[i]);
				        }
				        priceLevel.setAdapter(adapter);
				        
				        // A missing configFlatRateLevelFromPriceLevel key counts as true, so the
				        // site's level is selected.
				        boolean setPriceLevel = true;
				        try{
							setPriceLevel = TechAnywhereDroid.configs.getBoolean("configFlatRateLevelFromPriceLevel");
						} catch (Exception e){
							e.printStackTrace();
							setPriceLevel = true;
						}
						
						 if(setPriceLevel){
							 //Update price level spinner to match selected site
							 priceLevel.setSelection(getFlatRateLevelForSite(TechAnywhereDroid.getDatabase(this),currentWOId, currentWODateScheduled, currentWOTimeScheduled));
						}
				        // updateHours is true here, so Est Hours is also refreshed for the new
				        // rate.
				        updateFlatRateUnitPriceAndEstHours(flatRate.getText().toString(), level, true);
					} else {
						// Non-COD orders have no unit price to set, so only Est Hours is
						// refreshed.
						updateEstHours(TechAnywhereDroid.getDatabase(this), flatRate.getText().toString());
					}
				}	
			
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	//Zero based price level of the work order's site
	public static int getFlatRateLevelForSite(SQLiteDatabase woDb, String currentWOId, String currentWODateScheduled, String currentWOTimeScheduled){
		// Matches wo_list by work order id plus scheduled date and time, giving 0 when no row
		// exists. Example: a stored level 3 returns 2, while a stored 0 and a stored 1 both return
		// 0, so either selects the first spinner entry.
		int priceLevelForSite = 0;
		Cursor rs = woDb.rawQuery("SELECT [Price Level] FROM wo_list WHERE [Work Order Id] = ? AND [Date Scheduled] = ? AND [Time Scheduled] = ?", new String[] { currentWOId, currentWODateScheduled, currentWOTimeScheduled });
		if(rs.moveToFirst()){
			priceLevelForSite = rs.getInt(0);
		}
		rs.close();
		
		if(priceLevelForSite != 0){
			//Subtract 1 to shift DB's 1 based price level so that it matches zero based array
			priceLevelForSite -= 1;
		}
		return priceLevelForSite;
	}
	
	/**
	 * Builds the nine row values in rowIDs order; indexes 4 and 7 hold arrays of spinner choices
	 * instead of strings. For a stored line it also sets origFlatRate and the transmitted flag.
	 */
	private ArrayList<Object> getData() {
	    ArrayList<Object> objects = new ArrayList<Object>();
	    priceLevelArray = new String[] {"1","2","3","4","5","6","7","8","9"};
	    String[] taxableArray = {"Y","N"};
	    SQLiteDatabase woDb = TechAnywhereDroid.getDatabase(this);
		String[] args = {currentFlatRateRn};
		// Columns by position: 0 Quantity, 1 Flat Rate Id, 2 Description, 3 Price Level, 4 Unit
		// Price, 5 Price, 6 Taxable, 7 the quote's ParentRN or '' when QuoteRN is empty, 8
		// Transmitted, 9 SignedOff.
		Cursor rs = woDb.rawQuery("SELECT Quantity, [Flat Rate Id], Description, " +
				"[Price Level], [Unit Price], Price, Taxable, CASE WHEN QuoteRN != '' " +
				"THEN (SELECT ParentRN FROM wo_quote_list " +
				"WHERE QuoteScopeRN = QuoteRN) " +
				"ELSE '' END AS QuoteRN, Transmitted, SignedOff FROM wo_flat_rate_list WHERE RN = ?", args);
		if(rs.moveToFirst())
		{
			// For COD each level label gets the pretax price of this line's rate, so "2" becomes
			// "2 - $80.00"; a level with no price row keeps its bare number.
			if(isCOD) {
				for(int i=0;i<priceLevelArray.length;i++) {
					String unitPrice = "";
					woDb = TechAnywhereDroid.getDatabase(this);
					Cursor rs2 = woDb.rawQuery(Query.getFlatRatePretax(i+1+""), new String[] { rs.getString(1)});
					if(rs2.moveToFirst()){
						unitPrice = rs2.getString(0);
						priceLevelArray[i] = priceLevelArray[i] + " - $" + unitPrice;
					}
					rs2.close();
				}
			}
			objects.add(0,rs.getString(0));
			objects.add(1,rs.getString(1));
			objects.add(2,rs.getString(2));
			woDb = TechAnywhereDroid.getDatabase(this);
			// Est Hours is not stored on the line; it is read from the static flat rate table and
			// left empty when the rate is not found there.
			Cursor rs2 = woDb.rawQuery("SELECT [Estimated Hours] FROM static_flat_rate_list WHERE [Flat Rate Id] = ?", new String[] {rs.getString(1)});
			if(rs2.moveToFirst())
				objects.add(3,rs2.getString(0));
			else
				objects.add(3,"");
			rs2.close();
			
			objects.add(4,priceLevelArray);
			// Unit Price and Price come from the stored line, not from the current static prices.
			objects.add(5,rs.getString(4));
			objects.add(6,rs.getString(5));
			objects.add(7,taxableArray);
			objects.add(8,rs.getString(7));
			origFlatRate = rs.getString(1);
			// Either Transmitted or SignedOff equal to "y", in any case, marks the line as
			// transmitted. onCreate reads this field after getData to pick mode.
			boolean transmitted = rs.getString(8).trim().toLowerCase().equals("y");
			boolean signedOff = rs.getString(9).trim().toLowerCase().equals("y");
			if(transmitted || signedOff) {
				this.transmitted = true;
			}
		}
		else
		{
			// No row for the RN, which includes the "0" of a new line: a blank form whose flat
			// rate button shows "Search Flat Rates", which the save check treats as no rate
			// chosen, and a price of 0.00.
			objects.add(0,"");
			objects.add(1,"Search Flat Rates");
			objects.add(2,"");
			objects.add(3,"");
			objects.add(4, priceLevelArray);
			objects.add(5,"");
			objects.add(6,"0.00");
			objects.add(7, taxableArray);
			objects.add(8,"");
		}
		rs.close();
	    return objects;
	}
	
	/**
	 * Returns the preselected value for each row; only index 4 (price level) and index 7 (taxable)
	 * are ever filled.
	 */
	private String[] getDefaults(){
		String[] defaultValues = {"","","","","","","","N",""};
		
		if(currentFlatRateRn.equals("0")){
			String[] args;
			Cursor rs;
			SQLiteDatabase woDb;
			
			args = new String[] {currentWOId};
			woDb = TechAnywhereDroid.getDatabase(this);
			// Taxable defaults to the tax group's TaxMaterial value unless the work order is
			// marked Taxable 'N'; with no matching tax group row it stays "N".
			rs = woDb.rawQuery("SELECT CASE WHEN wo_list.Taxable = 'N' THEN 'N' ELSE TaxMaterial END FROM static_tax_group_list, wo_list WHERE static_tax_group_list.TaxGroupRn = wo_list.TaxGroupRn AND wo_list.[Work Order Id] = ?", args);
			if(rs.moveToFirst())
				defaultValues[7] = rs.getString(0);
			rs.close();
			
			boolean setPriceLevel = true;
			try{
				setPriceLevel = TechAnywhereDroid.configs.getBoolean("configFlatRateLevelFromPriceLevel");
			} catch (Exception e){
				e.printStackTrace();
				setPriceLevel = true;
			}
			
			 if(setPriceLevel){
				//Look up the price level from the site and make it the default setting
				 int priceLevelForSite = getFlatRateLevelForSite(TechAnywhereDroid.getDatabase(this), currentWOId, currentWODateScheduled, currentWOTimeScheduled);
				 defaultValues[4] = "" + (priceLevelForSite + 1); //Add 1 back since the lookup returns a zero based index
			}
			
		} else {
			SQLiteDatabase woDb;
			Cursor rs;
			
			woDb = TechAnywhereDroid.getDatabase(this);
			String[] args = {currentFlatRateRn};
			rs = woDb.rawQuery("SELECT Quantity, [Flat Rate Id], Description, " +
					"[Price Level], [Unit Price], Price, Taxable, CASE WHEN QuoteRN != '' " +
					"THEN (SELECT ParentRN FROM wo_quote_list " +
					"WHERE QuoteScopeRN = QuoteRN) " +
					"ELSE '' END AS QuoteRN, Transmitted, SignedOff FROM wo_flat_rate_list WHERE RN = ?", args);
			
			if(rs.moveToFirst()){
				// A stored level "3" picks priceLevelArray[2], for example "3 - $45.00" for COD,
				// so the default equals a spinner item. An empty stored level, or an order that is
				// neither COD nor fixed fee, gives no default.
				defaultValues[4] = (isCOD || isFixedFee) && !rs.getString(3).equals("") ? priceLevelArray[Integer.parseInt(rs.getString(3))-1] : ""; //If neither COD nor fixed fee, do not send back price level
				defaultValues[7] = isCOD ? rs.getString(6) : ""; //If not COD, do not select taxable
			}
			
			rs.close();
		}
		
		return defaultValues;
	}
	
	@Override
	public void onClick(View v) {
		String viewTag = v.getTag().toString();
		
		int selection = viewTag.equals("btnLeft") ? 1 : 0;
		selection = viewTag.equals("btnRight") ? 2 : selection;
		selection = viewTag.equals("flat_rate") ? 3 : selection;
		
	    switch (selection) {
	    	case 1:	
	    		
	    		if(hasClicked == false){
    				hasClicked = true;
    				SQLiteDatabase woDb = TechAnywhereDroid.getDatabase(this);
  					Cursor rs;
  					String[] args = {currentFlatRateRn};    				
  					// Both checks read the stored row, not the form, so a line that was
  					// transmitted or signed off since the screen opened is still refused. A new
  					// line's RN "0" matches no row and passes.
  					rs = woDb.rawQuery("SELECT COUNT(*) FROM wo_flat_rate_list WHERE Transmitted = 'y' and RN = ?", args);
  					if(rs.moveToFirst())
		  			{
		  				if(!rs.getString(0).equals("0"))
		  				{
		  					rs.close();
			  				new AlertDialog.Builder(this)
			    		    .setIconAttribute(android.R.attr.alertDialogIcon)
			    		    .setTitle("Error")
			    		    .setMessage("This flat rate line for the equipment Id: " + currentEquipId + " cannot be changed because the entry has already been transmitted.")
			    		    .setNeutralButton("OK",
			    		        new DialogInterface.OnClickListener() {
			    		        public void onClick(DialogInterface dialog, int whichButton) {
			    		        }
			    		    	}
			    		    )
			    		    .show();
			    		    hasClicked = false;
			    		    break;
		  				}
		  			}
  					
  					rs.close();
  					
  					//Check if the row has been labeled signedoff
  					woDb = TechAnywhereDroid.getDatabase(this);
  					String[] loadArgs = {currentFlatRateRn};
  					rs = woDb.rawQuery("SELECT SignedOff FROM wo_flat_rate_list WHERE RN = ?", loadArgs);
  					if(rs.moveToFirst())
		  			{
  						String signedOff = rs.getString(0);
  						if(signedOff.equals("y"))
  						{
  							rs.close();
			  				new AlertDialog.Builder(this)
			    		    .setIconAttribute(android.R.attr.alertDialogIcon)
			    		    .setTitle("Error")
			    		    .setMessage("This flat rate line for the equipment Id: " + currentEquipId + " cannot be changed because the entry has already appeared on a generated invoice.")
			    		    .setNeutralButton("OK", null)
			    		    .show();
			    		    hasClicked = false;
			    		    break;
  						}
  					}
  					
  					rs.close();
  					
  					//Handling validation and updating based on inputs
  					woDb = TechAnywhereDroid.getDatabase(this);
					EditText quantityView = (EditText) mainView.findViewWithTag("quantity");
					String quantity = quantityView.getText().toString();
					Button flatRateButton = (Button) mainView.findViewWithTag("flat_rate");
					String flatRate = flatRateButton.getText().toString();
					TextView descriptionView = (TextView) mainView.findViewWithTag("description");
					String description = descriptionView.getText().toString();
					// Level is the spinner position plus one, and stays empty when the order is
					// neither COD nor fixed fee.
					String priceLevel = "";
					if(isCOD || isFixedFee) {
						Spinner priceLevelView = (Spinner) mainView.findViewWithTag("price_level");
						priceLevel = priceLevelView.getSelectedItemPosition()+1 +"";
					}
					String unitPrice = "";
					String price = "";
					String taxable = "";
					if(isCOD) {
						EditText unitPriceView = (EditText) mainView.findViewWithTag("unit_price");
						unitPrice = unitPriceView.getText().toString();
						TextView priceView = (TextView) mainView.findViewWithTag("price");
						price = priceView.getText().toString();
						Spinner taxableView = (Spinner) mainView.findViewWithTag("taxable");
						taxable = (String) taxableView.getSelectedItem();
					} else if(!isCOD){
						// Fixed fee without COD: unit price is looked up at the chosen level and
						// price = quantity × unit price, rounded half up to cents, so 2.5 × 33.333
						// = 83.3325 gives 83.33. With no price row both stay empty.
						if(isFixedFee){
							//If this is a fixed fee, get the pre-tax flat rate and multiply it by the quantity to calculate price
							Cursor rs5 = woDb.rawQuery(Query.getFlatRatePretax(priceLevel), new String[] { flatRate });
							if(rs5.moveToFirst()){
								unitPrice = rs5.getString(0);
							}
							if(unitPrice.equals("") || unitPrice == null){
								unitPrice = "";
							}
							rs5.close();
							if(quantity.length() != 0 && !quantity.equals(".") && !unitPrice.equals("")){
								BigDecimal quantityValue = new BigDecimal(quantity);
								BigDecimal takeOverUnitPrice = new BigDecimal(unitPrice);
								price = quantityValue.multiply(takeOverUnitPrice).setScale(2, BigDecimal.ROUND_HALF_UP).toString();
							}
						}
					}
					
					// Quantity checks run in order: blank or lone point, zero, at least 100,000,
					// more than three decimals; only the first two stop here with break.
					if(quantity.length() == 0 || quantity.equals(".")) {
							new AlertDialog.Builder(this)
			    		    .setIconAttribute(android.R.attr.alertDialogIcon)
			    		    .setTitle("Error")
			    		    .setMessage("The quantity cannot be blank.")
			    		    .setNeutralButton("OK",
			    		        new DialogInterface.OnClickListener() {
			    		        public void onClick(DialogInterface dialog, int whichButton) {
			    		        	hasClicked = false;
			    		        }
			    		    	}
			    		    )
			    		    .setCancelable(false)
			    		    .show();
			    		    break;
					}
					
					//Check if the quantity is zero
					if(Double.parseDouble(quantity) == 0){
						new AlertDialog.Builder(this)
	    		    		.setIconAttribute(android.R.attr.alertDialogIcon)
	    		    		.setTitle("Error")
	    		    		.setMessage("The quantity cannot be zero.")
	    		    		.setNeutralButton("OK",
	    		    				new DialogInterface.OnClickListener() {
	    		    				public void onClick(DialogInterface dialog, int whichButton) {
	    		    					hasClicked = false;
	    		    				}
	    		    			}
	    		    				)
	    		    		.setCancelable(false)
	    		    		.show();
						break;
					}
					
					// The range and decimal checks do not break; they clear this flag, so the
					// later checks still run and the write is skipped just before insertData or
					// updateData. Example: quantity 1.2345 shows the three-decimal dialog and
					// saves nothing.
					boolean continueWithPriceLevelCheck = true;
					if(Double.parseDouble(quantity) >= 100000) {
						new AlertDialog.Builder(this)
		    		    .setIconAttribute(android.R.attr.alertDialogIcon)
		    		    .setTitle("Error")
		    		    .setMessage("The quantity must be less than 100,000.")
		    		    .setNeutralButton("OK",
		    		        new DialogInterface.OnClickListener() {
		    		        public void onClick(DialogInterface dialog, int whichButton) {
		    		        	hasClicked = false;
		    		        }
		    		    	}
		    		    )
		    		    .setCancelable(false)
		    		    .show();
						continueWithPriceLevelCheck = false;
					}
					// Counts the digits after the first point: "2.125" has three and passes,
					// "2.1250" has four and fails.
					if(quantity.indexOf(".") > -1 && quantity.substring(quantity.indexOf(".")+1).length() > 3) {
						new AlertDialog.Builder(this)
		    		    .setIconAttribute(android.R.attr.alertDialogIcon)
		    		    .setTitle("Error")
		    		    .setMessage("The quantity is limited to three decimal points.")
		    		    .setNeutralButton("OK",
		    		        new DialogInterface.OnClickListener() {
		    		        public void onClick(DialogInterface dialog, int whichButton) {
		    		        	hasClicked = false;
		    		        }
		    		    	}
		    		    )
		    		    .setCancelable(false)
		    		    .show();
						continueWithPriceLevelCheck = false;
					}
					// COD unit price checks, in order: not blank, below 1,000,000, at most two
					// decimals, not zero unless configAllowZeroDollarFlatRates is true, and not
					// below the level's tax base.
					if(isCOD) {
						if(unitPrice.length()==0 || unitPrice.equals(".")) {
							new AlertDialog.Builder(this)
			    		    .setIconAttribute(android.R.attr.alertDialogIcon)
			    		    .setTitle("Error")
			    		    .setMessage("Unit Price cannot be empty.")
			    		    .setNeutralButton("OK",
			    		        new DialogInterface.OnClickListener() {
			    		        public void onClick(DialogInterface dialog, int whichButton) {
			    		        	hasClicked = false;
			    		        }
			    		    	}
			    		    )
			    		    .setCancelable(false)
			    		    .show();
			    		    break;
						}
						
						if(Double.parseDouble(unitPrice) >= 1000000) {
							new AlertDialog.Builder(this)
			    		    .setIconAttribute(android.R.attr.alertDialogIcon)
			    		    .setTitle("Error")
			    		    .setMessage("Unit Price must be less than 1,000,000.")
			    		    .setNeutralButton("OK",
			    		        new DialogInterface.OnClickListener() {
			    		        public void onClick(DialogInterface dialog, int whichButton) {
			    		        	hasClicked = false;
			    		        }
			    		    	}
			    		    )
			    		    .setCancelable(false)
			    		    .show();
			    		    break;
						}
						
						if(unitPrice.indexOf(".") > -1 && unitPrice.substring(unitPrice.indexOf(".")+1).length() > 2) {
							new AlertDialog.Builder(this)
			    		    .setIconAttribute(android.R.attr.alertDialogIcon)
			    		    .setTitle("Error")
			    		    .setMessage("Unit Price is limited to two decimal points.")
			    		    .setNeutralButton("OK",
			    		        new DialogInterface.OnClickListener() {
			    		        public void onClick(DialogInterface dialog, int whichButton) {
			    		        	hasClicked = false;
			    		        }
			    		    	}
			    		    )
			    		    .setCancelable(false)
			    		    .show();
			    		    break;
						}
						
						//Check for zero val unit price
						boolean configAllowZeroDollarFlatRates = false;
						try {
							// A missing key keeps the default false, so a zero unit price is
							// refused.
							configAllowZeroDollarFlatRates = TechAnywhereDroid.configs.getBoolean("configAllowZeroDollarFlatRates");
						} catch (Exception ex) {
							// Do nothing
						}
						if(configAllowZeroDollarFlatRates == false){
							// compareTo ignores scale, so "0", "0.0" and "0.00" all count as zero.
							BigDecimal unitPriceValue = new BigDecimal(unitPrice);
							BigDecimal unitPriceValueHundreds = new BigDecimal(0);
							int compareValue = unitPriceValue.compareTo(unitPriceValueHundreds);
							if( compareValue == 0){
								new AlertDialog.Builder(this)
			    		    		.setIconAttribute(android.R.attr.alertDialogIcon)
			    		    		.setTitle("Error")
			    		    		.setMessage("Unit Price may not be zero.")
			    		    		.setNeutralButton("OK",
			    		    				new DialogInterface.OnClickListener() {
			    		    				public void onClick(DialogInterface dialog, int whichButton) {
			    		    					hasClicked = false;
			    		    				}
			    		    			}
			    		    				)
			    		    		.setCancelable(false)
			    		    		.show();
								break;
							}
						}
						//Check the taxbase value
						Cursor rs3 = woDb.rawQuery(Query.getFlatRateTaxBase(priceLevel), new String[] { flatRate });
						if(rs3.moveToFirst()){
							double unitPriceValue = Double.parseDouble(unitPrice);
							double taxBaseValue = Double.parseDouble(rs3.getString(0));
							if(unitPriceValue < taxBaseValue) {
								BigDecimal taxBaseValueHundreds = new BigDecimal(taxBaseValue);
								taxBaseValueHundreds = taxBaseValueHundreds.setScale(2, BigDecimal.ROUND_HALF_UP);
								new AlertDialog.Builder(this)
				    		    .setIconAttribute(android.R.attr.alertDialogIcon)
				    		    .setTitle("Error")
				    		    .setMessage("Unit price may not be less than the taxable amount ($" + taxBaseValueHundreds.toPlainString() + ").")
				    		    .setNeutralButton("OK",
				    		        new DialogInterface.OnClickListener() {
				    		        public void onClick(DialogInterface dialog, int whichButton) {
				    		        	hasClicked = false;
				    		        }
				    		    	}
				    		    )
				    		    .setCancelable(false)
				    		    .show();
				    		    rs3.close();
				    		    break;
							}
						}
						rs3.close();
					}
					
					// Last required-field check: the button still reads "Search Flat Rates" when
					// no rate was picked for a new line, and unit price, price and taxable are
					// required only for COD.
					if(quantity.trim().equals("") || flatRate.trim().equals("") || flatRate.trim().equals("Search Flat Rates") || (unitPrice.trim().equals("") && isCOD) || (price.trim().equals("") && isCOD) || (taxable.trim().equals("") && isCOD)) {
						new AlertDialog.Builder(this)
			    		    .setIconAttribute(android.R.attr.alertDialogIcon)
			    		    .setTitle("Error")
			    		    .setMessage("All fields are required and are not to be blank.")
			    		    .setNeutralButton("OK",
			    		        new DialogInterface.OnClickListener() {
			    		        public void onClick(DialogInterface dialog, int whichButton) {
			    		        	hasClicked = false;
			    		        }
			    		    	}
			    		    )
			    		    .show();
			    		    break;
					} else
						//Clear to perform saving information to the database
						if(currentFlatRateRn.equals("0")){
							// insertArgs follow the column list in insertData; SignedOff is the
							// literal 'n' in that SQL, so index 14 goes to QuoteRN.
							String[] insertArgs = new String[15];
							Calendar c = Calendar.getInstance();
							SimpleDateFormat s = new SimpleDateFormat("yyMMddHHmmssS", Locale.getDefault());
							// The current time down to milliseconds becomes the new line's RN and
							// is kept in newFlatRateRN for the materials screen.
							newFlatRateRN = s.format(c.getTime());
							insertArgs[0] = currentWOId;
							insertArgs[1] = currentEquipId;
							insertArgs[2] = flatRate;
							insertArgs[3] = description;
							insertArgs[4] = quantity;
							insertArgs[5] = priceLevel;
							// For COD the typed prices pass through convertToTwoDecimalPlaces;
							// otherwise the fixed-fee result, or an empty string, is stored as is.
							insertArgs[6] = isCOD ? TechAnywhereDroid.convertToTwoDecimalPlaces(unitPrice) : unitPrice;
							insertArgs[7] = isCOD ? TechAnywhereDroid.convertToTwoDecimalPlaces(price) : price;
							insertArgs[8] = taxable;
							s = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
							insertArgs[9] = s.format(c.getTime());
							// Transmitted is 'n' for COD or fixed-fee lines and 'y' otherwise;
							// such a 'y' line later opens in transmittedMode and is refused by the
							// save check.
							insertArgs[10] = isCOD || isFixedFee ? "n" : "y";
							insertArgs[11] = newFlatRateRN;
							// The tax base is filled only for COD (see taxBaseString), and the
							// rate's scope text is stored with the line.
							insertArgs[12] = taxBaseString(flatRate, priceLevel);
							insertArgs[13] = scopeOfServicesString(flatRate);
							insertArgs[14] = "";
					    		    
							if(continueWithPriceLevelCheck == false){
								//Do not continue to insert flat rate line if check failed
								break;
							}
							
							insertData(insertArgs);
						} else {
							// updateArgs follow the SET order of the SQL in updateData, with the
							// line's RN last as the WHERE value.
							String[] updateArgs = new String[11];
							Calendar c = Calendar.getInstance();
							updateArgs[0] = quantity;
							updateArgs[1] = flatRate;
							updateArgs[2] = description;
							SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
							updateArgs[3] = s.format(c.getTime());
							updateArgs[4] = priceLevel;
							updateArgs[5] = isCOD ? TechAnywhereDroid.convertToTwoDecimalPlaces(unitPrice) : unitPrice;
							updateArgs[6] = isCOD ? TechAnywhereDroid.convertToTwoDecimalPlaces(price) : price;
							updateArgs[7] = taxable;
							updateArgs[8] = taxBaseString(flatRate, priceLevel);
							updateArgs[9] = scopeOfServicesString(flatRate);
							updateArgs[10] = currentFlatRateRn;
							
							if(continueWithPriceLevelCheck == false){
								//Do not continue to update flat rate line if check failed
								break;
							}
							
							updateData(updateArgs);
						}	    		
	    		}
		    		break;
	    	case 2:
	    		// The transmitted and signed-off checks run only for COD or fixed-fee orders; for
	    		// other orders the confirmation opens at once.
	    		if(isCOD || isFixedFee) {
	    			SQLiteDatabase woDb = TechAnywhereDroid.getDatabase(this);
		  			Cursor rs;
		  			String[] args = { currentFlatRateRn };
		  			rs = woDb.rawQuery("SELECT COUNT(*) FROM wo_flat_rate_list WHERE Transmitted = 'y' and RN = ?", args);
		  			if(rs.moveToFirst()){
		  				if(!rs.getString(0).equals("0")){
		  					rs.close();
			  				new AlertDialog.Builder(this)
			    		    .setIconAttribute(android.R.attr.alertDialogIcon)
			    		    .setTitle(R.string.Error)
			    		    .setMessage("This flat rate line for the equipment Id: " + currentEquipId + " cannot be deleted because the entry has already been transmitted.")
			    		    .setNeutralButton(R.string.OK,
			    		        new DialogInterface.OnClickListener() {
			    		        public void onClick(DialogInterface dialog, int whichButton) {
			    		        }
			    		    	}
			    		    )
			    		    .show();
			    		    break;
		  				}
		  			}
		  				
		  			rs.close();
		  				
		  			//Check if the row has been labeled signedoff
		  			woDb = TechAnywhereDroid.getDatabase(this);
		  			rs = woDb.rawQuery("SELECT SignedOff FROM wo_flat_rate_list WHERE RN = ?", args);
		  			if(rs.moveToFirst())
			  		{
		  				String signedOff = rs.getString(0);
		  				if(signedOff.equals("y"))
		  				{
		  					rs.close();
		  					// The message names an invoice for COD orders and a receipt for the
		  					// others.
		  					String docType = "receipt";
		  					if(isCOD)
		  						docType = "invoice";
				  			new AlertDialog.Builder(this)
			    		    .setIconAttribute(android.R.attr.alertDialogIcon)
			    		    .setTitle("Error")
			    		    .setMessage("This flat rate line for the equipment Id: " + currentEquipId + " cannot be deleted because the entry has already appeared on a generated " + docType + ".")
			    		    .setNeutralButton("OK", null)
			    		    .show();
			    		    break;
		  				}
		  			}
		  				
		  			rs.close();
	    		}
	    		// Only YES deletes; NO closes the dialog and keeps the line.
	    		new AlertDialog.Builder(this)
	    		.setIconAttribute(android.R.attr.alertDialogIcon)
	    		.setTitle("Confirm")
	    		.setMessage("Are you sure that you want to remove the flat rate line for the equipment Id: " + currentEquipId)
	    		.setPositiveButton("YES",
	    				new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int whichButton) {
	    				removeFlatRate();
	    			}
	    		}
	    				)
	    				.setNegativeButton("NO",
	    						new DialogInterface.OnClickListener() {
	    					public void onClick(DialogInterface dialog, int whichButton) {

	    					}
	    				}
	    						)
	    						.show();
	    		break;
	    	case 3:
	    		//Search for a new Flat Rate
	    		Intent k = new Intent (getBaseContext(),FlatRateLookup.class);
	    		startActivityForResult(k,0);
	    		break;
	    }	
	}
	
	/**
	 * Gives the tax base of the rate at the given level for COD orders, and "" for other orders or
	 * when no row matches.
	 */
	private String taxBaseString(String flatRate, String priceLevel) {
		String taxBaseValue = "";
		if(isCOD) {
			Cursor rs3 = TechAnywhereDroid.getDatabase(this).rawQuery(Query.getFlatRateTaxBase(priceLevel), new String[] { flatRate });
			if(rs3.moveToFirst())
				taxBaseValue = rs3.getString(0);
			rs3.close();
		}
		return taxBaseValue;
	}
	
	/**
	 * Gives the rate's Scope of Services, or "" when the rate is missing or its value is null.
	 */
	private String scopeOfServicesString(String flatRate) {
		String output = "";
		SQLiteDatabase woDb = TechAnywhereDroid.getDatabase(this);
		String[] args = { flatRate };
		Cursor rs = woDb.rawQuery("SELECT [Scope of Services] FROM static_flat_rate_list WHERE [Flat Rate Id] = ?", args);
		if(rs.moveToFirst()){
			String temp = rs.getString(0);
  			if(temp != null) {
  				output = temp;
  			}
  		}
  		rs.close();
		return output;
	}
	
	private void updateFlatRateUnitPriceAndEstHours(String flatRate, String priceLevel, boolean updateHours) {
		String pretax = "";
		if(!flatRate.equals("") && flatRate != null && !priceLevel.equals("") && priceLevel != null) {
			// A Spinner reports its initial selection once the layout is built, so the first call
			// only counts and leaves the loaded unit price in place. Later calls come from a price
			// level change or a new flat rate. They overwrite Unit Price with that level's pretax
			// rate, or "0" when none is found. updateCallCount counts every call, even ones with a blank
			// flat rate or level.
			if(updateCallCount > 0) { //Skipped on the first call during loading; afterwards updates on flat rate or price level change
				Cursor rs = TechAnywhereDroid.getDatabase(this).rawQuery(Query.getFlatRatePretax(priceLevel), new String[] { flatRate });
				if(rs.moveToFirst()){
					pretax = rs.getString(0);
				}
				// Est Hours is refreshed only after a new rate is picked (updateHours true); a
				// price level change leaves it as it is.
				if(updateHours) {
					updateEstHours(TechAnywhereDroid.getDatabase(this),flatRate);
				}
				rs.close();
				if(pretax.equals("") || pretax == null) {
					pretax = "0";
				}
				EditText unitPriceView = (EditText) mainView.findViewWithTag("unit_price");
				// setText fires the unit_price watcher, so for COD Price is recomputed from this
				// price and the current quantity unless the line came from a quote.
				unitPriceView.setText(pretax);
			}
		}
		updateCallCount++;
	}
	
	/**
	 * Leaves Est Hours unchanged when the rate is not in the static table.
	 */
	private void updateEstHours(SQLiteDatabase woDb, String flatRate) {
		Cursor rs = woDb.rawQuery("SELECT [Estimated Hours] FROM static_flat_rate_list WHERE [Flat Rate Id] = ?", new String[] { flatRate });
		if(rs.moveToFirst()){
  			TextView estHoursView = (TextView) mainView.findViewWithTag("est_hours");
  			estHoursView.setText(rs.getString(0));
  		}
  		rs.close();
	}
	
	/**
	 * Returns "" when the rate has no row in the static table, which clears the description field.
	 */
	private String frDescriptionForId(String frId) {
		String descr = "";
		SQLiteDatabase woDb = TechAnywhereDroid.getDatabase(this);
		Cursor rs = woDb.rawQuery("SELECT Description FROM static_flat_rate_list WHERE [Flat Rate Id] = ?", new String[] { frId });
		if(rs.moveToFirst())
			descr = rs.getString(0);
		rs.close();
		return descr;
	}
	
	/**
	 * Strips the scope text added for origFlatRate from the equipment's Work Performed and marks
	 * that equipment row Transmitted 'n'. Three shapes are tried in turn until one changes the
	 * text: the block with the blank line before it (appended after earlier text), the block
	 * followed by a newline (when it came first), then the bare block.
	 */
	private void removeScopeOfService() {
		String workPerformed = "";
		String origScope = "";
		SQLiteDatabase woDb = TechAnywhereDroid.getDatabase(this);
		if (!origFlatRate.equals("")){
			Cursor rs = woDb.rawQuery("SELECT [Work Performed] FROM wo_equipment_list WHERE [Work Order Id] =? AND [Equipment Id] = ?", new String[] { currentWOId, currentEquipId });
			if(rs.moveToFirst()){
				workPerformed = rs.getString(0);
			}
			rs.close();
			woDb = TechAnywhereDroid.getDatabase(this);
			rs = woDb.rawQuery("SELECT [Scope of Services] FROM static_flat_rate_list WHERE [Flat Rate Id] = ?", new String[] { origFlatRate });
			if(rs.moveToFirst())
				origScope = rs.getString(0);
			rs.close();
			
			//Regex special characters are swapped for tokens so replaceFirst matches the text literally
			origScope = removeEscapeCharacters(origScope);
			workPerformed = removeEscapeCharacters(workPerformed);
			// Example: a scope of "Clean (filter)" is tokenised in both texts, so its parentheses
			// match as plain text and do not form a regex group; replaceFirst removes only the
			// first match.
			String updatedWorkPerformed = workPerformed.replaceFirst("\n\n" + WorkPerformed.getHeadingForNewWorkPerformed(flatRateActivity) + origScope, "");
			if(updatedWorkPerformed.equals(workPerformed)) {
				updatedWorkPerformed = workPerformed.replaceFirst(WorkPerformed.getHeadingForNewWorkPerformed(flatRateActivity) + origScope + "\n", "");
			}
			updatedWorkPerformed = updatedWorkPerformed.equals(workPerformed) ? workPerformed.replaceFirst(WorkPerformed.getHeadingForNewWorkPerformed(flatRateActivity) + origScope, "") : updatedWorkPerformed;
			
			// Tokens go back to their original characters before the text is saved.
			updatedWorkPerformed = addEscapeCharacters(updatedWorkPerformed);
			
			String[] args = {updatedWorkPerformed, currentWOId, currentEquipId};
			woDb = TechAnywhereDroid.getDatabase(this);
			// Runs even when no shape matched, which writes back the same text and still sets
			// Transmitted 'n'.
			woDb.execSQL("UPDATE wo_equipment_list SET [Work Performed] = ?, Transmitted = 'n' WHERE [Work Order Id] = ? AND [Equipment Id] = ?", args);
		}
	}
	
	/**
	 * Appends the heading and the rate's scope to the equipment's Work Performed, with a blank
	 * line before them when text already exists. The result is saved unless it is over the limit
	 * and the limit is enforced.
	 */
	private void setScopeOfService(String flatRate) {
		String workPerformed = "";
		String scopeOfServices = "";
		SQLiteDatabase woDb = TechAnywhereDroid.getDatabase(this);
		Cursor rs = woDb.rawQuery("SELECT [Work Performed] FROM wo_equipment_list WHERE [Work Order Id] =? AND [Equipment Id] = ?", new String[] { currentWOId, currentEquipId });
		if(rs.moveToFirst()){
			workPerformed = rs.getString(0);
		}
		rs.close();
		woDb = TechAnywhereDroid.getDatabase(this);
		rs = woDb.rawQuery("SELECT [Scope of Services] FROM static_flat_rate_list WHERE [Flat Rate Id] = ?", new String[] { flatRate });
		if(rs.moveToFirst())
			scopeOfServices = rs.getString(0);
		rs.close();
		if(workPerformed.equals(""))
			workPerformed = workPerformed.concat(WorkPerformed.getHeadingForNewWorkPerformed(flatRateActivity) + scopeOfServices);
		else
			workPerformed = workPerformed.concat("\n\n" + WorkPerformed.getHeadingForNewWorkPerformed(flatRateActivity) + scopeOfServices);
		
		try {
			int maxlength = TechAnywhereDroid.configs.getInt("configMaxWorkPerformedLength");
			// How far over the limit the new text is: a maximum of 500 and a new length of 530
			// give 30.
			int workPerformedTooLong = (maxlength - workPerformed.length())*-1;
			// When configEnforceWorkPerformedLimit is false, a text over the limit is still saved.
			if(workPerformed.length() > maxlength && TechAnywhereDroid.configs.getBoolean("configEnforceWorkPerformedLimit")){
				new AlertDialog.Builder(this)
	    		    .setIconAttribute(android.R.attr.alertDialogIcon)
	    		    .setTitle("Error")
	    		    .setMessage("Work Performed could not be modified with the Scope of Services because it would exceed the character limits by " + workPerformedTooLong + " characters, please modify the work performed manually.")
	    		    .setNeutralButton("OK",
	    		        new DialogInterface.OnClickListener() {
	    		        public void onClick(DialogInterface dialog, int whichButton) {

	    		        }
	    		    	}
	    		    )
	    		    .show();
				return;
			}
			
			String[] args = {workPerformed, currentWOId, currentEquipId};
			// A blank scope writes nothing, so Work Performed and Transmitted stay as they were.
			if(!scopeOfServices.trim().equals("")){
				TechAnywhereDroid.getDatabase(this).execSQL("UPDATE wo_equipment_list SET [Work Performed] = ?, Transmitted = 'n' WHERE [Work Order Id] = ? AND [Equipment Id] = ?", args);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the edited line, then updates the scope text: the old rate's text (origFlatRate) is
	 * removed before the new rate's text is appended. args[1] is the flat rate and args[0] the
	 * quantity.
	 */
	private void updateData(String[] args) {
		try{
			SQLiteDatabase woDb = TechAnywhereDroid.getDatabase(this);
			woDb.execSQL("UPDATE wo_flat_rate_list SET Quantity = ? , [Flat Rate Id] = ? , Description = ? , Date = ? , [Price Level] = ?, [Unit Price] = ?, Price = ?, Taxable = ?, [Tax Base] = ?, ScopeOfServices = ? WHERE RN = ?",args);		
		} catch(Exception e){
			// On failure the form stays open and the save button works again.
			Toast.makeText(this, "Failed to save flat rate, please try again. Contact support if problem persists.", Toast.LENGTH_SHORT).show();
			hasClicked = false;
			return;
		}
		Toast.makeText(this, "Saved successfully. Work Performed modified to include Scope of Services.", Toast.LENGTH_LONG).show();
		removeScopeOfService();
		setScopeOfService(args[1]);
		// addLabor either adds a labor row or finishes the screen.
		addLabor(args[1], args[0]);
	}
	
	/**
	 * Inserts the new line, records it in the requirement table under its RN with type 3, then
	 * appends the scope text. With configAddMaterialForFlatRate true the materials screen opens,
	 * and labor follows only if it returns RESULT_FIRST_USER; otherwise labor is handled at once.
	 */
	private void insertData(String[] args) {
		try{
			SQLiteDatabase woDb = TechAnywhereDroid.getDatabase(this);
			woDb.execSQL("INSERT INTO wo_flat_rate_list ([Work Order Id], [Equipment Id], [Flat Rate Id], Description, Quantity, [Price Level], [Unit Price], Price, Taxable, Date, Transmitted, RN, [Tax Base], ScopeOfServices, SignedOff, QuoteRN) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,'n',?)",args);
			TechAnywhereDroid.updateRequirementTableWithInsertion(this, currentWOTechRn, args[11], 3);
		} catch(Exception e){
			Toast.makeText(this, "Failed to insert flat rate, please try again. Contact support if problem persists.", Toast.LENGTH_SHORT).show();
			hasClicked = false;
			return;
		}
		Toast.makeText(this, "Saved successfully. Work Performed modified to include Scope of Services.", Toast.LENGTH_SHORT).show();
		setScopeOfService(args[2]);
		boolean placeButton = false;
		
		//Add materials or a labor entry depending on configuration
		try{
			placeButton = TechAnywhereDroid.configs.getBoolean("configAddMaterialForFlatRate");
		}catch (JSONException e){
				e.printStackTrace();
		}
		
		if(placeButton)
			addMaterial(args[2], args[4]);
		else
			addLabor(args[2], args[4]);
	}
	
	/**
	 * With configAddLaborForFlatRate true a labor row is built and the screen closes from its
	 * message; a false value or a missing key finishes at once.
	 */
	private void addLabor(String flatRateId, String quantity){
		//Add a labor entry if configuration item is set to true
		boolean addLabor = false;
		try{
			addLabor = TechAnywhereDroid.configs.getBoolean("configAddLaborForFlatRate");
			if(addLabor)
				buildLaborEntry(flatRateId, quantity);
			else
				finish();
		}catch (JSONException e){
				e.printStackTrace();
				finish();
		}	
	}
	
	/**
	 * Passes the line's context to FlatRateMaterial under request 100, so its result comes back to
	 * the first branch of onActivityResult.
	 */
	private void addMaterial(String flatRateId, String quantity){
			//Open the flat rate materials screen
			Bundle bundle = new Bundle();
			bundle.putString("flatRateId", flatRateId);
			bundle.putString("quantity", quantity);
			bundle.putString("equip_id", currentEquipId);
			bundle.putString("wo_id", currentWOId);
			bundle.putString("new_flat_rate_rn", newFlatRateRN);
			bundle.putString("woTechRn", currentWOTechRn);
			bundle.putBoolean("isCOD", isCOD);
			bundle.putBoolean("isFixedFee", isFixedFee);
			Intent j = new Intent (this, FlatRateMaterial.class);
			j.putExtras(bundle);
			startActivityForResult(j, 100);	
	}
	
	/**
	 * Deletes the line, removes it from the requirement table with type 3, strips its scope text,
	 * and returns result code 10 with the deleted RN before finishing. Any exception shows a toast
	 * and keeps the screen open.
	 */
	private void removeFlatRate() {
		
		try{
			SQLiteDatabase woDb = TechAnywhereDroid.getDatabase(this);
			String[] args = {currentFlatRateRn};
			woDb.execSQL("DELETE FROM wo_flat_rate_list WHERE RN = ?",args);
			TechAnywhereDroid.updateRequirementTableWithDeletion(this, currentWOTechRn, currentFlatRateRn, 3);
			hasClicked = false;		
			removeScopeOfService();
			Intent mIntent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("flat_rate_rn", currentFlatRateRn);
			mIntent.putExtras(bundle);
			setResult(10, mIntent);
			finish();
		}
		catch(Exception e){
			Toast.makeText(this, "Failed to delete flat rate, please try again. Contact support if problem persists.", Toast.LENGTH_SHORT).show();
			hasClicked = false;
			return;
		}
	}
	
	/**
	 * Adds one labor row for the rate: hours = estimated hours × quantity, rounded up to two
	 * places, so 0.333 × 2 = 0.666 gives 0.67. Every path that returns normally ends in
	 * buildFinishingMessage, whose OK closes the screen.
	 */
	private void buildLaborEntry(String flatRateId, String quantity){
		SQLiteDatabase woDb = TechAnywhereDroid.getDatabase(this);
	    String[] vals = new String[17];
	    
	    Cursor rs = woDb.rawQuery("SELECT [Estimated Hours] FROM static_flat_rate_list WHERE [Flat Rate Id] = ?", new String[] {flatRateId});
  		if(rs.moveToFirst()){
  			String estimatedHours = rs.getString(0);
  			BigDecimal estimatedHoursValue = new BigDecimal(estimatedHours);
  			BigDecimal quantityValue = new BigDecimal(quantity);
  			BigDecimal totalEstimatedHoursValue = estimatedHoursValue.multiply(quantityValue);
  			estimatedHours = totalEstimatedHoursValue.setScale(2, BigDecimal.ROUND_CEILING).toString();
  			
  			//If the value is zero, do not put in zero labor entries
  			double estHoursForCheck = Double.parseDouble(estimatedHours);
			// A zero total, for example from a rate with 0 estimated hours, adds no row.
			if(estHoursForCheck == 0){
				buildFinishingMessage("Warning", "No labor added for flat rate since estimated hours is zero.");
	    		rs.close();
	    		return;
			}
  			
    		woDb = TechAnywhereDroid.getDatabase(this);
  			rs.close();
  			// Labor taxable follows TaxLabor unless the order is marked Taxable 'N', and stays "N"
  			// when no tax group matches.
  			rs = woDb.rawQuery("SELECT CASE WHEN wo_list.Taxable = 'N' THEN 'N' ELSE TaxLabor END FROM static_tax_group_list, wo_list WHERE static_tax_group_list.TaxGroupRn = wo_list.TaxGroupRn AND wo_list.[Work Order Id] = ?", new String[] { currentWOId });
  			String taxable = "N";
  			if(rs.moveToFirst()){
  				taxable = rs.getString(0);
  			}

	    		woDb = TechAnywhereDroid.getDatabase(this);
				rs.close();
				rs = woDb.rawQuery("SELECT * FROM tech_info_list WHERE tech_id = ?", new String[] {TechAnywhereDroid.TechnicianId});
				if(rs.moveToFirst())
				{
					// The default labor type and pay type are read from columns 3 and 4, by
					// position, of tech_info_list.
					String laborTypeId = rs.getString(3);
					String payTypeId = rs.getString(4);
					if(laborTypeId.equals("")){
						buildFinishingMessage("Error", "Error in adding labor line for flat rate - no default labor type. Please contact the back office with this error message.");
						rs.close(); 
						return;
					}
					if(payTypeId.equals("")) {
						buildFinishingMessage("Error", "Error in adding labor line for flat rate - no default pay type. Please contact the back office with this error message.");
						rs.close(); 
						return;
					}
					woDb = TechAnywhereDroid.getDatabase(this);
					rs.close();
					rs = woDb.rawQuery("SELECT Description, [Unit Price] FROM static_labor_type_list WHERE [Labor Type Id] = ?", new String[] { laborTypeId });
					if(rs.moveToFirst()) {
						String laborTypeDescr = rs.getString(0);
						String unitPrice = rs.getString(1);
						boolean billHoursFlag;
						try {
							// A missing key counts as false, so bill hours equal the hours.
							billHoursFlag = TechAnywhereDroid.configs.getBoolean("configEnableFlatRateBilling");
							//True sets zero bill hours, false sets the bill hours equal to the hours
						} catch (JSONException e) {
							e.printStackTrace();
							billHoursFlag = false;
						}
							
						Calendar c = Calendar.getInstance();
						SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
						String date = s.format(c.getTime());	
						s = new SimpleDateFormat("yyMMddHHmmssS", Locale.getDefault());
						String uID = s.format(c.getTime());
		    			// vals fill the placeholders in column order; Transmitted, SignedOff and
		    			// TechOverriden are the literals 'n', 'n' and 'y' in the SQL. So vals[13]
		    			// is BillHours, vals[14] to vals[16] are StartTime, StopTime and QuoteRN,
		    			// left empty, Price is 0.00 and Period Id is empty.
		    			vals[0]=currentWOId;
		    			vals[1]=TechAnywhereDroid.TechnicianId;
		    			vals[2]=currentEquipId;
		    			vals[3]=estimatedHours;
		    			vals[4]=laborTypeId;
		    			vals[5]=payTypeId;
		    			vals[6]=laborTypeDescr;
		    			vals[7]="";
		    			vals[8]=date;
		    			vals[9]=uID;
		    			vals[10]=unitPrice;
		    			vals[11]="0.00";
		    			vals[12]=taxable;
		    			vals[13]=billHoursFlag ? "0.0" : estimatedHours;
		    			vals[14]="";
		    			vals[15]="";
		    			vals[16]="";
		    			
		    			woDb.execSQL("INSERT INTO wo_labor_list " +
								"([Work Order Id], [Technician Id], [Equipment Id], Hours, [Labor Type Id], [Pay Type Id], Description, [Period Id], Date, Transmitted, RN, [Unit Price], Price, Taxable, BillHours, SignedOff, TechOverriden, StartTime, StopTime, QuoteRN) VALUES (?,?,?,?,?,?,?,?,?,'n',?,?,?,?,?,'n','y',?,?,?)",vals);
		    			
		    			// The labor row goes into the requirement table with type 0, while flat
		    			// rate lines use type 3.
		    			TechAnywhereDroid.updateRequirementTableWithInsertion(this, currentWOTechRn,vals[9], 0);
		    			rs.close(); 
						
						// Editing a stored line adds a new labor row without touching the earlier
						// one, and the message says so.
						if(currentFlatRateRn.equals("0")){
							buildFinishingMessage("Success", "Labor for flat rate successfully added.");
						} else {
							buildFinishingMessage("Success", "Labor for flat rate successfully added. Please note, however, the initial labor entry has not been modified or removed. You may need to correct your labor manually.");
						}
						
					}else {
						buildFinishingMessage("Error", "Error in adding labor line for flat rate - missing labor type description/unit price.");
						rs.close(); 
					}
				}else {
					buildFinishingMessage("Error", "Error in adding labor line for flat rate - missing default technician information.");
					rs.close(); 
				}
  		}else {
  			buildFinishingMessage("Error", "Error in adding labor line for flat rate - estimated hours could not be found.");
  			rs.close(); 
  		}	
	}
	
	/**
	 * Not cancelable, so the dialog closes only through OK, which finishes the activity.
	 */
	private void buildFinishingMessage(String title, String message){
		new AlertDialog.Builder(this)
	    .setIconAttribute(android.R.attr.alertDialogIcon)
	    .setTitle(title)
	    .setMessage(message)
	    .setNeutralButton("OK",
	        new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int whichButton) {
	        		finish();
	        	}
	    	}
	    )
	    .setCancelable(false)
	    .show();
	}
	
	/**
	 * Replaces each of 17 regex metacharacters with a plain token so the text can be used inside a
	 * replaceFirst pattern; addEscapeCharacters reverses it. Example: "a.b" becomes "azqxtoken4b".
	 */
	private String removeEscapeCharacters(String workPerformed){
		String escapeChars[] = new String[17];
		escapeChars[0] = "(";
		escapeChars[1] = ")";
		escapeChars[2] = "[";
		escapeChars[3] = "]";
		escapeChars[4] = ".";
		escapeChars[5] = "\"";
		escapeChars[6] = "{";
		escapeChars[7] = "}";
		escapeChars[8] = "\\";
		escapeChars[9] = "$";
		escapeChars[10] = ";";
		escapeChars[11] = "^";
		escapeChars[12] = "*";
		escapeChars[13] = "+";
		escapeChars[14] = "'";
		escapeChars[15] = "?";
		escapeChars[16] = "|";
		
		// Each regex metacharacter becomes a token made only of letters, digits and underscores,
		// so no later pass can hit an earlier token. Indexes 10 to 16 get an extra underscore so
		// that, for example, the token for index 1 is never a prefix of the token for index 13.
		for(int i = 0; i < 17; i++){
			if( i < 10){
				workPerformed = workPerformed.replace(escapeChars[i], "zqxtoken" + i);
			} else {
				workPerformed = workPerformed.replace(escapeChars[i], "zqxtoken_" + i);
			}
		}
		
		return workPerformed;
	}
	
	/**
	 * Reverses removeEscapeCharacters by replacing each token with its character, lowest index
	 * first; a token for indexes 0 to 9 never matches inside an underscore token of indexes 10 to
	 * 16.
	 */
	private String addEscapeCharacters(String workPerformed){
		String escapeChars[] = new String[17];
		escapeChars[0] = "(";
		escapeChars[1] = ")";
		escapeChars[2] = "[";
		escapeChars[3] = "]";
		escapeChars[4] = ".";
		escapeChars[5] = "\"";
		escapeChars[6] = "{";
		escapeChars[7] = "}";
		escapeChars[8] = "\\";
		escapeChars[9] = "$";
		escapeChars[10] = ";";
		escapeChars[11] = "^";
		escapeChars[12] = "*";
		escapeChars[13] = "+";
		escapeChars[14] = "'";
		escapeChars[15] = "?";
		escapeChars[16] = "|";
		
		for(int i = 0; i < 17; i++){
			if( i < 10){
				workPerformed = workPerformed.replace("zqxtoken" + i, escapeChars[i]);
			} else {
				workPerformed = workPerformed.replace("zqxtoken_" + i, escapeChars[i]);
			}
		}
		
		return workPerformed;
	}
	
}
