/*
 * Stand-in for the HERE SDK's RouteManager, a routing engine that is not rebuilt: with no road
 * network, a route's length is the great-circle distance along its waypoints, worked out at once.
 */
package com.here.android.mpa.routing;

import com.here.android.mpa.common.GeoCoordinate;

import java.util.Collections;
import java.util.List;

public class RouteManager {

	public enum Error { NONE, INVALID_PARAMETERS }

	public interface Listener {
		void onProgress(int percent);
		void onCalculateRouteFinished(Error error, List<RouteResult> results);
	}

	public Error calculateRoute(RoutePlan plan, Listener listener) {
		if (plan.waypoints.size() < 2) {
			listener.onCalculateRouteFinished(Error.INVALID_PARAMETERS, Collections.<RouteResult>emptyList());
			return Error.INVALID_PARAMETERS;
		}
		double meters = 0;
		for (int i = 1; i < plan.waypoints.size(); i++)
			meters += plan.waypoints.get(i - 1).distanceTo(plan.waypoints.get(i));
		listener.onProgress(100);
		listener.onCalculateRouteFinished(Error.NONE, Collections.singletonList(new RouteResult(new Route((int) Math.round(meters)))));
		return Error.NONE;
	}
}
