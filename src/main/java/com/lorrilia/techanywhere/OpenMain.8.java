/*
 * Records a technician leaving a work order. stopClockForWO reads the device location and stamps
 * the current local date, time and zone offsets. It then marks the wo_list row checked out,
 * appends a status-change row, and hands off to createOnsiteLabor and finishStoppingClock.
 * createOnsiteLabor finds the latest onsite status change for the current work order and splits
 * the elapsed time into hours and billable values; it then either writes automatic labor entries
 * or opens the labor divider dialog. Both methods share the current work order fields, gMapsURL,
 * the timestamp strings, techOverriden, the one-shot whichDocumentTimestampingChange flag and the
 * billableHours and hours arrays, and warning dialogs are posted without blocking, so processing
 * continues while they are open.
 */
package com.lorrilia.techanywhere;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;

import com.lorrilia.adapters.GpsLocation;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import org.json.JSONException;

public class OpenMain extends BaseListActivity {
    /**
     * The last index of pages, or of pagesCOD when currentWOCOD is true, is the page opened
     * through startMissingRequirementActivity after a dialog is answered on the work-orders-list
     * path.
     */
    private final Class<?>[] pages;
    private final Class<?>[] pagesCOD;
	private String currentStatus;
	private Boolean currentWOCOD;
	private String currentWODateScheduled;
	private String currentWOId;
	private String currentWOTimeScheduled;
	private GpsLocation gMapsURL;
	private String techOverriden;
	/**
	 * -1 means no pending choice; 0, 1 and 2 pick the receipt description for the next status
	 * change, and stopClockForWO resets it to -1 after one use.
	 */
	private int whichDocumentTimestampingChange;
	/**
	 * Set on every stop from a single Calendar read, and joined as date, space, time into the
	 * yyyy-MM-dd HH:mm:ss:SSS form that createOnsiteLabor parses back.
	 */
	public String date;
	public String time;
	private String timeZone;
	private String dst;
	private String timeZoneName;
	/**
	 * Filled from wo_list before the status-change insert when it is null or blank.
	 */
	public String woTechRN;

