/*
 * Shows editable call-script answers for a work order, saves them to the local database and can
 * submit them. onCreate reads the mode flags from the intent. getData loads labels, responses, row
 * keys and transmitted flags into four parallel arrays. buildScreen turns each entry into a label
 * row plus an EditText tagged with its key. saveData reads those fields back by tag inside one
 * transaction; when submitting, it gathers answered, untransmitted rows and
 * submitClosingCallScripts sends them on a worker thread, then rebuilds the screen.
 */
package com.lorrilia.techanywhere;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lorrilia.helpers.CustomBarParams;
import com.lorrilia.helpers.XOi;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;

@SuppressLint("DefaultLocale")
public class ClosingCallScripts extends BaseActivity {
	private String currentWOId = "";
	/**
	 * Set when Save is tapped; it is cleared when a save ends or when an error dialog's OK is
	 * pressed, so repeat taps are ignored until then.
	 */
	private Boolean hasClicked = false;
	/**
	 * Parallel arrays filled by getData at cursor position i, then read together by buildScreen
	 * and saveData. RNs holds RN, or Ln for a new work order, and doubles as the EditText tag.
	 */
	private String[] labels, values, RNs;
	/**
	 * newWO switches to the template rows in wo_call_script_list. onlyOpening keeps only questions
	 * starting with the configured opening prefix and makes answers mandatory on Save.
	 */
	private boolean newWO, onlyOpening;
	private boolean[] transmitted;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.listview_overunder_edit);

		final Bundle extras = getIntent().getExtras();
		currentWOId = extras.getString("wo_id");
		newWO = extras.getBoolean("newWO");
		// A missing onlyOpening extra means false.
		onlyOpening = extras.containsKey("onlyOpening") ? extras.getBoolean("onlyOpening") : false;
		String siteName = extras.getString("siteName");

		if (newWO)
			setTitle("Opening Call Scripts For New WO");
		else {
			setTitle("Closing Call Scripts\nWO: " + currentWOId + " (" + siteName + ")");
			TechAnywhereDroid.setupCustomActionBarForActivity(this, currentWOId, new CustomBarParams(false, null));
		}

		getData(currentWOId, onlyOpening);
		buildScreen();

		((Button)findViewById(R.id.btnSave)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!hasClicked) {
					hasClicked = true;
					// Save passes onlyOpening as answerRequired and never submits, so in closing
					// mode blank answers are accepted and the activity finishes after saving.
					saveData(onlyOpening, false);
				}
			}
		});

		if (onlyOpening) {
			// Shown only in opening mode. The same extras are forwarded, and a homeResult coming
			// back closes this screen too through onActivityResult.
			Button btnWorkOrderSummary = (Button)findViewById(R.id.btnWorkOrderInformation);
			btnWorkOrderSummary.setVisibility(View.VISIBLE);
			btnWorkOrderSummary.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					final Intent i = new Intent(ClosingCallScripts.this, Information.class);
					i.putExtras(extras);
					startActivityForResult(i, 0);
				}
			});
		}
	}

	// region Save / Restore State
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString("TechId", TechAnywhereDroid.TechnicianId);
		savedInstanceState.putString("configs", TechAnywhereDroid.configs.toString());
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restore UI state from the savedInstanceState.
		// This bundle has also been passed to onCreate.
		TechAnywhereDroid.TechnicianId = savedInstanceState.getString("TechId");
		TechAnywhereDroid.restoreConfigsFromString(savedInstanceState.getString("configs"));
	}
	// endregion

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.homemenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.submit: {
				new AlertDialog.Builder(ClosingCallScripts.this).setIconAttribute(android.R.attr.alertDialogIcon).setTitle("Confirm")
						.setMessage("Are you sure that you want to submit closing call scripts? Call scripts will first be saved.")
						.setPositiveButton("YES", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Submitting always requires every script to be answered; the
								// answers are saved first and then sent.
								saveData(true, true);
							}
						}).setNegativeButton("NO", null).setCancelable(false).show();
				return true;
			}
			case R.id.aedhome:
				setResult(TechAnywhereDroid.homeResult);
				ClosingCallScripts.this.finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes a home request from the child activity up to this activity's caller.
		if (resultCode == TechAnywhereDroid.homeResult) {
			setResult(TechAnywhereDroid.homeResult);
			finish();
		}
	}

	public void getData(String wo_id, boolean openingScripts) {
		String scriptStartText;
		try {
			// configStartOpeningScriptsWith gives the prefix that marks opening scripts; "|" is
			// used when the configs lack that key.
			scriptStartText = TechAnywhereDroid.configs.getString("configStartOpeningScriptsWith");
		} catch (JSONException e) {
			e.printStackTrace();
			scriptStartText = "|";
		}

		Cursor c = null;

		if (newWO) {
			// New work orders use two fixed template ids. Ln fills the RN slot, and the constant
			// 'n' makes every row untransmitted.
			c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT Question, Response, Ln, 'n' " + "FROM wo_call_script_list "
					+ "WHERE [Work Order Id] = 'NEW WO - EQUIPMENT' " + "OR [Work Order Id] = 'NEW WO - WORK CODE'", null);
		} else {
			if (openingScripts) {
				// Opening mode adds Question LIKE prefix%, which SQLite matches case-insensitively
				// for ASCII, in step with the lower-cased startsWith check below. RNs beginning
				// with QA are excluded in both modes, and sorting by length then RN puts "2"
				// before "10".
				c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT Question, Response, RN, Transmitted " + "FROM wo_closing_script_list "
						+ "WHERE [Work Order Id] = ? and RN NOT LIKE 'QA%' AND Question LIKE ? " + "ORDER BY length(RN), RN", new String[] {
						wo_id, scriptStartText + "%" });

			} else {
				c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT Question, Response, RN, Transmitted " + "FROM wo_closing_script_list "
						+ "WHERE [Work Order Id] = ? and RN NOT LIKE 'QA%' " + "ORDER BY length(RN), RN", new String[] {wo_id});
			}

		}

		labels = new String[c.getCount()];
		values = new String[c.getCount()];
		RNs = new String[c.getCount()];
		transmitted = new boolean[c.getCount()];

		boolean isDeeplink = false;
		if (c.moveToFirst()) {
			while (!c.isAfterLast()) {
				if (c.getString(0).contains("XOi"))
					isDeeplink = true;

				// Strips the prefix from the label and trims it: with prefix "|", the question
				// "|Arrival time" is shown as "Arrival time". Questions without the prefix keep
				// their full text.
				if (c.getString(0).toLowerCase(Locale.getDefault())
						.startsWith(scriptStartText.toLowerCase(Locale.getDefault()))) {
					labels[c.getPosition()] = c.getString(0).substring(scriptStartText.length()).trim();
				} else
					labels[c.getPosition()] = c.getString(0);

				values[c.getPosition()] = c.getString(1);
				RNs[c.getPosition()] = c.getString(2);
				// "y", "Y" and "y " all count as transmitted; any other value, such as "n", does
				// not.
				transmitted[c.getPosition()] = c.getString(3).trim().toLowerCase().equals("y");
				c.moveToNext();
			}
		} else {
			// finish() only schedules the close. The arrays stay empty, so buildScreen adds no
			// rows.
			finish();
		}

		c.close();

		if (XOi.isDeeplinkIntegrationOn() && isDeeplink)
			TechAnywhereDroid.toggleXOiActionBarButtonVisibility(this, View.VISIBLE);
	}

	private void buildScreen() {
		LinearLayout base = (LinearLayout)ClosingCallScripts.this.findViewById(R.id.content);
		LinearLayout.LayoutParams baseParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		int dip10 = (int)TechAnywhereDroid.dipToPixels(this, 10);

		TypedValue typedValue = new TypedValue();
		this.getTheme().resolveAttribute(android.R.attr.textColorSecondary, typedValue, true);

		@SuppressWarnings("deprecation")
		TableLayout tblUnanswered = new TableLayout(this);
		// Column 0 stretches and each view's width is set to 0, so labels and fields fill the row
		// and wrap instead of widening the table.
		tblUnanswered.setColumnStretchable(0, true);
		tblUnanswered.setPadding(dip10, dip10, dip10, dip10);

		for (int i = 0; i < values.length; i++) {
			// Each script gives two rows, its label and then its edit field, so the table holds
			// twice as many rows as values has entries.
			tblUnanswered.addView(getTableRow(labels[i], ClosingCallScripts.this), rowParams);
			tblUnanswered.addView(getTableEditRow(values[i], RNs[i], ClosingCallScripts.this, transmitted[i]), rowParams);
		}

		base.addView(tblUnanswered, baseParams);
	}

	@SuppressWarnings("deprecation")
	private TableRow getTableRow(String first, Context ctx) {
		TableRow row = new TableRow(ctx);
		TableRow.LayoutParams columnParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		TextView text = new TextView(ctx);
		text.setTextSize(16);
		text.setText(first);
		text.setWidth(0);
		row.addView(text, columnParams);

		return (row);
	}

	@SuppressWarnings("deprecation")
	private TableRow getTableEditRow(String newVal, String RN, Context ctx, boolean transmitted) {
		TableRow row = new TableRow(ctx);
		TableRow.LayoutParams columnParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		EditText editText = new EditText(ctx);
		// saveData finds this field again by its tag. findViewWithTag returns the first match, so
		// keys must be unique on the screen.
		editText.setTag(RN);
		editText.setText(newVal);
		editText.setWidth(0);
		// Input is capped at 120 characters and "|" is blocked; the cursor then goes to the end of
		// the existing text.
		editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(120),
				TechAnywhereDroid.buildBlockingInputFilter("|")});
		editText.setSelection(newVal.length());
		row.addView(editText, columnParams);

		return row;
	}

	/**
	 * All fields are written in one transaction, so a validation failure on any row leaves every
	 * row unchanged in the database.
	 */
	private void saveData(boolean answerRequired, final boolean submit) {
		try {
			TechAnywhereDroid.getDatabase(this).beginTransaction();

			LinearLayout base = (LinearLayout)ClosingCallScripts.this.findViewById(R.id.content);

			for (int i = 0; i < values.length; i++) {
				// Trimming makes a whitespace-only answer empty, so it counts as unanswered.
				String newVal = ((EditText)base.findViewWithTag(RNs[i])).getText().toString().trim();

				if (newVal.contains("|")) {
					new AlertDialog.Builder(ClosingCallScripts.this).setIconAttribute(android.R.attr.alertDialogIcon).setTitle("Error")
							.setMessage("Row " + String.valueOf(i + 1) + " contains an invalid - character | (pipe). Please remove.")
							.setNeutralButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									hasClicked = false;
								}
							}).setCancelable(false).show();
					// Error: the transaction is rolled back
					return;
				}

				if (answerRequired && newVal.equals("")) {
					new AlertDialog.Builder(ClosingCallScripts.this).setIconAttribute(android.R.attr.alertDialogIcon).setTitle("Error")
							.setMessage("All scripts must be answered.")
							.setNeutralButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									hasClicked = false;
								}
							}).setCancelable(false).show();
					// Error: the transaction is rolled back
					return;
				}
				String[] params = new String[] {newVal, RNs[i]};
				if (newWO) {
					// A new work order's rows are matched by Ln. Closing rows reset Transmitted to
					// 'n', so an edited answer is picked up for sending again.
					TechAnywhereDroid.getDatabase(this).execSQL("UPDATE wo_call_script_list " + "SET Response = ? " + "WHERE Ln = ?", params);
				} else {
					TechAnywhereDroid.getDatabase(this).execSQL("UPDATE wo_closing_script_list " + "SET Response = ?, Transmitted = 'n' " + "WHERE RN = ?", params);
				}
			}

			TechAnywhereDroid.getDatabase(this).setTransactionSuccessful();
		} catch (Exception e) {
			// Any database error clears the guard and returns without a message; the finally block
			// ends the transaction without success, which discards all updates.
			hasClicked = false;
			return;
		} finally {
			TechAnywhereDroid.getDatabase(this).endTransaction();
		}

		hasClicked = false;

		if (submit) {

			String[] params = new String[] {currentWOId};
			ArrayList<String> lines = new ArrayList<String>();

			// Build list of closing call scripts to send; the message builder flags them as transmitted
			Cursor c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT RN FROM wo_closing_script_list "
					+ "WHERE [Work Order Id] = ? AND Response != '' AND Transmitted = 'n'", params);

			if (c.moveToFirst()) {
				while (!c.isAfterLast()) {
					lines.add(c.getString(0));
					c.moveToNext();
				}
			}
			c.close();

			ArrayList<ArrayList<String>> list = new ArrayList<ArrayList<String>>();
			list.add(lines);

			submitClosingCallScripts(list);
		} else {
			finish();
		}
	}

	private void submitClosingCallScripts(final ArrayList<ArrayList<String>> untransmittedClosingCallScripts) {
		final ProgressDialog dialog = ProgressDialog.show(ClosingCallScripts.this, "Please Wait", "Submitting closing call scripts...");

		// Building and exchanging messages runs off the UI thread; every view change is posted
		// back through runOnUiThread.
		final Thread thread = new Thread() {
			public void run() {
				try {
					// message type 1 is used for closing call scripts
					MessageBuilder builder = new MessageBuilder();
					builder.build(1, ClosingCallScripts.this, new String[] {"wo_closing_script_list"}, untransmittedClosingCallScripts);
					dbxchangeRequests exchange = new dbxchangeRequests(ClosingCallScripts.this);
					exchange.processMessagesTables(new int[] {1});
				} catch (Exception e) {
					e.printStackTrace();
					// YES retries with the same list.
					ClosingCallScripts.this.runOnUiThread(new Runnable() {
						public void run() {
							new AlertDialog.Builder(ClosingCallScripts.this).setIconAttribute(android.R.attr.alertDialogIcon).setTitle("Error")
									.setMessage("")
									.setPositiveButton("YES", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											submitClosingCallScripts(untransmittedClosingCallScripts);
										}

									}).setNegativeButton("NO", null).setCancelable(false).show();
						}
					});

					// The finally block still runs after this return, so the screen reloads and
					// the progress dialog closes after a failure as well as after a success.
					return;
				} finally {

					// reload the screen and close the progress dialog
					ClosingCallScripts.this.runOnUiThread(new Runnable() {
						public void run() {
							((LinearLayout)ClosingCallScripts.this.findViewById(R.id.content)).removeAllViews();
							getData(currentWOId, onlyOpening);
							buildScreen();
							dialog.cancel();

						}

					});

				}
			}
		};

		thread.start();
	}
}
