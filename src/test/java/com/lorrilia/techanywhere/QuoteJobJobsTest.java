/*
 * Exercises the quote workflow of the app end to end under Robolectric, starting each screen from
 * the intent the previous one queued and feeding results back by hand, since no real activity
 * stack runs. The static helpers form a small chain: add opens an edit screen from a pager page,
 * type fills tagged fields, and save presses the save button, waits for the edit screen to finish
 * and hands its result to QuoteMain. The first three tests sign in and sync first. The later ones
 * seed work order W1 straight into the local database through quotesWithOption, so they need no
 * sync. Several assertions read back rows with value or the server's query to prove what was
 * stored or sent.
 */
package com.lorrilia.techanywhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The quote jobs from the open work order 10004 (site price level 2, tax 7.5 %), as a technician does them. */
@RunWith(RobolectricTestRunner.class)
public class QuoteJobJobsTest extends StandInSession {

	/**
	 * setup() drives the activity through create, start, resume and visible, so returned screens
	 * have their views laid out and can be clicked at once.
	 */
	static <T extends Activity> T start(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	static Intent next(Activity a) {
		// Each call removes the intent it returns from the shadow's queue, so two calls in a row
		// yield two different started screens, or null once none is left.
		return shadowOf(a).getNextStartedActivity();
	}

	static AlertDialog dialog() {
		// Returns whichever dialog was shown last by any screen, so callers must read it right
		// after the action that opened it.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static View form(Activity a) {
		return a.getWindow().getDecorView();
	}

	/**
	 * Fields are found by tag, not by id; a missing tag gives a null and a NullPointerException,
	 * and a view that is not a TextView gives a ClassCastException.
	 */
	static String text(View v, String tag) {
		return ((TextView) v.findViewWithTag(tag)).getText().toString();
	}

	static void type(View v, String tag, String value) {
		((EditText) v.findViewWithTag(tag)).setText(value);
	}

	/** Logged in and synced, with the parts list that the first start loads. */
	void signIn() throws Exception {
		loginAndSync();
		// A full sync that also retrieves inventory loads the parts list, which the material line
		// later picks part F-1620 from.
		Sync inventory = start(Sync.class, new Intent().putExtra("type", "full").putExtra("retrieveInventory", true));
		// Blocks until the Sync screen finishes itself, so the parts are in the database before
		// any quote screen opens.
		waitFor(inventory::isFinishing);
	}

	/** Taps the row "Quotes" of the work order in OpenMain, opened as the Open tab opens it. */
	OpenMain tapQuotes() {
		// The scheduled date is read back from wo_list so the intent matches the stored order
		// exactly, and no date is hard-coded.
		Intent order = new Intent().putExtra("wo_id", "10004").putExtra("wo_date", value("SELECT [Date Scheduled] FROM wo_list WHERE [Work Order Id] = '10004'"))
				.putExtra("wo_time", "15:00").putExtra("wo_tech_rn", "5004").putExtra("wo_cod", false).putExtra("siteName", "Dublin Dental");
		OpenMain main = start(OpenMain.class, order);
		// Position 6 is the row that leads to quotes for this order; the view argument can be null
		// because only the position and id are used here.
		main.getListView().performItemClick(null, 6, 6);
		idle();
		return main;
	}

	/** The original quote method asks for the equipment first. */
	Quotes openQuotes() {
		OpenMain main = tapQuotes();
		// Confirms the equipment dialog; only after that does OpenMain queue the Quotes screen
		// read by next.
		press(AlertDialog.BUTTON_POSITIVE);
		return start(Quotes.class, next(main));
	}

	static View page(QuoteMain quote, int position, String tag) {
		ViewPager pager = quote.findViewById(R.id.pager);
		// smoothScroll false plus idle makes the chosen page present at once, so findViewWithTag
		// can reach it.
		pager.setCurrentItem(position, false);
		idle();
		return pager.findViewWithTag(tag);
	}

	/** Opens the edit screen of a page's Add button. */
	static Intent add(QuoteMain quote, int position, String tag) {
		// Each page carries its own Add button under the same id, which is why the page is looked
		// up first.
		page(quote, position, tag).findViewById(R.id.btnQuoteAdd).performClick();
		idle();
		return next(quote);
	}

	/** The edit screen saves, and QuoteMain gets its result. */
	static void save(QuoteMain quote, Intent intent, Activity edit) throws Exception {
		// btnLeft is the save action on every edit form used here.
		form(edit).findViewWithTag("btnLeft").performClick();
		// The lambda runs idle on each check, so the looper keeps moving while the save finishes
		// and the screen closes.
		waitFor(() -> {
			idle();
			return edit.isFinishing();
		});
		// Passes the edit screen's own result code and data back to QuoteMain, as the framework
		// would; without this QuoteMain would not see the new line.
		shadowOf(quote).receiveResult(intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		idle();
	}

	/** Adds a labor line of the given hours at the technician's labor rate. */
	static LaborEditQuote addLabor(QuoteMain quote, String hours) throws Exception {
		// Labor is page 2 under the original quote method; the later test shows it moves to page 3
		// under the new method.
		Intent line = add(quote, 2, "labor_view");
		LaborEditQuote labor = start(LaborEditQuote.class, line);
		idle();
		type(form(labor), "hours", hours);
		save(quote, line, labor);
		return labor;
	}

	/** Adds an option of one labor line from the Quotes screen. */
	static void addLaborOption(Quotes quotes, String hours) throws Exception {
		// Adding an option queues QuoteMain for a fresh option; its intent is kept so the result
		// can be returned against it.
		quotes.findViewById(R.id.btnAdd).performClick();
		Intent option = next(quotes);
		addLabor(start(QuoteMain.class, option), hours);
		// Returning RESULT_CANCELED makes Quotes rebuild its list, which now keeps the option
		// because it has a line.
		shadowOf(quotes).receiveResult(option, Activity.RESULT_CANCELED, null);
		idle();
	}

	@Test
	public void quoteOptionsWithEveryKindOfLineShowTheComputedTotals() throws Exception {
		signIn();
		Quotes quotes = openQuotes();
		quotes.findViewById(R.id.btnAdd).performClick();
		Intent option = next(quotes);
		QuoteMain quote = start(QuoteMain.class, option);

		// 2 hours at the 95.00 labor rate gives 190.00, read from the saved form's price field.
		assertEquals("190.00", text(form(addLabor(quote, "2")), "price"));

		Intent line = add(quote, 3, "material_view");
		MaterialEditQuote material = start(MaterialEditQuote.class, line);
		form(material).findViewWithTag("part_number").performClick();
		// Stands in for the part picker by returning part F-1620 to the material form without
		// starting the picker screen.
		shadowOf(material).receiveResult(next(material), 0, new Intent().putExtra("part", "F-1620"));
		type(form(material), "qty", "2");
		save(quote, line, material);

		line = add(quote, 4, "misc_view");
		MiscellaneousEditQuote misc = start(MiscellaneousEditQuote.class, line);
		idle();
		type(form(misc), "qty", "1");
		save(quote, line, misc);

		line = add(quote, 0, "flat_rate_view");
		FlatRateEditQuote flatRate = start(FlatRateEditQuote.class, line);
		form(flatRate).findViewWithTag("flat_rate").performClick();
		shadowOf(flatRate).receiveResult(next(flatRate), 0, new Intent().putExtra("flatrate", "FR-TUNE"));
		// The flat rate description is filled in after the pick returns, so the test waits for it
		// before entering the quantity.
		waitFor(() -> {
			idle();
			return !text(form(flatRate), "description").isEmpty();
		});
		type(form(flatRate), "qty", "1");
		save(quote, line, flatRate);

		// 2 h x 95.00 + 2 x 12.50 + 45.00 trip + 129.00 tune up at price level 2, all taxed at 7.5 %.
		View total = page(quote, 5, "total_view");
		// Subtotal 190.00 + 25.00 + 45.00 + 129.00 = 389.00; tax 389.00 x 0.075 = 29.175, shown
		// rounded as 29.18, and 389.00 + 29.18 = 418.18.
		assertEquals("$389.00", ((TextView) total.findViewById(R.id.quote_subtotal)).getText().toString());
		assertEquals("$29.18", ((TextView) total.findViewById(R.id.quote_sales_tax)).getText().toString());
		assertEquals("$418.18", ((TextView) total.findViewById(R.id.quote_total)).getText().toString());

		total.findViewById(R.id.btnAddQuoteDiscount).performClick();
		idle();
		line = next(quote);
		QuoteDiscountEdit discount = start(QuoteDiscountEdit.class, line);
		// method_1 picks the flat amount discount, so the 10 typed below is dollars, not a
		// percentage.
		form(discount).findViewWithTag("method_1").performClick();
		type(form(discount), "amount", "10");
		type(form(discount), "description", "Loyalty");
		save(quote, line, discount);
		// The pager page is fetched again because the discount result rebuilds the total view.
		total = page(quote, 5, "total_view");
		// The flat $10.00 comes off before tax: 379.00 taxed at 7.5 %.
		assertEquals("$10.00", ((TextView) total.findViewById(R.id.quoteDiscount)).getText().toString());
		// Tax on the adjusted subtotal: 379.00 x 0.075 = 28.425, rounded 28.43, and 379.00 + 28.43
		// = 407.43.
		assertEquals("$379.00", ((TextView) total.findViewById(R.id.quote_adjusted_subtotal)).getText().toString());
		assertEquals("$407.43", ((TextView) total.findViewById(R.id.quote_total)).getText().toString());
		// Closing the first option brings Quotes back before a second option is added.
		shadowOf(quotes).receiveResult(option, Activity.RESULT_CANCELED, null);
		idle();

		addLaborOption(quotes, "1");
		// Both options, the full one and the one-hour labor one, are now listed.
		assertEquals(2, quotes.getListView().getCount());
	}

	@Test
	public void customerSignsAndTheQuotePdfGoesWithTheEmail() throws Exception {
		signIn();
		// The company's custom files hold its own quote style with member discounts.
		TechAnywhereDroid.configs.put("configAutoQuoteDiscountPercentage", 10).put("configDiscountMemberText", "You save $^memberDiscount^")
				.put("configDiscountNonmemberText", "Members save $^memberDiscount^");
		// The style file goes into the customFiles/new folder under external storage.
		File styles = new File(android.os.Environment.getExternalStorageDirectory(), "lorrilia/TechAnywhere/Temp/customFiles/new");
		styles.mkdirs();
		// Files.copy throws FileAlreadyExistsException if the target exists, so the test relies on
		// fresh storage for each run.
		java.nio.file.Files.copy(new File("src/main/assets/new_QuoteStyle.txt").toPath(), new File(styles, "QuoteStyleWithDiscounts.txt").toPath());
		Quotes quotes = openQuotes();
		addLaborOption(quotes, "2");
		addLaborOption(quotes, "1");
		// The approval screen: a tap approves the first option, two taps decline the second.
		quotes.findViewById(R.id.btnApproveQuote).performClick();
		ListView options = quotes.getListView();
		options.performItemClick(options.getChildAt(0), 0, 0);
		options.performItemClick(options.getChildAt(1), 1, 1);
		options.performItemClick(options.getChildAt(1), 1, 1);
		// The second press submits the chosen statuses, and the positive button confirms, which
		// queues SummaryQuote.
		quotes.findViewById(R.id.btnApproveQuote).performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		SummaryQuote summary = start(SummaryQuote.class, next(quotes));
		summary.findViewById(R.id.btnSignOff).performClick();
		SignatureCaptureQuote signature = start(SignatureCaptureQuote.class, next(summary));

		View pad = signature.findViewById(R.id.sigview);
		// A single stroke from (10,10) through (60,40) to (90,50) over 9 ms, so the pad has a
		// drawn signature when save is pressed.
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, 60, 40, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, 90, 50, 0));
		signature.findViewById(R.id.save_button).performClick();
		idle();
		// The signer's name is typed into the first dialog after saving; the second positive press
		// answers the dialog that follows.
		find(dialog().getWindow().getDecorView(), EditText.class).setText("Lee Park");
		press(AlertDialog.BUTTON_POSITIVE);
		press(AlertDialog.BUTTON_POSITIVE);

		// The screen starts a chooser, so the real send intent is taken from the chooser's
		// EXTRA_INTENT.
		Intent mail = next(signature).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		// The first recipient must be the site's office mailbox.
		assertEquals("office@dublindental.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		ArrayList<Uri> attached = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		String pdf = value("SELECT File FROM collateral_uploads WHERE WorkOrderId = '10004'");
		// The stored File value carries a leading folder part, so only the part from its first
		// slash on is compared; a value without a slash gives indexOf -1 and substring throws.
		assertTrue(attached.get(0).getPath().endsWith(pdf.substring(pdf.indexOf('/'))));
		File file = new File(android.os.Environment.getExternalStorageDirectory(), "lorrilia/TechAnywhere/Collateral/" + pdf);
		// A PDF file starts with the bytes %PDF, which proves a real document was written, not
		// just a file name.
		assertEquals("%PDF", new String(java.nio.file.Files.readAllBytes(file.toPath()), 0, 4));
		// The signature image sits next to the PDF under the same name with .pdf replaced by
		// [Signature].jpeg.
		assertTrue(new File(file.getParentFile(), file.getName().replace(".pdf", "[Signature].jpeg")).exists());
		// One tap accepted option 1, and it was sent; two taps left option 2 declined and not
		// sent.
		assertEquals("Accepted y,Declined n", value("SELECT group_concat(QuoteStatus || ' ' || Transmitted) FROM wo_quote_list"));
	}

	@Test
	public void newerQuoteMethodCopiesDeletesAndSendsTheQuoteWithItsRecap() throws Exception {
		signIn();
		TechAnywhereDroid.configs.put("configQuoteMethod", "new");
		// No dialog press is made here before reading the started screen, unlike openQuotes under
		// the original method.
		NewQuotes screen = start(NewQuotes.class, next(tapQuotes()));
		screen.findViewById(R.id.btnAddQuote).performClick();
		idle();
		press(AlertDialog.BUTTON_POSITIVE);
		Intent option = next(screen);
		addLabor(start(QuoteMain.class, option), "3");
		shadowOf(screen).receiveResult(option, Activity.RESULT_CANCELED, null);
		idle();

		ListView options = screen.findViewById(R.id.list);
		// The long-click listener is called directly with a null view, so it must work from the
		// position alone; position 0 is the single option.
		options.getOnItemLongClickListener().onItemLongClick(options, null, 0, 0);
		idle();
		ListView choices = find(dialog().getWindow().getDecorView(), ListView.class);
		// The first choice copies the option, which the count of two three-hour labor rows below
		// proves.
		choices.performItemClick(null, 0, 0);
		idle();
		press(AlertDialog.BUTTON_POSITIVE);
		options = screen.findViewById(R.id.list);
		assertEquals("2", value("SELECT COUNT(*) FROM wo_quote_labor_list WHERE Hours = '3'"));
		// A discount is attached to the newest option so the delete below can be shown to remove
		// discounts too.
		TechAnywhereDroid.getDatabase(screen).execSQL("INSERT INTO wo_quote_discount_list (QuoteScopeRN, Discount, Description, RN) SELECT MAX(QuoteScopeRN), '5.00', 'Loyalty', '52' FROM wo_quote_list");
		options.getOnItemLongClickListener().onItemLongClick(options, null, 1, 1);
		idle();
		// Choice 1 on the second option deletes it, leaving one option and no discount rows.
		find(dialog().getWindow().getDecorView(), ListView.class).performItemClick(null, 1, 1);
		idle();
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, ((ListView) screen.findViewById(R.id.list)).getCount());
		assertEquals("0", value("SELECT COUNT(*) FROM wo_quote_discount_list"));

		screen.findViewById(R.id.btnSubmitQuote).performClick();
		idle();
		// Confirms the submit; the next dialog asks for the recipient address.
		press(AlertDialog.BUTTON_POSITIVE);
		find(dialog().getWindow().getDecorView(), EditText.class).setText("pat@dublindental.example");
		press(AlertDialog.BUTTON_POSITIVE);
		// Submitting syncs with the server, so the test polls until the rebuilt list no longer
		// shows the signed-off quote.
		waitFor(() -> {
			idle();
			// After the sync the list is built anew, without the signed-off quote.
			return ((ListView) screen.findViewById(R.id.list)).getCount() == 0;
		});
		// 3 hours x 95.00 = 285.00 reached the server on equipment AHU-1 for order 10004.
		assertEquals("[[\"AHU-1\",\"285.00\"]]", server.query("SELECT EquipmentId, Price FROM wo_quote_labor_list WHERE \"Work Order Id\" = '10004'").toString());
		assertEquals("[[\"pat@dublindental.example\"]]", server.query("SELECT Email FROM wo_quote_email_list").toString());
	}

