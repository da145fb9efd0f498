/*
 * Drives advertising for one activity: a Facebook banner placed in a given layout, a full-screen
 * interstitial, native ads for a book list, and a promotional banner through BannerTime. Each
 * public entry point first checks the user and does nothing for premium users or while a promotion
 * is active. A non-fixed banner runs a cycle on two java.util.Timer threads: scheludeBannerShow
 * loads an ad and leaves it up for 20 seconds, then scheludeBannerHide hides it for 60 seconds and
 * starts the next show, while cancelBannerTimer breaks the cycle. Timer callbacks and the timer
 * methods synchronize on this instance, and visibility changes are posted to the UI thread.
 */
package com.fenteno.androidapp.manager;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;
import com.telvifen.bannertime.BannerTime;
import com.jalrator.apiclient.model.User;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.AppApplication;
import com.fenteno.androidapp.activities.PremiumActivity;
import com.fenteno.androidapp.activities.ReaderPagerActivity;
import com.fenteno.androidapp.adapters.BooksAdapter;
import com.fenteno.androidapp.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

public class AdManager {

    private static final String TAG = "AdManager";

    /**
     * Banner cycle lengths in milliseconds: 20 000 ms visible, then 60 000 ms hidden.
     */
    private static final long SHOW_TIME = 20 * 1000;
    private static final long HIDE_TIME = 60 * 1000;

    private static final long SHOW_TIME_BANNER_READER = 10 * 1000;
    private static final long HIDE_TIME_BANNER_READER = 120 * 1000;

    /**
     * Delay in milliseconds before the task scheduled when an interstitial is displayed runs.
     */
    private static final long HIDE_TIME_INTERSTITIAL = 10 * 1000;

    /**
     * Placement IDs passed to the ad objects; which one is used depends on the ad kind and on
     * whether the host is ReaderPagerActivity.
     */
    private static final String NATVE_AD_PLACEMENT_ID 			= "YOUR_NATIVE_AD_PLACEMENT_ID";
    private static final String BANNER_PLACEMENT_ID_READER 		= "YOUR_READER_BANNER_PLACEMENT_ID";
    private static final String BANNER_PLACEMENT_ID				= "YOUR_BANNER_PLACEMENT_ID";
    private static final String INTERSTITIAL_PLACEMENT_ID 		= "YOUR_INTERSTITIAL_PLACEMENT_ID";
    private static final String INTERSTITIAL_PLACEMENT_ID_READER 	= "YOUR_READER_INTERSTITIAL_PLACEMENT_ID";


    /**
     * Each task field holds the one task allowed to act; cancelBannerTimer nulls them, and a
     * running task checks that it is still the stored one before going on.
     */
    private TimerTask timerTaskShow;
    private Timer timerShow;

    private TimerTask timerTaskHide;
    private Timer timerHide;

    private TimerTask timerTaskHideInterstitial;
    private Timer timerHideInsterstitial;

    /**
     * Host activity, used as the ad context, for runOnUiThread and for the finishing check before
     * an interstitial is shown.
     */
    private Activity mActivity;
    private AdView mFacebookAdView;
    private InterstitialAd mInterstitialFacebookView;

    /**
     * Container that is shown and hidden; it may be null here, but the banner methods dereference
     * it.
     */
    private LinearLayout mBannerLayoutContent;
    /**
     * Read once from the application at construction and checked by loadBanner and
     * loadInterstitial.
     */
    private User mUser;

    public AdManager(Activity activity, LinearLayout bannerLayoutContent) {
        this.mActivity = activity;
        this.mUser = AppApplication.getApplication(activity).getMyUser();
        this.mBannerLayoutContent = bannerLayoutContent;

        // Tablets get a 90 dp high banner and phones a 50 dp one; the reader activity uses its own
        // placement ID in both cases.
        if(Utils.isTableta(mActivity)){
            if (!(mActivity instanceof ReaderPagerActivity)) {
                this.mFacebookAdView = new AdView(mActivity, BANNER_PLACEMENT_ID, AdSize.BANNER_HEIGHT_90);
            }else {
                this.mFacebookAdView = new AdView(mActivity, BANNER_PLACEMENT_ID_READER, AdSize.BANNER_HEIGHT_90);
            }
        }else{
            if (!(mActivity instanceof ReaderPagerActivity)) {
                this.mFacebookAdView = new AdView(mActivity, BANNER_PLACEMENT_ID, AdSize.BANNER_HEIGHT_50);
            }else {
                this.mFacebookAdView = new AdView(mActivity, BANNER_PLACEMENT_ID_READER, AdSize.BANNER_HEIGHT_50);
            }
        }
        // Without a container the AdView is created but never attached to any layout.
        if(mBannerLayoutContent != null){
            this.mBannerLayoutContent.addView(this.mFacebookAdView);
        }
        if (!(mActivity instanceof ReaderPagerActivity)) {
            this.mInterstitialFacebookView = new InterstitialAd(mActivity, INTERSTITIAL_PLACEMENT_ID);
        }else{
            this.mInterstitialFacebookView = new InterstitialAd(mActivity, INTERSTITIAL_PLACEMENT_ID_READER);
        }
    }

