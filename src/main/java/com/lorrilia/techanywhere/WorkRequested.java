package com.lorrilia.techanywhere;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Locale;

public class WorkRequested extends BaseActivity {

		private String rn;
		private ArrayAdapter<String> adapterForSpinner;
		private final ArrayList<String> ids = new ArrayList<String>();
		/**
		 * Shared by the Enter expansion and the save button. Every path that sets it resets it,
		 * except a successful save, which finishes the screen.
		 */
		private boolean hasClicked = false;
		private String originalText = "";

		public void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);

				Bundle extras = this.getIntent().getExtras();
				rn = extras.getString("rn");
				
				//now, set up screen
				setContentView(R.layout.work_requested);
	
				String[] wrResultsQueryArgs = {rn};	
	
				Cursor wrResults = TechAnywhereDroid.getDatabase(this).rawQuery(
								"SELECT WorkRequested " +
								"FROM wo_new_call " +
								"WHERE RN = ?"
						,
						wrResultsQueryArgs);

				final EditText wr = (EditText)findViewById(R.id.workRequested);
				wr.addTextChangedListener(new TextWatcher() {
						public void afterTextChanged(Editable s) {
							//only check the text before the cursor

							String allText = wr.getText().toString();
							int index = wr.getSelectionStart();
							String text = allText.substring(0, index);

							//only allow to run if text ends in enter key and if it hasn't been already run
							if (!hasClicked && (text.endsWith("\n") || text.endsWith("\r"))) {
								// The Enter character is removed so it is not part of the
								// looked-up word, and it does not survive an expansion.
								text = text.substring(0, text.length() - 1);

								//remember that we just ran this, to keep from running multiple times
								hasClicked = true;
								
								String afterCursor = allText.substring(index);

								//now, split into words.  The last word may be a common phrase id.
								String[] wordsInText = text.split(" ", -1);

								//if less than once word, probably no short code possible
								if (wordsInText.length < 1) {
										//reset hasClicked, then do nothing
										hasClicked = false;
										return;
								}

								String last_word = wordsInText[wordsInText.length-1];
								
								//if last word was on new line, then treat that as last word, instead.
								String[] lines = last_word.split("\n", -1);
								
								if (lines.length < 1) {
									//rest hasClicked, then do nothing
									hasClicked = false;
									return;
								}
								last_word = lines[lines.length-1];

								//get part before last word
								String before_word = text.substring(0, text.length() - last_word.length());

								//now, look up common phrase
								String[] commonPhraseQueryArgs = {"TA.WR", last_word.toLowerCase(Locale.getDefault())};	

								Cursor result = TechAnywhereDroid.getDatabase(WorkRequested.this).rawQuery(
												"SELECT Text " +
												"FROM static_common_phrase_list " +
												"WHERE (Sections = '' OR Sections = ?) AND lower(Id) = ?"
										,
										commonPhraseQueryArgs);

								//concat before word, text we retrieved, cursor selection (before and after)
								String newText;

								//if no match, then do nothing
								if (result.moveToFirst()) {
										if (last_word.length() != result.getString(0).length()) { //skip when the phrase is as long as the typed word
												String actualWord = result.getString(0).replaceAll("\\r", "\n");
												newText = before_word + actualWord + afterCursor;

												// setText fires this watcher again. hasClicked is
												// still true at this point, so that nested call does
												// nothing.
												wr.setText(newText);
														
												// The Enter character was dropped from the text,
												// hence the extra -1. If "ab" then Enter leaves the
												// cursor at 3 and the phrase is 7 characters long,
												// the cursor goes to 3 + 7 - 2 - 1 = 7, just after
												// the phrase.
												Selection.setSelection(wr.getText(), Math.min(index + actualWord.length() - last_word.length() - 1, wr.length()));
												
												//reset hasClicked now
												hasClicked = false;
												
												//close cursor
												result.close();
										} else {
												//reset hasClicked, then do nothing (don't want to press enter over and over)
												hasClicked = false;
												result.close();
												return;
										}
								} else {
										//reset hasClicked, then do nothing
										hasClicked = false;
										result.close();
										return;
								}
							}
						}

						public void beforeTextChanged(CharSequence s, int start, int count, int after) {

						}

						public void onTextChanged(CharSequence s, int start, int before, int count) {

						}

				});

				// Length filters also apply to setText, so loaded text and expanded phrases are
				// cut at 1200 characters as well.
				wr.setFilters(new InputFilter[] {new InputFilter.LengthFilter(1200)});

				//if data, set it
				if (wrResults.moveToFirst()) {
						wr.setText(wrResults.getString(0));
						wr.setSelection(wr.getText().length());
						//set up save text value
						originalText = wrResults.getString(0);
				} else { //new row
					//need tech_id for new records.  
					//May be only retrievable from permanent storage
					if (TechAnywhereDroid.TechnicianId == null) {
						//get it
						Cursor results = TechAnywhereDroid.getDatabase(this).rawQuery(
								"SELECT value FROM persistent_dictionary WHERE key = ?",
								new String[]{"tech_id"}
						);

						//if record, populate
						if (results.moveToFirst()) {
							TechAnywhereDroid.TechnicianId = results.getString(0);
						}

						//close results
						results.close();
					}

					// A row is inserted as soon as the screen opens for a new RN, so the UPDATE on
					// save always has a row to change. The row stays even if the user leaves
					// without saving. The technician id read above stays null if no stored value
					// exists.
					String[] wrInsertQueryData = {rn, TechAnywhereDroid.TechnicianId};

					TechAnywhereDroid.getDatabase(this).execSQL(
									"INSERT INTO wo_new_call VALUES " +
													"(?, '', '', '', '', '', 'Select Date Scheduled', 'Select Time Scheduled', 'Search Equipment', ?, '')"
							,
							wrInsertQueryData);
				}

				//close wrResults
				wrResults.close();

				getSpinnerData();

				Button save_button = (Button)findViewById(R.id.btnWorkRequestedSave);
				save_button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Repeat taps are ignored until the save finishes or its error dialog is
						// dismissed.
						if (!hasClicked) {
							hasClicked = true;
							if (saveWorkRequested()) {
								finish();
							}
						}
					}
				});
				
				//set title
				this.setTitle(R.string.workRequestedTitle);
		}

		private boolean saveWorkRequested() {
			//retrieve work requested text
			String workRequestedText = ((EditText) findViewById(R.id.workRequested)).getText().toString();
			// Text containing a pipe is refused. The OK button resets hasClicked so that saving
			// works again.
			if (workRequestedText.contains("|")) {
				new AlertDialog.Builder(this)
						.setIconAttribute(android.R.attr.alertDialogIcon)
						.setTitle(R.string.Error)
						.setMessage(R.string.WorkRequestedContainsInvalidCharacter)
						.setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								//re-allow edits
								hasClicked = false;
							}
						})
						.setCancelable(false).show();

				return false;
			}

			String[] wrUpdateQueryArgs = {workRequestedText, rn};

			TechAnywhereDroid.getDatabase(this).execSQL(
							"UPDATE wo_new_call SET WorkRequested = ? WHERE RN = ?"
					,
					wrUpdateQueryArgs
			);

			return true;
		}

		private void getSpinnerData() {
				Cursor phrases = TechAnywhereDroid.getDatabase(this).rawQuery(
								"SELECT Id, Description FROM static_common_phrase_list WHERE Sections = '' OR Sections LIKE ? ORDER BY lower(Id)",
						new String[]{"%TA.WR%"});

				adapterForSpinner = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
				adapterForSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

				final Spinner s = (Spinner)findViewById(R.id.commonPhraseSpinner);
				s.setAdapter(adapterForSpinner);

				//add intial value to spinner
				adapterForSpinner.add("");

				if (phrases.moveToFirst()) {
						while (!phrases.isAfterLast()) {
								// ids follows the spinner order after the blank first entry, so
								// spinner position p maps to ids.get(p - 1).
								ids.add(phrases.getString(0).toLowerCase(Locale.getDefault()));
								adapterForSpinner.add("[" + phrases.getString(0) + "] - " + phrases.getString(1));
								phrases.moveToNext();
						}
				}

				//close
				phrases.close();

				s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
								// Position 0 is the blank entry. It is also selected on first
								// layout and by the reset after each insert, so those calls do
								// nothing, and the same phrase can be picked again.
								if (position != 0) {
										// Carriage returns in stored phrases become newlines, the
										// same as in the Enter expansion.
										String text = getTextForSpinnerValue(ids.get(position - 1)).replaceAll("\\r", "\n");

										//add text to text area (newline after)
										EditText wr = (EditText)findViewById(R.id.workRequested);

										String currentText = wr.getText().toString();
										int currentCursorPosition = wr.getSelectionStart();

										if (currentText.equals("")) {
												wr.setText(text + "\n");
										} else {
												// Text between the selection start and end is
												// replaced by the phrase.
												wr.setText(currentText.substring(0, currentCursorPosition) + text + 
																"\n" +
																currentText.substring(wr.getSelectionEnd(), currentText.length()));
										}	
										
										//reset value to initial
										s.setSelection(0);

										//move cursor to directly after text put in there
										wr.setSelection(Math.min(currentCursorPosition + text.length() + 1, wr.length())); //+1 for newline
								}
						}

						public void onNothingSelected(AdapterView<?> parent) { }
				});
		}

		private String getTextForSpinnerValue(String id) {
			String[] cpListQueryData = {"%TA.WR%", id};
			Cursor description = TechAnywhereDroid.getDatabase(this).rawQuery(
							"SELECT Text FROM static_common_phrase_list WHERE (Sections = '' OR Sections LIKE ?) AND lower(Id) = ?",
					cpListQueryData);

				String text = "";

				if (description.moveToFirst()) {
						text = description.getString(0);
				}

				//close
				description.close();

				return text;
		}

		@Override
		public void onBackPressed() {
			// For a new record originalText is empty, so leaving without typing skips the prompt.
			EditText wr = (EditText)findViewById(R.id.workRequested);
			//prompt to save current record if it has changed
			if (!wr.getText().toString().equals(originalText)) { //yup, changed
				new AlertDialog.Builder(this)
				.setIconAttribute(android.R.attr.alertDialogIcon)
				.setTitle(R.string.Warning)
				.setMessage(R.string.SaveChangesQuestion)
				.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// If the save is refused, the screen stays open so the text can be
						// corrected.
						if (saveWorkRequested()) {
							finish();
						}
					}
				})
				.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						WorkRequested.this.finish();
					}
				})
				.setCancelable(false).show();
			} else {
				this.finish();
			}		   
		}
		
		public void onSaveInstanceState(Bundle savedInstanceState) {
			super.onSaveInstanceState(savedInstanceState);   
			savedInstanceState.putString("TechId", TechAnywhereDroid.TechnicianId);	
			savedInstanceState.putString("configs", TechAnywhereDroid.configs.toString());	
		}
		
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
}
