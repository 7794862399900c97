package com.talvilin.middleware.device;

import com.talvilin.middleware.publicclasses.UEMConstants;

import java.util.HashMap;

/**
 * Receives what ConnectionHandler decodes from the reader, and the device info UpdateManager reads.
 */
interface ConnectionListener {
    void onAbort();
    void onConnected();
    void onConnectionClosed();
    void onConnectionReset();
    void onCardResponse(MP200Response response);
    void onDataResponse(MP200Response response);
    void onEmvResponse(MP200Response response);
    void onPinResponse(MP200Response response);
    void onStatusResponse(MP200Response response);
    void onSwipeResponse(MP200Response response);
    void onDeviceStateResponse(HashMap<String, String> deviceState);
    void onDeviceInfo(HashMap<String, String> deviceInfo);
    void onEntryModeRevealed(UEMConstants.CardEntryMode mode);
    void onInterfaceChanged(HashMap<String, String> lastData);
    void onError(ErrorCode error, boolean fatal);
    void onTransactionError(ErrorCode error);
    void onIgnoreCancelled();
    void onRestartTransaction();
    void onRetryTransaction();
}
