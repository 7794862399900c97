/*
 * Shows one break record from the wo_break_list table so it can be added, edited or viewed
 * read-only, depending on the rn and transmitted extras. onCreate builds default values with
 * getDefaults and choice lists with getData from the local SQLite tables, and hands both to
 * AddEditAdapter to build the form. It then finds each widget by its tag and wires up the time
 * pickers, the phrase and period spinners, and the save and delete buttons. Saving goes through
 * saveData, which checks the form, turns the technician name back into an id, and inserts or
 * updates the row. The hasClicked, first and first2 flags carry state between these listener
 * callbacks.
 */
package com.lorrilia.techanywhere;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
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
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;

/**
 * Every form row is found later by its tag through findViewWithTag, so the tags looked up here
 * must match the ones the adapter puts on the built view.
 */
public class BreaksEdit extends BaseActivity {
	
	/**
	 * Kept so the anonymous listeners can pass this activity as the Context for their dialogs.
	 */
	private Activity breakActivity;

	/**
	 * Root view built by AddEditAdapter; every widget lookup in the listeners and in saveData goes
	 * through it.
	 */
	private View mainView;

	/**
	 * The arrays below are parallel by index: row i has label rowDisplayFields[i], tag rowIDs[i],
	 * widget type rowTypes[i] and limit characterLimits[i], and getDefaults and getData return
	 * their values in the same order.
	 */
	private final String[] rowDisplayFields = {"Technician", "Period Id", "Date", "Start Time", "Stop Time", "Common Breaks", "Description"};
	/**
	 * The read-only layout drops the Common Breaks row, leaving six labels that
	 * rowTransmittedTypes shows as plain text.
	 */
	private final String[] rowDisplayFieldsTransmitted = {"Technician", "Period Id", "Date", "Start Time", "Stop Time", "Description"};
	private final String[] rowIDs = {"technician", "period_id", "date", "startTime", "stopTime", "common_phrases", "desc"};
	private final int[] rowTypes = {AddEditAdapter.spinner, AddEditAdapter.spinner, AddEditAdapter.spinner, AddEditAdapter.button, AddEditAdapter.button, AddEditAdapter.spinner, AddEditAdapter.edit};
	private final int[] rowTransmittedTypes = {AddEditAdapter.text, AddEditAdapter.text, AddEditAdapter.text, AddEditAdapter.text, AddEditAdapter.text, AddEditAdapter.text};
	/**
	 * Only the description row, the seventh, gets a limit, of 256 characters.
	 */
	private final int[] characterLimits = {0, 0, 0, 0, 0, 0, 256};
	
	/**
	 * When false, the period row is hidden and saveData works out the period from the chosen date
	 * instead.
	 */
	private boolean displayPayPeriod = false;
	/**
	 * "-1" means a new break; any other value is the RN key of the wo_break_list row being edited
	 * or viewed.
	 */
	private String rn = "";
	/**
	 * Set on the first press of the save button so repeated taps do not save twice; it is cleared
	 * again when a save error dialog is dismissed or the date fails to parse.
	 */
	private boolean hasClicked = false;
	/**
	 * Lets the phrase spinner's first selection callback pass in edit mode without touching the
	 * description, so the stored description survives the form's first layout.
	 */
	private boolean first = true;		
	/**
	 * In add mode, the first date selection after a period choice uses today's date; in edit mode
	 * this stays true, so the date spinner is set to the stored date.
	 */
	private boolean first2 = true;
	/**
	 * When true the form is read-only: no listeners are attached and the button bar is hidden.
	 */
	private boolean transmitted = false;

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The extras are read before anything is built, because getDefaults and getData both
		// branch on rn and transmitted.
		Bundle extras = getIntent().getExtras();
		rn = extras.getString("rn");
		transmitted = extras.getBoolean("transmitted");
		breakActivity = this;

		try {
			// If the key is missing, displayPayPeriod stays false and the period row is hidden.
			displayPayPeriod = TechAnywhereDroid.configs.getBoolean("displayPayPeriod");
		} catch (JSONException e) { e.printStackTrace(); }

		// Both arrays must be ready before the adapter is created; defaults is final so the period
		// listener can reuse the stored date at index 2.
		final String[] defaults = getDefaults();
		final ArrayList<Object> data = getData();
		
