/*
 * Screen where a club member buys credit packs and, when opened for a priced edition, checks
 * whether the balance already covers that edition. onCreate reads PRICE and SUBSCRIPTION from the
 * launching intent. If PRICE is nonzero and the balance is high enough, it starts
 * BuyEditionActivity with request code 2000 and later passes that screen's result back to its own
 * caller. Otherwise it lists the subscription's credit packs, and tapping one opens a confirmation
 * dialog that sends the purchase through BuyCreditsManager. That manager reports back through the
 * single shared buyListener. SyncService is started in onResume and stopped in onPause, so it runs
 * only while this screen is in the foreground.
 */
package com.fenteno.androidapp.activities.club;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.jalrator.apiclient.model.ClubSubscription;
import com.jalrator.apiclient.model.Credits;
import com.jalrator.apiclient.model.User;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.AppApplication;
import com.fenteno.androidapp.adapters.club.ListCreditsAdapter;
import com.fenteno.androidapp.manager.ToastManager;
import com.fenteno.androidapp.manager.club.BuyCreditsManager;
import com.fenteno.androidapp.service.SyncService;
import com.fenteno.androidapp.stats.GoogleAnalyticsSessionManager;
import com.fenteno.androidapp.utils.Utils;
import com.fenteno.androidapp.views.CustomDialog;

import java.util.List;

public class BuyCreditsActivity extends SherlockActivity {

	private static final String TAG = "BuyCreditsActivity";
	private static final String SCREEN_STATS = "BuyCredits";

	private Activity activity = this;
	private Context context = this;
	/**
	 * Zero means the screen only sells credits. A nonzero value is the credit cost of the edition
	 * the caller wants, and it switches on the balance panel and the automatic forward to
	 * BuyEditionActivity.
	 */
	private int price = 0;
	private boolean editionDownloaded = false;

	private BuyCreditsManager buyCreditsManager;
	private BuyCreditsManager.BuyCreditsManagerListener buyListener;
	private AppApplication application;
	private User user;
	private ApiClient24Symbols api;
	private List<Credits> list;
	
	private ListView listCredits;
	private ListCreditsAdapter adapter;
	
	/**
	 * Set in onCreate to true when the subscription carries a nested subscription object. It
	 * decides whether back and a finished book purchase report a result code to the caller.
	 */
	private boolean comeFromReader = false;

