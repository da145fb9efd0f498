/*
 * Shows a grid of books under a custom title bar. The grid is chosen either by a path or by a
 * publisher and category. Callers start the activity through one of the two launch overloads, and
 * onCreate reads their extras back to pick the fragment placed in content_frame. Users without
 * premium or an active promotion get a banner through an ad manager. While resumed, the activity
 * listens for a logout broadcast and then offers a reconnect dialog that either returns to the
 * main screen or logs out. Pause, stop and destroy cancel the banner timers and release the ad
 * objects.
 */
package com.fenteno.androidapp.activities;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.smartadserver.android.library.SASBannerView;
import com.smartadserver.android.library.SASInterstitialView;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.ui.SASAdView;
import com.jalrator.apiclient.model.User;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.broadcast.TraceReceiver;
import com.fenteno.androidapp.fragments.GridBookFragment;
import com.fenteno.androidapp.fragments.GridPublisherBookFragment;
import com.fenteno.androidapp.manager.AdManager;
import com.fenteno.androidapp.manager.ReconnectManager;
import com.fenteno.androidapp.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

public class GridBookActivity extends AppCompatActivity {

    private static final String TAG = "GridBookActivity";

    /**
     * Intent extra keys shared by both launch overloads and onCreate. A key missing from the
     * intent reads back as null for strings and as 0 for ints.
     */
    private static final String EXTRA1 = "NAME";
    private static final String EXTRA2 = "PATH";
    private static final String EXTRA3 = "PUBLISHER_ID";
    private static final String EXTRA4 = "CATEGORY_ID";

    private static final long SHOW_TIME = 20 * 1000;
    private static final long HIDE_TIME = 60 * 1000;

    private Context context = this;

    private Fragment gridBookFragment;

    AdManager adManager;
    private TimerTask timerTaskShow;
    private TimerTask timerTaskHide;
    private Timer timerShow;
    private Timer timerHide;

    private String name;
    private String path;
    private int publisherId;
    private int categoryId;
    private User user;


    SASBannerView mBannerView;
    SASInterstitialView mInterstitialView;
    SASAdView.AdResponseHandler interstitialResponseHandler;

    /**
     * Path-based entry. No PUBLISHER_ID extra is set, so onCreate reads publisherId as 0 and shows
     * the path grid.
     */
    public static void launch(Context context, String name, String path) {
        Intent intent = new Intent(context, GridBookActivity.class);
        intent.putExtra(EXTRA1, name);
        intent.putExtra(EXTRA2, path);
        context.startActivity(intent);
    }

    /**
     * Publisher entry. PATH is left unset and reads back as null. A publisherId of 0 passed here
     * would still route to the path grid, since 0 is the value onCreate uses to choose it.
     */
    public static void launch(Context context, String name, int publisherId, int categoryId) {
        Intent intent = new Intent(context, GridBookActivity.class);
        intent.putExtra(EXTRA1, name);
        intent.putExtra(EXTRA3, publisherId);
        intent.putExtra(EXTRA4, categoryId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);
        if (getIntent().getExtras() != null) {
            // All four keys are read whichever overload was used; a path launch, for example,
            // gives publisherId 0 and categoryId 0.
            this.name = getIntent().getExtras().getString(EXTRA1);
            this.path = getIntent().getExtras().getString(EXTRA2);
            this.publisherId = getIntent().getExtras().getInt(EXTRA3);
            this.categoryId = getIntent().getExtras().getInt(EXTRA4);
        }
        setActionBar(this.name);
        // For example, launch(ctx, "Novels", "/x") leaves 0 here and builds a GridBookFragment,
        // while launch(ctx, "Novels", 12, 3) builds a GridPublisherBookFragment for publisher 12
        // and category 3.
        if (this.publisherId == 0) {
            gridBookFragment = new GridBookFragment(this.name, null, this.path);
        }
        else{
            gridBookFragment = new GridPublisherBookFragment(this.name, null, this.publisherId, this.categoryId);
        }
        // replace removes any fragment already held by content_frame before adding the new grid.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, gridBookFragment).commit();
        // The user must be loaded before initAds, which reads its premium and promotion flags.
        user = AppApplication.getApplication(context).getMyUser();
        // Created here, before onResume registers traceReceiver, so the receiver never sees a null
        // reconnectManager.
        reconnectManager = new ReconnectManager(this);
        initAds();
    }

