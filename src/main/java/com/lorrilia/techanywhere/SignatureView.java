/*
 * Captures a finger-drawn signature as straight segments between successive touch points and
 * repaints them in black on white. onTouch feeds each down and move point to addNewPoint, which
 * links it to the previous point. Lifting or cancelling forgets that point, so the next stroke
 * starts fresh. clear() drops every segment, and signature() only reports whether anything has
 * been drawn.
 */
package com.lorrilia.techanywhere;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Vector;

public class SignatureView extends View implements View.OnTouchListener, View.OnClickListener{

	/**
	 * Last touch point of the current stroke, or null between strokes.
	 */
	Point myLastPoint;
	private Vector myLines = new Vector();
	
	public SignatureView (Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnTouchListener(this);
	}

	/**
	 * Clears only when the clicked view carries the clear_button id.
	 */
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.clear_button) {
			clear();
		} 
	}
	
	public void clear() {
		myLines = new Vector();
		invalidate();
	}
	
	/**
	 * Returns a fixed non-empty string once any segment exists, and an empty string before drawing
	 * or after clear().
	 */
	public String signature() {
		if (myLines.size() > 0)	
			return "10";
		else
			return "";
	}
	
	private Paint getPaint() {
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(5);
		paint.setStyle(Paint.Style.STROKE);
		return paint;
	}
	
	protected void onDraw(Canvas c) {
		c.drawColor(Color.WHITE);
		// Each segment is drawn with its integer coordinates converted to float.
		for (int i = 0; i < myLines.size(); i++) {
			Line line = (Line) myLines.elementAt(i);
			c.drawLine(Float.valueOf(String.valueOf(line.getFirstPoint().x)), Float.valueOf(String.valueOf(line.getFirstPoint().y)), 
					Float.valueOf(String.valueOf(line.getSecondPoint().x)), Float.valueOf(String.valueOf(line.getSecondPoint().y)), 
					getPaint());	
		}
	}
	
	public boolean onTouch(View v, MotionEvent me) {
		switch (me.getAction()) {
		// Returning true for down and move keeps the rest of the gesture coming to this view.
		case MotionEvent.ACTION_DOWN: {
			addNewPoint(new Point((int) me.getX(), (int) me.getY()));
			invalidate();
			return true;
		}
		case MotionEvent.ACTION_MOVE: {
			addNewPoint(new Point((int) me.getX(), (int) me.getY()));
			invalidate();
			return true;
		}
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP: {
			myLastPoint = null;
			invalidate();
			break;
		}
		}
		return false;
	}
	
	private void addNewPoint(Point p) {
		// The first point of a stroke pairs with itself, so a single tap still adds a zero-length
		// segment and counts as drawn.
		if (myLastPoint == null) 
			myLastPoint = p;
		myLines.add(new Line(myLastPoint, p));
		myLastPoint = p;
	}
	
	private class Line {
		Point firstPoint;
		Point secondPoint;
		
		public Line(Point firstPoint, Point secondPoint) {
			this.firstPoint = firstPoint;
			this.secondPoint = secondPoint;
		}
		
		public Point getFirstPoint() { 
			return firstPoint;
		}

		public Point getSecondPoint() {
			return secondPoint;
		}
		
		public void setFirstPoint(Point firstPoint) {
			this.firstPoint = firstPoint;
		}
		
		public void setSecondPoint(Point secondPoint) {
			this.secondPoint = secondPoint;
		}		
	}
	
}
