/*
 * Adds or edits one material line of a purchase order tied to a work order, reading and writing
 * rows of wo_po_material_list in the local database. onCreate reads the intent extras and loads
 * the work order's specified, active equipment ids for a spinner. When material_rn is not "0" it
 * also loads the stored row to prefill the form, and an AddEditAdapter builds the view, whose
 * widgets are then found by tag. Edits to quantity or unit cost recompute the shown extended cost,
 * and the part-number button opens a lookup whose reply onActivityResult copies into the form.
 * Saving validates through checkPOMaterial, then inserts or updates the row, pricing it only when
 * the wo_cod flag is set; in edit mode a second button deletes the row after confirmation.
 */
package com.lorrilia.techanywhere;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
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

public class PurchaseOrderMaterial extends BaseActivity {
	/**
	 * Row tags in form order; each index lines up with rowAddTypes, rowDisplayFields and the
	 * fieldValues list built in onCreate, and later findViewWithTag calls look widgets up by these
	 * strings.
	 */
	private final String[] rowIDs = {"quantity", "equipId", "partNumber", "desc", "unit_of_measure", "unit_cost", "extd_cost"};
	/**
	 * Widget kind per row: quantity and unit cost are editable, equipment is a spinner, the part
	 * number is a button that opens the lookup, and the remaining rows are read-only text.
	 */
	private final int[] rowAddTypes = {AddEditAdapter.edit, AddEditAdapter.spinner, AddEditAdapter.button, AddEditAdapter.text, AddEditAdapter.text, AddEditAdapter.edit, AddEditAdapter.text};
	/**
	 * Filled in onCreate because getString needs a live context.
	 */
	private String[] rowDisplayFields;
	/**
	 * Root of the built form; it must be set before calculateExtendedPrice or onActivityResult
	 * run, since both find widgets through it.
	 */
	private View mainView;
	private String currentWOId;
	/**
	 * Row number of the material being edited; the value "0" means a new row is being added, and
	 * that one test picks add or edit behaviour throughout.
	 */
	private String currentRN;
	private String po_number;
	private String po_locationID;
	private String po_date;
	/**
	 * From the wo_cod extra; when true, saving looks up prices and taxability, and with flat-rate
	 * billing configured the bill quantity becomes "0".
	 */
	private boolean currentWOCOD;
	private String currentEquipmentId;
	/**
	 * Set on the first save press and cleared only when the error dialog is dismissed; a
	 * successful save finishes the activity instead of clearing it.
	 */
	private boolean hasClicked = false;
	/**
	 * Kept so the anonymous listeners can build dialogs on this activity.
	 */
	private Activity poMaterialActivity;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		poMaterialActivity = this;
		
		// Sized from rowIDs so labels stay index-aligned with the tags.
		rowDisplayFields = new String[rowIDs.length];
		rowDisplayFields[0] = getString(R.string.Quantity);
		rowDisplayFields[1] = getString(R.string.Equipment);
		rowDisplayFields[2] = getString(R.string.PartNumber);
		rowDisplayFields[3] = getString(R.string.Description);
		rowDisplayFields[4] = getString(R.string.UnitofMeasure);
		rowDisplayFields[5] = getString(R.string.UnitCost);
		rowDisplayFields[6] = getString(R.string.ExtdCost);

		// The caller must supply these extras; currentRN is dereferenced right away, so
		// material_rn is required.
		Bundle parameters = getIntent().getExtras();
		currentWOId = parameters.getString("wo_id");
		po_number = parameters.getString("po_number");
		po_date = parameters.getString("po_date");
		po_locationID = parameters.getString("po_locationID");
		currentRN = parameters.getString("material_rn");
		currentWOCOD = parameters.getBoolean("wo_cod");
		currentEquipmentId = parameters.getString("equipmentId");
		String siteName = parameters.getString("siteName");

		// A missing equipment id becomes empty so the spinner's default slot is never null.
		if (currentEquipmentId == null)
			currentEquipmentId = "";
		
