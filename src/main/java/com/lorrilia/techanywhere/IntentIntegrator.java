package com.lorrilia.techanywhere;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

/**
 * Scans a barcode with a scanner app through the ZXing scan intent: the app answers request code
 * REQUEST_CODE with the contents in the SCAN_RESULT extras.
 */
public class IntentIntegrator {

	public static final int REQUEST_CODE = 0x0000c0de; // 49374

	private final Activity activity;

	public IntentIntegrator(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Starts the scanner app, or, when none is installed, tells the user so and returns that
	 * dialog.
	 */
	public AlertDialog initiateScan() {
		Intent intent = new Intent("com.google.zxing.client.android.SCAN");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
			return new AlertDialog.Builder(activity).setIconAttribute(android.R.attr.alertDialogIcon)
					.setTitle(R.string.Error)
					.setMessage(R.string.BarcodeScannerNotInstalled)
					.setNeutralButton(R.string.OK, null)
					.show();
		}
		activity.startActivityForResult(intent, REQUEST_CODE);
		return null;
	}

	/**
	 * Returns null for another request code, an empty result when the scan was cancelled, else the
	 * scanned contents, format and raw bytes.
	 */
	public static IntentResult parseActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode != REQUEST_CODE)
			return null;
		if (resultCode != Activity.RESULT_OK || intent == null)
			return new IntentResult();
		return new IntentResult(intent.getStringExtra("SCAN_RESULT"), intent.getStringExtra("SCAN_RESULT_FORMAT"),
				intent.getByteArrayExtra("SCAN_RESULT_BYTES"));
	}
}