		AddEditAdapter aea;
		if (rn.equals("-1")) { // adding
			aea = new AddEditAdapter(rowDisplayFields, rowIDs, rowTypes, data, defaults, AddEditAdapter.addMode, characterLimits);
			setTitle("Add Break");
		}
		else {
			if (transmitted) {
				// Transmitted entries reuse addMode but with all-text row types, so nothing can be
				// edited.
				aea = new AddEditAdapter(rowDisplayFieldsTransmitted, rowIDs, rowTransmittedTypes, data, defaults, AddEditAdapter.addMode, characterLimits);
				setTitle("View Transmitted Break");
			}
			else {
				aea = new AddEditAdapter(rowDisplayFields, rowIDs, rowTypes, data, defaults, AddEditAdapter.editMode, characterLimits);
				setTitle("Edit Break");
			}
		}
				
		mainView = aea.buildView(this);		
		setContentView(mainView);
		
		if (!transmitted) {
			boolean disableBreakDescription;
			
			try {
				// A missing configDisableBreakDescription key counts as false, which leaves the
				// description editable.
				disableBreakDescription = TechAnywhereDroid.configs.getBoolean("configDisableBreakDescription");
			} catch (JSONException e) {
				e.printStackTrace();
				disableBreakDescription = false;
			}
			
			if (disableBreakDescription) {
				mainView.findViewWithTag("desc").setEnabled(false);
			}
		}
		
		if (!transmitted) {
			// The picker opens at the time shown on the button, parsed back into hour and minute
			// by Breaks.returnHoursAndMinutes, and writes the chosen time back to the button in
			// display form.
			final Button startTime = (Button) mainView.findViewWithTag("startTime");
			startTime.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					OnTimeSetListener timeListener = new OnTimeSetListener() {
						public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
							startTime.setText(Breaks.convertTime(hourOfDay, minute));
						}
					};
					
					int h, m;
					int[] time = Breaks.returnHoursAndMinutes(startTime.getText().toString());
					
					h = time[0];
					m = time[1];
					