		// get list of equipment
		String[] woEquipIDs = {currentWOId};
		// Only equipment flagged specified and not inactive, sorted case-insensitively by id,
		// feeds the spinner; just column 0 is read below.
		String qry = "SELECT [Equipment Id] as [Equip/Service Id], [Equipment Name] as Name, " +
		" UnderContract AS [Under Contract], WarrantyEnd AS [Warranty End], RN" +
		" FROM wo_equipment_list" +
		" WHERE [Work Order Id] = ? AND lower(specified) = 'y' AND lower(inactive) = 'n'" +
		" ORDER BY lower([Equipment Id])";
		Cursor c = TechAnywhereDroid.getDatabase(this).rawQuery(qry, woEquipIDs);
		// Filled by cursor position, so the spinner order matches the query's ORDER BY.
		String[] woEquip = new String[c.getCount()];
		if (c.moveToFirst()) {
			while (!c.isAfterLast()) {
				woEquip[c.getPosition()] = c.getString(0); // get the Equipment ID
				c.moveToNext();
			}
		}
		ArrayList<Object> fieldValues = new ArrayList<Object>();
		String[] fieldDefaults = new String[6];
		// Slot 1 holds the equipment spinner's default id. It is the passed-in id when
		// adding and is replaced by the stored id when editing. The other slots start empty.
		fieldDefaults[1] = currentEquipmentId;
		
		fieldDefaults[0] =  fieldDefaults[2] =  fieldDefaults[3] =  fieldDefaults[4] =  fieldDefaults[5] = "";
		
		AddEditAdapter aedAdapter;
		// The part button starts with the search prompt text, which checkPOMaterial treats as "no
		// part chosen"; the extended cost starts at 0.00.
		if (currentRN.equals("0")) { // Add Purchase order
			fieldValues.add(0, "");
			fieldValues.add(1, woEquip);
			fieldValues.add(2, getString(R.string.SearchParts));
			fieldValues.add(3, "");
			fieldValues.add(4, "");
			fieldValues.add(5, "");
			fieldValues.add(6, "0.00");

			aedAdapter = new AddEditAdapter(rowDisplayFields, rowIDs, rowAddTypes, fieldValues, fieldDefaults, AddEditAdapter.addMode);
		}
		else { // Edit Purchase order
			// The UnitOfMeasurement column here is a constant empty placeholder; the real unit is
			// fetched from the part list below.
			String[] rnid = {currentRN};
			String args =  "SELECT Quantity, [Equipment Id], [Part Number], Description, '' AS UnitOfMeasurement, [Unit Cost]" +
			" FROM wo_po_material_list" +
			" WHERE RN = ?";

			// The equipment cursor is closed before c is reused, so the close after this branch
			// covers whichever cursor c then holds.
			c.close();
			c = TechAnywhereDroid.getDatabase(this).rawQuery(args, rnid);
			if (c.moveToFirst()) {
				fieldValues.add(0, c.getString(0));
				fieldValues.add(1, woEquip);
				// The stored equipment id replaces the passed-in default so the spinner preselects
				// it.
				fieldDefaults[1] = c.getString(1);
				fieldValues.add(2, c.getString(2));
				fieldValues.add(3, c.getString(3));
				
				// get unit of measurement
				String q = "SELECT UnitOfMeasurement FROM static_part_list WHERE [Part Number] = ?";
				Cursor cc = TechAnywhereDroid.getDatabase(this).rawQuery(q, new String[] {c.getString(2)});
				// A part absent from the part list shows an empty unit of measure.
				if (cc.moveToFirst())
					fieldValues.add(4, cc.getString(0));
				else
					fieldValues.add(4, "");
				cc.close();
				
				fieldValues.add(5, c.getString(5));
				// Placeholder only; calculateExtendedPrice overwrites it once the view is built.
				fieldValues.add(6, "0.00");
			}
			aedAdapter = new AddEditAdapter(rowDisplayFields, rowIDs, rowAddTypes, fieldValues, fieldDefaults, AddEditAdapter.editMode);
		}
		c.close();
		
