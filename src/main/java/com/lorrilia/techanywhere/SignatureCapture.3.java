package com.lorrilia.techanywhere;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;
import com.lorrilia.helpers.ReceiptParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import org.json.JSONException;
import org.json.JSONObject;

public class SignatureCapture extends BaseActivity 
{	
	private String workOrderId;
	private String dateScheduled;
	private String timeScheduled;
	private boolean saveButtonClicked = false;
	private boolean currentWOCOD;
	private BaseActivity signatureActivity;
	private ReceiptParams receiptParams = new ReceiptParams("", VISION_LINK_STATUS.RETRIEVING);

	private Activity SigCapture;
	
	private static String jpegPath;
	private static String woPlusTime;
		
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
        // Static fields are lost when the process is recreated, so the technician id and configs
        // are reloaded here. The keys must match those written when the state was saved.
        TechAnywhereDroid.TechnicianId = savedInstanceState.getString("TechId");
        TechAnywhereDroid.restoreConfigsFromString(savedInstanceState.getString("configs"));			
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data)
	{		
		if (requestCode == 3000)
		{
			handleEmailResponseCode(SignatureCapture.this, workOrderId, dateScheduled, timeScheduled);
		}
		else if (requestCode == 1)
		{
			if (resultCode == 1)
			{
				// Result code 1 is the only case where data is read, and it must then carry a
				// "location" extra. An empty value means no location was found.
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
									startActivityForResult(settingsIntent, 2);
								}
							})
						.setNegativeButton(R.string.NO, null)
						.show();
				}
				
				else if (gMapsURL.equals("gpsnotenabled"))
				{
					// "gpsnotenabled" is a marker, not a URL, so it is cleared before prompting.
					gMapsURL = "";
					showGPSDisabledMessage();
				}			
			}
		}
		
		else if (requestCode == 2)
		{
			// Request 2 is the return from the location settings screen, which either dialog can
			// open. The search restarts whatever the user changed there.
			startThreadForFindingLocation(true);
		}
	}
		

	private static void produceJPEGImage(Bitmap bitmap, String WONo, BaseActivity activity, SQLiteDatabase db)
	{
		try {
			
			// The technician id is passed as a bound argument rather than concatenated into the
			// SQL.
			Cursor cursor = db.rawQuery("SELECT tech_prefix FROM tech_info_list WHERE tech_id = ?", new String[]{TechAnywhereDroid.TechnicianId});
			String techPrefix = "";
			if (cursor.moveToFirst())
				techPrefix = cursor.getString(0);					
			cursor.close();

			
			// The signature is always scaled to 700x500 whatever its aspect ratio, so other
			// proportions are stretched.
			bitmap = Bitmap.createScaledBitmap(bitmap, 700, 500, true);
			
			// The image is compressed into the app's private files and then copied out. Each call
			// overwrites the same temp.jpeg.
			FileOutputStream fos = activity.openFileOutput("temp.jpeg", Context.MODE_PRIVATE);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fos);
			fos.flush();
			fos.close();
			
			AndroidFile myAndroidFile = new AndroidFileImpl();		    		    
	
			Calendar c = Calendar.getInstance(); 
			SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
			// The folder and the file share woPlusTime. Work order "1234" with prefix "AB" gives
			// "1234_AB_yyyyMMdd_HHmmss". With no matching tech row the prefix is empty, giving
			// "1234__" followed by the timestamp. Two calls within the same second for the same
			// order produce the same names.
			woPlusTime = WONo + "_" + techPrefix + "_" + df.format(c.getTime());			
			// jpegPath and woPlusTime are static, so they hold the latest call's values for every
			// instance.
			jpegPath = Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Collateral/" + woPlusTime + "/" + woPlusTime + "[Signature].jpeg";
			
			myAndroidFile.createDirectory(Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Collateral/" + woPlusTime);
			myAndroidFile.copyFile(activity.getFilesDir().getPath() + "/temp.jpeg", jpegPath, false);
			// An empty .nomedia file makes the Android media scanner skip this folder, which keeps
			// signatures out of gallery apps.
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
	
	public static void email(String emailAddresses, String CCAddresses, String subject, String message, String[] attachmentNames, BaseActivity activity) 
	{		
		// Request code 3000 sends the chooser's return to handleEmailResponseCode in
		// onActivityResult.
		activity.startActivityForResult(Intent.createChooser(email(activity, emailAddresses, CCAddresses, subject, message, attachmentNames), "Send mail..."), 3000);
	}	

	public static void email(String emailAddresses, String CCAddresses, String subject, String message, String[] attachmentNames, Activity activity) 
	{		
		// This overload behaves the same for a plain Activity, so the same request code applies.
		activity.startActivityForResult(Intent.createChooser(email(activity, emailAddresses, CCAddresses, subject, message, attachmentNames), "Send mail..."), 3000);
	}	
	
	public static Intent email (Activity activity, String emailAddresses, String CCAddresses, String subject, String message, String[] attachmentNames)
	{
		final Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		emailIntent.setType("application/octet-stream");
		// Addresses are split on commas or semicolons without trimming, so "a@x, b@y" yields "
		// b@y" with a leading space.
		emailIntent.putExtra(Intent.EXTRA_EMAIL, emailAddresses.split(",|;"));
		emailIntent.putExtra(Intent.EXTRA_CC, CCAddresses.split(",|;"));
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, message);
		ArrayList<Uri> uris = new ArrayList<Uri>();
		//convert from paths to Android friendly Parcelable Uri's
		for (int f = 0; f < attachmentNames.length; f++)
		{
			File fileIn = new File(attachmentNames[f]);
			// Up to KitKat a plain file URI is used. Newer releases need a content URI from the
			// FileProvider registered as the package name plus ".provider". getUriForFile throws
			// IllegalArgumentException for a file outside that provider's configured paths.
			uris.add(android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT ? Uri.fromFile(fileIn) : FileProvider.getUriForFile(activity, 
				      activity.getPackageName() + ".provider", fileIn));
		}			
		emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

		return emailIntent;
	}
	
	public static void emailLorriLia(String emailAddresses, String CCAddresses, String subject, ArrayList<String> message, String[] attachmentNames, Activity activity) 
	{
		final Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, emailAddresses.split(",|;"));
		emailIntent.putExtra(Intent.EXTRA_CC, CCAddresses.split(",|;"));
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		// The message lines are joined with newlines into a single body.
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
		// Request code 0 matches no branch in onActivityResult, so the result is ignored.
		activity.startActivityForResult(Intent.createChooser(emailIntent, "Send mail..."), 0);
	}	
	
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
					 startActivityForResult(settingsIntent, 2);
				}
			});
		builder.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface arg0, int arg1) 
				{
					// The receipt is built without a location only if save was pressed. Otherwise
					// NO just closes the dialog.
					if (saveButtonClicked)
						buildReceipt(null, findViewById(R.id.signature_dialog_layout), signatureActivity, workOrderId, dateScheduled, timeScheduled, currentWOCOD, true, receiptParams);
				}
			});
		// The dialog cannot be cancelled, so the user has to choose YES or NO.
		builder.setCancelable(false);
		builder.create().show();			
	}	
	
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
				// Both spellings get the same default. Later company overrides write only
				// "flatrateSQL".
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
				// Receipts set no pay list, payment or discount SQL, and only the lowercase
				// flat-rate key.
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
		
		// A missing setting counts as false, so metrics fall back to the blank default SQL.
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
		// This default has to be put before the company widths below so they can replace it.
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
			// get keeps whatever JSON type the setting holds. The other width overrides are read
			// as strings.
			if (receiptSQLs.has("InvoiceLaborTotalColumnWidths"))
				JSON.put("LaborTotalColumnWidths", receiptSQLs.get("InvoiceLaborTotalColumnWidths"));					
		}
		else
		{
			if (receiptSQLs.has("LaborTotalColumnWidths"))
				JSON.put("LaborTotalColumnWidths", receiptSQLs.get("LaborTotalColumnWidths"));	
		}			
		
		// All three width defaults are set first. Only the overrides that follow can change them.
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
					// Company overrides are keyed by "invoice" plus the name. The name lowercased
					// plus "SQL" gives the template key, so "LaborTotal" replaces "labortotalSQL"
					// and "FlatRate" replaces only "flatrateSQL", never "flatRateSQL". In the
					// stored text "~" becomes "|" and carriage returns become newlines, so "a~b\r"
					// turns into "a|b\n".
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
					// Receipts use the same mapping with the "receipt" prefix. This list has no
					// Discounts entry, so receipts never get a discounts override.
					JSON.put(sqls[i].toLowerCase(Locale.getDefault()) + "SQL", receiptSQLs.getString(config).replaceAll("~", "|").replaceAll("\r", "\n"));
				}
			}			
		}
		
		JSON.put("xoiSQL","SELECT * FROM wo_list WHERE 1=2");			//not used in TA, but the key must exist
		JSON.put("xoiCountSQL","SELECT * FROM wo_list WHERE 1=2");		//not used in TA, but the key must exist
		
		//add the company specific list of sql statements depending on call type
		//get the call type for woNo...dateSched
		String [] args = {workOrderId, dateScheduled};
		// If no row matches the work order and date, the call-type pass is skipped and the earlier
		// values stand.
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
					// The call-type pass runs last, so it wins over both the defaults and the
					// plain invoice or receipt overrides. A call type "PM" looks up
					// "pminvoiceLabor".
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
}
