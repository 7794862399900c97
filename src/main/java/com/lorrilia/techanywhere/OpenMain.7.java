/*
 * OpenMain is a list screen for work orders that handles what comes back from the screens it
 * launches and drives status changes, clock stops, sign-off and route-distance checks against the
 * local SQLite database returned by TechAnywhereDroid.getDatabase. onActivityResult is the hub: it
 * branches on request and result codes, writes sign-off data, then hands long work
 * (changeWorkOrderStatus, stopClockForWO, finishWorkOrderStatus) to worker threads behind a
 * ProgressDialog. Those threads post every dialog back through runOnUiThread. Shared fields such
 * as gMapsURL, newStatus, oldS, statuses and currentWOId must be set before the handlers that read
 * them run. confirmStatusChanges and restoreSpinnerStatus work as a pair: declining or failing a
 * change puts the status spinner back on oldS.
 */
package com.lorrilia.techanywhere;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.lorrilia.adapters.GpsLocation;
import com.lorrilia.adapters.GpsServiceOpenMainHelper;

import org.json.JSONArray;
import org.json.JSONException;

public class OpenMain extends BaseListActivity {

    /**
     * Returns the route distance from the device to a work order's site, or -1.0 when the device
     * has no location, the site address cannot be resolved, or any step throws. The error dialogs
     * are posted with runOnUiThread, so the method can run on a worker thread.
     */
    private double calculateDistance(final Activity activity, String woId, String scheduled) {
        double out;
        // gMapsURL holds the device position as a "lat,lng" string. An empty value or the literal
        // "gpsnotenabled" means there is no fix, so no distance is attempted.
        if (gMapsURL.getgMapsURL().equals("") || gMapsURL.getgMapsURL().equals("gpsnotenabled")) {
            out = -1.0;

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    noRouteDueToNoGps(activity);
                }
            });
        } else {
            // For a value of "41.5,-87.6", this gives deviceLat "41.5" and deviceLng "-87.6".
            // Index 1 must exist, so the stored value needs the comma.
            String[] deviceLatLng = gMapsURL.getgMapsURL().split(",");
            String deviceLat = deviceLatLng[0];
            String deviceLng = deviceLatLng[1];

            String woLoc;
            String woStreet;
            String woCity;
            String woState;
            String woZip;

            // The work order is matched on both id and scheduled date, so the same id on another
            // date is not picked up.
            Cursor woCursor = TechAnywhereDroid.getDatabase(this).rawQuery(
                    "SELECT Street, City, State, Zip FROM wo_list WHERE [Work Order Id] = ? AND [Date Scheduled] = ?", new String[]{ woId, scheduled });
            if (woCursor.moveToFirst()) {
                woStreet = woCursor.getString(0);
                woCity = woCursor.getString(1);
                woState = woCursor.getString(2);
                woZip = woCursor.getString(3);
                // This builds an address such as "12 Main St,Springfield,IL 62701" for geocoding.
                // When no row is found, an empty address is passed on instead.
                woLoc = woStreet + "," + woCity + "," + woState + " " + woZip;
            } else {
                woLoc = "";
            }

            // The finally block closes the cursor on every path through the geocoding and routing,
            // including the exception path.
            try {
                Location woLoci = GpsService.getLocationInfo(this, woLoc);

                if (woLoci != null) {
                    // A Location built from the parsed device coordinates acts as the route start.
                    // A NumberFormatException from a malformed coordinate lands in the catch below
                    // and yields -1.0.
                    Location st = new Location("");
                    st.setLatitude(Double.parseDouble(deviceLat));
                    st.setLongitude(Double.parseDouble(deviceLng));

                    out = GpsService.getRouteDistance(this, st, woLoci);
                } else {
                    out = -1.0;

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            noRouteDueToWorkLocation(activity);
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
                out = -1.0;
            } finally {
                woCursor.close();
            }
        }

        return out;
    }

    /**
     * All four error dialogs are non-cancelable, so they can only be dismissed with their single
     * button. This one and the two after it pass a null listener, so they simply close.
     */
    private void noRouteDueToWorkLocation(Context context) {
        new AlertDialog.Builder(context).setIconAttribute(android.R.attr.alertDialogIcon).setTitle(
                "Error").setMessage("Work order's location cannot be found. Please contact back office with this message."
        ).setNeutralButton("OK", null).setCancelable(false).show();
    }

    /**
     * Unlike the other dialogs, this one appends a caller-supplied debug message and runs the
     * caller's listener when OK is pressed, which lets the flow continue after the dialog.
     */
    @SuppressWarnings("SameParameterValue")
    private void noRouteDueToWorkLocationButContinue(Context context, String debugMsg, DialogInterface.OnClickListener action) {
        new AlertDialog.Builder(context).setIconAttribute(android.R.attr.alertDialogIcon).setTitle(
                "Error").setMessage("Exact location of this site is unable to be determined with the address provided. " +
                "Therefore, the geofence cannot be determined.\n\n" + debugMsg + "\n\nPlease contact the back office with this message"
        ).setNeutralButton("OK", action).setCancelable(false).show();
    }

    private void noRouteDueToTechHome(Context context) {
        new AlertDialog.Builder(context).setIconAttribute(android.R.attr.alertDialogIcon).setTitle(
                "Error").setMessage("Distance cannot be calculated because home address could not be determined." +
                " Please contact back office with this message."
        ).setNeutralButton("OK", null).setCancelable(false).show();
    }

    private void noRouteDueToNoGps(Context context) {
        new AlertDialog.Builder(context).setIconAttribute(android.R.attr.alertDialogIcon).setTitle(
                "Error").setMessage("Distance cannot be calculated because current location could not be determined."
        ).setNeutralButton("OK", null).setCancelable(false).show();
    }

    /**
     * Returns true when a confirmation dialog has been posted, in which case the YES or NO handler
     * owns the rest of the status change. It returns false when the config flag is off or
     * unreadable, so the caller carries on by itself.
     */
    private boolean confirmStatusChanges(final String oldS, final String newS, final ProgressDialog dialog) {
        boolean useConfirm = false;
        // If the key is missing or not a boolean, the exception leaves useConfirm false and no
        // confirmation is shown.
        try {
            useConfirm = TechAnywhereDroid.configs.getBoolean("configConfirmStatusChanges");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (useConfirm) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(OpenMain.this).setIconAttribute(android.R.attr.alertDialogIcon).setTitle(
                            "Status Change"
                    ).setMessage(
                            "Confirm status change from: " + oldS + " to: " + newS + "."
                    ).setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A new progress dialog is opened because the one passed in is
                            // cancelled as soon as the confirmation appears.
                            final ProgressDialog dialog1 = ProgressDialog.show(OpenMain.this, "Please Wait",
                                    "Completing status change...");
                            Thread mThread = new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        // finishWorkOrderStatus takes dialog1 and reads the fields
                                        // date, time, woTechRN, timeZone, dst and timeZoneName, so
                                        // these must be filled in before the user can press YES.
                                        // This block cancels dialog1 only on failure.
                                        finishWorkOrderStatus(date, time, true, woTechRN, timeZone, dst, timeZoneName, dialog1, false);
                                    } catch (Exception e) {
                                        e.printStackTrace();

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                new AlertDialog.Builder(OpenMain.this).setIconAttribute(android.R.attr.alertDialogIcon).setTitle(
                                                        "Error").setMessage(
                                                        "An error occurred when changing work order status. Please try again, or, if the " +
                                                                "problem persists, then please contact technical support."
                                                ).setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // After a failed change, OK puts the spinner back on
                                                        // the status held before the attempt.
                                                        restoreSpinnerStatus();
                                                    }
                                                }).setCancelable(false).show();

                                                dialog1.cancel();
                                            }
                                        });
                                    }
                                }
                            };
                            mThread.start();
                        }
                    }).setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining the change reverts the spinner to oldS, because the
                            // spinner already shows the new choice.
                            restoreSpinnerStatus();
                        }
                    }).setCancelable(false).show();

                    // This cancels the caller's ProgressDialog parameter, not the listener's
                    // dialog argument, once the confirmation is on screen.
                    dialog.cancel();
                }
            });

            return true;
        }

        return false;
    }

    /**
     * oldS is the status shown before a change. restoreSpinnerStatus reads it, so it must be set
     * before any path that can revert the spinner.
     */
    private String oldS;
    /**
     * Finds oldS by a linear search of statuses and selects that index. This relies on the spinner
     * items being in the same order as statuses. If nothing matches, the selection is left as it
     * is.
     */
    public void restoreSpinnerStatus() {
        Spinner statusSpinner = (Spinner) findViewById(R.id.statusSpinner);
        try {
            for (int i = 0; i < statuses.length(); i++) {
                String test = statuses.getString(i);

                if (oldS.equals(test)) {
                    statusSpinner.setSelection(i);
                    break;
                }
            }
        } catch (JSONException e) {
            new AlertDialog.Builder(OpenMain.this)
                    .setTitle("Cannot Complete Work Order")
                    .setMessage("Statuses could not be built properly.  Please contact technical support.")
                    .setNeutralButton("OK", null).setCancelable(false).show();
        }
    }

    /**
     * The branches form one else-if chain, so order decides precedence. Result code 18097 wins
     * over every request code, and the result-code-3 branch catches any request code not matched
     * above it.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        // This cleanup runs before and independently of the chain below. It deletes unsynced
        // parent quotes (ServerRN 0) that no longer have any child row in wo_quote_list.
        if (requestCode == 500) {
            TechAnywhereDroid.getDatabase(this).execSQL("DELETE FROM wo_parent_quote_list WHERE ServerRN = 0 AND RN NOT IN (SELECT DISTINCT ParentRN FROM wo_quote_list)");
        }

        // The same result is passed up to this screen's caller before closing, so it can keep
        // propagating up the activity stack.
        if (resultCode == 18097) {
            setResult(18097);
            finish();
        } else if (requestCode == 2001) {
            // The missing-requirement flow resumes at the last page of whichever page list
            // applies. For example, if pagesCOD has 5 entries and currentWOCOD is true, page 4 is
            // used.
            int pageNumber = pages.length - 1;
            if (currentWOCOD) {
                pageNumber = pagesCOD.length - 1;
            }

            startMissingRequirementActivity(this, pageNumber);
        } else if (requestCode == 2000) {
            // The screen closes after this result unless the new status counts as a reschedule, in
            // which case it stays open.
            if (!TechAnywhereDroid.treatStatusAsReschedule(newStatus)) {
                finish();
            }
        } else if (requestCode == 2003) {
            // The stored location is reset to an empty value stamped with the current time, and
            // then a fresh fix is requested, but only when a helper exists.
            if (helper != null) {
                gMapsURL = new GpsLocation("", System.currentTimeMillis());
                requestLocation(true, helper);
            }
        } else if (requestCode == 99 && resultCode == 2) {
            // Sign-off, first step: every labor, material, other, transaction, transaction-line
            // and discount row of the current work order is marked SignedOff 'y'.
            TechAnywhereDroid.getDatabase(this).execSQL("UPDATE wo_labor_list SET SignedOff = 'y' WHERE [Work Order Id] = ?", new String[]{ currentWOId });
            TechAnywhereDroid.getDatabase(this).execSQL("UPDATE wo_material_list SET SignedOff = 'y' WHERE [Work Order Id] = ?", new String[]{ currentWOId });
            TechAnywhereDroid.getDatabase(this).execSQL("UPDATE wo_other_list SET SignedOff = 'y' WHERE [Work Order Id] = ?", new String[]{ currentWOId });
            TechAnywhereDroid.getDatabase(this).execSQL("UPDATE wo_transaction_list SET SignedOff = 'y' WHERE [Work Order Id] = ?", new String[]{ currentWOId });
            TechAnywhereDroid.getDatabase(this).execSQL("UPDATE wo_transaction_line_list SET SignedOff = 'y' WHERE [Work Order Id] = ?", new String[]{ currentWOId });
            TechAnywhereDroid.getDatabase(this).execSQL("UPDATE wo_discount_list SET SignedOff = 'y' WHERE [Work Order Id] = ?", new String[]{ currentWOId });

            // Only specified, active equipment on the current work order is selected. Its pending
            // Work Performed text is then folded into SignedOffWP.
            Cursor eqCur = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT [Work Performed], SignedOffWP, wo_equipment_list.[Equipment Id] FROM wo_equipment_list, wo_list WHERE wo_list.[Work Order Id] = wo_equipment_list.[Work Order Id] AND wo_list.[Work Order Id] = ? AND Specified = 'y' AND Inactive = 'N'", new String[]{ currentWOId });
            if (eqCur.moveToFirst()) {
                while (!eqCur.isAfterLast()) {
                    String newWP;

                    // The new text goes before the earlier signed-off text. For example, "Replaced
                    // filter" and "Checked belt" become "Replaced filter\nChecked belt". With no
                    // pending text, SignedOffWP stays unchanged.
                    if (eqCur.getString(0).equals("")) {
                        newWP = eqCur.getString(1);
                    } else {
                        newWP = eqCur.getString(0) + "\n" + eqCur.getString(1);
                    }

                    TechAnywhereDroid.getDatabase(this).execSQL("UPDATE wo_equipment_list SET SignedOffWP = ? WHERE [Work Order Id] = ? AND [Equipment Id] = ?", new String[]{ newWP, currentWOId, eqCur.getString(2) });
                    // Work Performed is cleared only after it has been copied, so the same text is
                    // not signed off twice on a later pass.
                    TechAnywhereDroid.getDatabase(this).execSQL("UPDATE wo_equipment_list SET [Work Performed] = ? WHERE [Work Order Id] = ? AND [Equipment Id] = ?", new String[]{ "", currentWOId, eqCur.getString(2) });

                    eqCur.moveToNext();
                }
            }

            eqCur.close();

            final Spinner statusSpinner = (Spinner) findViewById(R.id.statusSpinner);
            // newStatus is assigned here, on the UI thread, before the worker starts, because the
            // worker reads the field.
            newStatus = (String) statusSpinner.getSelectedItem();

            final ProgressDialog dialog = ProgressDialog.show(OpenMain.this, "Syncing Data", "Please wait...", true);

            // The status change runs off the UI thread. The progress dialog is handed to
            // changeWorkOrderStatus along with it.
            Thread changeWOStatus = new Thread() {
                @Override
                public void run() {
                    changeWorkOrderStatus(newStatus, dialog, false);
                }
            };
            changeWOStatus.start();
        } else if (resultCode == 3) { // no default location PO creation error
            new AlertDialog.Builder(OpenMain.this).setIconAttribute(android.R.attr.alertDialogIcon).setTitle(
                    "Error"
            ).setMessage(
                    "A new purchase order cannot be created because you have no default location. " +
                            "Please contact the back office with this error message."
            ).setNeutralButton("OK", null).setCancelable(false).show();
        } else if (requestCode != 9 && resultCode == 4) { // move to next work order
            // This finds the highest onsite status-change RN for the current work order, cast to
            // an integer so that "10" ranks above "9". The value is passed to stopClockForWO. "-1"
            // is used when no row is returned.
            Cursor statusRNCur = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT MAX(CAST(RN AS INTEGER)) FROM wo_status_change_list WHERE Status = ? AND [Work Order Id] = ?", new String[]{ "onsite", currentWOId });

            String maxStatusRN;
            if (statusRNCur.moveToFirst()) {
                maxStatusRN = statusRNCur.getString(0);
            } else {
                maxStatusRN = "-1";
            }

            statusRNCur.close();

            Bundle extras = data.getExtras();
            final String workOrderId = extras.getString("workOrderId");
            final String dateScheduled = extras.getString("dateScheduled");
            final String timeScheduled = extras.getString("timeScheduled");

            // Unlike the request-code-9 branch below, this path passes true as the fourth argument
            // and the found onsite RN rather than "-1".
            final ProgressDialog dialog = ProgressDialog.show(OpenMain.this, "Please Wait", "Stopping clock for current work order and setting next work order's status...");
            final String finalStatusRN = maxStatusRN;
            Thread thread1 = new Thread() {
                @Override
                public void run() {
                    try {
                        stopClockForWO(workOrderId, dateScheduled, timeScheduled, true, false, finalStatusRN, false, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new AlertDialog.Builder(OpenMain.this).setIconAttribute(android.R.attr.alertDialogIcon).setTitle(
                                        "Error"
                                ).setMessage(
                                        "An error occurred while attempting to stop the clock for the current work order. It is " +
                                                "recommended you exit this screen and retry."
                                ).setNeutralButton("OK", null).setCancelable(false).show();
                            }
                        });
                    } finally {
                        // The progress dialog is closed from the finally block, so it goes away
                        // whether the clock stop succeeded or threw.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.cancel();
                            }
                        });
                    }
                }
            };

            thread1.start();
        } else if (requestCode == 20 && resultCode == 1) {
            // The chosen location replaces gMapsURL before stopClockForWO runs. This call stays on
            // the UI thread with no progress dialog, and the work order id and schedule arguments
            // are null.
            String location = data.getExtras().getString("location");
            gMapsURL = new GpsLocation(location, System.currentTimeMillis());
            stopClockForWO(null, null, null, true, true, "-1", false, false);
        } else if (requestCode == 9 && resultCode == 4) { // move to next work order
            Bundle extras = data.getExtras();
            final String woId = extras.getString("workOrderId");
            final String dateScheduled = extras.getString("dateScheduled");
            final String timeScheduled = extras.getString("timeScheduled");

            final ProgressDialog dialog = ProgressDialog.show(OpenMain.this, "Please Wait", "Stopping clock for current work order and setting next work order's status...");
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        // This matches the other result-code-4 branch except for the false fourth
                        // argument and the fixed "-1" status RN.
                        stopClockForWO(woId, dateScheduled, timeScheduled, false, false, "-1", false, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new AlertDialog.Builder(OpenMain.this).setIconAttribute(android.R.attr.alertDialogIcon).setTitle(
                                        "Error"
                                ).setMessage(
                                        "An error occurred while attempting to stop the clock for the current work order. It is " +
                                                "recommended you exit this screen and retry."
                                ).setNeutralButton("OK", null).setCancelable(false).show();
                            }
                        });
                    } finally {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.cancel();
                            }
                        });
                    }
                }
            };
            thread.start();
        } else if (requestCode == 5 && resultCode == 1) {
            updateScreen();
        } else if (requestCode == 6) {
            if (resultCode == 1) {
                // This resumes the request with the list parent and position saved before the
                // launch, so those fields must have been stored beforehand.
                requestVisionJob(savedParent, savedPosition);
            }
        } else {
            // Any other result, including a cancelled one, just refreshes the screen.
            updateScreen();
        }
    }

    /**
     * pages is the page sequence for regular work orders and pagesCOD the one for COD work orders.
     * Only the last index of each is used here, to resume the missing-requirement flow.
     */
    private final Class<?>[] pages;

    private final Class<?>[] pagesCOD;

    /**
     * savedParent and savedPosition remember a list selection across the launch for request code
     * 6.
     */
    private AdapterView<?> savedParent;
    private int savedPosition;
    private String newStatus;
    private String dst;
    private String timeZone;
    private String timeZoneName;
    private String currentWOId;
    /**
     * This is a boxed Boolean, so it must be non-null when tested in the request-2001 branch.
     */
    private Boolean currentWOCOD;
    public String date;
    public String time;
    public String woTechRN;
    /**
     * statuses lists the status names in spinner order, and restoreSpinnerStatus maps a name back
     * to its spinner index through it.
     */
    public JSONArray statuses;
    private GpsServiceOpenMainHelper helper;
    /**
     * gMapsURL holds the device location with a timestamp. calculateDistance parses it, and
     * onActivityResult replaces it with a picked location or an empty one.
     */
    private GpsLocation gMapsURL;
}
