package com.talvilin.middleware.publicclasses;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.talvilin.middleware.device.DeviceCore;
import com.talvilin.middleware.interfaces.OnLog;

import java.util.HashMap;

/**
 * <code>(UEMDevice abstracts the basic functionality of the UEMiddleware object and should only be used to simplify
 * code use.)</code>
 * <p>
 * The UEMDevice class is designed to simplify using the UEMMiddleware class.
 * <pre>
 * UEMDevice isA DeviceCore {
 * new UEMDevice(String, Context, OnLog, UEMiddlewareInterface)
 * setCallback(UEMiddlewareInterface) followedBy setTerminalConfig(TerminalConfig, boolean)
 * connectDevice(BluetoothDevice, deviceKey, authKey)
 * OR
 * connectDevice(String, deviceKey, authKey)
 * 
 * onConnected() gets called.
 * 
 * getDeviceDetails() --> onDeviceInfoReceived(HashMap)
 * 
 * startTransaction(HashMap<String, String>, boolean, boolean) --> onTransactionComplete(UEMTransactionResult)
 * 
 * getReceipt(...) --> onReceiptReceived(String)
 * }
 * </pre>
 */
public class UEMDevice extends DeviceCore{
	
	/**new UEMDevice(String, Context, OnLog, UEMiddlewareInterface)
	 * 
	 * Initializes the library with default behavior.
	 * @param apiKey the merchant apiKey
	 * @param context An activity context or application context
	 * @param log The OnLog Interface to ensure console logging
	 * @param callback The callback interface that will be used to send data after calls are made to the terminal
	 */
	UEMDevice(String apiKey,Context context, OnLog log, UEMiddlewareInterface callback)
	{
		// The constructor is package-private, so outside this package an instance comes only
		// through a subclass such as UEMiddleware. Its argument order puts log before callback,
		// the reverse of UEMiddleware's public constructor.
		super(apiKey, context, log, callback);
	}

	
	/**
	 * Cancels a transaction while it is active.
	 */
	@Override
	protected void cancelTransaction()
	{
		// Each override in this class only forwards to DeviceCore and adds no checks. What the
		// call does is decided there.
		super.cancelTransaction();
	}

	
	/**connect(BluetoothDevice, deviceKey, authKey)
	 * This connects to the castles MP200.
	 * @param device the device to connect to
	 * @param deviceKey the host name or hardware serial number used in 
	 * @param authKey the authKey obtained from a merchant account
	 * @throws MiddlewareException thrown if both <code>deviceKey</code> and <code>authKey</code> are null or invalid.
	 */
	@Override
	protected void connectDevice(BluetoothDevice device, String deviceKey, String authKey) throws MiddlewareException
	{
		// Only this BluetoothDevice overload declares MiddlewareException; callers must handle it.
		super.connectDevice(device, deviceKey, authKey);
	}

	
	/**connect(String, deviceKey, authKey)
	 * This connects to the castles MP200.
	 * @param mac_address the mac address for the MP200
	 * @param deviceKey the host name or hardware serial number used in 
	 * @param authKey the authKey obtained from a merchant account
	 */
	@Override
	protected void connectDevice(String mac_address, String deviceKey, String authKey)
	{
		// Unlike the BluetoothDevice overload, this one declares no MiddlewareException, so
		// invalid keys cannot surface here as that checked exception.
		super.connectDevice(mac_address, deviceKey, authKey);
	}

	
	/**disconnect()
	 * This cleans up and disconnects after the device is done being used. It will call onDisconnected() after
	 * completed.
	 */
	@Override
	protected void disconnectDevice()
	{
		super.disconnectDevice();
	}

	
	/**
	 * Reboots the terminal.
	 */
	void doHardReset()
	{
		// Package-private and forwarded to performTerminalReboot. UEMiddleware reaches it through
		// hardReset and rebootTerminal.
		super.performTerminalReboot();
	}

	
	/**getDeviceInfo()
	 * This will call onDeviceInfoReceived(HashMap<String,String>) once the data is read from the MP200 and is capable of being displayed.
	 */
	@Override
	protected void getDeviceDetails()
	{
		super.getDeviceDetails();
	}
	
	
	/**
	 * Requests the gateway info.<br><br>
	 * After completion, it will call {@code this.onGatewayInfoReceived(JSONObject)}<br>
	 * @throws {@link com.talvilin.middleware.publicclasses.MiddlewareException }  if the <code>authKey</code> or <code>deviceKey</code> used to connect is not valid */
	@Override
	protected void getGatewayInfo() throws MiddlewareException
	{
		super.getGatewayInfo();
	}
	
		
	