	/** The Quotes screen of a local parent quote 1 of work order W1, with option 5 of one labor line. */
	static Quotes quotesWithOption(String status, String transmitted) {
		android.database.sqlite.SQLiteDatabase db = TechAnywhereDroid.getDatabase(RuntimeEnvironment.getApplication());
		// Parent quote RN 1 matches the parent_quote_rn extra passed below, and option
		// QuoteScopeRN 5 points to it through ParentRN 1.
		db.execSQL("INSERT INTO wo_parent_quote_list ([Work Order Id], Status, SignedOff, Transmitted, ServerRN, ServerId, QuoteDescription, OpenDate, RN, SiteId)"
				+ " VALUES ('W1', 'Open', 'n', 'n', 0, 0, '', '', 1, '')");
		// The option's status and its Transmitted flag come from the caller, so one helper seeds
		// open, accepted and approved cases.
		db.execSQL("INSERT INTO wo_quote_list ([Work Order Id], EquipmentId, Scope, QuoteScopeRN, QuoteStatus, Transmitted, Total, [Unit Down], ParentRN, ServerRN, QuoteId)"
				+ " VALUES ('W1', 'RTU-1', '', 5, ?, ?, '', 'n', 1, 0, 1)", new String[]{status, transmitted});
		// The labor line shares the option's Transmitted flag, so a sent option also has a sent
		// line.
		db.execSQL("INSERT INTO wo_quote_labor_list ([Work Order Id], EquipmentId, Hours, LaborTypeId, Description, Transmitted, RN, UnitPrice, Price, Taxable, FlatRateRN, QuoteScopeRN)"
				+ " VALUES ('W1', 'RTU-1', '1', 'REG', 'Regular labor', ?, '51', '95.00', '95.00', 'N', '', '5')", new String[]{transmitted});
		return start(Quotes.class, new Intent().putExtra("wo_id", "W1").putExtra("equip_id", "RTU-1").putExtra("parent_quote_rn", "1").putExtra("siteName", "Main St"));
	}