    public void loadBanner() {
        loadBanner(false);
    }

    /**
     * true shows the container at once and loads one ad with no timed cycle; false starts the
     * show/hide cycle. A failed fixed load still enters the hide and retry cycle through its error
     * handler.
     */
    public void loadBanner(boolean fixedBanner) {
        // Premium or promoted users get nothing, and not even the timers are created.
        if (mUser.isUserPremium() || mUser.isPromotionActive()){

        } else {
            // Timers are created on first use and reused, so repeated calls do not start extra
            // timer threads; scheludeBannerShow and scheludeBannerHide need them to exist.
            if (this.timerShow == null) {
                this.timerShow = new Timer();
            }

            if (this.timerHide == null) {
                this.timerHide = new Timer();
            }

            if(fixedBanner){
                loadFixedBannerAd();
            }else{
                scheludeBannerShow();
            }
        }
    }

    public void loadInterstitial() {
        if(mUser.isUserPremium() || mUser.isPromotionActive()){

        }else {
            loadInsertialAd();
        }
    }

    /**
     * Hides the container until the ad arrives, so an empty slot is not shown during loading.
     */
    private void loadBannerAd() {
        mBannerLayoutContent.setVisibility(View.GONE);
        mFacebookAdView.setAdListener(new AdListener() {

            @Override
            public void onError(Ad ad, AdError adError) {
                Log.e(TAG, adError.getErrorMessage());
                // A failed load drops any pending show or hide task, hides the banner and, after
                // the hidden period, tries again through scheludeBannerShow.
                cancelBannerTimer();
                scheludeBannerHide();
            }

            @Override
            public void onAdLoaded(Ad ad) {
                showBanner();
            }

            @Override
            public void onAdClicked(Ad ad) {}

            @Override
            public void onLoggingImpression(Ad ad) {}
        });
        mFacebookAdView.loadAd();
    }

    private void loadFixedBannerAd() {
        // Unlike loadBannerAd, the container is made visible before the ad loads.
        mBannerLayoutContent.setVisibility(View.VISIBLE);
        mFacebookAdView.setAdListener(new AdListener() {

            @Override
            public void onError(Ad ad, AdError adError) {
                Log.e(TAG, adError.getErrorMessage());
                cancelBannerTimer();
                scheludeBannerHide();
            }

            @Override
            public void onAdLoaded(Ad ad) {
                showBanner();
            }

            @Override
            public void onAdClicked(Ad ad) {}

            @Override
            public void onLoggingImpression(Ad ad) {}
        });
        mFacebookAdView.loadAd();
    }

    private void loadInsertialAd() {
        if(this.timerHideInsterstitial == null) {
            this.timerHideInsterstitial = new Timer();
        }
        mInterstitialFacebookView.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                Log.i(TAG, "onInterstitialDisplayed");
                try{
                    timerTaskHideInterstitial = new TimerTask() {
                        @Override
                        public void run() {
                            Log.i(TAG, "timerTaskHideInterstitial");
                        }
                    };
                    // Runs once after 10 s and only logs; an exception while scheduling is
                    // swallowed so the displayed callback never throws.
                    timerHideInsterstitial.schedule(timerTaskHideInterstitial, HIDE_TIME_INTERSTITIAL);
                }catch (Exception e){

                }
                // Interstitial ad is shown.
            }
            
