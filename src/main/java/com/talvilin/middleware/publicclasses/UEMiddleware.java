package com.talvilin.middleware.publicclasses;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.talvilin.middleware.device.AdvancedApi;
import com.talvilin.middleware.interfaces.OnLog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The public middleware object built on {@link UEMDevice}.
 * <pre>
 * new UEMiddleware(String, Context, UEMiddlewareInterface, OnLog)
 * setCallback(UEMiddlewareInterface) followedBy setTerminalConfig(TerminalConfig)
 * connect(BluetoothDevice, deviceKey, authKey)
 * OR
 * connect(String, deviceKey, authKey)
 *
 * onConnected() gets called.
 *
 * getDeviceDetails() --> onDeviceInfoReceived(HashMap)
 *
 * startTransaction(HashMap<String, String>, boolean, boolean) --> onTransactionComplete(UEMTransactionResult)
 *
 * getReceipt(String invoice, String refNum, String amount) --> onReceiptReceived(String)
 * </pre>
 */
public class UEMiddleware extends UEMDevice {
    private UEMDevice device;

    /**
     * new UEMiddleware(authKey, Activity, callback, OnLog)
     *
     * @param apiKey   the merchant authKey
     * @param context  An activity context or application context
     * @param callback The callback interface that will be used to send data after calls are made to the terminal
     * @param log      The OnLog Interface to ensure console logging
     */
    public UEMiddleware(String apiKey, Context context, UEMiddlewareInterface callback, OnLog log) {
        // Argument order here is callback then log, the reverse of UEMDevice's constructor. Both
        // Strings and interfaces are distinct types, so a swap fails to compile.
        super(apiKey, context, log, callback);
        device = this;
    }

    /*
     * Cancels a transaction while it is active.
     */
    @Override
    public void cancelTransaction() {
        // log2 is inherited from DeviceCore. The entry is written before delegating, so it appears
        // even if cancelling fails.
        log2("UEMiddleware", "cancelTransaction() called");
        super.cancelTransaction();
    }

    /*
     * Attempts to cancel the update of the device
     */
    @Override
    public void cancelUpdate() {
        log2("UEMiddleware", "cancelUpdate() called");
        super.cancelUpdate();
    }

    /**
     * Removes the files from the cache it uses.
     */
    @Override
    public void clearCachedFiles() {
        super.clearCachedFiles();
    }

    /** connect(BluetoothDevice, deviceKey, authKey)
     * This connects to the castles MP200 using the default host.
     * @param device the device to connect to
     * @param deviceKey the host name or hardware serial number used in 
     * @param authKey the authKey obtained from a merchant account
     * @throws MiddlewareException thrown if both <code>deviceKey</code> and <code>authKey</code> are null or invalid.
     */
    public void connect(BluetoothDevice device, String deviceKey, String authKey) throws MiddlewareException {
        // Uses the default host literal without a scheme. The String overload below repeats the
        // same literal, so change both together.
        super.connectDevice(device, deviceKey, authKey, "www.gateway.example");

    }

    /**connect(BluetoothDevice, deviceKey, authKey, host)
     * This connects to the castles MP200.
     * @param device the device to connect to
     * @param deviceKey the host name or hardware serial number used in 
     * @param authKey the authKey obtained from a merchant account
     * @param host the gateway host to use
     * @throws MiddlewareException
     */
    public void connect(BluetoothDevice device, String deviceKey, String authKey, String host) throws MiddlewareException {
        // host is forwarded unchanged.
        super.connectDevice(device, deviceKey, authKey, host);
    }

    /*
     * connect(String, deviceKey, authKey)
     * This connects to the castles MP200 using the default host.
     * @param mac_address the mac address for the MP200
     * @param deviceKey the host name or hardware serial number used in 
     * @param authKey the authKey obtained from a merchant account
     */
    public void connect(String mac_address, String deviceKey, String authKey) {
        // Declares no checked exception, unlike the BluetoothDevice overloads.
        super.connectDevice(mac_address, deviceKey, authKey, "www.gateway.example");
    }

    /**connect(String, deviceKey, authKey, host)
     * This connects to the castles MP200.
     * @param mac_address the mac address for the MP200
     * @param deviceKey the host name or hardware serial number used in 
     * @param authKey the authKey obtained from a merchant account
     * @param host the gateway host to use
     */
    public void connect(String mac_address, String deviceKey, String authKey, String host) {
        super.connectDevice(mac_address, deviceKey, authKey, host);
    }

    /*
     * disconnect()
     * This cleans up and disconnects after the device is done being used. It will call onDisconnected() after
     * completed.
     * 
     */
    public void disconnect() {
        super.disconnectDevice();
    }

