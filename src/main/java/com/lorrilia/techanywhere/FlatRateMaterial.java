/*
 * Shows the materials that belong to a flat rate on a work order. In editable mode it also lets
 * the technician choose which materials to record and at what quantity, writing each choice as a
 * row of wo_material_list. addMaterial loads the material and serial lists on a background thread,
 * then on the UI thread fills materialInformation, values, checkedValues and editTypes, which
 * share one row index. When newFlatRateRN is "-1", a read-only list is shown; otherwise
 * buildScreen builds checkbox and quantity rows whose view tags ("layoutN", "checkboxN", "qtyN",
 * "tvNJ", "table", "table0") are how the listeners find each other. The OK button inserts
 * non-serial rows at once and hands serial parts to buildSerialDialog, which collects a location
 * and serial per unit before inserting them and calling finishActivity.
 */
package com.lorrilia.techanywhere;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlatRateMaterial extends BaseActivity
{
	/**
	 * "-1" selects the read-only layout and the RESULT_CANCELED result; any other value is written
	 * into the FlatRateRN column of every inserted row.
	 */
	private String newFlatRateRN;
	/**
	 * Raw material rows from the server, each read as [0] quantity per unit, [1] PartNumberRN, [2]
	 * the text shown as the description. Rows whose part is not in static_part_list are replaced
	 * with null, so an index here minus the nulls before it gives the index into
	 * materialInformation and values.
	 */
	private JSONArray materialArray;
	/**
	 * One entry per material found locally; the code later reads [0] part number, [1] description,
	 * [5] serial flag and [6] PartNumberRN, and the other slots hold further static_part_list
	 * columns.
	 */
	private JSONArray materialInformation;
	private ProgressDialog dialog;
	/**
	 * Set by showAsPopup to 85% of the display width.
	 */
	private int screenWidth;
	
	private String flatRateId;
	private String quantity;
	private String currentEquipId;
	private String currentWOId;
	private String currentWOTechRn;
	
	/**
	 * Per row {part number, description, quantity}, plus the billed quantity as a fourth element
	 * in read-only mode only. Element [2] is overwritten with the typed text whenever a quantity
	 * field loses focus, and it is what the OK button validates and inserts.
	 */
	private List<String[]> values;
	/**
	 * Input type per row; a plain TYPE_CLASS_NUMBER marks a serial part, which buildScreen also
	 * limits to a single digit.
	 */
	private ArrayList<Integer> editTypes;
	/**
	 * Checked state per row, kept outside the views so buildScreen can restore it after a
	 * configuration change.
	 */
	private ArrayList<Boolean> checkedValues;
	
	private boolean isCOD;
	/**
	 * One-shot flag: set just before a programmatic setText so editTextWatcher skips that single
	 * change and clears the flag.
	 */
	private boolean ignoreTextChanged = false;
	/**
	 * Set when a row checkbox toggles; the next time a quantity field gains focus,
	 * editTextFocusChangeListener moves focus to that row's label instead, so the tap on the
	 * checkbox does not leave the keyboard on the field.
	 */
	private boolean loseFocus = false;
	/**
	 * True only once the material rows exist, so onConfigurationChanged rebuilds nothing while an
	 * error or info dialog stands in for the screen.
	 */
	private boolean rebuildScreen = false;
	private boolean selectingAll = false;
	/**
	 * Shared by all serial spinners: each setAdapter call adds one, and the next serial
	 * onItemSelected callback uses one up instead of treating the programmatic change as a user
	 * choice.
	 */
	private int changesToIgnored = 0;
	private ScrollView sv;
	private int standardBackgroundResource;
	private int altBackgroundResource;
	
	/**
	 * Keeps checkedValues in step with the row checkbox, turns the row's quantity field on or off,
	 * and recolours the row to match the validity of the quantity.
	 */
	private final CompoundButton.OnCheckedChangeListener checkBoxChangeListener = new CompoundButton.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView,boolean isChecked)
		{
			CheckBox checkBox = (CheckBox)buttonView;
			// The tag "checkbox3" split on "checkbox" gives ["", "3"], so row is 3.
			int row = Integer.parseInt(((String)checkBox.getTag()).split("checkbox")[1]);
			checkedValues.set(row,isChecked);
			
			// buildScreen calls setChecked before the checkbox is added to its row, so a restored
			// checked state reaches here with no parent and only checkedValues is updated.
			if(checkBox.getParent() != null)
			{
				// The chain is checkbox to TableRow to the "table0" TableLayout to the row's
				// "layoutN" LinearLayout, so the lookups below search only this row.
				LinearLayout linearLayout = (LinearLayout)((LinearLayout)checkBox.getParent().getParent()).getParent();
				
				EditText editText = (EditText)linearLayout.findViewWithTag("qty" + row);
				if(editText == null)
					return;
				
				//this is for when a user selects the quantity of one edit text and then clicks the checkBox in the same row - don't want it to steal focus away from edit text
				loseFocus = true;
				
				// clearFocus runs before the text is emptied, so if the field had focus, the focus
				// listener first saves the typed quantity into values and re-checking the row
				// brings it back.
				if(!isChecked)
				{
					//if the user deselects the row, then disable the row
					ignoreTextChanged = true;
					editText.setEnabled(false);
					editText.setFocusable(false);
					editText.setFocusableInTouchMode(false);
					editText.clearFocus();
					editText.setText("");
					
				}
				else
				{
					//this is for when the user selects the check box and does not select the edit text
					ignoreTextChanged = true;
					editText.setEnabled(true);
					editText.setFocusable(true);
					editText.setFocusableInTouchMode(true);
					// Refills the field from the saved quantity, which is either the computed
					// default or the last text the user left in it.
					editText.setText(values.get(row)[2]);
					
					//if the user is going through check boxes, then this will cause the focus to keep shifting - freaks out soft keyboard
					if(!selectingAll)
						editText.requestFocus();
				}
				
				// The "table" tag marks the table with the labels and the quantity field, and
				// "table0" marks the one with the checkbox; both are recoloured together.
				TableLayout table = (TableLayout)linearLayout.findViewWithTag("table");
				TableLayout checkBoxTable = (TableLayout)linearLayout.findViewWithTag("table0");
				// The same limit of 100000 and 3 decimal places is used in the text watcher, in
				// buildScreen and in the OK validation, so row colours agree with what OK will
				// accept.
				boolean isNumeric = TechAnywhereDroid.checkNumbericField(editText.getText().toString(),new BigDecimal(100000),3,false);
				
				//if selected and has valid entry, then use default background - button's background may have been changed
				if((isChecked && isNumeric) || !isChecked)
				{
					// Even rows take the standard background and odd rows the alternate one,
					// matching the striping set in buildScreen.
					if(row%2 == 0)
					{
						table.setBackgroundResource(standardBackgroundResource);
						checkBoxTable.setBackgroundResource(standardBackgroundResource);
					}
					else
					{
						table.setBackgroundResource(altBackgroundResource);
						checkBoxTable.setBackgroundResource(altBackgroundResource);
					}
				}
				else if(isChecked && !isNumeric)
				{
					//if selected and has an invalid entry, then use red background
					table.setBackgroundResource(TechAnywhereDroid.listDrawableErrorTheme);
					checkBoxTable.setBackgroundResource(TechAnywhereDroid.listDrawableErrorTheme);
				}
			}
		}
	};
	
	/**
	 * One watcher is shared by every quantity field, so it works out the row from the field that
	 * currently has focus rather than from the edited text itself.
	 */
	private final TextWatcher editTextWatcher = new TextWatcher()
	{
		@Override
		public void onTextChanged(CharSequence text,int start,int before,int count)
		{
			if(ignoreTextChanged)
			{
				ignoreTextChanged = false;
				return;
			}
			
			// A change in a field without focus, such as the restore in buildScreen, is not
			// recoloured here.
			View view = getCurrentFocus();
			String tag = null;
			if(view != null)
				tag = (String)view.getTag();
			
			//make sure that the view that has focus is a quantity field
			if(view != null && tag !=null && tag.startsWith("qty"))
			{
				// The tag "qty12" split on "qty" gives row 12.
				int row = Integer.parseInt(tag.split("qty")[1]);
				// The focused EditText sits in a TableRow inside the "table" TableLayout, so three
				// parents up is the row's LinearLayout.
				LinearLayout linearLayout = (LinearLayout)view.getParent().getParent().getParent();
				TableLayout table = (TableLayout)linearLayout.findViewWithTag("table");
				TableLayout checkBoxTable = (TableLayout)linearLayout.findViewWithTag("table0");
				boolean isNumeric = TechAnywhereDroid.checkNumbericField(text.toString(),new BigDecimal(100000),3,false);
				
				//if selected and has valid entry, then use default background - button's background may have been changed
				if(isNumeric)
				{
					if(row%2 == 0)
					{
						table.setBackgroundResource(standardBackgroundResource);
						checkBoxTable.setBackgroundResource(standardBackgroundResource);
					}
					else
					{
						table.setBackgroundResource(altBackgroundResource);
						checkBoxTable.setBackgroundResource(altBackgroundResource);
					}
				}
				else
				{
					//if selected and has an invalid entry, then use red background
					table.setBackgroundResource(TechAnywhereDroid.listDrawableErrorTheme);
					checkBoxTable.setBackgroundResource(TechAnywhereDroid.listDrawableErrorTheme);
				}
			}
		}

		@Override
		public void afterTextChanged(Editable s){}
		@Override
		public void beforeTextChanged(CharSequence s,int start,int count,int after){}
	};
	
	/**
	 * Attached to both tables of a row, so a tap anywhere on the row flips its checkbox, and
	 * checkBoxChangeListener then does the work.
	 */
	private final View.OnClickListener tableListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			//the views related to the checkboxes are all in the tables and the tag of the checkBox is "checkbox" followed by which row it is
			LinearLayout linearLayout = (LinearLayout)v.getParent();
			// The parent of either table is the LinearLayout tagged "layoutN"; "layout5" gives row
			// 5.
			int whichRow = Integer.parseInt(((String)linearLayout.getTag()).split("layout")[1]);
			CheckBox checkBox = (CheckBox)linearLayout.findViewWithTag("checkbox" + whichRow);
			checkBox.setChecked(!checkBox.isChecked());
		}
	};
	
	private final View.OnFocusChangeListener editTextFocusChangeListener = new View.OnFocusChangeListener()
	{
		@Override
		//Whenever a quantity field loses focus, the text the user entered gets saved in values.
		public void onFocusChange(View v, boolean hasFocus)
		{
			// Only quantity fields carry this listener, so the tag always has the "qty" prefix.
			String tag = (String)v.getTag();
			String row = tag.split("qty")[1];
			EditText editText = (EditText)v;
			
			if(!hasFocus)
			{
				values.get(Integer.parseInt(row))[2] = editText.getText().toString();
			}
			else
			{
				// row is a String, so "tv"+row+0 for row "3" builds "tv30", the Part Number label
				// of that row.
				if(hasFocus && loseFocus)
				{
					loseFocus = false;
					
					//set focus to text view with tag tv+row+0 
					View textView = sv.findViewWithTag("tv"+row+0);
					textView.setFocusable(true);
					textView.setFocusableInTouchMode(true);
					textView.requestFocus();
					// The label gets a listener that hides the keyboard on focus and makes the
					// label unfocusable again once focus leaves it.
					textView.setOnFocusChangeListener(textViewFocusChangeListener);
				}
			}
		}
	};
	
	private final View.OnFocusChangeListener textViewFocusChangeListener = new View.OnFocusChangeListener()
	{
		@Override
		//Hides the soft keyboard when the label gains focus and makes the label unfocusable again when it loses focus
		public void onFocusChange(View v, boolean hasFocus)
		{	
			if(!hasFocus)
			{
				//clear focus 
				v.setFocusable(false);
				v.setFocusableInTouchMode(false);
			}
			else
			{
				//hide the soft keyboard
				InputMethodManager iMM = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				iMM.hideSoftInputFromWindow(v.getWindowToken(),0);
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setTitle("Flat Rate Materials");
		
		// The extras named here must all be supplied by the caller; newFlatRateRN is dereferenced
		// just below.
		Bundle extras = getIntent().getExtras();
		flatRateId = extras.getString("flatRateId");
		quantity = extras.getString("quantity");
		currentEquipId = extras.getString("equip_id");
		currentWOId = extras.getString("wo_id");
		currentWOTechRn = extras.getString("woTechRn");
		newFlatRateRN = extras.getString("new_flat_rate_rn");
		isCOD = extras.getBoolean("isCOD");
		
		// Theme attributes for the two row backgrounds; getResourceId falls back to 0 if an
		// attribute is not set.
		TypedArray styledAttributes = obtainStyledAttributes(new int[]{R.attr.standardBackgrondDrawable, R.attr.altBackgroundDrawable});
		standardBackgroundResource = styledAttributes.getResourceId(0,0);
		altBackgroundResource = styledAttributes.getResourceId(1,0);
		styledAttributes.recycle();
		
		// Read-only mode uses a layout with a ListView, editable mode one with a ScrollView; both
		// supply btnOK.
		if(newFlatRateRN.equals("-1"))
			setContentView(R.layout.flat_rate_material);
		else
			setContentView(R.layout.flat_rate_material_new);
		
		showAsPopup(this);
		
		// Starts the load; the screen stays empty behind the progress dialog until addMaterial's
		// UI runnable builds it.
		addMaterial(flatRateId,quantity);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		//rebuild the editable screen once it has been built, unless an error or info dialog is being shown instead
		if(!newFlatRateRN.equals("-1") && rebuildScreen)
		{
			setContentView(R.layout.flat_rate_material_new);
			showAsPopup(this);
			buildScreen();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle saveState)
	{
		super.onSaveInstanceState(saveState);
		// Technician id and configs are static fields of TechAnywhereDroid; saving them lets
		// onRestoreInstanceState put them back if the process was recreated.
		saveState.putString("TechId",TechAnywhereDroid.TechnicianId);
		saveState.putString("configs",TechAnywhereDroid.configs.toString());
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		TechAnywhereDroid.TechnicianId = savedInstanceState.getString("TechId");
		TechAnywhereDroid.restoreConfigsFromString(savedInstanceState.getString("configs"));
	}

	/**
	 * Turns the activity window into a dimmed popup; with a 1080x1920 display the window becomes
	 * 918x1728 pixels.
	 */
	public void showAsPopup(Activity activityContext)
	{
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		
		activityContext.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		screenWidth = (int)(displayMetrics.widthPixels*0.85);
		int screenHeight = (int)(displayMetrics.heightPixels*0.90);
		WindowManager.LayoutParams layoutParams = activityContext.getWindow().getAttributes();
		layoutParams.height = screenHeight;
		layoutParams.width = screenWidth;
		layoutParams.alpha = 1.0f;
		layoutParams.dimAmount = 0.5f;
		activityContext.getWindow().setAttributes(layoutParams);
	}
	
	/**
	 * Runs the server request and the local database work on a new thread and posts each dialog
	 * and view change back with runOnUiThread; it calls itself again when the user asks to retry.
	 */
	private void addMaterial(final String flatRateId, final String quantity)
	{
		Thread thread = new Thread()
		{
			@Override
			public void run()
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						dialog = ProgressDialog.show(FlatRateMaterial.this,"Retrieving Material","Please wait while material for flat rate is retrived.");
					}
				});
				
				String errorMessage = "";
				JSONArray materials = new JSONArray();
				JSONArray serialList = new JSONArray();
				
				try
				{	
					JSONObject requestParams = new JSONObject();
					requestParams.put("flat_rate_id",flatRateId);
					// Two named queries go in one request: the materials of this flat rate and the
					// full serial list, the second without parameters.
					String requestResult = dbxchangeRequests.sendMultipleRunQueriesRequest(new String[]{"retrieve_flat_rate_material","static_part_serial_list"},new JSONObject[]{requestParams,null},true,TechAnywhereDroid.getDBXchangePath(FlatRateMaterial.this));
					
					JSONObject eventResult = new JSONObject(requestResult);
					// Both result arrays sit under with.run_queries of the response; any parse or
					// request failure leaves materials empty and puts the text of the exception in
					// errorMessage.
					materials = eventResult.getJSONObject("with").getJSONObject("run_queries").getJSONArray("retrieve_flat_rate_material");
					serialList = new JSONObject(requestResult).getJSONObject("with").getJSONObject("run_queries").getJSONArray("static_part_serial_list");
				}
				catch(JSONException e)
				{
					e.printStackTrace();
					errorMessage = e.toString();
				}
				catch(UnsupportedEncodingException e)
				{
					e.printStackTrace();
					errorMessage = e.toString();
				}
				catch(Exception e)
				{
					e.printStackTrace();
					errorMessage = e.toString();
				}
				
				// The local serial cache is cleared and refilled inside one transaction; if the
				// request failed, serialList is still empty and the table ends up empty.
				try
				{
					TechAnywhereDroid.getDatabase(FlatRateMaterial.this).beginTransaction();
					TechAnywhereDroid.getDatabase(FlatRateMaterial.this).execSQL("DELETE FROM static_part_serial_list");
					SQLiteConnection.buildSpecialInsertSQL(TechAnywhereDroid.getDatabase(FlatRateMaterial.this),"static_part_serial_list",null,serialList);
					TechAnywhereDroid.getDatabase(FlatRateMaterial.this).setTransactionSuccessful();
				}
				catch(JSONException e)
				{
					e.printStackTrace();
				}
				finally
				{
					// endTransaction commits only when setTransactionSuccessful was reached, so a
					// JSONException during the insert also undoes the DELETE.
					TechAnywhereDroid.getDatabase(FlatRateMaterial.this).endTransaction();
				}
				
				// Written on this thread and read in the runnable below, which runOnUiThread posts
				// only after this assignment.
				materialArray = materials;
				
				final String error = errorMessage;
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if(!error.trim().equals(""))
						{
							// rebuildScreen is cleared on error and on an empty result, so a
							// rotation while these dialogs show does not try to build rows.
							rebuildScreen = false;
							new AlertDialog.Builder(FlatRateMaterial.this).setIconAttribute(android.R.attr.alertDialogIcon).setTitle("Error").setMessage("An error occurred while attempting to find matrials for flat rate. Would you like to retry?").setPositiveButton("YES",new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog,int which)
								{
									addMaterial(flatRateId,quantity);
								}
							}).setNegativeButton("NO",new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog,int which)
								{
									finishActivity();
								}
							}).setCancelable(false).show();
						}
						else
						{
							if(materialArray.length() == 0)
							{
								rebuildScreen = false;
								new AlertDialog.Builder(FlatRateMaterial.this).setIconAttribute(android.R.attr.alertDialogIcon).setTitle("Info").setMessage("No materials found for flat rate.").setNeutralButton("OK",new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog,int which)
									{
										finishActivity();
									}
								}).setCancelable(false).show();
							}
							else
							{
								// The four lists are rebuilt together; entry knt in each belongs
								// to the same material.
								rebuildScreen = true;
								materialInformation = new JSONArray();
								values = new LinkedList<String[]>();
								checkedValues = new ArrayList<Boolean>();
								editTypes = new ArrayList<Integer>();
								int knt = 0;//number of materials found in the part list
								int missing = 0;//number of materials not found in the part list
								
								Cursor cursor = null;
								
								try
								{
									// The flat rate quantity from the caller scales each
									// material's per-unit amount.
									BigDecimal bigDecimalQuantity = new BigDecimal(quantity);
									String[] whereCondition = new String[1];		
									
									//Going through the materials
									for(int m = 0; m < materialArray.length(); m++)
									{
										JSONArray temp = materialArray.getJSONArray(m);
										//The value of amount = (qtyPerUnit * quantity)
										String amount = new BigDecimal(temp.getString(0)).multiply(bigDecimalQuantity).setScale(3,BigDecimal.ROUND_HALF_UP).toPlainString();
										// Reuses one array as the query argument; temp[1] is the
										// PartNumberRN looked up locally.
										whereCondition[0] = temp.getString(1);
										
										//Querying SQL table using the where condition above
										if(cursor != null)
											cursor.close();
										cursor = TechAnywhereDroid.getDatabase(FlatRateMaterial.this).rawQuery("SELECT * FROM static_part_list WHERE PartNumberRN = ?",whereCondition);
										//If this cursor has at least one row then execute the following commands 
										if(cursor.moveToFirst())
										{
											//Getting part number
											JSONArray information = new JSONArray();
											information.put(cursor.getString(0));
											//Getting part description
											information.put(cursor.getString(1));
											information.put(cursor.getString(2));
											information.put(cursor.getString(3));
											information.put(cursor.getString(7));
											//Getting is serial
											information.put(cursor.getString(9));
											//Getting part number RN.
											information.put(whereCondition[0]);
											
											// A serial part is one whose column 9 is "y" in either
											// case, ignoring surrounding spaces.
											boolean isSerial = (cursor.getString(9).toLowerCase(Locale.getDefault()).trim().equals("y"));
											//Now for the material information JSON array add information from this iteration in the for loop
											materialInformation.put(information);
											//Add a false value to checkedValues
											checkedValues.add(false);
											//Add the part number, description and quantity into this values list
											values.add(new String[]{materialInformation.getJSONArray(knt).getString(0),temp.getString(2),isSerial?(""+Math.min(9,Double.parseDouble(amount))):amount});
											//knt is the index of the next entry in materialInformation
											if(isSerial)
											{
												//2 is number only
												editTypes.add(InputType.TYPE_CLASS_NUMBER);
											}
											else
											{
												//8194 is a number with the decimal flag
												editTypes.add(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
											}
		
											//If we are here all went well
											knt++;
										}
										else
										{
											// The null keeps materialArray aligned with the server
											// rows: for A, B (missing), C, materialArray is [A,
											// null, C], values holds [A, C], and the OK handler
											// maps C at index 2 to 2-1=1.
											missing++;
											materialArray.put(m,null);
										}
									}
								}
								catch(JSONException e)
								{
									e.printStackTrace();
								}
								finally
								{
									if(cursor != null)
										cursor.close();
								}
								
								// Read-only mode adds, for each row, the quantity already billed
								// on this work order and shows it in a list.
								if(newFlatRateRN.equals("-1"))
								{
									String[] keys = new String[]{"Part Number","Part Description","Quantity","Quantity on WO"};
									int[] percentages = new int[keys.length];
									
									for(int i = 0; i < values.size(); i++)
									{
										String[] currentValue = values.get(i);
										// SUM returns null when no rows match, which is why
										// billQty falls back to "0".
										cursor = TechAnywhereDroid.getDatabase(FlatRateMaterial.this).rawQuery("SELECT SUM(BillQty) FROM wo_material_list WHERE [Work Order Id] = ? AND [Part Number] = ?",new String[]{currentWOId,currentValue[0]});
										
										String billQty = "0";
										if(cursor.moveToFirst() && cursor.getString(0) != null)
											billQty = cursor.getString(0);
										cursor.close();
										
										currentValue = new String[]{currentValue[0],currentValue[1],currentValue[2],billQty};
										values.set(i,currentValue);
									}
									
									if(cursor != null)
										cursor.close();
									
									ListView listView = (ListView)findViewById(R.id.listview);
									
									int topBarColor = TechAnywhereDroid.getTopBarColor(FlatRateMaterial.this);
									int []colors = new int[]{topBarColor,topBarColor,topBarColor};
									
									listView.setDivider(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,colors));
									listView.setDividerHeight(1);
									listView.setScrollingCacheEnabled(false);
									
									// values rows have four elements here, one per key.
									listView.setAdapter(new ListTableAdapter(FlatRateMaterial.this,keys,values,percentages));
									
									((Button)findViewById(R.id.btnOK)).setOnClickListener(new View.OnClickListener()
									{
										@Override
										public void onClick(View v)
										{
											finishActivity();
										}
									});
								}
								else
									buildScreen();
								
								// This notice opens over the built screen, so the materials that
								// were found can still be used.
								if(missing > 0)
								{
									new AlertDialog.Builder(FlatRateMaterial.this).setIconAttribute(android.R.attr.alertDialogIcon).setTitle("Info").setMessage("At least one inventory item on the flat rate is not part of your inventory list. Please try to retrieve inventory from the toolbox. If this message persists after that, then please contact the back office with this message.").setNeutralButton("OK",null).show();
								}
							}
						}
						
						// Reached in every branch, so the progress dialog closes whether the
						// error, info or material screen follows.
						dialog.cancel();
					}
				});
			}
		};
		
		thread.start();
	}

	/**
	 * Builds the editable screen inside sv: a Select All checkbox, then one LinearLayout per
	 * material holding a checkbox table and a label/value table, with a divider between rows, and
	 * wires the OK button that validates and saves.
	 */
	private void buildScreen()
	{
		TypedValue typedValue = new TypedValue();
		getTheme().resolveAttribute(android.R.attr.textColorSecondary,typedValue,true);
		int textColorSecondary = typedValue.data;
		// 5 dp in pixels, e.g. 10 px at a density of 2.0; used for padding, margins and the
		// minimum row height.
		int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,5,getResources().getDisplayMetrics());
		
		sv = (ScrollView)findViewById(R.id.scrollView);

		String[] keys = new String[]{"Part Number","Part Description","Quantity"};

		/*
		 *  SO THE MAIN LAYOUT DISPLAYS THE SELECT ALL CHECK BOX AND THE OBJECTS ARE INITIALLY OF TYPE LINEAR LAYOUT
		 *  EACH LINEAR LAYOUT HAS TWO TABLES, ONE CONTAINS THE CHECKBOX AND THE OTHER CONTAINS THE INFORMATION
		 */

		//Main layout
		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		LayoutParams wrapParams = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		//LayoutParam which fills within it's parent layout
		LayoutParams fillConParams = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		LayoutParams wrapMatchParams = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.MATCH_PARENT);
		//The height is 1 pixel
		LayoutParams spacerParams = new LayoutParams(LayoutParams.FILL_PARENT,1);
		
		TableLayout.LayoutParams conParams = new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		TableRow.LayoutParams conTableRowParams = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		
		CheckBox checkBoxAll = new CheckBox(this);
		//Setting this CheckBox's text to select all
		checkBoxAll.setText("Select All");
		final CheckBox finalCheckBox = checkBoxAll;
		final LinearLayout finalMainLayout = mainLayout;	
	
		// Setting each row checkbox fires checkBoxChangeListener for rows whose state actually
		// changes, so the quantity fields are enabled or cleared through the usual path.
		checkBoxAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			/*
			 * When CheckBoxAll is pressed this function executes.
			 * And checks all other CheckBoxes or unchecks all other CheckBoxes based on its previous state.
			 */
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked)
			{
				// Stops each row from requesting focus in turn while the loop runs, which would
				// make the soft keyboard jump.
				selectingAll = true;
				
				for(int j = 0; j < values.size(); j++)
				{
					// Searches the whole main layout, so each row checkbox is found by its unique
					// "checkboxN" tag.
					CheckBox currentCheckBox = (CheckBox)finalMainLayout.findViewWithTag("checkbox"+j);
					currentCheckBox.setChecked(isChecked);
				}
				
				if(isChecked)
				{
					finalCheckBox.setText("Deselect All");
				}
				else
					finalCheckBox.setText("Select All");
				
				selectingAll = false;
			}
		});
		fillConParams.setMargins(padding,padding,padding,padding);
		mainLayout.addView(checkBoxAll,fillConParams);
		
		for(int i = 0; i < values.size(); i++)
		{			
			//A LinearLayout which will hold one table for CheckBox and a separate table to hold DataTextView
			LinearLayout linearLayout = new LinearLayout(this);		
			linearLayout.setTag("layout"+i);
			linearLayout.setMinimumHeight(padding);
			
			TableLayout checkBoxLayout = new TableLayout(this);
			checkBoxLayout.setTag("table");
			TableLayout textViewLayout = new TableLayout(this);
			textViewLayout.setTag("table0");
			// Column 1 is the value column, so it takes the spare width of the row.
			checkBoxLayout.setColumnStretchable(1,true);
			

			//ROW=======
			TableRow tableRow = new TableRow(this);
			
			CheckBox checkBoxSelect;
			checkBoxSelect = new CheckBox(this);
			checkBoxSelect.setTag("checkbox"+i);
			checkBoxSelect.setOnCheckedChangeListener(checkBoxChangeListener);
			// Called before the listener can find the row views, so only checkedValues is touched
			// for a row restored as checked.
			checkBoxSelect.setChecked(checkedValues.get(i));
			checkBoxSelect.setFocusable(false);
			checkBoxSelect.setFocusableInTouchMode(false);
			tableRow.addView(checkBoxSelect,conTableRowParams);
			
			textViewLayout.setGravity(Gravity.CENTER);
			textViewLayout.addView(tableRow,conParams);			

			// END ROW=========
			
			EditText edit = new EditText(this);
			//One row per column of the material: a label followed by its value
			for(int j = 0; j < values.get(i).length; j++)
			{
				//ROW========
				tableRow = new TableRow(this);				
				tableRow.setFocusable(false);
				tableRow.setFocusableInTouchMode(false);
			
			
				//DataTextView==========
				TextView dataTextView = new TextView(this);
				// Row 3, column 0 gives "tv30", the tag that editTextFocusChangeListener looks up
				// to move focus off the quantity field.
				dataTextView.setTag("tv"+i+j);
				dataTextView.setPadding(padding,0,padding,0);
				dataTextView.setTextSize(14);
				dataTextView.setFocusable(false);
				dataTextView.setFocusableInTouchMode(false);
				
				//The label is the same for all materials
				String textEdit = keys[j];
				dataTextView.setText(textEdit);
				
				if(j == 0 && i > 0)
					tableRow.addView(dataTextView,conTableRowParams);
				else
					tableRow.addView(dataTextView,conTableRowParams);
				
				//End dataTextView===========
				
				if(j == 2)
				{
					//EDITTextView==========
					TableRow.LayoutParams conRowLLparams = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
					conRowLLparams.setMargins(0,0,padding,padding);
					
					edit.setTag("qty"+i);
					//setWidth 0 allows 2 column stretching didn't work properly before without this
					edit.setWidth(0);

					edit.setInputType(editTypes.get(i));
					edit.setSelectAllOnFocus(true);
					
					edit.setOnFocusChangeListener(editTextFocusChangeListener);
					
					edit.addTextChangedListener(editTextWatcher);
				
					// Only checked rows show and allow editing of the saved quantity; unchecked
					// rows show an empty, disabled field while values keeps the number.
					if(checkedValues.get(i))
					{
						edit.setEnabled(true);
						textEdit = values.get(i)[j];
						edit.setText(textEdit);
						edit.setFocusable(true);
						edit.setFocusableInTouchMode(true);
					}
					else
					{
						edit.setEnabled(false);
						edit.setFocusable(false);
						edit.setFocusableInTouchMode(false);
						edit.setText("");
					}
					
					// Serial parts accept one digit, 0 to 9, matching the cap of 9 applied when
					// the defaults are built; other parts allow up to 12 characters.
					if(editTypes.get(i) == InputType.TYPE_CLASS_NUMBER)
					{
						edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
					}
					else
						edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});

					tableRow.addView(edit,conRowLLparams);
					//Edit Text View end === 
				
				}
				else
				{		
					TextView edit2 = new TextView(this);
					// Read-only value cells are tagged "val" plus row and column, e.g. "val01" for
					// row 0's description.
					edit2.setTag("val"+i+j);
					edit2.setPadding(padding,padding,padding,padding);
					//setWidth 0 allows the column to stretch
					edit2.setWidth(0);
					edit2.setTextColor(textColorSecondary);
					textEdit = values.get(i)[j];
					edit2.setText(textEdit);
					edit2.setFocusable(false);
					edit2.setFocusableInTouchMode(false);
					edit2.setTextSize(14);
					
					if(j == 0 && i > 0)
						tableRow.addView(edit2,conTableRowParams);
					else
						tableRow.addView(edit2,conTableRowParams);
				}
				//End tableRow=================
				checkBoxLayout.addView(tableRow,conParams);
			}
						
			textViewLayout.setOnClickListener(tableListener);
			checkBoxLayout.setOnClickListener(tableListener);

			//Set no focus properties so that they cannot be focused on by a navigation key or the touch mode of the phone - these are not tabbed at all
			textViewLayout.setFocusable(false);
			textViewLayout.setFocusableInTouchMode(false);
			checkBoxLayout.setFocusable(false);
			checkBoxLayout.setFocusableInTouchMode(false);
			linearLayout.setFocusable(false);
			linearLayout.setFocusableInTouchMode(false);
			
			linearLayout.addView(textViewLayout,wrapMatchParams);
			linearLayout.addView(checkBoxLayout,wrapParams);
			
			// The initial colour depends only on the stored quantity, whether or not the row is
			// checked; the listeners recolour the row once the user acts on it.
			if(!TechAnywhereDroid.checkNumbericField(values.get(i)[2],new BigDecimal(100000),3,false))
			{
				checkBoxLayout.setBackgroundResource(TechAnywhereDroid.listDrawableErrorTheme);
				textViewLayout.setBackgroundResource(TechAnywhereDroid.listDrawableErrorTheme);
			}
			else
			{
				if(i%2 == 0)
				{
					checkBoxLayout.setBackgroundResource(standardBackgroundResource);
					textViewLayout.setBackgroundResource(standardBackgroundResource);
				}
				else
				{
					checkBoxLayout.setBackgroundResource(altBackgroundResource);
					textViewLayout.setBackgroundResource(altBackgroundResource);
				}
			}
			mainLayout.addView(linearLayout);
			
			//Add a view divider between rows
			if(i != values.size()-1)
			{
				View divider = new View(this);
				divider.setBackgroundColor(TechAnywhereDroid.getTopBarColor(this));
				mainLayout.addView(divider, spacerParams);
			}
		}
		
		sv.addView(mainLayout);
		//Saves the selected materials
		((Button)findViewById(R.id.btnOK)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Rows that are checked and fail the quantity rule; if any exist, nothing is
				// saved.
				ArrayList<Integer> errorRows = new ArrayList<Integer>();
				
				//validation
				for(int i=0; i<values.size(); i++)
				{
					EditText editText = (EditText)sv.findViewWithTag("qty"+i);
					// Clearing focus makes the focus listener save any text still being typed into
					// values before it is checked.
					editText.clearFocus();
					
					CheckBox checkBox = (CheckBox)sv.findViewWithTag("checkbox"+i);
					if(checkBox.isChecked() && !TechAnywhereDroid.checkNumbericField(values.get(i)[2],new BigDecimal(100000),3,false))
						errorRows.add(i);
				}
				
				if(errorRows.size() != 0)
				{
					new AlertDialog.Builder(FlatRateMaterial.this).setIconAttribute(android.R.attr.alertDialogIcon).setTitle("Error").setMessage("Material quantity must be greater than zero but less than 100,000 and contain no more than three decimal places.").setNeutralButton("OK",null).show();
				}
				else
				{
					String locationId = "";
					
					// The location is the technician's own location if it is set; otherwise the
					// first row of static_location_list is used.
					Cursor cursor = TechAnywhereDroid.getDatabase(FlatRateMaterial.this).rawQuery("SELECT [Location Description], tech_location_id FROM tech_info_list, static_location_list WHERE tech_info_list.tech_location_id = static_location_list.[Location Id] AND tech_id = ?",new String[]{TechAnywhereDroid.TechnicianId});
					if(cursor.moveToFirst())
					{
						locationId = cursor.getString(1);
					}

					if(locationId.trim().equals(""))
					{
						cursor.close();
						cursor = TechAnywhereDroid.getDatabase(FlatRateMaterial.this).rawQuery("SELECT [Location Id], [Location Description] FROM static_location_list",null);
						if(cursor.moveToFirst())
							locationId = cursor.getString(0);
					}

					// Non-COD work orders always record "N"; COD ones take 'N' when the work order
					// is not taxable and otherwise TaxMaterial from its tax group.
					String taxable = "N";
					if(isCOD)
					{
						cursor.close();
						cursor = TechAnywhereDroid.getDatabase(FlatRateMaterial.this).rawQuery("SELECT CASE WHEN wo_list.Taxable = 'N' THEN 'N' ELSE TaxMaterial END FROM static_tax_group_list, wo_list WHERE static_tax_group_list.TaxGroupRn = wo_list.TaxGroupRn AND wo_list.[Work Order Id] = ?",new String[]{currentWOId});
						
						if(cursor.moveToFirst())
							taxable = cursor.getString(0);
					}
					
					cursor.close();
					
					// Part number to number of serial units to pick; a part number that appears
					// twice keeps only the later count.
					HashMap<String,Integer> serialMap = new HashMap<String,Integer>();
					boolean hasSerial = false;
					//Inserting the materials
					Calendar calendar = Calendar.getInstance();
					
					// Number of null (missing) materials passed so far, used to turn a
					// materialArray index into a values index.
					int count = 0;
					
					for(int i = 0; i < materialArray.length(); i++)
					{
						boolean isSerial = false;
						
						if(materialArray.isNull(i))
						{
							count++;
							continue;
						}
						
						//index of this material in materialInformation and values
						int index = i-count;
						
						try
						{
							isSerial = materialInformation.getJSONArray(index).getString(5).toLowerCase(Locale.getDefault()).equals("y");
						}
						catch(JSONException e)
						{
							e.printStackTrace();
						}
						
						CheckBox checkBox = (CheckBox)sv.findViewWithTag("checkbox"+index);
						if(checkBox.isChecked())
						{
							try
							{
								String qty = values.get(index)[2];
								if(isSerial)
								{
									hasSerial = true;
									double qtyDouble = Double.parseDouble(qty);
									int qtyInt;
									// The quantity becomes a whole unit count: 12 gives 9, 0.4
									// gives 1, 3.7 gives 3.
									if(qtyDouble > 9)
										qtyInt = 9;
									else if(qtyDouble > 0 && qtyDouble < 1)
										qtyInt = 1;
									else
										qtyInt = (int)qtyDouble;
									
									serialMap.put(materialInformation.getJSONArray(index).getString(0),qtyInt);
								}
								else
								{
									boolean enableFlatRateBilling = false;
									
									try
									{
										// When flat rate billing is enabled, BillQty is stored as
										// "0" instead of the quantity.
										enableFlatRateBilling = TechAnywhereDroid.configs.getBoolean("configEnableFlatRateBilling");
									}
									catch(JSONException e)
									{
										e.printStackTrace();
									}
									
									SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd",Locale.getDefault());
									String woDate = dateFormat.format(calendar.getTime());

									// The RN doubles as the link passed to
									// updateRequirementTableWithInsertion below.
									String materialRN = "" + System.nanoTime();//just some unique numbers

									String[] inserts;
									if(isCOD)
									{
										// Price is quantity times unit price rounded half up to 2
										// places, e.g. 1.500 x 12.345 = 18.5175, stored as 18.52.
										String unitPrice = MaterialEditCOD.getUnitPrice(FlatRateMaterial.this,TechAnywhereDroid.getDatabase(FlatRateMaterial.this),materialInformation.getJSONArray(index).getString(0),currentWOId,woDate);
										// The 17 values fill the placeholders in order: Quantity,
										// Unit Cost, Part Number, Description, Equipment Id, Work
										// Order Id, RN, Date, Location Id, Unit Price, Price,
										// Taxable, BillQty, PartNumberRN, PartSerialNumber,
										// FlatRateRN, QuoteRN; the other columns are literals in
										// the SQL.
										inserts = new String[]{qty,"0",materialInformation.getJSONArray(index).getString(0),
												materialInformation.getJSONArray(index).getString(1),
												currentEquipId,currentWOId,materialRN,woDate,
												locationId,unitPrice,TechAnywhereDroid.convertToTwoDecimalPlaces(new BigDecimal(qty).multiply(new BigDecimal(unitPrice)).setScale(2,BigDecimal.ROUND_HALF_UP).toString()),taxable,
												(enableFlatRateBilling?"0":qty),materialInformation.getJSONArray(index).getString(6),
												"",newFlatRateRN,""};
									}
									else
									{
										// Same column order as the COD case, with unit cost, unit
										// price, price and taxable left empty.
										inserts = new String[]{qty,"",materialInformation.getJSONArray(index).getString(0),
												materialInformation.getJSONArray(index).getString(1),
												currentEquipId,currentWOId,materialRN,woDate,
												locationId,"","","",
												(enableFlatRateBilling?"0":qty),materialInformation.getJSONArray(index).getString(6),
												"",newFlatRateRN,""};
									}
									
									//Capturing the material
									TechAnywhereDroid.getDatabase(FlatRateMaterial.this).execSQL("INSERT INTO wo_material_list "+
											"(Quantity, [Unit Cost], [Part Number], Description, [Equipment Id], "+
											"[PO#], [Work Order Id], Transmitted, "+
											"RN, Date, [Location Id], "+
											"[Unit Price], Price, Taxable, "+
											"BillQty, POQty, ServerPO, "+
											"[-], PartNumberRN, SignedOff, "+
											"PartSerialNumber, FlatRateRN, QuoteRN) "+
											"VALUES(?,?,?,?,?,''," +
											"?,'n',?," +
											"?,?,?,"+
											"?,?,?," +
											"'','','',?,'n',?,?,?)",inserts);			
									
									TechAnywhereDroid.updateRequirementTableWithInsertion(FlatRateMaterial.this,currentWOTechRn,materialRN,1);
								}
							}
							catch(JSONException e)
							{
								e.printStackTrace();
							}
						}
					}
					
					// Non-serial rows are already inserted at this point; when serial parts
					// remain, the activity only finishes from the serial dialog's OK.
					if(hasSerial)
					{
						buildSerialDialog(taxable,serialMap,materialInformation,null);
					}
					else
						finishActivity();
				}
			} 
		});
	}
	
	/**
	 * Builds a dialog with a location spinner and a serial spinner for each unit of each serial
	 * part. The choices live in one JSONObject per part holding "selections" and "locations"
	 * lists, so passing the same map back rebuilds the dialog with earlier picks. OK inserts one
	 * row per chosen serial.
	 */
	private void buildSerialDialog(final String taxable,final HashMap<String,Integer> serialMap,final JSONArray materialInformation,HashMap<String,JSONObject> selectionMap)
	{
		final HashMap<String,JSONObject> selectionMapfinal = selectionMap == null ? new HashMap<String,JSONObject>() : selectionMap;
		LayoutParams fillConParams = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		LayoutParams spacerParams = new LayoutParams(LayoutParams.FILL_PARENT,1);
		
		//ROW==========
		TableRow.LayoutParams conTableRowParams = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.FILL_PARENT);
		
		LinearLayout scrollSpinnerLayout = new LinearLayout(this);
		scrollSpinnerLayout.setOrientation(LinearLayout.VERTICAL);
		scrollSpinnerLayout.setPadding(10,0,10,10);
		
		Iterator<String> keys = serialMap.keySet().iterator();
		
		while(keys.hasNext())
		{
			final String item = keys.next();

			final ArrayAdapter<String> serialPartLocation = new ArrayAdapter<String>(FlatRateMaterial.this,android.R.layout.simple_spinner_item);
			serialPartLocation.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			
			// The empty first entry stands for no location chosen.
			serialPartLocation.add("");
									
			final HashMap<String,ArrayList<String>> locationSerials = new HashMap<String,ArrayList<String>>();
					
			// Serials are stored against PartNumberRN, so the part number is first turned into its
			// RN; an unknown part leaves "" and finds no serials.
			Cursor cursor = TechAnywhereDroid.getDatabase(FlatRateMaterial.this).rawQuery("SELECT PartNumberRN FROM static_part_list WHERE [Part Number] = ?",new String[]{item});
			
			String itemPartNumberRN = "";
			if(cursor.moveToFirst())
				itemPartNumberRN = cursor.getString(0);
			cursor.close();
					
			cursor = TechAnywhereDroid.getDatabase(FlatRateMaterial.this).rawQuery("SELECT SerialNumber, LocationId FROM static_part_serial_list WHERE InventoryRN = ?",new String[]{itemPartNumberRN});
					
			int itemCount = cursor.getCount();
					
			String currentLocation = "";
			if(cursor.moveToFirst())
			{
				//go through entire cursor
				while(!cursor.isAfterLast())
				{
					String currentSerial = cursor.getString(0);
					currentLocation = cursor.getString(1);
	
					//if this location has not been encountered before, add it to the map and to the location adapter
					if(!locationSerials.containsKey(currentLocation))
					{
						locationSerials.put(currentLocation,new ArrayList<String>());
						serialPartLocation.add(currentLocation);
					}
								
					//add serial to map
					locationSerials.get(currentLocation).add(currentSerial);
	
					cursor.moveToNext();
				}
			}
				
			cursor.close();

			int quantityPurchased = serialMap.get(item);

			// A unit needs its own serial, so the count is capped by the serials on hand: 3 wanted
			// with 2 available gives 2 pairs, and 0 available gives none, an empty selection list
			// and no rows for that part.
			int quantity = quantityPurchased > itemCount ? itemCount:quantityPurchased; 
			
			final Spinner[] spinner = new Spinner[quantity];
			
			final LinearLayout finalTempLayout = scrollSpinnerLayout;
			final TextView finalTextTemp = new TextView(FlatRateMaterial.this);
			finalTextTemp.setText(item + " ("+quantity+")");
			finalTextTemp.setTextColor(TechAnywhereDroid.getTopBarColor(FlatRateMaterial.this));
			finalTextTemp.setPadding(0,10,0,0);
			finalTempLayout.addView(finalTextTemp);
				
			ArrayList<String> serial = new ArrayList<String>();
			ArrayList<String> location = new ArrayList<String>();
			
			// On the first build, empty lists are created and stored; on a rebuild, the stored
			// lists are read back so earlier choices are kept.
			if(selectionMap == null)
			{
				try
				{
					JSONObject serialEntry = new JSONObject();
					serialEntry.put("selections",serial);
					serialEntry.put("locations",location);
					selectionMapfinal.put(item,serialEntry);
				}
				catch(JSONException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				try
				{
					serial = (ArrayList<String>) selectionMap.get(item).get("selections");
					location = (ArrayList<String>) selectionMap.get(item).get("locations");
				}
				catch(JSONException e)
				{
					e.printStackTrace();
				}
			}
				
			for(int i = 0; i < quantity; i++)
			{

				if(selectionMap == null)
				{
					// One "" slot per unit, so list index i always belongs to spinner pair i.
					serial.add("");
					location.add("");
				}
				
				final int finalCount = i;
				final ArrayAdapter<String> serialNumberAdapter = new ArrayAdapter<String>(FlatRateMaterial.this,android.R.layout.simple_spinner_item);
				serialNumberAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				serialNumberAdapter.add("");
					
				final int finalItemCount = quantity;
				final int finalQuantity = quantity;
					
				final TableLayout tempTable = new TableLayout(this);
				tempTable.setColumnStretchable(1,true);
				tempTable.setPadding(0,10,0,0);

				/*
				 * End table should look like this:
				 *  __________________________
				 * | location:	 |	spinner		|
				 * | serial :		|	spinner		|
				 * |__________________________|
				 */
				TableRow tempTableRow = new TableRow(FlatRateMaterial.this);
				TableRow tempPartNumRow = new TableRow(FlatRateMaterial.this);
				TextView tempTextLocation = new TextView(FlatRateMaterial.this);
				TextView tempTextPartNum = new TextView(FlatRateMaterial.this);
				final Spinner tempPartLocation = new Spinner(FlatRateMaterial.this);
				final Spinner tempSerialNumber = new Spinner(FlatRateMaterial.this);
					
				tempPartLocation.setAdapter(serialPartLocation);
				tempPartLocation.setSelection(serialPartLocation.getPosition(location.get(i)));
					
				final ArrayList<String> finalLocations = location;
				final int finalTotal = quantity;
				final ArrayList<String> finalSerial = serial;
	
				final int finalI = i;
					
				// Stores the chosen location. Choosing "" empties this unit's serial spinner and
				// its serial; any other location refreshes every unit set to that location, this
				// one included.
				tempPartLocation.setOnItemSelectedListener(new OnItemSelectedListener()
				{
					@Override
					public void onItemSelected(AdapterView<?> arg0,View arg1,int arg2,long arg3)
					{
						String locationSelected = (String)tempPartLocation.getSelectedItem();
							
						finalLocations.set(finalI,locationSelected);
							
						//if the user selects the empty location field reset the adapter
						if(locationSelected.trim().equals(""))
						{
							final ArrayAdapter<String> serialNumberAdapter = new ArrayAdapter<String>(FlatRateMaterial.this,android.R.layout.simple_spinner_item);
							serialNumberAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							serialNumberAdapter.add("");
								
							tempSerialNumber.setAdapter(serialNumberAdapter);
								
							//there is now no selection - assign the Spinner's selection to its location in finalSerial
							finalSerial.set(finalI,"");
						}
						else
						{
							for(int c = 0; c < finalTotal; c++)
							{
								if(finalLocations.get(c).equals(locationSelected))
								{
									// Each refresh adds one to changesToIgnored, so the serial
									// callbacks caused by these adapter swaps are skipped.
									setAdapter(spinner[c],finalSerial,locationSerials,locationSelected,c,finalTotal);
								}
							}
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0){}
				});
					
				spinner[i] = tempSerialNumber;

				tempSerialNumber.setAdapter(serialNumberAdapter);
				tempSerialNumber.setSelection(serialNumberAdapter.getPosition(serial.get(finalCount)));

				tempSerialNumber.setOnItemSelectedListener(new OnItemSelectedListener()
				{
					@Override
					public void onItemSelected(AdapterView<?> arg0,View arg1,int arg2,long arg3)
					{
						//ignore the number of changes that will be the result of setting the adapter
						if(changesToIgnored > 0)
							changesToIgnored--;
						else
						{
							String locationSelected = (String)tempPartLocation.getSelectedItem();
							String serialSelected = (String)tempSerialNumber.getSelectedItem();
							//set serial to selected serial
							finalSerial.set(finalCount,serialSelected);
	
							//go through spinners and ensure that no other spinner selects the serial we've selected
							for(int d = 0; d < finalItemCount; d++)
							{
								if(d != finalCount && finalLocations.get(d).equals(locationSelected))
								{
									setAdapter(spinner[d],finalSerial,locationSerials,locationSelected,d,finalQuantity);
								}
							}
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0){}
	
				});
					
				tempTextLocation.setText("Location");
				tempTextLocation.setGravity(Gravity.CENTER_VERTICAL);
				tempTextPartNum.setText("Serial Number");
				tempTextPartNum.setGravity(Gravity.CENTER_VERTICAL);
				tempTableRow.addView(tempTextLocation,conTableRowParams);
				tempTableRow.addView(tempPartLocation);
					
				tempPartNumRow.addView(tempTextPartNum,conTableRowParams);
				tempPartNumRow.addView(tempSerialNumber);
					
				tempTable.addView(tempTableRow);
				tempTable.addView(tempPartNumRow);
				scrollSpinnerLayout.addView(tempTable,fillConParams);
				
				//Add a view divider between rows
				if(i != quantity-1)
				{
					TypedValue typedValue = new TypedValue();
					getTheme().resolveAttribute(android.R.attr.textColorPrimary,typedValue,true);
					int textColorPrimary = typedValue.data;
					
					View divider = new View(this);
					divider.setBackgroundColor(textColorPrimary);
					scrollSpinnerLayout.addView(divider, spacerParams);
				}
				
				// Units alternate the same backgrounds as the material rows.
				if(i%2 == 0)
					tempTable.setBackgroundResource(standardBackgroundResource);
				else
					tempTable.setBackgroundResource(altBackgroundResource);
			}
			
			//Add a view divider between different materials
			if(keys.hasNext())
			{	
				View divider = new View(this);
				divider.setBackgroundColor(TechAnywhereDroid.getTopBarColor(this));
				scrollSpinnerLayout.addView(divider, spacerParams);
			}
		}
		
		ScrollView serialScrollView = new ScrollView(this);
		serialScrollView.addView(scrollSpinnerLayout);
		
		final AlertDialog.Builder serialDialog = new AlertDialog.Builder(this);
		serialDialog.setView(serialScrollView);
		serialDialog.setTitle("Serial Flat Rate Materials");
		serialDialog.setPositiveButton("OK",new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				Calendar calendar = Calendar.getInstance();
				
				// Any unit without a serial, or a part whose lists cannot be read, blocks saving.
				boolean hasNull = false;
				for(Iterator<String> keys = selectionMapfinal.keySet().iterator(); keys.hasNext();)
				{
					String key = keys.next();
					try
					{
						ArrayList<String> serialList = (ArrayList<String>)selectionMapfinal.get(key).get("selections");
					
						for(int i = 0; i < serialList.size(); i++)
						{
							if(serialList.get(i).trim().equals(""))
							{
								hasNull = true;
								break;
							}
							
						}
						
						if(hasNull)
							break;
					}
					catch(JSONException e)
					{
						e.printStackTrace();
						hasNull = true;
					}
				}
				
				if(hasNull)
				{
					new AlertDialog.Builder(FlatRateMaterial.this).setIconAttribute(android.R.attr.alertDialogIcon).setTitle("Error").setMessage("Please make a serial number selection for all inventory items.").setNeutralButton("OK",new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog,int which)
						{
							// The error dialog's OK rebuilds the serial dialog with the same
							// selection map, since the serial dialog has already closed.
							buildSerialDialog(taxable,serialMap,materialInformation,selectionMapfinal);
						}
					}).show();
				}
				else
				{
					for(Iterator<String> keys = selectionMapfinal.keySet().iterator(); keys.hasNext();)
					{
						String key = keys.next();
						
						try
						{
							ArrayList<String> serialList = (ArrayList<String>)selectionMapfinal.get(key).get("selections");
							ArrayList<String> locationList = (ArrayList<String>)selectionMapfinal.get(key).get("locations");
							
							int index = -1;
							
							// Finds the material whose part number matches the key, so its
							// description and PartNumberRN can be written.
							for(int l = 0; l < materialInformation.length(); l++)
							{
								if(materialInformation.getJSONArray(l).getString(0).trim().equals(key.trim()))
								{
									index = l;
									break;
								}
							}
							
							boolean enableFlatRateBilling = false;
							
							try
							{
								enableFlatRateBilling = TechAnywhereDroid.configs.getBoolean("configEnableFlatRateBilling");
							}
							catch(JSONException e)
							{
								e.printStackTrace();
							}
							
							// Each chosen serial becomes its own row with quantity "1.00", the
							// location chosen for that unit and its serial number.
							for(int l = 0; l < serialList.size(); l++)
							{
								SimpleDateFormat newFormat = new SimpleDateFormat("yyyy-MM-dd",Locale.getDefault());
								String woDate = newFormat.format(calendar.getTime());

								String materialRN = "" + System.nanoTime();//just some unique numbers
								
								String[] inserts;
								if(isCOD)
								{
									String unitPrice = MaterialEditCOD.getUnitPrice(FlatRateMaterial.this,TechAnywhereDroid.getDatabase(FlatRateMaterial.this),materialInformation.getJSONArray(index).getString(0),currentWOId,woDate);
									// Price is 1.00 times the unit price rounded to 2 places.
									inserts = new String[]{"1.00","0",key,materialInformation.getJSONArray(index).getString(1),currentEquipId,currentWOId,materialRN,woDate,locationList.get(l),unitPrice,TechAnywhereDroid.convertToTwoDecimalPlaces(new BigDecimal("1.00").multiply(new BigDecimal(unitPrice)).setScale(2,BigDecimal.ROUND_HALF_UP).toString()),taxable,(enableFlatRateBilling?"0":"1.00"),materialInformation.getJSONArray(index).getString(6),serialList.get(l),newFlatRateRN,""};
								}
								else
								{
									inserts = new String[]{"1.00","",key,materialInformation.getJSONArray(index).getString(1),currentEquipId,currentWOId,materialRN,woDate,locationList.get(l),"","","",(enableFlatRateBilling?"0":"1.00"),materialInformation.getJSONArray(index).getString(6),serialList.get(l),newFlatRateRN,""};
								}
								
								//Capturing the material
								TechAnywhereDroid.getDatabase(FlatRateMaterial.this).execSQL("INSERT INTO wo_material_list "+
										"(Quantity, [Unit Cost], [Part Number], Description, [Equipment Id], "+
										"[PO#], [Work Order Id], Transmitted, "+
										"RN, Date, [Location Id], "+
										"[Unit Price], Price, Taxable, "+
										"BillQty, POQty, ServerPO, "+
										"[-], PartNumberRN, SignedOff, "+
										"PartSerialNumber, FlatRateRN, QuoteRN) "+
										"VALUES(?,?,?,?,?,''," +
										"?,'n',?," +
										"?,?,?,"+
										"?,?,?," +
										"'','','',?,'n',?,?,?)",inserts);			
								
								TechAnywhereDroid.updateRequirementTableWithInsertion(FlatRateMaterial.this,currentWOTechRn,materialRN,1);
							}
						}
						catch(JSONException e)
						{
							e.printStackTrace();
						}
					}
					
					finishActivity();
				}
				
			}
		});
		
		AlertDialog alert = serialDialog.create();
		// Not cancelable, and onBackPressed does nothing, so the dialog closes only through OK.
		alert.setCancelable(false);
		
		alert.show();
	}
	
	/**
	 * Rebuilds the serial list of one unit: "" followed by the serials at locationSelected,
	 * leaving out those held by other units of the same part but keeping this unit's own, then
	 * selects this unit's serial.
	 */
	private void setAdapter(Spinner spinner,ArrayList<String> serial,HashMap<String,ArrayList<String>> locationSerials,String locationSelected,int currentSpinner,int quantity)
	{
		ArrayAdapter<String> serialNumberAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item);
		serialNumberAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		serialNumberAdapter.add("");
		
		String currentSelectedItem;
		int numberRemoved = 0;
		int indexToSelect = 0;
		
		if(!locationSelected.trim().equals(""))
		{
			ArrayList<String> initialSerial = locationSerials.get(locationSelected);
			
			//go through serials for a certain location and rule out serials already selected from adapter
			for(int a = 0; a < initialSerial.size(); a++)
			{
				//current string for comparison
				currentSelectedItem = initialSerial.get(a);
				
				// The position counts the leading "" and the entries left out so far. With serials
				// [S1, S2, S3], another unit holding S1 and this one S3, the list is ["", S2, S3]
				// and the index is 2+1-1 = 2, which is S3.
				if(serial.get(currentSpinner).equals(currentSelectedItem))
					indexToSelect = (a+1)-(numberRemoved);
				//a serial already selected by another spinner is not added
				if(!serial.contains(currentSelectedItem) || serial.get(currentSpinner).equals(currentSelectedItem))
				{
					serialNumberAdapter.add(initialSerial.get(a));
				}
				else
				{
					numberRemoved++;
				}
			}
		}
		
		spinner.setAdapter(serialNumberAdapter);
		spinner.setSelection(indexToSelect);
		
		// Marks the selection callback this swap triggers so the serial spinner listener skips it.
		changesToIgnored++;
	}
	
	//the back button is ignored on this screen
	@Override
	public void onBackPressed(){}	
	
	/**
	 * Sends flatRateId and quantity back to the caller; the result code tells the caller which
	 * mode ended.
	 */
	private void finishActivity()
	{
		Intent intent = new Intent();
		
		Bundle bundle = new Bundle();
		bundle.putString("flatRateId",flatRateId);
		bundle.putString("quantity",quantity);
		
		intent.putExtras(bundle);
		
		if(newFlatRateRN.equals("-1"))
			setResult(Activity.RESULT_CANCELED,intent);
		else
			setResult(Activity.RESULT_FIRST_USER,intent);
		
		finish();
	}
}
