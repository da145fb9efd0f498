/*
 * Stand-in for com.smartadserver.android.library.ui.SASAdView (Smart AdServer display SDK, old 6.x
 * API). Not served: the SDK is not on the package registries reachable here (see
 * /work/shared/DEPENDENCIES.md). This view stays empty: loadAd asks no server and answers "no ad
 * to deliver" through the handler's adLoadingFailed, posted to the main thread.
 */
package com.smartadserver.android.library.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.smartadserver.android.library.model.SASAdElement;

import java.util.ArrayList;
import java.util.List;

public class SASAdView extends FrameLayout {

    public interface AdResponseHandler {
        void adLoadingCompleted(SASAdElement adElement);

        void adLoadingFailed(Exception e);
    }

    public interface OnStateChangeListener {
        void onStateChanged(StateChangeEvent event);
    }

    public static class StateChangeEvent {
        private final int type;

        public StateChangeEvent(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnStateChangeListener> stateChangeListeners = new ArrayList<OnStateChangeListener>();
    private View loaderView;
    private boolean destroyed = false;

    public SASAdView(Context context) {
        super(context);
    }

    public SASAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Reports "no ad" to handler; nothing is requested and the view stays empty.
     */
    public void loadAd(int siteId, String pageId, int formatId, boolean master, String target,
                       final AdResponseHandler handler) {
        if (handler == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed) {
                    handler.adLoadingFailed(new Exception("No ad to deliver (no ad server in this build)"));
                }
            }
        });
    }

    public void addStateChangeListener(OnStateChangeListener listener) {
        if (listener != null) {
            stateChangeListeners.add(listener);
        }
    }

    /**
     * Kept for the caller; as no ad ever loads, it is never shown.
     */
    public void setLoaderView(View loader) {
        this.loaderView = loader;
    }

    /**
     * No ad is ever shown, so no key is handled.
     */
    public boolean handleKeyUpEvent(int keyCode, KeyEvent event) {
        return false;
    }

    public void onDestroy() {
        destroyed = true;
        mainHandler.removeCallbacksAndMessages(null);
        stateChangeListeners.clear();
        loaderView = null;
    }
}