    /**
     * Returns an {@link com.talvilin.middleware.device.AdvancedApi} for advanced configuration.
     * @return the {@link com.talvilin.middleware.device.AdvancedApi}
     */
    public AdvancedApi getAdvancedAPI() {
        // Creates a new AdvancedApi on every call; no instance is kept here.
        return new AdvancedApi();
    }

    /**
     * returns available previously connected bluetooth devices
     *
     * @return a an array of available bluetooth devices.
     */
    @Override
    public ArrayList<BluetoothDevice> getAvailableDevices() {
        return super.getAvailableDevices();
    }


    /**
     * This function will call{@link UEMiddlewareInterface#onDeviceInfoReceived(HashMap)} after the MP200 deviceDetails are downloaded.
     */
    @Override
    public void getDeviceDetails() {
        // Any exception from the request is caught and discarded. Callers never see it here and
        // must rely on the callbacks for the outcome.
        try {
            super.getDeviceDetails();
        } catch (Exception ex) {
        }
    }

    /**
     * Behaves the same as getDeviceDetails(), including discarding exceptions.
     */
    public void getDeviceInfo() {
        try {
            super.getDeviceDetails();
        } catch (Exception ex) {
        }
    }

    /**
     * Requests the gateway info.<br><br>
     * After completion, it will call {@code this.onGatewayInfoReceived(JSONObject)}<br>
     *
     * @throws {@link com.talvilin.middleware.publicclasses.MiddlewareException }
     */
    @Override
    public void getGatewayInfo() throws MiddlewareException {
        // UEMDevice declares this protected. Java allows an override to widen it to public, and
        // that is what exposes it to applications.
        super.getGatewayInfo();
    }


    /**
     * returns the logs for debugging.
     *
     * @return A string of the logs of the program
     */
    @Override
    public String getLogStream() {
        return super.getLogStream();
    }


    /**
     * Returns the merchants capabilities after it makes a request using the authKey.<br><br>
     * After completion, it will call {@code this.onMerchantCapabilitiesReceived(JSONObject)}<br>
     *
     * @throws {@link com.talvilin.middleware.publicclasses.MiddlewareException } if the <code>authKey</code>   is not valid
     */
    @Override
    public void getMerchantCapabilities() throws MiddlewareException {
        super.getMerchantCapabilities();
    }


    /**
     * getReceipt(String, String, String)<br>
     * <br>
     * Try to get the receipt for a previous transaction on the connected terminal from the gateway.
     * <br><br>
     * After completion, this will call onReceiptReceived(String)
     *
     * @param invoice the invoice number corresponding to the transaction
     * @param refNum  the reference number corresponding the the transaction
     * @param amount  the amount of the transaction
     * @throws  {@link com.talvilin.middleware.publicclasses.MiddlewareException } if the provided data is not valid
     */
    public void getReceipt(String invoice, String refNum, String amount) throws MiddlewareException {
        // The three-argument form of getReceiptSuper, with amount in the third position.
        super.getReceiptSuper(invoice, refNum, amount);
    }

    /**
     * getReceipt(String, String, String, String)<br>
     * <br>
     * Try to get the receipt for a previous transaction on the connected terminal from the gateway.
     * <br><br>
     * After completion, this will call onReceiptReceived(String)
     *
     * @param merchantID        the merchant ID, not used
     * @param invoice           the invoice number corresponding to the transaction
     * @param refNum            the reference number corresponding to the transaction
     * @param transactionType   the transaction type
     * @throws  {@link com.talvilin.middleware.publicclasses.MiddlewareException } if the provided data is not valid
     */
    @Override
    public void getReceipt(String merchantID, String invoice, String refNum, String transactionType) throws MiddlewareException {
        // merchantID is not passed on; only invoice, refNum and transactionType reach
        // getReceiptSuper.
        super.getReceiptSuper(invoice, refNum, transactionType, null, null);
    }

    /**
     * getReceipt(String, String, String, String, String)<br>
     * <br>
     * Try to get the receipt for a previous transaction on the connected terminal from the gateway.
     * <br><br>
     * After completion, this will call onReceiptReceived(String)
     *
     * @throws  {@link com.talvilin.middleware.publicclasses.MiddlewareException } if the provided data is not valid
     */
    public void getReceipt(String invoice, String refNum, String transactionType, String transactionResult, String transactionAmount) throws MiddlewareException {
        // All five arguments are forwarded in the same order.
        super.getReceiptSuper(invoice, refNum, transactionType, transactionResult, transactionAmount);
    }


