/*
 * Turns messages posted to this Android Handler into listener callbacks and ReaderController
 * calls. Connection state changes become onConnected, onConnectionReset, onConnectionClosed or
 * onError, with the error skipped while DeviceState.disconnected is set. Read messages go through
 * processMessage, which decodes the bytes with MessageDecoder, filters out write results, read
 * results and error responses in isResponseInvalid, and routes the rest by command code in
 * dispatchResponse. Static DeviceState flags such as ignoreData and versionCompatible choose which
 * branch runs.
 */
package com.talvilin.middleware.device;

import android.os.Handler;
import android.os.Message;

import com.talvilin.middleware.interfaces.OnLog;
import com.talvilin.middleware.publicclasses.UEMConstants;

class ConnectionHandler extends Handler {

    private final OnLog logCallback;
    private final SettingsStore settings;
    private ReaderController controller;
    private final ConnectionListener listener;

    /**
     * Counts reads that arrive while DeviceState.ignoreData is set. It is only ever incremented,
     * so the first ignored read fires onIgnoreCancelled, the second fires onRestartTransaction,
     * and any later read is only logged.
     */
    private int ignoredCount = 0;
    private DebugLogger logger;
    /**
     * When false, every log helper returns at once, so no logger is created and nothing is logged.
     */
    boolean debugEnabled = false;

    private final String tag = ConnectionHandler.class.getSimpleName();

    ConnectionHandler(ConnectionListener listener, OnLog logCallback, ReaderController controller, SettingsStore settings) {
        this.settings = settings;
        this.listener = listener;
        this.logCallback = logCallback;
        // The controller may be null here and can be supplied later through setController. It must
        // be set before a read reaches handleError or handleWriteReadResult, because both call it
        // without a null check.
        if (controller != null) {
            this.controller = controller;
        }
    }

    /**
     * Returns null when the message was consumed or rejected: a decode failure, an error code
     * already handled, a write or read result, or a flagged error. Only a response ready for
     * dispatch comes back. It throws MP200Exception when isResponseInvalid or handleError throw.
     */
    private MP200Response decodeResponse(byte[] readBuf) throws MP200Exception {
        logInfo("Trying to decode and filter MP200 response");
        //Decode Response String
        MP200Response mp200Response;

        // The decoder's result is checked by type: null, a plain response, an Object[] pair of
        // response and entry mode, or an ErrorCode; any other object is dropped.
        MessageDecoder decoder = new MessageDecoder();
        Object o = decoder.decodeMessage(readBuf);

        // Error decoding, return null
        if (o == null) {
            logDebug("Error decoding, MP200 response is null or error handled");
            return null;
        }

        if (o instanceof MP200Response) {
            mp200Response = (MP200Response) o;
            // Only a plain response goes through isResponseInvalid; the Object[] branch reports
            // the entry mode and goes straight on to dispatch.
            if (isResponseInvalid(mp200Response)) return null;
        } else if (o instanceof Object[]) {
            // The array must hold the response at index 0 and the entry mode at index 1, or these
            // casts throw ClassCastException.
            Object[] objects = (Object[]) o;
            mp200Response = (MP200Response) objects[0];
            UEMConstants.CardEntryMode cardEntryMode = (UEMConstants.CardEntryMode) objects[1];
            logDebug("Entry Mode Revealed: " + cardEntryMode);
            listener.onEntryModeRevealed(cardEntryMode);
        } else if (o instanceof ErrorCode) {
            ErrorCode errorCode = (ErrorCode) o;
            logDebug("Error decoding MP200 response: " + errorCode.text);

            // handleError either reports through the listener or throws MP200Exception, which
            // processMessage catches.
            handleError(errorCode);
            return null;
        } else {
            return null;
        }

        return mp200Response;
    }

