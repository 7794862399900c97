/*
 * Routes taps on a work order's action list: the last position runs the receipt and clock-out
 * checks, one position with the "original" quote method opens or creates a parent quote, and any
 * other enabled or required position opens its screen with the shared currentBundle. The screen
 * comes from pages or pagesCOD depending on currentWOCOD, and each launch expects a result with
 * its own request code. The current* fields must describe the open work order before any tap
 * arrives. changeWorkOrderStatus captures the device timestamp and time-zone offsets into fields,
 * reads the stored status, then hands off to confirmStatusChanges and finishWorkOrderStatus.
 */
package com.lorrilia.techanywhere;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.AdapterView;
import android.widget.Toast;
import com.lorrilia.adapters.GpsServiceOpenMainHelper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import org.json.JSONException;

public class OpenMain extends BaseListActivity {

    /**
     * Screens indexed by action-list position; the last entry is the receipt step, which
     * doStatusSpinnerItemClick treats specially.
     */
    private final Class<?>[] pages;

    // Pages used instead of pages when the work order is COD
    private final Class<?>[] pagesCOD;

    /**
     * Indexed in parallel with pages; a position that is neither enabled nor required ignores
     * taps.
     */
    private final boolean[] enabled;
    private final boolean[] required;

    /**
     * Extras passed to every launched screen; taps add keys to it, so a key such as
     * "unacknowledged" persists for later launches.
     */
    private Bundle currentBundle;
    private String currentStatus;
    /**
     * Unboxed when choosing between pages and pagesCOD, so it must be non-null before a tap
     * reaches that choice.
     */
    private Boolean currentWOCOD;
    private String currentWODateScheduled;
    private String currentWOId;
    private String currentWOTechRn;
    private String currentWOTimeScheduled;
    private String siteName;

    /**
     * Filled by changeWorkOrderStatus for the status-finishing step, together with woTechRN.
     */
    public String date;
    public String time;
    public String woTechRN;
    /**
     * Target and previously stored status, compared by confirmStatusChanges.
     */
    private String newS;
    private String oldS;

    /**
     * Offsets in hours as two-decimal strings plus the zone ID, captured with date and time.
     */
    private String timeZone;
    private String dst;
    private String timeZoneName;

    private String newStatus;

    /**
     * Reset whenever a clock-out is confirmed; this class only resets it and never reads it.
     */
    private boolean lvOptionSelected;
    /**
     * Guards the next-work-order YES button so repeated taps start only one location request.
     */
    private boolean lvOptionSelected2;

    /**
     * Carries the CLOCKING_OUT_YES path into requestLocation.
     */
    private GpsServiceOpenMainHelper helper;

