/*
 * Android screen for adding or editing one miscellaneous "other rate" charge line on a work
 * order's equipment, stored in the SQLite table wo_other_list and offering rates from
 * static_other_rate_list. onCreate reads the intent extras, loads the rate list and any stored row
 * through getData and getDefaults, and builds the form with AddEditAdapter. A misc_rn of "0" means
 * a new line. A spinner listener refills description and unit, and shows, hides or locks unit cost
 * and bill quantity based on the rate's Reimbursable flag and whether the line came from a PO.
 * onClick validates the fields, then calls insertData or updateData, which write the row and close
 * the screen on success.
 */
package com.lorrilia.techanywhere;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnKeyListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrilia.helpers.CustomBarParams;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

public class MiscellaneousEdit extends BaseActivity implements View.OnClickListener {

    /**
     * Localized row labels, filled in onCreate in the same index order as rowIDs.
     */
    private String[] rowDisplayFields;
    /**
     * Rate ids parallel to the spinner's labels, so a spinner position maps straight to an id;
     * filled by getData and possibly extended at index 0 in onCreate.
     */
    private String[] otherRateIds;
    /**
     * Rate id stored on the row being edited, set by getDefaults; used as the id of the entry
     * prepended to the spinner when that rate is not in the static list.
     */
    private String originalOtherRateId;
    private View mainView;
    /**
     * Guard against a double save: set true once a save starts, set back to false by every error
     * dialog's OK button and by a failed write, and left true after success because the activity
     * finishes.
     */
    private Boolean hasClicked = false;
    
    private String currentWOId;
    private String currentEquipId;
    private String currentMiscRn;
    private String currentWOTechRn;
    /**
     * True when TechAnywhereDroid.materialFromPO reports this line as PO material; it locks the
     * rate spinner, quantity and description, and changes how unit cost and bill quantity are
     * shown.
     */
    private boolean fromPO;
    
    /**
     * View tags for each form row; index order is shared by the label, type and limit arrays and
     * by the value lists from getData and getDefaults.
     */
    private final String[] rowIDs = new String[] {"quantity", "other_rate_id", "description", "unitofmeasure", "po", "unitCost", "billQty"};
    private final int[] rowAddTypes = new int[] {AddEditAdapter.edit, AddEditAdapter.spinner, AddEditAdapter.edit, AddEditAdapter.text, AddEditAdapter.text, AddEditAdapter.edit, AddEditAdapter.edit};
    private final int[] rowEditTypes = new int[] {AddEditAdapter.edit, AddEditAdapter.spinner, AddEditAdapter.edit, AddEditAdapter.text, AddEditAdapter.text, AddEditAdapter.edit, AddEditAdapter.edit};
    /**
     * Only index 2, the description row, gets a nonzero limit of 45.
     */
    private final int[] characterLimits = new int[] {0, 0, 45, 0, 0, 0, 0};
    /**
     * Counts onItemSelected calls; the first call (value 0) is the initial selection made when the
     * form is built, so stored description, unit, cost and bill quantity are not overwritten then.
     */
    private int spinnerIndex = 0;
    /**
     * Set by getData when the stored row's Transmitted or SignedOff column is "y"; selects
     * transmittedMode for the adapter and disables bill quantity for PO lines.
     */
    private boolean transmitted = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rowDisplayFields = new String[rowIDs.length];
        rowDisplayFields[0] = getString(R.string.Quantity);
        rowDisplayFields[1] = getString(R.string.OtherRate);
        rowDisplayFields[2] = getString(R.string.Description);
        rowDisplayFields[3] = getString(R.string.UnitofMeasure);
        rowDisplayFields[4] = getString(R.string.poPoundSign);
        rowDisplayFields[5] = getString(R.string.UnitCost);
        rowDisplayFields[6] = getString(R.string.BillQty);
        // Extras supply the work order, equipment, misc line RN ("0" for a new line) and the
        // work-order tech RN later passed to requirement and delete helpers.
        Bundle extras = this.getIntent().getExtras();
        currentWOId = extras.getString("wo_id");
        currentEquipId = extras.getString("equip_id");
        currentMiscRn = extras.getString("misc_rn");
        currentWOTechRn = extras.getString("woTechRn");
        this.setTitle(getString(R.string.miscellaneousEditTitle) + currentEquipId);
        TechAnywhereDroid.setupCustomActionBarForActivity(this, currentWOId, new CustomBarParams(false, null));
        fromPO = TechAnywhereDroid.materialFromPO(currentMiscRn, false, this.getBaseContext());
        
