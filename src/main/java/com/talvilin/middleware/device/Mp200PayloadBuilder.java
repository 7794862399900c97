/*
 * Builds the byte frames sent to a card terminal: a file write, an image command, a file select, a
 * header command, the transaction-start payload and the continue replies sent after a card is
 * read. Most builders follow one pattern: a command byte or two, then a body of tag-length-value
 * entries or NUL-terminated text, a pass through ByteUtils.wrap, and a length prefix from
 * ByteUtils.lengthBytes placed in front. Private helpers each return one tag entry, and
 * buildNfcStartPayload gathers them in a fixed order into a list that concatTlvList joins. Several
 * builders read static state in DeviceState and SessionState, and buildFileSelect writes
 * DeviceState.readingFile, so results depend on what other code set before the call.
 */
package com.talvilin.middleware.device;

import com.talvilin.middleware.struct.HexUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Holder of static builders with no instance state; the only static field that changes is the
 * lazily created logger.
 */
class Mp200PayloadBuilder
{

    /**
     * Tag passed to every log call, taken from the runtime class name.
     */
    private static final String logTag = Mp200PayloadBuilder.class.getSimpleName();
    /**
     * Shared by all callers; stays null until ensureLogger creates it on its first call.
     */
    private static DebugLogger logger;


    // commands
    static byte[] buildWriteFile(byte[] image, String fileName) throws MiddlewareException {

        // write file command id
        byte xa3 = (byte) 0xa3;

        // The single command byte 0xA3 leads the frame, before the name and the image bytes.
        byte[] command = new byte[]{xa3};
        // The name goes through ByteUtils.hexToBytes, unlike buildFileSelect, which sends the raw
        // characters of the name with a zero byte after them.
        byte[] name = ByteUtils.hexToBytes(fileName);

        // Frame layout before wrapping: 0xA3, name bytes, image bytes; after wrapping, a two-byte
        // length is placed in front.
        try {

            // join the command id with the file name
            byte[] out = ByteUtils.concat(
                    new ArrayList<byte[]>(
                            Arrays.asList(
                                    new byte[][]{
                                            command,
                                            name
                                    }
                            )
                    )
            );
            // append on bytes
            out = ByteUtils.concat(new ArrayList<byte[]>(Arrays.asList(new byte[][]{out, image})));

            // wrap in wrapper
            out = ByteUtils.wrap(out);

            // generate length byte string
            int x = image.length + 4;
            // Big-endian length of image.length + 4, taken from the image alone rather than from
            // the wrapped frame: a 300-byte image gives x = 304 = 0x0130, so the bytes are 0x01
            // 0x30. Only the low 16 bits are kept, so 65532 + 4 = 65536 gives 0x00 0x00.
            byte[] length = new byte[]{
                    (byte) ((x & 0xFF00) >> 8),
                    (byte) (x & 0x00FF)
            };

            // join length bytes with out
            out = ByteUtils.concat(
                    new ArrayList<byte[]>(
                            Arrays.asList(
                                    new byte[][]{
                                            length,
                                            out
                                    }
                            )
                    )
            );


            // Result is the two length bytes followed by the wrapped frame.
            return out;

        } catch (IOException e1) {
            // A failed concatenation comes back to the caller as a checked MiddlewareException
            // with the general I/O code.
            throw new MiddlewareException(ErrorCode.GENERAL_IO_EXCEPTION, "IOException caught while concatening bytes in writeFile()."
                    + " Update will cancel.", e1);
        }
    }

    static byte[] buildImageCommand(String element) throws MiddlewareException {

        // Two-byte command prefix, placed before the element text.
        byte[] command = new byte[]{0x67, 0x04};
        // getBytes uses the JVM default charset, so the bytes sent for non-ASCII text depend on
        // that setting.
        byte[] param = element.getBytes(); // passed in
        // A single zero byte appended after the text marks where it ends.
        byte[] nullByte = new byte[]{0};

        try {
            // add the parameter and the terminating byte
            byte[] padded = ByteUtils.concat(
                    new ArrayList<byte[]>(
                            Arrays.asList(
                                    new byte[][]{
                                            param,
                                            nullByte
                                    }
                            )
                    )
            );

            // add the concat to the command (x67 0x04)
            byte[] all = ByteUtils.concat(
                    new ArrayList<byte[]>(
                            Arrays.asList(
                                    new byte[][]{
                                            command,
                                            padded
                                    }
                            )
                    )
            );

            // wrap in wrapper
            all = ByteUtils.wrap(all);

            // generate the length and concat on
            byte[] length_Bytes = ByteUtils.hexToBytes(String.format("", all.length));
            // The prefix bytes are computed after wrapping, so they come from the length of the
            // wrapped frame, and they go in front of it.
            all = ByteUtils.concat(
                    new ArrayList<byte[]>(
                            Arrays.asList(
                                    new byte[][]{
                                            length_Bytes,
                                            all
                                    }
                            )
                    )
            );

            // Result is the prefix followed by the wrapped command and text.
            return all;

        } catch (IOException e1) {
            // Concatenation failures surface as MiddlewareException, so the caller can abort the
            // transaction.
            throw new MiddlewareException(ErrorCode.GENERAL_IO_EXCEPTION, "IOException caught while concatening bytes in getSendImageCommand(),"
                    + " transaciton will fail.", e1);
        }
    }


