/*
 * Converts between text, byte arrays, hex strings and bit strings, and reads the CVM Results value
 * (tag 9F34). breakDown9F34 turns a hex CVM value into a small int code by passing it through
 * hexToBin and comparing six bits of its first byte. translateCVMResults turns such a code back
 * into text. Codes 0 to 5 mean the same as the int constants of UEMTransactionResult. All methods
 * are static and share only the read-only digit table.
 */
package com.talvilin.middleware.struct;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HexDump {
	/**
	 * Uppercase digits indexed by a nibble value 0 to 15.
	 */
	final protected static char[] hexArray = "0123456789ABCDEF"
			.toCharArray();

	/**
	 * Each char gives at least two lowercase digits, padded with a leading zero when needed:
	 * "A" gives "41" and a tab gives "09".
	 */
	public static String asciiToHex(String val) {

		char[] chars = val.toCharArray();
		StringBuffer hex = new StringBuffer();
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] < 0x10)
				hex.append('0');
			hex.append(Integer.toHexString(chars[i]));
		}
		
		return hex.toString();
	}

	/**
	 * Returns 9 when the input is exactly "000001", 1, 6, 2, 0, 3, 4 or 5 for the recognised
	 * six-bit patterns, and -1 otherwise. Trace for "420302": the bits are
	 * 010000100000001100000010, bits 2 to 7 are 000010, so it returns 0.
	 */
	public static int breakDown9F34(String tag9F34) {

		log2("9F34 = " + tag9F34);
		// Break down the hex of the CVM results, bit by bit.
		String bin = hexToBin(tag9F34);
		// Pads to four bits per hex digit when hexToBin returned fewer.
		while (bin.length() < tag9F34.length() * 4)
			bin = "0" + bin;
		log2("Bin dump = " + bin);
		// 000001 means no CVM was performed.
		if (tag9F34.equals("000001"))
			return 9;

        int toReturn =  -1; 
		log2("First 6 = " + bin.substring(2, 8));
		String first6 = bin.substring(2, 8);
		// now break down the CVM part of the 9F34 var to A or B.
		if (first6.equals("000100")) {
			log2("Enciphered PIN verification performed by ICC (Offline)");
			//PIN verification.
			return 1; 
		} else if(first6.equals("000101")) {
			log2("Enciphered PIN verification by ICC and signature (paper)");
			//Process A, index to appropriate match, but expects a signature.
			return 6; 
		} else  if (first6.equals("000001")) {
			log2("Plaintext PIN verification performed by ICC (Offline)");
			return 2;
		} else 	if (first6.equals("000010")) {
			log2("Enciphered PIN verified on-line");
			return 0;
		} else 	if (first6.equals("011110")) {
			log2("Signature (paper)");
			return 3;
		} else if (first6.equals("000000")) {
			log2("Fail CVM processing");
			return 4;
		} else if (first6.equals("011111") || first6.equals("111111")) {
			log2("No CVM required ");			
			return 5;
		}

		return toReturn;
	}

	/**
	 * The mask turns negative bytes into 0 to 255, and the high nibble goes first, so {0x0A, -1}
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

	public static String hexDump(byte[] data) {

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
			// The char cast sign-extends a negative byte, and the mask keeps only its low eight
			// bits, so -1 prints "ff"; an empty array yields "\n0 bits".
			sb.append(String.format("%02x", (((int) (char) data[i]) & 0xFF)));
		}
		sb.append("\n").append((i * 8) + " bits");
		return sb.toString();
	}

	/**
	 * Two hex digits make one char, so "4869" gives "Hi"; an odd length makes substring throw, and
	 * a non-hex digit makes hexToInt throw IllegalArgumentException.
	 */
	public static String hexToAscii(String hexStr) {

		StringBuilder output = new StringBuilder();
		for (int i = 0; i < hexStr.length(); i += 2) {
			String str = hexStr.substring(i, i + 2);
			output.append((char) ((hexToInt(str.charAt(0)) << 4) | hexToInt(str.charAt(1))));
		}
		return output.toString();
	}

	/**
	 * Only decoded values below 128 are kept, so "48C3" gives "H"; the two replacements then
	 * remove non-ASCII and U+FFFD characters from that result.
	 */
	public static String hexToAsciiOnly(String hexStr) {

		StringBuilder output = new StringBuilder();
		for (int i = 0; i < hexStr.length(); i += 2) {
			String str = hexStr.substring(i, i + 2);
			int hexNum = (hexToInt(str.charAt(0)) << 4) | hexToInt(str.charAt(1));
			char theChar = (char) hexNum;
			if (theChar < 128 && theChar >= 0) {
				log2("Char = " + theChar);
				log2("int val = " + (int) theChar);
				output.append(theChar);
			}
		}
		String regEx = "[^\\p{ASCII}]";
		String replaceString = "";
		Pattern pattern = Pattern.compile(regEx);
		Matcher matcher = pattern.matcher(output);
		String noSpecialChar = matcher.replaceAll(replaceString);
		String newline = "\uFFFD";
		String replaceString2 = "";
		return noSpecialChar.replaceAll(newline, replaceString2);
	}

	/**
	 * Integer.parseInt limits the input to eight hex digits, and zeros are added on the left, so
	 * "1F" gives 11111 and then 00011111.
	 */
	public static String hexToBin(String hex) {

		int intval = Integer.parseInt(hex, 16);
		String binVal = Integer.toBinaryString(intval);
		int len = binVal.length();
		int needed = 8 - (len % 8);
		for (int i = 0; i < needed; i++)
			binVal = "0" + binVal;
		return binVal;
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
	 * The long is cut to its low 32 bits, so "FFFFFFFF" gives -1; values above Long.MAX_VALUE,
	 * such as sixteen F digits, throw NumberFormatException.
	 */
	public static int hexToInt(String hexStr) {

		long temp = Long.parseLong(hexStr, 16);

		return (int) temp;
	}

	private static void log2(String msg) {
	}

	/**
	 * Maps the codes of breakDown9F34 back to text; 9 gives "No CVM", 8 gives the same text as 5,
	 * and any other unlisted code gives "Unknown CVM".
	 */
	public static String translateCVMResults(int CVMResults) {

		String toReturn = "";
		if (CVMResults ==  9) {
			toReturn = "No CVM";
			return toReturn;
		} else if (CVMResults ==  4) {
			toReturn = "Fail CVM";
			return toReturn;
		}
		
		if (CVMResults == 1) {
			toReturn = "Enciphered PIN verification performed by ICC (Offline)";
			return toReturn;
		} else if (CVMResults == 6) {
			toReturn = "Enciphered PIN verification by ICC and signature (paper)";
			return toReturn;
		} else if (CVMResults == 2) {
			toReturn = "Plaintext PIN verification performed by ICC (Offline)";
			return toReturn;
		} else if (CVMResults == 0) {
			toReturn = "Enciphered PIN verified on-line";
			return toReturn;
		} else if (CVMResults == 3 ) {
			toReturn = "Signature (paper)";
			return toReturn;
		} else if (CVMResults == 4) {
			toReturn = "Fail CVM processing";
			return toReturn;
		} else if (CVMResults == 5 ) {
			toReturn = "No CVM required ";			
			return toReturn;
		} else if (CVMResults == 8 ) {
			toReturn = "No CVM required ";			
			return toReturn;
		}

		toReturn = "Unknown CVM";
		return toReturn;

	}
}
