package com.lorrilia.techanywhere;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;
import com.lorrilia.helpers.ReceiptParams;
import com.lorrilia.pdf.PdfConverter;
import com.itextpdf.text.Document;
import com.itextpdf.text.pdf.PdfCopy;
import com.itextpdf.text.pdf.PdfReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import org.json.JSONException;
import org.json.JSONObject;

public class SignatureCapture extends BaseActivity {
	
    /**
     * Passed unchanged to every negativeEmailResponse call.
     */
    private static boolean seperateActivity = true;
    /**
     * One value serves as both the collateral folder name and the file stem. The paths built in
     * buildPDF and the rows in pdfSuccessfullyGenerated must agree on it.
     */
    private static String woPlusTime;
    
	/**
	 * Runs after the receipt PDF has been written, and on buildPDF's background thread. It marks
	 * the billing rows signed off and folds each equipment row's Work Performed into SignedOffWP.
	 * It then stores the signature, queues the uploads and collateral rows, and may complete a COD
	 * work order. The email question is handed to the UI thread last.
	 */
	private static void pdfSuccessfullyGenerated(final BaseActivity activity, final String[] mAttributesBindArgsArray, String mobileSignature, String mobileTechId, String mobileSignatureName, final String workOrderId, final String dateScheduled, final String timeScheduled, final boolean currentWOCOD) {
        
        // Mark the items of every billing table as signed off
        String[] mSignedOffTables = {"wo_flat_rate_list", "wo_labor_list", "wo_material_list", "wo_other_list", "wo_transaction_list", "wo_transaction_line_list", "wo_discount_list"};
        
        for (int i = 0; i < mSignedOffTables.length; i++) {
        	TechAnywhereDroid.getDatabase(activity).execSQL(Query.updateSignedOffValuesForTable(mSignedOffTables[i]), mAttributesBindArgsArray);
        }
        
        // Update the display of equipment on receipts
        Cursor mWOReceiptEquipmentCursor = TechAnywhereDroid.getDatabase(activity).rawQuery("SELECT [Work Performed], [Equipment Id], SignedOffWP FROM wo_equipment_list WHERE [Work Order Id] = ? AND Specified = 'y' AND lower(Inactive) = 'n' AND ( [Equipment Id] IN (SELECT [Equipment Id] FROM wo_labor_list WHERE [Work Order Id] = ? AND SignedOff = 'n') OR [Equipment Id] IN (SELECT [Equipment Id] FROM wo_material_list WHERE [Work Order Id] = ? AND SignedOff = 'n') OR [Equipment Id] IN (SELECT [Equipment Id] FROM wo_other_list WHERE [Work Order Id] = ? AND SignedOff = 'n') OR [Work Performed] != '')", new String[] {workOrderId, workOrderId, workOrderId, workOrderId});
    
        if (mWOReceiptEquipmentCursor.moveToFirst()) {
        	
    		while (!mWOReceiptEquipmentCursor.isAfterLast()) {
    			// When Work Performed is not empty, it is appended below the text already signed
    			// off. For example, SignedOffWP "Replaced filter" and Work Performed "Checked
    			// coil" become "Replaced filter\nChecked coil". An empty SignedOffWP takes Work
    			// Performed as it is.
    			String[] mEquipmentBindArgs = new String[] {(mWOReceiptEquipmentCursor.getString(0).equals("") && mWOReceiptEquipmentCursor.getString(0).equals("") ? "" : (mWOReceiptEquipmentCursor.getString(0).equals("") ? mWOReceiptEquipmentCursor.getString(2) : (mWOReceiptEquipmentCursor.getString(2).equals("") ? mWOReceiptEquipmentCursor.getString(0) : mWOReceiptEquipmentCursor.getString(2) + "\n" + mWOReceiptEquipmentCursor.getString(0)))), workOrderId, mWOReceiptEquipmentCursor.getString(1)};
    	        TechAnywhereDroid.getDatabase(activity).execSQL("UPDATE wo_equipment_list SET SignedOffWP = ? WHERE [Work Order Id] = ? AND [Equipment Id] = ?", mEquipmentBindArgs);
    	        
    			mEquipmentBindArgs = new String[] {workOrderId, mWOReceiptEquipmentCursor.getString(1)};
    	        // Work Performed is cleared after being copied, so the next sign-off starts with
    	        // only new text. Both updates use values already read from the cursor row.
    	        TechAnywhereDroid.getDatabase(activity).execSQL("UPDATE wo_equipment_list SET [Work Performed] = '' WHERE [Work Order Id] = ? AND [Equipment Id] = ?", mEquipmentBindArgs);

    			mWOReceiptEquipmentCursor.moveToNext();
    		}
    	}

        // The same timestamp serves as RN of the signature and of the receipt collateral
        String mSignatureRn = Long.toString(System.currentTimeMillis());
		// mSignatureRn is reused as the RN of the receipt collateral row below, which ties the
		// signature to its receipt.
		TechAnywhereDroid.getDatabase(activity).execSQL("INSERT INTO wo_signature_list VALUES (?, ?, ?, ?, '', 'n', ?)",new String[] {workOrderId, mobileSignature, mobileTechId, mobileSignatureName, mSignatureRn});
            
        // Collateral category: invoice for COD work orders, receipt otherwise
        String receiptOrInvoice = currentWOCOD ? "Invoice" : "Receipt";
        
        // The path is relative: folder woPlusTime, then file woPlusTime.pdf. It matches the file
        // buildPDF writes under Collateral.
        TechAnywhereDroid.getDatabase(activity).execSQL("INSERT INTO collateral_uploads (WorkOrderId, File) VALUES(?,?)", new String[] {workOrderId, woPlusTime + "/" + woPlusTime + ".pdf"});
        
        try {
			// If the key is missing, the error is logged and no signature image upload is queued.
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

        // Falls back to the technician id when no name row exists or the name is blank.
        if (mTechNameCursor.moveToFirst() && !mTechNameCursor.getString(0).trim().equals("")) {
            mTechName = mTechNameCursor.getString(0);
        }
        
		mTechNameCursor.close();

        // Values bind, in order, to the eight placeholders below; Transmitted is always inserted
        // as 'n'. The receipt row gets FMViewable 'y' and ReceiptViewable 'n'.
        String[] mCollateralValues = {workOrderId, "", receiptOrInvoice, receiptOrInvoice + " for Work Order " + workOrderId + " From Technician " + mTechName, woPlusTime + ".pdf", mSignatureRn, "y", "n"};
	    TechAnywhereDroid.getDatabase(activity).execSQL("INSERT INTO wo_collateral_list ([Work Order Id], [Equipment Id], Category, [Collateral Description], File, RN, Transmitted, FMViewable, ReceiptViewable) VALUES (?, ?, ?, ?, ?, ?,'n', ?, ?)", mCollateralValues);
        
	    try {
			if (TechAnywhereDroid.configs.getBoolean("configSignatureUploads")) {
			    // The array is reused. Index 1 (blank equipment) and index 7 (ReceiptViewable 'n')
			    // keep the receipt's values.
			    mCollateralValues[2] = "Signature";
			    mCollateralValues[3] = "Signature for Work Order " + workOrderId.toString();
			    mCollateralValues[4] = woPlusTime + "[Signature].jpeg";
			    // The signature row gets its own RN, taken from the clock at this point.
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

        // If the key is missing, auto-completion stays on.
        try {
        	mAutoCompleteCOD = TechAnywhereDroid.configs.getBoolean("configAutoCompleteCOD");
        } catch (JSONException e) {
        	mAutoCompleteCOD = true;
        }
        
        if (currentWOCOD && mAutoCompleteCOD) {
            // Only COD work orders are completed automatically.
            completeWO(activity, workOrderId, dateScheduled, timeScheduled);
        }
        
        // Build the email.  However, some settings answer the email question automatically, and others ask the user.
        activity.runOnUiThread( new Runnable()
        {
	        public void run()
	        {
	    		// How the receipt email question is answered, per config
	    		String configDisplayReceiptEmailActivity = "manual";
	    		
	    		// If the key is missing, or holds any value other than autoYes or autoNo, the user
	    		// is asked.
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
	    			// The false argument is the one the cross (NO) button passes; VIEW passes
	    			// true.
	    			negativeEmailResponse(activity, currentWOCOD, seperateActivity, false, workOrderId, dateScheduled, timeScheduled);
	    		}
	    		// Ask the user
	    		else {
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
		            
					// NO is the neutral button and VIEW the negative one. The dialog cannot be
					// cancelled, so one of the three buttons must be chosen.
					new AlertDialog.Builder(activity).setIconAttribute(android.R.attr.alertDialogIcon).setTitle(R.string.EmailReceipt).setMessage(R.string.SendEmailAtThisTimeQuestion).setPositiveButton(R.string.YES,mPositiveDialogListener).setNeutralButton(R.string.NO,mNegativeDialogCrossListener).setNegativeButton(R.string.VIEW,mNegativeDialogViewListener).setCancelable(false).show();

	    		}
	        }
	    });
	}


	/**
	 * Builds the receipt or invoice off the UI thread and adds up to three appendices. With
	 * appendices, the main receipt is written to _main.pdf and merged into woPlusTime.pdf.
	 * Sign-off only follows on success, and the progress dialog is always cancelled.
	 */
	public static void buildPDF(final BaseActivity activity, final PdfConverter pdfHelper, final String styleFile, final JSONObject map, final String workOrderId, final String[] mAttributesBindArgsArray,final String mobileSignature,final String mobileTechId,final String mobileSignatureName, final String dateScheduled, final String timeScheduled, final boolean currentWOCOD, final ReceiptParams params) {
		// All work during receipt generation occurs in an independent thread
		final ProgressDialog dialog;
		
		// A caller-supplied dialog is reused, and only its message is changed. Otherwise a new one
		// is shown and later cancelled in the finally block.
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
            				// If the key is missing, the appendix is treated as off.
            				configDisplayMetricsOnReceipts = TechAnywhereDroid.configs.getBoolean("configDisplayMetricsOnReceipts") ? "Y" : "N";
            			} catch (JSONException e) {
            				e.printStackTrace();
            				configDisplayMetricsOnReceipts = "N";
            			}

        				// The appendix is built only when the equipment query returns at least one
        				// row.
        				if (configDisplayMetricsOnReceipts.equals("Y")) {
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
            				// If the key is missing, the appendix is treated as off.
            				configDisplayRefTrackingOnReceipts = TechAnywhereDroid.configs.getBoolean("configDisplayRefTrackingOnReceipts") ? "Y" : "N";
            			} catch (JSONException e) {
            				e.printStackTrace();
            				configDisplayRefTrackingOnReceipts = "N";
            			}

            			if (configDisplayRefTrackingOnReceipts.equals("Y")) {
            				Cursor mSQLQuery = TechAnywhereDroid.getDatabase(activity).rawQuery("SELECT SystemId, SystemName, SerialNumber, Manufacturer, Model, LeakRepaired, CASE WHEN LeakLocationDescription IS NULL THEN '' ELSE LeakLocationDescription END AS [LeakLocationDescription], CASE WHEN LeakFaultDescription IS NULL THEN '' ELSE LeakFaultDescription END AS [LeakFaultDescription], CASE WHEN LeakActionDescription IS NULL THEN '' ELSE LeakActionDescription END AS [LeakActionDescription], AmountAdded, AmountRecovered, RefrigerantType, LeakCheckMethod1, Comments, LeakCheckMethod2 FROM wo_refrigerant_tracking_list LEFT JOIN static_leak_action_list ON static_leak_action_list.LeakActionRN = wo_refrigerant_tracking_list.LeakActionRN LEFT JOIN static_leak_fault_list ON static_leak_fault_list.LeakFaultRN = wo_refrigerant_tracking_list.LeakFaultRN LEFT JOIN static_leak_location_list ON static_leak_location_list.LeakLocationRN = wo_refrigerant_tracking_list.LeakLocationRN WHERE wo_refrigerant_tracking_list.[Work Order Id] = ?", new String[] {workOrderId});
            				
            				// Any refrigerant tracking row for the work order turns the appendix
            				// on.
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
                            
                			// Month/day/year, taken from the default-locale calendar.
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
            				// If the key is missing, the appendix is treated as off.
            				configDisplayPicsOnReceipts = TechAnywhereDroid.configs.getBoolean("configDisplayPicsOnReceipts") ? "Y" : "N";
            			} catch (JSONException e) {
            				e.printStackTrace();
            				configDisplayPicsOnReceipts = "N";
            			}

            			if (configDisplayPicsOnReceipts.equals("Y")) {
            				Cursor mSQLQuery = TechAnywhereDroid.getDatabase(activity).rawQuery("SELECT * FROM wo_collateral_list WHERE [Work Order Id] = ? AND lower(ReceiptViewable) = 'y'", new String[] {workOrderId});
            				
            				// Only collateral marked ReceiptViewable, matched case-insensitively
            				// here, turns the appendix on.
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
                            // This query matches ReceiptViewable = 'y' case-sensitively, unlike
                            // the check above.
                            metricsMap.put("imageSQL", "SELECT File, [Collateral Description] FROM wo_collateral_list WHERE [Work Order Id] = '|workOrderId|' AND ReceiptViewable = 'y'");
                            metricsMap.put("sdcardPath", Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Collateral/");
                            
                            pdfHelper.pdfConverter(activity, Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Temp/customFiles/ImageAppendixC.txt", TechAnywhereDroid.getDatabase(activity), metricsMap, appendixCFile, "", true, "C", true);
                		}

            			// With appendices the main receipt is written apart and merged afterwards
            			if (appendixA || appendixB || appendixC)
                			outputFile = Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Collateral/" + woPlusTime + "/" + woPlusTime + "_main.pdf";
            			
            			if (params != null && params.getVisionLink() != null && !params.getVisionLink().trim().equals("")) {
            				// Used when defaultXOiSQL is missing from the config; in that case the
            				// exception is only printed.
            				String mVisionSQL = "SELECT 'XOi Vision Review', 'Date of Visit: 2020-05-11\\nThank you for choosing ... link: <a href=''|xoiLink|''>XOi Link</a>'";
            				
                			try {
                				mVisionSQL = TechAnywhereDroid.configs.getString("defaultXOiSQL");
                				// In the config, "~" stands in for "|", so the |name| placeholders
                				// are restored here before |xoiLink| is substituted.
                				mVisionSQL = mVisionSQL.replaceAll("~", "|");
                			} catch (JSONException e) {
                				e.printStackTrace();
                			}
                			
            				// The link lands inside an SQL string literal, so its quotes are doubled
            				mVisionSQL = mVisionSQL.replace("|xoiLink|", params.getVisionLink().replace("'", "''"));
                			
                			// A one-row count query signals that the section has content. xoiSQL
                			// supplies its text.
                			map.put("xoiCountSQL", "SELECT '1'");
                			map.put("xoiSQL", mVisionSQL);
            			}
            			else {
            				// WHERE 1=2 returns no rows, so the section is empty when there is no
            				// link.
            				map.put("xoiCountSQL", "SELECT * FROM wo_list WHERE 1=2");
            				map.put("xoiSQL", "SELECT * FROM wo_list WHERE 1=2");
            			}
            			
            			// Create the main receipt
            			pdfHelper.pdfConverter(activity, styleFile, TechAnywhereDroid.getDatabase(activity), map, outputFile, TechAnywhereDroid.configs.getString("configDBClientNumber"), true,"",false);
            			
            			if (appendixA || appendixB || appendixC) {
                			// Now merge the multiple pdf's
                            ArrayList<String> mFileList = new ArrayList<String>();
                            // The main receipt always comes first, followed by the appendices in
                            // the order A, B, C. Only appendices whose flag is set are included.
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

                            Document mDocument = new Document();
                            // The merged result takes the plain woPlusTime.pdf name. This is the
                            // same file that pdfSuccessfullyGenerated queues in collateral_uploads
                            // and records in wo_collateral_list.
                            PdfCopy mPDFCopy = new PdfCopy(mDocument, new FileOutputStream(Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Collateral/" + woPlusTime + "/" + woPlusTime + ".pdf"));
                            mDocument.open();
                            PdfReader reader;
                            int numPages;
                            
                    		for (int ii = 0; ii < mFileList.size(); ii++) { 
                    		    reader = new PdfReader(mFileList.get(ii));
                    		    numPages = reader.getNumberOfPages();
                    		    
                    		    for (int page = 0; page < numPages;) { 
                    		    	// PdfReader pages are numbered from 1. The pre-increment
                    		    	// imports pages 1 to numPages, so with 3 pages it imports 1, 2
                    		    	// and 3.
                    		    	mPDFCopy.addPage(mPDFCopy.getImportedPage(reader, ++page)); 
                    		    }
                    		    
                    		    // The reader is released from the copy before it is closed, so
                    		    // each source file is let go before the next is opened.
                    		    mPDFCopy.freeReader(reader); 
                    		    reader.close();
                            }
                    		
                    		// Closing the document finishes writing the merged file.
                    		mDocument.close(); 
            			}
            			
            			// Sign-off, signature and collateral rows are written only when every PDF
            			// step above succeeded. Any exception skips all of them.
            			pdfSuccessfullyGenerated(activity, mAttributesBindArgsArray, mobileSignature, mobileTechId, mobileSignatureName, workOrderId, dateScheduled, timeScheduled, currentWOCOD);
            		} catch (Exception e) {
            			// Reset only on failure. On success it keeps whatever value it had.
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
		                  // Runs on both success and failure. The dialog is cancelled on the UI
		                  // thread whether it was supplied by the caller or created here.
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
	 * Safe to call from any thread, since the dialog is posted to the UI thread.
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
	 * Safe to call from any thread, since the dialog is posted to the UI thread.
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
}
