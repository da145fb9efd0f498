package com.fenteno.androidapp.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.fenteno.androidapp.jazzyviewpager.JazzyViewPager;
import com.fenteno.androidapp.jazzyviewpager.OutlineContainer;

import java.util.ArrayList;

/**
 * Fixed pages (intro, welcome, help) shown in a JazzyViewPager. Pages are added in order with
 * addView, then the caller calls notifyDataSetChanged. Each page is registered with the pager so
 * its transition effect can find it.
 */
public class ReaderPagerJazzyAdapter extends PagerAdapter {

    private JazzyViewPager vp;
    private ArrayList<View> views = new ArrayList<View>();

    public ReaderPagerJazzyAdapter(JazzyViewPager jazzy) {
        this.vp = jazzy;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View v = views.get(position);
        if (v.getParent() instanceof ViewGroup) {
            ((ViewGroup) v.getParent()).removeView(v);
        }
        container.addView(v, ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.MATCH_PARENT);
        vp.setObjectForPosition(v, position);
        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        // JazzyViewPager may wrap a page in an OutlineContainer; the page is then its first child.
        if (view instanceof OutlineContainer) {
            return ((OutlineContainer) view).getChildAt(0) == obj;
        } else {
            return view == obj;
        }
    }

    public int addView(View v) {
        views.add(v);
        return views.size() - 1;
    }
}