    /**
     * Builds the reply sent after the host answers a card read; responseData maps tag names or the
     * keys result and status to hex text, and verified decides whether the card entry mode is
     * consulted at all.
     */
    static byte[] buildContinuePayload(HashMap<String, String> responseData,
                                       boolean verified) throws MiddlewareException
    {

        // tlv command to be prepended
        byte command = (byte) 0x6B;
        // Reused for each tag as the value's byte count, which is half its hex-digit count.
        int hex;
        // Collects the TLV body as hex text and is only turned into bytes at the end.
        StringBuilder standardTLV = new StringBuilder();

        // override the command by the entry method
        if (!verified) {
            // Only reached when not verified; a verified call keeps command 0x6B and skips every
            // entry-mode check, including the swiped-card delegation. A null cardEntryMode makes
            // this enum switch throw NullPointerException.
            switch (DeviceState.cardEntryMode)
            {
                // Both contactless modes use 0x70, the same command byte that
                // buildNfcContinuePayload uses.
                case MSD_CTLS:
                    command = 0x70;
                    break;

                case ICC_CTLS:
                    command = 0x70;
                    break;
                // Contact chip keeps 0x6B; only this case adds a tag before the main block.
                case ICC_CONTACT:
                    command = 0x6B;

                    // quickchip mode - only the completion tag is sent
                    if (SessionState.quickChipEnabled)
                    {
                        // Under quick chip the later tag block is skipped, so this single tag with
                        // length 02 is the entire body.
                        standardTLV.append("");
                        standardTLV.append("02");
                        standardTLV.append("");
                    }

                    break;
                case MSR_SWIPED:
                    // A swiped card returns the MSR frame at once; no other responseData entry is
                    // used, and result must be non-null because appendTypeCode calls
                    // result.equals.
                    return buildMsrPayload(responseData.get("result"), responseData.get("status"));
                default:
                    logDebug(logTag, "Invalid entryMethod!!");
                    // Any other entry mode ends the build with an invalid-entry-method error.
                    throw new MiddlewareException(ErrorCode.INVALID_ENTRY_METHOD,
                            "Entry Method was invalid in getContinuePayment(): " + DeviceState.cardEntryMode);
            }
        }

        // Skipped under quick chip; then a verified call, or a contactless mode, sends the command
        // byte with an empty body.
        if (!SessionState.quickChipEnabled) {
            // TAG 91
            String f91 = responseData.get("91");
            String f71 = responseData.get("71");
            String f72 = responseData.get("72");
            String resultTag = responseData.get("");
            String n81 = responseData.get("81");
            String n89 = responseData.get("89");
            String responseTag = responseData.get("");

            String three_digit_length;

            // Length is the byte count of the hex value: 8 digits give 4. An odd digit count drops
            // the half byte (7 digits give 3), and hex & 0xFF keeps the low byte, so 300 becomes
            // 44.
            if (f91 != null) {
                hex = f91.length() / 2;
                three_digit_length = String.format("", hex & 0xFF);
                // Tags go out in a fixed order (91, 71, 72, 89, result, 81, response), and any tag
                // missing from the map is left out.
                standardTLV.append("91");
                standardTLV.append(three_digit_length);
                standardTLV.append(f91);
            }

            if (f71 != null) {
                hex = f71.length() / 2;

                three_digit_length = String.format("", hex & 0xFF);

                standardTLV.append("71");
                standardTLV.append(three_digit_length);
                standardTLV.append(f71);
            }

            if (f72 != null) {
                hex = f72.length() / 2;

                three_digit_length = String.format("", hex & 0xFF);

                standardTLV.append("72");
                standardTLV.append(three_digit_length);
                standardTLV.append(f72);
            }

            if (n89 != null) {
                hex = n89.length() / 2;

                three_digit_length = String.format("", hex & 0xFF);

                standardTLV.append("89");
                standardTLV.append(three_digit_length);
                standardTLV.append(n89);
            }

            // A result value supplied in the map is sent as is with length 02; otherwise the value
            // is derived from result and status.
            if (resultTag != null) {
                standardTLV.append("");
                standardTLV.append("02");
                standardTLV.append(resultTag);
            }
            else {
                // result / status
                standardTLV = appendTypeCode(standardTLV, responseData.get("result"), responseData.get("status"));
            }

            if (n81 != null) {
                // TAG 81
                standardTLV.append("81");
                // The length is fixed at 04 whatever the length of n81, so the value must hold
                // exactly four bytes (eight hex digits).
                standardTLV.append("04");
                standardTLV.append(n81);
            }

            if (responseTag != null) {
                standardTLV.append("");
                // Fixed length 06, so the value must hold six bytes.
                standardTLV.append("06");
                standardTLV.append(responseTag);
            }
        }

        // convert tlv string to byte buffer
        byte[] buffer = ByteUtils.hexToBytes(standardTLV.toString().toUpperCase());

        // Same framing as the other continue builders: command byte, then the body, wrapped, then
        // the length prefix from lengthBytes in front.
        try {
            // apply standard encode operation and return
            byte[] data = ByteUtils.wrap(ByteUtils.concat(new ArrayList<byte[]>(Arrays.asList(new byte[][]{new byte[]{command}, buffer}))));

            // Length prefix is taken from the wrapped data, not from the raw body.
            byte[] len = ByteUtils.lengthBytes(data);

            // Prefix first, then the wrapped frame.
            byte[] out = ByteUtils.concat(new ArrayList<byte[]>(Arrays.asList(new byte[][]{len, data})));

            return out;

        } catch (IOException e1) {
            // Concatenation failures reach the caller as a MiddlewareException with the general
            // I/O code.
            throw new MiddlewareException(ErrorCode.GENERAL_IO_EXCEPTION, "IOException caught while concatening bytes in getContinuePayment(),"
                    + " transaciton will fail.", e1);
        }
    }

