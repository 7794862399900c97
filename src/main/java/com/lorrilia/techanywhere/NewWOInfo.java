/*
 * Lets a technician fill in or edit the header of a new work order, keyed by the "rn" extra and
 * stored in the local wo_new_call table. onCreate either builds the form at once or first sends
 * the user to Login, with onActivityResult resuming setup. setupNewWOInfo loads row values through
 * getRowData, builds the form with AddEditAdapter and attaches listeners for the service category,
 * work code, date, time, equipment and Save rows. A background thread from retrieveSiteEquipment
 * downloads the site's equipment into equipmentList and equipmentMap, which the UI-thread
 * listeners read. Save writes the row and, when the work code changed, a second thread from
 * retrieveWorkCodeCallScripts fetches call scripts before the screen closes.
 */
package com.lorrilia.techanywhere;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity whose form rows are described by the index-aligned arrays below; row i of each array
 * (label, view tag, widget type, character limit) describes the same field, and getRowData must
 * return its values in that same order.
 */
public class NewWOInfo extends BaseActivity
{
	/**
	 * Intent extras, expected to hold "rn" and "siteId"; the same Bundle is later given
	 * "service_category" and "equipmentList" and passed on to NewWOEquip.
	 */
	private Bundle currentBundle;
	private String rn;
	/**
	 * Work code id chosen at save time, taken from workCodes at the spinner's selected position;
	 * the call-script thread reads it after Save sets it.
	 */
	private String workCode;
	/**
	 * WorkCode already stored for this rn when the screen opened, or null if no row existed; Save
	 * compares it with the new code to decide whether call scripts are fetched.
	 */
	private String originalWorkCode;
	/**
	 * Description of originalWorkCode, used by Save to find and replace the old description inside
	 * the stored WorkRequested text.
	 */
	private String originalWorkCodeDescription;
	/**
	 * Work code ids kept parallel to the work code spinner's entries, so index i holds the id
	 * behind adapter item i; rebuilt whenever the service category changes.
	 */
	private String[] workCodes;
	
	private final String[] rowDisplayFields =
			{"Technician", "PO #", "Original Caller", "Service Category", "Work Code", "Date Scheduled", "Time Scheduled", "Equipment Id"};
	/**
	 * These ids become view tags; the form's labels are looked up with the id plus "_tv", for
	 * example "po_number_tv".
	 */
	private final String[] rowIDs =
			{"technician", "po_number", "caller", "serviceCategory", "workCode", "dateScheduled", "timeScheduled", "equipId"};
	/**
	 * Entry 0 is overwritten with AddEditAdapter.text in setupNewWOInfo when technician selection
	 * is off.
	 */
	private final int[] rowTypes =
			{AddEditAdapter.spinner, AddEditAdapter.edit, AddEditAdapter.edit, AddEditAdapter.spinner, AddEditAdapter.spinner, AddEditAdapter.button, AddEditAdapter.button, AddEditAdapter.button};
	/**
	 * Only the two edit rows get nonzero values: 20 for the PO number and 30 for the caller.
	 */
	private final int[] characterLimits =
			{0, 20, 30, 0, 0, 0, 0, 0};
	/**
	 * Default display values indexed like the rows; getRowData fills slot 0 (technician name), 3
	 * (service category), 4 (work code as "id - description") and 6 (time scheduled).
	 */
	private final String[] defaults = new String[9];
	
