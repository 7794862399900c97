/*
 * Shows one work-order note, picked by the rn extra, in one of three layouts: read-only for
 * private notes, editable summary and note for technician notes, or fixed summary with an editable
 * note otherwise. onCreate loads Summary and Note from wo_note_list and records their starting
 * text. saveNotes inserts a new row when rn is "-1", otherwise updates the row, then emails the
 * note if configNoteEmailTo is set. One click listener serves both buttons, and onBackPressed
 * compares the current text with the recorded originals to decide whether to ask before leaving.
 */
package com.lorrilia.techanywhere;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrilia.helpers.CustomBarParams;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;

public class NotesEdit extends BaseActivity {
	/**
	 * Row key of the note being shown; the value "-1" means a new, unsaved note and changes the
	 * button text, the delete button, the save path and the back prompt.
	 */
	private String rn;
	private String workOrderId;
	private String workOrderDateScheduled, workOrderTimeScheduled;
	private EditText summary, note;
	/**
	 * 0 = private read-only layout, 1 = technician note with editable summary, 2 = note with fixed
	 * summary; onBackPressed uses it to decide what counts as a change.
	 */
	private int screenStyle;
	/**
	 * Set on the first save attempt so repeated taps on Add/Save cannot insert or update twice; it
	 * is cleared again only when a blank note is rejected.
	 */
	private boolean hasClicked = false;
	private String originalSummary = "";
	private String originalNote = "";
	private boolean techNote;
	/**
	 * Held because inside the anonymous listeners below, this refers to the listener, not the
	 * activity.
	 */
	private BaseActivity notesEditActivity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		notesEditActivity = this;
		Bundle extras = getIntent().getExtras(); 
		rn = extras.getString("rn");
		workOrderId = extras.getString("workOrderId");
		workOrderDateScheduled = extras.getString("wo_date");
		workOrderTimeScheduled = extras.getString("wo_time");
		String siteName = extras.getString("siteName");
		boolean isPrivate = extras.getBoolean("private");
		techNote = extras.getBoolean("techNote");
		
		String[] args = { rn };
		
		// At most one row is expected; every branch reads only the first row (Summary at index 0,
		// Note at index 1).
		Cursor mCursor = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT Summary, Note, TechCreated FROM wo_note_list WHERE RN = ?", args);
		if (isPrivate) {
			screenStyle = 0;
			setContentView(R.layout.notes_transmitted);
			// A local TextView, so the summary and note members stay null in the private layout,
			// and the null checks further down skip them.
			TextView summary = (TextView) findViewById(R.id.summaryField);
			TextView note = (TextView) findViewById(R.id.noteField);
			//long press on the "Note" TextView copies its text to the clipboard
			note.setOnLongClickListener(longClickListener);
			
			if(mCursor.moveToFirst()) {
				summary.setText(mCursor.getString(0));
				String noteReplace = mCursor.getString(1);
				// Each CR and each LF becomes its own <br>, so a "\r\n" line break shows as two
				// breaks once Html.fromHtml renders the text.
				noteReplace = noteReplace.replace("\r", "<br>").replace("\n", "<br>");
				note.setText(Html.fromHtml(noteReplace));
				// Makes links in the rendered HTML clickable in place.
				note.setMovementMethod(LinkMovementMethod.getInstance());
			}
		}
		else {
			if (techNote) {
				screenStyle = 1;
				setContentView(R.layout.notes);
				summary = (EditText)findViewById(R.id.summaryField);
				if(mCursor.moveToFirst()) {
					summary.setText(mCursor.getString(0));
				}
			}
			else {
				screenStyle = 2;
				setContentView(R.layout.notes_sampro);
				// Here the summary is read into a local view, so the summary member is not set in
				// this layout and saveNotes reads this field again through findViewById.
				TextView editSummary = (TextView)findViewById(R.id.summaryField);
				if(mCursor.moveToFirst()) {
					editSummary.setText(mCursor.getString(0));
				}
			}
		}
		Button b = (Button)findViewById(R.id.btnAdd);
		b.setOnClickListener(notesListener);
		Button btnDelete = (Button)findViewById(R.id.btnDelete);

		if(!isPrivate) {
			note = (EditText)findViewById(R.id.noteField);

			//A new note was requested
			if(rn.equals("-1")) {
				// A new note starts with the text of FromSpace followed by the technician id and a
				// colon in its summary.
				summary.setText(getString(R.string.FromSpace) + TechAnywhereDroid.TechnicianId + ":");
			}
			else {
				b.setText(R.string.Save);
				if(mCursor.moveToFirst()) {
					note.setText(mCursor.getString(1));
				}
			}

			//Give initial focus to the summary label rather than the note field
			TextView summaryTV = (TextView)findViewById(R.id.summaryTV);
			// Moving focus to the label keeps the note field from taking initial focus and opening
			// the keyboard straight away.
			summaryTV.setFocusableInTouchMode(true);
			summaryTV.requestFocus();
		}