    /**
     * Stops the clock for one work order. Only when isWorkOrdersList is true are the wo_list
     * update, the status-change insert and onsite labor done; finishStoppingClock runs on every
     * path, last.
     */
    private void stopClockForWO(String woId, String woDateScheduled, String woTimeScheduled, boolean isWorkOrdersList, boolean finishJobOverride, String backupRN, boolean setPartLineItemsInactive, boolean skipLocation) {
        boolean locationNA = false;
        String latitude = "";
        String longitude = "";
        if(!skipLocation) {
            // An empty string means no fix was obtained; the dialog is only posted, so coordinates
            // stay empty and the method goes on without waiting for the answer.
            if (gMapsURL.getgMapsURL().equals("")) {
                this.runOnUiThread(new Runnable() {
                    public void run() {
                        new AlertDialog.Builder(OpenMain.this)
                                .setIconAttribute(android.R.attr.alertDialogIcon)
                                .setTitle("Warning")
                                .setMessage("Current location could not be determined.  Would you like to enable it in your settings now?")
                                .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                        OpenMain.this.startActivityForResult(myIntent, 2001);
                                    }
                                })
                                .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Picks the last page of whichever sequence applies, e.g.
                                        // with five COD pages the index is 4.
                                        int missingRequirementPage = pages.length - 1;
                                        if (currentWOCOD) {
                                            missingRequirementPage = pagesCOD.length - 1;
                                        }
                                        if (isWorkOrdersList == true) {
                                            startMissingRequirementActivity(OpenMain.this, missingRequirementPage);
                                        }
                                    }
                                })
                                .setCancelable(false)
                                .show();
                    }
                });
                locationNA = true;
            } else if (!gMapsURL.getgMapsURL().equals("gpsnotenabled")) {
                // Expects lat,long text, e.g. 40.1,-75.2 gives latitude 40.1 and longitude -75.2;
                // only the first two parts are used.
                String[] latlong = gMapsURL.getgMapsURL().split(",");
                latitude = latlong[0];
                longitude = latlong[1];
            } else {
                // Swaps the gpsnotenabled marker for a GpsLocation built from an empty string and
                // the current time in milliseconds.
                gMapsURL = new GpsLocation("", (double) System.currentTimeMillis());
                locationNA = true;
                this.runOnUiThread(new Runnable() {
                    public void run() {
                        AlertDialog.Builder alert = new AlertDialog.Builder(OpenMain.this);

                        alert.setIconAttribute(android.R.attr.alertDialogIcon);
                        alert.setTitle("Warning");
                        alert.setMessage("GPS is disabled.  Your status change message will NOT contain the location." +
                                "  Would you like to enable it in your settings now?");
                        alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                // Unlike the no-fix dialog, YES here also opens the
                                // missing-requirement page right after launching the settings
                                // screen, with request code 2 instead of 2001.
                                OpenMain.this.startActivityForResult(myIntent, 2);
                                int missingRequirementPage = pages.length - 1;
                                if (currentWOCOD) {
                                    missingRequirementPage = pagesCOD.length - 1;
                                }
                                if (isWorkOrdersList == true) {
                                    startMissingRequirementActivity(OpenMain.this, missingRequirementPage);
                                }
                                return;
                            }
                        });
                        alert.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                int missingRequirementPage = pages.length - 1;
                                if (currentWOCOD) {
                                    missingRequirementPage = pagesCOD.length - 1;
                                }
                                if (isWorkOrdersList == true) {
                                    startMissingRequirementActivity(OpenMain.this, missingRequirementPage);
                                }
                                return;
                            }
                        });
                        alert.setCancelable(false);
                        alert.create().show();
                    }
                });
            }
        }
        else {
            // With skipLocation no dialog is shown, and locationNA stays false even when the
            // coordinates end up blank.
            if (!gMapsURL.getgMapsURL().equals("") && !gMapsURL.getgMapsURL().equals("gpsnotenabled")) {
                String[] latlong = gMapsURL.getgMapsURL().split(",");
                latitude = latlong[0];
                longitude = latlong[1];
            } else {
                latitude = "";
                longitude = "";
            }
        }

        // One Calendar instance supplies the date, time, both offsets and the zone ID, so they all
        // describe the same instant; the same instance is passed on to createOnsiteLabor.
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        date = sdfDate.format(cal.getTime());
        SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss:SSS", Locale.getDefault());
        time = sdfTime.format(cal.getTime());

        // Offsets are stored in hours, rounded to two decimals
        double offsetFromGMT = cal.get(Calendar.ZONE_OFFSET)/1000;
        // The division to seconds is integer division before the double conversion; e.g.
        // ZONE_OFFSET -18000000 ms gives -18000 s, then -5.0, stored as -5.00, and 19800000 ms
        // gives 5.50.
        offsetFromGMT = (offsetFromGMT/60)/60;
        timeZone = new BigDecimal(offsetFromGMT).setScale(2, BigDecimal.ROUND_HALF_UP).toString();
        // Kept apart from the zone offset: 3600000 ms during daylight time becomes 1.00, and 0
        // outside it becomes 0.00.
        double dstOffset = cal.get(Calendar.DST_OFFSET)/1000;
        dstOffset = (dstOffset/60)/60;
        dst = new BigDecimal(dstOffset).setScale(2, BigDecimal.ROUND_HALF_UP).toString();

        // The zone ID is stored next to the text timestamp so that timestamp can later be parsed
        // in its own zone.
        timeZoneName = cal.getTimeZone().getID();

		String rn = null;

        if(isWorkOrdersList == true) {
            TechAnywhereDroid.logMessage("timestamping.txt", "Changing work order "+currentWOId+" to checked out.");
            String[] sqlArgs = {"checked out", currentWOId, currentWODateScheduled, currentWOTimeScheduled};
            // Matches on id, scheduled date and scheduled time, so only that one scheduled visit
            // changes; it uses the current* fields, not the woId parameters.
            TechAnywhereDroid.getDatabase(this).execSQL("UPDATE wo_list SET Status = ? WHERE [Work Order Id] = ? AND [Date Scheduled] = ? AND [Time Scheduled] = ?", sqlArgs);

            String autoLabor = "-1";

            // The lookup matches on id and scheduled date only; if no row matches, woTechRN stays
            // as it was.
            if (woTechRN == null || woTechRN.trim().equals("")) {
                Cursor cResult = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT Status, WOTechRn FROM wo_list WHERE [Work Order Id] = ? AND [Date Scheduled] = ?", new String[]{currentWOId, currentWODateScheduled});
                if (cResult.moveToFirst()) {
                    woTechRN = cResult.getString(1);
                }
                cResult.close();
            }

            String description = "";
            // A pending receipt choice sets the description. Choices 0 and 1 keep autoLabor at -1,
            // 2 looks it up from the backupRN row, and any other value uses n/a.
            if (whichDocumentTimestampingChange != -1) {
                autoLabor = "-1";
                if (whichDocumentTimestampingChange == 1) {
                    description = "Selected checking OUT for the day [Going Elsewhere] (Generate Receipt)";
                } else if (whichDocumentTimestampingChange == 0) {
                    description = "Selected checking OUT for the day [Going Home] (Generate Receipt)";
                } else if (whichDocumentTimestampingChange == 2) {
                    if (backupRN != null) {
                        Cursor cAutoLaborResult = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT AutoLabor FROM wo_status_change_list WHERE RN = ?", new String[]{backupRN});
                        if (cAutoLaborResult.moveToFirst()) {
                            autoLabor = cAutoLaborResult.getString(0);
                        } else {
                            autoLabor = "n/a";
                        }
                        cAutoLaborResult.close();
                    } else {
                        autoLabor = "n/a";
                    }
                    description = "Selected NOT checking OUT for the day (Generate Receipt)";
                } else {
                    autoLabor = "n/a";
                }
                // Cleared so the choice applies to this one status change only.
                whichDocumentTimestampingChange = -1;
            } else {
                // Without a pending choice, AutoLabor is copied from the status-change row whose
                // RN is backupRN, falling back to n/a when there is no backupRN or no such row.
                if (backupRN != null) {
                    Cursor cAutoLaborResult = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT AutoLabor FROM wo_status_change_list WHERE RN = ?", new String[]{backupRN});
                    if (cAutoLaborResult.moveToFirst()) {
                        autoLabor = cAutoLaborResult.getString(0);
                    } else {
                        autoLabor = "n/a";
                    }
                    cAutoLaborResult.close();
                } else {
                    autoLabor = "n/a";
                }
            }

            // Carries backupRN into createOnsiteLabor, where it is used only when autoLabor is not
            // n/a.
            rn = backupRN;

            // RN is computed as the next integer after the current maximum
            String[] INSERTargs = {currentWOId, TechAnywhereDroid.TechnicianId, currentWODateScheduled, currentStatus, "checked out", "n", date + " " + time, woTechRN, latitude, longitude, techOverriden, timeZone, dst, timeZoneName, description, "n/a", "y"};
            // RN values are compared after an integer cast, e.g. stored 9 and 10 give 11 rather
            // than a text maximum, and an empty table gives 1; this row always stores AutoLabor
            // n/a and AutoLaborSent y.
            TechAnywhereDroid.getDatabase(this).execSQL("INSERT INTO wo_status_change_list ([Work Order Id], [Technician Id], [Date Scheduled], [Old Status], Status, Transmitted, DateTimeChanged, WOTechRn, RN, Latitude, Longitude, TechOverriden, TimeZone, DST, TimeZoneName, Description, AutoLabor, AutoLaborSent) SELECT ?,?,?,?,?,?,?,?,CASE WHEN MAX(RN) IS NULL THEN 1 ELSE MAX(CAST(RN AS INTEGER))+1 END,?,?,?,?,?,?,?,?,? FROM wo_status_change_list", INSERTargs);
            // An override applies to one status change and is cleared once it is recorded.
            if (techOverriden.equals("y")) {
                techOverriden = "n";
            }

            // Onsite labor runs before finishStoppingClock; it may open the labor divider dialog
            // instead of writing entries.
            createOnsiteLabor(TechAnywhereDroid.getDatabase(this), woId, woDateScheduled, woTimeScheduled, latitude, longitude, autoLabor, locationNA, isWorkOrdersList, rn, cal);
        }

        // Runs on both the list and non-list paths, with the woId parameters rather than the
        // current* fields.
        finishStoppingClock(TechAnywhereDroid.getDatabase(this), woId, woDateScheduled, woTimeScheduled, latitude, longitude, locationNA, isWorkOrdersList, finishJobOverride, false, setPartLineItemsInactive);
	}

    /**
     * Filled by createOnsiteLabor for the divider dialog: one element per entry from
     * calculateHoursAndBillable, each rounded half-up to two decimals.
     */
    private BigDecimal[] billableHours;
    private BigDecimal[] hours;

    /**
     * Measures from the most recent onsite status change of currentWOId up to now. If no onsite
     * row exists it shows an error and writes nothing.
     */
    private void createOnsiteLabor(SQLiteDatabase db, String woId, String woDateScheduled, String woTimeScheduled, String latitude, String longitude, String autoLabor, boolean locationNA, boolean isWorkOrdersList, String backupRN, Calendar cal) {
	    String rn = null;

        // Rows are sorted by the DateTimeChanged text, but the loop below still compares parsed
        // dates, because each row's text may be in a different zone.
        Cursor statusChangeCursor = db.rawQuery("SELECT * FROM wo_status_change_list WHERE Status = ? AND [Work Order Id] = ? ORDER BY DateTimeChanged DESC", new String[] {"onsite", currentWOId});
        try {
            if (statusChangeCursor.moveToFirst()) {
                // Find the latest onsite status change
                Date startDate = null;
                while (statusChangeCursor.isAfterLast() == false) {
                    SimpleDateFormat sdfDateChanged = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.getDefault());
                    // Column 6 text is read in the zone whose ID is in column 14 of the same row,
                    // so rows written under different zones are compared as instants.
                    sdfDateChanged.setTimeZone(TimeZone.getTimeZone(statusChangeCursor.getString(14)));
                    // Text that does not fit the pattern throws ParseException, which skips all
                    // labor for this stop.
                    Date dateChanged = sdfDateChanged.parse(statusChangeCursor.getString(6));

                    if (startDate == null) {
                        startDate = dateChanged;
                    } else {
                        if (dateChanged.after(startDate)) {
                            startDate = dateChanged;
                        }
                    }

                    statusChangeCursor.moveToNext();
                }

                // The end time is read fresh here; the cal parameter is not used for it.
                Calendar endDateCal = Calendar.getInstance();
                Date endDate = endDateCal.getTime();

                // Index 0 of each element goes to billableHours and index 1 to hours below.
                ArrayList<double[]> hoursAndBillable = calculateHoursAndBillable(startDate, endDate, "Onsite");
                if (hoursAndBillable.size() > 0) {
                    TechAnywhereDroid.logMessage("timestamping.txt", "Calculated hours and billable: " + hoursAndBillable.get(0)[0] + " and " + hoursAndBillable.get(0)[1] + ".");
                } else {
                    TechAnywhereDroid.logMessage("timestamping.txt", "calculateHoursAndBillable() returned no results.");
                }

                // Counts specified, active equipment rows, case-insensitively; exactly one takes
                // the automatic path, while zero or two or more open the divider dialog.
                Cursor cCheckForSingleEquipmentItem = db.rawQuery("SELECT COUNT(*) FROM wo_equipment_list WHERE [Work Order Id] = ? AND lower(specified) = 'y' AND lower(inactive) = 'n'", new String[] {currentWOId});
                boolean singleEquipmentItems = false;
                if (cCheckForSingleEquipmentItem.moveToFirst()) {
                    if (cCheckForSingleEquipmentItem.getInt(0) == 1) {
                        singleEquipmentItems = true;
                    }
                }
                if (!singleEquipmentItems) {
                    billableHours = new BigDecimal[hoursAndBillable.size()];
                    hours = new BigDecimal[hoursAndBillable.size()];
                    for (int i = 0; i < hoursAndBillable.size(); i++) {
                        // Rounded half-up to two places, e.g. 2.346 becomes 2.35.
                        billableHours[i] = new BigDecimal(hoursAndBillable.get(i)[0]).setScale(2, BigDecimal.ROUND_HALF_UP);
                        hours[i] = new BigDecimal(hoursAndBillable.get(i)[1]).setScale(2, BigDecimal.ROUND_HALF_UP);
                    }

                    // The dialog carries the flow on from here, so no automatic entries are
                    // written on this path.
                    buildLaborDividerDialog(true, woDateScheduled, woTimeScheduled, latitude, longitude, locationNA, isWorkOrdersList, startDate, endDate, getEquipmentForLaborDividerDialog());
                    return;
                } else {
                    // One labor entry per day covered
                    for (int i = 0; i < hoursAndBillable.size(); i++) {
                        Calendar startDateCal = Calendar.getInstance();
                        startDateCal.setTime(startDate);
                        // Day i of the span; the lenient Calendar rolls over month ends, e.g. a
                        // start on the 31st with i = 1 lands on the 1st of the next month.
                        startDateCal.set(Calendar.DAY_OF_MONTH, startDateCal.get(Calendar.DAY_OF_MONTH) + i);

                        // Entries reuse backupRN unless the auto-labor value is n/a, in which case
                        // -1 is passed.
                        if (!autoLabor.equals("n/a")) {
                            rn = backupRN;
                        } else {
                            rn = "-1";
                        }

                        // Passes index 1 before index 0, the reverse of the order used to fill
                        // billableHours and hours.
                        createAutoLaborEntry(hoursAndBillable.get(i)[ 1     ], hoursAndBillable.get(i)[0], "onsite", null, null, -1, startDateCal, startDate, endDate, rn);
                    }
                }
            } else {
                // Reached when the work order has no onsite status change to measure from.
                new AlertDialog.Builder(OpenMain.this)
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .setTitle("Error")
                        .setMessage("An error occurred while attempting to auto-generate a labor entry - missing original status change.  A labor entry will NOT be generated.")
                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                int missingRequirementPage = pages.length - 1;
                                if (currentWOCOD) {
                                    missingRequirementPage = pagesCOD.length - 1;
                                }
                                if (isWorkOrdersList == true) {
                                    startMissingRequirementActivity(OpenMain.this, missingRequirementPage);
                                }
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        } catch (JSONException e) {
            // A JSONException from the calls above stops labor for this stop and shows the
            // configuration error on the UI thread; entries already written for earlier days stay.
            e.printStackTrace();
            this.runOnUiThread(new Runnable() {
                public void run() {
                    new AlertDialog.Builder(OpenMain.this)
                            .setIconAttribute(android.R.attr.alertDialogIcon)
                            .setTitle("Error")
                            .setMessage("Error in configs - rounding factor not properly set. A labor entry will NOT generated. Please contact technical support.")
                            .setNeutralButton("OK", null)
                            .setCancelable(false)
                            .show();
                }
            });
        } catch (ParseException e) {
            // A timestamp that fails to parse ends labor generation with only the stack trace
            // printed.
            e.printStackTrace();
        }
        // Reached after the normal paths and after both catches.
        statusChangeCursor.close();
    }
}