	@Test
	public void aMiscellaneousLineWhoseRateIsGoneStillOpens() throws Exception {
		Quotes quotes = quotesWithOption("Open", "n");
		android.database.sqlite.SQLiteDatabase db = TechAnywhereDroid.getDatabase(quotes);
		// Only TRIP exists in the rate table; the line below uses rate GONE, which has no row, and
		// its edit screen must still open.
		db.execSQL("INSERT INTO static_other_rate_list ([Other Rate Id], [Other Rate Description], UnitOfMeasurement) VALUES ('TRIP', 'Trip charge', 'EA')");
		db.execSQL("INSERT INTO wo_quote_other_list ([Work Order Id], EquipmentId, Quantity, OtherRateId, Description, UnitPrice, Price, Taxable, Transmitted, QuoteScopeRN, FlatRateRN, RN, UnitCost)"
				+ " VALUES ('W1', 'RTU-1', '2', 'GONE', 'Old rate', '10.00', '20.00', 'N', 'n', '5', '', '61', '5.00')");
		quotes.getListView().performItemClick(null, 0, 0);
		QuoteMain quote = start(QuoteMain.class, next(quotes));
		((ListView) page(quote, 4, "misc_view").findViewById(R.id.quoteLV)).performItemClick(null, 0, 0);
		MiscellaneousEditQuote misc = start(MiscellaneousEditQuote.class, next(quote));
		// The quantity shown comes from the stored line, 2, even though its rate cannot be found.
		assertEquals("2", text(form(misc), "qty"));
	}

