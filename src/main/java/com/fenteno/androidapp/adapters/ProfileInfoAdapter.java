/*
 * Supplies the three profile pages to a ViewPager, along with custom tab views for
 * PagerSlidingTabStrip. The constructor creates the libraries, books and favorites fragments once.
 * It then builds one tab per page in the same order, each showing a label and a formatted count
 * from the Profile. getItem returns those stored fragments instead of new ones, and
 * getItemPosition marks every page as changed so the pager asks for them again on each data
 * change.
 */
package com.fenteno.androidapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.jalrator.apiclient.model.Profile;
import com.jalrator.apiclient.model.User;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.fragments.FavoritesFragment;
import com.fenteno.androidapp.fragments.LibrariesFragment;
import com.fenteno.androidapp.fragments.MyBooksFragment;
import com.fenteno.androidapp.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class ProfileInfoAdapter extends FragmentStatePagerAdapter implements PagerSlidingTabStrip.CustomTabProvider {

	private List<View> tabList = new ArrayList<View>();
	private List<Fragment> listFragment = null;

	private Context context;
	private ApiClient24Symbols api;

	private Profile profile;

	private User user;
	private View parentContentView;

	public ProfileInfoAdapter(FragmentManager fm,  Context context, ApiClient24Symbols api, Profile p, User u, View parentContentView) {
		super(fm);

		this.context = context;
		this.api = api;
		profile = p;
		user = u;
		this.parentContentView = parentContentView;

		// Index 0 holds libraries, 1 books and 2 favorites; this order must match the tab order
		// built in createCustomTabs.
		listFragment = new ArrayList<Fragment>(3);
		listFragment.add(0, new LibrariesFragment(api, profile, user));
		listFragment.add(1, new MyBooksFragment(api, false, user));
		listFragment.add(2, new FavoritesFragment(api, false, false, user));

		createCustomTabs();
	}

	@Override
	public View getPageCustomTab(int position) {
		return tabList.get(position);
	}

	@Override
	public Fragment getItem(int position) {
		// Returns the held instance for positions 0 to 2 and null for any other; because getCount
		// returns 3, the pager asks only for 0 to 2.
		Fragment result = null;
		switch (position) {
		case 0:
		case 1:
		case 2:
			result = listFragment.get(position);
			break;

		default:
			break;
		}

		return result;
	}

	/**
	 * Appends to tabList, so each call adds three more views. getPageCustomTab reads only indices
	 * 0 to 2, so the set built by the constructor stays in use.
	 */
	public void createCustomTabs() {
		TextView text1 = null;
		TextView text2 = null;
		ImageView image = null;

		LayoutInflater inflater = LayoutInflater.from(context);
		View tabLibraries = inflater
				.inflate(R.layout.basic_linearhorizontal_text_text, null);
		
		Utils.overrideFonts(context, tabLibraries.findViewById(R.id.parent));
		
		text1 = (TextView) tabLibraries.findViewById(R.id.text1);
		text1.setText(context.getString(R.string.bookshelves).toUpperCase());
		text2 = (TextView) tabLibraries.findViewById(R.id.text2);
		text2.setText(String.valueOf(Utils.getStringFormatValue(profile.getLibraries_count())));
		text2.setTypeface(Utils.FONT_BOLD);
		
		// Outside tablets both labels shrink to size 9, which setTextSize treats as scaled pixels
		// by default.
		if(!Utils.isTableta(context)){
			text1.setTextSize(9);
			text2.setTextSize(9);
		}
		
		tabList.add(tabLibraries);

		View tabBooks = inflater
				.inflate(R.layout.basic_linearhorizontal_text_text, null);
		
		Utils.overrideFonts(context, tabBooks.findViewById(R.id.parent));
		
		text1 = (TextView) tabBooks.findViewById(R.id.text1);
		text1.setText(context.getString(R.string.titles).toUpperCase());
		text2 = (TextView) tabBooks.findViewById(R.id.text2);
		text2.setText(String.valueOf(Utils.getStringFormatValue(profile.getBooks_count())));
		text2.setTypeface(Utils.FONT_BOLD);
		
		if(!Utils.isTableta(context)){
			text1.setTextSize(9);
			text2.setTextSize(9);
		}
		
		tabList.add(tabBooks);

		// The favorites tab shows an icon instead of label text, so only its count view is
		// resized.
		View tabFavorites = inflater.inflate(
				R.layout.basic_linearhorizontal_icon_text, null);
		
		Utils.overrideFonts(context, tabFavorites.findViewById(R.id.parent));
		
		image = (ImageView) tabFavorites.findViewById(R.id.image);
		image.setImageResource(R.drawable.icon_like_on);
		text2 = (TextView) tabFavorites.findViewById(R.id.text);
		text2.setText(String.valueOf(Utils.getStringFormatValue(profile.getFavorites_count())));
		text2.setTypeface(Utils.FONT_BOLD);
		
		if(!Utils.isTableta(context)){
			text2.setTextSize(9);
		}
		
		tabList.add(tabFavorites);
	}

	@Override
	public int getCount() {
		return 3;
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE tells the pager that every page has changed, so notifyDataSetChanged makes
		// it remove all pages and ask for them again, and it receives the same fragment instances.
		return POSITION_NONE;
	}

}
