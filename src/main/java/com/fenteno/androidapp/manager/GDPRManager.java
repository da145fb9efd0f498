/*
 * Decides at startup whether to show privacy-policy popups by asking the server's show_popups
 * endpoint with the user's new-user flag and auth token. A 200 reply whose show_popups field is
 * true opens popups_url in GDPRWebViewActivity; otherwise
 * SubscriptorMessageManager.shouldShowMessage runs instead. Whether the check is still pending
 * comes from a per-session flag on the application object, which the WebView dialog builder clears
 * when the page loads a do_not_show_popups resource. That builder shows the page in a
 * CustomDialog, shows a loading dialog until the page finishes, and logs out when navigation
 * reaches dont_accept_policies.
 */
package com.fenteno.androidapp.manager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.jalrator.apiclient.manager.ConnectionManager;
import com.jalrator.apiclient.model.User;
import com.jalrator.apiclient.utils.Log;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.AppApplication;
import com.fenteno.androidapp.activities.GDPRWebViewActivity;
import com.fenteno.androidapp.utils.Constants;
import com.fenteno.androidapp.views.CustomDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class GDPRManager {

	private static final String TAG = "GDPRManager";
	private Context context;
	private ApiClient24Symbols api;
	private User user;
	private SubscriptorMessageManager subscriptorMessageManager;

	public GDPRManager(Context context, SubscriptorMessageManager subscriptorMessageManager) {
		this.context = context;
		this.api = new ApiClient24Symbols(context);
		this.user = ((AppApplication) context.getApplicationContext()).getMyUser();
		this.subscriptorMessageManager = subscriptorMessageManager;
	}

	/**
	 * 
	 * @return true if the GDPR check is still pending for this session
	 */
	public boolean shouldShowGDPR() {

		// The flag lives on the application object, so it stays set for the process until code
		// such as the dialog's resource handler clears it.
		if (((AppApplication) context.getApplicationContext()).needsToCheckGDPRForSession) {
			return true;
		} else {
			return false;
		}
	}

	public void showGDPR() {

		// The token and new-user flag come from the user captured in the constructor.
		send(Constants.getBaseUrl() + "/show_popups?is_new_user=" + user.isNewUser() + "&auth_token=" + user.getAuth_token());
	}

	private void showGDPRInfo(String popupsUrl) {
		GDPRWebViewActivity.launchWebView(context, popupsUrl);

	}

	private void send(String url) {

		api.getRawDataByUrl(url, null, new ApiClient24Symbols.ApiClient24SymbolsReaderListener() {

			@Override
			public void onFinish(Object val) {
				// On a null reply or a status other than 200, only a warning is logged, and
				// neither the popups nor the subscriber message is shown.
				if (val == null) {
					Log.w(TAG, "ERROR");
				} else {

					int status = ConnectionManager.handleError((String) val).getStatus();
					if (status == 200) {
						try {
							JSONObject obj = new JSONObject((String) val);
							// A missing show_popups or popups_url key throws JSONException, which
							// is printed, and then "DONE" is still logged with nothing shown.
							boolean shouldShowPopups = obj.getBoolean("show_popups");
							String popupsUrl = obj.getString("popups_url");

							if (shouldShowPopups) {
								showGDPRInfo(popupsUrl);
							}else{
								subscriptorMessageManager.shouldShowMessage();
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}

						Log.i(TAG, "DONE");
					} else {
						Log.w(TAG, "ERROR status--->" + status);
					}
				}
			}
		});
	}

	private void createGDPRDialog(String popupsUrl) {

		// Both ReconnectManager here and the loading dialog need context to be an Activity.
		final ReconnectManager reconnectManager = new ReconnectManager((Activity) context);
		final CustomDialog cdd = new CustomDialog(context, true);
		cdd.setTextTitle("GDPR");
		cdd.setColorParent(R.color.white);

		cdd.setTextOkButton(context.getString(R.string.exit));
		cdd.setOnClickListenerOkButton(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				cdd.dismiss();

			}
		});

		WebView webView = new WebView(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

		params.gravity = Gravity.CENTER;

		params.setMargins(10, 10, 10, 10);
		webView.setLayoutParams(params);

		// The indeterminate loading dialog stays up until onPageFinished dismisses it.
		final ProgressDialog pd = ProgressDialog.show(context, "", context.getString(R.string.info_loading_data), true);
		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				Log.w("GDPRManager", "onConsoleMessage: " + consoleMessage.message());
				return super.onConsoleMessage(consoleMessage);
			}
		});

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {

				pd.dismiss();
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);

			}

			@Override
			public void onFormResubmission(WebView view, Message dontResend, Message resend) {
				super.onFormResubmission(view, dontResend, resend);

				Log.w("GDPRManager", "onFormResubmission: " + resend.toString());
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);

				Log.w("GDPRManager", "onLoadResource: " + url);

				// This is checked for every resource the page loads, so a do_not_show_popups
				// request ends the check for the session, returns to the main screen and closes
				// the dialog.
				if (url.contains("do_not_show_popups")) {
					((AppApplication) context.getApplicationContext()).needsToCheckGDPRForSession = false;
					reconnectManager.startMain();
					cdd.dismiss();
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// Returning true keeps the WebView from handling navigation itself, so the URL is
				// loaded explicitly in both branches; reaching dont_accept_policies also logs the
				// user out and closes the dialog.
				if (url.contains("dont_accept_policies")) {
					view.loadUrl(url);
					reconnectManager.logout();
					cdd.dismiss();

				} else {
					view.loadUrl(url);
				}

				return true;
			}
		});

		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(popupsUrl);

		webView.setBackgroundColor(context.getResources().getColor(R.color.white));

		cdd.setContent(webView);
		cdd.show();
	}
}