    /**
     * Handles a tap at index, which must be a valid index into pages, enabled and required unless
     * it is the last position.
     */
    private void doStatusSpinnerItemClick(AdapterView<?> view, int index) {

        // Done on every tap so each launched screen receives the current tech RN.
        currentBundle.putString("woTechRn", currentWOTechRn);

        // The last position produces a receipt, so it runs the completion checks instead of
        // opening its page directly.
        if (index == (pages.length - 1)) {

            String[] errorList = {};

            try {
                // A JSONException leaves errorList empty, so the flow continues after the toast as
                // if no issues were found.
                errorList = TechAnywhereDroid.checkMetricsAndClosingCallScripts(currentWOId, currentWODateScheduled,
                        currentWOTechRn, this, false);
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
                Toast.makeText(
                        this,
                        "Error while confirming Metrics and Closing Call Scripts were completed.  If this problem persists, then please contact Technical Support",
                        Toast.LENGTH_SHORT).show();
            }

            // Any reported issue blocks the receipt entirely; the dialog lists them and nothing
            // else happens.
            if (errorList.length > 0) {
                new AlertDialog.Builder(this).setTitle("Error")
                        .setMessage("A receipt cannot be produced until the following issues are resolved:" + TechAnywhereDroid.prepareErrorMessage(errorList))
                        .setNeutralButton("OK", null).setCancelable(false).show();
                return;
            }

            boolean showTimestampsErrorMessage = false;

            boolean showTooLateCODMessage = false;

            // With configCheckOnsiteChanges on, onsite leads to the clock-out confirmation and any
            // status other than onsite, checked out or end day travel is refused; with it off, or
            // on a JSONException, both flags stay false and the receipt screen opens.
            try {
                if (TechAnywhereDroid.configs.getBoolean("configCheckOnsiteChanges")
                        && currentStatus.toLowerCase(Locale.getDefault()).trim().equals("onsite")) {
                    showTimestampsErrorMessage = true;
                } else if (TechAnywhereDroid.configs.getBoolean("configCheckOnsiteChanges")
                        && !currentStatus.toLowerCase(Locale.getDefault()).trim().equals("onsite")
                        && !currentStatus.toLowerCase(Locale.getDefault()).equals("checked out")
                        && !currentStatus.toLowerCase(Locale.getDefault()).equals("end day travel")) {
                    showTooLateCODMessage = true;
                }
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }

            if (showTimestampsErrorMessage) {


                // Counts equipment on this work order that is marked specified and not inactive,
                // compared case-insensitively.
                Cursor c = TechAnywhereDroid.getDatabase(OpenMain.this).rawQuery("SELECT [Equipment Id] as [Equip/Service Id], [Equipment Name] as Name, Manufacturer, Model, [Serial Number], UnderContract AS [Under Contract], WarrantyEnd AS [Warranty End], BarCodeId AS [Bar Code], RN FROM wo_equipment_list WHERE [Work Order Id] = ? AND lower(specified) = 'y' AND lower(inactive) = 'n' ORDER BY lower([Equipment Id])", new String[]{currentWOId});

                // Clocking out needs at least one specified active item, otherwise the status is
                // left as it was.
                if (c.getCount() == 0) {


                    new AlertDialog.Builder(this).setTitle("Error")
                            .setIconAttribute(android.R.attr.alertDialogIcon)
                            .setMessage("Status change could not be made since there is no specified piece of equipment for work order. Please specify at least one piece of equipment before making this status change.")
                            .setNeutralButton("OK", new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    // Refreshes the spinner after the refused change so it shows
                                    // the stored status again.
                                    OpenMain.this.updateStatusSpinner();

                                }
                            }).setCancelable(false).show();


                    TechAnywhereDroid.logMessage("timestamping.txt", "ERROR - no specified equipment found [generate receipt clicked]. Warning shown and no status change made.");
                    return;
                }

                // Computed once before the dialog, because the final local is captured by the
                // nested listeners.
                final boolean doesDatabaseContainPossibleNextWorkOrder = doesDatabaseContainPossibleNextWorkOrder();


                new AlertDialog.Builder(this).setTitle("Please Confirm")
                        .setMessage("Are you sure that you want to clock out of this work order?")
                        .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Cleared on each confirmation so the follow-up dialog's YES can
                                // act once for this clock-out.
                                lvOptionSelected = false;
                                lvOptionSelected2 = false;


                                if (doesDatabaseContainPossibleNextWorkOrder) {
                                    new AlertDialog.Builder(OpenMain.this)
                                            .setTitle("Please Select Next Work Order")
                                            .setMessage("You are about to be clocked out of this work order.  Would you like to select your next work order at this time and begin the clock for that work order?")
                                            .setPositiveButton("YES", new DialogInterface.OnClickListener() {

                                                public void onClick(DialogInterface dialog, int which) {
                                                    // A second tap before the dialog closes finds the
                                                    // flag set and does nothing.
                                                    if (!lvOptionSelected2) {
                                                        lvOptionSelected2 = true;
                                                        TechAnywhereDroid.logMessage("timestamping.txt", "Starting intent for Search Work Orders (request code = 6).");

                                                        // The location request continues the clock-out along
                                                        // the CLOCKING_OUT_YES path.
                                                        helper = new GpsServiceOpenMainHelper(GpsServiceOpenMainHelper.PATHS.CLOCKING_OUT_YES);
                                                        requestLocation(true, helper);
                                                    }

                                                }
                                            }).setNegativeButton("NO", new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int which) {
                                            performNoNextWorkOrderSelectedActionLV();
                                        }
                                    }).setCancelable(false).show();


                                } else {
                                    // With no candidate next work order, the clock-out finishes
                                    // directly unless the pending newStatus is "travel".
                                    boolean wasTravel = false;

                                    if (newStatus != null && newStatus.trim().equals("travel")) {
                                        wasTravel = true;
                                    }

                                    if (!wasTravel) {
                                        performNoNextWorkOrderSelectedActionLV();
                                    }

                                }
                            }
                        }).setNegativeButton("NO", null).setCancelable(false).show();

            } else if (showTooLateCODMessage) {


                new AlertDialog.Builder(this).setTitle("Error")
                        .setMessage("A receipt or invoice can only be generated when the work order's status is onsite, checked out, or end day travel.")
                        .setNeutralButton("OK", null).setCancelable(false).show();
                return;
            } else {
                // The other case, where configCheckOnsiteChanges is off or unreadable, opens the
                // receipt screen or MissingRequirements.
                startMissingRequirementActivity(view.getContext(), index);
            }

        } else if (!enabled[index] && !required[index])
            return;
        else {
            // Position 6 launches with request code 500 and all other ordinary positions with 0.
            final int REQUEST_CODE;
            if (index == 6) {
                REQUEST_CODE = 500;
            } else {
                REQUEST_CODE = 0;
            }

            String quoteMethod;

            // An unreadable config falls back to "original", which sends position 6 into the quote
            // flow below.
            try {
                quoteMethod = TechAnywhereDroid.configs.getString("configQuoteMethod");
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
                quoteMethod = "original";
            }

            // Position 6 in the "original" quote method opens a quote rather than pages[6].
            if (index == 6 && quoteMethod.equals("original")) {

                Cursor cursor = TechAnywhereDroid.getDatabase(OpenMain.this)
                        .rawQuery(
                                "SELECT RN FROM wo_parent_quote_list WHERE [Work Order Id] = ? AND SignedOff = 'n'",
                                new String[]{currentWOId});

                long parentQuoteRn;

                // Only the first unsigned parent quote is used; its RN is -1 when none exists.
                if (cursor.moveToFirst()) {
                    parentQuoteRn = cursor.getLong(0);
                } else {
                    parentQuoteRn = -1;
                }

                // Without an unsigned parent quote, a new open, untransmitted one is created for
                // today, for example OpenDate "2024-03-05" in yyyy-MM-dd.
                if (parentQuoteRn == -1) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
                            Locale.getDefault());
                    Calendar c = Calendar.getInstance(Locale.getDefault());

                    ContentValues cv = new ContentValues();

                    cv.put("[Work Order Id]", currentWOId);
                    cv.put("Status", "Open");
                    cv.put("SignedOff", "n");
                    cv.put("Transmitted", "n");
                    cv.put("ServerId", 0);
                    cv.put("ServerRN", 0);
                    cv.put("QuoteDescription", "");
                    cv.put("OpenDate", sdf.format(c.getTime()));
                    cv.put("SiteId", TechAnywhereDroid.getSiteIdForWorkOrder(this, currentWOId));

                    // SQLiteDatabase.insert returns the new row id, which becomes the parent quote
                    // RN passed on.
                    parentQuoteRn = TechAnywhereDroid.getDatabase(OpenMain.this).insert("wo_parent_quote_list", null,
                            cv);
                }

                cursor.close();

                Bundle b = new Bundle();

                b.putString("wo_id", currentWOId);
                b.putString("wo_date", currentWODateScheduled);
                b.putString("wo_time", currentWOTimeScheduled);
                b.putString("wo_tech_rn", currentWOTechRn);
                // RNs travel through the bundle as strings.
                b.putString("parent_quote_rn", "" + parentQuoteRn);
                b.putString("siteName", siteName);

                // The quote flow continues from the equipment-pick dialog instead of a
                // startActivityForResult call here.
                Quotes.buildQuotePickEquipmentDialog(OpenMain.this, currentWOId,
                        currentWODateScheduled, currentWOTimeScheduled, "" + parentQuoteRn, null, b);
            } else {
                // Opening position 0 marks the work order acknowledged for this and every later
                // launch that uses currentBundle.
                if (index == 0) {
                    currentBundle.putBoolean("unacknowledged", false);
                }

                // COD work orders use the parallel pagesCOD array at the same index.
                if (currentWOCOD) {
                    Intent intent = new Intent(view.getContext(), pagesCOD[index]);
                    intent.putExtras(currentBundle);
                    startActivityForResult(intent, REQUEST_CODE);
                } else {
                    Intent intent = new Intent(view.getContext(), pages[index]);
                    intent.putExtras(currentBundle);
                    startActivityForResult(intent, REQUEST_CODE);
                }
            }
        }
    }


    /**
     * Opens the receipt step with request code 5; COD work orders that canWOComplete rejects open
     * MissingRequirements instead.
     */
    private void startMissingRequirementActivity(Context context, int index) {
        Intent intent;

        // Only COD work orders are checked here; non-COD ones always open pages[index].
        if (currentWOCOD && !TechAnywhereDroid.canWOComplete(currentWOId, this, currentWOTechRn)) {
            intent = new Intent(context, MissingRequirements.class);
            intent.putExtras(currentBundle);
        } else if (currentWOCOD) {
            intent = new Intent(context, pagesCOD[index]);
            intent.putExtras(currentBundle);
        } else {
            intent = new Intent(context, pages[index]);
            intent.putExtras(currentBundle);
        }

        startActivityForResult(intent, 5);
    }

    /**
     * Records a change to status at the current device time and finishes it immediately unless
     * confirmStatusChanges intercepts it.
     */
    private void changeWorkOrderStatus(String status, ProgressDialog wait, boolean showToast) {
        oldS = "";
        newS = status;

        woTechRN = "";

        // One Calendar instance feeds both date and time, so they describe the same instant.
        Calendar c = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        date = sdf.format(c.getTime());
        sdf = new SimpleDateFormat("HH:mm:ss:SSS", Locale.getDefault());
        time = sdf.format(c.getTime());

        // Offsets in hours
        BigDecimal bigDecimalTimezone = new BigDecimal(c.get(Calendar.ZONE_OFFSET) / 1000 / 60.0 / 60.0);
        // Milliseconds are integer-divided to seconds, then converted to hours: ZONE_OFFSET
        // -18000000 gives -5.0, stored as "-5.00", and 19800000 gives "5.50"; a one-hour
        // DST_OFFSET gives "1.00".
        BigDecimal bigDecimalDST = new BigDecimal(c.get(Calendar.DST_OFFSET) / 1000 / 60.0 / 60.0);

        timeZone = bigDecimalTimezone.setScale(2, BigDecimal.ROUND_HALF_UP).toString();
        dst = bigDecimalDST.setScale(2, BigDecimal.ROUND_HALF_UP).toString();
        timeZoneName = c.getTimeZone().getID();

        // 24 hour time fixes
        String[] times = time.split(":");
        // An hour of 24 or more wraps modulo 24 and is zero-padded again, for example 25 becomes
        // "01", keeping the HH:mm:ss:SSS shape such as "14:05:09:123".
        int hour = Integer.parseInt(times[0]);

        if (hour >= 24) {
            hour = hour % 24;

            if (hour > 9) {
                time = hour + ":" + times[1] + ":" + times[2] + ":" + times[3];
            } else {
                time = "0" + hour + ":" + times[1] + ":" + times[2] + ":" + times[3];
            }
        }

        // A wo_list row is keyed by work order ID, scheduled date and scheduled time together.
        String[] selectionArgs = {currentWOId, currentWODateScheduled, currentWOTimeScheduled};
        String sql = "SELECT Status, WOTechRn FROM wo_list WHERE [Work Order Id] = ? AND [Date Scheduled] = ? AND [Time Scheduled] = ?";
        Cursor cursor = TechAnywhereDroid.getDatabase(this).rawQuery(sql, selectionArgs);
        // With no matching row, oldS and woTechRN stay "".
        if (cursor.moveToFirst()) {
            oldS = cursor.getString(0);
            woTechRN = cursor.getString(1);
        }

        cursor.close();

        // When confirmStatusChanges returns false, the change is finished here with the captured
        // timestamp and offsets; when it returns true, this method does nothing further.
        if (!confirmStatusChanges(oldS, newS, wait)) {
            finishWorkOrderStatus(date, time, false, woTechRN, timeZone, dst, timeZoneName, wait, showToast);
        }
    }

}
