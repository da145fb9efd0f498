/*
 * Screen that spends credits on the book currently held by the application. onCreate reads PRICE
 * and SUBSCRIPTION from the intent and shows the available and needed credit counts. Tapping the
 * buy area greys the balance labels and asks BuyCreditsManager to buy the book. When the manager
 * reports onBuyBookFinish, the screen finishes with result 1, while back finishes it with result
 * 0. BuyCreditsActivity reads these codes under request 2000. SyncService and analytics pause time
 * are handled in the same resume and pause pattern as the credits screen.
 */
package com.fenteno.androidapp.activities.club;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.jalrator.apiclient.model.ClubSubscription;
import com.jalrator.apiclient.model.User;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.AppApplication;
import com.fenteno.androidapp.manager.club.BuyCreditsManager;
import com.fenteno.androidapp.service.SyncService;
import com.fenteno.androidapp.stats.GoogleAnalyticsSessionManager;
import com.fenteno.androidapp.utils.Utils;

public class BuyEditionActivity extends SherlockActivity {

	private static final String TAG = "BuyEditionActivity";
	private static final String SCREEN_STATS = "BuyEdition";

	private Activity activity = this;
	private Context context = this;
	private int price = 0;
	private boolean editionDownloaded = false;

	private BuyCreditsManager buyCreditsManager;
	private BuyCreditsManager.BuyCreditsManagerListener buyListener;
	private AppApplication application;
	private User user;
	private ApiClient24Symbols api;

	private ClubSubscription mClubSubscription;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.title_bar_bg));
		setContentView(R.layout.activity_buy_edition);
		
		Utils.overrideFonts(context, findViewById(android.R.id.content));

		application = (AppApplication) getApplication();
		user = application.getMyUser();
		api = new ApiClient24Symbols(getApplicationContext());
		buyCreditsManager = new BuyCreditsManager(activity, api);

		// Only the book-purchase callback acts; credit info and credit purchase responses are
		// ignored on this screen.
		buyListener = new BuyCreditsManager.BuyCreditsManagerListener() {
			@Override
			public void onCreditInfoFinish(ClubSubscription clubSubscription) {
				
			}
			
			@Override
			public void onBuyCreditsFinish(String json) {
				
			}

			@Override
			public void onBuyBookFinish() {
				// Result 1 signals a completed purchase to the launching screen, which relays it
				// to its own caller.
				setResult(1);
				finish();
			};
		};
		
		setActionBar(getString(R.string.buy_book));
		// getExtras() must be non-null. A missing PRICE reads as 0 and is shown as the amount
		// needed.
		price = getIntent().getExtras().getInt("PRICE");
		editionDownloaded = getIntent().getExtras().getBoolean("DOWNLOADED");
		mClubSubscription = (ClubSubscription) getIntent().getSerializableExtra("SUBSCRIPTION");
		// Without a nested subscription the available count is not set and keeps whatever the
		// layout defines.
		if (mClubSubscription.getSubscription() != null) {
			int credits = mClubSubscription.getSubscription().getCredits();
			((TextView)findViewById(R.id.numCRAvailable)).setText(String.valueOf(credits));
		}
		((TextView)findViewById(R.id.numCRNeeded)).setText(String.valueOf(price));
		findViewById(R.id.layoutBuyBook).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((TextView)findViewById(R.id.numCRAvailable)).setTextColor(getResources().getColor(R.color.preview_color));
				((TextView)findViewById(R.id.textCRAvailable)).setTextColor(getResources().getColor(R.color.preview_color));
				// The book id comes from application state rather than the intent, so the
				// application must hold a current book. The price is sent as a decimal string.
				buyCreditsManager.showBuyBook(application.getBook().getId(), String.valueOf(price), buyListener);
			}
		});
	}

	/**
	 * Installs the same custom action bar as the credits screen, with back routed through
	 * onBackPressed and the option icon hidden until onDestroy.
	 */
	private void setActionBar(String title) {
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.bg_title_bar)));
		getSupportActionBar().setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM);
		View view = LayoutInflater.from(activity).inflate(R.layout.layout_actionbar_back_title_icon, null);
		getSupportActionBar().setCustomView(view, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
		((TextView) view.findViewById(R.id.textTitle)).setText(title.toUpperCase());
		view.findViewById(R.id.iconBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		view.findViewById(R.id.iconOption).setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onPause() {
		SuperActivityToast.cancelAllSuperActivityToasts();
		// Paired with the start in onResume so the service runs only while this screen is in the
		// foreground.
		stopService(new Intent(getApplicationContext(), SyncService.class));
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		startService(new Intent(getApplicationContext(), SyncService.class));
		if (GoogleAnalyticsSessionManager.getInstance() != null) {
			// Adds the time since the recorded pause start to the total paused time. For example,
			// a start at 2000 ms and a current time of 5000 ms adds 3000 ms.
			if (GoogleAnalyticsSessionManager.getInstance().getInicioTiempoPausa() != 0) {
				long tiempoActual = System.currentTimeMillis();
				long tiempoInicioPausa = GoogleAnalyticsSessionManager.getInstance().getInicioTiempoPausa();
				long tiempoPausado = GoogleAnalyticsSessionManager.getInstance().getTiempoPausado();
				long diferencia = tiempoActual - tiempoInicioPausa;
				GoogleAnalyticsSessionManager.getInstance().setTiempoPausado(tiempoPausado + diferencia);
			}
		} else {
			// Creates the session manager from the application when none exists and leaves its
			// activity count at 1.
			GoogleAnalyticsSessionManager.getInstance(getApplication()).setActivityCount(0);
			GoogleAnalyticsSessionManager.getInstance().incrementActivityCount();
		}
	}

	@Override
	protected void onStart() {
		GoogleAnalyticsSessionManager.enterScreen((AppApplication) getApplication(), SCREEN_STATS);
		super.onStart();
	}

	@Override
	protected void onStop() {
		api.onStop();
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		// Result 0 tells the launching screen that no book was bought.
		setResult(0);
		finish();
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// Shows the option icon again before the API client is released.
		getSupportActionBar().getCustomView().findViewById(R.id.iconOption).setVisibility(View.VISIBLE);
		api.onDestroy();
		super.onDestroy();
	}
}