    /**
     * The title must not be null because it is upper-cased directly. The back icon behaves like
     * the system back key.
     */
    private void setActionBar(String title) {
        ((TextView) findViewById(R.id.textTitle)).setText(title.toUpperCase());
        ((ImageView) findViewById(R.id.iconOption)).setImageResource(R.drawable.search_users_icon);
        findViewById(R.id.iconOption).setPadding(5,5,5,5);
        findViewById(R.id.iconOption).setVisibility(View.INVISIBLE);
        findViewById(R.id.iconOption).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        findViewById(R.id.iconBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void initAds(){
        // Ads load only when the user is neither premium nor in an active promotion. Otherwise
        // adManager stays null, which is why the lifecycle methods check it before use.
        if(!user.isUserPremium() && !user.isPromotionActive()) {
            LinearLayout adsFacebookLayout = (LinearLayout) findViewById(R.id.bannerFBLayout);
            adManager = new AdManager(this, adsFacebookLayout);
            adManager.loadBanner();
        }
    }

    private void loadBanner(){
        this.mBannerView =(SASBannerView)findViewById(R.id.banner);
        mBannerView.setVisibility(View.GONE);
        SASAdView.AdResponseHandler handler = new SASAdView.AdResponseHandler() {
            @Override
            public void adLoadingFailed(Exception e) {
                hideBanner();
            }

            @Override
            public void adLoadingCompleted(SASAdElement sasAdElement) {
                showBanner();
            }
        };

        if(Utils.isTableta(context)) {
            mBannerView.loadAd(57132, "429390", 24187, true, "", handler);
        }else{
            mBannerView.loadAd(57134, "429394", 24079, true, "", handler);
        }
    }

    @Override
    protected void onStop() {
        // Cancels this activity's own show and hide tasks once the screen is no longer visible.
        cancelBannerTimer();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Each ad reference is null-checked before release because ads may never have been
        // created; the ad manager drops its banner, interstitial and timer.
        if (mInterstitialView != null){
            mInterstitialView.onDestroy();
        }
        if (mBannerView != null){
            mBannerView.onDestroy();
        }
        cancelBannerTimer();
        if(adManager != null){
            adManager.destroyBanner();
            adManager.destroyInterstitial();
            adManager.cancelBannerTimer();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        // Key releases go to any ad views that exist before normal handling; the result returned
        // is the superclass's, not the ad views'.
        if (mInterstitialView != null){
            mInterstitialView.handleKeyUpEvent(keyCode, keyEvent);
        }
        if (mBannerView != null){
            mBannerView.handleKeyUpEvent(keyCode, keyEvent);
        }
        return super.onKeyUp(keyCode, keyEvent);
    }

    private void showBanner(){
        Log.d(TAG, "BannerService-> show banner");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mBannerView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void hideBanner(){
        Log.d(TAG, "BannerService-> hide banner");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mBannerView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Cancels the pending show and hide tasks if they were ever created. Both onPause and onStop
     * call it, and a second call is harmless because TimerTask.cancel can be repeated.
     */
    public void cancelBannerTimer() {
        if (timerTaskShow != null) {
            timerTaskShow.cancel();
        }
        if(timerTaskHide != null){
            timerTaskHide.cancel();
        }
    }

    private void scheludeBannerShow() {
        loadBanner();
        timerTaskShow = new TimerTask() {
            @Override
            public void run() {
                scheludeBannerHide();
            }
        };
        timerShow.schedule(timerTaskShow, SHOW_TIME);
    }

    private void scheludeBannerHide() {
        hideBanner();
        timerTaskHide = new TimerTask() {
            @Override
            public void run() {
                scheludeBannerShow();
            }
        };
        timerHide.schedule(timerTaskHide, HIDE_TIME);
    }

    @Override
    protected void onResume() {
        // Listens for the app's logout action only while resumed. onPause unregisters the same
        // receiver, and the two calls must stay paired because unregistering a receiver that is
        // not registered throws.
        registerReceiver(traceReceiver, new IntentFilter("com.fenteno.androidapp.intent.action.LOGOUT"));
        super.onResume();
    }

    @Override
    protected void onPause() {
        unregisterReceiver(traceReceiver);
        cancelBannerTimer();
        // Also stops the ad manager's own banner timer, but only if ads were set up in initAds.
        if(adManager != null) {
            adManager.cancelBannerTimer();
        }
        super.onPause();
    }

    ReconnectManager reconnectManager;
    /**
     * When authentication is needed, it asks the user to reconnect: success restarts from the main
     * screen, and failure logs the user out.
     */
    TraceReceiver traceReceiver = new TraceReceiver() {
        @Override
        protected void onAuthNeeded() {
            reconnectManager.showReconnectDialog(new ReconnectManager.ReconnectListener() {
                @Override
                public void onReconnectSuccess() {
                    reconnectManager.startMain();
                }

                @Override
                public void onReconnectError() {
                    reconnectManager.logout();
                }
            });
        }
    };
}
