/*
 * Drives the club credit flows against the API: fetching subscription info, confirming and
 * redeeming credits for a book edition, offering a credits purchase screen, and buying credits.
 * Each network call goes through getRawDataByUrl with the user's auth token and reports through
 * BuyCreditsManagerListener. A reply counts as success only when it parses as JSON with a
 * top-level "status" of 200; otherwise a toast is shown and the listener is not called.
 * getCreditsInfo passes the reply to parseJson, which builds a ClubSubscription off the UI thread.
 * showBuyBook leads to sendBuyEdition once the user confirms, and showBuyCreditsDialog opens
 * BuyCreditsActivity.
 */
package com.fenteno.androidapp.manager.club;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.jalrator.apiclient.model.ClubSubscription;
import com.jalrator.apiclient.parser.JSONParser;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.AppApplication;
import com.fenteno.androidapp.activities.club.BuyCreditsActivity;
import com.fenteno.androidapp.manager.ToastManager;
import com.fenteno.androidapp.utils.Utils;
import com.fenteno.androidapp.views.CustomDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class BuyCreditsManager {
	private static final String TAG = "BuyCreditsManager";
	private ApiClient24Symbols api;
	/**
	 * Application context, used for strings, parsing and some toasts; activity is kept for
	 * dialogs, inflation and starting activities.
	 */
	private Context context;
	private Activity activity;
	private AppApplication aplication;
	/**
	 * Shared loading toast created once in the constructor and used only by sendBuyCredits;
	 * sendBuyEdition creates its own.
	 */
	private SuperActivityToast pDialog;
	/**
	 * Guards getCreditsInfo against overlapping requests: it is true while a request is pending
	 * and reset in every handled outcome.
	 */
	private boolean isDialogShow = false;

	public BuyCreditsManager(Activity activity, ApiClient24Symbols api) {
		this.context = activity.getApplicationContext();
		this.api = api;
		this.activity = activity;
		// Assumes the Application object is an AppApplication.
		aplication = (AppApplication) context.getApplicationContext();
		pDialog = ToastManager.createLoadingSuperToast(activity, activity.getString(R.string.info_buying));
	}

	/**
	 * onCreditInfoFinish is called from parseJson, onBuyBookFinish from sendBuyEdition, and
	 * onBuyCreditsFinish from sendBuyCredits with the raw JSON body.
	 */
	public static interface BuyCreditsManagerListener {
		public void onCreditInfoFinish(ClubSubscription clubSubscription);
		public void onBuyBookFinish();
		public void onBuyCreditsFinish(String json);
	}

	public void getCreditsInfo(final BuyCreditsManagerListener listener) {
		// A call made while a request is pending is ignored, and its listener is never called.
		if (!isDialogShow) {
			isDialogShow = true;
			api.getRawDataByUrl("https://api.bookclub.example/api/v4/subscription.json?auth_token="
									+ aplication.getMyUser().getAuth_token(),
									null,
									new ApiClient24Symbols.ApiClient24SymbolsReaderListener() {

										@Override
										public void onFinish(Object arg0) {
											if (arg0 == null) {
												isDialogShow = false;
												ToastManager.showConnectionErrorSuperToast(context);
											} else
												try {
													// A body without an integer "status" field throws
													// JSONException, which is handled below like a
													// failed request.
													if (new JSONObject((String) arg0).getInt("status") == 200) {
														isDialogShow = false;
														// The flag is reset before parsing starts, so a new
														// request may begin while this one is still being
														// parsed.
														parseJson((String) arg0, listener);
													} else {
														isDialogShow = false;
														ToastManager.showConnectionErrorSuperToast(context);
													}
												} catch (JSONException e) {
													isDialogShow = false;
													ToastManager.showConnectionErrorSuperToast(context);
													Log.e(TAG, e.getMessage());
												}
										}
									});
		}
	}

	/**
	 * Parsing runs in doInBackground and the listener is called on the UI thread in onPostExecute;
	 * the JSON comes from the captured json parameter, not from the task arguments, and only the
	 * first parsed ClubSubscription is passed on.
	 */
	public void parseJson(final String json, final BuyCreditsManagerListener listener) {
		AsyncTask<String, Void, ClubSubscription> parseJsonTask = new AsyncTask<String, Void, ClubSubscription>() {

			@Override
			protected ClubSubscription doInBackground(String... arg0) {
				return (ClubSubscription) JSONParser.getObjetosString(json, context, "ClubSubscription").get(0);
			}

			@Override
			protected void onPostExecute(ClubSubscription info) {
				listener.onCreditInfoFinish(info);
			}
		};
		parseJsonTask.execute("");
	}

	/**
	 * id is the edition id placed in the request path; credits is only displayed in the
	 * confirmation view.
	 */
	public void showBuyBook(final int id, final String credits, final BuyCreditsManagerListener listener) {
		final CustomDialog cd = new CustomDialog(activity, false);
		cd.setTextTitle(context.getString(R.string.confirm_exchange));
		cd.setContent(confirmBuyView(credits));
		cd.setTextOkButton(activity.getString(R.string.buy_book));
		cd.setOnClickListenerOkButton(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The purchase request starts before the dialog closes; its own loading toast
				// covers the wait.
				sendBuyEdition(id, listener);
				cd.dismiss();
			}
		});
		cd.show();
	}

	private View confirmBuyView(final String numCredits) {
		View convertView =(LayoutInflater.from(activity)).inflate(R.layout.layout_confirm_buy_book, null);
		Utils.overrideFonts(activity, convertView.findViewById(R.id.parent));

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// setMargins takes pixels, so this adds a 10 px bottom margin.
		params.setMargins(0, 0, 0, 10);
		convertView.setLayoutParams(params);

		Button credits = (Button) convertView.findViewById(R.id.numCredits);
		// For "3", the button reads "3" followed by a space and the localized word for credits.
		credits.setText(numCredits + " " + activity.getString(R.string.credits));

		return convertView;
	}

	private void sendBuyEdition(int id, final BuyCreditsManagerListener listener) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("auth_token", aplication.getMyUser().getAuth_token()));
		final SuperActivityToast dialog = ToastManager.createLoadingSuperToast(activity,
				activity.getString(R.string.info_redeeming));
		if (!dialog.isShowing())
			dialog.show();
		api.getRawDataByUrl("https://api.bookclub.example/api/v4/edition/" + id + "/buy.json",
				params,
				new ApiClient24Symbols.ApiClient24SymbolsReaderListener() {

					@Override
					public void onFinish(Object arg0) {
						if (dialog.isShowing())
							dialog.dismiss();
						if (arg0 == null)
							ToastManager.showConnectionErrorSuperToast(activity);
						else
							try {
								// Any status other than 200 is reported with the
								// error_edition_bought message.
								if (new JSONObject((String) arg0).getInt("status") == 200) {
									listener.onBuyBookFinish();
								} else {
									ToastManager.showErrorMessageSuperToast(
											activity, activity.getString(R.string.error_edition_bought));
								}
							} catch (JSONException e) {
								ToastManager.showConnectionErrorSuperToast(activity);
								Log.e(TAG, e.getMessage());
							}
					}
				});
	}

	/**
	 * Confirming opens BuyCreditsActivity with the price, the download flag and the subscription
	 * as extras; putExtra with the subscription requires ClubSubscription to be Serializable or
	 * Parcelable.
	 */
	public void showBuyCreditsDialog(final ClubSubscription clubSubscription, final boolean isDownload) {
		final CustomDialog cd = new CustomDialog(activity, false);
		cd.setContent(createBuyCreditsView());
		cd.setTextTitle(activity.getString(R.string.confirm_buy).toUpperCase());
		cd.setOnClickListenerOkButton(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cd.dismiss();
				Intent buy = new Intent(activity, BuyCreditsActivity.class);
				buy.putExtra("PRICE", clubSubscription.getPrice());
				buy.putExtra("DOWNLOADED", isDownload);
				buy.putExtra("SUBSCRIPTION", clubSubscription);
				activity.startActivity(buy);
			}
		});
		cd.show();
	}

	private View createBuyCreditsView() {
		View convertView =(LayoutInflater.from(activity)).inflate(R.layout.layout_welcome, null);
		Utils.overrideFonts(activity, convertView.findViewById(R.id.parent));

		ImageView image = (ImageView) convertView.findViewById(R.id.emptyImage);
		// getDimension gives the size in pixels, which is what the decoder expects.
		image.setImageBitmap(Utils.decodeSampledBitmapFromResource(activity.getResources(),
				R.drawable.welcome_icon,
				(int) activity.getResources().getDimension(R.dimen.iconEmpty),
				(int) activity.getResources().getDimension(R.dimen.iconEmpty)));

		TextView emptyView1 = (TextView) convertView.findViewById(R.id.emptyText1);
		// The first text is blanked so that only the "buy more credits" message shows.
		emptyView1.setText("");

		TextView emptyView2 = (TextView) convertView.findViewById(R.id.emptyText2);
		emptyView2.setText(activity.getString(R.string.info_no_credits_buy_more));

		return convertView;
	}

	/**
	 * The credit amount is sent as a string form parameter next to the auth token; pDialog is
	 * shown only if it is not already visible.
	 */
	public void sendBuyCredits(String credits, final BuyCreditsManagerListener listener) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("auth_token", aplication.getMyUser().getAuth_token()));
		params.add(new BasicNameValuePair("credits", credits));
		if (!pDialog.isShowing())
			pDialog.show();
		api.getRawDataByUrl("https://api.bookclub.example/api/v4/credits/buy.json",
				params,
				new ApiClient24Symbols.ApiClient24SymbolsReaderListener() {

					@Override
					public void onFinish(Object arg0) {
						if (pDialog.isShowing())
							pDialog.dismiss();
						if (arg0 == null)
							ToastManager.showConnectionErrorSuperToast(context);
						else
							try {
								if (new JSONObject((String) arg0).getInt("status") == 200) {
									// The listener receives the raw JSON body and reads the
									// purchase result itself.
									listener.onBuyCreditsFinish((String) arg0);
								} else {
									ToastManager.showErrorMessageSuperToast(
											context, context.getString(R.string.error_credits_bought));
								}
							} catch (JSONException e) {
								ToastManager.showConnectionErrorSuperToast(context);
								Log.e(TAG, e.getMessage());
							}
					}
				});
	}
}
