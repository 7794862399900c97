/*
 * Shows one refrigerant tracking entry for a piece of equipment on a work order, either as a new
 * form, an editable form or read-only text. onCreate reads the work order, equipment, editable
 * flag and rn from the intent extras. When rn is not "-1" it loads the stored row first, because
 * getData and getDefaults both read existingRecord. Those two methods give AddEditAdapter the row
 * values and the initial selections, and the adapter builds the form. Views are then looked up by
 * their rowIDs tags. setupScreen wires the leak spinners and the save and delete buttons.
 * saveRefrigerantTracking validates the form, inserts or updates the row, and returns the rn to
 * the caller.
 */
package com.lorrilia.techanywhere;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrilia.helpers.CustomBarParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;

public class RefrigerantTrackingEdit extends BaseActivity {
	private String workOrderId;
	private String equipmentId;
	/**
	 * When false, every row is shown as plain text, the left (save) button is hidden and
	 * setupScreen is never run, so no save or delete path is wired.
	 */
	private boolean editable;
	/**
	 * Holds the stored row's 18 columns in the same order as rowIDs. getDefaults later rewrites
	 * indices 1 and 5-9 into "code - description" labels so checkRecordForChanges can compare them
	 * with spinner text.
	 */
	private String[] existingRecord;
	/**
	 * "-1" means a new entry. On the first successful save it is replaced by a generated key, and
	 * that key is handed back to the caller.
	 */
	private String rn;
	private View mainView;
	/**
	 * Kept so the anonymous listeners and onBackPressed can pass this activity as the dialog
	 * context.
	 */
	private Activity refrigerantTrackingActivity;
	/**
	 * Tag and position of every form row. Each per-row array here, and the column indexes in
	 * getData, getDefaults and checkRecordForChanges, uses these same 18 positions.
	 */
	private final String[] rowIDs = new String[]{"date", "refrigerant_type", "amount_added", "amount_recovered", 
			"leak_repaired", "leak_location", "leak_fault", "leak_action", "leak_check_method_1", 
			"leak_check_method_2", "comments", "system_id", "system_name", "system_capacity", "manufacturer",
			"model", "serial_number", "location_at_site"};
	/**
	 * Lists parallel to the spinner items built in getData, each with an empty entry at index 0.
	 * On save, the spinner's selected position indexes straight into them to get the value that is
	 * stored.
	 */
	private String[] leakLocationRNs, leakFaultRNs, leakActionRNs, leakCheckMethod1, leakCheckMethod2,
			refrigerantTypes;
	/**
	 * Labels for the editable form; the Star variants mark the required rows.
	 */
	private String[] rowDisplayFields;
	/**
	 * Labels for the read-only view, which drops the required-field stars.
	 */
	private String[] rowNonEditableDisplayFields;
	/**
	 * Per-row values passed to AddEditAdapter, parallel to rowIDs. Zeros fall on the spinner rows
	 * and on the amount and capacity rows.
	 */
	private final int[] characterLimits = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 320, 20, 40, 0, 40, 50, 40, 300};
	/**
	 * Rows 0, 1 and 4-9 are spinners and the rest are text edits. setupScreen and
	 * saveRefrigerantTracking cast the tagged views on that basis.
	 */
	private final int[] rowAddTypes = new int[]{AddEditAdapter.spinner, AddEditAdapter.spinner, AddEditAdapter.edit, AddEditAdapter.edit, AddEditAdapter.spinner, AddEditAdapter.spinner, AddEditAdapter.spinner, AddEditAdapter.spinner, AddEditAdapter.spinner, AddEditAdapter.spinner, AddEditAdapter.edit, AddEditAdapter.edit, AddEditAdapter.edit, AddEditAdapter.edit, AddEditAdapter.edit, AddEditAdapter.edit, AddEditAdapter.edit, AddEditAdapter.edit};
	private final int[] rowEditTypes = new int[]{AddEditAdapter.spinner, AddEditAdapter.spinner, AddEditAdapter.edit, AddEditAdapter.edit, AddEditAdapter.spinner, AddEditAdapter.spinner, AddEditAdapter.spinner, AddEditAdapter.spinner, AddEditAdapter.spinner, AddEditAdapter.spinner, AddEditAdapter.edit, AddEditAdapter.edit, AddEditAdapter.edit, AddEditAdapter.edit, AddEditAdapter.edit, AddEditAdapter.edit, AddEditAdapter.edit, AddEditAdapter.edit};
	private final int[] rowNonEditableTypes = new int[]{AddEditAdapter.text, AddEditAdapter.text, AddEditAdapter.text, AddEditAdapter.text, AddEditAdapter.text, AddEditAdapter.text, AddEditAdapter.text, AddEditAdapter.text, AddEditAdapter.text, AddEditAdapter.text, AddEditAdapter.text, AddEditAdapter.text, AddEditAdapter.text, AddEditAdapter.text, AddEditAdapter.text, AddEditAdapter.text, AddEditAdapter.text, AddEditAdapter.text};
	/**
	 * Stops a second tap on save from running saveRefrigerantTracking again. It is reset only by
	 * the validation error dialog, because a successful save finishes the activity.
	 */
	private boolean hasClicked = false;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        refrigerantTrackingActivity = this;
        
        // Assumes the caller supplied extras, and rn in particular, since rn is dereferenced with
        // equals throughout.
        Bundle extras = getIntent().getExtras();
		workOrderId = extras.getString("wo_id");
		equipmentId = extras.getString("equip_id");
		editable = extras.getBoolean("editable");
		rn = extras.getString("rn");
		
		rowDisplayFields = new String[rowIDs.length];
		rowDisplayFields[0] = getString(R.string.Date);
		rowDisplayFields[1] = getString(R.string.RefrigerantTypeStar);
		rowDisplayFields[2] = getString(R.string.AmountAdded);
		rowDisplayFields[3] = getString(R.string.AmountRecovered);
		rowDisplayFields[4] = getString(R.string.LeakRepairedStar);
		rowDisplayFields[5] = getString(R.string.LeakLocation);
		rowDisplayFields[6] = getString(R.string.LeakFault);
		rowDisplayFields[7] = getString(R.string.LeakAction);
		rowDisplayFields[8] = getString(R.string.LeakCheckMethod1);
		rowDisplayFields[9] = getString(R.string.LeakCheckMethod2);
		rowDisplayFields[10] = getString(R.string.Comments);
		rowDisplayFields[11] = getString(R.string.AssetTagSystemIdStar);
		rowDisplayFields[12] = getString(R.string.SystemNameStar);
		rowDisplayFields[13] = getString(R.string.SystemCapacityStar);
		rowDisplayFields[14] = getString(R.string.Manufacturer);
		rowDisplayFields[15] = getString(R.string.Model);
		rowDisplayFields[16] = getString(R.string.SerialNumber);
		rowDisplayFields[17] = getString(R.string.LocationAtSite);
		
		rowNonEditableDisplayFields = new String[rowIDs.length];
		rowNonEditableDisplayFields[0] = getString(R.string.Date);
		rowNonEditableDisplayFields[1] = getString(R.string.RefrigerantType);
		rowNonEditableDisplayFields[2] = getString(R.string.AmountAdded);
		rowNonEditableDisplayFields[3] = getString(R.string.AmountRecovered);
		rowNonEditableDisplayFields[4] = getString(R.string.LeakRepairedQuestionMark);
		rowNonEditableDisplayFields[5] = getString(R.string.LeakLocation);
		rowNonEditableDisplayFields[6] = getString(R.string.LeakFault);
		rowNonEditableDisplayFields[7] = getString(R.string.LeakAction);
		rowNonEditableDisplayFields[8] = getString(R.string.LeakCheckMethod1);
		rowNonEditableDisplayFields[9] = getString(R.string.LeakCheckMethod2);
		rowNonEditableDisplayFields[10] = getString(R.string.Comments);
		rowNonEditableDisplayFields[11] = getString(R.string.SystemId);
		rowNonEditableDisplayFields[12] = getString(R.string.SystemName);
		rowNonEditableDisplayFields[13] = getString(R.string.SystemCapacity);
		rowNonEditableDisplayFields[14] = getString(R.string.Manufacturer);
		rowNonEditableDisplayFields[15] = getString(R.string.Model);
		rowNonEditableDisplayFields[16] = getString(R.string.SerialNumber);
		rowNonEditableDisplayFields[17] = getString(R.string.LocationAtSite);
		
		// Must run before getData and getDefaults, which index into existingRecord whenever rn is
		// not "-1".
		if (!rn.equals("-1"))
			getExistingRecord();
        
        // The list mixes types: edit rows hold a String, while spinner rows in editable mode hold
        // a String[] of choices.
        final ArrayList<Object> lineItems = getData();
        final String[] initialDefaults = getDefaults();
		
		AddEditAdapter ad;
		
		// Footnote explaining the required-field star. Only the two editable adapter constructions
		// receive it.
		TextView tvReq = new TextView(this);
		tvReq.setGravity(Gravity.LEFT);
		tvReq.setPadding((int)TechAnywhereDroid.dipToPixels(this, 10), 0, 0, (int)TechAnywhereDroid.dipToPixels(this, 10));
		tvReq.setText(R.string.StarIndicatesRequiredField);
		tvReq.setTypeface(null, Typeface.ITALIC);
		
		// Read-only mode pairs text row types with addMode. A new editable entry uses addMode and
		// an existing one uses editMode.
		if (!editable) {
			ad = new AddEditAdapter(rowNonEditableDisplayFields, rowIDs,
					rowNonEditableTypes, lineItems, initialDefaults, AddEditAdapter.addMode, characterLimits);
		} else {
			if (rn.equals("-1"))
				ad = new AddEditAdapter(rowDisplayFields, rowIDs, rowAddTypes,
						lineItems, initialDefaults, AddEditAdapter.addMode, characterLimits, tvReq);
			else
				ad = new AddEditAdapter(rowDisplayFields, rowIDs, rowEditTypes,
						lineItems, initialDefaults, AddEditAdapter.editMode, characterLimits, tvReq);
		}
		mainView = ad.buildView(this);
        setContentView(mainView);
        
        // Spinner listeners and buttons are only attached in editable mode. Otherwise the save
        // button, found by its btnLeft tag, is hidden.
        if (editable)
        	setupScreen();
        else
        	mainView.findViewWithTag("btnLeft").setVisibility(View.GONE);

		setTitle(getString(R.string.refTrackingEditTitle, equipmentId));
		TechAnywhereDroid.setupCustomActionBarForActivity(this, workOrderId, new CustomBarParams(false, null));
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the static technician id and configs so they can be put back if the process is
		// recreated, because statics do not survive that.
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
	        // Handle item selection
	        switch (item.getItemId()) {
	        case R.id.aedhome:
	        	// Hands homeResult back to the calling activity and closes without saving.
	        	setResult(TechAnywhereDroid.homeResult);
	        	finish();
	        	return true;
	        default:
	            return super.onOptionsItemSelected(item);
	        }
	    }
	 
	 private void getExistingRecord() {
		 // The selected column order matches rowIDs, so existingRecord[i] lines up with form row
		 // i.
		 Cursor c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT Date, RefrigerantType, AmountAdded," +
		 		" AmountRecovered, LeakRepaired, LeakLocationRN, LeakFaultRN, LeakActionRN, LeakCheckMethod1," +
		 		" LeakCheckMethod2, Comments, SystemId, SystemName, SystemCapacity, Manufacturer, Model," +
		 		" SerialNumber, LocationAtSite FROM wo_refrigerant_tracking_list WHERE RN = ?", new String[]{rn});
		 
		 // If no row has this RN, existingRecord stays null, so the later steps require rn to name
		 // a stored row.
		 if (c.moveToFirst()) {
			 existingRecord = new String[c.getColumnCount()];
			 for (int i = 0; i < c.getColumnCount(); i++)
				 existingRecord[i] = c.getString(i);
		 }
		 c.close();
	 }
	 
	private ArrayList<Object> getData() {
		ArrayList<Object> voReturn = new ArrayList<Object>();
		
		// New entry: every row starts blank, then the system rows 11-17 are pre-filled from the
		// equipment record.
		if (rn.equals("-1")) {
			// populate all fields w/ blanks
			for (int i = 0; i < 18; i++) {
				voReturn.add("");
			}
			// get default system information from equipment
			Cursor c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT SystemId, SystemName," +
					" SystemCapacity, Manufacturer, Model, [Serial Number], LocationAtSite," +
					" [Equipment Name] FROM wo_equipment_list WHERE [Work Order Id] = ?" +
					" AND [Equipment Id] = ?", new String[]{workOrderId, equipmentId});
			// Defaults to true when the config key is missing or unreadable.
			boolean defaultToEquipmentId = true;
			try {
				defaultToEquipmentId = TechAnywhereDroid.configs.getBoolean("configDefaultRefrigerantSystemID");
			} catch (JSONException ex) {
				// do nothing
			}
			if (c.moveToFirst()) {
				// With the flag on and a blank equipment SystemId, the system id row gets the
				// equipment id; otherwise it takes the stored SystemId as it is.
				if (defaultToEquipmentId && c.getString(0).trim().equals("")) {
					voReturn.set(11, equipmentId);
				} else {
					voReturn.set(11, c.getString(0));
				}
				// A blank SystemName falls back to the equipment's name (column 7) under the same
				// flag.
				if (defaultToEquipmentId && c.getString(1).trim().equals("")) {
					voReturn.set(12, c.getString(7));
				} else
					voReturn.set(12, c.getString(1));
				voReturn.set(13, c.getString(2));
				voReturn.set(14, c.getString(3));
				voReturn.set(15, c.getString(4));
				voReturn.set(16, c.getString(5));
				voReturn.set(17, c.getString(6));
			}
			c.close();
		} else {
			for (int i = 0; i < 18; i++) {
				voReturn.add(existingRecord[i]);
			}
		}
		
		// Read-only rows show the leak location, fault and action as "id - description" text
		// instead of raw RNs. The method returns before any spinner lists or RN lookup arrays are
		// built.
		if (!editable) {
			voReturn.set(5, getLeakLocationId(existingRecord[5]));
			voReturn.set(6, getLeakFaultId(existingRecord[6]));
			voReturn.set(7, getLeakActionId(existingRecord[7]));
			return voReturn;
		}
		
		// Seven days are offered when configLaborDays is missing.
		int laborDays = 7;
		try {
			laborDays = TechAnywhereDroid.configs.getInt("configLaborDays");
		} catch (JSONException ex) {
			// do nothing
		}
		Calendar cal = Calendar.getInstance();
		
		// Choices run newest first, starting today. With laborDays 3 they are today, yesterday and
		// the day before, each as yyyy-MM-dd. A value of 0 gives an empty list.
		String[] dateChoices = new String[laborDays];
		for (int i=0; i < laborDays; i++) {
    		dateChoices[i] = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(cal.getTime());
    		cal.add(Calendar.DATE, (0 - 1));
    	}
		Cursor c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT Value, Description" +
				" FROM static_custom_field_value_list WHERE Field = ?", new String[]{"rthstry.rfrgrnt-type"});
		// Both arrays get an empty first slot, so cursor row p lands at index p+1. With two stored
		// types, refTypes is {"", "A - x", "B - y"} and refrigerantTypes is {"", "A", "B"}.
		String[] refTypes = new String[c.getCount() + 1];
		refrigerantTypes = new String[c.getCount() + 1];
		refTypes[0] = "";
		refrigerantTypes[0] = "";
		if (c.moveToFirst()) {
			while (!c.isAfterLast()) {
				refTypes[c.getPosition() + 1] = c.getString(0) + " - " + c.getString(1);
				refrigerantTypes[c.getPosition() + 1] = c.getString(0);
				c.moveToNext();
			}
		}
		
		c.close();
		// Relies on column order from SELECT *: the first column is the RN that gets stored, and
		// the next two form the label.
		c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT * FROM static_leak_location_list", null);
		String[] leakLocations = new String[c.getCount() + 1];
		leakLocationRNs = new String[c.getCount() + 1];
		leakLocations[0] = "";
		leakLocationRNs[0] = "";
		if (c.moveToFirst()) {
			while (!c.isAfterLast()) {
				leakLocationRNs[c.getPosition() + 1] = c.getString(0);
				leakLocations[c.getPosition() + 1] = c.getString(1) + " - " + c.getString(2);
				c.moveToNext();
			}
		}
		
		c.close();
		c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT * FROM static_leak_fault_list", null);
		String[] leakFaults = new String[c.getCount() + 1];
		leakFaultRNs = new String[c.getCount() + 1];
		leakFaults[0] = "";
		leakFaultRNs[0] = "";
		if (c.moveToFirst()) {
			while (!c.isAfterLast()) {
				leakFaultRNs[c.getPosition() + 1] = c.getString(0);
				leakFaults[c.getPosition() + 1] = c.getString(1) + " - " + c.getString(2);
				c.moveToNext();
			}
		}
		
		c.close();
		c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT * FROM static_leak_action_list", null);
		String[] leakActions = new String[c.getCount() + 1];
		leakActionRNs = new String[c.getCount() + 1];
		leakActions[0] = "";
		leakActionRNs[0] = "";
		if (c.moveToFirst()) {
			while (!c.isAfterLast()) {
				leakActionRNs[c.getPosition() + 1] = c.getString(0);
				leakActions[c.getPosition() + 1] = c.getString(1) + " - " + c.getString(2);
				c.moveToNext();
			}
		}
		
		c.close();
		c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT Value, Description" +
				" FROM static_custom_field_value_list WHERE Field = ?", new String[]{"rthstry.lk-chck-mthd1"});
		String[] chkMthds1 = new String[c.getCount() + 1];
		leakCheckMethod1 = new String[c.getCount() + 1];
		leakCheckMethod1[0] = "";
		chkMthds1[0] = "";
		if (c.moveToFirst()) {
			while (!c.isAfterLast()) {
				chkMthds1[c.getPosition() + 1] = c.getString(0) + " - " + c.getString(1);
				leakCheckMethod1[c.getPosition() + 1] = c.getString(0);
				c.moveToNext();
			}
		}
		
		c.close();
		c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT Value, Description" +
				" FROM static_custom_field_value_list WHERE Field = ?", new String[]{"rthstry.lk-chck-mthd2"});
		String[] chkMthds2 = new String[c.getCount() + 1];
		leakCheckMethod2 = new String[c.getCount() + 1];
		chkMthds2[0] = "";
		leakCheckMethod2[0] = "";
		if (c.moveToFirst()) {
			while (!c.isAfterLast()) {
				chkMthds2[c.getPosition() + 1] = c.getString(0) + " - " + c.getString(1);
				leakCheckMethod2[c.getPosition() + 1] = c.getString(0);
				c.moveToNext();
			}
		}
		c.close();
		
		// Only the spinner rows are replaced with choice arrays. Rows 2, 3 and 10-17 keep their
		// text values.
		voReturn.set(0, dateChoices);
		voReturn.set(1, refTypes);
		// Fixed choices. Selecting "n/a" disables and clears the leak detail spinners.
		voReturn.set(4, new String[]{"", "Yes", "No", "n/a"});
		voReturn.set(5, leakLocations);
		voReturn.set(6, leakFaults);
		voReturn.set(7, leakActions);
		voReturn.set(8, chkMthds1);
		voReturn.set(9, chkMthds2);
		
		return voReturn;
	}
	 
	/**
	 * Only the spinner rows 0, 1 and 4-9 get an initial selection; the edit-row entries stay null.
	 */
	private String[] getDefaults() {
		String[] voReturn = new String[18];
		if (rn.equals("-1")) {
			voReturn[0] = "";
			voReturn[1] = "";
			voReturn[4] = "";
			voReturn[5] = "";
			voReturn[6] = "";
			voReturn[7] = "";
			voReturn[8] = "";
			voReturn[9] = "";
		} else {
			voReturn[0] = existingRecord[0];
			// Stored codes are turned into the same "code - description" text the spinners show,
			// so the right item can be preselected. If no lookup row matches, the result is "".
			voReturn[1] = getFullCustomField("rthstry.rfrgrnt-type", existingRecord[1]);
			voReturn[4] = existingRecord[4];
			voReturn[5] = getLeakLocationId(existingRecord[5]);
			voReturn[6] = getLeakFaultId(existingRecord[6]);
			voReturn[7] = getLeakActionId(existingRecord[7]);
			voReturn[8] = getFullCustomField("rthstry.lk-chck-mthd1", existingRecord[8]);
			voReturn[9] = getFullCustomField("rthstry.lk-chck-mthd2", existingRecord[9]);
			
			// keep the existing record in the same display form as the spinners so changes can be compared
			existingRecord[1] = voReturn[1];
			// Rewriting existingRecord here means an unchanged spinner compares equal in
			// checkRecordForChanges.
			existingRecord[5] = voReturn[5];
			existingRecord[6] = voReturn[6];
			existingRecord[7] = voReturn[7];
			existingRecord[8] = voReturn[8];
			existingRecord[9] = voReturn[9];
		}
		return voReturn;
	}
	
	private void setupScreen() {
		// A new entry starts with the leak details disabled. An existing record enables them for
		// any stored value other than "n/a", including "Yes", "No" and blank.
		if (rn.equals("-1"))
			setSpinnersForNoLeakRepaired(false);
		else if (!existingRecord[4].toLowerCase(Locale.getDefault()).equals("n/a"))
			setSpinnersForNoLeakRepaired(true);
		else
			setSpinnersForNoLeakRepaired(false);

		EditText etAmoundAdded = (EditText) mainView.findViewWithTag("amount_added");
		// The two flags are separate bits, so adding them gives the same value as OR-ing them:
		// decimal numbers only.
		etAmoundAdded.setInputType(InputType.TYPE_CLASS_NUMBER + InputType.TYPE_NUMBER_FLAG_DECIMAL);
		EditText etAmountRecovered = (EditText) mainView.findViewWithTag("amount_recovered");
		etAmountRecovered.setInputType(InputType.TYPE_CLASS_NUMBER + InputType.TYPE_NUMBER_FLAG_DECIMAL);
		EditText etSystemCapacity = (EditText) mainView.findViewWithTag("system_capacity");
		etSystemCapacity.setInputType(InputType.TYPE_CLASS_NUMBER + InputType.TYPE_NUMBER_FLAG_DECIMAL);
		
		final Spinner leakReapiredSpinner = (Spinner) mainView.findViewWithTag("leak_repaired");
		leakReapiredSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Any choice other than "n/a", including the blank first item, enables the leak
				// details and marks them required; "n/a" clears and disables them.
				if (!((String)leakReapiredSpinner.getSelectedItem()).toLowerCase(Locale.getDefault()).equals("n/a"))
					setSpinnersForNoLeakRepaired(true);
				else
					setSpinnersForNoLeakRepaired(false);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		
		((Button) mainView.findViewWithTag("btnLeft")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Set before saving so repeated taps while the save or error dialog is pending do
				// nothing.
				if (!hasClicked) {
					hasClicked = true;
					saveRefrigerantTracking();
				}
			}
		});
		
		// Delete is offered only for stored entries.
		// RefrigerantTracking.canRefrigerantTrackingHistoryBeDeleted decides whether the row may
		// still be removed.
		if (!rn.equals("-1")) {
			((Button) mainView.findViewWithTag("btnRight")).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (RefrigerantTracking.canRefrigerantTrackingHistoryBeDeleted(refrigerantTrackingActivity, rn)) {
						new AlertDialog.Builder(refrigerantTrackingActivity)
							.setIconAttribute(android.R.attr.alertDialogIcon) 
							.setTitle(R.string.Confirm) 
							.setMessage(R.string.ConfirmRefTrackingLineDeletion)
							.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() { 
							        public void onClick(DialogInterface dialog, int whichButton) { 
							        	// Removes the row and closes the screen without setting a
							        	// result here.
							        	TechAnywhereDroid.getDatabase(RefrigerantTrackingEdit.this).execSQL("DELETE FROM wo_refrigerant_tracking_list" +
												" WHERE RN = ?", new String[]{rn});
							        	finish();
							        } 
							    })
							.setNegativeButton(R.string.NO, null)
							.setCancelable(false) 
							.show();
					} else {
						// Rows that cannot be deleted only get an error message, and nothing is
						// removed.
						new AlertDialog.Builder(refrigerantTrackingActivity)
						.setIconAttribute(android.R.attr.alertDialogIcon) 
						.setTitle(R.string.Error) 
						.setMessage(R.string.TransmittedRefTrackingCannotBeDeleted)
						.setNeutralButton(R.string.OK, null) 
						.setCancelable(false) 
						.show();
					}
				}
			});
		}
	}
	
	/**
	 * Looks up a leak location RN and returns "id - description", or "" when there is no match.
	 * The parameter hides the rn field.
	 */
	private String getLeakLocationId(String rn) {
		String voResult = "";
		Cursor c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT LeakLocationId, LeakLocationDescription" +
				" FROM static_leak_location_list WHERE LeakLocationRN = ?", new String[]{rn});
		if (c.moveToFirst())
			voResult = c.getString(0) + " - " + c.getString(1);
		c.close();
		return voResult;
	}

	/**
	 * Same lookup as getLeakLocationId, against the leak action table.
	 */
	private String getLeakActionId(String rn) {
		String voResult = "";
		Cursor c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT LeakActionId, LeakActionDescription" +
				" FROM static_leak_action_list WHERE LeakActionRN = ?", new String[]{rn});
		if (c.moveToFirst())
			voResult = c.getString(0) + " - " + c.getString(1);
		c.close();
		return voResult;
	}
	
	/**
	 * Same lookup as getLeakLocationId, against the leak fault table.
	 */
	private String getLeakFaultId(String rn) {
		String voResult = "";
		Cursor c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT LeakFaultId, LeakFaultDescription" +
				" FROM static_leak_fault_list WHERE LeakFaultRN = ?", new String[]{rn});
		if (c.moveToFirst())
			voResult = c.getString(0) + " - " + c.getString(1);
		c.close();
		return voResult;
	}
	
	/**
	 * Relies on columns 1 and 2 of the table being the Value and Description that getData joins
	 * into spinner labels, so the result matches a spinner item.
	 */
	private String getFullCustomField(String field, String value) {
		String voResult = "";
		Cursor c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT * FROM static_custom_field_value_list" +
				" WHERE Field = ? AND Value = ?", new String[]{field, value});
		if (c.moveToFirst())
			voResult = c.getString(1) + " - " + c.getString(2);
		c.close();
		return voResult;
	}
	
	/**
	 * Enables or disables the five leak detail spinners together. When disabling, it resets each
	 * one to the blank first item so "n/a" saves empty RNs.
	 */
	private void setSpinnersForNoLeakRepaired(boolean showAll) {
		final Spinner leakLocationSpinner = (Spinner) mainView.findViewWithTag("leak_location");
		leakLocationSpinner.setEnabled(showAll);
		final Spinner leakActionSpinner = (Spinner) mainView.findViewWithTag("leak_action");
		leakActionSpinner.setEnabled(showAll);
		final Spinner leakFaultSpinner = (Spinner) mainView.findViewWithTag("leak_fault");
		leakFaultSpinner.setEnabled(showAll);
		final Spinner leakMethod1Spinner = (Spinner) mainView.findViewWithTag("leak_check_method_1");
		leakMethod1Spinner.setEnabled(showAll);
		final Spinner leakMethod2Spinner = (Spinner) mainView.findViewWithTag("leak_check_method_2");
		leakMethod2Spinner.setEnabled(showAll);
		
		final TextView leakLocationTv = (TextView) mainView.findViewWithTag("leak_location_tv");
		final TextView leakActionTv = (TextView) mainView.findViewWithTag("leak_action_tv");
		final TextView leakFaultTv = (TextView) mainView.findViewWithTag("leak_fault_tv");
		final TextView leakMethod1Tv = (TextView) mainView.findViewWithTag("leak_check_method_1_tv");
		
		// Four labels lose or gain their star. The second check method stays optional either way,
		// matching the checks in saveRefrigerantTracking.
		if (!showAll) {
			leakLocationSpinner.setSelection(0);
			leakActionSpinner.setSelection(0);
			leakFaultSpinner.setSelection(0);
			leakMethod1Spinner.setSelection(0);
			leakMethod2Spinner.setSelection(0);
			leakLocationTv.setText(R.string.LeakLocation);
			leakActionTv.setText(R.string.LeakAction);
			leakFaultTv.setText(R.string.LeakFault);
			leakMethod1Tv.setText(R.string.LeakCheckMethod1);
		} else {
			leakLocationTv.setText(R.string.LeakLocationStar);
			leakActionTv.setText(R.string.LeakActionStar);
			leakFaultTv.setText(R.string.LeakFaultStar);
			leakMethod1Tv.setText(R.string.LeakCheckMethod1Star);
		}
	}
	
	private void saveRefrigerantTracking() {
		String[] args;
		ArrayList<String> errors = new ArrayList<String>();
		
		final Spinner refrigerantTypeSpinner = (Spinner) mainView.findViewWithTag("refrigerant_type");
		String refType = (String) refrigerantTypeSpinner.getSelectedItem();
		final Spinner leakLocationSpinner = (Spinner) mainView.findViewWithTag("leak_location");
		String londString = (String) leakLocationSpinner.getSelectedItem();
		final Spinner leakActionSpinner = (Spinner) mainView.findViewWithTag("leak_action");
		String loaString = (String) leakActionSpinner.getSelectedItem();
		final Spinner leakFaultSpinner = (Spinner) mainView.findViewWithTag("leak_fault");
		String lofString = (String) leakFaultSpinner.getSelectedItem();
		final Spinner leakCheckMethod1Spinner = (Spinner) mainView.findViewWithTag("leak_check_method_1");
		String lck1String = (String) leakCheckMethod1Spinner.getSelectedItem();
		
		// Every check runs and adds its message, so the user sees all problems in one dialog.
		if (refType.trim().equals(""))
			errors.add(getString(R.string.RefTypeMustBeSelected));
		final Spinner leakRepairedSpinner = (Spinner) mainView.findViewWithTag("leak_repaired");
		String leakedRepaired = (String) leakRepairedSpinner.getSelectedItem();
		if (leakedRepaired.trim().equals(""))
			errors.add(getString(R.string.SelectWhetherLeakWasRepairedOrNot));
		else {
			// Location, action, fault and the first check method are required for both "Yes" and
			// "No"; only "n/a" skips them.
			if (!leakedRepaired.toLowerCase(Locale.getDefault()).equals("n/a")) {
				if (londString.trim().equals(""))
					errors.add(getString(R.string.PleaseSelectLeakLocation));
				if (loaString.trim().equals(""))
					errors.add(getString(R.string.PleaseSelectLeakAction));
				if (lofString.trim().equals(""))
					errors.add(getString(R.string.PleaseSelectLeakFault));
				if (lck1String.trim().equals(""))
					errors.add(getString(R.string.PleaseSelectFirstLeakCheckMethod));
			
			}
		}
		EditText etSystemId = (EditText) mainView.findViewWithTag("system_id");
		String systemId = etSystemId.getText().toString();
		if (systemId.trim().equals(""))
			errors.add(getString(R.string.PleaseEnterSystemId));
		EditText etSystemName = (EditText) mainView.findViewWithTag("system_name");
		String systemName = etSystemName.getText().toString();
		if (systemName.trim().equals(""))
			errors.add(getString(R.string.PleaseEnterSystemName));
		EditText etSystemCapacity = (EditText) mainView.findViewWithTag("system_capacity");
		String systemCapacity = etSystemCapacity.getText().toString();
		if (systemCapacity.trim().equals("")) {
			errors.add(getString(R.string.PleaseEnterSystemCapacity));
		} else {
			// system capacity limited to one decimal place and less than 1 lakh
			if (parseAmount(systemCapacity) >= 100000)
				errors.add(getString(R.string.SystemCapacityMustBeLessThanHundredThousand));
			// Counts the characters after the first '.'. "12.34" leaves "34" and fails, while
			// "12.3" and "12." pass.
			if (systemCapacity.indexOf(".") > -1 && systemCapacity.substring(systemCapacity.indexOf(".") + 1).length() > 1)
				errors.add(getString(R.string.SystemCapacityLimitedToOneDecimalPlace));
		}
		EditText etAmountAdded = (EditText) mainView.findViewWithTag("amount_added");
		String amountAdded = etAmountAdded.getText().toString();
		// The amount fields are optional, so empty text skips both checks. System capacity, by
		// contrast, is required.
		if (!amountAdded.equals("")) {
			// Amount Added limited to one decimal place and less than 1 lakh
			if (parseAmount(amountAdded) >= 100000)
				errors.add(getString(R.string.AmountAddedMustBeLessThanHundredThousand));
			if (amountAdded.indexOf(".") > -1 && amountAdded.substring(amountAdded.indexOf(".") + 1).length() > 1)
				errors.add(getString(R.string.AmountAddedLimitedToOneDecimalPlace));
		}
		EditText etAmountRecovered = (EditText) mainView.findViewWithTag("amount_recovered");
		String amountRecovered = etAmountRecovered.getText().toString();
		if (!amountRecovered.equals("")) {
			// Amount Recovered limited to one decimal place and less than 1 lakh
			if (parseAmount(amountRecovered) >= 100000)
				errors.add(getString(R.string.AmountRecoveredMustBeLessThanHundredThousand));
			if (amountRecovered.indexOf(".") > -1 && amountRecovered.substring(amountRecovered.indexOf(".") + 1).length() > 1)
				errors.add(getString(R.string.AmountRecoveredIsLimitedToOneDecimalPlace));
		}
		
		// Clearing hasClicked from the OK button lets the user fix the fields and tap save again.
		if (errors.size() > 0) {
			new AlertDialog.Builder(this)
			.setIconAttribute(android.R.attr.alertDialogIcon) 
			.setTitle(R.string.Error) 
			.setMessage(TechAnywhereDroid.prepareErrorMessage(errors))
			.setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					hasClicked = false;
				}
			}) 
			.setCancelable(false) 
			.show();
		} else {
			final Spinner dateSpinner = (Spinner) mainView.findViewWithTag("date");
			String date = (String) dateSpinner.getSelectedItem();
			final Spinner leakCheckMethod2Spinner = (Spinner) mainView.findViewWithTag("leak_check_method_2");
			EditText etComments = (EditText) mainView.findViewWithTag("comments");
			String comments = etComments.getText().toString();
			EditText etManufacturer = (EditText) mainView.findViewWithTag("manufacturer");
			String manufacturer = etManufacturer.getText().toString();
			EditText etModel = (EditText) mainView.findViewWithTag("model");
			String model = etModel.getText().toString();
			EditText etSerialNumber = (EditText) mainView.findViewWithTag("serial_number");
			String serialNumber = etSerialNumber.getText().toString();
			EditText etLocationAtSite = (EditText) mainView.findViewWithTag("location_at_site");
			String locationAtSite = etLocationAtSite.getText().toString();
			
			// A new key is made from the save time down to milliseconds (yyMMddHHmmssS). Both the
			// insert and the result use it.
			if (rn.equals("-1")) {
				Calendar cal = java.util.Calendar.getInstance();
				SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmssS", Locale.getDefault());
				rn = sdf.format(cal.getTime());
				
				// Spinner positions map through the parallel lists, so the blank item stores "".
				// The row is inserted with Transmitted set to 'n'.
				args = new String[]{workOrderId, equipmentId, date,
						refrigerantTypes[refrigerantTypeSpinner.getSelectedItemPosition()],
						amountAdded, amountRecovered, leakedRepaired, leakLocationRNs[leakLocationSpinner.getSelectedItemPosition()],
						leakFaultRNs[leakFaultSpinner.getSelectedItemPosition()], leakActionRNs[leakActionSpinner.getSelectedItemPosition()],
						leakCheckMethod1[leakCheckMethod1Spinner.getSelectedItemPosition()],
						leakCheckMethod2[leakCheckMethod2Spinner.getSelectedItemPosition()],
						comments, systemId, systemName,
						systemCapacity, manufacturer, model, serialNumber, locationAtSite, rn};
				TechAnywhereDroid.getDatabase(this).execSQL("INSERT INTO wo_refrigerant_tracking_list ([Work Order Id], EquipmentId," +
						" Date, RefrigerantType, AmountAdded, AmountRecovered, LeakRepaired, LeakLocationRN, LeakFaultRN, LeakActionRN," +
						" LeakCheckMethod1, LeakCheckMethod2, Comments, SystemId, SystemName," +
						" SystemCapacity, Manufacturer, Model, SerialNumber, LocationAtSite, Transmitted," +
						" RN)" +
						" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 'n', ?)", args);
			} else {
				// An update rewrites only the entry fields. Work order, equipment and Transmitted
				// are left as they were.
				args = new String[]{date, refrigerantTypes[refrigerantTypeSpinner.getSelectedItemPosition()],
						amountAdded, amountRecovered, leakedRepaired, leakLocationRNs[leakLocationSpinner.getSelectedItemPosition()],
						leakFaultRNs[leakFaultSpinner.getSelectedItemPosition()], leakActionRNs[leakActionSpinner.getSelectedItemPosition()],
						leakCheckMethod1[leakCheckMethod1Spinner.getSelectedItemPosition()],
						leakCheckMethod2[leakCheckMethod2Spinner.getSelectedItemPosition()],
						comments, systemId, systemName,
						systemCapacity, manufacturer, model, serialNumber, locationAtSite, rn};
				TechAnywhereDroid.getDatabase(this).execSQL("UPDATE wo_refrigerant_tracking_list" +
						" SET Date = ?, RefrigerantType = ?, AmountAdded = ?, AmountRecovered = ?, LeakRepaired = ?," +
						" LeakLocationRN = ?, LeakFaultRN = ?, LeakActionRN = ?, LeakCheckMethod1 = ?, LeakCheckMethod2 = ?," +
						" Comments = ?, SystemId = ?, SystemName = ?, SystemCapacity = ?," +
						" Manufacturer = ?, Model = ?, SerialNumber = ?, LocationAtSite = ?" +
						" WHERE RN = ?", args);
			}
			
			Toast.makeText(this, R.string.savedSuccessfully, Toast.LENGTH_SHORT).show();
			
			// The caller receives the saved rn under the "rn" extra along with NEW_ENTRY_SAVED.
			Bundle conData = new Bundle();
			conData.putString("rn", rn);
			Intent intent = new Intent().putExtras(conData);
			
			setResult(RefrigerantTracking.NEW_ENTRY_SAVED, intent);
			
			finish();
		}
	}
	
	/**
	 * Reports whether any field differs from existingRecord. It stops at the first difference, and
	 * a null stored column counts as changed.
	 */
	private boolean checkRecordForChanges() {
		String[] etTags = new String[]{"amount_added", "amount_recovered",
				"comments", "system_id", "system_name", "system_capacity",
				"manufacturer", "model", "serial_number", "location_at_site"};
		String[] spTags = new String[]{"date", "refrigerant_type", "leak_repaired",
				"leak_location", "leak_fault", "leak_action", "leak_check_method_1",
				"leak_check_method_2"};
		// Index into existingRecord for each tag. These match the tag's position in rowIDs.
		int[] etCols = new int[]{2, 3, 10, 11, 12, 13, 14, 15, 16, 17};
		int[] spCols = new int[]{0, 1, 4, 5, 6, 7, 8, 9};
		
		for (int i = 0; i < etTags.length; i++) {
			if (!((EditText) mainView.findViewWithTag(etTags[i])).getText().toString().equals(existingRecord[etCols[i]]))
				return true;
		}
		
		for (int i = 0; i < spTags.length; i++) {
			// Compares spinner text with the display form that getDefaults wrote back into
			// existingRecord.
			if (!((String) ((Spinner) mainView.findViewWithTag(spTags[i])).getSelectedItem()).equals(existingRecord[spCols[i]]))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Returns infinity for text that will not parse, so the upper-bound checks in
	 * saveRefrigerantTracking reject it.
	 */
	private static double parseAmount(String value) {
		try {
			return Double.parseDouble(value);
		} catch (NumberFormatException ex) {
			return Double.POSITIVE_INFINITY;
		}
	}
	
	@Override
	public void onBackPressed() {
		boolean recordChanged = false;
		// Only an editable stored entry is checked for changes. Read-only screens and unchanged
		// records close straight away.
		if (editable && !rn.equals("-1"))
			recordChanged = checkRecordForChanges();
		
		// A new entry always asks before leaving, even if nothing was entered.
		if (rn.equals("-1") || recordChanged) {
			new AlertDialog.Builder(refrigerantTrackingActivity)
			.setIconAttribute(android.R.attr.alertDialogIcon) 
			.setTitle(R.string.Warning) 
			.setMessage(R.string.LeaveScreenWithoutSavingQuestion)
			.setPositiveButton(R.string.YesDiscard, new DialogInterface.OnClickListener() { 
				        public void onClick(DialogInterface dialog, int whichButton) {
				        	finish();
				        } 
				    })
			.setNeutralButton(R.string.YesButSave, new DialogInterface.OnClickListener() { 
		        public void onClick(DialogInterface dialog, int whichButton) {
		        	// The save path finishes the screen only when validation passes. Otherwise its
		        	// error dialog appears and the user stays on the form.
		        	saveRefrigerantTracking();
		        } 
		    })
			.setNegativeButton(R.string.NoStayOnScreen, null)
			.setCancelable(false) 
			.show();
		} else
			finish();
	}
}