    /**
     * Contactless continue reply with command 0x70; its body is either derived from result and
     * status or built from the caller's t8A value.
     */
    static byte[] buildNfcContinuePayload(String result, String status, String t8A) throws MiddlewareException {
        // Creates the shared logger on the first call; later calls leave it as it is.
        ensureLogger(logTag, "Continuing NFC Payment, t8A = " + t8A);
        byte x70 = (byte) 0x70;

        String typeCode;
        StringBuilder standardTLV = new StringBuilder();
        byte[] buffer;
        // Without t8A, the body is the type-code tag built from result and status, so result must
        // be non-null here.
        if (t8A == null) {
            standardTLV = appendTypeCode(standardTLV, result, status);
            typeCode = standardTLV.toString();
            typeCode = typeCode.toUpperCase();
            buffer = ByteUtils.hexToBytes(typeCode);
        } else {
            // With t8A, a fixed prefix is put before the value. Only t8A is upper-cased here,
            // while the other branch upper-cases the whole string.
            standardTLV.append("" + t8A.toUpperCase());
            typeCode = standardTLV.toString();
            buffer = ByteUtils.hexToBytes(typeCode);
        }

        try {

            // apply standard encode operation and return
            byte[] data = ByteUtils.wrap(ByteUtils.concat(new ArrayList<byte[]>(Arrays.asList(new byte[][]{new byte[]{x70}, buffer}))));

            // Prefix length is measured on the wrapped frame.
            byte[] len = ByteUtils.lengthBytes(data);

            byte[] out = ByteUtils.concat(new ArrayList<byte[]>(Arrays.asList(new byte[][]{len, data})));
            // Logs the finished frame as hex.
            logDebug(logTag, "String out = " + HexUtil.bytesToHex(out));

            return out;

        } catch (IOException e1) {
            throw new MiddlewareException(ErrorCode.GENERAL_IO_EXCEPTION, "IOException caught while concatening bytes in getContinueNFCPayment(),"
                    + " transaciton will fail.", e1);
        }
    }

    /**
     * Reply for a swiped card: command 0x6C with the type-code tag as its only body, framed like
     * the other continue replies.
     */
    static byte[] buildMsrPayload(String result, String status) throws MiddlewareException {

        // Command byte that marks the swiped-card reply.
        byte x6c = (byte) 0x6C;
        StringBuilder standardTLV = new StringBuilder();
        // result must be non-null, since appendTypeCode compares it with equals.
        standardTLV = appendTypeCode(standardTLV, result, status);
        logDebug(logTag, "Builder = " + standardTLV.toString());

        String typeCode = standardTLV.toString();
        typeCode = typeCode.toUpperCase();

        // The text is upper-cased first, so lower-case input produces the same bytes as upper-case
        // input.
        byte[] buffer = ByteUtils.hexToBytes(typeCode);

        try {

            // Command byte and body are joined, then wrapped; the length is added after wrapping.
            byte[] data = ByteUtils.wrap(ByteUtils.concat(new ArrayList<byte[]>(Arrays.asList(new byte[][]{new byte[]{x6c}, buffer}))));
            logDebug(logTag, "ByteData = " + HexUtil.bytesToHex(data));

            // The length prefix covers the wrapped data.
            byte[] len = ByteUtils.lengthBytes(data);
            byte[] out = ByteUtils.concat(new ArrayList<byte[]>(Arrays.asList(new byte[][]{len, data})));

            logDebug(logTag, "String out = " + standardTLV.toString());

            return out;

        } catch (IOException e1) {
            // I/O failures during concatenation become MiddlewareException.
            throw new MiddlewareException(ErrorCode.GENERAL_IO_EXCEPTION, "IOException caught while concatening bytes in getContinueMSRPayment(),"
                    + " transaciton will fail.", e1);
        }
    }

