package com.lorrilia.techanywhere;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Custom component to render a status circle with a custom color fill.
 */
public class EquipCircle extends TextView {


    private final Paint border = new Paint();
    private final Paint circle = new Paint();
    /**
     * Pixel sizes for 5 and 3 dip, computed once in every constructor.
     */
    private final int fiveDip;
    private final int threeDip;
    private int color;

    public EquipCircle(Context context) {
        super(context);
        this.fiveDip = (int) TechAnywhereDroid.dipToPixels(context, 5);
        this.threeDip = (int) TechAnywhereDroid.dipToPixels(context, 3);
    }

    public EquipCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.fiveDip = (int) TechAnywhereDroid.dipToPixels(context, 5);
        this.threeDip = (int) TechAnywhereDroid.dipToPixels(context, 3);
    }

    public EquipCircle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.fiveDip = (int) TechAnywhereDroid.dipToPixels(context, 5);
        this.threeDip = (int) TechAnywhereDroid.dipToPixels(context, 3);
    }

    public EquipCircle(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.fiveDip = (int) TechAnywhereDroid.dipToPixels(context, 5);
        this.threeDip = (int) TechAnywhereDroid.dipToPixels(context, 3);
    }

    /**
     * Method to set the color of the circle fill
     *
     * @param color ARGB color value of the fill
     */
    public void setColor(int color) {
        // Compared before assigning so a redraw happens only on a real change. The initial color
        // is 0, so setColor(0) on a new view draws nothing new.
        boolean update = this.color != color;
        this.color = color;

        //If we've changed it, update it
        if (update) {
            invalidate(); //Prompt redraw from system
        }
    }

    /**
     * Always 4x2 fiveDip regardless of the measure specs. With fiveDip = 10 px, the view is 40x20
     * px and the circle is centred at (20, 10).
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //Crude custom measure (can use system if desired)
        setMeasuredDimension(fiveDip * 4, fiveDip * 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //Set paint attributes
        border.setAntiAlias(true);
        // The border is drawn at radius threeDip + 1 and the fill over it at threeDip. Only the
        // outer edge of the default hairline stroke stays visible as a ring.
        border.setColor(Color.BLACK);
        border.setStyle(Paint.Style.STROKE);

        circle.setAntiAlias(true);
        circle.setColor(color);
        circle.setStyle(Paint.Style.FILL);

        //Render border
        canvas.drawCircle(fiveDip * 2, fiveDip, threeDip + 1, border);

        //Render circle
        canvas.drawCircle(fiveDip * 2, fiveDip, threeDip, circle);

    }

}
