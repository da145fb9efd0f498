package com.fenteno.androidapp.swipetodismiss;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * ListView whose rows can be swiped sideways to dismiss them, with an undo popup.
 *
 * A row swiped more than half its width (or flung) slides out and collapses, then the
 * OnDismissCallback removes the item and returns an Undoable. The undo popup stays for the undo
 * hide delay: a tap on it calls Undoable.undo(); when it goes away otherwise, or with discardUndo(),
 * Undoable.discard() commits the removal. With UndoStyle.SINGLE_POPUP only the last dismissal can
 * be undone: a new dismissal first commits the pending one.
 */
public class EnhancedListView extends ListView {

    public enum SwipeDirection {
        /** Rows can be swiped both ways. */
        BOTH,
        /** Only towards the start (left). */
        START,
        /** Only towards the end (right). */
        END
    }

    public enum UndoStyle {
        /** One popup that can undo the last dismissal only. */
        SINGLE_POPUP
    }

    public interface OnDismissCallback {
        /**
         * The row at position was swiped away: remove the item, and return how to undo or
         * commit it, or null when it cannot be undone.
         */
        Undoable onDismiss(EnhancedListView listView, int position);
    }

    public interface Undoable {
        /** Puts the dismissed item back. */
        void undo();

        /** Makes the dismissal final; called once undo is no longer possible. */
        void discard();
    }

    private static final long ANIMATION_TIME = 250;

    private OnDismissCallback mDismissCallback;
    private UndoStyle mUndoStyle = UndoStyle.SINGLE_POPUP;
    private SwipeDirection mSwipeDirection = SwipeDirection.BOTH;
    private boolean mSwipeEnabled;
    private boolean mRequireTouchBeforeDismiss = true;
    private int mUndoHideDelay = 5000;

    private final int mSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;

    // Swipe state
    private float mDownX;
    private float mDownY;
    private int mDownPosition = INVALID_POSITION;
    private View mSwipeView;
    private boolean mSwiping;
    private boolean mAnimating;
    private VelocityTracker mVelocityTracker;

    // Undo state
    private Undoable mPendingUndo;
    private PopupWindow mUndoPopup;
    private boolean mWaitingForTouch;
    private final Runnable mHideUndoRunnable = new Runnable() {
        @Override
        public void run() {
            discardUndo();
        }
    };

    public EnhancedListView(Context context) {
        this(context, null);
    }

