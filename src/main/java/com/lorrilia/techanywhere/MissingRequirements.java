/*
 * Shows a work order's closing requirements as a per-equipment status table and controls sign-off.
 * onCreate either skips straight to Summary or SummaryCOD when canWOComplete passes outside
 * request code 99, or inflates the screen and wires the sign-off button. getData rebuilds the
 * table from configs and the database each time the window gains focus. It fills uid, which the
 * row click listener reads to open EquipmentMain. onActivityResult passes home and result 1 up to
 * the caller, and finishes once the work order can be completed.
 */
package com.lorrilia.techanywhere;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import com.lorrilia.helpers.CustomBarParams;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;

public class MissingRequirements extends BaseListActivity {

	private String currentWOId, currentWOTechRn, currentWODateScheduled;
	private boolean currentWOCOD;
	/**
	 * Equipment RN for each table row, indexed by list position. getData clears and refills it,
	 * and the item click listener reads it.
	 */
	private final ArrayList<String> uid = new ArrayList<String>();
	/**
	 * Extras of the launching intent. A row click adds equip_rn, equip_id and woTechRn to it, and
	 * later sign-off intents forward the same bundle, so those keys travel on to Summary.
	 */
	private Bundle b;
	/**
	 * 99 means work-order completion mode, which returns result 2. Any other value, 0 when absent,
	 * means receipt generation through Summary or SummaryCOD.
	 */
	private int intentRequestCode;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		b = getIntent().getExtras();
		currentWOId = b.getString("wo_id");
		currentWODateScheduled = b.getString("wo_date");
		currentWOTechRn = b.getString("woTechRn");
		currentWOCOD = b.getBoolean("wo_cod");
		final String siteName = b.getString("siteName");
		intentRequestCode = getIntent().getIntExtra("requestCode", 0);

