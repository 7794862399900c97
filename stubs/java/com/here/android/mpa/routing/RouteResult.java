/* Stand-in for the HERE SDK's RouteResult. */
package com.here.android.mpa.routing;

public class RouteResult {

	private final Route route;

	RouteResult(Route route) {
		this.route = route;
	}

	public Route getRoute() {
		return route;
	}
}