        AddEditAdapter adapter;
        // New line: every default is empty and the adapter runs in add mode.
        if(currentMiscRn.equals("0")) {
            // getData has already finished the activity when no rates exist, so nothing else is
            // built.
            ArrayList<Object> data = getData();
            if(data == null)
                return;
            adapter = new AddEditAdapter(rowDisplayFields, rowIDs, rowAddTypes, data, getDefaults(), AddEditAdapter.addMode, characterLimits);
            mainView = adapter.buildView(this);
            this.setContentView(mainView);
        }
        else { //We have a currentMiscRN, so we're patching by defaults
            ArrayList<Object> data = getData();
            if(data == null)
                return;
            // defaults[1] holds the stored rate in spinner label form "id - description", or the
            // bare id when the static list has no row for it.
            String[] defaults = getDefaults();
            
            // Index 1 of the data list is the array of spinner labels rather than a single value.
            String[] allOtherRates = (String[])data.get(1);
            
            //If the other rate ID of the current other rate's being edited isn't in the current list
            //force it to be in the list.
            if(!Arrays.asList(allOtherRates).contains(defaults[1])) {
                // Prepending to both arrays at index 0 keeps labels and ids aligned. For example,
                // labels [A - x, B - y] with a stored bare id C become [C, A - x, B - y] and ids
                // [C, A, B].
                String[] newOtherRates = new String[allOtherRates.length + 1];
                String[] newOtherRateIds = new String[otherRateIds.length + 1];
                
                newOtherRateIds[0] = originalOtherRateId;
                newOtherRates[0] = defaults[1];
                
                for(int i = 0; i < allOtherRates.length; i++) {
                    newOtherRateIds[i + 1] = otherRateIds[i];
                    newOtherRates[i + 1] = allOtherRates[i];
                }
                otherRateIds = newOtherRateIds;
                data.set(1, newOtherRates);
            }
            // A transmitted or signed-off line is opened in transmittedMode; otherwise in
            // editMode.
            adapter = new AddEditAdapter(rowDisplayFields, rowIDs, rowEditTypes,
                    data, defaults, transmitted ? AddEditAdapter.transmittedMode : AddEditAdapter.editMode, characterLimits);
            mainView = adapter.buildView(this);
            this.setContentView(mainView);
        }

