/*
 * Location helpers that block the calling thread until an asynchronous Android or HERE SDK answer
 * arrives. getCurrentLocation returns "lat,lng" from a cached fix that is recent enough. Otherwise
 * it requests one update per allowed provider and waits on a semaphore, released by a fix or by a
 * timer thread after giveUpMillis, then falls back to cached fixes. getLocationInfo geocodes an
 * address to a Location. getRouteDistance starts the HERE map engine, routes between two points by
 * car and waits up to 20 s for the length in miles.
 */
package com.lorrilia.techanywhere;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.MapEngine;
import com.here.android.mpa.common.OnEngineInitListener;
import com.here.android.mpa.routing.Route;
import com.here.android.mpa.routing.RouteManager;
import com.here.android.mpa.routing.RouteOptions;
import com.here.android.mpa.routing.RoutePlan;
import com.here.android.mpa.routing.RouteResult;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;

import org.json.JSONException;

public class GpsService {

	/// 1 meter = 0.000621371 mile
	private static final double METERS_IN_A_MILE = 0.000621371;

	/**
	 * Returns "lat,lng"; "gpsnotenabled" when configEnableGPSAlways is set but GPS is switched
	 * off; or an empty string when no fix is found or fine location permission is missing.
	 */
	public static String getCurrentLocation(final Activity activity, long maxAge, boolean gpsOnly, boolean returnImmediately, boolean allowPassive, long giveUpMillis) {
		final LocationManager locManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		final GpsServiceHelper helper = new GpsServiceHelper();

		List<String> excludedProviders = new ArrayList<String>();
		// gpsOnly excludes both network and passive; otherwise, allowPassive false excludes only
		// passive.
		if (gpsOnly) {
			excludedProviders.add("network");
			excludedProviders.add("passive");
		} else if (!allowPassive) {
			excludedProviders.add("passive");
		}

		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			//early return if current one is recent enough
			Location lastLocation;
			for (int i = 0; i < GpsServiceHelper.PROVIDERS.length; i++) {
				String locProvider = GpsServiceHelper.PROVIDERS[i];
				lastLocation = locManager.getLastKnownLocation(locProvider);
				Calendar cal = Calendar.getInstance();
				if (lastLocation != null)
					cal.setTimeInMillis(lastLocation.getTime());
				// The first provider in PROVIDERS order with a fix younger than maxAge wins: with
				// maxAge 60000, a fix taken 30 s ago passes and one taken 90 s ago does not.
				if (lastLocation != null && lastLocation.getTime() + maxAge > System.currentTimeMillis() && !excludedProviders.contains(lastLocation.getProvider())) {
					return String.valueOf(lastLocation.getLatitude()) + "," + String.valueOf(lastLocation.getLongitude());
				}
			}
		}

