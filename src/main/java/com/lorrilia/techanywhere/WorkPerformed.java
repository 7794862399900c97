/*
 * Edits the work-performed notes, and optional problem/cause/resolution codes, for one piece of
 * equipment on a work order, reading and writing the local SQLite tables obtained through
 * TechAnywhereDroid. onCreate loads the row through getData, fills the common-phrase spinner,
 * builds the chained code spinners when the equipment has a PCR table, and wires the buttons for
 * history, refrigerant tracking and an external marketplace app. A typed shortcut word expands
 * into a stored phrase when Enter is pressed after it. saveWorkPerformed validates the input and
 * writes the row back with Transmitted set to 'n'. The shared hasClicked flag blocks re-entry
 * during a save or an expansion, and each exit path of the save clears it.
 */
package com.lorrilia.techanywhere;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Selection;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrilia.helpers.CustomBarParams;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Activity opened with the extras wo_id, wo_date, wo_time and equip_id; the deprecation
 * suppression covers ProgressDialog, which is used for the XOi launch.
 */
@SuppressWarnings("deprecation")
public class WorkPerformed extends BaseActivity implements View.OnClickListener {

	/**
	 * Adapter for the common-phrase spinner; row 0 is a blank entry, so row n maps to ids.get(n -
	 * 1).
	 */
	private ArrayAdapter<String> adapterForSpinner;
	/**
	 * RNs aligned with the work-code spinner rows: index 0 is "" for the blank row and index n
	 * holds the RN of query row n - 1, so a spinner position indexes the array directly.
	 */
	private String[] workCodeRNs;
	/**
	 * Same layout as workCodeRNs, for the cause spinner; it is rebuilt each time a work code with
	 * causes is picked.
	 */
	private String[] causeCodeRNs;
	/**
	 * Same layout for the resolution spinner; it is rebuilt each time a cause with resolutions is
	 * picked.
	 */
	private String[] resolutionCodeRNs;
	
	/**
	 * Launch extras, kept so the refrigerant screen receives the same ones.
	 */
	private Bundle currentBundle;
	private String currentWOId;
	private String currentEquipId;
	private String currentWODateScheduled;
	private String currentWOTimeScheduled;
	
	/**
	 * Read once in onCreate; saveWorkPerformed uses it to decide whether refrigerant records are
	 * required.
	 */
	private boolean configRefrigerantTracking;
	
	/**
	 * Re-entry guard shared by the phrase expansion in the text watcher, the save button and the
	 * save dialogs. While it is true, the watcher skips expansion (so its own setText doesn't
	 * recurse) and the save button does nothing. Every exit path of saveWorkPerformed sets it back
	 * to false.
	 */
	private Boolean hasClicked = false;
	/**
	 * Lower-cased phrase Ids in spinner order, passed to getTextForSpinnerValue when a phrase is
	 * picked.
	 */
	private final ArrayList<String> ids = new ArrayList<String>();
	
	/**
	 * Work Performed text as loaded, before the date/tech heading is appended; onBackPressed
	 * compares against it to detect unsaved edits. It stays null if no row matched.
	 */
	private String originalWorkPerformed;
	
	/**
	 * "-1" means the equipment has no PCR table; onCreate replaces it with the PCRTableRN when one
	 * exists, and saveWorkPerformed reads the code spinners only when it differs from "-1".
	 */
	private String pcrRN = "-1";
	/**
	 * Stored code RNs used to preselect the spinners once. They are consumed in cascade: applying
	 * the cause default clears defaultWorkCode, and applying the resolution default clears
	 * defaultCauseCode, so later manual picks are not overridden.
	 */
	private String defaultWorkCode = "";
	private String defaultCauseCode = "";
	private String defaultResolutionCode = "";
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        // The order of steps matters: getData sets originalWorkPerformed, which the refrigerant
        // block reads later, and pcrRN is assigned just before getPCRWorkCodeSpinnerData, which
        // uses it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.work_performed);
        
        currentBundle = getIntent().getExtras();
		currentWOId = currentBundle.getString("wo_id");
		currentWODateScheduled = currentBundle.getString("wo_date");
		currentWOTimeScheduled = currentBundle.getString("wo_time");
        currentEquipId = currentBundle.getString("equip_id");
		setTitle(getString(R.string.workPerformedTitle, currentEquipId));

        TechAnywhereDroid.setupCustomActionBarForActivity(this, currentWOId, new CustomBarParams(true, null));

        getSpinnerData();
        getData();
        
        findViewById(R.id.btnWorkPerformedSave).setOnClickListener(this);
        final Button startMarketplaceButton = (Button) findViewById(R.id.btnStartMarketplace);
        