		// Must run before any tag lookup below.
		mainView = aedAdapter.buildView(this);
		setContentView(mainView);
		// Initial fill so an edited row shows quantity times unit cost straight away.
		calculateExtendedPrice();
		
		EditText quantity = (EditText) mainView.findViewWithTag("quantity");
		// Numeric input with a decimal point allowed; the watcher recomputes the extended cost
		// after every change.
		quantity.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
		quantity.addTextChangedListener(new TextWatcher() {  
			public void  afterTextChanged (Editable s) {calculateExtendedPrice();}
			public void  beforeTextChanged (CharSequence s, int start, int count, int after) {}
			public void  onTextChanged (CharSequence s, int start, int before, int count) {}
		});
		
		EditText unitcost = (EditText) mainView.findViewWithTag("unit_cost");
		unitcost.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
		unitcost.addTextChangedListener(new TextWatcher() {  
			public void  afterTextChanged (Editable s) {calculateExtendedPrice();}
			public void  beforeTextChanged (CharSequence s, int start, int count, int after) {}
			public void  onTextChanged (CharSequence s, int start, int before, int count) {}
		});
		// Lets a cost filled in from the lookup be typed over in one go.
		unitcost.setSelectAllOnFocus(true);
		
		View desc = mainView.findViewWithTag("desc");
		desc.setFocusableInTouchMode(true);
		desc.requestFocus();
		
