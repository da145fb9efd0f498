/*
 * Hosts a PremiumFragment in the content frame and records whether the screen was opened from an
 * inbound link. A link counts if Bolts resolves an app-link target URL from the intent or if the
 * intent carries any data URI. That flag changes back navigation. When it is set, both the toolbar
 * back icon and the hardware back key relaunch MainActivity with a cleared top and finish this
 * screen, instead of only going back. Activity results are forwarded to the fragment, because it
 * is created here and kept in a field.
 */
package com.fenteno.androidapp.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import bolts.AppLinks;

import com.fenteno.androidapp.R;
import com.fenteno.androidapp.fragments.PremiumFragment;

public class PremiumActivity extends AppCompatActivity {
    private Fragment premiumFragment;
    /**
     * Set only in onCreate and never cleared, so it lasts for the lifetime of this instance.
     */
    private boolean isDeepLinking = false;

    public static void launch(final Activity activity) {
        final Intent intent = new Intent(activity, PremiumActivity.class);
        activity.startActivity(intent);
    }


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // GET AppLink AND ROUTE YOUR USER
        final Uri targetUrl = AppLinks.getTargetUrlFromInboundIntent(this, getIntent());
        // Either check on its own is enough to set the flag, and both only log the URL apart from
        // that.
        if (targetUrl != null) {
            Log.i("PremiumActivity", "FB App Link Target URL: " + targetUrl.toString());
            isDeepLinking = true;
        }

        if (getIntent().getData() != null) {
            Log.i("PremiumActivity", "App Link Target URL: " + getIntent().getData().toString());
            isDeepLinking = true;
        }


        // Must run before setActionBar, which looks up views inside this layout.
        setContentView(R.layout.activity_premium);
        setActionBar(getString(R.string.app_name));

        // A new fragment is created on every onCreate, and replace removes whatever fragment was
        // already in content_frame.
        premiumFragment = new PremiumFragment();

        final FragmentManager fragmentManager = getSupportFragmentManager();
            /* insert fragment */
        fragmentManager
                .beginTransaction()
                .replace(R.id.content_frame, premiumFragment)
                .commit();
    }


    private void setActionBar(final String textActionBar) {
        ((TextView) findViewById(R.id.textTitle)).setText(textActionBar.toUpperCase());
        // INVISIBLE rather than GONE, so the icon still takes up its space and the title stays in
        // place.
        findViewById(R.id.iconOption).setVisibility(View.INVISIBLE);
        findViewById(R.id.iconBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Opened from a link, there may be no app screen behind this one, so the main
                // screen is started explicitly before finishing.
                if (isDeepLinking) {
                    MainActivity.launchMainClearTop(PremiumActivity.this);
                    finish();
                } else {
                    onBackPressed();
                }
            }
        });
    }


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The instanceof test also rejects null, so results arriving before onCreate has built the
        // fragment are dropped.
        if (premiumFragment != null && premiumFragment instanceof PremiumFragment) {
            ((PremiumFragment) premiumFragment).onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // Only the back key in link mode is intercepted here; every key still falls through to the
        // default handling below.
        if (keyCode == KeyEvent.KEYCODE_BACK && isDeepLinking) {
            MainActivity.launchMainClearTop(this);
            finish();
        }

        return super.onKeyUp(keyCode, event);
    }
}
