package com.lorrilia.techanywhere;

import android.location.Location;
import android.location.LocationManager;

/**
 * Holds the best fix that GpsService's listener has received, for the thread that waits on it.
 */
public class GpsServiceHelper {

	/** The providers GpsService asks, best first. */
	public static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};

	private volatile Location location;

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}
}
