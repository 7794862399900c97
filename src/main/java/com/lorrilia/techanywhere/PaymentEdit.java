/*
 * Lets a technician add or edit one payment line of a work order in the local
 * wo_transaction_line_list table. onCreate picks the form from the intent extras and config flags,
 * and onClick handles plain save and delete. In add mode with card processing on, the process
 * button either launches an external payment app, whose XML reply arrives in onActivityResult, or
 * calls a card gateway over HTTP with a stored token, typed card data or a Bluetooth reader. Each
 * approved card sale ends in insertPayment, which writes the line and closes the screen. The
 * shared hasClicked flag blocks repeat taps until a path clears it.
 */
package com.lorrilia.techanywhere;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrilia.adapters.PaymentMethodAdapter;
import com.lorrilia.database.PaymentLabels;
import com.lorrilia.database.PaymentMethod;
import com.magtek.Cipher;
import com.magtek.MagTekRequests;
import com.talvilin.middleware.interfaces.OnLog;
import com.talvilin.middleware.publicclasses.TerminalConfig;
import com.talvilin.middleware.publicclasses.UEMiddleware;
import com.talvilin.middleware.publicclasses.UEMiddlewareInterface;
import com.talvilin.middleware.struct.UEMTransactionResult;
import com.talvilin.middleware.struct.UE_ERROR;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Add/edit screen for a work order payment line. New payments can optionally be
 * processed by credit card through OpenEdge or Electronic Payments (TalviLin).
 **/
public class PaymentEdit extends BaseActivity implements View.OnClickListener {	
	/**
	 * Per-row input length limits handed to AddEditAdapter, in the same order as rowIDs and
	 * rowIDsMagTek. Only index 3, the ref_number row, has a nonzero value (25); the other rows get
	 * 0.
	 */
	private final int[] characterLimits = {0,0,0,25,0};
	
	/**
	 * Card-reader middleware for the gateway's device path. A new instance is created each time
	 * the use-device button is tapped, and the callbacks inside buildAddPaymentMethodDialog call
	 * disconnect, startTransaction and cancelTransaction on this field rather than on a captured
	 * reference.
	 */
	private UEMiddleware ueMiddleware;
	/**
	 * Base URL of the gateway's REST API, read from configs with a built-in default. onCreate
	 * swaps in the live URL when configEnableEPLive is true. Every gateway request appends a path
	 * such as /customers or /transactions to it, so a changed value moves all of them at once.
	 */
	private String ELECTRONIC_PAYMENTS_URL = TechAnywhereDroid.configs.optString("configEPUrl", "https://sandbox.talvilin.com/api/v2");
	/**
	 * Content type passed with every gateway request made through DroidHttpRequest.
	 */
	private final String ELECTRONIC_PAYMENTS_CONTENT_TYPE = "application/json";
	
	/**
	 * Request code for the external app's setup screen, launched from the "900" branch of
	 * onActivityResult. onActivityResult only acts on request codes 1 and 0, so nothing further
	 * happens when this one returns.
	 */
	private final int SETUP_REQUEST = 1000;
	
	/** Global VARIABLES **/	
	private View mainView;
	/**
	 * currentPaymentRn of "0" marks a new line; any other value is the RN of the line being
	 * edited. currentPaymentTotal, currentPaymentMax and originalValue feed the over-limit check,
	 * which keeps BigDecimal arithmetic on these strings, so they must hold plain decimal numbers.
	 */
	private String currentWOId = "", currentPaymentRn = "", currentPaymentTrans = "", currentPaymentTotal = "", currentPaymentMax = "", 
			originalValue = "", currentDateScheduled = "", currentTimeScheduled = "";
	/**
	 * totalDue is shown in the first row and its first character is dropped when the full-payment
	 * box fills the amount. signedOff and transmitted are set in lower case by getData from the
	 * stored line; a value of "y" in either makes the edit form read-only.
	 */
	private String totalDue = "", signedOff = "", transmitted = "";
	private final boolean oldTechAnywhere = false;
	
	/**
	 * Re-entry guard for save, delete and process-card. Each path sets it before starting work and
	 * must clear it on every exit: dialog buttons, failed inserts and the finally block of the
	 * gateway lookup all reset it. A path that returns without clearing it leaves the buttons dead
	 * until the screen is reopened.
	 */
	private Boolean hasClicked = false;
	
