/*
 * Stand-in for the HERE SDK's RouteOptions. RouteManager's great-circle route is the same for
 * every transport mode and route type, so the options are accepted and not kept.
 */
package com.here.android.mpa.routing;

public class RouteOptions {

	public enum TransportMode { CAR }

	public enum Type { FASTEST }

	public RouteOptions setTransportMode(TransportMode transportMode) {
		return this;
	}

	public RouteOptions setRouteType(Type routeType) {
		return this;
	}
}
