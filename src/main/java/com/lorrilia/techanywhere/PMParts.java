/*
 * Shows the PM parts listed for one work order and piece of equipment, and lets the technician
 * copy a chosen part into the work order's material list. getData queries wo_pm_parts_list and
 * displays every column but Ln, keeping each row's Ln in uid at the row's position. A row tap
 * looks up that part's quantity and number by Ln, asks for a stock location in a confirmation
 * dialog, and on YES calls insertPart. insertPart reads the part from static_part_list, prices it
 * when cod is set, and inserts one wo_material_list row. It then updates the requirement table
 * with the new row's RN.
 */
package com.lorrilia.techanywhere;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorrilia.helpers.CustomBarParams;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

public class PMParts extends BaseListActivity {
	private String currentWOId = "";
	private String currentEquipId;
	private String currentWOTechRn;
	/**
	 * Ln values of the displayed rows, indexed by list position so the click handler can map a
	 * tapped row back to its record.
	 */
	private final ArrayList<String> uid = new ArrayList<String>();
	/**
	 * The "wo_cod" extra: when true, costs are read and a unit price, line price and taxable flag
	 * are computed; otherwise those fields are inserted empty.
	 */
	private boolean cod;
	
	/**
	 * Reads the work order id, equipment id, work order tech RN and cod flag from the intent
	 * extras; the list itself is filled later by onWindowFocusChanged.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle b = getIntent().getExtras();
		currentWOId = b.getString("wo_id");
		currentEquipId = b.getString("equip_id");
		currentWOTechRn = b.getString("woTechRn");
		cod = b.getBoolean("wo_cod");

		setTitle(getString(R.string.pmPartsTitle, currentEquipId));

		TechAnywhereDroid.setupCustomActionBarForActivity(this, currentWOId, new CustomBarParams(false, null));
	}

	/**
	 * Reloads the list each time the window regains focus, so it also refreshes after any dialog
	 * this screen shows is closed.
	 */
	public void onWindowFocusChanged (boolean hasFocus){
		if (hasFocus) {
			getData(currentWOId, currentEquipId);
		}
	}