		// Check if WO requirements are met
		if (TechAnywhereDroid.canWOComplete(currentWOId, this, currentWOTechRn) && intentRequestCode != 99) {
			// Requirements are already met, so this screen is passed over with request code 0. In
			// this branch no layout or button is set up.
			if (currentWOCOD) {
				Intent signOff = new Intent(this, SummaryCOD.class);
				signOff.putExtras(b);
				startActivityForResult(signOff, 0);
			} else {
				Intent signOff = new Intent(this, Summary.class);
				signOff.putExtras(b);
				startActivityForResult(signOff, 0);
			}
		} else {
					// Only this branch inflates the layout and attaches the sign-off listener.
					setContentView(R.layout.missing);

					setTitle(getString(R.string.missingRequirementsTitle, currentWOId, siteName));
					TechAnywhereDroid.setupCustomActionBarForActivity(this, currentWOId, new CustomBarParams(false, null));
					
					Button btnSignOff = (Button) findViewById(R.id.btnSignOff);

					btnSignOff.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							//Is checkbox checked?
							CheckBox CBmissingReq = (CheckBox)findViewById(R.id.missingReqCB);

							String[] errors = null;
							try {
								// Metric and closing-script errors are checked before the
								// checkbox. Ticking the box never bypasses them.
								errors = TechAnywhereDroid.checkMetricsAndClosingCallScripts(currentWOId, currentWODateScheduled, currentWOTechRn, MissingRequirements.this, false);
							} catch (JSONException e) {
								Log.d("Error", "Failed to test canBeCompleted JSON Object");
					            e.printStackTrace();
					            new AlertDialog.Builder(MissingRequirements.this).setIconAttribute(android.R.attr.alertDialogIcon).setTitle(R.string.Error).setMessage(R.string.BuildingMissingRequirementsError).setNeutralButton(R.string.OK,null).setCancelable(false).show();
					            return;
							}
							// Each error goes on its own line after the prefix message. The dialog
							// then returns, so the checkbox test below is not reached.
							if(errors.length > 0) {
								new AlertDialog.Builder(MissingRequirements.this).setIconAttribute(android.R.attr.alertDialogIcon).setTitle(R.string.CannotCompleteWorkOrder).setMessage(MissingRequirements.this.getString(R.string.WorkOrderCannotBeCompletedUntilFollowing, currentWOId)+TechAnywhereDroid.combine(errors, "\n")).setNeutralButton(R.string.OK,null).setCancelable(false).show();
								return;
							}

							// If unchecked and still lacking requirements alert
							if (!CBmissingReq.isChecked() && !TechAnywhereDroid.canWOComplete(currentWOId, MissingRequirements.this, currentWOTechRn)) {
								// The alert text depends on the mode. Code 99 gets the work-order
								// wording, and every other code gets the receipt wording.
								String message = "";
								if (intentRequestCode == 99) {
									message = MissingRequirements.this.getString(R.string.WorkOrderCannotBeCompletedUntilAllRequirementsMetOrCheckbox);
									
								} else {
									
									message = MissingRequirements.this.getString(R.string.ReceiptCannotBeProducedUntilAllRequirementsMetOrCheckbox);
								}
								
								new AlertDialog.Builder(MissingRequirements.this).setIconAttribute(android.R.attr.alertDialogIcon).setTitle(R.string.Error).setMessage(message).setNeutralButton(R.string.OK,null).setCancelable(false).show();
							} 
							// If checked or requirements met, OK to sign off. If WO Completion, return result code 2 for WO completion approved, if Receipt Generation, then pass to Summary/Signature
							else if (intentRequestCode == 99) {
								// Result 2 tells the caller that completion was approved, either
								// with the box ticked or with all requirements met.
								setResult(2);
								finish();
							} else if (currentWOCOD) {
								Intent signOff = new Intent(MissingRequirements.this, SummaryCOD.class);
								signOff.putExtras(b);
								// Request code 2 is not 5, so on return onActivityResult finishes
								// this screen if the work order can then complete.
								startActivityForResult(signOff, 2);
							} else {
								Intent signOff = new Intent(MissingRequirements.this, Summary.class);
								signOff.putExtras(b);
								startActivityForResult(signOff, 2);
							}
						}
					});
					
					// In completion mode the same button is relabelled. Its click handling already
					// branches on intentRequestCode.
					if (intentRequestCode == 99) {
						btnSignOff.setText(R.string.CompleteWorkOrder);
					}

		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Reloads on every focus gain. Coming back from EquipmentMain or closing a dialog
		// therefore shows current statuses.
		if(hasFocus)
			getData(currentWOId);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater myMenuInflater = getMenuInflater();
		myMenuInflater.inflate(R.menu.homemenu, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem mnu) {

		boolean retValue = true;
		switch (mnu.getItemId()) {
		case R.id.aedhome:
			// The home result is passed to the caller, which can pass it on in the same way.
			setResult(TechAnywhereDroid.homeResult);
			finish();
			break;
		default:
			retValue = super.onOptionsItemSelected(mnu);
		}
		
		return retValue;
	}
	
	@Override
	public void onSaveInstanceState(Bundle icicle) {

		super.onSaveInstanceState(icicle);

		// The activity is about to be destroyed.
		icicle.putString("TechId", TechAnywhereDroid.TechnicianId);
		// The global technician id and the configs, stored as a JSON string, are saved here and
		// read back in onRestoreInstanceState.
		icicle.putString("configs", TechAnywhereDroid.configs.toString());
	}

	@Override
	public void onRestoreInstanceState(Bundle icicle) {

		super.onRestoreInstanceState(icicle);
		
		TechAnywhereDroid.TechnicianId = icicle.getString("TechId");
		TechAnywhereDroid.restoreConfigsFromString(icicle.getString("configs"));
	}

	/*
	 * Loads the equipment list and the status of each requirement per equipment.
	 */

	private void getData(String currentWOId) {

		/*
		 * Initialization
		 */
		boolean
		tripleRequireLabor = false, 
		tripleRequireMaterial = false, 
		tripleRequireMisc = false, 
		tripleRequireFlatRate = false, 
		requireLabor = false, 
		requireMaterial = false, 
		requireMisc = false, 
		requireFlatRate = false,
		flatRateEnabledWithoutCOD = false;
		
		
		String[] sArgs = { currentWOId };
		try {
			// The reads run in order. If one key throws, every flag after it stays false. For
			// example, a missing configRequireMaterialToClose leaves material, misc, flat rate and
			// all triple flags false.
			flatRateEnabledWithoutCOD = TechAnywhereDroid.configs.getBoolean("configEnableFlatRateNonCOD");
			requireLabor = TechAnywhereDroid.configs.getBoolean("configRequireLaborToClose");
			requireMaterial = TechAnywhereDroid.configs.getBoolean("configRequireMaterialToClose");
			requireMisc = TechAnywhereDroid.configs.getBoolean("configRequireMiscToClose");
			requireFlatRate = TechAnywhereDroid.configs.getBoolean("configRequireFlatRateToClose");

			tripleRequireLabor = TechAnywhereDroid.configs.getBoolean("configTripleRequireLabor");
			tripleRequireMaterial = TechAnywhereDroid.configs.getBoolean("configTripleRequireMaterial");
			tripleRequireMisc = TechAnywhereDroid.configs.getBoolean("configTripleRequireMisc");	
			tripleRequireFlatRate = TechAnywhereDroid.configs.getBoolean("configTripleRequireFlatRate");
		} catch (JSONException e) {
			e.printStackTrace();
			Log.d("TA: Errors", "Configs not properly set.");
		}
		
		// Enabled requirements are replaced by whether they are still missing for this work order
		if(tripleRequireLabor)
			tripleRequireLabor = TechAnywhereDroid.missingTripleRequirement(this, currentWOTechRn, TechAnywhereDroid.REQUIREMENT_TABLE_LABOR);
		if(requireLabor)
			requireLabor = TechAnywhereDroid.checkLaborForWO(this, currentWOId);
		
		if(tripleRequireMaterial)
			tripleRequireMaterial = TechAnywhereDroid.missingTripleRequirement(this, currentWOTechRn, TechAnywhereDroid.REQUIREMENT_TABLE_MATERIAL);
		if(requireMaterial)
			requireMaterial = TechAnywhereDroid.checkMaterialForWO(this, currentWOId);
		
		if(tripleRequireMisc)
			tripleRequireMisc = TechAnywhereDroid.missingTripleRequirement(this, currentWOTechRn, TechAnywhereDroid.REQUIREMENT_TABLE_MISCELLANEOUS);
		if(requireMisc)
			requireMisc = TechAnywhereDroid.checkMiscForWO(this, currentWOId);
		
		// Flat rate applies only to COD work orders or when configEnableFlatRateNonCOD is set.
		// Otherwise both flags are forced false and the table has no flat-rate column.
		if( !(currentWOCOD || flatRateEnabledWithoutCOD) ) {
			tripleRequireFlatRate = false;
			requireFlatRate = false;
		} else {
			if(tripleRequireFlatRate)
				tripleRequireFlatRate = TechAnywhereDroid.missingTripleRequirement(this, currentWOTechRn, TechAnywhereDroid.REQUIREMENT_TABLE_FLAT_RATE);
			if(requireFlatRate)
				requireFlatRate = TechAnywhereDroid.checkFlatRateForWO(this, currentWOId);
		}

		// Returns a display column and then RN, limited to specified, active equipment. The y/n
		// comparisons ignore case.
		Cursor c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT "
				+ "[Equipment Id] as [Equip/Service Id], "
				+ "RN FROM wo_equipment_list WHERE [Work Order Id] = ? "
				+ "AND lower(specified) = 'y' AND lower(inactive) = 'n'", sArgs);
		
		final String[] columnNames = c.getColumnNames();
		final List<String[]> rows = new LinkedList<String[]>();

		// Sized one less than the column count, so the last column, RN, never appears in the table
		// and is kept in uid instead. Width 16 applies to the single displayed column.
		int[] colWidths = new int[c.getColumnCount() - 1];
		colWidths[0] = 16;

		uid.clear();
		if (c.moveToFirst()) {
			while (c.isAfterLast() == false) {
				String[] values = new String[c.getColumnCount() - 1];
				for (int j = 0; j < c.getColumnCount() - 1; j++) {
					values[j] = c.getString(j);
				}
				// After uid.clear() the cursor position always equals uid's size, so this insert
				// appends.
				uid.add(c.getPosition(), c.getString(c.getColumnCount()-1));
				rows.add(values);
				c.moveToNext();
			}

		}
		
		// Slot 0 holds the work order id. Slot 1 is set for each row to that row's equipment id.
		sArgs = new String[2];
		sArgs[0] = currentWOId;
		
		String[] headers = null;
		if (currentWOCOD) {
			headers = new String[]{getString(R.string.Labor), getString(R.string.Material), getString(R.string.Misc), getString(R.string.WorkPerformed), getString(R.string.FlatRate)};
		} else if (flatRateEnabledWithoutCOD) {
			headers = new String[]{getString(R.string.Labor), getString(R.string.Material), getString(R.string.Misc), getString(R.string.WorkPerformed), getString(R.string.FlatRate)};
		} else {
			headers = new String[]{getString(R.string.Labor), getString(R.string.Material), getString(R.string.Misc), getString(R.string.WorkPerformed)};
		}
		// One status icon per row and header column: 5 columns when flat rate applies, 4
		// otherwise, matching the headers chosen above.
		int[][] nadda = new int[uid.size()][currentWOCOD || flatRateEnabledWithoutCOD ? 5 : 4];
		
		int[] icons = TechAnywhereDroid.getGYRG(this);
		int i;
		Cursor crsr = c;
		try {
			for (i=0;i<uid.size();++i) {
				
				// The count queries key on Equipment Id, so each row's RN is turned back into its
				// id.
				sArgs[1] = getEquipIdForRn(uid.get(i));
				
				// Check labor
				crsr = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT COUNT(*)"
						+ " FROM wo_labor_list"
						+ " WHERE [Work Order Id] = ?"
						+ " AND [Equipment Id] = ?", sArgs);
				crsr.moveToFirst();
				// A requirement still missing at work-order level puts icons[2] in this column for
				// every row, whatever the equipment's own count. Otherwise a nonzero count gives
				// icons[0] and a count of zero gives icons[1]. For example, if checkLaborForWO
				// returns true, all labor cells get icons[2].
				if (tripleRequireLabor || requireLabor) {
					nadda[i][0] = icons[2];
				} else if (requireLabor || !crsr.getString(0).equals("0")) {
					nadda[i][0] = icons[0];
				} else {
					nadda[i][0] = icons[1];
				}
				crsr.close();

				// Check material
				crsr = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT COUNT(*)"
						+ " FROM wo_material_list"
						+ " WHERE [Work Order Id] =?"
						+ " AND [Equipment Id] = ?", sArgs);
				crsr.moveToFirst();
				if (tripleRequireMaterial || requireMaterial) {
					nadda[i][1] = icons[2];
				} else if (requireMaterial || !crsr.getString(0).equals("0")) {
					nadda[i][1] = icons[0];
				} else {
					nadda[i][1] = icons[1];
				}				
				crsr.close();

				// Check Miscellaneous
				crsr = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT COUNT(*)"
						+ " FROM wo_other_list"
						+ " WHERE [Work Order Id] = ?"
						+ " AND [Equipment Id] = ?", sArgs);
				crsr.moveToFirst();
				if (tripleRequireMisc || requireMisc) {
					nadda[i][2] = icons[2];
				} else if (requireMisc || !crsr.getString(0).equals("0")) {
					nadda[i][2] = icons[0];
				} else {
					nadda[i][2] = icons[1];
				}
				crsr.close();

				// Check WP

				crsr = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT "
						+ "[Work Performed] FROM "
						+ "wo_equipment_list "
						+ "WHERE "
						+ "[Work Order Id] = ?"
						+ " AND [Equipment Id] = ?", sArgs);
				crsr.moveToFirst();
				// A blank or whitespace-only Work Performed value gives icons[2]; any text gives
				// icons[0]. This column has no icons[1] state.
				if (crsr.getString(0).trim().equals(""))
					nadda[i][3] = icons[2]; // Status is red.
				else
					nadda[i][3] = icons[0]; // wp found, so GREEN.
				crsr.close();

				// Check flat rate
				if(currentWOCOD || flatRateEnabledWithoutCOD) {
					crsr = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT COUNT(*)"
							+ " FROM wo_flat_rate_list"
							+ " WHERE [Work Order Id] = ?"
							+ " AND [Equipment Id] = ?", sArgs);
					crsr.moveToFirst();
					
					if(tripleRequireFlatRate || requireFlatRate)
						nadda[i][4] = icons[2];
					else if (requireFlatRate || !crsr.getString(0).equals("0"))
						nadda[i][4] = icons[0];
					else
						nadda[i][4] = icons[1];
					
					crsr.close();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// crsr starts as c. When there are no equipment rows, this therefore closes the
			// equipment cursor, after its column names have been read.
			crsr.close();
		}

		setListAdapter(new ListTableAdapter(this, columnNames, rows, colWidths,
				headers, nadda));

		ListView lv = getListView();
		int cFill = TechAnywhereDroid.getTopBarColor(this);
		// The dividers take the top bar colour at a height of 1.
		lv.setDivider(new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, new int[] { cFill, cFill,
						cFill }));

		lv.setDividerHeight(1);
		lv.setTextFilterEnabled(true);
		lv.setScrollingCacheEnabled(false);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {

				// Adds the row's RN, its equipment id and the technician RN to the shared bundle
				// b. It then opens EquipmentMain with request code 5, which onActivityResult
				// treats differently.
				if (uid.get(position) != null) {
					String rn = uid.get(position);
					b.putString("equip_rn", rn);
					b.putString("equip_id", getEquipIdForRn(rn));
					b.putString("woTechRn", currentWOTechRn);
					Intent equipmentMain = new Intent(parent.getContext(),EquipmentMain.class);
					equipmentMain.putExtras(b);
					startActivityForResult(equipmentMain, 5);
				}
			}
		});
		c.close();

	}
	
	/**
	 * Finds the equipment id for an RN within the current work order. It returns an empty string
	 * when no row matches.
	 */
	private String getEquipIdForRn(String rn) {
		String[] sArgs = {rn, currentWOId};
		Cursor cursor = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT [Equipment Id] FROM wo_equipment_list WHERE RN = ? AND [Work Order Id] = ?", sArgs);
	
		String equip_id = "";
		if(cursor.moveToFirst())
			equip_id = cursor.getString(0);
		
		// Close the cursor
		cursor.close();
		
		return equip_id;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Home and result 1 are passed up and end this screen. Otherwise it finishes only if the
		// work order can now complete. After request 5, returning from equipment, it stays open
		// and the focus-driven getData refreshes the table.
		if(resultCode == TechAnywhereDroid.homeResult) {
			setResult(TechAnywhereDroid.homeResult);
			finish();
		}
		else if(resultCode == 1){
			// Propagate result 1 up the view stack and finish.
			setResult(1);
			finish();
		}
		// Finish once the work order can be completed, unless returning from equipment.
		else if (TechAnywhereDroid.canWOComplete(currentWOId, MissingRequirements.this, currentWOTechRn) && requestCode != 5) {
			finish();
		}
	}
}
