/*
 * Turns a raw byte frame from the device into a result object: an MP200Response, an Object[]
 * pairing a response with a card entry mode, an ErrorCode, or null. decodeMessage converts the
 * bytes to hex text, reads a two-byte length prefix, trims the frame to that length and checks the
 * trailing LRC before passing the payload to parseTransactionData. That method switches on the
 * first payload byte; anything unmatched is tried as an A0/B/F status through mapStatusCode and
 * its three error mappers, then as an OK status. The static DeviceState fields cardEntryMode,
 * readingFile, expectingDeviceInfo and fallbackState steer the OK-status branch and entry-mode
 * resolution, and some of them are written back here. Logging only happens while debugEnabled is
 * set.
 */
package com.talvilin.middleware.device;

import com.talvilin.middleware.publicclasses.UEMConstants;
import com.talvilin.middleware.struct.HexUtil;

/**
 * Decodes messages from an MP200 device
 */
class MessageDecoder {
    /**
     * Logger tag for this class's own messages; resolveEntryMode declares a local int with the
     * same name that shadows it.
     */
    private final String tag = MessageDecoder.class.getSimpleName();

    // enables logging.
    boolean debugEnabled = false;
    /**
     * Created lazily by the first log call made while debugging is on, then reused by all three
     * log methods.
     */
    private DebugLogger logger;



    /**
     * Unlisted indices keep UNKNOWN_F_ERROR and the generic description. Every call writes an
     * error log line, including when the code is unknown.
     */
    private ErrorCode mapFError(int input) {
        String errorDescription = "UNCAUGHT F-ERROR FROM MP200";
        ErrorCode errorCode = ErrorCode.UNKNOWN_F_ERROR;

        switch (input) {
            case 1:
                errorCode = ErrorCode.LOW_BATTERY;
                errorDescription =  "F1|Low Battery";
                break;
            case 0:
                errorCode = ErrorCode.MP200_SYSTEM_ERROR;

                errorDescription =  "F0|MP200 System Error";
                break;
            case 2:
                errorCode = ErrorCode.MP200_TAMPERED;

                errorDescription =  "F2|MP200 Tampered";
                break;
            case 3:
                errorCode = ErrorCode.MP200_HOST_CANCEL;
                errorDescription = "F3|MP200 Device Resetting";
                break;
            case 4:
                errorCode = ErrorCode.MP200_DEVICE_RESET;
                errorDescription =  "F4|MP200 Device Resetting";
                break;
        }
        logError(errorDescription);
        return errorCode;
    }

    /**
     * Each byte is two hex characters, so numByte 2 gives the first four characters. Input shorter
     * than that throws StringIndexOutOfBoundsException.
     */
    private String hexPrefix(String input, int numByte){
        int numAscii = numByte * 2;
        return input.substring(0, numAscii);
    }

    /**
     * Unlisted indices such as 6 to 10 fall back to UNKNOWN_B_ERROR. The description goes to both
     * the debug log and the error log.
     */
    private ErrorCode mapBError(int input) {
        String error = "UNCAUGHT B-ERROR FROM MP200";
        ErrorCode errorCode = ErrorCode.UNKNOWN_B_ERROR;

        switch (input){
            case 0:
                errorCode = ErrorCode.SECURITY_ERROR;
                error = "B0|Security Error";
                break;
            case 1:
                errorCode = ErrorCode.MP200_COMMAND_TIMEOUT;
                error = "B1|Command timeout";
                break;
            case 2:
                errorCode = ErrorCode.LRC_ERROR_B;
                error = "B2|Command checksum (LRC) fail";
                break;
            case 3:
                errorCode = ErrorCode.INVALID_COMMAND;
                error = "B3|Invalid command";
                break;
            case 4:
                errorCode = ErrorCode.INVALID_PARAMETER;
                error = "B4|Invalid Parameter";
                break;
            case 5:
                errorCode = ErrorCode.INVALID_KEY;
                error = "B5|Invalid key";
                break;
            case 11:
                errorCode = ErrorCode.INVALID_FILE;
                error = "B11|Invalid File";
                break;
        }

        log(error);
        logError(error);
        return errorCode;
    }

