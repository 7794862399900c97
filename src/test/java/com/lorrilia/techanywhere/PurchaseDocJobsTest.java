/*
 * Robolectric tests that run purchase-order and document jobs from the screens the app opens them
 * from, then check the local tables and the office's tables that server.query reads. Each test
 * logs in and syncs first. openWorkOrder and openPage walk WorkOrderTabs to OpenMain and one of
 * its rows, and every next screen is built from the intent its predecessor started. Results that
 * one screen returns to another are delivered by hand with receiveResult, and background work is
 * waited on with waitFor. The two shadow classes declared here replace Robolectric's tab shadows,
 * so Document's tabs are real.
 */
package com.lorrilia.techanywhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentTabHost;

import com.lorrilia.database.Collateral;
import com.lorrilia.services.FtpUploadService;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Purchase orders and documents, each job from the screen where the app offers it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PurchaseDocJobsTest.RealTabHost.class, PurchaseDocJobsTest.RealTabSpec.class})
public class PurchaseDocJobsTest extends StandInSession {

	/** Robolectric's TabHost shadow keeps the tabs off the TabWidget, where Document titles them. */
	@Implements(android.widget.TabHost.class)
	public static class RealTabHost extends org.robolectric.shadows.ShadowViewGroup {
	}

	// With no methods of its own, this shadow lets TabSpec calls run the framework's code, paired
	// with RealTabHost.
	@Implements(android.widget.TabHost.TabSpec.class)
	public static class RealTabSpec {
	}