		Button partNumber = (Button) mainView.findViewWithTag("partNumber");
		partNumber.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Request code 0 with excludeSerial set; the reply is handled in onActivityResult,
				// which does not check the request code.
				Intent getSparePartInfo = new Intent(getBaseContext(), MaterialLookup.class);
				Bundle b = new Bundle();
				b.putBoolean("excludeSerial", true);
				getSparePartInfo.putExtras(b);
				startActivityForResult(getSparePartInfo, 0);
			}
		});
		
		Button btnLeft = (Button) mainView.findViewWithTag("btnLeft");
		btnLeft.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (hasClicked == false) {
					hasClicked = true;
					String Quantity = ((EditText) mainView.findViewWithTag("quantity")).getText().toString();
					String PartNumber = ((Button) mainView.findViewWithTag("partNumber")).getText().toString();
					String UnitCost = ((EditText) mainView.findViewWithTag("unit_cost")).getText().toString();

					// The last argument is true in edit mode, which skips the duplicate-part
					// check.
					ArrayList<String> errors = checkPOMaterial(Quantity, PartNumber, UnitCost, !currentRN.equals("0")); // is edit mode
					if (errors.size() > 0) {
						// display alert dialog with mandatory or invalid fields
						String message = getString(R.string.PoMaterialCannotBeAddedUntil);
						for (int i = 0; i < errors.size(); i++) {
							message += "\n\n\t -" + errors.get(i);
						}
						AlertDialog.Builder dialog = new AlertDialog.Builder(poMaterialActivity);
						dialog.setIconAttribute(android.R.attr.alertDialogIcon)
						.setTitle(R.string.Error)
						.setMessage(message)
						.setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
							 public void onClick(DialogInterface dialog, int whichButton ) {
								 hasClicked = false;
							 }
						})
						.setCancelable(false)
						.show();
					} // end error messages present!
					else { // no errors, process info entered into other fields
						TextView Description = (TextView) mainView.findViewWithTag("desc");
						String desc = Description.getText().toString();
						Spinner equipment = (Spinner) mainView.findViewWithTag("equipId");
						// The spinner's items are the equipment id strings from woEquip.
						String equip = (String) equipment.getSelectedItem();
						String bq;
						try {
							// Bill quantity is "0" only when flat-rate billing is configured and
							// the work order flag is set; otherwise it is the typed quantity,
							// which is also the fallback if the config value cannot be read.
							if (TechAnywhereDroid.configs.getBoolean("configEnableFlatRateBilling") && currentWOCOD) {
								bq = "0";
							} else {
								bq = Quantity;
							}
						} catch (JSONException e) {
							bq = Quantity;
						}
						if (currentRN.equals("0")) { //creating new record, INSERT
							String unitprice = "0.00";
							String extdprice= "0.00";
							
							//check Tax Group
							String taxable = "N";
							if (currentWOCOD) { // determine taxable
								// fetch material taxability for work order
								String[] wonum = {currentWOId};
								Cursor cc = TechAnywhereDroid.getDatabase(PurchaseOrderMaterial.this).rawQuery("SELECT CASE WHEN wo_list.Taxable = 'N' THEN 'N' ELSE TaxMaterial END FROM static_tax_group_list, wo_list WHERE static_tax_group_list.TaxGroupRn = wo_list.TaxGroupRn AND wo_list.[Work Order Id] = ?", wonum);
								if(cc.moveToFirst())
									taxable = cc.getString(0);
								cc.close();
							}

							if (currentWOCOD) {
								//get current date
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
								Calendar cal = Calendar.getInstance();
								String dat = sdf.format( cal.getTime() );

								String[] partnum = {PartNumber};
								Cursor cc = TechAnywhereDroid.getDatabase(PurchaseOrderMaterial.this).rawQuery("SELECT [Unit Price], [Unit Cost], Markup FROM static_part_list WHERE [Part Number] = ?", partnum);
								// The part's list price stays 0.00 if the part is not found; the
								// typed unit cost has already passed numeric validation.
								BigDecimal partUnitPrice = new BigDecimal("0.00");
								if (cc.moveToFirst())
									partUnitPrice = new BigDecimal(cc.getString(0));
								BigDecimal updatedUnitCost = new BigDecimal(UnitCost);
								String markup = cc.getString(2);

								unitprice = Calculations.calculateUnitPriceForPartNumber(partUnitPrice, updatedUnitCost, markup, PurchaseOrderMaterial.this, TechAnywhereDroid.getDatabase(PurchaseOrderMaterial.this), currentWOId, dat);
								// Extended price is unit price times bill quantity, rounded up to
								// two places; for example 12.345 × 3 = 37.035 becomes 37.04, and a
								// flat-rate bill quantity of "0" gives 0.00.
								extdprice = new BigDecimal(unitprice).multiply(new BigDecimal(bq)).setScale(2,BigDecimal.ROUND_CEILING).toString();
								cc.close();
							}
							
							// A single positional row; quantity fills both the quantity and PO
							// quantity slots while the bill quantity may differ.
							ArrayList<ArrayList<String>> data = new ArrayList<ArrayList<String>>();
							ArrayList<String> dataRow = new ArrayList<String>();
							Calendar calendar = Calendar.getInstance();
							dataRow.add(0, Quantity); // quantity
							dataRow.add(1, UnitCost); // unit cost
							dataRow.add(2, PartNumber); // part number
							dataRow.add(3, desc); // description
							dataRow.add(4, equip); // equipId
							dataRow.add(5, po_number); // PO number
							dataRow.add(6, currentWOId); // work order ID
							dataRow.add(7, "n"); // posted
							// The new RN is built from the current time down to milliseconds
							// rather than assigned by the database.
							dataRow.add(8, new SimpleDateFormat("yyMMddHHmmssS", Locale.getDefault()).format(calendar.getTime())); // RN
							dataRow.add(9, po_date); // po date
							dataRow.add(10, po_locationID); // po locationID
							dataRow.add(11, unitprice); // unit price
							dataRow.add(12, extdprice); // extended price
							dataRow.add(13, taxable); // taxable
							dataRow.add(14, bq); // billqty
							dataRow.add(15, Quantity); // pqty
							dataRow.add(16, ""); // deleted
							data.add(dataRow);

							// Each returned statement is executed in order.
							String[] insertStatements = SQLiteConnection.buildInsertSQL("wo_po_material_list", data);

							for (int i = 0; i < insertStatements.length; i++) 
								TechAnywhereDroid.getDatabase(PurchaseOrderMaterial.this).execSQL(insertStatements[i]);
						}
						else { // record existing, do UPDATE
							// Work orders without the flag keep 0.00 for both prices.
							String extdprice = "0.00";
							String unitprice = "0.00";

							if (currentWOCOD) { // determine prices
								//get current date
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
								Calendar cal = Calendar.getInstance();
								String dat = sdf.format( cal.getTime() );
								String[] partnum = {PartNumber};
								Cursor cc = TechAnywhereDroid.getDatabase(PurchaseOrderMaterial.this).rawQuery("SELECT [Unit Price], [Unit Cost], Markup FROM static_part_list WHERE [Part Number] = ?", partnum);
								BigDecimal partUnitPrice = new BigDecimal("0.00");
								// Markup defaults to empty here when the part is missing, so the
								// calculation still runs with a 0.00 list price.
								String markup = "";
								if (cc.moveToFirst()) {
									partUnitPrice = new BigDecimal(cc.getString(0));
									markup = cc.getString(2);
								}
								BigDecimal updatedUnitCost = new BigDecimal(UnitCost);

								unitprice = Calculations.calculateUnitPriceForPartNumber(partUnitPrice, updatedUnitCost, markup, PurchaseOrderMaterial.this, TechAnywhereDroid.getDatabase(PurchaseOrderMaterial.this), currentWOId, dat);
								extdprice = new BigDecimal(unitprice).multiply(new BigDecimal(bq)).setScale(2,BigDecimal.ROUND_CEILING).toString();
								cc.close();
							}  // end calculate prices
							// The argument array follows the placeholder order: POQty takes the
							// typed quantity, BillQty takes bq, and RN picks the row; unit of
							// measure and taxable are left unchanged on edit.
							String edit = "UPDATE wo_po_material_list " +
								"SET Quantity = ?, " +
								"[Equipment Id] = ?, " +
								"[Part Number] = ?, " +
								"Description = ?, " +
								"[Unit Cost] = ?, " +
								"BillQty = ?, " +
								"POQty = ?," +
								"[Unit Price] = ?," +
								"Price = ? " +
								"WHERE RN = ?"; 
							TechAnywhereDroid.getDatabase(PurchaseOrderMaterial.this).execSQL(edit, new String[] {Quantity, equip, PartNumber, desc, UnitCost, bq, Quantity, unitprice, extdprice, currentRN});
						}
						// end of INSERT else UPDATE stuff
						Toast.makeText(PurchaseOrderMaterial.this, R.string.savedSuccessfully, Toast.LENGTH_SHORT).show();
						finish();
					} // end else no errors
				} // end clicked
			} // end onClick
		});
		// Delete function activate for edit mode only
		if (currentRN.equals("0") != true) {
			// The right-hand button gets a handler only in edit mode.
			Button btnRight = (Button) mainView.findViewWithTag("btnRight");
			btnRight.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(poMaterialActivity);
					dialog.setIconAttribute(android.R.attr.alertDialogIcon)
						.setTitle(R.string.Confirm)
						.setMessage(R.string.DeletePoMaterialQuestion)
						.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
						public void onClick( DialogInterface dialog, int whichButton ) { // Actually Deleting Material
							// Yes removes the row by RN and closes the screen; No just dismisses
							// the dialog.
							String equipDeleteStatement = "DELETE FROM wo_po_material_list WHERE RN = ?";
							TechAnywhereDroid.getDatabase(PurchaseOrderMaterial.this).execSQL(equipDeleteStatement, new String[] {currentRN});
							finish();
						}
					})
					.setNegativeButton(R.string.NO, null)
					.setCancelable(false)
					.show();
				} // end onClick
			});
		}

		// Setup Activity title
		if (currentRN.equals("0"))
			setTitle(getString(R.string.PoMatrialAddTitle, currentWOId, siteName));
		else
			setTitle(getString(R.string.PoMaterialEditTitle, currentWOId, siteName));
		
		// setup custom action bar
		CustomBarParams cbp = new CustomBarParams(false,null);
		// The action bar is labelled with the current work order id.
		TechAnywhereDroid.setupCustomActionBarForActivity(PurchaseOrderMaterial.this,
				currentWOId,cbp);
	} // end onCreate()

	/**
	 * Only the technician id and config JSON, held in static fields of TechAnywhereDroid, are
	 * stored; form field values are not.
	 */
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate, onRestoreInstanceState, and onPostCreate if the process is killed and restarted by the run time.
		savedInstanceState.putString("TechId", TechAnywhereDroid.TechnicianId);
		savedInstanceState.putString("configs", TechAnywhereDroid.configs.toString());
	}

	/**
	 * Puts the saved technician id and configs back into the static fields so later code reading
	 * them finds values after a restart.
	 */
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restore UI state from the savedInstanceState.
		// This bundle has also been passed to onCreate and onPostCreate.
		TechAnywhereDroid.TechnicianId = savedInstanceState.getString("TechId");
		TechAnywhereDroid.restoreConfigsFromString(savedInstanceState.getString("configs"));
	}

	/**
	 * Shows the home menu, whose one handled item is aedhome.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.homemenu, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Passes homeResult back to the caller and closes this screen.
		case R.id.aedhome: // Go home
			setResult(TechAnywhereDroid.homeResult);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A homeResult coming back from the lookup is passed up the same way, so this screen
		// closes too.
		if (resultCode == TechAnywhereDroid.homeResult) {
			setResult(TechAnywhereDroid.homeResult);
			finish();
		}
		else {
			// Any exception here, for example from a null data intent, is caught and printed,
			// leaving the form unchanged.
			try
			{
				Bundle b = data.getExtras();
				// An empty part string means nothing was chosen, so the form is left as it was.
				if (!"".equals(b.getString("part"))) {
					Button partNumber = (Button) mainView.findViewWithTag("partNumber");
					TextView Description = (TextView) mainView.findViewWithTag("desc");
					EditText unitCost = (EditText) mainView.findViewWithTag("unit_cost");
					TextView UnitOfMeasure = (TextView) mainView.findViewWithTag("unit_of_measure");
					String[] partInfo = getPartInfo(b.getString("part"));
					String partUnitCost = getUnitCost(b.getString("part"));
					String part = b.getString("part");
					partNumber.setText(part);
					Description.setText(partInfo[0]);
					// Focus is cleared before the cost is set and then requested again, so
					// select-all-on-focus highlights the new cost; setting the text also fires the
					// watcher, which updates the extended cost, and the keyboard is then forced
					// open.
					unitCost.clearFocus();
					unitCost.setText(partUnitCost);
					UnitOfMeasure.setText(partInfo[1]);
					unitCost.requestFocus();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Display-only total: a blank or lone "." in either field shows 0.00, otherwise quantity times
	 * cost is rounded half up to two places, e.g. 2.5 × 3.333 = 8.3325 shows 8.33; saving rounds
	 * up instead.
	 */
	private void calculateExtendedPrice() {
		EditText u = (EditText) mainView.findViewWithTag("quantity");
		EditText v = (EditText) mainView.findViewWithTag("unit_cost");
		
		String qty = u.getText().toString().trim();
		String cost = v.getText().toString().trim();
		String xp = "0.00";
		
		if (qty.equals("") || qty.equals(".") || cost.equals("") || cost.equals("."))
			xp = "0.00";
		else
			xp = new BigDecimal(qty).multiply(new BigDecimal(cost)).setScale(2,BigDecimal.ROUND_HALF_UP).toString();

		TextView extd_cost = (TextView) mainView.findViewWithTag("extd_cost");
		extd_cost.setText(xp);
	} // end calculateExtendedPrice()
	
	// Returns the part (0) Description  and (1) unit of measure associated with the given part number ID
	private String[] getPartInfo(String partNumber) {
		// Both entries stay null when no part row matches.
		String[] info = new String[2];
		
		String[] args = {partNumber};
		String q = "SELECT Description, UnitOfMeasurement FROM static_part_list WHERE [Part Number] = ?";
		Cursor c = TechAnywhereDroid.getDatabase(this).rawQuery(q, args);
		
		if (c.moveToFirst()) {	
			info[0] = c.getString(0);
			info[1] = c.getString(1);
		}
		
		c.close();
		return info;
	}
	
	// Returns the Unit Cost of the given part
	private String getUnitCost(String partNumber) {
		// Reads the part list's [Unit Cost] column, not [Unit Price], scaled half up to three
		// places, so "4.5" becomes "4.500"; an unknown part yields an empty string.
		BigDecimal unitCost = null;
		
		String[] args = {partNumber};
		String q = "SELECT [Unit Price], [Unit Cost], Markup FROM static_part_list WHERE [Part Number] = ?";
		Cursor c = TechAnywhereDroid.getDatabase(this).rawQuery(q, args);
		
		if (c.moveToFirst())
			unitCost = new BigDecimal(c.getString(1)).setScale(3, BigDecimal.ROUND_HALF_UP);
		
		c.close();
		return (unitCost != null ? unitCost.toString() : "");
	}
	
	/**
	 * Returns localized messages for every failed rule, with an empty list meaning valid; it also
	 * sets hasClicked itself.
	 */
	private ArrayList<String> checkPOMaterial(String qty, String partnumber, String unitcost, boolean editMode) {
		hasClicked = true;
		ArrayList<String> errors = new ArrayList<String>();
		
		boolean skipQtyTests = false;
		// A blank or lone "." skips the numeric checks so parseDouble never sees them.
		if ((qty.length() == 0) || (qty.equals("."))) {
			errors.add(getString(R.string.blankBillQuantityErrorMessage));
			skipQtyTests = true;
		}
		if (!skipQtyTests) {
			// Quantity must be non-zero, below 100000 and have at most three digits after the
			// point; "1.2345" fails, "99999.999" passes.
			if (Double.parseDouble(qty) == 0.0)
				errors.add(getString(R.string.zeroQuantityErrorMessage));
			if (Double.parseDouble(qty) >= 100000) 
				errors.add(getString(R.string.lessThanHundredThousandQuantityErrorMessage));
			if (qty.indexOf(".") > -1) { // if pos > -1, Decimal point exists
				String qtyDecimal = qty.substring(qty.indexOf(".") + 1);
				if (qtyDecimal.length() > 3)
					errors.add(getString(R.string.threeDecimalPointsQuantityErrorMessage));
			}
		}

		// Still showing the search prompt means no part was picked from the lookup.
		if (partnumber.trim().equals(getString(R.string.SearchParts)))
			errors.add(getString(R.string.PartNumberNeedsToBeSelected));
		
		// Check Unit cost
		boolean skipCostTests = false;
		if ((unitcost.length() == 0) || (unitcost.equals("."))) {
			errors.add(getString(R.string.UnitCostCannotBeBlank));
			skipCostTests = true;
		}
		if (!skipCostTests) {
			// Unit cost must be below 1,000,000 with at most three decimals; a zero cost is
			// allowed.
			if (Double.parseDouble(unitcost) >= 1000000) 
				errors.add(getString(R.string.UnitCostMustBeLessThanAMillion));
			// check for more than 3 decimal places
			if (unitcost.indexOf(".") > -1) { // if pos > -1, Decimal point exists
				String costDecimal = unitcost.substring(unitcost.indexOf(".") + 1);
				if (costDecimal.length() > 3)
					errors.add(getString(R.string.UnitCostLimitedToThreeDecimalPoints));
			}
		}
		
		// check that the part number isn't already on the purchase order
		if (editMode == false) {
			// Only new rows are checked, so an edited row does not count against itself; any
			// non-zero count of the same part on this PO number is an error.
			String[] args = {partnumber, po_number};
			String qry = "SELECT COUNT(*) FROM wo_po_material_list WHERE [Part Number] = ? AND [PO#] = ?";
			Cursor c = TechAnywhereDroid.getDatabase(this).rawQuery(qry, args);
			if (c.moveToFirst()) {
				if (!c.getString(0).equals("0")) {
					errors.add(getString(R.string.SelectedPartNumberAlreadyAddedToPurchaseOrder));
				}
			}
			c.close();
		}

		return errors;
	}
}