		try {
			// If the key is missing or not a boolean, getBoolean throws JSONException and the
			// check is skipped.
			if (TechAnywhereDroid.configs.getBoolean("configEnableGPSAlways")) {          //if enabled always
				boolean gpsNotEnabled = !(locManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
				if (gpsNotEnabled)                                                                  //if gps is not enabled then return an error.
					return "gpsnotenabled";
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Starts with no permits, so acquire waits until the listener or the timer thread releases
		// one.
		final Semaphore mutex = new Semaphore(0);

		final LocationListener locationListener = new LocationListener() {
			public void onLocationChanged(Location location) {
				// The first fix from any provider is kept, but a GPS fix always replaces it.
				if (helper.getLocation() == null || location.getProvider().equals(LocationManager.GPS_PROVIDER))
					helper.setLocation(location);

				// Only a GPS fix ends the wait early, unless returnImmediately lets a fix from any
				// provider do so.
				if (location.getProvider().equals(LocationManager.GPS_PROVIDER) || returnImmediately){
					try {
						mutex.release();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			public void onProviderDisabled(String provider) {            }
			public void onProviderEnabled(String provider) {            }
			public void onStatusChanged(String provider, int status,Bundle extras) {            }
		};

		for (int i = 0; i < GpsServiceHelper.PROVIDERS.length; i++) {
			final int index = i;
			if (!excludedProviders.contains(GpsServiceHelper.PROVIDERS[i])) {
				if (locManager.getAllProviders().contains(GpsServiceHelper.PROVIDERS[i])) {
					// Requests are made on the UI thread, and with a null looper their fixes are
					// delivered on that thread's looper.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
								locManager.requestSingleUpdate(GpsServiceHelper.PROVIDERS[index], locationListener, null);

							}

						}
					});
				}
			}
		}

		new Thread() {
			@Override
			public void run() {
				try {
					// Ends the wait after giveUpMillis even when no fix arrives; an extra release
					// after a fix does no harm because the semaphore is local to this call.
					Thread.sleep(giveUpMillis);
					mutex.release();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();

		try {
			mutex.acquire();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		// Cancels any request still pending so the listener receives no further fixes.
		locManager.removeUpdates(locationListener);

		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			Location theBestLoc = null;
			if (helper.getLocation() == null) {
				// When no new fix arrived, falls back to the first non-null cached fix of an
				// allowed provider, without the maxAge check.
				for (int i=0; i < GpsServiceHelper.PROVIDERS.length; i++) {
					if (!excludedProviders.contains(GpsServiceHelper.PROVIDERS[i])) {
						if (theBestLoc == null)
							theBestLoc = locManager.getLastKnownLocation(GpsServiceHelper.PROVIDERS[i]);
					}
				}
			}
			else {
				theBestLoc = helper.getLocation();
			}

			if (theBestLoc!=null)
				return String.valueOf(theBestLoc.getLatitude()) + "," + String.valueOf(theBestLoc.getLongitude());
			return ""; //no GPS interrupts happened - no location found.
		}
			return ""; //no GPS interrupts happened - no location found.
	}

	/**
	 * Geocodes an address in the default locale and keeps only the first match; returns null when
	 * nothing matches or the lookup throws.
	 */
	public static Location getLocationInfo(Context context, String address) {
	    try {
	        Geocoder coder = new Geocoder(context, Locale.getDefault());
	        List<Address> geoResults = coder.getFromLocationName(address, 1);

	        if (geoResults.size() > 0) {
	        	Address addr = geoResults.get(0);
	            // Only latitude and longitude are set on the returned Location.
	            Location location = new Location("");
	            location.setLatitude(addr.getLatitude());
	            location.setLongitude(addr.getLongitude());
	            return location;
	        }
	    	return null;
	    } catch (Exception e) {
	    	e.printStackTrace();
	    	return null;
	    }
	}

	/**
	 * Blocks for up to 20 s and returns the length of the fastest car route in miles. If engine
	 * setup or routing fails, or the timeout comes first, it returns the FinalDouble's unchanged
	 * value.
	 */
	public static double getRouteDistance(Context context, final Location origin, final Location destination) {
		final FinalDouble distance = new FinalDouble();
		final Semaphore mutex = new Semaphore(0);
		MapEngine.getInstance().init(context, new OnEngineInitListener() {
			@Override
			public void onEngineInitializationCompleted(Error error) {
				// Every outcome releases the semaphore, so a failure does not make the caller wait
				// the full 20 s.
				if (error == Error.NONE) {
					RouteManager routeManager = new RouteManager();
					RoutePlan routePlan = new RoutePlan();
					routePlan.addWaypoint(new GeoCoordinate(origin.getLatitude(), origin.getLongitude()));
					routePlan.addWaypoint(new GeoCoordinate(destination.getLatitude(), destination.getLongitude()));
					RouteOptions routeOptions = new RouteOptions();
					routeOptions.setTransportMode(RouteOptions.TransportMode.CAR);
					routeOptions.setRouteType(RouteOptions.Type.FASTEST);
					routePlan.setRouteOptions(routeOptions);

					routeManager.calculateRoute(routePlan, new RouteManager.Listener() {
						@Override
						public void onCalculateRouteFinished(RouteManager.Error result, List<RouteResult> data) {
							if (result == RouteManager.Error.NONE) {
								// Only the first route result is used.
								Route route = data.get(0).getRoute();
								// Route length is in meters: 16093 m times 0.000621371 is about
								// 10.0 miles.
								distance.setValue(route.getLength() * METERS_IN_A_MILE);
							}
							try {
								mutex.release();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						@Override
						public void onProgress(int i) {	}
					});
				} else {
					try {
						mutex.release();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

		new Thread() {
			@Override
			public void run() {
				try {
					// Upper bound on the wait if the engine or router never calls back.
					Thread.sleep(20000);
					mutex.release();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();

		try {
			mutex.acquire();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		return distance.getValue();
	}
}
