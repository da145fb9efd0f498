/*
 * Holds the two search result pages, editions and then contributors, created once in the
 * constructor from the search text and api, each with a text tab. refreshContent and loadContent
 * forward a new response or name to every stored page, choosing the call by fragment type. The
 * pager shows these same instances, so the update reaches the visible pages. POSITION_NONE makes
 * the pager rebuild its pages on notifyDataSetChanged, and getItem hands back the stored
 * fragments.
 */
package com.fenteno.androidapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.connection.colbenson.model.ColbensonResponse;
import com.fenteno.androidapp.fragments.SearchContributorFragment;
import com.fenteno.androidapp.fragments.SearchEditionFragment;
import com.fenteno.androidapp.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class SearchInfoAdapter extends FragmentStatePagerAdapter implements PagerSlidingTabStrip.CustomTabProvider {

    private List<View> tabList = new ArrayList<>();
	/**
	 * Page order: editions at 0 and contributors at 1, matching the order of tabList.
	 * setListFragment can swap this list, but the tab views stay the two built in the constructor.
	 */
	private List<Fragment> listFragment = null;
	private String search;
	private Context context;
	private ApiClient24Symbols api;

	public SearchInfoAdapter(FragmentManager fm, Context context, ApiClient24Symbols api, String search){
		super(fm);
		this.search = search;
		this.context = context;
		this.api = api;
		listFragment = new ArrayList<>(2);
			listFragment.add(SearchEditionFragment.newInstance(search, api, true));
			listFragment.add(SearchContributorFragment.newInstance(search, api, false));
        createCustomTabs();
	}

	/**
	 * Any stored fragment of another type is passed over.
	 */
	public void refreshContent(ColbensonResponse response) {
		for (Fragment fragment : this.listFragment){
            if (fragment instanceof SearchEditionFragment){
                ((SearchEditionFragment)fragment).refreshData(response);
            }else if (fragment instanceof SearchContributorFragment) {
                ((SearchContributorFragment)fragment).refreshData(response);
            }
        }
	}

	/**
	 * Passes 1 and the name to each page's loadData.
	 */
	public void loadContent(String name) {
		for (Fragment fragment : this.listFragment){
			if (fragment instanceof SearchEditionFragment){
				((SearchEditionFragment)fragment).loadData(1, name);
			}else if (fragment instanceof SearchContributorFragment) {
				((SearchContributorFragment)fragment).loadData(1, name);
			}
		}
	}

    @Override
    public int getCount() {
        return listFragment.size();
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the stored instance rather than a new one, so state set through refreshContent
        // or loadContent is what the pager shows.
        return listFragment.get(position);
    }

    @Override
    public int getItemPosition(Object object) {
        // Treats every page as stale, so notifyDataSetChanged makes the pager ask getItem again.
        return POSITION_NONE;
    }

    @Override
    public View getPageCustomTab(int position) {
        return tabList.get(position);
    }

    /**
     * Both tabs use the same two-text layout: the first text holds the upper-cased title and the
     * second starts empty.
     */
    private void createCustomTabs() {

        LayoutInflater inflater = LayoutInflater.from(context);

        // First Button
        View view = inflater.inflate(R.layout.basic_linearhorizontal_text_text, null);
        Utils.overrideFonts(context, view.findViewById(R.id.parent));
        ((TextView) view.findViewById(R.id.text1)).setText(context.getString(R.string.books).toUpperCase());
        ((TextView) view.findViewById(R.id.text2)).setText("");
        tabList.add(view);

        // Second Button
        view = inflater.inflate(R.layout.basic_linearhorizontal_text_text, null);
        ((TextView) view.findViewById(R.id.text1)).setText(context.getString(R.string.author).toUpperCase());
        ((TextView) view.findViewById(R.id.text2)).setText("");
        tabList.add(view);
    }


	/**
	 * @return the listFragment
	 */
	public List<Fragment> getListFragment() {
		return listFragment;
	}

	/**
	 * @param listFragment the listFragment to set
	 */
	public void setListFragment(List<Fragment> listFragment) {
		this.listFragment = listFragment;
	}
}
