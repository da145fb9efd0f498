/*
 * Fetches a welcome message URL for the signed-in user and, if one is returned, shows that page in
 * a web view inside a dialog. Any reply, error or failed request sets messageShown, after which
 * further calls to shouldShowMessage on the same instance return at once. The dialog closes from
 * its exit button or once the page loads or navigates to a URL containing the end marker. A
 * progress dialog covers the page load.
 */
package com.fenteno.androidapp.manager;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.jalrator.apiclient.connection.retrofit.SymbolsApiManager;
import com.jalrator.apiclient.model.User;
import com.jalrator.apiclient.model.error.SymbolsError;
import com.jalrator.apiclient.model.message.SubscriptorMessage;
import com.jalrator.apiclient.utils.Log;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.AppApplication;
import com.fenteno.androidapp.utils.Constants;
import com.fenteno.androidapp.utils.StringUtils;
import com.fenteno.androidapp.views.CustomDialog;

public class SubscriptorMessageManager {

    private static final String TAG = "SubscriptorMessageManager";

    private Context context;
    private SymbolsApiManager symbolsApiManager;
    /**
     * The user and base URL are read once in the constructor, so this instance keeps using the
     * token it started with.
     */
    private User user;
    /**
     * Set in every callback, including errors, so the server is asked again only while no answer
     * has arrived yet.
     */
    private boolean messageShown = false;


    public SubscriptorMessageManager(Context context) {
        this.context = context;
        this.user = ((AppApplication) context.getApplicationContext()).getMyUser();
        this.symbolsApiManager = new SymbolsApiManager(Constants.getBaseUrl());
    }

    public void shouldShowMessage() {

        if (messageShown) {
            return;
        }

        symbolsApiManager.getSubscriptorMessage(user.getAuth_token(), new SymbolsApiManager.Callback<SubscriptorMessage>() {

            @Override
            public void onSuccess(SubscriptorMessage response, String code) {
                messageShown = true;

                // An empty URL means there is nothing to show; the flag is still set so the
                // request is not repeated.
                if (!StringUtils.isEmpty(response.getUrlMessage())) {
                    showMessage(response.getUrlMessage());
                }

            }

            @Override
            public void onError(SymbolsError error, String code) {
                messageShown = true;
            }

            @Override
            public void onRequestFailed(String errorMessage, Throwable t) {
                messageShown = true;
            }

        });

    }

    private void showMessage(String url) {
        createMessageDialog(url);
    }

    private void createMessageDialog(String url) {

        // The exit button only closes the dialog; the web view is discarded with it.
        final CustomDialog cdd = new CustomDialog(context, true);
        cdd.setTextTitle(context.getString(R.string.welcome));
        cdd.setColorParent(R.color.white);
        cdd.setTextOkButton(context.getString(R.string.exit));
        cdd.setOnClickListenerOkButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cdd.dismiss();
            }
        });

        final WebView web = new WebView(context);

        LinearLayout.LayoutParams l2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        l2.gravity = Gravity.CENTER;
        l2.setMargins(10, 10, 10, 10);
        web.setLayoutParams(l2);

        // Indeterminate progress shown before loading starts and dismissed from onPageFinished.
        final ProgressDialog pd = ProgressDialog.show(context, "", context.getString(R.string.info_loading_data), true);

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cmsg) {
                Log.w(TAG, "onConsoleMessage: " + cmsg.message());

                return super.onConsoleMessage(cmsg);
            }
        });

        web.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // Each finished page calls dismiss; after the first it has no visible effect.
                pd.dismiss();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

            }

            @Override
            public void onFormResubmission(WebView view, Message dontResend, Message resend) {
                super.onFormResubmission(view, dontResend, resend);
                Log.w(TAG, "onFormResubmission: " + resend.toString());
            }

            // Any resource whose URL contains the end marker closes the dialog, which catches the
            // marker even when the page requests it rather than navigating to it.
            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                Log.w(TAG, "onLoadResource: " + url);
                if (url.contains("end/subscriber_message.json")) {
                    cdd.dismiss();
                }
            }

            // Returning true keeps every link inside this web view rather than an external
            // browser; the marker URL is still loaded before the dialog closes.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.contains("end/subscriber_message.json")) {
                    view.loadUrl(url);
                    cdd.dismiss();
                } else {
                    view.loadUrl(url);
                }
                return true;
            }
        });

        WebSettings webSettings = web.getSettings();
        // JavaScript is enabled before loadUrl so the first page already runs with it.
        webSettings.setJavaScriptEnabled(true);
        web.loadUrl(url);
        web.setBackgroundColor(context.getResources().getColor(R.color.white));

        cdd.setContent(web);
        cdd.show();

    }
}
