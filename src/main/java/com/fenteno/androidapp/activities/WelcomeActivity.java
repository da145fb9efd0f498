/*
 * Shows a two-page onboarding pager whose texts and images come from a cached onboarding response
 * or, when none is cached, from a server request. The pager views are built only once the cache
 * lookup or request has finished, and any outcome (success, server error or failed request) builds
 * them. Server content fills the pages only on a cache hit or success; otherwise the layouts keep
 * their own content. A row of dots marks the current page and hides on the last one. The exit
 * button, the start button on the last page and back all open MainActivity and finish this one.
 */
package com.fenteno.androidapp.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.squareup.picasso.Picasso;
import com.jalrator.apiclient.connection.retrofit.SymbolsApiManager;
import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.jalrator.apiclient.model.error.SymbolsError;
import com.jalrator.apiclient.model.onboarding.Onboarding;
import com.jalrator.apiclient.model.onboarding.OnboardingResponse;
import com.jalrator.apiclient.model.onboarding.WelcomeUIModel;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.adapters.ReaderPagerJazzyAdapter;
import com.fenteno.androidapp.cache.CacheManager;
import com.fenteno.androidapp.cache.MemoryDataCache;
import com.fenteno.androidapp.jazzyviewpager.JazzyViewPager;
import com.fenteno.androidapp.utils.Constants;
import com.fenteno.androidapp.utils.StringUtils;
import com.fenteno.androidapp.utils.TabletBackgrounds;
import com.fenteno.androidapp.utils.Utils;

public class WelcomeActivity extends Activity {

	private static final String TAG = "WelcomeActivity";

	private View view2;
	private ProgressDialog pDialog;
	private Context context = this;
	private Activity mActivity = this;
	private JazzyViewPager vp;
	private LinearLayout points;
	private ReaderPagerJazzyAdapter rpa;
	private View view1;

	// Partes Controller
	private static final String SCREEN_STATS = "Welcome";
	private final int TIPS = 2;
	/**
	 * Index of the dot that is highlighted now; drawPoints and onPageSelected both read it.
	 */
	private int tipSelected = 0;
	ApiClient24Symbols api;

	// Launch
	public static void launchWelcomeClearTop(Activity activity) {
		Intent intent = new Intent(activity, WelcomeActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The window feature has to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_intro);
		Utils.overrideFonts(context, findViewById(android.R.id.content));

		loadOnboarding();

	}

	ImageView imageBG;

	private void loadOnboarding() {

		SymbolsApiManager apiManager = new SymbolsApiManager(Constants.getBaseUrl());
		// The cache is keyed by the onboarding URL; a hit builds the pages at once with no network
		// request.
		OnboardingResponse response = (OnboardingResponse) CacheManager.init().getCache()
			.get(apiManager.getOnboardingUrl(), OnboardingResponse.class);

		if (response != null) {
			// onCreateView must run before setServerUI, because setStep1 and setStep2 write into
			// view1 and view2, which createViews inflates.
			onCreateView();
			setServerUI(response.getData());
		} else {
			apiManager.getOnboarding(new SymbolsApiManager.Callback<OnboardingResponse>() {
				@Override public void onSuccess(OnboardingResponse resp, String url) {
					onCreateView();
					MemoryDataCache cache = new MemoryDataCache();
					cache.put(url, resp);
					setServerUI(resp.getData());
				}

				@Override public void onError(SymbolsError error, String url) {
					// The pager is still built, showing the layouts' own content instead of server
					// data.
					onCreateView();
				}

				@Override public void onRequestFailed(String url, Throwable requestError) {
					onCreateView();
				}

			});
		}
	}

