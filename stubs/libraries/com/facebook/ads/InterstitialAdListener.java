/*
 * Stand-in for com.facebook.ads.InterstitialAdListener (Facebook Audience Network SDK). The served versions do not
 * fit the calls (4.14.1 lacks AdListener.onLoggingImpression, 4.99.0+ dropped NativeAd.Image and
 * its getters) and would ask the network for ads; see /work/shared/DEPENDENCIES.md. Nothing is
 * requested here: every load reports "no fill" through the listener.
 */
package com.facebook.ads;

public interface InterstitialAdListener extends AdListener {
    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}
