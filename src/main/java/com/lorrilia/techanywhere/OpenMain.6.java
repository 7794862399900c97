/*
 * Saves a technician's change of work-order status and then runs everything that depends on it.
 * finishWorkOrderStatus reads its inputs from instance fields that must already be set: the work
 * order key (currentWOId, date and time scheduled), oldS, newS, newStatus, techOverriden and
 * gMapsURL. It updates wo_list and wo_requirement_list and appends a numbered row to
 * wo_status_change_list. It then may create labor or reimbursable entries from the time spent in
 * the previous onsite or travel status, add a trip charge, show an onsite message, and offer a
 * reschedule dialog. It ends by sending the work order (quick sync or complete) and, for Target
 * work orders, asking the Target follow-up questions. Dialogs and toasts are posted through
 * runOnUiThread, and slow calls run on new threads, so the shared fields must not change while
 * those tasks are pending.
 */
package com.lorrilia.techanywhere;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrilia.adapters.GpsLocation;
import com.lorrilia.helpers.TargetSpinnerOption;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import org.json.JSONException;
import org.json.JSONObject;

public class OpenMain extends BaseListActivity {
    /**
     * Work order id of the row being changed. Together with currentWODateScheduled and
     * currentWOTimeScheduled it keys the wo_list updates. The completion-date and Transmitted
     * updates match only id and date scheduled, while the status updates also require the time
     * scheduled.
     */
    private String currentWOId;
    private String currentWODateScheduled;
    private String currentWOTimeScheduled;
    /**
     * WOTechRn of the current work order. It is handed to saveMiscReimbursable and, after a trip
     * charge insert, to updateRequirementTableWithInsertion.
     */
    private String currentWOTechRn;
    /**
     * Replaced by newStatus as soon as the status-change row has been inserted, before any labor
     * or send logic runs.
     */
    private String currentStatus;
    /**
     * Holds "y" or "n" and is copied into the TechOverriden column of the status-change row. A "y"
     * is reset to "n" right after the insert, so one override marks only one row.
     */
    private String techOverriden;
    /**
     * Status as chosen, in its original case. It is compared case-insensitively with
     * "travel"/"onsite" for the AutoLabor flag and with the reschedule list, and it becomes
     * currentStatus.
     */
    private String newStatus;
    /**
     * Status value written to wo_list and wo_status_change_list. Most checks compare it
     * case-sensitively with lowercase names such as "completed", "onsite" and "travel".
     * finishWorkOrderStatus overwrites it with "completed" when it is in the treat-as-complete
     * list.
     */
    private String newS;
    /**
     * Status being left. It is stored as [Old Status], and the latest earlier change into this
     * status marks the start of the period that auto labor is calculated for.
     */
    private String oldS;

    /**
     * Supplies "siteName" to the opening call scripts screen, so it must be non-null whenever an
     * onsite message is confirmed and opening scripts exist.
     */
    private Bundle currentBundle;

    /**
     * When true, a trip charge gets a calculated unit price and taxable flag; when false both stay
     * empty strings. It is unboxed, so it must be non-null by the time a trip charge is built.
     */
    private Boolean currentWOCOD;
    /**
     * Reset to false just before buildNextWorkOrderConfirmationDialog is shown after
     * single-equipment onsite labor.
     */
    private boolean optionSelected;
    /**
     * getgMapsURL yields "latitude,longitude". An empty string or "gpsnotenabled" means no
     * position, and then the coordinates stored with the status change stay blank.
     */
    private GpsLocation gMapsURL;
    /**
     * Filled only on the onsite path when the work order does not have exactly one specified
     * equipment. There is one element per entry from calculateHoursAndBillable, rounded to two
     * decimals, for the labor divider dialog to split.
     */
    private BigDecimal[] hours, billableHours;

