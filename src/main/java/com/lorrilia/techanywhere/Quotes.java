/*
 * Shows the quote options that belong to one parent quote on a work order, lets the technician
 * add, open, delete and re-status them, and sends the chosen statuses onward. getData reads
 * wo_quote_list and rebuilds the parallel per-row arrays (uid, quoteIds, quoteStatus,
 * quoteScopeServerRNs, locked) that every click and submit handler indexes by list position. The
 * screen has two modes, switched by regularScreen: a spinner list for choosing
 * Open/Accepted/Approved/Declined, and an image list whose rows cycle through pending statuses.
 * Submitting leads either to SummaryQuote, whose return is handled in onActivityResult, or to a
 * background request that posts the statuses to the server. The static helpers check approval
 * preconditions and, in approveQuote, copy an option's labor, material, other and flat-rate lines
 * into the work order tables inside one transaction.
 */
package com.lorrilia.techanywhere;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.lorrilia.database.QuoteDiscountList;
import com.lorrilia.helpers.CustomBarParams;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A list activity whose state lives in instance fields filled by onCreate and getData. Handlers
 * run later on the UI thread or on worker threads and read those same fields.
 */
public class Quotes extends BaseListActivity
{
	/**
	 * Values for the "process" extra that is handed to SummaryQuote and QuoteMain.
	 * beginSubmissionProcess sets APPROVED or DECLINED, and leaves the key out for accepted
	 * options.
	 */
	public static final int ACCEPTED = 0;
	public static final int APPROVED = 1;
	public static final int DECLINED = 2;

	/**
	 * Extras of the launching intent. The add and document buttons mutate this bundle and reuse
	 * it, so the "quote" key put by the add button is still there when onActivityResult reads it.
	 */
	private Bundle currentBundle;
	/**
	 * quoteId starts empty and is set only when the parent quote has a non-zero ServerId. An empty
	 * value makes onCreateOptionsMenu choose the home menu instead of the quote menu.
	 */
	private String workOrderId, workOrderDateScheduled, workOrderTimeScheduled, workOrderTechRn, originalWorkOrderId,
					equipmentId, parentQuoteRN, quoteId = "", parentQuoteStatus;
	/**
	 * Taken from the "process" extra, or -1 when the key is absent. It is forwarded unchanged to
	 * QuoteMain.
	 */
	private int process;
	/**
	 * Chooses between the COD and non-COD spinner arrays wherever a spinner index is turned back
	 * into a status text.
	 */
	private boolean workOrderCOD;
	/**
	 * Local QuoteScopeRN of each option, indexed by list row. getData replaces the whole list on
	 * every refresh.
	 */
	private ArrayList<String> uid = new ArrayList<String>();

	/**
	 * Spinner index to status text for COD work orders. Index 2 is "Approved" here but "Declined"
	 * in existingSpinnerValues, so every reader must pick its array by workOrderCOD in the same
	 * way.
	 */
	private static final String[] existingSpinnerValuesCOD =
	  { "Open", "Accepted", "Approved", "Declined" };

	private static final String[] existingSpinnerValues =
	  { "Open", "Accepted", "Declined" };

	/**
	 * Used for the spinners when the parent quote is already Approved, so no option can be marked
	 * Accepted.
	 */
	private static final String[] approvedSpinnerValues =
	  { "Open", "Approved", "Declined" };

	/**
	 * Buckets each row by the status text its spinner shows and returns seven lists in fixed
	 * positions: 0 accepted RNs, 1 approved RNs, 2 approved quote ids, 3 accepted quote ids, 4
	 * declined quote ids, 5 equipment warnings, 6 declined RNs. beginSubmissionProcess and the
	 * submit button read them by these indexes, so the order must not change. Rows left at "Open"
	 * land in no list.
	 */
	private ArrayList<ArrayList<String>> getQuoteListsByStatus()
	{
		ArrayList<String> acceptedUids = new ArrayList<String>(), approvedUids = new ArrayList<String>(),
						  declinedUids = new ArrayList<String>(), approvedQuoteIds = new ArrayList<String>(),
						  acceptedQuoteIds = new ArrayList<String>(), declinedQuoteIds = new ArrayList<String>(),
						  warningEquipment = new ArrayList<String>();
		// One selection per adapter row, read with the same index i as uid and quoteIds. For
		// example, COD with selection 1 maps to "Accepted", and non-COD with selection 2 maps to
		// "Declined".
		int[] spinnerSelections = ltAdapter.getSpinnerSelections();
		String selectedValue;
		Cursor c;

		for (int i = 0; i < uid.size(); i++)
		{
			// Sort all true option RN's and Quote Ids by status and get all quote options to be approved that are
			// attached to equipment that is not specified and not inactive
			if (workOrderCOD)
				selectedValue = existingSpinnerValuesCOD[spinnerSelections[i]];
			else
				selectedValue = existingSpinnerValues[spinnerSelections[i]];

			if (selectedValue.trim().equals("Accepted"))
			{
				acceptedUids.add(uid.get(i));
				acceptedQuoteIds.add(quoteIds[i]);
			}
			else if (selectedValue.trim().equals("Approved"))
			{
				approvedUids.add(uid.get(i));
				approvedQuoteIds.add(quoteIds[i]);
			}
			else if (selectedValue.trim().equals("Declined"))
			{
				declinedUids.add(uid.get(i));
				declinedQuoteIds.add(quoteIds[i]);
			}
		}
		// Only approved options are checked against the equipment. Accepted and declined options
		// never produce warnings.
		if (approvedUids.size() > 0)
		{
			// Slot 0 holds the work order id for the subquery, and slots 1..n hold the option RNs.
			// With two approved options the SQL ends in "IN (?,?)" and the arguments are
			// [workOrderId, rn1, rn2].
			String[] qsrns = new String[approvedUids.size() + 1];
			qsrns[0] = workOrderId;
			// Picks the options whose EquipmentId is missing from the work order's equipment rows
			// that have Inactive = 'n'.
			String sql = "SELECT DISTINCT QuoteId, EquipmentId FROM wo_quote_list WHERE EquipmentId NOT IN (SELECT [Equipment Id] FROM wo_equipment_list WHERE [Work Order Id] = ? AND lower(Inactive) = 'n') AND QuoteScopeRN IN (";
			for (int i = 0; i < approvedUids.size(); i++)
			{
				if (i != approvedUids.size() - 1)
					sql += "?,";
				else
					sql += "?)";
				qsrns[i + 1] = approvedUids.get(i);
			}
			c = TechAnywhereDroid.getDatabase(this).rawQuery(sql, qsrns);
			if(c.moveToFirst())
			{
				while(c.isAfterLast() == false)
				{
					// Each warning is a formatted line naming the quote id and the equipment id.
					// The submit button shows these lines and stops if there are any.
					warningEquipment.add(getString(R.string.OptionEquipment, c.getString(0), c.getString(1)));
					c.moveToNext();
				}
			}
			c.close();
		}
		// The add order below fixes the indexes that callers rely on.
		ArrayList<ArrayList<String>> resultArrays = new ArrayList<ArrayList<String>>();
		resultArrays.add(acceptedUids);
		resultArrays.add(approvedUids);
		resultArrays.add(approvedQuoteIds);
		resultArrays.add(acceptedQuoteIds);
		resultArrays.add(declinedQuoteIds);
		resultArrays.add(warningEquipment);
		resultArrays.add(declinedUids);
		return resultArrays;
	}

