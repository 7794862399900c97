/*
 * Adds a new labor line or edits an existing one for a work order and piece of equipment, using
 * the local SQLite database as the only data source. onCreate reads the intent extras and config
 * flags, then getData fills the choice lists and getDefaults the preselected values, and
 * AddEditAdapter turns them into a form whose widgets are later found by tag using the row ids.
 * Listeners keep the fields consistent: technician sets labor rate and pay type, labor rate sets
 * unit price and description, hours sets bill hours, and unit price or bill hours recompute price.
 * The optional two-step timepicker dialog sets the start and stop times and the hours. onClick
 * validates the fields, then inserts the row (labor_rn "0"), updates it, or hands deletion to
 * Labor.
 */
package com.lorrilia.techanywhere;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.lorrilia.adapters.AddEditAdapter;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LaborEditCOD extends BaseActivity implements OnClickListener {
	/**
	 * Values chosen by getDefaults for the form; the delete and update paths also read it to log
	 * what the row held before the change.
	 */
	private JSONObject defaults;
	private View mainView;
	/**
	 * Guards against double submission: set before a save or delete is processed, and reset by
	 * each error dialog's OK button or by a failed write. A successful save leaves it set because
	 * the activity finishes.
	 */
	private Boolean hasClicked = false;
	/**
	 * The timepicker dialog currently on screen; its positive handler reads the TimePicker through
	 * this field, so each buildTimepickerDialog call replaces it.
	 */
	private AlertDialog alertDialog;
	private AlertDialog statusAlertDialog;
	private String currentWOId;
	private String currentWOTechRn;
	private String currentWODateScheduled;
	private String currentWOTimeScheduled;
	private String currentEquipId;
	private String currentLaborRn;
	/**
	 * Start time picked in the first timepicker step, held until the stop step confirms it; 0
	 * means none is pending and the start dialog then falls back to timepickerStartTime.
	 */
	private long tempTimepickerStartTime;
	/**
	 * Confirmed start and stop in epoch milliseconds, set by the stop dialog or, for an existing
	 * row, from its stored StartTime and StopTime in getData; saving uses only their hour and
	 * minute.
	 */
	private long timepickerStartTime;
	private long timepickerStopTime;
	/**
	 * hours[i] is the stored value for the label displayedHours[i], and the same holds for
	 * billHours and displayedBillHours; index i is always the spinner position, so the arrays must
	 * be rebuilt together with their spinner.
	 */
	private String hours[];
	private String displayedHours[];
	private String billHours[];
	private String displayedBillHours[];
	/**
	 * Labor type ids in the same order as the labor rate spinner entries built in getData, so a
	 * spinner position maps straight to an id.
	 */
	private String laborTypes[];
	/**
	 * When true, dates come from the selected payroll period; otherwise the date list is the last
	 * displayLaborDays days counting back from today.
	 */
	private Boolean displayPayPeriod = true;
	private int displayLaborDays = 7;
	private boolean useTimepicker = false;
	/**
	 * Read by the period spinner listener: its first event selects today for a new entry or the
	 * stored date for an existing one, and every later event selects today.
	 */
	private boolean first = true;
	/**
	 * Lets the technician listener skip its first event for an existing entry, so the stored labor
	 * rate and pay type are not replaced by the technician's defaults on load.
	 */
	private boolean techFirst = true;
	private final String rowId_Tech = "technician_id";
	private final String rowId_TimeRange = "time_range";
	private final String rowId_Hours = "hours";
	private final String rowId_LaborRate = "labor_type_id";
	private final String rowId_PayType = "pay_type_id";
	private final String rowId_PeriodId = "Period Id";
	private final String rowId_Date = "date";
	private final String rowId_UnitPrice = "unit_price";
	private final String rowId_BillHours = "bill_hours";
	private final String rowId_Price = "price";
	private final String rowId_Taxable = "taxable";
	private final String rowId_QuoteRN = "quoteRN";
	private final String rowId_Description = "description";
	/**
	 * Row order handed to AddEditAdapter; each id is also the key in every JSON object passed to
	 * it and the tag used to find the built widget.
	 */
	private final String rowIDs[] = {
		rowId_Tech, rowId_TimeRange, rowId_Hours, rowId_LaborRate, rowId_PayType, rowId_PeriodId, rowId_Date, 
		rowId_UnitPrice, rowId_BillHours, rowId_Price, rowId_Taxable, rowId_QuoteRN, rowId_Description
	};
	/**
	 * Set from the work order's Overhead column; it switches job use from Direct to Indirect in
	 * getData and makes the technician listener use overhead labor rate and pay type.
	 */
	private boolean overhead = false;
	/**
	 * True when the row carries a non-blank QuoteRN; bill hours are then disabled, not
	 * auto-adjusted by the hours listener, and kept when the timepicker rebuilds the hour arrays.
	 */
	private boolean fromQuote = false;
	private boolean allowLaborDescriptionEdits = false;
	/**
	 * True only when config gives a billable step other than 0 or -1 and both a min and max other
	 * than -1; the hours listener then maps hours onto a separate bill hours list instead of using
	 * the same position.
	 */
	private boolean differentBillable = false;
	/**
	 * Parallel lists filled once in getData: payTypeIds[i] is the id and payTypeDisplay[i] the "id
	 * - description" text at pay type spinner position i.
	 */
	private final ArrayList<String> payTypeIds = new ArrayList<String>();
	private final ArrayList<String> payTypeDisplay = new ArrayList<String>();

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			
			Bundle extras = getIntent().getExtras();
			currentWOId = extras.getString("wo_id");
			currentWODateScheduled = extras.getString("wo_date");
			currentWOTimeScheduled = extras.getString("wo_time");
			currentEquipId = extras.getString("equip_id");
			currentLaborRn = extras.getString("labor_rn");
			currentWOTechRn = extras.getString("woTechRn");
			setTitle("Labor Details for Equip/Service: " + currentEquipId);
			
			// Get activity configuration, including whether we should use a minimum and maximum for billable hours
			int step = -1;
			double min = -1, max = -1;
			try {
				displayPayPeriod = TechAnywhereDroid.configs.getBoolean("displayPayPeriod");
				displayLaborDays = TechAnywhereDroid.configs.getInt("configLaborDays");
				useTimepicker = TechAnywhereDroid.configs.getBoolean("configEnableLaborTimepicker");
				allowLaborDescriptionEdits = TechAnywhereDroid.configs.getBoolean("configAllowLaborDescriptionEdits");
				step = TechAnywhereDroid.configs.getInt("billable_hour_list_step_size");
				min = TechAnywhereDroid.configs.getDouble("billable_hour_list_min");
				max = TechAnywhereDroid.configs.getDouble("billable_hour_list_max");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			
			// Display labels for each row, keyed by the same row ids as the input types and
			// values.
			JSONObject labels_obj = new JSONObject();
			labels_obj.put(rowId_Tech, "Technician");
			labels_obj.put(rowId_TimeRange, "Start/Stop Times");
			labels_obj.put(rowId_Hours, "Hours");
			labels_obj.put(rowId_LaborRate, "Labor Rate");
			labels_obj.put(rowId_PayType, "Pay Type");
			labels_obj.put(rowId_PeriodId, "Period Id");
			labels_obj.put(rowId_Date, "Date");
			labels_obj.put(rowId_UnitPrice, "Unit Price");
			labels_obj.put(rowId_BillHours, "Bill Hours");
			labels_obj.put(rowId_Price, "Price");
			labels_obj.put(rowId_Taxable, "Taxable");
			labels_obj.put(rowId_QuoteRN, "Quote RN");
			labels_obj.put(rowId_Description, "Description");
			
			// input type codes understood by AddEditAdapter
			JSONObject input_obj = new JSONObject();
			input_obj.put(rowId_Tech, AddEditAdapter.spinner);
			input_obj.put(rowId_TimeRange, AddEditAdapter.none);
			input_obj.put(rowId_Hours, AddEditAdapter.spinner);
			input_obj.put(rowId_LaborRate, AddEditAdapter.spinner);
			input_obj.put(rowId_PayType, AddEditAdapter.spinner);
			input_obj.put(rowId_PeriodId, AddEditAdapter.none);
			input_obj.put(rowId_Date, AddEditAdapter.spinner);
			input_obj.put(rowId_UnitPrice, AddEditAdapter.edit);
			input_obj.put(rowId_BillHours, AddEditAdapter.spinner);
			input_obj.put(rowId_Price, AddEditAdapter.text);
			input_obj.put(rowId_Taxable, AddEditAdapter.spinner);
			input_obj.put(rowId_QuoteRN, AddEditAdapter.none);
			input_obj.put(rowId_Description, AddEditAdapter.text);
			
			// Size values passed to AddEditAdapter for edit rows: unit price always gets 9, and
			// description gets 256 only when it becomes an editable field.
			JSONObject editboxSize = new JSONObject();
			editboxSize.put(rowId_UnitPrice, 9);
			
			// Example: step 1 with min 0.5 and max 8 sets the flag; step 0, or any of the three
			// left at -1, keeps it false.
			if (step != 0 && step != -1 && min != -1 && max != -1)
				differentBillable = true;
			
			// Config can upgrade three rows from their base input types: period id to a spinner,
			// time range to a button and description to an edit box.
			if (displayPayPeriod)
				input_obj.put(rowId_PeriodId, AddEditAdapter.spinner);
			if (useTimepicker)
				input_obj.put(rowId_TimeRange, AddEditAdapter.button);
			if (allowLaborDescriptionEdits) {
				input_obj.put(rowId_Description, AddEditAdapter.edit);
				editboxSize.put(rowId_Description, 256);
			}
			
			// Extra button handed to AddEditAdapter that opens the work order's status log dialog.
			Button statusLogButton = new Button(this);
			statusLogButton.setText("Status Log");
			statusLogButton.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					TechAnywhereDroid.buildStatusLogDialog(LaborEditCOD.this, currentWOId);
				}
			});
			
			// Must run before getData, which reads overhead to choose Direct or Indirect job use.
			// A work order row whose Overhead is "y" in any case sets the flag; no row leaves it
			// false.
			Cursor c = TechAnywhereDroid.getDatabase(LaborEditCOD.this).rawQuery(
					"SELECT Overhead FROM wo_list WHERE [Work Order Id] = ? AND [Date Scheduled] = ? AND [Time Scheduled] = ?", 
					new String[]{ currentWOId, currentWODateScheduled, currentWOTimeScheduled });
			if (c.moveToFirst()) {
				String ovr = c.getString(0);
				
				if (ovr.toLowerCase(Locale.getDefault()).equals("y"))
					overhead = true;
			}
			c.close();
			
			// Counts rows with this RN that are transmitted or signed off; a non-zero count makes
			// laborUsed true, and its negation is the adapter's last argument.
			c = TechAnywhereDroid.getDatabase(LaborEditCOD.this).rawQuery(
					"SELECT COUNT(*) FROM wo_labor_list WHERE (Transmitted = 'y' OR SignedOff = 'y') and RN = ?",
					new String[] { currentLaborRn } );
			boolean laborUsed = false;
			if (c.moveToFirst())
				if (!c.getString(0).equals("0"))
					laborUsed = true;
			c.close();
			
			// Order matters: getDefaults reads displayedHours, hours, billHours, payTypeIds and
			// payTypeDisplay, which getData fills.
			JSONObject inputs_obj = getData();
			defaults = getDefaults();
			
			// A row that came from a quote shows its QuoteRN row as text instead of hiding it.
			if (!inputs_obj.getString(rowId_QuoteRN).trim().equals("")) {
				fromQuote = true;
				input_obj.put(rowId_QuoteRN, AddEditAdapter.text);
			}
			// The last argument is false once the row has been transmitted or signed off.
			AddEditAdapter aea = new AddEditAdapter(labels_obj, rowIDs, input_obj, inputs_obj, defaults, 
					(currentLaborRn.equals("0") ? AddEditAdapter.addMode : AddEditAdapter.editMode), 
					editboxSize, false, statusLogButton, true, !laborUsed);
			// Mode comes from labor_rn: "0" builds an add form, any other value an edit form; all
			// later widget lookups go through this root view by row id tag.
			mainView = aea.buildView(this);
			setContentView(mainView);
			
			if (allowLaborDescriptionEdits)
				((EditText) mainView.findViewWithTag(rowId_Description)).setSelectAllOnFocus(true);
			
			// Rebuilds the date list whenever a payroll period is selected, including the event
			// fired when the spinner first settles.
			if (displayPayPeriod) {
				final Spinner periodSpinner = (Spinner) mainView.findViewWithTag(rowId_PeriodId);
				periodSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
						String[] dates;
						ArrayList<String> dateList = new ArrayList<String>();
						
						String[] selectionArgs = new String[] { (String) periodSpinner.getItemAtPosition(arg2) };
						
						Cursor c = TechAnywhereDroid.getDatabase(LaborEditCOD.this).rawQuery(
								"SELECT [Days in Period], [Start Date] FROM static_labor_date_list WHERE [Period Id] = ?", selectionArgs);
						// Start Date is split on '-' as year, month, day, with the month lowered
						// by one because Calendar months start at 0; the loop then emits Days in
						// Period consecutive dates, so 7 days gives seven dates from the start
						// date on.
						if (c.moveToFirst()) {
							Calendar cal = Calendar.getInstance();
							cal.set( 
									Integer.parseInt(c.getString(1).split("-")[0]), 
									Integer.parseInt(c.getString(1).split("-")[1]) - 1, 
									Integer.parseInt(c.getString(1).split("-")[2]) 
									);
							
							for (int i = 0; i < c.getInt(0); i++) {
								dateList.add((new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())).format(cal.getTime()));
								cal.add(Calendar.DATE, 1);
							}
						}
						c.close();
						
						dates = new String[dateList.size()];
						dateList.toArray(dates);
						
						// A fresh adapter replaces the old date list, so the selection must be set
						// again afterward.
						Spinner dateSpinner = (Spinner) mainView.findViewWithTag(rowId_Date);
						ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
								LaborEditCOD.this, android.R.layout.simple_spinner_item);
						spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						dateSpinner.setAdapter(spinnerArrayAdapter);
						
						for (int i = 0; i < dates.length; i++)
							spinnerArrayAdapter.add(dates[i]);
						
						// Set default date to today
						if (first && currentLaborRn.equals("0")) {
							// Three cases: the first event for a new entry selects today and
							// clears first; the first event for an existing entry selects its
							// stored date from defaults; every later event selects today's
							// position in the new list.
							String todayDate = (new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())).format((new Date()));
							first = false;
							dateSpinner.setSelection(spinnerArrayAdapter.getPosition(todayDate));
						} else if (!first)
							dateSpinner.setSelection(spinnerArrayAdapter.getPosition((new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())).format((new Date()))));
						else
							try {
								first = false;
								dateSpinner.setSelection(spinnerArrayAdapter.getPosition(defaults.getString(rowId_Date)));
							} catch (JSONException e) {
								e.printStackTrace();
							}
					}

					public void onNothingSelected(AdapterView<?> arg0) { }
				});
			}
			
			// For an existing entry, the adapter's used-default flags for labor rate and pay type
			// decide the toast, which names one field or both to reselect.
			if (!currentLaborRn.equals("0")) {
				JSONObject usedDefaults = aea.returnUsedDefaultArray();
				
				if (!usedDefaults.getBoolean(rowId_LaborRate) || !usedDefaults.getBoolean(rowId_PayType)) {
					String missingField = "";
					
					if (!usedDefaults.getBoolean(rowId_LaborRate) && !usedDefaults.getBoolean(rowId_PayType))
						missingField = "Labor rate and pay type";
					else if (!usedDefaults.getBoolean(rowId_LaborRate))
						missingField = "Labor rate";
					else
						missingField = "Pay type";
					
					Toast.makeText(this, missingField + " previously selected for entry no longer valid. Please select new " + missingField.toLowerCase(Locale.getDefault()) + ".", Toast.LENGTH_LONG).show();
				}
			}
			
			// disable bill hours if built from quote
			if (fromQuote)
				((Spinner) mainView.findViewWithTag(rowId_BillHours)).setEnabled(false);
			
			// Must run after mainView exists, since it attaches listeners to the unit price and
			// bill hours widgets found by tag.
			setupPriceCalcListeners();
			
			((Spinner) mainView.findViewWithTag(rowId_Hours)).setOnItemSelectedListener(new OnItemSelectedListener() {
				// Skips the first selection event so bill hours loaded for the row are kept; quote
				// rows and flat-rate billing never let hours change bill hours.
				private boolean first = true;
				
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					try {
						if (first || fromQuote || TechAnywhereDroid.configs.getBoolean("configEnableFlatRateBilling"))
							first = false;
						else {
							// Without differentBillable, bill hours takes the same position as
							// hours. With it, the first bill hour not below the chosen hours wins,
							// else the last entry. Entry 0 is skipped when it is larger than entry
							// 1. Example: hours 1.3 and bill hours 0.5, 1.0, 1.5, 2.0 select 1.5
							// at index 2.
							int index = arg2;
							if (differentBillable) {
								index = billHours.length - 1;
								int start = 0;
								if (Double.parseDouble(billHours[1]) < Double.parseDouble(billHours[0]))
									start = 1;
								
								for (int i = start; i < billHours.length; i++) {
									if (Double.parseDouble(hours[arg2]) <= Double.parseDouble(billHours[i])) {
										index = i;
										break;
									}
								}
							}
							
							((Spinner) mainView.findViewWithTag(rowId_BillHours)).setSelection(index);
						}
					} catch (JSONException e) {
					}
				}

				public void onNothingSelected(AdapterView<?> arg0) { }
			});
			
			((Spinner) mainView.findViewWithTag(rowId_LaborRate)).setOnItemSelectedListener(new OnItemSelectedListener() {
				// Fills unit price from the labor type and sets the description text. For an
				// existing entry the first event is skipped so the stored unit price and
				// description stay as loaded.
				private boolean first = true;
				
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					if (!first || currentLaborRn.equals("0")) {
						String selected = laborTypes[arg0.getSelectedItemPosition()];
						if (selected != null && !selected.equals("")) {
							Cursor c = TechAnywhereDroid.getDatabase(LaborEditCOD.this).rawQuery(
									"SELECT [Unit Price] FROM static_labor_type_list WHERE [Labor Type Id] = ?",
									new String[] { selected });
							if (c.moveToFirst())
								((EditText)mainView.findViewWithTag(rowId_UnitPrice)).setText(c.getString(0));
							c.close();
						}
						
						// Description is written to an EditText or a TextView to match the input
						// type chosen for the description row in onCreate.
						String laborDesc = Labor.returnLaborRateDescription(TechAnywhereDroid.getDatabase(LaborEditCOD.this), laborTypes[arg2], false);
						if (allowLaborDescriptionEdits)
							((EditText)mainView.findViewWithTag(rowId_Description)).setText(laborDesc);
						else
							((TextView)mainView.findViewWithTag(rowId_Description)).setText(laborDesc);
					}
					else
						first = false;
				}
				
				public void onNothingSelected(AdapterView<?> arg0) { }
			});
			
			// On technician change, finds that technician's default labor rate and pay type,
			// selects them, and shows an error dialog for any default it cannot match.
			final Spinner techSpinner = (Spinner) mainView.findViewWithTag(rowId_Tech);
			techSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					if (currentLaborRn.equals("0") || !techFirst) {
						Cursor c;
						String laborId = "";
						String pay_type_id = "";
						// Overhead work orders take the pay type from tech_overhead_pay_type_rn.
						// Labor comes from the configOverheadLaborRate RN when set; otherwise the
						// technician's own labor type if its job use is All or Indirect, else the
						// first such labor type by id.
						if (overhead) {
							int id = -1;
							try {
								id = TechAnywhereDroid.configs.getInt("configOverheadLaborRate");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
							c = TechAnywhereDroid.getDatabase(LaborEditCOD.this).rawQuery(
									"SELECT [Pay Type Id] FROM static_pay_type_list, tech_info_list WHERE RN = tech_overhead_pay_type_rn", null);
							if (c.moveToFirst())
								pay_type_id = c.getString(0);
							
							Cursor laborCursor = null;
							if (id == -1) {
								boolean found = false;
								
								Cursor techLaborCursor = TechAnywhereDroid.getDatabase(LaborEditCOD.this).rawQuery(
										"SELECT [Labor Type Id], Description FROM static_labor_type_list, tech_info_list WHERE tech_labor_type_id = [Labor Type Id] AND (JobUse = 'All' OR JobUse = ?)", 
										new String[] { "Indirect" });
								if (techLaborCursor.moveToFirst()) {
									found = true;
									laborId = techLaborCursor.getString(0) + " - " + techLaborCursor.getString(1);
								}
								techLaborCursor.close();
								
								if (!found) {
									laborCursor = TechAnywhereDroid.getDatabase(LaborEditCOD.this).rawQuery(
											"SELECT [Labor Type Id], Description FROM static_labor_type_list WHERE RN = (SELECT RN FROM static_labor_type_list WHERE JobUse = 'All' OR JobUse = ? ORDER BY [Labor Type Id] LIMIT 1)", 
											new String[] { "Indirect" });
									if (laborCursor.moveToFirst())
										laborId = laborCursor.getString(0) + " - " + laborCursor.getString(1);
								}
							} else {
								laborCursor = TechAnywhereDroid.getDatabase(LaborEditCOD.this).rawQuery(
										"SELECT [Labor Type Id], Description FROM static_labor_type_list WHERE RN = ?", new String[] { "" + id });
								if (laborCursor.moveToFirst())
									laborId = laborCursor.getString(0) + " - " + laborCursor.getString(1);
							}
							
							if (laborCursor != null)
								laborCursor.close();
						} else {
							String tech_id = "";
							
							// Non-overhead work orders read the selected technician's LaborRate
							// and PayType columns; no matching row leaves both empty, so both
							// error flags stay set.
							c = TechAnywhereDroid.getDatabase(LaborEditCOD.this).rawQuery(
								"SELECT LaborRate, PayType FROM static_technician_list WHERE [Tech Name] = ?",
								new String[] { (String) techSpinner.getSelectedItem() });
							if (c.moveToFirst()) {
								tech_id = c.getString(0);
								laborId = Labor.returnLaborRateDescription(TechAnywhereDroid.getDatabase(LaborEditCOD.this), tech_id, true);
								pay_type_id = c.getString(1);
							}
						}
						
						Spinner laSpinner = (Spinner) mainView.findViewWithTag(rowId_LaborRate);
						Spinner pSpinner = (Spinner) mainView.findViewWithTag(rowId_PayType);
						
						// Labor rate is matched by full text against the "id - description"
						// entries built in getData; both spinners fall back to position 0 when no
						// match is found, and the dialog reports which defaults were missing.
						ArrayAdapter<String> jSpinnerArrayAdapter = (ArrayAdapter<String>) laSpinner.getAdapter();
						int key = 0;
						boolean errorLA = true;
						for (int i = 0; i < jSpinnerArrayAdapter.getCount(); i++)
							if ((jSpinnerArrayAdapter.getItem(i)).equals(laborId)) {
								key = i;
								errorLA = false;
								break;
							}
						
						int pay_key = 0;
						boolean error_pay = true;
						if (payTypeIds.indexOf(pay_type_id) >= 0) {
							pay_key = payTypeIds.indexOf(pay_type_id);
							error_pay = false;
						}
						
						laSpinner.setSelection(key);
						pSpinner.setSelection(pay_key);
						c.close();
						
						if (errorLA || error_pay) {
							String message = "";
							if (errorLA && error_pay)
								message = "Missing defaults (labor rate and pay type) for selected technician.";
							else if (errorLA)
								message = "Missing default (labor rate) for selected technician.";
							else
								message = "Missing default (pay type) for selected technician.";
							
							(new AlertDialog.Builder(LaborEditCOD.this)
							.setIconAttribute(android.R.attr.alertDialogIcon)
							.setTitle("Error")
							.setMessage(message)
							.setNeutralButton("OK", null))
							.show();
						}
					} else
						techFirst = false;
				}

				public void onNothingSelected(AdapterView<?> arg0) { }
			});
			
			// The time range button starts the two-step picker at the start-time dialog.
			if (useTimepicker)
				((Button)mainView.findViewWithTag(rowId_TimeRange)).setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						buildTimepickerDialog(0);
					}
				});
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		
		// Reached only when the main setup block did not return on a JSONException; a missing
		// configTimepickerOnly key leaves the hours spinner enabled.
		boolean timepickerOnly = false;
		try {
			timepickerOnly = TechAnywhereDroid.configs.getBoolean("configTimepickerOnly");
		} catch (JSONException e) {
		}
		if (timepickerOnly)
			((Spinner) mainView.findViewWithTag(rowId_Hours)).setEnabled(false);

		((EditText) mainView.findViewWithTag(rowId_UnitPrice)).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		(mainView.findViewWithTag("btnLeft")).setOnClickListener(this);
		// btnLeft is the save action in onClick; config can hide it, and a missing key keeps it
		// shown.
		boolean showManualEntry = true;
		try {
			showManualEntry = TechAnywhereDroid.configs.getBoolean("configEnableManualLaborEntry");
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!showManualEntry)
			(mainView.findViewWithTag("btnLeft")).setVisibility(View.GONE);
		(mainView.findViewWithTag(rowId_Price)).setFocusableInTouchMode(true);
		(mainView.findViewWithTag(rowId_Price)).requestFocus();
		// Only an existing row gets a delete action on btnRight.
		if (!currentLaborRn.equals("0"))
			(mainView.findViewWithTag("btnRight")).setOnClickListener(this);
	}
	
	/**
	 * Saves the technician id and the config JSON as a string so onRestoreInstanceState can put
	 * them back into TechAnywhereDroid's static fields.
	 */
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString("TechId", TechAnywhereDroid.TechnicianId);
		savedInstanceState.putString("configs", TechAnywhereDroid.configs.toString());
	}
	
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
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
	
	/**
	 * The home item returns homeResult to the caller and closes the form without saving.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.aedhome:
			this.setResult(TechAnywhereDroid.homeResult);
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Shows one step of the time range picker: requestCode 0 asks for the start, any other value
	 * for the stop. Next stores a pending start and opens the stop step; Previous reopens the
	 * start step. Save sets the range, hours and bill hours. Both steps add shortcut buttons fed
	 * from the work order's status changes.
	 */
	private void buildTimepickerDialog(final int requestCode) {
		final String title, positiveButtonText, negativeButtonText;
		final Calendar cal = Calendar.getInstance();
		
		if (requestCode == 0) {
			title = "Select Start Time";
			positiveButtonText = "Next";
			negativeButtonText = "Cancel";
		} else {
			title = "Select Stop Time";
			positiveButtonText = "Save";
			negativeButtonText = "Previous";
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(View.inflate(this, R.layout.single_timerange_picker, null));
		builder.setTitle(title);
		builder.setPositiveButton(
				positiveButtonText,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Calendar timepicker = Calendar.getInstance();
						
						TimePicker timePicker = (TimePicker) alertDialog.findViewById(R.id.timepicker);
						timePicker.clearFocus();
						
						if (requestCode == 0) {
							timepicker.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
							timepicker.set(Calendar.MINUTE, timePicker.getCurrentMinute());
							
							// Only hour and minute are taken from the picker, on today's date; the
							// stop step rebuilds both times from them.
							tempTimepickerStartTime = timepicker.getTime().getTime();
							buildTimepickerDialog(1);
						} else {
							timepicker.setTimeInMillis(tempTimepickerStartTime);
							
							int start_hour = timepicker.get(Calendar.HOUR_OF_DAY);
							int start_minute = timepicker.get(Calendar.MINUTE);
							int stop_hour = timePicker.getCurrentHour();
							int stop_minute = timePicker.getCurrentMinute();
							
							Calendar start_time = Calendar.getInstance();
							Calendar stop_time = Calendar.getInstance();
							start_time.set(Calendar.HOUR_OF_DAY, start_hour);
							start_time.set(Calendar.MINUTE, start_minute);
							start_time.set(Calendar.SECOND, 0);
							start_time.set(Calendar.MILLISECOND, 0);
							stop_time.set(Calendar.HOUR_OF_DAY, stop_hour);
							stop_time.set(Calendar.MINUTE, stop_minute);
							stop_time.set(Calendar.SECOND, 0);
							stop_time.set(Calendar.MILLISECOND, 0);
							
							// A stop earlier than the start is moved to the next day, so 22:00 to
							// 01:30 counts as 3.5 hours rather than a negative span.
							if (start_time.getTime().getTime() > stop_time.getTime().getTime())
								stop_time.set(Calendar.DAY_OF_MONTH, stop_time.get(Calendar.DAY_OF_MONTH) + 1);
							
							timepickerStartTime = start_time.getTime().getTime();
							timepickerStopTime = stop_time.getTime().getTime();
							
							((Button) mainView.findViewWithTag(rowId_TimeRange)).setText(
									setHours(start_time.get(Calendar.HOUR)) + ":" + addLeadingZero(start_time.get(Calendar.MINUTE)) + 
									" " + getAMPM(start_time.get(Calendar.AM_PM)) + 
									" - " + 
									setHours(stop_time.get(Calendar.HOUR)) + ":" + addLeadingZero(stop_time.get(Calendar.MINUTE)) + 
									" " + getAMPM(stop_time.get(Calendar.AM_PM))
									);
							
							// Worked example: 08:00 to 10:45 is 165 minutes, giving timepickerHour
							// 2, 45 minutes within the hour, and selectedHours 2.75.
							long timepickerMilliseconds = stop_time.getTime().getTime() - start_time.getTime().getTime();
							long timepickerSeconds = timepickerMilliseconds / 1000;
							long timepickerMinutes = timepickerSeconds / 60;
							long timepickerMinutesWithinHour = timepickerMinutes % 60;
							int timepickerHour = (int) Math.floor(timepickerMinutes / 60);
							
							double selectedHours = timepickerHour + (timepickerMinutesWithinHour / 60.0);
							
							Spinner hoursSpinner = (Spinner) mainView.findViewWithTag(rowId_Hours);
							String timepickerRoundingRule = "off";
							try {
								timepickerRoundingRule = TechAnywhereDroid.configs.getString("configTimepickerRoundingRule").trim();
							} catch (JSONException e2) {
							}
							
							// Rebuilds the hour lists with false as the last argument (getData
							// passes true), discarding any exact value inserted by an earlier
							// pick; quote rows keep their bill hour lists.
							String[][] hoursLists = Labor.returnHourArrays(TechAnywhereDroid.getDatabase(LaborEditCOD.this), currentLaborRn, false);
							
							hours = hoursLists[0];
							displayedHours = hoursLists[1];
							if (!fromQuote) {
								billHours = hoursLists[2];
								displayedBillHours = hoursLists[3];
							}
							
							buildHourSpinner(hoursSpinner);
							
							Spinner bilHoursSpinner = (Spinner) mainView.findViewWithTag(rowId_BillHours);
							// The bill hour label shown before the rebuild is kept so flat-rate
							// billing can restore the same choice afterward.
							String displayedSelectedBillableHour = (String) bilHoursSpinner.getSelectedItem();
							
							buildBillHourSpinner(bilHoursSpinner);
							
							// key is the first listed hours value not below the picked duration;
							// when none is large enough, rounding falls back to off.
							int key = 0;
							boolean error = true;
							for (int i = 0; i < hours.length; i++)
								if (selectedHours <= Double.parseDouble(hours[i])) {
									key = i;
									error = false;
									break;
								}
							
							if (error)
								timepickerRoundingRule = "off";
							
							// Rounding rules: up takes key; down takes key on an exact match, else
							// the entry before it; nearest compares key with key-1 and ties go up.
							// Example: list 2.5, 3.0 with 2.75 gives 3.0 under nearest, and 2.6
							// gives 2.5.
							if (timepickerRoundingRule.equals("up")) {
								hoursSpinner.setSelection(key);
							} else if (timepickerRoundingRule.equals("down") && selectedHours == Double.parseDouble(hours[key])) {
								hoursSpinner.setSelection(key);
							} else if (timepickerRoundingRule.equals("down")) {
								hoursSpinner.setSelection(key > 0 ? key - 1 : 0);
							} else if (timepickerRoundingRule.equals("nearest")) {
								if (key == 0)
									hoursSpinner.setSelection(key);
								else {
									if ((Double.parseDouble(hours[key]) - selectedHours) <= (selectedHours - Double.parseDouble(hours[key-1])))
										hoursSpinner.setSelection(key);
									else
										hoursSpinner.setSelection(key - 1);
								}
							} else {
								// Off or any unknown rule inserts the exact duration at position
								// 0, rounded half up to two places, e.g. 1 h 20 m becomes "1.33"
								// labelled "1.33 hrs (1 hrs 20 mins)". Bill hours mirror this list
								// unless differentBillable.
								BigDecimal bd;
								bd = new BigDecimal(selectedHours).setScale(2, BigDecimal.ROUND_HALF_UP);
								
								String newHour = bd.toString();
								
								String[] displayedHoursTemp = new String[displayedHours.length + 1];	
								String[] hoursTemp = new String[hours.length + 1];
								hoursTemp[0] = newHour;
								displayedHoursTemp[0] = newHour + " hrs (" + timepickerHour + " hrs " + timepickerMinutesWithinHour + " mins)";
								
								for (int i = 0; i < hours.length; i++)
									hoursTemp[i + 1] = hours[i];
								
								for (int i = 0; i < displayedHours.length; i++)
									displayedHoursTemp[i + 1] = displayedHours[i];
								
								hours = hoursTemp;
								displayedHours = displayedHoursTemp;
	
								buildHourSpinner(hoursSpinner);
								
								if (!fromQuote) {
									if (!differentBillable) {
										billHours = hours;
										displayedBillHours = displayedHours;
									}
									
									buildBillHourSpinner(bilHoursSpinner);
								}
								
								hoursSpinner.setSelection(0);
							}
							
							boolean flatRateBilling = false;
							try {
								flatRateBilling = TechAnywhereDroid.configs.getBoolean("configEnableFlatRateBilling");
							} catch (Exception e) {
								e.printStackTrace();
							}
							// Flat-rate billing keeps the bill hours the user had, matched by
							// label against displayedBillHours. It falls back to position 1 when the
							// label is gone.
							if (flatRateBilling) {
								int index = -1;
								for (int i = 0; i < displayedBillHours.length; i++) {
									if (displayedBillHours[i].equals(displayedSelectedBillableHour)) {
										index = i;
										break;
									}
								}
								
								if (index == -1)
									bilHoursSpinner.setSelection(1);
								else
									bilHoursSpinner.setSelection(index);
							}
						}
					}
				});
		// Cancel in the start step drops the pending start; Previous in the stop step reopens the
		// start step.
		builder.setNegativeButton(
				negativeButtonText,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (requestCode == 0) {
							tempTimepickerStartTime = 0;
						} else
							buildTimepickerDialog(0);
					}
				});
		alertDialog = builder.create();
		// Not cancelable, so the dialog only closes through its buttons.
		alertDialog.setCancelable(false);
		
		alertDialog.show();
		
		// The picker is looked up after show(), through the dialog, because the layout was passed
		// to the builder without a reference to it being kept.
		final TimePicker timePicker = (TimePicker) alertDialog.findViewById(R.id.timepicker);
		
		// The start step shows the pending start, else the confirmed start; the stop step shows
		// the confirmed stop; otherwise the picker keeps its own initial time.
		if (requestCode == 0) {
			if (tempTimepickerStartTime != 0) {
				cal.setTimeInMillis(tempTimepickerStartTime);
				timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
				timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
			} else if (timepickerStartTime != 0) {
				cal.setTimeInMillis(timepickerStartTime);
				timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
				timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
			}
		} else if (timepickerStopTime != 0) {
			cal.setTimeInMillis(timepickerStopTime);
			timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
			timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
		}
		
		// Rows for the status log list as {status, formatted time}; columns is passed to
		// ListTableAdapter as it is.
		final List<String[]> rowList = new LinkedList<String[]>();
		final String[] headerList = {"Status", "Time"};
		final int[] columns = new int[2];

		Cursor c = TechAnywhereDroid.getDatabase(LaborEditCOD.this).rawQuery(
				"SELECT Status, DateTimeChanged, TimeZone, DST FROM wo_status_change_list " + 
				"WHERE [Work Order Id] = ? " + 
				"ORDER BY DateTimeChanged", new String[] { currentWOId });
		boolean showStatusLog = (c.getCount() > 0 ? true : false);
		
		String lastOnsiteTime = null, lastTravelTime = null;
		if (c.moveToFirst())
			while (!c.isAfterLast()) {
				// DateTimeChanged is read as "yyyy-MM-dd HH:mm:ss:SSS"; a value that fails to
				// parse ends the method here, before any shortcut button below is wired.
				SimpleDateFormat dateTimeInputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.getDefault());
				SimpleDateFormat dateTimeOutputFormat = new SimpleDateFormat("MMM dd h:mm a", Locale.getDefault());
				
				Date d = null;
				try {
					d = dateTimeInputFormat.parse(c.getString(1));
				} catch (ParseException e) {
					e.printStackTrace();
					return;
				}
				
				rowList.add(new String[] { c.getString(0), dateTimeOutputFormat.format(d) });
				
				// Rows are ordered by DateTimeChanged, so each variable ends up holding the latest
				// Onsite or Travel time, matched after trimming and lowercasing.
				if (c.getString(0).toLowerCase(Locale.getDefault()).trim().equals("onsite"))
					lastOnsiteTime = c.getString(1);
				else if (c.getString(0).toLowerCase(Locale.getDefault()).trim().equals("travel"))
					lastTravelTime = c.getString(1);
				
				c.moveToNext();
			}
		
		c.close();
		
		Button btnLastTravel = (Button) alertDialog.findViewById(R.id.btnLastTravel);
		if (lastTravelTime != null) {
			final String travelTime = lastTravelTime;
			btnLastTravel.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (!travelTime.equals("")) {
						// Takes the text after the first space and splits it on ':', so an
						// "HH:mm:ss:SSS" part of 14:05 sets hour 14 and minute 5 in 24-hour form.
						String[] splitTime = travelTime.split(" ")[1].split(":");
						timePicker.setCurrentHour(Integer.parseInt(splitTime[0]));
						timePicker.setCurrentMinute(Integer.parseInt(splitTime[1]));
					}
				}
			});
		} else
			btnLastTravel.setEnabled(false);
		
		Button btnLastOnsite = (Button) alertDialog.findViewById(R.id.btnLastOnsite);
		if (lastOnsiteTime != null) {
			final String onsiteTime = lastOnsiteTime;
			btnLastOnsite.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (!onsiteTime.equals("")) {
						String[] splitTime = onsiteTime.split(" ")[1].split(":");
						timePicker.setCurrentHour(Integer.parseInt(splitTime[0]));
						timePicker.setCurrentMinute(Integer.parseInt(splitTime[1]));
					}
				}
			});
		} else
			btnLastOnsite.setEnabled(false);
		
		Button btnStatusLog = (Button) alertDialog.findViewById(R.id.btnStatusLog);
		if (showStatusLog)
			btnStatusLog.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					
					// Only the first attribute is read, as the list background resource; 0 when
					// the theme lacks it.
					TypedArray styledAttributes = obtainStyledAttributes(new int[] { R.attr.standardBackgrondDrawable, R.attr.altBackgroundDrawable });
					@SuppressWarnings("deprecation")
					int backgroundId = styledAttributes.getResourceId(0, 0);
					
					ListView lv = (ListView) View.inflate(LaborEditCOD.this, R.layout.listview, null);
					
					lv.setAdapter(new ListTableAdapter(LaborEditCOD.this, headerList, rowList, columns));
					int color = TechAnywhereDroid.getTopBarColor(LaborEditCOD.this);
					lv.setDivider(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { color, color, color } ));
					lv.setDividerHeight(1);
					lv.setTextFilterEnabled(true);
					
					// Background and selector are applied only above API level 10.
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
						lv.setBackgroundResource(backgroundId);
						lv.setSelector(TechAnywhereDroid.listSelectorDrawableTheme);
					}
					
					lv.setScrollingCacheEnabled(false);
					
					lv.setOnItemClickListener(new OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// Rows show "MMM dd h:mm a", so token 2 is h:mm. 12 with AM becomes 0,
							// and PM adds 12 except at 12; e.g. "3:15 PM" sets 15:15.
							String time = ((String[]) rowList.get(position))[1];
							
							if (!time.equals("")) {
								// Parse hour and minute from the displayed time, converting to 24-hour
								String[] splitTime = time.split(" ");
								splitTime = splitTime[2].split(":");
								int hour = Integer.parseInt(splitTime[0]);
								int minute = Integer.parseInt(splitTime[1]);
								
								if (hour == 12 && time.contains("AM"))
									hour = 0;
								else if (hour != 12 && time.contains("PM"))
									hour = hour + 12;
								
								timePicker.setCurrentHour(hour);
								timePicker.setCurrentMinute(minute);
							}
							statusAlertDialog.dismiss();
						}
					});
					
					lv.setPadding(10, 10, 10, 10);
					
					AlertDialog.Builder builder = new AlertDialog.Builder(LaborEditCOD.this);
					builder.setView(lv);
					builder.setTitle("Select Time to Use");
					builder.setNegativeButton("Cancel", null);
					
					statusAlertDialog = builder.create();
					
					statusAlertDialog.setCancelable(false);
					
					statusAlertDialog.show();
				}
			});
		else
			btnStatusLog.setEnabled(false);
		
		((Button) alertDialog.findViewById(R.id.btnNow)).setOnClickListener(new OnClickListener() {
			// Sets the picker to the current hour and minute.
			public void onClick(View v) {
				Calendar cal = Calendar.getInstance();
				timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
				timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
			}
		});
	}
	
	/**
	 * Replaces the adapter with the current displayedHours labels, which resets the selection, so
	 * callers set the position after calling it.
	 */
	private void buildHourSpinner(Spinner hoursSpinner) {
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(LaborEditCOD.this, android.R.layout.simple_spinner_item);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		hoursSpinner.setAdapter(spinnerArrayAdapter);
		
		for (int i = 0; i < displayedHours.length; i++)
			spinnerArrayAdapter.add(displayedHours[i]);
	}
	
	/**
	 * Same as buildHourSpinner, for displayedBillHours; the selection must be restored after
	 * calling it.
	 */
	private void buildBillHourSpinner(Spinner bilHoursSpinner) {
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(LaborEditCOD.this, android.R.layout.simple_spinner_item);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		bilHoursSpinner.setAdapter(spinnerArrayAdapter);
		
		for (int i = 0; i < displayedBillHours.length; i++)
			spinnerArrayAdapter.add(displayedBillHours[i]);
	}
	
	/**
	 * Pads minutes to two digits: 5 gives "05", 45 gives "45".
	 */
	private String addLeadingZero(int minute) {
		if (minute < 10)
			return "0" + minute;
		else
			return "" + minute;
	}
	
	/**
	 * Calendar.HOUR reports 12 o'clock as 0, so 0 is shown as "12".
	 */
	private String setHours(int hour) {
		if (hour == 0)
			return "12";
		else
			return "" + hour;
	}
	
	/**
	 * Price is unit price times the bill hour value at the selected position, rounded up to two
	 * decimals: 45.50 × 1.25 = 56.875 gives 56.88. An empty unit price or bill hour leaves price
	 * unchanged.
	 */
	private void setupPriceCalcListeners() {
		((EditText) mainView.findViewWithTag(rowId_UnitPrice)).addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable s) {
				EditText etUnitPrice = (EditText) mainView.findViewWithTag(rowId_UnitPrice);
				TextView etPrice = (TextView) mainView.findViewWithTag(rowId_Price);
				Spinner spnBillHours = (Spinner) mainView.findViewWithTag(rowId_BillHours);
				BigDecimal bd1 = null;
				BigDecimal bd2 = null;
				BigDecimal bd3 = null;
				
				String unitPrice = etUnitPrice.getText().toString();
				String billHour = billHours[spnBillHours.getSelectedItemPosition()];
				
				// new BigDecimal("0.") parses as zero, while a lone "." would throw.
				if (unitPrice.equals("."))
					unitPrice = "0."; // treat a lone decimal point as zero

				if (unitPrice != null && !unitPrice.equals("") && billHour != null && !billHour.equals("")) {
					bd1 = new BigDecimal(unitPrice);
					bd2 = new BigDecimal(billHour);
					bd3 = bd1.multiply(bd2);
					etPrice.setText(bd3.setScale(2, BigDecimal.ROUND_CEILING).toString());
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			public void onTextChanged(CharSequence s, int start, int before, int count) { }
		});
		((Spinner) mainView.findViewWithTag(rowId_BillHours)).setOnItemSelectedListener(new OnItemSelectedListener() {
			// Same calculation when bill hours change, so price follows either input.
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				EditText etUnitPrice = (EditText) mainView.findViewWithTag(rowId_UnitPrice);
				TextView etPrice = (TextView) mainView.findViewWithTag(rowId_Price);
				Spinner spnBillHours = (Spinner) mainView.findViewWithTag(rowId_BillHours);
				BigDecimal bd3 = null;
				BigDecimal bd1 = null;
				BigDecimal bd2 = null;

				String unitPrice = etUnitPrice.getText().toString();
				String billHour = billHours[spnBillHours.getSelectedItemPosition()];
				
				if (unitPrice.equals("."))
					unitPrice = "0."; // treat a lone decimal point as zero
				
				if (unitPrice != null && !unitPrice.equals("") && billHour != null && !billHour.equals("")) {
					bd1 = new BigDecimal(unitPrice);
					bd2 = new BigDecimal(billHour);
					bd3 = bd1.multiply(bd2);
					etPrice.setText(bd3.setScale(2, BigDecimal.ROUND_CEILING).toString());
				}
			}

			public void onNothingSelected(AdapterView<?> arg0) { }
		});
	}
	
	/**
	 * Builds the choice lists for each row and fills the shared arrays (hours, bill hours,
	 * laborTypes, payTypeIds) in spinner order; it also sets timepickerStartTime and
	 * timepickerStopTime for an existing row.
	 */
	private JSONObject getData() throws JSONException {
		JSONObject obj = new JSONObject();
		
		String[] techList;
		String quoteRN = "", description = "";
		String startTime = "", stopTime = "";

		Cursor techCursor = TechAnywhereDroid.getDatabase(LaborEditCOD.this).rawQuery(
				"SELECT [Tech Name] FROM static_technician_list ORDER BY [Tech Name]", null);
		// Array sized from the cursor count and filled by cursor position, so names stay in [Tech
		// Name] order.
		techList = new String[techCursor.getCount()];
		if (techCursor.moveToFirst()) {
			while (!techCursor.isAfterLast()) {
				techList[techCursor.getPosition()] = techCursor.getString(0);
				techCursor.moveToNext();
			}
		}
		obj.put(rowId_Tech, techList);
		techCursor.close();

		// A new entry or a blank stored time shows the placeholder; otherwise stored "HH:mm"
		// values become 12-hour text, e.g. "13:05" gives "1:05 PM" and "00:30" gives "12:30 AM".
		if (useTimepicker) {
			if (currentLaborRn.equals("0")) {
				obj.put(rowId_TimeRange, "Select Start/Stop Times");
			} else {
				Cursor c = TechAnywhereDroid.getDatabase(LaborEditCOD.this).rawQuery(
						"SELECT StartTime, StopTime FROM wo_labor_list WHERE RN = ?",
						new String[] { currentLaborRn });
				if (c.moveToFirst()) {
					startTime = c.getString(0);
					stopTime = c.getString(1);
				}
				
				// Parse start time into 12-hour format with AM/PM
				if (!startTime.equals("")) {
					int startHour = Integer.parseInt(startTime.split(":")[0]);
					int startMinute = Integer.parseInt(startTime.split(":")[1]);
					Calendar cal = Calendar.getInstance();
					cal.set(Calendar.HOUR_OF_DAY, startHour);
					cal.set(Calendar.MINUTE, startMinute);
					
					timepickerStartTime = cal.getTime().getTime();
					
					String ampm;
					if (startHour < 12) {
						ampm = "AM";
						if (startHour == 0)
							startHour = 12;
					} else {
						ampm = "PM";
						if (startHour > 12)
							startHour = startHour - 12;
					}
					
					startTime = "" + startHour + ":" + TechAnywhereDroid.addLeadingZero(startMinute) + " " + ampm;
				}
				
				// Parse stop time into 12-hour format with AM/PM
				if (!stopTime.equals("")) {
					int stopHour = Integer.parseInt(stopTime.split(":")[0]);
					int stopMinute = Integer.parseInt(stopTime.split(":")[1]);
					Calendar cal = Calendar.getInstance();
					cal.set(Calendar.HOUR_OF_DAY, stopHour);
					cal.set(Calendar.MINUTE, stopMinute);
					
					timepickerStopTime = cal.getTime().getTime();
					
					String ampm;
					if (stopHour < 12) {
						ampm = "AM";
						if (stopHour == 0)
							stopHour = 12;
					} else {
						ampm = "PM";
						if (stopHour > 12)
							stopHour = stopHour - 12;
					}
					
					stopTime = "" + stopHour + ":" + TechAnywhereDroid.addLeadingZero(stopMinute) + " " + ampm;
				}
				
				c.close();

				if (startTime.equals("") || stopTime.equals(""))
					obj.put(rowId_TimeRange, "Select Start/Stop Times");
				else
					obj.put(rowId_TimeRange, startTime + " - " + stopTime);
			}
		} else {
			obj.put(rowId_TimeRange, "");
		}
		
		// hoursLists holds four parallel arrays: values, labels, bill values, bill labels.
		String[][] hoursLists = Labor.returnHourArrays(TechAnywhereDroid.getDatabase(LaborEditCOD.this), currentLaborRn, true);
		
		hours = hoursLists[0];
		displayedHours = hoursLists[1];
		billHours = hoursLists[2];
		displayedBillHours = hoursLists[3];
		
		obj.put("hours", displayedHours);
		
		String jobUse;
		if (overhead)
			jobUse = "Indirect";
		else
			jobUse = "Direct";

		Cursor laborCursor = TechAnywhereDroid.getDatabase(LaborEditCOD.this).rawQuery(
				"SELECT [Labor Type Id], Description FROM static_labor_type_list WHERE JobUse = 'All' OR JobUse = ?", new String[] { jobUse } );
		// finish() does not leave this method, so the remaining lists are still built, from an
		// empty labor cursor, before the activity closes with result 2.
		if (laborCursor.getCount() == 0) {
			setResult(2); // no labor types found
			finish();
		}
		
		// laborRates and laborTypes share cursor positions, so the rate text at spinner position i
		// belongs to laborTypes[i].
		String[] laborRates = new String[laborCursor.getCount()]; 
		laborTypes = new String[laborCursor.getCount()];
		if(laborCursor.moveToFirst())
			while(!laborCursor.isAfterLast()) {
				laborRates[laborCursor.getPosition()] = laborCursor.getString(0) + " - " + laborCursor.getString(1);
				
				laborTypes[laborCursor.getPosition()] = laborCursor.getString(0);
				laborCursor.moveToNext();
			}
		obj.put(rowId_LaborRate, laborRates);
		laborCursor.close();
		
		Cursor paytypeCursor = TechAnywhereDroid.getDatabase(LaborEditCOD.this).rawQuery(
				"SELECT [Pay Type Id], Description FROM static_pay_type_list WHERE JobUse = 'All' OR JobUse = ?", new String[] { jobUse } );
		if (paytypeCursor.getCount() == 0) {
			setResult(3); // no pay types found
			finish();
		}
		if (paytypeCursor.moveToFirst())
			while (!paytypeCursor.isAfterLast()) {
				payTypeIds.add(paytypeCursor.getString(0));
				payTypeDisplay.add(paytypeCursor.getString(0) + " - " + paytypeCursor.getString(1));
				paytypeCursor.moveToNext();
			}

		obj.put(rowId_PayType, payTypeDisplay.toArray(new String[0]));
		paytypeCursor.close();
		
		// Every period id is offered; defaultpg becomes the last row whose Default Period is "y".
		// With no rows, an error dialog closes the activity when OK is pressed.
		if (displayPayPeriod) {
			String defaultpg = "";
			Cursor payrollgroupCursor = TechAnywhereDroid.getDatabase(LaborEditCOD.this).rawQuery(
					"SELECT [Period Id], [Default Period] FROM static_labor_date_list",
					null);
			String[] pg = new String[payrollgroupCursor.getCount()];
			if(payrollgroupCursor.moveToFirst()) {
				while(!payrollgroupCursor.isAfterLast()) {
					if (payrollgroupCursor.getString(1).toLowerCase(Locale.getDefault()).equals("y"))
						defaultpg = payrollgroupCursor.getString(0);
					pg[payrollgroupCursor.getPosition()] = payrollgroupCursor.getString(0);
					payrollgroupCursor.moveToNext();
				}
			} else {
				(new AlertDialog.Builder(LaborEditCOD.this)
				.setIconAttribute(android.R.attr.alertDialogIcon)
				.setTitle("Error")
				.setMessage("There are currently no active payroll periods, please contact your company dispatcher.")
				.setNeutralButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setCancelable(false))
				.show();
			}
			payrollgroupCursor.close();
			obj.put(rowId_PeriodId, pg);
	
			// Initial date list for the default period; with no default period the query matches
			// nothing and the list is empty until a period is selected.
			String[] selectionArgs = new String[] { defaultpg };
			
			ArrayList<String> dateList = new ArrayList<String>();

			Cursor c = TechAnywhereDroid.getDatabase(LaborEditCOD.this).rawQuery(
					"SELECT [Days in Period], [Start Date] FROM static_labor_date_list WHERE [Period Id] = ?", selectionArgs);
			if (c.moveToFirst()) {
				Calendar cal = Calendar.getInstance();
				cal.set(	Integer.parseInt(c.getString(1).split("-")[0]), 
							Integer.parseInt(c.getString(1).split("-")[1]) - 1, 
							Integer.parseInt(c.getString(1).split("-")[2]) 
						);
							
				for (int i = 0; i < c.getInt(0); i++) {
					dateList.add((new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())).format(cal.getTime()));
					cal.add(Calendar.DATE, 1);
				}
			}
			
			c.close();
			
			String [] dates = new String[dateList.size()];
			dateList.toArray(dates);
			
			obj.put(rowId_Date, dates);
		} else {
			// Without periods, lists today first and then the days before it, e.g. 7 gives today
			// plus the six previous days.
			Calendar cal = Calendar.getInstance();
			
			String[] days = new String[displayLaborDays];
			
			for (int i = 0; i < displayLaborDays; i++) {
				days[i] = (new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())).format(cal.getTime());
				cal.add(Calendar.DATE, -1);
			}
			
			obj.put(rowId_Date, days);
		}
		
		String tempId = "";

		Cursor c = TechAnywhereDroid.getDatabase(LaborEditCOD.this).rawQuery(
				"SELECT * FROM tech_info_list WHERE tech_id = ?", new String[] { TechAnywhereDroid.TechnicianId });
		
		// Column 3 of tech_info_list is used here and in getDefaults as the technician's labor
		// type id.
		if (c.moveToFirst())
			tempId = c.getString(3);
		
		c.close();

		String up = "";
		// A new entry takes its unit price from the technician's labor type; an existing one takes
		// it from the stored row, along with its QuoteRN and description.
		if (currentLaborRn.equals("0")) {
			if (tempId != null  && !tempId.equals("")) {
				c = TechAnywhereDroid.getDatabase(LaborEditCOD.this).rawQuery(
						"SELECT [Unit Price] FROM static_labor_type_list WHERE [Labor Type Id] = ?", new String[] { tempId });
				if(c.moveToFirst())
					up = c.getString(0);
				c.close();
			}
		} else {
			// Column indexes used below: 6 unit price, 10 QuoteRN (the quote's ParentRN when the
			// stored QuoteRN is non-blank, else ''), 11 description.
			c = TechAnywhereDroid.getDatabase(LaborEditCOD.this).rawQuery(
					"SELECT [Tech Name], Hours, [Labor Type Id], [Pay Type Id], [Period Id], Date, [Unit Price], BillHours, Price, Taxable, " + 
					"CASE WHEN QuoteRN != '' THEN (SELECT ParentRN FROM wo_quote_list WHERE QuoteScopeRN = QuoteRN) ELSE '' END AS QuoteRN, " + 
					"Description " + 
					"FROM wo_labor_list, static_technician_list " + 
					"WHERE static_technician_list.[Tech Id] = wo_labor_list.[Technician Id] " + 
					"AND RN = ?", new String[] { currentLaborRn });
			if (c.moveToFirst()) {
				up = c.getString(6);
				quoteRN = c.getString(10);
				description = c.getString(11);
			}
			c.close();
		}
		
		obj.put(rowId_UnitPrice, up);
		// Price starts at "0.00" and is recomputed by the price listeners.
		obj.put(rowId_Price, "0.00");
		obj.put(rowId_BillHours, displayedBillHours);
		obj.put(rowId_Taxable, new String[] { "Y", "N" });
		obj.put(rowId_QuoteRN, quoteRN);
		obj.put(rowId_Description, description);
		
		return obj;
	}
	
	/**
	 * Returns the value to preselect for each row: technician defaults for a new entry, the stored
	 * values for an existing one.
	 */
	private JSONObject getDefaults() throws JSONException {
		JSONObject obj = new JSONObject();
		String tech = "";

		Cursor c = TechAnywhereDroid.getDatabase(LaborEditCOD.this).rawQuery(
				"SELECT [Tech Name] FROM static_technician_list WHERE [Tech Id] = ?", new String[] { TechAnywhereDroid.TechnicianId });
		// The default technician is the logged-in TechnicianId; a new entry without one gets an
		// error dialog that closes the activity.
		if (c.moveToFirst())
			tech = c.getString(0);
		else if (currentLaborRn.equals("0")) {
			(new AlertDialog.Builder(LaborEditCOD.this)
				.setIconAttribute(android.R.attr.alertDialogIcon)
				.setTitle("Error")
				.setMessage("A new labor entry cannot be created because you have no default employee. Please contact the back office with this error message.")
				.setNeutralButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setCancelable(false))
				.show();
		}
		c.close();
		obj.put(rowId_Tech, tech);
		
		// First entries are the fallback; the existing-entry branch replaces them with the stored
		// values.
		obj.put(rowId_Hours, displayedHours[0]);
		obj.put(rowId_BillHours, displayedBillHours[0]);
		
		if (currentLaborRn.equals("0")) {
			c = TechAnywhereDroid.getDatabase(LaborEditCOD.this).rawQuery("SELECT * FROM tech_info_list WHERE tech_id = ?", new String[] { TechAnywhereDroid.TechnicianId });
			
			if(c.moveToFirst()) { 
				obj.put(rowId_LaborRate, Labor.returnLaborRateDescription(TechAnywhereDroid.getDatabase(LaborEditCOD.this), c.getString(3), true));
				obj.put(rowId_PayType, c.getString(4));
			}
			c.close();
			
			// Taxable is 'N' when the work order itself is 'N', otherwise the tax group's
			// TaxLabor; with no matching row it is "N".
			Cursor taxCursor = TechAnywhereDroid.getDatabase(LaborEditCOD.this).rawQuery(
					"SELECT CASE WHEN wo_list.Taxable = 'N' THEN 'N' ELSE TaxLabor END " + 
					"FROM static_tax_group_list, wo_list " + 
					"WHERE static_tax_group_list.TaxGroupRn = wo_list.TaxGroupRn " + 
					"AND wo_list.[Work Order Id] = ?", new String[] { currentWOId });
			if(taxCursor.moveToFirst())
				obj.put(rowId_Taxable, taxCursor.getString(0));
			else
				obj.put(rowId_Taxable, "N");
			
			// Picks the period containing today. Later matches overwrite earlier ones, but a match
			// marked as default stops the scan; with no match the default stays empty.
			if (displayPayPeriod) {
				String rightPeriodId = "";
				obj.put(rowId_PeriodId, rightPeriodId);
				c = TechAnywhereDroid.getDatabase(LaborEditCOD.this).rawQuery(
						"SELECT [Start Date], [End Date], [Period Id], [Default Period] FROM static_labor_date_list", null);
				if (c.moveToFirst()) {
					SimpleDateFormat dateTimeInputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
					
					while (!c.isAfterLast()) {
						Date startDate = null;
						Date endDate = null;
						Date todayDate = null;
						
						try {
							// Dates are padded to start and end of day so both ends of the period
							// count as inside it.
							startDate = dateTimeInputFormat.parse(c.getString(0) + " 00:00:00");
							endDate = dateTimeInputFormat.parse(c.getString(1) + " 23:59:59");
							todayDate = new Date();
						} catch (ParseException e) {
							e.printStackTrace();
							break;
						}
						
						// Use the period containing today, preferring the default period
						if (!todayDate.before(startDate) && !todayDate.after(endDate)) {
							rightPeriodId = c.getString(2);
							
							obj.put(rowId_PeriodId, rightPeriodId);
							
							if (c.getString(3).toLowerCase(Locale.getDefault()).equals("y"))
								break;
						}
						
						c.moveToNext();
					}
				}
				c.close();
			}
			
			Calendar cal = Calendar.getInstance();
			obj.put(rowId_Date, (new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())).format(cal.getTime()));
			taxCursor.close();
		} else {
			c = TechAnywhereDroid.getDatabase(LaborEditCOD.this).rawQuery(
				"SELECT [Tech Name], Hours, [Labor Type Id], [Pay Type Id], [Period Id], Date, [Unit Price], BillHours, Price, Taxable, " + 
				"CASE WHEN QuoteRN != '' THEN (SELECT ParentRN FROM wo_quote_list WHERE QuoteScopeRN = QuoteRN) ELSE '' END AS QuoteRN, " + 
				"Description " + 
				"FROM wo_labor_list, static_technician_list " + 
				"WHERE static_technician_list.[Tech Id] = wo_labor_list.[Technician Id] " + 
				"AND RN = ?", 
				new String[] { currentLaborRn } );
			
			if(c.moveToFirst()) {
				int i = 0;
				double lastHours = c.getDouble(1);
				// Check for valid hours range - if last hours are outside of what's currently valid,
				// then just select the first hours entry
				for (i = 0; i < hours.length; i++) {
					if (lastHours == Double.parseDouble(hours[i]))
						break;
				}
				if (i >= hours.length)
					i = 0;
				
				// Same fallback for bill hours: a stored value not in the current list selects
				// entry 0.
				int j = 0;
				double lastBillHours = c.getDouble(7);
				for (j = 0; j < billHours.length; j++) {
					if (lastBillHours == Double.parseDouble(billHours[j]))
						break;
				}
				if (j >= billHours.length)
					j = 0;
				
				// Pay type is matched by id in payTypeIds and stored as its display text; an
				// unknown id falls back to entry 0.
				int h = payTypeIds.indexOf(c.getString(3));
				if (h < 0)
					h = 0;
				
				obj.put(rowId_Tech, c.getString(0));
				obj.put(rowId_Hours, displayedHours[i]);
				obj.put(rowId_LaborRate, Labor.returnLaborRateDescription(TechAnywhereDroid.getDatabase(LaborEditCOD.this), c.getString(2), true));
				obj.put(rowId_PayType, payTypeDisplay.get(h));
				obj.put(rowId_PeriodId, c.getString(4));
				obj.put(rowId_Date, c.getString(5));
				obj.put(rowId_UnitPrice, c.getString(6));
				obj.put(rowId_BillHours, displayedBillHours[j]);
				obj.put(rowId_Price, c.getString(8));
				obj.put(rowId_Taxable, c.getString(9));
			}
			c.close();
		}
		
		return obj;
	}
	
	/**
	 * btnLeft saves the form and btnRight deletes the row, each guarded by hasClicked.
	 */
	public void onClick(View v) { 
		int action = 0;
				
		if (v.getTag().toString().equals("btnLeft"))
			action = 1;
		if (v.getTag().toString().equals("btnRight"))
			action = 2;
		
		switch(action) {
		case 1:
			if (!hasClicked) {
				// hasClicked is set only after Labor.checkLaborLineForEdit allows the change; when
				// it returns false nothing is saved and the guard stays clear.
				if (Labor.checkLaborLineForEdit(this, currentEquipId, currentLaborRn, true, "changed")) {
					hasClicked = true;
					
					Boolean allCorrect = true;
					String techId = "";
			
					Spinner tech_dd = (Spinner) mainView.findViewWithTag(rowId_Tech);
					String[] selectionArgs = new String[] { (String) tech_dd.getSelectedItem() };
					Cursor c = TechAnywhereDroid.getDatabase(LaborEditCOD.this).rawQuery(
							"SELECT [Tech Id] FROM static_technician_list WHERE [Tech Name] = ?", selectionArgs);
					if (c.moveToFirst())
						techId = c.getString(0);
					c.close();
					
					Spinner hours_dd = (Spinner) mainView.findViewWithTag(rowId_Hours);
					// Stored values come from the parallel arrays at the spinner positions, not
					// from the displayed labels.
					String hourid = hours[hours_dd.getSelectedItemPosition()];
					
					Spinner la_dd = (Spinner) mainView.findViewWithTag(rowId_LaborRate);
					String laborid_dd = laborTypes[la_dd.getSelectedItemPosition()];
					
					Spinner pt_dd = (Spinner) mainView.findViewWithTag(rowId_PayType);
					String paytypeId_dd = payTypeIds.get(pt_dd.getSelectedItemPosition());
					
					Spinner date_dd = (Spinner) mainView.findViewWithTag(rowId_Date);
					String dateid = (String) date_dd.getSelectedItem();				
					
					EditText et_up = (EditText)mainView.findViewWithTag(rowId_UnitPrice);
					String up = et_up.getText().toString();
					
					Spinner bh_dd = (Spinner) mainView.findViewWithTag(rowId_BillHours);
					String bh = billHours[bh_dd.getSelectedItemPosition()];
					
					TextView et_p = (TextView) mainView.findViewWithTag(rowId_Price);
					String p = et_p.getText().toString();
					
					Spinner ta_dd = (Spinner) mainView.findViewWithTag(rowId_Taxable);
					String ta = (String) ta_dd.getSelectedItem();
					
					String description = "";
					if (allowLaborDescriptionEdits)
						description = ((EditText) mainView.findViewWithTag(rowId_Description)).getText().toString().trim();
					else
						description = ((TextView) mainView.findViewWithTag(rowId_Description)).getText().toString().trim();

					String periodid = "";
					if (displayPayPeriod) {
						Spinner pgroup_dd = (Spinner) mainView.findViewWithTag(rowId_PeriodId);
						// An empty period spinner shows an error dialog and closes the activity
						// when OK is pressed, without saving.
						if (pgroup_dd.getCount() == 0) {
							allCorrect = false;
							
							(new AlertDialog.Builder(LaborEditCOD.this)
							.setIconAttribute(android.R.attr.alertDialogIcon)
							.setTitle("Error")
							.setMessage("There are currently no active payroll periods, please contact your company dispatcher.")
							.setNeutralButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									hasClicked = false;
									finish();
								}
							})
							.setCancelable(false))
							.show();
							
							return;
						}
						
						periodid = (String) pgroup_dd.getSelectedItem();
					}
					
					// Any blank required field, or a unit price of ".", shows one dialog and skips
					// the write; its OK button clears hasClicked.
					if (techId.trim().equals("") || hourid.trim().equals("") || laborid_dd.trim().equals("") || paytypeId_dd.trim().equals("") || dateid.trim().equals("") || up.trim().equals("") || up.equals(".") || bh.trim().equals("") || p.trim().equals("") || ta.trim().equals("")) {
						Boolean.valueOf(false);
					 	(new AlertDialog.Builder(LaborEditCOD.this)
				     	.setIconAttribute(android.R.attr.alertDialogIcon)
				     	.setTitle("Error")
				     	.setMessage("All fields are required and are not to be blank.")
				     	.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				     		public void onClick(DialogInterface dialog, int which) { hasClicked = false; }
				     	}))
				     	.show();
					} else {
						// Both unit price checks can fail together and show two dialogs; either
						// one clears allCorrect, which blocks the write. Example: "12.345" fails
						// the two-decimal rule.
						if (Double.parseDouble(up) >= 1000000) {
							allCorrect = false;
							
							(new AlertDialog.Builder(LaborEditCOD.this)
							.setIconAttribute(android.R.attr.alertDialogIcon)
							.setTitle("Error")
							.setMessage("Unit Price must be less than 1,000,000.")
							.setNeutralButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) { hasClicked = false; }
							}))
							.show();
						}
						
						if (up.indexOf(".") > -1 && up.substring(up.indexOf(".") + 1).length() > 2) {
							allCorrect = false;
							
							(new AlertDialog.Builder(LaborEditCOD.this)
							.setIconAttribute(android.R.attr.alertDialogIcon)
							.setTitle("Error")
							.setMessage("Unit Price is limited to two decimal points.")
							.setNeutralButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) { hasClicked = false; }
							}))
							.show();
						}
						
						String start = "";
						String stop = "";
						// Start and stop are saved as 24-hour "HH:mm" only when a range was
						// picked, i.e. the button no longer shows the placeholder; otherwise they
						// stay empty.
						if (useTimepicker) {
							if (!((Button) mainView.findViewWithTag(rowId_TimeRange)).getText().toString().equals("Select Start/Stop Times")) {
								Calendar cal = Calendar.getInstance();
								
								cal.setTime(new Date(timepickerStartTime));
								start = TechAnywhereDroid.addLeadingZero(cal.get(Calendar.HOUR_OF_DAY)) + ":" + TechAnywhereDroid.addLeadingZero(cal.get(Calendar.MINUTE));
								
								cal.setTime(new Date(timepickerStopTime));
								stop = TechAnywhereDroid.addLeadingZero(cal.get(Calendar.HOUR_OF_DAY))  + ":" + TechAnywhereDroid.addLeadingZero(cal.get(Calendar.MINUTE));
							}
						}
						
						if (currentLaborRn.equals("0")) {
							// The order matches the 17 placeholders in insertData. values[9] is a
							// yyMMddHHmmssS timestamp used as the new RN and passed on to the
							// requirement table, and values[16] is an empty QuoteRN.
							String[] values = new String[17];
							Calendar now = Calendar.getInstance();
							
							values[0] = currentWOId;
							values[1] = techId;
							values[2] = currentEquipId;
							values[3] = hourid;
							values[4] = laborid_dd;
							values[5] = paytypeId_dd;
							values[6] = description;
							values[7] = periodid;
							values[8] = dateid;
							values[9] = (new SimpleDateFormat("yyMMddHHmmssS", Locale.getDefault())).format(now.getTime());
							values[10] = TechAnywhereDroid.convertToTwoDecimalPlaces(up);
							values[11] = TechAnywhereDroid.convertToTwoDecimalPlaces(p);
							values[12] = ta;
							values[13] = bh;
							values[14] = start;
							values[15] = stop;
							values[16] = "";
							
							if (allCorrect)
								insertData(values);
						} else {
							// The order matches the UPDATE placeholders, with currentLaborRn last
							// for the WHERE clause.
							String[] values = new String[15];
						
							values[0] = techId;
							values[1] = currentEquipId;
							values[2] = hourid;
							values[3] = laborid_dd;
							values[4] = paytypeId_dd;
							values[5] = periodid;
							values[6] = dateid;
							values[7] = TechAnywhereDroid.convertToTwoDecimalPlaces(up);
							values[8] = bh;
							values[9] = TechAnywhereDroid.convertToTwoDecimalPlaces(p);
							values[10] = ta;
							values[11] = start;
							values[12] = stop;
							values[13] = description;
							values[14] = currentLaborRn;
							
							if (allCorrect)
								updateData(values);
						}
					}
					
					break;
				} else {
					break;
				}
			} else
				break;
				
		case 2:
			if (!hasClicked) {
				hasClicked = true;
				
				// Logs the stored hours, rate, pay type and bill hours, then lets
				// Labor.confirmLaborDeletion handle the deletion; hasClicked is cleared as soon as
				// that call returns.
				if (Labor.checkLaborLineForEdit(this, currentEquipId, currentLaborRn, true, "deleted")) {
					try {
						TechAnywhereDroid.logMessage("timestamping.txt", "Asking to delete labor entry: {workOrderId = " + currentWOId + ", hours = " + defaults.getString("hours") + ", labor rate = " + defaults.getString("labor_type_id") + ", pay type = " + defaults.getString("pay_type_id") + ", billable hours = " + defaults.getString("bill_hours") + "}");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					Labor.confirmLaborDeletion(this, currentEquipId, currentLaborRn, true, currentWOTechRn);
				}
				
				hasClicked = false;
				break;
			} else
				break;
		}
	}
	
	/**
	 * Transmitted and SignedOff are written as 'n' and TechOverriden as 'y'. Any exception shows a
	 * toast and clears hasClicked so the user can retry; success shows a toast and closes the
	 * form.
	 */
	private void insertData(String[] values) {
		try {
			TechAnywhereDroid.getDatabase(LaborEditCOD.this).execSQL(
				"INSERT INTO wo_labor_list ([Work Order Id], [Technician Id], [Equipment Id], Hours, [Labor Type Id], [Pay Type Id], " + 
				"Description, [Period Id], Date, Transmitted, RN, [Unit Price], Price, Taxable, BillHours, " + 
				"SignedOff, TechOverriden, StartTime, StopTime, QuoteRN) " + 
				"VALUES (?,?,?,?,?,?,?,?,?,'n',?,?,?,?,?,'n','y',?,?,?)",
			    values);
			TechAnywhereDroid.updateRequirementTableWithInsertion(
					LaborEditCOD.this, currentWOTechRn, values[9], 0);
		} catch (Exception e) {
			Toast.makeText(LaborEditCOD.this, "Failed to insert labor, please try again. Contact support if problem persists.", Toast.LENGTH_SHORT).show();
			hasClicked = false;
			return;
		}
		
		Toast.makeText(LaborEditCOD.this, "Saved successfully.", Toast.LENGTH_SHORT).show();
		this.finish();
	}
	
	private void updateData(String[] values) {
		try {
			// Logging is inside the try, so an exception while reading defaults also skips the
			// update and shows the failure toast.
			TechAnywhereDroid.logMessage("timestamping.txt", "Labor edited - original data: {workOrderId = " + currentWOId + ", hours = " + defaults.getString("hours") + ", labor rate = " + defaults.getString("labor_type_id") + ", pay type = " + defaults.getString("pay_type_id") + ", billable hours = " + defaults.getString("bill_hours") + "}");
			
			TechAnywhereDroid.getDatabase(LaborEditCOD.this).execSQL(
			"UPDATE wo_labor_list " + 
			"SET [Technician Id] = ? , [Equipment Id] = ? , Hours = ? , [Labor Type Id] = ? , [Pay Type Id] = ? , " + 
			"[Period Id] = ? , Date = ?, [Unit Price] = ?, BillHours = ?, Price = ?, Taxable = ?, " + 
			"TechOverriden = 'y', StartTime = ?, StopTime = ?, Description = ? WHERE RN = ?",
					values);
		} catch (Exception e) {
			Toast.makeText(LaborEditCOD.this, "Failed to save labor, please try again. Contact support if problem persists.", Toast.LENGTH_SHORT).show();
			hasClicked = false;
			return;
		}
		
		Toast.makeText(LaborEditCOD.this, "Saved successfully.", Toast.LENGTH_SHORT).show();
		this.finish();
	}
	
	/**
	 * Calendar.AM_PM is 0 for AM, so any other value is shown as PM.
	 */
	private String getAMPM(int AM_PM) {
		if (AM_PM == 0)
			return "AM";
		else
			return "PM";
	}
}
