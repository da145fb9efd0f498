/*
 * Shows a GDPR consent page in the inherited web view screen and reads the user's choice from URLs
 * the page loads. launchWebView passes the page URL under the "DEEP_LINKING_WEB_VIEW" extra. After
 * super.onCreate it installs a chrome client that only logs and a web client that drives the
 * inherited progress bar. A loaded resource whose URL contains "do_not_show_popups" clears the
 * session's GDPR check flag, opens the main screen and closes this one. A navigation containing
 * "dont_accept_policies" logs the user out and closes the screen.
 */
package com.fenteno.androidapp.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenteno.androidapp.manager.ReconnectManager;

public class GDPRWebViewActivity extends WebViewActivity {

    private static final String SCREEN_STATS = "GDPRWebViewActivity";
    private static final String TAG = "GDPRWebViewActivity";


    public static void launchWebView(Context context, String gdprUrl) {
        Intent intent = new Intent(context, GDPRWebViewActivity.class);

        intent.putExtra("DEEP_LINKING_WEB_VIEW", gdprUrl);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Final so the anonymous clients below can use it.
        final ReconnectManager reconnectManager = new ReconnectManager(activity);

        // Each override logs the event and then defers to the default behaviour.
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.w(TAG, "onConsoleMessage: " + cm.message());
                return super.onConsoleMessage(cm);
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                Log.w(TAG, "onCreateWindow: " + resultMsg.toString());
                return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                Log.w(TAG, "onJsAlert: " + result.toString());
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                Log.w(TAG, "onJsConfirm: " + result.toString());
                return super.onJsConfirm(view, url, message, result);
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                Log.w(TAG, "onJsPrompt: " + result.toString());
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }
        });


        // Shows the progress bar at 0 on page start and hides it at 100 on finish.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.GONE);
                progress.setProgress(100);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progress.setVisibility(View.VISIBLE);
                progress.setProgress(0);

                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onFormResubmission(WebView view, Message dontResend, Message resend) {
                super.onFormResubmission(view, dontResend, resend);
                Log.w(TAG, "onFormResubmission: " + resend.toString());
            }

            // Runs for every subresource, so the accept marker matches any resource URL, not only
            // page navigations.
            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                Log.w(TAG, "onLoadResource: " + url);

                // The page signals that the policies were accepted
                if (url.contains("do_not_show_popups")) {
                    ((AppApplication) context.getApplicationContext()).needsToCheckGDPRForSession = false;
                    reconnectManager.startMain();
                    finish();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // On rejection the URL still loads, then the user is logged out and the screen
                // closed.
                if (url.contains("dont_accept_policies")) {
                    view.loadUrl(url);
                    reconnectManager.logout();
                    finish();
                } else {
                    view.loadUrl(url);
                }

                // Returning true means this client handled the URL; every navigation is loaded in
                // this same view.
                return true;
            }
        });
    }
}
