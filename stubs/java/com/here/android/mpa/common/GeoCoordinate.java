/* Stand-in for the HERE SDK's GeoCoordinate (a map and routing engine): a latitude and longitude in degrees. */
package com.here.android.mpa.common;

public class GeoCoordinate {

	private static final double EARTH_RADIUS_METERS = 6371000.0;

	private final double latitude;
	private final double longitude;

	public GeoCoordinate(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	/** Great-circle (haversine) distance in metres. */
	public double distanceTo(GeoCoordinate other) {
		double dLat = Math.toRadians(other.latitude - latitude);
		double dLng = Math.toRadians(other.longitude - longitude);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(latitude))
				* Math.cos(Math.toRadians(other.latitude)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * EARTH_RADIUS_METERS * Math.asin(Math.min(1.0, Math.sqrt(a)));
	}
}
