/*
 * Stand-in for com.facebook.ads.AdView (Facebook Audience Network SDK). The served versions do not
 * fit the calls (4.14.1 lacks AdListener.onLoggingImpression, 4.99.0+ dropped NativeAd.Image and
 * its getters) and would ask the network for ads; see /work/shared/DEPENDENCIES.md. Nothing is
 * requested here: every load reports "no fill" through the listener. The view stays empty.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout implements Ad {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdListener adListener;
    private boolean destroyed = false;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    /**
     * Reports onError with AdError.NO_FILL, posted to the main thread.
     */
    @Override
    public void loadAd() {
        final AdListener listener = adListener;
        if (listener == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed) {
                    listener.onError(AdView.this, AdError.NO_FILL);
                }
            }
        });
    }

    @Override
    public void destroy() {
        destroyed = true;
        mainHandler.removeCallbacksAndMessages(null);
        adListener = null;
    }
}
