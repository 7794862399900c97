/*
 * Stops the clock on the current work order and moves another work order (newWoId) to onsite or
 * travel, depending on whether the two share a SiteId. Each status change is written to wo_list
 * and logged as a row in wo_status_change_list, whose RN is numbered in the same INSERT. When the
 * technician travels with automatic receipts on, the route distance becomes a reimbursable line
 * and a travel labor entry, both linked back to the travel status row through its AutoLabor
 * column. The current work order's key fields, the date, time and zone strings, and the spinner
 * adapter are shared across these methods. Hours are split at midnight and then rounded to
 * configured steps, separately for billable and non-billable time.
 */
package com.lorrilia.techanywhere;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.lorrilia.adapters.GpsLocation;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import org.json.JSONException;

public class OpenMain extends BaseListActivity {
	/**
	 * Gets "end day travel" appended by changeStatusToEndDayTraveling, which then selects that
	 * last item.
	 */
	public ArrayAdapter<String> adapterForSpinner;
	/**
	 * Picks whether the page count comes from pagesCOD or pages; finishStoppingClock unboxes it,
	 * so it must be set before that call.
	 */
	private Boolean currentWOCOD;
	/**
	 * The date, id and time fields of the current work order together form the WHERE key used when
	 * its status is updated.
	 */
	private String currentWODateScheduled;
	private String currentWOId;
	private String currentWOTechRn;
	private String currentWOTimeScheduled;
	/**
	 * date and time are joined with a space into the DateTimeChanged value of the status change
	 * row.
	 */
	public String date;
	private String dst;
	/**
	 * getgMapsURL() is read as "latitude,longitude"; an empty string leaves both coordinates
	 * blank.
	 */
	private GpsLocation gMapsURL;
	public String time;
	private String timeZone;
	private String timeZoneName;
	/**
	 * Filled from wo_list on first use in changeStatusToEndDayTraveling when it is null or blank.
	 */
	public String woTechRN;
	/**
	 * Only the length is used here: length minus one is the page number given to
	 * startMissingRequirementActivity.
	 */
	private final Class<?>[] pages;
	private final Class<?>[] pagesCOD;