        final Spinner sp1 = (Spinner)mainView.findViewWithTag("other_rate_id");
        sp1.setOnItemSelectedListener(new OnItemSelectedListener(){
                @Override
                public void onItemSelected(AdapterView<?> parent,
                        View selectedView, int position, long id) {
                    
                    if(spinnerIndex != 0)	//they might not have changed the other rate, so they wouldn't want
                    {						//the description and measure to change
                        // On a real change, description and unit of measure are refilled from the
                        // static list for the newly chosen id.
                        String selectedId = otherRateIds[sp1.getSelectedItemPosition()];
                        String[] newInfo = getOtherRateInfoForId(selectedId);
                        EditText descField = (EditText)mainView.findViewWithTag("description");
                        TextView measureDisplay = (TextView)mainView.findViewWithTag("unitofmeasure");
                        descField.setText(newInfo[0]);
                        measureDisplay.setText(newInfo[1]);
                    }
                    String selectedId = otherRateIds[sp1.getSelectedItemPosition()]; 
                    String[] args = {selectedId};
                    // Unit cost and the Reimbursable flag of the selected rate decide whether cost
                    // and bill quantity are shown; a missing row keeps hideNonEditable true.
                    Cursor cursor = TechAnywhereDroid.getDatabase(MiscellaneousEdit.this).rawQuery("SELECT Reimbursable, [Unit Cost] FROM static_other_rate_list WHERE [Other Rate Id] = ?", args);
                    boolean hideNonEditable = true;
                    if(cursor.moveToFirst()) {
                        String reimbursable = cursor.getString(0).toLowerCase(Locale.getDefault()).trim();
                        if(reimbursable.equals("y")) {
                            hideNonEditable = false;
                        }
                    }
                    EditText unitCostField = (EditText)mainView.findViewWithTag("unitCost");
                    EditText billQtyField = (EditText)mainView.findViewWithTag("billQty");
                    // Three cases. Non-reimbursable and not from a PO hides both fields.
                    // Non-reimbursable from a PO shows them with unit cost locked and bill
                    // quantity editable unless transmitted. Reimbursable shows them editable.
                    if(hideNonEditable && !fromPO) {
                        unitCostField.setVisibility(View.GONE);
                        billQtyField.setVisibility(View.GONE);
                    }
                    else {
                        if(hideNonEditable && fromPO) {
                            unitCostField.setVisibility(View.VISIBLE);
                            unitCostField.setEnabled(false);
                            billQtyField.setVisibility(View.VISIBLE);
                            billQtyField.setEnabled(! (transmitted) );
                        }
                        else {
                            unitCostField.setVisibility(View.VISIBLE);
                            // The catalog unit cost and a zero bill quantity are loaded only on a
                            // user change or for a new line, so an edited line keeps its stored
                            // values on the initial callback.
                            if((spinnerIndex != 0) || currentMiscRn.equals("0")) {
                                unitCostField.setText(cursor.getString(1));
                            }
                            billQtyField.setVisibility(View.VISIBLE);
                            if((spinnerIndex != 0) || currentMiscRn.equals("0")) {
                                billQtyField.setText("0");
                            }
                        }
                    }
                    cursor.close();
                    // Advancing the counter makes every later selection count as a user change.
                    spinnerIndex++;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                   
                }
            });

        EditText txt_description = (EditText) mainView.findViewWithTag("description");
        TextView txt_unitofmeasure = (TextView) mainView.findViewWithTag("unitofmeasure");

        // A position of -1 means nothing is selected yet, so description and unit are filled from
        // the first rate id.
        if (sp1.getSelectedItemPosition() == -1) {
            String otherRateId = otherRateIds[0];
            String[] rateInfo = getOtherRateInfoForId(otherRateId);
            txt_description.setText(rateInfo[0]);
            txt_unitofmeasure.setText(rateInfo[1]);
        }

        // Block line breaks in the description field
        ArrayList<String> newLineStrings = new ArrayList<String>();
        ArrayList<Integer> keyCodes = new ArrayList<Integer>();
        newLineStrings.add("\n");
        newLineStrings.add("\r");
        // 66 is Android's Enter key code; the key listener blocks it, while the text watcher is
        // given the newline strings to block in typed or pasted text.
        keyCodes.add(66);
        TextWatcher tw = TechAnywhereDroid.getBlockingTextWatcher(txt_description, newLineStrings);
        txt_description.addTextChangedListener(tw);

        OnKeyListener ol = TechAnywhereDroid.getBlockingKeyListener(keyCodes);
        txt_description.setOnKeyListener(ol);
        txt_description.setSelectAllOnFocus(true);

        View btnLeft = mainView.findViewWithTag("btnLeft");
        btnLeft.setOnClickListener(this);

        // Focus is moved to the PO row when the screen opens, so it does not start inside an input
        // field.
        View po = mainView.findViewWithTag("po_tv");
        po.setFocusableInTouchMode(true);
        po.requestFocus();

        TextView textView = (TextView)mainView.findViewWithTag("quantity");
        textView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        if (!currentMiscRn.equals("0")) {
            // The right-hand button deletes, and it is wired only for an existing line.
            View btnRight = mainView.findViewWithTag("btnRight");
            btnRight.setOnClickListener(this);
        }

