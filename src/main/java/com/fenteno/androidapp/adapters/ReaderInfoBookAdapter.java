/*
 * Backs a three-page pager for one edition: edition info, highlights and bookmarks, each shown
 * under an icon-only tab. The tab views are inflated once in the constructor, in page order, and
 * returned by position to the tab strip. Pages are new fragments built from the shared api,
 * edition and offline flag. ICONS, tabList, getItem's cases and getCount all assume exactly three
 * pages.
 */
package com.fenteno.androidapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.jalrator.apiclient.model.Edition;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.fragments.BookmarksInfoFragment;
import com.fenteno.androidapp.fragments.EditionInfoFragment;
import com.fenteno.androidapp.fragments.HighlightInfoFragment;

import java.util.ArrayList;
import java.util.List;

public class ReaderInfoBookAdapter extends FragmentStatePagerAdapter implements PagerSlidingTabStrip.CustomTabProvider {

    /**
     * One icon per tab, indexed by page position.
     */
    private final int[] ICONS = {R.drawable.reader_lat_tab_index_on, R.drawable.reader_lat_tab_notes_on,R.drawable.reader_lat_tab_bookmark_on};
    /**
     * Filled by createCustomTabs in the constructor, so it is complete before the tab strip asks
     * for any tab.
     */
    private List<View> tabList = new ArrayList<>();

	private Context context;
	private ApiClient24Symbols api;
    private Edition edition;
    private boolean isOffline;

	public ReaderInfoBookAdapter(FragmentManager fm, Context context, ApiClient24Symbols api, Edition edition, boolean isOffline){
		super(fm);
		this.context = context;
		this.api = api;
        this.edition = edition;
		this.isOffline = isOffline;
        createCustomTabs();
	}


    @Override
    public View getPageCustomTab(int position) {
        return tabList.get(position);
    }

    /**
     * Creates a new fragment on every call, so a page recreated by the pager never reuses an older
     * instance. The pager may ask for the pages in any order (the shown page first).
     */
    @Override
	public Fragment getItem(int position){
		// Positions beyond 2 give null; getCount keeps the pager within 0 to 2.
		switch (position){
			case 0:
				return new EditionInfoFragment(api, edition, isOffline);
			case 1:
				return new HighlightInfoFragment(api, edition, isOffline);
			case 2:
				return new BookmarksInfoFragment(api, edition, isOffline);
			default:
				return null;
		}
	}

    /**
     * Inflates the same tab layout three times, sets the icon for that position and applies the
     * padding_dialog size to all four sides.
     */
    private void createCustomTabs() {

        LayoutInflater inflater = LayoutInflater.from(context);

        // First Button
        View view = inflater.inflate(R.layout.basic_image_tabs, null);
        ImageView icon = (ImageView) view.findViewById(R.id.image);
        icon.setImageResource(ICONS[0]);
        icon.setPadding(context.getResources().getDimensionPixelSize(R.dimen.padding_dialog),context.getResources().getDimensionPixelSize(R.dimen.padding_dialog),context.getResources().getDimensionPixelSize(R.dimen.padding_dialog),context.getResources().getDimensionPixelSize(R.dimen.padding_dialog));
        tabList.add(view);

        // Second Button
        view = inflater.inflate(R.layout.basic_image_tabs, null);
        icon = (ImageView) view.findViewById(R.id.image);
        icon.setImageResource(ICONS[1]);
        icon.setPadding(context.getResources().getDimensionPixelSize(R.dimen.padding_dialog),context.getResources().getDimensionPixelSize(R.dimen.padding_dialog),context.getResources().getDimensionPixelSize(R.dimen.padding_dialog),context.getResources().getDimensionPixelSize(R.dimen.padding_dialog));
        tabList.add(view);

        // Third Button
        view = inflater.inflate(R.layout.basic_image_tabs, null);
        icon = (ImageView) view.findViewById(R.id.image);
        icon.setImageResource(ICONS[2]);
        icon.setPadding(context.getResources().getDimensionPixelSize(R.dimen.padding_dialog),context.getResources().getDimensionPixelSize(R.dimen.padding_dialog),context.getResources().getDimensionPixelSize(R.dimen.padding_dialog),context.getResources().getDimensionPixelSize(R.dimen.padding_dialog));
        tabList.add(view);


    }


	@Override
	public int getCount(){
		// Fixed at three to match the three pages and three tab views.
		return 3;
	}

    /**
     * Marks every existing page as stale, so after notifyDataSetChanged the pager drops them and
     * builds fresh fragments through getItem.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;

    }
}
