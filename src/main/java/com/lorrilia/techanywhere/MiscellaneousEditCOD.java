/*
 * Adds a new miscellaneous (other-rate) line to a work order's equipment, or edits an existing
 * one; a misc_rn extra of "0" means add. onCreate gets the spinner choices and prefill values from
 * getData and getDefaults, builds the form through AddEditAdapter, and then wires listeners. When
 * a rate is picked, the listeners fill description, unit of measure, unit price and unit cost from
 * static_other_rate_list, and they keep price equal to unit price times bill quantity. Every
 * spinner position is turned into a rate id through otherRateIds, so that array must stay
 * index-aligned with the rate spinner's entries. Saving runs a chain of field checks in onClick
 * before insertData or updateData writes wo_other_list and finishes, and the delete button hands
 * off to Miscellaneous.
 */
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
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrilia.helpers.CustomBarParams;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;

// This class allows editing or adding of a miscellaneous line on a call.
public class MiscellaneousEditCOD extends BaseActivity implements View.OnClickListener {
    /**
     * Rate ids in the same order as the rate spinner's entries. getData fills it, and in edit mode
     * onCreate may put originalOtherRateId in front so that positions still line up.
     */
    private String[] otherRateIds;
    /**
     * Rate id stored on the line being edited, read by getDefaults. It is only used when that rate
     * is missing from the spinner list and has to be put in front of it.
     */
    private String originalOtherRateId;
    private View mainView;
    /**
     * Field labels, index-aligned with rowIDs; onCreate fills them from string resources before
     * the adapter is built.
     */
    private String[] rowDisplayFields;
    /**
     * Each id is also the view tag that findViewWithTag uses to reach the built field, and its
     * position is the index used in the prefill and default arrays.
     */
    private final String[] rowIDs = 
        {"quantity", "other_rate_id", "description", "unitofmeasure", "po", 
            "unit_cost", "unit_price", "bill_qty", "price", "taxable", "quoteRN"};
    // rowAddTypes parallel to rowIDs: field types used by AddEditAdapter when adding
    private final int[] rowAddTypes = {AddEditAdapter.edit, AddEditAdapter.spinner, AddEditAdapter.edit, AddEditAdapter.text, AddEditAdapter.none, AddEditAdapter.edit, AddEditAdapter.edit, AddEditAdapter.edit, AddEditAdapter.text, AddEditAdapter.spinner, AddEditAdapter.text};
    // rowEditTypes parallel to rowIDs: field types used by AddEditAdapter when editing
    private final int[] rowEditTypes = {AddEditAdapter.edit, AddEditAdapter.spinner, AddEditAdapter.edit, AddEditAdapter.text, AddEditAdapter.text, AddEditAdapter.edit, AddEditAdapter.edit, AddEditAdapter.edit, AddEditAdapter.text, AddEditAdapter.spinner, AddEditAdapter.text};
    // characterLimits parallel to rowIDs: maximum string length, 0 for no limit
    private final int[] characterLimits = {0, 0, 45, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Work order id from the intent; it is used for the action bar, unit price calculation and the
     * default taxable lookup.
     */
    private String currentWOId;
    private String currentEquipId;
    /**
     * RN of the wo_other_list row being edited, or "0" for a new line; many branches test this
     * value to choose between add and edit behaviour.
     */
    private String currentMiscRn;
    /**
     * Passed on unchanged to the requirement-table update after an insert and to the deletion
     * confirmation.
     */
    private String currentWOTechRn;
    /**
     * Counts rate spinner selection events. Zero marks the first event, which must not overwrite
     * values loaded for an edited line.
     */
    private int spinnerIndex = 0;
    /**
     * True unless the selected rate is marked reimbursable. It decides whether unit cost is shown
     * and whether quantity is mirrored into bill quantity.
     */
    private boolean hideUnitCost = true;
    /**
     * Set once in onCreate. A PO line gets quantity, rate and description disabled, and its unit
     * cost shown read-only when the rate is not reimbursable.
     */
    private boolean fromPO;
    /**
     * Set when the quote field is non-blank. It locks bill quantity and stops quantity from being
     * copied into it.
     */
    private boolean fromQuote = false;
    private Context context;
    /**
     * Set by getData when the edited line is marked transmitted or signed off. It chooses the
     * adapter's transmitted mode instead of edit mode.
     */
    private boolean transmitted = false;
    /**
     * Guards the save button against repeated taps. Each error dialog's OK button and each failed
     * write set it back to false.
     */
    private Boolean hasClicked = false;
    /**
     * Pricing date handed to the unit price calculation: today for an add, or the line's stored
     * Date after getDefaults runs for an edit.
     */
    private String date;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters below: the data arrays and otherRateIds must be filled before the view is
        // built, and the view must exist before any listener looks up its fields by tag.
        super.onCreate(savedInstanceState);
        
        // Sized from rowIDs so each label index matches the field id at the same position.
        rowDisplayFields = new String[rowIDs.length];
        rowDisplayFields[0] = this.getString(R.string.Quantity);   
        rowDisplayFields[1] = this.getString(R.string.OtherRate);
        rowDisplayFields[2] = this.getString(R.string.Description);
        rowDisplayFields[3] = this.getString(R.string.UnitofMeasure);   
        rowDisplayFields[4] = this.getString(R.string.poPoundSign);
        rowDisplayFields[5] = this.getString(R.string.UnitCost);   
        rowDisplayFields[6] = this.getString(R.string.UnitPrice);
        rowDisplayFields[7] = this.getString(R.string.BillQty);   
        rowDisplayFields[8] = this.getString(R.string.Price);
        rowDisplayFields[9] = this.getString(R.string.Taxable);
        rowDisplayFields[10] = this.getString(R.string.QuoteRN);
        
        // Kept for the anonymous listeners, which pass it to the unit price calculation.
        context = this;
        
        // The four extras identify the work order, equipment, misc line and technician row; later
        // code reads them without null checks.
        Bundle extras = getIntent().getExtras(); 
        currentWOId = extras.getString("wo_id");
        currentEquipId = extras.getString("equip_id");
        currentMiscRn = extras.getString("misc_rn");
        currentWOTechRn = extras.getString("woTechRn");
        // The title shows the equipment id after the localized screen title.
        this.setTitle(this.getString(R.string.miscellaneousEditCodTitle) + currentEquipId);

        // Build the custom action bar.
        TechAnywhereDroid.setupCustomActionBarForActivity(this, currentWOId, new CustomBarParams(false, null)); 
        
        // See if the material is from a PO
        this.fromPO = TechAnywhereDroid.materialFromPO(currentMiscRn, false, this.getBaseContext());
        
        // Determine whether this is an add or an edit and call the appropriate data retrieval logic
        if (currentMiscRn.equals("0")) {   // add
            // A new line is priced as of today, formatted as a year-month-day string.
            date = (new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())).format(Calendar.getInstance().getTime());
            // getData returns null after it has already called finish when no rates exist, so
            // onCreate stops here without building a view.
            ArrayList<Object> prefillData = getData();
            if (prefillData == null) {
                return;
            }
            // Get the defaults
            String[] defaults = this.getDefaults();
            // Add mode uses rowAddTypes, in which the PO field has the none type.
            AddEditAdapter addEditAdapter;
            addEditAdapter = new AddEditAdapter(rowDisplayFields, rowIDs, this.rowAddTypes, 
                    prefillData, defaults, AddEditAdapter.addMode, this.characterLimits);
            // mainView is kept in a field because every listener and check later looks up fields
            // through it.
            this.setContentView(mainView = addEditAdapter.buildView(this));
        } else {   // edit
            // Edit path: getData runs first, and it sets transmitted, which chooses the adapter
            // mode below.
            AddEditAdapter addEditAdapter;
            ArrayList<Object> prefillData = getData();
            // The same no-rates exit as in the add path.
            if (prefillData == null) {
                return;
            }
            // Get the defaults
            String[] defaults = this.getDefaults();
            // The line's rate may no longer be in static_other_rate_list: add it to the front of the list.
            String[] prefillRates = (String[])prefillData.get(1);
            // The spinner preselects defaults[1], so the stored rate label must appear in the
            // list. For example, with a list of "A1 - Labor" and "B2 - Trip" and a stored label of
            // "Z9 - Old", the list becomes Z9, A1, B2 and the ids become Z9, A1, B2, which keeps
            // positions aligned.
            if (Arrays.asList(prefillRates).contains(defaults[1]) == false) {
                String[] tempRates = new String[prefillRates.length + 1];
                // Built one longer than the current id list so that the stored id can go at index
                // 0.
                String[] tempOtherRateIds = new String[otherRateIds.length + 1];
                tempOtherRateIds[0] = originalOtherRateId;
                tempRates[0] = defaults[1];
                for (int i = 0; i < prefillRates.length; i++) {
                    tempOtherRateIds[i + 1] = otherRateIds[i];
                    tempRates[i + 1] = prefillRates[i];
                }
                // Both arrays are swapped in together, so a spinner position still maps to the
                // matching id.
                otherRateIds = tempOtherRateIds;
                prefillData.set(1, tempRates);
            }
            // The transmitted flag was set inside getData, so it is current by the time the mode
            // is chosen here.
            addEditAdapter = new AddEditAdapter(rowDisplayFields, rowIDs, this.rowEditTypes, 
                    prefillData, defaults, this.transmitted ? AddEditAdapter.transmittedMode : AddEditAdapter.editMode, this.characterLimits);
            this.setContentView(mainView = addEditAdapter.buildView(this));
        }

