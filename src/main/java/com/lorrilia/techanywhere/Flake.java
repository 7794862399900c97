/*
 * Draws one random snowflake into its own square bitmap at construction, then moves it and paints
 * it on a shared canvas. The constructor picks a size from the static maxFlakeSize. It then grows
 * the pattern level by level in recurseBuildingFlake, on a canvas that wraps the bitmap. Update
 * nudges the sideways wind speed, adds a random fall speed and moves locX and locY. Draw copies
 * the bitmap at that position onto the canvas given to the constructor.
 */
package com.lorrilia.techanywhere;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Random;

public class Flake {
	
	public final Bitmap				Bmp;
	/**
	 * The target for Draw; the bitmap itself is built on a separate Canvas.
	 */
	private final Canvas			canvas;
	public final Random				random				= new Random();
	public static int				maxFlakeSize;
	public int						Size				= 60;
	public int						LRVelocity			= 0;
	public Float					locX, locY;
	/**
	 * Level counter for recurseBuildingFlake: levels run while it is at most 4, and setting it to
	 * 10 stops further levels.
	 */
	private short					recDepth			= 0;
	public int						curLength; //current length from center to a node
	/**
	 * Nodes of the newest level; each level replaces this list with the points grown from every
	 * node.
	 */
	public ArrayList<Point>			cntr				= new ArrayList<Point>();
	
	public Flake(float locX, float locY, Canvas g) {
		this.locX = locX;
		this.locY = locY;
		canvas = g;
		// Keeps the default 60 unless that is at most 30% of maxFlakeSize; otherwise it redraws
		// until Size is above that. For example, maxFlakeSize 400 gives a Size from 121 to 399.
		while (Size <= (maxFlakeSize * .3)) {
			Size = (int) Math.floor(maxFlakeSize * random.nextDouble());
		}
		Bmp = Bitmap.createBitmap(Size, Size, Bitmap.Config.ARGB_8888);

		try
		{
			// Growth starts from one node at the bitmap's center, with half the side as the first
			// length.
			cntr.add(new Point((int) (Size / 2.0), (int) (Size / 2.0)));
			curLength = Math.min((int) (Size / 2.0), (int) (Size / 2.0));
			recurseBuildingFlake(new Canvas(Bmp));
		} catch (Exception e)
		{
			// On failure the flake keeps whatever was drawn so far; Bmp is already assigned above.
			e.printStackTrace();
			return;
		}

	}
	
