/*
 * Lets the user add or edit a single discount on a quote, stored as a row of
 * wo_quote_discount_list. onCreate loads the row, or builds a blank one when the RN extra is "-1".
 * It packs values, labels, widget types and defaults into JSON objects keyed by the row ids and
 * hands them to AddEditAdapter to build the form. Every later widget lookup uses those same ids as
 * view tags. Changes to the amount, method or applied box rerun calculateAdjustedTotal, which
 * rewrites the total-after text, and saveData reads that text back. A save finishes with result 1
 * and a delete from this screen with result 7.
 */
package com.lorrilia.techanywhere;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrilia.adapters.AddEditAdapter;
import com.lorrilia.database.QuoteDiscountList;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class QuoteDiscountEdit extends BaseActivity
{
	/**
	 * Form built by AddEditAdapter; calculateAdjustedTotal and saveData both read widgets from it
	 * by tag, so it must be set before any listener fires.
	 */
	private View mainView;
	private CheckBox appliedCheckbox;
	
	/**
	 * Row ids serve both as JSON keys for the adapter and as view tags; the label uses the "_tv"
	 * suffix and the first radio button (percent) uses "_0".
	 */
	private final String ROW_ID_TOTAL_BEFORE = "total_before";
	private final String ROW_ID_DISCOUNT_METHOD = "method";
	private final String ROW_ID_DISCOUNT_AMOUNT = "amount";
	private final String ROW_ID_TOTAL_AFTER = "total_after";
	private final String ROW_ID_COMMON_DISCOUNTS = "common_discounts";
	private final String ROW_ID_DESCRIPTION = "description";
	
	/**
	 * Shared between the save button listener and the dialog callbacks in saveData.
	 */
	private boolean hasClicked = false;
	
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
		try
		{
	        super.onCreate(savedInstanceState);
	        
	        QuoteDiscountList qd = null;
	        // Starts as edit mode and is overwritten in both branches below once the RN is known.
	        int mode = AddEditAdapter.editMode;
	        SQLiteDatabase db = TechAnywhereDroid.getDatabase(QuoteDiscountEdit.this);
	        
	        Bundle bExtras = this.getIntent().getExtras();
	        double totalBefore		 = bExtras.getDouble("totalBefore");
	        String quoteRN			 = bExtras.getString("quote") ;
	        String qdRN				 = bExtras.getString("discountRN");
	        int position 			 = -1;
	        
	        // Scans the keys so position stays -1 when the caller sends no "position" extra.
	        for(String key : bExtras.keySet())
	        {
	        	if(key.equals("position")) 
	    		{
	    			position = bExtras.getInt("position"); 
	    			break;
	    		}
	        }
	        
		    if (qdRN.equals("-1"))
		    {
		    	setTitle(R.string.AddQuoteDiscount);
		    }
		    else setTitle(R.string.EditQuoteDiscount);

		    if (qdRN.equals("-1"))
		    {
	    		int ln = 0;
	    		// The next line number is one past the highest numeric LN already on this quote.
	    		Cursor cln = db.rawQuery("SELECT MAX(CAST(LN AS INTEGER)) FROM wo_quote_discount_list WHERE QuoteScopeRN = ?", new String[] {quoteRN});
	    		if (cln.moveToFirst()) ln = cln.getInt(0) + 1;
	    		cln.close();
		    	
	        	// A new discount starts not applied, with a flat discount of 0, no percentage (-1)
	        	// and RN "-1", which saveData later replaces.
	        	qd = new QuoteDiscountList
	        	(
	        		quoteRN, 
	        		0, 
	        		-1,
	        		"",
	        		false, 
	        		"-1",
	        		ln,
	        		true,
	        		false,
	        		0.0
	        	);
		    
	        	mode = AddEditAdapter.addMode;
		    }
		    else
		    {
		    	double discount = 0;
		    	double discountPercentage = -1;
				String description = "";
				boolean isVisible = true;
				boolean isVisibleNull = true;
				boolean applied = true;
				int ln = 0;
	        	
		    	// Reads columns by index, so this depends on the table's column order: 1 discount,
		    	// 2 percentage, 3 description, 4 applied, 6 LN, 7 and 8 visibility flags.
		    	Cursor c = db.rawQuery("SELECT * FROM wo_quote_discount_list WHERE RN = ?",new String[] {qdRN});
		    	
				if (c.moveToFirst())
				{
					discount = c.getDouble(1);
					// A blank percentage column means a flat discount, stored as -1.
					discountPercentage 	= (c
							.getString(2)
							.trim()
							.equals("") ? -1
							: c.getDouble(2));
					description 		= 	c.getString(3);
					// Flag columns hold "y" for true; any other text reads as false.
					applied 			= 	c.getString(4).trim().equals("y");
					ln 					= 	c.getInt(6);
					isVisible 			= 	c.getString(7).trim().equals("y");
					isVisibleNull 		= 	c.getString(8).trim().equals("y");
				}
				c.close();

	        	qd = new QuoteDiscountList
	           	(
	            	quoteRN,
	            	discount,
					discountPercentage,
					description,
					applied,
					qdRN,
					ln,
					isVisible,
					isVisibleNull,
					0.0
	        	);

		    	mode = AddEditAdapter.editMode;
		    }
		
			String[] s_keys = {ROW_ID_TOTAL_BEFORE,ROW_ID_DISCOUNT_METHOD,ROW_ID_DISCOUNT_AMOUNT,ROW_ID_TOTAL_AFTER, ROW_ID_COMMON_DISCOUNTS, ROW_ID_DESCRIPTION};
		    // The "$" prefix is stripped again inside getData before the total is parsed.
		    JSONObject jData = getData(db, qd, "$" + totalBefore);
		    JSONObject jDefaults = getDefaults(qd);
		    JSONObject jMax = new JSONObject();
		    // Per-row maximums passed to the adapter; description is given 40.
		    jMax.put(ROW_ID_DISCOUNT_AMOUNT,0);
		    jMax.put(ROW_ID_DESCRIPTION,40);
		    
		    JSONObject jLabels = new JSONObject();
		    jLabels.put(ROW_ID_TOTAL_BEFORE,getString(R.string.TotalBefore));
		    jLabels.put(ROW_ID_DISCOUNT_METHOD,getString(R.string.DiscountMethod));
		    jLabels.put(ROW_ID_DISCOUNT_AMOUNT,getString(R.string.DiscountAmount));
		    jLabels.put(ROW_ID_TOTAL_AFTER,getString(R.string.TotalAfter));
		    jLabels.put(ROW_ID_COMMON_DISCOUNTS,getString(R.string.CommonDiscounts));
		    jLabels.put(ROW_ID_DESCRIPTION,getString(R.string.Description));
		    
		    JSONObject jTypes = new JSONObject();
		    jTypes.put(ROW_ID_TOTAL_BEFORE,AddEditAdapter.text);
		    jTypes.put(ROW_ID_DISCOUNT_METHOD,AddEditAdapter.radio);
		    jTypes.put(ROW_ID_DISCOUNT_AMOUNT,AddEditAdapter.edit);
		    jTypes.put(ROW_ID_TOTAL_AFTER,AddEditAdapter.text);
		    jTypes.put(ROW_ID_COMMON_DISCOUNTS,AddEditAdapter.spinner);
		    jTypes.put(ROW_ID_DESCRIPTION,AddEditAdapter.edit);
		    
		    // Built here rather than by the adapter so its state can drive calculateAdjustedTotal;
		    // it starts from the stored applied flag.
		    appliedCheckbox = new CheckBox(this);
		    appliedCheckbox.setGravity(Gravity.CENTER_VERTICAL);
		    appliedCheckbox.setTextColor(TechAnywhereDroid.getTopBarTextColor(QuoteDiscountEdit.this));
		    appliedCheckbox.setText(R.string.Applied);
		    appliedCheckbox.setPadding(0, 0, (int)TechAnywhereDroid.dipToPixels(this, 10), 0);
		    appliedCheckbox.setChecked(qd.getApplied());
		    appliedCheckbox.setOnCheckedChangeListener
		    (
		    	new CompoundButton.OnCheckedChangeListener()
		    	{
					public void onCheckedChanged(CompoundButton arg0, boolean isChecked)
					{
						calculateAdjustedTotal();
					}
		    	}
		    );
		    
		    AddEditAdapter adapter = new AddEditAdapter(jLabels, s_keys, jTypes, jData, jDefaults, mode, jMax, true, appliedCheckbox, true, true);

		    mainView = adapter.buildView(QuoteDiscountEdit.this);
		    
		    setContentView(mainView);
		    
		    //Only allow one quote discount by percentage
			//so disable discount method option if any exist
			RadioGroup group = (RadioGroup) mainView.findViewWithTag(ROW_ID_DISCOUNT_METHOD);
			
			// Counts other discounts on the same quote that have a percentage; excluding this RN
			// lets the edited discount keep its own method choice.
			Cursor c = db.rawQuery("SELECT COUNT(*) FROM wo_quote_discount_list WHERE QuoteScopeRN = ? AND DiscountPercentage != '' AND RN != ?", new String[] {quoteRN, qdRN});
			
			if(c.moveToFirst() && c.getInt(0) > 0)
			{
				for(int x = 0; x < group.getChildCount(); x++)
				{
					group.getChildAt(x).setEnabled(false);
				}
			}
			
			c.close();
			
			final EditText etDescription = (EditText)mainView.findViewWithTag(ROW_ID_DESCRIPTION);
			final Spinner spDescription = (Spinner)mainView.findViewWithTag(ROW_ID_COMMON_DISCOUNTS);
			
			spDescription.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				// The first selection callback is skipped so the initial spinner selection doesn't
				// overwrite a loaded description; later picks copy the chosen text into the
				// description field.
				private boolean first = true;

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id)
				{
			        if(first)
			        {
			            first = false;
			        }
			        else
			        {
			        	etDescription.setText((String)spDescription.getSelectedItem());
			        }
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent)
				{
				}
			});
			
			group.setOnCheckedChangeListener
			(
				new RadioGroup.OnCheckedChangeListener()
				{
					
					public void onCheckedChanged(RadioGroup group, int checkedId)
					{
						calculateAdjustedTotal();
					}
					
				}
			);
			
			EditText etAmount = (EditText)mainView.findViewWithTag(ROW_ID_DISCOUNT_AMOUNT);
			
			// Restricts the keyboard to digits and a decimal point; an empty field or a lone "."
			// is still possible and is handled in calculateAdjustedTotal and saveData.
			etAmount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			
			etAmount.addTextChangedListener
			(
				new TextWatcher()
				{
					
					// Recomputes on every keystroke so the total-after text, which saveData
					// validates, always matches the typed amount.
					public void onTextChanged(CharSequence s, int start, int before, int count)
					{
						calculateAdjustedTotal();
					}
					
					public void beforeTextChanged(CharSequence s, int start, int count, int after){}
					
					public void afterTextChanged(Editable s){}
				}
			);
			
			// Final copy so the click listener can capture it; saveData fills in and persists this
			// same object.
			final QuoteDiscountList quoteDiscount = qd;
			
			Button btnLeft = (Button)mainView.findViewWithTag("btnLeft");
			btnLeft.setOnClickListener
			(
				new View.OnClickListener()
				{ 
					public void onClick(View v)
					{
				        // Guards against a double tap saving twice. The flag is cleared only when
				        // the validation error dialog is dismissed or a save fails.
				        if(hasClicked == false)
				        {
				            hasClicked = true;
				        }
				        else
				        {
				            return;
				        }
						
						saveData(quoteDiscount);
					}
				}
			);
			
			// Delete is wired only for an existing discount, since a new one has no row yet.
			if (!qdRN.equals("-1"))
			{
				final String rn = qdRN;
				Button btnRight = (Button)mainView.findViewWithTag("btnRight");
				btnRight.setOnClickListener
				(
					new View.OnClickListener()
					{ 
						public void onClick(View v)
						{
							deleteQuoteDiscount(QuoteDiscountEdit.this, rn, null);
						}
					}
				);
			}
			
            // A caller passing position 0 gets no delete button.
            if(position == 0) mainView.findViewWithTag("btnRight").setVisibility(View.GONE);
		}
		catch (Exception e)
		{
			// Any failure while loading or building the form shows an error toast and closes the
			// screen.
			e.printStackTrace();
			Toast.makeText(QuoteDiscountEdit.this, R.string.Error, Toast.LENGTH_SHORT).show();
			finish();
		}
    }
	
	@Override
	public void onSaveInstanceState(Bundle state)
	{
        super.onSaveInstanceState(state);  
        // Keeps the technician id and configs, held in TechAnywhereDroid statics, in the bundle so
        // onRestoreInstanceState can put them back after recreation.
        state.putString("TechId", TechAnywhereDroid.TechnicianId);  
        state.putString("configs", TechAnywhereDroid.configs.toString());
	}
    
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		TechAnywhereDroid.TechnicianId = savedInstanceState.getString("TechId");
		TechAnywhereDroid.restoreConfigsFromString(savedInstanceState.getString("configs"));
	}
	
	/**
	 * Static so other screens can reuse it: after confirmation it deletes the row, then closes
	 * this editor with result 7 or refreshes QuoteMain's totals for the given view; a failed
	 * delete shows an error dialog instead.
	 */
	public static void deleteQuoteDiscount(final Activity a, final String rn, final View view)
	{
		new AlertDialog.Builder(a)
		.setIconAttribute(android.R.attr.alertDialogIcon)
		.setTitle(R.string.Error)
		.setMessage(R.string.RemoveDiscountQuestion)
		.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				if(QuoteDiscountList.deleteDatabaseRecord(TechAnywhereDroid.getDatabase(a), rn))
				{
					Toast.makeText(a, "Discount deleted.", Toast.LENGTH_SHORT).show();
					// Compares exact classes, so the follow-up depends on which activity called
					// it.
					if(a.getClass() == QuoteDiscountEdit.class)
					{
						a.setResult(7);
						a.finish();
					}
					else if(a.getClass() == QuoteMain.class)
					{
						((QuoteMain)a).updateTotalViewScreen(view);
					}
				}
				else
				{
    				new AlertDialog.Builder(a)
        			.setIconAttribute(android.R.attr.alertDialogIcon)
        			.setTitle(R.string.Error)
        			.setMessage(R.string.DeletionFailed)
        			.setNeutralButton(R.string.OK, null)
        			.show();
				} 
			}
		})
		.setNegativeButton(R.string.NO, null)
		.setCancelable(false)
		.show();
	}
	
	/**
	 * Builds the field values: the total before rounded to cents, the method options (Percent
	 * first, then Flat), the stored amount or percentage, the total after, and the common discount
	 * list.
	 */
	private JSONObject getData(SQLiteDatabase db, QuoteDiscountList qd, String total) throws JSONException
	{
		 //read static discount list from database
	     String[] discounts = new String[] { "" };
	     
	     // The common discount list comes from a stored query row; with no row the spinner gets
	     // one empty entry.
	     Cursor c = db.rawQuery("SELECT rmteaccssqry_dtst_qry FROM rmteaccssqry WHERE rmteaccssqry_dtst_nme = ?", new String[] { "static_discount_list" });
	     
	     if (c.moveToFirst())
	     {
		     String dlist = c.getString(0);
		     // Strips brackets and quotes from a JSON-style array, then splits on commas, e.g.
		     // ["A","B"] becomes A,B and then the entries A and B.
		     dlist = dlist.replace("[", "");
		     dlist = dlist.replace("]", "");
		     dlist = dlist.replace("\"", "");
		     
		     discounts = dlist.split(",");
	     }
	     c.close();
	     
	     String percent = qd.getDiscountPercentageString();
	     String amount = qd.getDiscount() != -1 ? "" + qd.getDiscount() : "";
	     
	     // Drops the leading "$" added by onCreate before parsing.
	     BigDecimal bdTotal = new BigDecimal(total.substring(1));
	     
	     // Rounds half up to two places, e.g. 123.456 becomes "$123.46".
	     total = "$" + bdTotal.setScale(2, BigDecimal.ROUND_HALF_UP).toString();
	     String totalAfter = total;
	     
	     //adjust total if applied
	     if(qd.getApplied())
	     {
	    	 // Subtracts the stored discount amount, e.g. $123.46 minus 10.0 gives "$113.46".
	    	 totalAfter = "$" + new BigDecimal(total.substring(1)).subtract(new BigDecimal(amount)).setScale(2, BigDecimal.ROUND_HALF_UP).toString();
	     }
	     
	     JSONObject jData = new JSONObject();
		 jData.put(ROW_ID_TOTAL_BEFORE, total);
		 jData.put(ROW_ID_DISCOUNT_METHOD, new String[] {getString(R.string.Percent),getString(R.string.Flat)});
		 // The amount field shows the percentage when one is stored, otherwise the flat amount.
		 jData.put(ROW_ID_DISCOUNT_AMOUNT, percent.trim().equals("") ? amount : percent);
		 jData.put(ROW_ID_TOTAL_AFTER, totalAfter);
		 jData.put(ROW_ID_COMMON_DISCOUNTS,discounts);
		 jData.put(ROW_ID_DESCRIPTION,qd.getDescription());
		 
		 return jData;
	}
	
	/**
	 * Selects the method radio button matching how the discount is stored; option "0" is Percent
	 * and "1" is Flat, matching the order in getData.
	 */
	private JSONObject getDefaults(QuoteDiscountList qd) throws JSONException
	{
		JSONObject jDefaults = new JSONObject();
	    jDefaults.put(ROW_ID_COMMON_DISCOUNTS,"");
	    if(qd.getDiscountPercentage() == -1) jDefaults.put(ROW_ID_DISCOUNT_METHOD, "1"); //default to flat if not a percentage discount
	    else jDefaults.put(ROW_ID_DISCOUNT_METHOD, "0"); //otherwise default to percent
	    
	    return jDefaults;
	}
	
	/***
	 * Gets the discount amount and discount method and reduces the total
	 * before by that amount to get the total after
	 ***/
	private void calculateAdjustedTotal()
	{
		EditText etAmount = (EditText)mainView.findViewWithTag(ROW_ID_DISCOUNT_AMOUNT);
		
		// The amount label is switched between amount and percent wording to match the selected
		// method.
		TextView tvLabel = (TextView)mainView.findViewWithTag(ROW_ID_DISCOUNT_AMOUNT + "_tv");
		TextView tvTotalBefore = (TextView)mainView.findViewWithTag(ROW_ID_TOTAL_BEFORE);
		TextView tvTotalAfter = (TextView)mainView.findViewWithTag(ROW_ID_TOTAL_AFTER);
		
		RadioButton rbPercent = (RadioButton)mainView.findViewWithTag(ROW_ID_DISCOUNT_METHOD + "_0");
		
		BigDecimal adjustedTotal;

		//If they apply this discount adjust the total before
		if(appliedCheckbox.isChecked())
		{
			// Drops the "$" prefix from the displayed total before parsing.
			String total = tvTotalBefore.getText().toString().substring(1).trim();
			String discount = etAmount.getText().toString().trim();
			
			// An empty field or a lone "." counts as zero so BigDecimal parsing doesn't fail while
			// the user is typing.
			if(discount.equals("") || discount.equals(".")) discount = "0";
			
			boolean isFlat = !rbPercent.isChecked();
			
			BigDecimal bdTotal = new BigDecimal(total);
			
			//If flat discount
			if(isFlat)
			{
				tvLabel.setText(R.string.DiscountAmount);
				// E.g. a total of 200 with 25.5 flat gives 174.50 after rounding.
				adjustedTotal = bdTotal.subtract(new BigDecimal(discount));
			}
			else //percentage discount
			{
				BigDecimal bdPercent = new BigDecimal(100);
				
				tvLabel.setText(R.string.DiscountPercent);
				// Percent of the total is subtracted, e.g. 15 on 200: 15/100 = 0.15, times 200 =
				// 30, so 170.00.
				adjustedTotal = bdTotal.subtract(new BigDecimal(discount).divide(bdPercent).multiply(bdTotal));
			}
			
			adjustedTotal = adjustedTotal.setScale(2, BigDecimal.ROUND_HALF_UP);
			tvTotalAfter.setText("$" + adjustedTotal.toString());
		}
		else
		{
			// When not applied, the total after simply mirrors the total before.
			tvTotalAfter.setText(tvTotalBefore.getText());
		}
	}
	
	/**
	 * Validates the form, then copies it into qd and inserts or updates the row; hasClicked is
	 * reset on every path that leaves the screen open.
	 */
	private void saveData(QuoteDiscountList qd)
	{
		ArrayList<String> errors = new ArrayList<String>();

        String amount = ((EditText)mainView.findViewWithTag(ROW_ID_DISCOUNT_AMOUNT)).getText().toString().trim();
        // Uses the total-after text already computed by calculateAdjustedTotal, minus its "$".
        String totalAfter = ((TextView)mainView.findViewWithTag(ROW_ID_TOTAL_AFTER)).getText().toString().trim().substring(1);
        String description = ((EditText)mainView.findViewWithTag(ROW_ID_DESCRIPTION)).getText().toString().trim();
        
        //Verify amount is entered
    	if(amount.equals("") || amount.equals("."))
    	{
    		errors.add(getString(R.string.PleaseEnterDiscountAmount));
    	}
    	else if(amount.indexOf(".") > -1 && amount.substring(amount.indexOf(".") + 1).length() > 2)
    	{
    		errors.add(getString(R.string.DiscountAmountLimitedToTwoDecimalPlaces));
    	}
    	
    	//Don't allow discount to make total less than 0
    	if(new BigDecimal(totalAfter).compareTo(new BigDecimal(0)) < 0)
    	{
    		errors.add(getString(R.string.DiscountAmountMayNotBeGreaterThanQuoteTotal));
    	}
        	
        //Verify description is entered
    	if(description.equals(""))
    	{
    		errors.add(getString(R.string.PleaseEnterDescription));
    	}
    	
    	if(errors.size() > 0)
    	{
    		new AlertDialog.Builder(QuoteDiscountEdit.this)
            .setIconAttribute(android.R.attr.alertDialogIcon)
            .setTitle(R.string.Error)
            .setMessage(TechAnywhereDroid.prepareErrorMessage(errors))
            .setNeutralButton(R.string.OK,new DialogInterface.OnClickListener() { 
                public void onClick(DialogInterface dialog, int whichButton) {
                	hasClicked = false;
                }
            })
            .setCancelable(false)
            .show();	
    	}
    	else
    	{
    		String totalBefore = ((TextView)mainView.findViewWithTag(ROW_ID_TOTAL_BEFORE)).getText().toString().trim().substring(1);
    		
    		String discountPercent = "";
    		
    		//if percentage discount set correct value in the database
    		if(((RadioButton)mainView.findViewWithTag(ROW_ID_DISCOUNT_METHOD + "_0")).isChecked())
    		{
	    		//discount = (beforeTotal - afterTotal)
	    		BigDecimal bdBeforeTotal = new BigDecimal(totalBefore);
	    		BigDecimal bdAfterTotal = new BigDecimal(totalAfter);
	    		
	    		discountPercent = bdBeforeTotal.subtract(bdAfterTotal).setScale(2, BigDecimal.ROUND_HALF_UP).toString();
    		}
    		else
    		{
    			// With flat selected, the typed value moves into discountPercent and amount is
    			// emptied, so the percentage below becomes -1.
    			discountPercent = amount;
    			amount = "";
    		}
    		
			qd.setApplied(appliedCheckbox.isChecked());
			qd.setDescription(description);
			// The values are stored as computed above: amount (the typed percent, or -1 when flat)
			// goes to the percentage and discountPercent (the currency value) goes to the
			// discount.
			qd.setDiscountPercentage(amount.equals("") ? -1 : Double.parseDouble(amount));
			qd.setDiscount(Double.parseDouble(discountPercent));
			
			boolean transactionSuccessful = false;
			
			//add record
			if (qd.getRN().equals("-1"))
			{
				Calendar cal = Calendar.getInstance(Locale.getDefault());
				// A new RN is built from the current time down to milliseconds.
				String rn = new SimpleDateFormat("yyMMddHHmmssS").format(cal.getTime());
				qd.setRN(rn);
				transactionSuccessful = qd.insertIntoDatabase(TechAnywhereDroid.getDatabase(QuoteDiscountEdit.this));
			}
			//update record
			else transactionSuccessful = qd.updateDatabaseRecord(TechAnywhereDroid.getDatabase(QuoteDiscountEdit.this));

			// Result 1 tells the caller the discount was saved.
			if(transactionSuccessful)
			{
				Toast.makeText(QuoteDiscountEdit.this, R.string.DiscountSaved, Toast.LENGTH_SHORT).show();
				setResult(1);
				finish();
			}
			else
			{
				// Re-enables the save button so the user can retry after a failed write.
				hasClicked = false;
				new AlertDialog.Builder(QuoteDiscountEdit.this)
				.setIconAttribute(android.R.attr.alertDialogIcon)
				.setTitle(R.string.Error)
				.setMessage(R.string.SaveFailed)
				.setNeutralButton(R.string.OK, null)
				.show();
			}
    	}
	}

}
