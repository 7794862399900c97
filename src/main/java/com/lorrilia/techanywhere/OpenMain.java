/*
 * Shows the main menu for one work order. The menu is a list of sections with icons, each flagged
 * as enabled or required, plus a status spinner. onCreate reads the work order's identity from the
 * intent extras and wires the status-history button. It then calls updateScreen, which runs in a
 * fixed order: setupEnabledRequired fills the shared enabled/required arrays from local database
 * counts and JSON configs, the list adapter is built from them, getSpinnerData loads the statuses,
 * and setupList runs last. Picking a different status builds a CHANGE_STATUS helper and requests a
 * location. The COD flag chooses which label and icon arrays are shown.
 */
package com.lorrilia.techanywhere;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;

import com.lorrilia.adapters.GpsLocation;
import com.lorrilia.adapters.GpsServiceOpenMainHelper;
import com.lorrilia.helpers.CustomBarParams;

import java.math.BigDecimal;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class OpenMain extends BaseListActivity {

    // GPS STUFF
    private final static int START_GPS_INTENT = 2001;
    private final static int GPS_SETTINGS_REQUEST_CODE_WITH_HELPER = 2003;
    private final static int COMPLETE_WO = 2000;
    private final static int LOGIN_FOR_VISION_REQUEST_CODE = 6;
    private ListView lv;

    private GpsServiceOpenMainHelper helper;
    private long latestGpsRequestTime;
    private AlertDialog disabledAlertDialog;

    /**
     * Holds the most recent location together with the time it was found; the spinner listener
     * compares that time with the configured window to decide whether to reset it.
     */
    private GpsLocation gMapsURL;

    private String siteName;
    /**
     * These four constants name the document timestamping cases; whichDocumentTimestampingChange
     * starts at -1, matching the no-document case.
     */
    private final static int documentTimestampingGoingHome = 0;
    private final static int documentTimestampingGoingElsewhere = 1;
    private final static int documentTimestampingNotHomeAndNotElsewhere = 2;
    private final static int documentTimestampingNoDocument = -1;

    private AlertDialog alertDialog;
    public ArrayAdapter<String> adapterForSpinner;
    private Bundle currentBundle;
    private String currentWOId;
    public String woTechRN;

    private BigDecimal hours[];
    private BigDecimal billableHours[];

    private boolean dismissed;
    private boolean optionSelected;

    private String currentWOTechRn;
    private Boolean currentWOCOD;

    private String currentStatus;
    private String newStatus;

    private String currentWODateScheduled;
    private String currentWOTimeScheduled;

    private String techOverriden = "n";
    private boolean alreadyRequestingLocation;
    private ProgressDialog locationDialog;

    public String date;
    public String time;

    private int savedPosition;
    private AdapterView<?> savedParent;

    private String timeZoneName;
    private String dst;
    private String timeZone;
    private boolean testing;

    public JSONArray statuses;

    private String oldS = "old", newS = "new";

    private boolean lvOptionSelected, lvOptionSelected2;

    private int whichDocumentTimestampingChange = -1;

    /**
     * Positions in the option, image, page, enabled and required arrays. Positions 0 and 4 have no
     * constant and are never touched by setupEnabledRequired, so they keep their initial flags.
     */
    private final int ADDITIONAL_INFO_INDEX = 1;
    private final int CALL_SCRIPT_INDEX = 2;
    private final int DOCUMENT_INDEX = 3;
    private final int PURCHASE_ORDER_INDEX = 5;
    private final int QUOTE_INDEX = 6;
    private final int NOTE_INDEX = 7;
    private final int CLOSING_CALL_SCRIPT_INDEX = 8;
    private final int RECEIPT_INDEX = 9;

    /**
     * The COD and non-COD arrays are the same except for the last entry, where "Payment" replaces
     * "Generate Receipt" and its icon.
     */
    private final String optionsNonCOD[] = new String[]{"WO Information", "Additional WO Info", "Call Scripts", "Document Management",
            "Equipment/Service", "Purchase Orders", "Quotes", "Notes", "Closing Call Scripts", "Generate Receipt"};
    private final String optionsCOD[] = new String[]{"WO Information", "Additional WO Info", "Call Scripts", "Document Management",
            "Equipment/Service", "Purchase Orders", "Quotes", "Notes", "Closing Call Scripts", "Payment"};

    private final Integer imagesNonCOD[] = new Integer[]{R.drawable.info, R.drawable.additional_info, R.drawable.callscript, R.drawable.document,
            R.drawable.equip, R.drawable.purchaseorder, R.drawable.quote, R.drawable.notes, R.drawable.closingcall, R.drawable.signature};
    private final Integer imagesCOD[] = new Integer[]{R.drawable.info, R.drawable.additional_info, R.drawable.callscript, R.drawable.document,
            R.drawable.equip, R.drawable.purchaseorder, R.drawable.quote, R.drawable.notes, R.drawable.closingcall, R.drawable.payment};

    /**
     * Both page arrays are identical, so the COD flag changes only the labels and icons, not the
     * target classes.
     */
    private final Class<?>[] pages = new Class[]{Information.class, AdditionalWorkOrderFields.class, CallScripts.class, Document.class,
            Equipment.class, PurchaseOrders.class, NewQuotes.class, Notes.class, ClosingCallScripts.class, MissingRequirements.class};
    private final Class<?>[] pagesCOD = new Class[]{Information.class, AdditionalWorkOrderFields.class, CallScripts.class, Document.class,
            Equipment.class, PurchaseOrders.class, NewQuotes.class, Notes.class, ClosingCallScripts.class, MissingRequirements.class};

    /**
     * Default flags per menu position. The arrays are final, but setupEnabledRequired changes
     * their slots in place before they are handed to ImageListAdapter.
     */
    private final boolean[] enabled = new boolean[]{true, true, true, false, true, true, true, true, true, true, true};
    /**
     * Only position 9 starts as required; it stays true unless the signature check further down
     * clears it.
     */
    private final boolean[] required = new boolean[]{false, false, false, false, false, false, false, false, false, true, false};


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.openmain);

        findViewById(R.id.overlay).setVisibility(View.GONE);

        // Everything that identifies the work order comes from the starting intent's extras;
        // Bundle.getBoolean gives false when "wo_cod" is absent, which selects the non-COD menu.
        currentBundle = getIntent().getExtras();

        currentWOId = currentBundle.getString("wo_id");
        currentWODateScheduled = currentBundle.getString("wo_date");
        currentWOTimeScheduled = currentBundle.getString("wo_time");
        currentWOTechRn = currentBundle.getString("wo_tech_rn");
        currentWOCOD = currentBundle.getBoolean("wo_cod");
        siteName = currentBundle.getString("siteName");

        // The location starts empty and stamped with the current time, so the spinner listener
        // treats it as fresh until the configured window has passed.
        gMapsURL = new GpsLocation("", System.currentTimeMillis());

        setTitle("Main Menu\nWO: " + currentWOId + " (" + siteName + ")");

        TechAnywhereDroid.setupCustomActionBarForActivity(this, currentWOId, new CustomBarParams(false, null));

        TechAnywhereDroid.logMessage("timestamping.txt", "Open main started for work order " + currentWOId + ".");

        Button btnStatusHistory = (Button) this.findViewById(R.id.btnStatusHistory);
        btnStatusHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TechAnywhereDroid.buildStatusLogDialog(OpenMain.this, currentWOId);
            }
        });

        // The screen is built before any location is requested, so the menu and spinner do not
        // wait on GPS.
        updateScreen();

        // The startup request uses the NONE path and passes false; the spinner listener passes
        // true with a CHANGE_STATUS helper instead.
        helper = new GpsServiceOpenMainHelper(GpsServiceOpenMainHelper.PATHS.NONE);
        requestLocation(false, helper);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The technician id and configs are saved as strings so that onRestoreInstanceState can
        // put them back into the shared TechAnywhereDroid fields after the activity is recreated.
        super.onSaveInstanceState(outState);
        outState.putString("TechId", TechAnywhereDroid.TechnicianId);
        outState.putString("configs", TechAnywhereDroid.configs.toString());
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        TechAnywhereDroid.TechnicianId = savedInstanceState.getString("TechId");
        TechAnywhereDroid.restoreConfigsFromString(savedInstanceState.getString("configs"));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.homemenu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.aedhome:
                // Hands this result code back to the calling activity before closing the menu.
                setResult(18097);
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);

    }

    /**
     * The flags have to be computed before the adapter is built, because the adapter receives the
     * enabled and required arrays as they are at that moment.
     */
    private void updateScreen() {

        setupEnabledRequired();

        if (currentWOCOD)
            setListAdapter(new ImageListAdapter(this, optionsCOD, imagesCOD, enabled, required, true));
        else
            setListAdapter(new ImageListAdapter(this, optionsNonCOD, imagesNonCOD, enabled, required, true));

        getSpinnerData();
        setupList();
    }

    /**
     * Moves the spinner to the entry whose text equals currentStatus, using the same string match
     * as getPosition.
     */
    private void updateStatusSpinner() {
        int spinnerPosition = adapterForSpinner.getPosition(currentStatus);
        Spinner spinner = ((Spinner) OpenMain.this.findViewById(R.id.statusSpinner));
        spinner.setSelection(spinnerPosition);
    }

    /**
     * Each block sets the flags for one section from a database count or a config key; a missing
     * key raises JSONException, and each block handles that in its own way.
     */
    private void setupEnabledRequired() {
        // Figure out if the enabled should be true or false based on the current order state.
        Cursor c;

        String woId[] = new String[]{currentWOId};

        // WO User Fields
        boolean userFieldsEnabled = false;
        try {
            // If the key is missing, the exception leaves userFieldsEnabled false, so Additional
            // WO Info is disabled.
            userFieldsEnabled = TechAnywhereDroid.configs.getBoolean("configEnableWOUserFields");
        } catch (JSONException e3) {
            e3.printStackTrace();
        }
        if (!userFieldsEnabled) {
            enabled[ADDITIONAL_INFO_INDEX] = false;
            required[ADDITIONAL_INFO_INDEX] = false;
        }

        // CallScripts
        c = TechAnywhereDroid.getDatabase(OpenMain.this).rawQuery("SELECT COUNT(*) FROM wo_call_script_list WHERE [Work Order Id] = ?", woId);
        c.moveToFirst();

        // COUNT(*) always returns exactly one row, and its value is compared as the string "0".
        if (c.getString(0).equals("0")) {
            enabled[CALL_SCRIPT_INDEX] = false;
            required[CALL_SCRIPT_INDEX] = false;
        } else {
            enabled[CALL_SCRIPT_INDEX] = true;
            required[CALL_SCRIPT_INDEX] = false;
        }

        c.close();

        // Closing Call Scripts - is the configuration setting on.  If it is then should we be forcing the checked
        // to be sure the question has been filled out or allow off the hook.
        c = TechAnywhereDroid.getDatabase(OpenMain.this).rawQuery("SELECT COUNT(*) FROM wo_closing_script_list WHERE [Work Order Id] = ?", woId);
        c.moveToFirst();
        if (c.getString(0).equals("0")) {
            enabled[CLOSING_CALL_SCRIPT_INDEX] = false;
            required[CLOSING_CALL_SCRIPT_INDEX] = false;
            c.close();
        } else {
            c.close();
            // Now see if we have anything that needs answered.  Ignore QA questions.
            c = TechAnywhereDroid.getDatabase(OpenMain.this).rawQuery("SELECT COUNT(*) FROM wo_closing_script_list WHERE [Work Order Id] = ? AND Response = '' AND RN NOT LIKE 'QA%'", woId);
            if (c.moveToFirst()) {
                try {
                    if (c.getString(0).equals("0")) {
                        enabled[CLOSING_CALL_SCRIPT_INDEX] = true;
                        required[CLOSING_CALL_SCRIPT_INDEX] = false;
                    } else if (TechAnywhereDroid.configs.getBoolean("configEnforceClosingCallScriptCheck")) {
                        required[CLOSING_CALL_SCRIPT_INDEX] = true;
                        enabled[CLOSING_CALL_SCRIPT_INDEX] = true;
                    } else {
                        required[CLOSING_CALL_SCRIPT_INDEX] = true;
                        enabled[CLOSING_CALL_SCRIPT_INDEX] = false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            c.close();
        }

        // Documents - Need to know if they have downloaded any documents.
        int docCount = 0;
        int collateralCount = 0;
        // Counts collateral for this work order, leaving out Signature entries.
        c = TechAnywhereDroid.getDatabase(OpenMain.this).rawQuery("SELECT COUNT(*) FROM wo_collateral_list WHERE [Work Order Id] = ? AND Category != 'Signature'", woId);
        if (c.moveToFirst()) {
            collateralCount = Integer.parseInt(c.getString(0));
        }
        c.close();

        // Binds the three placeholders in order. For work order 123 the first is "%~123~%", a LIKE
        // pattern matching a SiteId that contains ~123~, and the second and third are both "123".
        String woArray[] = new String[]{"%~" + woId[0] + "~%", woId[0], woId[0]};

        // Counts distinct file locations, skipping pending uploads. It includes documents keyed to
        // everyone, client documents whose SiteId matches the pattern, and site, equipment,
        // contract or this work order's own documents joined through wo_list.
        String getCountQuery2 = "SELECT COUNT(*) FROM (SELECT DISTINCT FileLocation as 'File' FROM static_document_list, wo_list WHERE FileLocation != 'TechAnywhere_Upload_Pending' AND (KeyWords = 'TechAnywhereAll' OR (ReferenceType = 'Clients' AND static_document_list.SiteId LIKE ?) OR (static_document_list.SiteId = wo_list.SiteId AND [Work Order Id] = ? AND (ReferenceType = 'ClientSite' OR ReferenceType = 'ClientSites' OR ReferenceType = 'ClientSiteEquipment' OR ReferenceType = 'MasterContract' OR (ReferenceType = 'WorkOrders' AND ReferenceId = ?)))))";
        c = TechAnywhereDroid.getDatabase(OpenMain.this).rawQuery(getCountQuery2, woArray);
        if (c.moveToFirst()) {
            docCount = Integer.parseInt(c.getString(0));
        }
        c.close();

        // For example, 0 collateral and 0 documents disables the section and marks it required,
        // while a single file of either kind enables it and clears required.
        if (docCount + collateralCount > 0) {
            enabled[DOCUMENT_INDEX] = true;
            required[DOCUMENT_INDEX] = false;
        } else {
            enabled[DOCUMENT_INDEX] = false;
            required[DOCUMENT_INDEX] = true;
        }

        // Figure out if the client or tech have signed.

        String getSignatures = "SELECT COUNT(*) FROM wo_signature_list WHERE [Work Order Id] = ?";
        c = TechAnywhereDroid.getDatabase(OpenMain.this).rawQuery(getSignatures, woId);
        try {
            // The signature count matters only when this config is true. Otherwise
            // required[RECEIPT_INDEX] keeps its current value, which is initially true. The broad
            // catch also covers a failed integer parse, and finally closes the cursor either way.
            if (TechAnywhereDroid.configs.getBoolean("configRequireSignatureToClose")) {
                if (c.moveToFirst()) {
                    if (Integer.parseInt(c.getString(0)) == 0) {
                        required[RECEIPT_INDEX] = true;
                    } else {
                        required[RECEIPT_INDEX] = false;
                    }
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        } finally {
            c.close();
        }

        // Purchase Orders - Need to know what if this is enabled
        try {
            if (TechAnywhereDroid.configs.getBoolean("configEnablePurchaseOrders")) {
                enabled[PURCHASE_ORDER_INDEX] = true;
            } else {
                enabled[PURCHASE_ORDER_INDEX] = false;
            }
        } catch (JSONException e1) {
            // A missing purchase-order config disables that section instead of leaving the
            // default.
            Log.d("TA: Errros", "Missing config: configEnablePurchaseOrders");
            enabled[PURCHASE_ORDER_INDEX] = false;
        }

        try {
            // With notes enabled, the section starts required and disabled, and flips to enabled
            // and optional once at least one note exists for this work order.
            if (TechAnywhereDroid.configs.getBoolean("configEnableNotes")) {
                required[NOTE_INDEX] = true;
                enabled[NOTE_INDEX] = false;

                c = TechAnywhereDroid.getDatabase(OpenMain.this).rawQuery("SELECT COUNT(*) FROM wo_note_list WHERE [Work Order Id] = ?", woId);

                if (c.moveToFirst()) {
                    if (c.getInt(0) > 0) {
                        required[NOTE_INDEX] = false;
                        enabled[NOTE_INDEX] = true;
                    }
                }
            } else {
                enabled[NOTE_INDEX] = false;
            }
        } catch (JSONException e1) {
            // A missing notes config enables the section and leaves required[NOTE_INDEX] at its
            // default false.
            Log.d("TA: Errors", "Missing config: configEnableNotes");
            enabled[NOTE_INDEX] = true;
        }

        boolean quotes;
        // Quotes - Need to know if this is enabled
        try {
            // A missing key counts as quotes being off.
            quotes = TechAnywhereDroid.configs.getBoolean("configEnableQuotes");
        } catch (JSONException e) {
            quotes = false;
            e.printStackTrace();
        }
        // This branch can only disable quotes; when the config is true the slot keeps its existing
        // value, which is initially true.
        if (!quotes) {
            enabled[QUOTE_INDEX] = false;
        }
        c.close();
    }


    /**
     * Builds a fresh spinner adapter from a JSON array of status names stored in rmteaccssqry
     * under the name static_status_list. It then selects the work order's current status and
     * attaches the listener that starts a status change.
     */
    private void getSpinnerData() {

        adapterForSpinner = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        adapterForSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Spinner spinner = (Spinner) this.findViewById(R.id.statusSpinner);
        spinner.setAdapter(adapterForSpinner);

        String getStatusesQuery = "SELECT rmteaccssqry_dtst_qry FROM rmteaccssqry WHERE rmteaccssqry_dtst_nme = ?";
        String staticListName[] = new String[]{"static_status_list"};

        Cursor c = TechAnywhereDroid.getDatabase(OpenMain.this).rawQuery(getStatusesQuery, staticListName);

        if (c.moveToFirst()) {
            try {
                // The stored column is parsed as a JSON array of strings; a parse failure shows a
                // non-cancelable alert and adds no statuses.
                statuses = new JSONArray(c.getString(0));
            } catch (JSONException e) {
                e.printStackTrace();
                new AlertDialog.Builder(OpenMain.this).setTitle("Cannot Complete Work Order")
                        .setMessage("Statuses could not be built properly - problem in RAQ.  Please contact technical support.")
                        .setNeutralButton("OK", null).setCancelable(false).show();
            }
        }

        c.close();

        try {
            for (int i = 0; i < statuses.length(); i++) {
                // Statuses are added in array order, so spinner positions follow the order of the
                // stored array.
                adapterForSpinner.add(statuses.getString(i));
            }
        } catch (JSONException e) {
            new AlertDialog.Builder(OpenMain.this).setTitle("Cannot Complete Work Order")
                    .setMessage("Statuses could not be built properly.  Please contact technical support.")
                    .setNeutralButton("OK", null).setCancelable(false).show();
        }

        currentStatus = getCurrentStatus();

        if (currentStatus != null) {
            int spinnerPosition = adapterForSpinner.getPosition(currentStatus);

            // The current status is not in the list. "onsite" is left unadded, so the selection
            // uses -1. Cancelled or canceled shows the error dialog and returns early. Any other
            // status is appended to the end and selected.
            if (spinnerPosition == -1) {
                boolean isOnsite = currentStatus.toLowerCase(Locale.getDefault()).equals("onsite");

                if (!isOnsite) {
                    // Comparison is lowercased and trimmed, so "Canceled " and "CANCELLED" both
                    // reach this branch, while "onsite" above is checked untrimmed.
                    if (currentStatus.toLowerCase(Locale.getDefault()).trim().equals("cancelled") || currentStatus.toLowerCase(Locale.getDefault()).trim().equals("canceled")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(OpenMain.this);
                        builder.setTitle("Error").setMessage("Current work order has been cancelled or rescheduled.")
                                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The flag stops the dismiss listener from finishing a
                                        // second time, since pressing the button also dismisses
                                        // the dialog.
                                        dismissed = true;
                                        setResult(1);
                                        finish();
                                    }
                                }).setCancelable(false).show().setOnDismissListener(new DialogInterface.OnDismissListener() {
                            public void onDismiss(DialogInterface dialog) {
                                if (!dismissed) {
                                    setResult(1);
                                    finish();
                                }
                            }
                        });

                        // The cancelled status is appended and shown in the spinner behind the
                        // dialog.
                        adapterForSpinner.add(currentStatus);
                        int position = adapterForSpinner.getPosition(currentStatus);
                        spinner.setSelection(position);
                        // Returning here skips the completed check and never attaches the
                        // selection listener, so the spinner cannot start a status change.
                        return;
                    } else {
                        adapterForSpinner.add(currentStatus);
                        spinnerPosition = adapterForSpinner.getPosition(currentStatus);
                    }

                }
            }

            spinner.setSelection(spinnerPosition);
        }

        String completed = "completed";
        // Exact, case-sensitive match: only the lowercase text "completed" starts the completion
        // with a progress dialog handed to sendCompleteWO.
        if (currentStatus.equals(completed)) {
            ProgressDialog progressDialog = ProgressDialog.show(OpenMain.this, getString(R.string.PleaseWait), getString(R.string.CompletingWorkOrderDotDotDot));

            sendCompleteWO(progressDialog);
        }

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // Android also calls this for the initial selection; because that item equals
            // currentStatus, no location request happens until the user picks a different status.
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String item = parent.getItemAtPosition(position).toString();

                // Defaults to five minutes (1000 × 60 × 5 = 300000 ms) when configLastLocationTime
                // is missing; the helper receives this as its minimum GPS time.
                long locationTimeoutTime = 1000 * 60 * 5;
                try {
                    locationTimeoutTime = TechAnywhereDroid.configs.getLong("configLastLocationTime");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

                if (!currentStatus.equals(item)) {
                    helper = new GpsServiceOpenMainHelper(GpsServiceOpenMainHelper.PATHS.CHANGE_STATUS);
                    helper.setParent(parent);
                    helper.setPosition(position);
                    helper.setMinGpsTime(locationTimeoutTime);

                    // Reads the same config again, this time for the staleness check on the stored
                    // location.
                    long locationTime = 1000 * 60 * 5;

                    try {
                        locationTime = TechAnywhereDroid.configs.getLong("configLastLocationTime");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // For example, with a window of 300000 ms and a location found 400000 ms ago,
                    // the stored location is replaced with an empty one stamped now before the
                    // request.
                    if (System.currentTimeMillis() - gMapsURL.getFoundTime() > locationTime)
                        gMapsURL = new GpsLocation("", System.currentTimeMillis());

                    // The helper carries the spinner parent and the chosen position into
                    // requestLocation; currentStatus is not changed here.
                    requestLocation(true, helper);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

}