    /**
     * The result type depends on the branch taken, so callers must check it with instanceof. Null
     * comes back for "see phone" and for any payload that is neither a known command, a mapped
     * error nor an OK status.
     */
    private Object parseTransactionData(String data){
        log("handleTransactionData() " + data);
        // get the instruction byte..
        int cmd = -1;
        try{
            // The two hex digits of the first byte are parsed as a decimal number, so byte 0x42
            // becomes "42", which equals 0x2A. A byte containing a hex letter fails to parse,
            // leaves cmd at -1 and goes to the default branch.
            cmd = Integer.parseInt( hexPrefix(data, 1));
            log("CMD = "+  cmd);
        }catch (NumberFormatException e){

        }
        UEMConstants.CardEntryMode entryMode = UEMConstants.CardEntryMode.NONE;
        switch (cmd){
            case 0x2A:
                logWithTag(tag,"Message is 42 - Offline Approved");
                return new MP200Response(0x2A, data.substring(2));
            case 0x2B:
                logWithTag(tag,"Message is 43 - Online Declined");
                return new MP200Response(0x2B, data.substring(2));
            case 0x2C:
                logWithTag(tag,"Message is 44 - NFC Approved");
                return new MP200Response(0x2C, data.substring(2));
            case 0x2D:
                logWithTag(tag,"Message is 45 - NFC Declined");
                MP200Response resp = new MP200Response(0x2D, data.substring(2));
                // Tag 9F39 in the parsed data map selects the entry mode. Without it, the bare
                // response is returned rather than an array.
                if (resp.getDataMap().containsKey("9F39")){
                    entryMode = resolveEntryMode(resp.getDataMap().get("9F39"));
                    return new Object[]{resp, entryMode};
                }
                return resp;
            case 0x2E:
                logWithTag(tag,"Message is 46 - NFC See Phone");
                return null;
            case 0x34:
                logWithTag(tag,"Message is 52 - Chip Dipped");
                entryMode = UEMConstants.CardEntryMode.ICC_CONTACT;
                // The entry mode is chosen from the command alone. Unlike resolveEntryMode, this
                // does not update DeviceState.cardEntryMode.
                return new Object[]{new MP200Response(52, data.substring(2)), entryMode};
            case 0x35:
                logWithTag(tag,"Message is 53 - MSR Swiped");
                entryMode = UEMConstants.CardEntryMode.MSR_SWIPED;
                return new Object[]{new MP200Response(53, data.substring(2)), entryMode};
            case 0x36:
                logWithTag(tag,"Message is 54 - Contactless Tap " + data.substring(2));
                resp =  new MP200Response(0x36, data.substring(2));
                if (resp.getDataMap().containsKey("9F39")){
                    entryMode = resolveEntryMode(resp.getDataMap().get("9F39"));
                    return new Object[]{resp, entryMode};
                }
                return resp;
            default:
                // An A0, B or F status wins over the OK handling below.
                ErrorCode err = mapStatusCode(data);
                if (err != null) return err;
                // For example, the payload "2A01" fails the decimal parse, is not an error status,
                // and so reaches this point as code "2A01", which is then treated as OK.
                String code = hexPrefix(data, 2);

                // 2A01 is treated as an OK status
                if (code.equals("2A01"))
                    code = "0000";
                if (code.equals("0000")){
                    // A swipe recorded earlier, by resolveEntryMode or elsewhere, turns any later
                    // OK status into this fixed marker response.
                    if (DeviceState.cardEntryMode == UEMConstants.CardEntryMode.MSR_SWIPED){
                        // this is a MSR Response:
                        return new MP200Response(-1337, "MSR");
                    }
                    // just an OK
                    if (DeviceState.readingFile){
                        // The code is always "0000" here, so the status passed on is always 0.
                        // Only the payload length separates a 2-byte write acknowledgement, a
                        // 3-byte write result and a longer file-data reply.
                        log("Is reading file.., data.length = " + data.length() );
                        // is writing file command? 1 byte status code.. (response..)
                        switch (data.length()){
                            case 4:
                                return new MP200Response(Integer.parseInt(code.substring(2)), data,"WriteOK");
                            case 6:
                                return new MP200Response(Integer.parseInt(code.substring(2)), data, "WriteResult");
                            default:
                                return new MP200Response(Integer.parseInt(code.substring(2)), data.substring(4), true, false);
                        }
                    }else if (data.length() >= 6) {
                        if (DeviceState.expectingDeviceInfo){
                            // The flag is cleared on first use, so only the next OK reply of three
                            // or more bytes is read as device info.
                            DeviceState.expectingDeviceInfo = false;
                            log("This could be a device info.. ");
                            return new MP200Response(0xf2, data.substring(4));
                        }else{
                            return new MP200Response(Integer.parseInt(code.substring(2)), data.substring(4), true, false);
                        }

                    } else {
                        return new MP200Response(Integer.parseInt(code.substring(2)), data, "WriteResult");
                    }
                }
                break;
        }
        return null;
    }



