/*
 * Shows the flat-rate lines of one work order and one piece of equipment as a list, and lets the
 * technician add, edit, remove or submit them. getData is the hub: it queries wo_flat_rate_list,
 * fills the uid list with each row's RN by list position, and builds either a plain list or a
 * checkbox list depending on the MultipleMode passed in. Removal goes through removeFlatRates,
 * which deletes each line, strips its scope-of-service text from the equipment's Work Performed
 * field, and then asks whether the linked unsent materials should be deleted too. Submitting
 * builds messages on a background thread and then redraws the list on the UI thread.
 */
package com.lorrilia.techanywhere;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrilia.helpers.CustomBarParams;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Every query, removal and submission is scoped to the work order, equipment and WOTechRN that
 * arrive in the launching intent's extras.
 */
public class FlatRate extends BaseListActivity implements OnClickListener {
	/**
	 * The launching intent's extras, kept so a tapped row can reopen the editor with the same
	 * context plus the chosen RN.
	 */
	private Bundle currentBundle;
	/**
	 * Same object as this; inner dialog listeners use it as their Context.
	 */
	private Activity flatRateActivity;
	/**
	 * RN of each displayed row, indexed by list position, so clicks and checkbox indexes can be
	 * mapped back to database rows.
	 */
	private final ArrayList<String> uid = new ArrayList<String>();
	
	/**
	 * Set only when getData runs in a checkbox mode; the select-all and checked-line helpers read
	 * it, so they must not run before that.
	 */
	private CBTableAdapter cbAdapter;
	
	// Intent Extra Values
	private String currentWOId = "";
	private String currentEquipId = "";
	private String currentWODateScheduled = "";
	private String currentWOTimeScheduled = "";
	/**
	 * Chooses "invoice" or "receipt" in messages and feeds both deletion rules.
	 */
	private boolean currentWOCOD = true;
	private String currentWOTechRn = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		flatRateActivity = this;
		setContentView(R.layout.listview_add);
		// All six extras are read without checks, so the activity needs to be started with this
		// bundle present.
		currentBundle = getIntent().getExtras();
		currentWOId = currentBundle.getString("wo_id");
		currentEquipId = currentBundle.getString("equip_id");
		currentWODateScheduled = currentBundle.getString("wo_date");
		currentWOTimeScheduled = currentBundle.getString("wo_time");
		currentWOCOD = currentBundle.getBoolean("wo_cod");
		currentWOTechRn = currentBundle.getString("woTechRn");
		this.setTitle("Flat Rate\nEquip/Service: " + currentEquipId);
		
		TechAnywhereDroid.setupCustomActionBarForActivity(this, currentWOId, new CustomBarParams(false, null));
		
		// The add button is wired here and again by getData, because getData calls setContentView
		// again and each new layout has new buttons.
		Button b = (Button) findViewById(R.id.btnAdd);
		b.setOnClickListener(this);
		