    /**
     * Sends each command code to one listener callback. -1337 is the abort marker that
     * MP200Response treats as decoded without parsing, 0 is only logged, and 52, 53 and 54 share
     * onStatusResponse. Any other code is logged and dropped.
     */
    private void dispatchResponse(int commandCode, MP200Response mp200Response) {
        switch (commandCode) {
            case -1337:
                listener.onAbort();
                break;

            case 0:
                logInfo("Read or write result");
                break;

            case 242:
                listener.onDeviceStateResponse(mp200Response.getDataMap());
                logInfo("Unknown Response, cannot process yet: " + commandCode);
                break;

            case 42:
                listener.onDataResponse(mp200Response);
                break;

            case 43:
                listener.onSwipeResponse(mp200Response);
                break;

            case 44:
                listener.onPinResponse(mp200Response);
                break;

            case 45:
                listener.onEmvResponse(mp200Response);
                break;
            case 46:
                listener.onCardResponse(mp200Response);
                break;

            case 52:
            case 53:
            case 54:
                listener.onStatusResponse(mp200Response);
                break;

            default:
                logInfo("Unknown Response, cannot process yet: " + commandCode);
                break;
        }

    }

    @Override
    /**
     * Handles messages from the connection thread: state changes, reads, writes and connection errors.
     */
    public void handleMessage(Message msg) {
        // msg.what selects the event. For state changes msg.arg1 holds the state; for reads it
        // holds the byte count, with the bytes in msg.obj.
        switch (msg.what) {
            case 1: // state change

                int state = msg.arg1;

                logDebug("State Change..");
                logInfo("State Change..");

                // Each failure state checks DeviceState.disconnected, so an expected disconnect
                // raises no error. States 6 and -3 pass true to onError; state 7 passes false.
                switch (state) {
                    case 0: // none
                        logDebug("..Disconnected, state_none");
                        if (!DeviceState.disconnected)
                            listener.onError(ErrorCode.CONNECTION_FAILED, true);
                        break;
                    case -1: // connecting
                        logDebug("..Connecting");
                        break;
                    case -2: // connected
                        logDebug("..Connected");
                        logInfo("Connected..");
                        listener.onConnected();
                        break;
                    case 6: // failed
                        // onConnectionReset runs before the disconnected check, so it fires even
                        // when the disconnect was expected.
                        listener.onConnectionReset();
                        if (!DeviceState.disconnected)
                            listener.onError(ErrorCode.CONNECTION_FAILED, true);
                        logDebug("Connection Failed");
                        break;
                    case -3:
                        listener.onConnectionClosed();
                        if (!DeviceState.disconnected)
                            listener.onError(ErrorCode.CONNECTION_LOST, true);
                        logDebug("Connection Failed");
                        break;
                    case 7: // closed
                        listener.onConnectionClosed();
                        if (!DeviceState.disconnected) {
                            listener.onError(ErrorCode.CONNECTION_LOST, false);
                            logDebug("Connection Lost");
                        } else {
                            logDebug("Connection Lost");
                        }
                        break;
                    default:
                        logInfo("State Unknown" + state);
                        break;
                }

                break;
            case 3: // write
                logInfoTagged(tag, "Written, waiting for read");
                break;

            case 2: // read
                logInfoTagged(tag, "Message Read");
                // While ignoreData is set, reads are counted instead of decoded. For example,
                // ignoredCount 1 sends onIgnoreCancelled, and ignoredCount 2, taken as the reply
                // to that cancel, sends onRestartTransaction.
                if (!DeviceState.ignoreData) {
                    processMessage(msg);
                } else {
                    ignoredCount++;
                    logInfo("Got data after a disconnect and ignoreData is true. \nMessage ignored, sending cancel trans, may result in Host Error message.");
                    switch (ignoredCount) {
                        case 1:
                            listener.onIgnoreCancelled();
                            break;
                        case 2:
                            logInfo("Got message back after sending cancel, ok to restart transaction");
                            listener.onRestartTransaction();
                            break;
                        default:
                            logInfo("Still ignoring.." + ignoredCount);
                            break;
                    }
                }

                break;

            case 4: // device name
                String mConnectedDeviceName = (String) msg.obj;
                logDebug("Device Name " + mConnectedDeviceName);
                break;

            case 5: // toast
                logDebug("Message Toast");
                break;
            // What codes 7 and 6 repeat the handling of states 7 and 6, so the same callbacks run
            // whether the event comes as msg.what or as arg1.
            case 7: // connection lost
                listener.onConnectionClosed();
                if (!DeviceState.disconnected) {
                    listener.onError(ErrorCode.CONNECTION_LOST, false);
                    logDebug("Connection Lost");
                } else
                    logDebug("Connection Lost");

                break;

            case 6: // connection failed
                logDebug("Connection Failed");
                logInfo("calling back onConnectionFailed");
                listener.onConnectionReset();
                if (!DeviceState.disconnected)
                    listener.onError(ErrorCode.CONNECTION_FAILED, true);
                break;
        }
    }

