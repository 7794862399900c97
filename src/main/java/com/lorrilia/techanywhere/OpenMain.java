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

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrilia.adapters.GpsLocation;
import com.lorrilia.adapters.GpsServiceOpenMainHelper;
import com.lorrilia.adapters.GpsServiceOpenMainHelper.PATHS;
import com.lorrilia.helpers.CustomBarParams;
import com.lorrilia.helpers.TargetSpinnerOption;
import com.lorrilia.helpers.XOi;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpenMain extends BaseListActivity {

    // GPS STUFF
    private final static int START_GPS_INTENT = 2001;
    private final static int GPS_SETTINGS_REQUEST_CODE_WITH_HELPER = 2003;
    private final static int COMPLETE_WO = 2000;
    private final static int LOGIN_FOR_VISION_REQUEST_CODE = 6;
    private ListView lv;

    /**
     * Carries the CLOCKING_OUT_YES path into requestLocation.
     *
     * Helper passed along when requesting the location.
     */
    private GpsServiceOpenMainHelper helper;
    /**
     * Request time of the newest requestLocation call; dialogs for older requests are dropped by
     * comparing against helper.getRequestTime().
     */
    private long latestGpsRequestTime;
    private AlertDialog disabledAlertDialog;

    /**
     * Holds the most recent location together with the time it was found; the spinner listener
     * compares that time with the configured window to decide whether to reset it.
     *
     * Cached location result: an empty string means no location yet, "gpsnotenabled" marks GPS as
     * disabled, and any other value is passed on to changeStatus as the location.
     *
     * Holds the location passed into changeStatus for the onsite check; getgMapsURL is either "",
     * "gpsnotenabled" or a "latitude,longitude" pair that is split on the comma.
     *
     * getgMapsURL yields "latitude,longitude". An empty string or "gpsnotenabled" means no
     * position, and then the coordinates stored with the status change stay blank.
     *
     * gMapsURL holds the device location with a timestamp. calculateDistance parses it, and
     * onActivityResult replaces it with a picked location or an empty one.
     *
     * getgMapsURL() is read as "latitude,longitude"; an empty string leaves both coordinates
     * blank.
     *
     * Read as a "latitude,longitude" string by calculateTravelTimeHome; an empty string means no
     * stored coordinates.
     *
     * Location whose URL holds the latitude and longitude, separated by a
     * comma.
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
    /**
     * Adapter behind the status spinner; its positions are used to reselect the current status
     * when a change is refused, and to find it for removal when the chosen position lies past the
     * end of statuses.
     *
     * Backs the status spinner; its getPosition is used to put the spinner back on the current
     * status when an out-of-range change is declined.
     *
     * Gets "end day travel" appended by changeStatusToEndDayTraveling, which then selects that
     * last item.
     */
    public ArrayAdapter<String> adapterForSpinner;
    /**
     * Extras forwarded to MissingRequirements, with woTechRn added just before the forward.
     *
     * Extras passed to every launched screen; taps add keys to it, so a key such as
     * "unacknowledged" persists for later launches.
     *
     * Supplies "siteName" to the opening call scripts screen, so it must be non-null whenever an
     * onsite message is confirmed and opening scripts exist.
     */
    private Bundle currentBundle;
    /**
     * currentWOId together with currentWODateScheduled selects this work order's row in wo_list;
     * currentWOTechRn is passed to the completion checks and forwarded as woTechRn.
     *
     * Work order id of the row being changed. Together with currentWODateScheduled and
     * currentWOTimeScheduled it keys the wo_list updates. The completion-date and Transmitted
     * updates match only id and date scheduled, while the status updates also require the time
     * scheduled.
     *
     * currentWOId is the loaded work order, used when the caller passes no id; currentWOTechRn is
     * handed to the requirement-table update for each new row; techOverriden is copied as-is into
     * every labor row.
     *
     * currentWOId keys nearly every query here; with currentWODateScheduled it picks the wo_list
     * row whose address is routed, and currentWOTechRn is passed on to the saved reimbursable.
     *
     * The id of the current work order.
     */
    private String currentWOId;
    /**
     * Filled from wo_list before the status-change insert when it is null or blank.
     *
     * Filled from wo_list on first use in changeStatusToEndDayTraveling when it is null or blank.
     */
    public String woTechRN;

    /**
     * Filled only on the onsite path when the work order does not have exactly one specified
     * equipment. There is one element per entry from calculateHoursAndBillable, rounded to two
     * decimals, for the labor divider dialog to split.
     *
     * Parallel arrays indexed by day offset from the start date; billableHours must be at least as
     * long as hours or the labor loop throws.
     */
    private BigDecimal hours[];
    /**
     * Filled by createOnsiteLabor for the divider dialog: one element per entry from
     * calculateHoursAndBillable, each rounded half-up to two decimals.
     */
    private BigDecimal billableHours[];

    private boolean dismissed;
    /**
     * Reset to false just before buildNextWorkOrderConfirmationDialog is shown after
     * single-equipment onsite labor.
     *
     * Set by the first going-home or hotel choice so that a repeated click cannot start a second
     * calculation or status change; the labor divider OK path clears it before showing the next
     * work order dialog.
     */
    private boolean optionSelected;

    /**
     * WOTechRn of the current work order. It is handed to saveMiscReimbursable and, after a trip
     * charge insert, to updateRequirementTableWithInsertion.
     */
    private String currentWOTechRn;
    /**
     * Unboxed when completing; true blocks completion unless configAutoCompleteCOD is explicitly
     * false.
     *
     * Unboxed when choosing between pages and pagesCOD, so it must be non-null before a tap
     * reaches that choice.
     *
     * When true, a trip charge gets a calculated unit price and taxable flag; when false both stay
     * empty strings. It is unboxed, so it must be non-null by the time a trip charge is built.
     *
     * This is a boxed Boolean, so it must be non-null when tested in the request-2001 branch.
     *
     * Picks whether the page count comes from pagesCOD or pages; finishStoppingClock unboxes it,
     * so it must be set before that call.
     *
     * Decides whether the labor type's unit price is charged; it is unboxed when the price is
     * read, so it must be non-null before an entry is created.
     *
     * Whether the current work order is a COD ticket.
     */
    private Boolean currentWOCOD;

    /**
     * newStatus is a field rather than a local so that the worker thread and the dialog listeners
     * created later can all read the chosen value.
     *
     * currentStatus is where the spinner is reset on a declined change; newStatus is what is
     * passed to changeWorkOrderStatus once the technician accepts.
     *
     * Replaced by newStatus as soon as the status-change row has been inserted, before any labor
     * or send logic runs.
     *
     * The status of the current work order.
     */
    private String currentStatus;
    /**
     * Status as chosen, in its original case. It is compared case-insensitively with
     * "travel"/"onsite" for the AutoLabor flag and with the reschedule list, and it becomes
     * currentStatus.
     *
     * The status the work order will have after it is determined whether the
     * user was going home or not.
     */
    private String newStatus;

    /**
     * The date, id and time fields of the current work order together form the WHERE key used when
     * its status is updated.
     *
     * The scheduled date of the current work order.
     */
    private String currentWODateScheduled;
    /**
     * The scheduled time of the current work order.
     */
    private String currentWOTimeScheduled;

    /**
     * Set to "y" when the user confirms a change outside the allowed GPS range and to "n" when
     * inside it, always before changeWorkOrderStatus runs on that path.
     *
     * Set to "y" only when the technician accepts a status change outside the GPS range.
     *
     * Holds "y" or "n" and is copied into the TechOverriden column of the status-change row. A "y"
     * is reset to "n" right after the insert, so one override marks only one row.
     */
    private String techOverriden = "n";
    /**
     * True while a worker thread owns a location lookup; a later request sees it and waits instead
     * of starting a second lookup.
     */
    private volatile boolean alreadyRequestingLocation;
    private ProgressDialog locationDialog;

    /**
     * Filled by changeWorkOrderStatus for the status-finishing step, together with woTechRN.
     *
     * Set on every stop from a single Calendar read, and joined as date, space, time into the
     * yyyy-MM-dd HH:mm:ss:SSS form that createOnsiteLabor parses back.
     *
     * date and time are joined with a space into the DateTimeChanged value of the status change
     * row.
     */
    public String date;
    public String time;

    private int savedPosition;
    /**
     * These two hold the clicked row while the login screen runs with request code 6, because the
     * Vision request needs the technician password.
     *
     * savedParent and savedPosition remember a list selection across the launch for request code
     * 6.
     */
    private AdapterView<?> savedParent;

    private String timeZoneName;
    private String dst;
    /**
     * Offsets in hours as two-decimal strings plus the zone ID, captured with date and time.
     */
    private String timeZone;
    /**
     * When set, the first STOPPING_CLOCK result is forced to "gpsnotenabled" once and the flag is
     * then cleared.
     */
    private boolean testing;

    /**
     * Only its length is read here: a spinner position beyond its last index removes currentStatus
     * from the adapter.
     *
     * statuses lists the status names in spinner order, and restoreSpinnerStatus maps a name back
     * to its spinner index through it.
     */
    public JSONArray statuses;

    /**
     * Target and previously stored status, compared by confirmStatusChanges.
     *
     * Status value written to wo_list and wo_status_change_list. Most checks compare it
     * case-sensitively with lowercase names such as "completed", "onsite" and "travel".
     * finishWorkOrderStatus overwrites it with "completed" when it is in the treat-as-complete
     * list.
     *
     * Status being left. It is stored as [Old Status], and the latest earlier change into this
     * status marks the start of the period that auto labor is calculated for.
     *
     * oldS is the status shown before a change. restoreSpinnerStatus reads it, so it must be set
     * before any path that can revert the spinner.
     */
    private String oldS = "old", newS = "new";

    /**
     * Reset whenever a clock-out is confirmed; this class only resets it and never reads it.
     *
     * Guards the next-work-order YES button so repeated taps start only one location request.
     *
     * Whether an option of the checking out dialog has already been handled.
     *
     * Whether the checking out action has already been started.
     */
    private boolean lvOptionSelected, lvOptionSelected2;

    /**
     * -1 means no pending choice; 0, 1 and 2 pick the receipt description for the next status
     * change, and stopClockForWO resets it to -1 after one use.
     *
     * Records the checkout answer: 0 for going home, 2 for not checking out.
     *
     * <pre>
     * Stores which document,labor timestamping change is occuring:
     * 0 = going home
     * 2 = not ending day
     * </pre>
     */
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
     *
     * Only its length is used here: a click at its last index is the one row that may be gated by
     * a Vision job.
     *
     * Screens indexed by action-list position; the last entry is the receipt step, which
     * doStatusSpinnerItemClick treats specially.
     *
     * pages is the page sequence for regular work orders and pagesCOD the one for COD work orders.
     * Only the last index of each is used here, to resume the missing-requirement flow.
     *
     * The last index of pages, or of pagesCOD when currentWOCOD is true, is the page opened
     * through startMissingRequirementActivity after a dialog is answered on the work-orders-list
     * path.
     *
     * Only the length is used here: length minus one is the page number given to
     * startMissingRequirementActivity.
     *
     * The pages in the view pager swiper.
     */
    private final Class<?>[] pages = new Class[]{Information.class, AdditionalWorkOrderFields.class, CallScripts.class, Document.class,
            Equipment.class, PurchaseOrders.class, NewQuotes.class, Notes.class, ClosingCallScripts.class, MissingRequirements.class};
    // Pages used instead of pages when the work order is COD
    /**
     * The pages in the view pager swiper if the work order is a COD ticket.
     */
    private final Class<?>[] pagesCOD = new Class[]{Information.class, AdditionalWorkOrderFields.class, CallScripts.class, Document.class,
            Equipment.class, PurchaseOrders.class, NewQuotes.class, Notes.class, ClosingCallScripts.class, MissingRequirements.class};

    /**
     * Default flags per menu position. The arrays are final, but setupEnabledRequired changes
     * their slots in place before they are handed to ImageListAdapter.
     *
     * Indexed in parallel with pages; a position that is neither enabled nor required ignores
     * taps.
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
                setResult(TechAnywhereDroid.homeResult);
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
            for (int i = 0; statuses != null && i < statuses.length(); i++) {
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
        if (completed.equals(currentStatus)) {
            ProgressDialog progressDialog = ProgressDialog.show(OpenMain.this, getString(R.string.PleaseWait), getString(R.string.CompletingWorkOrderDotDotDot));

            sendCompleteWO(progressDialog);
        }

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // Android also calls this for the initial selection; because that item equals
            // currentStatus, no location request happens until the user picks a different status.
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String item = parent.getItemAtPosition(position).toString();

                // Defaults to five minutes (300000 ms) when configLastLocationTime
                // is missing; the helper receives this as its minimum GPS time.
                long locationTimeoutTime = TechAnywhereDroid.DEFAULT_LOCATION_LAST_LOCATION_TIME;
                try {
                    locationTimeoutTime = TechAnywhereDroid.configs.getLong("configLastLocationTime");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

                if (currentStatus != null && !currentStatus.equals(item)) {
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

	/*
	 * Works out the device location before a status change or work-order step goes on, then runs the
	 * action that the helper's path names. requestLocation starts a worker thread that either waits
	 * for a lookup already in flight or asks GpsService for a location and caches it in gMapsURL.
	 * locationFound then shows a retry dialog for an empty result or the GPS-disabled dialog for
	 * "gpsnotenabled", and otherwise runs the path's action on the UI thread. The worker and UI
	 * threads share alreadyRequestingLocation, locationDialog, gMapsURL and latestGpsRequestTime.
	 */
	/********************************************************* LOCATION ***************************************************************/	
	private void requestLocation(final boolean show, final GpsServiceOpenMainHelper helper)
	{
		// Recorded before the thread starts, so a newer call replaces this one even if this
		// request's thread finishes later.
		latestGpsRequestTime = helper.getRequestTime();
		
		if(show)
		{
			locationDialog = ProgressDialog.show(this, "Please Wait", this.getString(R.string.DeterminingLocation));
		}
		else
		{
			// With show false, any open progress dialog is closed and the field is cleared, so the
			// worker below sees no dialog.
			if(locationDialog != null)
				locationDialog.cancel();
			
			locationDialog = null;
		}
	
		new Thread()
		{
			public void run()
			{
				// only the request that set the flag clears it again
				final boolean flipFlag;
				synchronized (OpenMain.this)
				{
					flipFlag = !alreadyRequestingLocation;
					if(flipFlag)
						alreadyRequestingLocation = true;
				}
				
				try
				{
					// A lookup is already running, so this request shows progress and spawns a
					// poller that reuses the other request's result.
					if(!flipFlag)
					{
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								if(locationDialog == null) 
								{
									locationDialog = ProgressDialog.show(OpenMain.this, "Please Wait", OpenMain.this.getString(R.string.DeterminingLocation));
								}
								else if(!locationDialog.isShowing())
								{
									locationDialog = ProgressDialog.show(OpenMain.this, "Please Wait", OpenMain.this.getString(R.string.DeterminingLocation));
								}
							}
						});
						
						// wait for the running request to finish, then use its result
						new Thread()
						{
							public void run()
							{
								// Polls every 500 ms until the owning request's finally block
								// clears the flag on the UI thread.
								while(alreadyRequestingLocation == true)
								{
									try
									{
										Thread.sleep(500);
									}
									catch (InterruptedException e)
									{
										e.printStackTrace();
									}
								}
								
								runOnUiThread(new Runnable()
								{
									public void run()
									{
										locationDialog.cancel();
										// Uses whatever gMapsURL the owning request left, but
										// dispatches with this request's helper and path.
										locationFound(helper);
									}
								});
							}
						}.start();
						
						// The finally block still runs, but flipFlag is false here, so the owner's
						// flag and dialog are left alone.
						return;
					}
					
					alreadyRequestingLocation = true;
					
					// A fresh lookup happens only while the cached location is empty; otherwise
					// the cached value or the disabled marker is reused.
					if( gMapsURL.getgMapsURL().equals("") )
					{
						// Defaults apply when configs lacks a key. All four reads share one try,
						// so a missing key keeps that read and every later one at its default,
						// e.g. a missing configRequireGPS keeps the timeout read but leaves all
						// three booleans at their defaults.
						long configLocationWaitTimeout = TechAnywhereDroid.DEFAULT_LOCATION_WAIT;
						
						boolean configRequireGPS = false;

						boolean configAllowPassiveLocation = true;

						boolean configUseAnyLocationImmediately = true;
						
						try
						{
							configLocationWaitTimeout = TechAnywhereDroid.configs.getLong("configLocationWaitTimeout");
							configRequireGPS = TechAnywhereDroid.configs.getBoolean("configRequireGPS");
							configUseAnyLocationImmediately = TechAnywhereDroid.configs.getBoolean("configUseAnyLocationImmediately");
							configAllowPassiveLocation = TechAnywhereDroid.configs.getBoolean("configAllowPassiveLocation");
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}

						TechAnywhereDroid.logMessage("timestamping.txt", "Beginning request for GPS...");
						
						// The result is stamped with the current time in milliseconds.
						gMapsURL = new GpsLocation(GpsService.getCurrentLocation(OpenMain.this, helper.getMinGpsTime(), configRequireGPS, configUseAnyLocationImmediately, configAllowPassiveLocation, configLocationWaitTimeout), 
								System.currentTimeMillis());
						
						TechAnywhereDroid.logMessage("timestamping.txt", "GPS: " + gMapsURL.getgMapsURL());
						
						locationFound(helper);
					}
					else if(gMapsURL.getgMapsURL().equals("gpsnotenabled"))
					{
						showGPSNotEnabledDialog(helper);
					}
					else
					{
						locationFound(helper);
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					// Posted after any runnable that locationFound queued, so on the UI thread it
					// runs after them; only the request that set the flag clears it and closes its
					// dialog.
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							if(flipFlag)
							{
								if(locationDialog != null && isFinishing() == false)
									locationDialog.cancel();
	
								alreadyRequestingLocation = false;
							}
						}
					});
				}
			}
		}.start();
	}
	
	/**
	 * Chooses the outcome for the cached gMapsURL: retry prompt, GPS-disabled prompt, or direct
	 * dispatch of the helper's path. Every UI step is posted to the UI thread because this is also
	 * called from worker threads.
	 */
	private void locationFound(final GpsServiceOpenMainHelper helper)
	{
		if(testing && helper.getPath() == PATHS.STOPPING_CLOCK)
		{
			testing = false;
			
			gMapsURL = new GpsLocation("gpsnotenabled", System.currentTimeMillis());
		}
		
		if(gMapsURL.getgMapsURL().equals(""))
		{
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					// Results for a superseded request are dropped without showing anything.
					if(helper.getRequestTime() == latestGpsRequestTime)
					{
						String message;
						
						// The message depends on which step is waiting on the location; paths with
						// no special text get the generic status-change text.
						if(helper.getPath() == PATHS.CHANGE_STATUS)
							message = "Current location could not be determined. Your status change message will NOT contain the location.  Would you like to retry for GPS signal?";
						else if(helper.getPath() == PATHS.SELECTING_NEXT_WORK_ORDER || helper.getPath() == PATHS.CLOCKING_OUT_YES || helper.getPath() == PATHS.NOT_CHECKING_OUT)
							message = "Current location could not be determined. The next status change message will NOT contain the location. Would you like to retry for GPS signal?";
						else if(helper.getPath() == PATHS.GOING_HOME)
							message = "Current location could not be determined. Your time home will not be automatically calculated. Would you like to retry for GPS signal?";
						else
							message = "Current location could not be determined. Your status change message will NOT contain the location. Would you like to retry for GPS signal?";
						
						AlertDialog.Builder builder = new AlertDialog.Builder(OpenMain.this)
						.setIconAttribute(android.R.attr.alertDialogIcon)
						.setTitle("Warning")
						.setMessage(message)
						.setNegativeButton("NO", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										// NO goes on without a location, running the same
										// path-to-action mapping as the success branch below.
										if(helper.getPath() == PATHS.CHANGE_STATUS)
										{
											changeStatus(helper.getParent(), helper.getPosition(), gMapsURL);
										}
										else if(helper.getPath() == PATHS.SELECTING_NEXT_WORK_ORDER)
										{
											startSelectNextWorkOrderActivity(9);
										}
										else if(helper.getPath() == PATHS.CLOCKING_OUT_YES)
										{
											startSelectNextWorkOrderActivity(4);
										}
										else if(helper.getPath() == PATHS.GOING_HOME)
										{
											goHome(helper);
										}
										else if(helper.getPath() == PATHS.NOT_CHECKING_OUT)
										{
											notCheckingOutForDay(helper);
										}
										else if(helper.getPath() == PATHS.STOPPING_CLOCK)
										{
											stopClockForWO(null, null, null, true, false, "-1", false, true);
										}
									}
								});
							}
						})
						.setPositiveButton("RETRY", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// RETRY starts a new request with the same helper. Its request
								// time is unchanged and becomes the latest again, and because
								// gMapsURL is still empty a fresh lookup runs.
								requestLocation(true, helper);
							}
						})
						.setCancelable(false);
						
						// These paths get a CANCEL button; only CHANGE_STATUS undoes anything, by
						// resetting oldS to currentStatus and restoring the spinner.
						if(helper.getPath() == PATHS.CHANGE_STATUS || helper.getPath() == PATHS.NOT_CHECKING_OUT || helper.getPath() == PATHS.GOING_HOME || helper.getPath() == PATHS.CLOCKING_OUT_YES || helper.getPath() == PATHS.STOPPING_CLOCK)
						{
							builder.setNeutralButton("CANCEL", new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									if(helper.getPath() == PATHS.CHANGE_STATUS)
									{	
										oldS = currentStatus;
										
										restoreSpinnerStatus();
									}
								}
							});
						}
						else if(helper.getPath() != PATHS.NONE && helper.getPath() != PATHS.SELECTING_NEXT_WORK_ORDER)
						{
							builder.setNeutralButton("PROCEED", new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									if(helper.getPath() == PATHS.CHANGE_STATUS)
									{
										changeStatus(helper.getParent(), helper.getPosition(), gMapsURL);
									}
									else if(helper.getPath() == PATHS.SELECTING_NEXT_WORK_ORDER)
									{
										startSelectNextWorkOrderActivity(9);
									}
								}
							});
						}
										
						// Skips the dialog when the activity is closing.
						if(!isFinishing())
							builder.show();
					}
				}
			});
		}
		else if(gMapsURL.getgMapsURL().equals("gpsnotenabled"))
		{
			showGPSNotEnabledDialog(helper);
		}
		else
		{
			// A usable location was found, so the path's action runs at once; PATHS.NONE and any
			// unlisted path do nothing.
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					if(helper.getPath() == PATHS.CHANGE_STATUS)
					{
						changeStatus(helper.getParent(), helper.getPosition(), gMapsURL);
					}
					else if(helper.getPath() == PATHS.SELECTING_NEXT_WORK_ORDER)
					{
						startSelectNextWorkOrderActivity(9);
					}
					else if(helper.getPath() == PATHS.CLOCKING_OUT_YES)
					{
						startSelectNextWorkOrderActivity(4);
					}
					else if(helper.getPath() == PATHS.GOING_HOME)
					{
						goHome(helper);
					}
					else if(helper.getPath() == PATHS.NOT_CHECKING_OUT)
					{
						notCheckingOutForDay(helper);
					}
					else if(helper.getPath() == PATHS.STOPPING_CLOCK)
					{
						stopClockForWO(null, null, null, true, false, "-1", false, true);
					}
				}
			});
		}
	}
	
	/**
	 * Asks the user to turn on GPS. Declining either goes on without a location or, for
	 * CHANGE_STATUS with configCheckOnsiteChanges on, only refreshes the screen so no status
	 * change is made.
	 */
	private void showGPSNotEnabledDialog(final GpsServiceOpenMainHelper helper)
	{
		boolean configCheckOnsiteChanges = false;
		
		try
		{
			// If the key is missing the flag stays false, which lets status changes go ahead
			// without a location.
			configCheckOnsiteChanges = TechAnywhereDroid.configs.getBoolean("configCheckOnsiteChanges");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		String message;
		
		if(configCheckOnsiteChanges)
			message = "GPS is disabled. No status change can be made until enabled. Would you like to enable it in your settings now?";
		else
			message = "GPS is disabled. Your status change will NOT contain the location. Would you like to enable it in your settings now?";
		
		final boolean finalCheckOnsiteChanges = configCheckOnsiteChanges; 
		
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Same staleness check as in locationFound, plus no dialog once the activity is
				// finishing.
				if(!isFinishing() && helper.getRequestTime() == latestGpsRequestTime)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(OpenMain.this)
					.setTitle("Error")
					.setIconAttribute(android.R.attr.alertDialogIcon)
					.setMessage(message)
					.setPositiveButton("YES", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							Intent myIntent = new Intent( android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				        	// Opens the system location settings and waits for a result under
				        	// request code 2003.
				        	startActivityForResult(myIntent, GPS_SETTINGS_REQUEST_CODE_WITH_HELPER);
						}
					})
					.setNegativeButton("NO", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							if(helper.getPath() == PATHS.CHANGE_STATUS)
							{
								// With onsite checking on, declining blocks the status change and
								// only refreshes the screen.
								if(finalCheckOnsiteChanges)
								{
									updateScreen();
								}
								else
								{
									changeStatus(helper.getParent(), helper.getPosition(), gMapsURL);
								}
							}
							else if(helper.getPath() == PATHS.SELECTING_NEXT_WORK_ORDER)
							{
								startSelectNextWorkOrderActivity(9);
							}
							else if(helper.getPath() == PATHS.CLOCKING_OUT_YES)
							{
								startSelectNextWorkOrderActivity(4);
							}
							else if(helper.getPath() == PATHS.GOING_HOME)
							{
								goHome(helper);
							}
							else if(helper.getPath() == PATHS.NOT_CHECKING_OUT)
							{
								notCheckingOutForDay(helper);
							}
							else if(helper.getPath() == PATHS.STOPPING_CLOCK)
							{
								stopClockForWO(null, null, null, true, false, "-1", false, true);
							}
						}
					});
									
					if(helper.getPath() == PATHS.CHANGE_STATUS || helper.getPath() == PATHS.NOT_CHECKING_OUT || helper.getPath() == PATHS.GOING_HOME || helper.getPath() == PATHS.CLOCKING_OUT_YES || helper.getPath() == PATHS.STOPPING_CLOCK)
					{
						builder.setNeutralButton("CANCEL", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								if(helper.getPath() == PATHS.CHANGE_STATUS)
								{
									// CANCEL on a status change only refreshes the screen; the
									// other paths just close the dialog.
									updateScreen();
								}
							}
						});
					}
					
					builder.setCancelable(false);
					
					// The shown dialog is kept in disabledAlertDialog.
					disabledAlertDialog = builder.show();
				}
			}
		});
	}

	/*
	 * Lets a technician change a work order's status from a spinner, checking a chain of conditions on
	 * a background thread before the change is made. changeStatus reads the chosen item and shows a
	 * progress dialog. A worker thread then checks specified equipment and open payroll periods, the
	 * completion rules (COD, metrics and closing call scripts, signature or receipt), the rule that
	 * only one work order may be onsite or travelling, and the GPS distance from the site. Each
	 * refusal posts an alert to the UI thread, puts the spinner back on the current status and returns
	 * early; a change that passes every check ends in changeWorkOrderStatus. The worker thread and its
	 * dialogs share state through fields such as currentStatus, newStatus, currentWOId and
	 * techOverriden, and a finally block always dismisses the progress dialog.
	 */
	private void changeStatus(AdapterView<?> spinnerParent, final int position,
			final GpsLocation gMapsURL) {
		// The spinner item is turned into a plain string; every later comparison uses this text,
		// some of them trimmed or lower-cased and some exact.
		newStatus = spinnerParent.getItemAtPosition(position).toString();

		// Choosing the status that is already set does nothing: no dialog and no thread.
		// currentStatus must not be null here.
		if (!currentStatus.equals(newStatus)) {
			// Shown on the calling UI thread and declared final so the anonymous classes can
			// cancel it; every early exit cancels it, and the finally block checks it again.
			final ProgressDialog dialog = ProgressDialog.show(OpenMain.this,
					"Please Wait", "Completing status change...");
			// Database queries, geocoding and the final status change run here, off the UI thread;
			// all dialogs and spinner changes are posted back through runOnUiThread.
			new Thread() {
				public void run() {
					try {
						TechAnywhereDroid.logMessage(
								"timestamping.txt",
								"Changing status to " + newStatus + ".");
						try {
							// Applies only when configCheckOnsiteChanges is true and either the
							// old or the new status, trimmed, is onsite or travel, e.g. travel to
							// completed. A missing key throws JSONException, which is caught below
							// and skips this whole block.
							if (TechAnywhereDroid.configs.getBoolean("configCheckOnsiteChanges")
									&& (currentStatus.trim().equals("onsite")
											|| currentStatus.trim().equals("travel") 
											|| newStatus.trim().equals("onsite")
											|| newStatus.trim().equals("travel"))) {
								Cursor cursor;
								// changing to or from onsite/travel needs specified equipment on the work order
								String[] equipmentArgs = { currentWOId };
								// Counts only equipment flagged as specified and not inactive,
								// compared in lower case, so 'Y' and 'N' match as well.
								cursor = TechAnywhereDroid.getDatabase(OpenMain.this)
										.rawQuery(
												"SELECT [Equipment Id] as [Equip/Service Id], [Equipment Name] as Name, Manufacturer, Model, [Serial Number], UnderContract AS [Under Contract], WarrantyEnd AS [Warranty End], BarCodeId AS [Bar Code], RN "
														+ "FROM wo_equipment_list WHERE [Work Order Id] = ? AND lower(specified) = 'y' AND lower(inactive) = 'n' "
														+ "ORDER BY lower([Equipment Id])",
												equipmentArgs);

								// error message if there is no equipment since that is necessary to change from onsite
								if (!cursor.moveToFirst()) {
									// Alerts have to be built on the UI thread, so each refusal
									// posts a Runnable and the worker thread returns.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											new AlertDialog.Builder(
													OpenMain.this)
													.setTitle("Error")
													.setIconAttribute(
															android.R.attr.alertDialogIcon)
													.setMessage(
															"Status change could not be made since there is no specified equipment for the work order. Specified equipment is necessary for either changing to or from the onsite and travel statuses.")
													.setNeutralButton(
															"OK",
															new DialogInterface.OnClickListener() {
																@Override
																public void onClick(
																		DialogInterface dialog,
																		int which) {
																	// OK hands control to updateStatusSpinner, the same
																	// callback used by the other refusal dialogs.
																	updateStatusSpinner();
																}
															})
													.setCancelable(false).show();
											// Closes the progress dialog once the alert is up, so
											// the alert does not sit behind it.
											dialog.cancel();
										}
									});
									// Closed before returning, because this early exit never
									// reaches the close call below.
									cursor.close();
									return;
								}
								cursor.close();
								// Today's date as yyyy-MM-dd, bound twice below to find a payroll
								// period whose Start Date is on or before it and whose End Date is
								// on or after it.
								Calendar c = Calendar.getInstance();
								SimpleDateFormat sdf = new SimpleDateFormat(
										"yyyy-MM-dd", Locale.getDefault());
								String strDate = sdf.format(c.getTime());

								String[] args = { strDate, strDate };
								cursor = TechAnywhereDroid.getDatabase(OpenMain.this)
										.rawQuery(
												"SELECT [Period Id], [Default Period] FROM static_labor_date_list WHERE [Start Date] <= ? AND [End Date] >= ?",
												args);
								// Opened before the try so that the finally block can close both
								// cursors whichever way the block exits.
								Cursor specifiedEquipment = TechAnywhereDroid.getDatabase(OpenMain.this)
										.rawQuery(
												"SELECT [Equipment Id] as [Equip/Service Id], [Equipment Name] as Name, Manufacturer, Model, [Serial Number], UnderContract AS [Under Contract], WarrantyEnd AS [Warranty End], "
														+ "BarCodeId AS [Bar Code], RN FROM wo_equipment_list WHERE [Work Order Id] = ? AND lower(specified) = 'y' "
														+ "AND lower(inactive) = 'n' ORDER BY lower([Equipment Id])",
												equipmentArgs);
								// The finally below closes both cursors on every return taken
								// inside this block.
								try {
									// With no payroll period covering today, no status change is
									// allowed at all.
									if (cursor.getCount() == 0) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												new AlertDialog.Builder(
														OpenMain.this)
														.setTitle("Error")
														.setIconAttribute(
																android.R.attr.alertDialogIcon)
														.setMessage(
																"Status change could not be made since there are no open payroll periods. Please perform a sync and, if the problem persists, then please contact the back office with this error message.")
														.setNeutralButton(
																"OK",
																new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(
																			DialogInterface dialog,
																			int which) {
																		updateStatusSpinner();
																	}
																})
														.setCancelable(false)
														.show();
												dialog.cancel();
											}
										});
										TechAnywhereDroid.logMessage(
												"timestamping.txt",
												"ERROR - no payroll periods found. Warning shown and no status change made.");
										return;
									} else if (specifiedEquipment.getCount() == 0) {
										// This equipment refusal applies only when leaving onsite
										// or travel, and it compares currentStatus exactly,
										// without trimming.
										if (currentStatus.equals("onsite")
												|| currentStatus.equals("travel")) {
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													new AlertDialog.Builder(
															OpenMain.this)
															.setTitle("Error")
															.setIconAttribute(
																	android.R.attr.alertDialogIcon)
															.setMessage(
																	"Status change could not be made since there is no specified piece of equipment for work order. Please specify at least one piece of equipment before making this status change.")
															.setNeutralButton(
																	"OK",
																	new DialogInterface.OnClickListener() {
																		@Override
																		public void onClick(
																				DialogInterface dialog,
																				int which) {
																			updateStatusSpinner();
																		}
																	})
															.setCancelable(false)
															.show();
													dialog.cancel();
												}
											});
											TechAnywhereDroid.logMessage(
													"timestamping.txt",
													"ERROR - no specified equipment found. Warning shown and no status change made.");
											return;
										}
									}

								} catch (Exception e) {
									e.printStackTrace();
									return;
								} finally {
									cursor.close();
									specifiedEquipment.close();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

						// A position past the last index of statuses means the spinner holds more
						// entries than statuses; for example, with 5 statuses, position 5 gives 5
						// > 4, and currentStatus is removed from the adapter.
						if (position > statuses.length() - 1) {
							adapterForSpinner.remove(currentStatus);
						}

						// configStatusTreatAsComplete is a comma-separated list; each trimmed
						// entry is compared exactly, with case, against newStatus, so "closed,
						// done" makes "done" count as completed.
						boolean statusLinkedToCompleted = false;
						try {
							String[] completeStatusesConfig = TechAnywhereDroid.configs
									.getString("configStatusTreatAsComplete")
									.split(",");

							for (int i = 0; i < completeStatusesConfig.length; i++) {
								if (newStatus
										.equals(completeStatusesConfig[i]
												.trim())) {
									statusLinkedToCompleted = true;
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}

						if (newStatus.equals("completed")
								|| statusLinkedToCompleted) {
							// Defaults to true, so a missing configAutoCompleteCOD keeps the COD
							// block in force; only an explicit false lets COD work orders be
							// completed here.
							boolean CODConfigNotSet = true;
							try {
								CODConfigNotSet = TechAnywhereDroid.configs.getBoolean("configAutoCompleteCOD");
							} catch (JSONException e1) {
							}
							if (currentWOCOD == true && CODConfigNotSet) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										new AlertDialog.Builder(
												OpenMain.this)
												.setTitle(
														"Cannot Complete Work Order")
												.setMessage(
														"Work Order "
																+ currentWOId
																+ " cannot be completed because it is a COD work order and is only completed after an invoice is generated.")
												.setNeutralButton(
														"OK",
														new DialogInterface.OnClickListener() {

															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																updateStatusSpinner();
															}
														})
												.setCancelable(false)
												.show();
										dialog.cancel();
									}
								});
								return;
							}
							// An empty array means nothing is outstanding; otherwise every issue
							// is shown on its own line, joined by combine.
							final String[] issues;
							try {
								issues = TechAnywhereDroid
										.checkMetricsAndClosingCallScripts(
												currentWOId,
												currentWODateScheduled,
												currentWOTechRn, OpenMain.this,
												true);
							} catch (JSONException e) {
								Log.d("Error",
										"Failed to test canWOBeCompleted JSON Object");
								e.printStackTrace();
								// A JSON failure ends the change with no alert; only the progress
								// dialog is dismissed, by the finally block.
								return;
							}
							if (issues.length > 0) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										new AlertDialog.Builder(
												OpenMain.this)
												.setTitle(
														"Cannot Complete Work Order")
												.setMessage(
														"Work Order "
																+ currentWOId
																+ " cannot be completed until the following issues have been resolved: \n\n"
																+ TechAnywhereDroid
																		.combine(
																				issues,
																				"\n"))
												.setNeutralButton(
														"OK",
														new DialogInterface.OnClickListener() {

															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																updateStatusSpinner();
															}
														})
												.setCancelable(
														false)
												.show();
										dialog.cancel();
									}
								});
								return;
							}
							boolean requireSignatureToClose;

							// A missing configRequireSignatureToClose aborts the change after a
							// toast rather than falling back to a default.
							try {
								requireSignatureToClose = TechAnywhereDroid.configs
										.getBoolean("configRequireSignatureToClose");
							} catch (JSONException e) {
								Log.d("TA: Errors",
										"Error in getting configRequireSignatureToClose");
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(
												OpenMain.this,
												"Missing config.  Please contact technical support.",
												Toast.LENGTH_SHORT)
												.show();
									}
								});
								// we exit on a missing config
								return;
							}

							// When no signature is required, completion moves to the
							// MissingRequirements activity with request code 99, sent both as an
							// extra and as the request code; this method returns without calling
							// changeWorkOrderStatus.
							if (!requireSignatureToClose) {
								Intent intent = new Intent(
										OpenMain.this,
										MissingRequirements.class);
								currentBundle.putString("woTechRn",
										currentWOTechRn);
								intent.putExtra("requestCode",
										99);
								intent.putExtras(currentBundle);
								startActivityForResult(intent,
										99);
								runOnUiThread(
										new Runnable() {
											@Override
											public void run() {
												dialog.cancel();
											}
										});
								return;
							} else if (!TechAnywhereDroid
									.checkReceiptForWO(
											OpenMain.this,
											currentWOId) && !TechAnywhereDroid
									.canWOComplete(
											currentWOId, OpenMain.this,
											currentWOTechRn)) {
								// without a receipt or a completable work order the status cannot change
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										new AlertDialog.Builder(
												OpenMain.this)
												.setTitle(
														"Cannot Complete Work Order")
												.setMessage(
														"Work Order "
																+ currentWOId
																+ " cannot be completed until a receipt is generated.")
												.setNeutralButton(
														"OK",
														new DialogInterface.OnClickListener() {
															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																updateStatusSpinner();
															}
														})
												.setCancelable(
														false)
												.show();
										dialog.cancel();
									}
								});
								return;
							}
						} else if (newStatus.toLowerCase(Locale.getDefault())
										.equals("onsite") || newStatus.toLowerCase(Locale.getDefault())
										.equals("travel")) {
							TechAnywhereDroid.logMessage(
									"timestamping.txt",
									"Status is onsite or travel - entering timestamping mod section.");

							try {
								if (TechAnywhereDroid.configs.getBoolean("configCheckOnsiteChanges")) {
									// Looks for any other wo_list row at onsite, travel or end day
									// travel; a row is excluded only when both id and date match,
									// so the same work order scheduled on another date still
									// blocks.
									String[] onsiteQueryArgs = {
											currentWOId,
											currentWODateScheduled };
									Cursor cursor = TechAnywhereDroid.getDatabase(
											OpenMain.this)
											.rawQuery(
													"SELECT [Work Order Id] FROM wo_list WHERE (LOWER(Status) = 'onsite' OR LOWER(Status) = 'travel' OR Lower(Status) = 'end day travel')"
															+ " AND ([Work Order Id] != ? OR [Date Scheduled] != ?)",
													onsiteQueryArgs);
									if (cursor.getCount() != 0) {
										TechAnywhereDroid.logMessage(
												"timestamping.txt",
												"Couldn't make status change since another work order is at travel or onsite - exiting timestamping mod section.");
										// Only the first blocking work order id is named in the
										// message.
										cursor.moveToFirst();
										final String workOrderToBeCompleted = cursor
												.getString(0);
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												AlertDialog.Builder builder = new AlertDialog.Builder(
														OpenMain.this);
												builder.setIconAttribute(
														android.R.attr.alertDialogIcon)
														.setTitle(
																"Cannot Change Status")
														.setMessage(
																"Only one work order is allowed to have the status of travel, end day travel, or onsite at a time. Please complete Work Order #"
																		+ workOrderToBeCompleted
																		+ " before changing any other work order's status to onsite or travel.")
														.setNeutralButton(
																"OK",
																new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(
																			DialogInterface arg0,
																			int arg1) {
																		updateStatusSpinner();
																	}
																})
														.setCancelable(
																false)
														.show();
												dialog.cancel();
											}
										});
										cursor.close();
										return;
									}
									cursor.close();
								}
							} catch (JSONException e) {
								// A missing configCheckOnsiteChanges key aborts the change here
								// instead of skipping the check.
								e.printStackTrace();
								return;
							}
						}

						// Passed to changeWorkOrderStatus at the end; it stays true for every
						// status other than onsite, and for onsite it ends as the result of the
						// site geocoding.
						boolean checkLocation = true;
						// Copied into the field so the GPS checks below read the location given to
						// this call.
						OpenMain.this.gMapsURL = gMapsURL;
						// The distance check runs only for onsite, not for travel.
						if (newStatus
								.toLowerCase(Locale.getDefault())
								.equals("onsite")) {
							try {
								if (TechAnywhereDroid.configs.getBoolean("configCheckOnsiteChanges")) {
									// "" and "gpsnotenabled" mean there is no usable fix, so the
									// user is asked whether to override instead of having a
									// distance measured.
									if (OpenMain.this.gMapsURL
											.getgMapsURL().equals(
													"")
											|| OpenMain.this.gMapsURL
											.getgMapsURL()
											.equals("gpsnotenabled")) {
										TechAnywhereDroid.logMessage(
												"timestamping.txt",
												"Found user was not within the approved distance from the site.");
										runOnUiThread(new Runnable() {

											@Override
											public void run() {
												new AlertDialog.Builder(
														OpenMain.this)
														.setIconAttribute(
																android.R.attr.alertDialogIcon)
														.setTitle(
																"Error")
														.setMessage(
																"According to GPS, your current location is not within the approved distance from the site.  Would you still like to make this status change?  If you do, then the status change will be flagged for the back office.")
														.setPositiveButton(
																"YES",
																new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(
																			DialogInterface dialog,
																			int which) {
																		TechAnywhereDroid.logMessage(
																				"timestamping.txt",
																				"User decided to change status anyway even though not in approved distance of site (overriden flag = 'y').");
																		// YES starts its own progress dialog and thread and
																		// calls changeWorkOrderStatus with checkLocation
																		// false and techOverriden "y"; the outer thread has
																		// already returned by then.
																		final ProgressDialog d2 = ProgressDialog
																				.show(OpenMain.this, "Please Wait", "Syncing data...", true);
																		new Thread() {

																			public void run() {
																				techOverriden = "y";
																				changeWorkOrderStatus(
																						newStatus,
																						d2,
																						false);
																			};
																		}.start();
																	}
																})
														.setNegativeButton(
																"NO",
																new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(
																			DialogInterface dialog,
																			int which) {
																		TechAnywhereDroid.logMessage(
																				"timestamping.txt",
																				"User decided not to change status since they are not in approved distance of site.");
																		// NO leaves the status unchanged and calls
																		// updateStatusSpinner.
																		updateStatusSpinner();
																	}
																})
														.setCancelable(
																false)
												.show();
												dialog.cancel();
											}
										});
										return;
									}

									// Reads the site address of this exact work order and date so
									// it can be geocoded.
									String[] args6 = {
											currentWOId,
											currentWODateScheduled };
									Cursor cursor = TechAnywhereDroid.getDatabase(OpenMain.this)
											.rawQuery(
													"SELECT Street, City, State, Zip FROM wo_list "
															+ "WHERE [Work Order Id] = ? AND [Date Scheduled] = ?",
													args6);

									// Stays empty when no row matches; the address is then
									// "Street,City,State Zip" built from the four columns.
									String addr = "";
									if (cursor.moveToFirst()) {
										addr = cursor.getString(0) + ","
												+ cursor.getString(1) + ","
												+ cursor.getString(2) + " "
												+ cursor.getString(3);
									}
									cursor.close();

									Location currentLocation = new Location(
											"");
									// The fix must be "latitude,longitude", e.g. "12.5,-3.25"
									// gives latitude 12.5 and longitude -3.25; a value without a
									// comma or with bad numbers throws, and the outer catch shows
									// the general error.
									String[] strings = OpenMain.this.gMapsURL
											.getgMapsURL().split(",");
									String parsedLatitudeToDouble = strings[0];
									String parsedLongitudeToDouble = strings[1];

									currentLocation
											.setLatitude((Double
													.parseDouble(parsedLatitudeToDouble)));
									currentLocation
											.setLongitude((Double
													.parseDouble(parsedLongitudeToDouble)));

									final String address = addr;
									// Geocodes the site address; null means the address could not
									// be resolved into a location.
									Location loc = GpsService
											.getLocationInfo(
													OpenMain.this,
													address);

									boolean locationFound = false;
									if (loc == null) {
										// -1 stands for "not configured": it remains when the key
										// is missing or is set to -1, and then the change goes on
										// with checkLocation false.
										double autoTravelMiles = -1;
										try {
											autoTravelMiles = TechAnywhereDroid.configs
													.getDouble("configAutoTravelMiles");
										} catch (JSONException e) {
											e.printStackTrace();
										}
										if (autoTravelMiles == -1) {
											checkLocation = false;
										}
										// Copied into a final local for the Runnable; true resets
										// the spinner and shows noRouteDueToWorkLocation, false
										// shows noRouteDueToWorkLocationButContinue while the
										// change goes on.
										final boolean ncrcMod = checkLocation;
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												if (ncrcMod) {
													int currentPosition = adapterForSpinner
															.getPosition(currentStatus);
													Spinner spinner = (Spinner) findViewById(R.id.statusSpinner);
													spinner.setSelection(currentPosition);
													noRouteDueToWorkLocation(OpenMain.this);
												} else {
													noRouteDueToWorkLocationButContinue(
															OpenMain.this,
															address, null);
												}
											}
										});
										// Only the blocking case returns; in the continue case the
										// dialog is shown while the worker thread keeps going.
										if (ncrcMod) {
											return;
										}
									} else {
										locationFound = true;
									}

									// A missing key throws JSONException, which is caught below
									// and aborts the change.
									final double gpsDistanceSetting = TechAnywhereDroid.configs
											.getDouble("configGPSRangeForAcceptableStatusChanges");

									// locationFound short-circuits first so that a null loc is
									// never dereferenced. distanceTo returns metres, so the
									// setting is taken in metres: with a setting of 500 and a
									// distance of 812.4 the user is out of range.
									if (locationFound 
											&& loc.distanceTo(currentLocation) > gpsDistanceSetting) {
										TechAnywhereDroid.logMessage(
												"timestamping.txt",
												"Found user was not within the approved distance from the site.");
										// display dialog if they are in not in approved distance
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												new AlertDialog.Builder(
														OpenMain.this)
														.setIconAttribute(
																android.R.attr.alertDialogIcon)
														.setTitle(
																"Error")
														.setMessage(
																"According to GPS, your current location is not within the approved distance from the site.  Would you still like to make this status change?  If you do, then the status change will be flagged for the back office.")
														.setPositiveButton(
																"YES",
																new DialogInterface.OnClickListener() {

																	@Override
																	public void onClick(
																			DialogInterface dialog,
																			int which) {
																		TechAnywhereDroid.logMessage(
																				"timestamping.txt",
																				"User decided to change status anyway even though not in approved distance of site (overriden flag = 'y').");
																		// The same override as the earlier YES path, except
																		// that this thread catches its own exceptions and
																		// shows the general error alert.
																		final ProgressDialog d2 = ProgressDialog
																				.show(OpenMain.this,
																						"Please Wait",
																						"Syncing data...",
																						true);
																		new Thread() {
																			public void run() {
																				try {
																					techOverriden = "y";
																					changeWorkOrderStatus(
																							newStatus,
																							d2,
																							false);
																				} catch (Exception e) {
																					e.printStackTrace();
																					TechAnywhereDroid
																							.logMessage(
																									"timestamping.txt",
																									"General exception thrown: "
																											+ e.toString());

																					runOnUiThread(new Runnable() {
																						@Override
																						public void run() {
																							new AlertDialog.Builder(
																									OpenMain.this)
																									.setTitle(
																											"Error")
																									.setMessage(
																											"An error occurred while attempting to make status change. It is recommended you exit this screen and retry.")
																									.setNeutralButton(
																											"OK",
																											null)
																									.setCancelable(
																											false)
																									.show();
																						}
																					});
																				}
																			};
																		}
																				.start();
																	}
																})
														.setNegativeButton(
																"NO",
																new DialogInterface.OnClickListener() {

																	@Override
																	public void onClick(
																			DialogInterface dialog,
																			int which) {
																		TechAnywhereDroid.logMessage(
																				"timestamping.txt",
																				"User decided not to change status since they are not in approved distance of site.");
																		// NO here reselects the current status directly
																		// instead of calling updateStatusSpinner.
																		int currentPosition = adapterForSpinner
																				.getPosition(currentStatus);
																		Spinner spinner = (Spinner) findViewById(R.id.statusSpinner);
																		spinner.setSelection(currentPosition);
																	}
																})
														.setCancelable(false)
														.show();
												dialog.cancel();
											}
										});
										return;
									}
									// user passes if they are within approved range to
									// move on timestamping mod action
									techOverriden = "n";
									// True when the site was geocoded; false only on the path
									// where geocoding failed and the change was allowed to
									// continue.
									checkLocation = locationFound;
								}
							} catch (JSONException e) {
								e.printStackTrace();
								return;
							}
						}
						// The same progress dialog stays open through the final status change,
						// with only its message updated.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								dialog.setMessage("Syncing data...");
							}
						});
						// Runs on the worker thread; reached only when no check above returned
						// early.
						changeWorkOrderStatus(
								newStatus, dialog,
								checkLocation);
					} catch (Exception e) {
						e.printStackTrace();
						TechAnywhereDroid.logMessage(
								"timestamping.txt",
								"General exception thrown: "
										+ e.toString());

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								new AlertDialog.Builder(OpenMain.this)
										.setTitle("Error")
										.setMessage(
												"An error occurred while attempting to make status change. It is recommended you exit this screen and retry.")
										.setNeutralButton("OK", null)
										.setCancelable(false).show();
							}
						});

					} finally {
						// Runs on every exit path, including the early returns that have already
						// cancelled the dialog, so the guard below is needed.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// make sure to dismiss our progress dialog
								try {
									// Skips the cancel when the dialog is already gone or the
									// activity is finishing; the catch absorbs any error from
									// touching a window that is being torn down.
									if (dialog != null && !isFinishing()
											&& dialog.isShowing()) {
										dialog.cancel();
									}
								} catch (Exception e) {
									e.printStackTrace();
								}

							}
						});

					}
				};
			}.start();
		}
	}

    /*
     * Runs a work-order screen built on a list. A tap on a row either goes straight to
     * doStatusSpinnerItemClick, or, for the last row when a Vision job is linked to the current order,
     * first fetches that job from the exchange server and lets the click through only when the job has
     * a completion time or skipping is allowed. The current order's id, scheduled date and time are
     * kept in fields that the database lookups and the next-order search reuse. A status change that
     * GPS places outside the configured range asks the technician first, and an accepted override sets
     * techOverriden before the change runs on a worker thread.
     */
    /**
     * Compares the straight-line distance in metres from the tech to the work order with the
     * configured range. With a range of 500, a distance of 620 shows the prompt and 480 does not.
     * runOnUiThread lets the dialog be built even when this is reached from a worker thread, and
     * the progress dialog is cancelled only in the out-of-range branch.
     */
    private void finishCheckingWithinRange(final ProgressDialog genericDialog, Location woLocation, Location techLocation) {
		double acceptableRange = 500d;
		// A JSONException from the config lookup leaves the 500 default in place.
		try { acceptableRange = TechAnywhereDroid.configs.getDouble("configGPSRangeForAcceptableStatusChanges"); } catch (JSONException e) { e.printStackTrace(); }
		if (techLocation.distanceTo(woLocation) > acceptableRange) {
			TechAnywhereDroid.logMessage("timestamping.txt", "Found user was not within the approved distance from the site.");
			runOnUiThread(new Runnable() {
	            public void run() {
	            	new AlertDialog.Builder(OpenMain.this)
	            	.setIconAttribute(android.R.attr.alertDialogIcon)
	            	.setTitle("Error")
	        		.setMessage("According to GPS, your current location is not within the approved distance from the site.  Would you still like to make this status change?  If you do, then the status change will be flagged for the back office.")
	        		.setPositiveButton("YES", new DialogInterface.OnClickListener() {
	        			public void onClick(DialogInterface dialog, int which) {
	        				TechAnywhereDroid.logMessage("timestamping.txt", "User decided to change status anyway even though not in approved distance of site (overriden flag = 'y').");
	    					// This dialog blocks the screen while the status change runs off the
	    					// UI thread.
	    					final ProgressDialog innerDialog = ProgressDialog.show(OpenMain.this, "Please Wait", "Syncing data...", true);
	    					new Thread() {
	        		        	public void run() {
	        		        		try {
	        		        			// Set before changeWorkOrderStatus is called, so the flag
	        		        			// already holds "y" for the whole change.
	        		        			techOverriden = "y";
	        		        			changeWorkOrderStatus(newStatus, innerDialog, false);
	        		        		} catch (Exception e) {
	        		        			e.printStackTrace();
	        		        			TechAnywhereDroid.logMessage("timestamping.txt", "General exception thrown: " + e.toString());
	        		        			runOnUiThread(new Runnable() {
	        		                    	public void run() {
	        		                    		new AlertDialog.Builder(OpenMain.this)
														            			.setTitle("Error")
														        				.setMessage("An error occurred while attempting to make status change. It is recommended you exit this screen and retry.")
														        				.setNeutralButton("OK",null)
														        				.setCancelable(false)
														        				.show();
	        		                    	}
	        		                    });
	        		        		}
	        		        	}
	        		        }.start();
	    				}
	        		})
	        		.setNegativeButton("NO", new DialogInterface.OnClickListener() {
	        			public void onClick(DialogInterface dialog, int which) {
	        				TechAnywhereDroid.logMessage("timestamping.txt", "User decided not to change status since they are not in approved distance of site.");
        					//must explicitly set spinner to proper status
    	                    int newSPos = adapterForSpinner.getPosition(currentStatus);
    	                    ((Spinner)findViewById(R.id.statusSpinner)).setSelection(newSPos);
	        			}
	        		})
	        		.setCancelable(false)
	        		.show();
	            	// Runs right after the prompt is shown, still on the UI thread, so the waiting
	            	// dialog never stays behind the prompt.
	            	genericDialog.cancel();
	            }
            });
		}
	}
    
    /**
     * Opens the work-order search with the current id and scheduled date in the extras; the result
     * comes back under the given request code.
     */
    private void startSelectNextWorkOrderActivity(int requestCode) {
        Intent i = new Intent(this, SearchWorkOrders.class);
        Bundle b = new Bundle();
        b.putString("workOrderId", currentWOId);
        b.putString("dateScheduled", currentWODateScheduled);
        i.putExtras(b);
        startActivityForResult(i, requestCode);
    }
    
    /**
     * Stops the clock with the helper's RN, then reads the highest RN in wo_status_change_list and
     * starts the travel-home calculation from it. The cast makes the comparison numeric: RNs '9'
     * and '10' give '10', where text order would give '9'. On an empty table MAX still returns one
     * row holding NULL, so recentRN becomes null.
     */
    private void goHome(GpsServiceOpenMainHelper helper) {
		String recentRN = helper.getStatusChangeRN();
		stopClockForWO(null, null, null, true, false, recentRN, true, true);
		Cursor c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT MAX(CAST(RN AS INTEGER)) FROM wo_status_change_list", null);
		if (c.moveToFirst()) {
			recentRN = c.getString(0);
		}
		buildTravelTimeHomeCalculationThread(recentRN);
	}
    
    /**
     * Same stop as goHome but with the seventh argument false and no travel calculation started.
     */
    private void notCheckingOutForDay(GpsServiceOpenMainHelper helper) {
		String recentRN = helper.getStatusChangeRN();
		stopClockForWO(null, null, null, true, false, recentRN, false, true);
	}
	
	/**
	 * Returns the status of the wo_list row matching the order's id, date and time, lower-cased
	 * with the device locale, so a stored 'Open' comes back as 'open'. Returns null when no row
	 * matches. All three fields must be set first, since they are bound as the query arguments.
	 */
	private String getCurrentStatus() {
    	String toReturn = null;
    	String[] selectionArgs = {
			this.currentWOId,		// Work Order Id
			this.currentWODateScheduled,	// Date Scheduled
			this.currentWOTimeScheduled 	// Time Scheduled
		};
    	Cursor c = TechAnywhereDroid.getDatabase(this)
    		.rawQuery("SELECT Status" +
    				" FROM wo_list" +
    				" WHERE [Work Order Id] = ? AND [Date Scheduled] = ? AND [Time Scheduled] = ?",
    				selectionArgs);

    	if (c.moveToFirst()) {
    		toReturn = c.getString(0).toLowerCase(Locale.getDefault());
    	}
    	c.close();
    	return toReturn;
    }
	
	private void setupList() {
		lv = getListView();
		
		int topBarColor = TechAnywhereDroid.getTopBarColor(this);
		// Three stops of the same colour give a solid divider line.
		int[] colors = {topBarColor, topBarColor, topBarColor};
        GradientDrawable dividerColors = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        lv.setDivider(dividerColors);
        lv.setDividerHeight(1);
        
        lv.setTextFilterEnabled(true);
        lv.setScrollingCacheEnabled(false);
        
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	public void onItemClick(final AdapterView<?> parent, View v, final int position, long id) {
        		// Only the last row, with deeplink integration on and a Vision job id for this
        		// order, goes through the Vision check; every other click goes straight to
        		// doStatusSpinnerItemClick.
        		if ((position == pages.length-1) && XOi.isDeeplinkIntegrationOn() && XOi.getVisionJobIdForWorkOrderId(OpenMain.this, currentWOId)!=null) {
        			// Without a stored technician password the click is parked in savedParent and
        			// savedPosition and login starts with request code 6; the click is not handled
        			// any further here.
        			if (TechAnywhereDroid.TechnicianPassword == null) {
        				savedParent = parent;
        				savedPosition = position;
        				Intent i = new Intent(OpenMain.this, Login.class);
        				startActivityForResult(i, LOGIN_FOR_VISION_REQUEST_CODE);
        				return;
        			}
        			requestVisionJob(parent, position);
        		} else {
        			doStatusSpinnerItemClick(parent, position);
        		}
            }

		});
	}
	
	/**
	 * Covers the screen with a loading overlay, dims the main layout to 5% opacity and fetches the
	 * Vision job on a worker thread. Every UI update first checks that the overlay is still
	 * visible, so results that arrive after it is hidden are dropped. The retry link calls this
	 * method again with the same row, which resets the overlay text and links.
	 */
	private void requestVisionJob(final AdapterView<?> parent, final int position) {
		final LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
		final LinearLayout overlay = (LinearLayout) findViewById(R.id.overlay);
		final ProgressBar loadingBar = (ProgressBar) findViewById(R.id.loadingBar);
		final TextView overlayText = (TextView) overlay.findViewById(R.id.loadingText);
		final TextView retryText = (TextView) overlay.findViewById(R.id.retryText);
		final TextView secondRetryText = (TextView) overlay.findViewById(R.id.secondOverlayText);
		
		retryText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				requestVisionJob(parent, position);
			}
		});
		
        overlayText.setText(R.string.RetrievingVisionJob);
		retryText.setVisibility(View.GONE);
		secondRetryText.setVisibility(View.GONE);
		loadingBar.setVisibility(View.VISIBLE);
		overlay.setVisibility(View.VISIBLE);
		mainLayout.setAlpha(.05f);
        
		new Thread() {
			// error keeps the overlay up in the finally block so the message and links stay
			// visible; mustCompleteXOiFirst stays true if the config key is missing.
			private boolean error = false;
			private boolean mustCompleteXOiFirst = true;
			
			public void run() {
				try { mustCompleteXOiFirst = TechAnywhereDroid.configs.getBoolean("configRequireXOiVisionJobToClose"); } catch (JSONException e) { e.printStackTrace(); }
				try {
					String dbXchangePath = TechAnywhereDroid.getDBXchangePath(OpenMain.this);
					JSONObject parameters = new JSONObject();
                    parameters.put("visionJobId", XOi.getVisionJobIdForWorkOrderId(OpenMain.this, currentWOId));
                    // A blocking network call, which is why all of this runs on the worker thread.
                    String response = dbxchangeRequests.sendSpecialCallRequest(OpenMain.this, dbXchangePath, "retrieve_vision_job", parameters);
                    if (overlay.getVisibility() == View.VISIBLE) {
                    	boolean throwError = true;
                    	JSONObject result = new JSONObject(response);
                    	// A NotFound error clears throwError, which skips the job parsing and
                    	// leaves visionJobDateCompleted as the empty string, so the click goes
                    	// ahead. Any other error type, or a response of another shape, keeps
                    	// throwError true.
                    	try {
	                    	if (result.getJSONObject("result").has("errors"))
	                    		throwError = !result.getJSONObject("result").getJSONArray("errors").getJSONObject(0).getString("errorType").equals("NotFound");
	                    } catch (Exception e) {
	                    	e.printStackTrace();
	                    }
                    		
                    	String visionJobDateCompleted = "";
                    	if (throwError) {
                    		// The job is read only when the response has a call key and its result
                    		// is not the boolean false. Otherwise the response's data string is
                    		// shown and the thread returns with error set, and finally then leaves
                    		// the overlay up.
                    		if (result.has("call") && (result.get("result").getClass() != Boolean.class || result.getBoolean("result"))) {
                    			JSONObject job = result.getJSONObject("result").getJSONObject("data").getJSONObject("getJob").getJSONObject("job");
                    			if (job.has("completedAt")) visionJobDateCompleted = job.getString("completedAt");
                    			else visionJobDateCompleted = null;
                    		} else {
                    			error = true;
                    			final String errorMessage = result.getString("data");
        						runOnUiThread(new Runnable() {
        	                        public void run() {
        	                        	loadingBar.setVisibility(View.GONE);
        	                        	overlayText.setText(getString(R.string.ErrorRetrievingVisionJobWithErrorMessage, errorMessage));
        	                        }
        	                    });
        						return;
                    		}
                    	}
                    	
                    	// getString turns a JSON null completedAt into the text "null", so both
                    	// null and "null" count as not complete, while the empty string from a
                    	// NotFound lets the click through.
                    	if (visionJobDateCompleted != null && !visionJobDateCompleted.equals("null")) {
                    		runOnUiThread(new Runnable() {
								public void run() {
									doStatusSpinnerItemClick(parent, position);
								}
							});
                    	} else {
                    		final String title;
                    		final String message;
                    		final String buttonText;
                    		final DialogInterface.OnClickListener buttonClickListener;
                    		// When completion is required the dialog offers only OK, which just
                    		// closes it, and the Vision link; otherwise the positive button skips
                    		// the check and goes on with the click.
                    		if (mustCompleteXOiFirst) {
                    			title = getString(R.string.Error);
                    			message = getString(R.string.VisionJobMustBeCompletedFirst);
                    			buttonText = getString(R.string.OK);
                    			buttonClickListener = null;
                    		} else {
                    			title = getString(R.string.Warning);
                    			message = getString(R.string.VisionJobNotYetComplete);
                    			buttonText = getString(R.string.SKIPTOCONTINUE);
                    			if (!mustCompleteXOiFirst) {
                    				buttonClickListener = new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											doStatusSpinnerItemClick(parent, position);
										}
                    				};
                    			} else buttonClickListener = null;
                    		}
                    		
        					runOnUiThread(new Runnable() {
        						public void run() {
        							new AlertDialog.Builder(OpenMain.this)
	        			    		.setIconAttribute(android.R.attr.alertDialogIcon)
	        			    		.setTitle(title)
	        			    		.setMessage(message)
	        			    		.setNeutralButton(R.string.GOTOVISION, new DialogInterface.OnClickListener() {
	        							public void onClick(DialogInterface dialog, int which) {
	        								XOi.openVisionJob(OpenMain.this, null, currentWOId);
	        							}
	        			    		})
	        			            .setPositiveButton(buttonText, buttonClickListener)
	        			    		.setCancelable(false)
	        			    		.show();
        						}
        					});
                    	}
                    }
				} catch (Exception e) {
					error = true;
					e.printStackTrace();
                    if (overlay.getVisibility() == View.VISIBLE) {
						runOnUiThread(new Runnable() {
	                        public void run() {
	                        	loadingBar.setVisibility(View.GONE);
	                        	overlayText.setText(R.string.ErrorRetrievingVisionJob);
	                            retryText.setVisibility(View.VISIBLE);
	                            if (!mustCompleteXOiFirst) {
	                            	secondRetryText.setVisibility(View.VISIBLE);
	                            	secondRetryText.setText(R.string.SkipLink);
	                            	secondRetryText.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											doStatusSpinnerItemClick(parent, position);
										}
									});
	                            }
	                        }
	                    });
					}
				} finally {
					// Visibility is checked on the worker thread and error on the UI thread; the
					// overlay is removed and full opacity restored only when no error was set.
					if (overlay.getVisibility() == View.VISIBLE) runOnUiThread(new Runnable() {
                        public void run() {
                        	if (!error) {
		                        overlay.setVisibility(View.GONE);
		                        mainLayout.setAlpha(1f);
                        	}
                        }
                    });
				}
			}
		}.start();
	}

    /*
     * Routes taps on a work order's action list: the last position runs the receipt and clock-out
     * checks, one position with the "original" quote method opens or creates a parent quote, and any
     * other enabled or required position opens its screen with the shared currentBundle. The screen
     * comes from pages or pagesCOD depending on currentWOCOD, and each launch expects a result with
     * its own request code. The current* fields must describe the open work order before any tap
     * arrives. changeWorkOrderStatus captures the device timestamp and time-zone offsets into fields,
     * reads the stored status, then hands off to confirmStatusChanges and finishWorkOrderStatus.
     */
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

        if (!newS.equals("completed") && !isSpecialRLAStatus) {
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
        if (resultCode == TechAnywhereDroid.homeResult) {
            setResult(TechAnywhereDroid.homeResult);
            finish();
        } else if (requestCode == START_GPS_INTENT) {
            // The missing-requirement flow resumes at the last page of whichever page list
            // applies. For example, if pagesCOD has 5 entries and currentWOCOD is true, page 4 is
            // used.
            int pageNumber = pages.length - 1;
            if (currentWOCOD) {
                pageNumber = pagesCOD.length - 1;
            }

            startMissingRequirementActivity(this, pageNumber);
        } else if (requestCode == COMPLETE_WO) {
            // The screen closes after this result unless the new status counts as a reschedule, in
            // which case it stays open.
            if (!TechAnywhereDroid.treatStatusAsReschedule(newStatus)) {
                finish();
            }
        } else if (requestCode == GPS_SETTINGS_REQUEST_CODE_WITH_HELPER) {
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
        } else if (requestCode == LOGIN_FOR_VISION_REQUEST_CODE) {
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
                                        OpenMain.this.startActivityForResult(myIntent, START_GPS_INTENT);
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
                cCheckForSingleEquipmentItem.close();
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
                    statusChangeCursor.close();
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
		if (!gMapsURL.getgMapsURL().equals("") && !gMapsURL.getgMapsURL().equals("gpsnotenabled")) {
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
	 *         configuration or data or because the save failed, true otherwise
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
						e.printStackTrace();
						TechAnywhereDroid.logMessage("timestamping.txt", "ERROR: reimbursable could not be saved: " + e.toString());
						equipmentCursor.close();
						return false;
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

	/*
	 * Splits a block of worked time on a work order into regular, overtime and doubletime labor rows
	 * and writes them to the local SQLite database. createAutoLaborEntry reads the technician's
	 * country, pay types and labor type, config values from TechAnywhereDroid.configs, and the hours
	 * already recorded for the day and the pay week. It then applies weekly, daily, Canadian 12-hour
	 * and rest-day rules to decide how many of the new hours fall into each pay type. It depends on
	 * the activity fields currentWOId, currentWOCOD, currentWOTechRn and techOverriden being set
	 * before it runs. The rows are inserted in one transaction, together with an update to the
	 * status-change record that lists the ids of the new entries.
	 */
	/**
	 * Returns false after showing a dialog when the entry is refused: negative hours, no
	 * equipment, an unknown overtime rule, or a missing labor or pay type. It also returns false
	 * when the rows cannot be written, and true otherwise, including when a JSONException or
	 * ParseException is caught and printed before
	 * anything is inserted. A payCode of "travel" selects the travel pay and labor types, and the
	 * distance-based hours when configured. startTime and endTime may be null; the rows then get
	 * empty time strings. RN selects the wo_status_change_list row that records the new entry ids.
	 */
	private boolean createAutoLaborEntry(double totalTime, double totalBillable, String payCode, String currentWOId, String currentWOEquipRn, double totalMileage, Calendar recDate, final Date startTime, final Date endTime, String RN) {

		try {
			TechAnywhereDroid.logMessage("timestamping.txt", "Start of createAutoLaborEntry()...");
			TechAnywhereDroid.logMessage("timestamping.txt", "Start time: " + startTime + ".");
			TechAnywhereDroid.logMessage("timestamping.txt", "End time: " + endTime + ".");
			TechAnywhereDroid.logMessage("timestamping.txt", "Hours: " + totalTime + ".");
			TechAnywhereDroid.logMessage("timestamping.txt", "Billable hours: " + totalBillable + ".");

			// Formats the start and stop times that are written into each labor row.
			SimpleDateFormat sdf3 = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
			Date startTimeToUse = startTime, endTimeToUse = endTime;

			// if start or end time falls on another day, clamp it to the start or end of the record date
			if (startTimeToUse != null) {
				Calendar calStart = Calendar.getInstance();
				calStart.setTime(startTimeToUse);
				// Only the day of month (Calendar.DATE) is compared; when it differs, the hour,
				// minute and second are replaced and the calendar's own date is left as it is.
				if (recDate.get(Calendar.DATE) != calStart.get(Calendar.DATE)) {
					calStart.set(Calendar.HOUR_OF_DAY,0);
					calStart.set(Calendar.MINUTE, 0);
					calStart.set(Calendar.SECOND, 1);
					startTimeToUse = calStart.getTime();
				}
			}
			if (endTime != null) {
				Calendar calEnd = Calendar.getInstance();
				calEnd.setTime(endTime);
				if (recDate.get(Calendar.DATE) != calEnd.get(Calendar.DATE)) {
					// The end time becomes 23:59:59 on its own date, the latest second of that
					// day.
					calEnd.set(Calendar.HOUR_OF_DAY,23);
					calEnd.set(Calendar.MINUTE, 59);
					calEnd.set(Calendar.SECOND, 59);
					endTimeToUse = calEnd.getTime();
				}
			}

			// check if hours are negative
			if ((totalTime < 0) || (totalBillable < 0)) {
				// runOnUiThread lets the dialog show even when this method runs on a worker
				// thread; the method returns without waiting for the user to press OK.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new AlertDialog.Builder(OpenMain.this)
								.setIconAttribute(android.R.attr.alertDialogIcon)
								.setTitle("Error")
								.setMessage("Error in calculated time difference - found stop time to be before start time. This may happen when moving between time zones or when manually setting the device's date and time. A time entry will NOT be created.")
								.setNeutralButton("OK", null)
								.setCancelable(false)
								.show();
					}
				});
				TechAnywhereDroid.logMessage("timestamping.txt", "ERROR: Returning out of " +
						"createAutoLaborEntry() since hours or billable hours are less than zero. " +
						"(hours: " + totalTime + ", billable hours: " + totalBillable);
				return false;
			}

			// determine whether tech is Canadian or American
			Cursor cursor = TechAnywhereDroid.getDatabase(this).rawQuery(
					"SELECT * FROM tech_info_list WHERE tech_id = ?",
					new String[]{TechAnywhereDroid.TechnicianId});
			boolean isCanadian;
			// Column 12 of tech_info_list holds the country code, compared case-insensitively with
			// "ca"; when no technician row exists, the technician is treated as not Canadian.
			isCanadian = cursor.moveToFirst() && cursor.getString(12).toLowerCase(Locale.getDefault()).equals("ca");
			cursor.close();

			// get config value for miles per hour, used to calculate travel time from distance
			double configAutoTravelMiles;
			try {
				// -1 is the sentinel for a missing config and turns off the distance-based travel
				// hours further down.
				configAutoTravelMiles = TechAnywhereDroid.configs.getDouble("configAutoTravelMiles");
			} catch (JSONException ex) {
				ex.printStackTrace();
				configAutoTravelMiles = -1;
			}

			// fall back to the loaded work order when no id is passed
			if (currentWOId == null) {
				// The parameter shadows the field, so this replaces only the local id with the
				// activity's loaded work order.
				currentWOId = this.currentWOId;
			}

			TechAnywhereDroid.logMessage("timestamping.txt", "Attempting to create an automatic " +
					"labor entry for work order " + currentWOId + ".");

			// Lists the active, specified equipment on the work order, sorted by lowercase id;
			// only the first row is used, and only when the caller passed no equipment.
			Cursor cursor3 = TechAnywhereDroid.getDatabase(OpenMain.this).rawQuery(
					"SELECT [Equipment Id] as [Equip/Service Id], [Equipment Name] as Name, UnderContract AS [Under Contract], WarrantyEnd AS [Warranty End], RN FROM wo_equipment_list WHERE [Work Order Id] = ? AND lower(specified) = 'y' AND lower(inactive) = 'n' ORDER BY lower([Equipment Id])",
					new String[]{currentWOId});

			// fall back to the first specified equipment when none is passed
			if (currentWOEquipRn == null) {
				if (cursor3.moveToFirst()) {
					// Column 0 is the [Equip/Service Id] alias, and that value is what the labor
					// rows store as the equipment.
					currentWOEquipRn = cursor3.getString(0);
				} else {
					cursor3.close();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							new AlertDialog.Builder(OpenMain.this)
									.setIconAttribute(android.R.attr.alertDialogIcon)
									.setTitle("Error")
									.setMessage("Could not find any equipment to put time against - a labor entry will NOT be generated. Please inform the back office of this error.")
									.setNeutralButton("OK", null)
									.setCancelable(false)
									.show();
						}
					});
					TechAnywhereDroid.logMessage("timestamping.txt", "ERROR: Returning out of " +
							"createAutoLaborEntry() since no equipment was found.");
					return false;
				}
			}

			cursor3.close();
			// get pay period id that appropriately applies to this labor entry
			Cursor cursor2 = TechAnywhereDroid.getDatabase(this).rawQuery(
					"SELECT * FROM static_labor_date_list", null);
			String periodId = "";
			SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			Date currentDate = recDate.getTime();
			// A period covers the whole of its start and end dates, so a record date on either
			// day matches it. A matching period flagged 'y' in column 4 wins and stops the
			// loop. Otherwise the last matching period found is kept, and periodId stays empty
			// when none match.
			if (cursor2.moveToFirst()) {
				while (!cursor2.isAfterLast()) {
					Date periodStartDate = sdf2.parse(cursor2.getString(0));
					Calendar periodEndCal = Calendar.getInstance();
					periodEndCal.setTime(sdf2.parse(cursor2.getString(1)));
					periodEndCal.add(Calendar.DATE, 1);
					Date periodEndDate = periodEndCal.getTime();

					boolean isInPeriod;
					isInPeriod = (!currentDate.before(periodStartDate) && currentDate.before(periodEndDate));

					if (isInPeriod && (cursor2.getString(4).toLowerCase(Locale.getDefault()).equals("y"))) {
						periodId = cursor2.getString(3);
						break;
					} else if (isInPeriod) {
						periodId = cursor2.getString(3);
					}

					cursor2.moveToNext();
				}
			} else {
				// Execution continues after this dialog, so the entry is still built with an empty
				// periodId.
				new AlertDialog.Builder(OpenMain.this)
						.setIconAttribute(android.R.attr.alertDialogIcon)
						.setTitle("Error")
						.setMessage("There are currently no active payroll periods, please contact your company dispatcher.")
						.setNeutralButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.setCancelable(false)
						.show();
			}

			cursor2.close();
			// JSONObject.getString throws JSONException when a key is absent; the outer handler
			// catches it, nothing is inserted, and the method still returns true.
			String travelOvertimePayCode = TechAnywhereDroid.configs.getString("configOvertimePayTypeForTravel"),
					travelDoubletimePayCode = TechAnywhereDroid.configs.getString("configDoubletimePayTypeForTravel");
			String overtimePayCode = "", doubletimePayCode = "";
			// Loads the technician's own overtime and doubletime pay type ids through
			// tech_pay_type_ot_rn and tech_pay_type_dt_rn. They stay empty strings when no row
			// joins, and they are used to classify hours already on file.
			Cursor cursor8 = TechAnywhereDroid.getDatabase(this).rawQuery(
					"SELECT [Pay Type Id] FROM static_pay_type_list, tech_info_list WHERE RN = tech_pay_type_ot_rn AND tech_id = ?",
					new String[]{TechAnywhereDroid.TechnicianId});
			if (cursor8.moveToFirst()) {
				String overtimePayCode2 = cursor8.getString(0);
				overtimePayCode = overtimePayCode2;
			}
			cursor8.close();
			Cursor cursor9 = TechAnywhereDroid.getDatabase(this).rawQuery(
					"SELECT [Pay Type Id] FROM static_pay_type_list, tech_info_list WHERE RN = tech_pay_type_dt_rn AND tech_id = ?",
					new String[]{TechAnywhereDroid.TechnicianId});
			if (cursor9.moveToFirst()) {
				String doubletimePayCode2 = cursor9.getString(0);
				doubletimePayCode = doubletimePayCode2;
			}
			cursor9.close();

			// get start week day, -1 if not configured
			int startWeekDay;
			try {
				// Compared with Calendar.DAY_OF_WEEK, where 1 is Sunday and 7 is Saturday; -1
				// means per-period totals are used instead of a pay week.
				startWeekDay = TechAnywhereDroid.configs.getInt("configPayWeekStartDate");
			} catch (JSONException ex) {
				ex.printStackTrace();
				startWeekDay = -1;
			}

			SQLiteDatabase db = TechAnywhereDroid.getDatabase(this);

			try {
				Cursor cursor7 = db.rawQuery(
						"SELECT * FROM tech_info_list WHERE tech_id = ?",
						new String[]{TechAnywhereDroid.TechnicianId});
				String defaultPayCode = "";
				if (cursor7.moveToFirst()) {
					// Column 4 of tech_info_list is the technician's regular pay type, used for
					// non-travel regular hours.
					defaultPayCode = cursor7.getString(4);
				}
				cursor7.close();

				// for travel, calculate the hours from the distance
				if (configAutoTravelMiles != -1 && payCode.equals("travel")) {
					TechAnywhereDroid.logMessage("timestamping.txt",
							"Calculating distance with ratio.");
					TechAnywhereDroid.logMessage("timestamping.txt",
							"Distance: " + totalMileage + ".");
					TechAnywhereDroid.logMessage("timestamping.txt",
							"Miles per hour: " + configAutoTravelMiles + ".");
					double miles = totalMileage;
					double hours;
					double ratio = (double)configAutoTravelMiles;
					hours = miles / ratio;
					TechAnywhereDroid.logMessage("timestamping.txt",
							"Result: " + hours + ".");

					// adjust the entry based on config values
					double[] results;
					results = roundHoursAndBillable("TravelToOnsite", hours);
					totalBillable = results[0];
					totalTime = results[1];
					TechAnywhereDroid.logMessage("timestamping.txt",
							"Rounded results {hours = "+totalTime+", " +
									"billableHours = "+totalBillable+"}");
				}

				// hours already entered on the record date, split by pay type
				Calendar laborDateCal = Calendar.getInstance();
				laborDateCal.setTime(recDate.getTime());
				double dayDtTotal = 0, dayRegTotal = 0, dayOtTotal = 0;
				String dateString = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(laborDateCal.getTime());
				// Sums the hours already logged on the record date for each pay type. Each sum is
				// sorted into overtime, doubletime or regular by matching against both the
				// technician's codes and the travel codes.
				Cursor cursor11 = TechAnywhereDroid.getDatabase(this).rawQuery(
						"SELECT SUM(Hours), [Pay Type Id] FROM wo_labor_list WHERE Date = ? GROUP BY [Pay Type Id]",
						new String[]{dateString});
				if (cursor11.moveToFirst()) {
					while (!cursor11.isAfterLast()) {
						if (cursor11.getString(0) != null) {
							if (cursor11.getString(1).equals(overtimePayCode) || cursor11.getString(1).equals(travelOvertimePayCode)) {
								dayOtTotal += Double.parseDouble(cursor11.getString(0));
							} else if (cursor11.getString(1).equals(doubletimePayCode) || cursor11.getString(1).equals(travelDoubletimePayCode)) {
								dayDtTotal += Double.parseDouble(cursor11.getString(0));
							} else {
								dayRegTotal += Double.parseDouble(cursor11.getString(0));
							}
						}

						cursor11.moveToNext();
					}
				}
				cursor11.close();

				// hours entered in the pay week so far, or in the pay period when no week start is set
				double weekDtTotal = dayDtTotal, weekRegTotal = dayRegTotal, weekOtTotal = dayOtTotal;
				// Counts back from the record date to the configured week start day. For example,
				// a Wednesday (4) with a Monday (2) start gives count 2, so Tuesday and Monday are
				// added to the day totals already held. The loop ends only when DAY_OF_WEEK equals
				// startWeekDay, so the config must be in 1 to 7.
				if (startWeekDay != -1) {
					Calendar cal = Calendar.getInstance(Locale.getDefault());
					cal.setTime(laborDateCal.getTime());
					int count = 0;
					while (cal.get(Calendar.DAY_OF_WEEK) != startWeekDay) {
						count++;
						cal.set(Calendar.DATE, cal.get(Calendar.DATE)-1);
					}
					// Resets the calendar to the record date, because the day totals already cover
					// it and the summing loop starts from the day before.
					laborDateCal.setTime(recDate.getTime());
					for (int z = 0; z < count; z++) {
						laborDateCal.set(Calendar.DATE, laborDateCal.get(Calendar.DATE) - 1);
						String dateString2 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(laborDateCal.getTime());
						Cursor cursorA = TechAnywhereDroid.getDatabase(OpenMain.this).rawQuery(
								"SELECT SUM(Hours), [Pay Type Id] FROM wo_labor_list WHERE Date = ? GROUP BY [Pay Type Id]",
								new String[]{dateString2});
						if (cursorA.moveToFirst()) {
							while (!cursorA.isAfterLast()) {
								if (cursorA.getString(0) != null) {
									if (cursorA.getString(1).equals(overtimePayCode) || cursorA.getString(1).equals(travelOvertimePayCode)) {
										weekOtTotal += cursorA.getDouble(0);
									} else if (cursorA.getString(1).equals(doubletimePayCode) || cursorA.getString(1).equals(travelDoubletimePayCode)) {
										weekDtTotal += cursorA.getDouble(0);
									} else {
										weekRegTotal += cursorA.getDouble(0);
									}
								}
								cursorA.moveToNext();
							}
						}
						cursorA.close();
					}
				} else {
					// Without a week start, the whole pay period's hours of every pay type go into
					// weekRegTotal, and the overtime and doubletime week totals keep their day
					// values.
					Cursor cursor12 = TechAnywhereDroid.getDatabase(this).rawQuery(
							"SELECT SUM(Hours) FROM wo_labor_list WHERE [Period Id] = ?",
							new String[]{periodId});
					if (cursor12.moveToFirst()) {
						if (cursor12.getString(0) != null) {
							weekRegTotal = cursor12.getDouble(0);
						}
					}
					cursor12.close();
				}

				// overtime and doubletime hours of the new entry
				double otTotal, dtTotal;
				// The "week" rule, used only for non-Canadian technicians, is a plain 40-hour
				// weekly threshold. For example, with 36 regular hours in the week and a 6-hour
				// entry, 2 hours become overtime and 4 stay regular; at 40 or more, the whole
				// entry is overtime. No doubletime applies under this rule.
				if (!(TechAnywhereDroid.configs.getString("configOvertimeRule").equals("day")) && !isCanadian) {
					if (TechAnywhereDroid.configs.getString("configOvertimeRule").equals("week")) {
						if (weekRegTotal >= 40) {
							otTotal = totalTime;
							totalTime = 0;
						} else {
							otTotal = weekRegTotal + totalTime - 40;
							if (otTotal < 0)
								otTotal = 0;
							totalTime = totalTime - otTotal;
						}
						dtTotal = 0;
					} else {
						// Any configOvertimeRule other than "day" or "week" (for non-Canadian
						// technicians) refuses the entry.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								new AlertDialog.Builder(OpenMain.this)
										.setIconAttribute(android.R.attr.alertDialogIcon)
										.setTitle("Error")
										.setMessage("Error in configs - configOvertimeRule not properly set. A labor entry will NOT generated. Please contact technical support.")
										.setNeutralButton("OK", null)
										.setCancelable(false)
										.show();
							}
						});
						TechAnywhereDroid.logMessage("timestamping.txt",
								"ERROR: configOvertimeRule not properly set");
						return false;
					}
				} else {
					boolean isRestDay = false;
					// if it's Canadian time, also check this for double time
					if (isCanadian) {
						Calendar recDate2 = Calendar.getInstance();
						recDate2.setTime(recDate.getTime());
						// Tests whether the record date is the last day of the pay week: the day
						// before startWeekDay, with a Sunday (1) start wrapping to Saturday (7).
						// For example, a Monday (2) start makes Sunday (1) the last day.
						if (((startWeekDay == 1) && (recDate2.get(Calendar.DAY_OF_WEEK) == 7)) || (startWeekDay-1 == recDate2.get(Calendar.DAY_OF_WEEK))) {
							// last day of the pay week is a rest day unless one of the six days before has no hours
							Cursor cursorMon = null;
							boolean foundEmptyDay = false;
							// Walks back through the six days before the record date. A day with
							// no labor rows makes SUM return null, and finding one such day means
							// the date is not a rest day.
							for (int z = 0; z < 6; z++) {
								recDate2.set(Calendar.DATE, recDate2.get(Calendar.DATE) - 1);
								String dateString3 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(recDate2.getTime());
								cursorMon = TechAnywhereDroid.getDatabase(this).rawQuery(
										"SELECT SUM(Hours) FROM wo_labor_list WHERE Date = ?",
										new String[]{dateString3});
								if (cursorMon.moveToFirst() && cursorMon.getString(0) == null && cursorMon.getDouble(0) == 0) {
									foundEmptyDay = true;
									break;
								}
							}
							if (cursorMon != null) {
								cursorMon.close();
							}
							isRestDay = !foundEmptyDay;
						}
					}
					// On a rest day, the first 8 hours of the day (counting hours already logged)
					// are overtime and the rest is doubletime. For example, 5 hours logged plus a
					// 6-hour entry gives 3 overtime and 3 doubletime hours. When more than 8 hours
					// are already logged, the whole entry is doubletime.
					if (isRestDay) {
						double total = dayRegTotal + dayOtTotal + dayDtTotal;
						if (total > 8) {
							otTotal = 0;
						} else {
							if (total + totalTime > 8) {
								totalTime = total + totalTime - 8;
								otTotal = 8 - total;
							} else {
								otTotal = totalTime;
								totalTime = 0;
							}
						}
						dtTotal = totalTime;
						totalTime = 0;
					} else {
						if (isCanadian) {
							// A Canadian daily cap: hours past 12 in the day are doubletime. For
							// example, 10 hours logged plus a 4-hour entry gives 2 doubletime
							// hours and leaves 2 hours for the overtime check.
							double total = dayRegTotal + dayDtTotal + dayOtTotal;

							if ((total + totalTime) > 12) {
								if (total < 12) {
									dtTotal = total + totalTime - 12;
									totalTime = totalTime - dtTotal;
								} else {
									dtTotal = totalTime;
									totalTime = 0;
								}
							} else {
								dtTotal = 0;
							}
						} else {
							dtTotal = 0;
						}
						if (totalTime > 0) {
							double weeklyOt;
							// When the week's regular hours, net of its overtime and doubletime,
							// already reach 40, weekly overtime is the entry minus the day's
							// logged overtime and doubletime. Otherwise it is the part of the
							// entry that pushes the week past 40.
							if ((weekRegTotal - weekOtTotal - weekDtTotal) >= 40) {
								weeklyOt = totalTime - dayOtTotal - dayDtTotal;
							} else {
								weeklyOt = weekRegTotal + totalTime - 40;
							}

							double dailyOt;
							if (dayRegTotal >= 8) {
								dailyOt = totalTime;
							} else {
								dailyOt = dayRegTotal + totalTime - 8;
							}

							// the larger of weekly and daily overtime applies
							otTotal = (weeklyOt > dailyOt) ? weeklyOt : dailyOt;
							if (otTotal < 0)
								otTotal = 0;
							totalTime = totalTime - otTotal;
						} else
							otTotal = 0;
					}
				}


				// Travel entries take all three pay types from configs. Each missing pay type
				// refuses the entry only when its share of the hours would round above 0.00.
				if (payCode.equals("travel")) {
					defaultPayCode = TechAnywhereDroid.configs.getString("configPayTypeForTravel");
					overtimePayCode = TechAnywhereDroid.configs.getString("configOvertimePayTypeForTravel");
					doubletimePayCode = TechAnywhereDroid.configs.getString("configDoubletimePayTypeForTravel");

					if (defaultPayCode.trim().equals("")) {
						if (totalTime>0.0049) {
							buildMissingLaborOrPayTypeError();
							TechAnywhereDroid.logMessage("timestamping.txt",
									"ERROR: Missing labor or pay type in static data list.");
							return false;
						}
					}

					if (overtimePayCode.trim().equals("")) {
						if (otTotal>0.0049) {
							buildMissingLaborOrPayTypeError();
							TechAnywhereDroid.logMessage("timestamping.txt",
									"ERROR: Missing labor or pay type in static data list.");
							return false;
						}
					}

					if (doubletimePayCode.trim().equals("")) {
						if (dtTotal>0.0049) {
							buildMissingLaborOrPayTypeError();
							TechAnywhereDroid.logMessage("timestamping.txt",
									"ERROR: Missing labor or pay type in static data list.");
							return false;
						}
					}
				} else {
					// Non-travel entries re-read the technician's overtime and doubletime pay
					// types, since the travel configs are not used here.
					Cursor cursor8b = TechAnywhereDroid.getDatabase(this).rawQuery(
							"SELECT [Pay Type Id] FROM static_pay_type_list, tech_info_list WHERE RN = tech_pay_type_ot_rn AND tech_id = ?",
							new String[]{TechAnywhereDroid.TechnicianId});
					if (cursor8b.moveToFirst()) {
						String overtimePayCode2 = cursor8b.getString(0);
						overtimePayCode = overtimePayCode2;
					}
					cursor8b.close();
					Cursor cursor9b = TechAnywhereDroid.getDatabase(this).rawQuery(
							"SELECT [Pay Type Id] FROM static_pay_type_list, tech_info_list WHERE RN = tech_pay_type_dt_rn AND tech_id = ?",
							new String[]{TechAnywhereDroid.TechnicianId});
					if (cursor9b.moveToFirst()) {
						String doubletimePayCode2 = cursor9b.getString(0);
						doubletimePayCode = doubletimePayCode2;
					}

					if (defaultPayCode.trim().equals("")) {
						if (totalTime>0.0049) {
							buildMissingLaborOrPayTypeError();
							TechAnywhereDroid.logMessage("timestamping.txt",
									"ERROR: Missing labor or pay type in static data list.");
							return false;
						}
					}

					if (overtimePayCode.trim().equals("")) {
						if (otTotal>0.0049) {
							buildMissingLaborOrPayTypeError();
							TechAnywhereDroid.logMessage("timestamping.txt",
									"ERROR: Missing labor or pay type in static data list.");
							return false;
						}
					}

					if (doubletimePayCode.trim().equals("")) {
						if (dtTotal>0.0049) {
							buildMissingLaborOrPayTypeError();
							TechAnywhereDroid.logMessage("timestamping.txt",
									"ERROR: Missing labor or pay type in static data list.");
							return false;
						}
					}
					cursor9b.close();
				}


				// get labor type according to pay code
				String laborType = "";
				// Travel uses the travel labor type config; otherwise column 3 of the technician
				// row supplies the labor type. A labor type not found in static_labor_type_list
				// refuses the entry.
				if (payCode.toLowerCase(Locale.getDefault()).equals("travel")) {
					laborType = TechAnywhereDroid.configs.getString("configLaborTypeForTravel");
				} else {
					Cursor cursor24 = TechAnywhereDroid.getDatabase(this).rawQuery(
							"SELECT * FROM tech_info_list WHERE tech_id = ?",
							new String[]{TechAnywhereDroid.TechnicianId});
					if (cursor24.moveToFirst()) {
						laborType = cursor24.getString(3);
					}
					cursor24.close();
				}

				// get labor type description and price
				Cursor cursor19 = TechAnywhereDroid.getDatabase(this).rawQuery(
						"SELECT Description, [Unit Price] FROM static_labor_type_list WHERE [Labor Type Id] = ?",
						new String[]{laborType});

				String laborTypeDesc = "";
				String unitPrice = "0.00";
				if (cursor19.moveToFirst()) {
					laborTypeDesc = cursor19.getString(0);
					// Without the flag, unitPrice stays "0.00", so every row's total cost is zero.
					if (currentWOCOD) {
						unitPrice = cursor19.getString(1);
					}
				} else {
					cursor19.close();
					buildMissingLaborOrPayTypeError();
					TechAnywhereDroid.logMessage("timestamping.txt",
							"ERROR: Missing labor or pay type in static data list.");
					return false;
				}

				cursor19.close();
				// Gives 'N' when the work order is not taxable, otherwise the tax group's TaxLabor
				// flag; it stays empty when the work order has no matching tax group.
				Cursor taxableCursor = TechAnywhereDroid.getDatabase(this).rawQuery(
						"SELECT CASE WHEN wo_list.Taxable = 'N' THEN 'N' ELSE TaxLabor END FROM static_tax_group_list, wo_list WHERE static_tax_group_list.TaxGroupRn = wo_list.TaxGroupRn AND wo_list.[Work Order Id] = ?",
						new String[]{currentWOId});
				String taxable = "";
				if (taxableCursor.moveToFirst()) {
					taxable = taxableCursor.getString(0);
				}

				// Calculate total cost
				BigDecimal priceBD = new BigDecimal(unitPrice);
				// Cost is unit price times billable hours, rounded half-up to cents; for example,
				// 85.00 times 1.5 gives 127.50. The same total is written on every row created for
				// this entry.
				BigDecimal totalCostBD = priceBD.multiply(new BigDecimal(totalBillable));
				totalCostBD = totalCostBD.setScale(2, BigDecimal.ROUND_HALF_UP);

				ArrayList<ArrayList<String>> rows = new ArrayList<>();
				ArrayList<String> entryIds = new ArrayList<>();

				String dateString2, timeString, time2String;

				TechAnywhereDroid.logMessage("timestamping.txt", "Calculated " +
						"totals: hours = " + totalTime+", ot hours = " +
						otTotal + ", dt hours = "+dtTotal);

				// insert regular time
				if (totalTime > 0.0049) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
					dateString2 = sdf.format(recDate.getTime());
					TechAnywhereDroid.logMessage("timestamping.txt", "Attempting to create regular " +
							"labor entry with {workOrderId = " + currentWOId + ", date = " + dateString2 +
							", hours = " + totalTime + ", billable hours = " + totalBillable + ", labor " +
							"type = " + laborType + ", pay type = " + defaultPayCode + "}");

					// Advances the running start time by this row's hours to find its stop time;
					// for example, 2.75 hours adds 2 hours and 45 minutes. When overtime or
					// doubletime follows, that stop time becomes the next row's start; otherwise
					// the row ends at the clamped end time.
					if (startTimeToUse != null) {
						timeString = sdf3.format(startTimeToUse);
						int timeToMove = (int) Math.floor(totalTime);
						double min = (totalTime-(double)timeToMove)*60;
						int minToMove = (int) Math.round(min);
						Calendar calStart = Calendar.getInstance();
						calStart.setTime(startTimeToUse);
						calStart.set(Calendar.HOUR, calStart.get(Calendar.HOUR)+timeToMove);
						calStart.set(Calendar.MINUTE, calStart.get(Calendar.MINUTE)+minToMove);
						startTimeToUse = calStart.getTime();
						if ((otTotal > 0.049) || (dtTotal > 0.049)) {
							time2String = sdf3.format(startTimeToUse);
						} else {
							time2String = sdf3.format(endTimeToUse);
						}
					} else {
						timeString = "";
						time2String = "";
					}

					// The entry id is System.nanoTime() as text; it is also collected so the
					// status-change record can list the new entries.
					String entryRN = System.nanoTime()+"";
					entryIds.add(entryRN);
					ArrayList<String> row = new ArrayList<>();
					row.add(currentWOId);
					row.add(TechAnywhereDroid.TechnicianId);
					row.add(currentWOEquipRn);
					row.add(new BigDecimal(totalTime).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
					row.add(laborType);
					row.add(defaultPayCode);
					row.add(laborTypeDesc);
					row.add(periodId);
					row.add(dateString2);
					row.add("n");
					row.add(entryRN);
					row.add(unitPrice);
					row.add(totalCostBD.toPlainString());
					row.add(taxable);
					row.add(new BigDecimal(totalBillable).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
					// "n" is stored when configAutoEntriesEditable is true, and "y" otherwise.
					row.add(TechAnywhereDroid.configs.getBoolean("configAutoEntriesEditable") ? "n" : "y");
					row.add(techOverriden);
					row.add(timeString);
					row.add(time2String);
					row.add("");
					row.add("n");
					rows.add(row);
				}

				// insert overtime
				if (otTotal > 0.0049) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
					dateString2 = sdf.format(recDate.getTime());
					TechAnywhereDroid.logMessage("timestamping.txt", "Attempting to create overtime " +
							"labor entry with {workOrderId = " + currentWOId + ", date = " + dateString2 +
							", ot hours = "+otTotal+", labor type = " + laborType + ", pay type = " +
							overtimePayCode + "}");
					if (startTimeToUse != null) {
						timeString = sdf3.format(startTimeToUse);
						int timeToMove = (int) Math.floor(otTotal);
						double min = (otTotal-(double)timeToMove)*60;
						int minToMove = (int) Math.round(min);
						Calendar calStart = Calendar.getInstance();
						calStart.setTime(startTimeToUse);
						calStart.set(Calendar.HOUR, calStart.get(Calendar.HOUR)+timeToMove);
						calStart.set(Calendar.MINUTE, calStart.get(Calendar.MINUTE)+minToMove);
						startTimeToUse = calStart.getTime();
						if (dtTotal > 0.0049) {
							time2String = sdf3.format(startTimeToUse);
						} else {
							time2String = sdf3.format(endTimeToUse);
						}
					} else {
						timeString = "";
						time2String = "";
					}

					String entryRN = System.nanoTime()+"";
					entryIds.add(entryRN);
					ArrayList<String> row = new ArrayList<>();
					row.add(currentWOId);
					row.add(TechAnywhereDroid.TechnicianId);
					row.add(currentWOEquipRn);
					row.add(new BigDecimal(otTotal).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
					row.add(laborType);
					row.add(overtimePayCode);
					row.add(laborTypeDesc);
					row.add(periodId);
					row.add(dateString2);
					row.add("n");
					row.add(entryRN);
					row.add(unitPrice);
					row.add(totalCostBD.toPlainString());
					row.add(taxable);
					// Billable hours are carried by only the first row created: the overtime row
					// gets 0.00 when a regular row was made, and the full billable hours
					// otherwise.
					row.add(totalTime > 0.049 ? "0.00" : new BigDecimal(totalBillable).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
					row.add(TechAnywhereDroid.configs.getBoolean("configAutoEntriesEditable") ? "n" : "y");
					row.add(techOverriden);
					row.add(timeString);
					row.add(time2String);
					row.add("");
					row.add("n");
					rows.add(row);
				}

				// insert doubletime
				if (dtTotal > 0.0049) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
					dateString2 = sdf.format(recDate.getTime());
					TechAnywhereDroid.logMessage("timestamping.txt", "Attempting to create doubletime " +
							"labor entry with {workOrderId = " + currentWOId + ", date = " + dateString2 +
							", dt hours = "+dtTotal+", labor type = " + laborType + ", pay type = " +
							doubletimePayCode + "}");
					// Doubletime is always the last row, so it runs from the advanced start time
					// to the clamped end time.
					if (startTimeToUse != null) {
						timeString = sdf3.format(startTimeToUse);
						time2String = sdf3.format(endTimeToUse);
					} else {
						timeString = "";
						time2String = "";
					}

					String entryRN = System.nanoTime()+"";
					entryIds.add(entryRN);
					ArrayList<String> row = new ArrayList<>();
					row.add(currentWOId);
					row.add(TechAnywhereDroid.TechnicianId);
					row.add(currentWOEquipRn);
					row.add(new BigDecimal(dtTotal).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
					row.add(laborType);
					row.add(doubletimePayCode);
					row.add(laborTypeDesc);
					row.add(periodId);
					row.add(dateString2);
					row.add("n");
					row.add(entryRN);
					row.add(unitPrice);
					row.add(totalCostBD.toPlainString());
					row.add(taxable);
					// Likewise, the doubletime row gets billable hours only when neither a regular
					// nor an overtime row was made.
					row.add((totalTime > 0.049 || otTotal > 0.049) ? "0.00" : new BigDecimal(totalBillable).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
					row.add(TechAnywhereDroid.configs.getBoolean("configAutoEntriesEditable") ? "n" : "y");
					row.add(techOverriden);
					row.add(timeString);
					row.add(time2String);
					row.add("");
					row.add("n");
					rows.add(row);
				}

				try {
					// The status update, the inserts and the requirement-table updates share one
					// transaction. setTransactionSuccessful is reached only when none of them
					// throws, so endTransaction otherwise rolls all of them back while the
					// exception is printed and false is returned.
					db.beginTransaction();
					String excludeRNs = "-1";

					Cursor cursor13 = TechAnywhereDroid.getDatabase(this).rawQuery(
							"SELECT AutoLabor FROM wo_status_change_list WHERE RN = ?",
							new String[]{RN});
					if (cursor13.moveToFirst()) {
						excludeRNs = cursor13.getString(0);
					}
					cursor13.close();
					// "-1" in AutoLabor means no entries are recorded yet. ArrayList.toString
					// gives the "[id1, id2]" form, which replaces the sentinel or is appended
					// after a comma, and AutoLaborSent is reset to 'n'.
					if (excludeRNs.equals("-1")) {
						excludeRNs = entryIds.toString();
					} else {
						excludeRNs += ","+entryIds.toString();
					}
					TechAnywhereDroid.getDatabase(this).execSQL(
							"UPDATE wo_status_change_list SET AutoLabor = ?, AutoLaborSent = 'n' WHERE RN = ?",
							new String[]{excludeRNs, RN});

					String insertQueries[] = SQLiteConnection.buildInsertSQL("wo_labor_list", rows);
					SQLiteConnection.execBatch(TechAnywhereDroid.getDatabase(this), insertQueries);

					// add each new entry to the requirement table by its RN
					for(int i = 0; i < rows.size(); i++) {
						// Index 10 of each row is its entry id, linking the requirement table to
						// the inserted labor row.
						TechAnywhereDroid.updateRequirementTableWithInsertion(OpenMain.this, currentWOTechRn, rows.get(i).get(10), 0);
					}
					TechAnywhereDroid.getDatabase(this).setTransactionSuccessful();
				} catch(Exception ex){
					ex.printStackTrace();
					taxableCursor.close();
					return false;
				}
				finally{
					TechAnywhereDroid.getDatabase(this).endTransaction();
				}

				taxableCursor.close();


			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Reached after the rows are written, and also after a config lookup failed inside
			// this block.
			return true;

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return true;
	}

	/*
	 * Handles the end-of-visit timestamping steps for the open work order. One path moves unsent labor
	 * onto an equipment item the user picks and writes one auto labor entry per day in the hours
	 * arrays. The other path asks whether the tech is checking out for the day; if going home, it
	 * works out the route distance on a background thread and saves a reimbursable for miles beyond
	 * the configured unpaid allowance. The currentWO fields, the hours arrays and optionSelected are
	 * shared between these paths. Dialogs are always posted to the UI thread because some callers run
	 * on worker threads.
	 */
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
			if(!gMapsURL.getgMapsURL().equals("") && !gMapsURL.getgMapsURL().equals("gpsnotenabled")) {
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
		c.close();
		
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

	/*
	 * Ends the current work order. It asks whether the technician is checking out for the day, moving
	 * on to a next work order, or just stopping the clock, then records location, labor and status and
	 * syncs. Most choices look up the latest onsite status-change RN for currentWOId and pass it, with
	 * a path, to a GpsServiceOpenMainHelper handed to requestLocation; the hotel choice instead
	 * records labor directly. Worker threads compute travel home and send quick syncs, posting every
	 * dialog change back through runOnUiThread. The lvOptionSelected flags keep a checkout choice from
	 * being handled twice, and currentWOId, currentWOCOD, newStatus and gMapsURL must be set before
	 * these methods run.
	 */
	/*
	 * Holds the current work order's state in fields shared by the dialog listeners and worker threads
	 * below; the listeners run later on the UI thread and read whatever values the fields hold at that
	 * moment.
	 */
	/**
	 * Runs at most once per instance because of lvOptionSelected2. When configAutoTravelMiles can
	 * be read, it asks whether the user is checking out; when the key is missing, it goes straight
	 * to the STOPPING_CLOCK location path.
	 */
	private void performNoNextWorkOrderSelectedActionLV()
	{
		if (!lvOptionSelected2)
		{
			// Set before anything else, so a second call, such as from a repeated tap, does
			// nothing.
			lvOptionSelected2 = true;

			double travelMiles;

			try
			{
				travelMiles = TechAnywhereDroid.configs.getDouble("configAutoTravelMiles");

			}
			catch (JSONException e)
			{
				e.printStackTrace();
				// -1 marks the setting as absent; a configured value of exactly -1 takes the same
				// branch as a missing key.
				travelMiles = -1;
			}

			if (travelMiles != -1)
			{
				TechAnywhereDroid.logMessage("timestamping.txt", "Asking user if they are checking out for the day.");

				// create Yes No dialog and onclick listener
				AlertDialog.Builder checkingOutDialog = new AlertDialog.Builder(OpenMain.this).setTitle("Please Confirm")
						.setMessage("Are you checking out for the day?")
						// Yes going home
						.setPositiveButton("Yes, going home.", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								// 0 marks the going-home change; it is written even when
								// lvOptionSelected is already true.
								whichDocumentTimestampingChange = 0;

								TechAnywhereDroid.logMessage("timestamping.txt", "User selected going home for the day.");
								Cursor get;

								String statusChangeRN = "-1";

								// CAST makes MAX compare RNs as numbers, so rows "2" and "10" give
								// 10 rather than the text maximum "2"; the result is the latest
								// onsite change for this work order.
								get = TechAnywhereDroid.getDatabase(OpenMain.this).rawQuery(
										"SELECT MAX(CAST(RN AS INTEGER)) FROM wo_status_change_list WHERE Status = ? AND [Work Order Id] = ?",
										new String[] { "onsite", currentWOId });

								if (get.moveToFirst())
								{
									statusChangeRN = get.getString(0);
								}

								get.close();

								// if the option hasn't been selected
								if (!lvOptionSelected)
								{
									// Unlike the other two buttons, this branch leaves
									// lvOptionSelected unchanged here; the helper carries the
									// GOING_HOME path and RN into requestLocation.
									helper = new GpsServiceOpenMainHelper(GpsServiceOpenMainHelper.PATHS.GOING_HOME);
									helper.setStatusChangeRN(statusChangeRN);
									requestLocation(true, helper);
								}
							}
						})
						// Yes going somewhere else
						.setNeutralButton("Yes, going to hotel, etc.", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								TechAnywhereDroid.logMessage("timestamping.txt", "User selected going elsewhere for the day.");

								// if the option hasn't been selected
								if (!lvOptionSelected)
								{
									Cursor get;

									String statusChangeRN = "-1";

									get = TechAnywhereDroid.getDatabase(OpenMain.this).rawQuery(
											"SELECT MAX(CAST(RN AS INTEGER)) FROM wo_status_change_list WHERE Status = ? AND [Work Order Id] = ?",
											new String[] { "onsite", currentWOId });

									if (get.moveToFirst())
									{
										statusChangeRN = get.getString(0);
									}

									get.close();

									// Set before any writes, so pressing a button again skips this
									// whole block.
									lvOptionSelected = true;
									currentStatus = "end day travel";
									// currentStatus is updated first so
									// changeStatusToEndDayTraveling sees "end day travel".
									changeStatusToEndDayTraveling(false);

									// Index of the last swiper page: with five pages this is 4.
									// The COD page list is used instead when currentWOCOD is true.
									int pageBeingAppended = pages.length - 1;
									if (currentWOCOD)
									{
										pageBeingAppended = pagesCOD.length - 1;
									}

									String latitudeBeingAppended = "";
									String longitudeBeingAppended = "";

									// if the url is not empty
									if (!gMapsURL.getgMapsURL().equals("") && !gMapsURL.getgMapsURL().equals("gpsnotenabled"))
									{
										String[] latLongSplit = gMapsURL.getgMapsURL().split(",");
										latitudeBeingAppended = latLongSplit[0];
										longitudeBeingAppended = latLongSplit[1];
									}

									// create onsite labor
									createOnsiteLabor(TechAnywhereDroid.getDatabase(OpenMain.this), currentWOId, currentWODateScheduled,
											currentWOTimeScheduled, latitudeBeingAppended, longitudeBeingAppended, "-1", false, true,
											statusChangeRN, Calendar.getInstance());

									boolean hasEquipmentSpecified = false;

									// Same count as hasSinglePieceOfEquipment: active, specified
									// equipment, compared case-insensitively.
									Cursor getEquipment = TechAnywhereDroid.getDatabase(OpenMain.this).rawQuery(
											"SELECT COUNT(*) FROM wo_equipment_list WHERE [Work Order Id] = ? AND lower(specified) = 'y' AND lower(inactive) = 'n'",
											new String[] { currentWOId });

									if (getEquipment.moveToFirst())
									{
										if (getEquipment.getInt(0) == 1)
										{
											// exactly one piece of equipment
											// is specified
											hasEquipmentSpecified = true;

										}
									}

									getEquipment.close();

									if (hasEquipmentSpecified)
									{
										// Opens the missing-requirement screen on the last page,
										// but only when exactly one piece of equipment matched.
										startMissingRequirementActivity(OpenMain.this, pageBeingAppended);
									}
								}
								
							}
						})
						// No, don't need to keep the clock going
						.setNegativeButton("NO", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								// 2 marks the not-ending-day change.
								whichDocumentTimestampingChange = 2;
								TechAnywhereDroid.logMessage("timestamping.txt", "User selected no when asked if checking out for the day.");

								if (!lvOptionSelected)
								{
									Cursor get;

									String statusChangeRN = "-1";

									get = TechAnywhereDroid.getDatabase(OpenMain.this).rawQuery(
											"SELECT MAX(CAST(RN AS INTEGER)) FROM wo_status_change_list WHERE Status = ? AND [Work Order Id] = ?",
											new String[] { "onsite", currentWOId });

									if (get.moveToFirst())
									{
										statusChangeRN = get.getString(0);
									}

									get.close();

									lvOptionSelected = true;
									helper = new GpsServiceOpenMainHelper(GpsServiceOpenMainHelper.PATHS.NOT_CHECKING_OUT);
									helper.setStatusChangeRN(statusChangeRN);
									requestLocation(true, helper);
								}

							}
						}).setCancelable(false);

				// Not cancelable, so back cannot dismiss it; one of the three buttons must be
				// chosen.
				checkingOutDialog.show();
			}
			else
			{
				// No RN is set on this helper, unlike the dialog paths.
				helper = new GpsServiceOpenMainHelper(GpsServiceOpenMainHelper.PATHS.STOPPING_CLOCK);
				requestLocation(true, helper);
			}
		}
	}

	/**
	 * True only when the count is exactly 1. A count of 0 or 2 gives false, as does an empty
	 * cursor.
	 */
	private boolean hasSinglePieceOfEquipment()
	{
		boolean hasEquipmentSpecified = false;

		Cursor getEquipment = TechAnywhereDroid.getDatabase(OpenMain.this).rawQuery(
				"SELECT COUNT(*) FROM wo_equipment_list WHERE [Work Order Id] = ? AND lower(specified) = 'y' AND lower(inactive) = 'n'",
				new String[] { currentWOId });

		if (getEquipment.moveToFirst())
		{
			if (getEquipment.getInt(0) == 1)
			{
				// exactly one piece of equipment is specified
				hasEquipmentSpecified = true;

			}
		}

		getEquipment.close();

		return hasEquipmentSpecified;
	}

	/**
	 * Must be called on the UI thread, since it shows the progress dialog before starting the
	 * worker. The statusChangeRN is passed unchanged to calculateTravelTimeHome and to any retry.
	 */
	private void buildTravelTimeHomeCalculationThread(final String statusChangeRN)
	{
		final ProgressDialog dialog = ProgressDialog.show(OpenMain.this, "Please Wait",
				"Calculating travel distance to home...");

		Thread t = new Thread()
		{
			public void run()
			{
				// index of the last page
				int lastPagePosition;

				// Index of the last page of whichever page set is in use; it is final-effectively
				// so the error listeners can read it.
				if (currentWOCOD)
				{
					lastPagePosition = pagesCOD.length - 1;
				}
				else
				{
					lastPagePosition = pages.length - 1;
				}

				try
				{
					// Runs off the UI thread; any exception from the calculation or the equipment
					// query lands in the catch below.
					calculateTravelTimeHome(true, true, statusChangeRN);

					// check for number of equipment pieces
					if (hasSinglePieceOfEquipment())
					{
						startMissingRequirementActivity(OpenMain.this, lastPagePosition);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					TechAnywhereDroid.logMessage("timestamping.txt", "General exception thrown: " + e.toString());

					// The worker thread cannot build views, so the retry dialog is posted to the
					// UI thread.
					OpenMain.this.runOnUiThread(new Runnable()
					{
						public void run()
						{
							new AlertDialog.Builder(OpenMain.this)
									.setTitle("Error")
									.setMessage(
											"An error occurred while attempting to calculate travel distance to home. Would you like to retry?")
									.setPositiveButton("YES", new DialogInterface.OnClickListener()
									{

										@Override
										public void onClick(DialogInterface dialog, int which)
										{

											// Retry shows a new progress dialog and starts a new
											// thread with the same RN; this listener already runs
											// on the UI thread, as that requires.
											buildTravelTimeHomeCalculationThread(statusChangeRN);

										}
									}).setNeutralButton("NO", new DialogInterface.OnClickListener()
									{

										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											// Declining a retry opens the last page whatever the
											// equipment count, whereas success opens it only for
											// exactly one piece.
											startMissingRequirementActivity(OpenMain.this, lastPagePosition);
										}
									}).setCancelable(false).show();
						}
					});
				}
				finally
				{
					// Dismisses the progress dialog on both success and failure; on failure this
					// runs after the error dialog has been posted.
					OpenMain.this.runOnUiThread(new Runnable()
					{

						@Override
						public void run()
						{
							dialog.cancel();
						}

					});
				}
			}
		};

		t.start();
	}

	/**
	 * The database check runs on the calling thread; only the dialog work is posted to the UI
	 * thread.
	 */
	private void buildNextWorkOrderConfirmationDialog()
	{
		final boolean isThereAWOInTheDatabase = doesDatabaseContainPossibleNextWorkOrder();

		OpenMain.this.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// A newStatus of "travel" (after trimming) does nothing. Otherwise, with no
				// candidate work order, it goes straight to performNoNextWorkOrderSelectedAction,
				// and with one it asks the user. newStatus must be non-null.
				if (!isThereAWOInTheDatabase || newStatus.trim().equals("travel"))
				{
					if (!newStatus.trim().equals("travel"))
					{
						performNoNextWorkOrderSelectedAction();
					}
				}
				else
				{
					TechAnywhereDroid.logMessage("timestamping.txt", "Asking user if they want to begin clock for next work order.");
					new AlertDialog.Builder(OpenMain.this)
							.setTitle("Please Select Next Work Order")
							.setMessage(
									"You are about to be clocked out of this work order.  Would you like to select your next work order at this time and begin the clock for that work order?")
							.setPositiveButton("YES", new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									TechAnywhereDroid.logMessage("timestamping.txt", "User decided to pick next work order.");

									TechAnywhereDroid
											.logMessage("timestamping.txt", "Starting intent for Search Work Orders (request code = 8).");
									// get the select next work order
									helper = new GpsServiceOpenMainHelper(GpsServiceOpenMainHelper.PATHS.SELECTING_NEXT_WORK_ORDER);
									// Choosing a next work order goes through requestLocation with
									// the SELECTING_NEXT_WORK_ORDER path.
									requestLocation(true, helper);

								}
							}).setNegativeButton("NO", new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									TechAnywhereDroid.logMessage("timestamping.txt", "User did not pick next work order.");
									performNoNextWorkOrderSelectedAction();
								}
							}).setCancelable(false).show();
				}
			}
		});
	}

	/**
	 * Posts to the UI thread, so it can be called from worker threads; the null listener on OK
	 * only dismisses.
	 */
	private void buildNoInternetErrorDialog()
	{
		OpenMain.this.runOnUiThread(new Runnable()
		{
			public void run()
			{
				new AlertDialog.Builder(OpenMain.this).setIconAttribute(android.R.attr.alertDialogIcon).setTitle("Error")
						.setMessage("Could not retrieve address information from Google due to lack of Internet access.")
						.setNeutralButton("OK", null).setCancelable(false).show();
			}
		});
	}

	/**
	 * Posts to the UI thread like the internet error; OK only dismisses.
	 */
	private void buildAddressErrorDialog()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				new AlertDialog.Builder(OpenMain.this)
						.setIconAttribute(android.R.attr.alertDialogIcon)
						.setTitle("Error")
						.setMessage(
								"The address supplied in the next work order could not be found by Google Maps. Please inform the back office of the address error.")
						.setNeutralButton("OK", null).setCancelable(false).show();
			}
		});
	}

	/**
	 * configSendLaborOnStatusChange defaults to true when it cannot be read. It selects the
	 * message list {5, 3, 0} or just {0}, and sync errors are only printed.
	 */
	private void sendQuickSync(final ProgressDialog dialog)
	{
		Thread t = new Thread()
		{
			public void run()
			{
				try
				{
					boolean configSendLaborOnStatusChange = true;

					try
					{
						configSendLaborOnStatusChange = TechAnywhereDroid.configs.getBoolean("configSendLaborOnStatusChange");

					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

					// message types of MessageBuilder
					if (configSendLaborOnStatusChange)
					{
						Sync.quickSync(OpenMain.this, new int[] { 5, 3, 0 }, 0, null, null);
					}
					else
					{
						Sync.quickSync(OpenMain.this, new int[] { 0 }, 0, null, null);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					// Always dismisses the caller's progress dialog, even after a failed sync.
					OpenMain.this.runOnUiThread(new Runnable()
					{
						public void run()
						{
							dialog.cancel();
						}
					});
				}
			}
		};
		t.start();
	}

	/**
	 * Same config switch as sendQuickSync, but with lists {3, 5, 0} or {0} and second argument 4.
	 * On failure it sets result 1 and finishes the activity, while on success the activity stays
	 * open.
	 */
	private void sendCompleteWO(final ProgressDialog dialog)
	{
		Thread t = new Thread()
		{
			public void run()
			{
				try
				{
					boolean configSendLaborOnStatusChange = true;

					try
					{
						configSendLaborOnStatusChange = TechAnywhereDroid.configs.getBoolean("configSendLaborOnStatusChange");

					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

					// message types of MessageBuilder
					if (configSendLaborOnStatusChange)
					{
						Sync.quickSync(OpenMain.this, new int[] { 3, 5, 0 }, 4, null, null);
					}
					else
					{
						Sync.quickSync(OpenMain.this, new int[] { 0 }, 4, null, null);
					}

				}
				catch (Exception e)
				{
					e.printStackTrace();

					// Posted before the finally runnable, so it runs first. By the time the
					// finally runnable runs, isFinishing() is true and the second cancel is
					// skipped.
					OpenMain.this.runOnUiThread(new Runnable()
					{
						public void run()
						{
							if (dialog != null)
							{
								dialog.cancel();
							}

							setResult(1);
							finish();
						}
					});
				}
				finally
				{
					OpenMain.this.runOnUiThread(new Runnable()
					{
						public void run()
						{
							// The dialog is not null-checked here; on success it must be non-null.
							if (!isFinishing())
							{
								dialog.cancel();
							}
						}
					});
				}
			}
		};
		t.start();
	}

	/**
	 * Posts the error to the UI thread; OK only dismisses it.
	 */
	private void buildMissingLaborOrPayTypeError()
	{
		OpenMain.this.runOnUiThread(new Runnable()
		{
			public void run()
			{
				new AlertDialog.Builder(OpenMain.this)
						.setIconAttribute(android.R.attr.alertDialogIcon)
						.setTitle("Error")
						.setMessage(
								"Missing labor type or pay type in static data list. Please perform a sync as soon as possible, or, if this message persists, then please contact technical support.")
						.setNeutralButton("OK", null).setCancelable(false).show();
			}
		});
	}

	/**
	 * First back press hides a visible overlay and restores the main layout's full opacity; only
	 * when no overlay is showing does back get its normal behavior.
	 */
	@Override
	public void onBackPressed()
	{
		if (findViewById(R.id.overlay).getVisibility() == View.VISIBLE)
		{
			findViewById(R.id.overlay).setVisibility(View.GONE);
			findViewById(R.id.mainLayout).setAlpha(1.0f);
		}
		else
		{
			super.onBackPressed();
		}
	}

	/**
	 * Empty body without a super call, so the inherited focus handling never runs for this screen.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
	}
}
