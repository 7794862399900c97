package com.lorrilia.techanywhere;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A Canvas Animation that displays Snowflakes
 *
 */
public class SnowFlakeView extends View {
	

    ///////////////////////////////////////////////////////////////////////////
    // Member Fields
    ///////////////////////////////////////////////////////////////////////////

	private Random random = new Random();

	private  final ArrayList<Flake> flakes;

	private volatile boolean build = true;
	

	/**
	 * Fires once after 1 s. Each run sets build and reschedules itself 1 to 3 s later.
	 */
	private final Timer drawFlake;

	/** The task currently scheduled on drawFlake, or null while detached. Guarded by drawFlake. */
	private ShouldBuildFlake pendingFlake;

	private long lastTime;


	///////////////////////////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Default Contructor
     *
     * @param context The context to use
     */
    public SnowFlakeView(final Context context) {
        
    	super(context);
        flakes = new ArrayList<Flake>();
        drawFlake = new Timer();
        random = new Random();

        pendingFlake = new ShouldBuildFlake();
        drawFlake.schedule(pendingFlake, 1000);
        lastTime = System.currentTimeMillis();

    }

    ///////////////////////////////////////////////////////////////////////////
    // Event Handlers
    ///////////////////////////////////////////////////////////////////////////
    /**
     * Repaints the view. The amount of time that has passed since the last
     * draw is passed in to indicated how to move snowflakes.
     *
     * @param canvas The canvas to draw to
     */
    public void repaint(Canvas canvas) {
        long time = System.currentTimeMillis();
        // The gap is converted to seconds as a float. A 25 ms gap passes 0.025 and a 1999
        // ms gap passes 1.999.
        long diff = time - lastTime;  // Time diff is in millis
        lastTime = time;

        SendUpdates(time, diff/1000f, canvas);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        synchronized (drawFlake) {
            if (pendingFlake == null) {
                pendingFlake = new ShouldBuildFlake();
                drawFlake.schedule(pendingFlake, 1000);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        synchronized (drawFlake) {
            if (pendingFlake != null) {
                pendingFlake.cancel();
                pendingFlake = null;
            }
            drawFlake.purge();
        }
        super.onDetachedFromWindow();
    }

     protected void onDraw(Canvas canvas) {
    	
    	repaint(canvas);
        for (Flake flake: flakes) {
            flake.Draw();
        }
        
        try {
			// Sleeping 25 ms on the UI thread and then invalidating gives a continuous redraw loop
			// of at most about 40 frames per second.
			Thread.sleep(25);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
        invalidate();
    }

    private void SendUpdates(long timeInMillis, float timeSinceLastFrame, Canvas canvas) {
       

        // Add a new flake if it is time
        if (build) {
            int width = getWidth();
            float maxOffset = Flake.maxFlakeSize;
            // Keeps the flake at least maxFlakeSize + 10 from the right edge. The left edge may go
            // down to -10.
            float x = (float) Math.min(width - maxOffset - 10, Math.floor(random.nextDouble() * width - 10));
            // Starts one full flake size above the top so the flake slides into view.
            float y = -1 * maxOffset;
            flakes.add(new Flake(x, y, canvas));
         
            // Signal next flake time
            build = false;
        }

        for (Flake flake: flakes) {
            flake.Update(timeInMillis, timeSinceLastFrame);
        }

        // Release dead flakes
        ArrayList<Flake> deadFlakes = new ArrayList<Flake>();
        for (Flake flake: flakes) {
            if (flake.locY > getHeight()) {
                deadFlakes.add(flake);
            }
        }

        for (Flake flake : deadFlakes) {
            flakes.remove(flake);
        }
        
        
        
    }
    
    private class ShouldBuildFlake extends TimerTask {

		@Override
		public void run() {
			synchronized (drawFlake) {
				if (pendingFlake != this) {
					return;
				}
				build = true;
				// Delay is 1000 to 3000 ms.
				pendingFlake = new ShouldBuildFlake();
				drawFlake.schedule(pendingFlake,
						(long)(random.nextDouble() * 2000 + 1000));
			}
			
		}
    	
    }
 
    
}