    /**
     * Sorts a device error into outcomes. Transaction errors go to onTransactionError, and device
     * faults rethrow as MP200Exception with the same code. A reset calls controller.resetDevice,
     * and low battery goes to onError with true. Any code not listed throws UNHANDLED_ERROR.
     */
    private void handleError(ErrorCode errorCode) throws MP200Exception {
        logDebugTagged(tag + ", handleError()", "ErrorText = " + errorCode.text);
        switch (errorCode) {
            case MP200_COMMAND_TIMEOUT:
            case MP200_TRANSACTION_ERROR:
            case MP200_HOST_CANCEL:
            case TRANSACTION_CARD_ERROR:
            case TRANSACTION_CANCEL_BUTTON:
            case TRANSACTION_CARD_REMOVED:
                listener.onTransactionError(errorCode);
                break;
            case INVALID_MAG_STRIPE:
            case SECURITY_ERROR:
            case INVALID_PARAMETER:
            case INVALID_KEY:
            case INVALID_FILE:
            case UNKNOWN_A_ERROR:
            case UNKNOWN_B_ERROR:
            case UNKNOWN_F_ERROR:
            case MP200_SYSTEM_ERROR:
            case MP200_TAMPERED:
            case LRC_ERROR_B:
                throw new MP200Exception(errorCode);

            case MP200_DEVICE_RESET:
                controller.resetDevice();
                break;
            case LOW_BATTERY:
                listener.onError(ErrorCode.LOW_BATTERY, true);
                break;
            case INVALID_COMMAND:
                // INVALID_COMMAND is retried only when versionCompatible is true. In that case
                // versionMismatch is set before retryCommand is called.
                if (!DeviceState.versionCompatible) {
                    throw new MP200Exception(errorCode);
                }
                logDebug("Version not compatible with command");
                DeviceState.versionMismatch = true;
                controller.retryCommand();
                break;
            default:
                throw new MP200Exception(ErrorCode.UNHANDLED_ERROR, "Unhanded error: " + errorCode);
        }
    }

    /**
     * This only clears fallback; it is set to true in MP200Response.parseFields when tag 9F39 is
     * 80 or 90.
     */
    private void handleFallback(MP200Response mp200Response, int commandCode, DeviceState deviceState) {
        logInfo("Is Fallback? " + mp200Response.isFallbackFlag());
        if (!mp200Response.isFallbackFlag())
            deviceState.setFallback(false);
    }

    /**
     * Checks run in order and the first match wins. A processed response throws, a write or read
     * result is handed to the controller, and an error flag or an undecoded response is reported
     * through onError. Returning true makes decodeResponse drop the response.
     */
    private boolean isResponseInvalid(MP200Response response) throws MP200Exception {
        if (response == null) {
            logDebug("MP200 Response not decoded");
            listener.onError(ErrorCode.ERROR_DECODING_MP200, false);
            return true;
        }

        if (response.isProcessed()) {
            // parseFields marks a response processed when the parsed map has at most one entry.
            // This exception carries that signal to processMessage, which lets the transaction
            // finish.
            throw new MP200Exception(ErrorCode.NO_ERROR_FINISH, "finish contactless");
        }

        //Handle Read Write result, return true if done processing
        else if (handleWriteReadResult(response)) {
            return true;
        }

        //Handle MP200 Error message, return invalid if error found
        else if (response.hasErrorFlag()) {
            logDebug("MP200 Resposne has Error..");
            listener.onError(response.getErrorCode(), false);
            return true;
        }

        //Handle Response not decoded, return invalid if so
        else if (!response.isDecodedFlag()) {
            logInfo(tag + " MP200 Response not decoded");
            listener.onError(ErrorCode.ERROR_DECODING_MP200, false);
            return true;
        }

        return false;
    }