    /**
     * Appends a tag with length 02 and a two-byte value, written as four hex digits, to the given
     * builder and returns that builder.
     */
    private static StringBuilder appendTypeCode(StringBuilder standardTLV, String result, String status) {
        // Default two-byte value, used unless a result comparison below replaces it.
        String f9 = "3035";
        if (result.equals("") || result.equals("")) {
            // Replacement value, used when the first comparison on result matches.
            f9 = "3030";
        }
        if (!result.equals("") && result.equals("")) {
            if ((status.toLowerCase().contains("call")) || (status.toLowerCase().contains("voice"))) {
               f9 = "3031";
            } else if (status.toLowerCase().contains("timeout")) {
                f9 = "";
            }
        }
        // Entry layout: tag text, length 02, then f9.
        standardTLV.append("");
        standardTLV.append("02");
        standardTLV.append(f9);
        return standardTLV;
    }

    // utils
    private static byte[] buildTlvString(String tlv_data) throws MiddlewareException {

        // get the bytes of the tlv data
        byte[] tlv_data_bytes = tlv_data.getBytes();
        // format the length
        byte[] length = ByteUtils.hexToBytes(String.format("", tlv_data_bytes.length));

        // Entry layout: the three bytes DF BE 1C, then the length bytes, then the text bytes in
        // the default charset.
        try {

            // fuse cardflow prefix with length and tlv data
            byte[] out = ByteUtils.concat(
                    new ArrayList<byte[]>(
                            Arrays.asList(
                                    new byte[][]{
                                            new byte[]{(byte) 0xDF, (byte) 0xBE, 0x1C},
                                            length,
                                            tlv_data_bytes
                                    }
                            )
                    )
            );

            // Returned without wrapping or a length prefix, because it becomes one entry of the
            // start payload's list.
            return out;
        } catch (IOException e) {
            // I/O failures become MiddlewareException, which concatTlvList's caller passes up.
            throw new MiddlewareException(ErrorCode.GENERAL_IO_EXCEPTION, "", e);
        }
    }

    /**
     * Fixed five-byte entry, DF BE 13 01 01, with no inputs; the start payload adds it only when
     * addCard is true.
     */
    private static byte[] buildContactlessEnabled() {
        logDebug(logTag, "DFBE130101" + " Contactless Enabled");
        return ByteUtils.hexToBytes("DFBE130101");
    }

    /**
     * Maps the mode string to a three-byte entry: 9C 01 00 for cc:sale and cc:authonly, and 9C 01
     * 20 for cc:credit.
     */
    private static byte[] buildTransType(String modetype) throws MiddlewareException {

        // various command codes and parameters
        byte d9c = (byte) 0x9C;  // expanded tag command id

        // Second byte of the entry, between 0x9C and the value byte.
        byte d9c01 = (byte) 0x01;   // expanded command identifier

        // standardized command and parameter sequences
        byte[] d9c_transType_id = new byte[]{d9c, d9c01};

        // Stays null for any mode not matched below; the null is returned and later rejected by
        // concatTlvList with the invalid-input error.
        byte[] d9cData = null; // contains the value for the transaction type

        // String.equals is case-sensitive, so "CC:SALE" does not match and the result is null.
        if (modetype.equals("cc:sale") ||
                modetype.equals("cc:authonly"))
        {
            d9cData = new byte[]{0};
        } else if (modetype.equals("cc:credit"))
        {
            // Credit mode uses value byte 0x20.
            d9cData = new byte[]{0x20};
        }

        if (d9cData != null) {
            try {
                // concat the standard parameters with the data
                byte[] concat = ByteUtils.concat(new ArrayList<byte[]>(
                                Arrays.asList(
                                        new byte[][]{
                                                d9c_transType_id,
                                                d9cData
                                        }
                                )
                        )
                );
                // The two id bytes followed by the single value byte.
                return concat;
            } catch (IOException e) {
                throw new MiddlewareException(ErrorCode.GENERAL_IO_EXCEPTION, "IOException in getTransType()", e);
            }
        }

        // Unmatched mode strings end here.
        return null;

    }

    // bypass = true turns the card slot off
    private static byte[] buildContactFlag(boolean bypass) {
        // bypass true gives DF BE 26 01 00 (slot off); false gives DF BE 26 01 01.
        return ByteUtils.hexToBytes("DFBE26010" + (bypass ? "0" : "1"));
    }

    private static byte[] buildContactlessFlag(boolean enableCtls) {
        // Opposite sense to buildContactFlag: true gives a final byte 01, false gives 00.
        return ByteUtils.hexToBytes("DFBE27010" + (enableCtls ? "1" : "0"));
    }

