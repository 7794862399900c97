/*
 * Shows a work order's invoice totals, discounts and payments from the local SQLite database, and
 * keeps one pending row for the order in wo_transaction_list. Each time the window gains focus,
 * getData reloads the figures into the totals fields and rebuilds the list, and createTrans writes
 * those totals to the pending row, so getData must run first. Adding or editing opens PaymentEdit
 * or DiscountEdit. Signing may first run a chain of customer question dialogs built from stored
 * JSON and save the answers, then captures a signature. Later activity results and a location
 * lookup lead to choosing the next work order status, which is recorded through changeStatus or
 * completeWO.
 */
package com.lorrilia.techanywhere;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrilia.helpers.ReceiptParams;
import com.lorrilia.helpers.XOi;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Payment extends BaseActivity implements View.OnClickListener {
	/**
	 * Record numbers (RN) of the list rows in display order, discounts first and payments after;
	 * getData rebuilds it, and both list listeners use the clicked position directly as an index
	 * into it.
	 */
	private ArrayList<String> uid = new ArrayList<String>();
	public String currentWOId = "";
	public String currentWODateScheduled;
	private String currentWOTimeScheduled;
	private String currentWOTechRn;
	private Bundle currentBundle;
	/**
	 * "0" means no pending transaction RN is known yet; onWindowFocusChanged then runs createTrans
	 * and getExistingTranRN, and the discount paths reset it to "0" to force that again.
	 */
	private String currentTranRN = "0";
	/**
	 * Sum of the Amount column over the listed payment lines, rescaled to 2 decimals by getData;
	 * passed to PaymentEdit as "payment_exceeds".
	 */
	private BigDecimal currentPaymentTotal = new BigDecimal("0");
	/**
	 * ttl, tb, tr and tx hold x[0], x[1], x[2] and x[3] of Calculations.invoiceSummary (shown on
	 * screen as invoice total, tax base, tax rate and sales tax); createTrans writes them, so they
	 * are only current after getData.
	 */
	private BigDecimal ttl = new BigDecimal(0);
	private BigDecimal tb = new BigDecimal(0);
	private BigDecimal tr = new BigDecimal(0);
	private BigDecimal tx = new BigDecimal(0);
	/**
	 * Invoice total minus sales tax, unscaled; sent to DiscountEdit as "total".
	 */
	private BigDecimal adjusted_subtotal = new BigDecimal(0);
	/**
	 * Invoice total minus currentPaymentTotal; a negative value blocks signing in onClick.
	 */
	private BigDecimal totalDue = new BigDecimal(0);
	/**
	 * Inline signature dialog view, set only on non-phone devices by buildSignatureArea and null
	 * before that; the request-code-2 result and onConfigurationChanged read it.
	 */
	private View signatureView;
	/**
	 * The question dialog currently shown; validateQuestionAnswer reads its widgets, so it must be
	 * the dialog for the index being validated.
	 */
	private AlertDialog qaAlertDialog;
	/**
	 * Number of discount rows at the top of the list; list positions below it are discounts, and
	 * positions from it onward are payments.
	 */
	private int startingPosition;
	/**
	 * Set by the first OK click in the status dialog; later clicks return at once, so the status
	 * is applied only once.
	 */
	public boolean hasClicked = false;
	public String latitude = "";
	public String longitude = "";
	/**
	 * Result code DiscountEdit returns for request 5000, which makes onActivityResult reload the
	 * data and rewrite the pending transaction.
	 */
	public static final int	REFRESH = 1000;
	private String siteName;
	
	//-----------------------------------------
	//		Questions & Answers Constants
	//-----------------------------------------
	private static final int QA_FREE_FORM		= 0;
	/**
	 * getQuestionType picks among these types by the size and content of a question's
	 * possible_answers; any list it does not recognise becomes QA_ARRAY.
	 */
	private static final int QA_STAR_NO_HALVES 	= 1; //rating stars no halves
	private static final int QA_STAR_HALVES 	= 2; //rating stars with halves
	private static final int QA_RATING_NO_HALVES= 3; //rating numeric with whole points
	private static final int QA_RATING_HALVES	= 4; //rating numeric with half points
	private static final int QA_ARRAY			= 5; //drop down list
	private static final int QA_YN		 		= 6; //simple yes/no

	/**
	 * Request code for the location settings screen opened on the status path; its result makes
	 * onActivityResult run requestLocation again.
	 */
	private static final int SETTINGS_INTENT = 2000; 
	/**
	 * Created only when deeplink integration is on and the device is not a phone, and passed to
	 * the inline signature dialog; otherwise it stays null.
	 */
	private ReceiptParams receiptParams;
	/**
	 * Status selection dialog built by locationRequestFinished; its OK handler finds the spinner
	 * through this field.
	 */
	public AlertDialog alertDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.payment);

		// The launching intent must supply these extras; if it has none, getExtras returns null
		// and the getString calls throw.
		Bundle extras = getIntent().getExtras();
		currentBundle = extras;
		currentWOId = extras.getString("wo_id");
		currentWODateScheduled = extras.getString("wo_date");
		currentWOTimeScheduled = extras.getString("wo_time");
		currentWOTechRn = extras.getString("wo_tech_rn");
		siteName = extras.getString("siteName");
		setTitle(getString(R.string.paymentTitle, currentWOId, siteName));
		
		((Button)this.findViewById(R.id.btnAdd)).setOnClickListener(this);
		((Button)this.findViewById(R.id.btnSign)).setOnClickListener(this);
		boolean bDiscount = false;
		// org.json's getBoolean throws when the key is missing, so a missing configEnableDiscounts
		// leaves bDiscount false and the discount button hidden.
		try {
			bDiscount = TechAnywhereDroid.configs.getBoolean("configEnableDiscounts");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(bDiscount) {
			((Button)this.findViewById(R.id.btnAddDiscount)).setOnClickListener(this);
		} else {
			this.findViewById(R.id.btnAddDiscount).setVisibility(View.GONE); 
		}
		// Starts SignatureCapture's share-link work for this order early, with receiptParams in
		// the RETRIEVING state, so the inline signature dialog can use it later.
		if(XOi.isDeeplinkIntegrationOn() && !TechAnywhereDroid.isPhone(this))	{
			receiptParams = new ReceiptParams("", SignatureCapture.VISION_LINK_STATUS.RETRIEVING);
			SignatureCapture.startThreadForBuildingShareLink(this,currentWOId, receiptParams);	
		}
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig); //always call superclass first

		// After a rotation, records the new size of the inline signature pad in screenVariables,
		// but only once the inline signature view exists.
		if(signatureView != null) {
			try {
				final View sigview = signatureView.findViewById(R.id.sigview);
				screenVariables.put("signatureWidth", sigview.getWidth());
				screenVariables.put("signatureHeight", sigview.getHeight());
			} catch (JSONException e) {}
		}
	}

	public void onSaveInstanceState(Bundle outState) {
		// Saves the technician id and the config JSON as text so onRestoreInstanceState can put
		// them back into the static TechAnywhereDroid fields.
		super.onSaveInstanceState(outState);
		outState.putString("TechId", TechAnywhereDroid.TechnicianId);
		outState.putString("configs", TechAnywhereDroid.configs.toString());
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

	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		// Returns homeResult to the caller and finishes; onActivityResult here passes the same
		// code upward when a child returns it, so the whole chain of screens unwinds.
		case R.id.aedhome:
			setResult(TechAnywhereDroid.homeResult);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Runs on every focus gain, including return from child activities and after dialogs
		// close, so the list and totals always reflect the latest database writes. getData must
		// come first because createTrans writes the ttl/tb/tr/tx values it sets, and
		// getExistingTranRN then reads the RN of the pending row createTrans just inserted or
		// updated.
		if(hasFocus) {
			this.getData(currentWOId);
			if(currentTranRN.equals("0")) {
				this.createTrans();
				this.getExistingTranRN();
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	public void onClick(final View v) {
		switch(v.getId()) {
		// Opens PaymentEdit for a new payment (payment_rn "0"). It passes the running payment
		// total, the invoice total as payment_max and the formatted amount due. Request code 0 has
		// no branch of its own in onActivityResult, so the refresh comes from the next focus gain.
		case R.id.btnAdd:
			Bundle bundle2 = new Bundle();
			bundle2.putString("wo_id", currentWOId);
			bundle2.putString("wo_date", currentWODateScheduled);
			bundle2.putString("wo_time", currentWOTimeScheduled);
			bundle2.putString("payment_rn", "0");
			bundle2.putString("paymentTrans", currentTranRN);
			bundle2.putString("payment_exceeds", currentPaymentTotal.toString());
			bundle2.putString("payment_max", ttl.toString());
			bundle2.putString("totalDue", "$" + totalDue.toPlainString());
			bundle2.putString("siteName", siteName);

			Intent paymentEditIntent = new Intent(this, PaymentEdit.class);
			paymentEditIntent.putExtras(bundle2);
			this.startActivityForResult(paymentEditIntent, 0);
			break;

		case R.id.btnAddDiscount:
			// A discount can only be added while the invoice total is above zero; rn "-1" asks
			// DiscountEdit for a new discount, and its REFRESH result is handled under request
			// code 5000.
			if(ttl.compareTo(new BigDecimal(0)) > 0) {
				// Resetting the RN makes the next focus gain run createTrans again, so the pending
				// transaction picks up the discounted totals.
				currentTranRN = "0";
				
				Bundle bundle = new Bundle();
				bundle.putString("workOrderId", currentWOId);
				bundle.putString("total", adjusted_subtotal.toPlainString());
				bundle.putString("rn", "-1");							
				bundle.putString("siteName", siteName);
				Intent discountEditIntent = new Intent(Payment.this, DiscountEdit.class);
				discountEditIntent.putExtras(bundle);
				startActivityForResult(discountEditIntent,5000);
			} else {
				new AlertDialog.Builder(Payment.this)
				.setTitle(R.string.Error)
				.setIconAttribute(android.R.attr.alertDialogIcon)
				.setMessage(R.string.DiscountCannotBeAddedWhenSubtotalZeroOrLower)
				.setPositiveButton(R.string.OK, null)
				.show();
			}
			break;

		case R.id.btnSign:
			// Signing is blocked only when payments exceed the invoice, meaning totalDue is below
			// zero; a zero or positive amount due may proceed.
			if(totalDue.compareTo(new BigDecimal(0)) < 0) {
				new AlertDialog.Builder(Payment.this)
				.setTitle(R.string.Error)
				.setIconAttribute(android.R.attr.alertDialogIcon)
				.setMessage(R.string.NoInvoiceWithTotalDueLessThanZero)
				.setPositiveButton(R.string.OK, null)
				.show();
			} else {
				final boolean isPhone = TechAnywhereDroid.isPhone(this);
				String[] codParams = {currentWOId, currentWODateScheduled, currentWOTimeScheduled};
				// Reads the work code of this exact scheduled visit, lowercased, to choose a
				// work-code-specific question set.
				Cursor codCursor = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT [Work Code] FROM wo_list WHERE [Work Order Id] = ? AND [Date Scheduled] = ? AND [Time Scheduled] = ?", codParams);
				String workCode = "";
				if(codCursor.moveToFirst()) {
					workCode = codCursor.getString(0).toLowerCase(Locale.getDefault());
				}
				codCursor.close();

				//special QA, based on the work code
				Cursor cursor2 = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT rmteaccssqry_dtst_qry FROM rmteaccssqry WHERE rmteaccssqry_dtst_nme = ?", new String[]{"customer_qa"});
				String customer_qa = "";
				if(cursor2.moveToFirst()) {
					customer_qa = cursor2.getString(0);
				}
				cursor2.close();
				cursor2 = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT rmteaccssqry_dtst_qry FROM rmteaccssqry WHERE rmteaccssqry_dtst_nme = ?", new String[]{"customer_qa_" + workCode});
				if(cursor2.moveToFirst()) {
					customer_qa = cursor2.getString(0);
				}

				// A non-empty question set leads into the question flow; with none, the signature
				// area opens directly.
				if(!customer_qa.equals("")) {
					final String customerQa = customer_qa;
					cursor2.close();
					// Looks for answers already saved and untransmitted for this order; insertQA
					// gives their RNs the "QA" prefix this query matches.
					Cursor processedCursor = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT * FROM wo_closing_script_list WHERE [Work Order Id] = ? AND LOWER(Transmitted) = 'n' AND RN LIKE 'QA%'", new String[]{currentWOId});

					if(processedCursor.moveToFirst()) {
						if(processedCursor.getCount() > 0) {
							processedCursor.close();
							//ask if the user wants to reanswer these questions and then pop up the new questions
							new AlertDialog.Builder(Payment.this)
							.setTitle(R.string.PleaseConfirm)
							.setIconAttribute(android.R.attr.alertDialogIcon)
							.setMessage(R.string.AnswerQandAQuestionsAgainQuestion)
							.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									//just run all the questions again
									startQuestionDialog(isPhone, customerQa);
								}
							})
							.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog, int whichButton) {
									//user doesn't want to re-do the questions, so show the sig box
									buildSignatureArea(isPhone);
								}
							})
							.show();
						} else {
							processedCursor.close();
							boolean requireQa = false;
							try {
								requireQa = TechAnywhereDroid.configs.getBoolean("configRequireQA");
							} catch (JSONException e) {}
							if(!requireQa) {
								new AlertDialog.Builder(Payment.this)
								.setTitle(R.string.QandAQuestions)
								.setIconAttribute(android.R.attr.alertDialogIcon)
								.setMessage(R.string.FillOutQandAQuestionsQuestion)
								.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										startQuestionDialog(isPhone, customerQa);
									}
								})
								.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener(){
									public void onClick(DialogInterface dialog, int whichButton) {
										//user doesn't want to do the questions, so show the sig box
										buildSignatureArea(isPhone);
									}
								})
								.show();
							} else {
								startQuestionDialog(isPhone, customer_qa);
							}
						}
					} else {
						processedCursor.close();
						// With configRequireQA true the questions start without asking; when it is
						// false or missing, the user may skip straight to the signature.
						boolean requireQa = false;
						try {
							requireQa = TechAnywhereDroid.configs.getBoolean("configRequireQA");
						} catch (JSONException e) {}
						if(!requireQa) {
							new AlertDialog.Builder(Payment.this)
							.setTitle(R.string.QandAQuestions)
							.setIconAttribute(android.R.attr.alertDialogIcon)
							.setMessage(R.string.FillOutQandAQuestionsQuestion)
							.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									startQuestionDialog(isPhone, customerQa);
								}
							})
							.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog, int whichButton) {
									//user doesn't want to do the questions, so show the sig box
									buildSignatureArea(isPhone);
								}
							})
							.show();
						} else {
							startQuestionDialog(isPhone, customer_qa);
						}
					}
				} else {
					cursor2.close();
					buildSignatureArea(isPhone);
				}
			}
			break;
		}
	}

	/**
	 * Parses the stored JSON array of question objects and starts at index 0 with an empty answer
	 * list that all dialogs of this run share. If the JSON is malformed, the error is only logged
	 * and neither questions nor a signature area appear.
	 */
	private void startQuestionDialog(boolean isPhone, String customerQa) {
		JSONArray questions;
		try {
			questions = new JSONArray(customerQa);
			buildQuestionDialog(questions, 0, isPhone, new ArrayList<String>());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows one question as a new dialog each time it is called. Each element needs a "question"
	 * string and a "possible_answers" array, and a missing key ends the flow silently. answerArray
	 * is indexed by question position and carries answers across Continue and Previous, so
	 * revisiting a question restores its earlier answer.
	 */
	private void buildQuestionDialog(final JSONArray questionArray, final int index, final boolean phone, final ArrayList<String> answerArray) {
		String question = "";
		final ArrayList<String> possible_answers = new ArrayList<String>();
		final int questionType;
		int layoutNumber;
		try {
			JSONObject jsonQuestion = questionArray.getJSONObject(index);
			question = jsonQuestion.getString("question");
			JSONArray possible_answers_array = jsonQuestion.getJSONArray("possible_answers");
			for(int i = 0; i < possible_answers_array.length(); i++) {
				possible_answers.add(possible_answers_array.getString(i));
			}
			// The question type chooses the layout; star types share one layout and numeric rating
			// types share another.
			questionType = getQuestionType(possible_answers);
			switch(questionType) {
			case QA_STAR_NO_HALVES: case QA_STAR_HALVES:
				layoutNumber = R.layout.qa_star_rating;
				break;
			case QA_RATING_HALVES: case QA_RATING_NO_HALVES:
				layoutNumber = R.layout.qa_rating;
				break;
			case QA_ARRAY:
				layoutNumber = R.layout.qa_array; 
				break;
			case QA_YN:
				layoutNumber = R.layout.qa_yesno;
				break;
			default:
				layoutNumber = R.layout.qa_freeform;
			}
		} catch (JSONException e) {
			return;
		}

		String negativeButtonText = getString(R.string.CONTINUE);
		// Only the last question's button reads FINISH; every earlier one reads CONTINUE.
		if(questionArray.length() - 1 ==  index) {
			negativeButtonText = getString(R.string.FINISH);
		}
		AlertDialog.Builder alert = new AlertDialog.Builder(this);		    
		alert.setView(View.inflate(this, layoutNumber, null));
		alert.setTitle("Customer Question " + (index + 1) + " of " + questionArray.length());

		// Dialog buttons close the dialog when clicked, so on a failed check
		// validateQuestionAnswer rebuilds the same question. Only after the last question passes
		// are the answers saved and the signature area opened.
		alert.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(validateQuestionAnswer(questionType, questionArray, index, phone, answerArray, possible_answers, true)) {
					if(questionArray.length() - 1 == index) {
						insertQA(questionArray, answerArray);
						buildSignatureArea(phone);
					} else {
						buildQuestionDialog(questionArray, index + 1, phone, answerArray);
					}
				}
			}
		});
		// Previous stores the current answer without messages, so an invalid answer is dropped
		// silently before going back. The first question offers Cancel instead, which ends the
		// flow without a signature.
		if(index != 0) {
			alert.setPositiveButton(R.string.PREVIOUS, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int whichButton) {
					validateQuestionAnswer(questionType, questionArray, index, phone, answerArray, possible_answers, false);
					buildQuestionDialog(questionArray, index - 1, phone, answerArray);
				}
			});  
		} else {
			alert.setPositiveButton(R.string.CANCEL, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int whichButton) {
					qaAlertDialog.cancel();
				}
			});
		}


		// Not cancelable, so only the buttons can leave the dialog; the findViewById calls below
		// come after show() so the dialog's content view already exists.
		qaAlertDialog = alert.create();
		qaAlertDialog.setCancelable(false);
		qaAlertDialog.show();	  

		((TextView) qaAlertDialog.findViewById(R.id.question)).setText(question);

		//finish setting up the view
		if(layoutNumber == R.layout.qa_star_rating) {
			RatingBar rb = ((RatingBar)qaAlertDialog.findViewById(R.id.qa_stars));
			LayerDrawable stars = (LayerDrawable) rb.getProgressDrawable();
			// Tints layer 2 of the rating bar's progress drawable, the filled-star layer, yellow.
			stars.getDrawable(2).setColorFilter(Color.YELLOW, PorterDuff.Mode.SRC_ATOP);
			if(questionType == QA_STAR_NO_HALVES) {
				// Whole-star questions get a step of 1; half-star questions keep the layout's own
				// step size.
				rb.setStepSize(1);
			}
			if(answerArray.size() > index) {
				// A stored answer such as "3.5" comes from RatingBar.getRating, so parseFloat
				// reads it back directly.
				rb.setRating(Float.parseFloat(answerArray.get(index)));
			}
		} else if(layoutNumber == R.layout.qa_rating) {
			SeekBar rb = ((SeekBar)qaAlertDialog.findViewById(R.id.qa_seekbar));
			if(questionType == QA_RATING_HALVES) {
				((TextView) qaAlertDialog.findViewById(R.id.qa_rating_text)).setText("1.0");
				// Half-point scale: the 19 values 1.0 to 10.0 map to progress 0 to 18 as (progress
				// + 2) / 2.0. For example, progress 7 gives 4.5. Whole-point ratings use progress
				// + 1 with the layout's own maximum.
				rb.setMax(18);
			}
			rb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					TextView textView = ((TextView) qaAlertDialog.findViewById(R.id.qa_rating_text));
					if(questionType == QA_RATING_NO_HALVES) {
						textView.setText("" + (progress + 1));
					} else {
						textView.setText("" + ((progress + 2) / 2.0));
					}
				}
			});
			if(answerArray.size() > index) {
				if(questionType == QA_RATING_HALVES) {
					// Inverse of the label mapping: answer "4.5" gives 4.5 * 2 - 2 = 7, and whole
					// answer "6" gives progress 5.
					rb.setProgress((int)(Double.parseDouble(answerArray.get(index)) * 2 - 2));
				} else {
					rb.setProgress(Integer.parseInt(answerArray.get(index)) - 1);
				}
			}
		} else if(layoutNumber == R.layout.qa_array) {
			// A blank entry at position 0 means no choice. It also shifts possible_answers so
			// spinner positions match its indices, which validateQuestionAnswer relies on when it
			// reads possible_answers.get(selectedIndex) through the same list.
			possible_answers.add(0, "");
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, possible_answers);
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			dataAdapter.notifyDataSetChanged();
			Spinner spinner = (Spinner) qaAlertDialog.findViewById(R.id.qa_spinner);
			spinner.setAdapter(dataAdapter);
			if(answerArray.size() > index) {
				String selectedItem = answerArray.get(index);
				for(int i = 0; i < possible_answers.size(); i++) {
					if(possible_answers.get(i).equals(selectedItem)) {
						spinner.setSelection(i);
						break;
					}
				}
			}
		} else if(layoutNumber == R.layout.qa_freeform) {
			final EditText ed = ((EditText) qaAlertDialog.findViewById(R.id.qa_freeform_field));
			final CheckBox naCheckBox = ((CheckBox) qaAlertDialog.findViewById(R.id.naCheckbox));
			// Checking N/A disables the text field; validateQuestionAnswer then stores "N/A"
			// whatever the field holds.
			naCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked) {
						ed.setEnabled(false);
					} else {
						ed.setEnabled(true);
					}
				}
			});
			if(!phone) {
				// On non-phone devices the free-form dialog is resized to a fixed 600 by 500
				// pixels.
				qaAlertDialog.getWindow().setLayout(600, 500);
			}
			
			if(answerArray.size() > index) {
				String answer = answerArray.get(index);
				// A stored "N/A" restores the checked box; any other stored text, including text
				// rejected for a pipe, refills the field.
				if(answer.equals("N/A")) {
					naCheckBox.setChecked(true);
					ed.setEnabled(false);
				} else {
					ed.setText(answer);
				}
			}
			
		} else if(layoutNumber == R.layout.qa_yesno) {
			if(answerArray.size() > index) {
				String answer = answerArray.get(index);
				// Yes/no answers are stored as lowercase "yes", "no" and "n/a", not as the "Y",
				// "N" and "N/A" strings that identified the type.
				if(answer.equals("yes")) {
					((RadioButton) qaAlertDialog.findViewById(R.id.qa_yes_rb)).setChecked(true);
				} else if(answer.equals("no")) {
					((RadioButton) qaAlertDialog.findViewById(R.id.qa_no_rb)).setChecked(true);
				} else if(answer.equals("n/a")) {
					((RadioButton) qaAlertDialog.findViewById(R.id.qa_na_rb)).setChecked(true);
				}
			}
		}
	}

	/**
	 * Reads the current dialog's widgets for the question type and stores the result string in
	 * answerArray at index, replacing or appending. It returns false when nothing usable was
	 * entered; with showMessages it also shows a toast and rebuilds the same question. Answers are
	 * only added as questions advance one at a time, so index never exceeds answerArray.size() and
	 * the append always lands at index.
	 */
	private boolean validateQuestionAnswer(int questionType, JSONArray questionArray, int index, boolean phone, ArrayList<String> answerArray, ArrayList<String> possible_answers, boolean showMessages) {
		String result = "";
		if(questionType == QA_YN) {
			RadioButton yesButton = (RadioButton) qaAlertDialog.findViewById(R.id.qa_yes_rb);
			RadioButton noButton = (RadioButton) qaAlertDialog.findViewById(R.id.qa_no_rb);
			RadioButton naButton = (RadioButton) qaAlertDialog.findViewById(R.id.qa_na_rb);
			if(!yesButton.isChecked() && !noButton.isChecked() && !naButton.isChecked()) {
				//no button was checked
				if(showMessages) {
					Toast.makeText(this, R.string.PleaseMakeSelection, Toast.LENGTH_SHORT).show();
					buildQuestionDialog(questionArray, index, phone, answerArray);
				}
				return false;
			} else {
				if(yesButton.isChecked()) {
					result = "yes";
				} else if(noButton.isChecked()) {
					result = "no";
				} else if(naButton.isChecked()) {
					result = "n/a";
				}
			}
		} else if(questionType == QA_STAR_HALVES || questionType == QA_STAR_NO_HALVES) {
			RatingBar rb = ((RatingBar)qaAlertDialog.findViewById(R.id.qa_stars));
			// A rating of 0 means no star was chosen.
			if(rb.getRating() == 0) {
				//no rating made
				if(showMessages) {
					Toast.makeText(this, "Please make a rating.", Toast.LENGTH_SHORT).show();
					buildQuestionDialog(questionArray, index, phone, answerArray);
				}
				return false;
			} else {
				// Float text, so a whole rating is stored as "4.0" and a half rating as "3.5".
				result = "" + rb.getRating();
			}
		} else if(questionType == QA_RATING_NO_HALVES || questionType == QA_RATING_HALVES) {
			SeekBar rb = ((SeekBar)qaAlertDialog.findViewById(R.id.qa_seekbar));
			if(questionType == QA_RATING_NO_HALVES) {
				// A seek bar always has a position, so numeric ratings never fail; progress 0
				// stores "1" or "1.0".
				result = "" + (rb.getProgress() + 1);
			} else {
				result = "" + ((rb.getProgress() + 2) / 2.0);
			}
		} else if(questionType == QA_ARRAY) {
			Spinner spinner = (Spinner) qaAlertDialog.findViewById(R.id.qa_spinner);
			int selectedIndex = spinner.getSelectedItemPosition();
			// Position 0 is the blank entry inserted when the dialog was built.
			if(selectedIndex == 0) {
				if(showMessages) {
					Toast.makeText(this, R.string.PleaseMakeSelection, Toast.LENGTH_SHORT).show();
					buildQuestionDialog(questionArray, index, phone, answerArray);
				}
				return false;
			} else {
				result = possible_answers.get(selectedIndex);
			}
		} else if(questionType == QA_FREE_FORM) {
			EditText ed = ((EditText) qaAlertDialog.findViewById(R.id.qa_freeform_field));
			CheckBox cd = ((CheckBox) qaAlertDialog.findViewById(R.id.naCheckbox));
			if(cd.isChecked()) {
				result = "N/A"; 
			} else {
				if(ed.getText().toString().trim().equals("")) {
					//no free form answer made
					if(showMessages) {
						Toast.makeText(this, R.string.PleaseAnswerQuestion, Toast.LENGTH_SHORT).show();
						buildQuestionDialog(questionArray, index, phone, answerArray);
					}
					return false;
				} else {
					// Text containing "|" is rejected but still stored untrimmed, so the rebuilt
					// dialog shows it for editing; a later valid answer overwrites it.
					if(ed.getText().toString().trim().contains("|")) {
						if(index < answerArray.size()) {
							answerArray.set(index, ed.getText().toString());
						} else {
							answerArray.add(ed.getText().toString());
						}
						if(showMessages) {
							Toast.makeText(Payment.this, R.string.PleaseRemoveCharacterPipe, Toast.LENGTH_SHORT).show();
							buildQuestionDialog(questionArray, index, phone, answerArray);
						}
						return false;
					} else {
						result = ed.getText().toString();
					}
				}
			}
		}
		if(index < answerArray.size()) {
			answerArray.set(index, result);
		} else {
			answerArray.add(result);
		}

		return true;
	}

	/**
	 * Matches by list size plus membership, so order and duplicates among the required values do
	 * not matter. For example, ["5","4","3","2","1"] gives QA_STAR_NO_HALVES, while ["Y","N"] has
	 * size 2 and falls through to QA_ARRAY. An empty list is free form.
	 */
	private int getQuestionType(ArrayList<String> possible_answers) {

		if(possible_answers.isEmpty()) {
			return QA_FREE_FORM;
		}

		if(possible_answers.size() == 3) {
			if(possible_answers.contains("Y") && possible_answers.contains("N") && possible_answers.contains("N/A")) {
				return QA_YN;
			}
		} else if(possible_answers.size() == 5) {
			if(possible_answers.contains("1") && possible_answers.contains("2") && possible_answers.contains("3") && possible_answers.contains("4") && possible_answers.contains("5")) {
				return QA_STAR_NO_HALVES;
			}
		} else if(possible_answers.size() == 9) {
			if(possible_answers.contains("1") && possible_answers.contains("1.5") && possible_answers.contains("2") && possible_answers.contains("2.5") && possible_answers.contains("3") && possible_answers.contains("3.5") && possible_answers.contains("4") && possible_answers.contains("4.5") && possible_answers.contains("5")) {
				return QA_STAR_HALVES;
			}
		} else if(possible_answers.size() == 10) {
			if(possible_answers.contains("1") && possible_answers.contains("2") && possible_answers.contains("3") && possible_answers.contains("4") && possible_answers.contains("5") && possible_answers.contains("6") && possible_answers.contains("7") && possible_answers.contains("8") && possible_answers.contains("9") && possible_answers.contains("10")) {
				return QA_RATING_NO_HALVES;
			}
		} else if(possible_answers.size() == 19) {
			if(possible_answers.contains("1") && possible_answers.contains("1.5") && possible_answers.contains("2") && possible_answers.contains("2.5") && possible_answers.contains("3") && possible_answers.contains("3.5") && possible_answers.contains("4") && possible_answers.contains("4.5") && possible_answers.contains("5") && possible_answers.contains("5.5") && possible_answers.contains("6") && possible_answers.contains("6.5") && possible_answers.contains("7") && possible_answers.contains("7.5") && possible_answers.contains("8") && possible_answers.contains("8.5") && possible_answers.contains("9") && possible_answers.contains("9.5") && possible_answers.contains("10")) {
				return QA_RATING_HALVES;
			}
		}
		return QA_ARRAY;
	}

	/**
	 * Builds one row per answer: order id, question text, answer, an RN of "QA", the 1-based
	 * number and the current millisecond time, and transmitted "n". All rows of one run share the
	 * same time value. A JSON error inserts nothing and shows a toast.
	 */
	private void insertQA(JSONArray questionArray, ArrayList<String> answerArray) {
		Calendar c = Calendar.getInstance();
		try {
			JSONArray tableInsertArray = new JSONArray();
			for(int i = 0; i < answerArray.size(); i++) {
				String question = questionArray.getJSONObject(i).getString("question");
				JSONArray insertArray = new JSONArray();
				insertArray.put(currentWOId);
				insertArray.put(question);
				insertArray.put(answerArray.get(i));
				insertArray.put("QA " + (i + 1) + " " + c.getTime().getTime());
				insertArray.put("n");
				tableInsertArray.put(insertArray);
			}
			SQLiteConnection.buildSpecialInsertSQL(TechAnywhereDroid.getDatabase(this), "wo_closing_script_list", null, tableInsertArray);
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.ErrorInsertingQandAQuestions, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Phones open SignatureCapture as an activity under request 55, whose results 1, 2 and 3
	 * onActivityResult handles. Other devices build the inline dialog, keep it in signatureView
	 * and record the pad size in screenVariables.
	 */
	private void buildSignatureArea(final boolean isPhone) {
		if(isPhone) {
			Bundle bundle = new Bundle();
			bundle.putString("wo_id", currentWOId);
			bundle.putString("wo_date", currentWODateScheduled);
			bundle.putBoolean("wo_cod", true);
			bundle.putString("wo_time", currentWOTimeScheduled);
			bundle.putString("siteName", siteName);
			final Intent i = new Intent(this, SignatureCapture.class);
			i.putExtras(bundle);
			startActivityForResult(i, 55);
		} else {
			View tsd = SignatureCapture.buildTrueSignatureDialog(this, this.currentWOId, this.currentWODateScheduled, this.currentWOTimeScheduled, true, receiptParams);
			signatureView = tsd;
			final View sigview = tsd.findViewById(R.id.sigview);
			try {
				screenVariables.put("signatureWidth", sigview.getWidth());
				screenVariables.put("signatureHeight", sigview.getHeight());
			} catch (JSONException e) {}
		}
	}

	/**
	 * Takes the RN of the first pending row, untransmitted and not signed off, for this order; if
	 * none exists, currentTranRN is left unchanged.
	 */
	private void getExistingTranRN() {
		String[] params = {this.currentWOId};
		Cursor c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT RN FROM wo_transaction_list WHERE [Work Order Id] = ? AND Transmitted = 'n' AND SignedOff = 'n'", params);
		if(c.moveToFirst()) {
			currentTranRN = c.getString(0);
		}
		c.close();
	}

	/**
	 * Writes the current totals to the order's pending transaction row: x holds the INSERT
	 * parameters in column order and y the UPDATE parameters, with the pending RN last. A new
	 * row's RN is the current time in yyMMddHHmmssS form. With full receipts, totals already on
	 * transmitted or signed-off rows are subtracted, so the pending row holds only the remainder.
	 */
	private void createTrans() {
		Calendar now = Calendar.getInstance();
		SimpleDateFormat mdyFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		SimpleDateFormat rn_format = new SimpleDateFormat("yyMMddHHmmssS", Locale.getDefault());

		String[] x = {tx.toString(),this.currentWOId, mdyFormat.format(now.getTime()), rn_format.format(now.getTime()), tr.toString(), tb.toString(), ttl.toString()};
		String[] y = new String[6];
		String[] dateParams = {this.currentWOId};
		Cursor dateCursor = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT RN FROM wo_transaction_list WHERE [Work Order Id] = ? AND Transmitted = 'n' AND SignedOff = 'n'", dateParams);
		boolean rnFound = false;
		if(dateCursor.moveToFirst()) {
			rnFound = true;
			y[0] = x[0];
			y[1] = mdyFormat.format(now.getTime());
			y[2] = x[4];
			y[3] = x[5];
			y[4] = x[6];
			y[5] = dateCursor.getString(0);
		}

		boolean fullReceipt;
		try {
			// org.json throws when configFullReceipt is missing, and the catch then defaults to
			// full receipts.
			fullReceipt = TechAnywhereDroid.configs.getBoolean("configFullReceipt");
		} catch (JSONException e) {
			Log.d("TA: Errors","No configFullReceipt found.");
			fullReceipt = true;
		}
		if(fullReceipt) {
			dateCursor.close();
			dateCursor = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT SUM([Sales Tax]), SUM([Tax Base]), SUM([Invoice Total]) FROM wo_transaction_list WHERE [Work Order Id] = ? AND (Transmitted = 'y' OR SignedOff = 'y')", dateParams);
			// SUM returns NULL when no earlier rows match, so the amounts stay whole. Otherwise,
			// for example, ttl 150.00 with 100.00 already signed off leaves 50.00 as the pending
			// Invoice Total, and tax and tax base are reduced the same way.
			if(dateCursor.moveToFirst() && dateCursor.getString(0) != null) {
				y[0] = (x[0] = tx.subtract(new BigDecimal(dateCursor.getString(0))).setScale(2).toString());
				y[3] = (x[5] = tb.subtract(new BigDecimal(dateCursor.getString(1))).setScale(2).toString());
				y[4] = (x[6] = ttl.subtract(new BigDecimal(dateCursor.getString(2))).setScale(2).toString());
			}  
		}

		if(rnFound) {
			TechAnywhereDroid.getDatabase(this).execSQL("UPDATE wo_transaction_list SET [Sales Tax] = ?, [Date and Time] = ?, [Sales Tax Rate] = ?, [Tax Base] = ?, [Invoice Total] = ? WHERE RN = ?", y);
		} else {
			//no previous transaction exists.
			TechAnywhereDroid.getDatabase(this).execSQL("INSERT INTO wo_transaction_list ([Sales Tax], [Payment Method], [Check Number], [CC Approval], [Work Order Id], [Date and Time], Transmitted, RN, [Sales Tax Rate], [Tax Base], [Invoice Total],[Invoice Number], SignedOff) VALUES(?,'','','',?,?,'n',?,?,?,?,'','n')", x);
		}
		dateCursor.close();
	}

	
	/**
	 * Checks run in order: the email request first, then a homeResult from any child, which
	 * unwinds this screen too, then individual request codes, and finally any leftover result 55,
	 * which is passed up and finishes.
	 */
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent i) {
		if(requestCode == SignatureCapture.EMAIL_REQUEST_CODE){
			SignatureCapture.handleEmailResponseCode(this,currentWOId,currentWODateScheduled,currentWOTimeScheduled);
		} 
		else if(resultCode == TechAnywhereDroid.homeResult) {
			this.setResult(TechAnywhereDroid.homeResult);
			this.finish();
		} else if(requestCode == SETTINGS_INTENT) {
			requestLocation();
		} else if(requestCode == 2) {
			// Request 2 is the return from location settings opened from the inline signature
			// dialog. If the save button's tag shows a receipt was already generated, only the
			// status path's location is requested; otherwise the signature's own location request
			// resumes.
			final View tsd = this.signatureView;
			final SignatureView sv = (SignatureView) tsd.findViewById(R.id.sigview);
			final EditText signeeField = (EditText) tsd.findViewById(R.id.signeeField);
			Button btnSave = (Button)tsd.findViewById(R.id.save_button);
			if(btnSave.getTag() != null && btnSave.getTag().toString().equals("receiptGenerated")) {
				SignatureCapture.requestLocation(SignatureCapture.PATHS.COD_WORK_ORDER, null);				
			} else {
				SignatureCapture.requestLocationForTrueSignatureDialog(this,true, signeeField , sv, this.currentWOId, this.currentWODateScheduled, this.currentWOTimeScheduled, true, btnSave, null); 
			}
		} else if(requestCode == 4) {
			this.gMapsURL = i.getExtras().getString("location");
			this.setResult(55);
			this.finish();
		} else if(requestCode == 55 && (resultCode == 1 || resultCode == 2)) {
			this.setResult(55);
			this.finish();
		} else if(requestCode == 5000 && resultCode == REFRESH) {
			getData(currentWOId);
			createTrans();
		} else if(requestCode == 55 && resultCode == 3) {
			gMapsURL = i.getStringExtra("gMapsURL");
			startLocationProcessForStatusChange();
		} else if(resultCode == 55) {
			this.setResult(55);
			this.finish();
		}
	}

	/**
	 * Looks up a location on a worker thread while a progress dialog shows. Defaults are a
	 * 5-minute old-fix limit and a 30-second wait, overridden from configs. Keys are read in order
	 * in one try, so a missing key keeps the defaults of every later setting. The finally block
	 * always returns to the UI thread to close the dialog and continue, even after an exception,
	 * with gMapsURL then unchanged.
	 */
	private void requestLocation() {
		final ProgressDialog pleaseWait = ProgressDialog.show(this, this.getString(R.string.PleaseWait), getString(R.string.DeterminingLocation));
		new Thread() {
			public void run() {
				try {
					long oldGpsFixTimeout = 5L * 60L * 1000L;
					long waitTimeout = 30 * 1000L;
					boolean requireGps = false;
					boolean useAnyLocationImmediately = true;
					boolean allowPassiveLocation = true;
					try {
						oldGpsFixTimeout = TechAnywhereDroid.configs.getLong("configLastLocationTime");
						waitTimeout = TechAnywhereDroid.configs.getLong("configLocationWaitTimeout");
						requireGps = TechAnywhereDroid.configs.getBoolean("configRequireGPS");
						useAnyLocationImmediately = TechAnywhereDroid.configs.getBoolean("configUseAnyLocationImmediately");
						allowPassiveLocation = TechAnywhereDroid.configs.getBoolean("configAllowPassiveLocation");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					gMapsURL = GpsService.getCurrentLocation(Payment.this, oldGpsFixTimeout, requireGps, useAnyLocationImmediately, allowPassiveLocation, waitTimeout);
				} catch (final Exception e) {
					e.printStackTrace();
				} finally {
					runOnUiThread(new Runnable() {
						public void run() {
							pleaseWait.cancel();
							startLocationProcessForStatusChange();
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Null becomes "". An empty location warns and offers a retry or continuing without one. The
	 * "gpsnotenabled" value opens the GPS prompt with null arguments, which makes its YES use
	 * SETTINGS_INTENT and its NO call locationRequestFinished.
	 */
	private void startLocationProcessForStatusChange() {
		if(gMapsURL == null) {
			gMapsURL = "";
		}
		if(gMapsURL.equals("")) {
			new AlertDialog.Builder(this)
			.setIconAttribute(android.R.attr.alertDialogIcon)
			.setTitle(R.string.Warning)
			.setMessage(R.string.WarningMessageForChangeWorkOrderStatusWithNoLocation)
			.setPositiveButton(R.string.RETRY, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					//retry location
					requestLocation();
				}
			})
			.setNegativeButton(R.string.OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					locationRequestFinished();
				}
			})
			.setCancelable(false)
			.show();
		} else if(gMapsURL.equals("gpsnotenabled")) {
			showGPSDisabledMessage(null, null, null, null);
		} else {
			locationRequestFinished();
		}
	}

	private void locationRequestFinished() {
		// gMapsURL is expected as "latitude,longitude"; for example, "40.1,-75.2" gives latitude
		// "40.1" and longitude "-75.2".
		if(gMapsURL.equals("") || gMapsURL.equals("gpsnotenabled")) {
			latitude = "";
			longitude = "";
		} else {
			String[] location = gMapsURL.split(",");
			latitude = location[0];
			longitude = location[1];
		}
		
		String[] x = {currentWOId, currentWODateScheduled};
		Cursor c = TechAnywhereDroid.getDatabase(Payment.this).rawQuery("SELECT Status, WOTechRn FROM wo_list WHERE [Work Order Id] = ? AND [Date Scheduled] = ?", x);
		String currentStatus = "";
		if(c.moveToFirst()) {
			currentStatus = c.getString(0);
		}
		c.close();
		
		// An order already in "end day travel" needs no new status, so the screen ends with result
		// 1.
		if(currentStatus.equals("end day travel")) {
			Payment.this.setResult(1);
			Payment.this.finish();
		} else {
			final AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setView(View.inflate(this, R.layout.statusselect, null));
			alert.setTitle(R.string.SelectNextStatus);
			alert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

				@SuppressWarnings("deprecation")
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(hasClicked) {
						return;
					} else {
						hasClicked = true;
					}
					Spinner spin = (Spinner)alertDialog.findViewById(R.id.statusSelectSpinner);
					boolean treatCodeAsComplete = false;
					String selection = (String)spin.getSelectedItem();

					try {
						// configStatusTreatAsComplete is a comma list compared after trimming, so
						// " done" matches a selection of "done". If the key is missing, the error
						// is logged and the selection is not treated as complete.
						String[] treatStatuses = TechAnywhereDroid.configs.getString("configStatusTreatAsComplete").split(",");
						for(String status : treatStatuses) {
							if(selection.equals(status.trim())) {
								treatCodeAsComplete = true;
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
					boolean treatAsReschedule = TechAnywhereDroid.treatStatusAsReschedule(selection);
					boolean woStatusIsComplete = selection.equals("completed");
					// 1 = completes the work order, 2 = plain status change
					int action = 2;								
					if(woStatusIsComplete || treatCodeAsComplete) {
						action = 1;
					}
					if(treatAsReschedule) {
						// reschedule dialog mode: 4 after completion, 5 otherwise
						if(action == 1) {
							action = 4;
						} else {
							action = 5;
						}
						
						// Rescheduling is left to the dialog TechAnywhereDroid builds with action
						// 4 or 5, and this screen is not finished here.
						TechAnywhereDroid.buildRescheduleDialog(Payment.this,currentWOId,action,selection);
					} else {
						if(action == 1) {
							// Completing sets the order to "completed" whatever status was picked;
							// afterwards the screen returns 55 to its caller.
							completeWO(selection);
						} else {
							changeStatus(selection);
						}
						Payment.this.setResult(55);
						Payment.this.finish();
					}
				}
			});
			// The dialog is shown before its spinner is looked up, and the adapter is filled after
			// being attached, since each ArrayAdapter.add refreshes the spinner.
			alertDialog = alert.create();
			alertDialog.setCancelable(false);
			alertDialog.show();

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(Payment.this,android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			Spinner spin = (Spinner)alertDialog.findViewById(R.id.statusSelectSpinner);
			spin.setAdapter(adapter);

			String[] params = {"static_status_list"};
			JSONArray statusArray = null;
			Cursor cur = TechAnywhereDroid.getDatabase(Payment.this).rawQuery("SELECT rmteaccssqry_dtst_qry FROM rmteaccssqry WHERE rmteaccssqry_dtst_nme = ?", params);
			if(cur.moveToFirst()) {
				try {
					statusArray = new JSONArray(cur.getString(0));
				} catch (JSONException e) {
					e.printStackTrace();
					new AlertDialog.Builder(Payment.this).setTitle(R.string.CannotCompleteWorkOrder).setMessage(R.string.StatusesCannotBeBuiltErrorMessage).setNeutralButton(R.string.OK, null).show();
				}
			}
			cur.close();
			try {
				// Statuses come from the stored "static_status_list" JSON. "onsite" and "travel"
				// are left out, compared lowercased and trimmed.
				for(int i = 0; statusArray != null && i < statusArray.length(); i++) {
					if(!(statusArray.getString(i).toLowerCase(Locale.getDefault()).trim().equals("onsite") || statusArray.getString(i).toLowerCase(Locale.getDefault()).trim().equals("travel"))) {
						adapter.add(statusArray.getString(i));
					}
				}
			} catch (JSONException e) {
				new AlertDialog.Builder(Payment.this).setTitle(R.string.CannotCompleteWorkOrder).setMessage(R.string.StatusesCannotBeBuilt).setNeutralButton(R.string.OK, null).show();
			}
		}
	}

	@SuppressWarnings("deprecation")
	public void changeStatus(final String newStatus) {
		TechAnywhereDroid.logMessage("timestamping.txt", "Changing work order id " + currentWOId + " to status " + newStatus + ".");
		Calendar c = Calendar.getInstance();
		String sqlDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(c.getTime());
		String sqlTime = (new SimpleDateFormat("HH:mm:ss:SSS", Locale.getDefault())).format(c.getTime());

		// ZONE_OFFSET is in milliseconds and is integer-divided to seconds before being converted
		// to hours. For example, 19800000 gives 19800 / 3600 = 5.5, stored as "5.50", and
		// -18000000 gives "-5.00".
		String gmtOffset = (new BigDecimal(((double)(c.get(Calendar.ZONE_OFFSET) / 1000) / 60.0) / 60.0)).setScale(2, BigDecimal.ROUND_HALF_UP).toString();
		String dstOffset = (new BigDecimal(((double)(c.get(Calendar.DST_OFFSET) / 1000) / 60.0) / 60.0)).setScale(2, BigDecimal.ROUND_HALF_UP).toString();
		String timeZoneName = c.getTimeZone().getID();

		String oldStat = "";
		String woTechRnReportable = "";
		String[] params = {currentWOId, currentWODateScheduled, currentWOTimeScheduled};
		Cursor statusCursor = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT Status, WOTechRn FROM wo_list WHERE [Work Order Id] = ? AND [Date Scheduled] = ? AND [Time Scheduled] = ?", params);
		if(statusCursor.moveToFirst()) {
			oldStat = statusCursor.getString(0);
			woTechRnReportable = statusCursor.getString(1);
		}
		statusCursor.close();
		
		String[] y = {sqlDate, sqlTime, currentWOId, currentWODateScheduled};
		TechAnywhereDroid.getDatabase(Payment.this).execSQL("UPDATE wo_list SET DateCompleted = ?, TimeCompleted = ? WHERE [Work Order Id] = ? AND [Date Scheduled] = ?", y);
		String[] x = {newStatus, currentWOId, currentWODateScheduled, currentWOTimeScheduled};
		TechAnywhereDroid.getDatabase(Payment.this).execSQL("UPDATE wo_list SET Status = ? WHERE [Work Order Id] = ? AND [Date Scheduled] = ? AND [Time Scheduled] = ?", x);

		if(latitude == null) {latitude = "";}
		if(longitude == null) {longitude = "";}
		String[] z = {currentWOId, TechAnywhereDroid.TechnicianId, currentWODateScheduled, oldStat, newStatus, "n", sqlDate + " " + sqlTime, woTechRnReportable, latitude, longitude, "n", gmtOffset, dstOffset, timeZoneName, "", "n/a", "n"};
		// RN is the table's largest RN cast to an integer plus one, or 1 when the table is empty;
		// AutoLaborSent is "n" here.
		TechAnywhereDroid.getDatabase(Payment.this).execSQL("INSERT INTO wo_status_change_list ([Work Order Id], [Technician Id], [Date Scheduled], [Old Status], Status, Transmitted, DateTimeChanged, WOTechRn, RN, Latitude, Longitude, TechOverriden, TimeZone, DST, TimeZoneName, Description, AutoLabor, AutoLaborSent) SELECT ?,?,?,?,?,?,?,?,CASE WHEN MAX(RN) IS NULL THEN 1 ELSE MAX(CAST(RN AS INTEGER))+1 END,?,?,?,?,?,?,?,?,? FROM wo_status_change_list", z);
	}

	@SuppressWarnings("deprecation")
	public void completeWO(final String newStatus){
		TechAnywhereDroid.logMessage("timestamping.txt", "Changing work order id " + currentWOId + " to status " + newStatus + " [which will complete work order].");
		Calendar c = Calendar.getInstance();
		String sqlDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(c.getTime());
		String sqlTime = (new SimpleDateFormat("HH:mm:ss:SSS", Locale.getDefault())).format(c.getTime());
		
		String gmtOffset = (new BigDecimal(((double)(c.get(Calendar.ZONE_OFFSET) / 1000) / 60.0) / 60.0)).setScale(2, BigDecimal.ROUND_HALF_UP).toString();
		String dstOffset = (new BigDecimal(((double)(c.get(Calendar.DST_OFFSET) / 1000) / 60.0) / 60.0)).setScale(2, BigDecimal.ROUND_HALF_UP).toString();
		String timeZoneName = c.getTimeZone().getID();

		String oldStat = "";
		String woTechRnReportable = "";
		String[] params = {currentWOId, currentWODateScheduled, currentWOTimeScheduled};
		Cursor statusCursor = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT Status, WOTechRn FROM wo_list WHERE [Work Order Id] = ? AND [Date Scheduled] = ? AND [Time Scheduled] = ?", params);
		if(statusCursor.moveToFirst()) {
			oldStat = statusCursor.getString(0);
			woTechRnReportable = statusCursor.getString(1);
		}
		statusCursor.close();
		
		String[] y = {sqlDate, sqlTime, currentWOId, currentWODateScheduled};
		TechAnywhereDroid.getDatabase(Payment.this).execSQL("UPDATE wo_list SET DateCompleted = ?, TimeCompleted = ? WHERE [Work Order Id] = ? AND [Date Scheduled] = ?", y);
		String[] x = {"completed", currentWOId, currentWODateScheduled, currentWOTimeScheduled};
		TechAnywhereDroid.getDatabase(Payment.this).execSQL("UPDATE wo_list SET Status = ? WHERE [Work Order Id] = ? AND [Date Scheduled] = ? AND [Time Scheduled] = ?", x);
		TechAnywhereDroid.getDatabase(Payment.this).execSQL("UPDATE wo_requirement_list SET WorkOrderStatus = ? WHERE WOTechRn IN "
                + "(SELECT DISTINCT WOTechRn FROM wo_list WHERE [Work Order Id] = ?) AND WorkOrderStatus = 'Open'", new String[]{"Completed", currentWOId});
		TechAnywhereDroid.getDatabase(Payment.this).execSQL("UPDATE wo_list SET Transmitted = 'n' WHERE [Work Order Id] = ? AND [Date Scheduled] = ?", new String[]{currentWOId, currentWODateScheduled});
		if(latitude == null) {latitude = "";}
		if(longitude == null) {longitude = "";}
		String[] z = {currentWOId, TechAnywhereDroid.TechnicianId, currentWODateScheduled, oldStat, newStatus, "n", sqlDate + " " + sqlTime, woTechRnReportable, latitude, longitude, "n", gmtOffset, dstOffset, timeZoneName, "", "n/a", "y"};
		TechAnywhereDroid.getDatabase(Payment.this).execSQL("INSERT INTO wo_status_change_list ([Work Order Id], [Technician Id], [Date Scheduled], [Old Status], Status, Transmitted, DateTimeChanged, WOTechRn, RN, Latitude, Longitude, TechOverriden, TimeZone, DST, TimeZoneName, Description, AutoLabor, AutoLaborSent) SELECT ?,?,?,?,?,?,?,?,CASE WHEN MAX(RN) IS NULL THEN 1 ELSE MAX(CAST(RN AS INTEGER))+1 END,?,?,?,?,?,?,?,?,? FROM wo_status_change_list", z);
	}
	/**
	 * Rebuilds the totals fields, the uid list and the list adapter. Full receipts show every
	 * discount and payment line; otherwise only untransmitted ones appear. Discount rows are added
	 * first and their count becomes startingPosition, then payment rows follow, each pushing its
	 * RN into uid.
	 */
	private void getData(final String WO) {
		currentPaymentTotal = new BigDecimal("0");

		uid = new ArrayList<String>();

		boolean fullReceipt;
		try {
			fullReceipt = TechAnywhereDroid.configs.getBoolean("configFullReceipt");
		} catch (JSONException e) {
			Log.d("TA: Errors","No configFullReceipt found.");
			fullReceipt = true;
		}

		final BigDecimal[] x = Calculations.invoiceSummary(currentWOId, Payment.this);
		List<String[]> data = new LinkedList<String[]>();
		Cursor c;
		String[] params = {WO};
		if(fullReceipt) {
			c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT TotalBefore, Discount, Description, DiscountPercentage, TotalAfter, RN FROM wo_discount_list WHERE [Work Order Id] = ?", params);
		} else {
			c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT TotalBefore, Discount, Description, DiscountPercentage, TotalAfter, RN FROM wo_discount_list WHERE [Work Order Id] = ? AND Transmitted = 'n'", params);
		}
		if (c.moveToFirst()) {
			while (!c.isAfterLast()) {
				String[] itemData = new String[3];
				itemData[0] = "$" + c.getString(0);
				itemData[2] = "$" + c.getString(4);
				// An empty percentage shows only the amount; otherwise both are shown, for example
				// "$10.00 (5%) - Loyalty".
				if(c.getString(3).equals("")) {
					itemData[1] = "$" + c.getString(1);
				} else {
					itemData[1] = "$" + c.getString(1) + " (" + c.getString(3) + "%)";
				}
				itemData[1] += " - " + c.getString(2);
				//add rn to the uid array
				uid.add(c.getString(5));
				data.add(itemData);
				c.moveToNext();
			}
		}

		c.close();
		startingPosition = uid.size();
		String[] headers = { getString(R.string.SubtotalBefore), getString(R.string.Discount), getString(R.string.SubtotalAfter)};
		if(fullReceipt) {
			c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT Amount, PaymentMethod as 'Payment Method', CheckNumber as 'Reference Number', MaskedCreditCard as [Masked Credit Card], RN FROM wo_transaction_line_list WHERE [Work Order Id] = ?", params);
		} else {
			c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT Amount, PaymentMethod as 'Payment Method', CheckNumber as 'Reference Number', MaskedCreditCard AS [Masked Credit Card], RN FROM wo_transaction_line_list WHERE [Work Order Id] = ? AND Transmitted = 'n'", params);  
		}

		String[] columnNames = c.getColumnNames();
		int[] fontSizes = new int[c.getColumnCount()];

		if (c.moveToFirst()) {
			while (!c.isAfterLast()) {
				// The last column, RN, goes into uid rather than the display row, so each payment
				// row shows Amount, Payment Method, Reference Number and Masked Credit Card.
				String[] itemData = new String[c.getColumnCount() - 1];
				for (int i = 0; i < c.getColumnCount() - 1; i++) {
					itemData[i] = c.getString(i);
				}
				//add rn to the uid array
				uid.add(c.getString(c.getColumnCount() - 1));

				BigDecimal amt = new BigDecimal(c.getString(0));
				currentPaymentTotal = currentPaymentTotal.add(amt);
				data.add(itemData);
				c.moveToNext();
			}
		}
		c.close();
		boolean bFullReceipt = true;
		try {
			bFullReceipt = TechAnywhereDroid.configs.getBoolean("configFullReceipt");
		} catch (JSONException e) {}

		if(bFullReceipt) {
			// On non-full receipts the discount sum excludes signed-off discounts; SUM returns
			// NULL with no rows, which leaves 0.
			c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT SUM(Discount) FROM wo_discount_list WHERE [Work Order Id] = ?", new String[]{currentWOId});
		} else {
			c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT SUM(Discount) FROM wo_discount_list WHERE [Work Order Id] = ? AND SignedOff = 'n'", new String[]{currentWOId});
		}

		BigDecimal discountTotal = new BigDecimal(0);
		if(c.moveToFirst()) {
			if(c.getString(0) != null) {
				discountTotal = (new BigDecimal(c.getString(0))).setScale(2,BigDecimal.ROUND_HALF_UP);
			}
		}
		// With x[0] = 107.00, x[3] = 7.00 and discountTotal = 10.00, the subtotal shows 110.00 and
		// the adjusted subtotal 100.00.
		BigDecimal subtotalAfterDiscount = (x[0].add(discountTotal)).subtract(x[3]);
		currentPaymentTotal = currentPaymentTotal.setScale(2);
		c.close();

		c.close();
		final int primary = TechAnywhereDroid.getTopBarColor(this);
		((TextView)findViewById(R.id.tvInvoiceDiscountTotal)).setText("$" + discountTotal.toString());
		((TextView)findViewById(R.id.tvInvoiceSubtotal)).setText("$" + subtotalAfterDiscount.toString());
		((TextView)findViewById(R.id.tvInvoiceAdjustedSubtotal)).setText("$" + (adjusted_subtotal = x[0].subtract(x[3])).setScale(2, BigDecimal.ROUND_HALF_UP).toString());
		((TextView)findViewById(R.id.tvTaxBase)).setText("$" + x[1].toString());
		// These fields feed createTrans and the PaymentEdit and DiscountEdit extras, so they must
		// be set before either runs.
		ttl = x[0];
		tb = x[1];
		((TextView)findViewById(R.id.tvSalesTaxLabel)).setText(this.getString(R.string.SalesTaxAt) + x[2].toString() + "% ");
		tr = x[2];
		((TextView)findViewById(R.id.tvSalesTax)).setText("$" + x[3].toString());
		tx = x[3];
		((TextView)findViewById(R.id.tvInvoiceTotal)).setText("$" + x[0]);
		((TextView)findViewById(R.id.tvPaymentTotal)).setText("$" + currentPaymentTotal.toString());
		// For example, a 107.00 invoice with 50.00 paid gives 57.00 due; a negative result blocks
		// signing.
		totalDue = x[0].subtract(currentPaymentTotal);
		((TextView)findViewById(R.id.tvTotalDue)).setText("$" + totalDue);

		final int padding = (int) TechAnywhereDroid.dipToPixels(this, 5);
		final int secondaryColor = TechAnywhereDroid.getTertiaryColor(this);
		final TextView discountHeader = new TextView(this);
		discountHeader.setPadding(padding, 0, 0, 0);
		discountHeader.setText(R.string.Discounts);
		discountHeader.setTextColor(secondaryColor);
		discountHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

		final TextView paymentHeader = new TextView(this);
		paymentHeader.setPadding(padding, 0, 0, 0);
		paymentHeader.setText(R.string.Payments);
		paymentHeader.setTextColor(secondaryColor);
		paymentHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		
		final ListView lv = (ListView) findViewById(R.id.listView);
		
		final View[] additionalHeaders = new View[] {discountHeader, paymentHeader};
		final boolean[] renderTop = new boolean[] {true, true, true, false};
		ListHideTableAdapter adapter = new ListHideTableAdapter(this, headers, data, fontSizes, startingPosition, columnNames, additionalHeaders, renderTop);
		lv.setAdapter(adapter);

		int[] colors = { primary, primary, primary };

		GradientDrawable grad = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, colors);

		lv.setDivider(grad);

		lv.setDividerHeight(1);
		lv.setTextFilterEnabled(true);
		lv.setScrollingCacheEnabled(false);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("deprecation")
			public void onItemClick(AdapterView<?> a, View v, int i, long id) {
				final int pos = i;
				// Positions below startingPosition open DiscountEdit for that discount's RN under
				// request 5000. Later positions reuse the launching extras bundle, with the
				// payment fields overwritten, and open PaymentEdit.
				if(uid.get(pos) != null) {
					if(pos < startingPosition) {
						Bundle bundle = new Bundle();
						bundle.putString("total", adjusted_subtotal.toString());
						bundle.putString("rn", uid.get(pos));
						bundle.putString("workOrderId", currentWOId);
						bundle.putString("siteName", siteName);
						Intent discountEditIntent = new Intent(a.getContext(), DiscountEdit.class);
						discountEditIntent.putExtras(bundle);

						startActivityForResult(discountEditIntent,5000);
					} else {
						final String paymentRn = uid.get(pos);
						currentBundle.putString("payment_rn", paymentRn);
						currentBundle.putString("paymentTrans", currentTranRN);
						currentBundle.putString("payment_max", ttl.toString());
						currentBundle.putString("payment_exceeds", currentPaymentTotal.toString());
						currentBundle.putString("totalDue", "$" + totalDue.toPlainString());
						Intent paymentEditIntent = new Intent(a.getContext(), PaymentEdit.class);
						paymentEditIntent.putExtras(currentBundle);
						startActivityForResult(paymentEditIntent, 0);
					}
				}
			}
		});

		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Discounts are checked by column position in SELECT *: a "y" in column 6 or in
				// column 8 blocks deletion with its own message. Deleting a discount resets
				// currentTranRN, then reloads and rewrites the pending transaction.
				if(position < startingPosition) {
					final String routingNumber = uid.get(position);

					Cursor discountCursor = TechAnywhereDroid.getDatabase(Payment.this).rawQuery("SELECT * FROM wo_discount_list WHERE RN = ?", new String[]{routingNumber});
					if(discountCursor.moveToFirst()) {
						if(discountCursor.getString(6).equals("y")) {
							//line was transmitted, show the default warning message
							new AlertDialog.Builder(Payment.this)
							.setIconAttribute(android.R.attr.alertDialogIcon)
							.setTitle(R.string.Error)
							.setMessage(R.string.TransmittedDiscountLineCannotBeDeleted)
							.setNeutralButton(R.string.OK, null)
							.show();
						} else if(discountCursor.getString(8).equals("y")) {
							new AlertDialog.Builder(Payment.this)
							.setIconAttribute(android.R.attr.alertDialogIcon)
							.setTitle(R.string.Error)
							.setMessage(R.string.AppearedDiscountLineCannotBeDeleted)
							.setNeutralButton(R.string.OK, null)
							.show();
						} else {
							//line is not transmitted, show a message asking if this is really wanted
							new AlertDialog.Builder(Payment.this).setTitle(R.string.PleaseConfirm).setIconAttribute(android.R.attr.alertDialogIcon).setMessage(R.string.ConfirmDiscountDeleteQuestion).setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									currentTranRN = "0";
									DiscountEdit.deleteRecord(Payment.this, routingNumber);
									getData(currentWOId);
									createTrans();
								}
							}).setNegativeButton(R.string.NO, null).show();
						}
					}
					discountCursor.close();
					return true;
				} else {
					final String routingNumber = uid.get(position);
					// Payments can be deleted only when canPaymentBeDeleted returns 0. No reload
					// follows deletePayment here; the list refreshes when the window regains focus
					// after the dialog closes.
					final int result = canPaymentBeDeleted(Payment.this, routingNumber); //0 = ok to delete, 1 = transmitted, 2 = processed, 3 = signed off
					if(result == 0) {
						new AlertDialog.Builder(Payment.this).setIconAttribute(android.R.attr.alertDialogIcon).setTitle(R.string.PleaseConfirm).setMessage(R.string.ConfirmRemovePaymentQuestion).setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								deletePayment(Payment.this, routingNumber);
							}
						}).setNegativeButton(R.string.NO, null).show();
					} else if(result == 1) {
						new AlertDialog.Builder(Payment.this)
						.setIconAttribute(android.R.attr.alertDialogIcon)
						.setTitle(R.string.Error)
						.setMessage(R.string.TransmittedPaymentLineCannotBeDeleted)
						.setNeutralButton(R.string.OK, null)
						.show();
					} else if(result == 2) {
						new AlertDialog.Builder(Payment.this)
						.setIconAttribute(android.R.attr.alertDialogIcon)
						.setTitle(R.string.Error)
						.setMessage(R.string.ProcessedPaymentLineCannotBeDeleted)
						.setNeutralButton(R.string.OK, null)
						.show();
					} else if(result == 3) {
						new AlertDialog.Builder(Payment.this)
						.setIconAttribute(android.R.attr.alertDialogIcon)
						.setTitle(R.string.Error)
						.setMessage(R.string.AppearedPaymentLineCannotBeDeleted)
						.setNeutralButton(R.string.OK, null)
						.show();
					}

					return true;
				}
			}
		});
	}


	/**
	 * Tests to see if a payment line item can be deleted.
	 * <br/><br/>
	 * 
	 * @param context the parent activity or view
	 * @param rn the payment line item's RN
	 * @return 0 if the payment can be deleted, 1 if transmitted, 2 if processed, 3 if signed off
	 */
	public static int canPaymentBeDeleted(final Context context, final String rn) {
		final String[] y = {rn};
		//check to see if the line is transmitted
		Cursor leCursor = TechAnywhereDroid.getDatabase(context).rawQuery("SELECT COUNT(*) FROM wo_transaction_line_list WHERE Transmitted = 'y' and RN = ?", y);
		if(leCursor.moveToFirst() && !leCursor.getString(0).equals("0")) {
			leCursor.close();
			return 1;
		} else {
			//check to see if the line is processed
			leCursor.close();
			leCursor = TechAnywhereDroid.getDatabase(context).rawQuery("SELECT Processed FROM wo_transaction_line_list WHERE RN = ?", y);
			if(leCursor.moveToFirst() && leCursor.getString(0).equals("y")) {
				leCursor.close();
				return 2;
			} else {
				//check to see if the line is signed off
				leCursor.close();
				leCursor = TechAnywhereDroid.getDatabase(context).rawQuery("SELECT SignedOff FROM wo_transaction_line_list WHERE RN = ?", y);
				if(leCursor.moveToFirst() && leCursor.getString(0).equals("y")) {
					leCursor.close();
					return 3;
				} else {
					leCursor.close();
					return 0;
				}
			}
		}
	}

	/**
	 * Deletes a payment line item.
	 * <br/><br/>
	 * 
	 * @param context the parent activity or view
	 * @param rn the payment line item's RN
	 */
	public static void deletePayment(final Context context, final String rn) {
		TechAnywhereDroid.getDatabase(context).execSQL("DELETE FROM wo_transaction_line_list WHERE RN = ?", new String[]{rn});
	}


	/**
	 * A null btnSave marks the status path: YES opens location settings under SETTINGS_INTENT and
	 * NO continues without location. With a save button, YES uses request code 2 and NO builds the
	 * receipt only if the button's tag is "clicked".
	 */
	public void showGPSDisabledMessage(final BaseActivity parent, final EditText signeeField , final SignatureView sv, final Button btnSave) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setIconAttribute(android.R.attr.alertDialogIcon);
		alert.setTitle(R.string.Warning);
		alert.setMessage(R.string.DisabledGpsInvoiceNoLocation);

		alert.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int whichButton) {
				//open the location settings so GPS can be enabled
				final Intent i = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
				startActivityForResult(i,btnSave == null ? SETTINGS_INTENT : 2);
			}
		});

		alert.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int whichButton) {
				if(btnSave != null) {
					if(btnSave.getTag().toString().equals("clicked")) {
						SignatureCapture.buildReceipt(signeeField, sv.findViewById(R.id.sigview), parent, currentWOId, currentWODateScheduled, currentWOTimeScheduled, true, false, null);			
					}
				} else {
				locationRequestFinished();
				}
				return;
			}
		});
		alert.setCancelable(false);

		alert.create().show();
	}
	
	/**
	 * Null on phones and before the inline signature dialog has been built.
	 */
	public View getSignatureView(){
		return this.signatureView;
	}
}