	/**
	 * Takes one path only, in priority order: accepted, then approved, then declined, then none.
	 * The submit button already refuses mixed categories, so in practice one list at most is
	 * non-empty. SummaryQuote is started with request code 1, and its result comes back to
	 * onActivityResult.
	 */
	private void beginSubmissionProcess()
	{
		ArrayList<ArrayList<String>> quoteLists = getQuoteListsByStatus();
		ArrayList<String> acceptedUids = quoteLists.get(0), approvedUids = quoteLists.get(1),
						  declinedUids = quoteLists.get(6);
		Bundle b = new Bundle();
		JSONObject result;
		boolean ok;
		String message;

		// The shared work order extras are added only when some option changed status. When
		// nothing changed, the bundle goes unused.
		if (acceptedUids.size() > 0 || approvedUids.size() > 0 || declinedUids.size() > 0)
		{
			b.putString("wo_id", workOrderId);
			b.putString("wo_date", workOrderDateScheduled);
			b.putString("wo_time", workOrderTimeScheduled);
			b.putString("equip_id", equipmentId);
			b.putString("woTechRn", workOrderTechRn);
			b.putString("original_wo_id", originalWorkOrderId);
			b.putBoolean("showMemberText", true);
		}

		if (acceptedUids.size() > 0) // accepted quotes need no check
		{
			b.putStringArray("quoteArray", acceptedUids.toArray(new String[acceptedUids.size()]));
			Intent i = new Intent(this, SummaryQuote.class);
			i.putExtras(b);
			startActivityForResult(i, 1);
		}
		else if (approvedUids.size() > 0) // need to check if quotes can be approved before proceeding
		{
			// Approval needs the technician's pay type, default location, pay period (when
			// configured) and the approval other rate. If the JSON read fails, ok stays true and
			// the flow continues.
			result = canQuotesBeApproved(this);
			ok = true;
			message = "";
			try
			{
				ok = result.getBoolean("result");
				message = result.getString("message");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			if (ok) // if quotes can be approved then proceed
			{
				b.putStringArray("quoteArray", approvedUids.toArray(new String[approvedUids.size()]));
				b.putInt("process", Quotes.APPROVED);
				Intent i = new Intent(this, SummaryQuote.class);
				i.putExtras(b);
				startActivityForResult(i, 1);
			}
			else // if quotes cannot be approved then alert user
			{
				// The message is the combined error text from canQuotesBeApproved, and no screen
				// is started.
				AlertDialog.Builder alert = new AlertDialog.Builder(quoteActivity).setIconAttribute(android.R.attr.alertDialogIcon)
										.setTitle(R.string.Error).setMessage(message).setNeutralButton(R.string.OK,
																									   null)
										.setCancelable(false);
				alert.show();
			}
		}
		else if (declinedUids.size() > 0) // declined quotes continue on the summary screen
		{
			// Declined options are still routed through the summary screen, tagged with process
			// DECLINED.
			b.putStringArray("quoteArray", declinedUids.toArray(new String[declinedUids.size()]));
			b.putInt("process", Quotes.DECLINED);
			Intent i = new Intent(this, SummaryQuote.class);
			i.putExtras(b);
			startActivityForResult(i, 1);
		}
		else // only open quotes, so just update server with new statuses
			updateQuoteOptionServerStatus();
	}

	/**
	 * The technician id and configuration live in static fields on TechAnywhereDroid. They are
	 * written into the saved state so that onRestoreInstanceState can put them back when the
	 * activity is recreated.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putString("TechId", TechAnywhereDroid.TechnicianId);
		// configs is stored as its JSON string form and parsed back by restoreConfigsFromString.
		outState.putString("configs", TechAnywhereDroid.configs.toString());
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		TechAnywhereDroid.TechnicianId = savedInstanceState.getString("TechId");
		TechAnywhereDroid.restoreConfigsFromString(savedInstanceState.getString("configs"));
	}

	/**
	 * Adds an automatic discount row to a newly created option when the config value is positive.
	 * A missing or unreadable config leaves the value at -1, so nothing is inserted.
	 */
	private static void createAutoQuoteDiscount(SQLiteDatabase myDB, String newQuoteScopeRN, String workOrderId,
											   String equipmentId)
	{
		double configAutoFlatRate = -1.0d;
		try
		{
			configAutoFlatRate = TechAnywhereDroid.configs.getDouble("configAutoQuoteDiscountPercentage");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if (configAutoFlatRate > 0.0d)
		{
			Calendar cal = Calendar.getInstance(Locale.getDefault());
			// The contract flag is true when any equipment row on the work order has UnderContract
			// = 'YES'.
			Cursor c = myDB.rawQuery(
					"SELECT RN FROM wo_equipment_list WHERE UnderContract = 'YES' AND [Work Order Id] = ?",
					new String[]
					  { workOrderId });
			boolean underContract = c.getCount() > 0;
			c.close();
			// The discount's identifier string comes from the current time formatted as
			// yyMMddHHmmssS. The configured value and the contract flag are passed into the row as
			// well.
			QuoteDiscountList newDiscountFlatRate = new QuoteDiscountList(newQuoteScopeRN, 0.0d, configAutoFlatRate,
																		  "PM", false, new SimpleDateFormat(
							"yyMMddHHmmssS").format(cal.getTime()), 0, underContract, false, 0.0d);
			newDiscountFlatRate.insertIntoDatabase(myDB);
		}
	}

	/**
	 * After a parent quote has a server id, the quote menu is shown, and it offers the email recap
	 * item.
	 */
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater mi = getMenuInflater();
		if (quoteId.trim().equals(""))
			mi.inflate(R.menu.homemenu, menu);
		else
			mi.inflate(R.menu.quotemenu, menu);
		return true;
	}

	/**
	 * The home item sets homeResult so that the activity that started this one can also unwind to
	 * home.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.aedhome:
				setResult(TechAnywhereDroid.homeResult);
				finish();
				return true;
			case R.id.emailRecap:
				buildEmailQuoteRecapAlert();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}

	}

	/**
	 * Shows an email prompt, prefilled with the work order's default receipt address. Sending
	 * queues a recap request locally and pushes it through the message exchange on a worker
	 * thread.
	 */
	private void buildEmailQuoteRecapAlert()
	{
		final LinearLayout layout = (LinearLayout) View.inflate(this, R.layout.email_quote_recap, null);
		final EditText emailField = (EditText) layout.findViewById(R.id.editField);
		// see if there is a default email for the target
		final String originalEmail = TechAnywhereDroid.getReceiptEmailToForWorkOrder(this, workOrderId);
		emailField.setText(originalEmail);

		AlertDialog.Builder alert = new AlertDialog.Builder(this).setIconAttribute(android.R.attr.alertDialogIcon)
								.setTitle(R.string.EmailQuoteRecap).setView(layout).setPositiveButton(R.string.EMAIL,
																									  new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										// The progress dialog is created on the UI thread before
										// the thread starts. The finally block at the end of run
										// is the only place that cancels it, which covers both the
										// success and the error paths.
										final ProgressDialog dialog2 = ProgressDialog.show(Quotes.this,
																						   getString(R.string
																										   .PleaseWait),
																						   getString(
																								   R.string
																										   .SendingRequestForEmailingQuoteRecapDotDotDot));
										new Thread()
										{
											public void run()
											{
												try
												{
													// Reads the field text from the background thread.
													// The value is used once to decide between queuing
													// the request and re-prompting.
													String email = ((EditText) (layout.findViewById(R.id.editField)))
																		   .getText().toString();
													if (!email.trim().equals(""))
													{
														// The insert runs in its own transaction. If it
														// fails, the exception is only printed, and the RN
														// lookup below still runs.
														try
														{
															TechAnywhereDroid.getDatabase(Quotes.this)
																	.beginTransaction();
															// The row is stored untransmitted ("n") so that the
															// message exchange picks it up.
															String[] args = new String[]
															{ parentQuoteRN, email, "n" };
															TechAnywhereDroid.getDatabase(Quotes.this).execSQL(
																	"INSERT INTO wo_quote_email_list (ParentRN, Email, Transmitted) VALUES (?, ?, ?)",
																	args);
															TechAnywhereDroid.getDatabase(Quotes.this)
																	.setTransactionSuccessful();
														}
														catch (Exception e)
														{
															e.printStackTrace();
														}
														finally
														{
															TechAnywhereDroid.getDatabase(Quotes.this).endTransaction();
														}

														// Collects every email-request RN recorded for this
														// parent quote, earlier ones included, into a single
														// list. The list is wrapped in the outer list that
														// MessageBuilder.build expects.
														ArrayList<ArrayList<String>> uids = new ArrayList<ArrayList<String>>();
														ArrayList<String> rnList = new ArrayList<String>();
														ArrayList<BigDecimal> q5s = new ArrayList<BigDecimal>();
														Cursor c = TechAnywhereDroid.getDatabase(Quotes.this).rawQuery(
																"SELECT RN FROM wo_quote_email_list WHERE ParentRN = ?",
																new String[]
																  { parentQuoteRN });
														if (c.moveToFirst())
														{
															while (c.isAfterLast() == false)
															{
																rnList.add(c.getString(0));
																c.moveToNext();
															}
															uids.add(rnList);
														}
														c.close();
														// Builds message type 1 from wo_quote_email_list and
														// then processes only message table 1. The same
														// number ties the two calls together.
														MessageBuilder messageBuilder = new MessageBuilder();
														messageBuilder.build(1, Quotes.this,
																			 new String[]
																			   { "wo_quote_email_list" }, uids);
														dbxchangeRequests reqs = new dbxchangeRequests(Quotes.this);
														reqs.processMessagesTables(new int[]
														{ 1 });

														runOnUiThread(new Runnable()
														{
															public void run()
															{
																// A work order with no default email gets the
																// address just typed saved as its default. Inside
																// this branch the ternary always picks the field
																// text, because originalEmail is already known to be
																// blank.
																if (originalEmail.trim().equals(""))
																{
																	Information.updateWorkOrderEmailTo(
																			Quotes.this, workOrderId, originalEmail
																					.trim().equals("") ?
																					   emailField.getText()
																								 .toString() : "");
																}
															}
														});
													}
													else
													{
														// An empty address sends no request. It shows a
														// toast and opens the prompt again.
														runOnUiThread(new Runnable()
														{
															public void run()
															{
																Toast.makeText(Quotes.this,
																			   R.string.AboutSendingQuoteRecap,
																			   Toast.LENGTH_LONG).show();
																buildEmailQuoteRecapAlert();
															}
														});
													}
												}
												catch (Exception e)
												{
													e.printStackTrace();
												}
												finally
												{
													runOnUiThread(new Runnable()
													{
														public void run()
														{
															dialog2.cancel();
														}
													});
												}
											}
										}.start();
									}
								}).setNegativeButton(R.string.CANCEL, null).setCancelable(false);
		alert.show();
	}

	/**
	 * Runs the five queries in order with the same parameters. The first four must return a count
	 * in column 0, and the fifth a text in column 0. It returns false at the first query that
	 * shows content and true only when every query is empty, for example no labor, material, other
	 * or flat-rate rows and a blank scope.
	 */
	public static boolean checkBlankQuote(SQLiteDatabase myDB, String[] sqls, String[] params,
										  final Context quoteActivity)
	{
		Cursor c = myDB.rawQuery(sqls[0], params);
		if (c.moveToFirst() && (c.getInt(0) > 0))
		{
			c.close();
			return false;
		}

		c.close();
		c = myDB.rawQuery(sqls[1], params);
		if (c.moveToFirst() && (c.getInt(0) > 0))
		{
			c.close();
			return false;
		}

		c.close();
		c = myDB.rawQuery(sqls[2], params);
		if (c.moveToFirst() && (c.getInt(0) > 0))
		{
			c.close();
			return false;
		}

		c.close();
		c = myDB.rawQuery(sqls[3], params);
		if (c.moveToFirst() && (c.getInt(0) > 0))
		{
			c.close();
			return false;
		}

		c.close();
		c = myDB.rawQuery(sqls[4], params);
		// A missing option row makes moveToFirst false, so the option still counts as blank.
		if (c.moveToFirst() && (!c.getString(0).trim().equals("")))
		{
			c.close();
			return false;
		}
		c.close();

		return true;
	}

	/**
	 * Runs whenever a started screen returns. It first deletes the option named by the bundle's
	 * "quote" key if that option is still completely empty, so an option that was added and then
	 * abandoned does not stay in the list.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Remove the quote option if it was left blank
		SQLiteDatabase myDB;

		String[] args, sqls;
		String tempQuoteId;

		// The key is present only after the add button has stored the new option's RN in
		// currentBundle. Otherwise the value is null and the delete is skipped.
		tempQuoteId = currentBundle.getString("quote");
		args = new String[]
		{ tempQuoteId };
		myDB = TechAnywhereDroid.getDatabase(this);
		sqls = new String[]
		   {
				   "SELECT COUNT(*) FROM wo_quote_labor_list WHERE QuoteScopeRN = ?",
				   "SELECT COUNT(*) FROM wo_quote_material_list WHERE QuoteScopeRN = ?",
				   "SELECT COUNT(*) FROM wo_quote_other_list WHERE QuoteScopeRN = ?",
				   "SELECT COUNT(*) FROM wo_quote_flat_rate_list WHERE QuoteScopeRN = ?",
				   "SELECT Scope FROM wo_quote_list WHERE QuoteScopeRN = ?", };

		// The null check comes first, so checkBlankQuote never runs with a null argument.
		if ((tempQuoteId != null) && checkBlankQuote(myDB, sqls, args, quoteActivity))
			myDB.execSQL("DELETE FROM wo_quote_list WHERE QuoteScopeRN = ?", args);

		// homeResult is passed on up so that the whole chain of screens closes back to home.
		if (resultCode == TechAnywhereDroid.homeResult)
		{
			setResult(TechAnywhereDroid.homeResult);
			finish();
		}
		else if ((resultCode != Activity.RESULT_OK) && (requestCode == 1))
		// returned from the quote summary screen without an OK result, update server with quote option statuses
		{
			// Request code 1 is used only by beginSubmissionProcess, so this runs when the summary
			// screen was left without RESULT_OK.
			updateQuoteOptionServerStatus();
		}
		// Refreshes the list only while the editing top bar is shown. A transmitted parent quote
		// has it hidden.
		if (findViewById(R.id.topBar).getVisibility() == View.VISIBLE)
			getData();
	}

	/**
	 * Turns a quote option into real work order lines and returns JSON with "result" (boolean) and
	 * "message". Precondition errors return before the transaction starts. Any exception inside
	 * the transaction, and a missing approval other rate, return false without
	 * setTransactionSuccessful, so endTransaction rolls back every insert made here.
	 */
	public static JSONObject approveQuote(Activity a, String quoteScopeRN, String workOrderId)
	{
		SQLiteDatabase myDB;
		String[] args;

		Calendar cal = Calendar.getInstance();
		String dateOfService = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(cal.getTime());
		Cursor c;
		// Starting RN for the inserted rows: twelve timestamp digits followed by the milliseconds.
		// It is incremented after each insert, so all rows written by one call get consecutive,
		// distinct RNs.
		long rn = Long.parseLong(new SimpleDateFormat("yyMMddHHmmssS", Locale.getDefault()).format(cal.getTime()));

		args = new String[]
		{ quoteScopeRN };
		Cursor tempCursor;
		String techPayType = "", techDefaultLocId = "";

		myDB = TechAnywhereDroid.getDatabase(a);
		// Columns 4 and 5 of tech_info_list are read as the pay type and the default location.
		// Both stay empty when the technician row is missing, and each then adds an error below.
		tempCursor = myDB.rawQuery("SELECT * FROM tech_info_list WHERE tech_id = ?", new String[]
		{ TechAnywhereDroid.TechnicianId });
		if (tempCursor.moveToFirst())
		{
			techPayType = tempCursor.getString(4);
			techDefaultLocId = tempCursor.getString(5);
		}
		tempCursor.close();

		// A missing displayPayPeriod config is treated as false, so no period id is needed.
		boolean displayPayPeriod = false;
		try
		{
			displayPayPeriod = TechAnywhereDroid.configs.getBoolean("displayPayPeriod");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		String periodId = "";
		if (displayPayPeriod)
		{
			periodId = TechAnywhereDroid.findBestPeriodId(a);
		}

		// Check for any errors blocking quote from being approved (e.g. missing pay type)

		ArrayList<String> errors = new ArrayList<String>();
		if (techPayType.equals(""))
		{
			errors.add(a.getString(R.string.NoDefaultPayTypeForTech));
		}
		if (displayPayPeriod && periodId.equals(""))
		{
			errors.add(a.getString(R.string.NoOpenPayrollPeriodUsableByTechAnywhere));
		}
		if (techDefaultLocId.equals(""))
		{
			errors.add(a.getString(R.string.NoDefaultLocationForTech));
		}
		// Here the message is the raw list of error strings, not the combined text that
		// canQuotesBeApproved builds.
		if (errors.size() > 0)
		{
			JSONObject result = new JSONObject();
			try
			{
				result.put("result", false);
				result.put("message", errors);
			}
			catch (JSONException e1)
			{
				e1.printStackTrace();
			}
			return result;
		}

		// Part info from static_part_list for the parts used in the quote option
		HashMap<String, JSONObject> partRelations = new HashMap<String, JSONObject>();
		// Loads only the static parts referenced by this option's materials, into a map that the
		// material copy loop looks up by key.
		c = myDB.rawQuery("SELECT * FROM static_part_list WHERE PartNumberRN IN (SELECT PartNumber FROM " +
								  "wo_quote_material_list WHERE QuoteScopeRN = ?)", args);
		if (c.moveToFirst())
		{
			while (c.isAfterLast() == false)
			{
				String partNumberRN = c.getString(0),
							   uniqueId = c.getString(4), unitCost = c.getString(5);
				JSONObject partRelation = new JSONObject();

				try
				{
					partRelation.put("partNumber", partNumberRN);
					partRelation.put("unitCost", uniqueId);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					JSONObject result = new JSONObject();
					try
					{
						result.put("result", false);
						result.put("message", e.toString());
					}
					catch (JSONException e1)
					{
						e1.printStackTrace();
					}
					return result;
				}

				partRelations.put(unitCost, partRelation);

				c.moveToNext();
			}
		}
		c.close();

		// Contains other rate relation, mapped by quote other rate id
		HashMap<String, String> otherRateRelations = new HashMap<String, String>();
		// get list of other rate descriptions for other rates that are attached to quote option
		c = myDB.rawQuery("SELECT * FROM static_other_rate_list WHERE [Other Rate Id] IN (SELECT OtherRateId FROM " +
								  "wo_quote_other_list WHERE QuoteScopeRN = ?)", args);
		// Maps each trimmed Other Rate Id to column 4, which is copied as the other rate's unit
		// cost.
		if (c.moveToFirst())
		{
			while (c.isAfterLast() == false)
			{
				otherRateRelations.put(c.getString(0).trim(), c.getString(4).trim());
				c.moveToNext();
			}
		}
		c.close();

		// Everything that writes rows runs inside this transaction, including the early return for
		// a missing approval other rate. The finally block always ends it.
		try
		{
			myDB.beginTransaction();

			// all information is found, now parse through quote option and build approved order items
			c = myDB.rawQuery("SELECT * FROM wo_quote_labor_list WHERE QuoteScopeRN = ?", args);
			if (c.moveToFirst())
			{
				while (c.isAfterLast() == false)
				{
					// Labor rows are copied with Unit Price "0.00", Taxable "0", Transmitted and
					// SignedOff 'n', TechOverriden 'y', and QuoteRN linking back to the option.
					String[] workOrderIds = new String[]
							{ c.getString(0), TechAnywhereDroid.TechnicianId, c.getString(1), c.getString(2),
									  c.getString(3), techPayType, c.getString(4), periodId, dateOfService, rn +
											  "",
									  c.getString(7), "0.00", c.getString(9), "0", "", "", quoteScopeRN, };

					myDB.execSQL("INSERT INTO wo_labor_list ([Work Order Id], [Technician Id], [Equipment Id], " +
										 "Hours, [Labor Type Id], [Pay Type Id], Description, [Period Id], Date, " +
										 "Transmitted, RN, [Unit Price], Price, Taxable, BillHours, SignedOff, " +
										 "TechOverriden, StartTime, StopTime, QuoteRN) VALUES " +
										 "(?,?,?,?,?,?,?," + "?,?,'n',?,?,?,?,?" + ",'n','y',?,?,?)", workOrderIds);

					// The last argument gives the line type for the requirement table. Labor uses
					// 0, material 1, other 2 and flat rate 3.
					TechAnywhereDroid.updateRequirementTableWithInsertion(a, workOrderId, rn + "", 0);

					c.moveToNext();
					rn++;
				}
			}
			c.close();

			// copy the quote materials into the material table
			c = myDB.rawQuery("SELECT * FROM wo_quote_material_list WHERE QuoteScopeRN = ?", args);
			if (c.moveToFirst())
			{
				while (c.isAfterLast() == false)
				{
					// A material that has no matching static part throws, and the whole approval
					// rolls back.
					String uniqueId = c.getString(3);
					if (!partRelations.containsKey(uniqueId))
						throw new Exception("Missing part number RN from static_part_list.");
					JSONObject partRelation = partRelations.get(uniqueId);
					// Each material row gets a blank PO#, the technician's default location, and
					// prices reset to "0.00".
					String[] materialInfo = new String[]
							{ c.getString(2), partRelation.getString("unitCost"), partRelation.getString("partNumber"),
									  c.getString(4), c.getString(1), c.getString(0), rn + "", dateOfService,
									  techDefaultLocId, c.getString(5), "0.00", c.getString(7), "0", uniqueId, "", "",
									  quoteScopeRN, };

					myDB.execSQL("INSERT INTO wo_material_list (Quantity, [Unit Cost], [Part Number], Description, " +
										 "[Equipment Id], [PO#], [Work Order Id], Transmitted, RN, Date, " +
										 "[Location Id], [Unit Price], Price, Taxable, BillQty, POQty, " +
										 "ServerPO, [-], PartNumberRN, SignedOff, PartSerialNumber, FlatRateRN, " +
										 "QuoteRN) VALUES" + "(?,?,?,?,?," + "'',?,'n',?,?,?,?,?,?,?,'','','',?," +
										 "'n',?,?,?)", materialInfo);

					TechAnywhereDroid.updateRequirementTableWithInsertion(a, workOrderId, rn + "", 1);

					c.moveToNext();
					rn++;
				}
			}
			c.close();

			c = myDB.rawQuery("SELECT * FROM wo_quote_other_list WHERE QuoteScopeRN = ?", args);
			if (c.moveToFirst())
			{
				while (c.isAfterLast() == false)
				{
					// An other row whose rate is missing from static_other_rate_list throws, and
					// the whole approval rolls back.
					String otherRateId = c.getString(3);
					if (!otherRateRelations.containsKey(otherRateId))
						throw new Exception("Missing other rate from static_other_rate_list.");

					String[] otherInfo = new String[]
							{ c.getString(2), otherRateRelations.get(otherRateId), otherRateId, c.getString(4),
									  c.getString(1), c.getString(0), rn + "", dateOfService, c.getString(5), "0.00",
									  c.getString(7), "0", quoteScopeRN, };

					myDB.execSQL("INSERT INTO wo_other_list (Quantity, [Unit Cost], [Other Rate Id], [Other Rate " +
										 "Description], [Equipment Id], [PO#], [Work Order Id], " +
										 "Transmitted, RN, Date, " +
										 "[Unit Price], Price, Taxable, BillQty, POQty, ServerPO, " +
										 "SignedOff, QuoteRN) VALUES" + "(?,?,?,?,?,'',?,'n',?,?,?,?,?,?,'','','n'," +
										 "?)", otherInfo);

					TechAnywhereDroid.updateRequirementTableWithInsertion(a, workOrderId, rn + "", 2);

					c.moveToNext();
					rn++;
				}
			}
			c.close();

			c = myDB.rawQuery("SELECT * FROM wo_quote_flat_rate_list WHERE QuoteScopeRN = ?", args);
			if (c.moveToFirst())
			{
				while (c.isAfterLast() == false)
				{
					// Flat-rate rows are copied with Unit Price, Price and Tax Base set to "0.00".
					String[] flatRateInfo = new String[]
							{ c.getString(0), c.getString(1), c.getString(2), c.getString(4), c.getString(3),
									  c.getString(5), "0.00", "0.00", c.getString(8), dateOfService, "n", rn + "",
									  "0.00", c.getString(11), quoteScopeRN, };

					myDB.execSQL("INSERT INTO wo_flat_rate_list ([Work Order Id], [Equipment Id], [Flat Rate Id], " +
										 "Description, Quantity, [Price Level], " + "[Unit Price], Price, Taxable, " +
										 "Date, Transmitted, RN, [Tax Base], ScopeOfServices, SignedOff, QuoteRN) " +
										 "VALUES(?,?,?" + ",?,?,?,?" + ",?,?,?,?,?,?,?,'n',?)", flatRateInfo);

					TechAnywhereDroid.updateRequirementTableWithInsertion(a, workOrderId, rn + "", 3);

					c.moveToNext();
					rn++;
				}
			}
			c.close();

			// Reads the option header: work order id, equipment id, scope and stored total. These
			// drive the work-performed text and the summary other row.
			c = myDB.rawQuery("SELECT * FROM wo_quote_list WHERE QuoteScopeRN = ?", new String[]
			{ quoteScopeRN });
			String quoteWorkOrderId = "", equipmentId = "", scope = "", total = "";
			boolean insertScope = true;
			if (c.moveToFirst())
			{
				quoteWorkOrderId = c.getString(0);
				equipmentId = c.getString(1);
				// The scope text is prefixed with the heading for new work performed before it is
				// appended.
				scope = WorkPerformed.getHeadingForNewWorkPerformed(a) + c.getString(2).trim();
				total = c.getString(6).trim();
				// Uses the untrimmed-then-trimmed raw scope, so a blank scope leaves Work
				// Performed untouched even though the heading prefix is not blank.
				insertScope = !(c.getString(2).trim().equals(""));
				// A blank stored total is computed from the option's lines and rounded half-up to
				// two places; for example, 12.345 becomes "12.35".
				if (total.equals(""))
					total = Calculations.quoteSummary(myDB, quoteWorkOrderId, quoteScopeRN)[0].setScale(2, BigDecimal
							.ROUND_HALF_UP).toString();
			}
			c.close();

			// The SQL adds two newlines before the scope only when the existing Work Performed is
			// non-blank, so the first entry starts the text directly.
			if (insertScope)
				myDB.execSQL("UPDATE wo_equipment_list SET [Work Performed] = [Work Performed] || " +
									 "CASE WHEN '' = (SELECT TRIM([Work Performed]) FROM wo_equipment_list WHERE " +
									 "[Work Order Id] = ? AND [Equipment Id] = ?) THEN '' ELSE '\n' " +
									 "|| '\n' END || " + "? " + "WHERE " + "[Work Order Id] = ? AND [Equipment Id] " +
									 "= ?", new String[]
				{ quoteWorkOrderId, equipmentId, scope, quoteWorkOrderId, equipmentId });

			// other rate configured for approved quotes
			String tempOtherRateId = "|none|";
			// A missing config leaves the "|none|" marker, and the return below then rolls back
			// all the lines copied so far.
			try
			{
				tempOtherRateId = TechAnywhereDroid.configs.getString("configApprovedQuoteOtherRateId");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			if (tempOtherRateId.equals("|none|"))
			{
				JSONObject result = new JSONObject();
				try
				{
					result.put("result", false);
					result.put("message",
							   a.getString(R.string.QuoteApprovalFailedBecauseNoDefaultOtherRate));
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				return result;
			}
			else
			{
				String otherDescription = "";
				c = myDB.rawQuery("SELECT [Other Rate Description], [Unit Price], [Unit Cost] FROM " +
										  "static_other_rate_list WHERE [Other Rate Id] = ?", new String[]
				{ tempOtherRateId });
				if (c.moveToFirst())
				{
					otherDescription = c.getString(0);
				}
				c.close();
				// A single "other" line for the option's total: quantity 1, unit cost 0.00, unit
				// price and price both equal to the total, Taxable "N", and the next RN after the
				// copied lines.
				String[] otherRow = new String[]
						{ "1", "0.00", tempOtherRateId, otherDescription, equipmentId, quoteWorkOrderId, rn + "",
								  dateOfService, total, total, "N", "1", quoteScopeRN, };

				myDB.execSQL("INSERT INTO wo_other_list (Quantity, [Unit Cost], [Other Rate Id], [Other Rate " +
									 "Description], [Equipment Id], [PO#], [Work Order Id], " +
									 "Transmitted, RN, Date, " +
									 "[Unit Price], Price, Taxable, BillQty, POQty, ServerPO, " +
									 "SignedOff, QuoteRN) VALUES" + "(?,?,?,?,?,'',?,'n',?,?,?,?,?,?,'','','n'," +
									 "?)", otherRow);

				TechAnywhereDroid.updateRequirementTableWithInsertion(a, workOrderId, rn + "", 2);
			}

			// Set equipment status to Specified

			myDB.execSQL("UPDATE wo_equipment_list SET Specified = 'y', Inactive = 'N' WHERE [Equipment Id] = ? AND " +
								 "[Work Order Id] = ?", new String[]
			{ equipmentId, quoteWorkOrderId });

			// Only reached when every step succeeded. endTransaction in the finally block then
			// commits.
			myDB.setTransactionSuccessful();
			JSONObject result = new JSONObject();
			try
			{
				result.put("result", true);
				result.put("message", "Quote approval successful.");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			return result;
		}
		catch (Exception e)
		{
			// Any failure in the copy steps ends up here, and the message is the exception text.
			e.printStackTrace();
			JSONObject result = new JSONObject();
			try
			{
				result.put("result", false);
				result.put("message", e.toString());
			}
			catch (JSONException e1)
			{
				e1.printStackTrace();
			}
			return result;
		}
		finally
		{
			myDB.endTransaction();
		}
	}

	/**
	 * Updates the server asynchronously with the new quote option status(es).
	 */
	public void updateQuoteOptionServerStatus()
	{
		// Posts every non-Open spinner choice to the server on a worker thread. The
		// progress-dialog runnable is posted to the UI thread before any runnable that cancels it,
		// so each later dialog.cancel() runs after dialog has been set.
		new Thread()
		{
			public void run()
			{
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						dialog = ProgressDialog.show(quoteActivity, getString(R.string.PleaseWait),
													 getString(R.string.UpdatingServerWithNewStatusesDotDotDot));
					}
				});

				try
				{
					// Each entry carries the new status text, the parent quote's server id, the
					// option's server RN and the technician id.
					JSONObject payload = new JSONObject();
					JSONArray quoteOptions = new JSONArray();
					boolean emptySubmission = true;
					JSONObject quoteOption;
					String selectedValue;
					// Iterates over quoteScopeServerRNs and uses the same row index for the
					// spinner selections, so both must describe the same list refresh.
					int[] selections = ltAdapter.getSpinnerSelections();
					for (int i = 0; i < quoteScopeServerRNs.length; i++)
					{
						if (workOrderCOD)
							selectedValue = existingSpinnerValuesCOD[selections[i]];
						else
							selectedValue = existingSpinnerValues[selections[i]];

						if (!selectedValue.trim().equals("Open"))
						{
							emptySubmission = false;
							quoteOption = new JSONObject();
							quoteOption.put("newStatus", selectedValue);
							quoteOption.put("quoteId", quoteId);
							quoteOption.put("quoteOptionRN", quoteScopeServerRNs[i]);
							quoteOption.put("userId", TechAnywhereDroid.TechnicianId);
							quoteOptions.put(quoteOption);
						}
					}

					// Every row left at "Open" means nothing is sent, and the screen stays open.
					if (emptySubmission == true) // no changes to the quote options were made, inform user and exit
					{
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								new AlertDialog.Builder(quoteActivity).setIconAttribute(
										android.R.attr.alertDialogIcon).setTitle(R.string.NoChange).setMessage(
										R.string.NoQuoteOptionsWereUpdated).setNeutralButton(R.string.OK,
																							 null).setCancelable(
										false).show();
								dialog.cancel();
							}
						});
						return;
					}
					else
					{
						payload.put("updatedQuoteScopes", quoteOptions);
						// see if request is successful
						String resultTxt = dbxchangeRequests.sendTechAnywhereRequest("update_quote_scope_statuses",
								payload, TechAnywhereDroid.getDBXchangePath(
										Quotes.this));
						JSONObject jsonResult = new JSONObject(resultTxt);
						// Index 2 of the rpcTechAnywhere array in the response's "with" object is
						// read as the list of failed updates. An empty list counts as success.
						JSONArray failedRequests =
								jsonResult.getJSONObject("with").getJSONArray("rpcTechAnywhere").getJSONArray(2);

						if (failedRequests.length() == 0)
						{
							// On success the caller gets result code 1 with the quote id and
							// status "Open", and this screen closes.
							runOnUiThread(new Runnable()
							{
								public void run()
								{
									dialog.cancel();
									Intent b = new Intent();
									Bundle c = new Bundle();
									c.putString("quoteId", quoteId);
									c.putString("status", "Open");
									b.putExtras(c);
									setResult(1, b);
									finish();
								}
							});
							return;
						}
						else
						{
							// On failures the user can retry, which starts the whole thread again,
							// or decline, which returns the same result code 1 and closes.
							runOnUiThread(new Runnable()
							{
								public void run()
								{
									(new AlertDialog.Builder(quoteActivity))
											.setIconAttribute(android.R.attr.alertDialogIcon).setTitle(R.string.Error)
											.setMessage(R.string.RetryQuestionForQuoteOptionUpdateFailed).setPositiveButton(
											R.string.YES,
											new DialogInterface.OnClickListener()
											{
												public void onClick(DialogInterface dialog, int which)
												{
													updateQuoteOptionServerStatus();
												}
											}).setNegativeButton(R.string.NO,
																 new DialogInterface.OnClickListener()
																 {
																	 public void onClick(DialogInterface dialog,
																						 int which)
																	 {
																		 dialog.cancel();
																		 Intent b = new Intent();
																		 Bundle c = new Bundle();
																		 c.putString("quoteId", quoteId);
																		 c.putString("status", "Open");
																		 b.putExtras(c);
																		 setResult(1, b);
																		 finish();
																	 }
																 }).setCancelable(false).show();
									dialog.cancel();
								}
							});
							return;
						}
					}
				}
				catch (UnsupportedEncodingException e2)
				{
					e2.printStackTrace();
				}
				catch (JSONException e2)
				{
					e2.printStackTrace();
				}
				catch (Exception e2)
				{
					e2.printStackTrace();
				}
				// Reached only after an exception, such as a failed send or an unreadable
				// response. The paths that return earlier cancel the dialog themselves.
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						dialog.cancel();
						new AlertDialog.Builder(quoteActivity).setIconAttribute(android.R.attr.alertDialogIcon)
								.setTitle(R.string.Error).setMessage(R.string.RetryQuestionForQuoteOptionUpdateFailed)
								.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										updateQuoteOptionServerStatus();
									}
								}).setNegativeButton(R.string.NO, null).setCancelable(false).show();
					}
				});
			}
		}.start();
	}

	/**
	 * Carries only the core work order and equipment extras. It holds no quote RNs and no process
	 * value.
	 */
	public Bundle buildQuoteSummaryBundle()
	{
		Bundle b = new Bundle();
		b.putString("wo_id", workOrderId);
		b.putString("wo_date", workOrderDateScheduled);
		b.putString("wo_time", workOrderTimeScheduled);
		b.putString("equip_id", equipmentId);
		b.putString("woTechRn", workOrderTechRn);
		return b;
	}

	public String getUid(int position)
	{
		return uid.get(position);
	}

	/**
	 * Parallel to uid, by list row, and rebuilt in getData.
	 */
	private String[] quoteIds, quoteStatus, quoteScopeServerRNs;
	/**
	 * True for every option whose status is not "open". In the approval mode, taps on locked rows
	 * are ignored.
	 */
	private boolean[] locked;
	/**
	 * The spinner-list adapter used in regularScreen mode. Its selections are read by
	 * getQuoteListsByStatus and updateQuoteOptionServerStatus.
	 */
	private ListTableAdapter ltAdapter;
	/**
	 * The image-list adapter used in approval mode. Its imageValues hold 0 open, 1 approved, 2
	 * declined per row.
	 */
	private ImageTableAdapter itAdapter;
	private ListActivity quoteActivity;
	/**
	 * Shared by each run of updateQuoteOptionServerStatus. A retry replaces it with a new progress
	 * dialog.
	 */
	private ProgressDialog dialog;
	/**
	 * True shows the spinner list, and false shows the approval image list. The approve, add and
	 * back handlers flip it and then call getData.
	 */
	private boolean regularScreen = true;

	/**
	 * Writes each uid into the caller's args array, which must have at least uids.length slots,
	 * and returns a matching placeholder list. Three uids give "... IN (?,?,?) ORDER BY
	 * EquipmentId".
	 */
	public static String buildQuoteScopeSQLForEquipmentOrdering(String[] uids, String[] args)
	{
		String result = "SELECT QuoteScopeRN, Scope, EquipmentId FROM wo_quote_list WHERE QuoteScopeRN IN (";
		for (int i = 0; i < uids.length; i++)
		{
			args[i] = uids[i];
			if (i != uids.length - 1)
				result += "?" + ",";
			else
				result += "?";
		}
		result += ") ORDER BY EquipmentId";
		return result;
	}

	/**
	 * Offers only equipment that is specified and active on the work order, and refuses with an
	 * error when there is none. Without a fragment it opens this activity for the chosen
	 * equipment. With a fragment it creates a new option row directly and opens QuoteMain from
	 * that fragment.
	 */
	public static void buildQuotePickEquipmentDialog(final Activity a, final String workOrderId, final String
													   woDate, final String woTime, final String parentQuoteRN,
													 final Fragment fragment, final Bundle b)
	{
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(a, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Cursor c = TechAnywhereDroid.getDatabase(a).rawQuery(
				"SELECT [Equipment Id] as [Equip/Service Id], [Equipment Name] as Name, Manufacturer, Model, [Serial " +
						"Number], UnderContract AS [Under Contract], " + "WarrantyEnd AS [Warranty End], BarCodeId " +
						"AS [Bar Code], RN FROM wo_equipment_list WHERE " + "[Work Order Id] = ? AND lower(specified) "
						+ "= 'y' AND lower(inactive) = " + "'n' ORDER BY lower([Equipment Id])", new String[]
				{ workOrderId });
		if (c.moveToFirst())
		{
			while (c.isAfterLast() == false)
			{
				adapter.add(c.getString(0));
				c.moveToNext();
			}
		}
		c.close();

		if (adapter.getCount() == 0)
		{
			new AlertDialog.Builder(a).setIconAttribute(android.R.attr.alertDialogIcon).setTitle(R.string.Error)
					.setMessage(R.string.SpecifyOnePieceOfEquipmentBeforeCreatingQuoteOption).setNeutralButton(
					R.string.OK,
					null).setCancelable(false).show();
		}
		else
		{
			final View layout = View.inflate(a, R.layout.spinner_dialog, null);
			TextView label = ((TextView) layout.findViewById(R.id.label));
			final Spinner sp = ((Spinner) layout.findViewById(R.id.spinner));
			sp.setAdapter(adapter);
			label.setText(R.string.SelectEquipmentForQuoteOption);
			AlertDialog.Builder builder = new AlertDialog.Builder(a);
			builder.setView(layout);
			builder.setTitle("");
			builder.setPositiveButton(R.string.CONTINUE, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// The caller's bundle gets the chosen equip_id and is reused as the intent
					// extras.
					if (fragment == null)
					{
						b.putString("equip_id", (String) sp.getSelectedItem());
						Intent i = new Intent(a, Quotes.class);
						i.putExtras(b);
						a.startActivityForResult(i, 0);
					}
					else
					{
						String sel = (String) sp.getSelectedItem();

						ContentValues cv = new ContentValues();
						cv.put("[Work Order Id]", workOrderId);
						cv.put("EquipmentId", sel);
						cv.put("Scope", "");
						cv.put("QuoteStatus", "Open");
						cv.put("Transmitted", "n");
						cv.put("Total", "");
						cv.put("[Unit Down]", "n");
						cv.put("ParentRN", parentQuoteRN);
						cv.put("ServerRN", "0");

						// Options are numbered per parent quote from the current highest QuoteId.
						cv.put("QuoteId", getNextQuoteIdForParentQuote(a, parentQuoteRN));

						// insert returns the new row id. That id is used as the option's RN in the
						// discount row and in the "quote" extra.
						long result = TechAnywhereDroid.getDatabase(a).insert("wo_quote_list", null, cv);

						createAutoQuoteDiscount(TechAnywhereDroid.getDatabase(a), result + "", workOrderId, sel);

						ListView lv = ((ListView) fragment.getView().findViewById(R.id.list));
						Bundle bundle = new Bundle();
						bundle.putString("wo_id", workOrderId);
						bundle.putString("wo_date", woDate);
						bundle.putString("wo_time", woTime);
						bundle.putString("equip_id", sel);
						bundle.putString("parent_quote_rn", parentQuoteRN);
						bundle.putString("quote", result + "");
						// The option number shown in QuoteMain is one past the fragment list's
						// current row count.
						bundle.putInt("quoteNumber", lv.getCount() + 1);
						bundle.putBoolean("editable", true);
						bundle.putBoolean("originNewQuote", true);
						bundle.putBoolean("totalFirst", false);

						Intent i = new Intent(a, QuoteMain.class);
						i.putExtras(bundle);
						fragment.startActivityForResult(i, 0);
					}
				}
			});
			builder.setCancelable(false);
			builder.setNegativeButton(R.string.CANCEL, null);
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * MAX returns a single row, so the first branch runs. Existing ids 1, 2 and 3 give 4.
	 */
	public static int getNextQuoteIdForParentQuote(Context c, String parentRN)
	{
		Cursor maxC = TechAnywhereDroid.getDatabase(c).rawQuery(
				"SELECT MAX(QuoteId) FROM wo_quote_list WHERE ParentRN = ?", new String[]
				{ parentRN });
		int next = maxC.moveToFirst() ? maxC.getInt(0) + 1 : 0;
		maxC.close();
		return next;
	}

	/**
	 * Checks the approval preconditions without writing anything: pay period when configured,
	 * default location, pay type, and a configured approval other rate. Returns result true with
	 * an empty message, or false with every error combined into one text.
	 */
	public static JSONObject canQuotesBeApproved(Context c)
	{
		ArrayList<String> errors = new ArrayList<String>();
		String techPayType = "", techDefaultLocId = "";
		SQLiteDatabase myDB = TechAnywhereDroid.getDatabase(c);
		Cursor techCursor = myDB.rawQuery("SELECT * FROM tech_info_list WHERE tech_id = ?", new String[]
		{ TechAnywhereDroid.TechnicianId });
		if (techCursor.moveToFirst())
		{
			techPayType = techCursor.getString(4);
			techDefaultLocId = techCursor.getString(5);
		}
		techCursor.close();

		boolean displayPayPeriod = false;
		try
		{
			displayPayPeriod = TechAnywhereDroid.configs.getBoolean("displayPayPeriod");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		String periodId = "";
		if (displayPayPeriod)
		{
			periodId = TechAnywhereDroid.findBestPeriodId(c);
		}

		if (displayPayPeriod && periodId.equals(""))
		{
			errors.add(c.getString(R.string.NoOpenPayrollPeriodUsableByTechAnywhere));
		}
		if (techDefaultLocId.equals(""))
		{
			errors.add(c.getString(R.string.NoDefaultLocationForTech));
		}
		if (techPayType.equals(""))
		{
			errors.add(c.getString(R.string.NoDefaultPayTypeForTech));
		}
		String defaultOtherRate = "|none|";
		try
		{
			defaultOtherRate = TechAnywhereDroid.configs.getString("configApprovedQuoteOtherRateId");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		// A blank configured rate is rejected here too, not only the "|none|" marker.
		if (defaultOtherRate.equals("|none|") || defaultOtherRate.trim().equals(""))
		{
			errors.add(c.getString(R.string.ConfigureQuoteApprovalOtherRate));
		}

		JSONObject result = new JSONObject();
		try
		{
			result.put("result", (errors.size() > 0) ? false : true);
			result.put("message", (errors.size() > 0) ? TechAnywhereDroid.prepareErrorMessage(
					"Quotes cannot be approved for the following reason:", errors) : "");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Reloads the options of the parent quote, fills the per-row arrays and picks an adapter and
	 * click behavior for the current mode. It also changes button visibility and can end the
	 * screen when there are no options left.
	 */
	private void getData()
	{
		ListView lv = getListView();
		SQLiteDatabase db = TechAnywhereDroid.getDatabase(this);

		String sql = "SELECT QuoteScopeRN AS Option, QuoteStatus AS [Quote Status], Total AS [Quote Total], " +
				"EquipmentId, Scope, ServerRN, QuoteId FROM wo_quote_list WHERE ParentRN = ?";
		Cursor resultSet = db.rawQuery(sql, new String[]
		{ parentQuoteRN });
		// headingText and widths must match the displayed columns (all but the last two) of the above select statement
		uid = new ArrayList<String>();

		List<String[]> values = new LinkedList<String[]>();

		String[] headingText =
				new String[]
				{ getString(R.string.Option), getString(R.string.QuoteStatus), getString(R.string.QuoteTotal),
						  getString(R.string.EquipmentId), getString(R.string.Scope) };
		// The last two selected columns (ServerRN, QuoteId) are not displayed, which leaves five
		// columns to match headingText.
		int[] widths = new int[resultSet.getColumnCount() - 2];

		quoteStatus = new String[resultSet.getCount()];
		quoteScopeServerRNs = new String[resultSet.getCount()];
		quoteIds = new String[resultSet.getCount()];
		int[] imageValues = new int[resultSet.getCount()];
		locked = new boolean[resultSet.getCount()];
		// Image per status index: 0 open, 1 approved, 2 declined. The approval mode cycles through
		// these three.
		int[] images = new int[]
		{ android.R.drawable.presence_invisible, android.R.drawable.presence_online,
				  android.R.drawable.presence_offline,

		};

		if (resultSet.moveToFirst())
		{
			while (resultSet.isAfterLast() == false)
			{
				String[] row = new String[resultSet.getColumnCount() - 2];

				for (int i = 0; i < resultSet.getColumnCount() - 2; i++)
				{
					// The Option column displays the server RN from column 5, while uid keeps the
					// local QuoteScopeRN from column 0.
					if (i == 0) // server RN
					{
						row[i] = resultSet.getString(5);
					}
					else if (i == 2)
					{
						// A blank stored total is computed and shown rounded to two places, for
						// example "$12.35". Stored totals are shown with a "$" prefix and no
						// reformatting.
						if (resultSet.getString(2).equals(""))
						{
							BigDecimal total[] = Calculations.quoteSummary(TechAnywhereDroid.getDatabase(this),
																		   workOrderId, resultSet.getString(0));
							row[i] = "$" + total[0].setScale(2, BigDecimal.ROUND_HALF_UP).toString();
						}
						else
							row[i] = "$" + resultSet.getString(2);
					}
					else
					{
						row[i] = resultSet.getString(i);
					}
				}
				// The cursor position is the list row, so every per-row array and uid line up with
				// adapter positions.
				uid.add(resultSet.getPosition(), resultSet.getString(0));
				quoteStatus[resultSet.getPosition()] = resultSet.getString(1);
				quoteScopeServerRNs[resultSet.getPosition()] = resultSet.getString(5);
				quoteIds[resultSet.getPosition()] = resultSet.getString(6);

				// Non-open options are locked. Any status other than approved or declined, such as
				// Accepted, keeps image 0.
				if (quoteStatus[resultSet.getPosition()].toLowerCase(Locale.getDefault()).equals("open"))
				{
					locked[resultSet.getPosition()] = false;
				}
				else
				{
					locked[resultSet.getPosition()] = true;
					if (quoteStatus[resultSet.getPosition()].toLowerCase(Locale.getDefault()).equals("approved"))
						imageValues[resultSet.getPosition()] = 1;
					else if (quoteStatus[resultSet.getPosition()].toLowerCase(Locale.getDefault()).equals("declined"))
						imageValues[resultSet.getPosition()] = 2;

				}

				values.add(row);

				resultSet.moveToNext();
			}
		}
		resultSet.close();

		ArrayList<String> spinnerValWarn = new ArrayList<String>();
		spinnerValWarn.add("Open");
		spinnerValWarn.add("Accepted (Future)");
		if (workOrderCOD && !parentQuoteStatus.trim().equals("Approved"))
			// immediate approval is only offered for COD work orders whose parent quote is not already approved
			spinnerValWarn.add("Approved (Immediate)");
		spinnerValWarn.add("Declined");

		// More than one option, the add button hidden and the parent still Open bring up the
		// submit bar and hide the add controls.
		if (values.size() > 1 && findViewById(R.id.btnAdd).getVisibility() == View.GONE && parentQuoteStatus.trim()
				.equals("Open"))
		{
			findViewById(R.id.btnSubmitOptionChanges).setVisibility(View.VISIBLE);
			findViewById(R.id.topBar).setVisibility(View.VISIBLE);
			findViewById(R.id.btnAdd).setVisibility(View.GONE);
			findViewById(R.id.buttonLayout).setVisibility(View.GONE);
		}
		else if (values.size() == 0 && findViewById(R.id.btnAdd).getVisibility() == View.GONE)
		{
			// No options left while adding is hidden shows a notice, and confirming it closes the
			// screen.
			new AlertDialog.Builder(this).setIconAttribute(android.R.attr.alertDialogIcon).setTitle(R.string.Notice)
					.setMessage(R.string.AllOptionsAcceptedOrDeclined).setNeutralButton(R.string.OK,
																						new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							finish();
						}
					}).setCancelable(false).show();
		}

		if (regularScreen)
		{
			// The add button being visible means no status spinners at all. Otherwise an Approved
			// parent gets approvedSpinnerValues, a COD work order gets the COD array, and any
			// other case gets the default array.
			String[] spinnerValues = existingSpinnerValues;
			if (findViewById(R.id.btnAdd).getVisibility() == View.VISIBLE)
				spinnerValues = null;
			else if (parentQuoteStatus.trim().equals("Approved"))
				spinnerValues = approvedSpinnerValues;
			else if (workOrderCOD)
				spinnerValues = existingSpinnerValuesCOD;
			
			// A parent that is already Approved or Declined gets a plain table with no status
			// spinners.
			if (parentQuoteStatus.trim().equals("Approved") || parentQuoteStatus.trim().equals("Declined"))
				ltAdapter = new ListTableAdapter(this, headingText, values, widths);
			else
				ltAdapter = new ListTableAdapter(this, headingText, values, widths, spinnerValues, spinnerValWarn,
												 1, 0, null,
												 new boolean[values.size()]);
			setListAdapter(ltAdapter);
		}
		else
		{
			itAdapter = new ImageTableAdapter(this, headingText, values, widths, imageValues, images, locked);
			setListAdapter(itAdapter);
		}

		final int color = TechAnywhereDroid.getTopBarColor(this);

		GradientDrawable gd;
		int[] colors =
				{ color, color, color };
		gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);

		lv.setDivider(gd);
		lv.setDividerHeight(1);
		lv.setTextFilterEnabled(true);
		lv.setScrollingCacheEnabled(false);

		if (regularScreen)
		{
			
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{

				public void onItemClick(AdapterView<?> arg0, View view, int arg2, long arg3)
				{
					// Opens the option in QuoteMain, editable only while its row has not been
					// transmitted.
					if (uid.get(arg2) != null)
					{
						String cur_uid = uid.get(arg2);
						String cur_equip = "";

						boolean editable = false;

						String sql = "SELECT EquipmentId, lower(Transmitted), QuoteId FROM wo_quote_list WHERE " +
								"QuoteScopeRN = ?";
						Cursor resultSet2 = TechAnywhereDroid.getDatabase(Quotes.this)
								.rawQuery(sql, new String[]
								{ cur_uid });
						if (resultSet2.moveToFirst())
						{
							cur_equip = resultSet2.getString(0);
							editable = !(resultSet2.getString(1).equals("y"));
						}
						resultSet2.close();

						String quotingMethod = "original";
						try
						{
							quotingMethod = TechAnywhereDroid.configs.getString("configQuoteMethod");
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
						// A missing config keeps "original", which sets originNewQuote and clears
						// totalFirst.
						boolean originNewQuote = quotingMethod.trim().equals("original") ? true : false;

						Bundle b = new Bundle();
						b.putString("wo_id", workOrderId);
						b.putString("original_wo_id", originalWorkOrderId);
						b.putString("equip_id", cur_equip);
						b.putString("parent_quote_rn", parentQuoteRN);
						b.putString("quote", cur_uid);
						// The displayed option number is the one-based list position.
						b.putInt("quoteNumber", arg2 + 1);
						b.putInt("process", process);
						b.putBoolean("editable", editable);
						b.putBoolean("originNewQuote", originNewQuote);
						b.putBoolean("totalFirst", !quotingMethod.equals("original"));
						Intent i = new Intent(arg0.getContext(), QuoteMain.class);
						i.putExtras(b);
						startActivityForResult(i, 0);
					}
				}
			});
			
			String quotingMethod = "original";
			try
			{
				quotingMethod = TechAnywhereDroid.configs.getString("configQuoteMethod");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			
			// Long-press deletion is only set up for the "original" quoting method.
			if(quotingMethod.equals("original"))
			{
			
				lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
				{
	
					public boolean onItemLongClick(AdapterView<?> arg0, View arg1, final int arg2, long arg3)
					{
						// Only options whose status is still open can be deleted. Any other status
						// shows an error naming it.
						if (quoteStatus[arg2].toLowerCase(Locale.getDefault()).trim().equals("open"))
						{
							new AlertDialog.Builder(quoteActivity).setIconAttribute(android.R.attr.alertDialogIcon)
									.setTitle(R.string.Confirm).setMessage(R.string.RemoveQuoteOptionQuestion)
									.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener()
							{
	
								public void onClick(DialogInterface dialog, int which)
								{
	
									// Remove the option's line items before the option itself
									String[] uidArray =
											new String[]
											{ uid.get(arg2) };
									// Deletes the option's line items and discounts from every
									// child table first, then the option row, then refreshes.
									String where = "QuoteScopeRN = ?";
									TechAnywhereDroid.getDatabase(Quotes.this).execSQL(
											"DELETE FROM wo_quote_flat_rate_list WHERE " + where, uidArray);
									TechAnywhereDroid.getDatabase(Quotes.this).execSQL(
											"DELETE FROM wo_quote_discount_list WHERE " + where, uidArray);
									TechAnywhereDroid.getDatabase(Quotes.this).execSQL(
											"DELETE FROM wo_quote_labor_list WHERE " + where, uidArray);
									TechAnywhereDroid.getDatabase(Quotes.this).execSQL(
											"DELETE FROM wo_quote_material_list WHERE " + where, uidArray);
									TechAnywhereDroid.getDatabase(Quotes.this).execSQL(
											"DELETE FROM wo_quote_other_list WHERE " + where, uidArray);
									TechAnywhereDroid.getDatabase(Quotes.this).execSQL(
											"DELETE FROM wo_quote_list WHERE " + where, uidArray);
	
									getData();
	
								}
							}).setNegativeButton(R.string.NO, null).show();
						}
						else
						{
							AlertDialog.Builder alert = new AlertDialog.Builder(quoteActivity)
									.setIconAttribute(android.R.attr.alertDialogIcon).setTitle(R.string.Error)
									.setMessage(getString(R.string.SelectedOptionAlredyBeenStatusAndCannotBeDeleted,
														  quoteStatus[arg2])).setNeutralButton(R.string.OK, null);
							alert.show();
						}
						return true;
					}
				});
			}
		}
		else
		{
			// Text written into column 1 for image values 0, 1 and 2, so a row's status label
			// follows its icon.
			final String[] tempQuoteStatus =
					new String[]
					{ "Open", "Approved (Pending)", "Declined (Pending)" };
			final boolean[] tempLocked = locked;
			final int[] tempImages = images;

			lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{

				public void onItemClick(AdapterView<?> arg0, View view, int arg2, long arg3)
				{
					if (tempLocked[arg2] == false)
					{
						// Cycles the row through 0, 1, 2 and back to 0. The limit is images.length
						// - 1 = 2, so a row at 2 goes to 0, shown as "Open".
						itAdapter.imageValues[arg2] = incrementOrRestart(itAdapter.imageValues[arg2], tempImages.length -
								1);
						itAdapter.setValue(arg2, 1, tempQuoteStatus[itAdapter.imageValues[arg2]]);
						itAdapter.notifyDataSetChanged();
					}
				}
			});
		}
	}

	/**
	 * Wraps to zero at the limit. With limit 2 the sequence is 0, 1, 2, 0.
	 */
	private int incrementOrRestart(int value, int limit)
	{
		return (value == limit) ? 0 : value + 1;
	}

	/** Called when the activity is first created. */
	@SuppressWarnings("hiding")
	public void onCreate(Bundle savedInstanceState)
	{
		// Reads the work order and parent quote extras, hides controls according to config and
		// transmission state, wires the buttons, and ends by loading the list.
		super.onCreate(savedInstanceState);

		// The handlers use this reference as the Context for dialogs and intents.
		quoteActivity = this;

		// Read the work order and quote info passed in
		currentBundle = getIntent().getExtras();

		workOrderId = currentBundle.getString("wo_id");
		originalWorkOrderId = "";
		if(currentBundle.containsKey("original_wo_id"))
			originalWorkOrderId = currentBundle.getString("original_wo_id");
		workOrderDateScheduled = currentBundle.getString("wo_date");
		workOrderTimeScheduled = currentBundle.getString("wo_time");
		equipmentId = currentBundle.getString("equip_id");
		parentQuoteRN = currentBundle.getString("parent_quote_rn");
		workOrderCOD = currentBundle.getBoolean("wo_cod");
		workOrderTechRn = currentBundle.getString("woTechRn");
		// -1 marks "no process given". The value is forwarded to QuoteMain unchanged.
		process = -1;
		if(currentBundle.containsKey("process"))
			process = currentBundle.getInt("process");

		String siteName = currentBundle.getString("siteName");

		setTitle(getString(R.string.quotesTitleForWorkOrder, workOrderId, siteName));

		CustomBarParams params = new CustomBarParams(false, null);

		TechAnywhereDroid.setupCustomActionBarForActivity(this, workOrderId, params);

		setContentView(R.layout.quotes);
		String quotingMethod = "original";
		try
		{
			quotingMethod = TechAnywhereDroid.configs.getString("configQuoteMethod");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		// The "original" quoting method never shows the submit-option-changes button.
		if(quotingMethod.equals("original"))
			this.findViewById(R.id.btnSubmitOptionChanges).setVisibility(View.GONE);

		String[] parentArgs = new String[]
		{ parentQuoteRN };
		// A parent already transmitted ("y") gets every editing and approval control hidden, which
		// makes the screen read-only.
		Cursor parentCursor = TechAnywhereDroid.getDatabase(this).rawQuery(
				"SELECT lower(Transmitted), ServerId FROM wo_parent_quote_list WHERE RN = ?", parentArgs);
		if (parentCursor.moveToFirst())
		{
			// hide the editing controls once the parent quote has been transmitted
			if (parentCursor.getString(0).equals("y"))
			{
				findViewById(R.id.topBar).setVisibility(View.GONE);
				findViewById(R.id.btnAdd).setVisibility(View.GONE);
				findViewById(R.id.btnSubmitOptionChanges).setVisibility(View.GONE);
				findViewById(R.id.buttonLayout).setVisibility(View.GONE);
				findViewById(R.id.btnApproveQuote).setVisibility(View.GONE);
			}
			// A non-zero ServerId becomes quoteId. That changes the title, switches to the quote
			// menu and is sent as quoteId in server status updates.
			if (parentCursor.getInt(1) != 0)
			{
				quoteId = parentCursor.getString(1);
				setTitle(getString(R.string.quotesTitleForQuote, quoteId));
			}
		}
		parentCursor.close();

		// parentQuoteStatus stays null when no parent row exists, and getData trims it.
		parentCursor = TechAnywhereDroid.getDatabase(this).rawQuery(
				"SELECT Status FROM wo_parent_quote_list WHERE RN = ?", parentArgs);
		if (parentCursor.moveToFirst())
			parentQuoteStatus = parentCursor.getString(0);
		parentCursor.close();

		Button addQuote = ((Button) findViewById(R.id.btnAdd));
		addQuote.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				// A new option starts blank and Open, with ServerRN 0 and the next QuoteId for
				// this parent.
				ContentValues cv = new ContentValues();
				cv.put("[Work Order Id]", workOrderId);
				cv.put("EquipmentId", equipmentId);
				cv.put("Scope", "");
				cv.put("QuoteStatus", "Open");
				cv.put("Transmitted", "n");
				cv.put("Total", "");
				cv.put("[Unit Down]", "n");
				cv.put("ParentRN", parentQuoteRN);
				cv.put("ServerRN", 0);

				cv.put("QuoteId", getNextQuoteIdForParentQuote(Quotes.this, parentQuoteRN));

				long result = TechAnywhereDroid.getDatabase(Quotes.this).insert("wo_quote_list", null, cv);

				createAutoQuoteDiscount(TechAnywhereDroid.getDatabase(Quotes.this), result + "", workOrderId,
										equipmentId);

				Intent i = new Intent(quoteActivity, QuoteMain.class);
				// The new RN is stored in currentBundle. When QuoteMain returns, onActivityResult
				// reads it and deletes the option if it is still empty.
				currentBundle.putString("quote", result + "");
				currentBundle.putBoolean("editable", true);
				currentBundle.putBoolean("originNewQuote", true);
				currentBundle.putBoolean("totalFirst", false);

				i.putExtras(currentBundle);
				startActivityForResult(i, 0);

				// Adding from the approval mode also switches back to the spinner list.
				if (!regularScreen)
				{
					regularScreen = true;
					getData();
				}
			}
		});

		Button documentButton = ((Button) findViewById(R.id.btnDocumentManager));
		documentButton.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				Intent i = new Intent(quoteActivity, Document.class);
				// Marks the shared bundle so that Document knows it was opened from quotes. The
				// flag stays set for later intents built from currentBundle.
				currentBundle.putBoolean("fromQuote", true);
				i.putExtras(currentBundle);
				startActivityForResult(i, 0);
			}
		});

		Button approveQuote = ((Button) findViewById(R.id.btnApproveQuote));
		approveQuote.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				// The first press only switches to the approval image list. A press while it is
				// shown applies the choices.
				if (regularScreen)
				{
					regularScreen = false;
					getData();
				}
				else
				// get update list of all quotes marked for approval, ensure that they can be approved, and then store
				// them
				{
					final ArrayList<String> open = new ArrayList<String>();
					final ArrayList<String> approved = new ArrayList<String>();
					final ArrayList<String> declined = new ArrayList<String>();
					ArrayList<String> openQuoteIds = new ArrayList<String>();
					ArrayList<String> approvedQuoteIds = new ArrayList<String>();
					ArrayList<String> declinedQuoteIds = new ArrayList<String>();
					// Only unlocked rows are collected, grouped by their current image value into
					// open, approved and declined, with quote ids kept for the confirmation text.
					for (int i = 0; i < itAdapter.imageValues.length; i++)
					{
						if (itAdapter.getLocked(i) == false)
						{
							if (itAdapter.imageValues[i] == 0)
							{
								open.add(uid.get(i));
								openQuoteIds.add(quoteIds[i]);
							}
							else if (itAdapter.imageValues[i] == 1)
							{
								approved.add(uid.get(i));
								approvedQuoteIds.add(quoteIds[i]);
							}
							else if (itAdapter.imageValues[i] == 2)
							{
								declined.add(uid.get(i));
								declinedQuoteIds.add(quoteIds[i]);
							}
						}
					}
					new AlertDialog.Builder(quoteActivity).setTitle(R.string.PleaseConfirm).setMessage(
							getString(R.string.FollowingQuoteChanges, approvedQuoteIds, declinedQuoteIds,
									  openQuoteIds)).setPositiveButton(R.string.YES, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							if (declined.size() > 0)
							{
								// Declined options are updated locally, matched by work order,
								// this screen's equipment and option RN. Nothing is sent to the
								// server here.
								String sql = "UPDATE wo_quote_list SET QuoteStatus = ? WHERE [Work Order Id] = ? AND " +
										"EquipmentId = ? AND QuoteScopeRN = ?";
								String[] args = new String[]
								{ "Declined", workOrderId, equipmentId, "" };

								for (int i = 0; i < declined.size(); i++)
								{
									args[3] = declined.get(i);

									TechAnywhereDroid.getDatabase(Quotes.this).execSQL(sql, args);
								}
							}

							if (approved.size() > 0)
							{
								String[] approvedCopy = new String[approved.size()];
								for (int i = 0; i < approved.size(); i++)
									approvedCopy[i] = approved.get(i);
								
								// Approved options go to SummaryQuote with request code 0, so
								// onActivityResult does not push statuses for this path.
								currentBundle.putBoolean("showMemberText", true);
								Intent j = new Intent(quoteActivity, SummaryQuote.class);
								currentBundle.putStringArray("quoteArray", approvedCopy);
								j.putExtras(currentBundle);
								startActivityForResult(j, 0);
								regularScreen = true;
								getData();
							}

							getData();
						}
					}).setNegativeButton(R.string.NO, null).show();
				}
			}

		});

		Button submitServerBuilder = ((Button) findViewById(R.id.btnSubmitOptionChanges));
		submitServerBuilder.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Reads the fixed-position lists from getQuoteListsByStatus: index 3 accepted ids,
				// 2 approved ids, 4 declined ids, 5 equipment warnings.
				ArrayList<ArrayList<String>> quotesToBinIn = getQuoteListsByStatus();
				ArrayList<String> accepted = quotesToBinIn.get(3), approved = quotesToBinIn.get(2),
								  declined = quotesToBinIn.get(4), equipWorkOrderWarning = quotesToBinIn.get(5);
				JSONObject result;
				try
				{
					// Precondition failures block submission only when some option is marked
					// Approved.
					result = canQuotesBeApproved(Quotes.this);
					if (approved.size() > 0)
					// if any of the quotes have been marked for approval
					{
						if (result.getBoolean("result") == false)
						// if any of the quotes cannot be approved then alert user of the problem and stop execution if
						// there are any approved quotes
						{
							AlertDialog.Builder alert = new AlertDialog.Builder(quoteActivity)
									.setIconAttribute(android.R.attr.alertDialogIcon).setTitle(R.string.Error)
									.setMessage(result.getString("message")).setNeutralButton(R.string.OK,
																							  null).setCancelable(
											false);
							alert.show();
							return;
						}
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}

				// Nothing changed, so only a notice is shown.
				if ((accepted.size() == 0) && (approved.size() == 0) && (declined.size() == 0))
				{
					new AlertDialog.Builder(quoteActivity).setIconAttribute(android.R.attr.alertDialogIcon)
							.setTitle(R.string.NoChange).setMessage(R.string.NoQuoteOptionsWereUpdated)
							.setNeutralButton(R.string.OK, null).setCancelable(false).show();
				}
				else if (((accepted.size() > 0) && (approved.size() > 0)) || ((accepted.size() > 0) && (declined
						.size() > 0)) || ((approved.size() > 0) && (declined.size() > 0)))
				// conflicting quote actions - report error
				{
					// Any two non-empty categories are refused. A single submission may only
					// accept, only approve or only decline.
					new AlertDialog.Builder(quoteActivity).setIconAttribute(android.R.attr.alertDialogIcon)
							.setTitle(R.string.Error).setMessage(R.string.DoQuoteActionsSeparately).setNeutralButton(
							R.string.OK, null)
							.setCancelable(false).show();
				}
				else if (equipWorkOrderWarning.size() > 0)
				{
					// Approved options whose equipment is not active on the work order block
					// submission, and the message lists each one.
					new AlertDialog.Builder(quoteActivity).setIconAttribute(android.R.attr.alertDialogIcon).setTitle(
							R.string.Error).setMessage(TechAnywhereDroid.prepareErrorMessage(getString(
							R.string.FollowingQuoteOptionsSinceEquipmentIsNotUsableInTechAnywhere),
																							 equipWorkOrderWarning))
							.setNeutralButton(
									R.string.OK, null).setCancelable(false).show();
				}
				else
				{
					// After confirmation, beginSubmissionProcess recomputes the lists from the
					// spinners and routes them.
					new AlertDialog.Builder(quoteActivity).setTitle(R.string.PleaseConfirm).setMessage(
							getString(R.string.FollowingQuoteChangesWithAccepted, approved.toString(),
									  accepted.toString(), declined.toString())).setPositiveButton(R.string.YES,
																								   new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							beginSubmissionProcess();
						}
					}).setNegativeButton(R.string.NO, null).setCancelable(false).show();
				}
			}
		});
		// The first load, run after every listener and field is set because getData reads them.
		getData();
	}

	/**
	 * Back from the approval mode returns to the spinner list instead of closing the screen.
	 */
	public void onBackPressed()
	{
		if (regularScreen)
			finish();
		else
		{
			regularScreen = true;
			getData();
		}
	}
}
