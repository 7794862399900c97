/* Stand-in for the HERE SDK's OnEngineInitListener. */
package com.here.android.mpa.common;

public interface OnEngineInitListener {

	enum Error { NONE }

	void onEngineInitializationCompleted(Error error);
}
