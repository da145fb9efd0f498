/*
 * Stand-in for com.smartadserver.android.library.SASBannerView (Smart AdServer display SDK, old
 * 6.x API). Not served: the SDK is not on the package registries reachable here (see
 * /work/shared/DEPENDENCIES.md). An empty banner view that loads no ad (see SASAdView.loadAd).
 */
package com.smartadserver.android.library;

import android.content.Context;
import android.util.AttributeSet;

import com.smartadserver.android.library.ui.SASAdView;

public class SASBannerView extends SASAdView {

    public SASBannerView(Context context) {
        super(context);
    }

    public SASBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