	/**
	 * returns the logs for debugging.
	 * @return A string of the logs of the program
	 */
	@Override
	public String getLogStream(){
		return super.getLogStream();
	}
	
	
	/**
	 * Returns the merchants capabilities after it makes a request using the authKey.<br><br>
	 * After completion, it will call {@code this.onMerchantCapabilitiesReceived(JSONObject)}<br>
	 * @throws {@link com.talvilin.middleware.publicclasses.MiddlewareException } thrown if the <code>authKey</code> or <code>deviceKey</code> used to connect is not valid
	 */
	@Override
	protected void getMerchantCapabilities() throws MiddlewareException {
		super.getMerchantCapabilities();
	}
	

	
	/** getReceipt(String, String, String, String)<br>
	 * <br>
	 * Try to get the receipt for a previous transaction on the connected terminal from the gateway.
	 * <br><br>
	 * After completion, this will call onReceiptReceived(String)
	 * 
	 * @param merchantID the merchant ID of the transaction
	 * @param terminalKey the terminal key
	 * @param invoice the invoice number corresponding to the transaction
	 * @param refNume the reference number corresponding the the transaction
	 * @throws  {@link com.talvilin.middleware.publicclasses.MiddlewareException }  if the <code>authKey</code> or <code>deviceKey</code> used to connect is not valid
	 */
	protected void getReceipt(String merchantID, String terminalKey, String invoice, String refNume) throws MiddlewareException {
		// Only invoice and refNume are passed on. The other three positions of getReceiptSuper
		// receive null, whatever merchantID or terminalKey hold.
		super.getReceiptSuper(invoice, refNume, null, null, null); 
	}


    /** getReceipt(String, String, String, String, String, String)<br>
     * <br>
     * Try to get the receipt for a previous transaction on the connected terminal from the gateway.
     * <br><br>
     * After completion, this will call onReceiptReceived(String)
     *
     * @param merchantID the merchant ID of the transaction
     * @param terminalKey the terminal key
     * @param invoice the invoice number corresponding to the transaction
     * @param refNum the reference number corresponding the the transaction
     * @param transactionType the transaction type
     * @param transactionAmount the amount charged
     * @deprecated
     * @throws  {@link com.talvilin.middleware.publicclasses.MiddlewareException }  if the <code>authKey</code> or <code>deviceKey</code> used to connect is not valid
     */
    @Deprecated
    protected void getReceipt(String merchantID, String terminalKey, String invoice, String refNum, String transactionType, String transactionAmount) throws MiddlewareException {
        // invoice, refNum and transactionType are passed on, and the last two positions receive
        // null. merchantID, terminalKey and transactionAmount do not reach DeviceCore.
        super.getReceiptSuper(invoice, refNum, transactionType, null, null);
	}

	
	/**getSoftware()
	 * @return the software string
	 */
	@Override
	public String getSoftware() {
		return super.getSoftware();
	}
	

	/**isConnected()
	 * @return True if connect with <code>mac_address</code>, <code>deviceKey</code>, and <code>authKey</code> was 
	 * sucessful and false if on disconnect was called.
	 */
	@Override
	protected boolean isConnected() {
		return super.isConnected();
	}

	
	/**
	 * This is a callback function that will get the results from the {@link UEMiddlewareInterface#onPromptForPartialAuth(String, HashMap)} 
	 * function.
	 * @param decision True if the transaction should be partially approved, false otherwise
	 */
	protected void returnPartialAuthDecision(boolean decision) {
		// The decision goes to partialResultsIn. It answers the prompt raised through
		// onPromptForPartialAuth, so call it only after that callback.
		super.partialResultsIn(decision);
	}
	

	/**setCallback(UEMiddlewareInterface)
	 * If the callback was not set in the constructor, it can be set here.
	 * @param callback the interface with which communication between the middleware and the host application will happen
	 * @throws {@link com.talvilin.middleware.publicclasses.MiddlewareException } if the <code>callback</code> is null
	 */
	@Override
	protected void setCallback(UEMiddlewareInterface callback) throws MiddlewareException{
		// Protected here and in UEMiddleware, so code outside this package and its subclasses
		// cannot replace the callback. It must be given to the constructor.
		super.setCallback(callback);
	}


	/**setTerminalConfig(TerminalConfig)
	 * The configuration of the terminal.
	 * @param config the configuration
	 * @param setDeault true if the configuration should be used by default
	 */
	@Override
	protected void setTerminalConfig(TerminalConfig config, boolean setDeault) {
		// setDeault is forwarded unchanged. UEMiddleware's one-argument form always passes false.
		super.setTerminalConfig(config, setDeault);
	}



	/**startTransaction(HashMap<String,String>, boolean, boolean)
	 * Starts a transaction. At the end of the transaction, it will call onTransactionComplete(UEMTransactionResult)
	 *
	 *
	 * @param params the parameters for the transaction as a HashMap
	 * @param tipAdjust whether tip adjust is used
	 * @param waitForCardRemoval false to have the callback immediately after the transaction is complete, true to wait until card removal.
	 */
	@Override
	protected void startTransaction(HashMap<String, String> params, boolean tipAdjust,
                                    boolean waitForCardRemoval) {
		// The three-flag overload below adds enableDebug. Both report the result through
		// onTransactionComplete.
		super.startTransaction(params, tipAdjust, waitForCardRemoval);
	}



    /**startTransaction(HashMap<String,String>, boolean, boolean, boolean)
     * Starts a transaction. At the end of the transaction, it will call onTransactionComplete(UEMTransactionResult)
     *
     *
     * @param params the parameters for the transaction as a HashMap
     * @param tipAdjust whether tip adjust is used
     * @param waitForCardRemoval false to have the callback immediately after the transaction is complete, true to wait until card removal.
     * @param enableDebug whether debugging is enabled
     */
    @Override
    protected void startTransaction(HashMap<String, String> params, boolean tipAdjust, boolean waitForCardRemoval, boolean enableDebug) {
        super.startTransaction(params, tipAdjust, waitForCardRemoval, enableDebug);
    }
}