        // Unit cost and bill quantity start hidden; the spinner's selection callback, delivered
        // after layout, then sets their real visibility.
        textView = (TextView)mainView.findViewWithTag("unitCost");
        textView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        textView.setVisibility(View.GONE);
        textView = (TextView)mainView.findViewWithTag("billQty");
        textView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        textView.setVisibility(View.GONE);

        // PO lines keep their rate, quantity and description as given.
        if(fromPO) {
            sp1.setEnabled(false);
            TextView et = (TextView)mainView.findViewWithTag("quantity");
            et.setEnabled(false);
            txt_description.setEnabled(false);
        }
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The technician id and configs live in static fields of TechAnywhereDroid, so they are
        // saved here and put back in onRestoreInstanceState in case the process is recreated.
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
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.homemenu, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.aedhome: 
            // The home item reports TechAnywhereDroid.homeResult to the caller before closing.
            this.setResult(TechAnywhereDroid.homeResult);
            this.finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Returns [description, unit of measure] for a rate id, or two empty strings when the id has
     * no row.
     */
    private String[] getOtherRateInfoForId(String otherRateId) {
        String[] returnData = new String[2];
        returnData[0] = "";
        returnData[1] = "";

        SQLiteDatabase db = TechAnywhereDroid.getDatabase(this);
        String[] args = {otherRateId};
        Cursor cursor = db.rawQuery("SELECT [Other Rate Description], UnitOfMeasurement FROM static_other_rate_list WHERE [Other Rate Id] = ?", args);

        if (cursor.moveToFirst()) {
            returnData[0] = cursor.getString(0);
            returnData[1] = cursor.getString(1);
        }
        cursor.close();

        return returnData;
    }

    /**
     * Builds the seven form values in rowIDs order, with index 1 holding the spinner labels, and
     * fills otherRateIds in step with those labels. It also sets transmitted for an existing line.
     * It returns null after finishing the activity with RESULT_OK when the rate table has no rows
     * with a non-empty id.
     */
    private ArrayList<Object> getData() {
        ArrayList<Object> values = new ArrayList<Object>();
        SQLiteDatabase db = TechAnywhereDroid.getDatabase(this);
        Cursor cursor;

        cursor = db.rawQuery("SELECT [Other Rate Id], [Other Rate Description], UnitOfMeasurement FROM static_other_rate_list WHERE [Other Rate Id] != ''", null);
        String[] otherRatesArray = new String[cursor.getCount()];
        otherRateIds = new String[cursor.getCount()];
        if(cursor.moveToFirst()) {
            while(!cursor.isAfterLast()) {
                // Cursor position indexes both arrays, so label i and id i describe the same rate;
                // an id X with description Y gives the label "X - Y".
                otherRatesArray[cursor.getPosition()] = cursor.getString(0)+" - "+cursor.getString(1);
                otherRateIds[cursor.getPosition()] = cursor.getString(0);
                cursor.moveToNext();
            }
        }
        else {
            cursor.close();
            setResult(RESULT_OK);
            this.finish();
            return null;
        }
        cursor.close();
        if(!currentMiscRn.equals("0")) {
            String[] args = {currentMiscRn};
            // The LEFT JOIN keeps a stored line whose rate is missing from the static list, and
            // the CASE turns its null unit into "".
            cursor = db.rawQuery("SELECT Quantity, wo_other_list.[Other Rate Id], wo_other_list.[Other Rate Description], " +
                    "CASE WHEN UnitOfMeasurement IS NULL THEN '' ELSE UnitOfMeasurement END AS [UnitOfMeasurement], [PO#], " +
                    "wo_other_list.[Unit Cost], BillQty, Transmitted, SignedOff FROM wo_other_list LEFT JOIN static_other_rate_list ON " +
                    "wo_other_list.[Other Rate Id] = static_other_rate_list.[Other Rate Id] WHERE RN = ?", args);
            if (cursor.moveToFirst()) {
                values.add(0, cursor.getString(0));
                values.add(1, otherRatesArray);
                values.add(2, cursor.getString(2));
                values.add(3, cursor.getString(3));
                values.add(4, cursor.getString(4));
                values.add(5, cursor.getString(5));
                values.add(6, cursor.getString(6));
                // Either flag being "y" (case and spaces ignored) makes the line read-only for the
                // adapter's transmitted mode.
                if(cursor.getString(7).trim().toLowerCase().equals("y") || cursor.getString(8).trim().toLowerCase().equals("y")) {	//Transmitted or SignedOff is y
                    transmitted = true;
                }
            }
            cursor.close();
        }
        else {
            // A new line starts with empty values except the label array at index 1.
            values.add(0,"");
            values.add(1, otherRatesArray);
            values.add(2,"");
            values.add(3,"");
            values.add(4,"");
            values.add(5,"");
            values.add(6,"");
        }

        return values;
    }

