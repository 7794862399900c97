/*
 * Lets a technician add, edit, view or delete one flat-rate line on a work order quote option,
 * kept in local SQLite tables. onCreate reads the launch extras and, when editing needs a login,
 * waits for Login before setupFlatRate builds the form, either from the stored row (rn other than
 * "-1") or from defaults for a new line. Picking a flat rate, or saving a new or re-quantified
 * line, fetches the flat rate and its labor, material and other rows through dbxchangeRequests on
 * a worker thread into shared JSON arrays. saveFlatRateQuote then replaces any old line with the
 * new line, its child rows and its scope text. Child rows carry the line's RN as FlatRateRN, which
 * deleteFlatRateQuoteEntry and removeScope use to undo everything a line added.
 */
package com.lorrilia.techanywhere;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlatRateEditQuote extends BaseActivity{

	/**
	 * The row arrays are index-aligned: position 0 is the quantity field, 1 the flat rate button,
	 * 2 the description, 3 the price level spinner and 4 the taxable spinner. getData, getDefaults
	 * and the tag lookups all rely on this order.
	 */
	private final String[] rowDisplayFields = { "Quantity", "Flat Rate", "Description", "Price Level", "Taxable" };
	private final String[] rowIDs = { "qty", "flat_rate", "description", 
			"price_level", "taxable" };
	private final int[] rowAddTypes = { AddEditAdapter.edit, AddEditAdapter.button, AddEditAdapter.text, AddEditAdapter.spinner, AddEditAdapter.spinner };
	private final int[] rowEditTypes = { AddEditAdapter.edit, AddEditAdapter.button, AddEditAdapter.text, AddEditAdapter.spinner, AddEditAdapter.spinner };
	/**
	 * Used when the screen is opened read-only, so every row is shown as plain text.
	 */
	private final int[] rowNonEditableTypes = { AddEditAdapter.text, AddEditAdapter.text, AddEditAdapter.text, AddEditAdapter.text, AddEditAdapter.text };
	private final int [] characterLimits = {0,0,0,0,0};
	/**
	 * These fields are static and so are shared by every instance of the activity. onDestroy nulls
	 * them, which releases the view and activity and forces the next save to fetch the flat rate
	 * again.
	 */
	private static View mainView;
	private static FlatRateEditQuote context;
	/**
	 * Holds the fetched flat rate row. It stays null until a lookup or a save fetches it. A
	 * non-null value tells saveFlatRateQuote that a fresh flat rate is loaded and the line must be
	 * re-inserted rather than updated.
	 */
	private static JSONArray flat_rate;
	private JSONArray labor, material, misc;
	/**
	 * Holds the stored line's Quantity, FlatRateId, Description, PriceLevel and Taxable, in that
	 * order. It stays null for a new line or when no row matches rn.
	 */
	private String [] existingRecord;
	/**
	 * originalQty keeps the stored quantity, so a save can tell whether the quantity changed and
	 * the child rows must be rebuilt. An rn of "-1" marks a new line throughout the class.
	 */
	private String workOrderId, equipmentId, rn, dateScheduled, timeScheduled, quoteScopeRN, url, originalQty;
	private int index, quoteNumber;
	/**
	 * hasClicked blocks a second lookup or save while one is in progress; the error dialogs clear
	 * it. fromThread records that the save was reached from the loading thread's callback.
	 */
	private boolean editable, hasClicked = false, fromThread = false;
	private Bundle bundle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    url = TechAnywhereDroid.getDBXchangePath(this);
	    
		bundle = getIntent().getExtras();
		// The same bundle is reused later as the extras for FlatRateDocuments, so every launch
		// extra is passed on to that screen.
		quoteNumber = bundle.getInt("quoteNumber");
		editable = bundle.getBoolean("editable");

		// Only an editable screen needs a logged-in technician. The Login result comes back with
		// request code 1, and onActivityResult runs setupFlatRate or finishes depending on that
		// result.
		if (TechAnywhereDroid.TechnicianPassword == null && editable) {
			Intent login = new Intent(this, Login.class);
			startActivityForResult(login, 1);
		} else {
			setupFlatRate();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The technician id and configs live in static fields of TechAnywhereDroid. They are saved
		// here as strings so they survive process death and can be put back in
		// onRestoreInstanceState.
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
			// Returns homeResult so the caller can also close. onActivityResult here passes the
			// same code up when a child screen returns it.
			setResult(TechAnywhereDroid.homeResult);
			finish();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Clearing the statics stops them from holding the destroyed activity and its views. The
		// next instance therefore starts with no cached flat rate.
		context = null;
		mainView = null;
		flat_rate = null;	
	}
	
	private void setupFlatRate() {
		context = this;

		workOrderId = bundle.getString("wo_id");
		dateScheduled = bundle.getString("wo_date");
		timeScheduled = bundle.getString("wo_time");
		equipmentId = bundle.getString("equip_id");
		quoteScopeRN = bundle.getString("quote");
		rn = bundle.getString("rn");
		index = bundle.getInt("index");

		// The empty-list warning finishes the activity only when the user taps OK, so setup
		// continues to build the form underneath it.
		checkFlatRateList();
		
		// getExistingRecord must run before getData and getDefaults, because both read
		// existingRecord for an existing line.
		if(!rn.equals("-1"))
			getExistingRecord();
		ArrayList<Object> rowData = getData();
		String[] rowDefaults = getDefaults();

		LinearLayout lyt = new LinearLayout(this);
		// For an existing line this is the stored FlatRateId. For a new line it is the placeholder
		// text, but the documents button is hidden in that case.
		final String flatRateId = (String) rowData.get(1);
		
		
		final Button docButton = new Button(this);
		docButton.setTag("btnFlatRateDocuments");
		docButton.setGravity(Gravity.CENTER);
		docButton.setText("Documents for Flat Rate");
		docButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent clickintent = new Intent(context, FlatRateDocuments.class);
				// Writes the id into the shared launch bundle, so FlatRateDocuments receives the
				// flat rate id along with all of the original extras.
				bundle.putString("flat_rate_id", flatRateId);
				clickintent.putExtras(bundle);
				startActivityForResult(clickintent, 0);
			}
			
		});
		
		lyt.setPadding(0, 10, 0, 0);
		lyt.setGravity(Gravity.CENTER);
		lyt.addView(docButton);
		
		// Picks one of three forms: read-only text rows, add mode for a new line, or edit mode
		// with the delete button for an existing line.
		if(!editable)
			mainView = new AddEditAdapter(rowDisplayFields, rowIDs, rowNonEditableTypes,
				rowData, rowDefaults, AddEditAdapter.addMode, characterLimits, lyt).buildView(this);
		else if(rn.equals("-1"))
			mainView = new AddEditAdapter(rowDisplayFields, rowIDs, rowAddTypes,
					rowData, rowDefaults, AddEditAdapter.addMode, characterLimits, lyt).buildView(this);
		else
			mainView = new AddEditAdapter(rowDisplayFields, rowIDs, rowEditTypes,
				rowData, rowDefaults, AddEditAdapter.editMode, characterLimits, lyt).buildView(this);

		setContentView(mainView);

		// Listeners are only wired for an editable screen. A read-only screen hides the save
		// button instead.
		if(editable)
			setupScreen();
		else
			mainView.findViewWithTag("btnLeft").setVisibility(View.GONE);
		
		// A new line has no flat rate yet. onActivityResult shows the button once one is picked.
		if(rn.equals("-1")){
			docButton.setVisibility(View.GONE);
		}
		
		setTitle("Flat Rates for Quote Option " + quoteNumber);
	}
	
	private void checkFlatRateList(){
		Cursor dbCursor = TechAnywhereDroid.getDatabase(this).rawQuery(
				"SELECT count(*) FROM static_flat_rate_list", null);
		// count(*) comes back as text, so an empty table reads as "0". The dialog cannot be
		// dismissed except through OK, which closes the screen.
		if(dbCursor.moveToFirst()){
			if(dbCursor.getString(0).equals("0")){
				// The flat rate list hasn't been downloaded yet.
				new AlertDialog.Builder(this)
				.setIconAttribute(android.R.attr.alertDialogIcon)
				.setTitle("Warning")
				.setMessage("The flat rate list must be downloaded by performing a full sync with the Flat Rate checkbox checked from the toolbox.")
				.setNeutralButton("OK", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
					.setCancelable(false)
					.show();
			}
		}
		dbCursor.close();
	}
	
	private void getExistingRecord(){
		Cursor flatRateQuoteListCursor = TechAnywhereDroid.getDatabase(this)
				.rawQuery("SELECT Quantity, FlatRateId, Description, PriceLevel, Taxable FROM wo_quote_flat_rate_list WHERE RN = ?",
						new String[] { rn });
		
		if(flatRateQuoteListCursor.moveToFirst()){
			// The array is sized from the cursor's column count, so its indexes follow the SELECT
			// order. If no row matches rn, existingRecord stays null.
			existingRecord = new String[flatRateQuoteListCursor.getColumnCount()];
			
			for(int i=0; i<flatRateQuoteListCursor.getColumnCount(); i++){
				existingRecord[i] = flatRateQuoteListCursor.getString(i);
			}
		}
		flatRateQuoteListCursor.close();
	}

	private ArrayList<Object> getData() {
		ArrayList<Object> values = new ArrayList<Object>();

		// These labels are used as-is for a new line. For an existing line each one gets the
		// locally stored pre-tax price appended, e.g. "3" becomes "3 - $12.50".
		String[] PriceLevel = { "1", "2", "3", "4", "5", "6", "7",
				"8", "9" };
		String[] Taxable = { "Y", "N" };

		if(rn.equals("-1")){
			values.add(0, "");// Qty
			values.add(1, "Search Flat Rates"); // Flat Rate
			values.add(2, ""); // Description
			values.add(3, PriceLevel); // Price Level
			values.add(4, Taxable); // Taxable
		} else {
			originalQty = existingRecord[0];
			
			// Runs one query per price level 1 to 9, each bound to the stored flat rate id. The
			// first column of each result is the price for that level. When a level has no row,
			// its label stays as the bare number.
			for(int i=0; i<9; i++){
				Cursor flatRateListCursor = TechAnywhereDroid.getDatabase(this).rawQuery(Query.getFlatRatePretax(i + 1 + ""),
						new String[] { existingRecord[1] });
				if (flatRateListCursor.moveToFirst())
					PriceLevel[i] += " - $" + flatRateListCursor.getString(0);
				flatRateListCursor.close();
			}

			values.add(0, existingRecord[0]);// Qty
			values.add(1, existingRecord[1]); // Flat Rate
			values.add(2, existingRecord[2]); // Description
			values.add(3, PriceLevel); // Price Level
			values.add(4, Taxable); // Taxable
		}
		
		// Read-only mode shows the price level as text, so the spinner array is replaced by the
		// stored level string.
		if(!editable)
			values.set(3, existingRecord[3]);

		return values;
	}

	private String [] getDefaults() {
		String [] values = { "", "", "", "", "" };
		
		if(rn.equals("-1")){
			// The taxable default comes from the work order: 'N' when the work order itself is not
			// taxable, otherwise its tax group's TaxMaterial flag. If no row joins, the default
			// stays "".
			Cursor taxBaseCursor = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT CASE WHEN wo_list.Taxable = 'N' THEN 'N' ELSE TaxMaterial END FROM static_tax_group_list, wo_list WHERE static_tax_group_list.TaxGroupRn = wo_list.TaxGroupRn AND wo_list.[Work Order Id] = ?",
					new String[] { workOrderId });
			
			if(taxBaseCursor.moveToFirst()){
				values[4] = taxBaseCursor.getString(0);
			}
			taxBaseCursor.close();
			
			boolean flatrateLevelConfig;
			try {
				// If the config flag is missing or unreadable, the level is still derived from the
				// site.
				flatrateLevelConfig = TechAnywhereDroid.configs.getBoolean("configFlatRateLevelFromPriceLevel");
			} catch (Exception e) {
				e.printStackTrace();
				flatrateLevelConfig = true;
			}
			
			if (flatrateLevelConfig) {
				// getFlatRateLevelForSite returns a zero-based spinner position, as its direct use
				// with setSelection in onActivityResult shows. Adding 1 turns it into a level
				// number: position 2 gives "3".
				int flatRateLevelNumber = FlatRateEdit.getFlatRateLevelForSite(TechAnywhereDroid.getDatabase(this), workOrderId, dateScheduled, timeScheduled) + 1;
				values[3] = "" + flatRateLevelNumber;
			}
		} else {
			// For an existing line the stored level and taxable flag are the defaults.
			values[3] = existingRecord[3];
			values[4] = existingRecord[4];
			
			// The price is appended to the level so the default reads like the matching label
			// built in getData, e.g. "3 - $12.50".
			Cursor flatRateListCursor = TechAnywhereDroid.getDatabase(this).rawQuery(Query.getFlatRatePretax(values[3] + ""),
					new String[] { existingRecord[1] });
			if (flatRateListCursor.moveToFirst())
				values[3] += " - $" + flatRateListCursor.getString(0);
			flatRateListCursor.close();
		}

		return values;
	}

	private void setupScreen() {
		((EditText) mainView.findViewWithTag("qty")).setInputType(8194);
		((Button) mainView.findViewWithTag("flat_rate"))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						// Ignored while a save is in progress. The lookup result returns with
						// request code 2.
						if (!hasClicked) {
							Intent intent = new Intent(FlatRateEditQuote.this,
									FlatRateLookup.class);
							
							startActivityForResult(intent, 2);
						}
					}
				});

		((Button) mainView.findViewWithTag("btnLeft"))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						if(!hasClicked){
							// Set before saving so a second tap cannot start a second save or
							// fetch. It is reset only by the error dialogs.
							hasClicked = true;
							saveFlatRateQuote();
						}
					}
				});
		
		if (!rn.equals("-1"))
			((Button) mainView.findViewWithTag("btnRight"))
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							// Only an untransmitted line may be deleted. Deleting also removes its
							// labor, material and other rows and its scope text, then returns the
							// line's index to the caller.
							if(checkFlatRateQuoteLineForDeletion(FlatRateEditQuote.this, rn))
								new AlertDialog.Builder(FlatRateEditQuote.this)
								.setIconAttribute(
										android.R.attr.alertDialogIcon)
								.setTitle("Confirm")
								.setMessage(
										"Are you sure that you want to remove this flat rate quote line? All labor, " +
										"material, and miscellaneous associated will be deleted as well.")
								.setPositiveButton(
										"YES",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												deleteFlatRateQuoteEntry(FlatRateEditQuote.this, rn, workOrderId, equipmentId, quoteScopeRN);
												
												setResult(index);
												
												finish();
											}
										}).setNegativeButton("NO", null)
										.setCancelable(false).show();
							else
								new AlertDialog.Builder(FlatRateEditQuote.this)
								.setIconAttribute(
										android.R.attr.alertDialogIcon)
								.setTitle("Error")
								.setMessage(
										"This flat rate quote line cannot be deleted because the entry has " +
										"already been transmitted.")
								.setNeutralButton("OK", null)
										.setCancelable(false).show();
						}
					});
	}

	private void saveFlatRateQuote() {
		ArrayList<String> errorList = new ArrayList<String>();
		String qty = ((EditText) mainView.findViewWithTag("qty")).getText()
				.toString();
		// Checks collect every problem into one list so a single dialog can report them all. A
		// value such as "1.2345" fails the decimal check because "2345" after the point is longer
		// than three digits.
		if(qty.equals("")){
			errorList.add("A quantity must be supplied.");
		} else {
			try {
				if(Double.parseDouble(qty) >= 100000){
					errorList.add("The quantity must be less than 100,000.");
				}
			} catch (NumberFormatException e) {
				errorList.add("The quantity must be a number.");
			}
			if(qty.indexOf(".") > -1){
				if(qty.substring(qty.indexOf(".") + 1).length() > 3)
					errorList.add("The quantity is limited to three decimal places.");
			}
		}
		final String flatRateId = ((Button) mainView
				.findViewWithTag("flat_rate")).getText().toString();
		// The button keeps its placeholder text until a flat rate is picked; after a pick its text
		// is the flat rate id, which is read here.
		if(flatRateId.equals("Search Flat Rates")) errorList.add("A flat rate must be selected.");

		// Validation errors clear hasClicked only once OK is tapped, so the user can correct the
		// form and save again.
		if (errorList.size() > 0) {
			new AlertDialog.Builder(this)
					.setIconAttribute(android.R.attr.alertDialogIcon)
					.setTitle("Error")
					.setMessage(TechAnywhereDroid.prepareErrorMessage(errorList))
					.setNeutralButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									hasClicked = false;
								}
							}).setCancelable(false).show();
		} else {
			// Get values.
			String description = ((TextView) mainView
					.findViewWithTag("description")).getText().toString();
			Spinner pricelevelSpinner = (Spinner) mainView
					.findViewWithTag("price_level");
			// The stored level is the spinner position plus one, so position 0 saves as "1".
			String pricelevel = (pricelevelSpinner.getSelectedItemPosition() + 1) + "";
			String taxable = (String) ((Spinner) mainView
					.findViewWithTag("taxable")).getSelectedItem();

			// A new line, a freshly fetched flat rate, or a changed quantity all need the line and
			// its child rows rebuilt. Otherwise only the existing row is updated from locally
			// stored prices.
			if (rn.equals("-1") || flat_rate != null || !originalQty.equals(qty)) {
				// Retrieve the flat rate information first if it hasn't been loaded.
				if (flat_rate == null) {
					final ProgressDialog loadingdialog = ProgressDialog
							.show(FlatRateEditQuote.this, "Please Wait", "", true);
					
					// The fetch runs off the UI thread. On success, the UI-thread callback calls
					// saveFlatRateQuote again; flat_rate is then non-null, so that call takes the
					// insert branch.
					Thread flatRateLoadingThread = new Thread() {
						@Override
						public void run() {
							fromThread  = true;
							try {
								String data = dbxchangeRequests.retrieveFlatRateInformationForQuote(flatRateId, url);
								
								JSONObject json = new JSONObject(data);
								JSONObject json_with = json.getJSONObject("with");
								json = json_with.getJSONObject("run_queries");

								// The response nests four arrays under with.run_queries: the flat
								// rate row, and its labor, material and other rows.
								flat_rate = json.getJSONArray("retrieve_flat_rate");
								labor = json.getJSONArray("retrieve_flat_rate_labor");
								material = json.getJSONArray("retrieve_flat_rate_material");
								misc = json.getJSONArray("retrieve_flat_rate_other");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
								// Each failure shows an error dialog that clears hasClicked, then
								// returns. The finally block still closes the progress dialog on
								// every path.
								buildProcessErrorDialog();
								return;
							} catch (JSONException e) {
								e.printStackTrace();
								buildProcessErrorDialog();
								return;
							} catch (Exception e) {
								e.printStackTrace();
								buildProcessErrorDialog();
								return;
							} finally {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										loadingdialog.cancel();
									}
								});
							}

							FlatRateEditQuote.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									TextView description = ((TextView) mainView
											.findViewWithTag("description"));
									try {
										description.setText(flat_rate.getJSONArray(
												0).getString(1));
									
										// Set the values of the levels.
										ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
												context,
												android.R.layout.simple_spinner_item);
										spinnerArrayAdapter
												.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
										// Columns 5 to 13 of the flat rate row hold the nine
										// pre-tax prices, matching the order of the
										// static_flat_rate_list insert below.
										for (int i = 0; i < 9; i++) {
											spinnerArrayAdapter.add((i + 1)
													+ " - $"
													+ flat_rate.getJSONArray(
															0).getString(5 + i));
										}
										Spinner levelSpinner = (Spinner) mainView
												.findViewWithTag("price_level");
										// The selected position is read before the adapter is
										// replaced and restored afterwards, so the user's level
										// choice survives the new labels.
										int levelPosition = levelSpinner.getSelectedItemPosition();
										levelSpinner.setAdapter(spinnerArrayAdapter);
										levelSpinner.setSelection(levelPosition);
									} catch (JSONException e) {
										e.printStackTrace();
									}
									
									// The save runs here on the UI thread, after the levels are rebuilt.
									// fromThread is true, so the success toast is posted to the UI thread.
									saveFlatRateQuote();
								}
							});
						}
					};
					flatRateLoadingThread.start();
					// The save finishes later in the thread's UI callback, so nothing more is done
					// here.
					return;
				} else {
					// The old line, its child rows and its scope text are removed first. The
					// replacement is inserted under a new RN.
					if(!rn.equals("-1"))
						deleteFlatRateQuoteEntry(FlatRateEditQuote.this, rn, workOrderId, equipmentId, quoteScopeRN);
					
					String unitPrice, taxBase, price, scope = "";
					try {
						// The spinner position offsets into the row: position 2 reads column 7
						// (PreTaxPrice3) for the unit price and column 16 (TaxBase3) for the tax
						// base. BigDecimal keeps the product exact: 12.50 × 2.5 gives 31.250.
						unitPrice = flat_rate.getJSONArray(0).getString(5 + pricelevelSpinner.getSelectedItemPosition());
					
						taxBase = flat_rate.getJSONArray(0).getString(14 + pricelevelSpinner.getSelectedItemPosition());
						price = new BigDecimal(unitPrice).multiply(new BigDecimal(qty)).toString();
						scope = flat_rate.getJSONArray(0).getString(23);
					} catch (JSONException e) {
						e.printStackTrace();
						// A malformed flat rate row stops the save here. The old line has already
						// been deleted at this point, and the screen stays open.
						return;
					}

					// Add the record to the database.
					String timestamp = new SimpleDateFormat("yyMMddHHmmssS", Locale.getDefault()).format(Calendar.getInstance().getTime());
					
					int i;
					String[] woQuoteFlatRateValues = new String[13];
					woQuoteFlatRateValues[0] = workOrderId;
					woQuoteFlatRateValues[1] = equipmentId;
					woQuoteFlatRateValues[2] = flatRateId;
					woQuoteFlatRateValues[3] = qty;
					woQuoteFlatRateValues[4] = description;
					woQuoteFlatRateValues[5] = pricelevel;
					woQuoteFlatRateValues[6] = unitPrice;
					woQuoteFlatRateValues[7] = price;
					woQuoteFlatRateValues[8] = taxable;
					woQuoteFlatRateValues[9] = timestamp;
					woQuoteFlatRateValues[10] = taxBase;
					woQuoteFlatRateValues[11] = scope;
					woQuoteFlatRateValues[12] = quoteScopeRN;
	
					// Labor, material and other quantities are scaled by the line quantity. The
					// scope text is appended to the quote option before the line itself is
					// inserted.
					try{
						addLaborToQuote(timestamp, new BigDecimal(qty));
						addMaterialToQuote(timestamp, new BigDecimal(qty));
						addMiscToQuote(timestamp, new BigDecimal(qty));
						
						addScopeToQuote(scope);
						
						String[] sqlParameters = { flatRateId };
						// Replaces the local copy of this flat rate with the fetched row. Later
						// reads then see the fetched prices and scope: the level labels, the
						// update branch and removeScope.
						TechAnywhereDroid.getDatabase(this)
								.execSQL("DELETE FROM static_flat_rate_list WHERE [Flat Rate Id] = ?",
										sqlParameters);
						
						// Re-add the entry removed from before and store it again.
						JSONArray selectedFlatRate = flat_rate.getJSONArray(0);
						// The fetched row is copied column by column, so it must have exactly the
						// 25 values the insert binds.
						String[] staticFlatRateValues = new String[selectedFlatRate.length()];
						
						for(i=0; i<staticFlatRateValues.length; i++){
							staticFlatRateValues[i] = selectedFlatRate.getString(i);
						}
						
						TechAnywhereDroid.getDatabase(this)
						.execSQL("INSERT INTO static_flat_rate_list " +
								"([Flat Rate Id], Description, [Flat Rate Group], Manufacturer, [Estimated Hours], " +
								"PreTaxPrice1, PreTaxPrice2, PreTaxPrice3, PreTaxPrice4, PreTaxPrice5, PreTaxPrice6, PreTaxPrice7, PreTaxPrice8, PreTaxPrice9, " +
								"TaxBase1, TaxBase2, TaxBase3, TaxBase4, TaxBase5, TaxBase6, TaxBase7, TaxBase8, TaxBase9, " +
								"[Scope of Services], [Group Id]) " +
								"VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", staticFlatRateValues);
					
						TechAnywhereDroid.getDatabase(this)
								.execSQL("INSERT INTO wo_quote_flat_rate_list ([Work Order Id], EquipmentId, FlatRateId, Quantity, Description, PriceLevel, UnitPrice, Price, Taxable, RN, TaxBase, ScopeOfServices, QuoteScopeRN, Transmitted) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 'n')",
										woQuoteFlatRateValues);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} else {
				// Flat rate didn't change. Only change the existing information.
				
				Cursor flatRateListCursor = TechAnywhereDroid.getDatabase(this).rawQuery(Query.getFlatRatePretax(pricelevel),
						new String[] { flatRateId });
				
				// Defaults to "0" when the local list has no price or tax base for the level,
				// which makes the computed price 0.
				String unitPrice = "0", taxBase= "0";
				
				if (flatRateListCursor.moveToFirst())
					unitPrice = flatRateListCursor.getString(0);
				flatRateListCursor.close();
				
				flatRateListCursor = TechAnywhereDroid.getDatabase(this).rawQuery(Query.getFlatRateTaxBase(pricelevel),
						new String[] { flatRateId });
				if (flatRateListCursor.moveToFirst())
					taxBase = flatRateListCursor.getString(0);
				flatRateListCursor.close();
				
				
				String[] sqlParam = new String[9];
				sqlParam[0] = qty;
				sqlParam[1] = flatRateId;
				sqlParam[2] = description;
				sqlParam[3] = pricelevel;
				sqlParam[4] = unitPrice;
				// For example, a unit price "12.50" and quantity "2" give "25.00". The quantity
				// was validated above as a number.
				sqlParam[5] = new BigDecimal(unitPrice).multiply(new BigDecimal(qty)).toString();
				sqlParam[6] = taxBase;
				sqlParam[7] = taxable;
				sqlParam[8] = rn;
				
				TechAnywhereDroid.getDatabase(this)
					.execSQL("UPDATE wo_quote_flat_rate_list SET Quantity = ?, FlatRateId = ?, Description = ?, PriceLevel = ?, UnitPrice = ?, Price = ?, TaxBase = ?, Taxable = ? WHERE RN = ?",
							sqlParam);
			}
			
			// On the fetch path this method runs inside a Runnable already posted to the UI
			// thread, so the toast is posted again from there.
			if(fromThread){
				runOnUiThread(new Runnable(){
					@Override
					public void run(){
						Toast.makeText(context, "Saved successfullly.", Toast.LENGTH_SHORT).show();
					}
				});
			} else {
				Toast.makeText(this, "Saved successfullly.", Toast.LENGTH_SHORT).show();
			}
			
			// The result code is the index the caller passed in, so the caller can tell which line
			// was saved or deleted.
			setResult(index);
			finish();			
		}
	}

	private void addLaborToQuote(String timestamp, BigDecimal multiplier) throws JSONException{
		int i;
		// Row keys are this nanoTime value plus the loop index, so rows inserted by one call
		// differ by their index.
		long uniqueId = System.nanoTime();
	
		for(i=0; i<labor.length(); i++) {
			JSONArray laborArray = labor.getJSONArray(i);
			String [] directValues = new String[11];
			directValues[0] = workOrderId;
			directValues[1] = equipmentId;
			// Hours are scaled by the line quantity and rounded half up to two places: 0.333 hours
			// × 2 gives 0.67. Each child row is priced at 0 and marked not taxable, because the
			// line carries the price.
			directValues[2] = new BigDecimal(laborArray.getString(0)).multiply(multiplier).setScale(2, BigDecimal.ROUND_HALF_UP).toString();
			directValues[3] = laborArray.getString(1);
			directValues[4] = laborArray.getString(2);
			directValues[5] = uniqueId + i + ""; // RN
			directValues[6] = "0"; // Unit Price
			directValues[7] = "0"; // Price
			directValues[8] = "N"; // Taxable
			directValues[9] = timestamp; // FlatRateRN
			directValues[10] = quoteScopeRN; // QuoteScopeRN
			
			TechAnywhereDroid.getDatabase(this).execSQL(
					"INSERT INTO wo_quote_labor_list ([Work Order Id], EquipmentId, Hours, LaborTypeId, Description, Transmitted, RN, UnitPrice, Price, Taxable, FlatRateRN, QuoteScopeRN) VALUES (?,?,?,?,?,'n',?,?,?,?,?,?)",
						directValues);
		}
	}
	
	private void addMaterialToQuote(String timestamp, BigDecimal multiplier) throws JSONException{
		int i;
		long uniqueId = System.nanoTime();
		
		for(i=0; i<material.length(); i++) {
			JSONArray materialArray = material.getJSONArray(i);
			String [] directValues = new String[11];
			directValues[0] = workOrderId;
			directValues[1] = equipmentId;
			// Material quantities are rounded half up to three places, e.g. 0.3335 × 1 gives
			// 0.334.
			directValues[2] = new BigDecimal(materialArray.getString(0)).multiply(multiplier).setScale(3, BigDecimal.ROUND_HALF_UP).toString();
			directValues[3] = materialArray.getString(1);
			directValues[4] = materialArray.getString(2);
			directValues[5] = "0"; // Unit Price
			directValues[6] = "0"; // Price
			directValues[7] = "N"; // Taxable
			directValues[8] = quoteScopeRN; // QuoteScopeRN
			directValues[9] = timestamp; //FlatRateRN
			directValues[10] = uniqueId + i + ""; // RN
			
			TechAnywhereDroid.getDatabase(this).execSQL(
					"INSERT INTO wo_quote_material_list" +
	        		" ([Work Order Id], EquipmentId, Quantity," +
	        		" PartNumber, Description, UnitPrice," +
	        		" Price, Taxable, Transmitted," +
	        		" QuoteScopeRN, FlatRateRN, RN)" +
	                " VALUES" +
	        		" (?, ?, ?," +
	                " ?, ?, ?," +
	        		" ?, ?, 'n'," +
	                " ?, ?, ?)",
	                directValues);
		}
	}
	private void addMiscToQuote(String timestamp, BigDecimal multiplier) throws JSONException{
		int i;
		long uniqueId = System.nanoTime();
		
		for(i=0; i<misc.length(); i++) {
			JSONArray miscArray = misc.getJSONArray(i);
			String [] directValues = new String[12];
			directValues[0] = workOrderId;
			directValues[1] = equipmentId;
			directValues[2] = new BigDecimal(miscArray.getString(0)).multiply(multiplier).setScale(3, BigDecimal.ROUND_HALF_UP).toString();
			directValues[3] = miscArray.getString(1);
			directValues[4] = miscArray.getString(2);
			directValues[5] = "0"; // Unit Price
			directValues[6] = "0"; // Price
			directValues[7] = "N"; // Taxable
			directValues[8] = quoteScopeRN; // QuoteScopeRN
			directValues[9] = timestamp; //FlatRateRN
			directValues[10] = uniqueId + i + ""; // RN
			// The fourth element of each other row is bound as UnitCost, which only this table
			// receives.
			directValues[11] = miscArray.getString(3);
			
			TechAnywhereDroid.getDatabase(this).execSQL(
					"INSERT INTO wo_quote_other_list" +
	        		" ([Work Order Id], EquipmentId, Quantity," +
	        		" OtherRateId, Description, UnitPrice," +
	        		" Price, Taxable, Transmitted," +
	        		" QuoteScopeRN, FlatRateRN, RN, UnitCost)" +
	                " VALUES" +
	        		" (?, ?, ?," +
	                " ?, ?, ?," +
	        		" ?, ?, 'n'," +
	                " ?, ?, ?, ?)",
	                directValues);
		}
	}
	
	private void addScopeToQuote(String scope){
		Cursor scopeCursor = TechAnywhereDroid.getDatabase(this).rawQuery(
				"SELECT Scope, [Unit Down] FROM wo_quote_list WHERE QuoteScopeRN = ?",
				new String [] { quoteScopeRN });
		String toQuote = "";
		
		if(scopeCursor.moveToFirst()){
			toQuote = scopeCursor.getString(0);
		}
		
		// Appends the scope with a newline separator unless the quote option's scope is empty: ""
		// with "X" gives "X", and "A" with "X" gives "A\nX". removeScope strips it using the same
		// separators.
		if(toQuote.equals(""))
			toQuote = toQuote.concat(scope);
		else
			toQuote = toQuote.concat("\n" + scope);
		
		TechAnywhereDroid.getDatabase(this).execSQL(
				"UPDATE wo_quote_list SET Scope = ? WHERE QuoteScopeRN = ?",
				new String [] { toQuote, quoteScopeRN });
		
		scopeCursor.close();
	}
	
	/**
	 * Returns false only when the row exists and its Transmitted value is "y" in any case. A
	 * missing row counts as deletable.
	 */
	public static boolean checkFlatRateQuoteLineForDeletion(Context context, String rn){
		Cursor cursor = TechAnywhereDroid.getDatabase(context).rawQuery(
				"SELECT Transmitted FROM wo_quote_flat_rate_list WHERE RN = ?",
				new String [] { rn });
		
		if(cursor.moveToFirst() && cursor.getString(0).toLowerCase(Locale.getDefault()).equals("y")) {
			cursor.close();
			return false;
		}
		
		cursor.close();
		
		return true;
	}
	
	public static boolean deleteFlatRateQuoteEntry(Context context, 
			String rn, String workOrderId, 
			String equipmentId, String quoteScopeRN){
		String [] para = new String[] { rn };
		// removeScope must run before the line's row is deleted, because it reads the FlatRateId
		// from that row to find the scope text to strip.
		removeScope(TechAnywhereDroid.getDatabase(context), rn, workOrderId, equipmentId, quoteScopeRN);
		TechAnywhereDroid.getDatabase(context).execSQL("DELETE FROM wo_quote_flat_rate_list WHERE RN = ?", para);
		// Child rows are matched on FlatRateRN, which holds the RN of the line they were created
		// with.
		TechAnywhereDroid.getDatabase(context).execSQL("DELETE FROM wo_quote_labor_list WHERE FlatRateRN = ?", para);
		TechAnywhereDroid.getDatabase(context).execSQL("DELETE FROM wo_quote_material_list WHERE FlatRateRN = ?", para);
		TechAnywhereDroid.getDatabase(context).execSQL("DELETE FROM wo_quote_other_list WHERE FlatRateRN = ?", para);
		
		return true;
	}
	
	private static void removeScope(SQLiteDatabase db, String rn, String workOrderId, 
			String equipmentId, String quoteScopeRN){
		Cursor scopeCursor = db.rawQuery(
				"SELECT Scope, [Unit Down] FROM wo_quote_list WHERE QuoteScopeRN = ?",
				new String [] { quoteScopeRN });
		String toQuote = "", flatRateId = "", scopeService = "";
		
		if(scopeCursor.moveToFirst()){
			toQuote = scopeCursor.getString(0);
		}
		
		Cursor flatRateIdCursor = db.rawQuery(
				"SELECT FlatRateId FROM wo_quote_flat_rate_list WHERE RN = ?",
				new String [] { rn });
		
		if(flatRateIdCursor.moveToFirst()){
			flatRateId = flatRateIdCursor.getString(0);
		}
		
		// The scope text is looked up in the local flat rate list, which the save refreshed from
		// the fetched row. If nothing matches, the text stays "" and the scope is left effectively
		// unchanged.
		Cursor scopeOfServicesCursor = db.rawQuery("SELECT [Scope of Services] FROM static_flat_rate_list WHERE [Flat Rate Id] = ?",
				new String [] { flatRateId});
		
		if(scopeOfServicesCursor.moveToFirst()){
			scopeService = scopeOfServicesCursor.getString(0);
		}
		
		// replaceFirst treats its first argument as a regular expression. Both strings are
		// therefore converted to marker text before matching, and converted back afterwards.
		String cleanScopeServices = removeEscapeCharacters(scopeService);
		
		// Remove the flat rate's scope together with a neighbouring newline, or on its own if there is none.
		
		String cleanToQuote = removeEscapeCharacters(toQuote);
		// Each attempt compares against the unchanged string to see whether the previous pattern
		// matched. For example, scope "A\nB" with flat rate scope "B" becomes "A" on the first
		// attempt.
		toQuote = cleanToQuote.replaceFirst("\n" + cleanScopeServices, "");
		if(toQuote.equals(cleanToQuote))
			toQuote = cleanToQuote.replaceFirst(cleanScopeServices + "\n", "");
		if(toQuote.equals(cleanToQuote))
			toQuote = cleanToQuote.replaceFirst(cleanScopeServices, "");
		toQuote = addEscapeCharacters(toQuote);
		
        db.execSQL(
        		"UPDATE wo_quote_list SET Scope = ? WHERE QuoteScopeRN = ?",
        		new String [] { toQuote, quoteScopeRN });
		

		scopeOfServicesCursor.close();
		flatRateIdCursor.close();
		scopeCursor.close();
	}
	
	// Replaces regex special characters with marker text so the string can be used as a pattern.
	private static String removeEscapeCharacters(String inputString){
		// The underscore in markers 10 and up keeps, for example, "escmarker1" from matching the
		// start of "escmarker_10" when the characters are restored.
		String []  characters = new String[] { "(", ")", "[", "]", ".", "\"", "{", "}", "\\", "$", ";", "^", "*", "+", "'", "?", "|"};
		
		for(int i=0; i<characters.length; i++){
			if(i<10)
				inputString = inputString.replace(characters[i], "escmarker" + i);
			else
				inputString = inputString.replace(characters[i], "escmarker_" + i);
		}
		
		return inputString;
	}
	
	// Restores the characters replaced by removeEscapeCharacters.
	private static String addEscapeCharacters(String inputString){
		// Restores the characters using the same list and marker scheme as removeEscapeCharacters,
		// so the two must stay in step.
		String []  characters = new String[] { "(", ")", "[", "]", ".", "\"", "{", "}", "\\", "$", ";", "^", "*", "+", "'", "?", "|"};
		
		for(int i=0; i<characters.length; i++){
			if(i<10)
				inputString = inputString.replace("escmarker" + i, characters[i]);
			else
				inputString = inputString.replace("escmarker_" + i, characters[i]);
		}
		
		return inputString;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Request 1 is the login. A result of 1 means success and builds the screen; anything else
		// closes it.
		if (requestCode == 1) {
			if (resultCode == 1) { 
				setupFlatRate();
			} else {
				finish();
			}
		} else if(resultCode == TechAnywhereDroid.homeResult){
            setResult(TechAnywhereDroid.homeResult);
            finish();
		} else if(requestCode == 2){
			// Request 2 is the flat rate lookup. hasClicked is cleared whether or not a flat rate
			// was picked.
			hasClicked = false;
			
			if (data != null) {
				Bundle extras = data.getExtras();
				final Button flatrate = (Button) mainView.findViewWithTag("flat_rate");

				// An empty "flatrate" extra means nothing was picked, and the form is left
				// unchanged.
				if (!extras.getString("flatrate").equals("")) {
					final String flatRateGiven = extras.getString("flatrate");
					// The button text now holds the picked flat rate id, which saveFlatRateQuote
					// reads back when saving.
					flatrate.setText(extras.getString("flatrate"));
					
					
					Button docButton = (Button) mainView.findViewWithTag("btnFlatRateDocuments");
					docButton.setVisibility(View.VISIBLE);
					
					// The documents listener is replaced so the documents screen uses the newly
					// picked id rather than the stored one.
					OnClickListener clickIntent = new OnClickListener(){

						@Override
						public void onClick(View v) {
							Intent clickintent = new Intent(context, FlatRateDocuments.class);
							bundle.putString("flat_rate_id", flatRateGiven);
							clickintent.putExtras(bundle);
							startActivityForResult(clickintent, 0);
						}
						
					};
					docButton.setOnClickListener(clickIntent);

					// Flat rate has changed. Load it.
					final ProgressDialog loadingDialog = ProgressDialog.show(this,
							"Please Wait",
							"Retrieving information for selected flat rate...",
							true);

					// Make a new thread for loading the flat rate.

					Thread flatRateLoadingThread = new Thread() {
						@Override
						public void run() {
							try {
								String data = dbxchangeRequests.retrieveFlatRateInformationForQuote(flatRateGiven, url);
								
								JSONObject json = new JSONObject(data);
								JSONObject json_with = json.getJSONObject("with");
								json = json_with.getJSONObject("run_queries");

								// Storing the fetched row in the shared field means the next save
								// takes the insert branch, since flat_rate is no longer null.
								flat_rate = json.getJSONArray("retrieve_flat_rate");
								labor = json.getJSONArray("retrieve_flat_rate_labor");
								material = json.getJSONArray("retrieve_flat_rate_material");
								misc = json.getJSONArray("retrieve_flat_rate_other");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
								buildProcessErrorDialog();
								return;
							} catch (JSONException e) {
								e.printStackTrace();
								buildProcessErrorDialog();
								return;
							} catch (Exception e) {
								e.printStackTrace();
								buildProcessErrorDialog();
								return;
							} finally {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										loadingDialog.cancel();
									}
								});
							}

							FlatRateEditQuote.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									TextView description = ((TextView) mainView
											.findViewWithTag("description"));
									try {
										description
												.setText(flat_rate
														.getJSONArray(0)
														.getString(1));

										// Set the values of the levels.
										ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
												context,
												android.R.layout.simple_spinner_item);
										spinnerArrayAdapter
												.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
										
										for (int i = 0; i < 9; i++) {
											spinnerArrayAdapter.add((i + 1)
													+ " - $"
													+ flat_rate
															.getJSONArray(0)
															.getString(5 + i));
										}
										
										Spinner priceLevelSpinner = ((Spinner) mainView
												.findViewWithTag("price_level"));
										priceLevelSpinner
												.setAdapter(spinnerArrayAdapter);
										
										// A missing or unreadable config flag defaults to true. In
										// that case the level is preselected from the site, as it
										// is for a new line in getDefaults.
										boolean flatrateLevelConfig = true;
										try {
											flatrateLevelConfig = TechAnywhereDroid.configs.getBoolean("configFlatRateLevelFromPriceLevel");
										} catch (Exception e) {
											e.printStackTrace();
											flatrateLevelConfig = true;
										}
										
										if (flatrateLevelConfig) {
											// The site level is already a zero-based position, so
											// it is passed to setSelection without the +1 used in
											// getDefaults.
											priceLevelSpinner.setSelection(FlatRateEdit.getFlatRateLevelForSite(TechAnywhereDroid.getDatabase(FlatRateEditQuote.this), workOrderId, dateScheduled, timeScheduled));
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});
						}
					};
					flatRateLoadingThread.start();
				}
			}
		}
	}
	
	private void buildProcessErrorDialog(){
		// Callers run on the worker thread, so the dialog is posted to the UI thread. Tapping OK
		// clears hasClicked so the user can try again.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(FlatRateEditQuote.this)
						.setTitle("Error")
						.setIconAttribute(android.R.attr.alertDialogIcon)
						.setMessage(
										"There was an error while processing the response.  "
												+ "Please try again or, if the problem persists, "
												+ "contact technical support.")
						.setNeutralButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										hasClicked = false;
									}
								}).setCancelable(false)
						.show();
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		// Back returns RESULT_OK rather than the line index that a save or delete returns.
		setResult(RESULT_OK);
		finish();
	}
}