	@Test
	public void signedOptionsAndTheirLinesAreNotDeleted() throws Exception {
		Quotes quotes = quotesWithOption("Accepted", "y");
		ListView options = quotes.getListView();
		// An accepted option gets a message naming its status instead of the delete prompt.
		options.getOnItemLongClickListener().onItemLongClick(options, null, 0, 0);
		assertEquals(quotes.getString(R.string.SelectedOptionAlredyBeenStatusAndCannotBeDeleted, "Accepted"), shadowOf(dialog()).getMessage().toString());

		options.performItemClick(null, 0, 0);
		Intent option = next(quotes);
		QuoteMain quote = start(QuoteMain.class, option);
		ListView lines = page(quote, 2, "labor_view").findViewById(R.id.quoteLV);
		lines.getOnItemLongClickListener().onItemLongClick(lines, null, 0, 0);
		// A sent labor line is refused as well, and the count check confirms the row is still
		// stored.
		assertEquals(quote.getString(R.string.LaborQuoteLineCannotBeDeletedTransmitted), shadowOf(dialog()).getMessage().toString());
		assertEquals("1", value("SELECT COUNT(*) FROM wo_quote_labor_list"));
	}

	/** Once the quote is sent, an option the office approved is listed beside the status choices. */
	@Test
	public void aSentQuoteListsAnOptionTheOfficeApproved() throws Exception {
		Intent sent = quotesWithOption("Approved", "y").getIntent();
		// Marks every parent quote as sent, then starts a fresh Quotes screen so it reads the
		// changed state from the start.
		TechAnywhereDroid.getDatabase(context).execSQL("UPDATE wo_parent_quote_list SET Transmitted = 'y'");
		assertEquals(1, start(Quotes.class, sent).getListView().getCount());
	}

