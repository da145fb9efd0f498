/*
 * Shows one category inside its own screen. launch packs a name, path, history and image into the
 * intent. onCreate reads them back, titles the action bar and places a CategoryFragment in the
 * content frame. Ads are set up only for users who are neither premium nor on an active promotion,
 * and every later ad call checks for that. A receiver registered in onResume and removed in
 * onPause handles the logout action by offering a reconnect. Banner timers and ad objects are
 * cancelled or destroyed on pause, stop and destroy.
 */
package com.fenteno.androidapp.activities;

import android.app.Activity;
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
import com.fenteno.androidapp.fragments.CategoryFragment;
import com.fenteno.androidapp.manager.AdManager;
import com.fenteno.androidapp.manager.ReconnectManager;
import com.fenteno.androidapp.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

public class CategoryActivity extends AppCompatActivity {

    private static final String TAG = "CategoryActivity";
    /**
     * These keys link launch to onCreate, so both sides must use the same strings.
     */
    private static final String EXTRA1 = "NAME";
    private static final String EXTRA2 = "PATH";
    private static final String EXTRA3 = "HISTORY";
    private static final String EXTRA4 = "CATEGORY_IMAGE";
    private Fragment categoryFragment;
    /**
     * These stay null when the activity starts without an extras bundle.
     */
    private String name, path, history,categoryImage;
    private Activity activity = this;
    private Context context = this;
    SASInterstitialView mInterstitialView;
    SASBannerView mBannerView;
    private User user;
    ReconnectManager reconnectManager;
    /**
     * Delays in milliseconds: the banner stays up 20 s, then stays hidden 60 s.
     */
    private static final long SHOW_TIME = 20000, HIDE_TIME = 60000;
    private Timer timerShow;
    private Timer timerHide;
    private TimerTask timerTaskShow, timerTaskHide;
    AdManager adManager;

    SASAdView.AdResponseHandler interstitialResponseHandler;

    public static void launch(Context context, String name, String path, String history,String categoryImage) {
        Intent intent = new Intent(context, CategoryActivity.class);
        intent.putExtra(EXTRA1, name);
        intent.putExtra(EXTRA2, path);
        intent.putExtra(EXTRA3, history);
        intent.putExtra(EXTRA4, categoryImage);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_category);

        if (getIntent().getExtras() != null) {
            name = getIntent().getExtras().getString(EXTRA1);
            path = getIntent().getExtras().getString(EXTRA2);
            history = getIntent().getExtras().getString(EXTRA3);
            categoryImage = getIntent().getExtras().getString(EXTRA4);
        }

        setActionBar(name);
        // The second constructor argument is passed as null here.
        categoryFragment = new CategoryFragment(name, null, path, history,categoryImage);

        // replace leaves exactly one fragment in content_frame, even when onCreate runs again
        // after recreation.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, categoryFragment)
                .commit();

        // The user must be loaded before initAds, which reads its premium and promotion flags.
        user = AppApplication.getApplication(context).getMyUser();
        reconnectManager = new ReconnectManager(this);
        initAds();
    }

    private void setActionBar(String title) {
        final TextView barTitle = ((TextView) findViewById(R.id.textTitle));
        barTitle.setText(title.toUpperCase());

        ImageView rightIcon = ((ImageView) findViewById(R.id.iconOption));
        rightIcon.setImageResource(R.drawable.search_users_icon);
        findViewById(R.id.iconOption).setPadding(5, 5, 5, 5);
        // INVISIBLE keeps the icon's space in the bar, so the centred title does not shift, while
        // showing nothing.
        findViewById(R.id.iconOption).setVisibility(View.INVISIBLE);
        findViewById(R.id.iconOption).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        findViewById(R.id.iconBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar back icon behaves the same as the system back action.
                onBackPressed();
            }
        });
    }

    private void initAds() {
        // For premium or promoted users adManager stays null, which is why onPause and onDestroy
        // check it first.
        if (!user.isUserPremium() && !user.isPromotionActive()) {
            LinearLayout bannerFBLayout = (LinearLayout) findViewById(R.id.bannerFBLayout);
            adManager = new AdManager(this, bannerFBLayout);
            adManager.loadBanner();
        }
    }


    private void loadBanner() {

        mBannerView = (SASBannerView) findViewById(R.id.banner);
        mBannerView.setVisibility(View.GONE);

        // The banner stays hidden until a load succeeds and is hidden again when a load fails.
        SASAdView.AdResponseHandler responseHandlerListener = new SASAdView.AdResponseHandler() {
            @Override
            public void adLoadingCompleted(SASAdElement loadedAd) {
                showBanner();
            }

            @Override
            public void adLoadingFailed(Exception e) {
                hideBanner();

            }
        };

        // Tablets and phones request different placement identifiers.
        if (Utils.isTableta(context)) {
            mBannerView.loadAd(57132, "429390", 24187, true, "", responseHandlerListener);

        } else {
            mBannerView.loadAd(57134, "429394", 24079, true, "", responseHandlerListener);

        }
    }

    @Override
    protected void onStop() {
        cancelBannerTimer();

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Each ad view is released only if it was created, then pending banner tasks are
        // cancelled, then AdManager releases its ads.
        if (mInterstitialView != null) {
            mInterstitialView.onDestroy();
        }
        if (mBannerView != null) {
            mBannerView.onDestroy();
        }
        cancelBannerTimer();
        if (null != adManager) {
            adManager.destroyBanner();
            adManager.destroyInterstitial();
            adManager.cancelBannerTimer();
        }
        super.onDestroy();
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The ad views see every key release, but their results are ignored and only the default
        // handling's result is returned.
        if (mInterstitialView != null) {
            mInterstitialView.handleKeyUpEvent(keyCode, event);
        }

        if (mBannerView != null) {
            mBannerView.handleKeyUpEvent(keyCode, event);
        }

        return super.onKeyUp(keyCode, event);
    }

    TraceReceiver traceReceiver = new TraceReceiver() {

        // After authentication is lost, a successful reconnect restarts through startMain and a
        // failed one logs the user out.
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

    private void showBanner() {
        Log.d(TAG, "BannerService-> show banner");

        // hideBanner is also reached from a TimerTask, which runs on the Timer's own thread, so
        // each visibility change is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mBannerView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void hideBanner() {
        Log.d(TAG, "BannerService-> hide banner");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mBannerView.setVisibility(View.GONE);
            }
        });
    }

    public void cancelBannerTimer() {
        // TimerTask.cancel stops only pending runs of that task; the Timer objects themselves are
        // left alone.
        if (null != timerTaskShow) {
            timerTaskShow.cancel();
        }
        if (null != timerTaskHide) {
            timerTaskHide.cancel();
        }
    }

    private void scheludeBannerShow() {
        loadBanner();
        // After SHOW_TIME this task hides the banner, and that hide step schedules the next show,
        // giving a repeating 20 s on, 60 s off cycle.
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
        // Broadcasts arrive only between onResume and onPause; registration and removal must stay
        // paired, because removing a receiver that is not registered throws
        // IllegalArgumentException.
        registerReceiver(traceReceiver, new IntentFilter("com.fenteno.androidapp.intent.action.LOGOUT"));
        super.onResume();
    }

    @Override
    protected void onPause() {
        unregisterReceiver(traceReceiver);
        // Both this screen's banner tasks and AdManager's timer stop while the screen is not in
        // the foreground.
        cancelBannerTimer();
        if (null != adManager) {
            adManager.cancelBannerTimer();
        }
        super.onPause();
    }
}