    /**
     * getSoftware()
     *
     * @return the software string
     */
    @Override
    public String getSoftware() {
        return super.getSoftware();
    }

    /**
     * getTerminalConfig()
     *
     * @return terminal configuration if set
     */
    @Override
    public TerminalConfig getTerminalConfig() {
        // Returns whatever DeviceCore holds; per the doc, it is only meaningful after
        // setTerminalConfig.
        return super.getTerminalConfig();
    }

    /**
     * Resets the terminal if a device is set.
     *
     * @return true if the reset was started
     */
    public boolean hardReset() {
        if (device != null) {
            super.doHardReset();
            return true;
        }
        return false;
    }


    /**
     * isConnected()
     *
     * @return True if connect with <code>deviceKey</code>, and Auth Key was
     * sucessful and false if on disconnect was called.
     */
    @Override
    public boolean isConnected() {
        return super.isConnected();
    }


    /**
     * Reboots the terminal
     *
     * @return always true
     */
    public boolean rebootTerminal() {
        // Starts the reboot unconditionally. The return value is fixed and does not report
        // success.
        super.doHardReset();

        return true;
    }

    /**
     * This is a callback function that will get the results from the {@link UEMiddlewareInterface#onPromptForPartialAuth(String, HashMap)}
     * function.
     *
     * @param decision True if the transaction should be partially approved, false otherwise
     */
    @Override
    public void returnPartialAuthDecision(boolean decision) {
        // Widened from protected to public, so applications can answer onPromptForPartialAuth.
        super.returnPartialAuthDecision(decision);
    }

    /**
     * setCallback(UEMiddlewareInterface)
     * If the callback was not set in the constructor, it can be set here.
     *
     * @param callback the interface with which communication between the middleware and the host application will happen
     * @throws {@link com.talvilin.middleware.publicclasses.MiddlewareException } if the <code>callback</code> is null
     */
    @Override
    protected void setCallback(UEMiddlewareInterface callback) throws MiddlewareException {
        // Stays protected, so applications in other packages cannot call it and must supply the
        // callback to the constructor.
        super.setCallback(callback);
    }

    /**
     * setTerminalConfig(TerminalConfig)
     * The configuration of the terminal.
     *
     * @param config the configuration to set
     */
    public void setTerminalConfig(TerminalConfig config) {
        // Always passes false for setDeault.
        super.setTerminalConfig(config, false);
    }

    /*
     * setTerminalConfig(TerminalConfig, boolean)
     * The configuration of the terminal.
     * @param config the configuration to set
     * @param setDeault true if the configuration should be used by default
     */
    @Override
    public void setTerminalConfig(TerminalConfig config, boolean setDeault) {
        super.setTerminalConfig(config, setDeault);
    }

    /**
     * startTransaction(HashMap<String,String>, String, String, boolean, boolean)
     * Starts a transaction. At the end of the transaction, it will call onTransactionComplete(UEMTransactionResult)
     * The amount and invoice arguments are not used.
     *
     *
     * @param params the parameters for the transaction as a HashMap
     * @param amount the amount of the transaction
     * @param invoice the invoice of the transaction
     * @param tipAdjust whether tip adjust is used
     * @param waitForCardRemoval false to have the callback immediately after the transaction is complete, true to wait until card removal.
     */
    public void startTransaction(HashMap<String, String> params, String amount, String invoice, boolean tipAdjust, boolean waitForCardRemoval) {
        // Only params and the two flags reach DeviceCore.
        super.startTransaction(params, tipAdjust, waitForCardRemoval);
    }

    /**
     * Widened from protected to public; otherwise identical to UEMDevice's version.
     */
    @Override
    public void startTransaction(HashMap<String, String> params, boolean tipAdjust, boolean waitForCardRemoval) {
        super.startTransaction(params, tipAdjust, waitForCardRemoval);
    }


    /**
     * startTransaction(HashMap<String,String>, boolean, boolean, boolean)
     * Starts a transaction. At the end of the transaction, it will call onTransactionComplete(UEMTransactionResult)
     *
     *
     * @param params the parameters for the transaction as a HashMap
     * @param tipAdjust whether tip adjust is used
     * @param waitForCardRemoval false to have the callback immediately after the transaction is complete, true to wait until card removal.
     * @param enableDebug whether debugging is enabled
     */
    @Override
    public void startTransaction(HashMap<String, String> params, boolean tipAdjust, boolean waitForCardRemoval, boolean enableDebug) {
        // enableDebug is forwarded unchanged.
        super.startTransaction(params, tipAdjust, waitForCardRemoval, enableDebug);
    }
}
