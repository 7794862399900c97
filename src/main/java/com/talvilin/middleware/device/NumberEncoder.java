package com.talvilin.middleware.device;

/**
 * Packed BCD, as the reader's numeric tags take it.
 */
class NumberEncoder {
    /** value as BCD, left-padded with zeros to at least digits digits and to a whole byte. */
    static byte[] encode(long value, int digits) {
        String text = Long.toString(value);
        int length = Math.max(text.length(), digits);
        length += length % 2;
        text = "0".repeat(length - text.length()) + text;
        return ByteUtils.hexToBytes(text);
    }
}
