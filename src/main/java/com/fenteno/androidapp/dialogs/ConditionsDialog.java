/*
 * Shows the privacy policy or the license agreement as a web page inside a CustomDialog. Both
 * public methods build the URL from Constants.getBaseUrl, a fixed path and the device language as
 * the locale value, e.g. language "es" gives .../privacy_policy?locale=es. They pass the URL to
 * createWebview, which also puts up a progress dialog that stays until the page finishes loading.
 */
package com.fenteno.androidapp.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.Gravity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.fenteno.androidapp.R;
import com.fenteno.androidapp.utils.Constants;
import com.fenteno.androidapp.utils.Utils;
import com.fenteno.androidapp.views.CustomDialog;

import java.util.Locale;

public class ConditionsDialog {
    public static void showPrivacity(Activity mActivity) {
        CustomDialog cd;
        // On extra-large screens the dialog is sized to 70% of the screen width and 95% of its
        // height, e.g. 1600x2560 px gives 1120x2432; otherwise the boolean CustomDialog
        // constructor is used.
        if (Utils.isXlarge(mActivity)) {
            int anchoPantalla = (int) (Utils.getAnchoPantalla(mActivity) * 0.7);
            int altoPantalla = (int) (Utils.getAltoPantalla(mActivity) * 0.95);
            cd = new CustomDialog(mActivity, anchoPantalla, altoPantalla);
        } else {
            cd = new CustomDialog(mActivity, true);
        }

        StringBuilder sb = new StringBuilder();
        sb.append(Constants.getBaseUrl());
        sb.append("/privacy_policy?locale=");
        sb.append(Locale.getDefault().getLanguage());
        String urlPrivacyPolicy = sb.toString();

        cd.setTextTitle(mActivity.getString(R.string.privacity_policy));
        cd.setContent(createWebview(urlPrivacyPolicy, mActivity));
        cd.show();
    }

    public static void showConditions(Activity mActivity) {
        CustomDialog cd;

        // Same sizing rule as showPrivacity; only the path and title differ.
        if (Utils.isXlarge(mActivity)) {
            int anchoPantalla = (int) (Utils.getAnchoPantalla(mActivity) * 0.7);
            int altoPantalla = (int) (Utils.getAltoPantalla(mActivity) * 0.95);
            cd = new CustomDialog(mActivity, anchoPantalla, altoPantalla);
        } else {
            cd = new CustomDialog(mActivity, true);
        }

        StringBuilder sb = new StringBuilder();
        sb.append(Constants.getBaseUrl());
        sb.append("/license_agreement?locale=");
        sb.append(Locale.getDefault().getLanguage());
        String urlAgreement = sb.toString();

        cd.setTextTitle(mActivity.getString(R.string.service_conditions));
        cd.setContent(createWebview(urlAgreement, mActivity));
        cd.show();
    }

    /**
     * The progress dialog appears as soon as the view is built, before the CustomDialog is shown,
     * and onPageFinished dismisses it. Because a WebViewClient is set, links followed on the page
     * load inside this view instead of being handed to another app.
     */
    private static WebView createWebview(String url, Activity mActivity) {
        WebView view = new WebView(mActivity);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        // Margins are in pixels: 10 on every side, centered in the parent.
        layoutParams.setMargins(10, 10, 10, 10);
        view.setLayoutParams(layoutParams);
        final ProgressDialog pd = ProgressDialog.show(mActivity, "", mActivity.getString(R.string.info_loading_data), true);
        view.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (pd.isShowing() && pd != null) {
                    pd.dismiss();
                }
            }
        });
        view.loadUrl(url);
        return view;
    }
}