        // Also determine if the material is from a quotation (if it equals anything among
        // QuoteRN but empty string, it is).
       TextView quoteField = (TextView)mainView.findViewWithTag("quoteRN");
       // Any non-blank quote value marks the line as quoted; the field stays visible in that case.
       if (!quoteField.getText().toString().trim().equals("")) {
           fromQuote = true;
       }
       
       // If the material is from a quotation, then bill ONLY as the quotation calls..
       if (fromQuote) {
           // A quoted line is billed only as the quotation sets it, so bill quantity cannot be
           // typed.
           EditText billQtyField = (EditText)mainView.findViewWithTag("bill_qty");
           billQtyField.setEnabled(false);
       } else {
           // ..if it is not then hide the "Quote" row.
           mainView.findViewWithTag("quoteRN").setVisibility(View.GONE);
           // Both the field and its label (tag with a _tv suffix) are hidden when the line is not
           // quoted.
           mainView.findViewWithTag("quoteRN_tv").setVisibility(View.GONE);
       }
        
        // Get the spinner
        final Spinner otherRateSpinner = (Spinner)mainView.findViewWithTag("other_rate_id");
        // On each rate selection this listener refills the rate-derived fields and then decides
        // how the unit cost field is shown.
        otherRateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first selection event is skipped so that an edited line keeps its stored
                // description, unit of measure and unit price.
                if (spinnerIndex != 0) { // ignore initial load
                    // The spinner position is mapped to a rate id through otherRateIds, which
                    // relies on the two staying index-aligned.
                    String otherRateId = otherRateIds[otherRateSpinner.getSelectedItemPosition()];
                    String[] otherRateInformation = getOtherRateInfoForId(otherRateId);
                    String rateName = otherRateInformation[0];
                    ((TextView)mainView.findViewWithTag("description")).setText(rateName);
                    ((TextView)mainView.findViewWithTag("unitofmeasure")).setText(otherRateInformation[1]);
                      
                    // Unit price comes from the shared calculation for this rate, work order and
                    // pricing date, and replaces whatever was typed.
                    String unit_price = Calculations.calculateUnitPriceForOtherRate(otherRateId, context, currentWOId, date, null);
                    EditText unit_price_editText = (EditText)mainView.findViewWithTag("unit_price");
                    unit_price_editText.setText(unit_price);
                }
                  
