/* Stand-in for an internal class of the HERE SDK (a map engine, not rebuilt): the tile loader and its task. */
package com.here.android.mpa.internal;

public class x {
	public static class b {
		public boolean cancel(boolean mayInterrupt) {
			return false;
		}
	}
}