	/** Back from the summary screen, the option statuses go to the office; a failed send is offered again. */
	@Test
	public void aStatusUpdateThatCannotBeSentIsOfferedAgain() throws Exception {
		Intent sent = quotesWithOption("Accepted", "y").getIntent();
		TechAnywhereDroid.getDatabase(context).execSQL("UPDATE wo_parent_quote_list SET Transmitted = 'y'");
		Quotes quotes = start(Quotes.class, sent);
		// With the server stopped the status upload fails, and the retry question must appear.
		server.stop();
		// Called directly with request code 1 to act as the return from the summary screen.
		quotes.onActivityResult(1, Activity.RESULT_CANCELED, null);
		waitFor(() -> dialog() != null && quotes.getString(R.string.RetryQuestionForQuoteOptionUpdateFailed).equals(shadowOf(dialog()).getMessage()));
	}

	@Test
	public void anOpenOptionIsDeletedAndABlankOneDropped() throws Exception {
		Quotes quotes = quotesWithOption("Open", "n");
		ListView options = quotes.getListView();
		// The discount belongs to the seeded option, so deleting that option must also clear it.
		new com.lorrilia.database.QuoteDiscountList("5", 5.0, -1, "Loyalty", false, "52", 1, true, false, 0.0)
				.insertIntoDatabase(TechAnywhereDroid.getDatabase(quotes));
		options.getOnItemLongClickListener().onItemLongClick(options, null, 0, 0);
		// Confirms the delete; the option, its labor line and its discount are all gone
		// afterwards.
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("0", value("SELECT COUNT(*) FROM wo_quote_list"));
		assertEquals("0", value("SELECT COUNT(*) FROM wo_quote_labor_list"));
		assertEquals("0", value("SELECT COUNT(*) FROM wo_quote_discount_list"));

		quotes.findViewById(R.id.btnAdd).performClick();
		Intent option = next(quotes);
		start(QuoteMain.class, option);
		// Opening QuoteMain for a new option already stores a row, before any line is added.
		assertEquals("1", value("SELECT COUNT(*) FROM wo_quote_list"));
		shadowOf(quotes).receiveResult(option, Activity.RESULT_CANCELED, null);
		// Cancelling back with no lines drops that blank option again.
		assertEquals("0", value("SELECT COUNT(*) FROM wo_quote_list"));
	}

