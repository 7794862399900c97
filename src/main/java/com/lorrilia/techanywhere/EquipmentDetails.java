/*
 * Shows one piece of equipment on a work order for viewing and editing, or a blank form for adding
 * one, and stores the result in the local SQLite table wo_equipment_list. onCreate reads the
 * intent extras and builds sixteen parallel row descriptions. It adjusts them from configs and the
 * custom-field tables, then hands them to AddEditAdapter to build the view; buildScreen then wires
 * the back, delete and date controls. Saving runs saveData, then checkUniqueSerialNumber, then
 * insertData or updateData, while replacing equipment runs on a worker thread that rewrites child
 * tables, copies the row under a new RN and queues upload messages. The shared hasClicked flag
 * suppresses repeat taps while a dialog or child activity is pending, and finalTypes tells
 * getStringValueForTag which widget class each row holds.
 */
package com.lorrilia.techanywhere;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrilia.helpers.CustomBarParams;
import com.lorrilia.helpers.XOi;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both add and edit mode live in this one activity; every mode decision tests currentEquipRn
 * against "0", the value onCreate assigns when no equip_rn extra is passed.
 */
public class EquipmentDetails extends BaseActivity
{
	/**
	 * currentEquipRn "0" means a new record throughout the class. newlySavedEquipRn keeps the
	 * timestamp RN of a record inserted before the additional-fields screen opens, so that
	 * screen's return path can still report it to the caller.
	 */
	private String currentEquipId, currentEquipRn, currentWOId, currentWOTechRn, currentWODateScheduled, siteName, newlySavedEquipRn;
	/**
	 * Set by most click handlers before opening a dialog or activity and cleared by the dialog
	 * buttons or onActivityResult, so a second tap during that window does nothing.
	 */
	private boolean hasClicked = false;
	private View mainView; //main content view for the activity
	/**
	 * Row captions. Entries 1, 2, 4 and 9 can be replaced in onCreate by labels from
	 * static_custom_field_list.
	 */
	final private String[] rowDisplayFields = {"Equip/Service Id","Name","Manufacturer","Yr Manufactured","Model","Serial Number","Installed","Startup","Size","UOM","Metrics Id","Under Contract","Warranty End","PM Agreement","PCR Table","Location"}; //fields used for display
	/**
	 * View tags, one per row. The index of a row in these parallel arrays is also the number used
	 * by configNonEditableEquipFields and configRequiredEquipmentDetails, so reordering rows
	 * changes what those configs mean.
	 */
	final private String[] rowIDs = {"equipment_id","equipment_name","manufacturer","manu_year","model","serial_number","installed_id","startupdate_id","size_id","unitOfMeasure_id","metrics_id","under_contract","warranty_end","pm_agreement","pcr","location"}; //view tags
	/**
	 * Widget kind per row in add mode. The array contents are not final: onCreate can switch rows
	 * 1, 2, 4 and 9 to spinner when custom-field choices exist.
	 */
	final private int[] rowAddTypes = {AddEditAdapter.edit,AddEditAdapter.edit,AddEditAdapter.edit,AddEditAdapter.edit,AddEditAdapter.edit,AddEditAdapter.edit,AddEditAdapter.button,AddEditAdapter.button,AddEditAdapter.edit,AddEditAdapter.edit,AddEditAdapter.spinner,AddEditAdapter.none,AddEditAdapter.none,AddEditAdapter.none,AddEditAdapter.spinner,AddEditAdapter.editarea};
	/**
	 * Widget kind per row in edit mode. onCreate rewrites entries to text or none for locked rows
	 * and to spinner for rows with custom-field choices.
	 */
	final private int[] rowEditTypes = {AddEditAdapter.text,AddEditAdapter.edit,AddEditAdapter.edit,AddEditAdapter.edit,AddEditAdapter.edit,AddEditAdapter.edit,AddEditAdapter.button,AddEditAdapter.button,AddEditAdapter.edit,AddEditAdapter.edit,AddEditAdapter.none,AddEditAdapter.text,AddEditAdapter.text,AddEditAdapter.text,AddEditAdapter.none,AddEditAdapter.editarea};
	/**
	 * Passed unchanged to AddEditAdapter, one entry per row in rowIDs order.
	 */
	final private int[] characterLimits = {15,40,40,4,50,40,0,0,0,10,0,0,0,0,0,300}; //character limit per field, matches rowIDs
	/**
	 * Assigned once in onCreate after all type changes, so it reflects what was actually built;
	 * getStringValueForTag and buildScreen cast widgets according to it.
	 */
	private int[] finalTypes; //points to rowAddTypes or rowEditTypes
	/**
	 * Parallel to the PCR spinner items: position 0 holds "0" for the blank choice, so the
	 * selected spinner position indexes straight into this array when saving.
	 */
	private String[] pcrRNs;
	/**
	 * checkSerial is cleared when the user accepts a duplicate serial number, so the re-run of
	 * saveData skips the duplicate check.
	 */
	private boolean checkSerial = true, stillProcessingXOi = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Extras are read without a null check, so the caller must always pass at least wo_id,
		// woTechRn, wo_date and siteName.
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		currentWOId = extras.getString("wo_id");
		// A missing equip_id becomes "" (title "New Equip/Service") and a missing equip_rn becomes
		// "0" (add mode).
		currentEquipId = extras.containsKey("equip_id") ? extras.getString("equip_id")  : "";
		currentEquipRn = extras.containsKey("equip_rn") ? extras.getString("equip_rn")  : "0";
		currentWOTechRn = extras.getString("woTechRn");
		currentWODateScheduled = extras.getString("wo_date");
		this.siteName = extras.getString("siteName");
		
		// The custom action bar is set up only for existing equipment.
		if(currentEquipId.trim().equals(""))
			this.setTitle("New Equip/Service");
		else
		{
			this.setTitle("Equip/Service Details\n" +currentEquipId);
			TechAnywhereDroid.setupCustomActionBarForActivity(this, currentWOId, new CustomBarParams(XOi.isDeeplinkIntegrationOn(),null));
		} //end else
			
		// Default text for each row, one entry per row; the custom-field defaults below overwrite
		// entries 1, 2, 4 and 9.
		String[] rowFillText = {"","","","","","","","","","","","","","","","",}; //This has to be the same size as rowADDTypes.length!
		String[] pcrIds = null;
		ArrayList<Object> rowFillObjects = new ArrayList<Object>();
		
		// Builds the add-mode fill objects: placeholder captions for the two date buttons (6, 7),
		// string arrays for the metrics (10) and PCR (14) spinners, and "" for every other row.
		for(int i=0;i < rowAddTypes.length; i++)
		{
			if (i==6)
			{
				rowFillObjects.add("Select Installed Date");
			}
			else if (i==7)
			{
				rowFillObjects.add("Select Startup Date");
			}
			else if (i==10)
			{
				SQLiteDatabase db = TechAnywhereDroid.getDatabase(this);
				Cursor cursor = db.rawQuery("SELECT DISTINCT MetricsId FROM static_metrics_list", null);
				// One slot larger than the row count so a blank first choice can sit at position
				// 0; for example, three distinct metrics give {"", m1, m2, m3}.
				String[] metricsIdList = new String[cursor.getCount() + 1];
				metricsIdList[0] = "";
				
				if(cursor.moveToFirst())
				{
					int pos = 1;
					while(!cursor.isAfterLast())
					{
						metricsIdList[pos] = cursor.getString(0);
						pos++;
						cursor.moveToNext();
					} //end while
				} //end if
				cursor.close();
				rowFillObjects.add(metricsIdList);
			}
			else if (i==14)
			{
				//pcr table
				SQLiteDatabase db = TechAnywhereDroid.getDatabase(this);
				Cursor cursor = db.rawQuery("SELECT pcr_rn, pcr_id FROM static_pcr_list",null);
				// pcrRNs and pcrIds are filled in step so the spinner position chosen from pcrIds
				// maps to the same position in pcrRNs.
				pcrRNs = new String[cursor.getCount() + 1];
				pcrIds = new String[cursor.getCount() + 1];
				int pos = 0;
				
				// Position 0 is the "no table" entry; saveData treats a selected position of 0 as
				// no PCR table chosen.
				pcrRNs[pos] = "0";
				pcrIds[pos] = "";
				pos++;
				if(cursor.moveToFirst())
				{
					while(!cursor.isAfterLast())
					{
						pcrRNs[pos] = cursor.getString(0);
						pcrIds[pos] = cursor.getString(1);
						pos++;
						cursor.moveToNext();
					} //end while
				} //end if
				cursor.close();
				// Only the display ids go to the spinner; the RNs stay in pcrRNs for insertData.
				rowFillObjects.add(pcrIds);
			} //end else
			else
			{
				rowFillObjects.add("");
			} //end else
		} //end for

		SQLiteDatabase db = TechAnywhereDroid.getDatabase(this);

		// A DenyEditFlag of "y" for this equipment on this work order locks every row in edit mode
		// and hides the replace button.
		Cursor equipmentDenyFlagCursor = db.rawQuery("SELECT DenyEditFlag FROM wo_equipment_list WHERE [Equipment Id] = ? AND [Work Order Id] = ?", new String[]{currentEquipId, currentWOId});
		boolean denyEdit = false;
		// getString can return null for an empty column, so the null test must come before equals.
		if(equipmentDenyFlagCursor.moveToFirst() && equipmentDenyFlagCursor.getString(0) != null && equipmentDenyFlagCursor.getString(0).equals("y")) denyEdit = true;
		equipmentDenyFlagCursor.close();

