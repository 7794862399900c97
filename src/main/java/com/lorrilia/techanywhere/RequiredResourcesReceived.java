/*
 * Lists the parts requisitioned for one work order and lets a technician copy them into that
 * order's material list for the current equipment. Arguments supply the work order, the equipment
 * and a requirement RN. The view opens only if the technician has a location that is found in the
 * static location list. setListAdapter reads the requisition and fills the part and quantity lists
 * by row position, which the click handlers later use as indexes. A single row tap adds one part
 * after a confirmation dialog. Multi-select mode, entered from the options menu, shows checkboxes
 * and a bar whose Add button inserts every checked row as one batch.
 */
package com.lorrilia.techanywhere;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorrilia.helpers.CustomBarParams;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

/**
 * Row positions in the list view index part and quantity, so these two lists must be filled in the
 * same order as rowData.
 */
public class RequiredResourcesReceived extends Fragment{
	private ArrayList<String> part = new ArrayList<String>();
	private ArrayList<String> quantity = new ArrayList<String>();
	private String currentWOId = "";
	private String currentEquipId = "";
	/**
	 * Requirement RN passed on to the requirement-table update after each insert.
	 */
	private String currentWOTechRn;
	/**
	 * Chooses between the checkbox adapter (true) and the plain list adapter (false) whenever
	 * setListAdapter rebuilds the list.
	 */
	private boolean selectingMultiple = false;
	/**
	 * Set only while in multi-select mode; the Add button reads its checkedValues, so that button
	 * is only reachable after this has been created.
	 */
	private CBTableAdapter cbAdapter;

    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setHasOptionsMenu(true);
    	Bundle extras = getArguments();
    	currentWOId = extras.getString("wo_id");
    	currentEquipId = extras.getString("equip_id");
    	currentWOTechRn = extras.getString("woTechRn");
		getActivity().setTitle(getString(R.string.requiredResourcesReceivedTitle, currentEquipId));
		TechAnywhereDroid.setupCustomActionBarForActivity(getActivity(), currentWOId, new CustomBarParams(false, null));

