package com.lorrilia.techanywhere;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GpsServiceRouteTest {

	private static Location at(double latitude, double longitude) {
		Location location = new Location("gps");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}

	// One degree of latitude is about 111.2 km, 69.1 miles.
	@Test
	public void routeDistanceIsTheRouteLengthInMiles() {
		assertEquals(69.1, GpsService.getRouteDistance(RuntimeEnvironment.getApplication(), at(40, -75), at(41, -75)), 0.1);
	}
}
