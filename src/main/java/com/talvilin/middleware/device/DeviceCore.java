package com.talvilin.middleware.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.talvilin.middleware.interfaces.OnLog;
import com.talvilin.middleware.publicclasses.MiddlewareException;
import com.talvilin.middleware.publicclasses.TRANS_STATUS;
import com.talvilin.middleware.publicclasses.TerminalConfig;
import com.talvilin.middleware.publicclasses.UEMConstants;
import com.talvilin.middleware.publicclasses.UEMiddlewareInterface;
import com.talvilin.middleware.struct.HexUtil;
import com.talvilin.middleware.struct.UEMTransactionResult;
import com.talvilin.middleware.struct.UE_ERROR;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The MP200 engine under UEMDevice. It opens the reader's Bluetooth serial link and hands each
 * frame the reader sends to a ConnectionHandler, runs the UpdateManager's configuration update
 * once the link is up, and drives a transaction: the start command, the card data to the gateway,
 * the gateway's answer back to the reader, and the reader's last message to the result.
 */
public class DeviceCore {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /** First byte of the start-transaction command. */
    private static final byte START = 0x6A;
    private static final String TAG = DeviceCore.class.getSimpleName();

    private final Engine engine = new Engine();
    private final Md5Store commands = new Md5Store();
    private final ConnectionHandler handler;
    private final GatewayClient gateway;
    private final DebugLogger logger;
    private UEMiddlewareInterface callback;
    private TerminalConfig terminalConfig;
    private UpdateManager updates;
    private volatile BluetoothSocket socket;
    private HashMap<String, String> transaction, reply;
    private String rawResponse;

    protected DeviceCore(String apiKey, Context context, OnLog log, UEMiddlewareInterface callback) {
        this.callback = callback;
        DeviceState.getInstance().setLogConfig(log);
        logger = new DebugLogger(log);
        SessionState.devicePath = context.getFilesDir().getPath();
        SessionState.filesKey = apiKey;
        handler = new ConnectionHandler(engine, log, null, engine);
        gateway = GatewayClient.create(engine, log);
        makeUpdateManager();
    }

    private void makeUpdateManager() {
        updates = new UpdateManager(engine, commands, engine, callback);
        handler.setController(updates);
    }

    protected void setCallback(UEMiddlewareInterface callback) throws MiddlewareException {
        if (callback == null)
            throw new MiddlewareException("The callback is null");
        this.callback = callback;
        makeUpdateManager();
    }

    protected void setTerminalConfig(TerminalConfig config, boolean setDefault) {
        terminalConfig = config;
        SessionState.userTerminalConfig = config;
        if (setDefault) {
            try {
                ReaderBase.writeCacheFile(SessionState.devicePath, "userterminalconfig.json", config.toJson().toString());
            } catch (MP200Exception e) {
                log2(TAG, e.getMessage());
            }
        }
    }

    protected TerminalConfig getTerminalConfig() {
        return terminalConfig;
    }