	/**
	 * Keeps the static technician id and configs in the saved state, so onRestoreInstanceState can
	 * put them back if the process is recreated.
	 */
	@Override	
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("TechId", TechAnywhereDroid.TechnicianId);
		outState.putString("configs", TechAnywhereDroid.configs.toString());
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
		TechAnywhereDroid.TechnicianId = savedState.getString("TechId");
		TechAnywhereDroid.restoreConfigsFromString(savedState.getString("configs"));
	}
	
	// Makes sure options menu is created.
	@Override 
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.homemenu, menu);
		return true;
	}
	
	
    /**
     * The home item returns homeResult to the caller and closes this screen; every other item goes
     * to the default handling.
     */
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	switch(item.getItemId()) 
    	{
    	case R.id.aedhome:  
    		setResult(TechAnywhereDroid.homeResult);

    		finish();
    		break;
    	default:
    		return super.onOptionsItemSelected(item);
    	}
	
    	return true;
    }  	
    
	/**
	 * Builds a fresh adapter on each call, reading the PM part rows for the given work order and
	 * equipment and wiring the row click that adds a part.
	 */
	private void getData(String WOId, String EquipId) {
		String[] wo_idAndEquipId = { WOId, EquipId };
		SQLiteDatabase db = TechAnywhereDroid.getDatabase(this);
		final Cursor myCur = db.rawQuery("SELECT Quantity, [Part Number], [Part Description], Ln FROM wo_pm_parts_list " +
											"WHERE [Work Order Id] = ? " +
												"AND [Equipment Id] = ?" , wo_idAndEquipId );

		final List<String[]> rows = new LinkedList<String[]>();
		String[] text;

		String[] headers = myCur.getColumnNames();
		// One zero-filled style entry per query column, passed unchanged to ListTableAdapter.
		int[] style = new int[myCur.getColumnCount()];

		// the last column (Ln) is kept in uid instead of being displayed
		if (myCur.moveToFirst()) {

			while (!myCur.isAfterLast()) {
				text = new String[myCur.getColumnCount() - 1];
				for (int i = 0; i < myCur.getColumnCount() - 1; i++) {
					text[i] = myCur.getString(i);
				}
				// add(index, value) inserts rather than replaces, so on a reload the new Ln values
				// take positions 0..n-1 that the click handler reads, and earlier entries are
				// pushed behind them.
				uid.add(myCur.getPosition(), myCur.getString(myCur.getColumnCount() - 1));
				rows.add(text);
				myCur.moveToNext();
			}
		}

		myCur.close();

		ListAdapter adapter = new ListTableAdapter(this, headers, rows, style);
		setListAdapter(adapter);

		ListView lv = getListView();
		int color = TechAnywhereDroid.getTopBarColor(this);
		lv.setDivider(new GradientDrawable(Orientation.TOP_BOTTOM, new int[] {color, color, color}));
		lv.setDividerHeight(1);
		lv.setTextFilterEnabled(true);
		lv.setScrollingCacheEnabled(false);
		lv.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {		
				// A row whose Ln is null is ignored, since neither the detail lookup nor the
				// insert could find its record.
				if (uid.get(position) == null) return;
				final View layout = View.inflate(PMParts.this, R.layout.custom_dialog_spinner, null);
				final String[] partInfo = getPMPartDetail(uid.get(position));
				((TextView) layout.findViewById(R.id.custom_dialog_spinner_text)).setText(R.string.PleaseChooseLocationForPart);
				ArrayAdapter<String> locationIdAdapter = new ArrayAdapter<String>(PMParts.this, android.R.layout.simple_spinner_item);
				locationIdAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				final Spinner spinnerLocationIds = (Spinner) layout.findViewById(R.id.spinnerLocationIds);
				spinnerLocationIds.setAdapter(locationIdAdapter);
				
				SQLiteDatabase db = TechAnywhereDroid.getDatabase(PMParts.this);
				
				// populate the spinner with location ids
				final Cursor locationIdCursor = db.rawQuery("SELECT [Location Id], [Location Description] FROM static_location_list", null);
				// Parallel to the spinner's entries: spinner position i shows "id - description"
				// and locationIds[i] holds the bare id that insertPart stores.
				final String[] locationIds = new String[locationIdCursor.getCount()];
				for (locationIdCursor.moveToFirst(); !locationIdCursor.isAfterLast(); locationIdCursor.moveToNext()) {
					locationIds[locationIdCursor.getPosition()] = locationIdCursor.getString(0);
					locationIdAdapter.add(locationIdCursor.getString(0) + " - " + locationIdCursor.getString(1));
				}
				locationIdCursor.close();
				
				// try to set id to user`s home location id by default
				final String[] techSQLParams = { TechAnywhereDroid.TechnicianId };
				Cursor tmpCursor = db.rawQuery("SELECT [Location Description], tech_location_id FROM tech_info_list, static_location_list WHERE tech_info_list.tech_location_id = static_location_list.[Location Id] AND tech_id = ?", techSQLParams);
				if (tmpCursor.moveToFirst()) {
					// Preselects the technician's home location; if that id is not in the list
					// (indexOf gives -1) or the spinner is empty, position 0 is used instead.
					int index = Arrays.asList(locationIds).indexOf(tmpCursor.getString(1));
					spinnerLocationIds.setSelection(index < 0 ? 0 : index);
				}
				tmpCursor.close();
				
				final TextView label = (TextView) layout.findViewById(R.id.custom_dialog_confirm_text_label);
				final TextView confirm = (TextView) layout.findViewById(R.id.custom_dialog_confirm_text);

				label.setText(R.string.DoYouWantToAdd);
				confirm.setText(getString(R.string.ConfirmPartAddText, partInfo[1], partInfo[0], currentWOId, currentEquipId));

				AlertDialog.Builder builder = new AlertDialog.Builder(PMParts.this);
				builder.setIconAttribute(android.R.attr.alertDialogIcon);
				// partInfo and locationIds are captured when the row is tapped; the chosen spinner
				// position is read only when YES is pressed.
				builder.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						insertPart(partInfo, locationIds, layout);
					}
				});
				builder.setNegativeButton(R.string.NO, null);
				builder.setView(layout);

				final AlertDialog dialog = builder.create();

				dialog.setTitle(R.string.PleaseConfirm);
				// Not cancelable, so the dialog closes only through YES or NO.
				dialog.setCancelable(false);
				dialog.show();
			}

			// Returns {Quantity, Part Number} for the given Ln; if several rows match, the last
			// one wins, and if none match both entries stay null.
			private String[] getPMPartDetail(String ln) {
				String[] wo_idEquipIdAndLn = { currentWOId, currentEquipId, ln };

				SQLiteDatabase db = TechAnywhereDroid.getDatabase(PMParts.this);
				final Cursor myCur = db.rawQuery("SELECT Quantity, [Part Number] " +
													"FROM wo_pm_parts_list " +
													"WHERE [Work Order Id] =? " +
													"AND [Equipment Id] = ? " +
													"AND LN = ?" , wo_idEquipIdAndLn);

				// Sized from the two selected columns, so only indexes 0 and 1 exist.
				final String[] retval = new String[myCur.getColumnCount()];	
				if (myCur.moveToFirst()) {
					while (!myCur.isAfterLast()) {
						retval[0] = myCur.getString(0);
						retval[1] = myCur.getString(1);
						myCur.moveToNext();
					}	
				}
				myCur.close();
				return retval;
			}

			// Inserts one material row for the chosen part and location, or shows an error and
			// inserts nothing when the part is not in static_part_list or no valid location is
			// selected.
			private void insertPart(String[] partInfo, String[] locationIds, View popupContent) {
				String quantity = partInfo[0];
				String partNumber = partInfo[1];
				
				// get current dates values
				Calendar now = Calendar.getInstance();
				SimpleDateFormat displayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
				String currentDate = displayFormat.format(now.getTime());

				// Create RN by using a current date value, minus the separators.
				SimpleDateFormat insertTimeFormat = new SimpleDateFormat("yyMMddHHmmssS", Locale.getDefault());
				// RN is the same instant as currentDate: two-digit year through seconds with no
				// separators, followed by milliseconds with no zero padding (S gives at least one
				// digit, so 7 ms adds "7" and 123 ms adds "123").
				String insertionRN = insertTimeFormat.format(now.getTime());

				// look up the part in static_part_list
				SQLiteDatabase db = TechAnywhereDroid.getDatabase(PMParts.this);
				String[] partnumSQLParam = { partNumber };
				final Cursor myCur = db.rawQuery("SELECT * FROM static_part_list WHERE [Part Number] = ?", partnumSQLParam);

				// SELECT * must give at least nine columns because indexes 0 to 8 are read below;
				// per the insert mapping, 0 is the part number, 1 the description and 5 the
				// PartNumberRN.
				final String[] retval = new String[myCur.getColumnCount()];	
				
				if (myCur.moveToFirst()) {
					while (!myCur.isAfterLast()) {
						retval[0] = myCur.getString(0);
						retval[1] = myCur.getString(1);
						retval[2] = myCur.getString(2);
						// Cost (3) and unit cost (4) are read only in COD mode; otherwise they
						// stay "" and become zero below.
						retval[3] = cod ? myCur.getString(3) : "";
						retval[4] = cod ? myCur.getString(4) : "";
						retval[5] = myCur.getString(5);
						retval[6] = myCur.getString(6);
						retval[7] = myCur.getString(7);
						retval[8] = myCur.getString(8);
						myCur.moveToNext();
					}	
				} else {
					// No matching part: the cursor is closed here because this branch returns
					// before the shared close.
					new AlertDialog.Builder(PMParts.this)
					.setTitle(R.string.Error)
					.setMessage(R.string.NoRecordForGivenInventorySelection)
					.setNeutralButton(R.string.OK, null)
					.setCancelable(false)
					.show();
					myCur.close();
					return;
				}
				myCur.close();
				
				// In COD mode an empty cost or unit cost becomes "0", so the BigDecimal parsing
				// below gets a number.
				if(cod){
					if (retval[3].equals("")) 	retval[3] = "0";		// Cost
					if (retval[4].equals("")) 	retval[4] = "0";		// Unit-Cost
				}

				BigDecimal cost = retval[3].trim().equals("") ? new BigDecimal(0) : new BigDecimal(retval[3]);
				BigDecimal unitCost = retval[4].trim().equals("") ? new BigDecimal(0) : new BigDecimal(retval[4]);

				// get the user selected location into which to add the part
				int locationPosition = ((Spinner) popupContent.findViewById(R.id.spinnerLocationIds)).getSelectedItemPosition();
				// An empty location list leaves the spinner with no selection (-1), which this
				// check rejects before indexing locationIds.
				if (locationPosition < 0 || locationPosition >= locationIds.length) {
					new AlertDialog.Builder(PMParts.this)
					.setTitle(R.string.Error)
					.setMessage(R.string.NoRecordForGivenInventorySelection)
					.setNeutralButton(R.string.OK, null)
					.setCancelable(false)
					.show();
					return;
				}
				final String locationId = locationIds[locationPosition];

				String unitPrice = "";
				String lineItemPrice = "";
				String taxable = "";

				if(cod){
					unitPrice = Calculations.calculateUnitPriceForPartNumber(cost, unitCost, retval[8], PMParts.this, TechAnywhereDroid.getDatabase(PMParts.this), currentWOId, currentDate).toString();
					// Line price is unit price × quantity, rounded half up to 2 places; for
					// example 3.335 × 1 gives 3.34 and 1.25 × 3 gives 3.75.
					lineItemPrice = new BigDecimal(unitPrice).multiply(new BigDecimal(quantity)).setScale(2, BigDecimal.ROUND_HALF_UP).toString();

					String[] tmpWOIdParam = { currentWOId };
					Cursor tmpCursor = db.rawQuery("SELECT CASE WHEN wo_list.Taxable = 'N' THEN 'N' ELSE TaxMaterial END FROM static_tax_group_list, wo_list WHERE static_tax_group_list.TaxGroupRn = wo_list.TaxGroupRn AND wo_list.[Work Order Id] = ?", tmpWOIdParam);
					// Defaults to "N" when the work order has no matching tax group row; otherwise
					// the query gives "N" for a non-taxable work order and the group's TaxMaterial
					// flag for any other.
					taxable = "N";
					if( tmpCursor.moveToFirst() ){
						taxable =  tmpCursor.getString(0);
					}
					tmpCursor.close();
				}

				String billQty = quantity;
				try {
					// With flat-rate billing on, the line is priced 0.00 and BillQty is 0, even
					// outside COD mode; a missing config key leaves the values computed above.
					if(TechAnywhereDroid.configs.getBoolean("configEnableFlatRateBilling")){
						lineItemPrice = "0.00";
						billQty = "0";
					}
				} catch (JSONException e) {}

				// Unit Cost is inserted as "0" in COD mode and left empty otherwise.
				String insertionCost = (cod?"0":"");

				String[] insertionParams = new String[] {
						quantity,				//[Quantity]
						insertionCost,			//[Unit Cost]
						retval[0], 				//[Part Number]
						retval[1], 				//[Description]
						currentEquipId,			//[Equipment Id]
						currentWOId, 			//[Work Order Id]
						insertionRN,			//[RN]
						currentDate,			//[Date]
						locationId, 			//[Location Id]
						unitPrice,				//[Unit Price]
						lineItemPrice,			//[Price]
						taxable,				//[Taxable]
						billQty,				//[BillQty]
						retval[5],				//PartNumberRN
						"", 					//PartSerialNumber
						"", 					//[FlatRateRN]
						"" 						//[QuoteRN]
				};
				String insertionStatement = "INSERT INTO wo_material_list " +
						"(Quantity, [Unit Cost], [Part Number], Description, [Equipment Id], [PO#], [Work Order Id], Transmitted, RN, Date, [Location Id], " +
						"[Unit Price], Price, Taxable, BillQty, POQty, ServerPO, [-], PartNumberRN, SignedOff, PartSerialNumber, FlatRateRN, QuoteRN) VALUES" +
						"(?,?,?,?,?,'',?,'n',?,?,?,?,?,?,?,'','','',?," +
						"'n',?,?,?)"; // SignedOff, PartSerialNumber, FlatRateRN, QuoteRN

				// The 17 parameters fill the ? placeholders in order; PO#, POQty, ServerPO and [-]
				// are fixed to '', and Transmitted and SignedOff to 'n'. insertionParams[6] is the
				// new row's RN, which is passed on so the requirement table refers to the same
				// record.
				db.execSQL(insertionStatement, insertionParams);

				// update work order requirements table with information about new part
				TechAnywhereDroid.updateRequirementTableWithInsertion(PMParts.this, currentWOTechRn, insertionParams[6], 1);
				
				new AlertDialog.Builder(PMParts.this)
				.setTitle(R.string.Success)
				.setMessage(R.string.DataSuccessfullyAdded)
				.setNeutralButton(R.string.OK, null)
				.setCancelable(false)
				.show();
			}
		});
	}
}
