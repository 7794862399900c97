package com.lorrilia.techanywhere;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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

/**
 * Adds, edits or shows one material line of a quote option. An rn of "-1" means a new line;
 * otherwise rn is the RN of the stored wo_quote_material_list row, whose PartNumber holds the
 * part's PartNumberRN.
 */
public class MaterialEditQuote extends BaseActivity {
    private final String[] rowIDs = {"qty", "part_number", "description", "unitofmeasure", "unit_price", "price", "taxable"};
    private final int[] characterLimits = {0, 0, 40, 0, 0, 0, 0};
    private final int[] rowEditTypes = {AddEditAdapter.edit, AddEditAdapter.button, AddEditAdapter.edit, AddEditAdapter.text, AddEditAdapter.edit, AddEditAdapter.text, AddEditAdapter.spinner};
    private final int[] rowNonEditableTypes = {AddEditAdapter.text, AddEditAdapter.text, AddEditAdapter.text, AddEditAdapter.text, AddEditAdapter.text, AddEditAdapter.text, AddEditAdapter.text};
    private View mainView;
    private String rn;
    private String workOrderId;
    private String equipmentId;
    private String quoteScopeRN;
    private int index;
    private boolean editable;
    private boolean hasClicked = false;
    /** Quantity, part number, description, unit of measure, unit price, price, taxable. */
    private String[] existingRecord = {"", "", "", "", "", "", "N"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        int quoteNumber = extras.getInt("quoteNumber");
        workOrderId = extras.getString("wo_id");
        equipmentId = extras.getString("equip_id");
        quoteScopeRN = extras.getString("quote");
        editable = extras.getBoolean("editable");
        rn = extras.getString("rn");
        index = extras.getInt("index");

        SQLiteDatabase db = TechAnywhereDroid.getDatabase(this);
        if (!rn.equals("-1")) {
            Cursor c = db.rawQuery(Query.getMaterialItemForRNQuote, new String[]{rn});
            if (c.moveToFirst()) {
                for (int i = 0; i < c.getColumnCount(); i++) existingRecord[i] = c.getString(i);
            }
            c.close();
            // The stored part is its RN; show the part number and its unit of measure.
            c = db.rawQuery(Query.getPartIdForRN, new String[]{existingRecord[1]});
            if (c.moveToFirst()) {
                existingRecord[1] = c.getString(0);
                existingRecord[3] = c.getString(1);
            }
            c.close();
        } else {
            existingRecord[1] = getString(R.string.SearchParts);
            // A new line is taxable as the work order's tax group says for material.
            Cursor c = db.rawQuery("SELECT CASE WHEN wo_list.Taxable = 'N' THEN 'N' ELSE TaxMaterial END FROM static_tax_group_list, wo_list WHERE static_tax_group_list.TaxGroupRn = wo_list.TaxGroupRn AND wo_list.[Work Order Id] = ?", new String[]{workOrderId});
            if (c.moveToFirst()) existingRecord[6] = c.getString(0);
            c.close();
        }

        ArrayList<Object> data = new ArrayList<Object>();
        for (int i = 0; i < 6; i++) data.add(existingRecord[i]);
        data.add(editable ? new String[]{"Y", "N"} : existingRecord[6]);
        String[] defaults = {"", "", "", "", "", "", existingRecord[6]};

        String[] labels = {getString(R.string.Quantity), getString(R.string.PartNumber), getString(R.string.Description),
                getString(R.string.UnitofMeasure), getString(R.string.UnitPrice), getString(R.string.Price), getString(R.string.Taxable)};
        AddEditAdapter adapter = new AddEditAdapter(labels, rowIDs, editable ? rowEditTypes : rowNonEditableTypes, data, defaults,
                !editable || rn.equals("-1") ? AddEditAdapter.addMode : AddEditAdapter.editMode, characterLimits);
        mainView = adapter.buildView(this);
        setContentView(mainView);

        if (editable) {
            setupScreen();
        } else {
            mainView.findViewWithTag("btnLeft").setVisibility(View.GONE);
        }

        setTitle("Material for Quote Option " + quoteNumber);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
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
        getMenuInflater().inflate(R.menu.homemenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.aedhome) return super.onOptionsItemSelected(item);
        setResult(TechAnywhereDroid.homeResult);
        finish();
        return true;
    }

