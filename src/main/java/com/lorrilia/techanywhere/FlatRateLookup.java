/*
 * Lets a technician search flat-rate codes in the local database and pass a chosen code back to
 * the calling activity. A spinner filled from the flat-rate group table limits the search to one
 * group or to "ALL", and a text box holds search words separated by spaces. Each text change
 * restarts a 300 ms countdown; when it finishes, getData runs only if at least two characters are
 * typed. Any spinner change after the first also runs getData at once. getData builds the SQL,
 * fills the list and the uid list of row ids, and a tapped row asks for confirmation in
 * returnValue before the screen finishes with that id.
 */
package com.lorrilia.techanywhere;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class FlatRateLookup extends BaseListActivity {

	/**
	 * Flat rate id of each result row, indexed by list position; the item click handler reads it
	 * to learn which id was tapped.
	 */
	private final ArrayList<String> uid = new ArrayList<String>();		// uid(s) in database

	/**
	 * Group ids aligned with spinner positions: index 0 holds an empty string for "ALL", and each
	 * group row read in setupSpinner sits one place after it, so spinner position p maps to
	 * categoryIds.get(p).
	 */
	private final ArrayList<String> categoryIds = new ArrayList<String>();
	/**
	 * Counts spinner selection callbacks and only ever grows, so only the very first callback is
	 * ignored.
	 */
	private int spinnerIndex = 0;

	private EditText filterText;
	/**
	 * Debounce timer of 300 ms with 100 ms ticks that do nothing; it is restarted on each text
	 * change, so a search runs 300 ms after the last keystroke.
	 */
	private final MyCount counter = new MyCount(300,100);

	private ArrayAdapter<String> adapterForSpinner;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listview_material_lookup);

		// The shared lookup layout has a barcode button and a limit checkbox that this screen does
		// not use.
		findViewById(R.id.barcodeButton).setVisibility(View.GONE);
		findViewById(R.id.limitCheckbox).setVisibility(View.GONE);

		setTitle("Flat Rate Lookup");

		// The spinner gets its adapter and entries before the listener below is attached; the
		// placeholder list stays until the first search.
		setupSpinner();
		setDumbData();

		Spinner spinner = (Spinner) findViewById(R.id.spinnerCategory);

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1, int index, long rate_id) {
				// skip the selection fired when the spinner is first populated
				spinnerIndex++;
				if (spinnerIndex>1) {
					getData();
				}
			}
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		filterText = (EditText) findViewById(R.id.filterValue);
		filterText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				counter.cancel();
				counter.start();
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// TechAnywhereDroid keeps the technician id and configs in static fields, which are
		// written to the bundle here and put back in onRestoreInstanceState when the activity is
		// recreated.
		savedInstanceState.putString("TechId", TechAnywhereDroid.TechnicianId);
		savedInstanceState.putString("configs", TechAnywhereDroid.configs.toString());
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
				// The home item ends this screen with TechAnywhereDroid.homeResult, unlike a
				// chosen flat rate, which finishes with result code 0.
				setResult(TechAnywhereDroid.homeResult);
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private void setupSpinner() {
		Cursor cursor = null;
		// The query has no placeholders, so args is empty and every group is read.
		String query = "SELECT [Group Id], [Group Name] FROM static_flat_rate_group_list";
		String[] args = {};
		cursor = TechAnywhereDroid.getDatabase(FlatRateLookup.this).rawQuery(query, args);

		adapterForSpinner = new ArrayAdapter<String>(FlatRateLookup.this, android.R.layout.simple_spinner_item);
		adapterForSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		Spinner spinner = (Spinner) findViewById(R.id.spinnerCategory);
		spinner.setAdapter(adapterForSpinner);

		// Index 0 pairs with the ALL entry added next; getData treats position 0 as no group
		// filter.
		categoryIds.add(0,"");
		adapterForSpinner.add("ALL");
		if (cursor.moveToFirst()) {
			do {
				// Cursor row n is stored at index n+1 and its name is added as adapter entry n+1,
				// so ids and labels share a spinner position; for example, the third group row
				// (cursor position 2) lands at index 3.
				categoryIds.add(cursor.getPosition()+1, cursor.getString(0));
				adapterForSpinner.add(cursor.getString(1));
			} while (cursor.moveToNext());
		}
		cursor.close();
	}

	private void getData() {
		String rates;
		String groupId = null;
		Spinner spinner = (Spinner) findViewById(R.id.spinnerCategory);
		// Position 0 is ALL, so only a real group adds the group condition and its bound id.
		if (spinner.getSelectedItemPosition()>0) {
			groupId = String.valueOf(categoryIds.get(spinner.getSelectedItemPosition()));
			rates = "SELECT [Flat Rate Id], Description, [Flat Rate Group] FROM static_flat_rate_list WHERE [Flat Rate Group] = ? AND";
		}
		else {
			rates = "SELECT [Flat Rate Id], Description, [Flat Rate Group] FROM static_flat_rate_list WHERE ";
		}

		EditText filterText = (EditText) findViewById(R.id.filterValue);
		// Each space-separated word becomes one condition; an empty box or a double space yields
		// an empty word whose pattern is "%%", which matches every non-null value.
		String [] items = filterText.getText().toString().split(" ");

		rates += " (";
		// the group id, when present, is the first bound argument
		int offset = (groupId != null) ? 1 : 0;
		// Two arguments per word plus one for the group: for group G and text "ab cd", args is [G,
		// "%ab%", "%ab%", "%cd%", "%cd%"] and the clause reads [Flat Rate Group] = ? AND ((id like
		// ? OR Description like ?) AND (id like ? OR Description like ?)).
		String[] args = new String[items.length*2 + offset];
		if (groupId != null)
			args[0] = groupId;
		for (int x=0; x<items.length; x++) {
			if (x==items.length-1)
				rates += "([Flat Rate Id] like ? OR Description like ?)";
			else
				rates += "([Flat Rate Id] like ? OR Description like ?) AND ";

			String formatedString = "%"+items[x]+"%";
			args[offset + x*2] = formatedString;
			args[offset + x*2+1] = formatedString;
		}
		rates += ") ORDER BY [Flat Rate Id]";

		Cursor cursor = TechAnywhereDroid.getDatabase(FlatRateLookup.this).rawQuery(rates,args);

		List<String[]> tableValues = new LinkedList<String[]>();
		String [] columns = cursor.getColumnNames();
		// Every column type stays at the int default of zero.
		int[] tableColumnTypes = new int[cursor.getColumnCount()];

		if (cursor.moveToFirst()) {
			do {
				//put the rows into a temp list
				String[] rowData = new String[cursor.getColumnCount()];		//size based on the number of columns.
				for (int x=0; x<cursor.getColumnCount(); x++) {
					rowData[x] = cursor.getString(x);									//put read value into rowData array
				}
				// Inserting at the cursor position lines the id up with the list row that the
				// click handler looks up.
				uid.add(cursor.getPosition(), cursor.getString(0));                            //add uid to uid array at correct position of row data.
				tableValues.add(rowData);										//add row of rowData to the tableValues
			} while (cursor.moveToNext());										//loop until all rows have been retrieved from cursor.
		}

		cursor.close();		//don't need the cursor anymore.

		setListAdapter(new ListTableAdapter(FlatRateLookup.this, columns, tableValues, tableColumnTypes));

		ListView lv = getListView();

		int topLineColor = TechAnywhereDroid.getTopBarColor(FlatRateLookup.this);

		// Three identical color stops make the gradient a solid line in the top bar color, drawn
		// one pixel high below.
		int[] colors = {topLineColor ,topLineColor, topLineColor};
		GradientDrawable grad;
		grad = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);

		lv.setDivider(grad);
		lv.setDividerHeight(1);
		lv.setTextFilterEnabled(true);
		lv.setScrollingCacheEnabled(false);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id_num) {
				// A row with a null id does not open the confirmation.
				if (uid.get(pos) != null) {
					final String flatrate = uid.get(pos);
					returnValue(flatrate);
				}
			}
		});
	}

	private void returnValue(String flatrate) {
		final String flatrateId = flatrate;

		new AlertDialog.Builder(this)
			.setTitle("Confirm")
			.setMessage("Are you sure that you want to return flat rate: " + flatrateId)
			.setPositiveButton("YES", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Intent i = new Intent();
					i.putExtra("flatrate", flatrateId);
					// The caller receives result code 0 with the id in the "flatrate" extra; NO
					// just closes the dialog and leaves the list open.
					setResult(0, i);
					FlatRateLookup.this.finish();
				}
			})
			.setNegativeButton("NO", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				// Do nothing.
				}
			}).show();
	}

	private void setDumbData() {
		//dumb data used for when the list first opens.
		String [] columns = {""};
		// A one-row, one-column placeholder shown until the first search fills the list.
		String [] defalt = {"Please type at least two characters to start search."};
		List<String[]> tableValues = new LinkedList<String[]>();
		tableValues.add(defalt);
		int[] tableColumnTypes = new int[1];
		setListAdapter(new ListTableAdapter(FlatRateLookup.this, columns, tableValues, tableColumnTypes));
	}

	public class MyCount extends CountDownTimer{
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		@Override
		public void onFinish() {
			// At least two characters are needed, matching the placeholder text; shorter input
			// leaves the current list as it is.
			if (filterText.length()>1) {
				getData();
			}
		}
		@Override
		public void onTick(long millisUntilFinished) {
		}
	}
}