                // Reset before each lookup, so a rate that is not found in the table is treated as
                // not reimbursable.
                hideUnitCost = true;
                String[] selectionArgs = {otherRateIds[otherRateSpinner.getSelectedItemPosition()]};
                Cursor otherRateCursor = TechAnywhereDroid.getDatabase(MiscellaneousEditCOD.this).rawQuery("SELECT Reimbursable, [Unit Cost] FROM static_other_rate_list WHERE [Other Rate Id] = ?", selectionArgs);
                if (otherRateCursor.moveToFirst()) {
                    // Only a Reimbursable value of "y", in any case and with surrounding spaces
                    // trimmed, counts as reimbursable.
                    if (otherRateCursor.getString(0).toLowerCase(Locale.getDefault()).trim().equals("y")) { // reimbursable
                        hideUnitCost = false;
                    }
                }
                  
                EditText unit_cost_editText = (EditText)mainView.findViewWithTag("unit_cost");
                  
                // Three outcomes: not reimbursable and not PO hides unit cost; not reimbursable
                // from a PO shows it read-only; reimbursable shows it editable.
                if (hideUnitCost && !fromPO) { // not reimbursable, not PO, hide the field
                    unit_cost_editText.setVisibility(View.GONE);
                } else if (hideUnitCost && fromPO) { // not reimbursable, from PO, show the field and disable
                    unit_cost_editText.setVisibility(View.VISIBLE);
                    unit_cost_editText.setEnabled(false);
                } else { // reimbursable, show the field
                    unit_cost_editText.setVisibility(View.VISIBLE);
                    // On the first event for an existing line, the stored unit cost and bill
                    // quantity are kept. Every other event loads the rate's default unit cost and
                    // resets bill quantity to "0".
                    if ((spinnerIndex == 0) && (!currentMiscRn.equals("0"))) {
                        // if not a POM add and if on first select, don't overwrite the original data
                    } else { // set to defaults based on selected item
                        unit_cost_editText.setText(otherRateCursor.getString(1));
                        EditText billQty = (EditText)mainView.findViewWithTag("bill_qty");
                        billQty.setText("0");
                    }
                }
                // The cursor is closed only after its unit cost column has been read in the branch
                // above.
                otherRateCursor.close();
                // Counting after the work means a later selection is never treated as the initial
                // one.
                spinnerIndex++;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
       
        // Initialize display values for description and unit of measure
        String[] otherRateInformation;
        EditText descriptionEditText = (EditText)mainView.findViewWithTag("description");
        TextView unitOfMeasureTextView = (TextView)mainView.findViewWithTag("unitofmeasure");
        // A position of -1 means the spinner has no selection yet. The first rate's description,
        // unit of measure and price are then shown so the form does not start blank.
        if (otherRateSpinner.getSelectedItemPosition() == -1) { // nothing selected yet, use the first rate
            String otherRateId = otherRateIds[0];
            otherRateInformation = getOtherRateInfoForId(otherRateId);
            descriptionEditText.setText(otherRateInformation[0]);
            unitOfMeasureTextView.setText(otherRateInformation[1]);
             
            // Same pricing call as in the listener, using the first rate id.
            String unit_price = Calculations.calculateUnitPriceForOtherRate(otherRateId, context, currentWOId, date, null);
            EditText unit_price_editText = (EditText)mainView.findViewWithTag("unit_price");
            unit_price_editText.setText(unit_price);
        }
        
        // Set the text watcher to disable newline characters in the description field, can also add blocking rules.
        ArrayList<String> blockedStrings = new ArrayList<String>();
        // Description text must stay on one line: the text watcher strips carriage returns and
        // line feeds, and the key listener drops the Enter key.
        ArrayList<Integer> blockedKeyCodes = new ArrayList<Integer>();
        blockedStrings.add("\n");
        blockedStrings.add("\r");
        blockedKeyCodes.add(KeyEvent.KEYCODE_ENTER);
        descriptionEditText.addTextChangedListener(TechAnywhereDroid.getBlockingTextWatcher(descriptionEditText, blockedStrings));
        descriptionEditText.setOnKeyListener(TechAnywhereDroid.getBlockingKeyListener(blockedKeyCodes));
        // Selecting all text on focus lets the auto-filled rate name be replaced by typing.
        descriptionEditText.setSelectAllOnFocus(true);
       
        // The left button saves; onClick tells it apart by its tag.
        View miscellaneousBackButton = mainView.findViewWithTag("btnLeft");
        miscellaneousBackButton.setOnClickListener(this);
        
        // Give the price field the initial focus so the keyboard does not pop up on start.
        View priceField = mainView.findViewWithTag("price");
        // The price field is made focusable and takes focus so that no editable field holds focus
        // at start.
        priceField.setFocusableInTouchMode(true); // make view focusable for touch mode
        priceField.requestFocus();

        EditText quantityField = (EditText)mainView.findViewWithTag("quantity");
        // Numeric decimal keyboard for quantity; the save checks still validate the text.
        quantityField.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
        // While flat rate billing is off, changes to quantity are mirrored into bill quantity for
        // lines that are not quoted and not reimbursable.
        quantityField.addTextChangedListener(new TextWatcher() {
               @Override
               public void afterTextChanged(Editable s) {
                   try {
                       // If the config read fails, the catch below swallows the exception and
                       // nothing is copied.
                       if (!TechAnywhereDroid.configs.getBoolean("configEnableFlatRateBilling")) {
                           if (!fromQuote) { // quantity related to quoted amount--user cannot change bill quantity
                               EditText quantityField = (EditText)mainView.findViewWithTag("quantity");
                               // The text is normalized for BigDecimal use before it is copied
                               // into bill quantity.
                               String strInput = TechAnywhereDroid.returnTextForBigDecimalConversion(
                                       quantityField.getText().toString());
                               if (!fromPO) {
                                   EditText billQtyField = (EditText)mainView.findViewWithTag("bill_qty");
                                   if (hideUnitCost) { // not reimbursable so quantity equals bill quantity
                                       billQtyField.setText(strInput);
                                   }
                               } else {
                                   // For PO lines bill_qty is read through the TextView type, and
                                   // the raw quantity text is copied instead of the normalized
                                   // text.
                                   TextView billQtyField = (TextView)mainView.findViewWithTag("bill_qty");
                                   if (hideUnitCost) { // not reimbursable so quantity equals bill quantity
                                       billQtyField.setText(quantityField.getText().toString());
                                   }
                               }
                           }
                       }
                   } catch (JSONException e) { }
               }
               @Override
               public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
               @Override
               public void onTextChanged(CharSequence s, int start, int before, int count) { }
            });
        
