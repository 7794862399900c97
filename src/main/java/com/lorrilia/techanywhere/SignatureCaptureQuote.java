/*
 * Captures a customer signature for one or more quote scopes of a work order, then turns it into a
 * PDF quote and records the result in the local database. The save button opens a signee-name
 * prompt, and that prompt's OK handler does almost all the work. It first renders the signature
 * view to a JPEG through produceJPEGImage, which also sets woPlusTime, the folder and file stem
 * that every later path depends on. It then gathers order, technician and quote totals into one
 * JSON map, fills scope and SQL entries via setupScopes and setupSQL, and hands the map to
 * PdfConverter. Finally it inserts collateral rows, marks the scopes transmitted with a status
 * taken from process, and offers to email or view the PDF, while hasClicked keeps a repeated tap
 * from running the sequence twice.
 */
package com.lorrilia.techanywhere;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.lorrilia.pdf.PdfConverter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity started with the work order, schedule, equipment and quote-scope extras. After the user
 * picks a follow-up action it sets result code 1 and finishes.
 */
public class SignatureCaptureQuote extends BaseActivity {

	/**
	 * Drawing surface for the signature; an empty string from its signature() is treated as
	 * nothing drawn.
	 */
	private SignatureView signatureView;
	/**
	 * workOrderId and dateScheduled together select the wo_list row used by every order lookup in
	 * this class; timeScheduled only feeds the template map and the email subject.
	 */
	private String workOrderId, dateScheduled, equipmentId, woTechRn, timeScheduled;
	/**
	 * One entry per quote scope. The totals loop, the status updates and the approval calls visit
	 * every entry, while the discount lookup reads only the first, so an empty array would throw
	 * at that lookup.
	 */
	private String[] quoteScopeRNs;
	/**
	 * 2 means decline, 1 means approve, and any other value (0 when the extra is absent) is
	 * treated as an accepted quote.
	 */
	private int process;
	/**
	 * Set by produceJPEGImage only once the temp JPEG has been written; the OK handler nulls it
	 * before each call so a path left from an earlier attempt cannot pass the existence check.
	 */
	private String jpegPath;
	/**
	 * Set when the OK handler starts building and cleared on each early exit that lets the user
	 * retry, so a second tap while a build is running returns at once.
	 */
	private boolean hasClicked = false;
	private final boolean newTechAnywhere = true;
	/**
	 * Names of the files at the top level of the app's assets, read once by checkIfInAssets and
	 * reused on every later call.
	 */
	private List<String> mapList = null;
	private AssetManager assetManager;
	/**
	 * Work order id plus a yyyyMMdd_HHmmss stamp taken when the JPEG was made; it names both the
	 * collateral folder and the PDF and JPEG files inside it, so it must be set before any of
	 * those paths are built.
	 */
	private String woPlusTime;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Reads all launch extras before the layout is set; getExtras() must not return null here
		// or the first getString call throws.
		super.onCreate(savedInstanceState);
		
    	Bundle extras = getIntent().getExtras();
    	workOrderId = extras.getString("wo_id");
    	dateScheduled = extras.getString("wo_date");
    	timeScheduled = extras.getString("wo_time");
    	woTechRn = extras.getString("woTechRn");
    	equipmentId = extras.getString("equip_id");
    	quoteScopeRNs = extras.getStringArray("quoteArray");
    	
    	process = extras.getInt("process");
		// Only a decline (process 2) gets the decline title; approval and accept share the
		// approval title.
		if (process == 2) {
    		setTitle(R.string.QuoteDeclineSignature);
    	} else {
    		setTitle(R.string.AddApprovalSignatureForQuote);
    	}
    	
