/*
 * Lets the user find a part in the local static_part_list table and returns the chosen part number
 * to the caller as the "part" extra with result code 0. getData rebuilds the list from several
 * inputs: the group spinner, the filter text (debounced by the MyCount timer), the sort order
 * stored in persistent_dictionary, and an optional limit to parts in static_part_location_list. A
 * tap runs returnValue, which reads the Inactive and SupersedingRN columns and may offer the
 * superseding part instead. A long press starts a live server lookup, going through Login first
 * when no password is held. From that lookup a document list can be opened; its files are fetched
 * by FTP into a cache folder on external storage and opened in a viewing app, with network work on
 * background threads and dialogs posted back through runOnUiThread.
 */
package com.lorrilia.techanywhere;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The list itself comes from BaseListActivity through setListAdapter and getListView. The spinner,
 * filter field, checkbox and barcode button come from the listview_material_lookup layout.
 */
public class MaterialLookup extends BaseListActivity
{
	/**
	 * Rebuilt on every setupSpinner call. Position 0 is always "ALL" and later positions hold
	 * group names in the same order as categoryIds.
	 */
	private ArrayAdapter<String> adapterForSpinner;
	/**
	 * A 500 ms countdown, restarted on every keystroke, so getData runs only once typing pauses.
	 * The 100 ms tick does nothing.
	 */
	private final MyCount counter = new MyCount(500, 100);
	/**
	 * Holds the part number of each row in the result list, read by position on tap and long
	 * press. getData inserts each row's key at the row's cursor position, so indexes 0 to n-1
	 * always hold the keys of the current n rows.
	 */
	private final ArrayList<String> uid = new ArrayList<>();
	/**
	 * Group ids parallel to the spinner entries. Index 0 is the blank id that stands for "ALL" and
	 * index i holds the id of the group shown at spinner position i.
	 */
	private ArrayList<String> categoryIds = new ArrayList<>();
	private EditText filterText;
	/**
	 * Counts spinner selection callbacks. The Spinner reports a selection once when it is first
	 * laid out, and that first call must not run a query.
	 */
	private int spinnerIndex;
	/**
	 * Both come from the launching intent's extras. excludeSerial adds a SerializedFlag = 'n'
	 * condition to the search, and showTechStockCheckbox decides whether the location-list
	 * checkbox is shown at all.
	 */
	private boolean excludeSerial, showTechStockCheckbox;
	private CheckBox onlyTechStock;
	/**
	 * Kept so downloadFile can close the open document list before it builds a fresh one that
	 * shows the new cached state.
	 */
	private AlertDialog documentAlertDialog;
	/**
	 * The document rows from the last successful documents request. downloadFile reads this field
	 * when it rebuilds the list after a download.
	 */
	private JSONArray array;
	/**
	 * Set from uid on a long press. It is sent as "partNumber" in the live lookup and as
	 * "invntryitm_id" in the documents request, so it must be set before either runs.
	 */
	private String partForLookup;
	/**
	 * Filled by returnValue from the superseding part's row. They are read later by the dialog,
	 * its expandable detail adapter and the YES listener.
	 */
	private String supersedingPartNumber, supersedingDescription, supersedingGroupId;
	/**
	 * paths and cached are indexed by document row: the file name and whether it already exists in
	 * the cache folder. They start at length 1 and are resized when a document list is built.
	 */
	private String[] paths;
	private boolean[] cached;
	/**
	 * true sorts and shows the part number first; false puts the description first. Read from and
	 * written to persistent_dictionary under search_part_lookup_by.
	 */
	private boolean sortingByPartNumber;
	/**
	 * The exchange endpoint, read once at creation and used by the live lookup, documents and
	 * download requests.
	 */
	private String url;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		filterText = null;
		spinnerIndex = 0;
		// Empty until a long press picks a part, so a live lookup is never sent before one has
		// been chosen.
		partForLookup = "";
		supersedingPartNumber = "";
		supersedingDescription = "";
		supersedingGroupId = "";
		sortingByPartNumber = true;
		paths = new String[1];
		cached = new boolean[1];
		array = new JSONArray();
		// All three server requests go to this address. Changes to it after creation are not seen
		// by this activity.
		url = TechAnywhereDroid.getDBXchangePath(this);
		// The launching intent must carry extras. Missing keys read through getBoolean give false.
		Bundle b = this.getIntent().getExtras();
		excludeSerial = b.getBoolean("excludeSerial");
		showTechStockCheckbox = false;
		// Without this key the checkbox stays hidden and searches are never limited to the
		// location list.
		if(b.containsKey("showTruckStockCheckbox"))
		{
			showTechStockCheckbox = b.getBoolean("showTruckStockCheckbox");
		}

		// Runs before the layout is set. When the part table is empty it shows a warning whose OK
		// button finishes the activity.
		checkMaterialList();

		setContentView(R.layout.listview_material_lookup);

		setTitle(getString(R.string.MaterialLookup));
		onlyTechStock = (CheckBox) this.findViewById(R.id.limitCheckbox);

		// setupScreen must run first. It can force the checkbox on, and both setupSpinner and the
		// check below read that state.
		setupScreen();
		setupSpinner();
		// When the checkbox was forced on, results are shown at once. Otherwise a hint row stays
		// until the filter has at least two characters.
		if(onlyTechStock.isChecked())
		{
			getData();
		}
		else
		{
			setDumbData();
		}