	/** MM › Manage Work Orders › Open tab › the work order's row. */
	private OpenMain openWorkOrder(String woId) {
		// Tab 1 is the Open tab; idling the looper commits its fragment, so
		// findFragmentByTag("Open") has a view.
		WorkOrderTabs tabs = Robolectric.buildActivity(WorkOrderTabs.class).setup().get();
		((FragmentTabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = tabs.getSupportFragmentManager().findFragmentByTag("Open").getView().findViewById(android.R.id.list);
		// Each row's first field is checked with startsWith, so an id that is a prefix of another
		// id matches both rows.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((String[]) list.getAdapter().getItem(i))[0].startsWith(woId)) list.performItemClick(null, i, i);
		}
		// The work order's OpenMain is built from the intent that the row click queued.
		return Robolectric.buildActivity(OpenMain.class, shadowOf(tabs).getNextStartedActivity()).setup().get();
	}

	/** WO › the row of OpenMain's list at index, as the app starts it. */
	private Intent openPage(String woId, int index) {
		OpenMain main = openWorkOrder(woId);
		// OpenMain's rows open the work order's pages; index selects which page, and the caller
		// gets back the intent it started.
		main.getListView().performItemClick(null, index, index);
		return shadowOf(main).getNextStartedActivity();
	}

	// Writes the text with the platform charset to the root of external storage, replacing any
	// file of that name.
	private static File deviceFile(String name, String text) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), name);
		Files.write(file.toPath(), text.getBytes());
		return file;
	}

	@Test
	public void purchaseOrderWithMaterialAndOtherLineReachesTheOffice() throws Exception {
		loginAndSync();
		// MM › Toolbox › Sync with Inventory: the parts that the material lookup offers
		Sync inventory = Robolectric.buildActivity(Sync.class, new Intent().putExtra("type", "full").putExtra("retrieveInventory", true)).setup().get();
		waitFor(inventory::isFinishing);
		// Row 5 of work order 10004's OpenMain opens its purchase orders.
		PurchaseOrders screen = Robolectric.buildActivity(PurchaseOrders.class, openPage("10004", 5)).setup().get();
		TextView number = screen.findViewById(R.id.tvPO_poNum);
		// The PO number is filled in by background work, so the test waits for text before reading
		// "AB6".
		waitFor(() -> number.getText().length() > 0);
		assertEquals("AB6", number.getText().toString());

		screen.findViewById(R.id.btnAddPOMaterial).performClick();
		Intent materialPage = shadowOf(screen).getNextStartedActivity();
		PurchaseOrderMaterial material = Robolectric.buildActivity(PurchaseOrderMaterial.class, materialPage).setup().get();
		View form = material.getWindow().getDecorView();
		form.findViewWithTag("partNumber").performClick();
		// The lookup is not run. Its result is delivered at once with code 0, the value of
		// RESULT_CANCELED, and the form still takes the part from the "part" extra.
		shadowOf(material).receiveResult(shadowOf(material).getNextStartedActivity(), 0, new Intent().putExtra("part", "F-1620"));
		((EditText) form.findViewWithTag("quantity")).setText("3");
		form.findViewWithTag("btnLeft").performClick();
		// The page returns as canceled, yet the count of 2 below shows the list reloads anyway.
		shadowOf(screen).receiveResult(materialPage, Activity.RESULT_CANCELED, null);

		screen.findViewById(R.id.btnAddPOMiscellaneous).performClick();
		Intent miscPage = shadowOf(screen).getNextStartedActivity();
		PurchaseOrderMisc misc = Robolectric.buildActivity(PurchaseOrderMisc.class, miscPage).setup().get();
		((EditText) misc.getWindow().getDecorView().findViewWithTag("quantity")).setText("2");
		misc.getWindow().getDecorView().findViewWithTag("btnLeft").performClick();
		shadowOf(screen).receiveResult(miscPage, Activity.RESULT_CANCELED, null);
		// One material line and one miscellaneous line.
		assertEquals(2, screen.getListAdapter().getCount());

		// the vendor has two mail-to addresses: submit waits until one is picked
		screen.findViewById(R.id.btnVendorSelector).performClick();
		// find() returns the vendor dialog's ListView; tapping its first row picks that vendor.
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).performItemClick(null, 0, 0);
		Spinner mailTo = screen.findViewById(R.id.mailToSpinner);
		// Three entries for the vendor's two addresses, so position 0 is not an address, and
		// Submit stays disabled while it is selected.
		waitFor(() -> mailTo.getAdapter() != null && mailTo.getAdapter().getCount() == 3);
		assertFalse(screen.findViewById(R.id.btnAddPO).isEnabled());
		mailTo.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		// Picking an address at position 1 enables Submit.
		assertTrue(screen.findViewById(R.id.btnAddPO).isEnabled());

		screen.findViewById(R.id.btnAddPO).performClick();
		// Confirms the submit dialog; PurchaseOrders then starts Sync, which sends the order.
		press(DialogInterface.BUTTON_POSITIVE);
		Sync sync = Robolectric.buildActivity(Sync.class, shadowOf(screen).getNextStartedActivity()).setup().get();
		waitFor(sync::isFinishing);
		// The office holds the picked vendor and the MailTo of the chosen address.
		assertEquals("[[\"V-ACME\",\"1101\"]]", server.query("SELECT \"Vendor Id\", MailTo FROM wo_po_list WHERE \"PO#\" = 'AB6'").toString());
		// The material line arrives with the quantity of 3 typed on its form.
		assertEquals("[[\"F-1620\",\"3\"]]", server.query("SELECT \"Part Number\", Quantity FROM wo_po_material_list WHERE \"PO#\" = 'AB6'").toString());
		// The miscellaneous line arrives under the Other Rate Id TRIP with its quantity of 2.
		assertEquals("[[\"TRIP\",\"2\"]]", server.query("SELECT \"Other Rate Id\", Quantity FROM wo_po_other_list WHERE \"PO#\" = 'AB6'").toString());
	}

	/** TECH2 is the office's parts runner (config_tech2): MM › Receive Purchase Orders › a PO › Submit. */
	private AdjustPurchaseOrder openRunnersPurchaseOrder(ReceivePurchaseOrder[] list) throws Exception {
		// techId and password are switched before loginAndSync, so the sync fetches this
		// technician's data.
		techId = "TECH2";
		password = "pass2";
		loginAndSync();
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		// Drops the intents that MainMenu started while it was being set up, so the next one read
		// comes from row 3.
		shadowOf(menu).clearNextStartedActivities();
		menu.getListView().performItemClick(null, 3, 3);
		ReceivePurchaseOrder receive = Robolectric.buildActivity(ReceivePurchaseOrder.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		// The array hands the receive screen back to the caller, which later delivers a result to
		// it.
		list[0] = receive;
		waitFor(() -> receive.getListAdapter() != null);
		// Column 1 of the first row holds the PO number.
		assertEquals("AB5", ((String[]) receive.getListAdapter().getItem(0))[1]);
		receive.getListView().performItemClick(null, 0, 0);
		// peek leaves the intent queued, so runnerReceivesAndAdjustsAPurchaseOrder can take it
		// later when it returns a result.
		AdjustPurchaseOrder adjust = Robolectric.buildActivity(AdjustPurchaseOrder.class, shadowOf(receive).peekNextStartedActivity()).setup().get();
		// The submit button exists only after the screen has loaded the order's lines.
		waitFor(() -> adjust.findViewById(R.id.btnSubmit) != null);
		return adjust;
	}

	@Test
	public void runnerReceivesAndAdjustsAPurchaseOrder() throws Exception {
		ReceivePurchaseOrder[] receive = new ReceivePurchaseOrder[1];
		AdjustPurchaseOrder adjust = openRunnersPurchaseOrder(receive);
		// The view tagged row0 holds the first unreceived line.
		View filters = adjust.getWindow().getDecorView().findViewWithTag("row0");
		assertEquals("F-1620", ((TextView) filters.findViewById(R.id.unreceivedPOId)).getText().toString());
		((EditText) filters.findViewById(R.id.unreceivedPOQty)).setText("1");
		adjust.findViewById(R.id.btnSubmit).performClick();
		// The confirmation dialog appears after background work, so the test waits for it by
		// title.
		waitFor(() -> dialog("Receive Purchase Order Info") != null);
		press(dialog("Receive Purchase Order Info"), DialogInterface.BUTTON_POSITIVE);
		// The office's receive_po holds two rows for AB5: F-1620 with 1, and a row with an empty
		// part number and quantity 1.
		assertEquals("[[\"F-1620\",\"1\"],[\"\",\"1\"]]", server.query("SELECT \"Part Number\", Quantity FROM receive_po WHERE \"PO#\" = 'AB5'").toString());

		// The adjust screen's result code goes back to the receive list, whose first row then ends
		// with "|useImage".
		shadowOf(receive[0]).receiveResult(shadowOf(receive[0]).getNextStartedActivity(), shadowOf(adjust).getResultCode(), null);
		assertTrue(((String[]) receive[0].getListAdapter().getItem(0))[0].endsWith("|useImage"));
	}

	@Test
	public void receivingMoreThanWasOrderedIsRefused() throws Exception {
		AdjustPurchaseOrder adjust = openRunnersPurchaseOrder(new ReceivePurchaseOrder[1]);
		View filters = adjust.getWindow().getDecorView().findViewWithTag("row0");
		((EditText) filters.findViewById(R.id.unreceivedPOQty)).setText("5");
		// 5 is more than the 2 ordered. The dialog names the original quantity, and receive_po
		// stays empty, so nothing reached the office.
		adjust.findViewById(R.id.btnSubmit).performClick();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("exceeds the original quantity (2)"));
		assertEquals(0, server.query("SELECT * FROM receive_po").length());
	}

	@Test
	public void aQuantityOfJustADecimalPointIsRefused() throws Exception {
		AdjustPurchaseOrder adjust = openRunnersPurchaseOrder(new ReceivePurchaseOrder[1]);
		((EditText) adjust.getWindow().getDecorView().findViewWithTag("row0").findViewById(R.id.unreceivedPOQty)).setText(".");
		// A lone decimal point gets the range message and sends nothing.
		adjust.findViewById(R.id.btnSubmit).performClick();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Quantity must be less than 100,000"));
		assertEquals(0, server.query("SELECT * FROM receive_po").length());
	}

	/** WO › Document Management › To Office › Attach Files › the file › a description and Upload now. */
	private Document attachAndUploadNow(File file) throws Exception {
		// Row 3 of OpenMain opens Document Management for work order 10004.
		Document document = Robolectric.buildActivity(Document.class, openPage("10004", 3)).setup().get();
		shadowOf(document).clickMenuItem(R.id.aedfc);
		// The file chooser is started for a result; its intent is taken so its result can be
		// delivered back.
		Intent chooserPage = shadowOf(document).getNextStartedActivityForResult().intent;
		FileChooser chooser = Robolectric.buildActivity(FileChooser.class, chooserPage).setup().get();
		ListView files = chooser.getListView();
		for (int i = 0; i < files.getAdapter().getCount(); i++) {
			// Taps the row whose name equals the device file, then confirms the choice with the
			// dialog's positive button.
			if (file.getName().equals(files.getAdapter().getItem(i))) files.performItemClick(null, i, i);
		}
		press(DialogInterface.BUTTON_POSITIVE);
		shadowOf(document).receiveResult(chooserPage, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		AlertDialog describe = ShadowAlertDialog.getLatestAlertDialog();
		find(shadowOf(describe).getView(), EditText.class).setText("Pump report");
		ViewGroup fields = (ViewGroup) shadowOf(describe).getView();
		// The "Upload now?" checkbox is the last child of the describe dialog's view.
		CheckBox uploadNow = (CheckBox) fields.getChildAt(fields.getChildCount() - 1);
		assertEquals("Upload now?", uploadNow.getText().toString());
		uploadNow.setChecked(true);
		describe.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Saving the description starts the upload service from background work, so the test waits
		// for its intent.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
		// Robolectric does not run a started service, so it is built and started by hand with
		// start id 1.
		Robolectric.buildService(FtpUploadService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
		return document;
	}

	/** WO › Document Management › To Office › Attach Files, in a folder with a folder and a file whose name sorts after "z". */
	@Test
	public void fileChooserListsEveryNameOfTheFolder() throws Exception {
		// A folder plus a file whose name starts with "~", which sorts after every lower-case
		// letter.
		new File(Environment.getExternalStorageDirectory(), "Pictures").mkdir();
		deviceFile("~pump-report.txt", "Pump seal replaced.");
		// Built with no intent, so it lists its default folder; the assertion expects the file
		// created above in it.
		FileChooser chooser = Robolectric.buildActivity(FileChooser.class).setup().get();
		ListView files = chooser.getListView();
		// The file is expected as the last entry, so the listing drops no name at its end.
		assertEquals("~pump-report.txt", files.getAdapter().getItem(files.getAdapter().getCount() - 1));
	}

	@Test
	public void attachedFileUploadsToTheOfficeAndPassesItsCheck() throws Exception {
		loginAndSync();
		attachAndUploadNow(deviceFile("pump-report.txt", "Pump seal replaced."));
		// the office's MD5 check said success: the upload is no longer queued and the record is sent
		// one query, so the three are read together: the record is marked and queued in one transaction
		waitFor(() -> "0|0|y".equals(value("SELECT (SELECT COUNT(*) FROM collateral_uploads) || '|' || (SELECT COUNT(*) FROM message_queue)"
				+ " || '|' || (SELECT Transmitted FROM wo_collateral_list WHERE File = '10004_pump-report.txt')")));
		// The office holds exactly one record of the file.
		assertEquals(1, server.query("SELECT * FROM wo_collateral_list WHERE File = '10004_pump-report.txt'").length());

		// the notification opens the results popup, which shows the file as uploaded
		NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		// The upload reports through notification 8001, whose content intent opens
		// FtpUploadResults.
		waitFor(() -> shadowOf(notifications).getNotification(8001) != null);
		Intent results = shadowOf(shadowOf(notifications).getNotification(8001).contentIntent).getSavedIntent();
		FtpUploadResults popup = Robolectric.buildActivity(FtpUploadResults.class, results).setup().get();
		// The popup's first entry is the uploaded file, marked as uploaded.
		assertTrue(((Collateral) ((ListView) popup.findViewById(R.id.listView)).getAdapter().getItem(0)).isUploaded());
	}

	@Test
	public void uploadThatTheFtpServerRefusesStaysQueued() throws Exception {
		loginAndSync();
		// A wrong FTP password in the configs makes the upload fail.
		TechAnywhereDroid.configs.put("configDBExchangeFTPPassword", "wrong");
		attachAndUploadNow(deviceFile("pump-report.txt", "Pump seal replaced."));
		NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		waitFor(() -> shadowOf(notifications).getNotification(8001) != null);
		// The refused file is still queued in collateral_uploads, and its record stays
		// untransmitted.
		assertEquals("10004_pump-report.txt", value("SELECT File FROM collateral_uploads"));
		assertEquals("n", value("SELECT Transmitted FROM wo_collateral_list WHERE File = '10004_pump-report.txt'"));
		Intent results = shadowOf(shadowOf(notifications).getNotification(8001).contentIntent).getSavedIntent();
		FtpUploadResults popup = Robolectric.buildActivity(FtpUploadResults.class, results).setup().get();
		// The results popup shows the file as not uploaded.
		assertFalse(((Collateral) ((ListView) popup.findViewById(R.id.listView)).getAdapter().getItem(0)).isUploaded());
	}

	/** WO › Document Management › To Office › Picture › Attach: the gallery hands back a stream that can't be reset. */
	@Test
	public void fileFromTheGalleryIsStoredWhole() throws Exception {
		loginAndSync();
		File picked = deviceFile("pump-seal.txt", "Pump seal replaced.");
		Document document = Robolectric.buildActivity(Document.class, openPage("10004", 3)).setup().get();
		shadowOf(document).clickMenuItem(R.id.aedpic);
		// Confirms the dialog shown before the gallery opens; the gallery intent is then taken and
		// answered with the file's URI.
		press(DialogInterface.BUTTON_POSITIVE);
		Intent gallery = shadowOf(document).getNextStartedActivityForResult().intent;
		shadowOf(document).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		AlertDialog describe = ShadowAlertDialog.getLatestAlertDialog();
		find(shadowOf(describe).getView(), EditText.class).setText("Pump seal");
		describe.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The copy is made in background work, so the test waits for the upload row before reading
		// the name.
		waitFor(() -> value("SELECT File FROM collateral_uploads") != null);
		File stored = new File(Environment.getExternalStorageDirectory(), "lorrilia/TechAnywhere/Collateral/" + value("SELECT File FROM collateral_uploads"));
		// The stored copy must hold the whole text of the picked file.
		assertEquals("Pump seal replaced.", new String(Files.readAllBytes(stored.toPath())));
	}

	/** WO › Document Management › From Office, with the sync's copy of lockout.txt gone from the cache. */
	private Document fromOffice() {
		Document document = Robolectric.buildActivity(Document.class, openPage("10004", 3)).setup().get();
		((FragmentTabHost) document.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		shadowOf(Looper.getMainLooper()).idle();
		// delete() returning true shows that the sync had cached the file. Removing it makes a tap
		// fetch the file again.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "lorrilia/TechAnywhere/Cache/lockout_2026-01-05_090000.txt").delete());
		return document;
	}

	@Test
	public void documentFromTheOfficeDownloadsAndOpens() throws Exception {
		loginAndSync();
		Document document = fromOffice();
		ListView list = document.getSupportFragmentManager().findFragmentByTag("From Office").getView().findViewById(android.R.id.list);
		// The first row's first field is the document's name.
		assertEquals("lockout.txt", ((String[]) list.getAdapter().getItem(0))[0]);
		list.performItemClick(null, 0, 0);
		// The download runs in the background; the view intent appears when it ends.
		waitFor(() -> shadowOf(document).peekNextStartedActivity() != null);
		Intent view = shadowOf(document).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The file is handed to the viewer through the app's content provider, not as a file URI.
		assertEquals("content://com.lorrilia.techanywhere.provider/cache/lockout_2026-01-05_090000.txt", view.getData().toString());
		// The downloaded copy is back in the cache and begins with "Lockout".
		assertEquals("Lockout", new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(),
				"lorrilia/TechAnywhere/Cache/lockout_2026-01-05_090000.txt").toPath())).substring(0, 7));
	}

	@Test
	public void documentThatTheFtpLoginRefusesIsNotOpened() throws Exception {
		loginAndSync();
		Document document = fromOffice();
		// The password is changed after the list has loaded, so only the download is refused.
		TechAnywhereDroid.configs.put("configDBExchangeFTPPassword", "wrong");
		ListView list = document.getSupportFragmentManager().findFragmentByTag("From Office").getView().findViewById(android.R.id.list);
		list.performItemClick(null, 0, 0);
		waitFor(() -> dialog("Error") != null);
		// No viewer was started, and no copy was left in the cache.
		assertNull(shadowOf(document).getNextStartedActivity());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "lorrilia/TechAnywhere/Cache/lockout_2026-01-05_090000.txt").exists());
	}

	/** Another app shares a file to TechAnywhere; Document copies it and hands it to DocumentAttacher. */
	private DocumentAttacher share(File file) {
		// A PDF sent from another app as an EXTRA_STREAM file URI.
		Intent send = new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		ActivityController<Document> target = Robolectric.buildActivity(Document.class, send).setup();
		// Document passes the shared file on to DocumentAttacher and finishes itself.
		Intent attach = shadowOf(target.get()).getNextStartedActivity();
		assertTrue(target.get().isFinishing());
		// Runs Document's life cycle to its end before the attacher screen is built.
		target.pause().stop().destroy();
		return Robolectric.buildActivity(DocumentAttacher.class, attach).setup().get();
	}

	@Test
	public void fileSharedFromAnotherAppIsAttachedToTheChosenWorkOrder() throws Exception {
		loginAndSync();
		DocumentAttacher attacher = share(deviceFile("filled-form.pdf", "%PDF-1.4"));
		Spinner workOrders = attacher.findViewById(R.id.workOrderSpinner);
		// Spinner entry 1 is work order 10004; entry 0 is some other entry.
		assertEquals("10004", ((com.lorrilia.adapters.WorkOrderSearch) workOrders.getAdapter().getItem(1)).getWorkOrderId());
		workOrders.setSelection(1);
		((EditText) attacher.findViewById(R.id.descriptionField)).setText("Filled form");
		attacher.findViewById(R.id.btnAttach).performClick();
		assertTrue(attacher.isFinishing());
		String file = value("SELECT File FROM wo_collateral_list WHERE [Work Order Id] = '10004' AND Category = 'TA Attachments'");
		// The stored name is built from the work order id, the description and a suffix that keeps
		// the .pdf extension.
		assertTrue(file.startsWith("10004_Filled form_") && file.endsWith(".pdf"));
		// The attachment is also queued for upload under the same name.
		assertEquals(file, value("SELECT File FROM collateral_uploads WHERE WorkOrderId = '10004'"));
		// The copy sits in the app's Collateral folder.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "lorrilia/TechAnywhere/Collateral/" + file).isFile());
	}

	@Test
	public void pdfFilledFromAnOfficeDocumentComesBackToItsWorkOrder() throws Exception {
		loginAndSync();
		// what From Office › Fill › Adobe Reader notes before the PDF goes to the fill app
		TechAnywhereDroid.getDatabase(context).execSQL("INSERT INTO temp_document_tracking_list (Date, File, [Work Order Id]) VALUES (?, ?, ?)",
				new String[] {"2026-12-17 09:00:00", "checklist_1.pdf", "10002"});
		// The shared file has the same name as the tracked row inserted above.
		DocumentAttacher attacher = share(deviceFile("checklist_1.pdf", "%PDF-1.4 signed"));
		Spinner workOrders = attacher.findViewById(R.id.workOrderSpinner);
		// That matching name preselects work order 10002 in the spinner.
		assertEquals("10002", ((com.lorrilia.adapters.WorkOrderSearch) workOrders.getSelectedItem()).getWorkOrderId());
		((EditText) attacher.findViewById(R.id.descriptionField)).setText("Signed checklist");
		attacher.findViewById(R.id.btnAttach).performClick();
		// Such a file is stored as Tech Completed PDF, not as TA Attachments.
		assertEquals("Tech Completed PDF", value("SELECT Category FROM wo_collateral_list WHERE [Work Order Id] = '10002'"));
	}
}
