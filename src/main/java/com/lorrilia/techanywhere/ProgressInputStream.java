package com.lorrilia.techanywhere;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the bytes read through it, so another thread can show an upload's progress against the
 * expected size.
 */
public class ProgressInputStream extends FilterInputStream {

	private final long maxNumBytes;
	private volatile long totalNumBytesRead = 0;

	public ProgressInputStream(InputStream in, long maxNumBytes) {
		super(in);
		this.maxNumBytes = maxNumBytes;
	}

	public long getMaxNumBytes() {
		return maxNumBytes;
	}

	public long getTotalNumBytesRead() {
		return totalNumBytesRead;
	}

	@Override
	public int read() throws IOException {
		int b = super.read();
		if (b != -1)
			totalNumBytesRead++;
		return b;
	}

	// read(byte[]) also comes through here.
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int n = super.read(b, off, len);
		if (n > 0)
			totalNumBytesRead += n;
		return n;
	}

}
