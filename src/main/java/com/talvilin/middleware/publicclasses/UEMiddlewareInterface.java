package com.talvilin.middleware.publicclasses;

import com.talvilin.middleware.struct.UEMTransactionResult;
import com.talvilin.middleware.struct.UE_ERROR;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The Middleware  Interface
 * <br><br>
 * <b>Methods</b>
 * <br><br>
 * void onConnected()<br>
 * Called once the terminal is connected.
 * <br><br>
 * void onDisconnected()<br>
 * Called once the terminal is disconnected.
 * <br><br>
 * void onError(UE_ERROR)<br>
 * This will be called if an error occurs with the CASTLES device.
 * The implementation should look something like this:
 * 
 * <pre>
 * if(errorReceived.equals(UE_ERROR.NO_NETWORK_ERROR){
 *     // handle NO_NETWORK errpr
 * }
 *</pre>
 * <br>
 * <br>
 * void onTransactionComplete (UEMTransactionResult)<br>
 * After {@code startTransaction()} is called, the result will be sent to
 * the callback through this interface.
 * <br>
 * <br>
 * void onStatusChanged(String status)<br>
 * <b>This callback is very verbose, but it is very useful for debugging.</b>
 * <br><br>
 * <b> GUI Based Callbacks</b>
 * <br><br>
 * void onProgressBarUpdateAvailable(String, String, float)<br>
 * This callback is mostly useful for getting status for an ongoing firmware update. The host device
 * should provide a UI element to show the progress of the update to the user.
 */
public interface UEMiddlewareInterface
{

	/**
	 * Called once the terminal is connected.
	 */
	public abstract void onConnected();

	/**
	 * This function will be called once the data is read from the MP200 and is capable of being displayed.
	 * 
	 * @param deviceDetails
	 *            the details of the terminal as a {@code HashMap<String, String>}.
	 */
	public abstract void onDeviceInfoReceived(HashMap<String, String> deviceDetails);

	/**
	 * Called once the terminal is disconnected.
	 */
	public abstract void onDisconnected();

	/**
	 * This will be called if an error occurs with the CASTLES device.
	 * 
	 * @param responseError
	 *            the error that occured
	 */
	public abstract void onError(UE_ERROR responseError);

	/**
	 * The details of the gateway the transaction is processed through
	 * @param gatewayDetails
	 *            the gateway
	 */
	public abstract void onGatewayInfoReceived(JSONObject gatewayDetails);

	/**
	 * This callback is the JSON reply for {@link UEMiddleware#getMerchantCapabilities()}
	 * @param capabilities the capabilities of the merchant as a {@link JSONObject}
	 */
	public abstract void onMerchantCapabilitiesReceived(JSONObject capabilities);
	
	/**
	 * When an update has started, this callback is called when the
	 * status changes.
	 */
	public abstract void onProgressBarUpdateAvailable(String msg, String percentComplete, float f);

	/**
	 * Asks the user for a partial approval decision, to be returned through {@code returnPartialAuthDecision(boolean)}.
	 * @param title the Title of the Prompt
	 * @param line1value the values of the prompt
	 */
	public abstract void onPromptForPartialAuth(String title, HashMap<String,String> line1value);
	
	
	/**
	 * Gets the receipt from the gateway to be displayed.
	 * @param htmlReceipt the receipt as as string
	 */
	public abstract void onReceiptReceived(String htmlReceipt);
	
	
	
	/**
	 * Called when the terminal asks the customer to see their phone for NFC.
	 *
	 * @param data - The data sent with the request
	 */
	public abstract void onSeePhoneNFC(HashMap<String, String> data);
	
	
	/**
	 * After {@code startTransaction()} is called, the result will be sent to the
	 * callback through this interface.
	 * 
	 * @param result the transaction result
	 */
	public abstract void onTransactionComplete(UEMTransactionResult result);
	
	/**
	 * This is mostly useful for testing and debugging.
	 * 
	 * @param status
	 *            the current status of the process running in the middleware.
	 */
	public abstract void onStatusChanged(String status);
}
