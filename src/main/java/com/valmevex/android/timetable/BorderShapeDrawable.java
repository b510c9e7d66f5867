package com.valmevex.android.timetable;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;

/**
 * Class BorderShapeDrawable
 * 
 * It creates shape with stoke, has functions to edit it
 *
 */

public class BorderShapeDrawable extends ShapeDrawable {
	
	private Paint mFillPaint, mStrokePaint;

    public BorderShapeDrawable(Shape s) {
        super(s);
        mFillPaint = getPaint();
        // Copies the fill paint as it is now. Later fill changes do not reach the stroke.
        mStrokePaint = new Paint(mFillPaint);
        mStrokePaint.setStyle(Paint.Style.STROKE);
    }
    
    @Override
    protected void onDraw(Shape shape, Canvas canvas, Paint fillpaint) {
        // Fill is drawn first so the stroke stays on top. fillpaint is the same object as
        // mFillPaint.
        shape.draw(canvas, fillpaint);
        shape.draw(canvas, mStrokePaint);
    }
    
    /** function that allows easy setting of fill colour */
    public void setFillColour(int R,int G,int B){
    	// Alpha is fixed at 255, so the fill is opaque.
    	mFillPaint.setARGB(255, R, G, B);
    }
    
    /** function that allows easy setting of fill colour */
    public void setFillColour(int color){
    	// Alpha comes from the colour value.
    	mFillPaint.setColor(color);
    }
    
    /** function that allows easy setting of stroke colour */
    public void setStrokeColour(int color){
    	mStrokePaint.setColor(color);
    }

    public void setStrokeColour(int R,int G,int B){
    	mStrokePaint.setARGB(255, R, G, B);
    }
    
    public void setBorderWidth(int width){
    	mStrokePaint.setStrokeWidth(width);
    }
    
}