	/**
	 * Changes the status of the given work order to onsite or travel, depending
	 * on whether its site matches the site of the current work order, and
	 * records the status change. When travelling with automatic receipts, a
	 * reimbursable and a labor entry are created from the route distance.
	 * 
	 * @param routeOrigin
	 *            Latitude of the starting point
	 * @param routeDestination
	 *            Longitude of the starting point
	 */
	private void finishStoppingClock(SQLiteDatabase db1, String newWoId, String newWoDate, String newWoTime, String routeOrigin, String routeDestination, boolean firstTravel, boolean woInList, boolean travelElsewhereDay, boolean neverDoEquipmentCheck, boolean skipMissingRequirements) {
		
		// When the equipment check is skipped this starts true, so it cannot block the
		// missing-requirements step at the end.
		boolean specifiedPieceOfEquipment = neverDoEquipmentCheck;
		
		if (!neverDoEquipmentCheck) {		
			Cursor workOrderEquipmentList = db1.rawQuery("SELECT COUNT(*) FROM wo_equipment_list WHERE [Work Order Id] = ? AND lower(specified) = 'y' AND lower(inactive) = 'n'", new String[]{currentWOId});
			
			/*
			 * Only a single specified piece of equipment counts
			 */
			if (workOrderEquipmentList.moveToFirst()) {
				// The count must be exactly 1; zero or several specified active pieces both give
				// false.
				specifiedPieceOfEquipment = workOrderEquipmentList.getInt(0) == 1;
			}
			workOrderEquipmentList.close();
		}
		
		int pageNumber;
		
		// The page is the last index of whichever page array matches currentWOCOD, e.g. 5 pages
		// give page 4.
		if (currentWOCOD) {
			pageNumber = pagesCOD.length - 1;
		} else {
			pageNumber = pages.length - 1;
		}
		String previousStatus = "";
		String currentWOStatus = "onsite";
		String[] normalParams = null;
		String woRN = "";
		String siteOfWO = "";
		String siteOfPrevious = "";
		// Written to the AutoLabor column: "-1" by default, "n/a" when staying at the same site.
		String autoLaborNumber = "-1";
		Location glocation = null;
		// -1 marks that no distance was measured; gotDistance records whether one was.
		double distance = -1;
		boolean gotDistance = false;

		if (newWoId != null) {

			// Reused later for the address lookup, so the address comes from the row with the same
			// id and date.
			normalParams = new String[] { newWoId, newWoDate };
	
			// If no row matches, previousStatus and woRN stay "" and are stored that way.
			Cursor rs = db1.rawQuery("SELECT Status, WOTechRn FROM wo_list WHERE [Work Order Id] = ? AND [Date Scheduled] = ?", normalParams);
			if (rs.moveToFirst()) {
				previousStatus = rs.getString(0);
				woRN = rs.getString(1);
			}
	
			// now, find out if this is a new site that is being arrived at
			String[] workOrderIdParam = { newWoId };
			// Looked up by id alone, so the first matching row's SiteId is used whatever its date.
			rs = db1.rawQuery("SELECT SiteId FROM wo_list WHERE [Work Order Id] = ?", workOrderIdParam);
			if (rs.moveToFirst()) {
				siteOfPrevious = rs.getString(0);
			}
	
			workOrderIdParam[0] = currentWOId;
			rs = db1.rawQuery("SELECT SiteId FROM wo_list WHERE [Work Order Id] = ?", workOrderIdParam);
			if (rs.moveToFirst()) {
				siteOfWO = rs.getString(0);
			}
			
			// If both lookups find nothing, both sites are "" and count as equal, giving onsite.
			if (siteOfPrevious.equals(siteOfWO)) {
				currentWOStatus = "onsite";
				autoLaborNumber = "n/a";
			} else {
				// they're going to a new location
				currentWOStatus = "travel";
			}
			
			TechAnywhereDroid.logMessage("timestamping.txt", "Changing work order " + newWoId + " to status of " + currentWOStatus + ".");
	
			// Values follow the INSERT's placeholders in order; RN is not among them because the
			// SELECT computes it.
			String[] args = new String[] { newWoId, TechAnywhereDroid.TechnicianId, newWoDate, previousStatus, currentWOStatus, "n", date + " " + time, woRN, routeOrigin, routeDestination, "n", timeZone, dst, timeZoneName, "", autoLaborNumber, "y" };
			
			db1.execSQL("UPDATE wo_list SET Status = ? WHERE [Work Order Id] = ? AND [Date Scheduled] = ? AND [Time Scheduled] = ?", new String[]{currentWOStatus, newWoId, newWoDate, newWoTime});
			// RN is one more than the highest numeric RN in the table, or 1 when the table is
			// empty; e.g. a highest RN of 41 gives 42.
			db1.execSQL("INSERT INTO wo_status_change_list ([Work Order Id], [Technician Id], [Date Scheduled], [Old Status], Status, Transmitted, DateTimeChanged, WOTechRn, RN, Latitude, Longitude, TechOverriden, TimeZone, DST, TimeZoneName, Description, AutoLabor, AutoLaborSent) SELECT ?,?,?,?,?,?,?,?,CASE WHEN MAX(RN) IS NULL THEN 1 ELSE MAX(CAST(RN AS INTEGER))+1 END,?,?,?,?,?,?,?,?,? FROM wo_status_change_list", args);
	
			Cursor configsCur = db1.rawQuery("SELECT * FROM tech_info_list WHERE tech_id = ?", new String[] { TechAnywhereDroid.TechnicianId });
			if (configsCur.moveToFirst()) {
				if (currentWOStatus.equals("travel")) {
					// Column 11 of the technician's config row switches automatic receipts on when
					// it equals "y" in any case.
					boolean autoGenerateReceipts = configsCur.getString(11).toLowerCase(Locale.getDefault()).equals("y");
					if (autoGenerateReceipts) {
	
						String destinationAddress = "";
						// get this work order's address
						rs = db1.rawQuery("SELECT Street, City, State, Zip FROM wo_list WHERE [Work Order Id] = ? AND [Date Scheduled] = ?", normalParams);
						if (rs.moveToFirst()) {
							// Builds "Street,City,State Zip" as the text that GpsService resolves
							// to a location.
							destinationAddress = rs.getString(0) + "," + rs.getString(1) + "," + rs.getString(2) + " " + rs.getString(3);
	
						}
						
						/*
						 * The starting coordinates may be "", so the distance is
						 * only calculated when both are present
						 */
						
						glocation = GpsService.getLocationInfo(OpenMain.this, destinationAddress);
						// The distance needs a resolved address and both start coordinates; a
						// blank coordinate skips straight past these branches.
						if (glocation != null && !routeDestination.equals("") && !routeOrigin.equals("")) {
							Location destinationLoc = new Location("");
							// routeOrigin is parsed as the latitude and routeDestination as the
							// longitude of the starting point, which is passed first to
							// getRouteDistance.
							destinationLoc.setLatitude(Double.parseDouble(routeOrigin));
							destinationLoc.setLongitude(Double.parseDouble(routeDestination));
	
							gotDistance = true;
	
							distance = GpsService.getRouteDistance(OpenMain.this, destinationLoc, glocation);
	
						} else if (glocation == null) {
							// The address is copied into a final local so the UI-thread Runnable
							// can read it.
							final String destinationAddressFinal = destinationAddress;
							
							// so the work order's address could not be located
							runOnUiThread(new Runnable() {
								public void run() {
									double autoRecieptMiles;
									
									try {
										// A missing configAutoTravelMiles key is treated as -1.
										autoRecieptMiles = TechAnywhereDroid.configs.getDouble("configAutoTravelMiles");
									} catch (JSONException e1) {
										autoRecieptMiles = -1;
										e1.printStackTrace();
									}
									
									DialogInterface.OnClickListener okListener = null;
									// The dialog's OK only continues to the missing-requirement
									// page when the work order is in the list; otherwise the
									// listener stays null.
									if (woInList) {
										okListener = new DialogInterface.OnClickListener() {
									        public void onClick(DialogInterface dialog, int which) {
									        	startMissingRequirementActivity(OpenMain.this, pageNumber);
									        }
									     };
									}
			
									 // A -1 setting shows the dialog that lets the technician
									 // continue; any other value shows the dialog with no listener
									 // passed.
									 if (autoRecieptMiles == -1) {
										 // so auto-generation disabled
										 noRouteDueToWorkLocationButContinue(OpenMain.this, destinationAddressFinal, okListener);
									 } else {
										 noRouteDueToWorkLocation(OpenMain.this);
									 }
								}
							});
							
						} else {
							// no gps active
							runOnUiThread(new Runnable() {
								public void run() {
									noRouteDueToNoGps(OpenMain.this);
								}
							});
							
						}
						rs.close();
						
						if (gotDistance) {
							// Takes the highest RN among this work order's travel rows, which is
							// the row just inserted above, so the reimbursable can be linked to
							// it.
							Cursor maxRN = db1.rawQuery("SELECT MAX(CAST(RN AS INTEGER)) FROM wo_status_change_list WHERE Status = ? AND [Work Order Id] = ?", new String[]{"travel", newWoId});
	
							String lastInsertedStatusChangeRN = "-1";
	
							if (maxRN.moveToFirst()) {
								lastInsertedStatusChangeRN = maxRN.getString(0);
							}
							
							maxRN.close();
	
							// gotDistance now holds the outcome of saving the reimbursable, so a
							// failed save counts as no distance below.
							gotDistance = saveMiscReimbursable(newWoId, distance, this, lastInsertedStatusChangeRN, currentWOTechRn);
							createLaborEntryFromDistance(newWoId, distance, lastInsertedStatusChangeRN);
						}
						
						// Setting firstTravel here is what keeps the missing-requirement page from
						// opening when receipts could not be made.
						if (!firstTravel && !gotDistance) {
							// so auto-receipts couldn't be generated
							firstTravel = true;
						}
	
					} // else does not auto-generate receipts when starting
						// travel
				}
			}
			
			configsCur.close();
		}
		
		if (travelElsewhereDay) {
			changeStatusToEndDayTraveling(true);
		}
		
		// The missing-requirement page opens only after a non-first travel, for a listed work
		// order that passed the equipment check, when not told to skip.
		if (!firstTravel && woInList && specifiedPieceOfEquipment && !skipMissingRequirements) {
			startMissingRequirementActivity(OpenMain.this, pageNumber);
		}
	}

