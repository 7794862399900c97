package com.lorrilia.techanywhere;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talvilin.middleware.struct.UE_ERROR;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.reader.CardReader;

@RunWith(RobolectricTestRunner.class)
public class CardPaymentTest extends StandInSession {

	/** Payment › add › "Process credit card" › one-time payment › use device, first without, then with the reader paired. */
	@Test
	public void cardReaderSaleRunsFromThePaymentScreen() throws Exception {
		PaymentEdit edit = oneTimeCardPayment();
		press(DialogInterface.BUTTON_NEUTRAL);
		TextView status = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(R.id.pleaseWaitText);
		assertEquals(edit.getString(R.string.NoConnectedDevicesFoundYetPleaseConnectViaBluetooth), status.getText().toString());

		CardReader reader = CardReader.pair("00:11:22:33:44:55");
		press(DialogInterface.BUTTON_NEUTRAL);
		// the sale stops where the library's start command needs the blanked terminal id (Mp200PayloadBuilder)
		String stopped = edit.getString(R.string.FollowingErrorOccurred) + UE_ERROR.UNHANDLED_EXCEPTION.text;
		waitFor(() -> status.getText().toString().startsWith(stopped));
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/readerConfigs/emv_config.xml")), reader.file("emv_config.xml"));
	}

	/** A card typed into the same dialog is charged through the payments API and recorded with the masked number. */
	@Test
	public void typedCardIsChargedThroughThePaymentsApi() throws Exception {
		PaymentEdit edit = oneTimeCardPayment();
		View card = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		((EditText) card.findViewById(R.id.epcnfield)).setText("4111111111111111");
		((EditText) card.findViewById(R.id.securityCodeField)).setText("123");
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(edit::isFinishing);
		assertEquals("12.50|XXXXXXXXXXXX1111", value("SELECT Amount || '|' || MaskedCreditCard FROM wo_transaction_line_list WHERE [Work Order Id] = '10003'"));
		assertEquals("[[\"A\",\"12.50\"]]", server.query("SELECT result_code, amount FROM card_transaction").toString());
	}

	/** Logged in, on the payment screen of COD work order 10003: the office has no card on file for the site. */
	private PaymentEdit oneTimeCardPayment() throws Exception {
		loginAndSync();
		Intent add = new Intent().putExtra("wo_id", "10003").putExtra("wo_date", value("SELECT [Date Scheduled] FROM wo_list WHERE [Work Order Id] = '10003'"))
				.putExtra("wo_time", "13:00").putExtra("payment_rn", "0").putExtra("paymentTrans", "1").putExtra("payment_exceeds", "0")
				.putExtra("payment_max", "107.50").putExtra("totalDue", "$107.50").putExtra("siteName", "Dublin Dental");
		PaymentEdit edit = Robolectric.buildActivity(PaymentEdit.class, add).setup().get();
		View form = edit.getWindow().getDecorView();
		((EditText) form.findViewWithTag("amount")).setText("12.50");
		form.findViewWithTag("btnProcessCC").performClick();
		String noCustomer = edit.getString(R.string.CustomerDoesNotExistYetForRecurringPaymentsQuestion);
		waitFor(() -> noCustomer.equals(message()));
		press(DialogInterface.BUTTON_NEGATIVE);
		return edit;
	}
}
