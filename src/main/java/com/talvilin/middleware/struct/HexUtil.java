/*
 * Static hex helpers for text, bytes and bit strings, with no state beyond the digit table. They
 * mirror HexDump, except that hexDump prints to standard output instead of returning, and hexToBin
 * accepts any length through BigInteger.
 */
package com.talvilin.middleware.struct;

import java.math.BigInteger;

public class HexUtil {
	final protected static char[] hexArray = "0123456789ABCDEF"
			.toCharArray();

	public static String asciiToHex(String val) {

		char[] chars = val.toCharArray();
		StringBuffer hex = new StringBuffer();
		for (int i = 0; i < chars.length; i++) {
			// Padded per char, as in HexDump.asciiToHex: "A" gives "41", a tab gives "09".
			if (chars[i] < 0x10)
				hex.append('0');
			hex.append(Integer.toHexString(chars[i]));
		}
		
		return hex.toString();
	}

	/**
	 * Each byte becomes two uppercase digits read from hexArray, high nibble first, so {0x0A, -1}
	 * gives "0AFF".
	 */
	public static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	public static void hexDump(byte[] data) {

		StringBuilder sb = new StringBuilder();
		int i = 0;
		for (i = 0; i < data.length; i++) {
			if (i == 0) {
				sb.append("");
			} else if (i % 16 == 0) {
				sb.append("\n");
			} else {
				sb.append(" ");
			}
			sb.append(String.format("%02x", (((int) (char) data[i]) & 0xFF)));
		}
		sb.append("\n").append((i * 8) + " bits");
		System.out.println(sb.toString());
	}

	public static String hexToAscii(String hexStr) {
		StringBuilder output = new StringBuilder();
		for (int i = 0; i < hexStr.length(); i += 2) {
			String str = hexStr.substring(i, i + 2);
			output.append((char) ((hexToInt(str.charAt(0)) << 4) | hexToInt(str.charAt(1))));
		}
		return output.toString();
	}

	/**
	 * No padding is added: "0F" gives "1111" and "0" gives "0".
	 */
	public static String hexToBin(String str) {
		BigInteger bi = new BigInteger(str, 16);
		str = bi.toString(2);
		return str;
	}

	public static int hexToInt(char hex) {
		if ('a' <= hex && hex <= 'f') {
			return hex - 'a' + 10;
		}
		if ('A' <= hex && hex <= 'F') {
			return hex - 'A' + 10;
		}
		if ('0' <= hex && hex <= '9') {
			return hex - '0';
		}
		throw new IllegalArgumentException(String.valueOf(hex));
	}

	/**
	 * Only the low 32 bits of the parsed long are kept, so "1FFFFFFFF" gives -1.
	 */
	public static int hexToInt(String hexStr) {
		long temp = Long.parseLong(hexStr, 16);
		return (int) temp;
	}

}