	private void createLaborEntryFromDistance(String newWoId, double distance, String lastInsertedStatusChangeRN) {
		double autoLaborMiles;
		
		try {
			autoLaborMiles = TechAnywhereDroid.configs.getDouble("configAutoTravelMiles");
		} catch (JSONException e1) {
			autoLaborMiles = -1;
			e1.printStackTrace();
		}
		
		// -1 stands for a missing configAutoTravelMiles key; only a present value creates the
		// labor entry.
		if (autoLaborMiles != -1) {
			// see what that means for a new labor entry
			createAutoLaborEntry(0, 0, "travel", newWoId, null, distance, Calendar.getInstance(), null, null, lastInsertedStatusChangeRN);
		}
	}

	private void changeStatusToEndDayTraveling(boolean changeSpinner) {		
		// The status is set before the history row is written; the row's old status is taken from
		// the spinner instead of from this table.
		TechAnywhereDroid.getDatabase(this).execSQL("UPDATE wo_list SET Status = ? WHERE [Work Order Id] = ? AND [Date Scheduled] = ? AND [Time Scheduled] = ?", new String[]{"end day travel", currentWOId, currentWODateScheduled, currentWOTimeScheduled});
		
		if ((woTechRN == null) || woTechRN.trim().equals("")) {
			Cursor rs = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT Status, WOTechRn FROM wo_list WHERE [Work Order Id] = ? AND [Date Scheduled] = ?", new String[] { currentWOId, currentWODateScheduled });
			if (rs.moveToFirst()) {
				woTechRN = rs.getString(1);
			}
			rs.close();
		}
		
		String latitude = "";
		String longitude = "";

		// The value is split on a comma, so index 0 becomes the latitude and index 1 the
		// longitude.
		if (!gMapsURL.getgMapsURL().equals("")) {
			String[] coordinates = gMapsURL.getgMapsURL().split(",");
			latitude = coordinates[0];
			longitude = coordinates[1];
		}

		Calendar cal = Calendar.getInstance();
		// These locals hide the date and time fields, so this row is stamped with the current
		// moment rather than the shared values.
		String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(cal.getTime());
		String time = new SimpleDateFormat("HH:mm:ss:SSS", Locale.getDefault()).format(cal.getTime());
		// offsets in hours, from whole seconds
		String timeZone = String.valueOf(new BigDecimal((double) (cal.get(Calendar.ZONE_OFFSET) / 1000) / 60.0 / 60.0).setScale(2, BigDecimal.ROUND_HALF_UP));
		// Same conversion as the zone offset, e.g. a 3600000 ms daylight offset gives "1.00".
		String dst = String.valueOf(new BigDecimal((double) (cal.get(Calendar.DST_OFFSET) / 1000) / 60.0 / 60.0).setScale(2, BigDecimal.ROUND_HALF_UP));
		String timeZoneName = cal.getTimeZone().getID();
		String description = "";

		// Only the description text depends on changeSpinner; the spinner is updated either way.
		if (changeSpinner) {
			description = "Selected checking OUT for the day [Going Elsewhere] " + "(Status Change)";
		} else {
			description = "Selected checking OUT for the day [Going Elsewhere] " + "(Generate Receipt)";
		}

		Spinner spinText = (Spinner) findViewById(R.id.statusSpinner);
		// The spinner's selected status, trimmed, becomes Old Status; it is read before "end day
		// travel" is added.
		String oldStatus = (String) spinText.getSelectedItem();
		
		// Unlike the rows written by finishStoppingClock, this one has Transmitted "y", the given
		// description and AutoLabor "-1".
		TechAnywhereDroid.getDatabase(this).execSQL("INSERT INTO wo_status_change_list ([Work Order Id], [Technician Id], [Date Scheduled], [Old Status], Status, Transmitted, DateTimeChanged, WOTechRn, RN, Latitude, Longitude, TechOverriden, TimeZone, DST, TimeZoneName, Description, AutoLabor, AutoLaborSent) SELECT ?,?,?,?,?,?,?,?,CASE WHEN MAX(RN) IS NULL THEN 1 ELSE MAX(CAST(RN AS INTEGER))+1 END,?,?,?,?,?,?,?,?,? FROM wo_status_change_list", new String[]{currentWOId, TechAnywhereDroid.TechnicianId, currentWODateScheduled, oldStatus.trim(), "end day travel", "y", date + " " + time, woTechRN, latitude, longitude, "n", timeZone, dst, timeZoneName, description, "-1", "y"});
		
		/*
		 * Add any new statuses... but if they are traveling properly, then
		 * there is no sequence... they can simply go to another
		 * appointment, or they can go back
		 */

		adapterForSpinner.add("end day travel");

		// Selects the item just added, which is always last.
		spinText.setSelection(adapterForSpinner.getCount() - 1);
	}

