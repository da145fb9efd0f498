/*
 * Base screen for activities that share one title resource, an API client, the application object
 * and a left-side drawer. onCreate initialises the Facebook SDK, applies the title given to the
 * constructor, and creates the API client. onStop and onDestroy forward to that client. The sync
 * service is started in onResume and stopped in onPause, so it runs only while the screen is in
 * the foreground. The back key closes an open drawer first and otherwise asks before exiting.
 */
package com.fenteno.androidapp.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.dialogs.AppDialog;
import com.fenteno.androidapp.service.SyncService;

public class BaseActivity extends AppCompatActivity {

    private int mTitleRes;
    private Activity activity = this;
    private Context context = this;
    /**
     * Never assigned here: a subclass must set it before calling setActionBar, initDrawerListener
     * or letting a back key reach onKeyUp.
     */
    public DrawerLayout drawerLayout;
    public ApiClient24Symbols api;
    public AppApplication application;
    protected Fragment leftFragment;

    /**
     * Android creates activities through a no-argument constructor, so a subclass must supply its
     * own one that passes its title resource here.
     */
    public BaseActivity(int mTitleRes) {
        this.mTitleRes = mTitleRes;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //FbApi initialize
        FacebookSdk.sdkInitialize(getApplicationContext());

        setTitle(mTitleRes);
        // This cast needs the manifest's application class to be AppApplication; any other class
        // throws ClassCastException.
        application = (AppApplication) context.getApplicationContext();
        api = new ApiClient24Symbols(getApplicationContext());
    }

    protected void setActionBar() {
        // The option icon is removed from layout, and the left icon becomes the drawer opener.
        findViewById(R.id.iconOption).setVisibility(View.GONE);
        ImageView backIcon = findViewById(R.id.icon);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(Gravity.START);
            }
        });
    }

    protected void initDrawerListener() {
        drawerLayout.addDrawerListener(
                new DrawerLayout.DrawerListener() {
                    @Override
                    public void onDrawerSlide(View drawerView, float slideOffset) {
                    }

                    @Override
                    public void onDrawerOpened(View drawerView) {
                    }

                    @Override
                    public void onDrawerClosed(View drawerView) {
                    }

                    @Override
                    public void onDrawerStateChanged(int newState) {
                    }
                });
    }


    @Override
    protected void onPause() {
        // Undoes each foreground-only step from onResume and clears toasts still showing for this
        // screen.
        AppEventsLogger.deactivateApp(this);
        SuperActivityToast.cancelAllSuperActivityToasts();
        SyncService.stopService(getApplicationContext());

        super.onPause();
    }

    @Override
    protected void onStart() {
        // Recreates the client if it is missing, because onStop and onDestroy call it without a
        // null check.
        if (api == null) {
            api = new ApiClient24Symbols(getApplicationContext());
        }
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        AppEventsLogger.activateApp(context, getString(R.string.appFB_id));
        // From Android O, a background app may not start a plain service, so the foreground
        // variant is used there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(this, new Intent(getApplicationContext(), SyncService.class));
        } else {
            startService(new Intent(getApplicationContext(), SyncService.class));
        }
    }

    @Override
    protected void onStop() {
        api.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        api.onDestroy();
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The first back press only closes the open drawer, and returning true consumes the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawers();
            return true;
        }

        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            // Returning true stops the default back handling from finishing the activity; the
            // dialog decides instead.
            AppDialog.showExitDialog(activity);
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }
}
