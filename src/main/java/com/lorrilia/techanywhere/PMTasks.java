/*
 * Lists the PM tasks of one work order and piece of equipment as checkbox rows, so chosen tasks
 * can be appended to that equipment's work-performed text. Tapping a row toggles its checkbox and
 * the values array, and the select-all box hands the state to the adapter. A long press opens an
 * edit dialog whose saved text replaces the task in the text array in memory and checks it. The
 * add button calls addToWorkPerformed once, which joins the checked texts and writes them to
 * wo_equipment_list, optionally after a date stamp, before closing the screen. The text, labels
 * and values arrays are filled once in getData and shared with the adapter and all the handlers by
 * index.
 */
package com.lorrilia.techanywhere;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrilia.helpers.CustomBarParams;

import org.json.JSONException;

public class PMTasks extends BaseListActivity{
	private String currentWOId;
	private String currentEquipId;
	private ListActivity pmTaskActivity;
	private boolean[] values;
	private ListView lv;
	private AlertDialog alertDialog;
	private String[] text;
	private String[] labels;
	private Bundle currentBundle;
	/**
	 * Set on the first add-button press, so repeated taps run the database update only once before
	 * the screen closes.
	 */
	private Boolean hasClicked = false;

	/**
	 * Wires the add button and select-all box and then loads the list; getData needs lv, which is
	 * assigned before it.
	 */
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.listview_pmtasks);

		currentBundle = getIntent().getExtras();
		currentWOId = currentBundle.getString("wo_id");
		currentEquipId = currentBundle.getString("equip_id");

		setTitle(getString(R.string.pmTasksTitle, currentEquipId));

		TechAnywhereDroid.setupCustomActionBarForActivity(this, currentWOId, new CustomBarParams(true, null));

		pmTaskActivity = this;

		lv = getListView();

		final Button btnAdd = (Button) findViewById(R.id.btnAddToWP);
		btnAdd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (hasClicked == false){
					hasClicked = true;
					addToWorkPerformed();
				}
			}
		});

		final CheckBox cbSelectAll = (CheckBox) findViewById(R.id.cbSelectAll);
		cbSelectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Select-all changes the adapter's state and relabels the box to the opposite
				// action, then redraws the rows.
				CheckBoxAdapter adapter = (CheckBoxAdapter) lv.getAdapter();
				if(isChecked){
					adapter.setAll(true);
					cbSelectAll.setText(getResources().getText(R.string.DeselectAll));
				}else{
					adapter.setAll(false);
					cbSelectAll.setText(getResources().getText(R.string.SelectAll));
				}
				adapter.notifyDataSetChanged();
			}
		}); 

		getData(currentWOId, currentEquipId);
	}

	@Override	
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("TechId", TechAnywhereDroid.TechnicianId);
		outState.putString("configs", TechAnywhereDroid.configs.toString());
	}

	@Override
	public void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
		TechAnywhereDroid.TechnicianId = savedState.getString("TechId");
		TechAnywhereDroid.restoreConfigsFromString(savedState.getString("configs"));
	}

	// Makes sure options menu is created.
	@Override 
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.homemenu, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch(item.getItemId()) 
		{
		case R.id.aedhome:  
			setResult(TechAnywhereDroid.homeResult);
			finish();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}  	

	/**
	 * Appends each checked task text plus a newline to the equipment's Work Performed and marks
	 * that row as not transmitted.
	 */
	private void addToWorkPerformed() {
		String add = "";
		for(int i = 0; i < values.length; i++){
			if(values[i] == true){
				add += text[i] + "\n";
			}
		}

		String[] wo_idAndEquipId = { currentWOId, currentEquipId };
		SQLiteDatabase db = TechAnywhereDroid.getDatabase(this);
		final Cursor myCur = db.rawQuery("SELECT [Work Performed] FROM wo_equipment_list " +
											"WHERE [Work Order Id] =? " +
												"AND [Equipment Id] = ?" , wo_idAndEquipId);

		// Empty when wo_equipment_list has no row for this work order and equipment; the UPDATE
		// below then changes nothing.
		String workPerformed = "";
		if (myCur.moveToFirst()) {
			workPerformed = myCur.getString(0);
		}
		myCur.close();

		boolean timeStamp = true;
		// The date stamp is on by default; it is skipped only when configEnableWPDate is present
		// and false.
		try {
			timeStamp = TechAnywhereDroid.configs.getBoolean("configEnableWPDate");
		} catch (JSONException e) {}

        // An empty existing text gets just the date; non-empty text gets a blank line and then the
        // date.
        if (timeStamp && workPerformed.trim().equals("")) workPerformed = TechAnywhereDroid.getCurrentDateInDeviceFormat(pmTaskActivity);
        else if(timeStamp) workPerformed += "\n\n" + TechAnywhereDroid.getCurrentDateInDeviceFormat(pmTaskActivity);
		
		// The final trim drops the edge newlines; for example existing "Checked belts" with tasks
		// A and B checked and the stamp on gives "Checked belts", a blank line, the date, "A",
		// "B". With the stamp off and no existing text, "\nA\nB\n" becomes "A\nB".
		workPerformed += "\n" + add;
        workPerformed = workPerformed.trim();
		
		String[] params = {workPerformed, currentWOId, currentEquipId};
		db.execSQL("UPDATE wo_equipment_list SET [Work Performed] = ?, Transmitted = 'n' WHERE [Work Order Id] = ? AND [Equipment Id] = ?", params);
		finish();
	}

	/**
	 * Reads the tasks only while text is null, so a later call keeps edits made in memory; each
	 * call still installs a new CheckBoxAdapter and the row listeners.
	 */
	public void getData(String WOId, String EquipId) {
		if (text == null){
			String[] wo_idAndEquipId = { WOId, EquipId };
			SQLiteDatabase db = TechAnywhereDroid.getDatabase(this);
			final Cursor myCur = db.rawQuery("SELECT [Task Description] FROM wo_pm_tasks_list " +
												"WHERE [Work Order Id] =? " +
													"AND [Equipment Id] = ? ORDER BY LineNumber", 
												wo_idAndEquipId);

			text = new String[myCur.getCount()];	
			labels = new String[myCur.getCount()];	
			values = new boolean[myCur.getCount()];	

			if (myCur.moveToFirst()) {	
				while (!myCur.isAfterLast()) {
					text[myCur.getPosition()] = myCur.getString(0);
					// Row tags "cb0", "cb1", ... are the labels the click handler uses to find
					// each row's checkbox.
					labels[myCur.getPosition()] = "cb" + myCur.getPosition();
					myCur.moveToNext();
				}
			}
			myCur.close();
		}
		setListAdapter(new CheckBoxAdapter(this, text, labels, values));

		int color = TechAnywhereDroid.getTopBarColor(this);
		lv.setDivider(new GradientDrawable(Orientation.TOP_BOTTOM, new int[] {color, color, color}));
		lv.setDividerHeight(1);
		lv.setTextFilterEnabled(true);
		lv.setScrollingCacheEnabled(false);
		lv.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {				
				try{
					// If no view carries the tag, cb is null and the exception is caught, so
					// values stays unchanged.
					CheckBox cb = (CheckBox) parent.findViewWithTag("cb" + position);
					if(cb.isChecked() == true){
						values[position] = false;
						cb.setChecked(false);
					}else{
						values[position] = true;
						cb.setChecked(true);
					}
				} catch (Exception e){}
			}

		});

		lv.setOnItemLongClickListener(new OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View v, final int position, long id) {
				AlertDialog.Builder b = new AlertDialog.Builder(pmTaskActivity);
				View view = View.inflate(pmTaskActivity, R.layout.editdialog, null);
				b.setView(view);

				b.setTitle(R.string.ModifyPMTask);
				b.setPositiveButton(R.string.SAVE, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						editPMTask(position);
					}
				});

				b.setNegativeButton(R.string.CANCEL, null);

				alertDialog = b.create();
				// Runs only when the dialog is cancelled, for example with back; the CANCEL button
				// just dismisses it and does not ask this question.
				alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						AlertDialog.Builder builder = new AlertDialog.Builder(pmTaskActivity);
						builder.setIconAttribute(android.R.attr.alertDialogIcon);
						builder.setTitle(R.string.Warning);
						builder.setMessage(R.string.KeepPmTaskChangesQuestion);
						builder.setPositiveButton(R.string.YesKeepChanges, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								editPMTask(position);
							}
						});
						builder.setNegativeButton(R.string.NoDiscardChanges, null);
						builder.show();
					}
				});

				alertDialog.show();

				// The dialog's views can be looked up only after show(), so the title is hidden
				// and the field filled at this point.
				TextView title = (TextView) alertDialog.findViewById(R.id.editDialogTitle);
				title.setText("");
				title.setVisibility(View.GONE);

				EditText editDialogField = (EditText) alertDialog.findViewById(R.id.editDialogField);	
				editDialogField.setText(text[position]);
				editDialogField.requestFocus();
				return true;
			}
		});

	}

	/**
	 * Reads the field from alertDialog, the dialog most recently opened by a long press, so it
	 * must be called while that dialog is current.
	 */
	private void editPMTask(int position) {
		EditText editDialogField = (EditText) alertDialog.findViewById(R.id.editDialogField);
		String edited = editDialogField.getText().toString();
		// Text containing "|" is rejected, and OK reopens the same edit dialog with the typed text
		// still in it.
		if(edited.contains("|")){
			AlertDialog.Builder builder = new AlertDialog.Builder(pmTaskActivity);
			builder.setIconAttribute(android.R.attr.alertDialogIcon);
			builder.setTitle(R.string.Error);
			builder.setMessage(R.string.PmTaskCannotHavePipe);

			builder.setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int which) { 
					alertDialog.show();
				}
			});

			builder.show();
		} else {
			// An accepted edit changes only the in-memory text and marks the task checked, so it
			// reaches the database only through addToWorkPerformed.
			text[position] = edited;
			values[position] = true;
		}
	}
}
