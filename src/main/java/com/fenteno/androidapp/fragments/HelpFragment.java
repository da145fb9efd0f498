/*
 * Shows a swipeable help screen. onCreateView inflates the layout, fills a ReaderPagerJazzyAdapter
 * on a JazzyViewPager with tip pages, then draws a row of page-indicator dots. The dots live in
 * bolitas, and destacadoSeleccionado holds the index of the highlighted dot. The page-change
 * listener recolors the old and new dot and updates that index. The ApiClient24Symbols instance is
 * either passed in or created when the view is first built, and it is told about onStop and
 * onDestroy.
 */
package com.fenteno.androidapp.fragments;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.adapters.ReaderPagerJazzyAdapter;
import com.fenteno.androidapp.jazzyviewpager.JazzyViewPager;
import com.fenteno.androidapp.utils.TabletBackgrounds;
import com.fenteno.androidapp.utils.Utils;

public class HelpFragment extends Fragment{

	@SuppressWarnings("unused")
	private static final String TAG = HelpFragment.class.getSimpleName();
	private ApiClient24Symbols api;
	private View view;
	private ReaderPagerJazzyAdapter rpa;
	private JazzyViewPager vp;
	private String name;
	private LinearLayout bolitas;
	/**
	 * Number of indicator dots drawn, matching the two pages added to the adapter in createViews.
	 */
	private final int TIPS = 2;
	/**
	 * Index of the dot currently drawn as highlighted; it starts at the first page and
	 * onPageSelected keeps it in step with the pager.
	 */
	private int destacadoSeleccionado = 0;

	public HelpFragment(ApiClient24Symbols api) {
		super();
		this.api = api;
	}

	public HelpFragment(String name, ApiClient24Symbols api) {
		super();
		this.name = name;
		this.api = api;
	}

	public HelpFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The no-argument constructor leaves api null, so a client bound to the hosting activity
		// is created here before onStop or onDestroy can call into it.
		if(api == null){
			api = new ApiClient24Symbols(getActivity());
		}
		view = inflater.inflate(R.layout.fragment_help, null);

		vp = (JazzyViewPager)view.findViewById(R.id.viewPager);
		rpa = new ReaderPagerJazzyAdapter(vp);
		vp.setAdapter(rpa);
		// createViews must run after the adapter is set because it adds pages to rpa, and
		// loadPager then draws one dot per tip.
		createViews();
		loadPager();
	
		return view;
	}
	
	@SuppressWarnings("static-access")
	private void createViews() {
		final LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
		View tip1 = inflater.inflate(R.layout.layout_help1, null);
		Utils.overrideFonts(getActivity(), tip1.findViewById(R.id.parent));
		((TextView) tip1.findViewById(R.id.textTitleTip)).setTypeface(Utils.FONT_BOLD);
		final View tip2 = inflater.inflate(R.layout.layout_help2, null);
		Utils.overrideFonts(getActivity(), tip2.findViewById(R.id.parent));
		((TextView) tip2.findViewById(R.id.textTitleTip)).setTypeface(Utils.FONT_BOLD);

		final View tip3 = inflater.inflate(R.layout.layout_help3, null);
		Utils.overrideFonts(getActivity(), tip3.findViewById(R.id.parent));
		((TextView) tip3.findViewById(R.id.textTitleTip)).setTypeface(Utils.FONT_BOLD);
		tip3.findViewById(R.id.buyPremiumLater).setVisibility(View.GONE);

		// Pages appear in the order they are added, and notifyDataSetChanged makes the pager pick
		// up the new views.
		rpa.addView(tip1);
		rpa.addView(tip2);
		rpa.notifyDataSetChanged();	
	}

	@SuppressWarnings("deprecation")
	private void loadPager() {
		final boolean isTablet = Utils.isTableta(getActivity());
		// Keeping up to three pages alive on each side means the tip views are not rebuilt while
		// swiping between them.
		vp.setOffscreenPageLimit(3);
		vp.setPageMargin(30);
		vp.setTransitionEffect(JazzyViewPager.TransitionEffect.Tablet);

		// The dots must exist before the listener below can fire, because onPageSelected indexes
		// into bolitas.
		dibujaBolitas(TIPS);	

		vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected (int pos) {
				// The previous dot is reset to gray before the new one is highlighted. For a swipe
				// from page 0 to page 1, child 0 goes gray, child 1 gets the highlight color, and
				// destacadoSeleccionado becomes 1.
				bolitas.getChildAt(destacadoSeleccionado).setBackgroundDrawable(TabletBackgrounds.fondoCustom(getActivity(), R.color.gray_commnets, R.color.gray_commnets, GradientDrawable.Orientation.BOTTOM_TOP));
				bolitas.getChildAt(pos).setBackgroundDrawable(TabletBackgrounds.fondoCustom(getActivity(), R.color.bg_private_lib, R.color.bg_private_lib, GradientDrawable.Orientation.RIGHT_LEFT));
				destacadoSeleccionado = pos;
			}

			@Override
			public void onPageScrolled(int pos, float posOffset, int posOffsetPx) {
			}

			@Override
			public void onPageScrollStateChanged(int pos) {	
			}
		});
	}
	
	/**
	 * Rebuilds the indicator row from scratch. removeAllViews drops the old dots so repeated calls
	 * don't stack them, then num gray squares sized from R.dimen.size_tips_icon are added. Finally
	 * the dot at destacadoSeleccionado is recolored, so num must be greater than that index or
	 * getChildAt returns null.
	 */
	public void dibujaBolitas(int num){	
		bolitas = (LinearLayout) view.findViewById(R.id.linearLayoutItems2);
		bolitas.removeAllViews();

		for(int i=0;i<num;i++){
			final LinearLayout item = new LinearLayout(getActivity());
			final LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams((int) getActivity().getResources().getDimension(R.dimen.size_tips_icon)
					, (int) getActivity().getResources().getDimension(R.dimen.size_tips_icon));
			layoutParams2.setMargins(5, 0, 5, 0);
			item.setLayoutParams(layoutParams2);
			item.setBackgroundDrawable(TabletBackgrounds.fondoCustom(getActivity(), R.color.gray_commnets, R.color.gray_commnets, GradientDrawable.Orientation.BOTTOM_TOP));
			bolitas.addView(item);

		}
		bolitas.getChildAt(destacadoSeleccionado).setBackgroundDrawable(TabletBackgrounds.fondoCustom(getActivity(), R.color.bg_private_lib, R.color.bg_private_lib, GradientDrawable.Orientation.RIGHT_LEFT));

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(7, 7);
		params.setMargins(10,0, 0, 10);
		bolitas.setVisibility(View.VISIBLE);
	}


	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		// The client's stop hook runs before the fragment's own onStop, whereas onDestroy below
		// calls it after super.
		api.onStop();
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		api.onDestroy();
	}
}