        setContentView(R.layout.signaturedialog);
        signatureView = (SignatureView) findViewById(R.id.sigview);
        
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.textColorSecondary,
                                    typedValue, true);
        int textColor = typedValue.data;
        // 5 dp converted to pixels for this screen; doubled below as the left and right margins of
        // the signee-name field.
        final int lPadding = (int) TechAnywhereDroid.dipToPixels(this, 5);
        
		Button btn_clear = (Button) findViewById(R.id.clear_button);
		btn_clear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				signatureView.clear();
			}
		});
		Button btn_save = (Button) findViewById(R.id.save_button);
		// Save validates the drawing, then asks for the signee name; the quote is built only after
		// that name is confirmed.
		btn_save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Nothing drawn means no prompt is shown and nothing is saved.
				if (signatureView.signature().equals("")) {
					Toast.makeText(SignatureCaptureQuote.this, R.string.PleaseEnterSignature, Toast.LENGTH_SHORT).show();
					return;
				} else {
					// Builds a dialog whose only content is a padded text field for the signee
					// name; the field is read when OK is pressed.
					final AlertDialog.Builder builderTechName = new AlertDialog.Builder(SignatureCaptureQuote.this);
					final EditText input = new EditText(SignatureCaptureQuote.this);
					LinearLayout container = new LinearLayout(SignatureCaptureQuote.this);
					LinearLayout.LayoutParams editTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					editTextParams.setMargins(lPadding*2, 0, lPadding*2, 0);
					container.addView(input, editTextParams);
					builderTechName.setView(container);
					builderTechName.setTitle(R.string.PleaseEnterSigneeNameColon);
					builderTechName.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// A repeated OK tap while a build is in progress is ignored.
							if (hasClicked == true) { return; }
							hasClicked = true;
							String signee = input.getText().toString().trim();
							// A blank name clears the guard so the user can correct it in the same
							// prompt session.
							if (signee.equals("")) {
								hasClicked = false;
								Toast.makeText(SignatureCaptureQuote.this, R.string.PleaseEnterTheSigneeName, Toast.LENGTH_SHORT).show();	
								return;
							}
							Calendar c = Calendar.getInstance();
							SimpleDateFormat df;
							// The signing timestamp uses the configured pattern; if that config
							// key is missing the JSONException falls back to yyyy-MM-dd HH:mm:ss.
							try {
								String ts = TechAnywhereDroid.configs.getString("configTimestampFormat");
								df = new SimpleDateFormat(ts, Locale.getDefault());
							} catch (JSONException e1) {
								e1.printStackTrace();
								df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
							}
							String datestamp = df.format(c.getTime());
							
					        // Draws the signature view at its current on-screen size into an ARGB
					        // bitmap, which produceJPEGImage later rescales.
					        View v = findViewById(R.id.sigview);
			                Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
			                Canvas c3 = new Canvas(b);
			                v.draw(c3);
			                // Cleared so the check below only passes if this call produced a file.
			                jpegPath = null;
			                produceJPEGImage(b);
			                // No JPEG on disk means no signature for the PDF, so the build stops
			                // here and the guard is released for a retry.
			                if (jpegPath == null || !new File(jpegPath).exists()) {
			                	hasClicked = false;
			                	Toast.makeText(SignatureCaptureQuote.this, R.string.ErrorWhileBuildingReceipt, Toast.LENGTH_SHORT).show();
			                	return;
			                }
			                String header, footer;
			                String[] params = {workOrderId, dateScheduled};
			                SQLiteDatabase db = TechAnywhereDroid.getDatabase(SignatureCaptureQuote.this);
			                // The order's Company value picks company-specific header and footer
			                // images; without a matching row the generic images are used.
			                Cursor c1 = db.rawQuery("SELECT Company FROM wo_list WHERE [Work Order Id] = ? AND [Date Scheduled] = ?", params);
			                if (c1.moveToFirst()) {
			                	AndroidFile androidFile = new AndroidFileImpl();
			                	// Each image falls back independently, so a company may have its
			                	// own header and still use the shared footer.
			                	if (androidFile.fileExists(Environment.getExternalStorageDirectory().getPath()+"/lorrilia/TechAnywhere/Temp/customFiles/"+c1.getString(0)+"_header.gif")) {
			                		header = Environment.getExternalStorageDirectory().getPath()+"/lorrilia/TechAnywhere/Temp/customFiles/"+c1.getString(0)+"_header.gif";
			                	} else {
			                		header = Environment.getExternalStorageDirectory().getPath()+"/lorrilia/TechAnywhere/Temp/customFiles/header.gif";
			                	}
			                	if (androidFile.fileExists(Environment.getExternalStorageDirectory().getPath()+"/lorrilia/TechAnywhere/Temp/customFiles/"+c1.getString(0)+"_footer.gif")) {
			                		footer = Environment.getExternalStorageDirectory().getPath()+"/lorrilia/TechAnywhere/Temp/customFiles/"+c1.getString(0)+"_footer.gif";
			                	} else {
			                		footer = Environment.getExternalStorageDirectory().getPath()+"/lorrilia/TechAnywhere/Temp/customFiles/footer.gif";
			                	}
			                } else {
			                	header = Environment.getExternalStorageDirectory().getPath()+"/lorrilia/TechAnywhere/Temp/customFiles/header.gif";
			                	footer = Environment.getExternalStorageDirectory().getPath()+"/lorrilia/TechAnywhere/Temp/customFiles/footer.gif";
			                }
			                // Inserts _short before the extension of the chosen header, for
			                // example X_header.gif becomes X_header_short.gif; lastIndexOf finds
			                // the extension dot even if the folder path contains dots.
			                String shortHeader = header.substring(0, header.lastIndexOf('.'))+"_short.gif";
			                // The technician id is the fallback when tech_info_list has no row or
			                // only a blank name.
			                String techName = TechAnywhereDroid.TechnicianId;
			                String[] paramsTech = {TechAnywhereDroid.TechnicianId};
			                Cursor cTech = db.rawQuery("SELECT tech_name FROM tech_info_list WHERE tech_id = ?", paramsTech);
			                if (cTech.moveToFirst()) {
			                	if (!cTech.getString(0).trim().equals("")) {
			                		techName = cTech.getString(0);
			                	}
			                }
			                cTech.close();
			                
			                String[] paramsWO = {workOrderId, dateScheduled};
			                c1.close();
			                // Joins the order to its job by JobRn. If no row matches, the else
			                // branch further down reports missing job information instead of
			                // building anything.
			                c1 = db.rawQuery("SELECT CallType, Contact, DateCreated, PONumber, JobId FROM wo_list, static_job_list WHERE [Work Order Id] = ? AND [Date Scheduled] = ? AND wo_list.JobRn = static_job_list.JobRn", paramsWO);
			                if (c1.moveToFirst()) {
			                	try {
			                		// Every key placed in this map is read by the PDF template
			                		// through PdfConverter, and the same map is later reused for
			                		// all-company test builds.
			                		JSONObject templatesJSON = new JSONObject();
			                		templatesJSON.put("workOrderId", workOrderId);
			                		templatesJSON.put("dateScheduled", dateScheduled);
			                		templatesJSON.put("timeScheduled", timeScheduled);
			                		templatesJSON.put("datestamp", datestamp);
			                		String sendProcess = "";
			                		// Same process-to-word mapping as the status update loop near
			                		// the end of this handler.
			                		if (process == 2) { sendProcess = "Declined"; } else  if (process == 1) { sendProcess = "Approved"; } else { sendProcess = "Accepted"; }
			                		templatesJSON.put("process", sendProcess);
			                		// Rebuilds the path produceJPEGImage wrote to, so it only
			                		// matches while woPlusTime still holds the value from that
			                		// call.
			                		templatesJSON.put("jpgFileLocation", Environment.getExternalStorageDirectory().getPath()+"/lorrilia/TechAnywhere/Collateral/"+woPlusTime+"/"+woPlusTime+"[Signature].jpeg");
			                		templatesJSON.put("signee", signee);
			                		templatesJSON.put("header", header);
			                		templatesJSON.put("shortheader", shortHeader);
			                		templatesJSON.put("footer", footer);
			                		templatesJSON.put("customSignatureText", TechAnywhereDroid.configs.getString("configSignature"));
			                		templatesJSON.put("equipmentTableKeepTogetherVariable", false);
			                		templatesJSON.put("locationOnSignature", "");
			                		templatesJSON.put("equipmentId", equipmentId);
			                		// Single quotes are doubled so the name can sit inside a
			                		// quoted SQL literal in the template queries.
			                		templatesJSON.put("tech_name", techName.replaceAll("'", "''"));
			                		// Quoted, comma-separated list of scope RNs; see
			                		// convertArrayForDict.
			                		templatesJSON.put("quoteRNList", convertArrayForDict());
			                		// both helpers fill in and return the same object
			                		setupScopes(templatesJSON);
			                		
			                		// Run after setupScopes; it sets equipSQL and headingSQL from
			                		// config defaults and then lets rule rows override them.
			                		setupSQL(templatesJSON);
			                		
			                		BigDecimal taxPercent = new BigDecimal("0.00");
			                		BigDecimal total = new BigDecimal(0);
			                		BigDecimal subtotal = new BigDecimal("0.00");
			                		BigDecimal taxAmount = new BigDecimal("0.00");
			                		BigDecimal discount = new BigDecimal(0);
			                		BigDecimal memberPrice = new BigDecimal("0.00");
			                		BigDecimal grandTotal = new BigDecimal("0.00");
			                		// Reused one-element parameter array for the per-scope queries
			                		// in the loop below.
			                		String[] quoteParams = new String[1];
			                		String defaultTechNonMemberStatus;
			                		boolean memberDiscountsAreApplied = false;
			                		BigDecimal myTaxPercent;
			                		// Scopes with no wo_quote_list row are skipped and add
			                		// nothing. The quoteSummary values at indexes 0, 3, 4, 6 and 8
			                		// are summed across scopes, while the values at indexes 2, 5
			                		// and 7 keep only the last counted scope's value.
			                		for (int i = 0; i < quoteScopeRNs.length; i++) {
			                			quoteParams[0] = quoteScopeRNs[i];
			                			c1.close();
			                			c1 = db.rawQuery("SELECT Total FROM wo_quote_list WHERE QuoteScopeRN = ?", quoteParams);
			                			if (c1.moveToFirst()) {
			                				BigDecimal[] summaryNumbers = Calculations.quoteSummary(TechAnywhereDroid.getDatabase(SignatureCaptureQuote.this), workOrderId, quoteScopeRNs[i]);
			                				myTaxPercent = summaryNumbers[2];
			                				// Member discounts count as applied when the last
			                				// counted scope's index 5 value is above zero.
			                				memberDiscountsAreApplied = summaryNumbers[5].compareTo(new BigDecimal(0)) > 0;
			                				taxPercent = myTaxPercent;
			                				// Each scope's index 6 value is rounded half-up to two
			                				// places before it is added, for example 10.005
			                				// becomes 10.01.
			                				grandTotal = grandTotal.add(summaryNumbers[6].setScale(2, BigDecimal.ROUND_HALF_UP));
			                				subtotal = subtotal.add(summaryNumbers[3]);
			                				taxAmount = taxAmount.add(summaryNumbers[0]);
			                				memberPrice = memberPrice.add(summaryNumbers[4]);
			                				discount = summaryNumbers[7];
			                				total = total.add(summaryNumbers[8]);
			                			}
			                		}
			                		// quote_total is the summed index 0 values rounded half-up to
			                		// cents.
			                		BigDecimal quoteTotal = taxAmount.setScale(2, BigDecimal.ROUND_HALF_UP);
			                		templatesJSON.put("sales_tax_percent", taxPercent.toString());
			                		templatesJSON.put("quote_total", quoteTotal.toString());
			                		templatesJSON.put("sales_tax", subtotal.toString());
			                		templatesJSON.put("subtotal", grandTotal.toString());
			                		// -1 means the percentage config is absent. A missing text key
			                		// throws before the later keys are read, so if any of the
			                		// three configs is missing, the plain style is kept.
			                		double memberDiscount = -1;
			                		String memberDiscountText = "", nonMemberDiscountText = "";
			                		try {
			                			memberDiscountText = TechAnywhereDroid.configs.getString("configDiscountMemberText");
			                			nonMemberDiscountText = TechAnywhereDroid.configs.getString("configDiscountNonmemberText");
			                			memberDiscount = TechAnywhereDroid.configs.getDouble("configAutoQuoteDiscountPercentage");
			                		} catch (JSONException e) {
			                			e.printStackTrace();
			                		}
			                		String quoteFormat = "QuoteStyle.txt";
			                		// The discount template is chosen only when the percentage is
			                		// present and both member and non-member texts are non-blank.
			                		if (!(memberDiscount == -1) && !memberDiscountText.trim().equals("") && !nonMemberDiscountText.trim().equals("")) {
			                			quoteFormat = "QuoteStyleWithDiscounts.txt";
			                			String[] memberParams = new String[1];
			                			memberParams[0] = quoteScopeRNs[0];
			                			// Sums the applied discounts (Applied y in any case, LN
			                			// not 0) for the first scope only.
			                			Cursor cDiscount = db.rawQuery("SELECT SUM(Discount) FROM wo_quote_discount_list WHERE QuoteScopeRN = ? AND LOWER(Applied) = 'y' AND LN != 0", memberParams);
			                			if (cDiscount.moveToFirst()) {
			                				if (cDiscount.getString(0) != null) {
			                					defaultTechNonMemberStatus = cDiscount.getString(0);
			                				}
			                			}
			                			cDiscount.close();
			                			templatesJSON.put("memberPrice", memberPrice);
			                			templatesJSON.put("discountTotal", total.setScale(2, BigDecimal.ROUND_HALF_UP));
			                			String dText;
			                			// The member text is used when member discounts were
			                			// applied, otherwise the non-member text.
			                			if (memberDiscountsAreApplied) { dText = memberDiscountText; } else { dText = nonMemberDiscountText; }
			                			// ^memberDiscount^ in the chosen text becomes grandTotal
			                			// minus memberPrice at two places, for example 120.00
			                			// minus 100.00 gives 20.00.
			                			templatesJSON.put("discountMemberText", dText.replace("^memberDiscount^", grandTotal.subtract(memberPrice).setScale(2, BigDecimal.ROUND_HALF_UP).toString()));
			                		} else {
			                			// Without the discount template, discountTotal is the last
			                			// counted scope's index 7 value rounded to cents.
			                			templatesJSON.put("discountTotal", discount.setScale(2, BigDecimal.ROUND_HALF_UP).toString());
			                		}
			                		
			                		// Template path for the normal single-quote build under
			                		// customFiles/new, using the style picked above.
			                		String path = Environment.getExternalStorageDirectory().getPath()+"/lorrilia/TechAnywhere/Temp/customFiles/new/"+quoteFormat;
	                				SQLiteDatabase database = TechAnywhereDroid.getDatabase(SignatureCaptureQuote.this);
	                				String[] receiptParameters = {"generate_all_receipts"};
	                				c1.close();
	                				// When the generate_all_receipts entry is exactly "true", this
	                				// run becomes a batch build for every company and returns
	                				// early, skipping the normal PDF, collateral rows and status
	                				// updates below.
	                				c1 = database.rawQuery("SELECT value FROM persistent_dictionary WHERE key = ?", receiptParameters);
	                				if (c1.moveToFirst() && c1.getString(0).equals("true")) {
	                					// One converter instance is shared by every company build
	                					// on the worker thread.
	                					PdfConverter converter = new PdfConverter();
	                					
	                					// Network calls run on a plain thread; the progress dialog
	                					// stays up until that thread cancels it at its end.
	                					final ProgressDialog progressDialog = ProgressDialog.show(SignatureCaptureQuote.this, "Please Wait", "Retrieving company info...");
	                					Thread thread = new Thread() {
	                						public void run() {
	                					        // Request body for the company list service; the
	                					        // password is sent as the hex MD5 digest that
	                					        // encrypt returns.
	                					        JSONObject infoToRetrieveCompanyList = new JSONObject();
	                							String response = "";
	                							try {
	    											infoToRetrieveCompanyList.put("user", "inspector_user");
	    											infoToRetrieveCompanyList.put("password", encrypt("PASSWORD_PLACEHOLDER"));
	    											infoToRetrieveCompanyList.put("call", "retrieve_company_list");
	    											String urlCreation = "http://203.0.113.26:8080/dbxchangeInspector/dbxchangeInspectorServlet";
	    											// The JSON is URL-encoded and sent as the payload
	    											// form field.
	    											response = DroidHttpRequest.sendHttpRequest(urlCreation, "payload="+URLEncoder.encode(infoToRetrieveCompanyList.toString(), "UTF-8"), "");
	    										} catch (JSONException e) {
	    											e.printStackTrace();
	    							    			buildCompanyRetrievalError();
	    										} catch (Exception e) {
	    											e.printStackTrace();
	    											buildCompanyRetrievalError();
	    										}
	    										
	    										JSONArray companies = new JSONArray();
	    										try {
	    											// Expects the company list under resultSet; any
	    											// parse failure leaves companies empty and shows an
	    											// error dialog on the UI thread.
	    											JSONObject companyFilesListReturn = new JSONObject(response);
	    											companies = companyFilesListReturn.getJSONArray("resultSet");
	    										} catch (JSONException e) {
	    											e.printStackTrace();
	    											runOnUiThread(new Runnable() {
	    												public void run() {
	    									    			new AlertDialog.Builder(SignatureCaptureQuote.this)
	    									    			.setIconAttribute(android.R.attr.alertDialogIcon)
	    									    			.setTitle(R.string.Error)
	    									    			.setMessage(R.string.ErrorWhileProcessingCompanyListRequest)
	    									    			.setNeutralButton(R.string.OK, null)
	    									    			.show();
	    												}
	    											});
	    										}
	    										
	    										// Dialogs may only be touched on the UI thread, so
	    										// the message change is posted there.
	    										runOnUiThread(new Runnable() {
													public void run() {
				                						progressDialog.setMessage(getString(R.string.BuildingAllQuotesDotDotDot));
				                					}
												});
	    										
	    										// Outcome buckets for the report: failure and
	    										// success hold one line per build, and using_default
	    										// holds companies skipped for lacking customization.
	    										ArrayList<String> success = new ArrayList<String>();
	    										ArrayList<String> failure = new ArrayList<String>();
	    										ArrayList<String> using_default = new ArrayList<String>();
	    										ArrayList<String> emailBody = new ArrayList<String>();
	    										ArrayList<String> attachments = new ArrayList<String>();
	    										emailBody.add("Testing Results");
	    										emailBody.add("");
	    										
	    										AndroidFile androidFile = new AndroidFileImpl();
	    										// All PDFs of one batch run go into an AllQuotes_
	    										// folder named with the same woPlusTime stem.
	    										androidFile.createDirectory(Environment.getExternalStorageDirectory().getPath()+"/lorrilia/TechAnywhere/Collateral/AllQuotes_"+woPlusTime);
	    										
	    										// Each company gets its own try block, so one
	    										// failing company is logged and the loop moves on to
	    										// the next.
	    										for (int i = 0; i < companies.length(); i++) {
	    											String request;
													String companyCode = "";
													String companyName = "";
													try {
														dbxchangeRequests dbxchangeRequests = new dbxchangeRequests(SignatureCaptureQuote.this);
														request = "payload="+dbxchangeRequests.RAQTableRequest_IgnoreLogin();
														String url = companies.getJSONObject(i).getString("company_url");
														companyName = companies.getJSONObject(i).getString("company_name");
														companyCode = companies.getJSONObject(i).getString("company_id");
														if (!url.contains(":")) {
															url = "http://"+url.trim()+":8080/dbxchange/TechAnywhere";
														} else {
															url = "http://"+url.trim()+"/dbxchange/TechAnywhere";
														}
														String response1 = DroidHttpRequest.sendHttpRequest(url, request, "");
														JSONObject jsonResponse = new JSONObject(response1);
														JSONArray columnHeadings = jsonResponse.getJSONObject("with").getJSONObject("rpcRAQTableRows").getJSONArray("columnHeadings");
														JSONArray rows = jsonResponse.getJSONObject("with").getJSONObject("rpcRAQTableRows").getJSONArray("rows");
														// Columns are located by heading name; a heading
														// that is absent leaves its index at 0.
														int queryColumn = 0, nameColumn = 0;
														for (int j = 0; j < columnHeadings.length(); j++) {
															if (columnHeadings.getString(j).equals("rmteaccssqry_dtst_nme")) {
																nameColumn = j;
															} else if (columnHeadings.getString(j).equals("rmteaccssqry_dtst_qry")) {
																queryColumn = j;
															}
														}
														
														JSONObject configs = new JSONObject();
														JSONObject dictionary = new JSONObject();
														boolean customForm = false, failed = false;
														// dictionary maps each dataset name to its query
														// text. The config row is parsed as JSON, and any
														// name starting with quote marks the company as
														// having a custom quote form.
														for (int k = 0; k < rows.length(); k++) {
															dictionary.put(rows.getJSONArray(k).getString(nameColumn), rows.getJSONArray(k).getString(queryColumn));
															if (rows.getJSONArray(k).getString(nameColumn).equals("config")) {
																configs = new JSONObject(rows.getJSONArray(k).getString(queryColumn));
															} else if (rows.getJSONArray(k).getString(nameColumn).startsWith("quote")) {
																customForm = true;
															}
														}
														
														// If configFullReceipt is missing, the full
														// QuoteStyle.txt is used; false selects
														// QuoteStyleShort.txt.
														boolean daoHas = configs.has("configFullReceipt");
														boolean daoBoolean = true;
														if (daoHas) {
															daoBoolean = configs.getBoolean("configFullReceipt");
														}
														boolean _daoBoolean =  daoBoolean;
														String invoiceStyle;
														if (_daoBoolean) {
															invoiceStyle = "QuoteStyle.txt";
														} else {
															invoiceStyle = "QuoteStyleShort.txt";
														}
														// A company with no quote rows and no bundled asset
														// named new_[code] plus the style name is listed as
														// using the default and skipped.
														if (!failed && !customForm && !checkIfInAssets(SignatureCaptureQuote.this, "new_["+companyCode+"]"+invoiceStyle)) {
															using_default.add("Quote ["+companyCode+"]["+companyName+"] appears to be using default invoice style.");
															failed = true;
														}
														if (!failed) {
															try {
																// Overwrites equipSQL in the shared map, so each
																// company's PDF uses the SQL set just before its own
																// conversion.
																setupCompanysSQL(templatesJSON, dictionary);
																// Output is [code][name].pdf in the batch folder,
																// and the path is added to the attachments only
																// after conversion returns without an exception.
																converter.pdfConverter(SignatureCaptureQuote.this, Environment.getExternalStorageDirectory().getPath()+"/lorrilia/TechAnywhere/Temp/customFiles/"+invoiceStyle, TechAnywhereDroid.getDatabase(SignatureCaptureQuote.this), templatesJSON, Environment.getExternalStorageDirectory().getPath()+"/lorrilia/TechAnywhere/Collateral/AllQuotes_"+woPlusTime+"/["+companyCode+"]["+companyName+"].pdf", companyCode, true, "", false);
																success.add("Quote ["+companyCode+"]["+companyName+"] successfully generated.");
																attachments.add(Environment.getExternalStorageDirectory().getPath()+"/lorrilia/TechAnywhere/Collateral/AllQuotes_"+woPlusTime+"/["+companyCode+"]["+companyName+"].pdf");
															} catch (JSONException e) {
																e.printStackTrace();
																failure.add("Quote ["+companyCode+"]["+companyName+"] failed. Exception: "+e.getMessage());
															} catch (Exception e) {
																e.printStackTrace();
																failure.add("Quote ["+companyCode+"]["+companyName+"] failed. Exception: "+e.getMessage());
															}
														}
													} catch (UnsupportedEncodingException e) {
														e.printStackTrace();
														failure.add("Quote ["+companyCode+"]["+companyName+"] failed. Exception: "+e.getMessage());
													} catch (JSONException e) {
														e.printStackTrace();
														failure.add("Quote ["+companyCode+"]["+companyName+"] failed. Exception: "+e.getMessage());
													} catch (Exception e) {
														e.printStackTrace();
														failure.add("Quote ["+companyCode+"]["+companyName+"] failed. Exception: "+e.getMessage());
													}
	    										}
	    										
	    										try {
	    											// An empty dictionary resets equipSQL to the config
	    											// default before the default PDF is built, undoing
	    											// the last company's override.
	    											setupCompanysSQL(templatesJSON, new JSONObject());
													converter.pdfConverter(SignatureCaptureQuote.this, Environment.getExternalStorageDirectory().getPath()+"/lorrilia/TechAnywhere/Temp/customFiles/QuoteStyle.txt", TechAnywhereDroid.getDatabase(SignatureCaptureQuote.this), templatesJSON, Environment.getExternalStorageDirectory().getPath()+"/lorrilia/TechAnywhere/Collateral/AllQuotes_"+woPlusTime+"/[default].pdf", "default", true, "", false);
													success.add("Quote [default] successfully generated.");
													attachments.add(Environment.getExternalStorageDirectory().getPath()+"/lorrilia/TechAnywhere/Collateral/AllQuotes_"+woPlusTime+"/[default].pdf");
												} catch (JSONException e) {
													e.printStackTrace();
													failure.add("Quote [default] failed. Exception: "+e.getMessage());
												} catch (Exception e) {
													e.printStackTrace();
													failure.add("Quote [default] failed. Exception: "+e.getMessage());
												}

	    										// The report lists failures, then customized
	    										// successes, then default-style companies, each
	    										// section followed by a blank line.
	    										emailBody.add("Failures:");
	    										emailBody.add("");
	    										for (int i = 0; i < failure.size(); i++) {
	    											emailBody.add(failure.get(i));
	    										}
	    										emailBody.add("");
	    										emailBody.add("Successes (Customizations):");
	    										emailBody.add("");
	    										for (int i = 0; i < success.size(); i++) {
	    											emailBody.add(success.get(i));
	    										}
	    										emailBody.add("");
	    										emailBody.add("Successes (Using Default):");
	    										emailBody.add("");
	    										for (int i = 0; i < using_default.size(); i++) {
	    											emailBody.add(using_default.get(i));
	    										}
	    										emailBody.add("");
	    										// Counts default-style companies as successes, for
	    										// example 2 failures, 5 customized and 3 default
	    										// gives "2 failures, 8 successes (5
	    										// customizations)".
	    										emailBody.add("Result Counts: "+failure.size()+" failures, "+(success.size()+using_default.size())+" successes ("+success.size()+" customizations).");
	    										
	    										// The recipient string is split on its semicolons by
	    										// emailLorriLia, and every generated PDF is
	    										// attached.
	    										emailLorriLia("tester1@company.example;tester2@company.example;tester3@company.example", "", "Testing All Quotes", emailBody, attachments.toArray(new String[0]));
	    										
	    										// The dialog is closed only after the email chooser
	    										// has been launched.
	    										runOnUiThread(new Runnable() {
													public void run() {
				                						progressDialog.cancel();
				                					}
												});
	                						}
	                					};
	                					thread.start();
	                					// The handler returns here, so hasClicked stays set for
	                					// the rest of this activity.
	                					c1.close();
	                					return;
	                				}
			                		
			                		// The normal PDF goes to <woPlusTime>/<woPlusTime>.pdf in the
			                		// collateral folder, with configDBClientNumber passed as the
			                		// company code.
			                		new PdfConverter().pdfConverter(SignatureCaptureQuote.this, path, TechAnywhereDroid.getDatabase(SignatureCaptureQuote.this), templatesJSON, Environment.getExternalStorageDirectory().getPath()+"/lorrilia/TechAnywhere/Collateral/"+woPlusTime+"/"+woPlusTime+".pdf", TechAnywhereDroid.configs.getString("configDBClientNumber"), true, "", false);
			                		String[] quoteParams2 = new String[2];
			                		quoteParams2[0] = workOrderId;
			                		quoteParams2[1] = woPlusTime+"/"+woPlusTime+".pdf";
			                		// Queues the PDF for upload, using a path relative to the
			                		// Collateral folder.
			                		database.execSQL("INSERT INTO collateral_uploads (WorkOrderId, File) VALUES(?,?)", quoteParams2);
			                		try {
			                			// The signature JPEG is queued only when
			                			// configSignatureUploads is true; a missing key is logged
			                			// and the upload is skipped.
			                			if (TechAnywhereDroid.configs.getBoolean("configSignatureUploads")) {
			                				quoteParams2[1] = woPlusTime+"/"+woPlusTime+"[Signature].jpeg";
			                				database.execSQL("INSERT INTO collateral_uploads (WorkOrderId, File) VALUES(?,?)", quoteParams2);
			                			}
			                		} catch (JSONException e) {
			                			e.printStackTrace();
			                			Log.d("TA: Errors", "Missing config: configSignatureUploads");
			                		}
			                		
			                		String id = Long.toString(System.currentTimeMillis());
			                		String description = "Quote for Work Order "+workOrderId.toString()+" From Technician "+techName;
			                		String fileLocation = woPlusTime+".pdf";
			                		// The SQL fixes Transmitted at y, and the last two values fill
			                		// FMViewable (y) and ReceiptViewable (n).
			                		String[] params2 = {workOrderId, "", "Quote", description, fileLocation, id, "y", "n"};
			                		db.execSQL("INSERT INTO wo_collateral_list ([Work Order Id], [Equipment Id], Category, [Collateral Description], File, RN, Transmitted, FMViewable, ReceiptViewable) VALUES (?, ?, ?, ?, ?, ?,'y',?, ?)", params2);
			                		try {
				                		if (TechAnywhereDroid.configs.getBoolean("configSignatureUploads")) {
				                			// Reuses the same array for the signature row; the RN
				                			// is taken from the clock again.
				                			params2[2] = "Signature";
					                		params2[3] = "Signature for Work Order Quote "+workOrderId.toString();
					                		params2[4] = woPlusTime+"[Signature].jpeg";
					                		id = Long.toString(System.currentTimeMillis());
					                		params2[5] = id;
					                		params2[6] = "y";
					                		db.execSQL("INSERT INTO wo_collateral_list ([Work Order Id], [Equipment Id], Category, [Collateral Description], File, RN, Transmitted, FMViewable, ReceiptViewable) VALUES (?, ?, ?, ?, ?, ?,'y',?, ?)", params2);
				                		}
			                		} catch (JSONException e) {
			                			e.printStackTrace();
			                			Log.d("TA: Errors", "Missing config: configSignatureUploads");
			                		}
			                		// The same rows go into the quote staging table with
			                		// Transmitted fixed at n; they are moved into
			                		// wo_collateral_list below once no open or declined quote
			                		// remains.
			                		String[] params3 = {workOrderId, "", "Quote", description, fileLocation, Long.toString(System.currentTimeMillis()), "y", "n"};
			                		db.execSQL("INSERT INTO wo_quote_collateral_list ([Work Order Id], [Equipment Id], Category, [Collateral Description], File, RN, Transmitted, FMViewable, ReceiptViewable) VALUES (?, ?, ?, ?, ?, ?,'n',?, ?)", params3);
			                		try {
			                			if (TechAnywhereDroid.configs.getBoolean("configSignatureUploads")) {
					                		params3[2] = "Signature";
					                		params3[3] = "Signature for Work Order Quote "+workOrderId.toString();
					                		params3[4] = woPlusTime+"[Signature].jpeg";
					                		params3[5] = Long.toString(System.currentTimeMillis());
					                		params3[6] = "y";
					                		db.execSQL("INSERT INTO wo_quote_collateral_list ([Work Order Id], [Equipment Id], Category, [Collateral Description], File, RN, Transmitted, FMViewable, ReceiptViewable) VALUES (?, ?, ?, ?, ?, ?,'n',?, ?)", params3);
			                			}
			                		} catch (JSONException e) {
			                			e.printStackTrace();
			                			Log.d("TA: Errors", "Missing config: configSignatureUploads");
			                		}
			                		
			                		// Every scope's labor, material, other and flat-rate lines are
			                		// marked transmitted, and the quote row gets the status
			                		// matching process.
			                		for (int i = 0; i < quoteScopeRNs.length; i++) {
			    			        	String status = "Accepted";
			    			        	if (process == 2) {
			    			        		status = "Declined";
			    			        	} else if (process == 1) {
			    			        		status = "Approved";		    			        		
			    			        	} 
			    			        	params = new String[1];
			    			        	params[0] = quoteScopeRNs[i];
			    						db.execSQL("UPDATE wo_quote_labor_list SET Transmitted = 'y' WHERE QuoteScopeRN = ?", params);
			    						db.execSQL("UPDATE wo_quote_material_list SET Transmitted = 'y' WHERE QuoteScopeRN = ?", params);
			    						db.execSQL("UPDATE wo_quote_other_list SET Transmitted = 'y' WHERE QuoteScopeRN = ?", params);
			    						db.execSQL("UPDATE wo_quote_flat_rate_list SET Transmitted = 'y' WHERE QuoteScopeRN = ?", params);
			    						db.execSQL("UPDATE wo_quote_list SET QuoteStatus = ?, Transmitted = 'y' WHERE QuoteScopeRN = ?", new String[]{status, quoteScopeRNs[i]});
			    					}
			                		
			    					ArrayList<String> errors = new ArrayList<String>();
			    					// Only approvals move charges; each failed move adds its
			    					// message, shown after the follow-up dialog.
			    					if (process == 1) { //approve
			    						for (int i = 0; i < quoteScopeRNs.length; i++) {
			    							JSONObject moveResponse = Quotes.approveQuote(SignatureCaptureQuote.this, quoteScopeRNs[i], woTechRn);
			        						if (!moveResponse.getBoolean("result")) {
			        							errors.add(moveResponse.getString("message"));
			        						}
			    						}
			    					}
			    					
			    					// If configQuoteMethod is missing, the original method is
			    					// kept.
			    					String printQuote = "original";
			    					try {
	        							printQuote = TechAnywhereDroid.configs.getString("configQuoteMethod");
	        						} catch (JSONException e) {
	        							e.printStackTrace();
	        						}
	        						
	        						// With the original method, staged quote collateral is
	        						// promoted once no Open or Declined quote remains for this
	        						// order and equipment.
	        						if (printQuote.equals("original")) {
	        							String[] valuesOpen = {workOrderId, equipmentId};
	    			        			String countQuotes = "SELECT COUNT(*) FROM wo_quote_list WHERE [Work Order Id] = ? AND EquipmentId = ? AND QuoteStatus IN ('Open', 'Declined')";
	    			        			c1.close();
	    			        			c1 = db.rawQuery(countQuotes, valuesOpen);
	    			        			if (c1.moveToFirst()) {
	    			        				if (c1.getInt(0) == 0) {
    			        						Cursor QuotesToDrop = db.rawQuery("SELECT * FROM wo_quote_collateral_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?", valuesOpen);
								        		if (QuotesToDrop.moveToFirst()) {
									        		while (!QuotesToDrop.isAfterLast()) {
									        			// Every column of the SELECT * row is bound in order
									        			// to the nine placeholders, so the staging table
									        			// must keep exactly these nine columns in this
									        			// order.
									        			String[] insert = new String[QuotesToDrop.getColumnCount()];
									        			for (int i = 0; i < QuotesToDrop.getColumnCount(); i++) {
									        				insert[i] = QuotesToDrop.getString(i);
									        			}
															db.execSQL("INSERT INTO wo_collateral_list ([Work Order Id], [Equipment Id], Category, [Collateral Description], File, RN, Transmitted, FMViewable, ReceiptViewable) VALUES (?, ?, ?, ?, ?, ?,?,?,?)", insert);
									        			QuotesToDrop.moveToNext();
									        		}
								        		}
									        	QuotesToDrop.close();
									        	// Staged rows are deleted after the copy so they are
									        	// not promoted again.
									        	db.execSQL("DELETE FROM wo_quote_collateral_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?", valuesOpen);
	    			        				}
	    			        			}
	        						}
	        						
	        						// Not cancelable, so the user must pick email, no, or view; no
	        						// and view finish the activity, while email finishes through
	        						// onActivityResult.
	        						new AlertDialog.Builder(SignatureCaptureQuote.this)
									.setIconAttribute(android.R.attr.alertDialogIcon)
									.setTitle(R.string.EmailQuote)
									.setMessage(R.string.SendEmailAtThisTimeQuestion)
									.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
			                				String[] wo_id = {workOrderId};
			                				SQLiteDatabase db = TechAnywhereDroid.getDatabase(SignatureCaptureQuote.this);
			                				// A missing or null ReceiptEmailTo leaves the
			                				// recipient empty for the user to fill in.
			                				Cursor c1 = db.rawQuery("SELECT ReceiptEmailTo FROM wo_list WHERE [Work Order Id] = ?", wo_id);
			                				String emailTo = "";
			                				if (c1.moveToFirst() && !c1.isNull(0)) {
			                					emailTo = c1.getString(0);
			                				}
			                				String emailSubject = TechAnywhereDroid.getEmailSubjectFromConfig(SignatureCaptureQuote.this, workOrderId, dateScheduled, timeScheduled, "QUOTE");
			                				String emailBody = "";
			                				String ccEmail = "";
			                				try {
			                					emailBody = TechAnywhereDroid.configs.getString("configReceiptEmailBody");
			                					ccEmail = TechAnywhereDroid.configs.getString("configCopyReceiptEmailTo");
			                				} catch (JSONException e) {
			                					e.printStackTrace();
			                					Log.d("TA: Errors", "Configs not properly set up - no config for either email subject or email body");
			                					// Without the body or CC config no email is sent and
			                					// the activity stays open.
			                					return;
			                				}           
									        c1.close();
        									String[] path = new String[]{Environment.getExternalStorageDirectory().getPath()+"/lorrilia/TechAnywhere/Collateral/"+woPlusTime+"/"+woPlusTime+".pdf"};
        									// Starts the chooser with request code 0;
        									// onActivityResult then finishes the activity with
        									// result 1.
        									email(emailTo, ccEmail, emailSubject, emailBody, path);
										}
									})
									.setNeutralButton(R.string.NO, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											setResult(1);
											finish();
										}
									})
									.setNegativeButton(R.string.VIEW, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
					        				// Opens the same PDF that was just written, then
					        				// closes this activity with result 1.
					        				File item = new File(Environment.getExternalStorageDirectory().getPath()+"/lorrilia/TechAnywhere/Collateral/"+woPlusTime+"/"+woPlusTime+".pdf");
					        				TechAnywhereDroid.viewPDF(SignatureCaptureQuote.this, item, true);
					        				setResult(1);
					    					finish();
										}
									})
									.setCancelable(false)
									.show();
	        						
	        						// Shown on top of the email dialog when one or more approvals
	        						// could not move their charges.
	        						if (errors.size() > 0) {
	        					    	new AlertDialog.Builder(SignatureCaptureQuote.this)
	        					    	.setIconAttribute(android.R.attr.alertDialogIcon)
	        					    	.setTitle(R.string.QuoteApprovalError)
	            			    		.setMessage(TechAnywhereDroid.prepareErrorMessage(getString(R.string.FollowingErrorWhenMovingQuoteCharges), errors))
	        					        .setNeutralButton(R.string.OK, null)
	        					        .show();
	    					    	}
	        						
	        						c1.close();
	        						// A successful build returns without clearing hasClicked, so
	        						// further OK taps are ignored.
	        						return;
			                	} catch (JSONException e) {
			                		AndroidFile androidFile = new AndroidFileImpl();
				                	if (androidFile.fileExists(Environment.getExternalStorageDirectory().getPath()+"/lorrilia/TechAnywhere/Temp/customFiles/header.gif") && androidFile.fileExists(Environment.getExternalStorageDirectory().getPath()+"/lorrilia/TechAnywhere/Temp/customFiles/footer.gif")) {
				                		Toast.makeText(SignatureCaptureQuote.this, R.string.ErrorWhileBuildingReceipt, Toast.LENGTH_SHORT).show();
				                    	e.printStackTrace();
				                    	Log.d("TA: Errors", "Error in attempting to build receipt");
				                    	Log.d("TA: Errors", e.toString());
				                	} else {
			        		        	new AlertDialog.Builder(SignatureCaptureQuote.this)
			        		        	.setIconAttribute(android.R.attr.alertDialogIcon)
			        		        	.setTitle(R.string.Error)
			        		        	.setMessage(R.string.MissingHeaderOrFooterImage)
			        		            .setNeutralButton(R.string.OK, null)
			        		            .show();
				                    	e.printStackTrace();
				                    	Log.d("TA: Errors", "Missing header and footer");
			        				}
			                    } catch (Exception e) {
			                    	AndroidFile androidFile = new AndroidFileImpl();
				                	if (androidFile.fileExists(Environment.getExternalStorageDirectory().getPath()+"/lorrilia/TechAnywhere/Temp/customFiles/header.gif") && androidFile.fileExists(Environment.getExternalStorageDirectory().getPath()+"/lorrilia/TechAnywhere/Temp/customFiles/footer.gif")) {
				                		Toast.makeText(SignatureCaptureQuote.this, "Error while building receipt.  Please try again or, if the problem persists, then please contact technical support.", Toast.LENGTH_SHORT).show();
				                    	e.printStackTrace();
				                    	Log.d("TA: Errors", "Error in attempting to build receipt");
				                    	Log.d("TA: Errors", e.toString());
				                	} else {
			        		        	new AlertDialog.Builder(SignatureCaptureQuote.this)
			        		        	.setIconAttribute(android.R.attr.alertDialogIcon)
			        		        	.setTitle(R.string.Error)
			        		        	.setMessage(R.string.MissingHeaderOrFooterImage)
			        		            .setNeutralButton(R.string.OK, null)
			        		            .show();
				                    	e.printStackTrace();
				                    	Log.d("TA: Errors", "Missing header and footer");
			        				}
			                    }
			                } else {
			                	// Both the OK button and any dismissal clear the guard so the user
			                	// can try again.
			                	new AlertDialog.Builder(SignatureCaptureQuote.this)
			                	.setIconAttribute(android.R.attr.alertDialogIcon)
			                	.setTitle(R.string.Error)
			                	.setMessage(getString(R.string.CouldNotFindJobInformationForWorkOrder, workOrderId))
			                	.setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
			                		public void onClick(DialogInterface dialog, int which) {
			                			hasClicked = false;
			                		}
			                	})
			                	.show()
			                	.setOnDismissListener(new DialogInterface.OnDismissListener() {
			                		public void onDismiss(DialogInterface dialog) {
			                			hasClicked = false;
			                		}
			                	});
			                	c1.close();
			                	return;
			                }
			                // Reached after a caught build error; clearing the guard allows
			                // another attempt.
			                hasClicked = false;
			                c1.close();
						}
				    });
					builderTechName.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Cancelling the name prompt also clears the guard.
							hasClicked = false;
							dialog.cancel();
						}
				    });
					// Not cancelable, so the prompt closes only through OK or Cancel.
					builderTechName.setCancelable(false);
					builderTechName.show();
				}
			}
		});
	}
	
	/**
	 * Called from the worker thread, so the dialog is posted to the UI thread.
	 */
	private void buildCompanyRetrievalError() {
		runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(SignatureCaptureQuote.this)
				.setIconAttribute(android.R.attr.alertDialogIcon)
				.setTitle(R.string.Error)
				.setMessage(R.string.ErrorWhileBuildingRequestForCompanyList)
				.setNeutralButton(R.string.OK, null)
				.show();
			}
		});
	}

	/**
	 * Lists the root of the asset tree on the first call only; later calls, even with another
	 * context, reuse that list.
	 */
	public boolean checkIfInAssets(Context context, String filename) {
        if(mapList == null) {
            assetManager = context.getAssets();
            try { 
                mapList = Arrays.asList(assetManager.list(""));
            } catch(IOException e) {}
        }
        return mapList.contains(filename);
    }
	
    /**
     * Scales the bitmap to 700x500 regardless of its shape, writes it as a quality-75 JPEG to
     * temp.jpeg in private app storage, then copies it into a new collateral folder. Any exception
     * is caught and logged, so callers detect failure by checking the file that jpegPath points
     * to.
     */
    private void produceJPEGImage(Bitmap b){
		try{
			String outPathFileName = "temp.jpeg";
			b = Bitmap.createScaledBitmap(b, 700, 500, true);
			FileOutputStream out = super.openFileOutput(outPathFileName, Context.MODE_PRIVATE);
			b.compress(Bitmap.CompressFormat.JPEG,75, out);
			out.flush();
			out.close();
			AndroidFile androidFile = new AndroidFileImpl();
			String fileName = "";
			Calendar c = Calendar.getInstance();
			SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
			String timeNow = df.format(c.getTime());
			// woPlusTime is set before the copy, so it changes even when a later step fails.
			woPlusTime = workOrderId+"_"+timeNow;
			fileName = woPlusTime+"[Signature].jpeg";
			jpegPath = Environment.getExternalStorageDirectory().getPath()+"/lorrilia/TechAnywhere/Collateral/"+woPlusTime+"/"+fileName;
			androidFile.createDirectory(Environment.getExternalStorageDirectory().getPath()+"/lorrilia/TechAnywhere/Collateral/"+woPlusTime);
			androidFile.copyFile(getFilesDir().getPath()+"/"+outPathFileName, jpegPath, false);
			// An empty .nomedia file tells Android media scanners to skip this folder.
			File nomedia = new File(Environment.getExternalStorageDirectory().getPath()+"/lorrilia/TechAnywhere/Collateral/"+woPlusTime+"/.nomedia");
        	try {
				nomedia.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}catch(UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch(Exception e) {
			Log.e("TA Errors", "Could not produce JPEG because: " + e.toString());
		}
	}
	
	/**
	 * Builds a quoted, comma-separated list, for example {"A","B"} becomes 'A','B'; an empty array
	 * gives an empty string.
	 */
	private String convertArrayForDict() {
		String returner = "";
		for (int i = 0; i < quoteScopeRNs.length; i++) {
			if (i != quoteScopeRNs.length-1) {
				returner += "'"+quoteScopeRNs[i]+"'"+",";
			} else {
				returner += "'"+quoteScopeRNs[i]+"'";
			}
		}
		return returner;
	}

	/**
	 * Walks the rows from the Quotes scope query, grouping consecutive rows by column 2 and
	 * joining their column 1 texts with newlines into a <key>_scope entry, with double quotes
	 * backslash-escaped. For example rows (E1,a), (E1,b), (E2,c) give E1_scope "a\nb" and E2_scope
	 * "c". Rows must arrive grouped by key, since a key seen again later overwrites its earlier
	 * entry.
	 */
	private JSONObject setupScopes(JSONObject templatesJSON) throws JSONException {
		String[] params = new String[quoteScopeRNs.length];
		String quoteScopeSQL = Quotes.buildQuoteScopeSQLForEquipmentOrdering(quoteScopeRNs, params);
		Cursor cQuote = TechAnywhereDroid.getDatabase(SignatureCaptureQuote.this).rawQuery(quoteScopeSQL, params);
		// | marks that no key has been seen yet; with no rows the final put stores an empty
		// |_scope entry.
		String compareKey = "|", equipmentText = "";
		if (cQuote.moveToFirst()) {
			while (!cQuote.isAfterLast()) {
				if (!compareKey.equals(cQuote.getString(2))) {
					if (!compareKey.equals("|")) {
						templatesJSON.put(compareKey+"_scope", equipmentText.replace("\"", "\\\""));
						equipmentText = "";
					}
					compareKey = cQuote.getString(2);
				}
				// No newline is added before the first text of a group.
				if (equipmentText.trim().equals("")) {
					equipmentText += cQuote.getString(1);
				} else {
					equipmentText += "\n"+cQuote.getString(1);
				}
				cQuote.moveToNext();
			}
		}
		// The last group is stored after the loop because no key change follows it.
		templatesJSON.put(compareKey+"_scope", equipmentText.replace("\"", "\\\""));
		cQuote.close();
		return templatesJSON;
	}

	/**
	 * Sets equipSQL and headingSQL from config defaults, then overrides each with a generic
	 * quoteEquip or quoteHeading rule row, then with a call-type rule; for call type Service the
	 * rule names are servicequoteEquip and servicequoteHeading. So call-type rules win over
	 * generic ones, and generic rules win over defaults. In each rule text, ~ becomes | and
	 * carriage returns become newlines.
	 */
	private JSONObject setupSQL(JSONObject templatesJSON) throws JSONException {
		templatesJSON.put("equipSQL", TechAnywhereDroid.configs.get("defaultQuoteEquipSQL"));
		templatesJSON.put("headingSQL", TechAnywhereDroid.configs.get("defaultQuoteHeadingSQL"));
		String[] paramCheck = {"Equip", "Heading"};
		String[] genericRuleParams = new String[1];
		Cursor cRule1;
		for (int i = 0; i < paramCheck.length; i++) {
			genericRuleParams[0] = "quote"+paramCheck[i];
			cRule1 = TechAnywhereDroid.getDatabase(SignatureCaptureQuote.this).rawQuery("SELECT rmteaccssqry_dtst_qry FROM rmteaccssqry WHERE rmteaccssqry_dtst_nme = ?", genericRuleParams);
			if (cRule1.moveToFirst()) {
				templatesJSON.put(paramCheck[i].toLowerCase(Locale.getDefault())+"SQL", cRule1.getString(0).replaceAll("~", "|").replaceAll("\r", "\n"));
			}
			cRule1.close();
		}
		String[] params = new String[]{workOrderId, dateScheduled};
		String type = "";
		// Call-type overrides apply only when the order row exists; otherwise the generic rules
		// stand.
		Cursor cWOList = TechAnywhereDroid.getDatabase(SignatureCaptureQuote.this).rawQuery("SELECT CallType FROM wo_list WHERE [Work Order Id] = ? AND [Date Scheduled] = ?", params);
		if (cWOList.moveToFirst()) {
			type = cWOList.getString(0).toLowerCase(Locale.getDefault());
			String[] rule = new String[1];
			for (int i = 0; i < paramCheck.length; i++) {
				rule[0] = (type+"quote"+paramCheck[i]);
				Cursor cRule = TechAnywhereDroid.getDatabase(SignatureCaptureQuote.this).rawQuery("SELECT rmteaccssqry_dtst_qry FROM rmteaccssqry WHERE rmteaccssqry_dtst_nme = ?", rule);
				if (cRule.moveToFirst()) {
					templatesJSON.put(paramCheck[i].toLowerCase(Locale.getDefault())+"SQL", cRule.getString(0).replaceAll("~", "|").replaceAll("\r", "\n"));
				}
				cRule.close();
			}
		}
		cWOList.close();
		return templatesJSON;
	}

	/**
	 * Same layering as setupSQL but only for equipSQL, and the overrides come from the company's
	 * dictionary instead of local rule rows; headingSQL keeps whatever setupSQL stored.
	 */
	private JSONObject setupCompanysSQL(JSONObject templatesJSON, JSONObject dictionary) throws JSONException {
		templatesJSON.put("equipSQL", TechAnywhereDroid.configs.get("defaultQuoteEquipSQL"));
		String[] jsonMediators = {"Equip"};
		for (int i = 0; i < jsonMediators.length; i++) {
			String genericRuleParams = "quote"+jsonMediators[i];
			if (dictionary.has(genericRuleParams)) {
				templatesJSON.put(jsonMediators[i].toLowerCase(Locale.getDefault())+"SQL", dictionary.getString(genericRuleParams).replaceAll("~", "|").replaceAll("\r", "\n"));
			}
		}
		String[] paramCheck = jsonMediators;
		String[] params = new String[]{workOrderId, dateScheduled};
		String type = "";
		Cursor cWOList = TechAnywhereDroid.getDatabase(SignatureCaptureQuote.this).rawQuery("SELECT CallType FROM wo_list WHERE [Work Order Id] = ? AND [Date Scheduled] = ?", params);
		if (cWOList.moveToFirst()) {
			type = cWOList.getString(0).toLowerCase(Locale.getDefault());
			for (int i = 0; i < paramCheck.length; i++) {
				String rule = (type+"quote"+paramCheck[i]);
				if (dictionary.has(rule)) {
					templatesJSON.put(paramCheck[i].toLowerCase(Locale.getDefault())+"SQL", dictionary.getString(rule).replaceAll("~", "|").replaceAll("\r", "\n"));
				}
			}
		}
		cWOList.close();
		return templatesJSON;
	}

	/**
	 * Sends the batch report as plain text. Recipients are split on commas first, or on semicolons
	 * if there are none, for example a;b gives two addresses. Above API 19 attachments go through
	 * this package's .provider FileProvider; older versions use file URIs.
	 */
	public void emailLorriLia(String emailTo, String emailCc, String emailSubject, ArrayList<String> emailBody, String[] filePath){
        ArrayList<Uri> uris = new ArrayList<Uri>();
        String[] emailArray = {emailTo};

		if(emailTo.contains(","))emailArray = emailTo.split(",");
        else if(emailTo.contains(";"))emailArray = emailTo.split(";");
        else emailArray[0]=emailTo;

        String[] ccEmailAddresses = {emailCc};
        if(emailCc.contains(",")) ccEmailAddresses = emailCc.split(",");
        else if(emailCc.contains(";")) ccEmailAddresses = emailCc.split(";");
        else ccEmailAddresses[0] = emailCc;
	    
	    Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
	    emailIntent.setType("text/plain");
	    emailIntent.putExtra(Intent.EXTRA_EMAIL, emailArray);
        emailIntent.putExtra(Intent.EXTRA_CC, ccEmailAddresses);
	    emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
	    // The report lines are joined with newlines into one body.
	    emailIntent.putExtra(Intent.EXTRA_TEXT, TextUtils.join("\n", emailBody));
	    for (int i = 0; i < filePath.length; i++) {
		    File file = new File(filePath[i]);
	    	Uri uri;
		    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
		        uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
		    } else {
		        uri = Uri.fromFile(file);
		    }
			uris.add(uri);
	    }
	    emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

	    // Request code 0 makes onActivityResult finish this activity after the chooser returns.
	    startActivityForResult(Intent.createChooser(emailIntent, getString(R.string.SendingMailDotDotDot)), 0);
	}
	
	/**
	 * Returns the MD5 digest of the input as lowercase hex, or null for null input. The digest is
	 * read as a positive number, so no leading zeros are written and a digest starting with a zero
	 * byte gives fewer than 32 characters.
	 */
	private String encrypt(String input) {
	    String ret = null;
	    if (input == null) {
	        return ret;
	    }
	    MessageDigest m = null;
	    try {
			m = MessageDigest.getInstance("MD5");
		    m.update(input.getBytes(),0,input.length());
		    ret = new BigInteger(1,m.digest()).toString(16);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	    return ret;
	}
	
	/**
	 * Same address splitting and attachment handling as emailLorriLia, but the body is a single
	 * string and the type is application/octet-stream.
	 */
	public void email(String emailTo, String emailCc, String emailSubject, String emailBody, String[] filePath){
        ArrayList<Uri> uris = new ArrayList<Uri>();
        String[] emailArray = {emailTo};

		if(emailTo.contains(","))emailArray = emailTo.split(",");
        else if(emailTo.contains(";"))emailArray = emailTo.split(";");
        else emailArray[0]=emailTo;

        String[] ccEmailAddresses = {emailCc};
        if(emailCc.contains(",")) ccEmailAddresses = emailCc.split(",");
        else if(emailCc.contains(";")) ccEmailAddresses = emailCc.split(";");
        else ccEmailAddresses[0] = emailCc;
	    
	    Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
	    emailIntent.setType("application/octet-stream");
	    emailIntent.putExtra(Intent.EXTRA_EMAIL, emailArray);
        emailIntent.putExtra(Intent.EXTRA_CC, ccEmailAddresses);
	    emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
	    emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
	    for (int i = 0; i < filePath.length; i++) {
		    File file = new File(filePath[i]);
	    	Uri uri;
		    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
		        uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
		    } else {
		        uri = Uri.fromFile(file);
		    }
			uris.add(uri);
	    }
	    emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

	    startActivityForResult(Intent.createChooser(emailIntent, getString(R.string.SendingMailDotDotDot)), 0);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both email paths use request code 0, so returning from either finishes with result 1
		// whatever the chooser reported.
		if (requestCode == 0) {
			setResult(1);
			finish();
		}
	}
	
	/**
	 * Saves the static technician id and configs as text, so they can be rebuilt if the process is
	 * recreated.
	 */
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    	savedInstanceState.putString("TechId", TechAnywhereDroid.TechnicianId);
    	savedInstanceState.putString("configs", TechAnywhereDroid.configs.toString());
    }
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    	// Restores the statics saved by onSaveInstanceState before the restored activity uses
    	// them.
    	super.onRestoreInstanceState(savedInstanceState);
		TechAnywhereDroid.TechnicianId = savedInstanceState.getString("TechId");
    	TechAnywhereDroid.restoreConfigsFromString(savedInstanceState.getString("configs"));
    }
}
