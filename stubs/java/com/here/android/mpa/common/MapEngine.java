/*
 * Stand-in for the HERE SDK's MapEngine, a map and routing engine that is not rebuilt. The only
 * engine part used, routing, is RouteManager's own great-circle calculation, so initialisation
 * has nothing to load and completes at once.
 */
package com.here.android.mpa.common;

import android.content.Context;

public class MapEngine {

	private static final MapEngine INSTANCE = new MapEngine();

	public static MapEngine getInstance() {
		return INSTANCE;
	}

	public void init(Context context, OnEngineInitListener listener) {
		listener.onEngineInitializationCompleted(OnEngineInitListener.Error.NONE);
	}
}
