/*
 * Shows the equipment lines specified on one work order, read from the local SQLite table
 * wo_equipment_list, and lets the technician filter, open, add, replace or remove them. getData is
 * the hub. It queries the rows, then builds either the main list or a checkbox page for removing
 * several lines at once. On the main list each row is coloured by its labor, material, misc, work
 * performed and flat rate status. Row positions map to equipment RNs through the uid list, and the
 * extras bundle received at start is reused and edited as the extras for each child screen. The
 * static deletion helpers read the static work order id, so they rely on an Equipment screen
 * having set it in onCreate first.
 */
package com.lorrilia.techanywhere;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.lorrilia.helpers.CustomBarParams;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class Equipment extends BaseListActivity {
	/**
	 * Equipment RNs in list order. getData inserts each row's RN at its cursor position, so
	 * indices 0 to n-1 always hold the latest query's rows, ahead of RNs from earlier loads. Row
	 * clicks, long clicks and checkbox indices look the RN up here.
	 */
	private final ArrayList<String> uid = new ArrayList<String>();;
	/**
	 * Static so the static helpers (checkEquipLineForDeletion, confirmEquipDeletion, removeEquip)
	 * can scope their queries to the work order this screen opened most recently.
	 */
	private static String currentWOId;
	/**
	 * Extras from the launching intent, kept for the screen's life. It is edited in place
	 * (equip_rn, equip_id, woTechRn, path) before being passed as extras to EquipmentMain,
	 * EquipmentDetails and EquipmentUnspecified.
	 */
	private Bundle currentBundle;
	/**
	 * Checkbox adapter of the removal page. It is only set when getData builds that page, and is
	 * read by selectCBs, deselectCBs and checkedEquipLines.
	 */
	private CBTableAdapter cbAdapter;
	private EditText filter;
	/**
	 * Debounce for the filter box: 500 ms in total with 100 ms ticks. Each keystroke restarts it,
	 * so the list reloads only once typing pauses for half a second.
	 */
	private final MyCount counter = new MyCount(500, 100);
	private String currentWOTechRn;
	private boolean currentWOCOD;
	/**
	 * Row status colours, reloaded from TechAnywhereDroid.getGYRG at the start of every getData
	 * and used by getColors.
	 */
	private int green, yellow, red;
	/**
	 * Position of the last opened row and the filter text in force at that moment. Both are saved
	 * across state loss and passed back to getData when a child screen returns, so the list
	 * reopens filtered and scrolled to that row.
	 */
	private int clickedEquipmentPosition = 0;
	private String filterText = null;

	/**
	 * Result code a child screen returns after adding equipment. Its intent must carry the new
	 * line's RN as equipRN so the reloaded list can select it.
	 */
	public static final int EQUIPMENT_ADDED = 102;
	/**
	 * Compared against the result code in onActivityResult; a child returning it gets
	 * EquipmentMain reopened for the line named in its extras.
	 */
	public static final int REPLACE_EQUIPMENT_BACK_REQUEST_CODE = 1000;
	/**
	 * Put into the bundle as path for the EquipmentMain launched on the replace route.
	 */
	public static final int REPLACE_EQUIPMENT_FORWARD_REQUEST_CODE = 1001;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Assumes extras are present. The wo_cod flag, together with configEnableFlatRateNonCOD,
		// decides whether flat rate lines are checked and coloured.
		currentBundle = getIntent().getExtras();
		currentWOId = currentBundle.getString("wo_id");
		currentWOTechRn = currentBundle.getString("woTechRn");
		currentWOCOD = currentBundle.getBoolean("wo_cod");
		String siteName = currentBundle.getString("siteName");
		setTitle("Equip/Service\nWO: " + currentWOId + " (" + siteName + ")");
		TechAnywhereDroid.setupCustomActionBarForActivity(this, currentWOId,
				new CustomBarParams(false, null));
		// First build: main page, no filter, first row selected, no RN to seek.
		getData(currentWOId, true, null, 0, null);

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		// The technician id and configs are static state in TechAnywhereDroid; saving them here
		// lets onRestoreInstanceState put them back if the process was recreated.
		outState.putString("TechId", TechAnywhereDroid.TechnicianId);
		outState.putString("configs", TechAnywhereDroid.configs.toString());
		outState.putInt("equipmentPosition", clickedEquipmentPosition);
		outState.putString("equipmentFilter", filterText);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		TechAnywhereDroid.TechnicianId = savedInstanceState.getString("TechId");
		TechAnywhereDroid.restoreConfigsFromString(savedInstanceState
				.getString("configs"));
		// This runs after onCreate, so the restored position and filter are not used by the first
		// getData. They take effect when a returning child triggers the default reload in
		// onActivityResult.
		clickedEquipmentPosition = savedInstanceState
				.getInt("equipmentPosition");
		filterText = savedInstanceState.getString("equipmentFilter");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.aedhome:
			// Passes the home result up to the caller and closes this screen.
			setResult(TechAnywhereDroid.homeResult);
			finish();
			return true;
		case R.id.aedfilter:
			((LinearLayout) findViewById(R.id.filterLayout))
					.setVisibility(View.VISIBLE);
			return true;
		case R.id.removeMultiple:
			// Rebuilds the page as the checkbox removal list (decideWhichPageToBuild false) before
			// wiring the master checkbox, which is looked up only after that layout is set.
			getData(currentWOId, false, null, getListView()
					.getSelectedItemPosition(), null);
			final CheckBox masterCB = (CheckBox) findViewById(R.id.masterCB);
			// Checking the master box calls deselectCBs, which sets every entry of checkedValues
			// to true. Unchecking calls selectCBs, which sets them all to false. The label is
			// updated to match.
			masterCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if (isChecked) {
						deselectCBs();
						masterCB.setText("Deselect All");
					} else {
						selectCBs();
						masterCB.setText("Select All");
					}

				}
			});
			return true;
		case R.id.aedcompsearch:
			// Opens the component search for this work order. Any result other than the special
			// codes falls through to the default reload.
			Intent searchIntent = new Intent(this, EquipCompSearch.class);
			Bundle searchBundle = new Bundle();
			searchBundle.putString("wo_tech_rn", currentWOTechRn);
			searchBundle.putString("wo_id", currentWOId);
			searchIntent.putExtras(searchBundle);
			startActivityForResult(searchIntent, 1);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {

		// Result codes are checked first. The home result closes the screen whatever the request
		// was, and EQUIPMENT_ADDED reloads and scrolls to the added line.
		if (resultCode == TechAnywhereDroid.homeResult) {
			setResult(TechAnywhereDroid.homeResult);
			finish();
		} else if (resultCode == EQUIPMENT_ADDED) {
			Bundle extras = intent.getExtras();
			String equipRn = extras.getString("equipRN");
			// Passing the RN makes getData find that row and select it instead of position 0.
			getData(currentWOId, true, null, 0, equipRn);
		} else {
			// A barcode result only writes the scanned text into the filter box. The text watcher
			// then restarts the debounce timer, which does the actual filtered reload.
			if (requestCode == TechAnywhereDroid.LORRILIA_BAR_CODE_REQUEST_CODE) {
				if (resultCode == BarcodeActivity.BARCODE_FOUND) {
					// Optional reformatting of the scanned code before use, switched by the
					// configEnableSpecialBarCodeParsing config (default false).
					boolean specialBarCodeParsingEnabled = TechAnywhereDroid
							.returnBooleanConfig(
									"configEnableSpecialBarCodeParsing", false);
					String contents = intent.getStringExtra("code");
					if (specialBarCodeParsingEnabled) {
						contents = TechAnywhereDroid
								.doSpecialBarCodeParsing(contents);
					}
					filter.setText(contents);
					// Puts the cursor after the inserted text.
					filter.setSelection(filter.getText().length());
				}
			} else if (requestCode == IntentIntegrator.REQUEST_CODE) {
				// Scan from an external scanner through IntentIntegrator. A null result or null
				// contents means the scan was cancelled, and the filter is left as is.
				IntentResult scanResult = IntentIntegrator.parseActivityResult(
						requestCode, resultCode, intent);
				if (scanResult != null) {
					// handle scan result if not canceled
					if (scanResult.getContents() != null) {
						boolean specialBarCodeParsingEnabled = TechAnywhereDroid
								.returnBooleanConfig(
										"configEnableSpecialBarCodeParsing",
										false);
						String contents = scanResult.getContents();
						if (specialBarCodeParsingEnabled) {
							contents = TechAnywhereDroid
									.doSpecialBarCodeParsing(contents);
						}
						filter.setText(contents);
						filter.setSelection(filter.getText().length());
					}
				}
			} else if (resultCode == REPLACE_EQUIPMENT_BACK_REQUEST_CODE) {
				Bundle extras = intent.getExtras();
				currentBundle.putString("equip_rn", extras.getString("equip_rn"));
				currentBundle.putString("equip_id", extras.getString("equip_id"));
				currentBundle.putString("woTechRn", extras.getString("woTechRn"));

				// putExtras copies the bundle's entries into the intent. So removing path right
				// after startActivityForResult leaves the launched screen's extras intact, while
				// keeping path out of later launches that reuse currentBundle.
				currentBundle.putInt("path", REPLACE_EQUIPMENT_FORWARD_REQUEST_CODE);
				Intent in = new Intent(this, EquipmentMain.class);
				in.putExtras(currentBundle);
				startActivityForResult(in, 0);
				currentBundle.remove("path");
			} else {
				// Any other return refreshes the list so changes made in the child show up,
				// keeping the filter and row the user left from.
				getData(currentWOId, true, filterText,
						clickedEquipmentPosition, null);
			}
		}
	}

	/**
	 * Sets every flag to true and reattaches the adapter so the checkboxes redraw; called when the
	 * master checkbox becomes checked.
	 */
	private void deselectCBs() {
		for (int k = 0; k < cbAdapter.checkedValues.length; k++) {
			cbAdapter.checkedValues[k] = true;
		}
		setListAdapter(cbAdapter);
	}

	/**
	 * Sets every flag to false and reattaches the adapter; called when the master checkbox is
	 * unchecked.
	 */
	private void selectCBs() {
		for (int k = 0; k < cbAdapter.checkedValues.length; k++) {
			cbAdapter.checkedValues[k] = false;
		}
		setListAdapter(cbAdapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.equipmenu, menu);
		return true;
	}

	/**
	 * Loads the work order's specified, active equipment lines and rebuilds the page.
	 * decideWhichPageToBuild true builds the main coloured list with filter box, scanner and add
	 * buttons; false builds the checkbox removal page. filterValue null shows all rows, otherwise
	 * only rows whose id, name, manufacturer, model, serial number or bar code contain it.
	 * listSelectionPosition is the row to scroll to, overridden by the row whose RN equals
	 * replaceEquipRn when one is given.
	 */
	private void getData(String currentWOId, boolean decideWhichPageToBuild,
			String filterValue, int listSelectionPosition, String replaceEquipRn) {
		int[] colors = TechAnywhereDroid.getGYRG(this);
		green = colors[0];
		yellow = colors[1];
		red = colors[2];
		Cursor cursor;
		// lower() on specified and inactive lets the y/n flags match in either case; rows are
		// sorted by equipment id ignoring case.
		if (filterValue == null) {
			cursor = TechAnywhereDroid
					.getDatabase(this)
					.rawQuery(
							"SELECT [Equipment Id] as [Equip/Service Id], [Equipment Name] as Name, Manufacturer, Model, [Serial Number], UnderContract AS [Under Contract], WarrantyEnd AS [Warranty End], BarCodeId AS [Bar Code], RN FROM wo_equipment_list WHERE [Work Order Id] = ? AND lower(specified) = 'y' AND lower(inactive) = 'n' ORDER BY lower([Equipment Id])",
							new String[] { currentWOId });

		} else {
			// The filter is wrapped in % on both sides, so typing 12 matches A123 or 9912. The
			// text goes in as bound arguments, not into the SQL string.
			cursor = TechAnywhereDroid
					.getDatabase(this)
					.rawQuery(
							"SELECT [Equipment Id] as [Equip/Service Id], [Equipment Name] as Name, Manufacturer, Model, [Serial Number], UnderContract AS [Under Contract], WarrantyEnd AS [Warranty End], BarCodeId AS [Bar Code], RN FROM wo_equipment_list WHERE [Work Order Id] = ? AND lower(specified) = 'y' AND lower(inactive) = 'n' AND ([Equipment Id] LIKE ? OR [Equipment Name] LIKE ? OR Manufacturer LIKE ? OR Model LIKE ? OR [Serial Number] LIKE ? OR BarCodeId LIKE ?) ORDER BY lower([Equipment Id])",
							new String[] { currentWOId,
									"%" + filterValue + "%",
									"%" + filterValue + "%",
									"%" + filterValue + "%",
									"%" + filterValue + "%",
									"%" + filterValue + "%",
									"%" + filterValue + "%" });
		}
		List<String[]> myList = new LinkedList<String[]>();
		// Nine columns come back; RN is the last one (index 8) and is kept out of the displayed
		// row.
		String[] columnNames = cursor.getColumnNames();
		int[] colWidth = new int[cursor.getColumnCount()];
		// Only the first column gets an explicit width; the rest stay 0 in the int array.
		colWidth[0] = 16;
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				// Each displayed row holds every column but the last. With 9 columns the row array
				// has length 8, and RN goes to uid instead.
				String[] row = new String[cursor.getColumnCount() - 1];
				for (int i = 0; i < cursor.getColumnCount() - 1; i++) {
					row[i] = cursor.getString(i);
				}
				uid.add(cursor.getPosition(), cursor.getString(cursor.getColumnCount() - 1)); // Add
																					// the
																					// uid
																					// to
																					// the
																					// list
				myList.add(row);
				// Compares against column 8 (RN) so the added or replaced line is selected after
				// the reload.
				if(replaceEquipRn != null) {
					if(cursor.getString(8).equals(replaceEquipRn)) {
						listSelectionPosition = cursor.getPosition();
					}
				}
				cursor.moveToNext();
			}
		}
		cursor.close();
		if (decideWhichPageToBuild) {
			ArrayList<Integer> hiddenCols = new ArrayList<Integer>(); // List to store
																	// hidden
																	// columns to
																	// be sent to
																	// table
																	// adapter
			hiddenCols.add(7);

			boolean enableFlatRateNonCOD = false;
			boolean requireTripleUnlessLabor = false;
			boolean requireLaborToClose = false;
			boolean requireTripleUnlessMaterial = false;
			boolean requireMaterialToClose = false;
			boolean requireTripleUnlessMisc = false;
			boolean requireMiscToClose = false;
			boolean requireTripleUnlessFlatRate = false;
			boolean requireFlatRateToClose = false;

			// All nine flags come from the static configs JSON. getBoolean throws on the first
			// missing key, so that flag and every flag read after it stay false, and the error is
			// only logged.
			try {
				enableFlatRateNonCOD = TechAnywhereDroid.configs
						.getBoolean("configEnableFlatRateNonCOD");
				requireLaborToClose = TechAnywhereDroid.configs
						.getBoolean("configRequireLaborToClose");
				requireMaterialToClose = TechAnywhereDroid.configs
						.getBoolean("configRequireMaterialToClose");
				requireMiscToClose = TechAnywhereDroid.configs
						.getBoolean("configRequireMiscToClose");
				requireFlatRateToClose = TechAnywhereDroid.configs
						.getBoolean("configRequireFlatRateToClose");
				requireTripleUnlessLabor = TechAnywhereDroid.configs
						.getBoolean("configTripleRequireLabor");
				requireTripleUnlessMaterial = TechAnywhereDroid.configs
						.getBoolean("configTripleRequireMaterial");
				requireTripleUnlessMisc = TechAnywhereDroid.configs
						.getBoolean("configTripleRequireMisc");
				requireTripleUnlessFlatRate = TechAnywhereDroid.configs
						.getBoolean("configTripleRequireFlatRate");
			} catch (JSONException e) {
				e.printStackTrace();
				Log.d("TA: Errors", "Configs not properly set.");
			}

			// For each category it first records whether the work order lacks lines the config
			// requires, then replaces the triple flag with whether the technician line misses its
			// triple requirement. These are per work order, so either result colours that category
			// red on every row.
			boolean missingRequiredLabor = false;
			if (requireLaborToClose) {
				missingRequiredLabor = TechAnywhereDroid.checkLaborForWO(this, currentWOId);
			}
			if (requireTripleUnlessLabor) {
				requireTripleUnlessLabor = TechAnywhereDroid.missingTripleRequirement(
						this, currentWOTechRn, TechAnywhereDroid.REQUIREMENT_TABLE_LABOR);
			}

			boolean missingRequiredMaterial = false;
			if (requireMaterialToClose) {
				missingRequiredMaterial = TechAnywhereDroid.checkMaterialForWO(this, currentWOId);
			}
			if (requireTripleUnlessMaterial) {
				requireTripleUnlessMaterial = TechAnywhereDroid.missingTripleRequirement(
						this, currentWOTechRn, TechAnywhereDroid.REQUIREMENT_TABLE_MATERIAL);
			}

			boolean missingRequiredMisc = false;
			if (requireMiscToClose) {
				missingRequiredMisc = TechAnywhereDroid.checkMiscForWO(this, currentWOId);
			}
			if (requireTripleUnlessMisc) {
				requireTripleUnlessMisc = TechAnywhereDroid.missingTripleRequirement(
						this, currentWOTechRn, TechAnywhereDroid.REQUIREMENT_TABLE_MISCELLANEOUS);
			}

			boolean missingRequiredFlatRate = false;
			// Flat rate only applies to COD work orders or when configEnableFlatRateNonCOD is on.
			// Otherwise both flat rate flags are forced false and nothing is checked.
			if (currentWOCOD || enableFlatRateNonCOD) {
				if (requireFlatRateToClose) {
					missingRequiredFlatRate = TechAnywhereDroid.checkFlatRateForWO(this,
							currentWOId);
				}
				if (requireTripleUnlessFlatRate) {
					requireTripleUnlessFlatRate = TechAnywhereDroid.missingTripleRequirement(
							this, currentWOTechRn, TechAnywhereDroid.REQUIREMENT_TABLE_FLAT_RATE);
				}
			} else {
				requireFlatRateToClose = false;
				requireTripleUnlessFlatRate = false;
			}

			// One colour list per displayed row, in row order, keyed by the row's equipment id
			// (column 0).
			ArrayList<ArrayList<Integer>> color = new ArrayList<ArrayList<Integer>>();
			for (int i = 0; i < myList.size(); i++) {
				color.add(getColors(TechAnywhereDroid.getDatabase(this),
						myList.get(i)[0], requireTripleUnlessLabor,
						missingRequiredLabor, requireTripleUnlessMaterial,
						missingRequiredMaterial, requireTripleUnlessMisc,
						missingRequiredMisc, enableFlatRateNonCOD,
						requireTripleUnlessFlatRate, missingRequiredFlatRate));
			}

			setListAdapter(new ListTableAdapter(this, columnNames, myList,
					colWidth, color, hiddenCols));

			// Only an unfiltered build swaps in the full layout and wires its widgets. A filtered
			// build keeps the current layout, so the filter box, its text and its watcher survive
			// while typing.
			if (filterValue == null) {
				setContentView(R.layout.listview_equip);
				filter = (EditText) findViewById(R.id.equipmentFilter);
				filter.addTextChangedListener(filterTextWatcher);
				ImageButton barcode = (ImageButton) findViewById(R.id.btnBarCode);
				barcode.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// configAlwaysUseLorriLiaBarCodeScanner chooses the built-in
						// BarcodeActivity; otherwise IntentIntegrator starts an external scan.
						// Both results come back through onActivityResult.
						boolean useLorriLiaScanner = false;
						try {
							useLorriLiaScanner = TechAnywhereDroid.configs
									.getBoolean("configAlwaysUseLorriLiaBarCodeScanner");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if (useLorriLiaScanner) {
							Intent barCodeIntent = new Intent(Equipment.this,
									BarcodeActivity.class);
							startActivityForResult(barCodeIntent, TechAnywhereDroid.LORRILIA_BAR_CODE_REQUEST_CODE);
						} else {
							IntentIntegrator integrator = new IntentIntegrator(
									Equipment.this);
							integrator.initiateScan();
						}
					}
				});

				View addExisting = findViewById(R.id.btnAddExisting);
				addExisting.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Opens the unspecified equipment screen with the shared bundle; its
						// result reaches onActivityResult.
						Intent in = new Intent(Equipment.this,
								EquipmentUnspecified.class);
						in.putExtras(currentBundle);
						startActivityForResult(in, 0);
					}
				});

				// Both add buttons default to enabled when their config key is missing. When both
				// are disabled, the whole top bar is hidden.
				boolean enableNewEquip = true;
				try {
					enableNewEquip = TechAnywhereDroid.configs
							.getBoolean("configEnableNewEquip");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Button addNew = (Button) findViewById(R.id.btnAddNew);
				if (enableNewEquip) {
					addNew.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Clears the selected line from the shared bundle so EquipmentDetails
							// opens without one, for a new line.
							currentBundle.remove("equip_id");
							currentBundle.remove("equip_rn");
							Intent in = new Intent(Equipment.this,
									EquipmentDetails.class);
							in.putExtras(currentBundle);
							startActivityForResult(in, 0);
						}
					});
				} else {
					addNew.setVisibility(View.GONE);
				}

				boolean enableExistingEquip = true;
				try {
					enableExistingEquip = TechAnywhereDroid.configs
							.getBoolean("configEnableExistingEquip");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (!enableExistingEquip) {
					addExisting.setVisibility(View.GONE);
				}

				if (!enableNewEquip && !enableExistingEquip) {
					findViewById(R.id.topbar).setVisibility(View.GONE);
				}
			} else { // a filter so just display it.
				findViewById(R.id.filterLayout).setVisibility(View.VISIBLE);
			}
		} else {
			// Removal page: rows without colours in a checkbox adapter, where checkbox index i
			// lines up with uid index i.
			cbAdapter = new CBTableAdapter(this, columnNames, myList, colWidth);
			setListAdapter(cbAdapter);
			setContentView(R.layout.listview_remove);

			Button btnCancel = (Button) findViewById(R.id.btnCancel);
			btnCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Cancel returns to the unfiltered main list.
					getData(Equipment.currentWOId, true, null, 0, null);
				}
			});

			Button btnDelete = (Button) findViewById(R.id.btnDelete);

			btnDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Nothing happens when no box is checked.
					ArrayList<String> checked = checkedEquipLines();
					if (checked.size() > 0)
						confirmMultipleEquipDeletion(Equipment.this, checked,
								currentWOTechRn);
				}
			});
		}

		final ListView list = getListView();

		// A gradient of one colour repeated three times gives a solid 1 pixel divider in the top
		// bar colour.
		int topBarColor = TechAnywhereDroid.getTopBarColor(this);
		int[] gradient = new int[] { topBarColor, topBarColor, topBarColor };
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				gradient);

		list.setDivider(gd);
		list.setDividerHeight(1);
		list.setTextFilterEnabled(true);

		list.setScrollingCacheEnabled(false);
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The long-pressed row's RN is resolved back to its Equipment Id, which the
				// deletion checks and removal use. With no match the id is empty, and the checks
				// run against an empty id.
				String equipRn = uid.get(position);
				Cursor c = TechAnywhereDroid
						.getDatabase(Equipment.this)
						.rawQuery(
								"SELECT [Equipment Id] FROM wo_equipment_list WHERE RN = ?",
								new String[] { equipRn });
				String equipId = "";
				if (c.moveToFirst()) {
					equipId = c.getString(0);
				} else {
					Log.d("TA: Errors",
							"Could not delete equip because could not find id from given RN");
				}

				// When the line can't be removed, shows the reason and stops. Otherwise asks for
				// confirmation, which then reloads this list keeping the row position.
				if (checkEquipLineForDeletion(Equipment.this, equipId, equipRn,
						true)) {
					confirmEquipDeletion(Equipment.this, equipId, position,
							currentWOTechRn, false);
				}
				c.close();
				return true;
			}
		});

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Rows without an RN are ignored.
				if (uid.get(position) != null) { // A data row was clicked.
					clickedEquipmentPosition = position;
					// The filter counts as active unless its layout is GONE. Its text is saved
					// with the position so the default reload in onActivityResult can restore
					// both.
					boolean isFiltering = (findViewById(R.id.filterLayout)
							.getVisibility() == View.GONE) ? false : true;
					if (isFiltering) {
						filterText = filter.getText().toString();
					} else {
						filterText = null;
					}
					String equipRn = uid.get(position);

					currentBundle.putString("equip_rn", equipRn);
					currentBundle.putString("equip_id", getEquipIdForRn(equipRn));
					currentBundle.putString("woTechRn", currentWOTechRn);

					Intent in = new Intent(parent.getContext(),
							EquipmentMain.class);
					in.putExtras(currentBundle);
					startActivityForResult(in, 0);
				}
			}
		});

		// Scrolls to the chosen row; for an added or replaced line this is the position found in
		// the cursor loop.
		list.setSelection(listSelectionPosition);
	}

	/**
	 * Builds one row's status colours in display order: labor, material, misc, work performed and,
	 * when flat rate applies, flat rate, so the list has four or five entries. In each count
	 * category, red wins when the work order misses a required line or the technician line misses
	 * its triple requirement. Otherwise zero lines gives yellow and any lines give green. Example:
	 * labor not required and two labor lines on the equipment gives green for labor.
	 */
	private ArrayList<Integer> getColors(SQLiteDatabase db, String equipId,
			boolean requireTripleUnlessLabor, boolean missingRequiredLabor,
			boolean requireTripleUnlessMaterial,
			boolean missingRequiredMaterial, boolean requireTripleUnlessMisc,
			boolean missingRequiredMisc, boolean enableFlatRateNonCOD,
			boolean requireTripleUnlessFlatRate, boolean missingRequiredFlatRate) {
		ArrayList<Integer> colors = new ArrayList<Integer>();
		Cursor c = db.rawQuery(
				"SELECT COUNT(*) FROM wo_labor_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?",
				new String[] { currentWOId, equipId });
		c.moveToFirst();
		if (requireTripleUnlessLabor || missingRequiredLabor) {
			colors.add(red);
		} else {
			// Counts come back as text; only the exact string 0 counts as empty.
			if (missingRequiredLabor || c.getString(0).equals("0")) { // Nothing on labor
				colors.add(yellow);
			} else {
				colors.add(green);
			}
		}
		c.close();

		c = db.rawQuery(
				"SELECT COUNT(*) FROM wo_material_list WHERE [Work Order Id] =? AND [Equipment Id] = ?",
				new String[] { currentWOId, equipId });
		c.moveToFirst();
		if (missingRequiredMaterial || requireTripleUnlessMaterial) {
			colors.add(red);
		} else {
			if (missingRequiredMaterial || c.getString(0).equals("0")) { // Nothing on material
				colors.add(yellow);
			} else {
				colors.add(green);
			}
		}
		c.close();

		c = db.rawQuery(
				"SELECT COUNT(*) FROM wo_other_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?",
				new String[] { currentWOId, equipId });
		c.moveToFirst();
		if (missingRequiredMisc || requireTripleUnlessMisc) {
			colors.add(red);
		} else {
			if (missingRequiredMisc || c.getString(0).equals("0")) { // Nothing on misc
				colors.add(yellow);
			} else {
				colors.add(green);
			}
		}
		c.close();

		// Work performed is red when blank after trimming and green otherwise, with no yellow
		// state. The cursor is read without checking moveToFirst, so the equipment line must
		// exist.
		c = db.rawQuery(
				"SELECT [Work Performed] FROM wo_equipment_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?",
				new String[] { currentWOId, equipId });
		c.moveToFirst();
		if (c.getString(0).trim().equals("")) {
			colors.add(red);
		} else {
			colors.add(green);
		}
		c.close();

		// Same condition as in getData, so the flat rate entry is present only when getData also
		// checked flat rate.
		if (currentWOCOD || enableFlatRateNonCOD) {
			c = db.rawQuery(
					"SELECT COUNT(*) FROM wo_flat_rate_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?",
					new String[] { currentWOId, equipId });
			c.moveToFirst();
			if (missingRequiredFlatRate || requireTripleUnlessFlatRate) {
				colors.add(red);
			} else {
				if (missingRequiredFlatRate || c.getString(0).equals("0")) { // Nothing on flat rate
					colors.add(yellow);
				} else {
					colors.add(green);
				}
			}
			c.close();
		}

		return colors;
	}

	/**
	 * Only onTextChanged acts: cancelling and then restarting the counter resets the 500 ms wait
	 * on each keystroke.
	 */
	final private TextWatcher filterTextWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			counter.cancel();
			counter.start();
		}
	};

	/**
	 * Looks up the Equipment Id for an RN within the current work order; returns an empty string
	 * when none matches.
	 */
	private String getEquipIdForRn(String rn) {
		Cursor c = TechAnywhereDroid.getDatabase(this).rawQuery(
				"SELECT [Equipment Id] FROM wo_equipment_list WHERE RN = ? AND [Work Order Id] = ?",
				new String[] { rn, currentWOId });
		String equipId = "";
		if (c.moveToFirst()) {
			equipId = c.getString(0);
		}
		c.close();
		return equipId;
	}

	/**
	 * Collects the equipment ids of checked rows, using uid to turn each checkbox index into an RN
	 * first.
	 */
	private ArrayList<String> checkedEquipLines() {
		ArrayList<String> ret = new ArrayList<String>();
		for (int i = 0; i < cbAdapter.checkedValues.length; i++) {
			if (cbAdapter.checkedValues[i] == true) {
				String equipRn = uid.get(i);
				ret.add(getEquipIdForRn(equipRn));
			}
		}
		return ret;
	}

	/**
	 * Debounce timer for the filter: ticks do nothing, and onFinish does the reload.
	 */
	public class MyCount extends CountDownTimer {
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Reloads only while the filter box is shown, and skips one-character text. For
			// example, typing a does nothing, ab filters, and clearing the box reloads all rows.
			if (findViewById(R.id.filterLayout).getVisibility() == View.VISIBLE) {
				String filterValue = filter.getText().toString();
				if (filterValue.length() > 1 || filterValue.length() == 0) {
					getData(currentWOId, true, filterValue, 0, null);
				}
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}
	}

	/**
	 * Decides whether an equipment line may be removed from the current work order. It checks, in
	 * order, whether the dispatcher specified it, then whether any labor, material, misc, work
	 * performed, flat rate, quote or recommendation is on it. It returns false at the first hit,
	 * showing an error dialog only when complain is true, and true when none apply. All queries
	 * use the static currentWOId.
	 */
	public static boolean checkEquipLineForDeletion(final Activity act,
			String equipId, String equipRn, boolean complain) {

		Cursor c = TechAnywhereDroid
				.getDatabase(act)
				.rawQuery(
						"SELECT SpecifiedOnWO FROM wo_equipment_list WHERE [Work Order Id] = ? AND [Equipment Id] = ? ",
						new String[] { currentWOId, equipId });
		if (c.moveToFirst()) {
			// Only the exact lower-case y blocks here.
			if (c.getString(0).equals("y")) {
				if (complain) {
					new AlertDialog.Builder(act)
							.setIconAttribute(
									android.R.attr.alertDialogIcon)
							.setTitle("Error")
							.setMessage(
									"The equipment "
											+ equipId
											+ " cannot be deleted because it was specified by the dispatcher.")
							.setNeutralButton("OK", null).setCancelable(false)
							.show();
				}
				c.close();
				return false;
			}
		}
		c.close();
		c = TechAnywhereDroid
				.getDatabase(act)
				.rawQuery(
						"SELECT COUNT(*) FROM wo_labor_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?",
						new String[] { currentWOId, equipId });
		if (c.moveToFirst()) {
			if (!(c.getString(0).equals("0"))) {
				if (complain) {
					new AlertDialog.Builder(act)
							.setIconAttribute(
									android.R.attr.alertDialogIcon)
							.setTitle("Error")
							.setMessage(
									"The equipment "
											+ equipId
											+ " cannot be deleted until all labor lines are removed.")
							.setNeutralButton("OK", null).setCancelable(false)
							.show();
				}
				c.close();
				return false;
			}
		}
		c.close();

		c = TechAnywhereDroid
				.getDatabase(act)
				.rawQuery(
						"SELECT COUNT(*) FROM wo_material_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?",
						new String[] { currentWOId, equipId });
		if (c.moveToFirst()) {
			if (!(c.getString(0).equals("0"))) {
				if (complain) {
					new AlertDialog.Builder(act)
							.setIconAttribute(
									android.R.attr.alertDialogIcon)
							.setTitle("Error")
							.setMessage(
									"The equipment "
											+ equipId
											+ " cannot be deleted until all material lines are removed.")
							.setNeutralButton("OK", null).setCancelable(false)
							.show();
				}
				c.close();
				return false;
			}
		}
		c.close();
		c = TechAnywhereDroid
				.getDatabase(act)
				.rawQuery(
						"SELECT COUNT(*) FROM wo_other_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?",
						new String[] { currentWOId, equipId });
		if (c.moveToFirst()) {
			if (!(c.getString(0).equals("0"))) {
				if (complain) {
					new AlertDialog.Builder(act)
							.setIconAttribute(
									android.R.attr.alertDialogIcon)
							.setTitle("Error")
							.setMessage(
									"The equipment "
											+ equipId
											+ " cannot be deleted until all miscellaneous lines are removed.")
							.setNeutralButton("OK", null).setCancelable(false)
							.show();
				}
				c.close();
				return false;
			}
		}
		c.close();
		c = TechAnywhereDroid
				.getDatabase(act)
				.rawQuery(
						"SELECT [Work Performed] FROM wo_equipment_list WHERE [Work Order Id] =? AND [Equipment Id] = ?",
						new String[] { currentWOId, equipId });
		if (c.moveToFirst()) {
			// Unlike getColors this test doesn't trim, so work performed holding only whitespace
			// still blocks removal.
			if (!c.getString(0).equals("")) {
				if (complain) {
					new AlertDialog.Builder(act)
							.setIconAttribute(
									android.R.attr.alertDialogIcon)
							.setTitle("Error")
							.setMessage(
									"The equipment "
											+ equipId
											+ " cannot be deleted until the work performed is removed.")
							.setNeutralButton("OK", null).setCancelable(false)
							.show();
				}
				c.close();
				return false;
			}
		}
		c.close();
		c = TechAnywhereDroid
				.getDatabase(act)
				.rawQuery(
						"SELECT COUNT(*) FROM wo_flat_rate_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?",
						new String[] { currentWOId, equipId });
		if (c.moveToFirst()) {
			// Read through getInt, so any count above zero blocks.
			if (c.getString(0) != null) {
				if (c.getInt(0) > 0) {
					if (complain) {
						new AlertDialog.Builder(act)
								.setIconAttribute(
										android.R.attr.alertDialogIcon)
								.setTitle("Error")
								.setMessage(
										"The equipment "
												+ equipId
												+ " cannot be deleted until all flat rate lines are removed.")
								.setNeutralButton("OK", null)
								.setCancelable(false).show();
					}
					c.close();
					return false;
				}
			}
		}
		c.close();

		// The quote table names its equipment column EquipmentId rather than [Equipment Id].
		c = TechAnywhereDroid
				.getDatabase(act)
				.rawQuery(
						"SELECT COUNT(*) FROM wo_quote_list WHERE [Work Order Id] = ? AND EquipmentId = ?",
						new String[] { currentWOId, equipId });
		if (c.moveToFirst()) {
			if (c.getString(0) != null) {
				if (c.getInt(0) > 0) {
					if (complain) {
						new AlertDialog.Builder(act)
								.setIconAttribute(
										android.R.attr.alertDialogIcon)
								.setTitle("Error")
								.setMessage(
										"The equipment "
												+ equipId
												+ " cannot be deleted until all quotes are removed.")
								.setNeutralButton("OK", null)
								.setCancelable(false).show();
					}
					c.close();
					return false;
				}
			}
		}
		c.close();
		c = TechAnywhereDroid
				.getDatabase(act)
				.rawQuery(
						"SELECT COUNT(*) FROM wo_recommendation_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?",
						new String[] { currentWOId, equipId });
		if (c.moveToFirst()) {
			if (c.getInt(0) != 0) {
				if (complain) {
					new AlertDialog.Builder(act)
							.setIconAttribute(
									android.R.attr.alertDialogIcon)
							.setTitle("Error")
							.setMessage(
									"The equipment "
											+ equipId
											+ " cannot be deleted until the recommendation is removed.")
							.setNeutralButton("OK", null).setCancelable(false)
							.show();
				}
				c.close();
				return false;
			}
		}
		c.close();
		return true;
	}

	/**
	 * Asks for confirmation, then removes the line. With doFinish, the calling screen returns
	 * result 5 and closes. Otherwise the activity must be an Equipment, whose list is reloaded
	 * with its visible filter text and the given row position.
	 */
	public static void confirmEquipDeletion(final Activity activity,
			final String currentEquipId, final int listViewSelectionPosition,
			final String woTechRn, final boolean doFinish) {
		new AlertDialog.Builder(activity)
				.setIconAttribute(android.R.attr.alertDialogIcon)
				.setTitle("Confirm")
				.setMessage(
						"Are you sure that you want to remove the equipment Id: "
								+ currentEquipId + " from Work Order: "
								+ currentWOId)
				.setPositiveButton("YES", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						removeEquip(activity, currentEquipId, woTechRn);
						if (doFinish) {
							activity.setResult(5);
							activity.finish();
						} else {
							Equipment act = (Equipment) activity;
							String filterValue = null;
							if (activity.findViewById(R.id.filterLayout)
									.getVisibility() != View.GONE) {
								filterValue = act.filter.getText().toString();
							}
							act.getData(currentWOId, true, filterValue,
									listViewSelectionPosition, null);
						}
					}
				}).setNegativeButton("NO", null).setCancelable(false).show();
	}

	/**
	 * Confirms, then removes every checked line that passes checkEquipLineForDeletion without
	 * dialogs. Warns when any were kept, then rebuilds the removal page.
	 */
	public void confirmMultipleEquipDeletion(final Activity activity,
			final ArrayList<String> currentEquipIds, final String woTechRn) {
		new AlertDialog.Builder(activity)
				.setIconAttribute(android.R.attr.alertDialogIcon)
				.setTitle("Confirm")
				.setMessage(
						"Are you sure that you want to remove these pieces of equipment?")
				.setPositiveButton("YES", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (removeMultipleEquip(activity, currentEquipIds,
								woTechRn)) {
							new AlertDialog.Builder(activity)
									.setIconAttribute(
											android.R.attr.alertDialogIcon)
									.setTitle("Error")
									.setMessage(
											"At lease one piece of equipment was unable to be deleted. Equipment that was not specified by the dispatcher and not transmitted yet have been removed.")
									.setNeutralButton("OK", null).show();
						}
						getData(currentWOId, false, null, 0, null);
					}
				}).setNegativeButton("NO", null).setCancelable(false).show();
	}

	/**
	 * Removal leaves the equipment row in place: it sets Specified and Transmitted to n, which
	 * drops the row from getData's specified = 'y' query. It then deletes the row's metrics for
	 * this technician line and its PM tasks and parts with ServerPM n. A failure shows a dialog
	 * and is not rethrown, so callers go on as if it succeeded.
	 */
	private static void removeEquip(Activity activity, String equipId,
			String woTechRn) {
		try {
			TechAnywhereDroid.getDatabase(activity).execSQL(
					"UPDATE wo_equipment_list SET Specified = 'n', "
							+ "Transmitted = 'n' WHERE [Work Order Id] = ? AND [Equipment Id] = ? ",
					new String[] { currentWOId, equipId });

			TechAnywhereDroid.getDatabase(activity).execSQL(
					"DELETE FROM wo_metrics_list WHERE EquipmentId = ? AND WOTechRn = ?",
					new String[] { equipId, woTechRn });
			TechAnywhereDroid.getDatabase(activity)
					.execSQL(
							"DELETE FROM wo_pm_tasks_list WHERE [Work Order Id] = ? AND [Equipment Id] = ? AND ServerPM = 'n'",
							new String[] { currentWOId, equipId });
			TechAnywhereDroid.getDatabase(activity)
					.execSQL(
							"DELETE FROM wo_pm_parts_list WHERE [Work Order Id] = ? AND [Equipment Id] = ? AND ServerPM = 'n'",
							new String[] { currentWOId, equipId });

		} catch (Exception e) {
			new AlertDialog.Builder(activity)
					.setIconAttribute(android.R.attr.alertDialogIcon)
					.setTitle("Error")
					.setMessage(
							"Failed to save data, please try again. Contact support if problem persists.")
					.setNeutralButton("OK", null).setCancelable(false).show();
		}
	}

	/**
	 * Returns true when the checks kept back at least one line; they run with complain false, so
	 * no dialog appears per line. An exception shows a toast and returns false, and lines already
	 * removed in the loop stay removed.
	 */
	private static boolean removeMultipleEquip(Activity activity,
			ArrayList<String> currentEquipIds, String woTechRn) {
		boolean preventedDeletion = false;
		try {
			for (int i = 0; i < currentEquipIds.size(); i++) {
				if (checkEquipLineForDeletion(activity, currentEquipIds.get(i),
						woTechRn, false)) {
					removeEquip(activity, currentEquipIds.get(i), woTechRn);
				} else {
					preventedDeletion = true;
				}
			}
			return preventedDeletion;
		} catch (Exception e) {
			Toast.makeText(
					activity,
					"Failed to remove equipment, please try again.  Contact suppport if problem persists",
					Toast.LENGTH_SHORT).show();
			return false;
		}
	}

	/**
	 * Creates the metrics lines for one equipment line on a technician line. It reads the line's
	 * Metrics Id by RN and stops if it is blank. It then selects the metrics rows for that id
	 * whose cycle code is in the allowed set or empty, turns each into a JSON array, and hands
	 * them all to SQLiteConnection.buildSpecialInsertSQL for wo_metrics_list. JSONException from
	 * building the arrays propagates to the caller.
	 */
	public static void buildMetrics(Context context, String woTechRn, String equipRn,
			String equipId, String woId) throws JSONException {
		// Create Metrics Line Items
		Cursor equipCursor = TechAnywhereDroid
				.getDatabase(context)
				.rawQuery(
						"SELECT [Metrics Id] FROM wo_equipment_list WHERE RN = ?",
						new String[] { equipRn });

		if (equipCursor.moveToFirst()) {
			if (!equipCursor.getString(0).equals("")) {
				// The work code of the work order on this technician line may carry a
				// comma-separated cycle code filter.
				Cursor cycleCodesC = TechAnywhereDroid
						.getDatabase(context)
						.rawQuery(
								"SELECT CycleCodeFilter FROM static_work_code_list, wo_list WHERE WorkCodeId = [Work Code] AND WOTechRn = ?",
								new String[] { woTechRn });
				String whereString = "";
				// Bound values for the metrics query, in placeholder order
				ArrayList<String> metricsArgs = new ArrayList<String>();
				// The first argument fills the outer MetricsId placeholder.
				metricsArgs.add(equipCursor.getString(0));
				if (cycleCodesC.moveToFirst()) {
					// With a filter, it is stored on the equipment row and each code becomes one
					// placeholder. A filter A,B gives the list ?,? and the arguments [metricsId,
					// A, B]. Codes are split on commas only, so spaces around them stay in the
					// values.
					if (!cycleCodesC.getString(0).trim().equals("")) { // The
																		// cycle
																		// codes
																		// are
																		// filtered
						// filter on that
						TechAnywhereDroid
								.getDatabase(context)
								.execSQL(
										"UPDATE wo_equipment_list SET CycleCodeFilter = ? WHERE RN = ? AND [Work Order Id] = ?",
										new String[] {
												cycleCodesC.getString(0),
												equipRn, woId });
						String[] cCodes = cycleCodesC.getString(0).split(",");
						for (int i = 0; i < cCodes.length; i++) {
							if (i != 0) {
								whereString = whereString + ",";
							}
							whereString = whereString + "?";
							metricsArgs.add(cCodes[i]);
						}
					} else { // No filters selected filter by just metrics Id
						// Without a filter, the set is every cycle code defined for this Metrics
						// Id, through a subquery that takes the id as a second argument.
						whereString = "SELECT CycleCode FROM static_metrics_list WHERE MetricsId = ?";
						metricsArgs.add(equipCursor.getString(0));
					}
				} else {
					whereString = "SELECT CycleCode FROM static_metrics_list WHERE MetricsId = ?";
					metricsArgs.add(equipCursor.getString(0));
				}
				cycleCodesC.close();
				// Rows with an empty CycleCode are included alongside the allowed set.
				Cursor metricsCursor = TechAnywhereDroid
						.getDatabase(context)
						.rawQuery(
								"SELECT * FROM static_metrics_list WHERE MetricsId = ?"
										+ " AND (CycleCode IN ("
										+ whereString + ") OR CycleCode = '')",
								metricsArgs.toArray(new String[0]));
				try {
				if (metricsCursor.moveToFirst()) {
					JSONArray metricsLinesA = new JSONArray();
					while (!metricsCursor.isAfterLast()) {
						// Values go in this order: technician line, equipment id, metrics id,
						// empty date and tech name, cycle code, its type, maximum, RN, cycle code
						// name and transmitted flag n.
						JSONArray newMetricsLine = new JSONArray();
						// The RN of each new line is the current nanoTime as text.
						String idString = String.valueOf(System.nanoTime());
						newMetricsLine.put(woTechRn);
						newMetricsLine.put(equipId);
						newMetricsLine.put(metricsCursor.getString(1)); // MetricsId
						newMetricsLine.put(""); // DateTime
						newMetricsLine.put(""); // Tech's Name
						newMetricsLine.put(metricsCursor.getString(2)); // Cycle
																		// Code
						newMetricsLine.put(metricsCursor.getString(3)); // Cycle
																		// Code
																		// type
						newMetricsLine.put(metricsCursor.getString(4)); // Maximum
						newMetricsLine.put(idString); // RN
						newMetricsLine.put(metricsCursor.getString(5));// Cycle
																		// Code
																		// Name
						newMetricsLine.put("n"); // Transmitted

						metricsLinesA.put(newMetricsLine);
						metricsCursor.moveToNext();
					}
					metricsCursor.close();

					// Build Insert SQL for metrics
					SQLiteDatabase db = TechAnywhereDroid.getDatabase(context);
					SQLiteConnection.buildSpecialInsertSQL(db,
							"wo_metrics_list", null, metricsLinesA);
				}
				} finally {
					// The finally closes the cursor also when no row matched or building a line
					// threw.
					metricsCursor.close();
				}
			}
		}
		equipCursor.close();
	}

	@Override
	public void onBackPressed() {
		// With no filterLayout in the current layout, back returns to the unfiltered main list.
		// With the filter hidden it leaves the screen; with the filter shown it hides it and
		// reloads all rows.
		if (findViewById(R.id.filterLayout) == null) {
			getData(currentWOId, true, null, 0, null);
		} else if (findViewById(R.id.filterLayout).getVisibility() == View.GONE) {
			super.onBackPressed();
		} else {
			((LinearLayout) findViewById(R.id.filterLayout))
					.setVisibility(View.GONE);
			getData(currentWOId, true, null, 0, null);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// filter is only set once the main layout has been built, so it may still be null.
		if (filter != null) {
			filter.removeTextChangedListener(filterTextWatcher);
		}
	}
}
