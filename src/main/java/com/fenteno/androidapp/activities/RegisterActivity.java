/*
 * Shows the premium offer screen and fills its texts, logo and background from the onboarding
 * data, which it takes from the cache or fetches from the server. The buttons are wired in
 * onCreateView only after that lookup ends, whether it succeeds, returns an error or fails. So the
 * screen works without the server, keeping the layout's own texts. Buying goes through
 * PaymentDialog when Google services are available and through a subscriptions web page otherwise.
 * Declining opens IntroActivity, and the api client made in onCreateView is stopped and destroyed
 * with the activity.
 */
package com.fenteno.androidapp.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.squareup.picasso.Picasso;
import com.jalrator.apiclient.connection.retrofit.SymbolsApiManager;
import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.jalrator.apiclient.model.error.SymbolsError;
import com.jalrator.apiclient.model.onboarding.OnboardingResponse;
import com.jalrator.apiclient.model.onboarding.PremiumUIModel;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.cache.CacheManager;
import com.fenteno.androidapp.cache.MemoryDataCache;
import com.fenteno.androidapp.dialogs.PaymentDialog;
import com.fenteno.androidapp.utils.Constants;
import com.fenteno.androidapp.utils.Utils;

/**
 * Premium offer screen: the user either buys a subscription
 * (see {@link PaymentDialog}) or continues to {@link IntroActivity}.
 **/
public class RegisterActivity extends AppCompatActivity {

	private static final String TAG = "RegisterActivity";
	private static final String SCREEN_STATS = "Register";

	private Context context =  this;
	private Activity mActivity = this;

	private PaymentDialog paymentDialog;
	ApiClient24Symbols api;

	/**
	 * With FLAG_ACTIVITY_CLEAR_TOP, if this screen already sits in the task, the activities above
	 * it are removed rather than stacking a second copy on top.
	 */
	public static void launchRegisterClearTop(Activity mActivity) {
		Intent mIntent = new Intent(mActivity, RegisterActivity.class);
		mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mActivity.startActivity(mIntent);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before setContentView, which Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.layout_intro3);

		loadOnboarding();
	}

	/**
	 * A cached response, stored under the onboarding URL, fills the screen at once without a
	 * request. Otherwise it is fetched and the response is put into a MemoryDataCache keyed by the
	 * request URL.
	 */
	private void loadOnboarding() {
		SymbolsApiManager api = new SymbolsApiManager(Constants.getBaseUrl());

		Object value = CacheManager.init().getCache().get(api.getOnboardingUrl(), OnboardingResponse.class);
		if(value != null) {
			onCreateView();
			// The cache returns Object, so the value is cast back, and only its premium section is
			// used here.
			setServerUI(((OnboardingResponse) value).getData().getPremium());
		}
		else {
			api.getOnboarding(new SymbolsApiManager.Callback<OnboardingResponse>() {
				@Override
				public void onSuccess(OnboardingResponse response, String url) {
					// In both branches the view is built before setServerUI, so fonts and
					// listeners are in place before the server texts arrive.
					onCreateView();
					new MemoryDataCache().put(url, response);
					setServerUI(response.getData().getPremium());
				}

				@Override
				public void onError(SymbolsError error, String url) {
					// On an error or a failed request the screen is still built, keeping the
					// layout's default texts and images.
					onCreateView();
				}

				@Override
				public void onRequestFailed(String url, Throwable t) {
					onCreateView();
				}
			});
		}
	}

	/**
	 * Applies fonts, then creates the payment dialog, whose success callback opens WelcomeActivity
	 * and closes this screen. It also creates the api client and wires the buttons. paymentDialog
	 * and api stay null until this runs after the onboarding lookup.
	 */
	private void onCreateView(){

		Utils.overrideFonts(context, findViewById(android.R.id.content));

		paymentDialog = new PaymentDialog(this, new PaymentDialog.PaymentListener() {
			@Override
			public void onSubscriptionSuccess() {
				WelcomeActivity.launchWelcomeClearTop(RegisterActivity.this.mActivity);
				finish();
			}
		});

		api = new ApiClient24Symbols(getApplicationContext());

		createView();
	}

	private void createView() {

		// BUY PREMIUM
		findViewById(R.id.buyPremium).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without Google services, the subscriptions page under the host URL opens in a
				// browser instead of the in-app dialog.
				if(Utils.checkGoogleServices(mActivity))
					paymentDialog.show();
				else{

					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.getUrlHost() + "/subscriptions"));
					startActivity(browserIntent);
				}
			}
		});

		// GO FURTHER WITHOUT BUYING
		findViewById(R.id.buyPremiumLater).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IntroActivity.launchIntroClearTop(mActivity);
				// Finishing keeps the offer screen off the back stack once the user moves on.
				finish();
			}
		});
	}

	/**
	 * Picasso loads both images asynchronously into their views, and the button labels come from
	 * the same premium model.
	 */
	private void setServerUI(PremiumUIModel premiumUIModel) {
		TextView alertMessage1 = (TextView) findViewById(R.id.textTitle1);
		alertMessage1.setText(premiumUIModel.getDisclaimer());

		Picasso.with(context).load(premiumUIModel.getLogo()).into(((ImageView) findViewById(R.id.logo)));
		Picasso.with(context).load(premiumUIModel.getBackground_image()).into(((ImageView) findViewById(R.id.imageBG)));

		((Button)findViewById(R.id.buyPremium)).setText(premiumUIModel.getButton_text_premium());
		((Button)findViewById(R.id.buyPremiumLater)).setText(premiumUIModel.getButton_text_no_premium());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		// Forwards purchase flow results to the payment dialog, which decides on success.
		paymentDialog.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Back opens SplashActivity before the default handling finishes this screen.
		SplashActivity.launch(this);
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		// Cancels pending toasts so they do not linger over the next screen.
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
		// api is created only once the onboarding request has finished
		if (api != null)
			api.onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (api != null)
			api.onDestroy();
		super.onDestroy();
	}
}
