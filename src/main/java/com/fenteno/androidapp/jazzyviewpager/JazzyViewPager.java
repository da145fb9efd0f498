package com.fenteno.androidapp.jazzyviewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.HashMap;
import java.util.Map;

/**
 * ViewPager with a choice of page transition effects. Adapters register the object of each
 * position with setObjectForPosition so that the page view of a position can be found again with
 * findViewFromObject.
 */
public class JazzyViewPager extends ViewPager {

    public enum TransitionEffect {
        /**
         * Plain sliding pages.
         */
        Standard,
        /**
         * Pages turn around their vertical axis as they slide, like the faces of a tablet rotating
         * away.
         */
        Tablet
    }

    /**
     * Largest rotation, in degrees, of a page in the Tablet effect (reached one page away).
     */
    private static final float TABLET_MAX_ROTATION = 30f;

    private TransitionEffect mEffect = TransitionEffect.Standard;
    private final Map<Integer, Object> mObjs = new HashMap<Integer, Object>();

    public JazzyViewPager(Context context) {
        super(context);
    }

    public JazzyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTransitionEffect(TransitionEffect effect) {
        mEffect = effect == null ? TransitionEffect.Standard : effect;
        if (mEffect == TransitionEffect.Tablet) {
            setPageTransformer(false, new TabletTransformer());
        } else {
            setPageTransformer(false, null);
            // Undo what a previous effect left on the pages.
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.setRotationY(0f);
            }
        }
    }

    public TransitionEffect getTransitionEffect() {
        return mEffect;
    }

    /**
     * Remembers the object the adapter returned from instantiateItem for a position.
     */
    public void setObjectForPosition(Object obj, int position) {
        mObjs.put(position, obj);
    }

    /**
     * The child view holding the page of a position, or null when that page is not attached.
     */
    public View findViewFromObject(int position) {
        Object o = mObjs.get(position);
        PagerAdapter adapter = getAdapter();
        if (o == null || adapter == null) {
            return null;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (adapter.isViewFromObject(child, o)) {
                return child;
            }
        }
        return null;
    }

    /**
     * Turns each page around its vertical axis in proportion to its distance from the centre:
     * pivot on the side nearest the centre page.
     */
    private static class TabletTransformer implements ViewPager.PageTransformer {
        @Override
        public void transformPage(View page, float position) {
            if (position < -1 || position > 1) {
                page.setRotationY(0f);
                return;
            }
            page.setPivotX(position < 0 ? page.getWidth() : 0f);
            page.setPivotY(page.getHeight() * 0.5f);
            page.setRotationY(TABLET_MAX_ROTATION * position);
        }
    }
}
