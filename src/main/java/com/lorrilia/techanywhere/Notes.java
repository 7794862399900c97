/*
 * Lists one work order's notes from wo_note_list and lets the technician add, edit, delete and
 * submit them. getData rebuilds the screen in one of two modes. The normal mode is a plain list
 * with Add and Submit buttons. The selection mode is a checkbox list for choosing untransmitted
 * notes to send. regularScreen records which mode is showing, and onWindowFocusChanged reloads the
 * normal list each time the window regains focus unless a send is running. sendNotes builds and
 * sends a message for the checked notes on a background thread and then returns to the normal
 * list. Back in selection mode also returns to the normal list instead of closing.
 */
package com.lorrilia.techanywhere;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.lorrilia.helpers.CustomBarParams;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 
 * Application: work order notes list
 * 
 *
 */
public class Notes extends BaseListActivity {

	/**
	 * These four values come from the launching intent and are passed on unchanged to NotesEdit.
	 */
	private String workOrderId;
	private String workOrderDateScheduled;
	private String workOrderTimeScheduled;
	private String siteName;
	private ListActivity noteActivity;
	/**
	 * Set only when getData builds selection mode. Submit, sendNotes and the master-checkbox
	 * helpers read its checkedValues and disabled arrays, so they rely on selection mode having
	 * been built first.
	 */
	private CBTableAdapter cbAdapter;
	private boolean regularScreen = true;
	/**
	 * True while sendNotes' thread is working. This stops a focus change from rebuilding the list
	 * in the middle of a send.
	 */
	private boolean processing=false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// find out which work order is going to be used
		noteActivity = this;
		Bundle localBundle = getIntent().getExtras();
		workOrderId = localBundle.getString("wo_id");
		workOrderDateScheduled = localBundle.getString("wo_date");
		workOrderTimeScheduled = localBundle.getString("wo_time");
		siteName = localBundle.getString("siteName");

		setTitle("Notes List" + "\n" + "WO: " + workOrderId + " (" + siteName + ")");