        final EditText workPerformed = (EditText) findViewById(R.id.newWork);
        workPerformed.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				String fullText = workPerformed.getText().toString();
				int position = workPerformed.getSelectionStart();
				String beforeText = fullText.substring(0, position);
                // Expansion fires only when the character just before the cursor is a newline.
                // Example: text "abc tu\n" with the cursor at 7 gives beforeText "abc tu", the
                // word "tu" and before "abc ".
                if (!hasClicked && (beforeText.endsWith("\n") || beforeText.endsWith("\r"))) {
                	// The typed newline is left out of beforeText; if a phrase matches, the
                	// rebuilt text omits it, and if nothing matches the widget text is left
                	// untouched.
                	beforeText = beforeText.substring(0, beforeText.length() - 1);
                    hasClicked = true;
                    String afterText = fullText.substring(position);
            		String[] splittedText = beforeText.split(" ", -1);
            		// split keeps trailing empty strings, so the last piece is exactly what
            		// precedes the cursor.
            		if (splittedText.length < 1) {
            			hasClicked = false;
            			return;
            		}
            		
            		String tocompare = splittedText[splittedText.length - 1]; // word before space or enter keypress
            		
            		// Words separated by a newline rather than a space are split again, so only
            		// the last word on the current line is compared.
            		splittedText = tocompare.split("\n", -1);
            		if (splittedText.length < 1) {
            			hasClicked = false;
            			return;
            		}

            		tocompare = splittedText[splittedText.length - 1]; // if word before space or enter keypress is only a word, then this gets the same value; otherwise, this contains the list of lines; the last line (the current line) is the word to compare
            		// Everything ahead of the word, for example "abc " when the word is "tu".
            		String before = beforeText.substring(0, beforeText.length() - tocompare.length());
            		
            		SQLiteDatabase database = TechAnywhereDroid.getDatabase(WorkPerformed.this);
            		String[] args = new String[2];
            		args[0] = "TA.WP";
            		args[1] = tocompare.toLowerCase(Locale.getDefault());
            		// Ids are compared lower-cased; a phrase applies when its Sections value is
            		// empty or exactly TA.WP.
            		Cursor commonPhraseToMatch = database.rawQuery("SELECT Text FROM static_common_phrase_list WHERE (Sections = '' OR Sections = ?) AND lower(Id) = ?", args);
            		if (commonPhraseToMatch.moveToFirst()) {
            			// The word is not replaced when the phrase text has the same length as the
            			// typed word.
            			if (tocompare.length() != commonPhraseToMatch.getString(0).length()) {
            				String commonPhraseText = commonPhraseToMatch.getString(0).replaceAll("\\r", "\n");
            				
                			// setText re-fires afterTextChanged synchronously; hasClicked is still
                			// true at that point, so the nested call skips expansion.
                			workPerformed.setText(before + commonPhraseText + afterText);
                			// Places the cursor after the inserted phrase. With "abc tu\n",
                			// position 7 and phrase "tune up" (7 chars), 7 + 7 - 2 - 1 = 11, the
                			// end of "abc tune up"; the -1 accounts for the dropped newline.
                			Selection.setSelection(workPerformed.getText(), position + commonPhraseText.length() - tocompare.length() - 1);
                			hasClicked = false;
                		} else {
                			hasClicked = false;
                		}
            		} else {
        				hasClicked = false;
        			}
            		commonPhraseToMatch.close();
                }
            	else if (s.toString().trim().length() >= 15) {
            		startMarketplaceButton.setEnabled(true);
            	} else {
            		startMarketplaceButton.setEnabled(false);
            	}
			}
		});

        String[] queryParams = new String[2];
		queryParams[0] = currentWOId;
		queryParams[1] = currentEquipId;
        SQLiteDatabase database = TechAnywhereDroid.getDatabase(this);
        // The join against static_pcr_list confirms that the equipment's PCR table exists; if no
        // row is found, the code section is hidden.
        Cursor pcrQuery = database.rawQuery("SELECT PCRTableRN FROM wo_equipment_list, static_pcr_list WHERE [Work Order Id] = ? AND [Equipment Id] = ? AND pcr_rn = PCRTableRN", queryParams);
        if (pcrQuery.moveToFirst()) {
        	pcrRN = pcrQuery.getString(0);
        	// Builds the work-code spinner; the cause and resolution spinners start disabled and
        	// are filled by its selection listener.
        	getPCRWorkCodeSpinnerData();
        	
            String[] innerQueryParams = new String[2];
			innerQueryParams[0] = currentWOId;
			innerQueryParams[1] = currentEquipId;
            Cursor innerPCRQuery = database.rawQuery("SELECT WorkCodeRN, CauseCodeRN, ResolutionCodeRN FROM wo_equipment_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?", innerQueryParams);
            if (innerPCRQuery.moveToFirst()) {
            	defaultWorkCode = innerPCRQuery.getString(0);
            	defaultCauseCode = innerPCRQuery.getString(1);
            	defaultResolutionCode = innerPCRQuery.getString(2);
            	
            	Spinner workCodeSpinner = (Spinner) findViewById(R.id.workCodeSpinner);
            	// Preselecting the work code fires its listener, which fills the cause spinner and
            	// applies defaultCauseCode; an RN that is not found falls back to the blank row 0.
            	workCodeSpinner.setSelection(findPositionForSpinner(workCodeRNs, defaultWorkCode));
            }
            innerPCRQuery.close();
        } else {
            hidePCR();
        }
        configRefrigerantTracking = false;
        // If the key is missing, tracking stays off and the refrigerant controls are hidden.
        try {
			configRefrigerantTracking = TechAnywhereDroid.configs.getBoolean("configEnableRefrigerantTracking");
		} catch (JSONException e) {
		}
        
        if (configRefrigerantTracking) {
	        final Button refrigerantButton = (Button) findViewById(R.id.btnStartRefrigerantTracking);
	        CheckBox refrigerantCheckbox = (CheckBox) findViewById(R.id.refrigerantCheckbox);
	        // Checking the box hides the tracking button, and saveWorkPerformed then skips the
	        // check for refrigerant records.
	        refrigerantCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						refrigerantButton.setVisibility(View.GONE);
					} else {
						refrigerantButton.setVisibility(View.VISIBLE);
					}
				}
			});
	        refrigerantButton.setOnClickListener(this);
	        // When work text already exists but no refrigerant rows do, the box starts checked.
	        if (!originalWorkPerformed.equals("")) {
	        	Cursor refrigerantQuery = database.rawQuery("SELECT COUNT(*) FROM wo_refrigerant_tracking_list WHERE [Work Order Id] = ? AND EquipmentId = ?", new String[]{currentWOId, currentEquipId});
	        	// Both reads use the single COUNT(*) column; only a zero count checks the box.
	        	if (refrigerantQuery.moveToFirst() && refrigerantQuery.getString(0) != null && refrigerantQuery.getInt(0) < 1) {
	        		refrigerantCheckbox.setChecked(true);
	        	}
	        	refrigerantQuery.close();
	        }
        } else {
        	hideRefrigerantTracking();
        }
        
        final Button retrieveWorkPerformed = (Button) findViewById(R.id.btnRetrieveWorkPerformed);
        // Looks up the work order's SiteId (empty if it is not found) and opens the history list
        // for this equipment at that site; a home result from that list is passed on by
        // onActivityResult.
        retrieveWorkPerformed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String siteId = "";
				SQLiteDatabase db = TechAnywhereDroid.getDatabase(WorkPerformed.this);
				String[] args = new String[1];
				args[0] = currentWOId;
		        Cursor siteIdCursor = db.rawQuery("SELECT SiteId FROM wo_list WHERE [Work Order Id] = ?", args);
		        if (siteIdCursor.moveToFirst()) {
		        	siteId = siteIdCursor.getString(0);
		        }
		        siteIdCursor.close();
		        Intent showWorkPerformedHistory = new Intent(WorkPerformed.this, com.lorrilia.techanywhere.WorkPerformedHistoryList.class);
		        Bundle bundle = new Bundle();
		        bundle.putString("equipId", currentEquipId);
		        bundle.putString("siteId", siteId);
				showWorkPerformedHistory.putExtras(bundle);
				startActivityForResult(showWorkPerformedHistory, 0);
			}
		});
        pcrQuery.close();
        
        boolean enableMarketplace = false;
        try {
			enableMarketplace = TechAnywhereDroid.configs.getBoolean("configEnableMarketplace");
		} catch (JSONException e) {
			e.printStackTrace();
		}
        // Only when configEnableMarketplace is true is the button made visible and given a
        // listener; a missing key leaves it off.
        if (enableMarketplace) {
        	startMarketplaceButton.setVisibility(View.VISIBLE);
        	startMarketplaceButton.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				try {
    					TextView oldWorkPerformed = (TextView) findViewById(R.id.existingWork);
    					EditText newWorkPerformed = (EditText) findViewById(R.id.newWork);
    					
    					String[] queryParams = new String[3];
    					queryParams[0] = currentWOId;
    					queryParams[1] = currentWODateScheduled;
    					queryParams[2] = currentWOTimeScheduled;
    					
    					SimpleDateFormat serverDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    					SimpleDateFormat localDate = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
    					
    					// Gathers the equipment details. Warranty Expires is read as yyyy-MM-dd
    					// and rewritten as MM/dd/yyyy, and is kept as stored if parsing fails.
    					Cursor equipmentQuery = database.rawQuery("SELECT [Equipment Name], Manufacturer, [Serial Number], [Warranty Expires], Model FROM wo_equipment_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?", new String[]{currentWOId, currentEquipId});
    					String equipmentName = "", manufacturer = "", serialNumber = "", warrantyExpires = "",  modelNumber = "";
    	    			if(equipmentQuery.moveToFirst()) {
    	    				equipmentName = equipmentQuery.getString(0);
    	    				manufacturer = equipmentQuery.getString(1);
    	    				serialNumber = equipmentQuery.getString(2);
    	    				warrantyExpires = equipmentQuery.getString(3);
    	    				modelNumber = equipmentQuery.getString(4);
    	    				if (!warrantyExpires.trim().equals("")) {
    	    					try {
									warrantyExpires = localDate.format(serverDate.parse(warrantyExpires));
								} catch (ParseException e) {
									e.printStackTrace();
								}
    	    				}
    	        		}
    	    			equipmentQuery.close();
    					SQLiteDatabase db = TechAnywhereDroid.getDatabase(WorkPerformed.this);
    			        // The site and job lookups filter by the scheduled date and time from the
    			        // extras; with no match the fields stay empty.
    			        Cursor siteCursor = db.rawQuery("SELECT SiteId, CallType, [Site Name], Street, City, State, Zip FROM wo_list WHERE [Work Order Id] = ? AND [Date Scheduled] = ? AND [Time Scheduled] = ?", queryParams);
    			        String siteID = "", callType = "", siteName = "", siteAddress = "";
    			        if (siteCursor.moveToFirst()) {
    			        	siteID = siteCursor.getString(0);
    			        	callType = siteCursor.getString(1);
    			        	siteName = siteCursor.getString(2);
    			        	// The address is Street, City, State and Zip joined by ", ".
    			        	siteAddress = siteCursor.getString(3) + ", " + siteCursor.getString(4) + ", " + siteCursor.getString(5) + ", " + siteCursor.getString(6);
    			        }
    			        siteCursor.close();
    			        Cursor companyCursor = db.rawQuery("SELECT JobId FROM static_job_list JOIN wo_list ON static_job_list.JobRn = wo_list.JobRn WHERE [Work Order Id] = ? AND [Date Scheduled] = ? AND [Time Scheduled] = ?", queryParams);
    			        String companyName = "";
    			        if (companyCursor.moveToFirst()) {
    			        	companyName = companyCursor.getString(0);
    			        }
    			        companyCursor.close();
    			        
    			        // Fills TechnicianId first if the static field is empty.
    			        if (TechAnywhereDroid.TechnicianId == null) {
    				        TechAnywhereDroid.setTechId(WorkPerformed.this);
    				    }
    			        // Starts the external app in a new task by explicit package and class
    			        // name, passing the work order context as extras.
    			        final Intent intent = new Intent(Intent.ACTION_MAIN);
    					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    					final String mainActivityClassName = "com.daynnite.marketplace";
    					final String workOrderClassName = mainActivityClassName + ".activity.WorkOrder";
    					intent.setClassName(mainActivityClassName, workOrderClassName);
    					intent.putExtra("LAUNCH_MODE", "TechAnyWhereLaunch");
    					intent.putExtra("security_token", "74656368616E797768657265");
						intent.putExtra("ClientSiteId", siteID);
    			        intent.putExtra("ClientSiteName", siteName);
    			        intent.putExtra("ClientSiteAddress", siteAddress);
    			        intent.putExtra("EquipmentId", currentEquipId);
    			        intent.putExtra("EquipmentName", equipmentName);
    			        intent.putExtra("ManufacturerName", manufacturer);
    			        intent.putExtra("CompanyDiv", companyName);
    			        intent.putExtra("ModelNum", modelNumber);
    			        intent.putExtra("SerialNum", serialNumber);
    			        intent.putExtra("WarrantyEndDate", warrantyExpires);
    			        intent.putExtra("WorkOrderType", callType);
    			        // The new text comes first, then the existing history, each trimmed and
    			        // separated by a newline.
    			        intent.putExtra("WorkPerformed", newWorkPerformed.getText().toString().trim() + "\n" + oldWorkPerformed.getText().toString().trim());
    			        intent.putExtra("WorkOrderId", currentWOId);
    			        intent.putExtra("TechnicianId", TechAnywhereDroid.TechnicianId);
    			        startActivity(intent);
    				}
    				catch (Exception ex) {
    					ex.printStackTrace();
    					// The class is matched exactly: only ActivityNotFoundException gives the
    					// not-installed message, and any other exception, including a failed
    					// database read above, gives the generic error.
    					if (ex.getClass() == ActivityNotFoundException.class) {
    						AlertDialog.Builder alert = new AlertDialog.Builder(WorkPerformed.this);
							alert.setIconAttribute(android.R.attr.alertDialogIcon);
							alert.setTitle(R.string.Error).
							setMessage("Marketplace app not installed.").
							setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									hasClicked = false;
								}
							}).
							setCancelable(false).show();
    					} else {
    						AlertDialog.Builder alert = new AlertDialog.Builder(WorkPerformed.this);
							alert.setIconAttribute(android.R.attr.alertDialogIcon);
							alert.setTitle(R.string.Error).
							setMessage("Error starting Marketplace app.").
							setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									hasClicked = false;
								}
							}).
							setCancelable(false).show();
    					}
    				}
    			}
    		});
        }
    }
	
	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState){
		// Stores the static TechnicianId and configs in the instance state so that
		// onRestoreInstanceState can put them back when the activity is recreated.
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString("TechId", TechAnywhereDroid.TechnicianId);
		savedInstanceState.putString("configs", TechAnywhereDroid.configs.toString());
	}
	

	@Override
	public void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		TechAnywhereDroid.TechnicianId = savedInstanceState.getString("TechId");
		TechAnywhereDroid.restoreConfigsFromString(savedInstanceState.getString("configs"));
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// A blank or missing configXOEyePartner gives the plain home menu; otherwise the menu with
		// the XOi entry is used.
		String xoEyePartner = "";
		try {
			xoEyePartner = TechAnywhereDroid.configs.getString("configXOEyePartner");
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	MenuInflater inflater = getMenuInflater();
    	if (xoEyePartner.trim().equals("")) {
    		inflater.inflate(R.menu.homemenu, menu);
    	} else {
        	inflater.inflate(R.menu.woperformedmenu, menu);
    	}
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        	case R.id.aedhome:
        		// homeResult is passed up through each finishing activity by onActivityResult, so
        		// the stack unwinds to home.
        		setResult(TechAnywhereDroid.homeResult);
        		finish();
				return true;
            case R.id.aedxoeye:
            	// Database reads and startXOEye run on a background thread, while the save, the
            	// error dialog and the dismissal of the progress dialog are sent back through
            	// runOnUiThread.
            	final ProgressDialog dialog = ProgressDialog.show(WorkPerformed.this, getString(R.string.PleaseWait), getString(R.string.LaunchingXOiDotDotDot));
			    new Thread() {
			        public void run() {
			        	try {
			            final String dbxPath = TechAnywhereDroid.getDBXchangePath(WorkPerformed.this);
			            // data holds the WO Id and the equipment Id, then the non-blank Work Code,
			            // SiteId, Site Name, Model and Manufacturer in that order; blank values
			            // are skipped, so later positions shift.
			            JSONArray data = new JSONArray();
			            data.put(currentWOId);
			            data.put(currentEquipId);
			            SQLiteDatabase db = TechAnywhereDroid.getDatabase(WorkPerformed.this);
			            Cursor getForWO = db.rawQuery("SELECT [Work Code], SiteId, [Site Name] FROM wo_list WHERE [Work Order Id] = ?", new String[]{currentWOId});
			            if (getForWO.moveToFirst()) {
			            	for (int i = 0; i < getForWO.getColumnCount(); i++) {
			            		if (!getForWO.getString(i).trim().equals("")) {
					            	data.put(getForWO.getString(i));
			            		}
			            	}
			            }
			            getForWO.close();
			            Cursor getForEquip = TechAnywhereDroid.getDatabase(WorkPerformed.this).rawQuery("SELECT Model, Manufacturer FROM wo_equipment_list WHERE [Equipment Id] = ? AND [Work Order Id] = ?", new String[]{currentEquipId, currentWOId});
			            if (getForEquip.moveToFirst()) {
			            	for (int i = 0; i < getForEquip.getColumnCount(); i++) {
			            		if (!getForEquip.getString(i).trim().equals("")) {
					            	data.put(getForEquip.getString(i));
			            		}
			            	}
			            }
			            getForEquip.close();
			            TechAnywhereDroid.startXOEye(data, WorkPerformed.this, currentWOId, currentWODateScheduled, currentWOTimeScheduled, currentEquipId, dbxPath);
			            runOnUiThread(new Runnable(){
		            		public void run(){
		            			// Saves without finishing, so this screen stays open after XOi is
		            			// launched.
		            			saveWorkPerformed(false);
		            		}
		            	});
			        	}
        				catch (Exception e) {
        					e.printStackTrace();
        					runOnUiThread(new Runnable(){
        	            		public void run(){
        	            			AlertDialog.Builder dialog = new AlertDialog.Builder(WorkPerformed.this);
        							dialog.setIconAttribute(android.R.attr.alertDialogIcon);
        							dialog.setTitle(R.string.Error).
        							setMessage(R.string.XOiCouldNotStart).
        							setNeutralButton(R.string.OK, null).show();
        	            		}
        	            	});
        				}
        				finally {
        					// Runs on both success and failure, so the progress dialog is
        					// dismissed in both cases.
        					runOnUiThread(new Runnable(){
		            			public void run(){
		            				dialog.cancel();
		            			}
		            		});
        				}
			        }
			    }.start();
			    return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
	/**
	 * Linear search for objectToFind in an RN array; returns 0, the blank row, when the value is
	 * absent.
	 */
	private int findPositionForSpinner(String[] array, String objectToFind) {
		for (int i = 0; i < array.length; i++) {
			if (array[i].equals(objectToFind)) {
				return i;
			}
		}
		return 0;
	}
	
	/**
	 * Fills the editor with the saved Work Performed and shows the read-only history:
	 * ExistingWorkPerformed, then SignedOffWP, joined by a newline only when the first is
	 * non-blank. Line breaks become <br> so Html.fromHtml keeps them, and links become clickable.
	 * Both history views are hidden when both fields are blank.
	 */
	private void getData() {
		String[] params = new String[2];
		params[0] = currentWOId;
		params[1] = currentEquipId;
		Cursor c= TechAnywhereDroid.getDatabase(this).rawQuery("SELECT [Work Performed], SignedOffWP, ExistingWorkPerformed FROM wo_equipment_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?", params);
		EditText editText = (EditText) findViewById(R.id.newWork);
		if (c.moveToFirst()) {
			editText.setText(c.getString(0));
			originalWorkPerformed = c.getString(0);
			TextView existingWP = (TextView) findViewById(R.id.existingWork);
			if (!c.getString(2).trim().equals("") || !c.getString(1).trim().equals("")) {
				existingWP.setText(c.getString(2) + (c.getString(2).trim().equals("") ? "" : "\n") + c.getString(1));
				existingWP.setText(Html.fromHtml(existingWP.getText().toString().replace("\r", "<br>").replace("\n", "<br>")));
				// add links to the text view:
				existingWP.setMovementMethod(LinkMovementMethod.getInstance());
			} else {
				findViewById(R.id.existingWorkLabel).setVisibility(View.GONE);
				findViewById(R.id.existingWork).setVisibility(View.GONE);
			}
		}
		c.close();
		// Heading defaults are date on and tech ID off when the keys are missing; with both on,
		// the heading is "<date> - <tech id>". It goes on the first line of an empty editor, or
		// after a blank line otherwise, and the cursor is moved to the end.
		boolean enableDate = true;
        try {
			enableDate = TechAnywhereDroid.configs.getBoolean("configEnableWPDate");
		} catch (JSONException e) {}
        boolean enableTechId = false;
        try {
			enableTechId = TechAnywhereDroid.configs.getBoolean("configEnableWPTechId");
		} catch (JSONException e) {}
        if (enableDate || enableTechId) {
        	String preamble = enableDate ? TechAnywhereDroid.getCurrentDateInDeviceFormat(this) : "";
        	if (enableTechId) {
        		preamble += (enableDate ? " - " : "") + TechAnywhereDroid.TechnicianId;
        	}
        	if (editText.getText().toString().trim().equals("")) {
        		editText.setText(preamble + "\n");
        	} else {
        		editText.setText(editText.getText() + "\n\n" + preamble + "\n");
        	}
        	editText.setSelection(editText.getText().length());
        }
    }
	
	/**
	 * Builds the same heading that getData appends, including the trailing newline, or "" when
	 * both options are off; onBackPressed uses it to tell an untouched heading from real edits.
	 */
	public static String getHeadingForNewWorkPerformed(Activity activity) {
		boolean enableDate = true;
        try {
			enableDate = TechAnywhereDroid.configs.getBoolean("configEnableWPDate");
		} catch (JSONException e) {}
        boolean enableTechId = false;
        try {
			enableTechId = TechAnywhereDroid.configs.getBoolean("configEnableWPTechId");
		} catch (JSONException e) {}
        if (enableDate || enableTechId) {
        	String preamble = enableDate ? TechAnywhereDroid.getCurrentDateInDeviceFormat(activity) : "";
        	if (enableTechId) {
        		preamble += (enableDate ? " - " : "") + TechAnywhereDroid.TechnicianId;
        	}
        	return preamble + "\n";
        }
        return "";
	}
	
	private void hidePCR(){
		findViewById(R.id.pcrTable).setVisibility(View.GONE);
	}
	
	private void hideRefrigerantTracking(){
		findViewById(R.id.btnStartRefrigerantTracking).setVisibility(View.GONE);
		findViewById(R.id.refrigerantCheckbox).setVisibility(View.GONE);
	}
	
	/**
	 * Fills the phrase spinner with a blank row, then "[Id] - Description" for each phrase whose
	 * Sections is empty or contains TA.WP, sorted by lower-cased Id, and records each lower-cased
	 * Id in ids.
	 */
	private void getSpinnerData() {
		String[] args = new String[1];
		args[0] = "%TA.WP%";
		Cursor c= TechAnywhereDroid.getDatabase(this).rawQuery("SELECT Id, Description FROM static_common_phrase_list WHERE Sections = '' OR Sections LIKE ? ORDER BY lower(Id)", args);
		adapterForSpinner = new ArrayAdapter<String>(WorkPerformed.this, android.R.layout.simple_spinner_item);
		adapterForSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		final Spinner spinner = (Spinner) findViewById(R.id.commonPhraseSpinner);
		spinner.setAdapter(adapterForSpinner);
		adapterForSpinner.add("");

		if (c.moveToFirst()) {
			while (!c.isAfterLast()) {
				ids.add(c.getString(0).toLowerCase(Locale.getDefault()));
				adapterForSpinner.add("[" + c.getString(0) + "] - " + c.getString(1));
				c.moveToNext();
			}
		}
		c.close();
		
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> spinnerObject, View view, int rowPosition, long id) {
				// Row 0 is the blank entry; resetting the spinner to 0 below re-fires this
				// listener, and this check makes that call do nothing.
				if (rowPosition != 0) {
					String text = getTextForSpinnerValue(ids.get(rowPosition - 1)).replaceAll("\\r", "\n");
					EditText textBox = (EditText) findViewById(R.id.newWork);
					String existingText = textBox.getText().toString();
					int start = textBox.getSelectionStart();
					if (existingText.equals("")) {
						textBox.setText(text + "\n");
					} else {
						// The picked phrase plus a newline replaces the current selection, or is
						// inserted at the cursor when nothing is selected.
						textBox.setText(existingText.substring(0, start) + text + "\n" + existingText.substring(textBox.getSelectionEnd(), existingText.length()));
					}
					spinner.setSelection(0);
					// Moves the cursor just past the inserted newline.
					textBox.setSelection(start + text.length() + 1);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}});
	}
	
	/**
	 * Builds the work-code spinner for pcrRN, with a blank first row and the matching workCodeRNs.
	 * Choosing a work code rebuilds the cause spinner, and choosing a cause rebuilds the
	 * resolution spinner, each with its own RN array.
	 */
	private void getPCRWorkCodeSpinnerData() {
		String[] args = new String[1];
		args[0] = pcrRN;
		SQLiteDatabase database = TechAnywhereDroid.getDatabase(this);
		Cursor workCodeQuery = database.rawQuery("SELECT DISTINCT w.WorkCodeId, w.WorkCodeDescription, w.WorkCodeRN FROM static_pcr_problem_cause_list as pcr, static_pcr_work_code_list as w WHERE pcr.WorkCodeRN = w.WorkCodeRN and pcr_rn = ?", args);
		
		ArrayAdapter<String> workCodeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		workCodeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		workCodeAdapter.add("");
		
		workCodeRNs = new String[workCodeQuery.getCount() + 1];
		workCodeRNs[0] = "";
		
		if (workCodeQuery.moveToFirst()) {
			while (!workCodeQuery.isAfterLast()) {
				workCodeAdapter.add(workCodeQuery.getString(0) + " - " + workCodeQuery.getString(1));
				workCodeRNs[workCodeQuery.getPosition() + 1] = workCodeQuery.getString(2);
				workCodeQuery.moveToNext();
			}
		}
		
		Spinner workCodeSpinner = (Spinner) findViewById(R.id.workCodeSpinner);
		workCodeSpinner.setAdapter(workCodeAdapter);
		
		workCodeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}

			@Override
			public void onItemSelected(AdapterView<?> spinnerObject, View arg1, int rowPosition, long arg3) {
				String[] args = new String[2];
				// The blank row queries with RN ""; when no causes come back, the branch below
				// disables the cause spinner.
				args[0] = workCodeRNs[rowPosition];
				args[1] = pcrRN;
				SQLiteDatabase database = TechAnywhereDroid.getDatabase(WorkPerformed.this);
				Cursor causeCodeQuery = database.rawQuery("SELECT c.CauseCodeId, c.CauseCodeName, c.CauseCodeRN FROM static_pcr_problem_cause_list as pcr, static_cause_code_list as c WHERE pcr.workCodeRN = ? AND pcr.pcr_rn = ? AND pcr.causeCodeRN = c.CauseCodeRN", args);
				Spinner causeSpinner = (Spinner)findViewById(R.id.causeCodeSpinner);
				if (causeCodeQuery.moveToFirst()) {
					causeCodeRNs = new String[causeCodeQuery.getCount() + 1];
					causeCodeRNs[0] = "";
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(WorkPerformed.this, android.R.layout.simple_spinner_item);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					adapter.add("");
					while (!causeCodeQuery.isAfterLast()) {
						adapter.add(causeCodeQuery.getString(0) + " - " + causeCodeQuery.getString(1));
						causeCodeRNs[causeCodeQuery.getPosition() + 1] = causeCodeQuery.getString(2);
						causeCodeQuery.moveToNext();
					}
					causeSpinner.setAdapter(adapter);
					causeSpinner.setEnabled(true);
					
			        // The cause default is applied only while defaultWorkCode is still set, which
			        // is the first fill after onCreate's preselection. Setting the selection fires
			        // the cause listener, which applies the resolution default the same way.
			        if (!defaultWorkCode.trim().equals("")) {
			        	causeSpinner.setSelection(findPositionForSpinner(causeCodeRNs, defaultCauseCode));
			        	defaultWorkCode = "";
			        }
					
					causeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onNothingSelected(AdapterView<?> arg0) {}

						@Override
						public void onItemSelected(AdapterView<?> spinnerObject, View view, int rowPosition, long id) {
							String[] args = new String[2]; 
							args[0] = causeCodeRNs[rowPosition];
							args[1] = pcrRN;
							SQLiteDatabase database = TechAnywhereDroid.getDatabase(WorkPerformed.this);
							Cursor c = database.rawQuery("SELECT r.[Resolution Code Id], r.Description, r.ResolutionCodeRN FROM static_pcr_cause_resolution_list as pcr, static_resolution_code_list as r WHERE pcr.causeCodeRN = ? AND pcr.pcr_rn = ? AND pcr.ResolutionCodeRN = r.ResolutionCodeRN", args);
							Spinner resolutionSpinner = (Spinner)findViewById(R.id.resolutionCodeSpinner);
							if (c.moveToFirst()) {
								resolutionCodeRNs = new String[c.getCount() + 1];
								resolutionCodeRNs[0] = "";
								ArrayAdapter<String> adapter = new ArrayAdapter<String>(WorkPerformed.this, android.R.layout.simple_spinner_item);
								adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
								adapter.add("");
								while (!c.isAfterLast()) {
									adapter.add(c.getString(0) + " - " + c.getString(1));
									resolutionCodeRNs[c.getPosition() + 1] = c.getString(2);
									c.moveToNext();
								}
								resolutionSpinner.setAdapter(adapter);
								resolutionSpinner.setEnabled(true);
						        
						        if (!defaultCauseCode.trim().equals("")) {
						        	resolutionSpinner.setSelection(findPositionForSpinner(resolutionCodeRNs, defaultResolutionCode));
						        	defaultCauseCode = "";
						        }
							} else {
								// With no resolutions, the spinner is disabled and reset; the
								// error is shown only when a real cause, not the blank row, was
								// chosen.
								resolutionSpinner.setEnabled(false);
								resolutionSpinner.setSelection(0);
								if (rowPosition != 0) {
									AlertDialog.Builder alert = new AlertDialog.Builder(WorkPerformed.this);
									alert.setIconAttribute(android.R.attr.alertDialogIcon);
									alert.setTitle(R.string.Error).
									setMessage(R.string.CauseCodeHasNoResolutionCode).
									setNeutralButton(R.string.OK, null).
									setCancelable(false).show();
								}
							}
							c.close();
						}
					});
				} else {
					// With no causes, the spinner is disabled and reset; the error is shown only
					// when a real work code, not the blank row, was chosen.
					causeSpinner.setEnabled(false);
					causeSpinner.setSelection(0);
					if (rowPosition != 0) {
						AlertDialog.Builder alert = new AlertDialog.Builder(WorkPerformed.this);
						alert.setIconAttribute(android.R.attr.alertDialogIcon);
						alert.setTitle(R.string.Error).
						setMessage(R.string.ProblemCodeHasNoCauseCode).
						setNeutralButton(R.string.OK, null).
						setCancelable(false).show();
					}
				}
				causeCodeQuery.close();
			}
		});
		
		((Spinner)findViewById(R.id.causeCodeSpinner)).setEnabled(false);
		((Spinner)findViewById(R.id.resolutionCodeSpinner)).setEnabled(false);
		
		workCodeQuery.close();
	}
	
	/**
	 * Looks up the phrase text by lower-cased Id; returns "" when nothing matches.
	 */
	private String getTextForSpinnerValue(String linkString) {
		String[] args = new String[2];
		args[0] = "%TA.WP%";
		args[1] = linkString;
		Cursor c= TechAnywhereDroid.getDatabase(this).rawQuery("SELECT Text FROM static_common_phrase_list WHERE (Sections = '' OR Sections LIKE ?) AND lower(Id) = ?", args);
		String text = "";
		if (c.moveToFirst()) {
			text = c.getString(0);
		}
		c.close();
		return text;
	}
	
	@Override
	public void onBackPressed(){
		// Leaves without asking when the editor holds only the loaded text, the loaded text plus a
		// blank line and the heading, or, when the loaded text is empty, just the heading;
		// anything else asks whether to save. Example: loaded text "Fixed fan" and heading "H\n"
		// give "Fixed fan\n\nH\n", which trims to match the second case.
		final String newWP = ((TextView) findViewById(R.id.newWork)).getText().toString();
		if (originalWorkPerformed.trim().equals(newWP.trim())) {
			finish();
		} else if ((originalWorkPerformed + "\n\n" + getHeadingForNewWorkPerformed(this).trim()).equals(newWP.trim())) {
			finish();
		} else if (originalWorkPerformed.trim().equals("") && (originalWorkPerformed + getHeadingForNewWorkPerformed(this)).trim().equals(newWP.trim())) {
			finish();
		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setIconAttribute(android.R.attr.alertDialogIcon);
			alert.setTitle(R.string.Warning).
			setMessage(R.string.SaveChangesQuestion).
			setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					saveWorkPerformed(true);
				}
			}).
			setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}).
			setCancelable(false).show();				
		}
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btnWorkPerformedSave:
				// Stops a second tap from starting another save before the first one resets
				// hasClicked.
				if (!hasClicked) {
					hasClicked = true;
					saveWorkPerformed(true);
				}
				break;
			case R.id.btnStartRefrigerantTracking:
				Intent intent = new Intent(this, com.lorrilia.techanywhere.RefrigerantTracking.class);
				// Forwards all launch extras; uses requestCode 0, as the history screen does.
				intent.putExtras(currentBundle);
				startActivityForResult(intent, 0);
				break;
		}
	}
	
	private void saveWorkPerformed(boolean doFinish) {
	   // Checks run in order, and each failure shows a dialog, clears hasClicked and returns
	   // without writing: a '|' in the text; a length above configMaxWorkPerformedLength when the
	   // limit is enforced; any blank PCR spinner when a PCR table exists; and, with refrigerant
	   // tracking on, an unchecked box together with zero refrigerant rows.
	   EditText editText = (EditText) findViewById(R.id.newWork);
	   String wp;
       try {
    	   wp = editText.getText().toString();
    	   if (wp.contains("|")) {
    		   AlertDialog.Builder alert = new AlertDialog.Builder(WorkPerformed.this);
    		   alert.setIconAttribute(android.R.attr.alertDialogIcon);
    		   alert.setTitle(R.string.Error).
    		   setMessage(R.string.WorkPerformedIllegalCharacter).
    		   setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
    			   public void onClick(DialogInterface dialog, int id) {}
    		   }).
    		   setCancelable(false).show();
    		   hasClicked = false;
    		   return;
    	   }
    	   
    	   // Both keys are read without a default, so a JSON error here reaches the outer catch
    	   // and shows the failure toast.
    	   if (TechAnywhereDroid.configs.getBoolean("configEnforceWorkPerformedLimit")) {
				int maxLength = TechAnywhereDroid.configs.getInt("configMaxWorkPerformedLength");
				if (wp.length() > maxLength) {
					AlertDialog.Builder alert = new AlertDialog.Builder(WorkPerformed.this);
	   				alert.setIconAttribute(android.R.attr.alertDialogIcon);
	   				alert.setTitle(R.string.Error).
	   				setMessage(getString(R.string.WorkPerformedCharacterLimit, wp.length() + "", maxLength + "")).
	   				setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
	   					public void onClick(DialogInterface dialog, int id) {}
	   				}).
					setCancelable(false).show();
	   				hasClicked = false;
	   				return;
				}
    	   }
    	   
    	   String workCodeRN = "";
    	   String causeCodeRN = "";
    	   String resolutionCodeRN = "";
    	   if (!pcrRN.equals("-1")) {
    		   //get the three selected codes:
        	   Spinner workCodeSpinner = (Spinner) findViewById(R.id.workCodeSpinner);
        	   Spinner causeCodeSpinner = (Spinner) findViewById(R.id.causeCodeSpinner);
        	   Spinner resolutionCodeSpinner = (Spinner) findViewById(R.id.resolutionCodeSpinner);
        	   int workCodePosition = workCodeSpinner.getSelectedItemPosition();
        	   
        	   int causeCodePosition = causeCodeSpinner.getSelectedItemPosition();
        	   int resolutionCodePosition = resolutionCodeSpinner.getSelectedItemPosition();
        	   
        	   // All three codes are required; position 0 is the blank row.
        	   if (workCodePosition == 0 || causeCodePosition == 0 || resolutionCodePosition == 0) {
        		   AlertDialog.Builder alert = new AlertDialog.Builder(WorkPerformed.this);
        		   alert.setIconAttribute(android.R.attr.alertDialogIcon);
        		   alert.setTitle(R.string.Error).
        		   setMessage(R.string.PleaseMakeSelectPcrSelection).
        		   setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
        			   public void onClick(DialogInterface dialog, int id) {
        				   hasClicked = false;
        			   }
        		   }).
        		   setCancelable(false).show();
        		   return;
        	   }
        	   
        	   workCodeRN = workCodeRNs[workCodePosition];
        	   causeCodeRN = causeCodeRNs[causeCodePosition];
        	   resolutionCodeRN = resolutionCodeRNs[resolutionCodePosition];
    	   }
    	   
    	   if (configRefrigerantTracking) {
    		 //check if refrigerant is entered
    		   CheckBox refrigerantCheckbox = (CheckBox) findViewById(R.id.refrigerantCheckbox);
    		   if (!refrigerantCheckbox.isChecked()) {
    			   Cursor refrigerantQuery = TechAnywhereDroid.getDatabase(WorkPerformed.this).rawQuery("SELECT COUNT(*) FROM wo_refrigerant_tracking_list WHERE [Work Order Id] = ? AND EquipmentId = ?", new String[]{currentWOId, currentEquipId});
    			   if (refrigerantQuery.moveToFirst() && refrigerantQuery.getString(0) != null && refrigerantQuery.getInt(0) < 1) {
    		   			AlertDialog.Builder alert = new AlertDialog.Builder(WorkPerformed.this);
    					alert.setIconAttribute(android.R.attr.alertDialogIcon);
    					alert.setTitle(R.string.Error).
    					setMessage(R.string.EnterRefTrackingOrCheckCheckbox).
    					setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
    						public void onClick(DialogInterface dialog, int id) {
    							hasClicked = false;
    						}
    					}).
    					setCancelable(false).show();
    	    			refrigerantQuery.close();
    			   		return;
    			   } else {
    				   refrigerantQuery.close();
    			   }
    		   }
    	   }
    	   
    	   boolean enableDate = true;
           try {
    			enableDate = TechAnywhereDroid.configs.getBoolean("configEnableWPDate");
    		} catch (JSONException e) {}
           
    	   String today = TechAnywhereDroid.getCurrentDateInDeviceFormat(this);
    	   // Removes a trailing date-only heading with nothing typed under it. Reversing the text
    	   // and the date lets replaceFirst strip the last occurrence, so "Fixed fan\n\n<today>\n"
    	   // becomes "Fixed fan". A heading that ends with a tech ID is kept.
    	   if (enableDate && wp.trim().endsWith(today)) {
    		   wp = new StringBuilder(new StringBuilder(wp).reverse().toString().replaceFirst(new StringBuilder(today).reverse().toString(), "")).reverse().toString().trim();
    	   } else {
    		   wp = wp.trim();
    	   }
           // Without a PCR table, the three code columns are written as "".
           TechAnywhereDroid.getDatabase(this).execSQL("UPDATE wo_equipment_list SET [Work Performed] = ?, WorkCodeRN = ?, CauseCodeRN = ?, ResolutionCodeRN = ?, Transmitted = 'n' WHERE [Work Order Id] = ? AND [Equipment Id] = ?", new String[]{wp, workCodeRN, causeCodeRN, resolutionCodeRN, currentWOId, currentEquipId});
           boolean configRecordRefTracking = false;
           try {
			   configRecordRefTracking = TechAnywhereDroid.configs.getBoolean("configRecordRefTracking");
           } catch (JSONException e) {e.printStackTrace();}
           if (configRecordRefTracking) {
        	   if (TechAnywhereDroid.TechnicianId == null) {
        		   TechAnywhereDroid.setTechId(this);
        	   }

        	   // With configRecordRefTracking on, each save adds a wo_break_list row: the tech Id,
        	   // a blank, today's yyyy-MM-dd, the current HH:mm as both times, a "No rt:
        	   // WO/equipment" label, 'n', and a yyMMddHHmmssS timestamp.
        	   Calendar c = Calendar.getInstance();
        	   SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        	   SimpleDateFormat tf = new SimpleDateFormat("HH:mm");
        	   String jobId = "No rt: " + currentWOId + "/" + currentEquipId;
        	   String[] params = new String[7];
        	   params[0] = TechAnywhereDroid.TechnicianId;
        	   params[1] = "";
        	   params[2] = df.format(c.getTime());
        	   params[3] = tf.format(c.getTime());
        	   params[4] = tf.format(c.getTime());
        	   params[5] = jobId;
        	   params[6] = new SimpleDateFormat("yyMMddHHmmssS").format(c.getTime());
        	   TechAnywhereDroid.getDatabase(this).execSQL("INSERT INTO wo_break_list VALUES (?, ?, ?, ?, ?, ?, 'n', ?)", params);
           }
       } catch (Exception e) {
    	   // Any exception reports the failure and leaves the activity open so the text is not
    	   // lost.
    	   Toast.makeText(this, R.string.WorkPerformedFailedToSave, Toast.LENGTH_SHORT).show();
    	   hasClicked = false;
    	   return;
       }
       // doFinish is false on the XOi path, which saves without leaving the screen.
       Toast.makeText(this, R.string.savedSuccessfully, Toast.LENGTH_SHORT).show();
       hasClicked = false;
       if (doFinish) {
    	   finish();
       }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A home result from a child screen is passed up and this screen closes too; all other
		// results are ignored.
		if (resultCode == TechAnywhereDroid.homeResult) {
			setResult(TechAnywhereDroid.homeResult);
			finish();
		}
	}
}