		ArrayList<Object> rowFillObjects2 = new ArrayList<Object>();
		// Existing equipment is shown from the stored row; getData returns its values in row
		// order, so rowFillObjects2 lines up with rowIDs.
		if(!currentEquipRn.equals("0"))
			rowFillObjects2 = getData();

		String nonEditableEquipFields = "";
		try
		{
			// A missing config key leaves the string empty, which means no rows are locked.
			nonEditableEquipFields = TechAnywhereDroid.configs.getString("configNonEditableEquipFields");
		} catch (JSONException e) {e.printStackTrace();}

		ArrayList<Integer> nonEditableFieldsList = new ArrayList<Integer>();
		// Used only to stop custom-field labels and choices from applying to locked rows. "*" or a
		// denied edit locks all sixteen indices; otherwise the config is a comma list such as
		// "1,4", giving [1, 4]. A bad entry logs and keeps the indices added before it.
		if(!currentEquipRn.equals("0") && (!nonEditableEquipFields.equals("") || denyEdit))  {
			try	{
				String[] nonEditableFields;
				if(nonEditableEquipFields.equals("*") || denyEdit) {
					for(int k=0; k<rowEditTypes.length; k++)
						nonEditableFieldsList.add(k);
				}
				else {
					nonEditableFields = nonEditableEquipFields.split(",");
					for(int i = 0; i < nonEditableFields.length; i++)
						nonEditableFieldsList.add(Integer.parseInt(nonEditableFields[i]));
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				Log.d("TA: Errors","Error occurred while trying to set noneditable columns.");
			} //end catch
		} //end if

		Cursor equipmentCursor = null;
		String barcodeData = "";
		if(!currentEquipRn.equals("0"))
		{
			// Same columns as getData plus BarCodeId at position 16. The cursor stays open until
			// the end of onCreate because the edit-mode override branches read columns 1, 2, 4 and
			// 9 from it.
			equipmentCursor = db.rawQuery("SELECT [Equipment Id], [Equipment Name], Manufacturer, ManufacturerYear, Model, [Serial Number], Installed, StartupDate, Size, UnitofMeasure, '' AS Metrics, UnderContract, [Warranty Expires], [PM Agreement Type], '' AS PCR, LocationAtSite, BarCodeId FROM wo_equipment_list WHERE [Work Order Id] = ? AND RN = ?", new String[]{currentWOId, currentEquipRn});
			equipmentCursor.moveToFirst();
			// The barcode is not part of the sixteen adapter rows; it goes into the separate
			// barcode row added after the view is built.
			barcodeData = equipmentCursor.getString(16);
		}
		
		// Definitions for the four custom fields tied to rows 1, 2, 4 and 9: column 0 is the field
		// key, column 1 a replacement caption and column 2 a default value.
		Cursor customFieldListCursor = db.rawQuery("SELECT * FROM static_custom_field_list WHERE Field IN ('clntsteeqpmnt.nme', 'clntsteeqpmnt.mnfctrr', 'clntsteeqpmnt.mnfctrr-mdl', 'clntsteeqpmnt.eqpmnt-sze-unt-msre')", null);
		// Choice lists for the same four keys: column 0 is the key, column 1 one allowed value.
		Cursor customFieldValueListCursor = db.rawQuery("SELECT * FROM static_custom_field_value_list WHERE Field IN ('clntsteeqpmnt.nme', 'clntsteeqpmnt.mnfctrr', 'clntsteeqpmnt.mnfctrr-mdl', 'clntsteeqpmnt.eqpmnt-sze-unt-msre')", null);
		
		String nameRequiredAndOverrideSet = null, manufacturerRequiredAndOverrideSet = null, modelNumberRequiredAndOverrideSet = null, sizeRequiredAndOverrideSet = null;
		ArrayList<String> names2 = new ArrayList<String>(), manufacturers2 = new ArrayList<String>(), models2 = new ArrayList<String>(), sizes2 = new ArrayList<String>();
		
		// For each matching key whose row is not locked, a non-blank caption replaces the row
		// caption and column 2 is kept. A non-null value later turns on the spinner logic for that
		// row.
		if (customFieldListCursor.moveToFirst()) {
			while (!customFieldListCursor.isAfterLast()) {
				if(customFieldListCursor.getString(0).equals("clntsteeqpmnt.nme") && !nonEditableFieldsList.contains(1)) {
					if(!customFieldListCursor.getString(1).trim().equals("")) rowDisplayFields[1] = customFieldListCursor.getString(1);
					nameRequiredAndOverrideSet = customFieldListCursor.getString(2);
				}
				else if(customFieldListCursor.getString(0).equals("clntsteeqpmnt.mnfctrr") && !nonEditableFieldsList.contains(2)) {
					if(!customFieldListCursor.getString(1).trim().equals("")) rowDisplayFields[2] = customFieldListCursor.getString(1);
					manufacturerRequiredAndOverrideSet = customFieldListCursor.getString(2);
				}
				else if(customFieldListCursor.getString(0).equals("clntsteeqpmnt.mnfctrr-mdl") && !nonEditableFieldsList.contains(4)) {
					if(!customFieldListCursor.getString(1).trim().equals("")) rowDisplayFields[4] = customFieldListCursor.getString(1);
					modelNumberRequiredAndOverrideSet = customFieldListCursor.getString(2);
				}
				else if(customFieldListCursor.getString(0).equals("clntsteeqpmnt.eqpmnt-sze-unt-msre") && !nonEditableFieldsList.contains(9)) {
					if(!customFieldListCursor.getString(1).trim().equals("")) rowDisplayFields[9] = customFieldListCursor.getString(1);
					sizeRequiredAndOverrideSet = customFieldListCursor.getString(2);
				}				
				customFieldListCursor.moveToNext();
			}
		}

		// Collects the allowed values per row; rows that are locked get no choices.
		if (customFieldValueListCursor.moveToFirst()) {
			while (!customFieldValueListCursor.isAfterLast()) {
				if(customFieldValueListCursor.getString(0).equals("clntsteeqpmnt.nme") && !nonEditableFieldsList.contains(1)) {
					names2.add(customFieldValueListCursor.getString(1));
				}
				else if(customFieldValueListCursor.getString(0).equals("clntsteeqpmnt.mnfctrr") && !nonEditableFieldsList.contains(2)) {
					manufacturers2.add(customFieldValueListCursor.getString(1));
				}
				else if(customFieldValueListCursor.getString(0).equals("clntsteeqpmnt.mnfctrr-mdl") && !nonEditableFieldsList.contains(4)) {
					models2.add(customFieldValueListCursor.getString(1));
				}
				else if(customFieldValueListCursor.getString(0).equals("clntsteeqpmnt.eqpmnt-sze-unt-msre") && !nonEditableFieldsList.contains(9)) {
					sizes2.add(customFieldValueListCursor.getString(1));
				}				
				customFieldValueListCursor.moveToNext();
			}
		}
		
		// In add mode the default becomes the initial text and is put first in the choices if
		// absent, and the row becomes a spinner when there are several choices or a single
		// non-blank one. For example, a blank default and no stored choices give [""], so the row
		// stays a text box. In edit mode the stored value is put first and the row becomes a
		// spinner only with more than one choice.
		if(nameRequiredAndOverrideSet != null) {
			if(currentEquipRn.equals("0")) {
				rowFillText[1] = nameRequiredAndOverrideSet;
				if(!names2.contains(rowFillText[1])) names2.add(0, rowFillText[1]);
				if(names2.size() > 1 || ! names2.get(0).trim().equals("")) {
					rowAddTypes[1] = AddEditAdapter.spinner;
					rowFillObjects.set(1, names2.toArray(new String[]{}));
				}
			}
			else {
				if(!names2.contains(equipmentCursor.getString(1))) names2.add(0, equipmentCursor.getString(1));
				rowFillText[1] = equipmentCursor.getString(1);
				if(names2.size() > 1) {
					rowEditTypes[1] = AddEditAdapter.spinner;
					rowFillObjects2.set(1, names2.toArray(new String[]{}));
				}
			}
		}
		
		// Same rules as the name row, applied to row 2 with the stored value from cursor column 2.
		if(manufacturerRequiredAndOverrideSet != null) {
			if(currentEquipRn.equals("0")) {
				rowFillText[2] = manufacturerRequiredAndOverrideSet;
				if(!manufacturers2.contains(rowFillText[2])) manufacturers2.add(0, rowFillText[2]);
				if(manufacturers2.size()  > 1 || ! manufacturers2.get(0).trim().equals("")) {
					rowAddTypes[2] = AddEditAdapter.spinner;
					rowFillObjects.set(2, manufacturers2.toArray(new String[]{}));
				}
			}
			else {
				if(!manufacturers2.contains(equipmentCursor.getString(2))) manufacturers2.add(0, equipmentCursor.getString(2));
				rowFillText[2] = equipmentCursor.getString(2);
				if(manufacturers2.size() > 1) {
					rowEditTypes[2] = AddEditAdapter.spinner;
					rowFillObjects2.set(2, manufacturers2.toArray(new String[]{}));
				}
			}
		}

		// Same rules as the name row, applied to row 4 with the stored value from cursor column 4.
		if(modelNumberRequiredAndOverrideSet != null) {
			if(currentEquipRn.equals("0")) {
				rowFillText[4] = modelNumberRequiredAndOverrideSet;
				if(!models2.contains(rowFillText[4])) models2.add(0, rowFillText[4]);
				if(models2.size()  > 1 || ! models2.get(0).trim().equals("")) {
					rowAddTypes[4] = AddEditAdapter.spinner;
					rowFillObjects.set(4, models2.toArray(new String[]{}));
				}
			}
			else {
				if(!models2.contains(equipmentCursor.getString(4))) models2.add(0, equipmentCursor.getString(4));
				rowFillText[4] = equipmentCursor.getString(4);
				if(models2.size() > 1) {
					rowEditTypes[4] = AddEditAdapter.spinner;
					rowFillObjects2.set(4, models2.toArray(new String[]{}));
				}
			}
		}
		
		// Same rules as the name row, applied to row 9 with the stored value from cursor column 9.
		if(sizeRequiredAndOverrideSet != null) {
			if(currentEquipRn.equals("0")) {
				rowFillText[9] = sizeRequiredAndOverrideSet;
				if(!sizes2.contains(rowFillText[9])) sizes2.add(0, rowFillText[9]);
				if(sizes2.size() > 1 || ! sizes2.get(0).trim().equals("")) {
					rowAddTypes[9] = AddEditAdapter.spinner;
					rowFillObjects.set(9, sizes2.toArray(new String[]{}));
				}
			}
			else {
				if(!sizes2.contains(equipmentCursor.getString(9))) sizes2.add(0, equipmentCursor.getString(9));
				rowFillText[9] = equipmentCursor.getString(9);
				if(sizes2.size() > 1) {
					rowEditTypes[9] = AddEditAdapter.spinner;
					rowFillObjects2.set(9, sizes2.toArray(new String[]{}));
				}
			}
		}

		customFieldListCursor.close();
		customFieldValueListCursor.close();

		TableLayout mainLayout;
		// Add mode: the adapter builds the table, the barcode row is inserted at position 12 of
		// the body table, the location layout is appended, and buttons that need a saved record
		// are hidden.
		if(currentEquipRn.equals("0")) {
			//new equipment
			AddEditAdapter adapter = new AddEditAdapter(rowDisplayFields, rowIDs, rowAddTypes, rowFillObjects, rowFillText, AddEditAdapter.addMode, characterLimits);
			mainView = adapter.buildView(EquipmentDetails.this);
			mainLayout = mainView.findViewWithTag("addEditAdapterBodyTable");
			TableRow tableRow = (TableRow) this.getLayoutInflater().inflate(R.layout.barcode_tablerow, null);
			mainLayout.addView(tableRow, 12);

			getLayoutInflater().inflate(R.layout.locationatsite, mainLayout);
			this.setContentView(mainView);

			//hide buttons that only apply to existing equipment
			(findViewById(R.id.historyText)).setVisibility(View.GONE);
			(findViewById(R.id.btnReplaceEquipment)).setVisibility(View.GONE);
			(findViewById(R.id.historyButton)).setVisibility(View.GONE);
			(findViewById(R.id.btnComponent)).setVisibility(View.GONE);
			(findViewById(R.id.btnMetricHistory)).setVisibility(View.GONE);
			(findViewById(R.id.btnXOiAssetHistory)).setVisibility(View.GONE);
			(findViewById(R.id.btnXOiHistory)).setVisibility(View.GONE);

			// Assigned after the spinner switches above, so reads and casts later follow the built
			// widgets.
			finalTypes = rowAddTypes;
		}
		else {
			boolean lockBarcode = false;
			// Edit-mode locking. "*" or a denied edit builds {"16","0",...,"15"}: with 16 rows the
			// array has 17 slots, and the loop writes "i" into slot i+1 for i from 0 to 15. A
			// config such as "2,16" makes row 2 read-only text and locks the barcode.
			if(!nonEditableEquipFields.equals("") || denyEdit)  {
				try	{
					String[] nonEditableFields;
					int i, index;
					if(nonEditableEquipFields.equals("*") || denyEdit) {
						nonEditableFields = new String[rowEditTypes.length + 1];
						nonEditableFields[0] = "16";
						for(i = 0, index = 0; i < nonEditableFields.length-1; index = ++i)
							nonEditableFields[index + 1] = ""+ i;
					}
					else
						nonEditableFields = nonEditableEquipFields.split(",");
					
					for(i = 0; i < nonEditableFields.length; i++)
					{
						index = Integer.parseInt(nonEditableFields[i]);
						// Index 16 has no adapter row; it stands for the barcode field, which is
						// handled after the view is built.
						if(index == 10 || index == 14) rowEditTypes[index] = AddEditAdapter.none; //hide metrics and pcr
						else if(index == 16) lockBarcode = true;
						else rowEditTypes[index] = AddEditAdapter.text; //sets the field to the textview
					} //end for				
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					Log.d("TA: Errors","Error occurred while trying to set noneditable columns.");
				} //end catch
			} //end if

			//set up the new view for the existing equipment
			AddEditAdapter adapter = new AddEditAdapter(rowDisplayFields, rowIDs, rowEditTypes, rowFillObjects2, rowFillText, AddEditAdapter.editMode, characterLimits);
			mainView = adapter.buildView(EquipmentDetails.this);
			mainLayout = mainView.findViewWithTag("addEditAdapterBodyTable");
			TableRow tableRow = (TableRow) this.getLayoutInflater().inflate(R.layout.barcode_tablerow, null);
			// In edit mode the barcode row goes in at position 13 of the body table.
			mainLayout.addView(tableRow, 13);
			// A locked barcode stays visible but is disabled, and its scan button is hidden so no
			// scan result can overwrite it.
			if(lockBarcode)
			{
				EditText barcodeField = mainView.findViewById(R.id.barcodeField);
				barcodeField.setEnabled(false);
				barcodeField.setSingleLine(false);
				barcodeField.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
				mainView.findViewById(R.id.barcodeButton).setVisibility(View.GONE);
			}
			getLayoutInflater().inflate(R.layout.locationatsite, mainLayout);
			this.setContentView(mainView);
			// Edit mode reads values by rowEditTypes from here on.
			finalTypes = rowEditTypes;
			
			boolean configEnableReplaceEquipment = false;
			try
			{
				configEnableReplaceEquipment = TechAnywhereDroid.configs.getBoolean("configEnableReplaceEquipment");
			} catch (JSONException e) {e.printStackTrace();}
			
			Button btnReplaceEquipment = (Button) findViewById(R.id.btnReplaceEquipment);
			// Replace is offered only when the config enables it and the record is not
			// edit-denied; otherwise the button is hidden.
			if(configEnableReplaceEquipment && !denyEdit) {
				btnReplaceEquipment.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						
						if(!hasClicked) {
							// RNs created on the device are yyMMddHHmmssS timestamps of at least
							// 13 characters, so a length above 10 marks a locally created record,
							// which this path refuses to replace.
							if(currentEquipRn.length() > 10) {
								new AlertDialog.Builder(EquipmentDetails.this)
								.setIconAttribute(android.R.attr.alertDialogIcon)
								.setTitle("Error")
								.setMessage("This piece of equipment was created by TechAnywhere and cannot be replaced until it is updated with the back office information.")
								.setNeutralButton("OK", null)
								.setCancelable(false).show();
							}
							else{
								new AlertDialog.Builder(EquipmentDetails.this)
								.setIconAttribute(android.R.attr.alertDialogIcon)
								.setTitle("Please Confirm")
								.setMessage("Are you sure that you want to replace this equipment? Any unsubmitted charges against the old equipment, including other work orders, will be submitted at this time.")
								.setPositiveButton("YES", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// The database and upload work runs on a plain thread
										// behind a progress dialog; every UI change from that
										// thread goes through runOnUiThread.
										final ProgressDialog replaceDialog = ProgressDialog.show(EquipmentDetails.this,"Please Wait","Submitting replaced equipment data...");
										Thread thread = new Thread() {
											public void run() {
												try
												{
													Calendar c = Calendar.getInstance();
													SimpleDateFormat ymd_df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
													// Today's date in yyyy-MM-dd form, passed to the
													// work-performed query and written into the copied
													// row.
													String todaysDate = ymd_df.format(c.getTime());
													
													SQLiteDatabase db = TechAnywhereDroid.getDatabase(EquipmentDetails.this);
													String siteId = "";
													String wQuery = "SELECT SiteId FROM wo_list WHERE [Work Order Id] = ?";
													String[] wArgs = {currentWOId};
													Cursor wCursor = db.rawQuery(wQuery, wArgs);
													// If the work order has no row in wo_list, siteId
													// stays "" and the site-scoped statements match with
													// an empty site.
													if(wCursor.moveToFirst()) siteId = wCursor.getString(0);
													wCursor.close();
													// The same three arguments are bound to all six
													// statements, so each of them must take equipment
													// id, equipment id, site id in that order.
													String[] args = {currentEquipId, currentEquipId, siteId};
													String query2 = Query.updateSignedOffEquipmentChildTable("wo_labor_list");
													String query3 = Query.updateSignedOffEquipmentChildTable("wo_material_list");
													String query4 = Query.updateSignedOffEquipmentChildTable("wo_other_list");
													String query5 = Query.updateSignedOffEquipmentChildTable("wo_flat_rate_list");
													String query10 = Query.updateReplacedEquipmentSignedOffWorkPerformed(todaysDate);
													String allWOsCleanerQuery = "UPDATE wo_equipment_list SET [Work Performed] = '' WHERE [Equipment Id] = ? AND [Work Order Id] IN (SELECT DISTINCT wo_list.[Work Order Id] FROM wo_equipment_list JOIN wo_list ON wo_equipment_list.[Work Order Id] = wo_list.[Work Order Id] WHERE [Equipment Id] = ? AND SiteId = ?)";
													
													// The six child-table and work-performed updates
													// commit together. On any failure they roll back and
													// the thread returns before any message or copy is
													// made; the outer finally still closes the progress
													// dialog.
													db.beginTransaction();
													try
													{
														db.execSQL(query2, args);
														db.execSQL(query3, args);
														db.execSQL(query4, args);
														db.execSQL(query5, args);
														db.execSQL(query10, args);
														db.execSQL(allWOsCleanerQuery, args);
														db.setTransactionSuccessful();
													} catch (Exception e){e.printStackTrace();
														return;
													} finally {
														db.endTransaction();
													}
													
													// Builds message type 11 with the replaced
													// equipment's id and site, then clears those
													// variables so later builds on this builder do not
													// carry them.
													MessageBuilder mb = new MessageBuilder();
													mb.setReplacedEquipmentVariables(currentEquipId, siteId);
													mb.build(11, EquipmentDetails.this);
													mb.setReplacedEquipmentVariables(null,null);

													// The new RN comes from the same Calendar instant as
													// todaysDate, in the yyMMddHHmmssS form that locally
													// created RNs use.
													String timestamp = new SimpleDateFormat("yyMMddHHmmssS", Locale.getDefault()).format(c.getTime());
													// One slot per placeholder in the INSERT below; each
													// slot is filled by the cursor column with the same
													// index.
													String[] row = new String[45];
													Cursor cursor = db.rawQuery("SELECT * FROM wo_equipment_list WHERE RN = ?",new String[]{currentEquipRn});
													
													// The renames and their copies commit together, so no row is left renamed
													// and inactive without its copy.
													db.beginTransaction();
													try
													{
													if(cursor.moveToFirst())
													{
														while(!cursor.isAfterLast())
														{
															for(int i = 0; i < cursor.getColumnCount(); i++) //copy of the old equipment with a new RN
															{
																// Builds the copy column by column: the listed
																// columns are copied as is, column 6 is blanked,
																// column 9 (the RN) becomes the new timestamp,
																// column 11 is "n" when column 7 (the work order id)
																// is this order and "y" otherwise, column 26 gets
																// today's date, column 43 keeps the old RN, and
																// every other column is blank.
																if(i==0 || i==7 || i==8 || i==12 || i==13 || i==15 || i==16 || i==17 || i==20 || i==21 || i==22 || i==37 || i==38 || i==39 || i==40 || i==42)
																	row[i] = cursor.getString(i);
																else if(i==6)
																	row[i] = "";
																else if(i==9)
																	row[i] = timestamp;
																else if(i==11)
																{
																	if(cursor.getString(7).equals(currentWOId))
																		row[i] = "n";
																	else
																		row[i] = "y";
																}
																else if(i==26)
																	row[i] = todaysDate;
																else if(i==43)
																	row[i] = cursor.getString(9);
																else
																	row[i] = "";	
															} //end for
															// Renames the old row by appending "-R" plus a count
															// of earlier "-R" rows on that order. With id AC1,
															// the first replace gives "AC1-R" (count 0 → ''),
															// and a later one with one "-R" row present gives
															// "AC1-R2". It also marks the row inactive and
															// transmitted. This must run before the INSERT, or
															// the copy sharing the original id would be renamed
															// too.
															String idWOEqRNReplace = "UPDATE wo_equipment_list SET [Equipment Id] = [Equipment Id] || '-R' || (SELECT CASE WHEN COUNT(*) = 0 THEN '' ELSE COUNT(*)+1 END FROM wo_equipment_list WHERE [Work Order Id] = ? AND [Equipment Id] LIKE ? || '-R%'), Inactive = 'Y', Transmitted = 'y' WHERE [Work Order Id] = ? AND [Equipment Id] = ?";
															db.execSQL(idWOEqRNReplace, new String[]{cursor.getString(7),currentEquipId,cursor.getString(7),currentEquipId});
															db.execSQL("INSERT INTO wo_equipment_list VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",row);
															cursor.moveToNext();
														} //end while
													} //end if
													db.setTransactionSuccessful();
													} finally {
														db.endTransaction();
													}
																
													cursor.close();
													// Message type 1 is built only for the new copy's RN
													// in wo_equipment_list.
													ArrayList<String> rnValueList = new ArrayList<String>();
													rnValueList.add(timestamp);
													ArrayList<ArrayList<String>> rnValueDoubleList = new ArrayList<ArrayList<String>>();
													rnValueDoubleList.add(rnValueList);
													mb.build(1, EquipmentDetails.this,new String[]{"wo_equipment_list"},rnValueDoubleList);

													dbxchangeRequests dbxChange = new dbxchangeRequests(EquipmentDetails.this);
													// Processes the queued type 11 and type 1 messages
													// in that order.
													dbxChange.processMessagesTables(new int[]{11,1}); //upload request

													// The caller receives the new RN together with the
													// unchanged equipment id and tech RN under
													// REPLACE_EQUIPMENT_BACK_REQUEST_CODE.
													hasClicked = false;
													Bundle returnBundle = new Bundle();
													returnBundle.putString("equip_rn", timestamp);
													returnBundle.putString("equip_id", currentEquipId);
													returnBundle.putString("woTechRn", currentWOTechRn);
													setResult(Equipment.REPLACE_EQUIPMENT_BACK_REQUEST_CODE, new Intent().putExtras(returnBundle));
													finish();
												}
												catch (Exception e) { e.printStackTrace();
													// Any exception outside the first transaction lands
													// here; the dialog must be built on the UI thread
													// because this code runs on the worker thread.
													EquipmentDetails.this.runOnUiThread(new Runnable() {
														public void run()
														{
															new AlertDialog.Builder(EquipmentDetails.this)
															.setIconAttribute(android.R.attr.alertDialogIcon)
															.setTitle("Error")
															.setMessage("The equipment could not be replaced.")
															.setNeutralButton("OK", null)
															.setCancelable(false).show();
														}
													});
												}
												finally
												{
													// Runs on every exit, including the early return
													// above, so the progress dialog is never left
													// showing.
													EquipmentDetails.this.runOnUiThread(new Runnable() {
														public void run() 
														{ 
															replaceDialog.cancel(); 
														}
													});
													
												} //end 
											}
										};
										thread.start();
									}
								})
								.setNegativeButton("NO", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// Declining releases the tap guard so the button works
										// again.
										hasClicked = false;
									}
								})
								.setCancelable(false).show();
							} //end else
						} //end if
					}
				});
			}
			else
				btnReplaceEquipment.setVisibility(View.GONE);

			Button btnHistory = (Button) findViewById(R.id.historyButton);
			boolean configHideOverheadHistory = false;
			try
			{
				configHideOverheadHistory = TechAnywhereDroid.configs.getBoolean("configHideOverheadHistory");
			} catch (JSONException e) {e.printStackTrace();}
			
			// History is hidden only when the config asks for it and the work order is an overhead
			// one.
			if(configHideOverheadHistory && TechAnywhereDroid.isWorkOrderOverhead(EquipmentDetails.this, currentWOId))	{
				btnHistory.setVisibility(View.GONE);
			}
			else{
				btnHistory.setOnClickListener(new OnClickListener() { //history
					public void onClick(View v) {
						if(!hasClicked) {
							hasClicked = true;
							// With no cached password, Login opens first under request 5005, and
							// onActivityResult shows the filter dialog when it returns result 1.
							if(TechAnywhereDroid.TechnicianPassword == null)
							{
								Intent intent = new Intent(EquipmentDetails.this, Login.class);
								startActivityForResult(intent, 5005);
							} //end if
							else
								buildFilterDialog();
						} //end if
						// Reset right after the handler runs, so the guard only spans this one
						// call; the filter dialog's dismiss listener resets it again.
						hasClicked = false;
					} //end onClick
				});
			}

			Button btnComponent = (Button) findViewById(R.id.btnComponent);
			btnComponent.setOnClickListener(new OnClickListener() { //component
				public void onClick(View v) {
					if(!hasClicked) {
						Intent intent = new Intent(EquipmentDetails.this, EquipmentComponents.class);
						Bundle b = new Bundle();
						b.putString("equip_id", currentEquipId);
						b.putString("wo_id", currentWOId);
						intent.putExtras(b);
						// Request code 0 has no branch in onActivityResult, so only a home result
						// coming back from this child has an effect.
						startActivityForResult(intent, 0);
						hasClicked = false;
					}
				}
			});

			Button btnMetricHistory = (Button) findViewById(R.id.btnMetricHistory);
			btnMetricHistory.setOnClickListener(new OnClickListener() { //metric history
				public void onClick(View v) {
					if(!hasClicked) {
						Intent intent = new Intent(EquipmentDetails.this, MetricHistory.class);
						Bundle b = new Bundle();
						b.putString("equip_id", currentEquipId);
						b.putString("wo_id", currentWOId);
						intent.putExtras(b);
						// Request code 0 has no branch in onActivityResult, so only a home result
						// coming back from this child has an effect.
						startActivityForResult(intent, 0);
						hasClicked = false;
					}
				}
			});
			// The barcode loaded from column 16 is shown in the separate barcode row.
			EditText barcodeField = mainView.findViewById(R.id.barcodeField);
			barcodeField.setText(barcodeData);

			//Setup XOi Buttons
			Button dropButton = (Button) findViewById(R.id.btnXOiHistory);
			Button dropButtonAssetHistory = (Button) findViewById(R.id.btnXOiAssetHistory);

			// The knowledge search sends the manufacturer (row 2) and model (row 4), and asset
			// history sends the serial number (row 5). A blank model or serial first shows a
			// warning, but OK still runs the search.
			if(XOi.isDeeplinkIntegrationOn()) {
				dropButton.setVisibility(View.VISIBLE);
				dropButton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						final String equipmentManufacturer = getStringValueForTag(2);
						final String equipmentModel = getStringValueForTag(4);
						if (equipmentModel.equals("")) {
							new AlertDialog.Builder(EquipmentDetails.this).setIconAttribute(android.R.attr.alertDialogIcon)
									.setTitle(R.string.Warning)
									.setMessage(R.string.KnowledgebaseWarning)
									.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											launchKnowledge(equipmentManufacturer, equipmentModel);
										}
									})
									.setNegativeButton(R.string.CANCEL, null).setCancelable(false).show();
						}
						else {
							launchKnowledge(equipmentManufacturer, equipmentModel);
						}
					}
				});
				dropButtonAssetHistory.setVisibility(View.VISIBLE);
				dropButtonAssetHistory.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						final String serialNumber = getStringValueForTag(5);
						if (serialNumber.equals("")) {
							new AlertDialog.Builder(EquipmentDetails.this).setIconAttribute(android.R.attr.alertDialogIcon)
									.setTitle(R.string.Warning)
									.setMessage(R.string.AssetHistoryWarning)
									.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											launchAssetHistory(serialNumber);
										}
									})
									.setNegativeButton(R.string.CANCEL, null).setCancelable(false).show();
						} else {
							launchAssetHistory(serialNumber);
						}
					}
				});
			}
			else
			{
				dropButton.setVisibility(View.GONE);
				dropButtonAssetHistory.setVisibility(View.GONE);
			}
		} //end else

		// A missing key is ignored silently and leaves the button hidden.
		boolean configEnableEquipUserFields = false;
		try
		{
			configEnableEquipUserFields = TechAnywhereDroid.configs.getBoolean("configEnableEquipUserFields");
		} catch (JSONException e) {}
		Button btnAdditionalEquipFields = (Button) findViewById(R.id.btnAdditionalEquipFields);
		if(configEnableEquipUserFields) {
			btnAdditionalEquipFields.setOnClickListener(new OnClickListener() {
				public void onClick(View v)
				{						
					if(!hasClicked) {
						hasClicked = true;

						// The extra fields need a saved record, so add mode first runs
						// saveData(false); on success insertData goes on to
						// startAdditionalFieldActivityLogin instead of closing.
						if(currentEquipRn.equals("0")) {
							new AlertDialog.Builder(EquipmentDetails.this)
							.setIconAttribute(android.R.attr.alertDialogIcon)
							.setTitle("Please Confirm")
							.setMessage("In order to edit additional equipment fields, the equipment record must be saved first. Would you like to create the new equipment now?")
							.setPositiveButton("YES", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									saveData(false);
								}
							})
							.setNegativeButton("NO", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									hasClicked = false;
								}
							})
							.setCancelable(false).show();
						}
						else{
							startAdditionalFieldActivityLogin();
						} //end Else
					} //end if
				} //end onClick
			});
		} //end if
		else
			btnAdditionalEquipFields.setVisibility(View.GONE);
		
		
		// The config picks the in-app BarcodeActivity or an IntentIntegrator scan;
		// onActivityResult handles both results.
		ImageButton barcodeButton = mainView.findViewById(R.id.barcodeButton);
		barcodeButton.setOnClickListener(new OnClickListener() { public void onClick(View v) {
			boolean configAlwaysUseLorriLiaBarCodeScanner = false;
			try
			{
				configAlwaysUseLorriLiaBarCodeScanner = TechAnywhereDroid.configs.getBoolean("configAlwaysUseLorriLiaBarCodeScanner");
			}catch (JSONException e){e.printStackTrace();}

			if (configAlwaysUseLorriLiaBarCodeScanner)
			{
					Intent intent = new Intent(EquipmentDetails.this, BarcodeActivity.class);
					startActivityForResult(intent, TechAnywhereDroid.LORRILIA_BAR_CODE_REQUEST_CODE);
			}
			else

			{
				IntentIntegrator integrator = new IntentIntegrator(EquipmentDetails.this);
				integrator.initiateScan();
			}
		}});
		// Runs after setContentView so the buttons it looks up exist; the equipment cursor is
		// closed last because the override blocks above read from it.
		buildScreen();
		if(equipmentCursor != null) equipmentCursor.close();
	}

	/**
	 * For manufacturer "M1" and model "X1" the payload is
	 * {"search":"X1","exactMatchFilters":{"makes":["M1"]}}. The makes filter is added only for a
	 * non-blank manufacturer, and errors are only printed.
	 */
	private void launchKnowledge(String manu, String model){
		try {
			JSONArray jsonArray = new JSONArray();
			jsonArray.put(manu);

			JSONObject manuObj = new JSONObject();
			manuObj.put("makes", jsonArray);

		JSONObject jsonData = new JSONObject();
			jsonData.put("search", model);
			if (!manu.equals("")) {
				jsonData.put("exactMatchFilters", manuObj);
			}

			XOi.doVisionKnowledgebaseSearch(this, jsonData);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Wraps the single serial number in a list because the search call takes a list.
	 */
	private void launchAssetHistory(String serialNumber){
			ArrayList<String> serialNumList = new ArrayList<>();
			serialNumList.add(serialNumber);
			XOi.doSearch(this, serialNumList);
	}

	private void buildScreen()
	{
		// The back button saves rather than just closing; saveData(true) finishes the activity
		// only after a successful save.
		Button btnBack = (Button) mainView.findViewWithTag("btnLeft");
		btnBack.setOnClickListener(new OnClickListener() { public void onClick(View v) { 
			if(!hasClicked) {
				hasClicked = true;
				saveData(true);
			}
		}});
		// Existing records only: the under_contract view is made focusable in touch mode so
		// requestFocus can move focus onto it. The delete button is wired here as well.
		if(!currentEquipRn.equals("0")) {
			View tempview = mainView.findViewWithTag("under_contract");
			tempview.setFocusableInTouchMode(true);
			tempview.requestFocus();
			Button btnDelete = (Button) mainView.findViewWithTag("btnRight");
			
				btnDelete.setOnClickListener(new OnClickListener() { public void onClick(View v) {
					if(!hasClicked) {
						hasClicked = true;
						// Deletion is confirmed only when the check passes; the guard is reset
						// right after, whatever the outcome.
						if(Equipment.checkEquipLineForDeletion(EquipmentDetails.this, currentEquipId, currentEquipRn, true))
							Equipment.confirmEquipDeletion(EquipmentDetails.this, currentEquipId, -1, currentWOTechRn, true);
					}
					hasClicked = false;
				}});
				
		} //end if
		
		// Input types are set only when the row is an EditText; a locked row is a TextView and the
		// cast would fail.
		if(finalTypes[3] == AddEditAdapter.edit) {
			EditText year = (EditText) mainView.findViewWithTag("manu_year");
			year.setInputType(InputType.TYPE_CLASS_NUMBER);
		}
		if(finalTypes[8] == AddEditAdapter.edit) {
			EditText size = (EditText) mainView.findViewWithTag("size_id");
			size.setInputType(InputType.TYPE_CLASS_NUMBER+InputType.TYPE_NUMBER_FLAG_DECIMAL);
		}
		// The canceled flag lets "Clear" blank the button without a later onDateSet putting a date
		// back. It is reset after show(), which does not block, so each new picker starts
		// uncanceled. The picker always opens at today's date, not the shown one.
		if(finalTypes[6] == AddEditAdapter.button) {
			final Button installer = (Button) mainView.findViewWithTag("installed_id");
			installer.setOnClickListener(new OnClickListener() { 
				private boolean canceled = false;
				public void onClick(View v) 
				{ 
					OnDateSetListener dateListener = new OnDateSetListener() { 
						public void onDateSet(DatePicker picker, int y, int m, int d)
						{
							if(!canceled)
								installer.setText(TechAnywhereDroid.formatDateString(y, m, d));
						}
					};
					
					Calendar c = Calendar.getInstance();
					DatePickerDialog dialog = new DatePickerDialog(EquipmentDetails.this, dateListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
					dialog.setButton(DialogInterface.BUTTON_NEGATIVE,"Clear",new DialogInterface.OnClickListener() { 
						public void onClick(DialogInterface dialogInterface, int which) {
							installer.setText("");
							canceled = true;
						}
					});
					dialog.show();
					canceled = false;
				}
			});
		} //end if
		
		// Same picker and clear handling as the installed date, for the startup date button.
		if(finalTypes[7] == AddEditAdapter.button) {
			final Button startupDate = (Button) mainView.findViewWithTag("startupdate_id");
			startupDate.setOnClickListener(new OnClickListener() { 
				private boolean canceled = false;
				public void onClick(View v) 
				{ 
					OnDateSetListener dateListener = new OnDateSetListener() { 
						public void onDateSet(DatePicker picker, int y, int m, int d)
						{
							if(!canceled)
								startupDate.setText(TechAnywhereDroid.formatDateString(y, m, d));
						}
					};
					
					Calendar c = Calendar.getInstance();
					DatePickerDialog dialog = new DatePickerDialog(EquipmentDetails.this, dateListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
					dialog.setButton(DialogInterface.BUTTON_NEGATIVE,"Clear",new DialogInterface.OnClickListener() { 
						public void onClick(DialogInterface dialogInterface, int which) {
							startupDate.setText("");
							canceled = true;
						}
					});
					dialog.show();
					canceled = false;
				}
			});
		} //end if
	}

	/**
	 * Bundles the site id from wo_list and the id typed in row 0 for AdditionalEquipFields under
	 * request 5007, whose result only resets the guard.
	 */
	private void startAdditionalFieldActivity()
	{
		SQLiteDatabase db = TechAnywhereDroid.getDatabase(this);
		Cursor cursor = db.rawQuery("SELECT SiteId FROM wo_list WHERE [Work Order Id] = ?", new String[]{currentWOId});
		boolean worked = cursor.moveToFirst();
		String siteId = "";
		String equipId = "";
		if(worked) siteId = cursor.getString(0);
		cursor.close();
		
		View temp = mainView.findViewWithTag("equipment_id");
		// Exact class tests pick the widget kind, since row 0 is text in edit mode and an edit box
		// in add mode.
		if(temp.getClass().equals(TextView.class))
		{
			equipId = ((TextView) temp).getText().toString();
		} //end if
		else if(temp.getClass().equals(EditText.class))
		{
			equipId = ((EditText) temp).getText().toString();
		} //end else if
		
		Bundle b = new Bundle();
		// A new record is sent as "-1", with the typed id in equip_id_new.
		if(currentEquipRn.equals("0"))
			b.putString("equip_id", "-1");
		else
			b.putString("equip_id", currentEquipId);
		b.putString("site_id", siteId);
		b.putString("equip_id_new", equipId);
		b.putString("workorder_id", currentWOId);
		Intent userFieldsIntent = new Intent(EquipmentDetails.this, AdditionalEquipFields.class);
		userFieldsIntent.putExtras(b);
		startActivityForResult(userFieldsIntent, 5007);
		
		// For a record created just before, the activity reports EQUIPMENT_ADDED with the saved RN
		// and closes while the extra-fields screen opens.
		if(currentEquipRn.equals("0"))
		{
			Intent data = new Intent();
			data.putExtra("equipRN", newlySavedEquipRn);
			setResult(Equipment.EQUIPMENT_ADDED,data);
			finish();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Keeps the static tech id and configs and the newly saved RN, so a rebuilt process can
		// still serve the Login and extra-fields return paths.
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString("TechId", TechAnywhereDroid.TechnicianId);
		savedInstanceState.putString("configs", TechAnywhereDroid.configs.toString());
		savedInstanceState.putString("newlySavedEquipRn", newlySavedEquipRn);
	}

	@Override
	public void onRestoreInstanceState(Bundle restoredInstanceState)
	{
		// Puts the statics back before any handler reads configs again.
		super.onRestoreInstanceState(restoredInstanceState);
		TechAnywhereDroid.TechnicianId = restoredInstanceState.getString("TechId");
		TechAnywhereDroid.restoreConfigsFromString(restoredInstanceState.getString("configs"));
		newlySavedEquipRn = restoredInstanceState.getString("newlySavedEquipRn");
	}

	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.homemenu, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The home item passes homeResult up so each activity in the chain closes in turn.
		if(item.getItemId() == R.id.aedhome)
		{
			setResult(TechAnywhereDroid.homeResult);
			finish();
			return true;
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The IntentIntegrator parse returns null for results that are not its own scans, so a
		// non-null result means a barcode from that scanner.
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

		if (scanResult != null) {
			boolean enableSpecialBarCodeParse = TechAnywhereDroid.returnBooleanConfig("configEnableSpecialBarCodeParsing", false);
			String result = scanResult.getContents();
			if(enableSpecialBarCodeParse)
				result = TechAnywhereDroid.doSpecialBarCodeParsing(result);

			EditText barcodeField = findViewById(R.id.barcodeField);
			// The parsed or raw code replaces the field text, and the cursor goes to its end.
			barcodeField.setText(result);
			barcodeField.requestFocus();
			barcodeField.setSelection(barcodeField.getText().length());
		} 
		else if (requestCode==TechAnywhereDroid.LORRILIA_BAR_CODE_REQUEST_CODE ) { //result from BarcodeActivity
			// Only a found code changes the field; any other result from BarcodeActivity is
			// ignored.
			if (resultCode==BarcodeActivity.BARCODE_FOUND)
			{
				boolean enableSpecialBarCodeParse = TechAnywhereDroid.returnBooleanConfig("configEnableSpecialBarCodeParsing", false);
				String lorriLiaBarCodeResult = data.getStringExtra("code");
				String result = lorriLiaBarCodeResult;
				if(enableSpecialBarCodeParse)
					result = TechAnywhereDroid.doSpecialBarCodeParsing(lorriLiaBarCodeResult);

				EditText barcodeField = findViewById(R.id.barcodeField);
				barcodeField.setText(result);
				barcodeField.requestFocus();
				barcodeField.setSelection(barcodeField.getText().length());
			}
		}
		else if(resultCode == TechAnywhereDroid.homeResult) //home pressed
		{
			setResult(TechAnywhereDroid.homeResult);
			finish();
		}
		else if(requestCode == 5005 && resultCode == 1) {
			buildFilterDialog();
		}
		else if(requestCode == 5006 && resultCode == 1) {
			startAdditionalFieldActivity();
			
			if(currentEquipRn.equals("0"))
			{
				Intent intent = new Intent();
				intent.putExtra("equipRN", newlySavedEquipRn);
				setResult(Equipment.EQUIPMENT_ADDED,intent);
				finish();
			}
		}
		else if(requestCode == 5006 && resultCode != 1) {
			hasClicked = false;
			if(currentEquipRn.equals("0"))
			{
				Intent intent = new Intent();
				intent.putExtra("equipRN", newlySavedEquipRn);
				setResult(Equipment.EQUIPMENT_ADDED,intent);
				finish();
			}
		}
		else if(requestCode == 5007) {
			hasClicked = false;
		}
	}

	/**
	 * Returns one string per adapter row in rowIDs order, or an empty list when no row matches.
	 * The '' Metrics and PCR columns keep positions 10 and 14 filled.
	 */
	private ArrayList<Object> getData()
	{
		SQLiteDatabase db = TechAnywhereDroid.getDatabase(this);
		ArrayList<Object> fillData = new ArrayList<Object>();
		String query = "SELECT [Equipment Id], [Equipment Name], Manufacturer, ManufacturerYear, Model, [Serial Number], Installed, StartupDate, Size, UnitofMeasure, '' AS Metrics, UnderContract, [Warranty Expires], [PM Agreement Type], '' AS PCR, LocationAtSite, BarCodeId FROM wo_equipment_list WHERE [Work Order Id] = ? AND RN = ?";
		String[] args = {currentWOId,currentEquipRn};
		
		Cursor cursor = db.rawQuery(query, args);
		
		if(cursor.moveToFirst())
		{
			// Stops one column short so BarCodeId, the last column, is left out; onCreate reads it
			// separately.
			for(int i = 0; i < cursor.getColumnCount()-1; i++)
				fillData.add(cursor.getString(i));
		} //end if

		cursor.close();
		return fillData;
	}

	/**
	 * Maps a row index to its widget class through finalTypes and returns its text; a spinner
	 * returns its selected item.
	 */
	private String getStringValueForTag(int index)
	{
		// Types follow rowAddTypes/rowEditTypes. Type none (not displayed) returns "".
		if(finalTypes[index] == AddEditAdapter.text)
			return ((TextView) mainView.findViewWithTag(rowIDs[index])).getText().toString();
		else if(finalTypes[index] == AddEditAdapter.edit || finalTypes[index] == AddEditAdapter.editarea)
			return ((EditText) mainView.findViewWithTag(rowIDs[index])).getText().toString();
		else if(finalTypes[index] == AddEditAdapter.button)
			return ((Button) mainView.findViewWithTag(rowIDs[index])).getText().toString();
		else if(finalTypes[index] == AddEditAdapter.spinner)
			return (String) ((Spinner) mainView.findViewWithTag(rowIDs[index])).getSelectedItem();
		return "";
	}

	private void buildFilterDialog()
	{
		// Asks for an optional text filter, then opens the site history list for this equipment.
		final LinearLayout layout = (LinearLayout) View.inflate(this, R.layout.wo_history_filter, null);
		TextView woHistoryFilterHeader = layout.findViewById(R.id.woHistoryFilterHeader);

		woHistoryFilterHeader.setText(new SpannableStringBuilder("Filter for work requested or work performed \n")
				.append(TechAnywhereDroid.setTextStyleItalic("(leaving blank returns all results)")));

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Work Order History Filter");
		alert.setView(layout);

		alert.setPositiveButton("Search", new DialogInterface.OnClickListener() {	public void onClick(DialogInterface dialog, int whichButton)
		{
			SQLiteDatabase db = TechAnywhereDroid.getDatabase(EquipmentDetails.this);
			String query = "SELECT SiteId FROM wo_list WHERE [Work Order Id] = ?";
			String[] args = new String[]  {currentWOId};
			Cursor cursor = db.rawQuery(query, args);

			// Without a wo_list row there is no site id, so nothing opens and the guard is
			// released.
			if(cursor.moveToFirst())
			{
				String siteId = cursor.getString(0);
				cursor.close();
				String filterText = ((TextView) layout.findViewById(R.id.woHistoryFilter)).getText().toString();
				Intent intent = new Intent(EquipmentDetails.this, SiteHistoryList.class);
				Bundle b = new Bundle();
				b.putString("siteId", siteId);
				b.putString("equipId", currentEquipId);
				b.putString("filter",filterText);
				b.putString("siteName",siteName);
				b.putBoolean("useEquipment", true);
				intent.putExtras(b);
				startActivityForResult(intent, 0);
			} //end if
			else
			{
				hasClicked = false;
				cursor.close();
			} //end else
		}});

		AlertDialog dialog = alert.create();
		dialog.show();
		// Set after show() but still called on any later dismiss, including after Search, so the
		// guard is always released.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				hasClicked = false;
			}
		});
	}

	private void startAdditionalFieldActivityLogin()
	{
		// With no cached password, Login opens under request 5006 and onActivityResult continues;
		// otherwise the extra-fields screen opens at once.
		if(TechAnywhereDroid.TechnicianPassword == null)
		{
			Intent intent = new Intent(EquipmentDetails.this, Login.class);
			startActivityForResult(intent, 5006);
		} //end if
		else
			startAdditionalFieldActivity();
	}

	/**
	 * Validates the form in order and stops at the first failing check, with a dialog whose OK
	 * button releases the guard. The checks are: allowed characters, size format, name,
	 * config-required rows, then, for new records, a unique id, PCR selection, a non-blank id, and
	 * finally a unique serial. finishIsNeeded decides whether a successful insert closes the
	 * activity.
	 */
	private void saveData(boolean finishIsNeeded)
	{
		boolean newEquip = false;
		if(currentEquipRn.equals("0"))
			newEquip = true;
		
		// Values are read by row index through getStringValueForTag, so they follow whatever
		// widget each row was built as.
		String equipId = "", name = getStringValueForTag(1), manufacturer = getStringValueForTag(2), model = getStringValueForTag(4), year = getStringValueForTag(3), serial = getStringValueForTag(5);
		String size = getStringValueForTag(8), installed = getStringValueForTag(6), startup = getStringValueForTag(7);
		String unitOfMeasure = getStringValueForTag(9), location = getStringValueForTag(15);
		
		// Only add mode reads the id; in edit mode it stays "" and is not saved.
		if(newEquip)
			equipId = ((EditText) mainView.findViewWithTag("equipment_id")).getText().toString();

		boolean configCapitalizeEquipFields = false;
		try
		{
			configCapitalizeEquipFields = TechAnywhereDroid.configs.getBoolean("configCapitalizeEquipFields");
		} catch (JSONException e) {e.printStackTrace();}
		
		// Upper-cases the text fields only; year, dates and location keep their case.
		if(configCapitalizeEquipFields)
		{
			equipId = equipId.toUpperCase(Locale.getDefault());
			name = name.toUpperCase(Locale.getDefault());
			manufacturer = manufacturer.toUpperCase(Locale.getDefault());
			model = model.toUpperCase(Locale.getDefault());
			serial = serial.toUpperCase(Locale.getDefault());
			size = size.toUpperCase(Locale.getDefault());
			unitOfMeasure = unitOfMeasure.toUpperCase(Locale.getDefault());
		}

		// Strips leading then trailing spaces from the id and name only; "  AC 1 " becomes "AC 1".
		// The length test before each loop keeps an all-space value from being indexed once it is
		// empty.
		if(equipId.length() > 0)
		{
			while(equipId.length() > 0 && Character.toString(equipId.charAt(0)).equals(" "))
				equipId = equipId.substring(1);
		}
		if(name.length() > 0)
		{
			while(name.length() > 0 && Character.toString(name.charAt(0)).equals(" "))
				name = name.substring(1);
		}
		if(equipId.length() > 0)
		{
			while(Character.toString(equipId.charAt(equipId.length()-1)).equals(" "))
				equipId = equipId.substring(0, equipId.length()-1);
		}
		if(name.length() > 0)
		{
			while(Character.toString(name.charAt(name.length()-1)).equals(" "))
				name = name.substring(0, name.length()-1);
		}
		
		ArrayList<String> invalidChars = new ArrayList<String>();
		
		// Allowed characters are letters, digits, space, period, parentheses, #, slash, backslash
		// and hyphen. An empty value passes, and every failing field is listed in one message.
		if(!equipId.matches("[ A-Za-z\\.0-9()#/\\\\-]+") && !equipId.equals("")) invalidChars.add("Equip/Service Id");
		if(!name.matches("[ A-Za-z\\.0-9()#/\\\\-]+") && !name.equals("")) invalidChars.add("Name");
		if(!manufacturer.matches("[ A-Za-z\\.0-9()#/\\\\-]+") && !manufacturer.equals("")) invalidChars.add("Manufacturer");
		if(!model.matches("[ A-Za-z\\.0-9()#/\\\\-]+") && !model.equals("")) invalidChars.add("Model");
		if(!serial.matches("[ A-Za-z\\.0-9()#/\\\\-]+") && !serial.equals("")) invalidChars.add("Serial Number");

		if(invalidChars.size() > 0)
		{
			String message = "Fields may only contain letters, digits, dashes, parentheses, periods, and the number sign (#). Please correct the following fields:";
			for(int i = 0; i < invalidChars.size(); i++) message += "\n\n-" + invalidChars.get(i);
			
			new AlertDialog.Builder(this)
			.setIconAttribute(android.R.attr.alertDialogIcon)
			.setTitle("Error").setMessage(message)
			.setNeutralButton("OK", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { 
				hasClicked = false;
			}})
			.setCancelable(false).show();
			return;
		}
		
		// A blank size skips the check; otherwise checkNumbericField gets a bound of 10000000000
		// and 2 decimal places.
		if(!size.trim().equals("") && !TechAnywhereDroid.checkNumbericField(size, new BigDecimal("10000000000"), 2, true))
		{
			new AlertDialog.Builder(this)
			.setIconAttribute(android.R.attr.alertDialogIcon)
			.setTitle("Error").setMessage("Please correct the following error: \n\nThe equipment size field may only contain 10 digits and 2 decimal places.")
			.setNeutralButton("OK", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { 
				hasClicked = false;
			}})
			.setCancelable(false).show();
			return;
		}
		
		
		if(name.trim().equals(""))
		{
			new AlertDialog.Builder(this)
			.setIconAttribute(android.R.attr.alertDialogIcon)
			.setTitle("Error").setMessage("Equipment Name is required and may not be blank.")
			.setNeutralButton("OK", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { 
				hasClicked = false;
			}})
			.setCancelable(false).show();
			return;
		}
		else
		{
			ArrayList<String> missingRequiredValues = new ArrayList<String>();
			try
			{
				// The config is a comma list of row indices such as "3,6". Read-only or missing
				// views are skipped, empty edit boxes or spinners and placeholder date captions
				// count as missing, and a bad entry ends the scan with what was collected so far.
				if(!TechAnywhereDroid.configs.getString("configRequiredEquipmentDetails").trim().equals(""))
				{
					String[] requiredFieldsToFill = TechAnywhereDroid.configs.getString("configRequiredEquipmentDetails").split(",");
					for(int i=0;i<requiredFieldsToFill.length;i++)
					{
						int index = Integer.parseInt(requiredFieldsToFill[i].trim());
						View tempView = mainView.findViewWithTag(rowIDs[index]);
						
						if(tempView == null || tempView.getClass() == TextView.class) { 
							//read-only or missing fields are not checked
						}
						else if(tempView.getClass() == EditText.class && ((EditText) tempView).getText().toString().trim().equals(""))
							missingRequiredValues.add(rowDisplayFields[index]);
						else if(tempView.getClass() == Button.class)
						{
							String buttonText = ((Button) tempView).getText().toString();
							if(buttonText.trim().equals("") || buttonText.equals("Select Installed Date") || buttonText.equals("Select Startup Date"))
								missingRequiredValues.add(rowDisplayFields[index]);
						}
						else if(tempView.getClass() == Spinner.class)
						{
							String spinnerText = (String) ((Spinner) tempView).getSelectedItem();
							if(spinnerText.trim().equals("")) 
								missingRequiredValues.add(rowDisplayFields[index]);
						}
					}
				} //end if configRequiredEquipmentDetails
			} //end try
			catch (JSONException e){e.printStackTrace(); Log.d("TA: Errors","Error in finding what additional equipment fields to require.");}
			catch (NumberFormatException e){e.printStackTrace(); Log.d("TA: Errors","Error in finding what additional equipment fields to require.");}
			catch (ArrayIndexOutOfBoundsException e){e.printStackTrace(); Log.d("TA: Errors","Error in finding what additional equipment fields to require.");}
			
			if(missingRequiredValues.size() > 0)
			{
				String message = "The following fields are required by your company to be filled out:\n";
				for(int i=0;i<missingRequiredValues.size();i++) message += "\n" + missingRequiredValues.get(i);
				new AlertDialog.Builder(this)
				.setIconAttribute(android.R.attr.alertDialogIcon)
				.setTitle("Error").setMessage(message)
				.setNeutralButton("OK", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { 
					hasClicked = false;
				}})
				.setCancelable(false).show();
				return;
			}

			// Read from the separate barcode row; it is trimmed, unlike the other fields.
			String barcodeData = ((EditText) mainView.findViewById(R.id.barcodeField)).getText().toString().trim();

			//save data to database
			if(newEquip)
			{
				((EditText)mainView.findViewWithTag("equipment_id")).setText(equipId); //update view
				String[] args2 = new String[17];
				Calendar c = Calendar.getInstance();
				SQLiteDatabase db = TechAnywhereDroid.getDatabase(this);
				boolean error = false;

				// Id uniqueness is case-insensitive within this work order; "ac1" clashes with an
				// existing "AC1".
				String equipIdQuery = "SELECT COUNT(*) FROM wo_equipment_list WHERE [Work Order Id] = ? AND lower([Equipment Id]) = ? ";
				String[] args = {currentWOId,equipId.toLowerCase(Locale.getDefault())};
				Cursor cursor = db.rawQuery(equipIdQuery,args);
				boolean worked = cursor.moveToFirst();
				if(worked && !cursor.getString(0).equals("0"))
				{
					new AlertDialog.Builder(this)
					.setIconAttribute(android.R.attr.alertDialogIcon)
					.setTitle("Error")
					.setMessage("The Id specified is not unique, please choose another id.")
					.setNeutralButton("OK", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { 
						hasClicked = false;
					}})
					.setCancelable(false).show();
					cursor.close();
					error = true;
				}
				else
				{
					cursor.close();
					String query = "SELECT PCRFlag FROM wo_list WHERE [Work Order Id] = ? AND [Date Scheduled] = ?";
					Cursor temp = db.rawQuery(query, new String[]{currentWOId,currentWODateScheduled});
					// A work order whose PCRFlag is "Y" requires a PCR spinner choice other than
					// position 0, the blank entry.
					if(temp.moveToFirst()) {
						if(temp.getString(0).equals("Y")) {
							Spinner pcrSpinner = (Spinner) mainView.findViewWithTag("pcr");
							if(pcrSpinner.getSelectedItemPosition()==0){
								new AlertDialog.Builder(this)
								.setIconAttribute(android.R.attr.alertDialogIcon)
								.setTitle("Error")
								.setMessage("A PCR table selection is required for this site.")
								.setNeutralButton("OK", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
									hasClicked = false;
								}})
								.setCancelable(false).show();
								error = true;
							}
						}
					}
					temp.close();
				}
				
				if(error) {
					//the dialog resets hasClicked
					return;
				}
				else if(equipId.trim().equals(""))
				{
					new AlertDialog.Builder(this)
					.setIconAttribute(android.R.attr.alertDialogIcon)
					.setTitle("Error")
					.setMessage("Equipment/Service Id is required and may not be blank.")
					.setNeutralButton("OK", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { 
						hasClicked = false;
					}})
					.setCancelable(false).show();
					return;
				}
				else
				{
					String query = "SELECT ServiceCategoryId FROM wo_list WHERE [Work Order Id] = ? AND [Date Scheduled] = ?";
					args = new String[] {currentWOId,currentWODateScheduled};
					cursor = db.rawQuery(query, args);
					
					String serviceCategoryId = "";
					if(cursor.moveToFirst())
						serviceCategoryId = cursor.getString(0);
					cursor.close();
					
					Spinner metricsIdSpinner = (Spinner) mainView.findViewWithTag("metrics_id");
					
					
					// Placeholder captions mean no date was picked, so they are stored as "".
					if(installed.equals("Select Installed Date")) installed = "";
					if(startup.equals("Select Startup Date")) startup = "";
					
					Spinner pcrSpinner = (Spinner) mainView.findViewWithTag("pcr");
					int pcrTableSelection = pcrSpinner.getSelectedItemPosition();

					// The next seventeen slots follow the order of the placeholders in
					// insertData's INSERT. Slot 5 is a new yyMMddHHmmssS RN and slot 15 maps the
					// PCR spinner position through pcrRNs.
					if(checkUniqueSerialNumber(serial))
					{
						args2[0] = equipId;
						args2[1] = manufacturer;
						args2[2] = model;
						args2[3] = serial;
						args2[4] = currentWOId;
						args2[5] = new SimpleDateFormat("yyMMddHHmmssS", Locale.getDefault()).format(c.getTime());
						args2[6] = (String) metricsIdSpinner.getSelectedItem();
						args2[7] = name;
						args2[8] = serviceCategoryId;
						args2[9] = location;
						args2[10] = year;
						args2[11] = installed;
						args2[12] = startup;
						args2[13] = size;
						args2[14] = unitOfMeasure;
						args2[15] = pcrRNs[pcrTableSelection];
						args2[16] = barcodeData;

						insertData(args2, finishIsNeeded);
					}
				} //end else
			} //end if
			else
			{
				// Edit mode saves only the editable columns; id, metrics and PCR are not updated.
				if(checkUniqueSerialNumber(serial))
					updateData(name, manufacturer, model, serial, location, year, installed, startup, size, unitOfMeasure,barcodeData);
			} //end else
		}
		// Reached after a save was dispatched or a duplicate-serial prompt was shown; the guard is
		// released in both cases.
		hasClicked = false;
	}

	/**
	 * Returns true when the check is turned off, the serial is blank, or no other row on this work
	 * order has the same serial ignoring case. RN != ? leaves the record itself out, and new
	 * records use "0".
	 */
	private boolean checkUniqueSerialNumber(String serial)
	{
		if(checkSerial == false) return true;
		
		Cursor cursor = null;
		if(!serial.trim().equals(""))
		{
			SQLiteDatabase db = TechAnywhereDroid.getDatabase(this);
			String query = "SELECT COUNT(*) FROM wo_equipment_list WHERE [Work Order Id] = ? AND LOWER([Serial Number]) = ? AND RN != ?";
			String[] args = {currentWOId,serial.toLowerCase(Locale.getDefault()),currentEquipRn};
			cursor = db.rawQuery(query,args);
			boolean worked = cursor.moveToFirst();
			if(worked && !cursor.getString(0).equals("0"))
			{
				new AlertDialog.Builder(this)
				.setIconAttribute(android.R.attr.alertDialogIcon)
				.setTitle("Error")
				.setMessage("The serial number specified is not unique. Do you still want to save equipment?")
				.setPositiveButton("YES", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
					checkSerial = false;
					saveData(true);
				}})
				.setNeutralButton("NO", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { 
					hasClicked = false;
					checkSerial = true;
				}})
				.setCancelable(false).show();
				cursor.close();
				return false;
			}
		}
		if(cursor != null) cursor.close();
		return true;
	}

	private void updateData(String name, String manufacturer, String model, String serial, String location, String year, String installed, String startup, String size, String unitOfMeasure, String BarCodeId)
	{		
		try
		{
			SQLiteDatabase db = TechAnywhereDroid.getDatabase(this);
			// Updates by RN, then sets Transmitted back to 'n' for this RN on this work order;
			// either failure shows the retry dialog.
			String query2 = "UPDATE wo_equipment_list SET [Equipment Name] = ?, Manufacturer = ?, Model = ?, [Serial Number] = ?, LocationAtSite = ?, ManufacturerYear = ?, Installed = ?, StartupDate = ?, Size = ?, UnitofMeasure = ?, BarCodeId = ? WHERE RN = ?";
			String[] args = {name, manufacturer, model, serial, location, year, installed, startup, size, unitOfMeasure, BarCodeId, currentEquipRn};
			db.execSQL(query2, args);
			String query3 = "UPDATE wo_equipment_list SET Transmitted = 'n' WHERE RN = ? AND [Work Order Id] = ?";
			String[] args2 = {currentEquipRn,currentWOId};
			db.execSQL(query3, args2);
		}
		catch(Exception ex)
		{
			new AlertDialog.Builder(this)
			.setTitle("Error")
			.setMessage("Failed to save data, please try again. Contact support if problem persists.")
			.setNeutralButton("OK", new DialogInterface.OnClickListener() {	public void onClick(DialogInterface dialog, int which) {
				hasClicked = false;
			}}).show();
			return;
		} //end catch
		
		// Success closes the activity without setting a result.
		new AlertDialog.Builder(this)
		.setTitle("Success")
		.setMessage("Saved successfully.")
		.setNeutralButton("OK", new DialogInterface.OnClickListener() {	public void onClick(DialogInterface dialog, int which) {
			hasClicked = false;
			finish();
		}}).show();
	}

	/**
	 * Inserts the new row with seventeen bound values and fixed defaults for the other columns,
	 * then builds its metrics rows from the new RN in args2[5]. Only after both succeed is a type
	 * 1 message built.
	 */
	private void insertData(String[] args2, final boolean finishIsNeeded)
	{
		try
		{
			SQLiteDatabase db = TechAnywhereDroid.getDatabase(this);
			String query = "INSERT INTO wo_equipment_list ([Equipment Id], Manufacturer, Model, [Serial Number], [PM Agreement Type], [Warranty Expires], [Work Performed], [Work Order Id], Specified, RN, [Metrics Id], Transmitted, [Equipment Name], SpecifiedOnWO, ServiceCategoryId, Metrics, [Task List], [Parts List], UnderContract, WarrantyEnd, ExistingWorkPerformed, Inactive, SignedOffWP, LocationAtSite, ManufacturerYear, Installed, StartupDate, Size, UnitofMeasure, WorkCodeRN, CauseCodeRN, ResolutionCodeRN, PCRTableRN, SystemId, SystemName, SystemCapacity, WorkRequested, DefaultPartList, DefaultTaskList, EstHours, BarCodeId, DenyEditFlag, ReplacedWith, CycleCodeFilter) VALUES (?,?,?,?,'','1900-01-01','',?,'y',?,?,'n',?,'n',?,'NO','NO','NO','NO','1900-01-01','','N', '', ?, ?,?,?,?,?, '', '', '', ?, '', '', '', '', '0', '0', '', ?, 'n', 0, '')";
			db.execSQL(query, args2);
			
			Equipment.buildMetrics(EquipmentDetails.this, currentWOTechRn, args2[5], args2[0], currentWOId);
		}
		catch(Exception ex)
		{
			new AlertDialog.Builder(this)
			.setTitle("Error")
			.setMessage("Failed to save data, please try again. Contact support if problem persists.")
			.setNeutralButton("OK", new DialogInterface.OnClickListener() {	public void onClick(DialogInterface dialog, int which) {
				hasClicked = false;
			}}).show();
			return;
		} //end catch
		
		MessageBuilder mb = new MessageBuilder();
		mb.build(1, EquipmentDetails.this);
		
		// With finishIsNeeded the caller gets EQUIPMENT_ADDED and the new RN once OK is pressed.
		if(finishIsNeeded)
		{
			new AlertDialog.Builder(this)
			.setTitle("Success")
			.setMessage("Saved successfully.")
			.setNeutralButton("OK", new DialogInterface.OnClickListener() {	public void onClick(DialogInterface dialog, int which) {
				Intent data = new Intent();
				data.putExtra("equipRN", args2[5]);
				setResult(Equipment.EQUIPMENT_ADDED,data);
				finish();
			}}).show();
		} //end if
		else
		{
			// Otherwise the RN is kept for the later extra-fields return and that screen opens,
			// after login if needed.
			newlySavedEquipRn = args2[5];
			Toast.makeText(this, "Saved successfully.", Toast.LENGTH_SHORT).show();
			startAdditionalFieldActivityLogin();
		} //end else
	} //end insertData
}
