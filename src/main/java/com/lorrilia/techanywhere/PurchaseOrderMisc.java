/*
 * Builds and runs a form for one PO miscellaneous (other-rate) line of a work order. It adds a new
 * line when material_rn is "0" and otherwise edits the wo_po_other_list row with that RN. onCreate
 * fills the equipment and other-rate spinners from the local database and passes parallel row
 * arrays to AddEditAdapter to build mainView. It then wires listeners that find widgets by tag in
 * mainView: editing quantity or unit cost recomputes the extended cost, choosing a rate refills
 * description, unit of measure and unit cost, Save validates through checkPOMisc and then inserts
 * or updates, and Delete removes the row after confirmation. When no other rates exist, the
 * activity finishes at once.
 */
package com.lorrilia.techanywhere;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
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

/*  
 * This activity lets a user add or edit PO Miscellaneous items.
 * 
 */
public class PurchaseOrderMisc extends BaseActivity{
	
	/**
	 * currentRN "0" means add mode; any other value is the RN of the row being edited. po_number
	 * and po_date are written only into new rows.
	 */
	private String currentWOId,po_number,po_date,currentRN;
	private boolean currentWOCOD;
	/**
	 * Parallel to the other-rate spinner entries, so a spinner position maps to its bare Other
	 * Rate Id.
	 */
	private String[] otherRateIds;
	/**
	 * Root view built by AddEditAdapter. Every widget lookup uses it, so it must be set before
	 * calculateExtendedPrice or any listener runs.
	 */
	private View mainView;
	private Activity poMiscActivity;
	
	//form row variables
	private final String[] rowDisplayFields = {"Quantity","Equipment","Other Rate","Description","Unit of Measure","Unit Cost","Extd Cost"};
	/**
	 * These tags name the widgets in mainView. Index i lines up across rowDisplayFields, rowIDs,
	 * rowAddTypes, characterLimit and the inputValues list built in onCreate.
	 */
	private final String[] rowIDs = {"quantity","equipId","otherRateId","desc","unitofmeasure","unit_cost","extd_cost"};
	private final int[] rowAddTypes = {AddEditAdapter.edit,AddEditAdapter.spinner,AddEditAdapter.spinner,AddEditAdapter.edit,AddEditAdapter.text,AddEditAdapter.edit,AddEditAdapter.text};
	/**
	 * Only the description row, at index 3, gets a nonzero limit of 45.
	 */
	private final int[] characterLimit = {0,0,0,45,0,0,0};
	
	/**
	 * Set on the first Save tap so repeated taps do nothing. Only the error dialog's OK button
	 * resets it; a successful save finishes the activity instead.
	 */
	private boolean hasClicked = false;
	/**
	 * Android fires onItemSelected once when the spinner is first laid out. This flag makes that
	 * first call do nothing except clear the flag, so the loaded description and cost are kept.
	 */
	private boolean creating=true;
	
	/** Called when the activity is first created. */
	@SuppressWarnings("unchecked")
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		poMiscActivity = this;
	    
	    //-----------------------------------------Get Parameters
	    Bundle b = getIntent().getExtras();
	    currentWOId = b.getString("wo_id");
	    po_number = b.getString("po_number");
	    po_date = b.getString("po_date");
	    currentRN = b.getString("material_rn");
	    currentWOCOD = b.getBoolean("wo_cod");
	    String preSelectedEquipmentId = b.getString("equipmentId");
	    String siteName = b.getString("siteName");
	    // An empty string stands for no preselected equipment in spinnerSelection.
	    if(preSelectedEquipmentId==null)
	    	preSelectedEquipmentId = "";
	    