	/**
	 * Starts as the intent extra and is replaced by onCreditInfoFinish, so a later forward to
	 * BuyEditionActivity carries the refreshed balance.
	 */
	private ClubSubscription mClubSubscription;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.title_bar_bg));
		setContentView(R.layout.activity_buy_credits);
		
		Utils.overrideFonts(context, findViewById(android.R.id.content));

		application = (AppApplication) getApplication();
		user = application.getMyUser();
		api = new ApiClient24Symbols(getApplicationContext());
		buyCreditsManager = new BuyCreditsManager(activity, api);

		buyListener = new BuyCreditsManager.BuyCreditsManagerListener() {
			@Override
			public void onCreditInfoFinish(ClubSubscription clubSubscription) {
				// Storing the new subscription first means the balance check and the extra below
				// use the refreshed credit count rather than the one from the intent.
				mClubSubscription = clubSubscription;
				
				if(price != 0){
					((TextView)findViewById(R.id.numCRAvailable)).setText(String.valueOf(mClubSubscription.getSubscription().getCredits()));
					((TextView)findViewById(R.id.numCRNeeded)).setText(String.valueOf(price));
					// For example, 12 credits against a price of 10 passes the check and opens the
					// edition screen, while 8 credits leaves the user here to buy more.
					if(mClubSubscription.getSubscription().getCredits()>= price){
						Intent buy = new Intent(activity,BuyEditionActivity.class);
						buy.putExtra("PRICE", price);
						buy.putExtra("SUBSCRIPTION", mClubSubscription);
						startActivityForResult(buy,2000);
					}
				} 
			}
			
			@Override
			public void onBuyCreditsFinish(String json) {
				// With a target edition, the purchase response goes back to the manager together
				// with this listener so the balance can be refreshed. Without one, a toast is the
				// only feedback.
				if (price != 0) buyCreditsManager.parseJson(json, buyListener);
				else ToastManager.showInfoMessageSuperToast(context, getString(R.string.info_credits_bought));
			}
			
			@Override
			public void onBuyBookFinish() {
				// Result 1 is reported only when the screen was reached with a nested
				// subscription. In every case the screen then closes.
				if (comeFromReader) {
					setResult(1);
					finish();
				}
				finish();
			};
		};
		
		setActionBar(getString(R.string.buy_credits));
		// getExtras() must be non-null here. A missing PRICE reads as 0 and puts the screen in
		// credit-only mode.
		price = getIntent().getExtras().getInt("PRICE");
		editionDownloaded = getIntent().getExtras().getBoolean("DOWNLOADED");
		// SUBSCRIPTION is required: it is dereferenced just below and again when building the
		// list.
		mClubSubscription = (ClubSubscription) getIntent().getSerializableExtra("SUBSCRIPTION");
		if(price != 0){
			findViewById(R.id.layoutCredits).setVisibility(View.VISIBLE);
			int credits = 0;
			// The balance comes from the nested subscription when there is one, and from the
			// top-level object otherwise. The same choice sets comeFromReader.
			if (mClubSubscription.getSubscription() != null) {
				credits = mClubSubscription.getSubscription().getCredits();
				((TextView)findViewById(R.id.numCRAvailable)).setText(String.valueOf(credits));
				comeFromReader = true;
			} else {
				credits = mClubSubscription.getCredits();
				((TextView)findViewById(R.id.numCRAvailable)).setText(String.valueOf(credits));
				comeFromReader = false;
			}
			((TextView)findViewById(R.id.numCRNeeded)).setText(String.valueOf(price));
			// The check uses >=, so a balance exactly equal to the price, such as 10 against 10,
			// already forwards without buying credits.
			if (credits>= price) {
				Intent buy = new Intent(activity,BuyEditionActivity.class);
				buy.putExtra("PRICE", price);
				buy.putExtra("SUBSCRIPTION", mClubSubscription);
				startActivityForResult(buy,2000);
			}
		} else{
			findViewById(R.id.layoutCredits).setVisibility(View.GONE);
			((TextView)findViewById(R.id.text)).setText(getString(R.string.select_credits));
		}

		listCredits = (ListView) findViewById(R.id.listCredits);
		// The adapter and the click handler share this list, so the clicked position indexes
		// straight into it.
		list = mClubSubscription.getCredits_list();
		adapter = new ListCreditsAdapter(context, list);
		listCredits.setAdapter(adapter);
		listCredits.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// arg2 is the clicked row position, and its pack's credit count is passed on as a
				// string.
				confirm(String.valueOf(list.get(arg2).getCredits()));
			}
		});
	}

	/**
	 * Replaces the action bar with a custom view whose back icon routes through onBackPressed and
	 * whose option icon is hidden until onDestroy shows it again.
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
	
	private void confirm(final String credits){
		final CustomDialog cd = new CustomDialog(activity, false);
		cd.setTextTitle(context.getString(R.string.confirm_buy));

		cd.setContent(confirmBuyView(credits));
		cd.setTextOkButton(getString(R.string.buy_credits));
		cd.setOnClickListenerOkButton(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The purchase result arrives asynchronously in buyListener.onBuyCreditsFinish.
				// The dialog is dismissed without waiting for it.
				buyCreditsManager.sendBuyCredits(credits, buyListener);
				cd.dismiss();
			}
		});
		
		cd.show();
	}
	
	private View confirmBuyView(String numCredits){
		View convertView = LayoutInflater.from(context).inflate(R.layout.layout_confirm_buy_credits, null);
		Utils.overrideFonts(activity, convertView.findViewById(R.id.parent));
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Adds a 10-pixel bottom margin beneath the confirmation content.
		params.setMargins(0, 0, 0, 10);
		convertView.setLayoutParams(params);
		
		
		Button credits = (Button) convertView.findViewById(R.id.numCredits);
		credits.setText(numCredits+" "+getString(R.string.credits));

		return convertView;
	}	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// pass the edition purchase result back to the caller
		if(requestCode==2000){
			// The edition screen's code is forwarded unchanged, for example 1 after a purchase or
			// 0 after back, and this screen closes with it.
			setResult(resultCode);
			finish();
		}
	}

	@Override
	protected void onPause() {
		SuperActivityToast.cancelAllSuperActivityToasts();
		// Stopping the service here pairs with the start in onResume, so it does not keep running
		// behind other screens.
		stopService(new Intent(getApplicationContext(), SyncService.class));
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		startService(new Intent(getApplicationContext(), SyncService.class));
		if (GoogleAnalyticsSessionManager.getInstance() != null) {
			// A nonzero pause start means a pause was recorded, so the time since then is added to
			// the accumulated paused time. For example, a start at 1000 ms, now 4000 ms and 500 ms
			// already paused gives 3500 ms.
			if (GoogleAnalyticsSessionManager.getInstance().getInicioTiempoPausa() != 0) {
				long tiempoActual = System.currentTimeMillis();
				long tiempoInicioPausa = GoogleAnalyticsSessionManager.getInstance().getInicioTiempoPausa();
				long tiempoPausado = GoogleAnalyticsSessionManager.getInstance().getTiempoPausado();
				long diferencia = tiempoActual - tiempoInicioPausa;
				GoogleAnalyticsSessionManager.getInstance().setTiempoPausado(tiempoPausado + diferencia);
			}
		} else {
			// When no session manager exists yet, one is created from the application and its
			// activity count is set to 1 by resetting and then incrementing.
			GoogleAnalyticsSessionManager.getInstance(getApplication()).setActivityCount(0);
			GoogleAnalyticsSessionManager.getInstance().incrementActivityCount();
		}
	}

	@Override
	protected void onStart() {
		// The screen view is logged before the superclass start runs.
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
		// Back reports result 0 only when the screen was reached with a nested subscription.
		if(comeFromReader){
			setResult(0);
			finish();
		}
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// Undoes the hiding done in setActionBar before the API client is released.
		getSupportActionBar().getCustomView().findViewById(R.id.iconOption).setVisibility(View.VISIBLE);
		api.onDestroy();
		super.onDestroy();
	}
}
