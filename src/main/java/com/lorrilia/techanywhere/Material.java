/*
 * Shows the material lines stored in the local wo_material_list table for one work order and one
 * piece of equipment, and lets the technician add, edit, delete or submit them, in the same three
 * modes as Labor and Miscellaneous. Static helpers decide whether a line may still be changed and
 * delete lines; MaterialEdit and MaterialEditCOD call them.
 */
package com.lorrilia.techanywhere;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Toast;

import com.lorrilia.helpers.CustomBarParams;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;

public class Material extends BaseListActivity {
	/** Row RNs indexed by list position. */
	private final ArrayList<String> uid = new ArrayList<String>();
	private String currentWOId = "";
	private String currentEquipId = "";
	private String currentWODateScheduled = "";
	private String currentWOTimeScheduled = "";
	private String currentWOTechRn;
	private Bundle currentBundle;
	private boolean currentWOCOD;
	/** True while a REMOVING or SUBMITTING list is open, so focus changes keep it. */
	private boolean already;
	private CBTableAdapter cbAdapter;

	private enum MultipleMode {NORMAL, SUBMITTING, REMOVING};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		already = false;
		currentBundle = getIntent().getExtras();
		currentWOCOD = currentBundle.getBoolean("wo_cod");
		currentWOId = currentBundle.getString("wo_id");
		currentEquipId = currentBundle.getString("equip_id");
		currentWODateScheduled = currentBundle.getString("wo_date");
		currentWOTimeScheduled = currentBundle.getString("wo_time");
		currentWOTechRn = currentBundle.getString("woTechRn");
		setTitle("Material For Equip/Service: " + currentEquipId);
		TechAnywhereDroid.setupCustomActionBarForActivity(this, currentWOId, new CustomBarParams(false, null));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.remove, menu);
		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		bundle.putString("TechId", TechAnywhereDroid.TechnicianId);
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
		already = false;
		if (resultCode == TechAnywhereDroid.homeResult) {
			setResult(TechAnywhereDroid.homeResult);
			finish();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus && !already)
			getData(MultipleMode.NORMAL);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.aedhome:
			setResult(TechAnywhereDroid.homeResult);
			finish();
			return true;
		case R.id.submit:
			already = true;
			getData(MultipleMode.SUBMITTING);
			return true;
		case R.id.removeMultiple:
			already = true;
			getData(MultipleMode.REMOVING);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Sets every row that is not disabled to the given check state and redraws. */
	private void setCBs(boolean checked) {
		for (int index = 0; index < cbAdapter.checkedValues.length; index++) {
			if (!cbAdapter.disabled[index])
				cbAdapter.checkedValues[index] = checked;
		}
		setListAdapter(cbAdapter);
	}

	private ArrayList<String> checkedMaterialLines() {
		ArrayList<String> result = new ArrayList<String>();
		for (int index = 0; index < cbAdapter.checkedValues.length; index++) {
			if (cbAdapter.checkedValues[index])
				result.add(uid.get(index));
		}
		return result;
	}

	private void getData(final MultipleMode mode) {
		String[] args = {currentWOId, currentEquipId};
		// Shows Quantity, Part Number, Description and Date; RN, the literal 'n', PO# and
		// CheckFlag are read by offset from the end, as in Miscellaneous.
		Cursor cursor = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT Quantity, [Part Number] AS Part, Description, Date, RN, 'n', [PO#], " +
				"CASE WHEN Transmitted = 'y' OR SignedOff = 'y' THEN 'y' ELSE 'n' END AS CheckFlag FROM " +
				"wo_material_list WHERE [Work Order Id] = ? AND [Equipment Id] = ? ORDER BY CheckFlag, [PO#]", args);
		List<String[]> results = new LinkedList<String[]>();
		String[] columnNames = cursor.getColumnNames();
		int columnWeights[] = new int[cursor.getColumnCount()];
		boolean[] disabled = new boolean[cursor.getCount()];
		int count = cursor.getColumnCount();
		uid.clear();
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				String[] sa = new String[count - 4];
				for (int index = 0; index < count - 4; index++)
					sa[index] = cursor.getString(index);
				if (cursor.getString(count - 3).trim().toLowerCase().equals("y")) {
					sa[0] += getString(R.string.pipeIMPORTED);
					disabled[cursor.getPosition()] = true;
				} else if (cursor.getString(count - 1).trim().toLowerCase().equals("y")) {
					sa[0] += "|useImage";
					disabled[cursor.getPosition()] = true;
				} else if (!cursor.getString(count - 2).trim().equals("")) {
					sa[0] += getString(R.string.pipePO);
				}
				uid.add(cursor.getString(count - 4));
				results.add(sa);
				cursor.moveToNext();
			}
		}
		cursor.close();

		if (mode == MultipleMode.NORMAL) {
			setListAdapter(new ListTableAdapter(this, columnNames, results, columnWeights,
					TechAnywhereDroid.buildRightTextMapForImportedText(this, theme),
					new int[] {TechAnywhereDroid.getOkDrawable(theme)}));
			setContentView(R.layout.listview_add_material);
			Button btnAdd = (Button) findViewById(R.id.btnAdd);
			btnAdd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Bundle dataBundle = new Bundle();
					dataBundle.putString("wo_id", currentWOId);
					dataBundle.putString("wo_date", currentWODateScheduled);
					dataBundle.putString("wo_time", currentWOTimeScheduled);
					// "0" tells the edit screen to create a new line.
					dataBundle.putString("material_rn", "0");
					dataBundle.putString("equip_id", currentEquipId);
					dataBundle.putString("woTechRn", currentWOTechRn);
					Intent intent = new Intent(Material.this, currentWOCOD ? MaterialEditCOD.class : MaterialEdit.class);
					intent.putExtras(dataBundle);
					startActivityForResult(intent, 0);
				}
			});

			boolean enableAdd = true;
			boolean configEnableAddPOButton = false;
			boolean configEnablePurchaseOrders = false;
			try {
				enableAdd = TechAnywhereDroid.configs.getBoolean("configEnableManualMaterialEntry");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				configEnableAddPOButton = TechAnywhereDroid.configs.getBoolean("configEnableAddPOButton");
				configEnablePurchaseOrders = TechAnywhereDroid.configs.getBoolean("configEnablePurchaseOrders");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (!enableAdd)
				btnAdd.setVisibility(View.GONE);

			Button btnAddPO = (Button) findViewById(R.id.btnAddPO);
			if (configEnableAddPOButton && configEnablePurchaseOrders) {
				btnAddPO.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Bundle dataBundle = new Bundle();
						dataBundle.putString("wo_id", currentWOId);
						dataBundle.putString("woTechRn", currentWOTechRn);
						dataBundle.putString("equipmentId", currentEquipId);
						Intent intent = new Intent(Material.this, PurchaseOrders.class);
						intent.putExtras(dataBundle);
						startActivityForResult(intent, 1);
					}
				});
			} else {
				btnAddPO.setVisibility(View.GONE);
			}
		} else {
			cbAdapter = new CBTableAdapter(this, columnNames, results, columnWeights, disabled,
					TechAnywhereDroid.buildRightTextMapForImportedText(this, theme),
					new int[] {TechAnywhereDroid.getOkDrawable(theme)});
			setListAdapter(cbAdapter);
			setContentView(R.layout.listview_remove);
			((Button) findViewById(R.id.btnCancel)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					already = false;
					getData(MultipleMode.NORMAL);
				}
			});

			Button btnDelete = (Button) findViewById(R.id.btnDelete);
			btnDelete.setText(mode == MultipleMode.REMOVING ? R.string.Delete : R.string.Submit);
			btnDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ArrayList<String> checkedLines = checkedMaterialLines();
					if (checkedLines.size() > 0) {
						already = false;
						if (mode == MultipleMode.REMOVING) {
							confirmMultipleMaterialDeletion(Material.this, currentEquipId, checkedLines, currentWOTechRn);
						} else {
							ArrayList<ArrayList<String>> submitTracker = new ArrayList<ArrayList<String>>();
							submitTracker.add(checkedLines);
							confirmSubmitSelectedMaterial(submitTracker);
						}
					}
				}
			});

			final CheckBox masterCB = (CheckBox) findViewById(R.id.masterCB);
			masterCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					setCBs(isChecked);
					masterCB.setText(isChecked ? R.string.DeselectAll : R.string.SelectAll);
				}
			});
		}

		ListView lv = getListView();
		int topBarColor = TechAnywhereDroid.getTopBarColor(this);
		lv.setDivider(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {topBarColor, topBarColor, topBarColor}));
		lv.setDividerHeight(1);
		lv.setTextFilterEnabled(true);
		lv.setScrollingCacheEnabled(false);

		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				String currentMaterialRn = uid.get(position);
				if (checkMaterialLineForEdit(Material.this, currentEquipId, currentMaterialRn, true, "deleted"))
					confirmMaterialDeletion(Material.this, currentEquipId, currentMaterialRn, false, currentWOTechRn);
				return true;
			}
		});

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (uid.get(position) != null) {
					currentBundle.putString("material_rn", uid.get(position));
					Intent intent = new Intent(view.getContext(), currentWOCOD ? MaterialEditCOD.class : MaterialEdit.class);
					intent.putExtras(currentBundle);
					startActivityForResult(intent, 0);
				}
			}
		});
	}

	/**
	 * Checks if a material line may be changed or deleted: not transmitted, not signed off and,
	 * for "deleted", not on a purchase order.
	 * @param activity - activity from which the line is checked
	 * @param currentEquipId - equipment id of the material line
	 * @param currentMaterialRn - rn of the material line
	 * @param displayError - whether a transmitted or signed-off line is reported through a dialog
	 * @param action - action named in the error message ("changed" or "deleted")
	 * @return whether the material line can be changed
	 */
	public static boolean checkMaterialLineForEdit(Activity activity, String currentEquipId, String currentMaterialRn,
			boolean displayError, String action) {
		SQLiteDatabase db = TechAnywhereDroid.getDatabase(activity);
		String[] args = {currentMaterialRn};
		String reason = null;

		Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM wo_material_list WHERE Transmitted = 'y' and RN = ?", args);
		if (cursor.moveToFirst() && !cursor.getString(0).equals("0"))
			reason = "has already been transmitted.";
		cursor.close();

		if (reason == null) {
			cursor = db.rawQuery("SELECT SignedOff FROM wo_material_list WHERE RN = ?", args);
			if (cursor.moveToFirst() && cursor.getString(0).equals("y"))
				reason = "has already appeared on a generated receipt.";
			cursor.close();
		}

		// A purchase-order line is reported whatever displayError says, as in Miscellaneous.
		if (reason == null && action.equals("deleted") && TechAnywhereDroid.materialFromPO(currentMaterialRn, true, activity)) {
			reason = "belongs to a purchase order.";
			displayError = true;
		}

		if (reason == null)
			return true;
		if (displayError) {
			new AlertDialog.Builder(activity).setIconAttribute(android.R.attr.alertDialogIcon).setTitle(R.string.Error)
				.setMessage("This material line for the equipment Id: " + currentEquipId + " cannot be " + action + " because the entry " + reason)
				.setNeutralButton(R.string.OK, null).setCancelable(false).show();
		}
		return false;
	}

	/**
	 * Asks before removing one material line; with finishActivity the caller gets result 5 and
	 * closes.
	 */
	public static void confirmMaterialDeletion(final Activity activity, String currentEquipId, final String currentMaterialRn,
			final boolean finishActivity, final String woTechRn) {
		new AlertDialog.Builder(activity).setIconAttribute(android.R.attr.alertDialogIcon).setTitle(R.string.Confirm)
			.setMessage("Are you sure that you want to remove the material for the equipment Id: " + currentEquipId)
			.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					removeMaterial(activity, currentMaterialRn, woTechRn);
					if (finishActivity) {
						activity.setResult(5);
						activity.finish();
					}
				}
			}).setNegativeButton(R.string.NO, null).setCancelable(false).show();
	}

	private static void confirmMultipleMaterialDeletion(final Activity activity, final String currentEquipId,
			final ArrayList<String> materialRns, final String woTechRn) {
		new AlertDialog.Builder(activity).setIconAttribute(android.R.attr.alertDialogIcon).setTitle(R.string.Confirm)
			.setMessage("Are you sure that you want to remove these lines of material for the equipment Id: " + currentEquipId)
			.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					boolean failure = false;
					for (String rn : materialRns) {
						if (checkMaterialLineForEdit(activity, currentEquipId, rn, false, "deleted"))
							removeMaterial(activity, rn, woTechRn);
						else
							failure = true;
					}
					if (failure)
						new AlertDialog.Builder(activity).setIconAttribute(android.R.attr.alertDialogIcon).setTitle(R.string.Error)
							.setMessage(R.string.AtLeastOneLineUnableToBeDeletedSinceTransmittted)
							.setNeutralButton(R.string.OK, null).show();
				}
			}).setNegativeButton(R.string.NO, null).setCancelable(false).show();
	}

	private static void removeMaterial(Context context, String materialRn, String woTechRn) {
		try {
			TechAnywhereDroid.getDatabase(context).execSQL("DELETE FROM wo_material_list WHERE RN = ?", new Object[] {materialRn});
			// Column 1 of the requirement table lists material RNs.
			TechAnywhereDroid.updateRequirementTableWithDeletion(context, woTechRn, materialRn, 1);
		} catch (Exception e) {
			Toast.makeText(context, "Failed to remove material, please try again. Contact support if problem persists.", Toast.LENGTH_SHORT).show();
		}
	}

	private void confirmSubmitSelectedMaterial(final ArrayList<ArrayList<String>> checkedLines) {
		new AlertDialog.Builder(this).setIconAttribute(android.R.attr.alertDialogIcon).setTitle(R.string.Confirm)
			.setMessage("Are you sure that you want to submit these lines of material? Once submitted, they CANNOT be modified.")
			.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					submitSelectedMaterial(checkedLines);
				}
			}).setNegativeButton(R.string.NO, null).setCancelable(false).show();
	}

	private void submitSelectedMaterial(final ArrayList<ArrayList<String>> checkedLines) {
		final ProgressDialog dialog = ProgressDialog.show(this, getString(R.string.PleaseWait), getString(R.string.SubmittingDataDotDotDot));
		new Thread() {
			public void run() {
				try {
					// Sends the checked rows as completed_wo_material_list in a type 1 message.
					new MessageBuilder().build(1, Material.this, new String[] {"wo_material_list"}, checkedLines);
					new dbxchangeRequests(Material.this).processMessagesTables(new int[] {1});
				} catch (Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						public void run() {
							new AlertDialog.Builder(Material.this).setIconAttribute(android.R.attr.alertDialogIcon).setTitle(R.string.Error)
								.setMessage("An error occurred while attempting to submit material. Would you like to retry?")
								.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface d, int whichButton) {
										submitSelectedMaterial(checkedLines);
									}
								}).setNegativeButton(R.string.NO, null).setCancelable(false).show();
						}
					});
				} finally {
					runOnUiThread(new Runnable() {
						public void run() {
							dialog.cancel();
						}
					});
				}
			}
		}.start();
	}
}
