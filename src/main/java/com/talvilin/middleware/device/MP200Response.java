/*
 * Holds one reader response and the flags ConnectionHandler uses to decide whether to dispatch it,
 * consume it or report it. Its three constructors build a command payload, a write result or a
 * read result. A command payload goes to decomposeData, which picks a decoder by command code.
 * Each decoder sets the encrypted and masked flags, and most of them call parseFields, which uses
 * EmvTlvParser and sets the decoded, processed and fallback state. Fallback detection also writes
 * to the DeviceState singleton and DeviceState.lastDataMap.
 */
package com.talvilin.middleware.device;

import java.util.HashMap;

class MP200Response {
    private HashMap<String, String> dataMap;
    private String errorText;
    private boolean isMasked;
    private boolean isEncrypted;
    private ErrorCode errorCode;
    private int commandCode;
    private boolean isDecoded;
    private int readCode;
    private boolean isFallback;
    private boolean hasError;
    private boolean isWriteResult;
    private boolean isReadResultFlag;
    private int writeResult;
    /**
     * A response carrying this command is marked decoded without parsing; ConnectionHandler sends
     * -1337 to onAbort.
     */
    private final int abortMarker = -1337;
    private DebugLogger logger;
    private boolean flagP;
    private boolean isBypass;
    /**
     * Set when the parser returns at most one entry; ConnectionHandler turns it into
     * NO_ERROR_FINISH.
     */
    private boolean isProcessed;
    /**
     * decodeTrack1 and decodeEncrypted parse this field instead of their argument; when called
     * from decomposeData, both hold the same string.
     */
    private String rawData;
    private final String tag = MP200Response.class.getSimpleName();

    /**
     * data must not be null. "WriteResult" stores the command as the write code. "MSR" or the
     * abort marker is marked decoded with no fields. While SessionState.md5Files is non-empty,
     * data is only logged, so dataMap stays null.
     */
    MP200Response(int command, String data) {

        this.commandCode = -1;
        this.isDecoded = false;
        this.isFallback = false;
        this.hasError = false;
        logInfo("Is data writeresult? " + data.equals("WriteResult"));

        commandCode = command;
        rawData = data;
        if (data.equals("WriteResult")) {
            isDecoded = true;
            isWriteResult = true;
            writeResult = command;
            return;
        } else if (data.equals("MSR") || command == abortMarker) {
            isDecoded = true;
            return;
        }
        logDebug("data !MSR and i !MSR.. Length = " + data.length());
        // isDecoded stays false here, so ConnectionHandler reports ERROR_DECODING_MP200 unless the
        // response is first caught as a write or pending result.
        if (SessionState.md5Files.size() > 0) {
            logMd5Data(data);
            return;
        }
        decomposeData(data);
    }

    private void setFlagP(boolean b) {
        flagP = b;
    }

    private void logInfoTagged(String tag, String msg) {
        if (logger == null)
            logger = new DebugLogger(DeviceState.getInstance().getLogConfig());
        logger.info(tag, msg);
    }

    /**
     * Only "WriteResult" or "WriteOK" in dataString marks the response as a decoded write result
     * whose code is the command value; any other text leaves it undecoded with no map.
     */
    MP200Response(int command, String data, String dataString) {
        this.commandCode = -1;
        this.isDecoded = false;

        commandCode = command;

        this.rawData = data;
        if (dataString.equals("WriteResult") || dataString.equals("WriteOK")) {
            isDecoded = true;
            isWriteResult = true;
            writeResult = command;
        }
    }

    /**
     * Marked decoded and never parsed. ConnectionHandler hands the read code, raw data and bypass
     * flag to the controller only when isReadResult is true.
     */
    MP200Response(int readCode, String data, boolean isReadResult, boolean bypassMode) {
        this.commandCode = -1;
        this.isDecoded = false;
        logInfo("isReadResult = " + isReadResult);
        isDecoded = true;
        isBypass = bypassMode;
        setReadResult(isReadResult);
        setReadCode(readCode);
        this.rawData = data;
    }