    public EnhancedListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public EnhancedListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ViewConfiguration vc = ViewConfiguration.get(context);
        mSlop = vc.getScaledTouchSlop();
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
    }

    public void setDismissCallback(OnDismissCallback dismissCallback) {
        mDismissCallback = dismissCallback;
    }

    public void enableSwipeToDismiss() {
        mSwipeEnabled = true;
    }

    public void setUndoStyle(UndoStyle undoStyle) {
        mUndoStyle = undoStyle;
    }

    public void setSwipeDirection(SwipeDirection direction) {
        mSwipeDirection = direction;
    }

    /**
     * When true, the undo popup's hide delay only starts once the user touches the list again;
     * when false, it starts as soon as the popup shows.
     */
    public void setRequireTouchBeforeDismiss(boolean require) {
        mRequireTouchBeforeDismiss = require;
    }

    /**
     * How long, in ms, the undo popup stays before the dismissal is committed.
     */
    public void setUndoHideDelay(int hideDelay) {
        mUndoHideDelay = hideDelay;
    }

    /**
     * Commits the pending dismissal, if any, and hides the undo popup.
     */
    public void discardUndo() {
        removeCallbacks(mHideUndoRunnable);
        mWaitingForTouch = false;
        if (mUndoPopup != null && mUndoPopup.isShowing()) {
            mUndoPopup.dismiss();
        }
        Undoable pending = mPendingUndo;
        mPendingUndo = null;
        if (pending != null) {
            pending.discard();
        }
    }

    private void undo() {
        removeCallbacks(mHideUndoRunnable);
        mWaitingForTouch = false;
        if (mUndoPopup != null && mUndoPopup.isShowing()) {
            mUndoPopup.dismiss();
        }
        Undoable pending = mPendingUndo;
        mPendingUndo = null;
        if (pending != null) {
            pending.undo();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mSwipeEnabled && handleSwipe(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mSwipeEnabled && handleSwipe(ev)) {
            return true;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Tracks a sideways swipe on a row. True while the swipe owns the gesture.
     */
    private boolean handleSwipe(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (mWaitingForTouch) {
                    mWaitingForTouch = false;
                    postDelayed(mHideUndoRunnable, mUndoHideDelay);
                }
                if (mAnimating || mDismissCallback == null) {
                    return false;
                }
                int position = pointToPosition((int) ev.getX(), (int) ev.getY());
                if (position == INVALID_POSITION) {
                    resetSwipe();
                    return false;
                }
                mDownX = ev.getRawX();
                mDownY = ev.getRawY();
                mDownPosition = position;
                mSwipeView = getChildAt(position - getFirstVisiblePosition());
                mSwiping = false;
                if (mVelocityTracker != null) {
                    mVelocityTracker.recycle();
                }
                mVelocityTracker = VelocityTracker.obtain();
                mVelocityTracker.addMovement(ev);
                return false;
            }
            case MotionEvent.ACTION_MOVE: {
                if (mSwipeView == null || mVelocityTracker == null) {
                    return false;
                }
                mVelocityTracker.addMovement(ev);
                float deltaX = ev.getRawX() - mDownX;
                float deltaY = ev.getRawY() - mDownY;
                if (!mSwiping && Math.abs(deltaX) > mSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2
                        && directionAllowed(deltaX)) {
                    mSwiping = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    // Cancel the list's own handling (scroll, press state) of this gesture.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (mSwiping) {
                    float shown = directionAllowed(deltaX) ? deltaX : 0;
                    mSwipeView.setTranslationX(shown);
                    mSwipeView.setAlpha(Math.max(0f, 1f - Math.abs(shown) / Math.max(1, mSwipeView.getWidth())));
                    return true;
                }
                return false;
            }
            case MotionEvent.ACTION_UP: {
                if (!mSwiping || mSwipeView == null || mVelocityTracker == null) {
                    resetSwipe();
                    return false;
                }
                mVelocityTracker.addMovement(ev);
                mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                float deltaX = ev.getRawX() - mDownX;
                float velocityX = mVelocityTracker.getXVelocity();
                int width = mSwipeView.getWidth();
                boolean dismiss = false;
                boolean toRight = deltaX > 0;
                if (Math.abs(deltaX) > width / 2f && directionAllowed(deltaX)) {
                    dismiss = true;
                } else if (Math.abs(velocityX) >= mMinFlingVelocity && (velocityX > 0) == (deltaX > 0)
                        && directionAllowed(velocityX)) {
                    dismiss = true;
                    toRight = velocityX > 0;
                }
                if (dismiss) {
                    animateDismiss(mSwipeView, mDownPosition, toRight);
                } else {
                    mSwipeView.animate().translationX(0).alpha(1f).setDuration(ANIMATION_TIME).setListener(null);
                }
                resetSwipe();
                return true;
            }
            case MotionEvent.ACTION_CANCEL: {
                if (mSwipeView != null && mSwiping) {
                    mSwipeView.animate().translationX(0).alpha(1f).setDuration(ANIMATION_TIME).setListener(null);
                }
                boolean wasSwiping = mSwiping;
                resetSwipe();
                return wasSwiping;
            }
            default:
                return mSwiping;
        }
    }

    private boolean directionAllowed(float deltaX) {
        switch (mSwipeDirection) {
            case START:
                return deltaX < 0;
            case END:
                return deltaX > 0;
            default:
                return true;
        }
    }

    private void resetSwipe() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
        mSwipeView = null;
        mDownPosition = INVALID_POSITION;
        mSwiping = false;
    }

    /**
     * Slides the row out, collapses its height, then hands the position to the callback.
     */
    private void animateDismiss(final View view, final int position, boolean toRight) {
        mAnimating = true;
        view.animate()
                .translationX(toRight ? view.getWidth() : -view.getWidth())
                .alpha(0f)
                .setDuration(ANIMATION_TIME)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.animate().setListener(null);
                        collapse(view, position);
                    }
                });
    }

    private void collapse(final View view, final int position) {
        final ViewGroup.LayoutParams lp = view.getLayoutParams();
        final int originalLpHeight = lp.height;
        ValueAnimator animator = ValueAnimator.ofInt(view.getHeight(), 1).setDuration(ANIMATION_TIME);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                lp.height = (Integer) animation.getAnimatedValue();
                view.setLayoutParams(lp);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The row view is recycled for other items: give it back its look.
                view.setTranslationX(0);
                view.setAlpha(1f);
                lp.height = originalLpHeight;
                view.setLayoutParams(lp);
                mAnimating = false;
                performDismiss(position);
            }
        });
        animator.start();
    }

    private void performDismiss(int position) {
        if (mDismissCallback == null) {
            return;
        }
        // SINGLE_POPUP: only the latest dismissal stays undoable.
        if (mUndoStyle == UndoStyle.SINGLE_POPUP) {
            discardUndo();
        }
        Undoable undoable = mDismissCallback.onDismiss(this, position);
        if (undoable != null) {
            mPendingUndo = undoable;
            showUndoPopup();
        }
    }

    private void showUndoPopup() {
        if (getWindowToken() == null) {
            // Not on screen: nothing to show the popup on, so the dismissal is final.
            discardUndo();
            return;
        }
        if (mUndoPopup == null) {
            mUndoPopup = createUndoPopup();
        }
        if (!mUndoPopup.isShowing()) {
            float density = getResources().getDisplayMetrics().density;
            mUndoPopup.showAtLocation(this, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, (int) (16 * density));
        }
        removeCallbacks(mHideUndoRunnable);
        if (mRequireTouchBeforeDismiss) {
            mWaitingForTouch = true;
        } else {
            postDelayed(mHideUndoRunnable, mUndoHideDelay);
        }
    }

    private PopupWindow createUndoPopup() {
        float density = getResources().getDisplayMetrics().density;
        TextView button = new TextView(getContext());
        // No app string exists for this label.
        button.setText("UNDO");
        button.setTextColor(Color.WHITE);
        button.setGravity(Gravity.CENTER);
        int padH = (int) (24 * density);
        int padV = (int) (10 * density);
        button.setPadding(padH, padV, padH, padV);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xE0333333);
        bg.setCornerRadius(4 * density);
        button.setBackground(bg);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                undo();
            }
        });
        PopupWindow popup = new PopupWindow(button, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setFocusable(false);
        popup.setTouchable(true);
        popup.setAnimationStyle(android.R.style.Animation_Toast);
        return popup;
    }

    @Override
    protected void onDetachedFromWindow() {
        // The popup cannot outlive the list's window; what is pending becomes final.
        discardUndo();
        super.onDetachedFromWindow();
    }
}
