package com.fenteno.androidapp.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

/**
 * Pager of the reader's web views (left, centre, right). The pages live in a list the caller edits
 * directly (add, remove, swap through getViews); each edit is followed by notifyDataSetChanged,
 * which moves, adds or drops the attached pages by their new index.
 */
public class ReaderPagerAdapter extends PagerAdapter {

    private ArrayList<View> views = new ArrayList<View>();

    public ReaderPagerAdapter() {
    }

    /**
     * A page no longer in the list is removed from the pager; the others take their current index.
     */
    @Override
    public int getItemPosition(Object object) {
        int index = views.indexOf(object);
        if (index == -1) {
            return POSITION_NONE;
        }
        return index;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View v = views.get(position);
        // A reused web view may still sit in the pager; it is detached before being added again.
        if (v.getParent() != container) {
            if (v.getParent() instanceof ViewGroup) {
                ((ViewGroup) v.getParent()).removeView(v);
            }
            container.addView(v);
        }
        return v;
    }

    /**
     * Detaches the page the pager drops. The object is used, not the position, because the list
     * may already have changed.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public int addView(View v) {
        return addView(v, views.size());
    }

    public int addView(View v, int position) {
        views.add(position, v);
        return position;
    }

    /**
     * A view no longer in the list (a reload removes the reader's pages again) changes nothing: -1.
     */
    public int removeView(ViewPager pager, View v) {
        int position = views.indexOf(v);
        return position == -1 ? -1 : removeView(pager, position);
    }

    public int removeView(ViewPager pager, int position) {
        views.remove(position);
        return position;
    }

    /**
     * @return the page at this index, or null when there is none
     */
    public View getView(int position) {
        if (position < 0 || position >= views.size()) {
            return null;
        }
        return views.get(position);
    }

    /**
     * The live list, so callers can reorder the pages in place.
     */
    public ArrayList<View> getViews() {
        return views;
    }
}
