/*
 * An immutable holder for a scan result's contents, format name and raw bytes; the no-argument
 * constructor leaves all three null.
 */
package com.lorrilia.techanywhere;

public final class IntentResult {

	private final String contents;
	private final String formatName;
	private final byte[] rawBytes;

	IntentResult() {
		this.contents = null;
		this.formatName = null;
		this.rawBytes = null;
	}

	IntentResult(String contents, String formatName, byte[] rawBytes) {
		this.contents = contents;
		this.formatName = formatName;
		this.rawBytes = rawBytes;
	}

	/**
	 * @return raw contents
	 */
	public String getContents() {
		return contents;
	}

	/**
	 * @return name of format
	 */
	public String getFormatName() {
		return formatName;
	}

	/**
	 * @return raw bytes
	 */
	public byte[] getBytes() {
		// The stored array itself is returned, so changes to it show through this object.
		return rawBytes;
	}

}