    /**
     * Returns the stored values for an existing line in rowIDs order, or all empty strings for a
     * new line. Entry 1 is built in the same "id - description" form as the spinner labels so it
     * can match one of them.
     */
    private String[] getDefaults() {
        String[] defaults = new String[] {"", "", "", "", "", "", ""};
        // Set the values to whatever is stored for this line.
        if (!currentMiscRn.equals("0")) {
            SQLiteDatabase db = TechAnywhereDroid.getDatabase(this);
            String[] args = { currentMiscRn };
            Cursor cursor = db.rawQuery("SELECT Quantity, wo_other_list.[Other Rate Id], wo_other_list.[Other Rate Description], " +
                    "CASE WHEN UnitOfMeasurement IS NULL THEN '' ELSE UnitOfMeasurement END AS [UnitOfMeasurement], [PO#], " +
                    "wo_other_list.[Unit Cost], BillQty, Transmitted, SignedOff FROM wo_other_list LEFT JOIN static_other_rate_list ON " +
                    "wo_other_list.[Other Rate Id] = static_other_rate_list.[Other Rate Id] WHERE RN = ?", args);

            if(cursor.moveToFirst()) {
                // Kept in a field so onCreate can prepend this id when the label below does not
                // match any spinner label.
                originalOtherRateId = cursor.getString(1);
                args = new String[] { cursor.getString(1) };
                Cursor otherRateInfo = db.rawQuery("SELECT [Other Rate Description], UnitOfMeasurement FROM static_other_rate_list WHERE [Other Rate Id] = ?", args);
                String otherRateId = originalOtherRateId;
                if(otherRateInfo.moveToFirst()) {
                    // Only when the static list knows the id does the label get its description;
                    // otherwise the bare id stays and onCreate forces it into the spinner.
                    otherRateId = cursor.getString(1) + " - " + otherRateInfo.getString(0);
                }
                otherRateInfo.close();
                defaults[0] = cursor.getString(0);
                defaults[1] = otherRateId;
                defaults[2] = cursor.getString(2);
                defaults[3] = cursor.getString(3);
                defaults[4] = cursor.getString(4);
                defaults[5] = cursor.getString(5);
                defaults[6] = cursor.getString(6);
            }
            cursor.close();
        }
        return defaults;
    }

