/*
 * Stand-in for com.facebook.ads.AdSize (Facebook Audience Network SDK). The served versions do not
 * fit the calls (4.14.1 lacks AdListener.onLoggingImpression, 4.99.0+ dropped NativeAd.Image and
 * its getters) and would ask the network for ads; see /work/shared/DEPENDENCIES.md. Nothing is
 * requested here: every load reports "no fill" through the listener.
 */
package com.facebook.ads;

public class AdSize {

    /**
     * Full-width banners, 50 or 90 dp high.
     */
    public static final AdSize BANNER_HEIGHT_50 = new AdSize(50);
    public static final AdSize BANNER_HEIGHT_90 = new AdSize(90);

    private final int height;

    private AdSize(int height) {
        this.height = height;
    }

    public int getHeight() {
        return height;
    }
}