	/**
	 * Row labels built in onCreate from string resources; each array is parallel to its tag array,
	 * rowIDs or rowIDsMagTek.
	 */
	private String[] rowDisplayFields, rowDisplayFieldsMagTek;
	/**
	 * View tags for the plain form. The code finds widgets by these tags and finds the row labels
	 * by the same tag plus "_tv", as in amount_tv and maskedCC_tv, so renaming a tag means
	 * changing every findViewWithTag that uses it.
	 */
	private final String[] rowIDs = {"totalDue", "amount", "payment_type", "ref_number", "maskedCC" };
	/**
	 * Widget kind per row when adding. The masked card row gets AddEditAdapter.none because a new
	 * manual line has no card number yet.
	 */
	private final int[] rowAddTypes = {AddEditAdapter.text, AddEditAdapter.edit, AddEditAdapter.spinner, AddEditAdapter.edit, AddEditAdapter.none};
	/**
	 * Widget kind per row when editing; the masked card becomes read-only text showing the stored
	 * value.
	 */
	private final int[] rowEditTypes = {AddEditAdapter.text, AddEditAdapter.edit, AddEditAdapter.spinner, AddEditAdapter.edit , AddEditAdapter.text};
	/**
	 * Widget kind per row on the card screen; the fifth row is the process-card button, found
	 * later by its tag btnProcessCC.
	 */
	private final int[] rowAddTypesMagTek = {AddEditAdapter.text, AddEditAdapter.edit, AddEditAdapter.spinner, AddEditAdapter.edit, AddEditAdapter.button};
	/**
	 * Gateway API key and PIN, filled by startElectronicPayments from decrypted auth rows.
	 * getAuthorization hashes them into each request header and the reader path passes them to
	 * UEMiddleware. They stay null until some row parses, which makes startElectronicPayments show
	 * an error instead of contacting the gateway.
	 */
	private String ep_api_key = null, ep_api_pin = null;
	/**
	 * View tags for the card screen; identical to rowIDs except that the last row is the button
	 * instead of the masked card.
	 */
	private final String[] rowIDsMagTek = {"totalDue", "amount", "payment_type", "ref_number", "btnProcessCC" };
	/**
	 * Shared OK-button listener for the card flow's validation and auth error dialogs. Its only
	 * job is clearing hasClicked so the process button can be tapped again after the user reads
	 * the message.
	 */
	private final DialogInterface.OnClickListener processCCAlertClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			hasClicked = false;
		}
	};
	/**
	 * Set true once the reader reports an error or a completed transaction. onDisconnected checks
	 * it to append "Device disconnected." to the message already shown instead of replacing it, so
	 * the real cause stays visible.
	 */
	private boolean electronicPaymentResponseReceived = false;
	/**
	 * True while a reader connection is under way. It makes the entry dialog's Cancel button
	 * restore the hidden card fields instead of closing the dialog;
	 * showAllInformationAfterElectronicPaymentDeviceError clears it again.
	 */
	private boolean usingElectronicPaymentDevice = false;
	
	/** Function:	Initialize the layout, retrieve the data from the calling activity,
	 * 				and add an OnClickListener to the buttons of the view.
	 * Inputs:		Bundle savedInstanceState - Activity's previous state.
	 **/
	@Override
    public void onCreate(Bundle savedInstanceState) {		
        // The steps below build the label arrays before any AddEditAdapter is created, because the
        // adapter takes them as constructor arguments.
        super.onCreate(savedInstanceState);
        
		rowDisplayFields = new String[rowIDs.length];
		rowDisplayFields[0] = getString(R.string.TotalDue);
		rowDisplayFields[1] = getString(R.string.Amount);
		rowDisplayFields[2] = getString(R.string.PaymentType);
		rowDisplayFields[3] = getString(R.string.ReferenceNumber);
		rowDisplayFields[4] = getString(R.string.MaskedCC);
		
		// The card screen reuses the first four labels; the button row's label is empty since the
		// button carries its own text from getMagTekData and getMagTekDefaults.
		rowDisplayFieldsMagTek = new String[rowIDsMagTek.length];
		rowDisplayFieldsMagTek[0] = getString(R.string.TotalDue);
		rowDisplayFieldsMagTek[1] = getString(R.string.Amount);
		rowDisplayFieldsMagTek[2] = getString(R.string.PaymentType);
		rowDisplayFieldsMagTek[3] = getString(R.string.ReferenceNumber);
		rowDisplayFieldsMagTek[4] = "";
		
		// Every value arrives as a string. payment_rn "0" selects add mode, and payment_exceeds
		// and payment_max are the running total and ceiling used by the over-limit check.
		Bundle extras = getIntent().getExtras();
		currentWOId = extras.getString("wo_id");
		currentPaymentRn = extras.getString("payment_rn");
		currentPaymentTrans = extras.getString("paymentTrans");
		currentPaymentTotal = extras.getString("payment_exceeds");
		currentPaymentMax = extras.getString("payment_max");
		currentDateScheduled = extras.getString("wo_date");
		currentTimeScheduled = extras.getString("wo_time");
		totalDue = extras.getString("totalDue");
		String siteName = extras.getString("siteName");
				
		// Data set arrays
		ArrayList<Object> dataList;
		String[] defaultSettings;
	
    	// Converts 5 dp to pixels for this density; the checkbox's right padding below is twice
    	// that.
    	int ten_dp = (int) TechAnywhereDroid.dipToPixels(this, 5);
        boolean useCreditCardScreen;
        
        // Resolves the theme's topBarTextColor attribute so the full-payment checkbox text uses
        // the same colour; resolveAttribute fills typedValue and typedValue.data holds the colour
        // integer.
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = this.getTheme();
        theme.resolveAttribute(R.attr.topBarTextColor, typedValue, true);
        int color = typedValue.data;
        
    	// Add mode: the title, the full-payment checkbox and possibly the card button are only set
    	// up for a new line.
    	if (currentPaymentRn.equals("0")) {
			setTitle(getString(R.string.addPaymentEditTitle, currentWOId, siteName));
	
	        CheckBox fullPayment = new CheckBox(this);
	        fullPayment.setText(R.string.FullPaymentQuestionMark);
	        fullPayment.setTextColor(color);
	        fullPayment.setPadding(0,0,ten_dp*2,0);
	        // Checking fills the amount with totalDue minus its first character, so a totalDue of
	        // "$125.00" becomes "125.00"; unchecking clears the field.
	        fullPayment.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	        	
	        	@Override
				public void onCheckedChanged(CompoundButton buttonView,
						final boolean isChecked) {
					// The amount field is looked up when the box changes rather than captured,
					// because mainView is only built after this listener is attached.
					final EditText amountInput = (EditText) mainView.findViewWithTag("amount");
					if (isChecked) {
						amountInput.setText(totalDue.substring(1));
					} else
						amountInput.setText("");
				}
	        	  
	        });
	        
	        boolean enableMagtekCC, enableEp;
	        // JSONObject.getBoolean throws when the key is absent or not a boolean, so a missing
	        // flag is treated as false.
	        try {
	        	enableMagtekCC = TechAnywhereDroid.configs.getBoolean("configEnableMagTek");
	        } catch (Exception ex) {
	        	ex.printStackTrace();
	        	enableMagtekCC = false;
	        }
	        // enabledCC stays "none" on the gateway path; the process-button handler treats only
	        // "openEdge" as the external-app path and sends every other value to the gateway.
	        String enabledCC = "none";
	        
	        // The external-app flag wins: the gateway flag is read only when the external app is
	        // not enabled, so at most one processor drives the button.
	        if (enableMagtekCC) {
	        	useCreditCardScreen = true;
	        	enabledCC = "openEdge";
	        } else  {
	        	try {
		        	enableEp = TechAnywhereDroid.configs.getBoolean("configEnableEP");
		        } catch (Exception ex) {
		        	ex.printStackTrace();
		        	enableEp = false;
		        }
	        	useCreditCardScreen = enableEp;
	        }
	        
	        // Card screen: the form gets a process-card button in place of the masked card row.
	        if (useCreditCardScreen) {
	        	// Switches every later gateway call to the live URL when configEnableEPLive is
	        	// true; a missing key leaves the default URL in place.
	        	try {
		        	if (TechAnywhereDroid.configs.getBoolean("configEnableEPLive"))
		        		ELECTRONIC_PAYMENTS_URL = TechAnywhereDroid.configs.optString("configEPLiveUrl", "https://talvilin.com/api/v2");
		        } catch (Exception ex) {
		        	ex.printStackTrace();
		        }
				dataList = getMagTekData();
	        	defaultSettings = getMagTekDefaults();
	        	// Built with the card-screen labels, tags and row kinds, in add mode, with the
	        	// full-payment checkbox passed in.
	        	AddEditAdapter addEditAdapter = new AddEditAdapter(rowDisplayFieldsMagTek, rowIDsMagTek, rowAddTypesMagTek, dataList, defaultSettings, AddEditAdapter.addMode, characterLimits, false, fullPayment, false);
	        	mainView = addEditAdapter.buildView(this);
	        	
	        	// Set the master layout and initialize its components
		        setContentView(mainView);
		        
		        // The button row is tagged btnProcessCC by rowIDsMagTek; its text comes from
		        // getMagTekData and may be replaced below.
		        Button btnProcessCCReference = (Button) mainView.findViewWithTag("btnProcessCC");
		        
		        String company = TechAnywhereDroid.getCompanyForWorkOrder(this, currentWOId, currentDateScheduled);
		        // When a company-specific auth row exists for this work order's company, the
		        // button names that company so the technician sees which account will be charged.
		        if (specificCompanyCreditCardProcessing(company)) {
		        	btnProcessCCReference.setText("PROCESS CREDIT CARD\n(" + company + ")");
		        }
		        
		        // Copied into a final local so the anonymous click listener can read which
		        // processor to use.
		        final String creditCardType = enabledCC;
		        btnProcessCCReference.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Ignores taps while hasClicked is set. Every early return below shows a
						// dialog whose button clears the flag again.
						if (!hasClicked) {
							hasClicked = true;
							// Normalises the typed amount to at most two decimals: "12." splits
							// into ["12"] and loses its trailing dot, "12.5" becomes "12.50",
							// "12.345" is rejected, and "12" passes unchanged.
							String amountText = ((EditText)mainView.findViewWithTag("amount")).getText().toString();
							final String amount;
							if (amountText.equals("")) {
								AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PaymentEdit.this);
								alertDialogBuilder = alertDialogBuilder.setIconAttribute(android.R.attr.alertDialogIcon);
								alertDialogBuilder.setTitle(R.string.Error);
								alertDialogBuilder.setMessage(R.string.PleaseEnterAmountFirst);
								alertDialogBuilder.setNeutralButton(R.string.OK, processCCAlertClickListener);
								alertDialogBuilder.setCancelable(false);
								alertDialogBuilder.show();
								return;
							} else {
								if (amountText.contains(".")) {
									String[] amountArray = amountText.split("\\.");
									if (amountArray.length == 1) {
										amountText = amountText.substring(0, amountText.length()-1);
									} else {
										if (amountArray[1].length() < 2) {
											amountText += "0";
										} else if (amountArray[1].length() > 2) {
											AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PaymentEdit.this);
											alertDialogBuilder = alertDialogBuilder.setIconAttribute(android.R.attr.alertDialogIcon);
											alertDialogBuilder.setTitle(R.string.Error);
											alertDialogBuilder.setMessage(R.string.PaymentFieldOnlyTwoDecimalPlaces);
											alertDialogBuilder.setNeutralButton(R.string.OK, processCCAlertClickListener);
											alertDialogBuilder.setCancelable(false);
											alertDialogBuilder.show();
											return;
										}
									}
								}
								amount = amountText;
							}
							// External-app path: checks the limit, loads credentials, confirms the
							// app is installed, then asks swipe or manual entry.
							if (creditCardType.equals("openEdge")) {				
								// Rejects the charge when it would push the work order past its
								// ceiling: running total minus this line's original amount plus
								// the new amount. Example: total 80, original 0, new 30, max 100
								// gives 110, which is over, so an error is shown.
								BigDecimal original = new BigDecimal(originalValue);
								BigDecimal currentTotal = new BigDecimal(currentPaymentTotal);
								BigDecimal newValue = new BigDecimal(amount);
								if ((currentTotal.subtract(original).add(newValue)).compareTo(new BigDecimal(currentPaymentMax)) > 0) {
									AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PaymentEdit.this);
									alertDialogBuilder = alertDialogBuilder.setIconAttribute(android.R.attr.alertDialogIcon);
									alertDialogBuilder.setTitle(R.string.Error);
									alertDialogBuilder.setMessage(R.string.PaymentExceedsAmountDue);
									alertDialogBuilder.setNeutralButton(R.string.OK, processCCAlertClickListener);
									alertDialogBuilder.setCancelable(false);
									alertDialogBuilder.show();
									return;
								}

								// These four remain empty strings when neither the general nor the
								// company auth row exists, and are still sent as intent extras.
								String encryptedWebId, encryptedAuthKey, encryptedTerminalId, encryptedIndustry;
								encryptedWebId = ""; encryptedAuthKey = "";
								encryptedTerminalId = ""; encryptedIndustry = "";
								
								// Production unless configEnableMagTekLive is explicitly false; a
								// missing key is caught and keeps "PROD".
								String mode = "PROD";
								try {
									if (!TechAnywhereDroid.configs.getBoolean("configEnableMagTekLive"))
										mode = "TEST";
								} catch (JSONException e) {
									e.printStackTrace();
								}
								
								final String finalLiveString = mode;
								
								// Get the general MagTek authorization, if there is any
				            	Cursor c = TechAnywhereDroid.getDatabase(PaymentEdit.this).rawQuery("SELECT rmteaccssqry_dtst_qry FROM rmteaccssqry WHERE rmteaccssqry_dtst_nme = ?", new String[]{"MagTekAuth"});
				            	
				            	// The row is encrypted JSON holding authKey, webID, terminalID and
				            	// industry. A parse failure closes the cursor before returning
				            	// because the normal close further down is skipped.
				            	if (c.moveToFirst()) {
				            		String jsonAuthString = Cipher.decrypt(c.getString(0));
				            		try {
				            			JSONObject authorization = new JSONObject(jsonAuthString);
				            			encryptedAuthKey = authorization.getString("authKey");
				            			encryptedWebId = authorization.getString("webID");
				            			encryptedTerminalId = authorization.getString("terminalID");
				            			encryptedIndustry = authorization.getString("industry");
				            		} catch (JSONException e) {
				            			e.printStackTrace();
				            			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PaymentEdit.this);
										alertDialogBuilder = alertDialogBuilder.setIconAttribute(android.R.attr.alertDialogIcon);
										alertDialogBuilder.setTitle(R.string.Error);
										alertDialogBuilder.setMessage(R.string.ErrorParsingAuthorizationCodes);
										alertDialogBuilder.setNeutralButton(R.string.OK, processCCAlertClickListener);
										alertDialogBuilder.setCancelable(false);
										alertDialogBuilder.show();
										c.close();
										return;
				            		}
				            	}
				            	// The company name selects the override row "MagTekAuth_" plus the
				            	// company name.
				            	String companyName = TechAnywhereDroid.getCompanyForWorkOrder(PaymentEdit.this, currentWOId, currentDateScheduled);
				            	
				            	// A company specific authorization overrides the general one
				            	Cursor c2 = TechAnywhereDroid.getDatabase(PaymentEdit.this).rawQuery("SELECT rmteaccssqry_dtst_qry FROM rmteaccssqry WHERE rmteaccssqry_dtst_nme = ?", new String[]{"MagTekAuth_" + companyName});
				            	// Values from the company row replace the general ones field by
				            	// field; a company row that fails to parse stops the process even
				            	// when the general row parsed.
				            	if (c2.moveToFirst()) {
				            		String jsonAuthString = Cipher.decrypt(c2.getString(0));
				            		try {
				            			JSONObject authorization = new JSONObject(jsonAuthString);
				            			encryptedAuthKey = authorization.getString("authKey");
				            			encryptedWebId = authorization.getString("webID");
				            			encryptedTerminalId = authorization.getString("terminalID");
				            			encryptedIndustry = authorization.getString("industry");
				            		} catch (JSONException e) {
				            			e.printStackTrace();
				            			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PaymentEdit.this);
										alertDialogBuilder = alertDialogBuilder.setIconAttribute(android.R.attr.alertDialogIcon);
										alertDialogBuilder.setTitle(R.string.Error);
										alertDialogBuilder.setMessage(PaymentEdit.this.getString(R.string.ErrorParsingSpecificAuthorizationCodes, companyName));
										alertDialogBuilder.setNeutralButton(R.string.OK, processCCAlertClickListener);
										alertDialogBuilder.setCancelable(false);
										alertDialogBuilder.show();
										// Both cursors are closed on this early return since the
										// closes after the block are never reached.
										c.close();
										c2.close();
										return;
				            		}
				            	}
				            	// Closed only here on the normal path, after both rows have been
				            	// read.
				            	c.close();
				            	c2.close();
				            	
				            	// Final copies so the nested dialog listeners below can capture
				            	// the credentials.
				            	final String finalWebId = encryptedWebId;
				            	final String finalAuthKey = encryptedAuthKey;
				            	final String finalTerminalId = encryptedTerminalId;
				            	final String finalIndustry = encryptedIndustry;
				            	
								// getPackageInfo throws NameNotFoundException when the external
								// payment app is not installed; flag 1 is
								// PackageManager.GET_ACTIVITIES and only the presence check
								// matters.
								final PackageManager pm = PaymentEdit.this.getPackageManager();
								try
								{
									pm.getPackageInfo("com.openedgepay.openedgemobile", 1);
								} catch (PackageManager.NameNotFoundException e) {
									AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PaymentEdit.this);
									alertDialogBuilder = alertDialogBuilder.setIconAttribute(android.R.attr.alertDialogIcon);
									alertDialogBuilder.setTitle(R.string.Error);
									alertDialogBuilder.setMessage(R.string.OpenEdgeNotInstalled);
									// Yes opens the app's store listing through a VIEW intent;
									// both buttons release hasClicked since no payment was
									// attempted.
									alertDialogBuilder.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											hasClicked = false;
											Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("http://market.android.com/details?id=com.openedgepay.openedgemobile"));
											startActivity(intent);
										}
									});
									alertDialogBuilder.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											hasClicked = false;
										}
									});
									alertDialogBuilder.setCancelable(false);
									alertDialogBuilder.show();
									return;
								}
								
								// Lets the technician choose a card-present swipe or manual entry;
								// the chosen listener launches the external app with request code
								// 1.
								AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PaymentEdit.this);
								alertDialogBuilder = alertDialogBuilder.setIconAttribute(android.R.attr.alertDialogIcon);
								alertDialogBuilder.setTitle(R.string.Confirm);
								alertDialogBuilder.setMessage(R.string.PleaseSelectPaymentMethod);
								// Swipe sale: CARD operation with signature prompt and
								// auto-process on. hasClicked stays set until onActivityResult
								// clears it or insertPayment closes the screen.
								alertDialogBuilder.setPositiveButton(R.string.SwipeNewLineRecommended, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Intent intent = new Intent();
										intent.setAction("com.openedgepay.edgelinkmobile.action.PROCESS_TRANSACTION");
										intent.setPackage("com.openedgepay.openedgemobile");
										intent.putExtra("Client_Operation", "CARD");
										intent.putExtra("Client_PromptForSignature","TRUE");
										intent.putExtra("Client_Mode", finalLiveString);
										intent.putExtra("Client_LogLevel","5");
										intent.putExtra("Client_ResponseFormat","XML");
										intent.putExtra("Client_AutoProcess","TRUE");
										// The extras carry the sale amount, the technician id in
										// UserID and UserDefined1, and the work order id in
										// UserDefined2. InvoiceNumber joins the work order id and
										// scheduled date with a hyphen, and DuplicateMode
										// "CHECKING_ON" is passed through unchanged.
										intent.putExtra("SpecVersion", "XWeb3.5");
										intent.putExtra("XWebID", finalWebId);
										intent.putExtra("AuthKey", finalAuthKey);
										intent.putExtra("UserID", TechAnywhereDroid.TechnicianId);
										intent.putExtra("TerminalID", finalTerminalId);
										intent.putExtra("Industry", finalIndustry);
										intent.putExtra("TransactionType", "CreditSaleTransaction");
										intent.putExtra("Amount", amount);
										intent.putExtra("DuplicateMode", "CHECKING_ON");
										intent.putExtra("POSType", "PC");
										intent.putExtra("TrackCapabilities", "BOTH");
										intent.putExtra("CustomerPresent", "TRUE");
										intent.putExtra("PinCapabilities", "FALSE");
										intent.putExtra("CardPresent", "TRUE");
										intent.putExtra("EnablePartialApprovals", "FALSE");
										intent.putExtra("UserDefined1", TechAnywhereDroid.TechnicianId);
										intent.putExtra("UserDefined2", currentWOId);
										intent.putExtra("InvoiceNumber", currentWOId+"-"+currentDateScheduled);
										startActivityForResult(intent, 1);
									}
								});
								// Manual entry first asks whether to capture a signature; the
								// answer is passed to createOpenEdgeManualRequest, which uses it
								// for both the signature and auto-process flags.
								alertDialogBuilder.setNegativeButton(R.string.ManualOnlyIfSwipeFails, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										AlertDialog.Builder alertDialogBuilder2 = new AlertDialog.Builder(PaymentEdit.this);
										alertDialogBuilder2 = alertDialogBuilder2.setIconAttribute(android.R.attr.alertDialogIcon);
										alertDialogBuilder2.setTitle(R.string.PleaseConfirm);
										alertDialogBuilder2.setMessage(R.string.CaptureCustomerSignature);
										alertDialogBuilder2.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int which) {
												createOpenEdgeManualRequest(true, finalLiveString, finalWebId, finalAuthKey, finalTerminalId, finalIndustry, amount);
											}
											
										});

										alertDialogBuilder2.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int which) {
												createOpenEdgeManualRequest(false, finalLiveString, finalWebId, finalAuthKey, finalTerminalId, finalIndustry, amount);
											}
											
										});
										
										alertDialogBuilder2.setCancelable(false);
										alertDialogBuilder2.show();
									}
								});
								alertDialogBuilder.setCancelable(false);
								alertDialogBuilder.show();
							} else {
								// With no password held, a quick sync runs and the button is
								// released so the technician can tap again afterwards; with one,
								// the gateway flow starts and startElectronicPayments handles
								// clearing hasClicked.
								if (TechAnywhereDroid.TechnicianPassword == null) {
									Sync.quickSync(PaymentEdit.this, new int[0], 6, null, null);
									hasClicked = false;
								} else {
									startElectronicPayments();
								}
							}
						}
					}
				});
	        } else {
	        	// Card processing off: the plain add form, whose masked card row has no widget.
	        	dataList = getData();
	        	defaultSettings = getDefaults();
	        	AddEditAdapter addEditAdapter = new AddEditAdapter(rowDisplayFields, rowIDs, rowAddTypes, dataList, defaultSettings, AddEditAdapter.addMode, characterLimits, false, fullPayment, false);
				mainView = addEditAdapter.buildView(this);
				
				// Set the master layout and initialize its components
		        setContentView(mainView);
	        }  	
    	} else {
    		// Edit mode: an existing line is loaded and shown with the edit row kinds; no
    		// process-card button is added.
    		setTitle(getString(R.string.editPaymentEditTitle, currentWOId, siteName));
    		
	        dataList = getData();
        	defaultSettings = getDefaults();
        	
			AddEditAdapter addEditAdapter = new AddEditAdapter(rowDisplayFields, rowIDs, rowEditTypes, dataList, defaultSettings, AddEditAdapter.editMode, characterLimits);
			mainView = addEditAdapter.buildView(this);
			
			// Set the master layout and initialize its components
	        setContentView(mainView);
	        
	        // getData, called above, has already set transmitted and signedOff from the stored
	        // line, so this test reads the loaded values.
	        if (transmitted.equals("y") || signedOff.equals("y"))
	        	disableEntry();
	        
	        // Index 4 of dataList is the stored MaskedCreditCard; a blank value hides its label so
	        // no empty card row shows.
	        if (((String) dataList.get(4)).trim().equals("")) {
	        	mainView.findViewWithTag("maskedCC_tv").setVisibility(View.GONE);
	        }
    	}
    	
    	EditText amountText = (EditText) mainView.findViewWithTag("amount");
    	// Numeric keypad with a decimal point, which is why the card path and onClick both treat a
    	// lone "." and extra decimals separately.
    	amountText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    	
		// Snapshot of the amount as loaded, "0" for a new line. The over-limit checks subtract it
		// so an edited line's old amount is not counted twice: total 100 holding this line's 40,
		// edited to 50, gives 100 minus 40 plus 50, which is 110.
		if (amountText.getText().toString().equals("")) {
			originalValue = "0";
		} else
			originalValue = amountText.getText().toString();
        
		// Only letters, digits, space and a few punctuation characters are accepted for the reference number
		DigitsKeyListener textfieldsDisabled = DigitsKeyListener.getInstance(" abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ,.()-#[]@$!+/_;0123456789");
		// setFilters replaces the field's whole filter array with this single character filter.
		InputFilter[] nohelpkeys = new InputFilter[]{textfieldsDisabled};
		
		((EditText)mainView.findViewWithTag("ref_number")).setFilters(nohelpkeys);
        
		// Add a ClickListener to the left button
		mainView.findViewWithTag("btnLeft").setOnClickListener(this);
		
		
		// Puts the initial focus on the amount label rather than on an input field.
		mainView.findViewWithTag("amount_tv").setFocusableInTouchMode(true);					
		mainView.findViewWithTag("amount_tv").requestFocus();

		// Only an existing line can be deleted, so the right button is wired in edit mode alone.
		if (!currentPaymentRn.equals("0"))
			mainView.findViewWithTag("btnRight").setOnClickListener(this);
    }
	
	/**
	 * Loads gateway credentials, then on a worker thread asks the back office for the site's
	 * stored payment token. An empty token leads to the entry dialogs; a token leads to a prompt
	 * offering the card on record. UI work is posted with runOnUiThread.
	 */
	public void startElectronicPayments() {
		// Retrieve the general Electronic Payments authorization (rmteaccssqry)
		Cursor cursor = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT rmteaccssqry_dtst_qry FROM rmteaccssqry WHERE rmteaccssqry_dtst_nme = ?", new String[]{"ElectronicPaymentsAuth"});
		// The general row holds encrypted JSON with api_key and api_pin; a parse failure is only
		// logged, leaving the fields as they were.
		if (cursor.moveToFirst()) {
			String jsonAuthString = Cipher.decrypt(cursor.getString(0));
			try {
				JSONObject optionsJson = new JSONObject(jsonAuthString);
				ep_api_key = optionsJson.getString("api_key");
            	ep_api_pin = optionsJson.getString("api_pin");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		cursor.close();
		
		String custCompanyName = TechAnywhereDroid.getCompanyForWorkOrder(PaymentEdit.this, currentWOId, currentDateScheduled);
		
		// A company specific authorization overrides the general one
		Cursor cursor2 = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT rmteaccssqry_dtst_qry FROM rmteaccssqry WHERE rmteaccssqry_dtst_nme = ?", new String[]{"ElectronicPaymentsAuth_" + custCompanyName});
		// A company row, when present and parseable, overrides both values from the general row.
		if (cursor2.moveToFirst()) {
			String jsonAuthString = Cipher.decrypt(cursor2.getString(0));
			try {
				JSONObject optionsJson = new JSONObject(jsonAuthString);
				ep_api_key = optionsJson.getString("api_key");
            	ep_api_pin = optionsJson.getString("api_pin");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		cursor2.close();

        // Both values are needed for getAuthorization's header and the reader connection;
        // otherwise an auth error is shown.
        if ((ep_api_pin != null) && (ep_api_key != null)) {
			// The progress dialog is shown before the thread starts and cancelled in its finally
			// block, so it closes on success and on failure alike.
			final ProgressDialog dialog = ProgressDialog.show(PaymentEdit.this, getString(R.string.PleaseWait), getString(R.string.RetrievingCustomerNumberDotDotDot));
        	new Thread() {
        		@Override
				public void run() {
        			try {
        				String queryPath = TechAnywhereDroid.getDBXchangePath(PaymentEdit.this);
	        			// The site id comes from wo_list for this work order; an empty string is
	        			// sent when no row matches.
	        			Cursor cursor = TechAnywhereDroid.getDatabase(PaymentEdit.this).rawQuery("SELECT SiteId FROM wo_list WHERE [Work Order Id] = ?", new String[]{currentWOId});
						String siteId = "";
	            		if (cursor.moveToFirst())
	            			siteId = cursor.getString(0);
	            		cursor.close();
	            		
	            		JSONObject dbRequestDataObject = new JSONObject();
					    dbRequestDataObject.put("siteId", siteId);
	            		
	    	        	// The query response nests as
	    	        	// with.run_queries.retrieve_client_site_payment_alias, and its first entry
	    	        	// is the result row read positionally: index 0 token, 2 masked card, 3
	    	        	// expiration.
	    	        	String returnedResponse = dbxchangeRequests.sendRunQueriesRequest("retrieve_client_site_payment_alias", dbRequestDataObject, queryPath);
						
	    	        	JSONObject responseObject = new JSONObject(returnedResponse);
	    	        	JSONObject businessObjectWith = responseObject.getJSONObject("with");
					    JSONObject businessObjectRun = businessObjectWith.getJSONObject("run_queries");
					    JSONArray outerArray = businessObjectRun.getJSONArray("retrieve_client_site_payment_alias");
					    JSONArray callBackArray = outerArray.getJSONArray(0);
					    final String token = callBackArray.getString(0).trim();
					    callBackArray.getString(1).trim();
					    final String maskedCreditCard = callBackArray.getString(2).trim();
					    String expirationDate = callBackArray.getString(3).trim();
					    String shortenExpirationDate = "";
					    
					    try {
					    	// Turns an expiration of the form year-month-day into MM/YY from fixed
					    	// positions: "2027-05-31" becomes "05/27". A shorter string throws, is
					    	// logged, and leaves the text empty.
					    	shortenExpirationDate = expirationDate.substring(5, 7) + '/' + expirationDate.substring(2,4);
					    } catch (Exception e) {
					    	e.printStackTrace();
					    }

						// An empty token means no card on record, so the selection dialog opens
						// with the new-customer wording.
						if (token.equals("")) {
					    	runOnUiThread(new Runnable() {			
								public void run() {
									buildElectronicPaymentSelectionDialog(false);
								}
							});
						} else {
							try {
								final String finalShortenExp = shortenExpirationDate;
								runOnUiThread(new Runnable() {			
									public void run() {
										AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PaymentEdit.this);
										alertDialogBuilder = alertDialogBuilder.setIconAttribute(android.R.attr.alertDialogIcon);
										alertDialogBuilder.setTitle(R.string.PleaseConfirm);
										// Yes charges the stored token through
										// sendElectronicPaymentRequestWithKey; No reopens the
										// selection dialog with shown=true, which asks about
										// replacing the card on record.
										alertDialogBuilder.setMessage(getString(R.string.CustomerHasCreditCardOnRecord, maskedCreditCard, finalShortenExp));
										alertDialogBuilder.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
				
											@Override
											public void onClick(DialogInterface dialog, int which) {
												sendElectronicPaymentRequestWithKey(token);
												
											}
											
										});
										
										alertDialogBuilder.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
				
											@Override
											public void onClick(DialogInterface dialog, int which) {
												buildElectronicPaymentSelectionDialog(true);
											}
											
										});
										
										alertDialogBuilder.setCancelable(false);
										alertDialogBuilder.show();
									}
								});
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
        			} catch (Exception e) {
        				e.printStackTrace();
        				runOnUiThread(new Runnable() {
							
							public void run() {
		        				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PaymentEdit.this);
								alertDialogBuilder = alertDialogBuilder.setIconAttribute(android.R.attr.alertDialogIcon);
								alertDialogBuilder.setTitle(R.string.Error);
								alertDialogBuilder.setMessage(R.string.ErrorRetrievingCustomerPaymentInformation);
								
								alertDialogBuilder.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										startElectronicPayments();
									}
									
								});
								
								alertDialogBuilder.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										hasClicked = false;
									}
									
								});
								
								alertDialogBuilder.setCancelable(false);
								alertDialogBuilder.show();
							}
						});
        			} finally {
        				// Runs whatever the outcome, clearing hasClicked as soon as the lookup
        				// ends, while any confirm dialog posted above may still be open.
        				dialog.cancel();
        				hasClicked = false;
        			}
        		}
        	}.start(); 
        } else {
			// Reached when neither auth row yields both values; OK releases the process button.
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PaymentEdit.this);
			alertDialogBuilder = alertDialogBuilder.setIconAttribute(android.R.attr.alertDialogIcon);
			alertDialogBuilder.setTitle(R.string.Error);
			alertDialogBuilder.setMessage(R.string.ErrorParsingAuthorizationCodes);
			alertDialogBuilder.setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
						
				@Override
				public void onClick(DialogInterface dialog, int which) {
					hasClicked = false;
				}
						
			});
			alertDialogBuilder.setCancelable(false);
			alertDialogBuilder.show();
        }
	}
	
	/**
	 * Builds the gateway's Basic auth header. A 16-character nonce is placed between key and PIN,
	 * that string is hashed, and the result is formatted as "s2/" + nonce + "/" + hex hash, then
	 * paired with the key as "key:" + that and Base64 encoded without line wraps. Each call makes
	 * a fresh nonce, so every request gets a new header.
	 */
	private String getAuthorization() throws Exception {
		String nonce = generateRandomString(16);
		String key = ep_api_key;
		String input = key + nonce + ep_api_pin;
		String hashedInput = "s2/" + nonce + "/" + sha256hash(input);
		String usernameAndPass = key + ":" + hashedInput;
		String authorization = new String(android.util.Base64.encode(usernameAndPass.getBytes(), android.util.Base64.NO_WRAP));
		return "Basic " + authorization;
	}
	
	/**
	 * Draws each character with SecureRandom from 62 letters and digits; the result is exactly
	 * desiredLength long.
	 */
	public String generateRandomString(int desiredLength) {
	    String characters = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
	    SecureRandom rnd = new SecureRandom();

	    StringBuilder sb = new StringBuilder( desiredLength );
	    for( int i = 0; i < desiredLength; i++ )
	      sb.append( characters.charAt( rnd.nextInt(characters.length()) ) );
	    return sb.toString();
	}
	
	/**
	 * Returns the SHA-256 of the UTF-8 bytes as lowercase hex. Each byte is masked to 0–255 and
	 * padded to two digits, so 0x0A becomes "0a" and the result is always 64 characters.
	 */
	private String sha256hash(String input) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		byte[] sha256bytes = md.digest(input.getBytes("UTF-8"));
		StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < sha256bytes.length; i++) {
        	String hex = Integer.toHexString(0xff & sha256bytes[i]);
	        if(hex.length() == 1) stringBuffer.append('0');
	        stringBuffer.append(hex);
        }
		return stringBuffer.toString();
	}	
	
	/**
	 * shown is true when a card is already on record, which changes the prompt to replacing it and
	 * adds " NEW " to the recurring button's text.
	 */
	private void buildElectronicPaymentSelectionDialog(boolean shown) {
		String message;
		if (shown)
			message = getString(R.string.ReplaceCurrentRecurringPaymentQuestion);
		else
			message = getString(R.string.CustomerDoesNotExistYetForRecurringPaymentsQuestion);

		boolean recurringEnabled;
		try {
			// Unlike the other flags, a missing configEnableEPRecurring defaults to true, so the
			// recurring choice is offered.
			recurringEnabled = TechAnywhereDroid.configs.getBoolean("configEnableEPRecurring");
		} catch (JSONException e) {
			e.printStackTrace();
			recurringEnabled = true;
		}
		
		// Recurring stores the card at the gateway and then charges the stored token; one-time
		// charges the typed card directly. With recurring off the one-time dialog opens straight
		// away.
		if (recurringEnabled) {
			AlertDialog.Builder alertDialogBuilder2 = new AlertDialog.Builder(PaymentEdit.this);
			alertDialogBuilder2 = alertDialogBuilder2.setIconAttribute(android.R.attr.alertDialogIcon);
			alertDialogBuilder2.setTitle(R.string.PleaseConfirm);
			alertDialogBuilder2.setMessage(message);

			alertDialogBuilder2.setPositiveButton(getString(R.string.SETUPRECURRING, shown ? " NEW " : ""), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					buildAddPaymentMethodDialog(true, null, null, -1, -1);
				}	
			});

			alertDialogBuilder2.setNegativeButton(R.string.USEONETIMEPAYMENT, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					buildAddPaymentMethodDialog(false, null, null, -1, -1);
				}
					
			});

			alertDialogBuilder2.setCancelable(false);
			alertDialogBuilder2.show();
		} else {
			buildAddPaymentMethodDialog(false, null, null, -1, -1);
		}
	}
	
	/**
	 * Creates a gateway customer from the fourteen fields of epClientView on a worker thread, then
	 * saves the returned customer key against the site row ruidId through the back office's
	 * update_client_site_alias query. Any failure offers a retry of the whole method; the progress
	 * dialog is closed in finally.
	 */
	private void addCustomer(final View epClientView, final String ruidId) {
		final ProgressDialog dialog = ProgressDialog.show(PaymentEdit.this, getString(R.string.PleaseWait), getString(R.string.CreatingCustomerDotDotDot));
		
		TechAnywhereDroid.getDBXchangePath(this);
		
		new Thread() {
			@Override
			public void run() {
				try { 
					EditText[] clientFields = {(EditText)epClientView.findViewById(R.id.customerIdField), (EditText)epClientView.findViewById(R.id.firstNameField),
							(EditText)epClientView.findViewById(R.id.lastNameField), (EditText)epClientView.findViewById(R.id.companyField),
							(EditText)epClientView.findViewById(R.id.streetField), (EditText)epClientView.findViewById(R.id.streetField2),
							(EditText)epClientView.findViewById(R.id.cityField), (EditText)epClientView.findViewById(R.id.stateField),
							(EditText)epClientView.findViewById(R.id.zipField), (EditText)epClientView.findViewById(R.id.countryField),
							(EditText)epClientView.findViewById(R.id.emailField), (EditText)epClientView.findViewById(R.id.faxField),
							(EditText)epClientView.findViewById(R.id.phoneField), (EditText)epClientView.findViewById(R.id.websiteField)};
					
					// The fields are read in the array's order, so clientFields[0] is the customer
					// id and clientFields[13] the website.
					String custId = clientFields[0].getText().toString();
					String fname = clientFields[1].getText().toString();
					String lname = clientFields[2].getText().toString();
					String company = clientFields[3].getText().toString();
					String street1 = clientFields[4].getText().toString();
					String street2 = clientFields[5].getText().toString();
					String city = clientFields[6].getText().toString();
					String state = clientFields[7].getText().toString();
					String zip = clientFields[8].getText().toString();
					String country = clientFields[9].getText().toString();
					String email = clientFields[10].getText().toString();
					String fax = clientFields[11].getText().toString();
					String phone = clientFields[12].getText().toString();
					String url = clientFields[13].getText().toString();
					
					JSONObject electronicPaymentJSON = new JSONObject();
					electronicPaymentJSON.put("city", city);
					electronicPaymentJSON.put("company", company);
					electronicPaymentJSON.put("country", country);
					electronicPaymentJSON.put("email", email);
					electronicPaymentJSON.put("fax", fax);
					electronicPaymentJSON.put("fname", fname);
					electronicPaymentJSON.put("lname", lname);
					electronicPaymentJSON.put("phone", phone);
					electronicPaymentJSON.put("state", state);
					electronicPaymentJSON.put("address", street1);
					electronicPaymentJSON.put("address2", street2);
					electronicPaymentJSON.put("zip", zip);
					electronicPaymentJSON.put("custid", custId);
					electronicPaymentJSON.put("url", url);
					electronicPaymentJSON.put("type", "customer");
					
					// POST to /customers with a fresh auth header; the response's "key" is the
					// gateway customer key, and a missing key throws into the retry path.
					String electronicPaymentsResponse = DroidHttpRequest.sendPostHttpRequest(ELECTRONIC_PAYMENTS_URL + "/customers", electronicPaymentJSON.toString(), ELECTRONIC_PAYMENTS_CONTENT_TYPE, getAuthorization());
					
					JSONObject response = new JSONObject(electronicPaymentsResponse);
					final String key = response.getString("key");
					
					runOnUiThread(new Runnable() {
						public void run() {
							dialog.setMessage(getString(R.string.CustomerSuccessfullyAddedStoringInBackOfficeDotDotDot));
						}
					});
					
					JSONObject businessObject = new JSONObject();
					businessObject.put("siteRN", ruidId);
					businessObject.put("key", key);
					
					// siteRN and key are the parameters of the back office query; its reply is not
					// examined, so only an exception counts as failure.
					dbxchangeRequests.sendRunQueriesRequest("update_client_site_alias", businessObject, TechAnywhereDroid.getDBXchangePath(PaymentEdit.this));
				} catch (final Exception e) {
					e.printStackTrace();
					
		        	runOnUiThread(new Runnable() {			
						public void run() {
							new AlertDialog.Builder(PaymentEdit.this).setTitle(R.string.Error)
						        .setMessage(R.string.ErrorWhileCreatingCustomerWithRetry)
						        .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
						            public void onClick(DialogInterface dialog, int which) {
						                addCustomer(epClientView, ruidId);
						            }
						        })
						        .setNegativeButton(R.string.NO, null)
						        .setCancelable(false)
						        .show();
						}
					});
				} finally {
					runOnUiThread(new Runnable() {		
						public void run() {
							dialog.cancel();
						}
					});
				}
			}
		}.start();
		
		
	}
	
	/**
	 * Builds the card or bank-account entry dialog. The card number, cvv and two spinner positions
	 * prefill it, so a declined attempt can reopen with the same input; null and -1 mean leave
	 * empty. Submit stores the card when recurring is true and otherwise charges once; the neutral
	 * button switches to the card reader.
	 */
	private void buildAddPaymentMethodDialog(final boolean recurring, String creditCardNumber, String cvv, int month2, int year2) {
		final String dbXchangePath = TechAnywhereDroid.getDBXchangePath(PaymentEdit.this);
		
		final View addPaymentMethodView = View.inflate(this,  R.layout.ep_add_payment_method, null);
		final EditText cardNumberField = (EditText) addPaymentMethodView.findViewById(R.id.epcnfield);
		
		final EditText securityCodeField = (EditText) addPaymentMethodView.findViewById(R.id.securityCodeField);
		final EditText amountField = (EditText) mainView.findViewWithTag("amount");
		
		final Spinner spinner1 = (Spinner) addPaymentMethodView.findViewById(R.id.monthSpinner);
		final Spinner spinner2 = (Spinner) addPaymentMethodView.findViewById(R.id.yearSpinner);
		
		final Spinner spinner3 = (Spinner) addPaymentMethodView.findViewById(R.id.bankAccountTypeSpinner);
		
		// Account type choices for the bank table, in the order Checking, Savings.
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(PaymentEdit.this, android.R.layout.simple_spinner_item);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dataAdapter.add(getString(R.string.Checking));
		dataAdapter.add(getString(R.string.Savings));
        spinner3.setAdapter(dataAdapter);
        
		if (recurring)
			addPaymentMethodView.findViewById(R.id.recurringPaymentText).setVisibility(View.VISIBLE);
		else
			addPaymentMethodView.findViewById(R.id.recurringPaymentText).setVisibility(View.GONE);
		
		// Fills months "01" to "12": a above 8 means a+1 is 10 or more and needs no leading zero,
		// so a=8 gives "09" and a=9 gives "10".
		ArrayAdapter<String> dataAdapter1 = new ArrayAdapter<String>(PaymentEdit.this, android.R.layout.simple_spinner_item);
        dataAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
        for (int a = 0; a < 12; a++) {
        	if (a > 8) {
        		dataAdapter1.add("" + (a+1));
        	} else {
        		dataAdapter1.add("0" + (a+1));
        	}
        }
        
        // Calendar.MONTH is zero-based, matching the spinner index, so January selects position 0,
        // which is "01".
        Calendar cal = Calendar.getInstance();            
        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);
          

        spinner1.setAdapter(dataAdapter1);
        spinner1.setSelection(month);
        
        ArrayAdapter<String> dataAdapter2 = new ArrayAdapter<String>(PaymentEdit.this, android.R.layout.simple_spinner_item);
        dataAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
        // Eleven years from the current one: year Y gives Y through Y+10, so a preset year2 is an
        // index into this list, not a year.
        for (int a = 0; a < 11; a++) {
        	dataAdapter2.add("" + (year+a));
        }
        spinner2.setAdapter(dataAdapter2);

		// Prefilled numbers put the cursor at the end so the user can keep typing.
		if (creditCardNumber != null) {
			cardNumberField.setText(creditCardNumber);
			cardNumberField.setSelection(cardNumberField.getText().length());
		}
		
		if (cvv != null)
			securityCodeField.setText(cvv);
		
		// month2 and year2 are spinner positions captured from an earlier dialog; -1 keeps the
		// current month and first year.
		if (month2 != -1) 
			spinner1.setSelection(month2);
		
		if (year2 != -1) 
			spinner2.setSelection(year2);
		
		RadioGroup radioGroup = (RadioGroup) addPaymentMethodView.findViewById(R.id.paymentMethodRadioGroup);
		
		// Toggling the radio group swaps which table is visible; only the tables change, the
		// dialog buttons stay the same.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.rbBankAccount) {
					addPaymentMethodView.findViewById(R.id.creditCardTable).setVisibility(View.GONE);
					addPaymentMethodView.findViewById(R.id.bankAccountTable).setVisibility(View.VISIBLE);
				} else {
					addPaymentMethodView.findViewById(R.id.creditCardTable).setVisibility(View.VISIBLE);
					addPaymentMethodView.findViewById(R.id.bankAccountTable).setVisibility(View.GONE);
				}
			}
		});
		
		// The dialog is shown before getButton is called, since AlertDialog only creates its
		// buttons on show. The Submit listener is set through the builder, so the dialog closes
		// when it is tapped; Cancel and the neutral button are replaced afterwards so they can
		// keep it open.
		final AlertDialog paymentMethodDialog = new AlertDialog.Builder(PaymentEdit.this)
		.setView(addPaymentMethodView)
		.setPositiveButton(R.string.SUBMIT, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				final Spinner spinner1 = (Spinner) addPaymentMethodView.findViewById(R.id.monthSpinner);
				final Spinner spinner2 = (Spinner) addPaymentMethodView.findViewById(R.id.yearSpinner);
				
				final String creditCardNumber = cardNumberField.getText().toString();
				final String cvv = securityCodeField.getText().toString();
				// Expiration is month plus the year's last two digits: month "07" with a year
				// ending in "31" gives "0731".
				final String expirationDate = spinner1.getSelectedItem() + ((String)spinner2.getSelectedItem()).substring(2,4);
				// The amount is read from the main form when Submit is tapped, not when the dialog
				// opened.
				final String amount = amountField.getText().toString();
				
				if (recurring) {
					storeElectronicPaymentTokenAtElectronicPayments(dbXchangePath, creditCardNumber, cvv, expirationDate, spinner1, spinner2);
				} else {
					// sendOneTimeElectronicPaymentRequest makes a network call, so it runs on a
					// new thread; the spinner positions go along for prefilling if the card is
					// declined.
					final ProgressDialog dialog = ProgressDialog.show(PaymentEdit.this, "Please Wait", "Processing credit card...");
					new Thread() {
						public void run() {
							sendOneTimeElectronicPaymentRequest(creditCardNumber, expirationDate, cvv, amount, spinner1.getSelectedItemPosition(), spinner2.getSelectedItemPosition());
							runOnUiThread(new Runnable() {
								public void run() {
									dialog.cancel();
								}
							});
						}
					}.start();
				}
			}
			
		})
		.setNegativeButton(R.string.CANCEL, null)
		.setNeutralButton(R.string.USEDEVICE, null)
		.setCancelable(false)
		.show();
		
		// The two arrays are paired by index, and both loops that use them step through
		// changedVisibilityDialogViews' length, so both must keep two entries.
		final View[] changedVisibilityDialogViews = {addPaymentMethodView.findViewById(R.id.creditCardTable), addPaymentMethodView.findViewById(R.id.bankAccountTable)};
		final View[] enabledDialogViews = {paymentMethodDialog.getButton(AlertDialog.BUTTON_NEUTRAL), paymentMethodDialog.getButton(AlertDialog.BUTTON_POSITIVE) };
		
		Button cancelButton = paymentMethodDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		// Replaces the default Cancel action: while a reader session is active it only restores
		// the entry fields and shows the cancelled text, leaving the dialog open; otherwise it
		// closes the dialog.
		cancelButton.setOnClickListener(new View.OnClickListener() { // Override the button's behavior so device can also be canceled if needed.
    	    @Override
    	    public void onClick(View v) {
    	    	if (usingElectronicPaymentDevice) {
    	    		usingElectronicPaymentDevice = false;
    	    		LinearLayout layout = (LinearLayout) addPaymentMethodView.findViewById(R.id.pleaseWaitLayout);
        	        ProgressBar pleaseWaitImage = (ProgressBar) layout.findViewById(R.id.pleaseWaitImage);
        	        TextView pleaseWaitText = (TextView) layout.findViewById(R.id.pleaseWaitText);
        	        
        	        pleaseWaitImage.setVisibility(View.GONE);
        	        pleaseWaitText.setText(R.string.TransactionCanceled);
    	    		showAllInformationAfterElectronicPaymentDeviceError(changedVisibilityDialogViews, enabledDialogViews);
    	    	} else {
    	    		paymentMethodDialog.cancel();
    	    	}
    	    }
    	});
		
		// The reader path charges once, so it is hidden when storing a card for recurring use.
		if (recurring) {
			paymentMethodDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.GONE);
		} else {
			paymentMethodDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
				// Kept per listener instance; once an approved transaction sets it, onDisconnected
				// stops reporting an error.
				private boolean successfulTransaction = false;
		        @Override
		        public void onClick(View v) {
	        		LinearLayout layout = (LinearLayout) addPaymentMethodView.findViewById(R.id.pleaseWaitLayout);
	        		
	        		final ProgressBar pleaseWaitImage = (ProgressBar) layout.findViewById(R.id.pleaseWaitImage);
	        		final TextView pleaseWaitText = (TextView) layout.findViewById(R.id.pleaseWaitText);
	        		
	        		// The wait layout stays in the dialog and is reused for each status message
	        		// that follows.
	        		pleaseWaitImage.setVisibility(View.VISIBLE);
	        		pleaseWaitText.setText(R.string.ConnectingToDevicePleaseWaitDotDotDot);
	        		
	        		layout.setVisibility(View.VISIBLE);
	        		
	        		// Callbacks chain the reader session: onConnected starts a cc:sale for the
	        		// current amount, onError cancels the transaction, onStatusChanged disconnects
	        		// once cancellation is confirmed, and onTransactionComplete disconnects and,
	        		// when approved, saves the payment.
	        		ueMiddleware = new UEMiddleware("MP200", PaymentEdit.this, new UEMiddlewareInterface() {

						@Override
						public void onConnected() {
							// Cleared at each connection so a message from an earlier session is
							// not kept by onDisconnected.
							electronicPaymentResponseReceived = false;
							runOnUiThread(new Runnable() {
								public void run() {
									pleaseWaitImage.setVisibility(View.GONE);
									pleaseWaitText.setText(R.string.DeviceSuccessfullyConnectedPleaseFollowInstructions);
								}
							});
							
							HashMap<String, String> hash = new HashMap<String, String>();
							hash.put("command", "cc:sale");
							hash.put("amount", amountField.getText().toString());
							
							// The sale uses the amount in the main form at connect time and the
							// same key and PIN used for the connection.
							ueMiddleware.startTransaction(hash, ep_api_key, ep_api_pin, false, false);
						}

						@Override
						public void onDisconnected() {
							if (!successfulTransaction) {
								pleaseWaitImage.setVisibility(View.GONE);
								// Example: after an error showing "X", a disconnect shows "X", a
								// blank line, then "Device disconnected."; without an earlier
								// response the text is replaced.
								String original = (electronicPaymentResponseReceived) ? pleaseWaitText.getText() + "\n\n" : "";
								pleaseWaitText.setText(original + "Device disconnected.");
								showAllInformationAfterElectronicPaymentDeviceError(changedVisibilityDialogViews, enabledDialogViews);
							}
							ueMiddleware.disconnect();
						}

						@Override
						public void onError(UE_ERROR error) {
							// Marks a response as received, shows the error, restores the entry
							// fields and asks the middleware to cancel the running transaction.
							electronicPaymentResponseReceived = true;
							pleaseWaitImage.setVisibility(View.GONE);
							pleaseWaitText.setText(getString(R.string.FollowingErrorOccurred) + error.text);
							showAllInformationAfterElectronicPaymentDeviceError(changedVisibilityDialogViews, enabledDialogViews);
							ueMiddleware.cancelTransaction();
						}

						@Override
						public void onProgressBarUpdateAvailable(String stage,
								String message, float progress) {
							
						}

						@Override
						public void onTransactionComplete(
								UEMTransactionResult result) {
							electronicPaymentResponseReceived = true;
							pleaseWaitImage.setVisibility(View.GONE);
							pleaseWaitText.setText(R.string.TransactionFinishedProcessingResultsDotDotDot);
							ueMiddleware.disconnect();
							HashMap<String, String> customFields = result.getGatewayTransactionResults();
							// A null result map yields an empty status; any status other than "A"
							// is reported as a failure with the error text when there is one.
							String status = (customFields == null) ? "" : customFields.get("UMresult");
							if (status.equals("A")) {
								// Set before the follow-up request so the disconnect that comes
								// with a finished sale is not shown as an error.
								successfulTransaction = true;
								retrieveMaskedCreditCardAndSaveAfterSwipe(customFields);
							} else {
								String error = (result.getError() == null) ? "" : result.getError().toString();
								if (error == null || error.equals(""))
									pleaseWaitText.setText(R.string.ErrorOccurredWhileProcessingTransaction);
								else
									pleaseWaitText.setText(getString(R.string.FollowingErrorOccurredWhileProcessingTransaction) + error);
							}
						}

						@Override
						public void onDeviceInfoReceived(HashMap<String, String> customFields) {
							
						}

						@Override
						public void onReceiptReceived(String receipt) {
							
						}

						@Override
						public void onPromptForPartialAuth(String status,
								HashMap<String, String> customFields) {
							
						}

						@Override
						public void onSeePhoneNFC(HashMap<String, String> customFields) {
							
						}

						@Override
						public void onStatusChanged(String status) {
							// Only this exact status text triggers the disconnect, completing the
							// cancel started in onError.
							if (status.equals("Transaction Cancelled Successfully"))
								ueMiddleware.disconnect();
						}

						@Override
						public void onMerchantCapabilitiesReceived(JSONObject jsObject) {
							
						}

						@Override
						public void onGatewayInfoReceived(JSONObject jsObject) {
							
						}
		        	}, new OnLog() {					
						@Override
						public void onLog(String message) {
							
						}
			    		
			    		@Override
				        public void onLogTrace(String message) {
							
				        }
			    	});
	        		
	        		// With no paired device nothing connects and the entry fields stay visible, so
	        		// the user can pair the reader and tap again.
	        		if (ueMiddleware.getAvailableDevices().isEmpty()) {
	        			pleaseWaitImage.setVisibility(View.GONE);
	        			pleaseWaitText.setText(R.string.NoConnectedDevicesFoundYetPleaseConnectViaBluetooth);
	        		} else {
	        			// The flag is set before connect so that Cancel aborts the device session
	        			// from the moment the fields are hidden.
	        			TerminalConfig terminalConfig = new TerminalConfig("", true, false, false, true);
	        			ueMiddleware.setTerminalConfig(terminalConfig);
	        			usingElectronicPaymentDevice = true;
	        			// Connects over Bluetooth with the gateway key and PIN; the gateway host
	        			// comes from configEPGatewayHost or a default host.
	        			ueMiddleware.connect("BT", ep_api_key, ep_api_pin, TechAnywhereDroid.configs.optString("configEPGatewayHost", "www.gateway.example"));
	        			// Hides both entry tables and disables the Use-device and Submit buttons
	        			// at 20% opacity until the session ends.
	        			for (int a = 0; a < changedVisibilityDialogViews.length; a++) {
	        				changedVisibilityDialogViews[a].setVisibility(View.GONE);
		        			enabledDialogViews[a].setEnabled(false);
		        			enabledDialogViews[a].setAlpha((float) 0.2);
	        			}
	        		}
		        }
		    });
		}
	}
	
	/**
	 * After an approved reader sale, fetches the transaction by its UMtranskey to learn the masked
	 * card, then saves the line with UMauthAmount and UMrefNum. On failure the user can retry or
	 * save without a card number; if that save fails too, closing the error dialog finishes the
	 * screen.
	 */
	private void retrieveMaskedCreditCardAndSaveAfterSwipe(final HashMap<String, String> customFields) {
		new Thread() {
			public void run() {
		        try {
		        	String transactionKey = customFields.get("UMtranskey");
		        	
		        	StringBuilder request = new StringBuilder(ELECTRONIC_PAYMENTS_URL + "/transactions/");
		        	request.append(transactionKey);
		        	
					// The GET carries an empty JSON object as its body data.
					String encodededData = new JSONObject().toString();
					String response = DroidHttpRequest.sendGetHttpRequest(request.toString(), encodededData, ELECTRONIC_PAYMENTS_CONTENT_TYPE, getAuthorization());
					
					JSONObject jsObject = new JSONObject(response);
					String refNum = customFields.get("UMrefNum");
					String amount = customFields.get("UMauthAmount");
					String maskedCreditCard = jsObject.getJSONObject("creditcard").getString("number");
					// insertPayment runs on this worker thread; it posts its duplicate warning
					// with runOnUiThread.
					insertPayment(amount, refNum, maskedCreditCard);
				} catch (Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						public void run() {
							new AlertDialog.Builder(PaymentEdit.this).setTitle(R.string.Error)
							.setIconAttribute(android.R.attr.alertDialogIcon)
							.setMessage(R.string.SuccessfulTransactionButAdditionalInfoNotFound)
					        .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
					            public void onClick(DialogInterface dialog, int which) {
					            	retrieveMaskedCreditCardAndSaveAfterSwipe(customFields);
					            }
					        })
					        .setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
					            public void onClick(DialogInterface dialog, int which) {
					                try {
										String refNum = customFields.get("UMrefNum");
										String amount = customFields.get("UMauthAmount");
										insertPayment(amount, refNum, "");
									} catch (Exception e) {
										e.printStackTrace();
										new AlertDialog.Builder(PaymentEdit.this).setTitle(R.string.Error)
										.setIconAttribute(android.R.attr.alertDialogIcon)
										.setMessage(R.string.ErrorCreatingTechAnywherePaymentLineButTransactionWasSuccessful)
								        .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
								            public void onClick(DialogInterface dialog, int which) {
								                PaymentEdit.this.finish();
								            }
								        })
								        .setCancelable(false)
								        .show();
									}
					            }
					        })
					        .setCancelable(false)
					        .show();
						}
					});
				}
			}
		}.start();
	}
	
	/**
	 * Undoes the hiding done when the reader starts: only views tagged "v" are made visible again,
	 * so the table that was hidden stays hidden, and both buttons return to enabled at full
	 * opacity. It also clears usingElectronicPaymentDevice.
	 */
	private void showAllInformationAfterElectronicPaymentDeviceError(View[] changedVisibilityDialogViews, View[] enabledDialogViews) {
		for (int a = 0; a < changedVisibilityDialogViews.length; a++) {
			if (changedVisibilityDialogViews[a].getTag() != null) {
				if (changedVisibilityDialogViews[a].getTag().equals("v")) {
					changedVisibilityDialogViews[a].setVisibility(View.VISIBLE);
				}
			}
			enabledDialogViews[a].setEnabled(true);
			enabledDialogViews[a].setAlpha((float) 1.0);
		}
		usingElectronicPaymentDevice = false;
	}
	
	/**
	 * Stores a card at the gateway for recurring use: a cc:save request returns a saved-card key,
	 * then a cc:authonly request for an amount of 1 checks the card before
	 * storeElectronicPaymentTokenAtLorrilia saves the key. A declined save reopens the entry
	 * dialog with the same input; an exception offers a retry.
	 */
	private void storeElectronicPaymentTokenAtElectronicPayments(final String dbXchangePath, final String creditCardNumber, final String cvv, 
			final String expirationDate, final Spinner monthSpinner, final Spinner yearSpinner) {
		final ProgressDialog dialog = ProgressDialog.show(PaymentEdit.this, getString(R.string.PleaseWait), getString(R.string.AddingPaymentMethodDotDotDot));
		new Thread() {
        	public void run() {
        		try {
        			JSONObject creditCardJSON = new JSONObject();
        			creditCardJSON.put("number", creditCardNumber);
        			creditCardJSON.put("cvc", cvv);
        			creditCardJSON.put("expiration", expirationDate);
        			
        			JSONObject saveCardObject = new JSONObject();
        			saveCardObject.put("command", "cc:save");
        			saveCardObject.put("creditcard", creditCardJSON);
        			
        			String saveCardResponse = DroidHttpRequest.sendPostHttpRequest(ELECTRONIC_PAYMENTS_URL + "/transactions", saveCardObject.toString(), ELECTRONIC_PAYMENTS_CONTENT_TYPE, getAuthorization());
        			        			
        			JSONObject best_response = new JSONObject(saveCardResponse);
        			// Any result_code other than "A" is a decline, and the gateway's "error" text
        			// is shown.
        			if (!best_response.getString("result_code").equals("A")) {
        				final String errorMessage = best_response.getString("error");
        				runOnUiThread(new Runnable() {
    						public void run() {
    							new AlertDialog.Builder(PaymentEdit.this)
    							.setIconAttribute(android.R.attr.alertDialogIcon)
    							.setTitle(R.string.Error)
        						.setMessage(getString(R.string.FollowingErrorOccurredWhileAttemptingToProcessCreditCard) + errorMessage)
        						.setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
    						        public void onClick(DialogInterface dialog, int which) {
    									buildAddPaymentMethodDialog(true, creditCardNumber, cvv, monthSpinner.getSelectedItemPosition(), yearSpinner.getSelectedItemPosition());
    								}
    							})
        						.setCancelable(false)
        						.show();      							
    						}
    					});
        			} else {
        				// The saved card's key is what later charges use; cardnumber is the masked
        				// form kept for display.
        				final String key = best_response.getJSONObject("savedcard").getString("key");
        				final String maskedCreditCard = best_response.getJSONObject("savedcard").getString("cardnumber");
        				
        				JSONObject savedCreditCardJSON = new JSONObject();
        				savedCreditCardJSON.put("nubmer", key);
        				
        				// Validate the card with an authorization-only request
        				JSONObject valueObject = new JSONObject();
            			valueObject.put("command", "cc:authonly");
            			valueObject.put("creditcard", creditCardJSON);
            			// The validation amount is put as the number 1, not a string, and uses the
            			// raw card data rather than the new key.
            			valueObject.put("amount", 1);
            			
            			String electronicPaymentsResponse2 = DroidHttpRequest.sendPostHttpRequest(ELECTRONIC_PAYMENTS_URL + "/transactions", valueObject.toString(), ELECTRONIC_PAYMENTS_CONTENT_TYPE, getAuthorization());
            			
            				JSONObject best_response2 = new JSONObject(electronicPaymentsResponse2);
            				if (best_response2.getString("result_code").equals("A"))
            					runOnUiThread(new Runnable() {
        							public void run() {
        								// Runs on the UI thread because it opens its own progress
        								// dialog before starting a worker.
        								storeElectronicPaymentTokenAtLorrilia(monthSpinner, yearSpinner, key, maskedCreditCard, dbXchangePath);
        								dialog.setMessage("");
        							}
        						});
            				else {
            					final String errorMessage2 = best_response2.getString("error");
            					runOnUiThread(new Runnable() {
            						public void run() {
            							new AlertDialog.Builder(PaymentEdit.this)
            							.setIconAttribute(android.R.attr.alertDialogIcon)
            							.setTitle(R.string.Error)
                						.setMessage(getString(R.string.FollowingErrorWhileValidatingCreditCard) + errorMessage2)
                						.setNeutralButton(R.string.OK, null)
                						.setCancelable(false)
                						.show();      							
            						}
            					});
            				}
        			}
        		} catch (Exception e) {
        			e.printStackTrace();
        			runOnUiThread(new Runnable() {
						public void run() {
		        			new AlertDialog.Builder(PaymentEdit.this).setTitle(R.string.Error)
        					.setMessage(R.string.ErrorOccurredWhileStoringCreditCard)
        			        .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
        			            public void onClick(DialogInterface dialog, int which) {
        			            	storeElectronicPaymentTokenAtElectronicPayments(dbXchangePath, creditCardNumber, cvv, expirationDate, monthSpinner, yearSpinner); 
        			            }
        			        })
        			        .setNegativeButton(R.string.NO, null)
        			        .setCancelable(false)
        			        .show();
	        			}
        			});
        		} finally {
        			runOnUiThread(new Runnable() {
						public void run() {
							dialog.cancel();
						}
					});
        		}

        	}
        }.start();
	}
	
	/**
	 * Saves a gateway card key against the work order's site in the back office, then charges it.
	 * The key is stored with a leading "~", which sendElectronicPaymentRequestWithKey strips
	 * again. A false reply shows its message, an exception offers a retry, and the progress dialog
	 * closes in finally.
	 */
	private void storeElectronicPaymentTokenAtLorrilia(final Spinner monthSpinner, final Spinner yearSpinner, final String key, final String maskedCreditCard, final String dbXchangePath) {
		final ProgressDialog dialog = ProgressDialog.show(PaymentEdit.this, getString(R.string.PleaseWait), getString(R.string.TokenSuccessfulyGeneratedSavingToBackOfficeDotDotDot));
        new Thread() {
        	public void run() {
        		try {
        			Cursor cursor = TechAnywhereDroid.getDatabase(PaymentEdit.this).rawQuery("SELECT SiteId FROM wo_list WHERE [Work Order Id] = ?", new String[]{currentWOId});
					String siteId = "";
            		if (cursor.moveToFirst())
            			siteId = cursor.getString(0);
            		cursor.close();
        			
        			JSONObject jsObject = new JSONObject();
					jsObject.put("siteId", siteId);
					jsObject.put("key", "~"+key);
					jsObject.put("maskedNumber", maskedCreditCard);
					// The spinner values, such as "02" and a four-digit year, become the last day
					// of that month.
					jsObject.put("expirationDate", getExpirationDateForSAMPro((String) monthSpinner.getSelectedItem(), (String) yearSpinner.getSelectedItem()));
	
					String outputString = dbxchangeRequests.sendRunQueriesRequest("update_client_site_alias", jsObject, dbXchangePath);
					
					JSONObject responseObject = new JSONObject(outputString);
					
					JSONObject businessObjectWith = responseObject.getJSONObject("with");
				    JSONObject businessObjectRun = businessObjectWith.getJSONObject("run_queries");
				    JSONArray outerArray = businessObjectRun.getJSONArray("update_client_site_alias");
				    // The reply's first entry holds a success boolean at index 0 and an error
				    // message at index 1.
				    final JSONArray callBackArray = outerArray.getJSONArray(0);
				    
				    if (callBackArray.getBoolean(0)) {
				    	runOnUiThread(new Runnable() {			
							public void run() {
								// Charges the key without the "~" prefix;
								// sendElectronicPaymentRequestWithKey accepts either form.
								sendElectronicPaymentRequestWithKey(key);
							}
						});
				    } else {
		        		final String errorMessage = callBackArray.getString(1);
		        	    
		        	    runOnUiThread(new Runnable() {			
							public void run() {
								new AlertDialog.Builder(PaymentEdit.this).setTitle(R.string.Error)
						        .setMessage(getString(R.string.ErrorStoringTokenToBackOffice) + errorMessage)
						        .setNeutralButton(R.string.OK, null)
						        .setCancelable(false)
						        .show();
							}
						});
		        	}
        		} catch (Exception e) {
        			e.printStackTrace();
        			runOnUiThread(new Runnable() {			
						public void run() {
							new AlertDialog.Builder(PaymentEdit.this).setTitle(R.string.Error)
					        .setMessage(R.string.ErrorStoringTokenToBackOfficeWithRetry)
					        .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
					            public void onClick(DialogInterface dialog, int which) {
					                storeElectronicPaymentTokenAtLorrilia(monthSpinner, yearSpinner, key, maskedCreditCard, dbXchangePath);
					            }
					        })
					        .setNegativeButton(R.string.NO, null)
					        .setCancelable(false)
					        .show();
						}
					});
        		} finally {
        			runOnUiThread(new Runnable() {			
						public void run() {
							dialog.cancel();
						}
					});
        		}
        	}
        }.start();
	}

	/*
	 * Returns dates such as 2015-01-31
	 */
	private String getExpirationDateForSAMPro(String month, String year) {
		// Picks the last day of the month. February gets 29 when the year is divisible by 4 and
		// either not by 100 or by 400: 2000 gives 29 and 2100 gives 28. The result is
		// year-month-day with the inputs copied unchanged.
		String day;
		if (month.equals("01") || month.equals("03") || month.equals("05") || month.equals("07") || month.equals("08") || month.equals("10") || month.equals("12"))
			day = "31";
		else if (month.equals("04") || month.equals("06") || month.equals("09") || month.equals("11"))
			day = "30";
		else {
			int yearCheck = Integer.parseInt(year);
			day = yearCheck % 4 == 0 && ((yearCheck % 100 != 0) || (yearCheck % 400 == 0)) ? "29" : "28";
		}
		StringBuilder expirationDate = new StringBuilder(year);
		expirationDate.append('-');
		expirationDate.append(month);
		expirationDate.append('-');
		expirationDate.append(day);
		return expirationDate.toString();
	}
	
	/**
	 * Custom fields attached to every gateway sale: "1" work order id, "2" technician id and "3"
	 * site id. Any error returns an empty object so the sale is still sent.
	 */
	private JSONObject getCustomElectronicPaymentData() {
		// Reloads the technician id when it is not held, so field "2" is filled.
		if (TechAnywhereDroid.TechnicianId == null) {
			TechAnywhereDroid.setTechId(this);
		}
		
		Cursor cursor;
		try {
			cursor = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT SiteId FROM wo_list WHERE [Work Order Id] = ?", new String[]{currentWOId});
			String siteId = "";
    		if (cursor.moveToFirst())
    			siteId = cursor.getString(0);
    		cursor.close();
			
    		JSONObject customDataObject = new JSONObject();
			customDataObject.put("1", currentWOId);
			customDataObject.put("2", TechAnywhereDroid.TechnicianId);
			customDataObject.put("3", siteId);
			return customDataObject;
		} catch (Exception e) {
			e.printStackTrace();
			return new JSONObject();
		}
	}
	
	/**
	 * Charges a stored card key on a worker thread for the amount in the form. The raw response is
	 * saved as a receipt before it is parsed; an approval inserts the line with the gateway's
	 * authorized amount, reference and masked card.
	 */
	private void sendElectronicPaymentRequestWithKey(final String key) {
		final ProgressDialog dialog = ProgressDialog.show(PaymentEdit.this, getString(R.string.PleaseWait), getString(R.string.ProcessingPaymentDotDotDot));
		new Thread() {
			public void run() {
				try {
					String amount = ((EditText)mainView.findViewWithTag("amount")).getText().toString();
					
					// Stored keys are prefixed with '~'
					String creditCardNumberToUse;
					// A key of "~abc" splits into "" and "abc", so "abc" is sent; a key without
					// "~" is sent as is.
					if (key.contains("~")) {
						String[] keyArray = key.split("~");
						creditCardNumberToUse = keyArray[1];
					} else {
						creditCardNumberToUse = key;
					}
					
					JSONObject creditCardJSON = new JSONObject();
					creditCardJSON.put("number", creditCardNumberToUse);
					
					JSONObject authorizationObject = new JSONObject();
					authorizationObject.put("command", "cc:sale");
					authorizationObject.put("creditcard", creditCardJSON);
					authorizationObject.put("amount", amount);
	    			authorizationObject.put("custom_fields", getCustomElectronicPaymentData());
					
					String electronicPaymentsResponse = DroidHttpRequest.sendPostHttpRequest(ELECTRONIC_PAYMENTS_URL + "/transactions", authorizationObject.toString(), ELECTRONIC_PAYMENTS_CONTENT_TYPE, getAuthorization());
					
					// Saved before parsing so the receipt is kept even if the response later fails
					// to parse.
					storeElectronicPaymentResponse(electronicPaymentsResponse);
					
					JSONObject best_response = new JSONObject(electronicPaymentsResponse);
					if (best_response.getString("result_code").equals("A")) {
						final String referenceNumber = best_response.getString("refnum");
						final String authorizedAmount = best_response.getString("auth_amount");
						final String maskedCreditCard = best_response.getJSONObject("creditcard").getString("number");
						
						runOnUiThread(new Runnable() {			
							public void run() {
								// The authorized amount from the gateway, not the typed one, is
								// what the payment line records.
								insertPayment(authorizedAmount, referenceNumber, maskedCreditCard);
							}
						});
					} else {
						final String errorMessage = best_response.getString("error");
		        	    
		        	    runOnUiThread(new Runnable() {			
							public void run() {
								new AlertDialog.Builder(PaymentEdit.this).setTitle(R.string.Error)
						        .setMessage(getString(R.string.FollowingErrorOccurredWhileAttemptingToProcessCreditCard) + errorMessage) 
						        .setNeutralButton(R.string.OK, null)
						        .setCancelable(false)
						        .show();
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {			
						public void run() {
							new AlertDialog.Builder(PaymentEdit.this).setTitle(R.string.Error)
							.setMessage(R.string.ErrorProcessingPaymentWithRetry)
					        .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
					            public void onClick(DialogInterface dialog, int which) {
					                sendElectronicPaymentRequestWithKey(key);
					            }
					        })
					        .setNegativeButton(R.string.NO, null)
					        .setCancelable(false)
					        .show();
						}
					});
				} finally {
					runOnUiThread(new Runnable() {			
						public void run() {
							dialog.cancel();
						}
					});
				}
			}
		}.start();
	}
	
	/**
	 * Charges typed card data once. It runs on the caller's thread, which is a worker in both
	 * callers, and posts its dialogs to the UI thread. A decline reopens the entry dialog with the
	 * same card, cvv and spinner positions; an exception offers a retry on a new worker with its
	 * own progress dialog.
	 */
	private void sendOneTimeElectronicPaymentRequest(final String creditCardNumber, final String expirationDate, final String cvv, final String amount, final int month, final int year) {
		try {			
			JSONObject creditCardJSON = new JSONObject();
			creditCardJSON.put("number", creditCardNumber);
			creditCardJSON.put("expiration", expirationDate);
			creditCardJSON.put("cvc", cvv);
			
			JSONObject authorizationObject = new JSONObject();
			authorizationObject.put("command", "cc:sale");
			authorizationObject.put("amount", amount);
			authorizationObject.put("creditcard", creditCardJSON);
			authorizationObject.put("custom_fields", getCustomElectronicPaymentData());
			
			String electronicPaymentsResponse = DroidHttpRequest.sendPostHttpRequest(ELECTRONIC_PAYMENTS_URL + "/transactions", authorizationObject.toString(), ELECTRONIC_PAYMENTS_CONTENT_TYPE, getAuthorization());
			
			// The receipt is saved before parsing, as in the stored-key charge.
			storeElectronicPaymentResponse(electronicPaymentsResponse);
			
			JSONObject best_response = new JSONObject(electronicPaymentsResponse);
			if (best_response.getString("result_code").equals("A")) {
				final String referenceNumber = best_response.getString("refnum");
				final String authorizedAmount = best_response.getString("auth_amount");
				final String maskedCreditCard = best_response.getJSONObject("creditcard").getString("number");
				// Called directly on this worker thread; insertPayment posts its own UI work.
				insertPayment(authorizedAmount, referenceNumber, maskedCreditCard);
			} else {
				final String errorMessage = best_response.getString("error");
        	    
        	    runOnUiThread(new Runnable() {			
					public void run() {
						new AlertDialog.Builder(PaymentEdit.this).setTitle(R.string.Error)					
				        .setMessage(getString(R.string.FollowingErrorOccurredWhileAttemptingToProcessCreditCard) + errorMessage) 
				        .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int which) {
								buildAddPaymentMethodDialog(false, creditCardNumber, cvv, month, year);
							}
						})
				        .setCancelable(false)
				        .show();
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
			runOnUiThread(new Runnable() {			
				public void run() {
					new AlertDialog.Builder(PaymentEdit.this).setTitle(R.string.Error)
					.setMessage(R.string.ErrorProcessingCreditCardWithRetry)
			        .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialogInterface, int which) {
			            	final ProgressDialog dialog = ProgressDialog.show(PaymentEdit.this, getString(R.string.PleaseWait), getString(R.string.ProcessingCreditCardDotDotDot));
			            	new Thread() {
        						public void run() {
					            	sendOneTimeElectronicPaymentRequest(creditCardNumber, expirationDate, cvv, amount, month, year);
					            	runOnUiThread(new Runnable() {
    									public void run() {
    										dialog.cancel();
    									}
    								});
        						}
			            	}.start();
			            }
			        })
			        .setNegativeButton(R.string.NO, null)
			        .setCancelable(false)
			        .show();
				}
			});
		}
	}
	
	/**
	 * Shows a list of payment methods in a dialog posted to the UI thread, so it may be called
	 * from a worker. The list always starts with one credit-card and one bank-account entry with
	 * null details; headerListMap supplies each section's title and empty text by index. Add opens
	 * the recurring entry dialog and the one-time button the one-time dialog.
	 */
	private void requestElectronicPaymentMethods(String customerId, final ProgressDialog dialog, boolean paymentsAdded) throws Exception {
		ArrayList<PaymentMethod> paymentMethodList = new ArrayList<PaymentMethod>();
		
		if (paymentsAdded) {
			runOnUiThread(new Runnable() {
				public void run() {
					dialog.setMessage(getString(R.string.RetrievingExistingPaymentMethodsForCustomerDotDotDot));
				}
			});
			
			DroidHttpRequest.sendGetHttpRequest(ELECTRONIC_PAYMENTS_URL + "/customers/" + customerId + "/payment_methods/PAYMENT_METHOD_KEY", "", ELECTRONIC_PAYMENTS_CONTENT_TYPE, getAuthorization());
			
			JSONArray addedPayments2 = new JSONArray();
			
			for (int a = 0; a < addedPayments2.length(); a++) {
			}
		}
		
		paymentMethodList.add(new PaymentMethod(PaymentMethod.PAYMENT_METHOD.CREDIT_CARD, null, null, null, null, true));
		paymentMethodList.add(new PaymentMethod(PaymentMethod.PAYMENT_METHOD.BANKING_ACCOUNT, null, null, null, null, true));
		
		final View paymentListView = View.inflate(this,  R.layout.ep_payment_list, null);
		final Button addNewPayment = (Button) paymentListView.findViewById(R.id.btnAddPaymentMethod);
		Button finish = (Button) paymentListView.findViewById(R.id.btnOneTimePayment);
		ListView listView = (ListView) paymentListView.findViewById(R.id.listView);
		
		HashMap<Integer, PaymentLabels> headerListMap = new HashMap<Integer, PaymentLabels>();
		headerListMap.put(0, new PaymentLabels(getString(R.string.CREDITCARDS), getString(R.string.NoCreditCardsAddedYet)));
		headerListMap.put(1, new PaymentLabels(getString(R.string.BANKACCOUNTS), getString(R.string.NoBankAccountsAddedYet)));
		
		addNewPayment.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				buildAddPaymentMethodDialog(true, null, null, -1, -1);
			}
		});
		
		finish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buildAddPaymentMethodDialog(false, null, null, -1, -1);
			}
		});
		
		final PaymentMethodAdapter pmAdapter = new PaymentMethodAdapter(this, R.layout.ep_payment_method, headerListMap);
		pmAdapter.addAll(paymentMethodList);
		listView.setAdapter(pmAdapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {		
		    @Override
		    public void onItemClick(AdapterView<?> arg0, View arg1, final int position,  long arg3) {
		    	// Tap and long-tap only act on entries whose getLeftBlank is false.
		    	if (!pmAdapter.getItem(position).getLeftBlank()) {
		    		String amount = ((EditText)mainView.findViewWithTag("amount")).getText().toString();
		    		new AlertDialog.Builder(PaymentEdit.this)
		    		.setMessage(getString(R.string.ConfirmPaymentMethodToChargeMoney, amount))
		    		.setPositiveButton(R.string.YES, null)
		            .setNegativeButton(R.string.NO, null)
					.setCancelable(false)
					.show();
		    	}				
		    }
		});
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() { 
		    @Override 
		    public boolean onItemLongClick(AdapterView<?> arg0, View arg1, final int position, long arg3) { 
                if (!pmAdapter.getItem(position).getLeftBlank()) {
                	new AlertDialog.Builder(PaymentEdit.this)
            		.setMessage(R.string.ConfirmPaymentMethodDelete)
            		.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
            			@Override
            			public void onClick(DialogInterface dialog, int which) {
            				// Removing only changes the adapter's list for this dialog.
            				pmAdapter.remove(pmAdapter.getItem(position));
            			}
            		})
            		.setNegativeButton(R.string.NO, null)
            		.setCancelable(false)
            		.show();
				}
		        return true; 
		    } 
		});
		
		runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(PaymentEdit.this).setView(paymentListView)
				.setPositiveButton(R.string.CANCEL, null)
				.setCancelable(false)
				.show();
			}
		});		
	}
	
	/**
	 * Manual entry through the external app: the "HPF" operation, spec "XWebSecure3.5" and
	 * CreateAlias "TRUE" differ from the swipe request. The signature choice sets both
	 * Client_PromptForSignature and Client_AutoProcess. The reply comes back with request code 1
	 * to onActivityResult, like the swipe.
	 */
	private void createOpenEdgeManualRequest(boolean promptForSignature, String mode, String webID, String authKey, String terminalId, String industry, String amount) {
		String promptForSignatureString;
		
		if (promptForSignature)
			promptForSignatureString = "TRUE";
		else
			promptForSignatureString = "FALSE";
		
		Intent intent = new Intent();
		intent.setAction("com.openedgepay.edgelinkmobile.action.PROCESS_TRANSACTION");
		intent.setPackage("com.openedgepay.openedgemobile");
		intent.putExtra("Client_Operation", "HPF");
		intent.putExtra("Client_PromptForSignature", promptForSignatureString);
		intent.putExtra("Client_Mode", mode);
		intent.putExtra("Client_LogLevel","5");
		intent.putExtra("Client_ResponseFormat","XML");
		intent.putExtra("Client_AutoProcess", promptForSignatureString);
		intent.putExtra("SpecVersion", "XWebSecure3.5");
		intent.putExtra("XWebID", webID);
		intent.putExtra("AuthKey", authKey);
		intent.putExtra("CreateAlias", "TRUE");
		intent.putExtra("UserID", TechAnywhereDroid.TechnicianId);
		intent.putExtra("TerminalID", terminalId);
		intent.putExtra("Industry", industry);
		intent.putExtra("TransactionType", "CreditSaleTransaction");
		intent.putExtra("Amount", amount);
		intent.putExtra("DuplicateMode", "CHECKING_ON");
		intent.putExtra("EnablePartialApprovals", "FALSE");
		intent.putExtra("UserDefined1", TechAnywhereDroid.TechnicianId);
		intent.putExtra("UserDefined2", currentWOId);
		intent.putExtra("InvoiceNumber", currentWOId+"-"+currentDateScheduled);
		startActivityForResult(intent, 1);		
	}
	
    /**
     * The technician id and configs live in static fields of TechAnywhereDroid, so they are
     * written into the bundle to survive the process being recreated.
     */
    @Override
	public void onSaveInstanceState(Bundle bundle) {
    	super.onSaveInstanceState(bundle);
    	bundle.putString("TechId", TechAnywhereDroid.TechnicianId);
    	bundle.putString("configs", TechAnywhereDroid.configs.toString());
	}
    
    /**
     * Restores the static technician id and configs saved above before later callbacks read them.
     */
    @Override
	public void onRestoreInstanceState(Bundle bundle) {
    	super.onRestoreInstanceState(bundle);
    	TechAnywhereDroid.TechnicianId = bundle.getString("TechId");
    	TechAnywhereDroid.restoreConfigsFromString(bundle.getString("configs"));
	}
    
    /** Function:	Initialize the options menu with the home menu.
	 * Inputs:		Menu addMenu - Menu to be filled with the options.
	 * Outputs:		BOOLEAN - true, so the menu is displayed.
	 **/
    @Override
	public boolean onCreateOptionsMenu(Menu addMenu) {	
    	MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.homemenu, addMenu);
        return true;
    }
    
    /** Function:	Handle a selected menu option.
	 * Inputs:		MenuItem addItem - Item selected by the user.
	 * Outputs:		BOOLEAN - true, if the item was handled here, otherwise
	 * 				the parent's result.
	 **/
    @Override
	public boolean onOptionsItemSelected(MenuItem addItem) {
        switch (addItem.getItemId()) {
	        // The home item returns homeResult to the caller and closes this screen.
	        case R.id.aedhome:
	    	    setResult(TechAnywhereDroid.homeResult);
	        	finish();
	        	return true;
        }
        return super.onOptionsItemSelected(addItem);
    }
    
	/**
	 * Reads the text between the first opening tag and the first closing tag, with no attributes
	 * or nesting. For "<Amount>12.50</Amount>" and tag "Amount", start is the tag's index plus 6
	 * plus 2, just past ">", giving "12.50". A string without the opening tag returns "".
	 */
	private String findXMLValue(String fullString, String XMLTag) {
		if (!fullString.contains("<"+XMLTag+">"))
			return "";
		int startIndex = fullString.indexOf("<"+XMLTag+">") + XMLTag.length() + 2;
		int endIndex = fullString.indexOf("</"+XMLTag+">");
		return fullString.substring(startIndex, endIndex);
	}
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is used by both the swipe and manual requests to the external app.
        if (requestCode == 1) {
            // A null intent means the external app returned no response; the error dialog's OK
            // leaves hasClicked as it is.
            if (data == null) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PaymentEdit.this);
                alertDialogBuilder = alertDialogBuilder.setIconAttribute(android.R.attr.alertDialogIcon);
                alertDialogBuilder.setTitle(R.string.Error);
                alertDialogBuilder.setMessage(R.string.OpenEdgeEncounteredProblem);
                alertDialogBuilder.setNeutralButton(R.string.OK, null);
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.show();
                return;
            }
            String response = data.getExtras().getString("response");
            String clientResponseCode = findXMLValue(response, "ClientResponseCode");
            // The raw XML is stored before any code is checked, so declined replies are kept as
            // well.
            MagTekRequests.storeResponse(this, currentWOId, response, false);
            // ClientResponseCode "900" offers to open the external app's setup; both buttons clear
            // hasClicked. The ResponseCode checks below still run after this dialog is shown.
            if (clientResponseCode.equals("900")) {
            	String clientResponseDescription = findXMLValue(response, "ClientResponseDescription");
            	
            	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PaymentEdit.this);
                alertDialogBuilder = alertDialogBuilder.setIconAttribute(android.R.attr.alertDialogIcon);
                alertDialogBuilder.setTitle(R.string.Error);
                alertDialogBuilder.setMessage(getString(R.string.PaymentCouldNotProcessBecauseNeedToAddSwiperInOpenEdge, clientResponseDescription));
                alertDialogBuilder.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
		            	intent.setAction("com.openedgepay.edgelinkmobile.action.PROCESS_TRANSACTION");
		            	intent.putExtra("Client_Operation", "SETUP");
		            	
		            	startActivityForResult(intent, SETUP_REQUEST);
		            	
		            	hasClicked = false;
					}	
				});
                alertDialogBuilder.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						hasClicked = false;
					}	
				});
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.show();
            }
            String responseCode = findXMLValue(response, "ResponseCode");
            // "813" and "811" show the response description; "000" is an approval that saves the
            // line with the app's Amount, TransactionID and MaskedAcctNum; any other code just
            // re-enables the button.
            if (responseCode.equals("813")) {
            	String responseDescription = findXMLValue(response, "ResponseDescription");
            	
            	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PaymentEdit.this);
                alertDialogBuilder = alertDialogBuilder.setIconAttribute(android.R.attr.alertDialogIcon);
                alertDialogBuilder.setTitle(R.string.Error);
                alertDialogBuilder.setMessage(getString(R.string.PaymentCouldNotProcessBecauseHighlyRecommendedDoNotSwipeAgain, responseDescription));
                alertDialogBuilder.setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						hasClicked = false;
					}
					
				});
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.show();
            } else if (responseCode.equals("811")) {
            	String responseDescription = findXMLValue(response, "ResponseDescription");
            	
            	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PaymentEdit.this);
                alertDialogBuilder = alertDialogBuilder.setIconAttribute(android.R.attr.alertDialogIcon);
                alertDialogBuilder.setTitle(R.string.Error);
                alertDialogBuilder.setMessage(getString(R.string.PaymentCouldNotProcessBecause) + responseDescription);
                alertDialogBuilder.setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						hasClicked = false;
					}
					
				});
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.show();
            } else if (responseCode.equals("000")) {
            	insertPayment(findXMLValue(response, "Amount"), findXMLValue(response, "TransactionID"), findXMLValue(response, "MaskedAcctNum"));
            } else {
                hasClicked = false;
            }
        } else if (requestCode == 0) {
        	// For request code 0, result 1 closes the screen, 2 reports missing auth codes and 3
        	// reports codes that could not be parsed.
        	if (resultCode == 1)
        		finish();
        	else if (resultCode == 2) {
        		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PaymentEdit.this);
                alertDialogBuilder = alertDialogBuilder.setIconAttribute(android.R.attr.alertDialogIcon);
                alertDialogBuilder.setTitle(R.string.Error);
                alertDialogBuilder.setMessage(R.string.MissingAuthorizationCodes);
                alertDialogBuilder.setNeutralButton(R.string.OK, null);
                alertDialogBuilder.show();
        	} else if (resultCode == 3) {
        		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PaymentEdit.this);
                alertDialogBuilder = alertDialogBuilder.setIconAttribute(android.R.attr.alertDialogIcon);
                alertDialogBuilder.setTitle(R.string.Error);
                alertDialogBuilder.setMessage(R.string.ErrorParsingAuthorizationCodes);
                alertDialogBuilder.setNeutralButton(R.string.OK, null);
                alertDialogBuilder.show();
        	}
        }
    }
    
	/**
	 * Saves an approved card payment unless a line with the same reference number already exists
	 * in CheckNumber, which guards against recording one sale twice. It can run on a worker
	 * thread, so the duplicate warning is posted to the UI thread.
	 */
	private void insertPayment(final String amount, final String referenceNumber, final String maskedCreditCard) {
		Cursor cursor2 = TechAnywhereDroid.getDatabase(PaymentEdit.this).rawQuery("SELECT * FROM wo_transaction_line_list WHERE CheckNumber = ?", new String[]{referenceNumber});
		if (cursor2.moveToFirst()) {
			runOnUiThread(new Runnable() {
				public void run() {
					new AlertDialog.Builder(PaymentEdit.this).setIconAttribute(android.R.attr.alertDialogIcon).setTitle(R.string.Error)
					.setMessage(R.string.DuplicateTransactionAndCannotBeProcessed)
					.setNeutralButton(R.string.OK, null)
					.setCancelable(false)
					.show();
				}
			});
		} else {
			// The payment type selected in the form is recorded with the card payment.
			String payType = (String)((Spinner) mainView.findViewWithTag("payment_type")).getSelectedItem();
			// A yyMMddHHmmssS timestamp of the current time fills the fifth value.
			String now = new SimpleDateFormat("yyMMddHHmmssS", Locale.getDefault()).format(Calendar.getInstance().getTime());
			// Values follow the table's column order since the INSERT names no columns: amount,
			// type, reference, transaction, timestamp, work order, then "y" and "n", a literal
			// 'n', and the masked card. A manual save passes "N" where this passes "y".
			String[] data = {amount, payType, referenceNumber, currentPaymentTrans, now, currentWOId, "y", "n", maskedCreditCard};
			TechAnywhereDroid.getDatabase(PaymentEdit.this).execSQL("INSERT INTO wo_transaction_line_list VALUES (?,?,?,?,?,?,?,?,'n',?)", data);
			PaymentEdit.this.finish();
		}
		cursor2.close();
    }
	
	/**
	 * Returns the payment type ids in cursor order; an empty table gives an empty array.
	 */
	private String[] getPayTypeArray() {		
		Cursor c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT PaymentTypeId FROM static_payment_type_list", null);
		
		// Array to store static payment names in a ordered fashion
		String[] payTypeArray = new String[c.getCount()];
		
		// Retrieve the payment names from the Device Database
		if (c.moveToFirst()) {
		    // Each id goes to the cursor's current position, so the array fills from index 0 in
		    // query order.
		    while (!c.isAfterLast()) {
		    	// Add static payment names to local array
		    	payTypeArray[c.getPosition()] = c.getString(0);
		    	c.moveToNext();
		    }
		}
		
		c.close();
		return payTypeArray;
	}

	
	/** Function:	Queries the local device database for the current payment line
	 * 				to populate a list with its data.
	 * Inputs:		NONE
	 * Outputs:		ArrayList<Object> - List that contains both the static database
	 * 				payment type data as a String array and its dynamic payment information.
	 **/
	private ArrayList<Object> getData() {	
		// List to add local data and static payment names
		ArrayList<Object> dataList = new ArrayList<Object>();
		
		// Store all static payment type names from database
		String[] payTypeArray = getPayTypeArray();
		
		// Builds the five row values in rowIDs order: total due, amount, the payment type array
		// for the spinner, reference and masked card. Editing also sets signedOff and transmitted
		// in lower case for the read-only check in onCreate.
		if (!currentPaymentRn.equals("0")) {
			String[] values = {currentPaymentRn};
			
			// Get the Amount, PaymentMethod, CheckNumber, SignedOff, Transmitted and MaskedCreditCard data from the wo_transaction_line_list data table
			Cursor c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT Amount, PaymentMethod as 'Payment Method', CheckNumber" +
					" as 'Reference Number', SignedOff, Transmitted, MaskedCreditCard FROM wo_transaction_line_list WHERE RN = ?", values);
			if (c.moveToFirst()) {
				dataList.add(0, totalDue);
				dataList.add(1, c.getString(0));
				dataList.add(2, payTypeArray);
				dataList.add(3, c.getString(2));
				dataList.add(4, c.getString(5));
				signedOff = c.getString(3).toLowerCase(Locale.getDefault());
				transmitted = c.getString(4).toLowerCase(Locale.getDefault());
			}
			c.close();
		} else {
			// A new line gets blanks for the editable rows and an empty masked card.
			dataList.add(0, totalDue);
			dataList.add(1, "");
			dataList.add(2, payTypeArray);
			dataList.add(3, "");
			dataList.add(4, "");
		}	
		
		return dataList;
	}
	
	/**
	 * Makes the form read-only: total due is hidden, inputs are disabled and both save and delete
	 * buttons removed.
	 */
	private void disableEntry() {
		((TextView) mainView.findViewWithTag("totalDue")).setVisibility(TextView.GONE);
		((TextView) mainView.findViewWithTag("totalDue_tv")).setVisibility(TextView.GONE);
		((EditText) mainView.findViewWithTag("amount")).setEnabled(false);
		((Spinner) mainView.findViewWithTag("payment_type")).setEnabled(false);
		((EditText) mainView.findViewWithTag("ref_number")).setEnabled(false);
		((Button) mainView.findViewWithTag("btnLeft")).setVisibility(Button.GONE);
		((Button) mainView.findViewWithTag("btnRight")).setVisibility(Button.GONE);
	}
	
	private ArrayList<Object> getMagTekData() {	
		// List to add local data and static payment names
		ArrayList<Object> dataList = new ArrayList<Object>();
		
		// Store all static payment type names from database
		String[] payTypeArray = getPayTypeArray();

		// Same first four values as getData for a new line; index 4 is the button's text.
		dataList.add(0, totalDue);
		dataList.add(1, "");
		dataList.add(2, payTypeArray);
		dataList.add(3, "");
		
		dataList.add(4, getString(R.string.ProcessCreditCard));
		
		return dataList;
	}
	
	/** Function:	Create an array of default values for the payment fields.
	 * Inputs:		NONE
	 * Outputs:		STRING[] - Defaults for amount, payment type and reference number,
	 * 				taken from the existing payment line when editing.
	 **/
	private String[] getDefaults() {
		// Manually created local data defaults, all else will not be added
		String[] defaultSettings = {"", "", "", ""};
		
		// Index 0, total due, stays blank; indexes 1 to 3 take amount, payment method and
		// reference from the stored line when one is found.
		if (!currentPaymentRn.equals("0")) {
			String[] values = {currentPaymentRn};
			
			// Get the Amount, PaymentMethod, and CheckNumber from the wo_transaction_line_list data table
			Cursor c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT Amount, PaymentMethod as 'Payment Method', CheckNumber as 'Reference Number', SignedOff, Transmitted, MaskedCreditCard FROM wo_transaction_line_list WHERE RN = ?", values);
			if (c.moveToFirst()) {
				defaultSettings[1] = c.getString(0);
				defaultSettings[2] = c.getString(1);
				defaultSettings[3] = c.getString(2);
			}
			c.close();
		}
		
		return defaultSettings;
	}
	
	/**
	 * Five defaults for the card screen, the last being the button's text.
	 */
	private String[] getMagTekDefaults() {
		// Manually created local data defaults, all else will not be added
		String[] defaultSettings = {"", "", "", "", getString(R.string.ProcessCreditCard)};
		return defaultSettings;
	}
	
	/** Function:	Save (left button) or delete (right button) the payment line.
	 * Inputs:		View clickedView - The button pressed, identified by its tag.
	 * Outputs:		NONE - If errors occur the data is retained and the user
	 * 				is shown a dialog with the reason.
	 **/	
	@Override
    public void onClick(View clickedView) {
		// 1 means save from the left button, 2 means delete from the right; any other tag leaves 0
		// and nothing happens.
		int processingStatus = 0;
		
		// Determine which button has been pressed, retrieving its tag thus assigning it a status value
		if (clickedView.getTag().toString().equals("btnLeft"))
			processingStatus = 1;
		if (clickedView.getTag().toString().equals("btnRight"))
			processingStatus = 2;
		
		switch (processingStatus) {
			case 1:		// Add / Save requested data and any changes made
				if (!hasClicked) {
					hasClicked = true;
					// In add mode currentPaymentRn is "0", so both lookups below are keyed by RN
					// "0".
					String[] values = {currentPaymentRn};
					
					//First check if this payment line has already been transmitted
					Cursor c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT COUNT(*) FROM wo_transaction_line_list WHERE Transmitted = 'y' and RN = ?", values);
					if (c.moveToFirst()) {
						if (!c.getString(0).equals("0")) {
							c.close();
							new AlertDialog.Builder(this)
						        .setIconAttribute(android.R.attr.alertDialogIcon)
						        .setTitle(R.string.Error)
						        .setMessage(R.string.PaymentLineCannotBeSavedSinceTransmitted)
						        .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
						            @Override
									public void onClick(DialogInterface dialog, int which) {
						            	hasClicked = false;
						            }
						        })
						        .show();
							return;
						}
					}
					
					c.close();
					// Same rule for lines whose Processed flag is "y".
					c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT Processed FROM wo_transaction_line_list WHERE RN = ?", values);
					if (c.moveToFirst()) {
						if (c.getString(0).equals("y")) {
							c.close();
							new AlertDialog.Builder(this)
						        .setIconAttribute(android.R.attr.alertDialogIcon)
						        .setTitle(R.string.Error)
						        .setMessage(R.string.PaymentLineCannotBeSavedSinceProcessed)
						        .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
						            @Override
									public void onClick(DialogInterface dialog, int which) {
						            	hasClicked = false;
						            }
						        })
						        .show();
							return;
						}
					}
					c.close();
					
					// Retrieve the data from the dynamic editable EditTexts and spinner that have been changed
					String amount = ((EditText)mainView.findViewWithTag("amount")).getText().toString();
					String payment_type = (String)((Spinner)mainView.findViewWithTag("payment_type")).getSelectedItem();
					String ref_number = ((EditText)mainView.findViewWithTag("ref_number")).getText().toString();
									
					// Amount, payment type and reference are all required, and a lone "." counts
					// as an empty amount.
					if (amount.trim().equals("") || payment_type.trim().equals("") || amount.equals(".") || ref_number.trim().equals("")) {
						new AlertDialog.Builder(this)
						.setIconAttribute(android.R.attr.alertDialogIcon)
						.setTitle(R.string.Error)
				        .setMessage(R.string.AmountPaymentTypeRefNumberCannotBeBlank)
				        .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
				            @Override
							public void onClick(DialogInterface dialog, int which) {
				            	hasClicked = false;
				            }
				        })
				        .setCancelable(false)
				        .show();
					} else if (Double.parseDouble(amount) >= 100000000) {
						new AlertDialog.Builder(this)
				        .setIconAttribute(android.R.attr.alertDialogIcon)
				        .setTitle(R.string.Error)
				        .setMessage(R.string.PaymentAmountLessThanHundredMillion)
				        .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
				            @Override
							public void onClick(DialogInterface dialog, int which) {
				            	hasClicked = false;
				            }
				        })
				        .setCancelable(false)
				        .show();
					} else {
						// More than two decimals shows an error and sets withinLimit false, which
						// only blocks the write; the over-limit check below still runs.
						boolean withinLimit = true;
						if (amount.indexOf(".") > -1) {
							String decimalPortion = amount.substring(amount.indexOf(".") + 1);
							if (decimalPortion.length() > 2) {
								new AlertDialog.Builder(this)
								.setIconAttribute(android.R.attr.alertDialogIcon)
								.setTitle(R.string.Error)
						        .setMessage(R.string.PaymentAmountTwoDecimalPlaces)
						        .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
						            @Override
									public void onClick(DialogInterface dialog, int which) {
						            	hasClicked = false;
						            }
						        })
						        .setCancelable(false)
						        .show();
								withinLimit = false;
							}
						}
						
						BigDecimal original = new BigDecimal(originalValue);
						BigDecimal currentTotal = new BigDecimal(currentPaymentTotal);
						BigDecimal newValue = new BigDecimal(amount);
						// Same ceiling rule as the card button: running total minus this line's
						// original amount plus the new amount must not exceed currentPaymentMax.
						if ((currentTotal.subtract(original).add(newValue)).compareTo(new BigDecimal(currentPaymentMax)) > 0) {
							new AlertDialog.Builder(this)
							.setIconAttribute(android.R.attr.alertDialogIcon)
							.setTitle(R.string.Error)
					        .setMessage(R.string.PaymentExceedsAmountDue)
					        .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
					            @Override
								public void onClick(DialogInterface dialog, int which) {
					            	hasClicked = false;
					            }
					        })
					        .setCancelable(false)
					        .show();
							return;
						}
						
						// Insert a new payment line
						if (currentPaymentRn.equals("0")) {
							// The new line gets a yyMMddHHmmssS timestamp, "N" and "n" flags and
							// an empty masked card, in the same value order insertPayment uses.
							String now = new SimpleDateFormat("yyMMddHHmmssS").format(Calendar.getInstance().getTime());
							String[] finalValue = {TechAnywhereDroid.convertToTwoDecimalPlaces(amount), payment_type, ref_number, currentPaymentTrans, now, currentWOId, "N", "n", ""};
							if (withinLimit)	
								insertData(finalValue);
						// Update the existing payment line
						} else {
							// Only amount, payment method and reference change; the RN picks the
							// row to update.
							String[] finalValue = {TechAnywhereDroid.convertToTwoDecimalPlaces(amount), payment_type, ref_number, currentPaymentRn};
							if (withinLimit)
								updateData(finalValue);
						}
					}
				}
				break;
			case 2:		// Delete the payment line
				if (!hasClicked) {
					hasClicked = true;
					String[] values = {currentPaymentRn};
					// Deletion follows the same rules as saving: transmitted or processed lines
					// are refused.
					Cursor c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT COUNT(*) FROM wo_transaction_line_list WHERE Transmitted = 'y' and RN = ?", values);
					if (c.moveToFirst()) {
						if (!c.getString(0).equals("0")) {
							c.close();
							new AlertDialog.Builder(this)
					        .setIconAttribute(android.R.attr.alertDialogIcon)
					        .setTitle(R.string.Error)
					        .setMessage(R.string.TransmittedPaymentLineCannotBeDeleted)
					        .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
					            @Override
								public void onClick(DialogInterface dialog, int which) {
					            	hasClicked = false;
					            }
					        })
					        .show();
							return;
						}
					}
					
					c.close();
					c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT Processed FROM wo_transaction_line_list WHERE RN = ?", values);
					if (c.moveToFirst()) {
						if (c.getString(0).equals("y")) {
							c.close();
							new AlertDialog.Builder(this)
					        .setIconAttribute(android.R.attr.alertDialogIcon)
					        .setTitle(R.string.Error)
					        .setMessage(R.string.ProcessedPaymentLineCannotBeDeleted)
					        .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
					            @Override
								public void onClick(DialogInterface dialog, int which) {
					            	hasClicked = false;
					            }
					        })
					        .show();
							return;
						}
					}
					c.close();
					
					boolean signedOffBoolean = false;
					
					if (!signedOffBoolean) {
						// Prompt the user to confirm their action and determine their choice
						new AlertDialog.Builder(this)
				        .setIconAttribute(android.R.attr.alertDialogIcon)
				        .setTitle(R.string.Confirm)
				        .setMessage(R.string.ConfirmRemovePaymentQuestion)
				        .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
				            @Override
							public void onClick(DialogInterface dialog, int which) {
				            	// removeData finishes the screen on success and shows a toast on
				            	// failure.
				            	removeData();
				            	hasClicked = false;
				            }
				        })
				        .setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
				            @Override
							public void onClick(DialogInterface dialog, int which) {
				            	hasClicked = false;
				            }
				        })
				        .show();
					}
					hasClicked = false;
				}
				break;
		}
	}
	
	/**
	 * On a failed insert the guard is cleared so the user can retry; on success a toast is shown
	 * and the screen closes.
	 */
	private void insertData(String[] newData) {
		try {
			TechAnywhereDroid.getDatabase(this).execSQL("INSERT INTO wo_transaction_line_list VALUES (?,?,?,?,?,?,?,?,'n',?)", newData);
		} catch (Exception e) {
			Toast.makeText(this, R.string.FailedToInsertPayment, Toast.LENGTH_SHORT).show();
			hasClicked = false;
			return;
		}
		
		Toast.makeText(this, R.string.savedSuccessfully, Toast.LENGTH_SHORT).show();
		finish();
	}
	
	/**
	 * Mirrors insertData for the UPDATE of an existing line.
	 */
	private void updateData(String[] newData) {
		try {
			TechAnywhereDroid.getDatabase(this).execSQL("UPDATE wo_transaction_line_list SET Amount = ? , PaymentMethod = ? , CheckNumber = ? WHERE RN = ?", newData);
		} catch (Exception e) {
			Toast.makeText(this, R.string.FailedToSavePayment, Toast.LENGTH_SHORT).show();
			hasClicked = false;
			return;
		}
		
		Toast.makeText(this, R.string.savedSuccessfully, Toast.LENGTH_SHORT).show();
		finish();
	}
	
	/**
	 * Deletes the line by RN and returns result code 5 to the caller before finishing; a failure
	 * only shows a toast.
	 */
	private void removeData() {
		// Remove the data entry from the database
		try {
			String[] values = {currentPaymentRn};
			TechAnywhereDroid.getDatabase(this).execSQL("DELETE FROM wo_transaction_line_list WHERE RN = ?", values);
			setResult(5);
			hasClicked = false;
			finish();
		} catch (Exception e) {
			Toast.makeText(this, R.string.FailedToRemovePayment, Toast.LENGTH_SHORT).show();
			hasClicked = false;
		}
	}
	
	/**
	 * Keeps the raw gateway response as a receipt file named by a yyMMddHHmmssS timestamp in the
	 * CC_Receipts folder on external storage. It then records the file for upload in
	 * collateral_uploads and adds a wo_collateral_list row that uses the same timestamp as its RN.
	 * Failures are only logged, so the payment flow continues without the receipt.
	 */
	private void storeElectronicPaymentResponse(String response) {
		AndroidFile anFile = new AndroidFileImpl();
        
        try {
			Calendar cal = Calendar.getInstance();            
	        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmssS");
	        String paymentFileName = sdf.format(cal.getTime()) + ".txt";
	        
			String path = Environment.getExternalStorageDirectory().getPath() + "/examplevendor/TechAnywhere/Collateral/CC_Receipts/";
			anFile.createDirectory(path);
			anFile.writeToFile(path + paymentFileName, response);
			
	        String[] data = {currentWOId, "CC_Receipts/" + paymentFileName};
	        TechAnywhereDroid.getDatabase(this).execSQL("INSERT INTO collateral_uploads (WorkOrderId, File) VALUES(?,?)", data);
			
	        // Maps to the listed columns with Transmitted fixed to 'n' in the SQL; the final "y"
	        // and "n" fill FMViewable and ReceiptViewable.
	        String[] data2 = {currentWOId, "", "CC Authorization", "Credit Card Authorization for WO#: " + currentWOId, paymentFileName, sdf.format(cal.getTime()), "y", "n"};
	        TechAnywhereDroid.getDatabase(this).execSQL("INSERT INTO wo_collateral_list ([Work Order Id], [Equipment Id], Category, [Collateral Description], File, RN, Transmitted, FMViewable, ReceiptViewable) VALUES (?, ?, ?, ?, ?, ?,'n', ?, ?)", data2);
        } catch (Exception e) {
        	e.printStackTrace();
        }
	}
	
	/**
	 * True when the active processor has a company-specific auth row for companyName. It uses the
	 * same precedence as onCreate: the external-app flag is checked first and the gateway flag
	 * only when it is off.
	 */
	private boolean specificCompanyCreditCardProcessing(String companyName) {
		boolean creditCardEnabled = false;
		
		boolean enableMagtekCC, enableEp;
        try {
        	enableMagtekCC = TechAnywhereDroid.configs.getBoolean("configEnableMagTek");
        } catch (Exception ex) {
        	ex.printStackTrace();
        	enableMagtekCC = false;
        }
        try {
        	enableEp = TechAnywhereDroid.configs.getBoolean("configEnableEP");
        } catch (Exception ex) {
        	ex.printStackTrace();
        	enableEp = false;
        }
        
        if (enableMagtekCC) {
			Cursor c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT rmteaccssqry_dtst_qry FROM rmteaccssqry WHERE rmteaccssqry_dtst_nme = ?", new String[]{"MagTekAuth_" + companyName});
			creditCardEnabled = c.moveToFirst();
			c.close();
        } else  {
        	if (enableEp) {
        		Cursor c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT rmteaccssqry_dtst_qry FROM rmteaccssqry WHERE rmteaccssqry_dtst_nme = ?", new String[]{"ElectronicPaymentsAuth_" + companyName});
    			creditCardEnabled = c.moveToFirst();
    			c.close();
        	}
        }
		
		return creditCardEnabled;
	}
}