    @Override
    public void onClick(View v) {
        int clicked = 0;
        if (v.getTag().toString().equals("btnLeft"))
            clicked = 1;
        if (v.getTag().toString().equals("btnRight"))
            clicked = 2;
        switch (clicked) {
        case 1: //left button
            //prevent from clicking multiple times if they click again while the previous alert is still displayed
            if(hasClicked == false) {
                // The save proceeds only when Miscellaneous.checkMiscLineForEdit returns true for
                // the "changed" action.
                if(Miscellaneous.checkMiscLineForEdit(this, currentEquipId, currentMiscRn, true, "changed")) {
                    hasClicked = true;
                    String[] args;
                    Calendar c = Calendar.getInstance();
                    int position;
                    
                    EditText quantityField = (EditText)mainView.findViewWithTag("quantity");
                    String quantity = quantityField.getText().toString();
                    
                    EditText unitCostField = (EditText)mainView.findViewWithTag("unitCost");
                    // Hidden fields contribute an empty string, so their content is ignored.
                    boolean showUnitCost = unitCostField.getVisibility() == View.GONE ? false : true;
                    String unitCost = showUnitCost ? unitCostField.getText().toString() : "";
                    // A lone ".", "-" or "-." cannot be parsed as a number, so each is treated as
                    // empty.
                    if(unitCost.equals(".") || unitCost.equals("-") || unitCost.equals("-.")) unitCost = "";
                    
                    EditText billQtyField = (EditText)mainView.findViewWithTag("billQty");
                    boolean showBillQty = billQtyField.getVisibility() == View.GONE ? false : true;
                    String billQty = showBillQty ? billQtyField.getText().toString() : "";
                    if(billQty.equals(".") || billQty.equals("-") || billQty.equals("-.")) billQty = "";
                    
                    // Errors in the chained branches below stop the save outright. The range and
                    // decimal checks in the final branch only clear this flag, so several dialogs
                    // can appear, and the row is written only if it stays true.
                    boolean allGoesToGo = true;
                    //validate quantity >0
                    if (quantityField.isEnabled() && (quantity.length() == 0 || (quantity.equals(".") || quantity.equals("-") || quantity.equals("-.")))) {
                        new AlertDialog.Builder(this)
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .setTitle(R.string.Error)
                        .setMessage(R.string.quantityCannotBeBlank)
                        .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                //prevent from clicking multiple times if they click again while the previous alert is still displayed
                                hasClicked = false;
                            }
                        })
                        .setCancelable(false)
                        .show();
                    }
                    else if (quantityField.isEnabled() && Double.parseDouble(quantity) == 0) {
                        new AlertDialog.Builder(this)
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .setTitle(R.string.Error)
                        .setMessage(R.string.quantityMustBeGreaterThanZero)
                        .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                //prevent from clicking multiple times if they click again while the previous alert is still displayed
                                hasClicked = false;
                            }
                        })
                        .setCancelable(false)
                        .show();
                    }
                    else {
                        if(quantityField.isEnabled()) {
                            // Validate quantity < 100000
                            if(Double.parseDouble(quantity) >= 100000) {
                                allGoesToGo = false;
                                new AlertDialog.Builder(this)
                                .setIconAttribute(android.R.attr.alertDialogIcon)
                                .setTitle(R.string.Error)
                                .setMessage(R.string.lessThanHundredThousandQuantityErrorMessage)
                                .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        //prevent from beginning multiple times if they click again while the previous alert is still displayed
                                        hasClicked = false;
                                    }
                                })
                                .setCancelable(false)
                                .show();
                            }
                            // Ensure Quantity has no more than three decimal places
                            if ((position = quantity.indexOf(".")) > -1)
                                if (quantity.substring(position + 1).length() > 3) {
                                    allGoesToGo = false;
                                    new AlertDialog.Builder(this)
                                    .setIconAttribute(android.R.attr.alertDialogIcon)
                                    .setTitle(R.string.Error)
                                    .setMessage(R.string.decimalScaleLimitedToThreeDecimalPoints)
                                    .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            //prevent from beginning multiple times if they click again while the previous alert is still displayed
                                            hasClicked = false;
                                        }
                                    })
                                    .setCancelable(false)
                                    .show();
                                }
                        }
                        
                        if(billQtyField.isEnabled()) {
                            if(showBillQty) {
                                // An empty bill quantity clears the flag silently; the
                                // all-fields-required branch below shows the message for it.
                                if(billQty.trim().equals("")) allGoesToGo = false;
                                // Validate bill quantity < 100000
                                if(allGoesToGo && Double.parseDouble(billQty) >= 100000) {
                                    allGoesToGo = false;
                                    new AlertDialog.Builder(this)
                                    .setIconAttribute(android.R.attr.alertDialogIcon)
                                    .setTitle(R.string.Error)
                                    .setMessage(R.string.lessThanHundredThousandBillQuantityErrorMessage)
                                    .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            //prevent from beginning multiple times if they click again while the previous alert is still displayed
                                            hasClicked = false;
                                        }
                                    })
                                    .setCancelable(false)
                                    .show();
                                }
                                // Ensure bill quantity has no more than three decimal places
                                if ((position = billQty.indexOf(".")) > -1)
                                    if (billQty.substring(position + 1).length() > 3) {
                                        allGoesToGo = false;
                                        new AlertDialog.Builder(this)
                                        .setIconAttribute(android.R.attr.alertDialogIcon)
                                        .setTitle(R.string.Error)
                                        .setMessage(R.string.threeDecimalPointsBillQuantityErrorMessage)
                                        .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                //prevent from beginning multiple times if they click again while the previous alert is still displayed
                                                hasClicked = false;
                                            }
                                        })
                                        .setCancelable(false)
                                        .show();
                                    }
                            }
                        }
                        
                        Spinner otherRateIdField = (Spinner)mainView.findViewWithTag("other_rate_id");
                        // The selected spinner position indexes the parallel id array.
                        String otherRateId = otherRateIds[otherRateIdField.getSelectedItemPosition()];
                        
                        EditText descriptionField = (EditText)mainView.findViewWithTag("description");
                        String description = descriptionField.getText().toString();
                        // A description containing "|" is refused while the field is editable.
                        if(descriptionField.isEnabled() && description.contains("|")) {
                            new AlertDialog.Builder(this)
                            .setIconAttribute(android.R.attr.alertDialogIcon)
                            .setTitle(R.string.Error)
                            .setMessage(R.string.descriptionContainsPipe)
                            .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    //prevent from clicking multiple times if they click again while the previous alert is still displayed
                                    hasClicked = false;
                                }
                            })
                            .setCancelable(false)
                            .show();
                        }
                        else if (((quantity.trim().equals("") && quantityField.isEnabled())) || 
                                ((billQty.trim().equals("") && showBillQty && billQtyField.isEnabled())) || 
                                (otherRateIdField.isEnabled() && otherRateId.trim().equals("") && !fromPO)) {
                            new AlertDialog.Builder(this)
                            .setIconAttribute(android.R.attr.alertDialogIcon)
                            .setTitle(R.string.Error)
                            .setMessage(R.string.allFieldsRequiredErrorMessage)
                            .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    //prevent from clicking multiple times if they click again while the previous alert is still displayed
                                    hasClicked = false;
                                }
                            })
                            .setCancelable(false)
                            .show();
                        }
                        else if(unitCostField.isEnabled() && showUnitCost && !TechAnywhereDroid.checkNumbericField(unitCost, new BigDecimal("1000000"), 4, false)) {
                            new AlertDialog.Builder(this)
                            .setIconAttribute(android.R.attr.alertDialogIcon)
                            .setTitle(R.string.Error)
                            .setMessage(R.string.unitCostRequirements)
                            .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    //prevent from begining multiple times if they click again while the previous alert is still displayed
                                    hasClicked = false;
                                }
                            })
                            .setCancelable(false)
                            .show();
                        }
                        else {
                            // When bill quantity is hidden it copies quantity. Any zero value is
                            // normalized, so "0.000" becomes "0".
                            if(!showBillQty) {
                                billQty = quantity;
                            }
                            if(Double.parseDouble(billQty) == 0) {
                                billQty = "0";
                            }
                            if(currentMiscRn.equals("0")) {
                                // The order must match the thirteen placeholders in insertData:
                                // quantity, unit cost, rate id, description, equipment, work
                                // order, RN, date, unit price, price, taxable, bill quantity,
                                // quote RN.
                                args = new String[13];
                                args[0] = quantity;
                                args[1] = unitCost;
                                args[2] = otherRateId;
                                args[3] = description;
                                args[4] = currentEquipId;
                                args[5] = currentWOId;
                                DateFormat df = new SimpleDateFormat("yyMMddHHmmssS", Locale.getDefault());
                                // The new row's RN is built from the current time down to
                                // milliseconds, and the same string is passed to the requirement
                                // table update in insertData.
                                args[6] = df.format(c.getTime());
                                df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                                args[7] = df.format(c.getTime());
                                args[8] = "";
                                args[9] = "";
                                args[10] = "";
                                args[11] = billQty;
                                args[12] = "";
                                if(allGoesToGo)
                                    insertData(args);
                            }
                            else {
                                c=Calendar.getInstance();

                                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                                String dateString = dateFormat.format(c.getTime());

                                // The order matches updateData's placeholders, with the line's RN
                                // last for the WHERE clause.
                                args = new String[] { quantity, otherRateId, description, dateString, billQty, unitCost, currentMiscRn };

                                if(allGoesToGo)
                                    updateData(args);
                            }
                        }
                    }
                }
            } //end if(hasClicked)
            break;
        case 2: {// delete
            // Deletion goes through Miscellaneous.confirmMiscDeletion only when
            // checkMiscLineForEdit allows the "deleted" action; the guard is reset either way.
            if (Miscellaneous.checkMiscLineForEdit(this, currentEquipId, currentMiscRn, true, "deleted")) {
                Miscellaneous.confirmMiscDeletion(this, currentEquipId, currentMiscRn, true, currentWOTechRn);
            }
            hasClicked = false;
            break;
        }
        }
    }

    /**
     * Writes the edited fields and today's date onto the row with the given RN. On any exception
     * it shows a failure toast and resets hasClicked so the user can retry; on success it shows a
     * toast and closes the screen.
     */
    private void updateData(String[] params) {
        try {
            SQLiteDatabase db = TechAnywhereDroid.getDatabase(MiscellaneousEdit.this);
            String update =
                "UPDATE wo_other_list SET Quantity = ? , [Other Rate Id] = ? , [Other Rate Description] = ? , Date = ?, BillQty = ?, [Unit Cost] = ? WHERE RN = ?";
            db.execSQL(update, params);

        } catch (Exception e) {
            Toast t = Toast.makeText(MiscellaneousEdit.this,R.string.miscellaneousSaveFailed, Toast.LENGTH_SHORT);
            t.show();
            //prevent from begining multiple times if they click again while the previous alert is still displayed
            hasClicked = false;
            return;
        }
        Toast t = Toast.makeText(MiscellaneousEdit.this,R.string.savedSuccessfully, Toast.LENGTH_SHORT);
        t.show();
        this.finish();
    }

    /**
     * Inserts a new line with PO#, POQty and ServerPO empty and Transmitted and SignedOff set to
     * "n". It then records the new RN (params[6]) in the requirement table for the work-order
     * tech. Failure in either step shows a toast and re-enables saving; success closes the screen.
     */
    private void insertData(String[] params) {
        try {
            SQLiteDatabase db = TechAnywhereDroid.getDatabase(MiscellaneousEdit.this);
            String insert =
                "INSERT INTO wo_other_list "+
                "(Quantity, [Unit Cost], [Other Rate Id], [Other Rate Description], "+
                "[Equipment Id], [PO#], [Work Order Id], "+
                "Transmitted, RN, Date, [Unit Price], Price, "+
                "Taxable, BillQty, POQty, ServerPO, SignedOff, QuoteRN) "+
                "VALUES(?,?,?,?,?,'',?,'n',?,?,?,?,?,?,'','','n',?)";
            db.execSQL(insert, params);
            TechAnywhereDroid.updateRequirementTableWithInsertion(this, this.currentWOTechRn, params[6], 2);
        } catch (Exception e) {
            Toast t = Toast.makeText(MiscellaneousEdit.this,R.string.miscellaneousInsertFailed, Toast.LENGTH_SHORT);
            t.show();
            //prevent from begining multiple times if they click again while the previous alert is still displayed
            hasClicked = false;
            return;
        }
        Toast t = Toast.makeText(MiscellaneousEdit.this,R.string.savedSuccessfully, Toast.LENGTH_SHORT);
        t.show();
        this.finish();
    }
}
