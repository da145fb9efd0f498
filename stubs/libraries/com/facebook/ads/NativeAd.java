/*
 * Stand-in for com.facebook.ads.NativeAd (Facebook Audience Network SDK). The served versions do not
 * fit the calls (4.14.1 lacks AdListener.onLoggingImpression, 4.99.0+ dropped NativeAd.Image and
 * its getters) and would ask the network for ads; see /work/shared/DEPENDENCIES.md. Nothing is
 * requested here: every load reports "no fill" through the listener. As NativeAdsManager never
 * fills, no NativeAd is ever made; the class holds the members BooksAdapter reads.
 */
package com.facebook.ads;

import android.view.View;
import android.widget.ImageView;

public class NativeAd {

    public static class Image {
        private final String url;
        private final int width;
        private final int height;

        Image(String url, int width, int height) {
            this.url = url;
            this.width = width;
            this.height = height;
        }

        public String getUrl() {
            return url;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    private String adTitle;
    private String adBody;
    private String adSocialContext;
    private String adCallToAction;
    private Image adIcon;
    private Image adCoverImage;
    private View registeredView;

    NativeAd() {
    }

    public String getAdTitle() {
        return adTitle;
    }

    public String getAdBody() {
        return adBody;
    }

    public String getAdSocialContext() {
        return adSocialContext;
    }

    public String getAdCallToAction() {
        return adCallToAction;
    }

    public Image getAdIcon() {
        return adIcon;
    }

    public Image getAdCoverImage() {
        return adCoverImage;
    }

    /**
     * Downloads nothing (no network for ads here): the image view is left as it is.
     */
    public static void downloadAndDisplayImage(Image image, ImageView imageView) {
    }

    public void registerViewForInteraction(View view) {
        this.registeredView = view;
    }

    public void unregisterView() {
        this.registeredView = null;
    }
}