	/**
	 * Saves a reimbursable travel entry for the given distance against the
	 * first specified piece of equipment of the work order.
	 * 
	 * @return false if the entry could not be created because of missing
	 *         configuration or data, true otherwise
	 */
	public static boolean saveMiscReimbursable(String woId, double distance, Activity activity, String lastInsertedStatusChangeRN, String woTechRn) {
		// A missing key counts as editable, which writes "n" in the entry's inverted flag below.
		boolean autoEntriesEditable;
		
		try {
			autoEntriesEditable = TechAnywhereDroid.configs.getBoolean("configAutoEntriesEditable");
		} catch (JSONException e1) {
			e1.printStackTrace();
			autoEntriesEditable = true;
		}
		
		String otherRateId;
		
		try {
			otherRateId = TechAnywhereDroid.configs.getString("configOtherRateIdForReimbursableTravel");
		} catch (JSONException e1) {
			e1.printStackTrace();
			return false;
		}
		
		// A blank rate id means no reimbursable is wanted, so it returns true, which the caller
		// treats as success.
		if (otherRateId.trim().equals("")) {
			TechAnywhereDroid.logMessage("timestamping.txt", "Other rate id is blank - no reimbursable should be created.");
			return true;
		}
		
		String[] queryParam = { otherRateId };
		Cursor otherRate = TechAnywhereDroid.getDatabase(activity).rawQuery("SELECT [Other Rate Description], [Unit Price], [Unit Cost] FROM static_other_rate_list WHERE [Other Rate Id] = ?", queryParam);
		if (otherRate.moveToFirst()) {
			String otherRateDescription = otherRate.getString(0);
			String unitCost = otherRate.getString(2);
			
			queryParam[0] = woId;
			// Gives 'N' when the work order is not taxable, otherwise the tax group's TaxOther; ""
			// if the join finds no row.
			Cursor taxCursor = TechAnywhereDroid.getDatabase(activity).rawQuery("SELECT CASE WHEN wo_list.Taxable = 'N' THEN 'N' ELSE TaxOther END FROM static_tax_group_list, wo_list WHERE static_tax_group_list.TaxGroupRn = wo_list.TaxGroupRn AND wo_list.[Work Order Id] = ?", queryParam);
			String taxable = taxCursor.moveToFirst() ? taxCursor.getString(0) : "";
			
			// The first specified, active piece by lower-cased Equipment Id gets the entry.
			Cursor equipmentCursor = TechAnywhereDroid.getDatabase(activity).rawQuery("SELECT [Equipment Id] as [Equip/Service Id], [Equipment Name] as Name, UnderContract AS [Under Contract], WarrantyEnd AS [Warranty End], RN FROM wo_equipment_list WHERE [Work Order Id] = ? AND lower(specified) = 'y' AND lower(inactive) = 'n' ORDER BY lower([Equipment Id])", queryParam);
			if (equipmentCursor.moveToFirst()) {
				String equipmentId = equipmentCursor.getString(0);
				
				Calendar cal = Calendar.getInstance();
				String dateEntered = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(cal.getTime());
				
				// A distance of 0 or the -1 marker shows an error dialog, yet the method still
				// returns true below.
				if (distance > 0) {
					// A timestamp-based key that is both the entry's id and the AutoLabor link on
					// the status change row.
					String otherRn = new SimpleDateFormat("yyMMddHHmmssS", Locale.getDefault()).format(cal.getTime());
					// Rounds the distance half-up to three places, e.g. 12.34567 becomes "12.346".
					String quantity = new BigDecimal(distance).setScale(3, BigDecimal.ROUND_HALF_UP).toString();
					
					TechAnywhereDroid.logMessage("timestamping.txt", "Saving reimbursable for work order " + woId + " with distance of " + distance + ".");
					
					// Values are positional for buildInsertSQL; index 8 holds otherRn, which is
					// passed to updateRequirementTableWithInsertion.
					ArrayList<ArrayList<String>> entries = new ArrayList<ArrayList<String>>();
					ArrayList<String> entry = new ArrayList<String>();
					entry.add(quantity);
					entry.add(unitCost);
					entry.add(otherRateId);
					entry.add(otherRateDescription);
					entry.add(equipmentId);
					entry.add("");
					entry.add(woId);
					entry.add("n");
					entry.add(otherRn);
					entry.add(dateEntered);
					entry.add("0");
					entry.add("0");
					entry.add(taxable);
					entry.add("0");
					entry.add("0");
					entry.add("n");
					// Stored inverted: editable auto entries get "n", locked ones "y".
					entry.add(autoEntriesEditable ? "n" : "y");
					entry.add("");
					entry.add("n");
					entries.add(entry);
					
					// The link update and the insert commit together; on any exception the
					// transaction ends without being marked successful, so neither is kept.
					try {
						TechAnywhereDroid.getDatabase(activity).beginTransaction();
						
						// "-1" means no travel status row is known, so nothing is linked.
						if (!lastInsertedStatusChangeRN.equals("-1")) {
							// link the status change to this entry
							TechAnywhereDroid.getDatabase(activity).execSQL("UPDATE wo_status_change_list SET AutoLabor = ?, AutoLaborSent = 'n' WHERE RN = ?", new String[]{otherRn, lastInsertedStatusChangeRN});
						}
						
						String[] insertStatements = SQLiteConnection.buildInsertSQL("wo_other_list", entries);
						for (int i = 0; i < entries.size(); i++) {
							TechAnywhereDroid.updateRequirementTableWithInsertion(activity, woTechRn, entries.get(i).get(8), 2);
						}
						SQLiteConnection.execBatch(TechAnywhereDroid.getDatabase(activity), insertStatements);
						
						TechAnywhereDroid.getDatabase(activity).setTransactionSuccessful();
						TechAnywhereDroid.getDatabase(activity).endTransaction();
					} catch (Exception e) {
						TechAnywhereDroid.getDatabase(activity).endTransaction();
					}
				} else {
					TechAnywhereDroid.logMessage("timestamping.txt", "ERROR: no reimbursable could be created since distance could not be calculated.");
					
					activity.runOnUiThread(new Runnable() {
						public void run() {
							new AlertDialog.Builder(activity).setIconAttribute(android.R.attr.alertDialogIcon).setTitle("Error").setMessage("Distance could not be calcualted - no reimbursable entry created.").setNeutralButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							}).setCancelable(false).show();
						}
					});
				}
				
				equipmentCursor.close();
				// Reaching here means an equipment row exists, so the result is true even when no
				// entry was written.
				return true;
			}
			
