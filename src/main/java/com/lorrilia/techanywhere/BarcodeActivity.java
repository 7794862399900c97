package com.lorrilia.techanywhere;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

/**
 * The in-app barcode scanner, started for result with request code 2019. It asks the camera app
 * for a picture in Temp/barcode.tmp, decodes the barcode in it with ZXing and answers result 101
 * with the text under "code". A cancelled picture or one without a barcode answers
 * RESULT_CANCELED.
 */
public class BarcodeActivity extends BaseActivity {
	public static final int BARCODE_FOUND = 101;
	private static final int CAPTURE_REQUEST = 1;
	private static final int CAMERA_PERMISSION_REQUEST = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated activity is still waiting for the camera app's answer.
		if (savedInstanceState != null) return;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
		else
			takePicture();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
			takePicture();
		} else {
			Toast.makeText(this, "The barcode scanner needs the camera permission.", Toast.LENGTH_LONG).show();
			finish();
		}
	}

	private static File getPictureFile() {
		File folder = new File(Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Temp/");
		folder.mkdirs();
		return new File(folder, "barcode.tmp");
	}

	private void takePicture() {
		File picture = getPictureFile();
		picture.delete();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".provider", picture));
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		try {
			startActivityForResult(intent, CAPTURE_REQUEST);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "No camera app was found.", Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String code = null;
		if (resultCode == RESULT_OK) {
			code = decode(BitmapFactory.decodeFile(getPictureFile().getPath()));
			if (code == null)
				Toast.makeText(this, "No barcode was found in the picture.", Toast.LENGTH_LONG).show();
		}
		if (code == null)
			setResult(RESULT_CANCELED);
		else
			setResult(BARCODE_FOUND, new Intent().putExtra("code", code));
		finish();
	}

	/** Returns the text of the first barcode ZXing finds in the picture, or null. */
	static String decode(Bitmap picture) {
		if (picture == null) return null;
		int width = picture.getWidth();
		int height = picture.getHeight();
		int[] pixels = new int[width * height];
		picture.getPixels(pixels, 0, width, 0, 0, width, height);
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		try {
			return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints)
					.getText();
		} catch (NotFoundException e) {
			return null;
		}
	}
}