    /** MaterialLookup returns the chosen part number under "part". */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == TechAnywhereDroid.homeResult) {
            setResult(TechAnywhereDroid.homeResult);
            finish();
            return;
        }
        if (data == null || data.getStringExtra("part") == null || data.getStringExtra("part").equals("")) return;
        String part = data.getStringExtra("part");
        SQLiteDatabase db = TechAnywhereDroid.getDatabase(this);
        ((Button) mainView.findViewWithTag("part_number")).setText(part);
        Cursor c = db.rawQuery(Query.getPartDescriptionForId, new String[]{part});
        if (c.moveToFirst()) {
            ((EditText) mainView.findViewWithTag("description")).setText(c.getString(0));
            ((TextView) mainView.findViewWithTag("unitofmeasure")).setText(c.getString(1));
        }
        c.close();
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Calendar.getInstance().getTime());
        ((EditText) mainView.findViewWithTag("unit_price")).setText(MaterialEditCOD.getUnitPrice(this, db, part, workOrderId, today));
    }

    private void setupScreen() {
        TextWatcher priceWatcher = new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                changePrice();
            }
        };
        for (String tag : new String[]{"qty", "unit_price"}) {
            EditText field = (EditText) mainView.findViewWithTag(tag);
            field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            field.addTextChangedListener(priceWatcher);
        }

        mainView.findViewWithTag("part_number").setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("excludeSerial", false);
                bundle.putBoolean("showTruckStockCheckbox", true);
                Intent intent = new Intent(MaterialEditQuote.this, MaterialLookup.class);
                intent.putExtras(bundle);
                startActivityForResult(intent, 0);
            }
        });

        mainView.findViewWithTag("btnLeft").setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only a failed validation clears the flag; a save finishes the screen.
                if (!hasClicked) {
                    hasClicked = true;
                    saveMaterialQuote();
                }
            }
        });

        if (!rn.equals("-1")) {
            mainView.findViewWithTag("btnRight").setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (checkMaterialQuoteLineForDeletion(MaterialEditQuote.this, rn)) {
                        new AlertDialog.Builder(MaterialEditQuote.this).setIconAttribute(android.R.attr.alertDialogIcon)
                                .setTitle(R.string.Confirm).setMessage(R.string.confirmMaterialQuoteRemovalLineMessage)
                                .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        deleteMaterialQuoteEntry(MaterialEditQuote.this, rn);
                                        setResult(index);
                                        finish();
                                    }
                                }).setNegativeButton(R.string.NO, null).show();
                    } else {
                        new AlertDialog.Builder(MaterialEditQuote.this).setIconAttribute(android.R.attr.alertDialogIcon)
                                .setTitle(R.string.Error).setMessage(R.string.MaterialQuoteLineCannotBeDeletedTransmitted)
                                .setNeutralButton(R.string.OK, null).show();
                    }
                }
            });
        }
    }

    /** Price is quantity times unit price, rounded up to the cent, once both hold a number. */
    private void changePrice() {
        String unitPrice = ((EditText) mainView.findViewWithTag("unit_price")).getText().toString();
        String qty = ((EditText) mainView.findViewWithTag("qty")).getText().toString();
        if (unitPrice.equals(".")) unitPrice = "0.";
        if (qty.equals(".")) qty = "0.";
        if (!unitPrice.equals("") && !qty.equals("")) {
            ((TextView) mainView.findViewWithTag("price")).setText(
                    new BigDecimal(unitPrice).multiply(new BigDecimal(qty)).setScale(2, BigDecimal.ROUND_CEILING).toString());
        }
    }

    private void saveMaterialQuote() {
        SQLiteDatabase db = TechAnywhereDroid.getDatabase(this);
        ArrayList<String> errors = new ArrayList<String>();

        String part = ((Button) mainView.findViewWithTag("part_number")).getText().toString();
        String partRn = "";
        Cursor c = db.rawQuery(Query.getPartRNForId, new String[]{part});
        if (c.moveToFirst()) partRn = c.getString(0);
        c.close();
        if (partRn.equals("")) errors.add(getString(R.string.PartNumberNeedsToBeSelected));

        String qty = ((EditText) mainView.findViewWithTag("qty")).getText().toString();
        if (qty.equals("") || qty.equals(".")) {
            errors.add(getString(R.string.QuantityMustBeSupplied));
        } else {
            if (Double.parseDouble(qty) == 0) errors.add(getString(R.string.quantityMayNotBeZero));
            if (Double.parseDouble(qty) >= 100000) errors.add(getString(R.string.lessThanHundredThousandQuantityErrorMessage));
            if (qty.indexOf(".") > -1 && qty.substring(qty.indexOf(".") + 1).length() > 3)
                errors.add(getString(R.string.quantityLimitedToThreeDecimalPlaces));
        }

        String unitPrice = ((EditText) mainView.findViewWithTag("unit_price")).getText().toString();
        if (unitPrice.equals("") || unitPrice.equals(".")) {
            errors.add(getString(R.string.unitPriceMustBeSupplied));
        } else {
            if (Double.parseDouble(unitPrice) >= 1000000) errors.add(getString(R.string.unitPriceMustBeLessThanMillion));
            if (unitPrice.indexOf(".") > -1 && unitPrice.substring(unitPrice.indexOf(".") + 1).length() > 2)
                errors.add(getString(R.string.unitPriceLimitedToTwoPlaces));
        }

        if (errors.size() > 0) {
            new AlertDialog.Builder(this).setIconAttribute(android.R.attr.alertDialogIcon).setTitle(R.string.Error)
                    .setMessage(TechAnywhereDroid.prepareErrorMessage(errors))
                    .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            hasClicked = false;
                        }
                    }).setCancelable(false).show();
            return;
        }

        String description = ((EditText) mainView.findViewWithTag("description")).getText().toString();
        String price = ((TextView) mainView.findViewWithTag("price")).getText().toString();
        String taxable = (String) ((Spinner) mainView.findViewWithTag("taxable")).getSelectedItem();
        if (rn.equals("-1")) {
            // The new RN is the current time down to the millisecond, as for the other quote lines.
            String newRn = new SimpleDateFormat("yyMMddHHmmssS", Locale.getDefault()).format(Calendar.getInstance().getTime());
            db.execSQL(Query.insertMaterialQuote, new String[]{workOrderId, equipmentId, qty, partRn, description, unitPrice, price,
                    taxable, quoteScopeRN, "", newRn});
        } else {
            db.execSQL(Query.updateMaterialQuote, new String[]{qty, partRn, description, unitPrice, price, taxable, rn});
        }
        Toast.makeText(this, R.string.savedSuccessfully, Toast.LENGTH_SHORT).show();
        setResult(index);
        finish();
    }

    /**
     * @return true unless the material quote line has been transmitted
     */
    public static boolean checkMaterialQuoteLineForDeletion(Context context, String rn) {
        Cursor c = TechAnywhereDroid.getDatabase(context).rawQuery(Query.checkMaterialQuote, new String[]{rn});
        boolean deletable = !(c.moveToFirst() && c.getString(0).toLowerCase(Locale.getDefault()).equals("y"));
        c.close();
        return deletable;
    }

    /** Deletes the material quote line; the caller has checked it first. */
    public static boolean deleteMaterialQuoteEntry(Context context, String rn) {
        TechAnywhereDroid.getDatabase(context).execSQL(Query.deleteMaterialQuote, new String[]{rn});
        return true;
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        finish();
    }
}
