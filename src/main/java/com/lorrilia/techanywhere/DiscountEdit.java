/*
 * The activity reads a work order id, subtotal, RN and site name from its intent extras; an RN of
 * "-1" means a new discount is being added. getData and getDefaults build six-entry lists that
 * line up with rowIDs for AddEditAdapter, and getData also fills existingRecord, which onCreate
 * and getDefaults then read. In editable mode, setupScreen adds listeners that recompute the
 * adjusted subtotal as the user types, and saveData checks the input and inserts or updates a
 * wo_discount_list row before returning Payment.REFRESH. The static helpers do the same discount
 * arithmetic on stored rows, for other screens whose subtotal has changed.
 */
package com.lorrilia.techanywhere;

import android.app.Activity;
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * This class adds a new discount or edits an existing discount. A discount that has been
 * transmitted or signed off is shown read-only. It allows a technician to specify a discount
 * as a percentage or as a flat amount, and it also allows the technician to enter a description
 * for the discount on this page.
 * 
 * This class also allows the technician to pick a static discount using the common_discount spinner.
 * The common_discount spinner is only displayed if the static_discount_list data set is present.
 */
public class DiscountEdit extends BaseActivity {
	private String workOrderId;
	private String total;
	/**
	 * "-1" selects add mode; any other value is the RN key of the wo_discount_list row being
	 * edited, and it is also used in the delete and update statements.
	 */
	private String rn;
	/**
	 * Guards against double taps on save and delete; it is reset when the error dialog or delete
	 * confirmation closes without finishing the screen.
	 */
	private boolean hasClicked = false;
	/**
	 * Set false by the spinner's first selection callback, which is skipped so that it does not
	 * overwrite the description.
	 */
	private boolean first = true;
	private Activity discountEditActivity;
	private View mainView;
	/**
	 * Filled only in edit mode, with every column of the row in table order; onCreate and
	 * getDefaults read index 5 as the percentage, and index 8 is the column that
	 * setTotalBeforeForRN also reads as the signed-off flag.
	 */
	private String[] existingRecord;
	
	private final String[] rowDisplayFields = {"Subtotal", "Discount Method", "Discount Amount", "Adjusted Subtotal", "Common Discounts", "Description"};
	private final String[] rowIDs = {"total", "discount_method", "discount_amount", "adjusted_total", "common_discount", "description"};
	
	private final int[] rowNonTransmittedTypes = {AddEditAdapter.text, AddEditAdapter.radio, AddEditAdapter.edit, AddEditAdapter.text, AddEditAdapter.spinner, AddEditAdapter.edit};
	/**
	 * The two type arrays differ only at index 4, so the read-only layout drops the common
	 * discount spinner.
	 */
	private final int[] rowTransmittedTypes = {AddEditAdapter.text, AddEditAdapter.radio, AddEditAdapter.edit, AddEditAdapter.text, AddEditAdapter.none, AddEditAdapter.edit};

	/**
	 * Only the description row, index 5, is given a limit of 40 characters.
	 */
	private final int[] characterLimits = {0, 0, 0, 0, 0, 40};
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final Bundle bundle = getIntent().getExtras();
		workOrderId = bundle.getString("workOrderId");
		total = bundle.getString("total");
		rn = bundle.getString("rn");
		final String siteName = bundle.getString("siteName");
		discountEditActivity = this;
		
		// getData must run before getDefaults because it fills existingRecord; if no static list
		// exists, index 4 holds the message string, and that row becomes plain text, so
		// setupScreen also skips the spinner listener.
		final ArrayList<Object> data = getData();
		final String[] defaults = getDefaults();
		
		// Find out if there are any static discounts
		if (data.get(4).equals("No common discounts found."))
			rowNonTransmittedTypes[4] = AddEditAdapter.text;
		
		final int mode;
		
		if (rn.equals("-1")) {
			setTitle("Add Discount for WO: " + workOrderId + " (" + siteName + ")");
			mode = AddEditAdapter.addMode;
		} else {
			setTitle("Edit Discount for WO: " + workOrderId + " (" + siteName + ")");
			mode = AddEditAdapter.editMode;
		}
		
