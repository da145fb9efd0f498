package com.fenteno.androidapp.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

/**
 * View that creates gradients in a dynamic form.
 *
 */
public class CustomGradientDrawableView  extends View {

    /**
     * A path for the draw
     */
    private Path          mPath;

    /**
     * A pait used in the draw
     */
    private Paint         mPaint;

    /**
     * The rectangle where the draw can go. Used as the initial bounds of the draw.
     */
    private Rect          mRect;

    /**
     * Gradient drawable of this View
     */
    private GradientDrawable mDrawable;

    /**
     * Constructor, used when the class is programmatically instantiated.
     *
     * @param context 
     */
    public CustomGradientDrawableView(Context context) {
        super(context);
        setFocusable(true);
        mPath = new Path();
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // This gives a 110x110 px box starting 10 px in from the top-left corner.
        mRect = new Rect(10, 10, 120, 120);
        mDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] {0xFFFF0000, 0xFF00FF00,  0xFF0000FF });
        mDrawable.setShape(GradientDrawable.OVAL);
        // Radius is sqrt(2) * 60, about 84.85. It only affects radial gradients, and no gradient
        // type is set here, so the default linear gradient ignores it.
        mDrawable.setGradientRadius((float) (Math.sqrt(2) * 60));
        mDrawable.setBounds(mRect);
    }
    
    /**
     * Constructor, used when the class is programmatically instantiated.
     *
     * @param context
     * @param orientation
     * @param colors
     */
    public CustomGradientDrawableView(Context context,GradientDrawable.Orientation orientation, int colors[]) {
        super(context);
        setFocusable(true);
        mPath = new Path();
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // This gives a 290x40 px box, drawn at these coordinates whatever size the view is
        // measured to.
        mRect = new Rect(10, 10, 300, 50);
        mDrawable = new GradientDrawable(orientation, colors);
        mDrawable.setShape(GradientDrawable.OVAL);
        mDrawable.setGradientRadius((float) (Math.sqrt(2) * 60));
        mDrawable.setBounds(mRect);
    }
    
    /**
     * Constructor, used when the class is programmatically instantiated.
     * @param context
     * @param shape
     * @param orientation
     * @param colors
     */
    public CustomGradientDrawableView(Context context,int shape,GradientDrawable.Orientation orientation, int colors[]) {
        super(context);
        setFocusable(true);
        mPath = new Path();
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRect = new Rect(10, 10, 300, 50);
        mDrawable = new GradientDrawable(orientation, colors);
        mDrawable.setShape(shape);
        // Radius is cbrt(2) * 60, about 75.6. Like the other constructors, this only matters for a
        // radial gradient type.
        mDrawable.setGradientRadius((float) (Math.cbrt(2) * 60));
        mDrawable.setBounds(mRect);
    }

    /**
     * Constructor, used when the class is programmatically instantiated.
     *
     * @param context
     * @param shape
     * @param orientation
     * @param colors
     * @param alpha
     */
    public CustomGradientDrawableView(Context context,int shape,GradientDrawable.Orientation orientation,
                                      int colors[], int alpha) {
        super(context);
        setFocusable(true);
        mPath = new Path();
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRect = new Rect(10, 10, 300, 50);
        mDrawable = new GradientDrawable(orientation, colors);
        mDrawable.setShape(shape);
        mDrawable.setGradientRadius((float) (Math.cbrt(2) * 60));
        mDrawable.setBounds(mRect);
        // Alpha runs from 0 (transparent) to 255 (opaque).
        mDrawable.setAlpha(alpha);
    }
    
    
    /**
     * Establishes the corners radios of the displayed gradient.
     *
     * @param topLeft
     * @param topRight
     * @param bottomRight
     * @param bottomLeft
     */
    public void setCornerRadii(float topLeft, float topRight, float bottomRight, float bottomLeft) {
    	// GradientDrawable takes 8 values, an x/y radius pair per corner in the order top-left,
    	// top-right, bottom-right, bottom-left. Repeating each value keeps every corner circular.
    	mDrawable.setCornerRadii(new float[]{topLeft,topLeft,topRight,topRight,bottomRight,bottomRight,bottomLeft,bottomLeft});
    }
    
    
    /**
     * Establishes the bounds of the displayed gradient.
     *
     * @param left
     * @param top
     * @param right
     * @param bottom
     */
    public void setBounds(int left,int top,int right,int bottom){
    	// This changes only the drawable, not the view's size, and nothing invalidates the view,
    	// so the change shows on the next redraw.
    	mDrawable.setBounds(left, top, right, bottom);
    }
    
    /**
     * Returns the drawable in this View after transformations
     * @see {@link GradientDrawable}
     * @return Get the current drawable state
     */
    public Drawable getDrawable(){
    	return mDrawable.getCurrent();

    }

    /**
     * Draws the gradient in this View.
     * @param canvas
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // The drawable is painted at its own bounds, so any part outside the view's area is
        // clipped.
        mDrawable.draw(canvas);
    }
    
}
