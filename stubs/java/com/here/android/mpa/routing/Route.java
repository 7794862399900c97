/* Stand-in for the HERE SDK's Route. */
package com.here.android.mpa.routing;

public class Route {

	private final int length;

	Route(int length) {
		this.length = length;
	}

	/** Length in metres. */
	public int getLength() {
		return length;
	}
}