		// add a listener for the spinner to read data
		Spinner s = (Spinner) this.findViewById(R.id.spinnerCategory);
		// A group change re-runs the query with the current filter. setupSpinner's setSelection
		// calls can also reach this listener once it is past its first call.
		s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// The first callback is skipped and only advances the counter. Every later
				// selection, including one that picks the same index, runs getData.
				if(spinnerIndex > 0)
				{
					getData();
				}
				spinnerIndex ++;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});

		// add a listener for the filter field to read data
		filterText = (EditText) findViewById(R.id.filterValue);
		// Each text change restarts the counter; the query only runs from MyCount.onFinish.
		filterText.addTextChangedListener(filterTextWatcher);

		ImageButton scanButton = this.findViewById(R.id.barcodeButton);
		scanButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// Stays false when the config key is missing, because the JSONException is caught
				// and only printed. In that case the IntentIntegrator scan path is used.
				boolean alwaysUseLorriLiaScanner = false;
				try
				{
					alwaysUseLorriLiaScanner = TechAnywhereDroid.configs.getBoolean("configAlwaysUseLorriLiaBarCodeScanner");
				}
				catch(JSONException e)
				{
					e.printStackTrace();
				}
				if(alwaysUseLorriLiaScanner)
				{
					Intent intent = new Intent(MaterialLookup.this, BarcodeActivity.class);
					// The scanned code comes back through onActivityResult under this request
					// code, with BarcodeActivity.BARCODE_FOUND as the result code.
					MaterialLookup.this.startActivityForResult(intent, TechAnywhereDroid.LORRILIA_BAR_CODE_REQUEST_CODE);
				}
				else
				{
					IntentIntegrator integrator = new IntentIntegrator(MaterialLookup.this);
					// The result returns through onActivityResult's else branch, where
					// IntentIntegrator.parseActivityResult reads it.
					integrator.initiateScan();
				}
			}
		});
	}

	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// The technician id and configs are static fields on TechAnywhereDroid. Saving them here
		// lets them be put back if the process is recreated before the activity is restored.
		super.onSaveInstanceState(savedInstanceState);

		// Stored under "TechId" and "configs". onRestoreInstanceState reads the same two keys, so
		// the names must match.
		savedInstanceState.putString("TechId", TechAnywhereDroid.TechnicianId);
		savedInstanceState.putString("configs", TechAnywhereDroid.configs.toString());
	}

	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		// Restores the statics that onSaveInstanceState stored, so the configs lookups in this
		// class work again after recreation.
		TechAnywhereDroid.TechnicianId = savedInstanceState.getString("TechId");
		TechAnywhereDroid.restoreConfigsFromString(savedInstanceState.getString("configs"));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		// The part_lookup menu supplies the aedsettings and aedhome items handled below.
		inflater.inflate(R.menu.part_lookup, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case R.id.aedsettings:
				// Opens a dialog with two radio buttons that choose between part number and
				// description as the leading column and sort key.
				View lookupSettings = View.inflate(MaterialLookup.this, R.layout.part_lookup_settings, null);

				final RadioButton rbDesc = lookupSettings.findViewById(R.id.descriptionRB);
				final RadioButton rbPart = lookupSettings.findViewById(R.id.numberRB);
				// The radio buttons start at the current choice, so pressing OK without a change
				// does nothing.
				if(this.sortingByPartNumber)
				{
					rbPart.setChecked(true);
				}
				else
				{
					rbDesc.setChecked(true);
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(MaterialLookup.this);
				builder.setView(lookupSettings);
				builder.setTitle(this.getString(R.string.PartLookupSettings));
				builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						boolean sortingByPartNumberWorkable = rbPart.isChecked();
						// Only a changed choice is stored and re-queried. Cancelling the dialog
						// leaves everything as it was.
						if(MaterialLookup.this.sortingByPartNumber != sortingByPartNumberWorkable)
						{
							String newSort = sortingByPartNumberWorkable ? "part_number" : "description";
							// Deleting before inserting keeps a single row for the key, because
							// the insert gives no explicit columns and would otherwise add a
							// second row. setupScreen reads only the first row.
							TechAnywhereDroid.getDatabase(MaterialLookup.this).execSQL("DELETE FROM persistent_dictionary WHERE key = ?", new String[]{"search_part_lookup_by"});
							TechAnywhereDroid.getDatabase(MaterialLookup.this).execSQL("INSERT INTO persistent_dictionary VALUES (?, ?)",
									new String[]{"search_part_lookup_by", newSort});
							MaterialLookup.this.sortingByPartNumber = sortingByPartNumberWorkable;
							// The new order changes both the SELECT column order and ORDER BY, so
							// the list has to be rebuilt.
							getData();
						}
					}
				});
				AlertDialog lookupSettingsDialog = builder.create();
				lookupSettingsDialog.show();

				return true;

			case R.id.aedhome:
				// Passes homeResult back to the caller so it can go on to the home screen.
				setResult(TechAnywhereDroid.homeResult);
				finish();
				return true;
		}

		// Items not handled above go to the default menu handling.
		return super.onOptionsItemSelected(item);
	}

	private void setupScreen()
	{
		// A missing row or any stored value other than "description" leaves the default sort by
		// part number.
		Cursor sortCursor = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT value FROM persistent_dictionary WHERE key = ?", new String[]{"search_part_lookup_by"});
		if(sortCursor.moveToFirst())
		{
			// Trimmed so a value stored with surrounding spaces still matches.
			if(sortCursor.getString(0).trim().equals("description"))
			{
				this.sortingByPartNumber = false;
			}
		}
		// Closed before any other query so the cursor is not left open.
		sortCursor.close();

		if(showTechStockCheckbox)
		{
			onlyTechStock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					// The isEnabled guard does two jobs. It blocks a second change while a filter
					// run is in progress, and it skips the programmatic setChecked below, which
					// runs on a disabled box.
					if(MaterialLookup.this.onlyTechStock.isEnabled())
					{
						MaterialLookup.this.onlyTechStock.setEnabled(false);
						// The dialog cannot be dismissed by the user. It stays until the posted
						// runnable cancels it.
						final ProgressDialog dialog = ProgressDialog.show(MaterialLookup.this, "Please Wait", "Filtering materials...", true);
						new Thread()
						{
							public void run()
							{
								try
								{
									// The short pause on a worker thread lets the UI thread draw
									// the progress dialog before the spinner rebuild and query
									// block it.
									sleep(50);
								}
								catch(InterruptedException e)
								{
									e.printStackTrace();
								}

								MaterialLookup.this.runOnUiThread(new Runnable()
								{
									public void run()
									{
										// The spinner is rebuilt first so its groups and
										// categoryIds match the new checkbox state before getData
										// reads the selected group.
										MaterialLookup.this.setupSpinner();
										MaterialLookup.this.getData();
										dialog.cancel();
										// Turning the box back on lets the guard above accept the
										// next user change.
										MaterialLookup.this.onlyTechStock.setEnabled(true);
									}
								});
							}
						}.start();
					}
				}
			});
			// the checkbox stays usable unless truck stock filtering is forced
			boolean enableMe = true;
			try
			{
				// When this config flag is true, the checkbox is locked on so every search is
				// limited to parts in the location list. A missing key is caught and leaves the
				// box usable.
				if(TechAnywhereDroid.configs.getBoolean("configLimitToTruckStock"))
				{
					// enabled, lock checkbox to ensure filtered only
					onlyTechStock.setEnabled(false);
					// setEnabled(false) has already run, so the listener's isEnabled guard ignores
					// this change and no filtering thread starts here. onCreate then runs getData
					// itself.
					onlyTechStock.setChecked(true);
					enableMe = false;
				}
			}
			catch(JSONException e)
			{
			}
			// Applies the final state. It is false only when the config forced the limit.
			onlyTechStock.setEnabled(enableMe);
		}
		else
		{
			// With no checkbox shown it stays unchecked, so getData and setupSpinner never add the
			// location-list condition.
			onlyTechStock.setVisibility(View.GONE);
		}
	}

	private void setupSpinner()
	{
		Cursor c;
		// When checked, only groups holding at least one part with a row in
		// static_part_location_list are listed. Otherwise every group with any part is listed.
		if(((CheckBox) findViewById(R.id.limitCheckbox)).isChecked())
		{
			c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT [Group Id], [Group Name] " +
					"FROM static_part_group_list WHERE [Group Id] IN " +
					"(SELECT [Group Id] FROM static_part_list WHERE PartNumberRN IN " +
					"(SELECT PartNumberRN FROM static_part_location_list)) " +
					"ORDER BY [Group Name]", null);
		}
		else
		{
			c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT [Group Id], [Group Name] " +
					"FROM static_part_group_list WHERE [Group Id] IN " +
					"(SELECT [Group Id] FROM static_part_list) " +
					"ORDER BY [Group Name]", null);
		}

		adapterForSpinner = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
		adapterForSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		Spinner s = (Spinner) this.findViewById(R.id.spinnerCategory);

		// The previous selection is read before categoryIds is replaced, because the old list is
		// the one that maps the old position to a group id.
		String lastCategoryId = "";
		if(s.getSelectedItemPosition() != Spinner.INVALID_POSITION)
		{
			lastCategoryId = categoryIds.get(s.getSelectedItemPosition());
		}
		categoryIds = new ArrayList<>();

		// The adapter is attached before it is filled. ArrayAdapter.add notifies the spinner of
		// each new entry.
		s.setAdapter(adapterForSpinner);

		int selectedIndex = 0;
		// add initial blank item
		categoryIds.add(0, "");
		adapterForSpinner.add("ALL");
		// right fill the id table
		if(c.moveToFirst())
		{
			do
			{
				// Reselects the previous group if it is still listed. For example, with rows G2
				// and G7 and G7 chosen before, selectedIndex becomes 2. If the group is gone, the
				// index stays 0 and "ALL" is picked.
				if(c.getString(0).equals(lastCategoryId))
				{
					selectedIndex = c.getPosition() + 1;
				}
				// Cursor position plus one keeps each id aligned with its spinner entry, because
				// entry 0 is "ALL".
				categoryIds.add(c.getPosition() + 1, c.getString(0));
				adapterForSpinner.add(c.getString(1));
			}
			while(c.moveToNext());
		}
		c.close();

		// Spinner selection callbacks are delivered later on the UI thread, so they reach the
		// listener set in onCreate.
		s.setSelection(selectedIndex);
	}

	/**
	 * Shows a single-column table with one hint row. It holds no uid entries, so taps on it have
	 * nothing to look up.
	 */
	private void setDumbData()
	{
		// show a single hint row until the user starts searching
		int[] columnSizeMap = new int[1];
		String[] columnHeaderStrings = {""};
		String[] tempRow = {getString(R.string.PleaseTypeAtLeastTwoCharactersToStartSearch)};

		List<String[]> query = new LinkedList<>();
		query.add(tempRow);

		setListAdapter(new ListTableAdapter(this, columnHeaderStrings, query, columnSizeMap));
	}

	/**
	 * Builds one parameterized SELECT from the spinner group, the filter words, the serial and
	 * location-list limits and the sort choice, then replaces the list adapter and its tap and
	 * long-press handlers.
	 */
	private void getData()
	{
		// check for sort order
		String tempQuery;

		// The leading column follows the sort choice, and column positions in each row shift with
		// it, which is why uidColumn is chosen further down.
		if(sortingByPartNumber)
		{
			tempQuery = "SELECT [Part Number], Description";
		}
		else
		{
			tempQuery = "SELECT Description, [Part Number]";
		}
		// The group is matched with LIKE, using the picked group's id as the whole pattern.
		// The blank id of the ALL entry gives "%", which matches every group.
		tempQuery += ", ExtdDescription, BarCodeId, [Group Id] FROM static_part_list WHERE [Group Id] LIKE ?";

		// Position 0 is "ALL" and gives an empty id. Any other position reads the matching id from
		// categoryIds.
		String groupId = ((Spinner) findViewById(R.id.spinnerCategory)).getSelectedItemPosition() > 0 ?
				(categoryIds.get(((Spinner) findViewById(R.id.spinnerCategory)).getSelectedItemPosition())) : "";

		// add clause for filter
		tempQuery += " AND (";
		// get our string to filter
		EditText filterText = findViewById(R.id.filterValue);
		String filter = filterText.getText().toString();
		// break filter into words, each word must be found
		String[] filterList = filter.split(" ");
		// One slot for the group pattern plus four per word. For example, "ab cd" gives 2 words
		// and 9 slots: the group, then "%ab%" four times, then "%cd%" four times.
		String[] queryVector = new String[(filterList.length * 4) + 1];
		// Slot 0 fills the first placeholder, the group LIKE. Placeholders are bound in the order
		// they appear in the SQL.
		queryVector[0] = groupId.isEmpty() ? "%" : groupId;
		// the columns of each word are or'd, the words are and'd
		for(int i = 0; i < filterList.length; i++)
		{
			// The last word's clause gets no trailing AND, so the parenthesised group closes
			// correctly after the loop.
			tempQuery += i == filterList.length - 1 ? "([Part Number] like ? OR Description like ? OR " +
					"ExtdDescription like ? OR BarCodeId like ?)" :
					"([Part Number] like ? OR Description like ? OR " +
							"ExtdDescription like ? OR BarCodeId like ?) AND ";

			// Slots 4i+1 to 4i+4 fill word i's four LIKE placeholders, whose columns are Part
			// Number, Description, ExtdDescription and BarCodeId.
			queryVector[(i * 4) + 4] = "%" + filterList[i] + "%";
			queryVector[(i * 4) + 3] = "%" + filterList[i] + "%";
			queryVector[(i * 4) + 2] = "%" + filterList[i] + "%";
			queryVector[(i * 4) + 1] = "%" + filterList[i] + "%";
		}
		// close the filter
		tempQuery += ")";

		// Rows with PartNumberRN '0' are always left out. Serialized parts are left out only when
		// the caller asked for that.
		tempQuery += excludeSerial ? " AND PartNumberRN != '0' AND SerializedFlag = 'n'" : " AND PartNumberRN != '0'";
		// optional truck stock check
		if(((CheckBox) this.findViewById(R.id.limitCheckbox)).isChecked())
		{
			// Keeps only parts that have a row in the location list, using the same subquery as
			// setupSpinner.
			tempQuery += " AND PartNumberRN IN (SELECT PartNumberRN FROM static_part_location_list)";
		}

		// add the sort order
		if(sortingByPartNumber)
		{
			tempQuery += " ORDER BY [Part Number]";
		}
		else
		{
			// lower() makes the description order ignore letter case.
			tempQuery += " ORDER BY lower([Description])";
		}

		// run query
		Cursor result = TechAnywhereDroid.getDatabase(this).rawQuery(tempQuery, queryVector);

		// fill the list
		List<String[]> fillData = new LinkedList<>();
		String[] columnHeaderStrings = new String[]{
				getString(R.string.PartNumber),
				getString(R.string.Description),
				getString(R.string.ExtdDesc),
				getString(R.string.barCode),
				getString(R.string.GroupId)
		};

		// uidColumn points at the part number column, 0 or 1, so tap and long press always get a
		// part number whichever sort is active.
		int uidColumn;
		if(sortingByPartNumber)
		{
			uidColumn = 0;
		}
		else
		{
			// The headers are swapped to match the SELECT order chosen above.
			columnHeaderStrings[0] = getString(R.string.Description);
			columnHeaderStrings[1] = getString(R.string.PartNumber);
			uidColumn = 1;
		}
		// One zero entry per result column, passed on to the adapter.
		int[] columnSizeMap = new int[result.getColumnCount()];

		if(result.moveToFirst())
		{
			do
			{
				if(!result.isAfterLast())
				{
					String[] columnDataStrings = new String[result.getColumnCount()];
					for(int i = 0; i < result.getColumnCount(); i++)
					{
						columnDataStrings[i] = result.getString(i);
					}

					// Inserting at the cursor position puts this query's keys at indexes 0 to n-1,
					// in the same order as the rows added to fillData.
					uid.add(result.getPosition(), result.getString(uidColumn));
					fillData.add(columnDataStrings);
				}
			}
			while(result.moveToNext());
		}
		result.close();

		// adapter setup
		ListAdapter adapter = new ListHideTableAdapter(this,
				columnHeaderStrings,
				fillData,
				columnSizeMap,
				new boolean[]{true, true, false, false, true});
		setListAdapter(adapter);

		ListView lv = getListView();

		//make divider gradient colored instead of dark blue
		int topBarColorIntColor = TechAnywhereDroid.getTopBarColor(this);
		// Three stops of one colour, so the divider is a plain line in the top bar colour.
		GradientDrawable gradientBG = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{topBarColorIntColor, topBarColorIntColor, topBarColorIntColor});
		lv.setDivider(gradientBG);
		lv.setDividerHeight(1);

		/* Add Filtering To The ListView */
		lv.setTextFilterEnabled(true);

		lv.setScrollingCacheEnabled(false);
		// A tap hands the row's part number to returnValue, which may finish the activity with it.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
			{
				if(uid.get(arg2)!= null)
				{
					String result = uid.get(arg2);
					returnValue(result);
				}
			}
		});
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Stored in a field because the lookup may only run after Login returns through
				// onActivityResult.
				MaterialLookup.this.partForLookup = MaterialLookup.this.uid.get(position);

				// With no password held, Login opens under request code 1. onActivityResult runs
				// the lookup only if Login returns result code 1.
				if(TechAnywhereDroid.TechnicianPassword == null)
				{
					MaterialLookup ml = MaterialLookup.this;

					Intent i = new Intent(MaterialLookup.this, Login.class);
					MaterialLookup.this.startActivityForResult(i, 1);
				}
				else
				{
					getLiveLookup();
				}

				return true;
			}
		});
	}

	/**
	 * Decides whether the tapped part can be returned. An inactive part with no replacement is
	 * refused. A part with a superseding part offers it instead, and a plain active part asks for
	 * confirmation. Returning a part sets result 0 with the "part" extra and finishes.
	 */
	private void returnValue(String result)
	{
		boolean selectedPartCanBeApplied = true;
		// These defaults apply when the part number is not found: inactive "n" and no superseding
		// part, which leads to the plain confirmation dialog.
		String inactive = "n", supersedingRN = "0";

		String[] queryArgs = new String[]{result};
		String query = "SELECT Inactive, SupersedingRN FROM static_part_list WHERE [Part Number] = ?";

		Cursor c = TechAnywhereDroid.getDatabase(this).rawQuery(query, queryArgs);
		if(c.moveToFirst())
		{
			inactive      = c.getString(0);
			supersedingRN = c.getString(1);
		}

		// "0" means no superseding part. Any other value is looked up by PartNumberRN to fill the
		// superseding fields.
		if(!supersedingRN.equals("0"))
		{
			queryArgs = new String[]{supersedingRN};
			query     = "SELECT [Part Number], Description, [Group Id] FROM static_part_list WHERE PartNumberRN = ?";

			c.close();
			c = TechAnywhereDroid.getDatabase(this).rawQuery(query, queryArgs);

			if(c.moveToFirst())
			{
				supersedingPartNumber = c.getString(0);
				supersedingDescription = c.getString(1);
				supersedingGroupId = c.getString(2);
			}
			else
			{
				// The superseding part is not in the table, so it is treated as having none.
				supersedingRN = "0";
			}
		}

		// check for truckstock if configured
		boolean includeInTruckStock = true, restrictedToTruckStock = false;
		try
		{
			// A missing config key leaves the truck stock restriction off.
			restrictedToTruckStock = TechAnywhereDroid.configs.getBoolean("configLimitToTruckStock");
		}
		catch(JSONException e)
		{
		}
		if(restrictedToTruckStock)
		{
			c.close();
			// Looks for a location-list row under the current supersedingRN. An empty result marks
			// the part as not in truck stock, which only matters if the user accepts the
			// superseding part.
			c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT * FROM static_part_location_list WHERE [PartNumberRN] = ?", new String[]{supersedingRN});
			if(c.getCount() <= 0)
			{
				includeInTruckStock = false;
			}
		}
		c.close();

		// Inactive with no replacement: an error is shown and nothing is returned, so the user
		// stays on the list.
		if(inactive.toLowerCase(Locale.getDefault()).equals("y") && supersedingRN.toLowerCase(Locale.getDefault()).equals("0"))
		{
			new AlertDialog.Builder(this).setTitle(R.string.Error)
					.setMessage(R.string.SelectedPartHasBeenMarkedAsInactive)
					.setNeutralButton(R.string.OK, null)
					.show();
		}
		else if((inactive.toLowerCase(Locale.getDefault()).equals("y") && !supersedingRN.toLowerCase(Locale.getDefault()).equals("0")) ||
				(inactive.toLowerCase(Locale.getDefault()).equals("n") && !supersedingRN.toLowerCase(Locale.getDefault()).equals("0")))
		{
			LinearLayout ll = new LinearLayout(this);
			ll.setOrientation(LinearLayout.VERTICAL);
			int p = (int) TechAnywhereDroid.dipToPixels(this, 5);
			ll.setPadding(p * 2, p * 2, p * 2, p * 2);

			TextView infoText = new TextView(this);

			if(inactive.toLowerCase(Locale.getDefault()).equals("y") &&
					!supersedingRN.toLowerCase(Locale.getDefault()).equals("0"))
			{
				// An inactive original cannot be applied, so the NO button will not return it and
				// the title becomes Error instead of Warning.
				selectedPartCanBeApplied = false;
				infoText.setTextSize(18);
				infoText.setText(this.getString(R.string.inactivePartMessage));
			}
			else
			{
				selectedPartCanBeApplied = true;
				infoText.setTextSize(18);
				infoText.setText(this.getString(R.string.selectedPartSuperseded));
			}

			TextView linkText = new TextView(this);
			linkText.setTextSize(18);
			// The bare anchor only styles the number as a link. Its click is handled by the
			// listener set after the dialog is shown.
			linkText.setText(Html.fromHtml("<a href>" + supersedingPartNumber + "</a>"));
			linkText.setPadding(0, p, 0, p);

			TextView infoText2 = new TextView(this);
			infoText2.setTextSize(18);
			infoText2.setText(this.getString(R.string.useNewPartInsteadQuestion));

			// add additional info viewer
			final ExpandableListView moreInfo = new ExpandableListView(this);

			// set the adapter
			moreInfo.setAdapter(new BaseExpandableListAdapter()
			{
				// Built once, when the adapter is created, from the superseding fields as they
				// stand at that moment.
				final String[] groups = {getString(R.string.MoreInformationOnPartNumber) + supersedingPartNumber};
				final String[][] children = {{supersedingPartNumber + " " + supersedingDescription + " " + supersedingGroupId}};

				public Object getChild(int groupPosition, int childPosition)
				{
					return children[groupPosition][childPosition];
				}

				public long getChildId(int groupPosition, int childPosition)
				{
					return childPosition;
				}

				public int getChildrenCount(int groupPosition)
				{
					return children[groupPosition].length;
				}

				public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
				{
					// A new two-row table is built on every call and convertView is not reused.
					// Column 1, the values, stretches to fill the width.
					TableLayout.LayoutParams tlp = new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					TableRow.LayoutParams trlp = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

					TableLayout tl = new TableLayout(MaterialLookup.this);
					tl.setColumnStretchable(1, true);

					// labels and values in two columns
					TextView label1 = new TextView(MaterialLookup.this);
					TextView value1 = new TextView(MaterialLookup.this);
					TextView label2 = new TextView(MaterialLookup.this);
					TextView value2 = new TextView(MaterialLookup.this);

					label1.setText(getString(R.string.Description));
					label1.setPadding(5 * 11, 0, 5, 3);
					value1.setText(supersedingDescription);
					value1.setPadding(5, 3, 3, 3);
					value1.setWidth(0);

					label2.setText(getString(R.string.GroupId));
					label2.setPadding(5 * 11, 3, 5, 3);
					value2.setText(supersedingGroupId);
					value2.setPadding(5, 3, 3, 3);
					value2.setWidth(0);

					TableRow tr1 = new TableRow(MaterialLookup.this);
					TableRow tr2 = new TableRow(MaterialLookup.this);

					// add the row to the table
					tr1.addView(label1, trlp);
					tr1.addView(value1, trlp);
					tr2.addView(label2, trlp);
					tr2.addView(value2, trlp);

					tl.addView(tr1, tlp);
					tl.addView(tr2, tlp);

					// add the table to the view
					return tl;
				}

				public Object getGroup(int groupPosition)
				{
					return groups[groupPosition];
				}

				public int getGroupCount()
				{
					return groups.length;
				}

				public long getGroupId(int groupPosition)
				{
					return groupPosition;
				}

				public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
				{
					// The header text is italic. Its indent and height come from p, the 5 dip
					// value captured from returnValue.
					TextView d    = new TextView(parent.getContext());
					String   name = groups[groupPosition];
					d.setText(TechAnywhereDroid.setTextStyleItalic(name));
					// Set the text starting position
					d.setPadding(p * 8, p * 2, 0, p * 2);
					d.setTextSize(14);
					// Center the text vertically
					d.setGravity(Gravity.CENTER_VERTICAL);
					// set min height
					d.setMinimumHeight((int) TechAnywhereDroid.dipToPixels(MaterialLookup.this, 35));
					return d;
				}

				public boolean hasStableIds()
				{
					return true;
				}

				public boolean isChildSelectable(int arg0, int arg1)
				{
					return true;
				}
			});

			// build layout
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);

			// add the child view and expand list view
			LinearLayout.LayoutParams llpExpand = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);

			ll.addView(infoText, llp);
			ll.addView(linkText, llp);
			ll.addView(infoText2, llp);
			ll.addView(moreInfo, llpExpand);

			String alertTitle         = this.getString(R.string.Error);
			// An effectively final copy so the NO listener can read it.
			boolean finalActiveStatus = selectedPartCanBeApplied;
			if(finalActiveStatus)
			{
				alertTitle = this.getString(R.string.Warning);
			}

			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setIconAttribute(android.R.attr.alertDialogIcon);
			alertDialog.setView(ll);
			alertDialog.setTitle(alertTitle);
			// Copied for the YES listener, which refuses the superseding part when it is missing
			// from truck stock and the checkbox is shown.
			final boolean inTruckStock = includeInTruckStock;
			alertDialog.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener()
			{

				///
				/// User accepts the recommended model
				///
				public void onClick(DialogInterface dialog, int which)
				{
					// are we limiting to truck stock?
					if(!inTruckStock && showTechStockCheckbox)
					{
						// if so, error out and return
						new AlertDialog.Builder(MaterialLookup.this)
								.setIconAttribute(android.R.attr.alertDialogIcon)
								.setTitle(R.string.Error)
								.setMessage(getString(R.string.newPartNotPartOfYourTruckStockMessage))
								.setNeutralButton(R.string.OK, null)
								.show();
					}
					else
					{
						// return on to parent
						Intent i = new Intent();
						i.putExtra("part", supersedingPartNumber);
						// Result code 0 with the superseding part number, the same form the other
						// return paths use for the tapped part.
						setResult(0, i);
						finish();
					}
				}
			});

			alertDialog.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// For an inactive original, NO only closes the dialog and returns nothing.
					if(finalActiveStatus)
					{
						Intent i = new Intent();
						i.putExtra("part", result);
						setResult(0, i);
						finish();
					}
				}
			});

			// Not cancelable, so the dialog closes only through YES, NO or the link.
			alertDialog.setCancelable(false);
			final AlertDialog temp = alertDialog.create();
			temp.show();

			linkText.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// Closing the dialog first returns the user to the list with nothing returned.
					temp.cancel();
					// Putting the superseding number in the filter starts the text watcher, so a
					// search for it runs 500 ms later. The cursor is then moved to the end.
					filterText.setText(linkText.getText() + "");
					filterText.setSelection(filterText.getText().length());
				}
			});
		}
		else if(inactive.toLowerCase(Locale.getDefault()).equals("n") &&
				supersedingRN.toLowerCase(Locale.getDefault()).equals("0"))
		{
			// An active part with no replacement only needs confirmation. NO just closes the
			// dialog.
			new AlertDialog.Builder(this).setTitle(R.string.Confirm)
					.setMessage(this.getString(R.string.confirmPartAddMessage) + result)
					.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							// return with part selected
							Intent i = new Intent();
							i.putExtra("part", result);
							setResult(0, i);
							finish();
						}
					}).setNegativeButton(R.string.NO, null)
					.show();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Detaches the watcher so text changes after destruction no longer restart the counter.
		filterText.removeTextChangedListener(filterTextWatcher);
	}

	/**
	 * Debounce timer for the filter field. Only onFinish does anything.
	 */
	public class MyCount extends CountDownTimer
	{
		public MyCount(long millisInFuture, long countDownInterval)
		{
			super(millisInFuture, countDownInterval);
		}

		public void onFinish()
		{
			// Searches start at two characters. Shorter text keeps the list as it was.
			if(filterText.length() > 1)
			{
				getData();
			}
		}

		public void onTick(long millisUntilFinished) {}
	}

	private final TextWatcher filterTextWatcher = new TextWatcher()
	{
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			// Cancelling before starting restarts the full 500 ms on every change, so rapid typing
			// runs one query after the last keystroke.
			counter.cancel();
			counter.start();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void afterTextChanged(Editable s) {}
	};

	/**
	 * Warns and closes the activity when no parts have been downloaded yet.
	 */
	private void checkMaterialList()
	{
		Cursor temp = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT COUNT(*) FROM static_part_list", null);

		if(temp.moveToFirst())
		{
			// COUNT(*) is read as text, so an empty table gives the string "0".
			if(temp.getString(0).equals("0"))
			{
				new AlertDialog.Builder(this).setIconAttribute(android.R.attr.alertDialogIcon)
						.setTitle(R.string.Warning)
						.setMessage(this.getString(R.string.materialListMustBeDownloadedMessage))
						.setNeutralButton(R.string.OK, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								// Leaving is only possible through OK, which ends the lookup
								// because there are no parts to search.
								finish();

							}
						}).show();
			}
		}
		temp.close();
	}

	/**
	 * Sends the stored part number to the server on a background thread and shows the returned
	 * rows as a table of location, on hand and available. The dialog also has a button that
	 * fetches the part's documents.
	 */
	private void getLiveLookup()
	{
		// show loading
		final ProgressDialog dialog = ProgressDialog.show(this, this.getString(R.string.PleaseWait), this
				.getString(R.string.RetrievingLiveLookupResults), true);

		new Thread()
		{
			public void run()
			{
				// This local shadows the array field. The runnable below reads the local, and it
				// is only reached when the try succeeded, because every catch returns.
				JSONArray           array;
				final ProgressDialog d = dialog;
				try
				{
					// generate JSON data
					JSONObject group;
					group = new JSONObject();
					group.put("partNumber", partForLookup);

					String temp = dbxchangeRequests.sendRunQueriesRequest("retrieve_inventory_live_lookup", group, url);

					JSONObject response = new JSONObject(temp);
					// The rows sit under with, then run_queries, then the query name. A missing
					// level throws JSONException and leads to the error message.
					array = response.getJSONObject("with")	.getJSONObject("run_queries").getJSONArray("retrieve_inventory_live_lookup");
				}
				catch(UnsupportedEncodingException e)
				{
					e.printStackTrace();
					// Each failure shows the error and returns. The finally block still posts the
					// progress dialog's cancel.
					buildLookupErrorMessage();
					return;
				}
				catch(JSONException e)
				{
					e.printStackTrace();
					buildLookupErrorMessage();
					return;
				}
				catch(Exception e)
				{
					e.printStackTrace();
					buildLookupErrorMessage();
					return;
				}
				finally
				{
					// Runs on both success and failure, so the progress dialog is always closed.
					MaterialLookup.this.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							d.cancel();
						}
					});
				}

				// build and show the results on the UI thread
				MaterialLookup.this.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// build the table layout parameters
						TableLayout.LayoutParams  lpTableLayout = new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						TableRow.LayoutParams     lpTableRow    = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						LinearLayout.LayoutParams lp            = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,	ViewGroup.LayoutParams.WRAP_CONTENT);
						int p = (int) TechAnywhereDroid.dipToPixels(MaterialLookup.this, 5);

						// build the layout for the alert dialog
						lp.setMargins(p, p, p, p);
						ScrollView sv = new ScrollView(MaterialLookup.this);
						LinearLayout ll = new LinearLayout(MaterialLookup.this);
						ll.setOrientation(LinearLayout.VERTICAL);
						TableLayout tl = new TableLayout(MaterialLookup.this);
						// All three columns stretch, so the table spreads across the dialog width.
						tl.setColumnStretchable(0, true);
						tl.setColumnStretchable(1, true);
						tl.setColumnStretchable(2, true);

						TableRow tr = new TableRow(MaterialLookup.this);
						TextView c1 = new TextView(MaterialLookup.this);
						TextView c2 = new TextView(MaterialLookup.this);
						TextView c3 = new TextView(MaterialLookup.this);
						c1.setText(R.string.location);
						c1.setPadding(p, p, p, p);
						c2.setText(R.string.OnHand);
						c2.setPadding(p, p, p, p);
						c3.setText(R.string.Available);
						c3.setPadding(p, p, p, p);
						tr.addView(c1, lpTableRow);
						tr.addView(c2, lpTableRow);
						tr.addView(c3, lpTableRow);
						tl.addView(tr, lpTableLayout);

						// get the color for text
						TypedValue typedValue = new TypedValue();
						MaterialLookup.this.getTheme().resolveAttribute(android.R.attr.textColorSecondary, typedValue, true);
						int colorSecondary = typedValue.data;
						// With no rows, a single italic "no results" line appears under the
						// headers.
						if(array.length() == 0)
						{
							c1 = new TextView(MaterialLookup.this);
							c1.setPadding(p, 0, 0, 0);
							c1.setText(R.string.Noresults);
							c1.setTextColor(colorSecondary);
							c1.setTypeface(null, Typeface.ITALIC);

							tr = new TableRow(MaterialLookup.this);
							tr.addView(c1, lpTableRow);
							tl.addView(tr, lpTableLayout);
						}

						for(int i =0; i < array.length(); i++)
						{
							try
							{
								// Each entry is itself an array whose first three items fill the
								// location, on hand and available columns.
								JSONArray entry = array.getJSONArray(i);

								c1 = new TextView(MaterialLookup.this);
								c1.setText(entry.getString(0));
								c1.setTextColor(colorSecondary);
								c1.setPadding(p, p, p, p);

								c2 = new TextView(MaterialLookup.this);
								c2.setText(entry.getString(1));
								c2.setTextColor(colorSecondary);
								c2.setPadding(p, p, p, p);

								c3 = new TextView(MaterialLookup.this);
								c3.setText(entry.getString(2));
								c3.setTextColor(colorSecondary);
								c3.setPadding(p, p, p, p);

								tr = new TableRow(MaterialLookup.this);
								tr.addView(c1, lpTableRow);
								tr.addView(c2, lpTableRow);
								tr.addView(c3, lpTableRow);

								tl.addView(tr, lpTableLayout);
							}
							catch(JSONException e)
							{
								//row formatted incorrectly
								e.printStackTrace();
							}
						}

						// add button and functionality
						LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						lp2.gravity = Gravity.CENTER_HORIZONTAL;
						lp2.setMargins(p, p, p, p);
						// This button fetches the documents for partForLookup on its own
						// background thread, with its own progress dialog.
						Button higherUnitsButton = new Button(MaterialLookup.this);
						higherUnitsButton.setText(R.string.ViewDocumentsForPart);
						higherUnitsButton.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								final ProgressDialog dialog = ProgressDialog.show(MaterialLookup.this, "", MaterialLookup.this.getString(R.string.RetrievingDocumentsPleasewait), true);
								new Thread()
								{
									@Override
									public void run()
									{
										try
										{
											JSONObject group;
											group = new JSONObject();
											// The part number is sent under "invntryitm_id" for
											// this query.
											group.put("invntryitm_id", partForLookup);

											String temp = dbxchangeRequests.sendRunQueriesRequest("retrieve_inventory_documents", group, MaterialLookup.this.url);

											JSONObject response = new JSONObject(temp);

											// Again a local that shadows the field. It is copied
											// into the field only when it holds rows.
											JSONArray array = response.getJSONObject("with").getJSONObject("run_queries").getJSONArray("retrieve_inventory_documents");
											// An empty list shows a message and leaves the field
											// and the cached state as they were.
											if(array.length() == 0)
											{
												MaterialLookup.this.runOnUiThread(new Runnable()
												{
													@Override
													public void run()
													{
														new AlertDialog.Builder(MaterialLookup.this)
																.setTitle(R.string.LookupResult)
																.setMessage(R.string.NoDocumentsFound)
																.setNeutralButton(R.string.OK, null)
																.setCancelable(false)
																.show();
													}
												});
											}
											else
											{
												// Stored so downloadFile can rebuild the list from
												// the same rows after a download.
												MaterialLookup.this.array = array;
												MaterialLookup.this.runOnUiThread(new Runnable()
												{
													@Override
													public void run()
													{
														File externalStorageCacheDir;

														// check the files directory
														externalStorageCacheDir = new File(Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Cache/PartFiles/");
														boolean cacheDirExists = true;
														// A folder that had to be created holds no files, so
														// every row is marked as not cached.
														if(!externalStorageCacheDir.exists())
														{
															// create the cache directory
															externalStorageCacheDir.mkdirs();
															cacheDirExists = false;
														}

														// setup
														cached = new boolean[array.length()];
														paths = new String[array.length()];

														String[] columns = new String[]{
																getString(R.string.Description),
																getString(R.string.category),
																getString(R.string.File)
														};
														int[] initialWidths = new int[columns.length];

														List<String[]> rows = new LinkedList<>();

														try
														{
															for(int i = 0; i < array.length(); i++)
															{
																JSONArray temp   = array.getJSONArray(i);
																// Entry items 2, 1 and 3 fill the description,
																// category and file columns, and item 3 is also the
																// cache file name.
																String[]  row    = new String[]{temp.getString(2), temp.getString(1), temp.getString(3)};
																rows.add(row);

																paths[i] = temp.getString(3);

																if(!cacheDirExists)
																{
																	cached[i] = false;
																}
																else
																{
																	// Marks a row cached only if a file of the same name
																	// already exists in the folder.
																	File testMe = new File(externalStorageCacheDir.getAbsolutePath() + "/" + paths[i]);
																	if(testMe.exists())
																	{
																		cached[i] = true;
																		// The cached label is added to the shown text only;
																		// paths keeps the plain name.
																		row[2] += "\t " + getString(R.string.Cached);
																	}
																}
															}
														}
														catch(JSONException e)
														{
															// stop at the first malformed row
														}

														// add to UI
														LinearLayout ll = new LinearLayout(MaterialLookup.this);
														final ListView lv = new ListView(MaterialLookup.this);

														//make divider gradient colored instead of dark blue
														int topBarColorIntColor = TechAnywhereDroid.getTopBarColor(MaterialLookup.this);
														GradientDrawable gradientBG = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{topBarColorIntColor, topBarColorIntColor, topBarColorIntColor});
														lv.setDivider(gradientBG);
														lv.setDividerHeight(1);

														/* Add Filtering To The ListView */
														lv.setTextFilterEnabled(true);

														lv.setScrollingCacheEnabled(false);

														lv.setAdapter(new ListTableAdapter(MaterialLookup.this, columns, rows, initialWidths));

														/* on click should open the download for the file or open if already downloaded */
														lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
														{
															public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
															                        long arg3)
															{
																// Uncached rows are downloaded, and downloadFile
																// then opens the file and rebuilds this list.
																if(!cached[arg2])
																{
																	downloadFile(arg2);
																}
																else
																{
																	// The file is checked again here because it may have
																	// been removed since the list was built. A missing
																	// file gives a toast.
																	final String targetFileStr = Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Cache/PartFiles/" + paths[arg2];
																	if(new File(targetFileStr).exists())
																	{
																		try
																		{
																			Intent targetFileIntent;
																			String mime, ext;

																			// Takes the text after the last dot, so "manual.pdf"
																			// gives "pdf". A name without a dot leaves the whole
																			// path.
																			ext = targetFileStr.substring(targetFileStr.lastIndexOf(".") + 1);
																			targetFileIntent = new Intent(Intent.ACTION_VIEW);
																			mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
																			// Up to KitKat a file Uri is used. If the extension
																			// has no known MIME type, the extension text itself
																			// is passed as the type.
																			if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
																			{
																				targetFileIntent.setDataAndType(Uri.fromFile(new File(targetFileStr)),
																						(mime == null ? MimeTypeMap.getFileExtensionFromUrl(new File(targetFileStr).getName()) : mime));
																			}
																			else
																			{
																				// Newer versions pass a content Uri from the
																				// FileProvider registered under the package name
																				// plus ".provider", with the type from the extension
																				// map.
																				targetFileIntent.setDataAndType(
																						FileProvider.getUriForFile(MaterialLookup.this,
																								getPackageName() + ".provider", new File(targetFileStr)),
																						MimeTypeMap.getSingleton()
																								.getMimeTypeFromExtension(ext));
																			}

																			// Lets the viewing app read the content Uri.
																			targetFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
																			MaterialLookup.this.startActivity(targetFileIntent);
																		}
																		catch(ActivityNotFoundException e)
																		{
																			e.printStackTrace();
																			new AlertDialog.Builder(MaterialLookup.this)
																					.setIconAttribute(android.R.attr.alertDialogIcon)
																					.setTitle(R.string.Error)
																					.setMessage(R.string.NoApplicationCanOpen)
																					.setNeutralButton(R.string.OK, null)
																					.setCancelable(false)
																					.show();
																		}
																	}
																	else
																	{
																		Toast.makeText(MaterialLookup.this, getString(R.string.CouldNotFindFile), Toast.LENGTH_SHORT).show();
																	}
																}
															}
														});

														/* on long click should bring up a dialog giving the option to delete a file */
														lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
														{
															@Override
															public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id)
															{
																final File fileToDelete = new File(Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Cache/PartFiles/" + paths[position]);
																new AlertDialog.Builder(MaterialLookup.this)
																		.setTitle(R.string.PleaseConfirm)
																		.setIconAttribute(android.R.attr.alertDialogIcon)
																		.setMessage(R.string.ConfirmDeleteOfCachedFileQuestion)
																		.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener()
																		{
																			@Override
																			public void onClick(DialogInterface dialog, int which)
																			{
																				// The file is deleted only if its canonical path is
																				// inside the cache folder. A fresh download starts
																				// either way.
																				if(isInCacheFolder(fileToDelete))
																				{
																					fileToDelete.delete();
																				}
																				downloadFile(position);
																			}
																		}).setNegativeButton(R.string.NO, null).show();
																return true;
															}
														});

														/* add the list view to the dialog and display it */
														ll.addView(lv, new LinearLayout.LayoutParams(
																ViewGroup.LayoutParams.MATCH_PARENT,
																ViewGroup.LayoutParams.WRAP_CONTENT));

														final AlertDialog.Builder builder = new AlertDialog.Builder(MaterialLookup.this);
														builder.setView(ll);
														builder.setTitle(R.string.InventoryDocuments);
														builder.setPositiveButton(R.string.OK, null);
														// Kept in the field so downloadFile can close this
														// dialog when it shows the updated list.
														documentAlertDialog = builder.create();
														documentAlertDialog.show();
													}
												});
											}
										}
										catch(JSONException e)
										{
											e.printStackTrace();
											Log.d("TA: Errors", "Error " + e + " occurred during retrieve inventory document request.");
											// Any failure, including a missing level in the
											// response, ends in the same document error message.
											buildDocumentLookupErrorMessage();
										}
										catch(UnsupportedEncodingException e)
										{
											e.printStackTrace();
											Log.d("TA: Errors", "Error " + e + " occurred during retrieve inventory document request.");
											buildDocumentLookupErrorMessage();
										}
										catch(Exception e)
										{
											e.printStackTrace();
											Log.d("TA: Errors", "Error " + e + " occurred during retrieve inventory document request.");
											buildDocumentLookupErrorMessage();
										}
										finally
										{
											// Closes the documents progress dialog whether the
											// request succeeded or failed.
											MaterialLookup.this.runOnUiThread(new Runnable()
											{
												@Override
												public void run()
												{
													dialog.cancel();
												}
											});
										}
									}
								}.start();
							}
						});


						// view results
						ll.addView(tl, lp);
						ll.addView(higherUnitsButton, lp2);
						sv.addView(ll);
						// Closes the live lookup's progress dialog here as well, just before the
						// results are shown.
						dialog.cancel();

						// display results
						AlertDialog.Builder builder = new AlertDialog.Builder(MaterialLookup.this);
						builder.setView(sv);
						builder.setTitle(R.string.LiveLookupResults);
						builder.setPositiveButton(R.string.OK, null);
						// Not cancelable, so the results close only through OK.
						builder.setCancelable(false);
						builder.show();
					}
				});
			}
		}.start();

	}

	/**
	 * Posts the document-list error to the UI thread, so it can be called from the worker thread.
	 */
	private void buildDocumentLookupErrorMessage()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(MaterialLookup.this);
				builder.setIconAttribute(android.R.attr.alertDialogIcon)
						.setTitle(R.string.Error)
						.setMessage(R.string.ErrorRetrievingInventoryDocumentRequest)
						.setNeutralButton(R.string.OK, null)
						.setCancelable(false)
						.show();
			}
		});
	}

	/**
	 * Posts the live lookup error to the UI thread. The user has to press OK to close it.
	 */
	private void buildLookupErrorMessage()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(MaterialLookup.this);
				String errorMessage = MaterialLookup.this.getString(R.string.ErrorProcessingResponseMessage);
				builder.setTitle(R.string.Error).setIconAttribute(android.R.attr.alertDialogIcon)
						.setMessage(errorMessage).setNeutralButton(R.string.OK, null)
						.setCancelable(false)
						.show();
			}
		});
	}

	/**
	 * Downloads the document file in row position on a background thread. The server copies the
	 * attachment, the file is fetched by FTP into the cache folder, it is opened, and the document
	 * list is rebuilt so the row shows as cached.
	 */
	private void downloadFile(final int position)
	{
		// Builds the download request payload sent to the exchange below.
		final dbxchangeRequests dbx = new dbxchangeRequests(this);

		final ProgressDialog dialog = ProgressDialog.show(this, getString(R.string.PleaseWait), getString(R.string.DownloadingDocumentDotDotDot), true);
		new Thread()
		{
			public void run()
			{
				JSONArray   dlArray;
				String      path, response;
				try
				{
					// Without an attachments directory the server path cannot be built, so an
					// error is shown and the method returns. The finally block still closes the
					// progress dialog.
					if(TechAnywhereDroid.configs.isNull("configAttachmentsDirectory"))
					{
						MaterialLookup.this.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								new AlertDialog.Builder(MaterialLookup.this).setTitle(R.string.Error).setIconAttribute(android.R.attr.alertDialogIcon)
										.setMessage(R.string.ConfigForAttachmentsDirectoryNotSetMessage).setNeutralButton(R.string.OK, null)
										.setCancelable(false)
										.show();
								dialog.cancel();
							}
						});
						return;
					}

					path = TechAnywhereDroid.configs.getString("configAttachmentsDirectory");
					dlArray = new JSONArray();
					// The server path joins the configured directory and the file name with a
					// backslash, for example "share\docs" and "a.pdf" give
					// "file_attachment@share\docs\a.pdf".
					dlArray.put("file_attachment@" + path + "\\" + paths[position]);
					String request = dbx.getDownloadRequest(dlArray);
					// Sent as a form-style "payload=" body to the exchange URL.
					response = DroidHttpRequest.sendHttpRequest(url, "payload=" + request, "");

					JSONObject responseJSON = new JSONObject(response);
					// The "call" array's first item is "error" on a server failure. Any other
					// value goes on to the FTP download.
					JSONArray  t            = responseJSON.getJSONArray("call");
					boolean    activityNotFound;
					activityNotFound = false;

					if(t.getString(0).equals("error"))
					{
						MaterialLookup.this.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								// build and display error message
								new AlertDialog.Builder(MaterialLookup.this).setTitle(R.string.Error).setIconAttribute(android.R.attr.alertDialogIcon)
										.setMessage(R.string.ErrorTransferringFileOnServerMessage).setNeutralButton(R.string.OK, null)
										.setCancelable(false)
										.show();
							}
						});
					}
					else
					{

						FTPClient ftp;
						// get the ftp details
						String server = TechAnywhereDroid.configs.getString("configDBExchangeFTPHost");
						String user   = TechAnywhereDroid.configs.getString("configDBExchangeFTPUsername");
						String pass   = TechAnywhereDroid.configs.getString("configDBExchangeFTPPassword");
						boolean isSSL = TechAnywhereDroid.configs.getBoolean("configFTPSecure");

						// connect to ftp
						if(isSSL)
						{
							// FTPSClient() uses explicit TLS: it connects in plain text and then
							// upgrades the connection.
							ftp = new FTPSClient(); // using explicit TLS
						}
						else
						{
							ftp = new FTPClient();
						}

						// set timeouts
						ftp.setDefaultTimeout(15 * 1000);
						ftp.setDataTimeout(15 * 1000);

						String localFile = Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Cache/PartFiles/" + paths[position];
						String targetFile = paths[position];
						// A name that would resolve outside the cache folder, such as one
						// containing "..", is refused before any connection is made.
						if(!isInCacheFolder(new File(localFile)))
						{
							buildDocumentRetrievalErrorMessage();
							return;
						}
						// check for port
						int port = 21;
						// A "host:port" value is split, so "host:2121" connects to port 2121.
						// Without a colon the standard FTP port 21 is used.
						if(server.contains(":"))
						{
							port = Integer.parseInt(server.split(":")[1]);
							server = server.split(":")[0];
						}

						try
						{
							ftp.connect(server, port);
							// A refused login is turned into an IOException so it goes through the
							// same disconnect and error path as a failed connection.
							if(!ftp.login(user, pass))
							{
								throw new IOException("FTP login was refused");
							}
							// Binary mode keeps document bytes unchanged. The buffer size is 2 KB.
							ftp.setFileType(FTP.BINARY_FILE_TYPE);
							ftp.setBufferSize(1024 * 2);

							// For FTPS, PBSZ 0 and PROT P after login make the data channel
							// encrypted as well as the control channel.
							if(isSSL)
							{
								((FTPSClient) ftp).execPBSZ(0);
								((FTPSClient) ftp).execPROT("P");
							}

							// Passive mode has the client open the data connection to the server.
							ftp.enterLocalPassiveMode();
							FileOutputStream out = new FileOutputStream(localFile);
							boolean retrieved = false;
							try
							{
								retrieved = ftp.retrieveFile(targetFile, out);
							}
							finally
							{
								// The stream is closed whether retrieval worked or threw, and a
								// partial file is deleted so it is not later taken for a cached
								// copy.
								out.close();
								if(!retrieved)
								{
									new File(localFile).delete();
								}
							}
							// A false return from retrieveFile is turned into an IOException to
							// reach the shared error handling.
							if(!retrieved)
							{
								throw new IOException("Could not retrieve " + targetFile);
							}

							ftp.logout();
							ftp.disconnect();
						}
						catch(IOException e)
						{
							e.printStackTrace();
							// Disconnects only if the connection is still open. An error on
							// disconnect is ignored so the error message is still queued.
							if(ftp.isConnected())
							{
								try
								{
									ftp.disconnect();
								}
								catch(IOException ignored)
								{
								}
							}
							buildDocumentRetrievalErrorMessage();
							// Returning here still runs the finally block, which closes the
							// progress dialog, after the error message is queued.
							return;
						}

						// The file is opened straight after the download. If no app can open it,
						// the error waits until the rebuilt list is shown.
						File targetFileObj = new File(localFile);
						if(targetFileObj.exists())
						{
							//attempt to launch file
							try
							{
								//get filetype
								String targetFileStr = localFile;

								String      mime, ext;
								// Same MIME and Uri choice as the document list's tap handler.
								ext = targetFileStr.substring(targetFileStr.lastIndexOf(".") + 1);

								Intent targetFileIntent = new Intent(Intent.ACTION_VIEW);
								mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
								if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
								{
									targetFileIntent.setDataAndType(Uri.fromFile(new File(targetFileStr)),
											(mime == null ? MimeTypeMap.getFileExtensionFromUrl(new File(targetFileStr).getName()) : mime));
								}
								else
								{
									targetFileIntent.setDataAndType(
											FileProvider.getUriForFile(MaterialLookup.this,
													getPackageName() + ".provider", new File(targetFileStr)),
											MimeTypeMap.getSingleton()
													.getMimeTypeFromExtension(ext));
								}

								targetFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

								startActivity(targetFileIntent);
							}
							catch(ActivityNotFoundException e)
							{
								e.printStackTrace();
								// Stored instead of shown here, so the error dialog appears on the
								// UI thread on top of the rebuilt list.
								activityNotFound = true;
							}
						}
						else
						{
							Toast.makeText(MaterialLookup.this, getString(R.string.CouldNotFindFile), Toast.LENGTH_SHORT).show();
						}

						// recreate the list so the cached section shows up
						cached[position] = true;

						// An effectively final copy for the runnable.
						final boolean finalActivityNotFound = activityNotFound;
						MaterialLookup.this.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								// cancel progress dialog
								dialog.cancel();
								// dismiss document alert dialog
								documentAlertDialog.cancel();

								// check the files directory
								File externalStorageCacheDir = new File(Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Cache/PartFiles/");
								boolean cacheDirExists = true;
								if(!externalStorageCacheDir.exists())
								{
									// create the cache directory
									externalStorageCacheDir.mkdirs();
									cacheDirExists = false;
								}

								// setup
								cached = new boolean[array.length()];
								paths = new String[array.length()];

								String[] columns = new String[]{
										getString(R.string.Description),
										getString(R.string.category),
										getString(R.string.File)
								};
								// Three zero widths, the same as the new int[columns.length] used
								// for the first list.
								int[] initialWidths = new int[]{0, 0, 0};

								List<String[]> rows = new LinkedList<>();

								try
								{
									for(int i = 0; i < array.length(); i++)
									{
										JSONArray temp = array.getJSONArray(i);
										String[]  row  = new String[]{temp.getString(2), temp.getString(1), temp
												.getString(3)};
										rows.add(row);

										paths[i] = temp.getString(3);

										if(!cacheDirExists)
										{
											cached[i] = false;
										}
										else
										{
											File testMe = new File(externalStorageCacheDir.getAbsolutePath() + "/" + paths[i]);
											if(testMe.exists())
											{
												cached[i] = true;
												row[2] += "\t " + getString(R.string.Cached);
											}
										}
									}
								}
								catch(JSONException e)
								{
									// stop at the first malformed row
								}

								// add to UI
								LinearLayout ll   = new LinearLayout(MaterialLookup.this);
								final ListView lv = new ListView(MaterialLookup.this);

								//make divider gradient colored instead of dark blue
								int            topBarColorIntColor = TechAnywhereDroid.getTopBarColor(MaterialLookup.this);
								GradientDrawable gradientBG        = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{topBarColorIntColor, topBarColorIntColor, topBarColorIntColor});
								lv.setDivider(gradientBG);
								lv.setDividerHeight(1);

								/* Add Filtering To The ListView */
								lv.setTextFilterEnabled(true);

								lv.setScrollingCacheEnabled(false);

								lv.setAdapter(new ListTableAdapter(MaterialLookup.this, columns, rows, initialWidths));

								/* on click should open the download for the file or open if already downloaded */
								lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
								{
									public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
									                        long arg3)
									{
										if(!cached[arg2])
										{
											// An uncached row starts a new download, which
											// rebuilds this list again when it completes.
											downloadFile(arg2);
										}
										else
										{
											final String targetFileStr = Environment
													.getExternalStorageDirectory()
													.getPath()
													+ "/lorrilia/TechAnywhere/Cache/PartFiles/" +
													paths[arg2];
											if(new File(targetFileStr).exists())
											{
												try
												{
													Intent    targetFileIntent;
													String    mime, ext;

													ext = targetFileStr.substring(targetFileStr.lastIndexOf(".") + 1);
													targetFileIntent = new Intent(Intent.ACTION_VIEW);
													mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
													if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
													{
														targetFileIntent.setDataAndType(Uri.fromFile(new File(targetFileStr)),
																(mime == null ? MimeTypeMap.getFileExtensionFromUrl(new File(targetFileStr).getName()) : mime));
													}
													else
													{
														targetFileIntent.setDataAndType(
																FileProvider.getUriForFile(MaterialLookup.this,
																		getPackageName() + ".provider", new File(targetFileStr)),
																MimeTypeMap.getSingleton()
																		.getMimeTypeFromExtension(ext));
													}

													targetFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
													MaterialLookup.this.startActivity(targetFileIntent);
												}
												catch(ActivityNotFoundException e)
												{
													e.printStackTrace();
													new AlertDialog.Builder(MaterialLookup.this)
															.setIconAttribute(android.R.attr.alertDialogIcon)
															.setTitle(R.string.Error)
															.setMessage(R.string.NoApplicationCanOpen)
															.setNeutralButton(R.string.OK, null)
															.setCancelable(false)
															.show();
												}
											}
											else
											{
												Toast.makeText(MaterialLookup.this, "Could not find file - please retry or contact technical support.", Toast.LENGTH_SHORT).show();
											}
										}
									}
								});

								/* on long click should bring up a dialog giving the option to delete a file */
								lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
								{
									@Override
									public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id)
									{
										final File fileToDelete = new File(Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Cache/PartFiles/" + paths[position]);
										new AlertDialog.Builder(MaterialLookup.this)
												.setTitle(R.string.PleaseConfirm)
												.setIconAttribute(android.R.attr.alertDialogIcon)
												.setMessage(R.string.ConfirmDeleteOfCachedFileQuestion)
												.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener()
												{
													@Override
													public void onClick(DialogInterface dialog, int which)
													{
														// The same cache-folder check as in the first list,
														// followed by a fresh download.
														if(isInCacheFolder(fileToDelete))
														{
															fileToDelete.delete();
														}
														downloadFile(position);
													}
												}).setNegativeButton(R.string.NO, null).show();
										return true;
									}
								});

								/* add the list view to the dialog and display it */
								ll.addView(lv, new LinearLayout.LayoutParams(
										ViewGroup.LayoutParams.MATCH_PARENT,
										ViewGroup.LayoutParams.WRAP_CONTENT));

								final AlertDialog.Builder builder = new AlertDialog.Builder(MaterialLookup.this);
								builder.setView(ll);
								builder.setTitle(R.string.InventoryDocuments);
								builder.setNeutralButton(R.string.OK, null);
								// The rebuilt dialog is stored in the same field, so the next
								// download closes it in turn.
								documentAlertDialog = builder.create();
								documentAlertDialog.show();
								// Shown after the list so the error appears on top of it.
								if(finalActivityNotFound)
								{
									// build and display error message
									new AlertDialog.Builder(MaterialLookup.this)
											.setIconAttribute(android.R.attr.alertDialogIcon)
											.setTitle(R.string.Error)
											.setMessage(R.string.NoApplicationCanOpen)
											.setNeutralButton(R.string.OK, null)
											.setCancelable(false)
											.show();
								}
							}
						});
					}
				}
				catch(UnsupportedEncodingException e)
				{
					e.printStackTrace();
					// Every failure in the download path ends in the same error message. The
					// finally block still closes the progress dialog.
					buildDocumentRetrievalErrorMessage();
				}
				catch(JSONException e)
				{
					e.printStackTrace();
					buildDocumentRetrievalErrorMessage();
				}
				catch(Exception e)
				{
					e.printStackTrace();
					buildDocumentRetrievalErrorMessage();
				}
				finally
				{
					// Runs on every path, including the early returns, so the progress dialog
					// never stays open.
					MaterialLookup.this.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							dialog.cancel();
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Posts the download error to the UI thread, so it can be called from the worker thread.
	 */
	private void buildDocumentRetrievalErrorMessage()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(MaterialLookup.this);
				builder.setTitle(R.string.Error).setIconAttribute(android.R.attr.alertDialogIcon)
						.setMessage(R.string.ErrorWhileProcessingResponse).setNeutralButton(R.string.OK, null)
						.setCancelable(false)
						.show();
			}
		});
	}

	/**
	 * Allows only paths that resolve inside the cache folder. Canonical paths resolve ".." and
	 * links first, so "PartFiles/../x" is refused.
	 */
	private static boolean isInCacheFolder(File file)
	{
		try
		{
			String base = new File(Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Cache/PartFiles/").getCanonicalPath();
			// Adding the separator means the folder itself and a sibling such as "PartFiles2" do
			// not count as inside.
			return file.getCanonicalPath().startsWith(base + File.separator);
		}
		catch(IOException e)
		{
			// If a path cannot be resolved it counts as outside, so the delete and download are
			// skipped.
			return false;
		}
	}

	/**
	 * Handles three kinds of result: the in-app scanner, the IntentIntegrator scan, and Login's
	 * return for a pending live lookup.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		EditText barcodeText = (EditText) this.findViewById(R.id.filterValue);
		if(requestCode == TechAnywhereDroid.LORRILIA_BAR_CODE_REQUEST_CODE)
		{
			if(resultCode == BarcodeActivity.BARCODE_FOUND)
			{
				// Putting the code in the filter field starts the text watcher, so a search for it
				// runs 500 ms later. The cursor is then moved to the end.
				barcodeText.setText(data.getStringExtra("code"));
				barcodeText.setSelection(barcodeText.getText().length());
			}
		}
		else
		{
			// Every other request code is first passed to IntentIntegrator. The Login check below
			// runs only when that yields no scanned content.
			IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
			if(scanningResult != null && scanningResult.getContents() != null)
			{
				String scanContent = scanningResult.getContents().toString();

				barcodeText.setText(scanContent);
				barcodeText.setSelection(barcodeText.getText().length());
			}
			else if(requestCode == 1)
			{
				//logged in successfully
				if(resultCode == 1)
				{
					getLiveLookup();
				}
			}
		}
	}
}