	private void onCreateView() {

		btnExit = (ImageView) findViewById(R.id.exit);
		btnExit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MainActivity.launchMain(mActivity);
				finish();
			}
		});


		api = new ApiClient24Symbols(getApplicationContext());

		vp = (JazzyViewPager) findViewById(R.id.viewPager);
		// The adapter holds the page views added in createViews.
		rpa = new ReaderPagerJazzyAdapter(vp);
		vp.setAdapter(rpa);


		// createViews comes first so that drawPoints in loadPager counts the adapter's pages: two
		// pages give two dots.
		createViews();

		loadPager();
	}


	// Partes controller

	private ImageView btnExit;


	private void createViews() {

		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		view1 = li.inflate(R.layout.layout_welcome_intro1, null);
		Utils.overrideFonts(context, view1.findViewById(R.id.parent));

		view2 = li.inflate(R.layout.layout_welcome_intro2, null);
		Utils.overrideFonts(context, view2.findViewById(R.id.parent));


		// Page order follows the order of addView: view1 is page 0 and view2 is page 1.
		rpa.addView(view1);
		rpa.addView(view2);
		rpa.notifyDataSetChanged();
	}

	private void setServerUI(Onboarding onboarding) {
		// The first two welcome entries fill pages 0 and 1, in that order.
		setStep1((WelcomeUIModel) onboarding.getWelcome().get(0));
		setStep2((WelcomeUIModel) onboarding.getWelcome().get(1));
	}

	private void setStep1(WelcomeUIModel model) {
		((TextView) view1.findViewById(R.id.title)).setText(model.getTitle());


		// Picasso loads both images in the background and sets them into the views when they
		// arrive.
		Picasso.with(context)
			.load(model.getCenter_image())
			.into(((ImageView) view1.findViewById(R.id.imageCenter)));
		Picasso.with(context)
			.load(model.getBackground_image())
			.into(((ImageView) view1.findViewById(R.id.imageBG)));

		// From Android 7.0 (API 24) on, the text is parsed with FROM_HTML_MODE_COMPACT; older
		// versions use the one-argument fromHtml.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			((TextView) view1.findViewById(R.id.textTitleTip)).setText(Html.fromHtml(model.getText(), Html.FROM_HTML_MODE_COMPACT));
		} else {
			((TextView) view1.findViewById(R.id.textTitleTip)).setText(Html.fromHtml(model.getText()));
		}
		// The subtitle is set and made visible only when non-empty; otherwise it keeps its
		// visibility from the layout.
		if (!StringUtils.isEmpty(model.getSubtext())) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				((TextView) view1.findViewById(R.id.textSubtitleTip)).setText(Html.fromHtml(model.getSubtext(), Html.FROM_HTML_MODE_COMPACT));
			} else {
				((TextView) view1.findViewById(R.id.textSubtitleTip)).setText(Html.fromHtml(model.getSubtext()));
			}
			((TextView) view1.findViewById(R.id.textSubtitleTip)).setVisibility(View.VISIBLE);
		}
	}

	private void setStep2(WelcomeUIModel model) {
		((TextView) view2.findViewById(R.id.title)).setText(model.getTitle());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			((TextView) view2.findViewById(R.id.textTitleTip)).setText(Html.fromHtml(model.getText(), Html.FROM_HTML_MODE_COMPACT));
		} else {
			((TextView) view2.findViewById(R.id.textTitleTip)).setText(Html.fromHtml(model.getText()));
		}
		if (!StringUtils.isEmpty(model.getSubtext())) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				((TextView) view2.findViewById(R.id.textSubtitleTip)).setText(Html.fromHtml(model.getSubtext(), Html.FROM_HTML_MODE_COMPACT));
			} else {
				((TextView) view2.findViewById(R.id.textSubtitleTip)).setText(Html.fromHtml(model.getSubtext()));
			}
			((TextView) view2.findViewById(R.id.textSubtitleTip)).setVisibility(View.VISIBLE);
		}

		// Only page 2 has this button, and it ends onboarding the same way the exit button does.
		view2.findViewById(R.id.start_reading).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MainActivity.launchMain(mActivity);
				finish();
			}
		});
	}

	private void loadPager() {
		// A limit of 3 keeps both pages of this pager alive at all times.
		vp.setOffscreenPageLimit(3);
		vp.setPageMargin(30);
		vp.setTransitionEffect(JazzyViewPager.TransitionEffect.Standard);

		drawPoints(rpa.getCount());

		vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int i, float v, int i1) {

			}

			@Override
			public void onPageSelected(int i) {
				// On the last page the dots are hidden and tipSelected is left unchanged; with two
				// pages, going to page 1 and back to page 0 greys dot 0 and then highlights it
				// again.
				if (i == rpa.getCount() - 1) {
					points.setVisibility(View.GONE);
				} else {
					points.setVisibility(View.VISIBLE);
					points.getChildAt(tipSelected).setBackgroundDrawable(TabletBackgrounds.fondoCustom(context, R.color.gray_buttons, R.color.gray_buttons, GradientDrawable.Orientation.BOTTOM_TOP, 25.0F));
					points.getChildAt(i).setBackgroundDrawable(TabletBackgrounds.fondoCustom(context, R.color.main_confirm, R.color.main_confirm, GradientDrawable.Orientation.RIGHT_LEFT, 25.0F));
					tipSelected = i;
				}


			}

			@Override
			public void onPageScrollStateChanged(int i) {

			}
		});
	}

	/**
	 * Draws one dot per page, each size_tips_icon square with 25 px side margins, and then
	 * highlights the dot at tipSelected, which needs at least tipSelected + 1 dots.
	 */
	public void drawPoints(int number) {
		points = (LinearLayout) findViewById(R.id.linearLayoutItems2);
		// Clearing the row first means repeated calls do not add duplicate dots.
		points.removeAllViews();

		for (int i = 0; i < number; i++) {
			LinearLayout layoutItem = new LinearLayout(this);
			LinearLayout.LayoutParams params =
				new LinearLayout.LayoutParams((int) context.getResources()
					.getDimension(R.dimen.size_tips_icon), (int) context.getResources()
					.getDimension(R.dimen.size_tips_icon));
			params.setMargins(25, 0, 25, 0);
			layoutItem.setLayoutParams(params);
			layoutItem.setBackgroundDrawable(TabletBackgrounds.fondoCustom(context, R.color.gray_buttons, R.color.gray_buttons, GradientDrawable.Orientation.BOTTOM_TOP, 25.0F));
			points.addView(layoutItem);
		}

		points.getChildAt(tipSelected).setBackgroundDrawable(TabletBackgrounds.fondoCustom(context, R.color.main_confirm, R.color.main_confirm, GradientDrawable.Orientation.RIGHT_LEFT, 25.0F));

		LinearLayout.LayoutParams params =
			new LinearLayout.LayoutParams(7, 7);
		params.setMargins(10, 0, 0, 10);
		points.setVisibility(View.VISIBLE);
	}

	@Override
	public void onBackPressed() {
		// Back skips to the main screen: MainActivity is launched and this activity finishes
		// before the default back handling runs.
		MainActivity.launchMain(mActivity);
		finish();
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		// Cancels toasts still showing on this activity so they do not linger after it pauses.
		SuperActivityToast.cancelAllSuperActivityToasts();
		super.onPause();
	}


	@Override
	protected void onResume() {

		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		// api only exists once the onboarding request has finished
		if (api != null) {
			api.onStop();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// As in onStop, api is null if the pager views were never built.
		if (api != null) {
			api.onDestroy();
		}
		super.onDestroy();
	}
}