    /**
     * Dots are removed before parsing, so "12.34" becomes 1234 and "12.3" becomes 123; the amount
     * must already carry a fixed number of decimals. The parse runs before the try, so text such
     * as "1,000" throws an unchecked NumberFormatException, and the catch below sees only failures
     * from the encoder.
     */
    private static byte[] buildAmountAuthorized(String modeamount) throws MiddlewareException {

        // strip any decimals and convert to long
        long amount = Long.parseLong(modeamount.replaceAll("\\.", ""));
        // Logs the parsed amount in minor units.
        logDebug(logTag, "Amount = " + amount);

        try {
            // convert long amount to a byte buffer
            byte[] amount_bytes = NumberEncoder.encode(amount, 12);

            // A zero-length pad, so the join adds no bytes in front of the amount.
            byte[] pad = new byte[]{};

            // fuse cardflow id with the amount
            byte[] out = ByteUtils.concat(
                    new ArrayList<byte[]>(
                            Arrays.asList(
                                    new byte[][]{
                                            pad,
                                            amount_bytes
                                    }
                            )
                    )
            );

            // Unlike the other tag helpers, no tag id is put before the value.
            return out;

        } catch (NumberFormatException e1) {
            throw new MiddlewareException(ErrorCode.FORMATTING_EXCEPTION, "NumberFormatException in getAmountAuthorized()", e1);
        } catch (IOException e) {
            throw new MiddlewareException(ErrorCode.GENERAL_IO_EXCEPTION, "IOException in getAmountAuthorized()", e);
        }
    }

    // tag cardflow values
    private static byte[] buildCurrencyCode(String modecurrency) throws MiddlewareException {

        // various command codes and parameters
        byte x5F = (byte) 0x5f;
        // Tag id bytes 5F 2A are followed by a length byte of 02.
        byte x2A = (byte) 0x2a;
        byte x02 = 0x02;


        // standardized command and parameter sequences
        byte[] f5_currencyCode_id = new byte[]{x5F, x2A, x02};


        String currencyCode = modecurrency;

        // Parsed as a double and then truncated, so "0840" becomes 840 and "12.9" becomes 12; this
        // runs outside the try, so bad text throws an unchecked NumberFormatException.
        long amount = (long) Double.parseDouble(currencyCode);

        try {
            // convert long amount to a byte buffer
            byte[] amount_bytes = NumberEncoder.encode(amount, 4);

            // fuse cardflow id with the currencyCode
            byte[] out = ByteUtils.concat(
                    new ArrayList<byte[]>(
                            Arrays.asList(
                                    new byte[][]{
                                            f5_currencyCode_id,
                                            amount_bytes
                                    }
                            )
                    )
            );

            // Result is the three-byte id followed by the encoded value.
            return out;

        } catch (IOException e) {
            throw new MiddlewareException(ErrorCode.GENERAL_IO_EXCEPTION, "IOException caught while concatening bytes in getCurrencyCode(),"
                    + " transaciton will fail.", e);
        }
    }

    private static byte[] buildTerminalId(String modeid) throws MiddlewareException {

        // various command codes and parameters
        byte x9F = (byte) 0x9f;
        // Id bytes 9F 1C are followed by a length byte of 08.
        byte x1C = (byte) 0x1c;
        byte x08 = 0x08;


        // standardized command and parameter sequences
        byte[] terminal_id = new byte[]{x9F, x1C, x08};

        String terminalId = modeid;
        // Parsing as a double and truncating turns "00001234" into 1234, and leading zeros are
        // lost before encoding.
        long amount = (long) Double.parseDouble(terminalId);

        try {
            // convert long amount to a byte buffer
            byte[] amount_bytes = NumberEncoder.encode(amount, 16);

            // fuse cardflow id with the TerminalId
            byte[] out = ByteUtils.concat(
                    new ArrayList<byte[]>(
                            Arrays.asList(
                                    new byte[][]{
                                            terminal_id,
                                            amount_bytes
                                    }
                            )
                    )
            );

            return out;

        } catch (IOException e) {
            throw new MiddlewareException(ErrorCode.GENERAL_IO_EXCEPTION, "IOException caught while concatening bytes in getTerminalId(),"
                    + " transaciton will fail.", e);
        }
    }

    private static byte[] buildTransDate(String modedate) throws MiddlewareException {

        // various command codes and parameters
        byte x9A = (byte) 0x9a;
        // Id byte 9A is followed by a length byte of 03.
        byte x03 = 0x03;


        // standardized command and parameter sequences
        byte[] date_id = new byte[]{x9A, x03};


        String Date = modedate;
        // Integer.parseInt limits the value to int range, and anything larger throws
        // NumberFormatException before the try.
        long amount = Integer.parseInt(Date);

        try {
            // convert long amount to a byte buffer
            byte[] amount_bytes = NumberEncoder.encode(amount, 3);


            // fuse cardflow id with the date
            byte[] out = ByteUtils.concat(
                    new ArrayList<byte[]>(
                            Arrays.asList(
                                    new byte[][]{
                                            date_id,
                                            amount_bytes
                                    }
                            )
                    )
            );

            return out;

        } catch (IOException e) {
            throw new MiddlewareException(ErrorCode.GENERAL_IO_EXCEPTION, "IOException caught while concatening bytes in getTransDate(),"
                    + " transaciton will fail.", e);
        }
    }

