/*
 * Shows the miscellaneous lines stored in the local wo_other_list table for one work order and one
 * piece of equipment, and lets the technician add, edit, delete or submit them. getData builds the
 * screen in one of three modes: NORMAL shows add buttons and opens an edit screen on tap, while
 * REMOVING and SUBMITTING swap in a checkbox list whose action button deletes or sends the checked
 * lines. The uid list maps row positions to line RNs for every click handler, and the already flag
 * stops focus changes from rebuilding the list while a checkbox mode is open. A background
 * request, which first needs a logged-in technician, fetches purchase-order miscellaneous lines
 * the server reports as missing and lists each with a reason. Static helpers decide whether a line
 * may still be changed and delete lines.
 */
package com.lorrilia.techanywhere;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrilia.helpers.CustomBarParams;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Miscellaneous extends BaseListActivity {
	/**
	 * Row RNs indexed by list position, filled by getData from the RN column; every click,
	 * long-click and checked-line lookup turns a position into an RN through this list.
	 */
	private final ArrayList<String> uid = new ArrayList<String>();;
	private String currentWOId = "";
	private String currentEquipId = "";
	private String currentWODateScheduled = "";
	private String currentWOTechRn; 
	
	/**
	 * The extras this activity was started with, reused as the extras for the edit screen with
	 * misc_rn overwritten for the tapped row.
	 */
	private Bundle currentBundle;
	private boolean currentWOCOD;
	
	private Activity miscActivity;
	
	/**
	 * True while a REMOVING or SUBMITTING list is open, so onWindowFocusChanged does not rebuild
	 * the NORMAL list over it.
	 */
	private boolean already;
	private CBTableAdapter cbAdapter;
	
	/**
	 * Set once the missing purchase-order request has been sent or is turned off in the configs,
	 * so getData, which runs on every focus gain, triggers it at most once.
	 */
	private boolean autoRequestMade = false;
	/**
	 * Progress dialog of the missing purchase-order request, assigned on the UI thread and later
	 * cancelled from runnables posted by the worker thread, by the error dialog or by the results
	 * dialog.
	 */
	private AlertDialog dialog;
	
	/**
	 * NORMAL shows the add layout; SUBMITTING and REMOVING show the checkbox layout and differ
	 * only in the action button's label and what it does.
	 */
	private enum MultipleMode {NORMAL,
							   SUBMITTING,
							   REMOVING};
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		already = false;
		miscActivity = this;
		// The extras must be present: the reads below call methods on data, so a launch without
		// extras fails here.
		Bundle data = getIntent().getExtras();
		currentBundle = data;
		currentWOCOD = data.getBoolean("wo_cod");
		currentWOId = data.getString("wo_id");
		currentEquipId = data.getString("equip_id");
		currentWODateScheduled = data.getString("wo_date");
		currentWOTechRn = data.getString("woTechRn");
		setTitle(getString(R.string.miscellaneousTitle) + currentEquipId);
		
		// The work order id is passed along with no custom bar parameters.
		TechAnywhereDroid.setupCustomActionBarForActivity(this, currentWOId, new CustomBarParams(false, null));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.materialmenu, menu);
		return true;
	}
	
	@Override 
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		bundle.putString("TechId",TechAnywhereDroid.TechnicianId);
		bundle.putString("configs", TechAnywhereDroid.configs.toString());
	}
	
	@Override
	public void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
		TechAnywhereDroid.TechnicianId = bundle.getString("TechId");
		TechAnywhereDroid.restoreConfigsFromString(bundle.getString("configs"));
    }
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		// 18097 is passed back up the chain, so a home request from any child screen closes this
		// screen too, whatever the request code.
		if (resultCode == TechAnywhereDroid.homeResult) {
			setResult(TechAnywhereDroid.homeResult);
			finish();
		} else if (requestCode == 0) {
			if (resultCode == RESULT_FIRST_USER) { //authenticated
				sendMissingPurchaseOrderMiscellaneousRequest();
			} else { 
				// Any other result on request 0 closes this screen only while the automatic
				// request has not yet been made, for example when the login started by that
				// request was abandoned.
				if (!autoRequestMade) {
	    			finish();
				}
			}
		} else if (resultCode == RESULT_OK) {
			new AlertDialog.Builder(miscActivity).setIconAttribute(android.R.attr.alertDialogIcon).
				setTitle(R.string.Error).
				setMessage(R.string.NoOtherRatesInDatabase).
				setNeutralButton(R.string.OK, null).
				show();
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Focus returns after each child screen or dialog closes, so this reloads the list from
		// the database each time unless a checkbox mode has set already.
		if (hasFocus && !already) {
			getData(currentWOId, currentEquipId, MultipleMode.NORMAL);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.aedhome:
			// Same result code that onActivityResult forwards, so screens above this one also
			// close.
			setResult(TechAnywhereDroid.homeResult);
			finish();
			return true;
        case R.id.submit:
			// Set before getData so the focus change caused by swapping layouts does not bring
			// back the NORMAL list.
			already = true;
			getData(currentWOId, currentEquipId, MultipleMode.SUBMITTING);
			return true;
		case R.id.aedmissingPOParts:
			sendMissingPurchaseOrderMiscellaneousRequest();
			return true;
		case R.id.removeMultiple:
			already = true;
			getData(currentWOId, currentEquipId, MultipleMode.REMOVING);
			return true;
		}	
			return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Marks every row that is not disabled as checked, leaving disabled rows unchanged, then sets
	 * the adapter again so the list redraws with the new values.
	 */
	private void deselectCBs() {
		for(int index = 0; index < cbAdapter.checkedValues.length; index++) {
			if (!cbAdapter.disabled[index]) 
				cbAdapter.checkedValues[index] = true;
		}
		
		setListAdapter(cbAdapter);
	}
	
	/**
	 * Clears the check on every row that is not disabled, leaving disabled rows unchanged, then
	 * sets the adapter again to redraw.
	 */
	private void selectCBs() {
		for(int index = 0; index < cbAdapter.checkedValues.length; index++) {
			if (!cbAdapter.disabled[index]) 
				cbAdapter.checkedValues[index] = false;
		}
		
		setListAdapter(cbAdapter);
	}
	
	/**
	 * Collects the RN of every checked position, including rows getData pre-checked, relying on
	 * checkedValues and uid sharing the same row order.
	 */
	private ArrayList<String> checkedMiscLines() {
		ArrayList<String> result = new ArrayList<String>();
		for (int index = 0; index < cbAdapter.checkedValues.length; index++) {
			if (cbAdapter.checkedValues[index]) {
				result.add(uid.get(index));
			}
		}
		return result;
	}
	
	
	/**
	 * Queries the lines for the work order and equipment, builds the row arrays, then installs the
	 * layout, adapter and listeners for the given mode; it also sends the automatic purchase-order
	 * request the first time it runs.
	 */
	private void getData(String woRn, String equipId, final MultipleMode mode) {
		boolean addMode
			   = (mode == MultipleMode.NORMAL);
		String[] args = {woRn, equipId};
		// CheckFlag is 'y' for lines already transmitted or signed off, so ordering by it lists
		// lines that can still change first, then groups by PO#.
		Cursor cursor = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT Quantity, [Other Rate Id] AS [Other Rate], [Other Rate Description] AS Description, Date, RN, 'n', [PO#], " + 
		 													  "CASE WHEN Transmitted = 'y' OR SignedOff = 'y' THEN 'y' ELSE 'n' END AS CheckFlag FROM " +
		 													  "wo_other_list WHERE [Work Order Id] = ? AND [Equipment Id] = ? ORDER BY CheckFlag, [PO#]", args);
		List<String[]> results = new LinkedList<String[]>();
		String[] columnNames = cursor.getColumnNames();
		int columnWeights[] = new int[cursor.getColumnCount()];
		// One flag per row, indexed by cursor position; only rows given a marker below are set,
		// and the array becomes the initial checkbox state in the checkbox modes.
		boolean[] checkedValues = new boolean[cursor.getCount()];
		if (cursor.moveToFirst()) {
			while(!cursor.isAfterLast()) {
				// The last four query columns (RN, the literal 'n', PO# and CheckFlag) are used
				// only as flags and keys, so each row shows four cells: Quantity, Other Rate,
				// Description and Date.
				String[] sa = new String[cursor.getColumnCount() - 4];
				for(int index = 0; index < cursor.getColumnCount() - 4; index++) {
					// The first cell gets at most one marker suffix, tested in order: the column
					// at count-3, then CheckFlag, then a non-empty PO#; a row with CheckFlag 'y'
					// and a PO number only gets the "|useImage" marker. Any marked row starts
					// checked.
					if (index == 0 && cursor.getString(cursor.getColumnCount() - 3).trim().toLowerCase().equals("y")) {		
						sa[index] = cursor.getString(index) + this.getString(R.string.pipeIMPORTED);
						checkedValues[cursor.getPosition()] = true;
					} else if (index == 0 && cursor.getString(cursor.getColumnCount() - 1).trim().toLowerCase().equals("y")) {
						sa[index] = cursor.getString(index) + "|useImage";
						checkedValues[cursor.getPosition()] = true;
					} else if (index == 0 && !cursor.getString(cursor.getColumnCount() - 2).trim().equals("")) {
						sa[index] = cursor.getString(index) + this.getString(R.string.pipePO);
						checkedValues[cursor.getPosition()] = true;
					} else {
						sa[index] = cursor.getString(index);
					}
				}
				
				// RN sits at column count-4 (index 4 of 8), so position i in uid always matches
				// row i of results.
				uid.add(cursor.getPosition(), cursor.getString(cursor.getColumnCount() - 4));
				results.add(sa);
				cursor.moveToNext();
			}
		}
		cursor.close();
		
		ListTableAdapter adapter = new ListTableAdapter(this, columnNames, results, columnWeights);
		setListAdapter(adapter);
		
		// Only NORMAL mode builds the add layout; both checkbox modes share the else branch.
		if (addMode) {
			setListAdapter(new ListTableAdapter(this, columnNames, results, columnWeights, 
					TechAnywhereDroid.buildRightTextMapForImportedText(this, theme), 
					new int[] {TechAnywhereDroid.getOkDrawable(theme)}));
			setContentView(R.layout.listview_add_material);
			Button btnAdd = (Button)findViewById(R.id.btnAdd);
			btnAdd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Bundle dataBundle = new Bundle();
					dataBundle.putString("wo_id", currentWOId);
					dataBundle.putString("wo_date", currentWODateScheduled);
					// Passes "0" as misc_rn instead of an RN taken from uid, and picks the COD or
					// plain edit screen from the wo_cod extra.
					dataBundle.putString("misc_rn", "0");
					dataBundle.putString("equip_id", currentEquipId);
					dataBundle.putString("woTechRn", currentWOTechRn);
					Intent intent;
					if (currentWOCOD)
						intent = new Intent(Miscellaneous.this, MiscellaneousEditCOD.class);
					else 
						intent = new Intent(Miscellaneous.this, MiscellaneousEdit.class);	
					intent.putExtras(dataBundle);
					// Request code 0 sends the return through the same onActivityResult branch as
					// a login.
					startActivityForResult(intent, 0);
				}
			});
			
			boolean configEnableAddPOButton = false;
			boolean configEnablePurchaseOrders = false;
			
			// A missing config key throws, and the catch leaves that flag false, so the
			// purchase-order button is hidden.
			try {
				configEnableAddPOButton = TechAnywhereDroid.configs.getBoolean("configEnableAddPOButton");
				configEnablePurchaseOrders = TechAnywhereDroid.configs.getBoolean("configEnablePurchaseOrders");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			Button btnAddPO = (Button)findViewById(R.id.btnAddPO);
			
			// The button is shown only when both configs are true; otherwise it is removed from
			// the layout.
			if (configEnableAddPOButton && configEnablePurchaseOrders) {
				View.OnClickListener temp = null;
				temp = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Bundle dataBundle = new Bundle();
						dataBundle.putString("wo_id", currentWOId);
						dataBundle.putString("woTechRn", currentWOTechRn);
						dataBundle.putString("equipmentId", currentEquipId);
						Intent intent = new Intent(Miscellaneous.this, PurchaseOrders.class);
						intent.putExtras(dataBundle);
						// Request code 1 reaches the RESULT_OK branch of onActivityResult rather
						// than the login branch.
						startActivityForResult(intent, 1);
					}
				};
				
				btnAddPO.setOnClickListener(temp);
			} else {
				btnAddPO.setVisibility(View.GONE);
			}
		} else {
			// Starts with the pre-checked flags built above, so marked lines begin checked.
			cbAdapter = new CBTableAdapter(this, columnNames, results, columnWeights, checkedValues, 
					TechAnywhereDroid.buildRightTextMapForImportedText(this, theme), 
					new int[] {TechAnywhereDroid.getOkDrawable(theme)});
			setListAdapter(cbAdapter);
			setContentView(R.layout.listview_remove);
			Button btnCancel = (Button)findViewById(R.id.btnCancel);
			btnCancel.setOnClickListener(new View.OnClickListener() {
				// Clears already and rebuilds in NORMAL mode, leaving the checkbox layout without
				// acting on anything.
				public void onClick(View view) {
					already = false;
					getData(currentWOId, currentEquipId, MultipleMode.NORMAL);
				}
			});
			
			Button btnDelete = (Button)findViewById(R.id.btnDelete);
			if (mode == MultipleMode.REMOVING) {
				btnDelete.setText(R.string.Delete);
			} else if (mode == MultipleMode.SUBMITTING) {
				btnDelete.setText(R.string.Submit);
			}
			btnDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ArrayList<String> deleteItems = checkedMiscLines();
					// Nothing happens when no row is checked. Otherwise already is cleared so the
					// next focus gain, after the confirmation dialog, rebuilds the NORMAL list.
					if (deleteItems.size() > 0) {
						already = false;
						
						if (mode == MultipleMode.REMOVING) {
							confirmMultipleMiscDeletion(miscActivity, currentEquipId, deleteItems, miscActivity, currentWOTechRn);
						} else {
							// The submission takes one RN list per table, and only wo_other_list
							// is sent, so the outer list holds a single entry.
							ArrayList<ArrayList<String>> aaS = new ArrayList<ArrayList <String>>();
							aaS.add(deleteItems);
							confirmSubmitSelectedMiscellaneous(aaS);
						}
					}
				}	
			});
			
			final CheckBox masterCB = (CheckBox)findViewById(R.id.masterCB);
			masterCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Checking the master box marks all enabled rows and relabels it to deselect;
					// unchecking clears them and relabels it to select.
					if (isChecked) {
						deselectCBs();
						masterCB.setText(R.string.DeselectAll);
					} else {
						selectCBs();
						masterCB.setText(R.string.SelectAll);
					}
				}
			});
		}
		
		ListView lv = getListView();
		int topBarColor = TechAnywhereDroid.getTopBarColor(this);
		// Three stops of the same color give a plain line in the top-bar color, drawn one pixel
		// high.
		GradientDrawable divider = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {topBarColor, topBarColor, topBarColor});
		lv.setDivider(divider);
		lv.setDividerHeight(1);
		lv.setTextFilterEnabled(true);
		lv.setScrollingCacheEnabled(false);
		
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				String currentMiscRn = uid.get(position);
				// The check shows its own error dialog when the line is transmitted, signed off or
				// on a purchase order; only a line that passes gets the delete confirmation, which
				// does not finish this screen.
				if (checkMiscLineForEdit(miscActivity, currentEquipId, currentMiscRn, true, "deleted")) 
					confirmMiscDeletion(miscActivity, currentEquipId, currentMiscRn, false, currentWOTechRn);
				return true;
			}	
		});
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Both branches do the same thing apart from the target screen: the COD editor
				// when the work order has wo_cod set, otherwise the plain editor.
				if (currentWOCOD) {
					if (uid.get(position) != null) {
						String currentMiscRn = uid.get(position);
						currentBundle.putString("misc_rn", currentMiscRn);
						Intent intent = new Intent(view.getContext(), MiscellaneousEditCOD.class);
						intent.putExtras(currentBundle);
						startActivityForResult(intent, 0);
					}
				} else { 
					if (uid.get(position) != null) {
						String currentMiscRn = uid.get(position);
						currentBundle.putString("misc_rn", currentMiscRn);
						Intent intent = new Intent(view.getContext(), MiscellaneousEdit.class);
						intent.putExtras(currentBundle);
						startActivityForResult(intent, 0);
					}
				}
			}
		});
		
		boolean configAutoCheckMissingPOItems = false;
		try {
			configAutoCheckMissingPOItems = TechAnywhereDroid.configs.getBoolean("configAutoCheckMissingPOItems");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// With the config off or missing, the request is marked as made so it is never sent
		// automatically; the menu item can still send it.
		if (!configAutoCheckMissingPOItems) {
			autoRequestMade = true;
		}
		
		if (!autoRequestMade) {
			sendMissingPurchaseOrderMiscellaneousRequest();
		}
	}
	
	/**
	 * Without a stored password the Login screen opens on request 0 and onActivityResult resends
	 * this request after a successful login; otherwise the server query runs on a new thread.
	 */
	private void sendMissingPurchaseOrderMiscellaneousRequest() {
		if (TechAnywhereDroid.TechnicianPassword == null) {
			Intent loginScreen = new Intent(this, Login.class);
			startActivityForResult(loginScreen, 0);
		} else {
			// Set before the thread starts so later getData calls, triggered by focus changes, do
			// not send a second request.
			autoRequestMade = true;
			final Activity miscActivity = this;
			Thread grabPOs = new Thread() {
				public void run() {
					// Posted before the network call, and the UI thread runs posted runnables in
					// order, so dialog is assigned before any later runnable cancels it.
					runOnUiThread(new Runnable() {
						public void run() {
							dialog = ProgressDialog.show(miscActivity, "", getString(R.string.samproMiscellaneousSendRequestMessage), true);
						}
					}); 
					
					try {
						JSONObject queryParams = new JSONObject();
						queryParams.put("workOrderId", currentWOId);
						
						// Asks the server to run the named query for this work order; the result
						// is read from with.run_queries under the same name.
						String response = dbxchangeRequests.sendRunQueriesRequest("retrieve_missing_purchase_order_other", queryParams, TechAnywhereDroid.getDBXchangePath(miscActivity));
						JSONObject responseJO = new JSONObject(response);
						JSONArray responseJA = responseJO.getJSONObject("with").getJSONObject("run_queries").getJSONArray("retrieve_missing_purchase_order_other");
						
						// An empty result closes the progress dialog and shows a short toast; any
						// rows go to a results dialog built on the UI thread.
						if (responseJA.length() == 0) {
							runOnUiThread(new Runnable() {
								public void run() {
									dialog.cancel();
									Toast.makeText(miscActivity, R.string.NoMissingPurchaseOrderMiscellaneous, Toast.LENGTH_SHORT).show();
								}
							});
						} else { 
							final JSONArray missingArray = responseJA;
							final Runnable helperRunnable = new Runnable() {
								public void run() {
									List<String[]> lineItems = new LinkedList<String[]>();
									try {
										for (int index = 0; index < missingArray.length(); index++) {
											JSONArray ja = missingArray.getJSONArray(index);
											// Cells 0 to 5 of each server row are copied as-is and
											// the seventh cell holds the reason text built from
											// cells 8, 9 and 10.
											String[] sa = new String[7];
											
											for (int jj = 0; jj < 6; jj++) {
												sa[jj] = ja.getString(jj);
											}
											
											String reason = "";
											// Cell 8 equal to 0 gives the no-equipment reason.
											// Otherwise cells 9 and 10 combine: inactive y and
											// denied y give the inactive text plus the denied
											// suffix; only denied y gives the denied text;
											// inactive y and denied n give the inactive text plus
											// "."; both n give just ".".
											if (ja.getInt(8) == 0)
												reason = getString(R.string.NoEquipmentOnRecord);
											else {
												if (ja.getString(9).toLowerCase(Locale.getDefault()).trim().equals("y"))
													reason = getString(R.string.EquipmentIsInactive);
												if (ja.getString(10).toLowerCase(Locale.getDefault()).trim().equals("y"))
													if (reason.equals(""))
														reason = getString(R.string.EquipmentIsDeniedTAAccess);
													else
														reason = reason + getString(R.string.andIsDeniedTAAccess);
												else 
													reason = reason + ".";
											}
									
											sa[6] = reason;
											lineItems.add(sa);
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
									
									String[] headings = {getString(R.string.RcvdQty),
														 getString(R.string.Price),
														 getString(R.string.OtherRate),
														 getString(R.string.Description),
														 getString(R.string.EquipmentId),
														 getString(R.string.PurchaseOrderId),
														 getString(R.string.Reason)};
									
									// All-zero weights, the same as those getData passes for the
									// main list.
									int[] columnWeights = new int[7];
									
									LinearLayout layout = (LinearLayout)View.inflate(miscActivity, R.layout.listview_with_heading, null);
									((TextView)layout.findViewById(R.id.listview_heading)).setText(R.string.PleaseContactBackOfficeWithReasonToFixPurchaseOrder);
									TypedArray attribs = obtainStyledAttributes(
																new int[] {
																	R.attr.standardBackgrondDrawable,
																	R.attr.altBackgroundDrawable	
																});
									// Background drawable from the theme's
									// standardBackgrondDrawable attribute, 0 when the theme has
									// none; it and the selector are applied only above API level
									// 10.
									int resId = attribs.getResourceId(0, 0);
									attribs.recycle();
									
									ListView lv = (ListView)layout.findViewById(R.id.listView);
									int topBarColor = TechAnywhereDroid.getTopBarColor(miscActivity);
									lv.setAdapter(new ListTableAdapter(miscActivity, headings, lineItems, columnWeights));
									GradientDrawable divider = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {topBarColor, topBarColor, topBarColor});
									lv.setDivider(divider);
									lv.setDividerHeight(1);
									lv.setTextFilterEnabled(true);
									if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
										lv.setBackgroundResource(resId);
										lv.setSelector(TechAnywhereDroid.listSelectorDrawableTheme);
									}
									lv.setScrollingCacheEnabled(false);

									layout.setPadding(10, 10, 10, 10);
									
									AlertDialog.Builder miscDialog = new AlertDialog.Builder(miscActivity);
									miscDialog.setView(layout);
									miscDialog.setTitle(getString(R.string.MissingPurchaseOrderMiscellaneous));
									miscDialog.setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											// closes the progress dialog that stays open behind this list
											Miscellaneous.this.dialog.cancel();
										}
									});
									
									AlertDialog miscellaneousToShow = miscDialog.create();
									// The dialog is not cancelable, so it closes only through OK,
									// whose handler also closes the progress dialog.
									miscellaneousToShow.setCancelable(false);
									miscellaneousToShow.show();
								}
							};
							
							runOnUiThread(helperRunnable);
						}
					} catch (JSONException e) {
						// JSONObject and JSONArray errors
						e.printStackTrace();
						// Every failure, parse, encoding or other, ends in the same retry dialog.
						buildErrorDialog();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						buildErrorDialog();
					} catch (Exception e) {
						// all other errors 
						e.printStackTrace();
						buildErrorDialog();
					}	
				}
			};
			
			grabPOs.start();
		}
	}
	
	/**
	 * Shows a retry question on the UI thread, where YES runs the request again, and closes the
	 * progress dialog left open by the failed request.
	 */
	private void buildErrorDialog() {
		runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(miscActivity).setIconAttribute(android.R.attr.alertDialogIcon).
				setTitle(R.string.Error).
				setMessage(R.string.SendingPurchaseOrderMiscellaneousErrorWithRetryQuestion).
				setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						sendMissingPurchaseOrderMiscellaneousRequest();
					}
				}).setNegativeButton(R.string.NO, null).
				show();
				
				dialog.cancel();
			}
		});
	}
	
	/**
	 * Checks if the current miscellaneous entry may be edited or deleted (i.e., has not been transmitted, signed off or put on a purchase order)
	 * @param activity - activity from which we are checking the miscellaneous line
	 * @param currentEquipId - current equipment id of the miscellaneous line
	 * @param currentMiscRn - rn of the miscellaneous line that we are editing
	 * @param error - whether we should report transmitted or signed off lines through a dialog 
	 * @param action - action named in the error message
	 * @return - whether the miscellaneous line can be edited
	 */
	public static boolean checkMiscLineForEdit(
			Activity activity,
			String currentEquipId,
			String currentMiscRn,
			boolean error, String action) {
		// Runs up to three checks in order and returns false at the first one that matches:
		// transmitted, signed off, then, only for "deleted", on a purchase order.
		String[] args = {currentMiscRn};
		
		Cursor labCursor = TechAnywhereDroid.getDatabase(activity).rawQuery("SELECT COUNT(*) FROM wo_other_list WHERE Transmitted = 'y' and RN = ?", args);

		// COUNT(*) comes back as text, so any value other than "0" means the line was transmitted.
		if (labCursor.moveToFirst() && !labCursor.getString(0).equals("0")) {
			// error check - we shouldn't delete lines that were already
			// transmitted
			if (error) {
				new AlertDialog.Builder(activity).
					setIconAttribute(android.R.attr.alertDialogIcon).
					setTitle(R.string.Error).
					setMessage(activity.getString(R.string.AlreadyTransmittedMiscellaneousLine, currentEquipId, action)).
					setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) { }
					}).setCancelable(false).show();
			}
			labCursor.close();
			return false;
		}

		labCursor.close();
		labCursor = TechAnywhereDroid.getDatabase(activity).rawQuery("SELECT SignedOff FROM wo_other_list WHERE RN = ?", args);

		// The signed-off check compares to a lowercase "y" exactly; a line with no row in the
		// table passes both of these checks.
		if (labCursor.moveToFirst() && labCursor.getString(0).equals("y")) {
			// error check - we shouldn't delete lines that were already
			// signed off
			if (error) {
				new AlertDialog.Builder(activity).
					setIconAttribute(android.R.attr.alertDialogIcon).
					setTitle(R.string.Error).
					setMessage(activity.getString(R.string.AlreadyAppearedMiscellaneousLine, currentEquipId, action)).
					setNeutralButton(R.string.OK, null).
					setCancelable(false).show();
			}
			labCursor.close();
			return false;
		}
		
		labCursor.close();
		
		// The purchase-order check runs only for "deleted", and its dialog is shown even when
		// error is false.
		if (action.equals("deleted")) {
			labCursor = TechAnywhereDroid.getDatabase(activity).rawQuery("SELECT COUNT(*) FROM wo_other_list WHERE [PO#] != '' and RN = ?", args);

			if (labCursor.moveToFirst() && !labCursor.getString(0).equals("0")) {
				// error check - we shouldn't delete lines that belong
				// to a purchase order
				new AlertDialog.Builder(activity).
					setIconAttribute(android.R.attr.alertDialogIcon).
					setTitle(R.string.Error).
					setMessage(activity.getString(R.string.PurchaseOrderMiscellaneousLine, currentEquipId, action)).
					setNeutralButton(R.string.OK, null).
					setCancelable(false).show();
				labCursor.close();
				return false;
			}
			labCursor.close();
		}
		
		return true;
	}
	
	/**
	 * Confirms that they actually want to delete this misc
	 * @param activity - activity from which we are conducting the miscellaneous deletion
	 * @param currentEquipId - current equipment id of the misc line
	 */
	public static void confirmMiscDeletion(
			final Activity activity,
			String currentEquipId,
			final String currentMiscRn, 
			final boolean shouldFinish,
			final String woTechRn) {

		new AlertDialog.Builder(activity).
			setIconAttribute(android.R.attr.alertDialogIcon).
			setTitle(R.string.Confirm).
			setMessage("Are you sure that you want to remove the miscellaneous line for the equipment Id: " + currentEquipId).
			setPositiveButton(R.string.YES,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The row is deleted before the screen finishes; with shouldFinish true
						// the caller receives result code 5.
						removeMisc(activity, currentMiscRn, woTechRn);
						if (shouldFinish) {
							activity.setResult(5);
							activity.finish();
						}
					}
				}
			).setNegativeButton(R.string.NO, null).setCancelable(false).show();
	}

	/**
	 * Confirms that they actually want to delete this misc
	 * @param activity - activity from which we are conducting the miscellaneous deletion
	 * @param currentEquipId - current equipment id of the misc line(s)
	 * @param currentMiscRn - rn's of the misc lines to be removed
	 * @param context - should be the calling MiscellaneousList activity
	 */
	public static void confirmMultipleMiscDeletion(
			final Activity activity,
			final String currentEquipId,
			final ArrayList<String> currentMiscRn,
			Context context,
			final String woTechRn) {

		new AlertDialog.Builder(activity).
			setIconAttribute(android.R.attr.alertDialogIcon).
			setTitle(R.string.Confirm).
			setMessage("Are you sure that you want to remove these lines of miscellaneous for the equipment Id: " + currentEquipId).
			setPositiveButton("YES",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// The value is the failure flag from removeMultipleMisc, so this
							// dialog appears when at least one checked line was skipped, while the
							// other lines are still deleted.
							boolean success = removeMultipleMisc(activity, currentEquipId, currentMiscRn, woTechRn);
							if (success) {
								new AlertDialog.Builder(activity).
									setIconAttribute(android.R.attr.alertDialogIcon).
									setTitle(R.string.Error).
									setMessage(R.string.AtLeastOneLineUnableToBeDeletedSinceTransmittted).
									setNeutralButton(R.string.OK, null).
									show();
							}
						}
					}
			).setNegativeButton(R.string.NO, null).setCancelable(false).show();		
	}

	
	/**
	 * Remove a miscellaneous by RN
	 * @param activity - activity we are calling this from
	 * @param miscellaneousRn - rn to be deleted
	 */
	public static void removeMisc(
			Activity activity,
			String miscellaneousRn,
			String woTechRn) {
		try {
			Object[] args2 = {miscellaneousRn};
			
			// Deletes the line by RN, then updates the requirement table with the same RN; any
			// exception from either step is shown as a toast rather than thrown.
			TechAnywhereDroid.getDatabase(activity).execSQL("DELETE FROM wo_other_list WHERE RN = ?", args2);
			TechAnywhereDroid.updateRequirementTableWithDeletion(activity, woTechRn, miscellaneousRn, 2);
		} catch (Exception e) {
			Toast.makeText(activity, R.string.FailedToDeleteMiscellaneous, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Find whether a miscellaneous is taxed or not 
	 * @param db - SQLite database
	 * @param woRn - current work order id
	 * @return whether the line is taxed (Y or N == TaxOther or Non-taxable)
	 */
	public static String findMiscellaneousTaxableFlagForWorkOrder(SQLiteDatabase db, String woRn) {
		// Yields 'N' when the work order itself has Taxable 'N', otherwise the TaxOther value of
		// its tax group; an empty string is returned when the work order or its tax group is not
		// found.
		String taxables = "SELECT CASE WHEN wo_list.Taxable = 'N' THEN 'N' ELSE TaxOther END " +
				  		  "FROM static_tax_group_list, wo_list " +
				  		  "WHERE static_tax_group_list.TaxGroupRn = wo_list.TaxGroupRn AND wo_list.[Work Order Id] = ?";
		
		String[] args = {woRn};
				  
		Cursor wplTaxes = db.rawQuery(taxables, args);
		String taxable = "";
		
		if (wplTaxes.moveToFirst())
			taxable = wplTaxes.getString(0);
		
		wplTaxes.close();
		return taxable;
	}
	
	/**
	 * Delete multiple miscellaneous lines, only if they may be edited
	 * @param activity - current activity from which this will be called
	 * @param currentEquipId - current equipment id for the miscellaneous lines
	 * @param multipleMisc - list of miscellaneous rn's to be removed
	 * @return whether there was an error (i.e., if one or more lines were not deleted)
	 */
	private static boolean removeMultipleMisc(
			Activity activity, 
			String currentEquipId, 
			ArrayList<String> multipleMisc,
			String woTechRn) {

		try {
			boolean failure = false;
			// Each RN is checked without error dialogs and deleted only if it passes; a failing
			// line sets failure and the loop goes on to the rest.
			for (int index = 0; index < multipleMisc.size(); index++) {
				if (checkMiscLineForEdit(activity, currentEquipId, multipleMisc.get(index), false, "deleted")) {
					removeMisc(activity, multipleMisc.get(index), woTechRn);
				} else {
					failure = true; 
				}
			}
			return failure;
		} catch (Exception e) {
			Toast.makeText(activity, R.string.FailedToRemoveLaborToastMessage, Toast.LENGTH_SHORT).show();
			// An exception in the loop reports false, the same value as a run where every line was
			// deleted.
			return false;
		}
	}
	
	/**
	 * Asks for confirmation, and only YES starts the submission with the checked lines.
	 */
	private void confirmSubmitSelectedMiscellaneous(final ArrayList<ArrayList<String>> checkedLines) {
		new AlertDialog.Builder(this).
			setIconAttribute(android.R.attr.alertDialogIcon).
			setTitle(R.string.Confirm).
			setMessage(R.string.SubmitMiscellaneousQuestion).
			setPositiveButton(R.string.YES, 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						submitSelectedMiscellaenous(checkedLines);
					}
				}
			).setNegativeButton(R.string.NO, null).setCancelable(false).show();
	}
	
	private void submitSelectedMiscellaenous(final ArrayList<ArrayList<String>> checkedLines) {
		// The progress dialog opens on the UI thread before the worker starts; the finally block
		// closes it whether the submission worked or failed.
		final ProgressDialog dialog = ProgressDialog.show(this, getString(R.string.PleaseWait), getString(R.string.SubmittingDataDotDotDot));
		Thread t = new Thread() {
			public void run() {
				try {		    				
    				MessageBuilder messageBuilder = new MessageBuilder();
					// Builds a message of type 1 from the listed table and checked RNs, then sends
					// message type 1 to the server on this worker thread.
					messageBuilder.build(1,
    								  	 miscActivity,
    								  	 new String[] {"wo_other_list"},
    								  	 checkedLines); 
    				
        			dbxchangeRequests requestProcessor = new dbxchangeRequests(miscActivity);
                	requestProcessor.processMessagesTables(new int[] {1});
				} catch (Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						public void run() {
							new AlertDialog.Builder(miscActivity).
								setIconAttribute(android.R.attr.alertDialogIcon).
								setTitle(R.string.Error).
								setMessage(R.string.ErrorWhenSubmittingMiscellaneousWithRetryQuestion).
								setPositiveButton(R.string.YES, 
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											// Retrying starts a new submission with the same lines
											// and its own progress dialog.
											submitSelectedMiscellaenous(checkedLines);
										}
									}
								).setNegativeButton(R.string.NO, null).setCancelable(false).show();
						}
						});
				}finally {
					runOnUiThread(new Runnable() {
						public void run() {
							dialog.cancel();	
						}
					});
				}
			}
		};
		
		t.start();
	}
}
