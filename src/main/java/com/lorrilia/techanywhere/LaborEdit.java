package com.lorrilia.techanywhere;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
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
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds or edits one labor line for an equipment/service on a work order. A labor_rn of "0" means a
 * new entry; any other value is the RN of the wo_labor_list row being edited.
 */
public class LaborEdit extends BaseActivity {
	//GUI
	private View mainView;
	private AlertDialog alertDialog;
	private AlertDialog statusAlertDialog;
	//Booleans
	private boolean hasClicked = false;
	private Boolean displayPayPeriod = true;
	private int displayLaborDays = 7;
	private boolean showBillable = false;
	private boolean useTimepicker = false;
	//Final Vars
	private final String rowId_Tech, rowId_TimeRange, rowId_Hours, rowId_LaborRate, rowId_PayType, rowId_PeriodId, rowId_Date, rowId_BillHours, rowId_Description;
	/**
	 * Row order handed to AddEditAdapter. The same ids key labels, formats, data and defaults, and
	 * are the view tags looked up with findViewWithTag.
	 */
	private final String[] rowIDs;
	//Labor Vars
	private boolean first, techFirst;
	/**
	 * Orientation lock state for the timepicker dialog: 0 not locked, 1 locked and the dialog
	 * being built, 2 lock released or not used.
	 */
	private int                 laborPickCase;
	private int                 laborPickOrientation;
	private boolean overhead, allowLaborDescriptionEdits, differentBillable;
	private final ArrayList<String>        payTypeIds, payTypeDisplay;
	//Util
	private String currentEquipId, currentLaborRn, currentWOId, currentWOTechRn, currentWODateScheduled, currentWOTimeScheduled;
	private String[] hours, displayedHours, billHours, displayedBillHours, laborTypes;
	/**
	 * Epoch millis of the applied start and stop times. Only the hour and minute are meaningful,
	 * and 0 means no range has been applied.
	 */
	private long                timepickerStartTime;
	private long                timepickerStopTime;
	/**
	 * Start time picked in the first dialog, kept until the stop dialog is saved. A Cancel on the
	 * start dialog resets it to 0.
	 */
	private long                tempTimepickerStartTime;
	private JSONObject defaults;

	public LaborEdit(){
		super();
		rowId_Tech = "technician";
		rowId_TimeRange = "time_range";
		rowId_Hours = "hours";
		rowId_LaborRate = "labor_type_id";
		rowId_PayType = "pay_type_id";
		rowId_PeriodId = "period_id";
		rowId_Date = "date";
		rowId_BillHours = "bill_hours";
		rowId_Description = "description";
		rowIDs = new String[]{rowId_Tech, rowId_TimeRange, rowId_Hours, rowId_LaborRate, rowId_PayType, rowId_PeriodId, rowId_Date, rowId_BillHours, rowId_Description};
		first = true;
		techFirst = true;
		laborPickCase = 0;
		laborPickOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		overhead = false;
		allowLaborDescriptionEdits = false;
		differentBillable = false;
		payTypeIds = new ArrayList<String>();
		payTypeDisplay = new ArrayList<String>();
	}

