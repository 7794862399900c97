/*
 * Stand-in for the HERE SDK's GeoBoundingBox, an area between a top-left and a bottom-right
 * corner; only the HERE-internal tile class creates one, and nothing reads it.
 */
package com.here.android.mpa.common;

public class GeoBoundingBox {

	public GeoBoundingBox(GeoCoordinate topLeft, GeoCoordinate bottomRight) {
	}
}