    /**
     * Completes logic of finishing and marking a new work order status.
     *
     * @param completedDate     the date of the status change
     * @param completedTime     the time of the status change
     * @param transmitRightNow  not used
     * @param techRN            the technician reference number
     * @param timeZone          the time zone of the device
     * @param dstValue          the DST value of the time zone
     * @param timeZoneName      the long name of the time zone of the device
     * @param progressDialog    the dialog that given a visual description of the process
     * @param promptCheckIn     if true, the tech may be asked about the first check-in of the day
     *                          and the travel home may be calculated
     */
    public void finishWorkOrderStatus(final String completedDate, final String completedTime,
                                      boolean transmitRightNow, String techRN, final String timeZone,
                                      final String dstValue, final String timeZoneName, final ProgressDialog progressDialog,
                                      boolean promptCheckIn) {
        // True when newS exactly matches an entry of configStatusTreatAsComplete. If the config
        // key is missing, both catch blocks only log, so the flag stays false and processing
        // continues.
        boolean isSpecialRLAStatus = false;

        try {
            String configStatusTreatAsComplete = TechAnywhereDroid.configs
                    .getString("configStatusTreatAsComplete");
            // The config is a comma-separated list and entries are trimmed before comparing. With
            // "closed, done", a newS of "done" matches, but "Done" does not, since the comparison
            // is case-sensitive.
            String[] treatAsCompleteStatus = configStatusTreatAsComplete
                .split(",");

            for (int i = 0; i < treatAsCompleteStatus.length; i++) {
                if (newS.equals(treatAsCompleteStatus[i].trim())) {
                    isSpecialRLAStatus = true;
                }
            }
        } catch (JSONException je) {
            je.printStackTrace();
            Log.d("TA: Errors", "Failure to check if new status equals the special status in configs.");
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("TA: Errors", "Failure to check if new status equals the special status in configs.");
        }

        // The completion date and time are written for "completed" and for any treat-as-complete
        // status. This update matches id and date scheduled only, so every time slot of that day
        // is stamped.
        if (newS.equals("completed") || isSpecialRLAStatus) {
            // also write the completion date and time
            String[] completedParams = {completedDate, completedTime,
                currentWOId, currentWODateScheduled};

            TechAnywhereDroid
            .getDatabase(this)
            .execSQL(
                    "UPDATE wo_list SET DateCompleted = ?, TimeCompleted = ? " +
                    "WHERE [Work Order Id] = ? AND [Date Scheduled] = ?",
                    completedParams);
        }

        // The status update also keys on time scheduled, so only the exact scheduled slot gets the
        // new status text.
        String[] updateStatusParams = {newS, currentWOId,
            currentWODateScheduled, currentWOTimeScheduled};
        TechAnywhereDroid
        .getDatabase(this)
        .execSQL(
                "UPDATE wo_list SET Status = ? WHERE [Work Order Id] = ?"
                        + " AND [Date Scheduled] = ? AND [Time Scheduled] = ?",
                        updateStatusParams);

        // Only a literal "completed" closes the open requirements here. Treat-as-complete statuses
        // do the same further down, after newS has been rewritten. The subquery covers every
        // WOTechRn of the work order, whatever its date.
        if (newS.trim().equals("completed")) {
            // mark the 'Open' requirements of the work order as completed
            String[] completingScriptConditions = {"Completed", currentWOId};
            TechAnywhereDroid
            .getDatabase(this)
            .execSQL(
                "UPDATE wo_requirement_list SET WorkOrderStatus = ? "
                + "WHERE WOTechRn IN (SELECT DISTINCT WOTechRn FROM wo_list "
                    + "WHERE [Work Order Id] = ?) AND WorkOrderStatus = 'Open'",
                        completingScriptConditions);
        }

        // mark the work order as not yet transmitted
        String[] forceIncomplete = { currentWOId, currentWODateScheduled };
        // The work order is flagged as untransmitted on every status change, so the next sync
        // includes it again.
        TechAnywhereDroid
        .getDatabase(this)
        .execSQL(
                "UPDATE wo_list SET Transmitted = 'n' "
                        + "WHERE [Work Order Id] = ? AND [Date Scheduled] = ?",
                        forceIncomplete);

        // Blank coordinates are what the later route calculation and Target calls see when no
        // position is available.
        String gpsLatitude = "";
        String gpsLongitude = "";
        if (!gMapsURL.getgMapsURL().equals("")
            && !gMapsURL.getgMapsURL().equals("gpsnotenabled")) {
            // A value such as "40.1,-75.2" gives latitude "40.1" and longitude "-75.2". Both parts
            // are required once the value passes the empty/"gpsnotenabled" check.
            String[] temp = gMapsURL.getgMapsURL().split(",");
            gpsLatitude = temp[0];
            gpsLongitude = temp[1];
        }

        // A missing configCheckOnsiteChanges key leaves this false, so no AutoLabor flag is set on
        // the new row.
        boolean configCheckOnsiteChanges = false;
        try {
            configCheckOnsiteChanges = TechAnywhereDroid.configs.getBoolean("configCheckOnsiteChanges");
        } catch (JSONException je) {
            je.printStackTrace();
        }

        // The new status-change row gets AutoLabor "-1" only when onsite-change checking is on and
        // the status being entered (newStatus, case-insensitive) is travel or onsite. Every other
        // row stores "n/a".
        String autoLabor = "n/a";
        if (configCheckOnsiteChanges
                && (newStatus.toLowerCase(Locale.getDefault()).trim().equals("travel")
                    || newStatus.toLowerCase(Locale.getDefault()).trim().equals("onsite"))) {
            autoLabor = "-1";
        }

        // the RN is computed by the insert itself
        String[] insertArray = {
                currentWOId, 
                TechAnywhereDroid.TechnicianId, 
                currentWODateScheduled,
                oldS, 
                newS, 
                "n", 
                completedDate + " "
                        + completedTime, 
                techRN, 
                gpsLatitude, 
                gpsLongitude, 
                techOverriden, 
                timeZone, 
                dstValue,
                timeZoneName,
                "",
                autoLabor,
                "y" };

        // The 17 values in insertArray fill, in order, the placeholders before and after the CASE
        // expression, so their order must follow the column list with RN skipped. RN is one more
        // than the largest numeric RN in the table, or 1 if the table is empty; for example,
        // existing RNs 7 and 12 give 13. An aggregate SELECT without GROUP BY always returns
        // exactly one row, so exactly one row is inserted, with Transmitted "n" and
        // DateTimeChanged "date time".
        TechAnywhereDroid
        .getDatabase(this)
        .execSQL(
                "INSERT INTO wo_status_change_list ([Work Order Id], "
                        + "[Technician Id], [Date Scheduled], [Old Status], Status, "
                        + "Transmitted, DateTimeChanged, "
                        + "WOTechRn, RN, Latitude, Longitude, " 
                        + "TechOverriden, TimeZone, DST, TimeZoneName, "
                        + "Description, AutoLabor, AutoLaborSent) "
                        + "SELECT ?,?,?,?,?,?,?,?,CASE WHEN "
                        + "MAX(RN) IS NULL THEN 1 ELSE MAX(CAST(RN AS INTEGER))+1 "
                        + "END,?,?,?,?,?,?,?,?,? FROM wo_status_change_list",
                        insertArray);

        if (techOverriden.equals("y")) { // clear the override once it has been recorded
            techOverriden = "n";
        }

        // currentStatus now holds the new status even if a later step fails or returns early.
        currentStatus = newStatus;

        Date firstDate = null; // latest change to the old status
        Date lastDate = null; // end of the period (now)
        // Set only on the multi-equipment onsite path. It is read after the try block, so the
        // labor divider still appears even if later steps inside the block throw.
        boolean showLaborDivider = false;

        // A JSONException from an unguarded config read, or a ParseException from a stored
        // timestamp, ends this whole labor section. Only a stack trace is printed and the rest of
        // the method continues, so the status change itself is kept.
        try {
            // Create labor entries
            // - determines if it's a single equipment or not
            Cursor statusChangesCursor;
            // -1 means no route distance was computed. It is still passed to the travel labor
            // entries in that case.
            double distance = -1;
            boolean singleSpecifiedEquipment = false;

            // Auto labor is made only when configCheckOnsiteChanges is on and the status being
            // left is onsite or travel (case-insensitive). A missing key here throws straight to
            // the outer JSONException catch.
            if (TechAnywhereDroid.configs.getBoolean("configCheckOnsiteChanges")
                && (oldS.toLowerCase(Locale.getDefault()).trim().equals("onsite")
                || oldS.toLowerCase(Locale.getDefault()).trim().equals("travel"))) { // i.e. we're auto-generating some form of labor entry
                TechAnywhereDroid.logMessage("timestamping.txt", "Entering timestamping mod section in finishWorkOrderStatus().");
                String[] selectionParams = { oldS, currentWOId };
                // Fetches every earlier change into the old status for this work order, including
                // changes on other scheduled dates. The newest one is the start of the labor
                // period.
                statusChangesCursor = TechAnywhereDroid
                        .getDatabase(this)
                        .rawQuery(
                                "SELECT * FROM wo_status_change_list WHERE Status = ? " +
                                "AND [Work Order Id] = ? ORDER BY DateTimeChanged DESC",
                                selectionParams);
                // No rows means the change into the old status is not recorded. That case goes to
                // the else branch below, which writes a note, alerts the user and returns without
                // sending anything.
                if (statusChangesCursor.moveToFirst()) {
                    while (!statusChangesCursor.isAfterLast()) {
                        // find the latest change to the old status
                        SimpleDateFormat tempSdf = new SimpleDateFormat(
                                "yyyy-MM-dd HH:mm:ss:SSS", Locale.getDefault());
                        // Each row's timestamp is read in the time zone stored with it (column 14
                        // of SELECT *). This makes rows saved under different device time zones
                        // comparable as absolute times.
                        tempSdf.setTimeZone(TimeZone
                                .getTimeZone(statusChangesCursor.getString(14)));
                        // Column 6 must hold text in the pattern yyyy-MM-dd HH:mm:ss:SSS, which is
                        // how completedDate and completedTime have to combine when the row is
                        // inserted. Any other shape throws ParseException and skips all auto
                        // labor.
                        Date tempStatusChange = tempSdf
                                .parse(statusChangesCursor.getString(6));

                        // The rows are sorted by text in descending order, but the maximum is
                        // still taken over the parsed dates. A row that sorts first as text but is
                        // earlier in absolute time therefore cannot become the start.
                        if (firstDate == null || tempStatusChange.after(firstDate)) {
                            firstDate = tempStatusChange;
                        }

                        statusChangesCursor.moveToNext();
                    }

                    // now set the upper limit
                    lastDate = Calendar.getInstance().getTime();
                    // At this point firstDate is the latest entry into the old status and lastDate
                    // is the current time; every hours calculation below spans these two instants.
                    statusChangesCursor.close();

                    // Reimbursable travel needs the check flag and also a non-blank
                    // configOtherRateIdForReimbursableTravel. A blank rate id turns it off, and a
                    // missing key leaves whatever was read before the exception.
                    boolean configCheckReimburse = false;
                    try {
                        configCheckReimburse = TechAnywhereDroid.configs.getBoolean("configCheckOnsiteChanges");
                        if (TechAnywhereDroid.configs.getString("configOtherRateIdForReimbursableTravel").trim().equals("")) {
                            configCheckReimburse = false;
                        }
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }

                    if (configCheckReimburse) {
                        // Only when leaving onsite or travel for travel: the distance from the
                        // current GPS position to this work order's address becomes a misc
                        // reimbursable and a labor entry.
                        if (newS.toLowerCase(Locale.getDefault()).equals("travel")) {
                            // look up the work order address and route to it
                            // from the gps coordinates of this status change
                            String[] selectionParams1 = { currentWOId,
                                currentWODateScheduled };
                            // The address comes from wo_list for this id and date scheduled. If no
                            // row matches, startLoc stays empty and the lookup below has nothing
                            // to resolve.
                            Cursor jobLoc = TechAnywhereDroid
                                    .getDatabase(this)
                                    .rawQuery(
                                            "SELECT Street, City, State, Zip FROM wo_list WHERE " +
                                            "[Work Order Id] = ? AND [Date Scheduled] = ?",
                                            selectionParams1);
                            String startLoc = "";
                            // if record is found set the work order address
                            if (jobLoc.moveToFirst()) {
                                // The address is joined as "Street,City,State Zip", for example "1
                                // Main St,Springfield,IL 62701". That string is what
                                // GpsService.getLocationInfo resolves into a Location.
                                startLoc = jobLoc.getString(0) + ","
                                    + jobLoc.getString(1) + "," + jobLoc.getString(2)
                                    + " " + jobLoc.getString(3);
                            }
                            Location destLoc = null, locLatLong = null;
                            boolean distanceCalculated = false;
                            try {
                                // Despite its name, startLoc is the work order address and becomes
                                // the destination. The starting point is the GPS fix stored with
                                // this status change.
                                destLoc = GpsService.getLocationInfo(this, startLoc);
                                if (destLoc != null && !gpsLatitude.equals("")
                                    && !gpsLongitude.equals("")) {
                                    // A route needs both a resolved address and both coordinates.
                                    // Otherwise one of two UI messages explains which of the two
                                    // was missing.
                                    locLatLong = new Location("");
                                    locLatLong.setLatitude(Double.parseDouble(gpsLatitude));
                                    locLatLong.setLongitude(Double.parseDouble(gpsLongitude));
                                    // both starting and destination points are
                                    // filled
                                    final Location start = locLatLong;
                                    final Location finish = destLoc;
                                    // getRouteDistance runs on the calling thread. Only a
                                    // successful return marks the distance as usable for
                                    // reimbursement.
                                    distance = GpsService.getRouteDistance(this, start, finish);
                                    distanceCalculated = true;
                                } else {
                                    // no route can be calculated
                                    if (destLoc == null) {
                                        // The address lookup returned null, so the message blames
                                        // the work location; otherwise the GPS position was blank.
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                noRouteDueToWorkLocation(OpenMain.this);
                                            }
                                        });
                                    } else {
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                noRouteDueToNoGps(OpenMain.this);
                                            }
                                        });
                                    }
                                }
                            } catch (Exception e) {
                                // Any failure during lookup or routing resets distance to -1 and
                                // is logged to timestamping.txt. No reimbursable or distance-based
                                // labor is then created.
                                e.printStackTrace();
                                distance = -1;
                                TechAnywhereDroid.logMessage("timestamping.txt",
                                        "ERROR: save_misc_reimbursable set to false because " + e.toString());
                            }