	private void recurseBuildingFlake(Canvas canvas) {
		// A fresh flake gets at most five levels: depths 0 to 4 draw, and the call at depth 5
		// returns.
		if (recDepth > 4) return;
		recDepth += 1;
		
		Paint paint = new Paint();
		paint.setStrokeWidth(20.0f);
		
		//Pick a color
		int colornum = random.nextInt(5) + 1;
		switch (colornum) {
			case 1:
				paint.setColor(Color.rgb(250,250,255));
				break;
			case 2:
				paint.setColor(Color.rgb(245,245,245));
				break;
			case 3:
				paint.setColor(Color.rgb(255,255,250));
				break;
			case 4:
				paint.setColor(Color.rgb(176,196,222));
				break;
			case 5:
				paint.setColor(Color.rgb(119,136,153));
				break;
		}
		
		//Pick a shape: 4, 6 or 8 points
		short shape = 1;
		while (shape != 4 && shape != 6 && shape != 8) {
			// Retries until rounding random()*12 lands on 4, 6 or 8, which is the number of
			// branches grown from each node.
			shape = (short) Math.round(random.nextDouble()*12);
		}

		//Pick a new length between 30% and 60% of the current one
		int length = curLength;
		// The new length must be strictly between 30% and 60% of the current one: from 50 it is 16
		// to 29.
		while (!(curLength*.3 < length && length < curLength*.6)) {
			if (curLength < 0) curLength *= (-1);
			length = (int) Math.floor(curLength * random.nextDouble());
		}
		
		curLength = length;
		// At 5 pixels or less, this level still draws with length 1, and recDepth 10 makes the
		// next call return at once.
		if (curLength <= 5) {
			recDepth = 10; //shut it down
			curLength = 1;
		}
		
		ArrayList<Point> newcntr = new ArrayList<Point>();
		//Foreach node in cntr
		for (Point point : cntr) {
			//Generate a list of points around that node which are <curlength> away from the current node

			ArrayList<Point> points = new ArrayList<Point>();
			// Branch points lie curLength from the node. Diagonal branches use sqrt(2)/2 for both
			// offsets, and the slanted hexagon branches use 0.5 and sqrt(3)/2, truncated to whole
			// pixels.
			switch (shape) {
				case 4: //square
					points.add(new Point(point.x + (int) (curLength*(-1*Math.sqrt(2)/2)), point.y + (int) (curLength*(-1*Math.sqrt(2)/2))));
					points.add(new Point(point.x + (int) (curLength*(Math.sqrt(2)/2)), point.y + (int) (curLength*(-1*Math.sqrt(2)/2))));
					points.add(new Point(point.x + (int) (curLength*(-1*Math.sqrt(2)/2)), point.y + (int) (curLength*(Math.sqrt(2)/2))));
					points.add(new Point(point.x + (int) (curLength*(Math.sqrt(2)/2)), point.y + (int) (curLength*(Math.sqrt(2)/2))));
					break;
				case 6: //hexagon
					points.add(new Point(point.x + 1*curLength,point.y + 0*curLength));
					points.add(new Point(point.x + -1*curLength,point.y + 0*curLength));
					points.add(new Point(point.x + (int) (curLength*.5),point.y + (int) (curLength*Math.sqrt(3)/2)));
					points.add(new Point(point.x + (int) (curLength*-.5),point.y + (int) (curLength*Math.sqrt(3)/2)));
					points.add(new Point(point.x + (int) (curLength*-.5),point.y + (int) (curLength*(-1*Math.sqrt(3)/2))));
					points.add(new Point(point.x + (int) (curLength*.5),point.y + (int) (curLength*(-1*Math.sqrt(3)/2))));
					break;
				case 8: //octagon
					points.add(new Point(point.x + 1*curLength,point.y + 0*curLength));
					points.add(new Point(point.x + -1*curLength,point.y + 0*curLength));
					points.add(new Point(point.x + 0*curLength,point.y + 1*curLength));
					points.add(new Point(point.x + 0*curLength,point.y + -1*curLength));
					points.add(new Point(point.x + (int) (curLength*(-1*Math.sqrt(2)/2)),point.y + (int) (curLength*(-1*Math.sqrt(2)/2))));
					points.add(new Point(point.x + (int) (curLength*(Math.sqrt(2)/2)),point.y + (int) (curLength*(-1*Math.sqrt(2)/2))));
					points.add(new Point(point.x + (int) (curLength*(-1*Math.sqrt(2)/2)),point.y + (int) (curLength*(Math.sqrt(2)/2))));
					points.add(new Point(point.x + (int) (curLength*(Math.sqrt(2)/2)),point.y + (int) (curLength*(Math.sqrt(2)/2))));
					break;
			}
			
			//Push the points to newcntr and draw a line from that node to the <curLength> node
			for (Point p : points) {
				newcntr.add(p);
				canvas.drawLine(point.x, point.y, p.x, p.y, paint);
			}
		}
		// The node count multiplies by the branch count at each level, so 6 then 8 branches leaves
		// 48 nodes.
		cntr = newcntr;
		recurseBuildingFlake(canvas);
		recDepth++;
		return;
	}
	
	public final void Update(final long ellapsed, final float dT) {
		// The direction is random at each step, so the wind speed does a random walk.
		int dir = random.nextInt(2) == 1 ? -1 : 1;
		boolean leftwind = LRVelocity < 0;
		
		// Above 18, the speed is pulled one step back toward zero. From 13 to 18 it moves by 1,
		// from 7 to 12 by 2, and at 6 or less by 3, so slow flakes change fastest.
		if (Math.abs(LRVelocity) > 18) {
			if (leftwind) {
				LRVelocity += 1;
			} else {
				LRVelocity -= 1;
			}
		} else if (Math.abs(LRVelocity) > 12) {
			LRVelocity += dir*1;
		} else if (Math.abs(LRVelocity) > 6) {
			LRVelocity += dir*2;
		} else {
			LRVelocity += dir*3;
		}
		
		// The fall speed is redrawn on each call from 0 to 29 and, like the sideways speed, is
		// scaled by dT.
		int fallVelocity = (int) Math.floor(random.nextDouble() * 30);
		locX = locX + (this.LRVelocity * dT);
		locY = locY + (fallVelocity * dT);
	}
	
	public final void Draw() {
		Rect rect = new Rect();
		// The rounded position gives the top-left corner, and the bitmap fills a Size-by-Size
		// square from there.
		rect.top = Math.round(locY);
		rect.left = Math.round(locX);
		rect.bottom = rect.top + Size;
		rect.right = rect.left + Size;
     	canvas.drawBitmap(Bmp, null, rect, null);
	}
}
