/*
 * Shows a form to add, edit or view one labor line of a work order quote, stored in the
 * wo_quote_labor_list table. onCreate reads the intent extras, loads the existing row when rn is
 * not "-1", builds the row values and defaults, and passes them to AddEditAdapter to build the
 * view. When the form is editable, setupScreen adds listeners: editing hours or unit price
 * recomputes the extended price, and choosing a labor type fills description and unit price from
 * static_labor_type_list. Save validates the input and then inserts or updates the row; delete
 * first checks the row's Transmitted flag.
 */
package com.lorrilia.techanywhere;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class LaborEditQuote extends BaseActivity {
    /**
     * The six row arrays are parallel, so position i in each describes the same form row; rowIDs
     * are the view tags that findViewWithTag uses to find each widget later.
     */
    private final String[] rowDisplayFields = {"Hours", "Labor Rate", "Description", "Unit Price", "Price", "Taxable"};

    private final String[] rowIDs =
            {"hours", "labor_type_id", "description", "unit_price", "price", "taxable"};

    /**
     * Description is the only row given a nonzero limit, 40.
     */
    private final int[] characterLimits = {0, 0, 40, 0, 0, 0};

    /**
     * Price is a text row in both add and edit mode because changePrice computes it rather than
     * the user typing it.
     */
    private final int[] rowAddTypes =
            {AddEditAdapter.edit, AddEditAdapter.spinner, AddEditAdapter.edit, AddEditAdapter.edit, AddEditAdapter.text, AddEditAdapter.spinner};

    private final int[] rowEditTypes =
            {AddEditAdapter.edit, AddEditAdapter.spinner, AddEditAdapter.edit, AddEditAdapter.edit, AddEditAdapter.text, AddEditAdapter.spinner};
    /**
     * In view-only mode every row is plain text, so none of the listeners in setupScreen are
     * attached.
     */
    private final int[] rowNonEditableTypes =
            {AddEditAdapter.text, AddEditAdapter.text, AddEditAdapter.text, AddEditAdapter.text, AddEditAdapter.text, AddEditAdapter.text};
    private View mainView;
    /**
     * "-1" marks a new line; any other value is the RN key of the wo_quote_labor_list row being
     * edited.
     */
    private String rn;
    private String workOrderId;
    private String equipmentId;
    private String quoteScopeRN;

    /**
     * Holds Hours, LaborTypeId, Description, UnitPrice, Price and Taxable in that order, which
     * matches rowIDs, so getData and getDefaults can index it by row position.
     */
    private String[] existingRecord;
    /**
     * Labor Type Id values in the same order as the spinner labels, so a spinner position maps
     * straight to an id.
     */
    private String[] laborTypes;
    /**
     * Returned as the result code after a save or delete.
     */
    private int index;
    private boolean editable;
    /**
     * Blocks a second save while one is in progress; only the OK button of the validation error
     * dialog resets it, because a successful save finishes the activity.
     */
    private boolean hasClicked = false;
    /**
     * Counts labor type selection callbacks so that, for an existing record, the first one does
     * not overwrite the stored description and price.
     */
    private int spinnerIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        int woQuoteRn = extras.getInt("quoteNumber");
        workOrderId = extras.getString("wo_id");
        equipmentId = extras.getString("equip_id");
        quoteScopeRN = extras.getString("quote");
        editable = extras.getBoolean("editable");
        rn = extras.getString("rn");
        index = extras.getInt("index");

        // Must run before getData and getDefaults, which read existingRecord whenever rn is not
        // "-1".
        if (!rn.equals("-1")) getExistingRecord();

        ArrayList<Object> data = getData();
        String[] defaults = getDefaults();

        AddEditAdapter adapter;

        // Read-only uses text rows in add mode, a new line uses the add types, and an existing
        // line uses the edit types in edit mode.
        if (!editable) {
            adapter = new AddEditAdapter(rowDisplayFields, rowIDs, rowNonEditableTypes, data, defaults, AddEditAdapter.addMode, characterLimits);
        } else {
            if (rn.equals("-1")) {
                adapter = new AddEditAdapter(rowDisplayFields, rowIDs, rowAddTypes, data, defaults, AddEditAdapter.addMode, characterLimits);
            } else {
                adapter = new AddEditAdapter(rowDisplayFields, rowIDs, rowEditTypes, data, defaults, AddEditAdapter.editMode, characterLimits);
            }
        }

        mainView = adapter.buildView(this);
        setContentView(mainView);

        // setupScreen casts the tagged views to EditText and Spinner, so it is called only when
        // the editable row types were used; read-only mode just hides the save button.
        if (editable) {
            setupScreen();
        } else {
            View btnLeft = mainView.findViewWithTag("btnLeft");
            btnLeft.setVisibility(View.GONE);
        }

        setTitle("Labor for Quote Option " + woQuoteRn);
    }

    // Saves the state of the activity
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stores the static technician id and configs so onRestoreInstanceState can put them back
        // if the process was recreated.
        savedInstanceState.putString("TechId", TechAnywhereDroid.TechnicianId);
        savedInstanceState.putString("configs", TechAnywhereDroid.configs.toString());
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
        // Handle item selection
        switch (item.getItemId()) {
            // The home item ends this screen with homeResult as the result code instead of index.
            case R.id.aedhome:
                setResult(TechAnywhereDroid.homeResult);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * When RN matches a row, copies its six columns as strings in SELECT order; when nothing
     * matches, existingRecord is left unset.
     */
    private void getExistingRecord() {
        SQLiteDatabase myDatabase = TechAnywhereDroid.getDatabase(this);

        String[] args = {rn};

        String sql = "SELECT Hours, LaborTypeId, Description, UnitPrice, Price, Taxable FROM wo_quote_labor_list WHERE RN = ?";

        Cursor c = myDatabase.rawQuery(sql, args);
        if (c.moveToFirst()) {
            existingRecord = new String[c.getColumnCount()];
            for (int i = 0; i < c.getColumnCount(); i++) {
                existingRecord[i] = c.getString(i);
            }
        }
        c.close();
    }

    private void setupScreen() {

        EditText unit_price = (EditText) mainView.findViewWithTag("unit_price");
        // Decimal numeric keyboard; the watcher recomputes the extended price after every edit,
        // including partial input such as ".".
        unit_price.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        unit_price.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                changePrice();
            }
        });

        EditText Hours = (EditText) mainView.findViewWithTag("hours");
        Hours.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        Hours.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                changePrice();
            }
        });

        final Spinner lTypeSpinner = (Spinner) mainView.findViewWithTag("labor_type_id");
        lTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // the first selection of an existing record keeps its stored description and price
                if (rn.equals("-1") || spinnerIndex != 0) {
                    // The position indexes laborTypes, which getData filled in the same order as
                    // the spinner labels.
                    String laborId = LaborEditQuote.this.laborTypes[lTypeSpinner.getSelectedItemPosition()];
                    String[] args = {laborId};
                    SQLiteDatabase myDatabase = TechAnywhereDroid.getDatabase(LaborEditQuote.this);
                    Cursor cursor = myDatabase.rawQuery("SELECT Description FROM static_labor_type_list WHERE [Labor Type Id] = ?", args);
                    EditText description;
                    if (cursor.moveToFirst()) {
                        description = (EditText) mainView.findViewWithTag("description");
                        description.setText(cursor.getString(0));
                    }
                    cursor.close();

                    // Setting unit_price text fires its TextWatcher, so changePrice recalculates
                    // the extended price with the new rate.
                    cursor = myDatabase.rawQuery("SELECT [Unit Price] FROM static_labor_type_list WHERE [Labor Type Id] = ?", args);
                    if (cursor.moveToFirst()) {
                        EditText price = (EditText) mainView.findViewWithTag("unit_price");
                        price.setText(cursor.getString(0));
                    }
                    cursor.close();
                }
                // Incremented on every callback, so for an existing record only the first one is
                // skipped and each later choice replaces description and unit price.
                spinnerIndex++;
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing.
            }
        });

        //Save
        Button btnAdd = (Button) mainView.findViewWithTag("btnLeft");
        btnAdd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!hasClicked) {
                    hasClicked = true;
                    saveLaborQuote();
                }
            }
        });

        // The delete button is wired only for an existing record.
        if (!rn.equals("-1")) {
            //Delete
            Button btnDel = (Button) mainView.findViewWithTag("btnRight");
            btnDel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The Transmitted flag is read from the database at click time, so a line
                    // transmitted after the screen opened can no longer be deleted.
                    if (LaborEditQuote.checkLaborQuoteLineForDeletion(LaborEditQuote.this, rn)) {
                        new AlertDialog.Builder(LaborEditQuote.this)
                                .setIconAttribute(android.R.attr.alertDialogIcon)
                                .setTitle("Confirm")
                                .setMessage("Are you sure that you want to remove this labor quote line?")
                                .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        deleteLaborQuoteEntry(LaborEditQuote.this, rn);
                                        setResult(index);
                                        finish();
                                    }
                                })
                                .setNegativeButton("NO", null).show();
                    } else {
                        new AlertDialog.Builder(LaborEditQuote.this)
                                .setIconAttribute(android.R.attr.alertDialogIcon)
                                .setTitle("Error")
                                .setMessage("This labor quote line cannot be deleted because the entry has already been transmitted.")
                                .setNeutralButton("OK", null).show();
                    }
                }
            });
        }
    }

    /**
     * Multiplies unit price by hours and writes the result into the price row. For example, 45.50
     * times 1.25 is 56.875, which CEILING turns into 56.88. If either field is empty, or hours is
     * just ".", the price shown stays as it was.
     */
    private void changePrice() {
        BigDecimal unitPrice, extPrice, hours;
        EditText unitPriceTextBox, hoursTextBox;
        TextView priceTextView;

        unitPriceTextBox = (EditText) mainView.findViewWithTag("unit_price");
        priceTextView = (TextView) mainView.findViewWithTag("price");
        hoursTextBox = (EditText) mainView.findViewWithTag("hours");

        String unitPriceTxt = unitPriceTextBox.getText().toString();
        String hoursTxt = hoursTextBox.getText().toString();

        // A lone "." in unit price is read as zero, so the price shows 0.00 times the hours rather
        // than failing in the BigDecimal constructor.
        if (unitPriceTxt.equals(".")) unitPriceTxt = "0.";
        if (unitPriceTxt != null && !unitPriceTxt.equals("") && hoursTxt != null && !hoursTxt.equals("") && !hoursTxt.equals(".")) {

            unitPrice = new BigDecimal(unitPriceTxt);
            hours = new BigDecimal(hoursTxt);
            extPrice = unitPrice.multiply(hours);

            // Round the extended price up to two decimal places
            extPrice = extPrice.setScale(2, RoundingMode.CEILING);
            priceTextView.setText(extPrice.toString());
        }
    }

    private ArrayList<Object> getData() {
        SQLiteDatabase myDatabase = TechAnywhereDroid.getDatabase(this);

        //labor type dropdown
        String sql = "SELECT [Labor Type Id], Description FROM static_labor_type_list";

        // An empty labor type table sets result code 6 and asks the activity to finish; finish
        // only schedules the close, so the method carries on.
        Cursor c0 = myDatabase.rawQuery(sql, null);
        if (c0.getCount() == 0) {
            setResult(6);
            finish();
        }
        c0.close();

        ArrayList<Object> rows = new ArrayList<Object>();

        sql = "SELECT [Labor Type Id], Description FROM static_labor_type_list";
        Cursor c = myDatabase.rawQuery(sql, null);
        if (c.getCount() == 0) {
            setResult(index);
            finish();
        }

        // Each label is "id - description", e.g. id 12 with description Regular becomes "12 -
        // Regular"; laborTypes keeps just the id at the same position.
        String[] laborList = new String[c.getCount()];
        laborTypes = new String[c.getCount()];
        if (c.moveToFirst()) {
            while (c.isAfterLast() == false) {
                laborList[c.getPosition()] = c.getString(0) + " - " + c.getString(1);
                laborTypes[c.getPosition()] = c.getString(0);
                c.moveToNext();
            }
        }
        c.close();

        // One entry per row in rowIDs order: strings for edit and text rows, string arrays as
        // choice lists for the two spinner rows.
        rows.add(0, "");
        rows.add(1, laborList);
        rows.add(2, "");
        rows.add(3, "");
        rows.add(4, "");
        rows.add(5, new String[]{"Y", "N"});

        // An existing record fills hours, description, unit price and price; the spinner rows keep
        // their choice lists, and their selection comes from getDefaults.
        if (!rn.equals("-1")) {
            rows.set(0, existingRecord[0]);
            rows.set(2, existingRecord[2]);
            rows.set(3, existingRecord[3]);
            rows.set(4, existingRecord[4]);
        }
        // Read-only rows are text, so both spinner slots become single strings: the labor rate
        // description and the stored taxable value.
        if (!editable) {
            rows.set(1, Labor.returnLaborRateDescription(myDatabase, existingRecord[1], true));
            rows.set(5, existingRecord[5]);
        }

        return rows;
    }


    /**
     * Builds a default per row; only the labor rate row and the taxable row get values, and
     * taxable starts as "N".
     */
    private String[] getDefaults() {
        String[] defaults = {"", "", "", "", "", "N"};

        if (rn.equals("-1")) {
            //populate labor rate description
            SQLiteDatabase myDatabase = TechAnywhereDroid.getDatabase(this);
            String sql = "SELECT * FROM tech_info_list WHERE tech_id = ?";
            String args[] = {TechAnywhereDroid.TechnicianId};

            Cursor rateCur = myDatabase.rawQuery(sql, args);
            if (rateCur.moveToFirst()) {
                // Column index 3 of the technician row is passed where the other callers pass a
                // labor type id, so this relies on the column order of tech_info_list.
                defaults[1] = Labor.returnLaborRateDescription(myDatabase, rateCur.getString(3), true);
            }
            rateCur.close();

            // Reuses the one-element args array for the work order id.
            args[0] = workOrderId;
            // Gives 'N' when the work order is not taxable, otherwise the tax group's TaxLabor;
            // when no row joins, defaults[5] stays "N".
            Cursor cursor = myDatabase.rawQuery("SELECT CASE WHEN wo_list.Taxable = 'N' THEN 'N' ELSE TaxLabor END FROM static_tax_group_list, wo_list WHERE static_tax_group_list.TaxGroupRn = wo_list.TaxGroupRn AND wo_list.[Work Order Id] = ?", args);
            if (cursor.moveToFirst()) defaults[5] = cursor.getString(0);
            cursor.close();
        } else {
            defaults[1] = Labor.returnLaborRateDescription(TechAnywhereDroid.getDatabase(this), existingRecord[1], true);
            defaults[5] = existingRecord[5];
        }
        return defaults;
    }


    /**
     * Checks unit price and hours together and shows every error in one dialog; only when there
     * are none does it write the row and close. For example, a unit price of 1234.567 fails the
     * two-decimal rule, and 1000000 fails the limit.
     */
    private void saveLaborQuote() {

        SQLiteDatabase myDatabase = TechAnywhereDroid.getDatabase(this);
        ArrayList<String> error = new ArrayList<String>();// initialize

        //check price - must be present, less than $1M, and have no more than 2 values after the decimal point
        EditText price = (EditText) mainView.findViewWithTag("unit_price");
        String priceText = price.getText().toString();

        if (priceText.equals("") || priceText.equals(".")) {
            error.add("A unit price must be supplied.");
        } else {
            if (Double.parseDouble(priceText) >= 1000000)
                error.add("The unit price must be less than 1,000,000.");
            if (priceText.indexOf(".") > -1)
                if (priceText.substring(priceText.indexOf(".") + 1).length() > 2)
                    error.add("The unit price is limited to two decimal places.");
        }

        //Check Hours - must be present, less than 10,000, and have only 2 values after the decimal point; a leading "." gets a "0" prefix
        EditText Hours = (EditText) mainView.findViewWithTag("hours");
        String strHours = Hours.getText().toString();
        if (strHours.equals("") || strHours.equals(".")) {
            error.add("A value for hours must be supplied.");
        } else {
            if (Double.parseDouble(strHours) >= 10000) error.add("Hours must be less than 10,000.");
            if (strHours.indexOf(".") > -1)
                if (strHours.substring(strHours.indexOf(".") + 1).length() > 2)
                    error.add("Hours is limited to two decimal places.");
            // For example, ".5" is stored as "0.5"; the check on decimal places has already run on
            // the original text.
            if (strHours.startsWith("."))
                strHours = "0" + strHours;
        }

        // The dialog cannot be cancelled, so the OK button is the only way out, and it is where
        // hasClicked is reset.
        if (error.size() > 0) {
            new AlertDialog.Builder(this)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setTitle("Error")
                    .setMessage(TechAnywhereDroid.prepareErrorMessage(error))
                    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            hasClicked = false;
                        }
                    }).setCancelable(false).show();
        } else {

            //Retrieve strings from the form
            Spinner laborTypeSpinner = (Spinner) mainView.findViewWithTag("labor_type_id");
            String laborType = laborTypes[laborTypeSpinner.getSelectedItemPosition()];
            EditText description = (EditText) mainView.findViewWithTag("description");
            String desc = description.getText().toString();
            // The stored price is the text changePrice last wrote, not a fresh calculation.
            TextView extPrice = (TextView) mainView.findViewWithTag("price");
            String strPrice = extPrice.getText().toString();

            Spinner taxSpinner = (Spinner) mainView.findViewWithTag("taxable");
            String taxable = (String) taxSpinner.getSelectedItem();

            if (rn.equals("-1")) {
                Calendar cTime = Calendar.getInstance();    // get current date and time
                // The new RN comes from the current time down to milliseconds; a single S prints
                // milliseconds without padding, so the key length can vary.
                SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmssS");

                // This local rn hides the field, so the field stays "-1" while the activity
                // finishes.
                String rn = sdf.format(cTime.getTime());
                // Values follow the placeholders in order; Transmitted is fixed at 'n' in the SQL,
                // and FlatRateRN gets an empty string.
                String[] args = {workOrderId, equipmentId, strHours, laborType, desc, rn, priceText, strPrice, taxable, "", quoteScopeRN};
                String sql = "INSERT INTO wo_quote_labor_list ([Work Order Id], EquipmentId, Hours, LaborTypeId, Description, Transmitted, RN, UnitPrice, Price, Taxable, FlatRateRN, QuoteScopeRN) VALUES (?,?,?,?,?,'n',?,?,?,?,?,?)";

                myDatabase.execSQL(sql, args);

            } else {
                // The order matches the SET clause, and this.rn picks the field for the WHERE
                // clause.
                String[] args = {strHours, laborType, priceText, strPrice, taxable, desc, this.rn};

                String sql = "UPDATE wo_quote_labor_list SET Hours = ?, LaborTypeId = ?, UnitPrice = ?, Price = ?, Taxable = ?, Description = ? WHERE RN = ?";

                myDatabase.execSQL(sql, args);
            }
            Toast.makeText(this, "Saved successfully.", Toast.LENGTH_SHORT).show();
            setResult(index);
            finish();
        }
    }

    /**
     * Returns false only when the row exists and its Transmitted value, lowercased, is "y"; a
     * missing row or any other value allows deletion.
     */
    public static boolean checkLaborQuoteLineForDeletion(Context context, String rn) {
        SQLiteDatabase myDatabase = TechAnywhereDroid.getDatabase(context);
        String[] args = {rn};

        String sql = "SELECT Transmitted FROM wo_quote_labor_list WHERE RN = ?";
        Cursor c = myDatabase.rawQuery(sql, args);
        if (c.moveToFirst()) {
            String transmitted = c.getString(0);
            if (transmitted.toLowerCase(Locale.getDefault()).equals("y")) {
                c.close();
                return false;
            }
        }
        c.close();
        return true;
    }

    /**
     * Deletes by RN and returns true whether or not a row matched.
     */
    public static boolean deleteLaborQuoteEntry(Context context, String rn) {
        //delete record from local db
        SQLiteDatabase myDatabase = TechAnywhereDroid.getDatabase(context);
        String[] args = {rn};
        myDatabase.execSQL("DELETE FROM wo_quote_labor_list WHERE RN = ?", args);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back closes without saving and returns RESULT_OK rather than index.
        setResult(RESULT_OK);
        finish();
    }

}