    private String bytesToHex(byte[] bytes){
        return HexUtil.bytesToHex(bytes);
    }

    /**
     * Only indices 0 to 5 are named; anything else yields UNKNOWN_A_ERROR. mapStatusCode only
     * calls this for codes that start with "A0".
     */
    private ErrorCode mapAError(int input) {
        String errorDescription = "UNCAUGHT A-ERROR FROM MP200";
        ErrorCode errorCode = ErrorCode.UNKNOWN_A_ERROR;

        switch (input){
            case 0:
                errorCode = ErrorCode.MP200_TRANSACTION_ERROR;
                errorDescription = "A0|Transaction Error";
                break;
            case 1:
                errorCode = ErrorCode.MP200_COMMAND_TIMEOUT;
                errorDescription = "A1|Transaction timeout over 65 seconds";
                break;
            case 2:
                errorCode = ErrorCode.TRANSACTION_CANCEL_BUTTON;
                errorDescription = "A2|Transaction terminated by pressing Cancel button"; // Transaction cancelled... by button
                break;
            case 3:
                errorCode = ErrorCode.TRANSACTION_CARD_ERROR;
                errorDescription = "A3|Transaction terminated (card error)"; // card error
                break;
            case 4:
                errorCode = ErrorCode.TRANSACTION_CARD_REMOVED;
                errorDescription = "A4|Transaction terminated (card removed)"; // card removed
                break;
            case 5:
                errorCode = ErrorCode.INVALID_MAG_STRIPE;
                errorDescription = "A5|Transaction terminated (invalid magnetic stripe card data x 3 retries)"; // invalid magnetic stripe data
                break;
        }

        logError(errorDescription);
        return errorCode;
    }

    private UEMConstants.CardEntryMode resolveEntryMode(String tagVal){
        // The value is parsed as decimal, so "05" gives 5 and "80" gives 80. A value with hex
        // letters throws NumberFormatException, which nothing in this class catches.
        int tag = Integer.parseInt(tagVal);
        UEMConstants.CardEntryMode entryMode = UEMConstants.CardEntryMode.NONE;
        switch (tag){
            case 0x01:
                entryMode = UEMConstants.CardEntryMode.MANUAL;
                break;
            case 0x02:
                entryMode = UEMConstants.CardEntryMode.MSR_SWIPED;
                break;
            case 0x05:
                entryMode =  UEMConstants.CardEntryMode.ICC_CONTACT;
                break;
            case 0x07:
                entryMode =  UEMConstants.CardEntryMode.ICC_CTLS;
                break;
            case 80:
                String entryStatus = DeviceState.fallbackState;
                // This reads DeviceState.fallbackState without a null check. If it contains neither
                // marker, the mode stays NONE.
                if (entryStatus.contains("noapps")){
                    entryMode = UEMConstants.CardEntryMode.FALLBACK_NOAPPS;
                }else if (entryStatus.contains("noread")){
                    entryMode = UEMConstants.CardEntryMode.FALLBACK_NOREAD;
                }
                break;
            case 90:
                entryMode = UEMConstants.CardEntryMode.MSR_SWIPED;
                break;
            case 91:
                entryMode = UEMConstants.CardEntryMode.MSD_CTLS;
                break;
            case 95:
                entryMode =  UEMConstants.CardEntryMode.ICC_CONTACT;
                break;
            default:
                logError("Entry Mode " + tag + " unknown");
                entryMode = UEMConstants.CardEntryMode.UNKNOWN;
        }
        // The resolved mode, including UNKNOWN, is stored globally, where parseTransactionData
        // later checks it for MSR_SWIPED.
        DeviceState.cardEntryMode = entryMode;
        return entryMode;
    }

