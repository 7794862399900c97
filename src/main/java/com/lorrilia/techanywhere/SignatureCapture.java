package com.lorrilia.techanywhere;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrilia.helpers.CustomBarParams;
import com.lorrilia.helpers.ReceiptParams;
import com.lorrilia.helpers.XOi;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class SignatureCapture extends BaseActivity {

	public enum PATHS {
		NON_COD_WORK_ORDER, COD_WORK_ORDER, COMPLETE_NON_COD_WORK_ORDER
	}

	public enum VISION_LINK_STATUS {
		NO_LINK, RETRIEVING, CLIENT_ERROR, SERVER_ERROR, SUCCESS, DONE
	}
	
	private SignatureView sigView;
	private String workOrderId;
	private boolean currentWOCOD;
	private BaseActivity signatureActivity;
	private Activity SigCapture;
	private String dateScheduled;
	private String timeScheduled;
	private boolean full = false;
	private boolean locationRequestFinished = false, saveButtonClicked = false;
	private ReceiptParams receiptParams = new ReceiptParams("", VISION_LINK_STATUS.RETRIEVING);
	
	private static boolean COD;

	public static final int EMAIL_REQUEST_CODE = 3000;
	public static final int SETTINGS_INTENT_FOR_COMPLETION = 4000;
	public static final String STILL_FINDING_LOCATION = "stillfindinglocation";
	public static final int SETTINGS_INTENT = 2;

	private static BaseActivity activity;

	private static final String path = "new";
	private static boolean seperateActivity = true;

	private static String jpegPath;
	private static final boolean newTechAnywhere = true;
	private static String woPlusTime;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String original = "";
		gMapsURL = "";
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
		// If configSignature is missing, original stays "", the legal text is left unset, and the
		// link scan below finds nothing.
		try {
			original = TechAnywhereDroid.configs.getString("configSignature");
			// Html.fromHtml treats raw newlines as spaces, so line breaks must become <br> to
			// survive.
			original = original.replaceAll("\n", "<br>");
			final Spanned original2 = Html.fromHtml(original);
			// The cut is made at 150 characters of the markup, not of the rendered text.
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

		ArrayList<String> urls = new ArrayList<String>();
		ArrayList<String> urlTitles = new ArrayList<String>();
		ArrayList<ArrayList<Integer>> linkPositions = new ArrayList<ArrayList<Integer>>();

		// <br> goes back to a single newline so that each line break counts as one character,
		// matching the rendered text.
		String sanitized = original.replaceAll("<br>", "\n");
		String[] urlSegments = sanitized.split("<a href='");
		String[] urlTitleSegments = sanitized.split("'>");
		int lastIndex = sanitized.indexOf("<a href=");
		// Link positions count characters of the visible text. lastIndex starts at the first "<a
		// href=" and each pass adds the link text plus the plain text after "</a>". For the
		// segment "x.com'>Terms</a> more", the text length is 12 - 5 - 2 = 5 and lastIndex then
		// moves 5 + (21 - 12 - 4) = 10. Each segment must hold both "'>" and "</a>", or substring
		// gets a -1 index and throws.
		if (urlSegments.length > 0) {
			for (int i = 1; i < urlSegments.length; i++) {
				urls.add(urlSegments[i].substring(0, urlSegments[i]
						.indexOf("'>")));
				int urlTextLength = urlSegments[i].indexOf("</a>")
						- urlSegments[i].indexOf("'>") - 2;
				int start = lastIndex;
				int end = start + urlTextLength;
				ArrayList<Integer> startEnd = new ArrayList<Integer>();
				startEnd.add(start);
				startEnd.add(end);
				linkPositions.add(startEnd);
				lastIndex += urlTextLength
						+ (urlSegments[i].length()
								- urlSegments[i].indexOf("</a>") - 4);
			}
		}

		if (urlTitleSegments.length > 0) {
			for (int i = 1; i < urlTitleSegments.length; i++) {
				urlTitles.add(urlTitleSegments[i].substring(0,
						urlTitleSegments[i].indexOf("</a>")));
			}
		}

		legalese.setMovementMethod(LinkMovementMethod.getInstance());

		View clearButton = findViewById(R.id.clear_button);
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sigView.clear();
			}
		});

		View saveButton = findViewById(R.id.save_button);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AndroidFile file = new AndroidFileImpl();
				boolean displaySeverity = false;
				try {
					displaySeverity = TechAnywhereDroid.configs
							.getBoolean("configDisplaySeverityDialog");
				} catch (JSONException e1) {
				}
				// An empty string means nothing was drawn.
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
					// Until the location thread finishes, the tap is only recorded. A dialog is
					// kept up by polling every 500 ms.
					if (!locationRequestFinished) {
						// The receipt is built from locationFound() once the location request ends
						saveButtonClicked = true;
						final ProgressDialog locProgress = ProgressDialog.show(
								SigCap, getString(R.string.PleaseWait),
								getString(R.string.DeterminingLocation));
						// This thread only closes the dialog. The receipt is built by
						// locationFound().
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
						buildReceipt(null,
								findViewById(R.id.signature_dialog_layout),
								signatureActivity, workOrderId, dateScheduled,
								timeScheduled, currentWOCOD, true, receiptParams);
					}
				}
			}
		});
		
		// The lookup starts at creation so that it has usually finished by the time Save is
		// tapped.
		startThreadForFindingLocation(false);
		
		// A share link is fetched only when the integration is on and the work order has a vision
		// job. Otherwise NO_LINK is set so the receipt does not wait for one.
		if (XOi.isDeeplinkIntegrationOn() && XOi.getVisionJobIdForWorkOrderId(this, this.workOrderId) != null) {
			startThreadForBuildingShareLink(this, this.workOrderId, this.receiptParams);
		} else {
			receiptParams.setLinkStatus(VISION_LINK_STATUS.NO_LINK);
		}
	}
	
	private void startThreadForFindingLocation(final boolean progressBar) {
		// Reset so that a retry makes a pending Save wait again. The progress dialog is shown only
		// for retries.
		locationRequestFinished = false;
		final ProgressDialog locProgress = progressBar ? ProgressDialog.show(
				this, getString(R.string.PleaseWait),
				getString(R.string.DeterminingLocation)) : null;
		Thread progressThread = new Thread() {
			@Override
			public void run() {
				try {
					// The defaults are 300000 ms (5 minutes) for the age of the last fix and 30000
					// ms for the wait. All keys are read in one try, so the first missing key
					// leaves it and every later key at its default.
					long lastLocationTime = 5 * 60 * 1000;
					long waitTimeout = 30000;
					boolean requireGPS = false, userAnyLocation = true, allowPassive = true;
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
					// The result is "" when no location was found, or "gpsnotenabled" when GPS is
					// off. locationFound() handles both values.
					gMapsURL = GpsService.getCurrentLocation(SignatureCapture.this,
							lastLocationTime, requireGPS, userAnyLocation,
							allowPassive, waitTimeout);
					// locationFound() shows dialogs, so it has to run on the UI thread. It is
					// reached only when the lookup did not throw.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							locationFound();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// This is set in finally so the save button's polling loop also ends when the
					// lookup throws, not only when it succeeds.
					locationRequestFinished = true;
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

	public static void startThreadForBuildingShareLink(final Context context, final String workOrderId, final ReceiptParams receiptParams) {
		// The status is set before the thread starts, so anything reading receiptParams right
		// after this call sees RETRIEVING, not a stale value.
		receiptParams.setLinkStatus(VISION_LINK_STATUS.RETRIEVING);

		Thread worker = new Thread() {
			@Override
			public void run() {
				String response;
				try {
					String serialNumber = TechAnywhereDroid.getDBXchangePath(context);

					JSONObject requestJSON = new JSONObject();
					requestJSON.put("workOrderId", workOrderId);

					response = dbxchangeRequests.sendSpecialCallRequest(context, serialNumber, "build_vision_share_link", requestJSON);
					JSONObject responseJSON = new JSONObject(response);
					
					// The response must look like {"result":{"link":...}}. Any other shape throws
					// and ends as CLIENT_ERROR.
					String link = responseJSON.getJSONObject("result").getString("link");
					
					receiptParams.setVisionLink(link);
					receiptParams.setLinkStatus(VISION_LINK_STATUS.SUCCESS);
				} catch (Exception e) {
					e.printStackTrace();
					receiptParams.setLinkStatus(VISION_LINK_STATUS.CLIENT_ERROR);
				} finally {
					// DONE is set only when neither branch above moved the status off RETRIEVING.
					if (receiptParams.getLinkStatus() == VISION_LINK_STATUS.RETRIEVING) {
						receiptParams.setLinkStatus(VISION_LINK_STATUS.DONE);
					}
				}
			}
		};

		worker.start();

	}	
	
	
	private void locationFound() {
		if (gMapsURL.equals("")) {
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
										// Choosing OK builds the receipt without a location, but
										// only if Save was already tapped.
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
			// The marker is cleared so that later checks treat it as "no location".
			gMapsURL = "";
			showGPSDisabledMessage();
		} else if (saveButtonClicked) {
			buildReceipt(null, findViewById(R.id.signature_dialog_layout),
					signatureActivity, workOrderId, dateScheduled,
					timeScheduled, currentWOCOD, true,
					receiptParams);
		}
	}

	public static boolean checkIfInAssets(BaseActivity activity, String file) {
		AssetManager assets = activity.getAssets();
		List<String> assetsArray = null;
		try {
			// Only top-level asset names are listed, and only exact names match.
			assetsArray = Arrays.asList(assets.list(""));
		} catch (IOException e) {
		}

		return assetsArray.contains(file);
	}

	/**
	 * Returns the MD5 digest as lowercase hex, or null for a null input. BigInteger drops leading
	 * zeros, so a digest starting with 0x0F gives fewer than 32 characters.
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

	private static boolean isWorkOrderOnEndDayTravel(Context context, String workOrderId, String dateScheduled, String timeScheduled) {
		boolean onEndDayTravel = false;

		Cursor cursor = TechAnywhereDroid.getDatabase(context).rawQuery(
				"SELECT Status FROM wo_list WHERE [Work Order Id] = ? AND [Date Scheduled] = ? AND [Time Scheduled] = ?",
				new String[] { workOrderId, dateScheduled, timeScheduled });
		// When no row matches the id, date and time, the result is false.
		if (cursor.moveToFirst()) {
			// Status is trimmed before comparing, so padded values still match.
			String status = cursor.getString(0).trim();
			if (status.equals("end day travel"))
				onEndDayTravel = true;
		}
		cursor.close();
		return onEndDayTravel;
	}

	private static void positiveEmailResponse(BaseActivity activity, String workOrderId, String dateScheduled, String timeScheduled) {

		String query = "SELECT ReceiptEmailTo FROM wo_list WHERE [Work Order Id] = ?";
		Cursor cursor = TechAnywhereDroid.getDatabase(activity).rawQuery(query,
				new String[] { workOrderId });
		String emailTo = "";
		String emailCc, subject = "", body = "";
		if (cursor.moveToFirst()) {
			emailTo = cursor.getString(0);
		}
		cursor.close();
		// The subject comes from config here. Only the body and CC keys are checked below.
		subject = TechAnywhereDroid.getEmailSubjectFromConfig(activity, workOrderId, dateScheduled, timeScheduled, "RECEIPT");

		try {
			body = TechAnywhereDroid.configs.getString("configReceiptEmailBody");
			emailCc = TechAnywhereDroid.configs.getString("configCopyReceiptEmailTo");
		} catch (JSONException e) {
			e.printStackTrace();
			Log.d("TA: Errors", "Configs not properly set up - no config for either email subject or email body");
			// When either config is missing, the method returns and no email is sent.
			return;
		}
		cursor.close();
		// The attachment path depends on the static woPlusTime, which must already hold the
		// receipt's folder and file name.
		email(emailTo, emailCc, subject, body, new String[]{Environment.getExternalStorageDirectory().getPath()
				+ "/lorrilia/TechAnywhere/Collateral/" +woPlusTime+ "/" + woPlusTime + ".pdf"}, activity);
	}

	/**
	 * Result codes: 2 completes the work order, 3 asks for a new status and carries gMapsURL, 55
	 * means COD done, 1 means non-COD done.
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

		// A work order on end-day travel is never offered the status change.
		boolean travel = isWorkOrderOnEndDayTravel(activity, workOrderId, dateScheduled, timeScheduled);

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

		// Completion takes priority over the status change when both configs are on.
		if (completeAfterReceipt) {
			if (seperateActivity)
				activity.setResult(2);
			else
				secondActivityResult(activity);
		} else if (changeStatusAfterReceipt) {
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

		// In the same-activity path, the activity stays open to carry on with completion or the
		// status change.
		if (seperateActivity)
			activity.finish();
	}

	private static void secondActivityResult(BaseActivity activity) {
		// Payment finishes with the COD code instead of starting completion.
		if (activity.getClass() == Payment.class) {
			activity.setResult(55);
			activity.finish();
		} else {
			startLocationRequestForCompletingNonCOD("completed");
		}
	}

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

	private static void startLocationRequestForCompletingNonCOD(
			final String status) {
		// This uses the static activity field, which must be set before this call. An empty URL
		// and the "gpsnotenabled" marker each get their own dialog.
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

}
