package com.lorrilia.techanywhere;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/*
 * Support the editing and creation of miscellaneous work in a quote.
 */
public class MiscellaneousEditQuote extends BaseActivity {

    /* Unique identifier of a miscellaneous item for a quote */
    private String rn;
    /* Work Order of the quote */
    private String workOrderId;
    /* Equipment of the quote */
    private String equipmentId;
    /* Unique scope identifier of the current scope in the quote */
    private String quoteScopeRN;
    /* Whether this miscellaneous record can be edited */
    private boolean editable;
    /* Id of the row within quote */
    private int index;
    /* The view */
    private View mainView;
    /*
     * Complete list of field ids - used for indexing purposes.
     */
    private final String[] rowIDs = {"qty", "other_rate_id", "description", "unitofmeasure", "unit_cost",
            "unit_price", "price", "taxable"};
    /* All row display fields, grabbed when the array is loaded. */
    private String[] rowDisplayFields;
    /* Constraints on the size of the fields. */
    private final int[] characterLimits = {0, 0, 45, 0, 0, 0, 0};
    /* Unique ids for other rate id's. */
    private String[] otherRateIds;
    /* Row types during add. */
    private final int[] rowAddTypes = {AddEditAdapter.edit, AddEditAdapter.spinner, AddEditAdapter.edit, AddEditAdapter.text, AddEditAdapter.edit, AddEditAdapter.edit, AddEditAdapter.text, AddEditAdapter.spinner};
    /* Row types during edit. */
    private final int[] rowEditTypes = {AddEditAdapter.edit, AddEditAdapter.spinner, AddEditAdapter.edit, AddEditAdapter.text, AddEditAdapter.edit, AddEditAdapter.edit, AddEditAdapter.text, AddEditAdapter.spinner};
    /* Row edit types if the screen cannot be edited. */
    private final int[] rowNonEditableTypes = {AddEditAdapter.text, AddEditAdapter.text, AddEditAdapter.text, AddEditAdapter.text, AddEditAdapter.text, AddEditAdapter.text, AddEditAdapter.text, AddEditAdapter.text};
    /* Existing record stored in the database. */
    private String[] existingRecord;
    /* Whether or not the save button has already been clicked. */
    private boolean hasClicked = false;
    /* Number of other rate selections so far; the first one on an existing record is skipped. */
    private int spinnerIndex = 0;

    /* Called on creation of the activity. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rowDisplayFields = new String[rowIDs.length];
        rowDisplayFields[0] = getString(R.string.Quantity);
        rowDisplayFields[1] = getString(R.string.OtherRate);
        rowDisplayFields[2] = getString(R.string.Description);
        rowDisplayFields[3] = getString(R.string.UnitofMeasure);
        rowDisplayFields[4] = getString(R.string.UnitCost);
        rowDisplayFields[5] = getString(R.string.UnitPrice);
        rowDisplayFields[6] = getString(R.string.Price);
        rowDisplayFields[7] = getString(R.string.Taxable);

        Bundle extras = getIntent().getExtras();
        int quoteNumber = extras.getInt("quoteNumber");
        workOrderId = extras.getString("wo_id");
        equipmentId = extras.getString("equip_id");
        quoteScopeRN = extras.getString("quote");
        editable = extras.getBoolean("editable");
        rn = extras.getString("rn");
        index = extras.getInt("index");

        /* If the miscellaneous record being created is new, we don't have anything to pull from the database */
        if (!rn.equals("-1")) {
            // Loads the stored line before getData and getDefaults, which both read
            // existingRecord.
            getExistingRecord();
        }

        ArrayList<Object> data = getData();
        if (data == null) {
            return;
        }
        String[] defaults = getDefaults();