	/**
	 * Builds the layout for adding and editing labor, see AddEditAdapter for details.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
		try {
			super.onCreate(savedInstanceState);
			//Get the equipment id that was passed in.
			Bundle bundle = this.getIntent().getExtras();
			currentWOId = bundle.getString("wo_id");
			currentWODateScheduled = bundle.getString("wo_date");
			currentWOTimeScheduled = bundle.getString("wo_time");
			currentEquipId = bundle.getString("equip_id");
			currentLaborRn = bundle.getString("labor_rn");
			currentWOTechRn = bundle.getString("woTechRn");
			
			setTitle("Labor Details for Equip/Service: " + currentEquipId);
			
			//Get display configs.
			double minBillable = -1;
			double maxBillable = -1;
			int stepBillable = -1;
			// A missing key throws on its getter and skips every later read in this block, leaving
			// those fields at their initial values. -1 marks a billable list config as not read.
			try{
				displayPayPeriod = TechAnywhereDroid.configs.getBoolean("displayPayPeriod");
				displayLaborDays = TechAnywhereDroid.configs.getInt("configLaborDays");
				showBillable = TechAnywhereDroid.configs.getBoolean("configLaborBillableAlways");
				useTimepicker = TechAnywhereDroid.configs.getBoolean("configEnableLaborTimepicker");
				stepBillable = TechAnywhereDroid.configs.getInt("billable_hour_list_step_size");

				minBillable = TechAnywhereDroid.configs.getDouble("billable_hour_list_min");
				maxBillable = TechAnywhereDroid.configs.getDouble("billable_hour_list_max");
			}
			catch(JSONException e){
				e.printStackTrace();
			}
			
			//Create other view fields
			JSONObject labels = new JSONObject();
			labels.put(rowId_Tech, "Technician");
			labels.put(rowId_TimeRange, "Start/Stop Times");
			labels.put(rowId_Hours, "Hours");
			labels.put(rowId_PeriodId, "Period Id");
			labels.put(rowId_LaborRate, "Labor Rate");
			labels.put(rowId_PayType, "Pay Type");
			labels.put(rowId_Date, "Date");
			labels.put(rowId_BillHours, "Bill Hours");
			labels.put(rowId_Description, "Description");

			//Build field formats, as understood by AddEditAdapter.
			JSONObject labelFormats = new JSONObject();
			labelFormats.put(rowId_Tech, AddEditAdapter.spinner);
			labelFormats.put(rowId_TimeRange, AddEditAdapter.none);
			labelFormats.put(rowId_Hours, AddEditAdapter.spinner);
			labelFormats.put(rowId_LaborRate, AddEditAdapter.spinner);
			labelFormats.put(rowId_PayType, AddEditAdapter.spinner);
			labelFormats.put(rowId_PeriodId, AddEditAdapter.none);
			labelFormats.put(rowId_Date, AddEditAdapter.spinner);
			labelFormats.put(rowId_BillHours, AddEditAdapter.none);
			labelFormats.put(rowId_Description, AddEditAdapter.text);
			if(displayPayPeriod){
				labelFormats.put(rowId_PeriodId, AddEditAdapter.spinner);
			}
			if(useTimepicker){
				labelFormats.put(rowId_TimeRange, AddEditAdapter.button);
			}

			//Description is only editable if the config allows it.
			allowLaborDescriptionEdits = false;
			try{
				allowLaborDescriptionEdits = TechAnywhereDroid.configs.getBoolean("configAllowLaborDescriptionEdits");
			}
			catch(JSONException e){
				e.printStackTrace();
			}
			JSONObject characterLimits = new JSONObject();
			if(allowLaborDescriptionEdits){
				labelFormats.put(rowId_Description, AddEditAdapter.edit);
				characterLimits.put(rowId_Description, 256);
			}
			//If billable hours are different than total hours then update the config for whether the billable field is shown or not.
			if(stepBillable != 0 && stepBillable != -1 && minBillable != -1 && maxBillable != -1){
				// Billable hours use their own list only when step, min and max were all read and
				// step is not 0. This also forces the bill hours row to show.
				differentBillable = true;
				showBillable = true;
			}
			if(showBillable){
				labelFormats.put(rowId_BillHours, AddEditAdapter.spinner);
			}

			//Create button for displaying status log.
			Button statusLogButton = new Button(this);
			statusLogButton.setText("Status Log");
			statusLogButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					TechAnywhereDroid.buildStatusLogDialog(LaborEdit.this, currentWOId);
				}
			});

			//Check if work order is overhead.
			Cursor overheadCursor = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT Overhead FROM wo_list WHERE [Work Order Id] = ? AND [Date Scheduled] = ? AND [Time Scheduled] = ?", new String[]{ currentWOId, currentWODateScheduled, currentWOTimeScheduled });
			// Overhead is compared case-insensitively with "y". No matching work order row leaves
			// it false.
			if(overheadCursor.moveToFirst()){
				if(overheadCursor.getString(0).toLowerCase(Locale.getDefault()).equals("y")){
					overhead = true;
				}
			}
			overheadCursor.close();
			
			//Check if labor is already transmitted or signed off
			boolean laborLocked = false;
			// Any transmitted or signed-off row with this RN locks the entry, which is passed to
			// the adapter as !laborLocked.
			Cursor laborCursor = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT COUNT(*) FROM wo_labor_list WHERE (Transmitted = 'y' OR SignedOff = 'y') and RN = ?", new String[] { currentLaborRn });
			if(laborCursor.moveToFirst()){
				if(!laborCursor.getString(0).equals("0")){
					laborLocked = true;
				}
			}
			laborCursor.close();

			// This must run after overhead is known, since getData picks Direct or Indirect rates
			// from it. getData also fills hours and billHours, which getDefaults reads. It returns
			// null only when no pay type matched, and in that case finish() has already been
			// called.
			JSONObject data = getData();
			//If no data then exit.
			if(data == null){ return; }

			//data is the same data structure, with actual values, and array of arrays for the spinner values.
			defaults = getDefaults(data);
			
			AddEditAdapter adapter = new AddEditAdapter(labels, rowIDs, labelFormats, data, defaults, ((currentLaborRn.equals("0")) ? AddEditAdapter.addMode : AddEditAdapter.editMode), characterLimits, false, statusLogButton, true, !laborLocked);
			
			mainView = adapter.buildView(this);
			setContentView(mainView);

			if(allowLaborDescriptionEdits){
				((EditText)mainView.findViewWithTag(rowId_Description)).setSelectAllOnFocus(true);
			}
			
			//Setup onclick for the period spinner to see if different dates available.
			if(displayPayPeriod){
				if(!currentLaborRn.equals("0")){
					//Check used defaults to see if labor rate or pay type not present, then there should be a message displayed.
					JSONObject usedDefaults = adapter.returnUsedDefaultArray();
					// A false entry means the stored value could not be selected in that spinner,
					// as the toast tells the user.
					if(!usedDefaults.getBoolean(rowId_LaborRate) || !usedDefaults.getBoolean(rowId_PayType)){
						String missingField;
						if((!usedDefaults.getBoolean(rowId_LaborRate) && !usedDefaults.getBoolean(rowId_PayType))){
							missingField = "Labor rate and pay type";
						}
						else if(!usedDefaults.getBoolean(rowId_LaborRate)){
							missingField = "Labor rate";
						}
						else{
							missingField = "Pay type";
						}
						Toast.makeText(
							  this,
							  missingField + " previously selected for entry no longer valid. Please select new " + missingField.toLowerCase(Locale.getDefault()) + ".",
							  Toast.LENGTH_LONG
						).show();
					}
				}
				//Listener for the pay period spinner.
				final Spinner periodSpinner = (Spinner)mainView.findViewWithTag(rowId_PeriodId);
				// Each period selection rebuilds the date list. On the first call a new entry
				// selects today and an existing entry selects its saved date. Later calls select
				// today.
				periodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
					public void onItemSelected(AdapterView<?> parent, View view, int pos, long id){
						ArrayList<String> dates = new ArrayList<String>();
						String[] choiceArray = new String[]{(String)periodSpinner.getItemAtPosition(pos)};
						Cursor periodCursor = TechAnywhereDroid.getDatabase(LaborEdit.this).rawQuery("SELECT [Days in Period], [Start Date] FROM static_labor_date_list WHERE [Period Id] = ?", choiceArray);
						if(periodCursor.moveToFirst()){
							//Generate the list of dates that fall between the start and end dates.
							Calendar cal = Calendar.getInstance();
							// Start Date is split as year-month-day, and the month is reduced by
							// one because Calendar months start at 0, so "03" becomes index 2.
							cal.set(Integer.parseInt(periodCursor.getString(1).split("-")[0]), Integer.parseInt(periodCursor.getString(1).split("-")[1]) - 1, Integer.parseInt(periodCursor.getString(1).split("-")[2]));
							// Days in Period N yields N consecutive dates beginning at the start
							// date. A value of 0 gives an empty list.
							for(int i = 0; i < periodCursor.getInt(0); i++){
								dates.add(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(cal.getTime()));
								cal.add(Calendar.DATE, 1);
							}
						}
						periodCursor.close();

						//Reset the dates list.
						String[] datesArray = new String[dates.size()];
						dates.toArray(datesArray);
						Spinner dateSpinner = (Spinner)mainView.findViewWithTag(rowId_Date);
						ArrayAdapter<String> dateSpinnerAdapter = new ArrayAdapter<String>(LaborEdit.this, android.R.layout.simple_spinner_item);
						dateSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						dateSpinner.setAdapter(dateSpinnerAdapter);
						//Add the dates to the spinner.
						int i = 0;
						while(i < datesArray.length){
							dateSpinnerAdapter.add(datesArray[i]);
							i++;
						}
						if(first && currentLaborRn.equals("0")){
							String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new java.util.Date());
							first = false;
							dateSpinner.setSelection(dateSpinnerAdapter.getPosition(date));
						}
						else if(!first){
							dateSpinner.setSelection(dateSpinnerAdapter.getPosition(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new java.util.Date())));
						}
						else{
							first = false;
							try				{
								dateSpinner.setSelection(dateSpinnerAdapter.getPosition(defaults.getString(rowId_Date)));
							}
							catch(JSONException e)		{
								e.printStackTrace();
							}
						}
					}

					public void onNothingSelected(AdapterView<?> parent){}
				});
			}
			//Setup onclick for the hour spinner to reset billable hours automatically, if boolean is set to show billable hours.
			if(showBillable){
				//Listener for the 'Bill Hours' spinner setting.
				((Spinner)mainView.findViewWithTag(rowId_Hours)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
					// Skips the selection event fired when the spinner is first laid out, so the
					// saved bill hours default is not overwritten.
					private boolean first = true;

					public void onItemSelected(AdapterView<?> parent, View view, int pos, long id){
						//Skip first to allow bill hours to be set first.
						if(!first){
							// Without a separate bill list the same position is reused, which
							// requires hours and billHours to be aligned.
							int defaultChosenPos = pos;
							if(differentBillable){
								// Falls back to the last bill entry when none is at or above the
								// chosen hours. Needs at least two bill entries for the order
								// check below.
								pos = billHours.length - 1;
								int startPos = 0;
								// A first entry larger than the second is skipped, since the
								// search below assumes ascending order. Example: bill list 0.5,
								// 1.0, 1.5 with 1.25 chosen selects 1.5.
								if(Double.parseDouble(billHours[1]) < Double.parseDouble(billHours[0])){
									startPos = 1;
								}
								int x = startPos;
								//Find the first bill hours entry at or above the chosen hours.
								while(x < billHours.length){
									if(Double.parseDouble(hours[defaultChosenPos]) <= Double.parseDouble(billHours[x])){
										pos = x;
										break;
									}
									x++;
								}
							}
							//Actually set the selection.
							((Spinner)mainView.findViewWithTag(rowId_BillHours)).setSelection(pos);
						}
						else{
							first = false;
						}
					}

					public void onNothingSelected(AdapterView<?> parent){}
				});
			}

			final Spinner techSpinner = (Spinner)mainView.findViewWithTag(rowId_Tech);
			techSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id){
					// For an existing entry the first event is skipped so its stored labor rate
					// and pay type survive. A new entry applies the technician's defaults from the
					// first event on.
					if(currentLaborRn.equals("0") || !techFirst){
						String laborRateDisplay = "";
						int x = 0;
						String payTypeId = "";
						Cursor cursor;
						if(overhead){
							int overheadLaborRate = -1;
							try{
								overheadLaborRate = TechAnywhereDroid.configs.getInt("configOverheadLaborRate");
							}
							catch(JSONException e){ e.printStackTrace(); }
							cursor = TechAnywhereDroid.getDatabase(LaborEdit.this).rawQuery("SELECT [Pay Type Id] FROM static_pay_type_list, tech_info_list WHERE RN = tech_overhead_pay_type_rn", null);
							if(cursor.moveToFirst())
							{
								payTypeId = cursor.getString(0);
							}
							Cursor laborRateCursor = null;
							// -1 means the overhead rate config was not read. The technician's
							// Indirect/All labor type is tried first, then the lowest Labor Type
							// Id usable for Indirect.
							if(overheadLaborRate == -1)
							{
								//Try the technician's default labor rate.
								boolean defaultRateFound = false;
								laborRateCursor = TechAnywhereDroid.getDatabase(LaborEdit.this).rawQuery("SELECT [Labor Type Id], Description FROM static_labor_type_list, tech_info_list WHERE tech_labor_type_id = [Labor Type Id] AND (JobUse = 'All' OR JobUse = ?)", new String[]{ "Indirect" });
								if(laborRateCursor.moveToFirst()){
									laborRateDisplay = laborRateCursor.getString(0) + " - " + laborRateCursor.getString(1);
									defaultRateFound = true;
								}
								laborRateCursor.close();
								if(!defaultRateFound){
									//Use the first labor rate entry in the list ordered by [Labor Type Id].
									laborRateCursor = TechAnywhereDroid.getDatabase(LaborEdit.this).rawQuery("SELECT [Labor Type Id], Description FROM static_labor_type_list WHERE RN = (SELECT RN FROM static_labor_type_list WHERE JobUse = 'All' OR JobUse = ? ORDER BY [Labor Type Id] LIMIT 1)", new String[]{ "Indirect" });
									if(laborRateCursor.moveToFirst()){
										laborRateDisplay = laborRateCursor.getString(0) + " - " + laborRateCursor.getString(1);
									}
								}
								else{
									// Already closed above, so it is nulled to skip the second
									// close below.
									laborRateCursor = null;
								}
							}
							else
							{
								laborRateCursor = TechAnywhereDroid.getDatabase(LaborEdit.this).rawQuery("SELECT [Labor Type Id], Description FROM static_labor_type_list WHERE RN = ?", new String[]{""+overheadLaborRate});
								if(laborRateCursor.moveToFirst()){
									laborRateDisplay = laborRateCursor.getString(0) + " - " + laborRateCursor.getString(1);
								}
							}
							if(laborRateCursor != null){
								laborRateCursor.close();
							}
						}
						else
						{
							//Set Labor rate and Pay type defaults based on selected technician.
							cursor = TechAnywhereDroid.getDatabase(LaborEdit.this).rawQuery("SELECT LaborRate, PayType FROM static_technician_list WHERE [Tech Name] = ?", new String[]{ (String)techSpinner.getSelectedItem() });
							if(cursor.moveToFirst())
							{
								laborRateDisplay = Labor.returnLaborRateDescription(TechAnywhereDroid.getDatabase(LaborEdit.this), cursor.getString(0), true);
								payTypeId = cursor.getString(1);
							}
						}
						Spinner laborRateSpinner = (Spinner)mainView.findViewWithTag(rowId_LaborRate);
						Spinner payTypeSpinner = (Spinner)mainView.findViewWithTag(rowId_PayType);

						//Set default selected item.
						ArrayAdapter<String> laborRateSpinnerAdapter = (ArrayAdapter<String>)laborRateSpinner.getAdapter();
						boolean laborFound = false;
						// Matching is on the display text "id - description". With no match the
						// first rate is selected and the alert below explains it.
						while(x < laborRateSpinnerAdapter.getCount()){
							if(laborRateSpinnerAdapter.getItem(x).equals(laborRateDisplay)){
								laborFound = true;
								break;
							}
							x++;
						}
						if(!laborFound){ x = 0; }
						int payIndex = payTypeIds.indexOf(payTypeId);
						boolean payFound = payIndex >= 0;
						if(!payFound){ payIndex = 0; }
						laborRateSpinner.setSelection(x);
						payTypeSpinner.setSelection(payIndex);
						// In the overhead branch this is the pay type query. Otherwise it is the
						// technician defaults query.
						cursor.close();
						if(!laborFound || !payFound){
							String message;
							if(laborFound == true && payFound == false){
								message = "Missing default (pay type) for selected technician.";
							}
							else if(laborFound == false && payFound == true){
								message = "Missing default (labor rate) for selected technician.";
							}
							else{
								message = "Missing defaults (labor rate and pay type) for selected technician.";
							}
							new AlertDialog.Builder(LaborEdit.this)
							.setIconAttribute(android.R.attr.alertDialogIcon)
							.setTitle("Error")
							.setMessage(message)
							.setNeutralButton(
								"OK",
								null
							)
							.show();
						}
					}
					else{
						techFirst = false;
					}
				}

				public void onNothingSelected(AdapterView<?> parent){}
			});
			
			//Set OnClickListener for time range if configs say so
			if(useTimepicker){
				( (Button)mainView.findViewWithTag(rowId_TimeRange) ).setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {
						buildTimepickerDialog(0);
					}
				});
			}

			//Hours may only be set through the timepicker if the config says so.
			boolean timepickerOnly = false;
			try{
				timepickerOnly = TechAnywhereDroid.configs.getBoolean("configTimepickerOnly");
			}
			catch(JSONException e){}
			// A missing config leaves the hours spinner editable.
			if(timepickerOnly){
				((Spinner)mainView.findViewWithTag(rowId_Hours)).setEnabled(false);
			}

			//Special behavior for spinner, if the user first changes the selected labor rate, then the description reflects that, but if the update happens then it must overwrite any changes!
			final Spinner laborTypeSpinner = (Spinner)mainView.findViewWithTag(rowId_LaborRate);
			laborTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
				// For an existing entry the first event keeps the stored description. Every other
				// selection overwrites the description, including edits the user typed.
				private boolean first = true;

				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id){
					//if labor record already exists skip the reset just this time.
					if(first && !currentLaborRn.equals("0")){
						first = false;
					}
					else{
						// laborTypes is parallel to the labor rate display list, so pos maps
						// straight to the id.
						String description = Labor.returnLaborRateDescription(TechAnywhereDroid.getDatabase(LaborEdit.this), laborTypes[pos], false);
						if(allowLaborDescriptionEdits){
							((EditText)mainView.findViewWithTag(rowId_Description)).setText(description);
						}
						else{
							((TextView)mainView.findViewWithTag(rowId_Description)).setText(description);
						}
					}
				}

				public void onNothingSelected(AdapterView<?> parent){}
			});

			//change onClick for adding
			Button add = (Button)mainView.findViewWithTag("btnLeft");
			add.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// hasClicked blocks repeat taps. Error dialogs and failed saves clear it
					// again; a successful save finishes the activity.
					if(!hasClicked){
						if(Labor.checkLaborLineForEdit(LaborEdit.this, currentEquipId, currentLaborRn, true, "changed")){
							hasClicked = true;
							Boolean goodToAdd = true;
							//grab stored vars
							String techId = "";
							Cursor techCursor = TechAnywhereDroid.getDatabase(LaborEdit.this).rawQuery("SELECT [Tech Id] FROM static_technician_list WHERE [Tech Name] = ?", new String[]{ (String)((Spinner)mainView.findViewWithTag(rowId_Tech)).getSelectedItem() });
							// The cursor starts before the first row, so the first moveToNext
							// lands on row 0. Only that row's Tech Id is used, and no row leaves
							// techId blank, which triggers the required-fields alert.
							while(!techCursor.isAfterLast()){
								if(techCursor.isFirst()){
									techId = techCursor.getString(0);
								}
								techCursor.moveToNext();
							}
							techCursor.close();
							
							Spinner hourSpinner = (Spinner)mainView.findViewWithTag("hours");
							// The spinner shows displayedHours; the same position in hours gives
							// the stored value.
							String hours = LaborEdit.this.hours[hourSpinner.getSelectedItemPosition()];
							Spinner laborTypeSpinner = (Spinner)mainView.findViewWithTag("labor_type_id");
							String laborTypeId = laborTypes[laborTypeSpinner.getSelectedItemPosition()];
							Spinner payTypeSpinner = (Spinner)mainView.findViewWithTag("pay_type_id");
							String payTypeId = payTypeIds.get(payTypeSpinner.getSelectedItemPosition());
							String date = (String)((Spinner)mainView.findViewWithTag("date")).getSelectedItem();
							String billableHours;
							String description;
							if(showBillable){
								Spinner billHours = (Spinner)mainView.findViewWithTag("bill_hours");
								billableHours = LaborEdit.this.billHours[billHours.getSelectedItemPosition()];
							}
							else{
								billableHours = hours;
							}
							if(allowLaborDescriptionEdits){
								description = ( (EditText)mainView.findViewWithTag(rowId_Description) ).getText().toString().trim();
							}
							else{
								description = ( (TextView)mainView.findViewWithTag(rowId_Description) ).getText().toString().trim();
							}
							String periodId = "";
							if(displayPayPeriod){
								Spinner periodSpinner = (Spinner)mainView.findViewWithTag("period_id");
								if(periodSpinner.getCount() == 0){
									goodToAdd = false;
									new AlertDialog.Builder(LaborEdit.this)
									.setIconAttribute(android.R.attr.alertDialogIcon)
									.setTitle("Error")
									.setMessage("There are currently no active payroll periods, please contact your company dispatcher.")
									.setNeutralButton(
										"OK",
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												hasClicked = false;
											}
										}
									)
									.show();
									// Returning leaves hasClicked set; the dialog's OK button
									// clears it.
									return;
								}
								else{
									periodId = (String)periodSpinner.getSelectedItem();
								}
							}
							String startTime = "";
							String stopTime = "";
							if(useTimepicker){
								String timepickerText = ((Button)mainView.findViewWithTag(rowId_TimeRange)).getText().toString();
								// The placeholder text means no range was picked, so start and
								// stop are stored blank.
								if(!timepickerText.equals("Select Start/Stop Times")){
									//Grab start/stop times from timepicker variables
									Calendar cal = Calendar.getInstance();
									cal.setTime( new java.util.Date(timepickerStartTime) );
									startTime = TechAnywhereDroid.addLeadingZero( cal.get(Calendar.HOUR_OF_DAY) ) + ":" + TechAnywhereDroid.addLeadingZero( cal.get(Calendar.MINUTE) );  
									cal.setTime( new java.util.Date(timepickerStopTime) );
									stopTime = TechAnywhereDroid.addLeadingZero( cal.get(Calendar.HOUR_OF_DAY) ) + ":" + TechAnywhereDroid.addLeadingZero( cal.get(Calendar.MINUTE) );
								}
							}
							// Description, period and times are not part of this blank check.
							if(!techId.trim().equals("") && !hours.trim().equals("") && !laborTypeId.trim().equals("") && !payTypeId.trim().equals("") && !date.trim().equals("") && !billableHours.trim().equals("")){
								if(currentLaborRn.equals("0")){
									//Same order as variable creation above
									String[] fields = new String[17];

									// fields must follow the placeholder order of the INSERT in
									// insertData, with 17 values in all; fields[16] fills QuoteRN.
									// The RN in fields[9] has millisecond precision, with "S"
									// unpadded, so two saves in the same millisecond get the same
									// RN. fields[9] is also passed on to
									// updateRequirementTableWithInsertion.
									Calendar cal = Calendar.getInstance();
									fields[0] = currentWOId;
									fields[1] = techId;
									fields[2] = currentEquipId;
									fields[3] = hours;
									fields[4] = laborTypeId;
									fields[5] = payTypeId;
									fields[6] = description;
									fields[7] = periodId;
									fields[8] = date;
									//RN generated from the current timestamp.
									fields[9] = new SimpleDateFormat("yyMMddHHmmssS", Locale.getDefault()).format(cal.getTime());
									fields[10] = "";//unit price
									fields[11] = "";//price
									fields[12] = "N";//taxable
									fields[13] = billableHours;
									fields[14] = startTime;
									fields[15] = stopTime;
									fields[16] = "";
									if(goodToAdd){ insertData(fields); }
								}
								else{
									//Same order as variable creation above
									String[] fields = new String[12];

									// Order must match the UPDATE placeholders in updateData, with
									// the RN last for the WHERE clause.
									fields[0] = techId;
									fields[1] = currentEquipId;
									fields[2] = hours;
									fields[3] = laborTypeId;
									fields[4] = payTypeId;
									fields[5] = periodId;
									fields[6] = date;
									fields[7] = billableHours;
									fields[8] = startTime;
									fields[9] = stopTime;
									fields[10] = description;
									fields[11] = currentLaborRn;
									if(goodToAdd){ updateData(fields); }
								}
							}
							else{
								new AlertDialog.Builder(LaborEdit.this)
								.setIconAttribute(android.R.attr.alertDialogIcon)
								.setTitle("Error")
								.setMessage("All fields are required and are not to be blank.")
								.setNeutralButton(
									"OK",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											hasClicked = false;
										}
									}
								)
								.show();
							}
						}
					}
				}
			});
			boolean enableManualEntry = true;
			try{
				enableManualEntry = TechAnywhereDroid.configs.getBoolean("configEnableManualLaborEntry");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			// A missing config leaves manual entry enabled, because the catch keeps the initial
			// true.
			if(enableManualEntry == false)
			{
				add.setVisibility(View.GONE);
			}
			mainView.setFocusableInTouchMode(true);
			mainView.requestFocus();
			//Setup delete onclick
			if(!currentLaborRn.equals("0")){
				// Delete is wired only for existing rows.
				Button delete = (Button)mainView.findViewWithTag("btnRight");
				delete.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if(!hasClicked){
							hasClicked = true;
							if(Labor.checkLaborLineForEdit(LaborEdit.this, currentEquipId, currentLaborRn, true, "deleted")){
								try{
									String logMessage = "";
									if(showBillable){
										logMessage = ", billable hours = "+defaults.getString(rowId_BillHours);
									}
									TechAnywhereDroid.logMessage("timestamping.txt", "Asking to delete labor entry: {workOrderId = "+currentWOId+", hours = "+defaults.getString(rowId_Hours)+", labor rate = "+defaults.getString(rowId_LaborRate)+", pay type = "+defaults.getString(rowId_PayType)+logMessage+"}");
									Labor.confirmLaborDeletion(LaborEdit.this, currentEquipId, currentLaborRn, true, currentWOTechRn);
								}
								catch(JSONException e){
									e.printStackTrace();
								}
							}
							// Cleared whether or not deletion went ahead, so the buttons stay
							// usable.
							hasClicked = false;
						}
					}
				});
			}
		}
		catch(JSONException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Build a dialog for the timepicker, requires a parameter to allow for different dialogs if the build
	 * is for start or stop time.
	 * @param path int value of 0 (start time) or 1 (stop time)
	 */
	private void buildTimepickerDialog(int path){
		// On SDK 13 and below, case 2 skips the orientation lock entirely and builds the dialog
		// straight away.
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2){
			laborPickCase = 2;
		}
		// First pass (case 0) remembers the current orientation, locks to portrait and re-enters
		// this method from a task posted to the UI thread. The second pass sees case 1 and builds
		// the dialog. Resetting laborPickCase to 0 in the dialog buttons makes the next call lock
		// again.
		if(laborPickCase == 0){
			laborPickOrientation = TechAnywhereDroid.getScreenOrientation(this);
			laborPickCase = 1;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			
			//Restart this process after lock the screen in a new thread.
			Thread timer = new Thread()
			{
				public void run()
				{
					// The thread only posts back to the UI thread, so the dialog is built in a
					// later message, after the portrait request has been issued.
					LaborEdit.this.runOnUiThread(new Runnable(){
						public void run(){
							buildTimepickerDialog(path);
						}
					});
				}
			};
			timer.start();
			return;
		}
		
