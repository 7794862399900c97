/*
 * Edits the free-text recommendation for one equipment item on one work order, kept in the local
 * SQLite table wo_recommendation_list. onCreate reads the ids from the intent, fills the
 * common-phrase spinner, loads any stored text, appends today's date as a new heading, and then
 * sets up the 1000-character limit and shortcut expansion. Common phrases come from
 * static_common_phrase_list, either picked in the spinner or typed as an id followed by Enter. The
 * hasClicked flag is shared by the save paths and the text watcher to prevent re-entry. Saving
 * strips the trailing date heading, then inserts, updates or deletes the row by RN.
 */
package com.lorrilia.techanywhere;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorrilia.helpers.CustomBarParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class Recommendations extends BaseActivity implements View.OnClickListener {
	private String currentWOId;
	private String equipmentId;
	/**
	 * Re-entry guard used by the save button, the back-press dialog and the text watcher. It is
	 * set before work starts and reset whenever that work stops without closing the screen.
	 */
	private Boolean hasClicked = false;
	/**
	 * Text as loaded from the database, compared with the trimmed current text to decide whether
	 * anything changed.
	 */
	private String originalRecommendations = "";
	/**
	 * "0" means no stored row exists, so saving inserts; otherwise it holds the RN of the loaded
	 * row for update or delete.
	 */
	private String currentRecommendationRN = "0";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recommendations);

		Bundle bundle = getIntent().getExtras();
		currentWOId = bundle.getString("wo_id");
		equipmentId = bundle.getString("equip_id");
		setTitle(getString(R.string.recommendationsTitle, equipmentId));

		TechAnywhereDroid.setupCustomActionBarForActivity(this, currentWOId,
				new CustomBarParams(false, null));

		getSpinnerData();
		getData();

		findViewById(R.id.btnRecommendationsSave).setOnClickListener(this);
		// Called after getData so the text watcher is not attached while getData sets the starting
		// text.
		setupScreen();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("TechId", TechAnywhereDroid.TechnicianId);
		// Saves the shared technician id and configs; onRestoreInstanceState below puts them back.
		outState.putString("configs", TechAnywhereDroid.configs.toString());
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		TechAnywhereDroid.TechnicianId = savedInstanceState.getString("TechId");
		TechAnywhereDroid.restoreConfigsFromString(savedInstanceState
				.getString("configs"));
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
			setResult(TechAnywhereDroid.homeResult);
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void getSpinnerData() {

		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_spinner_item);

		final List<String> ids = new ArrayList<String>();

		// Get Data from Database
		SQLiteDatabase db = TechAnywhereDroid.getDatabase(this);
		// Lists phrases whose Sections is empty or contains "TA.Rec", ordered by Id without regard
		// to case.
		Cursor cur = db
				.rawQuery(
						"SELECT Id, Description FROM static_common_phrase_list WHERE Sections = '' OR Sections LIKE ? ORDER BY lower(Id)",
						new String[] { "%TA.Rec%" });

		spinnerArrayAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		final Spinner spinner = (Spinner) findViewById(R.id.commonPhraseSpinner);
		spinner.setAdapter(spinnerArrayAdapter);
		// A blank entry at position 0 lets the spinner show nothing. It shifts every phrase by
		// one, so spinner position p maps to ids.get(p - 1).
		spinnerArrayAdapter.add("");

		if (cur.moveToFirst()) {
			while (cur.isAfterLast() == false) {
				// Ids are lowercased so they match lower(Id) in getTextForSpinnerValue.
				ids.add(cur.getString(0).toLowerCase(Locale.getDefault()));
				spinnerArrayAdapter.add("[" + cur.getString(0) + "] - "
						+ cur.getString(1));
				cur.moveToNext();
			}
		}

		cur.close();
		
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (position != 0) {

					String addedText = getTextForSpinnerValue(ids
							.get(position - 1)).replaceAll("\\r", "\n");
					EditText editText = (EditText) findViewById(R.id.recommendations);
					String currentText = editText.getText().toString();
					int cursorPos = editText.getSelectionStart();

					if (currentText.equals(""))
						editText.setText(addedText + "\n");
					else {
						// Replaces the selected range with the phrase and a newline. For example,
						// "abcd" with the cursor at 2 and the phrase "XY" becomes "abXY\ncd".
						currentText = currentText.substring(0, cursorPos)
								+ addedText
								+ "\n"
								+ currentText.substring(
										editText.getSelectionEnd(),
										currentText.length());
						editText.setText(currentText);
					}

					// Resetting to the blank entry lets the same phrase be picked again; position
					// 0 is ignored by the check above.
					spinner.setSelection(0);

					// Puts the cursor after the phrase and its newline, clamped to the text
					// length; in the example above, 2 + 2 + 1 = 5.
					editText.setSelection(Math.min(cursorPos + addedText.length() + 1,
							editText.length()));
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	/**
	 * Returns "" when no phrase matches the lowercased id.
	 */
	private String getTextForSpinnerValue(String value) {
		String result = "";
		SQLiteDatabase db = TechAnywhereDroid.getDatabase(this);
		Cursor cur = db
				.rawQuery(
						"SELECT Text FROM static_common_phrase_list WHERE (Sections = '' OR Sections LIKE ?) AND lower(Id) = ?",
						new String[] { "%TA.Rec%", value });
		if (cur.moveToFirst()) {
			result = cur.getString(0);
		}
		cur.close();
		return result;
	}

	private void getData() {
		EditText editText = (EditText) findViewById(R.id.recommendations);

		SQLiteDatabase db = TechAnywhereDroid.getDatabase(this);

		// Only the first matching row is used; its RN is kept for later update or delete.
		Cursor cur = db
				.rawQuery(
						"SELECT Recommendation, RN FROM wo_recommendation_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?",
						new String[] { currentWOId, equipmentId });
		if (cur.moveToFirst()) {
			editText.setText(cur.getString(0));

			editText.setSelection(editText.length());

			originalRecommendations = cur.getString(0);

			currentRecommendationRN = cur.getString(1);
		}

		cur.close();
		
		String currentDateFormatted = TechAnywhereDroid.getCurrentDateInDeviceFormat(this);

		// Blank text gets just a date line; existing text gets a blank line and then the date, so
		// the user types under a new dated heading.
		if (editText.getText().toString().trim().equals(""))
			editText.setText(currentDateFormatted + "\n");
		else {
			String originalValue = editText.getText().toString();

			editText.setText(originalValue + "\n\n"
					+ currentDateFormatted + "\n");
		}
		
		editText.setSelection(editText.getText().length());			

		final TextView remainingChars = (TextView) findViewById(R.id.remainingCharacters);
		// 1000 is the same limit as the LengthFilter set in setupScreen.
		remainingChars.setText(getString(R.string.remainingCharacters) + ": "
				+ (1000 - editText.length()));
	}

	@Override
	public void onBackPressed() {
		EditText editText = (EditText) findViewById(R.id.recommendations);
		String currentText = editText.getText().toString();
		String currentDateFormatted = TechAnywhereDroid.getCurrentDateInDeviceFormat(this);

		// Removes the date heading that getData appended, so untouched text compares equal to the
		// original. Reversing both strings and then using replaceFirst removes the last occurrence
		// of the date.
		if(currentText.trim().endsWith(currentDateFormatted))
		{
			StringBuilder toBeRemoved = new StringBuilder(currentDateFormatted);
			currentText = new StringBuilder(new StringBuilder(currentText).reverse().toString().replaceFirst(toBeRemoved.reverse().toString(), "")).reverse().toString().trim();
		}
		else
			currentText = currentText.trim();

		if (originalRecommendations.equals(currentText)) {
			finish();
		} else {
			new AlertDialog.Builder(this)
					.setIconAttribute(android.R.attr.alertDialogIcon)
					.setTitle(R.string.Warning)
					.setMessage(R.string.SaveChangesQuestion)
					.setPositiveButton(R.string.YES,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// YES goes through the same hasClicked guard as the save
									// button.
									if (!hasClicked) {
										hasClicked = true;
										saveRecommendations();
									}
								}
							})
					.setNegativeButton(R.string.NO,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							}).setCancelable(false).show();
		}
	}

	private void setupScreen() {
		InputFilter[] FilterArray = new InputFilter[1];
		FilterArray[0] = new InputFilter.LengthFilter(1000);

		final EditText workPerformed = (EditText) findViewById(R.id.recommendations);
		workPerformed.setFilters(FilterArray);
		workPerformed.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// Runs after every edit, including the setText calls made below. Setting
				// hasClicked before those calls sends the nested callback to the else branch.
				String textFromEditText = workPerformed.getText().toString();
				int whereCursoris = workPerformed.getSelectionStart();
				String charactersBeforePressingEnter = textFromEditText
						.substring(0, whereCursoris);

				// Enter was just pressed when the text right before the cursor ends in a line
				// break.
				if (!hasClicked
						&& (charactersBeforePressingEnter.endsWith("\n") || charactersBeforePressingEnter
								.endsWith("\r"))) {

					charactersBeforePressingEnter = charactersBeforePressingEnter
							.substring(0,
									charactersBeforePressingEnter.length() - 1);

					hasClicked = true;

					String everythingAfterTheCursor = textFromEditText
							.substring(whereCursoris);

					// The shortcut is the last word before the cursor, split first on spaces and
					// then on newlines.
					String[] commonPhraseArray = charactersBeforePressingEnter
							.split(" ", -1);
					String alphaNumericString = "";
					// split keeps trailing empty strings, so the last piece is exactly what
					// precedes the cursor.
					if (commonPhraseArray.length < 1) {
						hasClicked = false;
						return;
					} else {
						alphaNumericString = commonPhraseArray[commonPhraseArray.length - 1];

						commonPhraseArray = alphaNumericString.split("\n", -1);
						if (commonPhraseArray.length < 1) {
							hasClicked = false;
							return;
						} else {
							alphaNumericString = commonPhraseArray[commonPhraseArray.length - 1];
						}
					}

					// Text in front of the shortcut word. For example, "Note: ab" (after dropping
					// the newline) gives the word "ab" and the start "Note: ".
					String beginningOfString = charactersBeforePressingEnter
							.substring(
									0,
									charactersBeforePressingEnter.length()
											- alphaNumericString.length());

					SQLiteDatabase db = TechAnywhereDroid
							.getDatabase(Recommendations.this);
					// Unlike the spinner query, this one matches only Sections that is empty or
					// exactly "TA.Rec", comparing the Id without regard to case.
					Cursor cur = db
							.rawQuery(
									"SELECT Text FROM static_common_phrase_list WHERE (Sections = '' OR Sections = ?) AND lower(Id) = ?",
									new String[] {
											"TA.Rec",
											alphaNumericString
													.toLowerCase(Locale.getDefault()) });
					if (cur.moveToFirst()) {
						// Replaces only when the phrase text differs in length from the typed
						// word; otherwise the text and the newline stay as they are.
						if (alphaNumericString.length() != cur.getString(0).length()) {
							String replacementValue = cur.getString(0)
									.replaceAll("\\r", "\n");
							// The Enter newline is dropped, and the phrase takes the word's place.
							workPerformed.setText(beginningOfString
									+ replacementValue + everythingAfterTheCursor);
							Editable etext = workPerformed.getText();

							// With "Note: ab\n", the cursor at 9 and the phrase "Check belt" (10
							// characters): 9 + 10 - 2 - 1 = 16, the end of "Note: Check belt". The
							// result is clamped to the 1000-character limit.
							int newPosition = whereCursoris
									+ replacementValue.length()
									- alphaNumericString.length() - 1;

							Selection
									.setSelection(
											etext,
											newPosition <= 1000 ? newPosition
													: 1000);
							hasClicked = false;
						} else
							hasClicked = false;
					} else
						hasClicked = false;
					cur.close();
				} else {
					// Ordinary edits only refresh the remaining-character counter.
					final TextView remainingChars = (TextView) findViewById(R.id.remainingCharacters);
					remainingChars.setText(getString(R.string.remainingCharacters) + ": "
							+ (1000 - workPerformed.length()));
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnRecommendationsSave) {
			if (!hasClicked) {
				hasClicked = true;
				saveRecommendations();
			}
		}
	}

	private void saveRecommendations() {
		EditText editText = (EditText) findViewById(R.id.recommendations);
		String currentText = editText.getText().toString().trim();

		// Text containing a pipe is rejected; the guard is reset so the user can edit and save
		// again.
		if (currentText.contains("|")) {
			new AlertDialog.Builder(this)
					.setIconAttribute(android.R.attr.alertDialogIcon)
					.setTitle(R.string.Error)
					.setMessage(R.string.descriptionContainsPipe)
					.setNeutralButton(R.string.OK, null).setCancelable(false)
					.show();
			hasClicked = false;
			return;
		}
		if (currentText.length() > 1000) {
			new AlertDialog.Builder(this)
					.setIconAttribute(android.R.attr.alertDialogIcon)
					.setTitle(R.string.Error)
					.setMessage(
							getString(R.string.PastRecommendationLimitMessage,
									"" + currentText.length()))
					.setNeutralButton(R.string.OK, null).setCancelable(false)
					.show();
			hasClicked = false;
			return;
		}

		try {
			String currentDateFormatted = TechAnywhereDroid.getCurrentDateInDeviceFormat(this);

			// Strips the trailing date heading the same way onBackPressed does, so the stored text
			// does not end with it.
			if(currentText.trim().endsWith(currentDateFormatted))
			{
				StringBuilder toBeRemoved = new StringBuilder(currentDateFormatted);
				currentText = new StringBuilder(new StringBuilder(currentText).reverse().toString().replaceFirst(toBeRemoved.reverse().toString(), "")).reverse().toString().trim();
			}
			else
				currentText = currentText.trim();
			
			SQLiteDatabase db = TechAnywhereDroid.getDatabase(this);

			// No stored row: blank text just closes the screen, and anything else is inserted as a
			// new row.
			if (currentRecommendationRN.equals("0")) {
				if (currentText.trim().equals("")) {
					finish();
					return;
				}

				Calendar currentDate = Calendar.getInstance();
				// The new RN is a timestamp down to milliseconds, and Transmitted starts as 'n'.
				SimpleDateFormat formatter = new SimpleDateFormat("yyMMddHHmmssS",
						Locale.getDefault());
				String dateNow = formatter.format(currentDate.getTime());

				db.execSQL(
						"INSERT INTO wo_recommendation_list ([Work Order Id], Recommendation, Transmitted, RN, [Equipment Id]) VALUES(?,?,'n',?,?)", new String[] {
								currentWOId,
								currentText,
								dateNow,
								equipmentId });
			} else {
				// Unchanged text writes nothing. Cleared text deletes the row; changed text
				// updates it and resets Transmitted to 'n'.
				if (!currentText.equals(originalRecommendations)) {

					if (currentText.trim().equals("")) {
						db.execSQL(
								"DELETE FROM wo_recommendation_list WHERE RN = ?",
								new String[] { currentRecommendationRN });

						finish();
						return;
					}

					db.execSQL(
							"UPDATE wo_recommendation_list SET Recommendation = ?, Transmitted = 'n' WHERE RN = ?",
							new String[] { currentText, currentRecommendationRN });
				}
			}
		} catch (Exception e) {
			// On any database failure an error dialog is shown, the guard is reset and the screen
			// stays open for another try.
			new AlertDialog.Builder(this)
					.setIconAttribute(android.R.attr.alertDialogIcon)
					.setTitle(R.string.Error)
					.setMessage(R.string.FailureSaveDataMessage)
					.setNeutralButton(R.string.OK, null).show();
			hasClicked = false;
			return;
		}
		finish();
	}
}