		//-----------------------------------------Build dropdowns & rows
	    String[] args = { currentWOId };
		// Reads only specified, active equipment for this work order, sorted case-insensitively.
		// Only column 0, the Equipment Id, is read below.
		Cursor c1 = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT [Equipment Id] as [Equip/Service Id], [Equipment Name] as Name, UnderContract AS [Under Contract],"+
				" WarrantyEnd AS [Warranty End], RN FROM wo_equipment_list WHERE [Work Order Id] = ? AND lower(specified) = 'y' AND lower(inactive) = 'n'"+
				" ORDER BY lower([Equipment Id])", args);
		// Sized to the row count and filled by cursor position, so array index equals row order.
		String[] spinnerEquip = new String[c1.getCount()];
		if (c1.moveToFirst()) {
			while (c1.isAfterLast() == false) {
				spinnerEquip[c1.getPosition()] = c1.getString(0);
				c1.moveToNext();
			}
		}
		c1.close();
		
		// Each spinner label is "id - description"; for example, id R1 with description Travel
		// gives "R1 - Travel".
		Cursor c2 = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT [Other Rate Id], [Other Rate Description], UnitOfMeasurement FROM static_other_rate_list WHERE [Other Rate Id] != ''", null);
		String[] spinnerMisc = new String[c2.getCount()];
		otherRateIds = new String[c2.getCount()];
		// An empty rate list skips the whole form and falls to the else branch that finishes the
		// activity.
		if (c2.moveToFirst()) {
			while (c2.isAfterLast() == false) {
				spinnerMisc[c2.getPosition()] = c2.getString(0) + " - " + c2.getString(1);
				otherRateIds[c2.getPosition()] = c2.getString(0);
				c2.moveToNext();
			}			
			
			ArrayList<Object> inputValues = new ArrayList<Object>();
			// Only index 1 (equipment) and index 2 (other rate) are set. They hold the text of the
			// entry each spinner should show.
			String[] spinnerSelection = new String[5];
			String otherRateDescription="";
			AddEditAdapter aea;
			
			if(currentRN.equals("0")){
				spinnerSelection[1] = preSelectedEquipmentId;
				inputValues.add(0, "");
		    	inputValues.add(1, spinnerEquip);
		    	inputValues.add(2, spinnerMisc);
		    	inputValues.add(3, "");// desc
		    	c2.close();
		    	// The rate spinner starts on its first entry, so the default unit cost comes from
		    	// otherRateIds[0]. That entry exists because the rate cursor had at least one row.
		    	c2=TechAnywhereDroid.getDatabase(this).rawQuery("SELECT [Unit Cost] FROM static_other_rate_list WHERE [Other Rate Id] = ?", new String[]{otherRateIds[0]});
				String unitCost="";
				if(c2.moveToFirst())unitCost=c2.getString(0);
				// Truncates to three decimals rather than rounding: "12.34567" becomes "12.345",
				// and "4.5" is left as is.
				if(unitCost.contains(".")){
					String[] decimals=unitCost.split("\\.");
					if(decimals[1].length()>3){
						unitCost=decimals[0]+"."+decimals[1].substring(0,3);
					}
				}
				inputValues.add(4, "");// UOM
				inputValues.add(5, unitCost);
				// Placeholder only; calculateExtendedPrice overwrites it once the view exists.
				inputValues.add(6, "0.00");
				aea = new AddEditAdapter(rowDisplayFields, rowIDs, rowAddTypes, inputValues, spinnerSelection,AddEditAdapter.addMode,
						characterLimit);
			}else{
				String[] args4 = { currentRN };
				// A LEFT JOIN, so the row still loads if its rate is gone from the static list;
				// only the UOM column then comes back null.
				Cursor poOtherCursor = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT Quantity, [Equipment Id], w.[Other Rate Id], w.[Other Rate Description],"+
						" UnitOfMeasurement, w.[Unit Cost] FROM wo_po_other_list AS w LEFT JOIN static_other_rate_list AS s ON "+
						"w.[Other Rate Id] = s.[Other Rate Id] WHERE RN = ?", args4);

				if(poOtherCursor.moveToFirst()){
					inputValues.add(0,poOtherCursor.getString(0));
					inputValues.add(1, spinnerEquip);
					inputValues.add(2, spinnerMisc);
					inputValues.add(3, poOtherCursor.getString(3));
					inputValues.add(4, poOtherCursor.getString(4));
					inputValues.add(5, poOtherCursor.getString(5));
					inputValues.add(6, "0.00");
					// Builds the label in the same "id - description" form as the spinnerMisc
					// entries, so the stored selection text matches one of them.
					Cursor rateCursor=TechAnywhereDroid.getDatabase(this).rawQuery("SELECT [Other Rate Description], UnitOfMeasurement FROM static_other_rate_list " +
							"WHERE [Other Rate Id] = ?", new String[]{poOtherCursor.getString(2)});
					if (rateCursor.moveToFirst()) {
						otherRateDescription = poOtherCursor.getString(2) + " - " + rateCursor.getString(0);
					}
					spinnerSelection[1] = poOtherCursor.getString(1);
					spinnerSelection[2] = otherRateDescription;
					rateCursor.close();
				}
				poOtherCursor.close();
				aea = new AddEditAdapter(rowDisplayFields, rowIDs, rowAddTypes, inputValues, spinnerSelection,AddEditAdapter.editMode,
						characterLimit);
			}
			// In add mode this closes the unit-cost lookup cursor; in edit mode it closes the rate
			// list cursor.
			c2.close();
			mainView=aea.buildView(this);
			setContentView(mainView);
			// Runs once for the initial values; in edit mode it shows the stored quantity times
			// the stored unit cost.
			calculateExtendedPrice();
			EditText quantity = (EditText) mainView.findViewWithTag("quantity");
			quantity.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
			// Recomputes after every change, including the programmatic setText done when a rate
			// is chosen.
			quantity.addTextChangedListener(new TextWatcher(){

				public void afterTextChanged(Editable s) {
					calculateExtendedPrice();
				}
				public void beforeTextChanged(CharSequence s,int start,int count,
						int after) {}
				public void onTextChanged(CharSequence s,int start,int before,
						int count) {}
			});
			
			EditText unitCost = (EditText)mainView.findViewWithTag("unit_cost");
			unitCost.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
			unitCost.addTextChangedListener(new TextWatcher(){

				public void afterTextChanged(Editable s) {
					calculateExtendedPrice();
				}
				public void beforeTextChanged(CharSequence s,int start,int count,
						int after) {}
				public void onTextChanged(CharSequence s,int start,int before,
						int count) {}
			});
			unitCost.setSelectAllOnFocus(true);
			
			// Moves initial focus to the quantity label, so neither edit field starts focused.
			TextView quantityTv = (TextView) mainView.findViewWithTag("quantity_tv");
			quantityTv.setFocusableInTouchMode(true);
			quantityTv.requestFocus();
			
			Spinner otherRateSpinner = (Spinner) mainView.findViewWithTag("otherRateId");
			otherRateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

				public void onItemSelected(AdapterView<?> parent, View v, int position,long id) {
					if(!creating){
						// Spinner positions follow the same order as otherRateIds, so position
						// indexes it directly.
						String orId = otherRateIds[position];
						String[] z = getOtherRateInfoForId(orId);
						TextView desc = (TextView) mainView.findViewWithTag("desc");
						TextView uom = (TextView) mainView.findViewWithTag("unitofmeasure");
						desc.setText(z[0]);
						uom.setText(z[1]);
						EditText unitCost = (EditText) mainView.findViewWithTag("unit_cost");
						String[] args = { orId };
						// Applies the same three-decimal truncation used in add mode to the chosen
						// rate's cost.
						Cursor c = TechAnywhereDroid.getDatabase(PurchaseOrderMisc.this).rawQuery("SELECT [Unit Cost] FROM static_other_rate_list WHERE [Other Rate Id] = ?", args);
						if(c.moveToFirst()){
							String uc = c.getString(0);
							if(uc.contains(".")){
								String[] splitter = uc.split("\\.");
								if(splitter[1].length()>3){
									uc=splitter[0]+"."+splitter[1].substring(0,3);
								}
							}
							// Clearing focus and then requesting it again lets setSelectAllOnFocus
							// select the new cost, so typing replaces it.
							unitCost.clearFocus();
							unitCost.setText(uc);
						}
						unitCost.requestFocus();
						InputMethodManager mgr = (InputMethodManager)PurchaseOrderMisc.this.getSystemService(Context.INPUT_METHOD_SERVICE);
						mgr.showSoftInput(unitCost, InputMethodManager.SHOW_IMPLICIT);
						c.close();
					}else{
						creating = false;
					}
				}
				public void onNothingSelected(AdapterView<?> arg0) {}
			});
			if(otherRateSpinner.getSelectedItemPosition()==-1){//nothing selected yet, show the first other rate's info
				String orId = otherRateIds[0];
				String[] z = getOtherRateInfoForId(orId);
				TextView desc = (TextView) mainView.findViewWithTag("desc");
				TextView uom = (TextView) mainView.findViewWithTag("unitofmeasure");
				desc.setText(z[0]);
				uom.setText(z[1]);
			}
			
			Button addEditButton = (Button) mainView.findViewWithTag("btnLeft");
			addEditButton.setOnClickListener(new View.OnClickListener(){

				public void onClick(View view) {
					if(hasClicked == false){
						hasClicked = true;
						EditText quantity = (EditText) mainView.findViewWithTag("quantity");
						EditText desc = ((EditText) mainView.findViewWithTag("desc"));
						EditText unitCost = (EditText) mainView.findViewWithTag("unit_cost");
						String quantityStr = quantity.getText().toString();
						String descStr = desc.getText().toString().trim();
						String unitCostStr = unitCost.getText().toString();
						//-------------------------------Error Checking
						boolean isEdit = !currentRN.equals("0");
						ArrayList<String> problemStrings = checkPOMisc(quantityStr,descStr,unitCostStr,isEdit);
						
						if(problemStrings.size() > 0){
							// Each problem is appended as an indented dash line under this heading
							// message.
							String message= getString(R.string.PoMiscCannotBeAddedUntilFollowingAreCorrected);
							for(int i=0; i<problemStrings.size(); i++){
								message +="\n\n\t -"+problemStrings.get(i);
							}
							new AlertDialog.Builder(poMiscActivity)
							.setIconAttribute(android.R.attr.alertDialogIcon)
							.setTitle(R.string.Error)
							.setMessage(message)
							.setNeutralButton(R.string.OK, new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog, int which){
									// Resetting the guard here lets the user correct the fields
									// and tap Save again.
									hasClicked = false;
								}
							})
							.setCancelable(false)
							.show();
							
						}
						else{//no errors, insert record
							Spinner equipSpinner = (Spinner) mainView.findViewWithTag("equipId");
							String equipSelected = (String) equipSpinner.getSelectedItem();
							Spinner rateSpinner = (Spinner) mainView.findViewWithTag("otherRateId");
							// Maps the spinner position back to the bare rate id; the label text
							// is not stored.
							String otherRateSelected = otherRateIds[rateSpinner.getSelectedItemPosition()];
							//verify config value
							String billQty = quantityStr;
							try {
								if(TechAnywhereDroid.configs.getBoolean("configEnableFlatRateBilling")==true){
									if(currentWOCOD)
										billQty="0";
								}
							} catch (JSONException e) { }//ignore
							//calculate unit price & extended price
							Calendar cal = Calendar.getInstance();     //Calendar object - will create object with current date/time
							// Non-COD work orders save both prices as "0.00".
							String unitPrice="0.00";
							String extPrice="0.00";
							if(currentWOCOD){
								SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
								String currentdate=df.format(Calendar.getInstance().getTime());
								unitPrice=Calculations.calculateUnitPriceForOtherRate(otherRateSelected, unitCostStr, PurchaseOrderMisc.this, currentWOId,currentdate);
								// Rounds up to cents, unlike the on-screen figure, which rounds
								// half up. For example, 2 × 1.001 = 2.002 is saved as 2.01 but
								// shown as 2.00. A billQty of "0" gives 0.00.
								extPrice=new BigDecimal(unitPrice).multiply(new BigDecimal(billQty)).setScale(2,BigDecimal.ROUND_CEILING).toString();
							}
							if(currentRN.equals("0")){
								// Non-COD orders are saved as not taxable without running the
								// query.
								String taxable="N";
								if(currentWOCOD){
									String[] args2 = { currentWOId };
									Cursor c2 = TechAnywhereDroid.getDatabase(PurchaseOrderMisc.this).rawQuery("SELECT CASE WHEN wo_list.Taxable = 'N' THEN 'N' ELSE "+
											"TaxOther END "+"FROM static_tax_group_list, wo_list WHERE static_tax_group_list.TaxGroupRn = wo_list.TaxGroupRn AND "+
											"wo_list.[Work Order Id] = ?", args2);
									if(c2.moveToFirst()){
										//'N' if the work order is not taxable, otherwise the tax group's TaxOther value
										taxable=c2.getString(0);
									}
									c2.close();
								}
								ArrayList<ArrayList<String>> prevOtherRows = new ArrayList<ArrayList<String>>();
								// Values are positional; index 13 is the billing quantity and
								// index 14 the entered quantity, matching BillQty and POQty in the
								// update branch.
								ArrayList<String> prevOtherRow = new ArrayList<String>();
								prevOtherRow.add(0, quantityStr);
								prevOtherRow.add(1, unitCostStr);
								prevOtherRow.add(2, otherRateSelected);
								prevOtherRow.add(3,descStr);
								prevOtherRow.add(4,equipSelected);
								prevOtherRow.add(5,po_number);
								prevOtherRow.add(6,currentWOId);
								prevOtherRow.add(7,"n");
								// The new RN is the current time from two-digit year down to
								// milliseconds, so saves in different milliseconds get different
								// RNs.
								SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmssS", Locale.getDefault()); //setup timestamp
								String newRN = sdf.format(cal.getTime());
								prevOtherRow.add(8,newRN);
								prevOtherRow.add(9,po_date);
								prevOtherRow.add(10,unitPrice);
								prevOtherRow.add(11,extPrice);
								prevOtherRow.add(12,taxable);
								prevOtherRow.add(13,billQty);
								prevOtherRow.add(14,quantityStr);
								prevOtherRow.add(15,"");//PriceCache
								prevOtherRows.add(prevOtherRow);
								String[] inserts = SQLiteConnection.buildInsertSQL("wo_po_other_list", prevOtherRows);
								for (int i = 0; i < inserts.length; i++) {
									TechAnywhereDroid.getDatabase(PurchaseOrderMisc.this).execSQL(inserts[i]);
								}
							}else{//edit
								// The order must match the UPDATE placeholders, with the RN last
								// for the WHERE clause. PO number, date and taxable flag are not
								// changed on edit.
								String[] args3 = { quantityStr, equipSelected, otherRateSelected, descStr, unitCostStr, billQty, quantityStr, unitPrice, extPrice ,currentRN};
								TechAnywhereDroid.getDatabase(PurchaseOrderMisc.this).execSQL("UPDATE wo_po_other_list SET Quantity = ?, [Equipment Id] = ?, [Other Rate Id] = ?, [Other Rate Description] = ?, " +
										"[Unit Cost] = ?, BillQty = ?, POQty = ?, [Unit Price] = ?, Price = ? WHERE RN = ?", args3);
							}
							Toast.makeText(PurchaseOrderMisc.this, R.string.savedSuccessfully, Toast.LENGTH_SHORT).show();
							finish();
						}
					}
				}
			 });
			//RN=0 means add mode, any other RN means edit/delete mode
			if(currentRN.equals("0")){
				// The title shows the work order id and site name; add and edit use different
				// strings.
				setTitle(getString(R.string.poMiscAddTitle,currentWOId,siteName));
			}else{
				Button deleteButton = (Button) mainView.findViewWithTag("btnRight");
				deleteButton.setOnClickListener(new View.OnClickListener(){
					//------------------------Delete PO Misc item after confirmation
					public void onClick(View view) {
						new AlertDialog.Builder(poMiscActivity)
						.setIconAttribute(android.R.attr.alertDialogIcon)
						.setTitle(R.string.Confirm)
						.setMessage(R.string.ConfirmPoMiscRemovalQuestion)
						.setPositiveButton(R.string.YES,new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog,int which){
								String[] args3 = { currentRN };
								// Deletes the row by RN and finishes without setting a result.
								TechAnywhereDroid.getDatabase(PurchaseOrderMisc.this).execSQL("DELETE FROM wo_po_other_list WHERE RN = ?", args3);
								finish();
								}
							})
						.setNegativeButton(R.string.NO,null)
						.setCancelable(false)
							.show();
					}
				});
				setTitle(getString(R.string.poMiscEditTitle,currentWOId,siteName));
			}
			
			//setup custom actionbar
			CustomBarParams params = new CustomBarParams(false, null);
			TechAnywhereDroid.setupCustomActionBarForActivity(this, currentWOId, params);
			
			EditText descriptionET = (EditText) mainView.findViewWithTag("desc");
			descriptionET.setOnKeyListener(new View.OnKeyListener(){
				
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean didAdjustText = false;
					if(keyCode == KeyEvent.KEYCODE_ENTER){
						Toast.makeText(poMiscActivity, R.string.CarriageReturnsNotAllowedInDescription, Toast.LENGTH_SHORT).show();
						didAdjustText = true;
					}
					return didAdjustText;
				}
			});
			
			// Carriage returns are kept out of the description both as text ("\n", "\r") given to
			// the text watcher and as the Enter key code given to the key listener.
			ArrayList<String> badStrings = new ArrayList<String>();
			ArrayList<Integer> badKeyCodes = new ArrayList<Integer>();
			badStrings.add("\n");
			badStrings.add("\r");    	
			badKeyCodes.add(KeyEvent.KEYCODE_ENTER);
			descriptionET.addTextChangedListener(TechAnywhereDroid.getBlockingTextWatcher(descriptionET, badStrings));
			descriptionET.setOnKeyListener(TechAnywhereDroid.getBlockingKeyListener(badKeyCodes));
			descriptionET.setSelectAllOnFocus(true);    	
	    }else{//no other rates available, close
	    	// The activity closes at once when there are no other
	    	// rates to choose from.
	    	c2.close();
	    	// Reports RESULT_OK even though nothing was saved, so the caller treats the empty case
	    	// as a normal close.
	    	setResult(RESULT_OK);
	  		finish();
	  	}
	}
	
