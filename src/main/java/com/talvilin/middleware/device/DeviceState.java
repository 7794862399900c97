/*
 * Keeps the reader connection and transaction state in static fields that the device classes read
 * and write directly. A few values sit on the single instance that getInstance() returns: the log
 * callback, the fallback flag, the prior result and the awaiting-response flag. The fallback
 * reason is static but is reached through instance accessors, so every caller sees the same value.
 * The fallback flag and the fallback reason are set on their own, so changing one leaves the other
 * as it was.
 */
package com.talvilin.middleware.device;

import com.talvilin.middleware.interfaces.OnLog;
import com.talvilin.middleware.publicclasses.TRANS_STATUS;
import com.talvilin.middleware.publicclasses.UEMConstants;

import java.util.HashMap;
import java.util.Map;

/**
 * State of the reader connection and of the running transaction, shared by the device classes.
 */
class DeviceState {
    /**
     * Created when the class loads, so getInstance() never returns null.
     */
    private static final DeviceState instance = new DeviceState();

    static String apiKey, pin, command;
    /**
     * These defaults from UEMConstants hold until a caller assigns other values.
     */
    static String gatewayHost = UEMConstants.URL_LIVE1;
    static int gatewayTimeout = UEMConstants.TIMEOUT_SOCKET;
    /** The fallback reason, "noread" or "noapps"; empty when the card was read. */
    static String fallbackState = "";
    static boolean disconnected, ignoreData, changeInterface, transOnline, versionCompatible, versionMismatch,
            expectingDeviceInfo, readingFile, tipAdjust, pinBlock;
    static UEMConstants.CardEntryMode cardEntryMode = UEMConstants.CardEntryMode.NONE;
    static HashMap<String, String> gatewayResults, lastDataMap;
    /**
     * The field is final, so the same map is kept for good and callers only change its entries.
     */
    static final HashMap<String, String> extraParams = new HashMap<>();
    static Map<String, String> iccTags;
    /**
     * Starts idle; setTransStatus() replaces it and keeps no history.
     */
    static TRANS_STATUS lastStatus = TRANS_STATUS.TRANSACTION_IDLE;

    private OnLog logConfig;
    private boolean fallback, awaitingResponse;
    private int priorResult;

    static DeviceState getInstance() {
        return instance;
    }

    static void setTransStatus(TRANS_STATUS status) {
        lastStatus = status;
    }

    OnLog getLogConfig() {
        return logConfig;
    }

    void setLogConfig(OnLog log) {
        logConfig = log;
    }

    void setFallback(boolean fallback) {
        this.fallback = fallback;
    }

    boolean isFallback() {
        return fallback;
    }

    void setFallbackReason(String reason) {
        fallbackState = reason;
    }

    String getFallbackReason() {
        return fallbackState;
    }

    /** 1 after a fallback transaction was sent, 2 after a card-read one. */
    int getPriorResult() {
        return priorResult;
    }

    void setPriorResult(int priorResult) {
        this.priorResult = priorResult;
    }

    void setAwaitingResponse(boolean awaiting) {
        awaitingResponse = awaiting;
    }
}
