/*
 * A vertical scroll view whose touch handling is turned off, so its position is set by code rather
 * than by dragging.
 */
package com.lorrilia.techanywhere;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * Vertical scroll view that does not consume touch events.
 * 
 */

public class ObservableScrollView extends ScrollView {
	
	public ObservableScrollView(Context context, AttributeSet attrs,
			int defaultStyle) {
		super(context, attrs, defaultStyle);
	}

	public ObservableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ObservableScrollView(Context context) {
		super(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Returns false without calling super, so the view does not scroll on its own when
		// dragged.
		return false;
	}	

}
