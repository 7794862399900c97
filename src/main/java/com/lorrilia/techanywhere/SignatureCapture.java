/*
 * Captures a work-order signature, waits for a device location and an optional share link, then
 * turns the signature into a JPEG and a PDF receipt or invoice with optional appendices. It also
 * records the sign-off in the local SQLite tables and decides how the screen ends. The standalone
 * onCreate path and the static buildTrueSignatureDialog path both go through buildReceipt,
 * startReceiptBuildProcessWrapper, startReceiptBuildProcess, build_receipt, buildPDF and
 * pdfSuccessfullyGenerated. Static fields carry state between these steps:
 * startReceiptBuildProcess sets activity, COD and seperateActivity, and produceJPEGImage sets
 * woPlusTime, which names every file written afterwards. After the email question, configs choose
 * between completing the order, picking a new status or just finishing.
 */
package com.lorrilia.techanywhere;

import android.app.Activity;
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
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.FileProvider;
import com.itextpdf.text.Document;
import com.itextpdf.text.pdf.PdfCopy;
import com.itextpdf.text.pdf.PdfReader;

import com.lorrilia.helpers.CustomBarParams;
import com.lorrilia.helpers.ReceiptParams;
import com.lorrilia.helpers.XOi;
import com.lorrilia.pdf.PdfConverter;

import java.io.File;
import java.io.FileNotFoundException;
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
 * Runs as its own activity when the signature screen is opened alone. Its public static methods
 * are also called with other hosts, which the code casts to Summary or Payment. For that reason
 * most values the static steps need are passed as arguments or kept in static fields rather than
 * read from this instance.
 */
public class SignatureCapture extends BaseActivity {

	/**
	 * Tells requestLocation which follow-up to run on the UI thread once a new location string is
	 * stored. COD_WORK_ORDER re-enters the Payment status-change check, NON_COD_WORK_ORDER the
	 * Summary one, and COMPLETE_NON_COD_WORK_ORDER the non-COD completion check with the status
	 * passed along.
	 */
	public enum PATHS {
		NON_COD_WORK_ORDER, COD_WORK_ORDER, COMPLETE_NON_COD_WORK_ORDER
	}

	/**
	 * State of the share-link request kept in ReceiptParams. While it is RETRIEVING, buildReceipt
	 * shows a wait dialog and polls. CLIENT_ERROR or SERVER_ERROR makes
	 * startReceiptBuildProcessWrapper warn and offer Continue or Retry. Any other value lets the
	 * build go straight on.
	 */
	public enum VISION_LINK_STATUS {
		NO_LINK, RETRIEVING, CLIENT_ERROR, SERVER_ERROR, SUCCESS, DONE
	}
	
	/**
	 * Drawing surface of this screen. Its signature() string is empty until something is drawn,
	 * which the save button treats as "nothing signed yet".
	 */
	private SignatureView sigView;
	private String workOrderId;
	/**
	 * Cash-on-delivery flag of the order from the wo_cod extra. Downstream it selects the invoice
	 * path over the receipt path and result code 55 over 1.
	 */
	private boolean currentWOCOD;
	private BaseActivity signatureActivity;
	/**
	 * Same object as this, typed as Activity, so dialogs started from onActivityResult have a
	 * parent.
	 */
	private Activity SigCapture;
	private String dateScheduled;
	private String timeScheduled;
	/**
	 * Whether the legal text now shows in full (true) or in its shortened form (false). Each tap
	 * on the text flips it.
	 */
	private boolean full = false;
	/**
	 * locationRequestFinished is set in the location thread's finally block and polled by the save
	 * button's wait thread. saveButtonClicked records a pending save, so that locationFound and
	 * the location dialogs build the receipt once the location question is settled instead of the
	 * click doing it.
	 */
	private boolean locationRequestFinished = false, saveButtonClicked = false;
	/**
	 * Shared with the share-link worker thread, which writes its status and link. onCreate either
	 * starts that thread or switches the status to NO_LINK, so buildReceipt only waits when a
	 * request is really running.
	 */
	private ReceiptParams receiptParams = new ReceiptParams("", VISION_LINK_STATUS.RETRIEVING);
	
	/**
	 * COD flag of the receipt being built, copied here by startReceiptBuildProcess.
	 * handleEmailResponseCode reads it because onActivityResult passes it no COD argument.
	 */
	private static boolean COD;

	/**
	 * Request code of the mail chooser started by email(). onActivityResult answers this code by
	 * calling handleEmailResponseCode, whatever result the mail app returned.
	 */
	public static final int EMAIL_REQUEST_CODE = 3000;
	/**
	 * Request code used when the location settings are opened while completing a non-COD order.
	 * onActivityResult in this class has no branch for it, so handling the return is up to the
	 * host activity.
	 */
	public static final int SETTINGS_INTENT_FOR_COMPLETION = 4000;
	/**
	 * Marker text. buildTrueSignatureDialog writes the same literal into gMapsURL, and its save
	 * button polls until the location thread replaces it.
	 */
	public static final String STILL_FINDING_LOCATION = "stillfindinglocation";
	/**
	 * Request code for the location settings screen opened from this activity. On return,
	 * onActivityResult starts a fresh location search with a progress dialog.
	 */
	public static final int SETTINGS_INTENT = 2;

	/**
	 * Every static method here reads this field, so it must point at the current screen first; the
	 * NON_COD paths cast it to Summary and the COD path to Payment, and a mismatch throws
	 * ClassCastException.
	 *
	 * Static state read by handleEmailResponseCode; it must be set before that method runs.
	 */
	private static BaseActivity activity;

	private static final String path = "new";
	/**
	 * True when the signature flow runs as its own activity, so results go back through setResult
	 * and finish. False when it runs as a dialog inside Summary or Payment, where the follow-up
	 * dialogs run in the host. startReceiptBuildProcess overwrites it on every build.
	 */
	private static boolean seperateActivity = true;

	/**
	 * Full external path of the signature JPEG. build_receipt sets it to null before
	 * produceJPEGImage and treats null or a missing file afterwards as a failed capture.
	 */
	private static String jpegPath;
	private static final boolean newTechAnywhere = true;
	/**
	 * File stem "<work order>_<tech prefix>_<yyyyMMdd_HHmmss>" set by produceJPEGImage. It names
	 * the Collateral folder and every file in it (the signature JPEG, <stem>.pdf, _main.pdf, the
	 * _appendixA/B/C.pdf files), the collateral rows and the email attachment. For that reason it
	 * must be set before buildPDF or the email steps run. For example, order 1234 with prefix AB
	 * gives a folder named 1234_AB_ followed by the stamp.
	 */
	private static String woPlusTime;

