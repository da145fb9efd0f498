/*
 * Builds the account settings screen: reading-language choice, logout, legal and contact buttons,
 * subscription status with cancellation, and an optional random-book switch. onCreateView finds
 * the views, builds the dialog holding the full language list and starts the language request.
 * onResume starts the subscription request, and its reply decides which status panels and whether
 * the cancel control are shown. A chosen language is posted to the server, and only on status 200
 * is it written into the application's user object, which createMainLanguagesView reads to place
 * the tick marks. The API client is stopped in onStop and released in onDestroy.
 */
package com.fenteno.androidapp.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.jalrator.apiclient.manager.ConnectionManager;
import com.jalrator.apiclient.model.Languages;
import com.jalrator.apiclient.model.Subscription;
import com.jalrator.apiclient.model.User;
import com.jalrator.apiclient.model.error.SymbolsError;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.AppApplication;
import com.fenteno.androidapp.activities.MainActivity;
import com.fenteno.androidapp.activities.WebViewActivity;
import com.fenteno.androidapp.adapters.ListLanguageAdapter;
import com.fenteno.androidapp.dialogs.AppDialog;
import com.fenteno.androidapp.dialogs.ConditionsDialog;
import com.fenteno.androidapp.firebase.FirebaseEvents;
import com.fenteno.androidapp.manager.DownloadsManager;
import com.fenteno.androidapp.manager.ToastManager;
import com.fenteno.androidapp.manager.UserManager;
import com.fenteno.androidapp.utils.Constants;
import com.fenteno.androidapp.utils.StringUtils;
import com.fenteno.androidapp.utils.Utils;
import com.fenteno.androidapp.views.CustomDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ConfigurationFragment extends Fragment {

	/** Tag utilizado para los logs */
	public static final String TAG = ConfigurationFragment.class.getSimpleName();

	private Button closeSession,privacity,conditions,faq;
	private String name;
	private View view;
	private LinearLayout layoutParentCredits,layoutEndTrialPeriod;
	/**
	 * Backing list of the language adapter; setDataLanguage refills this same instance so the
	 * adapter sees the change, and createMainLanguagesView searches it to show the name of a
	 * locale outside the three fixed ones.
	 */
	private List<Languages> list;
	private ListLanguageAdapter adapter;
	/**
	 * Either passed in through a constructor or created in onCreateView when still null.
	 */
	private ApiClient24Symbols api;
	private ListView listLanguage;
	/**
	 * One loading toast shared by loadLanguage and sendLanguageSelected; each callback dismisses
	 * it only if it is still showing.
	 */
	private SuperActivityToast pDialog;
	private CustomDialog languageDialog;
	private AppApplication aplication;
	private View layoutLanguageEs, layoutLanguageEn, layoutLanguageDe, layoutLanguageOther;
	private ImageView imageLanguageEs, imageLanguageEn, imageLanguageDe, imageLanguageOther;
	private TextView textLanguageOther;
	private Button otherLanguages, changeCreditCard, contact;
 	private TextView unsubscribeButton;
	private TextView premiumUntil, promotionUntil, continueReadingUntil;
	private View layoutPromotionActive, layoutPremium, layoutContinueReadingInfo;
	/**
	 * Null until a subscription reply reaches setDataSuscription; the cancel control and
	 * cancelSubscription read its type and id.
	 */
	private Subscription subscriptionStatus;

	/**
	 * Empty constructor, as Android needs to re-create fragments; api is then built in
	 * onCreateView.
	 */
	public ConfigurationFragment(){
		
	}
	
	public ConfigurationFragment(ApiClient24Symbols api) {
		this.api = api;
	}

	public ConfigurationFragment(String name, ApiClient24Symbols api) {
		this.name = name;
		this.api = api;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without a client from the constructor, one is created here, bound to the hosting
		// activity.
		if(api == null){
			api = new ApiClient24Symbols(getActivity());			
		}
		view = inflater.inflate(R.layout.fragment_configuration, null);

		// The application object holds the current user; every request below takes the auth token
		// from it.
		aplication = (AppApplication) getActivity().getApplication();

		layoutLanguageEs = (View) view.findViewById(R.id.layoutLanguageEs);
		layoutLanguageEn = (View) view.findViewById(R.id.layoutLanguageEn);
		layoutLanguageDe = (View) view.findViewById(R.id.layoutLanguageDE);
		layoutLanguageOther = (View) view.findViewById(R.id.layoutOther);
		
		textLanguageOther = (TextView) view.findViewById(R.id.textLanguageOther);
		imageLanguageEs = (ImageView) view.findViewById(R.id.imageLanguageEs);
		imageLanguageEn = (ImageView) view.findViewById(R.id.imageLanguageEn);
		imageLanguageDe = (ImageView) view.findViewById(R.id.imageLanguageDe);
		imageLanguageOther = (ImageView) view.findViewById(R.id.imageLanguageOther);
		
		// At this point list is still null, so for a locale outside es, en and de the "other" row
		// shows the raw locale code; the null check inside guards this.
		createMainLanguagesView();

		// Creates listLanguage, which must exist before the adapter is attached to it below.
		createLanguageDialog();
		

		closeSession = (Button) view.findViewById(R.id.closeSession);
		privacity = (Button) view.findViewById(R.id.buttonPrivacityPolicy);
		conditions = (Button) view.findViewById(R.id.buttonTermsAndConditions);
		faq = (Button) view.findViewById(R.id.faq);
		changeCreditCard = (Button) view.findViewById(R.id.changeCreditCard);
		unsubscribeButton = (TextView) view.findViewById(R.id.unsubscribeButton);

		premiumUntil = (TextView) view.findViewById(R.id.premiumUntil);
		promotionUntil = (TextView) view.findViewById(R.id.promotionUntil);
		
		layoutPromotionActive = view.findViewById(R.id.layoutPromotionActive);
		layoutPremium = view.findViewById(R.id.layoutPremium); 
		layoutContinueReadingInfo = view.findViewById(R.id.layoutContinueReadingInfo);
		continueReadingUntil = (TextView) view.findViewById(R.id.continueReadingUntil);

		
		contact = (Button) view.findViewById(R.id.buttonContact);
		
		// Defaults before any reply: cancel control visible, card change hidden; loadSubscription
		// hides the cancel control again until a reply decides.
		unsubscribeButton.setVisibility(View.VISIBLE);		
		changeCreditCard.setVisibility(View.GONE);		
		
		// Must exist before loadLanguage, which shows it at once.
		pDialog=ToastManager.createLoadingSuperToast(getActivity(), getActivity().getString(R.string.info_loading_data));
		// Starts the asynchronous language request; its callbacks fill list through
		// setDataLanguage.
		loadLanguage();
		
		list = new ArrayList<Languages>();
		adapter = new ListLanguageAdapter(getActivity(), list);
		listLanguage.setAdapter(adapter);

		listLanguage.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int pos, long arg3) {
				// Clears the tick on every visible row first; the tapped row gets its tick only
				// after the server accepts the new locale.
				setBackgroundOff(listLanguage);
				sendLanguageSelected(list.get(pos).getLocale(), view);
			}

		});
		
		closeSession.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Runs only when UserManager reports a successful logout: the Facebook login
				// session is cleared, the downloads singleton is dropped so the next user gets a
				// new one, the main screen opens in logged-out mode and this activity closes.
				if(UserManager.logoutUser(getActivity())){
					LoginManager.getInstance().logOut();
					DownloadsManager.sharedInstance = null;
					MainActivity.launchMainLogout(getActivity());
					getActivity().finish();
				}
			}
		});

		privacity.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ConditionsDialog.showPrivacity(getActivity());
			}
		});

		conditions.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ConditionsDialog.showConditions(getActivity());
			}
		});

		changeCreditCard.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                // The auth token travels as a query parameter of the page URL.
                WebViewActivity.launchDeepLinkingWebView(getActivity(), Constants.getUrlHost() + "/subscriptions/change_credit_card?auth_token="+ aplication.getMyUser().getAuth_token());
			}
		});
		
		contact.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A plain-text send intent behind a chooser, so the user picks the mail app; the
				// body adds device info after a blank line.
				Intent email = new Intent(Intent.ACTION_SEND);
				email.setType("text/plain");
				email.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@readerapp.example"});
				email.putExtra(Intent.EXTRA_SUBJECT, getActivity().getString(R.string.info_subject_email));
				email.putExtra(Intent.EXTRA_TEXT, getActivity().getString(R.string.info_text_email) + "\n\n"+ AppApplication.getDeviceInfo());
                                startActivity(Intent.createChooser(email, "Send"));
			}
		});
		
		unsubscribeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A null type is handled like "ios": only an information dialog appears and no
				// cancel request is sent.
				if(subscriptionStatus.getType() == null || subscriptionStatus.getType().equalsIgnoreCase("ios")){					
					showCancelSubscriptionDialogIOS();
				}else{
					showCancelSubscriptionDialog();
				}
				
			}
		});
		
		

		return view;
	}

	/**
	 * Expects the updated User as the first element of the reply; it is stored, then the
	 * subscription is fetched again so the panels reflect the change.
	 */
	private void setDataUser(List<?> listRequest){
		User user = (User) listRequest.get(0);
		aplication.updateAppUser(user);
		loadSubscription();
	}
	
	/**
	 * Sends the locale both as the books language and as the user's locale. view is the tapped row
	 * of the dialog list, or null when one of the three fixed buttons called, since those set
	 * their own ticks beforehand.
	 */
	private void sendLanguageSelected(final String locale, final View view){
		pDialog.show();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("user[books_language]", locale);
		params.put("user[locale]", locale);
		params.put("auth_token", this.aplication.getMyUser().getAuth_token());
		
		String url = Constants.getBaseUrl() + "/user/books/locale.json";
		
		api.getRawDataByUrl(url, params, new ApiClient24Symbols.ApiClient24SymbolsReaderListener() {
		
			@Override
			public void onFinish(Object rawData) {
				if(pDialog.isShowing()) {
					pDialog.dismiss();
				}
				
				if(rawData == null){
					ToastManager.showConnectionErrorSuperToast(getActivity());
				}else{

					// handleError turns the raw reply into a status and message; only status 200
					// counts as success.
					SymbolsError error = ConnectionManager.handleError((String)rawData);
					
					if(error.getStatus() == 200){
						
						aplication.getMyUser().setBooks_Language(locale);
						aplication.updateAppUser(aplication.getMyUser());
						// With a null view, as from the fixed buttons, neither the row tick nor
						// the main language view is redrawn.
						if(view != null){
							setBackgroundOn(view);
							createMainLanguagesView();
						}
					}else{
						
						// An empty server message falls back to the generic error string.
						if(StringUtils.isEmpty(error.getMessage())){
							ToastManager.showErrorMessageSuperToast(getActivity(), getActivity().getString(R.string.ups));
						}else{
							ToastManager.showErrorMessageServerSuperToast(getActivity(), error);
						}
					}
				}
				
			}
		});	
	}
	
	
	
	/**
	 * Both onDatabaseFinish and onServerFinish pass the list to setDataLanguage when
	 * Utils.checkLista accepts it, and show a connection error otherwise; onServerError shows the
	 * server message, or a connection error when it is empty.
	 */
	private void loadLanguage() {
		pDialog.show();

		String url = Constants.getBaseUrl() + "/languages.json?auth_token=" +aplication.getMyUser().getAuth_token();

		api.getListaLanguagesByUrl(url, new ApiClient24Symbols.ApiClient24SymbolsListener() {

			@Override
			public void onDatabaseFinish(List<?> listRequest) {
				if(pDialog.isShowing()) {
					pDialog.dismiss();
				}

				if (Utils.checkLista(listRequest)) {
					setDataLanguage(listRequest);
				}else{

					ToastManager.showConnectionErrorSuperToast(getActivity());

				}
			}



			@Override
			public void onServerFinish(List<?> listRequest) {

				if (pDialog.isShowing()) {
					pDialog.dismiss();
				}

				if (Utils.checkLista(listRequest)) {
					// A first element of type Boolean leaves the current list untouched and shows
					// no message.
					if(!(listRequest.get(0) instanceof Boolean)){
						setDataLanguage(listRequest);					
					}
				}else{
					ToastManager.showConnectionErrorSuperToast(getActivity());
				}
			}

			@Override
			public void onServerError(SymbolsError error) {
				if (pDialog.isShowing()) {
					pDialog.dismiss();
				}

				if(StringUtils.isEmpty(error.getMessage())){
					ToastManager.showConnectionErrorSuperToast(getActivity());					
				}else{
					ToastManager.showErrorMessageServerSuperToast(getActivity(), error);
				}
			}

		});

	}	
	

	

	/**
	 * Callers reach this only after Utils.checkLista accepted the list. The last element is
	 * removed from the caller's list before copying, so a reply of 5 items yields 4 languages.
	 * list is cleared and refilled in place for the adapter, then the main view is redrawn so the
	 * "other" row can show a language name.
	 */
	@SuppressWarnings("unchecked")
	private void setDataLanguage(List<?> listRequest) {
		listRequest.remove(listRequest.size() - 1);
		list.clear();
		list.addAll((List<Languages>) listRequest);
		adapter.notifyDataSetChanged();
		
		createMainLanguagesView();
	}
	
	/**
	 * Compares the user's books language case-insensitively with es, en and de; any other value,
	 * null included, shows the "other" row. Listeners are registered again on every call and
	 * replace the earlier ones.
	 */
	private void createMainLanguagesView(){
		if(aplication.getMyUser().getBooks_language() != null && aplication.getMyUser().getBooks_language().equalsIgnoreCase("es")){
			imageLanguageEs.setVisibility(View.VISIBLE);
			imageLanguageEn.setVisibility(View.GONE);
			imageLanguageDe.setVisibility(View.GONE);
			layoutLanguageOther.setVisibility(View.GONE);
		}else if(aplication.getMyUser().getBooks_language() != null && aplication.getMyUser().getBooks_language().equalsIgnoreCase("en")){
			imageLanguageEs.setVisibility(View.GONE);
			imageLanguageEn.setVisibility(View.VISIBLE);
			imageLanguageDe.setVisibility(View.GONE);
			layoutLanguageOther.setVisibility(View.GONE);
		}else if(aplication.getMyUser().getBooks_language() != null && aplication.getMyUser().getBooks_language().equalsIgnoreCase("de")){
			imageLanguageEs.setVisibility(View.GONE);
			imageLanguageEn.setVisibility(View.GONE);
			imageLanguageDe.setVisibility(View.VISIBLE);
			layoutLanguageOther.setVisibility(View.GONE);
		}else{
			imageLanguageEs.setVisibility(View.GONE);
			imageLanguageEn.setVisibility(View.GONE);
			imageLanguageDe.setVisibility(View.GONE);
			
			imageLanguageOther.setVisibility(View.VISIBLE);
			layoutLanguageOther.setVisibility(View.VISIBLE);
			
			// Example: language "fr" with a loaded list holding locale "fr" shows that entry's
			// name; with the list empty it shows "fr" itself; with null the text is left as it
			// was.
			if(aplication.getMyUser().getBooks_language() != null && list != null && list.size() > 0){
				for (Languages language : list) {
					if(aplication.getMyUser().getBooks_language().equalsIgnoreCase(language.getLocale())){
						textLanguageOther.setText(language.getName());
						break;
					}	
				}				
			}else if(aplication.getMyUser().getBooks_language() != null){					
				textLanguageOther.setText(aplication.getMyUser().getBooks_language());
			}			
		}
		
		// Each fixed button moves the tick before the server replies; on failure only a toast is
		// shown.
		layoutLanguageEs.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				imageLanguageEs.setVisibility(View.VISIBLE);
				imageLanguageEn.setVisibility(View.GONE);
				imageLanguageDe.setVisibility(View.GONE);
				layoutLanguageOther.setVisibility(View.GONE);
				// Passing null makes the success path skip the row highlight and the redraw.
				sendLanguageSelected("es", null);
			}
		});
		
		layoutLanguageEn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				imageLanguageEs.setVisibility(View.GONE);
				imageLanguageEn.setVisibility(View.VISIBLE);
				imageLanguageDe.setVisibility(View.GONE);
				layoutLanguageOther.setVisibility(View.GONE);
				sendLanguageSelected("en", null);
			}
		});
		
		layoutLanguageDe.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				imageLanguageEs.setVisibility(View.GONE);
				imageLanguageEn.setVisibility(View.GONE);
				imageLanguageDe.setVisibility(View.VISIBLE);
				layoutLanguageOther.setVisibility(View.GONE);
				sendLanguageSelected("de", null);				
			}
		});
		
		
		
		// Looked up again on every call, since this method runs from onCreateView and after list
		// and locale changes.
		otherLanguages = (Button) view.findViewById(R.id.buttonOtherLanguages);
		
		otherLanguages.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showLanguagesDialog();
			}
		});
		
	}
	
	private void showLanguagesDialog(){
		languageDialog.show();
		
	}

	/**
	 * The list is built in code and becomes the content of the dialog; it must exist before the
	 * adapter is set in onCreateView.
	 */
	private void createLanguageDialog(){
		listLanguage = new ListView(getActivity());
		listLanguage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		listLanguage.setBackgroundColor(getResources().getColor(R.color.bg_screen));
		listLanguage.setFooterDividersEnabled(false);
		listLanguage.setSelector(getResources().getDrawable(R.drawable.listitem_selector));

		languageDialog = new CustomDialog(getActivity(), true);
		languageDialog.setTextTitle(getActivity().getString(R.string.other_language));
		languageDialog.setContent(listLanguage);
	}
	
	/**
	 * Assumes each row is a LinearLayout whose second child, index 1, is the tick icon.
	 * getChildCount counts only rows currently attached, so off-screen rows are not touched;
	 * INVISIBLE keeps the icon's space in the layout.
	 */
	private void setBackgroundOff(ListView listView) {
		int totalItem = listView.getChildCount();
		
		for(int i= 0; i< totalItem; i++) {
			LinearLayout layout = (LinearLayout) listView.getChildAt(i);
			ImageView backIcon = (ImageView) layout.getChildAt(1);
			backIcon.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Same row layout as setBackgroundOff: the child at index 1 is the tick icon.
	 */
	private void setBackgroundOn(View view){
		LinearLayout layout = (LinearLayout) view;
		ImageView backIcon = (ImageView) layout.getChildAt(1);
		backIcon.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Public and reads view, so it can be called only after onCreateView. The "randomBook"
	 * preference defaults to true when absent, and the button matching the stored value gets the
	 * confirm colour.
	 */
	public void setRandom(){
		view.findViewById(R.id.layoutRandom).setVisibility(View.VISIBLE);
		final Button bOn = (Button) view.findViewById(R.id.btnOn);
		final Button bOff = (Button) view.findViewById(R.id.btnOff);
		
		final SharedPreferences settings = getActivity().getSharedPreferences("24symbolsPreferences", Activity.MODE_PRIVATE);

		if(settings.getBoolean("randomBook", true)){			
			bOff.setBackgroundColor( getActivity().getResources().getColor(R.color.bg_screen));
			bOff.setTextColor( getActivity().getResources().getColor(R.color.main_text));
			bOn.setBackgroundColor( getActivity().getResources().getColor(R.color.main_confirm));
			bOn.setTextColor( getActivity().getResources().getColor(R.color.white));
		}
		else{
			bOff.setBackgroundColor( getActivity().getResources().getColor(R.color.main_confirm));
			bOff.setTextColor(getActivity().getResources().getColor(R.color.white));
			bOn.setBackgroundColor( getActivity().getResources().getColor(R.color.bg_screen));
			bOn.setTextColor( getActivity().getResources().getColor(R.color.main_text));
		}
		
		bOn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {


				// commit writes synchronously, so the value is stored before the colours change.
				settings.edit().putBoolean("randomBook", true).commit();
				
				bOn.setBackgroundColor( getActivity().getResources().getColor(R.color.main_confirm));
				bOn.setTextColor( getActivity().getResources().getColor(R.color.white));
				bOff.setBackgroundColor( getActivity().getResources().getColor(R.color.bg_screen));
				bOff.setTextColor( getActivity().getResources().getColor(R.color.main_text));
				
			}
		});
		
		bOff.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				settings.edit().putBoolean("randomBook", false).commit();
					
				bOn.setBackgroundColor( getActivity().getResources().getColor(R.color.bg_screen));
				bOn.setTextColor( getActivity().getResources().getColor(R.color.main_text));
				bOff.setBackgroundColor( getActivity().getResources().getColor(R.color.main_confirm));
				bOff.setTextColor( getActivity().getResources().getColor(R.color.white));
			}
		});
		
	}
	
	/**
	 * Hides the cancel control first, so it stays hidden unless setDataSuscription shows it. Runs
	 * on every resume and after a cancellation, without a loading toast.
	 */
	private void loadSubscription(){

		unsubscribeButton.setVisibility(View.GONE);
		
		String url = Constants.getBaseUrl() + "/user/subscription.json?auth_token="+ aplication.getMyUser().getAuth_token();

		api.getListaSubscriptionByUrl(url, new ApiClient24Symbols.ApiClient24SymbolsListener() {


			@Override
			public void onDatabaseFinish(List<?> listRequest) {
				if (Utils.checkLista(listRequest)) {
					 setDataSuscription(listRequest);
				} else {
					ToastManager.showConnectionErrorSuperToast(getActivity());
				}
			}

			
			@Override
			public void onServerFinish(List<?> listRequest) {

				if (Utils.checkLista(listRequest)) {
					if(!(listRequest.get(0) instanceof Boolean)){
						setDataSuscription(listRequest);
					}
				}else{
					ToastManager.showConnectionErrorSuperToast(getActivity());
				}
			}

			@Override
			public void onServerError(SymbolsError error) {
				if(StringUtils.isEmpty(error.getMessage())){
					ToastManager.showConnectionErrorSuperToast(getActivity());					
				}else{
					ToastManager.showErrorMessageServerSuperToast(getActivity(), error);
				}
			}

		});

	}
	
	/**
	 * Stores the expiration in the user object, then picks one of four cases in order: premium and
	 * cancelable, premium and not cancelable, promotion active, or standard.
	 */
	private void setDataSuscription(List<?> listRequest){
		subscriptionStatus = (Subscription) listRequest.get(0);

		aplication.getMyUser().setPremium_until(subscriptionStatus.getExpirationDate());
		aplication.updateAppUser(aplication.getMyUser());

		premiumUntil.setText(subscriptionStatus.getFormatted_expiration_date());
		continueReadingUntil.setText(subscriptionStatus.getFormatted_expiration_date());

		// The promotion value is in seconds, so multiplying by 1000 gives milliseconds; only the
		// text before the first space is shown.
		String promotionDate = Utils.millisToString(subscriptionStatus.getPromotion_active() * 1000L);
		promotionUntil.setText(promotionDate.substring(0, promotionDate.indexOf(" ")));

		/**
		 * Usuario premium
		 */
		if(subscriptionStatus.isUserPremium() && subscriptionStatus.isCancelable()){
			unsubscribeButton.setVisibility(View.VISIBLE);
			layoutPremium.setVisibility(View.VISIBLE);
			layoutPromotionActive.setVisibility(View.GONE);
			layoutContinueReadingInfo.setVisibility(View.GONE);

			// For types "mb_de" and "km_de" the cancel control and the expiry date are hidden, and
			// the label shows the operator text.
			if(subscriptionStatus.getType() != null && (subscriptionStatus.getType().equalsIgnoreCase("mb_de") || subscriptionStatus.getType().equalsIgnoreCase("km_de"))){
				unsubscribeButton.setVisibility(View.GONE);
				view.findViewById(R.id.premiumUntil).setVisibility(View.GONE);
				TextView textPremiumUntil = (TextView) view.findViewById(R.id.textPremiumUntil);
				textPremiumUntil.setText(getActivity().getString(R.string.premium_operator));
			}

		/**
		 * Usuario premium con suscripcion no cancelable
		 */
		}else if(subscriptionStatus.isUserPremium() && !subscriptionStatus.isCancelable()){

			// An expiration of 0 leaves every panel as it was. Otherwise seconds are turned into
			// milliseconds, and the continue-reading panel appears only while that moment is still
			// in the future.
			if(subscriptionStatus.getExpirationDate() != 0){
				Date date = new Date();

				if(date.before(Utils.millisToDate(subscriptionStatus.getExpirationDate() * 1000L))) {
					layoutContinueReadingInfo.setVisibility(View.VISIBLE);
					layoutPremium.setVisibility(View.GONE);
					layoutPromotionActive.setVisibility(View.GONE);
					unsubscribeButton.setVisibility(View.GONE);
				}
			}
		/**
		 * Usuario estandar con la promocion activa
		 */
		}else if(subscriptionStatus.isPromotionActive()){
			unsubscribeButton.setVisibility(View.GONE);
			layoutPremium.setVisibility(View.GONE);
			layoutPromotionActive.setVisibility(View.VISIBLE);
			layoutContinueReadingInfo.setVisibility(View.GONE);
		/**
		 * Usuario estandar
		 */
		}else{
			layoutPremium.setVisibility(View.GONE);
			layoutPromotionActive.setVisibility(View.GONE);
			unsubscribeButton.setVisibility(View.GONE);
			layoutContinueReadingInfo.setVisibility(View.GONE);
		}

	}
	
	/**
	 * Needs subscriptionStatus, since its id goes into the URL. The local toast hides the pDialog
	 * field. On success the reply must hold the updated User for setDataUser, and the analytics
	 * events follow; onDatabaseFinish does nothing.
	 */
	public void cancelSubscription(){
		final SuperActivityToast pDialog = ToastManager.createLoadingSuperToast(getActivity(), getActivity().getString(R.string.info_canceling_subscription));
		pDialog.show();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("auth_token", this.aplication.getMyUser().getAuth_token());

		String url = Constants.getBaseUrl() + "/user/subscription/" + this.subscriptionStatus.getId() + "/cancel.json";

		api.sendPostByUrlWithType(url, params, "User", new ApiClient24Symbols.ApiClient24SymbolsListener() {


			@Override
			public void onServerFinish(List<?> listRequest) {
				pDialog.dismiss();
				if (Utils.checkLista(listRequest)) {
					ToastManager.showInfoMessageSuperToast(getActivity(), getActivity().getString(R.string.subscription_cancel));					
					setDataUser(listRequest);
					
					sendCancelSubcriptionEvent();
				}else{
					ToastManager.showConnectionErrorSuperToast(getActivity());
				}
			}

			@Override
			public void onServerError(SymbolsError error) {
				pDialog.dismiss();
				if(StringUtils.isEmpty(error.getMessage())){
					ToastManager.showConnectionErrorSuperToast(getActivity());					
				}else{
					ToastManager.showErrorMessageServerSuperToast(getActivity(), error);
				}
			}


			@Override
			public void onDatabaseFinish(List<?> listRequest) {
			
				
			}
		});
	}
	
	/**
	 * Logs the cancellation to the Facebook app events logger and sends it through FirebaseEvents
	 * with the user id as a string.
	 */
	private void sendCancelSubcriptionEvent(){
		AppEventsLogger logger = AppEventsLogger.newLogger(getActivity());
		logger.logEvent("CancelSubscription");
		FirebaseEvents firebase = new FirebaseEvents(getActivity());
		Bundle params = new Bundle();
		params.putString("user_id", String.valueOf(aplication.getMyUser().getId()));
		firebase.sendEvent("cancelation", params);
	}
	
	/**
	 * Confirming dismisses the dialog first and then sends the cancel request.
	 */
	private void showCancelSubscriptionDialog() {
		final CustomDialog cd = new CustomDialog(getActivity(), false);
		cd.setTextTitle(getActivity().getString(R.string.cancel).toUpperCase());
		cd.setColorOkButton(R.color.premium_color);
		cd.setTextOkButton(getActivity().getString(R.string.cancel));

		cd.setContent(AppDialog.createErrorView(getActivity(), getActivity().getString(R.string.info_cancel_subscription)));
		cd.setOnClickListenerOkButton(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cd.dismiss();
				cancelSubscription();
			}
		});

		cd.show();
	}
	
	/**
	 * Information only: the OK button just closes the dialog and no request is sent.
	 */
	private void showCancelSubscriptionDialogIOS() {
		final CustomDialog cd = new CustomDialog(getActivity(), false);
		cd.setTextTitle(getActivity().getString(R.string.cancel).toUpperCase());
		cd.setColorOkButton(R.color.premium_color);

		cd.setContent(AppDialog.createErrorView(getActivity(), getActivity().getString(R.string.info_cancel_subscription_ios)));
		cd.setOnClickListenerOkButton(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cd.dismiss();
			}
		});

		cd.show();
	}



	@Override
	public void onResume() {
		// The subscription is fetched on every resume, so the status panels are refreshed each
		// time the screen returns.
		loadSubscription();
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
		// The client is stopped before super.onStop; in onDestroy it is released after
		// super.onDestroy.
		api.onStop();
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		api.onDestroy();
	}

}