    private static byte[] buildTransTime(String modetime) throws MiddlewareException {

        // Zero-length pad, so only the time bytes are returned and no tag id is put before them.
        byte[] pad;

        pad = new byte[]{};

        String Time = modetime;
        // Parsed as int before the try, so non-numeric text throws an unchecked
        // NumberFormatException.
        long amount = Integer.parseInt(Time);

        try
        {
            // convert long amount to a byte buffer
            byte[] amount_bytes = NumberEncoder.encode(amount, 3);
            // Only one zero byte is added in front: a two-byte result grows to three, but a
            // one-byte result grows only to two.
            if (amount_bytes.length < 3) {
                amount_bytes = ByteUtils.concat(
                        new ArrayList<byte[]>(
                                Arrays.asList(
                                        new byte[][]{
                                                new byte[]{0},
                                                amount_bytes
                                        }
                                )
                        )
                );
            }

            // fuse pad with the time
            byte[] out = ByteUtils.concat(
                    new ArrayList<byte[]>(
                            Arrays.asList(
                                    new byte[][]{
                                            pad,
                                            amount_bytes
                                    }
                            )
                    )
            );

            return out;

        } catch (IOException e) {
            throw new MiddlewareException(ErrorCode.GENERAL_IO_EXCEPTION, "IOException caught while concatening bytes in getTransTime(),"
                    + " transaciton will fail.", e);
        }
    }


    /**
     * Each of these returns a new zero-length array on every call.
     */
    static byte[] emptyPayload() {
        return new byte[]{};
    }

    public static byte[] emptyReply() {
        return new byte[]{};
    }

    public static byte[] emptyBlock() {
        return new byte[]{};
    }

    /**
     * Frame for a text command: 0x84, the text bytes, a zero byte, then wrapping and a length
     * prefix.
     */
    static byte[] buildNullTerminatedString(String cmdStr) {

        try {
            // various command codes and parameters
            byte x84 = (byte) 0x84;
            // Bytes come from the JVM default charset.
            byte[] str = cmdStr.getBytes();

            // The array is one byte longer than the text so that the last slot can hold the
            // terminating zero.
            byte[] param = new byte[str.length + 1];
            System.arraycopy(str, 0, param, 0, str.length);
            param[str.length] = 0;

            // get the encoded command id
            byte[] out = ByteUtils.wrap(
                    ByteUtils.concat(
                            new ArrayList<byte[]>(
                                    Arrays.asList(
                                            new byte[][]{
                                                    new byte[]{x84},
                                                    param
                                            }
                                    )
                            )
                    )
            );

            // The length is computed on the wrapped frame.
            byte[] len = ByteUtils.lengthBytes(out);
            // add the length and return
            return ByteUtils.concat(new ArrayList<byte[]>(Arrays.asList(new byte[][]{len, out})));

        } catch (IOException e) {
            // The failure is only printed, and the method goes on to return null.
            e.printStackTrace();
        }
        // Callers must check for null, since an I/O failure produces no frame.
        return null;
    }

