/* Stand-in for the HERE SDK's RoutePlan: the waypoints of a route, in order. */
package com.here.android.mpa.routing;

import com.here.android.mpa.common.GeoCoordinate;

import java.util.ArrayList;
import java.util.List;

public class RoutePlan {

	final List<GeoCoordinate> waypoints = new ArrayList<GeoCoordinate>();

	public RoutePlan addWaypoint(GeoCoordinate waypoint) {
		waypoints.add(waypoint);
		return this;
	}

	/** Options don't change RouteManager's route (see RouteOptions). */
	public RoutePlan setRouteOptions(RouteOptions routeOptions) {
		return this;
	}
}