	@Test
	public void quoteTotalsAndOptionsAreChecked() throws Exception {
		Quotes quotes = quotesWithOption("Open", "n");
		// Called with two empty strings and a null, the builder shows the message to choose one
		// piece of equipment, not the picker.
		Quotes.buildQuotePickEquipmentDialog(quotes, "W1", "", "", "1", null, new android.os.Bundle());
		assertEquals(quotes.getString(R.string.SpecifyOnePieceOfEquipmentBeforeCreatingQuoteOption), shadowOf(dialog()).getMessage().toString());

		TechAnywhereDroid.configs.put("configEnableQuoteDiscounts", true);
		quotes.getListView().performItemClick(null, 0, 0);
		QuoteMain quote = start(QuoteMain.class, next(quotes));
		View total = page(quote, 5, "total_view");
		((EditText) total.findViewById(R.id.adjustQuoteTotalField)).setText("12.345");
		total.findViewById(R.id.btnUpdateTotalQuote).performClick();
		idle();
		assertTrue(shadowOf(dialog()).getMessage().toString().contains(quote.getString(R.string.TotalLimitedToTwoDecimalPlaces)));
		press(AlertDialog.BUTTON_NEUTRAL);
		((EditText) total.findViewById(R.id.adjustQuoteTotalField)).setText(".");
		total.findViewById(R.id.btnUpdateTotalQuote).performClick();
		assertEquals("", value("SELECT Total FROM wo_quote_list"));

		((EditText) total.findViewById(R.id.adjustQuoteTotalField)).setText("0");
		// With the total field at 0, adding a discount is refused.
		total.findViewById(R.id.btnAddQuoteDiscount).performClick();
		idle();
		assertEquals(quote.getString(R.string.NoDiscountForZeroOrNegativeTotal), shadowOf(dialog()).getMessage().toString());
	}

	@Test
	public void withTheTotalFirstADeletedLineLeavesItsPage() throws Exception {
		Quotes quotes = quotesWithOption("Open", "n");
		// With configQuoteMethod set to new the total comes first, pushing labor from page 2 to
		// page 3.
		TechAnywhereDroid.configs.put("configQuoteMethod", "new");
		quotes.getListView().performItemClick(null, 0, 0);
		QuoteMain quote = start(QuoteMain.class, next(quotes));
		ListView lines = page(quote, 3, "labor_view").findViewById(R.id.quoteLV);
		lines.getOnItemLongClickListener().onItemLongClick(lines, null, 0, 0);
		press(AlertDialog.BUTTON_POSITIVE);
		// The labor page is fetched again to prove the deleted line no longer shows there.
		assertEquals(0, ((ListView) page(quote, 3, "labor_view").findViewById(R.id.quoteLV)).getCount());
	}
}