		// Without a technician location, part inserts could not record a location, so the screen
		// shows a dialog that cannot be cancelled and returns no view. Pressing OK closes the
		// hosting activity.
		if (!checkForLocation()) {
    		new AlertDialog.Builder(getActivity())
			.setIconAttribute(android.R.attr.alertDialogIcon)
			.setTitle(R.string.Error)
			.setMessage(R.string.NoDefaultTechLocation)
			.setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					getActivity().finish();
				}
			})
			.setCancelable(false)
			.show();
			return null;
    	} else {
    		return getData();
    	}
    }
	
    /**
     * Saves the technician id and the configuration JSON as text, alongside the fragment's own
     * saved state.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
	    super.onSaveInstanceState(savedInstanceState);
	    savedInstanceState.putString("TechId", TechAnywhereDroid.TechnicianId);
		savedInstanceState.putString("configs", TechAnywhereDroid.configs.toString());
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.addmultiple, menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.aedselectmultiple:
				// Multi-select mode is entered only when the requisition has at least one row;
				// otherwise the item does nothing but still reports the event handled.
				if (part.size() != 0) {
					selectingMultiple = true;
					setListAdapter(null);
				}
				return true;
			case R.id.aedhome:
				// The cast assumes the host activity is RequiredResources; the home result tells
				// the caller to go back to its home screen.
				RequiredResources resource = (RequiredResources) getActivity();
				resource.setResult(TechAnywhereDroid.homeResult);
				getActivity().finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

    /**
     * Returns true when the technician's location id matches a row in static_location_list, so a
     * location id with no static record also counts as missing. The technician id is loaded first
     * if it is not set yet.
     */
    private boolean checkForLocation() {
    	Cursor c;
		if (TechAnywhereDroid.TechnicianId == null) TechAnywhereDroid.setTechId(getContext());
    	String SQL = "SELECT [Location Description], tech_location_id FROM tech_info_list, " +
    			"static_location_list WHERE tech_info_list.tech_location_id = static_location_list.[Location Id] " +
    			"AND tech_id = ?";
    	String[] args = { TechAnywhereDroid.TechnicianId };
    	c = TechAnywhereDroid.getDatabase(getContext()).rawQuery(SQL, args);
    	boolean size = c.getCount() > 0;
		c.close();
    	return size;
    }
    
	/**
	 * Rebuilds the list from the database. A null view means the fragment is already attached and
	 * getView() can be used. getData passes its freshly inflated view because getView() is still
	 * null during onCreateView.
	 */
	private void setListAdapter(View view) {
    	Cursor c;
		String[] args = { currentWOId };
		ArrayList<String> notToEquipment = new ArrayList<String>();
		ArrayList<String> toEquipment = new ArrayList<String>();
    	// First pass: for each requisitioned part already in the material list, notes whether it
    	// was added for this equipment or for another one.
    	String SQL = "SELECT m.[Part Number], m.[Equipment Id]" +
    			" FROM wo_requisitioning_parts_list AS r, wo_material_list AS m" +
    			" WHERE m.[Work Order Id] = r.[Work Order Id]" +
    			" AND m.[Part Number] = r.[Part Number]" +
    			" AND r.[Work Order Id] = ?";
    	c = TechAnywhereDroid.getDatabase(getContext()).rawQuery(SQL, args);
    	if (c.moveToFirst()) {
			while (!c.isAfterLast()) {
				// For example, with current equipment E1, a material row for part P on E1 puts P
				// in toEquipment, and a row on E2 puts P in notToEquipment; P can end up in both
				// lists.
				if (c.getString(1).equals(currentEquipId)) {
					toEquipment.add(c.getString(0));
				} else {
					notToEquipment.add(c.getString(0));
				}
				c.moveToNext();
			}
		}
    	c.close();
    	SQL = "SELECT [Equipment Id] as [For Equipment], Quantity," +
				" [Part Number], [Part Description]" +
    			" FROM wo_requisitioning_parts_list" +
    			" WHERE [Work Order Id] = ?";
    	c = TechAnywhereDroid.getDatabase(getContext()).rawQuery(SQL, args);
		List<String[]> rowData = new LinkedList<String[]>();
    	String[] header = c.getColumnNames();
		int[] types = new int[c.getColumnCount()];
		if (c.moveToFirst()) {
			while (!c.isAfterLast()) {
				String[] row = new String[c.getColumnCount()];
				for (int i = 0; i < c.getColumnCount(); i++) {
					row[i] = c.getString(i);
					// Tag the first column with the icon to show: already added for this equipment or for another one
					if (i == 0) {
						// toEquipment is checked first, so a part added both here and elsewhere
						// shows the useImage0 tag. Parts not yet added get no tag.
						if (toEquipment.contains(c.getString(2))) {
							row[i] = row[i] + "|useImage0";
						} else if (notToEquipment.contains(c.getString(2))) {
								row[i] = row[i] + "|useImage1";
						}
					}
				}
				// Quantity is column 1 and part number is column 2 of this query, matching the
				// SELECT order.
				quantity.add(c.getString(1));
				part.add(c.getString(2));
				rowData.add(row);
				c.moveToNext();
			}
    	}
		c.close();
		if (view == null) view = getView();
		ListView lv = (ListView) view.findViewById(android.R.id.list);
		View bar = view.findViewById(R.id.documentBar);
		// Both adapters receive the same icon array, with the theme's OK drawable first and the
		// info icon second. The checkbox adapter starts with every row unchecked, one flag per
		// row.
		if (selectingMultiple) {
			cbAdapter = new CBTableAdapter(getActivity(), header, rowData, types,
					new boolean[rowData.size()], new HashMap<String, String>(),
					new int[]{ TechAnywhereDroid.getOkDrawable(((RequiredResources)getActivity()).theme), R.drawable.info_icon });
			lv.setAdapter(cbAdapter);
			bar.setVisibility(View.VISIBLE);
		} else {
			lv.setAdapter(new ListTableAdapter(getActivity(), header, rowData, types,
					new int[]{ TechAnywhereDroid.getOkDrawable(((RequiredResources)getActivity()).theme), R.drawable.info_icon }));
			bar.setVisibility(View.GONE);
		}
    }
	
    /**
     * Inflates the screen, wires the multi-select bar buttons and the row-click dialog, then fills
     * the list. part and quantity are replaced first so that setListAdapter starts from empty
     * lists.
     */
    private View getData() {
		final View returningView = View.inflate(getActivity(), R.layout.doc, null);
		Button button = (Button) returningView.findViewById(R.id.btnDocCancel);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cancel leaves multi-select mode and rebuilds the plain list without inserting
				// anything.
				returningView.findViewById(R.id.documentBar).setVisibility(View.GONE);
				selectingMultiple = false;
				setListAdapter(null);
			}
		});
		button = (Button) returningView.findViewById(R.id.btnDocGeneric);
		button.setText(R.string.Add);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final ArrayList<Integer> selectedValues = new ArrayList<Integer>();
				// Collects the row positions of the checked boxes. These positions index part and
				// quantity in addMultiple.
				for (int i = 0; i < cbAdapter.checkedValues.length; i++) {
					if (cbAdapter.checkedValues[i]) selectedValues.add(i);
				}
				if (selectedValues.size() == 0) {
					new AlertDialog.Builder(getActivity())
					.setTitle(R.string.Error)
					.setMessage(R.string.PleaseSelectAtLeastOneItemToAdd)
					.setNeutralButton(R.string.OK, null)
					.show();
				} else {
					new AlertDialog.Builder(getActivity())
					.setTitle(R.string.PleaseConfirm)
					.setMessage(getString(R.string.ConfirmItemAddForReqResourceReceived, currentWOId, currentEquipId))
					.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							addMultiple(selectedValues);
							selectingMultiple = false;
							setListAdapter(null);
						}
					})
					.setNegativeButton(R.string.CANCEL, null)
					.show();
				}
			}
		});
		quantity = new ArrayList<String>();
		part = new ArrayList<String>();
		ListView lv = (ListView) returningView.findViewById(android.R.id.list);
		setListAdapter(returningView);
		int color = TechAnywhereDroid.getTopBarColor(getActivity());
		// A three-stop gradient in one colour gives a solid 1-pixel divider in the top bar colour.
		lv.setDivider(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{color, color, color}));
		lv.setDividerHeight(1);
		lv.setTextFilterEnabled(true);
		lv.setScrollingCacheEnabled(false);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	public void onItemClick(AdapterView<?> parent, View view, final int pos, long id) {
	    		final String currentPart = part.get(pos);
	    		final String qty = quantity.get(pos);
	    		// The dialog shows how much of the tapped part is already in the material list,
	    		// summed per equipment, before asking to add the requisitioned quantity to the
	    		// current equipment.
	    		final View layout = View.inflate(getActivity(), R.layout.required_resources_dialog, null);
	    		TableLayout table = (TableLayout) layout.findViewById(R.id.table);
	    		TextView tv = (TextView) layout.findViewById(R.id.headingText);
	    		TextView tv2 = (TextView) layout.findViewById(R.id.footerText);
	    		TextView info = (TextView) layout.findViewById(R.id.infoText);
	    		tv.setText(getString(R.string.AdditionalPartInformation, currentPart));
	    		tv2.setText(getString(R.string.AddPartToWorkOrderForEquipment, qty, currentPart, currentEquipId));
	    		Cursor c = TechAnywhereDroid.getDatabase(getContext()).rawQuery("SELECT SUM(" +
					"Quantity), " +
					"[Equipment Id] FROM wo_material_list WHERE [Part Number] = ? AND " +
					"[Work Order Id] = ? GROUP BY [Equipment Id]", new String[]{ currentPart, currentWOId });
				// If any rows exist the explanatory info text is hidden; with no rows the table is
				// hidden instead, so exactly one of the two stays visible.
				if (c.moveToFirst()) {
					info.setVisibility(View.GONE);
					while (!c.isAfterLast()) {
						View insert = View.inflate(getActivity(), R.layout.required_resources_dialog_row, null);
						TextView insert1 = (TextView) insert.findViewById(R.id.equipment);
						TextView insert2 = (TextView) insert.findViewById(R.id.qty);
						insert2.setText(c.getString(0));
						insert1.setText(c.getString(1));
						table.addView(insert);
						c.moveToNext();
					}
				} else {
					table.setVisibility(View.GONE);
				}
				c.close();
	    		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
	    		dialogBuilder.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int id) {
	    				Calendar cal = Calendar.getInstance();
	    		    	// The RN is the current time written as yyMMddHHmmss plus milliseconds and
	    		    	// parsed as a long, so it increases with time.
	    		    	SimpleDateFormat sdf = new SimpleDateFormat ("yyMMddHHmmssS", Locale.getDefault());
	    	    		insertPart(quantity.get(pos), part.get(pos), true, Long.parseLong(sdf.format(cal.getTime())));
	    	    		setListAdapter(null);
	    			}
	    		});
	    		dialogBuilder.setNegativeButton(R.string.NO, null);
	    		dialogBuilder.setView(layout);
    			AlertDialog dialog = dialogBuilder.create();
    			dialog.setCancelable(false);
    			dialog.setIconAttribute(android.R.attr.alertDialogIcon);
    			dialog.setTitle(R.string.PleaseConfirm);
    			dialog.show();    
	       	}
		});
		return returningView;
    }
	/**
	 * Gives a batch of inserts consecutive RNs: with a base value N, three selected rows get N,
	 * N+1 and N+2, so they stay distinct even within the same millisecond. No per-part success
	 * dialog is shown, and getData then clears and refills the part and quantity lists.
	 */
	private void addMultiple(ArrayList<Integer> integers) {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat ("yyMMddHHmmssS", Locale.getDefault());
		long nextRN = Long.parseLong(sdf.format(cal.getTime()));
		for (int i = 0; i < integers.size(); i++) {
			insertPart(quantity.get(integers.get(i)), part.get(integers.get(i)), false, nextRN + i);
		}
		getData();
	}

	/**
	 * Copies one catalogue part into wo_material_list for the current work order and equipment. It
	 * prices the part, records the technician location and updates the requirement table with the
	 * new RN.
	 */
	private void insertPart(String Quantity, String PartNumber, boolean showSuccessDialog, long rn) {
    	Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd", Locale.getDefault());
    	String effectiveDate = sdf.format(cal.getTime());
		Cursor c;
		String[] args = new String[] { PartNumber };
    	c = TechAnywhereDroid.getDatabase(getContext()).rawQuery("SELECT * FROM static_part_list WHERE " +
    			"[Part Number] = ?", args);
    	// Columns 0 to 8 of static_part_list are read by position. If the part number matches
    	// several rows, the last one wins.
    	String[] partList = new String[c.getColumnCount()];
    	if (c.moveToFirst()) {
			while (!c.isAfterLast()) {
				partList[0] = c.getString(0);
				partList[1] = c.getString(1);
				partList[2] = c.getString(2);
				partList[3] = c.getString(3);
				partList[4] = c.getString(4);
				partList[5] = c.getString(5);
				partList[6] = c.getString(6);
				partList[7] = c.getString(7);
				partList[8] = c.getString(8);
				c.moveToNext();
			}
    	} else {
    		// An unknown part number shows a failure dialog and adds nothing.
    		new AlertDialog.Builder(getActivity())
			.setIconAttribute(android.R.attr.alertDialogIcon)
			.setTitle(R.string.Failure)
			.setMessage(R.string.CouldNotAddPartErrorMessage)
			.setNeutralButton(R.string.OK, null)
			.show();
			c.close();
			return;
		}
		c.close();
		// Empty cost and price strings become zero so the BigDecimal parsing below does not throw.
		if (partList[3].equals("")) {
    		partList[3] = "0";
    	}
    	if (partList[4].equals("")) {
    		partList[4] = "0";
    	}
		BigDecimal cost = new BigDecimal(partList[3]);
		BigDecimal price = new BigDecimal(partList[4]);
		String location = "";
    	c = TechAnywhereDroid.getDatabase(getContext()).rawQuery(
				"SELECT * FROM tech_info_list WHERE tech_id = ?", new String[] { TechAnywhereDroid.TechnicianId });
		// Location is column 5 of the technician's row, or an empty string when no row exists.
		if (c.moveToFirst()) {
			location = c.getString(5);
		}
		c.close();

		String unitPrice = Calculations.calculateUnitPriceForPartNumber(cost, price, partList[8], getActivity(), TechAnywhereDroid.getDatabase(getContext()),
				currentWOId, effectiveDate).toString();
		// Extended price is unit price times quantity, rounded half up to two decimals; for
		// example 1.005 × 3 = 3.015 becomes 3.02.
		String extended = new BigDecimal(unitPrice).multiply(new BigDecimal(Quantity)).setScale(2, BigDecimal.ROUND_HALF_UP).toString();
		// With flat rate billing the part is not priced or billed; otherwise the bill quantity is the full quantity
		String billQty = "0";
		// If the flat-rate key is missing or not a boolean, the JSONException path bills the full
		// quantity, as for normal billing.
		try {
			if (TechAnywhereDroid.configs.getBoolean("configEnableFlatRateBilling")) {
				extended = "0.00";
			} else {
				billQty = Quantity;
			}
		} catch (JSONException e) {
			billQty = Quantity;
		}

		String SQL = "INSERT INTO wo_material_list (Quantity, [Unit Cost], [Part Number], Description, " +
				"[Equipment Id], [PO#], [Work Order Id], Transmitted, RN, Date, [Location Id], [Unit Price]" +
				", Price, Taxable, BillQty, POQty, ServerPO, [-], PartNumberRN, SignedOff, PartSerialNumber, " +
				"FlatRateRN, QuoteRN) VALUES(?,?,?,?,?,'',?,'n',?,?,?,?,?,?,?,'','','',?,'n',?,?,?)";
    	// Values bind in order to the 17 placeholders of the INSERT; the literal '' and 'n'
    	// columns take no array entry.
    	String[] insertionArray = {	Quantity,
				partList[4],
				partList[0],
				partList[1],
				currentEquipId,
				currentWOId,
				"" + rn,
				effectiveDate,
				location,
				unitPrice,
				extended,
				"N",
				billQty,
				partList[5],
				"",
				"",
				""};
		TechAnywhereDroid.getDatabase(getContext()).execSQL(SQL, insertionArray);
    	// Runs only after the insert, passing the new row's RN so the requirement entry refers to
    	// a row that now exists.
    	TechAnywhereDroid.updateRequirementTableWithInsertion(getContext(), currentWOTechRn, rn + "", 1);
    	if (showSuccessDialog) {
    		new AlertDialog.Builder(getActivity())
			.setTitle(R.string.Success)
			.setMessage(R.string.PartsSuccessfullyAddedToMaterialList)
			.setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					return;
				}
			})
			.show();
    	}
	}
}