			TechAnywhereDroid.logMessage("timestamping.txt", "ERROR: no equipment found for reimbursable line.");
			
			activity.runOnUiThread(new Runnable() {
				public void run() {
					new AlertDialog.Builder(activity).setIconAttribute(android.R.attr.alertDialogIcon).setTitle("Error").setMessage("Could not find any equipment to put time against - a labor entry will NOT be generated. Please inform the back office of this error.").setNeutralButton("OK", null).setCancelable(false).show();
				}
			});
			// No specified active equipment gives false, which the caller treats as receipts not
			// generated.
			return false;
		}
		
		TechAnywhereDroid.logMessage("timestamping.txt", "ERROR: Missing other rate id.");
		
		activity.runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(activity).setIconAttribute(android.R.attr.alertDialogIcon).setTitle("Error").setMessage("Missing other rate id in static data list. Please perform a sync as soon as possible, or, if this message persists, then please contact technical support.").setNeutralButton("OK", null).setCancelable(false).show();
			}
		});
		// An unknown rate id gives false after telling the user to sync.
		return false;
	}
	
	/**
	 * 
	 * @param startTime
	 * @param endTime
	 * @param autoLaborNumber
	 *            The labor type
	 * @return One rounded pair per calendar day covered - index 0 has
	 *         billable, index 1 has non-billable
	 * @throws JSONException
	 */
	private ArrayList<double[]> calculateHoursAndBillable(Date startTime, Date endTime, String autoLaborNumber) throws JSONException {
		TechAnywhereDroid.logMessage("timestamping.txt", "In calculateHoursAndBillable(), start time: " + startTime + ".");
		TechAnywhereDroid.logMessage("timestamping.txt", "In calculateHoursAndBillable(), end time: " + endTime + ".");
		
		// Holds one rounded [billable, non-billable] pair per day segment, in time order.
		ArrayList<double[]> entriesToReturn = new ArrayList<double[]>();
		double convertedToHours = 0.0;
		
		Calendar startTimeMilitaryCalendar;
		startTimeMilitaryCalendar = Calendar.getInstance();
		startTimeMilitaryCalendar.setTime(startTime);
		
		Calendar endTimeMilitaryCalendar;
		endTimeMilitaryCalendar = Calendar.getInstance();
		endTimeMilitaryCalendar.setTime(endTime);
		
		boolean completedDateChange = false;
		long millisecondsForDate;
		
		// Each pass takes one segment: up to the next midnight, or the rest when the days match,
		// e.g. 22:30 on the 5th to 01:15 on the 6th gives 1.5 hours then 1.25 hours.
		do {
			boolean datesWereSame = false;
			// Only the day of the month is compared, so the loop ends on the first segment whose
			// day number equals the end's.
			if (startTimeMilitaryCalendar.get(Calendar.DAY_OF_MONTH) == endTimeMilitaryCalendar.get(Calendar.DAY_OF_MONTH)) {
				millisecondsForDate = endTimeMilitaryCalendar.getTime().getTime() - startTimeMilitaryCalendar.getTime().getTime();
				datesWereSame = true;
			} else {
				// time until the following midnight
				millisecondsForDate = startTimeMilitaryCalendar.getTime().getTime();
				// Moves the start to midnight of the following day, which also starts the next
				// segment.
				startTimeMilitaryCalendar.set(Calendar.DAY_OF_MONTH, startTimeMilitaryCalendar.get(Calendar.DAY_OF_MONTH)+1);
				startTimeMilitaryCalendar.set(Calendar.HOUR, 0);
				startTimeMilitaryCalendar.set(Calendar.MINUTE, 0);
				startTimeMilitaryCalendar.set(Calendar.SECOND, 0);
				startTimeMilitaryCalendar.set(Calendar.MILLISECOND, 0);
				startTimeMilitaryCalendar.set(Calendar.AM_PM, Calendar.AM);
				millisecondsForDate = startTimeMilitaryCalendar.getTime().getTime() - millisecondsForDate;
			}
			
			convertedToHours = (double) millisecondsForDate / 1000.0 / 60.0 / 60.0;
			// The hours are narrowed to float before rounding.
			double[] roundedValues = roundHoursAndBillable(autoLaborNumber, (float) convertedToHours);
			
			entriesToReturn.add(roundedValues);
			
			// The same-day segment is always the last one added.
			if (datesWereSame) {
				completedDateChange = true;
			}
		} while (!completedDateChange);
		
		return entriesToReturn;
	}

	/**
	 * 
	 * @param autoLaborNumber
	 *            The labor type
	 * @param convertedToHours
	 *            The number of decimal hours being logged
	 * @return A double array of 2 different values - first index 0 has the billable value, index 1 has the non-billable value
	 * @throws JSONException
	 */
	public static double[] roundHoursAndBillable(String autoLaborNumber, double convertedToHours) throws JSONException {
		double[] roundedValues = new double[2];
		
		double roundingVariable;
		
		// First, round billable
		roundingVariable = TechAnywhereDroid.configs.getDouble("configRoundingVariable" + autoLaborNumber + "ForBillable");
		// Hours are scaled by the rounding variable, then rounded up or down to a whole step, e.g.
		// 1.3 hours with 4 gives ceil(5.2) = 6, so 1.5, or floor gives 5, so 1.25.
		double billableHours = TechAnywhereDroid.configs.getBoolean("configRoundUp" + autoLaborNumber + "ForBillable") ? Math.ceil(convertedToHours * roundingVariable) : Math.floor(convertedToHours * roundingVariable);
		
		// A zero variable yields 0 hours instead of dividing by zero.
		if (roundingVariable == 0) {
			roundedValues[0] = 0;
		} else {
			roundedValues[0] = billableHours / roundingVariable;
		}

		// Then round non-billable
		roundingVariable = TechAnywhereDroid.configs.getDouble("configRoundingVariable" + autoLaborNumber);
		double nonBillableHours = TechAnywhereDroid.configs.getBoolean("configRoundUp" + autoLaborNumber) ? Math.ceil(convertedToHours * roundingVariable) : Math.floor(convertedToHours * roundingVariable);
		
		if (roundingVariable == 0) {
			roundedValues[1] = 0;
		} else {
			roundedValues[1] = nonBillableHours / roundingVariable;
		}
		return roundedValues;
	}

}
