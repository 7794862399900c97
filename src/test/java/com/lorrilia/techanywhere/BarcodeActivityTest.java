/*
 * Checks that BarcodeActivity, once camera permission is granted, asks the camera app for a
 * picture, then reads a Code 128 barcode from the saved image and returns its text. The picture is
 * drawn from a ZXing bit matrix and written as a PNG to the Temp path, and then the capture result
 * is delivered.
 */
package com.lorrilia.techanywhere;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.provider.MediaStore;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode gives real Bitmap pixels and PNG compression, which decoding the saved
 * picture needs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BarcodeActivityTest {

	@Test
	public void pictureOfABarcodeAnswersItsText() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		BarcodeActivity scanner = Robolectric.buildActivity(BarcodeActivity.class).setup().get();
		Intent capture = shadowOf(scanner).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());

		// the camera app's picture: a Code 128 label
		BitMatrix label = new MultiFormatWriter().encode("RTU-1001", BarcodeFormat.CODE_128, 400, 120);
		Bitmap picture = Bitmap.createBitmap(label.getWidth(), label.getHeight(), Bitmap.Config.ARGB_8888);
		// Each module of the matrix becomes one pixel, black where the matrix is set and white
		// elsewhere, at the matrix's own size.
		for (int x = 0; x < label.getWidth(); x++)
			for (int y = 0; y < label.getHeight(); y++)
				picture.setPixel(x, y, label.get(x, y) ? Color.BLACK : Color.WHITE);
		File file = new File(Environment.getExternalStorageDirectory(), "lorrilia/TechAnywhere/Temp/barcode.tmp");
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// RESULT_OK with no data intent leaves the file written above as the only source of the
		// picture.
		shadowOf(scanner).receiveResult(capture, Activity.RESULT_OK, null);

		assertEquals(101, shadowOf(scanner).getResultCode());
		assertEquals("RTU-1001", shadowOf(scanner).getResultIntent().getStringExtra("code"));
	}
}