       EditText unitCostField = (EditText)mainView.findViewWithTag("unit_cost");
       unitCostField.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
       // Starts hidden; the rate spinner listener sets visibility for each selected rate.
       unitCostField.setVisibility(View.GONE);
    
       EditText unitPriceField = (EditText)mainView.findViewWithTag("unit_price");
       unitPriceField.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
       // Price is recomputed whenever unit price changes; the bill quantity watcher below does the
       // same when bill quantity changes.
       unitPriceField.addTextChangedListener(new TextWatcher() { // Make price auto-update with changes to unit price and bill quantity
           @Override
           public void afterTextChanged(Editable s) {
               EditText unitPriceField = (EditText)mainView.findViewWithTag("unit_price");
               TextView priceField = (TextView) mainView.findViewWithTag("price");
               // For PO lines bill quantity is read through the TextView type, for other lines
               // through EditText.
               String billQty =  fromPO ? ((TextView)mainView.findViewWithTag("bill_qty")).getText().toString() : ((EditText)mainView.findViewWithTag("bill_qty")).getText().toString();
               String unit_price = TechAnywhereDroid.returnTextForBigDecimalConversion(unitPriceField.getText().toString());
               String bill_qty = TechAnywhereDroid.returnTextForBigDecimalConversion(billQty);
               // If either value normalizes to null or empty, price keeps its previous text
               // instead of showing a bad product.
               if ((unit_price != null) 
                       && (!unit_price.equals(""))
                       && (bill_qty != null)
                       && (!bill_qty.equals(""))) {
                   // The product is set to two decimals with rounding mode 2, which is ceiling.
                   // For example, 2.99 times 0.333 is 0.99567 and shows as 1.00, while -0.99567
                   // shows as -0.99.
                   priceField.setText((new BigDecimal(unit_price)).multiply(new BigDecimal(bill_qty)).setScale(2,2).toString());
               }
           }
           @Override
           public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
           @Override
           public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });

       EditText billQtyField = (EditText)mainView.findViewWithTag("bill_qty");
       billQtyField.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
       // Mirrors the unit price watcher so that either input keeps price equal to unit price times
       // bill quantity.
       billQtyField.addTextChangedListener(new TextWatcher() {
              @Override
              public void afterTextChanged(Editable s) {
                  // Make price auto-update with changes to unit price and bill quantity
                  EditText unitPriceField = (EditText)mainView.findViewWithTag("unit_price");
                  TextView priceField = (TextView) mainView.findViewWithTag("price");
                  EditText billQtyField = (EditText)mainView.findViewWithTag("bill_qty");
                  String unit_price = TechAnywhereDroid.returnTextForBigDecimalConversion(unitPriceField.getText().toString());
                  String bill_qty = TechAnywhereDroid.returnTextForBigDecimalConversion(billQtyField.getText().toString());
                  if ((unit_price != null) 
                          && (!unit_price.equals(""))
                          && (bill_qty != null)
                          && (!bill_qty.equals(""))) {
                      // Same two-decimal ceiling rounding as the unit price watcher.
                      priceField.setText((new BigDecimal(unit_price)).multiply(new BigDecimal(bill_qty)).setScale(2,2).toString());
                  }
              }
              @Override
              public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
              @Override
              public void onTextChanged(CharSequence s, int start, int before, int count) { }
           });
       
       // The following code is for edits only:
       if (!currentMiscRn.equals("0")) {
           // Get the delete button
           View deleteMiscellaneousButton = mainView.findViewWithTag("btnRight");
           // Only an existing line wires the right button, which deletes the line.
           deleteMiscellaneousButton.setOnClickListener(this);
       }
       