    private void setReadCode(int readCode) {
        this.readCode = readCode;
    }

    protected void logMd5Data(String md5Data) {
        logDebug("Decomposing MD5 with" + md5Data);
    }

    /**
     * True for a real write result, and also for any non-read response while
     * DeviceState.disconnected is set, so data arriving after a disconnect is consumed instead of
     * dispatched.
     */
    boolean isWriteOrPending() {
        return isWriteResult || (DeviceState.disconnected && !isReadResultFlag);
    }

    int getWriteCode() {
        return writeResult;
    }

    private void decomposeData(String data) {
        logDebug("Decomposing Data");
        // Command codes with no case leave the map null and isDecoded false. Code 45 parses the
        // payload twice, and the second call's map and masked flag replace the first.
        switch (commandCode) {
            case 242:
                decodeDeviceState(data);
                break;
            case 42:
                decodeTrack1(data);
                break;
            case 46:
                decodeMaskedTag(data);
                break;
            case 44:
                decodeTlv(data);
                break;
            case 43:
                decodeTrack2(data);
                break;
            case 45:
                decodeEncrypted(data);
                decodeTrackData(data);
                break;
            case 52:
                decodeTrackData(data);
                break;
            case 53:
                decodeTrackOnly(data);
                break;
            case 0:

                decodeRaw(data);
                break;
            case 54:
                decodeTrack3(data);
                break;
        }
    }

    private void setReadResult(boolean isReadResult) {
        isReadResultFlag = isReadResult;
    }

    private void decodeDeviceState(String mCurrentDataSegment) {
        isDecoded = true;
        isEncrypted = false;
        isMasked = false;
        hasError = false;

        decodeDeviceInfo(mCurrentDataSegment);
    }

    private void decodeDeviceInfo(String data) {

        // Fixed-width fields by character offset, for example the serial number at 48 to 80 and
        // the battery level at 114 to 116. A payload shorter than 148 characters throws
        // StringIndexOutOfBoundsException.
        String vendorID = data.substring(0, 16);
        String productID = data.substring(16, 48);
        String serialNum = data.substring(48, 80);
        String hwVer = data.substring(80, 96);
        String swVer = data.substring(96, 112);
        String deviceState = data.substring(112, 114);
        String batteryState = data.substring(114, 116);
        String misc = data.substring(116, 148);

        HashMap<String, String> dataMap = new HashMap<>();

        dataMap.put("vendorID", vendorID);
        dataMap.put("productID", productID);
        dataMap.put("serialNum", serialNum);
        dataMap.put("hwVersion", hwVer);
        dataMap.put("swVersion", swVer);
        dataMap.put("deviceState", deviceState);
        dataMap.put("batteryLevel", batteryState);
        dataMap.put("misc", misc);

        this.dataMap = dataMap;

        for (String key : dataMap.keySet()) {
            logInfo("Key = " + key + " | Value = " + dataMap.get(key));
        }
    }

    /**
     * Sets flags only; no map is built and isDecoded stays false.
     */
    private void decodeMaskedTag(String mCurrentDataSegment) {
        isEncrypted = true;
        isMasked = true;
    }

    private void decodeTrackOnly(String mCurrentDataSegment) {
        isEncrypted = false;
        isMasked = false;
        parseFields(mCurrentDataSegment);
    }

    private void decodeTlv(String mCurrentDataSegment) {
        isEncrypted = true;
        isMasked = true;
        parseFields(mCurrentDataSegment);
    }

    private void decodeTrack3(String mCurrentDataSegment) {
        isEncrypted = true;
        isMasked = true;
        parseFields(mCurrentDataSegment);
    }

    private void decodeTrack2(String mCurrentDataSegment) {
        isEncrypted = true;
        isMasked = false;
        parseFields(mCurrentDataSegment);
    }

