package com.lorrilia.techanywhere;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import com.lorrilia.helpers.ReceiptParams;
import java.util.Locale;
import org.json.JSONException;
import org.json.JSONObject;

public class SignatureCapture extends BaseActivity {
	
	private static BaseActivity activity;
	private static boolean COD;
	private static boolean seperateActivity = true;
	
	/**
	 * RETRIEVING makes buildReceipt wait, and CLIENT_ERROR or SERVER_ERROR make the wrapper show a
	 * warning. Every other value, or a null status, goes straight to building.
	 */
	public enum VISION_LINK_STATUS {
		NO_LINK, RETRIEVING, CLIENT_ERROR, SERVER_ERROR, SUCCESS, DONE
	}
	
	// SQL statements for receipt building
	private static JSONObject setupSQL(Context context,
			JSONObject receiptSQLTemplate, boolean invoice, String currentWO,
			String currentDateScheduled) throws JSONException {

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
				// Both "flatRateSQL" and "flatrateSQL" get the same default. The override loops
				// below only replace the lowercase "flatrateSQL".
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

		if (TechAnywhereDroid.configs
				.getBoolean("configDisplayMetricsOnReceipts")) {
			receiptSQLTemplate.put("metricsSQL",
					TechAnywhereDroid.configs.get("defaultMetricsSQL"));
			receiptSQLTemplate.put("metricsHeadingSQL",
					TechAnywhereDroid.configs.get("defaultMetricsHeadingSQL"));
			// The keep-together flag is set to true whether or not metrics are shown.
			receiptSQLTemplate.put("equipmentTableKeepTogetherVariable", true);
		} else {
			// With metrics off, both the metrics query and its heading use the blank metrics
			// query.
			receiptSQLTemplate.put("metricsSQL",
					TechAnywhereDroid.configs.get("defaultBlankMetricsSQL"));
			receiptSQLTemplate.put("metricsHeadingSQL",
					TechAnywhereDroid.configs.get("defaultBlankMetricsSQL"));
			receiptSQLTemplate.put("equipmentTableKeepTogetherVariable", true);
		}
		receiptSQLTemplate.put("workrequestedSQL",
				TechAnywhereDroid.configs.get("defaultWorkRequestedSQL"));
		// Starts from the config default, and a matching rmteaccssqry row below replaces it.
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
		// c is reassigned by every query below. The close at the end runs on the last cursor
		// assigned.
		Cursor c = null;
		if (invoice) {
			params = new String[] { "InvoiceLaborTotalColumnWidths" };
			// Invoices look up "InvoiceLaborTotalColumnWidths", and receipts look up
			// "LaborTotalColumnWidths". Both write the same key.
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

		// The metric widths override uses the same row name for receipts and invoices.
		params = new String[] { "MetricColumnWidths" };
		c = TechAnywhereDroid
				.getDatabase(context)
				.rawQuery(
						"SELECT rmteaccssqry_dtst_qry FROM rmteaccssqry WHERE rmteaccssqry_dtst_nme = ?",
						params);
		if (c.moveToFirst()) {
			receiptSQLTemplate.put("MetricColumnWidths", c.getString(0));
		}

		// The full or short equipment and recommendation queries follow the same configFullReceipt
		// flag as the labor queries. The appendix count query also depends on the metrics flag.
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

		// Overrides are layered, and the last write to a key wins: the config defaults above, then
		// rows named "invoice"/"receipt" plus a section, then the call-type rows below. Each key
		// is the section name lowercased plus "SQL", so "LaborTotal" fills "labortotalSQL" and
		// "FlatRate" fills "flatrateSQL". Only invoices have a "Discounts" section.
		if (invoice) {
			String[] sections = { "GeneralWOInfo", "LeftHeadingTable",
					"RightHeadingTable", "AppendixEquipCount", "AppendixEquip",
					"Equip", "Labor", "LaborTotal", "Material", "Misc",
					"FlatRate", "Recommendation", "Metrics", "MetricsHeading",
					"Discounts", "WorkRequested" };
			for (int i = 0; i < sections.length; i++) {
				params = new String[] { "invoice" + sections[i] };
				c = TechAnywhereDroid
						.getDatabase(context)
						.rawQuery(
								"SELECT rmteaccssqry_dtst_qry FROM rmteaccssqry WHERE rmteaccssqry_dtst_nme = ?",
								params);
				if (c.moveToFirst()) {
					// "~" becomes "|" and each carriage return becomes a newline before storing.
					// Neither character is special in a regex, so replaceAll swaps them literally.
					// The column-width rows above are stored without this change.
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
			for (int i = 0; i < sections.length; i++) {
				params = new String[] { "receipt" + sections[i] };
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

		// The call type comes from the work-order row matching both id and scheduled date. If no
		// row matches, the call-type overrides are skipped and the generic values stay.
		params = new String[] { currentWO, currentDateScheduled };
		c = TechAnywhereDroid
				.getDatabase(context)
				.rawQuery(
						"SELECT CallType FROM wo_list WHERE [Work Order Id] = ? AND [Date Scheduled] = ?",
						params);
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
					// The call type is lowercased and placed in front. For example, "Service" with
					// section "Labor" looks up "serviceinvoiceLabor", and a found row replaces
					// "laborSQL".
					params = new String[] { callType + "invoice" + sections[i] };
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
		try {
			// The progress dialog is stored in params, so the signee dialog's Cancel can close it
			// later.
			if (params != null && params.getLinkStatus() != null &&
					params.getLinkStatus() == VISION_LINK_STATUS.RETRIEVING) {
				params.setDialog(ProgressDialog.show(activity, activity.getString(R.string.PleaseWait),
					activity.getString(R.string.RetrievingVisionLink)));
				
				// This background thread checks the link status every 500 ms and only ends once
				// the status is no longer RETRIEVING. An interrupt is logged and polling
				// continues. The build is then posted back to the UI thread, because the next step
				// shows dialogs.
				new Thread() {
					public void run() {
						while (params.getLinkStatus() == VISION_LINK_STATUS.RETRIEVING) {
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						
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
				// With no params or no status to wait on, the build starts at once on the calling
				// thread.
				startReceiptBuildProcessWrapper(signeeNameField, dialogView, activity, currentWO,
						currentDateScheduled, currentTimeScheduled, currentWOCOD, separateActivity,
						params);
			}
		} catch (Exception e) {
			e.printStackTrace();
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
		try {
			if (params != null && params.getLinkStatus() != null &&
					(params.getLinkStatus() == VISION_LINK_STATUS.CLIENT_ERROR ||
					params.getLinkStatus() == VISION_LINK_STATUS.SERVER_ERROR)) {
				// The warning cannot be dismissed by tapping outside it, so the user must pick
				// Continue or Retry. The text names an invoice for COD work and a receipt
				// otherwise.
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
						// Retry starts link retrieval again and then re-enters buildReceipt. That
						// call waits again only while the status reads RETRIEVING.
						startThreadForBuildingShareLink(activity, currentWO, params);
						buildReceipt(signeeNameField, dialogView, activity, currentWO,
								currentDateScheduled, currentTimeScheduled, currentWOCOD,
								separateActivity, params);
					}
				})
				.setCancelable(false)
				.show();
			} else {
				// Only an error status triggers the warning. Every other status, null included,
				// builds at once.
				startReceiptBuildProcess(signeeNameField, dialogView, activity, currentWO,
						currentDateScheduled, currentTimeScheduled, currentWOCOD, separateActivity,
						params);
			}
		} catch (Exception e) {
			// A failure while showing the warning falls back to building without it.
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
		// Each call overwrites the shared static fields with this request's values, so the most
		// recent call determines them.
		seperateActivity = separateActivity;
		SignatureCapture.activity = activity;
		COD = currentWOCOD;
		// With no signee field given, the name is asked for in a dialog. OK builds with whatever
		// text was entered, including empty text. Cancel builds nothing.
		if (signeeNameField == null) {
			AlertDialog.Builder receiptSignee = new AlertDialog.Builder(activity);
			final EditText input = new EditText(activity);

			boolean defaultTechName = false;
			try {
				// The technician's name is prefilled only for non-COD work, and only when the
				// config flag is set. A missing flag is logged and treated as false.
				if (!currentWOCOD) {
					defaultTechName = TechAnywhereDroid.configs
							.getBoolean("configDefaultTechNameForSigneeField");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (defaultTechName) {
				input.setText(TechAnywhereDroid.getTechName(activity));
				// Puts the cursor after the prefilled name so typing appends to it.
				input.setSelection(input.getText().toString().length());
			}
			
			LinearLayout layout = new LinearLayout(activity);
			LinearLayout.LayoutParams layoutParams = 
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
			// px is 5 dp passed through dipToPixels, and the side margins are twice that, so 10 dp
			// each side.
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
							// Cancels the progress dialog stored in params, if one is held.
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

}
