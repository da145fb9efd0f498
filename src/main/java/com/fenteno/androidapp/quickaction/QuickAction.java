/*
 * Builds a popup from code: a vertical root that stacks an up arrow, a horizontal track of icon
 * buttons and a down arrow. addActionItem appends an item to mItems and a matching button to the
 * track, and each button's click closes the popup before calling the listener with the item's
 * index and id. showOnTop measures the content, clamps the popup horizontally to the screen, picks
 * the side of the anchor that fits, and shows only the arrow on the anchor's side, lined up with
 * the anchor's centre. Items and the arrow setting are read when showOnTop runs, so they must be
 * set before calling it.
 */
package com.fenteno.androidapp.quickaction;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * Small popup with a row of icon buttons (action items), shown next to an anchor view. A tap on
 * an item closes the popup and reports the item's position and action id to the listener. The
 * views are built in code.
 */
public class QuickAction extends PopupWindow {

    /**
     * Animation style that shows and hides the popup without animation. Any other value fades
     * it in and out.
     */
    public static final int ANIM_NONE = 0;

    /**
     * The same ARGB colour fills the track background and paints both arrows, so an arrow joins
     * the box as one shape.
     */
    private static final int BACKGROUND_COLOR = 0xEE333333;

    /**
     * pos is the zero-based order in which the item was added; actionId is whatever the ActionItem
     * holds, which is -1 if setActionId was never called.
     */
    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    private final Context mContext;
    private final float mDensity;
    private final LinearLayout mRoot;
    /**
     * Holds one ImageView per item, in the same order as mItems.
     */
    private final LinearLayout mTrack;
    private final ArrowView mArrowUp;
    private final ArrowView mArrowDown;
    private final List<ActionItem> mItems = new ArrayList<ActionItem>();
    private OnActionItemClickListener mListener;
    /**
     * Read on each showOnTop call, so a change only takes effect on the next show.
     */
    private boolean mArrowEnabled = true;

    public QuickAction(Context context) {
        super(context);
        mContext = context;
        mDensity = context.getResources().getDisplayMetrics().density;

        mTrack = new LinearLayout(context);
        mTrack.setOrientation(LinearLayout.HORIZONTAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(BACKGROUND_COLOR);
        bg.setCornerRadius(dp(6));
        mTrack.setBackground(bg);
        mTrack.setPadding(dp(4), dp(4), dp(4), dp(4));

        mArrowUp = new ArrowView(context, true);
        mArrowDown = new ArrowView(context, false);

        mRoot = new LinearLayout(context);
        mRoot.setOrientation(LinearLayout.VERTICAL);
        // Both arrows are 16 x 8 dp; showOnTop relies on the 16 dp width and its 8 dp half when it
        // centres the arrow.
        mRoot.addView(mArrowUp, new LinearLayout.LayoutParams(dp(16), dp(8)));
        mRoot.addView(mTrack, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mRoot.addView(mArrowDown, new LinearLayout.LayoutParams(dp(16), dp(8)));

        setContentView(mRoot);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A transparent background means only the rounded track and the arrow are drawn;
        // PopupWindow also needs a background for outside touches to close it.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setTouchable(true);
        setFocusable(true);
        setOutsideTouchable(true);
        // 1 is not ANIM_NONE, so a new popup fades by default.
        setAnimStyle(1);
    }

    public void addActionItem(final ActionItem item) {
        // pos is taken before the add and captured by the listener, so the first item reports 0,
        // the second 1, and so on.
        final int pos = mItems.size();
        mItems.add(item);

        ImageView button = new ImageView(mContext);
        button.setImageDrawable(item.getIcon());
        button.setPadding(dp(10), dp(8), dp(10), dp(8));
        button.setClickable(true);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup closes on any item tap, even when no listener is set.
                dismiss();
                if (mListener != null) {
                    mListener.onItemClick(QuickAction.this, pos, item.getActionId());
                }
            }
        });
        mTrack.addView(button, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        mListener = listener;
    }