    /********************************************************
     * Command Builder
     ********************************************************/
    static byte[] buildFileSelect(String fileName, boolean readMode)
    {
        // various command codes and parameters
        byte xA1 = (byte) 0xa1;     // master command prefix
        // Logs which direction the select is for.
        logDebug(logTag, "Selecing file for " + (readMode ? "read" : "write"));

        // standardized command and parameter sequences
        byte[] param;

        // get right parameter based on the mode
        if (readMode) {
            // Shared flag written before the frame is built, so it changes even when the build
            // later fails and returns null.
            DeviceState.readingFile = true;
            // Mode byte 00 selects for reading, 01 for writing.
            param = new byte[]{0X00};
        }
        else {
            DeviceState.readingFile = false;
            param = new byte[]{0X01};
        }

        // Layout before wrapping: 0xA1, the mode byte, the name characters in the default charset,
        // then a zero byte.
        try {
            // get the null terminated filename bytes
            byte[] file_name = ByteUtils.concat(
                    new ArrayList<byte[]>(
                            Arrays.asList(
                                    new byte[][]{
                                            fileName.getBytes(),
                                            new byte[]{0}
                                    }
                            )
                    )
            );

            // get the encoded command id
            byte[] conc = ByteUtils.concat(
                    new ArrayList<byte[]>(
                            Arrays.asList(
                                    new byte[][]{
                                            new byte[]{xA1},
                                            param
                                    }
                            )
                    )
            );
            // get out
            byte[] out = ByteUtils.wrap(
                ByteUtils.concat(
                    new ArrayList<byte[]>(
                        Arrays.asList(
                            new byte[][]{
                                conc,
                                file_name
                            }
                        )
                    )
                )
            );

            // add the length and return
            return ByteUtils.concat(new ArrayList<byte[]>(Arrays.asList(new byte[][]{ByteUtils.lengthBytes(out), out})));

        } catch (IOException e) {
            // The failure is only printed, and null is returned below.
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Two-byte command 0xF6 plus the caller's header byte, so header 0x10 gives F6 10 before
     * wrapping; the length prefix goes in front.
     */
    static byte[] wrapWithHeader(byte header) {
        // various command codes and parameters
        byte xF6 = (byte) 0xF6;
        byte[] in = new byte[]{xF6, header};

        try {
            // get the wrapped version
            byte[] out = ByteUtils.wrap(in);

            // add the length and return
            return ByteUtils.concat(
                    new ArrayList<byte[]>(
                            Arrays.asList(
                                    new byte[][]{
                                            ByteUtils.lengthBytes(out),
                                            out
                                    }
                            )
                    )
            );

        } catch (IOException e) {
            // Printed only; the method then returns null.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the transaction-start frame. Entries are gathered in a fixed order, joined, then
     * prefixed with the mode byte, wrapped, and given a length prefix. Any null entry makes the
     * build fail with the invalid-input error.
     */
    static byte[] buildNfcStartPayload(byte mode,
                                       String modetype,
                                       String modeamount,
                                       boolean pinEntry,
                                       boolean isFallBack,
                                       boolean emvEnabled,
                                       boolean disableCtls,
                                       boolean addCard,
                                       boolean fallBack) throws MiddlewareException {

        try {

            // Null for modes other than cc:sale, cc:authonly or cc:credit; the null goes into the
            // list and is rejected when the list is joined.
            byte[] transType = buildTransType(modetype);
            byte[] amountAuthorized = buildAmountAuthorized(modeamount);
            buildCurrencyCode("0840");
            buildTerminalId("");
            // A single Date instance feeds both the date and the time entries, so both come from
            // the same moment.
            Date date = new java.sql.Date(System.currentTimeMillis());
            SimpleDateFormat dateFormat = new SimpleDateFormat("");
            byte[] transDate = buildTransDate(dateFormat.format(date));
            dateFormat = new SimpleDateFormat("");
            byte[] transTime = buildTransTime(dateFormat.format(date));

            byte[] contactFlagData;
            // The card slot is turned off when EMV is disabled or in fallback mode, and turned on
            // only when EMV is on and not in fallback.
            if (!emvEnabled)
            {
                logDebug(logTag, "Disabling card slot (emv not enabled)");
                contactFlagData = buildContactFlag(true);
            } else
            {
                if (isFallBack)
                {
                    logDebug(logTag, "Disabling card slot (fallback mode)");
                    contactFlagData = buildContactFlag(true);
                } else
                {
                    contactFlagData = buildContactFlag(false);
                }
            }


            // concatTlvList writes the entries in insertion order, so the order of the add calls
            // is the order of the bytes.
            ArrayList<byte[]> data = new ArrayList<byte[]>();
            data.add(contactFlagData);
            data.add(transType);
            data.add(amountAuthorized);
            data.add(transDate);
            data.add(transTime);

            // Makes sure the shared logger exists before the flags are reported.
            ensureLogger(logTag, "getStartTransCommand().emvEnabled: " + emvEnabled);
            ensureLogger(logTag, "getStartTransCommand().disableCtls: " + disableCtls);

            // The three modes share the same rules: with EMV on and contactless allowed the
            // contactless flag is 01, a disableCtls of true gives 00, and with EMV off and
            // contactless allowed no flag is added. A mode outside these cases adds nothing here.
            switch (modetype) {
                case "cc:sale":
                    if (emvEnabled && !disableCtls) {
                        data.add(buildTlvString(""));
                        data.add(buildContactlessFlag(true));
                    } else if (emvEnabled && disableCtls) {
                        logDebug(logTag, "Disabling contactless" + (isFallBack ? "(fallback)" : ""));
                        data.add(buildTlvString(""));
                        data.add(buildContactlessFlag(false));
                    } else if (!emvEnabled && disableCtls) {
                        logDebug(logTag, "Disabling contactless" + (isFallBack ? "(fallback)" : ""));
                        data.add(buildTlvString(""));
                        data.add(buildContactlessFlag(false));

                    } else if (!emvEnabled && !disableCtls) {
                        data.add(buildTlvString(""));
                    }
                    break;
                case "cc:authonly":
                    if (emvEnabled && !disableCtls) {
                        data.add(buildTlvString(""));
                        data.add(buildContactlessFlag(true));
                    } else if (emvEnabled && disableCtls) {
                        logDebug(logTag, "Disabling contactless" + (isFallBack ? "(fallback)" : ""));
                        data.add(buildTlvString(""));
                        data.add(buildContactlessFlag(false));
                    } else if (!emvEnabled && disableCtls) {
                        logDebug(logTag, "Disabling contactless" + (isFallBack ? "(fallback)" : ""));
                        data.add(buildTlvString(""));
                        data.add(buildContactlessFlag(false));

                    } else if (!emvEnabled && !disableCtls) {
                        data.add(buildTlvString(""));
                    }
                    break;
                case "cc:credit":
                    if (emvEnabled && !disableCtls) {
                        data.add(buildTlvString(""));
                        data.add(buildContactlessFlag(true));
                    } else if (emvEnabled && disableCtls) {
                        logDebug(logTag, "Disabling contactless" + (isFallBack ? "(fallback)" : ""));
                        data.add(buildTlvString(""));
                        data.add(buildContactlessFlag(false));
                    } else if (!emvEnabled && disableCtls) {
                        logDebug(logTag, "Disabling contactless" + (isFallBack ? "(fallback)" : ""));
                        data.add(buildTlvString(""));
                        data.add(buildContactlessFlag(false));
                 } else if (!emvEnabled && !disableCtls) {
                        data.add(buildTlvString(""));
                   }
                break;
            }

            // The fixed five-byte entry is added only for a manual-key (addCard) start.
            if (addCard) {

                ensureLogger(logTag, "Manual Key Started");
                data.add(buildContactlessEnabled());
            }

            // Adds a single entry whose content depends on pinEntry.
            if (pinEntry)
            {
                data.add(new byte[] {});

            }else {
                data.add(new byte[] {});
            }

            // These entries are added only when deviceInfo holds swVersion and it parses to at
            // least the threshold; a non-numeric version throws NumberFormatException, which this
            // method does not catch.
            if (SessionState.deviceInfo != null && SessionState.deviceInfo.containsKey("swVersion") && Integer.parseInt(SessionState.deviceInfo.get("swVersion")) >= 16082641) {
                if (SessionState.quickChipEnabled) {
                    data.add(new byte[] {});
                } else {
                    data.add(new byte[] {});
                }

                // Reads the session-wide EMV flag and the device fallback state, not the
                // emvEnabled and isFallBack arguments, so the two sources can disagree.
                if (SessionState.emvEnabled && !DeviceState.getInstance().isFallback()) {
                    data.add(new byte[] {});
                } else {
                    data.add(new byte[] {});
                }

                // Both the contactless and EMV session flags must be set, and the device must not
                // be in fallback.
                if (SessionState.contactlessEnabled && SessionState.emvEnabled && !DeviceState.getInstance().isFallback()) {
                    data.add(new byte[] {});
                } else {
                    data.add(new byte[] {});
                }
            }

            // The quick-chip entry is added whatever the version gate decided.
            if(SessionState.quickChipEnabled) {
                ensureLogger(logTag, "QuickChip Enabled");
                data.add(new byte[] {});
            }

            // Throws the invalid-input error if any collected entry is null.
            byte[] out = concatTlvList(mode, data);
            logDebug(logTag, "Bytes = " + HexUtil.bytesToHex(out));

            // prepend the mode, generate and return the payload bytes
            if (out != null) {
                // The mode byte goes before the joined entries, and the length prefix is taken
                // after wrapping.
                out =  ByteUtils.wrap(
                        ByteUtils.concat(
                                new ArrayList<byte[]>(
                                        Arrays.asList(
                                                new byte[][]{
                                                        new byte[]{mode},
                                                        out
                                                }
                                        )
                                )
                        )
                );
                out = ByteUtils.concat(new ArrayList<byte[]>(Arrays.asList(new byte[][]{ByteUtils.lengthBytes(out), out})));

                return out;
            }
        } catch (IOException e1) {
            // Concatenation failures are passed to the caller as MiddlewareException.
            throw new MiddlewareException(ErrorCode.GENERAL_IO_EXCEPTION, "IOException caught while concatening bytes in getContinueNFCPayment(),"
                    + " transaciton will fail.", e1);
        }

        throw new MiddlewareException(ErrorCode.INVALID_MP200_INPUT_PARAMETER, "One of the Input Params to Start Transaciton was incorrect or missing.");

    }

    /**
     * Writes each entry to one stream in list order; a null entry stops the join with the
     * invalid-input error, so an unsupported transaction mode never reaches the device.
     */
    private static byte[] concatTlvList(byte mode, ArrayList<byte[]> modedata) throws MiddlewareException {

        // The stream grows as needed, so the entries can be of any size.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // concat all entries
        for(byte[] i : modedata) {

            // null = bad input params
            if(i == null) {
                ensureLogger(logTag, "Null parameter in buildEMVDataTLV");
                // The first null entry stops the join; entries written before it are discarded
                // along with the stream.
                throw new MiddlewareException(ErrorCode.INVALID_MP200_INPUT_PARAMETER, "Null parameter in buildEMVDataTLV");
            }
            logDebug(logTag, "Bytes = " + HexUtil.bytesToHex(i));

            // update the output stream
            try {
                // Writing to an in-memory stream; the IOException branch exists only because
                // OutputStream.write(byte[]) declares it.
                out.write(i);
            } catch (IOException e) {

                throw new MiddlewareException(ErrorCode.GENERAL_IO_EXCEPTION, "IOException in buildEMVDataTLV()", e);
            }
        }
        // return the concatenated byte array
        return out.toByteArray();
    }

    /**
     * Creates the shared logger from DeviceState's log configuration the first time it is called;
     * later calls do not replace it, even if that configuration changes.
     */
    private static void ensureLogger(String logName, String logMessage) {
        if (logger == null)
        {
            logger = new DebugLogger(DeviceState.getInstance().getLogConfig());
        }
    }

    private static void logDebug(String logName, String logMessage) {
    }
}