    /** The paired Bluetooth devices. */
    protected ArrayList<BluetoothDevice> getAvailableDevices() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        try {
            return adapter == null ? new ArrayList<BluetoothDevice>() : new ArrayList<>(adapter.getBondedDevices());
        } catch (SecurityException e) {
            log2(TAG, "No permission to see the paired devices");
            return new ArrayList<>();
        }
    }

    protected void connectDevice(BluetoothDevice device, String deviceKey, String authKey) throws MiddlewareException {
        connectDevice(device, deviceKey, authKey, DeviceState.gatewayHost);
    }

    protected void connectDevice(BluetoothDevice device, String deviceKey, String authKey, String host) throws MiddlewareException {
        if (device == null)
            throw new MiddlewareException(UE_ERROR.NO_BT_DEVICE.text);
        if (deviceKey == null && authKey == null)
            throw new MiddlewareException(UE_ERROR.USER_INPUT_EXCEPTION.text);
        open(device, deviceKey, authKey, host);
    }

    protected void connectDevice(String macAddress, String deviceKey, String authKey) {
        connectDevice(macAddress, deviceKey, authKey, DeviceState.gatewayHost);
    }

    /** macAddress names a paired device; any text that is no Bluetooth address, such as "BT", takes the first. */
    protected void connectDevice(String macAddress, String deviceKey, String authKey, String host) {
        for (BluetoothDevice device : getAvailableDevices()) {
            if (!BluetoothAdapter.checkBluetoothAddress(macAddress) || device.getAddress().equalsIgnoreCase(macAddress)) {
                open(device, deviceKey, authKey, host);
                return;
            }
        }
        callback.onError(UE_ERROR.NO_DEVICES_FOUND);
    }

    private void open(final BluetoothDevice device, String deviceKey, String authKey, String host) {
        DeviceState.apiKey = deviceKey;
        DeviceState.pin = authKey;
        DeviceState.gatewayHost = host;
        DeviceState.disconnected = false;
        DeviceState.ignoreData = false;
        SessionState.clear();
        Thread link = new Thread("MP200 link") {
            @Override
            public void run() {
                link(device);
            }
        };
        link.setDaemon(true);
        link.start();
    }

    /** Connects, then posts each frame the reader sends, whole, until the link drops. */
    private void link(BluetoothDevice device) {
        handler.obtainMessage(1, -1, -1).sendToTarget();
        boolean connected = false;
        BluetoothSocket s = null;
        try {
            s = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
            s.connect();
            socket = s;
            commands.open(s.getOutputStream());
            DataInputStream in = new DataInputStream(s.getInputStream());
            connected = true;
            handler.obtainMessage(1, -2, -1).sendToTarget();
            while (true) {
                int length = in.readUnsignedShort();
                byte[] frame = new byte[length + 2];
                frame[0] = (byte) (length >> 8);
                frame[1] = (byte) length;
                in.readFully(frame, 2, length);
                handler.obtainMessage(2, frame.length, -1, frame).sendToTarget();
            }
        } catch (IOException | SecurityException e) {
            log2(TAG, "Reader link: " + e);
            if (s != null) {
                try {
                    s.close();
                } catch (IOException closeError) {
                    log2(TAG, closeError.toString());
                }
            }
            handler.obtainMessage(1, connected ? 7 : 6, -1).sendToTarget();
        }
    }

    protected boolean isConnected() {
        return socket != null;
    }

    protected void disconnectDevice() {
        BluetoothSocket s = socket;
        if (s == null)
            return;
        socket = null;
        commands.open(null);
        DeviceState.disconnected = true;
        if (SessionState.updateActive)
            updates.cancelUpdate();
        try {
            s.close();
        } catch (IOException e) {
            log2(TAG, e.toString());
        }
        callback.onDisconnected();
    }

    protected void startTransaction(HashMap<String, String> params, boolean tipAdjust, boolean waitForCardRemoval) {
        startTransaction(params, tipAdjust, waitForCardRemoval, false);
    }

    /** Runs on the handler's thread, as do the reader's messages and the callbacks they cause. */
    protected void startTransaction(final HashMap<String, String> params, final boolean tipAdjust, boolean waitForCardRemoval, final boolean enableDebug) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                begin(params, tipAdjust, enableDebug);
            }
        });
    }

    private void begin(HashMap<String, String> params, boolean tipAdjust, boolean enableDebug) {
        handler.debugEnabled = enableDebug;
        SessionState.updateActive = false;
        DeviceState.tipAdjust = tipAdjust;
        DeviceState.command = params.get("command");
        DeviceState.cardEntryMode = UEMConstants.CardEntryMode.NONE;
        DeviceState.gatewayResults = null;
        DeviceState.iccTags = null;
        DeviceState.transOnline = false;
        DeviceState.ignoreData = false;
        transaction = params;
        status(TRANS_STATUS.TRANSACTION_STARTING);
        boolean fallback = DeviceState.getInstance().isFallback();
        if (!fallback)
            DeviceState.getInstance().setFallbackReason("");
        try {
            commands.add(Mp200PayloadBuilder.buildNfcStartPayload(START, DeviceState.command, params.get("amount"),
                    SessionState.msrDebitEnabled, fallback, SessionState.emvEnabled, !SessionState.contactlessEnabled, false, fallback));
            status(TRANS_STATUS.TRANSACTION_STARTED_ON_READER);
        } catch (com.talvilin.middleware.device.MiddlewareException e) {
            engine.fail(toUeError(e.errorCode));
        } catch (RuntimeException e) {
            log2(TAG, "Start command failed: " + e);
            engine.fail(UE_ERROR.UNHANDLED_EXCEPTION);
        }
    }

    protected void cancelTransaction() {
        transaction = null;
        DeviceState.ignoreData = true;
        status(TRANS_STATUS.TRANSACTION_CANCEL_REQUESTED);
        commands.add(Mp200PayloadBuilder.wrapWithHeader(ReaderBase.CANCEL));
        DeviceState.setTransStatus(TRANS_STATUS.TRANSACTION_CANCELLED);
        callback.onStatusChanged("Transaction Cancelled Successfully");
    }

    /** The answer to onPromptForPartialAuth: go on with the partial amount, or release it. */
    protected void partialResultsIn(boolean accepted) {
        if (transaction == null || reply == null)
            return;
        status(TRANS_STATUS.RECEIVED_PARTIAL_APPROVAL_RESULTS);
        if (accepted) {
            continueOnReader();
            return;
        }
        HashMap<String, String> release = new HashMap<>(transaction);
        cancelTransaction();
        gateway.sendVoidRelease(release, DeviceState.gatewayResults.get("UMrefNum"));
    }

    private void continueOnReader() {
        status(TRANS_STATUS.AUTHORIZING_ICC);
        try {
            commands.add(Mp200PayloadBuilder.buildContinuePayload(reply, false));
        } catch (com.talvilin.middleware.device.MiddlewareException e) {
            engine.fail(toUeError(e.errorCode));
        }
    }

    /** The gateway's answer to the sale, on the handler's thread. */
    private void answered(HashMap<String, String> results, String raw) {
        if (transaction == null)
            return;
        rawResponse = raw;
        DeviceState.gatewayResults = results;
        if (results == null) {
            engine.fail(raw.startsWith("SocketTimeoutException") ? UE_ERROR.TIMEOUT_GATEWAY : UE_ERROR.GATEWAY_CONNECTION_ERROR);
            return;
        }
        status(TRANS_STATUS.RECEIVED_RESULTS_FROM_GATEWAY);
        reply = new HashMap<>();
        reply.put("result", String.valueOf(results.get("UMresult")));
        reply.put("status", String.valueOf(results.get("UMstatus")));
        try {
            // the issuer's tags for the card come back in UMiccdata
            JSONObject issuer = new JSONObject(results.containsKey("UMiccdata") ? results.get("UMiccdata") : "{}");
            for (String tag : new String[]{"91", "71", "72", "89"})
                if (issuer.has(tag))
                    reply.put(tag, issuer.getString(tag));
        } catch (JSONException e) {
            log2(TAG, "UMiccdata: " + e);
        }
        if ("P".equals(results.get("UMresult"))) {
            status(TRANS_STATUS.RECEIVED_PARTIAL_WAITING_USER);
            callback.onPromptForPartialAuth(TRANS_STATUS.RECEIVED_PARTIAL_APPROVAL.text, results);
            return;
        }
        continueOnReader();
    }

    private void finish(HashMap<String, String> iccData, String responseCode) {
        if (transaction == null)
            return;
        UEMTransactionResult result = new TransactionResultBuilder(DeviceState.gatewayResults, iccData, transaction,
                responseCode, null, TRANS_STATUS.TRANSACTION_FINISHED, null).setRawResponse(rawResponse).buildResult();
        transaction = null;
        reply = null;
        DeviceState.cardEntryMode = UEMConstants.CardEntryMode.NONE;
        status(TRANS_STATUS.TRANSACTION_FINISHED);
        callback.onTransactionComplete(result);
    }

    private void status(TRANS_STATUS status) {
        DeviceState.setTransStatus(status);
        callback.onStatusChanged(status.text);
    }

    static UE_ERROR toUeError(ErrorCode code) {
        try {
            return UE_ERROR.valueOf(code.name());
        } catch (IllegalArgumentException e) {
            return code == ErrorCode.CONNECTION_FAILED || code == ErrorCode.CONNECTION_LOST
                    ? UE_ERROR.DEVICE_DISCONNECTED : UE_ERROR.UNHANDLED_ERROR;
        }
    }

    protected void performTerminalReboot() {
        transaction = null;
        commands.add(Mp200PayloadBuilder.wrapWithHeader(ReaderBase.REBOOT));
    }

    /** The answer comes through onDeviceInfoReceived. */
    protected void getDeviceDetails() {
        new Thread() {
            @Override
            public void run() {
                updates.fetchDeviceInfo(true);
            }
        }.start();
    }

    protected void getGatewayInfo() throws MiddlewareException {
        JSONObject info = updates.fetchCapabilitiesOrInfo(false, true);
        if (info != null)
            callback.onGatewayInfoReceived(info);
    }

    protected void getMerchantCapabilities() throws MiddlewareException {
        JSONObject capabilities = updates.fetchCapabilitiesOrInfo(true, true);
        if (capabilities != null)
            callback.onMerchantCapabilitiesReceived(capabilities);
    }

    protected void getReceiptSuper(String invoice, String refNum, String amount) throws MiddlewareException {
        getReceiptSuper(invoice, refNum, null, null, amount);
    }

    /** Asks the gateway for a past transaction's receipt; it comes through onReceiptReceived. */
    protected void getReceiptSuper(String invoice, String refNum, String transactionType, String transactionResult,
                                   String transactionAmount) throws MiddlewareException {
        if (invoice == null && refNum == null)
            throw new MiddlewareException(UE_ERROR.REFNUM_REQUIRED.text);
        status(TRANS_STATUS.SENDING_RECEIPT_REQUEST);
        String request = TaskRunner.signed(gateway, "receipt")
                + "&UMinvoice=" + GatewayClient.formEncode(invoice) + "&UMrefNum=" + GatewayClient.formEncode(refNum)
                + "&UMtransactionType=" + GatewayClient.formEncode(transactionType)
                + "&UMresult=" + GatewayClient.formEncode(transactionResult) + "&UMamount=" + GatewayClient.formEncode(transactionAmount);
        gateway.new RequestThread(request, null, true).start();
    }

    protected void cancelUpdate() {
        updates.cancelUpdate();
    }

    protected void clearCachedFiles() {
        updates.clearUpdateFiles();
    }

    protected String getLogStream() {
        return DebugLogger.stream();
    }

    protected String getSoftware() {
        return UEMConstants.SOFTWARE;
    }

    protected void log2(String tag, String msg) {
        logger.debug(tag, msg);
    }

    /** Takes what the reader, the update and the gateway report. */
    private class Engine implements ConnectionListener, SettingsStore, ResponseHandler {

        void fail(UE_ERROR error) {
            transaction = null;
            callback.onError(error);
        }

        /** The link is up: read the reader's details, then bring its files up to date. */
        public void onConnected() {
            new Thread("MP200 update") {
                @Override
                public void run() {
                    SessionState.updateActive = true;
                    updates.fetchDeviceInfo(false);
                    updates.startUpdates();
                }
            }.start();
        }

        public void onConnectionClosed() {
            socket = null;
            commands.open(null);
        }

        public void onConnectionReset() {
            socket = null;
        }

        public void onDeviceStateResponse(HashMap<String, String> info) {
            for (String key : new String[]{"vendorID", "productID", "serialNum", "hwVersion", "swVersion"})
                info.put(key, HexUtil.hexToAscii(info.get(key)).trim());
            updates.deliver(TaskType.GET_DEVICE_INFO, info);
        }

        public void onDeviceInfo(HashMap<String, String> info) {
            callback.onDeviceInfoReceived(info);
        }

        public void onEntryModeRevealed(UEMConstants.CardEntryMode mode) {
            DeviceState.cardEntryMode = mode;
        }

        /** The card was read: send it to the gateway. */
        public void onStatusResponse(MP200Response response) {
            if (transaction == null)
                return;
            HashMap<String, String> sale = new HashMap<>(transaction);
            sale.put("software", UEMConstants.SOFTWARE);
            if (DeviceState.cardEntryMode == UEMConstants.CardEntryMode.MSR_SWIPED) {
                sale.put("magswipe", response.getTrackData());
                sale.put("KSN", response.getKsn());
            } else {
                DeviceState.iccTags = response.getDataMap();
            }
            DeviceState.pinBlock = response.getDataMap().containsKey("99");
            DeviceState.transOnline = true;
            status(TRANS_STATUS.SENDING_AUTHORIZATION_GATEWAY);
            gateway.sendAsync(gateway.sendSale(sale), null);
        }

        public void onResponse(final HashMap<String, String> parsed, final String raw) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    answered(parsed, raw);
                }
            });
        }

        public void onRawResponse(String raw) {
            callback.onReceiptReceived(raw);
        }

        /** The reader's last message on the transaction. */
        public void onDataResponse(MP200Response response) {
            finish(response.getDataMap(), String.valueOf(response.getCommandCode()));
        }

        public void onSwipeResponse(MP200Response response) {
            onDataResponse(response);
        }

        public void onPinResponse(MP200Response response) {
            onDataResponse(response);
        }

        public void onEmvResponse(MP200Response response) {
            onDataResponse(response);
        }

        /** The reader took the end of a swiped transaction. */
        public void onAbort() {
            finish(DeviceState.lastDataMap, null);
        }

        public void onCardResponse(MP200Response response) {
            callback.onSeePhoneNFC(response.getDataMap());
        }

        public void onInterfaceChanged(HashMap<String, String> lastData) {
            status(TRANS_STATUS.TRANSACTION_REQUESTS_CHANGE_INTERFACE);
            fail(UE_ERROR.TRANSACTION_REQUESTS_CHANGE_INTERFACE);
        }

        public void onRetryTransaction() {
            commands.resend();
        }

        /** Data came after a cancel: cancel once more. */
        public void onIgnoreCancelled() {
            if (socket != null)
                commands.add(Mp200PayloadBuilder.wrapWithHeader(ReaderBase.CANCEL));
        }

        public void onRestartTransaction() {
            DeviceState.ignoreData = false;
        }

        public void onError(ErrorCode error, boolean fatal) {
            callback.onError(toUeError(error));
        }

        public void onTransactionError(ErrorCode error) {
            status(TRANS_STATUS.TRANSACTION_CANCELLED);
            fail(toUeError(error));
        }

        /** During the update the UpdateManager handles the reader's errors. */
        public void reportError(ErrorCode error, boolean fatal) {
            if (SessionState.updateActive)
                updates.onError(error);
            else
                onError(error, fatal);
        }
    }
}
