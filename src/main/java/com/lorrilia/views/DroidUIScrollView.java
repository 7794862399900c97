package com.lorrilia.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A container that scrolls its content both ways, for a summary wider and taller than the screen.
 * The content keeps its own size; a drag scrolls it within its bounds.
 */
public class DroidUIScrollView extends FrameLayout {

	private final int touchSlop;
	private float lastX, lastY;

	public DroidUIScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
		LayoutParams lp = (LayoutParams) child.getLayoutParams();
		child.measure(lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
	}

	// Taps go on to the content; a move past the touch slop becomes a drag of this view.
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			lastX = ev.getX();
			lastY = ev.getY();
			return false;
		}
		return ev.getActionMasked() == MotionEvent.ACTION_MOVE
				&& (Math.abs(ev.getX() - lastX) > touchSlop || Math.abs(ev.getY() - lastY) > touchSlop);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && getChildCount() > 0) {
			View content = getChildAt(0);
			int x = (int) (getScrollX() + lastX - ev.getX());
			int y = (int) (getScrollY() + lastY - ev.getY());
			scrollTo(Math.max(0, Math.min(x, content.getWidth() - getWidth())),
					Math.max(0, Math.min(y, content.getHeight() - getHeight())));
		}
		lastX = ev.getX();
		lastY = ev.getY();
		return true;
	}
}