    private void decodeTrack1(String mCurrentDataSegment) {
        isEncrypted = true;
        isMasked = false;
        parseFields(rawData);
    }

    private void decodeEncrypted(String mCurrentDataSegment) {
        isDecoded = true;
        isEncrypted = true;
        isMasked = true;
        parseFields(rawData);
    }

    private void decodeRaw(String mCurrentDataSegment) {
        isEncrypted = false;
        isMasked = false;
        parseFields(mCurrentDataSegment);
    }

    private void decodeTrackData(String mCurrentDataSegment) {
        isEncrypted = true;
        isMasked = false;
        parseFields(mCurrentDataSegment);
    }

    private void parseFields(String dataString) {
        // The parser reads the encrypted and masked flags, so each caller sets them before this
        // call.
        dataMap = EmvTlvParser.getInstance().parseTlv(dataString, isEncrypted, isMasked);
        // A map with two or more entries counts as decoded and becomes DeviceState.lastDataMap.
        // With fewer entries, the response is marked processed instead.
        if (dataMap.size() > 1) {

            DeviceState.lastDataMap = this.dataMap;

            if (this.dataMap == null) {
                errorText = "E99|Bad Swipe";
                errorCode = ErrorCode.BAD_SWIPE;
                hasError = true;
            } else {
                if (this.dataMap == null)
                    logInfo("Not Decoded");
                else {
                    isDecoded = true;
                    logInfo("Is Decoded");
                }

                // 9F39 is parsed as a decimal number. 80 sets fallback with reason noread, 90 sets
                // fallback with reason noapps, and 91 sets flagP. A non-numeric value throws
                // NumberFormatException.
                if (dataMap.containsKey("9F39")) {
                    int entryMode = Integer.parseInt(dataMap.get("9F39"));
                    logInfoTagged(tag, "9F39 = " + entryMode);
                    switch (entryMode) {
                        case 80:
                            isFallback = true;
                            DeviceState.getInstance().setFallback(isFallback);
                            DeviceState.getInstance().setFallbackReason("noread");
                            break;
                        case 90:
                            isFallback = true;
                            DeviceState.getInstance().setFallback(isFallback);
                            DeviceState.getInstance().setFallbackReason("noapps");
                            break;
                        case 91:
                            setFlagP(true);
                            break;

                    }

                }
            }
        } else {
            hasError = false;
            isProcessed = true;
            return;
        }
    }

    /**
     * These helpers log every time, with no debug switch, and build the logger from DeviceState's
     * log config on first use.
     */
    private void logDebug(String msg) {
        if (logger == null)
            logger = new DebugLogger(DeviceState.getInstance().getLogConfig());
        logger.debug(this.getClass().getSimpleName(), msg);
    }

    private void logInfo(String msg) {
        if (logger == null)
            logger = new DebugLogger(DeviceState.getInstance().getLogConfig());
        logger.info(this.getClass().getSimpleName(), msg);
    }

    ErrorCode getErrorCode() {
        return errorCode;
    }

    boolean hasErrorFlag() {
        return hasError;
    }

    int getCommandCode() {
        return commandCode;
    }

    /**
     * getTrackData and getKsn read dataMap, so they throw NullPointerException on a response that
     * built no map.
     */
    String getTrackData() {
        return dataMap.get("trackdata");
    }

    boolean isEncryptedFlag() {
        return isEncrypted;
    }

    HashMap<String, String> getDataMap() {
        return dataMap;
    }

    boolean isDecodedFlag() {
        return isDecoded;
    }

    boolean isFallbackFlag() {
        return isFallback;
    }

    boolean isMaskedFlag() {
        return isMasked;
    }

    String getKsn() {
        return dataMap.get("KSN");
    }

    int getReadCode() {
        return readCode;
    }

    boolean isReadResult() {
        return isReadResultFlag;
    }

    String getRawData() {
        return rawData;
    }

    boolean isBypass() {
        return isBypass;
    }

    public boolean isProcessed() {
        return isProcessed;
    }
}
