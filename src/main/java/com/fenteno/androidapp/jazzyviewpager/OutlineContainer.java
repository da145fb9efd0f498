package com.fenteno.androidapp.jazzyviewpager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Frame that wraps one page of a JazzyViewPager and draws a thin outline around it. The page is
 * its only child, at index 0, which is how adapters match it in isViewFromObject.
 */
public class OutlineContainer extends FrameLayout {

    private final Paint mOutlinePaint = new Paint();

    public OutlineContainer(Context context) {
        this(context, null);
    }

    public OutlineContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mOutlinePaint.setColor(Color.WHITE);
        mOutlinePaint.setStyle(Paint.Style.STROKE);
        mOutlinePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        setWillNotDraw(false);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        float inset = mOutlinePaint.getStrokeWidth() / 2;
        canvas.drawRect(inset, inset, getWidth() - inset, getHeight() - inset, mOutlinePaint);
    }
}