		// Runs before the list loads; if the static list is empty it shows a dialog that closes
		// the activity, while the list below still loads behind it.
		checkFlatRateList();
		getData(MultipleMode.NORMAL);
	}
	
	@Override
	public void onSaveInstanceState(Bundle b){
		super.onSaveInstanceState(b);
		// Technician id and configs live in static fields of TechAnywhereDroid, so they are saved
		// here and written back in onRestoreInstanceState if those static values are lost.
		b.putString("TechId", TechAnywhereDroid.TechnicianId);
		b.putString("configs", TechAnywhereDroid.configs.toString());
	}
	
	@Override
	public void onRestoreInstanceState(Bundle b){
		super.onRestoreInstanceState(b);
		TechAnywhereDroid.TechnicianId = b.getString("TechId");
		TechAnywhereDroid.restoreConfigsFromString(b.getString("configs"));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.remove, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// The home item closes this screen with homeResult, and onActivityResult passes that
		// result up the same way so the whole chain of screens closes.
		int itemId = item.getItemId();
		if (itemId == R.id.aedhome) {
			setResult(TechAnywhereDroid.homeResult);
			finish();
			return true;
		} else if (itemId == R.id.removeMultiple) {
			// Both items redraw the list with checkboxes; the mode only changes the action
			// button's label and what it does.
			getData(MultipleMode.REMOVING);
			return true;
		} else if (itemId == R.id.submit) {
			getData(MultipleMode.SUBMITTING);
			return true;
		}
	
		return super.onOptionsItemSelected(item);
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A home result from the editor is passed back up before anything else is checked.
		if (resultCode == TechAnywhereDroid.homeResult) {
			setResult(TechAnywhereDroid.homeResult);
			finish();
		} else if (requestCode == 0 && resultCode == 10) {
			FlatRate.removeFlatRateMaterials(this, data.getExtras().getString("flat_rate_rn"), currentWOTechRn);
		} else {
			// Any other return from the editor reloads the list so added or changed lines appear.
			getData(MultipleMode.NORMAL);
		}
    }
	
	private void checkFlatRateList() {
		// Counts rows in static_flat_rate_list; with an empty reference list no line can be added,
		// so the screen is closed.
		Cursor getFlatRateListSize = TechAnywhereDroid.getDatabase(this)
				.rawQuery("SELECT count(*) FROM static_flat_rate_list", null);
		if (getFlatRateListSize.moveToFirst()) {
			// count(*) always returns one row, so moveToFirst succeeds and the count is compared
			// as the text "0".
			if (getFlatRateListSize.getString(0).equals("0")) {
				new AlertDialog.Builder(FlatRate.this)
						.setIconAttribute(android.R.attr.alertDialogIcon)
						.setTitle("Warning")
						.setMessage("The flat rate list must be downloaded by " +
								"performing a full sync with the Flat Rate " +
								"checkbox checked from the toolbox.")
						.setNeutralButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								FlatRate.this.finish();
							}
						}).show()
						.setOnDismissListener(new DialogInterface.OnDismissListener() {
							public void onDismiss(DialogInterface dialog) {
								FlatRate.this.finish();
							}
						});
			}
		}
		getFlatRateListSize.close();
		
	}
	
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btnAdd) {
			// Passes "0" as flatrate_rn, while a tapped row passes its real RN, so the editor
			// receives "0" when a new line is being added.
			Bundle extras = new Bundle();
			extras.putString("wo_id", currentWOId);
			extras.putString("wo_date", currentWODateScheduled);
			extras.putString("wo_time", currentWOTimeScheduled);
			extras.putString("flatrate_rn", "0");
			extras.putString("equip_id", currentEquipId);
			extras.putBoolean("wo_cod", currentWOCOD);
			extras.putString("woTechRn", currentWOTechRn);
			Intent i = new Intent(this, FlatRateEdit.class);
			i.putExtras(extras);
			this.startActivityForResult(i, 0);
		} else if (id == R.id.btnCancel) {
			getData(MultipleMode.NORMAL);
		} else if (id == R.id.btnDelete) {
			// Reads the checkbox adapter, so this branch only works after getData has built the
			// checkbox view.
			final ArrayList<String> checkedLines = checkedFlatRateLines();
			if (checkedLines.size() > 0) {
				new AlertDialog.Builder(flatRateActivity)
						.setIconAttribute(android.R.attr.alertDialogIcon)
						.setTitle("Confirm")
						.setMessage("Are you sure that you want to remove " +
								"the selected flat rate lines for the " +
								"equipment Id: "+currentEquipId)
						.setPositiveButton("YES", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								ArrayList<String> checkedDeletedLines;
								// checkFlatRates drops the lines that may not be removed. If the
								// two list sizes differ, at least one line was held back, and the
								// notice below says so.
								checkedDeletedLines = checkFlatRates(checkedLines);
								FlatRate.removeFlatRates(flatRateActivity, 
										checkedDeletedLines, 
										currentWOId, 
										currentEquipId, 
										currentWOTechRn);
								if (checkedLines.size() != checkedDeletedLines.size()) {
									String printType = (currentWOCOD) ? "invoice" : "receipt";
									new AlertDialog.Builder(flatRateActivity)
											.setIconAttribute(android.R.attr.alertDialogIcon)
											.setTitle("Confirm")
											.setMessage("At least one line could not be deleted " +
													"since it had been transmitted or had " +
													"appeared on a generated "+printType+".")
											.setNeutralButton("OK", null).show();
								}
								getData(MultipleMode.NORMAL);
							}
						}).setNegativeButton("NO", null).show();
			}
		}
	}

	private void getData(final MultipleMode mode) {
		// NORMAL gives a plain tappable list; REMOVING and SUBMITTING give a checkbox list with
		// cancel and action buttons.
		final boolean singleMode = mode == MultipleMode.NORMAL;
		Cursor flatRatecursor;
		
		// CheckFlag is 'y' when a line is transmitted or signed off. Ordering by it puts 'n' rows
		// first, so editable lines sit above locked ones.
		String sql = "SELECT Quantity, [Flat Rate Id], Description, RN, CASE WHEN Transmitted = 'y' OR SignedOff = 'y' THEN 'y' ELSE 'n' END AS CheckFlag FROM wo_flat_rate_list WHERE [Work Order Id] = ? AND [Equipment Id] = ? ORDER BY CheckFlag";
		String[] selectionArgs = {currentWOId,currentEquipId};
		flatRatecursor = TechAnywhereDroid.getDatabase(this).rawQuery(sql, selectionArgs);
		
		final List<String[]> rows = new LinkedList<String[]>();
		final String[] headers = flatRatecursor.getColumnNames();
		// Left all zero, so every column gets the adapter's default alignment.
		final int[] alignments = new int[flatRatecursor.getColumnCount()];
		// One flag per row, true for locked rows; passed to the checkbox adapter as its initial
		// state.
		final boolean[] checkedFlags = new boolean[flatRatecursor.getCount()];
		
		String[] content;
		if (flatRatecursor.moveToFirst()) {
			while (!flatRatecursor.isAfterLast()) {
				// Of the five selected columns only the first three (Quantity, Flat Rate Id,
				// Description) are shown. Index count-2 is RN and index count-1 is CheckFlag.
				content = new String[flatRatecursor.getColumnCount() - 2];
				for (int i = 0; i < flatRatecursor.getColumnCount() - 2; i++) {
					// For a locked row the Quantity cell gets a "|useImage" suffix, for example
					// "2" becomes "2|useImage", which the adapter pairs with the OK drawable given
					// below.
					if (i == 0 && flatRatecursor.getString(flatRatecursor.getColumnCount() - 1).trim().toLowerCase(Locale.getDefault()).equals("y")) {
						content[i] = flatRatecursor.getString(i) + "|useImage";
						checkedFlags[flatRatecursor.getPosition()] = true;
					} else {
						content[i] = flatRatecursor.getString(i);
					}
				}
				// Stores RN at the row's cursor position so uid.get(position) matches the list
				// position used by the click listeners.
				uid.add(flatRatecursor.getPosition(), flatRatecursor.getString(flatRatecursor.getColumnCount() - 2));
				rows.add(content);
				flatRatecursor.moveToNext();
			}
		}
		
		flatRatecursor.close();
		
		if (singleMode) {
			// The layout is set again after the adapter is attached, so the add button has to be
			// found and wired again.
			ListTableAdapter mAdapter = new ListTableAdapter(this, headers, rows, alignments, TechAnywhereDroid.buildRightTextMapForImportedText(this,theme), new int[]{TechAnywhereDroid.getOkDrawable(theme)});
			setListAdapter(mAdapter);
			setContentView(R.layout.listview_add);
			Button b = (Button) findViewById(R.id.btnAdd);
			b.setOnClickListener(this);
		} else {
			// The checkbox adapter receives checkedFlags; deselectCBs and selectCBs later read and
			// change its checkedValues and disabled arrays.
			cbAdapter = new CBTableAdapter(this, headers, rows, alignments, checkedFlags, TechAnywhereDroid.buildRightTextMapForImportedText(this,theme), new int[]{TechAnywhereDroid.getOkDrawable(theme)});
			setListAdapter(cbAdapter);
			
			setContentView(R.layout.listview_remove);
			Button cancel = (Button) findViewById(R.id.btnCancel);
			cancel.setOnClickListener(this);
			
			Button delete = (Button) findViewById(R.id.btnDelete);
			// Only the label changes here; the listener below branches on the same mode to delete
			// or to submit.
			if (mode == MultipleMode.REMOVING) {
				delete.setText(R.string.Delete);
			} else if (mode == MultipleMode.SUBMITTING) {
				delete.setText(R.string.Submit);
			}
			delete.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					final ArrayList<String> checkedLines = checkedFlatRateLines();
					// Nothing happens when no box is checked.
					if (checkedLines.size() > 0) {
						if (mode == MultipleMode.REMOVING) {
							new AlertDialog.Builder(flatRateActivity)
									.setIconAttribute(android.R.attr.alertDialogIcon)
									.setTitle("Confirm")
									.setMessage("Are you sure that you want to remove " +
											"the selected flat rate lines for the " +
											"equipment Id: "+currentEquipId)
									.setPositiveButton("YES", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											ArrayList<String> checkedDeletedLines;
											checkedDeletedLines = checkFlatRates(checkedLines);
											FlatRate.removeFlatRates(flatRateActivity, 
													checkedDeletedLines, 
													currentWOId, 
													currentEquipId, 
													currentWOTechRn);
											if (checkedLines.size() != checkedDeletedLines.size()) {
												String printType = (currentWOCOD) ? "invoice" : "receipt";
												new AlertDialog.Builder(flatRateActivity)
														.setIconAttribute(android.R.attr.alertDialogIcon)
														.setTitle("Confirm")
														.setMessage("At least one line could not be deleted " +
																"since it had been transmitted or had " +
																"appeared on a generated "+printType+".")
														.setNeutralButton("OK", null).show();
											}
											getData(MultipleMode.NORMAL);
										}
									}).setNegativeButton("NO", null).show();
						} else {
							// The message builder takes a list of lists, so the single selection
							// is wrapped in an outer list.
							ArrayList<ArrayList<String>> checkedValues = new ArrayList<ArrayList<String>>();
							checkedValues.add(checkedLines);
							confirmSubmitFlatRates(checkedValues);
						}
					}
				}
			});
			
			final CheckBox masterCB = (CheckBox) findViewById(R.id.masterCB);
			// When the master box is checked every enabled row is marked checked and the label
			// becomes "Deselect All"; when it is unchecked enabled rows are cleared. The helper
			// names are the other way round from what they do.
			masterCB.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						deselectCBs();
						masterCB.setText("Deselect All");
					} else {
						selectCBs();
						masterCB.setText("Select All");
					}
				}
			});
		}
		
		final ListView lv = getListView();
		// Uses one color three times, so the divider gradient is a solid one-pixel line in the top
		// bar color.
		int topBarColor = TechAnywhereDroid.getTopBarColor(this);
		int[] colors = {topBarColor, topBarColor, topBarColor};
		GradientDrawable background = new GradientDrawable(Orientation.TOP_BOTTOM, colors);
		lv.setDivider(background);
		lv.setDividerHeight(1);

		lv.setTextFilterEnabled(true);
		lv.setScrollingCacheEnabled(false);

		lv.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Opens the editor for the tapped RN, reusing the original extras so the editor
				// gets the same work order context.
				if (uid.get(position) != null) {
					final String rn = uid.get(position);
					currentBundle.putString("flatrate_rn", rn);
					Intent i = new Intent(parent.getContext(), FlatRateEdit.class);
					i.putExtras(currentBundle);
					startActivityForResult(i, 0);
				}
			}
		});

		lv.setOnItemLongClickListener(new OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Wrapped in a list so the single row can be passed to the same removeFlatRates
				// used for batch removal; with one RN that path asks about materials right away.
				final ArrayList<String> rowNumbers = new ArrayList<String>();
				rowNumbers.add(uid.get(position));
				boolean canBeDeleted = true;
				
				String[] queryValues = new String[1]; 
				queryValues[0] = rowNumbers.get(0);
				Cursor getSignedAndTransmitted = TechAnywhereDroid.getDatabase(FlatRate.this).rawQuery("SELECT Transmitted, SignedOff FROM wo_flat_rate_list WHERE RN = ?", queryValues);
				// If the RN is no longer in the table nothing is shown, but the long press is
				// still consumed.
				if (getSignedAndTransmitted.moveToFirst()) {
					Cursor getFixedFee = TechAnywhereDroid.getDatabase(FlatRate.this).rawQuery("SELECT FixedFee FROM wo_list WHERE WOTechRN = ?", new String[] { currentWOTechRn });
					// fixedFee is true only when the work order row exists and its FixedFee is 'y'
					// in any letter case.
					boolean fixedFee = getFixedFee.moveToFirst() && getFixedFee.getString(0).toLowerCase(Locale.getDefault()).equals("y") ? true : false;
					getFixedFee.close();
					// Deletion is refused when the line is transmitted or signed off, or when the
					// order is not COD but is fixed fee. For example, COD false and FixedFee 'y'
					// block even an unsent line. These 'y' checks are case sensitive, unlike
					// checkFlatRates.
					canBeDeleted = getSignedAndTransmitted.getString(0).equals("y") || getSignedAndTransmitted.getString(1).equals("y") || (!currentWOCOD && fixedFee) ? false : true;
					if (!canBeDeleted) {
						new AlertDialog.Builder(flatRateActivity)
								.setIconAttribute(android.R.attr.alertDialogIcon)
								.setTitle("Error")
								.setMessage("This flat rate entry cannot be deleted since " +
										"it has been transmitted or has appeared on a " +
										"generated invoice.")
								.setNeutralButton("OK", null).setCancelable(false).show();
					} else {
						final boolean isDeletable = canBeDeleted;
						new AlertDialog.Builder(flatRateActivity)
								.setIconAttribute(android.R.attr.alertDialogIcon)
								.setTitle("Confirm")
								.setMessage("Are you sure that you want to remove " +
										"this flat rate line for the " +
										"equipment Id: "+currentEquipId)
								.setPositiveButton("YES", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										if (!isDeletable) {
											new AlertDialog.Builder(flatRateActivity)
													.setIconAttribute(android.R.attr.alertDialogIcon)
													.setTitle("Error")
													.setMessage("This flat rate entry cannot be " +
															"deleted since it has been transmitted " +
															"or has appeared on a generated invoice.")
													.setNeutralButton("OK", null).show();
										} else {
											FlatRate.removeFlatRates(flatRateActivity, rowNumbers, currentWOId, currentEquipId, currentWOTechRn);
											// Reload after deleting so the list and uid show the
											// remaining rows.
											getData(MultipleMode.NORMAL);
										}
									}
								}).setNegativeButton("NO", null).show();
					}
				}
				getSignedAndTransmitted.close();
				return true;
			}
		});
	}
	
	/**
	 * Deletes each RN's flat-rate row, records the deletion in the requirement table with code 3,
	 * and removes the matching scope-of-service text. For one RN the material prompt comes right
	 * away; for several, the RNs are collected and handled in one combined dialog.
	 */
	private static void removeFlatRates(Activity flatRate, ArrayList<String> rowNumbers, 
			String WorkOrderID, String EquipmentID, String workOrderRN) {
		try {
			int i;
			// One reusable argument array; it holds the current RN both for the lookup and for the
			// delete.
			final String[] queryValues = new String[1];
			Cursor getFlatRateID;
			String flatRateID;
			// Kept parallel to rns, so when several lines are removed each entry becomes the label
			// of the matching checkbox in the material dialog.
			final ArrayList<String> flatRateIDs = new ArrayList<String>();
			
			ArrayList<String> rns = new ArrayList<String>();
			
			// Flat Rate Table
			for (i = 0; i < rowNumbers.size(); i++) {
				flatRateID = "";
				queryValues[0] = rowNumbers.get(i);
				// The Flat Rate Id is read before the delete because the row is gone afterward; an
				// unknown RN gives "", which removeScopeOfService skips.
				getFlatRateID = TechAnywhereDroid.getDatabase(flatRate).rawQuery("SELECT [Flat Rate Id] FROM wo_flat_rate_list WHERE RN = ?", queryValues);
				if (getFlatRateID.moveToFirst()) {
					flatRateID = getFlatRateID.getString(0);
				}
				flatRateIDs.add(flatRateID);
				getFlatRateID.close();
				TechAnywhereDroid.getDatabase(flatRate).execSQL("DELETE FROM wo_flat_rate_list WHERE RN = ?", queryValues);
				TechAnywhereDroid.updateRequirementTableWithDeletion(flatRate, workOrderRN, rowNumbers.get(i), 3);
				FlatRate.removeScopeOfService(flatRate, WorkOrderID, EquipmentID, flatRateID);
				if (rowNumbers.size() < 2) {
					FlatRate.removeFlatRateMaterials(flatRate, rowNumbers.get(i), workOrderRN);
				} else {
					rns.add(rowNumbers.get(i));
				}
			}
			if (rowNumbers.size() > 1) {
				FlatRate.removeMultipleFlatRateMaterials(flatRate, flatRateIDs, rns, workOrderRN);
			}
		} catch (Exception ex) {
			Toast.makeText(flatRate, "Failed to delete flat rate, please try again. Contact " +
					"support if problem persists.", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Removes the scope-of-service text of one flat rate from the equipment's Work Performed field
	 * and marks that equipment row as not transmitted.
	 */
	private static void removeScopeOfService(Activity current, String WorkOrderID, String EquipmentID, String flatRateID) {
		if (!flatRateID.equals("")) {
			String fullString = "";
			Cursor equipmentCursor = TechAnywhereDroid.getDatabase(current).rawQuery("SELECT [Work Performed] FROM wo_equipment_list WHERE [Work Order Id] =? AND [Equipment Id] = ?", new String[]{WorkOrderID,EquipmentID});
			if (equipmentCursor.moveToFirst()) {
				fullString = equipmentCursor.getString(0);
			}
			equipmentCursor.close();
			String scopeOfServices = "";
			Cursor flatRateCursor = TechAnywhereDroid.getDatabase(current).rawQuery("SELECT [Scope of Services] FROM static_flat_rate_list WHERE [Flat Rate Id] = ?",  new String[]{flatRateID});
			if (flatRateCursor.moveToFirst()) {
				scopeOfServices = flatRateCursor.getString(0);
			}
			flatRateCursor.close();
			// Both strings go through the same placeholder swap, so the heading and scope text can
			// be used as a replaceFirst pattern and match literally.
			String strToDel = removeEscapeCharacters(scopeOfServices);
			
			fullString = removeEscapeCharacters(fullString);
			// Three forms are tried in order: the block after a blank line, then the block
			// followed by a newline, then the bare block. Each later form is used only if the
			// earlier one changed nothing.
			String replacedString = fullString.replaceFirst("\n\n"+WorkPerformed.getHeadingForNewWorkPerformed(current)+strToDel, "");
			if (replacedString.equals(fullString)) {
				replacedString = fullString.replaceFirst(WorkPerformed.getHeadingForNewWorkPerformed(current)+strToDel+"\n", "");
			}
			if (replacedString.equals(fullString)) {
				replacedString = fullString.replaceFirst(WorkPerformed.getHeadingForNewWorkPerformed(current)+strToDel, "");
			}
			// Placeholders are turned back into the real characters before the text is written
			// back.
			replacedString = addEscapeCharacters(replacedString);
			String[] sqlWhereArgs = {replacedString, WorkOrderID, EquipmentID};
			// The equipment row is updated even when nothing was matched, so Transmitted is set to
			// 'n' either way.
			TechAnywhereDroid.getDatabase(current).execSQL("UPDATE wo_equipment_list SET [Work Performed] = ?, Transmitted = 'n' WHERE [Work Order Id] = ? AND [Equipment Id] = ?", sqlWhereArgs);
		} 
	}
	
	// Swaps regex metacharacters for placeholder tokens so the text can be used as a replaceFirst pattern
	private static String removeEscapeCharacters(String text) {
		// Order matters: backslash is replaced before '$'. The placeholders contain only letters,
		// digits and '_', so no later step can create a metacharacter.
		String[] symbols = {"(",")","[","]",".","\"","{","}","\\","$",";","^","*","+","'","?","|"};
		for(int i = 0; i<symbols.length; i++){
			// Indexes 0 to 9 get prefix+digit and indexes 10 and up get prefix+"_"+index. Without
			// the underscore, restoring index 1 would also match the start of index 10's
			// placeholder.
			if(i<10){
				text = text.replace(symbols[i],"hodermarsky"+i);
			}else{
				text = text.replace(symbols[i],"hodermarsky_"+i);
			}
		}
		return text;
	}
	
	// Restores the characters replaced by removeEscapeCharacters
	private static String addEscapeCharacters(String text) {
		// Must list the same symbols in the same order as removeEscapeCharacters, or placeholders
		// map back to the wrong characters.
		String[] symbols = {"(",")","[","]",".","\"","{","}","\\","$",";","^","*","+","'","?","|"};
		for(int i = 0; i<symbols.length; i++){
			if(i<10){
				text = text.replace("hodermarsky"+i,symbols[i]);
			}else{
				text = text.replace("hodermarsky_"+i, symbols[i]);
			}
		}
		return text;
	}
		
	/**
	 * Asks about materials only when the flat-rate RN still has materials that are neither signed
	 * off nor transmitted; the dialog can't be cancelled, so the user must pick YES or NO.
	 */
	public static void removeFlatRateMaterials(final Activity flatRate, final String flatRateRN, final String woTechRn) {
		Cursor getMaterials = TechAnywhereDroid.getDatabase(flatRate).rawQuery("SELECT * FROM wo_material_list WHERE FlatRateRN = ? AND SignedOff = 'n' AND Transmitted = 'n'", new String[]{flatRateRN});
		int count = getMaterials.getCount();
		getMaterials.close();
		
		if (count > 0) {
			new AlertDialog.Builder(flatRate)
					.setIconAttribute(android.R.attr.alertDialogIcon)
					.setTitle("Flat Rate Materials")
					.setMessage("Would you like to delete the material " +
							"associated with the flat rate as well?")
					.setPositiveButton("YES", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							FlatRate.deleteFlatRateMaterials(flatRate, flatRateRN, woTechRn);
						}
					}).setNegativeButton("NO", null).setCancelable(false).show();
		}
	}
	
	/**
	 * list holds Flat Rate Ids and rns holds RNs, paired by index. Pairs with no pending materials
	 * are dropped, then one dialog lets the user pick which flat rates lose their materials.
	 */
	public static void removeMultipleFlatRateMaterials(final Activity flatRate, final ArrayList<String> list, final ArrayList<String> rns, final String woTechRn){
		final int fiveDP = (int) TechAnywhereDroid.dipToPixels(flatRate, 5f);
		final int accent = TechAnywhereDroid.getSecondaryColor(flatRate);
		
		// Walks backward so removing index i doesn't shift the indexes still to be checked, and
		// removes from both lists so the pairs stay lined up.
		for(int i = rns.size() - 1; i >= 0; i--){
			Cursor pending = TechAnywhereDroid.getDatabase(flatRate).rawQuery("SELECT * FROM wo_material_list WHERE FlatRateRN = ? AND SignedOff = 'n' AND Transmitted = 'n'", new String[]{rns.get(i)});
			int pendingCount = pending.getCount();
			pending.close();
			if(pendingCount == 0){
				rns.remove(i);
				list.remove(i);
			}
		}
		
		// If no flat rate has pending materials, no dialog is shown.
		if(rns.size()>0){
			final LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			final LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
			final LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			final ScrollView scroll = new ScrollView(flatRate);
			final LinearLayout dialogContent = new LinearLayout(flatRate);
			dialogContent.setOrientation(LinearLayout.VERTICAL);
			dialogContent.setPadding(fiveDP*2, fiveDP*2, fiveDP*2, fiveDP*2);
			
			TextView header = new TextView(flatRate);
			header.setText("Please select the flat rates that should have their corresponding " +
					"materials deleted.");
			header.setPadding(0, 0, 0, fiveDP*3);
			
			final CheckBox selectAllCB = new CheckBox(flatRate);
			// Starts checked, like every row box, so by default all listed flat rates lose their
			// materials.
			selectAllCB.setChecked(true);
			selectAllCB.setText("Deselect All");
			
			selectAllCB.setOnCheckedChangeListener(new OnCheckedChangeListener() {

				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked){
						selectAllCB.setText("Deselect All");
					} else {
						selectAllCB.setText("Select All");
					}

					// Rows are found by the "cb"+index tags set below; toggling the master box
					// sets every row box to its state.
					for(int i = 0; i<rns.size(); i++){
						CheckBox cb = (CheckBox) dialogContent.findViewWithTag("cb"+i);
						cb.setChecked(isChecked);
					}

				}
			});

			View topDivider = new View(flatRate);
			topDivider.setBackgroundColor(TechAnywhereDroid.getTopBarColor(flatRate));

			dialogContent.addView(header);
			dialogContent.addView(selectAllCB);
			dialogContent.addView(topDivider, lineParams);
			
			// Reads two theme attributes once for the alternating row backgrounds; 0 is used if
			// the theme lacks one.
			TypedArray essentialResources = flatRate.obtainStyledAttributes(new int[]{R.attr.standardBackgrondDrawable, R.attr.altBackgroundDrawable});
			final int standardBackground = essentialResources.getResourceId(0, 0);
			final int altBackground = essentialResources.getResourceId(1, 0);
			essentialResources.recycle();
			for(int i = 0; i<rns.size(); i++){
				final LinearLayout currentRow = new LinearLayout(flatRate);
				currentRow.setOrientation(LinearLayout.HORIZONTAL);
				currentRow.setClickable(true);
				final CheckBox currentCB = new CheckBox(flatRate);
				currentCB.setText(list.get(i));
				// The tag index equals the position in rns, which is how the OK handler maps a
				// checked box back to its RN.
				currentCB.setTag("cb"+i);
				final int position = i;
				currentCB.setChecked(true);
				currentRow.addView(currentCB, lParams);
				// Tapping anywhere in the row toggles its checkbox; a long press instead shows
				// that flat rate's pending materials.
				currentRow.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {
						currentCB.setChecked(!currentCB.isChecked());
					}
				});
				
				currentRow.setOnLongClickListener(new OnLongClickListener(){

					public boolean onLongClick(View v) {
						LinearLayout materialContent = new LinearLayout(flatRate);
						materialContent.setOrientation(LinearLayout.VERTICAL);
						materialContent.setPadding(fiveDP*2, fiveDP*2, fiveDP*2, fiveDP*2);
						
						Cursor getMaterials = TechAnywhereDroid.getDatabase(flatRate).rawQuery("SELECT * FROM wo_material_list WHERE FlatRateRN = ? AND SignedOff = 'n' AND Transmitted = 'n'", new String[]{rns.get(position)});
						if(getMaterials.moveToFirst()){
							while(!getMaterials.isAfterLast()){
								final String[] contentHeader = {"Part Number","Part Description","Quantity"};
								// Column indexes into SELECT * on wo_material_list (2, 3 and 0),
								// so they depend on that table's column order; they give part
								// number, description and quantity.
								final int[] headerValues = {2,3,0};
								final TableLayout t = new TableLayout(flatRate);
								t.setPadding(0, 5, 0, 5);

								for(int i = 0; i < contentHeader.length; i++){
									TableRow r = new TableRow(flatRate);
									TextView c1 = new TextView(flatRate);
									TextView c2 = new TextView(flatRate);
									if(i ==1){
										c2.setPadding(fiveDP, 0, 0, 0);
									}
									c1.setText(contentHeader[i]);
									String nextContent = getMaterials.getString(headerValues[i]);
									c2.setText(nextContent);
									c2.setTextColor(accent);
									r.addView(c1);
									r.addView(c2);
									t.addView(r);
								}

								// Alternates backgrounds by cursor position: even rows use the
								// standard drawable, odd rows the alternate one.
								if (getMaterials.getPosition() % 2 == 0) { t.setBackgroundResource(standardBackground); } else { t.setBackgroundResource(altBackground); }
								materialContent.addView(t);

								getMaterials.moveToNext();
								// A divider is added only between entries, not after the last one.
								if(!getMaterials.isAfterLast()){
									View divider = new View(flatRate);
									divider.setBackgroundColor(TechAnywhereDroid.getTopBarColor(flatRate));
									materialContent.addView(divider, lineParams);
								}
							}
						}

						getMaterials.close();
						ScrollView materialPopup = new ScrollView(flatRate);
						materialPopup.addView(materialContent);
						AlertDialog.Builder b = new AlertDialog.Builder(flatRate);
						b.setView(materialPopup);
						b.setTitle("Materials for Flat Rate");
						b.setNeutralButton("OK", null);
						AlertDialog a = b.create();
						a.setCancelable(false);
						a.show();
						return true;
					}
				});
				
				if(i%2 == 0){
					currentRow.setBackgroundResource(standardBackground);
				} else {
					currentRow.setBackgroundResource(altBackground);
				}
				dialogContent.addView(currentRow, rowParams);
				// Dividers go between rows only, so n rows get n-1 dividers.
				if(i!=(rns.size()-1)){
					View divider = new View(flatRate);
					divider.setBackgroundColor(TechAnywhereDroid.getTopBarColor(flatRate));
					dialogContent.addView(divider, lineParams);
				}
			}

			scroll.addView(dialogContent);
			AlertDialog.Builder b = new AlertDialog.Builder(flatRate);
			
			b.setView(scroll);
			b.setTitle("Flat Rate Materials");
			b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					// Deletes materials only for flat rates whose box is still checked; Cancel
					// leaves every material in place.
					for(int i = 0; i<rns.size(); i++){
						CheckBox cb = (CheckBox) dialogContent.findViewWithTag("cb"+i);
						if(cb.isChecked()){
							FlatRate.deleteFlatRateMaterials(flatRate, rns.get(i), woTechRn);
						}
					}
				}
			});
			b.setNegativeButton("Cancel", null);
			AlertDialog a = b.create();
			a.setCancelable(false);
			a.show();
		}
	}
	
	/**
	 * Records each pending material's deletion in the requirement table (column 8, code 1) before
	 * removing them all with one DELETE that uses the same filter as the SELECT.
	 */
	private static void deleteFlatRateMaterials(Activity flatRate, String flatRateRN, String woTechRN){
		final String[] queryArgs = {flatRateRN};
		Cursor c = TechAnywhereDroid.getDatabase(flatRate).rawQuery("SELECT * FROM wo_material_list WHERE FlatRateRN = ? AND SignedOff = 'n' AND Transmitted = 'n'", queryArgs);
		if(c.moveToFirst()){
			do{
				TechAnywhereDroid.updateRequirementTableWithDeletion(flatRate, woTechRN, c.getString(8), 1);
			}while(c.moveToNext());
		}
		TechAnywhereDroid.getDatabase(flatRate).execSQL("DELETE FROM wo_material_list WHERE FlatRateRN = ? AND SignedOff = 'n' AND Transmitted = 'n'", queryArgs);
		c.close();
	}
	
	/**
	 * Marks every enabled row as checked. Disabled rows keep their value, and the adapter is set
	 * again so the list redraws.
	 */
	private void deselectCBs() {
		for (int i = 0; i < cbAdapter.checkedValues.length; i++){
			if(!cbAdapter.disabled[i]){
				cbAdapter.checkedValues[i] = true;
			}
		}
		setListAdapter(cbAdapter);
	}
	
	/**
	 * Clears every enabled row and leaves disabled rows as they were.
	 */
	private void selectCBs() {
		for (int i = 0; i < cbAdapter.checkedValues.length; i++){
			if (!cbAdapter.disabled[i]) {
				cbAdapter.checkedValues[i] = false;
			}
		}
		setListAdapter(cbAdapter);
	}

	/**
	 * Turns checked adapter positions into RNs through uid, in list order.
	 */
	private ArrayList<String> checkedFlatRateLines() {
		final ArrayList<String> checkedLines = new ArrayList<String>();
		for (int i = 0; i < cbAdapter.checkedValues.length; i++) {
			if (cbAdapter.checkedValues[i]) {
				checkedLines.add(uid.get(i));
			}
		}
		return checkedLines;
	}

	/**
	 * Filters the chosen RNs by deletion rule. When the order is COD or fixed fee, only lines not
	 * transmitted and not signed off (any letter case) pass; otherwise every RN still in the table
	 * passes. RNs not found are dropped.
	 */
	private ArrayList<String> checkFlatRates(ArrayList<String> checkedLines) {
		Cursor getFixedFee = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT FixedFee FROM wo_list WHERE WOTechRN = ?", new String[] { currentWOTechRn });
		boolean fixedFee = getFixedFee.moveToFirst() && getFixedFee.getString(0).toLowerCase(Locale.getDefault()).equals("y") ? true : false;
		getFixedFee.close();
		ArrayList<String> validRNs = new ArrayList<String>();
		String[] queryValues = new String[1];
		// Starts as the closed fixed-fee cursor and is replaced on each loop pass; each new cursor
		// is closed before the next query.
		Cursor getSignedAndTransmitted = getFixedFee;
		for (int i = 0; i < checkedLines.size(); i++) {
			queryValues[0] = checkedLines.get(i);
			getSignedAndTransmitted = TechAnywhereDroid.getDatabase(FlatRate.this).rawQuery("SELECT Transmitted, SignedOff FROM wo_flat_rate_list WHERE RN = ?", queryValues);
			if (getSignedAndTransmitted.moveToFirst()) {
				if (currentWOCOD || fixedFee) {
					if (!getSignedAndTransmitted.getString(0).toLowerCase(Locale.getDefault()).equals("y") && !getSignedAndTransmitted.getString(1).toLowerCase(Locale.getDefault()).equals("y")) {
						validRNs.add(checkedLines.get(i));
					}
				} else {
					validRNs.add(checkedLines.get(i));
				}
			}
			getSignedAndTransmitted.close();
		}
		return validRNs;
	}
	
	/**
	 * Submitting can't be undone, so a dialog that can't be cancelled asks first.
	 */
	private void confirmSubmitFlatRates(final ArrayList<ArrayList<String>> checkedLines) {
		new AlertDialog.Builder(this)
				.setIconAttribute(android.R.attr.alertDialogIcon)
				.setTitle("Confirm")
				.setMessage("Are you sure that you want to submit these " +
						"flat rates? Once submitted, they CANNOT " +
						"be modified.")
				.setPositiveButton("YES", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						submitSelectedFlatRates(checkedLines);
					}
				}).setNegativeButton("NO", null).setCancelable(false).show();
	}
	
	/**
	 * Sends the selected lines from a background thread while a progress dialog blocks the screen;
	 * UI work is posted back with runOnUiThread.
	 */
	private void submitSelectedFlatRates(final ArrayList<ArrayList<String>> checkedLines) {
		final ProgressDialog progress = ProgressDialog.show(FlatRate.this, "Please Wait", "Submitting data...");
		final Thread submitSelectedFlatRatesThread = new Thread() {
			public void run() {
				try {
					final MessageBuilder mb = new MessageBuilder();
					// Builds outgoing messages of type 1 for wo_flat_rate_list from the selection,
					// then processes message table 1 to send them.
					mb.build(1, FlatRate.this, new String[]{"wo_flat_rate_list"}, checkedLines);
					final dbxchangeRequests runMessages = new dbxchangeRequests(FlatRate.this);
					runMessages.processMessagesTables(new int[]{1});
				} catch (final Exception e) {
					e.printStackTrace();
					// On failure the user is asked on the UI thread whether to retry; YES starts
					// the whole submission again with the same selection.
					runOnUiThread(new Runnable() {
						public void run() {
							new AlertDialog.Builder(FlatRate.this)
									.setIconAttribute(android.R.attr.alertDialogIcon)
									.setTitle("Error")
									.setMessage("An error occurred while attempting to " +
											"submit flat rates. Would you like to retry?")
									.setPositiveButton("YES", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											submitSelectedFlatRates(checkedLines);
										}
									}).setNegativeButton("NO", null).setCancelable(false).show();
						}
					});
				} finally {
					// Runs whether or not the submission worked: the list returns to NORMAL mode
					// and the progress dialog closes.
					runOnUiThread(new Runnable() {
						public void run() {
							getData(MultipleMode.NORMAL);
							progress.cancel();
						}
					});
				}
			}
		};
		
		submitSelectedFlatRatesThread.start();
	}
	
	/**
	 * Chooses how getData draws the list. NORMAL gives plain rows opened by tap; REMOVING and
	 * SUBMITTING give checkbox rows and set the action button's label and behavior.
	 */
	private enum MultipleMode {
		NORMAL,
		SUBMITTING,
		REMOVING;
	}
}
