/*
 * Gesture callbacks that report every down event and double tap as handled, returning true to the
 * GestureDetector.
 */
package com.lorrilia.techanywhere;

import android.view.GestureDetector;
import android.view.MotionEvent;

class GestureListener extends GestureDetector.SimpleOnGestureListener {
	@Override
	public boolean onDown(MotionEvent event) {
		return true;
	}

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        return true;
    }
}