            @Override
            public void onInterstitialDismissed(Ad ad) {
            	// Interstitial dismissed callback
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                Log.e(TAG, adError.getErrorMessage());
                // Ad error callback
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Shows the interstitial as soon as it loads, but not into an activity that is
                // finishing.
                if(mInterstitialFacebookView != null && !mActivity.isFinishing()) {
                    mInterstitialFacebookView.show();
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
            	// Ad clicked callback
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            	// Ad impression logged callback
            }
        });

        mInterstitialFacebookView.loadAd();
    }

    public static void loadNativeAd(final Context context, final BooksAdapter adapter){
        if(context != null) {
            if (!AppApplication.getApplication(context).getMyUser().isUserPremium() && !AppApplication.getApplication(context).getMyUser().isPromotionActive()) {
                // Requests up to 5 native ads but inserts only the first one into the adapter; on
                // error nothing is added.
                final NativeAdsManager manager = new NativeAdsManager(context, NATVE_AD_PLACEMENT_ID, 5);
                manager.setListener(new NativeAdsManager.Listener() {
                    @Override
                    public void onAdsLoaded() {
                        NativeAd nativeAd = manager.nextNativeAd();
                        adapter.addNativeAd(nativeAd);
                    }

                    @Override
                    public void onAdError(AdError adError) {
                    }
                });
                manager.loadAds();
            }
        }
    }

    private void showBanner() {
        // Timer callbacks run on a background thread, so the visibility change is posted to the UI
        // thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mBannerLayoutContent.setVisibility(View.VISIBLE);
            }
        });
    }

    public void hideBanner() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mBannerLayoutContent.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Cancels both pending tasks and clears the fields, so a task that has already started finds
     * it is no longer current and ends the cycle.
     */
    public synchronized void cancelBannerTimer() {
        if (this.timerTaskShow != null) {
            this.timerTaskShow.cancel();
            this.timerTaskShow = null;
        }

        if (this.timerTaskHide != null) {
            this.timerTaskHide.cancel();
            this.timerTaskHide = null;
        }
    }

    /**
     * Each call reloads the banner ad and schedules the switch to the hidden phase SHOW_TIME
     * later; exceptions, such as a missing timer, are swallowed and no task runs.
     */
    public synchronized void scheludeBannerShow() {
        try {
            loadBannerAd();
            timerTaskShow = new TimerTask() {
                @Override
                public void run() {
                    synchronized (AdManager.this) {
                        // Skips the work if this task was cancelled or replaced meanwhile; after
                        // cancelBannerTimer the field is null, so the cycle stops here.
                        if (timerTaskShow == this) {
                            scheludeBannerHide();
                        }
                    }
                }
            };
            timerShow.schedule(timerTaskShow, SHOW_TIME);
        }catch (Exception e){

        }
    }

    /**
     * Hides the banner at once, then after HIDE_TIME starts a new show phase, which loads a fresh
     * ad.
     */
    private synchronized void scheludeBannerHide() {
        hideBanner();
        this.timerTaskHide = new TimerTask() {
            @Override
            public void run() {
                synchronized (AdManager.this) {
                    // Same check as in the show task: only the current hide task may restart the
                    // cycle.
                    if (timerTaskHide == this) {
                        scheludeBannerShow();
                    }
                }
            }
        };
        timerHide.schedule(this.timerTaskHide, HIDE_TIME);
    }

    public void destroyBanner() {
        if(mFacebookAdView != null) {
            mFacebookAdView.destroy();
        }
    }

    public void destroyInterstitial() {
        if(mInterstitialFacebookView != null) {
            mInterstitialFacebookView.destroy();
        }
    }

    /**
     * Configures BannerTime to be shown for 10 000 ms and hidden for 120 000 ms, with an image, a
     * later button and an accept button; accepting opens PremiumActivity, so context must be an
     * Activity.
     */
    public static void show24symbolsAd(final Context context) {
        User user = AppApplication.getApplication(context).getMyUser();
        if(user.isUserPremium() || user.isPromotionActive()){

        } else {
            BannerTime.init(context);
            BannerTime.shownTime(10000);
            BannerTime.hiddenTime(120000);
            BannerTime.imageBanner("https://www.readerapp.example/assets/team/team_banner.jpg", true);
            BannerTime.withKOButton(R.drawable.layout_bg_selector_grayblack_blue, context.getString(R.string.later), R.color.white);
            BannerTime.withOKButton(R.drawable.layout_bg_selector_buttons_reader, context.getString(R.string.accept), R.color.white);
            BannerTime.background(R.color.white);
            BannerTime.imageBannerPlaceholder(R.drawable.bg_intro_phones_1);
            BannerTime.show(new BannerTime.BannerTimeListener() {
                @Override
                public void onShow() {
                }

                @Override
                public void onClickKO() {
                }

                @Override
                public void onClickOk() {
                    PremiumActivity.launch((Activity) context);
                }

                @Override
                public void onDismiss() {
                }

                @Override
                public void onClickImage() {

                }
            });
        }
    }

    /**
     * Pauses BannerTime only for users who would have been shown it, mirroring the check in
     * show24symbolsAd.
     */
    public static void pause24symbolsAd(final Context context) {
        User user = AppApplication.getApplication(context).getMyUser();
        if(user.isUserPremium() || user.isPromotionActive()){

        } else {
            BannerTime.onPause();
        }
    }

}
