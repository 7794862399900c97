/* Stand-in for an internal class of the HERE SDK (a map engine, not rebuilt): a tile image request. */
package com.here.android.mpa.internal;

public class o {
	public void a(boolean cancelled) {
	}

	public void a(ca listener) {
	}

	public void e() {
	}
}