		//setup the action bar
		TechAnywhereDroid.setupCustomActionBarForActivity(noteActivity, workOrderId, new CustomBarParams(false, null));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("TechId", TechAnywhereDroid.TechnicianId);
		outState.putString("configs", TechAnywhereDroid.configs.toString());
	}

	@Override
	public void onRestoreInstanceState(Bundle outState) {
		super.onRestoreInstanceState(outState);
		TechAnywhereDroid.TechnicianId = outState.getString("TechId");
		TechAnywhereDroid.restoreConfigsFromString(outState.getString("configs"));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.homemenu, menu);
		return true;
	}

	@Override
	public void onWindowFocusChanged (boolean hasFocus) {
		// Regaining focus, for example on return from NotesEdit, reloads the normal list so edits
		// show. Selection mode is not reloaded, so the checkbox choices are kept.
		if ( hasFocus ) {
			// if showing normal note list, refresh every time the window gets focus
			if ( regularScreen ) {
				if ( !processing ) {
					getData(regularScreen);
				}
			}
		}
	}

	@Override  
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
		if ( resultCode == TechAnywhereDroid.homeResult ) {
			setResult(TechAnywhereDroid.homeResult);
			finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.aedhome:
			setResult(TechAnywhereDroid.homeResult);
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Re-queries the notes and replaces the whole content view and list adapter on every call.
	 * normalScreen picks the mode and is stored in regularScreen.
	 */
	public void getData(boolean normalScreen) {

		regularScreen = normalScreen;

		String[] params = {workOrderId};
		String sql = "SELECT Summary, Date, Time, RN, Transmitted, TechCreated, Type FROM wo_note_list WHERE [Work Order Id] = ? ORDER BY Date, Time";
		Cursor rs = TechAnywhereDroid.getDatabase(this).rawQuery(sql, params);
		// capture data fields
		List<String[]> items = new LinkedList<String[]>();
		// Every per-note array is sized by the row count and indexed by cursor position, which is
		// also the list position used by the click handlers.
		final String[] rns = new String[rs.getCount()];
		final boolean[] privateNote = new boolean[rs.getCount()];
		final boolean[] techNote = new boolean[rs.getCount()];
		final boolean[] disabled = new boolean[rs.getCount()];
		final boolean[] values = new boolean[rs.getCount()];
		if (rs.moveToFirst()) {
			while (!rs.isAfterLast()) {
				String[] item = new String[2];
				item[0] = rs.getString(0);
				item[1] = rs.getString(1) + " " + TechAnywhereDroid.convertTime(rs.getString(2)); 
				rns[rs.getPosition()] = rs.getString(3);

				// capture data for the record to be used when note is clicked
				boolean aux = rs.getString(4).equals("y") && rs.getString(5).toLowerCase().equals("y");
				aux = aux || rs.getString(6).trim().toLowerCase().equals("private");
				privateNote[rs.getPosition()] = aux;

				aux = rs.getString(5).toLowerCase().equals("y");
				techNote[rs.getPosition()] = aux;
				// Transmitted notes are shown disabled and pre-checked in selection mode. All
				// other notes stay unchecked and enabled.
				if (rs.getString(4).equals("y")) {
					disabled[rs.getPosition()] = true;
					values[rs.getPosition()] = true;
				}
				items.add(item);
				rs.moveToNext();
			}
		}
		rs.close();

		// create table headers
		String[] titles = new String[2];
		titles[0] = getString(R.string.Title);
		titles[1] = getString(R.string.DateAndTime);
		final int[] nextList = new int[2];
		CBTableAdapter adapter = null;

		if (normalScreen) { 
			ListTableAdapter listTableAdapter = new ListTableAdapter(this, titles, items, nextList);
			setListAdapter(listTableAdapter);
			setContentView(R.layout.listview_add_submit);
			final Button btnAdd = (Button)findViewById(R.id.btnAdd);
			btnAdd.setOnClickListener(new View.OnClickListener() {   
				@Override
				public void onClick(View v) {
					Bundle localBundle = new Bundle();
					// An rn of "-1" makes NotesEdit treat this as a new note, created as a
					// non-private tech note.
					localBundle.putString("rn", "-1");
					localBundle.putString("workOrderId", workOrderId);
					localBundle.putString("wo_date", workOrderDateScheduled);
					localBundle.putString("wo_time", workOrderTimeScheduled);
					localBundle.putString("siteName", siteName);
					localBundle.putBoolean("private", false);
					localBundle.putBoolean("techNote", true);
					Intent i = new Intent(noteActivity, NotesEdit.class);
					i.putExtras(localBundle);
					startActivityForResult(i, 1);
				}
			});
			final Button btnCam = (Button)findViewById(R.id.btnSubmit);
			btnCam.setOnClickListener(new View.OnClickListener() {   
				@Override
				public void onClick(View v) {
					// Selection mode opens only if at least one note is untransmitted, that is,
					// some entry in disabled is false. An empty or fully transmitted list shows
					// the "no new notes" message instead.
					if ( arrayContainsValue(disabled, false) ) {
						getData(false);
					} else {
						new AlertDialog.Builder(noteActivity)
						.setIconAttribute(android.R.attr.alertDialogIcon)
						.setTitle(R.string.Info)
						.setMessage(R.string.NoNewNotes)
						.setNeutralButton(R.string.OK, null)
						.setCancelable(false)
						.show();
					}
				}
			});
		} else {
			adapter = new CBTableAdapter(this, titles, items, nextList, disabled, values, "", null);
			cbAdapter = adapter;
			setListAdapter(adapter);
			setContentView(R.layout.listview_remove);
			final Button btnSubmit = (Button)findViewById(R.id.btnDelete);
			btnSubmit.setText(R.string.Submit);
			btnSubmit.setOnClickListener(new View.OnClickListener() {   
				@Override
				public void onClick(View v) {
					// make sure the user select at least one note from the list
					boolean success = false;
					// Only notes that are checked and enabled count. The pre-checked transmitted
					// rows do not satisfy this check.
					for ( int i=0; i<cbAdapter.checkedValues.length; i++ ) {
						if ( cbAdapter.checkedValues[i] && !cbAdapter.disabled[i] ) {
							success = true;
							break;
						}
					}
					if ( !success ) {
						new AlertDialog.Builder(noteActivity)
						.setIconAttribute(android.R.attr.alertDialogIcon)
						.setTitle(R.string.Error)
						.setMessage(R.string.SelectAtLeastOneNoteToSubmit)
						.setNeutralButton(R.string.OK, null)
						.setCancelable(false)
						.show();
					} else {
						new AlertDialog.Builder(noteActivity)
						.setIconAttribute(android.R.attr.alertDialogIcon)
						.setTitle(R.string.PleaseConfirm)
						.setMessage(R.string.SubmitNotesQuestion)
						.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// The full rns array is passed; sendNotes itself picks the
								// checked, enabled entries.
								sendNotes(rns);  
							}
						})
						.setNegativeButton(R.string.NO, null)
						.setCancelable(false)
						.show();
					}
				}
			});
			final Button btnCancel = (Button)findViewById(R.id.btnCancel);
			btnCancel.setOnClickListener(new View.OnClickListener() {   
				@Override
				public void onClick(View v) {
					getData(true);
				}
			});
			final CheckBox masterCB = (CheckBox)findViewById(R.id.masterCB);
			masterCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Checking the master box checks every enabled row; unchecking it clears them.
					// The label switches to match.
					if ( isChecked ) {
						deselectCheckBoxes();
						masterCB.setText(R.string.SpaceDeselectAll);
					} else {
						selectCheckBoxes();
						masterCB.setText(R.string.SpaceSelectAll);
					}
				}
			});
		}

		ListView lv = getListView();
		int color = TechAnywhereDroid.getTopBarColor(this);
		int[] colors = {color, color, color};
		// The divider is a solid 1-pixel line in the top bar color.
		lv.setDivider(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors));
		lv.setDividerHeight(1);
		lv.setTextFilterEnabled(true);
		lv.setScrollingCacheEnabled(false);

		// Works in both modes: tapping a row opens NotesEdit with that note's RN and flags.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Bundle localBundle = new Bundle();
				localBundle.putString("rn", rns[position]);
				localBundle.putString("workOrderId", workOrderId);
				localBundle.putString("wo_date", workOrderDateScheduled);
				localBundle.putString("wo_time", workOrderTimeScheduled);
				localBundle.putString("siteName", siteName);
				localBundle.putBoolean("private", privateNote[position]);
				localBundle.putBoolean("techNote", techNote[position]);
				Intent i = new Intent(noteActivity, NotesEdit.class);
				i.putExtras(localBundle);
				startActivityForResult(i, 1);
			}
		});

		// delete note
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				
				// The transmitted flag is read fresh from the database instead of from the
				// disabled array built at load time.
				String query = "SELECT Transmitted FROM wo_note_list WHERE RN = ?";
				String[] params = {rns[position]};
				final Cursor cursor = TechAnywhereDroid.getDatabase(Notes.this).rawQuery(query, params);
				boolean alreadyTransmitted = false;
				if(cursor.moveToFirst()){
					String transmitted = cursor.getString(0);
					if(transmitted.equals("y")){
						alreadyTransmitted = true;
					}
				}
				cursor.close();
				// Only tech-created notes that have not been transmitted may be deleted.
				if ( !techNote[position] || alreadyTransmitted ) {
					new AlertDialog.Builder(noteActivity)
					.setIconAttribute(android.R.attr.alertDialogIcon)
					.setTitle(R.string.Error)
					.setMessage(R.string.SelectedNoteCannotBeDeleted)
					.setNeutralButton(R.string.OK, null)
					.setCancelable(false)
					.show();
				} else {
					new AlertDialog.Builder(noteActivity)
					.setIconAttribute(android.R.attr.alertDialogIcon)
					.setTitle(R.string.Warning)
					.setMessage(R.string.DeleteNoteQuestion)
					.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// delete the note from the wo_note_list table
							String delete = "DELETE FROM wo_note_list WHERE RN = ?";
							String[] params = {rns[position]};
							// The list is reloaded here so the deleted note leaves whichever view
							// is showing.
							TechAnywhereDroid.getDatabase(Notes.this).execSQL(delete, params);
							// Reloads whichever mode is showing, so a delete in selection mode
							// stays in selection mode.
							getData(regularScreen);
						}
					})
					.setNegativeButton(R.string.NO, null)
					.setCancelable(false)
					.show();
				}
				// Returning true consumes the long press, so the row's tap handler does not also
				// fire.
				return true;
			}
		});

	}

	/**
	 * Shows a progress dialog and does the work on a new thread. Any UI change is posted back with
	 * runOnUiThread. The checked, enabled RNs are gathered into one id list for the single
	 * business table wo_note_list, built into a message, and sent through processMessagesTables.
	 * After a successful send, the normal list is reloaded.
	 */
	private void sendNotes(final String[] rns) {
		final ProgressDialog progressDialog = ProgressDialog.show(noteActivity, getString(R.string.PleaseWait), getString(R.string.BuildingmessageDotDotDot));
		new Thread() {
			@Override
			public void run() {
				try {
					processing = true;
					// for each note checked, mark business table to send data
					boolean[] values = cbAdapter.checkedValues;
					boolean[] disabled = cbAdapter.disabled;
					String[] business_tables = {"wo_note_list"};
					ArrayList<ArrayList<String>> idsToSend = new ArrayList<ArrayList<String>>();
					ArrayList<String> ids = new ArrayList<String>();
					for ( int i=0; i<values.length; i++ ) {
						if ( values[i] && !disabled[i] ) {
							ids.add(rns[i]);
						}
					}
					idsToSend.add(ids);
					MessageBuilder messageBuilder = new MessageBuilder();
					dbxchangeRequests exchanger = new dbxchangeRequests(Notes.this);
					messageBuilder.build(1, 
							noteActivity,
							business_tables, idsToSend);
					// Send the data
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressDialog.setMessage(getString(R.string.SendingmessageDotDotDot));
						}
					});
					exchanger.processMessagesTables(null);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							getData(true);
						}
					});
					processing = false;
				} catch(Exception e) {
					// After a failure, processing stays true until the user answers the dialog:
					// Yes starts a new send, and No reloads the list and clears the flag.
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							new AlertDialog.Builder(noteActivity)
									.setIconAttribute(android.R.attr.alertDialogIcon)
									.setTitle(R.string.Error)
									.setMessage(R.string.ErrorSendingNotesWithRetryQuestion)
									.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int id) {
											sendNotes(rns);  
										}
									})
									.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int id) {
											getData(true);
											processing = false;
										}
									})
									.setCancelable(false)
									.show();
						}
					});
				} finally {
					// The progress dialog is cancelled whether the send succeeded or failed.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressDialog.cancel();
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Sets every enabled row to checked. Disabled rows keep their pre-checked state. Setting the
	 * adapter again redraws the list.
	 */
	private void deselectCheckBoxes() {
		for ( int i=0; i<cbAdapter.checkedValues.length; i++ ) {
			if ( !cbAdapter.disabled[i] ) {
				cbAdapter.checkedValues[i] = true;
			}
		}
		setListAdapter(cbAdapter);
	}

	/**
	 * Clears every enabled row's check and leaves disabled rows as they are.
	 */
	private void selectCheckBoxes() {	
		for ( int i=0; i<cbAdapter.checkedValues.length; i++ ) {
			if ( !cbAdapter.disabled[i] ) {
				cbAdapter.checkedValues[i] = false;
			}
		}
		setListAdapter(cbAdapter);
	}
	
	/**
	 * Linear scan that returns false for an empty array.
	 */
	private boolean arrayContainsValue(boolean[] array, boolean value) {
		for (int i = 0; i < array.length; i++) {
			if (array[i] == value) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void onBackPressed() {
		// In selection mode, Back rebuilds the normal list instead of leaving the screen.
		if (regularScreen) {
			finish();
		} else {
			getData(true);
		}
	}

}
