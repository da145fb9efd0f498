/*
 * Configuration screen shown when a widget is placed: it shows a login prompt to logged-out users
 * and two listing buttons to logged-in users. A button press writes
 * StackRemoteViewsFactory.IS_RELEASES and rebuilds every widget through WidgetProvider.onUpdate.
 * It then returns RESULT_OK with the widget id and closes.
 */
package com.fenteno.androidapp.widget;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.MainActivity;
import com.fenteno.androidapp.manager.UserManager;

public class WidgetConfigActivity extends Activity {

    /**
     * Stays 0 when the launching intent has no extras; otherwise it holds the host's id, or
     * INVALID_APPWIDGET_ID if that extra is absent.
     */
    private int mAppWidgetId = 0;

    private Context mContext = this;
    private Activity mActivity = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widget_config_activity);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        chekLogin();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repeated on each resume so that returning from sign-in through MainActivity swaps the
        // login prompt for the listing buttons.
        chekLogin();
    }

    private void chekLogin() {
        if(UserManager.isUserLoggedIn(mContext)) {
            findViewById(R.id.layoutLogin).setVisibility(View.GONE);
            findViewById(R.id.layoutButtons).setVisibility(View.VISIBLE);

            findViewById(R.id.widgetReleases).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag must be set before updateWidget, because the factory reads it when
                    // it loads data.
                    StackRemoteViewsFactory.IS_RELEASES = true;
                    updateWidget();
                }
            });

            findViewById(R.id.widgetFree).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StackRemoteViewsFactory.IS_RELEASES = false;
                    updateWidget();
                }
            });

        }else {
            findViewById(R.id.layoutLogin).setVisibility(View.VISIBLE);
            findViewById(R.id.layoutButtons).setVisibility(View.GONE);

            findViewById(R.id.sign).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity.launchMain(WidgetConfigActivity.this.mActivity);
                }
            });
        }
    }

    private void updateWidget() {

        Intent intent = new Intent(getBaseContext(), WidgetConfigActivity.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        intent.setData(Uri.parse("tel:/" + (int) System.currentTimeMillis()));
        PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(),
                0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
        // Every instance of the provider is rebuilt, not only the one being configured.
        int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(mContext,WidgetProvider.class));

        WidgetProvider.onUpdate(mContext, ids);

        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        // The host keeps a newly placed widget only when its configuration activity returns
        // RESULT_OK with the widget id; finishing without this result cancels the placement.
        setResult(RESULT_OK, resultValue);
        finish();
    }
}
