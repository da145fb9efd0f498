/*
 * Shows a URL, passed as an extra, in a JavaScript-enabled WebView under a custom title bar with a
 * back button. A progress bar appears when a page starts loading and hides when it finishes, and
 * followed links load inside the same WebView. SyncService starts in onResume and stops in
 * onPause, in step with a logout broadcast receiver. When authentication is needed, the receiver
 * shows a reconnect dialog; on success it reruns the private setup, which rebuilds the layout and
 * loads the URL again.
 */
package com.fenteno.androidapp.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.broadcast.TraceReceiver;
import com.fenteno.androidapp.manager.ReconnectManager;
import com.fenteno.androidapp.service.SyncService;
import com.fenteno.androidapp.utils.Utils;

public class WebViewActivity extends AppCompatActivity {

	private static final String TAG = "WebViewActivity";

	protected Activity activity = this;
	protected Context context = this;

	protected ProgressBar progress;

	// Partes Controller
	private static final String SCREEN_STATS = "WebViewActivity";
	/**
	 * Read from the DEEP_LINKING_WEB_VIEW extra in the private onCreate and loaded by setWebView.
	 */
	protected String url;
	protected WebView webView;

	// Managers
	protected ReconnectManager reconnectManager;

	// Extras
	public static final String DEEP_LINKING_WEB_VIEW = "DEEP_LINKING_WEB_VIEW";

	/**
	 * Passes contentUrl as the extra that becomes the page loaded when the activity is set up.
	 */
	public static void launchDeepLinkingWebView(Context activity, String contentUrl) {
		Intent intent = new Intent(activity, WebViewActivity.class);
		intent.putExtra(WebViewActivity.DEEP_LINKING_WEB_VIEW, contentUrl);
		activity.startActivity(intent);
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// All setup is in the parameterless onCreate, so the reconnect path can rebuild the screen
		// without a Bundle.
		onCreate();
	}

	// Creamos con este metodo por si ha sido expulsado porque hemos ido a logar y volvemos a crear
	private void onCreate() {

		// Created before anything else so the receiver can use it as soon as it is registered.
		reconnectManager = new ReconnectManager(activity);

		if (getIntent().getExtras() != null &&
			getIntent().getExtras().getString(DEEP_LINKING_WEB_VIEW) != null) {
			url = getIntent().getExtras().getString(DEEP_LINKING_WEB_VIEW);
		}

		// On a rebuild the layout is set again and replaces the old views, so webView and progress
		// are looked up again below.
		setContentView(R.layout.activity_webview);

		webView = (WebView) findViewById(R.id.webView);
		progress = (ProgressBar) findViewById(R.id.progressBar);

		setActionBar(context.getString(R.string.app_name));
		Utils.overrideFonts(context, findViewById(android.R.id.content));

		setWebView();
	}

	// Partes Controller
	private void setWebView() {

		// Hidden until onPageStarted shows it for the first load.
		progress.setVisibility(View.GONE);

		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);
		// Wide viewport plus overview mode fits the page to the screen width; zoom works by pinch,
		// because the built-in zoom controls are enabled but not displayed.
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setJavaScriptEnabled(true);

		class ThisWebViewClient extends WebViewClient {


			@Override public void onPageFinished(WebView view, String url) {
				progress.setVisibility(View.GONE);
				progress.setProgress(100);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				progress.setVisibility(View.VISIBLE);
				progress.setProgress(0);
				super.onPageStarted(view, url, favicon);
			}

			/**
			 * Loading the URL in this view and returning true keeps every followed link inside the
			 * WebView.
			 */
			@Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		}

		webView.setWebViewClient(new ThisWebViewClient());
		webView.loadUrl(url);
		progress.setProgress(0);
	}

	private void setActionBar(String title) {

		// Title
		((TextView) findViewById(R.id.textTitle)).setText(title.toUpperCase());

		// Download
		findViewById(R.id.iconDownload).setVisibility(View.INVISIBLE);

		// Back
		findViewById(R.id.iconBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
	}

	// Fin Partes Controller

	@Override
	protected void onPause() {
		// Toasts, the sync service and the receiver are all stopped here, matching what onResume
		// starts.
		SuperActivityToast.cancelAllSuperActivityToasts();
		// PARAMOS EL SERVICIO
		SyncService.stopService(getApplicationContext());
		unregisterReceiver(tr);
		super.onPause();
	}

	TraceReceiver tr = new TraceReceiver() {
		@Override protected void onAuthNeeded() {
			reconnectManager.showReconnectDialog(new ReconnectManager.ReconnectListener() {
				@Override public void onReconnectSuccess() {
					// Runs the private setup again, which reloads the layout and the URL.
					WebViewActivity.this.onCreate();
				}

				@Override public void onReconnectError() {
					reconnectManager.logout();
				}
			});
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		//IniciamosServicio
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			ContextCompat.startForegroundService(this, new Intent(getApplicationContext(), SyncService.class));
		}else {
			startService(new Intent(getApplicationContext(), SyncService.class));
		}
		// REGISTRAR RECIVER

		registerReceiver(tr, new IntentFilter("com.fenteno.androidapp.intent.action.LOGOUT"));
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}
}