                            // Both entries use status-change RN "-1", and they are created only
                            // after a route distance was actually returned.
                            if (distanceCalculated) {
                                TechAnywhereDroid.logMessage("timestamping.txt",
                                        "Attempting to save misc reimbursable.");
                                saveMiscReimbursable(currentWOId, distance, OpenMain.this, "-1", currentWOTechRn);
                                createLaborEntryFromDistance(currentWOId, distance, "-1");
                            }
                        }
                    }

                    // Each element is a pair from calculateHoursAndBillable. Index 1 is used as
                    // hours and index 0 as billable hours, and the list position is the day offset
                    // from firstDate.
                    ArrayList<double[]> hoursAndBillable = null;
                    if (oldS.toLowerCase(Locale.getDefault()).trim().equals("onsite")) {
                        // Leaving onsite: onsite time from firstDate to now is converted into
                        // per-day hours.
                        hoursAndBillable = calculateHoursAndBillable(firstDate,
                                lastDate,
                                "Onsite");

                        if (hoursAndBillable.size() > 0) {
                            TechAnywhereDroid.logMessage("timestamping.txt",
                                    "Calculated hours and billable: "
                                    + hoursAndBillable.get(0)[0] + " and "
                                    + hoursAndBillable.get(0)[1] + ".");
                        } else {
                            TechAnywhereDroid.logMessage("timestamping.txt",
                                    "calculateHoursAndBillable() returned no results.");
                        }
                        String[] paramsForSpecifed = { currentWOId };
                        // Counts the equipment marked specified and not inactive
                        // (case-insensitive) on this work order. This decides between one
                        // automatic labor entry per day and the labor divider.
                        Cursor equipCursor = TechAnywhereDroid.getDatabase(this).rawQuery(
                                "SELECT COUNT(*) FROM wo_equipment_list WHERE [Work Order Id] = ? AND lower(specified) = 'y' AND lower(inactive) = 'n'",
                                paramsForSpecifed);

                        // Only a count of exactly one counts as single equipment. A count of zero,
                        // like two or more, goes to the divider path.
                        if (equipCursor.moveToFirst()
                            && equipCursor.getInt(0) == 1) {
                            singleSpecifiedEquipment = true;
                        }
                        equipCursor.close();

                        // With zero or several specified equipment the hours cannot be assigned
                        // automatically. They are stored in the hours/billableHours fields and the
                        // divider dialog is shown after the try block.
                        if (!singleSpecifiedEquipment) {
                            TechAnywhereDroid.logMessage("timestamping.txt",
                                    "Multiple equipment found for work order.");
                            hours = new BigDecimal[hoursAndBillable.size()];
                            billableHours = new BigDecimal[hoursAndBillable
                                                           .size()];
                            for (int i = 0; i < hoursAndBillable.size(); i++) {
                                // Values are rounded half-up to two places, so 1.2367 hours
                                // becomes 1.24. The arrays keep the same order as
                                // hoursAndBillable.
                                hours[i] = new BigDecimal(hoursAndBillable
                                        .get(i)[1]).setScale(2, BigDecimal.ROUND_HALF_UP);
                                billableHours[i] = new BigDecimal(
                                        hoursAndBillable.get(i)[0])
                                .setScale(2, BigDecimal.ROUND_HALF_UP);
                            }
                            // the labor is divided among the equipment by the tech
                            showLaborDivider = true;
                        } else {
                            TechAnywhereDroid.logMessage("timestamping.txt",
                                    "Single equipmment.");
                            // The labor entries refer to the newest "onsite" status change of this
                            // work order. The value stays "-1" only if the query returns no row.
                            String rn = "-1";
                            Cursor statusChangeRNCursor = TechAnywhereDroid
                                    .getDatabase(this)
                                    .rawQuery(
                                            "SELECT MAX(CAST(RN AS INTEGER)) FROM wo_status_change_list "
                                            + "WHERE Status = ? AND [Work Order Id] = ?",
                                            new String[] { "onsite",
                                                    currentWOId });
                            if (statusChangeRNCursor.moveToFirst()) {
                                rn = statusChangeRNCursor.getString(0);
                            }
                            statusChangeRNCursor.close();

                            // One labor entry per element. Element i is dated firstDate plus i
                            // days, and each carries the whole firstDate..lastDate span.
                            for (int i1 = 0; i1 < hoursAndBillable.size(); i1++) {
                                Calendar entryDate = Calendar.getInstance();
                                entryDate.setTime(firstDate);
                                // Calendar is lenient by default, so a day past the month end
                                // rolls over: firstDate on Jan 31 with i1 = 1 sets day 32, which
                                // becomes Feb 1.
                                entryDate.set(Calendar.DAY_OF_MONTH,
                                        entryDate.get(Calendar.DAY_OF_MONTH) + i1);
                                TechAnywhereDroid.logMessage(
                                        "timestamping.txt",
                                        "About to call createAutoLaborEntry().");

                                // The order matters: hours (index 1), billable (index 0), type
                                // "onsite", no distance (-1), the entry date, the period bounds,
                                // and the onsite status-change RN.
                                createAutoLaborEntry(
                                        hoursAndBillable
                                        .get(i1)[1],
                                        hoursAndBillable
                                        .get(i1)[0],
                                        "onsite", null,
                                        null, -1, entryDate,
                                        firstDate, lastDate, rn);
                            }
                        }
                    } else { // we're finishing a travel [entry]
                        // Leaving travel for anything other than onsite-ending logic. Time-based
                        // travel labor is made only when configAutoTravelMiles is absent; a
                        // missing key is treated as -1.
                        double autoTravelMileage;
                        try {
                            autoTravelMileage = TechAnywhereDroid.configs.getDouble("configAutoTravelMiles");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            autoTravelMileage = -1;
                        }
                        // When auto travel mileage is configured, no hours-based travel entry is
                        // created here; mileage is handled on the check-in path instead.
                        if (autoTravelMileage == -1) {
                            hoursAndBillable = calculateHoursAndBillable(firstDate, lastDate, "TravelToOnsite");
                            if (hoursAndBillable.size() > 0) {
                                TechAnywhereDroid.logMessage(
                                        "timestamping.txt",
                                        "Caclulated hours and billable hours: "
                                        + hoursAndBillable
                                        .get(0)[0] + " and "
                                        + hoursAndBillable
                                        .get(0)[1] + ".");
                            } else {
                                TechAnywhereDroid.logMessage(
                                        "timestamping.txt",
                                            "calculateHoursAndBillable() returned no results.");
                            }
                            // Same per-day dating as the onsite loop. Each travel entry carries
                            // the route distance if one was computed above, or -1, and
                            // status-change RN "-1".
                            for (int i = 0; i < hoursAndBillable.size(); i++) {
                                Calendar entryDate = Calendar.getInstance();
                                entryDate.setTime(firstDate);
                                entryDate.set(Calendar.DAY_OF_MONTH,
                                        entryDate.get(Calendar.DAY_OF_MONTH)
                                        + i);
                                TechAnywhereDroid
                                .logMessage(
                                        "timestamping.txt",
                                        "About to call createAutoLaborEntry().");

                                createAutoLaborEntry(hoursAndBillable
                                        .get(i)[1],
                                        hoursAndBillable.get(i)[0], "travel", null,
                                        null, distance, entryDate,
                                        firstDate, lastDate, "-1");
                            }
                        }
                    }

                    // Only after single-equipment onsite labor, and only when the new status is
                    // neither travel nor onsite, is the tech offered the next work order.
                    if (singleSpecifiedEquipment) {
                        if ((newS.toLowerCase(Locale.getDefault())
                            .equals("travel") || newS
                            .toLowerCase(Locale.getDefault()).equals("onsite"))) {
                            // do nothing
                        } else {
                            optionSelected = false;
                            buildNextWorkOrderConfirmationDialog();
                        }
                    }
                } else {
                    // the original status change is missing, so no labor entry can be made
                    TechAnywhereDroid
                    .getDatabase(this)
                    .execSQL(
                            "UPDATE wo_status_change_list "
                            + "SET Description = Description || CASE WHEN Description != '' THEN '\n' ELSE '' END || ?, "
                            + "AutoLaborSent = 'n' "
                            + "WHERE RN = "
                            + "(SELECT MAX(CAST(RN AS INTEGER)) FROM wo_status_change_list)",
                            new String[]{"ERROR - original status change missing [no labor entry can be generated]."});
                    // The UPDATE above appended the error text to the Description of the
                    // highest-RN row, which is the change inserted earlier in this call. A newline
                    // is added only if Description already had text, and AutoLaborSent becomes
                    // "n". The alert below also cancels the caller's progress dialog.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            TechAnywhereDroid.logMessage("timestamping.txt",
                                    "ERROR - original status change missing [no labor entry can be generated].");
                            new AlertDialog.Builder(OpenMain.this)
                            .setIconAttribute(android.R.attr.alertDialogIcon)
                            .setTitle("Error")
                            .setMessage("An error occurred while attempting to auto-generate a labor entry - missing original status change.  A labor entry will NOT be generated.")
                            .setNeutralButton("OK", null)
                            .setCancelable(false).show();
                            progressDialog.cancel();
                        }
                    });
                    // The reschedule dialog is still offered in this error case, with 3 for
                    // completed or treat-as-complete statuses and 0 otherwise.
                    if (TechAnywhereDroid.treatStatusAsReschedule(newStatus)) {
                        boolean completed = false;
                        if (newS.equals("completed") || isSpecialRLAStatus) {
                            completed = true;
                        }
                        TechAnywhereDroid.buildRescheduleDialog(this, currentWOId, (completed ? 3 : 0), newStatus);
                    }
                    // Returning here skips the treat-as-complete rewrite, the onsite message, the
                    // trip charge and every send and Target step for this change.
                    return;
                }
            } else if (newS.equals("travel")) {
                // Reached when no auto labor applies and the tech starts travelling. Travel
                // distance may then be recorded as a reimbursable.
                boolean showGoals = false;
                double autoTravelMileage = -1;
                    
                //config section   
                try {
                    // -1 means auto travel mileage is not configured, and it is also used when the
                    // key is missing.
                    autoTravelMileage = TechAnywhereDroid.configs.getDouble("configAutoTravelMiles");
                } catch (JSONException e) {
                    e.printStackTrace();
                    autoTravelMileage = -1;
                }
                        
                // Same rule as configCheckReimburse above: the flag must be set and the
                // reimbursable travel rate id must be non-blank.
                try {
                    showGoals = TechAnywhereDroid.configs.getBoolean("configCheckOnsiteChanges");
                    if (TechAnywhereDroid.configs.getString("configOtherRateIdForReimbursableTravel").trim().equals("")) {
                        showGoals = false;
                    }
                } catch (JSONException je) {
                    je.printStackTrace();
                }

                // With mileage configured and a prompt allowed, the tech is asked about the first
                // check-in of the day. The answer picks home-to-job travel (YES) or job-to-job
                // distance (NO).
                if (promptCheckIn && autoTravelMileage != -1) { 
                    // travel mileage is set, so ask whether this is the first check-in of the day
                    runOnUiThread(new Runnable() {
                        // This flag belongs to the Runnable, so both buttons of this one dialog
                        // share it. At most one distance thread starts, whichever button is
                        // pressed first.
                        private boolean checkInOptionSelected = false;

                        public void run() {
                            TechAnywhereDroid.logMessage("timestamping.txt", "Asking user if they are checking in for the day.");

                            new AlertDialog.Builder(OpenMain.this)
                            .setTitle("Please Confirm")
                            .setMessage("Is this your first check-in today?")
                            .setPositiveButton("YES",
                                    new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog,
                                        int whichButton) {

                                    TechAnywhereDroid
                                    .logMessage(
                                            "timestamping.txt",
                                            "Selected checking IN for the day");
                                    // The answer is appended as a line to the newest status-change
                                    // row, the one inserted in this call, and AutoLaborSent is set
                                    // to "n".
                                    TechAnywhereDroid
                                    .getDatabase(
                                            OpenMain.this)
                                            .execSQL(
                                                    "UPDATE wo_status_change_list "
                                                    + "SET Description = Description || CASE WHEN Description != '' THEN '\n' ELSE '' END || ?, "
                                                    + "AutoLaborSent = 'n' "
                                                    + "WHERE RN = "
                                                    + "(SELECT MAX(CAST(RN AS INTEGER)) FROM wo_status_change_list)",
                                                    new String[]{"Selected checking IN for the day."});

                                    // The newest RN ties the travel calculation to the status
                                    // change just recorded. The value stays "-1" if the query
                                    // yields no row.
                                    Cursor statusChangeCursor =
                                        TechAnywhereDroid.getDatabase(OpenMain.this)
                                    .rawQuery(
                                            "SELECT MAX(CAST(RN AS INTEGER)) FROM wo_status_change_list",
                                                    null);
                                    String statusChangeRN = "-1";
                                    if (statusChangeCursor
                                            .moveToFirst()) {
                                        statusChangeRN = statusChangeCursor
                                        .getString(0);
                                    }
                                    statusChangeCursor
                                    .close();

                                    if (!checkInOptionSelected) {
                                        checkInOptionSelected = true; // prevents errant doubleclicks which thus prevent repeat-calls to this method
                                        final ProgressDialog dialog2 = ProgressDialog
                                        .show(OpenMain.this,
                                                "Please Wait",
                                                "Calculating distance...");
                                        final String finalStatusChangeRN = statusChangeRN;
                                        // The distance work runs off the UI thread with a progress
                                        // dialog shown. Errors show an alert, and the finally
                                        // block always closes the progress dialog on the UI
                                        // thread.
                                        new Thread() {
                                            public void run() {
                                                try {
                                                    // YES path: calculateTravelTimeHome is called with
                                                    // two false flags and the newest status-change RN.
                                                    calculateTravelTimeHome(false, false, finalStatusChangeRN);
                                                } catch (final Exception ex) {
                                                    ex.printStackTrace();
                                                    TechAnywhereDroid.logMessage(
                                                            "timestamping.txt",
                                                            "General exception thrown by calculateTravelTimeHome method: "
                                                            + ex
                                                            .toString());
                                                    runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            new AlertDialog.Builder(OpenMain.this)
                                                            .setIconAttribute(android.R.attr.alertDialogIcon)
                                                            .setTitle("Error")
                                                            .setMessage("An error occurred while attempting to calculate distance.")
                                                            .setNeutralButton("OK", null).show();
                                                        }
                                                    });
                                                } finally {
                                                    runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            dialog2.cancel();
                                                        }
                                                    });
                                                }
                                            }
                                        }.start();
                                    }
                                }
                            })
                            .setNegativeButton("NO",
                                    new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog,
                                        int whichButton) {
                                    TechAnywhereDroid
                                    .logMessage(
                                            "timestamping.txt",
                                            "User selected not checking in for the day.");
                                    String msg = "Selected NOT checking IN for the day";
                                    TechAnywhereDroid
                                    .getDatabase(
                                            OpenMain.this)
                                            .execSQL(
                                                    "UPDATE wo_status_change_list "
                                                    + "SET Description = Description || CASE WHEN Description != '' THEN '\n' ELSE '' END || ?, "
                                                    + "AutoLaborSent = 'n' "
                                                    + "WHERE RN = "
                                                    + "(SELECT MAX(CAST(RN AS INTEGER)) FROM wo_status_change_list)",
                                                    new String[]{msg});

                                    Cursor statusChangeCursor = TechAnywhereDroid
                                    .getDatabase(OpenMain.this)
                                    .rawQuery(
                                            "SELECT MAX(CAST(RN AS INTEGER)) FROM wo_status_change_list",
                                                    null);
                                    String statusChangeRN = "-1";
                                    if (statusChangeCursor
                                            .moveToFirst()) {
                                        statusChangeRN = statusChangeCursor
                                        .getString(0);
                                    }
                                    statusChangeCursor
                                    .close();

                                    if (!checkInOptionSelected) {
                                        checkInOptionSelected = true; // prevents errant doubleclicks which thus prevent repeat-calls to this method
                                        final ProgressDialog dialog2 = ProgressDialog
                                        .show(OpenMain.this,
                                                "Please Wait",
                                                "Calculating distance...");
                                        final String finalStatusChangeRN = statusChangeRN;
                                        new Thread() {
                                            public void run() {
                                                try {
                                                    // NO path: the distance comes from calculateDistance
                                                    // for this work order. A reimbursable and a labor
                                                    // entry are saved only when it is greater than 0, so
                                                    // 0 or a negative result records nothing.
                                                    double distance = calculateDistance(OpenMain.this, currentWOId, currentWODateScheduled);
                                                    if (distance > 0) {
                                                        saveMiscReimbursable(currentWOId, distance, OpenMain.this, finalStatusChangeRN, currentWOTechRn);
                                                        createLaborEntryFromDistance(currentWOId, distance, finalStatusChangeRN);
                                                    }
                                                } catch (final Exception ex) {
                                                    ex.printStackTrace();
                                                    TechAnywhereDroid.logMessage(
                                                            "timestamping.txt",
                                                            "General exception thrown by calculateTravelTimeHome method: "
                                                            + ex
                                                            .toString());
                                                    runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            new AlertDialog.Builder(OpenMain.this)
                                                            .setIconAttribute(android.R.attr.alertDialogIcon)
                                                            .setTitle("Error")
                                                            .setMessage("An error occurred while attempting to calculate distance.")
                                                            .setNeutralButton("OK", null).show();
                                                        }
                                                    });
                                                } finally {
                                                    runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            dialog2.cancel();
                                                        }
                                                    });
                                                }
                                            }
                                        }.start();
                                    }
                                }
                            })
                            .setCancelable(false).show();
                        }
                    });
                } else if (showGoals) {
                    // Without the check-in prompt, the distance is only saved as a reimbursable
                    // with status-change RN "-1", on the calling thread; no labor entry is made.
                    distance = calculateDistance(this, currentWOId, currentWODateScheduled);
                    if (distance > 0) {
                        saveMiscReimbursable(currentWOId, distance, this, "-1", currentWOTechRn);
                    }
                }
            } else if (promptCheckIn) { // coming back from end day travel, calculate the travel home
                // Not travelling, but prompts are allowed. When the tech comes back from "end day
                // travel", the trip home is calculated.
                if (oldS.toLowerCase(Locale.getDefault())
                        .equals("end day travel")) {
                    // Finds the newest "end day travel" change of this work order, so the
                    // home-travel entry refers to the period that is ending.
                    Cursor statusChangeCursor = TechAnywhereDroid
                    .getDatabase(this)
                    .rawQuery(
                            "SELECT MAX(CAST(RN AS INTEGER)) FROM wo_status_change_list "
                            + "WHERE Status = 'end day travel' AND [Work Order Id] = ?",
                                    new String[]{currentWOId});
                    String statusChangeRN = "-1";
                    if (statusChangeCursor
                            .moveToFirst()) {
                        statusChangeRN = statusChangeCursor
                        .getString(0);
                    }

                    // The first flag is true here, unlike the check-in path, and the call runs on
                    // the current thread.
                    calculateTravelTimeHome(true, false, statusChangeRN);
                }
            }
        } catch (JSONException je) {
            je.printStackTrace();
        } catch (ParseException pe) {
            pe.printStackTrace();
        }

        if (!newS.equals("completed") || !isSpecialRLAStatus) {
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(OpenMain.this,
                            "Work Order " + currentWOId + "'s status has changed from " + oldS + " to " + newS,
                            Toast.LENGTH_LONG).show();
                }
            });
        }

        // mark the work order completed if its new status is treated as complete
        try {
            // Second pass over the treat-as-complete list. A match forces the wo_list status to
            // "completed" for the exact slot and closes the open requirements, as a literal
            // "completed" did above.
            String[] statuses = TechAnywhereDroid.configs.getString(
                    "configStatusTreatAsComplete").split(",");
            for (int i = 0; i < statuses.length; i++) {
                if (newS.equals(statuses[i].trim())) {
                    String[] params2 = { "completed", currentWOId,
                            currentWODateScheduled, currentWOTimeScheduled };
                    TechAnywhereDroid
                    .getDatabase(this)
                    .execSQL(
                            "UPDATE wo_list SET Status = ? WHERE [Work Order Id] = ?"
                            + " AND [Date Scheduled] = ? AND [Time Scheduled] = ?",
                            params2);

                    // mark the 'Open' requirements of the work order as completed
                    String[] params3 = {"Completed", currentWOId, };
                    TechAnywhereDroid
                    .getDatabase(this)
                    .execSQL(
                        "UPDATE wo_requirement_list SET "
                        + "WorkOrderStatus = ? WHERE WOTechRn IN (SELECT DISTINCT WOTechRn FROM wo_list "
                            + "WHERE [Work Order Id] = ?) AND WorkOrderStatus = 'Open'",
                            params3);

                    // From here on newS reads "completed", so the later send choice and the Target
                    // branch treat this change as a completion rather than the configured status
                    // name.
                    newS = "completed";
                }
            }
        } catch (JSONException je) {
            je.printStackTrace();
            Log.d("TA: Errors", "Failure to check if new status equals the special status in configs.");
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("TA: Errors", "Failure to check if new status equals teh special status in configs.");
        }

        // labor divider shows if the onsite labor has to be split among several pieces of specified equipment
        if (showLaborDivider) {
            // Equipment is gathered on the current thread; the dialog is built on the UI thread
            // with the same period bounds used for the hours.
            final ArrayList<String> equipList = getEquipmentForLaborDividerDialog();
            final Date finalFirstDate = firstDate;
            final Date finalLastDate = lastDate;

            runOnUiThread(new Runnable() {
                public void run() {
                    buildLaborDividerDialog(false, null, null, null, null, false, false, finalFirstDate, finalLastDate, equipList);
                }
            });
        }

        String configStatusTreatAsReschedule = "";
        String searchStatus = "";
        // The reschedule list is compared case-insensitively against newStatus. If the key is
        // missing, the empty string splits into one empty entry, which matches only a blank
        // newStatus.
        try {
            configStatusTreatAsReschedule = TechAnywhereDroid.configs.getString("configStatusTreatAsRescheduled");
        } catch (JSONException je) {
            je.printStackTrace();
        }
        String[] statusArray = configStatusTreatAsReschedule.split(",");

        boolean rescheduleStatus = false;
        for (int i = 0; i < statusArray.length; i++) {
            searchStatus = statusArray[i].toLowerCase(Locale.getDefault())
            .trim();
            if (searchStatus.equals(newStatus.toLowerCase(Locale.getDefault()).trim())) {
                rescheduleStatus = true;
            }
        }

        // A reschedule status opens the reschedule dialog with 3 when the change also completes
        // the work order and 0 otherwise. It also stops sendCompleteWO from being called below.
        if (rescheduleStatus) {
            boolean completed = false;
            if (newS.equals("completed") || isSpecialRLAStatus) {
                completed = true;
            }
            TechAnywhereDroid.buildRescheduleDialog(this, currentWOId, (completed ? 3 : 0), newStatus);            
        }

        // send the work order data
        if (!newS.equals("completed") && !isSpecialRLAStatus) {
            if (newS.equals("onsite")) {
                boolean addTripCharge = false;
                try {
                    // A trip charge is considered only when configAddTripCharge is true; a missing
                    // key means no charge.
                    addTripCharge = TechAnywhereDroid.configs.getBoolean("configAddTripCharge");
                } catch (JSONException je) {
                    je.printStackTrace();
                }

                if (addTripCharge) {
                    // the trip charge map is rmteaccssqry_dtst_qry on the
                    // rmteaccssqry table
                    TechAnywhereDroid.logMessage("timestamping.txt", "Trip charge should be added.");
                    // The map is JSON stored in rmteaccssqry under the name trip_charge_map. It
                    // maps a work order call type to the other rate id to charge.
                    Cursor travelReimbursementCursor = TechAnywhereDroid
                    .getDatabase(this)
                    .rawQuery(
                            "SELECT rmteaccssqry_dtst_qry FROM rmteaccssqry WHERE rmteaccssqry_dtst_nme = ?",
                            new String[]{"trip_charge_map"});

                    // without a trip charge map no trip charge is made
                    if (travelReimbursementCursor.moveToFirst()) {
                        // If the stored JSON does not parse, the empty object stays in place. The
                        // lookup then finds neither the call type nor "default" and logs that
                        // instead.
                        JSONObject tripChargeMap = new JSONObject();
                        try {
                            String tripChargeMapString = travelReimbursementCursor.getString(0);
                            tripChargeMap = new JSONObject(tripChargeMapString);
                        } catch (JSONException je) {
                            TechAnywhereDroid.logMessage("timestamping.txt", "ERROR - trip charge couldn't be made: " + je.toString() + ".");
                            je.printStackTrace();
                        }

                        // The CallType of this work order's scheduled date picks the map entry. If
                        // no row matches, callType stays empty and no rate id is chosen.
                        Cursor callTypeCursor = TechAnywhereDroid
                        .getDatabase(this)
                        .rawQuery("SELECT CallType FROM wo_list WHERE [Work Order Id] = ? AND [Date Scheduled] = ?",
                                new String[]{currentWOId, currentWODateScheduled});
                        String callType = "";
                        if (callTypeCursor.moveToFirst()) {
                            callType = callTypeCursor.getString(0);
                        } else {
                            TechAnywhereDroid.logMessage("timestamping.txt", "ERROR - call type for work order not found.");
                        }
                        callTypeCursor.close();

                        try {
                            String tripChargeId = "";
                            // The call type is preferred, with "default" as fallback: with
                            // {"PM":"A","default":"B"}, call type PM charges A and any other call
                            // type charges B.
                            if (!callType.equals("")) {
                                if (tripChargeMap.has(callType)) {
                                    tripChargeId = tripChargeMap.getString(callType);
                                } else if (tripChargeMap.has("default")) {
                                    tripChargeId = tripChargeMap.getString("default");
                                } else {
                                    TechAnywhereDroid.logMessage("timestamping.txt", "ERROR - trip charge map doesn't have the call type or a default.");
                                }
                            }

                            if (!tripChargeId.equals("")) {
                                Calendar cal = Calendar.getInstance();
                                // dateString is only passed into the unit price calculation. The
                                // charge row itself is dated completedDate.
                                String dateString = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(cal.getTime());

                                boolean tripChargeIdFound = false;
                                String descriptionForTripCharge = "";
                                String unitPriceForTripCharge = "";
                                String taxableForTripCharge = "";
                                String[] params4 = { tripChargeId };
                                Cursor staticReimbursableItemCursor = TechAnywhereDroid.getDatabase(this).rawQuery(
                                        "SELECT [Other Rate Description], [Unit Price], [Unit Cost] FROM static_other_rate_list WHERE [Other Rate Id] = ?",
                                        params4);
                                // The rate must exist in static_other_rate_list. Its description
                                // is always copied, but price and taxable flag are looked up only
                                // for COD work orders.
                                if (staticReimbursableItemCursor.moveToFirst()) {
                                    descriptionForTripCharge = staticReimbursableItemCursor.getString(0);
                                    if (currentWOCOD) {
                                        taxableForTripCharge = Miscellaneous.findMiscellaneousTaxableFlagForWorkOrder(TechAnywhereDroid.getDatabase(this),
                                                currentWOId);
                                        unitPriceForTripCharge = Calculations.calculateUnitPriceForOtherRate(tripChargeId, this, currentWOId, dateString, null);
                                    }
                                    tripChargeIdFound = true;
                                }
                                staticReimbursableItemCursor.close();

                                // The charge is attached to the first specified, active equipment
                                // ordered by lowercase equipment id. If there is none, equipmentId
                                // stays empty.
                                Cursor equipmentCursor = TechAnywhereDroid
                                .getDatabase(this)
                                .rawQuery(
                                        "SELECT [Equipment Id] as [Equip/Service Id], "
                                        + "[Equipment Name] as Name, "
                                        + "Manufacturer, Model, [Serial Number], "
                                        + "UnderContract AS [Under Contract], "
                                        + "WarrantyEnd AS [Warranty End], BarCodeId AS [Bar Code], RN "
                                        + "FROM wo_equipment_list "
                                        + "WHERE [Work Order Id] = ? AND lower(specified) = 'y' AND lower(inactive) = 'n' ORDER BY lower([Equipment Id])",
                                        new String[]{currentWOId});
                                String equipmentId = "";
                                if (equipmentCursor.moveToFirst()) {
                                    equipmentId = equipmentCursor.getString(0);
                                }
                                equipmentCursor.close();

                                String hiddenField = "y";
                                // Automatic entries are stored hidden ("y") unless
                                // configAutoEntriesEditable is true. A missing key throws to the
                                // JSON catch below and no charge is added.
                                if (TechAnywhereDroid.configs.getBoolean("configAutoEntriesEditable")) {
                                    hiddenField = "n";
                                }

                                if (tripChargeIdFound) {
                                    // check to see if the trip charge
                                    // has already been added to the work order
                                    boolean tripChargeNotYetAdded = true;
                                    // At most one charge per rate, work order and date: an
                                    // existing wo_other_list row with the same three values stops
                                    // a second insert when the tech goes onsite again that day.
                                    Cursor checkCursor = TechAnywhereDroid
                                    .getDatabase(this)
                                    .rawQuery(
                                            "SELECT COUNT(*) FROM wo_other_list "
                                            + "WHERE [Other Rate Id] = ? AND [Work Order Id] = ? AND Date = ?",
                                            new String[]{tripChargeId, currentWOId, completedDate});

                                    if (checkCursor.moveToFirst()) {
                                        if (checkCursor.getInt(0) > 0) {
                                            tripChargeNotYetAdded = false;
                                        }
                                    }
                                    checkCursor.close();

                                    if (tripChargeNotYetAdded) {
                                        // Fixed values include quantity and bill quantity "1" and
                                        // Transmitted "n". Unit price and price are the same
                                        // value. The RN at index 8 is a yyMMddHHmmssS timestamp of
                                        // now.
                                        String[] tripChargeParams = { 
                                                "1", 
                                                "",
                                                tripChargeId, 
                                                descriptionForTripCharge,
                                                equipmentId, 
                                                "", 
                                                currentWOId, 
                                                "n",
                                                new SimpleDateFormat("yyMMddHHmmssS", Locale.getDefault()).format(cal.getTime()),
                                                completedDate, 
                                                unitPriceForTripCharge, 
                                                unitPriceForTripCharge,
                                                taxableForTripCharge, 
                                                "1", 
                                                "", 
                                                "", 
                                                hiddenField, 
                                                "" };

                                        TechAnywhereDroid
                                        .getDatabase(this)
                                        .execSQL(
                                                "INSERT INTO wo_other_list (Quantity, [Unit Cost], [Other Rate Id], "
                                                + "[Other Rate Description], [Equipment Id], [PO#], [Work Order Id], "
                                                + "Transmitted, RN, Date, [Unit Price], Price, Taxable, BillQty, POQty, "
                                                + "ServerPO, SignedOff,QuoteRN) "
                                                + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                                                tripChargeParams);

                                        // The requirement table is told about the new row by its
                                        // RN, tripChargeParams[8], so the order of the array must
                                        // not change.
                                        TechAnywhereDroid.updateRequirementTableWithInsertion(
                                                this, 
                                                currentWOTechRn, 
                                                tripChargeParams[8],
                                                2
                                        );

                                        TechAnywhereDroid
                                        .logMessage(
                                                "timestamping.txt",
                                                "Trip charge " + tripChargeId + " added for work order " + currentWOId + " on " + completedDate
                                                + " for equipment " + equipmentId + ".");
                                    } else {
                                        TechAnywhereDroid.logMessage("timestamping.txt", "Trip charge already added for work order " + currentWOId + " on "
                                                + completedDate + ".");
                                    }
                                } else {
                                    // Reached when the rate id is not in static_other_rate_list.
                                    // Which error is logged depends on whether an equipment id was
                                    // found.
                                    if (equipmentId.equals("")) {
                                        TechAnywhereDroid
                                        .logMessage(
                                                "timestamping.txt",
                                                "ERROR - equipment for work order "
                                                + currentWOId
                                                + " not found.");
                                    } else {
                                        TechAnywhereDroid.logMessage("timestamping.txt", "ERROR - other rate id '" + tripChargeId + "' not found.");
                                    }
                                }
                            } else {
                                TechAnywhereDroid.logMessage("timestamping.txt", "ERROR - no other rate id found.");
                            }
                        } catch (JSONException je) {
                            je.printStackTrace();
                            TechAnywhereDroid.logMessage("timestamping.txt", "ERROR - json exception: " + je.toString() + ".");
                        }
                    } else {
                        TechAnywhereDroid.logMessage("timestamping.txt", "No trip charge map RAQ (no trip charge made).");
                    }
                    travelReimbursementCursor.close();
                }

                // show onsite message if there is one
                if (newS.equals("onsite")) {
                    // The message shows only when configOnsiteMessage is non-blank. A missing key
                    // leaves both strings empty, and then no dialog appears.
                    String onsiteMessage = "";
                    String clientId = "";
                    try {
                        onsiteMessage = TechAnywhereDroid.configs.getString("configOnsiteMessage");
                        clientId = TechAnywhereDroid.configs.getString("configDBClientNumber");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (!onsiteMessage.trim().equals("")) {
                        final String finalOnsiteMessage = onsiteMessage;
                        final String finalClientId = clientId;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                View view = View.inflate(OpenMain.this,
                                        R.layout.onsite_message_dialog, null);

                                DisplayMetrics dm = new DisplayMetrics();
                                getWindowManager().getDefaultDisplay().getMetrics(dm);
                                int height = dm.heightPixels;
                                int width = dm.widthPixels;

                                ImageView miniLogo = (ImageView) view
                                .findViewById(R.id.onsiteMessageImage);
                                // A logo is shown only for the two client numbers listed; any
                                // other configDBClientNumber hides the image.
                                switch (finalClientId) {
                                case "0000":
                                    miniLogo.setImageResource(R.drawable.c8335_1761);
                                    break;
                                case "1761": 
                                    miniLogo.setImageResource(R.drawable.c8335_1761);
                                    break;
                                default:
                                    miniLogo.setVisibility(View.GONE);
                                }

                                TextView messageText = (TextView) view.findViewById(R.id.onsiteMessageText);
                                messageText.setText(finalOnsiteMessage);

                                new AlertDialog.Builder(OpenMain.this)
                                .setView(view)
                                .setTitle("Please Confirm")
                                .setPositiveButton(getResources().getString(R.string.PROCEED),
                                        new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog,
                                            int which) {
                                        // Opening scripts are closing-script questions whose text
                                        // starts with configStartOpeningScriptsWith; "|" is used
                                        // when that key is missing. A prefix containing % or _
                                        // would act as a LIKE wildcard.
                                        String closeCallQuestionPrefix = "";
                                        try {
                                            closeCallQuestionPrefix = TechAnywhereDroid.configs
                                            .getString("configStartOpeningScriptsWith");
                                        } catch (JSONException je) {
                                            je.printStackTrace();
                                            closeCallQuestionPrefix = "|";
                                        }
                                        // open the opening call scripts if there are any
                                        Cursor closingScriptCursor = TechAnywhereDroid
                                        .getDatabase(OpenMain.this)
                                        .rawQuery(
                                                "SELECT Question, Response, RN, Transmitted FROM wo_closing_script_list "
                                                + "WHERE [Work Order Id] = ? "
                                                + "AND RN NOT LIKE 'QA%' AND Question LIKE ? "
                                                + "ORDER BY length(RN), RN",
                                                        new String[]{
                                                                currentWOId,
                                                                closeCallQuestionPrefix
                                                                + "%"});
                                        // Rows whose RN starts with QA are excluded. Sorting by
                                        // length then text orders numeric RNs naturally ("2"
                                        // before "10"). The scripts screen opens only if at least
                                        // one row matches, with onlyOpening set and request code
                                        // 0.
                                        if (closingScriptCursor.getCount() > 0) {
                                            Bundle b = new Bundle();
                                            b.putString("wo_id", currentWOId);
                                            b.putString("wo_date", currentWODateScheduled);
                                            b.putString("wo_time", currentWOTimeScheduled); 
                                            b.putString("siteName", currentBundle.getString("siteName"));
                                            b.putBoolean("newWO", false);
                                            b.putBoolean("onlyOpening", true);
                                            Intent i = new Intent(OpenMain.this, ClosingCallScripts.class);
                                            i.putExtras(b);
                                            startActivityForResult(i, 0);
                                        }
                                        closingScriptCursor.close();

                                    }
                                })
                                .setCancelable(false)
                                .show();
                            }
                        });
                    }
                }
            }
            // The caller's progress dialog is handed to sendQuickSync for every non-completing
            // change, including the onsite paths above.
            sendQuickSync(progressDialog);
        } else if (!rescheduleStatus) {
            // Completing changes that are not reschedules are sent right away, except Target work
            // orders with integration on. Those are sent from the Target dialogs below.
            boolean configEnableTargetIntegration = false;
            try {
                configEnableTargetIntegration = TechAnywhereDroid.configs.getBoolean("configEnableTargetIntegration");
            } catch (JSONException je) {
                je.printStackTrace();
            }
            if (!configEnableTargetIntegration
                    || !TargetIntegration.isTargetWorkOrder(this, currentWOId)) {
                sendCompleteWO(progressDialog);
            }
        }

        boolean configEnableTargetIntegration = false;
        // Whether or not Target integration login is live
        boolean configEnableTargetIntegrationLive = true;
        String Target_companyId = "";
        String Target_companyName = "";

        // All four keys are read in one try, so a missing earlier key leaves the later ones at
        // their defaults. Live defaults to true, and company id and name stay empty.
        try {
            configEnableTargetIntegration = TechAnywhereDroid.configs.getBoolean("configEnableTargetIntegration");
            configEnableTargetIntegrationLive = TechAnywhereDroid.configs.getBoolean("configEnableTargetIntegrationLive");
            Target_companyId = TechAnywhereDroid.configs.getString("configTargetCompanyId");
            Target_companyName = TechAnywhereDroid.configs.getString("configTargetCompanyName");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String finalTargetCompanyName = Target_companyName;
        final String finalTargetCompanyId = Target_companyId;
        final boolean finalTargetIntegrationLive = configEnableTargetIntegrationLive;
        final String finalLatitude = gpsLatitude;
        final String finalLongitude = gpsLongitude;

        // Target prompts apply only with integration on and only to work orders that
        // TargetIntegration identifies as Target ones. The branch is chosen by newS after the
        // treat-as-complete rewrite.
        if (configEnableTargetIntegration && TargetIntegration.isTargetWorkOrder(OpenMain.this, currentWOId)) {
            // Travel: the first answer reports en route. The second asks for a reason, where the
            // first five choices create a follow-up and the last one checks out.
            if (newS.equals("travel")) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        new AlertDialog.Builder(OpenMain.this)
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .setTitle(R.string.TargetIVRQuestion)
                        .setMessage(R.string.Target_travelQuestion)
                        .setPositiveButton(
                                R.string.Target_travelOption1,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        new Thread() {
                                            public void run() {
                                                TargetIntegration.setEnrouteToVisit(OpenMain.this,
                                                        currentWOId,
                                                        currentWODateScheduled,
                                                        currentWOTimeScheduled,
                                                        finalTargetCompanyName,
                                                        finalTargetCompanyId,
                                                        finalTargetIntegrationLive,
                                                        newS);
                                            }
                                        }.start();
                                    }
                                }).setNegativeButton(R.string.Target_travelOption2,
                                new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                final View view = View.inflate(OpenMain.this, R.layout.statusselect, null);
                                ((TextView) view.findViewById(R.id.textView1)).setText(R.string.Target_travelFollowupQuestion);
                                // Each option pairs its label with a path and a follow-up message.
                                // Options 1 to 4 send AdditionalWork, option 5 sends
                                // PendingProposal, and option 6 checks out with no message.
                                final ArrayAdapter<TargetSpinnerOption> adapter = new ArrayAdapter<TargetSpinnerOption>(
                                        OpenMain.this, R.layout.db_spinner_item);
                                adapter.add(new TargetSpinnerOption(
                                        getString(R.string.Target_travelSuboption1),
                                        TargetSpinnerOption.TARGET_PATH.FOLLOW_UP,
                                        getString(R.string.AdditionalWork)));
                                adapter.add(new TargetSpinnerOption(
                                        getString(R.string.Target_travelSuboption2),
                                        TargetSpinnerOption.TARGET_PATH.FOLLOW_UP,
                                        getString(R.string.AdditionalWork)));
                                adapter.add(new TargetSpinnerOption(
                                        getString(R.string.Target_travelSuboption3),
                                        TargetSpinnerOption.TARGET_PATH.FOLLOW_UP,
                                        getString(R.string.AdditionalWork)));
                                adapter.add(new TargetSpinnerOption(
                                        getString(R.string.Target_travelSuboption4),
                                        TargetSpinnerOption.TARGET_PATH.FOLLOW_UP,
                                        getString(R.string.AdditionalWork)));
                                adapter.add(new TargetSpinnerOption(
                                        getString(R.string.Target_travelSuboption5),
                                        TargetSpinnerOption.TARGET_PATH.FOLLOW_UP,
                                        getString(R.string.PendingProposal)));
                                adapter.add(new TargetSpinnerOption(
                                        getString(R.string.Target_travelSuboption6),
                                        TargetSpinnerOption.TARGET_PATH.CHECK_OUT,
                                        ""));
                                final Spinner optionSpinner = (Spinner) view.findViewById(R.id.statusSelectSpinner);
                                optionSpinner.setAdapter(adapter);

                                new AlertDialog.Builder(OpenMain.this)
                                .setIconAttribute(android.R.attr.alertDialogIcon)
                                .setTitle(R.string.TargetIVRQuestion)
                                .setView(view)
                                .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        new Thread() {
                                            public void run() {
                                                // The selected option is read inside the new thread,
                                                // and its path decides between createFollowUp and
                                                // setCheckout. Both calls pass the coordinates
                                                // captured when the status change was saved.
                                                TargetSpinnerOption selectedOption = (TargetSpinnerOption) optionSpinner.getSelectedItem();
                                                if (selectedOption.getPath() == TargetSpinnerOption.TARGET_PATH.FOLLOW_UP) {
                                                    TargetIntegration.createFollowUp(OpenMain.this, 
                                                            currentWOId, 
                                                            currentWODateScheduled, 
                                                            currentWOTimeScheduled,
                                                            finalTargetCompanyName,
                                                            finalTargetCompanyId,
                                                            finalLatitude,
                                                            finalLongitude,
                                                            finalTargetIntegrationLive,
                                                            selectedOption.getOption(), 
                                                            selectedOption.getFollowUpMessage(), false, newS);
                                                } else if (selectedOption.getPath() == TargetSpinnerOption.TARGET_PATH.CHECK_OUT) {
                                                    TargetIntegration.setCheckout(OpenMain.this, 
                                                            currentWOId,
                                                            currentWODateScheduled, 
                                                            currentWOTimeScheduled,
                                                            finalTargetCompanyName,
                                                            finalTargetCompanyId,
                                                            finalLatitude,
                                                            finalLongitude,
                                                            finalTargetIntegrationLive,
                                                            newS,
                                                            false, null);
                                                }
                                            };
                                        }.start();
                                    }
                                }).setCancelable(false).show();
                            }
                        }).setCancelable(false).show();
                    }
                });
            } else if (newS.equals("onsite")) {
                // Onsite: YES reports check-in on a new thread, passing true as the last argument;
                // NO is only logged.
                runOnUiThread(new Runnable() {
                    public void run() {
                        new AlertDialog.Builder(OpenMain.this)
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .setTitle(R.string.TargetIVRQuestion)
                        .setMessage(R.string.Target_onsiteQuestion)
                        .setPositiveButton(R.string.YES,
                                new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                new Thread() {
                                    public void run() {
                                        TargetIntegration.setCheckin(OpenMain.this, 
                                                currentWOId, 
                                                currentWODateScheduled, 
                                                currentWOTimeScheduled,
                                                finalTargetCompanyName,
                                                finalTargetCompanyId,
                                                finalLatitude,
                                                finalLongitude,
                                                newS, 
                                                finalTargetIntegrationLive, true);
                                    }
                                }.start();
                            }
                        }).setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                TechAnywhereDroid.logMessage(
                                        "target.txt",
                                        "Tech selected no to onsite question.");
                            }
                        }).setCancelable(false).show();
                    }
                });
            } else if (!newS.equals("completed") && !isSpecialRLAStatus) {
                // change is status of work order, when status was already
                // onsite.  Prompt the tech.
                if (oldS.equals("onsite")) {
                    // Other statuses after onsite: the question is asked only while an open visit
                    // exists. -1 means every visit is already checked out, followed up or
                    // cancelled, so the method simply ends.
                    int visitId = TargetIntegration.getVisitIdForWorkOrder(OpenMain.this, currentWOId);
                    if (visitId == -1) {
                        TechAnywhereDroid
                        .logMessage(
                                "target.txt",
                                "No visit found that wasn't completed [check-out, follow-up, cancelled] already. Not prompting the tech with onsite->other question");
                        return;
                    }
                    // YES offers two follow-up reasons, AdditionalWork and PendingProposal, and
                    // the chosen one is sent with createFollowUp on a new thread. NO is only
                    // logged.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            new AlertDialog.Builder(OpenMain.this)
                            .setIconAttribute(android.R.attr.alertDialogIcon)
                            .setTitle(R.string.TargetIVRQuestion)
                            .setMessage(R.string.Target_otherQuestion)
                            .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    final View view = View.inflate(OpenMain.this, R.layout.statusselect, null);
                                    ((TextView) view.findViewById(R.id.textView1)).setText(R.string.Target_otherFollowupQuestion);
                                    final ArrayAdapter<TargetSpinnerOption> adapter = new ArrayAdapter<TargetSpinnerOption>(
                                            OpenMain.this, R.layout.db_spinner_item);
                                    adapter.add(new TargetSpinnerOption(
                                            getString(R.string.Target_otherSuboption1),
                                            TargetSpinnerOption.TARGET_PATH.FOLLOW_UP,
                                            getString(R.string.AdditionalWork)));
                                    adapter.add(new TargetSpinnerOption(
                                            getString(R.string.Target_otherSuboption2),
                                            TargetSpinnerOption.TARGET_PATH.FOLLOW_UP,
                                            getString(R.string.PendingProposal)));
                                    final Spinner optionSpinner = (Spinner) view.findViewById(R.id.statusSelectSpinner);
                                    optionSpinner.setAdapter(adapter);

                                    new AlertDialog.Builder(OpenMain.this)
                                    .setIconAttribute(android.R.attr.alertDialogIcon)
                                    .setTitle(R.string.TargetIVRQuestion)
                                    .setView(view)
                                    .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            new Thread() {
                                                public void run() {
                                                    TargetSpinnerOption selectedOption = (TargetSpinnerOption) optionSpinner.getSelectedItem();
                                                    TargetIntegration.createFollowUp(OpenMain.this, 
                                                            currentWOId, 
                                                            currentWODateScheduled,
                                                            currentWOTimeScheduled, 
                                                            finalTargetCompanyName,
                                                            finalTargetCompanyId,
                                                            finalLatitude,
                                                            finalLongitude,
                                                            finalTargetIntegrationLive,
                                                            selectedOption.getOption(),
                                                            selectedOption.getFollowUpMessage(), 
                                                            false, newS);
                                                }
                                            }.start();
                                        }
                                    }).setCancelable(false).show();
                                }
                            }).setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    TechAnywhereDroid
                                    .logMessage(
                                            "target.txt",
                                            "Tech selected no to other status question.");
                                }
                            }).setCancelable(false).show();
                        }
                    });

                }
            } else {
                // only ask the tech about Target if there is still an open visit
                int visitId = TargetIntegration.getVisitIdForWorkOrder(
                        OpenMain.this, currentWOId);
                // Completed with no open visit: nothing is asked, and the work order is sent at
                // once with a new progress dialog. sendCompleteWO was skipped earlier for Target
                // work orders.
                if (visitId == -1) {
                    TechAnywhereDroid
                    .logMessage(
                            "target.txt",
                            "No visit found that wasn't completed [check-out, follow-up, cancelled] already. Not prompting the tech with completed/treat-as-complete question");
                    runOnUiThread(new Runnable() {
                        public void run() {

                            ProgressDialog pd2 = ProgressDialog.show(OpenMain.this,
                                    getString(R.string.PleaseWait),
                                    getString(R.string.CompletingWorkOrderDotDotDot));

                            sendCompleteWO(pd2);
                        }
                    });
                } else {
                    // Completed with an open visit: the tech is asked about checking out, and the
                    // work order is sent whichever answer is chosen.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            new AlertDialog.Builder(OpenMain.this)
                            .setIconAttribute(android.R.attr.alertDialogIcon)
                            .setTitle(R.string.TargetIVRQuestion)
                            .setMessage(R.string.Target_completedQuestion)
                            .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    new Thread() {
                                        public void run() {
                                            // setCheckout runs on its own thread while
                                            // sendCompleteWO starts at once on the UI thread, so
                                            // the two are not ordered relative to each other.
                                            TargetIntegration.setCheckout(OpenMain.this, 
                                                    currentWOId,
                                                    currentWODateScheduled, 
                                                    currentWOTimeScheduled,
                                                    finalTargetCompanyName,
                                                    finalTargetCompanyId,
                                                    finalLatitude,
                                                    finalLongitude,
                                                    finalTargetIntegrationLive,
                                                    newS,
                                                    false, null);
                                        }
                                    }.start();

                                    ProgressDialog pd2 = ProgressDialog.show(
                                            OpenMain.this,
                                            getString(R.string.PleaseWait),
                                            getString(R.string.CompletingWorkOrderDotDotDot));

                                    sendCompleteWO(pd2);
                                }
                            }).setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    TechAnywhereDroid
                                    .logMessage(
                                            "target.txt",
                                            "Tech selected no to completed/treat-as-complete question.");

                                    ProgressDialog pd2 = ProgressDialog.show(
                                            OpenMain.this,
                                            getString(R.string.PleaseWait),
                                            getString(R.string.CompletingWorkOrderDotDotDot));

                                    sendCompleteWO(pd2);
                                }
                            }).setCancelable(false).show();
                        }
                    });
                }
            }
        }
    }
}
