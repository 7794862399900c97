package com.lorrilia.techanywhere;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Toast;
import com.lorrilia.helpers.ReceiptParams;
import com.lorrilia.pdf.PdfConverter;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignatureCapture extends BaseActivity
{
	private static String woPlusTime;

	private static void build_receipt(String signee, View view, BaseActivity activity, String workOrderId, String dateScheduled, String timeScheduled, boolean isInvoice, boolean extraFlag, ReceiptParams params)
	{
		if (activity.baseHasClicked) {
			return;
		}
		activity.baseHasClicked = true;

		Calendar now = Calendar.getInstance();
		SimpleDateFormat format;
		try {
			format = new SimpleDateFormat(TechAnywhereDroid.configs.getString("configTimestampFormat"), Locale.getDefault());
		} catch (JSONException e) {
			e.printStackTrace();
			format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		}
		String datestamp = format.format(now.getTime());
		String signature = ((SignatureView) view.findViewById(R.id.sigview)).signature();
		String headerPath = "";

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
			return;
		}

		String[] workOrderArgs = {workOrderId};
		TechAnywhereDroid.getDatabase(activity).execSQL("UPDATE wo_equipment_list SET SignedOffWP = ' ' WHERE SignedOffWP IS NULL AND [Work Order Id] = ?", workOrderArgs);
		TechAnywhereDroid.getDatabase(activity).execSQL("UPDATE wo_equipment_list SET ExistingWorkPerformed = ' ' WHERE ExistingWorkPerformed IS NULL AND [Work Order Id] = ?", workOrderArgs);

		View signatureView = view.findViewById(R.id.sigview);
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
		produceJPEGImage(bitmap, workOrderId, activity, TechAnywhereDroid.getDatabase(activity));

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
			if (activity.gMapsURL.equals("") || hideLocation) {
				locationUrl = "";
			} else {
				locationUrl = "http://maps.google.com/maps?q=" + activity.gMapsURL;
			}
			String[] companyArgs = {workOrderId, dateScheduled};
			SQLiteDatabase database = TechAnywhereDroid.getDatabase(activity);

			// company specific header and footer images, falling back to the default ones
			String customFilesDir = Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Temp/customFiles/";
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
			String shortHeaderPath = headerPath.split("\\.")[0] + "_short.gif";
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

			cursor = TechAnywhereDroid.getDatabase(activity).rawQuery("SELECT value FROM persistent_dictionary WHERE key = ?", new String[] {"generate_all_receipts"});
			boolean generateAll = cursor.moveToFirst() && cursor.getString(0).equals("true");
			cursor.close();

			if (isInvoice) {
				BigDecimal totalPaid = new BigDecimal("0.00");
				BigDecimal invoiceTotal = new BigDecimal("0.00");
				BigDecimal salesTax = new BigDecimal("0.00");
				new BigDecimal("0.00");
				String[] invoiceArgs = {workOrderId};
				if (!TechAnywhereDroid.configs.getBoolean("configFullReceipt")) {
					cursor = TechAnywhereDroid.getDatabase(activity).rawQuery("SELECT [Invoice Total], [Sales Tax] FROM wo_transaction_list WHERE [Work Order Id] = ? AND Transmitted = 'n'", invoiceArgs);
				} else {
					cursor = TechAnywhereDroid.getDatabase(activity).rawQuery("SELECT SUM([Invoice Total]), SUM([Sales Tax]) FROM wo_transaction_list WHERE [Work Order Id] = ?", invoiceArgs);
				}
				if (cursor.moveToFirst()) {
					invoiceTotal = new BigDecimal(cursor.getString(0));
					salesTax = new BigDecimal(cursor.getString(1));
				}
				cursor.close();
				BigDecimal adjustedSubtotal = invoiceTotal.subtract(salesTax).setScale(2);

				if (TechAnywhereDroid.configs.getBoolean("configFullReceipt")) {
					cursor = TechAnywhereDroid.getDatabase(activity).rawQuery("SELECT SUM(Amount) FROM wo_transaction_line_list WHERE [Work Order Id] = ?", invoiceArgs);
				} else {
					cursor = TechAnywhereDroid.getDatabase(activity).rawQuery("SELECT Amount FROM wo_transaction_line_list WHERE [Work Order Id] = ? AND Transmitted = 'n'", invoiceArgs);
				}
				String totalPaidText;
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
							new AndroidFileImpl().createDirectory(storagePath + "/lorrilia/TechAnywhere/Collateral/AllInvoices_" + woPlusTime);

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
										} else if (rowData.getString(nameColumn).startsWith("invoice")) {
											hasCustomStyle = true;
										}
									}

									boolean fullReceipt = companyConfig.has("configFullReceipt") ? companyConfig.getBoolean("configFullReceipt") : true;
									String styleName = fullReceipt ? "InvoiceStyle.txt" : "InvoiceStyleShort.txt";
									if (!hasCustomStyle && !SignatureCapture.checkIfInAssets(activity, "new_[" + companyId + "]" + styleName)) {
										usingDefault.add("Invoice [" + companyId + "][" + companyName + "] appears to be using default invoice style.");
										continue;
									}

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
							emailLines.add("Result Counts: " + failures.size() + " failures, " + (customized.size() + usingDefault.size()) + " successes (" + customized.size() + " customizations).");
							SignatureCapture.emailLorriLia("qa.one@mail.example;qa.two@mail.example;qa.three@mail.example", "", "Testing All Invoices", emailLines, attachments.toArray(new String[0]), activity);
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
			}

			String stylePath;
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

	private static String outputPathInside(String dir, String fileName) throws IOException
	{
		File base = new File(dir).getCanonicalFile();
		File target = new File(base, fileName).getCanonicalFile();
		if (!target.getPath().startsWith(base.getPath() + File.separator)) {
			throw new IOException("Output file is outside " + dir + ": " + fileName);
		}
		return dir + "/" + fileName;
	}
}
