/*
 * Runs the work-order completion path under Robolectric. It covers the receipt row on the work
 * order screen, the missing-requirements gate, the summary screens, signature capture with the
 * signee's name, the PDF receipt or invoice and its e-mail, discounts with cash or card-app
 * payments, and filling the template placeholders. Each activity is built from the intent the
 * screen before it started, and results are fed back by hand with receiveResult. Static helpers
 * open a work order from its wo_list row and write what the metrics, closing-script and material
 * screens would store, while signAndBuild copies the company images into place before signing.
 */
package com.lorrilia.techanywhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.lorrilia.pdf.PdfConverter;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Completing a work order: requirements, summary, signature, PDF receipt or invoice, payments. */
@RunWith(RobolectricTestRunner.class)
public class CompletionJobsTest extends StandInSession {

	/** WO › Generate Receipt is held back with the code's message until metrics and closing scripts are answered. */
	@Test
	public void receiptIsHeldBackUntilMetricsAndClosingScriptsAreDone() throws Exception {
		loginAndSync();
		OpenMain main = open("10004");
		// The receipt row is the last row of the work order list, and clicking it first checks the
		// requirements.
		clickReceiptRow(main);
		String message = message();
		// One message names every unmet requirement: AHU-1 has no metrics yet, and the closing
		// scripts are unanswered.
		assertTrue(message, message.startsWith("A receipt cannot be produced until the following issues are resolved:"));
		assertTrue(message, message.contains("Metrics must be filled out for the following pieces of equipment:\n\tAHU-1"));
		assertTrue(message, message.contains("Closing Call Scipts must be filled out."));
		assertNull(shadowOf(main).getNextStartedActivity());

		// With metrics and scripts stored, the same click gets past the first check and starts
		// MissingRequirements.
		answerMetricsAndClosingScripts("10004");
		clickReceiptRow(main);
		// no labor, material or misc lines yet: the box must be ticked to go on
		MissingRequirements missing = Robolectric.buildActivity(MissingRequirements.class, shadowOf(main).getNextStartedActivity()).setup().get();
		missing.findViewById(R.id.btnSignOff).performClick();
		assertEquals(missing.getString(R.string.ReceiptCannotBeProducedUntilAllRequirementsMetOrCheckbox), message());
		// The refused sign-off starts nothing.
		assertNull(shadowOf(missing).getNextStartedActivity());
	}