        /* Create an adapter and apply it to the grid. */
        AddEditAdapter adapter;
        if (!editable) {
            adapter = new AddEditAdapter(rowDisplayFields, rowIDs, rowNonEditableTypes, data, defaults, AddEditAdapter.addMode,
                    characterLimits);
        } else {
            /* If the RN is "-1" then create mode is activated */
            if (rn.equals("-1")) {
                adapter = new AddEditAdapter(rowDisplayFields, rowIDs, rowAddTypes, data, defaults, AddEditAdapter.addMode, characterLimits);
            } else {
                adapter = new AddEditAdapter(rowDisplayFields, rowIDs, rowEditTypes, data, defaults, AddEditAdapter.editMode, characterLimits);
            }
        }
        mainView = adapter.buildView(this);
        setContentView(mainView);

        // Listeners are attached only after the view is built, so filling in the initial values
        // does not trigger price recalculation.
        if (editable) {
            setupScreen();
        } else {
            /* Hide the save button if the screen is not editable. */
            mainView.findViewWithTag("btnLeft").setVisibility(View.GONE);
        }

        setTitle(getString(R.string.miscellaneousEditQuoteTitle) + quoteNumber);
    }

    /* Saves the active technician and config settings when destroying the activity. */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Static fields do not survive the process being killed, so the technician and configs are
        // saved with the instance state.
        super.onSaveInstanceState(outState);
        outState.putString("TechId", TechAnywhereDroid.TechnicianId);
        outState.putString("configs", TechAnywhereDroid.configs.toString());
    }
    /* Restores the active technician and config settings when recreating the activity. */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the static fields before the screen uses them again.
        TechAnywhereDroid.TechnicianId = savedInstanceState.getString("TechId");
        TechAnywhereDroid.restoreConfigsFromString(savedInstanceState.getString("configs"));
    }

    /* Create the menu from the inflater. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.homemenu, menu);
        return true;
    }

    /* Return to the previous screen and allow it to refresh; supports the "Home" item */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.aedhome) {
            return super.onOptionsItemSelected(item);
        }

        // Result code for the Home item, kept distinct from -1 and from the row index.
        setResult(TechAnywhereDroid.homeResult);
        finish();
        return true;
    }

    /*
     * Gets the existing record for the job line and stores it in memory. We will need to use this at a few junctures
     * to find out things.
     */
    private void getExistingRecord() {
        // The columns are selected in rowIDs order, so existingRecord[i] lines up with row i. The
        // left join keeps a line whose rate id is missing from static_other_rate_list, with no
        // unit of measure.
        Cursor cursor = TechAnywhereDroid.getDatabase(this).rawQuery(
                "SELECT Quantity, OtherRateId, Description, UnitOfMeasurement, w.UnitCost, w.UnitPrice, "
                + "Price, Taxable " + "FROM wo_quote_other_list AS w LEFT JOIN static_other_rate_list AS s "
                + "ON w.OtherRateId = s.[Other Rate Id] WHERE RN = ?", new String[]{rn});
        if (cursor.moveToFirst()) {
            existingRecord = new String[cursor.getColumnCount()];
            for (int counter = 0; counter < cursor.getColumnCount(); counter++) {
                existingRecord[counter] = cursor.getString(counter);
            }
        }
        cursor.close();
    }

    /* Grab the remaining data we need for the grid. */
    private ArrayList<Object> getData() {
        ArrayList<Object> data = new ArrayList<Object>();
        Cursor cursor = TechAnywhereDroid.getDatabase(this).rawQuery(
                "SELECT [Other Rate Id], [Other Rate Description], UnitOfMeasurement "
                        + "FROM static_other_rate_list " + "WHERE [Other Rate Id] != ''", null);
        // Both arrays are sized by the row count, before the empty check.
        otherRateIds = new String[cursor.getCount()];
        String[] entries = new String[cursor.getCount()];
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                // Entries and ids share cursor positions. A spinner position therefore maps
                // straight to otherRateIds, which is relied on when a rate is selected, when the
                // cost changes, and on save.
                entries[cursor.getPosition()] = cursor.getString(0) + " - " + cursor.getString(1);
                otherRateIds[cursor.getPosition()] = cursor.getString(0);
                cursor.moveToNext();
            }
        } else {
            // No other rates available: leave the screen.
            setResult(RESULT_OK);
            finish();
            cursor.close();
            return null;
        }
        cursor.close();

        String[] taxableOptions = {"Y", "N"};
        // Each position in data follows rowIDs. Position 1 holds the rate entries and position 7
        // holds the Y/N choices. The other positions are empty in create mode and hold stored
        // values in edit mode.
        if (rn.equals("-1")) {
            data.add(0, "");
            data.add(1, entries);
            data.add(2, "");
            data.add(3, "");
            data.add(4, "");
            data.add(5, "");
            data.add(6, "");
            data.add(7, taxableOptions);
        } else { /* else if record exists, we'll use that. */
            data.add(0, existingRecord[0]);
            data.add(1, entries);
            data.add(2, existingRecord[2]);
            data.add(3, existingRecord[3]);
            data.add(4, existingRecord[4]);
            data.add(5, existingRecord[5]);
            data.add(6, existingRecord[6]);
            data.add(7, taxableOptions);
        }

        /* Non-editable screens show the stored values instead of choices. */
        if (!editable) {
            // Read-only screens show the stored rate id and taxable flag as text instead of the
            // choice arrays. This reads existingRecord, which is filled only for an existing line.
            data.set(1, existingRecord[1]);
            data.set(7, existingRecord[7]);
        }

        return data;
    }

    /* Grab defaults for the miscellaneous entry. */
    private String[] getDefaults() {
        String[] defaults = new String[8];
        defaults[0] = "";
        defaults[1] = "";
        defaults[2] = "";
        defaults[3] = "";
        defaults[4] = "";
        defaults[5] = "";
        defaults[6] = "";
        // Taxable defaults to "N". In create mode this is replaced by the query result, and it
        // stays "N" when the work order has no matching tax group.
        defaults[7] = "N";

        /* Create mode. */
        if (rn.equals("-1")) {
            // If the work order is not taxable, the misc item defaults to not taxable; otherwise the tax group decides.
            Cursor cursor = TechAnywhereDroid.getDatabase(this)
                    .rawQuery(
                            "SELECT CASE WHEN wo_list.Taxable = 'N' THEN 'N' ELSE TaxOther END FROM static_tax_group_list, wo_list "
                                    + "WHERE static_tax_group_list.TaxGroupRn = wo_list.TaxGroupRn AND "
                                    + "wo_list.[Work Order Id] = ?", new String[]{workOrderId});
            if (cursor.moveToFirst()) {
                defaults[7] = cursor.getString(0);
            }
            cursor.close();
        } else { /* Edit mode. */
            Cursor cursor = TechAnywhereDroid.getDatabase(this).rawQuery(
                    "SELECT [Other Rate Description], UnitOfMeasurement " + "FROM static_other_rate_list "
                            + "WHERE [Other Rate Id] = ?", new String[]{existingRecord[1]});
            defaults[1] = "";
            if (cursor.moveToFirst()) {
                // Uses the same "id - description" format as the spinner entries. The default
                // stays empty if the rate id is not found.
                defaults[1] = existingRecord[1] + " - " + cursor.getString(0);// [1] is Other Rate Id
            }
            defaults[6] = existingRecord[6];
            defaults[7] = existingRecord[7];
            cursor.close();
        }

        return defaults;
    }

    /*
     * Take care of the initialization of fields after building the UI off the grid, and set up the listeners.
     */
    private void setupScreen() {
        EditText qty = (EditText) mainView.findViewWithTag("qty");
        qty.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Quantity and unit price both feed changePrice. A unit cost change reaches the price
        // through the unit price it sets.
        qty.addTextChangedListener(new TextWatcher() { // Listen to the quantity field so we can update the price
            @Override
            public void afterTextChanged(Editable arg0) {
                changePrice();
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }
        });

        final EditText unit_cost = (EditText) mainView.findViewWithTag("unit_cost");
        final EditText unit_price = (EditText) mainView.findViewWithTag("unit_price");
        final EditText description = (EditText) mainView.findViewWithTag("description");
        final Spinner otherRate = (Spinner) mainView.findViewWithTag("other_rate_id");

        unit_price.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        unit_price.addTextChangedListener(new TextWatcher() { // Listen to the unit price field so we can change the
                                                              // total price
            @Override
            public void afterTextChanged(Editable arg0) {
                changePrice();
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }
        });
        otherRate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { // Upon selecting a different other rate,
                                                                           // change the text in the other views
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // The spinner reports a selection once when it is first laid out. For an existing
                // record that first call is skipped, so the stored description, unit cost and unit
                // price are not overwritten by the rate list. In create mode every selection,
                // including the first, fills the fields.
                if (rn.equals("-1") || spinnerIndex != 0) {
                    // Other rate pricing depends on the current date, so it is formatted fresh on
                    // each selection.
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    Calendar c = Calendar.getInstance();
                    String currentDate = df.format(c.getTime());

                    String id = otherRateIds[otherRate.getSelectedItemPosition()];
                    String[] result = getOtherRateInfoForId(id);
                    description.setText(result[0]);
                    ((TextView) mainView.findViewWithTag("unitofmeasure")).setText(result[1]);
                    // Setting the unit cost here also fires the unit cost watcher, which sets the
                    // unit price from the rounded cost. The next line then sets the unit price
                    // again from the unrounded cost, and that value is the one left on screen.
                    unit_cost.setText(new BigDecimal(result[2]).setScale(3, BigDecimal.ROUND_HALF_UP).toString());
                    unit_price.setText(Calculations.calculateUnitPriceForOtherRate(id, MiscellaneousEditQuote.this,
                            workOrderId, currentDate, result[2]));
                }

                // Counts every selection, skipped or not, so only the first call on an existing
                // record is ignored.
                spinnerIndex++;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        unit_cost.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        unit_cost.addTextChangedListener(new TextWatcher() { // Listen to the unit cost field so we can update the unit
                                                             // price
            @Override
            public void afterTextChanged(Editable arg0) {
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                Calendar c = Calendar.getInstance();
                String currentDate = df.format(c.getTime());

                // Despite its name, this holds the unit cost text.
                String quantity = unit_cost.getText().toString();
                String id = otherRateIds[otherRate.getSelectedItemPosition()];
                // When the cost is empty or only ".", the unit price is cleared rather than
                // calculated. Clearing it also triggers the price watcher.
                if (quantity.trim().equals("") || quantity.trim().equals(".")) {
                    unit_price.setText("");
                } else {
                    unit_price.setText(Calculations.calculateUnitPriceForOtherRate(id, MiscellaneousEditQuote.this,
                            workOrderId, currentDate, quantity));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }
        });

        /* Prevent the entry of line breaks into the description. */
        ArrayList<String> blockedStrings = new ArrayList<String>();
        blockedStrings.add("\n");
        blockedStrings.add("\r");
        ArrayList<Integer> blockedKeyCodes = new ArrayList<Integer>();
        blockedKeyCodes.add(KeyEvent.KEYCODE_ENTER);
        description.addTextChangedListener(TechAnywhereDroid.getBlockingTextWatcher(description, blockedStrings));
        description.setOnKeyListener(TechAnywhereDroid.getBlockingKeyListener(blockedKeyCodes));

        description.setSelectAllOnFocus(true);

        /* Set the left button callback. */
        ((Button) mainView.findViewWithTag("btnLeft")).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Blocks a second tap from saving the line twice. The flag is reset only when
                // validation fails, because a successful save finishes the activity.
                if (!hasClicked) {
                    hasClicked = true;
                    saveMiscQuote();
                }
            }
        });

        /* As long as the RN was set, we can also delete the quote line. */
        if (!rn.equals("-1")) {
            ((Button) mainView.findViewWithTag("btnRight")).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // check if the quote line has been transmitted yet
                    if (MiscellaneousEditQuote.checkMiscQuoteLineForDeletion(MiscellaneousEditQuote.this, rn)) {
                        new AlertDialog.Builder(MiscellaneousEditQuote.this)
                                .setIconAttribute(android.R.attr.alertDialogIcon)
                                .setTitle(R.string.Confirm)
                                .setMessage(R.string.RemoveMiscellaneousQuoteLineQuestion)
                                .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        MiscellaneousEditQuote.deleteMiscQuoteEntry(MiscellaneousEditQuote.this, rn);
                                        // Saving and deleting both return the row index to the
                                        // caller. The back button returns -1 and the Home item
                                        // returns 18097.
                                        setResult(index);
                                        finish();
                                    }
                                }).setNegativeButton(R.string.NO, null).show();
                    } else {
                        new AlertDialog.Builder(MiscellaneousEditQuote.this)
                                .setIconAttribute(android.R.attr.alertDialogIcon)
                                .setTitle(R.string.Error)
                                .setMessage(
                                        "This miscellaneous quote line cannot be deleted because the entry has already been transmitted.")
                                .setNeutralButton(R.string.OK, null).show();
                    }
                }
            });
        }
    }

    /* Changes the overall price based on the unit price and the quantity. */
    private void changePrice() {
        EditText unit_price = (EditText) mainView.findViewWithTag("unit_price");
        TextView price = (TextView) mainView.findViewWithTag("price");
        EditText qty = (EditText) mainView.findViewWithTag("qty");

        String unit_price_str = unit_price.getText().toString();
        String qty_str = qty.getText().toString();
        // A lone "." is not a number that BigDecimal accepts. It is treated as "0." so the price
        // still updates while the user is typing a decimal.
        if (unit_price_str.equals(".")) {
            unit_price_str = "0.";
        }
        if (qty_str.equals(".")) {
            qty_str = "0.";
        }
        // The price is left unchanged until both the unit price and the quantity have text.
        if (unit_price_str != null && !unit_price_str.equals("") && qty_str != null && !qty_str.equals("")) {
            BigDecimal unit_price_bigdecimal = new BigDecimal(unit_price_str);
            BigDecimal qty_bigdecimal = new BigDecimal(qty_str);
            // ROUND_CEILING rounds toward positive infinity, so a partial cent always rounds up.
            // For example, 2.50 × 1.333 = 3.3325 becomes 3.34.
            price.setText(unit_price_bigdecimal.multiply(qty_bigdecimal).setScale(2, BigDecimal.ROUND_CEILING)
                    .toString());
        }
    }

    /*
     * Returns an array with the other rate info needed for this page. Array is: [description] [unitofmeasure]
     * [unitcost]
     */
    private String[] getOtherRateInfoForId(String id) {
        String[] result = {"", "", ""};
        Cursor cursor = TechAnywhereDroid
                .getDatabase(this)
                .rawQuery(
                        "SELECT [Other Rate Description], UnitOfMeasurement, [Unit Cost] FROM static_other_rate_list "
                                + "WHERE [Other Rate Id] = ?", new String[]{id});
        if (cursor.moveToFirst()) {
            result[0] = cursor.getString(0);
            result[1] = cursor.getString(1);
            result[2] = cursor.getString(2);
        }
        cursor.close();
        return result;
    }

    /* Save the quote; store a new record or updated the existing one. */
    private void saveMiscQuote() {
        /* find problems with the entries */
        ArrayList<String> errorMessages = new ArrayList<String>();

        EditText uCost = (EditText) mainView.findViewWithTag("unit_cost");
        EditText uPrice = (EditText) mainView.findViewWithTag("unit_price");
        String unitCostString = uCost.getText().toString();
        String unitPriceString = uPrice.getText().toString();

        // Various message related to the unit price being supplied or not and matching criteria
        if (unitPriceString.equals("") || unitPriceString.equals(".")) {
            errorMessages.add(getString(R.string.unitPriceMustBeSupplied));

        } else {
            // Unit price must be below 1,000,000. For example, 999999.99 passes and 1000000 is
            // rejected.
            if (Double.parseDouble(unitPriceString) >= 1000000.0) {
                errorMessages.add(getString(R.string.unitPriceMustBeLessThanMillion));
            }
            // Counts the digits after the decimal point. For example, "10.125" has three digits
            // and is rejected, while "10.12" passes.
            if (unitPriceString.indexOf(".") > -1
                    && unitPriceString.substring(unitPriceString.indexOf(".") + 1).length() > 2) {
                errorMessages.add(getString(R.string.unitPriceLimitedToTwoPlaces));
            }
        }

        if (unitCostString.equals("") || unitCostString.equals(".")) {
            errorMessages.add(getString(R.string.UnitCostMustBeSupplied));
        } else {
            if (Double.parseDouble(unitCostString) >= 1000000.0) {
                errorMessages.add(getString(R.string.UnitCostMustBeLessThanAMillion));
            }
            // Unit cost allows three decimals, one more than unit price.
            if (unitCostString.indexOf(".") > -1
                    && unitCostString.substring(unitCostString.indexOf(".") + 1).length() > 3) {
                errorMessages.add(getString(R.string.UnitCostLimitedToThreeDecimalPlaces));
            }
        }

        /* Grab the description and check that it was supplied */
        String descriptionString = ((EditText) mainView.findViewWithTag("description")).getText().toString();
        if (descriptionString.equals("")) {
            errorMessages.add(getString(R.string.DescriptionForMiscellaneousMustBeSupplied));
        }

        // Various messages related to the quantity being supplied or not, matching max, if quantity has three decimal
        // places
        String qtyString = ((EditText) mainView.findViewWithTag("qty")).getText().toString();
        if (qtyString.equals("") || qtyString.equals(".")) {
            errorMessages.add(getString(R.string.QuantityMustBeSupplied));
        } else {
            // Zero in any form, such as "0", "0.0" or "0.", is rejected.
            if (Double.parseDouble(qtyString) == 0) {
                errorMessages.add(getString(R.string.quantityMayNotBeZero));
            }
            // Quantity must be below 100,000, with at most three decimals.
            if (Double.parseDouble(qtyString) >= 100000) {
                errorMessages.add(getString(R.string.lessThanHundredThousandQuantityErrorMessage));
            }
            if (qtyString.indexOf(".") > -1 && qtyString.substring(qtyString.indexOf(".") + 1).length() > 3) {
                errorMessages.add(getString(R.string.quantityLimitedToThreeDecimalPlaces));
            }
        }

        // Report any problems and allow another save attempt; otherwise store the entry
        if (errorMessages.size() > 0) {
            new AlertDialog.Builder(this).setIconAttribute(android.R.attr.alertDialogIcon).setTitle(R.string.Error)
                    .setMessage(TechAnywhereDroid.prepareErrorMessage(errorMessages))
                    .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            hasClicked = false;
                        }
                    }).setCancelable(false).show();
        } else {
            Spinner otherRate = (Spinner) mainView.findViewWithTag("other_rate_id");
            String otherRateId = otherRateIds[otherRate.getSelectedItemPosition()];
            Spinner taxable = (Spinner) mainView.findViewWithTag("taxable");

            // Saves the price as currently displayed by changePrice; it is not recalculated here.
            String priceString = ((TextView) mainView.findViewWithTag("price")).getText().toString();
            String taxableString = (String) taxable.getSelectedItem();

            if (rn.equals("-1")) { /* Create a new entry */
                String[] params = new String[12];

                Calendar c = Calendar.getInstance();
                // The new RN is a timestamp down to milliseconds; "S" is not zero-padded.
                SimpleDateFormat curFormater = new SimpleDateFormat("yyMMddHHmmssS", Locale.getDefault());

                params[0] = workOrderId;
                params[1] = equipmentId;
                params[2] = qtyString;
                params[3] = otherRateId;
                params[4] = descriptionString;
                params[5] = unitPriceString;
                params[6] = priceString;
                params[7] = taxableString;
                params[8] = quoteScopeRN;
                // FlatRateRN is stored as empty.
                params[9] = "";
                params[10] = curFormater.format(c.getTime());
                params[11] = unitCostString;

                // Transmitted is inserted as 'n', so checkMiscQuoteLineForDeletion allows the new
                // line to be deleted. The 12 parameters fill the 12 placeholders in column order.
                // Transmitted is the only column not bound to a parameter.
                TechAnywhereDroid
                        .getDatabase(this)
                        .execSQL(
                                "INSERT INTO wo_quote_other_list ([Work Order Id], EquipmentId, Quantity, OtherRateId, "
                                        + "Description, UnitPrice, Price, Taxable, Transmitted, QuoteScopeRN, FlatRateRN, "
                                        + "RN, UnitCost) VALUES (?, ?, ?, ?, ?, ?, ?, ?, 'n', ?, ?, ?, ?)", params);
            } else { /* Update an existing entry */
                String[] params = new String[8];
                params[0] = qtyString;
                params[1] = otherRateId;
                params[2] = descriptionString;
                params[3] = unitPriceString;
                params[4] = priceString;
                params[5] = taxableString;
                params[6] = unitCostString;
                // RN comes last because it binds the WHERE placeholder after the seven SET values.
                params[7] = rn;

                TechAnywhereDroid
                        .getDatabase(this)
                        .execSQL(
                                "UPDATE wo_quote_other_list SET Quantity = ?, OtherRateId = ?, "
                                        + "Description = ?, UnitPrice = ?, Price = ?, Taxable = ?, UnitCost = ? WHERE RN = ?",
                                params);
            }

            Toast.makeText(MiscellaneousEditQuote.this, R.string.savedSuccessfully, Toast.LENGTH_SHORT).show();

            // move to a refresh of the screen
            setResult(index);
            finish();
        }
    }

    /**
     * Method to determine if this miscellaneous quote line can be deleted.
     *
     * @param context Context object of the activity/application
     * @param rn      RN of the miscellaneous quote line in the wo_quote_other_list table
     * @return returns true if the miscellaneous quote line has not been transmitted and can be deleted - false otherwise
     */
    public static boolean checkMiscQuoteLineForDeletion(Context context, String rn) {
        // check if the quote line has already been transmitted
        Cursor curRecord = TechAnywhereDroid.getDatabase(context).rawQuery(
                "SELECT Transmitted FROM wo_quote_other_list WHERE RN = ?", new String[]{rn});
        if (curRecord.moveToFirst()) {
            // record must be transmitted already
            if (curRecord.getString(0).toLowerCase(Locale.getDefault()).equals("y")) {
                curRecord.close();
                return false;
            }
        }
        curRecord.close();

        return true;
    }

    /**
     * Method to delete the miscellaneous quote entry - assume check is done before being called
     *
     * @param context Context object of the application or activity
     * @param rn      RN of the miscellaneous quote line in the wo_quote_other_list table
     * @return always true
     */
    public static boolean deleteMiscQuoteEntry(Context context, String rn) {
        TechAnywhereDroid.getDatabase(context).execSQL("DELETE FROM wo_quote_other_list WHERE RN = ?",
                new String[]{rn});

        return true;
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        finish();
    }

}