					// The false argument opens the picker in 12-hour mode.
					new TimePickerDialog(breakActivity, timeListener, h, m, false).show();
				}
			});
			
			final Button endTime = (Button) mainView.findViewWithTag("stopTime");
			endTime.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					OnTimeSetListener timeListener = new OnTimeSetListener() {
						public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
							endTime.setText(Breaks.convertTime(hourOfDay, minute));
						}
					};
					
					int h, m;
					int[] time;
					
					Calendar calnow = Calendar.getInstance();
					String currentText = endTime.getText().toString();
					// In add mode the stop button shows placeholder text from getData that cannot
					// be parsed, so the picker is seeded with the current clock time instead: now
					// is formatted as HH:mm, turned into display form by Breaks.convertTime and
					// then parsed back.
					if (currentText.equals("Select Stop Time")) {
						SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
						String formatted = sdf.format(calnow.getTime()).toString();
						
						time = Breaks.returnHoursAndMinutes(Breaks.convertTime(formatted));
					}
					else {
						time = Breaks.returnHoursAndMinutes(currentText);
					}
					h = time[0];
					m = time[1];
					
			    	new TimePickerDialog(breakActivity, timeListener, h, m, false).show();
				}
			});
			
			// Picking a common phrase copies it into the description and moves the cursor to its
			// end.
			final Spinner breakPhrases = (Spinner) mainView.findViewWithTag("common_phrases");
			breakPhrases.setOnItemSelectedListener(new OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View arg1, int position, long id) {
			        // In edit mode the first callback is ignored so the stored description is not
			        // replaced; in add mode every callback, the first included, fills the
			        // description.
			        if(!first || rn.equals("-1")) {
			        	first = false;
			        	EditText descTV = (EditText) mainView.findViewWithTag("desc");
				        descTV.setText(parent.getItemAtPosition(position).toString());
				        descTV.setSelection(descTV.getText().toString().length());
			        } else {
			        	first = false;
			        }
				}

				public void onNothingSelected(AdapterView<?> parent) {}
			});
			
			final Spinner periodsSpinner = (Spinner) mainView.findViewWithTag("period_id");
			// The date list depends on the chosen period, so each period selection rebuilds the
			// date spinner; without displayPayPeriod the date spinner keeps the last-N-days list
			// from getData.
			if (displayPayPeriod) {
				periodsSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent, View arg1, int position, long id) {
						ArrayList<String> days = new ArrayList<String>();
						String periodId = (String) periodsSpinner.getItemAtPosition(position);
						
						String[] sql_args = {periodId};
						SQLiteDatabase db = TechAnywhereDroid.getDatabase(BreaksEdit.this);
						// Reads the period's length and start date; if the period id has no row,
						// days stays empty and the date spinner gets no entries.
						Cursor periodData = db.rawQuery("SELECT [Days in Period], [Start Date] FROM static_labor_date_list WHERE [Period Id] = ?", sql_args);
						if (periodData.moveToFirst()) {
							Calendar startDate = Calendar.getInstance();
							// Start Date is split as yyyy-MM-dd, and the month part is reduced by
							// one because Calendar months count from zero. Only year, month and
							// day are set, so the current time of day stays, which does not change
							// the formatted dates.
							startDate.set(Integer.parseInt(periodData.getString(1).split("-")[0]), 
									Integer.parseInt(periodData.getString(1).split("-")[1]) - 1, 
									Integer.parseInt(periodData.getString(1).split("-")[2]));
							
							// Produces Days in Period consecutive dates from the start date; a
							// 14-day period gives the start date plus the 13 days after it.
							for (int i = 0; i < periodData.getInt(0); i++) {
								SimpleDateFormat dfsql = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
					    		String formatted = dfsql.format(startDate.getTime());
					    		
					    		days.add(formatted);
					    		startDate.add(Calendar.DATE, 1);
							}
						}
						periodData.close();
						
						String[] strDaysArr = new String[days.size()];
						strDaysArr = days.toArray(strDaysArr);
						int length = strDaysArr.length;
						
						Spinner datesSpinner = (Spinner) mainView.findViewWithTag("date");
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(breakActivity, android.R.layout.simple_spinner_item);
					    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					    // A new adapter is attached on every period change, so the previous
					    // period's dates are dropped.
					    datesSpinner.setAdapter(adapter);
						for (int i = 0; i < length; i++) {
							adapter.add(strDaysArr[i]);
						}
						// Both add-mode branches select today's date; edit mode keeps first2 true
						// and so always reselects the stored date from defaults[2]. getPosition
						// returns -1 when the target date is not in the list.
						if (first2 && rn.equals("-1")) {
							SimpleDateFormat dfsql = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
							String formatted = dfsql.format(new Date());
							first2 = false;
							datesSpinner.setSelection(adapter.getPosition(formatted));
						}
						
						else if (!first2) {
							SimpleDateFormat dfsql = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
							String formatted = dfsql.format(new Date());
							datesSpinner.setSelection(adapter.getPosition(formatted));
						}
						else {
							datesSpinner.setSelection(adapter.getPosition(defaults[2]));
						}
					}
					public void onNothingSelected(AdapterView<?> parent) {}
				});
			}
			else {
				((TextView) mainView.findViewWithTag("period_id_tv")).setVisibility(View.GONE);
				periodsSpinner.setVisibility(View.GONE);
			}

			Button btnLeft = (Button) mainView.findViewWithTag("btnLeft");
			btnLeft.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					// hasClicked blocks a second save while an error dialog is open; a successful
					// save finishes the activity, so the flag is never reset on that path.
					if (!hasClicked) {
						hasClicked = true;
						
						try {
							// saveData returns false after showing its own dialog, whose OK button
							// resets hasClicked; a ParseException from the selected date is
							// handled here instead, so the flag is reset at once.
							if (saveData()) {
								finish();
							}
						} catch (ParseException e) {
							hasClicked = false;
							e.printStackTrace();
							Log.d("TA: Errors", "An error occurred while attempting to save a break.");
							AlertDialog.Builder dialog = new AlertDialog.Builder(breakActivity);
							dialog.setIconAttribute(android.R.attr.alertDialogIcon);
							dialog.setTitle("Break Save Error");
							dialog.setMessage("An error occurred while attempting to save a break. Please try again, or, if the problem persists, then please contact technical support");
							dialog.setNeutralButton("OK", null);
							dialog.show();
						}
					}
				}
			});
			// Delete is offered only for rows that already exist.
			if (!rn.equals("-1")) {
				Button btnRight = (Button) mainView.findViewWithTag("btnRight");
				btnRight.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						AlertDialog.Builder dialog = new AlertDialog.Builder(breakActivity);
						dialog.setTitle("Please Confirm");
						dialog.setMessage("Are you sure you wish to delete this break entry?");
						dialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								String[] sql_args = {rn};
								// Removes the row by its RN key and closes the form; NO just
								// dismisses, and setCancelable(false) stops back presses or
								// outside touches from dismissing the dialog.
								TechAnywhereDroid.getDatabase(BreaksEdit.this).execSQL("DELETE FROM wo_break_list WHERE RN = ?", sql_args);
								finish();
							}
						});
						dialog.setNegativeButton("NO", null);
						dialog.setCancelable(false);
						dialog.show();
					}
				});
			}
		}
		else {
			// Transmitted entries show no save or delete buttons.
			mainView.findViewWithTag("topButtonBar").setVisibility(View.GONE);
		}
		
		// Disable auto focus on the TextView since it's the first one
		TextView tvFocus = (TextView) mainView.findViewWithTag("technician_tv");
		// Making the label focusable in touch mode is what lets requestFocus move focus onto it.
		tvFocus.setFocusableInTouchMode(true);
		tvFocus.requestFocus();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The technician id and configs live in static fields on TechAnywhereDroid, so they are
		// stored in the bundle as strings and put back into those fields in
		// onRestoreInstanceState.
		savedInstanceState.putString("TechId", TechAnywhereDroid.TechnicianId);
		savedInstanceState.putString("configs", TechAnywhereDroid.configs.toString());
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		TechAnywhereDroid.TechnicianId = savedInstanceState.getString("TechId");
		TechAnywhereDroid.restoreConfigsFromString(savedInstanceState.getString("configs"));
	}
	
	/**
	 * Returns seven default strings in rowIDs order: technician name, period id, date, start,
	 * stop, common phrase and description. In transmitted mode it returns seven nulls, because
	 * getData already carries the values shown.
	 */
	private String[] getDefaults() {		
		String defaultTechnicianName = "";
		String defaultPeriodId = "";
		String defaultDate = "";
		String defaultStartTime = "";
		String defaultStopTime = "";
		String defaultCommonBreaks = "";
		String defaultDescription = "";
		
		if (transmitted) {
			return new String[7];
		}
		
		if (rn.equals("-1")) { // adding
			String[] sql_args = new String[1];
			sql_args[0] = TechAnywhereDroid.TechnicianId;
			SQLiteDatabase db = TechAnywhereDroid.getDatabase(this);
			// Add mode defaults the technician to the name for the signed-in TechnicianId. With no
			// matching row, an error dialog closes the activity when OK is pressed, while the
			// method goes on building the rest of the defaults.
			Cursor curs = db.rawQuery("SELECT [Tech Name] FROM static_technician_list WHERE [Tech Id] = ?", sql_args);
			if (curs.moveToFirst()) {
				defaultTechnicianName = curs.getString(0);
			} else {
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setIconAttribute(android.R.attr.alertDialogIcon);
				dialog.setTitle("Error");
				dialog.setMessage("A new break entry cannot be created because you have no default employee. Please contact the back office with this error message.");
				dialog.setNeutralButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				dialog.setCancelable(false);
				dialog.show();
			}
			curs.close();
				
			Calendar calnow = Calendar.getInstance();
			// The default period for today comes from Breaks.findBestDefaultPeriodId.
			defaultPeriodId = Breaks.findBestDefaultPeriodId(TechAnywhereDroid.getDatabase(this), calnow.getTime());
			
			SimpleDateFormat dfsql = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			defaultDate = dfsql.format(calnow.getTime());
			defaultStartTime = "";
			defaultStopTime = "";
			defaultCommonBreaks = "";
			defaultDescription = "";
			
			curs = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT [Start Date], [End Date], [Period Id], [Default Period] FROM static_labor_date_list", null);
			if (curs.moveToFirst()) {
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				while (!curs.isAfterLast()) {
					Date startDate, endDate;
					Date now = new Date();
					try {
						startDate = format.parse(curs.getString(0)+" 00:00:00");
						endDate = format.parse(curs.getString(1)+" 23:59:59");
					} catch (ParseException e) {
						e.printStackTrace();
						break;
					}
					if (!now.before(startDate) && !now.after(endDate)) {
						if (curs.getString(3).toLowerCase(Locale.getDefault()).equals("y")) {
							defaultStopTime = curs.getString(2);
							break;
						}
						defaultStopTime = curs.getString(2);
					}
					curs.moveToNext();
				}
			}
			curs.close();
		} else { // editing
			String[] sql_args = new String[1];
			sql_args[0] = rn;
			SQLiteDatabase db = TechAnywhereDroid.getDatabase(this);
			// Edit mode reads the stored row by RN and uses its columns by position: 0 technician
			// id, 1 period id, 2 date, 3 start, 4 stop, 5 description.
			Cursor curs = db.rawQuery("SELECT * FROM wo_break_list WHERE RN = ?", sql_args);
			curs.moveToFirst();
			
			String[] sql_arg = new String[1];
			sql_arg[0] = curs.getString(0);
			// The stored id is turned back into a name because the technician spinner lists names;
			// an unknown id leaves the name empty.
			Cursor techName = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT [Tech Name] FROM static_technician_list WHERE [Tech Id] = ?", sql_arg);
			if (techName.moveToFirst()) {
				defaultTechnicianName = techName.getString(0);
			}
			techName.close();
			
			defaultPeriodId = curs.getString(1);
			defaultDate = curs.getString(2);
			// Stored times are converted into the display form used on the time buttons, which
			// saveData parses back later.
			defaultStartTime = Breaks.convertTime(curs.getString(3));
			defaultStopTime = Breaks.convertTime(curs.getString(4));
			defaultCommonBreaks = "";
			defaultDescription = curs.getString(5);
			
			curs.close();
		}
		
		return new String[] {defaultTechnicianName, defaultPeriodId, defaultDate, defaultStartTime, defaultStopTime, defaultCommonBreaks, defaultDescription};
	}
	
	/**
	 * Builds the per-row data list for the adapter: arrays of choices for spinner rows and plain
	 * strings for button and text rows. For transmitted entries every value is a string read from
	 * the stored row.
	 */
	private ArrayList<Object> getData() {
		ArrayList<Object> data = new ArrayList<Object>();
		
		if (!transmitted) {
			Cursor curs = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT [Tech Name] FROM static_technician_list ORDER BY [Tech Name]", null);
			// The array is sized by the row count and filled by cursor position, which gives names
			// in alphabetical order.
			String[] techName = new String[curs.getCount()];
			if (curs.moveToFirst()) {
				while (!curs.isAfterLast()) {
					techName[curs.getPosition()] = curs.getString(0);
					curs.moveToNext();
				}
			}
			
			data.add(0, techName);
			
			curs.close();
			curs = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT [Period Id], [Default Period] FROM static_labor_date_list", null);
			String[] periodId = new String[curs.getCount()];
			if (curs.moveToFirst()) {
				while (!curs.isAfterLast()) {
					periodId[curs.getPosition()] = curs.getString(0);
					curs.moveToNext();
				}
			}
			
			Calendar calnow = Calendar.getInstance();
			
			int daysBefore;
			try {
				// Number of past days offered in the date spinner, or 7 when the config key is
				// missing.
				daysBefore = TechAnywhereDroid.configs.getInt("configLaborDays");
			} catch (JSONException e) {
				e.printStackTrace();
				daysBefore = 7;
			}
			
			String[] dates = new String[daysBefore];
			// Fills dates from today backward, newest first; with 3 days the list is today,
			// yesterday and the day before. After the loop calnow has moved back that many days
			// but kept its time of day, and the add branch formats that time as the default start
			// time.
			for (int i = 0; i < daysBefore; i++) {
				SimpleDateFormat dfsql = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
	    		String formatted = dfsql.format(calnow.getTime());
	    		
	    		dates[i] = formatted;
				calnow.add(Calendar.DATE, -1);			
			}
			
			String[] commonPhrases;

	        String[] sql_args = {"static_break_list"};
			curs.close();
			// Common break phrases come from a stored query text: brackets and double quotes are
			// stripped and the rest is split on commas, so text shaped like ["Lunch","Coffee"]
			// gives Lunch and Coffee. With no stored row the list falls back to a blank entry,
			// Lunch and Break.
			curs = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT rmteaccssqry_dtst_qry FROM rmteaccssqry WHERE rmteaccssqry_dtst_nme = ?", sql_args);
			if (curs.moveToFirst()) {
				commonPhrases = curs.getString(0).replace("[", "").replace("]", "").replace("\"", "").split(",");
			} else {
				commonPhrases = new String[] {"", "Lunch", "Break"};
			}
			
			if (rn.equals("-1")) { // adding
				data.add(0, techName);
				data.add(1, periodId);
				data.add(2, dates);
				// A new break's start defaults to the current clock time, and its stop to the
				// placeholder text that both the stop listener and saveData check for.
				SimpleDateFormat dfsql = new SimpleDateFormat("HH:mm", Locale.getDefault());
	    		String formatted = dfsql.format(calnow.getTime()).toString();
				data.add(3, Breaks.convertTime(formatted));
				data.add(4, "Select Stop Time");
				data.add(5, commonPhrases);
				data.add(6, "");
			}
			else {
				String[] sql_arg = new String[1];
				sql_arg[0] = rn;
				SQLiteDatabase db = TechAnywhereDroid.getDatabase(this);
				// For an existing break, the stored start, stop and description fill the button
				// and text rows, while the choice arrays are the same as for adding.
				Cursor curs2 = db.rawQuery("SELECT * FROM wo_break_list WHERE RN = ?", sql_arg);
				curs2.moveToFirst();
				
				data.add(0, techName);
				data.add(1, periodId);
				data.add(2, dates);
				data.add(3, Breaks.convertTime(curs2.getString(3)));
				data.add(4, Breaks.convertTime(curs2.getString(4)));
				data.add(5, commonPhrases);
				data.add(6, curs2.getString(5));

				curs2.close();
			}
			
			curs.close();
		}
		else {
			String[] sql_args = new String[1];
			sql_args[0] = rn;
			SQLiteDatabase db = TechAnywhereDroid.getDatabase(this);
			// In the read-only view the six values are the stored row's fields, with the
			// technician id turned into its name and the times into display form.
			Cursor curs = db.rawQuery("SELECT * FROM wo_break_list WHERE RN = ?", sql_args);
			curs.moveToFirst();
			
			String techName = "";
			
			String[] sql_arg = new String[1];
			sql_arg[0] = curs.getString(0);
			Cursor techNameC = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT [Tech Name] FROM static_technician_list WHERE [Tech Id] = ?", sql_arg);
			if (techNameC.moveToFirst()) {
				techName = techNameC.getString(0);
			}
			techNameC.close();
			
			data.add(0, techName);
			data.add(1, curs.getString(1));
			data.add(2, curs.getString(2));
			data.add(3, Breaks.convertTime(curs.getString(3)));
			data.add(4, Breaks.convertTime(curs.getString(4)));
			data.add(5, curs.getString(5));
			
			curs.close();
		}
		
		return data;
	}
		
	/**
	 * Reads the form, checks it and writes one wo_break_list row. Returns true only when the row
	 * was written; each false return follows a dialog whose OK button clears hasClicked. Throws
	 * ParseException if the selected date is not in yyyy-MM-dd form.
	 */
	private boolean saveData() throws ParseException {
		String[] values = new String[7]; // technician id, period id, date, start time, stop time, description, rn
		
		String[] sql_args = new String[1];
		// The spinner holds names, so the id is looked up by name; a name with no match stores an
		// empty technician id.
		sql_args[0] = (String) ((Spinner) mainView.findViewWithTag("technician")).getSelectedItem();
		SQLiteDatabase db = TechAnywhereDroid.getDatabase(this);
		Cursor curs = db.rawQuery("SELECT [Tech Id] FROM static_technician_list WHERE [Tech Name] = ?", sql_args);
		if (curs.moveToFirst()) {
			values[0] = curs.getString(0);
		} else {
			values[0] = "";
		}
		curs.close();
		
		String scheduleDate;
		Date scheduleDatetime;
		scheduleDate = (String) ((Spinner) mainView.findViewWithTag("date")).getSelectedItem();
		scheduleDatetime = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(scheduleDate);
		// With pay periods shown, the chosen period is used as it is; otherwise the period comes
		// from the selected date, and an empty result stops the save.
		if (displayPayPeriod) values[1] = (String) ((Spinner) mainView.findViewWithTag("period_id")).getSelectedItem();
		else {
			String assignedPeriod = Breaks.findBestDefaultPeriodId(TechAnywhereDroid.getDatabase(this), scheduleDatetime);
			if (assignedPeriod.equals("")) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(breakActivity);
				dialog.setIconAttribute(android.R.attr.alertDialogIcon);
				dialog.setTitle("Break Error");
				dialog.setMessage("No valid payroll period could be found for selected date.  Please select another date or contact the back office with this message.");
				dialog.setNeutralButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						hasClicked = false;
					}
				});
				dialog.setCancelable(false);
				dialog.show();
				return false;
			}
			else values[1] = assignedPeriod;
		}
		values[2] = scheduleDate;
		int h, m;
		int[] time = Breaks.returnHoursAndMinutes(((Button) mainView.findViewWithTag("startTime")).getText().toString());
		h = time[0];
		m = time[1];
		
		// Times are stored as zero-padded HH:mm built from the hour and minute parsed from the
		// button text, so 9 and 5 become 09:05. A start of exactly midnight is stored as 00:00:01.
		values[3] = Breaks.addLeadingZero(h) + ":" + Breaks.addLeadingZero(m);
		if (values[3].equals("00:00")) {
			values[3] = "00:00:01";
		}
		
		// The placeholder text means no stop time was picked, so the save is refused.
		if (((Button) mainView.findViewWithTag("stopTime")).getText().toString().equals("Select Stop Time")) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(breakActivity);
			dialog.setIconAttribute(android.R.attr.alertDialogIcon);dialog.setTitle("Error");dialog.setIconAttribute(android.R.attr.alertDialogIcon);
			dialog.setMessage("Please enter a stop time.");
			dialog.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					hasClicked = false;
				}
			});
			dialog.setCancelable(false);
			dialog.show();
			return false;
		}
		else {
			time = Breaks.returnHoursAndMinutes(((Button) mainView.findViewWithTag("stopTime")).getText().toString());
			h = time[0];
			m = time[1];
			
			values[4] = Breaks.addLeadingZero(h) + ":" + Breaks.addLeadingZero(m);
			if (values[4].equals("00:00:00")) {
				values[4] = "00:00:01";
			}
		}
		
		int startH, startM, endH, endM;
		// Both times are parsed again for the order check. Start must be strictly earlier than
		// stop: a 09:30 start fails with a 09:30 or 09:15 stop and passes with 09:31, and a break
		// spanning midnight, such as 23:50 to 00:10, is also rejected.
		time = Breaks.returnHoursAndMinutes(((Button) mainView.findViewWithTag("startTime")).getText().toString());
		startH = time[0];
		startM = time[1];
		time = Breaks.returnHoursAndMinutes(((Button) mainView.findViewWithTag("stopTime")).getText().toString());
		endH = time[0];
		endM = time[1];
		
		if (startH > endH || (startH == endH && startM >= endM)) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(breakActivity);
			dialog.setTitle("Error");dialog.setIconAttribute(android.R.attr.alertDialogIcon);
			dialog.setMessage("Stop time must be after start time.");
			dialog.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					hasClicked = false;
				}
			});
			dialog.setCancelable(false);
			dialog.show();
			return false;
		}
		
		values[5] = ((EditText) mainView.findViewWithTag("desc")).getText().toString();
		
		// A new row gets an RN made from the current time down to the millisecond in yyMMddHHmmssS
		// form. The insert relies on the table's column order: technician, period, date, start,
		// stop, description, a literal 'n', then RN.
		if (rn.equals("-1")) { // adding
			Calendar calnow = Calendar.getInstance();
			
			SimpleDateFormat dfsql = new SimpleDateFormat("yyMMddHHmmssS", Locale.getDefault());
			values[6] = dfsql.format(calnow.getTime());
			
			TechAnywhereDroid.getDatabase(this).execSQL("INSERT INTO wo_break_list VALUES (?, ?, ?, ?, ?, ?, 'n', ?)", values);
		}
		else {
			// The update keeps the existing RN and rewrites the six editable fields; values[6]
			// binds to the WHERE clause.
			values[6] = rn;
			TechAnywhereDroid.getDatabase(this).execSQL("UPDATE wo_break_list SET TechnicianId = ?, PeriodId = ?, Date = ?, StartTime = ?, StopTime = ?, Description = ? WHERE RN = ?", values);
		}
		
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    // Inflates the shared home menu.
	    inflater.inflate(R.menu.homemenu, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case R.id.aedhome:
	    	// The home item hands homeResult back to the calling activity and closes without
	    	// saving the form.
	    	setResult(TechAnywhereDroid.homeResult);
	        finish();
	        return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
}