		// Private notes are read-only, so both buttons are hidden; in the non-private,
		// non-technician layout the delete button gets no listener.
		if(isPrivate) {
			b.setVisibility(View.GONE);
			btnDelete.setVisibility(View.GONE);
		}
		else {
			if (techNote) {
				if(rn.equals("-1")) {
					btnDelete.setVisibility(View.GONE);
				}
				else {
					btnDelete.setOnClickListener(notesListener);
				}
			}
		}

		mCursor.close();
		
		//store originals to check if need to prompt user about exiting without saving
		if (summary != null) {
			originalSummary = summary.getText().toString();
		}
		if (note != null) {
			originalNote = note.getText().toString();
		}
		
		setTitle(getString(R.string.notesEditTitle, workOrderId, siteName));
		
		TechAnywhereDroid.setupCustomActionBarForActivity(this, workOrderId, new CustomBarParams(false, null));
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		// The technician id and configs are static fields on TechAnywhereDroid; saving them here
		// lets them come back in onRestoreInstanceState if the process was recreated.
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
		getMenuInflater().inflate(R.menu.homemenu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
				
		switch(item.getItemId())
		{
		case R.id.aedhome:
			//Return to the home screen
			setResult(TechAnywhereDroid.homeResult);
			finish();
			return true;
		}
		
		//Handle other menu items here
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Reads the summary and note, rejects a note where both are blank after trimming, writes it to
	 * wo_note_list, optionally emails it and finishes the activity.
	 */
	private void saveNotes() {
		String sumString;
		if (techNote) {
			sumString = summary.getText().toString();
		}
		else {
			TextView summary = (TextView)findViewById(R.id.summaryField);
			sumString = summary.getText().toString();
		}
		String noteString = note.getText().toString();

		if(!hasClicked) {
			hasClicked = true;

			//Check if user is trying to save blank note
			if(sumString.trim().equals("") && noteString.trim().equals("")) {
                new AlertDialog.Builder(notesEditActivity)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                         .setTitle(R.string.Error)
                         .setMessage(R.string.PleaseEnterSummaryOfNote)
                         .setNeutralButton(R.string.OK, null)
                         .setCancelable(false)
                         .show();
                hasClicked = false;
				return;
			}

			
			//If a new note was requested
			if(rn.equals("-1")) {
			   //Need date and time in yyyy-MM-dd & HH:mm:ss format, respectively
               Calendar calendar = Calendar.getInstance();
               SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
               String dateString = simpleDateFormat.format(calendar.getTime());
               simpleDateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
               String timeString = simpleDateFormat.format(calendar.getTime());
               //Create rn to store
               simpleDateFormat = new SimpleDateFormat("yyMMddHHmmssSSS", Locale.getDefault());
               // A 15-character timestamp (2+2+2+2+2+2+3 digits) down to milliseconds, used as the
               // key of the new row.
               String newRn = simpleDateFormat.format(calendar.getTime());
               
               // If the static id was lost, it is reloaded from the tech_id entry in
               // persistent_dictionary before it is written into the row and the email subject.
               if(TechAnywhereDroid.TechnicianId == null) {
                  Cursor noteCursor = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT value FROM persistent_dictionary WHERE key = ?", new String []{ "tech_id" });
                  if(noteCursor.moveToFirst()) TechAnywhereDroid.TechnicianId = noteCursor.getString(0);
                  noteCursor.close();
               }
               //Insert the new note for the work order
			   String[] args = {sumString, noteString, workOrderId, TechAnywhereDroid.TechnicianId, dateString, timeString, "n", "Public", "y", newRn};
			   // The ten values fill the row's columns in table order, so the array must match the
			   // column order of wo_note_list.
			   TechAnywhereDroid.getDatabase(this).execSQL("INSERT INTO wo_note_list VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", args);
			}
			else {
				String[] args = {sumString, noteString, rn};
				// Transmitted is reset to 'n' so the edited note is treated as not yet sent.
				TechAnywhereDroid.getDatabase(this).execSQL("UPDATE wo_note_list SET Summary = ?, Note = ?, Transmitted = 'n' WHERE RN = ?", args);
			}

			// Try email.
			String emails = "";
			try {
				// If the key is missing, getString throws, emails stays empty, and no email is
				// sent.
				emails = TechAnywhereDroid.configs.getString("configNoteEmailTo");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (!emails.equals("")) {
				// "empty" is the marker for "no subject configured": it stays when the key is
				// missing, and a configured value of exactly "empty" is also replaced by the
				// default.
				String emailSubject = "empty";
				try {
					emailSubject = TechAnywhereDroid.configs.getString("configNoteEmailSubject");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (emailSubject.equals("empty")) {
					// Build default subject.
					if(rn.equals("-1")) {
						emailSubject = "New Note From Technician " + TechAnywhereDroid.TechnicianId + " for Work Order Id " + workOrderId;
					}
					else {
						emailSubject = "Updated Note From Technician " + TechAnywhereDroid.TechnicianId + " for Work Order Id " + workOrderId;
					}
				}
				// The work order id, scheduled date and scheduled time are passed in this order
				// for replacing tokens in the subject.
				emailSubject = TechAnywhereDroid.replaceEmailSubjectTokens(this, emailSubject, new String[] { workOrderId, workOrderDateScheduled, workOrderTimeScheduled });

				// Pass the summary newline note as the body.
				String body = sumString + '\n' + noteString;
				
				// Send email.
				SignatureCapture.email(emails, "", emailSubject, body, new String[0], notesEditActivity);
			}
			
			// Reached only when the save went through; the activity closes even if no email was
			// sent.
			finish();
		}
	}

	private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
		@Override
		@SuppressWarnings("deprecation")
		public boolean onLongClick(final View v) {
			TextView valueView = (TextView) v;
			// Below Honeycomb only the older android.text ClipboardManager exists; newer versions
			// take a ClipData with a label.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
				ClipboardManager clipboard =
						(ClipboardManager)
						getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(valueView.getText());
			}
			else{
				android.content.ClipboardManager clipboard =
						(android.content.ClipboardManager)
						getSystemService(Context.CLIPBOARD_SERVICE); 
				ClipData clip =
						ClipData.newPlainText(
								"TechAnywhere Text",
								valueView.getText());
				clipboard.setPrimaryClip(clip);
			}
			Toast.makeText(notesEditActivity, R.string.TextSuccessfullyCopied, Toast.LENGTH_SHORT).show();
			// Returning true consumes the long press so no normal click follows.
			return true;
		}
	};
	
    private final View.OnClickListener notesListener = new View.OnClickListener() {
       public void onClick(View v) {
          
           switch (v.getId()) {
              case R.id.btnAdd:
				  // Add and Save are the same button; saveNotes chooses insert or update from rn.
				  saveNotes();
            	  break;
              case R.id.btnDelete:
            	  new AlertDialog.Builder(notesEditActivity)
                          .setIconAttribute(android.R.attr.alertDialogIcon)
                          .setTitle(R.string.Warning)
                          .setMessage(R.string.DeleteNoteQuestion)
                          .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int whichButton) {
                              String[] args = {rn};
                        	  // The row is deleted only after the YES confirmation; NO just
                        	  // dismisses the dialog.
                        	  TechAnywhereDroid.getDatabase(notesEditActivity).execSQL("DELETE FROM wo_note_list WHERE RN = ?", args);
                        	  finish();
                          } })
                          .setNegativeButton(R.string.NO, null)
                          .setCancelable(false)
                          .show();
            	  break;
           }
        }
     };
     
     @Override
     public void onBackPressed() {
     	String summaryString = "";
     	String noteString = "";
     	if (summary != null) {
     		summaryString = summary.getText().toString();
     	}
     	if (note != null) {
     		noteString = note.getText().toString();
     	}
     	
     	// New notes (rn "-1") always prompt, since nothing has been stored yet.
     	boolean prompt = true;
     	
     	//check if anything has been modified first
     	if (!rn.equals("-1")) {
         	if (screenStyle == 0) {
         		// The private layout cannot be edited, so leaving never needs a prompt.
         		prompt = false;
         	}
         	else if (screenStyle == 1) {
         		if (noteString.equals(originalNote) && summaryString.equals(originalSummary)) {
         			prompt = false;
         		}
         	}
         	else if (screenStyle == 2) {
         		// Only the note is compared here because the summary member is null in this
         		// layout.
         		if (noteString.equals(originalNote)) {
         			prompt = false;
         		}
         	}
     	}
     	
     	if (prompt) {
	     	new AlertDialog.Builder(notesEditActivity)
			.setIconAttribute(android.R.attr.alertDialogIcon)
			.setTitle(R.string.Warning)
			.setMessage(R.string.LeaveScreenWithoutSavingQuestion)
			.setPositiveButton(R.string.YesDiscard, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					finish();
				}
			})
			.setNegativeButton(R.string.YesButSave, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Saving from the dialog can still be rejected for a blank note, in which case
					// the activity stays open.
					saveNotes();
				}
			})
			.setNeutralButton(R.string.NoStayOnScreen, null)
			.show();
     	}
     	else {
     		finish();
     	}
     }
}