       // Disable fields if from PO
       if (this.fromPO) {
           // PO lines keep their quantity, rate and description from the PO; unit price and bill
           // quantity stay editable.
           quantityField.setEnabled(false);
           otherRateSpinner.setEnabled(false);
           descriptionEditText.setEnabled(false);                
       }
     }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // The technician id and configs are shared statics, so they are saved as strings to survive
      // the activity being recreated.
      outState.putString("TechId", TechAnywhereDroid.TechnicianId);
      // Save the configs string for later reuse
      outState.putString("configs", TechAnywhereDroid.configs.toString());
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
      TechAnywhereDroid.TechnicianId = savedInstanceState.getString("TechId");
      // Restores the statics that onSaveInstanceState wrote, with configs rebuilt from their
      // string form.
      TechAnywhereDroid.restoreConfigsFromString(savedInstanceState.getString("configs"));
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu
        MenuInflater inflater = getMenuInflater();
        // The home menu supplies the aedhome item that onOptionsItemSelected handles.
        inflater.inflate(R.menu.homemenu, menu);
        return true;
    }
    // End onCreateOptionsMenu()

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This list is used to indicate which menu item was clicked, then process it.
        
        switch (item.getItemId()) {
            // Return user to Home screen
            case R.id.aedhome:
                // Returns homeResult to the caller before closing, so the caller can act on it.
                this.setResult(TechAnywhereDroid.homeResult);
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    // End onOptionsItemSelected(MenuItem)
    
    private String[] getOtherRateInfoForId(String otherRateId) {
        String[] otherRateInformation = new String[] {"", ""};
        String[] selectionArgs = {otherRateId};
        Cursor otherRateCursor = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT [Other Rate Description], UnitOfMeasurement FROM static_other_rate_list WHERE [Other Rate Id] = ?", selectionArgs);
        if (otherRateCursor.moveToFirst()) {
            otherRateInformation[0] = otherRateCursor.getString(0);
            otherRateInformation[1] = otherRateCursor.getString(1);
        }
        otherRateCursor.close();
        return otherRateInformation;
    }
    
    // This method retrieves the "other rate" data from the database (if any),
    // as well as wo_other_list data if edit, laying it all out in order in an
    // array of objects. If there are no other rates, the activity finishes and
    // null is returned.
    private ArrayList<Object> getData() {
        // Its indexes match rowIDs: string values for plain fields, and string arrays for the rate
        // and taxable spinners.
        ArrayList<Object> prefillData = new ArrayList<Object>();
        
        // Rows with an empty id are left out, so every spinner entry has a usable id.
        Cursor otherRateCursor = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT [Other Rate Id], [Other Rate Description], UnitOfMeasurement FROM static_other_rate_list WHERE [Other Rate Id] != ''", null);
        
        // Get each available other and put in an array of the proper size.
        String[] otherRates = new String[otherRateCursor.getCount()];
        // Replaced on every call, so the edit-mode prefixing in onCreate must run after this.
        otherRateIds = new String[otherRateCursor.getCount()];
        if (otherRateCursor.moveToFirst()) {
            // Iterate through the cursor list.
            while (!otherRateCursor.isAfterLast()) {
                // Assign the column data to the other string array
                otherRates[otherRateCursor.getPosition()] = otherRateCursor.getString(0) + " - " + otherRateCursor.getString(1);
                otherRateIds[otherRateCursor.getPosition()] = otherRateCursor.getString(0);
                otherRateCursor.moveToNext();
            }
        } else {
            // No other rates available, leave the screen
            otherRateCursor.close();
            // With no rates the line cannot be priced, so the screen closes with RESULT_OK and
            // callers must handle the null.
            setResult(RESULT_OK);
            finish();
            return null;
        }
        otherRateCursor.close();
        
        // Choices for the taxable spinner; defaults supply which one is preselected.
        String[] booleanValues = {"Y", "N"};
        
        if (!currentMiscRn.equals("0")) {
            String[] selectionArgs = {currentMiscRn};
            // Column order: 0 quantity, 1 rate id, 2 description, 3 unit of measure, 4 PO#, 5 unit
            // cost, 6 unit price, 7 bill qty, 8 price, 9 taxable, 10 date, 11 quote parent RN, 12
            // transmitted, 13 signed off.
            Cursor woOtherCursor = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT Quantity, w.[Other Rate Id], w.[Other Rate Description], CASE WHEN UnitOfMeasurement IS NULL THEN '' ELSE UnitOfMeasurement END AS UnitOfMeasurement, [PO#], w.[Unit Cost], w.[Unit Price], BillQty, Price, Taxable, Date, CASE WHEN QuoteRN != '' THEN (SELECT ParentRN FROM wo_quote_list WHERE QuoteScopeRN = QuoteRN) ELSE '' END AS QuoteRN, Transmitted, SignedOff FROM wo_other_list AS w LEFT JOIN static_other_rate_list AS s ON  w.[Other Rate Id] = s.[Other Rate Id] WHERE RN = ?", selectionArgs);
            if (woOtherCursor.moveToFirst()) {
                prefillData.add(0, woOtherCursor.getString(0));
                // The spinner gets the full rate list, not the stored id; the stored rate is
                // chosen through defaults[1].
                prefillData.add(1, otherRates);
                prefillData.add(2, woOtherCursor.getString(2));
                prefillData.add(3, woOtherCursor.getString(3));
                prefillData.add(4, woOtherCursor.getString(4));
                prefillData.add(5, woOtherCursor.getString(5));
                prefillData.add(6, woOtherCursor.getString(6));
                prefillData.add(7, woOtherCursor.getString(7));
                prefillData.add(8, woOtherCursor.getString(8));
                prefillData.add(9, booleanValues);
                // Column 11 holds the quote's ParentRN when QuoteRN is set and '' otherwise, which
                // drives fromQuote in onCreate.
                prefillData.add(10, woOtherCursor.getString(11));
                // Also determine if the line has been transmitted or signed off.
                if ((woOtherCursor.getString(12).trim().toLowerCase().equals("y")) ||
                        (woOtherCursor.getString(13).trim().toLowerCase().equals("y"))) {
                    this.transmitted = true;
                }
            }
            woOtherCursor.close();
        } else {
            // This was an addition, not an edit -- set all fields to default blank, except for bill quantity
            String defaultBillQty = "0";
            // Bill quantity starts at "0" only when flat rate billing is on; it starts blank
            // otherwise, or when the config cannot be read.
            try { // bill quantity starts at "0" only with Flat Rate Billing
                if (!TechAnywhereDroid.configs.getBoolean("configEnableFlatRateBilling")) {
                    defaultBillQty = "";
                }
            } catch (JSONException e) {
                defaultBillQty = "";
            }
            
            // A new line starts blank except for the spinner lists, bill quantity and a price of
            // "0.00".
            prefillData.add(0, "");
            prefillData.add(1, otherRates);
            prefillData.add(2, "");
            prefillData.add(3, "");
            prefillData.add(4, "");
            prefillData.add(5, "");
            prefillData.add(6, "");
            prefillData.add(7, defaultBillQty);
            prefillData.add(8, "0.00");
            prefillData.add(9, booleanValues);
            prefillData.add(10, "");
        }
        return prefillData;
    }
    // End getData()
    
    // This method retrieves the default values that will be shown in the fields. 
    private String[] getDefaults() {
        
        // Set all fields to default/empty, taxable to "No"
        String[] defaultValues = {"", "", "", "", "", "", "", "", "", "N", ""};
        
        if (!currentMiscRn.equals("0")) {
            // This is an edit, gather other line data
            String[] selectionArgs = {currentMiscRn};
            // Same query as getData; here only rate id, price, taxable and date are used.
            Cursor woOtherCursor = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT Quantity, w.[Other Rate Id], w.[Other Rate Description], CASE WHEN UnitOfMeasurement IS NULL THEN '' ELSE UnitOfMeasurement END AS UnitOfMeasurement, [PO#], w.[Unit Cost], w.[Unit Price], BillQty, Price, Taxable, Date, CASE WHEN QuoteRN != '' THEN (SELECT ParentRN FROM wo_quote_list WHERE QuoteScopeRN = QuoteRN) ELSE '' END AS QuoteRN, Transmitted, SignedOff FROM wo_other_list AS w LEFT JOIN static_other_rate_list AS s ON  w.[Other Rate Id] = s.[Other Rate Id] WHERE RN = ?", selectionArgs);
            if (woOtherCursor.moveToFirst()) {
                // Kept so onCreate can put this id in front of otherRateIds if the rate is not in
                // the current list.
                this.originalOtherRateId = woOtherCursor.getString(1);
                String[] innerSelectionArgs = {woOtherCursor.getString(1)};
                Cursor static_other_rate_list = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT [Other Rate Description], UnitOfMeasurement FROM static_other_rate_list WHERE [Other Rate Id] = ?", innerSelectionArgs);
                String otherRateDescription = "";
                if (static_other_rate_list.moveToFirst()) {
                    // Built in the same "id - description" form as getData's labels. If the rate
                    // is not in the table, the label stays "".
                    otherRateDescription = woOtherCursor.getString(1) + " - " + static_other_rate_list.getString(0);
                }
                static_other_rate_list.close();
                defaultValues[1] = otherRateDescription;
                defaultValues[8] = woOtherCursor.getString(8);
                defaultValues[9] = woOtherCursor.getString(9);
                // An edited line is priced as of its own stored date, not today.
                date = woOtherCursor.getString(10);
            }
            woOtherCursor.close();
        } else { // This is an addition, not an edit
        	
        	// Default the "taxable" field to whatever taxable is for that tax setup
        	String[] innerSelectionArgs = { currentWOId };
        	// Taxable defaults to N when the work order is non-taxable, and otherwise to the
        	// TaxOther value of the work order's tax group.
        	Cursor staticTaxGroupCursor = TechAnywhereDroid.getDatabase(this)
        		.rawQuery("SELECT CASE WHEN wo_list.Taxable = 'N'" +
        			" THEN 'N' ELSE TaxOther END" +
        			" FROM static_tax_group_list, wo_list" +
        			" WHERE static_tax_group_list.TaxGroupRn = wo_list.TaxGroupRn" +
        			" AND wo_list.[Work Order Id] = ?", innerSelectionArgs);
        	
        	if (staticTaxGroupCursor.moveToFirst()) {
        		
        		// If no tax group row matches, the default stays "N".
        		defaultValues[9] = staticTaxGroupCursor.getString(0);
        	} 
        	
        	staticTaxGroupCursor.close();
        }
        return defaultValues;
    }
    // End getDefaults()
    
    @Override
    public void onClick(View v) {
        
        // Stays 0 for a view with neither tag, which matches no case below.
        int whichButton = 0;
        // Get which button was clicked as per tags
        if (v.getTag().toString().equals("btnLeft")) {
            whichButton = 1;
        }
        if (v.getTag().toString().equals("btnRight")) {
            whichButton = 2;
        }
        
        switch (whichButton) {
            case 1:
                // editMiscellaneous
                
            	// prevent multiple clicks
            	if (hasClicked
            	        || !Miscellaneous.checkMiscLineForEdit(this, currentEquipId, currentMiscRn, true, "changed")) {
            		return;
            	}
            	// Set before validation; every error dialog's OK button clears it, so the user can
            	// retry.
            	hasClicked = true;
                
                Boolean canSave = true;
                // Get all of the field values before checking their validity
                EditText quantity = (EditText)mainView.findViewWithTag("quantity");
                String strQuantity = quantity.getText().toString();
                EditText billQty = (EditText)mainView.findViewWithTag("bill_qty");
                String strBillQty = billQty.getText().toString();
                EditText unitPrice = (EditText)mainView.findViewWithTag("unit_price");
                String strUnitPrice = unitPrice.getText().toString();
                TextView price = (TextView)mainView.findViewWithTag("price");
                String strPrice = price.getText().toString();
                Spinner taxable = (Spinner)mainView.findViewWithTag("taxable");
                // Taxable holds the selected spinner string, Y or N.
                String strTaxable = (String) taxable.getSelectedItem();
                
                // if quantity is empty, "." or ("-" and "-.")
                if (quantity.isEnabled()
                        && (strQuantity.length() == 0
                                || strQuantity.equals(".") 
                                || strQuantity.equals("-")
                                || strQuantity.equals("-."))) {
                    canSave = false;
                    new AlertDialog.Builder(this).setIconAttribute(android.R.attr.alertDialogIcon)
                            .setTitle(R.string.Error)
                            .setMessage(R.string.quantityCannotBeBlank)
                            .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                	hasClicked = false;
                                }
                            }).setCancelable(false).show();
                } else if (quantity.isEnabled()
                        && Double.parseDouble(strQuantity) == 0) {
                    canSave = false;
                    new AlertDialog.Builder(this).setIconAttribute(android.R.attr.alertDialogIcon)
                            .setTitle(R.string.Error)
                            .setMessage(R.string.zeroQuantityErrorMessage)
                            .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                	hasClicked = false;
                                }
                            }).setCancelable(false).show();
                } else {
                
                    // if quantity greater than/equal 100000
                    if (quantity.isEnabled() 
                            && Double.parseDouble(strQuantity) >= 100000) {
                        canSave = false;
                        new AlertDialog.Builder(this).setIconAttribute(android.R.attr.alertDialogIcon)
                                .setTitle(R.string.Error)
                                .setMessage(R.string.lessThanHundredThousandQuantityErrorMessage)
                                .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    	hasClicked = false;
                                    }
                                }).setCancelable(false).show();
                    }
                    
                    // given quantity greater than 3 decimal points
                    if (quantity.isEnabled() 
                            && strQuantity.indexOf(".") > -1
                            && strQuantity.substring(strQuantity.indexOf(".") + 1).length() > 3) {
                        canSave = false;
                        new AlertDialog.Builder(this).setIconAttribute(android.R.attr.alertDialogIcon)
                                .setTitle(R.string.Error)
                                .setMessage(R.string.decimalScaleLimitedToThreeDecimalPoints)
                                .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    	hasClicked = false;
                                    }
                                }).setCancelable(false).show();
                    }

                    // if unit price is empty, "." or ("-" and "-.")
                    if (unitPrice.isEnabled() 
                            && (strUnitPrice.length() == 0 
                                || strUnitPrice.equals(".") 
                                || strUnitPrice.equals("-")
                                || strUnitPrice.equals("-."))) {
                        canSave = false;
                        new AlertDialog.Builder(this).setIconAttribute(android.R.attr.alertDialogIcon)
                                .setTitle(R.string.Error)
                                .setMessage(R.string.emptyUnitPriceErrorMessage)
                                .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    	hasClicked = false;
                                    }
                                }).setCancelable(false).show();
                    } else {
                    
                        // if unit price greater than/equal 1000000
                        if (unitPrice.isEnabled()
                                && Double.parseDouble(strUnitPrice) >= 1000000) {
                            canSave = false;
                            new AlertDialog.Builder(this).setIconAttribute(android.R.attr.alertDialogIcon)
                                    .setTitle(R.string.Error)
                                    .setMessage(R.string.lessThanMillionUnitPriceErrorMessage)
                                    .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        	hasClicked = false;
                                        }
                                    }).setCancelable(false).show();
                        }
                        
                        // given unit price greater than 2 decimal points
                        if (unitPrice.isEnabled()
                                && strUnitPrice.indexOf(".") > -1
                                && strUnitPrice.substring(strUnitPrice.indexOf(".") + 1).length() > 2) {
                            canSave = false;
                            new AlertDialog.Builder(this).setIconAttribute(android.R.attr.alertDialogIcon)
                                    .setTitle(R.string.Error)
                                    .setMessage(R.string.twoDecimalUnitPriceErrorMessage)
                                    .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        	hasClicked = false;
                                        }
                                    }).setCancelable(false).show();
                        }
                        
                        // bill qty is empty, "." or ("-" and "-.")
                        if (billQty.isEnabled() 
                                && (strBillQty.length() == 0 
                                    || strBillQty.equals(".") 
                                    || strBillQty.equals("-")
                                    || strBillQty.equals("-."))) {
                            canSave = false;
                            new AlertDialog.Builder(this).setIconAttribute(android.R.attr.alertDialogIcon)
                                    .setTitle(R.string.Error)
                                    .setMessage(R.string.blankBillQuantityErrorMessage)
                                    .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        	hasClicked = false;
                                        }
                                    }).setCancelable(false).show();
                        } else {
                        
                            // if bill qty greater than/equal 100000
                            if (billQty.isEnabled() 
                                    && Double.parseDouble(strBillQty) >= 100000) {
                                canSave = false;
                                new AlertDialog.Builder(this).setIconAttribute(android.R.attr.alertDialogIcon)
                                        .setTitle(R.string.Error)
                                        .setMessage(R.string.lessThanHundredThousandBillQuantityErrorMessage)
                                        .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            	hasClicked = false;
                                            }
                                        }).setCancelable(false).show();
                            }
                            
                            // given bill qty greater than 3 decimal points
                            if (billQty.isEnabled() 
                                    && strBillQty.indexOf(".") > -1
                                    && strBillQty.substring(strBillQty.indexOf(".") + 1).length() > 3) {
                                canSave = false;
                                new AlertDialog.Builder(this).setIconAttribute(android.R.attr.alertDialogIcon)
                                        .setTitle(R.string.Error)
                                        .setMessage(R.string.threeDecimalPointsBillQuantityErrorMessage)
                                        .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            	hasClicked = false;
                                            }
                                        }).setCancelable(false).show();
                            }
                            
                            Spinner other_rate_id = (Spinner)mainView.findViewWithTag("other_rate_id");
                            // The selected spinner position is turned into the rate id that is
                            // saved.
                            String other_rate_id_text = otherRateIds[other_rate_id.getSelectedItemPosition()];
                            EditText description = (EditText)mainView.findViewWithTag("description");
                            String descriptionString = description.getText().toString();
                            
                            // A pipe in an editable description is refused.
                            if (description.isEnabled() && descriptionString.contains("|")) {
                            	new AlertDialog.Builder(this).setIconAttribute(android.R.attr.alertDialogIcon)
                                .setTitle(R.string.Error)
                                .setMessage(R.string.descriptionContainsPipe)
                                .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    	hasClicked = false;
                                    }
                                }).setCancelable(false).show();
                                
                            }
                            // Disallow blank values in fields (which should not be blank). 
                            // Note that description can be blank.
                            else if ((quantity.isEnabled() && strQuantity.trim().equals("")) ||
                                    (other_rate_id.isEnabled() && other_rate_id_text.trim().equals("") && !fromPO) ||
                                    (unitPrice.isEnabled() && strUnitPrice.trim().equals("")) ||
                                    (billQty.isEnabled() && strBillQty.trim().equals("")) ||
                                    (price.isEnabled() && strPrice.trim().equals("")) ||
                                    (taxable.isEnabled() && strTaxable.trim().equals(""))) {
                                new AlertDialog.Builder(this).setIconAttribute(android.R.attr.alertDialogIcon)
                                    .setTitle(R.string.Error)
                                    .setMessage(R.string.allFieldsRequiredErrorMessage)
                                    .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        	hasClicked = false;
                                        }
                                      }).setCancelable(false).show();
                            } else {
                                  
                                // then i figure out if the unit cost was hidden and get that value
                                TextView unitCostTextView = (TextView)mainView.findViewWithTag("unit_cost");
                                int unitCostVisible;
                                  
                                // A hidden unit cost is saved as an empty string, so a value left
                                // in a hidden field is never saved.
                                if(unitCostTextView.getVisibility() == View.GONE) {
                                    // same as false, can't save
                                    unitCostVisible = 0;
                                } else {
                                    // same as true, can check
                                    unitCostVisible  = 1;
                                }
                                  
                                String unitCostStr = unitCostVisible != 0 ? unitCostTextView.getText().toString() : "";
                                
                                // A lone dot in unit cost is treated as empty before validation.
                                if (unitCostStr.equals(".")) {
                                    unitCostStr = "";
                                }
                                
                                // Only a visible, enabled unit cost is checked: checkNumbericField
                                // gets a bound of 1000000, 4 and false, and a false result shows
                                // the unit cost requirements message.
                                if ((unitCostTextView.isEnabled())
                                        && unitCostVisible != 0
                                        && !TechAnywhereDroid.checkNumbericField(unitCostStr, new BigDecimal("1000000"), 4, false)) {
                                    new AlertDialog.Builder(this).setIconAttribute(android.R.attr.alertDialogIcon)
                                        .setTitle(R.string.Error)
                                        .setMessage(R.string.unitCostRequirements)
                                        .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            	hasClicked = false;
                                            }
                                          }).setCancelable(false).show();
                                } else {
                                	
                                	// at this point, if it IS zero, might as well set it to zero again (minus the negative sign)
                        			if (billQty.isEnabled()
                        					&& Double.parseDouble(strBillQty) == 0) {
                        				
                        				strBillQty = "0";
                        			}
                        			
                                    // actions for an insertion (need to insert a row and update the Call
                                    // Requirements resolved quantity 
                                    if (currentMiscRn.equals("0")) {
                                        
                                        // The new RN is built from the current time as two-digit
                                        // year through seconds followed by milliseconds;
                                        // arguments[6] carries it to the requirement update.
                                        Calendar now = Calendar.getInstance();
                                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmssS", Locale.getDefault());
                                        // The order must match the insert's thirteen placeholders;
                                        // PO#, Transmitted, POQty, ServerPO and SignedOff are
                                        // literals in the SQL.
                                        String[] arguments = {
                                                strQuantity, // quantity
                                                unitCostStr, // unit cost
                                                other_rate_id_text, // other rate id
                                                descriptionString, // other rate description
                                                currentEquipId, // equipment id
                                                currentWOId, // wo id
                                                dateFormat.format(now.getTime()), // rn
                                                
                                                // In the case of a manual misc line, it should be the current date
                                                (new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())).format(now.getTime()), 

                                                TechAnywhereDroid.convertToTwoDecimalPlaces(strUnitPrice),
                                                TechAnywhereDroid.convertToTwoDecimalPlaces(strPrice), // price
                                                strTaxable, // taxable
                                                strBillQty, // bill quantity
                                                ""  // quote RN
                                                };
                                        // canSave may already be false from a size or decimal
                                        // check whose dialog is open; in that case nothing is
                                        // written.
                                        if (canSave) {
                                            insertData(arguments);
                                        }
                                        // end if addition
                                    } else {
                                        // this code is for updating only (no insert, no technician reqs updates)
                                        // these are the parameters used by the update
                                        String[] arguments = {
                                                strQuantity, 
                                                other_rate_id_text,
                                                descriptionString,
                                                TechAnywhereDroid.convertToTwoDecimalPlaces(strUnitPrice),
                                                TechAnywhereDroid.convertToTwoDecimalPlaces(strPrice),
                                                strBillQty,
                                                strTaxable,
                                                unitCostStr,
                                                currentMiscRn
                                                };
                                        if (canSave) {
                                            updateData(arguments);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            case 2:
                // Deletion goes through the same edit-permission check, with "deleted" as the
                // action; Miscellaneous asks for confirmation and deletes.
                if (Miscellaneous.checkMiscLineForEdit(this, currentEquipId, currentMiscRn, true, "deleted")) {
                    Miscellaneous.confirmMiscDeletion(this, currentEquipId, currentMiscRn, 
                            true, currentWOTechRn);
                }
                // Cleared so a later save tap is not blocked.
                hasClicked = false;
                break;
        }
    }
    
    // Update misc data in the database, and finish().  Show a success or failure message.
    private void updateData(String[] arguments) {
        // Any exception leaves the screen open with a failure toast and clears hasClicked so save
        // can be retried; on success the screen closes.
        try {
            TechAnywhereDroid.getDatabase(this).execSQL("UPDATE wo_other_list SET" 
                    + " Quantity = ?," 
                    + " [Other Rate Id] = ?," 
                    + " [Other Rate Description] = ?,"
                    + " [Unit Price] = ?,"
                    + " Price = ?,"
                    + " BillQty = ?,"
                    + " Taxable = ?,"
                    + " [Unit Cost] = ?"
                    + " WHERE RN = ?", arguments);
        } catch (Exception e) {
            Toast.makeText(this, R.string.miscellaneousSaveFailed, Toast.LENGTH_SHORT).show();
            hasClicked = false;
            return;
        }
        Toast.makeText(this, R.string.savedSuccessfully, Toast.LENGTH_SHORT).show();
        finish();
    }
    
    // Insert misc data to the database, and finish().  Show a success or failure message.
    private void insertData(String[] arguments) {
        
        // Insert wo_other_list row for the miscellaneous line
        try {
            // Any exception from either the insert or the requirement update shows the
            // insert-failed toast, clears hasClicked and keeps the screen open.
            TechAnywhereDroid.database.execSQL("INSERT INTO wo_other_list (Quantity, [Unit Cost], " +
                    "[Other Rate Id], [Other Rate Description], [Equipment Id], [PO#], " +
                    "[Work Order Id], Transmitted, RN, Date," +
                    " [Unit Price], Price, Taxable, BillQty, POQty, ServerPO, SignedOff, QuoteRN) VALUES(" +
                    "?,?,?,?,?,'',?,'n',?,?,?,?,?,?,'','','n',?)",
                    arguments);
            
            // Records the new row against the technician requirement row, with line type 2.
            TechAnywhereDroid.updateRequirementTableWithInsertion(this, currentWOTechRn,
                    arguments[6], /* RN of new wo_other_list row */
                    2); /* Type of line we're inserting */
        
        } catch (Exception e) {
            Toast.makeText(this, R.string.miscellaneousInsertFailed, Toast.LENGTH_SHORT).show();
            hasClicked = false;
            return;
        }
        Toast.makeText(this, R.string.savedSuccessfully, Toast.LENGTH_SHORT).show();
        // The screen closes only after both writes succeed.
        finish();
    }
}
