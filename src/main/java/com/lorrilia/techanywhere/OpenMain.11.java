/*
 * Handles the end-of-visit timestamping steps for the open work order. One path moves unsent labor
 * onto an equipment item the user picks and writes one auto labor entry per day in the hours
 * arrays. The other path asks whether the tech is checking out for the day; if going home, it
 * works out the route distance on a background thread and saves a reimbursable for miles beyond
 * the configured unpaid allowance. The currentWO fields, the hours arrays and optionSelected are
 * shared between these paths. Dialogs are always posted to the UI thread because some callers run
 * on worker threads.
 */
package com.lorrilia.techanywhere;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.provider.Settings;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.lorrilia.adapters.GpsLocation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import org.json.JSONException;

public class OpenMain extends BaseListActivity {

	/**
	 * currentWOId keys nearly every query here; with currentWODateScheduled it picks the wo_list
	 * row whose address is routed, and currentWOTechRn is passed on to the saved reimbursable.
	 */
	private String currentWOId, currentWODateScheduled, currentWOTechRn, currentStatus;
	/**
	 * Parallel arrays indexed by day offset from the start date; billableHours must be at least as
	 * long as hours or the labor loop throws.
	 */
	private BigDecimal[] hours, billableHours;
	/**
	 * Set by the first going-home or hotel choice so that a repeated click cannot start a second
	 * calculation or status change; the labor divider OK path clears it before showing the next
	 * work order dialog.
	 */
	private boolean optionSelected = false;
	/**
	 * Records the checkout answer: 0 for going home, 2 for not checking out.
	 */
	private int whichDocumentTimestampingChange;
	private AlertDialog alertDialog;
	/**
	 * Read as a "latitude,longitude" string by calculateTravelTimeHome; an empty string means no
	 * stored coordinates.
	 */
	private GpsLocation gMapsURL;
	
	//This method displays a dialog that warns the user that GPS is not turned on and gives them the ability to enable it.
	private void showGPSDisabledMessage() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIconAttribute(android.R.attr.alertDialogIcon);
		builder.setTitle("Warning");
		builder.setMessage("GPS is disabled.  Your status change message will NOT contain the location.  Would you like to enable it in your settings now?");

		builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivityForResult(settingsIntent, 2);
			}
		});

		// A null listener just dismisses the dialog and leaves GPS off.
		builder.setNegativeButton("NO", null);

		// Not cancelable, so the user must answer YES or NO.
		builder.setCancelable(false);

		AlertDialog alert = builder.create();

		alert.show();
	}
	
	//This function moves the unsent labor to the selected equipment and creates one auto labor entry
	//per entry in the hours array, which are inserted through the createAutoLaborEntry function.
	private boolean createOnsiteLabor(Spinner spinner, Date origStartDate, Date origEndDate) {
		// The spinner holds equipment ids, because the adapter is filled from column 0 of
		// getEquipmentForLaborDividerDialog.
		String equip = (String) spinner.getSelectedItem();
		
		//Set equipment to selected ID.
		TechAnywhereDroid.getDatabase(OpenMain.this).execSQL("UPDATE wo_labor_list SET [Equipment Id] = ? " +
				"WHERE [Work Order Id] = ? " +
				"AND Transmitted = 'n'",		
		new String[]{equip, currentWOId});
		
		//Find the latest onsite status change for this work order.
		Cursor c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT MAX(CAST(RN AS INTEGER)) FROM wo_status_change_list WHERE Status = ? AND [Work Order Id] = ?", 
				new String[]{"onsite", currentWOId});
		
		// MAX always returns one row in SQLite, so if no onsite change exists the value read is
		// null rather than this "-1".
		String statusNo = "-1";
		
		if(c.moveToFirst()) {
			statusNo = c.getString(0);
		}
		
		c.close();
		
		// Stays true only if every entry saves; a failed day does not stop the later days from
		// being written.
		boolean result = true;
		
		//Each record is dated one day after the previous one, starting from the start date.
		for(int i = 0; i < hours.length; i++) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(origStartDate);
			
			// Calendar is lenient by default, so the last day of a month plus one rolls into the
			// first day of the next month.
			cal.set(Calendar.DATE, cal.get(Calendar.DATE) + i);
			
			// Each BigDecimal is turned into a double through its string form, so 1.50 becomes
			// 1.5. The entry is typed onsite, tied to the chosen equipment and the latest onsite
			// status change, and dated start date plus i days.
			if(!createAutoLaborEntry(Double.parseDouble(hours[i].toString()), Double.parseDouble(billableHours[i].toString()), "onsite", null, equip, -1, cal, origStartDate, origEndDate, statusNo)) {
				result = false;
			}
		}
		
		return result;
	}
	
	//This function returns a list of all equipment that is currently specified.
	private ArrayList<String> getEquipmentForLaborDividerDialog() {		
		// Only equipment marked specified and not inactive is listed, sorted by id ignoring case;
		// only the id column is kept.
		ArrayList<String> equipmentList = new ArrayList<String>();
		
		Cursor d = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT [Equipment Id] as [Equip/Service Id], " +
				"[Equipment Name] as Name, " +
				"UnderContract AS [Under Contract], " +
				"WarrantyEnd AS [Warranty End], " +
				"RN " +
				"FROM wo_equipment_list WHERE [Work Order Id] = ? " +
				"AND lower(specified) = 'y' " +
				"AND lower(inactive) = 'n' " +
				"ORDER BY lower([Equipment Id])", 
		new String[]{this.currentWOId});
				
		if(d.moveToFirst()) {
			while(!d.isAfterLast()) {
				equipmentList.add(d.getString(0));
				d.moveToNext();
			}
		}
		
		d.close();
		
		return equipmentList;
	}
	
	/**
	 * Shows a spinner of equipment ids. On OK the labor is moved, and completeTimestampingProcess
	 * chooses between finishing the clock stop and offering the next work order.
	 */
	private void buildLaborDividerDialog(final boolean completeTimestampingProcess, final String workDate, final String timeScheduled, 
											final String subContractor, final String descrip, final boolean isWarranty, 
											final boolean billableType, final Date startDate, final Date endDate,
											final ArrayList<String> equipmentList) {
		try {
			TechAnywhereDroid.logMessage("timestamping.txt", "Building labor divider dialog.");
			
			// The try only covers posting the runnable; an exception thrown later inside it on the
			// UI thread is not caught here.
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(OpenMain.this, android.R.layout.simple_spinner_item);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					
					for(int i = 0; i < equipmentList.size(); i++) {
						adapter.add(equipmentList.get(i));
					}
					
					ScrollView rl = (ScrollView)View.inflate(OpenMain.this, R.layout.labor_equip_selector, null);
					final Spinner equipmentSpinner = (Spinner)rl.findViewById(R.id.equipSpinner);
					equipmentSpinner.setAdapter(adapter);
					
					AlertDialog.Builder laborDividerBuilder = new AlertDialog.Builder(OpenMain.this);
					laborDividerBuilder.setTitle("Labor Division For Equipment");
					laborDividerBuilder.setView(rl);
					
					laborDividerBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog,int id) {
					    	//Move all labor selected equipment.
					    	TechAnywhereDroid.logMessage("timestamping.txt", "Multiple equipment: moving all equipment to " + equipmentSpinner.getSelectedItem() + ".");
					    	boolean result = createOnsiteLabor(equipmentSpinner, startDate, endDate);
					    								
							// If createOnsiteLabor returned false, neither branch runs and the
							// dialog simply closes.
							if(completeTimestampingProcess && result) {
								finishStoppingClock(
										TechAnywhereDroid.getDatabase(OpenMain.this), 
										null,
										workDate,
										timeScheduled,
										subContractor,
										descrip,
										isWarranty,
										billableType,
										false,
										true,
										false);
							} else if(!completeTimestampingProcess && result) {
								optionSelected = false;
								buildNextWorkOrderConfirmationDialog();
							}
					    }
					});
					
					laborDividerBuilder.setCancelable(false);
					alertDialog = laborDividerBuilder.create();
					alertDialog.show();
					alertDialog.setCancelable(false);
				}
			});
		} catch(final Exception e) {
			TechAnywhereDroid.logMessage("timestamping.txt", "An error occurred while building labor divider dialog: " + e.toString());
			
			e.printStackTrace();
			
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder alert = new AlertDialog.Builder(OpenMain.this);
					alert.setIconAttribute(android.R.attr.alertDialogIcon);
					alert.setTitle("Error").setMessage("An error occurred while attempting to build labor divider dialog. Please contact technical support with this error.").setNeutralButton("OK", null).setCancelable(false).show();
				}
			});
		}
	}
	
	/**
	 * With toTech and fromTech both true, the route starts at the tech's home from tech_info_list;
	 * otherwise it starts at the coordinates stored in gMapsURL. A failed config read leaves
	 * unpaid miles at 0.
	 */
	private void calculateTravelTimeHome(boolean toTech, boolean fromTech, String statusChangeNo) {
		double configUnpaidMiles = 0;
		
		try {
			configUnpaidMiles = TechAnywhereDroid.configs.getDouble("configUnpaidMilesFromToHome");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Cursor c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT Street, City, State, Zip FROM wo_list WHERE [Work Order Id] = ? AND [Date Scheduled] = ?", new String[]{currentWOId, currentWODateScheduled});

		String woAddr = "";
		
		if(c.moveToFirst()) {
			// Builds a geocodable address as "Street, City State Zip"; it stays empty if the work
			// order row is not found.
			woAddr = c.getString(0) + ", " + c.getString(1) + " " + c.getString(2) + " " + c.getString(3);
		}
		
		String techGPS = "";
		
		// Integer.MIN_VALUE serves as the marker for "no coordinates" and is checked again before
		// a Location is built.
		double techLatitude = Integer.MIN_VALUE;
		double techLongitude = Integer.MIN_VALUE;
		
		//If going to the technicians home address then use those coordinates.
		if(toTech == true && fromTech == true) {
			c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT * FROM tech_info_list WHERE tech_id = ?", new String[]{TechAnywhereDroid.TechnicianId});
			
			if(c.moveToFirst()) {
				// Column 13 of tech_info_list holds the home location text later geocoded by
				// GpsService.getLocationInfo.
				techGPS = c.getString(13);
			}
		} else {
			//Otherwise use the stored GPS coordinates, if any.
			if(!gMapsURL.getgMapsURL().equals("")) {
				// Expects exactly "latitude,longitude"; for "41.5,-81.7" this gives 41.5 and
				// -81.7.
				String[] gps = gMapsURL.getgMapsURL().split(",");
				
				techLatitude = Double.parseDouble(gps[0]);
				techLongitude = Double.parseDouble(gps[1]);
			}
		}		
		
		c.close();
		
		Location tech = null;
		
		double distance = -1;
		
		if(toTech == true && fromTech == true) {
			tech = GpsService.getLocationInfo(this, techGPS);
		} else {
			if(!(techLatitude == Integer.MIN_VALUE || techLongitude == Integer.MIN_VALUE)) {
				tech = new Location("");
				tech.setLatitude(techLatitude);
				tech.setLongitude(techLongitude);
			}
		}
		
		Location wo = GpsService.getLocationInfo(this, woAddr);
		
		//Calculate the route distance.
		if(tech != null && wo != null) {
			distance = GpsService.getRouteDistance(this, tech, wo);
		} else {
			// Only one message is shown: a failed work location takes precedence, then a failed
			// home lookup, else missing GPS.
			if(wo == null) {			
				//Notify user that there is no route.
				this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						noRouteDueToWorkLocation(OpenMain.this);
					}
				});
			} else if(toTech == true && fromTech == true) {
				this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						noRouteDueToTechHome(OpenMain.this);
					}
				});
			} else {
				this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						noRouteDueToNoGps(OpenMain.this);
					}
				});
			}
		}
		
		//Create a new reimbursable record.
		//Determine the difference between the distance and unpaid miles.
		if(distance > 0) {
			if(distance > configUnpaidMiles) {
				// For example, a 25-mile route with 10 unpaid miles saves a 15-mile reimbursable.
				final double savedDistance = distance - configUnpaidMiles;
				
				TechAnywhereDroid.logMessage("timestamping.txt", "About to save reimbursable.");
				TechAnywhereDroid.logMessage("timestamping.txt", "Unpaid miles: " + configUnpaidMiles + ".");
				TechAnywhereDroid.logMessage("timestamping.txt", "Total miles: " + distance + ".");
				TechAnywhereDroid.logMessage("timestamping.txt", "Difference: " + savedDistance + ".");
							
				saveMiscReimbursable(currentWOId, savedDistance, this, statusChangeNo, currentWOTechRn);
			} else {
				TechAnywhereDroid.logMessage("timestamping.txt", "No reimbursable created becuase the calculated distance [" + distance + " ] is less than the unpaid miles [" + configUnpaidMiles + "].");
				// AutoLabor 0 records that no reimbursable was created for this status change,
				// replacing the -1 set when going home was chosen.
				TechAnywhereDroid.getDatabase(this).execSQL("UPDATE wo_status_change_list SET AutoLabor = ?, AutoLaborSent = 'n' WHERE RN = ?", new String[]{"0", statusChangeNo});
			}
		}
	}
	
	/**
	 * Returns true when any other work order is not completed, cancelled or rescheduled; only the
	 * row count is used.
	 */
	private boolean doesDatabaseContainPossibleNextWorkOrder() {
		boolean result = false;
		
		//Look in the database for work orders with statuses other than those listed in the query.
		Cursor c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT [Work Order Id], [Work Code], WorkOrderName, [Site Name], [Date Scheduled], [Time Scheduled], Street || ' ' || City || ', ' || State || ' ' || Zip, Status || ' / ' || ServerStatus FROM wo_list WHERE [Work Order Id] != ? AND LOWER(Status) NOT IN ('completed', 'cancelled', 'rescheduled')", new String[]{this.currentWOId});
		
		if(c.getCount() > 0) {
			result = true;
		}
		
		return result;
	}
	
	private void performNoNextWorkOrderSelectedAction() {
		// The -1 default means auto travel is off, so a missing config key skips the checkout
		// question entirely.
		double configAutoTravelMiles = -1;
		
		try {
			configAutoTravelMiles = TechAnywhereDroid.configs.getDouble("configAutoTravelMiles");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if(configAutoTravelMiles != -1) {
			TechAnywhereDroid.logMessage("timestamping.txt", "Asking user if they are checking out for the day.");
			
			new AlertDialog.Builder(OpenMain.this).setTitle("Please Confirm").setMessage("Are you checking out for the day?").setPositiveButton("Yes, going home.", new DialogInterface.OnClickListener() {									
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					whichDocumentTimestampingChange = 0;
					
					TechAnywhereDroid.logMessage("timestamping.txt", "User selected going home for the day.");
					
					//Append a note to the database to note that the tech selected to calculate travel miles back to home.
					TechAnywhereDroid.getDatabase(OpenMain.this).execSQL("UPDATE wo_status_change_list SET Description = Description || CASE WHEN Description != '' THEN '\n' ELSE '' END || ?, AutoLaborSent = 'n' WHERE RN = (SELECT MAX(CAST(RN AS INTEGER)) FROM wo_status_change_list)", new String[]{"Selected checking OUT for the day [Going Home] (Status Change)"});
					// Both updates target the newest status change across all work orders, which
					// is assumed to be the one just made.
					TechAnywhereDroid.getDatabase(OpenMain.this).execSQL("UPDATE wo_status_change_list SET AutoLabor = ?, AutoLaborSent = 'n' WHERE RN = (SELECT MAX(CAST(RN AS INTEGER)) FROM wo_status_change_list)", new String[]{"-1"});							

					// Reads back that same newest RN so the reimbursable, or the AutoLabor reset,
					// attaches to it.
					Cursor c = TechAnywhereDroid.getDatabase(OpenMain.this).rawQuery("SELECT MAX(CAST(RN AS INTEGER)) FROM wo_status_change_list", null);

					String workOrderStatusChangeRn = "-1";

					if(c.moveToFirst()) {
						workOrderStatusChangeRn = c.getString(0);
					}

					c.close();

					//Calculate miles traveled back home.
					if(!optionSelected) {
						optionSelected = true;

						final String finalStatusChangeRN = workOrderStatusChangeRn;
						
						//Take in GPS coordinates, then go back home.
						final ProgressDialog dialog = ProgressDialog.show(OpenMain.this, "Please Wait", "Calculating travel distance to home...");
						
						// Geocoding and routing run off the UI thread; calculateTravelTimeHome
						// posts its own messages back with runOnUiThread.
						new Thread() {
							public void run() {
								try {
									calculateTravelTimeHome(true, true, finalStatusChangeRN);
								} catch(Exception e) {
									e.printStackTrace();
									
									OpenMain.this.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											AlertDialog.Builder alert = new AlertDialog.Builder(OpenMain.this);
											alert.setTitle("Error").setMessage("An error occurred while attempting to calculate travel distance to home.").setNeutralButton("OK", null).setCancelable(false).show();
										}
									});
								} finally {
									// Runs after both success and failure, so the progress dialog
									// is always closed.
									OpenMain.this.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											dialog.cancel();
										}
									});
								}
							}
						}.start();
					}
				}
			}).setNeutralButton("Yes, going to hotel, etc.", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					TechAnywhereDroid.logMessage("timestamping.txt", "User selected going elsewhere for the day.");
					
					//Take in GPS coordinates, then go from their location then back home.
					if(!optionSelected) {
						optionSelected = true;
						// The hotel path sets the status before changing to end day travel instead
						// of calculating a route home.
						currentStatus = "end day travel";
						changeStatusToEndDayTraveling(true);
					}
				}
			}).setNegativeButton("NO", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Going home sets 0 and not checking out sets 2; the hotel choice leaves the
					// previous value in place.
					whichDocumentTimestampingChange = 2;
					
					TechAnywhereDroid.logMessage("timestamping.txt", "User selected 'no' for checking out for day dialog [nothing happens].");
					
					//Append a note to the database that the tech selected they are NOT checking out for the day.
					TechAnywhereDroid.getDatabase(OpenMain.this).execSQL("UPDATE wo_status_change_list SET Description = Description || CASE WHEN Description != '' THEN '\n' ELSE '' END || ?, AutoLaborSent = 'n' WHERE RN = (SELECT MAX(CAST(RN AS INTEGER)) FROM wo_status_change_list)", new String[]{"Selected NOT checking OUT for the day (Status Change)"});
				}
			}).setCancelable(false).show();
		}
	}
}