//-----------------------------------Context Menu Logic
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	    // Saves the technician id and the configs JSON so onRestoreInstanceState can rebuild these
	    // static fields after the process is killed.
	    savedInstanceState.putString("TechId", TechAnywhereDroid.TechnicianId);
	    savedInstanceState.putString("configs",TechAnywhereDroid.configs.toString());
	}
	
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		//---------------------------------VERY Important. Restore TechId if app is "killed"
	    TechAnywhereDroid.TechnicianId = savedInstanceState.getString("TechId");
	    // Puts back the values saved in onSaveInstanceState; the configs come back from their
	    // string form.
	    TechAnywhereDroid.restoreConfigsFromString(savedInstanceState.getString("configs"));
	}

	public boolean onCreateOptionsMenu(Menu m ){
		getMenuInflater().inflate(R.menu.homemenu , m);
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem i){
		switch (i.getItemId()) {
		case R.id.aedhome:			
			// The home item ends this screen with TechAnywhereDroid.homeResult as the result code
			// for the caller.
			setResult(TechAnywhereDroid.homeResult);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(i);
	}
//-------------------------------------END Context Menu Logic
	private void calculateExtendedPrice(){
		// Shows quantity × unit cost rounded half up to two places; for example, 2.5 × 3.333 =
		// 8.3325 is shown as 8.33. A blank or lone "." in either field shows 0.00.
		EditText q = (EditText) mainView.findViewWithTag("quantity");
		EditText uc = (EditText)mainView.findViewWithTag("unit_cost");
		String quantity = q.getText().toString().trim();
		String unitCost = uc.getText().toString().trim();
		String extended="0.00";
		if((quantity.equals("")==false && quantity.equals(".")==false)&&(unitCost.equals("")==false && unitCost.equals(".")==false)){
			extended= new BigDecimal(quantity).multiply(new BigDecimal(unitCost)).setScale(2,BigDecimal.ROUND_HALF_UP).toString();
		}
		TextView ext = (TextView)mainView.findViewWithTag("extd_cost");
		ext.setText(extended);
	}
	
	/**
	 * Returns {description, unit of measure} for a rate id, with both set to "" when no row
	 * matches.
	 */
	private String[] getOtherRateInfoForId(String otherRateId) {
        String[] strings = { otherRateId };
        Cursor c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT [Other Rate Description], UnitOfMeasurement FROM static_other_rate_list WHERE [Other Rate Id] = ?", strings);
        String[] returns = {"", ""};
        if(c.moveToFirst()) {
            returns[0] = c.getString(0);
            returns[1] = c.getString(1);
        }
        
        c.close();
        
        return returns;
    }
	
	//-----------------------------------Error Checking Routines & Code
	private ArrayList<String> checkPOMisc(String quantityStr, String descStr, String unitCostStr, boolean isEdit) {
		// Collects every message instead of stopping at the first one. hasError only stops parsing
		// a field that is blank or ".", and it is reset before the unit-cost checks.
		boolean hasError = false;
		ArrayList<String> errors = new ArrayList<String>();
		//================================Quantity Checks
		if(quantityStr.length() == 0 || quantityStr.equals(".")) {
			errors.add(getString(R.string.QuantityCannotBeBlank));
			hasError = true;
		}
		
		if(!hasError){
			if(Double.parseDouble(quantityStr)==0)
				errors.add(getString(R.string.QuantityCannotBeZero));
			if(Double.parseDouble(quantityStr)>=100000)
				errors.add(getString(R.string.QuantityMustBeLessThanHundredThousand));
			//check decimals
			if(quantityStr.indexOf(".")>-1){
				// Counts the digits after the point: "1.2345" leaves "2345", which is four digits
				// and so an error, while "1.234" passes.
				String sub = quantityStr.substring(quantityStr.indexOf(".") + 1);
				if(sub.length()>3)
					errors.add(getString(R.string.QuantityLimitedToThreeDecimalPlaces));
			}
		}
	    //===============================Description Checks
		if(descStr.equals(""))
		    errors.add(getString(R.string.DescriptionCannotBeBlank)); 
		if(descStr.contains("|"))
			 errors.add(getString(R.string.DescriptionMayNotContainPipe));
		//===============================Unit Cost
		hasError=false;
		if(unitCostStr.length() == 0 || unitCostStr.equals(".")){
			errors.add(getString(R.string.UnitCostCannotBeBlank));
			hasError=true;
		}
		if(!hasError){
			// Unlike quantity, a unit cost of zero is accepted; only values of one million or more
			// are rejected.
			if(Double.parseDouble(unitCostStr)>=1000000)
				errors.add(getString(R.string.UnitCostMustBeLessThanAMillion));
			//check decimals
			if(unitCostStr.indexOf(".")>-1){
				String sub = unitCostStr.substring(unitCostStr.indexOf(".") + 1);
				if(sub.length()>3)
					errors.add(getString(R.string.UnitCostLimitedToThreeDecimalPoints));
			}
		}
		//----------------------------AddMode-Error Checking
		//check description against database (must be unique)
		if(!isEdit){
			// Descriptions must be unique, ignoring case, among this PO number's existing misc
			// rows.
			String[] args = {descStr.toLowerCase(Locale.getDefault()),po_number};
	    	Cursor c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT COUNT(*) FROM wo_po_other_list WHERE lower([Other Rate Description]) = ? AND [PO#] = ?", args);
	    	if(c.moveToFirst()){
	    		// The count is read as text and compared with "0", so any existing match adds the
	    		// duplicate message.
	    		if (!c.getString(0).equals("0"))
	    			errors.add(getString(R.string.NoDuplicateMiscDescriptions));
	    	}
	    	c.close();
		}
		return errors;
	}
}