	/**
	 * Re-entry guard shared by the date button and the Save button handlers.
	 */
	private boolean hasClicked = false;
	/**
	 * Copied from the configSelectTechNewWO config; decides whether row 0 is a spinner or plain
	 * text and how Save reads the technician name.
	 */
	private boolean selectTechnician = false;
	private View mainView;
	/**
	 * Written by the download thread and read on the UI thread when NewWOEquip is launched, hence
	 * volatile; starts as an empty array, so "[]" is passed on if the download has not finished.
	 */
	private volatile JSONArray equipmentList = new JSONArray();
	/**
	 * Equipment id mapped to its full downloaded row; both threads lock on this map before
	 * touching it.
	 */
	private HashMap<String, JSONArray> equipmentMap = new HashMap<String, JSONArray>();

	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// With no password known, setup waits until Login returns with request code 2 and result
		// 1, handled in onActivityResult.
		if (TechAnywhereDroid.TechnicianPassword == null)
			startActivityForResult(new Intent(this, Login.class), 2);
		else
			setupNewWOInfo();
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.homemenu, menu);
		return true;
	}
	
	
	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item)
	{
	    switch (item.getItemId())
	    {
	    	case R.id.aedhome:
	    		// Passing homeResult back lets the calling screen see that the user asked to go
	    		// home and close as well.
	    		setResult(TechAnywhereDroid.homeResult);
	    		finish();
	    		return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	
	private void setupNewWOInfo()
	{
		currentBundle = getIntent().getExtras();
		// getRowData reads rn, so it must be set before that call.
		rn = currentBundle.getString("rn");
		
		TextView asterisk = new TextView(this);
		asterisk.setGravity(Gravity.LEFT);
		asterisk.setText("* indicates required field");
		// 10 density-independent pixels converted to screen pixels, used as side and bottom
		// padding for the hint text.
		int padding = (int)TechAnywhereDroid.dipToPixels(this, 10);
		asterisk.setPadding(padding, 0, padding, padding);
		
		ArrayList<Object> rowData = getRowData();
		
		
		
		// Only show the selector if the configSelectTechNewWO is set to 'true'
		selectTechnician = false;
		// A missing config key throws and leaves selectTechnician false, so the read-only
		// technician label is shown.
		try {selectTechnician = TechAnywhereDroid.configs.getBoolean("configSelectTechNewWO");}
		catch (JSONException e1) {e1.printStackTrace();}
		if (selectTechnician != true)
		{
			rowTypes[0] = AddEditAdapter.text;
			// The row then shows the single default technician name instead of the array of all
			// names from getRowData.
			rowData.set(0, defaults[0]);
		}
		
		
		AddEditAdapter mTimeCardList = new AddEditAdapter(rowDisplayFields, rowIDs, rowTypes, rowData,
				defaults, AddEditAdapter.addMode, characterLimits, asterisk);
		// mainView must exist before any findViewWithTag below and before retrieveSiteEquipment
		// changes its alpha.
		mainView = mTimeCardList.buildView(this);
		
		
		
		final Spinner serviceCategory = (Spinner)mainView.findViewWithTag("serviceCategory");
		serviceCategory.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			// Starts true and selects which of the two branches at the end of onItemSelected runs.
			boolean first = true;

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
			{
				Spinner workCode = (Spinner)mainView.findViewWithTag("workCode");
				ArrayAdapter<String> adapter = (ArrayAdapter<String>)workCode.getAdapter();
				adapter.clear();
				
				String serviceCategoryString = (String)serviceCategory.getItemAtPosition(pos);
				String args[] = {serviceCategoryString};
				Cursor c;
				// A blank category lists every work code marked NewWODisplayable, whatever its
				// category.
				if (serviceCategoryString.equals(""))
					c = TechAnywhereDroid.getDatabase(NewWOInfo.this).rawQuery("SELECT WorkCodeId, " +
							"WorkCodeDescription FROM static_work_code_list WHERE NewWODisplayable = 'Y'", null);
				else
					c = TechAnywhereDroid.getDatabase(NewWOInfo.this).rawQuery("SELECT WorkCodeId, " +
							"WorkCodeDescription FROM static_work_code_list WHERE ServiceCategoryId = ? " +
							"AND NewWODisplayable = 'Y'", args);
				
				String str;
				int pos2 = 0;
				int cursorPos = 0;
				int workCodePos = 0;
				// With a category and more than one code, a blank first entry is added and
				// cursorPos shifts every array index by one: three rows give workCodes of length 4
				// with "" at index 0 and cursor rows 0, 1, 2 stored at 1, 2, 3. A single code gets
				// no blank entry.
				if (c.moveToFirst() && !serviceCategoryString.equals(""))
				{
					if (c.getCount() > 1)
					{
						workCodes = new String[c.getCount() + 1];
						workCodes[0] = "";
						adapter.add("");
						cursorPos = 1;
					} else{
						workCodes = new String[c.getCount()];
					}
					while (!c.isAfterLast())
					{
						// Using the convention of "id - description" for the default since the default assigned by this application tends to use this convention
						str = c.getString(0) + " - " + c.getString(1);
						workCodes[c.getPosition() + cursorPos] = c.getString(0);
						adapter.add(str);
						if (str.equals(defaults[4]))
							pos2 = c.getPosition();
						c.moveToNext();
					}
				} else if (c.moveToFirst())
				{
					// Without a category a blank entry always comes first; two rows give workCodes
					// {"", id1, id2} and adapter items {"", "id1 - desc1", "id2 - desc2"}.
					workCodes = new String[c.getCount() + 1];
					workCodes[0] = "";
					adapter.add("");
					int i = 1;
					while (!c.isAfterLast())
					{
						str = c.getString(0) + " - " + c.getString(1);
						workCodes[i] = c.getString(0);
						adapter.add(str);
						if (str.equals(defaults[4]))
							pos2 = i;
						c.moveToNext();
						i++;
					}
				} else
				{
					// No matching codes still leaves one blank entry, so workCodes[0] exists when
					// Save reads position 0.
					workCodes = new String[]{""};
					adapter.add("");
				}
				
				c.close();
				if (first)
				{
					// Finds the saved "id - description" text among the freshly added adapter
					// items.
					workCodePos = adapter.getPosition(defaults[4]);
					workCode.setSelection(workCodePos);
					// Re-evaluate Equipment List
					Button equipId = (Button)mainView.findViewWithTag("equipId");
					String serviceEquipment = equipId.getText().toString();
					// Checks only when equipment has been picked, that is when the button no
					// longer shows the search prompt.
					if (!serviceEquipment.equals(getString(R.string.SearchEquipment)))
						try
						{
							// Locked because the download thread may be filling the map at the
							// same time; equipment not yet in the map is not checked.
							synchronized (equipmentMap)
							{
							if (equipmentMap.containsKey(serviceEquipment))
								if (!NewWOEquip.isEquipmentAllowedByServiceCategory(equipmentMap.get(serviceEquipment),
										serviceCategoryString))
								{
									// Equipment not valid for the new category is cleared back to
									// the search prompt and the user is told why.
									equipId.setText(getString(R.string.SearchEquipment));
									Toast.makeText(NewWOInfo.this, R.string.EquipmentNotAllowedByServiceCategory, Toast.LENGTH_SHORT).show();
								}
							}
						} catch (JSONException e) {e.printStackTrace();}
				} else
				{
					first = false;
					workCode.setSelection(pos2);
				}
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		
		String args[] = {rn};
		// Reads the code saved before this edit, so a changed code can be told apart from an
		// unchanged one at save time.
		Cursor c = TechAnywhereDroid.getDatabase(NewWOInfo.this).rawQuery("SELECT WorkCode FROM wo_new_call WHERE RN = ?", args);
		if (c.moveToFirst())
		{
			originalWorkCode = c.getString(0);
			String args2[] = {c.getString(0)};
			Cursor d = TechAnywhereDroid.getDatabase(NewWOInfo.this).rawQuery("SELECT WorkCodeDescription FROM static_work_code_list WHERE WorkCodeId = ?", args2);
			if (d.moveToFirst())
			{
				originalWorkCodeDescription = d.getString(0);
			}
			d.close();
		}
		c.close();
		
		
		final Button dateScheduledButton = (Button)mainView.findViewWithTag("dateScheduled");
		dateScheduledButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (!hasClicked)
				{
					hasClicked = true;
					String date = dateScheduledButton.getText().toString();
				
					OnDateSetListener mDateSetListener =
						new DatePickerDialog.OnDateSetListener() {
						    public void onDateSet(DatePicker view, int year,
						                          int monthOfYear, int dayOfMonth)
						    {
						    	TechAnywhereDroid.updateDateScheduled(dateScheduledButton, year, monthOfYear, dayOfMonth);
						    }
						};
					
					// This literal is the placeholder getRowData puts in for a new row, so an
					// unset date opens the picker on today.
					if (date.equals("Select Date Scheduled"))
					{
						Calendar c = Calendar.getInstance();
						int year = c.get(Calendar.YEAR);
				        int monthOfYear = c.get(Calendar.MONTH);
				        int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
				        new DatePickerDialog(NewWOInfo.this, mDateSetListener, year, monthOfYear, dayOfMonth).show();
					} else
					{
						String[] dateRays = date.split("-");
						// Text "Y-M-D" splits into year, month and day; the month in the text is
						// 1-based while DatePickerDialog takes 0-based months, so 3 becomes 2.
						new DatePickerDialog(NewWOInfo.this, mDateSetListener, Integer.parseInt(dateRays[0]), Integer.parseInt(dateRays[1]) - 1, Integer.parseInt(dateRays[2])).show();
					}
					hasClicked = false;
				}
			}
			
		});
		
		
		
		final Button timeScheduledButton = (Button)mainView.findViewWithTag("timeScheduled");
		timeScheduledButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String time = timeScheduledButton.getText().toString();

				OnTimeSetListener mTimeSetListener =
					new TimePickerDialog.OnTimeSetListener()
					{
						public void onTimeSet(TimePicker view, int hourOfDay, int minute)
						{
							TechAnywhereDroid.updateTimeScheduled(timeScheduledButton, hourOfDay, minute);
						}
					};
				
				int hour, min;
				// Same placeholder convention as the date; otherwise the text is "H:M" and the
				// picker opens in 24-hour mode at that time.
				if (time.equals("Select Time Scheduled"))
				{
					Calendar c = Calendar.getInstance();
					hour = c.get(Calendar.HOUR_OF_DAY);
					min = c.get(Calendar.MINUTE);
				} else
				{
					String[] timeRays = time.split(":");
					hour = Integer.parseInt(timeRays[0]);
					min = Integer.parseInt(timeRays[1]);
				}
				new TimePickerDialog(NewWOInfo.this, mTimeSetListener, hour, min, true).show();
			}
		});
		
		
		Button equipmentButton = (Button)mainView.findViewWithTag("equipId");
		equipmentButton.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
					// Clears any equipment rows staged under the 'NEW' work order id before
					// NewWOEquip runs, so it starts from an empty list.
					TechAnywhereDroid.getDatabase(NewWOInfo.this).execSQL("DELETE FROM wo_equipment_list WHERE [Work Order Id] = 'NEW'");
					
					
					Spinner serviceCategory = (Spinner)mainView.findViewWithTag("serviceCategory");
					String category = (String)serviceCategory.getSelectedItem();
					
					Intent intent = new Intent(NewWOInfo.this, NewWOEquip.class);
					currentBundle.putString("service_category", category);
					// The downloaded site equipment is passed on as JSON text; the chosen id
					// returns through onActivityResult with request code 1.
					currentBundle.putString("equipmentList", NewWOInfo.this.equipmentList.toString());
					intent.putExtras(currentBundle);
					startActivityForResult(intent, 1);
			}
		});
		

		
		// "btnLeft" is the left action button supplied by the AddEditAdapter layout, relabelled
		// here as Save.
		Button saveButton = (Button)mainView.findViewWithTag("btnLeft");
		saveButton.setText("Save");
		saveButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (!hasClicked)
				{
					// Set before any database work so a second tap cannot start another save while
					// this one runs.
					hasClicked = true;
					String technician;
					// If we are showing the dropdowns
					if (selectTechnician)
					{
						Spinner techId = (Spinner)mainView.findViewWithTag("technician");
						technician = (String)techId.getSelectedItem();
					} else
					{
						TextView techId = (TextView)mainView.findViewWithTag("technician");
						technician = techId.getText().toString();
					}
					String args3[] = {technician};
					// The form holds technician names, so the name is mapped back to its Tech Id;
					// no match leaves techId empty.
					Cursor tech = TechAnywhereDroid.getDatabase(NewWOInfo.this).rawQuery("SELECT [Tech Id] FROM static_technician_list WHERE [Tech Name] = ?" +
							"", args3);
					String techId = "";
					if (tech.moveToFirst())
						techId = tech.getString(0);
					tech.close();
					
					String caller = ((EditText)mainView.findViewWithTag("caller")).getText().toString();
					String poNumber = ((EditText)mainView.findViewWithTag("po_number")).getText().toString();
					
					
					String serviceCategoryString = (String)((Spinner)mainView.findViewWithTag("serviceCategory")).getSelectedItem();
					
					
					Spinner spinner2 = (Spinner)mainView.findViewWithTag("workCode");
					
						// Spinner position indexes straight into workCodes because both were
						// filled in the same order by the category listener.
						workCode = workCodes[spinner2.getSelectedItemPosition()];
								
						String dateScheduled = ((Button)mainView.findViewWithTag("dateScheduled")).getText().toString();
					
						
						String timeScheduled = ((Button)mainView.findViewWithTag("timeScheduled")).getText().toString();
						
						String equipId = ((Button)mainView.findViewWithTag("equipId")).getText().toString();
						
					    boolean isNew = false;
					    String argss[] = {rn};
					    // The row counts as new when COUNT(*) is "0" or when no result row comes
					    // back.
					    Cursor cur = TechAnywhereDroid.getDatabase(NewWOInfo.this).rawQuery("SELECT COUNT(*) FROM wo_new_call WHERE RN = ?", argss);
					    if (cur.moveToNext())
					    {
					        if (cur.getString(0).equals("0"))
					            isNew = true;
					    } else
					        isNew = true;
					    cur.close();
					    
					    String argsss[] = {workCode};
					    String workRequested = "";
					    // Description of the newly chosen code; it stays empty if the id is
					    // unknown, for example the blank entry.
					    Cursor e = TechAnywhereDroid.getDatabase(NewWOInfo.this).rawQuery("SELECT WorkCodeDescription " +
					    		"FROM static_work_code_list WHERE WorkCodeId = ?", argsss);
					    if (e.moveToFirst())
					    {
					    	workRequested = e.getString(0);
					    }
					    e.close();
					    
					    if (isNew)
					    {
							// New rows get an empty WebLogId and then a WorkRequested of the
							// description plus a newline.
							TechAnywhereDroid.getDatabase(NewWOInfo.this).execSQL("INSERT INTO wo_new_call (TechId, RN, PO, " +
									"Caller, ServiceCategory, WorkCode, DateScheduled, TimeScheduled, EquipmentId, WebLogId) " +
									" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
									new String[] {techId, rn, poNumber, caller, serviceCategoryString, workCode,
									dateScheduled, timeScheduled, equipId, ""});
							TechAnywhereDroid.getDatabase(NewWOInfo.this).execSQL("UPDATE wo_new_call " +
									"SET WorkRequested = ? WHERE RN = ?",
									new String[] {workRequested + "\n", rn});
					    } else
					    {
							TechAnywhereDroid.getDatabase(NewWOInfo.this).execSQL("UPDATE wo_new_call SET PO = ?, " +
									"Caller = ?, ServiceCategory = ?, WorkCode = ?, DateScheduled = ?, " +
									"TimeScheduled = ?, EquipmentId = ?, TechId = ? WHERE RN = ?",
									new String[] {poNumber, caller, serviceCategoryString, workCode, dateScheduled,
									timeScheduled, equipId, techId, rn});
							
							
							
							
							String argsssss[] = {rn};
				    		Cursor cursor = TechAnywhereDroid.getDatabase(NewWOInfo.this).rawQuery("SELECT WorkRequested FROM wo_new_call " +
							        "WHERE RN = ?", argsssss);
				    		String workCodeDesc = "";
				    		if (cursor.moveToFirst())
				    			workCodeDesc = cursor.getString(0);
				    		cursor.close();
				    		// Existing text keeps its other lines: WorkRequested "Leak
				    		// check\nnotes" with old description "Leak check" and new "Filter
				    		// swap" becomes "Filter swap\nnotes"; with no old description the new
				    		// one is appended after a newline.
				    		if (originalWorkCodeDescription != null)
				    			workCodeDesc = workCodeDesc.replace(originalWorkCodeDescription, workRequested);
				    		else
				    			workCodeDesc += "\n" + workRequested;
							TechAnywhereDroid.getDatabase(NewWOInfo.this).execSQL("UPDATE wo_new_call " +
									"SET WorkRequested = ? WHERE RN = ?",
									new String[] {workCodeDesc, rn});
					    }
					    
					    Toast.makeText(NewWOInfo.this, "Save successful and Work Requested updated based on Work Code.", Toast.LENGTH_SHORT).show();
					    
					    // Only retrieve the call scripts when the selected work code differs from the original one
					    if (originalWorkCode != null && originalWorkCode.equals(workCode))
					    	finish();
					    else
					    	retrieveWorkCodeCallScripts();
				}
			}

		});
		
		View v = mainView.findViewWithTag("po_number_tv");
		v.setFocusableInTouchMode(true);
		// Gives initial focus to the PO label instead of one of the inputs.
		v.requestFocus();

		
		setContentView(R.layout.new_wo_info);
		((RelativeLayout)findViewById(R.id.parentLayout)).addView(mainView, 0);
		
		setTitle("New WO Information");

		// Set required labels
		((TextView)mainView.findViewWithTag("dateScheduled_tv")).setText(((TextView)mainView.findViewWithTag("dateScheduled_tv")).getText() + " *");
		((TextView)mainView.findViewWithTag("timeScheduled_tv")).setText(((TextView)mainView.findViewWithTag("timeScheduled_tv")).getText() + " *");
		((TextView)mainView.findViewWithTag("equipId_tv")).setText(((TextView)mainView.findViewWithTag("equipId_tv")).getText() + " *");
		((TextView)mainView.findViewWithTag("workCode_tv")).setText(((TextView)mainView.findViewWithTag("workCode_tv")).getText() + " *");
		try {
			// Caller is marked required only when this config is true; a missing key is logged and
			// the caller stays optional.
			if(TechAnywhereDroid.configs.getBoolean("configEnforceOriginalCallerCheck"))
			{
				((TextView)mainView.findViewWithTag("caller_tv")).setText(((TextView)mainView.findViewWithTag("caller_tv")).getText() + " *");
			}
		} catch (JSONException u) {
			Log.d("TA: Errors", "Missing Config: configEnforceOriginalCallerCheck");
			u.printStackTrace();
		}
		// Only set required if site_info setting of RequiresPO = Y
		Cursor cr = TechAnywhereDroid.getDatabase(NewWOInfo.this).rawQuery("SELECT RequiresPO FROM site_info_temp", null);
		if(cr.moveToFirst())
		{
			// Only the first site_info_temp row is checked, and "y" counts as "Y".
			if((cr.getString(0)).toUpperCase(Locale.getDefault()).equals("Y"))
			{
					((TextView)mainView.findViewWithTag("po_number_tv")).setText(((TextView)mainView.findViewWithTag("po_number_tv")).getText() + " *");
			}
		}
		cr.close();
		
		// Runs after setContentView because it looks up the overlay views from the layout.
		retrieveSiteEquipment();
	}
	
	
	/**
	 * Builds the value list for the rows in row order: technician names, PO, caller, category
	 * names, a one-blank work code list (filled later by the category listener), date, time and
	 * equipment; also fills defaults as a side effect.
	 */
	private ArrayList<Object> getRowData()
	{
		Cursor c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT [Tech Name] FROM static_technician_list ORDER BY [Tech Name]", null);
		// Array sized from the row count and filled by cursor position, so names keep the ORDER BY
		// order.
		String[] techIds = new String[c.getCount()];
		if (c.moveToFirst())
		{
			while (!c.isAfterLast())
			{
				techIds[c.getPosition()] = c.getString(0);
				c.moveToNext();
			}
		}
		
		c.close();
		ArrayList<Object> data = new ArrayList<Object>();
		data.add(techIds);
		
		
		
		String args[] = {rn};
		c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT * FROM wo_new_call WHERE RN = ?", args);
		// Columns 1 to 9 of the stored row are copied; by their use below, 2 is PO, 3 caller, 4
		// service category, 5 work code, 6 date, 7 time, 8 equipment and 9 tech id.
		String[] data2 = new String[10];
		if (c.moveToFirst())
		{
			for (int i = 1; i < 10; i++)
			{
				data2[i] = c.getString(i);
			}
		} else
		{
			// No stored row: the date and time buttons get the placeholders their click handlers
			// test for.
			data2[6] = "Select Date Scheduled";
			data2[7] = "Select Time Scheduled";
			data2[8] = "Search Equipment";
		}
		
		// A stored tech id is turned into a name; otherwise the logged-in technician is used, with
		// the id loaded from persistent_dictionary if it is not in memory yet.
		if (data2[9] != null)
		{
			defaults[0] = "";
			c.close();
			c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT [Tech Name] FROM static_technician_list " +
					"WHERE [Tech Id] = ?", new String[] {data2[9]});
			if (c.moveToFirst())
				defaults[0] = c.getString(0);
		} else
		{
			if (TechAnywhereDroid.TechnicianId == null)
			{
				Cursor y = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT value FROM persistent_dictionary " +
						"WHERE key = ?", new String[] {"tech_id"});
				if (y.moveToFirst())
					TechAnywhereDroid.TechnicianId = y.getString(0);
				y.close();
			}
			
			Cursor techName = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT [Tech Name] FROM static_technician_list " +
					"WHERE [Tech Id] = ?", new String[] {TechAnywhereDroid.TechnicianId});
			if (techName.moveToFirst())
				defaults[0] = techName.getString(0);
			techName.close();
		}
		defaults[3] = data2[4];
		// The default work code is built as "id - description" to match the spinner entries; a
		// code with no description row leaves defaults[4] null, and without a category the raw
		// code is used.
		if (data2[4] != null)
		{
			// args is reused here, swapping rn for the stored work code id.
			args[0] = data2[5];
			c.close();
			c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT WorkCodeDescription FROM static_work_code_list" +
				" WHERE WorkCodeId = ?", args);
			if (c.moveToFirst())
				defaults[4] = data2[5] + " - " + c.getString(0);
		} else
			defaults[4] = data2[5];

		defaults[6] = data2[7];
		
		c.close();
		
		data.add(data2[2]);		// po number
		data.add(data2[3]);		// caller
		
		
		
		// Category names come from the first column; an empty table still yields one blank entry
		// so the spinner has an item.
		c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT * FROM static_service_category_list", null);
		
		String[] categories;
		if (c.moveToFirst())
		{
			categories = new String[c.getCount()];
			int i = 0;
			while (!c.isAfterLast())
			{
				categories[i] = c.getString(0);
				i++;
				c.moveToNext();
			}
		} else
			categories = new String[]{""};
		c.close();
		
		
		
		c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT rmteaccssqry_dtst_qry FROM rmteaccssqry WHERE " +
			"rmteaccssqry_dtst_nme = ?", new String[] {"static_scheduled_time_list"});
		JSONArray timeJA = null;
		if (c.moveToFirst())
		{
			try
			{
			    timeJA = new JSONArray(c.getString(0));
			} catch (JSONException u)
			{
			    Log.d("TA: Errors", "Error in attempting to generate the JSON Array for time scheduled.");
			    // A malformed stored value falls back to an empty array, so the loop below runs
			    // zero times.
			    timeJA = new JSONArray();
			    u.printStackTrace();
			}
			
			String[] scheduledTime = new String[timeJA.length()];
			for (int i = 0; i < timeJA.length(); i++)
			{
				try
				{
					scheduledTime[i] = timeJA.getString(i);
				} catch (JSONException e)
				{
					e.printStackTrace();
					Log.d("TA: Errors", "Error in attempting to generate the String Array for time scheduled.");
					scheduledTime = new String[]{""};
				}
			}
		}
		c.close();
		
		
		
		// These four additions complete the list in the same order as rowIDs.
		data.add(categories);
		data.add(new String[]{""});
		data.add(data2[6]);
		data.add(data2[7]);
		data.add(data2[8]);
		
		return data;
	}
	
	
	private void retrieveSiteEquipment()
	{
		// The overlay covers the form and the form is faded to 5% opacity until the download ends.
		findViewById(R.id.overlay).setVisibility(View.VISIBLE);
		findViewById(R.id.retryText).setVisibility(View.GONE);
		mainView.setAlpha((float)0.05);
		
		Thread retrieveSiteEquipmentThread = new Thread()
		    {
			    public void run()
			    {
			    	try
			    	{
						// Response is JSON with "call" and "with"; when call[0] is "error", "with"
						// holds the message text.
						String response = new dbxchangeRequests(NewWOInfo.this).getSiteEquipmentForNewWO(currentBundle.getString("siteId"));
						JSONObject respObj = new JSONObject(response);
				    	JSONArray call = respObj.getJSONArray("call");
				    	if (call.getString(0).equals("error"))
				    	{
				    		final String err = respObj.getString("with");
				    		runOnUiThread(new Runnable()
				    		{
				    			public void run()
				    			{
				    				AlertDialog.Builder popDialog = new AlertDialog.Builder(NewWOInfo.this)
										.setIconAttribute(android.R.attr.alertDialogIcon)
										.setTitle(R.string.Error)
										.setMessage(getString(R.string.FollowingErrorWhenSearchingForSiteEquipment) + err)
										.setNegativeButton(R.string.OK, new DialogInterface.OnClickListener()
									    {
											
											@Override
											public void onClick(DialogInterface dialog, int which) {
												// A server-reported error offers only OK, which
												// closes the screen.
												finish();
											}
									    	
									    }).setCancelable(false);
				    				popDialog.show();
				    			}
				    		});
				    	} else
				    	{
				    		JSONObject withObj = respObj.getJSONObject("with");
				    		JSONObject runQueriesObj = withObj.getJSONObject("run_queries");
					    	// Assigned before the map is filled; each row's element 0 is the
					    	// equipment id used as the map key.
					    	equipmentList = runQueriesObj.getJSONArray("site_equipment_list");
					    	for (int i = 0; i < equipmentList.length(); i++)
					    	{
					    		JSONArray equipment = equipmentList.getJSONArray(i);
					    		String equipId = equipment.getString(0);
					    		synchronized (equipmentMap) { equipmentMap.put(equipId, equipment); }
					    	}
				    	}
				    	
				    	// Runs after both the error branch and the success branch, so the overlay
				    	// is removed either way.
				    	runOnUiThread(new Runnable()
				    	{
				    		public void run()
				    		{
				    			mainView.setAlpha(1);
				    			findViewById(R.id.overlay).setVisibility(View.GONE);
				    		}
				    	});
					} catch (Exception e) {
						e.printStackTrace();
						runOnUiThread(new Runnable()
			    		{
			    			public void run()
			    			{
			    				// Any exception (network, JSON) offers a retry, which re-shows the
			    				// overlay and starts a new thread; declining closes the screen.
			    				AlertDialog.Builder popDialog = new AlertDialog.Builder(NewWOInfo.this)
									.setIconAttribute(android.R.attr.alertDialogIcon)
									.setTitle(R.string.Error)
									.setMessage(R.string.ErrorSearchingForSiteEquipmentWithRetryQuestion)
									.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener()
								    {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											retrieveSiteEquipment();
										}
								    })
									.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener()
								    {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											finish();
										}
								    }).setCancelable(false);
			    				popDialog.show();
			    			}
						});
					}
			    }
		    };
		    retrieveSiteEquipmentThread.start();
	}
	
	
	private void retrieveWorkCodeCallScripts()
	{
		// Shown on the UI thread before the worker starts; the finally block below closes it on
		// every outcome.
		final ProgressDialog dialog = ProgressDialog.show(this, "Please Wait", "Retrieving work code call scripts...");
		
		Thread retrieveCallScripts = new Thread()
		    {
			    @Override
			    public void run()
			    {
			    	try
			    	{
			    		JSONObject workCodeCallScriptParams = new JSONObject();
				    	// The request asks for one data set, work_code_call_script_list, filtered
				    	// by the chosen work code id.
				    	workCodeCallScriptParams.put("wrkcde_id", workCode);
				    	JSONObject[] queryParams = new JSONObject[]{workCodeCallScriptParams};
				    	String dataSetNames[] = new String[1];
				    	dataSetNames[0] = "work_code_call_script_list";
				    	
				    	String response = dbxchangeRequests.sendMultipleRunQueriesRequest(dataSetNames, queryParams,
				    			false, TechAnywhereDroid.getDBXchangePath(NewWOInfo.this));
				    	JSONObject jObj = new JSONObject(response);
				    	JSONObject jObjRunQuery = jObj.getJSONObject("with").getJSONObject("run_queries");
				    	JSONArray jArrSiteCallScripts = jObjRunQuery.getJSONArray("work_code_call_script_list");
				    	
				    	JSONArray newSiteCallScripts = new JSONArray();
				    	JSONArray workOrderCallScriptList;
				    	// Add in work order id to the beginning of each row for the call scripts
				    	for (int i = 0; i < jArrSiteCallScripts.length(); i++)
				    	{
				    		workOrderCallScriptList = jArrSiteCallScripts.getJSONArray(i);
				    		
							JSONArray db_row = new JSONArray();
							// Each returned row gets this fixed work order id as its first column:
							// a row [a, b] becomes ["NEW WO - WORK CODE", a, b].
							db_row.put("NEW WO - WORK CODE");
							
							for (int j = 0; j < workOrderCallScriptList.length(); j++)
							{
								db_row.put(workOrderCallScriptList.get(j));
							}
							newSiteCallScripts.put(db_row);
				    	}
				    	
				    	// Earlier work-code scripts for the new work order are removed first so a
				    	// retry or a second save does not leave duplicates.
				    	TechAnywhereDroid.getDatabase(NewWOInfo.this).execSQL("DELETE FROM wo_call_script_list " +
								"WHERE [Work Order Id] = 'NEW WO - WORK CODE'");
						
				    	if (!SQLiteConnection.buildSpecialInsertSQL(TechAnywhereDroid.getDatabase(NewWOInfo.this), "wo_call_script_list", null, newSiteCallScripts))
				    	{
				    		buildServerSideCallScriptError();
				    	} else
				    	{
				    		// Questions already staged under 'NEW WO - EQUIPMENT' are dropped from
				    		// the work-code set so each question appears only once.
				    		TechAnywhereDroid.getDatabase(NewWOInfo.this).execSQL("DELETE FROM wo_call_script_list " +
									"WHERE [Work Order Id] = 'NEW WO - WORK CODE' " +
									"AND Question IN (SELECT Question FROM wo_call_script_list " +
									"WHERE [Work Order Id] = 'NEW WO - EQUIPMENT')");
				    		runOnUiThread(new Runnable()
				    		{
				    			public void run()
				    			{
				    				finish();
				    			}
				    		});
				    	}
			    	}catch (UnsupportedEncodingException u) {
			    		u.printStackTrace();
			    		buildClientSideCallScriptError();
					} catch (JSONException j) {
						j.printStackTrace();
						buildClientSideCallScriptError();
					} catch (Exception u) {
						u.printStackTrace();
						buildClientSideCallScriptError();
					} finally {
						// Runs after both success and failure, so the progress dialog is closed
						// even when an error dialog is being shown.
						runOnUiThread(new Runnable()
				    	{
				    		public void run()
				    		{
				    			dialog.cancel();
				    		}
				    	});
					}
			    }
		    };
		    retrieveCallScripts.start();
	}
	
	
	
	private void buildClientSideCallScriptError()
	{
		// Posted to the UI thread because the call-script worker thread calls this.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				AlertDialog.Builder popDialog = new AlertDialog.Builder(NewWOInfo.this)
					.setIconAttribute(android.R.attr.alertDialogIcon)
					.setTitle("Error")
					.setMessage("An error occurred while attempting to send request for work code call scripts. Would you like to retry?")
					.setPositiveButton("YES", new DialogInterface.OnClickListener()
				    {
					    public void onClick(DialogInterface dialog, int id)
					    {
					    	retrieveWorkCodeCallScripts();
					    }
				    })
					.setNegativeButton("NO", new DialogInterface.OnClickListener()
				    {
				    	public void onClick(DialogInterface dialog, int which)
						{
				    		finish();
						}
					}).setCancelable(false);
						    
				// Not cancelable, so the user must pick YES to retry or NO to close the screen.
				popDialog.show();
			}
		});
	}
	
	
	private void buildServerSideCallScriptError()
	{
		// Shown when the downloaded scripts cannot be inserted into wo_call_script_list; it offers
		// the same retry-or-close choice.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				AlertDialog.Builder popDialog = new AlertDialog.Builder(NewWOInfo.this)
					.setIconAttribute(android.R.attr.alertDialogIcon)
					.setTitle("Error")
					.setMessage("An error occurred while attempting to process request for work code call scripts. Would you like to retry?")
					.setPositiveButton("YES", new DialogInterface.OnClickListener()
				    {
					    public void onClick(DialogInterface dialog, int id)
					    {
					    	retrieveWorkCodeCallScripts();
					    }
				    })
					.setNegativeButton("NO", new DialogInterface.OnClickListener()
				    {
				    	public void onClick(DialogInterface dialog, int which)
						{
				    		finish();
						}
					}).setCancelable(false);
						    
				popDialog.show();
			}
		});
	}
	
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Remove equipment from list no matter how the user got back to the page (cancel, save, or exit)
		TechAnywhereDroid.getDatabase(NewWOInfo.this).execSQL("DELETE FROM wo_equipment_list WHERE [Work Order Id] = 'NEW'");
		// The home request is passed back up the chain of screens; the checks below are still
		// evaluated afterwards.
		if (resultCode == TechAnywhereDroid.homeResult)
		{
			setResult(TechAnywhereDroid.homeResult);
    		finish();
		}
		// Request 1 is NewWOEquip; result 1 carries the chosen id in the "equipId" extra.
		if (requestCode == 1 && resultCode == 1) {
			Button equipButton = (Button)mainView.findViewWithTag("equipId");
			equipButton.setText(data.getStringExtra("equipId"));
		}
		// Request 2 is Login: result 1 runs the setup that onCreate deferred, and any other result
		// closes the screen.
		if (requestCode == 2){
			if (resultCode == 1){
				setupNewWOInfo();
			} else {
				finish();
			}
		}
	}
	
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The technician id and configs live in static fields of TechAnywhereDroid, so they are
		// saved as text here and put back in onRestoreInstanceState.
		savedInstanceState.putString("TechId", TechAnywhereDroid.TechnicianId);
		savedInstanceState.putString("configs", TechAnywhereDroid.configs.toString());
	}
	
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Static state is restored from the Bundle; configs are rebuilt from the JSON text saved
		// above.
		TechAnywhereDroid.TechnicianId = savedInstanceState.getString("TechId");
		TechAnywhereDroid.restoreConfigsFromString(savedInstanceState.getString("configs"));
	}

}