    /**
     * A write result, or any non-read response while disconnected (see isWriteOrPending), reports
     * write code 0 as success. A read result passes its code, raw data and bypass flag. Returns
     * true when the response was used up this way.
     */
    private boolean handleWriteReadResult(MP200Response response) {
        logInfo("checkWriteReadResult");
        if (response.isWriteOrPending()) {
            logInfo("Is write result");
            boolean result;
            if (response.getWriteCode() == 0) {
                result = true;
            } else {
                result = false;
            }
            controller.setWriteResult(result);
            return true;
        } else if (response.isReadResult()) {
            logInfo("is read result");

            controller.setReadResult(response.getReadCode(), response.getRawData(), response.isBypass());
            return true;
        }

        return false;
    }

    /**
     * Only reads with a positive byte count in msg.arg1 are handled; a count of zero or less is
     * dropped silently.
     */
    private void processMessage(Message msg) {
        if (msg.arg1 > 0) {
            byte[] readBuf = (byte[]) msg.obj;

            MP200Response mp200Response;

            try {
                mp200Response = decodeResponse(readBuf);
                if (mp200Response == null) return;
            } catch (MP200Exception e) {
                // NO_ERROR_FINISH marks a processed response, not a failure. If an interface
                // change is pending or the transaction was not sent online, the last parsed map
                // goes to onInterfaceChanged; otherwise onRetryTransaction is called.
                if (e.getErrorCode() == ErrorCode.NO_ERROR_FINISH) {
                    e.printStackTrace();
                    logDebug("Let the transaction finish");
                    logInfo("Change interface? " + DeviceState.changeInterface);
                    logInfo("Sent Trans Online?" + DeviceState.transOnline);
                    if (DeviceState.changeInterface || !DeviceState.transOnline) {
                        logInfo("ChangeInterface is true");
                        listener.onInterfaceChanged(DeviceState.lastDataMap);
                    } else {
                        logInfo("Change interface false");
                        listener.onRetryTransaction();
                    }
                } else {
                    logInfo("Skipped reading message for error - " + e.getErrorCode().text);
                    settings.reportError(e.getErrorCode(), false);
                }
                return;
            }

            // Responses from the Object[] branch skipped isResponseInvalid, so a write or pending
            // result is caught here before dispatch.
            if (mp200Response.isWriteOrPending()) {
                controller.setWriteResult(mp200Response.getWriteCode() == 0);
                return;
            }

            int commandCode = mp200Response.getCommandCode();
            handleFallback(mp200Response, commandCode, DeviceState.getInstance());

            dispatchResponse(commandCode, mp200Response);

        }
    }

    void setController(ReaderController mController) {
        this.controller = mController;
    }

    /**
     * The four log helpers share one DebugLogger, built on first use around logCallback. The
     * untagged ones use the class's simple name as the tag.
     */
    private void logDebug(String msg) {
        if (debugEnabled) {
            if (logger == null)
                logger = new DebugLogger(logCallback);
            logger.debug(this.getClass().getSimpleName(), msg);
        }
    }

    private void logDebugTagged(String tag, String msg) {
        if (debugEnabled) {
            if (logger == null)
                logger = new DebugLogger(logCallback);
            logger.debug(tag, msg);
        }
    }

    private void logInfo(String msg) {
        if (debugEnabled) {
            if (logger == null)
                logger = new DebugLogger(logCallback);
            logger.info(this.getClass().getSimpleName(), msg);
        }
    }

    private void logInfoTagged(String tag, String msg) {
        if (debugEnabled) {
            if (logger == null)
                logger = new DebugLogger(logCallback);
            logger.info(tag, msg);
        }
    }
}
