package com.lorrilia.techanywhere;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import com.lorrilia.helpers.ReceiptParams;
import org.json.JSONException;

public class SignatureCapture extends BaseActivity {
	/**
	 * Static state read by handleEmailResponseCode; it must be set before that method runs.
	 */
	private static BaseActivity activity;
	private static boolean COD;
	private static boolean seperateActivity = true;

	public enum PATHS {
		NON_COD_WORK_ORDER, COD_WORK_ORDER, COMPLETE_NON_COD_WORK_ORDER
	}

	public enum VISION_LINK_STATUS {
		NO_LINK, RETRIEVING, CLIENT_ERROR, SERVER_ERROR, SUCCESS, DONE
	}


	public static void handleEmailResponseCode(Context activityContext,
			String currentWOId, String currentWODateScheduled,
			String currentWOTimeScheduled) {
		// A work order on end-of-day travel never goes to status selection.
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

		// Completing takes precedence over status selection. If a config read fails, both flags
		// stay false and the plain result codes below are used.
		if (completeAfterReceipt) {
			// Result codes: 2 completes the order, 3 selects a status and carries gMapsURL, 55 is
			// COD and 1 is non-COD.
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

	public static int getOffsetForPosition(TextView textView, float x, float y) {
		// Returns -1 when the text has not been laid out yet.
		if (textView.getLayout() == null) {
			return -1;
		}
		final int line = getLineAtCoordinate(textView, y);
		final int offset = getOffsetAtCoordinate(textView, line,  x);
		return offset;
	}

	private static int getLineAtCoordinate(TextView textView, float y) {
		y -= textView.getTotalPaddingTop();

		// Clamp the position to inside of the view.
		y = Math.max(0.0f, y);
		// The clamp keeps y inside the content area; with height 100 and bottom padding 10, y is
		// at most 89. The scroll offset is added afterwards to reach layout coordinates.
		y = Math.min(textView.getHeight() - textView.getTotalPaddingBottom() - 1, y);
		y += textView.getScrollY();

		return textView.getLayout().getLineForVertical((int) y);
	}

	private static int getOffsetAtCoordinate(TextView textView, int line, float x) {
		x = convertToLocalHorizontalCoordinate(textView, x);
		return textView.getLayout().getOffsetForHorizontal(line, x);
	}

	private static float convertToLocalHorizontalCoordinate(TextView textView, float x) {
		x -= textView.getTotalPaddingLeft();
		// Clamp the position to inside of the view.
		x = Math.max(0.0f, x);
		x = Math.min(textView.getWidth() - textView.getTotalPaddingRight() - 1, x);
		x += textView.getScrollX();
		return x;
	}

	public static View buildTrueSignatureDialog(final BaseActivity activity,
			final String currentWOId, final String currentWODateScheduled,
			final String currentWOTimeScheduled, final boolean currentWOCOD,
			final ReceiptParams receiptParams) {

		// "stillfindinglocation" marks a location lookup still in progress. The location thread
		// always replaces it, with "" when no location was found. The save handler and its waiting
		// thread poll for that change, so every path of the thread must assign gMapsURL or the
		// wait never ends.
		activity.gMapsURL = "stillfindinglocation";
		final View dialogView = View.inflate(activity, R.layout.signaturetruedialog, null);

		final SignatureView sigView = (SignatureView) dialogView.findViewById(R.id.sigview);

		final EditText signeeField = (EditText) dialogView.findViewById(R.id.signeeField);

		final TextView legaleseView = ((TextView) dialogView.findViewById(R.id.legalese));
		// Makes links in the signature text tappable.
		legaleseView.setMovementMethod(LinkMovementMethod.getInstance());
		try {
			// HTML ignores raw newlines, so they become <br>. If the key is missing, the layout's
			// own text stays.
			legaleseView.setText(Html.fromHtml(TechAnywhereDroid.configs.getString("configSignature").replaceAll("\n", "<br>")), TextView.BufferType.SPANNABLE);
		} catch (JSONException e1) {}

		AlertDialog.Builder alert;
		if (activity.getThemeId() == R.style.four)
			alert = new AlertDialog.Builder(activity, R.style.TrueSignatureAlertDialog);
		else
			alert = new AlertDialog.Builder(activity);
		alert.setView(dialogView);
		// Back and outside taps do not dismiss the dialog; only the close button does.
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
		// The location thread reads this tag to decide whether to build the receipt itself.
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
				
				// An empty signature result blocks saving.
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
					// Set before the location check so the location thread knows a save is
					// pending.
					saveButton.setTag("clicked");					

					// When save is tapped before the location arrives, this branch only shows the
					// wait dialog. The receipt is then built by the location thread's final UI
					// step, which sees the "clicked" tag set just above.
					if (activity.gMapsURL.equals("stillfindinglocation"))
					{
						final ProgressDialog pleaseWait = ProgressDialog.show(activity, activity.getString(R.string.PleaseWait), activity.getString(R.string.DeterminingLocation));
						Thread waitForLocation = new Thread() 
						{
							@Override
							public void run() 
							{
								// Polls every 500 ms and only closes the wait dialog; it does not
								// build the receipt.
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

	public static void requestLocationForTrueSignatureDialog(final BaseActivity activity, final boolean showPleaseWait, 
			final EditText signeeField, final SignatureView sigView, 
			final String currentWOId, final String currentWODateScheduled, 
			final String currentWOTimeScheduled, final boolean currentWOCOD, 
			final Button saveButton, final ReceiptParams receiptParams)
	{
		final ProgressDialog pleaseWait = showPleaseWait ? ProgressDialog.show(activity, activity.getString(R.string.PleaseWait), activity.getString(R.string.DeterminingLocation)): null;

		Thread getLocationThread = new Thread(){
			String currentLocation;					

			@Override
			public void run() 
			{
				try {
					// Defaults are 5 minutes (300000 ms) and 30 seconds (30000 ms). If one key
					// fails to read, it and every key after it keep these defaults.
					long configLastLocationTime = 300000;
					long configLocationWaitTimeout = 30000;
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
					currentLocation = "";
				}

				if (activity.getClass() == Payment.class) {
					boolean showDialog = false;
					if (currentLocation.equals("")) {
						activity.runOnUiThread(new Runnable(){
							@Override
							public void run() {
								new AlertDialog.Builder(activity).setIconAttribute(android.R.attr.alertDialogIcon).setTitle(R.string.Warning).setMessage(R.string.NoLocationForInvoice).setPositiveButton(R.string.RETRY, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// A retry shows the wait dialog, unlike the first silent
										// lookup started when the dialog opens.
										requestLocationForTrueSignatureDialog(activity, true, signeeField, sigView, currentWOId, currentWODateScheduled, currentWOTimeScheduled, currentWOCOD, saveButton, receiptParams);
									}
								}).setNegativeButton(R.string.OK, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										activity.runOnUiThread(new Runnable(){

											@Override
											public void run() {
												// Skips cancelling while the activity is finishing.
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
					// When a warning or GPS message was shown, the automatic receipt is held back.
					// Its OK button builds the receipt instead, and RETRY runs the lookup again.
					final boolean stopped = showDialog;

					activity.runOnUiThread(new Runnable(){
						@Override
						public void run() {
							if (pleaseWait != null && !activity.isFinishing()) pleaseWait.cancel();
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