	/** The summary shows the lines, the customer signs, and the PDF receipt with those lines is written and e-mailed. */
	@Test
	public void signedReceiptWithTheLinesIsWrittenAndEmailed() throws Exception {
		loginAndSync();
		// The answers are stored before the work order is opened, so the receipt check passes at
		// the click.
		answerMetricsAndClosingScripts("10001");
		OpenMain main = open("10001");
		Summary summary = Robolectric.buildActivity(Summary.class, signOffPastRequirements(main)).setup().get();
		String screen = texts(summary.getWindow().getDecorView());
		assertTrue(screen, screen.contains("Capacitor 35/5 uF") && screen.contains("Trip charge"));

		summary.findViewById(R.id.btnSignOff).performClick();
		SignatureCapture signature = signAndBuild(shadowOf(summary).getNextStartedActivity());
		// The positive button of the e-mail question sends the receipt.
		press(DialogInterface.BUTTON_POSITIVE);

		// The e-mail is wrapped in a chooser, so the send intent is the EXTRA_INTENT of the
		// started activity.
		Intent mail = shadowOf(signature).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		assertEquals("fm@franklin.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// The PDF is attached as a content Uri and read back through the content resolver, and
		// only its first page is extracted.
		Uri pdf = (Uri) mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
		String receipt;
		try (InputStream in = context.getContentResolver().openInputStream(pdf)) {
			receipt = PdfTextExtractor.getTextFromPage(new PdfReader(in), 1);
		}
		// Rows read as equipment, part number, description and quantity.
		assertTrue(receipt, receipt.contains("RTU-2 C-35 Capacitor 35/5 uF 1") && receipt.contains("RTU-2 TRIP Trip charge 1"));
		assertTrue(receipt, receipt.contains("Customer Name: Lee Park"));
		// Signing stores the signee's name in wo_signature_list and marks the material lines
		// signed off with y.
		assertEquals("Lee Park", value("SELECT [First Name] FROM wo_signature_list WHERE [Work Order Id] = '10001'"));
		assertEquals("y", value("SELECT SignedOff FROM wo_material_list WHERE [Work Order Id] = '10001'"));
	}

	/** A line without a description still goes on the receipt, with that cell left empty. */
	@Test
	public void receiptKeepsALineWithoutADescription() throws Exception {
		loginAndSync();
		answerMetricsAndClosingScripts("10001");
		// With C-35 having no description, its receipt row reads RTU-2 C-35 1, as the empty cell
		// adds no text.
		TechAnywhereDroid.getDatabase(context).execSQL("UPDATE wo_material_list SET Description = NULL WHERE [Part Number] = 'C-35'");
		Summary summary = Robolectric.buildActivity(Summary.class, signOffPastRequirements(open("10001"))).setup().get();
		summary.findViewById(R.id.btnSignOff).performClick();
		signAndBuild(shadowOf(summary).getNextStartedActivity());
		String receipt = pdfText("10001");
		assertTrue(receipt, receipt.contains("RTU-2 C-35 1") && receipt.contains("RTU-2 TRIP Trip charge 1"));
	}

	/** The old summary screen lists a piece of equipment whose only line is a misc charge. */
	@Test
	public void oldSummaryScreenListsEquipmentWithOnlyAMiscCharge() throws Exception {
		loginAndSync();
		answerMetricsAndClosingScripts("10001");
		// The tall style selects the old summary screen.
		TechAnywhereDroid.configs.put("configSummaryScreenStyle", "tall");
		// Deleting every material line leaves the trip charge as the equipment's only line.
		TechAnywhereDroid.getDatabase(context).execSQL("DELETE FROM wo_material_list WHERE [Work Order Id] = '10001'");
		Summary summary = Robolectric.buildActivity(Summary.class, signOffPastRequirements(open("10001"))).setup().get();
		String screen = texts(summary.getWindow().getDecorView());
		assertTrue(screen, screen.contains("Rooftop unit 2") && screen.contains("Trip charge"));
	}

	@Test
	public void receiptWithoutTheCompanyImagesSaysSoAndSignsNothingOff() throws Exception {
		loginAndSync();
		// sign is used without signAndBuild, so no company header or footer images are in place
		// when the receipt is built.
		SignatureCapture signature = sign(open("10001").getIntent());
		String missing = signature.getString(R.string.MissingHeaderOrFooterImage);
		waitFor(() -> missing.equals(message()));
		// Nothing is signed off: there is no signature row, and the material line stays n.
		assertNull(value("SELECT RN FROM wo_signature_list"));
		assertEquals("n", value("SELECT SignedOff FROM wo_material_list WHERE [Work Order Id] = '10001'"));
	}

	/** With the office's customer questions and severity on, both are taken on the summary before the customer signs. */
	@Test
	public void customerQuestionsAndSeverityComeBeforeTheSignature() throws Exception {
		loginAndSync();
		answerMetricsAndClosingScripts("10001");
		// customer_qa holds the questions as JSON, each with its allowed answers.
		TechAnywhereDroid.getDatabase(context).execSQL("INSERT INTO rmteaccssqry (rmteaccssqry_dtst_nme, rmteaccssqry_dtst_qry) VALUES ('customer_qa', ?)",
				new String[]{"[{\"question\":\"Was the technician courteous?\",\"possible_answers\":[\"Y\",\"N\",\"N/A\"]}]"});
		TechAnywhereDroid.configs.put("configDisplaySeverityDialog", true);
		Summary summary = Robolectric.buildActivity(Summary.class, signOffPastRequirements(open("10001"))).setup().get();
		((RadioButton) inDialog(R.id.immediateRB)).setChecked(true);
		// With the immediate choice ticked in the severity dialog, the neutral button sets the
		// static severity image to red.jpg.
		press(DialogInterface.BUTTON_NEUTRAL);
		assertEquals("red.jpg", Summary.severityPath);

		summary.findViewById(R.id.btnSignOff).performClick();
		// With questions defined, sign-off first asks whether to fill them out, and the positive
		// button opens the question dialog.
		assertEquals(summary.getString(R.string.FillOutQandAQuestionsQuestion), message());
		press(DialogInterface.BUTTON_POSITIVE);
		((RadioButton) inDialog(R.id.qa_yes_rb)).setChecked(true);
		// The Y answer is stored as yes on a closing-script row whose RN starts with QA 1.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("yes", value("SELECT Response FROM wo_closing_script_list WHERE Question = 'Was the technician courteous?' AND RN LIKE 'QA 1 %'"));
		// the severity images are among the company's files, so the receipt is built
		signAndBuild(shadowOf(summary).getNextStartedActivity());
	}

	/** On a COD work order a discount and a cash payment are recorded, the invoice shows them, and the completed work order reaches the office. */
	@Test
	public void codDiscountAndCashPaymentAreInvoicedAndTheWorkOrderCompleted() throws Exception {
		loginAndSync();
		// One taxable material line on WH-1: quantity 2 at a unit price of 50.00, for a price of
		// 100.00.
		addMaterialLine("10003", "100.00");
		OpenMain main = open("10003");
		clickReceiptRow(main);
		Intent toMissing = shadowOf(main).getNextStartedActivity();
		MissingRequirements missing = Robolectric.buildActivity(MissingRequirements.class, toMissing).setup().get();
		((CheckBox) missing.findViewById(R.id.missingReqCB)).setChecked(true);
		// Ticking the box gets past the missing labor and misc lines.
		missing.findViewById(R.id.btnSignOff).performClick();
		Intent toSummary = shadowOf(missing).getNextStartedActivity();
		SummaryCOD summary = Robolectric.buildActivity(SummaryCOD.class, toSummary).setup().get();
		summary.findViewById(R.id.btnSignOff).performClick();
		Intent toPayment = shadowOf(summary).getNextStartedActivity();
		Payment payment = Robolectric.buildActivity(Payment.class, toPayment).setup().get();
		// The test calls onWindowFocusChanged after each child screen returns, as the window would
		// on regaining focus, so Payment shows the current lines.
		payment.onWindowFocusChanged(true);

		payment.findViewById(R.id.btnAddDiscount).performClick();
		Intent toDiscount = shadowOf(payment).getNextStartedActivity();
		DiscountEdit discount = Robolectric.buildActivity(DiscountEdit.class, toDiscount).setup().get();
		View form = discount.getWindow().getDecorView();
		((RadioButton) form.findViewWithTag("discount_method_1")).setChecked(true);
		((EditText) form.findViewWithTag("discount_amount")).setText("10");
		((EditText) form.findViewWithTag("description")).setText("Loyalty");
		// Method 1 with amount 10 records a 10.00 discount described as Loyalty, which the invoice
		// shows.
		form.findViewWithTag("btnLeft").performClick();
		// The discount screen's result is handed back to Payment by hand.
		shadowOf(payment).receiveResult(toDiscount, shadowOf(discount).getResultCode(), null);
		payment.onWindowFocusChanged(true);

		payment.findViewById(R.id.btnAdd).performClick();
		Intent toPaymentEdit = shadowOf(payment).getNextStartedActivity();
		// 96.75 is the invoice total after the 10.00 discount on 100.00 of material; the 50.00
		// cash then leaves 46.75 due, as the invoice shows.
		assertEquals("$96.75", toPaymentEdit.getStringExtra("totalDue"));
		PaymentEdit cash = Robolectric.buildActivity(PaymentEdit.class, toPaymentEdit).setup().get();
		form = cash.getWindow().getDecorView();
		((EditText) form.findViewWithTag("amount")).setText("50");
		((EditText) form.findViewWithTag("ref_number")).setText("R-1");
		form.findViewWithTag("btnLeft").performClick();
		// A cash payment within the amount due is saved, and the edit screen finishes at once.
		assertTrue(cash.isFinishing());
		payment.onWindowFocusChanged(true);

		payment.findViewById(R.id.btnSign).performClick();
		Intent toSignature = shadowOf(payment).getNextStartedActivity();
		// Signing from the payment screen builds the invoice PDF and marks the work order
		// completed locally.
		SignatureCapture signature = signAndBuild(toSignature);
		String invoice = pdfText("10003");
		assertTrue(invoice, invoice.contains("WH-1 F-1620 Filter 16x20x1 2 50.00 100.00") && invoice.contains("Loyalty 10.00"));
		assertTrue(invoice, invoice.contains("Invoice Total 96.75") && invoice.contains("Cash R-1 50.00") && invoice.contains("Amount Due 46.75"));
		assertEquals("completed", value("SELECT Status FROM wo_list WHERE [Work Order Id] = '10003'"));

		// NO to the e-mail, then each screen hands its result back up to the work order
		press(DialogInterface.BUTTON_NEUTRAL);
		// Each result is handed up one level in the reverse order of the starts, ending at the
		// work order screen.
		shadowOf(payment).receiveResult(toSignature, shadowOf(signature).getResultCode(), null);
		shadowOf(summary).receiveResult(toPayment, shadowOf(payment).getResultCode(), null);
		shadowOf(missing).receiveResult(toSummary, shadowOf(summary).getResultCode(), null);
		shadowOf(main).receiveResult(toMissing, shadowOf(missing).getResultCode(), null);
		// The server's status is polled until the completed work order has been sent.
		waitFor(() -> officeStatus("10003").contains("completed"));
	}

	/** "Process credit card" with OpenEdge sends the sale to the OpenEdge app and records its approval. */
	@Test
	public void openEdgeSaleIsSentByIntentAndItsApprovalRecorded() throws Exception {
		loginAndSync();
		PaymentEdit edit = openEdgePayment("20.00");
		// openEdgePayment already chose the swipe, so the next started activity is the sale aimed
		// at the card app's package.
		Intent sale = shadowOf(edit).getNextStartedActivity();
		assertEquals("com.openedgepay.openedgemobile", sale.getPackage());
		assertEquals("20.00", sale.getStringExtra("Amount"));
		// the credentials are the office's, stored encrypted in the config rows
		assertEquals("oe-auth-100", sale.getStringExtra("AuthKey"));
		// The invoice number is the work order id, a hyphen, and the scheduled date.
		assertEquals("10003-" + value("SELECT [Date Scheduled] FROM wo_list WHERE [Work Order Id] = '10003'"), sale.getStringExtra("InvoiceNumber"));

		// Response code 000 approves the sale, and the payment row stores the amount, the
		// transaction id in CheckNumber, and the masked number.
		shadowOf(edit).receiveResult(sale, Activity.RESULT_OK, new Intent().putExtra("response", "<Response><ResponseCode>000</ResponseCode>"
				+ "<TransactionID>T-77</TransactionID><Amount>20.00</Amount><MaskedAcctNum>XXXX1111</MaskedAcctNum></Response>"));
		assertTrue(edit.isFinishing());
		assertEquals("20.00|T-77|XXXX1111", value("SELECT Amount || '|' || CheckNumber || '|' || MaskedCreditCard FROM wo_transaction_line_list WHERE [Work Order Id] = '10003'"));
		// The raw response is kept in persistent_dictionary under a key ending in the work order
		// id.
		assertTrue(value("SELECT value FROM persistent_dictionary WHERE key = 'MagTekResponse_10003'").contains("T-77"));
	}

	@Test
	public void openEdgeAnswersOtherThanApprovalRecordNoPayment() throws Exception {
		loginAndSync();
		PaymentEdit edit = openEdgePayment("20.00");
		Intent sale = shadowOf(edit).getNextStartedActivity();
		// A cancel records nothing and shows the problem message.
		shadowOf(edit).receiveResult(sale, Activity.RESULT_CANCELED, null);
		assertEquals(edit.getString(R.string.OpenEdgeEncounteredProblem), message());
		// A declining code, 811 here, shows its description after the fixed text and stores no
		// payment, but the raw response is still kept.
		shadowOf(edit).receiveResult(sale, Activity.RESULT_OK, new Intent().putExtra("response",
				"<Response><ResponseCode>811</ResponseCode><ResponseDescription>Card declined</ResponseDescription></Response>"));
		assertEquals(edit.getString(R.string.PaymentCouldNotProcessBecause) + "Card declined", message());
		assertNull(value("SELECT Amount FROM wo_transaction_line_list"));
		assertTrue(value("SELECT value FROM persistent_dictionary WHERE key = 'MagTekResponse_10003'").contains("811"));
	}

	@Test
	public void paymentsAndDiscountsStayWithinTheInvoice() throws Exception {
		loginAndSync();
		// With max 107.50 and 100.00 given as the paid amount, 7.51 is refused and nothing is
		// stored.
		PaymentEdit edit = Robolectric.buildActivity(PaymentEdit.class, paymentIntent("107.50", "100.00")).setup().get();
		View form = edit.getWindow().getDecorView();
		((EditText) form.findViewWithTag("amount")).setText("7.51");
		((EditText) form.findViewWithTag("ref_number")).setText("R-1");
		form.findViewWithTag("btnLeft").performClick();
		assertEquals(edit.getString(R.string.PaymentExceedsAmountDue), message());
		assertNull(value("SELECT Amount FROM wo_transaction_line_list"));
		press(DialogInterface.BUTTON_NEUTRAL);
		((EditText) form.findViewWithTag("amount")).setText("7.");
		form.findViewWithTag("btnLeft").performClick();
		assertEquals("7.00", value("SELECT Amount FROM wo_transaction_line_list"));

		// The discount is checked against the total extra of 100.00.
		Intent start = new Intent().putExtra("workOrderId", "10003").putExtra("total", "100.00").putExtra("rn", "-1").putExtra("siteName", "Dublin Dental");
		DiscountEdit discount = Robolectric.buildActivity(DiscountEdit.class, start).setup().get();
		form = discount.getWindow().getDecorView();
		((RadioButton) form.findViewWithTag("discount_method_1")).setChecked(true);
		((EditText) form.findViewWithTag("discount_amount")).setText("100.01");
		form.findViewWithTag("btnLeft").performClick();
		// 100.01 is over the 100.00 total and no description was given, so both errors come in one
		// message and no discount is stored.
		String message = message();
		assertTrue(message, message.contains("The discount amount may not be greater than the invoice subtotal.") && message.contains("Please enter a description."));
		assertNull(value("SELECT Discount FROM wo_discount_list"));
	}

	/** The receipt templates' placeholders: |name| from the values, |||name||| kept for after the queries, || of SQL kept. */
	@Test
	public void templatePlaceholdersAreFilledFromTheValues() throws Exception {
		// laborSQL holds SQL whose || must survive and whose own |workOrderId| is filled as well,
		// giving id = 'W1'; |||later||| passes through untouched.
		JSONObject values = new JSONObject().put("laborSQL", "SELECT a || b FROM t WHERE id = '|workOrderId|'").put("workOrderId", "W1");
		assertEquals("{\"sql\":\"SELECT a || b FROM t WHERE id = 'W1'\",\"x\":\"|||later|||\"}",
				PdfConverter.removeStaticVariables("{\"sql\":\"|laborSQL|\",\"x\":\"|||later|||\"}", values));
		try {
			// A |name| with no value in the object throws JSONException.
			PdfConverter.removeStaticVariables("|unknown|", values);
			throw new AssertionError("a placeholder without a value must fail the receipt");
		} catch (JSONException expected) {
		}
	}

	// ---- the user's steps

	static OpenMain open(String workOrderId) {
		// Builds the extras OpenMain reads from the work order's own wo_list row; wo_cod is true
		// only when COD is y in either case.
		Intent intent = new Intent().putExtra("wo_id", workOrderId).putExtra("siteName", value("SELECT [Site Name] FROM wo_list WHERE [Work Order Id] = ?", workOrderId))
				.putExtra("wo_date", value("SELECT [Date Scheduled] FROM wo_list WHERE [Work Order Id] = ?", workOrderId))
				.putExtra("wo_time", value("SELECT [Time Scheduled] FROM wo_list WHERE [Work Order Id] = ?", workOrderId))
				.putExtra("wo_tech_rn", value("SELECT WOTechRn FROM wo_list WHERE [Work Order Id] = ?", workOrderId))
				.putExtra("wo_cod", "y".equals(value("SELECT lower(COD) FROM wo_list WHERE [Work Order Id] = ?", workOrderId)));
		return Robolectric.buildActivity(OpenMain.class, intent).setup().get();
	}

	static void clickReceiptRow(OpenMain main) {
		ListView rows = main.getListView();
		// The receipt entry is found as the last item by the adapter's count.
		rows.performItemClick(null, rows.getAdapter().getCount() - 1, 0);
	}

	/** What the Metrics and Closing Call Scripts screens store once answered. */
	static void answerMetricsAndClosingScripts(String workOrderId) {
		// Metrics rows are matched through the work order's WOTechRn, and closing scripts by work
		// order id.
		TechAnywhereDroid.getDatabase(RuntimeEnvironment.getApplication()).execSQL("UPDATE wo_metrics_list SET MetricsMeasurement = '72' WHERE WOTechRn = (SELECT WOTechRn FROM wo_list WHERE [Work Order Id] = ?)", new String[]{workOrderId});
		TechAnywhereDroid.getDatabase(RuntimeEnvironment.getApplication()).execSQL("UPDATE wo_closing_script_list SET Response = 'Yes' WHERE [Work Order Id] = ?", new String[]{workOrderId});
	}

	/** A material line as MaterialEditCOD stores it. */
	static void addMaterialLine(String workOrderId, String price) {
		// Fixed values: part F-1620 on WH-1, quantity 2, unit price 50.00, taxable, not
		// transmitted and not signed off; the caller gives the work order and the price.
		TechAnywhereDroid.getDatabase(RuntimeEnvironment.getApplication()).execSQL("INSERT INTO wo_material_list (Quantity, [Unit Cost], [Part Number], Description, [Equipment Id], [PO#], [Work Order Id], Transmitted, RN, Date,"
				+ " [Location Id], [Unit Price], Price, Taxable, BillQty, POQty, ServerPO, [-], PartNumberRN, SignedOff) VALUES ('2', '4.10', 'F-1620', 'Filter 16x20x1', 'WH-1', '', ?, 'n', '77',"
				+ " '2026-12-17', 'TRUCK1', '50.00', ?, 'y', '2', '0', 'n', '', '', 'n')", new String[]{workOrderId, price});
	}

	/** Past MissingRequirements with its box ticked; returns the summary's intent. */
	static Intent signOffPastRequirements(OpenMain main) {
		clickReceiptRow(main);
		// Each screen is built on the intent the one before started, as a tap would start it.
		MissingRequirements missing = Robolectric.buildActivity(MissingRequirements.class, shadowOf(main).getNextStartedActivity()).setup().get();
		((CheckBox) missing.findViewById(R.id.missingReqCB)).setChecked(true);
		missing.findViewById(R.id.btnSignOff).performClick();
		return shadowOf(missing).getNextStartedActivity();
	}

	/**
	 * The customer signs on the signature screen at a known location, with the company's header and
	 * footer images downloaded, and gives a name; returns once the PDF is written and the e-mail
	 * question is up.
	 */
	SignatureCapture signAndBuild(Intent toSignature) throws Exception {
		// Copies every file from stubs/server/data/customFiles into Temp/customFiles on external
		// storage, replacing older copies, so the header and footer images exist when the receipt
		// is built.
		File companyFiles = new File(Environment.getExternalStorageDirectory(), "lorrilia/TechAnywhere/Temp/customFiles");
		companyFiles.mkdirs();
		// listFiles returns null if the source folder is missing, which fails the loop at once.
		for (File image : new File("stubs/server/data/customFiles").listFiles())
			Files.copy(image.toPath(), new File(companyFiles, image.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		SignatureCapture signature = sign(toSignature);
		String emailQuestion = signature.getString(R.string.EmailReceipt);
		// The e-mail question's title shows that the PDF is written.
		waitFor(() -> emailQuestion.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		return signature;
	}

	/** The customer signs at a known location and gives a name. */
	SignatureCapture sign(Intent toSignature) throws Exception {
		// The GPS fix at 40.1, -83.1 is simulated before SignatureCapture is built.
		LocationManager locations = (LocationManager) context.getSystemService(android.content.Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(40.1);
		here.setLongitude(-83.1);
		here.setTime(System.currentTimeMillis());
		shadowOf(locations).simulateLocation(here);

		SignatureCapture signature = Robolectric.buildActivity(SignatureCapture.class, toSignature).setup().get();
		View pad = signature.findViewById(R.id.sigview);
		long now = SystemClock.uptimeMillis();
		// A down event and a move event draw one stroke on the pad, from (10, 10) to (60, 40), so
		// the pad is not empty when saved.
		pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 60, 40, 0));
		signature.findViewById(R.id.save_button).performClick();
		String askName = signature.getString(R.string.PleaseEnterSigneeName);
		waitFor(() -> askName.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		// Saving asks for the signee's name, and the name field is the first child of that
		// dialog's view.
		AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ((ViewGroup) shadowOf(name).getView()).getChildAt(0)).setText("Lee Park");
		press(DialogInterface.BUTTON_POSITIVE);
		return signature;
	}

	String officeStatus(String workOrderId) {
		try {
			// The id is pasted into the SQL, and the rows come back as JSON text, so callers look
			// for the status word inside it; checked exceptions become IllegalStateException so
			// the method fits in a waitFor lambda.
			return server.query("SELECT Status FROM wo_list WHERE \"Work Order Id\" = '" + workOrderId + "'").toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String pdfText(String workOrderId) throws Exception {
		String file = value("SELECT File FROM wo_collateral_list WHERE [Work Order Id] = ?", workOrderId);
		// The PDF sits under Collateral in a folder named after the file without .pdf: a file
		// R.pdf lives at Collateral/R/R.pdf.
		File pdf = new File(Environment.getExternalStorageDirectory(), "lorrilia/TechAnywhere/Collateral/" + file.replace(".pdf", "") + "/" + file);
		return PdfTextExtractor.getTextFromPage(new PdfReader(pdf.getPath()), 1);
	}

	Intent paymentIntent(String max, String paid) {
		// payment_exceeds takes paid and payment_max takes max; with 107.50 and 100.00, 7.51 is
		// refused and 7.00 accepted.
		return new Intent().putExtra("wo_id", "10003").putExtra("wo_date", value("SELECT [Date Scheduled] FROM wo_list WHERE [Work Order Id] = '10003'"))
				.putExtra("wo_time", "13:00").putExtra("payment_rn", "0").putExtra("paymentTrans", "1").putExtra("payment_exceeds", paid)
				.putExtra("payment_max", max).putExtra("totalDue", "$107.50").putExtra("siteName", "Dublin Dental");
	}

	/** The office uses OpenEdge and the OpenEdge app is installed; the swipe is chosen on the payment screen. */
	PaymentEdit openEdgePayment(String amount) throws Exception {
		// The config flag and the installed card-app package route the sale to that app, and the
		// positive button picks the swipe.
		TechAnywhereDroid.configs.put("configEnableMagTek", true);
		PackageInfo openEdge = new PackageInfo();
		openEdge.packageName = "com.openedgepay.openedgemobile";
		shadowOf(context.getPackageManager()).installPackage(openEdge);
		PaymentEdit edit = Robolectric.buildActivity(PaymentEdit.class, paymentIntent("107.50", "0")).setup().get();
		View form = edit.getWindow().getDecorView();
		((EditText) form.findViewWithTag("amount")).setText(amount);
		form.findViewWithTag("btnProcessCC").performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		return edit;
	}

	/** The view of a dialog on screen, the latest that holds it. */
	static View inDialog(int id) {
		// Searches the shown dialogs newest first, so an id present in stacked dialogs is taken
		// from the top one; if none holds it, the error names the latest alert's title and
		// message.
		for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
			View view = ShadowDialog.getShownDialogs().get(i).findViewById(id);
			if (view != null)
				return view;
		}
		throw new AssertionError("no dialog holds " + id + "; latest: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle() + " / " + message());
	}
}