    /**
     * Whether a small arrow points from the popup to the anchor.
     */
    public void setArrowEnabled(boolean enabled) {
        mArrowEnabled = enabled;
    }

    /**
     * ANIM_NONE for no animation, any other value for a fade.
     */
    public void setAnimStyle(int animStyle) {
        // An animation style of 0 tells PopupWindow to show and hide without animation.
        setAnimationStyle(animStyle == ANIM_NONE ? 0 : android.R.style.Animation_Toast);
    }

    /**
     * Shows the popup above the anchor, centred on it; below it when there is no room above.
     */
    public void showOnTop(View anchor) {
        // A null window token means the anchor is not attached to a window, and showAtLocation
        // needs one, so the call does nothing.
        if (anchor == null || anchor.getWindowToken() == null) {
            return;
        }
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);

        // Both arrows are hidden before measuring, so the measured height is the track alone; the
        // 8 dp for the one arrow that will show is added next.
        mArrowUp.setVisibility(View.GONE);
        mArrowDown.setVisibility(View.GONE);
        mRoot.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int popupWidth = mRoot.getMeasuredWidth();
        int popupHeight = mRoot.getMeasuredHeight() + (mArrowEnabled ? dp(8) : 0);
        int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;

        int anchorCentre = location[0] + anchor.getWidth() / 2;
        // Centres on the anchor and then clamps to the screen. Example: screen 1080, popup 400,
        // anchor centre 1000 gives 800, then min(800, 680) = 680, so the right edge meets the
        // screen edge. An anchor centre of 100 gives -100, which is clamped to 0.
        int x = Math.max(0, Math.min(anchorCentre - popupWidth / 2, screenWidth - popupWidth));
        // Above only when the anchor's top is at least the popup height from the screen top.
        // Example: anchor at y 150 and popup 200 gives y = 150 + anchor height, below the anchor.
        boolean above = location[1] >= popupHeight;
        int y = above ? location[1] - popupHeight : location[1] + anchor.getHeight();

        if (mArrowEnabled) {
            // Above the anchor, the down-pointing arrow at the bottom of mRoot points at it; below
            // the anchor, the up arrow at the top does.
            ArrowView arrow = above ? mArrowDown : mArrowUp;
            arrow.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) arrow.getLayoutParams();
            // Puts the arrow's centre under the anchor centre, measured from the popup's left
            // edge, and clamps it so the 16 dp arrow stays inside the popup. At density 2, anchor
            // centre 1000 and x 680 give 320 - 16 = 304, within 400 - 32 = 368.
            lp.leftMargin = Math.max(0, Math.min(anchorCentre - x - dp(8), popupWidth - dp(16)));
            arrow.setLayoutParams(lp);
        }
        // x and y are screen coordinates from getLocationOnScreen, and NO_GRAVITY places them from
        // the top-left.
        showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
    }

    private int dp(int value) {
        // Rounds to the nearest pixel: 6 dp at density 1.5 is 9 px.
        return Math.round(value * mDensity);
    }

    /**
     * Triangle in the popup's colour, pointing up or down.
     */
    private static class ArrowView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final boolean up;

        ArrowView(Context context, boolean up) {
            super(context);
            this.up = up;
            paint.setColor(BACKGROUND_COLOR);
            // Starts hidden; showOnTop makes at most one arrow visible.
            setVisibility(GONE);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            // The same Path is reused on every draw, so reset clears the last triangle first.
            path.reset();
            if (up) {
                // The up triangle has its base along the bottom edge and its tip at the top
                // centre; the down branch mirrors it.
                path.moveTo(0, h);
                path.lineTo(w / 2, 0);
                path.lineTo(w, h);
            } else {
                path.moveTo(0, 0);
                path.lineTo(w / 2, h);
                path.lineTo(w, 0);
            }
            path.close();
            canvas.drawPath(path, paint);
        }
    }
}