	/**
	 * Reads the order identity from the intent extras (wo_id, wo_cod, wo_date, wo_time and
	 * siteName), shows the legal text, and wires the clear and save buttons. It then starts the
	 * location search without a dialog and, when deep-link integration is on and the order has a
	 * job id, the share-link request. Both background results are waited for only when Save is
	 * pressed.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String original = "";
		// gMapsURL is the location string held by BaseActivity. Clearing it means nothing counts
		// as found until the search thread stores a result.
		gMapsURL = "";
		// Final local copy so the anonymous listeners below can use this activity as a Context.
		final SignatureCapture SigCap = this;
		SigCapture = SigCap;
		Bundle extras = getIntent().getExtras();
		workOrderId = extras.getString("wo_id");
		currentWOCOD = extras.getBoolean("wo_cod");
		dateScheduled = extras.getString("wo_date");
		timeScheduled = extras.getString("wo_time");
		String siteName = extras.getString("siteName");
		signatureActivity = this;
		setTitle(getString(R.string.signatureCaptureTitle, workOrderId, siteName));
		CustomBarParams params = new CustomBarParams(false, null);
		TechAnywhereDroid.setupCustomActionBarForActivity(this, workOrderId,
				params);
		setContentView(R.layout.signaturedialog);

		sigView = (SignatureView) findViewById(R.id.sigview);

		final TextView legalese = (TextView) findViewById(R.id.legalese);
		// When configSignature is missing, original stays empty, the legal text stays blank, and
		// the link scan below finds no anchors.
		try {
			original = TechAnywhereDroid.configs.getString("configSignature");
			// Newlines become <br> so Html.fromHtml keeps the line breaks, because HTML parsing
			// would otherwise fold them into spaces.
			original = original.replaceAll("\n", "<br>");
			final Spanned original2 = Html.fromHtml(original);
			// The 150-character cut counts the HTML source, tags included, not the visible text. A
			// 200-character source shows its first 150 characters plus "..." until tapped, while a
			// source of exactly 150 characters is shown whole and is not clickable.
			final Spanned small = (original.length() > 150) ? Html
					.fromHtml(original.substring(0, 150) + "...") : Html
					.fromHtml(original);

			// Long legal text is shown shortened and toggles to full text on tap
			if (original.length() > 150) {
				legalese.setClickable(true);
				legalese.setText(small, TextView.BufferType.SPANNABLE);
				legalese.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (SignatureCapture.this.full) {
							SignatureCapture.this.full = false;
							legalese.setText(small, TextView.BufferType.SPANNABLE);
						} else if (!SignatureCapture.this.full) {
							SignatureCapture.this.full = true;
							legalese.setText(original2, TextView.BufferType.SPANNABLE);
						}

					}
				});
			} else {
				legalese.setText(original2, TextView.BufferType.SPANNABLE);
			}
		} catch (JSONException e2) {

		}

		// Scans the legal HTML for anchors written as <a href='URL'>title</a> and collects each
		// URL, each title, and a start/end pair per link. The scan relies on single quotes around
		// the href, because it splits on the exact text "<a href='" and "'>".
		ArrayList<String> urls = new ArrayList<String>();
		ArrayList<String> urlTitles = new ArrayList<String>();
		ArrayList<ArrayList<Integer>> linkPositions = new ArrayList<ArrayList<Integer>>();

		// <br> is turned back into \n so that each line break counts as one character in the
		// positions below.
		String sanitized = original.replaceAll("<br>", "\n");
		String[] urlSegments = sanitized.split("<a href='");
		String[] urlTitleSegments = sanitized.split("'>");
		// The first link's start is where the first "<a href=" begins in the text. Later starts
		// are advanced from it segment by segment.
		int lastIndex = sanitized.indexOf("<a href=");
		if (urlSegments.length > 0) {
			for (int i = 1; i < urlSegments.length; i++) {
				// Each piece after the first split part begins just after "<a href='", so the URL
				// is everything up to "'>".
				urls.add(urlSegments[i].substring(0, urlSegments[i]
						.indexOf("'>")));
				// Link text length is the gap between "'>" and "</a>", minus the two characters of
				// "'>". For the piece "u'>Terms</a> tail", "'>" is at 1 and "</a>" at 8, giving 8
				// - 1 - 2 = 5, the length of "Terms".
				int urlTextLength = urlSegments[i].indexOf("</a>")
						- urlSegments[i].indexOf("'>") - 2;
				int start = lastIndex;
				int end = start + urlTextLength;
				ArrayList<Integer> startEnd = new ArrayList<Integer>();
				startEnd.add(start);
				startEnd.add(end);
				linkPositions.add(startEnd);
				// The next start moves on by this link's text plus whatever follows </a> in the
				// same piece, which is the text before the next anchor. For "u'>Terms</a> tail"
				// (17 characters) it adds 5 + (17 - 8 - 4) = 5 + 5 = 10.
				lastIndex += urlTextLength
						+ (urlSegments[i].length()
								- urlSegments[i].indexOf("</a>") - 4);
			}
		}

		if (urlTitleSegments.length > 0) {
			// Splitting on "'>" leaves each anchor's title at the front of a piece, so the title
			// is taken up to "</a>".
			for (int i = 1; i < urlTitleSegments.length; i++) {
				urlTitles.add(urlTitleSegments[i].substring(0,
						urlTitleSegments[i].indexOf("</a>")));
			}
		}

		// Makes the anchors that Html.fromHtml turned into URL spans respond to taps.
		legalese.setMovementMethod(LinkMovementMethod.getInstance());

		View clearButton = findViewById(R.id.clear_button);
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sigView.clear();
			}
		});

		View saveButton = findViewById(R.id.save_button);
		// Save runs three checks in order: something was drawn; for a non-COD order with the
		// severity dialog enabled, all three severity images exist; and the location search has
		// finished. Only when all pass and the location is known does the click build the receipt
		// itself. Otherwise it records the pending save and the build starts from locationFound.
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AndroidFile file = new AndroidFileImpl();
				// A missing configDisplaySeverityDialog keeps the check off, so the severity
				// images are then not required.
				boolean displaySeverity = false;
				try {
					displaySeverity = TechAnywhereDroid.configs
							.getBoolean("configDisplaySeverityDialog");
				} catch (JSONException e1) {
				}
				if (sigView.signature().equals("")) {
					Toast.makeText(SigCap, R.string.PleaseEnterSignature,
							Toast.LENGTH_SHORT).show();
				} else if (displaySeverity
						&& !currentWOCOD
						&& (!file
								.fileExists(Environment
										.getExternalStorageDirectory().getPath()
										+ "/lorrilia/TechAnywhere/Temp/customFiles/yellow.jpg")
								|| !file
										.fileExists(Environment
												.getExternalStorageDirectory()
												.getPath()
												+ "/lorrilia/TechAnywhere/Temp/customFiles/red.jpg") || !file
								.fileExists(Environment
										.getExternalStorageDirectory()
										.getPath()
										+ "/lorrilia/TechAnywhere/Temp/customFiles/green.jpg"))) {
					new AlertDialog.Builder(signatureActivity)
							.setIconAttribute(
									android.R.attr.alertDialogIcon)
							.setTitle(R.string.Error)
							.setMessage(R.string.MissingSeverityImage)
							.setNeutralButton(R.string.OK, null).show();
				} else {
					// The search is still running. Setting saveButtonClicked makes locationFound
					// build the receipt when the result arrives, so this branch only has to show
					// and later close the progress dialog.
					if (!locationRequestFinished) {
						// The receipt is built from locationFound() once the location request ends
						saveButtonClicked = true;
						final ProgressDialog locProgress = ProgressDialog.show(
								SigCap, getString(R.string.PleaseWait),
								getString(R.string.DeterminingLocation));
						// Polls the finished flag every 500 ms. It only closes the progress dialog
						// and never builds anything itself.
						Thread progressThread = new Thread() {
							@Override
							public void run() {
								try {
									while (!locationRequestFinished)
										try {
											Thread.sleep(500);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
								} catch (Exception e) {
									e.printStackTrace();
								} finally {
									// The dialog belongs to the UI thread, so its cancel is posted
									// there instead of being called from this worker.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											locProgress.cancel();
										}
									});
								}
							}
						};
						progressThread.start();
					} else {
						// A null signee field makes startReceiptBuildProcess ask for the signee
						// name in its own dialog. True marks the flow as a separate activity, so
						// the ending goes through setResult and finish.
						buildReceipt(null,
								findViewById(R.id.signature_dialog_layout),
								signatureActivity, workOrderId, dateScheduled,
								timeScheduled, currentWOCOD, true, receiptParams);
					}
				}
			}
		});
		
		// Starts the location search at once, without a dialog, so the location is usually known
		// by the time the user finishes signing.
		startThreadForFindingLocation(false);
		
		if (XOi.isDeeplinkIntegrationOn() && XOi.getVisionJobIdForWorkOrderId(this, this.workOrderId) != null) {
			startThreadForBuildingShareLink(this, this.workOrderId, this.receiptParams);
		} else {
			// No link will be fetched, so buildReceipt must not wait for one.
			receiptParams.setLinkStatus(VISION_LINK_STATUS.NO_LINK);
		}
	}
	
	/**
	 * Resets locationRequestFinished and asks GpsService for a location on a worker thread, using
	 * config tuning with TechAnywhereDroid defaults as fallback. The result string goes into
	 * gMapsURL and is handed to locationFound on the UI thread. The finished flag is set in
	 * finally, so it also becomes true when the lookup throws; in that case locationFound is not
	 * called.
	 */
	private void startThreadForFindingLocation(final boolean progressBar) {
		locationRequestFinished = false;
		final ProgressDialog locProgress = progressBar ? ProgressDialog.show(
				this, getString(R.string.PleaseWait),
				getString(R.string.DeterminingLocation)) : null;
		Thread progressThread = new Thread() {
			@Override
			public void run() {
				try {
					long lastLocationTime = TechAnywhereDroid.DEFAULT_LOCATION_LAST_LOCATION_TIME;
					long waitTimeout = TechAnywhereDroid.DEFAULT_LOCATION_WAIT;
					boolean requireGPS = false, userAnyLocation = true, allowPassive = true;
					// The keys are read in this order and the first missing one stops the reads,
					// so that key and every key after it keep their defaults. For example, without
					// configRequireGPS both times are still read from configs, while the GPS,
					// any-location and passive flags stay false, true and true.
					try {
						lastLocationTime = TechAnywhereDroid.configs
								.getLong("configLastLocationTime");
						waitTimeout = TechAnywhereDroid.configs
								.getLong("configLocationWaitTimeout");
						requireGPS = TechAnywhereDroid.configs
								.getBoolean("configRequireGPS");
						userAnyLocation = TechAnywhereDroid.configs
								.getBoolean("configUseAnyLocationImmediately");
						allowPassive = TechAnywhereDroid.configs
								.getBoolean("configAllowPassiveLocation");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Elsewhere in this class the result is handled as "latitude,longitude", as ""
					// when nothing was found, or as "gpsnotenabled".
					gMapsURL = GpsService.getCurrentLocation(SignatureCapture.this,
							lastLocationTime, requireGPS, userAnyLocation,
							allowPassive, waitTimeout);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							locationFound();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Set even when the lookup failed, so the save button's wait loop always ends.
					locationRequestFinished = true;
					// The progress dialog exists only when progressBar was true. It is left alone
					// once the activity is finishing, so nothing is done to a closing window.
					if (locProgress != null && !SignatureCapture.this.isFinishing())
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								locProgress.cancel();
							}
						});
				}
			}
		};
		progressThread.start();
	}

	/**
	 * Static so other screens can start it with their own ReceiptParams. RETRIEVING is set on the
	 * caller's thread before the worker starts, so a buildReceipt call that follows right away
	 * already waits. The worker sends the build_vision_share_link request and stores result.link.
	 * Any exception, including a reply without that key, ends in CLIENT_ERROR, and the finally
	 * block turns a status still left at RETRIEVING into DONE, which ends the waiters' polling
	 * loop.
	 */
	public static void startThreadForBuildingShareLink(final Context context, final String workOrderId, final ReceiptParams receiptParams) {
		receiptParams.setLinkStatus(VISION_LINK_STATUS.RETRIEVING);

		Thread worker = new Thread() {
			@Override
			public void run() {
				String response;
				try {
					// The value from getDBXchangePath is passed as the serial number argument of
					// the request.
					String serialNumber = TechAnywhereDroid.getDBXchangePath(context);

					JSONObject requestJSON = new JSONObject();
					requestJSON.put("workOrderId", workOrderId);

					response = dbxchangeRequests.sendSpecialCallRequest(context, serialNumber, "build_vision_share_link", requestJSON);
					JSONObject responseJSON = new JSONObject(response);
					
					String link = responseJSON.getJSONObject("result").getString("link");
					
					receiptParams.setVisionLink(link);
					receiptParams.setLinkStatus(VISION_LINK_STATUS.SUCCESS);
				} catch (Exception e) {
					e.printStackTrace();
					receiptParams.setLinkStatus(VISION_LINK_STATUS.CLIENT_ERROR);
				} finally {
					if (receiptParams.getLinkStatus() == VISION_LINK_STATUS.RETRIEVING) {
						receiptParams.setLinkStatus(VISION_LINK_STATUS.DONE);
					}
				}
			}
		};

		worker.start();

	}	
	
	
	/**
	 * Runs on the UI thread after a search returns. With "" it warns and offers Retry, which
	 * starts a new search with a progress dialog, or OK, which builds without a location if a save
	 * is pending. With "gpsnotenabled" it clears the value and offers the settings screen. Any
	 * other value is a real location and triggers the build only when Save was already pressed;
	 * otherwise the value just waits in gMapsURL for the click.
	 */
	private void locationFound() {
		if (gMapsURL.equals("")) {
			// No dialog is shown once the activity is finishing, because its window is going away.
			if (isFinishing() == false) {
				new AlertDialog.Builder(SignatureCapture.this)
						.setIconAttribute(android.R.attr.alertDialogIcon)
						.setTitle(R.string.Warning)
						.setMessage(R.string.NoLocationForReceipt)
						.setPositiveButton(R.string.RETRY,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										startThreadForFindingLocation(true);
									}
								})
						.setNegativeButton(R.string.OK,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										if (saveButtonClicked)
											buildReceipt(
													null,
													findViewById(R.id.signature_dialog_layout),
													signatureActivity,
													workOrderId, dateScheduled,
													timeScheduled, currentWOCOD,
													true,
													receiptParams);
									}
								}).show();
			}
		} else if (gMapsURL.equals("gpsnotenabled")) {
			// Cleared so that build_receipt and the receipt see "no location" rather than the
			// marker text.
			gMapsURL = "";
			showGPSDisabledMessage();
		} else if (saveButtonClicked) {
			buildReceipt(null, findViewById(R.id.signature_dialog_layout),
					signatureActivity, workOrderId, dateScheduled,
					timeScheduled, currentWOCOD, true,
					receiptParams);
		}
	}

	/**
	 * Lists only the top level of the app's assets (path ""), so a name inside an asset subfolder
	 * is not found. The generate-all runs use it to check for a bundled style such as
	 * new_[<company id>]ReceiptStyle.txt.
	 */
	public static boolean checkIfInAssets(BaseActivity activity, String file) {
		AssetManager assets = activity.getAssets();
		List<String> assetsArray = null;
		try {
			assetsArray = Arrays.asList(assets.list(""));
		} catch (IOException e) {
		}

		return assetsArray.contains(file);
	}

	/**
	 * Returns the MD5 digest of the password as lower-case hex. The 16 digest bytes are read as
	 * one positive BigInteger and printed in base 16. Null input returns null, and null is also
	 * returned when MD5 is not available.
	 */
	private static String encrypt(String password) {
		String encrypted = null;
		if (password == null) {
			return encrypted;
		}
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(password.getBytes(), 0, password.length());
			encrypted = new BigInteger(1, md.digest()).toString(16);

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return encrypted;
	}

	/**
	 * True only when the wo_list row matching id, date and time has Status "end day travel" after
	 * trimming. No matching row gives false, and only the first matching row is checked.
	 */
	private static boolean isWorkOrderOnEndDayTravel(Context context, String workOrderId, String dateScheduled, String timeScheduled) {
		boolean onEndDayTravel = false;

		Cursor cursor = TechAnywhereDroid.getDatabase(context).rawQuery(
				"SELECT Status FROM wo_list WHERE [Work Order Id] = ? AND [Date Scheduled] = ? AND [Time Scheduled] = ?",
				new String[] { workOrderId, dateScheduled, timeScheduled });
		if (cursor.moveToFirst()) {
			String status = cursor.getString(0).trim();
			if (status.equals("end day travel"))
				onEndDayTravel = true;
		}
		cursor.close();
		return onEndDayTravel;
	}

	/**
	 * Looks up ReceiptEmailTo by work order id alone, using "" when there is no row or the value
	 * is NULL, and builds the subject through getEmailSubjectFromConfig. If the body or CC config
	 * is missing it logs and returns without opening anything, so the screen stays as it is.
	 * Otherwise the mail chooser opens with Collateral/<woPlusTime>/<woPlusTime>.pdf attached, and
	 * the flow continues in onActivityResult under EMAIL_REQUEST_CODE.
	 */
	private static void positiveEmailResponse(BaseActivity activity, String workOrderId, String dateScheduled, String timeScheduled) {

		String query = "SELECT ReceiptEmailTo FROM wo_list WHERE [Work Order Id] = ?";
		Cursor cursor = TechAnywhereDroid.getDatabase(activity).rawQuery(query,
				new String[] { workOrderId });
		String emailTo = "";
		String emailCc, subject = "", body = "";
		if (cursor.moveToFirst() && !cursor.isNull(0)) {
			emailTo = cursor.getString(0);
		}
		cursor.close();
		subject = TechAnywhereDroid.getEmailSubjectFromConfig(activity, workOrderId, dateScheduled, timeScheduled, "RECEIPT");

		try {
			body = TechAnywhereDroid.configs.getString("configReceiptEmailBody");
			emailCc = TechAnywhereDroid.configs.getString("configCopyReceiptEmailTo");
		} catch (JSONException e) {
			e.printStackTrace();
			Log.d("TA: Errors", "Configs not properly set up - no config for either email subject or email body");
			return;
		}
		cursor.close();
		email(emailTo, emailCc, subject, body, new String[]{Environment.getExternalStorageDirectory().getPath()
				+ "/lorrilia/TechAnywhere/Collateral/" +woPlusTime+ "/" + woPlusTime + ".pdf"}, activity);
	}

	/**
	 * Runs when no email is sent. With attempt true it first opens the receipt PDF for viewing. It
	 * then picks one of three endings from configs: complete after receipt (configAutoCompleteCOD
	 * for COD orders, configCompleteNonCODWOsAfterReceipt otherwise); choose a new status, which
	 * is skipped for an order on end day travel; or neither, which sets result 55 for COD or 1
	 * otherwise and finishes.
	 */
	private static void negativeEmailResponse(BaseActivity activity,
			boolean currentWOCOD, boolean seperateActivity, boolean attempt,
			String workOrderId, String dateScheduled, String timeScheduled) {

		if (attempt) {
			File toRead = new File(
					Environment.getExternalStorageDirectory().getPath()
							+ "/lorrilia/TechAnywhere/Collateral/" + woPlusTime + "/"
							+ woPlusTime + ".pdf");
			TechAnywhereDroid.viewPDF(activity, toRead, true);
		}

		boolean completeAfterReceipt = false;
		boolean changeStatusAfterReceipt = false;

		boolean travel = isWorkOrderOnEndDayTravel(activity, workOrderId, dateScheduled, timeScheduled);

		// Both flags start false. completeAfterReceipt is read first, so if its key is missing the
		// status choice also stays off and the order simply finishes.
		try {
			if (!currentWOCOD)
				completeAfterReceipt = TechAnywhereDroid.configs
						.getBoolean("configCompleteNonCODWOsAfterReceipt");
			else
				completeAfterReceipt = TechAnywhereDroid.configs
						.getBoolean("configAutoCompleteCOD");

			if (!travel) {
				changeStatusAfterReceipt = TechAnywhereDroid.configs
						.getBoolean("configSelectStatusAfterReceipt");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Result 2 asks the caller to complete the order. When the flow runs inside the host
		// screen, secondActivityResult does the completion here instead.
		if (completeAfterReceipt) {
			if (seperateActivity)
				activity.setResult(2);
			else
				secondActivityResult(activity);
		} else if (changeStatusAfterReceipt) {
			// Result 3 carries gMapsURL back, so the caller can record the status change with the
			// location found here.
			if (seperateActivity) {
				Intent data = new Intent();
				data.putExtra("gMapsURL", activity.gMapsURL);
				activity.setResult(3, data);
			} else
				thirdActivityResult(activity);
		} else {
			if (currentWOCOD)
				activity.setResult(55);
			else
				activity.setResult(1);

			activity.finish();
			return;
		}

		// Reached only after the complete or status-change branch. A separate activity finishes
		// here, while in dialog mode the host stays open for the dialogs just started.
		if (seperateActivity)
			activity.finish();
	}

	/**
	 * A Payment host ends with result 55. Any other class goes on to complete a non-COD order with
	 * status "completed", which later casts the static activity field to Summary.
	 */
	private static void secondActivityResult(BaseActivity activity) {
		if (activity.getClass() == Payment.class) {
			activity.setResult(55);
			activity.finish();
		} else {
			startLocationRequestForCompletingNonCOD("completed");
		}
	}

	/**
	 * Tags the host's save button "receiptGenerated" and opens the status chooser for Summary or
	 * Payment. The exact class comparison means any other class, including a subclass of either,
	 * does nothing.
	 */
	private static void thirdActivityResult(BaseActivity activity) {
		if (activity.getClass() == Summary.class) {
			((Summary) activity).getSignatureView()
					.findViewById(R.id.save_button).setTag("receiptGenerated");
			startLocationRequestForSummaryStatusChange();
		} else if (activity.getClass() == Payment.class) {
			((Payment) activity).getSignatureView()
					.findViewById(R.id.save_button).setTag("receiptGenerated");
			startLocationRequestForPaymentStatusChange();
		}
	}

	/**
	 * Works on the static activity field's gMapsURL. With a usable location the order is completed
	 * at once. With "" a warning offers Retry, which searches again through requestLocation and
	 * comes back here, or OK to complete without a location. With "gpsnotenabled" it offers the
	 * settings screen or No to complete without one. Both dialogs are non-cancelable, so one path
	 * is always chosen.
	 */
	private static void startLocationRequestForCompletingNonCOD(
			final String status) {
		if (activity.gMapsURL.equals("")
				|| activity.gMapsURL.equals("gpsnotenabled")) {
			if (activity.gMapsURL.equals("")) {
				new AlertDialog.Builder(activity)
						.setIconAttribute(android.R.attr.alertDialogIcon)
						.setTitle(R.string.Warning)
						.setMessage(R.string.NoLocationForCompletingWorkOrder)
						.setPositiveButton(R.string.RETRY,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										requestLocation(
												PATHS.COMPLETE_NON_COD_WORK_ORDER,
												status);
									}
								})
						.setNegativeButton(R.string.OK,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										finishCompletingNonCODWorkOrder(status);
									}
								}).setCancelable(false).show();
			} else {
				new AlertDialog.Builder(activity)
						.setIconAttribute(android.R.attr.alertDialogIcon)
						.setTitle(R.string.Warning)
						.setMessage(
								R.string.DisabledGpsCompletingWoMessage)
						.setPositiveButton(R.string.YES,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										Intent viewIntent = new Intent(
												"android.settings.LOCATION_SOURCE_SETTINGS");
										// Opens the settings with SETTINGS_INTENT_FOR_COMPLETION;
										// nothing here waits for the return.
										activity.startActivityForResult(
												viewIntent,
												SETTINGS_INTENT_FOR_COMPLETION);
									}
								})
						.setNegativeButton(R.string.NO,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										finishCompletingNonCODWorkOrder(status);
									}
								}).setCancelable(false).show();
			}
		} else {
			finishCompletingNonCODWorkOrder(status);
		}
	}

	/**
	 * Copies the coordinates from "lat,long" into the Summary host, or blanks them when there is
	 * no usable location. It then completes the order with the given status and ends with result
	 * 1. For example, "40.1,-75.2" gives latitude "40.1" and longitude "-75.2".
	 */
	private static void finishCompletingNonCODWorkOrder(String status)
	{
		String gmaps = activity.gMapsURL;
		if(gmaps != null && !gmaps.equals("") && !gmaps.equals("gpsnotenabled"))
		{
			String[] latLong = activity.gMapsURL.split(",");
			((Summary)activity).latitude = latLong[0];
			((Summary)activity).longitude = latLong[1];
		}
		else
		{
			((Summary)activity).latitude = "";
			((Summary)activity).longitude = "";
		}
		((Summary)activity).completeWO(status);
	    activity.setResult(1);
	    activity.finish();
	}

	/**
	 * Same three-way check on the host's gMapsURL as the completion path, but success opens the
	 * status chooser for a Summary host. Retry runs requestLocation with NON_COD_WORK_ORDER, which
	 * calls back here once the new search stores its result. The settings screen is opened with
	 * request code 2, the same value as SETTINGS_INTENT.
	 */
	private static void startLocationRequestForSummaryStatusChange() 
	{ 	
		if(!activity.gMapsURL.equals("") && !activity.gMapsURL.equals("gpsnotenabled"))
		{
			buildStatusChangeForSummary();
		}
		else if(activity.gMapsURL.equals(""))
		{
			android.app.AlertDialog.Builder ab1 = new android.app.AlertDialog.Builder(activity);
			ab1.setIconAttribute(android.R.attr.alertDialogIcon)
			.setTitle(R.string.Warning)
			.setMessage(R.string.WarningMessageForChangeWorkOrderStatusWithNoLocation)
            .setPositiveButton(R.string.RETRY, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					requestLocation(PATHS.NON_COD_WORK_ORDER, null);
				}
			})
			.setNegativeButton(R.string.OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					buildStatusChangeForSummary();
				}
			})
			.setCancelable(false)
			.show();
		}
		else
		{
			android.app.AlertDialog.Builder ab = new android.app.AlertDialog.Builder(activity);
			ab.setIconAttribute(android.R.attr.alertDialogIcon)
			.setTitle(R.string.Warning)
			.setMessage(R.string.DisabledGpsStatusChangeMessage)
            .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					Intent gpsOptionsIntent = new Intent(  
		                    android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);  
	                activity.startActivityForResult(gpsOptionsIntent, 2);  
				}
			})
			.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					buildStatusChangeForSummary();
				}
			})
			.setCancelable(false)
			.show();
		}
	}
	
	/**
	 * Mirror of the Summary variant for a Payment host. Retry uses PATHS.COD_WORK_ORDER, and
	 * success or OK opens buildStatusChangeForPayment.
	 */
	private static void startLocationRequestForPaymentStatusChange() 
	{ 		
		if(!activity.gMapsURL.equals("") && !activity.gMapsURL.equals("gpsnotenabled"))
		{
			buildStatusChangeForPayment();
		}
		else if(activity.gMapsURL.equals(""))
		{
			android.app.AlertDialog.Builder ab1 = new android.app.AlertDialog.Builder(activity);
			ab1.setIconAttribute(android.R.attr.alertDialogIcon)
			.setTitle(R.string.Warning)
			.setMessage(R.string.WarningMessageForChangeWorkOrderStatusWithNoLocation)
            .setPositiveButton(R.string.RETRY, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					requestLocation(PATHS.COD_WORK_ORDER, null);
				}
			})
			.setNegativeButton(R.string.OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					buildStatusChangeForPayment();
				}
			})
			.setCancelable(false)
			.show();
		}
		else
		{
			android.app.AlertDialog.Builder ab = new android.app.AlertDialog.Builder(activity);
			ab.setIconAttribute(android.R.attr.alertDialogIcon)
			.setTitle(R.string.Warning)
			.setMessage(R.string.DisabledGpsStatusChangeMessage)
            .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					Intent gpsOptionsIntent = new Intent(  
		                    android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);  
	                activity.startActivityForResult(gpsOptionsIntent, 2);  
				}
			})
			.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					buildStatusChangeForPayment();
				}
			})
			.setCancelable(false)
			.show();
		}
	}
	
    /**
     * Shows a progress dialog, searches on a worker thread with the config tuning, and stores the
     * string in the static activity's gMapsURL. It then re-enters the check chosen by path on the
     * UI thread, and that check looks at the new value again. If the search throws, gMapsURL
     * becomes "" and only the progress dialog is closed.
     */
    public static void requestLocation(final PATHS path, final String status)
	{
    	
		//show a progress bar
		final ProgressDialog dialog = ProgressDialog.show(activity, activity.getString(R.string.PleaseWait), activity.getString(R.string.DeterminingLocation));
		
		//only wait maximum the time specified for the location flag to be negotiated
		Thread t = new Thread(){
			public void run()
			{
				try
				{
					//pull from the configs the location wait flags
					long configRefreshTime = TechAnywhereDroid.DEFAULT_LOCATION_LAST_LOCATION_TIME;
					long timeout = TechAnywhereDroid.DEFAULT_LOCATION_WAIT;
					boolean requireGps = false;
					boolean anyInstant = true;
					boolean allowedPassiveLocation = true;
					try
					{
						// Reads stop at the first missing key; that key and the ones after it keep
						// the defaults set above.
						configRefreshTime = TechAnywhereDroid.configs.getLong("configLastLocationTime");
						timeout = TechAnywhereDroid.configs.getLong("configLocationWaitTimeout");
						requireGps = TechAnywhereDroid.configs.getBoolean("configRequireGPS");
						anyInstant = TechAnywhereDroid.configs.getBoolean("configUseAnyLocationImmediately");
						allowedPassiveLocation = TechAnywhereDroid.configs.getBoolean("configAllowPassiveLocation");
					}
					catch(JSONException e)
					{
						e.printStackTrace();
					}
					//go negotiate the correct value
					activity.gMapsURL = GpsService.getCurrentLocation(activity, configRefreshTime, requireGps, anyInstant, allowedPassiveLocation, timeout);
					
					activity.runOnUiThread(new Runnable(){
						@Override
						public void run()
						{
							if(path == PATHS.COD_WORK_ORDER)
							{
								startLocationRequestForPaymentStatusChange();
							}
							else if(path == PATHS.NON_COD_WORK_ORDER)
							{
								startLocationRequestForSummaryStatusChange();
							}
							else if(path == PATHS.COMPLETE_NON_COD_WORK_ORDER)
							{
								startLocationRequestForCompletingNonCOD(status);
							}
						}
					});
				}
				catch(Exception e)
				{
					e.printStackTrace();
					activity.gMapsURL = "";
				}
				finally
				{
					// Queued after the path callback, so on success the follow-up dialog is shown
					// first and the progress dialog closes right after it.
					activity.runOnUiThread(new Runnable(){
						@Override
						public void run()
						{
							//one way or another we have an answer. We should close the dialog now so the user can continue
							if(activity != null && dialog != null && !activity.isFinishing())
								dialog.cancel();
						}
					});
				}
			}
		};
		t.start();
	}

    /**
     * Saves the technician id and the whole configs JSON, both static in TechAnywhereDroid, so
     * onRestoreInstanceState can put them back when Android recreates this activity from the
     * bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
    	super.onSaveInstanceState(savedInstanceState);
    	savedInstanceState.putString("TechId", TechAnywhereDroid.TechnicianId);
    	savedInstanceState.putString("configs", TechAnywhereDroid.configs.toString());
    }

	
	/**
	 * Builds the "select next status" dialog for a Summary host. It first moves any location into
	 * the host's latitude and longitude, then reads the current status; an order already at "end
	 * day travel" ends with result 1 and no dialog. The spinner is filled after the dialog is
	 * shown, from the static_status_list JSON array in rmteaccssqry, with onsite and travel left
	 * out.
	 */
	private static void buildStatusChangeForSummary()
	{
		//get current status
		String oldStatus = "";
		
		//note: this is the first condition check this split was created to make sure you pass in gpsnotenabled correctly
		if(activity.gMapsURL.equals("gpsnotenabled"))
		{
			activity.gMapsURL = "";
		}
		else if(!activity.gMapsURL.trim().equals(""))
		{
			String[] latLong = activity.gMapsURL.split(",");
			((Summary)activity).latitude = latLong[0];
			((Summary)activity).longitude = latLong[1];
		}
		
		// Matches on id and date only, so when several time slots exist the first row's status
		// decides.
		Cursor statusCheckCurs = TechAnywhereDroid.getDatabase(activity).rawQuery("SELECT Status, WOTechRn FROM wo_list WHERE [Work Order Id] = ? AND [Date Scheduled] = ?", new String[]{((Summary)activity).currentWOId, ((Summary)activity).currentWODateScheduled});
		boolean okDuhNothingSaysItIsEqual = statusCheckCurs.moveToFirst();
		if(okDuhNothingSaysItIsEqual)
		{
			oldStatus = statusCheckCurs.getString(0);
		}
		statusCheckCurs.close();
		
		//nothing to choose after end day travel, just close
		if(oldStatus.equals("end day travel"))
		{
			activity.setResult(1);
			activity.finish();
			return;
		}
		
		//build a list of statuses the user is allowed to choose from
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
		View view = View.inflate(activity,R.layout.statusselect, null);
		alertBuilder.setView(view);
		alertBuilder.setTitle(R.string.SelectNextStatus);
		alertBuilder.setPositiveButton(R.string.OK,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) 
			{
				// hasClicked on the host makes a second tap on OK do nothing while the first one
				// is processed.
				if(!((Summary)activity).hasClicked)
				{
					((Summary)activity).hasClicked = true;

					//gather the selected status
					Spinner spinner = (Spinner)((Summary)activity).alertDialog.findViewById(R.id.statusSelectSpinner);
					String selectedStatus = (String) spinner.getSelectedItem();

					//check to see if this status is a complete status
					boolean treatStatusAsComplete = false;
					try 
					{		
						// configStatusTreatAsComplete is a comma list compared after trimming each
						// entry. With "done, closed", a selected "closed" counts as complete. A
						// missing key leaves only "completed" as a complete status.
						String[] completeStatusList = TechAnywhereDroid.configs.getString("configStatusTreatAsComplete").split(",");
						for(int i = 0; i < completeStatusList.length; i++)
						{
							if(selectedStatus.equals(completeStatusList[i].trim()))
							{
								treatStatusAsComplete = true;
							}
						}
					} 
					catch(JSONException e) 
					{
						e.printStackTrace();
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
					}

					//check to see if this is a reschedule status
					boolean treatStatusAsReschedule = TechAnywhereDroid.treatStatusAsReschedule(selectedStatus);

					//determine if this is a complete status
					int workOrderStatus = 2;
					if(selectedStatus.equals("completed") || treatStatusAsComplete)
						workOrderStatus = 1;

					//if it is reschedule status, prompt for a time
					if(treatStatusAsReschedule)
					{
						TechAnywhereDroid.buildRescheduleDialog(activity, ((Summary)activity).currentWOId, workOrderStatus, selectedStatus);
					}
					//else just save the status
					else
					{
						//is this a complete?
						if(workOrderStatus == 1)
							((Summary)activity).completeWO(selectedStatus);
						//else just change the status
						else
							((Summary)activity).changeStatus(selectedStatus);			

						activity.setResult(1);
						activity.finish();
					}
				}
			}
		});
		((Summary)activity).alertDialog = alertBuilder.create();
		((Summary)activity).alertDialog.setCancelable(false);
		((Summary)activity).alertDialog.show();		
		// The spinner lives in the dialog's custom view, which findViewById on the AlertDialog
		// only reaches after show(), so the adapter is attached here rather than before show.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Spinner spinner = (Spinner)((Summary)activity).alertDialog.findViewById(R.id.statusSelectSpinner);
		spinner.setAdapter(adapter);

		//grab the status list from the packages
		Cursor cursor = TechAnywhereDroid.getDatabase(activity).rawQuery("SELECT rmteaccssqry_dtst_qry FROM rmteaccssqry WHERE rmteaccssqry_dtst_nme = ?", new String[]{"static_status_list"});
		boolean isFirst = cursor.moveToFirst();
		JSONArray data = null;
		if(isFirst) 
		{
			try 
			{
				data = new JSONArray(cursor.getString(0));
			} 
			catch(JSONException e) 
			{
				e.printStackTrace();
				AlertDialog.Builder ab = new AlertDialog.Builder(activity);
				ab.setTitle(R.string.CannotCompleteWorkOrder)
				.setMessage(R.string.StatusesCannotBeBuiltErrorMessage)
				.setNeutralButton(R.string.OK, null)
				.show();		
			}
		}
		cursor.close();

		//parse the json array you just pulled from the database
		try 
		{
			// Entries are compared lower-cased and trimmed, so " OnSite " and "TRAVEL" are left
			// out, while "On Site" is kept. A null array, from a missing row or unparsable JSON,
			// leaves the spinner empty.
			for(int j=0; data != null && j<data.length(); j++) 
			{
				//if this is not on site or travel, we can show it to the user to select
				if(!data.getString(j).toLowerCase(Locale.getDefault()).trim().equals("onsite") && !data.getString(j).toLowerCase(Locale.getDefault()).trim().equals("travel"))
				{
					adapter.add(data.getString(j));
				}
			}
		} 
		catch(JSONException e) {
			AlertDialog.Builder ab = new AlertDialog.Builder(activity);
			ab.setTitle(R.string.CannotCompleteWorkOrder)
			.setMessage(R.string.StatusesCannotBeBuilt)
			.setNeutralButton(R.string.OK, null)
			.show();			
		}	
	}
	
	/**
	 * Payment twin of buildStatusChangeForSummary. It writes the coordinates into the Payment
	 * host, maps reschedule codes to 4 or 5, and ends a plain change or completion with result 55
	 * instead of 1.
	 */
	private static void buildStatusChangeForPayment()
	{
		//get current status

		String oldStatus = "";		
		//note: this is the first condition check this split was created to make sure you pass in gpsnotenabled correctly
		if(activity.gMapsURL.equals("gpsnotenabled"))
		{
			activity.gMapsURL = "";
		}
		else if(!activity.gMapsURL.trim().equals(""))
		{
			String[] latLong = activity.gMapsURL.split(",");
			((Payment)activity).latitude = latLong[0];
			((Payment)activity).longitude = latLong[1];
		}
		
		Cursor statusCheckCurs = TechAnywhereDroid.getDatabase(activity).rawQuery("SELECT Status, WOTechRn FROM wo_list WHERE [Work Order Id] = ? AND [Date Scheduled] = ?", new String[]{((Payment)activity).currentWOId, ((Payment)activity).currentWODateScheduled});
		boolean okDuhNothingSaysItIsEqual = statusCheckCurs.moveToFirst();
		if(okDuhNothingSaysItIsEqual)
		{
			oldStatus = statusCheckCurs.getString(0);
		}
		statusCheckCurs.close();
		
		//nothing to choose after end day travel, just close
		if(oldStatus.equals("end day travel"))
		{
			activity.setResult(1);
			activity.finish();
			return;
		}
		
		//build a list of statuses the user is allowed to choose from
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
		View view = View.inflate(activity,R.layout.statusselect, null);
		alertBuilder.setView(view);
		alertBuilder.setTitle(R.string.SelectNextStatus);
		alertBuilder.setPositiveButton(R.string.OK,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) 
			{
				if(!((Payment)activity).hasClicked)
				{
					((Payment)activity).hasClicked = true;

					//gather the selected status
					Spinner spinner = (Spinner)((Payment)activity).alertDialog.findViewById(R.id.statusSelectSpinner);
					String selectedStatus = (String) spinner.getSelectedItem();

					//check to see if this status is a complete status
					boolean treatStatusAsComplete = false;
					try 
					{		
						String[] completeStatusList = TechAnywhereDroid.configs.getString("configStatusTreatAsComplete").split(",");
						for(int i = 0; i < completeStatusList.length; i++)
						{
							if(selectedStatus.equals(completeStatusList[i].trim()))
							{
								treatStatusAsComplete = true;
							}
						}
					} 
					catch(JSONException e) 
					{
						e.printStackTrace();
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
					}

					//check to see if this is a reschedule status
					boolean treatStatusAsReschedule = TechAnywhereDroid.treatStatusAsReschedule(selectedStatus);

					//determine if this is a complete status
					int workOrderStatus = 2;
					if(selectedStatus.equals("completed") || treatStatusAsComplete)
						workOrderStatus = 1;

					//if it is reschedule status, prompt for a time
					if(treatStatusAsReschedule)
					{
						//the payment path passes its own reschedule codes
						if(workOrderStatus == 1)
							workOrderStatus = 4;
						else
							workOrderStatus = 5;
						
						// Following the mapping just above, a completing reschedule goes out as 4
						// and any other reschedule as 5, where the Summary path passes 1 or 2.
						TechAnywhereDroid.buildRescheduleDialog(activity, ((Payment)activity).currentWOId, workOrderStatus, selectedStatus);
					}
					//else just save the status
					else
					{
						//is this a complete?
						if(workOrderStatus == 1)
							((Payment)activity).completeWO(selectedStatus);
						//else just change the status
						else
							((Payment)activity).changeStatus(selectedStatus);			
						
						activity.setResult(55);
						activity.finish();
					}
				}
			}
		});
		((Payment)activity).alertDialog = alertBuilder.create();
		((Payment)activity).alertDialog.setCancelable(false);
		((Payment)activity).alertDialog.show();		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Spinner spinner = (Spinner)((Payment)activity).alertDialog.findViewById(R.id.statusSelectSpinner);
		spinner.setAdapter(adapter);

		//grab the status list from the packages
		Cursor cursor = TechAnywhereDroid.getDatabase(activity).rawQuery("SELECT rmteaccssqry_dtst_qry FROM rmteaccssqry WHERE rmteaccssqry_dtst_nme = ?", new String[]{"static_status_list"});
		boolean isFirst = cursor.moveToFirst();
		JSONArray data = null;
		if(isFirst) 
		{
			try 
			{
				data = new JSONArray(cursor.getString(0));
			} 
			catch(JSONException e) 
			{
				e.printStackTrace();
				AlertDialog.Builder ab = new AlertDialog.Builder(activity);
				ab.setTitle(R.string.CannotCompleteWorkOrder)
				.setMessage(R.string.StatusesCannotBeBuiltErrorMessage)
				.setNeutralButton(R.string.OK, null)
				.show();		
			}
		}
		cursor.close();

		//parse the json array you just pulled from the database
		try 
		{
			for(int j=0; data != null && j<data.length(); j++) 
			{
				//if this is not on site or travel, we can show it to the user to select
				if(!data.getString(j).toLowerCase(Locale.getDefault()).trim().equals("onsite") && !data.getString(j).toLowerCase(Locale.getDefault()).trim().equals("travel"))
				{
					adapter.add(data.getString(j));
				}
			}
		} 
		catch(JSONException e) {
			AlertDialog.Builder ab = new AlertDialog.Builder(activity);
			ab.setTitle(R.string.CannotCompleteWorkOrder)
			.setMessage(R.string.StatusesCannotBeBuilt)
			.setNeutralButton(R.string.OK, null)
			.show();			
		}	
	}
	
	/**
	 * Completes the order directly in the database. It stamps DateCompleted and TimeCompleted,
	 * sets Status to "completed", closes Open requirements, and resets Transmitted to "n" so the
	 * row is sent again. It then inserts a status-change row with the old status, coordinates and
	 * time-zone data. pdfSuccessfullyGenerated calls it for COD orders when configAutoCompleteCOD
	 * is true or missing.
	 */
	private static void completeWO(Context context, String currentWOId, String currentWODateScheduled, String currentWOTimeScheduled){
		Calendar rightNow = Calendar.getInstance();
		String currentDate = new SimpleDateFormat("yyyy-MM-dd",Locale.getDefault()).format(rightNow.getTime());
		String currentTime = new SimpleDateFormat("HH:mm:ss:SSS",Locale.getDefault()).format(rightNow.getTime());
		// ZONE_OFFSET is in milliseconds and the integer division by 1000 happens before
		// conversion to double, so the steps are seconds, then minutes, then hours. An offset of
		// 19800000 ms gives 19800, then 330, then 5.5, printed as "5.50"; -18000000 ms gives
		// "-5.00".
		double millis = (rightNow.get(Calendar.ZONE_OFFSET))/1000;
		double seconds = (millis/60);
		double hours = (seconds/60);
		String gmtOffSet = new BigDecimal(hours).setScale(2,BigDecimal.ROUND_HALF_UP).toString();
		// DST_OFFSET goes through the same steps, so one hour of daylight saving gives "1.00" and
		// none gives "0.00".
		double millis2 = (rightNow.get(Calendar.DST_OFFSET))/1000;
		double seconds2 = (millis2/60);
		double hours2 = (seconds2/60);
		String dstOffSet = new BigDecimal(hours2).setScale(2,BigDecimal.ROUND_HALF_UP).toString();
		String timeZone = rightNow.getTimeZone().getID();

		//read the current status and WOTechRn before the work order is updated
		String wotechrn = "";
		// The status read before the update becomes [Old Status] of the change row; without a
		// matching row it stays "".
		String junkStatus = "";
		Cursor getWoTechRnCurs = TechAnywhereDroid.getDatabase(context).rawQuery("SELECT Status, WOTechRn FROM wo_list WHERE [Work Order Id] = ? AND [Date Scheduled] = ? AND [Time Scheduled] = ?", new String[]{ currentWOId, currentWODateScheduled, currentWOTimeScheduled });
		boolean goodCall = getWoTechRnCurs.moveToFirst();
		if(goodCall)
		{
			junkStatus = getWoTechRnCurs.getString(0);
			wotechrn = getWoTechRnCurs.getString(1);
		}
		getWoTechRnCurs.close();

		//update the work order date time completed
		String[] WODateTimeCompleted = new String[]{ currentDate, currentTime, currentWOId, currentWODateScheduled};
		// The completion time goes to every time slot of that id and date, while the status update
		// below is limited to the exact time slot.
		TechAnywhereDroid.getDatabase(context).execSQL("UPDATE wo_list SET DateCompleted = ?, TimeCompleted = ? WHERE [Work Order Id] = ? AND [Date Scheduled] = ?", WODateTimeCompleted);

		//change the work order status
		String[] WOStatus = new String[]{ "completed" , currentWOId, currentWODateScheduled, currentWOTimeScheduled};
		TechAnywhereDroid.getDatabase(context).execSQL("UPDATE wo_list SET Status = ? WHERE [Work Order Id] = ? AND [Date Scheduled] = ? AND [Time Scheduled] = ?", WOStatus);

		// Close any of the current work order's requirements
		String[] setWORequirementsClosed = new String[]{"Completed", currentWOId};
		// Closes Open requirements of every WOTechRn found under this work order id, whatever the
		// date.
		TechAnywhereDroid.getDatabase(context).execSQL("UPDATE wo_requirement_list SET WorkOrderStatus = ? WHERE WOTechRn IN (SELECT DISTINCT WOTechRn FROM wo_list WHERE [Work Order Id] = ?) AND WorkOrderStatus = 'Open'", setWORequirementsClosed);
		
		// reset the transmitted flag.
		String[] sentState = new String[]{ currentWOId, currentWODateScheduled};
		TechAnywhereDroid.getDatabase(context).execSQL("UPDATE wo_list SET Transmitted = 'n' WHERE [Work Order Id] = ? AND [Date Scheduled] = ?", sentState);

		//pull out the lat long from the stored gMapsURL
		String latitude = "";
		String longitude = "";
		// Only a string containing a comma is split. "" and "gpsnotenabled" leave both coordinates
		// empty in the change row.
		if(activity.gMapsURL != null && activity.gMapsURL != "" && activity.gMapsURL.contains(","))
		{
			latitude = activity.gMapsURL.split(",")[0];
			longitude = activity.gMapsURL.split(",")[1];
		}
		//insert a record into the status change table
		String[] insertValues = new String[]{ currentWOId, TechAnywhereDroid.TechnicianId, currentWODateScheduled, junkStatus, "completed", "n", currentDate + " " + currentTime, wotechrn, latitude, longitude, "n", gmtOffSet, dstOffSet, timeZone, "", "n/a", "y"} ;
		// RN is computed inside the INSERT as one more than the largest numeric RN in the table,
		// or 1 when the table is empty; with RNs 1 to 41 present, the new row gets 42. The 17
		// bound values fill the other columns in the listed order, so the time-zone offset goes
		// into TimeZone and the DST offset into DST.
		TechAnywhereDroid.getDatabase(context).execSQL("INSERT INTO wo_status_change_list ([Work Order Id], [Technician Id], [Date Scheduled], [Old Status], Status, Transmitted, DateTimeChanged, WOTechRn, RN, Latitude, Longitude, TechOverriden, TimeZone, DST, TimeZoneName, Description, AutoLabor, AutoLaborSent) SELECT ?,?,?,?,?,?,?,?,CASE WHEN MAX(RN) IS NULL THEN 1 ELSE MAX(CAST(RN AS INTEGER))+1 END,?,?,?,?,?,?,?,?,? FROM wo_status_change_list", insertValues);

	}

	/**
	 * Puts back the static technician id and configs saved by onSaveInstanceState before any code
	 * reads them again.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
        TechAnywhereDroid.TechnicianId = savedInstanceState.getString("TechId");
        TechAnywhereDroid.restoreConfigsFromString(savedInstanceState.getString("configs"));			
	}	
	
	/**
	 * Handles three request codes. EMAIL_REQUEST_CODE continues after the mail app through
	 * handleEmailResponseCode, whatever resultCode is. Code 1 with result 1 takes the location
	 * from the "location" extra and, when it is empty or disabled, offers the settings.
	 * SETTINGS_INTENT starts a new search with a progress dialog. Other codes are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data)
	{		
		if (requestCode == EMAIL_REQUEST_CODE)
		{
			handleEmailResponseCode(SignatureCapture.this, workOrderId, dateScheduled, timeScheduled);
		}
		else if (requestCode == 1)
		{
			if (resultCode == 1)
			{
				gMapsURL = data.getExtras().getString("location");
				if (gMapsURL.equals(""))
				{
					new AlertDialog.Builder(SigCapture)
						.setIconAttribute(android.R.attr.alertDialogIcon)
						.setTitle(R.string.Warning)
						.setMessage(R.string.NoLocationForReceiptWithOpenSettings)
						.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which) 
								{  
									Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
									startActivityForResult(settingsIntent, SETTINGS_INTENT);
								}
							})
						.setNegativeButton(R.string.NO, null)
						.show();
				}
				
				else if (gMapsURL.equals("gpsnotenabled"))
				{
					gMapsURL = "";
					showGPSDisabledMessage();
				}			
			}
		}
		
		else if (requestCode == SETTINGS_INTENT)
		{
			startThreadForFindingLocation(true);
		}
	}
		

	/**
	 * Scales the signature to 700x500 and writes it as JPEG at quality 75 to app-private
	 * temp.jpeg. It then copies it to Collateral/<woPlusTime>/<woPlusTime>[Signature].jpeg on
	 * external storage and creates a .nomedia file there. It sets the static woPlusTime and
	 * jpegPath used by every later step. Errors are only logged; the caller detects failure by
	 * jpegPath being null or the file missing.
	 */
	private static void produceJPEGImage(Bitmap bitmap, String WONo, BaseActivity activity, SQLiteDatabase db)
	{
		try {
			
			// With no tech_info_list row the prefix stays "", giving a stem such as "1234__"
			// followed by the timestamp.
			Cursor cursor = db.rawQuery("SELECT tech_prefix FROM tech_info_list WHERE tech_id = ?", new String[]{TechAnywhereDroid.TechnicianId});
			String techPrefix = "";
			if (cursor.moveToFirst())
				techPrefix = cursor.getString(0);					
			cursor.close();

			
			// Both dimensions are forced, so the aspect ratio is not kept; true turns on filtering
			// while scaling.
			bitmap = Bitmap.createScaledBitmap(bitmap, 700, 500, true);
			
			// The bitmap is written inside app storage first and only then copied to the external
			// Collateral folder.
			FileOutputStream fos = activity.openFileOutput("temp.jpeg", Context.MODE_PRIVATE);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fos);
			fos.flush();
			fos.close();
			
			AndroidFile myAndroidFile = new AndroidFileImpl();		    		    
	
			Calendar c = Calendar.getInstance(); 
			SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
			// woPlusTime is set only after the temp file is written, so an earlier failure leaves
			// the stem and jpegPath from before; build_receipt's reset of jpegPath exposes that
			// case.
			woPlusTime = WONo + "_" + techPrefix + "_" + df.format(c.getTime());			
			jpegPath = Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Collateral/" + woPlusTime + "/" + woPlusTime + "[Signature].jpeg";
			
			myAndroidFile.createDirectory(Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Collateral/" + woPlusTime);
			myAndroidFile.copyFile(activity.getFilesDir().getPath() + "/temp.jpeg", jpegPath, false);
			// A .nomedia file makes Android's media scanner skip the folder, so signatures and
			// receipts stay out of gallery apps.
			File f = new File(Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Collateral/" + woPlusTime + "/.nomedia");
			try {
				f.createNewFile();				
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
			Log.e("TA Errors", "Could not produce JPEG because: " + e.toString());
		}
	}
	
	/**
	 * Both overloads open a chooser over the intent built by the third overload, using
	 * EMAIL_REQUEST_CODE, so the caller's onActivityResult sees the return.
	 */
	public static void email(String emailAddresses, String CCAddresses, String subject, String message, String[] attachmentNames, BaseActivity activity) 
	{		
		activity.startActivityForResult(Intent.createChooser(email(activity, emailAddresses, CCAddresses, subject, message, attachmentNames), "Send mail..."), EMAIL_REQUEST_CODE);
	}	

	public static void email(String emailAddresses, String CCAddresses, String subject, String message, String[] attachmentNames, Activity activity) 
	{		
		activity.startActivityForResult(Intent.createChooser(email(activity, emailAddresses, CCAddresses, subject, message, attachmentNames), "Send mail..."), EMAIL_REQUEST_CODE);
	}	
	
	/**
	 * Builds an ACTION_SEND_MULTIPLE intent. Address strings are split on "," or ";", so
	 * "one;two,three" gives three entries, and "" gives one empty entry. Attachments become file
	 * URIs up to KitKat and FileProvider content URIs (authority <package>.provider) on later
	 * versions, which need content URIs to share a file with another app.
	 */
	public static Intent email (Activity activity, String emailAddresses, String CCAddresses, String subject, String message, String[] attachmentNames)
	{
		final Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		emailIntent.setType("application/octet-stream");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, emailAddresses.split(",|;"));
		emailIntent.putExtra(Intent.EXTRA_CC, CCAddresses.split(",|;"));
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, message);
		ArrayList<Uri> uris = new ArrayList<Uri>();
		//convert from paths to Android friendly Parcelable Uri's
		for (int f = 0; f < attachmentNames.length; f++)
		{
			File fileIn = new File(attachmentNames[f]);
			uris.add(android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT ? Uri.fromFile(fileIn) : FileProvider.getUriForFile(activity, 
				      activity.getPackageName() + ".provider", fileIn));
		}			
		emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

		return emailIntent;
	}
	
	/**
	 * Like email(), but with a plain-text body made of the lines joined by newlines. It is started
	 * with request code 0 instead of EMAIL_REQUEST_CODE, so the return never reaches the receipt
	 * flow's email branch.
	 */
	public static void emailLorriLia(String emailAddresses, String CCAddresses, String subject, ArrayList<String> message, String[] attachmentNames, Activity activity) 
	{
		final Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, emailAddresses.split(",|;"));
		emailIntent.putExtra(Intent.EXTRA_CC, CCAddresses.split(",|;"));
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, TextUtils.join("\n", message));
		ArrayList<Uri> uris = new ArrayList<Uri>();
		//convert from paths to Android friendly Parcelable Uri's
		for (int f = 0; f < attachmentNames.length; f++)
		{
			File fileIn = new File(attachmentNames[f]);
			uris.add(android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT ? Uri.fromFile(fileIn) : FileProvider.getUriForFile(activity, 
				      activity.getPackageName() + ".provider", fileIn));
		}			
		emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		activity.startActivityForResult(Intent.createChooser(emailIntent, "Send mail..."), 0);
	}	
	
	/**
	 * Offers the location settings, whose return reaches onActivityResult as SETTINGS_INTENT and
	 * starts a new search, or No, which builds the receipt without a location if Save was already
	 * pressed. The dialog cannot be cancelled, so one of the two paths is always taken.
	 */
	private void showGPSDisabledMessage()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIconAttribute(android.R.attr.alertDialogIcon);
		builder.setTitle(R.string.Warning);
		builder.setMessage(R.string.GpsDisabledForProducingReceipt);
		builder.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface arg0, int arg1) 
				{
					 Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					 startActivityForResult(settingsIntent, SETTINGS_INTENT);
				}
			});
		builder.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface arg0, int arg1) 
				{
					if (saveButtonClicked)
						buildReceipt(null, findViewById(R.id.signature_dialog_layout), signatureActivity, workOrderId, dateScheduled, timeScheduled, currentWOCOD, true, receiptParams);
				}
			});
		builder.setCancelable(false);
		builder.create().show();			
	}	
	
	/**
	 * Fills the PDF dictionary with SQL templates for one company during the generate-all test
	 * runs. Defaults from the app configs are chosen by invoice or receipt and by full or short.
	 * Then the company's column widths apply, then invoice<Section> or receipt<Section> overrides
	 * from receiptSQLs, then <calltype>invoice<Section> or <calltype>receipt<Section> overrides,
	 * each layer replacing keys set by the earlier ones. Full or short and the metrics choice come
	 * from the company's own settings, not the app configs.
	 */
	private static JSONObject setupCompanysSQL(Context appContext, JSONObject JSON, boolean isInvoice, boolean fullInvoiceReceipt, JSONObject companySettings, JSONObject receiptSQLs, String workOrderId, String dateScheduled) throws JSONException
	{
		//SQL stuff (defaults are used for any missing SQL and are defined in the config table)
		if (isInvoice)
		{
			if (fullInvoiceReceipt)
			{
				JSON.put("laborSQL",TechAnywhereDroid.configs.get("defaultInvoiceLaborSQL"));
				JSON.put("labortotalSQL",TechAnywhereDroid.configs.get("defaultInvoiceLaborTotalSQL"));
				JSON.put("materialSQL",TechAnywhereDroid.configs.get("defaultInvoiceMaterialSQL"));					
				JSON.put("miscSQL",TechAnywhereDroid.configs.get("defaultInvoiceMiscSQL"));
				JSON.put("flatRateSQL",TechAnywhereDroid.configs.get("defaultInvoiceFlatRateSQL"));
				// Both spellings get the same statement; the section loops further down write only
				// the lower-case key flatrateSQL.
				JSON.put("flatrateSQL",TechAnywhereDroid.configs.get("defaultInvoiceFlatRateSQL"));
				JSON.put("paylistSQL",TechAnywhereDroid.configs.get("defaultPayListSQL"));
				JSON.put("paymentSQL",TechAnywhereDroid.configs.get("defaultPaymentSQL"));				
				JSON.put("discountTotalSQL",TechAnywhereDroid.configs.get("defaultDiscountTotalSQL"));
				JSON.put("discountsSQL",TechAnywhereDroid.configs.get("defaultDiscountsSQL"));
			}
			else
			{
				JSON.put("laborSQL",TechAnywhereDroid.configs.get("defaultShortInvoiceLaborSQL"));
				JSON.put("labortotalSQL",TechAnywhereDroid.configs.get("defaultShortInvoiceLaborTotalSQL"));
				JSON.put("materialSQL",TechAnywhereDroid.configs.get("defaultShortInvoiceMaterialSQL"));					
				JSON.put("miscSQL",TechAnywhereDroid.configs.get("defaultShortInvoiceMiscSQL"));
				JSON.put("flatRateSQL",TechAnywhereDroid.configs.get("defaultShortInvoiceFlatRateSQL"));
				JSON.put("flatrateSQL",TechAnywhereDroid.configs.get("defaultShortInvoiceFlatRateSQL"));
				JSON.put("paylistSQL",TechAnywhereDroid.configs.get("defaultShortPayListSQL"));
				JSON.put("paymentSQL",TechAnywhereDroid.configs.get("defaultShortPaymentSQL"));				
				JSON.put("discountTotalSQL",TechAnywhereDroid.configs.get("defaultShortDiscountTotalSQL"));
				JSON.put("discountsSQL",TechAnywhereDroid.configs.get("defaultShortDiscountsSQL"));							
			}
				
		}
		else
		{		
			if (fullInvoiceReceipt)
			{
				JSON.put("laborSQL",TechAnywhereDroid.configs.get("defaultReceiptLaborSQL"));
				JSON.put("labortotalSQL",TechAnywhereDroid.configs.get("defaultReceiptLaborTotalSQL"));
				JSON.put("materialSQL",TechAnywhereDroid.configs.get("defaultReceiptMaterialSQL"));					
				JSON.put("miscSQL",TechAnywhereDroid.configs.get("defaultReceiptMiscSQL"));					
				JSON.put("flatrateSQL",TechAnywhereDroid.configs.get("defaultReceiptFlatRateSQL"));
			}
			else
			{
				JSON.put("laborSQL",TechAnywhereDroid.configs.get("defaultShortReceiptLaborSQL"));
				JSON.put("labortotalSQL",TechAnywhereDroid.configs.get("defaultShortReceiptLaborTotalSQL"));
				JSON.put("materialSQL",TechAnywhereDroid.configs.get("defaultShortReceiptMaterialSQL"));					
				JSON.put("miscSQL",TechAnywhereDroid.configs.get("defaultShortReceiptMiscSQL"));					
				JSON.put("flatrateSQL",TechAnywhereDroid.configs.get("defaultShortReceiptFlatRateSQL"));						
			}
		}
		
		// A company without configDisplayMetricsOnReceipts gets the blank metrics statements; both
		// branches keep the equipment table together.
		if (companySettings.has("configDisplayMetricsOnReceipts") && companySettings.getBoolean("configDisplayMetricsOnReceipts"))
		{
			JSON.put("metricsSQL",TechAnywhereDroid.configs.get("defaultMetricsSQL"));
			JSON.put("metricsHeadingSQL",TechAnywhereDroid.configs.get("defaultMetricsHeadingSQL"));
			JSON.put("equipmentTableKeepTogetherVariable",true);
		}
		else
		{
			JSON.put("metricsSQL",TechAnywhereDroid.configs.get("defaultBlankMetricsSQL"));
			JSON.put("metricsHeadingSQL",TechAnywhereDroid.configs.get("defaultBlankMetricsSQL"));
			JSON.put("equipmentTableKeepTogetherVariable",true);
		}
		
		JSON.put("workrequestedSQL",TechAnywhereDroid.configs.get("defaultWorkRequestedSQL"));
		JSON.put("LaborTotalColumnWidths",TechAnywhereDroid.configs.get("defaultLaborTotalColumnWidths"));
		
		if (isInvoice)
		{
			JSON.put("generalwoinfoSQL",TechAnywhereDroid.configs.get("defaultGeneralInvoiceWOInfoSQL"));
			JSON.put("leftheadingtableSQL",TechAnywhereDroid.configs.get("defaultInvoiceLeftHeadingSQL"));
			JSON.put("rightheadingtableSQL",TechAnywhereDroid.configs.get("defaultInvoiceRightHeadingSQL"));
		}
		else
		{
			JSON.put("generalwoinfoSQL",TechAnywhereDroid.configs.get("defaultGeneralReceiptWOInfoSQL"));
			JSON.put("leftheadingtableSQL",TechAnywhereDroid.configs.get("defaultReceiptLeftHeadingSQL"));
			JSON.put("rightheadingtableSQL",TechAnywhereDroid.configs.get("defaultReceiptRightHeadingSQL"));
		}
		
		//column widths from the company's settings override the defaults
		if (isInvoice)
		{
			// The company's own widths replace the default just set, when the company defines
			// them.
			if (receiptSQLs.has("InvoiceLaborTotalColumnWidths"))
				JSON.put("LaborTotalColumnWidths", receiptSQLs.get("InvoiceLaborTotalColumnWidths"));					
		}
		else
		{
			if (receiptSQLs.has("LaborTotalColumnWidths"))
				JSON.put("LaborTotalColumnWidths", receiptSQLs.get("LaborTotalColumnWidths"));	
		}			
		
		JSON.put("ReceiptAdditionalChargesColumnWidths",TechAnywhereDroid.configs.get("defaultReceiptAdditionalChargesColumnWidths"));
		JSON.put("InvoiceAdditionalChargesColumnWidths",TechAnywhereDroid.configs.get("defaultInvoiceAdditionalChargesColumnWidths"));
		JSON.put("MetricColumnWidths",TechAnywhereDroid.configs.get("defaultMetricColumnWidths"));
		
		if (isInvoice)
		{							
			if (receiptSQLs.has("InvoiceAdditionalChargesColumnWidths"))
				JSON.put("InvoiceAdditionalChargesColumnWidths", receiptSQLs.getString("InvoiceAdditionalChargesColumnWidths"));				
		}
		else
		{
			if (receiptSQLs.has("ReceiptAdditionalChargesColumnWidths"))
				JSON.put("ReceiptAdditionalChargesColumnWidths", receiptSQLs.getString("ReceiptAdditionalChargesColumnWidths"));
		}
		
		if (receiptSQLs.has("MetricColumnWidths"))
			JSON.put("MetricColumnWidths", receiptSQLs.getString("MetricColumnWidths"));			
					
		//populate the sql statements even if defaults
		if (fullInvoiceReceipt)
		{							
			JSON.put("equipSQL",TechAnywhereDroid.configs.get("defaultEquipSQL"));
			JSON.put("appendixequipSQL",TechAnywhereDroid.configs.get("defaultAppendixEquipSQL"));
			if (companySettings.has("configDisplayMetricsOnReceipts") && companySettings.getBoolean("configDisplayMetricsOnReceipts"))
				JSON.put("appendixequipcountSQL",TechAnywhereDroid.configs.get("defaultAppendixEquipCountSQL"));
			else
				JSON.put("appendixequipcountSQL",TechAnywhereDroid.configs.get("defaultBlankAppendixEquipCountSQL"));
			JSON.put("recommendationCountSQL",TechAnywhereDroid.configs.get("defaultRecommendCountSQL"));
			JSON.put("recommendationSQL",TechAnywhereDroid.configs.get("defaultRecommendSQL"));
		}
		else
		{
			JSON.put("equipSQL",TechAnywhereDroid.configs.get("defaultShortEquipSQL"));
			JSON.put("appendixequipSQL",TechAnywhereDroid.configs.get("defaultAppendixShortEquipSQL"));
			if (companySettings.has("configDisplayMetricsOnReceipts") && companySettings.getBoolean("configDisplayMetricsOnReceipts"))
				JSON.put("appendixequipcountSQL",TechAnywhereDroid.configs.get("defaultAppendixShortEquipCountSQL"));
			else
				JSON.put("appendixequipcountSQL",TechAnywhereDroid.configs.get("defaultBlankAppendixEquipCountSQL"));
			JSON.put("recommendationCountSQL",TechAnywhereDroid.configs.get("defaultShortRecommendCountSQL"));
			JSON.put("recommendationSQL",TechAnywhereDroid.configs.get("defaultShortRecommendSQL"));
		}		
		
		if (isInvoice)
		{						
			String [] sqls = {"GeneralWOInfo", "LeftHeadingTable", "RightHeadingTable", 
							"AppendixEquipCount", "AppendixEquip", "Equip", "Labor", "LaborTotal", "Material", "Misc", "FlatRate", 
							"Recommendation", "Metrics", "MetricsHeading", "Discounts", "WorkRequested" };
			
			for(int i = 0; i < sqls.length; i++)
			{
				String config = "invoice" + sqls[i];
				if (receiptSQLs.has(config))
				{
					// Keys are the lower-cased section name plus "SQL", so "LaborTotal" becomes
					// labortotalSQL. In the stored text, "~" becomes "|", the delimiter the
					// templates use around variables such as |workOrderId|, and "\r" becomes "\n".
					JSON.put(sqls[i].toLowerCase(Locale.getDefault()) + "SQL", receiptSQLs.getString(config).replaceAll("~", "|").replaceAll("\r", "\n"));
				}
			}

		}
		else
		{
			String [] sqls = {"GeneralWOInfo", "LeftHeadingTable", "RightHeadingTable", "AppendixEquipCount", "AppendixEquip", "Equip", "Labor", "LaborTotal", "Material", "Misc", "FlatRate", 
							"Recommendation", "Metrics", "MetricsHeading", "WorkRequested" };
			
			for(int i = 0; i < sqls.length; i++)
			{
				String config = "receipt" + sqls[i];
				if (receiptSQLs.has(config))
				{
					JSON.put(sqls[i].toLowerCase(Locale.getDefault()) + "SQL", receiptSQLs.getString(config).replaceAll("~", "|").replaceAll("\r", "\n"));
				}
			}			
		}
		
		JSON.put("xoiSQL","SELECT * FROM wo_list WHERE 1=2");			//not used in TA, but the key must exist
		JSON.put("xoiCountSQL","SELECT * FROM wo_list WHERE 1=2");		//not used in TA, but the key must exist
		
		//add the company specific list of sql statements depending on call type
		//get the call type for woNo...dateSched
		String [] args = {workOrderId, dateScheduled};
		// The call type, lower-cased, prefixes the most specific overrides. A call type "PM" looks
		// up keys such as "pminvoiceLabor" or "pmreceiptLabor". With no matching wo_list row, no
		// call-type override applies.
		Cursor cursor = TechAnywhereDroid.getDatabase(appContext).rawQuery("SELECT CallType FROM wo_list WHERE [Work Order Id] = ? AND [Date Scheduled] = ?", args);
		if (cursor.moveToFirst())
		{
			String lowercaseCallType = cursor.getString(0).toLowerCase(Locale.getDefault());
			if (isInvoice)
			{
				String [] invoiceSQLs = {"GeneralWOInfo", "LeftHeadingTable", "RightHeadingTable", 
						"AppendixEquipCount", "AppendixEquip", "Equip", "Labor", "LaborTotal", "Material", "Misc", "FlatRate", 
						"Recommendation", "Metrics", "MetricsHeading", "Discounts", "WorkRequested" };

				for(int i = 0; i < invoiceSQLs.length; i++)
				{
					String config = lowercaseCallType + "invoice" + invoiceSQLs[i];
					if (receiptSQLs.has(config))
					{
						JSON.put(invoiceSQLs[i].toLowerCase(Locale.getDefault()) + "SQL", receiptSQLs.getString(config).replaceAll("~", "|").replaceAll("\r", "\n"));
					}
				}
			}
			else
			{
				String [] receiptSQLKeys = {"GeneralWOInfo", "LeftHeadingTable", "RightHeadingTable", "AppendixEquipCount", "AppendixEquip", "Equip", "Labor", "LaborTotal", 
						"Material", "Misc", "FlatRate", 
						"Recommendation", "Metrics", "MetricsHeading", "WorkRequested" };

				for(int i = 0; i < receiptSQLKeys.length; i++)
				{
					String config = lowercaseCallType + "receipt" + receiptSQLKeys[i];
					if (receiptSQLs.has(config))
					{
						JSON.put(receiptSQLKeys[i].toLowerCase(Locale.getDefault()) + "SQL", receiptSQLs.getString(config).replaceAll("~", "|").replaceAll("\r", "\n"));
					}
				}
			}
			
		}
		cursor.close();
		return JSON;
	}

	// SQL statements for receipt building
	private static JSONObject setupSQL(Context context,
			JSONObject receiptSQLTemplate, boolean invoice, String currentWO,
			String currentDateScheduled) throws JSONException {

		// Same layering as setupCompanysSQL, but for the real receipt. Full or short and the
		// metrics choice come from the app configs, and every override is looked up by name
		// (rmteaccssqry_dtst_nme) in the local rmteaccssqry table, one query per key. A missing
		// configFullReceipt or configDisplayMetricsOnReceipts throws JSONException, which
		// build_receipt's catch turns into an error message.
		if (invoice) {
			if (TechAnywhereDroid.configs.getBoolean("configFullReceipt")) {
				receiptSQLTemplate.put("laborSQL",
						TechAnywhereDroid.configs.get("defaultInvoiceLaborSQL"));
				receiptSQLTemplate
						.put("labortotalSQL",
								TechAnywhereDroid.configs
										.get("defaultInvoiceLaborTotalSQL"));
				receiptSQLTemplate.put("materialSQL",
						TechAnywhereDroid.configs
								.get("defaultInvoiceMaterialSQL"));
				receiptSQLTemplate.put("miscSQL",
						TechAnywhereDroid.configs.get("defaultInvoiceMiscSQL"));
				receiptSQLTemplate.put("flatRateSQL",
						TechAnywhereDroid.configs
								.get("defaultInvoiceFlatRateSQL"));
				receiptSQLTemplate.put("flatrateSQL",
						TechAnywhereDroid.configs
								.get("defaultInvoiceFlatRateSQL"));
				receiptSQLTemplate.put("paylistSQL",
						TechAnywhereDroid.configs.get("defaultPayListSQL"));
				receiptSQLTemplate.put("paymentSQL",
						TechAnywhereDroid.configs.get("defaultPaymentSQL"));
				receiptSQLTemplate.put("discountTotalSQL",
						TechAnywhereDroid.configs
								.get("defaultDiscountTotalSQL"));
				receiptSQLTemplate.put("discountsSQL",
						TechAnywhereDroid.configs.get("defaultDiscountsSQL"));
			} else {
				receiptSQLTemplate.put("laborSQL",
						TechAnywhereDroid.configs
								.get("defaultShortInvoiceLaborSQL"));
				receiptSQLTemplate.put("labortotalSQL",
						TechAnywhereDroid.configs
								.get("defaultShortInvoiceLaborTotalSQL"));
				receiptSQLTemplate.put("materialSQL",
						TechAnywhereDroid.configs
								.get("defaultShortInvoiceMaterialSQL"));
				receiptSQLTemplate
						.put("miscSQL",
								TechAnywhereDroid.configs
										.get("defaultShortInvoiceMiscSQL"));
				receiptSQLTemplate.put("flatRateSQL",
						TechAnywhereDroid.configs
								.get("defaultShortInvoiceFlatRateSQL"));
				receiptSQLTemplate.put("flatrateSQL",
						TechAnywhereDroid.configs
								.get("defaultShortInvoiceFlatRateSQL"));
				receiptSQLTemplate.put("paylistSQL",
						TechAnywhereDroid.configs.get("defaultShortPayListSQL"));
				receiptSQLTemplate.put("paymentSQL",
						TechAnywhereDroid.configs.get("defaultShortPaymentSQL"));
				receiptSQLTemplate.put("discountTotalSQL",
						TechAnywhereDroid.configs
								.get("defaultShortDiscountTotalSQL"));
				receiptSQLTemplate.put("discountsSQL",
						TechAnywhereDroid.configs
								.get("defaultShortDiscountsSQL"));
			}
		} else {
			if (TechAnywhereDroid.configs.getBoolean("configFullReceipt")) {
				receiptSQLTemplate.put("laborSQL",
						TechAnywhereDroid.configs.get("defaultReceiptLaborSQL"));
				receiptSQLTemplate
						.put("labortotalSQL",
								TechAnywhereDroid.configs
										.get("defaultReceiptLaborTotalSQL"));
				receiptSQLTemplate.put("materialSQL",
						TechAnywhereDroid.configs
								.get("defaultReceiptMaterialSQL"));
				receiptSQLTemplate.put("miscSQL",
						TechAnywhereDroid.configs.get("defaultReceiptMiscSQL"));
				receiptSQLTemplate
						.put("flatrateSQL",
								TechAnywhereDroid.configs
										.get("defaultReceiptFlatRateSQL"));
			} else {
				receiptSQLTemplate.put("laborSQL",
						TechAnywhereDroid.configs
								.get("defaultShortReceiptLaborSQL"));
				receiptSQLTemplate.put("labortotalSQL",
						TechAnywhereDroid.configs
								.get("defaultShortReceiptLaborTotalSQL"));
				receiptSQLTemplate.put("materialSQL",
						TechAnywhereDroid.configs
								.get("defaultShortReceiptMaterialSQL"));
				receiptSQLTemplate
						.put("miscSQL",
								TechAnywhereDroid.configs
										.get("defaultShortReceiptMiscSQL"));
				receiptSQLTemplate
						.put("flatrateSQL",
								TechAnywhereDroid.configs
										.get("defaultShortReceiptFlatRateSQL"));
			}
		}

		// Both branches keep the equipment table together; only the metrics statements differ.
		if (TechAnywhereDroid.configs
				.getBoolean("configDisplayMetricsOnReceipts")) {
			receiptSQLTemplate.put("metricsSQL",
					TechAnywhereDroid.configs.get("defaultMetricsSQL"));
			receiptSQLTemplate.put("metricsHeadingSQL",
					TechAnywhereDroid.configs.get("defaultMetricsHeadingSQL"));
			receiptSQLTemplate.put("equipmentTableKeepTogetherVariable", true);
		} else {
			receiptSQLTemplate.put("metricsSQL",
					TechAnywhereDroid.configs.get("defaultBlankMetricsSQL"));
			receiptSQLTemplate.put("metricsHeadingSQL",
					TechAnywhereDroid.configs.get("defaultBlankMetricsSQL"));
			receiptSQLTemplate.put("equipmentTableKeepTogetherVariable", true);
		}
		receiptSQLTemplate.put("workrequestedSQL",
				TechAnywhereDroid.configs.get("defaultWorkRequestedSQL"));
		receiptSQLTemplate.put("LaborTotalColumnWidths",
				TechAnywhereDroid.configs.get("defaultLaborTotalColumnWidths"));

		if (invoice)
			receiptSQLTemplate.put("generalwoinfoSQL",
					TechAnywhereDroid.configs
							.get("defaultGeneralInvoiceWOInfoSQL"));
		else
			receiptSQLTemplate.put("generalwoinfoSQL",
					TechAnywhereDroid.configs
							.get("defaultGeneralReceiptWOInfoSQL"));

		if (invoice) {
			receiptSQLTemplate.put("leftheadingtableSQL", TechAnywhereDroid.configs.get("defaultInvoiceLeftHeadingSQL"));
			receiptSQLTemplate.put("rightheadingtableSQL", TechAnywhereDroid.configs.get("defaultInvoiceRightHeadingSQL"));
		} else {
			receiptSQLTemplate.put("leftheadingtableSQL", TechAnywhereDroid.configs.get("defaultReceiptLeftHeadingSQL"));
			receiptSQLTemplate.put("rightheadingtableSQL", TechAnywhereDroid.configs.get("defaultReceiptRightHeadingSQL"));
		}

		String[] params = null;
		// c is reassigned by every query below. Each earlier cursor is closed before it is
		// replaced, and the close at the end runs on the last cursor assigned.
		Cursor c = null;
		// A stored InvoiceLaborTotalColumnWidths or LaborTotalColumnWidths row replaces the config
		// default set above.
		if (invoice) {
			params = new String[] { "InvoiceLaborTotalColumnWidths" };
			c = TechAnywhereDroid
					.getDatabase(context)
					.rawQuery(
							"SELECT rmteaccssqry_dtst_qry FROM rmteaccssqry WHERE rmteaccssqry_dtst_nme = ?",
							params);
			if (c.moveToFirst()) {
				receiptSQLTemplate
						.put("LaborTotalColumnWidths", c.getString(0));
			}
		} else {
			params = new String[] { "LaborTotalColumnWidths" };
			c = TechAnywhereDroid
					.getDatabase(context)
					.rawQuery(
							"SELECT rmteaccssqry_dtst_qry FROM rmteaccssqry WHERE rmteaccssqry_dtst_nme = ?",
							params);
			if (c.moveToFirst()) {
				receiptSQLTemplate
						.put("LaborTotalColumnWidths", c.getString(0));
			}
		}

		// Load default column widths from the configs
		receiptSQLTemplate
				.put("ReceiptAdditionalChargesColumnWidths",
						TechAnywhereDroid.configs
								.get("defaultReceiptAdditionalChargesColumnWidths"));
		receiptSQLTemplate
				.put("InvoiceAdditionalChargesColumnWidths",
						TechAnywhereDroid.configs
								.get("defaultInvoiceAdditionalChargesColumnWidths"));
		receiptSQLTemplate.put("MetricColumnWidths", TechAnywhereDroid.configs.get("defaultMetricColumnWidths"));

		// Check rmteaccssqry for any overrides
		if (invoice) {
			params = new String[] { "InvoiceAdditionalChargesColumnWidths" };
			c.close();
			c = TechAnywhereDroid
					.getDatabase(context)
					.rawQuery(
							"SELECT rmteaccssqry_dtst_qry FROM rmteaccssqry WHERE rmteaccssqry_dtst_nme = ?",
							params);
			if (c.moveToFirst()) {
				receiptSQLTemplate.put("InvoiceAdditionalChargesColumnWidths",
						c.getString(0));
			}
		} else {
			params = new String[] { "ReceiptAdditionalChargesColumnWidths" };
			c.close();
			c = TechAnywhereDroid
					.getDatabase(context)
					.rawQuery(
							"SELECT rmteaccssqry_dtst_qry FROM rmteaccssqry WHERE rmteaccssqry_dtst_nme = ?",
							params);
			if (c.moveToFirst()) {
				receiptSQLTemplate.put("ReceiptAdditionalChargesColumnWidths",
						c.getString(0));
			}
		}

		params = new String[] { "MetricColumnWidths" };
		c.close();
		c = TechAnywhereDroid
				.getDatabase(context)
				.rawQuery(
						"SELECT rmteaccssqry_dtst_qry FROM rmteaccssqry WHERE rmteaccssqry_dtst_nme = ?",
						params);
		if (c.moveToFirst()) {
			receiptSQLTemplate.put("MetricColumnWidths", c.getString(0));
		}

		// Full receipts use the full equipment and recommendation statements and short ones the
		// short set. The appendix equipment count is blanked when metrics are off.
		if (TechAnywhereDroid.configs.getBoolean("configFullReceipt")) {
			receiptSQLTemplate.put("equipSQL",
					TechAnywhereDroid.configs.get("defaultEquipSQL"));
			receiptSQLTemplate.put("appendixequipSQL",
					TechAnywhereDroid.configs.get("defaultAppendixEquipSQL"));
			if (TechAnywhereDroid.configs
					.getBoolean("configDisplayMetricsOnReceipts")) {
				receiptSQLTemplate
						.put("appendixequipcountSQL",
								TechAnywhereDroid.configs
										.get("defaultAppendixEquipCountSQL"));
			} else {
				receiptSQLTemplate
						.put("appendixequipcountSQL",
								TechAnywhereDroid.configs
										.get("defaultBlankAppendixEquipCountSQL"));
			}
			receiptSQLTemplate
					.put("recommendationCountSQL",
							TechAnywhereDroid.configs
									.get("defaultRecommendCountSQL"));
			receiptSQLTemplate
					.put("recommendationSQL",
							TechAnywhereDroid.configs.get("defaultRecommendSQL"));
		} else {
			receiptSQLTemplate.put("equipSQL", TechAnywhereDroid.configs.get("defaultShortEquipSQL"));
			receiptSQLTemplate.put("appendixequipSQL", TechAnywhereDroid.configs.get("defaultAppendixShortEquipSQL"));
			if (TechAnywhereDroid.configs.getBoolean("configDisplayMetricsOnReceipts")) {
				receiptSQLTemplate.put("appendixequipcountSQL", TechAnywhereDroid.configs.get("defaultAppendixShortEquipCountSQL"));
			} else {
				receiptSQLTemplate.put("appendixequipcountSQL", TechAnywhereDroid.configs.get("defaultBlankAppendixEquipCountSQL"));
			}
			receiptSQLTemplate.put("recommendationCountSQL", TechAnywhereDroid.configs.get("defaultShortRecommendCountSQL"));
			receiptSQLTemplate.put("recommendationSQL", TechAnywhereDroid.configs.get("defaultShortRecommendSQL"));
		}

		if (invoice) {
			String[] sections = { "GeneralWOInfo", "LeftHeadingTable",
					"RightHeadingTable", "AppendixEquipCount", "AppendixEquip",
					"Equip", "Labor", "LaborTotal", "Material", "Misc",
					"FlatRate", "Recommendation", "Metrics", "MetricsHeading",
					"Discounts", "WorkRequested" };
			// Looks up invoice<Section> for each section; a row named "invoiceLabor", for example,
			// replaces laborSQL.
			for (int i = 0; i < sections.length; i++) {
				params = new String[] { "invoice" + sections[i] };
				c.close();
				c = TechAnywhereDroid
						.getDatabase(context)
						.rawQuery(
								"SELECT rmteaccssqry_dtst_qry FROM rmteaccssqry WHERE rmteaccssqry_dtst_nme = ?",
								params);
				if (c.moveToFirst()) {
					receiptSQLTemplate.put(
							sections[i].toLowerCase(Locale.getDefault())
									+ "SQL",
							c.getString(0).replaceAll("~", "|")
									.replaceAll("\r", "\n"));
				}
			}
		} else {
			String[] sections = { "GeneralWOInfo", "LeftHeadingTable",
					"RightHeadingTable", "AppendixEquipCount", "AppendixEquip",
					"Equip", "Labor", "LaborTotal", "Material", "Misc",
					"FlatRate", "Recommendation", "Metrics", "MetricsHeading",
					"WorkRequested" };
			// Same loop for receipts; "receiptMaterial" replaces materialSQL.
			for (int i = 0; i < sections.length; i++) {
				params = new String[] { "receipt" + sections[i] };
				c.close();
				c = TechAnywhereDroid
						.getDatabase(context)
						.rawQuery(
								"SELECT rmteaccssqry_dtst_qry FROM rmteaccssqry WHERE rmteaccssqry_dtst_nme = ?",
								params);
				if (c.moveToFirst()) {
					receiptSQLTemplate.put(
							sections[i].toLowerCase(Locale.getDefault())
									+ "SQL",
							c.getString(0).replaceAll("~", "|")
									.replaceAll("\r", "\n"));
				}
			}
		}

		params = new String[] { currentWO, currentDateScheduled };
		c.close();
		c = TechAnywhereDroid
				.getDatabase(context)
				.rawQuery(
						"SELECT CallType FROM wo_list WHERE [Work Order Id] = ? AND [Date Scheduled] = ?",
						params);
		// No wo_list row for this id and date means no call-type overrides apply.
		if (c.moveToFirst()) {
			String callType = c.getString(0).toLowerCase(Locale.getDefault());

			if (invoice) {
				String[] sections = { "GeneralWOInfo", "LeftHeadingTable",
						"RightHeadingTable", "AppendixEquipCount",
						"AppendixEquip", "Equip", "Labor", "LaborTotal",
						"Material", "Misc", "FlatRate", "Recommendation",
						"Metrics", "MetricsHeading", "Discounts",
						"WorkRequested" };
				for (int i = 0; i < sections.length; i++) {
					params = new String[] { callType + "invoice" + sections[i] };
					c.close();
					c = TechAnywhereDroid
							.getDatabase(context)
							.rawQuery(
									"SELECT rmteaccssqry_dtst_qry FROM rmteaccssqry WHERE rmteaccssqry_dtst_nme = ?",
									params);
					if (c.moveToFirst()) {
						receiptSQLTemplate.put(sections[i]
								.toLowerCase(Locale.getDefault()) + "SQL", c
								.getString(0).replaceAll("~", "|")
								.replaceAll("\r", "\n"));
					}
				}
			} else {
				String[] sections = { "GeneralWOInfo", "LeftHeadingTable",
						"RightHeadingTable", "AppendixEquipCount",
						"AppendixEquip", "Equip", "Labor", "LaborTotal",
						"Material", "Misc", "FlatRate", "Recommendation",
						"Metrics", "MetricsHeading", "WorkRequested" };
				for (int i = 0; i < sections.length; i++) {
					params = new String[] { callType + "receipt" + sections[i] };
					c.close();
					c = TechAnywhereDroid
							.getDatabase(context)
							.rawQuery(
									"SELECT rmteaccssqry_dtst_qry FROM rmteaccssqry WHERE rmteaccssqry_dtst_nme = ?",
									params);
					if (c.moveToFirst()) {
						receiptSQLTemplate.put(sections[i]
								.toLowerCase(Locale.getDefault()) + "SQL", c
								.getString(0).replaceAll("~", "|")
								.replaceAll("\r", "\n"));
					}
				}
			}
		}

		c.close();

		return receiptSQLTemplate;
	}
	
	/**
	 * Waits while the Vision link for the receipt/invoice is being retrieved, then starts
	 * building the receipt/invoice.
	 * @param signeeNameField If not null, then this EditText view field will be checked for text.
	 * @param activity A reference to the BaseActivity.
	 * @param currentWO The current work order id.
	 * @param currentDateScheduled The current work order's date scheduled.
	 * @param currentTimeScheduled The current work order's time scheduled.
	 * @param currentWOCOD A boolean indicating whether the current invoice is a COD.
	 * @param separateActivity A boolean indicating whether the current process runs as a
	 * 		separate activity.
	 */
	public static void buildReceipt(final EditText signeeNameField,
			final View dialogView, final BaseActivity activity, final String currentWO,
			final String currentDateScheduled, final String currentTimeScheduled,
			final boolean currentWOCOD, final boolean separateActivity,
			final ReceiptParams params) {
		// Waits only while the link is still RETRIEVING. The progress dialog is kept in params, so
		// later steps reuse or close that same dialog: the signee dialog's Cancel, build_receipt's
		// early returns, and buildPDF.
		try {
			if (params != null && params.getLinkStatus() != null &&
					params.getLinkStatus() == VISION_LINK_STATUS.RETRIEVING) {
				params.setDialog(ProgressDialog.show(activity, activity.getString(R.string.PleaseWait),
					activity.getString(R.string.RetrievingVisionLink)));
				
				new Thread() {
					public void run() {
						// Polls every 500 ms. The share-link worker always moves the status off
						// RETRIEVING when it ends, which ends this loop.
						while (params.getLinkStatus() == VISION_LINK_STATUS.RETRIEVING) {
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						
						// The next step shows dialogs, so it is handed back to the UI thread.
						activity.runOnUiThread(new Runnable() {
							public void run() {
								startReceiptBuildProcessWrapper(signeeNameField, dialogView, activity,
										currentWO, currentDateScheduled, currentTimeScheduled,
										currentWOCOD, separateActivity, params);
							}
						});
					}
				}.start();
			} else {
				startReceiptBuildProcessWrapper(signeeNameField, dialogView, activity, currentWO,
						currentDateScheduled, currentTimeScheduled, currentWOCOD, separateActivity,
						params);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any unexpected error while setting up the wait falls through to the build, without
			// waiting for the link.
			startReceiptBuildProcessWrapper(signeeNameField, dialogView, activity, currentWO,
					currentDateScheduled, currentTimeScheduled, currentWOCOD, separateActivity,
					params);
		}
	}
	
	/**
	 * Wrapper for starting the receipt building process.  If an error happened while retrieving
	 * the link to Vision, it warns the user and lets them continue or retry.
	 * @param signeeNameField If not null, then this EditText view field will be checked for text.
	 * @param activity A reference to the BaseActivity.
	 * @param currentWO The current work order id.
	 * @param currentDateScheduled The current work order's date scheduled.
	 * @param currentTimeScheduled The current work order's time scheduled.
	 * @param currentWOCOD A boolean indicating whether the current invoice is a COD.
	 * @param separateActivity A boolean indicating whether the current process runs as a
	 * 		separate activity.
	 */
	private static void startReceiptBuildProcessWrapper(final EditText signeeNameField,
			final View dialogView, final BaseActivity activity, final String currentWO,
			final String currentDateScheduled, final String currentTimeScheduled,
			final boolean currentWOCOD, final boolean separateActivity,
			final ReceiptParams params) {
		// When the link request failed, the user chooses. Retry restarts the request and calls
		// buildReceipt again, which waits for the new result and comes back here. Continue builds
		// without a link. The message names an invoice for COD orders and a receipt otherwise.
		try {
			if (params != null && params.getLinkStatus() != null &&
					(params.getLinkStatus() == VISION_LINK_STATUS.CLIENT_ERROR ||
					params.getLinkStatus() == VISION_LINK_STATUS.SERVER_ERROR)) {
				new AlertDialog.Builder(activity)
				.setIconAttribute(android.R.attr.alertDialogIcon)
				.setTitle(R.string.Warning)
				.setMessage(activity.getString(R.string.ErrorWhileRetrievingVisionLink,
						currentWOCOD ?  activity.getString(R.string.invoice) :
							activity.getString(R.string.receipt)))
				.setPositiveButton(R.string.CONTINUE, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startReceiptBuildProcess(signeeNameField, dialogView, activity, currentWO,
								currentDateScheduled, currentTimeScheduled, currentWOCOD,
								separateActivity, params);
					}
				})
				.setNeutralButton(R.string.RETRY, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startThreadForBuildingShareLink(activity, currentWO, params);
						buildReceipt(signeeNameField, dialogView, activity, currentWO,
								currentDateScheduled, currentTimeScheduled, currentWOCOD,
								separateActivity, params);
					}
				})
				.setCancelable(false)
				.show();
			} else {
				startReceiptBuildProcess(signeeNameField, dialogView, activity, currentWO,
						currentDateScheduled, currentTimeScheduled, currentWOCOD, separateActivity,
						params);
			}
		} catch (Exception e) {
			e.printStackTrace();
			startReceiptBuildProcess(signeeNameField, dialogView, activity, currentWO,
					currentDateScheduled, currentTimeScheduled, currentWOCOD, separateActivity,
					params);
		}
	}
	
	/**
	 * Starts the receipt building process.
	 * @param signeeNameField If not null, then this EditText view field will be checked for text.
	 * @param activity A reference to the BaseActivity.
	 * @param currentWO The current work order id.
	 * @param currentDateScheduled The current work order's date scheduled.
	 * @param currentTimeScheduled The current work order's time scheduled.
	 * @param currentWOCOD A boolean indicating whether the current invoice is a COD.
	 * @param separateActivity A boolean indicating whether the current process runs as a
	 * 		separate activity.
	 */
	private static void startReceiptBuildProcess(final EditText signeeNameField,
			final View dialogView, final BaseActivity activity, final String currentWO,
			final String currentDateScheduled, final String currentTimeScheduled,
			final boolean currentWOCOD, final boolean separateActivity, final ReceiptParams params) {
		// These statics are what handleEmailResponseCode and the status-change helpers read later,
		// so they are set before any dialog can lead there.
		seperateActivity = separateActivity;
		SignatureCapture.activity = activity;
		COD = currentWOCOD;
		// The standalone activity passes null, so the signee name is asked for in a dialog. The
		// in-host dialog passes its own field, whose text is used directly.
		if (signeeNameField == null) {
			AlertDialog.Builder receiptSignee = new AlertDialog.Builder(activity);
			final EditText input = new EditText(activity);

			boolean defaultTechName = false;
			try {
				if (!currentWOCOD) {
					defaultTechName = TechAnywhereDroid.configs
							.getBoolean("configDefaultTechNameForSigneeField");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// For a non-COD order with configDefaultTechNameForSigneeField on, the technician's
			// name is prefilled and the cursor is put at its end.
			if (defaultTechName) {
				input.setText(TechAnywhereDroid.getTechName(activity));
				input.setSelection(input.getText().toString().length());
			}
			
			LinearLayout layout = new LinearLayout(activity);
			LinearLayout.LayoutParams layoutParams = 
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
			// 5 dp converted to pixels and doubled, giving a 10 dp side margin around the input.
			int px = (int) TechAnywhereDroid.dipToPixels(activity, 5.0F);
			layoutParams.setMargins(px*2, 0, px*2, 0);
			layout.addView(input, layoutParams);
			receiptSignee.setView(layout);
			receiptSignee.setTitle(R.string.PleaseEnterSigneeName);
			
			receiptSignee.setPositiveButton(R.string.OK,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							build_receipt(input.getText().toString(), dialogView, activity,
									currentWO, currentDateScheduled, currentTimeScheduled,
									currentWOCOD, separateActivity,
									params);
						}
					});
			receiptSignee.setNegativeButton(R.string.CANCEL,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Cancel closes only the link-wait dialog kept in params; no receipt
							// is built.
							if (params.getDialog() != null) {
								params.getDialog().cancel();
							}
						}
					});
			
			receiptSignee.show();
		} else {
			build_receipt(signeeNameField.getText().toString(), dialogView, activity, currentWO,
					currentDateScheduled, currentTimeScheduled, currentWOCOD, separateActivity,
					params);
		}
	}

	/**
	 * Main assembly step, on the UI thread. baseHasClicked makes a second call return at once, and
	 * every early return and the catch reset it so the user can try again. In order, it reads the
	 * timestamp and signature, checks the signee and job data, writes the JPEG, and chooses header
	 * and footer. It then fills the dictionary and setupSQL templates, adds totals for invoices,
	 * and ends with buildPDF or the generate-all runs. Callers pass currentWOCOD as isInvoice.
	 */
	private static void build_receipt(String signee, View view, BaseActivity activity, String workOrderId, String dateScheduled, String timeScheduled, boolean isInvoice, boolean extraFlag, ReceiptParams params)
	{
		if (activity.baseHasClicked) {
			return;
		}
		activity.baseHasClicked = true;

		Calendar now = Calendar.getInstance();
		SimpleDateFormat format;
		try {
			// configTimestampFormat sets the receipt's date stamp; without it a value such as
			// "2024-01-31 14:05:09" in yyyy-MM-dd HH:mm:ss form is used.
			format = new SimpleDateFormat(TechAnywhereDroid.configs.getString("configTimestampFormat"), Locale.getDefault());
		} catch (JSONException e) {
			e.printStackTrace();
			format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		}
		String datestamp = format.format(now.getTime());
		// The signature comes as a string from the view. buildPDF later passes it on, and
		// pdfSuccessfullyGenerated stores it in wo_signature_list.
		String signature = ((SignatureView) view.findViewById(R.id.sigview)).signature();
		String headerPath = "";

		// An empty name stops the build with a toast and closes any wait dialog, so the user can
		// enter a name and save again.
		if (signee.equals("")) {
			activity.baseHasClicked = false;
			Toast.makeText(activity, "Please enter the signee's name", Toast.LENGTH_SHORT).show();
			if (params != null && params.getDialog() != null) {
				params.getDialog().cancel();
			}
			return;
		}

		String[] woArgs = {workOrderId, dateScheduled};
		Cursor statusCursor = TechAnywhereDroid.getDatabase(activity).rawQuery("SELECT Status, WOTechRn FROM wo_list WHERE [Work Order Id] = ? AND [Date Scheduled] = ?", woArgs);
		String woTechRn;
		if (statusCursor.moveToFirst()) {
			woTechRn = statusCursor.getString(1);
		} else {
			woTechRn = "";
		}
		statusCursor.close();

		// The join with static_job_list means an order whose JobRn has no job row is reported as
		// missing job information. Both OK and dismissing the dialog release baseHasClicked.
		Cursor cursor = TechAnywhereDroid.getDatabase(activity).rawQuery("SELECT CallType, Contact, DateCreated, PONumber, JobId FROM wo_list, static_job_list WHERE [Work Order Id] = ? AND [Date Scheduled] = ? AND wo_list.JobRn = static_job_list.JobRn", new String[] {workOrderId, dateScheduled});
		if (!cursor.moveToFirst()) {
			new AlertDialog.Builder(activity).setIconAttribute(android.R.attr.alertDialogIcon).setTitle(R.string.Error)
					.setMessage(activity.getString(R.string.CouldNotFindJobInformationForWorkOrder, workOrderId))
					.setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							activity.baseHasClicked = false;
						}
					}).show().setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialogInterface) {
							activity.baseHasClicked = false;
						}
					});
			cursor.close();
			return;
		}
		cursor.close();

		String[] workOrderArgs = {workOrderId};
		// NULL SignedOffWP and ExistingWorkPerformed values become a single space.
		// pdfSuccessfullyGenerated later calls equals on SignedOffWP, which a NULL value would
		// turn into an exception.
		TechAnywhereDroid.getDatabase(activity).execSQL("UPDATE wo_equipment_list SET SignedOffWP = ' ' WHERE SignedOffWP IS NULL AND [Work Order Id] = ?", workOrderArgs);
		TechAnywhereDroid.getDatabase(activity).execSQL("UPDATE wo_equipment_list SET ExistingWorkPerformed = ' ' WHERE ExistingWorkPerformed IS NULL AND [Work Order Id] = ?", workOrderArgs);

		View signatureView = view.findViewById(R.id.sigview);
		// The bitmap takes the larger of the view's size and the stored screen sizes; a 600x300
		// view with signatureWidth 800 is drawn at 800x300. A bad value in screenVariables leaves
		// the view's size.
		int width = signatureView.getWidth();
		int height = signatureView.getHeight();
		try {
			if (screenVariables.has("signatureWidth")) {
				width = Math.max(width, screenVariables.getInt("signatureWidth"));
			}
			if (screenVariables.has("signatureHeight")) {
				height = Math.max(height, screenVariables.getInt("signatureHeight"));
			}
		} catch (JSONException e) {
			// keep the view's own size
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		signatureView.draw(new Canvas(bitmap));
		// Cleared first, so a failed produceJPEGImage cannot leave a previous capture's path
		// behind.
		jpegPath = null;
		produceJPEGImage(bitmap, workOrderId, activity, TechAnywhereDroid.getDatabase(activity));
		if (jpegPath == null || !new File(jpegPath).exists()) {
			activity.baseHasClicked = false;
			Toast.makeText(activity, R.string.ErrorWhileBuildingReceipt, Toast.LENGTH_SHORT).show();
			if (params != null && params.getDialog() != null) {
				params.getDialog().cancel();
			}
			return;
		}

		String footerPath = "";
		try {
			PdfConverter converter = new PdfConverter();
			JSONObject receiptData = new JSONObject();
			boolean hideLocation = false;
			try {
				hideLocation = TechAnywhereDroid.configs.getBoolean("configReceiptHideLocation");
			} catch (JSONException e) {
				// setting missing: location stays shown
			}

			String locationUrl;
			// With no location or configReceiptHideLocation on, the receipt gets no map link;
			// otherwise it gets a maps query URL built from the "lat,long" string.
			if (activity.gMapsURL.equals("") || hideLocation) {
				locationUrl = "";
			} else {
				locationUrl = "http://maps.google.com/maps?q=" + activity.gMapsURL;
			}
			String[] companyArgs = {workOrderId, dateScheduled};
			SQLiteDatabase database = TechAnywhereDroid.getDatabase(activity);

			// company specific header and footer images, falling back to the default ones
			String customFilesDir = Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Temp/customFiles/";
			// A company named North uses North_header.gif and North_footer.gif from customFiles
			// when they exist, falling back to header.gif and footer.gif. With no wo_list row, the
			// fallback files are used.
			Cursor companyCursor = database.rawQuery("SELECT Company FROM wo_list WHERE [Work Order Id] = ? AND [Date Scheduled] = ?", companyArgs);
			if (companyCursor.moveToFirst()) {
				AndroidFile file = new AndroidFileImpl();
				if (file.fileExists(customFilesDir + companyCursor.getString(0) + "_header.gif")) {
					headerPath = customFilesDir + companyCursor.getString(0) + "_header.gif";
				} else {
					headerPath = customFilesDir + "header.gif";
				}
				footerPath = file.fileExists(customFilesDir + companyCursor.getString(0) + "_footer.gif")
						? customFilesDir + companyCursor.getString(0) + "_footer.gif"
						: customFilesDir + "footer.gif";
			} else {
				headerPath = customFilesDir + "header.gif";
				footerPath = customFilesDir + "footer.gif";
			}

			Cursor techCursor = TechAnywhereDroid.getDatabase(activity).rawQuery("SELECT [Tech Name] FROM static_technician_list WHERE [Tech Id] = ?", new String[] {TechAnywhereDroid.TechnicianId});
			String techName = techCursor.moveToFirst() ? techCursor.getString(0) : "";
			techCursor.close();
			// The short header is the header path with "_short" before the extension, so
			// ".../header.gif" gives ".../header_short.gif".
			String shortHeaderPath = headerPath.substring(0, headerPath.lastIndexOf('.')) + "_short.gif";
			String signeeLabel = "Customer Name: ";
			String signatureLabel = "Customer Signature";

			boolean defaultTechName;
			if (!isInvoice) {
				try {
					defaultTechName = TechAnywhereDroid.configs.getBoolean("configDefaultTechNameForSigneeField");
				} catch (JSONException e) {
					e.printStackTrace();
					defaultTechName = false;
				}
			} else {
				defaultTechName = false;
			}
			// When the prefilled technician name was kept unchanged, the receipt labels the signer
			// as the technician instead of the customer.
			if (defaultTechName && signee.equals(TechAnywhereDroid.getTechName(activity))) {
				signeeLabel = "Technician Name: ";
				signatureLabel = "Technician Signature";
			}

			receiptData.put("workOrderId", workOrderId);
			receiptData.put("dateScheduled", dateScheduled);
			receiptData.put("timeScheduled", timeScheduled);
			receiptData.put("datestamp", datestamp);
			receiptData.put("jpgFileLocation", Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Collateral/" + woPlusTime + "/" + woPlusTime + "[Signature].jpeg");
			receiptData.put("signee", signee);
			receiptData.put("header", headerPath);
			receiptData.put("shortheader", shortHeaderPath);
			receiptData.put("footer", footerPath);
			receiptData.put("locationOnSignature", locationUrl);
			receiptData.put("customSignatureText", TechAnywhereDroid.configs.getString("configSignature"));
			receiptData.put("woTechRn", woTechRn);
			receiptData.put("severityImagePath", Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Temp/customFiles/" + Summary.severityPath);
			receiptData.put("techId", TechAnywhereDroid.TechnicianId);
			// Single quotes are doubled because the templates place values inside SQL string
			// literals.
			receiptData.put("techName", techName.replaceAll("'", "''"));
			receiptData.put("signeeLabel", signeeLabel);
			receiptData.put("signatureLabel", signatureLabel);
			JSONObject dictionary = setupSQL(activity, receiptData, isInvoice, workOrderId, dateScheduled);

			// the receipt needs at least one recommendation row
			cursor = TechAnywhereDroid.getDatabase(activity).rawQuery("SELECT COUNT(*) FROM wo_recommendation_list", null);
			if (!cursor.moveToFirst()) {
				TechAnywhereDroid.getDatabase(activity).execSQL("INSERT INTO wo_recommendation_list VALUES ('', '', '', '', '')");
			} else if (cursor.getString(0).equals("0")) {
				TechAnywhereDroid.getDatabase(activity).execSQL("INSERT INTO wo_recommendation_list VALUES ('', '', '', '', '')");
			}

			cursor.close();
			// A persistent_dictionary entry generate_all_receipts = "true" switches this build
			// into the test run that renders every company's layout instead of this order's
			// receipt.
			cursor = TechAnywhereDroid.getDatabase(activity).rawQuery("SELECT value FROM persistent_dictionary WHERE key = ?", new String[] {"generate_all_receipts"});
			boolean generateAll = cursor.moveToFirst() && cursor.getString(0).equals("true");
			cursor.close();

			if (isInvoice) {
				BigDecimal totalPaid = new BigDecimal("0.00");
				BigDecimal invoiceTotal = new BigDecimal("0.00");
				BigDecimal salesTax = new BigDecimal("0.00");
				new BigDecimal("0.00");
				String[] invoiceArgs = {workOrderId};
				// Short invoices count only transactions not yet transmitted, one row read; full
				// invoices sum all of the order's transactions.
				if (!TechAnywhereDroid.configs.getBoolean("configFullReceipt")) {
					cursor = TechAnywhereDroid.getDatabase(activity).rawQuery("SELECT [Invoice Total], [Sales Tax] FROM wo_transaction_list WHERE [Work Order Id] = ? AND Transmitted = 'n'", invoiceArgs);
				} else {
					cursor = TechAnywhereDroid.getDatabase(activity).rawQuery("SELECT SUM([Invoice Total]), SUM([Sales Tax]) FROM wo_transaction_list WHERE [Work Order Id] = ?", invoiceArgs);
				}
				// With no transaction rows, SUM returns NULL and both values stay 0.00.
				if (cursor.moveToFirst() && cursor.getString(0) != null) {
					invoiceTotal = new BigDecimal(cursor.getString(0));
					salesTax = new BigDecimal(cursor.getString(1));
				}
				cursor.close();
				// The subtotal without tax: a total of 108.00 with 8.00 tax gives 100.00.
				BigDecimal adjustedSubtotal = invoiceTotal.subtract(salesTax).setScale(2);

				if (TechAnywhereDroid.configs.getBoolean("configFullReceipt")) {
					cursor = TechAnywhereDroid.getDatabase(activity).rawQuery("SELECT SUM(Amount) FROM wo_transaction_line_list WHERE [Work Order Id] = ?", invoiceArgs);
				} else {
					cursor = TechAnywhereDroid.getDatabase(activity).rawQuery("SELECT Amount FROM wo_transaction_line_list WHERE [Work Order Id] = ? AND Transmitted = 'n'", invoiceArgs);
				}
				String totalPaidText;
				// Payments are added row by row until a NULL value or the end, and the amount due
				// is the total minus the payments: 108.00 - 50.00 leaves 58.00. When the query
				// returns no row at all, "0.00" is shown as paid and the full total stays due.
				if (cursor.moveToFirst()) {
					while (!cursor.isAfterLast() && cursor.getString(0) != null) {
						totalPaid = totalPaid.add(new BigDecimal(cursor.getString(0)));
						cursor.moveToNext();
					}
					totalPaidText = totalPaid.toString();
					invoiceTotal = invoiceTotal.subtract(totalPaid);
				} else {
					totalPaidText = "0.00";
				}
				String amountDue = invoiceTotal.toString();

				cursor = TechAnywhereDroid.configs.getBoolean("configFullReceipt")
						? TechAnywhereDroid.getDatabase(activity).rawQuery("SELECT SUM(Discount) FROM wo_discount_list WHERE [Work Order Id] = ?", invoiceArgs)
						: TechAnywhereDroid.getDatabase(activity).rawQuery("SELECT SUM(Discount) FROM wo_discount_list WHERE [Work Order Id] = ? AND SignedOff = 'n'", invoiceArgs);
				BigDecimal discount = new BigDecimal(0);
				String discountTotal = " - ";
				// A NULL sum keeps discount 0 and the text " - ". A sum of 5 gives "Total: $5.00",
				// and the subtotal shown is the adjusted subtotal plus the discount, 100.00 + 5.00
				// = 105.00.
				if (cursor.moveToFirst() && cursor.getString(0) != null) {
					discount = new BigDecimal(cursor.getString(0)).setScale(2, BigDecimal.ROUND_HALF_UP);
					discountTotal = "Total: $" + discount.toString();
				}
				BigDecimal subtotal = adjustedSubtotal.add(discount);
				cursor.close();

				dictionary.put("totalPaid", totalPaidText);
				dictionary.put("amountDue", amountDue);
				dictionary.put("subtotal", subtotal);
				dictionary.put("discountTotal", discountTotal);
				dictionary.put("adjustedSubtotal", adjustedSubtotal);
				String stylePath = TechAnywhereDroid.configs.getBoolean("configFullReceipt")
						? Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Temp/customFiles/new/InvoiceStyle.txt"
						: Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Temp/customFiles/new/InvoiceStyleShort.txt";

				if (generateAll) {
					// builds the invoice of every company and mails the results
					PdfConverter pdfConverter = new PdfConverter();
					ProgressDialog dialog = ProgressDialog.show(activity, "Please Wait", "Retrieving company info...");
					new Thread() {
						@Override
						public void run() {
							// Asks a central service for the list of companies. A failure shows an
							// error and leaves the list empty, so only the two default invoices
							// below are built and mailed.
							JSONObject request = new JSONObject();
							String companyListResponse;
							try {
								request.put("user", "report.tester");
								request.put("password", SignatureCapture.encrypt("PASSWORD_PLACEHOLDER"));
								request.put("call", "retrieve_company_list");
								companyListResponse = DroidHttpRequest.sendHttpRequest("http://companies.example:8080/dbxchangeInspector/dbxchangeInspectorServlet", "payload=" + URLEncoder.encode(request.toString(), "UTF-8"), "");
							} catch (Exception e) {
								e.printStackTrace();
								SignatureCapture.buildCompanyListRetrievalError(activity);
								companyListResponse = "";
							}
							JSONArray companies = new JSONArray();
							try {
								companies = new JSONObject(companyListResponse).getJSONArray("resultSet");
							} catch (JSONException e) {
								e.printStackTrace();
								SignatureCapture.buildCompanyListProcessingError(activity);
							}
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									dialog.setMessage("Building all invoices");
								}
							});

							ArrayList<String> attachments = new ArrayList<>();
							ArrayList<String> customized = new ArrayList<>();
							ArrayList<String> usingDefault = new ArrayList<>();
							ArrayList<String> failures = new ArrayList<>();
							ArrayList<String> emailLines = new ArrayList<>();
							emailLines.add("Testing Results");
							emailLines.add("");
							String storagePath = Environment.getExternalStorageDirectory().getPath();
							// Every test invoice goes into the Collateral folder
							// AllInvoices_<woPlusTime>.
							new AndroidFileImpl().createDirectory(storagePath + "/lorrilia/TechAnywhere/Collateral/AllInvoices_" + woPlusTime);

							for (int companyIndex = 0; companyIndex < companies.length(); companyIndex++) {
								String companyName = "";
								String companyId = "";
								try {
									// Each company's rmteaccssqry table is fetched from that
									// company's own server, without logging in.
									String payload = "payload=" + new dbxchangeRequests(activity).RAQTableRequest_IgnoreLogin();
									String companyUrl = companies.getJSONObject(companyIndex).getString("company_url");
									companyName = companies.getJSONObject(companyIndex).getString("company_name");
									companyId = companies.getJSONObject(companyIndex).getString("company_id");
									if (!companyUrl.startsWith("https://")) {
										companyUrl = "http://" + companyUrl;
									}
									// no port given
									if (companyUrl.split(":").length == 2) {
										companyUrl = companyUrl + ":8080";
									}
									JSONObject tableResponse = new JSONObject(DroidHttpRequest.sendHttpRequest(companyUrl + "/dbxchange/TechAnywhere", payload, ""));
									JSONArray columnHeadings = tableResponse.getJSONObject("with").getJSONObject("rpcRAQTableRows").getJSONArray("columnHeadings");
									JSONArray rows = tableResponse.getJSONObject("with").getJSONObject("rpcRAQTableRows").getJSONArray("rows");
									int queryColumn = 0;
									int nameColumn = 0;
									// Finds the name and query columns by heading; a heading that
									// is absent leaves its index at 0.
									for (int column = 0; column < columnHeadings.length(); column++) {
										if (columnHeadings.getString(column).equals("rmteaccssqry_dtst_nme")) {
											nameColumn = column;
										} else if (columnHeadings.getString(column).equals("rmteaccssqry_dtst_qry")) {
											queryColumn = column;
										}
									}

									JSONObject companyConfig = new JSONObject();
									JSONObject companyData = new JSONObject();
									boolean hasCustomStyle = false;
									// Every row becomes a key in companyData. The "config" row
									// holds the company's settings as JSON, and any name starting
									// with "invoice" marks a customised invoice.
									for (int row = 0; row < rows.length(); row++) {
										JSONArray rowData = rows.getJSONArray(row);
										companyData.put(rowData.getString(nameColumn), rowData.getString(queryColumn));
										if (rowData.getString(nameColumn).equals("config")) {
											companyConfig = new JSONObject(rowData.getString(queryColumn));
										} else if (rowData.getString(nameColumn).startsWith("invoice")) {
											hasCustomStyle = true;
										}
									}

									// A company without configFullReceipt is rendered with the
									// full layout.
									boolean fullReceipt = companyConfig.has("configFullReceipt") ? companyConfig.getBoolean("configFullReceipt") : true;
									String styleName = fullReceipt ? "InvoiceStyle.txt" : "InvoiceStyleShort.txt";
									// A company with no invoice overrides and no bundled style
									// asset is listed as using the default and skipped.
									if (!hasCustomStyle && !SignatureCapture.checkIfInAssets(activity, "new_[" + companyId + "]" + styleName)) {
										usingDefault.add("Invoice [" + companyId + "][" + companyName + "] appears to be using default invoice style.");
										continue;
									}

									// Company id and name become part of the file name, so the
									// path is checked to stay inside the output folder; a failed
									// check counts as that company's failure.
									String outputPath = SignatureCapture.outputPathInside(storagePath + "/lorrilia/TechAnywhere/Collateral/AllInvoices_" + woPlusTime, "[" + companyId + "][" + companyName + "].pdf");
									SignatureCapture.setupCompanysSQL(activity, dictionary, true, fullReceipt, companyConfig, companyData, workOrderId, dateScheduled);
									pdfConverter.pdfConverter(activity, storagePath + "/lorrilia/TechAnywhere/Temp/generateAllReceipts/" + styleName, TechAnywhereDroid.getDatabase(activity), dictionary,
											outputPath, companyId, true, "", false);
									customized.add("Invoice [" + companyId + "][" + companyName + "] successfully generated.");
									attachments.add(outputPath);
								} catch (Exception e) {
									e.printStackTrace();
									failures.add("Invoice [" + companyId + "][" + companyName + "] failed. Exception: " + e.getMessage());
								}
							}

							try {
								// The default long and short invoices are rendered with empty
								// company settings, so only app-config defaults apply.
								SignatureCapture.setupCompanysSQL(activity, dictionary, true, true, new JSONObject(), new JSONObject(), workOrderId, dateScheduled);
								pdfConverter.pdfConverter(activity, storagePath + "/lorrilia/TechAnywhere/Temp/generateAllReceipts/new/InvoiceStyle.txt", TechAnywhereDroid.getDatabase(activity), dictionary,
										storagePath + "/lorrilia/TechAnywhere/Collateral/AllInvoices_" + woPlusTime + "/[default][long].pdf", "default", true, "", false);
								customized.add("Invoice [default][long] successfully generated.");
								attachments.add(storagePath + "/lorrilia/TechAnywhere/Collateral/AllInvoices_" + woPlusTime + "/[default][long].pdf");
								SignatureCapture.setupCompanysSQL(activity, dictionary, true, false, new JSONObject(), new JSONObject(), workOrderId, dateScheduled);
								pdfConverter.pdfConverter(activity, storagePath + "/lorrilia/TechAnywhere/Temp/generateAllReceipts/new/InvoiceStyleShort.txt", TechAnywhereDroid.getDatabase(activity), dictionary,
										storagePath + "/lorrilia/TechAnywhere/Collateral/AllInvoices_" + woPlusTime + "/[default][short].pdf", "default", true, "", false);
								customized.add("Invoice [default][short] successfully generated.");
								attachments.add(storagePath + "/lorrilia/TechAnywhere/Collateral/AllInvoices_" + woPlusTime + "/[default][short].pdf");
							} catch (Exception e) {
								e.printStackTrace();
								failures.add("Invoice [default] failed. Exception: " + e.getMessage());
							}

							emailLines.add("Failures:");
							emailLines.add("");
							for (int i = 0; i < failures.size(); i++) {
								emailLines.add(failures.get(i));
							}
							emailLines.add("");
							emailLines.add("Successes (Customizations):");
							emailLines.add("");
							for (int i = 0; i < customized.size(); i++) {
								emailLines.add(customized.get(i));
							}
							emailLines.add("");
							emailLines.add("Successes (Using Default):");
							emailLines.add("");
							for (int i = 0; i < usingDefault.size(); i++) {
								emailLines.add(usingDefault.get(i));
							}
							emailLines.add("");
							// Totals line: with 1 failure, 3 customised and 2 default companies it
							// reads "1 failures, 5 successes (3 customizations)".
							emailLines.add("Result Counts: " + failures.size() + " failures, " + (customized.size() + usingDefault.size()) + " successes (" + customized.size() + " customizations).");
							// Mails the report with every generated PDF attached to fixed test
							// recipients, using request code 0, so no receipt follow-up runs.
							SignatureCapture.emailLorriLia("qa.one@mail.example;qa.two@mail.example;qa.three@mail.example", "", "Testing All Invoices", emailLines, attachments.toArray(new String[0]), activity);
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									dialog.cancel();
								}
							});
						}
					}.start();
					// In test mode nothing is signed off, recorded or emailed to the customer.
					return;
				}
				buildPDF(activity, converter, stylePath, dictionary, workOrderId, workOrderArgs, datestamp, signature, signee, dateScheduled, timeScheduled, isInvoice, params);
				return;
			}

			String stylePath;
			// Short receipts use ReceiptStyleShort.txt and full receipts ReceiptStyle.txt, both
			// under customFiles/new.
			if (!TechAnywhereDroid.configs.getBoolean("configFullReceipt")) {
				stylePath = Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Temp/customFiles/new/ReceiptStyleShort.txt";
			} else {
				stylePath = Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Temp/customFiles/new/ReceiptStyle.txt";
			}

			if (generateAll) {
				// builds the receipt of every company and mails the results
				PdfConverter pdfConverter = new PdfConverter();
				ProgressDialog dialog = ProgressDialog.show(activity, "Please Wait", "Retrieving company info...", true);
				new Thread() {
					@Override
					public void run() {
						// Mirrors the invoice run with "receipt" prefixes and an AllReceipts_
						// folder; its style files are read from Temp/generateAllInvoices.
						JSONObject request = new JSONObject();
						String companyListResponse;
						try {
							request.put("user", "report.tester");
							request.put("password", SignatureCapture.encrypt("PASSWORD_PLACEHOLDER"));
							request.put("call", "retrieve_company_list");
							companyListResponse = DroidHttpRequest.sendHttpRequest("http://companies.example:8080/dbxchangeInspector/dbxchangeInspectorServlet", "payload=" + URLEncoder.encode(request.toString(), "UTF-8"), "");
						} catch (Exception e) {
							e.printStackTrace();
							SignatureCapture.buildCompanyListRetrievalError(activity);
							companyListResponse = "";
						}
						JSONArray companies = new JSONArray();
						try {
							companies = new JSONObject(companyListResponse).getJSONArray("resultSet");
						} catch (JSONException e) {
							e.printStackTrace();
							SignatureCapture.buildCompanyListProcessingError(activity);
						}
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								dialog.setMessage("Building all receipts...");
							}
						});

						ArrayList<String> attachments = new ArrayList<>();
						ArrayList<String> customized = new ArrayList<>();
						ArrayList<String> usingDefault = new ArrayList<>();
						ArrayList<String> failures = new ArrayList<>();
						ArrayList<String> emailLines = new ArrayList<>();
						emailLines.add("Testing Results:");
						emailLines.add("");
						String storagePath = Environment.getExternalStorageDirectory().getPath();
						new AndroidFileImpl().createDirectory(storagePath + "/lorrilia/TechAnywhere/Collateral/AllReceipts_" + woPlusTime);

						for (int companyIndex = 0; companyIndex < companies.length(); companyIndex++) {
							String companyName = "";
							String companyId = "";
							try {
								String payload = "payload=" + new dbxchangeRequests(activity).RAQTableRequest_IgnoreLogin();
								String companyUrl = companies.getJSONObject(companyIndex).getString("company_url");
								companyName = companies.getJSONObject(companyIndex).getString("company_name");
								companyId = companies.getJSONObject(companyIndex).getString("company_id");
								if (!companyUrl.startsWith("https://")) {
									companyUrl = "http://" + companyUrl;
								}
								// no port given
								if (companyUrl.split(":").length == 2) {
									companyUrl = companyUrl + ":8080";
								}
								JSONObject tableResponse = new JSONObject(DroidHttpRequest.sendHttpRequest(companyUrl + "/dbxchange/TechAnywhere", payload, ""));
								JSONArray columnHeadings = tableResponse.getJSONObject("with").getJSONObject("rpcRAQTableRows").getJSONArray("columnHeadings");
								JSONArray rows = tableResponse.getJSONObject("with").getJSONObject("rpcRAQTableRows").getJSONArray("rows");
								int queryColumn = 0;
								int nameColumn = 0;
								for (int column = 0; column < columnHeadings.length(); column++) {
									if (columnHeadings.getString(column).equals("rmteaccssqry_dtst_nme")) {
										nameColumn = column;
									} else if (columnHeadings.getString(column).equals("rmteaccssqry_dtst_qry")) {
										queryColumn = column;
									}
								}

								JSONObject companyConfig = new JSONObject();
								JSONObject companyData = new JSONObject();
								boolean hasCustomStyle = false;
								for (int row = 0; row < rows.length(); row++) {
									JSONArray rowData = rows.getJSONArray(row);
									companyData.put(rowData.getString(nameColumn), rowData.getString(queryColumn));
									if (rowData.getString(nameColumn).equals("config")) {
										companyConfig = new JSONObject(rowData.getString(queryColumn));
									} else if (rowData.getString(nameColumn).startsWith("receipt")) {
										hasCustomStyle = true;
									}
								}

								boolean fullReceipt = companyConfig.has("configFullReceipt") ? companyConfig.getBoolean("configFullReceipt") : true;
								String styleName = fullReceipt ? "ReceiptStyle.txt" : "ReceiptStyleShort.txt";
								if (!hasCustomStyle && !SignatureCapture.checkIfInAssets(activity, "new_[" + companyId + "]" + styleName)) {
									usingDefault.add("Receipt [" + companyId + "][" + companyName + "] appears to be using default receipt style.");
									continue;
								}

								String outputPath = SignatureCapture.outputPathInside(storagePath + "/lorrilia/TechAnywhere/Collateral/AllReceipts_" + woPlusTime, "[" + companyId + "][" + companyName + "].pdf");
								SignatureCapture.setupCompanysSQL(activity, dictionary, false, fullReceipt, companyConfig, companyData, workOrderId, dateScheduled);
								pdfConverter.pdfConverter(activity, storagePath + "/lorrilia/TechAnywhere/Temp/generateAllInvoices/" + styleName, TechAnywhereDroid.getDatabase(activity), dictionary,
										outputPath, companyId, true, "", false);
								customized.add("Receipt [" + companyId + "][" + companyName + "] successfully generated.");
								attachments.add(outputPath);
							} catch (Exception e) {
								e.printStackTrace();
								failures.add("Receipt [" + companyId + "][" + companyName + "] failed. Exception: " + e.getMessage());
							}
						}

						try {
							SignatureCapture.setupCompanysSQL(activity, dictionary, false, true, new JSONObject(), new JSONObject(), workOrderId, dateScheduled);
							pdfConverter.pdfConverter(activity, storagePath + "/lorrilia/TechAnywhere/Temp/generateAllInvoices/new/ReceiptStyle.txt", TechAnywhereDroid.getDatabase(activity), dictionary,
									storagePath + "/lorrilia/TechAnywhere/Collateral/AllReceipts_" + woPlusTime + "/[default][long].pdf", "default", true, "", false);
							customized.add("Receipt [default][long] successfully generated.");
							attachments.add(storagePath + "/lorrilia/TechAnywhere/Collateral/AllReceipts_" + woPlusTime + "/[default][long].pdf");
							SignatureCapture.setupCompanysSQL(activity, dictionary, false, false, new JSONObject(), new JSONObject(), workOrderId, dateScheduled);
							pdfConverter.pdfConverter(activity, storagePath + "/lorrilia/TechAnywhere/Temp/generateAllInvoices/new/ReceiptStyleShort.txt", TechAnywhereDroid.getDatabase(activity), dictionary,
									storagePath + "/lorrilia/TechAnywhere/Collateral/AllReceipts_" + woPlusTime + "/[default][short].pdf", "default", true, "", false);
							customized.add("Receipt [default][short] successfully generated.");
							attachments.add(storagePath + "/lorrilia/TechAnywhere/Collateral/AllReceipts_" + woPlusTime + "/[default][short].pdf");
						} catch (Exception e) {
							e.printStackTrace();
							failures.add("Receipt [default] failed. Exception: " + e.getMessage());
						}

						emailLines.add("Failures:");
						emailLines.add("");
						for (int i = 0; i < failures.size(); i++) {
							emailLines.add(failures.get(i));
						}
						emailLines.add("");
						emailLines.add("Successes (Customized):");
						emailLines.add("");
						for (int i = 0; i < customized.size(); i++) {
							emailLines.add(customized.get(i));
						}
						emailLines.add("");
						emailLines.add("Successes (Using Default):");
						emailLines.add("");
						for (int i = 0; i < usingDefault.size(); i++) {
							emailLines.add(usingDefault.get(i));
						}
						emailLines.add("");
						emailLines.add("Result Counts: " + failures.size() + " failures, " + (customized.size() + usingDefault.size()) + " successes (" + customized.size() + " customizations).");
						SignatureCapture.emailLorriLia("qa.one@mail.example;qa.two@mail.example;qa.three@mail.example", "", "Testing All Receipts", emailLines, attachments.toArray(new String[0]), activity);
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								dialog.cancel();
							}
						});
					}
				}.start();
				return;
			}
			buildPDF(activity, converter, stylePath, dictionary, workOrderId, workOrderArgs, datestamp, signature, signee, dateScheduled, timeScheduled, isInvoice, params);
			return;
		} catch (Exception e) {
			// A failure here is blamed on missing images when the header or footer file does not
			// exist; otherwise a generic toast is shown. baseHasClicked is released so Save can be
			// pressed again.
			AndroidFile file = new AndroidFileImpl();
			if (file.fileExists(headerPath) && file.fileExists(footerPath)) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(activity, "Error while building receipt.  Please try again or, if the problem persists, then please contact technical support.", Toast.LENGTH_SHORT).show();
					}
				});
				e.printStackTrace();
				Log.d("TA: Errors", "Error in attempting to build receipt");
				Log.d("TA: Errors", e.toString());
			} else {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new AlertDialog.Builder(activity).setIconAttribute(android.R.attr.alertDialogIcon)
								.setTitle(R.string.Error).setMessage(R.string.MissingHeaderOrFooterImage)
								.setNeutralButton(R.string.OK, null).show();
					}
				});
				e.printStackTrace();
				Log.d("TA: Errors", "Missing header and footer");
			}
			activity.baseHasClicked = false;
			cursor.close();
		}
	}

	/**
	 * Resolves both paths with getCanonicalFile, which removes ".." parts and follows links, and
	 * accepts the file only when it lies strictly below the folder. "[1][a/../../x].pdf" resolves
	 * above it and throws IOException. The returned path is the unresolved dir + "/" + fileName.
	 */
	private static String outputPathInside(String dir, String fileName) throws IOException
	{
		File base = new File(dir).getCanonicalFile();
		File target = new File(base, fileName).getCanonicalFile();
		if (!target.getPath().startsWith(base.getPath() + File.separator)) {
			throw new IOException("Output file is outside " + dir + ": " + fileName);
		}
		return dir + "/" + fileName;
	}

	/**
	 * Runs on buildPDF's worker thread once the PDF exists. It marks the billing rows signed off,
	 * folds each equipment's Work Performed into SignedOffWP, and records the signature and the
	 * collateral rows. COD orders are completed when configAutoCompleteCOD is true or missing.
	 * Finally, on the UI thread, configReceiptEmailSelection decides the email question:
	 * "autoYes", "autoNo", or anything else, which asks.
	 */
	private static void pdfSuccessfullyGenerated(final BaseActivity activity, final String[] mAttributesBindArgsArray, String mobileSignature, String mobileTechId, String mobileSignatureName, final String workOrderId, final String dateScheduled, final String timeScheduled, final boolean currentWOCOD) {
        
        // Mark the items of every billing table as signed off
        String[] mSignedOffTables = {"wo_flat_rate_list", "wo_labor_list", "wo_material_list", "wo_other_list", "wo_transaction_list", "wo_transaction_line_list", "wo_discount_list"};
        
        for (int i = 0; i < mSignedOffTables.length; i++) {
        	// The bind array is build_receipt's {workOrderId}, so each table's update is keyed by
        	// the work order id.
        	TechAnywhereDroid.getDatabase(activity).execSQL(Query.updateSignedOffValuesForTable(mSignedOffTables[i]), mAttributesBindArgsArray);
        }
        
        // Update the display of equipment on receipts
        Cursor mWOReceiptEquipmentCursor = TechAnywhereDroid.getDatabase(activity).rawQuery("SELECT [Work Performed], [Equipment Id], SignedOffWP FROM wo_equipment_list WHERE [Work Order Id] = ? AND Specified = 'y' AND lower(Inactive) = 'n' AND ( [Equipment Id] IN (SELECT [Equipment Id] FROM wo_labor_list WHERE [Work Order Id] = ? AND SignedOff = 'n') OR [Equipment Id] IN (SELECT [Equipment Id] FROM wo_material_list WHERE [Work Order Id] = ? AND SignedOff = 'n') OR [Equipment Id] IN (SELECT [Equipment Id] FROM wo_other_list WHERE [Work Order Id] = ? AND SignedOff = 'n') OR [Work Performed] != '')", new String[] {workOrderId, workOrderId, workOrderId, workOrderId});
    
        if (mWOReceiptEquipmentCursor.moveToFirst()) {
        	
    		while (!mWOReceiptEquipmentCursor.isAfterLast()) {
    			// Merges texts: both empty gives ""; only one present keeps that one; both present
    			// gives SignedOffWP, a newline, then Work Performed. "Checked coils" plus
    			// "Replaced filter" becomes two lines.
    			String[] mEquipmentBindArgs = new String[] {(mWOReceiptEquipmentCursor.getString(0).equals("") && mWOReceiptEquipmentCursor.getString(2).equals("") ? "" : (mWOReceiptEquipmentCursor.getString(0).equals("") ? mWOReceiptEquipmentCursor.getString(2) : (mWOReceiptEquipmentCursor.getString(2).equals("") ? mWOReceiptEquipmentCursor.getString(0) : mWOReceiptEquipmentCursor.getString(2) + "\n" + mWOReceiptEquipmentCursor.getString(0)))), workOrderId, mWOReceiptEquipmentCursor.getString(1)};
    	        TechAnywhereDroid.getDatabase(activity).execSQL("UPDATE wo_equipment_list SET SignedOffWP = ? WHERE [Work Order Id] = ? AND [Equipment Id] = ?", mEquipmentBindArgs);
    	        
    			mEquipmentBindArgs = new String[] {workOrderId, mWOReceiptEquipmentCursor.getString(1)};
    	        // Work Performed is cleared after being merged, so the next receipt shows only
    	        // work added later.
    	        TechAnywhereDroid.getDatabase(activity).execSQL("UPDATE wo_equipment_list SET [Work Performed] = '' WHERE [Work Order Id] = ? AND [Equipment Id] = ?", mEquipmentBindArgs);

    			mWOReceiptEquipmentCursor.moveToNext();
    		}
    	}

        // The same timestamp serves as RN of the signature and of the receipt collateral
        String mSignatureRn = Long.toString(System.currentTimeMillis());
		// From build_receipt the three values arrive as the timestamp, the signature string and
		// the signee name, in that order. The millisecond RN is reused for the receipt's
		// collateral row below.
		TechAnywhereDroid.getDatabase(activity).execSQL("INSERT INTO wo_signature_list VALUES (?, ?, ?, ?, '', 'n', ?)",new String[] {workOrderId, mobileSignature, mobileTechId, mobileSignatureName, mSignatureRn});
            
        // Collateral category: invoice for COD work orders, receipt otherwise
        String receiptOrInvoice = currentWOCOD ? "Invoice" : "Receipt";
        
        // Queues the PDF for upload by its path relative to the Collateral folder.
        TechAnywhereDroid.getDatabase(activity).execSQL("INSERT INTO collateral_uploads (WorkOrderId, File) VALUES(?,?)", new String[] {workOrderId, woPlusTime + "/" + woPlusTime + ".pdf"});
        
        try {
			if (TechAnywhereDroid.configs.getBoolean("configSignatureUploads")) {
				TechAnywhereDroid.getDatabase(activity).execSQL("INSERT INTO collateral_uploads (WorkOrderId, File) VALUES(?,?)", new String[] {workOrderId, woPlusTime + "/" + woPlusTime + "[Signature].jpeg"});
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Log.d("TA: Errors","Missing config: configSignatureUploads");
		}

        // Create collateral record for collateral table
        String mTechName = TechAnywhereDroid.TechnicianId;
        Cursor mTechNameCursor = TechAnywhereDroid.getDatabase(activity).rawQuery("SELECT tech_name FROM tech_info_list WHERE tech_id = ?", new String[] {TechAnywhereDroid.TechnicianId});

        // Falls back to the technician id when no name is stored or the name is blank.
        if (mTechNameCursor.moveToFirst() && !mTechNameCursor.getString(0).trim().equals("")) {
            mTechName = mTechNameCursor.getString(0);
        }
        
		mTechNameCursor.close();

        // Receipt collateral row: FMViewable "y", ReceiptViewable "n", Transmitted "n", with the
        // signature's RN.
        String[] mCollateralValues = {workOrderId, "", receiptOrInvoice, receiptOrInvoice + " for Work Order " + workOrderId + " From Technician " + mTechName, woPlusTime + ".pdf", mSignatureRn, "y", "n"};
	    TechAnywhereDroid.getDatabase(activity).execSQL("INSERT INTO wo_collateral_list ([Work Order Id], [Equipment Id], Category, [Collateral Description], File, RN, Transmitted, FMViewable, ReceiptViewable) VALUES (?, ?, ?, ?, ?, ?,'n', ?, ?)", mCollateralValues);
        
	    try {
			if (TechAnywhereDroid.configs.getBoolean("configSignatureUploads")) {
			    // The same array is reused for the signature JPEG row, with a fresh millisecond RN
			    // so it does not repeat the receipt's.
			    mCollateralValues[2] = "Signature";
			    mCollateralValues[3] = "Signature for Work Order " + workOrderId.toString();
			    mCollateralValues[4] = woPlusTime + "[Signature].jpeg";
			    mCollateralValues[5] = Long.toString(System.currentTimeMillis());
			    mCollateralValues[6] = "y";
			    TechAnywhereDroid.getDatabase(activity).execSQL("INSERT INTO wo_collateral_list ([Work Order Id], [Equipment Id], Category, [Collateral Description], File, RN, Transmitted, FMViewable, ReceiptViewable) VALUES (?, ?, ?, ?, ?, ?,'n', ?, ?)", mCollateralValues);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Log.d("TA: Errors","Missing config: configSignatureUploads");
		}
        
	    mWOReceiptEquipmentCursor.close();
        
        // Auto complete the work order if new config variable is on
		boolean mAutoCompleteCOD = true;

        try {
        	mAutoCompleteCOD = TechAnywhereDroid.configs.getBoolean("configAutoCompleteCOD");
        } catch (JSONException e) {
        	mAutoCompleteCOD = true;
        }
        
        // Only COD orders are completed here. Non-COD completion is decided later, after the email
        // question.
        if (currentWOCOD && mAutoCompleteCOD) {
            completeWO(activity, workOrderId, dateScheduled, timeScheduled);
        }
        
        // Build the email.  However, some settings answer the email question automatically, and others ask the user.
        activity.runOnUiThread( new Runnable()
        {
	        public void run()
	        {
	    		// How the receipt email question is answered, per config
	    		String configDisplayReceiptEmailActivity = "manual";
	    		
	    		try {
					configDisplayReceiptEmailActivity = TechAnywhereDroid.configs.getString("configReceiptEmailSelection");
				} catch (JSONException e1) {
					configDisplayReceiptEmailActivity = "manual";
				}
				
	    		// Always send the email
	    		if (configDisplayReceiptEmailActivity.equals("autoYes")) {
	    			positiveEmailResponse(activity, workOrderId, dateScheduled, timeScheduled);
	    		}
	    		// Never send the email
	    		else if (configDisplayReceiptEmailActivity.equals("autoNo")) {
	    			negativeEmailResponse(activity, currentWOCOD, seperateActivity, false, workOrderId, dateScheduled, timeScheduled);
	    		}
	    		// Ask the user
	    		else {
		            // Yes opens the mail chooser. No ends the flow without viewing. View opens the
		            // PDF first and then ends the same way. The dialog cannot be cancelled, so the
		            // flow always continues.
		            DialogInterface.OnClickListener mPositiveDialogListener = new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int whichButton) {
		                    	positiveEmailResponse(activity, workOrderId, dateScheduled, timeScheduled);
		                    }
		            };
		            
		            DialogInterface.OnClickListener mNegativeDialogViewListener = new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                    	negativeEmailResponse(activity, currentWOCOD, seperateActivity, true, workOrderId, dateScheduled, timeScheduled);
	                    }
		            };

		            DialogInterface.OnClickListener mNegativeDialogCrossListener = new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                    	negativeEmailResponse(activity, currentWOCOD, seperateActivity, false, workOrderId, dateScheduled, timeScheduled);
	                    }
		            };
		            
					new AlertDialog.Builder(activity).setIconAttribute(android.R.attr.alertDialogIcon).setTitle(R.string.EmailReceipt).setMessage(R.string.SendEmailAtThisTimeQuestion).setPositiveButton(R.string.YES,mPositiveDialogListener).setNeutralButton(R.string.NO,mNegativeDialogCrossListener).setNegativeButton(R.string.VIEW,mNegativeDialogViewListener).setCancelable(false).show();

	    		}
	        }
	    });
	}


	/**
	 * Reuses the link-wait dialog when there is one, otherwise shows a new one, then does all PDF
	 * work on a worker thread. Appendices A (metrics), B (refrigerant) and C (images) are each
	 * written to their own file only when their config is on and their query returns rows. The
	 * main document follows, and when any appendix exists, main and appendices are merged in A, B,
	 * C order into <woPlusTime>.pdf. The dialog is closed in finally, success or not.
	 */
	public static void buildPDF(final BaseActivity activity, final PdfConverter pdfHelper, final String styleFile, final JSONObject map, final String workOrderId, final String[] mAttributesBindArgsArray,final String mobileSignature,final String mobileTechId,final String mobileSignatureName, final String dateScheduled, final String timeScheduled, final boolean currentWOCOD, final ReceiptParams params) {
		// All work during receipt generation occurs in an independent thread
		final ProgressDialog dialog;
		
		if (params != null && params.getDialog() != null) {
			dialog = params.getDialog();
			dialog.setMessage(activity.getString(R.string.GeneratingSomethingDotDotDot, !currentWOCOD ? "receipt" : "invoice"));
		}
		else {
			dialog = ProgressDialog.show(activity, activity.getString(R.string.PleaseWait), activity.getString(R.string.GeneratingSomethingDotDotDot, !currentWOCOD ? "receipt" : "invoice"));
		}

        new Thread() {
        		public void run() {
        			try {
                		// Appendix A: Metrics
                		boolean appendixA = false;
            			String configDisplayMetricsOnReceipts;
            			
            			try {
            				configDisplayMetricsOnReceipts = TechAnywhereDroid.configs.getBoolean("configDisplayMetricsOnReceipts") ? "Y" : "N";
            			} catch (JSONException e) {
            				e.printStackTrace();
            				configDisplayMetricsOnReceipts = "N";
            			}

        				if (configDisplayMetricsOnReceipts.equals("Y")) {
            			    // The |variable| placeholders in appendixequipSQL are filled from the
            			    // map before the query runs to count rows.
            			    String metricsSQL = PdfConverter.removeStaticVariables(map.getString("appendixequipSQL"), map);

            				Cursor mSQLQuery = TechAnywhereDroid.getDatabase(activity).rawQuery(metricsSQL, null);
            				
            				if (mSQLQuery.getCount() > 0) {
            					appendixA = true;
            				}

            				mSQLQuery.close();
            			}
                        
            			String appendixAFile = Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Collateral/" + woPlusTime + "/" + woPlusTime + "_appendixA.pdf";

            			if (appendixA) {
                        	JSONObject metricsMap = new JSONObject();
                        	
                        	// These variables are needed in pdfConverter to accomplish formatting
                        	metricsMap.put("shortheader", map.getString("shortheader"));

                        	// Pass along objects needed to build template
                            metricsMap.put("metricsSQL", map.getString("metricsSQL"));
                            metricsMap.put("appendixequipSQL", map.getString("appendixequipSQL"));
                            metricsMap.put("equipmentTableKeepTogetherVariable", map.getString("equipmentTableKeepTogetherVariable"));
                            metricsMap.put("MetricColumnWidths", map.getString("MetricColumnWidths"));
                            metricsMap.put("woTechRn", map.getString("woTechRn"));
                            metricsMap.put("workOrderId", map.getString("workOrderId"));
                            metricsMap.put("generalwoinfoSQL", map.getString("generalwoinfoSQL"));
                            metricsMap.put("datestamp", map.getString("datestamp"));
                            metricsMap.put("dateScheduled", map.getString("dateScheduled"));
                            metricsMap.put("timeScheduled", map.getString("timeScheduled"));
                            
                        	pdfHelper.pdfConverter(activity, "MetricsAppendixA.txt", TechAnywhereDroid.getDatabase(activity), metricsMap, appendixAFile, "", true, "A", true);
                		}
            			
                		// Appendix B: Refrigerant
                		boolean appendixB = false;
            			String configDisplayRefTrackingOnReceipts;
            			
            			try {
            				configDisplayRefTrackingOnReceipts = TechAnywhereDroid.configs.getBoolean("configDisplayRefTrackingOnReceipts") ? "Y" : "N";
            			} catch (JSONException e) {
            				e.printStackTrace();
            				configDisplayRefTrackingOnReceipts = "N";
            			}

            			if (configDisplayRefTrackingOnReceipts.equals("Y")) {
            				// The LEFT JOINs keep rows without leak descriptions, and the CASE
            				// expressions turn their NULLs into "".
            				Cursor mSQLQuery = TechAnywhereDroid.getDatabase(activity).rawQuery("SELECT SystemId, SystemName, SerialNumber, Manufacturer, Model, LeakRepaired, CASE WHEN LeakLocationDescription IS NULL THEN '' ELSE LeakLocationDescription END AS [LeakLocationDescription], CASE WHEN LeakFaultDescription IS NULL THEN '' ELSE LeakFaultDescription END AS [LeakFaultDescription], CASE WHEN LeakActionDescription IS NULL THEN '' ELSE LeakActionDescription END AS [LeakActionDescription], AmountAdded, AmountRecovered, RefrigerantType, LeakCheckMethod1, Comments, LeakCheckMethod2 FROM wo_refrigerant_tracking_list LEFT JOIN static_leak_action_list ON static_leak_action_list.LeakActionRN = wo_refrigerant_tracking_list.LeakActionRN LEFT JOIN static_leak_fault_list ON static_leak_fault_list.LeakFaultRN = wo_refrigerant_tracking_list.LeakFaultRN LEFT JOIN static_leak_location_list ON static_leak_location_list.LeakLocationRN = wo_refrigerant_tracking_list.LeakLocationRN WHERE wo_refrigerant_tracking_list.[Work Order Id] = ?", new String[] {workOrderId});
            				
            				if (mSQLQuery.getCount() > 0)
            					appendixB = true;

            				mSQLQuery.close();
            			}

                		String outputFile = Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Collateral/" + woPlusTime + "/" + woPlusTime + ".pdf";
            			
            			String appendixBFile = Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Collateral/" + woPlusTime + "/" + woPlusTime + "_appendixB.pdf";

            			if (appendixB) {
                        	JSONObject metricsMap = new JSONObject();
                        	
                        	metricsMap.put("shortheader", map.getString("shortheader"));

                        	// Pass along the work order ID
                            metricsMap.put("workOrderId", workOrderId);
                            
                			// Appendix B carries today's date as MM/dd/yyyy and the technician's
                			// name.
                			SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
                			String dateSent = dateFormat.format(Calendar.getInstance(Locale.getDefault()).getTime());

                            metricsMap.put("date",dateSent);
                            metricsMap.put("techName",TechAnywhereDroid.getTechName(activity));
                            
                            pdfHelper.pdfConverter(activity, Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Temp/customFiles/RefAppendixB.txt", TechAnywhereDroid.getDatabase(activity), metricsMap, appendixBFile, "", true, "B", true);
                		}

                		// Appendix C: Images
                		boolean appendixC = false;
            			String configDisplayPicsOnReceipts;
            			
            			try {
            				configDisplayPicsOnReceipts = TechAnywhereDroid.configs.getBoolean("configDisplayPicsOnReceipts") ? "Y" : "N";
            			} catch (JSONException e) {
            				e.printStackTrace();
            				configDisplayPicsOnReceipts = "N";
            			}

            			if (configDisplayPicsOnReceipts.equals("Y")) {
            				Cursor mSQLQuery = TechAnywhereDroid.getDatabase(activity).rawQuery("SELECT * FROM wo_collateral_list WHERE [Work Order Id] = ? AND lower(ReceiptViewable) = 'y'", new String[] {workOrderId});
            				
            				if (mSQLQuery.getCount() > 0)
            					appendixC = true;

            				mSQLQuery.close();
            			}
            			
            			String appendixCFile = Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Collateral/" + woPlusTime + "/" + woPlusTime + "_appendixC.pdf";

            			if (appendixC) {
                        	JSONObject metricsMap = new JSONObject();
                        	
                        	metricsMap.put("shortheader", map.getString("shortheader"));

                        	// Pass along the work order ID
                            metricsMap.put("workOrderId", workOrderId);
                            metricsMap.put("dateScheduled", dateScheduled);
                            metricsMap.put("timeScheduled", timeScheduled);
                            
                            // These SQL statements are used by pdfConverter to build the image appendix
                            metricsMap.put("headingSQL", "SELECT [Site Name] FROM wo_list WHERE [Work Order Id] = '|workOrderId|' AND [Date Scheduled] = '|dateScheduled|' AND [Time Scheduled] = '|timeScheduled|'");
                            metricsMap.put("imageSQL", "SELECT File, [Collateral Description] FROM wo_collateral_list WHERE [Work Order Id] = '|workOrderId|' AND ReceiptViewable = 'y'");
                            metricsMap.put("sdcardPath", Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Collateral/");
                            
                            pdfHelper.pdfConverter(activity, Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Temp/customFiles/ImageAppendixC.txt", TechAnywhereDroid.getDatabase(activity), metricsMap, appendixCFile, "", true, "C", true);
                		}

            			// With appendices the main receipt is written apart and merged afterwards
            			if (appendixA || appendixB || appendixC)
                			outputFile = Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Collateral/" + woPlusTime + "/" + woPlusTime + "_main.pdf";
            			
            			// With a share link, the configured defaultXOiSQL replaces the built-in
            			// query when present, after "~" is turned into "|".
            			if (params != null && params.getVisionLink() != null && !params.getVisionLink().trim().equals("")) {
            				String mVisionSQL = "SELECT 'XOi Vision Review', 'Date of Visit: 2020-05-11\\nThank you for choosing ... link: <a href=''|xoiLink|''>XOi Link</a>'";
            				
                			try {
                				mVisionSQL = TechAnywhereDroid.configs.getString("defaultXOiSQL");
                				mVisionSQL = mVisionSQL.replaceAll("~", "|");
                			} catch (JSONException e) {
                				e.printStackTrace();
                			}
                			
            				// The link lands inside an SQL string literal, so its quotes are doubled
            				mVisionSQL = mVisionSQL.replace("|xoiLink|", params.getVisionLink().replace("'", "''"));
                			
                			// "SELECT '1'" yields one row, so the link section is rendered; the
                			// 1=2 queries yield none and hide it.
                			map.put("xoiCountSQL", "SELECT '1'");
                			map.put("xoiSQL", mVisionSQL);
            			}
            			else {
            				map.put("xoiCountSQL", "SELECT * FROM wo_list WHERE 1=2");
            				map.put("xoiSQL", "SELECT * FROM wo_list WHERE 1=2");
            			}
            			
            			// Create the main receipt
            			pdfHelper.pdfConverter(activity, styleFile, TechAnywhereDroid.getDatabase(activity), map, outputFile, TechAnywhereDroid.configs.getString("configDBClientNumber"), true,"",false);
            			
            			if (appendixA || appendixB || appendixC) {
                			// Now merge the multiple pdf's
                            ArrayList<String> mFileList = new ArrayList<String>();
                            mFileList.add(Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Collateral/" + woPlusTime + "/" + woPlusTime + "_main.pdf");
                            
                            if (appendixA) {
                            	mFileList.add(appendixAFile);
                            }
                            
                            if (appendixB) {
                            	mFileList.add(appendixBFile);
                            }
                            
                            if (appendixC) {
                            	mFileList.add(appendixCFile);
                            }

                            // PdfCopy appends whole pages from each source into the final file;
                            // pages are numbered from 1, hence the pre-increment.
                            Document mDocument = new Document();
                            PdfCopy mPDFCopy = new PdfCopy(mDocument, new FileOutputStream(Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Collateral/" + woPlusTime + "/" + woPlusTime + ".pdf"));
                            mDocument.open();
                            PdfReader reader;
                            int numPages;
                            
                    		for (int ii = 0; ii < mFileList.size(); ii++) { 
                    		    reader = new PdfReader(mFileList.get(ii));
                    		    numPages = reader.getNumberOfPages();
                    		    
                    		    // A 3-page source adds pages 1, 2 and 3, in order.
                    		    for (int page = 0; page < numPages;) { 
                    		    	mPDFCopy.addPage(mPDFCopy.getImportedPage(reader, ++page)); 
                    		    }
                    		    
                    		    // Frees the reader's data held by the copy before closing it, so
                    		    // memory does not grow with each merged file.
                    		    mPDFCopy.freeReader(reader); 
                    		    reader.close();
                            }
                    		
                    		mDocument.close(); 
            			}
            			
            			pdfSuccessfullyGenerated(activity, mAttributesBindArgsArray, mobileSignature, mobileTechId, mobileSignatureName, workOrderId, dateScheduled, timeScheduled, currentWOCOD);
            		} catch (Exception e) {
            			// baseHasClicked is released so the user can save again. A
            			// FileNotFoundException, matched by exact class, is reported as missing
            			// images; any other error gets the generic toast.
            			activity.baseHasClicked = false;
            			
            			// Display a dialog box if/when a receipt fails to be generated due to the absence of appendix template or image files
            			if (e.getClass() == FileNotFoundException.class) {
            				// Display appropriate error dialog box
            				activity.runOnUiThread(new Runnable() {
            					public void run() {
                    	            new AlertDialog.Builder(activity)
                    	            	.setIconAttribute(android.R.attr.alertDialogIcon)
                    	            	.setTitle(R.string.Error)
                    	            	.setMessage(R.string.MissingHeaderOrFooterImage)
                    	            	.setNeutralButton(R.string.OK, null)
                    	            	.setCancelable(false)
                    	            	.show();
            					}
            				});
		
            				e.printStackTrace();
            				Log.d("TA: Errors","Missing header and footer");
            			}
            			else {
		      	              activity.runOnUiThread(new Runnable() {
			      	            public void run() {
			      	            	Toast.makeText(activity, "Error while building receipt.  Please try again or, if the problem persists, then please contact technical support.",
			      	            	Toast.LENGTH_SHORT).show();
			      	            }
		      	              });

		      	              e.printStackTrace();
		      	              Log.d("TA: Errors","Error in attempting to build receipt");
		      	              Log.d("TA: Errors", e.toString());
            			}
            			
            		} finally {
		                  // Closes the shared dialog on the UI thread in every outcome.
		                  activity.runOnUiThread(new Runnable() {
		                    public void run() {
		                    	dialog.cancel();
		                    }
		                  });
    				}
				}
		}.start();
	}
	
	
	/**
	 * Called from worker threads, so the dialog is posted to the UI thread.
	 */
	public static void buildCompanyListRetrievalError(final Activity activity) {
	      activity.runOnUiThread(new Runnable() {
	            public void run() {
	    	        new AlertDialog.Builder(activity)
	    	        	.setIconAttribute(android.R.attr.alertDialogIcon)
	    	        	.setTitle(R.string.Error)
	    	        	.setMessage(R.string.ErrorWhileBuildingRequestForCompanyList)
	    	        	.setNeutralButton(R.string.OK, null)
	    	        	.setCancelable(false)
	    	        	.show();
	            }
	          });
	}
	
	
	/**
	 * Same pattern as the retrieval error, with the processing message.
	 */
	public static void buildCompanyListProcessingError(final Activity activity) {
	      activity.runOnUiThread(new Runnable() {
	            public void run() {
	    	        new AlertDialog.Builder(activity)
	    	        	.setIconAttribute(android.R.attr.alertDialogIcon)
	    	        	.setTitle(R.string.Error)
	    	        	.setMessage(R.string.ErrorWhileProcessingCompanyListRequest)
	    	        	.setNeutralButton(R.string.OK, null)
	    	        	.setCancelable(false)
	    	        	.show();
	            }
	          });
	}

	/**
	 * Makes the same decision as negativeEmailResponse, but takes the COD flag, the
	 * separate-activity flag and the host from static fields, since onActivityResult only knows
	 * the work order. The context is used only for the end-day-travel lookup; results and finish
	 * go to the static activity.
	 */
	public static void handleEmailResponseCode(Context activityContext,
			String currentWOId, String currentWODateScheduled,
			String currentWOTimeScheduled) {
		boolean isWOONTravel = isWorkOrderOnEndDayTravel(activityContext, 
				currentWOId, currentWODateScheduled, currentWOTimeScheduled);
		boolean selectStatusAfterReceipt = false;
		boolean completeAfterReceipt = false;
		
		try {
			if (!COD)
				completeAfterReceipt = TechAnywhereDroid.configs.getBoolean("configCompleteNonCODWOsAfterReceipt");
			else
				completeAfterReceipt = TechAnywhereDroid.configs.getBoolean("configAutoCompleteCOD");
			if (!isWOONTravel) {
				selectStatusAfterReceipt = TechAnywhereDroid.configs.getBoolean("configSelectStatusAfterReceipt");
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		if (completeAfterReceipt) {
			if (seperateActivity)
				activity.setResult(2);
			else
				secondActivityResult(activity);
		} 
		else if (selectStatusAfterReceipt) {
			
			if (seperateActivity) {
				final Intent data = new Intent();
				data.putExtra("gMapsURL", activity.gMapsURL);
				activity.setResult(3, data);
			}
			else {  
				thirdActivityResult(activity); 
			}
		} 
		else {  
			if (COD) {  
				activity.setResult(55);
			} 
			else { 
				activity.setResult(1); 
			}
			activity.finish();
			return;
		} // end else if (selectStatusAfterReceipt)
		
		if (seperateActivity) {
			activity.finish();
		}
	}

	/**
	 * Maps a point in view coordinates to a character offset in the text, or -1 before the text is
	 * laid out. The line is found from y first, then the offset on that line from x.
	 */
	public static int getOffsetForPosition(TextView textView, float x, float y) {
		if (textView.getLayout() == null) {
			return -1;
		}
		final int line = getLineAtCoordinate(textView, y);
		return getOffsetAtCoordinate(textView, line,  x);
	}

	/**
	 * Subtracts the top padding, clamps y into the content area, then adds the scroll offset. In a
	 * 100 px high view with 10 px bottom padding, y is clamped to at most 89.
	 */
	private static int getLineAtCoordinate(TextView textView, float y) {
		y -= textView.getTotalPaddingTop();

		// Clamp the position to inside of the view.
		y = Math.max(0.0f, y);
		y = Math.min(textView.getHeight() - textView.getTotalPaddingBottom() - 1, y);
		y += textView.getScrollY();

		return textView.getLayout().getLineForVertical((int) y);
	}

	private static int getOffsetAtCoordinate(TextView textView, int line, float x) {
		x = convertToLocalHorizontalCoordinate(textView, x);
		return textView.getLayout().getOffsetForHorizontal(line, x);
	}

	/**
	 * Same clamping for x: remove the left padding, clamp between 0 and width minus right padding
	 * minus 1, then add the horizontal scroll.
	 */
	private static float convertToLocalHorizontalCoordinate(TextView textView, float x) {
		x -= textView.getTotalPaddingLeft();
		// Clamp the position to inside of the view.
		x = Math.max(0.0f, x);
		x = Math.min(textView.getWidth() - textView.getTotalPaddingRight() - 1, x);
		x += textView.getScrollX();
		return x;
	}

	/**
	 * Signature dialog shown inside Summary or Payment, where the flow is not a separate activity.
	 * It puts the "stillfindinglocation" marker into the host's gMapsURL, shows the legal text and
	 * a signee field, and starts a location search. Save checks the drawing and severity images
	 * and tags itself "clicked". It then builds at once, or, while the marker remains, shows a
	 * wait dialog and leaves the build to the location thread. Returns the inflated view so the
	 * host can reach the save button.
	 */
	public static View buildTrueSignatureDialog(final BaseActivity activity,
			final String currentWOId, final String currentWODateScheduled,
			final String currentWOTimeScheduled, final boolean currentWOCOD,
			final ReceiptParams receiptParams) {

		activity.gMapsURL = "stillfindinglocation";
		final View dialogView = View.inflate(activity, R.layout.signaturetruedialog, null);

		final SignatureView sigView = (SignatureView) dialogView.findViewById(R.id.sigview);

		final EditText signeeField = (EditText) dialogView.findViewById(R.id.signeeField);

		final TextView legaleseView = ((TextView) dialogView.findViewById(R.id.legalese));
		legaleseView.setMovementMethod(LinkMovementMethod.getInstance());
		try {
			legaleseView.setText(Html.fromHtml(TechAnywhereDroid.configs.getString("configSignature").replaceAll("\n", "<br>")), TextView.BufferType.SPANNABLE);
		} catch (JSONException e1) {}

		AlertDialog.Builder alert;
		// Hosts using theme four get the dialog style made for it.
		if (activity.getThemeId() == R.style.four)
			alert = new AlertDialog.Builder(activity, R.style.TrueSignatureAlertDialog);
		else
			alert = new AlertDialog.Builder(activity);
		alert.setView(dialogView);
		alert.setCancelable(false);

		final AlertDialog dialog = alert.create();
		dialog.show();

		// On click of close button
		((Button) dialogView.findViewById(R.id.btnCloseDialog)).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(final View v) {
				dialog.cancel();
			}
		});

		// On click of clear button 
		((Button) dialogView.findViewById(R.id.clear_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				sigView.clear();
			}
		});

		// On click of save button 
		final Button saveButton = (Button) dialogView.findViewById(R.id.save_button);
		// Tag states: "unclicked" until Save passes its checks, "clicked" after, and
		// "receiptGenerated" once thirdActivityResult has run. The location thread builds only on
		// "clicked".
		saveButton.setTag("unclicked");
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				final AndroidFile androidFile = new AndroidFileImpl();
				boolean displaySeverityDialog = false;
				try {
					displaySeverityDialog = TechAnywhereDroid.configs.getBoolean("configDisplaySeverityDialog");
				} catch (JSONException e1) {}
				
				if (sigView.signature().equals("")) 
				{
					Toast.makeText(activity, R.string.PleaseEnterSignature, Toast.LENGTH_SHORT).show();
				}
				else if (displaySeverityDialog && !currentWOCOD
						&& (!androidFile.fileExists(Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Temp/customFiles/yellow.jpg")
								|| !androidFile.fileExists(Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Temp/customFiles/red.jpg")
								|| !androidFile.fileExists(Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Temp/customFiles/green.jpg")))
				{
					new AlertDialog.Builder(activity).setIconAttribute(android.R.attr.alertDialogIcon).setTitle(R.string.Error).setMessage(R.string.MissingSeverityImage).setNeutralButton(R.string.OK, null).show();
				}
				else {
					saveButton.setTag("clicked");					

					if (activity.gMapsURL.equals("stillfindinglocation"))
					{
						final ProgressDialog pleaseWait = ProgressDialog.show(activity, activity.getString(R.string.PleaseWait), activity.getString(R.string.DeterminingLocation));
						Thread waitForLocation = new Thread() 
						{
							@Override
							public void run() 
							{
								// Waits for the location thread to replace the marker. This thread
								// only closes the wait dialog; the build comes from the location
								// thread's "clicked" check.
								while (activity.gMapsURL.equals("stillfindinglocation"))
								{
									try {
										Thread.sleep(500);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										pleaseWait.cancel();
									}
								});
							}
						};
						waitForLocation.start();
					}
					else 
					{
						// findViewById returns the view itself when its own id matches, so
						// build_receipt receives the signature view and finds it again the same
						// way.
						buildReceipt(signeeField, sigView.findViewById(R.id.sigview), activity,
								currentWOId, currentWODateScheduled, currentWOTimeScheduled,
								currentWOCOD, false, receiptParams);
					}
				}
			}
		});

		// get location
		requestLocationForTrueSignatureDialog(activity, false, signeeField, sigView, currentWOId, currentWODateScheduled, currentWOTimeScheduled, currentWOCOD, saveButton, receiptParams);									

		return dialogView;
	}

	/**
	 * Searches on a worker thread and handles the result by host class: Payment, or any other
	 * class, which is cast to Summary. "" raises a warning with Retry (a new search with a
	 * progress dialog) or OK (build if Save was clicked). "gpsnotenabled" shows the host's own GPS
	 * message. gMapsURL is written only after that, replacing the marker and releasing the save
	 * button's wait. A final UI task builds only when no dialog was raised and Save is tagged
	 * "clicked".
	 */
	public static void requestLocationForTrueSignatureDialog(final BaseActivity activity, final boolean showPleaseWait, 
			final EditText signeeField, final SignatureView sigView, 
			final String currentWOId, final String currentWODateScheduled, 
			final String currentWOTimeScheduled, final boolean currentWOCOD, 
			final Button saveButton, final ReceiptParams receiptParams)
	{
		final ProgressDialog pleaseWait = showPleaseWait ? ProgressDialog.show(activity, activity.getString(R.string.PleaseWait), activity.getString(R.string.DeterminingLocation)): null;

		Thread getLocationThread = new Thread(){
			// Field of the anonymous thread, so both branches and the catch can set it.
			String currentLocation;					

			@Override
			public void run() 
			{
				try {
					long configLastLocationTime = TechAnywhereDroid.DEFAULT_LOCATION_LAST_LOCATION_TIME;
					long configLocationWaitTimeout = TechAnywhereDroid.DEFAULT_LOCATION_WAIT;
					boolean configRequireGPS = false;
					boolean configUseAnyLocationImmediately = true;
					boolean configAllowPassiveLocation = true;
					try
					{
						configLastLocationTime = TechAnywhereDroid.configs.getLong("configLastLocationTime");
						configLocationWaitTimeout = TechAnywhereDroid.configs.getLong("configLocationWaitTimeout");
						configRequireGPS = TechAnywhereDroid.configs.getBoolean("configRequireGPS");
						configUseAnyLocationImmediately = TechAnywhereDroid.configs.getBoolean("configUseAnyLocationImmediately");
						configAllowPassiveLocation = TechAnywhereDroid.configs.getBoolean("configAllowPassiveLocation");
					} catch (JSONException e) { e.printStackTrace(); }

					currentLocation = GpsService.getCurrentLocation(activity,
							configLastLocationTime, configRequireGPS, configUseAnyLocationImmediately, configAllowPassiveLocation, configLocationWaitTimeout);
				} catch (Exception e) {
					e.printStackTrace();
					// Any failure counts as no location, which leads to the Retry/OK warning.
					currentLocation = "";
				}

				// Exact class check: only Payment gets the invoice wording; every other host takes
				// the Summary branch.
				if (activity.getClass() == Payment.class) {
					boolean showDialog = false;
					if (currentLocation.equals("")) {
						activity.runOnUiThread(new Runnable(){
							@Override
							public void run() {
								new AlertDialog.Builder(activity).setIconAttribute(android.R.attr.alertDialogIcon).setTitle(R.string.Warning).setMessage(R.string.NoLocationForInvoice).setPositiveButton(R.string.RETRY, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										requestLocationForTrueSignatureDialog(activity, true, signeeField, sigView, currentWOId, currentWODateScheduled, currentWOTimeScheduled, currentWOCOD, saveButton, receiptParams);
									}
								}).setNegativeButton(R.string.OK, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										activity.runOnUiThread(new Runnable(){

											@Override
											public void run() {
												if (pleaseWait != null && !activity.isFinishing()) pleaseWait.cancel();
												if (saveButton.getTag().toString().equals("clicked"))
												{
													buildReceipt(signeeField, sigView.findViewById(R.id.sigview), activity,
															currentWOId, currentWODateScheduled, currentWOTimeScheduled,
															currentWOCOD, false, receiptParams);
												}
											}
										});
									}
								}).show();
							}
						});
						// Marks that the user must answer a dialog first, so the automatic build
						// below is skipped.
						showDialog = true;

					} else if (currentLocation.equals("gpsnotenabled")) {
						activity.runOnUiThread(new Runnable(){

							@Override
							public void run() {
								((Payment) activity).showGPSDisabledMessage(activity, signeeField, sigView, saveButton);
							}
						});
						showDialog = true;

					}

					// a disabled GPS leaves no location
					activity.gMapsURL = currentLocation.equals("gpsnotenabled") ? "" : currentLocation;
					// Final copy of the flag so the posted runnable can read it.
					final boolean stopped = showDialog;

					activity.runOnUiThread(new Runnable(){
						@Override
						public void run() {
							if (pleaseWait != null && !activity.isFinishing()) pleaseWait.cancel();
							// Builds only when Save was clicked and no dialog is waiting, and
							// never for a finishing host.
							if (!activity.isFinishing() && !stopped && saveButton.getTag().toString().equals("clicked")) {

								buildReceipt(signeeField, sigView.findViewById(R.id.sigview), activity,
										currentWOId, currentWODateScheduled, currentWOTimeScheduled,
										currentWOCOD, false, receiptParams);
							}
						}
					});
				} // end if (activity.getClass() == Payment.class)
				else {
					boolean showDialog = false;
					if (currentLocation.equals("")) {
						activity.runOnUiThread(new Runnable(){
							@Override
							public void run() {
								// Same as the Payment branch but with the receipt wording, and
								// this dialog cannot be cancelled.
								new AlertDialog.Builder(activity).setIconAttribute(android.R.attr.alertDialogIcon).setTitle(R.string.Warning).setMessage(R.string.NoLocationForReceipt)
								.setPositiveButton(R.string.RETRY, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										requestLocationForTrueSignatureDialog(activity, true, signeeField, sigView, currentWOId, currentWODateScheduled, currentWOTimeScheduled, currentWOCOD, saveButton, receiptParams);
									}
								}).setNegativeButton(R.string.OK, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										activity.runOnUiThread(new Runnable(){

											@Override
											public void run() {
												if (pleaseWait != null && !activity.isFinishing()) pleaseWait.cancel();
												if (saveButton.getTag().toString().equals("clicked"))
												{
													buildReceipt(signeeField, sigView.findViewById(R.id.sigview), activity,
															currentWOId, currentWODateScheduled, currentWOTimeScheduled,
															currentWOCOD, false, receiptParams);
												}
											}
										});
									}
								}).setCancelable(false).show();
							}
						});
						showDialog = true;

					} else if (currentLocation.equals("gpsnotenabled")) {
						activity.runOnUiThread(new Runnable(){

							@Override
							public void run() {
								((Summary) activity).showGPSDisabledMessage(activity, signeeField, sigView, saveButton);
							}
						});
						showDialog = true;
					}

					// a disabled GPS leaves no location
					activity.gMapsURL = currentLocation.equals("gpsnotenabled") ? "" : currentLocation;
					final boolean stopped = showDialog;

					activity.runOnUiThread(new Runnable(){
						@Override
						public void run() {
							if (pleaseWait != null && !activity.isFinishing()) pleaseWait.cancel();
							// Same final check as the Payment branch: build only after a click and
							// without a pending dialog.
							if (!activity.isFinishing() && !stopped && saveButton.getTag().toString().equals("clicked")) {
								buildReceipt(signeeField, sigView.findViewById(R.id.sigview), activity,
										currentWOId, currentWODateScheduled, currentWOTimeScheduled,
										currentWOCOD, false, receiptParams);
							}
						}
					});
				} // end else of if (activity.getClass() == Payment.class)
			}
		};
		
		getLocationThread.start();
	}
}
