/*
 * Stand-in for com.smartadserver.android.library.SASInterstitialView (Smart AdServer display SDK,
 * old 6.x API). Not served: the SDK is not on the package registries reachable here (see
 * /work/shared/DEPENDENCIES.md). An interstitial that loads no ad and never shows (see
 * SASAdView.loadAd).
 */
package com.smartadserver.android.library;

import android.content.Context;

import com.smartadserver.android.library.ui.SASAdView;

public class SASInterstitialView extends SASAdView {

    public SASInterstitialView(Context context) {
        super(context);
    }
}