		final boolean readOnly;
		final AddEditAdapter adapter;
		
		// The form is editable when adding, or when neither index 6 nor index 8 of the stored row
		// is "y"; otherwise the transmitted layout is used and the screen is read-only.
		if (rn.equals("-1") || (!existingRecord[6].equals("y") && !existingRecord[8].equals("y"))) {
			adapter = new AddEditAdapter(rowDisplayFields, rowIDs, rowNonTransmittedTypes, data, defaults, mode, characterLimits);
			readOnly = false;
		} else {
			adapter = new AddEditAdapter(rowDisplayFields, rowIDs, rowTransmittedTypes, data, defaults, mode, characterLimits);
			readOnly = true;
		}
		
		// The lookups below rely on the view tags the adapter gives out: rowIDs values, with a
		// "_tv" suffix for labels and "_0"/"_1" for the Percent and Flat radio buttons.
		mainView = adapter.buildView(this);
		setContentView(mainView);
		
		if (!readOnly)
			setupScreen();
		else {
			// Hiding both buttons in read-only mode removes the only ways to save or delete.
			mainView.findViewWithTag("btnLeft").setVisibility(View.GONE);
			mainView.findViewWithTag("btnRight").setVisibility(View.GONE);
			
			// If this is a percent discount, change the label
			if (!existingRecord[5].equals("")) {
				((TextView)mainView.findViewWithTag("discount_amount_tv")).setText("Discount Percent");
				((TextView)mainView.findViewWithTag("discount_amount")).setText(existingRecord[5] + "%");
			}
			
			final TextView subtotal = (TextView)mainView.findViewWithTag("total");
			final EditText discountAmount = (EditText)mainView.findViewWithTag("discount_amount");
			final EditText description = (EditText)mainView.findViewWithTag("description");
			final RadioButton rbPercent = (RadioButton)mainView.findViewWithTag("discount_method_0");
			final RadioButton rbFlat = (RadioButton)mainView.findViewWithTag("discount_method_1");
			
			// The inputs are disabled, and the subtotal label is made focusable so that focus
			// lands there and not on a disabled field.
			discountAmount.setEnabled(false);
			description.setEnabled(false);
			rbPercent.setEnabled(false);
			rbFlat.setEnabled(false);

			// Give focus to the subtotal
			subtotal.setFocusableInTouchMode(true);
			subtotal.requestFocus();
		}
	}
	
	/**
	 * Gather the data to be used for the dynamic elements in this view.
	 * 
	 * @return the ArrayList containing all of the data
	 */
	private ArrayList<Object> getData() {
		// In add mode the list starts as [$total, "", $total, ""], which are subtotal, amount,
		// adjusted subtotal and description, before the inserts below.
		final ArrayList<Object> data = new ArrayList<>();
		
		if (rn.equals("-1")) {
			data.add("$" + total);
			data.add("");
			data.add("$" + total);
			data.add("");
		} else {
			final SQLiteDatabase db = TechAnywhereDroid.getDatabase(this);
			final String[] queryValues = {rn};
			final Cursor cursor = db.rawQuery("SELECT * FROM wo_discount_list WHERE RN = ?", queryValues);

			if (cursor.moveToFirst()) { 
				existingRecord = new String[cursor.getColumnCount()];
				
				for (int i = 0; i < cursor.getColumnCount(); i++)
					existingRecord[i] = cursor.getString(i);
				
				data.add("$" + existingRecord[1]);
				// From here on the stored TotalBefore replaces the extra's total, so later
				// arithmetic uses the subtotal the record was saved with.
				total = existingRecord[1];
				
				// If the discount has a percentage use that; else use the flat amount
				if (existingRecord[5].equals(""))
					data.add(existingRecord[2]);
				else
					data.add(existingRecord[5]);
				
				data.add("$" + existingRecord[3]);
				data.add(existingRecord[4]);
			}
			
			cursor.close();
		}
		
		// Inserting at index 1 shifts the later entries right; with the index 4 insert below, the
		// final order is subtotal, method options, amount, adjusted subtotal, spinner data,
		// description.
		data.add(1, new String[] {"Percent", "Flat"});
		
		// Populate the common discounts spinner from the "static_discount_list" data set
		final SQLiteDatabase db = TechAnywhereDroid.getDatabase(this);
		final String[] queryValues = {"static_discount_list"};
		Cursor cursor = db.rawQuery("SELECT rmteaccssqry_dtst_qry FROM rmteaccssqry WHERE rmteaccssqry_dtst_nme = ?", queryValues);
		
		if (cursor.moveToFirst()) {
			// Strips brackets and quotes from the stored list, then splits on commas; for example
			// ["10% Off", "Loyal"] becomes "10% Off" and " Loyal", with the leading space trimmed
			// when an item is picked.
			final String[] discounts = cursor.getString(0).replace("[", "").replace("]", "").replace("\"", "").split(",");
			data.add(4, discounts);
		} else {
			// onCreate compares against this exact string to decide whether the spinner is shown.
			data.add(4, "No common discounts found.");
		}

		cursor.close();
		return data;
	}
	
	/**
	 * Get the default values to be used for the dynamic elements in this view.
	 * 
	 * @return the String[] containing the default values
	 */
	private String[] getDefaults() {
		// Only index 1, the radio selection, is set: "0" selects Percent and "1" selects Flat, to
		// match the options order. Flat is used for new discounts and for records without a
		// percentage, and all other defaults stay null.
		final String[] defaults = new String[6];
		
		if (rn.equals("-1"))
			defaults[1] = "1";
		else if (existingRecord[5].equals(""))
			defaults[1] = "1";
		else
			defaults[1] = "0";
		
		return defaults;
	}
	
	/**
	 * Disable the radio group if necessary and add the listeners to the fields and buttons on this screen.
	 */
	private void setupScreen() {
		final RadioGroup rg = (RadioGroup)mainView.findViewWithTag("discount_method");
		
		// See if there are any other untransmitted percentage discounts for this wo_id.  If yes, disable the radio buttons.
		final SQLiteDatabase db = TechAnywhereDroid.getDatabase(this);
		// Counts other open percentage discounts on the same work order, leaving out the record
		// being edited; if there are any, the method radios are disabled so this discount keeps
		// its current method.
		final String sql = "SELECT COUNT(*) FROM wo_discount_list WHERE [Work Order Id] = ? AND DiscountPercentage != '' AND RN != ? AND Transmitted = 'n' AND SignedOff = 'n'";
		final String[] queryValues = {workOrderId, rn};
		final Cursor cursor = db.rawQuery(sql, queryValues);
		
		if (cursor.moveToFirst())
			if (cursor.getInt(0) > 0)
				for (int i = 0; i < rg.getChildCount(); i++)
					rg.getChildAt(i).setEnabled(false);
		
		cursor.close();
		
		final EditText discountAmount = (EditText)mainView.findViewWithTag("discount_amount");
		// A decimal keyboard without a sign flag, so negative amounts cannot be typed.
		discountAmount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		
		discountAmount.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
				// Recalculates on every keystroke, so the adjusted subtotal always matches the
				// current text.
				calculateAdjustedTotal();
			}
			
			@Override
			public void afterTextChanged(final Editable s) {
			}
			
			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
			}
		});
		
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final RadioGroup radioGroup, final int checkedId) {
				calculateAdjustedTotal();
			}
		});
			
		final Button btnLeft = (Button)mainView.findViewWithTag("btnLeft");
		
		btnLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				if (hasClicked == false) {
					hasClicked = true;
					saveData();
				}
			}
		});
		
		// The listener is attached only when the spinner row was kept, that is, when static
		// discounts exist.
		if (rowNonTransmittedTypes[4] == AddEditAdapter.spinner) {
			final Spinner commonDiscounts = (Spinner)mainView.findViewWithTag("common_discount");
			commonDiscounts.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// A Spinner reports its initial selection once; skipping that first call keeps
					// the existing description.
					if (first)
						first = false;
					else {
						final String description = ((String)commonDiscounts.getSelectedItem()).trim();
						
						((EditText)mainView.findViewWithTag("description")).setText(description);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}
		
		// Delete is wired only for existing records; in add mode there is no row to remove.
		if (!rn.equals("-1")) {
			final Button btnRight = (Button)mainView.findViewWithTag("btnRight");
	
			btnRight.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					if (hasClicked == false) {
						hasClicked = true;
	
						// Creates an AlertDialog.Builder to present the delete/no choice to the user.
						final AlertDialog alertDialog = new AlertDialog.Builder(discountEditActivity).setTitle("Please Confirm").setIconAttribute(android.R.attr.alertDialogIcon).setMessage("Are you sure that you want to delete this discount?").setPositiveButton("YES", 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								// The record is deleted and the screen finishes without setting a
								// result code.
								deleteRecord(discountEditActivity, rn);
								finish();   
							}
						}).setNegativeButton("NO", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								hasClicked = false;
							}
						}).show();
	
						// Any dismissal of the dialog, including the back key, re-enables the
						// buttons.
						alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(final DialogInterface dialog) {
								hasClicked = false;
							}        
						});
					}
				}
			});
		}
	}
	
	/**
	 * Calculate the adjusted total for this discount.
	 */
	private void calculateAdjustedTotal() {
		final TextView discountAmountTextView = (TextView)mainView.findViewWithTag("discount_amount_tv");
		final TextView adTotal = (TextView)mainView.findViewWithTag("adjusted_total");
		String discount = ((EditText)mainView.findViewWithTag("discount_amount")).getText().toString();
		final RadioButton rb = (RadioButton)mainView.findViewWithTag("discount_method_0");
		boolean methodFlat = true;
		
		// Empty text or a lone "." counts as 0 so that the BigDecimal parse below does not fail
		// while the user is still typing.
		if (discount.trim().equals("") || discount.trim().equals("."))
			discount = "0";
		
		discountAmountTextView.setText("Discount Amount");
		
		// 0 = percent, 1 = flat
		if (rb.isChecked()) {
			// Radio index 0 is Percent, so a checked first button switches both the label and the
			// arithmetic.
			methodFlat = false;
			discountAmountTextView.setText("Discount Percent");
		}
		
		final BigDecimal ONEHUNDRED = new BigDecimal("100");
		// total holds a plain decimal string with no "$", as set from the extras or from the
		// stored TotalBefore.
		BigDecimal finalTotal = new BigDecimal(total);
		
		if (methodFlat) {
			final BigDecimal discountFlat = new BigDecimal(discount);
			finalTotal = finalTotal.subtract(discountFlat);
		} else {
			final BigDecimal discountPercent = new BigDecimal(discount);
			// Percent example: total 200 and 15 gives 15/100 = 0.15, times 200 is 30, so the
			// result is 170.00; dividing by 100 always ends, so the exact divide cannot throw.
			finalTotal = finalTotal.subtract(discountPercent.divide(ONEHUNDRED).multiply(finalTotal));
		}
		
		// Rounded half up to cents; flat example: 200 minus 12.5 gives 187.50.
		finalTotal = finalTotal.setScale(2, BigDecimal.ROUND_HALF_UP);
		adTotal.setText("$" + finalTotal.toString());
	}
	
	/**
	 * Save the data from the AddEditAdapter pane.
	 */
	private void saveData() {
		final ArrayList<String> errors = new ArrayList<>();
		String discountPercent = "";
		
		final String discount = ((EditText)mainView.findViewWithTag("discount_amount")).getText().toString();
		int decimalPositionHolder = 0;
		int decimalPositionLength = 0;
		
		if (discount.trim().equals("") || discount.trim().equals("."))
			errors.add("Please enter a discount amount.");
		
		if (discount.indexOf(".") > -1) {
			decimalPositionHolder = discount.indexOf(".");
			// Counts the digits after the first "."; for example "12.345" has 3, which adds the
			// two-decimal-place error.
			decimalPositionLength = discount.substring(decimalPositionHolder + 1).length();
			
			if (decimalPositionLength > 2)
				errors.add("The discount amount is limited to two decimal places.");
		}
		
		final String description = ((EditText)mainView.findViewWithTag("description")).getText().toString();
		// substring(1) drops the leading "$" that calculateAdjustedTotal or getData put on the
		// label.
		final String adjustedTotal = ((TextView)mainView.findViewWithTag("adjusted_total")).getText().toString().substring(1);
		
		final RadioButton rb = (RadioButton)mainView.findViewWithTag("discount_method_0");
		String discountAmount = discount;
		
		// 0 = percent, 1 = flat
		if (rb.isChecked()) {
			// In percent mode the typed value is stored as the percentage, and the money amount is
			// taken from the displayed total: 200 minus 170.00 gives 30.00.
			discountPercent = discount;

			final BigDecimal subtotal = new BigDecimal(total);
			final BigDecimal newAdjustedTotal = new BigDecimal(adjustedTotal);
			
			discountAmount = subtotal.subtract(newAdjustedTotal).toString();
		}
		
		// A lone decimal point counts as no amount
		final boolean hasAmount = !discountAmount.trim().equals("") && !discountAmount.trim().equals(".");
		
		// Both amount checks run only when there is a parseable amount; a percent discount is
		// checked through its derived money amount.
		if (hasAmount)
			if (new BigDecimal(discountAmount).compareTo(new BigDecimal(total)) > 0)
				errors.add("The discount amount may not be greater than the invoice subtotal.");

		if (description.trim().equals(""))
			errors.add("Please enter a description.");

		if (hasAmount)
			if (new BigDecimal(discountAmount).compareTo(new BigDecimal(0)) == 0)
				errors.add("The discount amount cannot be zero.");

		// All errors are gathered into one dialog, and its OK button allows another save attempt.
		if (errors.size() > 0) {
			new AlertDialog.Builder(this).setIconAttribute(android.R.attr.alertDialogIcon).setTitle("Error").setMessage(TechAnywhereDroid.prepareErrorMessage(errors)).setNeutralButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					hasClicked = false;
				}
			}).show();
		} else {
			if (rn.equals("-1")) {
				// Insert Mode
				final Calendar cal = Calendar.getInstance();
				// The new RN is the current time down to milliseconds, from a two-digit year
				// through seconds followed by milliseconds.
				final DateFormat rnFormat = new SimpleDateFormat("yyMMddHHmmssS");
				final String recordNumber = rnFormat.format(cal.getTime());
				
				final String[] queryValues = {workOrderId, total, TechAnywhereDroid.convertToTwoDecimalPlaces(discountAmount), adjustedTotal, description, discountPercent, recordNumber};
				final SQLiteDatabase db = TechAnywhereDroid.getDatabase(this);
				// New rows start untransmitted and not signed off, with Taxable set to "0".
				db.execSQL("INSERT INTO wo_discount_list ([Work Order Id], TotalBefore, Discount, TotalAfter, Description, DiscountPercentage, Transmitted, RN, SignedOff, Taxable) VALUES (?, ?, ?, ?, ?, ?, 'n', ?, 'n', '0')", queryValues);
			} else {
				// Edit mode
				final String[] queryValues = {TechAnywhereDroid.convertToTwoDecimalPlaces(discountAmount), adjustedTotal, description, discountPercent, rn};
				final SQLiteDatabase db = TechAnywhereDroid.getDatabase(this);
				// An edit changes only the amount, total after, description and percentage;
				// TotalBefore keeps its stored value.
				db.execSQL("UPDATE wo_discount_list SET Discount = ?, TotalAfter = ?, Description = ?, DiscountPercentage = ? WHERE RN = ?", queryValues);
			}
			
			// Payment.REFRESH tells the caller that the discount rows have changed.
			setResult(Payment.REFRESH);
			finish();
		}
	}
	
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("TechId", TechAnywhereDroid.TechnicianId);
		outState.putString("configs", TechAnywhereDroid.configs.toString());
	}

	@Override
	public void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Puts back the static technician id and configs saved in onSaveInstanceState before the
		// activity continues.
		TechAnywhereDroid.TechnicianId = savedInstanceState.getString("TechId");
		TechAnywhereDroid.restoreConfigsFromString(savedInstanceState.getString("configs"));
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.homemenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == R.id.aedhome) {
			// The home result is returned so that the calling screen can finish too.
			setResult(TechAnywhereDroid.homeResult);
			finish();

			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Recalculate the discount with the given RN in the wo_discount_list table against a new
	 * "Total Before" value, and update the record, or delete it when the discount no longer
	 * reduces the subtotal. Signed-off discounts are not changed.
	 * 
	 * @param db
	 * @param newTotalBefore
	 * @param rn
	 * @param taxRate
	 * 
	 * @return the subtotal adjusted for the discount
	 */
	public static BigDecimal setTotalBeforeForRN(final SQLiteDatabase db, final String newTotalBefore, final String rn, final BigDecimal taxRate) {
		final String[] queryValues = {rn};
		final Cursor cursor = db.rawQuery("SELECT * FROM wo_discount_list WHERE RN = ?", queryValues);
		final BigDecimal ONEHUNDRED = new BigDecimal(100);

		// Without a matching row, newTotalBefore is returned unchanged and nothing is written.
		BigDecimal subtotalAfterDiscount = new BigDecimal(newTotalBefore);

		if (cursor.moveToFirst()) {
			final BigDecimal subtotal = new BigDecimal(newTotalBefore);
			final String signedOff = cursor.getString(8).trim();

			if (signedOff.equals("y")) {
				// A signed-off row keeps its stored flat amount, which is subtracted from the new
				// subtotal, and the row is never written.
				final BigDecimal discount = new BigDecimal(cursor.getString(2)).setScale(2, BigDecimal.ROUND_HALF_UP);
				subtotalAfterDiscount = subtotal.subtract(discount).setScale(2, BigDecimal.ROUND_HALF_UP);
			} else {
				final String discountPercent = cursor.getString(5);
				BigDecimal discount;

				// If it's a flat discount
				if (discountPercent.equals("")) {
					discount = new BigDecimal(cursor.getString(2)).setScale(2, BigDecimal.ROUND_HALF_UP);
					subtotalAfterDiscount = subtotal.subtract(discount).setScale(2, BigDecimal.ROUND_HALF_UP);
				} else {
					// It's a percentage discount
					final BigDecimal discountRate = new BigDecimal(discountPercent);
					final BigDecimal discountPercentage = discountRate.divide(ONEHUNDRED);
					// Percent example: newTotalBefore 80 and 10 percent gives a discount of 8.00
					// and a result of 72.00.
					discount = subtotal.multiply(discountPercentage).setScale(2, BigDecimal.ROUND_HALF_UP);
					subtotalAfterDiscount = subtotal.subtract(discount).setScale(2, BigDecimal.ROUND_HALF_UP);
				}

				// The taxable value is the discount times taxRate; with 8.00 and a rate of 0.07 it
				// is 0.56.
				final BigDecimal taxableAmount = discount.multiply(taxRate).setScale(2, BigDecimal.ROUND_HALF_UP);

				// The discount no longer reduces the subtotal, so delete it
				if (new BigDecimal(newTotalBefore).compareTo(subtotalAfterDiscount) == 0)
					db.execSQL("DELETE FROM wo_discount_list WHERE RN = ?", queryValues);
				else {
					// compareTo ignores scale, so 100 and 100.00 are equal; a discount that rounds
					// to 0.00, such as 1 percent of 0.40, takes the delete branch above, and any
					// other discount is updated with the new totals.
					final String[] updateValues = {newTotalBefore, discount.toString(), subtotalAfterDiscount.toString(), taxableAmount.toString(), rn};
					db.execSQL("UPDATE wo_discount_list SET TotalBefore = ?, Discount = ?, TotalAfter = ?, Taxable = ? WHERE RN = ?", updateValues);
				}
			}
		}

		cursor.close();
		return subtotalAfterDiscount;
	}
	
	/**
	 * Set the discount amount for a quote.
	 * 
	 * @param db
	 * @param rn
	 * @param total
	 * @param taxRate
	 * @param forceSignedOffTrueForPercentage
	 * 
	 * @return an array of 2 BigDecimals -- the subtotal adjusted for any discount, and the amount of the discount
	 */
	public static BigDecimal[] setDiscountForQuote(final SQLiteDatabase db, final String rn, final BigDecimal total, final BigDecimal taxRate, final boolean forceSignedOffTrueForPercentage) {
		final String[] queryValues = {rn};
		// This table uses different column positions from wo_discount_list: column 1 is the flat
		// amount, column 2 is the percentage, and column 2 is also the fixed amount once the row
		// is signed off.
		final Cursor cursor = db.rawQuery("SELECT * FROM wo_quote_discount_list WHERE RN = ?", queryValues);
		final BigDecimal ONEHUNDRED = new BigDecimal(100);
		BigDecimal subtotal = total;
		BigDecimal discount = new BigDecimal(0);

		if (cursor.moveToFirst()) {
			// With the flag set, only a row whose column 7 is "y" is applied; otherwise the total
			// is returned with a zero discount.
			if (!forceSignedOffTrueForPercentage || cursor.getString(7).trim().equals("y")) {
				final String signedOff = cursor.getString(8).trim();

				if (signedOff.equals("y")) {
					// A signed-off row takes column 2 as a fixed amount and is not rewritten.
					discount = new BigDecimal(cursor.getString(2)).setScale(2, BigDecimal.ROUND_HALF_UP);
					subtotal = total.subtract(discount).setScale(2, BigDecimal.ROUND_HALF_UP);
				} else {
					final String discountPercent = cursor.getString(2);

					// If it's a flat discount
					if (discountPercent.equals("")) {
						discount = new BigDecimal(cursor.getString(1)).setScale(2, BigDecimal.ROUND_HALF_UP);
						subtotal = total.subtract(discount).setScale(2, BigDecimal.ROUND_HALF_UP);
					} else {
						// It's a percentage discount
						final BigDecimal discountRate = new BigDecimal(discountPercent);
						final BigDecimal discountPercentage = discountRate.divide(ONEHUNDRED);
						discount = total.multiply(discountPercentage).setScale(2, BigDecimal.ROUND_HALF_UP);
						subtotal = total.subtract(discount).setScale(2, BigDecimal.ROUND_HALF_UP);
					}

					final BigDecimal taxableAmount = discount.multiply(taxRate).setScale(2, BigDecimal.ROUND_HALF_UP);
					// Only Discount and Taxable are written back; unlike setTotalBeforeForRN, a
					// zero discount does not delete the row.
					db.execSQL("UPDATE wo_quote_discount_list SET Discount = ?, Taxable = ? WHERE RN = ?", new String[] { discount.toString(), taxableAmount.toString(), rn });
				}
			}
		}

		cursor.close();
		// Index 0 is the adjusted subtotal and index 1 is the discount; with no matching row they
		// are the unchanged total and 0.
		return new BigDecimal[] { subtotal, discount };
	}

	/**
	 * Delete the record corresponding to the rn parameter from the wo_discount_list table.
	 * 
	 * @param context
	 * @param rn
	 */
	public static void deleteRecord(final Context context, final String rn) {
		// The row is removed by RN alone, whatever its transmitted or signed-off flags.
		final SQLiteDatabase db = TechAnywhereDroid.getDatabase(context);
		final String sql = "DELETE FROM wo_discount_list WHERE RN = ?";
		final String[] queryValues = {rn};
		db.execSQL(sql, queryValues);
	}
}