		Calendar cal = Calendar.getInstance();
		
		//Setup GUI for dialog
		String title;
		String positiveBtnText;
		String negativeBtnText;
		if(path == 0){
			title = "Select Start Time";
			positiveBtnText = "Next";
			negativeBtnText = "Cancel";
		}
		else{
			title = "Select Stop Time";
			positiveBtnText = "Save";
			negativeBtnText = "Previous";
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = View.inflate(this, R.layout.single_timerange_picker, null);
		builder.setView(view);
		builder.setTitle(title);
		builder.setPositiveButton(positiveBtnText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				//For the start time, store it and continue with the stop time dialog; for the stop time, apply the range.
				
				Calendar cal = Calendar.getInstance();
				final TimePicker tp = (TimePicker)alertDialog.findViewById(R.id.timepicker);
				tp.clearFocus();
				// Reset so the next dialog build locks orientation again.
				laborPickCase = 0;
				
				if(path == 0){
					// Only hour and minute are set on today's date; seconds and milliseconds keep
					// the current values.
					cal.set(Calendar.HOUR_OF_DAY, tp.getCurrentHour());
					cal.set(Calendar.MINUTE, tp.getCurrentMinute());
					
					tempTimepickerStartTime = cal.getTime().getTime();
					
					//On positive, run this method again for stop time.
					buildTimepickerDialog(1);
					return;
				}
				else{
					cal.setTimeInMillis(tempTimepickerStartTime);
					int startHours = cal.get(Calendar.HOUR_OF_DAY);
					int startMinutes = cal.get(Calendar.MINUTE);
					int stopHours = tp.getCurrentHour().intValue();
					int stopMinutes = tp.getCurrentMinute().intValue();
					
					Calendar start = Calendar.getInstance();
					Calendar stop = Calendar.getInstance();
					start.set(Calendar.HOUR_OF_DAY, startHours);
					start.set(Calendar.MINUTE, startMinutes);
					start.set(Calendar.SECOND, 0);
					start.set(Calendar.MILLISECOND, 0);
					stop.set(Calendar.HOUR_OF_DAY, stopHours);
					stop.set(Calendar.MINUTE, stopMinutes);
					stop.set(Calendar.SECOND, 0);
					stop.set(Calendar.MILLISECOND, 0);
					
					// A stop time earlier than the start means the range crosses midnight. The
					// lenient Calendar rolls the day past month end.
					if(start.getTime().getTime() > stop.getTime().getTime())
					{
						// Example: 22:30 to 01:15 becomes 01:15 on the next day.
						stop.set(Calendar.DAY_OF_MONTH, stop.get(Calendar.DAY_OF_MONTH)+1);
					}
					timepickerStartTime = start.getTime().getTime();
					timepickerStopTime = stop.getTime().getTime();

					//Update the GUI
					//Time Field
					( (Button)mainView.findViewWithTag(rowId_TimeRange) ).setText( setHours(start.get(Calendar.HOUR)) + ":" + addLeadingZero(start.get(Calendar.MINUTE)) + " " + getAMPM(start.get(Calendar.AM_PM)) + " - " +
							setHours(stop.get(Calendar.HOUR)) + ":" + addLeadingZero(stop.get(Calendar.MINUTE)) + " " + getAMPM(stop.get(Calendar.AM_PM)));
					
					//Update the hour drop down
					//Round the values according to config.
					long totalMinutes = (stop.getTime().getTime() - start.getTime().getTime()) / 1000 / 60;
					// Worked example: 22:30 to 01:15 gives 165 minutes, so leftoverMinutes 45,
					// addedHours 2 and totalHours 2.75.
					long leftoverMinutes = totalMinutes % 60;
					int addedHours = (int)Math.floor( totalMinutes / 60 );
					double totalHours = (addedHours + ((double)leftoverMinutes / (double)60));
					Spinner hourSpinner = (Spinner)mainView.findViewWithTag("hours");
					// HALF_UP to 2 decimals gives the exact entry its value, e.g. 1 h 20 min =
					// 1.3333 becomes "1.33".
					int roundingMode = BigDecimal.ROUND_HALF_UP;
					
					//Rounding rule
					String roundRule = "off";
					try{ roundRule = TechAnywhereDroid.configs.getString("configTimepickerRoundingRule").trim(); }catch(JSONException e){}
					
					//Rebuild the hours array
					String[][] resultArrays = Labor.returnHourArrays(TechAnywhereDroid.getDatabase(LaborEdit.this), currentLaborRn, false);
					// Rebuilding from Labor.returnHourArrays drops any exact-hours entry inserted
					// by an earlier pass, so entries do not pile up at the top.
					hours = resultArrays[0];
					displayedHours = resultArrays[1];
					billHours = resultArrays[2];
					displayedBillHours = resultArrays[3];
					buildHourSpinner(hourSpinner);
					
					if(showBillable){
						Spinner billHourSpinner = (Spinner)mainView.findViewWithTag("bill_hours");
						buildBillHourSpinner(billHourSpinner);
					}
					
					//Check if we have a hour equal to or bigger than this number
					boolean match = false;
					// index ends at the first entry at or above totalHours, which assumes hours is
					// ascending. With no such entry the rule is forced to "off", so an exact entry
					// is added instead.
					int index = 0;
					while(index < hours.length)
					{
						if(totalHours <= Double.parseDouble(hours[index]))
						{
							match = true;
							break;
						}
						index++;
					}
					// The rule values read are up, down, nearest and off. Any other text takes the
					// final branch, the same as off.
					if(!match)
					{
						roundRule = "off";
					}

					//Round rule values: up, down, nearest, off
					if(roundRule.equals("up")){
						//Set selected hour entry to the next highest hour entry found
						hourSpinner.setSelection(index);
					}
					else if(roundRule.equals("down") && (totalHours == Double.parseDouble((hours[index])))){
						hourSpinner.setSelection(index);
					}
					else if(roundRule.equals("down")){
						// "down" with no exact match picks the entry just below the first larger
						// one.
						hourSpinner.setSelection(index > 0 ? index-1 : 0);
					}
					else if(roundRule.equals("nearest")){
						if(index == 0)
						{
							hourSpinner.setSelection(index);
						}
						else
						{
							// A tie goes to the higher entry, e.g. entries 1.0 and 1.5 with total
							// 1.25 select 1.5.
							if( (Double.parseDouble((hours[index]))-totalHours) <= (totalHours - Double.parseDouble((hours[index-1]))) )
							{
								//Set selected hour entry to the next highest hour entry found
								hourSpinner.setSelection(index);
							}
							else
							{
								hourSpinner.setSelection(index-1);
							}
						}
					}
					else{
						BigDecimal bigDecimal = new BigDecimal(totalHours);
						bigDecimal = bigDecimal.setScale(2, roundingMode);
						String roundedHours = bigDecimal.toString();

						//Add the exact hours of the time range at the top of the hours list.
						String[] adjustedHours = new String[ hours.length+1 ];
						String[] adjustedDisplayHours = new String[ displayedHours.length+1 ];
						adjustedHours[0] = roundedHours;
						// Example display: "2.75 hrs (2 hrs 45 mins)". hours and displayedHours
						// both gain one leading item, so positions stay parallel.
						adjustedDisplayHours[0] = roundedHours+" hrs ("+addedHours+" hrs "+leftoverMinutes+" mins)";
						for(int i = 0; i < hours.length; i++){
							adjustedHours[i+1] = hours[i];
						}
						for(int i = 0; i < displayedHours.length; i++){
							adjustedDisplayHours[i+1] = displayedHours[i];
						}
						
						hours = adjustedHours;
						displayedHours = adjustedDisplayHours;
						
						//Rebuild the spinner again
						buildHourSpinner(hourSpinner);
						
						if(showBillable){
							// When bill hours mirror hours, the exact entry goes into both lists
							// so a position means the same value in each.
							if(!differentBillable){
								billHours = hours;
								displayedBillHours = displayedHours;
							}
							//Rebuild the bill hours spinner
							Spinner billHourSpinner = (Spinner)mainView.findViewWithTag("bill_hours");
							buildBillHourSpinner(billHourSpinner);
						}
						
						//Select the exact hours entry.
						hourSpinner.setSelection(0);
					}
					return;
				}
			}
		});
		builder.setNegativeButton(negativeBtnText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				laborPickCase = 0;
				
				if(path == 0){
					tempTimepickerStartTime = 0;
				}
				else{
					//On negative for stop time, revert back to start time adjustment.
					buildTimepickerDialog(0);
					return;
				}
			}
		});
		
		alertDialog = builder.create();
		
		// Not cancelable, so the dialog only closes through its buttons, which reset
		// laborPickCase.
		alertDialog.setCancelable(false);
		alertDialog.show();
		
		final TimePicker timepicker = (TimePicker)alertDialog.findViewById(R.id.timepicker);
		if(path == 0){
			// Restore priority: the start picked earlier in this flow first, then the last applied
			// start.
			if(tempTimepickerStartTime != 0){
				//Set the timepicker setting to the value attempted. Basically restoring to where we were if something is going on with the app.
				cal.setTimeInMillis(tempTimepickerStartTime);
				timepicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
				timepicker.setCurrentMinute(cal.get(Calendar.MINUTE));
			}
			else if(timepickerStartTime != 0){
				//Set the timepicker setting to the value attempted. Basically restoring to where we were if something is going on with the app.
				cal.setTimeInMillis(timepickerStartTime);
				timepicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
				timepicker.setCurrentMinute(cal.get(Calendar.MINUTE));
			}
		}
		else{
			if(timepickerStopTime != 0){
				//Set the timepicker setting to the value attempted. Basically restoring to where we were if something is going on with the app.
				cal.setTimeInMillis(timepickerStopTime);
				timepicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
				timepicker.setCurrentMinute(cal.get(Calendar.MINUTE));
			}
		}
		
		//Get status log table and add support for button.
		String lastTravel = null;
		String lastOnsite = null;
		final List<String[]> rowList = new LinkedList<String[]>();
		// Rows are ordered by DateTimeChanged, so lastOnsite and lastTravel end up as the latest
		// entries of each status.
		Cursor cursor = TechAnywhereDroid.getDatabase(LaborEdit.this).rawQuery("SELECT Status, DateTimeChanged, TimeZone, DST FROM wo_status_change_list WHERE [Work Order Id] = ? ORDER BY DateTimeChanged", new String[]{ currentWOId });
		boolean populated = true;
		if(cursor.getCount() <= 0){
			populated = false;
		}
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			//Date has the form yyyy-MM-dd HH:mm:ss:SSS
			SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.getDefault());
			SimpleDateFormat outputFormat = new SimpleDateFormat("MMM dd h:mm a", Locale.getDefault());
			java.util.Date input;
			// A row that does not parse is skipped.
			try{ input = inputFormat.parse( cursor.getString(1) ); }catch(ParseException e){ e.printStackTrace(); cursor.moveToNext(); continue; }
			//Single row as a string[] containing status and user friendly time
			rowList.add(new String[]{ cursor.getString(0), outputFormat.format(input) });
			if(cursor.getString(0).toLowerCase(Locale.getDefault()).trim().equals("onsite")){
				// The raw "yyyy-MM-dd HH:mm:ss:SSS" text is kept. split(" ")[1] then gives
				// "HH:mm:ss:SSS", whose first two parts are hour and minute.
				lastOnsite = cursor.getString( cursor.getColumnIndex("DateTimeChanged") );
			}
			else if(cursor.getString(0).toLowerCase(Locale.getDefault()).trim().equals("travel")){
				lastTravel = cursor.getString( cursor.getColumnIndex("DateTimeChanged") );
			}
			cursor.moveToNext();
		}
		cursor.close();
		
		//Setup buttons to set the timepicker to the last travel and onsite times.
		Button lastTravelBtn = (Button)alertDialog.findViewById(R.id.btnLastTravel);
		if(lastTravel != null)
		{
			final String lastTravelValue = lastTravel;
			lastTravelBtn.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v)
				{
					if(!lastTravelValue.equals(""))
					{
						String timeHolder = lastTravelValue.split(" ")[1];
						int hour = Integer.parseInt(timeHolder.split(":")[0]);
						int minute = Integer.parseInt(timeHolder.split(":")[1]);
						timepicker.setCurrentHour(hour);
						timepicker.setCurrentMinute(minute);
					}
				}
			});
		}
		else
		{
			lastTravelBtn.setEnabled(false);
		}
		
		Button lastOnsiteBtn = (Button)alertDialog.findViewById(R.id.btnLastOnsite);
		if(lastOnsite != null)
		{
			final String lastOnsiteValue = lastOnsite;
			lastOnsiteBtn.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v)
				{
					if(!lastOnsiteValue.equals(""))
					{
						String timeHolder = lastOnsiteValue.split(" ")[1];
						int hour = Integer.parseInt(timeHolder.split(":")[0]);
						int minute = Integer.parseInt(timeHolder.split(":")[1]);
						timepicker.setCurrentHour(hour);
						timepicker.setCurrentMinute(minute);
					}
				}
			});
		}
		else
		{
			lastOnsiteBtn.setEnabled(false);
		}
		
		//Setup button to show status log listview with onclick to auto-set timepicker settings.
		Button statusBtn = (Button)alertDialog.findViewById(R.id.btnStatusLog);
		if(populated){
			statusBtn.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					String[] headers = new String[]{ "Status", "Time" };
					int[] columnWidths = new int[headers.length];
					int topBarColor = TechAnywhereDroid.getTopBarColor(LaborEdit.this);
					//Get background drawable for list view.
					int[] attrs = new int[]{ R.attr.altBackgroundDrawable };
					TypedArray ta = LaborEdit.this.obtainStyledAttributes(attrs);
					int id = ta.getResourceId(0, 0);
					ta.recycle();
					//Create array for gradient colors, to override the default divider.
					int[] dividerGradientColors = new int[]{ topBarColor, topBarColor, topBarColor };
					//Format list view.
					ListView statusListview = (ListView)View.inflate(LaborEdit.this, R.layout.listview, null);
					statusListview.setAdapter(new ListTableAdapter(LaborEdit.this, headers, rowList, columnWidths));
					statusListview.setDivider((new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, dividerGradientColors)));
					//Set 1 pixel divider between rows.
					statusListview.setDividerHeight(1);
					statusListview.setTextFilterEnabled(true);
					if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1){
						statusListview.setBackgroundResource(id);
						statusListview.setSelector(TechAnywhereDroid.listSelectorDrawableTheme);
					}
					statusListview.setScrollingCacheEnabled(false);
					statusListview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							String row = rowList.get(position)[1];
							if(!row.equals("")){
								// Rows use "MMM dd h:mm a", so split(" ")[2] is "h:mm". The
								// 12-hour value is turned back into 24-hour: 12 AM is 0, 12 PM
								// stays 12, 3 PM is 15.
								String split[] = row.split(" ")[2].split(":");
								int hour = Integer.parseInt(split[0]);
								int min = Integer.parseInt(split[1]);
								if(hour == 12 && row.contains("AM")){
									hour = 0;
								}
								else if(hour != 12){
									if(row.contains("PM")){
										hour += 12;
									}
								}
								timepicker.setCurrentHour(hour);
								timepicker.setCurrentMinute(min);
							}
							statusAlertDialog.dismiss();
						}
					});
					//Set 10 pixels of padding around list.
					statusListview.setPadding(10, 10, 10, 10);
					//Setup view for dialog.
					AlertDialog.Builder builder = new AlertDialog.Builder(LaborEdit.this);
					builder.setView(statusListview);
					builder.setTitle("Select Time to Use");
					builder.setNegativeButton("Cancel", null);
					statusAlertDialog = builder.create();
					statusAlertDialog.setCancelable(false);
					statusAlertDialog.show();
				}
			});
		}
		else{
			statusBtn.setEnabled(false);
		}
		
		//Set button, time to current.
		Button nowBtn = (Button)alertDialog.findViewById(R.id.btnNow);
		nowBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v)
			{
				Calendar cal = Calendar.getInstance();
				timepicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
				timepicker.setCurrentMinute(cal.get(Calendar.MINUTE));
			}
		});
		
		//Unlock screen orientation.
		if(laborPickCase == 1){
			// Case 1 means this call did the locking, so the orientation is released here. Case 2
			// keeps a second pass from releasing it again.
			laborPickCase = 2;
			
			if(laborPickOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
				setRequestedOrientation(laborPickOrientation);
			}
			
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
		}
	}

	/**
	 * Build the array and then set it as the backing adapter of the hours spinner.
	 * @param hourSpinner reference to the hours spinner
	 */
	private void buildHourSpinner(Spinner hourSpinner)
	{
		ArrayAdapter<String> hourSpinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		hourSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		hourSpinner.setAdapter(hourSpinnerAdapter);
		//Add the hours to the spinner.
		int x = 0;
		while(x < this.displayedHours.length) {
			hourSpinnerAdapter.add(this.displayedHours[x]);
			x++;
		}
	}
	
	/**
	 * Build the list and then set it as the backing adapter of the bill hours spinner.
	 * @param billHourSpinner reference to the bill hours spinner
	 */
	private void buildBillHourSpinner(Spinner billHourSpinner)
	{
		ArrayAdapter<String> billHourSpinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		billHourSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		billHourSpinner.setAdapter(billHourSpinnerAdapter);
		//Add the bill hours to the spinner.
		int x = 0;
		while(x < this.displayedBillHours.length){
			billHourSpinnerAdapter.add(this.displayedBillHours[x]);
			x++;
		}
	}
	
	/**
	 * Add a leading zero to single digit minute numbers, for the timepicker
	 * @param min integer numeric value specifying the minute which could be between 0 and 59
	 * @return string concatenation result of the time with a leading zero if necessary
	 */
	private String addLeadingZero(int min)
	{
		if(min < 10)
		{
			return "0"+min;
		}
		return ""+min;
	}
	
	/**
	 * Convert a 12 hour clock value for display, showing 0 as 12.
	 */
	private String setHours(int hour)
	{
		if(hour == 0)
		{
			return "12";
		}
		return ""+hour;
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState){
		// The static tech id and configs are written to the bundle so they can be restored if the
		// process is recreated.
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString("TechId", TechAnywhereDroid.TechnicianId);
		savedInstanceState.putString("configs", TechAnywhereDroid.configs.toString());
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);
		TechAnywhereDroid.TechnicianId = savedInstanceState.getString("TechId");
		TechAnywhereDroid.restoreConfigsFromString(savedInstanceState.getString("configs"));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.homemenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		//home
		if(item.getItemId() != R.id.aedhome){
			return super.onOptionsItemSelected(item);
		}
		setResult(TechAnywhereDroid.homeResult);
		finish();
		return true;
	}

	/**
	 * Get data to display in adapter view.
	 * @return JSONObject
	 * @throws JSONException
	 */
	private JSONObject getData() throws JSONException{
		//data fields and their values as arrays
		JSONObject data = new JSONObject();

		//technician
		Cursor cursor = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT [Tech Name] FROM static_technician_list ORDER BY [Tech Name]", null);
		// Arrays are sized by row count and filled by cursor position.
		String[] techs = new String[cursor.getCount()];
		if(cursor.moveToFirst()){
			while(!cursor.isAfterLast()){
				techs[cursor.getPosition()] = cursor.getString(0);
				cursor.moveToNext();
			}
		}
		data.put(rowId_Tech, techs);
		cursor.close();

		//hours
		String[][] resultArrays = Labor.returnHourArrays(TechAnywhereDroid.getDatabase(this), currentLaborRn, true);
		hours = resultArrays[0];
		displayedHours = resultArrays[1];
		billHours = resultArrays[2];
		displayedBillHours = resultArrays[3];
		
		//Time range
		if(useTimepicker){
			//only set if not a new entry
			if(currentLaborRn.equals("0")){
				data.put(rowId_TimeRange, "Select Start/Stop Times");
			}
			else{
				String startTime = "";
				String stopTime = "";
				Cursor result = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT StartTime, StopTime FROM wo_labor_list WHERE RN = ?", new String[]{ currentLaborRn });
				if(result.moveToFirst()){
					startTime = result.getString( result.getColumnIndex("StartTime") );
					stopTime = result.getString( result.getColumnIndex("StopTime") );
				}
				// Stored times are "HH:mm" in 24-hour form, as written by the save handler.
				// "13:05" shows as "1:05 PM" and "00:30" as "12:30 AM".
				if(!startTime.equals("")){
					int startHours = Integer.parseInt( startTime.split(":")[0] );
					int startMinutes = Integer.parseInt( startTime.split(":")[1] );
					Calendar cal = Calendar.getInstance();
					cal.set(Calendar.HOUR_OF_DAY, startHours);
					cal.set(Calendar.MINUTE, startMinutes);
					timepickerStartTime = cal.getTime().getTime();
					//Convert to 12 hour display
					String hours = startHours+"";
					String amPm = "";
					if(startHours >= 12)
					{
						amPm = "PM";
						if(startHours > 12)
						{
							startHours -= 12;
							hours = startHours+"";
						}
					}
					else
					{
						amPm = "AM";
						if(startHours == 0)
						{
							hours = "12";
						}
					}
					startTime = hours + ":" + TechAnywhereDroid.addLeadingZero(startMinutes) + " " + amPm;  
				}
				if(!stopTime.equals("")){
					int stopHours = Integer.parseInt( stopTime.split(":")[0] );
					int stopMinutes = Integer.parseInt( stopTime.split(":")[1] );
					Calendar cal = Calendar.getInstance();
					cal.set(Calendar.HOUR_OF_DAY, stopHours);
					cal.set(Calendar.MINUTE, stopMinutes);
					timepickerStopTime = cal.getTime().getTime();
					String hours = stopHours+"";
					String amPm = "";
					if(stopHours >= 12)
					{
						amPm = "PM";
						if(stopHours > 12)
						{
							stopHours -= 12;
							hours = stopHours+"";
						}
					}
					else
					{
						amPm = "AM";
						if(stopHours == 0)
						{
							hours = "12";
						}
					}
					stopTime = hours + ":" + TechAnywhereDroid.addLeadingZero(stopMinutes) + " " + amPm;  
				}
				result.close();
				// The range is shown only when both times are present; otherwise the placeholder
				// is used.
				if(!startTime.equals("") && !stopTime.equals("")){
					data.put(rowId_TimeRange, startTime + " - " + stopTime);
				}
				else{
					data.put(rowId_TimeRange, "Select Start/Stop Times");
				}
			}
		}
		else{
			data.put(rowId_TimeRange, "");
		}

		data.put(rowId_Hours, displayedHours);

		//labor rate id
		String justify = "Direct";
		// overhead must already be set by onCreate, so that only All and Indirect rates and pay
		// types are listed.
		if(overhead){
			justify = "Indirect";
		}
		cursor = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT [Labor Type Id], Description FROM static_labor_type_list WHERE JobUse = 'All' OR JobUse = ?", new String[]{ justify });
		//If count is 0 then finish with error result
		if(cursor.getCount() == 0){
			// finish() does not stop this method. The remaining rows are still built with empty
			// arrays.
			setResult(2);
			finish();
		}
		laborTypes = new String[cursor.getCount()];
		String[] laborTypesDisplay = new String[cursor.getCount()];
		if(cursor.moveToFirst()){
			while(!cursor.isAfterLast()){
				laborTypesDisplay[cursor.getPosition()] = cursor.getString(0) + " - " + cursor.getString(1);
				laborTypes[cursor.getPosition()] = cursor.getString(0);
				cursor.moveToNext();
			}
		}
		data.put(rowId_LaborRate, laborTypesDisplay);
		cursor.close();

		//pay type id
		cursor = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT [Pay Type Id], Description FROM static_pay_type_list WHERE JobUse = 'All' OR JobUse = ?", new String[]{ justify });
		if(cursor.getCount() == 0)
		{
			setResult(3);
			finish();
		}
		if(cursor.moveToFirst())
		{
			while(!cursor.isAfterLast())
			{
				payTypeIds.add(cursor.getString(cursor.getColumnIndex("Pay Type Id")));
				payTypeDisplay.add(cursor.getString(cursor.getColumnIndex("Pay Type Id")) + " - " + cursor.getString(cursor.getColumnIndex("Description")));
				cursor.moveToNext();
			}
		}
		else
		{
			// Null tells onCreate to stop. finish() was already called above, because the count
			// was 0.
			cursor.close();
			return null;
		}
		data.put(rowId_PayType, payTypeDisplay.toArray(new String[]{}));
		cursor.close();

		//pay period
		if(displayPayPeriod){
			String defaultPeriod = "";
			cursor = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT [Period Id], [Default Period] FROM static_labor_date_list", null);
			String[] periods = new String[cursor.getCount()];
			if(cursor.moveToFirst()){
				while(!cursor.isAfterLast()){
					// If several periods are marked default, the last one read wins.
					if(cursor.getString(1).toLowerCase(Locale.getDefault()).equals("y")){
						//If we find a Default Y period, then set it here
						defaultPeriod = cursor.getString(0);
					}
					periods[cursor.getPosition()] = cursor.getString(0);
					cursor.moveToNext();
				}
			}
			else{
				// With no periods the OK button closes the screen. Data building carries on in the
				// meantime.
				new AlertDialog.Builder(LaborEdit.this)
				.setIconAttribute(android.R.attr.alertDialogIcon)
				.setTitle("Error")
				.setMessage("There are currently no active payroll periods, please contact your company dispatcher.")
				.setNeutralButton(
					"OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							finish();
						}
					}
				)
				.setCancelable(false)
				.show();
			}
			cursor.close();
			data.put(rowId_PeriodId, periods);

			//dates array of strings, based on the default period
			ArrayList<String> dates = new ArrayList<String>();
			cursor = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT [Days in Period], [Start Date] FROM static_labor_date_list WHERE [Period Id] = ?", new String[]{defaultPeriod});
			if(cursor.moveToFirst()){
				//Generate the list of dates that fall between the start and end dates.
				Calendar cal = Calendar.getInstance();
				//Get the actual date
				cal.set(Integer.parseInt(cursor.getString(cursor.getColumnIndex("Start Date")).split("-")[0]), Integer.parseInt(cursor.getString(cursor.getColumnIndex("Start Date")).split("-")[1]) - 1, Integer.parseInt(cursor.getString(cursor.getColumnIndex("Start Date")).split("-")[2]));
				//Loop from the start times the days in period adding a day after each loop
				for(int i = 0; i < cursor.getInt(cursor.getColumnIndex("Days in Period")); i++){
					dates.add(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(cal.getTime()));
					cal.add(Calendar.DATE, 1);
				}
			}
			cursor.close();

			String[] datesArray = new String[dates.size()];
			dates.toArray(datesArray);
			data.put(rowId_Date, datesArray);
		}
		else{
			Calendar cal = Calendar.getInstance();

			// Without pay periods the list runs from today back to displayLaborDays - 1 days ago,
			// newest first. For example 7 gives today and the six days before it.
			String[] dates = new String[displayLaborDays];
			for(int x = 0; x < displayLaborDays; x++){
				dates[x] = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(cal.getTime());
				cal.add(Calendar.DATE, -1);
			}
			data.put(rowId_Date, dates);
		}

		data.put(rowId_BillHours, displayedBillHours);

		return data;
	}

	/**
	 * Get the defaults to use for the add/edit view.
	 * @param data JSONObject of data that populates view.
	 * @return JSONObject of defaults used for the view.
	 * @throws JSONException
	 */
	private JSONObject getDefaults(JSONObject data) throws JSONException{
		//data fields and their default values
		JSONObject object = new JSONObject();
		String technician = "";

		Calendar cal = Calendar.getInstance();
		//Set currently chosen technician.
		if(TechAnywhereDroid.TechnicianId == null){
			TechAnywhereDroid.setTechId(this);
		}
		Cursor cursor = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT [Tech Name] FROM static_technician_list WHERE [Tech Id] = ?", new String[]{ TechAnywhereDroid.TechnicianId });
		// For an existing entry the technician is replaced by the one on the labor row below, so
		// only new entries need a default.
		if(cursor.moveToFirst()){
			technician = cursor.getString(0);
		}
		else{
			if(currentLaborRn.equals("0")){
				new AlertDialog.Builder(this)
				.setIconAttribute(android.R.attr.alertDialogIcon)
				.setTitle("Error")
				.setMessage("A new labor entry cannot be created because you have no default employee. Please contact the back office with this error message.")
				.setNeutralButton(
					"OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							finish();
						}
					}
				)
				.setCancelable(false)
				.show();
			}
		}
		cursor.close();

		String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(cal.getTime());
		String bill_hours = "0.0";
		String labor_type_id = "";
		String pay_type_id = "";
		String period_id = "";
		String hour = "0.0";
		String descriptionDefault = "";
		//If new, then set data to be default employee, default date, and default hours to 0
		if(currentLaborRn.equals("0")){
			//Set initial period, from the periods containing the current date
			cursor = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT [Start Date], [End Date], [Period Id], [Default Period] FROM static_labor_date_list", null);
			// Picks a period that contains now, inclusive from 00:00:00 on the start date to
			// 23:59:59 on the end date. A default period ends the search; otherwise the last
			// containing period wins. A parse error stops the search, keeping any match found so
			// far.
			if(cursor.moveToFirst()){
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				cursor.moveToFirst();
				while(!cursor.isAfterLast()){
					java.util.Date startDate;
					java.util.Date endDate;
					try{
						startDate = sdf.parse(cursor.getString(cursor.getColumnIndex("Start Date")) + " 00:00:00");
						endDate = sdf.parse( cursor.getString( cursor.getColumnIndex("End Date") ) + " 23:59:59");
						java.util.Date input = new java.util.Date();
						if(!input.before(startDate) && !input.after(endDate)){
							period_id = cursor.getString(cursor.getColumnIndex("Period Id"));
							if(cursor.getString( cursor.getColumnIndex("Default Period") ).toLowerCase(Locale.getDefault()).equals("y")){
								//We have the actual default period so stop search
								break;
							}
						}
					}
					catch(ParseException e){
						e.printStackTrace();
						break;
					}
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		//If existing, then pull data
		else{
			cursor = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT [Tech Name], Hours, [Labor Type Id], [Pay Type Id], [Period Id], Date, BillHours, Description FROM wo_labor_list, static_technician_list WHERE static_technician_list.[Tech Id] = wo_labor_list.[Technician Id] AND RN = ?", new String[]{ currentLaborRn });
			if(cursor.moveToFirst()){
				technician = cursor.getString(0);
				labor_type_id = cursor.getString(2);
				pay_type_id = cursor.getString(3);
				period_id = cursor.getString(4);
				date = cursor.getString(5);
				descriptionDefault =  cursor.getString(cursor.getColumnIndex("Description"));

				//Find the positions of the stored hours and bill hours, defaulting to the first entry.
				int defaultPos = 0;
				// Matching is numeric, so a stored "1.50" matches "1.5". No match selects the
				// first entry.
				for(int i = 0; i < hours.length; i++){
					if(Double.parseDouble(hours[i]) == cursor.getDouble(1)){
						defaultPos = i;
						break;
					}
				}
				int defaultBillHourPos = 0;
				for(int i = 0; i < billHours.length; i++){
					if(Double.parseDouble(billHours[i]) == cursor.getDouble(cursor.getColumnIndex("BillHours"))){
						defaultBillHourPos = i;
						break;
					}
				}
				hour = displayedHours[defaultPos];
				bill_hours = displayedBillHours[defaultBillHourPos];
			}
			cursor.close();
		}

		// An unknown or blank pay type falls back to the first listed pay type.
		int payIndex = payTypeIds.indexOf(pay_type_id);
		if(payIndex < 0){ payIndex = 0; }
		
		// The description is not among these defaults. It is put into data below, and a new entry
		// gets "".
		object.put(rowId_Tech, technician);
		object.put(rowId_Hours, hour);
		object.put(rowId_LaborRate, Labor.returnLaborRateDescription(TechAnywhereDroid.getDatabase(this), labor_type_id, true));
		object.put(rowId_PayType, payTypeDisplay.get(payIndex));
		object.put(rowId_PeriodId, period_id);
		object.put(rowId_Date, date);
		object.put(rowId_BillHours, bill_hours);
		
		//The description default goes into the data object.
		data.put(rowId_Description, descriptionDefault);

		return object;
	}

	/**
	 * Insert a new record into the database.
	 * @param fields array of strings of the new data fields.
	 */
	private void insertData(String[] fields){
		//The below order should match above order
		try{
			// Literals set Transmitted 'n', SignedOff 'n' and TechOverriden 'y'. On failure the
			// screen stays open and hasClicked is cleared so the user can retry.
			TechAnywhereDroid.getDatabase(this).execSQL("INSERT INTO wo_labor_list ([Work Order Id], [Technician Id], [Equipment Id], Hours, [Labor Type Id], [Pay Type Id], Description, [Period Id], Date, Transmitted, RN, [Unit Price], Price, Taxable, BillHours, SignedOff, TechOverriden, StartTime, StopTime, QuoteRN) VALUES (?,?,?,?,?,?,?,?,?,'n',?,?,?,?,?,'n','y',?,?,?)", fields);
			TechAnywhereDroid.updateRequirementTableWithInsertion(this, currentWOTechRn, fields[9], 0);
		}
		catch(Exception e){
			Toast.makeText(
				this,
				"Failed to insert labor, please try again. Contact support if problem persists.",
				Toast.LENGTH_SHORT
			).show();
			hasClicked = false;
			return;
		}
		Toast.makeText(
			this,
			"Saved successfully.",
			Toast.LENGTH_SHORT
		).show();
		finish();
	}

	/**
	 * Update an existing record in the database with a given row number and new data set.
	 * @param data array of strings containing the new data to update the database record with.
	 */
	private void updateData(String[] data){
		try{
			String logMessage = "";
			if(showBillable){
				logMessage = ", billable hours = "+defaults.getString(rowId_BillHours);
			}
			// The original values from defaults are logged before the UPDATE runs, so the log line
			// exists even if the update then fails.
			TechAnywhereDroid.logMessage("timestamping.txt", "Labor edited - original data: {workOrderId = "+currentWOId+", hours = "+defaults.getString(rowId_Hours)+", labor rate = "+defaults.getString(rowId_LaborRate)+", pay type = "+defaults.getString(rowId_PayType)+logMessage+"}");
			TechAnywhereDroid.getDatabase(this).execSQL("UPDATE wo_labor_list SET [Technician Id] = ? , [Equipment Id] = ? , Hours = ? , [Labor Type Id] = ? , [Pay Type Id] = ? , [Period Id] = ? , Date = ?, BillHours = ?, TechOverriden = 'y', StartTime = ?, StopTime = ?, Description = ? WHERE RN = ?", data);
		}
		catch(Exception e){
			Toast.makeText(
				this,
				"Failed to save labor, please try again. Contact support if problem persists.",
				Toast.LENGTH_SHORT
			).show();
			hasClicked = false;
			return;
		}
		Toast.makeText(
			this,
			"Saved successfully.",
			Toast.LENGTH_SHORT
		).show();
		finish();
	}

	/**
	 * Provide the AMPM value for a Calendar.AM_PM field value
	 * @param hour value of the Calendar.AM_PM field, 0 for AM
	 * @return String value of either AM or PM depending on day cycle
	 */
	private String getAMPM(int hour)
	{
		if(hour == 0)
		{
			return "AM";
		}
		
		return "PM";
	}
}