    /**
     * Returns null when the code is not an A0/B/F status; callers use that null to keep parsing.
     * The input must hold at least four characters.
     */
    private ErrorCode mapStatusCode(String input){
        String code = hexPrefix(input, 2);
        ErrorCode errorCode = null;
        int errorIndex = 0;
        try {
            // The second byte is first read as decimal digits ("11" gives 11). Only if that fails
            // is it read as hex, so "0B" also gives 11 and maps to INVALID_FILE.
            errorIndex = Integer.parseInt(input.substring(2, 4));
        }catch (Exception e){
            String errIndexHex = input.substring(2, 4);
            errorIndex = HexUtil.hexToInt(errIndexHex);
        }

        if (code.startsWith("A0")) {
            errorCode = mapAError(errorIndex);
        } else if (code.startsWith("B")) {
            errorCode = mapBError(errorIndex);
        } else if (code.startsWith("F")) {
            errorCode = mapFError(errorIndex);
        }
        return errorCode;
    }





    /**
     * The first two bytes give the payload length in bytes. The caller doubles it to get a count
     * of hex characters.
     */
    private int parseLength(String data){
        String lengthHex = data.substring(0, 4);
        return HexUtil.hexToInt(lengthHex);
    }

    private void logError(String message){
        if (debugEnabled ){

            if (logger == null){
                // DeviceState's singleton must already be usable with a log config the first time
                // an error is logged.
                logger = new DebugLogger(DeviceState.getInstance().getLogConfig() );
            }
            logger.logError(this.tag, message);
        }
    }

    /**
     * Returns null on a short or truncated frame; otherwise returns whatever mapStatusCode or
     * parseTransactionData returns.
     */
    protected Object decodeMessage(byte[] message){
        log("decode Message");
        String hex = bytesToHex(message);

        if (hex == null || hex.length() < 4){
            logError("Message too short: " + (hex == null ? 0 : hex.length()));
            return null;
        }
        int length = parseLength(hex);
        // The length is compared as a long. For example, the frame 00 03 2A 01 LRC needs 3*2+4 =
        // 10 hex characters.
        if (length < 0 || (length * 2L) + 4 > hex.length()){
            logError("Message length " + length + " exceeds received data");
            return null;
        }
        // Trailing bytes beyond the declared length are dropped.
        String data = hex.substring(0, (length * 2 ) + 4);
        logWithTag(tag, "DataRead = " + data);

        // The last byte of the trimmed frame is taken as the LRC.
        String msgLRC = data.substring(data.length()-2 );

        // With a zero length, data stays as only the four length characters and goes to parsing
        // unchanged.
        if (data.length() > 4){
            // message longer than 1 byte, check lrc..
            String infoString = data.substring(4, data.length()-2);
            byte[] data2calc = ByteUtils.hexToBytes(infoString);
            // The LRC covers only the bytes between the length prefix and the LRC byte. A
            // one-digit result is not padded, but it still compares correctly as an integer.
            String computedLRCHex = Integer.toHexString(ByteUtils.lrc(data2calc));
            if (computedLRCHex.length() >= 2)
                computedLRCHex = computedLRCHex.substring(computedLRCHex.length()-2, computedLRCHex.length()).toUpperCase();
            int msgLRCVal = HexUtil.hexToInt(msgLRC);
            int calcVal = HexUtil.hexToInt(computedLRCHex);

            String messageSubStr = data.substring(4);
            // Strips the length prefix and the LRC byte, leaving "2A01" in the example above.
            data = messageSubStr.substring(0, messageSubStr.length()-2);
            // A mismatch only ends decoding when the payload is an A0/B/F status; otherwise the
            // payload is still parsed.
            if (calcVal != msgLRCVal){
                ErrorCode tVal = mapStatusCode(data);
                if (tVal != null){
                    return tVal;
                }
            }
        }
        return parseTransactionData(data);
    }

    protected void log(String message){
        if (debugEnabled){
            if (logger == null){
                logger = new DebugLogger(DeviceState.getInstance().getLogConfig());
            }
            logger.debug(this.tag, message);
        }
    }

    /**
     * Unlike log, this lets the caller choose the tag. It shares the same lazily created logger.
     */
    protected void logWithTag(String TAG, String message){
        if (debugEnabled){
            if (logger == null){
                logger = new DebugLogger(DeviceState.getInstance().getLogConfig());
            }
            logger.debug(TAG, message);
        }
    }
}
